/*
 * Shows ReminderPreferenceFragment in R.id.fragment_container on every create, including
 * recreation, where replace swaps any restored fragment for a fresh one.
 */
package com.tallatix.reminder;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.tallatix.BaseActivity;
import com.tallatix.R;

public class ReminderPreferenceActivity extends BaseActivity {
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		ReminderPreferenceFragment fragment = new ReminderPreferenceFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        transaction.commit();
	}
	
}
