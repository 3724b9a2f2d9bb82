/*
 * Serializable annotation with an integer type, a list of point coordinates and optional text;
 * both constructors give each instance its own point list, so the caller can change its list
 * afterwards without affecting it.
 */
package com.norrito.gallery.editor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class EditorAnnotation implements Serializable {
    private static final long serialVersionUID = 1L;

    public final int type;
    public final ArrayList<Float> points;
    public final String text;

    public EditorAnnotation(int type, List<Float> points, String text) {
        this.type = type;
        this.points = new ArrayList<>(points == null ? new ArrayList<>() : points);
        this.text = text;
    }

    /**
     * Copies the point list. Null points become an empty list.
     */
    public EditorAnnotation(EditorAnnotation other) {
        this(other.type, other.points, other.text);
    }
}
