/*
 * Shows all albums in a two-column grid, loading the list on a background thread and switching
 * between grid and empty state on the UI thread. Each load cancels the previous task and takes a
 * new generation number, and only a callback whose generation still matches applies its result.
 * The executor, adapter and views live from onCreateView to onDestroyView, after which refresh
 * does nothing.
 */
package com.norrito.gallery.albums;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrito.gallery.R;
import com.norrito.gallery.model.Album;
import com.norrito.gallery.ui.RecyclerTuning;
import com.norrito.gallery.util.BackgroundExecutors;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public final class AlbumsFragment extends Fragment {
    private AlbumsViewModel viewModel;
    private AlbumsAdapter adapter;
    private RecyclerView grid;
    private View empty;
    private ExecutorService executor;
    private Future<?> loadTask;
    private int loadGeneration;

    @Override
    public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) {
        View v = i.inflate(R.layout.fragment_albums, c, false); grid = v.findViewById(R.id.albums_grid); empty = v.findViewById(R.id.empty_state);
        // A fresh view model and worker thread are made for each view, since onDestroyView shuts
        // the executor down.
        viewModel = new AlbumsViewModel(getActivity()); executor = BackgroundExecutors.single("NorritoGalleryAlbums");
        adapter = new AlbumsAdapter(getActivity(), a -> startActivity(AlbumActivity.intent(getActivity(), a)));
        grid.setLayoutManager(new GridLayoutManager(getActivity(), 2)); grid.setAdapter(adapter); RecyclerTuning.applyAlbumGrid(grid);
        load();
        return v;
    }

    public void refresh() { load(); }

    private void load() {
        // After onDestroyView the executor is null, so refresh calls from the activity's media
        // observer are ignored.
        if (executor == null || executor.isShutdown()) return;
        if (loadTask != null) loadTask.cancel(true);
        // Incremented before submit; for example, two quick refreshes produce generations 1 and 2,
        // and only the second result is shown.
        final int generation = ++loadGeneration;
        loadTask = executor.submit(() -> {
            final List<Album> albums = viewModel.load();
            // Skips posting to the UI if the task was interrupted or the fragment has no activity.
            if (Thread.currentThread().isInterrupted() || getActivity() == null) return;
            getActivity().runOnUiThread(() -> {
                // onDestroyView bumps the generation and nulls the views, so a result arriving
                // after it is discarded.
                if (generation != loadGeneration || adapter == null || grid == null || empty == null) return;
                adapter.submit(albums);
                empty.setVisibility(albums.isEmpty() ? View.VISIBLE : View.GONE);
                grid.setVisibility(albums.isEmpty() ? View.GONE : View.VISIBLE);
            });
        });
    }

    @Override
    public void onDestroyView() {
        if (adapter != null) adapter.close(); adapter = null; loadGeneration++;
        if (loadTask != null) loadTask.cancel(true); loadTask = null;
        if (executor != null) executor.shutdownNow(); executor = null;
        grid = null; empty = null; super.onDestroyView();
    }
}
