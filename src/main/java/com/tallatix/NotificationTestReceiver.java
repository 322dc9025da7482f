/*
 * Dispatches internal broadcast actions (test notifications, sound and vibration tests, lockscreen
 * test, welcome notifications, service on/off, weather start) to abstract handlers that a subclass
 * supplies. createIntentFilter builds the filter to register it with, listing the same action
 * strings that onReceive compares.
 */
package com.tallatix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

public abstract class NotificationTestReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Each action is tested in its own if rather than else-if; since the strings are distinct,
        // one intent reaches at most one handler.
        if (intent.getAction().equals("action_handle_test_notification")) {
            String packageName = intent.getStringExtra("packageName");
            // A missing or empty packageName extra runs the generic test; any other value targets
            // that package.
            if (packageName == null || TextUtils.isEmpty(packageName)) {
                handleTestNotification();
            } else {
                handleTestNotificationForPackage(packageName);
            }
        }

        if (intent.getAction().equals("action_test_sound_vibration")) {
            testSoundVibration();
        }

        if (intent.getAction().equals("action_test_reminder_sound_vibration")) {
            testReminderSoundVibration();
        }

        if (intent.getAction().equals("action_test_lockscreen")) {
            testLockscreen();
        }

        if (intent.getAction().equals("action_handle_ticklr_welcome_notification")) {
            handleTicklrWelcomeNotification();
        }

        if (intent.getAction().equals("action_service_enable")) {
            enableService();
        }

        if (intent.getAction().equals("action_service_disable")) {
            disableService();
        }

        if (intent.getAction().equals("action_handle_welcome_notification")) {
            handleWelcomeNotification();
        }

        if (intent.getAction().equals("action_weather_service_start")) {
            startWeatherService();
        }
    }
    
    /**
     * Must stay in step with onReceive: an action handled there but not added here never reaches
     * the receiver once registered with this filter.
     */
    public static IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_handle_test_notification");
        filter.addAction("action_handle_ticklr_welcome_notification");
        filter.addAction("action_test_lockscreen");
        filter.addAction("action_test_reminder_sound_vibration");
        filter.addAction("action_test_sound_vibration");
        filter.addAction("action_service_enable");
        filter.addAction("action_service_disable");
        filter.addAction("action_handle_welcome_notification");
        filter.addAction("action_weather_service_start");
        return filter;
    }

    /**
     * Subclasses provide every handler below; they are called on the broadcast thread in
     * onReceive.
     */
    public abstract void handleTestNotification();

    public abstract void handleTestNotificationForPackage(String packageName);

    public abstract void testSoundVibration();

    public abstract void testReminderSoundVibration();

    public abstract void testLockscreen();

    public abstract void handleTicklrWelcomeNotification();

    public abstract void enableService();

    public abstract void disableService();

    public abstract void handleWelcomeNotification();

    public abstract void startWeatherService();

}
