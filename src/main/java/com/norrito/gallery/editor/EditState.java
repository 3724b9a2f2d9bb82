/*
 * Holds one complete set of editor settings: geometry operation codes, crop mode and crop edges,
 * tone and color values, straighten and perspective amounts, vignette, filter index and
 * annotations. The constructor copies both lists, and each annotation individually, so later
 * changes to the caller's lists or to an annotation's point list do not reach this state.
 */
package com.norrito.gallery.editor;

import java.util.ArrayList;
import java.util.List;

public final class EditState {
    public final ArrayList<Integer> operations;
    public final int cropMode;
    public final float cropLeft;
    public final float cropTop;
    public final float cropRight;
    public final float cropBottom;
    public final float brightness;
    public final float contrast;
    public final float saturation;
    public final float warmth;
    public final float exposure;
    public final float tint;
    public final float highlights;
    public final float shadows;
    public final float sharpness;
    public final float straighten;
    public final float perspectiveX;
    public final float perspectiveY;
    public final float vignette;
    public final int filter;
    public final ArrayList<EditorAnnotation> annotations;

    public EditState(List<Integer> operations,
              int cropMode,
              float cropLeft,
              float cropTop,
              float cropRight,
              float cropBottom,
              float brightness,
              float contrast,
              float saturation,
              float warmth,
              float exposure,
              float tint,
              float highlights,
              float shadows,
              float sharpness,
              float straighten,
              float perspectiveX,
              float perspectiveY,
              float vignette,
              int filter,
              List<EditorAnnotation> annotations) {
        // operations must not be null, since the ArrayList copy constructor throws on null;
        // annotations may be null and then gives an empty list.
        this.operations = new ArrayList<>(operations);
        this.cropMode = cropMode;
        this.cropLeft = cropLeft;
        this.cropTop = cropTop;
        this.cropRight = cropRight;
        this.cropBottom = cropBottom;
        this.brightness = brightness;
        this.contrast = contrast;
        this.saturation = saturation;
        this.warmth = warmth;
        this.exposure = exposure;
        this.tint = tint;
        this.highlights = highlights;
        this.shadows = shadows;
        this.sharpness = sharpness;
        this.straighten = straighten;
        this.perspectiveX = perspectiveX;
        this.perspectiveY = perspectiveY;
        this.vignette = vignette;
        this.filter = filter;
        this.annotations = new ArrayList<>();
        if (annotations != null) {
            // Each annotation goes through the copy constructor, which gives it its own points
            // list; a null element throws there.
            for (EditorAnnotation annotation : annotations) this.annotations.add(new EditorAnnotation(annotation));
        }
    }
}
