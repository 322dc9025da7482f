/*
 * Sound settings screen. onCreate inflates the sound preferences and binds the ringtone, vibration
 * and haptic entries. onCreateView shows a floating button that broadcasts a test request.
 * onActivityResult stores the ringtone returned by the picker under the same key that
 * NotificationSoundHelper reads when it picks a notification sound.
 */
package com.tallatix.sound;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tallatix.R;
import com.tallatix.ads.AdMenu;
import com.tallatix.preference.BasePreferenceFragment;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.util.InfoBarUtils;

public class SoundPreferenceFragment extends BasePreferenceFragment {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		loadPreferences(R.xml.pref_sound);

		bindDisclaimerPreference(getActivity(), "pref_sound_notification",
				getString(R.string.pref_sound_notification_disclaimer));
		bindRingtonePreference("pref_sound_ringtone_uri");
		bindCheckBoxPreference("pref_sound_vibrate_notification");
		initVibratePatternPreference();
		bindCheckBoxPreference("pref_sound_vibrate_haptic");
	}

	private void initVibratePatternPreference() {
		// Both the key check and the null check guard the cast, so an inflated layout without the
		// vibration list is simply skipped.
		if (hasPreference("pref_sound_vibrate_patern")) {
			ListPreference preference = (ListPreference) getPreference("pref_sound_vibrate_patern");
			if (preference != null) {
				preference.setSummary(preference.getEntry());
				preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						// Stores the raw list value, which VibrationHelper.parsePattern reads when
						// asked for the "default" pattern; a stored "custom" makes it read the
						// custom comma list instead. The summary then shows the entry label for
						// the new value, and returning true lets the change stand.
						PreferenceHelper.setString(context, "pref_sound_vibrate_patern",
								newValue.toString());
						preference.setSummary(getEntryForValue((ListPreference) preference, newValue.toString()));
						return true;
					}
				});
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		InfoBarUtils.showInfoBar(getActivity(), "infobar_fragment_sound", getView(),
				getString(R.string.message_sound_summary));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		setHasOptionsMenu(true);

		FloatingActionButton actionButton = (FloatingActionButton) view
				.findViewById(R.id.button_floating_action);
		actionButton.setVisibility(View.VISIBLE);
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the same info-bar key as onStart, so the hint shown there is hidden once
				// the test has been tried.
				InfoBarUtils.hideInfoBar(SoundPreferenceFragment.this, "infobar_fragment_sound");

				Intent intent = new Intent("action_test_sound_vibration");
				context.sendBroadcast(intent);
			}
		});

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		AdMenu.addMenuItem(getActivity(), menu);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null && data.getExtras() != null) {

			// A null picked URI, the silent choice, is saved as an empty string. With that,
			// NotificationSoundHelper falls back to the system default notification sound, and
			// getRingtoneTitle shows the default title.
			final Uri ringtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

			String uriString = null;
			if (ringtoneUri != null) {
				uriString = ringtoneUri.toString();
			} else {
				uriString = "";
			}

			PreferenceHelper.setString(context, "pref_sound_ringtone_uri", uriString);
			// The summary is refreshed only after the value is stored, because getRingtoneTitle
			// reads it back from preferences.
			getPreference("pref_sound_ringtone_uri").setSummary(
					NotificationSoundHelper.getRingtoneTitle(context,
							"pref_sound_ringtone_uri"));

			RingtoneManager rm = new RingtoneManager(context);
			rm.stopPreviousRingtone();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
				getString(R.string.section_sound));
	}
}
