/*
 * Builds a filled arrow shape from a start point toward an end point. The first point given to
 * addPoint becomes the start, and each later point replaces the end. drawOnCanvas either draws in
 * the points' own coordinates, or first maps both points from view space into image space using
 * the draw matrix and the original scale. rotateAndScaleArrow gets a right-pointing arrow from
 * generateArrow, flips it for leftward drags, rotates it by the drag angle and moves it into
 * place. Every dimension scales with the paint's stroke width divided by DEFAULT_SIZE.
 */
package com.welrerex.lightshot.models.drawing.objects;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.welrerex.lightshot.models.drawing.DrawingPoint;

public class ArrowDrawingObject extends BaseDrawingObject {
	/**
	 * Unscaled floor on the arrow's length, so a tiny drag still gives an arrow at least 100 units
	 * long.
	 */
	private static final float MIN_ARROW_LENGTH = 100;
	private static final float hei = 80;

	/**
	 * Tip size before scaling; rotateAndScaleArrow multiplies it by the stroke scale.
	 */
	private static final float MIN_ARROW_TIP_WIDTH = 80;
	private static final float MIN_LINE_HEIGHT = 26f;

	/**
	 * Reference stroke width: a width of 30 gives scale 1, and a width of 60 gives scale 2.
	 */
	private static final float DEFAULT_SIZE = 30;

	/**
	 * Each stays null until addPoint has received one or two points.
	 */
	private DrawingPoint startPoint, endPoint;

	public ArrowDrawingObject(int color, float size) {
		super(color, size);
	}

	@Override
	public boolean isEmpty() {
		return startPoint == null || endPoint == null;
	}

	@Override
	public void addPoint(DrawingPoint point) {
		if (startPoint == null) {
			startPoint = point;
		} else {
			endPoint = point;
		}
	}

	@Override
	public void drawOnCanvas(Canvas canvas) {
		if (!(startPoint == null || endPoint == null)) {
			Path path = new Path();
			path.moveTo(startPoint.x, startPoint.y);
			Paint paint = getPaint();
			// For example, a stroke width of 15 gives scale 0.5, which makes the tip 40 and the
			// shaft 13 thick.
			float scale = paint.getStrokeWidth()/DEFAULT_SIZE;
			path.addPath(rotateAndScaleArrow(startPoint, endPoint, scale));
			// FILL stays set on this object's paint afterward, because getPaint resets only the
			// color and the width.
			paint.setStyle(Paint.Style.FILL);
			canvas.drawPath(path, paint);
		}
	}

	@Override
	public void drawOnCanvas(Canvas canvas, Matrix drawMatrix, float[] originalScaleViewInImage) {
		if (!(startPoint == null || endPoint == null)) {

			float[] drawMatrixArray = new float[9];
			drawMatrix.getValues(drawMatrixArray);

			Path path = new Path();
			// Only a negative matrix translation is undone; a positive one counts as zero.
			float tX = drawMatrixArray[Matrix.MTRANS_X] > 0 ? 0 : drawMatrixArray[Matrix.MTRANS_X];
			float tY = drawMatrixArray[Matrix.MTRANS_Y] > 0 ? 0 : drawMatrixArray[Matrix.MTRANS_Y];
			// View to image: subtract the translation, divide by the view scale, then multiply by
			// the original scale. For example, x 200, tX -100, original scale 2 and MSCALE_X 0.5
			// give 300*2/0.5 = 1200.
			DrawingPoint startPointInImage = new DrawingPoint(
					(startPoint.x - tX) * originalScaleViewInImage[0] / drawMatrixArray[Matrix.MSCALE_X],
					(startPoint.y - tY) * originalScaleViewInImage[1] / drawMatrixArray[Matrix.MSCALE_Y]
			);
			DrawingPoint endPointInImage = new DrawingPoint(
					(endPoint.x - tX) * originalScaleViewInImage[0] / drawMatrixArray[Matrix.MSCALE_X],
					(endPoint.y - tY) * originalScaleViewInImage[1] / drawMatrixArray[Matrix.MSCALE_Y]
			);

			path.moveTo(startPointInImage.x, endPointInImage.y);
			Paint paint = getPaint();
			float scale = paint.getStrokeWidth()/DEFAULT_SIZE;
			// The arrow's dimensions get the same view-to-image factor as its coordinates, so it
			// keeps its size relative to the picture.
			scale = scale * originalScaleViewInImage[0] / drawMatrixArray[Matrix.MSCALE_X];
			path.addPath(rotateAndScaleArrow(startPointInImage, endPointInImage, scale));
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeWidth(paint.getStrokeWidth() * originalScaleViewInImage[0] / drawMatrixArray[Matrix.MSCALE_X]);
			canvas.drawPath(path, paint);
		}
	}

	private Path newSimpleArrow(DrawingPoint sPoint, DrawingPoint fPoint) {
		float xDiff = fPoint.x - sPoint.x;
		float yDiff = fPoint.y - sPoint.y;
		double h = Math.sqrt(Math.pow(xDiff, 2) + Math.pow(yDiff, 2));

		return null;
	}

	/**
	 * Returns the finished arrow path in the same coordinate space as sPoint and fPoint.
	 */
	private Path rotateAndScaleArrow(DrawingPoint sPoint, DrawingPoint fPoint, float scale) {
		DrawingPoint rotationPoint = sPoint;
		float xDiff = fPoint.x - sPoint.x;
		float yDiff = fPoint.y - sPoint.y;
		float minWidth = MIN_ARROW_TIP_WIDTH * scale;
		// The overall height never falls below 52.8. Scale 0.5 gives a minWidth of 40 and a width
		// of 52.8; scale 1 gives 80 for both.
		float width = 52.8f > minWidth ? 52.8f : minWidth;
		float lineLength = (float) Math.sqrt(Math.pow(sPoint.x - fPoint.x, 2) + Math.pow(sPoint.y - fPoint.y, 2));


		// The length is raised to at least the width and then to at least 100. A 30-unit drag with
		// width 80 becomes 80, then 100.
		if (!(lineLength > width)) {
			lineLength = width;
		}

		if (lineLength < MIN_ARROW_LENGTH) {
			lineLength = MIN_ARROW_LENGTH;
		}

		// The tip's length along the shaft is the unclamped minWidth, while its full height is the
		// clamped width.
		Path arrow = generateArrow(lineLength, width, minWidth, MIN_LINE_HEIGHT * scale);
		Matrix m = new Matrix();
		RectF bounds = new RectF();

		// The generated arrow always points toward +x. For a leftward drag it is turned 180
		// degrees inside its own bounds, so it points toward -x and keeps the same box.
		if (xDiff < 0) {
			arrow.computeBounds(bounds, true);
			m.setRotate(180f, bounds.centerX(), bounds.centerY());
			arrow.transform(m);
			m.reset();
		}

		// The absolute slope gives an angle from 0 to 90 degrees, and its sign is chosen below.
		// With float division, a purely vertical drag gives an infinite ratio and 90 degrees.
		double angle = Math.atan(Math.abs(yDiff / xDiff));

		// transform radians to degrees
		float angleDegrees = (float) (angle * 180 / Math.PI);

		// When x and y change in opposite directions the on-screen slope is negative, so the
		// rotation is reversed. A straight upward drag (xDiff 0) turns the same way.
		if (xDiff >= 0 && yDiff < 0 || xDiff < 0 && yDiff > 0)
			m.postRotate(-angleDegrees, 0, 0);
		else
			m.postRotate(angleDegrees, 0, 0);

		// The rotation is about (0,0), the top-left corner of the unrotated box.
		arrow.transform(m);
		m.reset();

		RectF newBounds = new RectF();
		arrow.computeBounds(newBounds, true);

		// translate it
		float dy = (float) (Math.sin(angle) * width / 2);
		float dx = (float) (Math.cos(angle) * width / 2);

		// After the flip, the tip lies at the local origin side, so anchoring at fPoint puts the
		// tip on the end point.
		if (xDiff < 0) {
			rotationPoint = fPoint;
		}

		// The sign of the offset follows the negative rotation chosen above, so the back centre
		// still lands on the anchor.
		if (xDiff >= 0 && yDiff < 0) {
			dy = -dy;
		}

		if (yDiff > 0 && xDiff < 0) {
			dy = -dy;
		}

		m.postTranslate(rotationPoint.x + dy, rotationPoint.y - dx);
		arrow.transform(m);
		return arrow;
	}

	/**
	 * Draws a right-pointing arrow in the box [0,lineLength] x [0,width]: a shaft lineHeight
	 * thick, centred at width/2, then a triangular tip. For length 100, width 80, tip 80 and
	 * lineHeight 26, the shaft spans x 0 to 20 and y 27 to 53, and the tip runs from x 20 to 100.
	 */
	private Path generateArrow(float lineLength, float width, float tipWidth, float lineHeight) {
		float arrowInLine = lineLength - tipWidth;

		Path path = new Path();
		path.moveTo(0, width / 2);
		path.lineTo(0, width / 2 - lineHeight / 2);
		path.lineTo(arrowInLine, width / 2 - lineHeight / 2);
		path.lineTo(arrowInLine, 0);
		path.lineTo(lineLength, width / 2);
		path.lineTo(arrowInLine, width);
		path.lineTo(arrowInLine, width / 2 + lineHeight / 2);
		path.lineTo(0, width / 2 + lineHeight / 2);
		path.lineTo(0, width / 2);
		return path;
	}
}
