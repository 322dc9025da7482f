/*
 * Checks that formatTimeOrDate gives the plain time for a moment today, something else for a
 * moment over a year back, and an empty string for zero.
 */
package com.tallatix.util;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void showsTimeTodayDateOtherDaysAndNothingForNoTime() {
        long now = System.currentTimeMillis();
        // The L suffix makes the product a long: 400 days is 34,560,000,000 ms, which overflows an
        // int.
        long lastYear = now - 400L * 24 * 60 * 60 * 1000;

        assertEquals(TimeFormatUtils.formatTime(context, now), TimeFormatUtils.formatTimeOrDate(context, now));
        assertNotEquals(TimeFormatUtils.formatTime(context, lastYear), TimeFormatUtils.formatTimeOrDate(context, lastYear));
        assertEquals("", TimeFormatUtils.formatTimeOrDate(context, 0));
    }
}
