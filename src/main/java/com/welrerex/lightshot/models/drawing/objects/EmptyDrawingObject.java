/*
 * A placeholder object that ignores points, draws nothing and always reports empty.
 */
package com.welrerex.lightshot.models.drawing.objects;

import android.graphics.Canvas;
import android.graphics.Matrix;

import com.welrerex.lightshot.models.drawing.DrawingPoint;

public class EmptyDrawingObject extends BaseDrawingObject {
	public EmptyDrawingObject() {
		// Color 0 is fully transparent in Android's ARGB format, and the size is 0.
		super(0x000000, 0);
	}

	@Override
	public void addPoint(DrawingPoint point) {

	}

	@Override
	public void drawOnCanvas(Canvas canvas) {

	}

	@Override
	public void drawOnCanvas(Canvas canvas, Matrix drawingMatrix, float[] originalScaleViewInImage) {

	}

	@Override
	public boolean isEmpty() {
		return true;
	}
}
