/*
 * Debounces change notifications: each onChange cancels any pending reload and reposts it 320 ms
 * later on the same handler, so a burst yields one callback 320 ms after its last notification.
 */
package com.norrito.gallery.data;

import android.database.ContentObserver;
import android.os.Handler;

/** Coalesces bursts of MediaStore notifications before requesting a reload. */
public final class MediaObserver extends ContentObserver {
    private final Handler handler;
    private final Runnable callback;
    private final Runnable dispatch;

    public MediaObserver(Handler handler, Runnable callback) {
        super(handler);
        this.handler = handler;
        this.callback = callback;
        dispatch = () -> MediaObserver.this.callback.run();
    }

    @Override public void onChange(boolean selfChange) {
        handler.removeCallbacks(dispatch);
        handler.postDelayed(dispatch, 320L);
    }

    /**
     * Cancels only a pending reload; it does not unregister the observer.
     */
    public void close() { handler.removeCallbacks(dispatch); }
}
