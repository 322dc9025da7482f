package com.tallatix.system;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;

import com.crashlytics.android.Crashlytics;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.util.IntervalTimer;
import com.tallatix.util.Logger;

/**
 * Wakes the screen with a dim wake lock, optionally delaying the decision by about one second so
 * the proximity sensor can report whether the device is covered.
 */
public class ProximityWakeLock {

	private static SensorEventListener proximityListener;

	/**
	 * Last proximity reading; 0 means covered, and anything above 0 lets the wake lock be taken.
	 * It is shared across calls and is never reset here.
	 */
	public static float proximityValue = 0f;

	private static PowerManager.WakeLock wakeLock = null;

	public static void startPocketDetection(final Context context) {

		// Check if display pocket option is enabled
		boolean pocketDetection = PreferenceHelper.getBooleanOr(context, "pref_display_pocket", true);
		// With pocket detection off or no sensor, the screen is woken at once; acquireWakeLock
		// repeats these checks, so its proximity guard is skipped in this path.
		if (!pocketDetection || !DeviceHelper.hasProximitySensor(context)) {
			acquireWakeLock(context);
			return;
		}

		// Getting the sensor manager instance
		final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// A non-null listener means a detection window is already running, so a second call
		// returns without starting another timer.
		if (proximityListener != null) return;

		// Check if a proximity sensor is detected
		Sensor proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		if (proximitySensor == null) {
			Logger.warn("WakeLock", "Proximity sensor not available on this device");
			Crashlytics.log("Proximity sensor not available on this device");
			return;
		}

		// Creating proximity sensor listener
		proximityListener = new SensorEventListener() {
			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}

			@Override
			public void onSensorChanged(SensorEvent sensorEvent) {
				if (Sensor.TYPE_PROXIMITY == sensorEvent.sensor.getType()) {
					// Only values[0] is read; it is the distance in centimetres, and many sensors
					// report only 0 or their maximum range.
					proximityValue = sensorEvent.values[0];
					Logger.verbose("WakeLock", "Proximity : " + sensorEvent.values[0]);
				}
			}
		};

		// Listening to proximity sensor changes
		sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_UI);

		// Setting up timer
		IntervalTimer timer = new IntervalTimer(1000) {
			@Override
			protected void onTimeout() {
				// The listener is removed before the reading is checked, so only the value from
				// the one-second window decides the wake.
				if (proximityListener != null && sensorManager != null) {
					sensorManager.unregisterListener(proximityListener);
					proximityListener = null;
				}
				// Check the latest proximity sensor value and use it for wakelock
				if (proximityValue > 0) acquireWakeLock(context);
			}
		};
		timer.start();

	}

	/**
	 * Takes a fresh dim wake lock that also turns the screen on, and schedules it to be cleared
	 * (10 is passed to the clear receiver).
	 */
	private static void acquireWakeLock(Context context) {
		Logger.verbose("WakeLock", "Aquiring full wakelock");

		// Do not wake up the screen while something covers the proximity sensor,
		// unless the pocket option is off or the device has no proximity sensor
		if (!(proximityValue > 0)
				&& PreferenceHelper.getBoolean2(context, "pref_display_pocket")
				&& DeviceHelper.hasProximitySensor(context)) return;

		// Release existing wake locks
		if (wakeLock != null && wakeLock.isHeld()) {
			Logger.warn("WakeLock", "Trying to aquire wakelock already held");
			// The old lock is released before the reference is replaced, so a held lock is never
			// left without a reference.
			wakeLock.release();
		}

		// The application context is used so the PowerManager does not keep a reference to the
		// caller's context.
		PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(
				PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Wake");

		// With reference counting on, each acquire needs its own release; a new lock is created on
		// every call, so this one is acquired once.
		wakeLock.setReferenceCounted(true);

		// Acquire the wakelock
		wakeLock.acquire();

		// Schedule the wake lock to be cleared
		WakeLockClearReceiver.scheduleAlarmCancel(context, 10);
	}

	public static void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		} else {
			Logger.warn("WakeLock", "Wakelock is null or isn't held");
		}
	}

	public static void stopWakeLock() {
		releaseWakeLock();
	}

}
