// Stand-in for StartApp's NativeAdDetails (ad network SDK, not served): one received native ad.
package com.startapp.android.publish.nativead;

import android.content.Context;

public interface NativeAdDetails {

    String getImageUrl();

    String getTitle();

    float getRating();

    String getCategory();

    void sendImpression(Context context);

    void sendClick(Context context);
}
