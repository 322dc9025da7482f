/*
 * Lockscreen clock view that only adds inflating the slide-lock clock layout on construction; the
 * shorter constructors pass null attributes and style 0.
 */
package com.tallatix.lockscreen;

import android.content.Context;
import android.util.AttributeSet;

import com.tallatix.R;

public class SlideLockClockView extends LockscreenClockView {


    public SlideLockClockView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateLayout(R.layout.lockscreen_clock_slidelock);
    }

    public SlideLockClockView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideLockClockView(Context context) {
        this(context, null);
    }
}
