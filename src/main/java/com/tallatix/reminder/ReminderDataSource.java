/*
 * Stores reminders as rows of a "reminders" SQLite table through one shared instance, and tells
 * registered listeners when reminders are added or deleted. Callers get the instance, call open()
 * to obtain the writable database before any query or write, and call close() when done. Each row
 * holds the serialized NotificationData, a type (0 for a timed reminder, 1 for a wifi reminder),
 * an execution date or an SSID, and a fired flag. readEntry turns a row back into a ReminderEntry,
 * and each add, markFired and delete ends by logging the whole table.
 */
package com.tallatix.reminder;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.tallatix.NotificationData;
import com.tallatix.db.NotificationDbHelper;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.util.TimeFormatUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReminderDataSource {

	/**
	 * Opened and closed through open() and close(); the database field comes from its
	 * getWritableDatabase.
	 */
	private NotificationDbHelper helper;
	/**
	 * Null until open() is first called, and every query and write below goes through it.
	 */
	private SQLiteDatabase database;

	/**
	 * Created on the first getInstance call and then reused, so contexts passed to later calls are
	 * ignored.
	 */
	private static ReminderDataSource instance;

	/**
	 * readEntry reads by position (1 notification, 3 execution_date, 4 type, 5 ssid, 6 fired), so
	 * reordering this array breaks it.
	 */
	private String[] columns = { "key", "notification", "date_added", "execution_date", "type", "ssid", "fired" };

	/**
	 * Notified in registration order by the two add methods and deleteReminder; markFired and
	 * deleteAll notify nobody.
	 */
	private List<ReminderListener> listeners = new ArrayList<ReminderListener>();

	public ReminderDataSource(Context context) {
		helper = new NotificationDbHelper(context);
	}

	public static ReminderDataSource getInstance(Context context) {
		if (instance == null) {
			instance = new ReminderDataSource(context);
		}
		return instance;
	}

	/**
	 * Must run before any other database call here, and it may throw SQLException.
	 */
	public void open() throws SQLException {
		database = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
	}

	// adding a reminder for a specific date and time
	public void addTimedReminder(Context context, NotificationData notification, Date executionDate) {

		// Set before serializing, so the stored copy carries the formatted reminder time.
		notification.reminderInfo = TimeFormatUtils.formatTime(context, executionDate.getTime());
		String serialized = notification.serialize();

		ContentValues values = new ContentValues();

		// The key is getKey() followed by when, wrapped in quotes by sqlEscapeString; getKey "abc"
		// with when 100 is stored as 'abc100'. markFired and deleteReminder escape their argument
		// the same way, so callers pass the unquoted text.
		values.put("key", DatabaseUtils.sqlEscapeString(notification.getKey() + notification.when));
		values.put("notification", serialized);
		values.put("date_added", new Date().getTime());
		values.put("execution_date", executionDate.getTime());
		values.put("type", 0);
		values.put("fired", 0);
		// replace inserts the row, and it overwrites an existing row only if the row breaks a
		// unique constraint in the table's schema.
		database.replace("reminders", null, values);

		// Only timed reminders send this broadcast; location reminders send none.
		Intent intent = new Intent("com.tallatix.REMINDER_ADDED");
		intent.putExtra("notification", serialized);
		intent.putExtra("execution_date", executionDate.getTime());
		context.sendBroadcast(intent);

		Log.d("ReminderDataSource", "Adding reminder for " + notification.getKey() + notification.when + " at " + executionDate);

		logAll();

		for (ReminderListener l : listeners) {
			// The entry handed to listeners is built from the arguments, with type 0 and not
			// fired, and is not read back from the table.
			l.onReminderAdded(new ReminderEntry(0, notification, executionDate, null, false));
		}

	}

	// adding a reminder on a specific wifi location
	public void addLocationReminder(Context context, NotificationData notification, int location) {

		String ssid = null;

		// Location 0 uses the stored home SSID and 1 the stored work SSID, while 2 uses the
		// literal "out"; any other value stores a null ssid.
		if (location == 0) {
			ssid = PreferenceHelper.getString2(context, "pref_reminder_location_home_ssid");
		} else if (location == 1) {
			ssid = PreferenceHelper.getString2(context, "pref_reminder_location_work_ssid");
		} else if (location == 2) {
			ssid = "out";
		}

		notification.reminderInfo = LocationLabels.getLabel(context, location);
		String serialized = notification.serialize();

		ContentValues values = new ContentValues();

		values.put("key", DatabaseUtils.sqlEscapeString(notification.getKey() + notification.when));
		values.put("notification", serialized);
		values.put("date_added", new Date().getTime());
		// Location rows leave execution_date unset.
		values.put("type", 1);
		values.put("ssid", ssid);
		values.put("fired", 0);
		database.replace("reminders", null, values);

		Log.d("ReminderDataSource", "Adding reminder for " + notification.getKey() + notification.when + " on " + ssid);

		logAll();

		for (ReminderListener l : listeners) {
			l.onReminderAdded(new ReminderEntry(1, notification, null, ssid, false));
		}

	}

	// marks a reminder as "fired"
	public void markFired(String key) {

		ContentValues values = new ContentValues();
		values.put("fired", "1");

		String[] whereArgs = new String[1];
		// Escaped the same way as the stored key, so an unquoted key matches its row.
		whereArgs[0] = DatabaseUtils.sqlEscapeString(key);

		database.update("reminders", values, "key=?", whereArgs);

		Log.d("ReminderDataSource", "Marking reminder as fired with key : " + key);

		logAll();

	}

	// returns the amount of reminders in db
	public int getCount() {

		// Counts every row; the sort order has no effect on the count.
		Cursor c = database.query("reminders", columns, null, null, null, null, "date_added ASC");
		int count = c.getCount();
		c.close();

		return count;

	}

	// removes reminder from db by key
	public void deleteReminder(String key) {

		database.delete("reminders", "key = ?", new String[] { DatabaseUtils.sqlEscapeString(key) });

		for (ReminderListener l : listeners) {
			l.onReminderDeleted(key);
		}

		Log.d("ReminderDataSource", "Deleting reminder with key : " + key);
		logAll();

	}

	// returns a list of all reminders
	public List<ReminderEntry> getAllReminders() {

		List<ReminderEntry> reminders = new ArrayList<ReminderEntry>();
		Cursor c = database.query("reminders", columns, null, null, null, null, "date_added ASC");

		c.moveToFirst();

		// Walks positions 0 to count minus 1, so an empty table gives an empty list.
		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			reminders.add(readEntry(c));
		}

		c.close();

		return reminders;

	}

	/**
	 * Get list of reminder entries by type (timed / location) and fired flag.
	 */
	public List<ReminderEntry> getByTypeAndFired(int type, boolean fired) {

		int f = fired ? 1 : 0;

		List<ReminderEntry> reminders = new ArrayList<ReminderEntry>();
		// The arguments are ints, so only numbers reach this where clause; the newest additions
		// come first.
		Cursor c = database.query("reminders", columns, "type = " + type + " AND fired = " + f, null, null, null, "date_added DESC");

		c.moveToFirst();

		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			reminders.add(readEntry(c));
		}

		c.close();

		return reminders;

	}

	/**
	 * Get list of reminder entries on fired flag.
	 */
	public List<ReminderEntry> getByFired(boolean fired) {

		int f = fired ? 1 : 0;

		List<ReminderEntry> reminders = new ArrayList<ReminderEntry>();
		// Newest first, covering both timed and location rows.
		Cursor c = database.query("reminders", columns, "fired = " + f, null, null, null, "date_added DESC");

		c.moveToFirst();

		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			reminders.add(readEntry(c));
		}

		c.close();

		return reminders;

	}

	/**
	 * Get list of reminder entries by ssid (reminder must be on wifi type)
	 */
	public List<ReminderEntry> getBySsid(String ssid) {

		List<ReminderEntry> reminders = new ArrayList<ReminderEntry>();
		// String.valueOf turns a null ssid into the text "null", which matches only rows whose
		// ssid is that text and not rows with SQL NULL.
		Cursor c = database.query("reminders", columns, "type = 1 AND ssid = ?", new String[] { String.valueOf(ssid) }, null,
				null,
				"date_added DESC");

		c.moveToFirst();

		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			reminders.add(readEntry(c));
		}

		c.close();

		return reminders;

	}

	public void deleteAll() {
		// Removes every row without notifying listeners or logging.
		database.delete("reminders", null, null);
	}

	/**
	 * Reads and logs the entire table through ReminderEntry.toString, and it runs after each add,
	 * markFired and delete.
	 */
	public void logAll() {

		List<ReminderEntry> reminders = getAllReminders();

		for (ReminderEntry r : reminders) {
			Log.d("ReminderDataSource", "Reminder in DB : " + r);
		}

	}

	// deserializes the NotificationData object inside db and constructs
	// a nicer ReminderEntry object

	private ReminderEntry readEntry(Cursor cursor) {

		String serialized = cursor.getString(1);

		NotificationData n = NotificationData.deserialize(serialized);
		// Each notification read from the table is flagged as a reminder.
		n.reminder = true;

		// Builds the entry from the type (4), execution_date (3), ssid (5) and fired (6) columns;
		// fired counts as true only when the stored value reads as 1.
		return new ReminderEntry(cursor.getInt(4), n, new Date(cursor.getLong(3)), cursor.getString(5), cursor.getInt(6) == 1);

	}

	// add / remove listeners when some entries got deleted or added

	public interface ReminderListener {
		/**
		 * Receives the key as it was passed to deleteReminder, unquoted.
		 */
		public void onReminderDeleted(String key);

		public void onReminderAdded(ReminderEntry reminder);
	}

	public void addListener(ReminderListener l) {
		listeners.add(l);
	}

	public void removeListener(ReminderListener l) {
		listeners.remove(l);
	}

}
