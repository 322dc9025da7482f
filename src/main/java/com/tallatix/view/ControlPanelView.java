/*
 * A quick-settings panel for the device. The constructor inflates the layout and paints each
 * toggle icon from the current system state. It then wires click handlers that flip wifi,
 * flashlight, auto-rotation, ringer mode, auto-brightness and bluetooth through DeviceHelper.
 * Apart from the flashlight, the click handlers never redraw icons themselves. Instead, broadcast
 * receivers and content observers registered in onAttachedToWindow call the update methods when
 * the system reports a change, and onDetachedFromWindow unregisters them. The calculator,
 * wallpaper and settings taps first ask the PanelCloseListener to close the panel, then start
 * another screen.
 */
package com.tallatix.view;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.tallatix.MainActivity;
import com.tallatix.R;
import com.tallatix.system.DeviceHelper;
import com.tallatix.util.FlashLightHandler;
import com.tallatix.util.LegacyFlashLightHandler;
import com.tallatix.util.Logger;

/**
 * All three constructors end in the three-argument one, so the view can be built in code or
 * inflated from XML with attributes.
 */
public class ControlPanelView extends FrameLayout {

    /**
     * Optional. Every use checks for null, so a panel without a listener still toggles settings
     * but cannot close itself or clear.
     */
    private PanelCloseListener closeListener;

    /**
     * Any delivered wifi state intent just re-reads the enabled flag through DeviceHelper; the
     * intent's extras are not consulted.
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateWifiIcon();
        }
    };

    /**
     * Re-reads the ringer mode on each RINGER_MODE_CHANGED_ACTION rather than taking the new mode
     * from the intent.
     */
    private BroadcastReceiver ringerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateRingerIcon();
        }
    };

    /**
     * The icon refresh runs for every intent delivered, whatever its action; the filter registered
     * on attach admits only ACTION_STATE_CHANGED.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent ) {
            if ( intent.getAction().equals( BluetoothAdapter.ACTION_STATE_CHANGED ) ) {
            }
            updateBluetoothIcon();
        }
    };

    private ImageView wifiIcon, rotationIcon, flashlightIcon, ringerIcon, brightnessModeIcon, bluetoothIcon, settingsIcon,
                      clearIcon, wallpaperIcon, calcIcon;
    private SeekBar brightnessSeekBar;
    /**
     * Assigned only in onAttachedToWindow, so these are null until the view is first attached;
     * each attach replaces them with new instances.
     */
    private ContentObserver autoRotateObserver, brightnessModeObserver, brightnessObserver;
    private ShortcutPanelView shortcutPanel;
    /**
     * Kept for the listeners, receivers and observers that run after construction. Receivers are
     * registered and unregistered against this same context.
     */
    private Context context;

    public ControlPanelView(Context context) {
        this(context, null);
    }

    public ControlPanelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ControlPanelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;

        // Inflating with this view as root adds the layout's children here, so the findViewById
        // calls below resolve inside this panel.
        LayoutInflater.from(context).inflate(R.layout.view_control_panel, this);

        flashlightIcon = (ImageView) findViewById(R.id.control_panel_flashlight);
        wifiIcon = (ImageView) findViewById(R.id.control_panel_wifi);
        rotationIcon = (ImageView) findViewById(R.id.control_panel_rotation);
        ringerIcon = (ImageView) findViewById(R.id.control_panel_ringer_mode);
        brightnessModeIcon = (ImageView) findViewById(R.id.control_panel_brightness);
        bluetoothIcon = (ImageView) findViewById(R.id.control_panel_bluetooth);
        brightnessSeekBar = (SeekBar) findViewById(R.id.control_panel_brightness_seekbar);
        wallpaperIcon = (ImageView) findViewById(R.id.control_panel_wallpaper);
        calcIcon = (ImageView) findViewById(R.id.control_panel_calc);
        settingsIcon = (ImageView) findViewById(R.id.control_panel_settings);
        clearIcon = (ImageView) findViewById(R.id.control_panel_clear);
        shortcutPanel = (ShortcutPanelView) findViewById(R.id.shortcut_panel);

        // Icons start from the system state at construction, and later changes arrive through the
        // receivers and observers registered on attach. The rotation icon is set only by
        // AutoRotateObserver.
        updateWifiIcon();
        updateRingerIcon();
        updateBrightnessModeIcon();
        updateBluetoothIcon();
        updateBrightnessSlider();

        clearIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeListener != null) {
                    closeListener.onClearAll();
                }
            }
        });

        // Only requests the change; the icon follows when wifiReceiver gets
        // WIFI_STATE_CHANGED_ACTION.
        findViewById(R.id.control_panel_wifi_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DeviceHelper.isWifiEnabled(context)) {
                    DeviceHelper.setWifiEnabled(context, false);
                } else {
                    DeviceHelper.setWifiEnabled(context, true);
                }
            }
        });

        // One handler serves the panel and is captured by the click listener, whose isOn check
        // decides each tap. The icon is set directly in the listener because nothing in this class
        // observes the flashlight.
        final FlashLightHandler flashlightHandler = new LegacyFlashLightHandler(context);

        findViewById(R.id.control_panel_flashlight_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!flashlightHandler.isOn()) {
                    flashlightHandler.start();
                    flashlightIcon.setImageResource(R.drawable.ic_flashlight_white_36dp);
                } else {
                    flashlightHandler.stop();
                    flashlightIcon.setImageResource(R.drawable.ic_flashlight_off_white_36dp);
                }
            }
        });

        // The icon is not touched here; it follows through AutoRotateObserver when the
        // ACCELEROMETER_ROTATION setting changes.
        findViewById(R.id.control_panel_rotation_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DeviceHelper.isAutoRotation(context)) {
                    DeviceHelper.setAutoRotation(context, false);
                } else {
                    DeviceHelper.setAutoRotation(context, true);
                }
            }
        });

        // Cycles normal to vibrate, vibrate to silent, and silent back to normal. The mode is read
        // again for each branch, and a mode other than these three leaves the setting unchanged.
        findViewById(R.id.control_panel_ringer_mode_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DeviceHelper.getRingerMode(context) == AudioManager.RINGER_MODE_NORMAL) {
                    DeviceHelper.setRingerMode(context, AudioManager.RINGER_MODE_VIBRATE);
                } else if (DeviceHelper.getRingerMode(context) == AudioManager.RINGER_MODE_VIBRATE) {
                    DeviceHelper.setRingerMode(context, AudioManager.RINGER_MODE_SILENT);
                } else if (DeviceHelper.getRingerMode(context) == AudioManager.RINGER_MODE_SILENT) {
                    DeviceHelper.setRingerMode(context, AudioManager.RINGER_MODE_NORMAL);
                }
            }
        });

        // The brightness-mode icon follows through BrightnessModeObserver once the mode setting
        // changes.
        findViewById(R.id.control_panel_brightness_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DeviceHelper.isAutoBrightness(context)) {
                    DeviceHelper.setAutoBrightness(context, false);
                } else {
                    DeviceHelper.setAutoBrightness(context, true);
                }
            }
        });

        // The bluetooth calls take no context. The icon follows through bluetoothReceiver on the
        // adapter's state change.
        findViewById(R.id.control_panel_bluetooth_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DeviceHelper.isBluetoothEnabled()) {
                    DeviceHelper.setBluetoothEnabled(false);
                } else {
                    DeviceHelper.setBluetoothEnabled(true);
                }
            }
        });

        // The listener is told to close before the calculator starts; with no listener, the
        // calculator still starts and the panel stays.
        findViewById(R.id.control_panel_calc_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeListener != null) {
                    closeListener.onClose();
                }
                DeviceHelper.launchCalculator(context);
            }
        });

        findViewById(R.id.control_panel_wallpaper_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeListener != null) {
                    closeListener.onClose();
                }
                // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity, and
                // startActivity from a non-Activity context throws without it.
                final Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("wallpaper_pick", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });

        findViewById(R.id.control_panel_settings_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeListener != null) {
                    closeListener.onClose();
                }
                DeviceHelper.openMainActivity(context);
            }
        });

        // Brightness seekbar
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch( SeekBar seekBar ) {}
            @Override
            public void onStartTrackingTouch( SeekBar seekBar ) {}
            @Override
            public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
                // Only a user's drag is written; setProgress from updateBrightnessSlider follows
                // the system and must not touch the settings.
                if (!fromUser) {
                    return;
                }
                // A drag forces manual mode first, since SCREEN_BRIGHTNESS written while auto
                // mode is on would not set the visible level.
                DeviceHelper.setAutoBrightness(context, false);
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, progress);
            }
        });
        // The cast requires the resource to decode as a BitmapDrawable. The bitmap is rescaled so
        // the thumb has the same physical size on every screen density.
        Bitmap thumb = ((BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.ic_brightness_high_white_36dp)).getBitmap();
        // Converts 30dp to pixels for the current density. For example, at density 3.0 this gives
        // 90.0, truncated to a 90 by 90 pixel thumb.
        final int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
                context.getResources().getDisplayMetrics());
        brightnessSeekBar.setThumb(new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(thumb, size, size, true)));

        shortcutPanel = (ShortcutPanelView) findViewById(R.id.shortcut_panel);
    }

    /**
     * Reads state only, so the constructor and wifiReceiver can call it any number of times; each
     * call just redraws the icon.
     */
    private void updateWifiIcon() {
        if (DeviceHelper.isWifiEnabled(context)) {
            wifiIcon.setImageResource(R.drawable.ic_signal_wifi_4_bar_white_36dp);
        } else {
            wifiIcon.setImageResource(R.drawable.ic_signal_wifi_off_white_36dp);
        }
    }

    /**
     * Called at construction and from bluetoothReceiver; the enabled flag comes from DeviceHelper
     * rather than the broadcast's extras.
     */
    private void updateBluetoothIcon() {
        if (DeviceHelper.isBluetoothEnabled()) {
            bluetoothIcon.setImageResource(R.drawable.ic_bluetooth_white_36dp);
        } else {
            bluetoothIcon.setImageResource(R.drawable.ic_bluetooth_disabled_white_36dp);
        }
    }

    /**
     * A mode outside normal, vibrate and silent matches no branch and leaves the previous icon in
     * place.
     */
    private void updateRingerIcon() {
        if (DeviceHelper.getRingerMode(context) == AudioManager.RINGER_MODE_NORMAL) {
            ringerIcon.setImageResource(R.drawable.ic_bell_ring_white_36dp);
        } else if (DeviceHelper.getRingerMode(context) == AudioManager.RINGER_MODE_VIBRATE) {
            ringerIcon.setImageResource(R.drawable.ic_vibration_white_36dp);
        } else if (DeviceHelper.getRingerMode(context) == AudioManager.RINGER_MODE_SILENT) {
            ringerIcon.setImageResource(R.drawable.ic_bell_off_white_36dp);
        }
    }

    private void updateBrightnessModeIcon() {
        // The -1 default, used when the setting is missing, is not MANUAL, so a missing setting
        // shows the auto icon.
        if (Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1) == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
            brightnessModeIcon.setImageResource(R.drawable.ic_brightness_low_white_36dp);
        } else {
            brightnessModeIcon.setImageResource(R.drawable.ic_brightness_auto_white_36dp);
        }
    }

    private void updateBrightnessSlider() {
        // Progress is the raw SCREEN_BRIGHTNESS value, and the listener writes progress back
        // unscaled, so slider and setting share one scale. A missing setting gives -1, which
        // SeekBar clamps to its minimum.
        int brightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
        brightnessSeekBar.setProgress(brightness);
    }

    @Override
    protected void onAttachedToWindow() {
        // Handler() binds to the calling thread's looper, and this callback runs on the UI thread,
        // so observer callbacks can touch the icons directly. Everything registered here is
        // removed in onDetachedFromWindow.
        super.onAttachedToWindow();

        // Register broadcast receiver for wifi state changes
        context.registerReceiver(wifiReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));

        // Register content observer
        Handler handler = new Handler();
        // Each observer is kept in a field so that onDetachedFromWindow can unregister it.
        context.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                true, autoRotateObserver = new AutoRotateObserver(handler));

        // Register broadcast receiver for ringer mode changes
        context.registerReceiver(ringerReceiver, new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));

        // Register content observer
        handler = new Handler();
        // Passing true for notifyForDescendants also reports changes to URIs beneath this
        // setting's URI.
        context.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE),
                true, brightnessModeObserver = new BrightnessModeObserver(handler));

        // Register content observer
        handler = new Handler();
        // Fires for the level change a user drag writes as well, so the slider is then set to the
        // value just written.
        context.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS),
                true, brightnessObserver = new BrightnessObserver(handler));

        // Bluetooth
        context.registerReceiver( bluetoothReceiver, new IntentFilter( BluetoothAdapter.ACTION_STATE_CHANGED ) );
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Each unregister has its own try, so one failure, such as IllegalArgumentException for a
        // receiver that is not registered, does not skip the others.
        try {
            context.unregisterReceiver(ringerReceiver);
        } catch (Exception ignored) {}
        try {
            context.unregisterReceiver(wifiReceiver);
        } catch (Exception ignored) {}
        try {
            context.unregisterReceiver( bluetoothReceiver );
        } catch (Exception ignored) {}
        // These remove the observer instances created by the latest attach.
        context.getContentResolver().unregisterContentObserver(autoRotateObserver);
        context.getContentResolver().unregisterContentObserver(brightnessModeObserver);
        context.getContentResolver().unregisterContentObserver(brightnessObserver);
    }

    /**
     * Returns whatever setOnCloseListener last stored, possibly null.
     */
    public PanelCloseListener getOnCloseListener() {
        return closeListener;
    }

    public void setOnCloseListener(PanelCloseListener listener) {
        closeListener = listener;
    }

    /**
     * onClose asks the host to dismiss the panel before another screen opens; onClearAll is sent
     * only by the clear icon. The panel never hides itself.
     */
    public interface PanelCloseListener {
        public void onClose();
        public void onClearAll();
    }

    /**
     * Returns the child found in the inflated layout, or null if the layout has no shortcut_panel
     * view.
     */
    public ShortcutPanelView getShortcutPanelView() {
        return shortcutPanel;
    }


    /**
     * A value of 0 means rotation is locked and shows the portrait icon. Any other value,
     * including the -1 default for a missing setting, shows the rotation icon.
     */
    private class AutoRotateObserver extends ContentObserver {

        public AutoRotateObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            Logger.verbose("ControlPanelView", "AutoRotateChangeObserver.onChange("+selfChange+")");
            super.onChange(selfChange);

            if (Settings.System.getInt(context.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION, -1) == 0) {
                rotationIcon.setImageResource(R.drawable.ic_stay_current_portrait_white_36dp);
            } else{
                rotationIcon.setImageResource(R.drawable.ic_screen_rotation_white_36dp);
            }
        }

        /**
         * Returning true asks for notifications even when this observer is named as the originator
         * of the change.
         */
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }
    }

    /**
     * Redraws from the stored mode setting rather than from selfChange, so a change from any
     * source, including the panel's own toggle or a slider drag forcing manual mode, is handled
     * alike.
     */
    private class BrightnessModeObserver extends ContentObserver {

        public BrightnessModeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            Logger.verbose("ControlPanelView", "AutoRotateChangeObserver.onChange("+selfChange+")");
            super.onChange(selfChange);

            updateBrightnessModeIcon();
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }
    }

    /**
     * Keeps the slider in step with SCREEN_BRIGHTNESS when other apps or the system change it.
     */
    private class BrightnessObserver extends ContentObserver {

        public BrightnessObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            Logger.verbose("ControlPanelView", "AutoRotateChangeObserver.onChange("+selfChange+")");
            super.onChange(selfChange);

            // setProgress here reaches onProgressChanged with fromUser false, which is what keeps
            // this update from being written back.
            updateBrightnessSlider();
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }
    }

}
