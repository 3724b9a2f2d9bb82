/*
 * Tests EditorActivity through its real views. Each test opens a generated JPEG through
 * MediaStoreStandIn and presses buttons or dispatches touches. After each step it waits with
 * next() until the preview ImageView holds a bitmap object it has not shown before. The shown
 * field holds the last preview bitmap seen, and open() clears it, so every step that should
 * re-render must be followed by exactly one next() call. Saves are checked by reading the result
 * intent's uri back through the ContentResolver. EditHistory and AutoEnhanceAnalyzer are also
 * tested directly, without an activity.
 */
package com.norrito.gallery.editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.exifinterface.media.ExifInterface;

import com.norrito.gallery.R;
import com.norrito.gallery.TestPhone;
import com.norrito.gallery.Wait;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {
    /**
     * Every adjustment slider. The controls test taps each one near its end and expects a changed
     * preview that a single undo restores.
     */
    private static final int[] BARS = {R.id.brightness_seek, R.id.contrast_seek, R.id.saturation_seek,
            R.id.warmth_seek, R.id.exposure_seek, R.id.tint_seek, R.id.highlights_seek, R.id.shadows_seek,
            R.id.sharpness_seek, R.id.straighten_seek, R.id.perspective_x_seek, R.id.perspective_y_seek,
            R.id.vignette_seek};
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * Set by open(). Every helper reaches the current activity through it, which keeps working
     * after recreate() swaps the instance.
     */
    private ActivityController<EditorActivity> controller;
    /**
     * Last preview bitmap returned by next(), kept by reference so the following wait can tell a
     * new render from the old one; it is null right after open().
     */
    private Bitmap shown;

    @Before
    public void setUp() {
        TestPhone.withMediaAccess();
    }

    @Test
    public void editedCopyIsSavedBesideTheSourceWithItsExif() throws Exception {
        // Stored 40 x 20 with orientation "rotate 90": the preview stands upright, 20 x 40, red on top.
        Uri source = photo("beach.jpg", 0xFFC83232, 0xFF3232C8, true);
        // The source bytes are captured so the end of the test can show that saving never wrote
        // back to the original.
        byte[] before = read(source);
        EditorActivity editor = open(source);
        assertEquals(20, next().getWidth());
        // Rotating right turns the upright 20 x 40 preview back to landscape, 40 wide and 20 high.
        click(R.id.rotate_right_button);
        Bitmap turned = next();
        assertEquals(40, turned.getWidth());
        assertEquals(20, turned.getHeight());
        click(R.id.filter_mono_button);
        // Mono must make the pixel grey, meaning every channel within 4 of its neighbour as gray()
        // measures.
        assertTrue(gray(next().getPixel(30, 10)));

        click(R.id.save_copy_button);
        // Polls until the activity reports RESULT_OK; the data of its result intent is the uri of
        // the new item.
        Wait.until(() -> shadowOf(editor).getResultCode() == Activity.RESULT_OK);
        Uri saved = shadowOf(editor).getResultIntent().getData();
        try (Cursor row = resolver.query(saved, new String[]{MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.IS_PENDING}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The name keeps the source's base name, adds _edited_ and an eight-digit then
            // six-digit group, and keeps .jpg. The row must sit in the source's folder with
            // IS_PENDING back at 0.
            assertTrue(row.getString(0), row.getString(0).matches("beach_edited_\\d{8}_\\d{6}\\.jpg"));
            assertEquals("DCIM/Camera/", row.getString(1));
            assertEquals("image/jpeg", row.getString(2));
            assertEquals(0, row.getInt(3));
        }
        // Saved upright as shown: 40 x 20, red (the lighter grey after mono) now on the right.
        Bitmap out = decode(saved);
        assertEquals(40, out.getWidth());
        assertEquals(20, out.getHeight());
        assertTrue(gray(out.getPixel(5, 10)) && gray(out.getPixel(35, 10)));
        // After mono both ends are grey, so the side that was red must be lighter by more than 10
        // in the red channel.
        assertTrue(Color.red(out.getPixel(35, 10)) > Color.red(out.getPixel(5, 10)) + 10);
        // The copy keeps the source's make, model, original date and GPS position. Its orientation
        // is reset to normal because the pixels are already upright; a kept rotate-90 tag would
        // turn it a second time in any viewer.
        ExifInterface exif = exif(saved);
        assertEquals("Norrito", exif.getAttribute(ExifInterface.TAG_MAKE));
        assertEquals("N1", exif.getAttribute(ExifInterface.TAG_MODEL));
        assertEquals("2024:05:06 07:08:09", exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
        assertEquals(48.85, exif.getLatLong()[0], 0.001);
        assertEquals(2.35, exif.getLatLong()[1], 0.001);
        assertEquals(ExifInterface.ORIENTATION_NORMAL,
                exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1));
        // The source must be unchanged byte for byte.
        assertArrayEquals(before, read(source));
    }

    @Test
    public void autoEnhancedPrivateCopyHasNoExif() throws Exception {
        // Both halves are dark, which leaves auto-enhance room to raise brightness or exposure;
        // one of those sliders must end above 50.
        Uri source = photo("night.jpg", 0xFF302020, 0xFF202030, true);
        byte[] before = read(source);
        EditorActivity editor = open(source);
        Bitmap dark = next();
        click(R.id.auto_enhance_button);
        assertTrue(progress(R.id.brightness_seek) > 50 || progress(R.id.exposure_seek) > 50);
        // Pixel (5, 10) lies in the left half, and its red channel must rise over the render
        // before enhancing.
        assertTrue(Color.red(next().getPixel(5, 10)) > Color.red(dark.getPixel(5, 10)));

        // The private copy must keep the brightened pixels but carry none of the four tags the
        // source had.
        click(R.id.save_private_copy_button);
        Wait.until(() -> shadowOf(editor).getResultCode() == Activity.RESULT_OK);
        Uri saved = shadowOf(editor).getResultIntent().getData();
        assertTrue(Color.red(decode(saved).getPixel(5, 10)) > Color.red(dark.getPixel(5, 10)));
        ExifInterface exif = exif(saved);
        for (String tag : new String[]{ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL,
                ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_GPS_LATITUDE}) {
            assertNull(tag, exif.getAttribute(tag));
        }
        assertArrayEquals(before, read(source));
    }

    @Test
    public void controlsChangeThePreviewAndHistoryStepsThroughThem() throws Exception {
        // No EXIF here, so the preview keeps the stored 40 x 20 layout throughout.
        EditorActivity editor = open(photo("street.jpg", 0xFF808040, 0xFF406080, false));
        Bitmap original = next();
        for (int bar : BARS) {
            View seek = editor.findViewById(bar);
            // With dx and dy of zero this is a tap at 90% of the bar's width, which moves the
            // SeekBar thumb straight to that point.
            touch(seek, seek.getWidth() * 0.9f, seek.getHeight() / 2f, 0, 0);
            Bitmap changed = next();
            // The bar's resource name is the failure message, so a failure names the slider.
            assertFalse(editor.getResources().getResourceEntryName(bar), changed.sameAs(original));
            if (bar == R.id.straighten_seek) {
                // Straightening leaves the corners of the opaque photo transparent: on white they show white.
                Bitmap screen = Bitmap.createBitmap(changed.getWidth(), changed.getHeight(), Bitmap.Config.ARGB_8888);
                screen.eraseColor(Color.WHITE);
                new Canvas(screen).drawBitmap(changed, 0, 0, null);
                assertEquals(Color.WHITE, screen.getPixel(0, 0));
            }
            // Each slider change must be exactly one history step: a single undo brings back the
            // original pixels before the next bar is tried.
            click(R.id.undo_button);
            assertTrue(next().sameAs(original));
        }
        click(R.id.editor_tab_crop);
        // Rotating left gives a 20-wide preview, and rotating right again returns it to 40.
        click(R.id.rotate_left_button);
        assertEquals(20, next().getWidth());
        click(R.id.rotate_right_button);
        assertEquals(40, next().getWidth());
        // Flipping mirrors the two coloured halves, so the preview must differ from the original.
        click(R.id.flip_button);
        assertFalse(next().sameAs(original));
        // Four presses of crop_button must give successive preview widths of 20, 27, 36 and 40. A
        // change to the order or ratios of its crops shows up here.
        for (int width : new int[]{20, 27, 36, 40}) {
            click(R.id.crop_button);
            assertEquals(width, next().getWidth());
        }
        // The selection starts 8% in from each edge; its top left corner is dragged to the middle.
        click(R.id.free_crop_button);
        View crop = editor.findViewById(R.id.crop_overlay);
        assertEquals(View.VISIBLE, crop.getVisibility());
        // The overlay fits the 40 x 20 image and centres it. Scale is the fit factor, and the
        // selection's top-left corner is the centring margin plus 8% of the scaled size. Example:
        // a 400 x 400 overlay gives scale 10, cornerX (400 − 400) / 2 + 32 = 32 and cornerY (400 −
        // 200) / 2 + 16 = 116.
        float scale = Math.min(crop.getWidth() / 40f, crop.getHeight() / 20f);
        float cornerX = (crop.getWidth() - 40 * scale) / 2 + 0.08f * 40 * scale;
        float cornerY = (crop.getHeight() - 20 * scale) / 2 + 0.08f * 20 * scale;
        // Dragging that corner to the overlay's centre leaves a selection from the image centre to
        // the opposite 8% inset.
        touch(crop, cornerX, cornerY, crop.getWidth() / 2f - cornerX, crop.getHeight() / 2f - cornerY);
        click(R.id.free_crop_button);
        Bitmap cropped = next();
        // That selection is about 16.8 x 8.4 image pixels (20 to 36.8 across, 10 to 18.4 down),
        // which the editor renders as 17 x 8.
        assertEquals(17, cropped.getWidth());
        assertEquals(8, cropped.getHeight());

        click(R.id.editor_tab_filters);
        for (int filter : new int[]{R.id.filter_vivid_button, R.id.filter_mono_button, R.id.filter_cool_button,
                R.id.filter_warm_button, R.id.filter_original_button}) {
            // Each filter is compared with the preview left by the previous one, so a copy of the
            // current preview is the baseline. The original button must also differ, because a
            // filter was applied just before it.
            Bitmap before = shown.copy(Bitmap.Config.ARGB_8888, false);
            click(filter);
            assertFalse(next().sameAs(before));
        }

        click(R.id.editor_tab_markup);
        AnnotationOverlayView overlay = editor.findViewById(R.id.annotation_overlay);
        click(R.id.draw_button);
        // Draw, redact and text must add annotations of types 1, 2 and 3 in that order, as the
        // check below expects.
        touch(overlay, overlay.getWidth() / 2f, overlay.getHeight() / 2f, 20, 10);
        click(R.id.redact_button);
        touch(overlay, overlay.getWidth() / 2f, overlay.getHeight() / 2f, -20, -10);
        click(R.id.text_button);
        // The text tool asks for its words in an AlertDialog whose view is an EditText; confirming
        // it adds the text annotation.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Hi");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList(1, 2, 3), types(overlay));
        // Clearing markup is a history step: undo brings all three annotations back and redo
        // clears them again. Each undo or redo re-renders, hence the next() after each.
        click(R.id.clear_markup_button);
        assertEquals(0, overlay.getAnnotations().size());
        click(R.id.undo_button);
        next();
        assertEquals(3, overlay.getAnnotations().size());
        click(R.id.redo_button);
        next();
        assertEquals(0, overlay.getAnnotations().size());
        click(R.id.undo_button);
        // The last undo restores the three annotations, and that render is kept as the edited
        // state.
        Bitmap edited = next();

        // Reset returns to the original pixels with no annotations, yet it is itself undoable.
        click(R.id.reset_button);
        assertTrue(next().sameAs(original));
        assertEquals(0, overlay.getAnnotations().size());
        click(R.id.undo_button);
        assertTrue(next().sameAs(edited));

        // After recreation the edits and annotations must survive, but undo history does not, so
        // the undo button starts disabled.
        controller.recreate();
        editor = controller.get();
        assertTrue(next().sameAs(edited));
        overlay = editor.findViewById(R.id.annotation_overlay);
        assertEquals(Arrays.asList(1, 2, 3), types(overlay));
        assertFalse(editor.findViewById(R.id.undo_button).isEnabled());
    }

    @Test
    public void copyOfAPhotoInDownloadsGoesToPicturesNorrito() throws Exception {
        // A source under Download/ is not saved beside itself; the copy must land in the Pictures
        // subfolder checked below.
        EditorActivity editor = open(MediaStoreStandIn.addImage("Download/", "scan.jpg", 40, 20, 0xFF808080, 1000L));
        next();
        click(R.id.save_copy_button);
        Wait.until(() -> shadowOf(editor).getResultCode() == Activity.RESULT_OK);
        try (Cursor row = resolver.query(shadowOf(editor).getResultIntent().getData(),
                new String[]{MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Pictures/Norrito/", row.getString(0));
        }
    }

    @Test
    public void overlaysTakeAccessibilityActionsOnTheirHostAndPlaceTheirItemsOnScreen() throws Exception {
        EditorActivity editor = open(photo("desk.jpg", 0xFF808040, 0xFF406080, false));
        next();
        click(R.id.editor_tab_markup);
        click(R.id.draw_button);
        AnnotationOverlayView overlay = editor.findViewById(R.id.annotation_overlay);
        // Add redaction box, on the host; it becomes virtual child 1.
        accessible(overlay, 16846849, 1);
        // Only the redaction exists afterwards, with the type the redact tool produces.
        assertEquals(Arrays.asList(2), types(overlay));

        click(R.id.editor_tab_crop);
        click(R.id.free_crop_button);
        CropOverlayView crop = editor.findViewById(R.id.crop_overlay);
        float width = crop.getSelection().width();
        // Shrink, on the host; child 5 is the selection.
        accessible(crop, CropOverlayView.ACTION_SHRINK, 5);
        // The selection must be narrower after the shrink action than before it.
        assertTrue(crop.getSelection().width() < width);
    }

    /**
     * The overlay's host node is clickable and offers action, which the provider performs on the host;
     * the virtual child stands on screen where its bounds in the overlay put it.
     */
    private static void accessible(View overlay, int action, int child) {
        AccessibilityNodeInfo host = overlay.createAccessibilityNodeInfo();
        assertTrue(host.isClickable());
        // AccessibilityAction equality compares only the action id, so the null label still
        // matches the host's entry.
        assertTrue(host.getActionList().contains(new AccessibilityNodeInfo.AccessibilityAction(action, null)));
        AccessibilityNodeProvider provider = overlay.getAccessibilityNodeProvider();
        // View.NO_ID is the provider's id for the host itself, so the action is taken on the host
        // rather than on a virtual child.
        assertTrue(provider.performAction(View.NO_ID, action, null));
        AccessibilityNodeInfo node = provider.createAccessibilityNodeInfo(child);
        Rect inOverlay = new Rect(), onScreen = new Rect();
        node.getBoundsInParent(inOverlay);
        node.getBoundsInScreen(onScreen);
        int[] location = new int[2];
        overlay.getLocationOnScreen(location);
        // Shifting the child's parent-relative bounds by the overlay's screen position must give
        // exactly its screen bounds. The non-empty check rules out two empty rects comparing
        // equal.
        inOverlay.offset(location[0], location[1]);
        assertFalse(onScreen.isEmpty());
        assertEquals(inOverlay, onScreen);
    }

    @Test
    public void undecodableSourceShowsMessageAndCloses() throws Exception {
        // The file has a .jpg name but text content, so decoding fails; the editor must show the
        // unable-to-open toast and finish.
        File junk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.jpg");
        try (FileOutputStream out = new FileOutputStream(junk)) {
            out.write("not a photo".getBytes());
        }
        EditorActivity editor = open(MediaStoreStandIn.add(junk, "Camera"));
        Wait.until(editor::isFinishing);
        assertEquals(editor.getString(R.string.editor_unable_to_open), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void historyKeepsTheNewest40StatesAndAutoEnhanceTamesBrightImages() {
        EditHistory history = new EditHistory();
        // Checkpoints for filters 0 to 44; only the newest 40 (5 to 44) are kept, so undo walks
        // back from 44 to 5 and then reports nothing left to undo.
        for (int i = 0; i < 45; i++) history.checkpoint(state(i));
        EditState current = state(99);
        for (int i = 44; i >= 5; i--) {
            current = history.undo(current);
            assertEquals(i, current.filter);
        }
        assertFalse(history.canUndo());
        // Redo from state 5 gives state 6.
        assertEquals(6, history.redo(current).filter);
        // A new checkpoint drops everything that could have been redone.
        history.checkpoint(state(7));
        assertFalse(history.canRedo());

        // A histogram of 100 pixels split between levels 230 and 255 describes a bright image, so
        // exposure, brightness and highlights must all come out negative.
        int[] histogram = new int[256];
        histogram[230] = 50;
        histogram[255] = 50;
        AutoEnhanceAnalyzer.Recommendation bright = AutoEnhanceAnalyzer.recommend(histogram, 100, 240, 240, 240, 0);
        assertTrue(bright.exposure < 0 && bright.brightness < 0 && bright.highlights < 0);
        // A histogram with no counts, shorter than 256 entries, must give a neutral result:
        // saturation 1 and exposure 0.
        AutoEnhanceAnalyzer.Recommendation none = AutoEnhanceAnalyzer.recommend(new int[10], 100, 0, 0, 0, 0);
        assertEquals(1f, none.saturation, 0f);
        assertEquals(0f, none.exposure, 0f);
    }

    /**
     * Builds EditStates that differ only in filter, so undo and redo results can be told apart by
     * that field.
     */
    private static EditState state(int filter) {
        return new EditState(Arrays.asList(), 0, 0f, 0f, 1f, 1f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f,
                0f, filter, null);
    }

    /** A 40 x 20 JPEG in DCIM/Camera, left half one colour, right half another, optionally with EXIF. */
    private static Uri photo(String name, int left, int right, boolean exif) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(left);
        Canvas canvas = new Canvas(bitmap);
        // Clipping to x 20 to 40 makes drawColor paint only the right half.
        canvas.clipRect(20, 0, 40, 20);
        canvas.drawColor(right);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        if (exif) {
            ExifInterface tags = new ExifInterface(file);
            tags.setAttribute(ExifInterface.TAG_MAKE, "Norrito");
            tags.setAttribute(ExifInterface.TAG_MODEL, "N1");
            tags.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2024:05:06 07:08:09");
            tags.setLatLong(48.85, 2.35);
            // EXIF orientation 6 means rotate 90 degrees clockwise, so the editor must show the
            // image upright as 20 x 40.
            tags.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
            tags.saveAttributes();
        }
        return MediaStoreStandIn.add(file, "Camera");
    }

    /**
     * The activity is built from its own intent factory. Clearing shown lets the first next()
     * accept any bitmap.
     */
    private EditorActivity open(Uri source) {
        controller = Robolectric.buildActivity(EditorActivity.class,
                EditorActivity.intent(RuntimeEnvironment.getApplication(), source)).setup();
        shown = null;
        return controller.get();
    }

    /** Waits for the preview to show a newly rendered bitmap and returns a copy of it. */
    private Bitmap next() throws InterruptedException {
        Bitmap old = shown;
        // A new render is recognised only by being a different Bitmap object from the old one.
        Wait.until(() -> preview() != null && preview() != old);
        shown = preview();
        // A copy is returned for comparisons, while shown keeps the live object for the next
        // identity check.
        return shown.copy(Bitmap.Config.ARGB_8888, false);
    }

    private Bitmap preview() {
        Drawable drawable = ((ImageView) controller.get().findViewById(R.id.editor_preview)).getDrawable();
        // Anything other than a BitmapDrawable, including no drawable at all, counts as no preview
        // yet.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    private void click(int id) {
        controller.get().findViewById(id).performClick();
        // Runs 50 ms of main-looper time after the click, so work it queued, delayed work
        // included, runs before the next check.
        idle();
    }

    /** A finger put down at x, y, moved by dx, dy and lifted. */
    private void touch(View view, float x, float y, float dx, float dy) {
        long now = SystemClock.uptimeMillis();
        // All three events share the down time; move and up follow 10 and 20 ms later at the
        // displaced point, so zero dx and dy make a plain tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle();
    }

    private int progress(int id) {
        return ((SeekBar) controller.get().findViewById(id)).getProgress();
    }

    private static List<Integer> types(AnnotationOverlayView overlay) {
        List<Integer> types = new ArrayList<>();
        for (EditorAnnotation annotation : overlay.getAnnotations()) types.add(annotation.type);
        return types;
    }

    private static boolean gray(int pixel) {
        // Grey means red and green, and green and blue, each within 4 of each other, which allows
        // for JPEG error.
        return Math.abs(Color.red(pixel) - Color.green(pixel)) <= 4 && Math.abs(Color.green(pixel) - Color.blue(pixel)) <= 4;
    }

    private Bitmap decode(Uri uri) throws IOException {
        try (InputStream in = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private ExifInterface exif(Uri uri) throws IOException {
        try (InputStream in = resolver.openInputStream(uri)) {
            return new ExifInterface(in);
        }
    }

    private byte[] read(Uri uri) throws IOException {
        try (InputStream in = resolver.openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    private static void idle() {
        // idleFor advances the looper clock by 50 ms and runs tasks that fall due in that time,
        // which plain idle() would leave waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
