/*
 * Exercises the ticker flavour through the shared posting base: a posted notification opens a
 * ticker overlay whose vertical pager shows the title, then the text, before the window is
 * removed, and a queue keeps moving past a notification that has no text. It also builds the main
 * activity to check that the drawer lists a ticker section instead of the notifications and
 * advanced ones, and that choosing it loads the ticker settings fragment.
 */
package com.tallatix.flavours;

import android.os.Looper;
import android.view.View;

import com.heinrichreimersoftware.material_drawer.DrawerView;
import com.heinrichreimersoftware.material_drawer.structure.DrawerItem;
import com.tallatix.MainActivity;
import com.tallatix.R;
import com.tallatix.ticker.TickerPreferenceFragment;
import com.tallatix.view.VerticalViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * ticklr: the ticker scrolls the notification's title and text at the top, then goes away; the
 * drawer has the ticker settings in place of the notification ones.
 */
@RunWith(RobolectricTestRunner.class)
public class TickerRouteTest extends PostedNotification {

    @Test
    public void tickerScrollsTitleThenTextThenHides() {
        post(1, "Anna", "Dinner at eight?");

        View ticker = window(R.id.ticker);
        VerticalViewPager pager = (VerticalViewPager) ticker.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(texts(ticker).contains("Anna"));

        // one pane per pref_ticker_speed (2500 ms by default)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        assertEquals(1, pager.getCurrentItem());
        assertTrue(texts(ticker).contains("Dinner at eight?"));

        // Six more seconds run well past the second pane; by then the ticker window must be gone
        // from the window manager's list, not just hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(!windows().contains(ticker));
    }

    @Test
    public void aQueuedNotificationWithoutTextHoldsUpNoneAfterIt() {
        post(1, "Anna", "Dinner at eight?");
        // The middle notification's text is null; if it stalled the queue, the third title would
        // never show.
        post(2, notification("Ben", null));
        post(3, "Carl", "Call me");

        // 8600 ms is the span after which the first test saw its ticker removed, so the third
        // notification's title should be up by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600 + 6000));
        assertTrue(texts(window(R.id.ticker)).contains("Carl"));
    }

    @Test
    public void drawerOffersTickerSettingsInPlaceOfNotifications() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        DrawerView drawer = (DrawerView) activity.findViewById(R.id.drawer);
        List<String> sections = new ArrayList<>();
        DrawerItem ticker = null;
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            DrawerItem item = (DrawerItem) drawer.getAdapter().getItem(i);
            // Every item's tag is collected, so the absence checks cover the whole drawer.
            sections.add(item.getTag());
            if ("ticker".equals(item.getTag())) ticker = item;
        }
        assertTrue(sections.contains("ticker"));
        assertFalse(sections.contains("notifications"));
        assertFalse(sections.contains("advanced"));

        // The item's click listener is called directly with the item and its index, as a tap on
        // that row would.
        ticker.getOnItemClickListener().onClick(ticker, sections.indexOf("ticker"));
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof TickerPreferenceFragment);
    }
}
