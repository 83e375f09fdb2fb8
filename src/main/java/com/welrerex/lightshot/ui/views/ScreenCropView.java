/*
 * Lets the user drag a crop rectangle over an image. start() sets both the limits and the
 * rectangle to the image area and shows the view. On touch-down, onTouchEvent picks which edges,
 * or the whole rectangle, the drag will move; each later move applies its delta, clamped to the
 * limits. onDraw shades everything outside the rectangle and outlines it. Touch state stays in
 * fields between events, so a move acts only on what the last touch-down chose, and getCropRect()
 * returns a copy rather than the live rectangle.
 */
package com.welrerex.lightshot.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The crop rectangle laid over the editor's image: the area outside it is shaded, an edge or a
 * corner near the finger follows it, a touch inside moves the whole rectangle. It stays within the
 * bounds given to start().
 */
public class ScreenCropView extends View {
    private final RectF crop = new RectF();
    private final RectF bounds = new RectF();
    private final Paint shade = new Paint();
    private final Paint frame = new Paint();
    /**
     * How close a touch must be to an edge, in pixels: 24dp, e.g. 72 px at density 3. Twice this
     * is also the smallest width and height a resize allows.
     */
    private final float grab;
    /**
     * Chosen on ACTION_DOWN and kept for the rest of the gesture; a corner sets one horizontal and
     * one vertical flag.
     */
    private boolean left, top, right, bottom, moveAll;
    /**
     * Previous event position; each ACTION_MOVE applies the difference from it, so the rectangle
     * follows the finger step by step rather than jumping to absolute positions.
     */
    private float lastX, lastY;

    public ScreenCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        grab = 24 * density;
        shade.setColor(0x99000000);
        frame.setColor(Color.WHITE);
        frame.setStyle(Paint.Style.STROKE);
        frame.setStrokeWidth(2 * density);
    }

    /** Shows the view with the rectangle covering all of imageBounds (this view's pixels). */
    public void start(RectF imageBounds) {
        bounds.set(imageBounds);
        crop.set(imageBounds);
        setVisibility(VISIBLE);
        invalidate();
    }

    public RectF getCropRect() {
        return new RectF(crop);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Four bands around the rectangle: full-width strips above and below, then side strips
        // only between crop.top and crop.bottom, so no area is shaded twice.
        canvas.drawRect(0, 0, getWidth(), crop.top, shade);
        canvas.drawRect(0, crop.bottom, getWidth(), getHeight(), shade);
        canvas.drawRect(0, crop.top, crop.left, crop.bottom, shade);
        canvas.drawRect(crop.right, crop.top, getWidth(), crop.bottom, shade);
        canvas.drawRect(crop, frame);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The left and right edges can only be grabbed inside the rectangle's vertical
                // span widened by grab, and top and bottom likewise horizontally; with grab 72 and
                // crop.left 100, any x strictly between 28 and 172 in that span grabs the left
                // edge.
                boolean inY = y > crop.top - grab && y < crop.bottom + grab;
                boolean inX = x > crop.left - grab && x < crop.right + grab;
                left = inY && Math.abs(x - crop.left) < grab;
                // If the rectangle is narrower than two grab widths, which start() allows for
                // small bounds, both edges can be in reach; left wins, and top wins over bottom
                // the same way.
                right = inY && !left && Math.abs(x - crop.right) < grab;
                top = inX && Math.abs(y - crop.top) < grab;
                bottom = inX && !top && Math.abs(y - crop.bottom) < grab;
                // A touch inside the rectangle but away from every edge moves it whole; a touch
                // outside both the edges' reach and the rectangle leaves all flags false, so its
                // moves only redraw.
                moveAll = !(left || right || top || bottom) && crop.contains(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = x - lastX;
                float dy = y - lastY;
                if (moveAll) {
                    // The delta is clamped so the rectangle stays inside bounds without changing
                    // size: with bounds.right 500, crop.right 480 and dx 50, dx becomes 20.
                    dx = Math.max(bounds.left - crop.left, Math.min(dx, bounds.right - crop.right));
                    dy = Math.max(bounds.top - crop.top, Math.min(dy, bounds.bottom - crop.bottom));
                    crop.offset(dx, dy);
                } else {
                    float min = 2 * grab;
                    // Each grabbed edge moves by the delta but stops at bounds and at min from the
                    // opposite edge: left 100, right 300, min 144, dx 80 gives min(180, 156) =
                    // 156.
                    if (left) crop.left = Math.max(bounds.left, Math.min(crop.left + dx, crop.right - min));
                    if (right) crop.right = Math.min(bounds.right, Math.max(crop.right + dx, crop.left + min));
                    if (top) crop.top = Math.max(bounds.top, Math.min(crop.top + dy, crop.bottom - min));
                    if (bottom) crop.bottom = Math.min(bounds.bottom, Math.max(crop.bottom + dy, crop.top + min));
                }
                invalidate();
                break;
        }
        // Stored for every action, ACTION_DOWN included, so the first move measures from the
        // touch-down point.
        lastX = x;
        lastY = y;
        // Returning true for every event keeps the rest of the gesture coming to this view.
        return true;
    }
}
