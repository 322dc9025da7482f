/*
 * Overlays a full-size vertical pager whose page 0 is the control panel and whose page 1 has no
 * view, so the panel slides in over a dimming view. The pager starts on page 1, i.e. closed; its
 * page listener fades the dim view with the scroll offset and, while page 0 is selected, enables
 * swiping and makes a tap on the dim area close the panel. ControlPanelPager passes touches to the
 * vertical pager only while enabled and takes its height from the child at index 1.
 */
package com.tallatix.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.tallatix.R;
import com.tallatix.util.Logger;

public class SlidingControlPanelView extends RelativeLayout {

    private ControlPanelPager pager;
    private ControlPanelView controlPanel;
    private View dimView;
    private Context context;

    public SlidingControlPanelView(final Context context) {
        this(context, null);
    }


    public SlidingControlPanelView(final Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingControlPanelView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        LayoutInflater.from(context).inflate(R.layout.view_sliding_control_panel, this);
        dimView = findViewById(R.id.dim);
        controlPanel = new ControlPanelView(context);
        pager = new ControlPanelPager(context);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View view, Object o) {
                return view == o;
            }

            @Override
            public int getCount() {
                // Page 0 holds the control panel and page 1 is the closed state.
                return 2;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                if (position == 0) {
                    container.addView(controlPanel);
                    return (controlPanel);
                } else {
                    // No view is added for page 1, so nothing is drawn there.
                    return null;
                }
            }
        });
        // Velocity 1 is passed to the VerticalViewPager setter before the first page is selected.
        pager.setVelocity(1);
        // Starts on page 1, so the panel is closed when first shown.
        pager.setCurrentItem(1);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                Logger.verbose("SlidingControlPanelView", "position : " + position + ", offset : " + offset);
                if (position == 0) {
                    // The offset rises from 0 to 1 as the panel moves from open to closed, e.g.
                    // halfway gives alpha 0.5, so the dimming fades out as the panel leaves.
                    dimView.setAlpha(1 - offset);
                } else if (position == 1) {
                    dimView.setAlpha(0);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (position == 1) {
                    dimView.setOnClickListener(null);
                    dimView.setClickable(false);
                    // setEnabled is overridden to gate touch handling, so once closed the pager
                    // ignores swipes; showControlPanel still opens it because setCurrentItem is
                    // not gated.
                    pager.setEnabled(false);
                } else {
                    dimView.setClickable(true);
                    // While open, tapping the dim area closes the panel by moving to page 1.
                    dimView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pager.setCurrentItem(1, true);
                        }
                    });
                    pager.setEnabled(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(ALIGN_PARENT_TOP);
        addView(pager, params);
    }

    public void showControlPanel() {
        pager.setCurrentItem(0, true);
    }

    public void hideControlPanel() {
        pager.setCurrentItem(1, true);
    }

    public ControlPanelView getControlPanelView() {
        return controlPanel;
    }

    public void setOnCloseListener(ControlPanelView.PanelCloseListener closeListener) {
        controlPanel.setOnCloseListener(closeListener);
    }

    public ControlPanelPager getPager() {
        return pager;
    }

    public class ControlPanelPager extends VerticalViewPager {

        public ControlPanelPager(Context context) {
            this(context, null);
        }

        public ControlPanelPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected int getChildDrawingOrder(int childCount, int i) {
            // Children are drawn in plain index order, so later children are drawn on top.
            return i;
        }

        private int measureHeight(int measureSpec, View view) {
            int result = 0;
            int specMode = MeasureSpec.getMode(measureSpec);
            int specSize = MeasureSpec.getSize(measureSpec);

            // For an AT_MOST spec of 800 with a child measuring 1000, the result is 800; with no
            // child, only an EXACTLY spec gives a nonzero height.
            if (specMode == MeasureSpec.EXACTLY) {
                // We were told how big to be
                result = specSize;
            } else {
                // Measure the height
                result = view != null ? view.getMeasuredHeight() : 0;
                if (specMode == MeasureSpec.AT_MOST) {
                    // Respect AT_MOST value if that was what is called for by
                    // measureSpec
                    result = Math.min(result, specSize);
                }
            }
            return result;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // The child at index 1, if present, is measured again with the parent's specs and its
            // measured height decides the pager's height through measureHeight.
            View top = getChildAt(1);
            if (top != null) {
                top.measure(widthMeasureSpec,
                        heightMeasureSpec);
            }
            setMeasuredDimension(getMeasuredWidth(),
                    measureHeight(heightMeasureSpec, top));
        }

        private boolean swipeEnabled = false;

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            boolean handled = false;
            if (swipeEnabled) {
                try {
                    // An IllegalArgumentException thrown by the pager's own touch handling is
                    // swallowed and the event reported as not handled.
                    handled = super.onTouchEvent(event);
                } catch (IllegalArgumentException ignored) {
                }
            }
            return handled;
        }

        @Override
        public void setEnabled(boolean enabled) {
            // super is not called, so the view's enabled state stays unchanged and only touch
            // handling is switched.
            swipeEnabled = enabled;
        }
    }
}
