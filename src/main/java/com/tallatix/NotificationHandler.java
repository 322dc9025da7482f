/*
 * Takes each incoming notification, drops it if the filter rejects it or if all four of its text
 * fields are empty, and otherwise vibrates and plays a sound unless downtime applies. It then
 * hands the notification to one display chosen by build flavor, overlay permission and lockscreen
 * state, records it in history for locker builds, and may start a repeat timer. The display
 * objects are created lazily and kept for the life of this handler. The repeat feature shares one
 * timer and one pending notification across calls, so only the most recent qualifying notification
 * keeps repeating, and cancelRepeatFor can stop it.
 */
package com.tallatix;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.TextUtils;

import com.tallatix.overlay.BannerListOverlay;
import com.tallatix.overlay.HeadsUpController;
import com.tallatix.history.HistoryDataSource;
import com.tallatix.lockscreen.OverlayLockscreen;
import com.tallatix.notification.NotificationFilterUtils;
import com.tallatix.popup.PopupService;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.sound.NotificationSoundHelper;
import com.tallatix.sound.VibrationHelper;
import com.tallatix.system.DeviceHelper;
import com.tallatix.ticker.TickerBanner;
import com.tallatix.util.DowntimeUtils;
import com.tallatix.util.Logger;

public class NotificationHandler {

    // Notification display views
    private HeadsUpController headsUpDisplay;
    private TickerBanner bannerDisplay;
    private PopupService popupDisplay;
    private BannerListOverlay floatingDisplay;

    // Repeat reminder
    private NotificationData pendingNotification;
    private CountDownTimer repeatTimer;

    public NotificationHandler() {
    }

    public void handleNotification(final Context context, final NotificationData notification) {
        Logger.verbose("NotificationHandler", "Handling notification : " + notification);

        // Filtered notifications are dropped before any loading, sound or display happens.
        if (NotificationFilterUtils.shouldSkipNotification(context, notification)) {
            return;
        }

        // The emptiness check below reads the text fields only after load(context) has run.
        notification.load(context);


        // If both titles, the message and the big text are all empty, nothing further happens: no
        // sound, display, history entry or repeat.
        if (!(TextUtils.isEmpty(notification.titleBigText) && TextUtils.isEmpty(notification.titleText)
                && TextUtils.isEmpty(notification.messageText) && TextUtils.isEmpty(notification.bigText))) {

            // No vibration or sound during downtime, except for test notifications
            if (notification.test || !DowntimeUtils.isDowntime(context)) {
                vibrateNotification(context, notification);
                playNotificationSound(context, notification);
            }

            // Add the notification to be displayed to the appropriate notification queue
            // based on flavor/settings.
            if (AppFlavor.isLockerOrSlideLock(context)) {
                // Without overlay permission the method returns here, so history recording and the
                // repeat timer are skipped as well.
                if (AppFlavor.hasOverlayPermission(context)) {
                    // An already visible lockscreen just receives the item. Otherwise the
                    // lockscreen is opened only when pref_lockscreen_display is 0 and the device
                    // needs a lockscreen. Failing that, heads-up is used only if banners are
                    // enabled, so a notification can go undisplayed yet still be recorded and
                    // repeated.
                    if (OverlayLockscreen.isVisible()) {
                        OverlayLockscreen.applyItem(context, notification);
                        Logger.verbose("NotificationHandler", "Handling using the lockscreen");
                    } else {
                        if (PreferenceHelper.getInt2(context, "pref_lockscreen_display") == 0 &&
                                DeviceHelper.isLockscreenNeeded(context)) {
                            OverlayLockscreen.show(context);
                            OverlayLockscreen.applyItem(context, notification);
                            Logger.verbose("NotificationHandler", "Handling using the lockscreen");
                        } else if (PreferenceHelper.getBoolean2(context, "pref_banner_enable")) {
                            getHeadsUpDisplay(context).showNotification(notification);
                            Logger.verbose("NotificationHandler", "Handling using the heads-up service");
                        }
                    }
                }
                else {
                    Logger.warn("NotificationHandler", "Draw overlay permission not granted");
                    return;
                }
            } else if (AppFlavor.isGeneralApp(context)) {
                if (AppFlavor.hasOverlayPermission(context)) {
                    // The floating list overlay is used when a lockscreen is needed, and the
                    // heads-up display otherwise.
                    if (DeviceHelper.isLockscreenNeeded(context)) {
                        getFloatingDisplay(context).showNotification(notification);
                    } else {
                        getHeadsUpDisplay(context).showNotification(notification);
                    }
                }
                else {
                    Logger.warn("NotificationHandler", "Draw overlay permission not granted");
                    return;
                }
            } else if (AppFlavor.isTicklrBuild(context)) {
                // Ticklr and popup builds display without any overlay-permission check.
                getBannerDisplay(context).showNotification(notification);
            } else {
                getPopupDisplay(context).addNotification(notification);
            }

            // History keeps only non-test notifications from other apps. packageName is
            // dereferenced here, so it must be non-null.
            if (AppFlavor.isLockerFamily(context) && !notification.test && !notification.packageName.equals(context.getPackageName())) {
                HistoryDataSource dataSource = HistoryDataSource.getInstance(context);
                dataSource.open();
                dataSource.addNotification(notification);
                dataSource.close();
            } else if (notification.test) {
                // don't record test notifications
            }

            // Notification repeat feature
            if (PreferenceHelper.getScopedBoolean(context, notification.packageName, "pref_spec_repeat_enable") &&
                    !notification.reminder) {
                // Repeats are enabled per package. Reminder calls skip this block, so a repeat
                // never restarts its own timer. A new qualifying notification cancels the previous
                // timer, which means only the latest one repeats.
                if (repeatTimer != null) {
                    repeatTimer.cancel();
                }

                pendingNotification = notification;
                // The total countdown is interval * times, with a tick every interval. For
                // example, pref_repeat_times 1 and an interval of 60000 give times 3 and a
                // countdown of 180000 ms ticking every 60000 ms.
                int times = PreferenceHelper.getInt2(context, "pref_repeat_times") + 2;
                int interval = PreferenceHelper.getInt2(context, "pref_repeat_interval");

                repeatTimer = new CountDownTimer(interval * times, interval) {
                    // CountDownTimer delivers its first onTick right at start. This per-timer flag
                    // skips that tick so no repeat fires at the same moment as the original.
                    boolean firstTick = true;

                    @Override
                    public void onTick(long millisUntilFinished) {
                        if (firstTick) {
                            firstTick = false;
                        } else {
                            // Marking it a reminder stops the re-entrant call from starting a new
                            // timer and lets vibrateNotification use the reminder vibration. The
                            // same object is reused, so the flag stays set.
                            notification.reminder = true;
                            handleNotification(context, notification);
                        }
                    }

                    @Override
                    public void onFinish() {
                        // Once the countdown ends, no repeat is pending, and a later
                        // cancelRepeatFor call has nothing to match.
                        pendingNotification = null;
                    }
                };
                repeatTimer.start();
            }
        }
    }

    /**
     * Matches by package name only. If nothing is pending, or a different package is pending, the
     * timer keeps running.
     */
    public void cancelRepeatFor(NotificationData notification) {
        if (pendingNotification != null && pendingNotification.packageName.equals(notification.packageName)) {
            pendingNotification = null;

            if (repeatTimer != null) {
                repeatTimer.cancel();
            }
        }
    }

    public void playNotificationSound(Context context, NotificationData notification) {
        NotificationSoundHelper.playNotificationSound(context, notification);
    }

    /**
     * The reminder pattern is used only for reminders when reminder vibration is on and a pattern
     * is set. In every other case the per-package vibrate setting and pattern decide.
     */
    public void vibrateNotification(Context context, NotificationData notification) {
        if (notification.reminder && PreferenceHelper.getBoolean2(context, "pref_reminder_vibrate")
                && !PreferenceHelper.getString2(context, "pref_reminder_vibrate_pattern").isEmpty()) {
            VibrationHelper.vibrate(context, PreferenceHelper.getString2(context, "pref_reminder_vibrate_pattern"));
        } else {
            if (PreferenceHelper.isVibrateNotification(context, notification.packageName)) {
                VibrationHelper.vibrate(context, VibrationHelper.getVibratePattern(context, notification));
            }
        }
    }

    /**
     * Each display getter builds its display once, using the context from its first call. Contexts
     * passed on later calls are ignored.
     */
    public HeadsUpController getHeadsUpDisplay(Context context) {
        if (headsUpDisplay == null) {
            headsUpDisplay = new HeadsUpController(context);
        }

        return headsUpDisplay;
    }

    public TickerBanner getBannerDisplay(Context context) {
        if (bannerDisplay == null) {
            bannerDisplay = new TickerBanner(context);
        }

        return bannerDisplay;
    }

    public PopupService getPopupDisplay(Context context) {
        if (popupDisplay == null) {
            popupDisplay = new PopupService(context);
        }

        return popupDisplay;
    }

    public BannerListOverlay getFloatingDisplay(Context context) {
        if (floatingDisplay == null) {
            floatingDisplay = new BannerListOverlay(context);
        }

        return floatingDisplay;
    }
}
