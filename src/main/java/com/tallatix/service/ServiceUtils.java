/*
 * Reports whether this app's own notification-reading service is switched on in the system
 * settings, and lists every enabled notification listener or accessibility service. From API 18
 * (JELLY_BEAN_MR2) up it uses the notification listener settings, and below that the accessibility
 * settings. Each check reads a colon-separated secure setting, splits it with a
 * SimpleStringSplitter, and compares each "package/class" entry case-insensitively against this
 * package name joined to a fixed class path. The two instance getters use the same version split,
 * so on any one device at most one of them can return non-null. Nothing is cached, so every call
 * rereads the settings.
 */
package com.tallatix.service;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.tallatix.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ServiceUtils {


    /**
     * The API 18 threshold picks one mechanism per device, so a device never reports both checks
     * combined.
     */
    public static boolean isServiceEnabled(Context context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // notification listener API
            return isNotificationListenerEnabled(context);
        } else {
            // accessibility API
            return isAccessibilityEnabled(context);
        }
    }

    /**
     * Check if accessibility service is enabled.
     */
    private static boolean isAccessibilityEnabled(Context context) {
        // Starts at 0 so that a missing ACCESSIBILITY_ENABLED setting is treated the same as
        // accessibility being switched off.
        int accessibilityEnabled = 0;
        boolean foundTallatix = false;

        try {
            // A SettingNotFoundException is only logged, and the method falls through with
            // accessibilityEnabled still 0.
            accessibilityEnabled = Settings.Secure.getInt(
                    context.getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
            Logger.error("ServiceUtils", "Error finding accessibility state setting, default accessibility not found : " + e.getMessage());
        }
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');

        // The per-service list is read only when accessibility is switched on device-wide (value
        // 1); any other value returns false.
        if (accessibilityEnabled==1) {
            String settingValue = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                // check if this accessibility is enabled
                splitter.setString(settingValue);
                while (splitter.hasNext()) {
                    String accessibilityService = splitter.next();

                    // For package p, only the entry p +
                    // "/com.tallatix.service.AccessibilityService" matches, ignoring case. The
                    // loop does not stop at a match, but the result is the same whichever entry
                    // sets the flag.
                    if (accessibilityService.equalsIgnoreCase(context.getPackageName() + "/com.tallatix.service.AccessibilityService")) {
                        Logger.verbose("ServiceUtils", "Requested accessibility service enabled");
                        foundTallatix = true;
                    }
                }
            }
        } else {
            Logger.info("ServiceUtils", "Device accessibility disabled");
        }
        return foundTallatix;
    }

    private static boolean isNotificationListenerEnabled(Context context) {

        boolean foundTallatix = false;
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');

        // Reads the setting through its literal key string, not through a Settings constant.
        String settingValue = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        if (settingValue != null) {
            // check if this notification listener is enabled
            splitter.setString(settingValue);
            while (splitter.hasNext()) {
                String notificationListenerService = splitter.next();

                // Either service class counts, so the check passes whichever listener variant the
                // manifest enables.
                if (notificationListenerService.equalsIgnoreCase(context.getPackageName() + "/com.tallatix.service.NotificationListenerService") ||
                        notificationListenerService.equalsIgnoreCase(context.getPackageName() + "/com.tallatix.service.NotificationListenerKitKat")) {
                    Logger.info("ServiceUtils", "Requested notification listener enabled");
                    foundTallatix = true;
                }
            }
        }
        
        return foundTallatix;
    }

    /**
     * Returns an empty list below API 18 or when the setting is absent. Otherwise the list holds
     * every entry in settings order, with duplicates kept and no filtering by package.
     */
    public static List<String> getNotificationListeners(Context context) {
        List<String> enabledListeners = new ArrayList<String>();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');

            String settingValue = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
            if (settingValue != null) {
                // collect every enabled notification listener
                splitter.setString(settingValue);
                while (splitter.hasNext()) {
                    String notificationListener = splitter.next();
                    enabledListeners.add(notificationListener);
                }
            }
        }

        return enabledListeners;
    }

    /**
     * Returns an empty list when accessibility is off device-wide, when its state setting is
     * missing, or when no service list is stored.
     */
    public static List<String> getAccessibilityServices(Context context) {

        List<String> enabledServices = new ArrayList<String>();
        int accessibilityEnabled = 0;

        try {
            accessibilityEnabled = Settings.Secure.getInt(
                    context.getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
            Logger.error("ServiceUtils", "Error finding setting, default accessibility to not found: "
                    + e.getMessage());
        }
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');

        if (accessibilityEnabled==1) {
            String settingValue = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                // collect every enabled accessibility service
                splitter.setString(settingValue);
                while (splitter.hasNext()) {
                    String accessibilityService = splitter.next();
                    enabledServices.add(accessibilityService);
                }
            }
        } else {
            Logger.info("ServiceUtils", "Device accessibility disabled");
        }
        return enabledServices;
    }

    /**
     * API 19 (KITKAT) and up get the KitKat instance, API 18 gets the base instance, and anything
     * lower gets null. Callers must handle null, since the instance getters may also return it.
     */
    public static NotificationListenerService getNotificationListenerService() {
        NotificationListenerService nls = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            nls = NotificationListenerKitKat.getKitKatInstance();
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            nls = NotificationListenerService.getInstance();
        }
        return nls;
    }

    /**
     * Non-null only below API 18, which is the range where isServiceEnabled relies on the
     * accessibility service.
     */
    public static AccessibilityService getAccessibilityService() {
        AccessibilityService as = null;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            as = AccessibilityService.getInstance();
        }
        return as;
    }
}
