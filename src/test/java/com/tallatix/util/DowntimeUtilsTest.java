/*
 * Checks DowntimeUtils.isDowntime against start and end times written to preferences relative to
 * the current clock, so the cases hold at any hour. It covers a period around now, a period that
 * wraps past midnight, past and future periods, and finally an empty day set that turns downtime
 * off.
 */
package com.tallatix.util;

import android.app.Application;

import com.tallatix.AppFlavor;
import com.tallatix.preference.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DowntimeUtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Sets the period from now + startHours to now + endHours (hours of the day wrap at 24). */
    private boolean downtime(int startHours, int endHours) {
        // Each call reads the clock again and keeps the current minute, so at 14:30 downtime(-1,
        // 1) stores 13:30 and 15:30.
        Calendar now = Calendar.getInstance();
        PreferenceHelper.setString(app, "pref_downtime_start", at(now, startHours));
        PreferenceHelper.setString(app, "pref_downtime_end", at(now, endHours));
        return DowntimeUtils.isDowntime(app);
    }

    private static String at(Calendar now, int hours) {
        // Adding 24 keeps the sum non-negative before the modulo: at hour 0 an offset of -1 gives
        // (0 - 1 + 24) % 24 = 23; minutes are not zero-padded, so 9:05 is written as 9:5.
        return ((now.get(Calendar.HOUR_OF_DAY) + hours + 24) % 24) + ":" + now.get(Calendar.MINUTE);
    }

    @Test
    public void periodsAcrossMidnightAndWithinADayCoverOnlyTheirHours() {
        // Enabling all seven day codes makes the checks independent of today's weekday.
        AppFlavor.getPreferences(app).edit().putStringSet("pref_downtime_days",
                new HashSet<>(Arrays.asList("1", "2", "3", "4", "5", "6", "7"))).commit();
        assertTrue(downtime(-1, 1));
        assertTrue(downtime(2, 1));    // e.g. 23:00 to 07:00 at 03:00: started yesterday
        assertFalse(downtime(-2, -1)); // e.g. 13:00 to 15:00 at 16:00
        assertFalse(downtime(1, 2));

        // With no days enabled, even a period that spans now must not count as downtime.
        AppFlavor.getPreferences(app).edit().putStringSet("pref_downtime_days", new HashSet<String>()).commit();
        assertFalse(downtime(-1, 1));
    }
}
