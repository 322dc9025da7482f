/*
 * Lets the user attach a reminder to the notification in the "notification" extra, either through
 * a list dialog of seven options or, when the "custom_date" extra is set, straight through date
 * and time pickers. List positions 0 to 2 are wifi locations (home, work, out) and go to
 * handleLocationOption, while positions 3 to 6 are times and go to scheduleOption; the position
 * doubles as the option number, so addOptions must keep this order. A home or work reminder needs
 * a stored SSID, and if none is stored showWifiChooser lets the user pick one of the configured
 * networks and saves it in preferences. saveReminder opens the shared ReminderDataSource, writes
 * the row, shows a toast and closes it, and dismiss finishes the activity with a fade.
 */
package com.tallatix.reminder;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.doomonafireball.betterpickers.radialtimepicker.RadialTimePickerDialog;
import com.tallatix.NotificationData;
import com.tallatix.R;
import com.tallatix.network.NetworkUtils;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.system.DeviceHelper;
import com.tallatix.util.TimeFormatUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@SuppressLint("NewApi")
public abstract class ReminderDialogActivity extends FragmentActivity {

	/**
	 * Only changes the list dialog's title.
	 */
	private boolean editMode = false;
	private boolean customDate = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This fade-in pairs with the fade-out in dismiss.
		overridePendingTransition(android.R.anim.fade_in, 0);

		if (DeviceHelper.isLollipopOrLater())
			getWindow().setStatusBarColor(Color.TRANSPARENT);

		String notificationString = getIntent().getStringExtra("notification");
		final NotificationData notification = NotificationData.deserialize(notificationString);

		// If the extra is missing or does not deserialize, the activity closes at once.
		if (notification == null) {
			finish();
			return;
		}

		editMode = getIntent().getBooleanExtra("edit", false);
		customDate = getIntent().getBooleanExtra("custom_date", false);

		// Set before any save, so the serialized copy stored in the database carries the flag.
		notification.reminder = true;

		if (customDate) {

			pickDateTime(notification);

		} else {

			final AlertDialog.Builder builder = new AlertDialog.Builder(this);

			if (editMode)
				builder.setTitle(getString(R.string.reminder_edit));
			else
				builder.setTitle(getString(R.string.reminder_add));

			ListView list = new ListView(this);
			list.setDividerHeight(0);

			List<ReminderOption> options = new ArrayList<ReminderOption>();
			addOptions(options);

			final ReminderAdapter adapter = new ReminderAdapter(this, 0, options);
			list.setAdapter(adapter);
			list.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					ReminderOption option = adapter.getItem(position);

					// ReminderOption uses type 1 for time and 0 for location, the opposite of the
					// type values stored by ReminderDataSource.
					if (option.type == 1) {
						scheduleOption(position, notification);
					} else if (option.type == 0) {
						handleLocationOption(position, notification);
					}

				}
			});

			builder.setView(list);

			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the list closes the whole activity.
					dismiss();
				}
			});

			builder.create().show();

		}

	}

	private void scheduleOption(int option, final NotificationData notification) {

		// Option 6 saves nothing here; the picker callbacks save later.
		if (option == 6) {
			// date and time picker
			pickDateTime(notification);
			return;
		}

		Calendar cal = Calendar.getInstance();

		// Position 3 adds 30 minutes, 4 one hour and 5 one day to the current time; only positions
		// 3 to 6 reach this method.
		switch (option) {
			case 3:
				cal.add(Calendar.MINUTE, 30);
				break;

			case 4:
				cal.add(Calendar.HOUR, 1);
				break;

			case 5:
				cal.add(Calendar.DAY_OF_YEAR, 1);
				break;
		}

		saveReminder(0, notification, cal.getTime(), -1);
		dismiss();

	}

	/**
	 * Carries the chosen date from the date callback into the time callback.
	 */
	private class ReminderDateTime {
		int year;
		int month;
		int dayOfMonth;
		int hour;
		int minute;
	}

	private void pickDateTime(final NotificationData notification) {

		final ReminderDateTime d = new ReminderDateTime();
		org.joda.time.DateTime now = org.joda.time.DateTime.now();

		CalendarDatePickerDialog.OnDateSetListener listener;

		// date picker
		listener = new CalendarDatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(CalendarDatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {

				d.year = year;
				// The month arrives zero-based and goes straight into Calendar.MONTH, which is
				// also zero-based.
				d.month = monthOfYear;
				d.dayOfMonth = dayOfMonth;

				org.joda.time.DateTime now = org.joda.time.DateTime.now();

				// time picker
				RadialTimePickerDialog timePicker = RadialTimePickerDialog.newInstance(new RadialTimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(RadialTimePickerDialog timeDialog, int hourOfDay, int minute) {

						d.hour = hourOfDay;
						d.minute = minute;

						// Seconds and milliseconds are kept from the current time; picking 14:05
						// at 09:12:37 gives 14:05:37.
						Calendar scheduled = Calendar.getInstance();
						scheduled.set(Calendar.YEAR, d.year);
						scheduled.set(Calendar.MONTH, d.month);
						scheduled.set(Calendar.DATE, d.dayOfMonth);
						scheduled.set(Calendar.HOUR_OF_DAY, d.hour);
						scheduled.set(Calendar.MINUTE, d.minute);

						saveReminder(0, notification, scheduled.getTime(), -1);
						dismiss();

					}
				}, now.getHourOfDay() + 1, 0, DateFormat.is24HourFormat(ReminderDialogActivity.this));

				// The time picker opens only after a date is set, preset to the next full hour in
				// the device's 12 or 24 hour format.
				timePicker.show(getSupportFragmentManager(), "time_picker");

			}
		};

		// The date picker takes a zero-based month, hence the minus one when moving from the
		// org.joda.time.DateTime value.
		CalendarDatePickerDialog.newInstance(listener, now.getYear(), now.getMonthOfYear() - 1, now.getDayOfMonth() + 1).show(getSupportFragmentManager(), "date_picker");

	}

	/**
	 * The location argument is the list position (0 home, 1 work, 2 out), which is the same index
	 * addLocationReminder expects.
	 */
	private void handleLocationOption(final int location, final NotificationData notification) {

		switch (location) {
			case 0:
				// home

				String homeSsid = PreferenceHelper.getString2(this, "pref_reminder_location_home_ssid");
				// With an SSID already stored, the reminder is saved directly; otherwise the user
				// must first pick a network.
				if (!TextUtils.isEmpty(homeSsid)) {

					saveReminder(1, notification, null, 0);
					dismiss();

				} else {

					showWifiChooser(location, notification);

				}

				break;

			case 1:

				String workSsid = PreferenceHelper.getString2(this, "pref_reminder_location_work_ssid");
				if (!TextUtils.isEmpty(workSsid)) {

					saveReminder(1, notification, null, 1);
					dismiss();

				} else {

					showWifiChooser(location, notification);

				}

				break;

			case 2:

				// "Out" needs no SSID, so it saves immediately.
				saveReminder(1, notification, null, 2);
				dismiss();
				break;

		}
	}

	/**
	 * The order of the options here sets their list positions, and these must match the option
	 * numbers used by scheduleOption, handleLocationOption and describeOption.
	 */
	private void addOptions(final List<ReminderOption> options) {

		options.add(new ReminderOption(0, getString(R.string.reminder_location_home), describeOption(0)));
		options.add(new ReminderOption(0, getString(R.string.reminder_location_work), describeOption(1)));
		options.add(new ReminderOption(0, getString(R.string.reminder_location_out), describeOption(2)));
		options.add(new ReminderOption(1, getString(R.string.reminder_date_30min), describeOption(3)));
		options.add(new ReminderOption(1, getString(R.string.reminder_date_1hour), describeOption(4)));
		options.add(new ReminderOption(1, getString(R.string.reminder_date_tomorrow), describeOption(5)));
		options.add(new ReminderOption(1, getString(R.string.reminder_date_custom), describeOption(6)));

	}

	/**
	 * Type 0 uses scheduled and ignores location (passed as -1), while type 1 uses location and
	 * ignores scheduled (passed as null).
	 */
	private void saveReminder(int type, NotificationData notification, Date scheduled, int location) {

		ReminderDataSource datasource = ReminderDataSource.getInstance(this);
		// The shared data source is reopened for each save because close() at the end releases it.
		datasource.open();

		if (type == 0) {

			datasource.addTimedReminder(this, notification, scheduled);

			java.text.DateFormat dateFormat = DateFormat.getDateFormat(this);
			java.text.DateFormat timeFormat = DateFormat.getTimeFormat(this);

			String date = dateFormat.format(scheduled);
			String time = timeFormat.format(scheduled);

			// The toast shows the date and time in the device's locale format.
			Toast.makeText(this, getString(R.string.reminder_toast_date, date, time), Toast.LENGTH_LONG).show();

		} else if (type == 1) {

			datasource.addLocationReminder(this, notification, location);

			String locationLabel = LocationLabels.getLabel(this, location);

			Toast.makeText(this, getString(R.string.reminder_toast_location, locationLabel), Toast.LENGTH_LONG).show();

		}

		datasource.close();

	}

	private void showWifiChooser(final int location, final NotificationData notification) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Only locations 0 and 1 reach here, so the title always names home or work.
		String locationTitle = "";
		switch (location) {
			case 0:
				locationTitle = getString(R.string.reminder_location_home);
				break;

			case 1:
				locationTitle = getString(R.string.reminder_location_work);
				break;

		}

		builder.setTitle(getString(R.string.reminder_dialog_ssid, locationTitle));

		List<String> wifiConfigItems = NetworkUtils.getConfiguredSsids(this);

		// A null list is handled as wifi being off: the user is offered to enable it, and the
		// chooser is not reopened afterwards.
		if (wifiConfigItems == null) {

			AlertDialog.Builder wifiDialog = new AlertDialog.Builder(this);
			wifiDialog.setTitle(getString(R.string.reminder_dialog_wifi_disabled_title));

			wifiDialog.setMessage(getString(R.string.reminder_dialog_wifi_disabled_message));

			wifiDialog.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
					wifi.setWifiEnabled(true);
					Toast.makeText(ReminderDialogActivity.this, getString(R.string.reminder_dialog_wifi_enabled), Toast.LENGTH_SHORT).show();

				}
			});

			wifiDialog.setNegativeButton(android.R.string.cancel, new android.content.DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();

				}
			});

			wifiDialog.show();

		} else {

			String[] wifiConfigItemsA = wifiConfigItems.toArray(new String[wifiConfigItems.size()]);

			// The first network is preselected and no listener is set; the OK handler reads the
			// checked row from the list.
			builder.setSingleChoiceItems(wifiConfigItemsA, 0, null);
			builder.setPositiveButton(getString(android.R.string.ok), new android.content.DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					ListView list = ((AlertDialog) dialog).getListView();
					String ssid = (String) list.getAdapter().getItem(list.getCheckedItemPosition());

					switch (location) {
						case 0:
							PreferenceHelper.setString(ReminderDialogActivity.this, "pref_reminder_location_home_ssid", ssid);
							saveReminder(1, notification, null, 0);
							break;

						case 1:
							PreferenceHelper.setString(ReminderDialogActivity.this, "pref_reminder_location_work_ssid", ssid);
							saveReminder(1, notification, null, 1);
							break;

					}

					// The tutorial follows the save until its OK button sets the learned flag, and
					// that button also closes the activity.
					if (!PreferenceHelper.getBooleanOrFalse(ReminderDialogActivity.this, "reminder_wifi_learned")) {

						// the wifi tutorial is shown until it has been confirmed once

						AlertDialog.Builder tutorialDialog = new AlertDialog.Builder(ReminderDialogActivity.this);

						tutorialDialog.setTitle(getString(R.string.reminder_dialog_wifi_tutorial_title));
						tutorialDialog.setMessage(getString(R.string.reminder_dialog_wifi_tutorial_message));

						tutorialDialog.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								dismiss();
								PreferenceHelper.setBoolean(ReminderDialogActivity.this, "reminder_wifi_learned", true);

							}
						});

						tutorialDialog.show();

					}

				}
			});

			builder.setNegativeButton(getString(android.R.string.cancel), null);

			// only dismiss on outside dialog touch if wifi location has already
			// been learned

			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {

					// Before the tutorial has been confirmed, cancelling leaves the activity open.
					if (PreferenceHelper.getBooleanOrFalse(ReminderDialogActivity.this, "reminder_wifi_learned")) {
						dismiss();
					}

				}
			});

			final AlertDialog wifiDialog = builder.create();

			// Any dismissal, including OK and the cancel button, closes the activity only once the
			// learned flag is set; on the first pick the activity stays open so the tutorial can
			// show.
			wifiDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					if (PreferenceHelper.getBooleanOrFalse(ReminderDialogActivity.this, "reminder_wifi_learned")) {
						dismiss();
					}
				}
			});

			wifiDialog.show();

		}

	}

	private void dismiss() {
		// Finishing before overriding the transition makes the fade-out apply to this exit.
		finish();
		overridePendingTransition(0, android.R.anim.fade_out);
	}

	/* keeps the screen on and shows the activity above the lock screen */
	@Override
	public void onAttachedToWindow() {
		// Keeps the screen on, turns it on, and shows the dialog above the lock screen.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		super.onAttachedToWindow();
	}

	/**
	 * Builds the subtitle for each option: the stored SSID for home and work, which may be empty
	 * or null, and a preview time for positions 3 to 5. The preview is computed when the list is
	 * built, so if the user waits before choosing, the saved time is later than the one shown.
	 */
	private String describeOption(int option) {

		String info = "";
		Calendar cal = Calendar.getInstance();

		switch (option) {
			case 0:
				info = PreferenceHelper.getString2(this, "pref_reminder_location_home_ssid");
				break;

			case 1:
				info = PreferenceHelper.getString2(this, "pref_reminder_location_work_ssid");
				break;

			case 2:
				info = "";
				break;

			case 3:
				cal.add(Calendar.MINUTE, 30);
				info = TimeFormatUtils.formatTime(this, cal.getTime().getTime());
				break;

			case 4:
				// Sixty minutes here matches the one-hour add in scheduleOption.
				cal.add(Calendar.MINUTE, 60);
				info = TimeFormatUtils.formatTime(this, cal.getTime().getTime());
				break;

			case 5:
				cal.add(Calendar.DAY_OF_MONTH, 1);
				info = TimeFormatUtils.formatTime(this, cal.getTime().getTime());
				break;

			case 6:
				// date and time picker
				info = "";
				break;
		}

		return info;
	}

	/**
	 * A type of 0 marks a location option and 1 marks a time option.
	 */
	private class ReminderOption {

		String title;
		String info;
		int type;

		ReminderOption(int type, String title, String info) {
			this.title = title;
			this.info = info;
			this.type = type;
		}

	}

	private class ReminderAdapter extends ArrayAdapter<ReminderOption> {

		public ReminderAdapter(Context context, int textViewResourceId, List<ReminderOption> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = LayoutInflater.from(ReminderDialogActivity.this);

			// A new row is inflated on every call, and convertView is not reused.
			View row = inflater.inflate(R.layout.dialog_reminder_item, null);
			TextView title = (TextView) row.findViewById(R.id.dialog_reminder_item_title);
			TextView info = (TextView) row.findViewById(R.id.dialog_reminder_item_info);

			title.setText(getItem(position).title);
			info.setText(getItem(position).info);

			return row;

		}

	}

}
