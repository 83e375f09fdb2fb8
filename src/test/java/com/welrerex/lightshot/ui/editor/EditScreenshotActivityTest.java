package com.welrerex.lightshot.ui.editor;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;

import com.welrerex.lightshot.EditScreenshotActivity;
import com.welrerex.lightshot.R;
import com.welrerex.lightshot.databases.SqLiteHelper;
import com.welrerex.lightshot.models.Screenshot;
import com.welrerex.lightshot.ui.views.DrawingImageView;
import com.welrerex.lightshot.utils.DrawerUtils;
import com.welrerex.lightshot.utils.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The editor's job: open an image file, draw on it, save it, step back and forth. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditScreenshotActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void drawsSavesAndStepsBackAndForth() throws Exception {
        hostLikeADevice();
        PrefsUtils.putBoolean(app, PrefsUtils.PREF_EDITOR_TUTORIAL_SHOWN, true);
        PrefsUtils.putBoolean(app, PrefsUtils.PREF_EDITOR_UPLOAD_TUTORIAL_SHOWN, true);
        File file = new File(app.getCacheDir(), "photo.png");
        Bitmap grey = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(file)) {
            grey.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        EditScreenshotActivity editor = Robolectric.buildActivity(EditScreenshotActivity.class,
                EditScreenshotActivity.getCallingIntent(app, Uri.fromFile(file))).setup().get();
        waitFor(() -> DrawerUtils.getCurrentImage() != null);

        editor.findViewById(R.id.edit_rectangle).performClick();
        drag(editor, 20, 20, 150, 120);
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.editor_save));
        waitFor(() -> shadowOf(notifications).size() == 1);
        Screenshot saved = SqLiteHelper.getInstance(app).getScreenshotsDao().queryForEq("local", true).get(0);
        Uri savedFile = Uri.parse(saved.getLocalFileLocation());
        assertTrue(savedFile.getPath().contains("Pictures/Lightshot/"));
        Bitmap drawn = read(savedFile);
        assertEquals(200, drawn.getWidth());
        assertTrue("the rectangle's corner is red", Color.red(drawn.getPixel(20, 20)) > 200);
        assertTrue("inside stays grey", Color.red(drawn.getPixel(80, 70)) < 160);

        editor.onOptionsItemSelected(new RoboMenuItem(R.id.editor_undo));
        assertEquals(0, DrawerUtils.getCurrentImage().getDrawings().size());
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.editor_save));
        waitFor(() -> shadowOf(notifications).size() == 2);
        assertTrue("undone: grey again", Color.red(read(savedFile).getPixel(20, 20)) < 160);

        editor.onOptionsItemSelected(new RoboMenuItem(R.id.editor_redo));
        assertEquals(1, DrawerUtils.getCurrentImage().getDrawings().size());
    }

    // Robolectric's public Pictures folder lies outside its external storage, and FileProvider keeps
    // the folders of the first test that used it; on a device neither happens.
    private void hostLikeADevice() throws Exception {
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        Field helper = SqLiteHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        helper.set(null, null);
    }

    /** A finger drag from one point of the shown bitmap to another, through the window. */
    private static void drag(EditScreenshotActivity editor, float x1, float y1, float x2, float y2) {
        DrawingImageView view = editor.findViewById(R.id.edit_image_paints);
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        float[] points = {x1, y1, (x1 + x2) / 2, (y1 + y2) / 2, x2, y2};
        view.getDrawMatrix().mapPoints(points);
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < 3; i++) {
            editor.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(time, time + i, actions[i],
                    points[2 * i] + location[0], points[2 * i + 1] + location[1], 0));
        }
    }

    private Bitmap read(Uri uri) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
