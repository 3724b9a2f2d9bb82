/*
 * Reads images and videos from MediaStore, limited to the media kinds the app may currently read.
 * Paged reads query the Files collection with a shared selection and sort by inferred_date, then
 * _id, both descending. They either skip an offset or continue after an anchor row, and album
 * reads add a bucket filter. findOffsetForUri counts the rows ahead of an item in that same order.
 * A full load queries Images and Videos separately, merges them in Java, and backs up an empty
 * first page. Failures are logged and give empty or partial lists, or -1.
 */
package com.norrito.gallery.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.norrito.gallery.model.MediaItem;
import com.norrito.gallery.model.MediaType;
import com.norrito.gallery.util.PermissionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaStoreDataSource {
    private static final String TAG = "NorritoGalleryMedia";
    private static final String INFERRED_DATE = "inferred_date";

    /**
     * Order matters: executeFilesQuery reads columns by index, so MEDIA_TYPE must stay at index 13
     * and inferred_date at 14. Moving or inserting a column shifts every read after it.
     */
    private static final String[] FILES_PROJECTION = new String[]{MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.DATE_TAKEN, MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.WIDTH, MediaStore.Files.FileColumns.HEIGHT,
            MediaStore.Files.FileColumns.SIZE, MediaStore.Files.FileColumns.BUCKET_ID,
            MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME, MediaStore.Files.FileColumns.DURATION,
            MediaStore.Files.FileColumns.IS_FAVORITE, MediaStore.Files.FileColumns.IS_TRASHED,
            MediaStore.Files.FileColumns.MEDIA_TYPE, INFERRED_DATE};

    private final Context context;
    private final ContentResolver resolver;

    public MediaStoreDataSource(Context c) {
        // Holding the application context means this object does not keep a shorter-lived context,
        // such as an activity, alive.
        context = c.getApplicationContext();
        resolver = context.getContentResolver();
    }

    /** type: 0 all, 1 favorites, 2 trash. Images/videos are merged deterministically in Java. */
    public List<MediaItem> load(int type) {
        // Each collection is queried only while its read permission is held, so with neither
        // permission the list is empty. A failed collection query leaves only the other
        // collection's rows.
        final ArrayList<MediaItem> result = new ArrayList<MediaItem>();
        if (PermissionUtils.canReadImages(context)) queryImages(result, type);
        if (PermissionUtils.canReadVideos(context)) queryVideos(result, type);
        Collections.sort(result, (first, second) -> {
            int date = Long.compare(second.sortDate(), first.sortDate());
            return date != 0 ? date : Long.compare(second.id, first.id);
        });
        return result;
    }

    public List<MediaItem> loadPage(int type, int offset, int limit) {
        final List<MediaItem> page = loadFilesPage(type, offset, limit, Long.MIN_VALUE);
        // The fallback runs only when the offset is zero or negative; a later empty page is taken
        // as the real end.
        if (!page.isEmpty() || offset > 0) return page;

        // Fall back to the merged full query when the paged first page comes back empty.
        final List<MediaItem> all = load(type);
        // Example: with offset 0, limit 50 and 30 items, from is 0 and to is 30. A negative limit
        // gives an empty copy, detached from the full list.
        final int from = Math.min(Math.max(0, offset), all.size());
        final int to = Math.min(all.size(), from + Math.max(0, limit));
        return new ArrayList<MediaItem>(all.subList(from, to));
    }

    public List<MediaItem> loadPageAfter(int type, MediaItem anchor, int limit) {
        return loadFilesPageAfter(type, anchor, limit, Long.MIN_VALUE);
    }

    public List<MediaItem> loadAlbumPageAfter(long bucketId, MediaItem anchor, int limit) {
        // Album pages use type 0, so they exclude trashed items and ignore favorites.
        return loadFilesPageAfter(0, anchor, limit, bucketId);
    }

    public int findOffsetForUri(String rawUri) {
        // Returns -1 for a null or blank string, and when parsing fails, such as a non-numeric
        // last path segment.
        if (rawUri == null || rawUri.trim().isEmpty()) return -1;
        final Uri uri;
        final long id;
        try {
            uri = Uri.parse(rawUri);
            id = ContentUris.parseId(uri);
        } catch (RuntimeException unused) {
            return -1;
        }

        long anchorDate = -1L;
        // The item's own inferred_date is read from its uri and becomes the key that places it
        // among the Files rows.
        try (Cursor cursor = resolver.query(uri, new String[]{INFERRED_DATE},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) anchorDate = cursor.getLong(0);
        } catch (RuntimeException ex) {
            Log.w(TAG, "Unable to resolve viewer anchor date", ex);
            return -1;
        }
        // Still -1 here means either that no row came back or that the date was negative.
        if (anchorDate < 0L) return -1;

        // Uses the paging media filter without an album filter; with no read permission there is
        // nothing to count.
        final SelectionBuilder selection = baseSelection(Long.MIN_VALUE);
        if (selection == null) return -1;
        // Count the rows that come before the anchor in the same ordering as incremental paging.
        selection.selection.append(" AND (")
            .append(INFERRED_DATE).append(">? OR (")
            .append(INFERRED_DATE).append("=? AND ")
            .append(MediaStore.Files.FileColumns._ID).append(">?))");
        // The new placeholders bind in order: the date for the > test, the date for the = test,
        // then the id. Example: for rows (500, 9), (500, 7) and (400, 8) with the anchor at (500,
        // 7), only (500, 9) matches, giving offset 1.
        selection.args.add(Long.toString(anchorDate));
        selection.args.add(Long.toString(anchorDate));
        selection.args.add(Long.toString(id));

        // Type 0 excludes trashed items, so the offset is a position in the all-media list.
        final Bundle args = args(0, selection.selection.toString(),
                selection.args.toArray(new String[0]));
        // The count does not need row order.
        args.remove(ContentResolver.QUERY_ARG_SQL_SORT_ORDER);
        try (Cursor cursor = resolver.query(
                MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL),
                new String[]{MediaStore.Files.FileColumns._ID}, args, null)) {
            // The count of matching rows is the anchor's zero-based index.
            return cursor == null ? -1 : cursor.getCount();
        } catch (RuntimeException ex) {
            Log.w(TAG, "Unable to calculate viewer anchor offset", ex);
            return -1;
        }
    }

    private List<MediaItem> loadFilesPage(int type, int offset, int limit, long bucketId) {
        final ArrayList<MediaItem> result = new ArrayList<MediaItem>();
        // A limit of zero or below returns an empty list without querying.
        if (limit <= 0) return result;
        final SelectionBuilder selection = baseSelection(bucketId);
        if (selection == null) return result;
        Bundle args = args(type, selection.selection.toString(),
                selection.args.toArray(new String[0]));
        args.putInt(ContentResolver.QUERY_ARG_LIMIT, limit);
        // A negative offset is clamped to 0.
        args.putInt(ContentResolver.QUERY_ARG_OFFSET, Math.max(0, offset));
        return executeFilesQuery(args, result);
    }

    private List<MediaItem> loadFilesPageAfter(int type, MediaItem anchor, int limit,
                                               long bucketId) {
        final ArrayList<MediaItem> result = new ArrayList<MediaItem>();
        if (limit <= 0) return result;
        final SelectionBuilder selection = baseSelection(bucketId);
        if (selection == null) return result;
        // With a null anchor no condition is added, so the first page is returned.
        if (anchor != null) {
            // Keyset pagination: continue after the anchor row.
            selection.selection.append(" AND (")
                .append(INFERRED_DATE).append("<? OR (")
                .append(INFERRED_DATE).append("=? AND ")
                .append(MediaStore.Files.FileColumns._ID).append("<?))");
            // Placeholders bind by position after the media-type and bucket arguments, so the
            // order date, date, id must hold. Example: an anchor at date 500, id 7 continues with
            // rows dated below 500, or dated 500 with an id below 7. This matches the descending
            // sort, so rows with equal dates are neither skipped nor repeated.
            selection.args.add(Long.toString(anchor.sortDate()));
            selection.args.add(Long.toString(anchor.sortDate()));
            selection.args.add(Long.toString(anchor.id));
        }
        Bundle args = args(type, selection.selection.toString(), selection.args.toArray(new String[0]));
        args.putInt(ContentResolver.QUERY_ARG_LIMIT, limit);
        return executeFilesQuery(args, result);
    }

    private List<MediaItem> executeFilesQuery(Bundle args, ArrayList<MediaItem> result) {
        // Rows are appended to the list passed in, and that same list is returned.
        try (Cursor c = resolver.query(MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL),
                FILES_PROJECTION, args, null)) {
            if (c == null) return result;
            while (c.moveToNext()) {
                final long id = c.getLong(0);
                // Any media type other than video is treated as an image; the base selection
                // admits only these two.
                final boolean video = c.getInt(13) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                final MediaType type = video ? MediaType.VIDEO : MediaType.IMAGE;
                // The item uri is built on the Images or Videos collection from the row id, not on
                // Files.
                final Uri uri = ContentUris.withAppendedId(video
                        ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                // Duration is read only for videos and is 0 for images; a blank bucket name
                // becomes Other.
                result.add(new MediaItem(id, uri, c.getString(1), c.getString(2), c.getLong(3),
                        c.getLong(4), c.getInt(5), c.getInt(6), c.getLong(7), c.getLong(8),
                        safe(c.getString(9)), video ? c.getLong(10) : 0L, c.getInt(11) != 0,
                        c.getInt(12) != 0, type, c.getLong(14)));
            }
        } catch (RuntimeException ex) { Log.w(TAG, "Files query failed", ex); }
        // After a failure partway through, the rows already read are still returned.
        return result;
    }

    private SelectionBuilder baseSelection(long bucketId) {
        final boolean images = PermissionUtils.canReadImages(context);
        final boolean videos = PermissionUtils.canReadVideos(context);
        // Callers treat a null result as nothing to query.
        if (!images && !videos) return null;

        final SelectionBuilder selection = new SelectionBuilder();
        selection.selection.append("(");
        if (images) {
            selection.selection.append(MediaStore.Files.FileColumns.MEDIA_TYPE).append("=?");
            selection.args.add(Integer.toString(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
        }
        if (videos) {
            // At this point args holds a value only if images were added, so OR appears only when
            // both kinds are allowed. Example: with video access alone the text is (media_type=?)
            // with one argument.
            if (!selection.args.isEmpty()) selection.selection.append(" OR ");
            selection.selection.append(MediaStore.Files.FileColumns.MEDIA_TYPE).append("=?");
            selection.args.add(Integer.toString(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));
        }
        selection.selection.append(")");

        // Long.MIN_VALUE means no album filter; any other value adds a bucket_id match after the
        // media types.
        if (bucketId != Long.MIN_VALUE) {
            selection.selection.append(" AND ").append(MediaStore.Files.FileColumns.BUCKET_ID).append("=?");
            selection.args.add(Long.toString(bucketId));
        }
        return selection;
    }

    private Bundle args(int type, String selection, String[] selectionArgs) {
        final Bundle args = new Bundle();
        // A null selection, as in the full queries without a bucket, sets neither selection key.
        if (selection != null) {
            args.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
            args.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs);
        }
        // Every query gets this same order, and the keyset conditions depend on it.
        args.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER,
            INFERRED_DATE + " DESC, "
                + MediaStore.Files.FileColumns._ID + " DESC");
        // Type 2 returns only trashed items and every other type excludes them; type 1 also limits
        // results to favorites, and any other value acts as 0.
        args.putInt(MediaStore.QUERY_ARG_MATCH_TRASHED,
            type == 2 ? MediaStore.MATCH_ONLY : MediaStore.MATCH_EXCLUDE);
        if (type == 1) args.putInt(MediaStore.QUERY_ARG_MATCH_FAVORITE, MediaStore.MATCH_ONLY);
        return args;
    }

    private void queryImages(List<MediaItem> out, int type) {
        queryImages(out, type, Long.MIN_VALUE);
    }

    private void queryVideos(List<MediaItem> out, int type) {
        queryVideos(out, type, Long.MIN_VALUE);
    }

    private void queryImages(List<MediaItem> out, int type, long bucketId) {
        // A real bucket id adds a bucket_id match; the sentinel leaves the selection null.
        String selection = bucketId == Long.MIN_VALUE ? null : MediaStore.Images.Media.BUCKET_ID + "=?";
        String[] selectionArgs = selection == null ? null : new String[]{Long.toString(bucketId)};
        final String[] projection = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.IS_FAVORITE, MediaStore.Images.Media.IS_TRASHED};

        try (Cursor c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                args(type, selection, selectionArgs), null)) {
            if (c == null) return;
            while (c.moveToNext()) {
                final long id = c.getLong(0);
                final Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                out.add(new MediaItem(id, uri, c.getString(1), c.getString(2), c.getLong(3),
                        c.getLong(4), c.getInt(5), c.getInt(6), c.getLong(7), c.getLong(8),
                        safe(c.getString(9)), 0L, c.getInt(10) != 0,
                        c.getInt(11) != 0, MediaType.IMAGE));
            }
        } catch (SecurityException ex) {
            // A missing grant is logged apart from other failures; rows added before the exception
            // stay in out.
            Log.w(TAG, "Image access is not currently granted", ex);
        } catch (RuntimeException ex) {
            Log.e(TAG, "Unable to query images", ex);
        }
    }

    private void queryVideos(List<MediaItem> out, int type, long bucketId) {
        String selection = bucketId == Long.MIN_VALUE ? null : MediaStore.Video.Media.BUCKET_ID + "=?";
        String[] selectionArgs = selection == null ? null : new String[]{Long.toString(bucketId)};
        final String[] projection = new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.DATE_TAKEN,
                MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.WIDTH,
                MediaStore.Video.Media.HEIGHT, MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media.DURATION, MediaStore.Video.Media.IS_FAVORITE,
                MediaStore.Video.Media.IS_TRASHED};

        try (Cursor c = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                args(type, selection, selectionArgs), null)) {
            if (c == null) return;
            while (c.moveToNext()) {
                final long id = c.getLong(0);
                final Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                // Duration sits at index 10 here, so favorite and trashed shift to 11 and 12.
                out.add(new MediaItem(id, uri, c.getString(1), c.getString(2), c.getLong(3),
                        c.getLong(4), c.getInt(5), c.getInt(6), c.getLong(7), c.getLong(8),
                        safe(c.getString(9)), c.getLong(10), c.getInt(11) != 0,
                        c.getInt(12) != 0, MediaType.VIDEO));
            }
        } catch (SecurityException ex) {
            Log.w(TAG, "Video access is not currently granted", ex);
        } catch (RuntimeException ex) {
            Log.e(TAG, "Unable to query videos", ex);
        }
    }

    private static String safe(String value) {
        // Null, empty or whitespace-only names become Other.
        return value == null || value.trim().isEmpty() ? "Other" : value;
    }
}
