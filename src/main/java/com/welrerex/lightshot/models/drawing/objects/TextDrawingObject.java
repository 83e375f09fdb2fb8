/*
 * Holds a block of possibly multi-line text anchored at a draggable point and paints it in view
 * coordinates or mapped through a view matrix and target scale. addPoint turns successive touch
 * points into a pending offset dx, dy that both draw methods add to the anchor, folding the
 * previous offset into the anchor on each call. drawOnCanvas(Canvas) also refreshes charWidth, the
 * jump threshold addPoint uses. Text from setText is trimmed and split on newlines, each row drawn
 * 1.2 text sizes below the one before.
 */
package com.welrerex.lightshot.models.drawing.objects;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.welrerex.lightshot.models.drawing.DrawingPoint;

public class TextDrawingObject extends BaseDrawingObject {
    private final Paint paint;
    private DrawingPoint point;
    private DrawingPoint dPoint;
    /**
     * Pending drag offset, not yet added to point, measured from dPoint, the reference for the
     * current drag.
     */
    private float dx;
    private float dy;
    /**
     * Width of one character in the text paint once drawn; before the first draw it is 200.
     */
    private float charWidth = 200;

    private String text;

    public TextDrawingObject(int color, final float mSizeScaled) {
        super(color, mSizeScaled);
        // Text is three times the given size, and this larger value is also stored as the base
        // size.
        float textSize = mSizeScaled * 3;

        super.setSize(textSize);
        this.paint = new Paint();
        this.paint.setColor(color);
        this.paint.setTextSize(textSize);
    }

    @Override
    public void addPoint(DrawingPoint point) {
        if (this.point == null) {
            this.point = point;
            dPoint = point;
        } else {
            // Apply the pending drag offset before measuring the new one
            this.point.x += dx;
            this.point.y += dy;
            dPoint.x += dx;
            dPoint.y += dy;
        }

        // Example: dPoint at (100, 100) and a touch at (110, 105) give an offset of (10, 5); a
        // touch at (400, 100) exceeds charWidth 200, so dPoint moves there and the offset becomes
        // zero.
        dx = point.x - dPoint.x;
        dy = point.y - dPoint.y;
        // A jump larger than one character restarts the drag from the new point
        if (Math.abs(dx) > charWidth || Math.abs(dy) > charWidth) {
            dPoint = new DrawingPoint(point.x, point.y);
            dx = point.x - dPoint.x;
            dy = point.y - dPoint.y;
        }
    }

    public DrawingPoint getPoint() {
        return point;
    }

    @Override
    public void drawOnCanvas(Canvas canvas) {
        if (text != null && point != null) {
            String[] textLines = text.trim().split("\n");
            charWidth = paint.measureText("a");
            int currentRow = 0;

            for (String line : textLines) {
                canvas.drawText(
                        line,
                        point.x + dx,
                        point.y + dy + currentRow,
                        paint
                );

                currentRow += paint.getTextSize() * 1.2;
            }
        }
    }

    @Override
    public boolean isEmpty() {
        return text == null || text.length() == 0;
    }

    @Override
    public void drawOnCanvas(Canvas canvas, Matrix matrix, float[] scale) {
        if (text != null && point != null) {
            float[] values = new float[9];
            matrix.getValues(values);

            // Only a negative translation of the view is compensated
            float dx = values[Matrix.MTRANS_X] > 0 ? 0 : values[Matrix.MTRANS_X];
            float dy = values[Matrix.MTRANS_Y] > 0 ? 0 : values[Matrix.MTRANS_Y];

            DrawingPoint pointScaled = new DrawingPoint(
                    (point.x + this.dx - dx) * scale[0] / values[Matrix.MSCALE_X],
                    (point.y + this.dy - dy) * scale[1] / values[Matrix.MSCALE_Y]
            );

            Paint paint = new Paint(this.paint);
            paint.setTextSize(paint.getTextSize() * scale[0] / values[Matrix.MSCALE_Y]);

            String[] textLines = text.trim().split("\n");

            int currentRow = 0;

            for (String line : textLines) {
                canvas.drawText(
                        line,
                        pointScaled.x,
                        pointScaled.y + currentRow,
                        paint
                );

                currentRow += paint.getTextSize() * 1.2;
            }
        }
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
