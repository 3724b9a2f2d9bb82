/*
 * Reuses the gallery grid adapter for search results, always passing false as its third
 * constructor argument.
 */
package com.norrito.gallery.search;

import android.content.Context;

import com.norrito.gallery.gallery.GalleryAdapter;

public final class SearchAdapter extends GalleryAdapter {
    public SearchAdapter(Context context, Listener listener) {
        super(context, listener, false);
    }
}
