/*
 * Wraps an AlbumRepository created from the given context and returns its album list on each load
 * call.
 */
package com.norrito.gallery.albums;

import android.content.Context;

import com.norrito.gallery.data.AlbumRepository;
import com.norrito.gallery.model.Album;

import java.util.List;

public final class AlbumsViewModel {
    private final AlbumRepository repo;
    public AlbumsViewModel(Context context) { repo = new AlbumRepository(context); }
    public List<Album> load() { return repo.load(); }
}
