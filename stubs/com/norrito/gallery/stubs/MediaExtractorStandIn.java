// Stands in for the phone's media extractor (android.media.MediaExtractor). Robolectric's own
// ShadowMediaExtractor keeps one run of bytes per track, with no sample times or key frames (seekTo,
// getSampleTime, getSampleFlags and getSampleSize do nothing), and lets only one track be selected;
// this one holds timed samples and reads the selected tracks interleaved by time, as the device does.
package com.norrito.gallery.stubs;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(MediaExtractor.class)
public class MediaExtractorStandIn {
    private static final Map<String, List<Track>> SOURCES = new HashMap<>();
    private List<Track> tracks = new ArrayList<>();
    private boolean[] selected;
    private int[] positions;

    /** One track of the video at uri: sample i is at i x stepUs and is a key frame every keyEvery samples. */
    public static void addTrack(Uri uri, MediaFormat format, long stepUs, int keyEvery, byte[]... samples) {
        SOURCES.computeIfAbsent(uri.toString(), key -> new ArrayList<>()).add(new Track(format, stepUs, keyEvery, samples));
    }

    /** Forgets every video; call it before each test (Robolectric resets only its own shadows). */
    public static void reset() {
        SOURCES.clear();
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) {
        // A uri with no added tracks gives zero tracks and the headers are ignored, unlike
        // MediaExtractor, which throws IOException when it cannot open the source.
        tracks = SOURCES.getOrDefault(uri.toString(), new ArrayList<>());
        selected = new boolean[tracks.size()];
        positions = new int[tracks.size()];
    }

    @Implementation
    protected int getTrackCount() {
        return tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        // Every call returns the same MediaFormat object, so changes made to it persist;
        // MediaExtractor builds a new one on each call.
        return tracks.get(index).format;
    }

    @Implementation
    protected void selectTrack(int index) {
        selected[index] = true;
    }

    @Implementation
    protected void unselectTrack(int index) {
        selected[index] = false;
    }

    /** Every selected track goes to its last key frame at or before timeUs (SEEK_TO_PREVIOUS_SYNC). */
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        // The mode is ignored and every track moves back to a key frame, selected or not, whereas
        // MediaExtractor honours the next-sync and closest-sync modes and seeks only selected
        // tracks.
        for (int t = 0; t < tracks.size(); t++) {
            Track track = tracks.get(t);
            int sample = (int) Math.min(track.samples.length - 1, Math.max(0L, timeUs) / track.stepUs);
            positions[t] = sample - sample % track.keyEvery;
        }
    }

    /** The selected track whose next sample comes first, or -1 at the end. */
    @Implementation
    protected int getSampleTrackIndex() {
        int first = -1;
        for (int t = 0; t < tracks.size(); t++) {
            if (selected[t] && positions[t] < tracks.get(t).samples.length
                    && (first < 0 || time(t) < time(first))) first = t;
        }
        return first;
    }

    @Implementation
    protected long getSampleTime() {
        int t = getSampleTrackIndex();
        return t < 0 ? -1L : time(t);
    }

    @Implementation
    protected int getSampleFlags() {
        int t = getSampleTrackIndex();
        return t < 0 ? -1 : positions[t] % tracks.get(t).keyEvery == 0 ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    @Implementation
    protected long getSampleSize() {
        int t = getSampleTrackIndex();
        return t < 0 ? -1L : tracks.get(t).samples[positions[t]].length;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        int t = getSampleTrackIndex();
        if (t < 0) return -1;
        byte[] sample = tracks.get(t).samples[positions[t]];
        buffer.clear();
        buffer.position(offset);
        buffer.put(sample);
        buffer.limit(offset + sample.length).position(offset);
        return sample.length;
    }

    @Implementation
    protected boolean advance() {
        int t = getSampleTrackIndex();
        if (t >= 0) positions[t]++;
        return getSampleTrackIndex() >= 0;
    }

    private long time(int track) {
        return positions[track] * tracks.get(track).stepUs;
    }

    private static final class Track {
        final MediaFormat format;
        final long stepUs;
        final int keyEvery;
        final byte[][] samples;

        Track(MediaFormat format, long stepUs, int keyEvery, byte[][] samples) {
            this.format = format;
            this.stepUs = stepUs;
            this.keyEvery = keyEvery;
            this.samples = samples;
        }
    }
}
