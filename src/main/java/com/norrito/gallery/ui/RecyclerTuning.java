package com.norrito.gallery.ui;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RecyclerTuning {

    /**
     * Disables item animations and sizes the view cache and the
     * per-view-type recycled pools of the media grid.
     */
    public static void applyMediaGrid(RecyclerView grid) {
        // A null grid is ignored.
        if (grid == null) return;
        grid.setItemAnimator(null);
        grid.setItemViewCacheSize(18);
        // Pool limits are per view type id, so type 1 keeps more spare holders than type 0.
        grid.getRecycledViewPool().setMaxRecycledViews(1, 30);
        grid.getRecycledViewPool().setMaxRecycledViews(0, 12);
    }

    /**
     * Like applyMediaGrid, but with a smaller cache and only the type 0 pool sized.
     */
    public static void applyAlbumGrid(RecyclerView grid) {
        if (grid == null) return;
        grid.setItemAnimator(null);
        grid.setItemViewCacheSize(10);
        grid.getRecycledViewPool().setMaxRecycledViews(0, 18);
    }
}
