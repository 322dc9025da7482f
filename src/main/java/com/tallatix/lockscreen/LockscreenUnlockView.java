/*
 * A horizontal, vertically centered row that forms the lockscreen unlock area. Its content comes
 * from a layout passed to inflateLayout, and setText writes into the lockscreen_unlock_text view
 * in that layout. The haptic setting is only stored here, and the four lifecycle hooks only log.
 */
package com.tallatix.lockscreen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallatix.R;

@SuppressLint("NewApi")
public class LockscreenUnlockView extends LinearLayout {

  private Context context;
  private boolean hapticFeedbackEnabled;

  public LockscreenUnlockView(Context context, AttributeSet attr) {
    this(context, attr, 0);
  }

  public LockscreenUnlockView(Context context, AttributeSet attr, int defStyle) {
    super(context, attr, defStyle);
    this.context = context;
    this.setOrientation(LinearLayout.HORIZONTAL);
    this.setGravity(Gravity.CENTER_VERTICAL);
  }

  /**
   * Must run before setText, because the text view comes from the inflated layout. Each call
   * appends another copy of the layout as children of this row.
   */
  public void inflateLayout(int resid) {
    LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(resid, this, true);
  }

  public void setHapticFeedBackEnabled(boolean enabled) {
    hapticFeedbackEnabled = enabled;
  }

  public void setText(CharSequence text) {
    ((TextView) findViewById(R.id.lockscreen_unlock_text)).setText(text);
  }

  /**
   * LockscreenView calls these hooks: onStart from onShow, onStop from onHide, onPause from
   * scrollToTop, and onResume from its own onResume.
   */
  public void onStart() {
    Log.d("LockscreenUnlockView", "start");
  }

  public void onStop() {
    Log.d("LockscreenUnlockView", "stop");
  }

  public void onResume() {
    Log.d("LockscreenUnlockView", "resume");
  }

  public void onPause() {
    Log.d("LockscreenUnlockView", "pause");
  }
}
