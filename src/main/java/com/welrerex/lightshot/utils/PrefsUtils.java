/*
 * Holds the preference keys and helpers that read and write the default SharedPreferences. It also
 * sends action intents to BroLauncherService to start or stop the screenshot-file observer and the
 * overlay button, and to update the service language. Both startServices overloads read the hotkey
 * and screenshot preferences along with the static flags fileObserverStarted and
 * overlayServiceRunning, so anything already marked as started is skipped. When storage
 * permissions are missing, the Activity overload asks for them, while the Context overload turns
 * the hotkey preference off instead. Every service intent goes through startForegroundService on
 * Android O and later, and through startService before that.
 */
package com.welrerex.lightshot.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.welrerex.lightshot.screenshoter.ProjectionHelper;
import com.welrerex.lightshot.services.BroLauncherService;

import java.io.File;

import lombok.NonNull;

public class PrefsUtils {

    public static final String PREF_JOB_ID = "pref_job_id";
    public static final int ADS_PER_10_ITEMS = 1;

    public static final String DEFAULT_TEMP_IMAGE_NAME = "screenshot_image.jpg";

    public static final String KEY_PNG_IMAGE_TYPE = "pref_image_type";
    public static final String KEY_RIGHT_LAYOUT_ORIENTATION = "pref_layout_orientation";
    public static final String KEY_USE_STATUSBAR_CONTROL = "pref_use_notificatons_bar";
    public static final String KEY_USE_HOTKEYS = "pref_use_hotkeys";
    public static final String KEY_AUTOSTART = "pref_autostart";
    public static final String KEY_USE_OVERLAY_BUTTON = "pref_use_overlay_button";
    public static final String KEY_USER_LOGGED_IN = "pref_user_logged_in";
    public static final String PREF_HOTKEY_TUTORIAL_SHOWN = "pref_hotkey_tutorial_SHOWN";
    public static final String PREF_SCREENSHOT_SERVICE = "pref_screenshot_service";
    public static final String KEY_USER_TOKEN = "token";
    public static final String KEY_USER_APP_ID = "app_id";
    public static final String USER_SERVER_TOKEN = "user_server_token";
    public static final String USER_LOGGEDID = "user_logged_in";
    public static final String PREF_MAIN_TUTORIAL_SHOWN = "pref_main_tutorial_SHOWN";
    public static final String PREF_AUTH_TUTORIAL_SHOWN = "pref_auth_tutorial_SHOWN";
    public static final String PREF_CAMERA_TUTORIAL_SHOWN = "pref_camera_tutorial_SHOWN";
    public static final String PREF_GALLERY_TUTORIAL_SHOWN = "pref_gallery_tutorial_SHOWN";
    public static final String PREF_EDITOR_TUTORIAL_SHOWN = "pref_editor_tutorial_SHOWN";
    public static final String PREF_EDITOR_UPLOAD_TUTORIAL_SHOWN = "pref_editor_upload_tutorial_SHOWN";
    public static final String PREF_FIRST_START = "pref_first_start";
    public static final String PREF_RIGHT_HANDED_USER = "pref_right_handed";

    /**
     * Set to true by startScreenshotFilesObserve once both storage permissions pass. While it is
     * true, both startServices overloads skip the observer.
     */
    public static boolean fileObserverStarted;
    /**
     * Set to true by startOverlayService when projection data is supplied. It is set to false by
     * stopOverlayService, or when drawing over other apps is not allowed. While it is true,
     * startServices does not request projection again.
     */
    public static boolean overlayServiceRunning;

    public static boolean isOverlayServiceRunning() {
        return overlayServiceRunning;
    }

    /**
     * Hotkey observing counts as on when its preference is absent, and the screenshot service
     * counts as off. The screenshot service also needs Lollipop or later. When both conditions
     * hold, the activity is handed to ProjectionHelper.requestPermission.
     */
    public static synchronized void startServices(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        if (prefs.getBoolean("pref_hotkey_service", true) && !fileObserverStarted) {
            // startScreenshotFilesObserve runs checkPermissions first, which fills the denied list
            // that requestAppPermissions then sends, so this order is required.
            if (!startScreenshotFilesObserve(activity))
                PermissionsManager.requestAppPermissions(activity);
        }

        if (prefs.getBoolean(PREF_SCREENSHOT_SERVICE, false) &&
                !overlayServiceRunning && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ProjectionHelper.requestPermission(activity);
        }
    }

    /**
     * Reads only the screenshot service preference, with a default of false. It does not check
     * overlay permission or the running flag.
     */
    public static boolean canStartOverlayService(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        return prefs.getBoolean(PREF_SCREENSHOT_SERVICE, false);
    }

    /**
     * Variant for a plain Context that does not ask for permissions. If storage permissions are
     * missing, it stores false under the hotkey key, so later calls of either overload skip the
     * observer until the preference is set again. For the screenshot service it calls
     * ProjectionHelper.showProjectionButton instead of requestPermission.
     */
    public static void startServices(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (prefs.getBoolean("pref_hotkey_service", true) && !fileObserverStarted) {
            if (!startScreenshotFilesObserve(context))
                prefs.edit().putBoolean("pref_hotkey_service", false).apply();
        }

        if (prefs.getBoolean(PREF_SCREENSHOT_SERVICE, false) &&
                !overlayServiceRunning && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            ProjectionHelper.showProjectionButton(context);
        }
    }

    public static boolean startScreenshotFilesObserve(Context context) {
        // Needs both write and read external storage. If either is missing, it returns false
        // without sending anything, and the missing ones are left in PermissionsManager's list.
        if(PermissionsManager.checkPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})) {
            // The flag is raised before the start request is sent.
            fileObserverStarted = true;
            Intent intent = new Intent(context, BroLauncherService.class);
            intent.setAction("action_start_hotkey_observe");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.startForegroundService(intent);
            else
                context.startService(intent);

            return true;
        }
        return  false;
    }

    /**
     * On Android M and later, if drawing over other apps is not allowed, it clears the flag, turns
     * the screenshot preference off so startServices stops trying, and returns without starting
     * anything. Otherwise resultCode and intent reach the service under request_code and
     * response_data.
     */
    public static void startOverlayService(Context context, int resultCode, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context)) {
                overlayServiceRunning = false;
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putBoolean(PREF_SCREENSHOT_SERVICE, false).apply();
                return;
            }
        }

        // The flag is raised only when projection data is present. A null intent still starts the
        // service but leaves the flag unchanged.
        if (intent != null)
            overlayServiceRunning = true;
        Intent serviceIntent = new Intent(context, BroLauncherService.class);
        serviceIntent.putExtra("request_code", resultCode);
        serviceIntent.putExtra("response_data", intent);
        serviceIntent.setAction("action_start_overlay_button");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(serviceIntent);
        else
            context.startService(serviceIntent);
    }

    public static void stopOverlayService(Context context) {
        // The flag is cleared before the stop request is sent, so a later startServices call may
        // request the overlay again.
        overlayServiceRunning = false;
        Intent intent = new Intent(context, BroLauncherService.class);
        intent.setAction("action_stop_overlay_button");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(intent);
        else
            context.startService(intent);
    }

    /**
     * Does not touch fileObserverStarted.
     */
    public static void stopScreenshotFilesObserve(Context context) {
        Intent intent = new Intent(context, BroLauncherService.class);
        intent.setAction("action_stop_hotkey_observe");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(intent);
        else
            context.startService(intent);
    }

    /**
     * The name is the current time in milliseconds, an underscore, the default name, a dot and
     * itemId. For example, at 123 ms with itemId 7 it gives 123_screenshot_image.jpg.7. The file
     * sits in the cache root and is not created here.
     */
    public static File getTemporaryImageFile(Context context, String itemId){
        return new File(context.getCacheDir(), System.currentTimeMillis() +
                "_" + PrefsUtils.DEFAULT_TEMP_IMAGE_NAME + "." + itemId);
    }

    /**
     * The user counts as authorized when a non-empty server token is stored. A missing key reads
     * as empty and gives false.
     */
    public static boolean isUserAuthorized(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        return !TextUtils.isEmpty(prefs.getString(PrefsUtils.USER_SERVER_TOKEN, ""));
    }

    public static String getUserName(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        return prefs.getString("user_name", "");
    }

    /**
     * When no position is saved, x defaults to 90% of the screen width and y to half the height.
     * On a 1080 by 1920 display that gives 972 and 960.
     */
    public static Point getOverlayLastPoint(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        int x = prefs.getInt("button_pos_x", (int) (metrics.widthPixels * 0.9));
        int y = prefs.getInt("button_pos_y", metrics.heightPixels / 2);

        return new Point(x, y);
    }

    /**
     * Writes both coordinates in a single apply, and getOverlayLastPoint reads them back.
     */
    public static void saveNewOverlayButtonPosition(Context context, int x, int y) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("button_pos_x", x)
                .putInt("button_pos_y", y).apply();
    }

    /**
     * Returns true when nothing has been saved.
     */
    public static boolean isLayoutToRightHandedUser(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_RIGHT_HANDED_USER, true);
    }

    public static void setUserRightHanded(Context context, boolean isRightHanded) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_RIGHT_HANDED_USER, isRightHanded).apply();
    }

    /**
     * The folder is created on first use, along with any missing parents. It is returned whether
     * or not mkdirs succeeded.
     */
    public static File getTempImagesCacheDir(Context context) {
        File cachePath = new File(context.getCacheDir(), "temp_images");
        if (!cachePath.exists())
            cachePath.mkdirs();

        return cachePath;
    }

    public static void putBoolean(@NonNull Context context,
                                        @NonNull String prefName,
                                        boolean value){
        // Throws NullPointerException naming the null argument before any preference is touched.
        // The value is then written asynchronously with apply.
        if (context == null)
            throw new NullPointerException("context");

        if (prefName == null)
            throw new NullPointerException("prefName");

        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(prefName, value)
                .apply();
    }

    /**
     * Performs no argument checks. defValue is returned when the key is absent.
     */
    public static boolean getBoolean(Context context, String key, boolean defValue){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
    }

    /**
     * Asks the running service to refresh its language through the action_update_language action.
     */
    public static void updateServiceLanguage(Context context) {
        Intent serviceIntent = new Intent(context, BroLauncherService.class);
        serviceIntent.setAction("action_update_language");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(serviceIntent);
        else
            context.startService(serviceIntent);
    }
}
