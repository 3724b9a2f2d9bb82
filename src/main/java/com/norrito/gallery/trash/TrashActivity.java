/*
 * Shows trashed media in a three-column grid, loaded in pages of 180 on a single background
 * thread, and lets the user restore or permanently delete an item through MediaStore system
 * requests. load resets paging state and bumps a generation counter. loadNextPage fetches the page
 * after the last loaded item and applies it on the UI thread only if that generation is still
 * current. Scrolling near the end requests further pages, and a successful restore or delete
 * reloads from the start. The item being acted on is held in pending between the dialog and the
 * result.
 */
package com.norrito.gallery.trash;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrito.gallery.R;
import com.norrito.gallery.gallery.GalleryAdapter;
import com.norrito.gallery.model.MediaItem;
import com.norrito.gallery.ui.MediaGridDecoration;
import com.norrito.gallery.ui.RecyclerTuning;
import com.norrito.gallery.ui.SystemInsets;
import com.norrito.gallery.util.BackgroundExecutors;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public final class TrashActivity extends Activity {
    private static final int PAGE_SIZE = 180;
    /**
     * A single thread runs page fetches one at a time in submit order.
     */
    private final ExecutorService executor = BackgroundExecutors.single("NorritoGalleryTrash");
    TrashAdapter adapter;
    private RecyclerView grid;
    private View empty;
    private MediaItem pending;

    /**
     * loadingPage blocks overlapping page requests, and endReached is set once a page comes back
     * shorter than PAGE_SIZE.
     */
    boolean loadingPage, endReached;
    private int loadedCount, loadGeneration;
    private MediaItem pageAnchor;
    private Future<?> pageTask;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_trash);
        SystemInsets.apply(this);
        findViewById(R.id.back_button).setOnClickListener(view -> finish());
        grid = findViewById(R.id.trash_grid); empty = findViewById(R.id.empty_state);
        GridLayoutManager layout = new GridLayoutManager(this, 3);
        adapter = new TrashAdapter(this, new GalleryAdapter.Listener() {
            @Override public void onOpen(MediaItem item) { showActions(item); }
            @Override public void onSelectionChanged(int count) {}
        });
        layout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override public int getSpanSize(int position) { return adapter.spanSize(position, 3); }
        });
        grid.setLayoutManager(layout);
        grid.addItemDecoration(new MediaGridDecoration(2, 3));
        grid.setAdapter(adapter);
        RecyclerTuning.applyMediaGrid(grid);
        grid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView list, int dx, int dy) {
                if (dy <= 0 || loadingPage || endReached) return;
                // Only downward scrolls prefetch, once the last visible position is within 36 of
                // the end; with 180 items loaded, reaching position 144 requests the next page.
                if (layout.findLastVisibleItemPosition() >= Math.max(0, adapter.getItemCount() - 36)) loadNextPage(false);
            }
        });
        load();
    }

    private void load() {
        // Cancelling the running task is not enough alone, because a finished task may already
        // have posted its UI callback; the generation increment makes that callback drop itself.
        if (pageTask != null) { pageTask.cancel(true); pageTask = null; }
        loadedCount = 0; pageAnchor = null; loadingPage = false; endReached = false; loadGeneration++;
        if (adapter != null) adapter.submit(Collections.emptyList(), false);
        loadNextPage(true);
    }

    void loadNextPage(boolean reset) {
        if (loadingPage || endReached) return;
        loadingPage = true;
        // Anchor and generation are copied before going to the background, so later resets cannot
        // change what this task fetches or how its result is judged.
        MediaItem anchor = pageAnchor; int generation = loadGeneration;
        pageTask = executor.submit(() -> {
            List<MediaItem> page = new TrashViewModel(this).pageAfter(anchor, PAGE_SIZE);
            runOnUiThread(() -> {
                // Stale or late results are discarded; load has already reset loadingPage for the
                // new generation.
                if (generation != loadGeneration || isFinishing() || adapter == null) return;
                loadingPage = false;
                if (reset) adapter.submit(page, false); else adapter.append(page, false);
                loadedCount += page.size();
                if (!page.isEmpty()) pageAnchor = page.get(page.size() - 1);
                // A page of exactly 180 leaves endReached false, so one more request follows,
                // which may return empty.
                endReached = page.size() < PAGE_SIZE;
                // The empty state appears only when nothing has been loaded at all.
                boolean none = loadedCount == 0; empty.setVisibility(none ? View.VISIBLE : View.GONE);
                if (grid != null) grid.setVisibility(none ? View.GONE : View.VISIBLE);
            });
        });
    }

    void showActions(MediaItem item) {
        pending = item;
        new AlertDialog.Builder(this)
                .setTitle(item.displayName)
                .setItems(new String[]{getString(R.string.restore), getString(R.string.delete_permanently)}, (dialog, which) -> {
                    // Choice 0 restores by requesting trashed = false under code 7101; the other
                    // choice asks for permanent deletion.
                    if (which == 0) requestTrash(false, 7101); else requestDelete();
                })
                .show();
    }

    private void requestTrash(boolean trashed, int code) {
        if (pending == null) return;
        try {
            List<Uri> uris = Collections.singletonList(pending.uri);
            PendingIntent intent = MediaStore.createTrashRequest(getContentResolver(), uris, trashed);
            // The system shows its own confirmation, and the outcome arrives in onActivityResult
            // with the same request code.
            startIntentSenderForResult(intent.getIntentSender(), code, null, 0, 0, 0);
        } catch (Exception exception) { Log.e("NorritoGalleryTrash", "Unable to change trash state", exception); }
    }

    private void requestDelete() {
        if (pending == null) return;
        try {
            List<Uri> uris = Collections.singletonList(pending.uri);
            PendingIntent intent = MediaStore.createDeleteRequest(getContentResolver(), uris);
            startIntentSenderForResult(intent.getIntentSender(), 7102, null, 0, 0, 0);
        } catch (Exception exception) { Log.e("NorritoGalleryTrash", "Unable to permanently delete media", exception); }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Cancelled or failed requests keep pending and leave the list unchanged; success reloads
        // from the first page.
        if (result == RESULT_OK && (request == 7101 || request == 7102)) { pending = null; load(); }
    }

    @Override protected void onDestroy() {
        // Teardown cancels any running page task and stops the executor; callbacks still posted
        // check isFinishing and do nothing.
        if (adapter != null) adapter.close();
        if (pageTask != null) pageTask.cancel(true);
        pageTask = null; executor.shutdownNow();
        super.onDestroy();
    }
}
