/*
 * Thin wrapper that builds a TrashRepository from the given context and passes page requests, an
 * anchor item plus a limit, to it unchanged.
 */
package com.norrito.gallery.trash;

import android.content.Context;

import com.norrito.gallery.data.TrashRepository;
import com.norrito.gallery.model.MediaItem;

import java.util.List;

public final class TrashViewModel {
    private final TrashRepository repository;
    public TrashViewModel(Context context) { repository = new TrashRepository(context); }
    public List<MediaItem> pageAfter(MediaItem anchor, int limit) { return repository.pageAfter(anchor, limit); }
}
