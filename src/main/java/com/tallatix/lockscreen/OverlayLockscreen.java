/*
 * Manages one full-screen lockscreen view that is drawn as a system window, with static state
 * shared by all its methods. createOverlay adds the view to the WindowManager hidden and paused.
 * show and hide then toggle its visibility, resume or pause it, start or finish ImmersiveActivity
 * and notify the optional state listener. Any exception on these paths calls removeOverlay, which
 * detaches and clears the view so that the next show rebuilds it. A phone-state listener hides the
 * lockscreen while a call rings or is active and restores it afterwards if it had been visible.
 */
package com.tallatix.lockscreen;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.tallatix.AppFlavor;
import com.tallatix.NotificationData;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.sound.NotificationSoundHelper;
import com.tallatix.system.KeyguardHelper;
import com.tallatix.util.Logger;

public class OverlayLockscreen {

    /**
     * Set true only at the end of a successful show and false by hide. The call listener reads it
     * to decide whether a call must hide the lockscreen.
     */
    private static boolean visible = false;
    /**
     * Null before createOverlay runs with overlay permission, and again after removeOverlay.
     * isCreated reports exactly this.
     */
    private static SlidingLockscreenView lockscreenView;
    private static OverlayStateListener stateListener;

    /**
     * True while the phone is ringing or off-hook, and show refuses to display while it is set.
     */
    private static boolean callActive = false;
    /**
     * Holds the previous call state, so going back to idle re-shows the lockscreen only after a
     * ringing or off-hook period.
     */
    private static int lastCallState = TelephonyManager.CALL_STATE_IDLE;

    /**
     * Does nothing without overlay permission, which leaves lockscreenView as it was.
     */
    public static void createOverlay(Context context) {
        if (AppFlavor.hasOverlayPermission(context)) {
            WindowManager wm = (WindowManager) context
                    .getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

            final boolean lockerProOnly = AppFlavor.isLockerProOnly(context);
            // The unlock gesture goes through hide, so the unlock sound, keyguard handling and
            // listener notification all happen in one place.
            lockscreenView = new SlidingLockscreenView(context, lockerProOnly) {
                @Override
                public void onUnlocked() {
                    hide(context);
                }
            };

            // Added invisible and paused so the window already exists, and show only has to make
            // it visible and resume it.
            lockscreenView.setVisibility(View.INVISIBLE);
            lockscreenView.start();
            lockscreenView.pause();
            visible = false;

            // Full-screen TYPE_SYSTEM_ERROR window, a type placed above most other windows.
            // FLAG_LAYOUT_IN_SCREEN lets it cover the status bar area, and TRANSPARENT allows
            // see-through pixels.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    PixelFormat.TRANSPARENT
            );

            wm.addView(lockscreenView, params);
        }
    }

    public static void show(Context context) {
        if (AppFlavor.hasOverlayPermission(context)) {
            Logger.verbose("OverlayLockscreen", "Showing the lockscreen view");
            // While a call is active the request is only logged. The call listener calls show
            // again when the call ends.
            if (!callActive) {
                try {
                    // close any open system dialogs
                    context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

                    // Create Immersive Mode framework activity
                    Intent immersiveIntent = new Intent(context, ImmersiveActivity.class);
                    immersiveIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(immersiveIntent);

                    // Rebuilds the view if a failure or removeOverlay cleared it. Permission was
                    // just checked, so createOverlay builds it here.
                    if (lockscreenView == null) {
                        Logger.verbose("OverlayLockscreen", "Lockscreen not initialized, initializing");
                        createOverlay(context);
                    }

                    if (lockscreenView.isPaused()) {
                        lockscreenView.resume();
                    }

                    lockscreenView.setVisibility(View.VISIBLE);
                    // The immersive flags exist only from KitKat onward, so older devices keep the
                    // system bars.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        lockscreenView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                                View.SYSTEM_UI_FLAG_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    }

                    visible = true;
                    if (stateListener != null) stateListener.onStateChanged(visible);
                } catch (Exception e) {
                    removeOverlay(context);
                    Crashlytics.getInstance().core.logException(e);
                    Logger.error("OverlayLockscreen", e.getMessage(), e);
                }
            } else {
                Logger.verbose("OverlayLockscreen", "Phone ringing or in call, not showing lockscreen");
            }
        }
    }

    /**
     * A notification that arrives before createOverlay, or after removeOverlay, is dropped because
     * there is no view to add it to.
     */
    public static void applyItem(Context context, NotificationData data) {
        if (lockscreenView != null) {
            try {
                lockscreenView.addNotification(data);
            } catch (Exception e) {
                removeOverlay(context);
                Crashlytics.getInstance().core.logException(e);
                Logger.error("OverlayLockscreen", e.getMessage(), e);
            }
        }
    }

    public static void hide(Context context) {
        // The sound plays before the try block, so it plays even when no view exists.
        if (PreferenceHelper.getBoolean2(context, "pref_lockscreen_unlocksound")){
            NotificationSoundHelper.playUnlockSound(context);
        }
        try {
            if (lockscreenView != null) {
                lockscreenView.setVisibility(View.INVISIBLE);
                lockscreenView.pause();
            }
            if (ImmersiveActivity.getInstance() != null) {
                ImmersiveActivity.getInstance().finish();
            }

            visible = false;
            if (stateListener != null) stateListener.onStateChanged(visible);
            // After the overlay is hidden, a secure system keyguard is disabled through
            // KeyguardHelper.
            if (KeyguardHelper.isKeyguardSecure(context)) KeyguardHelper.disableKeyguard(context);
        } catch (Exception e) {
            removeOverlay(context);
            Crashlytics.getInstance().core.logException(e);
            Logger.error("OverlayLockscreen", e.getMessage(), e);
        }
    }

    /**
     * A failure in the window removal is logged and not rethrown, so the view is still stopped and
     * the field cleared below.
     */
    public static void removeOverlay(Context context) {
        WindowManager wm = (WindowManager) context
                .getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        try {
            wm.removeViewImmediate(lockscreenView);
        } catch (Exception e) {
            Crashlytics.getInstance().core.logException(e);
            Logger.error("OverlayLockscreen", e.getMessage(), e);
        }

        if (lockscreenView != null) {
            lockscreenView.stop();
            lockscreenView = null;
        }
    }

    /**
     * shownBeforeCall lives in the listener instance, while callActive and lastCallState are
     * shared static fields. Trace RINGING, OFFHOOK, IDLE: ringing hides a visible lockscreen and
     * sets the flag, off-hook finds it already hidden, and idle with last state OFFHOOK shows it
     * again.
     */
    public static void listenPhoneState(final Context context) {
        try {
            TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            telephonyManager.listen(new PhoneStateListener() {

                // Remembers that a call hid the lockscreen, so only that case shows it again when
                // the call ends.
                private boolean shownBeforeCall = false;

                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    super.onCallStateChanged(state, incomingNumber);

                    // When the service is disabled, callActive is left unchanged, but
                    // lastCallState below is still updated.
                    if (PreferenceHelper.getBooleanOr(context, "pref_service_enabled", true)) {
                        switch (state) {
                            case TelephonyManager.CALL_STATE_IDLE:
                                callActive = false;

                                if (lastCallState == TelephonyManager.CALL_STATE_OFFHOOK ||
                                        lastCallState == TelephonyManager.CALL_STATE_RINGING) {
                                    if (shownBeforeCall) {
                                        OverlayLockscreen.show(context);
                                        shownBeforeCall = false;
                                    }
                                }
                                break;

                            case TelephonyManager.CALL_STATE_OFFHOOK:
                                callActive = true;

                                if (visible) {
                                    OverlayLockscreen.hide(context);
                                    shownBeforeCall = true;
                                }
                                break;

                            case TelephonyManager.CALL_STATE_RINGING:
                                callActive = true;

                                if (visible) {
                                    OverlayLockscreen.hide(context);
                                    shownBeforeCall = true;
                                }
                                break;
                        }
                    }

                    // Recorded after the switch, so the IDLE case above still sees the state from
                    // before this change.
                    lastCallState = state;
                }

            }, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e) {
            Crashlytics.getInstance().core.logException(e);
            e.printStackTrace();
            removeOverlay(context);
        }
    }

    public static boolean isVisible() {
        return visible;
    }

    public static void setStateListener(OverlayStateListener listener) {
        stateListener = listener;
    }

    public static boolean isCreated() {
        return lockscreenView != null;
    }

    /**
     * Called with the new visibility after a successful show and during hide. Only one listener is
     * kept, and setStateListener replaces it.
     */
    public static interface OverlayStateListener {
        public void onStateChanged(boolean visible);
    }
}
