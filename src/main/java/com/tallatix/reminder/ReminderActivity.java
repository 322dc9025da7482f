package com.tallatix.reminder;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.support.v4.app.FragmentTransaction;

import com.tallatix.BaseActivity;
import com.tallatix.R;

/**
 * Hosts a ReminderFragment in R.id.fragment_container, put there on the first create; replace
 * rather than add keeps only one fragment there.
 */
public class ReminderActivity extends BaseActivity {
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		// A recreated activity keeps the fragment the system restored.
		if (bundle == null) {
			ReminderFragment fragment = new ReminderFragment();
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.fragment_container, fragment);
			transaction.commit();
		}
    }

	// The reminder settings (sound, vibration, Wi-Fi places) are one menu item away.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(R.string.reminder_settings).setIntent(new Intent(this, ReminderPreferenceActivity.class));
		return true;
	}
	
	
}
