/*
 * Maps the stored security setting to a mode and reads the saved PIN and pattern strings, each
 * defaulting to empty.
 */
package com.tallatix.lockscreen;

import android.content.Context;

import com.tallatix.AppFlavor;
import com.tallatix.preference.PreferenceHelper;

public enum SecurityMode {
	NONE, PIN, PATTERN;

	public static SecurityMode getSecurityMode(Context context) {
		String profile = PreferenceHelper.getString2(context, "pref_lockscreen_security");
		// Any stored value other than "pin" or "pattern", such as "none", maps to NONE.
		if (profile.equals("pin"))
			return PIN;
		else if (profile.equals("pattern"))
			return PATTERN;
		else
			return NONE;
	}

	public static String getSecurityPin(Context context) {
		return AppFlavor.getPreferences(context).getString("security_pin", "");
	}

	public static String getSecurityPattern(Context context) {
		return AppFlavor.getPreferences(context).getString("security_pattern", "");
	}
}
