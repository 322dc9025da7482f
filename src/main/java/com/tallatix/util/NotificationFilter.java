package com.tallatix.util;

import android.content.Context;
import android.text.TextUtils;

import com.tallatix.NotificationData;
import com.tallatix.preference.PreferenceHelper;

import java.util.regex.Pattern;

public class NotificationFilter {

    /**
     * The preference is a comma-separated list of words; each is matched case-insensitively as a
     * whole word in any text field or message line.
     */
    public static boolean matches(Context context, NotificationData data) {
        String[] filters = PreferenceHelper.getStringOr(
                context, "pref_notification_filter", "").split(",");
        CharSequence[] contentList = {data.titleText, data.titleBigText,
                data.messageText, data.bigText};
        boolean matched = false;
        // Loop through all filters
        for (String filterString : filters) {
            // Make sure filter is valid
            if (TextUtils.isEmpty(filterString)) continue;
            // Compile regular expression: the word taken literally, as a whole word
            Pattern pattern = Pattern.compile("(?<!\\w)" + Pattern.quote(filterString.toLowerCase()) + "(?!\\w)");
            // Loop through notification text fields
            for (CharSequence content : contentList) {
                // Make sure content is valid
                if (content == null) continue;
                // Match filter with notification
                if (pattern.matcher(content.toString().toLowerCase()).find()) {
                    matched = true;
                    break;
                }
            }
            // Break loop if matched
            if (matched) break;
            // Check the individual message lines as well
            if (data.messageTextLines == null) continue;
            for (CharSequence line : data.messageTextLines) {
                if (pattern.matcher(line.toString().toLowerCase()).find()) {
                    matched = true;
                    break;
                }
            }
        }
        return matched;
    }
}
