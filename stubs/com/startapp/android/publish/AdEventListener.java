// Stand-in for StartApp's AdEventListener (ad network SDK, not served): told whether an ad load brought ads.
package com.startapp.android.publish;

public interface AdEventListener {

    void onReceiveAd(Ad ad);

    void onFailedToReceiveAd(Ad ad);
}
