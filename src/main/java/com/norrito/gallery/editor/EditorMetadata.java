/*
 * Copies a fixed set of EXIF tags (camera, exposure, timestamps, GPS, authorship) from one content
 * URI to another and marks the target's orientation as normal. copy reads the source through an
 * input stream, edits the target through a read-write file descriptor and writes everything once
 * with saveAttributes. Any failure is logged and not rethrown.
 */
package com.norrito.gallery.editor;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import java.io.InputStream;

public abstract class EditorMetadata {
    /**
     * Only these tags are copied; a tag missing from the source is left as it is in the target
     * rather than cleared.
     */
    private static final String[] PRESERVED_TAGS = {
            ExifInterface.TAG_MAKE,
            ExifInterface.TAG_MODEL,
            ExifInterface.TAG_SOFTWARE,
            ExifInterface.TAG_DATETIME,
            ExifInterface.TAG_DATETIME_ORIGINAL,
            ExifInterface.TAG_DATETIME_DIGITIZED,
            ExifInterface.TAG_SUBSEC_TIME,
            ExifInterface.TAG_SUBSEC_TIME_ORIGINAL,
            ExifInterface.TAG_SUBSEC_TIME_DIGITIZED,
            ExifInterface.TAG_OFFSET_TIME,
            ExifInterface.TAG_OFFSET_TIME_ORIGINAL,
            ExifInterface.TAG_OFFSET_TIME_DIGITIZED,
            ExifInterface.TAG_EXPOSURE_TIME,
            ExifInterface.TAG_F_NUMBER,
            ExifInterface.TAG_ISO_SPEED_RATINGS,
            ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY,
            ExifInterface.TAG_FOCAL_LENGTH,
            ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM,
            ExifInterface.TAG_LENS_MAKE,
            ExifInterface.TAG_LENS_MODEL,
            ExifInterface.TAG_WHITE_BALANCE,
            ExifInterface.TAG_EXPOSURE_BIAS_VALUE,
            ExifInterface.TAG_EXPOSURE_MODE,
            ExifInterface.TAG_EXPOSURE_PROGRAM,
            ExifInterface.TAG_METERING_MODE,
            ExifInterface.TAG_FLASH,
            ExifInterface.TAG_GPS_LATITUDE,
            ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE,
            ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_ALTITUDE,
            ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_TIMESTAMP,
            ExifInterface.TAG_GPS_DATESTAMP,
            ExifInterface.TAG_GPS_PROCESSING_METHOD,
            ExifInterface.TAG_ARTIST,
            ExifInterface.TAG_COPYRIGHT,
            ExifInterface.TAG_USER_COMMENT,
            ExifInterface.TAG_IMAGE_DESCRIPTION
    };

    public static void copy(ContentResolver resolver, Uri source, Uri target) {
        // Any null argument makes the call return without logging.
        if (resolver == null || source == null || target == null) return;
        try (InputStream input = resolver.openInputStream(source);
             ParcelFileDescriptor output = resolver.openFileDescriptor(target, "rw")) {
            if (input == null || output == null) return;
            ExifInterface sourceExif = new ExifInterface(input);
            ExifInterface targetExif = new ExifInterface(output.getFileDescriptor());
            for (String tag : PRESERVED_TAGS) {
                String value = sourceExif.getAttribute(tag);
                if (value != null) targetExif.setAttribute(tag, value);
            }
            // Orientation is set to normal instead of copied, so viewers show the saved pixels
            // with no extra rotation.
            targetExif.setAttribute(ExifInterface.TAG_ORIENTATION,
                    Integer.toString(ExifInterface.ORIENTATION_NORMAL));
            targetExif.saveAttributes();
        } catch (Exception error) {
            Log.w("NorritoGalleryExif", "Edited image saved but EXIF metadata could not be copied", error);
        }
    }
}
