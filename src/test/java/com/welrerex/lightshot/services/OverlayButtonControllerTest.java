/*
 * Exercises OverlayButtonController directly: the button appears at the position saved in
 * PrefsUtils, a drag saves the moved position, and a tap hides the button, captures the screen
 * into a JPEG in the cache, opens the editor, and shows the button again later. The capture runs
 * through three shadows: the manager hands out a shadow MediaProjection, the projection posts one
 * frame onto the surface it receives, and the image shadow gives that frame one RGBA plane sized
 * from its reader. After each test the static projection in ScreenSession is cleared so later
 * tests do not reuse a projection from these shadows. touch and overlayViews are the shared
 * helpers for dispatching events and reading the window's views.
 */
package com.welrerex.lightshot.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.welrerex.lightshot.EditScreenshotActivity;
import com.welrerex.lightshot.screenshoter.ScreenSession;
import com.welrerex.lightshot.utils.PrefsUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The floating button: saved place, dragging, and a tap that captures the screen into the editor.
 * The screen capture is the device's: the shadows below stand in for the projection and hand the
 * app's ImageReader one frame.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = {OverlayButtonControllerTest.DeviceProjectionManager.class,
        OverlayButtonControllerTest.DeviceProjection.class,
        OverlayButtonControllerTest.DeviceFrame.class})
public class OverlayButtonControllerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    // All views added through the window manager, in order; the button is the only one these tests
    // add.
    private List<View> overlayViews() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    // Builds an event whose down time and event time are both now, with meta state 0, and returns
    // it to the pool after dispatch.
    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @After
    public void forgetTheFakeProjection() {
        // ScreenSession keeps its projection in a static field, which outlives this test's shadows
        ReflectionHelpers.setStaticField(ScreenSession.class, "sMediaProjection", null);
    }

    @Test
    public void buttonShowsAtSavedPlaceAndDragSavesNewPlace() {
        // Saving (100, 200) first means the button's layout params must start there.
        PrefsUtils.saveNewOverlayButtonPosition(app, 100, 200);
        OverlayButtonController controller = new OverlayButtonController(app);
        controller.showButtonOverApps(app);

        assertEquals(1, overlayViews().size());
        View button = overlayViews().get(0);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) button.getLayoutParams();
        assertEquals(100, lp.x);
        assertEquals(200, lp.y);

        // Down at (10, 10) and move to (60, 90) is a shift of (50, 80), so the saved place becomes
        // (100 + 50, 200 + 80) = (150, 280).
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_MOVE, 60, 90);
        touch(button, MotionEvent.ACTION_UP, 60, 90);

        assertEquals(new Point(150, 280), PrefsUtils.getOverlayLastPoint(app));
        // Releasing the controller removes its view from the window.
        controller.releaseController();
        assertTrue(overlayViews().isEmpty());
        // a new button (a service restart) comes back at the moved place
        new OverlayButtonController(app).showButtonOverApps(app);
        assertEquals(150, ((WindowManager.LayoutParams) overlayViews().get(0).getLayoutParams()).x);
    }

    @Test
    public void tapCapturesTheScreenAndOpensTheEditor() {
        OverlayButtonController controller = new OverlayButtonController(app);
        controller.showButtonOverApps(app);
        // The projection manager shadow ignores the result code and data, so an empty Intent is
        // enough here.
        controller.startController(app, new Intent(), Activity.RESULT_OK);
        View button = overlayViews().get(0);

        // Down and up at the same point with no move in between count as a tap, not a drag.
        touch(button, MotionEvent.ACTION_DOWN, 5, 5);
        touch(button, MotionEvent.ACTION_UP, 5, 5);
        assertTrue("hidden while the screen is captured", overlayViews().isEmpty());
        // Runs the frame posted by the projection shadow and the capture that reads it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals(EditScreenshotActivity.class.getName(), editor.getComponent().getClassName());
        // The capture is stored under the cache directory with a name ending in the temporary
        // image name plus ".jpg"; exactly one such non-empty file must exist.
        File[] shots = app.getCacheDir().listFiles((dir, n) -> n.endsWith(PrefsUtils.DEFAULT_TEMP_IMAGE_NAME + ".jpg"));
        assertEquals(1, shots.length);
        assertTrue(shots[0].length() > 0);

        // The button comes back only after more main-looper time has passed.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("shown again after the capture", 1, overlayViews().size());
        controller.releaseController();
    }

    @Implements(MediaProjectionManager.class)
    public static class DeviceProjectionManager {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent data) {
            // A fresh MediaProjection instance from Robolectric for any result code and data.
            return Shadow.newInstanceOf(MediaProjection.class);
        }
    }

    /** A projection that sends one frame to the surface it is given. */
    @Implements(MediaProjection.class)
    public static class DeviceProjection {
        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                      final Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            // Locking and posting a canvas pushes one frame into the surface; posted to the main
            // looper, it arrives after the capture has been set up.
            new Handler(Looper.getMainLooper()).post(() -> surface.unlockCanvasAndPost(surface.lockCanvas(null)));
            // Returns no VirtualDisplay object.
            return null;
        }

        @Implementation
        protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
        }

        @Implementation
        protected void unregisterCallback(MediaProjection.Callback callback) {
        }

        @Implementation
        protected void stop() {
        }
    }

    /** A frame's single RGBA plane, as the device's reader gives it. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class DeviceFrame extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject
        Object image;

        @Implementation
        protected Image.Plane[] getPlanes() throws Exception {
            // "this$0" is the synthetic field that holds an inner class's outer instance, here the
            // ImageReader that produced the frame.
            ImageReader reader = ReflectionHelpers.getField(image, "this$0");
            int w = reader.getWidth();
            // Four bytes for each pixel, all zero; a 1080x1920 reader gives 1080 * 1920 * 4 =
            // 8,294,400 bytes, allocated direct as the plane holds it.
            ByteBuffer buffer = ByteBuffer.allocateDirect(w * reader.getHeight() * 4);
            // The plane class is private and nested, so its constructor is found by name and
            // opened with setAccessible.
            Constructor<?> plane = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane")
                    .getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
            plane.setAccessible(true);
            // The two ints passed, w * 4 and 4, describe one packed row of four-byte pixels,
            // matching the buffer's size.
            return new Image.Plane[]{(Image.Plane) plane.newInstance(image, w * 4, 4, buffer)};
        }
    }
}
