/*
 * Derives nine editing values from image statistics. Luminance percentiles (10th, 50th, 90th,
 * 98th) from a 256-bin histogram drive exposure, brightness, contrast, shadows, highlights and
 * sharpness. Channel means and average saturation drive warmth, tint and saturation. Each value is
 * a linear response to distance from a fixed target, clamped to a narrow range.
 */
package com.norrito.gallery.editor;

public abstract class AutoEnhanceAnalyzer {
    public static Recommendation recommend(
        int[] luminanceHistogram,
        long pixelCount,
        double meanRed,
        double meanGreen,
        double meanBlue,
        double averageSaturation
    ) {
        if (luminanceHistogram == null
            || luminanceHistogram.length != 256
            || pixelCount <= 0) {
            // Neutral result: every value 0 except saturation, which is 1, the lower bound used
            // for saturation below.
            return new Recommendation(0, 0, 1, 0, 0, 0, 0, 0, 0);
        }

        int p10 = percentile(luminanceHistogram, pixelCount, 0.10);
        int p50 = percentile(luminanceHistogram, pixelCount, 0.50);
        int p90 = percentile(luminanceHistogram, pixelCount, 0.90);
        int p98 = percentile(luminanceHistogram, pixelCount, 0.98);
        float median = p50 / 255f;
        // Spread between the 10th and 90th percentiles, floored at 0.02.
        float dynamicRange = Math.max(0.02f, (p90 - p10) / 255f);

        float targetMedian = 0.48f;
        // log2(0.48 / median), with the median and the ratio floored at 0.08. A median of 0.24
        // gives 1.0, so exposure = 0.55, clamped to 0.38.
        float exposurePressure = (float) (Math.log(Math.max(0.08, 0.48 / Math.max(0.08, median))) / Math.log(2.0));
        float exposure = clamp(exposurePressure * 0.55f, -0.38f, 0.38f);
        // A median of 0.6 gives (0.48 - 0.6) * 0.14 = -0.0168.
        float brightness = clamp((targetMedian - median) * 0.14f, -0.08f, 0.08f);
        // A range of 0.4 gives (0.68 - 0.4) * 0.45 = 0.126. Low-range images get more contrast, up
        // to 0.26.
        float contrast = clamp((0.68f - dynamicRange) * 0.45f, -0.12f, 0.26f);
        // Lifts only when the 10th percentile is darker than 34. A p10 of 20 gives 0.14.
        float shadows = p10 < 34 ? clamp((34 - p10) / 100f, 0f, 0.24f) : 0f;
        // A 98th percentile above 238 pulls highlights down; p98 = 251 gives -0.20. Otherwise a
        // 90th percentile below 185 gets a small 0.05 lift.
        float highlights = p98 > 238
            ? -clamp((p98 - 238) / 65f, 0f, 0.20f)
            : (p90 < 185 ? 0.05f : 0f);

        // Average saturation 12 gives 1.04 + 18/300 = 1.10. At 30 or above it stays 1.04.
        float saturation = 1.04f + (float) Math.max(0.0, 30.0 - averageSaturation) / 300f;
        saturation = clamp(saturation, 1f, 1.14f);

        // The divisor is floored at 1 so near-black images cannot blow up the ratios.
        double meanAllChannels = Math.max(1.0, (meanRed + meanGreen + meanBlue) / 3.0);
        float blueYellow = (float) ((meanBlue - meanRed) / meanAllChannels);
        // Positive when blue outweighs red. Blue 110, red 90 and a mean of 100 give 0.2 * 0.20 =
        // 0.04.
        float warmth = clamp(blueYellow * 0.20f, -0.16f, 0.16f);
        float greenBalance = (float) (((meanRed + meanBlue) / 2.0 - meanGreen) / meanAllChannels);
        // Positive when green is below the red/blue average.
        float tint = clamp(greenBalance * 0.14f, -0.12f, 0.12f);
        float sharpness = dynamicRange < 0.55f ? 0.14f : 0.08f;

        return new Recommendation(
            brightness,
            contrast,
            saturation,
            warmth,
            exposure,
            tint,
            highlights,
            shadows,
            sharpness
        );
    }

    private static int percentile(
        int[] histogram,
        long population,
        double percentile
    ) {
        // The target count is ceil(n * p), at least 1. With 1000 pixels and 0.10, the first bin
        // whose running total reaches 100 is returned. If the histogram sums to less than the
        // target, the result is 255.
        long target = Math.max(1, (long) Math.ceil(population * percentile));
        long seen = 0;
        for (int i = 0; i < histogram.length; i++) {
            seen += histogram[i];
            if (seen >= target) return i;
        }
        return 255;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    public static final class Recommendation {
        public final float brightness;
        public final float contrast;
        public final float saturation;
        public final float warmth;
        public final float exposure;
        public final float tint;
        public final float highlights;
        public final float shadows;
        public final float sharpness;

        Recommendation(
            float brightness,
            float contrast,
            float saturation,
            float warmth,
            float exposure,
            float tint,
            float highlights,
            float shadows,
            float sharpness
        ) {
            this.brightness = brightness;
            this.contrast = contrast;
            this.saturation = saturation;
            this.warmth = warmth;
            this.exposure = exposure;
            this.tint = tint;
            this.highlights = highlights;
            this.shadows = shadows;
            this.sharpness = sharpness;
        }
    }
}
