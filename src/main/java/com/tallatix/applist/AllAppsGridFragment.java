/*
 * Grid of all apps. The factory sets loader mode 2, a preset context and the tap listener before
 * the fragment is attached.
 */
package com.tallatix.applist;

import android.content.Context;

public class AllAppsGridFragment extends AbstractAppGridFragment {

	public static AllAppsGridFragment newInstance(
			Context context, OnAppClickListener listener) {

		AllAppsGridFragment fragment = new AllAppsGridFragment();
        fragment.appListType = 2;
        fragment.context = context;
		fragment.setListener(listener);

		return fragment;
	}

}
