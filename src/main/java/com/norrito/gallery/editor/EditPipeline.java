/*
 * Renders an edited copy of a bitmap in one pass. Rotations, flips, straightening, perspective and
 * the crop offset are folded into a single Matrix, and the source is drawn through it with an
 * optional color-matrix filter. Per-pixel highlight/shadow and sharpen passes then run over the
 * result, and a vignette is laid on top. Each geometry step reads currentWidth and currentHeight
 * as the previous step left them, so the order of steps fixes the output size. When the source has
 * a gain map and no tonal edit was made, render calls itself on the gain map with neutral tone
 * values so it gets the same geometry.
 */
package com.norrito.gallery.editor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Gainmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.List;

public abstract class EditPipeline {

    public static Bitmap render(Bitmap source,
                                List<Integer> operations,
                                float cropAspectRatio,
                                RectF cropRect,
                                float straightenDegrees,
                                float perspectiveX,
                                float perspectiveY,
                                float brightness,
                                float contrast,
                                float saturation,
                                float warmth,
                                float exposure,
                                float tint,
                                float highlights,
                                float shadows,
                                float sharpness,
                                float vignette,
                                int filterIndex) {
        if (source == null) throw new IllegalArgumentException("source == null");
        int currentWidth = source.getWidth();
        int currentHeight = source.getHeight();
        // Collects every geometry step; postConcat applies each new step after those already in
        // it, so the steps act in the order they are added and the crop translate must stay last.
        Matrix matrix = new Matrix();

        if (operations != null) {
            for (Integer operation : operations) {
                // Null entries are skipped, and codes other than 1 to 3 build a matrix that is
                // never used, so they change nothing.
                if (operation == null) continue;
                Matrix next = new Matrix();
                // 1 = rotate left, 2 = rotate right, 3 = horizontal flip
                if (operation == 1 || operation == 2) {
                    float degrees = operation == 1 ? -90f : 90f;
                    next.setRotate(degrees);
                    RectF bounds = new RectF(0, 0, currentWidth, currentHeight);
                    // Rotating about the origin pushes the image into negative coordinates, and
                    // the mapped bounds give the offset that moves it back: 400x300 turned right
                    // maps to x -300..0, y 0..400, so it shifts by 300 and becomes 300x400.
                    next.mapRect(bounds);
                    next.postTranslate(-bounds.left, -bounds.top);
                    matrix.postConcat(next);
                    currentWidth = Math.max(1, Math.round(bounds.width()));
                    currentHeight = Math.max(1, Math.round(bounds.height()));
                } else if (operation == 3) {
                    next.setScale(-1f, 1f);
                    // Scaling x by -1 mirrors the image into -width..0, and translating by the
                    // current width brings it back to 0..width; the size is unchanged.
                    next.postTranslate(currentWidth, 0f);
                    matrix.postConcat(next);
                }
            }
        }

        if (Math.abs(straightenDegrees) > 0.01f) {
            Matrix rotate = new Matrix();
            // Rotates about the current centre, then grows the canvas to the rotated bounding box
            // so nothing is cut off: 100x100 at 45 degrees becomes 141x141 with transparent
            // corners.
            rotate.setRotate(straightenDegrees, currentWidth / 2f, currentHeight / 2f);
            RectF rotated = new RectF(0, 0, currentWidth, currentHeight);
            rotate.mapRect(rotated);
            rotate.postTranslate(-rotated.left, -rotated.top);
            matrix.postConcat(rotate);
            currentWidth = Math.max(1, Math.round(rotated.width()));
            currentHeight = Math.max(1, Math.round(rotated.height()));
        }

        if (Math.abs(perspectiveX) > 0.001f || Math.abs(perspectiveY) > 0.001f) {
            // Each axis is clamped to ±0.2 and scaled by 0.22 of its side, so a corner moves at
            // most 4.4% of that side: 0.2 on a 1000-pixel width gives 44 pixels.
            float px = clamp(perspectiveX, -0.2f, 0.2f);
            float py = clamp(perspectiveY, -0.2f, 0.2f);
            Matrix perspective = new Matrix();
            float warp = 0.22f;
            float dx = Math.abs(px) * currentWidth * warp;
            float dy = Math.abs(py) * currentHeight * warp;
            // Corners are x,y pairs in the order top-left, top-right, bottom-right, bottom-left;
            // only dst is moved.
            float[] src = new float[]{0, 0, currentWidth, 0, currentWidth, currentHeight, 0, currentHeight};
            float[] dst = new float[]{0, 0, currentWidth, 0, currentWidth, currentHeight, 0, currentHeight};
            // Positive x spreads the top corners outward and negative x the bottom ones; positive
            // y spreads the left corners vertically and negative y the right ones. The size is not
            // enlarged, so corners pushed outside are cut off by the output bounds.
            if (px > 0f) {
                dst[0] -= dx; dst[2] += dx;
            } else if (px < 0f) {
                dst[6] -= dx; dst[4] += dx;
            }
            if (py > 0f) {
                dst[1] -= dy; dst[7] += dy;
            } else if (py < 0f) {
                dst[3] -= dy; dst[5] += dy;
            }
            // setPolyToPoly returns false when it cannot build the mapping, and the perspective
            // step is then left out.
            if (perspective.setPolyToPoly(src, 0, dst, 0, 4)) {
                matrix.postConcat(perspective);
            }
        }

        int cropLeft = 0;
        int cropTop = 0;
        int outerRight = currentWidth;
        int outerBottom = currentHeight;
        // An explicit crop rect wins over cropAspectRatio. It is given in 0..1 fractions of the size
        // after all geometry steps, and each edge is clamped so at least one pixel remains.
        if (cropRect != null && !isFullCrop(cropRect)) {
            // Fractions round to pixels, and each far edge stays at least one pixel past its near
            // edge: left and right both 0.5 on a 1000-pixel width give 500 and 501, a one-pixel
            // column.
            cropLeft = Math.max(0, Math.min(currentWidth - 1, Math.round(clamp(cropRect.left, 0f, 1f) * currentWidth)));
            cropTop = Math.max(0, Math.min(currentHeight - 1, Math.round(clamp(cropRect.top, 0f, 1f) * currentHeight)));
            outerRight = Math.max(cropLeft + 1, Math.min(currentWidth, Math.round(clamp(cropRect.right, 0f, 1f) * currentWidth)));
            outerBottom = Math.max(cropTop + 1, Math.min(currentHeight, Math.round(clamp(cropRect.bottom, 0f, 1f) * currentHeight)));
        } else if (cropAspectRatio > 0f) {
            // Centres the largest box of the requested ratio: 4000x3000 at ratio 1 keeps x
            // 500..3500; an equal ratio crops nothing.
            float current = currentWidth / (float) currentHeight;
            if (current > cropAspectRatio) {
                int targetWidth = Math.max(1, Math.round(currentHeight * cropAspectRatio));
                cropLeft = (currentWidth - targetWidth) / 2;
                outerRight = cropLeft + targetWidth;
            } else if (current < cropAspectRatio) {
                int targetHeight = Math.max(1, Math.round(currentWidth / cropAspectRatio));
                cropTop = (currentHeight - targetHeight) / 2;
                outerBottom = cropTop + targetHeight;
            }
        }

        int outputWidth = Math.max(1, outerRight - cropLeft);
        int outputHeight = Math.max(1, outerBottom - cropTop);
        // Moves the crop's top-left to the origin; whatever falls outside the output size is not
        // drawn.
        matrix.postTranslate(-cropLeft, -cropTop);

        Bitmap output = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
        // Straightening leaves the corners transparent, so the output keeps its alpha then.
        output.setHasAlpha(source.hasAlpha() || Math.abs(straightenDegrees) > 0.01f);
        Canvas canvas = new Canvas(output);
        // FILTER_BITMAP smooths sampling when the matrix rotates or warps the source.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        // The filter is only built when some color value is off neutral; the same flag later
        // decides whether the gain map can be kept.
        boolean neutralColor = neutralColor(brightness, contrast, saturation, warmth, exposure, tint, filterIndex);
        if (!neutralColor) {
            paint.setColorFilter(ImageAdjustments.createColorFilter(brightness, contrast, saturation, warmth, exposure, tint, filterIndex));
        }
        canvas.drawBitmap(source, matrix, paint);
        // Both passes work on the transformed, color-filtered output, so they see only cropped
        // pixels and the adjusted tones.
        applyHighlightsShadowsInPlace(output, highlights, shadows);
        applySharpenInPlace(output, sharpness);

        float vignetteAmount = clamp(vignette, 0f, 1f);
        if (vignetteAmount > 0.001f) {
            float cx = outputWidth / 2f;
            float cy = outputHeight / 2f;
            float radius = (float) Math.hypot(cx, cy);
            // Black reaches alpha round(190 × amount) at the corners, for example 95 at amount
            // 0.5, fading to clear at 52% of the half-diagonal; it is drawn after sharpening, so
            // sharpening never acts on it.
            int edge = Math.min(210, Math.round(190f * vignetteAmount));
            RadialGradient gradient = new RadialGradient(cx, cy, radius,
                    new int[]{Color.TRANSPARENT, Color.TRANSPARENT, Color.argb(edge, 0, 0, 0)},
                    new float[]{0f, 0.52f, 1f}, Shader.TileMode.CLAMP);
            Paint vignettePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            vignettePaint.setShader(gradient);
            canvas.drawRect(0, 0, outputWidth, outputHeight, vignettePaint);
        }

        // The gain map is only carried over when no tonal edits were applied.
        if (source.hasGainmap() && neutralColor && Math.abs(highlights) < 0.001f && Math.abs(shadows) < 0.001f
                && Math.abs(sharpness) < 0.001f && vignetteAmount <= 0.001f) {
            Bitmap gainmap = null;
            try {
                gainmap = source.getGainmap().getGainmapContents();
                // Saturation 1 and zeros elsewhere make the recursive call neutral in tone, so the
                // gain map only gets the same geometry and relative crop.
                Bitmap editedGainmap = render(gainmap, operations, cropAspectRatio, cropRect, straightenDegrees, perspectiveX, perspectiveY,
                        0f, 0f, 1f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0);
                // The new Gainmap takes its metadata from the source's gain map and the
                // transformed bitmap as its contents.
                output.setGainmap(new Gainmap(source.getGainmap(), editedGainmap));
            } catch (Exception ignored) {
                // A failed gain-map transform must not prevent preserving the edited SDR result.
            }
        }
        return output;
    }

    /**
     * Shifts all three channels of each pixel by the same luma-weighted amount, row by row with
     * one reused buffer, keeping alpha; highlights weigh by luma squared and shadows by (1-luma)
     * squared.
     */
    private static void applyHighlightsShadowsInPlace(Bitmap bitmap, float highlights, float shadows) {
        highlights = clamp(highlights, -1f, 1f);
        shadows = clamp(shadows, -1f, 1f);
        if (Math.abs(highlights) < 0.001f && Math.abs(shadows) < 0.001f) return;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int argb = row[x];
                int alpha = Color.alpha(argb);
                int red = Color.red(argb);
                int green = Color.green(argb);
                int blue = Color.blue(argb);
                // Rec. 709 luma weights give 0 for black and 1 for white.
                float luma = (0.2126f * red + 0.7152f * green + 0.0722f * blue) / 255f;
                float highlightMask = luma * luma;
                float shadowMask = (1f - luma) * (1f - luma);
                // Highlights 1 on mid-gray 128 (luma about 0.5) add about 0.25 × 80 = 20; shadows
                // 1 on black add 95.
                float delta = (highlights * highlightMask * 80f) + (shadows * shadowMask * 95f);
                // Darkening is scaled down: highlights -1 on white gives -80 × 0.82 = -65.6, so
                // 255 becomes 189.
                if (delta < 0f) delta *= 0.82f;
                row[x] = Color.argb(alpha, clamp255(Math.round(red + delta)), clamp255(Math.round(green + delta)), clamp255(Math.round(blue + delta)));
            }
            bitmap.setPixels(row, 0, width, 0, y, width, 1);
        }
    }

    /**
     * Unsharp mask against a four-neighbour blur at up to 0.65 strength; the one-pixel border
     * stays as it was, and images under 3x3 are skipped.
     */
    private static void applySharpenInPlace(Bitmap bitmap, float sharpness) {
        sharpness = clamp(sharpness, 0f, 1f) * 0.65f;
        if (sharpness < 0.001f || bitmap.getWidth() < 3 || bitmap.getHeight() < 3) return;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] above = new int[width];
        int[] center = new int[width];
        int[] below = new int[width];
        int[] out = new int[width];
        // Three row buffers slide down the image. Row y is written only after row y+1 is read, and
        // center still holds row y's original values when it becomes above, so every pixel is
        // computed from unsharpened neighbours.
        bitmap.getPixels(above, 0, width, 0, 0, width, 1);
        bitmap.getPixels(center, 0, width, 0, 1, width, 1);
        for (int y = 1; y < height - 1; y++) {
            bitmap.getPixels(below, 0, width, 0, y + 1, width, 1);
            out[0] = center[0];
            out[width - 1] = center[width - 1];
            for (int x = 1; x < width - 1; x++) {
                int c = center[x];
                int l = center[x - 1];
                int r = center[x + 1];
                int u = above[x];
                int d = below[x];
                int red = unsharp(Color.red(c), Color.red(l), Color.red(r), Color.red(u), Color.red(d), sharpness);
                int green = unsharp(Color.green(c), Color.green(l), Color.green(r), Color.green(u), Color.green(d), sharpness);
                int blue = unsharp(Color.blue(c), Color.blue(l), Color.blue(r), Color.blue(u), Color.blue(d), sharpness);
                out[x] = Color.argb(Color.alpha(c), red, green, blue);
            }
            bitmap.setPixels(out, 0, width, 0, y, width, 1);
            int[] shift = above; above = center; center = below; below = shift;
        }
    }

    /**
     * Pushes the centre away from the mean of its four neighbours: c 200, neighbours 100, strength
     * 0.65 gives 265, clamped to 255.
     */
    private static int unsharp(int c, int l, int r, int u, int d, float strength) {
        float blur = (l + r + u + d) / 4f;
        return clamp255(Math.round(c + ((c - blur) * strength)));
    }

    /**
     * Neutral means saturation 1, filter 0 and every other value within 0.001 of zero.
     */
    private static boolean neutralColor(float brightness, float contrast, float saturation, float warmth, float exposure, float tint, int filterIndex) {
        return Math.abs(brightness) < 0.001f && Math.abs(contrast) < 0.001f && Math.abs(saturation - 1f) < 0.001f
                && Math.abs(warmth) < 0.001f && Math.abs(exposure) < 0.001f && Math.abs(tint) < 0.001f
                && filterIndex == 0;
    }

    /**
     * A null rect, or one within 0.001 of the full 0..1 square, counts as no crop, which lets
     * cropAspectRatio apply.
     */
    private static boolean isFullCrop(RectF crop) {
        return crop == null || (crop.left <= 0.001f && crop.top <= 0.001f && crop.right >= 0.999f && crop.bottom >= 0.999f);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static int clamp255(int value) { return Math.max(0, Math.min(255, value)); }
}
