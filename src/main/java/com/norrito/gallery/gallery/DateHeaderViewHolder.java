/*
 * Holds the TextView of a date header row so GalleryAdapter can set the section label when
 * binding.
 */
package com.norrito.gallery.gallery;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrito.gallery.R;

public final class DateHeaderViewHolder extends RecyclerView.ViewHolder {
    final TextView text;

    public DateHeaderViewHolder(View view) {
        super(view);
        text = view.findViewById(R.id.date_header);
    }
}
