// Stand-in for the Play licensing library's ServerManagedPolicy (licence-server client, not served): the policy LicenseManager builds.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {

    private final Context context;
    private final Obfuscator obfuscator;

    /**
     * Nothing is stored; the real policy keeps the server's answer in preferences.
     */
    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
        this.context = context;
        this.obfuscator = obfuscator;
    }
}
