package com.tallatix.flavours;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.tallatix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** popupnotifier and won: the centred popup pages through the notifications over a dimmed screen. */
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
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.popup_pager_indicator).getVisibility());
        assertTrue(texts(pager).contains("Ben"));
        window(R.id.popup_dim);

        // the shown card's close button dismisses that notification only
        View page = pager.getChildAt(0);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (texts(pager.getChildAt(i)).contains("Ben")) page = pager.getChildAt(i);
        }
        page.findViewById(R.id.banner_button_close).performClick();
        idle();
        assertEquals(1, pager.getAdapter().getCount());
        assertTrue(texts(pager).contains("Anna"));

        // clear takes the popup and the dim window away
        popup.findViewById(R.id.popup_clear).performClick();
        idle();
        assertEquals(View.INVISIBLE, popup.getVisibility());
        for (View w : windows()) {
            assertTrue(w.findViewById(R.id.popup_dim) == null);
        }
    }
}
