/*
 * Ticker settings screen. onCreate inflates the ticker preferences and wires the background colour
 * picker, the automatic-colour toggle that disables it, the version-dependent heads-up options,
 * and the summary and checkbox bindings. onCreateView shows a floating button that broadcasts a
 * test-notification request, but only while the banner is enabled. onResume re-applies the title
 * and the colour picker's enabled state.
 */
package com.tallatix.ticker;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.tallatix.R;
import com.tallatix.ads.AdMenu;
import com.tallatix.preference.BasePreferenceFragment;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.util.InfoBarUtils;
import com.tallatix.util.Logger;

import net.margaritov.preference.colorpicker.ColorPickerPreference;

public class TickerPreferenceFragment extends BasePreferenceFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		loadPreferences(R.xml.pref_ticker);

		final ColorPickerPreference backgroundPref =
				(ColorPickerPreference) getPreference("pref_ticker_background");
		if (hasPreference("pref_ticker_background")) {
			// newValue goes through its string form and is stored as an int under the same key,
			// with alpha included since the slider is enabled.
			backgroundPref.setAlphaSliderEnabled(true);
			backgroundPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					PreferenceHelper.setInt(context, "pref_ticker_background",
							Integer.parseInt(newValue.toString()));
					return true;
				}
			});
		}

		setOnValueChangeListener("pref_ticker_background_color_auto", new OnValueChangeListener() {
			@Override
			public void onValueChange(Object newValue) {
				// With automatic colour on, the manual picker is greyed out; onResume applies the
				// same rule from the stored value.
				if (newValue.equals(true)) {
					backgroundPref.setEnabled(false);
				} else {
					backgroundPref.setEnabled(true);
				}
			}
		});

		// The plain checkbox applies only on API 21 and 22; on any other version it is removed
		// from the behaviour category.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			bindCheckBoxPreference("pref_ticker_headsup_disable");
		} else {
			Preference headsUpPref = getPreference("pref_ticker_headsup_disable");
			if (headsUpPref != null) {
				PreferenceCategory category =
						(PreferenceCategory) getPreference("pref_ticker_behavior");
				category.removePreference(headsUpPref);
			}
		}

		// Below API 23 the settings-shortcut entry is removed. From API 23 on, clicking it opens
		// the system app-notification list by explicit component name.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			Preference headsUpMPref = getPreference("pref_ticker_headsup_disable_m");
			if (headsUpMPref != null) {
				PreferenceCategory category =
						(PreferenceCategory) getPreference("pref_ticker_behavior");
				category.removePreference(headsUpMPref);
			}
		} else {
			setOnPreferenceClickListener("pref_ticker_headsup_disable_m",
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent();
						intent.setClassName("com.android.settings",
								"com.android.settings.Settings$NotificationAppListActivity");
						// If that component cannot be started, the error is logged and reported
						// and no toast is shown; the click counts as handled either way.
						try {
							startActivity(intent);
							Toast.makeText(context, context.getString(R.string.toast_ticklr_m_message), Toast.LENGTH_LONG).show();
						} catch (Exception e) {
							Logger.error(TickerPreferenceFragment.class.getSimpleName(),
									"Error while trying to open device notification settings", e);
							com.crashlytics.android.Crashlytics.getInstance().core.logException(e);
						}
						return true;
					}
				}
			);
		}

		// Summaries for max lines and speed follow their current values.
		bindPreferenceSummaryToValue("pref_ticker_maxlines");
		bindPreferenceSummaryToValue("pref_ticker_speed");
		bindCheckBoxPreference("pref_ticker_showwhenlocked");
		bindCheckBoxPreference("pref_display_wake");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		setHasOptionsMenu(true);

		FloatingActionButton actionButton = (FloatingActionButton) view
				.findViewById(R.id.button_floating_action);
		actionButton.setVisibility(View.VISIBLE);

		// Hidden when the banner is disabled; onStart likewise skips the info bar in that case.
		if (!PreferenceHelper.getBoolean2(context, "pref_banner_enable")) {
			actionButton.setVisibility(View.GONE);
		}

		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The info-bar key is the class name, matching onStart, so the test hint
				// disappears once the button is used.
				InfoBarUtils.hideInfoBar(TickerPreferenceFragment.this, TickerPreferenceFragment.class.getName());

				Intent intent = new Intent("action_handle_test_notification");
				context.sendBroadcast(intent);
			}
		});
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (PreferenceHelper.getBoolean2(context, "pref_banner_enable")) {
			InfoBarUtils.showInfoBar(getActivity(), TickerPreferenceFragment.class.getName(), getView(),
					getString(R.string.message_notification_test_summary));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
				getString(R.string.section_ticker));
		// Repeats the toggle rule from onCreate, so the picker matches the stored setting each
		// time the screen resumes.
		if (PreferenceHelper.getBoolean2(context, "pref_ticker_background_color_auto")) {
			getPreference("pref_ticker_background").setEnabled(false);
		} else {
			getPreference("pref_ticker_background").setEnabled(true);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		AdMenu.addMenuItem(getActivity(), menu);
	}
}
