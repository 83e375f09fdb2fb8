/*
 * Base screen for the app's activities: it applies the language stored under pref_language and
 * tracks ad events. Before onCreate, attachBaseContext wraps the context with that language.
 * onCreate then records it in the lang field and pushes it into the resources. onResume compares
 * lang with the current preference and recreates the screen if it changed, then tries an
 * interstitial ad and logs whether it appeared. Results from the projection prompt are handed to
 * ProjectionHelper. Permission results either broadcast BASE_PERMISSIONS_GRANTED or show a
 * snackbar that lets the user ask again.
 */
package com.welrerex.lightshot;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;

import butterknife.BindView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.welrerex.lightshot.screenshoter.ProjectionHelper;
import com.welrerex.lightshot.utils.LocaleContextWrapper;
import com.welrerex.lightshot.utils.PermissionsManager;
import com.welrerex.lightshot.utils.PrefsUtils;
import com.welrerex.lightshot.utils.ads.AdUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Base activity with common functions
 */
public class BaseActivity extends AppCompatActivity {
    // broadcast message. Send it after permissions accepted by user
    public static final String BASE_PERMISSIONS_GRANTED = "base_permissions_granted";

    /**
     * Set in onCreate from the application's default tracker and used in onResume to log whether
     * an interstitial appeared.
     */
    protected Tracker mTracker;

    // app language
    private String lang;

    /**
     * Nullable binding, so a layout without a toolbar id binds without error and getToolbar
     * returns null.
     */
    @Nullable
    @BindView(R.id.toolbar)
    protected Toolbar toolbar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        LightshotApplication application = (LightshotApplication) getApplication();
        mTracker = application.getDefaultTracker();

        // Falls back to the current default locale's language when no preference is stored; the
        // result is kept in lang for the later localeChanged comparison.
        lang = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("pref_language",
                        Locale.getDefault().getLanguage());
        // change activity language
        // based on pref_language pref
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        // An empty stored language skips the override and keeps the system locale.
        if (!lang.equals("")) {
            Locale myLocale = new Locale(lang);
            Locale.setDefault(myLocale);

            conf.setLocale(myLocale);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                conf.setLocale(myLocale);
            } else {
                conf.locale = myLocale;
            }
            // Layout direction follows the locale, so a right-to-left language also mirrors the
            // layout on API 17 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                conf.setLayoutDirection(myLocale);
            }
            getResources().updateConfiguration(conf,
                    getResources().getDisplayMetrics());
        }

        // The configuration is updated before super.onCreate, so resources inflated from here on
        // use the chosen language.
        super.onCreate(savedInstanceState);

        boolean userAuthorized = PrefsUtils.isUserAuthorized(BaseActivity.this);
        // Services start unless the user is authorized and this is AuthActivity; for example, an
        // unauthorized user on AuthActivity still starts them, an authorized one does not.
        // NotificationsActionsActivity never starts them.
        if (!userAuthorized || !(this instanceof AuthActivity)) {
            if (!(this instanceof NotificationsActionsActivity)) {
                PrefsUtils.startServices(this);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        SharedPreferences sp =
                PreferenceManager.getDefaultSharedPreferences(newBase);
        String defaultLocale = Locale.getDefault().getLanguage();
        // Local lang shadows the field; this runs before onCreate, so the field is not yet set.
        String lang = sp.getString("pref_language", defaultLocale);

        Context context = LocaleContextWrapper.wrap(newBase, lang);
        super.attachBaseContext(context);
    }

    @Override
    protected void onResume() {
        // restart activity if language changed
        if (localeChanged() && !(this instanceof SettingsActivity)) {
            restartActivity();
        }

        super.onResume();

        Map<String, String> analyticsParams = new HashMap<>();
        // don't show interstitial in editor
        if (!(this instanceof EditScreenshotActivity)) {

            // analyticsParams is passed to showAd and then attached to the not-shown event.
            boolean adWasShown = AdUtils.getInstance().showAd(getApplicationContext(), analyticsParams);
            if (adWasShown) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setAction("interstitial_ad_shown")
                        .build());
            } else {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setAction("interstitial_ad_notshown")
                        .setAll(analyticsParams)
                        .build());
            }
        }
    }

    // perform re-creating activity
    private void restartActivity() {
        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();

        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);

        // finish followed by starting the same intent creates a fresh instance, whose onCreate
        // reads pref_language again.
        finish();
        startActivity(getIntent());
    }

    // check if language didn't changed
    // if changed return true
    private boolean localeChanged() {
        String newLang =
                PreferenceManager.getDefaultSharedPreferences(this)
                        .getString("pref_language",
                                Locale.getDefault().getLanguage());
        // lang is only assigned in onCreate, so this compares the language this instance was built
        // with against the stored one.
        return !lang.equals(newLang);
    }

    ///////////////////// CALLED WHEN PROJECTION CONFIRMED //////////////////////
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that ProjectionHelper handles are consumed here and never reach super.
        if (ProjectionHelper.handleActivityResult(this, requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request code last issued through PermissionsManager is processed; any other
        // result is passed to super only.
        if (requestCode == PermissionsManager.lastRequestCode) {
            // true while all permissions are granted
            boolean allPermissionsGranted = true;
            final List<String> notGrantedPermissions = new ArrayList<>();
            final ArrayList<String> allPermissions = new ArrayList<>();
            // Expects grantResults to match permissions index by index; for example, [CAMERA,
            // WRITE] with [GRANTED, DENIED] gives notGrantedPermissions [WRITE] and shows the
            // snackbar. An empty result array leaves allPermissionsGranted true and broadcasts an
            // empty list.
            for (int i = 0; i < permissions.length; i++) {
                int permResult = grantResults[i];
                String permission = permissions[i];
                allPermissions.add(permission);
                if (permResult == PackageManager.PERMISSION_DENIED) {
                    allPermissionsGranted = false;
                    notGrantedPermissions.add(permission);
                }
            }
            final Intent permsGranted = new Intent(BASE_PERMISSIONS_GRANTED);
            // The extra lists every requested permission, not only the granted ones; receivers
            // test membership in it.
            permsGranted.putStringArrayListExtra("permissions", allPermissions);
            if (allPermissionsGranted) {
                sendBroadcast(permsGranted);
            } else {
                // Show prompt about permissions to user
                Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),
                        R.string.error_write_permission,
                        Snackbar.LENGTH_SHORT);
                snackbar.setAction(R.string.enable, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        @SuppressWarnings("ToArrayCallWithZeroLengthArrayArgument")
                        String[] permissionsList = new String[notGrantedPermissions.size()];
                        notGrantedPermissions.toArray(permissionsList);
                        // Checks only the permissions that were denied, since the user may have
                        // granted them elsewhere before tapping the action.
                        boolean permissionsNotGranted = !PermissionsManager.checkPermissions(BaseActivity.this, permissionsList);
                        if (permissionsNotGranted) {
                            // Launch request to grant permissions
                            PermissionsManager.requestAppPermissions(BaseActivity.this);
                        } else {
                            // Reuses the intent built above, so receivers get the same full
                            // permission list as in the all-granted case.
                            sendBroadcast(permsGranted);
                        }
                    }
                }).setActionTextColor(Color.WHITE).show();
            }
        }
    }

    @Nullable
    public Toolbar getToolbar() {
        // May be null on layouts without a toolbar.
        return toolbar;
    }
}
