/*
 * Static helpers that drive the screen-capture consent flow: requestPermission launches the system
 * consent screen under a private request code, and handleActivityResult, called from the
 * activity's result callback, either starts the overlay service with the granted result and Intent
 * or switches the screenshot preference off and stops the service.
 */
package com.welrerex.lightshot.screenshoter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;

import com.welrerex.lightshot.utils.PrefsUtils;

public class ProjectionHelper {

    private static final int CREATE_SCREEN_CAPTURE = 2007;

    private ProjectionHelper() {
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static void requestPermission(Activity context) {
        // No consent screen is shown while the overlay service is already running.
        if (!PrefsUtils.isOverlayServiceRunning()) {
            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            Intent intent = mediaProjectionManager.createScreenCaptureIntent();
            // Launching only when some activity resolves the intent avoids an
            // ActivityNotFoundException.
            if (intent != null && intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivityForResult(intent, CREATE_SCREEN_CAPTURE);
            }
        }
    }

    public static boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Returns false for other request codes so the caller can handle them itself.
        if (requestCode != CREATE_SCREEN_CAPTURE) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK) {
            PrefsUtils.startOverlayService(activity.getApplicationContext(), resultCode, data);
        } else {
            PrefsUtils.overlayServiceRunning = false;
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("pref_screenshot_service", false).apply();
            PrefsUtils.stopOverlayService(activity);
        }
        return true;
    }

    public static void showProjectionButton(Context context) {
        PrefsUtils.startOverlayService(context, Activity.RESULT_OK, null);
    }
}
