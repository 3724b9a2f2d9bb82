// Stands in for the phone's storage set-up: installs the MediaStore and storage documents
// providers and puts photos and videos on the phone (as a camera or a file copy would, followed
// by the media scanner).
package com.norrito.gallery.stubs;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public final class MediaStoreStandIn {
    private static MediaStoreProvider provider;

    private MediaStoreStandIn() {
    }

    /** Registers a fresh, empty MediaStore (authority "media") and the storage documents provider. */
    public static MediaStoreProvider install() {
        provider = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ProviderInfo info = new ProviderInfo();
        info.authority = StorageDocumentsProvider.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(StorageDocumentsProvider.class).create(info);
        return provider;
    }

    /** Puts file on the phone in folder, dated by its EXIF DateTimeOriginal or last modification. */
    public static Uri add(File file, String folder) throws IOException {
        return add(file, folder, -1L);
    }

    /**
     * Puts file on the phone in folder: a name such as "Camera" means "DCIM/Camera/", a path with
     * a slash such as "Pictures/Screenshots" is used as it is. dateTakenMs below 0 reads the date.
     */
    public static Uri add(File file, String folder, long dateTakenMs) throws IOException {
        return provider.add(file, folder.contains("/") ? folder : "DCIM/" + folder, dateTakenMs);
    }

    /** Puts the photos and videos of dir and its subfolders on the phone, one album per folder. */
    public static int addFolder(File dir) throws IOException {
        int count = 0;
        File[] files = dir.listFiles();
        if (files == null) throw new IOException("Not a folder: " + dir);
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                count += addFolder(file);
            } else if (MediaStoreProvider.mimeType(file.getName()).matches("(image|video)/.*")) {
                add(file, dir.getName());
                count++;
            }
        }
        return count;
    }

    /** A photo of width x height in one colour, saved as JPEG, PNG or WebP after name's extension. */
    public static Uri addImage(String folder, String name, int width, int height, int color, long dateTakenMs)
            throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        String lower = name.toLowerCase();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(lower.endsWith(".png") ? Bitmap.CompressFormat.PNG : lower.endsWith(".webp")
                    ? Bitmap.CompressFormat.WEBP_LOSSLESS : Bitmap.CompressFormat.JPEG, 95, out);
        }
        try {
            return add(file, folder, dateTakenMs);
        } finally {
            file.delete();
        }
    }
}
