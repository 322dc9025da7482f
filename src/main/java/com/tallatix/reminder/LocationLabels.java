package com.tallatix.reminder;

import android.content.Context;

import com.tallatix.R;

/**
 * Names of the reminder places: 0 home, 1 work, 2 out (leaving the Wi-Fi network).
 */
public class LocationLabels {

	/** An unknown location gives "". */
	public static String getLabel(Context context, int location) {
		// These codes must match the location numbers ReminderDialogActivity passes to
		// saveReminder and addLocationReminder.
		switch (location) {
			case 0:
				return context.getString(R.string.reminder_location_home);
			case 1:
				return context.getString(R.string.reminder_location_work);
			case 2:
				return context.getString(R.string.reminder_location_out);
			default:
				return "";
		}
	}
}
