/*
 * Records a freehand stroke as one Path. The first point starts the path, and each point,
 * including that first one, adds a line segment. drawOnCanvas draws the path directly, or draws a
 * transformed copy in image coordinates with a proportionally widened stroke.
 */
package com.welrerex.lightshot.models.drawing.objects;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.welrerex.lightshot.models.drawing.DrawingPoint;

public class BrushDrawingObject extends BaseDrawingObject {
	private Path path;

	public BrushDrawingObject(int color, float size) {
		super(color, size);
	}

	@Override
	public void addPoint(DrawingPoint point) {
		if (path == null) {
			// moveTo runs only for the first point; the lineTo below then adds a zero-length
			// segment at the same spot.
			path = new Path();
			path.moveTo(point.x, point.y);
		}
		path.lineTo(point.x, point.y);
	}

	@Override
	public void drawOnCanvas(Canvas canvas) {
		if (path != null) {
			canvas.drawPath(path, getPaint());
		}
	}

	@Override
	public void drawOnCanvas(Canvas canvas, Matrix drawingMatrix, float[] originalScaleViewInImage) {
		if (path != null) {
			Matrix pathMatrix = new Matrix();

			float[] drawMatrixArray = new float[9];
			drawingMatrix.getValues(drawMatrixArray);
			float tX = drawMatrixArray[Matrix.MTRANS_X] > 0 ? 0 : drawMatrixArray[Matrix.MTRANS_X];
			float tY = drawMatrixArray[Matrix.MTRANS_Y] > 0 ? 0 : drawMatrixArray[Matrix.MTRANS_Y];
			// postScale runs after the translation, matching the (p - t) * scale mapping used by
			// the other objects. Only a negative translation is undone.
			pathMatrix.setTranslate(-tX, -tY);

			float scaleX = originalScaleViewInImage[0] / drawMatrixArray[Matrix.MSCALE_X];
			float scaleY = originalScaleViewInImage[1] / drawMatrixArray[Matrix.MSCALE_Y];
			pathMatrix.postScale(scaleX, scaleY);

			// The copy keeps the stored view-space path unchanged for later in-app draws.
			Path innerPath = new Path(path);
			innerPath.transform(pathMatrix);

			// A separate Paint keeps the widened stroke off the object's own paint.
			Paint drawingPaintInImage = new Paint(getPaint());
			drawingPaintInImage.setStrokeWidth(drawingPaintInImage.getStrokeWidth() * originalScaleViewInImage[0] / drawMatrixArray[Matrix.MSCALE_X]);

			canvas.drawPath(innerPath, drawingPaintInImage);
		}
	}

	@Override
	public boolean isEmpty() {
		// Empty until the first point arrives.
		return path == null || path.isEmpty();
	}
}
