/*
 * Drives the Albums tab from start to finish. Three photos in two folders become two album cards,
 * with the folder holding the newest photo first. The Camera card shows its item count and its
 * newest photo as the cover. A card click opens AlbumActivity for that folder, and a tap on its
 * first cell opens the viewer on that newest photo.
 */
package com.norrito.gallery.albums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrito.gallery.MainActivity;
import com.norrito.gallery.R;
import com.norrito.gallery.TestPhone;
import com.norrito.gallery.Wait;
import com.norrito.gallery.stubs.MediaStoreStandIn;
import com.norrito.gallery.viewer.ViewerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlbumsTest {
    @Before
    public void setUp() {
        TestPhone.withMediaAccess();
    }

    @Test
    public void albumCardsShowNewestCoverAndOpenTheirFolder() throws Exception {
        long now = System.currentTimeMillis();
        MediaStoreStandIn.addImage("Camera", "old.jpg", 64, 64, Color.BLUE, now - 5000);
        // The newest Camera photo is red; it must be both the album cover and the first cell
        // inside the album.
        Uri newest = MediaStoreStandIn.addImage("Camera", "new.jpg", 64, 64, Color.RED, now - 1000);
        MediaStoreStandIn.addImage("Pictures/Trips", "trip.jpg", 64, 64, Color.GREEN, now);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_albums).performClick();
        // Runs the work the tab click queued on the main looper before the albums grid is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = main.findViewById(R.id.albums_grid);
        Wait.until(() -> grid.getChildCount() == 2);

        assertEquals("Trips", ((TextView) grid.getChildAt(0).findViewById(R.id.album_name)).getText().toString());
        RecyclerView.ViewHolder camera = grid.findViewHolderForAdapterPosition(1);
        assertEquals("Camera", ((TextView) camera.itemView.findViewById(R.id.album_name)).getText().toString());
        assertEquals(main.getString(R.string.items_count, 2),
                ((TextView) camera.itemView.findViewById(R.id.album_count)).getText().toString());
        ImageView cover = camera.itemView.findViewById(R.id.album_cover);
        Wait.until(() -> cover.getDrawable() instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) cover.getDrawable()).getBitmap();
        // The cover's centre pixel must be red (red over 200, blue under 50). The red photo is the
        // newer of the two Camera photos, so a blue cover would mean the older one was picked.
        assertTrue(Color.red(bitmap.getPixel(32, 32)) > 200 && Color.blue(bitmap.getPixel(32, 32)) < 50);

        camera.itemView.performClick();
        Intent albumIntent = shadowOf(main).getNextStartedActivity();
        // Robolectric records started activities without launching them, so the recorded intent is
        // fed to a freshly built AlbumActivity.
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, albumIntent).setup().get();
        assertEquals("Camera", ((TextView) album.findViewById(R.id.title)).getText().toString());
        RecyclerView media = album.findViewById(R.id.media_grid);
        Wait.until(() -> media.getChildCount() == 2);
        assertEquals(2, album.adapter.getItemCount());
        // The album's first cell must carry the red photo's uri in the viewer intent's uri extra,
        // which shows the album lists newest first.
        media.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent viewer = shadowOf(album).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(newest.toString(), viewer.getStringExtra("uri"));
    }
}
