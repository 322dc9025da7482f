/*
 * Fires stored reminders when the Wi-Fi connection changes. On a change to connected, it sends a
 * reminder-fire broadcast for each type 1 reminder bound to the current SSID. On a change to
 * disconnected, it does the same for reminders stored under the SSID "out". The static connected
 * flag is shared by all receiver instances and lets an event through only when it differs from the
 * last state seen, so repeated CONNECTED or DISCONNECTED events don't fire reminders twice.
 * onReceive stores the context in a field that both fire methods then use.
 */
package com.tallatix.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.tallatix.reminder.ReminderDataSource;
import com.tallatix.reminder.ReminderEntry;

import java.util.List;

public class NetworkStateReceiver extends BroadcastReceiver {
    /**
     * Starts as true, so the first CONNECTED event after the process starts fires nothing, while a
     * first DISCONNECTED event flips it and fires the "out" reminders.
     */
    public static boolean connected = true;

    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;

        Log.d("NetworkStateReceiver", "Network event received : " + intent.getAction());
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        NetworkInfo networkInfo = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);

        if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED) && !connected) {
            // We have a successful connection
            connected = true;

            if (wifiManager != null && wifiManager.getConnectionInfo() != null
                    && wifiManager.getConnectionInfo().getSSID() != null) {
                // The platform may return the SSID wrapped in double quotes, and stripping them
                // lets it match the SSIDs stored with reminders.
                String ssid = wifiManager.getConnectionInfo().getSSID().replace("\"", "");

                // The platform reports this placeholder when the real SSID can't be read, and
                // firing reminders for it would match nothing meaningful.
                if (!ssid.equals("<unknown ssid>")) {
                    fireRemindersForSsid(ssid);
                }
            }
        } else if (networkInfo.getState().equals(NetworkInfo.State.DISCONNECTED) && connected) {
            // We have a destroyed connection
            connected = false;
            fireDisconnectReminders();
        }
    }

    private void fireRemindersForSsid(String ssid) {
        Log.d("NetworkStateReceiver", "Wifi connected to SSID : " + ssid);
        ReminderDataSource database = ReminderDataSource.getInstance(context);
        database.open();
        // The database is open only for the query, and the loop below works on the returned list
        // after it is closed.
        List<ReminderEntry> reminders = database.getBySsid(ssid);
        database.close();

        for (ReminderEntry reminder : reminders) {
            // The query already filters by SSID, but each entry is checked again for type 1 and an
            // exact SSID match before its notification is serialized into the fire broadcast.
            if (reminder.getType() == 1
                    && ssid.equals(reminder.getSsid())) {
                Intent fireIntent = new Intent("com.tallatix.REMINDER_FIRE");
                fireIntent.putExtra("notification", reminder.getNotification().serialize());
                context.sendBroadcast(fireIntent);
            }
        }
    }

    private void fireDisconnectReminders() {
        Log.d("NetworkStateReceiver", "Wifi disconnected");
        ReminderDataSource database = ReminderDataSource.getInstance(context);
        database.open();
        // Disconnect reminders are stored under the literal SSID "out" rather than under a network
        // name.
        List<ReminderEntry> reminders = database.getBySsid("out");
        database.close();

        for (ReminderEntry reminder : reminders) {
            if (reminder.getType() == 1
                    && "out".equals(reminder.getSsid())) {
                Intent fireIntent = new Intent("com.tallatix.REMINDER_FIRE");
                fireIntent.putExtra("notification", reminder.getNotification().serialize());
                context.sendBroadcast(fireIntent);
            }
        }
    }

}
