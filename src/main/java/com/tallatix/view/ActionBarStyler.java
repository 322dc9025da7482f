package com.tallatix.view;

import android.app.Activity;
import android.support.v4.content.ContextCompat;

import com.tallatix.R;

/**
 * Colours the toolbar used as action bar (R.id.toolbar_actionbar) with the app's primary colour.
 */
public class ActionBarStyler {

    /**
     * Call after setContentView; without R.id.toolbar_actionbar, findViewById returns null and
     * this throws.
     */
    public static void apply(Activity activity) {
        // The toolbar colour is set in code, so the layout value for it does not take effect.
        activity.findViewById(R.id.toolbar_actionbar)
                .setBackgroundColor(ContextCompat.getColor(activity, R.color.app_color_primary));
    }
}
