/*
 * Typed read and write access to the app's SharedPreferences, with defaults read from string
 * resources instead of code. Keys take three shapes: a plain name, a scoped name "scope:pref" used
 * with an app package name for per-app overrides, and a slot name ending in "_lockscreen" or
 * "_headsup". The readers that derive their default from resources also catch ClassCastException
 * when the stored value has another type, log it, and overwrite the entry with the default. Policy
 * methods at the end combine a per-app integer (1 on, 2 off, -1 follow the global setting) with
 * the global boolean to decide waking, sound, vibration, heads-up and colors.
 */
package com.tallatix.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.tallatix.AppFlavor;
import com.tallatix.NotificationData;
import com.tallatix.util.BitmapUtils;
import com.tallatix.util.Logger;

/**
 * This class is used to simplify managing preferences (get, set, resource
 * defaults, ...)
 */
public class PreferenceHelper {

	/**
	 * A null key is rejected before any write; commit() writes synchronously, so the value is
	 * persisted when this returns.
	 */
	public static void setBoolean(Context context, String pref, boolean value) {
		if (pref == null) {
			throw new IllegalArgumentException("Preference can't be null !");
		}
		SharedPreferences.Editor editor = AppFlavor.getPreferences(context).edit();
		editor.putBoolean(pref, value);
		editor.commit();
	}

	public static void setString(Context context, String pref, String value) {
		if (pref == null) {
			throw new IllegalArgumentException("Preference can't be null !");
		}
		SharedPreferences.Editor editor = AppFlavor.getPreferences(context).edit();
		editor.putString(pref, value);
		editor.commit();
	}

	public static void setInt(Context context, String pref, int value) {
		if (pref == null) {
			throw new IllegalArgumentException("Preference can't be null !");
		}
		SharedPreferences.Editor editor = AppFlavor.getPreferences(context).edit();
		editor.putInt(pref, value);
		editor.commit();
	}

	/**
	 * Example: suffix "com.example.mail" and pref "pref_spec_sound_notification" store under
	 * "com.example.mail:pref_spec_sound_notification".
	 */
	public static void setScopedString(Context context, String suffix,
			String pref, String value) {
		setString(context, suffix + ":" + pref, value);
	}

	public static void setScopedBoolean(Context context, String suffix,
			String pref, boolean value) {
		setBoolean(context, suffix + ":" + pref, value);
	}

	public static void setScopedInt(Context context, String suffix,
			String pref, int value) {
		setInt(context, suffix + ":" + pref, value);
	}

	/**
	 * Example: slot 1 with pref "pref_x" writes "pref_x_lockscreen"; any other slot writes
	 * "pref_x_headsup".
	 */
	public static void setSlotInt(Context context, int slot, String pref,
			int value) {
		setInt(context, pref + "_" + slotSuffix(slot), value);
	}

	public static void setSlotBoolean(Context context, int slot, String pref,
			boolean value) {
		if (pref == null) {
			throw new IllegalArgumentException("Preference can't be null !");
		}
		SharedPreferences.Editor editor = AppFlavor.getPreferences(context).edit();
		editor.putBoolean(pref + "_" + slotSuffix(slot), value);
		editor.commit();
	}

	/**
	 * The default comes from the string resource named after pref, so every scope shares one
	 * default; it is resolved on each call even when a value is stored.
	 */
	public static String getScopedString(Context context, String suffix,
			String pref) {
		String value;
		try {
			value = AppFlavor.getPreferences(context).getString(
					suffix + ":" + pref, resolveString(context, suffix, pref));
		} catch (ClassCastException exception) {
			Logger.warn("Pref", "Wrong preference format :", exception);
			value = resolveString(context, suffix, pref);
			// Rewriting the entry with the right type makes the next read succeed without the
			// exception.
			setScopedString(context, suffix, pref, value);
		}
		return value;
	}

	/**
	 * When no default resource exists the lookup yields null and Boolean.parseBoolean(null) gives
	 * false.
	 */
	public static boolean getScopedBoolean(Context context, String suffix,
			String pref) {
		boolean value;
		try {
			value = AppFlavor.getPreferences(context).getBoolean(
					suffix + ":" + pref,
					Boolean.parseBoolean(resolveString(context, suffix, pref)));
		} catch (ClassCastException exception) {
			Logger.warn("Pref", "Wrong preference format :", exception);
			value = Boolean.parseBoolean(resolveString(context, suffix, pref));
			setScopedBoolean(context, suffix, pref, value);
		}
		return value;
	}

	/**
	 * The default goes through resolveColor, so the resource may hold "#RRGGBB" or a decimal
	 * integer; "-1" yields -1, which the policy methods read as follow the global setting.
	 */
	public static int getScopedInt(Context context, String suffix, String pref) {
		int value;
		try {
			value = AppFlavor.getPreferences(context).getInt(
					suffix + ":" + pref,
					getScopedColor(context, suffix, pref));
		} catch (ClassCastException exception) {
			Logger.warn("Pref", "Wrong preference format :", exception);
			value = getScopedColor(context, suffix, pref);
			setScopedInt(context, suffix, pref, value);
		}
		return value;
	}

	/**
	 * Unlike getScopedInt, uses the caller's default and does not repair a value of the wrong
	 * type.
	 */
	public static int getScopedIntOr(Context context, String suffix,
			String pref, int defaultValue) {
		return AppFlavor.getPreferences(context).getInt(
				suffix + ":" + pref, defaultValue);
	}

	public static String getString2(Context context, String pref) {
		String value;
		try {
			value = AppFlavor.getPreferences(context).getString(pref,
					getStringDefault(context, pref));
		} catch (ClassCastException exception) {
			Logger.warn("Pref", "Wrong preference format :", exception);
			value = getStringDefault(context, pref);
			setString(context, pref, value);
		}
		return value;
	}
	
	public static String getStringOr(Context context, String pref, String defaultValue) {
		return AppFlavor.getPreferences(context).getString(pref,defaultValue);
	}

	public static boolean getBoolean2(Context context, String pref) {
		boolean value;
		try {
			value = AppFlavor.getPreferences(context).getBoolean(
					pref, Boolean.parseBoolean(getStringDefault(context, pref)));
		} catch (ClassCastException exception) {
			Logger.warn("Pref", "Wrong preference format :", exception);
			value = Boolean.parseBoolean(getStringDefault(context, pref));
			setBoolean(context, pref, value);
		}
		return value;
	}

	/**
	 * The default checks the slot-specific resource last, so it overrides both the base and the
	 * trial default.
	 */
	public static boolean getSlotBoolean(Context context, int slot, String pref) {
		boolean value;
		try {
			value = AppFlavor.getPreferences(context).getBoolean(
					pref + "_" + slotSuffix(slot),
					Boolean.parseBoolean(resolveSlotString(context, slot, pref)));
		} catch (ClassCastException exception) {
			Logger.warn("Pref", "Wrong preference format :", exception);
			value = Boolean.parseBoolean(resolveSlotString(context, slot, pref));
			setBoolean(context, pref + "_" + slotSuffix(slot), value);
		}
		return value;
	}
	
	public static boolean getBooleanOr(Context context, String pref, boolean defaultValue) {
		return AppFlavor.getPreferences(context).getBoolean(
				pref, defaultValue);
	}
	
	public static boolean getBooleanOrFalse(Context context, String pref) {
		return AppFlavor.getPreferences(context).getBoolean(
				pref,false);
	}

	public static int getInt2(Context context, String pref) {
		int value;
		try {
			value = AppFlavor.getPreferences(context).getInt(pref,
					getIntDefault(context, pref));
		} catch (ClassCastException exception) {
			Logger.warn("Pref", "Wrong preference format :", exception);
			value = getIntDefault(context, pref);
			setInt(context, pref, value);
		}
		return value;
	}

	/**
	 * Slot variant of getInt2; the default may be a color string or a decimal integer.
	 */
	public static int getSlotInt(Context context, int slot, String pref) {
		int value;
		try {
			value = AppFlavor.getPreferences(context).getInt(
					pref + "_" + slotSuffix(slot),
					getSlotColor(context, slot, pref));
		} catch (ClassCastException exception) {
			Logger.warn("Pref", "Wrong preference format :", exception);
			value = getSlotColor(context, slot, pref);
			setInt(context, pref + "_" + slotSuffix(slot), value);
		}
		return value;
	}

	public static String getStringDefault(Context context, String pref) {
		// Slot -1 skips the slot-specific resource lookup.
		return resolveResourceString(context, null, -1, pref);
	}

	public static int getIntDefault(Context context, String pref) {
		return getScopedColor(context, null, pref);
	}

	public static String resolveString(Context context, String suffix,
			String pref) {
		return resolveResourceString(context, suffix, -1, pref);
	}

	public static String resolveSlotString(Context context, int slot,
			String pref) {
		return resolveResourceString(context, null, slot, pref);
	}

	/**
	 * Precedence: "<pref>_default", then "<pref>_lite_default" in trial builds, then
	 * "<pref>_<slot>_default"; each one found replaces the previous. Example: pref "pref_x", slot
	 * 1, trial, with only pref_x_default and pref_x_lockscreen_default defined returns the
	 * lockscreen string. getIdentifier returns 0 for a missing name, and with nothing found the
	 * result is null.
	 */
	public static String resolveResourceString(Context context, String suffix,
			int slot, String pref) {
		// Get basic default
		int resourceId = context
				.getResources()
				.getIdentifier(
						context.getPackageName() + ":string/" + pref
								+ "_default", null, null);
		String value = resourceId != 0 ? context.getString(resourceId) : null;

		// Check in trial (lite)
		if (AppFlavor.isTrial(context)) {
			resourceId = context
					.getResources()
					.getIdentifier(
							context.getPackageName() + ":string/" + pref
									+ "_lite_default", null, null);
			if (resourceId != 0) {
				value = context.getString(resourceId);
			}
		}

		// Check slot
		if (slot != -1) {
			resourceId = context
					.getResources()
					.getIdentifier(
							context.getPackageName() + ":string/" + pref + "_"
									+ slotSuffix(slot) + "_default", null, null);
			if (resourceId != 0) {
				value = context.getString(resourceId);
			}
		}
		return value;
	}

	public static int getScopedColor(Context context, String suffix, String pref) {
		return resolveColor(context, suffix, -1, pref);
	}

	public static int getSlotColor(Context context, int slot, String pref) {
		return resolveColor(context, null, slot, pref);
	}

	public static int resolveColor(Context context, String suffix, int slot,
			String pref) {
		String value = resolveResourceString(context, suffix, slot, pref);
		// Example: "#FF0000" becomes 0xFFFF0000 via Color.parseColor, while "5000" becomes 5000
		// via Integer.parseInt.
		return value.contains("#") ? Color.parseColor(value) : Integer
				.parseInt(value);
	}

	public static boolean isWakeScreen(Context context, String packageName) {
		// Per-app 2 forces off, 1 forces on, and -1 defers to the global pref_display_wake; any
		// other value means off.
		if (getScopedInt(context, packageName,
				"pref_spec_display_wake_screen") == 2) {
			return false;
		}
		if (getScopedInt(context, packageName,
				"pref_spec_display_wake_screen") == 1
				|| (getScopedInt(context, packageName,
						"pref_spec_display_wake_screen") == -1 && getBoolean2(
						context, "pref_display_wake"))) {
			return true;
		} else {
			return false;
		}
	}

	public static int getBannerTimeout(Context context, String packageName) {
		int value = getScopedInt(context, packageName,
		        "pref_spec_banner_timeout");
		// A per-app value of -1 means no override, so the global pref_banner_timeout3 is used.
		return value == -1 ? getInt2(context, "pref_banner_timeout3")
				: value;
	}

	public static boolean isSoundNotification(Context context,
			String packageName) {
		// Same tri-state rule as isWakeScreen, with the global pref_sound_notification.
		if (getScopedInt(context, packageName,
				"pref_spec_sound_notification") == 2) {
			return false;
		}
		if (getScopedInt(context, packageName,
				"pref_spec_sound_notification") == 1
				|| (getScopedInt(context, packageName,
						"pref_spec_sound_notification") == -1 && getBoolean2(
						context, "pref_sound_notification"))) {
			return true;
		} else {
			return false;
		}
	}

	public static String getDisplayPrivacy(Context context, String packageName) {
		// A per-app value of "default" defers to the global pref_display_privacy; any other string
		// is returned as is.
		return !getScopedString(context, packageName,
		        "pref_spec_display_privacy").equals("default") ?
        		        getScopedString(context, packageName,
        		                "pref_spec_display_privacy") :
        		                    getString2(context, "pref_display_privacy");
	}
	
	public static boolean isVibrateNotification(Context context,
			String packageName) {
		// Same tri-state rule, with the global pref_sound_vibrate_notification.
		if (getScopedInt(context, packageName,
				"pref_spec_sound_vibrate_notification") == 2) {
			return false;
		}
		if (getScopedInt(context, packageName,
				"pref_spec_sound_vibrate_notification") == 1
				|| (getScopedInt(context, packageName,
						"pref_spec_sound_vibrate_notification") == -1 && getBoolean2(
						context, "pref_sound_vibrate_notification"))) {
			return true;
		} else {
			return false;
		}
	}

	public static int getTickerBackgroundColor(Context context,
			NotificationData notiData) {
		// Black is the result when auto mode finds neither a notification color nor an icon
		// bitmap.
		int color = Color.BLACK;
		// Application theme
		if (notiData.packageName.equals(context.getPackageName())
				&& notiData.color != 0) {
			color = notiData.color;
		}
		// Auto colors
		else if (getScopedInt(context, notiData.packageName,
				"pref_spec_ticker_background_auto") == 1
				|| getScopedInt(context, notiData.packageName,
						"pref_spec_ticker_background_auto") == -1
				&& getBoolean2(context, "pref_ticker_background_color_auto")) {
			android.graphics.drawable.Drawable app_icon = com.tallatix.system.DeviceHelper
					.getAppIcon(context, notiData.packageName);
			Bitmap bitmap = BitmapUtils.toBitmap(app_icon);

			// A color supplied by the notification wins over the icon; a dominant color of 0 is
			// replaced by black.
			if (notiData.color != 0) {
				color = notiData.color;
			} else {
				if (bitmap != null) {
					color = BitmapUtils.getDominantColor(bitmap);
					if (color == 0) {
						color = Color.BLACK;
					}
				}
			}
		}
		// Specific colors
		else {
			// Manual mode: the per-app custom color when the per-app custom flag is on, otherwise
			// the global ticker color.
			if (getScopedBoolean(context, notiData.packageName,
					"pref_spec_ticker_background_custom")) {
				color = getScopedInt(context, notiData.packageName,
						"pref_spec_ticker_background");
			} else {
				color = getInt2(context, "pref_ticker_background");
			}
		}

		return color;
	}

	public static int getBannerBackgroundColor(Context context,
			NotificationData notiData) {
		// Same order as getTickerBackgroundColor, but the auto flag and fallback are banner
		// globals while the per-app keys are shared with the ticker.
		int color = Color.BLACK;
		// Application theme
		if (notiData.packageName.equals(context.getPackageName())
				&& notiData.color != 0) {
			color = notiData.color;
		}
		// Auto color
		else if (getScopedInt(context, notiData.packageName,
				"pref_spec_ticker_background_auto") == 1
				|| getScopedInt(context, notiData.packageName,
						"pref_spec_ticker_background_auto") == -1
				&& getBoolean2(context, "pref_banner_color_auto")) {
			android.graphics.drawable.Drawable app_icon = com.tallatix.system.DeviceHelper
					.getAppIcon(context, notiData.packageName);
			Bitmap bitmap = BitmapUtils.toBitmap(app_icon);

			if (notiData.color != 0) {
				color = notiData.color;
			} else {
				if (bitmap != null) {
					color = BitmapUtils.getDominantColor(bitmap);
					if (color == 0) {
						color = Color.BLACK;
					}
				}
			}
		}
		// Specific colors
		else {
			if (getScopedBoolean(context, notiData.packageName,
					"pref_spec_ticker_background_custom")) {
				color = getScopedInt(context, notiData.packageName,
						"pref_spec_ticker_background");
			} else {
				color = getInt2(context, "pref_banner_background_color");
			}
		}

		return color;
	}

	public static boolean isHeadsupDisabled(Context context, String packageName) {
		// Per-app 1 disables heads-up; -1 disables it only when the global flag is set and
		// AppFlavor reports isTicklr, isNotifierPro or isWp7Notifications.
		return getScopedInt(context, packageName,
				"pref_spec_ticker_headsup_disable") == 1
				|| (getScopedInt(context, packageName,
						"pref_spec_ticker_headsup_disable") == -1
						&& getBoolean2(context, "pref_ticker_headsup_disable") && (AppFlavor
							.isTicklr(context)
							|| AppFlavor.isNotifierPro(context) || AppFlavor
								.isWp7Notifications(context)));
	}

	// Slot 1 is the lockscreen, any other slot the heads-up
	private static String slotSuffix(int slot) {
		return slot == 1 ? "lockscreen" : "headsup";
	}
}
