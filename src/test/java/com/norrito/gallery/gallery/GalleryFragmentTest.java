/*
 * Tests the main photo grid through MainActivity and its GalleryFragment. It covers paging a large
 * library newest first under date headers. It also covers reloading when the store changes, with
 * thumbnails reused from a cache, and opening the viewer. Finally it covers multi-select with
 * share, manage and trash. Loading finishes asynchronously, so every check first waits on the
 * adapter's row count.
 */
package com.norrito.gallery.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrito.gallery.MainActivity;
import com.norrito.gallery.R;
import com.norrito.gallery.TestPhone;
import com.norrito.gallery.Wait;
import com.norrito.gallery.model.MediaItem;
import com.norrito.gallery.model.MediaSection;
import com.norrito.gallery.stubs.MediaConsent;
import com.norrito.gallery.stubs.MediaStoreStandIn;
import com.norrito.gallery.viewer.ViewerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryFragmentTest {
    /**
     * One day in milliseconds, used to date photos far enough back to fall under their own header.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Before
    public void setUp() {
        TestPhone.withMediaAccess();
    }

    @Test
    public void photosArePagedNewestFirstUnderDateHeadersAndReloadOnChange() throws Exception {
        long now = System.currentTimeMillis();
        // 190 photos of ten days ago, all on one date, so the second page continues their header.
        for (int i = 0; i < 190; i++) {
            MediaStoreStandIn.addImage("Camera", "old" + i + ".jpg", 8, 8, 0xff336699, now - 10 * DAY);
        }
        Uri newest = MediaStoreStandIn.addImage("Camera", "today.jpg", 8, 8, 0xffcc3300, now);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GalleryFragment fragment = (GalleryFragment) activity.getFragmentManager().findFragmentById(R.id.content);
        // 182 rows on the first page: the Today header, today.jpg, the older date's header and 179
        // old photos, so a page holds 180 items.
        Wait.until(() -> fragment.adapter.getItemCount() == 182);

        List<MediaSection> rows = rows(fragment);
        assertEquals(activity.getString(R.string.today), rows.get(0).label);
        assertEquals(newest, rows.get(1).item.uri);
        assertTrue(rows.get(2).isHeader());
        RecyclerView grid = activity.findViewById(R.id.gallery_grid);
        ImageView thumb = grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.thumb);
        Wait.until(() -> thumb.getDrawable() != null);
        // The first thumbnail's Bitmap object is kept so the later check can prove that the
        // rebound cell reused it.
        Bitmap loaded = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
        // Scrolling far past the end must load the next page. 193 rows means all 191 photos under
        // just two headers.
        grid.scrollBy(0, 100000);
        Wait.until(() -> fragment.adapter.getItemCount() == 193);
        // Counting distinct ids among item rows shows that no photo was loaded twice across the
        // page boundary.
        long ids = rows(fragment).stream().filter(row -> !row.isHeader()).map(row -> row.item.id).distinct().count();
        assertEquals(191, ids);

        // A newer photo added after loading. The grid must reload on its own with later.jpg first
        // under Today, pushing today.jpg to row 2.
        MediaStoreStandIn.addImage("Camera", "later.jpg", 8, 8, 0xff00cc00, now + 1000);
        // Advances looper time so delayed reload work from the change notification runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Wait.until(() -> fragment.adapter.getItemCount() > 1 && "later.jpg".equals(rows(fragment).get(1).item.displayName));
        // The rebound cell of today.jpg shows the bitmap kept in the cache, not a new load.
        Wait.until(() -> grid.findViewHolderForAdapterPosition(2) != null
                && ((ImageView) grid.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.thumb)).getDrawable() != null);
        assertSame(loaded, ((BitmapDrawable) ((ImageView) grid.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.thumb)).getDrawable()).getBitmap());

        // Back at the top, a plain click outside selection mode must open ViewerActivity.
        grid.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
    }

    @Test
    public void selectionSharesManagesAndTrashes() throws Exception {
        long now = System.currentTimeMillis();
        Uri first = MediaStoreStandIn.addImage("Camera", "a.jpg", 8, 8, 0xff336699, now - 2000);
        Uri second = MediaStoreStandIn.addImage("Camera", "b.jpg", 8, 8, 0xff993366, now - 1000);
        MediaStoreStandIn.addImage("Camera", "c.jpg", 8, 8, 0xff669933, now - 3000);
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "v.mp4");
        Files.write(video.toPath(), new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'});
        MediaStoreStandIn.add(video, "Camera", now - 4000);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GalleryFragment fragment = (GalleryFragment) activity.getFragmentManager().findFragmentById(R.id.content);
        // Five rows: one Today header, then b.jpg, a.jpg and c.jpg newest first, then the video.
        Wait.until(() -> fragment.adapter.getItemCount() == 5);
        RecyclerView grid = activity.findViewById(R.id.gallery_grid);
        shadowOf(Looper.getMainLooper()).idle();
        // Row 3 is c.jpg, a photo, so its video badge is hidden; row 4 is the video.
        assertEquals(View.GONE, grid.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.video_badge).getVisibility());
        View videoCell = grid.findViewHolderForAdapterPosition(4).itemView;
        assertEquals(View.VISIBLE, videoCell.findViewById(R.id.video_badge).getVisibility());
        // The video file holds only a header, and its duration shows as 0:00.
        assertEquals("0:00", ((TextView) videoCell.findViewById(R.id.duration)).getText().toString());

        // A long press on b.jpg starts selection mode. The following plain click on a.jpg adds it
        // to the selection instead of opening the viewer, as the null started activity confirms.
        grid.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(activity.getString(R.string.selected_count, 2),
                ((TextView) activity.findViewById(R.id.selection_count)).getText().toString());
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);

        activity.findViewById(R.id.share_button).performClick();
        // Share starts a chooser; the wrapped send intent in EXTRA_INTENT must carry both uris,
        // b.jpg then a.jpg.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(List.of(second, first), share.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class));

        activity.findViewById(R.id.manage_button).performClick();
        // Manage starts an activity for result, with the selected uris in an ArrayList extra named
        // uris.
        Intent manage = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(new ArrayList<>(List.of(second, first)), manage.getParcelableArrayListExtra("uris", Uri.class));

        // MediaConsent.approveLast is called with the fragment and REQUEST_TRASH after the trash
        // press. After that, both selected photos must be gone and the selection bar hidden.
        activity.findViewById(R.id.trash_button).performClick();
        MediaConsent.approveLast(fragment, GalleryFragment.REQUEST_TRASH);
        // Three rows remain: the header, c.jpg and the video.
        Wait.until(() -> fragment.adapter.getItemCount() == 3);
        assertEquals("c.jpg", rows(fragment).get(1).item.displayName);
        assertEquals(View.GONE, activity.findViewById(R.id.selection_bar).getVisibility());
    }

    private static List<MediaSection> rows(GalleryFragment fragment) {
        // Reads the adapter's private rows field by reflection and copies it, so a snapshot stays
        // fixed while later reloads replace or change the adapter's list.
        return new ArrayList<>(ReflectionHelpers.<List<MediaSection>>getField(fragment.adapter, "rows"));
    }
}
