/*
 * Robolectric tests of the login screen's camera and gallery buttons and of its snackbar bars.
 * start() makes the host act like a device and registers a fake camera activity that answers
 * ACTION_IMAGE_CAPTURE. Each test opens the screen and drives it by hand through permission
 * results and activity results. nextStarted reads what the screen started next, skipping
 * permission-prompt intents, and the bar's text and action are found by the snackbar_text and
 * snackbar_action ids.
 */
package com.welrerex.lightshot;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import com.welrerex.lightshot.databases.SqLiteHelper;
import com.welrerex.lightshot.models.Upload;
import com.welrerex.lightshot.stub.ServerStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import static com.welrerex.lightshot.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login screen's camera and gallery buttons, and its bars for permissions and uploads. */
@RunWith(RobolectricTestRunner.class)
public class CameraGalleryTest {
    private AuthActivity activity;

    @Before
    public void start() throws Exception {
        TestSupport.hostLikeADevice();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The camera feature flag plus an activity with an ACTION_IMAGE_CAPTURE filter make the
        // package manager resolve the capture intent to camera.app.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ComponentName camera = new ComponentName("camera.app", "camera.app.Capture");
        shadowOf(pm).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        // Implicit activity intents only match filters that include CATEGORY_DEFAULT, so the
        // filter needs it.
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addIntentFilterForActivity(camera, capture);
    }

    @Test
    public void grantedCameraPhotoOpensEditorAndEditResultShowsUploading() throws Exception {
        // storage was allowed at launch; the camera button then asks for the camera alone
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        open();
        assertTrue(activity.findViewById(R.id.auth_fab).isShown());
        PermissionsRequest request = clickAndGetPermissionRequest(R.id.auth_fab);
        // Storage is already granted, so the request must list CAMERA and nothing else.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // new int[1] holds a single 0, which is PERMISSION_GRANTED; the result goes straight to
        // the activity's callback after the shadow's grant.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[1]);
        shadowOf(Looper.getMainLooper()).idle();

        IntentForResult capture = nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The output URI must use the app's own file provider authority.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.welrerex.lightshot.fileprovider", output.getAuthority());
        writePng(activity.getContentResolver().openOutputStream(output)); // as the camera app does
        // A camera given EXTRA_OUTPUT may return no data, so the result intent is null and the
        // screen has to use the URI it chose.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);

        IntentForResult editor = nextStarted();
        assertEquals(EditScreenshotActivity.class.getName(), editor.intent.getComponent().getClassName());
        // The editor gets the same URI; decoding it gives width 8, so the editor reads the image
        // the camera wrote.
        assertEquals(output, editor.intent.getData());
        try (InputStream in = activity.getContentResolver().openInputStream(editor.intent.getData())) {
            assertEquals(8, BitmapFactory.decodeStream(in).getWidth());
        }

        shadowOf(activity).receiveResult(editor.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        // A successful editor result must show the uploading text in the bar.
        assertEquals(activity.getString(R.string.uploading), barText());
    }

    @Test
    public void screenLeftBehindStartsNoCameraOnAnotherScreensGrant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<AuthActivity> screen = Robolectric.buildActivity(AuthActivity.class).setup();
        // pause() and stop() put the screen in the background; the broadcast it then receives must
        // start no activity, so nextStarted returns null.
        activity = screen.pause().stop().get(); // settings opened over it
        activity.sendBroadcast(new Intent(BaseActivity.BASE_PERMISSIONS_GRANTED).putStringArrayListExtra("permissions",
                new ArrayList<>(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE)))); // as settings sends it
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, nextStarted());
    }

    @Test
    public void galleryPickOpensEditorOnPickedImage() {
        open();
        activity.findViewById(R.id.auth_get_from_gallery_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult pick = nextStarted();
        // Either ACTION_OPEN_DOCUMENT or a chooser is accepted as the pick intent.
        assertTrue(Arrays.asList(Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_CHOOSER).contains(pick.intent.getAction()));
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The picked MediaStore content URI must reach the editor unchanged.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        IntentForResult editor = nextStarted();
        assertEquals(EditScreenshotActivity.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals(picked, editor.intent.getData());
    }

    @Test
    public void refusedPermissionShowsBarWhoseActionAsksAgain() {
        open();
        PermissionsRequest request = clickAndGetPermissionRequest(R.id.auth_fab);
        // Every requested permission is denied, however many the request holds.
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.error_write_permission), barText());
        activity.findViewById(R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The bar's action must issue a new permission request, not the first one again, and still
        // start no activity.
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
        assertEquals(null, nextStarted());
    }

    @Test
    public void failedUploadShowsRetryBarAndRetryUploadsIt() throws Exception {
        ServerStub stub = ServerStub.start();
        try {
            File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");
            writePng(new FileOutputStream(image));
            // A failed upload row pointing at an 8x6 PNG is stored before open(), and the screen
            // must then offer it with the retry bar.
            Upload failed = new Upload(Uri.fromFile(image));
            failed.setMimeType("image/png");
            failed.setWidth(8);
            failed.setHeight(6);
            failed.setStatus(Upload.UploadStatus.failed);
            SqLiteHelper.getInstance(RuntimeEnvironment.getApplication()).getUploadsDao().create(failed);

            open();
            waitFor(() -> activity.getString(R.string.upload_try_again).equals(barText()));
            activity.findViewById(R.id.snackbar_action).performClick();
            // Retrying must send exactly one screenshot to the stub and mark the stored upload
            // finished.
            waitFor(() -> stub.screens.size() == 1 && uploadStatus(failed) == Upload.UploadStatus.finished);
        } finally {
            // Stopped in finally so a timed-out wait does not leave the stub running.
            stub.stop();
        }
    }

    private static void writePng(OutputStream out) throws Exception {
        // Closes the given stream after writing, whether it is a file stream or a content stream.
        try (OutputStream stream = out) {
            // 8 by 6 pixels; PNG is lossless and ignores the quality value, and the width 8 is
            // what the editor check expects.
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    private void open() {
        activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
        // Idling the main looper runs the work the screen posted while starting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PermissionsRequest clickAndGetPermissionRequest(int button) {
        activity.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only checks that CAMERA is among the permissions; others may be requested with it.
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.CAMERA));
        return request;
    }

    /** The next activity started for a result, past the permission prompts. */
    private IntentForResult nextStarted() {
        IntentForResult next;
        // Permission prompts appear here as started intents with the request-permissions action,
        // so they are skipped; a null result ends the loop.
        do {
            next = shadowOf(activity).getNextStartedActivityForResult();
        } while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.intent.getAction()));
        return next;
    }

    private String barText() {
        TextView text = activity.findViewById(R.id.snackbar_text);
        // Null when no bar is showing.
        return text == null ? null : text.getText().toString();
    }

    private Upload.UploadStatus uploadStatus(Upload upload) {
        try {
            return SqLiteHelper.getInstance(activity).getUploadsDao().queryForId(upload.getId()).getStatus();
        } catch (java.sql.SQLException e) {
            // A database error fails the test as an AssertionError instead of being a checked
            // exception.
            throw new AssertionError(e);
        }
    }
}
