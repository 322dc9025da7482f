/*
 * Builds the lock screen settings screen from an XML resource and keeps it in step with values
 * stored through PreferenceHelper. onCreate binds listeners for the fixed entries. The security,
 * weather and shortcut panel sections add or remove child preferences at runtime in their update
 * methods. These update methods run from onResume and again from value listeners, so each must
 * cope with its children already existing or already gone. Clicking the security list starts a
 * confirm activity with request code 2, whose result comes back to onActivityResult; a floating
 * button broadcasts a lock screen test when the flavor or license allows it.
 */
package com.tallatix.lockscreen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.tallatix.AppFlavor;
import com.tallatix.MainActivity;
import com.tallatix.R;
import com.tallatix.ads.AdMenu;
import com.tallatix.billing.LicenseManager;
import com.tallatix.network.NetworkUtils;
import com.tallatix.service.LocationService;
import com.tallatix.system.DeviceHelper;
import com.tallatix.util.InfoBarUtils;
import com.tallatix.util.WeatherService;
import com.tallatix.preference.AppSelectorPreference;
import com.tallatix.preference.AppSelectorPreference.SelectionListener;
import com.tallatix.preference.BasePreferenceFragment;
import com.tallatix.preference.PreferenceHelper;

import zh.wang.android.apis.yweathergetter4a.WeatherInfo;

public class LockscreenPreferenceFragment extends BasePreferenceFragment {

	/**
	 * Binds the fixed preferences once per fragment creation and sets the camera and security
	 * summaries here; the dynamic sections are filled in later by onResume.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		loadPreferencesFromResource(R.xml.pref_lockscreen);
		setupCategory("pref_lockscreen_display");

		bindClickListener("pref_lockscreen_wallpaper2", new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The wallpaper picker is a section of MainActivity, opened by this extra.
				Intent intent = new Intent(context, MainActivity.class);
				intent.putExtra("wallpaper_pick", true);
				startActivity(intent);
				// Returning false leaves any default click handling for this preference in place.
				return false;
			}
		});

		setupPreference("pref_lockscreen_disablecamera");
		setupPreference("pref_lockscreen_swap");
		
		// The cast result is only used inside the hasPreference guard, so a layout without this
		// key skips the whole block.
		final EditTextPreference unlockTextPreference = (EditTextPreference) getPreference("pref_lockscreen_unlock_text");
		if (hasPreference("pref_lockscreen_unlock_text")) {
			unlockTextPreference.setSummary(PreferenceHelper.getString2(context, "pref_lockscreen_unlock_text"));
			unlockTextPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// The listener stores the text itself and mirrors it in the summary; returning
					// true also lets the EditTextPreference apply the new value.
					unlockTextPreference.setSummary(newValue.toString());
					PreferenceHelper.setString(context, "pref_lockscreen_unlock_text", newValue.toString());
					return true;
				}
			});

			unlockTextPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					EditTextPreference editPref = (EditTextPreference) preference;
					// A preference click shows the edit dialog before this listener runs, so the
					// current text is already in the field and is selected here in full for quick
					// replacement.
					editPref.getEditText().setSelection(0, editPref.getText().length());
					return true;
				}
			});
		}
		
		// Weather info
		bindValueListener("pref_lockscreen_weather", new OnValueChangeListener() {
			@Override
			public void onValueChange(Object value) {
				// Toggling weather adds or removes the location and unit entries through
				// updateWeatherPreferences.
				updateWeatherPreferences();
			}
		});

		Preference fullscreenPreference = getPreference("pref_lockscreen_fullscreen_album_art");
		// Before Jelly Bean MR2 the full-screen album art option is dropped from the appearance
		// category instead of being set up.
		if (!DeviceHelper.isJellyBeanMr2OrLater() && hasPreference("appearance"))
			((PreferenceCategory) getPreference("appearance")).removePreference(fullscreenPreference);
		else
			setupPreference("pref_lockscreen_fullscreen_album_art");
		this.setupPreference("pref_lockscreen_hidestatusbar");
		refreshSummary("pref_lockscreen_battery");

		final AppSelectorPreference launch_camera_preference = (AppSelectorPreference) getPreference("pref_lockscreen_camera");
		if (hasPreference("pref_lockscreen_camera")) {
			launch_camera_preference.setShowCameraOption(true);
			// The summary is refreshed after each selection and once right away, so it shows the
			// stored choice when the screen opens.
			launch_camera_preference.setSelectionListener(new SelectionListener() {
				@Override
				public void onSelected() {
					updateCameraSummary();
				}
			});
			updateCameraSummary();
		}

		setupSecurityPreference();

		bindClickListener("pref_lockscreen_system_security", new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Opens the system screen for setting a device password in a new task; if no
				// activity handles it, the catch shows a message and logs the exception instead of
				// crashing.
				Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					startActivity(intent);
					Toast.makeText(context, getString(R.string.toast_system_lockscreen_disable), Toast.LENGTH_LONG).show();
				} catch (ActivityNotFoundException anfe) {
					Toast.makeText(context, "Unable to access the security settings", Toast.LENGTH_LONG).show();
					Crashlytics.getInstance().core.logException(anfe);
				}
				return false;
			}
		});
		
		setupPreference("pref_lockscreen_swiperighttoopen");
		
		bindValueListener("pref_lockscreen_shortcutpanel", new OnValueChangeListener() {
			@Override
			public void onValueChange(Object newValue) {
				updateShortcutPanelPreferences();
			}
		});
		
		bindValueListener("pref_lockscreen_unlocksound", new OnValueChangeListener() {
			@Override
			public void onValueChange(Object newValue) {
				// The disclaimer appears only on the first change of unlock sound, because the
				// flag is set as soon as the dialog is shown, whichever button is pressed later.
				boolean showDisclaimer = !PreferenceHelper.getBooleanOr(context, "flag_unlock_sound_dialog", false);
				if(showDisclaimer) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(getString(R.string.pref_lockscreen_unlocksound_title));
					builder.setMessage(getString(R.string.pref_lockscreen_unlocksound_disclaimer));
					builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							try{
								// OK sends the user to the system sound settings; request code 0
								// is not handled in onActivityResult.
								startActivityForResult(new Intent(Settings.ACTION_SOUND_SETTINGS), 0);
							} catch(ActivityNotFoundException anfe) {
								Crashlytics.getInstance().core.logException(anfe);
								Toast.makeText(context, "Unable to access the sound settings", Toast.LENGTH_LONG).show();
							}
						}
					});
					builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.show();
					PreferenceHelper.setBoolean(context, "flag_unlock_sound_dialog", true);
				}
			}
		});
	}

	/**
	 * Binds the security list twice: a click listener that asks the user to confirm the current
	 * PIN or pattern before any change, and a change listener that starts setup for the newly
	 * chosen mode.
	 */
	private void setupSecurityPreference() {
		ListPreference enableAuthPreference = (ListPreference) getPreference("pref_lockscreen_security");
		if (hasPreference("pref_lockscreen_security")) {
			enableAuthPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// A preference click opens the list dialog before this listener runs, so the
					// confirm activity starts on top of it. With neither "pin" nor "pattern"
					// stored, nothing is started and the list opens directly. The result arrives
					// in onActivityResult under request code 2.
					if (PreferenceHelper.getString2(context, "pref_lockscreen_security").equals("pattern")) {
						Intent intent = new Intent(context, PatternSetActivity.class);
						intent.putExtra("confirm", true);
						startActivityForResult(intent, 2);
					} else if (PreferenceHelper.getString2(context, "pref_lockscreen_security").equals("pin")) {
						Intent intent = new Intent(context, PINSetActivity.class);
						intent.putExtra("confirm", true);
						startActivityForResult(intent, 2);
					}
					return true;
				}

			});
		}

		if (hasPreference("pref_lockscreen_security")) {
			ListPreference securityPreference = (ListPreference) getPreference("pref_lockscreen_security");
			if (securityPreference != null) {
				CharSequence securityEntryValue = securityPreference.getEntry();
				securityPreference.setSummary(securityEntryValue);
				securityPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						// The summary is looked up from newValue, because getEntry still reflects
						// the old value while this callback runs.
						preference.setSummary(getEntrySummary((ListPreference) preference, newValue.toString()));
						// Picking one mode clears the secret of the other mode; picking anything
						// else clears both. The setup activities are started without a request
						// code, so nothing here waits for them.
						if (newValue.toString().equals("pin")) {
							Intent intent = new Intent(context, PINSetActivity.class);
							startActivity(intent);
							PreferenceHelper.setString(context, "security_pattern", "");
						} else if (newValue.toString().equals("pattern")) {
							Intent intent = new Intent(context, PatternSetActivity.class);
							startActivity(intent);
							PreferenceHelper.setString(context, "security_pin", "");
						} else {
							PreferenceHelper.setString(context, "security_pin", "");
							PreferenceHelper.setString(context, "security_pattern", "");
						}
						// The stored mode is written as "none" for every choice, and
						// updateSecurityPreferences then loads that stored value back into the
						// list and its summary; returning true lets the ListPreference apply
						// newValue itself after this callback.
						PreferenceHelper.setString(context, "pref_lockscreen_security", "none");
						updateSecurityPreferences();
						return true;
					}
				});
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 2 comes only from the security list click. A missing intent or a false
		// "confirmed" extra cancels the list dialog opened by that click, so no new mode is picked
		// from it.
		if (requestCode == 2) {
			if (intent == null || !intent.getBooleanExtra("confirmed", false)) {
				ListPreference securityPreference = (ListPreference) getPreference("pref_lockscreen_security");
				Dialog dialog = securityPreference.getDialog();
				dialog.cancel();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	/**
	 * Shows the chosen camera target in the summary. The stored default "camera" maps to a fixed
	 * string; anything else is treated as a package name and replaced by its application label. A
	 * package that is not installed leaves info null, so the summary becomes "" rather than an
	 * exception being thrown.
	 */
	private void updateCameraSummary() {
		AppSelectorPreference launch_camera_preference = (AppSelectorPreference) getPreference("pref_lockscreen_camera");
		if (hasPreference("pref_lockscreen_camera")) {
			SharedPreferences prefs = AppFlavor.getPreferences(context);
			String camera = prefs.getString("pref_lockscreen_camera", "camera");
			String summary;
			if (camera.equals("camera")) {
				summary = context.getString(R.string.lockscreen_camera);
			} else {
				PackageManager pm = context.getPackageManager();
				ApplicationInfo info = null;
				try {
					info = pm.getApplicationInfo(camera, 0);
				} catch (NameNotFoundException e) {
				}
				String appName = info != null ? (String) pm.getApplicationLabel(info) : "";
				summary = appName;
			}
			launch_camera_preference.setSummary(summary);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Initialize fragment view
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		
		// Add menu to fragment
		setHasOptionsMenu(true);

		FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.button_floating_action);
		// Show floating action button
		fab.setVisibility(View.VISIBLE);
		// Set floating action button listener
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every tap first hides this screen's info bar, even when the test broadcast below
				// is not sent.
				InfoBarUtils.hideInfoBar(LockscreenPreferenceFragment.this, "infobar_fragment_lockscreen_preferences");

				// The test broadcast is sent for beta builds, for billing type 1, or for billing
				// type 2 only when LicenseManager reports a license; in all other cases the tap
				// only hides the info bar.
				if (AppFlavor.isBeta(context) || AppFlavor.getBillingType(context) == 1
						|| (AppFlavor.getBillingType(context) == 2 && LicenseManager.isLicensed((Context) context))) {
					Intent intent = new Intent("action_test_lockscreen");
					context.sendBroadcast(intent);
				}

			}
		});

		return rootView;
	}

	/**
	 * Reloads the security list from storage and keeps the pattern visibility checkbox present
	 * only while the stored mode is "pattern". The checkbox is created on demand with its stored
	 * checked state and removed when another mode is stored, so repeated calls do not duplicate
	 * it.
	 */
	private void updateSecurityPreferences() {
		if (hasPreference("pref_lockscreen_security")) {
			ListPreference listPreference = (ListPreference) getPreference("pref_lockscreen_security");
			if (listPreference != null) {
				listPreference.setValue(PreferenceHelper.getString2(context, "pref_lockscreen_security"));
				listPreference.setSummary(listPreference.getEntry());
			}
		}
		String securitySelection = PreferenceHelper.getString2(context, "pref_lockscreen_security");
		PreferenceCategory securityCat = (PreferenceCategory) getPreference("lockscreen_security");
		if (!securitySelection.equals("pattern")) {
			Preference visibilityPreference = getPreference("pref_lockscreen_pattern_visible");
			if (visibilityPreference != null)
				securityCat.removePreference(visibilityPreference);
		} else {
			if (getPreference("pref_lockscreen_pattern_visible") == null) {
				CheckBoxPreference visibilityPreference = new CheckBoxPreference(context);
				visibilityPreference.setTitle(getString(R.string.pref_lockscreen_pattern_visible_title));
				visibilityPreference.setKey("pref_lockscreen_pattern_visible");
				visibilityPreference.setChecked(PreferenceHelper.getBoolean2(context, "pref_lockscreen_pattern_visible"));
				securityCat.addPreference(visibilityPreference);
			}
			// Runs on every call in pattern mode, whether the checkbox was just created or already
			// existed, so the current instance is always set up.
			setupPreference("pref_lockscreen_pattern_visible");
		}
	}
	
	/**
	 * Shared error dialog for a missing network connection and for a failed location lookup; OK
	 * only dismisses it.
	 */
	private void showWeatherLocationError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getString(R.string.pref_lockscreen_weather_location_error_title));
		builder.setMessage(getString(R.string.pref_lockscreen_weather_location_error_message));
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Mirrors the weather switch. While it is on, this ensures the location and unit entries exist
	 * in the weather category, creating them on demand; when it is off, both are removed.
	 * Listeners on the location entry are set again on each enabled call, replacing earlier ones
	 * on the same instance.
	 */
	private void updateWeatherPreferences() {
	    if (hasPreference("pref_lockscreen_weather")) {
	        CheckBoxPreference weatherPreference = (CheckBoxPreference) getPreference("pref_lockscreen_weather");
	        if (weatherPreference != null) {
	            weatherPreference.setChecked(PreferenceHelper.getBoolean2(context, "pref_lockscreen_weather"));
	        }
	    }
	    
	    PreferenceCategory weatherCategory = (PreferenceCategory) getPreference("weather");	    
	    
	    if (PreferenceHelper.getBoolean2(context, "pref_lockscreen_weather")) {
	        // Add preference for weather location
	        if (getPreference("pref_lockscreen_weather_location") == null) {
	            EditTextPreference locationPreference = new EditTextPreference(context);
	            locationPreference.setTitle(getString(R.string.pref_lockscreen_weather_location_title));
	            locationPreference.setDialogTitle(getString(R.string.pref_lockscreen_weather_location_title));
	            locationPreference.setKey("pref_lockscreen_weather_location");
	            weatherCategory.addPreference(locationPreference);
	        }	        
	        
	        // Add unit of measurement preference
	        if (getPreference("pref_lockscreen_weatherunit") == null) {
	            ListPreference unitPreference = new ListPreference(context);
	            unitPreference.setDialogTitle(getString(R.string.pref_lockscreen_weatherunit_title));
	            // The default comes from a string resource, while entries and values come from two
	            // separate arrays that ListPreference pairs by index.
	            unitPreference.setDefaultValue(getString(R.string.pref_lockscreen_weatherunit_default));
	            unitPreference.setEntries(R.array.pref_lockscreen_weatherunit_array);
	            unitPreference.setEntryValues(R.array.lockscreen_weatherunit_values);
	            unitPreference.setKey("pref_lockscreen_weatherunit");
	            unitPreference.setTitle(context.getString(R.string.pref_lockscreen_weatherunit_title));
	            unitPreference.setDialogTitle(context.getString(R.string.pref_lockscreen_weatherunit_title));
	            weatherCategory.addPreference(unitPreference);
	        }	        
	        
	        // Add weather location name to summary
	        String summary = PreferenceHelper.getStringOr(context, "weather_result_location_name", null);
	        if (hasPreference("pref_lockscreen_weather_location") && summary != null) {
                getPreference("pref_lockscreen_weather_location").setSummary(summary);
            }
	        
	        // Add value change listener of weather location for applying the weather preference
	        if (hasPreference("pref_lockscreen_weather_location")) {
	        	final EditTextPreference locationPreference = (EditTextPreference) getPreference("pref_lockscreen_weather_location");
	    		locationPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
	    			@Override
	    			public boolean onPreferenceChange(Preference preference, Object value) {
	    			    // An empty entry is stored as null instead of an empty string.
	    			    if (TextUtils.isEmpty(String.valueOf(value))) {
	    			    	PreferenceHelper.setString(context, "pref_lockscreen_weather_location", null);
	    			    } else {
	    			    	PreferenceHelper.setString(context, "pref_lockscreen_weather_location", String.valueOf(value));
	    			    }
	    			    
	    			    // Checks run in order: no network shows the error dialog; missing location
	    			    // permission asks MainActivity for it, but only when MainActivity is the
	    			    // host; a fetch starts only when both checks pass.
	    			    if(!NetworkUtils.isConnected(context)) {
                            showWeatherLocationError();
                        } else if(!LocationService.hasLocationPermission(context)) {
                            if (getActivity() != null && (getActivity() instanceof MainActivity)) {
                                ((MainActivity) getActivity()).requestLocationPermission();
                        	}
	    			    } else {
	    			
                        	final WeatherService weatherService = WeatherService.getInstance();
                            if (weatherService != null) {
                            	// Show progress dialog for weather location progress
                            	final ProgressDialog dialog = new ProgressDialog(context);
        	    			    dialog.setMessage(getString(R.string.pref_lockscreen_weather_location_progress));
        	    			    dialog.show();
        	    			    
        	    			    // Fetch the weather and show the resolved location in the summary
	                            weatherService.fetchWeather(context, new WeatherService.WeatherListener() {
                                    @Override
                                    public void onWeatherInfo(WeatherInfo info) {
                                        // A null result clears the summary and shows the error.
                                        // Otherwise the summary lists city, region and country and
                                        // drops an empty region: city "Oslo", region "" and
                                        // country "Norway" give "Oslo, Norway". The service is
                                        // stopped after either outcome.
                                        if (info == null) {
                                        	locationPreference.setSummary(null);
                                    	    dialog.dismiss();
                                            showWeatherLocationError();
                                        } else {
                                        	String infoText;
                                        	if(TextUtils.isEmpty(info.getLocationRegion())) {
                                        		infoText = info.getLocationCity() + ", " + info.getLocationCountry();
                                        	} else {
                                        		infoText = info.getLocationCity() + ", " + info.getLocationRegion() + ", " + info.getLocationCountry();
                                        	}
                                        	locationPreference.setSummary(infoText);
                                    	    dialog.dismiss();
                                        }
                                        weatherService.stop(context);
                                    }
	                            });
	                            
	                            // Send intent to update weather
	    	    			    Intent intent = new Intent("com.tallatix.UPDATE_WEATHER");
	    	    			    // Sent right after the fetch starts, without waiting for its
	    	    			    // callback, and only when a WeatherService instance exists.
	    	    			    context.sendBroadcast(intent);
                            }
    	    			}
    			        // Returning true lets the EditTextPreference keep the typed text as its
    			        // value, even when the fetch is skipped or fails.
    			        return true;
	    			}
                });
	    		
	    		locationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						EditTextPreference editPref = (EditTextPreference) preference;
						// The field is filled after the dialog binds its own text, so it shows the
						// last resolved location name, fully selected, rather than the typed
						// query; with no stored name it starts empty and shows the hint.
						String summary = PreferenceHelper.getStringOr(context, "weather_result_location_name", "");
						editPref.getEditText().setText(summary);
						editPref.getEditText().setSelection(0, summary.length());
						editPref.getEditText().setHint(getString(R.string.pref_lockscreen_weather_location_hint));
						return true;
					}
                });
	        }
	
	        // Refreshed on every enabled call, including right after the unit entry is created.
	        refreshSummary("pref_lockscreen_weatherunit");
	    } else {
	        // Get weather preferences
	        Preference locationPreference = getPreference("pref_lockscreen_weather_location");
	        // The null checks let this branch run even when the entries were never added.
	        Preference unitPreference = getPreference("pref_lockscreen_weatherunit");
	        
	        // Remove preferences from category
	        if (locationPreference != null)
	    	    weatherCategory.removePreference(locationPreference);
	        if (unitPreference != null)
	    	    weatherCategory.removePreference(unitPreference);
	    }
	}

    /**
     * Same add-or-remove approach for the shortcut panel. While the panel switch is on, a shortcut
     * count list (default "5") and a page count list (default "3") are each created once and
     * added; when it is off they are removed. Nothing happens when the category key is absent.
     */
    private void updateShortcutPanelPreferences() {
        if (hasPreference("pref_lockscreen_shortcutpanel")) {
            CheckBoxPreference shortcutPanelPreference = (CheckBoxPreference) getPreference("pref_lockscreen_shortcutpanel");
            if (shortcutPanelPreference != null) {
                shortcutPanelPreference.setChecked(PreferenceHelper.getBoolean2(context, "pref_lockscreen_shortcutpanel"));
            }
        }
		PreferenceCategory shortcutPanelCategory = (PreferenceCategory) getPreference("lockscreen_shortcut_panel_category");
		if(shortcutPanelCategory != null) {
	        if (PreferenceHelper.getBoolean2(context, "pref_lockscreen_shortcutpanel")) {
	        	// Add shortcuts count
	        	if (getPreference("pref_lockscreen_shortcuts_count") == null) {
		        	ListPreference shortcutsCount = new ListPreference(context);
		            shortcutsCount.setDefaultValue("5");
		            // Entries and values share one array, so the displayed text equals the stored
		            // value.
		            shortcutsCount.setEntries(R.array.pref_lockscreen_shortcuts_count_values);
		            shortcutsCount.setEntryValues(R.array.pref_lockscreen_shortcuts_count_values);
		            shortcutsCount.setKey("pref_lockscreen_shortcuts_count");
		            shortcutsCount.setTitle(getString(R.string.pref_lockscreen_shortcuts_count_title));
		            shortcutsCount.setDialogTitle(getString(R.string.pref_lockscreen_shortcuts_count_title));
	        		shortcutPanelCategory.addPreference(shortcutsCount);
					// applyDefaultValue is called only when hasPreference reports false for the
					// key just added.
					if (!hasPreference("pref_lockscreen_shortcuts_count")) {
						applyDefaultValue(context, shortcutsCount);
					}
	        	}
	        	
	        	// Add shortcut pages count
	        	if (getPreference("pref_lockscreen_shortcuts_pages") == null) {
		        	ListPreference shortcutsPages = new ListPreference(context);
		            shortcutsPages.setDefaultValue("3");
		            shortcutsPages.setEntries(R.array.pref_lockscreen_shortcuts_pages_values);
		            shortcutsPages.setEntryValues(R.array.pref_lockscreen_shortcuts_pages_values);
		            shortcutsPages.setKey("pref_lockscreen_shortcuts_pages");
		            shortcutsPages.setDialogTitle(getString(R.string.pref_lockscreen_shortcuts_pages_title));
		            shortcutsPages.setTitle(getString(R.string.pref_lockscreen_shortcuts_pages_title));
	        		shortcutPanelCategory.addPreference(shortcutsPages);
	        		if (!hasPreference("pref_lockscreen_shortcuts_pages")) {
						applyDefaultValue(context, shortcutsPages);
					}
	        	}
	        } else {
	        	// Get preferences
	            Preference shortcutsCountPreference = getPreference("pref_lockscreen_shortcuts_count");
	            Preference shortcutsPagesPreference = getPreference("pref_lockscreen_shortcuts_pages");
	
	            // Remove preferences from category
	            if (shortcutsCountPreference != null)
	            	shortcutPanelCategory.removePreference(shortcutsCountPreference);
	            if (shortcutsPagesPreference != null)
	            	shortcutPanelCategory.removePreference(shortcutsPagesPreference);
		    }
	        // Both summaries are refreshed whether the entries were just added or just removed.
	        refreshSummary("pref_lockscreen_shortcuts_count");
	        refreshSummary("pref_lockscreen_shortcuts_pages");
		}
    }

	@Override
	public void onResume() {
		super.onResume();
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.section_lockscreen));
		// The dynamic sections are rebuilt on every resume, so values written while another
		// activity was in front, such as the PIN or pattern setup screens, show up when the user
		// returns.
		updateSecurityPreferences();
		updateWeatherPreferences();
		updateShortcutPanelPreferences();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Add the ad menu item
		AdMenu.addMenuItem(getActivity(), menu);
	}
}
