/*
 * Forwards alarm-clock broadcasts to a single listener. createFilter builds an IntentFilter from
 * every action in ALARM_ACTIONS, and a receiver registered with that filter calls the listener for
 * each matching intent, whatever the intent contains.
 */
package com.tallatix.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class AlarmReceiver extends BroadcastReceiver {

	private AlarmListener alarmListener;
	
	/**
	 * Alarm alert actions broadcast by various clock apps; adding an action here is enough for
	 * createFilter to include it.
	 */
	private static final String[] ALARM_ACTIONS = {
		"com.android.deskclock.ALARM_ALERT",
		"com.android.alarmclock.ALARM_ALERT",
		"com.lge.clock.alarmclock",
		"com.samsung.sec.android.clockpackage.alarm.ALARM_ALERT",
		"com.sonyericsson.alarm.ALARM_ALERT",
		"com.htc.android.worldclock.ALARM_ALERT",
		"com.htc.worldclock.ALARM_ALERT",
		"com.htc.android.ALARM_ALERT",
		"com.lenovomobile.deskclock.ALARM_ALERT",
		"com.cn.google.AlertClock.ALARM_ALERT",
		"com.htc.android.worldclock.intent.action.ALARM_ALERT",
		"com.lenovo.deskclock.ALARM_ALERT",
		"zte.com.cn.alarmclock.ALARM_ALERT",
		"com.motorola.blur.alarmclock.ALARM_ALERT",
		"com.lge.alarm.alarmclocknew", 
		"com.mobitobi.android.gentlealarm.ALARM_INFO",
		"com.urbandroid.sleep.alarmclock.ALARM_ALERT",
		"com.splunchy.android.alarmclock.ALARM_ALERT",
		"org.kaloersoftware.kaloerclock.ALARM_ALERT",
		"ch.bitspin.timely.ALARM_ALERT",
		"com.asus.alarmclock.ALARM_ALERT"		
	};	
	
	public static IntentFilter createFilter() {
		IntentFilter filter = new IntentFilter();
		for (String action : ALARM_ACTIONS) {
			filter.addAction(action);
		}
		return filter;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// With no listener set, the broadcast is ignored; the intent's action and extras are never
		// inspected.
		if (alarmListener != null)
			alarmListener.onAlarm();
	}
	
	public void setAlarmListener(AlarmListener alarmListener) {
		this.alarmListener = alarmListener;
	}
	
	public interface AlarmListener {
		public void onAlarm();
	}
}
