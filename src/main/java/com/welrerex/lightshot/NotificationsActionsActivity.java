/*
 * Turns a notification button press into one action, chosen by the intent's action string, after
 * hiding the notification and recording an analytics event. The activity then finishes without
 * showing a screen. Viewer actions open ScreenshotViewerActivity, a retry goes through
 * ImageUploader, and shares go through Utils.
 */
package com.welrerex.lightshot;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.welrerex.lightshot.databases.SqLiteHelper;
import com.welrerex.lightshot.models.Upload;
import com.welrerex.lightshot.server.ImageUploader;
import com.welrerex.lightshot.utils.NotificationUtils;
import com.welrerex.lightshot.utils.Utils;

import java.sql.SQLException;

/**
 * Runs the action of a notification button (NotificationUtils), hides that notification and
 * finishes. It shows nothing itself; BaseActivity starts no services for it.
 */
public class NotificationsActionsActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing action becomes an empty string, because switching on a null String throws; the
        // empty string matches no case.
        String action = intent.getAction() == null ? "" : intent.getAction();
        // An intent without notification_id passes -1.
        NotificationUtils.hideNotification(this, intent.getIntExtra("notification_id", -1));
        // For example, the action share_image is logged as notification_share_image.
        mTracker.send(new HitBuilders.EventBuilder().setAction("notification_" + action).build());

        // Actions matching no case do nothing here and go straight to finish.
        switch (action) {
            case "share_image_url":
                Utils.shareImageUrl(this, intent.getStringExtra("share_url"));
                break;
            case "show_image_uri_in_viewer":
                openViewer(intent.getStringExtra("screenshot_id"));
                break;
            case "share_image":
                Utils.shareImage(this, intent.getData());
                break;
            case "show_image_in_viewer":
                openViewer(intent.getStringExtra("share_image_id"));
                break;
            case "open_main_app":
                // The launcher screen sends a signed-in user on to the gallery.
                startActivity(new Intent(this, AuthActivity.class));
                break;
            case "upload_image_again":
                // A missing upload_id is passed as -1.
                uploadAgain(intent.getLongExtra("upload_id", -1), (Uri) intent.getParcelableExtra("image_uri"));
                break;
        }
        // Reached after every branch, so the activity never stays open.
        finish();
    }

    private void openViewer(String imageId) {
        Intent viewer = new Intent(this, ScreenshotViewerActivity.class);
        viewer.putExtra(ScreenshotViewerActivity.INTENT_PARAM_IMAGE_ID, imageId);
        startActivity(viewer);
    }

    /**
     * Retries the stored upload row; the uploader finds the same row again by its image uri.
     */
    private void uploadAgain(long uploadId, Uri imageUri) {
        try {
            // The row is looked up only by its id; the uri is used just for the log message below.
            Upload upload = SqLiteHelper.getInstance(this).getUploadsDao().queryForId(uploadId);
            if (upload != null) {
                ImageUploader.uploadImage(getApplicationContext(), upload);
            } else {
                Crashlytics.log("upload again: no upload row for " + imageUri);
            }
        } catch (SQLException e) {
            // A database failure is printed and reported, and no upload is retried.
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }
}
