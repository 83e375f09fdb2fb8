/*
 * Drives EditScreenshotActivity through its views and menu, mostly on the 200x150 image that open
 * writes, black on the left half and white on the right. setUp marks both tutorials as shown and
 * turns the hotkey setting off, so no tutorial or permission prompt comes between the test's taps.
 * tap clicks a view and lets the main looper run for 50 ms; drag maps bitmap points to window
 * points and sends down, move and up through the decor view; save chooses the menu item, waits for
 * the given number of notifications and reads the local screenshot's file from the database. The
 * tests check saved and shared pixels, undo and redo, a crop followed by an upload to ServerStub,
 * and the error dialog for a file that cannot be read.
 */
package com.welrerex.lightshot.ui.editor;

import android.app.Application;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.EditText;

import com.welrerex.lightshot.EditScreenshotActivity;
import com.welrerex.lightshot.R;
import com.welrerex.lightshot.databases.SqLiteHelper;
import com.welrerex.lightshot.server.ImageUploader;
import com.welrerex.lightshot.stub.ServerStub;
import com.welrerex.lightshot.ui.views.DrawingImageView;
import com.welrerex.lightshot.utils.DrawerUtils;
import com.welrerex.lightshot.utils.PrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static com.welrerex.lightshot.TestSupport.hostLikeADevice;
import static com.welrerex.lightshot.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The editor's job: open an image, draw on it, then save, share, crop or upload it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditScreenshotActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private EditScreenshotActivity editor;

    @Before
    public void setUp() throws Exception {
        hostLikeADevice();
        // Both tutorials count as already shown, so none of them opens over the editor.
        PrefsUtils.putBoolean(app, PrefsUtils.PREF_EDITOR_TUTORIAL_SHOWN, true);
        PrefsUtils.putBoolean(app, PrefsUtils.PREF_EDITOR_UPLOAD_TUTORIAL_SHOWN, true);
        PrefsUtils.putBoolean(app, "pref_hotkey_service", false); // no permission prompt
    }

    @Test
    public void drawsInThePanelsChoiceSavesAndStepsBackAndForth() throws Exception {
        open();
        // Opens the color panel; the sixth entry of its list is then clicked, before the big size
        // is chosen and the panel is closed with done.
        tap(R.id.edit_color);
        ((RecyclerView) editor.findViewById(R.id.drawing_prefs_colors_list)).getChildAt(5).performClick(); // #2196F3
        tap(R.id.drawing_big_size);
        tap(R.id.action_done);
        tap(R.id.edit_rectangle);
        // A rectangle from (20, 20) to (150, 120) in bitmap pixels; its left edge at x = 20
        // crosses the black half.
        drag(20, 20, 150, 120);

        // The first save brings up the first notification.
        Uri saved = save(1);
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Lightshot/" + saved.getLastPathSegment()).isFile());
        // The left edge is centred on x = 20, so a 16 px line spans about 12 to 28, and (26, 70)
        // lies on it.
        int edge = read(saved).getPixel(26, 70);
        assertTrue("16 px, blue: " + Integer.toHexString(edge), Color.blue(edge) > 200 && Color.red(edge) < 80);
        // (60, 70) is inside the rectangle, so only the outline must cover the black.
        assertEquals("inside stays black", Color.BLACK, read(saved).getPixel(60, 70));

        // Undo removes the rectangle, so a second save, with its second notification, shows plain
        // black at the same pixel.
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.editor_undo));
        assertEquals(Color.BLACK, read(save(2)).getPixel(26, 70));
        // Redo puts the one rectangle back on the current image.
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.editor_redo));
        assertEquals(1, DrawerUtils.getCurrentImage().getDrawings().size());
    }

    @Test
    public void sharesTheTypedTextAndTheBlur() throws Exception {
        open();
        tap(R.id.edit_text);
        DialogFragment dialog = (DialogFragment) editor.getFragmentManager().findFragmentByTag("add_text_dialog");
        ((EditText) dialog.getDialog().findViewById(R.id.add_text_value)).setText("HI");
        dialog.getDialog().findViewById(R.id.dialog_ok).performClick();
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        tap(R.id.edit_blur);
        // The blur region from (60, 100) to (140, 140) crosses the black-to-white edge at x = 100.
        drag(60, 100, 140, 140);

        editor.onOptionsItemSelected(new RoboMenuItem(R.id.editor_share));
        // The chooser shows up only later, so the test waits for it; the ACTION_SEND intent is
        // inside the chooser's EXTRA_INTENT.
        waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null);
        Intent send = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Bitmap shared = read(send.getParcelableExtra(Intent.EXTRA_STREAM));
        int[] right = new int[100 * 40];
        // Reads a 100x40 block starting at (100, 40), the white half, with a row stride of 100.
        shared.getPixels(right, 0, 100, 100, 40, 100, 40);
        // White has green 255, so each pixel there with green below 150 was drawn; more than 20
        // means the text reached the right half.
        long text = Arrays.stream(right).filter(p -> Color.green(p) < 150).count();
        assertTrue("text right of the middle: " + text, text > 20);
        int blurred = Color.red(shared.getPixel(100, 120));
        assertTrue("the edge turns grey: " + blurred, blurred > 60 && blurred < 200);
    }

    @Test
    public void uploadsTheCroppedImageAndReturnsOk() throws Exception {
        // The stub is stopped in finally, so a failed assertion does not leave it running.
        ServerStub stub = ServerStub.start();
        try {
            open();
            tap(R.id.edit_crop);
            // Moving the crop's top left from (0, 0) to (80, 60) leaves 200 - 80 = 120 by 150 - 60
            // = 90 pixels.
            drag(0, 0, 80, 60); // the crop's top left corner
            // A second tap on the crop tool applies the crop; the view's bitmap changes only
            // later, so the test waits until its width is no longer 200.
            tap(R.id.edit_crop);
            DrawingImageView view = editor.findViewById(R.id.edit_image_paints);
            waitFor(() -> view.getImageBitmap().getWidth() != 200);
            assertEquals(120, view.getImageBitmap().getWidth());
            assertEquals(90, view.getImageBitmap().getHeight());

            // The upload finishes the editor with RESULT_OK, and a later broadcast marks the end
            // of the upload.
            editor.onOptionsItemSelected(new RoboMenuItem(R.id.editor_upload));
            waitFor(editor::isFinishing);
            assertEquals(EditScreenshotActivity.RESULT_OK, shadowOf(editor).getResultCode());
            waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
                    .anyMatch(sent -> ImageUploader.INTENT_UPLOAD_END_ACTION.equals(sent.getAction())));
            // The server received the cropped image, 120 pixels wide.
            assertEquals(120, stub.screens.values().iterator().next().width);
        } finally {
            stub.stop();
        }
    }

    @Test
    public void anUnreadableFileShowsTheErrorWhoseOkClosesTheEditor() throws Exception {
        // Three bytes that cannot be decoded as an image.
        File broken = new File(app.getCacheDir(), "broken.png");
        Files.write(broken.toPath(), new byte[]{1, 2, 3});
        editor = Robolectric.buildActivity(EditScreenshotActivity.class,
                EditScreenshotActivity.getCallingIntent(app, Uri.fromFile(broken))).setup().get();
        // The error dialog is added after loading fails, so the test polls for its fragment.
        waitFor(() -> editor.getFragmentManager().findFragmentByTag("error_loading_dialog") != null);
        ((DialogFragment) editor.getFragmentManager().findFragmentByTag("error_loading_dialog"))
                .getDialog().findViewById(R.id.dialog_ok).performClick();
        assertTrue(editor.isFinishing());
    }

    /** The editor on a 200x150 image, black on the left half and white on the right. */
    private void open() throws Exception {
        Bitmap image = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        // A new Paint draws in black, filling x from 0 to 100.
        new Canvas(image).drawRect(0, 0, 100, 150, new Paint());
        File file = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // setup takes the activity through create, start and resume; the image is loaded later, so
        // the test waits until DrawerUtils has a current image.
        editor = Robolectric.buildActivity(EditScreenshotActivity.class,
                EditScreenshotActivity.getCallingIntent(app, Uri.fromFile(file))).setup().get();
        waitFor(() -> DrawerUtils.getCurrentImage() != null);
    }

    /** A tap, and the frame after it: ButterKnife takes one click a frame. */
    private void tap(int id) {
        editor.findViewById(id).performClick();
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    /** A finger drag between two points of the shown bitmap, through the window. */
    private void drag(float x1, float y1, float x2, float y2) {
        // The draw matrix maps bitmap points to view points, and the view's position on screen
        // turns those into window points.
        DrawingImageView view = editor.findViewById(R.id.edit_image_paints);
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // The up event repeats the end point, so the drag ends where the move left it.
        float[] points = {x1, y1, x2, y2, x2, y2};
        view.getDrawMatrix().mapPoints(points);
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < 3; i++) {
            // Event times grow by 1 ms per event, and all three events go through the decor view,
            // the path a real touch takes.
            editor.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(time, time + i, actions[i],
                    points[2 * i] + location[0], points[2 * i + 1] + location[1], 0));
        }
    }

    /** Saves from the menu: the local Screenshot's file, once the count-th notice is up. */
    private Uri save(int count) throws Exception {
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.editor_save));
        // Waits until exactly count notifications are shown, so save(2) waits for the second save.
        waitFor(() -> shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size() == count);
        // The first screenshot row marked local holds the location of the saved file.
        return Uri.parse(SqLiteHelper.getInstance(app).getScreenshotsDao()
                .queryForEq("local", true).get(0).getLocalFileLocation());
    }

    private Bitmap read(Uri uri) throws Exception {
        // Reads through the content resolver, so file and content URIs are both decoded.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
