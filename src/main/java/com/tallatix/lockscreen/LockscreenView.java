/*
 * Assembles the main lockscreen page from a notification banner list, a clock, an unlock area and
 * a sliding control panel, picking the clock and unlock implementations by app flavor. The
 * constructor binds the panel and sets up the banner list before the clock and unlock views,
 * because both of those setups hand the list to other objects. The owner drives the page with
 * onShow, onHide, onResume and scrollToTop, which start and stop the clock ticking and forward the
 * calls to the unlock view. On the clock, the date line and an expand/clear indicator share one
 * spot and are swapped by cross-fades.
 */
package com.tallatix.lockscreen;

import android.content.Context;
import android.os.CountDownTimer;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallatix.AppFlavor;
import com.tallatix.R;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.util.IntervalTimer;
import com.tallatix.util.SimpleAnimatorListener;
import com.tallatix.view.BannerRecyclerView;
import com.tallatix.view.ControlPanelView;
import com.tallatix.view.NotificationViewTheme;
import com.tallatix.view.SlidingControlPanelView;

public class LockscreenView extends FrameLayout {

  private SlidingControlPanelView controlPanel;
  private BannerRecyclerView bannerList;
  private LockscreenClockView clockView;
  private LockscreenUnlockView unlockView;

  private Context context;
  /**
   * True between a first tap on the clear button and either a second tap or the timer's timeout.
   * While it is true, the next tap confirms.
   */
  private boolean clearConfirmPending = false;
  /**
   * Kept so that a confirming second tap can cancel the pending timeout.
   */
  private CountDownTimer clearConfirmTimer;

  public LockscreenView(Context context) {
    this(context, null);
  }

  public LockscreenView(Context context, AttributeSet attr) {
    this(context, attr, 0);
  }

  public LockscreenView(Context context, AttributeSet attr, int defStyle) {
    super(context, attr, defStyle);
    this.context = context;
    LayoutInflater.from(context).inflate(R.layout.view_lockscreen, this);
    // Order matters: setupClockView registers a listener on bannerList, and setupUnlockView may
    // pass bannerList to a shortcut panel, so the list must be set up first.
    bindControlPanel();
    setupBannerList();
    setupClockView();
    setupUnlockView();
  }

  public void onShow() {
    bannerList.loadNotifications();
    clockView.startTicking();
    unlockView.onStart();
    // Reapplies the swipe preference, reloads notifications, refreshes the clock and puts the date
    // line back in place of any indicator.
    resetLayout();
  }

  public void onHide() {
    clockView.destroy();
    unlockView.onStop();
  }

  public void hideControlPanel() {
    if (AppFlavor.isSlideLock(getContext())) {
      controlPanel.hideControlPanel();
    }
  }

  public void resetLayout() {
    bannerList.setSwipeRightToOpen(PreferenceHelper.getBoolean2(context,
        "pref_lockscreen_swiperighttoopen"));
    bannerList.loadNotifications();
    // With false, both alphas are set directly with no animation, so the indicator disappears at
    // once.
    animateExpandIndicator(false);
    clockView.refresh();
    if (AppFlavor.isSlideLock(getContext())) {
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) controlPanel.getLayoutParams();
      // All four margins are set to zero, which drops any offset the panel's layout params held.
      params.setMargins(0, 0, 0, 0);// left,top,right,bottom
      controlPanel.setLayoutParams(params);
    }
  }

  public void onResume() {
    clockView.resumeTicking();
    unlockView.onResume();
  }

  public void scrollToTop() {
    bannerList.scrollToPosition(0);
    clockView.stopTicking();
    unlockView.onPause();
    if (AppFlavor.isSlideLock(context)) {
      controlPanel.hideControlPanel();
    }
  }

  private void bindControlPanel() {
    // For LockerPro the field is still assigned, even though the view is removed from the layout
    // just below.
    controlPanel = (SlidingControlPanelView) findViewById(R.id.lockscreen_control_panel);

    if (AppFlavor.isLockerPro(getContext())) {
      // Remove control panel from view
      removeView(findViewById(R.id.lockscreen_control_panel));
    }
  }

  private void setupBannerList() {
    bannerList = (BannerRecyclerView) findViewById(R.id.swipeableBannerList);
    bannerList.setTheme(NotificationViewTheme.loadLockscreenTheme(context));
    bannerList.setOverScrollMode(View.OVER_SCROLL_NEVER);
    bannerList.setOrientation(LinearLayoutManager.VERTICAL);
    bannerList.setVerticalFadingEdgeEnabled(true);
  }

  private void setupUnlockView() {
    boolean hapticFeedback = PreferenceHelper.getBoolean2(context,
        "pref_sound_vibrate_haptic");

    FrameLayout unlockLayout = (FrameLayout) findViewById(R.id.lockscreen_bottom);
    if (AppFlavor.isSlideLock(getContext())) {
      // The checks run in order: SlideLock, LockerPro, then NotifierPro or Wp7. The first flavor
      // that matches decides the unlock view.
      unlockView = new SlideLockUnlockView(context);
    } else if (AppFlavor.isLockerPro(getContext())) {
      unlockView = new LockerProUnlockView(context);
      ((LockerProUnlockView) unlockView).getShortcutPanel()
          .setBannerRecyclerView(bannerList);
    } else if (AppFlavor.isNotifierPro(getContext())
        || AppFlavor.isWp7Notifications(getContext())) {
      unlockView = new NotifierProUnlockView(context);
    }
    // Clears any running animation and any earlier child of the bottom frame, so this unlock view
    // is the only content there.
    unlockView.clearAnimation();
    unlockLayout.removeAllViews();
    unlockLayout.addView(unlockView);
    unlockView.setHapticFeedBackEnabled(hapticFeedback);
    String unlockText = PreferenceHelper.getString2(
        context,
        "pref_lockscreen_unlock_text");
    // An empty or missing preference leaves the unlock view's default text in place.
    if (!TextUtils.isEmpty(unlockText)) {
      unlockView.setText(unlockText);
    }
  }

  private void setupClockView() {
    FrameLayout clockLayout = (FrameLayout) findViewById(R.id.lockscreen_clock);
    if (AppFlavor.isSlideLock(getContext())) {
      clockView = new SlideLockClockView(context);
    } else if (AppFlavor.isLockerPro(getContext())) {
      clockView = new LockerProClockView(context);
      ((LockerProClockView)clockView).setOnClearButtonClickedListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            // Two taps confirm. The first tap shows the confirm text in place of the date and
            // starts the timer. A second tap before onTimeout cancels the timer and fades the date
            // back. Without a second tap, onTimeout does the same fade and resets the flag, so a
            // later tap starts over.
            if (!clearConfirmPending) {
              ((TextView)clockView.findViewById(R.id.lockscreen_clock_expand_indicator_text)).setText(context.getString(R.string.lockscreen_clear_confirm_indicator));
              showClearIndicator();
              clearConfirmPending = true;
              clearConfirmTimer = new IntervalTimer(1000) {
                  @Override
                  protected void onTimeout() {
                    animateExpandIndicator(true);
                    clearConfirmPending = false;
                  }
                }.start();
            } else {
              clearConfirmTimer.cancel();
              animateExpandIndicator(true);
              clearConfirmPending = false;
            }
          }
        });
    } else if (AppFlavor.isNotifierPro(getContext())
        || AppFlavor.isWp7Notifications(getContext())) {
      clockView = new NotifierProClockView(context);
    }
    LinearLayout.LayoutParams clockLayoutContainerParams = new LinearLayout.LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    clockLayoutContainerParams.gravity = Gravity.CENTER;
    // The clock fills the frame and is centered in it.
    clockLayout.addView(clockView, clockLayoutContainerParams);

    bannerList.setOnBannerExpandedListener(new BannerRecyclerView.ExpandedListener() {

        @Override
        public void onExpandedChanged(boolean expanded) {
          // The expand hint and the clear-confirm text share one text view, so the label is set
          // each time before the indicator is shown; collapsing fades the date back in.
          if (expanded) {
            ((TextView)clockView.findViewById(R.id.lockscreen_clock_expand_indicator_text)).setText(context.getString(R.string.lockscreen_expand_indicator));
            showClearIndicator();
          } else {
            animateExpandIndicator(true);
          }
        }
      });
    // Ticking starts here at construction; onShow and onResume start it again, and onHide and
    // scrollToTop stop it.
    clockView.startTicking();
    if (AppFlavor.isSlideLock(getContext())) {
      // Only the SlideLock flavor gets this; swiping down on the clock opens the control panel.
      clockView.setOnSwipeDownListener(new LockscreenClockView.OnSwipeDownListener() {
          @Override
          public void onSwipeDown() {
            controlPanel.showControlPanel();
          }
        });
    }
  }

  private void showClearIndicator() {
    // Two chained 100 ms fades: the date line fades to 0, then the indicator fades to 1. At the
    // end, both alphas are set explicitly to their final values.
    ViewCompat.animate(clockView.findViewById(R.id.lockscreen_date_layout))
        .alpha(0f).setDuration(100).setListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationDone() {
              ViewCompat.animate(
                  clockView
                      .findViewById(R.id.lockscreen_clock_expand_indicator))
                  .alpha(1f).setListener(new SimpleAnimatorListener() {
                      @Override
                      public void onAnimationDone() {
                        clockView
                            .findViewById(
                                R.id.lockscreen_clock_expand_indicator)
                            .setAlpha(1f);
                        clockView
                            .findViewById(R.id.lockscreen_date_layout)
                            .setAlpha(0f);
                      }
                    }).setDuration(100).start();
            }
          }).start();
  }

  private void animateExpandIndicator(boolean animated) {
    // When animated, this is the reverse chain: the indicator fades to 0, then the date fades to
    // 1, each over 100 ms. When not animated, the same final alphas are set immediately.
    if (animated) {
      ViewCompat
          .animate(
              clockView
                  .findViewById(R.id.lockscreen_clock_expand_indicator))
          .alpha(0f)
          .setDuration(100)
          .setListener(new SimpleAnimatorListener() {
              @Override
              public void onAnimationDone() {
                ViewCompat.animate(
                    clockView
                        .findViewById(R.id.lockscreen_date_layout))
                    .setListener(
                        new SimpleAnimatorListener() {
                          @Override
                          public void onAnimationDone() {
                            clockView
                                .findViewById(
                                    R.id.lockscreen_clock_expand_indicator)
                                .setAlpha(0f);
                            clockView.findViewById(
                                R.id.lockscreen_date_layout)
                                .setAlpha(1f);
                          }
                        }).alpha(1f).setDuration(100).start();
              }
            }).start();
    } else {
      clockView.findViewById(R.id.lockscreen_clock_expand_indicator)
          .setAlpha(0f);
      clockView.findViewById(R.id.lockscreen_date_layout).setAlpha(1f);
    }
  }

  public BannerRecyclerView getSwipeableBannerList() {
    return bannerList;
  }

  public LockscreenClockView getClockView() {
    return clockView;
  }

  public LockscreenUnlockView getUnlockView() {
    return unlockView;
  }

  public void setOnControlPanelCloseListener(
      ControlPanelView.PanelCloseListener listener) {
    controlPanel.setOnCloseListener(listener);
  }

  public SlidingControlPanelView getSlidingControlPanelView() {
    return controlPanel;
  }
}
