package com.tallatix.system;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.tallatix.util.Logger;

/**
 * Reports whether the SIM is waiting for a PIN or PUK, read from TelephonyManager; any other SIM
 * state, such as absent or ready, gives false.
 */
public class SimStateHelper
{
	public static boolean isSimLocked(Context context)
	{
		boolean simLocked = false;
		int simState = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimState();
		if (simState == TelephonyManager.SIM_STATE_PUK_REQUIRED || simState == TelephonyManager.SIM_STATE_PIN_REQUIRED)
		{
			Logger.verbose("Security", "SIM/PUK code entry required");
			simLocked = true;
		}
		return simLocked;
	}
}
