/*
 * Drives ViewerActivity under Robolectric against media placed with MediaStoreStandIn. It covers
 * opening an item from the grid, paging to a neighbour, video playback, widening the loaded
 * window, closing when the item is gone, favouriting and trashing through the consent screen, the
 * details dialog, the editor hand-off and a motion photo's embedded video. Each test adds its
 * media first and only then builds the activity. The open, video and jpeg helpers make and
 * register media; play hands a video page the surface and media info it needs to start. The viewer
 * fills current only after setup returns, so tests poll with Wait.until before asserting.
 */
package com.norrito.gallery.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;

import com.norrito.gallery.MainActivity;
import com.norrito.gallery.R;
import com.norrito.gallery.TestPhone;
import com.norrito.gallery.Wait;
import com.norrito.gallery.data.FavoritesRepository;
import com.norrito.gallery.data.MediaRepository;
import com.norrito.gallery.data.TrashRepository;
import com.norrito.gallery.editor.EditorActivity;
import com.norrito.gallery.model.MediaItem;
import com.norrito.gallery.stubs.MediaConsent;
import com.norrito.gallery.stubs.MediaStoreStandIn;
import com.norrito.gallery.video.VideoEditorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ViewerActivityTest {
    /**
     * A bare 16-byte ftyp box whose first four bytes give its own length of 16; it is the whole
     * content of every test video and the tail of the motion photo.
     */
    private static final byte[] MP4 = {0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 0, 0};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One clock reading per test; items are dated now, now - 1000 and so on, which fixes their
     * newest-first order.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() {
        // Media access is granted before any activity is built, so every test starts with it in
        // place.
        TestPhone.withMediaAccess();
    }

    @Test
    public void opensTheTappedItemSwipesToItsNeighbourAndPlaysAVideo() throws Exception {
        MediaStoreStandIn.addImage("Camera", "new.jpg", 8, 8, 0xff336699, now);
        MediaStoreStandIn.addImage("Camera", "mid.jpg", 8, 8, 0xff993366, now - 1000);
        video("clip.mp4", now - 2000);
        MediaStoreStandIn.addImage("Camera", "old.jpg", 8, 8, 0xff669933, now - 3000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = main.findViewById(R.id.gallery_grid);
        // Four items give five grid children, so one child is not a media cell; grid position 2 is
        // mid.jpg, which the viewer lists at index 1.
        Wait.until(() -> grid.getChildCount() == 5);
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent tapped = shadowOf(main).getNextStartedActivity();
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, tapped).setup().get();
        Wait.until(() -> viewer.current != null);
        assertEquals("mid.jpg", title(viewer));
        assertEquals(1, viewer.position);
        assertEquals("new.jpg", viewer.items.get(0).displayName);
        assertEquals(4, viewer.items.size());

        RecyclerView pager = viewer.findViewById(R.id.pager);
        // Scrolling by one pager width moves one page on, from index 1 to the video at index 2;
        // idling the main looper lets the title follow.
        pager.scrollBy(pager.getWidth(), 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("clip.mp4", title(viewer));
        RecyclerView.ViewHolder page = pager.findViewHolderForAdapterPosition(2);
        VideoPageView video = (VideoPageView) page.itemView;
        play(video);
        // controller is a private field of the page's view holder and mPlayer is MediaController's
        // field for the control it drives, so this checks that the controller is bound to this
        // video page.
        MediaController controller = ReflectionHelpers.getField(page, "controller");
        assertSame(video, ReflectionHelpers.getField(controller, "mPlayer"));
        video.performClick();
        assertTrue(controller.isShowing());
    }

    @Test
    public void extendsTheWindowBeforeTheOpenedItemAndKeepsItInPlace() throws Exception {
        // p0 is the newest and p299 the oldest, one second apart.
        for (int i = 0; i < 300; i++) MediaStoreStandIn.addImage("Camera", "p" + i + ".jpg", 4, 4, 0xff336699, now - i * 1000L);
        // Offset 280 of that newest-first order, which is p280.
        MediaItem opened = new MediaRepository(app).page(280, 1).get(0);
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, ViewerActivity.intent(app, opened)).setup().get();
        Wait.until(() -> viewer.current != null);
        // The first window runs from offset 40 to the last item, 299: that is 260 items, with the
        // opened one at index 240 (280 - 40).
        assertEquals(40, viewer.startOffset);
        assertEquals(260, viewer.items.size());
        MediaItem near = viewer.items.get(5);
        RecyclerView pager = viewer.findViewById(R.id.pager);
        // Reaching index 5, near the window's front, makes the viewer load the 40 items before
        // offset 40.
        pager.scrollToPosition(5);
        Wait.until(() -> viewer.items.size() == 300);
        assertEquals(0, viewer.startOffset);
        // After the prepend, near moves from index 5 to 45 and position moves with it, so the
        // shown page does not jump.
        assertSame(near, viewer.current);
        assertSame(near, viewer.items.get(viewer.position));
        // With startOffset 0, an item's index equals its store offset, so the opened item is back
        // at 280.
        assertEquals(opened.uri, viewer.items.get(280).uri);
    }

    @Test
    public void closesWhenTheOpenedItemIsGone() throws Exception {
        MediaStoreStandIn.addImage("Camera", "a.jpg", 8, 8, 0xff336699, now);
        MediaStoreStandIn.addImage("Camera", "b.jpg", 8, 8, 0xff993366, now - 1000);
        // Offset 1 is b.jpg, the older of the two; it is deleted before the viewer opens on it.
        MediaItem gone = new MediaRepository(app).page(1, 1).get(0);
        app.getContentResolver().delete(gone.uri, null, null);
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, ViewerActivity.intent(app, gone)).setup().get();
        Wait.until(viewer::isFinishing);
        assertNull(viewer.current);
    }

    @Test
    public void favouritesAndTrashesOnceApproved() throws Exception {
        MediaStoreStandIn.addImage("Camera", "a.jpg", 8, 8, 0xff336699, now);
        Uri liked = MediaStoreStandIn.addImage("Camera", "b.jpg", 8, 8, 0xff993366, now - 1000);
        MediaStoreStandIn.addImage("Camera", "c.jpg", 8, 8, 0xff669933, now - 2000);
        ViewerActivity viewer = open(liked);
        TextView favourite = viewer.findViewById(R.id.favorite_button);
        favourite.performClick();
        // The favourite waits on the consent screen; approveLast writes it to the store and
        // reports RESULT_OK.
        MediaConsent.approveLast(viewer);
        Wait.until(() -> viewer.current.favorite);
        assertEquals(viewer.getString(R.string.favorite_off), favourite.getText().toString());
        assertEquals(liked, new FavoritesRepository(app).pageAfter(null, 10).get(0).uri);

        viewer.findViewById(R.id.trash_button).performClick();
        MediaConsent.approveLast(viewer);
        // Trashing drops b.jpg from the three items, and the viewer shows the next older one,
        // c.jpg, in its place.
        Wait.until(() -> viewer.items.size() == 2);
        assertEquals("c.jpg", title(viewer));
        assertEquals(liked, new TrashRepository(app).pageAfter(null, 10).get(0).uri);
    }

    @Test
    public void showsDetailsAndOpensTheEditorForPhotosAndVideos() throws Exception {
        File jpeg = new File(app.getCacheDir(), "exif.jpg");
        Files.write(jpeg.toPath(), jpeg(0xff336699));
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "Norrito");
        exif.setAttribute(ExifInterface.TAG_MODEL, "N1");
        exif.saveAttributes();
        try (RandomAccessFile file = new RandomAccessFile(jpeg, "rw")) {
            // Extends the file to 2500 bytes; 2500 / 1024 is about 2.44, shown as 2.4 KB.
            file.setLength(2500);
        }
        Uri photo = MediaStoreStandIn.add(jpeg, "Camera", now);
        Uri clip = video("clip.mp4", now - 1000);
        ViewerActivity viewer = open(photo);
        viewer.findViewById(R.id.details_button).performClick();
        String details = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.details_text)).getText().toString();
        // The dialog names the file, gives its size and joins the EXIF make and model with a
        // space.
        assertTrue(details, details.contains("exif.jpg") && details.contains("2.4 KB") && details.contains("Norrito N1"));
        viewer.findViewById(R.id.edit_button).performClick();
        Intent edit = shadowOf(viewer).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(photo, edit.getData());

        ViewerActivity videoViewer = open(clip);
        videoViewer.findViewById(R.id.edit_button).performClick();
        edit = shadowOf(videoViewer).getNextStartedActivity();
        assertEquals(VideoEditorActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(clip, edit.getData());
    }

    @Test
    public void playsTheVideoOfAMotionPhoto() throws Exception {
        byte[] still = jpeg(0xff993366);
        // XMP marking a motion photo whose video item is MP4.length, 16, bytes long, matching the
        // bytes appended last.
        byte[] xmp = ("http://ns.adobe.com/xap/1.0/\0<x:xmpmeta><rdf:Description GCamera:MotionPhoto=\"1\">"
                + "<Container:Item Item:Mime=\"image/jpeg\"/><Container:Item Item:Mime=\"video/mp4\" Item:Length=\""
                + MP4.length + "\"/></rdf:Description></x:xmpmeta>").getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // SOI, an APP1 segment holding the XMP, the rest of the JPEG, then the MP4.
        bytes.write(still, 0, 2);
        // APP1 marker, then the segment length in two bytes, high byte first; the length counts
        // its own two bytes, hence xmp.length + 2, and the low-byte cast keeps only the bottom
        // eight bits.
        bytes.write(new byte[]{(byte) 0xff, (byte) 0xe1, (byte) ((xmp.length + 2) >> 8), (byte) (xmp.length + 2)});
        bytes.write(xmp);
        // The still's bytes after its SOI, so the file keeps a single SOI at the front.
        bytes.write(still, 2, still.length - 2);
        bytes.write(MP4);
        File file = new File(app.getCacheDir(), "motion.jpg");
        Files.write(file.toPath(), bytes.toByteArray());
        ViewerActivity viewer = open(MediaStoreStandIn.add(file, "Camera", now));
        View button = viewer.findViewById(R.id.motion_button);
        Wait.until(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        VideoPageView motion = viewer.findViewById(R.id.motion_video);
        Wait.until(() -> motion.getVisibility() == View.VISIBLE);
        Uri extracted = ReflectionHelpers.getField(motion, "source");
        // source is a file the viewer wrote out, holding exactly the 16 appended MP4 bytes.
        assertArrayEquals(MP4, Files.readAllBytes(new File(extracted.getPath()).toPath()));
        play(motion);
    }

    private ViewerActivity open(Uri uri) throws InterruptedException {
        // Only the ten newest items are searched; a uri outside them makes get() throw
        // NoSuchElementException.
        MediaItem item = new MediaRepository(app).page(0, 10).stream().filter(i -> i.uri.equals(uri)).findFirst().get();
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, ViewerActivity.intent(app, item))
                .setup().get();
        Wait.until(() -> viewer.current != null);
        return viewer;
    }

    /** Gives the page's TextureView a surface, as the window would, and waits for playback. */
    private static void play(VideoPageView video) throws InterruptedException {
        Uri source = ReflectionHelpers.getField(video, "source");
        // ShadowMediaPlayer needs info registered for the page's data source: a 5000 ms duration
        // and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), source),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        TextureView texture = (TextureView) video.getChildAt(0);
        // The page's first child must be its TextureView; its listener is called directly with a
        // 64x48 surface.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 64, 48);
        Wait.until(video::isPlaying);
        // The duration comes from the registered info, which shows that the player opened this
        // source.
        assertEquals(5000, video.getDuration());
    }

    private Uri video(String name, long date) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), MP4);
        return MediaStoreStandIn.add(file, "Camera", date);
    }

    private static byte[] jpeg(int color) {
        // An 8x8 bitmap of one colour, encoded at quality 95; the motion photo test splits these
        // bytes after the two-byte SOI.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    private static String title(ViewerActivity viewer) {
        return ((TextView) viewer.findViewById(R.id.title)).getText().toString();
    }
}
