package com.tallatix.applist;

import android.content.Context;

public class SystemAppsGridFragment extends AbstractAppGridFragment {

    /**
     * Builds the grid for list type 1. Otherwise it is the same as AppsGridFragment.
     */
    public static SystemAppsGridFragment create(Context context, OnAppClickListener listener) {
        SystemAppsGridFragment fragment = new SystemAppsGridFragment();
        fragment.context = context;
        // Only the type differs from AppsGridFragment; context and listener are lost on recreation
        // as there.
        fragment.appListType = 1;
        fragment.setListener(listener);
        return fragment;
    }
}
