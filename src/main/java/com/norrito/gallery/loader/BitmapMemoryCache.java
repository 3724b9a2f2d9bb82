package com.norrito.gallery.loader;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Thumbnails by key, bounded to an eighth of the process's heap in bytes.
 */
public final class BitmapMemoryCache {
    private final LruCache<String, Bitmap> cache;

    public BitmapMemoryCache() {
        int bytes = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8L);
        cache = new LruCache<String, Bitmap>(bytes) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getAllocationByteCount();
            }
        };
    }

    public Bitmap get(String key) {
        return cache.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        cache.put(key, bitmap);
    }
}
