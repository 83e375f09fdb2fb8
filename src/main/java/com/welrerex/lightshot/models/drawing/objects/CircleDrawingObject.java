/*
 * Describes a circle by its centre and radius. The first addPoint sets the centre, and each later
 * point sets the radius to its distance from that centre. A centre of -1 marks "not set", and a
 * radius of 0 also counts as empty. The image-space draw maps the centre, radius and stroke width
 * by the view-to-image factors.
 */
package com.welrerex.lightshot.models.drawing.objects;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.welrerex.lightshot.models.drawing.DrawingPoint;

import lombok.Data;

@Data
public class CircleDrawingObject extends BaseDrawingObject {
	private float cX = -1, cY = -1;
	private float radius = 0;

	public CircleDrawingObject(int color, float size) {
		super(color, size);
	}

	@Override
	public boolean isEmpty() {
		return cX == -1 || cY == -1 || radius == 0;
	}

	@Override
	public void addPoint(DrawingPoint point) {
		if (cX == -1) {
			this.cX = point.x;
			this.cY = point.y;
		} else {
			// For example, centre (100,100) and point (130,140) give radius 50.
			this.radius = calculateRadius(point.x, point.y);
		}
	}

	private float calculateRadius(float p2x, float p2y) {
		return (float) Math.sqrt(Math.pow((p2x - cX), 2) + Math.pow((p2y - cY), 2));
	}

	@Override
	public void drawOnCanvas(Canvas c) {
		c.drawCircle(cX, cY, radius, getPaint());
	}

	@Override
	public void drawOnCanvas(Canvas canvas, Matrix drawingMatrix, float[] originalScaleViewInImage) {
		float[] drawMatrixArray = new float[9];
		drawingMatrix.getValues(drawMatrixArray);
		float tX = drawMatrixArray[Matrix.MTRANS_X] > 0 ? 0 : drawMatrixArray[Matrix.MTRANS_X];
		float tY = drawMatrixArray[Matrix.MTRANS_Y] > 0 ? 0 : drawMatrixArray[Matrix.MTRANS_Y];

		// Same mapping as the other objects: remove a negative translation, divide by the view
		// scale, multiply by the original scale.
		float newCenterX = (cX - tX) * originalScaleViewInImage[0] / drawMatrixArray[Matrix.MSCALE_X];
		float newCenterY = (cY - tY)  * originalScaleViewInImage[1] / drawMatrixArray[Matrix.MSCALE_Y];
		// The radius uses only the x factor, so the result stays a circle.
		float newRadius = radius * originalScaleViewInImage[0] / drawMatrixArray[Matrix.MSCALE_X];

		Paint drawingPaintInImage = getPaint();
		// This widens the object's own paint; the next getPaint resets it to size.
		drawingPaintInImage.setStrokeWidth(drawingPaintInImage.getStrokeWidth() * originalScaleViewInImage[0] / drawMatrixArray[Matrix.MSCALE_X]);

		canvas.drawCircle(newCenterX, newCenterY, newRadius, drawingPaintInImage);
	}
}
