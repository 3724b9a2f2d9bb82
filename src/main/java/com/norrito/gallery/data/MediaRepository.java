/*
 * Facade over MediaStoreDataSource that fixes the query type code for each view: 0 for all
 * non-trashed media, 1 for favorites, 2 for trash, plus a bucket filter for albums. Both offset
 * paging and paging after an anchor item are exposed.
 */
package com.norrito.gallery.data;

import android.content.Context;

import com.norrito.gallery.model.MediaItem;

import java.util.List;

public final class MediaRepository {
    private final MediaStoreDataSource ds;

    public MediaRepository(Context c) { ds = new MediaStoreDataSource(c); }
    public List<MediaItem> page(int offset, int limit) { return ds.loadPage(0, offset, limit); }
    public List<MediaItem> pageAfter(MediaItem anchor, int limit) {
        return ds.loadPageAfter(0, anchor, limit);
    }
    public List<MediaItem> favoritesPageAfter(MediaItem anchor, int limit) {
        return ds.loadPageAfter(1, anchor, limit);
    }
    public List<MediaItem> trashPageAfter(MediaItem anchor, int limit) {
        return ds.loadPageAfter(2, anchor, limit);
    }
    public List<MediaItem> albumPageAfter(long albumId, MediaItem anchor, int limit) {
        return ds.loadAlbumPageAfter(albumId, anchor, limit);
    }
    /**
     * Returns -1 when the uri cannot be located.
     */
    public int findOffsetForUri(String uri) { return ds.findOffsetForUri(uri); }
}
