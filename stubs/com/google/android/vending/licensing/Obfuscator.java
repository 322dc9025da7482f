// Stand-in for the Play licensing library's Obfuscator (licence-server client, not served): hides the cached licence answer.
package com.google.android.vending.licensing;

public interface Obfuscator {
}
