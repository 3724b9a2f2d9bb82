package com.norrito.gallery.editor;

import android.graphics.PointF;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class EditorAnnotation implements Serializable {
    private static final long serialVersionUID = 1L;

    public final int type;
    public final ArrayList<PointF> points;
    public final String text;

    public EditorAnnotation(int type, List<PointF> points, String text) {
        this.type = type;
        this.points = new ArrayList<>(points == null ? new ArrayList<>() : points);
        this.text = text;
    }

    /**
     * Copies the point list, but the mutable PointF objects are shared with the original. Null
     * points become an empty list.
     */
    public EditorAnnotation(EditorAnnotation other) {
        this(other.type, other.points, other.text);
    }
}
