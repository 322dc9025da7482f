package com.tallatix.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.tallatix.MainActivity;
import com.tallatix.R;
import com.tallatix.preference.ActionHelper;
import com.tallatix.preference.PreferenceHelper;

/**
 * One-time and on-demand dialogs of the main screen. The one-time flags of the ticker and quick
 * reply dialogs are written by MainActivity; the start dialog writes its own.
 */
public class Dialogs {

    /**
     * Invites to the beta community once; the same flag is set when joining from the about screen.
     */
    public static void showStartDialog(final MainActivity activity) {
        // The flag is written before showing, so the dialog never reappears even if it is closed
        // without a choice.
        PreferenceHelper.setBoolean(activity, "pref_flag_community_dialog", true);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_start_title)
                .setMessage(R.string.dialog_start_message)
                .setPositiveButton(R.string.dialog_start_join, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(activity.getString(R.string.about_beta_link))));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * From Android M heads-up notifications are turned off per app in the system settings; the
     * ticker section holds the shortcut to them.
     */
    public static void showTickerUpdateDialog(final MainActivity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_ticklr_m_title)
                .setMessage(R.string.dialog_ticklr_m_message)
                .setPositiveButton(R.string.section_ticker, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the ticker section, where the shortcut to the per-app system
                        // setting is found.
                        activity.openSection("ticker", false);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Quick reply needs the notification listener, so this asks for notification access.
     */
    public static void showQuickReplySetupDialog(MainActivity activity) {
        showAccessDialog(activity, R.string.dialog_quick_reply_title, R.string.dialog_quick_reply_message);
    }

    public static void showServiceRequiredDialog(Activity activity) {
        showAccessDialog(activity, R.string.dialog_service_required_title, R.string.dialog_service_required_message);
    }

    /**
     * This is the shared body of the access dialogs. OK opens the notification access settings,
     * cancel does nothing, and no one-time flag is written here.
     */
    private static void showAccessDialog(final Activity activity, int title, int message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActionHelper.openNotificationAccessSettings(activity);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
