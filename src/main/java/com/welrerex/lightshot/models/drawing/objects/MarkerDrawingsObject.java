/*
 * Records a freehand stroke as a Path and paints it translucent, either as recorded or mapped
 * through a view matrix and target scale. The first addPoint moves to the point and then also adds
 * a zero-length segment to it, so a single touch already gives a non-null path. Every later point
 * extends the stroke with a straight segment, and isEmpty also consults the path itself.
 */
package com.welrerex.lightshot.models.drawing.objects;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.welrerex.lightshot.models.drawing.DrawingPoint;

public class MarkerDrawingsObject extends BaseDrawingObject {

    private Path path;

    public MarkerDrawingsObject(int color, float size) {
        super(color, size);
    }

    @Override
    public void addPoint(DrawingPoint point) {
        if (path == null) {
            path = new Path();
            path.moveTo(point.x, point.y);
        }
        path.lineTo(point.x, point.y);
    }

    @Override
    public void drawOnCanvas(Canvas canvas) {
        if (path!= null) {
            Paint paint = getPaint();
            // Alpha 135 of 255 makes the stroke translucent.
            paint.setAlpha(135);
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public void drawOnCanvas(Canvas canvas, Matrix matrix, float[] scale) {
        if (path != null) {
            Matrix outerMatrix = new Matrix();

            float[] matr = new float[9];
            matrix.getValues(matr);

            // Only a negative translation of the view is compensated
            float dx = matr[Matrix.MTRANS_X] > 0 ? 0 : matr[Matrix.MTRANS_X];
            float dy = matr[Matrix.MTRANS_Y] > 0 ? 0 : matr[Matrix.MTRANS_Y];

            // The translation is removed before the scale step, as for the other shapes: x 100,
            // dx -50, scale[0] 2 and MSCALE_X 4 give (100 + 50) * 0.5 = 75.
            outerMatrix.setTranslate(-dx, -dy);
            outerMatrix.postScale(scale[0] * 1.0f / matr[Matrix.MSCALE_X], scale[1] * 1.0f / matr[Matrix.MSCALE_Y]);

            // The stored path is copied before transforming so the recorded stroke stays in view
            // coordinates; the stroke width is scaled by the same x factor.
            Path p = new Path(path);
            p.transform(outerMatrix);
            Paint paint = new Paint(this.getPaint());
            paint.setStrokeWidth(paint.getStrokeWidth() * scale[0] / matr[Matrix.MSCALE_X]);
            paint.setAlpha(135);
            canvas.drawPath(p, paint);
        }
    }

    @Override
    public boolean isEmpty() {
        return path == null || path.isEmpty();
    }
}
