package com.tallatix.reminder;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tallatix.R;
import com.tallatix.preference.BasePreferenceFragment;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.sound.NotificationSoundHelper;

/**
 * Reminder settings: the sound and vibration of a firing reminder, and the Wi-Fi networks of the
 * home and work places.
 */
public class ReminderPreferenceFragment extends BasePreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preferences must be loaded first, because the bind and refresh calls below look them
		// up by key.
		loadPreferences(R.xml.pref_reminder);
		getActivity().setTitle(getString(R.string.reminders_title));

		bindRingtonePreference("pref_reminder_ringtone_uri");
		// Summaries are filled from the stored values, including the SSIDs saved by the reminder
		// dialog.
		refreshSummary("pref_reminder_vibrate_pattern");
		refreshSummary("pref_reminder_location_home_ssid");
		refreshSummary("pref_reminder_location_work_ssid");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// Plays the sound and vibration of a reminder as set here.
		FloatingActionButton actionButton = (FloatingActionButton) view.findViewById(R.id.button_floating_action);
		actionButton.setVisibility(View.VISIBLE);
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This action string must match the one the receiver of the test sound listens
				// for.
				context.sendBroadcast(new Intent("action_test_reminder_sound_vibration"));
			}
		});
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// As in the sound settings: a cancel changes nothing, "silent" (no uri) is stored as "",
		// which plays the system default.
		if (data != null && data.getExtras() != null) {
			Uri ringtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			PreferenceHelper.setString(context, "pref_reminder_ringtone_uri", ringtoneUri != null ? ringtoneUri.toString() : "");
			// The summary is rebuilt from the value just stored, so it shows the default title
			// after "silent".
			findPreference("pref_reminder_ringtone_uri").setSummary(
					NotificationSoundHelper.getRingtoneTitle(context, "pref_reminder_ringtone_uri"));
		}
	}
}
