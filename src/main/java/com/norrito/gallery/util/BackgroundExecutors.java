/*
 * Builds single-thread executors whose workers are daemon threads at background priority, each
 * named from a base name plus a number from one counter shared by all executors; a null or blank
 * base name is replaced by a fixed default.
 */
package com.norrito.gallery.util;

import android.os.Process;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BackgroundExecutors {
    private static final AtomicInteger IDS = new AtomicInteger();

    public static ExecutorService single(String baseName) {
        String safeName = baseName == null || baseName.trim().isEmpty()
                ? "NorritoGalleryBg"
                : baseName;
        return Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(() -> {
                // Set inside the runnable because setThreadPriority changes the calling thread,
                // which here is the new worker.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                task.run();
            }, safeName + "-" + IDS.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }
}
