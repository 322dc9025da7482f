// Stand-in for StartApp's Ad (ad network SDK, not served): the ad object handed to an AdEventListener.
package com.startapp.android.publish;

public abstract class Ad {
}
