package com.norrito.gallery.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adds the same spacing to every side of each cell.
 */
public final class MediaGridDecoration extends RecyclerView.ItemDecoration {
    private final int gapDp;

    public MediaGridDecoration(int gapDp, int ignoredLegacyMinimum) {
        // Negative gaps clamp to zero, so the offsets are never negative.
        this.gapDp = Math.max(0, gapDp);
    }

    /**
     * Splits the gap, converted to pixels, between the leading and trailing
     * edges so every cell gets the same total offset.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int gap = Math.round(gapDp * view.getResources().getDisplayMetrics().density);
        int leading = Math.max(0, gap / 2);
        // An odd pixel gap puts the extra pixel on the trailing side: 5 px gives 2 leading and 3
        // trailing.
        int trailing = gap - leading;
        outRect.set(leading, leading, trailing, trailing);
    }
}
