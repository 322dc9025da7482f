/*
 * Wraps a pattern view and checks each completed pattern against stored state, either to unlock or
 * to walk through a change-pattern flow. Each drawn pattern is turned into a string and passed to
 * verifyPattern. That method compares it with validPattern or confirmedPattern, depending on
 * editMode and on which of those strings are empty. On success it notifies the
 * OnValidPatternListener and clears the drawing; in edit mode the confirmed pattern is also
 * written to the "security_pattern" preference.
 */
package com.tallatix.lockscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallatix.AppFlavor;
import com.tallatix.R;
import com.tallatix.preference.PreferenceHelper;

import java.util.List;

public class LockPatternScreenView extends LinearLayout {

    private LockPatternView lockPatternView;
    private Context context;
    private boolean editMode = false;
    /**
     * Outside edit mode this is the pattern to match. In edit mode it is the old pattern to
     * verify, and empty means no old pattern needs checking.
     */
    private String validPattern = "";
    private String inputPattern = "";
    /**
     * Empty until a new pattern has been drawn once in edit mode; once set, the next drawing must
     * equal it to be saved.
     */
    private String confirmedPattern = "";
    private OnValidPatternListener validPatternListener;

    public interface OnValidPatternListener {
        void onValidPattern();
    }

    public void setValidPattern(String pattern) {
        this.validPattern = pattern;
    }

    public void setOnValidPatternListener(OnValidPatternListener validPatternListener) {
        this.validPatternListener = validPatternListener;
    }

    private void onPatternMismatch() {

    }

    private void resetPatternView() {
        lockPatternView.clearPattern();
    }

    public LockPatternView getLockPatternView() {
        return lockPatternView;
    }

    public LockPatternScreenView(Context context) {
        this(context, null);
    }

    public LockPatternScreenView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LockPatternScreenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_patternview, this);

        lockPatternView = (LockPatternView) findViewById(R.id.lockPatternView);
        // Haptic feedback follows the "pref_sound_vibrate_haptic" preference, which is read once
        // when the view is built.
        lockPatternView.setTactileFeedbackEnabled(PreferenceHelper.getBoolean2(context, "pref_sound_vibrate_haptic"));
        lockPatternView.setOnPatternListener(new LockPatternView.OnPatternListener() {

            @Override
            public void onPatternStart() {

            }

            @Override
            public void onPatternCleared() {

            }

            @Override
            public void onPatternDetected(List<LockPatternView.Cell> pattern) {
                inputPattern = LockPatternView.patternToString(pattern);
                verifyPattern();
            }

            @Override
            public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

            }

        });
    }

    /**
     * Edit-mode example with validPattern set to the old pattern P and a new pattern Q. Drawing P
     * clears validPattern and asks for a new pattern. Drawing Q fills validPattern and
     * confirmedPattern and asks for confirmation. Drawing Q again saves it and notifies the
     * listener. With validPattern empty, the first step is skipped. A mismatch at any step leaves
     * the state unchanged, so the same step is retried.
     */
    private void verifyPattern() {
        if (editMode) {
            if (!confirmedPattern.isEmpty()) {
                if (confirmedPattern.equals(inputPattern)) {
                    PreferenceHelper.setString(context, "security_pattern", inputPattern);
                    if (validPatternListener != null) validPatternListener.onValidPattern();
                    resetPatternView();
                } else {
                    onPatternMismatch();
                }
            } else if (!validPattern.isEmpty()) {
                if (validPattern.equals(inputPattern)) {
                    TextView txt = (TextView) findViewById(R.id.patternViewText);
                    txt.setText(context.getString(R.string.lockscreen_security_pattern_new));
                    validPattern = "";
                    resetPatternView();
                } else {
                    onPatternMismatch();
                }
            } else {
                validPattern = inputPattern;
                confirmedPattern = inputPattern;
                TextView txt = (TextView) findViewById(R.id.patternViewText);
                txt.setText(context.getString(R.string.lockscreen_security_pattern_confirm));
                resetPatternView();
            }
        } else {
            if (inputPattern.equals(validPattern)) {
                if (validPatternListener != null) validPatternListener.onValidPattern();
                resetPatternView();
            } else {
                onPatternMismatch();
            }
        }
    }

    /**
     * Only chooses the prompt text. The old-pattern check in verifyPattern depends on
     * setValidPattern having been called, not on the preference read here.
     */
    public void setEditMode(boolean b) {
        editMode = b;
        if (editMode) {
            if (!AppFlavor.getPreferences(context).getString("security_pattern", "").isEmpty()) {
                TextView txt = (TextView) findViewById(R.id.patternViewText);
                txt.setText(context.getString(R.string.lockscreen_security_pattern_previous));
            } else {
                TextView txt = (TextView) findViewById(R.id.patternViewText);
                txt.setText(context.getString(R.string.lockscreen_security_pattern_new));
            }
        } else {
            TextView txt = (TextView) findViewById(R.id.patternViewText);
            txt.setText(context.getString(R.string.lockscreen_security_pattern_enter));
        }
    }

}
