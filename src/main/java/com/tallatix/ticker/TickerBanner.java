/*
 * Shows incoming notifications as a scrolling banner in a system overlay window at the top of the
 * screen. showNotification builds a TickerView from the notification's icon, title and message,
 * adds it with a slide-in animation and sets the showing flag; while that flag is set, new
 * notifications are queued. The scroll-end callback and screen-off events call dismissBanner. It
 * slides the view out and, when the animation ends, removes the view and shows the next queued
 * notification. All this state lives in instance fields shared by the callbacks.
 */
package com.tallatix.ticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.tallatix.AppFlavor;
import com.tallatix.NotificationData;
import com.tallatix.R;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.system.DeviceHelper;
import com.tallatix.system.ProximityWakeLock;
import com.tallatix.system.ScreenStateReceiver;
import com.tallatix.util.AbstractAnimationListener;
import com.tallatix.util.BitmapUtils;
import com.tallatix.util.DimensionParser;
import com.tallatix.util.DowntimeUtils;
import com.tallatix.util.HtmlUtils;

import java.util.ArrayList;
import java.util.List;

public class TickerBanner {

	private WindowManager windowManager;
	private ScreenStateReceiver.ScreenStateListener lockListener;

	private TextView betaLabel;
	private TickerView tickerView;

	/**
	 * First-in, first-out queue of notifications that arrived while a banner was on screen;
	 * dismissBanner drains it from the front.
	 */
	private List<NotificationData> pendingNotifications = new ArrayList<NotificationData>();
	/**
	 * True from addBannerView until the slide-out animation ends or removeImmediately runs.
	 */
	private boolean showing = false;

	private Context context;

	public TickerBanner(Context context) {
		this.context = context;

		windowManager = (WindowManager) context.getApplicationContext().getSystemService(
				Context.WINDOW_SERVICE);

		lockListener = new ScreenStateReceiver.ScreenStateListener() {

			@Override
			public void onUserPresent() {
				// We don't care when user unlocked phone
			}

			@Override
			public void onScreenOn() {
				// Screen on unlocked, dont care
			}

			@Override
			public void onScreenOff() {
				// With show-when-locked on, the banner keeps running after screen off. Otherwise
				// the queue is emptied first, so dismissBanner has nothing left to show.
				if (PreferenceHelper.getBoolean2(TickerBanner.this.context,
						"pref_ticker_showwhenlocked"))
					return;

				pendingNotifications.clear();
				dismissBanner();
			}
		};
		ScreenStateReceiver.addListener(lockListener);

		createBetaLabel();
	}

	private void createBetaLabel() {
		betaLabel = new TextView(context);
		betaLabel.setTextColor(Color.parseColor("#666666"));
		betaLabel.setText("Beta " + AppFlavor.getVersionName(context));
		// 5 dp converted to pixels for the current display density.
		int betaLabelPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
				context.getResources().getDisplayMetrics());
		betaLabel.setPadding(betaLabelPadding, betaLabelPadding, betaLabelPadding, betaLabelPadding);
	}

	public void showNotification(NotificationData data) {
		// Reduces to: show if show-when-locked is on, or if the device needs no lock screen;
		// otherwise the notification is dropped, not queued.
		if (PreferenceHelper.getBoolean2(context, "pref_ticker_showwhenlocked")
				|| (!DeviceHelper.isLockscreenNeeded(context) && !PreferenceHelper
						.getBoolean2(context, "pref_ticker_showwhenlocked"))) {

			// If the banner is already showing, add this notification to the queue
			if (showing) {
				pendingNotifications.add(data);
				return;
			}

			tickerView = new TickerView(context);

			Bitmap iconBitmap = data.getSmallIcon(context);

			// If icon is null, use default notification icon
			if (iconBitmap == null) {
				iconBitmap = BitmapUtils.drawableToBitmap(context.getDrawable(R.drawable.ic_action_system));
			}

			tickerView.setIconBitmap(iconBitmap);

			// ///////// Title parts ////////

			CharSequence titleText = "";

			if (!TextUtils.isEmpty(data.titleBigText)) {
				titleText = HtmlUtils.fromHtml(data.titleBigText.toString());
			} else if (!TextUtils.isEmpty(data.titleText)) {
				titleText = HtmlUtils.fromHtml(data.titleText.toString());
			}

			// ///////// Message parts ////////

			CharSequence messageText = "";

			// See if notification has a message text or big text, else it could be a
			// setLine notification
			if (!TextUtils.isEmpty(data.messageText)) {
				messageText = HtmlUtils.fromHtml(data.messageText.toString());
			} else if (!TextUtils.isEmpty(data.bigText)) {
				messageText = HtmlUtils.fromHtml(data.bigText.toString());
			} else if (data.messageTextLines != null) {

				// For line-style notifications the first line is used, except for one package
				// where the last line is taken.
				String messageLine = HtmlUtils.fromHtml(data.messageTextLines[0].toString()).toString();

				// Special case for whatsapp where we want to show the last message
				// we received
				if (data.packageName.equals("com.whatsapp")) {
					messageLine = HtmlUtils.fromHtml(
							data.messageTextLines[data.messageTextLines.length - 1].toString())
							.toString();
				}

				// First check if there is a bold part before
				final String SEPARATOR_BOLD_VALUE = "\u00a0\u00a0 ";

				// A line of the form "Sender", two non-breaking spaces and a space, then "text" is
				// split into title "Sender" and message "text". This overrides any title found
				// above.
				int firstBold = messageLine.indexOf(SEPARATOR_BOLD_VALUE);
				if (firstBold != -1) {
					titleText = messageLine.substring(0, firstBold);
					messageText = messageLine.substring(firstBold + SEPARATOR_BOLD_VALUE.length());
				} else {
					messageText = messageLine;
				}
			}

			// A banner needs both a title and a message. Returning here leaves showing false,
			// which lets the dismissBanner loop move on to the next queued item.
			if (TextUtils.isEmpty(titleText) || TextUtils.isEmpty(messageText)) {
				return;
			}

			tickerView.showText(Html.fromHtml(titleText.toString()).toString(), Html.fromHtml(
					messageText.toString()).toString());

			tickerView.findViewById(R.id.ticker).setBackgroundColor(
					PreferenceHelper.getTickerBackgroundColor(context, data));

			// Show the ticker
			addBannerView();

			// When scroll is finished, dismiss the ticker and check for pending notifications
			tickerView.setOnScrollEndListener(new TickerView.OnScrollEndListener() {
				@Override
				public void onScrollEnd() {
					dismissBanner();
				}
			});

			// Pocket detection starts only when wake-screen is on for this package and it is not
			// downtime; the banner is shown either way.
			if (PreferenceHelper.isWakeScreen(context, data.packageName)) {
				if (DowntimeUtils.isDowntime(context)) {
					return;
				}
				ProximityWakeLock.startPocketDetection(context);
			}

		}
	}

	private void addBannerView() {
		windowManager.addView(tickerView, createLayoutParams());

		// Animation when displaying the view
		Animation bannerIn =
				AnimationUtils.loadAnimation(context, R.anim.banner_slide_in_down_simple);
		bannerIn.setDuration(250);
		tickerView.findViewById(R.id.ticker).startAnimation(bannerIn);
		showing = true;
	}

	private void dismissBanner() {
		Animation bannerOut = AnimationUtils.loadAnimation(context, R.anim.banner_slide_out_up);
		bannerOut.setDuration(250);
		bannerOut.setAnimationListener(new AbstractAnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				try {
					// Removal errors, such as a view already detached by removeImmediately, are
					// ignored so the flag still resets and the queue drains.
					windowManager.removeView(tickerView);
				} catch (Exception e) {
				}

				showing = false;
				// Takes the oldest queued notification; when showNotification drops it (no text,
				// or not shown on the lock screen), the next one is tried.
				while (!showing && !pendingNotifications.isEmpty()) {
					NotificationData data = pendingNotifications.get(0);
					pendingNotifications.remove(0);
					showNotification(data);

				}
			}
		});

		// With no view ever created there is nothing to animate, so the flag is cleared directly.
		// An animation still running, such as the slide-in, is cancelled first so the slide-out
		// starts at once.
		if (tickerView != null) {
			if (tickerView.findViewById(R.id.ticker).getAnimation() != null)
				tickerView.findViewById(R.id.ticker).getAnimation().cancel();
			tickerView.findViewById(R.id.ticker).startAnimation(bannerOut);
		}
		else
			showing = false;
	}

	public void removeImmediately() {
		try {
			// Removes the view at once with no animation. The queue is kept, so the next
			// showNotification call displays straight away instead of queuing.
			windowManager.removeViewImmediate(tickerView);
		} catch (Exception e) {
		}
		showing = false;
	}

	private WindowManager.LayoutParams createLayoutParams() {
		// Full width, height from DimensionParser, a system overlay laid out in screen coordinates
		// and anchored top centre.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				DimensionParser.getTickerHeight(context),
				WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
				PixelFormat.TRANSPARENT);
		lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		return lp;
	}
}
