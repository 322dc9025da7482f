package com.tallatix.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A lockscreen shortcut: the app icon with a notification count badge at its top right corner.
 */
public class AppShortcutView extends FrameLayout {

    private final ImageView icon;
    private final TextView countView;

    public AppShortcutView(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        // Casts truncate: at density 1.5, size is 72 px and badge is 27 px.
        int size = (int) (48 * density);
        int badge = (int) (18 * density);

        icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LayoutParams iconParams = new LayoutParams(size, size, Gravity.CENTER);
        // A margin of half the badge on every side leaves room for the badge at the top right
        // corner without covering the whole icon.
        iconParams.setMargins(badge / 2, badge / 2, badge / 2, badge / 2);
        addView(icon, iconParams);

        countView = new TextView(context);
        countView.setTextColor(Color.WHITE);
        countView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        countView.setGravity(Gravity.CENTER);
        countView.setMinWidth(badge);
        countView.setMinHeight(badge);
        // Hidden until setCount receives a positive count.
        countView.setVisibility(View.GONE);
        addView(countView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
    }

    public ImageView getIcon() {
        return icon;
    }

    public View getCountView() {
        return countView;
    }

    /** The badge shows the count, and is hidden while there is none. */
    public void setCount(int count) {
        countView.setText(String.valueOf(count));
        // The text is set even when the badge is hidden, so a zero or negative count stays in the
        // view.
        countView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /** A dimmed shortcut is drawn faded, while another shortcut is being pressed. */
    public void setDimmed(boolean dimmed) {
        // Only the icon fades; the badge keeps full opacity.
        icon.setAlpha(dimmed ? 0.3f : 1f);
    }
}
