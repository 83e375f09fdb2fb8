/*
 * Holds the color, size and Paint shared by every drawing object; Lombok @Data generates the
 * accessors that are not written out. Both constructors configure one Paint with SRC_ATOP, so
 * strokes cover only pixels already present on the destination, plus round caps and joins.
 * Subclasses supply points through addPoint and render through the two drawOnCanvas variants.
 */
package com.welrerex.lightshot.models.drawing.objects;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.welrerex.lightshot.models.drawing.DrawingPoint;

import lombok.Data;

@Data
public abstract class BaseDrawingObject {
	private int color = Color.BLACK;
	private float size;
	private Paint paint;


	public BaseDrawingObject() {
		paint = new Paint();
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
	}

	public BaseDrawingObject(int color, float size) {
		this.color = color;
		this.size = size;
		paint = new Paint();
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeWidth(size);
	}

	/**
	 * Reapplies color and size on each call, so setColor or setSize take effect on the next draw.
	 * Any width a subclass changed on the returned paint is also reset.
	 */
	public Paint getPaint() {
		paint.setColor(color);
		paint.setStrokeWidth(size);
		return paint;
	}

	public abstract void addPoint(DrawingPoint point);

	public abstract void drawOnCanvas(Canvas canvas);

	public abstract void drawOnCanvas(Canvas canvas, Matrix matrix, float[] originalScaleViewInImage);

	public abstract boolean isEmpty();
}
