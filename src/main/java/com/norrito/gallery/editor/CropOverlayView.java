/*
 * Shows a crop rectangle over an image letterboxed inside the view and lets the user change it by
 * touch or through accessibility services. The selection is held in rect as fractions of the drawn
 * image area, and contentRect() maps those fractions to pixels for drawing, hit testing and node
 * bounds. Touch gestures pick a corner or the whole area on ACTION_DOWN and reshape rect on each
 * ACTION_MOVE. The provider exposes a host node plus five virtual nodes, ids 1 to 4 for the
 * corners and 5 for the area, whose actions change rect through adjustNode() and then announce the
 * change.
 */
package com.norrito.gallery.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import com.norrito.gallery.R;

/**
 * Crop selection overlay with draggable corner handles and accessible virtual nodes for the
 * corners and the selection area.
 */
public final class CropOverlayView extends View {
    private final Paint shade = new Paint(), border = new Paint(Paint.ANTI_ALIAS_FLAG),
            handle = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Selection in normalised image coordinates, where 0 and 1 are the edges of the drawn image,
     * not of the view; the default leaves an 8% margin on each side.
     */
    private final RectF rect = new RectF(0.08f, 0.08f, 0.92f, 0.92f);
    /**
     * Image sizes are kept at least 1 so contentRect() never divides by zero; drag is -1 when no
     * gesture is active, 0 to 3 for the top-left, top-right, bottom-left and bottom-right corners,
     * and 4 when the whole area is being moved.
     */
    private int imageWidth = 1, imageHeight = 1, drag = -1;
    /**
     * Previous pointer position, used only when the whole area is moved, to turn the pointer
     * motion into an offset.
     */
    private float lastX, lastY;
    private final AccessibilityNodeProvider accessibilityProvider = new CropNodeProvider();
    /**
     * Custom accessibility action ids. The host node moves (left, right, up, down: consecutive
     * ids), shrinks and expands the selection; a virtual node moves its corner or the whole area.
     */
    static final int ACTION_MOVE_LEFT = android.R.attr.label, ACTION_MOVE_RIGHT = android.R.attr.icon,
            ACTION_MOVE_UP = android.R.attr.name, ACTION_MOVE_DOWN = android.R.attr.manageSpaceActivity,
            ACTION_SHRINK = android.R.attr.allowClearUserData, ACTION_EXPAND = android.R.attr.permission,
            NODE_MOVE_LEFT = android.R.attr.cacheColorHint, NODE_MOVE_RIGHT = android.R.attr.dial,
            NODE_MOVE_UP = android.R.attr.hand_hour, NODE_MOVE_DOWN = android.R.attr.hand_minute;
    public CropOverlayView(Context c) { super(c); init(); }
    public CropOverlayView(Context c, AttributeSet a) { super(c, a); init(); }
    public CropOverlayView(Context c, AttributeSet a, int s) { super(c, a, s); init(); }
    /**
     * Shared by all three constructors so that paints and accessibility flags are set up the same
     * way whichever constructor inflation calls.
     */
    private void init() {
        shade.setColor(0x99000000); border.setColor(Color.WHITE); border.setStyle(Paint.Style.STROKE); border.setStrokeWidth(3);
        handle.setColor(Color.WHITE); handle.setStyle(Paint.Style.FILL);
        setClickable(true); setFocusable(true);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }
    /**
     * Sizes below 1 are raised to 1; only the aspect ratio matters, because contentRect() rescales
     * the image to fit the view.
     */
    public void setImageDimensions(int width,int height){imageWidth=Math.max(1,width);imageHeight=Math.max(1,height);invalidate();}
    /** Returns the current normalised selection (0..1 within the image). */
    public RectF getSelection(){return new RectF(rect);}
    /** Reset to an 8% margin selection. */
    public void resetSelection(){rect.set(0.08f,0.08f,0.92f,0.92f);invalidate();}
    /**
     * Fits the image inside the view while keeping its aspect ratio, and centres it. Example: view
     * 1000x500 and image 4000x3000 give scale min(0.25, 0.1667) = 0.1667 and a drawn size of about
     * 667x500, so the result is (166.7, 0, 833.3, 500). An empty rect comes back before the view
     * has been laid out.
     */
    private RectF contentRect(){
        float width=getWidth(),height=getHeight(); if(width<=0||height<=0)return new RectF();
        float scale=Math.min(width/imageWidth,height/imageHeight),drawWidth=imageWidth*scale,drawHeight=imageHeight*scale;
        return new RectF((width-drawWidth)/2,(height-drawHeight)/2,(width+drawWidth)/2,(height+drawHeight)/2);
    }
    @Override protected void onDraw(Canvas c){
        // Exits early before layout, when content is empty and the selection could not be mapped
        // to pixels.
        super.onDraw(c);float width=getWidth(),height=getHeight();if(width<=0||height<=0)return;RectF content=contentRect();if(content.isEmpty())return;
        RectF selection=new RectF(content.left+rect.left*content.width(),content.top+rect.top*content.height(),content.left+rect.right*content.width(),content.top+rect.bottom*content.height());
        // The four shade rectangles cover the full view width and height, so the letterbox bars
        // around the image are darkened as well as the image outside the selection.
        c.drawRect(0,0,width,selection.top,shade);c.drawRect(0,selection.bottom,width,height,shade);c.drawRect(0,selection.top,selection.left,selection.bottom,shade);c.drawRect(selection.right,selection.top,width,selection.bottom,shade);
        c.drawRect(selection,border);c.drawCircle(selection.left,selection.top,12,handle);c.drawCircle(selection.right,selection.top,12,handle);c.drawCircle(selection.left,selection.bottom,12,handle);c.drawCircle(selection.right,selection.bottom,12,handle);
    }
    /**
     * Returns the index of the closest corner handle within 56 px (compared as squared distances,
     * so no square root is needed), else 4 if the touch falls inside the selection, else -1;
     * corner indices follow the order of the points array: top-left, top-right, bottom-left,
     * bottom-right.
     */
    private int nearest(float touchX,float touchY){
        RectF content=contentRect();float contentWidth=content.width(),contentHeight=content.height();float[][] points={{content.left+rect.left*contentWidth,content.top+rect.top*contentHeight},{content.left+rect.right*contentWidth,content.top+rect.top*contentHeight},{content.left+rect.left*contentWidth,content.top+rect.bottom*contentHeight},{content.left+rect.right*contentWidth,content.top+rect.bottom*contentHeight}};float best=Float.MAX_VALUE;int index=-1;for(int i=0;i<4;i++){float dx=touchX-points[i][0],dy=touchY-points[i][1],distanceSquared=dx*dx+dy*dy;if(distanceSquared<best&&distanceSquared<56*56){best=distanceSquared;index=i;}}
        RectF selection=new RectF(content.left+rect.left*contentWidth,content.top+rect.top*contentHeight,content.left+rect.right*contentWidth,content.top+rect.bottom*contentHeight);return index<0&&selection.contains(touchX,touchY)?4:index;
    }
    @Override public AccessibilityNodeProvider getAccessibilityNodeProvider(){return accessibilityProvider;}
    /**
     * Does nothing while the view is not shown; otherwise the event carries the virtual id as its
     * source and reaches accessibility services through the parent.
     */
    final void sendVirtualEvent(int virtualId,int action){if(!isShown())return;AccessibilityEvent event=AccessibilityEvent.obtain(action);event.setPackageName(getContext().getPackageName());event.setClassName(CropOverlayView.class.getName());event.setSource(this,virtualId);ViewParent parent=getParent();if(parent!=null)parent.requestSendAccessibilityEvent(this,event);}
    /**
     * Ids 1 to 4 name the corners in the same order as nearest() uses for 0 to 3; any other id, in
     * practice 5, gets the area description.
     */
    final CharSequence nodeDescription(int id){return getContext().getString(id==1?R.string.crop_handle_top_left:id==2?R.string.crop_handle_top_right:id==3?R.string.crop_handle_bottom_left:id==4?R.string.crop_handle_bottom_right:R.string.crop_area);}
    /**
     * Id 5 covers the whole selection in view pixels; a corner id gets an 80x80 square centred on
     * its corner, chosen by collapsing right to left for the left corners and bottom to top for
     * the top corners.
     */
    final Rect nodeBounds(int id){RectF content=contentRect();float left=content.left+rect.left*content.width(),top=content.top+rect.top*content.height(),right=content.left+rect.right*content.width(),bottom=content.top+rect.bottom*content.height();if(id==5)return new Rect(Math.round(left),Math.round(top),Math.round(right),Math.round(bottom));if(id==1||id==3)right=left;if(id==1||id==2)bottom=top;return new Rect(Math.round(right)-40,Math.round(bottom)-40,Math.round(right)+40,Math.round(bottom)+40);}
    /**
     * Id 5 moves the rectangle unchanged and then pushes it back inside 0..1 on each axis. A
     * corner id moves its two edges while keeping them inside 0..1 and at least 0.08 from the
     * opposite edge. Example: left 0.10, right 0.15 and deltaX -0.025 give left = max(0,
     * min(0.075, 0.07)) = 0.07.
     */
    final void adjustNode(int id,float deltaX,float deltaY){if(id==5){rect.offset(deltaX,deltaY);if(rect.left<0)rect.offset(-rect.left,0);if(rect.right>1)rect.offset(1-rect.right,0);if(rect.top<0)rect.offset(0,-rect.top);if(rect.bottom>1)rect.offset(0,1-rect.bottom);return;}if(id==1||id==3)rect.left=Math.max(0,Math.min(rect.left+deltaX,rect.right-0.08f));else rect.right=Math.min(1,Math.max(rect.right+deltaX,rect.left+0.08f));if(id==1||id==2)rect.top=Math.max(0,Math.min(rect.top+deltaY,rect.bottom-0.08f));else rect.bottom=Math.min(1,Math.max(rect.bottom+deltaY,rect.top+0.08f));}
    /**
     * Adds the custom host actions with localised labels; performAccessibilityAction() handles
     * them.
     */
    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info){super.onInitializeAccessibilityNodeInfo(info);info.setClassName(CropOverlayView.class.getName());info.addAction(new AccessibilityNodeInfo.AccessibilityAction(ACTION_MOVE_LEFT,getContext().getString(R.string.crop_move_left)));info.addAction(new AccessibilityNodeInfo.AccessibilityAction(ACTION_MOVE_RIGHT,getContext().getString(R.string.crop_move_right)));info.addAction(new AccessibilityNodeInfo.AccessibilityAction(ACTION_MOVE_UP,getContext().getString(R.string.crop_move_up)));info.addAction(new AccessibilityNodeInfo.AccessibilityAction(ACTION_MOVE_DOWN,getContext().getString(R.string.crop_move_down)));info.addAction(new AccessibilityNodeInfo.AccessibilityAction(ACTION_SHRINK,getContext().getString(R.string.crop_shrink)));info.addAction(new AccessibilityNodeInfo.AccessibilityAction(ACTION_EXPAND,getContext().getString(R.string.crop_expand)));}
    /**
     * Moves shift the whole selection by 0.025 and clamp it back inside 0..1. Shrink insets every
     * side by 0.025 and expand grows it by the same amount; the resize is kept only if the result
     * stays at least 0.08 wide and high and inside 0..1, otherwise nothing changes but true is
     * still returned. Example: the default 0.08..0.92 expands to 0.055..0.945.
     */
    @Override public boolean performAccessibilityAction(int action,Bundle args){if(action>=ACTION_MOVE_LEFT&&action<=ACTION_MOVE_DOWN){final float step=0.025f,deltaX=action==ACTION_MOVE_LEFT?-step:action==ACTION_MOVE_RIGHT?step:0f,deltaY=action==ACTION_MOVE_UP?-step:action==ACTION_MOVE_DOWN?step:0f;rect.offset(deltaX,deltaY);if(rect.left<0)rect.offset(-rect.left,0);if(rect.right>1)rect.offset(1-rect.right,0);if(rect.top<0)rect.offset(0,-rect.top);if(rect.bottom>1)rect.offset(0,1-rect.bottom);changed();return true;}if(action==ACTION_SHRINK||action==ACTION_EXPAND){float delta=action==ACTION_SHRINK?0.025f:-0.025f;RectF resized=new RectF(rect.left+delta,rect.top+delta,rect.right-delta,rect.bottom-delta);if(resized.width()>=0.08f&&resized.height()>=0.08f&&resized.left>=0&&resized.top>=0&&resized.right<=1&&resized.bottom<=1){rect.set(resized);changed();}return true;}return super.performAccessibilityAction(action,args);}
    /**
     * Redraws and speaks the view's content description, so every accessibility change gives
     * spoken feedback.
     */
    final void changed(){invalidate();announceForAccessibility(getContentDescription());}
    @Override public boolean onTouchEvent(MotionEvent e){
        if (!isEnabled()) return false;
        RectF content = contentRect();
        // Raised to at least 1 pixel so the pixel-to-fraction divisions below stay finite before
        // layout.
        float w = Math.max(1f, content.width()), h = Math.max(1f, content.height());
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            drag = nearest(e.getX(), e.getY());
            lastX = e.getX();
            lastY = e.getY();
            // Returning false when the touch is neither near a handle nor inside the selection
            // means the rest of the gesture is not delivered here.
            return drag >= 0;
        }
        if (drag < 0) return false;
        if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Pointer position as a fraction of the image area, clamped so a drag past the image
            // edge stops the corner at the edge.
            float nx = clamp01((e.getX() - content.left) / w);
            float ny = clamp01((e.getY() - content.top) / h);
            if (drag == 0) {
                // Each corner keeps at least 0.08 away from the opposite edge, so the selection
                // cannot collapse or flip.
                rect.left = Math.min(nx, rect.right - 0.08f);
                rect.top = Math.min(ny, rect.bottom - 0.08f);
            } else if (drag == 1) {
                rect.right = Math.max(nx, rect.left + 0.08f);
                rect.top = Math.min(ny, rect.bottom - 0.08f);
            } else if (drag == 2) {
                rect.left = Math.min(nx, rect.right - 0.08f);
                rect.bottom = Math.max(ny, rect.top + 0.08f);
            } else if (drag == 3) {
                rect.right = Math.max(nx, rect.left + 0.08f);
                rect.bottom = Math.max(ny, rect.top + 0.08f);
            } else {
                // Offsets are measured from the previous event rather than from ACTION_DOWN, so
                // lastX and lastY must be updated after every move.
                float dx = (e.getX() - lastX) / w;
                float dy = (e.getY() - lastY) / h;
                // Width and height are captured before the clamping below, so the selection keeps
                // its size after being pushed back inside 0..1.
                float width = rect.width();
                float height = rect.height();
                rect.offset(dx, dy);
                if (rect.left < 0f) rect.offset(-rect.left, 0f);
                if (rect.top < 0f) rect.offset(0f, -rect.top);
                if (rect.right > 1f) rect.offset(1f - rect.right, 0f);
                if (rect.bottom > 1f) rect.offset(0f, 1f - rect.bottom);
                // Restores the right and bottom edges from the saved size after the left and top
                // edges were adjusted. Example: left 0.9 with width 0.3 is pushed back to
                // 0.7..1.0.
                rect.right = rect.left + width;
                rect.bottom = rect.top + height;
            }
            lastX = e.getX();
            lastY = e.getY();
            invalidate();
            return true;
        }
        // Any other action during an active gesture is still consumed; only up or cancel ends the
        // drag.
        if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) drag = -1;
        return true;
    }
    private static float clamp01(float v) { return Math.max(0f, Math.min(1f, v)); }
    /**
     * Builds the host node with five virtual children and sends their actions to the view.
     */
    final class CropNodeProvider extends AccessibilityNodeProvider {
        @Override public AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualId) {
            // The host node reuses onInitializeAccessibilityNodeInfo() so it offers the same
            // custom actions as the plain view.
            if (virtualId == View.NO_ID) {
                AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain(CropOverlayView.this);
                onInitializeAccessibilityNodeInfo(root);
                root.setClassName(CropOverlayView.class.getName());
                root.setPackageName(getContext().getPackageName());
                root.setSource(CropOverlayView.this);
                root.setContentDescription(getContentDescription());
                root.setEnabled(isEnabled());
                root.setFocusable(true);
                for (int id = 1; id <= 5; id++) {
                    root.addChild(CropOverlayView.this, id);
                }
                return root;
            }
            // Only ids 1 to 5 exist; anything else gets null.
            if (virtualId < 1 || virtualId > 5) return null;
            AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
            node.setSource(CropOverlayView.this, virtualId);
            node.setParent(CropOverlayView.this);
            node.setPackageName(getContext().getPackageName());
            node.setClassName("android.widget.Button");
            node.setEnabled(isEnabled());
            node.setFocusable(true);
            node.setVisibleToUser(isShown());
            node.setContentDescription(nodeDescription(virtualId));
            // nodeBounds() returns view-local pixels; the same rect is then shifted by the view's
            // position on screen for the screen bounds.
            Rect bounds = nodeBounds(virtualId);
            node.setBoundsInParent(bounds);
            int[] location = new int[2];
            getLocationOnScreen(location);
            bounds.offset(location[0], location[1]);
            node.setBoundsInScreen(bounds);
            node.addAction(new AccessibilityNodeInfo.AccessibilityAction(NODE_MOVE_LEFT, getContext().getString(R.string.crop_move_left)));
            node.addAction(new AccessibilityNodeInfo.AccessibilityAction(NODE_MOVE_RIGHT, getContext().getString(R.string.crop_move_right)));
            node.addAction(new AccessibilityNodeInfo.AccessibilityAction(NODE_MOVE_UP, getContext().getString(R.string.crop_move_up)));
            node.addAction(new AccessibilityNodeInfo.AccessibilityAction(NODE_MOVE_DOWN, getContext().getString(R.string.crop_move_down)));
            node.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS);
            node.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS);
            return node;
        }
        @Override public boolean performAction(int virtualId, int action, Bundle arguments) {
            // Actions on the host node go to the view itself.
            if (virtualId == View.NO_ID) return performAccessibilityAction(action, arguments);
            if (virtualId < 1 || virtualId > 5) return false;
            // Focus actions are acknowledged by sending the matching focus event for the virtual
            // node; rect is not changed.
            if (action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS || action == AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS) {
                sendVirtualEvent(virtualId, action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS
                        ? AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED
                        : AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
                return true;
            }
            float step = 0.025f;
            float deltaX = action == NODE_MOVE_LEFT ? -step : action == NODE_MOVE_RIGHT ? step : 0f;
            float deltaY = action == NODE_MOVE_UP ? -step : action == NODE_MOVE_DOWN ? step : 0f;
            // Rejects any action other than the four node moves.
            if (deltaX == 0f && deltaY == 0f) return false;
            adjustNode(virtualId, deltaX, deltaY);
            changed();
            // Tells services that this node's bounds changed, after changed() has redrawn the view
            // and announced the new state.
            sendVirtualEvent(virtualId, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
            return true;
        }
    }
}
