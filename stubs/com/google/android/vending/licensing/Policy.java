// Stand-in for the Play licensing library's Policy (licence-server client, not served): decides on the server's answer.
package com.google.android.vending.licensing;

/**
 * Only NOT_LICENSED here; the real interface also has LICENSED, RETRY and allowAccess().
 */
public interface Policy {

    /** The server's "not licensed" answer. */
    int NOT_LICENSED = 0x0231;
}
