// Stand-in for StartApp's NativeAdPreferences (ad network SDK, not served): the request settings of a native ad load.
package com.startapp.android.publish.nativead;

import java.util.ArrayList;
import java.util.List;

public class NativeAdPreferences {

    int adsNumber = 1;
    boolean testMode;
    final List<String> categoriesExcluded = new ArrayList<>();
    Double latitude;
    Double longitude;

    public NativeAdPreferences setAdsNumber(int adsNumber) {
        this.adsNumber = adsNumber;
        return this;
    }

    public NativeAdPreferences setTestMode(boolean testMode) {
        this.testMode = testMode;
        return this;
    }

    public NativeAdPreferences addCategoryExclude(String category) {
        categoriesExcluded.add(category);
        return this;
    }

    public NativeAdPreferences setLatitude(double latitude) {
        this.latitude = latitude;
        return this;
    }

    public NativeAdPreferences setLongitude(double longitude) {
        this.longitude = longitude;
        return this;
    }

    @Override
    public String toString() {
        return "ads=" + adsNumber + " test=" + testMode + " exclude=" + categoriesExcluded
                + (latitude != null ? " at " + latitude + "," + longitude : "");
    }
}
