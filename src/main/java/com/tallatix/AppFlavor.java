/*
 * Reads string resources baked into each build (app code, billing type, beta and paid flags,
 * preference file name) to decide which product this build is and whether it runs as a trial or
 * licensed copy. isTrial and isLicensed both skip all checks on beta builds and then branch on
 * getBillingType. Type 1 asks InAppBilling. Type 2 uses the app_paid resource, then
 * LicenseManager. The remaining helpers check runtime permissions, read stored UI flags through
 * PreferenceHelper, and theme the recents entry.
 */
package com.tallatix;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;

import com.tallatix.billing.InAppBilling;
import com.tallatix.billing.LicenseManager;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.service.ServiceUtils;
import com.tallatix.system.DeviceHelper;

import java.util.List;

/**
 * Contains method to check the type of the application
 * <p/>
 * Based upon application flavors
 */
public class AppFlavor {

    /**
     * Returns the installed version name of this package, or an empty string if the package
     * manager cannot find it.
     */
    public static final String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static int getBillingType(Context context) {
        // Only the exact string "true" gives type 1; any other value, including "false" or a typo,
        // falls through to type 2.
        return context.getString(R.string.app_billing).equals("true") ? 1 : 2;
    }

    public static boolean isLockerPro(Context context) {
        return context.getString(R.string.app_code).equals("lockerpro2");
    }

    public static boolean isSlideLock(Context context) {
        return context.getString(R.string.app_code).equals("slidelock");
    }

    public static boolean isNotifierPro(Context context) {
        return context.getString(R.string.app_code).equals("notifierpro");
    }

    public static boolean isWp7Notifications(Context context) {
        return context.getString(R.string.app_code).equals("wp7notifications");
    }

    public static boolean isPopupNotifier(Context context) {
        return context.getString(R.string.app_code).equals("popupnotifier");
    }

    public static boolean isTicklr(Context context) {
        return context.getString(R.string.app_code).equals("ticklr");
    }

    public static boolean isWon(Context context) {
        return context.getString(R.string.app_code).equals("won");
    }

    public static boolean isBeta(Context context) {
        return context.getString(R.string.app_beta).equals("true");
    }

    @SuppressLint("NewApi")
    public static boolean hasWriteSettingsPermission(Context context) {
        // Before Marshmallow the right is granted at install, so the method always returns true
        // there; from Marshmallow on it depends on Settings.System.canWrite.
        return ((DeviceHelper.isMarshmallowOrLater() && Settings.System.canWrite(context)) || !DeviceHelper.isMarshmallowOrLater());
    }

    @SuppressLint("NewApi")
    public static boolean hasOverlayPermission(Context context) {
        // Because && binds tighter than ||, this reads the same as the write-settings check: true
        // on older releases, otherwise the overlay grant decides.
        return (DeviceHelper.isMarshmallowOrLater() && Settings.canDrawOverlays(context) || !DeviceHelper.isMarshmallowOrLater());
    }

    public static SharedPreferences getPreferences(Context context) {
        // The file name comes from the app_preferences resource. Multi-process mode makes the file
        // reload when it is opened again, so values written by the service process are picked up.
        return context.getSharedPreferences(context.getString(R.string.app_preferences), Context.MODE_MULTI_PROCESS);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean hasRequiredPermissions(Context context) {
        if (!DeviceHelper.isMarshmallowOrLater()) {
            return ServiceUtils.isServiceEnabled(context);
        } else {
            // With Java precedence this is (service && overlay && write) || (won && service). A
            // "won" build therefore only needs the service enabled, while others also need both
            // Marshmallow special permissions.
            return ServiceUtils.isServiceEnabled(context) && Settings.canDrawOverlays(context)
                    && Settings.System.canWrite(context) || (isWon(context) && ServiceUtils.isServiceEnabled(context));
        }
    }

    /**
     * Beta builds never count as trial.
     */
    public static boolean isTrial(Context context) {
        boolean trial = false;
        if (!isBeta(context)) {
            if (getBillingType(context) == 1) {
                // For billing type 1, a trial is simply a build without the in-app pro purchase.
                trial = isLicensed(context) ? false : true;
            } else {
                // For billing type 2 the trial state is fixed at build time: app_paid "false"
                // means trial, any other value means paid.
                if (context.getString(R.string.app_paid).equals(String.valueOf(false))) {
                    trial = true;
                }
            }
        }
        return trial;
    }

    public static boolean isLicensed(Context context) {
        // Starts true so that beta builds skip every check and count as licensed.
        boolean licensed = true;
        if (!isBeta(context)) {
            if (getBillingType(context) == 2) {
                // For billing type 2, isTrial never calls back into isLicensed, so the two methods
                // cannot recurse into each other here. A build whose app_paid is "false" is never
                // licensed, whatever LicenseManager reports.
                licensed = isTrial(context) ? false : LicenseManager.isLicensed(context);
            } else {
                // Billing type 1 depends only on the in-app purchase state; isTrial is not
                // consulted here.
                licensed = InAppBilling.isPro(context);
            }
        }
        return licensed;
    }

    public static boolean isLitePackageInstalled(Context context) {

        boolean litePackageInstalled = false;
        // Walks every installed package looking for the lite package name.
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        for (PackageInfo packageInfo : packages) {
            // When the lite and paid package resources hold the same name, this check fails for
            // every package and the method returns false, so a build never detects itself as its
            // own lite copy.
            if (!context.getString(R.string.app_package_lite).equals(context.getString(R.string.app_package_paid))) {
                if (packageInfo.packageName.equals(context.getString(R.string.app_package_lite))) {
                    litePackageInstalled = true;
                    break;
                }
            }
        }
        return litePackageInstalled;
    }

    public static boolean isLockerOrSlideLock(Context context) {
        return (isLockerPro(context) || isSlideLock(context));
    }

    public static boolean isLockerProOnly(Context context) {
        return (isLockerPro(context));
    }

    /**
     * True for every app code except ticklr, popupnotifier and won, including any unknown code.
     */
    public static boolean isGeneralApp(Context context) {
        return !context.getString(R.string.app_code).equals("ticklr") && !context.getString(R.string.app_code).equals("popupnotifier")
                && !context.getString(R.string.app_code).equals("won");
    }

    public static boolean isPopupNotifierBuild(Context context) {
        return context.getString(R.string.app_code).equals("popupnotifier");
    }

    public static boolean isTicklrBuild(Context context) {
        return context.getString(R.string.app_code).equals("ticklr");
    }

    public static boolean isLockerFamily(Context context) {
        return isLockerPro(context) || isSlideLock(context);
    }

    /**
     * Covers five app codes; ticklr and won builds return false.
     */
    public static boolean isAnyNotifierApp(Context context) {
        return isLockerPro(context) || isSlideLock(context) || isNotifierPro(context) || isWp7Notifications(context)
                || isPopupNotifier(context);
    }

    public static boolean isLockerFamilyEdition(Context context) {
        return (isLockerOrSlideLock(context));
    }

    @SuppressLint("NewApi")
    public static void applyTaskDescription(Activity activity) {
        // Task descriptions exist only from Lollipop; on older releases the recents entry keeps
        // its default look.
        if (DeviceHelper.isLollipopOrLater()) {

            Bitmap bm = BitmapFactory.decodeResource(activity.getResources(),
                    R.drawable.ic_action_actionbar);

            // Uses the app name, the action-bar icon bitmap and the dark primary color for the
            // recents card.
            ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(
                    activity.getString(R.string.app_name), bm, activity.getResources().getColor(R.color.app_color_primary_dark));
            activity.setTaskDescription(taskDescription);
        }
    }

    /**
     * A paid package of billing type 2 has nothing left to buy, so the purchase prompt and the
     * "buy" drawer item are left out (startPurchase would only report it as already bought).
     */
    public static boolean isPurchaseDisabled(Context context) {
        // Example: billing type 2, not beta, app_paid "true" → isTrial false → disabled. A type 2
        // beta build is also disabled, because isTrial returns false for beta.
        return getBillingType(context) == 2 && !isTrial(context);
    }

    /**
     * The start dialog waits until the apps page has been seen once, so the first launch only
     * shows the permission screens.
     */
    public static boolean isStartDialogSuppressed(Context context) {
        // The flag defaults to false, so on a fresh install this returns true until the apps page
        // stores the flag.
        return !PreferenceHelper.getBooleanOr(context, "flag_apps_page_seen", false);
    }

    /**
     * The start dialog invites to the community (beta) until it was shown or the user joined from
     * the about screen.
     */
    public static boolean shouldShowStartDialog(Context context) {
        // Returns true until the community flag is stored as true.
        return !PreferenceHelper.getBooleanOr(context, "pref_flag_community_dialog", false);
    }

    /**
     * The picked wallpaper is only drawn when the lockscreen wallpaper is enabled.
     */
    public static boolean isWallpaperSectionHidden(Context context) {
        return !PreferenceHelper.getBoolean2(context, "pref_lockscreen_wallpaper_enable");
    }

    @SuppressLint("NewApi")
    public static boolean isWallpaperUnsupported(Context context) {
        // Before Marshmallow this always returns false, so wallpaper is treated as supported.
        return DeviceHelper.isMarshmallowOrLater() && !WallpaperManager.getInstance(context).isWallpaperSupported();
    }

    public static boolean hasCoarseLocationPermission(Context context) {
        // checkCallingOrSelfPermission also grants when the app itself holds the permission, not
        // only an IPC caller.
        return (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) == PackageManager.PERMISSION_GRANTED;
    }

}
