package com.tallatix.reminder;

import com.tallatix.NotificationData;

/**
 * Pairs an alarm's request code with the notification it applies to.
 */
public class ReminderRequest {

	int requestCode;
	NotificationData notification;

	public ReminderRequest(int requestCode, NotificationData notificationData) {
		this.requestCode = requestCode;
		this.notification = notificationData;
	}

}
