/*
 * Shows incoming notifications as a stack of banners in a full-screen system overlay window. The
 * window is attached lazily on first show and then hidden rather than removed between uses. The
 * shown flag separates the first notification of a session, which reloads display preferences and
 * may start pocket detection, from later ones that are only appended to the list. A session ends
 * when the last banner is swiped away or when the user unlocks, which clears the list and hides
 * the window.
 */
package com.tallatix.overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.tallatix.NotificationData;
import com.tallatix.R;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.system.DeviceHelper;
import com.tallatix.system.ProximityWakeLock;
import com.tallatix.system.ScreenStateReceiver;
import com.tallatix.util.DowntimeUtils;
import com.tallatix.util.Logger;
import com.tallatix.view.BannerRecyclerView;

public class BannerListOverlay {
    private Context context;

    private WindowManager windowManager;
    private RelativeLayout container;
    private RelativeLayout rootView;

    private BannerRecyclerView bannerList;

    /**
     * True from a session's first notification until hide, the only place that clears it.
     */
    private boolean shown = false;
    private boolean showActions = false;
    private boolean showSummary = false;
    private int maxLines = 1;

    /**
     * Set once the root view is added, so show adds it only the first time.
     */
    private boolean attached = false;

    public BannerListOverlay(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        rootView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.view_banner_list_overlay, null);
        container = (RelativeLayout) rootView.findViewById(R.id.banner_list_overlay_container);
        bannerList = (BannerRecyclerView) rootView.findViewById(R.id.banner_list_overlay_banner_list);
        // A banner swiped away leaves the list; the window hides with the last one.
        bannerList.setOnSwipeListener(new BannerRecyclerView.SimpleSwipeListener() {
            @Override
            public void dismiss(NotificationData data) {
                bannerList.removeNotification(data);
                if (bannerList.hasNoNotifications()) {
                    hide();
                }
            }
        });
        // Registers with the shared screen-state receiver; unlocking clears every banner and hides
        // the window.
        ScreenStateReceiver.addListener(new ScreenStateReceiver.ScreenStateListener() {
            @Override
            public void onUserPresent() {
                Logger.verbose("BannerListOverlayService", "User present, removing window");
                dismiss();
            }

            @Override
            public void onScreenOn() {
                // Nothing
            }

            @Override
            public void onScreenOff() {
                Logger.verbose("BannerListOverlayService", "Screen off, canceling timers");
            }
        });
    }

    public void addToWindow(Context context) {
        windowManager.addView(rootView, createLayoutParams());
        // The window starts hidden and shown is reset, so it becomes visible only through show.
        hide();
        attached = true;
    }

    public void show() {
        if (!attached) {
            addToWindow(context);
        }
        rootView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        rootView.setVisibility(View.GONE);
        shown = false;
    }

    private void dismiss() {
        bannerList.clearNotifications(false);
        hide();
    }

    public void showNotification(NotificationData notification) {
        if (shown) {
            bannerList.addNotification(notification);
        } else {
            // Preferences are read only when a session starts, so changes take effect with the
            // next session.
            loadPreferences();

            // show must run before shown is set: on the first call it attaches through
            // addToWindow, whose hide resets shown to false.
            show();
            bannerList.addNotification(notification);


            // Pocket detection starts only if the screen is off, the app's wake-screen preference
            // is on and no downtime is active.
            if (!DeviceHelper.isScreenOn(context)
                    && PreferenceHelper.isWakeScreen(context, notification.packageName)
                    && !DowntimeUtils.isDowntime(context)) {

                ProximityWakeLock.startPocketDetection(context);
            }

            shown = true;
        }
    }

    @SuppressLint("InlinedApi")
    private WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams params;
        // Fills the screen as a system window that is not focusable, so key input stays with the
        // app behind.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_OVERSCAN,
                PixelFormat.TRANSPARENT);

        params.gravity = Gravity.TOP | Gravity.CENTER;

        return params;
    }

    private void loadPreferences() {
        // Values come from slot 0 and are pushed straight into the banner list.
        showActions = PreferenceHelper.getSlotBoolean(context, 0, "pref_display_actions");
        showSummary = PreferenceHelper.getSlotBoolean(context, 0, "pref_display_summary");
        maxLines = PreferenceHelper.getSlotInt(context, 0, "pref_notification_maxlines");
        bannerList.setDisplayActions(showActions);
        bannerList.setDisplaySummary(showSummary);
        bannerList.setMaxLines(maxLines);
    }
}
