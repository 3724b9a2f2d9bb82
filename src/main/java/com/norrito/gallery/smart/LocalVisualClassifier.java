/*
 * Classifies gallery images as documents or selfies by loading a thumbnail of at most 320x320
 * through the content resolver, then testing it with pixel statistics or the platform face
 * detector. isDocument and isSelfie share one LRU cache keyed by item id that holds a bit mask per
 * item. Each test therefore runs at most once while its entry stays cached, and storing one result
 * keeps the other. Document decisions are handed to VisualHeuristics after sampling pixel ratios,
 * and each loaded bitmap is recycled right after its test.
 */
package com.norrito.gallery.smart;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.util.LruCache;
import android.util.Size;

import com.norrito.gallery.model.MediaItem;
import com.norrito.gallery.model.MediaType;

public final class LocalVisualClassifier {
    private final ContentResolver resolver;
    // Bits: 1 = document, 2 = selfie, 4 = document checked, 8 = selfie checked.
    private final LruCache<Long, Integer> cache = new LruCache<>(1024);

    public LocalVisualClassifier(Context context) {
        resolver = context.getApplicationContext().getContentResolver();
    }

    public boolean isDocument(MediaItem item) {
        if (!eligible(item)) return false;
        Integer flags = cache.get(item.id);
        int value = flags == null ? 0 : flags;
        // The "checked" bit lets a cached negative return early too; without it, a non-document
        // with value 0 would reload its thumbnail on every call.
        if ((value & 4) != 0) return (value & 1) != 0;
        // A null thumbnail still gets recorded as checked and not a document, so a failed load is
        // not retried until the cache evicts the entry.
        Bitmap bitmap = load(item);
        try {
            if (bitmap != null && looksDocument(bitmap)) value |= 1;
        } finally {
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
        }
        // The checked bit is ORed into the value read earlier, so selfie bits already stored
        // survive; for example, a stored 10 (selfie, selfie checked) becomes 14, or 15 if it is
        // also a document.
        cache.put(item.id, value | 4);
        return (value & 1) != 0;
    }

    public boolean isSelfie(MediaItem item) {
        if (!eligible(item)) return false;
        Integer flags = cache.get(item.id);
        int value = flags == null ? 0 : flags;
        // Same pattern as isDocument, using bit 2 for the result and bit 8 for "checked".
        if ((value & 8) != 0) return (value & 2) != 0;
        Bitmap bitmap = load(item);
        try {
            if (bitmap != null && hasProminentFace(bitmap)) value |= 2;
        } finally {
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
        }
        cache.put(item.id, value | 8);
        return (value & 2) != 0;
    }

    private boolean eligible(MediaItem item) { return item != null && item.type == MediaType.IMAGE && item.uri != null; }
    private Bitmap load(MediaItem item) {
        // Any failure, including a missing or unreadable file, is swallowed and reported as null.
        try { return resolver.loadThumbnail(item.uri, new Size(320, 320), null); }
        catch (Exception ignored) { return null; }
    }

    private static boolean looksDocument(Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        if (width < 16 || height < 16) return false;
        // The sample stride scales with the short side; a 320x240 thumbnail gives 240/80 = 3, so
        // about 106 by 79 sample points.
        int step = Math.max(2, Math.min(width, height) / 80);
        long samples = 0, bright = 0, lowSat = 0, edges = 0, edgeSamples = 0, dark = 0;
        // Loops start at step so that the left and upper neighbour reads at x-step and y-step stay
        // inside the bitmap.
        for (int y = step; y < height; y += step) {
            for (int x = step; x < width; x += step) {
                int c = bitmap.getPixel(x, y);
                int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                int max = Math.max(r, Math.max(g, b));
                int min = Math.min(r, Math.min(g, b));
                // The weights add up to 256, so the shift by 8 yields a weighted luminance in
                // 0..255.
                int luminance = (r * 54 + g * 183 + b * 19) >> 8;
                samples++;
                if (luminance > 205) bright++;
                // The spread between the strongest and weakest channel stands in for saturation;
                // grey or white paper has a small spread.
                if (max - min < 34) lowSat++;
                if (luminance < 58) dark++;
                int leftColor = bitmap.getPixel(x - step, y);
                int upColor = bitmap.getPixel(x, y - step);
                int leftLuminance = (Color.red(leftColor) * 54 + Color.green(leftColor) * 183 + Color.blue(leftColor) * 19) >> 8;
                int upLuminance = (Color.red(upColor) * 54 + Color.green(upColor) * 183 + Color.blue(upColor) * 19) >> 8;
                if (Math.abs(luminance - leftLuminance) > 28) edges++;
                if (Math.abs(luminance - upLuminance) > 28) edges++;
                // Each sample makes two neighbour comparisons, so the edge ratio is the share of
                // neighbour pairs whose luminance jumps by more than 28.
                edgeSamples += 2;
            }
        }
        return VisualHeuristics.looksLikeDocument(new VisualHeuristics.Stats(
                bright / (double) Math.max(1, samples),
                lowSat / (double) Math.max(1, samples),
                edges / (double) Math.max(1, edgeSamples),
                dark / (double) Math.max(1, samples)));
    }

    private static boolean hasProminentFace(Bitmap source) {
        Bitmap scaled = null;
        try {
            int width = source.getWidth();
            // FaceDetector needs an even width, so an odd-width image is rescaled one column
            // narrower before detection.
            if ((width & 1) != 0) width--;
            if (width < 2) return false;
            int height = source.getHeight();
            // Only portrait or near-square images qualify; at width 320 the height must be at
            // least 230.4.
            if (height < width * 0.72f) return false;
            // FaceDetector needs an RGB_565 bitmap, hence the copy.
            scaled = Bitmap.createScaledBitmap(source, width, height, false).copy(Bitmap.Config.RGB_565, false);
            FaceDetector detector = new FaceDetector(width, height, 3);
            FaceDetector.Face[] faces = new FaceDetector.Face[3];
            int count = detector.findFaces(scaled, faces);
            if (count <= 0) return false;
            PointF point = new PointF();
            int prominent = 0;
            for (int i = 0; i < count; i++) {
                FaceDetector.Face face = faces[i];
                // The eye distance threshold keeps only large faces; at width 320 the eyes must be
                // at least 28.8 px apart.
                if (face == null || face.confidence() < 0.40f || face.eyesDistance() < width * 0.09f) continue;
                face.getMidPoint(point);
                // The face centre must lie in the central horizontal band and the upper-middle
                // vertical band of the frame.
                if (point.x >= width * 0.18f && point.x <= width * 0.82f
                        && point.y >= height * 0.12f && point.y <= height * 0.72f) prominent++;
            }
            // Exactly one prominent face counts as a selfie, so a group shot with two large
            // central faces returns false.
            return prominent == 1;
        } catch (Exception ignored) {
            return false;
        } finally {
            if (scaled != null && !scaled.isRecycled()) scaled.recycle();
        }
    }
}
