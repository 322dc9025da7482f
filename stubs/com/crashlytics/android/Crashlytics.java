// Stand-in for Crashlytics (crash-reporting service, not served): writes what it is given to the log.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final Crashlytics INSTANCE = new Crashlytics();

    public final CrashlyticsCore core = new CrashlyticsCore();

    public static Crashlytics getInstance() {
        return INSTANCE;
    }

    public static void log(String message) {
        // Only written to logcat; the real call adds the line to the next crash report.
        Log.i(CrashlyticsCore.TAG, message);
    }
}
