// Stand-in for Google Analytics' Tracker (see GoogleAnalytics.java): a hit is written to the
// Android log together with the current screen name, and nothing is sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Log.d("Analytics", trackingId + " screen=" + screenName + " " + params);
    }
}
