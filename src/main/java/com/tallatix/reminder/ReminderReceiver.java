package com.tallatix.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tallatix.BackgroundService;
import com.tallatix.NotificationData;
import com.tallatix.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Schedules, fires, cancels and clears reminder alarms; each alarm's request code is derived from
 * its reminder's key (notification key and when), so it is found again after a restart of the
 * process; scheduledAlarms maps each code to its notification for REMINDER_CLEAR.
 */
public class ReminderReceiver extends BroadcastReceiver {

    /**
     * Held only in memory, so it is empty after the process dies until scheduleAlarms runs again;
     * REMINDER_REMOVED rebuilds the code from the reminder instead.
     */
    private static ArrayList<ReminderRequest> scheduledAlarms = new ArrayList<ReminderRequest>();

    /** The alarm's request code, from the reminder's key as the database stores it. */
    private static int requestCode(NotificationData notification) {
        return (notification.getKey() + notification.when).hashCode();
    }

    /**
     * Re-arms every unfired timed reminder from storage, replacing an alarm still set for it; each
     * call adds new entries to scheduledAlarms, so repeated calls leave duplicate entries.
     */
    public static void scheduleAlarms(Context context) {
        ReminderDataSource reminderDataSource = ReminderDataSource.getInstance(context);
        reminderDataSource.open();

        // type 0: timed reminders
        List<ReminderEntry> remindersTimed = reminderDataSource.getByTypeAndFired(0, false);
        reminderDataSource.close();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        for (ReminderEntry entry : remindersTimed) {
            Logger.verbose("ReminderReceiver", "Setting reminder for " + entry.getNotification().getAppName(context) + " at " + entry.getDate());
            Intent fireReminder = new Intent("com.tallatix.REMINDER_FIRE");
            fireReminder.putExtra("notification", entry.getNotification().serialize());
            // Request code comes from the reminder's key, as in REMINDER_ADDED; a clash with another
            // pending code makes FLAG_UPDATE_CURRENT overwrite that alarm's notification extra.
            int requestCode = requestCode(entry.getNotification());
            scheduledAlarms.add(new ReminderRequest(requestCode, entry.getNotification()));
            PendingIntent actionFireReminder = PendingIntent.getBroadcast(context, requestCode, fireReminder, PendingIntent.FLAG_UPDATE_CURRENT);
            // RTC_WAKEUP takes wall-clock milliseconds and wakes the device; a date already past
            // makes the alarm go off at once.
            alarmManager.set(AlarmManager.RTC_WAKEUP, entry.getDate().getTime(), actionFireReminder);
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.verbose("ReminderReceiver", "Reminder event received");
        if (intent.getAction().equals("com.tallatix.REMINDER_ADDED")) {
            Logger.verbose("ReminderReceiver", "Adding reminder for notification : " + NotificationData.deserialize(intent.getStringExtra("notification")));
            // A missing execution_date gives 0, the epoch, so the alarm fires immediately.
            Date executionDate = new Date(intent.getLongExtra("execution_date", 0));
            NotificationData notification = NotificationData.deserialize(intent.getStringExtra("notification"));
            Logger.verbose("ReminderReceiver", "Reminder will fire at : " + executionDate);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent fireReminder = new Intent("com.tallatix.REMINDER_FIRE");
            fireReminder.putExtra("notification", intent.getStringExtra("notification"));
            int requestCode = requestCode(notification);
            scheduledAlarms.add(new ReminderRequest(requestCode, notification));
            Logger.verbose("ReminderReceiver", "Adding reminder alarm for : " + notification.getKey() + " with requestCode : " + requestCode);
            PendingIntent actionFireReminder = PendingIntent.getBroadcast(context, requestCode, fireReminder, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.set(AlarmManager.RTC_WAKEUP, executionDate.getTime(), actionFireReminder);

        } else if (intent.getAction().equals("com.tallatix.REMINDER_FIRE")) {
            NotificationData notification = NotificationData.deserialize(intent.getStringExtra("notification"));
            ReminderDataSource reminderDataSource = ReminderDataSource.getInstance(context);
            reminderDataSource.open();
            // Stored reminders are keyed by notification key concatenated with its when value,
            // matching deleteReminder below.
            reminderDataSource.markFired(notification.getKey() + notification.when);
            reminderDataSource.close();
            Logger.verbose("ReminderReceiver", "Firing reminder for notification : " + notification);
            notification.reminder = true;
            // Display is skipped when the background service is not running, though the reminder
            // is already marked fired.
            if (BackgroundService.getInstance() != null) BackgroundService.getInstance().controller.handleNotification(context, notification);
        } else if (intent.getAction().equals("com.tallatix.REMINDER_REMOVED")) {
            NotificationData notification = NotificationData.deserialize(intent.getStringExtra("notification"));
            ReminderDataSource reminderDataSource = ReminderDataSource.getInstance(context); 
            reminderDataSource.open();
            reminderDataSource.deleteReminder(notification.getKey() + notification.when);
            reminderDataSource.close();
            // The request code is rebuilt from the reminder as it was set, so the alarm is cancelled
            // even when scheduledAlarms was lost with the process.
            int requestCode = requestCode(notification);
            ReminderRequest request = null;
            for (ReminderRequest r : scheduledAlarms) {
                if (r.requestCode == requestCode) request = r;
            }
            if (request != null) {
                scheduledAlarms.remove(request);
            } else {
                Logger.warn("ReminderReceiver", "No listed reminder alarm for : " + notification.getKey());
            }
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent fireReminder = new Intent("com.tallatix.REMINDER_FIRE");
            fireReminder.putExtra("notification", intent.getStringExtra("notification"));
            // cancel matches by request code and intent action; extras are not compared, so
            // the rebuilt intent only needs the same action and code.
            PendingIntent actionFireReminder = PendingIntent.getBroadcast(context, requestCode, fireReminder, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(actionFireReminder);
            Logger.verbose("ReminderReceiver", "Dismissing reminder alarm for : " + NotificationData.deserialize(intent.getStringExtra("notification")).getKey());
        } else if (intent.getAction().equals("com.tallatix.REMINDER_CLEAR")) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            for (ReminderRequest request : scheduledAlarms) {
                Intent fireReminder = new Intent("com.tallatix.REMINDER_FIRE");
                // The notification extra here does not affect matching; every alarm with the
                // stored request code is cancelled.
                fireReminder.putExtra("notification", intent.getStringExtra("notification"));
                PendingIntent actionFireReminder = PendingIntent.getBroadcast(context, request.requestCode, fireReminder, PendingIntent.FLAG_UPDATE_CURRENT);
                alarmManager.cancel(actionFireReminder);
            }
            scheduledAlarms.clear();
            Logger.verbose("ReminderReceiver", "All reminder alarms cleared");
        }
    }
}
