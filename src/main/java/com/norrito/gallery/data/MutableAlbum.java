/*
 * Per-bucket tally that AlbumRepository fills while paging, then copies into an Album.
 */
package com.norrito.gallery.data;

import android.net.Uri;

final class MutableAlbum {
    long id;
    String name;
    Uri cover;
    int count, photos, videos;
    long date;

    MutableAlbum(long id, String name, Uri cover, long date) {
        this.id = id; this.name = name; this.cover = cover; this.date = date;
    }
}
