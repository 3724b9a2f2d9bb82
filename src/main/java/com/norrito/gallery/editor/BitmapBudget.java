package com.norrito.gallery.editor;

/**
 * Device-memory aware limit for bitmap decodes. Returns 0 when the full
 * image fits the budget, otherwise the maximum edge length to decode.
 */
public abstract class BitmapBudget {
    /**
     * For 0 or negative dimensions, returns 0.
     */
    public static int safeDecodeMaxEdge(
        int sourceWidth,
        int sourceHeight
    ) {
        if (sourceWidth <= 0 || sourceHeight <= 0) return 0;
        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        long available = Math.max(0L, runtime.maxMemory() - used);
        // 58% of the remaining heap, but never below 64 MiB.
        long budget = Math.max(64L << 20, (long) (available * 0.58));
        // 4 bytes per pixel times 2.2 headroom: 8000x6000 needs about 422 MB.
        double expectedBytes = (double) sourceWidth * sourceHeight * 4d * 2.2d;
        if (expectedBytes <= budget) return 0;
        // With a 128 MiB budget: sqrt(134217728 / 422400000) is about 0.564, so 8000 * 0.564 gives
        // a max edge of 4509.
        double scale = Math.sqrt(budget / expectedBytes);
        scale = Math.max(0.10d, Math.min(1.0d, scale));
        // Never below 2048, even when that exceeds the budget.
        return Math.max(2048, (int) Math.floor(Math.max(sourceWidth, sourceHeight) * scale));
    }
}
