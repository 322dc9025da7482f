/*
 * Checks NotificationFilterUtils.shouldSkipNotification one rule at a time: notification flags,
 * grouping, priority, a package that is always dropped, a missing title, the per-app enable
 * switch, the comma-separated word filter and the global service switch. Each case differs from a
 * plain kept notification only in the field under test. Preferences written in the second test
 * stay set for the assertions after them.
 */
package com.tallatix.notification;

import android.app.Application;
import android.app.Notification;

import com.tallatix.NotificationData;
import com.tallatix.R;
import com.tallatix.preference.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NotificationFilterUtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every notification gets the same small icon and is wrapped with its package name, so a
     * verdict depends only on the builder's own fields and the package.
     */
    private boolean skipped(String pkg, Notification.Builder builder) {
        Notification n = builder.setSmallIcon(R.drawable.ic_actionbar).build();
        return NotificationFilterUtils.shouldSkipNotification(app, new NotificationData(pkg, n));
    }

    /**
     * A baseline builder with a title and a text; callers add the one field they test.
     */
    private Notification.Builder note(String title, String text) {
        return new Notification.Builder(app).setContentTitle(title).setContentText(text);
    }

    @Test
    public void flagsGroupsPriorityAndExcludedPackagesAreSkipped() {
        // The plain notification is kept, so each true below comes from its single added setting.
        assertFalse(skipped("com.example.chat", note("Anna", "Lunch?")));
        assertTrue(skipped("com.example.chat", note("Anna", "Lunch?").setOngoing(true)));
        // A grouped child is dropped, while the group's summary in the next line is kept.
        assertTrue(skipped("com.example.chat", note("Anna", "Lunch?").setGroup("g")));
        assertFalse(skipped("com.example.chat", note("Anna", "2 messages").setGroup("g").setGroupSummary(true)));
        assertTrue(skipped("com.example.chat", note("Anna", "Lunch?").setPriority(Notification.PRIORITY_MIN)));
        // This package is dropped whatever its content.
        assertTrue(skipped("com.android.vending", note("Update", "3 apps updated")));
        // With no content title the notification is dropped.
        assertTrue(skipped("com.example.chat", new Notification.Builder(app).setContentText("no title")));
    }

    @Test
    public void perAppSwitchServiceSwitchAndWordFilterApply() {
        // The per-app switch is stored under this package alone; the same notification from
        // another package still passes.
        PreferenceHelper.setScopedBoolean(app, "com.example.spam", "pref_spec_enabled", false);
        assertTrue(skipped("com.example.spam", note("Deal", "Buy now")));
        assertFalse(skipped("com.example.chat", note("Deal", "Buy now")));

        // Filter words are split on commas and matched regardless of case, in the title as well as
        // the text, and only as whole words, so "lotteryticket" passes.
        PreferenceHelper.setString(app, "pref_notification_filter", "lottery,prize");
        assertTrue(skipped("com.example.chat", note("Win", "The LOTTERY is yours")));
        assertTrue(skipped("com.example.chat", note("Your prize", "")));
        assertFalse(skipped("com.example.chat", note("Win", "lotteryticket sold")));

        // Words with punctuation match literally: ":(" and "c++" are found, while ":)" is not
        // taken for ":(".
        PreferenceHelper.setString(app, "pref_notification_filter", ":(,c++");
        assertTrue(skipped("com.example.chat", note("Anna", "Missed you :(")));
        assertTrue(skipped("com.example.chat", note("Course", "Learn c++ today")));
        assertFalse(skipped("com.example.chat", note("Anna", "See you :)")));

        // With the service switched off every notification is skipped, even one that no filter
        // above would catch.
        PreferenceHelper.setBoolean(app, "pref_service_enabled", false);
        assertTrue(skipped("com.example.chat", note("Anna", "Lunch?")));
    }
}
