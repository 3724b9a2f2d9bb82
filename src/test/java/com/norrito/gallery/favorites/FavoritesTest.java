/*
 * Checks the Favorites tab against live changes to the store. With three plain photos it shows the
 * empty state. After one photo is marked favourite, and another is marked favourite but also
 * trashed, it reloads. It then shows one header and the single favourite that is not trashed, with
 * the Today label and the liked photo's id in the adapter.
 */
package com.norrito.gallery.favorites;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrito.gallery.MainActivity;
import com.norrito.gallery.R;
import com.norrito.gallery.TestPhone;
import com.norrito.gallery.Wait;
import com.norrito.gallery.stubs.MediaStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    @Before
    public void setUp() {
        TestPhone.withMediaAccess();
    }

    @Test
    public void showsFavouriteNonTrashedMediaUnderHeadersOrEmptyState() throws Exception {
        long now = System.currentTimeMillis();
        Uri liked = MediaStoreStandIn.addImage("Camera", "liked.jpg", 8, 8, 0xff336699, now);
        Uri binned = MediaStoreStandIn.addImage("Camera", "binned.jpg", 8, 8, 0xff993366, now - 1000);
        MediaStoreStandIn.addImage("Camera", "plain.jpg", 8, 8, 0xff669933, now - 2000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_favorites).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FavoritesFragment fragment = (FavoritesFragment) main.getFragmentManager().findFragmentById(R.id.content);
        View empty = main.findViewById(R.id.empty_state);
        // Nothing is a favourite yet, so the empty state must appear once loading ends.
        Wait.until(() -> empty.getVisibility() == View.VISIBLE);

        ContentValues favourite = new ContentValues();
        favourite.put(MediaStore.MediaColumns.IS_FAVORITE, 1);
        main.getContentResolver().update(liked, favourite, null, null);
        // The same values, now with IS_TRASHED added, mark the second photo both favourite and
        // trashed; it must stay hidden.
        favourite.put(MediaStore.MediaColumns.IS_TRASHED, 1);
        main.getContentResolver().update(binned, favourite, null, null);
        // Moves the main looper clock forward 400 ms, so delayed tasks queued by the store changes
        // run before polling starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Wait.until(() -> empty.getVisibility() == View.GONE);
        // Two rows: the Today header and the liked photo.
        assertEquals(2, fragment.adapter.getItemCount());
        RecyclerView grid = main.findViewById(R.id.favorites_grid);
        Wait.until(() -> grid.getChildCount() == 2);
        // Row 0 is the header, whose view is itself a TextView.
        assertEquals(main.getString(R.string.today), ((TextView) grid.getChildAt(0)).getText().toString());
        // The item row's id must equal the store id parsed from the liked photo's uri.
        assertEquals(ContentUris.parseId(liked), fragment.adapter.getItemId(1));
    }
}
