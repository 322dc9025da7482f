package com.tallatix.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.tallatix.system.DeviceHelper;

/**
 * Parses dimension strings into pixels; the ticker height comes from DeviceHelper.
 */
public class DimensionParser {

    /**
     * Index-aligned with TYPES, so UNITS[i] maps to TYPES[i]; "dip" and "dp" both map to
     * COMPLEX_UNIT_DIP.
     */
    private static final String[] UNITS = {"px", "dip", "dp", "sp", "pt", "in", "mm"};
    private static final int[] TYPES = {TypedValue.COMPLEX_UNIT_PX, TypedValue.COMPLEX_UNIT_DIP,
            TypedValue.COMPLEX_UNIT_DIP, TypedValue.COMPLEX_UNIT_SP, TypedValue.COMPLEX_UNIT_PT,
            TypedValue.COMPLEX_UNIT_IN, TypedValue.COMPLEX_UNIT_MM};

    /**
     * Parses a dimension such as "2dp", "12sp" or "3px" into pixels; a plain number is taken as
     * pixels. Throws NumberFormatException for anything else.
     */
    public static int parseDimension(String value, DisplayMetrics metrics) throws NumberFormatException {
        if (value == null) {
            throw new NumberFormatException("null dimension");
        }
        String text = value.trim();
        int unit = TypedValue.COMPLEX_UNIT_PX;
        for (int i = 0; i < UNITS.length; i++) {
            // Suffixes match case-sensitively, so "2DP" keeps its letters and fails in parseFloat.
            if (text.endsWith(UNITS[i])) {
                unit = TYPES[i];
                text = text.substring(0, text.length() - UNITS[i].length()).trim();
                break;
            }
        }
        // Rounds to the nearest pixel: "2dp" at density 1.5 gives 3.
        return Math.round(TypedValue.applyDimension(unit, Float.parseFloat(text), metrics));
    }

    /**
     * The ticker window covers the status bar, so it takes the status bar's height.
     */
    public static int getTickerHeight(Context context) {
        return DeviceHelper.getStatusBarHeight(context);
    }
}
