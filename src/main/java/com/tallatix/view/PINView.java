/*
 * A four-digit PIN keypad. Ten digit views add to enteredPin and a backspace trims it, while dots
 * 1–4 fade in and out to show its length; the fourth digit calls verifyPin. Outside edit mode the
 * entry is checked against the code from setValidCode: a match calls the listener, and a mismatch
 * shakes the dots and resets. In edit mode, validCode and newPin hold the stage. Any existing code
 * must be entered first, which clears validCode. Then a new code is taken into both fields, and a
 * matching second entry is saved to the "security_pin" preference and reported to the listener.
 * setEditMode only sets the prompt, so setValidCode must be called for an existing code to be
 * checked.
 */
package com.tallatix.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallatix.AppFlavor;
import com.tallatix.R;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.util.AbstractAnimationListener;

public class PINView extends LinearLayout {
    private Context context;
    private PinValidListener validCodeListener;
    /**
     * Empty means no code is set; in edit mode it means there is no old code left to check.
     */
    private String validCode = "";
    private String enteredPin = "";
    /**
     * Not empty only while a new code waits for its confirming entry.
     */
    private String newPin = "";
    private boolean editMode = false;

    public PINView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        View view = LayoutInflater.from(context).inflate(R.layout.view_pinview, this);

        // Digit views are found by the resource names pin_0 to pin_9, and each click handler
        // captures its own final copy of the digit.
        for (int i = 0; i <= 9; i++) {
            final int value = i;
            TextView textView = (TextView) view
                    .findViewById(context.getResources().getIdentifier("pin_" + i, "id", context.getPackageName()));
            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Digits after the fourth are ignored, and verifyPin runs just as the length
                    // reaches 4; entering 1, 2, 3, 4 shows dots 1 to 4 and then checks "1234".
                    if (enteredPin.length() < 4) {
                        enteredPin += String.valueOf(value);
                        showDot(enteredPin.length());

                        if (enteredPin.length() == 4) {
                            verifyPin();
                        }
                    }
                }
            });
        }

        ImageView backspace = (ImageView) findViewById(R.id.backspace);
        backspace.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (enteredPin.length() > 0) {
                    // The dot is hidden before trimming, so its number matches the digit being
                    // removed: "123" hides dot_3 and then becomes "12".
                    hideDot(enteredPin.length());

                    enteredPin = enteredPin.substring(0, enteredPin.length() - 1);
                }
            }

        });
    }

    public PINView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PINView(Context context) {
        this(context, null);
    }

    public void setValidCode(String value) {
        // Rejects null, the wrong length or non-digits with IllegalArgumentException, for example
        // "123" or "12a4".
        if (value == null || value.isEmpty() || value.length() != 4 || !TextUtils.isDigitsOnly(value)) {
            throw new IllegalArgumentException("Code must be 4 digits");
        } else {
            validCode = value;
        }
    }

    private void verifyPin() {
        if (editMode) {
            if (!newPin.isEmpty()) {
                if (newPin.equals(enteredPin)) {
                    PreferenceHelper.setString(context, "security_pin", enteredPin);
                    // Cleared so that a later edit asks for this code before a new one.
                    newPin = "";
                    if (validCodeListener != null)
                        validCodeListener.onValidCode();
                    reset();
                } else {
                    shakeDots();
                }
            } else if (!validCode.isEmpty()) {
                if (validCode.equals(enteredPin)) {
                    TextView textView = (TextView) findViewById(R.id.pinViewText);
                    textView.setText(context.getString(R.string.lockscreen_security_pin_new));
                    // With validCode cleared, the next four-digit entry reaches the final branch,
                    // which takes it as the new code.
                    validCode = "";
                    reset();
                } else {
                    // Shake dots
                    shakeDots();
                }
            } else {
                // The new code goes into both fields, and a non-empty newPin makes the next entry
                // the confirmation check.
                validCode = enteredPin;
                newPin = enteredPin;
                TextView textView = (TextView) findViewById(R.id.pinViewText);
                textView.setText(context.getString(R.string.lockscreen_security_pin_confirm));
                reset();
            }
        } else {
            if (enteredPin.equals(validCode)) {
                if (validCodeListener != null) {
                    validCodeListener.onValidCode();
                    reset();
                }
            } else {
                shakeDots();
            }
        }
    }

    private void shakeDots() {
        final LinearLayout dotLayout = (LinearLayout) findViewById(R.id.dot_layout);
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.pinview_dots_shake);
        // Fixes the shake at 500 ms whatever the resource sets; the end callback resets, so a
        // wrong entry always ends with an empty PIN.
        animation.setDuration(500);
        animation.setAnimationListener(new AbstractAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                reset();
            }
        });
        dotLayout.startAnimation(animation);
    }

    private void showDot(int pos) {
        // pos 1–4 is mapped to the views dot_1 to dot_4 by resource name.
        final ImageView dot = (ImageView) findViewById(context.getResources().getIdentifier("dot_" + pos,
                "id", context.getPackageName()));
        dot.setVisibility(View.VISIBLE);
        AlphaAnimation anim = new AlphaAnimation(0, 1);
        anim.setDuration(250);
        dot.startAnimation(anim);
    }

    private void hideDot(int pos) {
        final ImageView dot = (ImageView) findViewById(context.getResources().getIdentifier("dot_" + pos,
                "id", context.getPackageName()));
        AlphaAnimation anim = new AlphaAnimation(1, 0);
        anim.setDuration(250);
        anim.setAnimationListener(new AbstractAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // INVISIBLE rather than GONE keeps the dot's space, so the row does not shift as
                // digits are removed.
                dot.setVisibility(View.INVISIBLE);
            }
        });
        dot.startAnimation(anim);
    }

    /**
     * Clears the entry and fades out all four dots, including dots already hidden.
     */
    public void reset() {
        enteredPin = "";
        // Hide all the dots
        hideDot(1);
        hideDot(2);
        hideDot(3);
        hideDot(4);
    }

    public PinValidListener getOnValidCodeListener() {
        return validCodeListener;
    }

    public void setOnValidCodeListener(PinValidListener validCodeListener) {
        this.validCodeListener = validCodeListener;
    }

    public void setEditMode(boolean enabled) {
        editMode = enabled;
        if (editMode) {
            SharedPreferences prefs = AppFlavor.getPreferences(context);
            // The prompt depends on whether a PIN is already stored; an absent preference reads as
            // an empty string.
            if (!prefs.getString("security_pin", "").isEmpty()) {
                TextView textView = (TextView) findViewById(R.id.pinViewText);
                textView.setText(context.getString(R.string.lockscreen_security_pin_previous));
            } else {
                TextView textView = (TextView) findViewById(R.id.pinViewText);
                textView.setText(context.getString(R.string.lockscreen_security_pin_new));
            }
        } else {
            TextView textView = (TextView) findViewById(R.id.pinViewText);
            textView.setText(context.getString(R.string.lockscreen_security_pin_enter));
        }
    }

    public interface PinValidListener {
        void onValidCode();
    }
}
