/*
 * Drives the media management screen through Robolectric and checks move, copy, rename, folder
 * picking and folder creation by reading rows back through the ContentResolver. Each test opens
 * the screen with an intent that carries the item URIs, fills the destination or name field and
 * clicks a button. For moves and renames it also answers the write-consent request through
 * MediaConsent. The work finishes after the click returns, so results are awaited with Wait.until
 * or by idling the main looper before the asserts. The last test calls MediaFileManager's path
 * rules directly, and those rules explain the folders the screen writes to.
 */
package com.norrito.gallery.manage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;

import com.norrito.gallery.R;
import com.norrito.gallery.TestPhone;
import com.norrito.gallery.Wait;
import com.norrito.gallery.stubs.FolderPicker;
import com.norrito.gallery.stubs.MediaConsent;
import com.norrito.gallery.stubs.MediaStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MediaManageActivityTest {
    /**
     * Set fresh in setUp for each test; column and bytes use it to read back the rows the screen
     * changed.
     */
    private ContentResolver resolver;

    @Before
    public void setUp() {
        TestPhone.withMediaAccess();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void moveWaitsForConsentThenMovesIntoTheNormalizedFolder() throws Exception {
        // addImage with folder Camera puts the row at DCIM/Camera/, the path the decline check
        // expects to find unchanged.
        Uri first = MediaStoreStandIn.addImage("Camera", "a.jpg", 8, 8, 0xff336699, 1000L);
        Uri second = MediaStoreStandIn.addImage("Camera", "b.jpg", 8, 8, 0xffcc3300, 2000L);
        MediaManageActivity activity = open(first, second);
        setText(activity, R.id.destination_folder, "Trips");
        activity.findViewById(R.id.move_button).performClick();
        // Declining must leave both rows where they were and keep the screen open. The sleep and
        // the idle give any move that started anyway time to run and post its result before the
        // checks.
        MediaConsent.declineLast(activity);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("DCIM/Camera/", column(first, MediaStore.MediaColumns.RELATIVE_PATH));
        assertFalse(activity.isFinishing());

        // A second click asks for consent again, so the earlier decline is not kept as a lasting
        // refusal.
        activity.findViewById(R.id.move_button).performClick();
        MediaConsent.approveLast(activity);
        Wait.until(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(activity.getString(R.string.media_operation_complete), ShadowToast.getTextOfLatestToast());
        for (Uri uri : Arrays.asList(first, second)) {
            // A bare folder name lands under DCIM/Norrito/, as normalizeRelativePath does for
            // "/Trips/", and the bucket name follows the last segment.
            assertEquals("DCIM/Norrito/Trips/", column(uri, MediaStore.MediaColumns.RELATIVE_PATH));
            assertEquals("Trips", column(uri, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME));
        }
    }

    @Test
    public void moveAllowedAfterTheScreenIsRecreatedStillMoves() throws Exception {
        Uri uri = MediaStoreStandIn.addImage("Camera", "a.jpg", 8, 8, 0xff336699, 1000L);
        ActivityController<MediaManageActivity> controller = start(uri);
        setText(controller.get(), R.id.destination_folder, "Trips");
        controller.get().findViewById(R.id.move_button).performClick();
        // The write request goes out as an IntentSender. Its request code is kept so the answer
        // can be delivered to the new instance after recreation.
        int request = shadowOf(controller.get()).getLastIntentSenderRequest().requestCode;
        // The screen turns while the write-access dialog shows; the dialog then answers Allow.
        MediaManageActivity activity = controller.recreate().get();
        // The item only moves if the pending move and its destination survived the recreation,
        // since the result goes to the new activity.
        shadowOf(activity).callOnActivityResult(request, Activity.RESULT_OK, new Intent());
        Wait.until(activity::isFinishing);
        assertEquals("DCIM/Norrito/Trips/", column(uri, MediaStore.MediaColumns.RELATIVE_PATH));
    }

    @Test
    public void copyPublishesSameBytesInTheFolderAndKeepsTheSource() throws Exception {
        Uri source = MediaStoreStandIn.addImage("Camera", "IMG_1.jpg", 8, 8, 0xff336699, 1000L);
        MediaManageActivity activity = open(source);
        setText(activity, R.id.destination_folder, "Pictures/Trips");
        // No consent step is driven for a copy, yet the screen finishes, so copying writes new
        // rows without asking to change the source.
        activity.findViewById(R.id.copy_button).performClick();
        Wait.until(activity::isFinishing);

        assertEquals("DCIM/Camera/", column(source, MediaStore.MediaColumns.RELATIVE_PATH));
        try (Cursor copy = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME},
                MediaStore.MediaColumns.RELATIVE_PATH + "=?", new String[]{"Pictures/Trips/"}, null)) {
            assertEquals(1, copy.getCount());
            copy.moveToFirst();
            // The copy is named from the source base name plus _copy_ and digits, and it keeps the
            // original extension.
            assertTrue(copy.getString(1), copy.getString(1).matches("IMG_1_copy_\\d+\\.jpg"));
            Uri target = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, copy.getString(0));
            assertArrayEquals(bytes(source), bytes(target));
        }
    }

    @Test
    public void renameOneItemKeepsExtensionAndReplacesReservedCharacters() throws Exception {
        Uri first = MediaStoreStandIn.addImage("Camera", "IMG_1.jpg", 8, 8, 0xff336699, 1000L);
        Uri second = MediaStoreStandIn.addImage("Camera", "IMG_2.jpg", 8, 8, 0xff336699, 2000L);
        // Rename works on a single item, so the button is disabled when two items are selected.
        assertFalse(open(first, second).findViewById(R.id.rename_button).isEnabled());

        MediaManageActivity activity = open(first);
        setText(activity, R.id.new_name, "sea\\side:1");
        activity.findViewById(R.id.rename_button).performClick();
        MediaConsent.approveLast(activity);
        Wait.until(activity::isFinishing);
        // Backslash and colon each become an underscore, and the .jpg extension of IMG_1.jpg is
        // carried over to the new base name.
        assertEquals("sea_side_1.jpg", column(first, MediaStore.MediaColumns.DISPLAY_NAME));
    }

    @Test
    public void chooseExistingFolderListsSortedFoldersOrSaysThereAreNone() throws Exception {
        MediaManageActivity activity = open();
        activity.findViewById(R.id.choose_existing_folder_button).performClick();
        // With no media, the folder query finds nothing. The toast is awaited because it is not
        // shown by the time the click returns.
        Wait.until(() -> activity.getString(R.string.no_media_folders).equals(ShadowToast.getTextOfLatestToast()));

        MediaStoreStandIn.addImage("Zoo", "z.jpg", 8, 8, 0xff336699, 1000L);
        MediaStoreStandIn.addImage("camera", "a.jpg", 8, 8, 0xff336699, 2000L);
        MediaStoreStandIn.addImage("camera", "b.jpg", 8, 8, 0xff336699, 3000L);
        // Two rows share the camera folder, so the dialog must list that folder once.
        MediaStoreStandIn.addImage("Pictures/", "c.jpg", 8, 8, 0xff336699, 4000L);
        activity.findViewById(R.id.choose_existing_folder_button).performClick();
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The order ignores case: camera sorts before Norrito and Zoo, although a plain char
        // comparison would put lowercase c last. The row added with folder Pictures/ is listed at
        // DCIM/Norrito/Pictures/.
        assertArrayEquals(new CharSequence[]{"DCIM/camera/", "DCIM/Norrito/Pictures/", "DCIM/Zoo/"}, dialog.getItems());
        dialog.clickOnItem(1);
        // Picking a row copies its full relative path into the destination field unchanged.
        assertEquals("DCIM/Norrito/Pictures/", text(activity, R.id.destination_folder));
    }

    @Test
    public void createFolderMakesTheDirectoryInThePickedTreeAndRejectsInvalidNames() {
        MediaManageActivity activity = open();
        // A name made only of reserved characters is rejected with a toast before anything is
        // created.
        createFolder(activity, "?*");
        assertEquals(activity.getString(R.string.invalid_folder_name), ShadowToast.getTextOfLatestToast());

        createFolder(activity, "Trips");
        assertEquals(activity.getString(R.string.media_operation_complete), ShadowToast.getTextOfLatestToast());
        // The folder is made inside the tree FolderPicker chose, which is DCIM under external
        // storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "DCIM/Trips").isDirectory());
    }

    @Test
    public void blankOrInvalidDestinationShowsMessageAndChangesNothing() throws Exception {
        Uri uri = MediaStoreStandIn.addImage("Camera", "a.jpg", 8, 8, 0xff336699, 1000L);
        MediaManageActivity activity = open(uri);
        String invalid = activity.getString(R.string.invalid_folder_name);
        // With the field empty, the click is refused at once: the toast is there without waiting,
        // and no consent request was sent.
        activity.findViewById(R.id.move_button).performClick();
        assertEquals(invalid, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getLastIntentSenderRequest());

        // Cleared so the next check sees a new toast and not the one left from the move attempt,
        // which had the same text.
        ShadowToast.reset();
        // The spaces and reserved characters all sanitize away, so this input counts as blank.
        setText(activity, R.id.destination_folder, " ?*<> ");
        activity.findViewById(R.id.copy_button).performClick();
        assertEquals(invalid, ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        try (Cursor all = resolver.query(MediaStore.Files.getContentUri("external"), null, null, null, null)) {
            // Only the source row exists in the whole Files collection, so no partial copy was
            // inserted.
            assertEquals(1, all.getCount());
        }
        assertEquals("DCIM/Camera/", column(uri, MediaStore.MediaColumns.RELATIVE_PATH));
    }

    @Test
    public void folderAndPathRules() {
        // Trimming, turning backslashes into slashes and collapsing repeated or edge separators
        // turns "  \Pictures\\Trips\ " into "Pictures/Trips".
        assertEquals("Pictures/Trips", MediaFileManager.sanitizeFolder("  \\Pictures\\\\Trips\\ "));
        // The .. segment is dropped, and characters such as # and ! are removed rather than
        // replaced.
        assertEquals("Trips", MediaFileManager.sanitizeFolder("../Tr#ips!"));
        assertEquals("", MediaFileManager.sanitizeFolder(null));
        assertEquals("DCIM/Norrito/Trips/", MediaFileManager.normalizeRelativePath("/Trips/"));
        assertEquals("Pictures/Trips/", MediaFileManager.normalizeRelativePath("Pictures/Trips"));
        // A path that sanitizes to nothing normalizes to an empty string instead of a default
        // folder.
        assertEquals("", MediaFileManager.normalizeRelativePath("/?/"));
    }

    /** Opens the screen as the Photos selection's Manage does. */
    private static MediaManageActivity open(Uri... uris) {
        return start(uris).get();
    }

    /**
     * Returns the controller rather than the activity so a test can recreate the screen. setup
     * runs create, start and resume, and the URIs go in as the uris parcelable list extra.
     */
    private static ActivityController<MediaManageActivity> start(Uri... uris) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaManageActivity.class)
                .putParcelableArrayListExtra("uris", new ArrayList<>(Arrays.asList(uris)));
        return Robolectric.buildActivity(MediaManageActivity.class, intent).setup();
    }

    private static void createFolder(MediaManageActivity activity, String name) {
        // FolderPicker chooses the DCIM tree, then the name goes into the dialog's EditText and
        // the positive button confirms it. Idling the main looper afterwards lets the posted
        // result show its toast before the caller checks it.
        activity.findViewById(R.id.create_folder_button).performClick();
        FolderPicker.pick(activity, "DCIM");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void setText(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private String column(Uri uri, String column) {
        try (Cursor cursor = resolver.query(uri, new String[]{column}, null, null, null)) {
            // Fails the test when the row is missing instead of returning null.
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        }
    }

    private byte[] bytes(Uri uri) throws IOException {
        // Reads the whole stream so a copy can be compared byte for byte.
        try (InputStream in = resolver.openInputStream(uri)) {
            return in.readAllBytes();
        }
    }
}
