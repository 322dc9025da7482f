/*
 * Calls onTimeout once after the given number of milliseconds, using CountDownTimer with
 * one-second ticks that are ignored.
 */
package com.tallatix.util;

import android.os.CountDownTimer;

public abstract class IntervalTimer extends CountDownTimer {

	public IntervalTimer(long time) {
		super(time, 1000);
	}

	@Override
	public void onFinish() {
		onTimeout();
	}

	@Override
	public void onTick(long millis) {}

	protected abstract void onTimeout();
	
}
