/*
 * Robolectric tests for the lock-screen status bar. Each indicator is fed from its system source:
 * a sticky battery broadcast, telephony signal strength, connectivity, and Bluetooth and ringer
 * broadcasts. The tests then check the text, icon or visibility that indicator shows. The
 * pref_lockscreen_battery preference is set before the bar is built and chooses whether the
 * percentage is always shown or only while plugged. iconOf is shared with the other view tests and
 * identifies an ImageView's drawable by the resource it was created from.
 */
package com.tallatix.view;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallatix.R;
import com.tallatix.preference.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StatusBarViewTest {

    /**
     * The application context, through which the battery and state broadcasts are sent.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the resource id that the ImageView's drawable was created from, read from the
     * drawable's shadow; a view that is not an ImageView throws ClassCastException.
     */
    public static int iconOf(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /**
     * Sends a sticky ACTION_BATTERY_CHANGED with a fixed scale of 50, so the shown percentage is
     * level*100/50: level 42 gives 84%, level 6 gives 12%. Because the broadcast is sticky, a
     * receiver registered later still gets it, and plugged 0 means on battery.
     */
    private void battery(int level, int plugged) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTimeBatterySignalWifiAndBluetoothFromTheirSources() {
        PreferenceHelper.setString(app, "pref_lockscreen_battery", "on");
        // The battery is set before the bar exists, so the bar can learn it only from the sticky
        // intent.
        battery(42, BatteryManager.BATTERY_PLUGGED_AC);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StatusBarView bar = new StatusBarView(activity);
        activity.setContentView(bar);
        bar.refresh();
        shadowOf(Looper.getMainLooper()).idle();

        // Only a digit, a colon and two digits are required, so the check holds in 12- or 24-hour
        // format at any time of day.
        assertTrue(((TextView) bar.findViewById(R.id.statusbar_clock)).getText().toString().matches(".*\\d:\\d\\d.*"));
        assertEquals("84%", ((TextView) bar.findViewById(R.id.battery_percentage)).getText().toString());
        // At 84% on AC power the charging variant of the 85 icon is expected.
        assertEquals(R.drawable.ic_lockscreen_battery_jb_charging_85, iconOf(bar.findViewById(R.id.battery)));

        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // An RSSI of -73 dBm on a GSM cell is expected to show the two-bar signal icon.
        shadowOf(telephony).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(
                CellSignalStrengthGsmBuilder.newBuilder().setRssi(-73).build())).build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_signal_cellular_2_bar_white_36dp, iconOf(bar.findViewById(R.id.signal)));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo disconnected = ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        // The shadow manager and the broadcast both carry the same disconnected Wi-Fi info, so the
        // bar sees disconnected whichever one it reads; the Wi-Fi icon must then be gone.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, disconnected);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, disconnected));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, bar.findViewById(R.id.statusbar_wifi).getVisibility());

        // Bluetooth off must hide its icon. The connection broadcast that follows must show it
        // again with the connected drawable, so the order of the two broadcasts matters.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, bar.findViewById(R.id.bluetooth).getVisibility());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, bar.findViewById(R.id.bluetooth).getVisibility());
        assertEquals(R.drawable.ic_bluetooth_connected_white_36dp, iconOf(bar.findViewById(R.id.bluetooth)));

        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // Vibrate mode must make the ringer indicator visible.
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, bar.findViewById(R.id.statusbar_ringer).getVisibility());
    }

    @Test
    public void chargingModeShowsPercentOnlyWhilePluggedAndLowBandIcon() {
        // "charging" shows the percentage only while a charger is plugged in.
        PreferenceHelper.setString(app, "pref_lockscreen_battery", "charging");
        battery(6, 0);
        // This bar is never attached to a window, yet it must show the battery state, and the test
        // unregisters its receivers itself at the end.
        StatusBarView bar = new StatusBarView(app);
        shadowOf(Looper.getMainLooper()).idle();
        // At 12% unplugged the text is still set but hidden, and the non-charging 15 icon is used.
        assertEquals("12%", ((TextView) bar.findViewById(R.id.battery_percentage)).getText().toString());
        assertEquals(View.GONE, bar.findViewById(R.id.battery_percentage).getVisibility());
        assertEquals(R.drawable.ic_lockscreen_battery_jb_15, iconOf(bar.findViewById(R.id.battery)));

        // Plugging in by USB at the same level makes the percentage visible and switches to the
        // charging 15 icon; battery() already idles the looper.
        battery(6, BatteryManager.BATTERY_PLUGGED_USB);
        assertEquals(View.VISIBLE, bar.findViewById(R.id.battery_percentage).getVisibility());
        assertEquals(R.drawable.ic_lockscreen_battery_jb_charging_15, iconOf(bar.findViewById(R.id.battery)));
        // The bar is never detached, so its receivers on the long-lived application context are
        // removed explicitly.
        bar.unregisterReceivers();
    }

    @Test
    public void layoutWithoutTheRingerContainerBuildsTheOtherIndicators() {
        // The wrapping context hands out an inflater that inflates the real layout and then
        // removes the statusbar_ringer view from its parent.
        final LayoutInflater inflater = LayoutInflater.from(app);
        // the same status bar layout, less its ringer container
        Context withoutRinger = new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                // Every service other than the inflater comes from the application unchanged.
                if (!Context.LAYOUT_INFLATER_SERVICE.equals(name)) return super.getSystemService(name);
                return new LayoutInflater(inflater, this) {
                    @Override
                    public LayoutInflater cloneInContext(Context context) {
                        return this;
                    }

                    @Override
                    public View inflate(int resource, ViewGroup root, boolean attachToRoot) {
                        // Inflates with the real inflater; the layout must contain the ringer, or
                        // findViewById returns null and the removal throws.
                        View view = inflater.inflate(resource, root, attachToRoot);
                        View ringer = view.findViewById(R.id.statusbar_ringer);
                        ((ViewGroup) ringer.getParent()).removeView(ringer);
                        return view;
                    }
                };
            }
        };
        PreferenceHelper.setString(app, "pref_lockscreen_battery", "on");
        battery(42, 0);
        StatusBarView bar = new StatusBarView(withoutRinger);
        shadowOf(Looper.getMainLooper()).idle();
        // The bar must still build without the ringer, and the battery text is still 84% for level
        // 42 of 50.
        assertNull(bar.findViewById(R.id.statusbar_ringer));
        assertEquals("84%", ((TextView) bar.findViewById(R.id.battery_percentage)).getText().toString());
        bar.unregisterReceivers();
    }
}
