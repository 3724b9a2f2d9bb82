/*
 * Opens the Smart tab and clicks each tile, checking that it starts SearchActivity with the
 * matching initial_query. It then runs the camera search to confirm the query is typed into the
 * box and applied. The tiles and queries arrays are parallel, so entry i of one belongs to entry i
 * of the other.
 */
package com.norrito.gallery.smart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.norrito.gallery.MainActivity;
import com.norrito.gallery.R;
import com.norrito.gallery.TestPhone;
import com.norrito.gallery.Wait;
import com.norrito.gallery.search.SearchActivity;
import com.norrito.gallery.stubs.MediaStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmartTest {
    @Test
    public void eachTileOpensSearchWithItsQuery() throws Exception {
        TestPhone.withMediaAccess();
        MediaStoreStandIn.addImage("Camera", "a.jpg", 8, 8, 0xff336699, 1000);
        MediaStoreStandIn.addImage("Pictures/Other", "b.jpg", 8, 8, 0xff336699, 2000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_smart).performClick();
        // Runs the tab switch posted to the main looper so the tiles are in place before they are
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        int[] tiles = {R.id.smart_screenshots, R.id.smart_documents, R.id.smart_selfies, R.id.smart_camera,
                R.id.smart_downloads, R.id.smart_videos, R.id.smart_animated, R.id.smart_raw, R.id.smart_motion};
        String[] queries = {"screenshots", "documents", "selfies", "camera", "downloads", "videos", "gif", "raw",
                "motion"};
        Intent camera = null;
        for (int i = 0; i < tiles.length; i++) {
            main.findViewById(tiles[i]).performClick();
            Intent search = shadowOf(main).getNextStartedActivity();
            assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
            assertEquals(queries[i], search.getStringExtra("initial_query"));
            // Kept so it can be launched after the loop, because each getNextStartedActivity call
            // takes the next started intent off the queue.
            if (tiles[i] == R.id.smart_camera) camera = search;
        }
        SearchActivity results = Robolectric.buildActivity(SearchActivity.class, camera).setup().get();
        RecyclerView grid = results.findViewById(R.id.results);
        // Only a.jpg lies in Camera; b.jpg in Pictures/Other must not match.
        Wait.until(() -> grid.getAdapter().getItemCount() == 1);
        assertEquals("camera", ((EditText) results.findViewById(R.id.search_input)).getText().toString());
    }
}
