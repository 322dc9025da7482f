/*
 * Converts between spanned text and HTML with the platform Html class, and trims whitespace from
 * both ends of parsed results.
 */
package com.tallatix.util;

import android.text.Html;
import android.text.Spanned;

public class HtmlUtils {

    public static String toHtml(Spanned spanned) {
        return Html.toHtml(spanned);
    }

    /** Parses the HTML string and trims leading and trailing whitespace. */
    public static CharSequence fromHtml(String htmlString) {
        return trim(Html.fromHtml(htmlString));
    }

    /**
     * Moves start past leading whitespace, then pulls end back while it stays above start, so an
     * all-whitespace range yields an empty sequence; for example "  hi \n" becomes "hi".
     */
    private static CharSequence trimRange(CharSequence charSeq, int start, int end) {
        int realStart = start;
        while (realStart < end && Character.isWhitespace(charSeq.charAt(realStart))) {
            realStart++;
        }
        int realEnd = end;
        while (realEnd > realStart && Character.isWhitespace(charSeq.charAt(realEnd - 1))) {
            realEnd--;
        }
        return charSeq.subSequence(realStart, realEnd);
    }

    public static CharSequence trim(CharSequence charSeq) {
        int len = charSeq.length();
        return trimRange(charSeq, 0, len);
    }

}
