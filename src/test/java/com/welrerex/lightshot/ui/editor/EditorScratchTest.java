package com.welrerex.lightshot.ui.editor;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.welrerex.lightshot.EditScreenshotActivity;
import com.welrerex.lightshot.R;
import com.welrerex.lightshot.ui.views.DrawingImageView;
import com.welrerex.lightshot.ui.views.ScreenCropView;
import com.welrerex.lightshot.utils.DrawerUtils;
import com.welrerex.lightshot.utils.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorScratchTest {
    Application app = RuntimeEnvironment.getApplication();

    static void waitFor(BooleanSupplier c) throws Exception {
        for (int i = 0; i < 200 && !c.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(c.getAsBoolean());
    }

    static void drag(EditScreenshotActivity a, float x1, float y1, float x2, float y2) {
        DrawingImageView v = a.findViewById(R.id.edit_image_paints);
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        float[] p = {x1, y1, (x1 + x2) / 2, (y1 + y2) / 2, x2, y2};
        v.getDrawMatrix().mapPoints(p);
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + i, actions[i], p[2 * i] + loc[0], p[2 * i + 1] + loc[1], 0);
            a.getWindow().getDecorView().dispatchTouchEvent(e);
        }
    }

    @Test
    public void scratch() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(android.os.Environment.getExternalStorageDirectory().toPath());
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        System.out.println("ext " + android.os.Environment.getExternalStorageDirectory() + " pub " + android.os.Environment.getExternalStoragePublicDirectory("Pictures") + " extfiles " + app.getExternalFilesDir(null));
        System.out.println("tmpdir " + System.getProperty("java.io.tmpdir") + " cache " + app.getCacheDir());
        PrefsUtils.putBoolean(app, PrefsUtils.PREF_EDITOR_TUTORIAL_SHOWN, true);
        PrefsUtils.putBoolean(app, PrefsUtils.PREF_EDITOR_UPLOAD_TUTORIAL_SHOWN, true);
        File file = new File(app.getCacheDir(), "edit_me.png");
        Bitmap src = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(file)) { src.compress(Bitmap.CompressFormat.PNG, 100, out); }
        EditScreenshotActivity a = Robolectric.buildActivity(EditScreenshotActivity.class,
                EditScreenshotActivity.getCallingIntent(app, Uri.fromFile(file))).setup().get();
        waitFor(() -> DrawerUtils.getCurrentImage() != null);
        DrawingImageView v = a.findViewById(R.id.edit_image_paints);
        System.out.println("view " + v.getWidth() + "x" + v.getHeight() + " " + v.getDrawMatrix());
        int[] tools = {R.id.edit_pen, R.id.edit_arrow, R.id.edit_blur, R.id.edit_brush, R.id.edit_rectangle, R.id.edit_circle};
        for (int i = 0; i < tools.length; i++) {
            a.findViewById(tools[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            drag(a, 10 + i * 30, 10, 30 + i * 30, 60);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("layers " + DrawerUtils.getCurrentImage().getDrawings());
        }
        // text
        a.findViewById(R.id.edit_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AddTextDialogFragment d = (AddTextDialogFragment) a.getFragmentManager().findFragmentByTag("add_text_dialog");
        d.textValue.setText("Hi");
        d.getDialog().findViewById(R.id.dialog_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("layers " + DrawerUtils.getCurrentImage().getDrawings().size());
        // render to a bitmap
        Bitmap shot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new android.graphics.Canvas(shot));
        File outPng = new File("/tmp/ed_view.png");
        try (FileOutputStream out = new FileOutputStream(outPng)) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        // save
        a.onOptionsItemSelected(new RoboMenuItem(R.id.editor_save));
        waitFor(() -> DrawerUtils.getCurrentImage().getTemporaryImage() != null && DrawerUtils.getCurrentImage().getLastSavingTime() > 0);
        Uri saved = DrawerUtils.getCurrentImage().getTemporaryImage();
        System.out.println("saved " + saved);
        try (InputStream in = app.getContentResolver().openInputStream(saved); FileOutputStream out = new FileOutputStream("/tmp/ed_saved.png")) {
            org.apache.commons.io.IOUtils.copy(in, out);
        }
        System.out.println("notifications " + shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
        // crop
        a.findViewById(R.id.edit_crop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ScreenCropView crop = a.findViewById(R.id.edit_screen_crop_layout);
        System.out.println("crop " + crop.getCropRect());
        // drag the top-left corner
        float[] c = {0, 0};
        v.getDrawMatrix().mapPoints(c);
        int[] loc = new int[2]; crop.getLocationOnScreen(loc);
        long t = SystemClock.uptimeMillis();
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c[0], c[1], 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t + 1, MotionEvent.ACTION_MOVE, c[0] + 80, c[1] + 48, 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t + 2, MotionEvent.ACTION_UP, c[0] + 80, c[1] + 48, 0));
        System.out.println("crop " + crop.getCropRect());
        Thread.sleep(300);
        a.findViewById(R.id.edit_crop).performClick();
        waitFor(() -> DrawerUtils.getImagesHistoryCount() == 1);
        System.out.println("cropped bitmap " + v.getImageBitmap().getWidth() + "x" + v.getImageBitmap().getHeight());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.editor_undo));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("after undo " + v.getImageBitmap().getWidth() + " layers " + DrawerUtils.getCurrentImage().getDrawings().size());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.editor_redo));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("after redo " + v.getImageBitmap().getWidth());
        // share
        a.onOptionsItemSelected(new RoboMenuItem(R.id.editor_share));
        boolean[] chooser = {false};
        waitFor(() -> { Intent i; if (chooser[0]) return true; while ((i = shadowOf(a).getNextStartedActivity()) != null) { System.out.println("started " + i + " " + i.getExtras()); if (Intent.ACTION_CHOOSER.equals(i.getAction())) return chooser[0] = true; } return false; });
        com.welrerex.lightshot.stub.ServerStub stub = com.welrerex.lightshot.stub.ServerStub.start();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.editor_upload));
        for (int i = 0; i < 50 && !a.isFinishing(); i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20); }
        System.out.println("finishing " + a.isFinishing() + " temp " + DrawerUtils.getCurrentImage().getTemporaryImage());
        System.out.println("result " + shadowOf(a).getResultCode());
        waitFor(() -> !stub.screens.isEmpty());
        System.out.println("screens " + stub.screens.keySet());
        stub.stop();
    }

    @Test
    public void panel() throws Exception {
        PrefsUtils.putBoolean(app, PrefsUtils.PREF_EDITOR_TUTORIAL_SHOWN, true);
        PrefsUtils.putBoolean(app, PrefsUtils.PREF_EDITOR_UPLOAD_TUTORIAL_SHOWN, true);
        File file = new File(app.getCacheDir(), "edit_me.png");
        Bitmap src = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(file)) { src.compress(Bitmap.CompressFormat.PNG, 100, out); }
        EditScreenshotActivity a = Robolectric.buildActivity(EditScreenshotActivity.class,
                EditScreenshotActivity.getCallingIntent(app, Uri.fromFile(file))).setup().get();
        waitFor(() -> DrawerUtils.getCurrentImage() != null);
        a.findViewById(R.id.edit_color).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        android.support.v7.widget.RecyclerView list = a.findViewById(R.id.drawing_prefs_colors_list);
        System.out.println("colors " + list.getChildCount() + " bottom visible " + a.findViewById(R.id.edit_bottom_controls).getVisibility());
        list.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.drawing_big_size).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("backstack " + a.getFragmentManager().getBackStackEntryCount() + " saved " + a.getFragmentManager().getClass().getMethod("isStateSaved").invoke(a.getFragmentManager()));
        a.onBackPressed();
        System.out.println("backstack direct " + a.getFragmentManager().getBackStackEntryCount());
        a.findViewById(R.id.action_done).performClick();
        System.out.println("backstack after " + a.getFragmentManager().getBackStackEntryCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("color " + Integer.toHexString(DrawerUtils.getColor()) + " size " + DrawerUtils.getSize() + " bottom visible " + a.findViewById(R.id.edit_bottom_controls).getVisibility() + " frag " + a.getFragmentManager().findFragmentByTag("drawing_preferences"));
        a.findViewById(R.id.edit_change_orientation).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("right handed " + PrefsUtils.isLayoutToRightHandedUser(app) + " x " + a.findViewById(R.id.edit_vertical_controls).getLeft());
        a.findViewById(R.id.edit_pen).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        drag(a, 10, 10, 100, 100);
        System.out.println("layer color " + Integer.toHexString(DrawerUtils.getCurrentImage().getDrawings().get(0).getColor()) + " size " + DrawerUtils.getCurrentImage().getDrawings().get(0).getSize());
    }

    @Test
    public void unreadable() throws Exception {
        File file = new File(app.getCacheDir(), "bad.png");
        try (FileOutputStream out = new FileOutputStream(file)) { out.write("nope".getBytes()); }
        EditScreenshotActivity a = Robolectric.buildActivity(EditScreenshotActivity.class,
                EditScreenshotActivity.getCallingIntent(app, Uri.fromFile(file))).setup().get();
        waitFor(() -> a.getFragmentManager().findFragmentByTag("error_loading_dialog") != null);
        ErrorLoadingDialogFragment f = (ErrorLoadingDialogFragment) a.getFragmentManager().findFragmentByTag("error_loading_dialog");
        f.getDialog().findViewById(R.id.dialog_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }
}
