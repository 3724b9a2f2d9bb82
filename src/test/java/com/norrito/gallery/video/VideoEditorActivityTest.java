/*
 * Exercises the video editor on a 10 s clip whose tracks are registered with MediaExtractorStandIn
 * and whose duration, rotation and player info are given to Robolectric's shadows. The tests drag
 * the start and end SeekBars, toggle rotation and mute, and save. They then read the tracks,
 * orientation and samples that MediaMuxerStandIn recorded, along with the published row.
 * checkOutput rebuilds the bytes and times the editor should write from the track layout, so the
 * trim and the interleaving of video and audio are compared exactly. A saved frame is checked
 * through the image collection.
 */
package com.norrito.gallery.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.norrito.gallery.R;
import com.norrito.gallery.TestPhone;
import com.norrito.gallery.Wait;
import com.norrito.gallery.stubs.MediaExtractorStandIn;
import com.norrito.gallery.stubs.MediaMuxerStandIn;
import com.norrito.gallery.stubs.MediaStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaExtractorStandIn.class, MediaMuxerStandIn.class})
public class VideoEditorActivityTest {
    // A 10 s clip, rotated 90°: video at 24 fps (41,667 us a frame) with a key frame every 48 frames, so
    // the key frames fall between whole milliseconds (4,000,032 us), audio in 40 ms frames.
    private static final long VIDEO_US = 41_667L, AUDIO_US = 40_000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private Uri source;

    @Before
    public void setUp() throws Exception {
        TestPhone.withMediaAccess();
        // Cleared before clip registers new tracks, so no test sees tracks left by an earlier one.
        MediaExtractorStandIn.reset();
        source = clip("Camera");
    }

    /** Puts the clip on the phone in folder, as MediaStoreStandIn.add names it. */
    private Uri clip(String folder) throws Exception {
        File file = new File(app.getCacheDir(), "clip.mp4");
        // The tracks are registered against the returned Uri below rather than written into the
        // file.
        Files.write(file.toPath(), new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'});
        Uri clip = MediaStoreStandIn.add(file, folder);
        // 240 video samples of 41,667 us span 10,000,080 us. With a key frame every 48 samples,
        // key frames fall at 0, 2,000,016, 4,000,032, 6,000,048 and 8,000,064 us.
        MediaExtractorStandIn.addTrack(clip, MediaFormat.createVideoFormat("video/avc", 64, 48), VIDEO_US, 48,
                samples('V', 240));
        // 250 audio samples of 40,000 us span exactly 10 s, and an interval of 1 makes every audio
        // sample a key frame.
        MediaExtractorStandIn.addTrack(clip, MediaFormat.createAudioFormat("audio/mp4a-latm", 44_100, 1), AUDIO_US,
                1, samples('A', 250));
        DataSource data = DataSource.toDataSource(app, clip);
        // The duration is in milliseconds, and open waits for it to show as 0:10.
        ShadowMediaMetadataRetriever.addMetadata(data, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        ShadowMediaMetadataRetriever.addMetadata(data, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        ShadowMediaPlayer.addMediaInfo(data, new ShadowMediaPlayer.MediaInfo(10_000, 0));
        return clip;
    }

    @Test
    public void trimsAndSavesTheChosenRangeBesideTheSource() throws Exception {
        Activity activity = open();
        SeekBar start = activity.findViewById(R.id.video_start_seek), end = activity.findViewById(R.id.video_end_seek);
        TextView range = activity.findViewById(R.id.video_range), play = activity.findViewById(R.id.video_play_pause);
        VideoView video = activity.findViewById(R.id.video_editor_preview);
        assertEquals(source.toString(), shadowOf(video).getVideoURIString());
        // The prepared callback is fired by hand; starting playback switches the button label to
        // Pause.
        shadowOf(video).getOnPreparedListener().onPrepared(MediaPlayer.create(app, source));
        assertEquals("Pause", play.getText().toString());
        play.performClick();
        assertEquals("Play", play.getText().toString());
        activity.findViewById(R.id.video_rotate_left).performClick();
        // The rotation status starts at 0 whatever the clip's own 90: left gives 270, then two
        // rights give 270 + 180 = 450, shown as 90.
        assertEquals("Rotation: 270°", text(activity, R.id.video_rotation_status));
        activity.findViewById(R.id.video_rotate_right).performClick();
        activity.findViewById(R.id.video_rotate_right).performClick();
        assertEquals("Rotation: 90°", text(activity, R.id.video_rotation_status));

        drag(end, 0f);
        // A zero-length range is not saved: the range text stays instead of changing to Saving
        // video….
        activity.findViewById(R.id.video_save).performClick();
        assertEquals("0:00 – 0:00", range.getText().toString());
        // The start handle pushes the end ahead of it, then snaps back to the key frame at 4,000,032 us:
        // 4,001 ms, rounded up to 401 thousandths (4,010 ms), on or after it.
        drag(start, 0.45f);
        assertTrue(end.getProgress() > start.getProgress());
        Wait.until(() -> start.getProgress() == 401);
        drag(end, 0.65f);
        assertEquals("0:04 – 0:06", range.getText().toString());
        // Progress moves in 10 ms steps over the 10 s clip, so each step is 10,000 us; for
        // example, 650 gives 6,500,000 us.
        long endUs = end.getProgress() * 10_000L;

        Uri withSound = save(activity);
        assertEquals(List.of("video/avc", "audio/mp4a-latm"), MediaMuxerStandIn.TRACKS);
        // The clip's 90 plus the edit's net 90 gives 180.
        assertEquals(180, MediaMuxerStandIn.orientationHint);
        // The first muxed sample is a key frame, so the output can be decoded from its start.
        assertEquals(MediaExtractor.SAMPLE_FLAG_SYNC, MediaMuxerStandIn.SAMPLES.get(0)[2]);
        checkOutput(withSound, endUs, true);

        activity.findViewById(R.id.video_mute).performClick();
        Uri muted = save(activity);
        assertEquals(List.of("video/avc"), MediaMuxerStandIn.TRACKS);
        checkOutput(muted, endUs, false);
        // The count is the source plus two saves. Pending rows are counted too, so no half-written
        // row is left.
        assertEquals(3, count(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
    }

    @Test
    public void savesAClipFromDownloadsIntoMoviesNorrito() throws Exception {
        // A source in Download/ is not saved beside itself; the save goes to Movies/Norrito/.
        source = clip("Download/");
        Activity activity = open();
        // Saves the whole 0:00 to 0:10 range without moving either handle.
        activity.findViewById(R.id.video_save).performClick();
        Wait.until(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Video saved", ShadowToast.getTextOfLatestToast());
        try (Cursor row = app.getContentResolver().query(shadowOf(activity).getResultIntent().getData(),
                new String[]{MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Movies/Norrito/", row.getString(0));
        }
    }

    @Test
    public void savesTheFrameAtTheStartHandle() throws Exception {
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        // 4,010,000 us is the start handle's 401 steps of 10 ms, so a frame exists only at that
        // time.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(app, source), 4_010_000L, frame);
        Activity activity = open();
        // No frame can be read at 0:00: the failure shows and no image is left behind.
        activity.findViewById(R.id.video_save_frame).performClick();
        Wait.until(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Could not save the frame", ShadowToast.getTextOfLatestToast());
        // The count includes pending rows, so no image row of any state remains after the failure.
        assertEquals(0, count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));

        SeekBar start = activity.findViewById(R.id.video_start_seek);
        drag(start, 0.45f);
        Wait.until(() -> start.getProgress() == 401);
        activity.findViewById(R.id.video_save_frame).performClick();
        Wait.until(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Frame saved to Pictures/Norrito", ShadowToast.getTextOfLatestToast());
        try (Cursor row = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH,
                        MediaStore.MediaColumns.MIME_TYPE}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Pictures/Norrito/", row.getString(1));
            assertEquals("image/jpeg", row.getString(2));
            Uri image = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getString(0));
            try (InputStream in = app.getContentResolver().openInputStream(image)) {
                Bitmap saved = BitmapFactory.decodeStream(in);
                assertEquals(64, saved.getWidth());
                // JPEG is lossy, so the centre pixel of the 64 by 48 frame is checked with
                // margins: blue above 240 and red below 16.
                assertTrue(Color.blue(saved.getPixel(32, 24)) > 240 && Color.red(saved.getPixel(32, 24)) < 16);
            }
        }
    }

    private Activity open() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(VideoEditorActivity.class,
                VideoEditorActivity.intent(app, source)).setup().get();
        // Waits until the range shows the full 10,000 ms duration before the test touches the
        // handles.
        Wait.until(() -> text(activity, R.id.video_range).equals("0:00 – 0:10"));
        return activity;
    }

    /** Saves and waits for the result; the new row is published beside the source and the range shows again. */
    private Uri save(Activity activity) throws Exception {
        int toasts = ShadowToast.shownToastCount();
        String range = text(activity, R.id.video_range);
        activity.findViewById(R.id.video_save).performClick();
        // Checked right after the click, because the label changes at once while the save is still
        // running.
        assertEquals("Saving video…", text(activity, R.id.video_range));
        Wait.until(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Video saved", ShadowToast.getTextOfLatestToast());
        assertEquals(range, text(activity, R.id.video_range));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Uri saved = shadowOf(activity).getResultIntent().getData();
        try (Cursor row = app.getContentResolver().query(saved, new String[]{MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.IS_PENDING}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The name is the source base name plus _edited_, an 8-digit date and a 6-digit time,
            // with an optional (n) suffix.
            assertTrue(row.getString(0), row.getString(0).matches("clip_edited_\\d{8}_\\d{6}( \\(\\d\\))?\\.mp4"));
            assertEquals("DCIM/Camera/", row.getString(1));
            assertEquals("video/mp4", row.getString(2));
            // IS_PENDING 0 means the row was published once writing ended.
            assertEquals(0, row.getInt(3));
        }
        return saved;
    }

    /**
     * The output holds, in time order, the video samples from the key frame at 4,000,032 us (96) and
     * the audio samples from 4,000,000 us (100) up to endUs, with times counted from the first one.
     */
    private void checkOutput(Uri saved, long endUs, boolean sound) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        List<Long> times = new ArrayList<>();
        // 96 × 41,667 = 4,000,032 us is the last key frame at or before the 4,010 ms start, and
        // 100 × 40,000 = 4,000,000 us is the audio sample there. Without sound, Integer.MAX_VALUE
        // times 40,000 as a long is far past any endUs, so audio is never picked.
        int v = 96, a = sound ? 100 : Integer.MAX_VALUE;
        while (v * VIDEO_US <= endUs || a * AUDIO_US <= endUs) {
            // Video is taken when its time is no later than the next audio sample, so ties go to
            // video. With sound, the first pick is audio at 4,000,000 us, then video at 4,000,032
            // us.
            boolean video = v * VIDEO_US <= Math.min(endUs, a * AUDIO_US);
            bytes.write(video ? sample('V', v) : sample('A', a));
            times.add(video ? v++ * VIDEO_US : a++ * AUDIO_US);
        }
        long first = times.get(0);
        // Rebasing on the first sample gives times 0, 32, 40,000 and so on when sound is kept.
        times.replaceAll(time -> time - first);
        List<Long> written = new ArrayList<>();
        // Index 1 of each recorded sample holds its time.
        for (long[] sample : MediaMuxerStandIn.SAMPLES) written.add(sample[1]);
        assertEquals(times, written);
        try (InputStream in = app.getContentResolver().openInputStream(saved)) {
            // The file must contain the sample bytes in the same merged order and nothing else.
            assertArrayEquals(bytes.toByteArray(), in.readAllBytes());
        }
    }

    private int count(Uri collection) {
        Bundle args = new Bundle();
        // MATCH_INCLUDE counts pending rows as well as published ones.
        args.putInt(MediaStore.QUERY_ARG_MATCH_PENDING, MediaStore.MATCH_INCLUDE);
        try (Cursor rows = app.getContentResolver().query(collection, null, args, null)) {
            return rows.getCount();
        }
    }

    private static byte[][] samples(char kind, int count) {
        byte[][] samples = new byte[count][];
        for (int i = 0; i < count; i++) samples[i] = sample(kind, i);
        return samples;
    }

    private static byte[] sample(char kind, int index) {
        // Each sample is the kind letter followed by the low and high bytes of its index, so every
        // one of the 240 or 250 samples is distinct.
        return new byte[]{(byte) kind, (byte) index, (byte) (index >> 8)};
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A finger put down on the bar at fraction of its track and lifted there. */
    private static void drag(SeekBar bar, float fraction) {
        // Maps the fraction onto the track between the paddings, so 0 touches the left end and 1
        // the right end.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        // Runs the work posted by the touch, such as pushing the other handle, before the caller
        // checks progress.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
