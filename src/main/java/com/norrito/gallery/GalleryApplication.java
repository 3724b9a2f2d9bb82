/*
 * Creates one BitmapMemoryCache when the application starts and hands it out through cache(),
 * which returns null before onCreate.
 */
package com.norrito.gallery;

import android.app.Application;

import com.norrito.gallery.loader.BitmapMemoryCache;

public final class GalleryApplication extends Application {
    private BitmapMemoryCache cache;
    @Override public void onCreate() { super.onCreate(); cache = new BitmapMemoryCache(); }
    public BitmapMemoryCache cache() { return cache; }
}
