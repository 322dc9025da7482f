// Stand-in for Play services' PlusOneButton (Google +1 button widget, not served): a "+1" button that opens the page it was given.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class PlusOneButton extends Button {

    private String url;
    private int activityRequestCode;

    public PlusOneButton(Context context) {
        this(context, null);
    }

    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("+1");
        setEnabled(false);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openPage();
            }
        });
    }

    /** Binds the button to the page to +1; the page's result comes back with activityRequestCode. */
    public void initialize(String url, int activityRequestCode) {
        this.url = url;
        this.activityRequestCode = activityRequestCode;
        setEnabled(url != null);
    }

    private void openPage() {
        // The page is opened in a viewer; the real button gives the +1 through Play services.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            if (getContext() instanceof Activity) {
                ((Activity) getContext()).startActivityForResult(intent, activityRequestCode);
            } else {
                getContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } catch (ActivityNotFoundException e) {
            Log.w("PlusOneButton", "nothing opens " + url, e);
        }
    }
}
