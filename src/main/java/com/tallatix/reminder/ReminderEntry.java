/*
 * Holds one reminder as ReminderDataSource builds it: the type (0 timed, 1 wifi), the
 * notification, the date for timed rows, the SSID for wifi rows, and the fired flag.
 */
package com.tallatix.reminder;

import com.tallatix.NotificationData;

import java.util.Date;

public class ReminderEntry {

	private int type;
	private NotificationData notification;
	private Date date;
	private String ssid;
	private boolean fired;

	public ReminderEntry(int type, NotificationData notification, Date date, String ssid, boolean fired) {
		this.type = type;
		this.notification = notification;
		this.date = date;
		this.ssid = ssid;
		this.fired = fired;
	}

	public NotificationData getNotification() {
		return notification;
	}

	public Date getDate() {
		return date;
	}

	public int getType() {
		return type;
	}

	public String getSsid() {
		return ssid;
	}

	@Override
	public String toString() {
		// logAll prints each row with this, and the unused date or SSID shows as null.
		return type + ":" + notification.packageName + ":" + date + ":" + ssid + ":" + fired;
	}

}
