/*
 * Shows one album's media in a three-column grid, loading it page by page on a single background
 * thread. Paging state (pageAnchor, loadedCount, loadingPage, endReached) is changed only on the
 * UI thread. loadNextPage snapshots the anchor and generation, the worker queries up to 180 items
 * after that anchor, and the UI callback adds them and moves the anchor to the last item. reload
 * resets that state and bumps loadGeneration so results from an older request are dropped, while
 * scrolling down near the end of the loaded items triggers the next page.
 */
package com.norrito.gallery.albums;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrito.gallery.R;
import com.norrito.gallery.data.MediaRepository;
import com.norrito.gallery.gallery.GalleryAdapter;
import com.norrito.gallery.model.Album;
import com.norrito.gallery.model.MediaItem;
import com.norrito.gallery.ui.MediaGridDecoration;
import com.norrito.gallery.ui.RecyclerTuning;
import com.norrito.gallery.ui.SystemInsets;
import com.norrito.gallery.util.BackgroundExecutors;
import com.norrito.gallery.viewer.ViewerActivity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public final class AlbumActivity extends Activity {
    /**
     * A single worker thread runs page queries one at a time in submit order; it is shut down in
     * onDestroy.
     */
    private final ExecutorService executor = BackgroundExecutors.single("NorritoGalleryAlbum");
    private RecyclerView grid;
    GalleryAdapter adapter;
    private long albumId;
    private MediaItem pageAnchor;
    private int loadedCount;
    boolean loadingPage;
    boolean endReached;
    private Future<?> pageTask;
    /**
     * Bumped by reload; a page callback whose captured generation differs is ignored.
     */
    private int loadGeneration;
    /**
     * Builds the launch intent; onCreate reads the bucket id back under "id" and the title under
     * "name".
     */
    public static Intent intent(Context c, Album a) { return new Intent(c, AlbumActivity.class).putExtra("id", a.bucketId).putExtra("name", a.name); }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b); setContentView(R.layout.activity_album); SystemInsets.apply(this); findViewById(R.id.back_button).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("name")); grid = findViewById(R.id.media_grid);
        GridLayoutManager gm = new GridLayoutManager(this, 3);
        adapter = new GalleryAdapter(this, new GalleryAdapter.Listener() {
            @Override public void onOpen(MediaItem item) { startActivity(ViewerActivity.intent(AlbumActivity.this, item)); }
            @Override public void onSelectionChanged(int count) { }
        }, false);
        // Span size per position is delegated to the adapter with 3 as the column count, so the
        // adapter decides how many columns each position takes.
        gm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() { @Override public int getSpanSize(int position) { return adapter.spanSize(position, 3); } });
        // A missing id becomes Long.MIN_VALUE (bucket ids may be negative), and loadNextPage then
        // never loads, so the grid stays empty.
        grid.setLayoutManager(gm); grid.addItemDecoration(new MediaGridDecoration(2, 3)); grid.setAdapter(adapter); RecyclerTuning.applyMediaGrid(grid); albumId = getIntent().getLongExtra("id", Long.MIN_VALUE);
        grid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can trigger loading, and only while no page is in flight
                // and the end has not been reached.
                if (dy <= 0 || loadingPage || endReached) return;
                // Prefetch threshold: with 180 items loaded, reaching position 144 or later loads
                // more; with fewer than 36 items any visible position qualifies.
                int last = gm.findLastVisibleItemPosition(); if (last >= Math.max(0, adapter.getItemCount() - 36)) loadNextPage(false);
            }
        });
        reload();
    }

    private void reload() {
        // Cancels an in-flight query with interruption; its result would also be dropped by the
        // generation check.
        if (pageTask != null) { pageTask.cancel(true); pageTask = null; }
        loadedCount = 0; pageAnchor = null; loadingPage = false; endReached = false; loadGeneration++;
        // Clears the grid first so old items are not shown while the first page loads.
        if (adapter != null) adapter.submit(Collections.emptyList(), false);
        loadNextPage(true);
    }

    final void loadNextPage(final boolean replace) {
        // Guards against overlapping loads, loading past the end, and the missing-id case.
        if (loadingPage || endReached || albumId == Long.MIN_VALUE) return;
        loadingPage = true;
        // The values are captured on the UI thread, so the worker never reads these mutable
        // fields.
        final MediaItem anchor = pageAnchor; final int generation = loadGeneration;
        pageTask = executor.submit(() -> {
            // A new repository is created per page on the worker thread; 180 is the page size,
            // also used for the end check below.
            List<MediaItem> page = new MediaRepository(AlbumActivity.this).albumPageAfter(albumId, anchor, 180);
            runOnUiThread(() -> {
                // Drops results from a superseded reload or a finishing activity; in that case
                // loadingPage is not reset here.
                if (generation != loadGeneration || isFinishing() || adapter == null) return;
                loadingPage = false; if (replace) adapter.submit(page, false); else adapter.append(page, false);
                // A full page of 180 keeps paging open, while a page of, say, 120 or an empty page
                // sets endReached; an empty page leaves the anchor unchanged.
                loadedCount += page.size(); if (!page.isEmpty()) pageAnchor = page.get(page.size() - 1); endReached = page.size() < 180;
            });
        });
    }

    @Override
    protected void onDestroy() { if (adapter != null) adapter.close(); if (pageTask != null) pageTask.cancel(true); pageTask = null; executor.shutdownNow(); super.onDestroy(); }
}
