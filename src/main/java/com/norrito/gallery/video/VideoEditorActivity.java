/*
 * Previews a video in a loop and lets the user pick a trim range, mute, rotate, export the clip or
 * save one frame as a JPEG. Two seek bars hold positions in thousandths of the clip length, and
 * positionMs turns those into milliseconds once readDuration has filled durationMs. The duration
 * read, keyframe snapping, frame saving and export all queue on one background executor. They post
 * results back with runOnUiThread, which drops them if the activity is finishing or destroyed.
 */
package com.norrito.gallery.video;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.norrito.gallery.R;
import com.norrito.gallery.ui.SystemInsets;
import com.norrito.gallery.util.BackgroundExecutors;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

/**
 * Video editor. Playback uses the platform VideoView and all background work
 * runs on one single-thread executor.
 */
public final class VideoEditorActivity extends Activity {
    /**
     * Single worker, so queued jobs run one at a time in submission order; shutdownNow in
     * onDestroy ends it.
     */
    final ExecutorService executor = BackgroundExecutors.single("NorritoGalleryVideoEditor");
    /**
     * durationMs stays 0 until the metadata read posts back, and rotationDelta is kept at 0, 90,
     * 180 or 270 degrees.
     */
    VideoView video; Uri source; SeekBar start; private SeekBar end; private Switch mute; private TextView range; private TextView rotationStatus; long durationMs; private int rotationDelta;

    /**
     * The URI goes in both as data and as a "uri" string extra; onCreate uses the extra only when
     * the data is missing.
     */
    public static Intent intent(Context context, Uri source) {
        return new Intent(context, VideoEditorActivity.class).setData(source).putExtra("uri", source.toString()).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_video_editor);
        SystemInsets.apply(this);
        source = getIntent().getData();
        if (source == null) {
            String raw = getIntent().getStringExtra("uri");
            if (raw != null) source = Uri.parse(raw);
        }
        // Without a source nothing can be played or read, so the screen reports a failure and
        // stops; the return skips all remaining setup.
        if (source == null) { Toast.makeText(this, R.string.video_save_failed, Toast.LENGTH_LONG).show(); finish(); return; }
        video = findViewById(R.id.video_editor_preview); video.setVideoURI(source); video.setOnPreparedListener(player -> { player.setLooping(true); video.start(); updatePlayPauseLabel(); });
        start = findViewById(R.id.video_start_seek); end = findViewById(R.id.video_end_seek); range = findViewById(R.id.video_range); mute = findViewById(R.id.video_mute); rotationStatus = findViewById(R.id.video_rotation_status);
        findViewById(R.id.video_close).setOnClickListener(v -> finish());
        findViewById(R.id.video_play_pause).setOnClickListener(v -> togglePlayback());
        findViewById(R.id.video_save).setOnClickListener(v -> save());
        findViewById(R.id.video_save_frame).setOnClickListener(v -> saveFrame());
        // Adding 270 is a quarter turn left without going negative: 0 becomes 270, and 90 becomes
        // 0.
        findViewById(R.id.video_rotate_left).setOnClickListener(v -> { rotationDelta = (rotationDelta + 270) % 360; updateRotation(); });
        findViewById(R.id.video_rotate_right).setOnClickListener(v -> { rotationDelta = (rotationDelta + 90) % 360; updateRotation(); });
        updateRotation();
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags normalize and seek. The other bar's setProgress inside
                // normalizeRange re-enters here with fromUser false and only refreshes the label.
                // seekTo takes an int, hence the clamp.
                if (fromUser) { normalizeRange(seekBar); if (durationMs > 0 && video != null) video.seekTo((int) Math.min(Integer.MAX_VALUE, positionMs(seekBar))); }
                updateRange();
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                // Only releasing the start handle triggers snapping, and only once the duration is
                // known.
                if (seekBar != start || durationMs <= 0) return;
                long selected = positionMs(start);
                // Snap the start handle to the previous sync frame so the trim starts on a keyframe.
                executor.execute(() -> {
                    // If the sync-frame lookup throws, the handle keeps the position the user
                    // chose.
                    long keyFrame = selected;
                    try { keyFrame = VideoTrimExporter.previousSyncMs(VideoEditorActivity.this, source, selected); }
                    catch (Exception ignored) {}
                    final long exactKey = keyFrame;
                    runOnUiThread(() -> {
                        if (isFinishing() || isDestroyed() || durationMs <= 0) return;
                        // Progress counts thousandths of the duration, rounded up so the start stays
                        // on or just after the keyframe: a 4,005 ms keyframe in a 10,000 ms clip
                        // becomes 401, which maps back to 4,010 ms.
                        int progress = (int) Math.max(0, Math.min(1000, (exactKey * 1000 + durationMs - 1) / durationMs));
                        start.setProgress(progress); normalizeRange(start); updateRange();
                    });
                });
            }
        };
        // The end handle starts at 1000, the full clip. With durationMs still 0, the label reads
        // 0:00 – 0:00 until the duration arrives.
        start.setOnSeekBarChangeListener(listener); end.setOnSeekBarChangeListener(listener); end.setProgress(1_000);
        readDuration();
    }

    private void readDuration() {
        executor.execute(() -> {
            long parsed = 0;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // The duration metadata is a millisecond string. If it is missing or fails to parse, 0
            // remains, every position maps to 0 and save does nothing.
            try { retriever.setDataSource(this, source); String raw = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION); if (raw != null) parsed = Long.parseLong(raw); }
            catch (Exception ignored) {} finally { try { retriever.release(); } catch (IOException ignored) {} }
            final long resultDuration = parsed;
            // durationMs is written only here on the UI thread, where the seek listeners and save
            // read it.
            runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) { durationMs = resultDuration; updateRange(); } });
        });
    }

    private void togglePlayback() { if (video == null) return; if (video.isPlaying()) video.pause(); else video.start(); updatePlayPauseLabel(); }
    private void updatePlayPauseLabel() { TextView button = findViewById(R.id.video_play_pause); if (button != null) button.setText(video != null && video.isPlaying() ? R.string.pause : R.string.play); }

    /**
     * Keeps start below end by moving the handle that was not dragged one step away, clamped to
     * 0..1000. Dragging start to 600 with end at 600 moves end to 601. At either extreme both can
     * sit on the same value, and save then returns.
     */
    final void normalizeRange(SeekBar changed) { if (start.getProgress() >= end.getProgress()) { if (changed == start) end.setProgress(Math.min(1000, start.getProgress() + 1)); else start.setProgress(Math.max(0, end.getProgress() - 1)); } }
    /**
     * Multiplies before dividing: progress 250 of a 65,432 ms clip gives 16,358 ms.
     */
    final long positionMs(SeekBar seek) { return durationMs * seek.getProgress() / 1_000L; }
    private String time(long ms) { long seconds = ms / 1_000L; return String.format(Locale.US, "%d:%02d", seconds / 60L, seconds % 60L); }
    final void updateRange() { range.setText(time(positionMs(start)) + " – " + time(positionMs(end))); }
    private void updateRotation() { if (rotationStatus != null) rotationStatus.setText(getString(R.string.video_rotation, rotationDelta)); }

    /**
     * Grabs the frame at the start handle and publishes it to the shared Pictures collection. Its
     * button stays disabled until the result is posted.
     */
    private void saveFrame() {
        long frameMs = positionMs(start);
        findViewById(R.id.video_save_frame).setEnabled(false);
        executor.execute(() -> {
            Uri created = null; Bitmap frame = null;
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                // getFrameAtTime takes microseconds, hence the factor of 1000. OPTION_CLOSEST asks
                // for the nearest frame rather than only a sync frame.
                try { retriever.setDataSource(this, source); frame = retriever.getFrameAtTime(frameMs * 1_000L, MediaMetadataRetriever.OPTION_CLOSEST); } finally { retriever.release(); }
                if (frame == null) throw new IOException("No video frame available");
                String name = "Norrito_frame_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, name); values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                // IS_PENDING 1 keeps the new row hidden from other apps while the bytes are
                // written.
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Norrito"); values.put(MediaStore.Images.Media.IS_PENDING, 1);
                created = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (created == null) throw new IOException("MediaStore insert failed");
                try (OutputStream output = getContentResolver().openOutputStream(created, "w")) {
                    if (output == null || !frame.compress(Bitmap.CompressFormat.JPEG, 95, output)) throw new IOException("Frame encode failed");
                }
                ContentValues done = new ContentValues(); done.put(MediaStore.Images.Media.IS_PENDING, 0);
                // Clearing IS_PENDING publishes the image; any count other than one updated row is
                // a failure.
                if (getContentResolver().update(created, done, null, null) != 1) throw new IOException("Frame publish failed");
            } catch (Exception ignored) {
                // Any failure after the insert deletes the partial row and leaves the result null,
                // which selects the failure toast.
                if (created != null) getContentResolver().delete(created, null, null);
                created = null;
            } finally {
                if (frame != null && !frame.isRecycled()) frame.recycle();
            }
            final Uri result = created;
            runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) { findViewById(R.id.video_save_frame).setEnabled(true); Toast.makeText(this, result == null ? R.string.frame_save_failed : R.string.frame_saved, result == null ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show(); } });
        });
    }

    private void save() {
        // Positions are read once up front. An empty or inverted range, including the
        // unknown-duration case where both are 0, exits without feedback.
        long startMs = positionMs(start), endMs = positionMs(end); if (endMs <= startMs) return;
        // Mute and rotation are captured before the job starts, and the controls are disabled so
        // they cannot change during export.
        boolean muted = mute.isChecked(); int savedRotation = rotationDelta; setControlsEnabled(false); range.setText(R.string.video_saving);
        executor.execute(() -> {
            // Any exception from the export becomes a null result and the failure toast.
            Uri output = null; try { output = VideoTrimExporter.export(this, source, startMs, endMs, muted, savedRotation); } catch (Exception ignored) {}
            final Uri result = output;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return; setControlsEnabled(true);
                // The range label replaces the saving text either way. On success, the new URI is
                // returned to the caller as the activity result.
                if (result == null) { updateRange(); Toast.makeText(this, R.string.video_save_failed, Toast.LENGTH_LONG).show(); }
                else { updateRange(); Toast.makeText(this, R.string.video_saved, Toast.LENGTH_SHORT).show(); setResult(RESULT_OK, new Intent().setData(result)); }
            });
        });
    }

    private void setControlsEnabled(boolean enabled) {
        start.setEnabled(enabled); end.setEnabled(enabled); mute.setEnabled(enabled); findViewById(R.id.video_rotate_left).setEnabled(enabled); findViewById(R.id.video_rotate_right).setEnabled(enabled); findViewById(R.id.video_save_frame).setEnabled(enabled); findViewById(R.id.video_play_pause).setEnabled(enabled); findViewById(R.id.video_save).setEnabled(enabled);
    }

    @Override protected void onPause() { if (video != null && video.isPlaying()) video.pause(); updatePlayPauseLabel(); super.onPause(); }
    /**
     * shutdownNow drops queued jobs and interrupts a running one. Callbacks it already posted are
     * ignored by their isDestroyed checks.
     */
    @Override protected void onDestroy() { executor.shutdownNow(); if (video != null) video.stopPlayback(); super.onDestroy(); }
}
