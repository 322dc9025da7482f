/*
 * Two connectivity helpers. One asks the connectivity manager whether an active network exists and
 * is connected. The other returns the names of the saved Wi-Fi networks, unquoted and sorted, and
 * logs each one.
 */
package com.tallatix.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkUtils {

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network counts as not connected.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Returns a list of the configured wireless networks on the phone
     * @return List of SSIDs
     */
    public static List<String> getConfiguredSsids(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> wifiConfigurations;
        List<String> ssidList = null;

        wifiConfigurations = wifiManager.getConfiguredNetworks();

        // Returns null, not an empty list, when the platform gives no configurations, so callers
        // must check for null.
        if (wifiConfigurations == null || wifiConfigurations.isEmpty()) {
            return null;
        }

        ssidList = new ArrayList<String>();

        for (WifiConfiguration wifiConfig : wifiConfigurations) {
            // A stored name such as "Home" in quotes becomes Home. The natural String sort then
            // puts capitals first, so Zeta comes before alpha.
            ssidList.add(wifiConfig.SSID.replaceAll("\"", ""));
        }

        Collections.sort(ssidList);

        Log.d("NetworkUtils", "Registered SSIDs :");
        for (String ssid : ssidList) {
            Log.d("NetworkUtils", ssid);
        }

        return ssidList;
    }
}
