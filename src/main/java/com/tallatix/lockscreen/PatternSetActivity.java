/*
 * Hosts a PatternSetFragment in the activity's fragment container and passes each activity result
 * on to it.
 */
package com.tallatix.lockscreen;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.tallatix.BaseActivity;
import com.tallatix.R;

public class PatternSetActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.lockscreen_security_pattern_set));

        PatternSetFragment frag = new PatternSetFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace swaps out any fragment already in the container, such as one restored on
        // recreation, so only this one remains.
        fragmentTransaction.replace(R.id.fragment_container, frag);
        fragmentTransaction.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        FragmentManager fm = getSupportFragmentManager();
        // Takes the first fragment in the manager's list, expected to be the PatternSetFragment
        // added in onCreate; if the list were empty, get(0) would throw.
        Fragment f = fm.getFragments().get(0);

        f.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
