/*
 * Static helpers around Android system services, settings and intents: they switch and read
 * Bluetooth, Wi-Fi, ringer, brightness and rotation, check SDK levels, read screen metrics from
 * framework dimension resources, resolve app icons through an icon pack, and launch the camera,
 * dialer, apps, the uninstall screen and the settings screen. Screen and unlock state is not
 * queried from the system but read from the static flags that ScreenStateReceiver keeps, so
 * isUserPresent, isScreenOn and isLockscreenNeeded are only current once that receiver is
 * registered and has seen broadcasts. Camera launch asks KeyguardHelper whether the lock is secure
 * to pick the camera action. The class itself holds no state.
 */
package com.tallatix.system;

import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Toast;

import com.tallatix.AppFlavor;
import com.tallatix.MainActivity;
import com.tallatix.R;
import com.tallatix.lockscreen.OverlayLockscreen;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.util.IconPackUtils;
import com.tallatix.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Silences warnings from deprecated framework calls used below, such as
 * BluetoothAdapter.getDefaultAdapter, Display.getSize and PowerManager.isScreenOn.
 */
@SuppressWarnings("deprecation")
public class DeviceHelper
{

	/**
	 * Does nothing on a device without a Bluetooth adapter; enable and disable only start the
	 * change, so isBluetoothEnabled may not reflect it straight away.
	 */
	public static void setBluetoothEnabled(boolean enabled)
	{

		BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
		if (bta != null)
		{
			if (enabled)
			{
				bta.enable();
			}
			else
			{
				bta.disable();
			}
		}
	}

	public static boolean isBluetoothSupported()
	{
		return BluetoothAdapter.getDefaultAdapter() != null;
	}

	/**
	 * Returns false instead of failing when there is no adapter; the adapter is fetched again
	 * after the support check.
	 */
	public static boolean isBluetoothEnabled()
	{
		if (!isBluetoothSupported()) return false;
		BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
		return bta.isEnabled();
	}

	/**
	 * A null WifiManager makes this a no-op.
	 */
	public static void setWifiEnabled(Context context, boolean enable)
	{
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wm != null) wm.setWifiEnabled(enable);
	}

	/**
	 * Reports false when the Wi-Fi service is unavailable.
	 */
	public static boolean isWifiEnabled(Context context)
	{
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return wm != null ? wm.isWifiEnabled() : false;
	}

	/**
	 * The profile is passed unchanged to AudioManager, so it must be one of the AudioManager
	 * ringer-mode constants.
	 */
	public static void setRingerMode(Context context, int profile)
	{
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		am.setRingerMode(profile);
	}

	public static int getRingerMode(Context context)
	{
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return am.getRingerMode();
	}

	/**
	 * Writing Settings.System needs the write-settings permission; true stores the automatic
	 * brightness mode, false the manual one.
	 */
	public static void setAutoBrightness(Context context, boolean enable)
	{
		if (enable) Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		else Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

	}

	/**
	 * If the brightness-mode setting is missing, the exception is printed and false is returned,
	 * so a missing setting reads as manual.
	 */
	public static boolean isAutoBrightness(Context context)
	{
		boolean autoBrightness = false;
		try
		{
			autoBrightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
		}
		catch (Settings.SettingNotFoundException e)
		{
			e.printStackTrace();
		}
		return autoBrightness;
	}

	/**
	 * Takes the first installed package whose lowercased name contains "calcul", in the order
	 * getInstalledPackages returns them; for example a package ending in ".Calculator" lowercases
	 * to ".calculator" and matches. Labels are collected but only the first match's package name
	 * is used, and nothing happens when there is no match or it has no launch intent.
	 */
	public static void launchCalculator(Context context)
	{
		List<Map<String, Object>> calculatorApps = new ArrayList<Map<String, Object>>();
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packs = pm.getInstalledPackages(0);

		for (PackageInfo pi : packs)
		{
			String packname = pi.packageName.toLowerCase();
			if (packname.contains("calcul"))
			{
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("appName", pi.applicationInfo.loadLabel(pm));
				map.put("packageName", pi.packageName);
				calculatorApps.add(map);
			}

		}
		if (calculatorApps.size() >= 1)
		{
			Intent calculatorApp = pm.getLaunchIntentForPackage((String) calculatorApps.get(0).get("packageName"));
			if (calculatorApp != null)
			{
				context.startActivity(calculatorApp);
			}
		}
	}

	public static void openMainActivity(Context context)
	{
		Intent settings = new Intent(context, MainActivity.class);
		// NEW_TASK lets this start from a non-activity context such as a service or receiver.
		settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(settings);
	}

	public static void setAutoRotation(Context context, boolean enable)
	{
		// Stores 1 for on and 0 for off, matching the check in isAutoRotation.
		Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, enable ? 1 : 0);
	}

	/**
	 * Only the stored value 1 counts as enabled; a missing setting is printed and read as
	 * disabled.
	 */
	public static boolean isAutoRotation(Context context)
	{
		boolean autoRotationEnabled = false;
		try
		{
			autoRotationEnabled = (Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1);
		}
		catch (Settings.SettingNotFoundException e)
		{
			e.printStackTrace();
		}
		return autoRotationEnabled;
	}

	/**
	 * Each version check compares the running SDK level with a fixed release code, so its answer
	 * never changes while the process runs.
	 */
	public static boolean isKitKatOrLater()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public static boolean isIceCreamSandwichOrLater()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public static boolean isJellyBeanOrLater()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean isLollipopOrLater()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	public static boolean isMarshmallowOrLater()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	public static boolean isJellyBeanMr2OrLater()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	/**
	 * Looks up the framework dimension by name; getIdentifier returns 0 when the platform has no
	 * such resource, and then 0 pixels is returned. The value is the resource size, not proof that
	 * a bar is shown.
	 */
	public static int getNavigationBarHeight(Context context)
	{
		Resources resources = context.getResources();
		int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
		if (resourceId > 0)
		{
			return resources.getDimensionPixelSize(resourceId);
		}
		return 0;
	}

	/**
	 * Same lookup as getNavigationBarHeight for the status bar dimension, falling back to 0.
	 */
	public static int getStatusBarHeight(Context context)
	{
		int result = 0;
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0)
		{
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * Returns the vertical size of the default display in pixels, so the value follows the current
	 * orientation.
	 */
	public static int getScreenHeight(Context context)
	{
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size.y;
	}

	/**
	 * Returns the icon of the given package, taken from the selected icon pack when one is set
	 */
	public static Drawable getAppIcon(Context context, String packageName)
	{
		if (packageName != null)
		{
			PackageManager pm = context.getPackageManager();
			Drawable icon = null;

			// The pseudo-names "camera" and "dialer", which launchApp also accepts, are swapped
			// for the package chosen in preferences, with an empty string as the default.
			if (packageName.equals("camera"))
			{
				packageName = PreferenceHelper.getStringOr(context, "camera_icon_package", "");
			}
			else if (packageName.equals("dialer"))
			{
				packageName = PreferenceHelper.getStringOr(context, "dialer_icon_package", "");
			}

			try
			{
				String iconPack = PreferenceHelper.getString2(context, "pref_notification_icon_pack");
				// The icon pack is consulted only when the stored choice differs from the
				// preference default; when it is the default, or the pack has no icon for the
				// package, the system application icon is used.
				if (!iconPack.equals(PreferenceHelper.getStringDefault(context, "pref_notification_icon_pack")))
					icon = IconPackUtils.loadIconDrawable(context, iconPack, packageName);

				if (icon == null) icon = pm.getApplicationIcon(packageName);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (OutOfMemoryError e)
			{
				e.printStackTrace();
			}

			// Null here means the package was not found or loading ran out of memory, so callers
			// must handle a null icon.
			return icon;
		}

		return null;
	}

	/**
	 * Picks the rule by app flavor: the first two flavors need the lock screen when the overlay is
	 * visible or the user has not unlocked, the locker flavors only when the overlay is visible,
	 * and any other flavor whenever the user is not present. Example: a locker flavor with the
	 * overlay hidden and the user absent gives false.
	 */
	public static boolean isLockscreenNeeded(Context context)
	{
		boolean ret = true;

		if (AppFlavor.isNotifierPro(context) || AppFlavor.isWp7Notifications(context))
		{
			ret = OverlayLockscreen.isVisible() || !isUserPresent(context);
		}
		else if (AppFlavor.isLockerOrSlideLock(context))
		{
			ret = OverlayLockscreen.isVisible();
		}
		else
		{
			ret = !isUserPresent(context);
		}
		return ret;
	}

	/**
	 * Reads the flag ScreenStateReceiver sets on USER_PRESENT and clears on SCREEN_OFF; it starts
	 * false, and context is not used.
	 */
	public static boolean isUserPresent(Context context)
	{
		return ScreenStateReceiver.userPresent;
	}

	/**
	 * Set by SCREEN_ON and USER_PRESENT, cleared by SCREEN_OFF; context is not used.
	 */
	public static boolean isScreenOn(Context context)
	{
		return ScreenStateReceiver.screenOn;
	}

	public static boolean hasSoftwareNavigation(Context context)
	{
		// Counts any ICE_CREAM_SANDWICH or later device without a permanent menu key as having
		// on-screen navigation; earlier releases always give false.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && ViewConfiguration.get(context).hasPermanentMenuKey() == false;
	}

	public static boolean isCharging(Context context)
	{
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// A null receiver with the sticky ACTION_BATTERY_CHANGED filter returns the last battery
		// broadcast without subscribing to later ones.
		Intent batteryStatus = context.registerReceiver(null, ifilter);
		int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		boolean usbCharge = plugged == BatteryManager.BATTERY_PLUGGED_USB;
		boolean acCharge = plugged == BatteryManager.BATTERY_PLUGGED_AC;
		// Only USB and AC count; other plug types, or -1 when the extra is missing, give false.
		return usbCharge || acCharge;
	}

	public static boolean isTablet(Context context)
	{
		// Masks out the screen-size bits and compares the size class, so LARGE and XLARGE count as
		// a tablet while SMALL and NORMAL do not.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The preference holds either "camera" for the system still-image camera or a package name to
	 * launch. The shared flags start the target in a new task with no history and no recents
	 * entry, and no animation is added on each launch.
	 */
	public static void openCamera(Context context)
	{
		final int FLAGS = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;

		String pref = PreferenceHelper.getStringOr(context, "pref_lockscreen_camera", "camera");
		if (pref.equals("camera"))
		{
			// With a secure keyguard on JELLY_BEAN_MR1 or later, the secure camera action is tried
			// first; otherwise the normal still-image action is used.
			if (KeyguardHelper.isKeyguardSecure(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
				Intent i = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE);
				i.setFlags(FLAGS);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				try
				{
					context.startActivity(i);
				}
				catch (ActivityNotFoundException e)
				{
					Logger.error("Device", "Opening secure camera failed, opening standard camera");
					// If this fallback also finds no activity, the no-camera toast shows.
					i = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
					i.setFlags(FLAGS);
					i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					try
					{
						context.startActivity(i);
					}
					catch (ActivityNotFoundException e2)
					{
						Toast.makeText(context, "No camera app found", Toast.LENGTH_LONG).show();
					}
				}

			}
			else
			{
				try
				{
					Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
					intent.setFlags(FLAGS);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					context.startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					Toast.makeText(context, "No camera app found", Toast.LENGTH_LONG).show();
					// The failure is also sent to the crash-reporting library.
					com.crashlytics.android.Crashlytics.getInstance().core.logException(e);
				}
			}
		}
		else
		{
			PackageManager pm = context.getPackageManager();
			// A chosen package without a launch intent shows the lock-screen camera toast instead.
			Intent intent = pm.getLaunchIntentForPackage(pref);
			if (intent != null)
			{
				intent.setFlags(FLAGS);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				context.startActivity(intent);
			}
			else
				Toast.makeText(context, R.string.lockscreen_camera_toast, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Opens the dial pad with the same flags as openCamera; an ActivityNotFoundException from
	 * startActivity reaches the caller.
	 */
	public static void openDialer(Context context)
	{
		final int FLAGS = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;

		Intent dial = new Intent(Intent.ACTION_DIAL);
		dial.setFlags(FLAGS);
		dial.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		context.startActivity(dial);
	}

	public static void launchApp(Context context, String packageToLaunch)
	{
		// Ignores a null context, a null or empty package, and this app's own package.
		if (context == null || packageToLaunch == null || TextUtils.isEmpty(packageToLaunch) || packageToLaunch.equals(context.getPackageName()))
			return;

		// "camera" and "dialer" are pseudo-names, as in getAppIcon, and go to openCamera and
		// openDialer.
		if (packageToLaunch.equals("camera"))
		{
			openCamera(context);
		}
		else if (packageToLaunch.equals("dialer"))
		{
			openDialer(context);
		}
		else
		{
			PackageManager pm = context.getPackageManager();

			Intent i = new Intent();
			try
			{
				i = pm.getLaunchIntentForPackage(packageToLaunch);
				// A package with no launch intent is turned into NameNotFoundException, which the
				// empty catch swallows, so the call quietly does nothing.
				if (i == null) throw new PackageManager.NameNotFoundException();

				i.addCategory(Intent.CATEGORY_LAUNCHER);
				context.startActivity(i);
			}
			catch (PackageManager.NameNotFoundException e)
			{
			}
		}
	}

	public static void uninstallApp(Context context, String packageToLaunch)
	{
		// Same guard as launchApp, so this app is never offered for uninstall by itself.
		if (context == null || packageToLaunch == null || TextUtils.isEmpty(packageToLaunch) || packageToLaunch.equals(context.getPackageName()))
			return;

		Uri packageURI = Uri.parse("package:" + packageToLaunch);
		// ACTION_DELETE with a package: URI opens the system uninstall confirmation for that
		// package.
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
		uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(uninstallIntent);
	}

	/**
	 * Asks PowerManager directly instead of using ScreenStateReceiver's flag: isInteractive on
	 * LOLLIPOP and later, isScreenOn before.
	 */
	public static boolean isScreenInteractive(Context context)
	{
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			return powerManager.isInteractive();
		}
		else
		{
			if (DeviceHelper.isLollipopOrLater())
			{
				return powerManager.isInteractive();
			}
			else
				return powerManager.isScreenOn();
		}
	}

	public static void openAppSettings(Context context, String packageToLaunch)
	{
		// Same guard as launchApp; the package goes into a package: URI for the system app-details
		// page.
		if (context == null || packageToLaunch == null || TextUtils.isEmpty(packageToLaunch) || packageToLaunch.equals(context.getPackageName()))
			return;

		Intent i = new Intent();
		i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		i.setData(Uri.fromParts("package", packageToLaunch, null));
		context.startActivity(i);
	}

	public static boolean hasProximitySensor(Context context)
	{
		PackageManager packageManager = context.getPackageManager();
		// Checks only the device's declared system features.
		return packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY);
	}

	public static boolean isSamsungDevice(Context context)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// Only LOLLIPOP or later devices can return true, and the lowercased Build.BRAND must
			// equal the literal exactly.
			if (Build.BRAND.toLowerCase().equals("samsung")) return true;
		}
		return false;
	}

	public static boolean isWearInstalled(Context context)
	{
		PackageManager pm = context.getPackageManager();
		boolean installed;
		try
		{
			// NameNotFoundException means the package is absent; the returned info is discarded,
			// so GET_ACTIVITIES only widens a result nobody reads.
			pm.getPackageInfo("com.google.android.wearable.app", PackageManager.GET_ACTIVITIES);
			installed = true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			installed = false;
		}
		return installed;
	}

}
