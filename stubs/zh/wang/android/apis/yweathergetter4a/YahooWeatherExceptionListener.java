// Stand-in for YWeatherGetter4a's YahooWeatherExceptionListener (weather web-service client, not served): hears why a query failed.
package zh.wang.android.apis.yweathergetter4a;

public interface YahooWeatherExceptionListener {

    void onFailConnection(Exception e);

    void onFailParsing(Exception e);

    void onFailFindLocation(Exception e);
}
