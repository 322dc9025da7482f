/*
 * Shows app entries as title-and-package pairs. Each row has the title, an icon loaded by package
 * and a checkbox bound to that package's "pref_spec_enabled" preference. allApps keeps every pair
 * added, while apps holds what is shown and is rebuilt from allApps on each filter call. Rows and
 * their controls are disabled while the listener flag is false; the constructor reads that flag
 * from the service state, and the setter can change it later.
 */
package com.tallatix.applist;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallatix.AppFlavor;
import com.tallatix.R;
import com.tallatix.notification.TextPair;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.service.ServiceUtils;
import com.tallatix.util.DrawableLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppListAdapter extends BaseAdapter {
    /**
     * The shown subset; getCount, getItem and getView index into it, so positions refer to the
     * filtered list.
     */
    private List<TextPair> apps = new ArrayList<TextPair>();
    /**
     * Full unfiltered set that filter restores from; only clearApps and addApps change it.
     */
    private List<TextPair> allApps = new ArrayList<TextPair>();
    private Context context;
    private boolean listenerEnabled = false;

    public AppListAdapter(Context context) {
        this.context = context;
        if(ServiceUtils.isServiceEnabled(context))
            listenerEnabled = true;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an entry's id changes when filtering moves it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        // A recycled row keeps its old views, so the checkbox state, enabled flags and checkbox
        // listener are all set again below.
        if(row == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            row = inflater.inflate(R.layout.app_list_item, null);
        }

        final TextPair pair = apps.get(position);
        TextView tvName = (TextView)row.findViewById(R.id.app_list_item_title);
        ImageView ivIcon = (ImageView)row.findViewById(R.id.app_list_item_icon);
        final CheckBox checkbox = (CheckBox)row.findViewById(R.id.app_list_item_checkbox);

        tvName.setText(pair.getFirst());

        DrawableLoader.getInstance(context).loadIcon(pair.getSecond(), ivIcon);

        // The checkbox mirrors the stored preference on each bind, not any state kept in the row.
        if (PreferenceHelper.getScopedBoolean(context, pair.getSecond(), "pref_spec_enabled")) {
            checkbox.setChecked(true);
        } else {
            checkbox.setChecked(false);
        }

        if (!listenerEnabled) {
            row.setEnabled(false);
            ivIcon.setEnabled(false);
            tvName.setEnabled(false);
            checkbox.setEnabled(false);
        } else {
            row.setEnabled(true);
            ivIcon.setEnabled(true);
            tvName.setEnabled(true);
            checkbox.setEnabled(true);
        }

        checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkbox.isChecked()) {
                    PreferenceHelper.setScopedBoolean(context, pair.getSecond(),
                                                      "pref_spec_enabled", true);
                } else {
                    PreferenceHelper.setScopedBoolean(context, pair.getSecond(),
                                                      "pref_spec_enabled", false);
                }
                // Rebinding after the write makes the visible rows reread the preference.
                notifyDataSetChanged();
            }
        });

        // For this flavor a tap anywhere on the row toggles the checkbox and writes the
        // preference, without a data set refresh.
        if (AppFlavor.isWon(context)) {
            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (checkbox.isChecked()) {
                        checkbox.setChecked(false);
                        PreferenceHelper.setScopedBoolean(context, pair.getSecond(),
                                                          "pref_spec_enabled", false);
                    } else {
                        checkbox.setChecked(true);
                        PreferenceHelper.setScopedBoolean(context, pair.getSecond(),
                                                          "pref_spec_enabled", true);
                    }
                }
            });
        }

        return row;
    }

    public void clearApps() {
        apps.clear();
        allApps.clear();
        notifyDataSetChanged();
    }

    public void addApps(List<TextPair> list) {
        // Index 0 puts the new batch ahead of earlier entries in its own order; an active filter
        // is not reapplied until filter runs again.
        apps.addAll(0, list);
        allApps.addAll(0, list);
        notifyDataSetChanged();
    }

    public void filter(String query) {
        List<TextPair> toRemove = new ArrayList<TextPair>();

        if(TextUtils.isEmpty(query)) {
            apps.clear();
            if (allApps != null) apps.addAll(allApps);
        } else {
            apps.clear();
            if (allApps != null) apps.addAll(allApps);
            // Matching is a case-insensitive substring test on trimmed text in the default locale,
            // so " mail " keeps "Gmail"; a query of only spaces trims to empty, which every title
            // contains.
            for(TextPair pair : apps) {
                if(!pair.getFirst().trim()
                        .toLowerCase(Locale.getDefault())
                        .contains(query.trim().toLowerCase(Locale.getDefault())))
                    toRemove.add(pair);
            }
            // Removal is a second pass because removing from apps inside the loop above would
            // throw a ConcurrentModificationException.
            for(TextPair pair : toRemove) {
                apps.remove(pair);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * No refresh is triggered; rows pick up the new state when next bound.
     */
    public void setListenerEnabled(boolean enabled) {
        listenerEnabled = enabled;
    }

    /**
     * Returns the live list, so a caller's changes alter what the adapter shows.
     */
    public List<TextPair> getApps() {
        return apps;
    }

}
