package com.welrerex.lightshot;

import android.os.Bundle;
import android.preference.Preference;
import android.support.annotation.Nullable;
import android.view.MenuItem;

import butterknife.ButterKnife;

import com.google.android.gms.analytics.HitBuilders;
import com.welrerex.lightshot.ui.fragments.SettingsFragment;

/**
 * Hosts SettingsFragment. BaseActivity never restarts this screen on a language change;
 * SettingsFragment restarts it itself.
 */
public class SettingsActivity extends BaseActivity implements Preference.OnPreferenceClickListener {
    private static final String SETTINGS_TAG = "settings";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mTracker.setScreenName("settings");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        SettingsFragment fragment = (SettingsFragment) getFragmentManager().findFragmentByTag(SETTINGS_TAG);
        if (fragment == null) {
            fragment = new SettingsFragment();
            getFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, fragment, SETTINGS_TAG)
                    .commit();
            // Creates the fragment now, so its preferences exist below.
            getFragmentManager().executePendingTransactions();
        }

        // The logout and rate entries carry, as their intent, the broadcast SettingsFragment listens
        // for. The logout entry is gone when no one is signed in.
        for (String key : new String[]{"logout_prefs", "rate_app"}) {
            Preference preference = fragment.findPreference(key);
            if (preference != null) {
                preference.setOnPreferenceClickListener(this);
            }
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Sent instead of started: nothing else runs the click.
        sendBroadcast(preference.getIntent());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
