/*
 * Tests that LockerProClockView shows the temperature and icon fetched from a local weather
 * server, first from a GPS fix once BackgroundService is created, then from a place and unit set
 * in preferences. Before each test a server starts on a free port, its URL goes into a system
 * property and fine location is granted; after the test both are undone. The fetch is answered on
 * another thread, so results are polled while the main looper runs.
 */
package com.tallatix.util;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.tallatix.BackgroundService;
import com.tallatix.R;
import com.tallatix.lockscreen.LockerProClockView;
import com.tallatix.preference.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import weatherserver.WeatherServer;

import static com.tallatix.view.StatusBarViewTest.iconOf;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The weather comes from the local weather server (stubs/weatherserver) on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class WeatherServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set in startServer and stopped in stopServer, so each test gets its own server.
     */
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the chosen one is read back from the server's
        // address.
        server = WeatherServer.start(0, WeatherServer.DEFAULT_DATA);
        System.setProperty("weather.server.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Clearing the property keeps this server's URL from reaching later tests in the same JVM.
        System.clearProperty("weather.server.url");
    }

    /** Lets the client's thread answer and its result reach the main thread. */
    private static void waitFor(TextView weather, String shown) throws InterruptedException {
        // Polls for at most 200 rounds of 25 ms, about five seconds, and runs the main looper each
        // time so results posted from the client's thread are applied; a hidden view counts as
        // showing "".
        for (int i = 0; i < 200 && !shown.equals(weather.getVisibility() == View.VISIBLE ? weather.getText().toString() : ""); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The final assert turns a timeout into a failure that shows the expected and actual text.
        assertEquals(shown, weather.getVisibility() == View.VISIBLE ? weather.getText().toString() : "");
    }

    @Test
    public void clockShowsTheWeatherOfTheLocationFix() throws Exception {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.9);
        fix.setLongitude(2.4);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The fix is given to the location manager before the clock and the service are created.
        shadowOf(locations).simulateLocation(fix);
        LockerProClockView clock = new LockerProClockView(app);

        // No refresh is called here, so the test relies on creating the service to start the
        // fetch.
        Robolectric.buildService(BackgroundService.class).create();
        TextView weather = (TextView) clock.findViewById(R.id.lockscreen_weather);
        waitFor(weather, "21°");
        assertEquals(R.drawable.ic_weather_partlycloudy_white_36dp, iconOf(clock.findViewById(R.id.lockscreen_weather_icon)));
        assertEquals("Paris, Ile-de-France, France", PreferenceHelper.getStringOr(app, "weather_result_location_name", null));
    }

    @Test
    public void placeSettingAndUnitAreUsedAndAnUnknownPlaceShowsNone() throws Exception {
        PreferenceHelper.setString(app, "pref_lockscreen_weather_location", "Madrid, Spain");
        // With the unit set to f the expected reading is 84°, against 21° in the test above.
        PreferenceHelper.setString(app, "pref_lockscreen_weatherunit", "f");
        LockerProClockView clock = new LockerProClockView(app);
        TextView weather = (TextView) clock.findViewById(R.id.lockscreen_weather);
        WeatherService.getInstance().refresh(app);
        waitFor(weather, "84°");
        assertEquals(R.drawable.ic_weather_sunny_white_36dp, iconOf(clock.findViewById(R.id.lockscreen_weather_icon)));

        PreferenceHelper.setString(app, "pref_lockscreen_weather_location", "Atlantis");
        WeatherService.getInstance().refresh(app);
        // Waiting for "" accepts either a hidden weather view or empty text for the unknown place.
        waitFor(weather, "");
        assertEquals(View.GONE, clock.findViewById(R.id.lockscreen_weather_icon).getVisibility());
    }
}
