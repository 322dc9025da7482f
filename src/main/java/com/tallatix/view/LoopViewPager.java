/*
 * A ViewPager that wraps any adapter given to it in a LoopAdapter. It converts between the
 * adapter's positions and the pager positions used by the base class, so getCurrentItem,
 * setCurrentItem, getAdapter and the page callbacks all deal in real positions. The constructors
 * register a private page-change listener with the base class. The public setOnPageChangeListener
 * only stores the caller's listener, which the private one calls after translating positions. When
 * the pager rests on the first or last pager position, the private listener jumps, without
 * animation, to the pager position for the same real page. setEnabled switches touch handling on
 * or off instead of the view's enabled state.
 */
package com.tallatix.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class LoopViewPager extends ViewPager {
    /**
     * Remembered so that a later setAdapter can pass it to the new LoopAdapter.
     */
    private boolean boundaryCaching = false;
    private LoopAdapter loopAdapter;
    private boolean touchEnabled = true;

    public LoopViewPager(Context context) {
        super(context);
        installPageListener();
    }

    public LoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        installPageListener();
    }

    /**
     * Stores the boundary caching flag and passes it on to the looping adapter.
     */
    public void setBoundaryCaching(boolean flag) {
        boundaryCaching = flag;
        if (loopAdapter != null) {
            loopAdapter.setBoundaryCaching(flag);
        }
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // Each call replaces the wrapper; the pager then moves to real position 0 without
        // scrolling.
        loopAdapter = new LoopAdapter(adapter);
        loopAdapter.setBoundaryCaching(boundaryCaching);
        super.setAdapter(loopAdapter);
        setCurrentItem(0, false);
    }

    @Override
    public PagerAdapter getAdapter() {
        // Returns the caller's adapter, not the wrapper, and null before setAdapter has been
        // called.
        return loopAdapter != null ? loopAdapter.getWrappedAdapter() : loopAdapter;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (touchEnabled) {
            // An IllegalArgumentException thrown by the base class's touch handling is swallowed,
            // and the event is reported as unhandled.
            try {
                return super.onTouchEvent(ev);
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (touchEnabled) {
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }

    @Override
    public boolean isEnabled() {
        // Reflects only the touch flag; setEnabled does not call super, so the view's own enabled
        // state never changes.
        return touchEnabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    @Override
    public int getCurrentItem() {
        // Reads 0 until an adapter is set.
        return loopAdapter != null ? loopAdapter.toRealPosition(super.getCurrentItem()) : 0;
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(loopAdapter.toPagerPosition(item), smoothScroll);
    }

    @Override
    public void setCurrentItem(int item) {
        // Compares real positions and scrolls smoothly only when the target differs, so asking for
        // the current page does nothing.
        if (getCurrentItem() != item) {
            setCurrentItem(item, true);
        }
    }

    /**
     * Holds the caller's listener; when it is null, page events are handled internally and go no
     * further.
     */
    ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * Sets the listener that receives page events translated to real positions.
     * @param listener The listener
     */
    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    /**
     * Install OnPageChangeListener
     */
    private void installPageListener() {
        // Calls super so that the base class receives the looping listener, not the override that
        // only stores a listener.
        super.setOnPageChangeListener(loopPageListener);
    }

    /**
     * This OnPageChangeListener wrapper is doing actual looping of the viewpager
     */
    private ViewPager.OnPageChangeListener loopPageListener = new ViewPager.OnPageChangeListener() {
        // Starts at -1 so the first scroll callback cannot pass the two-zero-offsets test below.
        private float lastOffset = -1;
        private float lastSelected = -1;

        @Override
        public void onPageSelected(int position) {
            int realPos = loopAdapter.toRealPosition(position);
            if (lastSelected != realPos) { // skip repeated calls for the same page
                lastSelected = realPos;
                if (pageChangeListener != null) {
                    pageChangeListener.onPageSelected(realPos);
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (loopAdapter != null) {
                int realPosition = loopAdapter.toRealPosition(position);
                // filter out 0|max->max|0 transition
                if (positionOffset == 0 && lastOffset == 0
                        && (position == 0 || position == loopAdapter.getCount() - 1)) {
                    // Two callbacks in a row with zero offset on the first or last pager position
                    // mean the pager has settled there, so it is moved to the same real page
                    // without animation.
                    setCurrentItem(realPosition, false);
                }
                position = realPosition;
            }

            lastOffset = positionOffset;
            if (pageChangeListener != null) {
                // On the last real page, a drag toward the next page is reported with zero offset.
                // For example, with 3 real pages at position 2, an offset of 0.7 reports (0, 0, 0)
                // and an offset of 0.3 reports (2, 0, 0).
                if (position != loopAdapter.getRealCount() - 1) {
                    pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                } else {
                    if (positionOffset > .5) {
                        pageChangeListener.onPageScrolled(0, 0, 0);
                    } else {
                        pageChangeListener.onPageScrolled(position, 0, 0);
                    }
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (loopAdapter != null) {
                // LoopViewPager.super is used because this class's getCurrentItem already returns
                // a real position, and the edge test needs the pager position.
                int position = LoopViewPager.super.getCurrentItem();
                int realPosition = loopAdapter.toRealPosition(position);
                if (state == ViewPager.SCROLL_STATE_IDLE
                        && (position == 0 || position == loopAdapter.getCount() - 1)) {
                    setCurrentItem(realPosition, false);
                }
            }
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }
    };
}
