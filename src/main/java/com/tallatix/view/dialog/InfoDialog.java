package com.tallatix.view.dialog;

import android.app.AlertDialog;
import android.content.Context;

import com.tallatix.AppFlavor;
import com.tallatix.R;
import com.tallatix.preference.PreferenceHelper;

/**
 * Shows the version and the changelog. Showing it stores the version as "changelog", the value
 * MainActivity compares to show the changelog again after an update.
 */
public class InfoDialog {

    private final Context context;

    public InfoDialog(Context context) {
        this.context = context;
    }

    public void show() {
        String versionName = AppFlavor.getVersionName(context);
        // The version is stored before the dialog is built, so it counts as seen as soon as the
        // dialog shows, whether or not OK is tapped.
        PreferenceHelper.setString(context, "changelog", versionName);
        new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(context.getString(R.string.app_name) + " " + versionName)
                .setMessage(R.string.dialog_info_changelog)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
