/*
 * Three tests of SettingsActivity's preference screen. The first covers rate and logout against a
 * ServerStub. The second checks that a language change restarts the screen and reaches both later
 * screens and the notification of a running BroLauncherService. The third checks that the
 * signed-out switches start and stop the hotkey observer and the overlay button through the
 * service. Service intents the screen sends are captured by the shadow application and replayed
 * into one service instance by deliver; windows counts the views added to the window manager, so
 * the test can tell when the overlay appears and goes.
 */
package com.welrerex.lightshot;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.projection.MediaProjectionManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.MediaStore.Images;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.welrerex.lightshot.services.BroLauncherService;
import com.welrerex.lightshot.stub.ServerStub;
import com.welrerex.lightshot.utils.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static com.welrerex.lightshot.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void rateShowsItsDialogAndLogoutDetachesAndReturnsToLogin() throws Exception {
        TestSupport.freshDatabase();
        ServerStub stub = ServerStub.start();
        try {
            // Gives the stub an attached app "{app}" holding app-token, which maps to user-token,
            // matching the prefs below so logout has a real attachment to detach.
            stub.apps.put("{app}", "app-token");
            stub.appTokens.put("app-token", "user-token");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
            // Signed-in state plus two flags that logout is checked against: the hotkey switch
            // stored off and the auth tutorial marked shown.
            prefs.edit().putString("app_id", "{app}").putString("token", "app-token")
                    .putString("user_server_token", "user-token")
                    .putBoolean("pref_hotkey_service", false)
                    .putBoolean("pref_auth_tutorial_SHOWN", true).commit();

            SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("settings");
            click(fragment, "rate_app");
            // Tapping rate_app adds a fragment tagged rate_dialog.
            assertNotNull(activity.getFragmentManager().findFragmentByTag("rate_dialog"));

            click(fragment, "logout_prefs");
            // The stub dropping "{app}" shows that logout sent the detach request to the server.
            waitFor(() -> !stub.apps.containsKey("{app}"));
            // Logout removes both tokens and keeps the tutorial flag, but sets the hotkey switch
            // to on even though it was stored as off.
            assertFalse(prefs.contains("token"));
            assertFalse(prefs.contains("user_server_token"));
            assertTrue(prefs.getBoolean("pref_auth_tutorial_SHOWN", false));
            assertTrue(prefs.getBoolean("pref_hotkey_service", false));
            // The screen started after logout is AuthActivity.
            assertEquals(AuthActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        } finally {
            stub.stop();
        }
    }

    @Test
    public void languageRestartsTheScreenAndReachesLaterScreensAndTheNotification() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = fragment(activity);
        // Clears earlier started services so the one read further down is the intent sent by the
        // language change.
        shadowOf(app).clearStartedServices();
        // A running service in hotkey-observing mode, so there is a foreground notification for
        // the language change to update.
        BroLauncherService service = Robolectric.buildService(BroLauncherService.class,
                new Intent(BroLauncherService.ACTION_START_HOTKEY_OBSERVING)).create().startCommand(0, 1).get();
        ((ListPreference) fragment.findPreference("pref_language")).setValue("ru");

        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        // Building the activity from that restart intent plays the relaunch; its resources must
        // already carry the new locale.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class, restart).setup().get();
        assertEquals("ru", again.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("Язык", fragment(again).findPreference("pref_language").getTitle());
        // A fresh AuthActivity, not started from settings, is also in Russian, so the locale
        // reaches screens opened afterwards and not only the restarted one.
        AuthActivity login = Robolectric.buildActivity(AuthActivity.class).setup().get();
        assertEquals("Войти через Google", ((TextView) login.findViewById(R.id.auth_via_google_btn)).getText().toString());

        // The change also sent ACTION_UPDATE_LANGUAGE to the service; running it by hand must
        // rewrite the notification text in Russian.
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals(BroLauncherService.ACTION_UPDATE_LANGUAGE, update.getAction());
        service.onStartCommand(update, 0, 1);
        assertEquals("Нажмите кнопку, чтобы сделать скриншот", shadowOf(service).getLastForegroundNotification()
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void signedOutSwitchesRunTheServicesAndVersionShows() {
        // Storage permissions let the hotkey observer register on the images content URI.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        MediaProjectionManager projection = (MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Registers an activity for the screen-capture intent so that it resolves when the overlay
        // switch asks for capture.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(projection.createScreenCaptureIntent().getComponent());
        // A static flag that lives for the whole process, reset so the overlay starts out as not
        // running.
        PrefsUtils.overlayServiceRunning = false;
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = fragment(activity);
        // Signed out, there is no logout entry; the loop below checks that each top-level group
        // still has at least one child.
        assertNull(fragment.findPreference("logout_prefs"));
        for (int i = 0; i < fragment.getPreferenceScreen().getPreferenceCount(); i++) { // no empty header
            assertTrue(((PreferenceGroup) fragment.getPreferenceScreen().getPreference(i)).getPreferenceCount() > 0);
        }
        assertEquals("Version 1.0.13", fragment.findPreference("app_version").getTitle());
        // One service instance that receives every intent through deliver.
        BroLauncherService service = Robolectric.buildService(BroLauncherService.class).create().get();

        SwitchPreference hotkey = (SwitchPreference) fragment.findPreference("pref_hotkey_service");
        // Off and then on: observers on the images URI go from 0 to 1, so one start registers one
        // observer.
        hotkey.setChecked(false);
        assertEquals(0, deliver(service).getContentObservers(Images.Media.EXTERNAL_CONTENT_URI).size());
        hotkey.setChecked(true);
        assertEquals(1, deliver(service).getContentObservers(Images.Media.EXTERNAL_CONTENT_URI).size());

        SwitchPreference button = (SwitchPreference) fragment.findPreference("pref_screenshot_service");
        // Without overlay permission, turning the button on shows a dialog; its positive button
        // opens ACTION_MANAGE_OVERLAY_PERMISSION for this package and leaves the switch off.
        button.setChecked(true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(button.isChecked());
        Intent overlay = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:com.welrerex.lightshot", overlay.getDataString());

        // With the permission granted, turning the switch on asks for screen capture; a RESULT_OK
        // reply followed by the service intents adds exactly one window, and turning it off brings
        // the count back to the baseline taken first.
        ShadowSettings.setCanDrawOverlays(true);
        int windows = windows();
        button.setChecked(true);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        deliver(service);
        assertEquals(windows + 1, windows());
        button.setChecked(false);
        deliver(service);
        assertEquals(windows, windows());
    }

    /** Runs the service intents the app sent, as the system would. */
    private ShadowContentResolver deliver(BroLauncherService service) {
        // Drains every started service intent; those meant for other components are consumed
        // without being run.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (BroLauncherService.class.getName().equals(i.getComponent().getClassName())) {
                service.onStartCommand(i, 0, 1);
            }
        }
        // The content resolver's shadow, so callers can count the observers the service
        // registered.
        return shadowOf(app.getContentResolver());
    }

    private int windows() {
        // Counts the views that the shadow window manager holds, which is how the overlay's window
        // is seen.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews().size();
    }

    private static PreferenceFragment fragment(SettingsActivity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("settings");
    }

    private static void click(PreferenceFragment fragment, String key) throws InterruptedException {
        Preference preference = fragment.findPreference(key);
        // Runs the preference's click handling as a tap would; waitFor(() -> true) skips its loop
        // and only idles the main looper once for 50 ms.
        preference.performClick(fragment.getPreferenceScreen());
        waitFor(() -> true);
    }
}
