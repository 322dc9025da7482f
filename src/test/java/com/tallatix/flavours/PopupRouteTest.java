/*
 * Drives the popup flavour through the shared posting base: notifications handed to the listener
 * build a paging popup window plus a separate dim window, both found among the window manager's
 * views. One test walks paging, a per-card close and a paid user's action that dismisses
 * everything; the other installs a window manager shadow that refuses windows without overlay
 * access, and checks that the popup still appears once access returns.
 */
package com.tallatix.flavours;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerImpl;

import com.tallatix.R;
import com.tallatix.preference.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * popupnotifier and won: the centred popup pages through the notifications over a dimmed screen;
 * a card's close button and actions dismiss.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupRouteTest extends PostedNotification {

    @Test
    public void popupPagesNotificationsAndDismisses() {
        post(1, "Anna", "Dinner at eight?");
        post(2, "Ben", "On my way");

        View popup = window(R.id.popup_pager);
        ViewPager pager = (ViewPager) popup.findViewById(R.id.popup_pager);
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals(2, pager.getAdapter().getCount());
        // Index 1 is the second of the two pages, so the later notification is the page in front.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.popup_pager_indicator).getVisibility());
        assertTrue(texts(pager).contains("Ben"));
        // window() throws an AssertionError when no overlay holds the id, so this call alone
        // checks that the dim window exists.
        window(R.id.popup_dim);

        // the shown card's close button dismisses that notification only
        card(pager, "Ben").findViewById(R.id.banner_button_close).performClick();
        // idle() drains 200 ms of main-thread work, so the adapter reflects the removal before its
        // count is read.
        idle();
        assertEquals(1, pager.getAdapter().getCount());
        assertTrue(texts(pager).contains("Anna"));

        // for a paid user, an action of the shown card is sent, and the popup and its dim window go away
        PreferenceHelper.setBoolean(app, "pro", true);
        Intent markRead = new Intent("com.example.chat.MARK_READ");
        // The action wraps a broadcast PendingIntent, so sending it shows up in the shadow's
        // recorded broadcasts, where the check below matches it by action.
        post(3, notification("Carl", "Call me").addAction(new Notification.Action.Builder(null, "Mark read",
                PendingIntent.getBroadcast(app, 0, markRead, PendingIntent.FLAG_IMMUTABLE)).build()));
        ViewGroup actions = (ViewGroup) card(pager, "Carl").findViewById(R.id.banner_actions);
        assertEquals(1, actions.getChildCount());
        actions.getChildAt(0).performClick();
        idle();
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> markRead.getAction().equals(i.getAction())));
        assertEquals(View.INVISIBLE, popup.getVisibility());
        // Every remaining overlay root is searched, so the dim window must be gone from the window
        // manager, not merely hidden.
        for (View w : windows()) {
            assertTrue(w.findViewById(R.id.popup_dim) == null);
        }
    }

    /** The system's window manager, which refuses a window to an app that may not draw over other apps. */
    @Implements(WindowManagerImpl.class)
    public static class OverlayCheckingWindowManager extends ShadowWindowManagerImpl {
        /**
         * Takes over addView for WindowManagerImpl in tests that list this shadow, reading the
         * overlay flag the tests toggle through ShadowSettings; the throw comes before
         * super.addView, so a refused window never enters getViews().
         */
        @Implementation
        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            if (!Settings.canDrawOverlays(view.getContext())) {
                throw new WindowManager.BadTokenException("permission denied for window type " + ((WindowManager.LayoutParams) params).type);
            }
            super.addView(view, params);
        }
    }

    @Test
    @Config(shadows = OverlayCheckingWindowManager.class)
    public void popupShowsOnceOverlayAccessIsGranted() {
        // The first post meets a refusing addView; the second, made after access returns, must
        // still produce a visible popup showing the newer card.
        ShadowSettings.setCanDrawOverlays(false);
        post(1, "Anna", "Dinner at eight?");
        ShadowSettings.setCanDrawOverlays(true);
        post(2, "Ben", "On my way");

        View popup = window(R.id.popup_pager);
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertTrue(texts(popup).contains("Ben"));
    }

    /**
     * Looks only at the pager's attached child views, not its adapter, and texts() counts only
     * shown text, so a card that is detached or hidden ends in the AssertionError.
     */
    private static View card(ViewPager pager, String title) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (texts(pager.getChildAt(i)).contains(title)) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no card shows " + title);
    }
}
