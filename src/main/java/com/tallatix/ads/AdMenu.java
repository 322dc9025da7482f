/*
 * Adds a "more apps" action to an activity's options menu when AppFlavor.isTrial holds, and opens
 * RecommendedAppsActivity when that action is tapped.
 */
package com.tallatix.ads;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.tallatix.AppFlavor;
import com.tallatix.MainActivity;
import com.tallatix.R;

public class AdMenu {

    /**
     * Call this while the options menu is built. The item is skipped when the host is a
     * MainActivity whose drawer is open, so it never shows over the drawer. Any other activity
     * gets it whenever the trial check passes.
     */
    public static void addMenuItem(final Activity activity, Menu menu) {

        if (AppFlavor.isTrial(activity) && !(activity instanceof MainActivity && ((MainActivity) activity).isDrawerOpen())) {
            MenuItem item = menu.add(0, R.menu.menu_ad, 0, activity.getString(R.string.drawer_moreapps));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_shopping);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    Intent intent = new Intent(activity, RecommendedAppsActivity.class);
                    activity.startActivity(intent);
                    return true;
                }
            });
        }
    }
}
