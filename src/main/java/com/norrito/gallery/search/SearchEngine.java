/*
 * Matches media items against a free-text query in which every whitespace-separated term must hit
 * the item. A term hits either through a keyword rule (favorites, screenshots, orientation, size,
 * format and similar) or as a substring of the name, bucket, MIME type, a photo or video label, or
 * the formatted date. Callers pass verifiers for motion photos, documents and selfies, and either
 * may be null; the document and selfie rules then rely on names alone, and the motion rule never
 * matches.
 */
package com.norrito.gallery.search;

import com.norrito.gallery.model.MediaItem;
import com.norrito.gallery.model.MediaType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class SearchEngine {

    public interface MotionVerifier {
        boolean isVerifiedMotionPhoto(MediaItem item);
    }

    public interface VisualVerifier {
        boolean isVisualDocument(MediaItem item);

        boolean isSelfie(MediaItem item);
    }

    /**
     * Returns a new list in source order; for example "Beach 2023" becomes the terms beach and
     * 2023, and an item is kept only if both match.
     */
    public List<MediaItem> filter(List<MediaItem> source, String rawQuery,
                                  MotionVerifier motionVerifier, VisualVerifier visualVerifier) {
        String query = rawQuery == null ? "" : rawQuery.trim().toLowerCase(Locale.ROOT);
        // A null or blank query keeps every item.
        if (query.isEmpty()) return new ArrayList<>(source);
        String[] terms = query.split("\\s+");
        ArrayList<MediaItem> out = new ArrayList<>();
        // Both formatters use the default locale and are built once per call, then reused for each
        // item.
        DateFormat day = DateFormat.getDateInstance(DateFormat.MEDIUM);
        SimpleDateFormat month = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
        for (MediaItem item : source) {
            if (matchesAll(item, terms, day, month, motionVerifier, visualVerifier)) out.add(item);
        }
        return out;
    }

    private boolean matchesAll(MediaItem item, String[] terms, DateFormat day, SimpleDateFormat month,
                               MotionVerifier motionVerifier, VisualVerifier visualVerifier) {
        String name = lower(item.displayName);
        String bucket = lower(item.bucketName);
        String mime = lower(item.mimeType);
        // Any type other than VIDEO is labelled as a photo, so "vid" or "image" match by
        // substring.
        String type = item.type == MediaType.VIDEO ? "video videos" : "photo photos image images";
        Date date = new Date(item.sortDate());
        // Combines the medium date with a month-year string, so a month name or a year typed as a
        // term can match.
        String dateText = (day.format(date) + ' ' + month.format(date)).toLowerCase(Locale.ROOT);
        for (String term : terms) {
            if (term.isEmpty()) continue;
            boolean semantic = special(item, term, name, bucket, mime, motionVerifier, visualVerifier);
            // Rule hits and substring hits are alternatives; for example "favorite" on an item
            // that is not a favorite can still match a file name that contains that word.
            if (!semantic
                    && !name.contains(term)
                    && !bucket.contains(term)
                    && !mime.contains(term)
                    && !type.contains(term)
                    && !dateText.contains(term)) return false;
        }
        return true;
    }

    private boolean special(MediaItem item, String term, String name, String bucket, String mime,
                            MotionVerifier motionVerifier, VisualVerifier visualVerifier) {
        if ((term.equals("favorite") || term.equals("favorites")) && item.favorite) return true;
        if ((term.equals("screenshot") || term.equals("screenshots"))
                && (bucket.contains("screenshot") || name.contains("screenshot"))) return true;
        if ((term.equals("document") || term.equals("documents"))
                && (bucket.contains("document") || name.contains("scan") || name.contains("document")
                || visualVerifier != null && visualVerifier.isVisualDocument(item))) return true;
        if ((term.equals("selfie") || term.equals("selfies"))
                && (bucket.contains("selfie") || name.contains("selfie")
                || visualVerifier != null && visualVerifier.isSelfie(item))) return true;
        if ((term.equals("motion") || term.equals("motionphoto") || term.equals("motionphotos"))
                && motionVerifier != null && motionVerifier.isVerifiedMotionPhoto(item)) return true;
        if (term.equals("camera") && (bucket.contains("camera") || bucket.contains("dcim"))) return true;
        if ((term.equals("download") || term.equals("downloads")) && bucket.contains("download")) return true;
        if (term.equals("portrait") && item.height > item.width) return true;
        if (term.equals("landscape") && item.width > item.height) return true;
        // A difference within 3% of the longer side counts as square: 1000 by 1020 differs by 20,
        // which is under 30.6.
        if (term.equals("square") && Math.abs(item.width - item.height) <= Math.max(item.width, item.height) * 0.03f) return true;
        if (term.equals("4k") && (item.width >= 3840 || item.height >= 3840)) return true;
        // 20 MiB, that is 20,971,520 bytes or more.
        if (term.equals("large") && item.size >= 20L * 1024L * 1024L) return true;
        // && binds tighter than ||, so each format name pairs with its own MIME check.
        if (term.equals("gif") && mime.contains("gif") || term.equals("webp") && mime.contains("webp")) return true;
        if ((term.equals("raw") || term.equals("dng")) && (mime.contains("dng") || name.endsWith(".dng"))) return true;
        return (term.equals("heic") || term.equals("heif"))
                && (mime.contains("heic") || mime.contains("heif"));
    }

    private static String lower(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }
}
