/*
 * Shows incoming notifications as swipeable banner pages in a full-screen overlay window placed
 * through WindowManager. addNotification attaches that window lazily, stores each notification as
 * a PopupItem keyed by its notification key, and refreshes a ViewPager whose adapter builds one
 * BannerView for each item. The first item shown adds a second window that dims the strip behind
 * the navigation bar. The popupShowing flag records whether that dim window is up, and
 * dismissPopup clears it again. The open, dismiss and action buttons on each banner remove items
 * and can start a quick-reply window. Any failure calls removeViews, which clears popupLayout so
 * that the next notification attaches the popup again.
 */
package com.tallatix.popup;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ToxicBakery.viewpager.transforms.DepthPageTransformer;
import com.crashlytics.android.Crashlytics;
import com.tallatix.BackgroundService;
import com.tallatix.R;
import com.tallatix.NotificationData;
import com.tallatix.NotificationData.ActionData;
import com.tallatix.notification.NotificationFilterUtils;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.reminder.ReminderDataSource;
import com.tallatix.service.NotificationListenerService;
import com.tallatix.service.ServiceUtils;
import com.tallatix.system.DeviceHelper;
import com.tallatix.system.KeyguardHelper;
import com.tallatix.system.ProximityWakeLock;
import com.tallatix.util.AbstractAnimationListener;
import com.tallatix.util.BitmapUtils;
import com.tallatix.util.DowntimeUtils;
import com.tallatix.util.IntervalTimer;
import com.tallatix.util.Logger;
import com.tallatix.sound.VibrationHelper;
import com.tallatix.view.BannerView;
import com.tallatix.view.BannerView.OnActionClickListener;
import com.viewpagerindicator.CirclePageIndicator;
import com.tallatix.view.NotificationViewTheme;

import java.util.ArrayList;
import java.util.List;

public class PopupService {

	private Context context;
	private WindowManager windowManager;
	private View quickReplyLayout;
	private RelativeLayout popupContainer;
	private RelativeLayout popupLayout;
	private ViewPager pager;
	private View dimView;
	private View dimLayout;
	/**
	 * Backs the pager adapter, which reads this field on every call, so clearItems can swap in a
	 * new list. Holds at most one item per notification key.
	 */
	private List<PopupItem> items = new ArrayList<PopupItem>();
	private CirclePageIndicator pageIndicator;
	/**
	 * True while the popup is visible and the dim window has been added; animateIn is only called
	 * when it is false.
	 */
	private boolean popupShowing = false;

	public PopupService(Context context) {
		this.context = context;
		windowManager = (WindowManager) context.getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
	}

	private void setupPager() {
		pager.setAdapter(new PopupPagerAdapter());
		pager.setPageTransformer(true, new DepthPageTransformer());
		pageIndicator = (CirclePageIndicator) popupLayout
				.findViewById(R.id.popup_pager_indicator);
		pageIndicator.setViewPager(pager);
	}

	/**
	 * Inflates the popup and the dim layouts, but only the popup window is added here. It starts
	 * hidden, and the dim window waits for animateIn.
	 */
	public void attachPopup(Context context) {
		try {
			LayoutInflater inflater = LayoutInflater.from(context);
			popupLayout = (RelativeLayout) inflater.inflate(
					R.layout.view_popup, null);
			popupContainer = (RelativeLayout) popupLayout
					.findViewById(R.id.popup_container);
			pager = (ViewPager) popupLayout.findViewById(R.id.popup_pager);
			ImageView clearButton = (ImageView) popupLayout
					.findViewById(R.id.popup_clear);
			clearButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					clearItems();
				}
			});
			setupPager();

			// setup the dim layout that is shown behind the system navbar
			dimLayout = LayoutInflater.from(context).inflate(
					R.layout.view_popup_dim, null);
			dimView = dimLayout.findViewById(R.id.popup_dim);

			// attach the popup layout to the screen but hide it until we
			// actually have a notification to display
			windowManager.addView(popupLayout, createPopupParams());
			// The dim window has not been added yet at this point, so dismissPopup's removal of it
			// fails quietly.
			dismissPopup(false);
		} catch (Exception e) {
			Logger.error("PopupService", "Failed to add popup window", e);
			Crashlytics.getInstance().core.logException(e);
			removeViews();
		}
	}

	/**
	 * Each call adds the dim window, so it should only run while popupShowing is false;
	 * addNotification checks this before calling it.
	 */
	public void animateIn() {
		try {
			popupLayout.setVisibility(View.VISIBLE);

			// make sure content that shows behind the navigation bar is dimmed
			// out as well
			windowManager.addView(dimLayout, createDimParams());
			Animation fadeIn = AnimationUtils.loadAnimation(context,
					R.anim.abc_fade_in);
			fadeIn.setDuration(200);
			popupContainer.startAnimation(fadeIn);

			Animation zoomOut = AnimationUtils.loadAnimation(context,
					R.anim.popup_zoom_out);
			zoomOut.setDuration(200);
			pager.startAnimation(zoomOut);
		} catch (Exception e) {
			Crashlytics.getInstance().core.logException(e);
			removeViews();
		}
	}

	/**
	 * With animate set, hiding, dim removal and resetting popupShowing are deferred until the
	 * fade-out ends; without it they happen at once. Removing the dim window is wrapped separately
	 * because it may not be attached.
	 */
	public void dismissPopup(boolean animate) {
		try {
			if (animate) {
				Animation fadeOut = AnimationUtils.loadAnimation(context,
						R.anim.abc_fade_out);
				fadeOut.setDuration(200);
				fadeOut.setAnimationListener(new AbstractAnimationListener() {
					@Override
					public void onAnimationEnd(Animation anim) {
						popupLayout.setVisibility(View.INVISIBLE);
						try {
							windowManager.removeViewImmediate(dimLayout);
						} catch (Exception e) {
						}
						popupShowing = false;
					}
				});
				popupContainer.startAnimation(fadeOut);
			} else {
				popupLayout.setVisibility(View.INVISIBLE);
				try {
					windowManager.removeViewImmediate(dimLayout);
				} catch (Exception e) {
				}
				popupShowing = false;
			}
		} catch (Exception e) {
			Crashlytics.getInstance().core.logException(e);
			removeViews();
		}
	}

	/**
	 * Empties the pager and then fades the whole popup out; the popup window itself stays attached
	 * and is reused.
	 */
	private void clearItems() {
		try {
			items = new ArrayList<PopupService.PopupItem>();
			pager.getAdapter().notifyDataSetChanged();
			dismissPopup(true);
		} catch (Exception e) {
			Crashlytics.getInstance().core.logException(e);
			removeViews();
		}
	}

	/**
	 * Returns null when no item has that key.
	 */
	public PopupItem findItem(String notificationKey) {
		for (PopupItem item : items) {
			if (item.key.equals(notificationKey)) {
				return item;
			}
		}
		return null;
	}

	public void addNotification(final NotificationData notification) {
		try {
			if (popupLayout == null) {
				attachPopup(context);
			}

			// Display mode 1 shows banners only while the user is present, mode 2 only while the
			// user is not, and any other value always shows them. For example, with mode 2 and the
			// user present, the first clause is false and nothing is shown. Test notifications
			// skip this check.
			int display = PreferenceHelper.getInt2(context,
					"pref_banner_display");

			if (notification.test
					|| ((display != 2 || !DeviceHelper.isUserPresent(context))
							&& (display != 1 || DeviceHelper.isUserPresent(context)))) {

				// A re-posted notification replaces its old item and moves to the end, so it
				// becomes the newest page.
				PopupItem item = findItem(notification.getKey());
				if (item != null) {
					items.remove(item);
				}

				item = new PopupItem();
				item.key = notification.getKey();
				item.notification = notification;
				items.add(item);

				// update pager and page indicator
				refreshPager();
				onShowComplete();

				// (re)animate the dim view if needed
				if (popupShowing == false) {
					animateIn();
					popupShowing = true;
				}

				// bring the screen on if needed
				if (!DeviceHelper.isScreenOn(context)) {
					// The screen wake goes through pocket detection, and only when the package is
					// allowed to wake the screen and downtime is not active.
					if (PreferenceHelper.isWakeScreen(context,
							notification.packageName)
							&& !DowntimeUtils.isDowntime(context)) {
						ProximityWakeLock.startPocketDetection(context);
					}
				}
			}

		} catch (Exception e) {
			Logger.error("PopupService", "Can't add popup window", e);
			Crashlytics.getInstance().core.logException(e);

			// if something goes wrong, remove the popup window so the next
			// notification attaches it again
			removeViews();
		}
	}

	private void refreshPager() {
		try {
			pager.getAdapter().notifyDataSetChanged();
			pageIndicator.notifyDataSetChanged();
			// Passing items.size(), one past the last index, makes ViewPager clamp to the last
			// page, which holds the newest item.
			pager.setCurrentItem(items.size(), true);
			// The dot indicator is only shown when there is more than one page to swipe between.
			if (items.size() > 1) {
				pageIndicator.setVisibility(View.VISIBLE);
			} else {
				pageIndicator.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			Crashlytics.getInstance().core.logException(e);
			removeViews();
		}
	}

	// Called after the pager was refreshed for a new notification; currently
	// does nothing.
	private void onShowComplete() {
	}

	@SuppressLint("InlinedApi")
	private WindowManager.LayoutParams createPopupParams() {
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
						| WindowManager.LayoutParams.FLAG_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
				PixelFormat.TRANSPARENT);
		params.gravity = Gravity.CENTER;
		return params;
	}

	/**
	 * The window is as tall as the navigation bar, gravity is BOTTOM and y is minus that height.
	 * FLAG_LAYOUT_NO_LIMITS lets it sit below the screen bounds, over the navigation bar. For
	 * example, with a 96 px bar the strip is 96 px tall and moved down by 96 px.
	 */
	private WindowManager.LayoutParams createDimParams() {
		int height = DeviceHelper.getNavigationBarHeight(context);
		int y = -DeviceHelper.getNavigationBarHeight(context);

		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT, height, 0, y,
				WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
						| WindowManager.LayoutParams.FLAG_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSPARENT);
		params.gravity = Gravity.BOTTOM;
		return params;
	}

	/**
	 * Each banner is bound to its own notification, and its open, dismiss and action buttons route
	 * back into this service.
	 */
	private BannerView createBanner(final NotificationData notification) {
		final BannerView banner = new BannerView(context);
		banner.setTheme(NotificationViewTheme.loadTheme(context));
		banner.setMaxLines(10);
		banner.bindNotification(notification, banner, true, true, true, false);
		banner.setShowButtons(true);
		banner.setScrollingEnabled(false);
		banner.setOnActionClickListener(new OnActionClickListener() {
			@Override
			public void onActionClick(NotificationData notification, View v,
					PendingIntent intent, ActionData actionData) {
				onActionClicked(notification, v, intent, actionData, banner);
			}
		});
		banner.setButtonClickListeners(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onOpenClicked(arg0, notification);
			}
		}, new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onDismissClicked(arg0, notification);
			}
		});

		return banner;
	}

	/**
	 * clearItems dismisses the whole popup, not only this page. The keyguard is disabled only when
	 * the user is not present.
	 */
	private void onOpenClicked(View banner, NotificationData notification) {
		vibrateFor(1);
		notification.open(context);
		clearItems();

		if (DeviceHelper.isUserPresent(context) == false) {
			KeyguardHelper.disableKeyguard(context);
		}
	}

	/**
	 * The banner view argument is unused, so the quick reply send path passes null. All the work
	 * runs when the pager fade-out ends.
	 */
	private void onDismissClicked(View banner, final NotificationData notification) {
		vibrateFor(2); // haptic feedback
		Animation fadeOut = AnimationUtils.loadAnimation(context,
				R.anim.abc_fade_out);
		fadeOut.setAnimationListener(new AbstractAnimationListener() {
			@Override
			public void onAnimationEnd(Animation anim) {
				// Reminders are deleted from the reminder store. Other notifications are dismissed
				// from the system only when the listener service is running and notification sync
				// is enabled.
				if (notification.reminder) {
					ReminderDataSource datasource = ReminderDataSource
							.getInstance(context);
					datasource.open();
					datasource.deleteReminder(notification.getUniqueKey());
					datasource.close();
				} else {
					NotificationListenerService service = ServiceUtils
							.getNotificationListenerService();
					if (service != null
							&& PreferenceHelper.getBoolean2(context,
									"pref_notification_sync")) {
						service.dismissNotification(notification);
					}
				}
				// The position is read before removal so the pager can stay close to it. For
				// example, with three items and page 2 showing, two remain, 2 is not less than 2,
				// and page 1 is selected. With page 0 showing, page 0 stays.
				int index = pager.getCurrentItem();
				items.remove(findItem(notification.getKey()));
				refreshPager();
				if (items.size() == 0) {
					clearItems();
				} else if (items.size() > index) {
					pager.setCurrentItem(index, true);
				} else {
					pager.setCurrentItem(index - 1, true);
				}
				if (BackgroundService.getInstance() != null) {
					BackgroundService.getInstance().controller
							.cancelRepeatFor(notification);
				}
			}
		});
		fadeOut.setDuration(200);
		pager.startAnimation(fadeOut);
	}

	private void onActionClicked(NotificationData notification, View banner,
			PendingIntent action, ActionData actionData, BannerView bannerView) {
		// An enabled action opens quick reply. Otherwise the system notification is dismissed,
		// without the sync preference check used for a manual dismiss, the popup is cleared, and
		// the action's PendingIntent is sent.
		if (actionData.enabled) {
			showQuickReply(notification);
		} else {
			if (ServiceUtils.getNotificationListenerService() != null) {
				ServiceUtils.getNotificationListenerService()
						.dismissNotification(notification);
			}
			clearItems();
			try {
				action.send();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (DeviceHelper.isUserPresent(context) == false) {
				KeyguardHelper.disableKeyguard(context);
			}
		}
	}

	/**
	 * Adds a separate overlay window that stays up until it is closed through back, send or open;
	 * clearItems does not remove it.
	 */
	private void showQuickReply(final NotificationData notification) {
		quickReplyLayout = LayoutInflater.from(context).inflate(
				R.layout.view_quick_reply, null);
		final EditText replyField = (EditText) quickReplyLayout
				.findViewById(R.id.quick_reply_field);
		ImageView sendButton = (ImageView) quickReplyLayout
				.findViewById(R.id.quick_reply_send);

		// back button handler
		View backButton = quickReplyLayout
				.findViewById(R.id.quick_reply_back);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					windowManager.removeView(quickReplyLayout);
				} catch (Throwable t) {
					// do nothing
				}
			}
		});

		// set accent color for send button
		int accent = NotificationFilterUtils.getAccentColor(context,
				notification);
		float[] hsv = new float[3];
		Color.colorToHSV(accent, hsv);
		// Raises the HSV value (brightness) by 0.3 for the pressed color; for example, an accent
		// with value 0.5 becomes 0.8.
		hsv[2] += 0.3f;
		int primaryDark = Color.HSVToColor(hsv);
		StateListDrawable listDrawable = new StateListDrawable();
		// StateListDrawable uses the first state that matches, so the pressed state must be added
		// before the wildcard, which matches everything.
		listDrawable.addState(new int[] { android.R.attr.state_pressed },
				BitmapUtils.createColorDrawable(primaryDark));
		listDrawable.addState(StateSet.WILD_CARD,
				BitmapUtils.createColorDrawable(accent));
		listDrawable.setExitFadeDuration(100);
		sendButton.setBackgroundDrawable(listDrawable);

		// send button
		sendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!TextUtils.isEmpty(replyField.getText())) {
					// An empty field does nothing, and the window stays open.
					boolean sent = notification.sendQuickReply(context, replyField.getText());
					windowManager.removeView(quickReplyLayout);
					// The reply is sent first, then the same path as a manual dismiss removes the
					// item and the system notification; a reply that could not be sent keeps both.
					if (sent) {
						onDismissClicked(null, notification);
					}
				}
			}
		});

		TextView title = (TextView) quickReplyLayout
				.findViewById(R.id.quick_reply_title);
		title.setText(notification.replyAction.title);

		quickReplyLayout.findViewById(R.id.quick_reply_open)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						notification.open(context);
						windowManager.removeView(quickReplyLayout);
						clearItems();

						if (DeviceHelper.isUserPresent(context) == false) {
							KeyguardHelper.disableKeyguard(context);
						}
					}
				});

		windowManager.addView(quickReplyLayout, createPopupParams());

		Animation fadeIn = AnimationUtils.loadAnimation(context,
				R.anim.abc_fade_in);
		fadeIn.setDuration(200);
		quickReplyLayout.findViewById(R.id.quick_reply_container)
				.startAnimation(fadeIn);

		// focus reply field
		new IntervalTimer(500) {
			@Override
			protected void onTimeout() {
				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(replyField, InputMethodManager.SHOW_IMPLICIT);
			}
		}.start();
	}

	/**
	 * getItemPosition returns POSITION_NONE, so every notifyDataSetChanged destroys and rebuilds
	 * all pages from the current items list.
	 */
	private class PopupPagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(View pager, int i, Object view) {
			((ViewGroup) pager).removeView((View) view);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		/**
		 * Wraps the banner in a centered RelativeLayout, and that layout is the key object checked
		 * by isViewFromObject. If building fails, the popup window is removed and null is
		 * returned.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			RelativeLayout layout = null;
			try {
				PopupItem item = items.get(position);
				BannerView banner = createBanner(item.notification);

				layout = new RelativeLayout(context);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				layout.addView(banner, params);

				container.addView(layout);
			} catch (Exception e) {
				Crashlytics.getInstance().core.logException(e);
				removeViews();
			}
			return layout;
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			return view == o;
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}

	/**
	 * Condition 1 plays the action pattern and 2 the left-swipe pattern; other values, or haptic
	 * feedback turned off, play nothing.
	 */
	private void vibrateFor(int condition) {
		if (PreferenceHelper.getBoolean2(context,
				"pref_sound_vibrate_haptic") == false) {
			return;
		}
		if (condition == 1) {
			VibrationHelper.vibrate(context, context
					.getString(R.string.vibration_action));
		} else if (condition == 2) {
			VibrationHelper.vibrate(context, context
					.getString(R.string.vibration_left_swipe));
		}
	}

	/**
	 * The key duplicates notification.getKey() so findItem can match without going through the
	 * notification.
	 */
	public class PopupItem {
		public String key;
		public NotificationData notification;
	}

	/**
	 * Only the popup window is removed; the dim and quick reply windows are not touched.
	 * popupLayout is cleared, so the next addNotification attaches the popup again.
	 */
	public void removeViews() {
		try {
			windowManager.removeViewImmediate(popupLayout);
		} catch (Exception e) {
			Crashlytics.getInstance().core.logException(e);
		}
		popupLayout = null;
	}

}
