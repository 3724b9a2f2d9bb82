/*
 * Decides whether sampled pixel ratios describe a document: mostly bright, low-saturation pixels
 * with some edges, in an image that is not largely dark.
 */
package com.norrito.gallery.smart;

public abstract class VisualHeuristics {
    public static final class Stats {
        public final double brightRatio;
        public final double lowSaturationRatio;
        public final double edgeRatio;
        public final double darkRatio;
        public Stats(double bright, double lowSaturation, double edges, double dark) {
            brightRatio = bright; lowSaturationRatio = lowSaturation; edgeRatio = edges; darkRatio = dark;
        }
    }

    public static boolean looksLikeDocument(Stats stats) {
        if (stats == null) return false;
        // All three paper tests must pass; for example, bright 0.5, low saturation 0.7, edges 0.05
        // and dark 0.1 give true, while dark 0.45 rejects the same image.
        boolean paperDominant = stats.brightRatio >= 0.42
                && stats.lowSaturationRatio >= 0.62
                && stats.edgeRatio >= 0.035;
        boolean notDarkPhoto = stats.darkRatio <= 0.42;
        return paperDominant && notDarkPhoto;
    }
}
