/*
 * Shows favorite media in a three-column grid that loads 180 items per page on a single background
 * thread and adds more pages as the user scrolls down. onCreateView builds the grid and adapter
 * and starts the first load. load() resets the paging state, clears the adapter and requests the
 * first page, and the scroll listener calls loadNextPage for later pages. Each page is fetched
 * after pageAnchor, the last item received so far, and its result is applied on the UI thread only
 * if loadGeneration has not changed in the meantime. onDestroyView cancels the task, stops the
 * executor and drops the views so late results are ignored.
 */
package com.norrito.gallery.favorites;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrito.gallery.R;
import com.norrito.gallery.gallery.GalleryAdapter;
import com.norrito.gallery.model.MediaItem;
import com.norrito.gallery.ui.MediaGridDecoration;
import com.norrito.gallery.ui.RecyclerTuning;
import com.norrito.gallery.util.BackgroundExecutors;
import com.norrito.gallery.viewer.ViewerActivity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public final class FavoritesFragment extends Fragment {
    private RecyclerView grid;
    private View empty;
    private FavoritesViewModel viewModel;
    GalleryAdapter adapter;
    private ExecutorService executor;
    private Future<?> pageTask;
    /**
     * Number of media items (not rows) received since the last load(); zero means the empty state
     * is shown.
     */
    private int loadedCount;
    /**
     * Incremented by every load(); a page result carrying an older value is discarded.
     */
    private int loadGeneration;
    /**
     * Last item of the most recent non-empty page, used as the cursor for the next pageAfter call;
     * null requests the first page.
     */
    private MediaItem pageAnchor;
    /**
     * Set while a page request is in flight so scrolling cannot queue a second one; endReached
     * stops requests once a page came back with fewer than 180 items.
     */
    boolean loadingPage;
    boolean endReached;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        View view = inflater.inflate(R.layout.fragment_favorites, parent, false);
        grid = view.findViewById(R.id.favorites_grid);
        empty = view.findViewById(R.id.empty_state);
        viewModel = new FavoritesViewModel(getActivity());
        executor = BackgroundExecutors.single("NorritoGalleryFavorites");
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 3);
        adapter = new GalleryAdapter(getActivity(), new GalleryAdapter.Listener() {
            @Override
            public void onOpen(MediaItem item) {
                startActivity(ViewerActivity.intent(getActivity(), item));
            }
            @Override
            public void onSelectionChanged(int count) {
            }
        }, false);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Header rows take all 3 columns and media rows take one; this 3 must match the
                // GridLayoutManager span count above.
                return adapter.spanSize(position, 3);
            }
        });
        grid.setLayoutManager(manager);
        grid.addItemDecoration(new MediaGridDecoration(2, 3));
        grid.setAdapter(adapter);
        RecyclerTuning.applyMediaGrid(grid);
        grid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recycler, int dx, int dy) {
                // Only downward scrolls trigger paging, and never while a request is pending or
                // after the last page.
                if (dy <= 0 || loadingPage || endReached) {
                    return;
                }
                // Prefetch the next page when within 36 items of the end.
                int last = manager.findLastVisibleItemPosition();
                // The item count includes header rows, so with 200 rows the next page is requested
                // once row 164 is visible; Math.max keeps the threshold at 0 for short lists.
                if (last >= Math.max(0, adapter.getItemCount() - 36)) {
                    loadNextPage(false);
                }
            }
        });
        load();
        return view;
    }

    /**
     * Restarts paging from the first page and discards any pending page.
     */
    public void refresh() {
        load();
    }

    private void load() {
        if (pageTask != null) {
            // Cancelling is not enough on its own, because the task may already have posted to the
            // UI thread; the generation bump below is what makes that result get dropped.
            pageTask.cancel(true);
            pageTask = null;
        }
        loadedCount = 0;
        pageAnchor = null;
        // Cleared so the cancelled request does not block the new loadNextPage call.
        loadingPage = false;
        endReached = false;
        loadGeneration++;
        // adapter is null after onDestroyView.
        if (adapter != null) {
            adapter.submit(Collections.emptyList(), true);
        }
        loadNextPage(true);
    }

    final void loadNextPage(final boolean reset) {
        // executor is null after onDestroyView, or shut down by shutdownNow, so requests made
        // after the view is gone do nothing.
        if (executor == null || executor.isShutdown() || loadingPage || endReached) {
            return;
        }
        loadingPage = true;
        // Captured here because the UI thread may change pageAnchor and loadGeneration while the
        // background call runs.
        final MediaItem anchor = pageAnchor;
        final int generation = loadGeneration;
        pageTask = executor.submit(() -> {
            final List<MediaItem> page = viewModel.pageAfter(anchor, 180);
            Activity activity = getActivity();
            // getActivity() is null once the fragment is detached, which leaves nowhere to post
            // the result.
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(() -> {
                // Drop results from a load that has since been restarted.
                if (generation != loadGeneration || adapter == null || grid == null || empty == null) {
                    return;
                }
                loadingPage = false;
                if (reset) {
                    // The first page replaces the adapter contents, which also clears its
                    // selection; later pages are added after the current rows.
                    adapter.submit(page, true);
                } else {
                    adapter.append(page, true);
                }
                loadedCount += page.size();
                if (!page.isEmpty()) {
                    pageAnchor = page.get(page.size() - 1);
                }
                // A page of exactly 180 items leaves endReached false, so one more request is made
                // and may come back empty; a page of 120 items ends paging.
                endReached = page.size() < 180;
                // Example: an empty first page leaves loadedCount at 0, so the empty view is shown
                // and the grid is hidden.
                boolean isEmpty = loadedCount == 0;
                empty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
                grid.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
            });
        });
    }

    @Override
    public void onDestroyView() {
        // Releases the adapter's thumbnail loader before the adapter reference is dropped.
        if (adapter != null) {
            adapter.close();
        }
        adapter = null;
        if (pageTask != null) {
            pageTask.cancel(true);
        }
        pageTask = null;
        if (executor != null) {
            // Interrupts a running page fetch; executor is then nulled so loadNextPage returns at
            // once.
            executor.shutdownNow();
        }
        executor = null;
        // A UI-thread callback that is still queued finds these fields null and returns.
        grid = null;
        empty = null;
        super.onDestroyView();
    }
}
