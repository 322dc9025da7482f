/*
 * Forwards tagged messages to the Android log, drops verbose ones, and builds a diagnostic report
 * file on request. The report holds device and OS details, the enabled notification-access or
 * accessibility services and proximity sensor figures. It also lists system package names and
 * every stored app preference. It is written to a text file in external storage, and then logcat
 * is asked to dump into the same file. LogCallback receives the file on success or null after an
 * I/O error.
 */
package com.tallatix.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.tallatix.AppFlavor;
import com.tallatix.service.ServiceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class Logger {


    public static void verbose(String tag, String message) {
        // Verbose logging is disabled
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void warn(String tag, String message, Throwable e) {
        Log.w(tag, message, e);
    }

    public static void writeLogFile(Context context, LogCallback callback) {
        info("Log", "Generating log file");
        try {
            // The directory is external storage plus /data/ plus the package name; mkdirs returns
            // false when the directory already exists, and that result is ignored.
            File path = new File(Environment.getExternalStorageDirectory() + "/data/" + context.getPackageName());
            path.mkdirs();
            File f = new File(path, "examplevendor.txt");
            // An old report is removed first; a failed delete is only warned about, and the write
            // below still goes ahead.
            if (f.exists()) {
                boolean deleted = f.delete();
                if (!deleted)
                    warn("Log", "Unable to delete file : " + f.getAbsolutePath());
            }

            String enabledServices;
            // Notification listener access exists from API 18, so older devices report
            // accessibility services instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                enabledServices = "Active notification access services : "
                        + ServiceUtils.getNotificationListeners(context);
            else
                enabledServices = "Active accessibility services : "
                        + ServiceUtils.getAccessibilityServices(context);

            String proximitySensorInfos = "";
            SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            Sensor proximitySensor = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            // Devices without a proximity sensor leave this line empty.
            if (proximitySensor != null) {
                proximitySensorInfos = "Proximity sensor : " + proximitySensor.getPower() + "mA, "
                        + proximitySensor.getMaximumRange();
            }

            String sysInfos = "Model : " + Build.BRAND + " " + Build.MANUFACTURER + " " + Build.MODEL
                    + "\nOS : " + Build.VERSION.RELEASE;

            String installedPackages = "\nSystem apps : \n";
            final PackageManager pm = context.getPackageManager();
            List<PackageInfo> packages = pm.getInstalledPackages(0);
            for (PackageInfo packageInfo : packages) {
                try {
                    // A package removed between the listing and this lookup throws
                    // NameNotFoundException; it is skipped after its stack trace is printed.
                    ApplicationInfo info = pm.getApplicationInfo(packageInfo.packageName, 0);
                    boolean isSystemApp = ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
                    if (isSystemApp) {
                        installedPackages += info.packageName + "\n";
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            String logInfos = sysInfos + "\n"
                    + enabledServices + "\n" + proximitySensorInfos + "\n" + installedPackages + "\n" + "\n\n";

            // Each preference key and value is appended in the map's iteration order.
            Map<String,?> keys = AppFlavor.getPreferences(context).getAll();
            String appSettings = "";
            for(Map.Entry<String,?> entry : keys.entrySet()){
                appSettings += entry.getKey() + ": " + entry.getValue().toString() + "\n";
            }
            logInfos += appSettings + "\n" + "\n";

            FileOutputStream fos = new FileOutputStream(f);
            try {
                fos.write(logInfos.getBytes());
            } finally {
                fos.close();
            }

            // exec starts logcat and returns without waiting for the process to finish.
            Runtime.getRuntime().exec("logcat -d -f "+f.getAbsolutePath());
            if (callback != null)
                callback.onLogFileReady(f);
        } catch (IOException e) {
            // Only I/O failures are caught here; the callback then receives null instead of a
            // file.
            Logger.error("Log", "Error while generating log file", e);
            if (callback != null)
                callback.onLogFileReady(null);
        }
    }

    public interface LogCallback {
        public void onLogFileReady(File file);
    }

}
