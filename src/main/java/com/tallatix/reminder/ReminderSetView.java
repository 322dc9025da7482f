/*
 * Offers a list of reminder choices for one notification and stores the chosen reminder through
 * ReminderDataSource. The list has three location choices (home, work, out) and then four timed
 * ones (30 minutes, one hour, tomorrow, custom). The constructor builds the list, and
 * setNotification must be called before a row is clicked, since clicks pass the stored
 * notification on. A click is routed by the row's type and list position. Choosing home or work
 * with no pinned SSID swaps the list for the configured Wi-Fi networks, or for a prompt to turn
 * Wi-Fi on. Each finished choice ends in notifyClose.
 */
package com.tallatix.reminder;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tallatix.NotificationData;
import com.tallatix.R;
import com.tallatix.lockscreen.LockscreenDialogView;
import com.tallatix.network.NetworkUtils;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.util.InfoBarUtils;
import com.tallatix.util.TimeFormatUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ReminderSetView extends LinearLayout {
	
	private Context context;
	private NotificationData notification;
	private CloseListener onCloseListener;
	private CustomDateListener customDateListener;
	private boolean initialized = false;
	/**
	 * Where the confirmation info bar is shown; set by the host through setInfoBarParentView and
	 * handed to InfoBarUtils as is.
	 */
	private View infoBarParentView;
	/**
	 * Optional; when set, its title changes as this view switches to the Wi-Fi network choices or
	 * the Wi-Fi prompt.
	 */
	private LockscreenDialogView lockscreenDialogView;
	
	public interface CloseListener {
        public void onClose();
    }
	
	/**
	 * Told when the custom row is picked; this view stores nothing for that row and only closes.
	 */
	public interface CustomDateListener {
        public void onCustomDateSelected();
    }
	
	public CloseListener getOnCloseListener() {
		return onCloseListener;
	}
	
	public void setOnCloseListener(CloseListener onCloseListener) {
		this.onCloseListener = onCloseListener;
	}
	
	public void setOnCustomDateListener(CustomDateListener customDateListener) {
		this.customDateListener = customDateListener;
	}

	public ReminderSetView(Context context) {
		this(context, null);
	}
	
	public ReminderSetView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// The options are built here, so their info text (pinned SSIDs, times) reflects the moment
		// of construction.
		initList();
	}
	
	private void initList() {
		ListView list = new ListView(context);
		addView(list, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		list.setDividerHeight(0);
		List<ReminderOption> options = new ArrayList<ReminderOption>();
		addDefaultOptions(options);
		// Resource id 0 is passed because getView inflates its own row layout.
		OptionAdapter adapter = new OptionAdapter(context, 0, options);
		list.setAdapter(adapter);
	}
	
	/**
	 * Must be called before any row is clicked, because the click handlers read this field.
	 */
	public void setNotification(NotificationData notificationData) {
		notification = notificationData;
	}
	
	private void onTimedOptionSelected(int position, NotificationData notification) {
		// Position 6 is the custom row: the choice passes to the host and nothing is stored here.
		if (position == 6) {
			if (customDateListener != null) customDateListener.onCustomDateSelected();
			notifyClose();
			return;
		} else {
			Calendar calendar = Calendar.getInstance();
			// Time counts from the click, not from when the list was built: a list built at 14:00
			// shows 14:30 on the 30-minute row, but a click at 14:10 stores 14:40.
			switch (position) {
				case 3:
					calendar.add(Calendar.MINUTE, 30);
					break;
				case 4:
					calendar.add(Calendar.HOUR, 1);
					break;
				case 5:
					calendar.add(Calendar.DAY_OF_YEAR, 1);
					break;
				// Any other position keeps the current time, so the reminder would be stored for
				// now.
				default:
					break;
			}
			// A timed reminder carries no location, hence locationId -1.
			scheduleReminder(0, notification, calendar.getTime(), -1);
			notifyClose();
		}
	}
	
	private void onLocationOptionSelected(int position, NotificationData notification) {
		// Positions map straight to location ids 0 home, 1 work and 2 out, matching the order in
		// addDefaultOptions.
		switch (position) {
			case 0:
				String ssidHome = PreferenceHelper.getString2(context, "pref_reminder_location_home_ssid");
				// A pinned SSID means the place is already known, so the reminder is stored at
				// once; otherwise the user first picks the network.
				if (!TextUtils.isEmpty(ssidHome)) {
					scheduleReminder(1, notification, null, 0);
					notifyClose();
				} else {
					showWifiNetworks(position, notification);
				}
				break;
			case 1:
				String ssidWork = PreferenceHelper.getString2(context, "pref_reminder_location_work_ssid");
				if (!TextUtils.isEmpty(ssidWork)) {
					scheduleReminder(1, notification, null, 1);
					notifyClose();
				} else {
					showWifiNetworks(position, notification);
				}
				break;
			case 2:
				// Out needs no network, so it is stored directly.
				scheduleReminder(1, notification, null, 2);
				notifyClose();
				break;
			default:
				break;
		}
	}
	
	private void notifyClose() {
		if (onCloseListener != null) onCloseListener.onClose();
	}
	
	private class OptionAdapter extends ArrayAdapter<ReminderOption> {
		
		/**
		 * True only for the adapter built by showWifiNetworks; a click then pins the clicked SSID
		 * instead of routing by option.
		 */
		private boolean selectingSsid = false;
		/**
		 * The location id (0 home, 1 work) that the pinned SSID is saved for; set together with
		 * selectingSsid.
		 */
		private int selectedLocation = 0;
		
		public OptionAdapter(Context context, int textViewResourceId, List<ReminderOption> options) {
			super(context, textViewResourceId, options);
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);
            // Each call inflates a fresh row whose click listener captures this position.
            View view = inflater.inflate(R.layout.dialog_reminder_item, null);
            view.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (selectingSsid) {
						switch (selectedLocation) {
							case 0:
								// The row title is the SSID, saved as the home network before the
								// reminder is stored, so later home choices skip the network list.
								PreferenceHelper.setString(context, "pref_reminder_location_home_ssid", getItem(position).title);
								scheduleReminder(1, notification, null, 0);
								break;
							case 1:
								PreferenceHelper.setString(context, "pref_reminder_location_work_ssid", getItem(position).title);
								scheduleReminder(1, notification, null, 1);
							default:
								break;
						}
						notifyClose();
					} else {
						ReminderOption reminderOption = getItem(position);
						// Type 1 rows sit at positions 3 to 6 and type 0 rows at 0 to 2, so the
						// position alone tells each handler which choice was made.
						if (reminderOption.type == 1) {
							onTimedOptionSelected(position, notification);
						} else if (reminderOption.type == 0) {
							onLocationOptionSelected(position, notification);
						}
					}
				}
			});
            TextView title = (TextView) view.findViewById(R.id.dialog_reminder_item_title);
            TextView info = (TextView) view.findViewById(R.id.dialog_reminder_item_info);
            title.setText(getItem(position).title);
            info.setText(getItem(position).info);
            
			return view;
		}
	}
	
	/**
	 * One list row; info is null for SSID rows.
	 */
	private static class ReminderOption {
		String title;
		String info;
		// 0 = location option, 1 = timed option
		int type;
		ReminderOption (int type, String title, String info) {
			this.title = title;
			this.info = info;
			this.type = type;
		}
	}
	
	private void addDefaultOptions(List<ReminderOption> options) {
		options.add(new ReminderOption(0, context.getString(R.string.reminder_location_home), describeOption(0)));
		options.add(new ReminderOption(0, context.getString(R.string.reminder_location_work), describeOption(1)));
		options.add(new ReminderOption(0, context.getString(R.string.reminder_location_out), describeOption(2)));
		options.add(new ReminderOption(1, context.getString(R.string.reminder_date_30min), describeOption(3)));
		options.add(new ReminderOption(1, context.getString(R.string.reminder_date_1hour), describeOption(4)));
		options.add(new ReminderOption(1, context.getString(R.string.reminder_date_tomorrow), describeOption(5)));
		options.add(new ReminderOption(1, context.getString(R.string.reminder_date_custom), describeOption(6)));
	}
	
	/**
	 * SSID rows get type 0 but are only clicked while selectingSsid is set, so their type never
	 * routes a click.
	 */
	private void addSsidOptions(List<ReminderOption> options, String[] ssids) {
		for (String ssid : ssids) {
			options.add(new ReminderOption(0, ssid, null));
		}
	}

	/**
	 * position is the location id (0 home, 1 work); it picks the title and is carried into the new
	 * adapter.
	 */
	private void showWifiNetworks(int position, NotificationData notification) {
		String locationName = "";
		switch (position) {
			case 0:
				locationName = context.getString(R.string.reminder_location_home);
				break;
			case 1:
				locationName = context.getString(R.string.reminder_location_work);
				break;
			default:
				break;
		}
        if (lockscreenDialogView != null) lockscreenDialogView.setTitle(context.getString(R.string.reminder_dialog_ssid, locationName));
		// A null list leads to the prompt to turn Wi-Fi on; a non-null list, even an empty one,
		// replaces the options with one row per SSID.
		List<String> ssids = NetworkUtils.getConfiguredSsids(context);
		if (ssids != null) {
			String[] ssidsArray = ssids.toArray(new String[ssids.size()]);
			ListView list = new ListView(context);
			// The default options are dropped, so this view now holds only the SSID list.
			removeAllViews();
			addView(list, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			list.setDividerHeight(0);
			List<ReminderOption> options = new ArrayList<ReminderOption>();
			addSsidOptions(options, ssidsArray);
			OptionAdapter adapter = new OptionAdapter(context, 0, options);
			adapter.selectingSsid = true;
			adapter.selectedLocation = position;
			list.setAdapter(adapter);
		} else {
			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.view_reminderset_wifi_enable, null);
			removeAllViews();
			if (lockscreenDialogView != null) lockscreenDialogView.setTitle(context.getString(R.string.reminder_dialog_wifi_disabled_title));
			view.findViewById(R.id.button_yes).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Closes first, then turns Wi-Fi on and reports it in the info bar; no
					// reminder is stored on this path.
					notifyClose();
					((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
					InfoBarUtils.showInfoBar(ReminderSetView.this.context, "reminder", ReminderSetView.this.infoBarParentView, context.getString(R.string.reminder_dialog_wifi_enabled), 5000);
				}
			});
			view.findViewById(R.id.button_no).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					notifyClose();
				}
			});
			addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}

	/**
	 * Builds the info text under each default row: the pinned SSID for home and work, a formatted
	 * time for the three fixed timed rows, and empty text for out and custom.
	 */
	private String describeOption(int position) {
		String pinnedSsid = "";
		Calendar calendar = Calendar.getInstance();
		switch (position) {
			case 0:
				pinnedSsid = PreferenceHelper.getString2(context, "pref_reminder_location_home_ssid");
				return pinnedSsid;
			case 1:
				pinnedSsid = PreferenceHelper.getString2(context, "pref_reminder_location_work_ssid");
				return pinnedSsid;
			case 2:
				return "";
			case 3:
				calendar.add(Calendar.MINUTE, 30);
				return TimeFormatUtils.formatTime(context, calendar.getTime().getTime());
			case 4:
				calendar.add(Calendar.MINUTE, 60);
				return TimeFormatUtils.formatTime(context, calendar.getTime().getTime());
			case 5:
				calendar.add(Calendar.DAY_OF_MONTH, 1);
				return TimeFormatUtils.formatTime(context, calendar.getTime().getTime());
			default:
				return "";
		}
	}
	
	public void setInfoBarParentView(View view) {
		this.infoBarParentView = view;
	}
	
	public void setLockscreenDialogView(LockscreenDialogView lockscreenDialogView) {
		this.lockscreenDialogView = lockscreenDialogView;
	}
	
	// type 0 stores a timed reminder at the given date, type 1 a location reminder for locationId
	private void scheduleReminder(int type, NotificationData notification, Date date, int locationId) {
		// Storage is opened for this one write and closed after it. For type 0, date must be
		// non-null, since it is formatted for the info bar.
		ReminderDataSource remindersStorage = ReminderDataSource.getInstance(context); 
        remindersStorage.open();
        if (type == 0) {
            remindersStorage.addTimedReminder(context, notification, date);
            InfoBarUtils.showInfoBar(context, "reminder", infoBarParentView, context.getString(R.string.reminder_toast_date, DateFormat.getDateFormat(context).format(date), DateFormat.getTimeFormat(context).format(date)), 5000);
        } else if (type == 1) {
            remindersStorage.addLocationReminder(context, notification, locationId);
            // LocationLabels turns the location id into the place name shown in the confirmation.
            InfoBarUtils.showInfoBar(context, "reminder", infoBarParentView, context.getString(R.string.reminder_toast_location, LocationLabels.getLabel(context, locationId)), 5000);
        }
        remindersStorage.close();
	}
}
