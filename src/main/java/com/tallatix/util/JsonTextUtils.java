/*
 * Reads text values out of Gson JSON trees: primitives become strings, JSON objects become
 * spannable text, and arrays are converted element by element.
 */
package com.tallatix.util;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;

import java.util.ArrayList;

public class JsonTextUtils {

    // Primitive values are read as strings, other non-null values are deserialized as spannable text
    public static CharSequence toCharSequence(com.google.gson.JsonElement element) {
        CharSequence seq = null;
        if (element != null) {
            if (element.isJsonPrimitive()) {
                seq = element.getAsString();
            } else if (!element.isJsonArray() && element.isJsonObject()) {
                com.google.gson.Gson gson = new com.google.gson.Gson();
                // Falls back to SpannableStringBuilder when deserializing as SpannableString
                // throws; JSON null and arrays skip both branches and yield null.
                try {
                    seq = gson.fromJson(element, SpannableString.class);
                } catch (Exception e) {
                    seq = gson.fromJson(element, SpannableStringBuilder.class);
                }
            }
        }
        return seq;
    }

    public static String toStringValue(com.google.gson.JsonElement element) {
        // Expects a primitive, since Gson's getAsString throws for objects and arrays.
        return element == null ? null : element.getAsString();
    }

    public static CharSequence[] toCharSequenceArray(com.google.gson.JsonElement element) {
        if (element == null)
            return null;
        ArrayList<CharSequence> seqList = new ArrayList<>();
        // getAsJsonArray throws when the element is not an array; nested arrays or JSON nulls
        // inside it become null entries.
        for (com.google.gson.JsonElement e : element.getAsJsonArray()) {
            seqList.add(toCharSequence(e));
        }
        CharSequence[] seqArray = new CharSequence[seqList.size()];
        seqArray = seqList.toArray(seqArray);
        return seqArray;
    }

}
