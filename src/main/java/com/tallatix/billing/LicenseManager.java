package com.tallatix.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.tallatix.AppFlavor;
import com.tallatix.R;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.util.Logger;

public class LicenseManager {

    // Salt used to obfuscate the cached license response
    private static final byte[] salt = new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Set to true by every one of the three callback outcomes; nothing here sets it back to false.
     */
    public static boolean checkComplete = false;
    /**
     * Each task runs at most once per assignment. Calling run() executes its body directly on the
     * callback's thread and does not start a new thread.
     */
    private static Thread pendingOnSuccess = null;
    private static Thread pendingOnFailure = null;

    /**
     * Does nothing for beta or trial flavors. For a beta build, isLicensed therefore depends only
     * on a flag stored earlier.
     */
    public static void checkLicense(Activity ctx){
        if (!AppFlavor.isBeta(ctx)) {
            if (!AppFlavor.isTrial(ctx)) {

                String android_id = Settings.Secure.getString(ctx.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                AESObfuscator obfuscator = new AESObfuscator(salt, ctx.getPackageName(), android_id);

                ServerManagedPolicy policy = new ServerManagedPolicy(ctx, obfuscator);

                LicenseCallback callback = new LicenseCallback(ctx);

                // This is the default key. LockerPro is tested first, so it wins if both flavor
                // checks were true.
                String pubKey = "BASE64_LICENSE_PUBLIC_KEY_PLACEHOLDER";

                if (AppFlavor.isLockerPro(ctx)){
                    pubKey = "BASE64_LICENSE_PUBLIC_KEY_LOCKER_PRO_PLACEHOLDER";
                }
                else if (AppFlavor.isTicklr(ctx)) {
                    pubKey = "BASE64_LICENSE_PUBLIC_KEY_TICKLR_PLACEHOLDER";
                }
                // The checker receives the application context, while the callback keeps the
                // Activity so it can build dialogs.
                LicenseChecker validator = new LicenseChecker(ctx.getApplicationContext(), policy ,pubKey);
                validator.checkAccess(callback);
            }
        }
    }

    public static boolean isLicensed(Context context){
        // trial builds count as licensed
        if (AppFlavor.isTrial(context)) return true;
        // Reads key "abc", which LicenseCallback.allow writes as true; the callbacks here never
        // write false.
        return PreferenceHelper.getBoolean2(context, "abc");
    }

    private static class LicenseCallback implements LicenseCheckerCallback {
        Context context;

        public LicenseCallback(Context ctx) {
            this.context = ctx;
        }

        @Override
        public void allow(int i) {
            Logger.verbose("Licence", "License check success");
            // Saves the success so that later isLicensed calls return true without running a new
            // check.
            PreferenceHelper.setBoolean(context, "abc", true);
            checkComplete = true;
            if (pendingOnSuccess != null){
                pendingOnSuccess.run();
                pendingOnSuccess = null;
            }
        }

        @Override
        public void dontAllow(int i) {
            Logger.verbose("Licence", "License check failure");
            // The stored "abc" flag is left unchanged, so an earlier success remains recorded
            // after a failed check.
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.toast_license_title));
            builder.setMessage(context.getString(R.string.toast_license_invalid_subtitle));
            builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int button) {
                    dialog.dismiss();
                }
            });
            builder.show();
            checkComplete = true;
            if (pendingOnFailure != null){
                pendingOnFailure.run();
                pendingOnFailure = null;
            }
        }

        @Override
        public void applicationError(int i) {
            // Logs the error code and shows the error-text dialog; otherwise it is handled exactly
            // like dontAllow.
            Logger.verbose("Licence", "License check error : " + i);
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.toast_license_title));
            builder.setMessage(context.getString(R.string.toast_license_error_subtitle));
            builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int button) {
                    dialog.dismiss();
                }
            });
            builder.show();
            checkComplete = true;
            if (pendingOnFailure != null){
                pendingOnFailure.run();
                pendingOnFailure = null;
            }
        }
    }
}
