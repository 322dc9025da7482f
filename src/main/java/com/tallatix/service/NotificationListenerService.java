/*
 * Receives posted and removed status bar notifications and forwards both to the registered
 * listeners. Posted ones also go through an AsyncTask that decides whether the background
 * service's controller handles them. After each post it snapshots the active notifications; a
 * later post with the same package, id and tag is treated as a repeat and dropped unless it brings
 * sound or vibration. On Lollipop only, posts from packages with heads-up disabled are either
 * cancelled (own package) or answered with a blank full-screen notification. dismissNotification
 * cancels by package, tag and id before Lollipop and by system key afterwards, only under certain
 * settings and flavors.
 */
package com.tallatix.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.tallatix.AppFlavor;
import com.tallatix.BackgroundService;
import com.tallatix.NotificationData;
import com.tallatix.R;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.system.DeviceHelper;
import com.tallatix.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
@SuppressLint("NewApi")
public class NotificationListenerService extends android.service.notification.NotificationListenerService {

	protected static NotificationListenerService instance = null;
	/**
	 * Null until the first ProcessNotificationTask finishes; a failed fetch keeps the previous
	 * snapshot.
	 */
	private StatusBarNotification[] activeNotifications;
	private Context context;

	private List<NotificationEventListener> listeners = new ArrayList<>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		context = getApplicationContext();
	}

	@Override
	public void onListenerConnected() {
		super.onListenerConnected();
	}

	@Override
	public void onNotificationPosted(final StatusBarNotification notification) {
		Logger.info("NotificationListenerService", "Notification posted : [" + notification + "]");

		// True only for API 21 and 22.
		if(DeviceHelper.isLollipopOrLater() && !DeviceHelper.isMarshmallowOrLater()){
			// Lollipop only: own notifications are cancelled, others trigger a full-screen placeholder
			if (PreferenceHelper.isHeadsupDisabled(context, notification.getPackageName())) {
				if (notification.getPackageName().equals(this.getPackageName())){
					try {
						// Cancelling throws SecurityException when the listener is not connected,
						// and that is logged to Crashlytics.
						cancelNotification(notification.getKey());
					} catch (SecurityException e) {
						Crashlytics.getInstance().core.logException(e);
					}
				} else if (!Arrays.asList(context.getResources().getStringArray(R.array.packages_dialer)).contains(notification.getPackageName())
					 && !Arrays.asList(context.getResources().getStringArray(R.array.packages_exclude)).contains(notification.getPackageName())
					 && (notification.getNotification().flags & Notification.FLAG_FOREGROUND_SERVICE) != Notification.FLAG_FOREGROUND_SERVICE
					 && (notification.getNotification().flags & Notification.FLAG_NO_CLEAR) != Notification.FLAG_NO_CLEAR
					 && (notification.getNotification().flags & Notification.FLAG_ONGOING_EVENT) != Notification.FLAG_ONGOING_EVENT) {
					// Reached only for clearable, non-foreground, non-ongoing posts from packages
					// outside both resource lists.
					NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					Notification n = new Notification.Builder(this)
						.setContentTitle("")
						.setContentText("")
						.setSmallIcon(R.drawable.ic_actionbar)
						.setPriority(Notification.PRIORITY_MAX)
						.setFullScreenIntent(PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT), true)
						.setAutoCancel(true).build();
					// Using a fixed id means each new placeholder replaces the previous one rather
					// than stacking.
					mNotificationManager.notify(2, n);
				}
			}
		}

		for(NotificationEventListener listener : listeners){
			listener.onPosted(notification);
		}

		// Listeners see the post first; the controller path runs later on the main thread, once
		// the task's background step returns.
		new ProcessNotificationTask().execute(notification);
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification notification) {
		Logger.info("NotificationListenerService", "Notification removed : [" + notification + "]");
		for(NotificationEventListener listener : listeners){
			listener.onRemoved(notification);
		}
	}

	public void dismissNotification(NotificationData data) {
		// Cancelling happens only when pref_group is set or one of the three flavors applies;
		// otherwise this does nothing.
		if (PreferenceHelper.getBoolean2(context, "pref_group") || AppFlavor.isNotifierPro(context) || AppFlavor.isWp7Notifications(context) || AppFlavor.isPopupNotifier(context)) {
			try {
				if (!DeviceHelper.isLollipopOrLater()) {
					cancelNotification(data.packageName, data.tag, data.id);
				} else if (!TextUtils.isEmpty(data.systemKey)) {
					cancelNotification(data.systemKey);
				}
			} catch (SecurityException e) {
				Crashlytics.getInstance().core.logException(e);
			}
		}
	}

	/**
	 * A null tag becomes "null" in the string, so two null-tag posts with the same package and id
	 * still match.
	 */
	private String notificationKey(StatusBarNotification sbn) {
		return sbn.getPackageName() + ":" + sbn.getId() + ":" + sbn.getTag();
	}

	/**
	 * Always false here; NotificationListenerKitKat overrides it.
	 */
	public boolean onMediaKey(int keyCode) {
		return false;
	}

	public static NotificationListenerService getInstance() {
		return instance;
	}

	/**
	 * doInBackground only returns its first argument, so the real work happens in onPostExecute on
	 * the main thread; with execute, tasks run one after another, so posts are handled in arrival
	 * order.
	 */
	private class ProcessNotificationTask extends AsyncTask<StatusBarNotification, Void, StatusBarNotification> {

		@Override
		protected StatusBarNotification doInBackground(StatusBarNotification... params) {
			return selectFirst(params);
		}

		@Override
		protected void onPostExecute(StatusBarNotification sbn) {
			handleNotification(sbn);
		}

		protected StatusBarNotification selectFirst(StatusBarNotification... params){
			return params[0];
		}

		protected void handleNotification(StatusBarNotification sbn){
			super.onPostExecute(sbn);
			if (BackgroundService.getInstance() != null) {
				boolean isUpdated = false;
				NotificationData data = NotificationData.fromStatusBarNotification(sbn);
				if (activeNotifications != null) {
					for (StatusBarNotification currentSbn : activeNotifications) {
						// Example: a repost from package p with id 5, a null tag and no sound or
						// vibration that matches an entry in the snapshot is marked as an update.
						if (notificationKey(currentSbn).equals(notificationKey(sbn))
								&& sbn.getNotification().sound == null
								&& sbn.getNotification().vibrate == null) {
							Logger.verbose("NotificationListenerService", "This notification was already handled : " + notificationKey(sbn));
							isUpdated = true;
							break;
						}
					}
				}

				Uri sound = sbn.getNotification().sound;
				long[] vibration = sbn.getNotification().vibrate;
				boolean isDefaultSound = (sbn.getNotification().defaults & Notification.DEFAULT_SOUND) == Notification.DEFAULT_SOUND;
				boolean isDefaultVibration = (sbn.getNotification().defaults & Notification.DEFAULT_VIBRATE) == Notification.DEFAULT_VIBRATE;
				// Because isUpdated already requires sound and vibrate to be null, only the
				// DEFAULT_SOUND or DEFAULT_VIBRATE flags can send a repeat on to the controller.
				boolean containsSound = sound != null || vibration != null || isDefaultSound || isDefaultVibration;
				if(!isUpdated || containsSound) {
					BackgroundService.getInstance().controller.handleNotification(context, data);
				}
			}

			try {
				// Refreshed even when the background service is absent, so the next post is
				// compared against the latest state; SecurityException and OutOfMemoryError only
				// leave the old snapshot.
				activeNotifications = getActiveNotifications();
			} catch (SecurityException e) {
				Logger.error("NotificationListenerService", e.getMessage(), e);
				Crashlytics.getInstance().core.logException(e);
			} catch (OutOfMemoryError e) {
				Logger.error("NotificationListenerService", "OutOfMemoryError", e);
				Crashlytics.getInstance().core.logException(e);
			}
		}
	}

	public void addListener(NotificationEventListener listener) {
		listeners.add(listener);
	}

	public void removeListener(NotificationEventListener listener) {
		listeners.remove(listener);
	}

	/**
	 * onPosted runs before the controller sees the notification; onRemoved is not passed to the
	 * controller at all.
	 */
	public interface NotificationEventListener{
		public void onPosted(StatusBarNotification sbn);
		public void onRemoved(StatusBarNotification sbn);
	}
}
