/*
 * Opens the content URI through the ContentResolver, parses its EXIF block with ExifInterface, and
 * copies selected camera, exposure, date, orientation and GPS tags into a new MediaDetails as
 * strings. Absent tags become empty strings, so callers can test isEmpty() instead of null.
 */
package com.norrito.gallery.details;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import com.norrito.gallery.model.MediaDetails;

import java.io.InputStream;
import java.util.Locale;

public abstract class ExifReader {
    public static MediaDetails read(Context context, Uri uri) {
        MediaDetails details = new MediaDetails();
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            // A null stream returns the object as constructed, with no EXIF fields set.
            if (input == null) return details;
            ExifInterface exif = new ExifInterface(input);
            details.cameraMake = value(exif.getAttribute(ExifInterface.TAG_MAKE));
            details.cameraModel = value(exif.getAttribute(ExifInterface.TAG_MODEL));
            details.lensModel = value(exif.getAttribute(ExifInterface.TAG_LENS_MODEL));
            details.dateTime = value(exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
            details.orientation = value(exif.getAttribute(ExifInterface.TAG_ORIENTATION));
            details.aperture = value(exif.getAttribute(ExifInterface.TAG_F_NUMBER));
            details.exposureTime = value(exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
            details.iso = value(exif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS));
            details.focalLength = value(exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH));
            float[] latLong = new float[2];
            // getLatLong fills the array as latitude then longitude and returns false when GPS
            // tags are absent; the coordinate fields then stay as constructed.
            if (exif.getLatLong(latLong)) {
                // Locale.US keeps the decimal separator a dot whatever the device locale; six
                // places, so 52.3702157 becomes "52.370216".
                details.latitude = String.format(Locale.US, "%.6f", latLong[0]);
                details.longitude = String.format(Locale.US, "%.6f", latLong[1]);
            }
        } catch (Exception ex) {
            // Any parse or I/O failure is logged at debug level and swallowed. Fields read before
            // the failure stay set, and the partly filled object is still returned.
            Log.d("NorritoGalleryExif", "No readable EXIF metadata for " + uri, ex);
        }
        return details;
    }

    private static String value(String raw) {
        return raw == null ? "" : raw;
    }
}
