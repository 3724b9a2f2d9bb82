/*
 * Builds a list of the folders that already hold images or videos, by reading RELATIVE_PATH from
 * the external MediaStore Files table. Each value is normalized with MediaFileManager and
 * de-duplicated. Collection stops at maxFolders distinct entries or at the first query failure.
 * The result is then sorted case-insensitively.
 */
package com.norrito.gallery.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.util.Size;
import android.widget.ImageView;

import com.norrito.gallery.GalleryApplication;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Bounded thumbnail loader. Views carry tags so recycled views cannot be overwritten by stale work. */
public final class ThumbnailLoader {
    private final ContentResolver resolver;
    private final BitmapMemoryCache cache;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ThreadPoolExecutor pool;
    private volatile boolean closed;

    public ThumbnailLoader(Context context) {
        resolver = context.getContentResolver();
        cache = ((GalleryApplication) context.getApplicationContext()).cache();
        AtomicInteger n = new AtomicInteger();
        ThreadFactory tf = runnable -> {
            Thread t = new Thread(() -> {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                runnable.run();
            }, "NorritoGalleryThumb-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
        pool = new ThreadPoolExecutor(
                3, 3, 20L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(72), tf, new ThreadPoolExecutor.DiscardOldestPolicy());
        pool.allowCoreThreadTimeOut(true);
    }

    public void load(ImageView view, Uri uri, int sizePx) {
        if (closed || view == null || uri == null) return;
        int side = Math.max(160, sizePx);
        String key = uri + "@" + side;
        view.setTag(key);
        Bitmap cached = cache.get(key);
        if (cached != null && !cached.isRecycled()) {
            view.setImageBitmap(cached);
            return;
        }
        view.setImageDrawable(null);
        try {
            pool.execute(() -> {
                if (closed) return;
                try {
                    Bitmap bmp = resolver.loadThumbnail(uri, new Size(side, side), null);
                    if (bmp == null || closed) return;
                    cache.put(key, bmp);
                    main.post(() -> {
                        if (!closed && key.equals(view.getTag())) view.setImageBitmap(bmp);
                    });
                } catch (SecurityException e) {
                    Log.w("NorritoGalleryThumb", "Thumbnail permission denied for " + uri, e);
                } catch (IOException e) {
                    Log.w("NorritoGalleryThumb", "Unable to read thumbnail for " + uri, e);
                } catch (RuntimeException e) {
                    Log.w("NorritoGalleryThumb", "Unable to load thumbnail for " + uri, e);
                }
            });
        } catch (RejectedExecutionException ignored) { }
    }

    public void cancel(ImageView view) {
        if (view == null) return;
        view.setTag(null);
        view.setImageDrawable(null);
    }

    public void close() {
        closed = true;
        pool.getQueue().clear();
        pool.shutdownNow();
        main.removeCallbacksAndMessages(null);
    }
}
