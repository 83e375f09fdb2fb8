// Stand-in for Crashlytics crash reporting (com.crashlytics.android:crashlytics), which no
// registry serves here. Only the two members the app calls; both write to the Android log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logged exception", throwable);
    }
}
