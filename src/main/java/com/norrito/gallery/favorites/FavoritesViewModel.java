/*
 * Builds a FavoritesRepository from the given context and passes each page request, with its
 * anchor item and limit, straight to it.
 */
package com.norrito.gallery.favorites;

import android.content.Context;

import com.norrito.gallery.data.FavoritesRepository;
import com.norrito.gallery.model.MediaItem;

import java.util.List;

public final class FavoritesViewModel {
    private final FavoritesRepository repository;

    public FavoritesViewModel(Context context) {
        repository = new FavoritesRepository(context);
    }

    public List<MediaItem> pageAfter(MediaItem anchor, int limit) {
        return repository.pageAfter(anchor, limit);
    }
}
