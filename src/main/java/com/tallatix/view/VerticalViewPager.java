package com.tallatix.view;

import android.content.Context;
import android.util.AttributeSet;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Vertical pager (castorflex's VerticalViewPager) whose smooth scrolls started by
 * setCurrentItem(int, boolean) can run at a set velocity.
 */
public class VerticalViewPager extends fr.castorflex.android.verticalviewpager.VerticalViewPager {

    private int velocity = 0;

    public VerticalViewPager(Context context) {
        super(context);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Velocity in pixels per second that the pager's own smooth scroll takes for programmatic page
     * changes; 0 keeps its distance-based duration. The pager caps a scroll at 600 ms, so a small
     * value such as 1 gives the slowest, 600 ms, scroll.
     */
    public void setVelocity(int velocity) {
        this.velocity = velocity;
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        // A velocity of 0 keeps the library's own scroll duration.
        if (velocity == 0) {
            super.setCurrentItem(item, smoothScroll);
            return;
        }
        // The velocity argument of the pager's setCurrentItemInternal is package-private; it is
        // reached the way super.setCurrentItem would, after clearing mPopulatePending.
        try {
            Class<?> pager = fr.castorflex.android.verticalviewpager.VerticalViewPager.class;
            // The field and method names must match the library's private members; if they differ,
            // this ends in the IllegalStateException below.
            Field populatePending = pager.getDeclaredField("mPopulatePending");
            populatePending.setAccessible(true);
            // Cleared here because super.setCurrentItem clears it before scrolling.
            populatePending.setBoolean(this, false);
            Method setCurrentItemInternal = pager.getDeclaredMethod("setCurrentItemInternal",
                    int.class, boolean.class, boolean.class, int.class);
            setCurrentItemInternal.setAccessible(true);
            // The last argument carries the set velocity.
            setCurrentItemInternal.invoke(this, item, smoothScroll, false, velocity);
        } catch (ReflectiveOperationException e) {
            // Reflection failures surface as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }
}
