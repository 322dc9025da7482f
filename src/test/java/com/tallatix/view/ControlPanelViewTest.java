/*
 * Robolectric tests that drive the quick-settings control panel through its clickable layouts.
 * Each tap must change the matching system setting or service state, and the icons and brightness
 * seek bar must follow. Each test builds a fresh activity and sets a panel as its content, either
 * alone or inside the sliding container. It then runs queued main-looper work with idle() before
 * asserting, because settings observers and broadcasts are delivered on the main thread. The last
 * test calls the legacy camera flashlight helper directly and checks torch mode and camera
 * release.
 */
package com.tallatix.view;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;

import com.tallatix.R;
import com.tallatix.util.LegacyFlashLightHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static com.tallatix.view.StatusBarViewTest.iconOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ControlPanelViewTest {

    /**
     * JUnit creates a new instance per test method, so each test gets its own activity; setup()
     * takes it through create, start and resume so views set as its content are attached to a
     * window.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Robolectric's content resolver: settings the test writes here are the ones the panel reads
     * and observes, and its shadow lists the registered content observers.
     */
    private final ContentResolver settings = activity.getContentResolver();

    /**
     * Runs the tasks queued on the main looper; without it, observer callbacks and the broadcasts
     * the test sends would not reach the panel before the assertions.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void togglesChangeTheSettingsAndIconsFollowThem() throws Exception {
        // Starting state is auto-rotation on, automatic brightness and Wi-Fi on, so each single
        // tap below is expected to flip its setting to the opposite value.
        Settings.System.putInt(settings, Settings.System.ACCELEROMETER_ROTATION, 1);
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        SlidingControlPanelView sliding = new SlidingControlPanelView(activity);
        activity.setContentView(sliding);
        // Called after the container is attached; idle then lets the work this queues run before
        // getControlPanelView is used.
        sliding.showControlPanel();
        idle();
        ControlPanelView panel = sliding.getControlPanelView();

        panel.findViewById(R.id.control_panel_wifi_layout).performClick();
        // The state-changed broadcast is sent explicitly so that the icon update it drives runs
        // before the icon is checked.
        activity.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        idle();
        assertFalse(wifi.isWifiEnabled());
        assertEquals(R.drawable.ic_signal_wifi_off_white_36dp, iconOf(panel.findViewById(R.id.control_panel_wifi)));

        panel.findViewById(R.id.control_panel_rotation_layout).performClick();
        idle();
        // 0 means auto-rotation off, which must show the portrait-lock drawable.
        assertEquals(0, Settings.System.getInt(settings, Settings.System.ACCELEROMETER_ROTATION));
        assertEquals(R.drawable.ic_stay_current_portrait_white_36dp, iconOf(panel.findViewById(R.id.control_panel_rotation)));

        panel.findViewById(R.id.control_panel_brightness_layout).performClick();
        idle();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(R.drawable.ic_brightness_low_white_36dp, iconOf(panel.findViewById(R.id.control_panel_brightness)));
        // Writing 77 straight to the setting must move the seek bar to 77, so the panel has to
        // observe the setting and not only reflect its own writes.
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS, 77);
        idle();
        assertEquals(77, ((SeekBar) panel.findViewById(R.id.control_panel_brightness_seekbar)).getProgress());

        // Bluetooth's starting state comes from the shadow adapter, so the test only requires that
        // one click inverts it.
        boolean bluetoothOn = BluetoothAdapter.getDefaultAdapter().isEnabled();
        panel.findViewById(R.id.control_panel_bluetooth_layout).performClick();
        idle();
        assertEquals(!bluetoothOn, BluetoothAdapter.getDefaultAdapter().isEnabled());

        panel.findViewById(R.id.control_panel_flashlight_layout).performClick();
        // The icon is checked straight after the click, without running queued main-looper work.
        assertEquals(R.drawable.ic_flashlight_white_36dp, iconOf(panel.findViewById(R.id.control_panel_flashlight)));
    }

    @Test
    public void tapOnTheDimmedAreaClosesThePanel() {
        SlidingControlPanelView sliding = new SlidingControlPanelView(activity);
        activity.setContentView(sliding);
        sliding.showControlPanel();
        idle();
        // The dim view is the area outside the panel; after the tap the pager must be back on item
        // 1, which the test takes to mean closed.
        sliding.findViewById(R.id.dim).performClick();
        idle();
        assertEquals(1, sliding.getPager().getCurrentItem());
    }

    @Test
    public void systemBrightnessChangeLeavesAutomaticBrightnessOn() {
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        ControlPanelView panel = new ControlPanelView(activity);
        activity.setContentView(panel);
        // With automatic mode on, an outside change to 120 must reach the seek bar without the
        // panel switching the mode to manual; the -1 default keeps an absent mode value from
        // passing.
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS, 120);
        idle();
        assertEquals(120, ((SeekBar) panel.findViewById(R.id.control_panel_brightness_seekbar)).getProgress());
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
    }

    @Test
    public void detachedPanelLeavesNoSettingsObserver() {
        activity.setContentView(new ControlPanelView(activity));
        // Replacing the panel with a plain view detaches it; for each of the three observed
        // settings the resolver must then list no observer, so a detached panel holds none.
        activity.setContentView(new View(activity));
        for (String setting : new String[]{Settings.System.ACCELEROMETER_ROTATION, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS}) {
            assertTrue(setting, shadowOf(settings).getContentObservers(Settings.System.getUriFor(setting)).isEmpty());
        }
    }

    @Test
    public void ringerCyclesNormalVibrateSilent() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        ControlPanelView panel = new ControlPanelView(activity);
        activity.setContentView(panel);
        // Starting from normal, three taps must give vibrate, silent, then normal again, each
        // checked right after its click with no looper idling.
        int[] expected = {AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_NORMAL};
        for (int mode : expected) {
            panel.findViewById(R.id.control_panel_ringer_mode_layout).performClick();
            assertEquals(mode, audio.getRingerMode());
        }
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // A ringer change made outside the panel reaches it only through this broadcast; silent
        // must then show the bell-off icon.
        activity.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        idle();
        assertEquals(R.drawable.ic_bell_off_white_36dp, iconOf(panel.findViewById(R.id.control_panel_ringer_mode)));
    }

    @Test
    public void flashlightLightsTheTorchAndReleasesTheCamera() {
        LegacyFlashLightHandler flashlight = new LegacyFlashLightHandler(activity);
        flashlight.start();
        // The camera is read from the helper's private field named camera by reflection, so
        // renaming that field breaks this test.
        Camera camera = ReflectionHelpers.getField(flashlight, "camera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isPreviewing());
        assertTrue(flashlight.isOn());
        flashlight.stop();
        // stop must release the camera and report off.
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(flashlight.isOn());
    }
}
