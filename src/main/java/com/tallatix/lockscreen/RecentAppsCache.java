/*
 * Keeps a static, process-wide map of at most 50 notifications, keyed by group key or unique key
 * depending on pref_group, which is read on every call.
 */
package com.tallatix.lockscreen;

import android.content.Context;

import com.tallatix.NotificationData;
import com.tallatix.preference.PreferenceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RecentAppsCache {

    private static HashMap<String, NotificationData> recentApps = new HashMap<String, NotificationData>();

    public static void add(Context context, NotificationData data) {
        String key = data.getKey();
        // With pref_group off, each notification gets its own entry; add and remove must see the
        // same setting, or remove looks under the other key.
        if (!PreferenceHelper.getBoolean2(context, "pref_group"))
            key = data.getUniqueKey();
        // An existing key is kept and is not replaced by newer data.
        if (!RecentAppsCache.recentApps.keySet().contains(key)) {
            // At 50 entries, the one the HashMap iterator yields first is evicted; that order
            // follows hashing, not insertion.
            if (RecentAppsCache.recentApps.size() >= 50)
                RecentAppsCache.recentApps.remove(RecentAppsCache.recentApps.keySet().iterator().next());
            RecentAppsCache.recentApps.put(key, data);
        }
    }

    public static void remove(Context context, NotificationData data) {
        String key = data.getKey();
        if (!PreferenceHelper.getBoolean2(context, "pref_group"))
            key = data.getUniqueKey();
        if (RecentAppsCache.recentApps.keySet().contains(key))
            RecentAppsCache.recentApps.remove(key);
    }

    public static List<NotificationData> getApps() {
        // Returns a copy in the map's arbitrary order, so callers may change it.
        return new ArrayList<NotificationData>(RecentAppsCache.recentApps.values());
    }

    public static int size() {
        return RecentAppsCache.recentApps.size();
    }

    public static void clear() {
        RecentAppsCache.recentApps = new HashMap<String, NotificationData>();
    }
}
