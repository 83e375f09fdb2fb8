/*
 * Keeps one shared logger that appends text to an on-screen LoggerView from any thread. The first
 * getInstance call decides the setup: only the overload taking an Activity and container attaches
 * the view. If the no-argument overload runs first, the activity stays null, later setup calls are
 * ignored, and logData output is dropped.
 */
package com.welrerex.lightshot.utils.logger;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class Logger {

    private static Logger instance;

    private Activity activity;
    protected LoggerView loggerView;
    protected ViewGroup container;

    private Logger() {
    }

    public static Logger getInstance(Activity activity, ViewGroup container) {
        if (instance == null) {
            instance = new Logger();
            instance.activity = activity;
            instance.container = container;
            instance.loggerView = new LoggerView(activity);
            // Reuses the container's own layout params for the added view, then hides the
            // container until it is shown elsewhere.
            instance.container.addView(instance.loggerView, container.getLayoutParams());
            instance.container.setVisibility(View.GONE);
        }

        return instance;
    }

    public static Logger getInstance() {
        if (instance == null) {
            instance = new Logger();
        }

        return instance;
    }

    public void logData(final String log) {
        // Without an activity there is no view or UI thread to post to, so the entry is discarded.
        if (activity == null) {
            return;
        }
        // Posts to the UI thread because the TextView may only be changed there, while callers can
        // log from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loggerView.appendText(log, "\n");
            }
        });

    }
}
