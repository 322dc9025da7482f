/*
 * Builds a grid fragment with list type 0, setting its context and click listener on the new
 * instance before returning it.
 */
package com.tallatix.applist;

import android.content.Context;

public class AppsGridFragment extends AbstractAppGridFragment {

    public static AppsGridFragment create(Context context, OnAppClickListener listener) {
        AppsGridFragment fragment = new AppsGridFragment();
        fragment.appListType = 0;
        fragment.context = context;
        fragment.setListener(listener);
        return fragment;
    }
}
