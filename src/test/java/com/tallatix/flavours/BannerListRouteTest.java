/*
 * Posts notifications through the PostedNotification helpers and follows where they appear
 * depending on the lock state. With the screen off they collect in the overlay banner list, which
 * this test checks for order, layout and swipe-to-dismiss. With the screen unlocked, later posts
 * show as a heads-up banner instead. The second test changes the notifications settings screen and
 * the slot 0 heads-up settings, then checks that list banners show or hide actions and take the
 * picked colour. The flavour check decides whether the colour part runs.
 */
package com.tallatix.flavours;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.preference.Preference;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.tallatix.AppFlavor;
import com.tallatix.MainActivity;
import com.tallatix.R;
import com.tallatix.preference.BasePreferenceFragment;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.view.BannerRecyclerView;
import com.tallatix.view.BannerViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** notifierpro and wp7notifications: the floating banner list while locked, heads-up when unlocked. */
@RunWith(RobolectricTestRunner.class)
public class BannerListRouteTest extends PostedNotification {

    @Test
    public void lockedShowsTheBannerListUnlockedTheHeadsUp() {
        broadcast(Intent.ACTION_SCREEN_OFF);
        post(1, "Anna", "Dinner at eight?");
        View overlay = window(R.id.banner_list_overlay_banner_list);
        BannerRecyclerView list = (BannerRecyclerView) overlay.findViewById(R.id.banner_list_overlay_banner_list);
        // A one-element array lets the anonymous observer write a value the test can read, since a
        // captured local must be effectively final. The value -1 means no insertion has been
        // reported yet.
        final int[] inserted = {-1};
        // The observer is registered after the first post, so it records only the insertion caused
        // by the second.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted[0] = positionStart;
            }
        });
        post(2, "Ben", "On my way");

        assertEquals(View.VISIBLE, overlay.getVisibility());
        // the list's adapter holds both; the newest is appended below the first banner, and
        // announced there
        assertEquals(2, list.getAdapter().getItemCount());
        // A positionStart of 1 means the second banner was inserted after index 0 and did not
        // displace the first.
        assertEquals(1, inserted[0]);
        View anna = list.getChildAt(0);
        assertEquals("Anna", title(anna));
        // A positive height shows the banner row was really laid out inside the overlay and not
        // just added to the adapter.
        assertTrue(anna.getHeight() > 0);
        // the divider decoration adds its height below the banner
        assertTrue(list.getHeight() > anna.getBottom());

        // swiping a banner away takes it off the list
        ((BannerViewPager) anna.findViewById(R.id.banner_pager)).setCurrentItem(0, true);
        // The canvas bitmap is sized to the overlay, which must already have a non-zero size from
        // layout.
        Canvas frame = new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888));
        // Ten rounds of idle and draw give the pager's scroll time to finish and its removal time
        // to reach the list.
        for (int i = 0; i < 10; i++) {
            idle();
            overlay.draw(frame); // drawing frames drives the pager's scroll
        }
        assertEquals(1, list.getNotificationData().size());
        assertEquals("Ben", list.getNotificationData().get(0).notification.titleText.toString());
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // unlocking clears the list; later notifications come as heads-up banners
        broadcast(Intent.ACTION_USER_PRESENT);
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(0, list.getNotificationData().size());
        post(3, "Carl", "Call me");
        View headsUp = window(R.id.headsup_container);
        assertEquals(View.VISIBLE, headsUp.getVisibility());
        assertEquals("Carl", title(headsUp));
    }

    @Test
    public void listBannersFollowTheHeadsUpBannerSettings() {
        // The pro flag has to be set before the screen and the banners are built, because action
        // buttons depend on it.
        PreferenceHelper.setBoolean(app, "pro", true); // actions are a pro feature
        // the banner colour rows: only wp7notifications lists them, and its banners take the colour picked
        boolean wp7 = AppFlavor.isWp7Notifications(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.openSection("notifications", false);
        idle();
        BasePreferenceFragment screen = (BasePreferenceFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        Preference colour = screen.findPreference("pref_banner_background_color");
        assertEquals(wp7, colour != null);
        // The listener is called directly with the opaque ARGB value 0xFF2196F3, the colour that
        // the banner background is compared against below.
        if (wp7) colour.getOnPreferenceChangeListener().onPreferenceChange(colour, 0xFF2196F3);

        // the heads-up banner settings' "display actions" (slot 0), on and then off
        for (int id = 1; id <= 2; id++) {
            // Slot 0 holds the heads-up banner settings that the list banners are expected to
            // follow.
            PreferenceHelper.setSlotBoolean(app, 0, "pref_display_actions", id == 1);
            broadcast(Intent.ACTION_SCREEN_OFF);
            post(id, notification("Anna", "Dinner at eight?")
                    .addAction(0, "Archive", PendingIntent.getBroadcast(app, 0, new Intent("archive"), PendingIntent.FLAG_IMMUTABLE)));
            View banner = ((BannerRecyclerView) window(R.id.banner_list_overlay_banner_list)
                    .findViewById(R.id.banner_list_overlay_banner_list)).getChildAt(0);
            assertEquals(id == 1, texts(banner).contains("Archive"));
            if (wp7) assertEquals(0xFF2196F3, ((ColorDrawable) banner.findViewById(R.id.banner_background).getBackground()).getColor());
            broadcast(Intent.ACTION_USER_PRESENT);
        }
        // Turning the automatic colour on must disable the colour preference that was used above.
        if (wp7) { // the automatic colour locks the picker
            Preference auto = screen.findPreference("pref_banner_color_auto");
            auto.getOnPreferenceChangeListener().onPreferenceChange(auto, true);
            assertFalse(colour.isEnabled());
        }
    }

    private static String title(View banner) {
        return ((TextView) banner.findViewById(R.id.banner_title)).getText().toString();
    }
}
