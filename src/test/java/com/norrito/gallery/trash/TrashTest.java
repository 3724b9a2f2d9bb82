/*
 * Fills the store with three photos and trashes two, then checks the trash screen. The screen must
 * list them newest first, restore one and delete the other for good, reloading after each consent.
 * photos reads the first page of the main gallery so the test can see which items are back outside
 * the trash.
 */
package com.norrito.gallery.trash;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norrito.gallery.Wait;
import com.norrito.gallery.R;
import com.norrito.gallery.TestPhone;
import com.norrito.gallery.data.MediaRepository;
import com.norrito.gallery.model.MediaItem;
import com.norrito.gallery.stubs.MediaConsent;
import com.norrito.gallery.stubs.MediaStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrashTest {
    @Test
    public void restoreAndDeletePermanentlyReloadTheTrash() throws Exception {
        TestPhone.withMediaAccess();
        Uri first = MediaStoreStandIn.addImage("Camera", "first.jpg", 8, 8, 0xff336699, 3000);
        Uri second = MediaStoreStandIn.addImage("Camera", "second.jpg", 8, 8, 0xff993366, 2000);
        Uri kept = MediaStoreStandIn.addImage("Camera", "kept.jpg", 8, 8, 0xff669933, 1000);
        // Setting IS_TRASHED on first and second leaves only kept in the gallery at the start.
        ContentValues trashed = new ContentValues();
        trashed.put(MediaStore.MediaColumns.IS_TRASHED, 1);
        RuntimeEnvironment.getApplication().getContentResolver().update(first, trashed, null, null);
        RuntimeEnvironment.getApplication().getContentResolver().update(second, trashed, null, null);

        TrashActivity trash = Robolectric.buildActivity(TrashActivity.class).setup().get();
        RecyclerView grid = trash.findViewById(R.id.trash_grid);
        Wait.until(() -> grid.getChildCount() == 2);
        // second, dated 2000, sits below first, dated 3000, so the list is newest first, and its
        // item ids are MediaStore ids.
        assertEquals(ContentUris.parseId(second), trash.adapter.getItemId(1));

        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Dialog item 0 restores: after consent, first leaves the trash and shows again ahead of
        // kept in the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        MediaConsent.approveLast(trash);
        Wait.until(() -> trash.adapter.getItemCount() == 1);
        assertEquals(List.of(first, kept), photos());

        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Position 0 now holds second. Dialog item 1 removes it from the trash while the gallery
        // stays the same, so it was not restored.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        MediaConsent.approveLast(trash);
        Wait.until(() -> trash.findViewById(R.id.empty_state).getVisibility() == View.VISIBLE);
        assertEquals(0, trash.adapter.getItemCount());
        assertEquals(List.of(first, kept), photos());
    }

    private static List<Uri> photos() {
        List<Uri> uris = new ArrayList<>();
        // pageAfter(null, 10) reads the first page of up to 10 items, and trashed rows are not
        // among them.
        for (MediaItem item : new MediaRepository(RuntimeEnvironment.getApplication()).pageAfter(null, 10)) uris.add(item.uri);
        return uris;
    }
}
