/*
 * Call this from a test's setup before any activity is built, so the first permission check and
 * query see the granted access and the installed store. READ_MEDIA_VISUAL_USER_SELECTED is left
 * ungranted; tests that need it grant it themselves.
 */
package com.norrito.gallery;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.norrito.gallery.stubs.MediaStoreStandIn;

import org.robolectric.RuntimeEnvironment;

/** The phone most tests start from: an empty MediaStore and photo and video access granted. */
public final class TestPhone {
    private TestPhone() {
    }

    public static void withMediaAccess() {
        MediaStoreStandIn.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
    }
}
