/*
 * Checks the actions of the notifications that ImageUploader and NotificationUtils post. Each test
 * starts an upload or stores a saved image, waits in posted() for the single notification that has
 * actions, and replays each action's PendingIntent through run(). run() builds
 * NotificationsActionsActivity from the saved intent and returns the activity it started. It also
 * checks that the action activity finishes and that the notification named by its
 * "notification_id" extra is cancelled. Upload tests start from a fresh database, so each one sees
 * only its own upload row.
 */
package com.welrerex.lightshot;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;

import com.j256.ormlite.dao.Dao;
import com.welrerex.lightshot.databases.SqLiteHelper;
import com.welrerex.lightshot.models.Screenshot;
import com.welrerex.lightshot.models.Upload;
import com.welrerex.lightshot.server.ImageUploader;
import com.welrerex.lightshot.stub.ServerStub;
import com.welrerex.lightshot.utils.NotificationUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Date;

import static com.welrerex.lightshot.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each notification's actions, run through the PendingIntents the app posts. */
@RunWith(RobolectricTestRunner.class)
public class NotificationActionsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this manager records every posted notification, so posted() and run() can
     * inspect and count them.
     */
    private final NotificationManager manager =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void finishedUploadSharesTheLinkAndOpensTheViewer() throws Exception {
        TestSupport.freshDatabase();
        ServerStub stub = ServerStub.start();
        try {
            Uri image = png(new File(app.getCacheDir(), "shot.png"));
            // Sets the app's language preference, so the notification texts below must come from
            // the Russian resources.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_language", "ru").commit();
            ImageUploader.transferImage(app, image, "image/png", 1, 1, null); // the uploads' own context
            // The in-progress notification is posted under the image Uri's hashCode as its id.
            Notification uploading = shadowOf(manager).getNotification(image.hashCode());
            assertEquals("Загрузка…", uploading.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            // A tap on the in-progress notification opens AuthActivity.
            assertEquals(AuthActivity.class.getName(), run(uploading.contentIntent).getComponent().getClassName());

            // The finished notification has two actions: share at 0 and open in the viewer at 1.
            Notification finished = posted(2);
            assertEquals("Поделиться", finished.actions[0].title.toString());
            String id = stub.screens.keySet().iterator().next();
            Intent shared = run(finished.actions[0].actionIntent).getParcelableExtra(Intent.EXTRA_INTENT);
            // The shared text is the stub's base URL followed by the screen's id.
            assertEquals(stub.baseUrl() + id, shared.getStringExtra(Intent.EXTRA_TEXT));
            assertEquals(id, run(finished.actions[1].actionIntent)
                    .getStringExtra(ScreenshotViewerActivity.INTENT_PARAM_IMAGE_ID));
        } finally {
            stub.stop();
        }
    }

    @Test
    public void failedUploadIsUploadedAgainFromItsNotification() throws Exception {
        TestSupport.freshDatabase();
        ServerStub stopped = ServerStub.start();
        stopped.stop();
        Uri image = png(new File(app.getCacheDir(), "shot.png"));
        ImageUploader.transferImage(app, image, "image/png", 1, 1, null);
        Notification failed = posted(1);

        ServerStub stub = ServerStub.start(URI.create(stopped.baseUrl()).getPort());
        try {
            run(failed.actions[0].actionIntent);
            posted(2); // the finished notification
            assertEquals(1, stub.screens.size());
            Dao<Upload, Long> uploads = SqLiteHelper.getInstance(app).getUploadsDao();
            // The retry finishes the existing upload row; it does not add a second one.
            assertEquals(1, uploads.countOf());
            assertEquals(Upload.UploadStatus.finished, uploads.queryForAll().get(0).getStatus());
        } finally {
            stub.stop();
        }
    }

    @Test
    public void uploadTheServerRefusesIsShownAsFailed() throws Exception {
        TestSupport.freshDatabase();
        ServerStub stub = ServerStub.start();
        try {
            // The stub answers uploads with this HTTP status, so the upload fails and its row is
            // marked failed.
            stub.uploadError = 503;
            ImageUploader.transferImage(app, png(new File(app.getCacheDir(), "shot.png")), "image/png", 1, 1, null);
            posted(1); // the failed notification, with its retry action
            assertEquals(Upload.UploadStatus.failed,
                    SqLiteHelper.getInstance(app).getUploadsDao().queryForAll().get(0).getStatus());
        } finally {
            stub.stop();
        }
    }

    @Test
    public void imageOfUnknownTypeIsUploadedAsJpeg() throws Exception {
        TestSupport.freshDatabase();
        ServerStub stub = ServerStub.start();
        try {
            // With a null mime type, the stub records the upload as image/jpeg.
            ImageUploader.transferImage(app, png(new File(app.getCacheDir(), "shot.png")), null, 1, 1, null);
            posted(2);
            assertEquals("image/jpeg", stub.screens.values().iterator().next().imageType);
        } finally {
            stub.stop();
        }
    }

    @Test
    public void savedImageNotificationSharesAndOpensTheFile() throws Exception {
        TestSupport.hostLikeADevice();
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Lightshot/a.png");
        png(file);
        // A content Uri from the app's FileProvider authority; its last path segment becomes the
        // stored image id.
        Uri uri = FileProvider.getUriForFile(app, "com.welrerex.lightshot.fileprovider", file);
        Screenshot saved = new Screenshot(); // as the editor stores a saved image
        saved.setImageId(uri.getLastPathSegment());
        saved.setImageUrl(uri.toString());
        saved.setLocalFileLocation(uri.toString());
        saved.setLocal(true);
        saved.setMine(true);
        saved.setUploadDate(new Date());
        SqLiteHelper.getInstance(app).getScreenshotsDao().create(saved);
        NotificationUtils.showLocalScreenshotSaved(app, saved);

        Notification notification = posted(2);
        Intent shared = run(notification.actions[0].actionIntent).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(uri, shared.getParcelableExtra(Intent.EXTRA_STREAM));
        Intent view = run(notification.actions[1].actionIntent);
        // The open action's intent must be enough for the viewer to load the saved file.
        ScreenshotViewerActivity viewer = Robolectric.buildActivity(ScreenshotViewerActivity.class, view).setup().get();
        waitFor(() -> viewer.photo.hasImage());
    }

    /** Waits for the one posted notification, which has that many actions. */
    private Notification posted(int actions) throws InterruptedException {
        // Requiring actions to be non-null makes a notification without actions, such as the
        // in-progress one, not count.
        waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1
                && shadowOf(manager).getAllNotifications().get(0).actions != null);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(actions, notification.actions.length);
        return notification;
    }

    /** Runs the action as the system does, and returns what it started; its notification is gone. */
    private Intent run(PendingIntent action) {
        // getSavedIntent gives the intent wrapped in the PendingIntent, which is fed to the action
        // activity's create().
        Intent intent = shadowOf(action).getSavedIntent();
        NotificationsActionsActivity activity =
                Robolectric.buildActivity(NotificationsActionsActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(manager).getNotification(intent.getIntExtra("notification_id", -1)));
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Uri png(File file) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ScreenshotViewerTest.PNG);
        return Uri.fromFile(file);
    }
}
