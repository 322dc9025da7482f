package com.tallatix;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.tallatix.view.ActionBarStyler;
import com.tallatix.view.ActivityStyler;

/**
 * Base of the screens that host one fragment: a toolbar as action bar above
 * R.id.fragment_container, which the subclasses fill in their onCreate.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView, so the layout below is inflated with this styling in place.
        ActivityStyler.apply(this);
        setContentView(R.layout.activity_base);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_actionbar));
        // Runs after setSupportActionBar, when getSupportActionBar already returns the toolbar.
        ActionBarStyler.apply(this);
    }
}
