/*
 * Keeps current weather data fetched through a Yahoo weather client and refreshes it on an hourly
 * alarm. start registers a receiver for an update broadcast, schedules that broadcast with
 * AlarmManager and fetches once right away; each broadcast then calls refresh. Results are stored
 * for getWeatherInfo and passed both to the per-call callback and to the single listener set
 * through setListener. stop cancels the alarm and unregisters the receiver, so start must have run
 * on the same instance first.
 */
package com.tallatix.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.tallatix.preference.PreferenceHelper;
import com.tallatix.service.LocationService;

import zh.wang.android.apis.yweathergetter4a.WeatherInfo;
import zh.wang.android.apis.yweathergetter4a.YahooWeather;
import zh.wang.android.apis.yweathergetter4a.YahooWeatherExceptionListener;
import zh.wang.android.apis.yweathergetter4a.YahooWeatherInfoListener;

public class WeatherService {

    /**
     * Set by the constructor, so constructing another instance directly replaces the one
     * getInstance returns.
     */
    protected static WeatherService instance;
    private WeatherUpdateReceiver updateReceiver;
    private WeatherInfo weatherInfo;
    private YahooWeather weatherClient;
    private PendingIntent pendingIntent;
    private WeatherListener listener;

    public WeatherService() {
        instance = this;
        weatherClient = YahooWeather.getInstance(5000, 5000);
        weatherInfo = null;
    }

    public static WeatherService getInstance() {
        if (instance == null)
            instance = new WeatherService();
        return instance;
    }

    public void start(final Context context) {
        updateReceiver = new WeatherUpdateReceiver();
        IntentFilter intentF = new IntentFilter();
        intentF.addAction("com.tallatix.UPDATE_WEATHER");
        context.registerReceiver(updateReceiver, intentF);

        // Request code and flags are 0, and the PendingIntent is kept so stop can cancel this
        // exact alarm.
        pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.tallatix.UPDATE_WEATHER"), 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A trigger time of 0 is already past, so the first broadcast fires at once and then about
        // hourly. Inexact repeats let the system batch alarms, and RTC_WAKEUP wakes the device.
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, 0, AlarmManager.INTERVAL_HOUR, pendingIntent);

        weatherClient.setExceptionListener(new YahooWeatherExceptionListener() {
            @Override
            public void onFailParsing(Exception e) {
                Logger.error("WeatherService", "Parsing failed", e);
            }
            @Override
            public void onFailFindLocation(Exception e) {
                Logger.error("WeatherService", "Find location failed", e);
            }
            @Override
            public void onFailConnection(Exception e) {
                Logger.error("WeatherService", "Connection failed");
            }
        });

        refresh(context);
    }

    public void fetchWeather(final Context context, final WeatherListener callback) {
        // Without location permission nothing is queried and neither callback is called.
        if (LocationService.hasLocationPermission(context)) {
            // A saved place name takes priority over a GPS position.
            final String location = PreferenceHelper.getStringOr(context, "pref_lockscreen_weather_location", null);
            YahooWeatherInfoListener listener = new YahooWeatherInfoListener() {
                @Override public void gotWeatherInfo(WeatherInfo info) {
                    if (info != null) {
                        weatherInfo = info;
                        Logger.info("WeatherService", "New weather data retrieved : " + info.getLocationCity() + ", "
                                + info.getLocationCountry() + " : " + info.getCurrentText());
                        // The region is left out when empty, giving "City, Country" instead of
                        // "City, Region, Country".
                        String formattedLocation = TextUtils.isEmpty(info.getLocationRegion()) ?
                                info.getLocationCity() + ", " + info.getLocationCountry() :
                                info.getLocationCity() + ", " + info.getLocationRegion() + ", " + info.getLocationCountry();
                        PreferenceHelper.setString(context, "weather_result_location_name", formattedLocation);
                    }
                    // Both callbacks receive the result even when it is null, while a null result
                    // keeps the earlier weatherInfo.
                    if (callback != null)
                        callback.onWeatherInfo(info);
                    if (WeatherService.this.listener != null)
                        WeatherService.this.listener.onWeatherInfo(info);
                }
            };
            if (location != null) {
                weatherClient.queryYahooWeatherByPlaceName(context, location, listener);
            } else {
                weatherClient.queryYahooWeatherByGPS(context, listener);
            }
        }
    }

    public void setListener(WeatherListener listener) {
        this.listener = listener;
    }

    public void refresh(Context context) {
        fetchWeather(context, null);
    }

    public void stop(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is logged instead of propagated.
        try {
            if (updateReceiver != null)
                context.unregisterReceiver(updateReceiver);
        } catch (IllegalArgumentException e) {
            Logger.error("WeatherService", "Error while unregistering weather receiver : " + e);
        }
    }

    public WeatherInfo getWeatherInfo() {
        return weatherInfo;
    }

    private class WeatherUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.verbose("WeatherService", "Retrieving weather data");
            // The filter registered in start admits only this action, so this check matches it.
            if (intent.getAction().equals("com.tallatix.UPDATE_WEATHER")) {
                refresh(context);
            }
        }
    }

    public interface WeatherListener {
        public void onWeatherInfo(WeatherInfo info);
    }

}
