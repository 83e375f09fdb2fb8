/*
 * Blurs a rectangular region of the original image file. addPoint collects two corners. On each
 * draw, the corners are ordered, mapped into image coordinates, and that region is decoded from
 * the image's content URI with BitmapRegionDecoder. The region is then blurred with a RenderScript
 * intrinsic and drawn at the top-left corner. drawOnCanvas(Canvas) passes the stored matrix and
 * the current image's original scale, and sets drawingInApp so the result is resized back to view
 * pixels.
 */
package com.welrerex.lightshot.models.drawing.objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.welrerex.lightshot.models.drawing.DrawingPoint;
import com.welrerex.lightshot.utils.DrawerUtils;

import java.io.IOException;
import java.io.InputStream;

public class BlurDrawingObject extends BaseDrawingObject {
	private static int BLUR_SIDE = 50;
	private static final int BLUR_RADIUS = 10;

	/**
	 * Created once in init and reused on every draw.
	 */
	private RenderScript mRenderScript;
	private ScriptIntrinsicBlur mIntrinsicScript;
	private Bitmap mBlurredBitmap;
	private Bitmap blurSource;
	private DrawingPoint startPoint, endPoint;
	private Context context;
	/**
	 * Used by the one-argument draw in place of a caller-supplied matrix.
	 */
	private final Matrix matrix;
	/**
	 * True only while drawOnCanvas(Canvas) is running; it selects view-sized output and a
	 * view-space position.
	 */
	private boolean drawingInApp;

	public BlurDrawingObject(Context context, int color, float size, Matrix transformMatrix) {
		super(color, size);
		BLUR_SIDE = (int) (size * 2);
		init(context);
		matrix = transformMatrix;
	}

	@Override
	public boolean isEmpty() {
		return startPoint == null || endPoint == null;
	}

	private void init(Context context) {
		this.context = context;
		//BLUR INIT
		mRenderScript = RenderScript.create(context);
		// U8_4 matches the four-byte RGBA pixels of ARGB_8888 bitmaps.
		mIntrinsicScript = ScriptIntrinsicBlur.create(mRenderScript, Element.U8_4(mRenderScript));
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
		drawingInApp = true;
		drawOnCanvas(canvas, matrix, DrawerUtils.getCurrentImage().getOriginalScale());
		drawingInApp = false;
	}

	@Override
	public void drawOnCanvas(Canvas canvas, Matrix drawMatrix, float[] originalScaleViewInImage) {
		if (startPoint == null || endPoint == null) {
			return;
		}
		float[] drawMatrixArray = new float[9];
		drawMatrix.getValues(drawMatrixArray);


		DrawingPoint startPointCorrected = startPoint;
		DrawingPoint endPointCorrected = endPoint;

		// order the corners so the region runs from top-left to bottom-right
		if (startPoint.x > endPoint.x && startPoint.y > endPoint.y) {
			// For example, start (300,200) and end (100,50) are simply swapped.
			startPointCorrected = endPoint;
			endPointCorrected = startPoint;
		} else if (startPoint.x > endPoint.x && endPoint.y > startPoint.y || startPoint.x < endPoint.x && startPoint.y > endPoint.y) {
			float x1 = startPoint.x < endPoint.x ? startPoint.x : endPoint.x;
			float y1 = startPoint.y < endPoint.y ? startPoint.y : endPoint.y;
			startPointCorrected = new DrawingPoint(x1, y1);
			float x2 = startPoint.x > endPoint.x ? startPoint.x : endPoint.x;
			float y2 = startPoint.y > endPoint.y ? startPoint.y : endPoint.y;
			endPointCorrected = new DrawingPoint(x2, y2);
		}

		float tX = drawMatrixArray[Matrix.MTRANS_X] > 0 ? 0 : drawMatrixArray[Matrix.MTRANS_X];
		float tY = drawMatrixArray[Matrix.MTRANS_Y] > 0 ? 0 : drawMatrixArray[Matrix.MTRANS_Y];
		DrawingPoint startPointInImage = new DrawingPoint(
				(startPointCorrected.x - tX) * originalScaleViewInImage[0] / drawMatrixArray[Matrix.MSCALE_X],
				(startPointCorrected.y - tY) * originalScaleViewInImage[1] / drawMatrixArray[Matrix.MSCALE_Y]
		);
		DrawingPoint endPointInImage = new DrawingPoint(
				(endPointCorrected.x - tX) * originalScaleViewInImage[0] / drawMatrixArray[Matrix.MSCALE_X],
				(endPointCorrected.y - tY) * originalScaleViewInImage[1] / drawMatrixArray[Matrix.MSCALE_Y]
		);

		// Reset so that a failed decode leaves null and the method returns without drawing.
		blurSource = null;
		// The file is reopened on every draw, and try-with-resources closes the stream. Image
		// coordinates are truncated to ints for the region Rect. An IOException is logged to
		// Crashlytics and the draw is skipped.
		try (InputStream fileInputStream = context.getContentResolver().openInputStream(DrawerUtils.getCurrentImage().getOriginalImage())) {
			BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(fileInputStream, false);
			blurSource = decoder.decodeRegion(new Rect((int) startPointInImage.x, (int) startPointInImage.y, (int) endPointInImage.x, (int) endPointInImage.y), new BitmapFactory.Options());
			decoder.recycle();
		} catch (IOException e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}
		if (blurSource == null) {
			return;
		}
		// The input wraps the decoded region. The output goes into a new ARGB_8888 bitmap of the
		// same size.
		Allocation mInAllocation = Allocation.createFromBitmap(mRenderScript, blurSource, Allocation.MipmapControl.MIPMAP_NONE, 1);

		int width = blurSource.getWidth();
		int height = blurSource.getHeight();


		if (width > 300) Log.e("adsf", "sdf");
		mBlurredBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Allocation mOutAllocation = Allocation.createFromBitmap(mRenderScript, mBlurredBitmap);


		// 24 is within the 0-to-25 radius range ScriptIntrinsicBlur accepts.
		mIntrinsicScript.setRadius(24);
		mIntrinsicScript.setInput(mInAllocation);
		mIntrinsicScript.forEach(mOutAllocation);

		if (blurSource == null) {
			return;
		}
		// Copying the result back makes blurSource hold the blurred pixels, so mBlurredBitmap can
		// be recycled at the end.
		mOutAllocation.copyTo(blurSource);
		mInAllocation.destroy();
		mOutAllocation.destroy();
		if (!drawingInApp) {
			// Export path: the bitmap keeps its image-pixel size and is drawn at the image
			// coordinates of the top-left corner.
			blurSource = Bitmap.createScaledBitmap(blurSource, blurSource.getWidth(), blurSource.getHeight(), false);
			startPointCorrected = startPointInImage;
		} else {

			float diffX = Math.abs(startPoint.x - endPoint.x);
			float diffY = Math.abs(startPoint.y - endPoint.y);
			// In-app path: the size goes from image pixels to view pixels. 400 px with original
			// scale 2 and MSCALE_X 0.5 becomes 100 px, drawn at the view-space corner.
			blurSource = Bitmap.createScaledBitmap(blurSource, (int) ((blurSource.getWidth() / originalScaleViewInImage[0]) * drawMatrixArray[Matrix.MSCALE_X]), (int) ((blurSource.getHeight() / originalScaleViewInImage[1]) * drawMatrixArray[Matrix.MSCALE_Y]), false);
		}
		canvas.drawBitmap(blurSource, startPointCorrected.x, startPointCorrected.y, null);


		// The intermediate output bitmap is freed after each draw; blurSource is kept in the
		// field.
		if (mBlurredBitmap != null) {
			mBlurredBitmap.recycle();
			mBlurredBitmap = null;
		}
	}
}
