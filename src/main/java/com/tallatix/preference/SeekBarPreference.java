package com.tallatix.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.tallatix.R;

/**
 * An int preference chosen on a SeekBar from 0 to android:max (100 when absent), for example
 * pref_banner_maxheight in percent of the screen height. Like the other preferences of this
 * package it reads and stores its value through PreferenceHelper, after the change listener
 * accepted it.
 */
public class SeekBarPreference extends Preference {

	private final int max;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The bound comes from android:max in the android namespace of the preference XML. Without
		// it, the bar runs from 0 to 100.
		max = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
		setLayoutResource(R.layout.preference_seekbar);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekbar);
		// The max is set before the progress so that a stored value above 100 is not clamped to
		// the bar's default range.
		seekBar.setMax(max);
		// The bar is read from storage on every bind. Nothing is stored while dragging, only when
		// the touch ends.
		seekBar.setProgress(PreferenceHelper.getInt2(getContext(), getKey()));
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			// The value is taken when the finger lifts; a refused value moves the bar back.
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (callChangeListener(seekBar.getProgress())) {
					PreferenceHelper.setInt(getContext(), getKey(), seekBar.getProgress());
				} else {
					seekBar.setProgress(PreferenceHelper.getInt2(getContext(), getKey()));
				}
			}
		});
	}
}
