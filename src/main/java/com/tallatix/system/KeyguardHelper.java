/*
 * Wraps KeyguardManager to report whether the lock is secure and to get past the keyguard. On
 * JELLY_BEAN and later disableKeyguard hands off to UnlockActivity; on earlier releases it holds a
 * KeyguardLock in shared static state, schedules WakeLockClearReceiver to undo it after 30 seconds
 * and queues a screen-off task that does the same, and both end in reenableKeyguard. The manager
 * is created lazily by initKeyguardManager and cached for all methods.
 */
package com.tallatix.system;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.tallatix.util.Logger;

public class KeyguardHelper
{
	/**
	 * Stays null until initKeyguardManager runs; while it is null, reenableKeyguard does nothing.
	 */
	private static KeyguardManager keyguardManager = null;
	/**
	 * Non-null only while a disable from the older path is in force.
	 */
	private static KeyguardManager.KeyguardLock keyguardLock = null;

	public synchronized static void initKeyguardManager(Context context)
	{
		if (keyguardManager == null) keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
	}

	public static synchronized void disableKeyguard(Context context)
	{
		Logger.verbose("Keyguard", "Disabling Keyguard");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			Logger.verbose("Keyguard", "Using UnlockActivity");
			Intent intent = new Intent(context, UnlockActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			context.startActivity(intent);
		}
		else
		{
			initKeyguardManager(context);
			if (keyguardManager.inKeyguardRestrictedInputMode())
			{

				// Stored so reenableKeyguard can undo it; the lock stays disabled until then. A lock
				// still held from an earlier call is reused, so one reenableKeyguard undoes both.
				if (keyguardLock == null) keyguardLock = keyguardManager.newKeyguardLock("Keyguard");
				keyguardLock.disableKeyguard();
				Logger.verbose("Keyguard", "Using KeyGuard manager");

				WakeLockClearReceiver.scheduleAlarmCancel(context, 30);
				ScreenStateReceiver.addScreenOffTask(new Thread(new Runnable() {
					@Override
					public void run()
					{
						WakeLockClearReceiver.releaseWakeLocks();
					}
				}));
			}
			else
			{
				// No keyguard is showing, so the stored lock is dropped and a later
				// reenableKeyguard makes no call.
				keyguardLock = null;
			}
		}
	}

	public synchronized static void reenableKeyguard()
	{
		if (keyguardManager != null)
		{
			if (keyguardLock != null)
			{
				keyguardLock.reenableKeyguard();
				keyguardLock = null;
				Logger.verbose("Keyguard", "Reenabling keyguard");
			}
		}
	}

	@SuppressLint("NewApi")
	public static boolean isKeyguardSecure(Context context)
	{
		// Defaults to true; before JELLY_BEAN only an enabled pattern lock (setting value 1)
		// counts as secure.
		boolean result = true;
		initKeyguardManager(context);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			result = keyguardManager.isKeyguardSecure();
		}
		else
		{
			int isPatternLockEnabled = Settings.System.getInt(context.getContentResolver(), Settings.System.LOCK_PATTERN_ENABLED, 0);
			if (isPatternLockEnabled != 1)
			{
				result = false;
			}
		}

		return result;
	}
}
