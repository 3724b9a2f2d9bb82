/*
 * Builds the album list by walking every readable, non-trashed image and video in pages of 400,
 * grouping rows by bucket id and tallying photos and videos per bucket. Each page continues after
 * the last item of the previous one, so only the per-bucket tallies are kept. Buckets come out
 * ordered by their latest date, newest first.
 */
package com.norrito.gallery.data;

import android.content.Context;

import com.norrito.gallery.model.Album;
import com.norrito.gallery.model.MediaItem;
import com.norrito.gallery.model.MediaType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public final class AlbumRepository {
    private final MediaRepository media;

    public AlbumRepository(Context context) { media = new MediaRepository(context); }

    public List<Album> load() {
        final LinkedHashMap<Long, MutableAlbum> albums = new LinkedHashMap<Long, MutableAlbum>();
        MediaItem anchor = null;
        // Stream album cards without retaining every MediaStore row.
        while (!Thread.currentThread().isInterrupted()) {
            // The anchor is null on the first pass, which asks for the first page.
            final List<MediaItem> page = media.pageAfter(anchor, 400);
            if (page.isEmpty()) break;
            for (MediaItem item : page) {
                MutableAlbum album = albums.get(item.bucketId);
                if (album == null) {
                    album = new MutableAlbum(item.bucketId, item.bucketName, item.uri,
                            item.sortDate());
                    albums.put(item.bucketId, album);
                }
                album.count++;
                // Any type other than IMAGE is tallied as a video.
                if (item.type == MediaType.IMAGE) album.photos++; else album.videos++;
                // The cover moves only on a strictly later date, so on a tie the first item seen
                // stays the cover.
                if (item.sortDate() > album.date) {
                    album.date = item.sortDate();
                    album.cover = item.uri;
                }
            }
            anchor = page.get(page.size() - 1);
            // A short page marks the end: a page of 400 rows loops again, but one of 399 stops. An
            // interrupted thread also stops the loop, and the albums counted so far are returned.
            if (page.size() < 400) break;
        }
        final ArrayList<Album> result = new ArrayList<Album>(albums.size());
        for (MutableAlbum album : albums.values()) {
            result.add(new Album(album.id, album.name, album.cover, album.count,
                    album.photos, album.videos, album.date));
        }
        // The arguments are swapped so the sort is descending.
        result.sort((first, second) -> Long.compare(second.latestDate, first.latestDate));
        return result;
    }
}
