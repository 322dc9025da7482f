package com.tallatix.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Vertical pager whose paging by touch is switched on and off with setEnabled; its children keep
 * their own touch handling either way.
 */
public class ToggleVerticalViewPager extends VerticalViewPager {

    /** The page listener type of this pager, so subclasses can name it unqualified. */
    public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
    }

    private boolean pagingEnabled = true;

    public ToggleVerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While disabled, touches go to the children and never start a page drag.
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false reports the event as not consumed.
        return pagingEnabled && super.onTouchEvent(ev);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only paging changes; the View's own enabled state is untouched.
        pagingEnabled = enabled;
    }
}
