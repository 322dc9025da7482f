/*
 * Keeps the most recent device location in a static field by asking for single passive fixes.
 * start registers a broadcast receiver and an hourly wake-up alarm whose broadcast asks for
 * another passive fix, and it also asks for one right away. A passive fix only arrives when
 * something else on the device obtains a location, so lastLocation may stay null. Nothing is set
 * up without fine or coarse location permission. stop undoes the alarm, the pending request and
 * the receiver, and it expects start to have run with permission.
 */
package com.tallatix.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.tallatix.util.Logger;

public class LocationService {
	
	protected static LocationService instance = null;
	private LocationManager locationManager;
	private LocationUpdateReceiver receiver;
	private PendingIntent alarmIntent;
	/**
	 * Static, so it is shared across instances; it is written only by the listener and stays null
	 * until the first fix arrives.
	 */
	private static Location lastLocation = null;
	
	/**
	 * Lazily creates the shared instance on first call.
	 */
	public static LocationService getInstance() {
		if(instance == null){
			instance = new LocationService();
		}
		return instance;
	}
	
	public void start(Context context){
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (hasLocationPermission(context)) {
			receiver = new LocationUpdateReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.tallatix.UPDATE_LOCATION");
			context.registerReceiver(receiver, filter);
			
			Intent alarmIntent = new Intent("com.tallatix.UPDATE_LOCATION");
			// Request code 0 with no flags, so a repeated start yields a PendingIntent matching
			// the existing one, and stop's cancel finds it.
			this.alarmIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
			AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// A trigger time of 0 is already past, so the first alarm fires at once and then
			// roughly every hour, waking the device; the exact timing is left to AlarmManager.
			manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, 0, AlarmManager.INTERVAL_HOUR, this.alarmIntent);
			requestPassiveFix(context);
		}
	}
	
	private void requestPassiveFix(Context context){
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (hasLocationPermission(context)){
			try {
				// With a null Looper, the result is delivered on the calling thread's Looper;
				// IllegalArgumentException is thrown when the provider is not available and is
				// only logged.
				locationManager.requestSingleUpdate(LocationManager.PASSIVE_PROVIDER, locationListener, null);
			} catch (IllegalArgumentException e) {
				Logger.error("LocationService", "Unable to register location provider");
			}
		}
	}
	
	/**
	 * Relies on start having assigned locationManager and alarmIntent.
	 */
	public void stop(Context context){
		if (hasLocationPermission(context)) {
			AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			manager.cancel(alarmIntent);
			// A passive fix still pending is given up with the service.
			locationManager.removeUpdates(locationListener);
			try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, for example on a second stop; that exception is logged instead of being
			// thrown on.
			if(receiver != null) context.unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
				Logger.error("LocationService", "Error while unregistering location receiver : " + e);
			}
		}
	}

	/**
	 * Only onLocationChanged does anything; provider enable, disable and status changes are
	 * ignored.
	 */
	private LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			Logger.verbose("LocationService", "New location update");
			lastLocation = location;
		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	};

	/**
	 * Either permission is enough; ContextCompat also returns the granted state on versions where
	 * permissions are granted at install.
	 */
	public static boolean hasLocationPermission(Context context){
		return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
			|| ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}
		
	private class LocationUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.verbose("LocationService", "Retrieving location update");
			// Repeats the filter's action check before asking for the next passive fix.
			if(intent.getAction().equals("com.tallatix.UPDATE_LOCATION")){
				requestPassiveFix(context);
			}
		}
	}
}
