// Stand-in for android-ColorPickerPreference's ColorPickerPreference (colour-picker preference widget, not served): stores an int colour picked from swatches or typed as hex.
package net.margaritov.preference.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * The value is an int colour, persisted with persistInt and handed to the change listener as an
 * Integer. A click opens a dialog with a row of swatches and a hex field (#AARRGGBB when the alpha
 * slider is enabled, otherwise #RRGGBB with the colour kept opaque).
 */
public class ColorPickerPreference extends Preference {

    private static final int[] SWATCHES = {
            0xFF000000, 0xFF424242, 0xFFFFFFFF, 0xFFF44336, 0xFFFF9800, 0xFFFFEB3B,
            0xFF4CAF50, 0xFF009688, 0xFF2196F3, 0xFF3F51B5, 0xFF9C27B0, 0xFFE91E63
    };

    private int value = Color.BLACK;
    private boolean alphaSliderEnabled;

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorPickerPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAlphaSliderEnabled(boolean enable) {
        alphaSliderEnabled = enable;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        String text = a.getString(index);
        if (text != null && text.startsWith("#")) {
            return Color.parseColor(text);
        }
        return a.getInt(index, Color.BLACK);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        value = restoreValue ? getPersistedInt(value) : (Integer) defaultValue;
        if (!restoreValue) {
            persistInt(value);
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ViewGroup widgetFrame = (ViewGroup) view.findViewById(android.R.id.widget_frame);
        if (widgetFrame != null) {
            widgetFrame.removeAllViews();
            widgetFrame.addView(swatch(value));
            widgetFrame.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Offers only twelve fixed swatches and a hex field, whereas the library's ColorPickerDialog
     * gives a saturation/value square and a hue bar, plus an alpha bar when the alpha slider is
     * enabled.
     */
    @Override
    protected void onClick() {
        final EditText hexField = new EditText(getContext());
        hexField.setSingleLine();
        hexField.setText(toHex(value));
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(16), dp(16), 0);
        LinearLayout swatchRow = null;
        for (int i = 0; i < SWATCHES.length; i++) {
            final int color = SWATCHES[i];
            if (i % 6 == 0) {
                swatchRow = new LinearLayout(getContext());
                content.addView(swatchRow);
            }
            View swatch = swatch(color);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hexField.setText(toHex(color));
                }
            });
            swatchRow.addView(swatch);
        }
        content.addView(hexField);

        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setView(content)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int color;
                        try {
                            color = Color.parseColor(hexField.getText().toString().trim());
                        } catch (IllegalArgumentException e) {
                            return; // not a colour: the value stays as it was
                        }
                        if (!alphaSliderEnabled) {
                            color |= 0xFF000000;
                        }
                        if (callChangeListener(color)) {
                            value = color;
                            persistInt(color);
                            notifyChanged();
                        }
                    }
                })
                .show();
    }

    private String toHex(int color) {
        return alphaSliderEnabled ? String.format("#%08X", color) : String.format("#%06X", color & 0xFFFFFF);
    }

    private View swatch(int color) {
        View swatch = new View(getContext());
        swatch.setBackgroundColor(color);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(32), dp(32));
        params.setMargins(dp(4), dp(4), dp(4), dp(4));
        swatch.setLayoutParams(params);
        return swatch;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getContext().getResources().getDisplayMetrics());
    }
}
