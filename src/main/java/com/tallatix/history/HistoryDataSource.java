package com.tallatix.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.tallatix.NotificationData;
import com.tallatix.db.NotificationDbHelper;
import com.tallatix.preference.PreferenceHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Shared access to the "recent_notifications" table, which holds the last version of each
 * notification (one row per notification key), like ReminderDataSource does for reminders.
 */
public class HistoryDataSource {

	private Context context;
	private NotificationDbHelper helper;
	private SQLiteDatabase database;

	private static HistoryDataSource instance;

	public HistoryDataSource(Context context) {
		// The application context, so the shared instance does not keep an activity alive.
		this.context = context.getApplicationContext();
		helper = new NotificationDbHelper(context);
	}

	/**
	 * The first caller's context creates the instance; later calls return it and ignore their
	 * context.
	 */
	public static HistoryDataSource getInstance(Context context) {
		if (instance == null) {
			instance = new HistoryDataSource(context);
		}
		return instance;
	}

	/**
	 * Must run before addNotification, getAllNotifications and clear, which all use database.
	 */
	public void open() throws SQLException {
		database = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
	}

	/**
	 * Records the notification; a newer post with the same key replaces the row. Nothing is
	 * recorded while history is turned off (pref_history_disable).
	 */
	public void addNotification(NotificationData notification) {
		if (PreferenceHelper.getBoolean2(context, "pref_history_disable")) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("key", notification.getKey());
		values.put("notification", notification.serialize());
		// Milliseconds since the epoch; getAllNotifications sorts on it, newest first.
		values.put("date_added", new Date().getTime());
		// Insert-or-replace: a row that conflicts with this one is deleted first, so the newer
		// post with its new date wins.
		database.replace("recent_notifications", null, values);
	}

	/** Newest first. */
	public List<NotificationData> getAllNotifications() {
		List<NotificationData> notifications = new ArrayList<NotificationData>();
		Cursor c = database.query("recent_notifications", new String[] { "notification" }, null, null, null, null,
				"date_added DESC");
		while (c.moveToNext()) {
			notifications.add(NotificationData.deserialize(c.getString(0)));
		}
		c.close();
		return notifications;
	}

	public void clear() {
		database.delete("recent_notifications", null, null);
	}

}
