/*
 * Finds the opened URI in repository order and returns a window of up to 720 items (three 240-item
 * pages) starting up to 240 items before it. nextPage and previousPage extend that window in
 * 240-item steps. Callers pass back the window's startOffset and the number of items they hold to
 * extend forward, and the current start to extend backward.
 */
package com.norrito.gallery.viewer;

import android.content.Context;

import com.norrito.gallery.data.MediaRepository;
import com.norrito.gallery.model.MediaItem;

import java.util.ArrayList;
import java.util.List;

/** Loads the viewer's media in bounded pages around the opened item. */
public final class ViewerViewModel {

    /**
     * Items begin at startOffset in repository order; endReached is true when fewer than 720 came
     * back.
     */
    public static final class Window {
        public final List<MediaItem> items;
        public final int startOffset;
        public final boolean endReached;
        Window(List<MediaItem> items, int startOffset, boolean endReached) {
            this.items = items;
            this.startOffset = startOffset;
            this.endReached = endReached;
        }
    }

    private final MediaRepository repository;
    public ViewerViewModel(Context context) { repository = new MediaRepository(context); }

    public Window loadWindow(String uri) {
        int index = repository.findOffsetForUri(uri);
        // The looked-up offset is trusted only if the URI is really in the page loaded there;
        // otherwise a scan follows. Example: index 1000 loads 760 to 1479.
        if (index >= 0) {
            int start = Math.max(0, index - 240);
            List<MediaItem> page = repository.page(start, 240 * 3);
            if (find(page, uri) >= 0) {
                return new Window(page, start, page.size() < 240 * 3);
            }
        }
        // Scans 240-item pages from 0 until the URI turns up, a short or empty page ends the data,
        // or the thread is interrupted. A hit in the page at 480 builds a window starting at 240.
        for (int offset = 0; !Thread.currentThread().isInterrupted();) {
            List<MediaItem> page = repository.page(offset, 240);
            if (page.isEmpty()) return new Window(new ArrayList<>(), 0, true);
            if (find(page, uri) >= 0) {
                int start = Math.max(0, offset - 240);
                List<MediaItem> window = repository.page(start, 240 * 3);
                return new Window(window, start, window.size() < 240 * 3);
            }
            // When the URI is never found, the window is empty.
            if (page.size() < 240) return new Window(new ArrayList<>(), 0, true);
            offset += page.size();
        }
        return new Window(new ArrayList<>(), 0, true);
    }

    public List<MediaItem> nextPage(int offset, int loadedSize) {
        return repository.page(offset + loadedSize, 240);
    }

    /**
     * Example: offset 100 loads items 0 to 99, while offset 500 loads the 240 items from 260.
     */
    public List<MediaItem> previousPage(int offset) {
        if (offset <= 0) return new ArrayList<>();
        int start = Math.max(0, offset - 240);
        return repository.page(start, offset - start);
    }

    /**
     * Compares the string form of each item's uri and returns the first matching index, or -1.
     */
    public int find(List<MediaItem> items, String uri) {
        if (uri == null) return -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.toString().equals(uri)) return i;
        }
        return -1;
    }
}
