package com.norrito.gallery.viewer;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.norrito.gallery.R;
import com.norrito.gallery.details.MediaDetailsBottomSheet;
import com.norrito.gallery.editor.EditorActivity;
import com.norrito.gallery.model.MediaItem;
import com.norrito.gallery.model.MediaType;
import com.norrito.gallery.ui.SystemInsets;
import com.norrito.gallery.util.BackgroundExecutors;
import com.norrito.gallery.util.IntentUtils;
import com.norrito.gallery.video.VideoEditorActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

/**
 * Swipes through a window of the all-media order around the opened item, extending it near either
 * end. Photos are decoded to screen size; videos and motion photos play in a VideoPageView.
 */
public final class ViewerActivity extends Activity {
    private static final String TAG = "NorritoGalleryViewer";
    private static final int FAVORITE = 7201, TRASH = 7202;
    private final ExecutorService executor = BackgroundExecutors.single("NorritoGalleryViewer");
    final List<MediaItem> items = new ArrayList<>();
    private ViewerViewModel viewModel;
    private RecyclerView pager;
    private LinearLayoutManager layout;
    private PageAdapter adapter;
    private TextView title, favorite;
    private View motionButton;
    private VideoPageView motionVideo;
    MediaItem current;
    int position, startOffset;
    boolean loadingPage, endReached;
    private int loadGeneration;
    private long motionLength;

    public static Intent intent(Context context, MediaItem item) {
        return new Intent(context, ViewerActivity.class).putExtra("uri", item.uri.toString());
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_viewer);
        SystemInsets.apply(this);
        viewModel = new ViewerViewModel(this);
        findViewById(R.id.back_button).setOnClickListener(view -> finish());
        title = findViewById(R.id.title);
        favorite = findViewById(R.id.favorite_button);
        motionButton = findViewById(R.id.motion_button);
        motionVideo = findViewById(R.id.motion_video);
        pager = findViewById(R.id.pager);
        layout = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        pager.setLayoutManager(layout);
        pager.setItemAnimator(null);
        adapter = new PageAdapter();
        pager.setAdapter(adapter);
        new PagerSnapHelper().attachToRecyclerView(pager);
        pager.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView list, int dx, int dy) {
                // Only a page at rest (fully shown) becomes the current one.
                int shown = layout.findFirstCompletelyVisibleItemPosition();
                if (shown != RecyclerView.NO_POSITION && shown != position) select(shown);
            }
        });
        onItem(R.id.share_button, item -> IntentUtils.share(this, item.uri, item.mimeType));
        onItem(R.id.favorite_button, item -> requestChange(FAVORITE));
        onItem(R.id.edit_button, item -> startActivity(item.type == MediaType.VIDEO
                ? VideoEditorActivity.intent(this, item.uri) : EditorActivity.intent(this, item.uri)));
        onItem(R.id.details_button, item -> MediaDetailsBottomSheet.show(this, item));
        onItem(R.id.trash_button, item -> requestChange(TRASH));
        onItem(R.id.motion_button, item -> playMotion(item, motionLength));
        motionVideo.setOnClickListener(view -> stopMotion());
        // After recreation the viewer reopens at the item last shown, not the one first tapped.
        load(state != null && state.getString("uri") != null ? state.getString("uri") : getIntent().getStringExtra("uri"));
    }

    private void onItem(int id, Consumer<MediaItem> action) {
        findViewById(id).setOnClickListener(view -> { if (current != null) action.accept(current); });
    }

    private void load(String uri) {
        // Bumping the generation drops any window or page still in flight when it returns.
        int generation = ++loadGeneration;
        loadingPage = false;
        executor.submit(() -> {
            ViewerViewModel.Window window = viewModel.loadWindow(uri);
            runOnUiThread(() -> {
                if (generation != loadGeneration || isFinishing()) return;
                if (window.items.isEmpty()) { finish(); return; }
                items.clear(); items.addAll(window.items);
                startOffset = window.startOffset; endReached = window.endReached;
                int index = Math.max(0, viewModel.find(items, uri));
                adapter.notifyDataSetChanged();
                layout.scrollToPosition(index);
                select(index);
            });
        });
    }

    void select(int index) {
        position = index; current = items.get(index);
        title.setText(current.displayName);
        favorite.setText(current.favorite ? R.string.favorite_off : R.string.favorite_on);
        stopMotion();
        motionButton.setVisibility(View.GONE);
        MediaItem item = current;
        if (item.type == MediaType.IMAGE) executor.submit(() -> {
            long length = MotionPhotoUtils.findVideoLength(this, item.uri);
            if (length > 0) runOnUiThread(() -> {
                if (item != current) return;
                motionLength = length; motionButton.setVisibility(View.VISIBLE);
            });
        });
        extend();
    }

    /** Loads the next or previous page when the current item is within 30 of the window's end. */
    private void extend() {
        if (loadingPage) return;
        boolean next = position >= items.size() - 30 && !endReached;
        if (!next && (position >= 30 || startOffset <= 0)) return;
        loadingPage = true;
        int generation = loadGeneration, offset = startOffset, size = items.size();
        executor.submit(() -> {
            List<MediaItem> page = next ? viewModel.nextPage(offset, size) : viewModel.previousPage(offset);
            runOnUiThread(() -> {
                if (generation != loadGeneration || isFinishing()) return;
                loadingPage = false;
                if (next) {
                    endReached = page.size() < 240;
                    items.addAll(page); adapter.notifyItemRangeInserted(size, page.size());
                } else {
                    // Items inserted before the current one shift its index; the layout keeps it
                    // on screen.
                    startOffset -= page.size(); position += page.size();
                    items.addAll(0, page); adapter.notifyItemRangeInserted(0, page.size());
                }
                if (!page.isEmpty()) extend();
            });
        });
    }

    private void requestChange(int code) {
        List<Uri> uris = Collections.singletonList(current.uri);
        try {
            PendingIntent request = code == FAVORITE
                    ? MediaStore.createFavoriteRequest(getContentResolver(), uris, !current.favorite)
                    : MediaStore.createTrashRequest(getContentResolver(), uris, true);
            startIntentSenderForResult(request.getIntentSender(), code, null, 0, 0, 0);
        } catch (Exception exception) { Log.e(TAG, "Unable to change media", exception); }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (result != RESULT_OK || current == null) return;
        if (request == FAVORITE) load(current.uri.toString());
        if (request == TRASH) {
            // The window reopens at a neighbour of the trashed item; an empty window finishes.
            MediaItem next = position + 1 < items.size() ? items.get(position + 1)
                    : position > 0 ? items.get(position - 1) : current;
            load(next.uri.toString());
        }
    }

    private void playMotion(MediaItem item, long length) {
        executor.submit(() -> {
            try {
                File video = MotionPhotoUtils.extractVideo(this, item.uri, length);
                runOnUiThread(() -> {
                    if (item != current || isFinishing()) return;
                    motionVideo.setVisibility(View.VISIBLE);
                    motionVideo.setVideoURI(Uri.fromFile(video));
                });
            } catch (Exception exception) { Log.e(TAG, "Unable to extract motion video", exception); }
        });
    }

    private void stopMotion() {
        motionVideo.release();
        motionVideo.setVisibility(View.GONE);
    }

    private void forVideos(Consumer<VideoPageView> action) {
        action.accept(motionVideo);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof VideoPageView) action.accept((VideoPageView) pager.getChildAt(i));
        }
    }

    @Override protected void onPause() { forVideos(VideoPageView::pauseForLifecycle); super.onPause(); }

    @Override protected void onResume() { super.onResume(); forVideos(VideoPageView::resumeForLifecycle); }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (current != null) out.putString("uri", current.uri.toString());
    }

    @Override protected void onDestroy() {
        // shutdownNow interrupts a running window scan, which then returns empty.
        loadGeneration++; executor.shutdownNow();
        super.onDestroy();
    }

    private static final class Page extends RecyclerView.ViewHolder {
        final MediaController controller;
        Page(View view, MediaController controller) { super(view); this.controller = controller; }
    }

    private final class PageAdapter extends RecyclerView.Adapter<Page> {
        // Stable ids let a reloaded window rebind the same pages, so a playing video keeps going.
        PageAdapter() { setHasStableIds(true); }

        @Override public int getItemCount() { return items.size(); }
        @Override public long getItemId(int position) { return items.get(position).id; }
        @Override public int getItemViewType(int position) { return items.get(position).type == MediaType.VIDEO ? 1 : 0; }

        @Override public Page onCreateViewHolder(ViewGroup parent, int type) {
            Context context = parent.getContext();
            View page = type == 1 ? new VideoPageView(context) : new ImageView(context);
            page.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (type == 0) return new Page(page, null);
            MediaController controller = new MediaController(context);
            controller.setMediaPlayer((VideoPageView) page);
            controller.setAnchorView(page);
            page.setOnClickListener(view -> { if (controller.isShowing()) controller.hide(); else controller.show(); });
            return new Page(page, controller);
        }

        @Override public void onBindViewHolder(Page page, int position) {
            Uri uri = items.get(position).uri;
            // A page rebound to the item it already shows is left as it is.
            if (uri.equals(page.itemView.getTag())) return;
            page.itemView.setTag(uri);
            if (page.controller != null) { ((VideoPageView) page.itemView).setVideoURI(uri); return; }
            ImageView photo = (ImageView) page.itemView;
            photo.setImageDrawable(null);
            DisplayMetrics screen = getResources().getDisplayMetrics();
            executor.submit(() -> {
                try {
                    Bitmap bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(getContentResolver(), uri), (decoder, info, source) -> {
                        int width = info.getSize().getWidth(), height = info.getSize().getHeight();
                        // Fits the photo inside the screen, never enlarging it.
                        float scale = Math.min(1f, Math.min(screen.widthPixels / (float) width, screen.heightPixels / (float) height));
                        decoder.setTargetSize(Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)));
                    });
                    runOnUiThread(() -> { if (uri.equals(photo.getTag())) photo.setImageBitmap(bitmap); });
                } catch (Exception exception) { Log.w(TAG, "Unable to decode " + uri, exception); }
            });
        }

        @Override public void onViewRecycled(Page page) {
            page.itemView.setTag(null);
            if (page.controller == null) { ((ImageView) page.itemView).setImageDrawable(null); return; }
            page.controller.hide();
            ((VideoPageView) page.itemView).release();
        }
    }
}
