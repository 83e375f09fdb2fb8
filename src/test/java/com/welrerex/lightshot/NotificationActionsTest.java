package com.welrerex.lightshot;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.j256.ormlite.dao.Dao;
import com.welrerex.lightshot.databases.SqLiteHelper;
import com.welrerex.lightshot.models.Upload;
import com.welrerex.lightshot.stub.ServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import static com.welrerex.lightshot.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationActionsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void eachActionDoesItsJobAndClearsItsNotification() {
        Intent shared = run(new Intent("share_image_url").putExtra("share_url", "http://s/abc"));
        assertEquals("http://s/abc", ((Intent) shared.getParcelableExtra(Intent.EXTRA_INTENT))
                .getStringExtra(Intent.EXTRA_TEXT));

        Uri file = Uri.parse("file:///sdcard/Pictures/Lightshot/a.png");
        shared = run(new Intent("share_image").setData(file));
        assertEquals(file, ((Intent) shared.getParcelableExtra(Intent.EXTRA_INTENT))
                .getParcelableExtra(Intent.EXTRA_STREAM));

        assertEquals("abc", run(new Intent("show_image_uri_in_viewer").putExtra("screenshot_id", "abc"))
                .getStringExtra(ScreenshotViewerActivity.INTENT_PARAM_IMAGE_ID));
        assertEquals("loc", run(new Intent("show_image_in_viewer").putExtra("share_image_id", "loc"))
                .getStringExtra(ScreenshotViewerActivity.INTENT_PARAM_IMAGE_ID));
        assertEquals(AuthActivity.class.getName(), run(new Intent("open_main_app")).getComponent().getClassName());
    }

    @Test
    public void uploadAgainRetriesTheFailedUpload() throws Exception {
        TestSupport.freshDatabase();
        ServerStub stub = ServerStub.start();
        try {
            File image = new File(app.getCacheDir(), "shot.png");
            Files.write(image.toPath(), Base64.getDecoder().decode(
                    "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="));
            Upload upload = new Upload(Uri.fromFile(image));
            upload.setMimeType("image/png");
            upload.setWidth(1);
            upload.setHeight(1);
            upload.setStatus(Upload.UploadStatus.failed);
            Dao<Upload, Long> uploads = SqLiteHelper.getInstance(app).getUploadsDao();
            uploads.create(upload);

            run(new Intent("upload_image_again").putExtra("image_uri", upload.getImage())
                    .putExtra("upload_id", upload.getId()));
            waitFor(() -> status(uploads, upload.getId()) == Upload.UploadStatus.finished);
            assertEquals(1, uploads.countOf());
            assertEquals(1, stub.screens.size());
        } finally {
            stub.stop();
        }
    }

    /** Posts notification 7, runs its action, and returns what the action started. */
    private Intent run(Intent action) {
        manager.notify(7, new Notification());
        action.setClass(app, NotificationsActionsActivity.class).putExtra("notification_id", 7);
        NotificationsActionsActivity activity =
                Robolectric.buildActivity(NotificationsActionsActivity.class, action).create().get();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(manager).getNotification(7));
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Upload.UploadStatus status(Dao<Upload, Long> uploads, long id) {
        try {
            return uploads.queryForId(id).getStatus();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
