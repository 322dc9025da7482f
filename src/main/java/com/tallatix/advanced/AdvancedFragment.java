/*
 * Builds the advanced settings screen: lock and home screen timeouts, the halo option, downtime
 * days plus start and end times, and a switch that disables history. Downtime times are stored as
 * "hour:minute" strings, and formatTime turns them into display summaries. Downtime days are
 * stored as a set of numeric strings, which buildDaysSummary maps to short day names. Summaries
 * are refreshed whenever a picker or listener saves a new value, so the shown text follows the
 * stored value.
 */
package com.tallatix.advanced;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.doomonafireball.betterpickers.radialtimepicker.RadialTimePickerDialog;
import com.tallatix.AppFlavor;
import com.tallatix.MainActivity;
import com.tallatix.R;
import com.tallatix.ads.AdMenu;
import com.tallatix.history.HistoryDataSource;
import com.tallatix.preference.BasePreferenceFragment;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.util.TimeFormatUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AdvancedFragment extends BasePreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadPreferencesFromResource(R.xml.pref_advanced);

        setupTimeoutPreference("pref_advanced_lockscreen_timeout2");
        setupTimeoutPreference("pref_advanced_homescreen_timeout2");

        setupPreference("pref_display_halo");

        initDowntimeDays();

        // prepare the downtime preferences
        PreferenceCategory downtimeCategory = (PreferenceCategory) findPreferenceByKey("pref_advanced_downtime");
        // Won builds use a different title for the downtime category.
        if (AppFlavor.isWon(context)) {
            downtimeCategory.setTitle(getString(R.string.pref_category_downtime_won));
        }
        final Preference startPreference = findPreferenceByKey("pref_downtime_start");
        if (startPreference != null) {
            // An unset start time defaults to "23:00" for both the summary and the picker.
            startPreference.setSummary(formatTime(PreferenceHelper.getStringOr(context, "pref_downtime_start", "23:00")));
            startPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    RadialTimePickerDialog picker = new RadialTimePickerDialog();

                    String start = PreferenceHelper.getStringOr(context, "pref_downtime_start", "23:00");
                    if (!TextUtils.isEmpty(start)) {
                        // The stored value must be "hour:minute". parseInt throws if either part
                        // is not a number.
                        String[] timeStart = start.split(":");
                        picker.setStartTime(Integer.parseInt(timeStart[0]), Integer.parseInt(timeStart[1]));
                    }

                    picker.setOnTimeSetListener(new RadialTimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(RadialTimePickerDialog dialog, int hourOfDay,
                                      int minute) {
                            // The parts are stored without zero padding, so 7:05 is saved as
                            // "7:5", which parseInt still reads back as hour 7, minute 5.
                            PreferenceHelper.setString(context, "pref_downtime_start", hourOfDay + ":" + minute);
                            startPreference.setSummary(formatTime(hourOfDay + ":" + minute));
                        }
                    });
                    picker.show(getFragmentManager(), "start");
                    // Returning false leaves the Preference's default click handling in place
                    // after the picker is shown.
                    return false;
                }
            });
        }
        final Preference endPreference = findPreferenceByKey("pref_downtime_end");
        if (endPreference != null) {
            String formatted = formatTime(PreferenceHelper.getStringOr(context, "pref_downtime_end", "07:00"));
            // The end summary always gets the next-day label appended, whatever the start time is.
            if (!TextUtils.isEmpty(formatted))
                endPreference.setSummary(formatted + " " + getString(R.string.pref_downtime_next_day));

            endPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    RadialTimePickerDialog picker = new RadialTimePickerDialog();

                    String end = PreferenceHelper.getStringOr(context, "pref_downtime_end", "07:00");
                    if (!TextUtils.isEmpty(end)) {
                        String[] timeEnd = end.split(":");
                        picker.setStartTime(Integer.parseInt(timeEnd[0]), Integer.parseInt(timeEnd[1]));
                    }

                    picker.setOnTimeSetListener(new RadialTimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(RadialTimePickerDialog dialog, int hourOfDay,
                                      int minute) {
                            // The end time is saved in the same unpadded form as the start and
                            // defaults to "07:00" when unset.
                            PreferenceHelper.setString(context, "pref_downtime_end", hourOfDay + ":" + minute);
                            endPreference.setSummary(formatTime(hourOfDay + ":" + minute) + " " +
                                    getString(R.string.pref_downtime_next_day));
                        }
                    });
                    picker.show(getFragmentManager(), "end");
                    return false;
                }
            });
        }

        // Turning history off (checking the box) also clears all stored history, while unchecking
        // only resets the flag. In both cases the drawer is reloaded, which requires the host
        // activity to be a MainActivity.
        if (hasPreference("pref_history_disable")) {
            final CheckBoxPreference preference = (CheckBoxPreference) findPreferenceByKey("pref_history_disable");
            if (preference != null) {
                preference.setChecked(PreferenceHelper.getBoolean2(context, "pref_history_disable"));
                preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The new value is compared through its string form, so only a value
                        // printing as "true" counts as checked.
                        if (newValue.toString().equals(Boolean.TRUE.toString())) {
                            PreferenceHelper.setBoolean(context, "pref_history_disable", true);
                            HistoryDataSource dataSource = HistoryDataSource.getInstance(context);
                            dataSource.open();
                            dataSource.clear();
                            dataSource.close();
                        } else {
                            PreferenceHelper.setBoolean(context, "pref_history_disable", false);
                        }

                        ((MainActivity) getActivity()).reloadDrawer();

                        return true;
                    }
                });
            }
        }
    }

    /**
     * Empty input returns an empty string. Otherwise the hour and minute are set on the current
     * date's Calendar and formatted by TimeFormatUtils. For example, "23:0" becomes hour 23,
     * minute 0 of today.
     */
    private String formatTime(String time) {
        String returnString = "";
        if (!TextUtils.isEmpty(time)) {
            String[] split = time.split(":");
            int hourOfDay = Integer.parseInt(split[0]);
            int minute = Integer.parseInt(split[1]);

            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);

            returnString = TimeFormatUtils.formatTime(context, calendar.getTimeInMillis());
        }
        return returnString;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        setHasOptionsMenu(true);

        FloatingActionButton floatingActionButton = (FloatingActionButton) v.findViewById(R.id.button_floating_action);
        floatingActionButton.setVisibility(View.GONE);

        return v;
    }

    @Override
    public void onResume() {
        // The action bar title is set on every resume, not just once.
        super.onResume();

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.section_advanced));
    }

    /**
     * When nothing is stored, the default day set is "2" through "6".
     */
    private void initDowntimeDays() {
        if (hasPreference("pref_downtime_days")) {
            final MultiSelectListPreference preference = (MultiSelectListPreference) findPreferenceByKey("pref_downtime_days");

            List<String> defaults = new ArrayList<>();
            defaults.add("2");
            defaults.add("3");
            defaults.add("4");
            defaults.add("5");
            defaults.add("6");

            // preference is used here before the null check below, so this step relies on
            // hasPreference having found the key.
            preference.setValues(AppFlavor.getPreferences(context).getStringSet("pref_downtime_days",
                    new HashSet<>(defaults)));

            if (preference != null) {
                preference.setSummary(buildDaysSummary(AppFlavor.getPreferences(context).getStringSet("pref_downtime_days",
                        new HashSet<>(defaults))));
                preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The new set is written synchronously with commit before the summary is
                        // rebuilt from the same value.
                        AppFlavor.getPreferences(context)
                                .edit()
                                .putStringSet("pref_downtime_days", (Set<String>) newValue)
                                .commit();

                        preference.setSummary(buildDaysSummary((Set<String>) newValue));
                        return true;
                    }
                });
            }
        }
    }

    /**
     * The values are sorted as strings, which matches numeric order for single-digit days. Each
     * day d is shown as entry d-1 of the short-name array. For example, {"6","2","3"} becomes
     * indices 1, 2 and 5 joined by ", ", with the trailing ", " trimmed. An empty set yields "".
     */
    private String buildDaysSummary(Set<String> values) {
        MultiSelectListPreference preference = (MultiSelectListPreference) findPreferenceByKey("pref_downtime_days");
        List<String> downtimeDays = new ArrayList<>(values);
        Collections.sort(downtimeDays);

        String summary = "";
        for (String day : downtimeDays) {
            summary += getResources().getStringArray(R.array.pref_downtime_days_short_array)[Integer.parseInt(day) - 1] + ", ";
        }

        if (summary.endsWith(", ")) {
            summary = summary.substring(0, summary.length() - 2);
        }

        return summary;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The ad menu item is added after the default menu has been built.
        AdMenu.addMenuItem(getActivity(), menu);
    }
}
