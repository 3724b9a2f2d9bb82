package com.norrito.gallery.manage;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

public abstract class FolderDestinationRepository {
    /**
     * Builds a bounded, case-insensitively sorted inventory of existing MediaStore
     * folders.
     */
    public static List<String> list(Context context, int maxFolders) {
        // Keeps one entry per normalized folder, since many media rows share the same
        // RELATIVE_PATH.
        LinkedHashSet<String> folders = new LinkedHashSet<>();
        String[] projection = {MediaStore.MediaColumns.RELATIVE_PATH};
        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + " IN (?,?)";
        String[] args = {
                String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
                String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
        };
        try (Cursor cursor = context.getContentResolver().query(
                MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL),
                projection, selection, args,
                MediaStore.MediaColumns.RELATIVE_PATH + " COLLATE NOCASE ASC")) {
            if (cursor != null) {
                // The cap counts distinct folders, not rows. A maxFolders of 0 or less is treated
                // as 1, so at most one folder is collected.
                while (cursor.moveToNext() && folders.size() < Math.max(1, maxFolders)) {
                    String folder = MediaFileManager.normalizeRelativePath(cursor.getString(0));
                    // Values that sanitize to nothing, such as a null path, are skipped.
                    if (!folder.isEmpty()) folders.add(folder);
                }
            }
        } catch (RuntimeException ignored) {
            // On failure, return whatever folders were collected so far.
        }
        ArrayList<String> result = new ArrayList<>(folders);
        // Sorted again because normalization changes paths after SQL ordering, e.g. "Trips"
        // becomes "DCIM/Norrito/Trips/".
        Collections.sort(result, String.CASE_INSENSITIVE_ORDER);
        return result;
    }
}
