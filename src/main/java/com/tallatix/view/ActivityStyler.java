/*
 * Sets the window's status bar and navigation bar colours to R.color.app_color_primary.
 */
package com.tallatix.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.tallatix.R;

/**
 * Colours the status and navigation bars with the app's primary colour.
 */
public class ActivityStyler {

    @SuppressLint("NewApi")
    public static void apply(Activity activity) {
        // Both window setters exist only from Lollipop on, which is why the lint warning is
        // suppressed; older versions keep their default bar colours.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.app_color_primary));
            activity.getWindow().setNavigationBarColor(ContextCompat.getColor(activity, R.color.app_color_primary));
        }
    }
}
