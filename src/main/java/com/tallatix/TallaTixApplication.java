/*
 * Application subclass that sets up Crashlytics crash reporting through Fabric when the process
 * starts, unless Fabric is already initialized.
 */
package com.tallatix;

import android.app.Application;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class TallaTixApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Set up crash reporting
        if (!Fabric.isInitialized()) {
            Fabric.with(this, new Crashlytics());
        }
    }
    
}
