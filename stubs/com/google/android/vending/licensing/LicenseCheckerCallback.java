// Stand-in for the Play licensing library's LicenseCheckerCallback (licence-server client, not served): hears the licence answer.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
