/*
 * Base for lock screen clock widgets that fill a layout chosen by a subclass with hour, minute,
 * date, AM/PM, weather and optional battery views. A subclass calls inflateLayout, which binds the
 * views, draws the current time, hooks the shared WeatherService listener and registers a battery
 * receiver if the layout has a battery icon. The owner then drives a java.util.Timer through
 * startTicking, resumeTicking and stopTicking, which post redraws to the UI thread. Calling
 * destroy cancels the timer, stops the weather service and unregisters the receiver. A downward
 * swipe on the view is passed to OnSwipeDownListener.
 */
package com.tallatix.lockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.tallatix.R;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.system.DeviceHelper;
import com.tallatix.util.FontCache;
import com.tallatix.util.Logger;
import com.tallatix.util.TimeFormatUtils;
import com.tallatix.util.WeatherService;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import zh.wang.android.apis.yweathergetter4a.WeatherInfo;
import zh.wang.android.apis.yweathergetter4a.YahooWeather;

public abstract class LockscreenClockView extends LinearLayout {

    private Context context;
    private TextView hoursView;
    private TextView minutesView;
    private TextView dateView;
    private TextView ampmView;
    private TextView weatherView;
    private ImageView weatherIconView;
    /**
     * Replaced by each startTicking and resumeTicking call, and set to null by stopTicking and
     * destroy.
     */
    private Timer timer;
    /**
     * Non-null only when the inflated layout contains R.id.battery; destroy uses it to unregister.
     */
    private BroadcastReceiver batteryReceiver;
    private OnSwipeDownListener swipeDownListener;

    public interface OnSwipeDownListener {
        void onSwipeDown();
    }

    public LockscreenClockView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LockscreenClockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // The whole clock area takes touches so a downward swipe can reach OnSwipeDownListener.
        setOnTouchListener(new SwipeDetector(context));
    }

    /**
     * Must run before anything that touches the child views, because every view field stays null
     * until this binds it; LockerProClockView calls it from its constructor. The hour, minute,
     * date, AM/PM and weather ids must all exist in the layout, or the calls below throw
     * NullPointerException.
     */
    public void inflateLayout(int layoutRes) {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(layoutRes, this, true);

        hoursView = (TextView) findViewById(R.id.lockscreen_hours);
        minutesView = (TextView) findViewById(R.id.lockscreen_minutes);
        dateView = (TextView) findViewById(R.id.lockscreen_date);
        weatherView = (TextView) findViewById(R.id.lockscreen_weather);
        weatherIconView = (ImageView) findViewById(R.id.lockscreen_weather_icon);

        ampmView = (TextView) findViewById(R.id.lockscreen_ampm);

        hoursView.setTypeface(FontCache.get(context, R.raw.font_roboto_thin));
        minutesView.setTypeface(FontCache.get(context, R.raw.font_roboto_thin));

        ampmView.setAllCaps(true);

        updateDateTime();

        timer = new Timer("DigitalClock");

        // Shows whatever weather is cached now, then redraws whenever the service reports new
        // data.
        updateWeather(WeatherService.getInstance().getWeatherInfo());
        WeatherService.getInstance().setListener(new WeatherService.WeatherListener() {
            @Override
            public void onWeatherInfo(WeatherInfo info) {
                updateWeather(info);
            }
        });

        if (findViewById(R.id.battery) != null) {
            IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            batteryReceiver = new BatteryReceiver();
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current
            // battery state right after registering and again on each change.
            context.registerReceiver(batteryReceiver, batteryFilter);
        }
    }

    private void updateDateTime() {
        String hour = TimeFormatUtils.getHour(context, new Date().getTime());
        // Drops one leading zero, so "09" shows as "9" while "10" and "12" are unchanged.
        hour = hour.startsWith("0") ? hour.substring(1) : hour;
        hoursView.setText(hour);
        minutesView.setText(TimeFormatUtils.getMinute(context, new Date().getTime()));
        dateView.setText(TimeFormatUtils.getCurrentDate(context));
        // In 24-hour mode the AM/PM view keeps whatever text it already had.
        if (TimeFormatUtils.use12HourFormat(context))
            ampmView.setText(TimeFormatUtils.getAmPm(context, new Date().getTime()));
    }

    /**
     * Hides both weather views when the "pref_lockscreen_weather" preference is off or no data is
     * available. Otherwise it shows the temperature and picks an icon from the current condition
     * code.
     */
    private void updateWeather(WeatherInfo weatherInfo) {
        if (PreferenceHelper.getBoolean2(context, "pref_lockscreen_weather")) {
            if (weatherInfo != null) {
                weatherView.setVisibility(View.VISIBLE);
                weatherIconView.setVisibility(View.VISIBLE);

                final String weatherUnit = PreferenceHelper.getString2(context, "pref_lockscreen_weatherunit");

                // Only the exact string "f" converts with YahooWeather.turnCtoF; any other unit
                // value shows the temperature as WeatherInfo returns it.
                if (weatherUnit.equals("f"))
                    weatherView.setText(YahooWeather.turnCtoF(weatherInfo.getCurrentTemp()) + "°");
                else
                    weatherView.setText(weatherInfo.getCurrentTemp() + "°");

                int weatherIconId;

                // Branches are tested in order and the first match wins. For example, 3 and any
                // negative code get lightning, 7 snow, 24 wind, 26 cloudy and 32 sunny. A code
                // that matches no branch, such as 48, falls through to the sunny default.
                final int weatherCode = weatherInfo.getCurrentCode();
                if (weatherCode <= 4) { // Storm...
                    weatherIconId = R.drawable.ic_weather_lightning_white_36dp;
                } else if (weatherCode >= 37 && weatherCode <= 39 || weatherCode == 45 || weatherCode == 47) { // Storm...
                    weatherIconId = R.drawable.ic_weather_lightning_white_36dp;
                } else if (weatherCode == 5 || weatherCode == 6 || weatherCode == 10 || weatherCode == 8 || weatherCode == 9) { // Rain...
                    weatherIconId = R.drawable.ic_weather_rainy_white_36dp;
                } else if (weatherCode == 24) { // Wind...
                    weatherIconId = R.drawable.ic_weather_windy_white_36dp;
                } else if (weatherCode > 10 && weatherCode <= 12 || weatherCode == 40) { // Rain 2...
                    weatherIconId = R.drawable.ic_weather_pouring_white_36dp;
                } else if (weatherCode > 6 && weatherCode <= 7 || // Snow...
                        weatherCode >= 13 && weatherCode < 17 ||
                        weatherCode >= 41 && weatherCode <= 43 ||
                        weatherCode == 46) {
                    weatherIconId = R.drawable.ic_weather_snowy_white_36dp;
                } else if (weatherCode == 17 || weatherCode == 35) { // Hail...
                    weatherIconId = R.drawable.ic_weather_hail_white_36dp;
                } else if (weatherCode >= 18 && weatherCode < 24 || // Cloudy...
                        (weatherCode >= 26 && weatherCode <= 28) ||
                        weatherCode == 25) {
                    weatherIconId = R.drawable.ic_weather_cloudy_white_36dp;
                } else if (weatherCode == 29 || weatherCode == 30 || weatherCode == 44) { // Some cloudy...
                    weatherIconId = R.drawable.ic_weather_partlycloudy_white_36dp;
                } else if (weatherCode >= 31 && weatherCode <= 34 || // Sunny
                        weatherCode == 36) {
                    weatherIconId = R.drawable.ic_weather_sunny_white_36dp;
                } else {
                    weatherIconId = R.drawable.ic_weather_sunny_white_36dp;
                }

                weatherIconView.setImageResource(weatherIconId);


            } else {
                weatherView.setVisibility(View.GONE);
                weatherIconView.setVisibility(View.GONE);
            }
        } else {
            weatherView.setVisibility(View.GONE);
            weatherIconView.setVisibility(View.GONE);
        }
    }

    /**
     * Schedules redraws of the date and time only, then refreshes time, weather and battery
     * visibility once right away. An OutOfMemoryError thrown while posting is logged to
     * Crashlytics instead of ending the timer thread.
     */
    public void startTicking() {
        final Calendar now = Calendar.getInstance();
        final Runnable refresher = new Runnable() {
            public void run() {
                updateDateTime();
            }
        };

        // Delay to just before the next whole second. At 250 ms past a second it is 1000 - 1 - 250
        // = 749 ms, and after that the task repeats every 10 seconds, so the minute shown can
        // trail the real one by up to about 10 seconds.
        final int millis = 1000 - 1 - now.get(Calendar.MILLISECOND);
        timer = new Timer("DigitalClock");
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // TimerTask runs on the Timer's background thread, so the view update is
                    // posted to the UI thread.
                    post(refresher);
                } catch (OutOfMemoryError e) {
                    Crashlytics.getInstance().core.logException(e);
                }
            }
        }, millis, 10000);

        updateDateTime();
        updateWeather(WeatherService.getInstance().getWeatherInfo());
        updateBatteryVisibility();
    }

    /**
     * Redraws time, weather and battery visibility once without touching the timer.
     */
    public void refresh() {
        updateDateTime();
        updateWeather(WeatherService.getInstance().getWeatherInfo());
        updateBatteryVisibility();
    }

    /**
     * Besides cancelling the timer, this stops the shared WeatherService. If unregisterReceiver
     * throws IllegalArgumentException because the receiver is not registered, the exception is
     * logged and not propagated.
     */
    public void destroy() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }

        WeatherService.getInstance().stop(context);

        if (batteryReceiver != null && context != null) {
            try {
                context.unregisterReceiver(batteryReceiver);
            } catch (IllegalArgumentException e) {
                Logger.error("LockscreenClockView", "Error while while unregistering battery receiver", e);
            }
        }
    }

    /**
     * Redraws the battery icon and percentage on each battery broadcast, then applies the same
     * visibility rules as updateBatteryVisibility.
     */
    private class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean shouldHideStatusBar = PreferenceHelper.getBoolean2(
                    context, "pref_lockscreen_hidestatusbar");
            String batteryMode = PreferenceHelper.getString2(context, "pref_lockscreen_battery");
            ImageView batteryIcon = (ImageView) findViewById(R.id.battery);
            TextView batteryPercentage = (TextView) findViewById(R.id.battery_percentage);
            // Calculate the battery percentage
            final float batteryLevel = (float) intent.getIntExtra(
                    BatteryManager.EXTRA_LEVEL, -1) /
                    (float) intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) * 100;
            // Example: level 50 and scale 100 give 50.0, shown as "50%" with the 57 icon because
            // 43 ≤ 50 < 57. The int cast truncates, so 49.9 shows as "49%". If both extras are
            // missing, -1 / -1 * 100 gives 100. While charging, the charging icon replaces any
            // level icon.
            Logger.verbose("LockscreenClockView", "Battery percentage : " + batteryLevel);
            batteryPercentage.setText(String.valueOf((int) batteryLevel) + "%");
            boolean charging = DeviceHelper.isCharging(context);
            // Set the battery icon
            if (charging) batteryIcon.setImageResource(R.drawable.ic_lockscreen_battery_jb_charging_100);
            else if (batteryLevel >= 0 && batteryLevel < 15)
                batteryIcon.setImageResource(R.drawable.ic_lockscreen_battery_jb_15);
            else if (batteryLevel >= 15 && batteryLevel < 28)
                batteryIcon.setImageResource(R.drawable.ic_lockscreen_battery_jb_28);
            else if (batteryLevel >= 28 && batteryLevel < 43)
                batteryIcon.setImageResource(R.drawable.ic_lockscreen_battery_jb_43);
            else if (batteryLevel >= 43 && batteryLevel < 57)
                batteryIcon.setImageResource(R.drawable.ic_lockscreen_battery_jb_57);
            else if (batteryLevel >= 57 && batteryLevel < 71)
                batteryIcon.setImageResource(R.drawable.ic_lockscreen_battery_jb_71);
            else if (batteryLevel >= 71 && batteryLevel < 85)
                batteryIcon.setImageResource(R.drawable.ic_lockscreen_battery_jb_85);
            else if (batteryLevel >= 85)
                batteryIcon.setImageResource(R.drawable.ic_lockscreen_battery_jb_100);
            // Battery views show only when "pref_lockscreen_hidestatusbar" is on. In that case
            // mode "on" shows them, "charging" shows them only while charging, and "off" or any
            // other value hides them.
            if (shouldHideStatusBar) {
                if (batteryMode.equals("off")) {
                    batteryIcon.setVisibility(View.GONE);
                    batteryPercentage.setVisibility(View.GONE);
                } else if ((batteryMode.equals("charging") && charging) || batteryMode.equals("on")) {
                    batteryIcon.setVisibility(View.VISIBLE);
                    batteryPercentage.setVisibility(View.VISIBLE);
                } else {
                    batteryIcon.setVisibility(View.GONE);
                    batteryPercentage.setVisibility(View.GONE);
                }
            } else {
                batteryIcon.setVisibility(View.GONE);
                batteryPercentage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Cancelling and nulling the timer lets a later startTicking or resumeTicking build a fresh
     * one, since a cancelled Timer cannot be scheduled again.
     */
    public void stopTicking() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Same visibility rules as BatteryReceiver without changing the icon. Layouts without
     * R.id.battery have nothing to update.
     */
    private void updateBatteryVisibility() {
        boolean shouldHideStatusBar = PreferenceHelper.getBoolean2(
                context, "pref_lockscreen_hidestatusbar");
        String batteryMode = PreferenceHelper.getString2(context, "pref_lockscreen_battery");
        ImageView batteryIcon = (ImageView) findViewById(R.id.battery);
        TextView batteryPercentage = (TextView) findViewById(R.id.battery_percentage);
        if (batteryIcon == null) return;
        if (shouldHideStatusBar) {
            if (batteryMode.equals("off")) {
                batteryIcon.setVisibility(View.GONE);
                batteryPercentage.setVisibility(View.GONE);
            } else {
                boolean charging = DeviceHelper.isCharging(context);
                if ((batteryMode.equals("charging") && charging) || batteryMode.equals("on")) {
                    batteryIcon.setVisibility(View.VISIBLE);
                    batteryPercentage.setVisibility(View.VISIBLE);
                } else {
                    batteryIcon.setVisibility(View.GONE);
                    batteryPercentage.setVisibility(View.GONE);
                }
            }
        } else {
            batteryIcon.setVisibility(View.GONE);
            batteryPercentage.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the same schedule as startTicking, but does not refresh weather and does not catch
     * OutOfMemoryError when posting.
     */
    public void resumeTicking() {
        final Calendar now = Calendar.getInstance();
        final Runnable refresher = new Runnable() {
            public void run() {
                updateDateTime();
            }
        };

        final int millis = 1000 - 1 - now.get(Calendar.MILLISECOND);
        timer = new Timer("DigitalClock");
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                post(refresher);
            }
        }, millis, 10000);

        updateDateTime();
        updateBatteryVisibility();
    }

    /**
     * Compares the ACTION_DOWN and ACTION_UP positions of one gesture. The axis with the larger
     * move decides the direction, and that move must exceed 100 px in the view's own coordinates.
     */
    public class SwipeDetector implements View.OnTouchListener {

        /**
         * Written only on ACTION_DOWN and ACTION_UP; events in between, such as ACTION_MOVE, are
         * not tracked.
         */
        private float downX, downY, upX, upY;

        private Context appContext;

        public SwipeDetector(Context context) {
            this.appContext = context;
        }

        public void onRightToLeftSwipe() {
            Log.i("ActivitySwipeDetector", "RightToLeftSwipe!");
        }

        public void onLeftToRightSwipe() {
            Log.i("ActivitySwipeDetector", "LeftToRightSwipe!");
        }

        public void onTopToBottomSwipe() {
            Log.i("ActivitySwipeDetector", "onTopToBottomSwipe!");
            if (swipeDownListener != null) swipeDownListener.onSwipeDown();
        }

        public void onBottomToTopSwipe() {
            Log.i("ActivitySwipeDetector", "onBottomToTopSwipe!");
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_UP: {
                    upX = event.getX();
                    upY = event.getY();

                    // Deltas are start minus end, so moving down or right gives a negative value.
                    // Down at y=50 and up at y=300 gives deltaY = -250, a downward swipe if the
                    // horizontal move is smaller. When both magnitudes are equal, the vertical
                    // branch is taken.
                    float deltaX = downX - upX;
                    float deltaY = downY - upY;

                    // horizontal swipe detection
                    if (Math.abs(deltaX) > Math.abs(deltaY)) {
                        if (Math.abs(deltaX) > 100) {
                            // left or right
                            if (deltaX > 0) {
                                this.onRightToLeftSwipe();
                                return true;
                            }
                            if (deltaX < 0) {
                                this.onLeftToRightSwipe();
                                return true;
                            }
                        } else {
                            Log.i("ActivitySwipeDetector", "Horizontal Swipe was only " + Math.abs(deltaX) + " long, need at least " + 100);
                            return false; // We don't consume the event
                        }
                    }
                    // vertical swipe detection
                    else {
                        if (Math.abs(deltaY) > 100) {
                            // top or down
                            if (deltaY < 0) {
                                // Only a downward swipe calls swipeDownListener.
                                this.onTopToBottomSwipe();
                                return true;
                            }
                            if (deltaY > 0) {
                                this.onBottomToTopSwipe();
                                return true;
                            }
                        } else {
                            Log.i("ActivitySwipeDetector", "Vertical Swipe was only " + Math.abs(deltaY) + " long, need at least " + 100);
                            return false; // We don't consume the event
                        }
                    }
                    return true;
                }
                // Returning true for ACTION_DOWN is what lets the view keep receiving the rest of
                // the gesture, including ACTION_UP.
                case MotionEvent.ACTION_DOWN: {
                    downX = event.getX();
                    downY = event.getY();
                    return true;
                }
            }
            // ACTION_MOVE, ACTION_CANCEL and any other action are not consumed.
            return false;
        }

    }

    /**
     * Passing null disables the callback, since onTopToBottomSwipe checks for null before calling
     * it.
     */
    public void setOnSwipeDownListener(OnSwipeDownListener swipeDownListener) {
        this.swipeDownListener = swipeDownListener;
    }

}
