/*
 * Records a rectangle from its first added point to its latest one and paints it with drawRect,
 * either in view coordinates or mapped through a view matrix and target scale. Both draw methods
 * first reorder the two corners so that, for a drag in any diagonal direction, drawRect receives
 * the top-left corner first and the bottom-right second. The stored points stay exactly as
 * recorded. isEmpty reports true until both corners exist.
 */
package com.welrerex.lightshot.models.drawing.objects;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.welrerex.lightshot.models.drawing.DrawingPoint;

public class RectangleDrawingObject extends BaseDrawingObject {

    private DrawingPoint startPoint;
    private DrawingPoint endPoint;

    public RectangleDrawingObject(int color, float size) {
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
            DrawingPoint startPoint;
            DrawingPoint endPoint;
            // When the drag went up and to the left, both coordinates of start exceed end, so
            // swapping is enough: start (50, 80) and end (10, 20) draw from (10, 20) to (50, 80).
            // Any other case builds new corners from per-axis minima and maxima.
            if (this.startPoint.x > this.endPoint.x && this.startPoint.y > this.endPoint.y){
                startPoint = this.endPoint;
                endPoint = this.startPoint;
            } else {
                float ltX = this.startPoint.x < this.endPoint.x ? this.startPoint.x : this.endPoint.x;
                float ltY = this.startPoint.y < this.endPoint.y ? this.startPoint.y : this.endPoint.y;


                startPoint = new DrawingPoint(ltX, ltY);

                float rbX = this.startPoint.x > this.endPoint.x ? this.startPoint.x : this.endPoint.x;
                float rbY = this.startPoint.y > this.endPoint.y ? this.startPoint.y : this.endPoint.y;

                endPoint = new DrawingPoint(rbX, rbY);
            }

            canvas.drawRect(startPoint.x, startPoint.y, endPoint.x, endPoint.y, getPaint());
        }
    }

    @Override
    public void drawOnCanvas(Canvas canvas, Matrix matrix, float[] scale) {
        if (startPoint != null && endPoint != null) {
            float[] values = new float[9];
            matrix.getValues(values);

            DrawingPoint startPoint;
            DrawingPoint endPoint;
            if (this.startPoint.x > this.endPoint.x && this.startPoint.y > this.endPoint.y){
                startPoint = this.endPoint;
                endPoint = this.startPoint;
            } else if ( (this.startPoint.x > this.endPoint.x && this.endPoint.y > this.startPoint.y) ||
                    (this.startPoint.x < this.endPoint.x && this.startPoint.y > this.endPoint.y) ) {

                float ltX = this.startPoint.x < this.endPoint.x ? this.startPoint.x : this.endPoint.x;
                float ltY = this.startPoint.y < this.endPoint.y ? this.startPoint.y : this.endPoint.y;


                startPoint = new DrawingPoint(ltX, ltY);

                float rbX = this.startPoint.x > this.endPoint.x ? this.startPoint.x : this.endPoint.x;
                float rbY = this.startPoint.y > this.endPoint.y ? this.startPoint.y : this.endPoint.y;

                endPoint = new DrawingPoint(rbX, rbY);
            }
            else {
                // Remaining cases, such as a drag down and to the right, already have start as the
                // top-left corner and are used as recorded.
                startPoint = this.startPoint;
                endPoint = this.endPoint;
            }

            // Only a negative translation of the view is compensated
            float dx = values[Matrix.MTRANS_X] > 0 ? 0 : values[Matrix.MTRANS_X];
            float dy = values[Matrix.MTRANS_Y] > 0 ? 0 : values[Matrix.MTRANS_Y];

            // Both corners go through the same shift and scale as the other shapes, so with
            // positive scale ratios the ordering chosen above is kept.
            DrawingPoint startPointScaled = new DrawingPoint(
                    (startPoint.x - dx) * scale[0] / values[Matrix.MSCALE_X],
                    (startPoint.y - dy) * scale[1] / values[Matrix.MSCALE_Y]
            );
            DrawingPoint endPointScaled = new DrawingPoint(
                    (endPoint.x - dx) * scale[0] / values[Matrix.MSCALE_X],
                    (endPoint.y - dy) * scale[1] / values[Matrix.MSCALE_Y]
            );
            Paint paint = new Paint(this.getPaint());
            paint.setStrokeWidth(paint.getStrokeWidth() * scale[0] / values[Matrix.MSCALE_X]);
            canvas.drawRect(startPointScaled.x, startPointScaled.y,
                    endPointScaled.x, endPointScaled.y,
                    paint);
        }
    }

    @Override
    public boolean isEmpty() {
        return startPoint == null || endPoint == null;
    }
}
