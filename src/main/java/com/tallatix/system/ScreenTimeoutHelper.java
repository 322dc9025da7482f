package com.tallatix.system;

import android.content.Context;
import android.provider.Settings;

import com.tallatix.AppFlavor;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.util.Logger;

/**
 * Switches the system screen-off timeout between a saved home-screen value and a lock-screen value
 * kept in preferences. storeScreenTimeout saves the value that applyScreenTimeout writes back for
 * the "homescreen" target, and any other target applies the lock-screen preference. Nothing is
 * written for the Ticklr flavor or when the write-settings permission is missing, which is only
 * logged.
 */
public class ScreenTimeoutHelper
{
	public static void applyScreenTimeout(Context context, String target)
	{
		if (!AppFlavor.isTicklr(context))
		{
			if (!AppFlavor.hasWriteSettingsPermission(context))
			{
				Logger.warn("ScreenTimeout", "Write settings permission not granted");
			}
			else
			{
				// Home screen: restore the stored system timeout
				if (target.equals("homescreen"))
				{
					int storedTimeout = PreferenceHelper.getInt2(context, "pref_advanced_system_timeout");
					// -1 is treated as no saved value and replaced by 120000 ms, which is two
					// minutes.
					if (storedTimeout == -1)
					{
						Logger.verbose("ScreenTimeout", "Trying to set -1, setting 120000 instead : "
								+ PreferenceHelper.getInt2(context, "pref_advanced_system_timeout"));
						Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 1000 * 120);
					}
					else
					{
						Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, storedTimeout);
						Logger.verbose("ScreenTimeout", "Setting system screen timeout for home screen : "
								+ PreferenceHelper.getInt2(context, "pref_advanced_system_timeout"));
					}
				}
				// Lock screen: apply the lock screen timeout
				else
				{
					int storedTimeout = PreferenceHelper.getInt2(context, "pref_advanced_lockscreen_timeout2");
					// -2 is mapped to 999999991 ms; that value ends in 1, so storeScreenTimeout
					// refuses to save it as the home-screen timeout.
					if (storedTimeout == -2)
					{
						Logger.verbose("ScreenTimeout", "Trying to set -2 for lock screen, setting 999999991 instead : "
								+ PreferenceHelper.getInt2(context, "pref_advanced_system_timeout"));
						Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 999999991);
					}
					else
					{
						Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, storedTimeout);
						Logger.verbose("ScreenTimeout", "Setting system screen timeout for lock screen : "
								+ PreferenceHelper.getInt2(context, "pref_advanced_lockscreen_timeout2"));
					}
				}
			}
		}
	}

	/**
	 * Examples: 30000 is stored; 4000 is below 5000 and skipped; 999999991 ends in 1 and is
	 * skipped. A skipped value leaves the earlier stored timeout in place.
	 */
	public static void storeScreenTimeout(Context context, int timeout)
	{
		// Only store timeouts of at least 5 seconds that do not end with 1
		if (!String.valueOf(timeout).endsWith("1") && timeout >= 5000)
		{
			Logger.verbose("ScreenTimeout", "Storing system screen timeout : " + timeout);
			PreferenceHelper.setInt(context, "pref_advanced_system_timeout", timeout);
		}
		else
		{
			Logger.verbose("ScreenTimeout", "Value ends with 1 : " + timeout + ", not storing");
		}
	}
}
