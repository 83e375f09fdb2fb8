/*
 * Drives BroLauncherService by calling onStartCommand with each action string, then checks the
 * overlay buttons held by the shadow window manager, the foreground notification, the scheduled
 * alarms and whether the service stopped itself. setUp grants overlay permission, clears the
 * static running flag in PrefsUtils and builds a fresh service, so no test sees state left by
 * another. send wraps an action in an intent with the capture extras, or passes a null intent when
 * the action is null. Each test then sends actions in order and asserts after each step.
 */
package com.welrerex.lightshot.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.welrerex.lightshot.utils.PrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The screenshot service's actions, as PrefsUtils and the notification send them.
 */
@RunWith(RobolectricTestRunner.class)
public class BroLauncherServiceTest {

    /**
     * The Robolectric application; system services and preferences are read through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private BroLauncherService service;
    private ShadowService shadow;

    @Before
    public void setUp() {
        // Start actions need overlay permission to add the button; the last test takes it away
        // again.
        ShadowSettings.setCanDrawOverlays(true);
        // The flag is static and outlives a single test, so a start in one test would otherwise
        // still read as running in the next.
        PrefsUtils.overlayServiceRunning = false;
        // Only onCreate runs here; every start command arrives through send.
        service = Robolectric.buildService(BroLauncherService.class).create().get();
        shadow = shadowOf(service);
    }

    /**
     * Sends one start command with flags 0 and start id 1; a null action sends a null intent,
     * which is the input a system restart of the service gives onStartCommand.
     */
    private void send(String action) {
        Intent intent = new Intent(app, BroLauncherService.class);
        intent.setAction(action);
        // RESULT_OK and an empty Intent go with every action, so the overlay start always has its
        // result code and data.
        intent.putExtra("request_code", Activity.RESULT_OK);
        intent.putExtra("response_data", new Intent());
        service.onStartCommand(action == null ? null : intent, 0, 1);
    }

    /**
     * Counts the views added to the window manager; one overlay button is one view, so 1 means
     * shown and 0 means hidden or released.
     */
    private int buttons() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews().size();
    }

    @Test
    public void actionsStartShowHideAndReleaseTheControllers() {
        send(BroLauncherService.ACTION_START_OVERLAY_BUTTON);
        // The service must run in the foreground under this fixed notification id.
        assertEquals(1626, shadow.getLastForegroundNotificationId());
        Notification n = shadow.getLastForegroundNotification();
        // The notification's first action holds a pending intent for the same "stop_service"
        // action that plainStart... sends by hand.
        assertEquals("stop_service", shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction());
        assertEquals(1, buttons());
        assertTrue(PrefsUtils.isOverlayServiceRunning());

        send(BroLauncherService.ACTION_OVERLAY_BUTTON_HIDE);
        assertEquals(0, buttons());
        send(BroLauncherService.ACTION_OVERLAY_BUTTON_SHOW);
        assertEquals(1, buttons());

        // a second start replaces the button instead of adding one
        send(BroLauncherService.ACTION_START_OVERLAY_BUTTON);
        assertEquals(1, buttons());

        // With the hotkey observer also started, stopping the button alone must leave the service
        // alive.
        send(BroLauncherService.ACTION_START_HOTKEY_OBSERVING);
        send(BroLauncherService.ACTION_STOP_OVERLAY_BUTTON);
        assertEquals(0, buttons());
        assertFalse("the observer is still running", shadow.isStoppedBySelf());

        // Once the observer stops too, nothing is left and the service stops itself.
        send(BroLauncherService.ACTION_STOP_HOTKEY_OBSERVING);
        assertTrue(shadow.isStoppedBySelf());
    }

    @Test
    public void secondHotkeyStartLeavesNoObserverBehindTheStop() {
        send(BroLauncherService.ACTION_START_HOTKEY_OBSERVING);
        send(BroLauncherService.ACTION_START_HOTKEY_OBSERVING); // as the settings switch and a new screen both send it
        send(BroLauncherService.ACTION_STOP_HOTKEY_OBSERVING);
        // No content observer may remain on the images URI, so a repeated start must not register
        // a second observer that the stop then misses.
        assertEquals(0, shadowOf(app.getContentResolver()).getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size());
    }

    @Test
    public void plainStartRestoresTheButtonAndStopServiceEndsEverything() {
        // With the screenshot setting on, a start with a null intent brings the button back and
        // schedules exactly one alarm.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(PrefsUtils.PREF_SCREENSHOT_SERVICE, true).apply();
        send(null);
        assertEquals(1, buttons());
        assertEquals(1, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());

        // A language update while the button is on must not stop the service.
        send(BroLauncherService.ACTION_UPDATE_LANGUAGE);
        assertFalse(shadow.isStoppedBySelf());

        // The notification's stop action stops the service and cancels the alarm it scheduled.
        send("stop_service");
        assertTrue(shadow.isStoppedBySelf());
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        // The shadow only records stopSelf, so onDestroy is called directly to check that it
        // removes the button.
        service.onDestroy();
        assertEquals(0, buttons());
    }

    @Test
    public void withoutOverlayPermissionTheSettingIsTurnedOff() {
        // Without overlay permission the start adds no button and switches the setting off, so
        // canStartOverlayService reports false.
        ShadowSettings.setCanDrawOverlays(false);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(PrefsUtils.PREF_SCREENSHOT_SERVICE, true).apply();
        send(BroLauncherService.ACTION_START_OVERLAY_BUTTON);
        assertEquals(0, buttons());
        assertFalse(PrefsUtils.canStartOverlayService(app));
        // The next language update finds neither button nor observer to run and stops the service.
        send(BroLauncherService.ACTION_UPDATE_LANGUAGE);
        assertTrue("nothing left to run", shadow.isStoppedBySelf());
    }
}
