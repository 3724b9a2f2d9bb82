/*
 * Static helpers that clean user-typed folder and file names, turn folder text into a MediaStore
 * RELATIVE_PATH, and move, rename or copy items through the ContentResolver. Move and rename
 * update existing rows in place. Copy inserts a new pending row, streams the bytes into it, and
 * then either publishes the row or deletes it. Every operation rejects input that sanitizes to an
 * empty string before touching any row.
 */
package com.norrito.gallery.manage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public abstract class MediaFileManager {
    public static String sanitizeFolder(String value) {
        if (value == null) return "";
        // Example: " a\\b//..c/ " trims and converts backslashes to "a/b//..c/", collapses slashes
        // to "a/b/..c/", then loses ".." to become "a/b/c/".
        String clean = value.trim().replace('\\', '/').replaceAll("/+", "/").replace("..", "");
        // Keeps only letters, digits, space, underscore, dot, slash, parentheses and hyphen. The
        // leading and trailing slashes are stripped next, so "a/b/c/" ends as "a/b/c".
        clean = clean.replaceAll("[^A-Za-z0-9 _./()-]", "").trim();
        while (clean.startsWith("/")) clean = clean.substring(1);
        while (clean.endsWith("/")) clean = clean.substring(0, clean.length() - 1);
        return clean;
    }

    public static String normalizeRelativePath(String value) {
        String clean = sanitizeFolder(value);
        if (clean.isEmpty()) return "";
        // A single segment is placed under DCIM/Norrito, e.g. "Trips" gives "DCIM/Norrito/Trips/".
        // The result always ends with "/".
        if (!clean.contains("/")) clean = "DCIM/Norrito/" + clean;
        return clean + "/";
    }

    public static String targetPath(String folder) {
        return normalizeRelativePath(folder);
    }

    private static String sanitizeFileName(String name) {
        if (name == null) return "";
        String clean = name.trim();
        // Replace characters that are reserved in file names.
        return clean.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /**
     * The same ContentValues is applied to each uri in order. An exception from update propagates
     * and leaves the remaining items unmoved, while the earlier ones stay moved.
     */
    public static void move(Context context, List<Uri> uris, String folder) {
        String path = targetPath(folder);
        if (path.isEmpty()) throw new IllegalArgumentException("folder");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, path);
        ContentResolver resolver = context.getContentResolver();
        for (Uri uri : uris) resolver.update(uri, values, null, null);
    }

    public static void rename(Context context, Uri uri, String value) {
        String name = sanitizeFileName(value);
        if (name.isEmpty()) throw new IllegalArgumentException("name");
        String original = queryString(context, uri, MediaStore.MediaColumns.DISPLAY_NAME);
        // A name without a dot takes the old extension, e.g. "beach" for "IMG_1.jpg" gives
        // "beach.jpg". Because dot must be above 0, an original like ".nomedia" adds nothing.
        if (!name.contains(".") && original != null) {
            int dot = original.lastIndexOf('.');
            if (dot > 0) name += original.substring(dot);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        context.getContentResolver().update(uri, values, null, null);
    }

    /**
     * Copies run one after another. A failure propagates and stops the later copies, but copies
     * already finished remain.
     */
    public static void copy(Context context, List<Uri> uris, String folder) throws IOException {
        String path = targetPath(folder);
        if (path.isEmpty()) throw new IllegalArgumentException("folder");
        for (Uri source : uris) {
            copyOne(context, source, path);
        }
    }

    private static void copyOne(Context context, Uri source, String path) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        String name = queryString(context, source, MediaStore.MediaColumns.DISPLAY_NAME);
        String mime = queryString(context, source, MediaStore.MediaColumns.MIME_TYPE);
        // MIME types starting with "video/" go to the video collection. Anything else, including a
        // missing MIME type, goes to images.
        Uri collection = mime != null && mime.startsWith("video/")
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, uniqueName(name));
        if (mime != null) values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, path);
        // IS_PENDING 1 keeps the new row hidden from other apps until the bytes are written and
        // the flag is cleared below.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri target = resolver.insert(collection, values);
        if (target == null) throw new IllegalStateException("insert");

        boolean success = false;
        try (InputStream input = resolver.openInputStream(source);
             OutputStream output = resolver.openOutputStream(target, "w")) {
            if (input == null || output == null) throw new IllegalStateException("stream");
            // 262144-byte (256 KiB) copy buffer.
            byte[] buffer = new byte[1 << 18];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            success = true;
        } finally {
            // Runs on both success and exceptions. A finished copy is published by clearing
            // IS_PENDING, and a partial one is deleted, while any exception still propagates to
            // the caller.
            if (success) {
                ContentValues done = new ContentValues();
                done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(target, done, null, null);
            } else {
                resolver.delete(target, null, null);
            }
        }
    }

    private static String queryString(Context context, Uri uri, String column) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            // Returns the first row's value, or null when there is no cursor or no row.
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * Example: "IMG.jpg" becomes "IMG_copy_<current millis>.jpg". A null or blank name gives
     * "Norrito_copy" with no extension.
     */
    private static String uniqueName(String original) {
        if (original == null || original.trim().isEmpty()) return "Norrito_copy";
        int dot = original.lastIndexOf('.');
        String stem = dot > 0 ? original.substring(0, dot) : original;
        String ext = dot > 0 ? original.substring(dot) : "";
        return stem + "_copy_" + System.currentTimeMillis() + ext;
    }
}
