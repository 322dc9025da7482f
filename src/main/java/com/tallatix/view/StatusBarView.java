/*
 * Shows a lock-screen status bar whose sections (clock, battery, Bluetooth, ringer, cellular
 * signal, Wi-Fi) come from an inflated layout, and keeps each section current from system
 * broadcasts and a telephony listener. The constructor sets up only the sections whose container
 * view exists in the layout. Where it can, it reads each section's starting state, then registers
 * a receiver or listener that updates the icons later. All receivers are registered on the
 * constructor's context, so unregisterReceivers must be called to release them once the view is no
 * longer needed. The battery-text rule in updateBatteryText runs both from refresh and from every
 * battery broadcast.
 */
package com.tallatix.view;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DigitalClock;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallatix.R;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.system.DeviceHelper;

@SuppressLint("NewApi")
public class StatusBarView extends FrameLayout {
	/**
	 * Context used both to register and to unregister every receiver; Android requires
	 * unregistering through the same context that registered.
	 */
	private Context context;
	private DigitalClock clock;
	/**
	 * Each receiver field stays null when its section is absent from the layout, and the null
	 * checks in unregisterReceivers rely on that.
	 */
	private BroadcastReceiver ringerReceiver, batteryReceiver;
	private BluetoothReceiver bluetoothReceiver;
	private NetworkReceiver networkReceiver;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Set only when the signal section exists, and dropped again in unregisterReceivers.
	 */
	private TelephonyManager telephonyManager;
	private SignalStrengthListener signalListener;		

	public StatusBarView(Context context) {
		this(context, null);
	}

	public StatusBarView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StatusBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.context = context;
		// Inflating with attachToRoot true makes the layout's views children of this FrameLayout,
		// so the findViewById calls below can reach them.
		LayoutInflater li = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.view_status_bar, this, true);

		clock = (DigitalClock) findViewById(R.id.statusbar_clock);
		
		
		// The battery receiver gets no explicit first read, because ACTION_BATTERY_CHANGED is a
		// sticky broadcast: registering for it delivers the current state at once.
		if (findViewById(R.id.statusbar_battery) != null) {
			IntentFilter itf = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			batteryReceiver = new BatteryReceiver();
			context.registerReceiver(batteryReceiver, itf);
		}
		
		if (findViewById(R.id.statusbar_bluetooth) != null) {
			// getDefaultAdapter returns null on devices without Bluetooth; the icon is then
			// hidden, but the receiver is still registered.
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			ImageView bluetooth = (ImageView) findViewById(R.id.bluetooth);
			if(bluetoothAdapter!=null && bluetoothAdapter.isEnabled()) {
				bluetooth.setVisibility(View.VISIBLE);
			}
			else {
				bluetooth.setVisibility(View.GONE);
			}
			
			bluetoothReceiver = new BluetoothReceiver();
			IntentFilter bluetoothFilter = new IntentFilter();
			// Both on/off changes and connection changes are delivered to BluetoothReceiver, which
			// tells them apart by action.
			bluetoothFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			bluetoothFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
			context.registerReceiver(bluetoothReceiver, bluetoothFilter);
		}
		
		final View ringer = findViewById(R.id.statusbar_ringer);
		if (ringer != null) {
			final ImageView ringerIcon = (ImageView) findViewById(R.id.ringer);
			// Initial ringer state
			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			// Sets the starting icon from the current mode. Silent and vibrate show the container
			// with the matching icon, while normal hides the whole container.
			switch (am.getRingerMode()) {
			case AudioManager.RINGER_MODE_SILENT:
				ringerIcon.setImageResource(R.drawable.ic_notifications_off_white_36dp);
				ringer.setVisibility(View.VISIBLE);
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				ringerIcon.setImageResource(R.drawable.ic_vibration_white_36dp);
				ringer.setVisibility(View.VISIBLE);
				break;
			case AudioManager.RINGER_MODE_NORMAL:
				ringer.setVisibility(View.GONE);
				break;
			default:
				break;
			}

			IntentFilter ringerFilter = new IntentFilter(
					AudioManager.RINGER_MODE_CHANGED_ACTION);
			// Repeats the mapping above on each change, reading the mode from AudioManager rather
			// than from the intent, and updating the captured ringer and ringerIcon views.
			ringerReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
					switch (am.getRingerMode()) {
					case AudioManager.RINGER_MODE_SILENT:
						Log.i("StatusBarView", "Ringer mode switched to silent");
						ringerIcon.setImageResource(R.drawable.ic_notifications_off_white_36dp);
						ringer.setVisibility(View.VISIBLE);
						break;
					case AudioManager.RINGER_MODE_VIBRATE:
						Log.i("StatusBarView", "Ringer mode switched to vibrate");
						ringerIcon.setImageResource(R.drawable.ic_vibration_white_36dp);
						ringer.setVisibility(View.VISIBLE);
						break;
					case AudioManager.RINGER_MODE_NORMAL:
						Log.i("StatusBarView", "Ringer mode switched to normal");
						ringer.setVisibility(View.GONE);
						break;
					default:
						break;
					}
				}
			};
			context.registerReceiver(ringerReceiver, ringerFilter);
		}
		
		if (findViewById(R.id.statusbar_signal) != null) {
			telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			ImageView signal = (ImageView) findViewById(R.id.signal);
			// The listener keeps the icon view; LISTEN_SIGNAL_STRENGTHS makes the manager call
			// onSignalStrengthsChanged, and until the first call the icon keeps its layout
			// drawable.
			signalListener = new SignalStrengthListener(context, signal);
			telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		}
		
		final View wifi = findViewById(R.id.statusbar_wifi);	
		if (wifi != null) {
			ImageView wifiIcon = (ImageView) findViewById(R.id.wifi);
			// The icon is fixed at full strength; only the container's visibility follows the
			// Wi-Fi connection through NetworkReceiver.
			wifiIcon.setImageResource(R.drawable.ic_signal_wifi_4_bar_white_36dp);

			IntentFilter networkFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			networkReceiver = new NetworkReceiver(wifi);
			context.registerReceiver(networkReceiver, networkFilter);
		}

	}

	public void refresh() {
		// Hides the whole bar when the preference is set and shows it otherwise, then reapplies
		// the percentage-text rule.
		if(PreferenceHelper.getBoolean2(context, "pref_lockscreen_hidestatusbar")) {
			setVisibility(View.GONE);
		}
		else setVisibility(View.VISIBLE);
		updateBatteryText();
	}

	/**
	 * Applies the pref_lockscreen_battery mode to the percentage text. "off" hides it, "on" shows
	 * it, "charging" shows it only while DeviceHelper.isCharging is true, and any other value
	 * hides it. For example, mode "charging" with the charger unplugged falls through to the last
	 * branch and hides the text.
	 */
	private void updateBatteryText() {
		String mode = PreferenceHelper.getString2(context, "pref_lockscreen_battery");
		TextView tv = (TextView) findViewById(R.id.battery_percentage);
		boolean charging = DeviceHelper.isCharging(context);
		
		if(mode.equals("off")) {
			tv.setVisibility(View.GONE);
		}
		else if(mode.equals("on")) {
			tv.setVisibility(View.VISIBLE);
		}
		else if(mode.equals("charging") && charging) {
			tv.setVisibility(View.VISIBLE);
		}
		else {
			tv.setVisibility(View.GONE);
		}
	}

	/**
	 * Releases what the constructor registered. A null check skips any section that was never set
	 * up. IllegalArgumentException, which Context.unregisterReceiver throws for a receiver that is
	 * not registered, is swallowed so that a second call does not fail.
	 */
	public void unregisterReceivers() {
		super.onDetachedFromWindow();

		// Battery level receiver
		if (batteryReceiver != null)
			try {
				context.unregisterReceiver(batteryReceiver);
			} catch (IllegalArgumentException e) {
				/* Do nothing */
			}

		// Ringer mode state receiver & icon
		if (ringerReceiver != null)
			try {
				context.unregisterReceiver(ringerReceiver);
			} catch (IllegalArgumentException e) {
				/* Do nothing */
			}

		// Network state receiver
		if (networkReceiver != null)
			try {
				context.unregisterReceiver(networkReceiver);
			} catch (IllegalArgumentException e) {
				/* Do nothing */
			}
		bluetoothAdapter = null;

		// Bluetooth status receiver
		if (bluetoothReceiver != null)
			try {
				context.unregisterReceiver(bluetoothReceiver);
			} catch (IllegalArgumentException e) {

			}
		
		// LISTEN_NONE stops signal callbacks; the listener and manager are then dropped, so a
		// later call skips this block.
		if (telephonyManager != null) {
			telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_NONE);
			signalListener = null;
		}
		telephonyManager = null;
	}

	/**
	 * Does nothing when the layout has no clock view.
	 */
	public void setClockVisibility(boolean visible) {
		if(this.clock != null) {
			if(visible) {
				this.clock.setVisibility(View.VISIBLE);
			} else {
				this.clock.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Updates the battery icon and percentage text on battery changes
	 */
	private class BatteryReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Both views are looked up again on every broadcast rather than held in fields.
			ImageView batteryImage = (ImageView) findViewById(R.id.battery);
			TextView batteryText = (TextView) findViewById(R.id.battery_percentage);

			// Only USB and AC count as plugged. Any other EXTRA_PLUGGED value, including -1 when
			// the extra is missing, is treated as unplugged and selects the plain icons.
			int plugState = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

			boolean usbCharge = plugState == BatteryManager.BATTERY_PLUGGED_USB;
			boolean acCharge = plugState == BatteryManager.BATTERY_PLUGGED_AC;
			boolean isPlugged = usbCharge || acCharge;

			// Determine the battery charge status
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			// Scales level to 0–100. For example, level 42 with scale 100 gives 42.0, which shows
			// as "42%" after truncation to int and falls in the 28–43 band, selecting the _43
			// drawable.
			float percentage = (float) level / scale * 100;
			batteryText.setText(String.valueOf((int) percentage) + "%");

			// The bands are half-open: below 15, 15–28, 28–43, 43–57, 57–71, 71–85, and 85 or
			// more, each with a charging and a plain drawable. A negative percentage matches no
			// band and leaves the icon unchanged.
			if (percentage >= 0 && percentage < 15) {
				if (isPlugged) {
					batteryImage
							.setImageResource(R.drawable.ic_lockscreen_battery_jb_charging_15);
				} else {
					batteryImage
							.setImageResource(R.drawable.ic_lockscreen_battery_jb_15);
				}
			} else if (percentage >= 15 && percentage < 28) {
				if (isPlugged) {
					batteryImage
							.setImageResource(R.drawable.ic_lockscreen_battery_jb_charging_28);
				} else {
					batteryImage
							.setImageResource(R.drawable.ic_lockscreen_battery_jb_28);
				}
			} else if (percentage >= 28 && percentage < 43) {
				if (isPlugged) {
					batteryImage
							.setImageResource(R.drawable.ic_lockscreen_battery_jb_charging_43);
				} else {
					batteryImage
							.setImageResource(R.drawable.ic_lockscreen_battery_jb_43);
				}
			} else if (percentage >= 43 && percentage < 57) {
				if (isPlugged) {
					batteryImage
							.setImageResource(R.drawable.ic_lockscreen_battery_jb_charging_57);
				} else {
					batteryImage
							.setImageResource(R.drawable.ic_lockscreen_battery_jb_57);
				}
			} else if (percentage >= 57 && percentage < 71) {
				if (isPlugged) {
					batteryImage
							.setImageResource(R.drawable.ic_lockscreen_battery_jb_charging_71);
				} else {
					batteryImage
							.setImageResource(R.drawable.ic_lockscreen_battery_jb_71);
				}
			} else if (percentage >= 71 && percentage < 85) {
				if (isPlugged) {
					batteryImage
							.setImageResource(R.drawable.ic_lockscreen_battery_jb_charging_85);
				} else {
					batteryImage
							.setImageResource(R.drawable.ic_lockscreen_battery_jb_85);
				}
			} else if (percentage >= 85) {
				if (isPlugged) {
					batteryImage
							.setImageResource(R.drawable.ic_lockscreen_battery_jb_charging_100);
				} else {
					batteryImage
							.setImageResource(R.drawable.ic_lockscreen_battery_jb_100);
				}
			}
			// Re-evaluates the percentage-text rule on every battery broadcast, so the "charging"
			// mode follows plug changes.
			updateBatteryText();
		}
	}

	private class SignalStrengthListener extends PhoneStateListener {
		private ImageView signalIcon;
		
		public SignalStrengthListener(Context context, ImageView signalIcon) {
			this.signalIcon = signalIcon;
		}
	
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);
			int gsmSignalStrength = signalStrength.getGsmSignalStrength();
			// Maps the GSM reading to bars, with 99 folded into 0. So 0 gives no bars, 1–14 one,
			// 15–24 two, 25–30 three and 31 four; for example, 20 gives two bars. Any value
			// outside these ranges leaves the icon as it was.
			int asu = gsmSignalStrength == 99 ? 0 : gsmSignalStrength;
			
			if (asu == 0)
				signalIcon.setImageResource(R.drawable.ic_signal_cellular_0_bar_white_36dp);
			else if (asu < 15)
				signalIcon.setImageResource(R.drawable.ic_signal_cellular_1_bar_white_36dp);
			else if (asu < 25)
				signalIcon.setImageResource(R.drawable.ic_signal_cellular_2_bar_white_36dp);
			else if (asu < 31)
				signalIcon.setImageResource(R.drawable.ic_signal_cellular_3_bar_white_36dp);
			else if (asu == 31)
				signalIcon.setImageResource(R.drawable.ic_signal_cellular_4_bar_white_36dp);
		}
	}
	
	private class BluetoothReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The icon is looked up on each broadcast from this view's own hierarchy.
			ImageView btIcon = (ImageView) findViewById(R.id.bluetooth);
			
			// Turning Bluetooth on shows the plain icon and turning it off hides it. Other states,
			// such as turning on or turning off, match no case and change nothing.
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				int state= intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (state) {
					case BluetoothAdapter.STATE_ON:
						Log.i("StatusBarView", "Bluetooth is on");
						btIcon.setVisibility(View.VISIBLE);
						btIcon.setImageResource(R.drawable.ic_bluetooth_white_36dp);
						break;
					case BluetoothAdapter.STATE_OFF:
						Log.i("StatusBarView", "Bluetooth is off");
						btIcon.setVisibility(View.GONE);
						break;
				}
			}
			
			else if (action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
				int state= intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.ERROR);
				switch (state) {
					case BluetoothAdapter.STATE_CONNECTED:
						Log.i("StatusBarView", "Bluetooth is connected");
						btIcon.setVisibility(View.VISIBLE);
						btIcon.setImageResource(R.drawable.ic_bluetooth_connected_white_36dp);
						break;
					case BluetoothAdapter.STATE_DISCONNECTED:
						Log.i("StatusBarView", "Bluetooth is disconnected");
						btIcon.setVisibility(View.VISIBLE);
						btIcon.setImageResource(R.drawable.ic_bluetooth_white_36dp);
						break;
				}
			}
			
		}
		
	};
	
	/**
	 * Shows the given view while wifi is connected and hides it otherwise
	 */
	private class NetworkReceiver extends BroadcastReceiver {
		private View view;
		
		public NetworkReceiver(View view) {
			this.view = view;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reads the Wi-Fi network's state from ConnectivityManager on each connectivity
			// broadcast rather than from the intent; when no Wi-Fi NetworkInfo exists, the view
			// keeps its current visibility.
			ConnectivityManager connManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifi = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifi != null) {
				boolean connected = wifi.isConnected();
				if (connected)
					this.view.setVisibility(View.VISIBLE);
				else
					this.view.setVisibility(View.GONE);
			}
		}
	}

}
