// Stand-in for the StartApp SDK entry point (ad network SDK, not served): records the account and app ids it is started with.
package com.startapp.android.publish;

import android.app.Activity;
import android.util.Log;

public class StartAppSDK {

    private static String accountId;
    private static String appId;

    public static void init(Activity activity, String devId, String applicationId, boolean returnAds) {
        accountId = devId;
        appId = applicationId;
        Log.i("StartAppSDK", "started for " + activity.getPackageName() + " (account " + accountId + ", app " + appId
                + ", return ads " + returnAds + "); no ad network is reachable, no ad will load");
    }
}
