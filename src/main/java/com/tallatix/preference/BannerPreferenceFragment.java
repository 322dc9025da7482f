/*
 * Loads pref_banner, reads the slot from the intent (0 when absent) and titles the screen, then
 * rebinds the two switches and the max-lines list to that slot. Their change listeners replace the
 * ones loadPreferences attached, so changes go only to the slot values and not to the plain keys;
 * these bindings therefore have to follow loadPreferences, before which findPreference returns
 * null.
 */
package com.tallatix.preference;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.TwoStatePreference;

import com.tallatix.R;

/**
 * Banner appearance for one slot, chosen by the activity's "mode" extra: 0 the heads-up banners,
 * 1 the lock screen list. Values are stored with PreferenceHelper's slot setters, where
 * getSlotBoolean / getSlotInt read them.
 */
public class BannerPreferenceFragment extends BasePreferenceFragment {

	private int mode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadPreferences(R.xml.pref_banner);

		mode = getActivity().getIntent().getIntExtra("mode", 0);
		getActivity().setTitle(getString(mode == 1 ? R.string.pref_notification_appearance_lockscreen_title
				: R.string.pref_notification_appearance_headsup_title));

		bindSlotBoolean("pref_display_actions");
		bindSlotBoolean("pref_display_summary");

		final ListPreference maxLines = (ListPreference) findPreference("pref_notification_maxlines");
		// The slot's int is shown as the list's string value, with its entry as summary.
		maxLines.setValue(String.valueOf(PreferenceHelper.getSlotInt(context, mode, "pref_notification_maxlines")));
		maxLines.setSummary(maxLines.getEntry());
		maxLines.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				PreferenceHelper.setSlotInt(context, mode, "pref_notification_maxlines", Integer.parseInt(newValue.toString()));
				// The entry is looked up from newValue because the list takes the new value only
				// after this listener returns true.
				preference.setSummary(getEntryForValue(maxLines, newValue.toString()));
				return true;
			}
		});
	}

	private void bindSlotBoolean(final String key) {
		TwoStatePreference preference = (TwoStatePreference) findPreference(key);
		preference.setChecked(PreferenceHelper.getSlotBoolean(context, mode, key));
		preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				PreferenceHelper.setSlotBoolean(context, mode, key, (Boolean) newValue);
				return true;
			}
		});
	}
}
