package com.tallatix.util;

import android.content.Context;
import android.text.TextUtils;

import com.tallatix.AppFlavor;
import com.tallatix.preference.PreferenceHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class DowntimeUtils {

    public static boolean isDowntime(Context c) {
        boolean downtime = false;
        long now = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();

        // Values are Calendar.DAY_OF_WEEK numbers, where Sunday is 1, so 2 to 6 are Monday to
        // Friday.
        List<String> defaultDays = new ArrayList<>();
        // default downtime days are monday, tuesday, wednesday, thursday, friday
        defaultDays.add("2");
        defaultDays.add("3");
        defaultDays.add("4");
        defaultDays.add("5");
        defaultDays.add("6");

        // The day test uses today's weekday, so a period spanning midnight is judged by the day
        // the check runs.
        boolean matchingDay = AppFlavor.getPreferences(c).getStringSet("pref_downtime_days",
                new HashSet<>(defaultDays)).contains(
                        String.valueOf(calendar.get(Calendar.DAY_OF_WEEK)));
        if (matchingDay) {
            calendar.setTime(new Date(now));
            // Day of year is forced onto fixed days so only the time of day is compared: now and
            // start share day 0, and end sits on day 1.
            calendar.set(Calendar.DAY_OF_YEAR, 0);

            // Get downtime period
            String defaultStartTime = "23:00";
            String defaultEndTime = "07:00";
            String startTime = PreferenceHelper.getStringOr(c, "pref_downtime_start", defaultStartTime);
            String endTime = PreferenceHelper.getStringOr(c, "pref_downtime_end", defaultEndTime);
            if (!TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime)) {
                // Create start and end time calendars
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                // Define start time
                String[] startTimeParts = startTime.split(":");
                // Times are stored as "HH:mm"; a value without a colon or with non-numeric parts
                // throws here.
                int startHour = Integer.parseInt(startTimeParts[0]);
                int startMinute = Integer.parseInt(startTimeParts[1]);
                start.set(Calendar.HOUR_OF_DAY, startHour);
                start.set(Calendar.MINUTE, startMinute);
                start.set(Calendar.DAY_OF_YEAR, 0);
                // Define end time
                String[] endTimeParts = endTime.split(":");
                int endHour = Integer.parseInt(endTimeParts[0]);
                int endMinute = Integer.parseInt(endTimeParts[1]);
                end.set(Calendar.HOUR_OF_DAY, endHour);
                end.set(Calendar.MINUTE, endMinute);
                // A period that passes midnight ends on the following day, and a time before its
                // start belongs to that day too: with 23:00 to 07:00, 23:30 lies after 23:00 on
                // day 0 and 03:00 before 07:00 on day 1. 13:00 to 15:00 stays on day 0.
                end.set(Calendar.DAY_OF_YEAR, 0);
                if (!end.after(start)) {
                    end.set(Calendar.DAY_OF_YEAR, 1);
                    if (calendar.before(start)) calendar.set(Calendar.DAY_OF_YEAR, 1);
                }
                // Check if current time is in downtime
                if (calendar.after(start) && calendar.before(end)) {
                    downtime = true;
                }
            }
        }

        return downtime;
    }

}
