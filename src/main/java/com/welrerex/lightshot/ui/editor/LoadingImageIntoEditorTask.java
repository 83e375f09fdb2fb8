/*
 * Decodes an image from a content URI off the main thread, shrinks it to fit about 1.2 times the
 * full display, and rotates it to match its EXIF orientation. It then passes the bitmap and a
 * DrawingImage describing it to an ImageLoaderCallback. doInBackground sets the image's original
 * scale on the worker thread. onPostExecute adds the file type and source URI on the main thread
 * and calls one of the two callback methods.
 */
package com.welrerex.lightshot.ui.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.media.ExifInterface;
import android.util.DisplayMetrics;
import android.view.Display;

import com.crashlytics.android.Crashlytics;
import com.welrerex.lightshot.models.DrawingImage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class LoadingImageIntoEditorTask extends AsyncTask<Context, Void, Bitmap> {

    final DrawingImage img = new DrawingImage();
    private final Uri image;
    private final ImageLoaderCallback callback;
    /**
     * Set only after a MIME type is found and read in onPostExecute only on success, so it is
     * never null there.
     */
    private String fileType;

    public LoadingImageIntoEditorTask(Uri image, ImageLoaderCallback callback) {
        this.image = image;
        this.callback = callback;
    }

    @Override
    protected Bitmap doInBackground(Context... params) {
        Context context = params[0];
        try {
            try {
                Thread.sleep(700);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The URI is opened three times, for bounds, EXIF and the full decode, because each
            // pass uses up its stream.
            InputStream input = context.getContentResolver().openInputStream(image);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // A bounds-only decode reads width, height and MIME type without allocating pixels.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, bounds);
            input.close();
            BitmapFactory.Options opts = new BitmapFactory.Options();
            DisplayMetrics metrics = new DisplayMetrics();
            ((DisplayManager) context.getApplicationContext().getSystemService(Context.DISPLAY_SERVICE))
                    .getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(metrics);

            // A null MIME type means the data could not be read as an image, and returning null
            // makes onPostExecute report failure.
            if (bounds.outMimeType == null) {
                return null;
            }
            // For example, image/png becomes png.
            fileType = bounds.outMimeType.replace("image/", "");
            opts.inSampleSize = 1;
            float widthRatio;
            float heightRatio;
            // On a 1080x1920 display the limits are 1296x2304. A 4000x3000 image gives ratios of
            // 3.09 and 1.30, so the larger one rounds up to an inSampleSize of 4 and the decode
            // yields about 1000x750. Images within both limits decode at full size.
            if (bounds.outWidth > metrics.widthPixels * 1.2 || bounds.outHeight > metrics.heightPixels * 1.2) {
                widthRatio = bounds.outWidth / (float) (metrics.widthPixels * 1.2);
                heightRatio = bounds.outHeight / (float) (metrics.heightPixels * 1.2);

                opts.inSampleSize = (int) Math.ceil(widthRatio > heightRatio ? widthRatio : heightRatio);
            }

            InputStream newIs = context.getContentResolver().openInputStream(image);
            int orientation;
            try {
                ExifInterface ei = new ExifInterface(newIs);
                orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } finally {
                newIs.close();
            }
            Matrix matrix = new Matrix();
            // Only the three rotation tags change the matrix; any other value leaves it as
            // identity.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: {
                    matrix.setRotate(90);
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_180: {
                    matrix.setRotate(180);
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_270: {
                    matrix.setRotate(270);
                    break;
                }
                case ExifInterface.ORIENTATION_NORMAL:
                default: {
                    break;
                }
            }

            newIs = context.getContentResolver().openInputStream(image);
            Bitmap b = BitmapFactory.decodeStream(newIs, null, opts);
            newIs.close();
            if (b == null) {
                return null;
            }
            // This is the source-to-decoded ratio per axis, 4 and 4 in the example above. It is
            // taken before rotation, so it follows the unrotated axes.
            img.setOriginalScale(new float[]{
                    (float) bounds.outWidth / b.getWidth(),
                    (float) bounds.outHeight / b.getHeight()
            });
            // Width and height swap for the 90 and 270 degree cases.
            return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, false);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            return null;
        } catch (SecurityException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            return null;
        }

    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        // With no callback, the result is dropped.
        if (callback != null) {
            if (bitmap == null) {
                callback.onLoadFailed();
            } else {
                img.setFileType(fileType);
                img.setOriginalImage(image);
                callback.onLoadSuccess(bitmap, img);
            }
        }
    }

    public interface ImageLoaderCallback {

        void onLoadSuccess(Bitmap loadedBitmap, DrawingImage img);

        void onLoadFailed();
    }
}
