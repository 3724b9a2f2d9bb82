/*
 * Turns a list of media items into grid rows, inserting a date header row whenever the section
 * label changes between consecutive items, and binds those rows to header or media view holders.
 * submit replaces all rows and clears the selection. append adds rows after the existing ones and
 * continues from the last header, so a page boundary does not repeat a label. Selection is kept as
 * a set of item URI strings, toggled by long press, or by tap once anything is selected, and
 * reported through Listener.onSelectionChanged. Thumbnails go through a ThumbnailLoader that is
 * cancelled per view on recycle and released by close.
 */
package com.norrito.gallery.gallery;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.norrito.gallery.R;
import com.norrito.gallery.loader.ThumbnailLoader;
import com.norrito.gallery.model.MediaItem;
import com.norrito.gallery.model.MediaSection;
import com.norrito.gallery.model.MediaType;
import com.norrito.gallery.util.DateUtils;
import com.norrito.gallery.util.MediaUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final Listener listener;
    private final ThumbnailLoader loader;
    /**
     * Flattened list of header and media rows; positions in it are adapter positions.
     */
    private final ArrayList<MediaSection> rows = new ArrayList<>();
    /**
     * Selected items keyed by URI string; selectedItems still returns them in row order.
     */
    private final LinkedHashSet<String> selected = new LinkedHashSet<>();
    /**
     * When false, a long press opens the item instead of selecting it, and taps always open.
     */
    private final boolean selectionEnabled;

    public interface Listener {
        void onOpen(MediaItem item);

        void onSelectionChanged(int count);
    }

    public GalleryAdapter(Context context, Listener listener) {
        this(context, listener, true);
    }

    public GalleryAdapter(Context context, Listener listener, boolean selectionEnabled) {
        this.context = context;
        this.listener = listener;
        this.selectionEnabled = selectionEnabled;
        this.loader = new ThumbnailLoader(context);
        // Stable IDs come from getItemId, which lets RecyclerView keep views matched to rows
        // across notifyDataSetChanged.
        setHasStableIds(true);
    }

    public void submit(List<MediaItem> items, boolean headers) {
        rows.clear();
        // Selection is reset along with the rows, and the listener is told the count is 0 even if
        // nothing was selected.
        selected.clear();
        appendRows(items, headers);
        notifyDataSetChanged();
        listener.onSelectionChanged(0);
    }

    public void append(List<MediaItem> items, boolean headers) {
        if (items == null || items.isEmpty()) {
            return;
        }
        int start = rows.size();
        appendRows(items, headers);
        // The count includes any new headers: three items on a new date add four rows.
        notifyItemRangeInserted(start, rows.size() - start);
    }

    private void appendRows(List<MediaItem> items, boolean headers) {
        if (items == null || items.isEmpty()) {
            return;
        }
        // Seeds the comparison with the last existing header, so an appended page whose first item
        // shares the previous label adds no duplicate header.
        String last = lastHeaderLabel();
        for (int i = 0; i < items.size(); i++) {
            MediaItem item = items.get(i);
            if (headers) {
                String label = DateUtils.sectionLabel(context, item.sortDate());
                // Each label is compared only with the previous header, so items must arrive
                // sorted by date for each label to appear once.
                if (!label.equals(last)) {
                    rows.add(MediaSection.header(label));
                    last = label;
                }
            }
            rows.add(MediaSection.media(item));
        }
    }

    private String lastHeaderLabel() {
        // Scans backwards because the nearest header is near the end; returns null when there are
        // no headers, as after submit or when headers is false.
        for (int i = rows.size() - 1; i >= 0; i--) {
            MediaSection row = rows.get(i);
            if (row.isHeader()) {
                return row.label;
            }
        }
        return null;
    }

    public boolean isSelectionMode() {
        return !selected.isEmpty();
    }

    public void clearSelection() {
        if (selected.isEmpty()) {
            return;
        }
        // The old keys are copied so that only rows that were selected get redrawn after the set
        // is cleared.
        LinkedHashSet<String> old = new LinkedHashSet<>(selected);
        selected.clear();
        for (int i = 0; i < rows.size(); i++) {
            MediaSection row = rows.get(i);
            if (!row.isHeader() && old.contains(row.item.uri.toString())) {
                notifyItemChanged(i);
            }
        }
        listener.onSelectionChanged(0);
    }

    public List<MediaItem> selectedItems() {
        ArrayList<MediaItem> result = new ArrayList<>(selected.size());
        if (selected.isEmpty()) {
            return result;
        }

        // Walks rows so the result follows grid order rather than the order of selection; keys
        // with no matching row add nothing.
        for (int i = 0, size = rows.size(); i < size; i++) {
            MediaSection row = rows.get(i);
            if (!row.isHeader() && selected.contains(row.item.uri.toString())) {
                result.add(row.item);
            }
        }
        return result;
    }

    public List<Uri> selectedUris() {
        List<MediaItem> items = selectedItems();
        ArrayList<Uri> result = new ArrayList<>(items.size());
        for (int i = 0; i < items.size(); i++) {
            result.add(items.get(i).uri);
        }
        return result;
    }

    private void toggleAt(int position) {
        // Guards against a position that went stale between the click and this call.
        if (position < 0 || position >= rows.size()) {
            return;
        }
        MediaSection row = rows.get(position);
        if (row.isHeader()) {
            return;
        }
        String key = row.item.uri.toString();
        // remove returns false when the key was absent, so the same call both deselects and
        // selects.
        if (!selected.remove(key)) {
            selected.add(key);
        }
        notifyItemChanged(position);
        listener.onSelectionChanged(selected.size());
    }

    @Override
    public int getItemViewType(int position) {
        // 0 is a header and 1 is a media row; onCreateViewHolder relies on the same values.
        return rows.get(position).isHeader() ? 0 : 1;
    }

    @Override
    public long getItemId(int position) {
        MediaSection row = rows.get(position);
        // Headers are offset into the negative range; videos get their own bit so they don't clash with photos.
        if (row.isHeader()) {
            return Long.MIN_VALUE + row.label.hashCode();
        }
        // Example: a video with id 42 gets 42 XOR 0x4000000000000000, so a photo with id 42 keeps
        // a different ID.
        long type = row.item.type == MediaType.VIDEO ? 0x4000000000000000L : 0L;
        return row.item.id ^ type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 0) {
            return new DateHeaderViewHolder(inflater.inflate(R.layout.item_date_header, parent, false));
        }
        return new MediaViewHolder(inflater.inflate(R.layout.item_media, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MediaSection row = rows.get(position);
        if (row.isHeader()) {
            ((DateHeaderViewHolder) holder).text.setText(row.label);
            return;
        }
        final MediaViewHolder media = (MediaViewHolder) holder;
        final MediaItem item = row.item;
        // Cell height is a third of the screen width, with a minimum of 220 px: a 1080 px wide
        // screen gives 360 and a 600 px one gives 220; the same size is used for the thumbnail
        // request.
        int requested = Math.max(220, media.itemView.getResources().getDisplayMetrics().widthPixels / 3);
        ViewGroup.LayoutParams params = media.itemView.getLayoutParams();
        if (params != null && params.height != requested) {
            params.height = requested;
            media.itemView.setLayoutParams(params);
        }
        loader.load(media.thumb, item.uri, requested);
        boolean video = item.type == MediaType.VIDEO;
        media.video.setVisibility(video ? View.VISIBLE : View.GONE);
        media.duration.setText(video ? MediaUtils.formatDuration(item.duration) : "");
        media.itemView.setContentDescription(context.getString(R.string.media_accessibility, item.displayName, context.getString(video ? R.string.video : R.string.photo)));
        // The thumbnail is hidden from accessibility because the whole cell carries the
        // description.
        media.thumb.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        boolean active = selected.contains(item.uri.toString());
        media.selection.setVisibility(active ? View.VISIBLE : View.GONE);
        media.itemView.setActivated(active);
        media.itemView.setOnClickListener(v -> {
            // The position is read at click time because rows may have been inserted since this
            // view was bound.
            int pos = media.getBindingAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            // With selection enabled and something already selected, a tap toggles the item
            // instead of opening it.
            if (selectionEnabled && isSelectionMode()) {
                toggleAt(pos);
                return;
            }
            listener.onOpen(rows.get(pos).item);
        });
        media.itemView.setOnLongClickListener(v -> {
            int pos = media.getBindingAdapterPosition();
            // Returning true consumes the long press even when the position is gone.
            if (pos == RecyclerView.NO_POSITION) return true;
            if (selectionEnabled) {
                toggleAt(pos);
            } else {
                listener.onOpen(rows.get(pos).item);
            }
            return true;
        });
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder instanceof MediaViewHolder) {
            MediaViewHolder media = (MediaViewHolder) holder;
            // Cancelling stops a pending thumbnail from landing in a view that now shows another
            // item; the rest resets state that binding sets again.
            loader.cancel(media.thumb);
            media.video.setVisibility(View.GONE);
            media.duration.setText("");
            media.selection.setVisibility(View.GONE);
            media.itemView.setActivated(false);
            media.itemView.setOnClickListener(null);
            media.itemView.setOnLongClickListener(null);
        }
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    public int spanSize(int position, int columns) {
        // Headers fill the whole row, so each date section starts on a new line.
        return rows.get(position).isHeader() ? columns : 1;
    }

    public void close() {
        // Releases the thumbnail loader; FavoritesFragment calls this from onDestroyView before
        // dropping the adapter.
        loader.close();
    }
}
