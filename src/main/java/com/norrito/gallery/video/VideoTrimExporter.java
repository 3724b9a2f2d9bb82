package com.norrito.gallery.video;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Lossless trim via {@link MediaMuxer}; audio and video become one multiplexed MP4. */
public abstract class VideoTrimExporter {

  /**
   * Finds the nearest sync (key) frame at or before the requested millisecond.
   *
   * <p>Returns the requested time, clamped to zero, when the source has no video track or no
   * sample at that position.
   */
  public static long previousSyncMs(Context context, Uri sourceUri, long requestedMs) throws IOException {
      MediaExtractor extractor = new MediaExtractor();
      try {
          extractor.setDataSource(context, sourceUri, null);
          int videoTrack = -1;
          for (int i = 0; i < extractor.getTrackCount(); i++) {
              String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
              if (mime != null && mime.startsWith("video/")) {
                  videoTrack = i;
                  break;
              }
          }
          if (videoTrack < 0) {
              return Math.max(0L, requestedMs);
          }
          extractor.selectTrack(videoTrack);
          // Seek positions are in microseconds, so 2,345 ms becomes 2,345,000 us; the seek lands
          // on the key frame at or before that point.
          extractor.seekTo(Math.max(0L, requestedMs) * 1000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
          long syncUs = extractor.getSampleTime();
          // A negative sample time means no sample follows the seek. Otherwise microseconds
          // round up to milliseconds, so 2,345,678 us gives 2,346 ms, on or after the key frame.
          return syncUs < 0L ? Math.max(0L, requestedMs) : (syncUs + 999L) / 1000L;
      } finally {
          extractor.release();
      }
  }

  /**
   * Writes a new MediaStore video for the requested trim window.
   *
   * @param startMs start in source time, in milliseconds
   * @param endMs end in source time, in milliseconds
   * @param muteAudio drop the audio tracks when true
   * @param rotationDegrees rotation added to the source orientation
   */
  public static Uri export(
      Context context,
      Uri sourceUri,
      long startMs,
      long endMs,
      boolean muteAudio,
      int rotationDegrees)
      throws IOException {
      ContentResolver resolver = context.getContentResolver();
      ContentValues values = new ContentValues();
      // Save next to the source, under its name, when both can be read and its folder takes
      // videos (DCIM, Movies or Pictures).
      String baseName = "Norrito_video";
      String relativePath = Environment.DIRECTORY_MOVIES + "/Norrito";
      try (
          Cursor cursor =
              resolver.query(
                  sourceUri,
                  new String[] {
                    MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.RELATIVE_PATH
                  },
                  null,
                  null,
                  null)) {
        if (cursor != null && cursor.moveToFirst()) {
          String sourceName = cursor.getString(0);
          if (sourceName != null) {
            int dot = sourceName.lastIndexOf('.');
            // A dot at index 0 keeps names like ".clip" whole.
            baseName = dot > 0 ? sourceName.substring(0, dot) : sourceName;
          }
          String sourcePath = cursor.getString(1);
          if (sourcePath != null && sourcePath.matches("(DCIM|Movies|Pictures)/.*")) {
            relativePath = sourcePath;
          }
        }
      } catch (RuntimeException ignored) {
        // A failed query keeps the default name and folder.
      }
      String fileName =
          baseName
              + "_edited_"
              + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date())
              + ".mp4";
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
      values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
      // The row stays hidden from other apps while pending, until the update below publishes it.
      values.put(MediaStore.MediaColumns.IS_PENDING, 1);
      Uri outUri =
          resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
      if (outUri == null) {
        throw new IOException("MediaStore insert failed");
      }
      boolean success = false;
      try {
      try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(outUri, "rw")) {
        if (pfd == null) {
          throw new IOException("Cannot open output");
        }
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
          extractor.setDataSource(context, sourceUri, null);
          muxer = new MediaMuxer(pfd.getFileDescriptor(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
          Map<Integer, Integer> trackMap = new HashMap<>();
          int maxBuffer = 1024 * 1024;
          for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            boolean sourceVideo = mime != null && mime.startsWith("video/");
            boolean sourceAudio = mime != null && mime.startsWith("audio/");
            // Video tracks are always kept, audio only when not muted, and every other track type
            // is skipped.
            if (!sourceVideo && !(sourceAudio && !muteAudio)) {
              continue;
            }
            // Tracks and the orientation hint must be set before muxer.start(), because the muxer
            // rejects both afterwards.
            int dstIndex = muxer.addTrack(format);
            trackMap.put(i, dstIndex);
            extractor.selectTrack(i);
            if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
              maxBuffer =
                  Math.max(maxBuffer, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
            }
          }
          if (trackMap.isEmpty()) {
            throw new IOException("No supported tracks");
          }

          // The output orientation is the source rotation combined with the requested rotation.
          MediaMetadataRetriever metadata = new MediaMetadataRetriever();
          try {
            metadata.setDataSource(context, sourceUri);
            String sourceRotation =
                metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            int source = sourceRotation == null ? 0 : Integer.parseInt(sourceRotation);
            // The double modulo keeps the result in 0..359 for negative input: a source of 90 with
            // a rotation of -180 gives -90, which becomes 270.
            muxer.setOrientationHint(((source + rotationDegrees) % 360 + 360) % 360);
          } finally {
            metadata.release();
          }
          muxer.start();

          long startUs = Math.max(0L, startMs) * 1000L;
          // An end before the start collapses the window, so only samples at the start time are
          // copied.
          long endUs = Math.max(startMs, endMs) * 1000L;
          // Copying begins at the previous key frame, so the output can decode from its first
          // frame and may start slightly before startMs.
          extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
          // The buffer holds at least 2 MiB and is replaced below whenever a larger sample
          // appears.
          ByteBuffer buffer = ByteBuffer.allocateDirect(Math.max(maxBuffer, 2 * 1024 * 1024));
          MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
          long firstSampleUs = -1L;
          while (true) {
            int srcTrack = extractor.getSampleTrackIndex();
            if (srcTrack < 0) {
              break;
            }
            long sampleTime = extractor.getSampleTime();
            // Samples from all selected tracks arrive interleaved by time, so the first one past
            // the end stops the whole copy.
            if (sampleTime < 0L || sampleTime > endUs) {
              break;
            }
            Integer dstTrack = trackMap.get(srcTrack);
            if (dstTrack == null) {
              // Skip samples from tracks that were not added to the muxer.
              if (!extractor.advance()) {
                break;
              }
              continue;
            }
            long size = extractor.getSampleSize();
            if (size > buffer.capacity()) {
              if (size > Integer.MAX_VALUE) {
                throw new IOException("Video sample too large");
              }
              buffer = ByteBuffer.allocateDirect((int) size);
            }
            buffer.clear();
            int read = extractor.readSampleData(buffer, 0);
            if (read < 0) {
              break;
            }
            if (firstSampleUs < 0L) {
              // Rebase timestamps so the first copied sample starts at zero.
              firstSampleUs = sampleTime;
            }
            info.offset = 0;
            info.size = read;
            // Clamping to zero covers samples from another track that come just before the first
            // copied sample. With a first sample at 4,000,000 us, a sample at 4,033,333 us is
            // written at 33,333 us.
            info.presentationTimeUs = Math.max(0L, sampleTime - firstSampleUs);
            // Passing the flags through keeps the key-frame marks in the output.
            info.flags = extractor.getSampleFlags();
            muxer.writeSampleData(dstTrack, buffer, info);
            if (!extractor.advance()) {
              break;
            }
          }
          // stop() finalizes the MP4 index. The output counts as successful only after it returns.
          muxer.stop();
          success = true;
        } finally {
          extractor.release();
          if (muxer != null) {
            try {
              // A failed release is swallowed so it cannot hide an earlier exception.
              muxer.release();
            } catch (RuntimeException ignored) {
            }
          }
        }
      }
      } finally {
          // Any failure removes the partly written row.
          if (!success) {
              resolver.delete(outUri, null, null);
          }
      }
      ContentValues publish = new ContentValues();
      publish.put(MediaStore.MediaColumns.IS_PENDING, 0);
      // If publishing does not update exactly one row, the row is deleted rather than left
      // pending.
      if (resolver.update(outUri, publish, null, null) != 1) {
        resolver.delete(outUri, null, null);
        throw new IOException("Publish failed");
      }
      return outUri;
  }
}
