/*
 * Pages favorite, non-trashed media through the favorites query; pass null for the first page,
 * then the previous page's last item.
 */
package com.norrito.gallery.data;

import android.content.Context;

import com.norrito.gallery.model.MediaItem;

import java.util.List;

public final class FavoritesRepository {
    private final MediaRepository repository;

    public FavoritesRepository(Context context) {
        repository = new MediaRepository(context);
    }

    public List<MediaItem> pageAfter(MediaItem anchor, int limit) {
        return repository.favoritesPageAfter(anchor, limit);
    }
}
