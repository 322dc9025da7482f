package com.tallatix.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.tallatix.NotificationData;
import com.tallatix.R;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.util.IntervalTimer;

import java.io.IOException;

public class NotificationSoundHelper {

	/**
	 * Plays a reminder ringtone when reminders have one enabled, otherwise the per-app or global
	 * notification sound; nothing plays in silent or vibrate mode.
	 */
	public static void playNotificationSound(Context context, NotificationData data) {

		context = context.getApplicationContext();
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		// When the ringer is set to silent or vibrate we disable sound notifications
		if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE
				|| audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT)
			return;

		// If we have a reminder notification we prioritize it
		if (data.reminder && PreferenceHelper.getBoolean2(context, "pref_reminder_ringtone")) {
			// Check if user wants to use custom ringtone
			String ringtoneUri = PreferenceHelper.getString2(context, "pref_reminder_ringtone_uri");

			// An empty stored uri means "use the system default notification sound".
			if (ringtoneUri.isEmpty()) {
				// If no custom uri, load default system ringtone
				final Uri defaultRingtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
				if (defaultRingtone != null) {
					ringtoneUri = defaultRingtone.toString();
				}
			}

			// With no custom uri and no system default (silent), no sound is played, as below;
			// setDataSource would throw NullPointerException on a null uri.
			if (ringtoneUri.isEmpty()) {
				return;
			}

			final MediaPlayer player = new MediaPlayer();
			try {
				Uri setDataSourceUri;

				if (ringtoneUri.isEmpty()) {
					setDataSourceUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
				} else {
					setDataSourceUri = Uri.parse(ringtoneUri);
				}

				player.reset();
				// On IllegalStateException the player is reset and the same source is tried once
				// more; a second failure falls to the outer catch.
				try {
					player.setDataSource(context, setDataSourceUri);
				} catch (IllegalStateException e) {
					player.reset();
					player.setDataSource(context, setDataSourceUri);
				}
				player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
				player.prepare();
				player.start();

				/* Set a timer and release the player after ten seconds */
				IntervalTimer soundTimer = new IntervalTimer(10000) {
					@Override
					protected void onTimeout() {
						player.release();
					}
				};
				soundTimer.start();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				player.release();
			} catch (SecurityException e) {
				e.printStackTrace();
				player.release();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				player.release();
			} catch (IOException e) {
				e.printStackTrace();
				player.release();
			}
			// Else load default or specified notification ringtone
		} else if (PreferenceHelper.isSoundNotification(context, data.packageName)) {

			// Load either the specified custom ringtone for the application or the
			// default custom ringtone uri specified in preferences if available.
			// If not use the native default ringtone.
			String ringtoneUri = "";
			// Lookup order: per-app uri, then global preference uri, then the system default.
			if (!PreferenceHelper.getScopedString(context, data.packageName,
					"pref_spec_sound_ringtone_uri").isEmpty()) {
				ringtoneUri = PreferenceHelper.getScopedString(context, data.packageName,
						"pref_spec_sound_ringtone_uri");
			} else if (!PreferenceHelper.getString2(context, "pref_sound_ringtone_uri").isEmpty()) {
				ringtoneUri = PreferenceHelper.getString2(context, "pref_sound_ringtone_uri");
			} else {
				// If no ringtoneUri present, load the default notification uri from system
				final Uri defaultRingtone = RingtoneManager.getActualDefaultRingtoneUri(context,
						RingtoneManager.TYPE_NOTIFICATION);
				if (defaultRingtone != null) {
					ringtoneUri = defaultRingtone.toString();
				}
			}

			// With no uri from any of the three sources, no sound is played.
			if (TextUtils.isEmpty(ringtoneUri)) {
				return;
			}

			final MediaPlayer player = new MediaPlayer();
			try {
				Uri setDataSourceUri;

				if (ringtoneUri.isEmpty()) {
					setDataSourceUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
				} else {
					setDataSourceUri = Uri.parse(ringtoneUri);
				}

				player.reset();
				try {
					player.setDataSource(context, setDataSourceUri);
				} catch (IllegalStateException e) {
					player.reset();
					player.setDataSource(context, setDataSourceUri);
				}
				player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
				player.prepare();
				player.start();

				/* Set a timer and release the player after ten seconds */
				IntervalTimer soundTimer = new IntervalTimer(10000) {
					@Override
					protected void onTimeout() {
						player.release();
					}
				};
				soundTimer.start();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				player.release();
			} catch (SecurityException e) {
				e.printStackTrace();
				player.release();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				player.release();
			} catch (IOException e) {
				e.printStackTrace();
				player.release();
			}
		}
	}

	/**
	 * Skipped in silent or vibrate mode, like notification sounds; a new RawSoundPlayer is made
	 * per call.
	 */
	public static void playUnlockSound(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		// When the ringer is set to silent or vibrate we disable sound notifications
		if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE
				|| audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT)
			return;

		RawSoundPlayer rawSoundPlayer = new RawSoundPlayer();
		rawSoundPlayer.playRawResource(context, R.raw.unlock);
	}

	public static String getDefaultRingtoneTitle(Context context) {
		String title = "";
		final Ringtone defaultRingtone = RingtoneManager.getRingtone(context,
				Settings.System.DEFAULT_NOTIFICATION_URI);
		if (defaultRingtone != null) {
			title = defaultRingtone.getTitle(context);
		}
		return title;
	}

	/**
	 * Falls back to the default ringtone title when the preference is empty or the stored uri
	 * gives no ringtone.
	 */
	public static String getRingtoneTitle(Context context, String preferenceKey) {
		String title;
		String ringtoneUri = PreferenceHelper.getString2(context, preferenceKey);

		if (ringtoneUri == null || ringtoneUri.isEmpty()) {
			title = getDefaultRingtoneTitle(context);
		} else {
			final Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse(ringtoneUri));
			if (ringtone != null) {
				title = ringtone.getTitle(context);
			} else {
				title = getDefaultRingtoneTitle(context);
			}
		}
		return title;
	}
}
