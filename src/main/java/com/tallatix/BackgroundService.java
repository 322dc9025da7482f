/*
 * Runs as a long-lived Android service that wires together the lockscreen overlay, the
 * notification displays, screen-timeout handling and test hooks for the rest of the app. onCreate
 * registers broadcast receivers, a screen-state listener and a settings observer, and starts the
 * location and weather services for the locker builds; onDestroy removes the overlays and
 * unregisters the same pieces. AppFlavor checks gate the behaviour throughout, so each build only
 * touches the displays it uses. The application context and the NotificationHandler created in
 * onCreate are shared by the private helpers and by the anonymous receiver at the end, which maps
 * incoming broadcast actions onto them.
 */
package com.tallatix;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.tallatix.billing.LicenseManager;
import com.tallatix.lockscreen.OverlayLockscreen;
import com.tallatix.lockscreen.OverlayLockscreen.OverlayStateListener;
import com.tallatix.lockscreen.RecentAppsCache;
import com.tallatix.network.NetworkStateReceiver;
import com.tallatix.notification.NotificationFactory;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.reminder.ReminderReceiver;
import com.tallatix.service.LocationService;
import com.tallatix.system.DeviceHelper;
import com.tallatix.system.ScreenStateReceiver;
import com.tallatix.system.ScreenStateReceiver.ScreenStateListener;
import com.tallatix.system.ScreenTimeoutHelper;
import com.tallatix.system.SimStateHelper;
import com.tallatix.util.AlarmReceiver;
import com.tallatix.util.AlarmReceiver.AlarmListener;
import com.tallatix.util.ImageLoaderSetup;
import com.tallatix.util.Logger;
import com.tallatix.util.WeatherService;

public class BackgroundService extends Service {

	/**
	 * Application context captured in onCreate; every helper and receiver callback uses it, which
	 * is why startLockscreen checks it for null.
	 */
	private Context context;

	private ScreenStateReceiver screenReceiver = new ScreenStateReceiver();
	private AlarmReceiver alarmReceiver = new AlarmReceiver();

	/**
	 * Set in onCreate, so getInstance returns null until the service has been created.
	 */
	private static BackgroundService instance = null;
	private ScreenStateListener screenStateListener;
	private ScreenTimeoutObserver screenTimeoutObserver;

	/**
	 * Created in onCreate before the action receiver is registered, so the receiver callbacks
	 * below can use it.
	 */
	public NotificationHandler controller;

	public static BackgroundService getInstance() {
		return instance;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// START_STICKY asks the system to recreate the service if its process is killed; all setup
		// happens in onCreate, so each start needs no extra work.
		return START_STICKY;
	}

	@Override
	@SuppressLint("NewApi")
	public void onCreate() {
		super.onCreate();
		
		BackgroundService.instance = this;
		
		// Initializes crash reporting only when the process has not already done so.
		if (!io.fabric.sdk.android.Fabric.isInitialized()) {
			io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics());
		}

		context = getApplicationContext();

		int screenTimeout = Settings.System.getInt(getContentResolver(),
				android.provider.Settings.System.SCREEN_OFF_TIMEOUT, -1);
		// A missing setting (-1), or a value whose decimal form ends in the digit 1, is replaced
		// by a stored default of 120000 ms; for example, 15001 stores 120000, while 30000 is
		// stored unchanged.
		if (screenTimeout == -1 || String.valueOf(screenTimeout).endsWith("1")) {
			ScreenTimeoutHelper.storeScreenTimeout(context, 120000);
		} else {
			ScreenTimeoutHelper.storeScreenTimeout(context, screenTimeout);
		}

		controller = new NotificationHandler();

		// The permission string limits senders to apps holding this package's BACKGROUND_RECEIVER
		// permission; the actions come from NotificationTestReceiver's filter, and
		// serviceActionReceiver below handles them.
		context.registerReceiver(serviceActionReceiver,
				NotificationTestReceiver.createIntentFilter(),
				context.getPackageName() + ".BACKGROUND_RECEIVER", null);

		// Location starts for every locker build, but weather also needs location permission;
		// startWeatherService repeats the same guard for a later start.
		if (AppFlavor.isLockerOrSlideLock(context))
			LocationService.getInstance().start(context);
		if (AppFlavor.isLockerOrSlideLock(context)
				&& LocationService.hasLocationPermission(context)) {
			WeatherService.getInstance().start(context);
		}
		
		// Get any previous state of the connectivity
		updateWifiState();

		// When the alarm receiver fires, locker builds drop the lockscreen overlay; other builds
		// ignore the alarm.
		alarmReceiver.setAlarmListener(new AlarmListener() {
			@Override
			public void onAlarm() {
				if (AppFlavor.isLockerOrSlideLock(context)) {
					// Hide the lockscreen overlay
					OverlayLockscreen.removeOverlay(context);
				}
			}
		});
		context.registerReceiver(alarmReceiver, AlarmReceiver.createFilter());

		// Register for updates to screen state
		getApplicationContext().registerReceiver(screenReceiver,
				ScreenStateReceiver.createIntentFilter());
		// Seeds both static screen flags from the current interactive state, so listeners agree
		// with the screen before the first broadcast arrives.
		ScreenStateReceiver.userPresent = ScreenStateReceiver.screenOn = DeviceHelper
				.isScreenInteractive(context);

		if (AppFlavor.isLockerOrSlideLock(context)) {
			// The task handed to ScreenStateReceiver calls startLockscreen, which applies the
			// enable, SIM, licence and display checks before showing the overlay.
			ScreenStateReceiver.setPermanentScreenOffTask(new Thread(
					new Runnable() {
						@Override
						public void run() {
							startLockscreen();
						}
					}));
			// Keeps the screen timeout in step with the overlay: the "lockscreen" profile while it
			// is visible, the "homescreen" profile once it goes away.
			OverlayLockscreen.setStateListener(new OverlayStateListener() {
				@Override
				public void onStateChanged(boolean visible) {
					if (visible) {
						ScreenTimeoutHelper.applyScreenTimeout(context,
								"lockscreen");
					} else {
						ScreenTimeoutHelper.applyScreenTimeout(context,
								"homescreen");
					}
				}
			});
			OverlayLockscreen.listenPhoneState(context);
		}

		// If overlay permission is granted
		if (AppFlavor.isGeneralApp(context) && AppFlavor.hasOverlayPermission(context)) 
		{
			// Only the general build with overlay permission attaches the heads-up view at start;
			// without the permission, nothing is added to the window.
			controller.getHeadsUpDisplay(context).addToWindow(context);
		}

		// Listen to screen state events
		screenStateListener = new ScreenStateListener() {

			@Override
			public void onUserPresent() {
				if (AppFlavor.isLockerOrSlideLock(context)
						&& OverlayLockscreen.isVisible()) {
					ScreenTimeoutHelper.applyScreenTimeout(context,
							"lockscreen");
				} else {
					ScreenTimeoutHelper.applyScreenTimeout(context,
							"homescreen");
				}
			}

			@Override
			public void onScreenOn() {

			}

			@Override
			public void onScreenOff() {
				// Turning the screen off switches to the lockscreen timeout profile; onUserPresent
				// later picks lockscreen or homescreen depending on whether the overlay is still
				// visible.
				ScreenTimeoutHelper.applyScreenTimeout(context,
						"lockscreen");
			}
		};
		ScreenStateReceiver.addListener(screenStateListener);

		ImageLoaderSetup.init(context);

		ReminderReceiver.scheduleAlarms(context);

		// Run as a foreground service on these devices, otherwise just start the service
		if (DeviceHelper.isSamsungDevice(context)) {
			// Samsung devices get a foreground notification; elsewhere the service sends a start
			// intent to itself, which goes through onStartCommand so that the START_STICKY restart
			// policy applies.
			showForegroundNotification();
		} else {
			Intent serviceIntent = new Intent(context,
					BackgroundService.class);
			context.startService(serviceIntent);
		}

		Handler handler = new Handler();
		screenTimeoutObserver = new ScreenTimeoutObserver(handler);
		// Passing true for notifyForDescendants also reports changes under the timeout setting's
		// URI; the handler is bound to the thread running onCreate, so onChange is delivered
		// there.
		context.getContentResolver().registerContentObserver(
				Settings.System
						.getUriFor(android.provider.Settings.System.SCREEN_OFF_TIMEOUT),
				true, screenTimeoutObserver);
	}

	private void showForegroundNotification() {
		// Build notification create it with a low priority so it will be
		// hidden
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setPriority(NotificationCompat.PRIORITY_MIN);
		builder.setContentTitle(context.getString(R.string.app_name));
		builder.setContentText(getString(R.string.drawer_service_enabled));
		builder.setSmallIcon(R.drawable.ic_actionbar);
		// Give the intent to the notification
		Intent notificationIntent = new Intent(context, MainActivity.class);
		// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent for
		// MainActivity, so tapping the notification opens the main screen.
		PendingIntent intent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		builder.setContentIntent(intent);

		builder.setPriority(NotificationCompat.PRIORITY_MIN);
		// Make the service foreground
		startForeground(1, builder.build());
	}

	/**
	 * Show the lockscreen overlay if all requirements are met.
	 */
	private void startLockscreen() {
		if (context != null) {
			// Each guard returns early: the service must be enabled, which defaults to true when
			// unset, and the SIM must not be locked.
			if (!PreferenceHelper.getBooleanOr(context,
					"pref_service_enabled", true))
				return;
			if (SimStateHelper.isSimLocked(context))
				return;
			// Operator precedence groups this as billing type 1, or billing type 2 with a valid
			// licence; beta builds skip the check. For example, a non-beta build with type 2 and
			// no licence returns here.
			if (!AppFlavor.isBeta(context)
					&& !(AppFlavor.getBillingType(context) == 1 || AppFlavor
							.getBillingType(context) == 2
							&& LicenseManager.isLicensed(context)))
				return;
			// Display mode 2 never shows the overlay. Otherwise the overlay is shown unless the
			// mode is 0, the overlay already exists and RecentAppsCache is empty; for example,
			// mode 0 with a created overlay and one cached entry still shows it.
			if (PreferenceHelper.getInt2(context,
					"pref_lockscreen_display") == 2)
				return;

			// App is enabled, good to go
			if (PreferenceHelper.getInt2(context,
					"pref_lockscreen_display") != 0
					|| !OverlayLockscreen.isCreated()
					|| RecentAppsCache.size() != 0)
				OverlayLockscreen.show(context);
		}
	}

	/**
	 * Refresh the overlays if overlay permission is granted.
	 */
	private void refreshLockscreen() {

		// Both branches need overlay permission: locker builds rebuild the lockscreen overlay, and
		// popup builds reattach the popup view.
		if (AppFlavor.isLockerOrSlideLock(context)
				&& AppFlavor.hasOverlayPermission(context)) {
			OverlayLockscreen.createOverlay(context);
		}
		if (AppFlavor.isPopupNotifierBuild(context)
				&& AppFlavor.hasOverlayPermission(context)) {
			controller.getPopupDisplay(context).attachPopup(context);
		}
	}

	/**
	 * Remove all overlay views on the lockscreen
	 */
	private void resetToHomescreen() {
		// Close any visible overlays
		if (AppFlavor.isLockerOrSlideLock(context))
			OverlayLockscreen.removeOverlay(context);
		// Each build clears only the display it uses, and the timeout is reset to the homescreen
		// profile whatever was visible.
		if (AppFlavor.isTicklr(context)) {
			controller.getBannerDisplay(context).removeImmediately();
		}
		if (AppFlavor.isPopupNotifierBuild(context)) {
			controller.getPopupDisplay(context).removeViews();
		}

		ScreenTimeoutHelper.applyScreenTimeout(context,
				"homescreen");
	}

	/**
	 * Check the Wifi state and notify the Wifi receiver
	 */
	private void updateWifiState() {
		// Check if Wifi is currently connected
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// State of Wifi
		NetworkInfo wifiInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// If wifi is connected then set connected to true
		if (wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED) {
			// The static flag is set from the Wi-Fi state at start, and a null NetworkInfo counts
			// as disconnected.
			NetworkStateReceiver.connected = true;
			Logger.verbose("BackgroundService", "Wifi is currently connected");
		} else {
			NetworkStateReceiver.connected = false;
			Logger.verbose("BackgroundService",
					"Wifi is currently disconnected");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Overlays are removed before the location and weather services stop and before the
		// listener and observer are detached.
		resetToHomescreen();

		if (AppFlavor.isLockerOrSlideLock(context))
			LocationService.getInstance().stop(context);
		if (AppFlavor.isLockerOrSlideLock(context))
			WeatherService.getInstance().stop(context);

		if (screenStateListener != null)
			ScreenStateReceiver.removeListener(screenStateListener);
		// Detaches the observer registered at the end of onCreate; the homescreen profile is then
		// applied a second time after resetToHomescreen already did so.
		context.getContentResolver().unregisterContentObserver(screenTimeoutObserver);

		// Reset screen timeout
		ScreenTimeoutHelper.applyScreenTimeout(context,
				"homescreen");

		// Receivers were registered on the application context
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, so each receiver is released in its own try block and a failure only
			// logs without skipping the rest.
			context.unregisterReceiver(screenReceiver);
		} catch (IllegalArgumentException e) {
			Logger.error("BackgroundService",
					"Error while unregistering screen receiver : " + e);
		}
		try {
			context.unregisterReceiver(alarmReceiver);
		} catch (IllegalArgumentException e) {
			Logger.error("BackgroundService",
					"Error while unregistering alarm receiver : " + e);
		}
		try {
			context.unregisterReceiver(serviceActionReceiver);
		} catch (IllegalArgumentException e) {
			Logger.error("BackgroundService",
					"Error while unregistering background service receiver : " + e);
		}
	}

	/**
	 * Keeps the stored timeout in sync with the system setting whenever it changes while the
	 * service runs.
	 */
	private class ScreenTimeoutObserver extends ContentObserver {

		public ScreenTimeoutObserver(Handler handler) {
			super(handler);
		}

		@Override
		public boolean deliverSelfNotifications() {
			// Returning true also delivers changes flagged as made through this observer.
			return true;
		}

		@Override
		public void onChange(boolean selfChange) {
			Logger.verbose("BackgroundService", "ScreenTimeoutChangeObserver.onChange(" + selfChange + ")");
			super.onChange(selfChange);
			int screenTimeout = Settings.System.getInt(getContentResolver(),
					android.provider.Settings.System.SCREEN_OFF_TIMEOUT, -1);
			// Unlike onCreate, this stores the raw value without substitution, so -1 is stored
			// when the setting is missing.
			ScreenTimeoutHelper.storeScreenTimeout(context, screenTimeout);
			Logger.verbose("BackgroundService", "new values : " + 
					Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_OFF_TIMEOUT, -1));
		}

	}

	// BroadcastReceiver to handle service actions and test notifications
	private NotificationTestReceiver serviceActionReceiver = new NotificationTestReceiver() {
		@Override
		public void handleTestNotification() {
			// Test and welcome actions build notification data and pass it through the same
			// controller path used for real notifications.
			NotificationData data = NotificationFactory
					.createRandomNotification(context);
			controller.handleNotification(context, data);
		}

		@Override
		public void handleTestNotificationForPackage(String packageName) {
			NotificationData data = NotificationFactory
					.createRandomNotification(context, packageName);
			controller.handleNotification(context, data);
		}

		// The empty data only runs the sound and vibration path, so both can be
		// tested without a real notification.
		@Override
		public void testSoundVibration() {
			NotificationData data = new NotificationData(null, null);
			controller.playNotificationSound(context, data);
			controller.vibrateNotification(context, data);
		}

		@Override
		public void testReminderSoundVibration() {
			NotificationData data = new NotificationData(null, null);
			// Same as testSoundVibration, but with the reminder flag set on the data before sound
			// and vibration run.
			data.reminder = true;
			controller.playNotificationSound(context, data);
			controller.vibrateNotification(context, data);
		}

		@Override
		public void testLockscreen() {
			Logger.verbose("BackgroundService", "Testing lockscreen");
			OverlayLockscreen.show(context);
		}

		@Override
		public void handleTicklrWelcomeNotification() {
			NotificationData data = NotificationFactory
					.createRandomNotification(context);
			// Sets the data's color to the app's primary color before handing it to the
			// controller.
			data.color = getResources().getColor(R.color.app_color_primary);

			controller.handleNotification(context, data);
		}

		@Override
		public void enableService() {
			// Enable and disable only refresh or remove the overlays; neither stops the service
			// itself.
			refreshLockscreen();
		}

		@Override
		public void disableService() {
			resetToHomescreen();
		}

		@Override
		public void handleWelcomeNotification() {
			NotificationFactory.showWelcomeNotification(context);
		}

		@Override
		public void startWeatherService() {
			// Uses the same guard as onCreate, so weather starts only for locker builds that have
			// location permission.
			if (AppFlavor.isLockerOrSlideLock(context)
					&& LocationService.hasLocationPermission(context)) {
				WeatherService.getInstance().start(context);
			}
		}
	};

}
