package com.tallatix.system;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tallatix.util.Logger;

/**
 * Undoes KeyguardHelper's keyguard disable and stops ProximityWakeLock, either when its alarm
 * fires or when called directly. scheduleAlarmCancel first cancels any pending alarm, then sets an
 * RTC_WAKEUP alarm the given number of seconds ahead; for example, 30 fires 30000 ms from now.
 */
public class WakeLockClearReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		releaseWakeLocks();
	}

	public static void releaseWakeLocks(boolean reenable)
	{
		Logger.verbose("WakeLockClearReceiver", "Releasing wakelocks ( reenableKeyguard : " + reenable + ")");
		if (reenable)
		{
			KeyguardHelper.reenableKeyguard();
		}
		ProximityWakeLock.stopWakeLock();
	}

	public static void releaseWakeLocks()
	{
		releaseWakeLocks(true);
	}

	private static PendingIntent createAlarmIntent(Context context)
	{
		// Request code 0 and the same explicit intent make every call build a matching
		// PendingIntent, so cancelAlarm removes the alarm set earlier and at most one is pending.
		return PendingIntent.getBroadcast(context, 0, new Intent(context, WakeLockClearReceiver.class), 0);
	}

	public synchronized static void scheduleAlarmCancel(Context context, int secondsDelay)
	{
		cancelAlarm(context);
		Logger.info("WakeLockClearReceiver", "Set alarm cancel for " + secondsDelay + " seconds");
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (secondsDelay * 1000), createAlarmIntent(context));
	}

	public synchronized static void cancelAlarm(Context context)
	{
		Logger.info("WakeLockClearReceiver", "Removing alarm cancel");
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		mgr.cancel(createAlarmIntent(context));
	}

}
