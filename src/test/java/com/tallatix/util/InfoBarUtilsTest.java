/*
 * Tests InfoBarUtils.showInfoBar, which adds an InfoBarView to an anchor layout. A bar shown under
 * an id, once dismissed, records a true flag under that id and then returns null when asked again.
 * A bar with a null id is handed back instead of being added twice. The timed form shows no
 * buttons, removes itself after its time runs out and records nothing.
 */
package com.tallatix.util;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tallatix.R;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.view.InfoBarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InfoBarUtilsTest {

    /**
     * JUnit builds a new test instance for each test method, so every test gets a fresh activity
     * and an empty anchor.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final FrameLayout anchor = new FrameLayout(activity);

    {
        // The initializer runs after the field initializers above, so the anchor already exists
        // when it becomes the content view.
        activity.setContentView(anchor);
    }

    @Test
    public void tipShowsOnceAndHidesWhenDismissed() {
        String tip = activity.getString(R.string.lockscreen_info_lockerpro);
        InfoBarView bar = InfoBarUtils.showInfoBar(activity, "infobar_view_sliding_lockscreen", anchor, tip);
        assertEquals(bar, anchor.getChildAt(0));
        assertEquals(tip, ((TextView) bar.findViewById(R.id.message_banner_summary)).getText().toString());

        bar.getButton1().performClick();
        // Two seconds on the main looper let delayed work started by the dismiss click finish
        // before visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, bar.getVisibility());
        assertTrue(PreferenceHelper.getBooleanOr(activity, "infobar_view_sliding_lockscreen", false));

        // The flag stored on dismissal makes a later request with the same id return null and add
        // nothing.
        assertNull(InfoBarUtils.showInfoBar(activity, "infobar_view_sliding_lockscreen", anchor, tip));
    }

    @Test
    public void aBarWithoutIdIsFoundAgainAndLetsOthersShow() {
        InfoBarView bar = InfoBarUtils.showInfoBar(activity, null, anchor, "Saved");
        InfoBarUtils.showInfoBar(activity, "infobar_fragment_sound", anchor, "Sounds");
        assertEquals(2, anchor.getChildCount());
        // A second request with a null id returns the existing bar rather than a new one, while
        // the bar with an id stays alongside it.
        assertEquals(bar, InfoBarUtils.showInfoBar(activity, null, anchor, "Saved again"));
    }

    @Test
    public void timedBarHidesByItselfWithoutButtonsAndIsNotRemembered() {
        // The last argument is in milliseconds: the bar is still visible at 3 s and gone from the
        // anchor by 8 s, after 5 s have passed.
        InfoBarView bar = InfoBarUtils.showInfoBar(activity, "reminder", anchor, "Reminder set", 5000);
        assertEquals(View.GONE, bar.getButton1().getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, anchor.getChildCount());
        // A timed bar that hides by itself writes no flag, so the same id can be shown again.
        assertFalse(PreferenceHelper.getBooleanOr(activity, "reminder", false));
    }
}
