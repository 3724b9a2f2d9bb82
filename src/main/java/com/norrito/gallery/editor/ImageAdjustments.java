/*
 * Builds one ColorMatrix by chaining, in order, exposure with contrast and brightness, then
 * saturation, then warmth and tint offsets, then an optional preset. Each stage acts on the result
 * of the one before through postConcat.
 */
package com.norrito.gallery.editor;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

/** Builds the color matrix filter for the editor's color adjustments and preset filters. */
public abstract class ImageAdjustments {

    public static ColorMatrixColorFilter createColorFilter(float brightness,
                                                          float contrast,
                                                          float saturation,
                                                          float warmth,
                                                          float exposure,
                                                          float tint,
                                                          int filterIndex) {
        ColorMatrix matrix = new ColorMatrix();

        // Exposure is clamped to ±1 stop, giving a 0.5 to 2 multiplier.
        float exposureScale = (float) Math.pow(2d, clamp(exposure));
        float c = clamp(contrast);
        float contrastScale = Math.max(0.1f, 1f + c);
        // Contrast pivots on 128: contrast 0.5 gives scale 1.5 and translate -64, so 128 stays 128
        // while 200 becomes 236; brightness 0.2 adds 51 more, and contrast -1 bottoms out at scale
        // 0.1.
        float translate = (clamp(brightness) * 255f) + (128f * (1f - contrastScale));
        float scale = contrastScale * exposureScale;
        matrix.postConcat(new ColorMatrix(new float[]{
                scale, 0f, 0f, 0f, translate,
                0f, scale, 0f, 0f, translate,
                0f, 0f, scale, 0f, translate,
                0f, 0f, 0f, 1f, 0f
        }));

        ColorMatrix saturationMatrix = new ColorMatrix();
        // Saturation is clamped to 0..2.5, where 1 leaves colors unchanged.
        saturationMatrix.setSaturation(Math.max(0f, Math.min(2.5f, saturation)));
        matrix.postConcat(saturationMatrix);

        float w = clamp(warmth);
        float t = clamp(tint);
        float redLift = (w * 28f) + (t * 24f);
        float blueLift = (-w * 28f) + (t * 24f);
        // Warmth 1 adds 28 to red and takes 28 from blue; tint moves red and blue together by 24
        // per unit, and tint of either sign lowers green by up to 7.2.
        float greenTrim = -Math.abs(t * 24f) * 0.30f;
        matrix.postConcat(new ColorMatrix(new float[]{
                1f, 0f, 0f, 0f, redLift,
                0f, 1f, 0f, 0f, greenTrim,
                0f, 0f, 1f, 0f, blueLift,
                0f, 0f, 0f, 1f, 0f
        }));

        // Presets run last, on top of the user adjustments; indexes outside 1 to 4 add nothing.
        if (filterIndex == 1) {
            ColorMatrix vivid = new ColorMatrix();
            vivid.setSaturation(1.28f);
            matrix.postConcat(vivid);
        } else if (filterIndex == 2) {
            ColorMatrix mono = new ColorMatrix();
            mono.setSaturation(0f);
            matrix.postConcat(mono);
        } else if (filterIndex == 3) {
            matrix.postConcat(new ColorMatrix(new float[]{
                    0.96f, 0f, 0f, 0f, -4f,
                    0f, 1.00f, 0f, 0f, 0f,
                    0f, 0f, 1.06f, 0f, 8f,
                    0f, 0f, 0f, 1f, 0f
            }));
        } else if (filterIndex == 4) {
            matrix.postConcat(new ColorMatrix(new float[]{
                    1.06f, 0f, 0f, 0f, 8f,
                    0f, 1.00f, 0f, 0f, 2f,
                    0f, 0f, 0.95f, 0f, -4f,
                    0f, 0f, 0f, 1f, 0f
            }));
        }

        return new ColorMatrixColorFilter(matrix);
    }

    private static float clamp(float value) {
        return Math.max(-1f, Math.min(1f, value));
    }
}
