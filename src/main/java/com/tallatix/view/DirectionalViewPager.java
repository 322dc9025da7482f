package com.tallatix.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Base pager of LockscreenViewPager: a horizontal support ViewPager; subclasses adjust its touch
 * handling and canScroll.
 */
public class DirectionalViewPager extends ViewPager {

    /**
     * Only the two-argument constructor used for XML inflation exists.
     */
    public DirectionalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
