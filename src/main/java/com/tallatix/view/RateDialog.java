/*
 * Counts calls to maybeShowRateDialog and, on every seventh call, shows a non-cancelable dialog
 * asking the user to rate the app, unless the user has opted out. The opt-out is the
 * pref_flag_rate_dialog boolean, written by the dialog's neutral button and read back through
 * PreferenceHelper.
 */
package com.tallatix.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.tallatix.R;
import com.tallatix.AppFlavor;
import com.tallatix.preference.ActionHelper;
import com.tallatix.preference.PreferenceHelper;

public class RateDialog {

    /**
     * Static and held only in memory, so it starts at 0 again in each new process; it counts
     * calls, not stored launches.
     */
    private static int launchCount = 0;

    /**
     * Later only closes the dialog, so it can show again after seven more calls; No stores the
     * opt-out flag; Yes calls rateApp and does not store the flag.
     */
    private static void showRateDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.dialog_rate_message, activity.getString(R.string.app_name)))
                .setTitle(activity.getString(R.string.about_rate_title))
                .setIcon(R.drawable.ic_launcher)
                .setCancelable(false)
                .setNegativeButton(activity.getString(R.string.dialog_rate_later), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                })
                .setNeutralButton(activity.getString(R.string.dialog_rate_no), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        SharedPreferences.Editor editor = AppFlavor.getPreferences(activity).edit();
                        editor.putBoolean("pref_flag_rate_dialog", true);
                        // commit writes the flag synchronously before the dialog closes.
                        editor.commit();
                        dialog.cancel();
                    }
                })
                .setPositiveButton(activity.getString(R.string.dialog_rate_yes), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        ActionHelper.rateApp(activity);
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
        ((TextView) dialog.findViewById(android.R.id.message)).setTextSize(16);
    }

    public static void maybeShowRateDialog(final Activity activity) {
        if (!PreferenceHelper.getBooleanOr(activity, "pref_flag_rate_dialog", false)) {
            // Pre-increment means calls 1 to 6 do nothing, and the seventh brings the count to 7,
            // resets it to 0 and shows the dialog.
            if (++launchCount >= 7) {
                launchCount = 0;
                showRateDialog(activity);
            }
        }
    }

}
