package com.tallatix.history;

import android.support.v7.app.AppCompatActivity;

import com.tallatix.NotificationData;
import com.tallatix.R;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.reminder.ReminderFragment;
import com.tallatix.system.DeviceHelper;
import com.tallatix.util.InfoBarUtils;

import java.util.List;

/**
 * The history section: the stored reminders, then the recorded notifications, newest first. With
 * history turned off (pref_history_disable) only the reminders are listed, as the drawer title
 * says. Tapping a recorded notification opens its app.
 */
public class HistoryFragment extends ReminderFragment {

	@Override
	public void onStart() {
		super.onStart();
		InfoBarUtils.showInfoBar(getActivity(), "infobar_fragment_history", getView(),
				getString(R.string.message_history_summary));
	}

	@Override
	public void onResume() {
		super.onResume();
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(historyEnabled()
				? R.string.section_history : R.string.reminders_title));
	}

	/**
	 * Read on every call, so turning history off takes effect at the next resume and load.
	 */
	private boolean historyEnabled() {
		return !PreferenceHelper.getBoolean2(context, "pref_history_disable");
	}

	@Override
	protected List<NotificationData> loadNotifications() {
		// Reminders come first; super's list is extended in place, so it has to be mutable.
		List<NotificationData> notifications = super.loadNotifications();
		if (historyEnabled()) {
			HistoryDataSource dataSource = HistoryDataSource.getInstance(context);
			// Opened and closed around each load; close() closes the helper of the shared
			// instance.
			dataSource.open();
			notifications.addAll(dataSource.getAllNotifications());
			dataSource.close();
		}
		return notifications;
	}

	@Override
	protected void onNotificationClick(NotificationData notification) {
		// Reminders keep ReminderFragment's handling; other rows only launch their app by package
		// name.
		if (notification.reminder) {
			super.onNotificationClick(notification);
		} else {
			DeviceHelper.launchApp(context, notification.packageName);
		}
	}
}
