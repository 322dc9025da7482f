// Stand-in for YWeatherGetter4a's YahooWeatherInfoListener (weather web-service client, not served): hears the weather found, or null.
package zh.wang.android.apis.yweathergetter4a;

public interface YahooWeatherInfoListener {

    void gotWeatherInfo(WeatherInfo weatherInfo);
}
