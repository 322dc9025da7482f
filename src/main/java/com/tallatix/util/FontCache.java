/*
 * Memoizes typefaces per raw resource id in a static table shared by all callers. When FontLoader
 * throws or returns null, nothing is stored, so the next call tries again.
 */
package com.tallatix.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class FontCache {

    private static Hashtable<Integer, Typeface> cache = new Hashtable<>();

    public static Typeface get(Context c, int id) {
        Typeface tf = cache.get(id);
        if (tf == null) {
            try {
                tf = FontLoader.load(c, id);
            } catch (Exception e) {
                return null;
            }
            if (tf != null) cache.put(id, tf);
        }
        return tf;
    }
}
