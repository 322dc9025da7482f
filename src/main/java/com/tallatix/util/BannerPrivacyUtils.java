/*
 * Masks a notification banner according to the privacy mode stored for the notification's package,
 * and leaves music-control notifications untouched. "hidetitle" swaps the title for the app name.
 * "hidecontent" replaces the text with a private placeholder, sets the count to one and clears the
 * summary and actions. "hideboth" applies both.
 */
package com.tallatix.util;

import android.content.Context;

import com.tallatix.NotificationData;
import com.tallatix.R;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.view.BannerView;

public class BannerPrivacyUtils {

    public static void applyPrivacy(Context context, final NotificationData notification, BannerView banner) {
        final String privacy = PreferenceHelper.getDisplayPrivacy(context, notification.packageName);
        if (!notification.musicControl) {
            if (privacy.equals("hidetitle") || privacy.equals("hideboth")) {
                banner.setTitle(notification.getAppName(context));
            }
            if (privacy.equals("hidecontent") || privacy.equals("hideboth")) {
                banner.setText(context.getString(R.string.notification_private));
                banner.setCount(1);
                banner.setSummary(null);
                banner.setDisplayActions(false);
            }
        }
    }

}
