/*
 * Builds a dialog-style overlay from the view_lockscreen_dialog layout: a dim layer, a center box
 * with an optional title, and a container that holds one content view supplied by the caller.
 * Callers fill it with setView and setTitle, then call show. show makes the main view visible and
 * runs a 250 ms fade on the dim layer alongside a 250 ms slide on the center box. hide plays both
 * in reverse, and only when the slide-out ends does it collapse the main view and swap the content
 * for an empty placeholder View. A tap on the dim layer calls hide.
 */
package com.tallatix.lockscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallatix.R;
import com.tallatix.util.AbstractAnimationListener;

public class LockscreenDialogView extends RelativeLayout {
  /**
   * Used to load the animations in show and hide, and to create the placeholder view once hiding
   * finishes.
   */
  private Context context;

  public LockscreenDialogView(Context context) {
    this(context, null);
  }

  public LockscreenDialogView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    LayoutInflater.from(context).inflate(R.layout.view_lockscreen_dialog, this);
    // A tap outside the center box lands on the dim layer and dismisses the dialog with the usual
    // hide animation.
    this.findViewById(R.id.lockscreen_dialog_dim).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        hide();
      }
    });
  }

  /**
   * Removes the earlier content first, so the container holds one child at a time; the new child
   * fills the container in both directions.
   */
  public void setView(View v) {
    ((LinearLayout)this.findViewById(R.id.lockscreen_dialog_container)).removeAllViews();
    ((LinearLayout)this.findViewById(R.id.lockscreen_dialog_container)).addView(v, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
  }

  public void setTitle(String title) {
    // A null title throws on isEmpty; an empty title hides the title row completely instead of
    // leaving a blank line.
    if(!title.isEmpty()) {
      findViewById(R.id.lockscreen_dialog_title).setVisibility(View.VISIBLE);
      ((TextView)findViewById(R.id.lockscreen_dialog_title)).setText(title);
    } else {
      findViewById(R.id.lockscreen_dialog_title).setVisibility(View.GONE);
    }
  }

  public void show() {
    // The main view is made visible before the animations start, because a view that is GONE does
    // not draw its animation.
    findViewById(R.id.lockscreen_dialog_main).setVisibility(View.VISIBLE);

    Animation fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in_fill);
    fadeInAnimation.setDuration(250);
    Animation translateInAnimation = AnimationUtils.loadAnimation(context, R.anim.lockscreen_dialog_translate_in);
    translateInAnimation.setDuration(250);
    findViewById(R.id.lockscreen_dialog_dim).startAnimation(fadeInAnimation);
    findViewById(R.id.lockscreen_dialog_center).startAnimation(translateInAnimation);
  }

  public void hide() {
    Animation fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out_fill);
    fadeOutAnimation.setDuration(250);
    Animation translateOutAnimation = AnimationUtils.loadAnimation(context, R.anim.lockscreen_dialog_translate_out);
    translateOutAnimation.setDuration(250);
    // The main view stays visible until the slide-out ends so the animation can be seen; then the
    // content is replaced with a fresh empty View, which drops the caller's view.
    translateOutAnimation.setAnimationListener(new AbstractAnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
          findViewById(R.id.lockscreen_dialog_main).setVisibility(View.GONE);
          setView(new View(context));
        }
      });
    findViewById(R.id.lockscreen_dialog_dim).startAnimation(fadeOutAnimation);
    findViewById(R.id.lockscreen_dialog_center).startAnimation(translateOutAnimation);
  }
}
