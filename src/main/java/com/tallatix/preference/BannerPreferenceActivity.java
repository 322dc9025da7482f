/*
 * Hosts the banner preference fragment, placing a new instance into the fragment container on
 * every onCreate. This replaces any fragment the container already held, including one restored
 * after re-creation.
 */
package com.tallatix.preference;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.tallatix.BaseActivity;
import com.tallatix.R;

/**
 * Preference activity to configure the banner style
 */
public class BannerPreferenceActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BannerPreferenceFragment fragment = new BannerPreferenceFragment();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.fragment_container, fragment);
        ft.commit();
    }
}
