/*
 * Shows all recently viewed screenshots in ViewAllRecentScreenshotsFragment under a toolbar whose
 * up arrow closes the screen, and records a screen view in analytics.
 */
package com.welrerex.lightshot;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;

import butterknife.ButterKnife;

import com.google.android.gms.analytics.HitBuilders;
import com.welrerex.lightshot.ui.fragments.ViewAllRecentScreenshotsFragment;

/**
 * Every recently viewed screenshot, opened from the gallery strip's "view all".
 */
public class RecentImagesActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_images);
        ButterKnife.bind(this);
        // The bound toolbar becomes the action bar, so getSupportActionBar on the next line
        // returns it.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mTracker.setScreenName("recent_images");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // A restored activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            // replace clears whatever the container holds before adding the list fragment.
            getFragmentManager().beginTransaction()
                    .replace(R.id.recent_images_container, new ViewAllRecentScreenshotsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up just finishes, returning to whichever screen opened this one rather than a fixed
        // parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
