// Stand-in for Crashlytics' core kit (crash-reporting service, not served): logs each reported exception.
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {

    public static final String TAG = "Crashlytics";

    public void logException(Throwable throwable) {
        // Only written to logcat; the real kit reports a non-fatal issue.
        Log.w(TAG, "non-fatal", throwable);
    }
}
