/*
 * Shows one notification at a time as a banner in a system overlay window at the top of the
 * screen, queueing later ones until the current banner ends. The timer path (after a slide-out)
 * and the swipe path hide the window and show the next queued notification. Taps, sent or opened
 * quick replies, long presses, unlock and some screen-off modes flush the whole queue instead.
 * These paths share the visible flag, which decides between showing and queueing, the single
 * dismiss timer, and the queue. hide must run before the next notification is shown, since it
 * clears the visible flag that would otherwise send it back into the queue.
 */
package com.tallatix.overlay;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.tallatix.AppFlavor;
import com.tallatix.BackgroundService;
import com.tallatix.NotificationData;
import com.tallatix.R;
import com.tallatix.lockscreen.RecentAppsCache;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.reminder.ReminderDataSource;
import com.tallatix.reminder.TransparentReminderDialogActivity;
import com.tallatix.reminder.WallpaperReminderDialogActivity;
import com.tallatix.service.NotificationListenerService;
import com.tallatix.service.ServiceUtils;
import com.tallatix.sound.VibrationHelper;
import com.tallatix.specific.SpecificPreferenceActivity;
import com.tallatix.system.DeviceHelper;
import com.tallatix.system.KeyguardHelper;
import com.tallatix.system.ProximityWakeLock;
import com.tallatix.system.ScreenStateReceiver;
import com.tallatix.util.AbstractAnimationListener;
import com.tallatix.util.DowntimeUtils;
import com.tallatix.util.IntervalTimer;
import com.tallatix.util.Logger;
import com.tallatix.view.BannerView;
import com.tallatix.view.NotificationViewTheme;
import com.tallatix.view.QuickReplyOverlay;

import java.util.ArrayList;
import java.util.List;

public class HeadsUpController {
    private Context context;

    private WindowManager windowManager;
    private RelativeLayout container;
    private RelativeLayout rootView;

    private BannerView banner;

    /**
     * Non-null only while a banner has a running or paused timeout; hide cancels and clears it.
     */
    private IntervalTimer dismissTimer;

    /**
     * When true, new notifications wait in the queue instead of replacing the banner.
     */
    private boolean visible = false;
    private boolean showActions = false;
    private boolean showSummary = false;
    private int maxLines = 1;

    private boolean attached = false;
    /**
     * Waiting notifications, shown oldest first; flushQueue swaps in a new list rather than
     * clearing this one.
     */
    private List<NotificationData> queue = new ArrayList<>();

    public HeadsUpController(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        rootView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.view_headsup, null);
        container = (RelativeLayout) rootView.findViewById(R.id.headsup_container);
        banner = (BannerView) rootView.findViewById(R.id.banner);

        ScreenStateReceiver.addListener(new ScreenStateReceiver.ScreenStateListener() {
            @Override
            public void onUserPresent() {
                Logger.verbose("HeadsUpService", "User present, removing window");
                // Unlocking drops the banner and, for locker flavors, moves queued notifications
                // into the recent cache.
                flushQueue(true);
            }

            @Override
            public void onScreenOn() {
                // Nothing
            }

            @Override
            public void onScreenOff() {
                Logger.verbose("HeadsUpService", "Screen off, canceling timers");
                if (dismissTimer != null) {
                    dismissTimer.cancel();
                }

                // Modes 0 and 1 clear the banner on screen off; with any other value it stays
                // visible with its timer cancelled, until swiped, tapped or the user unlocks.
                int displayMode = PreferenceHelper.getInt2(context, "pref_lockscreen_display");

                if (displayMode == 1) {
                    flushQueue(true);
                } else if (displayMode == 0) {
                    flushQueue(true);
                }
            }
        });
    }

    /**
     * Attaching hides the view at once, so it appears only through show(); a dismiss timer already
     * started is kept. Must not be called twice for the same root view.
     */
    public void addToWindow(Context context) {
        windowManager.addView(rootView, createLayoutParams());
        rootView.setVisibility(View.GONE);
        attached = true;
    }

    public void show() {
        if (!attached) {
            addToWindow(context);
        }
        rootView.setVisibility(View.VISIBLE);
        // The slide-in runs on the inner container, so the window appears at once and the banner
        // moves into it over 250 ms.
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.banner_slide_in_down_simple);
        animation.setDuration(250);
        container.startAnimation(animation);
    }

    public void hide() {
        rootView.setVisibility(View.GONE);
        // Hiding always stops and drops the timer, so a banner that is hidden by hand cannot fire
        // a late dismiss, nor can a later banner without a timeout restart it.
        if (dismissTimer != null)
            dismissTimer.cancel();
        dismissTimer = null;
        visible = false;
    }

    /**
     * Runs when a banner's timer ends. A reminder's stored record is deleted, and locker flavors
     * keep the notification in the recent cache unless the device is on JB MR2 or later with
     * grouping on.
     */
    private void onTimerFinished(NotificationData notification) {
        Logger.verbose("HeadsUpService", "Timer finished for notification : " + notification);
        if (notification.reminder) {
            ReminderDataSource reminderDataSource = ReminderDataSource.getInstance(context);
            reminderDataSource.open();
            reminderDataSource.deleteReminder(notification.getUniqueKey());
            reminderDataSource.close();
        }
        if (AppFlavor.isLockerOrSlideLock(context) && (!DeviceHelper.isJellyBeanMr2OrLater() || !PreferenceHelper.getBoolean2(context, "pref_group"))) {
            RecentAppsCache.add(context, notification);
        }
        dismissTimer = null;
        // hide clears visible first, so showNotification below displays the next item rather than
        // queueing it again.
        hide();
        if (!queue.isEmpty()) {
            NotificationData next = queue.get(0);
            queue.remove(0);
            showNotification(next);
        }
    }

    /**
     * Called only from the timer, with animate true; cleanup waits for the slide-out to end so the
     * banner is not hidden mid-animation.
     */
    private void dismiss(final NotificationData notification, boolean animate) {
        if (!animate) {
            onTimerFinished(notification);
        } else {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.banner_slide_out_up);
            animation.setDuration(250);
            animation.setAnimationListener(new AbstractAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    onTimerFinished(notification);
                }
            });
            container.startAnimation(animation);
        }
    }

    /**
     * Only queued notifications go to the recent cache, not the banner on screen; false skips the
     * cache entirely.
     */
    private void flushQueue(boolean addToLocker) {
        if (AppFlavor.isLockerOrSlideLock(context) && addToLocker) {
            for (NotificationData n : queue) {
                RecentAppsCache.add(context, n);
            }
        }
        queue = new ArrayList<>();
        hide();
    }

    public void showNotification(final NotificationData notification) {
        if (visible) {
            queue.add(notification);
        } else {
            // The banner view is reset even when the notification is then dropped by the
            // display-mode check.
            banner.reset();

            int displayMode = PreferenceHelper.getInt2(context, "pref_banner_display");

            // Mode 2 shows banners only while the user is not present, mode 1 only while present;
            // a rejected notification is discarded, not queued, and visible stays false.
            if (displayMode == 2 && DeviceHelper.isUserPresent(context)) {
                return;
            } else if (displayMode == 1 && !DeviceHelper.isUserPresent(context)) {
                return;
            }

            loadPreferences();
            bindBanner(notification);

            // The timeout is in seconds, so 5 becomes a 5000 ms timer; 0 means no timer, and the
            // banner stays until another path ends it.
            int timeout = PreferenceHelper.getBannerTimeout(context, notification.packageName);
            if (timeout != 0) {
                timeout *= 1000;
                dismissTimer = new IntervalTimer(timeout) {
                    @Override
                    protected void onTimeout() {
                        dismiss(notification, true);
                    }
                };
                Logger.verbose("HeadsUpService", "Starting timer of " + timeout + "ms for notification : " + notification);
                dismissTimer.start();

            } else {
                Logger.verbose("HeadsUpService", "No timeout for notification : " + notification);
            }
            // The timer starts before the window shows, so the timeout counts from just before the
            // slide-in.
            show();

            // Pocket detection starts only if the screen is off, the app's wake-screen preference
            // is on and no downtime is active.
            if (!DeviceHelper.isScreenOn(context)
                    && PreferenceHelper.isWakeScreen(context, notification.packageName)
                    && !DowntimeUtils.isDowntime(context)) {

                ProximityWakeLock.startPocketDetection(context);
            }

            // Set last; the early returns above leave it false, so the next notification is tried
            // afresh instead of queued.
            visible = true;
        }
    }

    /**
     * Listeners are rebound for each notification on the one reused banner view, so every handler
     * acts on the notification now shown.
     */
    private void bindBanner(final NotificationData notification) {
        banner.setTheme(NotificationViewTheme.loadTheme(context));
        banner.setMaxLines(maxLines);
        banner.bindNotification(notification, banner, showActions, showSummary, false, false);
        banner.setOnSwipeListener(new BannerView.OnSwipeListener() {
            @Override
            public void onSwipeLeft() {
                onSwipeDismissed(notification);
            }

            @Override
            public void onSwipeRight() {
                onSwipeDismissed(notification);
            }
        });
        banner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNotification(banner, notification);
            }
        });
        banner.setOnIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAsDialog(banner, notification);
            }
        });
        banner.setOnActionClickListener(new BannerView.OnActionClickListener() {
            @Override
            public void onActionClick(NotificationData notification, View icon, PendingIntent intent, NotificationData.ActionData action) {
                onActionClicked(notification, icon, intent, action);
            }
        });
        banner.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                openAppSettings(notification);
                return true;
            }
        });
    }

    /**
     * A swipe removes only the current banner; the next queued notification, if any, is shown.
     */
    private void onSwipeDismissed(NotificationData notification) {
        // The left-swipe pattern is used for swipes in either direction.
        vibrate(2);
        if (dismissTimer != null) {
            dismissTimer.cancel();
            dismissTimer = null;
        }
        // A reminder loses its stored record; a regular notification is cleared at its source only
        // when the listener service runs and sync is on.
        if (notification.reminder) {
            ReminderDataSource reminderDataSource = ReminderDataSource.getInstance(context);
            reminderDataSource.open();
            reminderDataSource.deleteReminder(notification.getUniqueKey());
            reminderDataSource.close();
        } else {
            NotificationListenerService notificationListenerService = ServiceUtils.getNotificationListenerService();
            if (notificationListenerService != null && PreferenceHelper.getBoolean2(context, "pref_notification_sync"))
                notificationListenerService.dismissNotification(notification);
        }
        hide();
        if (BackgroundService.getInstance() != null) {
            // Stops any repeat pending for this notification while the background service instance
            // exists.
            BackgroundService.getInstance().controller.cancelRepeatFor(notification);
        }
        // hide above cleared visible, so the next queued notification is shown, not queued again.
        if (!queue.isEmpty()) {
            NotificationData next = queue.get(0);
            queue.remove(0);
            showNotification(next);
        }
    }

    private void openNotification(View v, NotificationData notification) {
        vibrate(1);
        notification.open(context);
        // The queue goes to the recent cache for locker flavors, and the keyguard is disabled when
        // the user is not present.
        flushQueue(true);
        if (!DeviceHelper.isUserPresent(context)) {
            KeyguardHelper.disableKeyguard(context);
        }
    }

    /**
     * Outside the locker family the icon acts like a tap. Otherwise the queue is flushed, the
     * source notification is cleared when sync is on, and the serialized notification opens a
     * dialog activity: the transparent one when the user is present, the wallpaper one when not.
     */
    private void openAsDialog(View v, NotificationData notification) {
        if (!AppFlavor.isLockerFamily(context)) {
            openNotification(v, notification);
        } else {
            flushQueue(true);

            NotificationListenerService notificationListenerService = ServiceUtils.getNotificationListenerService();
            if (notificationListenerService != null && PreferenceHelper.getBoolean2(context, "pref_notification_sync")) {
                notificationListenerService.dismissNotification(notification);
            }

            Intent intent;
            if (DeviceHelper.isUserPresent(context)) {
                intent = new Intent(context, TransparentReminderDialogActivity.class);
                intent.putExtra("notification", notification.serialize());
            } else {
                intent = new Intent(context, WallpaperReminderDialogActivity.class);
                intent.putExtra("notification", notification.serialize());
            }
            // NEW_TASK allows starting from a context that is not an activity; the other flags
            // keep the dialog out of history and recents.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                                    | Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(intent);
        }
    }

    private void onActionClicked(NotificationData notification, View v, PendingIntent intent, NotificationData.ActionData action) {
        // An enabled action opens the quick-reply dialog. Otherwise the notification is cleared at
        // its source whatever the sync preference, the queue is flushed and the pending intent is
        // sent; a cancelled intent only prints a stack trace.
        if (action.enabled) {
            openActionDialog(notification);
        } else {
            if (ServiceUtils.getNotificationListenerService() != null) {
                ServiceUtils.getNotificationListenerService().dismissNotification(notification);
            }
            flushQueue(true);
            try {
                intent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The timer is paused, not cleared, so cancelling the reply starts it again; sending or
     * opening flushes the queue and hides the banner.
     */
    private void openActionDialog(NotificationData notification) {
        // No timer exists when the banner has no timeout
        if (dismissTimer != null) {
            dismissTimer.cancel();
        }
        QuickReplyOverlay.show(context, notification, new QuickReplyOverlay.QuickReplyListener() {
            @Override
            public void onSent() {
                flushQueue(true);
            }

            @Override
            public void onOpened() {
                flushQueue(true);
            }

            @Override
            public void onCancelled() {
                if (dismissTimer != null) {
                    dismissTimer.start();
                }
            }
        });
    }

    private void openAppSettings(NotificationData notification) {
        NotificationListenerService notificationListenerService = ServiceUtils.getNotificationListenerService();
        if (notificationListenerService != null && PreferenceHelper.getBoolean2(context, "pref_notification_sync"))
            notificationListenerService.dismissNotification(notification);
        // false keeps queued notifications out of the recent cache when leaving for the app's
        // settings.
        flushQueue(false);
        Intent intent = new Intent(context, SpecificPreferenceActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("packageName", notification.packageName);
        context.startActivity(intent);
    }

    /**
     * 1 plays the action pattern and 2 the left-swipe pattern; other values, or the haptic
     * preference being off, do nothing.
     */
    private void vibrate(int action) {
        if (PreferenceHelper.getBoolean2(context, "pref_sound_vibrate_haptic")) {
            if (action == 1) {
                VibrationHelper.vibrate(context, context.getString(R.string.vibration_action));
            } else if (action == 2) {
                VibrationHelper.vibrate(context, context.getString(R.string.vibration_left_swipe));
            }
        }
    }

    @SuppressLint("InlinedApi")
    private WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams params;
        // Height wraps the banner so the window covers only the top strip; not focusable, so key
        // input stays with the app behind.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_OVERSCAN,
                PixelFormat.TRANSPARENT);

        // Place window in the top center of the screen
        params.gravity = Gravity.TOP | Gravity.CENTER;

        return params;
    }

    /**
     * Read again before each banner, so changes apply from the next one; bindBanner uses these
     * values.
     */
    private void loadPreferences() {
        showActions = PreferenceHelper.getSlotBoolean(context, 0, "pref_display_actions");
        showSummary = PreferenceHelper.getSlotBoolean(context, 0, "pref_display_summary");
        maxLines = PreferenceHelper.getSlotInt(context, 0, "pref_notification_maxlines");
    }
}
