package com.norrito.gallery.gallery;

import android.app.Activity;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrito.gallery.R;
import com.norrito.gallery.data.MediaRepository;
import com.norrito.gallery.manage.MediaManageActivity;
import com.norrito.gallery.model.MediaItem;
import com.norrito.gallery.ui.MediaGridDecoration;
import com.norrito.gallery.ui.RecyclerTuning;
import com.norrito.gallery.util.BackgroundExecutors;
import com.norrito.gallery.util.IntentUtils;
import com.norrito.gallery.viewer.ViewerActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * The Photos tab: all non-trashed media, paged in 180-item steps by anchor like FavoritesFragment,
 * with selection and its Share, Move to trash, Manage and Clear actions.
 */
public final class GalleryFragment extends Fragment {
    static final int REQUEST_TRASH = 7201;
    private static final int REQUEST_MANAGE = 7202;
    private RecyclerView grid;
    private View empty;
    private View selectionBar;
    private TextView selectionCount;
    private MediaRepository repository;
    GalleryAdapter adapter;
    private ExecutorService executor;
    private Future<?> pageTask;
    private int loadedCount;
    private int loadGeneration;
    private MediaItem pageAnchor;
    boolean loadingPage;
    boolean endReached;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        View view = inflater.inflate(R.layout.fragment_gallery, parent, false);
        grid = view.findViewById(R.id.gallery_grid);
        empty = view.findViewById(R.id.empty_state);
        selectionBar = view.findViewById(R.id.selection_bar);
        selectionCount = view.findViewById(R.id.selection_count);
        repository = new MediaRepository(getActivity());
        executor = BackgroundExecutors.single("NorritoGalleryPhotos");
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 3);
        adapter = new GalleryAdapter(getActivity(), new GalleryAdapter.Listener() {
            @Override
            public void onOpen(MediaItem item) {
                startActivity(ViewerActivity.intent(getActivity(), item));
            }
            @Override
            public void onSelectionChanged(int count) {
                selectionBar.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                selectionCount.setText(getString(R.string.selected_count, count));
            }
        });
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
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
                if (dy <= 0 || loadingPage || endReached) {
                    return;
                }
                int last = manager.findLastVisibleItemPosition();
                if (last >= Math.max(0, adapter.getItemCount() - 36)) {
                    loadNextPage(false);
                }
            }
        });
        view.findViewById(R.id.share_button).setOnClickListener(v -> IntentUtils.shareMultiple(getActivity(), adapter.selectedItems()));
        view.findViewById(R.id.trash_button).setOnClickListener(v -> requestTrash());
        view.findViewById(R.id.manage_button).setOnClickListener(v -> startActivityForResult(
                new Intent(getActivity(), MediaManageActivity.class)
                        .putParcelableArrayListExtra("uris", new ArrayList<>(adapter.selectedUris())), REQUEST_MANAGE));
        view.findViewById(R.id.clear_button).setOnClickListener(v -> adapter.clearSelection());
        load();
        return view;
    }

    public void refresh() {
        load();
    }

    private void requestTrash() {
        try {
            PendingIntent request = MediaStore.createTrashRequest(getActivity().getContentResolver(), adapter.selectedUris(), true);
            startIntentSenderForResult(request.getIntentSender(), REQUEST_TRASH, null, 0, 0, 0, null);
        } catch (Exception exception) { Log.e("NorritoGalleryPhotos", "Unable to move media to trash", exception); }
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled request keeps the selection. load() clears it through submit.
        if (result == Activity.RESULT_OK && (request == REQUEST_TRASH || request == REQUEST_MANAGE)) load();
    }

    /**
     * Restarts paging from scratch. Bumping the generation drops any page still in flight.
     */
    private void load() {
        if (pageTask != null) {
            pageTask.cancel(true);
            pageTask = null;
        }
        loadedCount = 0;
        pageAnchor = null;
        loadingPage = false;
        endReached = false;
        loadGeneration++;
        if (adapter != null) {
            adapter.submit(Collections.emptyList(), true);
        }
        loadNextPage(true);
    }

    final void loadNextPage(final boolean reset) {
        if (executor == null || executor.isShutdown() || loadingPage || endReached) {
            return;
        }
        loadingPage = true;
        final MediaItem anchor = pageAnchor;
        final int generation = loadGeneration;
        pageTask = executor.submit(() -> {
            final List<MediaItem> page = repository.pageAfter(anchor, 180);
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(() -> {
                if (generation != loadGeneration || adapter == null || grid == null || empty == null) {
                    return;
                }
                loadingPage = false;
                if (reset) {
                    adapter.submit(page, true);
                } else {
                    adapter.append(page, true);
                }
                loadedCount += page.size();
                if (!page.isEmpty()) {
                    pageAnchor = page.get(page.size() - 1);
                }
                endReached = page.size() < 180;
                boolean isEmpty = loadedCount == 0;
                empty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
                grid.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
            });
        });
    }

    @Override
    public void onDestroyView() {
        if (adapter != null) {
            adapter.close();
        }
        adapter = null;
        if (pageTask != null) {
            pageTask.cancel(true);
        }
        pageTask = null;
        if (executor != null) {
            executor.shutdownNow();
        }
        executor = null;
        grid = null;
        empty = null;
        super.onDestroyView();
    }
}
