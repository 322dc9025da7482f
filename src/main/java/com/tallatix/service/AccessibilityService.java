/*
 * Receives accessibility events from the system, passes each one to every registered listener in
 * registration order, then turns it into NotificationData for the background service's controller.
 * The controller is only called when that service is running. onCreate publishes the instance
 * through a static field, so other code can reach it and add or remove listeners; getInstance
 * returns null until then. On devices older than ICS, the event filter is set in code when the
 * service connects and is limited to notification state changes.
 */
package com.tallatix.service;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

import com.tallatix.BackgroundService;
import com.tallatix.NotificationData;
import com.tallatix.util.Logger;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InlinedApi")
public class AccessibilityService extends android.accessibilityservice.AccessibilityService {

	/**
	 * Set in onCreate and never cleared here, so it keeps pointing at the last created service.
	 */
	protected static AccessibilityService instance = null;
	/**
	 * Iterated in onAccessibilityEvent; adding or removing a listener during that loop throws
	 * ConcurrentModificationException.
	 */
	private List<AccessibilityEventListener> listeners = new ArrayList<>();

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		Logger.info("AccessibilityService", "Accessibility event received : [" + event.toString() + "]");

		for(AccessibilityEventListener listener : listeners){
			listener.handleEvent(event);
		}

		// When the background service has not been created, the event reaches only the listeners
		// and is dropped silently for the controller.
		if(BackgroundService.getInstance() != null){
			BackgroundService.getInstance().controller.handleNotification(this, NotificationData.fromAccessibilityEvent(event));
		}
	}

	@Override
	public void onInterrupt() {

	}

	@Override
	public void onServiceConnected() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			configureLegacyService();
		}
	}

	private void configureLegacyService() {
		Logger.info("AccessibilityService", "Pre-ICS accessibility service initialization");
		AccessibilityServiceInfo info = new AccessibilityServiceInfo();
		info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
		info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
		// A timeout of 0 delivers each event without waiting to batch it with later ones.
		info.notificationTimeout = 0;
		info.flags = AccessibilityServiceInfo.DEFAULT;
		info.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
		setServiceInfo(info);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static AccessibilityService getInstance() {
		return instance;
	}

	public void addListener(AccessibilityEventListener listener) {
		listeners.add(listener);
	}

	public void removeListener(AccessibilityEventListener listener) {
		listeners.remove(listener);
	}

	public interface AccessibilityEventListener{
		public void handleEvent(AccessibilityEvent event);
	}
}
