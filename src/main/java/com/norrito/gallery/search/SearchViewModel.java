/*
 * Searches the whole media library by paging through the repository in blocks of 400 and filtering
 * each block with the search engine. The filter gets a motion-photo check and an on-device visual
 * classifier. Matches are collected in paging order up to a cap, and the result records whether
 * that cap cut the search short.
 */
package com.norrito.gallery.search;

import android.content.Context;

import com.norrito.gallery.data.MediaRepository;
import com.norrito.gallery.model.MediaItem;
import com.norrito.gallery.smart.LocalVisualClassifier;
import com.norrito.gallery.viewer.MotionPhotoUtils;

import java.util.ArrayList;
import java.util.List;

public final class SearchViewModel {
    public static final class Result {
        public final List<MediaItem> items;
        public final boolean truncated;
        Result(List<MediaItem> items, boolean truncated) {
            this.items = items;
            this.truncated = truncated;
        }
    }

    private final MediaRepository repository;
    private final SearchEngine engine = new SearchEngine();
    private final Context context;
    final LocalVisualClassifier visualClassifier;

    public SearchViewModel(Context context) {
        this.context = context.getApplicationContext();
        repository = new MediaRepository(context);
        visualClassifier = new LocalVisualClassifier(this.context);
    }

    public void load() {
    }

    public Result search(String query) {
        // Pages through the library; stops when interrupted or after 2000 matches.
        ArrayList<MediaItem> matches = new ArrayList<>();
        boolean truncated = false;
        // Blank queries return no items rather than the full library.
        if (query == null || query.trim().isEmpty()) return new Result(matches, false);
        // A null anchor requests the first page.
        MediaItem anchor = null;
        while (!Thread.currentThread().isInterrupted()) {
            List<MediaItem> page = repository.pageAfter(anchor, 400);
            if (page.isEmpty()) break;
            for (MediaItem item : engine.filter(page, query,
                    item -> MotionPhotoUtils.findVideoLength(context, item.uri) > 0L,
                    new SearchEngine.VisualVerifier() {
                        @Override public boolean isVisualDocument(MediaItem item) {
                            return visualClassifier.isDocument(item);
                        }
                        @Override public boolean isSelfie(MediaItem item) {
                            return visualClassifier.isSelfie(item);
                        }
                    })) {
                // Truncation is flagged only when a 2001st match appears; exactly 2000 matches
                // with nothing further ends untruncated.
                if (matches.size() >= 2_000) {
                    truncated = true;
                    break;
                }
                matches.add(item);
            }
            // A page shorter than 400 is taken as the last one; otherwise the final item anchors
            // the next page.
            if (truncated || page.size() < 400) break;
            anchor = page.get(page.size() - 1);
        }
        return new Result(matches, truncated);
    }
}
