/*
 * Shows a notification as a vertically paging ticker: a title pane followed by up to maxLines text
 * panes, each holding one wrapped line. showText measures the text with the first line view after
 * layout, cuts it into lines, then starts a chain of TickerTimer instances that move the pager one
 * pane per interval and notify the scroll end listener after the last one. The line count and the
 * interval come from preferences read once in the constructor, and the pager adapter hands out the
 * same TextView instances for every page.
 */
package com.tallatix.ticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallatix.R;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.util.IntervalTimer;
import com.tallatix.view.VerticalViewPager;

/**
 * Vertical scrolling view that shows a title and a text split over several panes
 */
public class TickerView extends FrameLayout {

    /**
     * Notified by TickerTimer one interval after the last pane was scrolled to.
     */
    private OnScrollEndListener scrollEndListener;
    /**
     * Number of text panes, read from preferences in the constructor.
     */
    private int maxLines = 0;
    /**
     * Interval between pane changes, passed to IntervalTimer as its duration in milliseconds.
     */
    private int speed = 0;

    private Context context;
    private ImageView icon;
    private TextView titleView;
    private TextView[] lineViews;
    private VerticalViewPager pager;

    public TickerView(Context context) {
        super(context);

        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_ticker, this, true);
        // Must be read before initViews, which creates one line view per line up to maxLines.
        maxLines = PreferenceHelper.getInt2(context, "pref_ticker_maxlines");
        speed = PreferenceHelper.getInt2(context, "pref_ticker_speed");

        icon = (ImageView)findViewById(R.id.icon);
        pager = (VerticalViewPager)findViewById(R.id.pager);

        initViews();

        // The adapter creates no views: it adds the existing title and line views to the pager on
        // demand and removes them again, so each pane always shows the same TextView instance.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View view, Object o) {
                // instantiateItem returns the view itself as the page key, so an identity
                // comparison is enough.
                return view == o;
            }

            /**
             * Returns the number of notification lines + 1
             */
            @Override
            public int getCount() {
                return maxLines + 1;
            }

             @Override
            public Object instantiateItem(ViewGroup parent, int position) {
                 View view = null;
                 // Position 0 is the title and position k shows lineViews[k - 1]; for example,
                 // position 2 is the second text line.
                 if (position == 0) {
                     parent.addView(titleView, new ViewGroup.LayoutParams(
                             ViewGroup.LayoutParams.MATCH_PARENT,
                             ViewGroup.LayoutParams.MATCH_PARENT));
                     view = titleView;
                 } else {
                     parent.addView(lineViews[position-1], new ViewGroup.LayoutParams(
                             ViewGroup.LayoutParams.MATCH_PARENT,
                             ViewGroup.LayoutParams.MATCH_PARENT));
                     view = lineViews[position-1];
                 }
                 return view;
            }

            @Override
            public void destroyItem(View parent, int position, Object object) {
                ((ViewGroup)parent).removeView((View) object);
            }
        });
        pager.setVelocity(1);
    }

    private void initViews() {
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setGravity(Gravity.CENTER_VERTICAL);

        lineViews = new TextView[5];
        for (int i = 0; i < maxLines; i++) {
            lineViews[i] = new TextView(context);
            lineViews[i].setTextColor(Color.WHITE);
            lineViews[i].setGravity(Gravity.CENTER_VERTICAL);
        }
    }

    public void setIcon(int resourceId) {
        icon.setImageResource(resourceId);
    }

    public void setIconBitmap(Bitmap bitmap) {
        icon.setImageBitmap(bitmap);
    }

    /**
     * Shows the title on the first pane and splits the text line by line
     * over the following panes
     */
    public void showText(final String title, final String text) {
        titleView.setText(title);
        lineViews[0].setText(text);
        // Runs after layout, because the line breaks come from the view's Layout, which is null
        // until then; if it is still null, the text stays unsplit and no timer starts.
        lineViews[0].post(new Runnable() {
            @Override
            public void run() {
                if (lineViews[0].getLayout() == null) return;

                String current = text;
                String first = "";
                int currentLine = 0;
                // lineViews[0] is the measuring view: each round it holds the remaining text, and
                // getLineEnd(0) gives where its first wrapped line ends. If "Hello world again"
                // wraps after "Hello world ", end is 12. That part is kept as first, and "again"
                // is measured in the next round and put on lineViews[1]. Text left after maxLines
                // lines is dropped.
                while (currentLine < maxLines && current.length() > 0) {
                    // Set text on current text view
                    lineViews[0].setText(current);
                    // Find the index of the last visible character of the current line
                    int end = lineViews[0].getLayout().getLineEnd(0);
                    // The first line goes to the first line pane, later lines to their own panes
                    if (currentLine == 0) {
                        first = current.substring(0, end);
                    } else {
                        lineViews[currentLine].setText(current.substring(0, end));
                    }
                    // Remove the current line from the current text
                    current = current.substring(end);
                    currentLine++;
                }
                // Puts the measuring view back to its own line once all the cuts are made.
                lineViews[0].setText(first);

                // The increment counts the title pane too: two text lines give a lineCount of 3,
                // and the chain starts at step 0, which is the title.
                new TickerTimer(speed, ++currentLine, 0).start();
            }
        });
    }

    public OnScrollEndListener getOnScrollEndListener() {
        return scrollEndListener;
    }

    public void setOnScrollEndListener(OnScrollEndListener listener) {
        scrollEndListener = listener;
    }

    /**
     * Scrolls the pager one pane after each interval until all panes were shown,
     * then notifies the scroll end listener
     */
    private class TickerTimer extends IntervalTimer {

        /**
         * Each timer fires only once; the following step is carried by a new timer built with the
         * same duration and line count.
         */
        private long duration;
        private int lineCount;
        private int step;

        public TickerTimer(long duration, int lineCount, int step) {
            super(duration);
            this.duration = duration;
            this.lineCount = lineCount;
            this.step = step;
        }

        @Override
        protected void onTimeout() {
            // Trace with lineCount 3: the first two timeouts raise step to 1 and 2 and scroll to
            // those panes. The third timeout raises step to 3 and calls the listener, so the last
            // pane stays visible for one full interval.
            step++;
            if (step < lineCount) {
                if (pager != null) {
                    pager.setCurrentItem(step, true);
                }
                new TickerTimer(duration, lineCount, step).start();
            } else if (step == lineCount) {
                scrollEndListener.onScrollEnd();
            }
        }
    }

    public interface OnScrollEndListener {
        public void onScrollEnd();
    }
}
