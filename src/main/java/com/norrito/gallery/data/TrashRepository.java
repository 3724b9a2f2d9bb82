/*
 * Pages only trashed media, newest first, through the trash query; pass null for the first page,
 * then the previous page's last item.
 */
package com.norrito.gallery.data;

import android.content.Context;

import com.norrito.gallery.model.MediaItem;

import java.util.List;

public final class TrashRepository {
    private final MediaRepository repository;

    public TrashRepository(Context context) {
        repository = new MediaRepository(context);
    }

    public List<MediaItem> pageAfter(MediaItem anchor, int limit) {
        return repository.trashPageAfter(anchor, limit);
    }
}
