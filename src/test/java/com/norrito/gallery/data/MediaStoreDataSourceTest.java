/*
 * Exercises MediaRepository against the permissions in force at each call. With none granted, a
 * page is empty. With only image access, it pages the two photos, and same-dated photos are
 * ordered by id with the later one first. With only user-selected access, it returns all three
 * items, and findOffsetForUri reports positions in that all-media order, or -1 for blank,
 * non-numeric and absent ids.
 */
package com.norrito.gallery.data;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.Uri;

import com.norrito.gallery.R;
import com.norrito.gallery.model.MediaItem;
import com.norrito.gallery.stubs.MediaStoreStandIn;
import com.norrito.gallery.util.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaStoreDataSourceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void permissionsOffsetsAndLabelsFollowTheAllMediaOrder() throws Exception {
        MediaStoreStandIn.install();
        long now = System.currentTimeMillis();
        File clip = new File(app.getCacheDir(), "clip.mp4");
        // A minimal MP4 header dated now, so in the all-media order the video comes ahead of both
        // photos, as the offset of 0 below expects.
        Files.write(clip.toPath(), new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'});
        Uri video = MediaStoreStandIn.add(clip, "Camera", now);
        // Two photos share a date, so the id breaks the tie: the later one comes first.
        Uri first = MediaStoreStandIn.addImage("Camera", "a.jpg", 4, 4, 0xff336699, now - 86_400_000L);
        Uri second = MediaStoreStandIn.addImage("Camera", "b.jpg", 4, 4, 0xff336699, now - 86_400_000L);
        MediaRepository repository = new MediaRepository(app);
        // This test skips TestPhone, so no media permission is held yet and the first page comes
        // back empty.
        assertEquals(0, repository.pageAfter(null, 10).size());

        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        List<MediaItem> photos = repository.pageAfter(null, 10);
        assertEquals(2, photos.size());
        assertEquals(List.of(second, first), List.of(photos.get(0).uri, photos.get(1).uri));
        // Both photos are dated 24 hours back, which the section labeller must call yesterday.
        assertEquals(app.getString(R.string.yesterday), DateUtils.sectionLabel(app, photos.get(0).sortDate()));

        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        // With images revoked and only user-selected access granted, the page grows to three, so
        // the video is included too.
        assertEquals(3, repository.page(0, 10).size());
        // Offsets follow the all-media order: the video at 0, the second photo at 1, the first
        // photo at 2.
        assertEquals(2, repository.findOffsetForUri(first.toString()));
        assertEquals(0, repository.findOffsetForUri(video.toString()));
        // Blank, non-numeric and unknown ids must all give -1 rather than an error.
        assertEquals(-1, repository.findOffsetForUri(" "));
        assertEquals(-1, repository.findOffsetForUri("content://media/external/images/media/x"));
        assertEquals(-1, repository.findOffsetForUri("content://media/external/images/media/999"));
    }
}
