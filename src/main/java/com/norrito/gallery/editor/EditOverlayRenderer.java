/*
 * Draws a list of annotations directly onto a bitmap, changing its pixels. Annotation coordinates
 * are fractions of the bitmap width and height, so line width, text size and positions scale with
 * the bitmap resolution.
 */
package com.norrito.gallery.editor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;

import java.util.List;

public abstract class EditOverlayRenderer {
    public static void renderInPlace(Bitmap bitmap, List<EditorAnnotation> annotations) {
        if (bitmap == null || annotations == null || annotations.isEmpty()) return;
        Canvas c = new Canvas(bitmap); float w = bitmap.getWidth(), h = bitmap.getHeight();
        // Stroke width is 0.6% of the bitmap width, with a floor of 3 px; for example a 1000 px
        // wide bitmap gets 6 px lines.
        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG); stroke.setColor(Color.WHITE); stroke.setStyle(Paint.Style.STROKE); stroke.setStrokeCap(Paint.Cap.ROUND); stroke.setStrokeJoin(Paint.Join.ROUND); stroke.setStrokeWidth(Math.max(3, w * .006f));
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG); fill.setColor(Color.BLACK); fill.setStyle(Paint.Style.FILL);
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG); text.setColor(Color.WHITE); text.setTextSize(Math.max(24, w * .055f)); text.setShadowLayer(Math.max(2, w * .003f), 0, 1, Color.BLACK);
        // The filter sets antialiasing and bitmap filtering on every paint used with this canvas.
        c.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        for (EditorAnnotation a : annotations) {
            // Null annotations or point lists are skipped rather than failing the whole render.
            if (a == null || a.points == null) continue;
            // Type 1 is a polyline over x,y pairs; a trailing odd value is ignored by the i + 1
            // bound, and at least two points are needed.
            if (a.type == 1 && a.points.size() >= 4) { Path p = new Path(); p.moveTo(a.points.get(0) * w, a.points.get(1) * h); for (int i = 2; i + 1 < a.points.size(); i += 2) p.lineTo(a.points.get(i) * w, a.points.get(i + 1) * h); c.drawPath(p, stroke); }
            else if (a.type == 2 && a.points.size() >= 4) { float l = a.points.get(0) * w, t = a.points.get(1) * h, r = a.points.get(2) * w, b = a.points.get(3) * h; c.drawRect(Math.min(l, r), Math.min(t, b), Math.max(l, r), Math.max(t, b), fill); }
            else if (a.type == 3 && a.points.size() >= 2 && a.text != null) { float x = a.points.get(0) * w, y = a.points.get(1) * h; c.drawText(a.text, x - text.measureText(a.text) / 2, y, text); }
        }
    }
}
