/*
 * A pager built on DirectionalViewPager that leaves drags on a nested banner pager or pattern view
 * to those views. onTouchEvent swallows IllegalArgumentException and refuses events when touch is
 * disabled; interception goes straight to the base class.
 */
package com.tallatix.lockscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.tallatix.view.BannerViewPager;
import com.tallatix.view.DirectionalViewPager;

public class LockscreenViewPager extends DirectionalViewPager {

  /**
   * When false, onTouchEvent returns false for every event.
   */
  private boolean touchEnabled = true;
  private OnMultiTouchScrollListener multiTouchScrollListener;

  public LockscreenViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    if (touchEnabled) {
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
    // Unlike the two other lockscreen pagers, exceptions thrown here are not caught.
    return super.onInterceptTouchEvent(ev);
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
        && (v instanceof BannerViewPager || v instanceof LockPatternScreenView)) {
      // The banner pager and pattern view keep the drag; control panels are not exempted in this
      // pager.
      return true;
    }
    return super.canScroll(v, checkV, dx, x, y);
  }

  public interface OnMultiTouchScrollListener {
  }
}
