// Stand-in for YWeatherGetter4a's YahooWeather (weather web-service client, not served; the Yahoo service is gone): asks the weather server set for this app.
package zh.wang.android.apis.yweathergetter4a;

/*
 * Server and answer format
 * ------------------------
 * Base URL: the system property "weather.server.url" if set, otherwise the app's string resource
 * "weather_server_url" (e.g. http://127.0.0.1:8091). Queries, HTTP GET:
 *   <base>/weather?q=<place name, URL-encoded>
 *   <base>/weather?lat=<latitude>&lon=<longitude>      (decimal degrees, '.' as separator)
 * Answers:
 *   200, a JSON object (UTF-8):
 *     {"city":"Paris","region":"Ile-de-France","country":"France",
 *      "text":"Partly Cloudy","temp":21,"code":30}
 *     "region" may be empty; "temp" in whole degrees Celsius; "code" is the Yahoo condition code
 *     0..47 (3200: not available).
 *   404: no place matches the query.
 * Any other status, or no server, is a connection failure; an answer lacking city, country, text,
 * temp or code is a parsing failure. Every failure goes to the exception listener, and the info
 * listener then gets null. Listeners are called on the main thread.
 */

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

public class YahooWeather {

    private static YahooWeather instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int connectTimeout;
    private int socketTimeout;
    private YahooWeatherExceptionListener exceptionListener;

    public static synchronized YahooWeather getInstance(int connectTimeout, int socketTimeout) {
        if (instance == null) {
            instance = new YahooWeather();
        }
        instance.connectTimeout = connectTimeout;
        instance.socketTimeout = socketTimeout;
        return instance;
    }

    public static int turnCtoF(int tempC) {
        return Math.round(tempC * 9 / 5f) + 32;
    }

    public void setExceptionListener(YahooWeatherExceptionListener listener) {
        exceptionListener = listener;
    }

    public void queryYahooWeatherByPlaceName(Context context, String placeName, YahooWeatherInfoListener listener) {
        try {
            query(context, "q=" + URLEncoder.encode(placeName, "UTF-8"), listener);
        } catch (IOException e) {
            fail(e, 0, listener);
        }
    }

    /** Asks for the weather at the newest last-known fix of the enabled location providers. */
    public void queryYahooWeatherByGPS(Context context, YahooWeatherInfoListener listener) {
        Location newest = null;
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (SecurityException e) {
            fail(e, 2, listener);
            return;
        }
        if (newest == null) {
            fail(new Exception("No last known location"), 2, listener);
            return;
        }
        query(context, String.format(Locale.US, "lat=%f&lon=%f", newest.getLatitude(), newest.getLongitude()), listener);
    }

    private void query(Context context, final String parameters, final YahooWeatherInfoListener listener) {
        final String baseUrl = serverUrl(context);
        if (baseUrl == null) {
            fail(new IOException("No weather server set (weather.server.url / weather_server_url)"), 0, listener);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body;
                try {
                    body = get(baseUrl + "/weather?" + parameters);
                } catch (FileNotFoundException e) {
                    fail(e, 2, listener);
                    return;
                } catch (IOException e) {
                    fail(e, 0, listener);
                    return;
                }
                final WeatherInfo info;
                try {
                    JSONObject json = new JSONObject(body);
                    info = new WeatherInfo(json.getString("city"), json.optString("region"), json.getString("country"),
                            json.getString("text"), json.getInt("temp"), json.getInt("code"));
                } catch (JSONException e) {
                    fail(e, 1, listener);
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.gotWeatherInfo(info);
                    }
                });
            }
        }, "YahooWeather").start();
    }

    private static String serverUrl(Context context) {
        String url = System.getProperty("weather.server.url");
        if (url == null) {
            int id = context.getResources().getIdentifier("weather_server_url", "string", context.getPackageName());
            url = id != 0 ? context.getString(id) : null;
        }
        return url == null || url.isEmpty() ? null : url.replaceAll("/+$", "");
    }

    /** The answer's body; a 404 throws FileNotFoundException, any other non-200 an IOException. */
    private String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(socketTimeout);
        try {
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new FileNotFoundException("No place found: " + url);
            } else if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** kind: 0 connection, 1 parsing, 2 location; then the info listener gets null. */
    private void fail(final Exception e, final int kind, final YahooWeatherInfoListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                YahooWeatherExceptionListener exceptions = exceptionListener;
                if (exceptions != null) {
                    if (kind == 0) {
                        exceptions.onFailConnection(e);
                    } else if (kind == 1) {
                        exceptions.onFailParsing(e);
                    } else {
                        exceptions.onFailFindLocation(e);
                    }
                }
                listener.gotWeatherInfo(null);
            }
        });
    }
}
