/*
 * Shows the app's preference screen and reacts to its changes. The screenshot-overlay and hotkey
 * switches start or stop those services, and the language choice updates the locale and restarts
 * the activity. A logout broadcast wipes local data and starts AuthActivity in a fresh task.
 * Preferences are inflated and pruned in onCreate, while the change listener and three receivers
 * are attached in onResume and detached in onPause, so they act only while the fragment is
 * resumed. The overlay permission round trip runs through startOverlayService and onActivityResult
 * using REQUEST_PROJECTION_PERMISSION_CODE.
 */
package com.welrerex.lightshot.ui.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.welrerex.lightshot.AuthActivity;
import com.welrerex.lightshot.LightshotApplication;
import com.welrerex.lightshot.R;
import com.welrerex.lightshot.databases.SqLiteHelper;
import com.welrerex.lightshot.screenshoter.ProjectionHelper;
import com.welrerex.lightshot.server.RestAdapter;
import com.welrerex.lightshot.server.models.requests.DetachApplicationData;
import com.welrerex.lightshot.ui.fragments.dialogs.RateAppDialogFragment;
import com.welrerex.lightshot.ui.tutorial.Tutorial;
import com.welrerex.lightshot.ui.views.preferences.AppPreferenceGroup;
import com.welrerex.lightshot.utils.PermissionsManager;
import com.welrerex.lightshot.utils.PrefsUtils;
import com.welrerex.lightshot.utils.Utils;

import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Passed to startActivityForResult for the overlay settings screen, and onActivityResult
     * checks it together with RESULT_OK.
     */
    public static final int REQUEST_PROJECTION_PERMISSION_CODE = 1234;

    /**
     * Handles the logout broadcast. The database and Glide disk cache are cleared on a new thread
     * because clearDiskCache must not run on the main thread. The remaining steps run on the main
     * thread in order.
     */
    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SqLiteHelper.getInstance(context).clearDatabase();
                    Glide.get(context).clearDiskCache();
                }
            }).start();
            LoginManager.getInstance().logOut();
            Utils.hideAllNotifications(getActivity());
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            Glide.get(getActivity()).clearMemory();
            DetachApplicationData body = new DetachApplicationData();
            body.params = new DetachApplicationData.DetachApplicationBean();
            // The token and app id are read for the detach request before the preferences are
            // cleared below. The request's outcome is ignored either way.
            body.params.appId = prefs.getString("app_id", "");
            body.params.token = prefs.getString("token", "");

            RestAdapter.getInstance((LightshotApplication) getActivity().getApplication())
                    .getWebService().detachApplication(body).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {

                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {

                }
            });

            PrefsUtils.stopOverlayService(getActivity());

            // Shown tutorials are captured before clear() and written back after it, so logging
            // out does not replay them. The hotkey switch is also restored to on.
            ArrayList<Tutorial.TutorialType> tutorials = Tutorial.getShownTutorials(getActivity());
            prefs.edit().clear().apply();
            prefs.edit().putBoolean("pref_hotkey_service", true).apply();
            Tutorial.markSelectedTutorials(getActivity(), tutorials, true);
            LoginManager.getInstance().logOut();
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();
            GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);
            mGoogleSignInClient.signOut();

            // CLEAR_TASK with NEW_TASK drops every activity in the task, so Back cannot return to
            // the signed-in screens.
            getActivity().finish();
            Intent i = new Intent(getActivity(), AuthActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(i);
        }
    };

    private BroadcastReceiver rateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Shows the rating dialog under the tag rate_dialog each time the broadcast arrives.
            RateAppDialogFragment rateAppDialogFragment = new RateAppDialogFragment();
            rateAppDialogFragment.show(getFragmentManager(), "rate_dialog");
        }
    };

    /**
     * Does nothing on receipt, but it must stay registered in onResume. onPause unregisters it,
     * and unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private BroadcastReceiver permissionsGrantedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Configuration configuration = getResources().getConfiguration();

        getResources().updateConfiguration(configuration,
                getResources().getDisplayMetrics());
        // Below Lollipop a separate preference XML is used; from Lollipop on, screen capture
        // through MediaProjection is available.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            addPreferencesFromResource(R.xml.settings_before_lollipop);
        } else {
            addPreferencesFromResource(R.xml.settings);

            // The screenshot switch is removed only when the device reports the media_projection
            // feature yet no activity can handle the capture intent. If the feature is absent, the
            // switch stays.
            if (getActivity().getPackageManager().hasSystemFeature("media_projection")
                    && ((MediaProjectionManager) getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE))
                    .createScreenCaptureIntent().resolveActivity(
                            getActivity().getPackageManager()) == null) {
                ((AppPreferenceGroup) findPreference("prefs_app_group")).removePreference(findPreference("pref_screenshot_service"));
            }
        }

        // The logout entry is hidden when no token is stored, whether the key is missing or empty.
        if (TextUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("token", ""))) {
            ((PreferenceCategory) findPreference("logout_cat")).removePreference(findPreference("logout_prefs"));
        }
        // The default value and the summary use the same index into two arrays, so the entries and
        // entry-values arrays must stay parallel.
        int lang = getDefaultLanguageValue();
        ListPreference lp = (ListPreference) findPreference("pref_language");
        lp.setDefaultValue(getResources().getStringArray(R.array.pref_langs_entries_values)[lang]);
        lp.setSummary(String.format("%s", getViewLanguage(lang)));
    }

    private String getViewLanguage(int index) {
        String[] langs = getResources().getStringArray(R.array.pref_langs_entries);
        // Out-of-range indexes give an empty summary instead of throwing.
        if (index < 0 || index >= langs.length) {
            return "";
        }
        return langs[index];
    }

    private int getDefaultLanguageValue() {
        String currentLang = Locale.getDefault().getLanguage();
        int codePosition = 0;
        String[] langs = getResources().getStringArray(R.array.pref_langs_entries_values);
        for (int i = 0; i < langs.length; i++) {
            // Matching is by substring of the default locale's language, and the first hit wins.
            // For instance, if the values were en and ru and the language were ru, the index would
            // be 1. No match falls back to index 0.
            if (currentLang.contains(langs[i])) {
                codePosition = i;
                break;
            }
        }
        return codePosition;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the unregister calls in onPause. The listener and receivers run only while
        // the fragment is resumed, so a logout broadcast sent while it is paused is not seen here.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        registerAppReceiver(logoutReceiver, new IntentFilter("lightshot.app.logout"));
        registerAppReceiver(rateReceiver, new IntentFilter("lightshot.app.rateapp"));
        registerAppReceiver(permissionsGrantedReceiver, new IntentFilter("base_permissions_granted"));
        findPreference("app_version").setTitle(String.format(getString(R.string.app_version_template), "1.0.13"));
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 the receivers are registered as not exported, so broadcasts from other apps
        // do not reach them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
        getActivity().unregisterReceiver(logoutReceiver);
        getActivity().unregisterReceiver(rateReceiver);
        getActivity().unregisterReceiver(permissionsGrantedReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or a result other than OK, leaves the preference unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_PROJECTION_PERMISSION_CODE) {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("pref_screenshot_service", true).apply();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // clear() (logout) is reported with a null key from Android 11 on, as on this host.
        if (key == null) {
            return;
        }

        // A missing value reads as true for both switches. When startOverlayService shows its
        // dialog, the method returns here.
        if (key.equals("pref_screenshot_service") && prefs.getBoolean(key, true)) {
            if (startOverlayService(key)) {
                return;
            }
        } else if (key.equals("pref_screenshot_service")) {
            PrefsUtils.stopOverlayService(getActivity());
        }

        if (key.equals("pref_hotkey_service") && prefs.getBoolean(key, true)) {
            // When observing cannot start, app permissions are requested instead.
            if (!PrefsUtils.startScreenshotFilesObserve(getActivity())) {
                PermissionsManager.requestAppPermissions(getActivity());
            }
        } else if (key.equals("pref_hotkey_service")) {
            PrefsUtils.stopScreenshotFilesObserve(getActivity());
        }

        // A language change updates the service first; setLocale then finishes and restarts the
        // activity.
        if (key.equals("pref_language")) {
            PrefsUtils.updateServiceLanguage(getActivity());
            setLocale(prefs.getString(key, ""));
        }
    }

    /**
     * Returns true only when the overlay permission dialog is shown, which happens on API 23 and
     * above when the permission is missing. Both dialog buttons set the switch and preference back
     * to false, which re-enters onSharedPreferenceChanged and takes its stop branch. OK also opens
     * this package's overlay settings for a result. Otherwise, on Lollipop and later, the
     * projection permission is requested and false is returned.
     */
    private boolean startOverlayService(final String key) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkPermissionOverlay()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.overlay_error_title)
                    .setMessage(R.string.overlay_error_message)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((SwitchPreference) getPreferenceScreen().findPreference(key)).setChecked(false);
                            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("pref_screenshot_service", false).apply();
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ((SwitchPreference) getPreferenceScreen().findPreference(key)).setChecked(false);
                            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("pref_screenshot_service", false).apply();
                            Intent myIntent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                            myIntent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                            startActivityForResult(myIntent, REQUEST_PROJECTION_PERMISSION_CODE);
                        }
                    })
                    .create()
                    .show();
            return true;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ProjectionHelper.requestPermission(getActivity());
            }
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean checkPermissionOverlay() {
        // Settings.canDrawOverlays exists only from API 23, so startOverlayService checks the SDK
        // level before calling this.
        return Settings.canDrawOverlays(getActivity());
    }

    /**
     * Applies the code as a Locale to the shared resources. It then finishes the activity and
     * starts it again with its own intent so the screens reload in the new language.
     */
    public void setLocale(String localizationCode) {
        Locale locale = new Locale(localizationCode);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = locale;
        res.updateConfiguration(conf, dm);
        Intent refresh = getActivity().getIntent();
        getActivity().finish();
        startActivity(refresh);
    }
}
