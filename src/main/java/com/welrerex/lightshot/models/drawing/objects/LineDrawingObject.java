/*
 * Stores a straight segment from its first added point to its latest one and paints it either
 * directly in view coordinates or mapped through a view matrix and target scale. addPoint sets
 * startPoint once and then keeps overwriting endPoint, so a drag ends at the last position
 * touched. Neither draw method paints anything until both ends exist, which is the same condition
 * isEmpty checks.
 */
package com.welrerex.lightshot.models.drawing.objects;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.welrerex.lightshot.models.drawing.DrawingPoint;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Lombok generates accessors plus equals and hashCode over the two endpoints only, since callSuper
 * is false, so two lines with equal ends but different colors compare equal.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class LineDrawingObject extends BaseDrawingObject {

    private DrawingPoint startPoint;
    private DrawingPoint endPoint;

    public LineDrawingObject(int color, float size) {
        super(color, size);
    }

    @Override
    public void addPoint(DrawingPoint point) {
        if (startPoint == null) {
            this.startPoint = point;
        } else {
            this.endPoint = point;
        }
    }

    @Override
    public void drawOnCanvas(Canvas canvas) {
        if (startPoint != null && endPoint != null) {
            canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, getPaint());
        }
    }

    @Override
    public void drawOnCanvas(Canvas canvas, Matrix matrix, float[] scale) {
        if (startPoint != null && endPoint != null) {
            // Each coordinate has dx or dy removed and is then multiplied by scale over the matrix
            // scale: for x 100, MTRANS_X -50, scale[0] 2 and MSCALE_X 4 this gives (100 + 50) * 2
            // / 4 = 75.
            float[] values = new float[9];
            matrix.getValues(values);

            // Only a negative translation of the view is compensated
            float dx = values[Matrix.MTRANS_X] > 0 ? 0 : values[Matrix.MTRANS_X];
            float dy = values[Matrix.MTRANS_Y] > 0 ? 0 : values[Matrix.MTRANS_Y];

            DrawingPoint startPointScaled = new DrawingPoint(
                    (startPoint.x - dx) * scale[0] / values[Matrix.MSCALE_X],
                    (startPoint.y - dy) * scale[1] / values[Matrix.MSCALE_Y]
            );
            DrawingPoint endPointScaled = new DrawingPoint(
                    (endPoint.x - dx) * scale[0] / values[Matrix.MSCALE_X],
                    (endPoint.y - dy) * scale[1] / values[Matrix.MSCALE_Y]
            );
            // The copy carries the rescaled stroke width, so the stored paint keeps its view width
            // for direct draws.
            Paint paint = new Paint(this.getPaint());
            paint.setStrokeWidth(paint.getStrokeWidth() * scale[0] / values[Matrix.MSCALE_X]);
            canvas.drawLine(startPointScaled.x, startPointScaled.y,
                    endPointScaled.x, endPointScaled.y,
                    paint);
        }
    }

    @Override
    public boolean isEmpty() {
        return startPoint == null || endPoint == null;
    }
}
