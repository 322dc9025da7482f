// Stand-in for StartApp's StartAppNativeAd (ad network SDK, not served): loads no ad and tells its listener so.
package com.startapp.android.publish.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;

import java.util.ArrayList;

public class StartAppNativeAd extends Ad {

    private final Context context;
    private final ArrayList<NativeAdDetails> nativeAds = new ArrayList<>();

    public StartAppNativeAd(Context context) {
        this.context = context;
    }

    /**
     * There is no ad network to ask, so the list stays empty and the listener hears, on the main
     * thread as with a real load, that no ad came.
     */
    public boolean loadAd(NativeAdPreferences preferences, final AdEventListener listener) {
        Log.i("StartAppNativeAd", "no ad for " + context.getPackageName() + ", request " + preferences);
        nativeAds.clear();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFailedToReceiveAd(StartAppNativeAd.this);
                }
            }
        });
        return false;
    }

    public ArrayList<NativeAdDetails> getNativeAds() {
        return nativeAds;
    }
}
