/*
 * Decides whether an incoming notification should be shown, and picks the accent color used to
 * draw it. shouldSkipNotification runs cheap checks on flags, settings and grouping first, and
 * only then loads the notification's extra parts and applies the user filter and the empty-title
 * test. isSpecialCaseSuppressed adds package-specific rules on Lollipop and later. getAccentColor
 * caches a color per package in preferences, so later notifications from the same app reuse it.
 */
package com.tallatix.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;

import com.tallatix.NotificationData;
import com.tallatix.R;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.system.DeviceHelper;
import com.tallatix.util.BitmapUtils;
import com.tallatix.util.Logger;
import com.tallatix.util.NotificationFilter;

import java.util.Arrays;

public class NotificationFilterUtils {

    /**
     * Suppresses the first of the two checked packages when it carries no public version, and the
     * second whenever an earlier one was counted: previousCount 2 gives true, 0 gives false. Below
     * Lollipop it always returns false.
     */
    @SuppressLint("NewApi")
    public static boolean isSpecialCaseSuppressed(int previousCount, String packageName, Notification notification) {
        boolean skipNotification = false;

        //Skip Gmail notifications without a public version and repeated Inbox notifications
        if (DeviceHelper.isLollipopOrLater()) {
            if (packageName.equals("com.google.android.gm") && notification.publicVersion == null) {
                skipNotification = true;
            } else if (packageName.equals("com.google.android.apps.inbox") && previousCount != 0) {
                skipNotification = true;
            }
        }

        return skipNotification;

    }

    /**
     * Check if notification should be processed or not
     */
    public static boolean shouldSkipNotification(Context context, NotificationData sbn) {

        // The checks form one if/else chain in a fixed order, so the first rule that matches
        // decides the result and logs its reason.
        boolean result = false;

        if (sbn == null) { //Skip notifications with null values
            Logger.verbose("NotificationUtils", "Notification is null");
            result = true;
        } else if (!PreferenceHelper.getBooleanOr(context, "pref_service_enabled", true)) { //Is service disabled
            Logger.verbose("NotificationUtils", "Service disabled");
            result = true;
        } else if (sbn.isOngoing()) { //Skip ongoing notifications
            Logger.verbose("NotificationUtils", "Ongoing event, not displaying");
            result = true;
        } else if (sbn.category != null && sbn.category.equals("transport")) { // Ignore Media player notifications
            Logger.verbose("NotificationUtils", "Media playback notification, not displaying");
            result = true;
        } else if (sbn.isForegroundService()) {
            Logger.verbose("NotificationUtils", "Foreground service, not displaying");
            result = true;
        } else if (sbn.isNoClear()) { //Skip no clear
            Logger.verbose("NotificationUtils", "Flag no clear, not displaying");
            result = true;
        } else if (!PreferenceHelper.getScopedBoolean(context, sbn.packageName, "pref_spec_enabled")) { //Skip disabled
            Logger.verbose("NotificationUtils", "App disabled in the settings, not displaying");
            result = true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && sbn.priority < PreferenceHelper.getInt2(context, "pref_notification_priority")) { //Priority lower then the setting
            Logger.verbose("NotificationUtils", "Priority lower than the setting");
            result = true;
        } else if (sbn.group != null && !sbn.groupSummary) { //Check grouping
            Logger.verbose("NotificationUtils", "Grouped notification, not displaying");
            result = true;
        } else {
            //Check apps listed in the packages_exclude array
            final String[] packageExcludes = context.getResources().getStringArray(R.array.packages_exclude);
            // This app's own package is never excluded by the list, even if the list names it. A
            // match here is not logged.
            if (Arrays.asList(packageExcludes).contains(sbn.packageName) && !sbn.packageName.equals(context.getPackageName())) {
                result = true;
            } else {
                //Load extra parts for the notification
                sbn.load(context);

                if (NotificationFilter.matches(context, sbn)) {
                    Logger.verbose("NotificationUtils", "Filter applies, not displaying");
                    result = true;
                } else if (!sbn.groupSummary && sbn.titleText == null) {
                    Logger.verbose("NotificationUtils", "Empty title, not displaying");
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * A stored value of 0 means no color is cached yet. The notification's own color wins and is
     * cached. Otherwise the app icon's dominant color is used and cached. If neither gives a
     * color, grey #AAAAAA is returned without being cached, so the lookup is tried again next
     * time.
     */
    public static int getAccentColor(Context context, NotificationData notification) {
        //Get color from previous notification
        int result = PreferenceHelper.getScopedIntOr(context, notification.packageName, "pref_accent_color", 0);

        //Otherwise retrieve from app/notification
        if (result == 0) {
            // The icon bitmap is built before the notification color is checked, so it is made
            // even when that color is used.
            Bitmap icon = BitmapUtils.drawableToBitmap(DeviceHelper.getAppIcon(context, notification.packageName));

            if (notification.color != 0) { //Get color from notification
                PreferenceHelper.setScopedInt(context, notification.packageName, "pref_accent_color", notification.color);
                result = notification.color;
            } else if (icon != null) { //Get color from app icon
                result = BitmapUtils.getDominantColor(icon);
                if (result != 0) {
                    PreferenceHelper.setScopedInt(context, notification.packageName, "pref_accent_color", result);
                } else { //Default color
                    result = Color.parseColor("#AAAAAA");
                }
            } else {
                result = Color.parseColor("#AAAAAA");
            }
        }

        return result;
    }
}
