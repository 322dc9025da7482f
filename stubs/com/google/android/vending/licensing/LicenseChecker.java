// Stand-in for the Play licensing library's LicenseChecker (licence-server client, not served): there is no licence server, so it always refuses.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class LicenseChecker {

    private final Context context;
    private final Policy policy;
    private final String publicKey;

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        this.context = context;
        this.policy = policy;
        this.publicKey = encodedPublicKey;
    }

    /** Always answers NOT_LICENSED (dontAllow), on the main thread. */
    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        Log.i("LicenseChecker", "no licence server reachable for " + context.getPackageName() + ": not licensed");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The policy is never asked; the real checker first allows at once when it
                // permits.
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        });
    }
}
