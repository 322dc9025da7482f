package com.tallatix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallatix.R;

/**
 * One action button of a banner's action row: an icon (R.id.icon) next to a title (R.id.title).
 */
public class BannerActionView extends LinearLayout {

    private final ImageView iconView;
    private final TextView titleView;

    public BannerActionView(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        // Sizes are in dp scaled by density; at density 2 the button gets 16 px of padding on
        // every side and the title 8 px on each side.
        int padding = (int) (8 * density);
        setGravity(Gravity.CENTER);
        setPadding(padding, padding, padding, padding);

        iconView = new ImageView(context);
        // The ids let other code look up the children by R.id.icon and R.id.title.
        iconView.setId(R.id.icon);
        addView(iconView, new LayoutParams((int) (24 * density), (int) (24 * density)));

        titleView = new TextView(context);
        titleView.setId(R.id.title);
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        titleView.setPadding(padding / 2, 0, padding / 2, 0);
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setIcon(Drawable icon) {
        iconView.setImageDrawable(icon);
    }

    public void setTextColor(int color) {
        titleView.setTextColor(color);
    }
}
