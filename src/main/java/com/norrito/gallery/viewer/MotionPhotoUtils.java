/*
 * Finds and copies an MP4 video stored at the end of an image. findVideoLength reads up to the
 * first 1 MiB of the image as Latin-1 text and asks MotionPhotoXmpParser.candidateVideoLength for
 * a length. It accepts that length only if the bytes that far from the end of the file begin like
 * an MP4. extractVideo then takes an accepted length and copies that many trailing bytes into a
 * file under the app cache. Each method opens the content URI on its own, and the class keeps no
 * state between calls.
 */
package com.norrito.gallery.viewer;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public abstract class MotionPhotoUtils {

    /**
     * Returns 0 for null arguments, a missing or non-positive length, a failed tail check or any
     * exception, so callers can treat 0 as "no motion video".
     */
    public static long findVideoLength(Context context, Uri image) {
        if (context == null || image == null) return 0;
        try {
            long videoLength = MotionPhotoXmpParser.candidateVideoLength(readHeaderText(context, image));
            return videoLength > 0 && verifyTailMp4(context, image, videoLength) ? videoLength : 0;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * The file name is built from the hex hash of the URI string, so extracting from the same URI
     * again overwrites the same cache file. Example: for a 5,000,000-byte image and videoLength
     * 1,200,000, copying starts at byte 3,800,000.
     */
    public static File extractVideo(Context context, Uri image, long videoLength) throws IOException {
        if (videoLength <= 0) throw new IllegalArgumentException("videoLength <= 0");
        File root = new File(context.getCacheDir(), "motion-photo");
        if (!root.exists() && !root.mkdirs()) throw new IOException("Unable to create motion cache");
        File output = new File(root,
                "motion_" + Integer.toHexString(image.toString().hashCode()) + ".mp4");
        ContentResolver resolver = context.getContentResolver();
        try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(image, "r")) {
            if (descriptor == null) throw new IOException("Unable to open motion photo");
            try (FileInputStream input = new FileInputStream(descriptor.getFileDescriptor());
                 FileOutputStream stream = new FileOutputStream(output)) {
                long size = input.getChannel().size();
                if (videoLength > size) throw new IOException("Invalid motion video length");
                // The start is measured from the end because the video occupies the file's
                // trailing bytes; the seek goes through the stream's channel, which the following
                // reads share.
                input.getChannel().position(size - videoLength);
                byte[] buffer = new byte[128 * 1024];
                long remaining = videoLength;
                while (remaining > 0) {
                    // Each read asks for at most what is still owed, so the loop never copies past
                    // videoLength; the cast cannot overflow because the minimum is at most
                    // 131,072.
                    int read = input.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                    if (read < 0) throw new IOException("Unexpected EOF");
                    stream.write(buffer, 0, read);
                    remaining -= read;
                }
                // Forces the copied bytes to storage before the file is handed back.
                stream.getFD().sync();
            }
        }
        return output;
    }

    /**
     * Reads at most 1,048,576 bytes. ISO-8859-1 maps every byte to exactly one char, so binary
     * image data never fails decoding and the ASCII XMP text stays searchable by the parser's
     * patterns.
     */
    private static String readHeaderText(Context context, Uri image) throws IOException {
        try (InputStream input = context.getContentResolver().openInputStream(image)) {
            if (input == null) return "";
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[16 * 1024];
            int total = 0;
            while (total < 1024 * 1024) {
                // The request shrinks near the cap: after 1,040,384 bytes, only 8,192 more are
                // asked for, so total never exceeds 1 MiB.
                int read = input.read(chunk, 0, Math.min(chunk.length, 1024 * 1024 - total));
                if (read < 0) break;
                buffer.write(chunk, 0, read);
                total += read;
            }
            return new String(buffer.toByteArray(), StandardCharsets.ISO_8859_1);
        }
    }

    private static boolean verifyTailMp4(Context context, Uri image, long videoLength) {
        // Lengths under 16 bytes are rejected before any file is opened.
        if (videoLength < 16) return false;
        try (ParcelFileDescriptor descriptor = context.getContentResolver()
                .openFileDescriptor(image, "r");
             FileInputStream input = descriptor == null
                     ? null : new FileInputStream(descriptor.getFileDescriptor())) {
            if (input == null) return false;
            long size = input.getChannel().size();
            if (videoLength > size) return false;
            input.getChannel().position(size - videoLength);
            byte[] header = new byte[12];
            // An MP4 stream begins with an "ftyp" box.
            return input.read(header) == header.length
                    && header[4] == 'f'
                    && header[5] == 't'
                    && header[6] == 'y'
                    && header[7] == 'p';
        } catch (Exception ignored) {
            return false;
        }
    }
}
