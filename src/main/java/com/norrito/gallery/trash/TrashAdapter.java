/*
 * Grid adapter for the trash screen that reuses GalleryAdapter unchanged, passing false as its
 * third constructor argument.
 */
package com.norrito.gallery.trash;

import android.content.Context;

import com.norrito.gallery.gallery.GalleryAdapter;

public final class TrashAdapter extends GalleryAdapter {
    public TrashAdapter(Context context, Listener listener) {
        super(context, listener, false);
    }
}
