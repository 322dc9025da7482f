package com.tallatix.applist;

import android.content.Context;

public class ListBannerPresenter extends AbstractAppGridFragment {

    /**
     * Builds the grid for list type 0. The context and listener are set on the instance and not
     * passed as fragment arguments.
     */
    public static ListBannerPresenter create(Context context, OnAppClickListener listener) {
        ListBannerPresenter fragment = new ListBannerPresenter();
        fragment.appListType = 0;
        fragment.context = context;
        fragment.setListener(listener);
        return fragment;
    }
}
