/*
 * Gives empty onAnimationStart and onAnimationRepeat, so subclasses only implement onAnimationEnd.
 */
package com.tallatix.util;

import android.view.animation.Animation;

public abstract class AbstractAnimationListener implements Animation.AnimationListener {

	@Override
	public void onAnimationStart(Animation animation) {}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	
}
