package com.tallatix.util;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;

import java.util.ArrayList;

public class JsonTextUtils {

    // Primitive values are read as strings, other non-null values are deserialized as spannable text
    public static CharSequence toCharSequence(com.google.a.l element) {
        CharSequence seq = null;
        if (element != null) {
            if (element.i()) {
                seq = element.b();
            } else if (!element.g() && element.h()) {
                com.google.a.f gson = new com.google.a.f();
                try {
                    seq = gson.a(element, SpannableString.class);
                } catch (Exception e) {
                    seq = gson.a(element, SpannableStringBuilder.class);
                }
            }
        }
        return seq;
    }

    public static String toStringValue(com.google.a.l element) {
        return element == null ? null : element.b();
    }

    public static CharSequence[] toCharSequenceArray(com.google.a.l element) {
        if (element == null)
            return null;
        ArrayList<CharSequence> seqList = new ArrayList<>();
        for (com.google.a.l e : element.l()) {
            seqList.add(toCharSequence(e));
        }
        CharSequence[] seqArray = new CharSequence[seqList.size()];
        seqArray = seqList.toArray(seqArray);
        return seqArray;
    }

}
