/*
 * Lets the user draw pen strokes, drag redaction boxes and place text over an image letterboxed
 * inside this view. Touch points are mapped through contentRect() into 0..1 coordinates, gathered
 * in the active list during a gesture, and committed to annotations on up or cancel. onDraw maps
 * every stored point back to pixels, so annotations follow any resize. The same list backs a
 * virtual accessibility tree: each annotation is a child node with a remove action, and the host
 * node has actions to add a box or text. Listener start/end calls bracket every change made by
 * touch or accessibility.
 */
package com.norrito.gallery.editor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import com.norrito.gallery.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Touch overlay used by the editor. Annotation points are stored as
 * coordinates normalized to the displayed image bounds. Redaction is drawn as
 * a solid box.
 */
public final class AnnotationOverlayView extends View {
    /**
     * Start and end are called in pairs around each user change, and a touch start fires only when
     * ACTION_DOWN lands on the image. setAnnotations, clearAnnotations and a direct
     * addCenteredText call fire neither.
     */
    public interface Listener {
        void onAnnotationActionStart();
        void onAnnotationActionEnd();
    }

    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint redactionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArrayList<EditorAnnotation> annotations = new ArrayList<>();
    /**
     * Flat x,y pairs of the gesture in progress, normalized to 0..1. It is empty when no gesture
     * is running.
     */
    private final ArrayList<Float> active = new ArrayList<>();
    private Listener listener;
    // 0 = none, 1 = pen, 2 = redaction box, 3 = text
    private int mode = 0;
    /**
     * Starting at 1 and clamping in setImageDimensions keeps the divisions in contentRect away
     * from zero.
     */
    private int imageWidth = 1;
    private int imageHeight = 1;
    private final AccessibilityNodeProvider accessibilityProvider = new AnnotationNodeProvider(this);

    public AnnotationOverlayView(Context context) {
        super(context);
        init();
    }

    public AnnotationOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AnnotationOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setClickable(true);
        setFocusable(true);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        redactionPaint.setColor(Color.BLACK);
        redactionPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setShadowLayer(4f, 0f, 1f, Color.BLACK);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Changing the mode drops any gesture in progress.
     */
    public void setMode(int mode) {
        this.mode = mode;
        active.clear();
        invalidate();
    }

    public void setImageDimensions(int width, int height) {
        imageWidth = Math.max(1, width);
        imageHeight = Math.max(1, height);
        invalidate();
    }

    public List<EditorAnnotation> getAnnotations() {
        ArrayList<EditorAnnotation> copy = new ArrayList<>();
        // Each element is rebuilt through EditorAnnotation's constructor into a new list, so
        // callers never hold this view's own list.
        for (EditorAnnotation annotation : annotations) copy.add(new EditorAnnotation(annotation));
        return copy;
    }

    /**
     * Null input just clears. Any gesture in progress is dropped as well.
     */
    public void setAnnotations(List<EditorAnnotation> input) {
        annotations.clear();
        if (input != null) {
            for (EditorAnnotation annotation : input) annotations.add(new EditorAnnotation(annotation));
        }
        active.clear();
        invalidate();
    }

    public void clearAnnotations() {
        annotations.clear();
        active.clear();
        invalidate();
    }

    public void addCenteredText(String text) {
        if (text == null || text.trim().isEmpty()) return;
        // Type 3 with one point at the center of the image; the trimmed text is stored.
        annotations.add(new EditorAnnotation(
            3,
            Arrays.asList(0.5f, 0.5f),
            text.trim()
        ));
        invalidate();
    }

    /**
     * Fit-center letterbox. For a 1000x800 view and a 4000x3000 image, scale = min(0.25, 0.267) =
     * 0.25, giving 1000x750 at left 0, top 25. An unmeasured view yields an empty rect.
     */
    private RectF contentRect() {
        float width = getWidth();
        float height = getHeight();
        if (width <= 0f || height <= 0f) return new RectF();
        float scale = Math.min(width / imageWidth, height / imageHeight);
        float renderedW = imageWidth * scale;
        float renderedH = imageHeight * scale;
        float left = (width - renderedW) / 2f;
        float top = (height - renderedH) / 2f;
        return new RectF(left, top, left + renderedW, top + renderedH);
    }

    private float nx(float x, RectF rect) {
        // Clamped to 0..1, so points outside the image pin to its edge. The divisor is floored at
        // 1 pixel.
        return Math.max(0f, Math.min(1f, (x - rect.left) / Math.max(1f, rect.width())));
    }

    private float ny(float y, RectF rect) {
        return Math.max(0f, Math.min(1f, (y - rect.top) / Math.max(1f, rect.height())));
    }

    @Override
    public AccessibilityNodeProvider getAccessibilityNodeProvider() {
        return accessibilityProvider;
    }

    CharSequence annotationDescription(EditorAnnotation annotation, int index) {
        // Type 2 is a redaction, type 3 is text, and every other type is described as a drawing.
        int resource = annotation.type == 2
            ? R.string.accessibility_redaction_item
            : (annotation.type == 3
            ? R.string.accessibility_text_item
            : R.string.accessibility_drawing_item);
        // Items are numbered from 1 for spoken descriptions.
        return getContext().getString(resource, index + 1);
    }

    Rect annotationBounds(EditorAnnotation annotation) {
        RectF content = contentRect();
        if (annotation.points == null || annotation.points.isEmpty()) return new Rect();
        float minX = 1f;
        float minY = 1f;
        float maxX = 0f;
        float maxY = 0f;
        // Scans x,y pairs and ignores a trailing unpaired value. Min starts at 1 and max at 0, so
        // any real point replaces them.
        for (int i = 0; i + 1 < annotation.points.size(); i += 2) {
            float x = annotation.points.get(i);
            float y = annotation.points.get(i + 1);
            minX = Math.min(minX, x); maxX = Math.max(maxX, x);
            minY = Math.min(minY, y); maxY = Math.max(maxY, y);
        }
        if (annotation.type == 3) {
            // A text anchor is a single point: horizontal center and baseline. The box is padded
            // 0.12 on each side, 0.08 above and 0.04 below, because glyphs sit mostly above the
            // baseline.
            minX -= 0.12f; maxX += 0.12f; minY -= 0.08f; maxY += 0.04f;
        }
        // Clamped to 0..1 after padding, then mapped into view pixels.
        return new Rect(
            Math.round(content.left + Math.max(0f, minX) * content.width()),
            Math.round(content.top + Math.max(0f, minY) * content.height()),
            Math.round(content.left + Math.min(1f, maxX) * content.width()),
            Math.round(content.top + Math.min(1f, maxY) * content.height())
        );
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // The two custom action ids here must match the ones checked in
        // performAccessibilityAction.
        info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
            16846849,
            getContext().getString(R.string.accessibility_add_redaction)
        ));
        info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
            16846850,
            getContext().getString(R.string.accessibility_add_text)
        ));
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
        // Add redaction box
        if (action == 16846849) {
            if (listener != null) listener.onAnnotationActionStart();
            // Fixed box in the middle of the image, from 35% to 65% across and 42% to 58% down.
            annotations.add(new EditorAnnotation(
                2,
                Arrays.asList(0.35f, 0.42f, 0.65f, 0.58f),
                null
            ));
            invalidate();
            if (listener != null) listener.onAnnotationActionEnd();
            return true;
        }
        // Add text
        if (action == 16846850) {
            if (listener != null) listener.onAnnotationActionStart();
            // addCenteredText itself does not notify, so the start/end pair is sent here.
            addCenteredText("Text");
            if (listener != null) listener.onAnnotationActionEnd();
            return true;
        }
        return super.performAccessibilityAction(action, arguments);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false in mode 0 or when disabled lets touches pass to views underneath.
        if (!isEnabled() || mode == 0) return false;
        RectF content = contentRect();
        if (content.isEmpty()) return false;

        // Clamped coordinates let a drag that leaves the image keep tracking along its edge.
        float x = Math.max(content.left, Math.min(content.right, event.getX()));
        float y = Math.max(content.top, Math.min(content.bottom, event.getY()));

        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A gesture may only begin on the image. When it is refused, active stays empty, and
            // later events are refused at the isEmpty check.
            if (!content.contains(event.getX(), event.getY())) return false;
            active.clear();
            active.add(nx(x, content));
            active.add(ny(y, content));
            if (listener != null) listener.onAnnotationActionStart();
            invalidate();
            return true;
        }

        if (active.isEmpty()) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            if (mode == 1) {
                active.add(nx(x, content));
                active.add(ny(y, content));
            } else if (mode == 2) {
                // Keep the start corner and replace the opposite corner
                while (active.size() > 2) active.remove(active.size() - 1);
                active.add(nx(x, content));
                active.add(ny(y, content));
            }
            invalidate();
            return true;
        }

        if (event.getActionMasked() == MotionEvent.ACTION_UP
            || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // Size 4 means at least two x,y pairs. A pen tap without movement, or a box with no
            // drag, is discarded. Cancel commits just like up, and no other mode commits anything.
            if (mode == 1 && active.size() >= 4) {
                annotations.add(new EditorAnnotation(1, active, null));
            } else if (mode == 2 && active.size() >= 4) {
                annotations.add(new EditorAnnotation(2, active, null));
            }
            active.clear();
            invalidate();
            if (listener != null) listener.onAnnotationActionEnd();
            return true;
        }
        // Other actions, such as extra pointers, are consumed so the gesture continues.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF content = contentRect();
        if (content.isEmpty()) return;
        // Stroke width is 0.6% of the rendered image width, at least 3 px; a 1000 px wide image
        // gives 6 px. Text is 5.5% of that width, at least 24 px, so 55 px.
        strokePaint.setStrokeWidth(Math.max(3f, content.width() * 0.006f));
        textPaint.setTextSize(Math.max(24f, content.width() * 0.055f));
        for (EditorAnnotation annotation : annotations) drawAnnotation(canvas, content, annotation);
        if (!active.isEmpty()) {
            // A gesture in progress is previewed as a pen stroke in pen mode and as a box
            // otherwise.
            int type = mode == 1 ? 1 : 2;
            drawAnnotation(canvas, content, new EditorAnnotation(type, active, null));
        }
    }

    private void drawAnnotation(
        Canvas canvas,
        RectF content,
        EditorAnnotation annotation
    ) {
        if (annotation == null || annotation.points == null) return;
        if (annotation.type == 1 && annotation.points.size() >= 4) {
            Path path = new Path();
            path.moveTo(
                content.left + annotation.points.get(0) * content.width(),
                content.top + annotation.points.get(1) * content.height()
            );
            for (int i = 2; i + 1 < annotation.points.size(); i += 2) {
                path.lineTo(
                    content.left + annotation.points.get(i) * content.width(),
                    content.top + annotation.points.get(i + 1) * content.height()
                );
            }
            canvas.drawPath(path, strokePaint);
        } else if (annotation.type == 2
            && annotation.points.size() >= 4) {
            float left = content.left + annotation.points.get(0) * content.width();
            float top = content.top + annotation.points.get(1) * content.height();
            float right = content.left + annotation.points.get(2) * content.width();
            float bottom = content.top + annotation.points.get(3) * content.height();
            // min/max ordering lets the box be dragged in any direction from its first corner.
            canvas.drawRect(Math.min(left, right), Math.min(top, bottom),
                Math.max(left, right), Math.max(top, bottom), redactionPaint);
        } else if (annotation.type == 3
            && annotation.points.size() >= 2
            && annotation.text != null) {
            float x = content.left + annotation.points.get(0) * content.width();
            float y = content.top + annotation.points.get(1) * content.height();
            float width = textPaint.measureText(annotation.text);
            // The text is centered horizontally on the anchor, and the anchor's y is the baseline.
            canvas.drawText(annotation.text, x - width / 2f, y, textPaint);
        }
    }

    /** Exposes each annotation as a virtual accessibility child. */
    static final class AnnotationNodeProvider extends AccessibilityNodeProvider {
        final AnnotationOverlayView overlay;

        AnnotationNodeProvider(AnnotationOverlayView overlay) {
            this.overlay = overlay;
        }

        @Override
        public AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId) {
            // NO_ID asks for the host node. Its children get virtual ids equal to list index + 1,
            // and the host node carries the add actions.
            if (virtualViewId == View.NO_ID) {
                AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain(overlay);
                overlay.onInitializeAccessibilityNodeInfo(root);
                root.setSource(overlay);
                root.setPackageName(overlay.getContext().getPackageName());
                root.setClassName(AnnotationOverlayView.class.getName());
                for (int i = 0; i < overlay.annotations.size(); i++) {
                    root.addChild(overlay, i + 1);
                }
                return root;
            }

            int index = virtualViewId - 1;
            // Ids are positions, so after a removal the remaining annotations shift down by one
            // id. A stale id past the end gets null.
            if (index < 0 || index >= overlay.annotations.size()) return null;
            EditorAnnotation annotation = overlay.annotations.get(index);
            AccessibilityNodeInfo child = AccessibilityNodeInfo.obtain();
            child.setSource(overlay, virtualViewId);
            child.setParent(overlay);
            child.setPackageName(overlay.getContext().getPackageName());
            child.setClassName(View.class.getName());
            child.setFocusable(true);
            child.setVisibleToUser(overlay.isShown());
            child.setEnabled(overlay.isEnabled());
            child.setContentDescription(overlay.annotationDescription(annotation, index));
            // annotationBounds gives view-relative pixels. The same Rect is then shifted by the
            // view's screen position for the screen bounds.
            Rect bounds = overlay.annotationBounds(annotation);
            child.setBoundsInParent(bounds);
            int[] location = new int[2];
            overlay.getLocationOnScreen(location);
            bounds.offset(location[0], location[1]);
            child.setBoundsInScreen(bounds);
            child.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                16850945,
                overlay.getContext().getString(R.string.accessibility_remove_annotation)
            ));
            return child;
        }

        @Override
        public boolean performAction(int virtualViewId, int action, Bundle arguments) {
            // Actions on the host node go to the view itself.
            if (virtualViewId == View.NO_ID) return overlay.performAccessibilityAction(action, arguments);
            // Removal is the only child action; anything else, or an out-of-range id, returns
            // false.
            int index = virtualViewId - 1;
            // Remove annotation
            if (index >= 0 && index < overlay.annotations.size()
                && action == 16850945) {
                if (overlay.listener != null) overlay.listener.onAnnotationActionStart();
                overlay.annotations.remove(index);
                overlay.invalidate();
                if (overlay.listener != null) overlay.listener.onAnnotationActionEnd();
                return true;
            }
            return false;
        }
    }
}
