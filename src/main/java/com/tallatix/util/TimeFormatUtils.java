/*
 * Formats timestamps for display, following the device's 12- or 24-hour setting and default
 * locale. Times come in as epoch milliseconds and are placed in a Calendar for the current time
 * zone before formatting.
 */
package com.tallatix.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@SuppressLint("SimpleDateFormat")
public class TimeFormatUtils {

	public static boolean use12HourFormat(Context context) {
		 return !android.text.format.DateFormat.is24HourFormat(context);
	}	

	public static String formatTime(Context context, long time) {
        // Zero is treated as no time and gives an empty string.
        if (time == 0)
            return "";
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
        return android.text.format.DateFormat.getTimeFormat(context).format(cal.getTime());
	}

    public static String formatTimeOrDate(Context context, long time) {
        if (time == 0)
            return "";
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        Calendar today = Calendar.getInstance();
        today.setTime(new Date());
        String timeString = android.text.format.DateFormat.getTimeFormat(context).format(cal.getTime());
        // Both day of year and year are compared, so the same calendar day one year earlier still
        // counts as a different day. For example, a time from yesterday at 23:00 shows the date,
        // and one from earlier today shows the time.
        boolean differentDay = cal.get(Calendar.DAY_OF_YEAR) != today.get(Calendar.DAY_OF_YEAR)
                || cal.get(Calendar.YEAR) != today.get(Calendar.YEAR);
        return differentDay ? android.text.format.DateFormat.getDateFormat(context).format(time) : timeString;
    }
	
	public static String getAmPm(Context context, long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		String pattern =  "a";
		return android.text.format.DateFormat.format(pattern, cal).toString();
	}
	
	public static String getHour(Context context, long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		String pattern;
		// Picks a 24-hour or a 12-hour hour pattern, each padded to two digits, to match the
		// device setting.
		if (android.text.format.DateFormat.is24HourFormat(context)) {
			pattern =  "kk";
		} else {
			pattern =  "hh";
		}
		return android.text.format.DateFormat.format(pattern, cal).toString();
	}
	
	public static String getMinute(Context context, long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		String pattern =  "mm";
		return android.text.format.DateFormat.format(pattern, cal).toString();
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public static String formatDate(Context context, long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		String datePattern;
		// From API 18 the skeleton is rearranged into the locale's preferred pattern; older
		// devices use a fixed weekday, month/day layout.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			String pattern = "EEE dd MM";
			datePattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), pattern);
		} else {
			datePattern = "EEE, MM/dd";
		}
		
		// SimpleDateFormat uses the default locale and time zone here.
		return new SimpleDateFormat(datePattern).format(cal.getTime());
	}

    public static String getCurrentDate(Context context) {
        return formatDate(context, new Date().getTime());
    }

}
