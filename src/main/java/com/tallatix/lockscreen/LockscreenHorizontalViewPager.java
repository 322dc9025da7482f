/*
 * A ViewPager that leaves horizontal drags to some nested views and keeps IllegalArgumentException
 * from escaping touch handling. onTouchEvent swallows the exception silently, and
 * onInterceptTouchEvent logs it to Crashlytics. In both cases the event is reported as unhandled.
 */
package com.tallatix.lockscreen;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.tallatix.view.BannerViewPager;
import com.tallatix.view.ControlPanelView;

public class LockscreenHorizontalViewPager extends ViewPager {

  /**
   * When false, onTouchEvent returns false for every event, so the pager does not follow drags.
   */
  private boolean touchEnabled = true;
  private OnMultiTouchScrollListener multiTouchScrollListener;

  public LockscreenHorizontalViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    if (touchEnabled) {
      // If the base pager throws IllegalArgumentException, the event is reported as unhandled and
      // the app does not crash.
      try {
        return super.onTouchEvent(ev);
      } catch (IllegalArgumentException e) {
        // ignored
        return false;
      }
    } else {
      return false;
    }
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    try {
      return super.onInterceptTouchEvent(ev);
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
      // Recorded as a non-fatal exception, with its stack trace, before the event is refused.
      com.crashlytics.android.Crashlytics.getInstance().core.logException(e);
      return false;
    }
  }

  public OnMultiTouchScrollListener getOnMultiTouchScrollListener() {
    return multiTouchScrollListener;
  }

  public void setOnMultiTouchScrollListener(
      OnMultiTouchScrollListener multiTouchScrollListener) {
    this.multiTouchScrollListener = multiTouchScrollListener;
  }

  @Override
  protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
    // Make sure nested views can scroll
    if (v != this
        && (v instanceof BannerViewPager || v instanceof LockPatternScreenView
            || v instanceof ControlPanelView)) {
      return true;
    }
    return super.canScroll(v, checkV, dx, x, y);
  }

  public interface OnMultiTouchScrollListener {
  }
}
