/*
 * Hosts a PinSetFragment in the activity's fragment container and passes activity results on to
 * it.
 */
package com.tallatix.lockscreen;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.tallatix.BaseActivity;
import com.tallatix.R;

public class PINSetActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.lockscreen_security_pin_set));

        PinSetFragment frag = new PinSetFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace swaps out whatever the container holds, including a fragment the manager
        // restores on recreation, so only the new fragment remains.
        fragmentTransaction.replace(R.id.fragment_container, frag);
        fragmentTransaction.commit();
    }

    /**
     * Forwards to the first fragment in the manager's list, expected to be the PinSetFragment,
     * before the default handling.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The recovery mail's result (request 1) reaches the fragment, which then stores the PIN method.
        getSupportFragmentManager().getFragments().get(0).onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
