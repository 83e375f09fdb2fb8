/*
 * Holds one image being annotated: the original's URI, the list of drawn objects, a redo list, the
 * object being drawn and the output URI. createTemporaryImage decodes the original and applies its
 * EXIF rotation. It then paints every drawing through the screen matrix and originalScale and
 * compresses the result to a FileProvider URI, either in Pictures/Lightshot or in a temp file. The
 * async wrappers run that render on an AsyncTask and deliver the URI or the bitmap on the main
 * thread. createTemporaryImageIfNeeded skips rendering when an output of the same kind was made
 * within 5 s. Touch input goes through calculatePoint to become image-space points on the current
 * drawing.
 */
package com.welrerex.lightshot.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.media.ExifInterface;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;

import com.crashlytics.android.Crashlytics;
import com.welrerex.lightshot.models.drawing.DrawingPoint;
import com.welrerex.lightshot.models.drawing.objects.BaseDrawingObject;
import com.welrerex.lightshot.utils.DrawerUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

/**
 * Lombok generates accessors plus equals, hashCode and toString over every field, including the
 * drawing lists.
 */
@Data
public class DrawingImage {

    /**
     * Each render passes a fresh copy of this pair to every drawOnCanvas, so changes a drawing
     * makes to its array do not reach this field.
     */
    protected float[] originalScale = {1f, 1f};

    @Getter
    private Uri originalImage;

    @Getter
    private Uri temporaryImage;

    /** Whether temporaryImage is a local save in Pictures or a temporary file in the cache. */
    private boolean temporaryImageLocal;

    @Getter
    private ArrayList<BaseDrawingObject> drawings = new ArrayList<>();

    @Getter
    private ArrayList<BaseDrawingObject> redo = new ArrayList<>();

    @Getter
    @Setter
    private BaseDrawingObject            currentDrawing = null;

    /**
     * Starts at 0, so the first createTemporaryImageIfNeeded call always falls outside the 5000 ms
     * window and renders.
     */
    @Getter
    private long lastSavingTime;

    /**
     * Used as the output extension. In local mode it must be non-null, because toLowerCase is
     * called on it to choose PNG or JPEG.
     */
    @Getter
    @Setter
    private String fileType;

    public interface BitmapLoaded {

        void onBitmapLoaded(Bitmap bitmap);
    }

    /**
     * The render runs in the background. The bitmap is recycled at once because only the URI is
     * handed on. The callback may be null; otherwise it gets the URI, or null when no bitmap was
     * produced.
     */
    public void createTemporaryImageAsync(final Context context, final Matrix screenMatrix, final boolean local, final DrawerUtils.DrawerImageCreatorCallback callback) {

        new AsyncTask<Void, Void, Uri>() {

            @Override
            protected Uri doInBackground(Void... voids) {
                Bitmap b = createTemporaryImage(context, screenMatrix, local);
                if (b != null) b.recycle();
                return b != null ? temporaryImage : null;
            }

            @Override
            protected void onPostExecute(Uri uri) {
                super.onPostExecute(uri);
                if (callback != null) callback.onImageCreated(uri);
            }

        }.execute();

    }

    /**
     * The output URI is created on the first call and whenever local changes, and later calls of
     * the same kind overwrite that same file. Returns null when there is no current image, the
     * output file cannot be created or decoding fails. The caller owns the returned bitmap.
     */
    public Bitmap createTemporaryImage(Context context, Matrix screenMatrix, boolean local) {

        if (this.temporaryImage == null || local != temporaryImageLocal) {
            try {
                File f;
                SharedPreferences prefs =
                        PreferenceManager.getDefaultSharedPreferences(context);
                if (local) {
                    File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Lightshot");

                    if (!folder.exists()) {
                        folder.mkdir();
                    }

                    // The name uses whole seconds, for example 1234567 ms gives
                    // "lightshot_1234.jpg", so two local saves in the same second share a name.
                    String name = "lightshot_" + System.currentTimeMillis() / 1000 + "." + fileType;
                    // The chosen file name is recorded under "last_added_image_name" in both
                    // branches.
                    prefs.edit().putString("last_added_image_name", name).apply();
                    f = new File(folder, name);
                } else {
                    f = File.createTempFile("temp_img_", "." + fileType);
                    prefs.edit().putString("last_added_image_name", f.getName()).apply();
                }

                // The file must lie in a path configured for this FileProvider authority, or
                // getUriForFile will not map it.
                this.temporaryImage = FileProvider.getUriForFile(context,
                        "com.welrerex.lightshot.fileprovider",
                        f);
                temporaryImageLocal = local;
            }
            catch (IOException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
                // temporaryImage and temporaryImageLocal keep their earlier values when file
                // creation fails.
                return null;
            }
            Crashlytics.log("created new temp image " + temporaryImage);
        }

        // Nothing is rendered and lastSavingTime is not updated unless DrawerUtils reports a
        // current image.
        DrawingImage currentImage = DrawerUtils.getCurrentImage();
        Bitmap bitmap = null;
        if (currentImage != null) {

            // Orientation comes from the current image's original, while the pixels below come
            // from this instance's originalImage. If the EXIF read fails, orientation stays normal
            // and the image is drawn unrotated.
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            try (InputStream is = context.getContentResolver().openInputStream(DrawerUtils.getCurrentImage().getOriginalImage())) {
                ExifInterface exif = new ExifInterface(is);
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            }
            catch (IOException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }

            try {
                InputStream originalImageStream = context.getContentResolver().openInputStream(originalImage);
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inMutable = true;
                // RGB_565 uses 2 bytes per pixel and has no alpha. A 4000x3000 original takes
                // 24,000,000 bytes instead of 48,000,000 as ARGB_8888.
                opts.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap origBitmap = BitmapFactory.decodeStream(originalImageStream, null, opts);
                originalImageStream.close();
                if (origBitmap == null) {
                    return null;
                }

                // Flip and transpose orientations get an identity matrix, so their pixels are
                // copied unrotated.
                Matrix matrix = null;
                if (orientation != ExifInterface.ORIENTATION_NORMAL) {
                    matrix = new Matrix();
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            matrix.setRotate(90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            matrix.setRotate(180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            matrix.setRotate(270);
                            break;
                    }
                }
                Crashlytics.log("matrix w " + origBitmap.getWidth() + " h " + origBitmap.getHeight());
                // Since origBitmap is mutable, this always yields a separate bitmap, so recycling
                // origBitmap does not affect it. A 90 or 270 rotation swaps the dimensions,
                // turning 4000x3000 into 3000x4000.
                bitmap = Bitmap.createBitmap(origBitmap,
                        0,
                        0,
                        origBitmap.getWidth(),
                        origBitmap.getHeight(),
                        matrix, false);

                Crashlytics.log("bitmap created");

                Canvas canvas = new Canvas(bitmap);
                canvas.drawPoint(-1, -1, new Paint());
                canvas.drawColor(Color.TRANSPARENT);

                float[] orc = {originalScale[0], originalScale[1]};
                // Objects are painted in list order, so later drawings cover earlier ones.
                for (BaseDrawingObject o : drawings) {
                    o.drawOnCanvas(canvas, screenMatrix, orc);
                }

                OutputStream outputStream = context.getContentResolver().openOutputStream(temporaryImage);
                // Local saves use PNG when fileType is "png" in any case and JPEG at quality 80
                // otherwise. Cache files are always JPEG at quality 100, whatever fileType says.
                if (local) {
                    Bitmap.CompressFormat f = Bitmap.CompressFormat.JPEG;
                    if (fileType.toLowerCase().equals("png")) {
                        f = Bitmap.CompressFormat.PNG;
                    }

                    bitmap.compress(f, 80, outputStream);

                } else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                }
                outputStream.close();

                origBitmap.recycle();

            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
            catch (IOException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }

            // Set after every render attempt that decoded the original. createTemporaryImageIfNeeded
            // reads it.
            lastSavingTime = System.currentTimeMillis();
        }
        else {
            Crashlytics.log("current image is null");
        }
        return bitmap;
    }

    public BaseDrawingObject getCurrentLayer() {

        return currentDrawing;
    }

    /**
     * Removes the last object in drawings, not currentDrawing, and does nothing when the list is
     * empty. The redo list is left untouched.
     */
    public void deleteCurrentLayer() {

        if (drawings.size() > 0)
            drawings.remove(drawings.size() - 1);
    }

    /**
     * The point is dropped when there is no current drawing.
     */
    public void addPoint(float scale, Matrix matrix, MotionEvent event) {

        DrawingPoint point = calculatePoint(scale, matrix, event);
        if (getCurrentLayer() != null) {
            getCurrentLayer().addPoint(point);
        }
    }

    public void clearRedoHistory() {

        redo.clear();
        DrawerUtils.clearRedo();
    }

    /**
     * Converts screen coordinates to image space by subtracting the matrix translation and
     * dividing by zoom. Raw (500, 300) with translation (100, 50) and zoom 2 gives (200, 125). The
     * matrix's own scale entries are not used.
     */
    public DrawingPoint calculatePoint(float zoom, Matrix matrix, MotionEvent event) {
        float x = event.getRawX();
        float y = event.getRawY();

        float[] matrixValues = new float[9];
        matrix.getValues(matrixValues);

        x -= matrixValues[Matrix.MTRANS_X];
        y -= matrixValues[Matrix.MTRANS_Y];

        x /= zoom;
        y /= zoom;

        return new DrawingPoint(x, y);
    }

    /**
     * Reuses the last output if it was rendered less than 5000 ms ago. For example, a call 3000 ms
     * after a render of the same kind gets the same URI without re-rendering. Does nothing when
     * callback is null.
     * local asks for a save in Pictures rather than a file in the cache.
     */
    public void createTemporaryImageIfNeeded(Context context, Matrix matrix, boolean local, DrawerUtils.DrawerImageCreatorCallback callback) {

        if (callback != null) {

            // lastSavingTime is set even when compression failed, so within the window the
            // callback can get a URI whose file was not rewritten.
            if (System.currentTimeMillis() - lastSavingTime < 5000 && local == temporaryImageLocal) {
                callback.onImageCreated(temporaryImage);
            }
            else {
                createTemporaryImageAsync(context, matrix, local, callback);
            }
        }
    }

    /**
     * listener is called without a null check. It receives the bitmap, which is not recycled here,
     * or null.
     */
    public void getTemporaryBitmapAsync(final Context context, final Matrix matrix, final boolean local, final BitmapLoaded listener) {

        new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... voids) {

                return createTemporaryImage(context, matrix, local);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                listener.onBitmapLoaded(bitmap);
            }

        }.execute();
    }

}
