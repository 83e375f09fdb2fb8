package com.welrerex.lightshot;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.welrerex.lightshot.stub.ServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.welrerex.lightshot.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void rateShowsItsDialogAndLogoutDetachesAndReturnsToLogin() throws Exception {
        TestSupport.freshDatabase();
        ServerStub stub = ServerStub.start();
        try {
            stub.apps.put("{app}", "app-token");
            stub.appTokens.put("app-token", "user-token");
            Application app = RuntimeEnvironment.getApplication();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
            prefs.edit().putString("app_id", "{app}").putString("token", "app-token")
                    .putString("user_server_token", "user-token")
                    .putBoolean("pref_hotkey_service", false)
                    .putBoolean("pref_auth_tutorial_SHOWN", true).commit();

            SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("settings");
            click(fragment, "rate_app");
            assertNotNull(activity.getFragmentManager().findFragmentByTag("rate_dialog"));

            click(fragment, "logout_prefs");
            waitFor(() -> !stub.apps.containsKey("{app}"));
            assertFalse(prefs.contains("token"));
            assertFalse(prefs.contains("user_server_token"));
            assertTrue(prefs.getBoolean("pref_auth_tutorial_SHOWN", false));
            assertTrue(prefs.getBoolean("pref_hotkey_service", false));
            assertEquals(AuthActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        } finally {
            stub.stop();
        }
    }

    private static void click(PreferenceFragment fragment, String key) throws InterruptedException {
        Preference preference = fragment.findPreference(key);
        preference.performClick(fragment.getPreferenceScreen());
        waitFor(() -> true);
    }
}
