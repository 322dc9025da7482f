package com.tallatix.sound;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;
import android.text.TextUtils;

import com.tallatix.NotificationData;
import com.tallatix.preference.PreferenceHelper;

public class VibrationHelper {

	/**
	 * "custom" reads the user's custom comma list, "default" the global pattern (or its custom list);
	 * any other value is parsed directly. The pattern plays once (repeat index -1).
	 */
	public static void vibrate(Context context, String pattern) {
		if (pattern.equals("custom")) {
			vibrateWithPattern(context, parsePattern(context,
					PreferenceHelper.getString2(context, "pref_sound_vibrate_patern_custom")), -1);
		} else
			vibrateWithPattern(context, parsePattern(context, pattern), -1);
	}

	/**
	 * Launch a vibration
	 */
	private static void vibrateWithPattern(Context context, long[] pattern, int repeatIndex) {

		// When the ringer is set to silent we disable vibration
		// notifications
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Vibrate mode still vibrates; only silent mode suppresses it.
		if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
			return;
		}

		if (pattern == null) {
			return;
		} else if (pattern.length == 1) {
			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(pattern[0]);
			return;
		}

		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(pattern, repeatIndex);
	}

	public static void cancelVibration(Context context) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.cancel();
	}

	/**
	 * Returns the amounts of milliseconds to wait before vibrating Ex : { 100, 1000 } means wait
	 * 100ms and vibrate one second.
	 * 
	 * @return amount of milliseconds to wait before vibrating Can be null in case of an empty
	 *         or unreadable string
	 */
	public static long[] parsePattern(Context context, String vibratePatternString) {
		long[] vibratePatternArray = null;
		final String DEFAULT_VIBRATE_PATTERN = "default";

		if (vibratePatternString.equals(DEFAULT_VIBRATE_PATTERN)) {
			vibratePatternString = PreferenceHelper.getString2(context,
					"pref_sound_vibrate_patern");
		}
		if (vibratePatternString.equals("custom")) {
			vibratePatternString = PreferenceHelper.getString2(context,
					"pref_sound_vibrate_patern_custom");
		}

		if (!TextUtils.isEmpty(vibratePatternString)) {
			// Comma-separated millisecond values, e.g. "100,1000" waits 100 ms then vibrates one
			// second; spaces around a value are ignored, and a non-numeric entry gives no pattern.
			String[] stringArray = vibratePatternString.split(",");

			vibratePatternArray = new long[stringArray.length];

			int i = 0;
			for (String number : stringArray) {
				try {
					vibratePatternArray[i] = Long.parseLong(number.trim());
				} catch (NumberFormatException e) {
					return null;
				}
				i++;
			}
		}
		return vibratePatternArray;
	}

	/**
	 * Return the vibration pattern to use depending on the app preference
	 */
	public static String getVibratePattern(Context context, NotificationData data) {
		String patternPreference = PreferenceHelper.getString2(context,
				"pref_sound_vibrate_patern");
		String DEFAULT_VIBRATE_PATTERN = "default";

		if (patternPreference.equals("custom")) {
			patternPreference = PreferenceHelper.getString2(context,
					"pref_sound_vibrate_patern_custom");
		}

		// A per-app pattern other than "default" overrides the global one, and per-app "custom"
		// reads the app-scoped custom list.
		if (!PreferenceHelper.getScopedString(context, data.packageName,
				"pref_spec_sound_vibrate_pattern").equals(DEFAULT_VIBRATE_PATTERN)) {
			if (PreferenceHelper.getScopedString(context, data.packageName,
					"pref_spec_sound_vibrate_pattern").equals("custom")) {
				patternPreference = PreferenceHelper.getScopedString(context, data.packageName,
						"pref_sound_vibrate_patern_custom");
			} else {
				patternPreference = PreferenceHelper.getScopedString(context, data.packageName,
						"pref_spec_sound_vibrate_pattern");
			}
		}

		return patternPreference;
	}
}
