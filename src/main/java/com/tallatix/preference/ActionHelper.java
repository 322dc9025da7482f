/*
 * Static entry points for actions started from the preference screens: a contact menu that turns a
 * choice into a mailto chooser with a tagged subject and an attached log, links that open the
 * store listing or a publisher search, a plain-text share, and shortcuts to the system screens for
 * notification access, overlay and write-settings permissions. Several launchers catch
 * ActivityNotFoundException and show a toast instead. rateApp also records in the app preferences
 * that the rating prompt has been handled. The two URL builders fill the package name into a fixed
 * template for rateApp and shareApp.
 */
package com.tallatix.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.tallatix.AppFlavor;
import com.tallatix.R;
import com.tallatix.debug.DebugActivity;
import com.tallatix.util.Logger;
import com.tallatix.view.dialog.InfoDialog;

import java.io.File;

public class ActionHelper {

	/**
	 * Opens AlertDialog listing contact methods
	 *
	 * @param activity
	 */
	public static void showContactDialog(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// The item order fixes the index passed to handleContactChoice: 0 love, 1 dislike, 2 bug,
		// 3 help.
		builder.setItems(new CharSequence[] {
				activity.getString(R.string.contact_love),
				activity.getString(R.string.contact_dislike),
				activity.getString(R.string.contact_bug),
				activity.getString(R.string.contact_help) },
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handleContactChoice(activity, which);
					}
				});
		builder.show();
	}

	/**
	 * Handle contact choice
	 *
	 * @param activity
	 * @param which
	 */
	private static void handleContactChoice(final Activity activity, int which) {
		String versionName;
		final String subject;
		final String body;
		// Choice 0 skips email and opens the store listing through rateApp, so only indices 1 to 3
		// build a message.
		if (which == 0) {
			rateApp(activity);
		} else {
			try {
				// On lookup failure the version becomes an empty string, so the subject still ends
				// with the app name and a trailing space.
				versionName = activity.getPackageManager().getPackageInfo(
						activity.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e2) {
				e2.printStackTrace();
				versionName = "";
			}
			body = activity.getString(R.string.about_contact_message_help)
					+ "\n\n";
			// ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mail
			// addresses.
			final Intent intent = new Intent(Intent.ACTION_SENDTO);
			// This is the send to parameter
			String uriText = "mailto:" + activity.getString(R.string.app_contact);

			// Maps the menu index to a subject tag, for example which 2 gives "[BUG]".
			switch (which) {
			case 0:
				subject = "[LOVE]";
				break;
			case 1:
				subject = "[DISLIKE]";
				break;
			case 2:
				subject = "[BUG]";
				break;
			case 3:
				subject = "[HELP]";
				break;
			default:
				subject = "";
				break;
			}
			// Subject
			uriText += "?subject=";
			// Each part is encoded separately so spaces and newlines cannot break the query
			// string; which 2 decodes to the subject "[BUG] <app name> <version>".
			uriText += Uri.encode(subject);

			uriText += Uri.encode(" ");
			uriText += Uri.encode(
					activity.getString(R.string.app_name) + " " + versionName);

			// Body
			uriText += "&body=";
			uriText += Uri.encode(body);

			Uri uri = Uri.parse(uriText);
			intent.setData(uri);

			// The chooser is started only inside this callback, after the log file is written; the
			// intent is final so the callback can still add the attachment.
			Logger.writeLogFile(activity, new Logger.LogCallback() {
				@Override
				public void onLogFileReady(File logFile) {
					// With no log file the mail is still offered, just without an attachment.
					if (logFile != null) {
						Uri log_uri = Uri.parse("file://"
								+ logFile.getAbsolutePath());
						intent.putExtra(android.content.Intent.EXTRA_STREAM,
								log_uri);
					}
					activity.startActivityForResult(Intent.createChooser(intent,
							activity.getString(R.string.about_feedback)), 0);
				}
			});
		}
	}

	public static void openNotificationAccessSettings(Context context) {
		// Toast message
	    Toast.makeText(context, context.getString(R.string.permission_hit_back), Toast.LENGTH_SHORT).show();

	    // Open settings
	    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
	        // API 18 and later have a dedicated notification listener screen; older versions fall
	        // back to the accessibility screen.
	        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
	        // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings screen out of the back stack
	        // and the recents list, so pressing back returns here.
	        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	        try{
	            context.startActivity(intent);
	        } catch (ActivityNotFoundException e) {
	            Toast.makeText(context, context.getString(R.string.toast_service_settings_not_found), Toast.LENGTH_LONG).show();
	        }
	    }
	    else {
	        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
	        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	        try{
	            context.startActivity(intent);
	        } catch (ActivityNotFoundException e) {
	            Toast.makeText(context, context.getString(R.string.toast_service_settings_not_found), Toast.LENGTH_LONG).show();
	        }
	    }
	}

	public static void openOverlaySettings(Context context) {
		// Toast message
	    Toast.makeText(context, context.getString(R.string.permission_hit_back), Toast.LENGTH_SHORT).show();

	    // Open settings
	    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
	    // The package: URI opens the overlay permission page for this app only; no
	    // ActivityNotFoundException is caught here.
	    intent.setData(Uri.parse("package:" + context.getPackageName()));
	    context.startActivity(intent);
	}

	public static void openWriteSettings(Context context) {
		// Toast message
	    Toast.makeText(context, context.getString(R.string.permission_hit_back), Toast.LENGTH_SHORT).show();

	    // Open settings
	    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	    intent.setData(Uri.parse("package:" + context.getPackageName()));
	    context.startActivity(intent);
	}

	public static void showInfoDialog(Context context) {
		new InfoDialog(context).show();
	}

	public static void openDebugActivity(Context context) {
		Intent debugActivity = new Intent(context, DebugActivity.class);
		context.startActivity(debugActivity);
	}

	public static void rateApp(Context context) {
		// The store listing is built from the package name in R.string.app_package, not from the
		// running package.
		String url = buildMarketUrl(context, context.getString(R.string.app_package));

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		// NEW_TASK lets this start from a non-Activity context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, context.getString(R.string.toast_store_not_found), Toast.LENGTH_LONG).show();
		}

		// Set rate dialog as shown
		SharedPreferences.Editor editor = AppFlavor.getPreferences(context).edit();
		// Written after the try, so the flag is set even when no store app was found.
		editor.putBoolean("pref_flag_rate_dialog", true);
		editor.commit();
	}

	public static void openPublisherPage(Context context) {
		String publisherUrl = "market://search?q=pub:Example Studio";
		if (publisherUrl.contains("[DEV]")) {
			publisherUrl = publisherUrl.replace("[DEV]", "DEVELOPER_ID");
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(publisherUrl));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, context.getString(R.string.toast_store_not_found), Toast.LENGTH_LONG).show();
		}
	}

	public static void shareApp(Context context) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// Shares the https link rather than the market scheme, so the text is a plain web address.
		String shareBody = buildPlayStoreUrl(context, context
				.getString(R.string.app_package));
		intent.putExtra(Intent.EXTRA_TEXT, shareBody);
		intent.putExtra(Intent.EXTRA_SUBJECT, "Check out this app!");
		context.startActivity(Intent.createChooser(intent, "Share"));
	}

	public static String buildMarketUrl(Context context, String packageName) {
		String marketUrl = "market://details?id=[PACKAGE]";
		if (marketUrl.contains("[PACKAGE]")) {
			marketUrl = marketUrl.replace("[PACKAGE]", packageName);
		}
		return marketUrl;
	}

	/**
	 * Same substitution as buildMarketUrl, producing an https store address.
	 */
	public static String buildPlayStoreUrl(Context context, String packageName) {
		String playStoreUrl = "https://play.google.com/store/apps/details?id=[PACKAGE]";
		if (playStoreUrl.contains("[PACKAGE]")) {
			playStoreUrl = playStoreUrl.replace("[PACKAGE]", packageName);
		}
		return playStoreUrl;
	}
}
