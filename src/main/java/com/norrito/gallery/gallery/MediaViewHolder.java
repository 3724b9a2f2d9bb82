package com.norrito.gallery.gallery;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrito.gallery.R;

/**
 * View holder for the media cells (view type 1): thumbnail, video badge, duration and the
 * selected mark.
 */
public final class MediaViewHolder extends RecyclerView.ViewHolder {
    final ImageView thumb;
    final View video;
    final TextView duration;
    final View selection;

    public MediaViewHolder(View view) {
        super(view);
        thumb = view.findViewById(R.id.thumb);
        video = view.findViewById(R.id.video_badge);
        duration = view.findViewById(R.id.duration);
        selection = view.findViewById(R.id.selection);
    }
}
