/*
 * A list preference for choosing a notification icon pack from those installed, with a leading
 * "none" entry whose value is the preference's default string. The constructor builds matching
 * value and label arrays. If no pack is installed, a click shows a prompt offering a market search
 * instead of the list. On change, the value is saved by hand, and the drawable cache is cleared
 * when the value differs from the stored one. The summary and widget icon are then updated, and
 * onBindView repeats that refresh from the stored value each time the row is bound.
 */
package com.tallatix.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.tallatix.R;
import com.tallatix.util.DrawableLoader;
import com.tallatix.util.IconPackUtils;

import java.util.ArrayList;
import java.util.List;

public class IconPackPreference extends ListPreference {

    /**
     * Market search opened from the prompt shown when no icon pack is installed.
     */
    private static final Uri iconPackMarketUri = Uri.parse("market://search?q=icon pack");

    private PackageManager packageManager;
    private ImageView iconView;

    public IconPackPreference( Context context) {
        this( context, null);
    }

    public IconPackPreference( final Context context, AttributeSet attrs) {
        super( context, attrs);

        packageManager = context.getPackageManager();

        setWidgetLayoutResource(R.layout.preference_icon_pack_widget);

        // The list is extended below and captured by the click listener, so its final size tells
        // that listener whether any pack exists.
        final List<String> packs = IconPackUtils.getIconPacks(context);
        List<String> packNames = new ArrayList<String>();

        for (String pack : packs) {
            packNames.add(getAppLabel(pack));
        }

        // Index 0 of both lists is the "none" entry, which keeps values and labels aligned by
        // index. For example, two installed packs give three entries: none, pack A and pack B.
        packs.add(0, PreferenceHelper.getStringDefault(context, getKey()));
        packNames.add(0, context.getString(R.string.pref_notification_icon_pack_none));

        CharSequence[] entryValues = new CharSequence[packs.size()];
        int i = 0;
        for (String value : packs) {
            entryValues[i] = value;
            i++;
        }
        i = 0;
        CharSequence[] entries = new CharSequence[packNames.size()];
        for (String entry : packNames) {
            entries[i] = entry;
            i++;
        }
        this.setEntryValues(entryValues);
        this.setEntries(entries);

        setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // A size of 1 means only the "none" entry exists. Returning true consumes the
                // click so the list dialog isn't shown, while returning false lets the normal list
                // open.
                if (packs.size() == 1) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle(context.getString(R.string.iconpack_dialog_none_title));
                    alert.setMessage(context.getString(R.string.iconpack_dialog_none_message));
                    alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(iconPackMarketUri);

                            context.startActivity(intent);
                        }
                    });
                    alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Canceled.
                            dialog.dismiss();
                        }
                    });
                    alert.show();

                    return true;
                }
                return false;
            }
        });

        setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The stored value is read before it is overwritten, so the icon cache is dropped
                // only when the selection really changes.
                String oldValue = PreferenceHelper.getString2(context, getKey());
                if (!(newValue.toString()).equals(oldValue)) {
                    DrawableLoader.getInstance(context).clearCache();
                }
                // Persist the new value manually
                PreferenceHelper.setString(context, getKey(), newValue.toString());

                // Update the summary and icon
                String value = newValue.toString();
                // The default value stands for "none", which shows the none label and a
                // transparent icon. Any other value is a package name whose label and icon are
                // shown.
                if (value.equals(PreferenceHelper.getStringDefault(getContext(), getKey()))) {
                    setSummary(getContext().getString(R.string.pref_notification_icon_pack_none));
                    // iconView stays null until the row has been bound at least once, so only the
                    // summary changes before then.
                    if (iconView != null)
                        iconView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                } else {
                    setSummary(getAppLabel(value));
                    if (iconView != null)
                        DrawableLoader.getInstance(getContext()).loadIcon(value, iconView);
                }
                // Returning true lets the ListPreference accept the value and update its own
                // selection as well.
                return true;
            }
        });
    }

    /**
     * Binds the icon view and updates the summary for the preference item
     */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // Keeps the widget's icon view so the change listener can update it without waiting for
        // another bind.
        iconView = (ImageView) view.findViewById(R.id.iconView);

        // Update the summary and icon
        String value = PreferenceHelper.getString2(view.getContext(), getKey());
        if (value.equals(PreferenceHelper.getStringDefault(view.getContext(), getKey()))) {
            setSummary(view.getContext().getString(R.string.pref_notification_icon_pack_none));
            if (iconView != null)
                iconView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
        } else {
            setSummary(getAppLabel(value));
            if (iconView != null)
                DrawableLoader.getInstance(view.getContext()).loadIcon(value, iconView);
        }
    }

    /**
     * Get the human readable app name from the package string
     * @return app name, or the package string if the app is not installed
     */
    private String getAppLabel(CharSequence packageString) {
        ApplicationInfo appInfo = null;

        try {
            appInfo = packageManager.getApplicationInfo(packageString.toString(), 0);
        } catch (PackageManager.NameNotFoundException e) { }

        // Falls back to the package string itself when that package isn't installed, so a removed
        // pack still shows its package name.
        return (String) (appInfo != null ? packageManager.getApplicationLabel(appInfo) : packageString);
    }
}
