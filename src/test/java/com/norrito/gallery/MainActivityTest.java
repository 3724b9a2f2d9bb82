/*
 * Checks the first-run permission gate of MainActivity, with no media permission granted
 * beforehand. At first the permission panel shows and the content area is hidden. The panel's
 * button asks for photo, video and user-selected access together under one request code. Once that
 * request is answered as granted, the panel goes away and a GalleryFragment fills the content
 * area.
 */
package com.norrito.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;

import com.norrito.gallery.gallery.GalleryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void permissionGateAsksThenShowsPhotos() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.permission_panel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.content).getVisibility());

        activity.findViewById(R.id.permission_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(4101, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED}, request.requestedPermissions);

        // Granting on the shadow application comes first, so any check the activity makes while
        // handling the result sees the permissions as held. The results array of zeros is
        // PackageManager.PERMISSION_GRANTED for each one.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(4101, request.requestedPermissions, new int[]{0, 0, 0});
        // Drains work the result handler queued on the main looper, so the panel and fragment
        // checks see its outcome.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.permission_panel).getVisibility());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content) instanceof GalleryFragment);
    }
}
