/*
 * Runs a foreground service that keeps a screenshot file observer and a floating overlay button
 * alive, steered by the action string of each start intent. onCreate schedules a repeating alarm
 * that restarts the service with no action every ten minutes, and a no-action start rebuilds both
 * controllers. The named actions start, stop, show or hide one controller each, and the service
 * stops itself once neither controller is left. The stopSelftService flag marks a deliberate stop
 * so that removing the task does not schedule a restart, while low memory schedules one regardless
 * of it.
 */
package com.welrerex.lightshot.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import com.welrerex.lightshot.AuthActivity;
import com.welrerex.lightshot.R;
import com.welrerex.lightshot.utils.NotificationUtils;
import com.welrerex.lightshot.utils.PrefsUtils;

//foreground service that runs the overlay button and the screenshot file observer
public class BroLauncherService extends Service {

    /**
     * Request code shared by startAlarm and stopAlarm, so that the cancel in stopAlarm matches the
     * PendingIntent the repeating alarm fires.
     */
    private static final int alarmScheduledServcieCode = 1942;

    /**
     * Actions this service handles in onStartCommand; an action that matches none of them only
     * refreshes the foreground notification.
     */
    public static final String ACTION_START_HOTKEY_OBSERVING = "action_start_hotkey_observe";
    public static final String ACTION_STOP_HOTKEY_OBSERVING = "action_stop_hotkey_observe";
    public static final String ACTION_START_OVERLAY_BUTTON = "action_start_overlay_button";
    public static final String ACTION_STOP_OVERLAY_BUTTON = "action_stop_overlay_button";
    public static final String ACTION_OVERLAY_BUTTON_SHOW = "action_overlay_button_show";
    public static final String ACTION_OVERLAY_BUTTON_HIDE = "action_overlay_button_hide";
    public static final String ACTION_START = "action_start";
    public static final String ACTION_STOP = "action_stop";
    public static final String ACTION_UPDATE_LANGUAGE = "action_update_language";

    private FileObservingController fileObservingController;//observes new screenshot files
    private OverlayButtonController overlayButtonController;//manages the floating overlay button
    /**
     * Set just before each deliberate stopSelf, so onTaskRemoved can tell a requested stop from
     * the task being swiped away.
     */
    private boolean stopSelftService;

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs once per service instance, so each fresh instance schedules the alarm
        // again; FLAG_UPDATE_CURRENT reuses the same PendingIntent, so the new schedule takes the
        // old one's place.
        startAlarm();
    }

    private void startAlarm() {
        AlarmManager alm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Context localeContext = NotificationUtils.getLocaleBasedContext(getApplicationContext());
        // The intent carries no action, so each alarm firing takes the action == null branch of
        // onStartCommand and rebuilds both controllers.
        PendingIntent pendingIntent = PendingIntent.getService(localeContext, alarmScheduledServcieCode, new Intent(localeContext, BroLauncherService.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        // First trigger is now and the interval is 1000 * 60 * 10 = 600000 ms, that is every ten
        // minutes; ELAPSED_REALTIME does not wake the device, so a firing during sleep waits until
        // it wakes.
        alm.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), 1000 * 60 * 10, pendingIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start command, before the action is read, so the service re-enters the
        // foreground state on each call, including the one that then stops it.
        showNotification();

        String action = null;
        if(intent != null){
            action = intent.getAction();
        }

        // Each controller is built with this locale-aware context rather than the service itself.
        Context currentContext = NotificationUtils.getLocaleBasedContext(getApplicationContext());

        // No action comes from the alarms, from a sticky restart (null intent) or from a plain
        // start. Both controllers are replaced, and the old ones are released first.
        if(action == null){

            // The overlay button is rebuilt only on API 23 and above, and only if the overlay
            // permission is granted and the preferences allow it; below API 23 this branch never
            // creates it.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(currentContext) && PrefsUtils.canStartOverlayService(currentContext)){
                if(overlayButtonController != null) { overlayButtonController.releaseController(); }
                overlayButtonController = new OverlayButtonController(currentContext);
                overlayButtonController.showButtonOverApps(currentContext);
                // No capture result is available here, so the controller starts with null data and
                // result code 0.
                overlayButtonController.startController(currentContext, null, 0);//start controller
            }

            // The observer is rebuilt on every no-action start, whatever the overlay checks
            // decided.
            if(fileObservingController != null){ fileObservingController.releaseController(); fileObservingController = null; }
            fileObservingController = new FileObservingController(currentContext);
            fileObservingController.startObservingScreenshots();//start observing

        } else if(action.equals(ACTION_START_HOTKEY_OBSERVING)){

            // A running controller is kept; starting it again replaces its own observer.
            if(fileObservingController == null){ fileObservingController = new FileObservingController(currentContext); }
            fileObservingController.startObservingScreenshots();//start observing

        } else if(action.equals(ACTION_STOP_HOTKEY_OBSERVING)){

            if(fileObservingController != null){ fileObservingController.releaseController(); fileObservingController = null; }//destroy observer
            // The service stops only when the overlay button is also gone; otherwise it keeps
            // running for the button alone.
            if(overlayButtonController == null){ stopForeground(true); stopSelftService = true; stopSelf(); }//kill service (completely)

        } else if(action.equals(ACTION_START_OVERLAY_BUTTON)){

            //hide the current button (if any)
            if(overlayButtonController != null) { overlayButtonController.hideButton(); }

            //start up new controller
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? (Settings.canDrawOverlays(currentContext)) : true){

                // The controller hidden above is replaced here without releaseController, unlike
                // the no-action branch.
                overlayButtonController = new OverlayButtonController(currentContext);
                overlayButtonController.showButtonOverApps(currentContext);

                //extract response data (if exists)
                int resultCode = intent.getIntExtra("request_code", 0);
                // intent cannot be null in this branch, because action came from it; missing
                // extras give null data and result code 0.
                Intent data = intent.getParcelableExtra("response_data");

                //set up running pref
                if(data != null){ PrefsUtils.overlayServiceRunning = true; }

                //launch controller
                overlayButtonController.startController(currentContext, data, resultCode);

            } else {//overlay permission not granted

                // Without the permission no controller is created, and the stored preference is
                // switched off so that the setting reflects that the overlay is not running.
                PrefsUtils.overlayServiceRunning = false;//inform others
                PreferenceManager.getDefaultSharedPreferences(currentContext).edit().putBoolean("pref_screenshot_service", false).apply();
            }

        } else if (action.equals(ACTION_STOP_OVERLAY_BUTTON)){

            if(overlayButtonController != null){ overlayButtonController.releaseController(); overlayButtonController = null; }
            // Mirrors the hotkey stop: the whole service ends only when no file observer remains
            // either.
            if(fileObservingController == null){ stopForeground(true); stopSelftService = true; stopSelf(); }//kill service (completely)

        } else if (action.equals(ACTION_OVERLAY_BUTTON_SHOW)){

            // Show and hide only toggle an existing button and never create a controller, so they
            // do nothing while the overlay is stopped.
            if(overlayButtonController != null){ overlayButtonController.showButton(); }

        } else if(action.equals(ACTION_OVERLAY_BUTTON_HIDE)){

            if(overlayButtonController != null){ overlayButtonController.hideButton(); }

        } else if(action.equals("stop_service")){

            // Sent by the notification's stop action; unlike the other stop paths this one also
            // cancels the repeating alarm, so the service is not revived ten minutes later.
            stopForeground(true);
            stopSelftService = true;
            stopAlarm();
            stopSelf();

        } else if(action.equals(ACTION_UPDATE_LANGUAGE)){

            // A language change with no controllers running stops the service, undoing the
            // foreground start that showNotification made at the top of this call.
            if(overlayButtonController == null && fileObservingController == null){ stopForeground(true); stopSelftService = true; stopSelf(); }//kill service (completely)
        }

        // START_STICKY asks the system to recreate the service after it is killed; such a restart
        // may pass a null intent, which the action == null branch handles.
        return START_STICKY;
    }

    private void stopAlarm() {
        AlarmManager alm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(getApplicationContext(), BroLauncherService.class);
        // The matching request code and target class find the alarm PendingIntent from startAlarm,
        // so cancel removes that repeating schedule.
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), alarmScheduledServcieCode, i, PendingIntent.FLAG_UPDATE_CURRENT);
        alm.cancel(pendingIntent);
    }

    private void showNotification() {
        Context currentContext = NotificationUtils.getLocaleBasedContext(getApplicationContext());

        Intent resultIntent = new Intent(currentContext, AuthActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Tapping the notification opens AuthActivity as a fresh task, because CLEAR_TASK drops
        // any existing task first.
        PendingIntent actionIntent = PendingIntent.getActivity(currentContext, 1515, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent stopServiceIntent = new Intent(currentContext, BroLauncherService.class);
        stopServiceIntent.setAction("stop_service");

        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel();
        }

        // FLAG_ONE_SHOT lets this stop intent be sent only once.
        PendingIntent stopServicePendingIntent = PendingIntent.getService(currentContext, 2152, stopServiceIntent,
                PendingIntent.FLAG_ONE_SHOT);

        // Notification id 1626 is reused on each call, so repeated start commands update one
        // ongoing notification rather than adding more.
        startForeground(1626, new NotificationCompat.Builder(currentContext, channelId)
                .setContentTitle(currentContext.getString(R.string.app_name))
                .setSmallIcon(R.mipmap.ic_notification)
                .setContentText(currentContext.getString(R.string.take_screenshot_in_your_own_mood))
                .setAutoCancel(false)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .addAction(R.drawable.close, currentContext.getString(R.string.stop_service), stopServicePendingIntent)
                .setContentIntent(actionIntent)
                .build());
    }

    //killall observers and buttons
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both controllers are released and nulled so nothing they own outlives the service
        // instance.
        if(fileObservingController != null){ fileObservingController.releaseController(); fileObservingController = null; }
        if(overlayButtonController != null) { overlayButtonController.releaseController(); overlayButtonController = null; }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only an unrequested removal schedules the one-shot restart; after a deliberate stop the
        // flag blocks it.
        if (!stopSelftService)
            restartService();
    }

    @Override
    public void onLowMemory() {
        // Called whatever stopSelftService holds, so low memory schedules a restart even after a
        // requested stop.
        restartService();
        super.onLowMemory();
    }

    private void restartService() {
        Context localeContext = NotificationUtils.getLocaleBasedContext(getApplicationContext());
        long millis = SystemClock.elapsedRealtime();
        PendingIntent pendingIntent = PendingIntent.getService(localeContext, 2210, new Intent(localeContext, BroLauncherService.class),
                PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmManager = (AlarmManager) localeContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // Fires once, 60000 ms (one minute) after now, and starts the service with no action,
            // which rebuilds both controllers.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, millis + 60000, pendingIntent);
        }
    }

    /**
     * Used only on API 26 and above, where a foreground notification must name a channel; the
     * returned id is passed to the notification builder.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private String createNotificationChannel() {
        String channelId = "lightshot_service";
        String channelName = "lightshot_service_screenshot";
        NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        chan.setLightColor(Color.RED);
        // This call replaces the IMPORTANCE_HIGH given to the constructor, so the channel is
        // created with IMPORTANCE_NONE.
        chan.setImportance(NotificationManager.IMPORTANCE_NONE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(chan);
        return channelId;
    }
}
