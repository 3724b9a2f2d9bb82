/*
 * Answers whether the app may read images, videos or either. User-selected visual access counts as
 * enough for both kinds. It also requests all three media permissions in one prompt.
 */
package com.norrito.gallery.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public abstract class PermissionUtils {

    private static boolean granted(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasSelectedAccess(Context context) {
        return granted(context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
    }

    public static boolean canReadImages(Context context) {
        return granted(context, Manifest.permission.READ_MEDIA_IMAGES) || hasSelectedAccess(context);
    }

    public static boolean canReadVideos(Context context) {
        return granted(context, Manifest.permission.READ_MEDIA_VIDEO) || hasSelectedAccess(context);
    }

    public static boolean hasMediaAccess(Context context) {
        return canReadImages(context) || canReadVideos(context);
    }

    public static void requestMediaAccess(Activity activity) {
        // 4101 is the request code that comes back to the activity's permission-result callback.
        // The user may grant any subset, so the checks above report the outcome.
        activity.requestPermissions(new String[]{
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
        }, 4101);
    }
}
