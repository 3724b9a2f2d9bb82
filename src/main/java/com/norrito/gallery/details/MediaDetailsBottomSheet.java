/*
 * Builds a text-only details dialog for one media item and shows it full width at the bottom of
 * the screen. EXIF is read only for images; other types get a fresh MediaDetails. File facts come
 * first, then camera data, all joined into one string for a single TextView. Rows whose value is
 * null or blank are left out.
 */
package com.norrito.gallery.details;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.norrito.gallery.R;
import com.norrito.gallery.model.MediaDetails;
import com.norrito.gallery.model.MediaItem;
import com.norrito.gallery.model.MediaType;
import com.norrito.gallery.util.FileSizeUtils;
import com.norrito.gallery.util.MediaUtils;

import java.text.DateFormat;
import java.util.Date;

public abstract class MediaDetailsBottomSheet {
    public static void show(Activity activity, MediaItem item) {
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.bottom_sheet_media_details);
        TextView text = dialog.findViewById(R.id.details_text);
        MediaDetails exif = item.type == MediaType.IMAGE
            ? ExifReader.read(activity, item.uri)
            : new MediaDetails();

        StringBuilder builder = new StringBuilder();
        line(builder, activity.getString(R.string.file_name), item.displayName);
        line(builder, activity.getString(R.string.date), DateFormat.getDateTimeInstance()
            .format(new Date(item.sortDate())));
        line(builder, activity.getString(R.string.resolution), item.width + " × " + item.height);
        line(builder, activity.getString(R.string.file_size), FileSizeUtils.format(item.size));
        line(builder, activity.getString(R.string.album), item.bucketName);
        line(builder, activity.getString(R.string.mime_type), item.mimeType);
        if (item.type == MediaType.VIDEO) {
            line(builder, activity.getString(R.string.duration), MediaUtils.formatDuration(item.duration));
        }
        // Make and model are joined with a space and then trimmed. A missing make gives just the
        // model, and both missing gives "", so line() drops the row.
        line(
            builder,
            activity.getString(R.string.camera),
            (exif.cameraMake + " " + exif.cameraModel).trim()
        );
        line(builder, activity.getString(R.string.lens), exif.lensModel);
        // The "f/" prefix is added only when an aperture exists. A bare "f/" would pass line()'s
        // blank check and show an empty aperture row.
        line(builder, activity.getString(R.string.aperture), exif.aperture.isEmpty() ? "" : "f/" + exif.aperture);
        line(builder, activity.getString(R.string.exposure_time), exif.exposureTime);
        line(builder, activity.getString(R.string.iso), exif.iso);
        line(builder, activity.getString(R.string.focal_length), exif.focalLength);
        // The location row needs both coordinates; one alone is not shown.
        if (!exif.latitude.isEmpty() && !exif.longitude.isEmpty()) {
            line(builder, activity.getString(R.string.location), exif.latitude + ", " + exif.longitude);
        }
        // trim() removes the trailing blank line left by the last row.
        text.setText(builder.toString().trim());

        Window window = dialog.getWindow();
        if (window != null) {
            // The transparent background is set before show(), so the dialog is never drawn with
            // the default window background.
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        dialog.show();
        // Full width and bottom gravity are applied to the window once the dialog is showing.
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
        }
    }

    /**
     * Each row is label line, value line, blank line. For example, ("ISO", "200") appends
     * "ISO\n200\n\n".
     */
    private static void line(StringBuilder builder, String label, String value) {
        if (value == null || value.trim().isEmpty()) return;
        builder.append(label).append('\n').append(value).append("\n\n");
    }
}
