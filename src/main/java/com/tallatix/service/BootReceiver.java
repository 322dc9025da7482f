/*
 * Starts the background service on any broadcast routed to this receiver, logging it as a boot;
 * the intent's action is not checked.
 */
package com.tallatix.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tallatix.BackgroundService;
import com.tallatix.util.Logger;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.verbose("BootReceiver", "Device booted");
		context.startService(new Intent(context, BackgroundService.class));
	}
}
