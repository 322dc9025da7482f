package com.tallatix.reminder;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.tallatix.BaseActivity;
import com.tallatix.R;

/**
 * Hosts a ReminderFragment in R.id.fragment_container; replace rather than add keeps only one
 * fragment there on each create.
 */
public class ReminderActivity extends BaseActivity {
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		ReminderFragment fragment = new ReminderFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        transaction.commit();
    }
	
	
}
