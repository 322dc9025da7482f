/*
 * Checks how PreferenceHelper picks a default when nothing is stored: a boolean whose default
 * depends on the pro flag, and an int whose default differs by slot. It also checks that a stored
 * value of the right type wins, and that one of the wrong type falls back to the default instead
 * of failing.
 */
package com.tallatix.preference;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PreferenceHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void resourceDefaultsFollowTrialAndSlot() {
        // unpaid build: the lite default wins over the plain one
        assertFalse(PreferenceHelper.getBoolean2(context, "pref_display_actions"));
        // Setting the pro flag switches getBoolean2 to the plain default for the same key.
        PreferenceHelper.setBoolean(context, "pro", true);
        assertTrue(PreferenceHelper.getBoolean2(context, "pref_display_actions"));

        // the lock-screen slot has its own default, the heads-up slot the plain one
        assertEquals(3, PreferenceHelper.getSlotInt(context, 1, "pref_notification_maxlines"));
        assertEquals(5, PreferenceHelper.getSlotInt(context, 0, "pref_notification_maxlines"));
    }

    @Test
    public void storedValueWinsAndWrongTypeFallsBackToDefault() {
        PreferenceHelper.setInt(context, "pref_notification_maxlines", 2);
        assertEquals(2, PreferenceHelper.getInt2(context, "pref_notification_maxlines"));

        // A string stored under an int key is ignored: getInt2 returns the default 5, not an
        // error.
        PreferenceHelper.setString(context, "pref_notification_maxlines", "x");
        assertEquals(5, PreferenceHelper.getInt2(context, "pref_notification_maxlines"));
    }
}
