/*
 * Builds a notification banner that can be swiped away and fills it from a NotificationData. The
 * constructor puts the banner layout as the middle of three pager pages; the outer pages hold no
 * view. Dragging toward an outer page fades the whole view, and settling on it calls the swipe
 * listener. bindNotification sets text, summary, actions, time, privacy and theme, then starts an
 * IconLoadTask that builds bitmaps in the background and applies icons and accent colours on the
 * UI thread. setTheme must be called before bindNotification, because the binding, the action
 * views and the icon step all read theme.
 */
package com.tallatix.view;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallatix.AppFlavor;
import com.tallatix.NotificationData;
import com.tallatix.NotificationData.ActionData;
import com.tallatix.R;
import com.tallatix.notification.NotificationFilterUtils;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.system.DeviceHelper;
import com.tallatix.util.BannerPrivacyUtils;
import com.tallatix.util.BitmapUtils;
import com.tallatix.util.HtmlUtils;
import com.tallatix.util.Logger;
import com.tallatix.util.TimeFormatUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BannerView extends LinearLayout {

	public static final int GRAY_COLOR = Color.parseColor("#AAAAAA");
	
	private Context context;
	private OnSwipeListener swipeListener;
	
	private CharSequence title;
	private CharSequence text;
	private CharSequence summary;
	private CharSequence time;
	/**
	 * Holds the badge number; 1 or less hides the badge, so the default shows none.
	 */
	private int count = 1;

	/**
	 * Caps how many text lines a message may use; the default of 5 matches the five text views,
	 * and setText and setTextLine read it when they run.
	 */
	private int maxLines = 5;
	private boolean displayActions = true;
	private boolean lockscreen = true;
	/**
	 * Only "big" and "small" change sizes in applyLayoutParams; any other value, "normal"
	 * included, leaves the current dimensions untouched.
	 */
	private String size = "normal";
	private boolean hideIcon = false;
	private boolean hideSmallIcon = false;
	private boolean fullWidth = false;
	/**
	 * A percentage from 0 to 100 that applyBackgroundAlpha turns into a 0-255 alpha.
	 */
	private int backgroundAlpha = 100;
	private boolean expanded = false;
	/**
	 * When true, dragging toward page 0 does not fade the banner, though settling there still
	 * reports onSwipeLeft.
	 */
	private boolean swipeRightToOpen = false;
	
	private LinearLayout pagerRoot;
	private ViewGroup pager;
	private RelativeLayout bannerLayout;
	private TextView titleView;
	private TextView text1View;
	private TextView text2View;
	private TextView text3View;
	private TextView text4View;
	private TextView text5View;
	private TextView summaryView;
	private LinearLayout summaryContainer;
	private View summaryDivider;
	private TextView timeView;
	private RelativeLayout iconLayout;
	private View centerLayout;
	private LinearLayout backgroundLayout;
	private LinearLayout contentLayout;
	private ImageView icon;
	private CircleImageView pictureView;
	private ImageView smallIcon;
	private LinearLayout actionsLayout;
	private View actionsDivider;
	private LinearLayout actionsContainer;
	private LinearLayout buttonsContainer;
	
	private NotificationViewTheme theme;

	private OnActionClickListener actionClickListener;
	private OnExpandedListener expandedListener;
	
	public interface OnActionClickListener
	{
		void onActionClick(NotificationData data, View v, PendingIntent intent, ActionData action);
	}
	
	public interface OnSwipeListener {
		void onSwipeLeft();
		
		void onSwipeRight();
	}
	
	public interface OnExpandedListener
	{
		void onExpandedChanged(boolean expanded);
	}
	
	/**
	 * Carries one notification, its target view and the loaded bitmaps from bindNotification into
	 * the background task and back to the UI thread.
	 */
	private class BannerData {
		NotificationData notification;
		BannerView bannerView;
		Bitmap picture;
		Bitmap icon;
		
		BannerData() {}
	}
	
	/**
	 * Splits the icon work so bitmap loading runs off the UI thread in doInBackground, and every
	 * view change happens in onPostExecute on the UI thread.
	 */
	private class IconLoadTask extends AsyncTask<BannerData, Void, BannerData> {

		@Override
		protected BannerData doInBackground(BannerData... params) {
			return loadIcons(params);
		}

		@Override
		protected void onPostExecute(BannerData result) {
			applyIcons(result);
		}
		
		/**
		 * Only params[0] is used, and it is filled in and returned, so the UI step gets the same
		 * object it started with.
		 */
		protected BannerData loadIcons(BannerData... params) {
			BannerData data = params[0];
			// The large icon is kept as the picture when the contact-picture preference is on (its
			// default follows the license state), and always for music controls.
			boolean displayNotProfileIcons = !PreferenceHelper.getBooleanOr(context, "pref_display_contactpicture", AppFlavor.isLicensed(context));
			if (!displayNotProfileIcons || data.notification.musicControl)
				data.picture = data.notification.largeIcon;
			
			// Starts with the notification's small icon and swaps it for the app's launcher icon
			// when the app-icon preference is on.
			data.icon = data.notification.getSmallIcon(context);
			if (PreferenceHelper.getBoolean2(context, "pref_display_appicon"))
				data.icon = BitmapUtils.drawableToBitmap(DeviceHelper.getAppIcon(context, data.notification.packageName));
				
			return data;
		}
		
		/**
		 * The theme read here is this outer view's theme, even when data.bannerView is another
		 * BannerView.
		 */
		protected void applyIcons(BannerData data) {
			String notificationPrivacy = PreferenceHelper.getDisplayPrivacy(context, data.notification.packageName);
			// Privacy branch: a non-music notification whose app is not set to "showall", on a
			// device that needs the lockscreen, and not marked public, never shows the picture,
			// which reset cleared earlier; only the icon or the app icon is shown.
			if (!data.notification.musicControl && !notificationPrivacy.equals("showall") && DeviceHelper.isLockscreenNeeded(context) && data.notification.visibility != Notification.VISIBILITY_PUBLIC) {
				data.bannerView.setHideSmallIcon(true);
				if (data.icon != null) {
					data.bannerView.setIcon(new BitmapDrawable(getResources(), data.icon));
					data.bannerView.setHideSmallIcon(true);
				} else {
					data.bannerView.setIcon(DeviceHelper.getAppIcon(context, data.notification.packageName));
				}
			} else {
				// A picture takes the main slot with the icon as a small badge; with no picture,
				// the icon moves to the main slot and the badge is hidden.
				if (data.picture != null) {
					// icon style 1 shows the picture as a circle
					boolean circleStyle = theme.iconStyle == 1;
					data.bannerView.setPictureAsCircle(new BitmapDrawable(getResources(), data.picture), circleStyle);
					if (data.icon != null) {
						data.bannerView.setSmallIcon(new BitmapDrawable(getResources(), data.icon));
					} else
						data.bannerView.setHideSmallIcon(true);
				} else {
					data.bannerView.setHideSmallIcon(true);
					if (data.icon != null) {
						data.bannerView.setIcon(new BitmapDrawable(getResources(), data.icon));
						data.bannerView.setHideSmallIcon(true);
					} else
						data.bannerView.setIcon(DeviceHelper.getAppIcon(context, data.notification.packageName));
				}
			}
			
			// The WP7 flavor uses one fixed accent and a transparent icon border; other flavors
			// ask NotificationFilterUtils for a colour per notification.
			if (AppFlavor.isWp7Notifications(context)) {
				int wp7AccentColor = Color.parseColor("#CC0000");
				data.bannerView.setAccentColor(wp7AccentColor);
				data.bannerView.iconLayout.findViewById(R.id.banner_icon_border).setBackgroundColor(Color.TRANSPARENT);
			} else
				data.bannerView.setAccentColor(NotificationFilterUtils.getAccentColor(context, data.notification));
			
			// Runs after the branches above, so a reminder always ends with a visible clock badge,
			// even where privacy hid the small icon.
			if (data.notification.reminder) {
				data.bannerView.setHideSmallIcon(false);
				data.bannerView.setSmallIconResource(R.drawable.ic_action_clock);
			}
				
			super.onPostExecute(data);
		}
		
	}
	
	public BannerView(Context context) {
		this(context, null);
	}
	
	public BannerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * Inflates both layouts and looks up every child view once here, so each setter can reach its
	 * view directly.
	 */
	public BannerView(final Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater inflater = LayoutInflater.from(context);
		this.context = context;
		
		// With attachToRoot set to true the inflater returns the root it was given, so pagerRoot
		// is this view, and the pager is found among the children just added.
		pagerRoot = (LinearLayout) inflater.inflate(R.layout.view_banner_pager, this, true);
		pager = (ViewGroup) pagerRoot.findViewById(R.id.banner_pager);
		
		// The banner is inflated with no parent; the pager adapter adds it as page 1 when the
		// pager asks for that page.
		bannerLayout = (RelativeLayout) inflater.inflate(R.layout.banner, null);
		
		titleView = (TextView)bannerLayout.findViewById(R.id.banner_title);
		text1View = (TextView)bannerLayout.findViewById(R.id.banner_text_1);
		text2View = (TextView)bannerLayout.findViewById(R.id.banner_text_2);
		text3View = (TextView)bannerLayout.findViewById(R.id.banner_text_3);
		text4View = (TextView)bannerLayout.findViewById(R.id.banner_text_4);
		text5View = (TextView)bannerLayout.findViewById(R.id.banner_text_5);
		summaryView = (TextView)bannerLayout.findViewById(R.id.banner_summary);
		summaryContainer = (LinearLayout) bannerLayout.findViewById(R.id.banner_summary_container);
		summaryDivider = bannerLayout.findViewById(R.id.banner_summary_divider);
		timeView = (TextView)bannerLayout.findViewById(R.id.banner_time);
		iconLayout = (RelativeLayout)bannerLayout.findViewById(R.id.banner_icon_layout);
		centerLayout = bannerLayout.findViewById(R.id.banner_center);
		backgroundLayout = (LinearLayout)bannerLayout.findViewById(R.id.banner_background);
		contentLayout = (LinearLayout)bannerLayout.findViewById(R.id.banner_content);
		icon = (ImageView)bannerLayout.findViewById(R.id.banner_icon);
		pictureView = (CircleImageView)bannerLayout.findViewById(R.id.banner_picture);
		smallIcon = (ImageView)bannerLayout.findViewById(R.id.banner_small_icon);
		actionsLayout = (LinearLayout)bannerLayout.findViewById(R.id.banner_actions);
		actionsDivider = bannerLayout.findViewById(R.id.banner_actions_divider);
		actionsContainer = (LinearLayout) bannerLayout.findViewById(R.id.banner_actions_container);
		buttonsContainer = (LinearLayout) bannerLayout.findViewById(R.id.banner_buttons_container);
		
		BannerPagerAdapter adapter = new BannerPagerAdapter();
		ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
			
			private boolean scrolling = false;
			private boolean wasScrolling = false;
			
			// Starts at 1 to match the page selected below, so an idle state before any swipe
			// fires no callback.
			int currentPage = 1;
			
			@Override
			public void onPageSelected(int position) {
				currentPage = position;
			}
			
			// pos is the left page of the pair now on screen, and posOffset (0 to 1) is how far
			// the right page has moved in.
			@Override
			public void onPageScrolled(int pos, float posOffset, int posOffsetPixels) {
				if (posOffset == 0)
					scrolling = false;
				else
					scrolling = true;
				if (scrolling != wasScrolling) {
					wasScrolling = scrolling;
				}
				
				if (posOffset != 0) {
					// Between pages 0 and 1 the alpha is 3*posOffset-2: at posOffset 0.9 that
					// gives 0.7, and from 2/3 down it reaches 0 or below, so the banner fades as
					// page 0 comes in.
					if (pos == 0) {
						if (!swipeRightToOpen) {
							if (posOffset - (1-posOffset)*2 < 1)
								BannerView.this.setAlpha(posOffset - (1-posOffset)*2);
							else
								BannerView.this.setAlpha(1);
						}
					}
					else if (pos == 1) {
						// Between pages 1 and 2 the alpha is 1-3*posOffset: at 0.1 that gives 0.7,
						// and at 1/3 it is 0, so the banner fades as page 2 comes in.
						if ((1-posOffset*3) < 1)
							BannerView.this.setAlpha(1-posOffset*3);
						else
							BannerView.this.setAlpha(1);
					}
				} else
					BannerView.this.setAlpha(1);
			}
			
			// Reports a swipe only when scrolling settles, using the page last set by
			// onPageSelected: page 0 means left, page 2 means right.
			@Override
			public void onPageScrollStateChanged(int state) {
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					if (currentPage == 0) {
						if (swipeListener != null)
							swipeListener.onSwipeLeft();
					} else if (currentPage == 2) {
						if (swipeListener != null)
							swipeListener.onSwipeRight();
					}
				}
			}
		};
		
		BannerViewPager viewpager = (BannerViewPager)pager;
		viewpager.setAdapter(adapter);
		viewpager.setOnPageChangeListener(onPageChangeListener);
		// Opens on the middle page so the banner can be dragged toward either empty outer page.
		viewpager.setCurrentItem(1);
		
		// Uses the field defaults here (lockscreen true, size "normal"); the layout setters apply
		// their values again.
		applyLayoutParams();
	}
	
	/**
	 * Moves the pager back to the banner page with no animation, then clears the images, summary
	 * and extra text lines that the last binding may have set; the title, main text, time and
	 * count stay until they are overwritten.
	 */
	public void reset() {
		if (pager != null) {
			((BannerViewPager)pager).setCurrentItem(1, false);
			setIcon(null);
			setSmallIcon(null);
			setPicture(null);
			setSummary(null);
			text2View.setVisibility(View.GONE);
			text3View.setVisibility(View.GONE);
			text4View.setVisibility(View.GONE);
			text5View.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Applies the shared layout state (lockscreen, size, fullWidth, hideSmallIcon, hideIcon,
	 * alpha, count) in one pass; every setter for those fields calls it again, so the result
	 * always reflects all of them together.
	 */
	private void applyLayoutParams() {
		
		// Off the lockscreen the center area gets a fixed height; "big" or "small" below replace
		// it with their own height.
		if (!lockscreen) {
			centerLayout.getLayoutParams().height = context.getResources().getDimensionPixelSize(R.dimen.banner_window_height_normal);
		}
		// The icon box is made square, with width equal to height, using the window-height
		// dimension of the chosen size.
		if (!size.equals("normal")) {
			if (size.equals("big")) {
				iconLayout.getLayoutParams().height = context.getResources().getDimensionPixelSize(R.dimen.banner_window_height_big);
				iconLayout.getLayoutParams().width = context.getResources().getDimensionPixelSize(R.dimen.banner_window_height_big);
				if (!lockscreen) {
					centerLayout.getLayoutParams().height = context.getResources().getDimensionPixelSize(R.dimen.banner_window_height_big);
				}
				titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.banner_title_size_big));
				text1View.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.banner_text_size_big));
				text2View.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.banner_text_size_big));
				text3View.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.banner_text_size_big));
				text4View.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.banner_text_size_big));
				text5View.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.banner_text_size_big));
				timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.banner_time_size_big));
			} else if (size.equals("small")) {
				iconLayout.getLayoutParams().height = context.getResources().getDimensionPixelSize(R.dimen.banner_window_height_small);
				iconLayout.getLayoutParams().width = context.getResources().getDimensionPixelSize(R.dimen.banner_window_height_small);
				if (!lockscreen) {
					centerLayout.getLayoutParams().height = context.getResources().getDimensionPixelSize(R.dimen.banner_window_height_small);
				}
				titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.banner_title_size_small));
				text1View.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.banner_text_size_small));
				text2View.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.banner_text_size_small));
				text3View.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.banner_text_size_small));
				text4View.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.banner_text_size_small));
				text5View.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.banner_text_size_small));
				timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.banner_time_size_small));
			}
		}
		
		// On the lockscreen the center content sits at the top and the bottom icon row is pushed
		// to the bottom.
		if (lockscreen) {
			Logger.verbose("BannerView", "Applying lockscreen layout params");
			((LinearLayout)bannerLayout.findViewById(R.id.banner_center)).setGravity(Gravity.TOP);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.BOTTOM;
			bannerLayout.findViewById(R.id.banner_bottom_icons).setLayoutParams(lp);
		}
		
		if (fullWidth) {
			Logger.verbose("BannerView", "Adapter banner display for fullscreen");
			LinearLayout contentLayout = (LinearLayout)bannerLayout.findViewById(R.id.banner_content);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
			params.width = LayoutParams.MATCH_PARENT;
			contentLayout.setLayoutParams(params);
			contentLayout = (LinearLayout)bannerLayout.findViewById(R.id.banner_content);
			params = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
			params.width = LayoutParams.MATCH_PARENT;
			contentLayout.setLayoutParams(params);
		}

		// Applies hideSmallIcon again here because the icon task may have changed the badge since
		// the last layout pass.
		if (hideSmallIcon)
			smallIcon.setVisibility(View.GONE);
		else
			smallIcon.setVisibility(View.VISIBLE);
		
		// hideIcon takes effect only off the lockscreen; showing the icon again needs a new layout
		// pass, because nothing here makes it visible.
		if (!lockscreen && hideIcon) {
			iconLayout.setVisibility(View.GONE);
		}
		
		applyBackgroundAlpha();
		updateCountView();
	}
	
	/**
	 * Applied to the shown background: again by setBackgroundAlpha and whenever that background
	 * is replaced.
	 */
	private void applyBackgroundAlpha() {
		// Converts a 0-100 percentage to 0-255, e.g. 50 gives 127 after integer division; 100
		// gives 255, opaque.
		int alpha = backgroundAlpha * 255 / 100;
		// Does nothing while there is no background yet; setBackground and setCustomBackground
		// call this again once one is set.
		if (backgroundLayout.getBackground() != null)
			backgroundLayout.getBackground().setAlpha(alpha);
	}
	
	/**
	 * The count field itself is capped, so setCount(150) shows and stores 99; a count of 0, 1 or
	 * below hides the badge.
	 */
	private void updateCountView() {
		if (count > 1) {
			getCountView().setVisibility(View.VISIBLE);
			if (count > 99) {
				count = 99;
			}
			getCountView().setText(String.valueOf(count));
		} else {
			getCountView().setVisibility(View.GONE);
		}
	}
	
	/**
	 * Acts only when the state changes, so repeated calls with the same value neither restart the
	 * animation nor notify the listener again.
	 */
	public void setExpanded(boolean isExpanded) {
		if (isExpanded) {
			if (!expanded) {
				expanded = true;
				// Grows the view by 2% around its center in 50 ms; fill-after keeps it scaled
				// until the opposite animation shrinks it back.
				ScaleAnimation scaleAnim = new ScaleAnimation(1f, 1.02f, 1f, 1.02f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				scaleAnim.setDuration(50);
				scaleAnim.setFillEnabled(true);
				scaleAnim.setFillAfter(true);
				startAnimation(scaleAnim);
				if (expandedListener != null)
					expandedListener.onExpandedChanged(isExpanded);
			}
		} else {
			if (expanded) {
				expanded = false;
				ScaleAnimation scaleAnim = new ScaleAnimation(1.02f, 1f, 1.02f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				scaleAnim.setDuration(50);
				scaleAnim.setFillEnabled(true);
				scaleAnim.setFillAfter(true);
				startAnimation(scaleAnim);
				if (expandedListener != null)
					expandedListener.onExpandedChanged(isExpanded);
			}
		}
	}
	
	/**
	 * Writes into the bannerView argument, but reads maxLines, theme, swipeRightToOpen and the
	 * action listener from this instance. Steps run in order: content, actions, time, privacy,
	 * theme, then icons, so each later step can override an earlier one.
	 */
	public void bindNotification(final NotificationData notification,
			final BannerView bannerView, boolean applyActions, boolean applySummary, boolean isLockscreen, boolean isSecondaryProfile) {
		// Reset comes first so nothing from the previous notification is left over before the new
		// content is set.
		bannerView.reset();
		
		notification.load(context);		
		// Must run before any text is set, because setText and setTextLine read maxLines when
		// called.
		bannerView.setMaxLines(maxLines);
		// The expanded title wins over the plain title; if both are empty the title stays as it
		// was.
		if (!TextUtils.isEmpty(notification.titleBigText)) 
			bannerView.setTitle(HtmlUtils.fromHtml(notification.titleBigText.toString()));
		else if (!TextUtils.isEmpty(notification.titleText))
			bannerView.setTitle(HtmlUtils.fromHtml(notification.titleText.toString()));
		// Grouping shows up to five lines when the preference is on and the array does not hold
		// exactly one line; an empty array shows no lines.
		if (notification.messageTextLines != null && notification.messageTextLines.length != 1 && PreferenceHelper.getBoolean2(context, "pref_group")) {
			if (notification.packageName.equals("com.whatsapp")) {
				// Arrays.asList is backed by the original array, so reversing the list reverses
				// the lines in place before they are shown.
				List<CharSequence> reverseList = Arrays.asList(notification.messageTextLines);
				Collections.reverse(reverseList);
				notification.messageTextLines = (CharSequence[]) reverseList.toArray();
			}
			for (int i = 0; i < 5 && i < notification.messageTextLines.length; i++) {
				bannerView.setTextLine(i, HtmlUtils.fromHtml(notification.messageTextLines[i].toString()));
			}
		} else if (notification.messageTextLines != null) {
			// Single-line path: one message is picked, and it may also supply the title.
			String message = HtmlUtils.fromHtml(notification.messageTextLines[0].toString()).toString();
			
			// For WhatsApp, pick the line depending on the platform version and the line count
			if (notification.packageName.equals("com.whatsapp")) {
				if (DeviceHelper.isJellyBeanMr2OrLater())
					message = HtmlUtils.fromHtml(notification.messageTextLines[notification.messageTextLines.length-1].toString()).toString();
				else if (notification.messageTextLines.length > 3) 
					message = HtmlUtils.fromHtml(notification.messageTextLines[notification.messageTextLines.length-3].toString()).toString();
				else
					message = HtmlUtils.fromHtml(notification.messageTextLines[0].toString()).toString();
						
			}
			
			int titleSplit = message.indexOf("\u00A0\u00A0 ");
			if (titleSplit != -1) {
				bannerView.setTitle(message.substring(0, titleSplit));
				bannerView.setText(message.substring(titleSplit+3));
			} else {
				bannerView.setText(message);
			}
		} else if (!TextUtils.isEmpty(notification.bigText) && !notification.packageName.equals("com.google.android.talk")) {
			bannerView.setText(HtmlUtils.fromHtml(notification.bigText.toString()));
		} else if (!TextUtils.isEmpty(notification.messageText)) {
			bannerView.setText(HtmlUtils.fromHtml(notification.messageText.toString()));
		}
		// Sets the badge number from the notification; updateCountView hides it for 1 or less and
		// caps it at 99.
		bannerView.setCount(notification.number);

		// With applySummary the summary text wins over the sub text; when both are empty the
		// summary stays cleared, as reset left it.
		if (applySummary) {
			if (!TextUtils.isEmpty(notification.summaryText)) {
				bannerView.setSummary(HtmlUtils.fromHtml(notification.summaryText.toString()));
			} else if (!TextUtils.isEmpty(notification.subText)) {
				bannerView.setSummary(HtmlUtils.fromHtml(notification.subText.toString()));
			}
		} else
			bannerView.setSummary(null);
		
		// Music controls always show their actions; other notifications need the caller's flag,
		// the preference, a license and at least one action.
		if (notification.musicControl || (applyActions && PreferenceHelper.getBoolean2(context, "pref_display_actions") && AppFlavor.isLicensed(context) 
				&& notification.actions != null && notification.actions.length > 0)) {
			bannerView.setDisplayActions(true);
			bannerView.getActionsLayout().removeAllViews();
			
			// A music notification may have no actions, so an empty array lets the copy loop below
			// run.
			if (notification.actions == null)
				notification.actions = new NotificationData.ActionData[]{};
			
			List<ActionData> actionList = new ArrayList<ActionData>();
			for (ActionData action : notification.actions) {
				actionList.add(action);
			}
			
			// Add the quick reply action
			if (notification.replyAction != null) {
				// Quick reply is added as an extra last button. It has no intent here, so the
				// click listener gets this ActionData to tell it apart.
				ActionData replyAction = new ActionData();
				replyAction.title = context.getString(R.string.quick_reply_action_title);
				replyAction.enabled = true;
				replyAction.drawable = context.getResources().getDrawable(R.drawable.ic_reply_black_48dp);
				actionList.add(replyAction);
			}

			NotificationData.ActionData[] actions = new NotificationData.ActionData[actionList.size()];
			for (int i=0; i<actionList.size(); i++)
				actions[i] = actionList.get(i);
			
			// Each action becomes one BannerActionView; the caller needs the same theme call that
			// applyTheme later makes, since that step recolours these children.
			for (int actionCount = 0; actionCount < actions.length; actionCount++) {
				BannerActionView actionView = new BannerActionView(context);
				actionView.setTitle(actions[actionCount].title);
				// In the popup-notifier flavor each action shows its drawable, tinted with the
				// theme text colour, so theme must already be set.
				if (AppFlavor.isPopupNotifier(context)) {
					actionView.setIcon(actions[actionCount].drawable);
					((ImageView)actionView.findViewById(R.id.icon)).setColorFilter(theme.textColor);
				}
				// Music controls show only an icon from the action's resource id; other actions
				// always show their title.
				if (notification.musicControl) {
					actionView.findViewById(R.id.icon).setVisibility(View.VISIBLE);
					actionView.findViewById(R.id.title).setVisibility(View.GONE);
					actionView.setIcon(getResources().getDrawable(actions[actionCount].iconRes));
				} else {
					if (AppFlavor.isPopupNotifier(context))
						actionView.findViewById(R.id.icon).setVisibility(View.VISIBLE);
					else
						actionView.findViewById(R.id.icon).setVisibility(View.GONE);
					actionView.findViewById(R.id.title).setVisibility(View.VISIBLE);
				}
				// Full size with weight 1 gives each action an equal share of the row width.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);
				// Copied into final locals so each click listener keeps its own action and intent.
				final PendingIntent intent = actions[actionCount].actionIntent;
				final ActionData action = actions[actionCount];
				OnClickListener clickListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (actionClickListener != null)
							actionClickListener.onActionClick(notification, v, intent, action);
					}
				};
				actionView.setOnClickListener(clickListener);
				bannerView.getActionsLayout().addView(actionView, params);
			}
			
		} else {
			bannerView.setDisplayActions(false);
		}
		
		// A reminder with extra info shows that text in place of the formatted time.
		if (notification.reminder && !TextUtils.isEmpty(notification.reminderInfo)) {
			bannerView.setTime(notification.reminderInfo);
		} else {
			String time = TimeFormatUtils.formatTimeOrDate(context, notification.when);
			bannerView.setTime(time);
		}
				
		// Privacy runs after all content is set so it can hide what was just written; secondary
		// profiles skip it.
		if (DeviceHelper.isLockscreenNeeded(context) && !isSecondaryProfile) {
			BannerPrivacyUtils.applyPrivacy(context, notification, bannerView);
		}
		
		// Theme comes after the actions so it can style the action views added above.
		bannerView.applyTheme(theme, isLockscreen);
		
		// In the WP7 flavor this per-notification colour replaces the theme background set just
		// before it.
		if (AppFlavor.isWp7Notifications(context)) {
			int backgroundColor = PreferenceHelper.getBannerBackgroundColor(context, notification);
			bannerView.setBackgroundColor(backgroundColor);
		}
		
		BannerData data = new BannerData();
		data.notification = notification;
		data.bannerView = bannerView;
		if (swipeRightToOpen)
			bannerView.setSwipeRightToOpen(true);
		
		// Icons arrive later on the UI thread, so the banner can appear first without them.
		new IconLoadTask().execute(data);
	}
	
	/**
	 * A theme field that is null or 0 means "unset" and leaves the current look alone; so a colour
	 * of 0 (transparent black) cannot be set through the theme.
	 */
	@SuppressLint("NewApi")
	public void applyTheme(NotificationViewTheme theme, boolean isLockscreen) {
		
		// Builds a new drawable from the theme's constant state instead of attaching the theme's
		// own instance to this view.
		if (theme.backgroundDrawable != null) {
			setBackground(theme.backgroundDrawable.getConstantState().newDrawable());
		}
		
		if (theme.textColor != 0) {
			setTextColor(theme.textColor);
		}
		
		if (theme.titleColor != 0) {
			setTitleColor(theme.titleColor);
		}
		
		// Every child of the actions layout is cast to BannerActionView, which holds as long as
		// bindNotification is the only thing that adds to it.
		if (theme.actionBackground != null) {
			for (int i=0; i<actionsLayout.getChildCount(); i++) {
				((BannerActionView) actionsLayout.getChildAt(i)).setBackground(theme.actionBackground.getConstantState().newDrawable());
			}
		}
		
		if (theme.actionColor != 0) {
			for (int i=0; i<actionsLayout.getChildCount(); i++) {
				((BannerActionView) actionsLayout.getChildAt(i)).setTextColor(theme.actionColor);
			}
		}
		
		if (theme.actionsDivider != null) {
			actionsDivider.setBackground(theme.actionsDivider);
		}
		
		if (theme.summaryDivider != null) {
			summaryDivider.setBackground(theme.summaryDivider);
		}
		
		if (theme.popupButtonSeparatorColor != 0) {
			bannerLayout.findViewById(R.id.banner_button_separator_horizontal).setBackgroundColor(theme.popupButtonSeparatorColor);
			bannerLayout.findViewById(R.id.banner_button_separator_vertical).setBackgroundColor(theme.popupButtonSeparatorColor);
		}
		
		// Each button gets its own StateListDrawable. The pressed state is added first because the
		// first matching state wins, and WILD_CARD matches every state.
		if (theme.popupButtonBackgroundPressed != null && theme.popupButtonBackground != null) {
			StateListDrawable background1 = new StateListDrawable();
			background1.addState(new int[] {android.R.attr.state_pressed}, theme.popupButtonBackgroundPressed);
			background1.addState(StateSet.WILD_CARD, theme.popupButtonBackground);
			StateListDrawable background2 = new StateListDrawable();
			background2.addState(new int[] {android.R.attr.state_pressed}, theme.popupButtonBackgroundPressed);
			background2.addState(StateSet.WILD_CARD, theme.popupButtonBackground);
			
			buttonsContainer.findViewById(R.id.banner_button_view).setBackground(background1);
			buttonsContainer.findViewById(R.id.banner_button_close).setBackground(background2);
		}
		
		if (theme.popupButtonTextColor != 0) {
			((Button)bannerLayout.findViewById(R.id.banner_button_close)).setTextColor(theme.popupButtonTextColor);
			((Button)bannerLayout.findViewById(R.id.banner_button_view)).setTextColor(theme.popupButtonTextColor);
		}
		
		if (theme.popupButtonLayoutBackground != null) {
			buttonsContainer.setBackground(theme.popupButtonLayoutBackground);
		}
		
		// Sets the same margin on all four sides of both popup buttons, then sets the layout
		// params again so the new margins are applied.
		if (theme.popupButtonMargin != 0) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bannerLayout.findViewById(R.id.banner_button_close).getLayoutParams();
			params.setMargins(theme.popupButtonMargin, theme.popupButtonMargin, theme.popupButtonMargin, theme.popupButtonMargin);
			LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) bannerLayout.findViewById(R.id.banner_button_view).getLayoutParams();
			params2.setMargins(theme.popupButtonMargin, theme.popupButtonMargin, theme.popupButtonMargin, theme.popupButtonMargin);
			bannerLayout.findViewById(R.id.banner_button_close).setLayoutParams(params);
			bannerLayout.findViewById(R.id.banner_button_view).setLayoutParams(params2);
		}
		
		// Theme padding is added to this view's own padding and set on the banner layout: for
		// example, a left padding of 8 plus a horizontal padding of 12 gives 20 px.
		if (isLockscreen) {
			bannerLayout.setPadding(getPaddingLeft() + theme.lockscreenHorizontalPadding, getPaddingTop() + theme.lockscreenVerticalPadding, getPaddingRight() + theme.lockscreenHorizontalPadding, getPaddingBottom() + theme.lockscreenVerticalPadding);
		} else
			bannerLayout.setPadding(getPaddingLeft() + theme.horizontalPadding, getPaddingTop() + theme.verticalPadding, getPaddingRight() + theme.horizontalPadding, getPaddingBottom() + theme.verticalPadding);
	}
	
	public CharSequence getTitle() {
		return this.title;
	}

	public void setTitle(CharSequence text) {
		this.title = text;
		titleView.setText(text);
	}
	
	public CharSequence getText() {
		return this.text;
	}
	
	public void setText(CharSequence text) {		
		this.text = text;
		text1View.setSingleLine(false);
		text1View.setEllipsize(TruncateAt.END);
		text1View.setMaxLines(maxLines);
		text1View.setText(text);
		text2View.setVisibility(View.GONE);
		text3View.setVisibility(View.GONE);
		text4View.setVisibility(View.GONE);
		text5View.setVisibility(View.GONE);
	}
	
	public void setTextLine(int line, CharSequence text) {
		if (line == 0)
			text1View.setEllipsize(TruncateAt.MARQUEE);
		
		if (line < maxLines) {
			TextView view = getTextView(line);
			view.setSingleLine();
			view.setVisibility(View.VISIBLE);
			view.setText(text);
		}
		
	}
	
	/**
	 * Maps indexes 0 to 4 onto the five text views and returns null for any other index.
	 */
	private TextView getTextView(int line) {
		return line == 0?text1View:line == 1?text2View:line == 2?text3View:line == 3?text4View:line == 4?text5View:null;
	}
	
	/**
	 * Fills and shows extra lines only as far as both the array length and maxLines allow; it does
	 * not hide lines left over from earlier calls.
	 */
	public void setTextLines(CharSequence[] lines) {
		if (lines != null) {
			if (lines.length > 0)
				text1View.setText(lines[0]);
			if (lines.length > 1 && maxLines > 1) {
				text2View.setText(lines[1]);
				text2View.setVisibility(View.VISIBLE);
			}
			if (lines.length > 2 && maxLines > 2) {
				text3View.setText(lines[2]);
				text3View.setVisibility(View.VISIBLE);
			}
			if (lines.length > 3 && maxLines > 3) {
				text4View.setText(lines[3]);
				text4View.setVisibility(View.VISIBLE);
			}
			if (lines.length > 4 && maxLines > 4) {
				text5View.setText(lines[4]);
				text5View.setVisibility(View.VISIBLE);
			}

		}
	}
	
	public CharSequence getSummary() {
		return this.summary;
	}
	
	/**
	 * Empty or null text hides the whole summary container, so no empty summary row takes up
	 * space.
	 */
	public void setSummary(CharSequence summary) {
		this.summary = summary;
		if (summary == null || TextUtils.isEmpty(summary)) {
			summaryView.setText("");
			summaryContainer.setVisibility(View.GONE);
		} else {
			summaryView.setText(summary);
			summaryContainer.setVisibility(View.VISIBLE);
		}
	}
	
	public CharSequence getTime() {
		return this.time;
	}
	
	public void setTime(String time) {
		this.time = time;
		timeView.setText(time);
	}
	
	/**
	 * Each layout setter stores its flag and then runs the full layout pass, so the combined
	 * effect does not depend on the order of calls.
	 */
	public void setLockscreen(boolean isLockscreen) {
		this.lockscreen = isLockscreen;
		applyLayoutParams();
	}
	
	public String getSize() {
		return this.size;
	}
	
	public void setSize(String size) {
		this.size = size;
		applyLayoutParams();
	}
	
	public void setHideIcon(boolean hideIcon) {
		this.hideIcon = hideIcon;
		applyLayoutParams();
	}
	
	/**
	 * Changes only visibility, without a full layout pass; the next applyLayoutParams applies the
	 * stored flag again.
	 */
	public void setHideSmallIcon(boolean hideSmallIcon) {
		this.hideSmallIcon = hideSmallIcon;
		if (hideSmallIcon)
			smallIcon.setVisibility(View.GONE);
		else
			smallIcon.setVisibility(View.VISIBLE);
	}
	
	public void setFullWidth(boolean fullWidth) {
		this.fullWidth = fullWidth;
		applyLayoutParams();
	}
	
	/**
	 * Stores the percentage and applies it to the current background right away.
	 */
	public void setBackgroundAlpha(int alpha) {
		this.backgroundAlpha = alpha;
		applyBackgroundAlpha();
	}
	
	public void setTextColor(int color) {
		titleView.setTextColor(color);
		timeView.setTextColor(color);
		text1View.setTextColor(color);
		text2View.setTextColor(color);
		text3View.setTextColor(color);
		text4View.setTextColor(color);
		text5View.setTextColor(color);
		summaryView.setTextColor(color);
	}
	
	public void setTitleColor(int color) {
		titleView.setTextColor(color);
	}
	
	/**
	 * Sends colour changes to the inner background layout, not to this view, so the pager area
	 * stays uncoloured.
	 */
	@Override
	public void setBackgroundColor(int color) {
		setCustomBackground(color, false);
	}
	
	/**
	 * Rounded backgrounds use a RoundRectShape whose eight radii are the x and y radius of each
	 * corner; a null inset means no inner cut-out.
	 */
	public void setCustomBackground(int color, boolean rounded) {
		if (rounded) {
			Logger.verbose("BannerView", "Creating custom background");
			float roundness = getResources().getDimensionPixelSize(R.dimen.notification_background_corner_radius);
			float[] outerRadius = new float[8];
			for (int i=0; i<8; i++)
				outerRadius[i] = roundness;
			ShapeDrawable rect = new ShapeDrawable(new RoundRectShape(
					outerRadius, null, null));
			rect.getPaint().setColor(color);
			backgroundLayout.setBackground(rect);
		} else
			backgroundLayout.setBackgroundColor(color);
		// Runs because the background was just replaced, and the new drawable has no alpha applied
		// yet.
		applyBackgroundAlpha();
	}
	
	public LinearLayout getActionsLayout() {
		return actionsLayout;
	}
	
	public OnSwipeListener getOnSwipeListener() {
		return this.swipeListener;
	}
	
	public void setOnSwipeListener(OnSwipeListener listener) {
		this.swipeListener = listener;
	}
	
	public void setIcon(Drawable drawable) {
		icon.setImageDrawable(drawable);
	}
	
	public void setIconResource(int resId) {
		icon.setImageResource(resId);
	}
	
	public void setPicture(Drawable drawable) {
		pictureView.setImageDrawable(drawable);
	}
	
	public void setPictureResource(int resId) {
		pictureView.setImageResource(resId);
	}
	
	public void setPictureAsCircle(Drawable drawable, boolean circle) {
		pictureView.setShowAsCircle(circle);
		setPicture(drawable);
	}
	
	public void setSmallIcon(Drawable drawable) {
		if (drawable != null) {
			smallIcon.setVisibility(View.VISIBLE);
			smallIcon.setImageDrawable(drawable);
		} else
			smallIcon.setVisibility(View.GONE);
	}
	
	public void setSmallIconResource(int resId) {
		if (resId != 0) {
			smallIcon.setVisibility(View.VISIBLE);
			smallIcon.setImageResource(resId);
		} else
			smallIcon.setVisibility(View.GONE);
	}
	
	/**
	 * Sends the background to the inner layout and applies the stored alpha to the new drawable.
	 */
	@Override
	public void setBackground(Drawable drawable) {
		backgroundLayout.setBackground(drawable);
		applyBackgroundAlpha();
	}
	
	@Override
	public void setBackgroundResource(int drawableId) {
		backgroundLayout.setBackgroundResource(drawableId);
	}

	public void setSingleLine(boolean singleLine) {
		this.maxLines = 1;
	}
	
	public void setMaxLines(int lines) {
		this.maxLines = lines;
	}

	/**
	 * Stores the count and refreshes the badge at once.
	 */
	public void setCount(int count) {
		this.count = count;
		updateCountView();
	}

	/**
	 * Click and long-click listeners go to the content layout, so they fire on the banner's
	 * content and not on the pager's empty pages.
	 */
	@Override
	public void setOnClickListener(OnClickListener listener) {
		contentLayout.setOnClickListener(listener);
	}
	
	public void setOnIconClickListener(OnClickListener listener) {
		iconLayout.setOnClickListener(listener);
	}

	@Override
	public void setOnLongClickListener(OnLongClickListener listener) {
		contentLayout.setLongClickable(true);
		contentLayout.setOnLongClickListener(listener);
	}
	
	public void setOnActionClickListener(OnActionClickListener listener) {
		this.actionClickListener = listener;
	}
	
	/**
	 * Keeps the flag and the container's visibility in step, so both always agree.
	 */
	public void setDisplayActions(boolean display) {
		if (display) {
			displayActions = true;
			actionsContainer.setVisibility(View.VISIBLE);
		} else {
			displayActions = false;
			actionsContainer.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The icon border, small-icon badge and count badge each get their own oval in the accent
	 * colour; only the border has padding, of 4 dp.
	 */
	public void setAccentColor(int color) {
		float dip = 4.0f;
		// Turns 4 dp into pixels for the screen density: at density 2.0 this is 8 px, and the cast
		// to int truncates any fraction.
		float paddingValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
		Rect padding = new Rect((int)paddingValue, (int)paddingValue, (int)paddingValue, (int)paddingValue);
		ShapeDrawable circle = createCircleDrawable(color);
		circle.setPadding(padding);
		iconLayout.findViewById(R.id.banner_icon_border).setBackground(circle);
		smallIcon.setBackground(createCircleDrawable(color));
		getCountView().setBackground(createCircleDrawable(color));
		
		// When the theme sets no button text colour, both popup buttons use the accent colour
		// instead.
		if (theme != null && theme.popupButtonTextColor == 0) {
			float[] hsv = new float[3];
			Color.colorToHSV(color, hsv);
			if (hsv[2] < 235)
				hsv[2] += 20;
			((Button)buttonsContainer.findViewById(R.id.banner_button_view)).setTextColor(color);
			((Button)buttonsContainer.findViewById(R.id.banner_button_close)).setTextColor(color);
		}
	}
	
	private TextView getCountView() {
		return (TextView) bannerLayout.findViewById(R.id.banner_count_icon);
	}
	
	/**
	 * Returns a new oval filled with the given colour, so views never share one drawable instance.
	 */
	private ShapeDrawable createCircleDrawable(int color) {
		ShapeDrawable shape = new ShapeDrawable();
		shape.setShape(new OvalShape());
		shape.getPaint().setColor(color);
		return shape;
	}
	
	public void setOnExpandedListener(OnExpandedListener listener) {
		this.expandedListener = listener;
	}
	
	public void setSwipeRightToOpen(boolean swipeRight) {
		this.swipeRightToOpen = swipeRight;
	}
	
	public void setTheme(NotificationViewTheme theme) { 
		this.theme = theme;
	}
	
	public void setShowButtons(boolean show) {
		if (show)
			buttonsContainer.setVisibility(View.VISIBLE);
		else
			buttonsContainer.setVisibility(View.GONE);			
	}
	
	/**
	 * Turns the pager's enabled flag on or off; this only has an effect if BannerViewPager checks
	 * that flag when handling swipes.
	 */
	public void setScrollingEnabled(boolean enable) {
		pager.setEnabled(enable);
	}
	
	public void setButtonClickListeners(OnClickListener viewListener, OnClickListener closeListener) {
		buttonsContainer.findViewById(R.id.banner_button_view).setOnClickListener(viewListener);
		buttonsContainer.findViewById(R.id.banner_button_close).setOnClickListener(closeListener);
	}
	
	/**
	 * Gives three pages but a view only for page 1, so the outer pages are empty space that can be
	 * swiped to.
	 */
	private class BannerPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void finishUpdate(View container) {
			
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewGroup) container).removeView((View)object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
	        
	    }

	    @Override
	    public Parcelable saveState() {
	        return null;
	    }

	    @Override
	    public void startUpdate(View container) {
	            
	    }
		
		/**
		 * Only position 1 gets a view: the banner layout added at index 0; other positions return
		 * null, matching no view in isViewFromObject.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			RelativeLayout view = null;
			if (position == 1) {
				((ViewGroup)container).addView(bannerLayout, 0);
				view = bannerLayout;
			}
			return view;
		}
		
	}

}
