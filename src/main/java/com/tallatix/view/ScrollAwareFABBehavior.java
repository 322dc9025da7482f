/*
 * A CoordinatorLayout behavior that hides a floating action button when content scrolls down and
 * shows it again when content scrolls up. It takes part only in nested scrolls that the
 * vertical-axis check or the base class accepts. Both overridden callbacks hand off to public
 * methods, which can also be called directly with the same arguments.
 */
package com.tallatix.view;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import com.tallatix.util.Logger;

@SuppressWarnings("unused")
public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior {
    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        handleNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
    }

    public void handleNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton fab, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        // The base class handles the scroll first; the hide or show decision comes afterwards.
        super.onNestedScroll(coordinatorLayout, fab, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);

        Logger.verbose("FAB", "onNestedScroll");

        // A positive dyConsumed is a scroll toward the end of the content. The visibility checks
        // mean only the first scroll step in each direction calls hide or show.
        if (dyConsumed > 0 && fab.getVisibility() == View.VISIBLE) {
            fab.hide();
        } else if (dyConsumed < 0 && fab.getVisibility() != View.VISIBLE) {
            fab.show();
        }
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes) {
        return shouldStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    public boolean shouldStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes) {
        Logger.verbose("FAB", "onStartNestedScroll");
        // A scroll is accepted when its axes are exactly vertical; any other axes are left for the
        // base class to decide.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL ||
                super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    /**
     * The (Context, AttributeSet) constructor lets the behavior be named from layout XML.
     */
    public ScrollAwareFABBehavior(Context context, AttributeSet attrs) {
    }
}
