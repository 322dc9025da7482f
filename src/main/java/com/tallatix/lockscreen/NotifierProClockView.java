/*
 * Clock view for the NotifierPro flavor: LockscreenClockView filled with the
 * lockscreen_clock_notifierpro layout, plus two methods that act on the clear-button container in
 * that layout.
 */
package com.tallatix.lockscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.tallatix.R;

public class NotifierProClockView extends LockscreenClockView {

  public NotifierProClockView(Context context) {
    this(context, null);
  }

  public NotifierProClockView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public NotifierProClockView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    
    inflateLayout(R.layout.lockscreen_clock_notifierpro);
  }

  /**
   * GONE, not INVISIBLE, so the hidden container takes up no room in the layout.
   */
  public void setShowClearButton(boolean show) {
    if (show)
      findViewById(R.id.lockscreen_clock_lockerpro_clear_container).setVisibility(View.VISIBLE);
    else
      findViewById(R.id.lockscreen_clock_lockerpro_clear_container).setVisibility(View.GONE);
  }

  /**
   * The listener is set on the whole container, so a tap anywhere inside it counts as a click.
   */
  public void setOnClearButtonClickedListener(OnClickListener l) {
    findViewById(R.id.lockscreen_clock_lockerpro_clear_container).setOnClickListener(l);
  }
}
