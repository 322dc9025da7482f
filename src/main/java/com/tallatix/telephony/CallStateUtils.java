/*
 * Reports whether the phone is ringing or in a call by treating any telephony call state other
 * than idle as in a call.
 */
package com.tallatix.telephony;

import android.content.Context;
import android.telephony.TelephonyManager;

public class CallStateUtils {

	public static boolean isInCall(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
	}
	
}
