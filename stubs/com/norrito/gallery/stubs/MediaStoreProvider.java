// Stands in for the phone's MediaStore provider (authority "media"): SQLite rows with real files
// behind them under the external storage root, as the platform's MediaProvider keeps them.
package com.norrito.gallery.stubs;

import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class MediaStoreProvider extends ContentProvider {
    private static final int FILES = 1, FILE_ID = 2, IMAGES = 3, IMAGE_ID = 4, VIDEOS = 5, VIDEO_ID = 6;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(MediaStore.AUTHORITY, "*/file", FILES);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/file/#", FILE_ID);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/images/media", IMAGES);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/images/media/#", IMAGE_ID);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/video/media", VIDEOS);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/video/media/#", VIDEO_ID);
    }
    private static final Map<String, String> MIME_TYPES = Map.ofEntries(Map.entry("jpg", "image/jpeg"),
            Map.entry("jpeg", "image/jpeg"), Map.entry("png", "image/png"), Map.entry("gif", "image/gif"),
            Map.entry("webp", "image/webp"), Map.entry("heic", "image/heic"), Map.entry("heif", "image/heif"),
            Map.entry("dng", "image/x-adobe-dng"), Map.entry("mp4", "video/mp4"), Map.entry("m4v", "video/mp4"),
            Map.entry("3gp", "video/3gpp"), Map.entry("webm", "video/webm"), Map.entry("mkv", "video/x-matroska"),
            Map.entry("mov", "video/quicktime"));
    private static final List<String> UPDATABLE = Arrays.asList(MediaStore.MediaColumns.RELATIVE_PATH,
            MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.IS_PENDING,
            MediaStore.MediaColumns.IS_FAVORITE, MediaStore.MediaColumns.IS_TRASHED);

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The database exists only in memory, so all rows vanish when the provider is created
        // again, while MediaProvider keeps its database on disk.
        db = SQLiteDatabase.create(null);
        // Only these columns exist, so a projection, selection or sort order that names another
        // MediaStore column, such as orientation or date_modified, fails with an SQLite error
        // instead of returning a value as on a device.
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT,"
                + " mime_type TEXT, media_type INTEGER, datetaken INTEGER, date_added INTEGER, width INTEGER,"
                + " height INTEGER, _size INTEGER, relative_path TEXT, bucket_id INTEGER,"
                + " bucket_display_name TEXT, duration INTEGER, is_favorite INTEGER DEFAULT 0,"
                + " is_trashed INTEGER DEFAULT 0, is_pending INTEGER DEFAULT 0)");
        // The CAST gives the column integer affinity, so it compares with text arguments as a number.
        db.execSQL("CREATE VIEW media AS SELECT *, CAST(CASE WHEN datetaken > 0 THEN datetaken"
                + " ELSE date_added * 1000 END AS INTEGER) AS inferred_date FROM files");
        return true;
    }

    /**
     * What the media scanner does for a file that appears on the phone: copies it to
     * relativePath in the storage root and adds its row. dateTakenMs below 0 takes EXIF
     * DateTimeOriginal, else the file's last modification time.
     */
    public Uri add(File source, String relativePath, long dateTakenMs) throws IOException {
        String mime = mimeType(source.getName());
        int type = mime.startsWith("video/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                : MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        String path = relativePath(relativePath);
        File target = unique(new File(Environment.getExternalStorageDirectory(), path), source.getName());
        Files.copy(source.toPath(), target.toPath());
        target.setLastModified(source.lastModified());
        ContentValues row = place(path, target.getName());
        row.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, type);
        // DATE_ADDED comes from the source file's modification time here, while MediaProvider sets
        // it to the time the row is inserted.
        row.put(MediaStore.MediaColumns.DATE_ADDED, source.lastModified() / 1000L);
        row.putAll(scan(target, type));
        if (dateTakenMs >= 0) row.put(MediaStore.MediaColumns.DATE_TAKEN, dateTakenMs);
        else if (!row.containsKey(MediaStore.MediaColumns.DATE_TAKEN)) {
            row.put(MediaStore.MediaColumns.DATE_TAKEN, source.lastModified());
        }
        Uri uri = itemUri(type, db.insertOrThrow("files", null, row));
        notifyChanged(uri);
        return uri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder),
                null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal signal) {
        List<String> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT ")
                .append(projection == null ? "*" : String.join(", ", projection))
                .append(" FROM media WHERE ").append(where(uri, args, params));
        String sort = args == null ? null : args.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER);
        if (sort != null) sql.append(" ORDER BY ").append(sort);
        if (args != null && (args.containsKey(ContentResolver.QUERY_ARG_LIMIT)
                || args.containsKey(ContentResolver.QUERY_ARG_OFFSET))) {
            sql.append(" LIMIT ? OFFSET ?");
            params.add(Integer.toString(args.getInt(ContentResolver.QUERY_ARG_LIMIT, -1)));
            params.add(Integer.toString(args.getInt(ContentResolver.QUERY_ARG_OFFSET, 0)));
        }
        Cursor cursor = db.rawQuery(sql.toString(), params.toArray(new String[0]), signal);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == IMAGES) return "vnd.android.cursor.dir/image";
        if (match == VIDEOS) return "vnd.android.cursor.dir/video";
        if (match != FILE_ID && match != IMAGE_ID && match != VIDEO_ID) return null;
        try (Cursor row = row(uri)) {
            return row.moveToFirst() ? row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE))
                    : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        if (match != IMAGES && match != VIDEOS) throw new UnsupportedOperationException("Insert into " + uri);
        int type = match == IMAGES ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                : MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        String path = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        path = relativePath(path != null ? path : match == IMAGES ? Environment.DIRECTORY_PICTURES
                : Environment.DIRECTORY_MOVIES);
        checkPrimary(path, type, uri);
        // The display name is used exactly as given, while MediaProvider appends the extension
        // that matches MIME_TYPE when the name lacks one.
        File file = unique(new File(Environment.getExternalStorageDirectory(), path), name);
        try {
            if (!file.createNewFile()) throw new IllegalStateException("Cannot create " + file);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ContentValues row = place(path, file.getName());
        String mime = values.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        row.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : mimeType(file.getName()));
        row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, type);
        row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000L);
        row.put(MediaStore.MediaColumns.SIZE, 0L);
        Integer pending = values.getAsInteger(MediaStore.MediaColumns.IS_PENDING);
        row.put(MediaStore.MediaColumns.IS_PENDING, pending == null ? 0 : pending);
        Uri item = itemUri(type, db.insertOrThrow("files", null, row));
        notifyChanged(item);
        return item;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Here, and in delete and openFile, no check is made on the caller, so any item can be
        // changed, whereas MediaProvider lets an app change only its own items unless consent is
        // granted, and throws RecoverableSecurityException otherwise.
        for (String key : values.keySet()) {
            if (!UPDATABLE.contains(key)) throw new IllegalArgumentException("Cannot update " + key);
        }
        int count = 0;
        for (long id : ids(uri, selection, selectionArgs)) {
            try (Cursor old = db.rawQuery("SELECT * FROM files WHERE _id=?", new String[]{Long.toString(id)})) {
                old.moveToFirst();
                int type = old.getInt(old.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE));
                String oldPath = old.getString(old.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH));
                String oldName = old.getString(old.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
                File file = new File(new File(Environment.getExternalStorageDirectory(), oldPath), oldName);
                // Setting IS_TRASHED changes only the column and the file keeps its name, whereas
                // MediaProvider renames a trashed file with a .trashed- prefix and sets
                // DATE_EXPIRES.
                ContentValues row = new ContentValues(values);
                row.remove(MediaStore.MediaColumns.RELATIVE_PATH);
                row.remove(MediaStore.MediaColumns.DISPLAY_NAME);
                String path = values.containsKey(MediaStore.MediaColumns.RELATIVE_PATH)
                        ? relativePath(values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)) : oldPath;
                String name = values.containsKey(MediaStore.MediaColumns.DISPLAY_NAME)
                        ? values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) : oldName;
                if (!path.equals(oldPath) || !name.equals(oldName)) {
                    checkPrimary(path, type, uri);
                    File moved = unique(new File(Environment.getExternalStorageDirectory(), path), name);
                    if (!file.renameTo(moved)) throw new IllegalStateException("Cannot move " + file);
                    file = moved;
                    row.putAll(place(path, moved.getName()));
                }
                Integer pending = values.getAsInteger(MediaStore.MediaColumns.IS_PENDING);
                if (pending != null && pending == 0
                        && old.getInt(old.getColumnIndexOrThrow(MediaStore.MediaColumns.IS_PENDING)) != 0) {
                    row.putAll(scan(file, type));
                }
                count += db.update("files", row, "_id=?", new String[]{Long.toString(id)});
                notifyChanged(itemUri(type, id));
            }
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        for (long id : ids(uri, selection, selectionArgs)) {
            try (Cursor old = db.rawQuery("SELECT media_type, relative_path, _display_name FROM files WHERE _id=?",
                    new String[]{Long.toString(id)})) {
                old.moveToFirst();
                new File(new File(Environment.getExternalStorageDirectory(), old.getString(1)), old.getString(2))
                        .delete();
                count += db.delete("files", "_id=?", new String[]{Long.toString(id)});
                notifyChanged(itemUri(old.getInt(0), id));
            }
        }
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /** ContentResolver.loadThumbnail asks for "image/*" with the wanted size under EXTRA_SIZE. */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts,
                                                  CancellationSignal signal) throws FileNotFoundException {
        Point size = opts == null ? null : opts.getParcelable(ContentResolver.EXTRA_SIZE, Point.class);
        if (size == null) return super.openTypedAssetFile(uri, mimeTypeFilter, opts, signal);
        File file = file(uri);
        Bitmap thumb;
        // A thumbnail is decoded and compressed again on every call, while MediaProvider caches
        // the thumbnails it generates.
        if (MATCHER.match(uri) == VIDEO_ID || mimeType(file.getName()).startsWith("video/")) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(getContext(), uri);
                thumb = retriever.getFrameAtTime();
            } finally {
                try { retriever.release(); } catch (IOException ignored) { }
            }
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (options.outWidth / (options.inSampleSize * 2) >= size.x
                    && options.outHeight / (options.inSampleSize * 2) >= size.y) options.inSampleSize *= 2;
            thumb = BitmapFactory.decodeFile(file.getPath(), options);
        }
        if (thumb == null) throw new FileNotFoundException("No thumbnail for " + uri);
        try {
            File out = File.createTempFile("thumb", ".jpg", getContext().getCacheDir());
            try (FileOutputStream stream = new FileOutputStream(out)) {
                thumb.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            }
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY);
            out.delete();
            return new AssetFileDescriptor(pfd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
    }

    /** MediaStore.create{Write,Favorite,Trash,Delete}Request: the consent screen's PendingIntent. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!method.startsWith("create_") || !method.endsWith("_request")) return super.call(method, arg, extras);
        ClipData clip = extras.getParcelable("clip_data", ClipData.class);
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        Bundle result = new Bundle();
        result.putParcelable("result", MediaConsent.request(getContext(), method, uris,
                extras.getParcelable("content_values", ContentValues.class)));
        return result;
    }

    private String where(Uri uri, Bundle args, List<String> params) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) throw new IllegalArgumentException("Unknown URI " + uri);
        StringBuilder where = new StringBuilder("1");
        if (match == IMAGES || match == IMAGE_ID || match == VIDEOS || match == VIDEO_ID) {
            where.append(" AND media_type=?");
            params.add(Integer.toString(match <= IMAGE_ID ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                    : MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));
        }
        // An item asked for by its id is found even while pending or trashed.
        boolean item = match == FILE_ID || match == IMAGE_ID || match == VIDEO_ID;
        if (item) {
            where.append(" AND _id=?");
            params.add(Long.toString(ContentUris.parseId(uri)));
        }
        String selection = args == null ? null : args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION);
        if (selection != null) {
            where.append(" AND (").append(selection).append(")");
            String[] selectionArgs = args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS);
            if (selectionArgs != null) params.addAll(Arrays.asList(selectionArgs));
        }
        match(where, "is_trashed", args, MediaStore.QUERY_ARG_MATCH_TRASHED, item);
        match(where, "is_pending", args, MediaStore.QUERY_ARG_MATCH_PENDING, item);
        match(where, "is_favorite", args, MediaStore.QUERY_ARG_MATCH_FAVORITE, true);
        return where.toString();
    }

    private static void match(StringBuilder where, String column, Bundle args, String key, boolean include) {
        int mode = args == null ? MediaStore.MATCH_DEFAULT : args.getInt(key, MediaStore.MATCH_DEFAULT);
        if (mode == MediaStore.MATCH_DEFAULT) mode = include ? MediaStore.MATCH_INCLUDE : MediaStore.MATCH_EXCLUDE;
        if (mode == MediaStore.MATCH_EXCLUDE) where.append(" AND ").append(column).append("=0");
        else if (mode == MediaStore.MATCH_ONLY) where.append(" AND ").append(column).append("=1");
    }

    private List<Long> ids(Uri uri, String selection, String[] selectionArgs) {
        List<String> params = new ArrayList<>();
        String where = where(uri, ContentResolver.createSqlQueryBundle(selection, selectionArgs, null), params);
        List<Long> ids = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT _id FROM media WHERE " + where, params.toArray(new String[0]))) {
            while (cursor.moveToNext()) ids.add(cursor.getLong(0));
        }
        return ids;
    }

    private Cursor row(Uri uri) {
        List<String> params = new ArrayList<>();
        String where = where(uri, null, params);
        return db.rawQuery("SELECT * FROM media WHERE " + where, params.toArray(new String[0]));
    }

    private File file(Uri uri) throws FileNotFoundException {
        int match = MATCHER.match(uri);
        if (match != FILE_ID && match != IMAGE_ID && match != VIDEO_ID) throw new FileNotFoundException(uri.toString());
        try (Cursor row = row(uri)) {
            if (!row.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return new File(new File(Environment.getExternalStorageDirectory(),
                    row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH))),
                    row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
        }
    }

    private void notifyChanged(Uri item) {
        ContentResolver resolver = getContext().getContentResolver();
        resolver.notifyChange(item, null);
        resolver.notifyChange(ContentUris.withAppendedId(MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL),
                ContentUris.parseId(item)), null);
    }

    private static Uri itemUri(int type, long id) {
        return ContentUris.withAppendedId(type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    /** "DCIM//Camera" and "/DCIM/Camera" both become "DCIM/Camera/". */
    private static String relativePath(String path) {
        String clean = path.replaceAll("/+", "/").replaceAll("^/", "");
        return clean.endsWith("/") ? clean : clean + "/";
    }

    /** Apps may only place images under DCIM or Pictures and videos under DCIM, Movies or Pictures. */
    private static void checkPrimary(String path, int type, Uri uri) {
        String primary = path.substring(0, path.indexOf('/'));
        List<String> allowed = type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                ? Arrays.asList(Environment.DIRECTORY_DCIM, Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_PICTURES)
                : Arrays.asList(Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES);
        if (!allowed.contains(primary)) {
            throw new IllegalArgumentException("Primary directory " + primary + " not allowed for " + uri
                    + "; allowed directories are " + allowed);
        }
    }

    /** The name in dir, or "name (1).ext", "name (2).ext"... when it is taken. */
    private static File unique(File dir, String name) {
        dir.mkdirs();
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        File file = new File(dir, name);
        for (int n = 1; file.exists(); n++) file = new File(dir, stem + " (" + n + ")" + ext);
        return file;
    }

    /**
     * Name, folder and bucket columns: one bucket per folder, named after it. The bucket id is the
     * hash of the folder's lower-case path on the phone, e.g. -1739773001 for DCIM/Camera.
     */
    private static ContentValues place(String path, String name) {
        ContentValues row = new ContentValues();
        String dir = path.substring(0, path.length() - 1);
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        row.put(MediaStore.MediaColumns.RELATIVE_PATH, path);
        row.put(MediaStore.MediaColumns.BUCKET_ID, ("/storage/emulated/0/" + dir).toLowerCase(Locale.ROOT).hashCode());
        row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, dir.substring(dir.lastIndexOf('/') + 1));
        return row;
    }

    static String mimeType(String name) {
        String mime = MIME_TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
        return mime != null ? mime : "application/octet-stream";
    }

    /** Size and dimensions read from the file; images add EXIF DateTimeOriginal, videos their duration. */
    private static ContentValues scan(File file, int type) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.SIZE, file.length());
        if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
            long[] mp4 = new long[3];
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                // Only MP4-style boxes are read, so webm, mkv and other containers get 0 for
                // duration, width and height, where the device's scanner reads them from any
                // supported container.
                boxes(in, 0, in.length(), mp4);
            } catch (IOException ignored) {
                // Not an MP4: no duration or size.
            }
            row.put(MediaStore.MediaColumns.DURATION, mp4[0]);
            row.put(MediaStore.MediaColumns.WIDTH, mp4[1]);
            row.put(MediaStore.MediaColumns.HEIGHT, mp4[2]);
            return row;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        row.put(MediaStore.MediaColumns.WIDTH, Math.max(0, options.outWidth));
        row.put(MediaStore.MediaColumns.HEIGHT, Math.max(0, options.outHeight));
        try {
            ExifInterface exif = new ExifInterface(file);
            String taken = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if (taken != null) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
                String offset = exif.getAttribute(ExifInterface.TAG_OFFSET_TIME_ORIGINAL);
                if (offset != null) format.setTimeZone(TimeZone.getTimeZone("GMT" + offset));
                row.put(MediaStore.MediaColumns.DATE_TAKEN, format.parse(taken).getTime());
            }
        } catch (IOException | java.text.ParseException | RuntimeException ignored) {
            // No readable EXIF date: the date taken stays unset.
        }
        return row;
    }

    /** Walks MP4 boxes: moov/mvhd gives the duration, the first moov/trak/tkhd with a size the dimensions. */
    private static void boxes(RandomAccessFile in, long from, long to, long[] out) throws IOException {
        for (long at = from; at + 8 <= to; ) {
            in.seek(at);
            long size = in.readInt() & 0xffffffffL;
            byte[] kind = new byte[4];
            in.readFully(kind);
            String type = new String(kind, java.nio.charset.StandardCharsets.US_ASCII);
            long body = at + 8;
            if (size == 1) {
                size = in.readLong();
                body += 8;
            } else if (size == 0) {
                size = to - at;
            }
            if (size < body - at) return;
            if (type.equals("moov") || type.equals("trak")) {
                boxes(in, body, at + size, out);
            } else if (type.equals("mvhd")) {
                in.seek(body);
                int version = in.read();
                in.skipBytes(version == 1 ? 19 : 11);
                long scale = in.readInt() & 0xffffffffL;
                long duration = version == 1 ? in.readLong() : in.readInt() & 0xffffffffL;
                if (scale > 0) out[0] = duration * 1000L / scale;
            } else if (type.equals("tkhd") && out[1] == 0) {
                in.seek(body);
                in.seek(body + (in.read() == 1 ? 88 : 76));
                out[1] = in.readInt() >>> 16;
                out[2] = in.readInt() >>> 16;
            }
            at += size;
        }
    }
}
