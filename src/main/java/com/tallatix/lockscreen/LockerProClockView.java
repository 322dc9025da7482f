/*
 * A LockscreenClockView variant that inflates the lockerpro clock layout in its constructor, so
 * the base class's views and battery wiring are ready once construction finishes. It also lets
 * callers show or hide a clear-button container and set its click handler.
 */
package com.tallatix.lockscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.tallatix.R;

public class LockerProClockView extends LockscreenClockView {

	public LockerProClockView(Context context) {
		this(context, null);
	}

	public LockerProClockView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LockerProClockView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		inflateLayout(R.layout.lockscreen_clock_lockerpro);
	}

	public void setShowClearButton(boolean show) {
		if (show)
			findViewById(R.id.lockscreen_clock_lockerpro_clear_container).setVisibility(VISIBLE);
		else
			findViewById(R.id.lockscreen_clock_lockerpro_clear_container).setVisibility(GONE);
	}

	public void setOnClearButtonClickedListener(View.OnClickListener clickListener) {
		findViewById(R.id.lockscreen_clock_lockerpro_clear_container).setOnClickListener(clickListener);
	}
}
