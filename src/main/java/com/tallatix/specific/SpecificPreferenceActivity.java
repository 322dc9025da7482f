/*
 * Hosts the per-app preference screen by putting a new SpecificPreferenceFragment into
 * R.id.fragment_container once the base activity has been created.
 */
package com.tallatix.specific;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.tallatix.BaseActivity;
import com.tallatix.R;

public class SpecificPreferenceActivity extends BaseActivity {

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SpecificPreferenceFragment prefFragment = new SpecificPreferenceFragment();
	    FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace() removes any fragment already in the container, including one the framework
        // restores after a configuration change, so only the new instance is left.
        fragmentTransaction.replace(R.id.fragment_container, prefFragment);
        fragmentTransaction.commit();
        
	}
	
	
}
