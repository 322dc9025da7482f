/*
 * Adapts the animator listener so subclasses implement only onAnimationDone, which runs when the
 * animation ends; start and cancel do nothing.
 */
package com.tallatix.util;

import android.support.v4.view.ViewPropertyAnimatorListener;
import android.view.View;

public abstract class SimpleAnimatorListener implements ViewPropertyAnimatorListener {

	public abstract void onAnimationDone();

	@Override
	public void onAnimationCancel(View view) { }

	@Override
	public void onAnimationEnd(View view) {
		onAnimationDone();
	}

	@Override
	public void onAnimationStart(View view) { }
	
}
