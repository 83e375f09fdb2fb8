package com.welrerex.lightshot;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The app's Application: starts the Facebook SDK that the login screen uses and holds the one
 * analytics tracker that every screen sends its events through.
 */
public class LightshotApplication extends Application {
    private static final String ANALYTICS_TRACKING_ID = "UA-00000000-0";

    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        FacebookSdk.setApplicationId(BuildConfig.FB_APP_ID);
        FacebookSdk.sdkInitialize(getApplicationContext());
    }

    /**
     * The tracker is made on first use and shared afterwards.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(ANALYTICS_TRACKING_ID);
        }
        return mTracker;
    }
}
