package com.tallatix.applist;

import android.content.Context;

public class HeadsUpBannerPresenter extends AbstractAppGridFragment {

    /**
     * Builds the grid for list type 1. Otherwise it is the same as ListBannerPresenter.
     */
    public static HeadsUpBannerPresenter create(Context context, OnAppClickListener listener) {
        HeadsUpBannerPresenter fragment = new HeadsUpBannerPresenter();
        fragment.context = context;
        fragment.appListType = 1;
        fragment.setListener(listener);
        return fragment;
    }
}
