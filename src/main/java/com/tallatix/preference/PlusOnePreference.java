/*
 * A preference row that shows a Google Play services +1 button, initialized on every bind with the
 * Play Store address built from the app_package string resource. The bound button is kept for
 * callers through getPlusOneButton, which returns null until the row is first bound.
 */
package com.tallatix.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.plus.PlusOneButton;
import com.tallatix.R;

public class PlusOnePreference extends Preference {

    private Context context;
    private PlusOneButton plusOneButton;

    public PlusOnePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setLayoutResource(R.layout.view_plus_one);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        plusOneButton = (PlusOneButton) view.findViewById(R.id.plus_one_button);
        plusOneButton.initialize(ActionHelper.buildPlayStoreUrl(context,
                context.getString(R.string.app_package)), 989);
    }

    public PlusOneButton getPlusOneButton() {
        return plusOneButton;
    }
}
