// Stands in for the phone's MP4 muxer (android.media.MediaMuxer). Robolectric's own ShadowMediaMuxer
// writes the sample bytes one after another into the file; this one also keeps what the device would
// put in the MP4 around them, for the last muxer made: each track's MIME type, each sample's track,
// time and flags, and the orientation hint.
package com.norrito.gallery.stubs;

import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMuxer;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(MediaMuxer.class)
public class MediaMuxerStandIn extends ShadowMediaMuxer {
    /** The MIME type of each track, by track index. */
    public static final List<String> TRACKS = new ArrayList<>();
    /** One {track, presentation time in us, flags} per sample written. */
    public static final List<long[]> SAMPLES = new ArrayList<>();
    public static int orientationHint;

    @Implementation
    protected static long nativeSetup(FileDescriptor fd, int format) throws IOException {
        TRACKS.clear();
        SAMPLES.clear();
        orientationHint = 0;
        return ShadowMediaMuxer.nativeSetup(fd, format);
    }

    @Implementation
    protected static int nativeAddTrack(long muxer, String[] keys, Object[] values) {
        TRACKS.add((String) values[Arrays.asList(keys).indexOf(MediaFormat.KEY_MIME)]);
        return ShadowMediaMuxer.nativeAddTrack(muxer, keys, values);
    }

    @Implementation
    protected static void nativeSetOrientationHint(long muxer, int degrees) {
        // Only the hint is stored and nothing about orientation goes into the output file, unlike
        // MediaMuxer, which writes it into the video track's header matrix.
        orientationHint = degrees;
    }

    @Implementation
    protected static void nativeWriteSampleData(long muxer, int track, ByteBuffer buffer, int offset, int size,
                                                long timeUs, int flags) {
        SAMPLES.add(new long[]{track, timeUs, flags});
        ShadowMediaMuxer.nativeWriteSampleData(muxer, track, buffer, offset, size, timeUs, flags);
    }
}
