/*
 * Hosts a RecommendedAppsFragment by swapping it into R.id.fragment_container each time the
 * activity is created.
 */
package com.tallatix.ads;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.tallatix.BaseActivity;
import com.tallatix.R;

public class RecommendedAppsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A new fragment is made on every onCreate, including recreation, and replace puts it in
        // place of anything restored in the container.
        RecommendedAppsFragment fragment = new RecommendedAppsFragment();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        transaction.commit();
    }
}
