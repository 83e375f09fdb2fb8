// Stand-in for Google Analytics (com.google.android.gms:play-services-analytics). The served 8.4.0
// package needs play-services-basement 8.4.0 classes that basement 16.0.1 lacks, so it cannot run
// here. Analytics is a service: this only hands out trackers that log their hits.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
