/*
 * Shows the stored reminders from ReminderDataSource as rows of an ArrayAdapter and lets the user
 * remove them. onCreateView builds the list and the adapter and keeps the activity in context.
 * onResume runs after it and refills the adapter from the data source each time the fragment comes
 * back. A tap opens a confirmation dialog whose positive button broadcasts the removal and drops
 * the row from the adapter at once.
 */
package com.tallatix.reminder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tallatix.NotificationData;
import com.tallatix.R;
import com.tallatix.system.DeviceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored reminders; tapping one offers to remove it, which ReminderReceiver does together
 * with cancelling its alarm.
 */
public class ReminderFragment extends Fragment {

	/**
	 * Set in onCreateView and used afterwards by the adapter, the loader and the dialog; it stays
	 * null until the view is first created.
	 */
	protected Context context;
	private ArrayAdapter<NotificationData> adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		context = getActivity();
		View view = inflater.inflate(R.layout.fragment_history, container, false);
		ListView listView = (ListView) view.findViewById(android.R.id.list);
		listView.setEmptyView(view.findViewById(android.R.id.empty));

		adapter = new ArrayAdapter<NotificationData>(context, R.layout.item_history) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses a recycled row when the list offers one, so rows are inflated only while
				// the list fills up.
				View row = convertView != null ? convertView
						: LayoutInflater.from(context).inflate(R.layout.item_history, parent, false);
				NotificationData notification = getItem(position);
				((ImageView) row.findViewById(R.id.history_item_icon))
						.setImageDrawable(DeviceHelper.getAppIcon(context, notification.packageName));
				((TextView) row.findViewById(R.id.history_item_title)).setText(notification.titleText);
				((TextView) row.findViewById(R.id.history_item_text)).setText(notification.messageText);
				// A reminder shows when or where it is due, a recorded notification when it came.
				((TextView) row.findViewById(R.id.history_item_info)).setText(notification.reminder
						? notification.reminderInfo : DateUtils.getRelativeTimeSpanString(notification.when));
				return row;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list has no header rows, so the click position indexes the adapter directly.
				onNotificationClick(adapter.getItem(position));
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(getString(R.string.reminders_title));
		// Clearing first keeps each resume from appending a second copy of the reminders.
		adapter.clear();
		adapter.addAll(loadNotifications());
	}

	/**
	 * Opens the data source, turns each stored entry into its NotificationData in the order
	 * getAllReminders returns them, and closes it again; with no reminders the list is empty and
	 * the empty view shows.
	 */
	protected List<NotificationData> loadNotifications() {
		List<NotificationData> notifications = new ArrayList<NotificationData>();
		ReminderDataSource dataSource = ReminderDataSource.getInstance(context);
		dataSource.open();
		for (ReminderEntry entry : dataSource.getAllReminders()) {
			notifications.add(entry.getNotification());
		}
		dataSource.close();
		return notifications;
	}

	protected void onNotificationClick(final NotificationData notification) {
		new AlertDialog.Builder(context)
				.setTitle(notification.titleText)
				.setMessage(R.string.reminder_remove_message)
				.setPositiveButton(R.string.reminder_remove, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The reminder travels in its serialized form under the extra
						// "notification"; the row is removed locally right away, without waiting
						// for the broadcast to be handled.
						Intent intent = new Intent("com.tallatix.REMINDER_REMOVED");
						intent.putExtra("notification", notification.serialize());
						context.sendBroadcast(intent);
						adapter.remove(notification);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
