package com.tallatix.reminder;

import com.tallatix.NotificationData;

/**
 * Pairs an action code with the notification it applies to.
 */
public class ReminderRequest {

	int action;
	NotificationData notification;

	public ReminderRequest(int action, NotificationData notificationData) {
		this.action = action;
		this.notification = notificationData;
	}

}
