/*
 * Captures a screenshot through MediaProjection: start() builds a projection from the consent
 * result, mirrors the real screen into an ImageReader through a virtual display, and a frame that
 * passes the ignoreImage gate is cropped, written as JPEG to a temporary file and opened in the
 * editor. After one frame is taken the gate stays closed until canCaptureImage(true) or
 * stopProjection reopens it. An orientation listener rebuilds the display when the screen rotates,
 * and a 500 ms timer, rearmed on every frame, stops the projection once frames stop arriving. The
 * projection lives in a static field, so every instance shares it.
 */
package com.welrerex.lightshot.screenshoter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.welrerex.lightshot.EditScreenshotActivity;
import com.welrerex.lightshot.utils.PrefsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class ScreenSession {
    private static final String TAG = ScreenSession.class.getCanonicalName();
    private static final String SCREEN_NAME = "lighshot_app_screen";
    /**
     * AUTO_MIRROR lets the virtual display mirror the screen content that is to be captured.
     */
    private static final int VIRTUAL_DISPLAY_FLAGS = DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR;

    /**
     * Static, so every session reads and replaces the same projection reference.
     */
    private static MediaProjection sMediaProjection;

    private MediaProjectionManager mProjectionManager;
    private ImageReader mImageReader;
    private int mDensity;
    private Display mDisplay;
    private VirtualDisplay mVirtualDisplay;
    /**
     * Last display rotation seen; it starts at 0, so a first reading of any other rotation
     * triggers a rebuild.
     */
    private int mRotation;
    private Intent data;
    private int resultCode;
    private OrientationChangeCallback mOrientationChangeCallback;
    /**
     * True means incoming frames are dropped; the object also serves as the lock for the
     * check-and-set in onImageAvailable.
     */
    private final AtomicBoolean ignoreImage = new AtomicBoolean(false);
    /**
     * Reused buffer that getRealMetrics fills with the full physical screen size.
     */
    private DisplayMetrics metrics;
    private Context context;
    private MediaProjectionStopCallback mediaProjectionStpCallback;
    private Handler stopProjectionHandler;

    /**
     * JPEG target chosen in start(); the frame listener writes to it and the editor opens it.
     */
    private File imageFile;

    /**
     * Posted by the frame listener 500 ms ahead and re-posted on every frame, so it runs 500 ms
     * after the last frame.
     */
    private Runnable stopProjectionRunnable = new Runnable() {
        @Override
        public void run() {
            stopProjection();
        }
    };

    /**
     * Only stores the consent result and reads density and display; no projection exists until
     * start() is called.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ScreenSession(Context context, Intent data, int resultCode) {
        this.context = context;
        mProjectionManager = (MediaProjectionManager) this.context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        this.data = data;
        this.resultCode = resultCode;
        metrics = new DisplayMetrics();
        mDensity = this.context.getResources().getDisplayMetrics().densityDpi;
        mDisplay = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    /**
     * Chooses the jpg target before projecting, since the frame listener writes to imageFile as
     * soon as frames arrive.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public boolean start() {
        imageFile = PrefsUtils.getTemporaryImageFile(context, "jpg");
        return startProjection();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private boolean startProjection() {
        try {
            sMediaProjection = mProjectionManager.getMediaProjection(resultCode, (Intent) data.clone());
        } catch (IllegalStateException ex) {
            Crashlytics.logException(ex);
            stopProjection();
            sMediaProjection = null;
            return false;
        }

        if (sMediaProjection != null) {
            // The display result is returned only after the listeners are set up, so rotation
            // tracking and the stop callback are installed even when display creation failed.
            boolean success = createVirtualDisplay();

            mOrientationChangeCallback = new OrientationChangeCallback(context);
            if (mOrientationChangeCallback.canDetectOrientation()) {
                mOrientationChangeCallback.enable();
            }

            // A no-argument Handler binds to the calling thread's Looper, so start() must run on a
            // thread that has one, and stopProjectionRunnable runs there.
            stopProjectionHandler = new Handler();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // Unregisters any callback left from an earlier start() before registering a new
                // one.
                if (mediaProjectionStpCallback != null) {
                    sMediaProjection.unregisterCallback(mediaProjectionStpCallback);
                }
                mediaProjectionStpCallback = new MediaProjectionStopCallback();
                // registering for the Media Projection stop callback
                sMediaProjection.registerCallback(mediaProjectionStpCallback, null);
            }

            return success;
        }
        return false;
    }

    private void stopProjection() {
        // Reopens the frame gate, so a later frame can be captured again.
        ignoreImage.set(false);
        if (sMediaProjection != null) {
            // From LOLLIPOP_MR1 on, the registered MediaProjectionStopCallback releases resources
            // after stop(); on LOLLIPOP no callback is registered, so release and disabling
            // rotation tracking are scheduled here 500 ms later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                sMediaProjection.stop();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                sMediaProjection.stop();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        release();
                        if (mOrientationChangeCallback != null) {
                            mOrientationChangeCallback.disable();
                        }
                    }
                }, 500);
            }

        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private boolean createVirtualDisplay() {
        // Reads the physical size on every build, so a rebuild after rotation gets swapped
        // dimensions, e.g. 1080x1920 in portrait becomes 1920x1080 in landscape.
        mDisplay.getRealMetrics(metrics);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        try {
            // With maxImages 1 the reader holds a single frame, so each acquired image must be
            // closed before the next one can be acquired.
            mImageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1);
            mVirtualDisplay = sMediaProjection.createVirtualDisplay(SCREEN_NAME, width, height, mDensity, VIRTUAL_DISPLAY_FLAGS, mImageReader.getSurface(), null, null);
            mImageReader.setOnImageAvailableListener(new ImageAvailableListener(), null);
            return true;
        } catch (Throwable ex) {
            Crashlytics.logException(ex);
        }
        return false;
    }

    /**
     * Detaches the listener before closing so no callback reaches a closed reader; nulling both
     * fields makes repeated calls do nothing.
     */
    public void release() {
        if (mImageReader != null) {
            mImageReader.setOnImageAvailableListener(null, null);
            mImageReader.close();
            mImageReader = null;
        }
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
    }

    /**
     * Stored inverted: passing true lets the next frame that arrives be saved and opened.
     */
    public void canCaptureImage(boolean canCapture) {
        ignoreImage.set(!canCapture);
    }

    /**
     * Stops the projection and frees the reader and display at once, without waiting for the stop
     * callback.
     */
    public void stop() {
        stopProjection();
        release();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private class MediaProjectionStopCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            release();
            if (mOrientationChangeCallback != null) {
                mOrientationChangeCallback.disable();
            }
        }
    }

    private class OrientationChangeCallback extends OrientationEventListener {

        OrientationChangeCallback(Context context) {
            super(context);
        }

        @Override
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public void onOrientationChanged(int orientation) {
            // Compares display rotation rather than the raw sensor angle, so the display is
            // rebuilt only when the screen turns, e.g. from rotation 0 to 1.
            final int rotation = mDisplay.getRotation();
            if (rotation != mRotation) {
                mRotation = rotation;
                try {
                    // clean up
                    release();
                    // re-create virtual display depending on device width / height
                    createVirtualDisplay();
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        }
    }

    private class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
        @Override
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public void onImageAvailable(ImageReader reader) {
            // Every frame pushes the stop timer back, even a frame the gate then drops.
            stopProjectionHandler.removeCallbacks(stopProjectionRunnable);
            stopProjectionHandler.postDelayed(stopProjectionRunnable, 500);
            // Checking and setting under one lock means that of two callbacks, only the first
            // passes the gate and closes it.
            synchronized (ignoreImage) {
                if (ignoreImage.get()) {
                    return;
                }
                ignoreImage.set(true);
            }
            Image image = null;

            Bitmap bitmap = null;

            try {
                image = mImageReader.acquireNextImage();

                if (image != null) {
                    long time = System.currentTimeMillis();
                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer buffer = planes[0].getBuffer();
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    Rect imageCrop = image.getCropRect();
                    // create bitmap
                    bitmap = Bitmap.createBitmap(rowStride / pixelStride, image.getHeight(), Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(buffer);
                    // create screenshot crop
                    Bitmap bmp = Bitmap.createBitmap(bitmap, imageCrop.left, imageCrop.top,
                            imageCrop.width(), imageCrop.height());

                    // Save compressed image
                    FileOutputStream stream = new FileOutputStream(imageFile);
                    // write bitmap to a file
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    // Only the cropped copy is recycled here; the padded bitmap is recycled in
                    // finally.
                    bmp.recycle();
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                    Log.e(TAG, "captured path: " + imageFile.getAbsolutePath());
                    Log.e(TAG, "time " + (System.currentTimeMillis() - time));
                }

            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
                // A frame that failed to save leaves no file for the editor to open.
                imageFile.delete();
            } finally {
                // Both bitmap and image are freed on success and on failure, which keeps the
                // single reader slot free for later frames.
                if (bitmap != null) {
                    bitmap.recycle();
                }
                if (image != null) {
                    image.close();
                }
                // The editor opens only when the frame was saved to the temporary file.
                if (imageFile != null && imageFile.exists()) {
                    EditScreenshotActivity.openEditor(ScreenSession.this.context, imageFile);
                }
                // Requests a collection after two full-screen bitmaps have been dropped.
                System.gc();
            }
        }
    }
}
