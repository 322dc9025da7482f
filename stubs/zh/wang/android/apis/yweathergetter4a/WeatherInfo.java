// Stand-in for YWeatherGetter4a's WeatherInfo (weather web-service client, not served): the place and current conditions of one answer.
package zh.wang.android.apis.yweathergetter4a;

/**
 * Only place and current conditions; the library's WeatherInfo also holds forecasts and wind.
 */
public class WeatherInfo {

    private String locationCity;
    private String locationRegion;
    private String locationCountry;
    private String currentText;
    private int currentTemp;
    private int currentCode;

    WeatherInfo(String city, String region, String country, String text, int temp, int code) {
        locationCity = city;
        locationRegion = region;
        locationCountry = country;
        currentText = text;
        currentTemp = temp;
        currentCode = code;
    }

    public String getLocationCity() {
        return locationCity;
    }

    public String getLocationRegion() {
        return locationRegion;
    }

    public String getLocationCountry() {
        return locationCountry;
    }

    public String getCurrentText() {
        return currentText;
    }

    /** Degrees Celsius. */
    public int getCurrentTemp() {
        return currentTemp;
    }

    /** Yahoo condition code, 0..47 (3200: not available). */
    public int getCurrentCode() {
        return currentCode;
    }
}
