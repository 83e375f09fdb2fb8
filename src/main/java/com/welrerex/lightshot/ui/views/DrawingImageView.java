package com.welrerex.lightshot.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.welrerex.lightshot.models.DrawingImage;
import com.welrerex.lightshot.models.drawing.objects.BaseDrawingObject;
import com.welrerex.lightshot.models.drawing.objects.TextDrawingObject;
import com.welrerex.lightshot.utils.DrawerUtils;

/**
 * Shows the editor's bitmap through a zoom and pan matrix and draws DrawerUtils' layers over it.
 * Layers keep their points in the shown bitmap's pixels (DrawingImage.calculatePoint), so the
 * canvas is drawn through the same matrix. While a brush is set a touch goes to a new layer of
 * that brush (a text layer is moved instead); otherwise one finger pans and two fingers zoom.
 */
public class DrawingImageView extends View {
    /** Zoom is kept between the fitted size and this many times it. */
    private static final float MAX_ZOOM = 5f;

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private Bitmap bitmap;
    private float fitScale = 1f;
    private boolean paintEnabled = true;
    private boolean drawingGesture;
    private float lastX, lastY;
    private Runnable onLayerChanged;

    public DrawingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                float factor = Math.max(fitScale / scale, Math.min(detector.getScaleFactor(), fitScale * MAX_ZOOM / scale));
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                invalidate();
                return true;
            }
        });
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        fitImage();
        invalidate();
    }

    public Bitmap getImageBitmap() {
        return bitmap;
    }

    /** Screen matrix: bitmap pixels to this view's pixels. */
    public Matrix getDrawMatrix() {
        return new Matrix(matrix);
    }

    /** The shown bitmap's bounds in this view's pixels. */
    public RectF getImageBounds() {
        RectF bounds = new RectF(0, 0, bitmap == null ? 0 : bitmap.getWidth(), bitmap == null ? 0 : bitmap.getHeight());
        matrix.mapRect(bounds);
        return bounds;
    }

    public void setPaintEnabled(boolean paintEnabled) {
        this.paintEnabled = paintEnabled;
    }

    /** Run after a layer was drawn, so the host can update undo and redo. */
    public void setOnLayerChanged(Runnable onLayerChanged) {
        this.onLayerChanged = onLayerChanged;
    }

    public float getScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    // centres the whole bitmap in the view
    private void fitImage() {
        matrix.reset();
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        fitScale = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        matrix.setScale(fitScale, fitScale);
        matrix.postTranslate((getWidth() - bitmap.getWidth() * fitScale) / 2f, (getHeight() - bitmap.getHeight() * fitScale) / 2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        canvas.save();
        canvas.concat(matrix);
        canvas.drawBitmap(bitmap, 0, 0, null);
        DrawerUtils.draw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!paintEnabled || bitmap == null) {
            return false;
        }
        if (DrawerUtils.isDrawing() && DrawerUtils.getCurrentImage() != null) {
            return drawTouch(event);
        }
        scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1) {
            matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            invalidate();
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    private boolean drawTouch(MotionEvent event) {
        DrawingImage image = DrawerUtils.getCurrentImage();
        BaseDrawingObject layer = image.getCurrentLayer();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                RectF bounds = getImageBounds();
                drawingGesture = bounds.contains(event.getX(), event.getY());
                if (!drawingGesture) {
                    return true;
                }
                // each stroke is a layer of its own; a text layer is dragged instead
                if (!(layer instanceof TextDrawingObject)) {
                    dropEmptyLayer(image);
                    DrawerUtils.setDrawingBrush(getContext(), DrawerUtils.getCurrentBrush(), new Matrix());
                }
                image.clearRedoHistory();
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (!drawingGesture) {
                    return true;
                }
                break;
            default:
                return true;
        }
        // DrawingImage maps raw screen points with the matrix, so the view's own place on screen
        // is added to it
        int[] location = new int[2];
        getLocationOnScreen(location);
        Matrix touchMatrix = new Matrix(matrix);
        touchMatrix.postTranslate(location[0], location[1]);
        image.addPoint(getScale(), touchMatrix, event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            drawingGesture = false;
            if (!(layer instanceof TextDrawingObject)) {
                dropEmptyLayer(image);
            }
            if (onLayerChanged != null) {
                onLayerChanged.run();
            }
        }
        invalidate();
        return true;
    }

    /** Removes the newest layer when nothing was drawn on it, so undo never steps over it. */
    public static void dropEmptyLayer(DrawingImage image) {
        BaseDrawingObject layer = image.getCurrentLayer();
        if (layer != null && layer.isEmpty() && !image.getDrawings().isEmpty()
                && image.getDrawings().get(image.getDrawings().size() - 1) == layer) {
            image.deleteCurrentLayer();
        }
    }
}
