/*
 * A vertical pager from the castorflex library with the same touch guards as the horizontal
 * lockscreen pager. It leaves drags that start on a nested pattern view to that view.
 * IllegalArgumentException from the base touch handling is swallowed in onTouchEvent and logged in
 * onInterceptTouchEvent; in both cases the event counts as unhandled.
 */
package com.tallatix.lockscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

public class LockscreenVerticalViewPager extends VerticalViewPager {

  /**
   * When false, onTouchEvent refuses every event and the pager does not follow drags.
   */
  private boolean touchEnabled = true;
  private OnMultiTouchScrollListener multiTouchScrollListener;

  public LockscreenVerticalViewPager(Context context, AttributeSet attrs) {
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
    try {
      return super.onInterceptTouchEvent(ev);
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
      // Unlike the horizontal pager, this sends only the message text to Crashlytics as a log
      // line, not the exception itself.
      com.crashlytics.android.Crashlytics.log(e.getMessage());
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
    // Make sure nested pattern views can scroll
    if (v != this
        && (v instanceof LockPatternScreenView)) {
      return true;
    }
    return super.canScroll(v, checkV, dx, x, y);
  }

  public interface OnMultiTouchScrollListener {
  }
}
