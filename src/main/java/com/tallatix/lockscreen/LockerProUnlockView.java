/*
 * Extends the unlock view with a shortcut panel and a pulsing hint text. Touching a shortcut
 * stores its package name in currentShortcut and switches the hint. When the panel settles, or
 * resetShortcut is called, the selection is cleared and the normal hint returns, so
 * getCurrentShortcut tells callers which shortcut, if any, is chosen. Long presses are forwarded
 * to OnShortcutLongClickListener. onResume reapplies the panel's visibility, icon count and page
 * count from preferences.
 */
package com.tallatix.lockscreen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallatix.R;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.util.AbstractAnimationListener;
import com.tallatix.view.ShortcutPanelView;

@SuppressLint("NewApi")
public class LockerProUnlockView extends LockscreenUnlockView {

	private Context context;
	private AlphaAnimation fadeInAnimation;
	private AlphaAnimation fadeOutAnimation;
	/**
	 * An empty string when no shortcut is selected.
	 */
	private String currentShortcut = "";

	private ShortcutPanelView shortcutPanel;
	/**
	 * Public, and also set through setOnShortcutLongClickListener; while it is null, long presses
	 * are ignored.
	 */
	public OnShortcutLongClickListener shortcutLongClickListener;

	public LockerProUnlockView(Context context) {
		this(context, null, 0);
	}

	public LockerProUnlockView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LockerProUnlockView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;

		inflateLayout(R.layout.lockscreen_unlock_lockerpro);

		shortcutPanel = (ShortcutPanelView) findViewById(R.id.lockscreen_unlock_shortcut_panel);
		shortcutPanel.setOnShortcutSelectedListener(new ShortcutPanelView.ShortcutSelectionListener() {

			@Override
			public void onShortcutTouchDown(String pkgName) {
				currentShortcut = pkgName;
				((TextView) findViewById(R.id.lockscreen_unlock_text_lockerpro)).setText(getResources().getString(
						R.string.lockscreen_unlock_text_lockerpro_shortcut));
			}

			@Override
			public void onShortcutClick(String pkgName) {
			}

			@Override
			public void onShortcutLongPress(int index, ImageView actionIcon) {
				if (shortcutLongClickListener != null)
					shortcutLongClickListener.onShortcutLongClick(index, actionIcon);
			}

			@Override
			public void onPanelSettled() {
				currentShortcut = "";
				((TextView) findViewById(R.id.lockscreen_unlock_text_lockerpro)).setText(getResources().getString(
						R.string.lockscreen_unlock_text_lockerpro));
			}
		});
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Both animations are built once and reused when the view is attached again.
		if (fadeOutAnimation == null) {
			fadeOutAnimation = new AlphaAnimation(1.0f, 0.3f);
			fadeOutAnimation.setDuration(1000);
			fadeOutAnimation.setInterpolator(context, android.R.anim.accelerate_decelerate_interpolator);
		}

		if (fadeInAnimation == null) {
			fadeInAnimation = new AlphaAnimation(0.3f, 1.0f);
			fadeInAnimation.setDuration(1000);
			fadeInAnimation.setInterpolator(context, android.R.anim.accelerate_decelerate_interpolator);
		}

		// Each animation starts the other when it ends, so the hint fades from full to 0.3 opacity
		// in one second, fades back in another second, and repeats.
		fadeOutAnimation.setAnimationListener(new AbstractAnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.lockscreen_unlock_text_lockerpro).startAnimation(fadeInAnimation);
			}
		});

		fadeInAnimation.setAnimationListener(new AbstractAnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.lockscreen_unlock_text_lockerpro).startAnimation(fadeOutAnimation);
			}
		});

		findViewById(R.id.lockscreen_unlock_text_lockerpro).startAnimation(fadeOutAnimation);
	}

	public interface OnShortcutLongClickListener {
		void onShortcutLongClick(int index, ImageView actionIcon);
	}

	/**
	 * Returns the shortcut currently selected on the shortcut panel.
	 * 
	 * @return Selected shortcut, empty if none
	 */
	public String getCurrentShortcut() {
		return currentShortcut;
	}

	/**
	 * Undoes a selection made by touch: clears the panel's dimming, the stored package name and
	 * the shortcut hint text.
	 */
	public void resetShortcut() {
		shortcutPanel.resetDimming();
		currentShortcut = "";
		((TextView) findViewById(R.id.lockscreen_unlock_text_lockerpro)).setText(getResources().getString(
				R.string.lockscreen_unlock_text_lockerpro));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume returns the panel to its first page.
		shortcutPanel.showFirstPage();
		if (PreferenceHelper.getBooleanOr(context, "pref_lockscreen_shortcutpanel", true))
			shortcutPanel.setVisibility(View.VISIBLE);
		else
			shortcutPanel.setVisibility(View.GONE);

		// Both values are stored as strings, and Integer.parseInt throws NumberFormatException if
		// one is not a whole number. The defaults are 5 icons and 3 pages.
		shortcutPanel.setIconCount(Integer.parseInt(PreferenceHelper.getStringOr(context, "pref_lockscreen_shortcuts_count", "5")));
		shortcutPanel.setPageCount(Integer.parseInt(PreferenceHelper.getStringOr(context, "pref_lockscreen_shortcuts_pages", "3")));
	}

	public ShortcutPanelView getShortcutPanel() {
		return shortcutPanel;
	}

	public void setOnShortcutLongClickListener(OnShortcutLongClickListener longClickListener) {
		this.shortcutLongClickListener = longClickListener;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Both fields are non-null here, because attaching always comes before detaching and
		// onAttachedToWindow creates them.
		fadeOutAnimation.cancel();
		fadeInAnimation.cancel();
	}
}
