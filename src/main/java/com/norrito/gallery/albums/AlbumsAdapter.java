/*
 * Binds a list of albums to grid cells that show a cover thumbnail, name and item count, and
 * reports taps to a listener. Covers load through a ThumbnailLoader owned by the adapter; the load
 * is cancelled per cell on recycle, and the loader is released by close.
 */
package com.norrito.gallery.albums;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrito.gallery.R;
import com.norrito.gallery.loader.ThumbnailLoader;
import com.norrito.gallery.model.Album;

import java.util.ArrayList;
import java.util.List;

public final class AlbumsAdapter extends RecyclerView.Adapter<AlbumsAdapter.Holder> {
    interface Listener { void open(Album a); }
    static final class Holder extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView name;
        final TextView count;
        Holder(View v) {
            super(v);
            cover = v.findViewById(R.id.album_cover);
            name = v.findViewById(R.id.album_name);
            count = v.findViewById(R.id.album_count);
        }
    }
    private final Context context;
    private final Listener listener;
    private final ThumbnailLoader loader;
    private final ArrayList<Album> data = new ArrayList<>();
    /**
     * Stable ids come from bucketId, so each album in a submitted list needs a distinct bucket id.
     */
    AlbumsAdapter(Context c, Listener l) { context = c; listener = l; loader = new ThumbnailLoader(c); setHasStableIds(true); }
    /**
     * The incoming list is copied into data, so later changes to the caller's list do not reach
     * the adapter; every submit redraws all items.
     */
    void submit(List<Album> albums) { data.clear(); data.addAll(albums); notifyDataSetChanged(); }
    @Override public long getItemId(int position) { return data.get(position).bucketId; }
    @Override public Holder onCreateViewHolder(ViewGroup p, int t) { return new Holder(LayoutInflater.from(context).inflate(R.layout.item_album, p, false)); }
    @Override public void onBindViewHolder(final Holder holder, int position) {
        Album a = data.get(position); holder.name.setText(a.name); holder.count.setText(context.getString(R.string.items_count, a.itemCount));
        // Requests the cover with size argument 420; this load is cancelled when the cell is
        // recycled.
        loader.load(holder.cover, a.coverUri, 420);
        holder.itemView.setContentDescription(context.getString(R.string.album_accessibility, a.name, a.itemCount));
        // The cell's content description already names the album and count, so the cover is hidden
        // from accessibility services to avoid a second announcement.
        holder.cover.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        holder.itemView.setOnClickListener(v -> listener.open(a));
    }
    /**
     * Clearing the click listener drops the captured album, so a recycled cell cannot open it
     * before it is bound again.
     */
    @Override public void onViewRecycled(Holder holder) { loader.cancel(holder.cover); holder.itemView.setOnClickListener(null); super.onViewRecycled(holder); }
    @Override public int getItemCount() { return data.size(); }
    /**
     * Releases the loader; AlbumsFragment calls this when its view is destroyed.
     */
    void close() { loader.close(); }
}
