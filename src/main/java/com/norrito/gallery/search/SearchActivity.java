/*
 * Shows a three-column search grid that re-runs a library query as the user types, and opens
 * tapped items in the viewer. When the activity is created, a background task loads the view model
 * and then searches, on the main thread, with whatever text the field holds. Each text change
 * schedules a debounced search through the main-thread handler, and that search runs on the
 * executor. A shared generation counter tags every scheduled search, so only the newest result
 * reaches the adapter and the empty and limit views.
 */
package com.norrito.gallery.search;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrito.gallery.R;
import com.norrito.gallery.gallery.GalleryAdapter;
import com.norrito.gallery.model.MediaItem;
import com.norrito.gallery.ui.MediaGridDecoration;
import com.norrito.gallery.ui.RecyclerTuning;
import com.norrito.gallery.ui.SystemInsets;
import com.norrito.gallery.util.BackgroundExecutors;
import com.norrito.gallery.viewer.ViewerActivity;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public final class SearchActivity extends Activity {
    private final ExecutorService executor = BackgroundExecutors.single("NorritoGallerySearch");
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Bumped by every scheduled search and by onDestroy; a search whose captured value no longer
     * matches is discarded.
     */
    private final AtomicInteger searchGeneration = new AtomicInteger();

    SearchAdapter adapter;

    private SearchViewModel viewModel;
    private View empty;
    private View limitNotice;
    private Runnable pendingSearch;
    private Future<?> searchTask;
    /**
     * Written on the executor thread and read on the main thread, so it is volatile; searches that
     * run before it becomes true do nothing.
     */
    private volatile boolean loaded;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        SystemInsets.apply(this);
        findViewById(R.id.back_button).setOnClickListener(v -> finish());

        RecyclerView results = findViewById(R.id.results);
        empty = findViewById(R.id.empty_state);
        limitNotice = findViewById(R.id.search_limit_notice);
        GridLayoutManager layout = new GridLayoutManager(this, 3);
        adapter = new SearchAdapter(this, new GalleryAdapter.Listener() {
            @Override public void onOpen(MediaItem item) {
                startActivity(ViewerActivity.intent(SearchActivity.this, item));
            }
            @Override public void onSelectionChanged(int count) { }
        });
        layout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override public int getSpanSize(int position) {
                // Must use the same 3 columns as the layout manager above.
                return adapter.spanSize(position, 3);
            }
        });
        results.setLayoutManager(layout);
        results.addItemDecoration(new MediaGridDecoration(2, 3));
        results.setAdapter(adapter);
        RecyclerTuning.applyMediaGrid(results);

        EditText query = findViewById(R.id.search_input);
        viewModel = new SearchViewModel(this);
        executor.execute(() -> {
            viewModel.load();
            loaded = true;
            // Posted to the main thread, so it runs after onCreate returns and sees any
            // initial_query text set below; it also picks up text typed while loading was still
            // running.
            runOnUiThread(() -> scheduleSearch(query.getText().toString(), false));
        });

        String initial = getIntent().getStringExtra("initial_query");
        // Set before the watcher is attached, so this text does not trigger a debounced search of
        // its own.
        if (initial != null) query.setText(initial);
        query.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                scheduleSearch(s.toString(), true);
            }
            @Override public void afterTextChanged(Editable s) { }
        });
    }

    void scheduleSearch(String query, boolean debounce) {
        int generation = searchGeneration.incrementAndGet();
        // Dropping the runnable that is still waiting makes rapid typing collapse into one search
        // for the last text.
        if (pendingSearch != null) handler.removeCallbacks(pendingSearch);
        pendingSearch = () -> {
            if (!loaded || isFinishing() || isDestroyed()) return;
            // Interrupting the previous task lets the view model's paging loop stop at its next
            // page boundary.
            if (searchTask != null) searchTask.cancel(true);
            searchTask = executor.submit(() -> {
                SearchViewModel.Result result = viewModel.search(query);
                List<MediaItem> items = result.items;
                // Skips the UI post when a newer search was scheduled while this one ran.
                if (generation != searchGeneration.get()) return;
                runOnUiThread(() -> {
                    // Checked again because a newer search or onDestroy can happen between the
                    // post and its run.
                    if (generation != searchGeneration.get() || isFinishing() || isDestroyed()) return;
                    adapter.submit(items, false);
                    empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                    limitNotice.setVisibility(result.truncated ? View.VISIBLE : View.GONE);
                });
            });
        };
        // Typed text waits 180 ms; the search after loading runs at once.
        handler.postDelayed(pendingSearch, debounce ? 180 : 0);
    }

    @Override protected void onDestroy() {
        // Invalidating the generation first keeps any result already posted from touching views
        // after destroy.
        searchGeneration.incrementAndGet();
        if (pendingSearch != null) handler.removeCallbacks(pendingSearch);
        if (searchTask != null) searchTask.cancel(true);
        searchTask = null;
        if (adapter != null) adapter.close();
        executor.shutdownNow();
        super.onDestroy();
    }
}
