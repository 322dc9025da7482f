/*
 * Builds the notification settings screen from an XML resource and wires listeners that write
 * changed values through PreferenceHelper. Settings the running Android version can't use are
 * removed from their category. Two dependent settings are added or removed to follow toggles:
 * clear-on-unlock follows the grouping toggle, and the banner timeout follows the banner toggle.
 * This happens both when a toggle changes and again in onResume. A floating button sends a
 * broadcast that asks for a test notification, and it is shown only while banners are enabled.
 */
package com.tallatix.notification;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tallatix.AppFlavor;
import com.tallatix.R;
import com.tallatix.ads.AdMenu;
import com.tallatix.preference.BannerPreferenceActivity;
import com.tallatix.preference.BasePreferenceFragment;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.preference.SeekBarPreference;
import com.tallatix.system.DeviceHelper;
import com.tallatix.util.InfoBarUtils;

import net.margaritov.preference.colorpicker.ColorPickerPreference;

public class NotificationPreferencesFragment extends BasePreferenceFragment
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    addPreferencesFromResource(R.xml.pref_notification);

	    //Preference banner display mode
        listenForValue("pref_banner_enable", new OnValueChangeListener() {
            @Override
            public void onValueChanged(Object newValue) {
                // The dependent timeout setting is updated before the button's visibility.
                // getView() is null until onCreateView has run, so the button is touched only once
                // a view exists.
                updateBannerPreferences();
                // The test button follows the setting, as onCreateView set it.
                if (getView() != null) {
                    // newValue is cast to Boolean, so this listener relies on the key belonging to
                    // a checkbox.
                    getView().findViewById(R.id.button_floating_action).setVisibility((Boolean) newValue ? View.VISIBLE : View.GONE);
                }
            }
        });

        //Preference notification mode
        listenForValueChange("pref_notification_mode", new OnValueChangeListener()
        {
            @Override
            public void onValueChanged(Object newValue)
            {
                //No action needed
            }
        });

        // A theme choice is written under both the main and the lockscreen theme keys, so the
        // lockscreen follows the main theme. The summary shows the label of the chosen entry, not
        // its stored value.
        if (hasPreference("pref_theme2")) {
            ListPreference themePref = (ListPreference) findPreference("pref_theme2");
            if (themePref != null) {
                themePref.setSummary(themePref.getEntry());
                themePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newThemeSummary) {
                        PreferenceHelper.setString(context, "pref_theme2", newThemeSummary.toString());
                        PreferenceHelper.setString(context, "pref_lockscreen_theme", newThemeSummary.toString());
                        preference.setSummary(getEntrySummary((ListPreference) preference, newThemeSummary.toString()));

                        // Returning true lets the preference keep the new value as well.
                        return true;
                    }
                });
            }
        }

	    //Banner background color
	    final ColorPickerPreference backgroundColorPreference = (ColorPickerPreference) findPreference("pref_banner_background_color");

        if (hasPreference("pref_banner_background_color")) {
	       backgroundColorPreference.setAlphaSliderEnabled(true);
	       backgroundColorPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	             
	           @Override
	           public boolean onPreferenceChange(Preference preference, Object newValue) {
	               // The new value is parsed back from its string form to an int. A color with
	               // full alpha reads as a negative number, which parseInt accepts.
	               PreferenceHelper.setInt(context, "pref_banner_background_color", Integer.parseInt(newValue.toString()));
	               return true;
	           }
	       });
        }

	    listenForValue("pref_banner_color_auto", new OnValueChangeListener() {
			 @Override
			 public void onValueChanged(Object newValue) {
				 // Turning on automatic banner color disables the manual color picker; turning it
				 // off enables the picker again. onResume sets the same state from the stored
				 // value.
				 if (newValue.equals(true)) {
					 backgroundColorPreference.setEnabled(false);
				 } else {
					 backgroundColorPreference.setEnabled(true);
				 }
			 }
	    });
	    
	    //Max height
	    if (hasPreference("pref_banner_maxheight")) {
	    	SeekBarPreference maxHeightPref = (SeekBarPreference) findPreference("pref_banner_maxheight");
	       	maxHeightPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	             
	           @Override
	           public boolean onPreferenceChange(Preference preference, Object newValue) {
	           	   String value = newValue.toString();
	               // The seek bar's value is stored as an int under the same key.
	               PreferenceHelper.setInt(context, "pref_banner_maxheight", Integer.parseInt(value));
	               return true;
	           }
	        });   	 
	    }

	    setPreferenceSummary("pref_banner_display");
        
	    //Inline action for JellyBean
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Preference prefQuickreply = findPreference("pref_notification_quick_reply");
            if (prefQuickreply != null) {
                PreferenceCategory prefBehavior = (PreferenceCategory) findPreference("behavior");
                prefBehavior.removePreference(prefQuickreply);
            }
	    } else {
	    	refreshPreference("pref_notification_quick_reply");
	    }

	    //Wake device
        refreshPreference("pref_display_wake");
        refreshPreference("pref_display_pocket");
	    setPreferenceListSummary("pref_display_privacy"); //Privacy settings
	    refreshPreference("pref_display_appicon"); //Display app icon
	    
	    // Fetched before the refresh so that the checked state can be set afterwards from the
	    // stored value.
	    final CheckBoxPreference pref = (CheckBoxPreference) findPreference("pref_display_contactpicture");

        refreshPreference("pref_display_contactpicture"); //Contact picture override
        if (pref != null) {
            // With no stored value, the checkbox defaults to on only for licensed builds.
            pref.setChecked(PreferenceHelper.getBooleanOr(context, "pref_display_contactpicture", AppFlavor.isLicensed(context)));
        }

        // The heads-up disable option is kept only from Lollipop up to, but not including,
        // Marshmallow; on other versions it is removed from the behavior category.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
	    	refreshPreference("pref_ticker_headsup_disable");
	    } else {
            Preference prefAlert = findPreference("pref_ticker_headsup_disable");
            if (prefAlert != null) {
                PreferenceCategory prefBehavior = (PreferenceCategory) findPreference("behavior");
                prefBehavior.removePreference(prefAlert);
            }
	    }

        // Each change of the grouping toggle updates the clear-on-unlock setting. It also shows a
        // disclaimer dialog the first time only, because the flag is saved right after show() and
        // later changes find it set.
        listenForValue("pref_group", new OnValueChangeListener() {
            @Override
            public void onValueChanged(Object newValue) {
                updateGroupPreferences();

                if (!PreferenceHelper.getBooleanOr(context, "flag_ungroup_disclaimer", false)) {
                    final AlertDialog dialog = new AlertDialog.Builder(context).create();
                    dialog.setTitle(getString(android.R.string.dialog_alert_title));
                    dialog.setMessage(getString(R.string.pref_notification_group_disclaimer));
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                    PreferenceHelper.setBoolean(context, "flag_ungroup_disclaimer", true);
                }
            }
        });

	    refreshPreference("pref_ticker_headsup_disable");
	    
	    // Notification sync stays only on Jelly Bean MR2 and later.
	    if (DeviceHelper.isJellyBeanMr2OrLater()) {
	    	refreshPreference("pref_notification_sync");
	    } else {
            Preference prefSync = findPreference("pref_notification_sync");
            if (prefSync != null) {
                PreferenceCategory prefBehavior = (PreferenceCategory) findPreference("behavior");
                prefBehavior.removePreference(prefSync);
            }
	    }
	    
	    //Heads up settings
        if (hasPreference("pref_notification_appearance_headsup")) {
            findPreference("pref_notification_appearance_headsup").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Intent intent = new Intent(context, BannerPreferenceActivity.class);
                    // Mode 0 opens the banner appearance screen for heads-up; the lockscreen entry
                    // below passes mode 1.
                    intent.putExtra("mode", 0);
                    startActivity(intent);

                    return false;
                }
            });
        }

	    //Lockscreen settings
        if (hasPreference("pref_notification_appearance_lockscreen")) {
            findPreference("pref_notification_appearance_lockscreen").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Intent intent = new Intent(context, BannerPreferenceActivity.class);
                    intent.putExtra("mode", 1);
                    startActivity(intent);

                    return false;
                }
            });
        }

	    setPreferenceSummary("pref_repeat_interval");
        
	    setPreferenceSummary("pref_repeat_times");
	    
	    //Priority
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            PreferenceCategory prefBehavior = (PreferenceCategory) findPreference("behavior");
            if (prefBehavior != null) {
                Preference prefPriority = findPreference("pref_notification_priority");
                prefBehavior.removePreference(prefPriority);
            }
	    } else {
	    	setPreferenceSummary("pref_notification_priority");
	    }
	}
	
	/**
	 * Sets the grouping checkbox from the stored value. While grouping is off it makes sure
	 * clear-on-unlock exists in the behavior category, creating it again if it was removed
	 * earlier, and refreshes it. While grouping is on it removes that setting.
	 */
	private void updateGroupPreferences() {
        if (hasPreference("pref_group")) {
            final CheckBoxPreference groupPref = (CheckBoxPreference) findPreference("pref_group");
            if (groupPref != null) {
                groupPref.setChecked(PreferenceHelper.getBoolean2(context, "pref_group"));
            }
        }

        PreferenceCategory prefBehavior = (PreferenceCategory) findPreference("behavior");

        if (!PreferenceHelper.getBoolean2(context, "pref_group")) {
            if (hasPreference("pref_lockscreen_clearonunlock")) {
                if (findPreference("pref_lockscreen_clearonunlock") == null) {
                    // The setting is rebuilt in code because, once removed, it is no longer in the
                    // screen's tree.
                    final CheckBoxPreference unlockClearPref = new CheckBoxPreference(context);
                    unlockClearPref.setKey("pref_lockscreen_clearonunlock");
                    unlockClearPref.setTitle(getString(R.string.pref_lockscreen_clearonunlock_title));
                    unlockClearPref.setSummary(getString(R.string.pref_lockscreen_clearonunlock_summary));
                    prefBehavior.addPreference(unlockClearPref);
                }

                refreshPreference("pref_lockscreen_clearonunlock");
            }
        } else {
            final Preference unlockClearPref = findPreference("pref_lockscreen_clearonunlock");
            if (unlockClearPref != null) {
                prefBehavior.removePreference(unlockClearPref);
            }
        }
	}

    /**
     * Mirrors updateGroupPreferences for banners. While banners are enabled, the timeout list is
     * added back to the banners category if it is missing, and its summary is set. While banners
     * are disabled, the timeout list is removed.
     */
    private void updateBannerPreferences() {
        if (hasPreference("pref_banner_enable")) {
            final CheckBoxPreference bannerPref = (CheckBoxPreference) findPreference("pref_banner_enable");
            if (bannerPref != null) {
                bannerPref.setChecked(PreferenceHelper.getBoolean2(context, "pref_banner_enable"));
            }
        }

        PreferenceCategory prefBanner = (PreferenceCategory) findPreference("banners");

        if (PreferenceHelper.getBoolean2(context, "pref_banner_enable") && hasPreference("pref_banner_timeout3")) {
            //Make preference if missing
            if (findPreference("pref_banner_timeout3") == null && prefBanner != null) {
                // The entries and values arrays give the labels and stored values of the rebuilt
                // list.
                final ListPreference timeoutPref = new ListPreference(context);
                timeoutPref.setTitle(getString(R.string.pref_notification_timeout_title));
                timeoutPref.setKey("pref_banner_timeout3");
                timeoutPref.setEntries(R.array.pref_notification_timeout_array);
                timeoutPref.setEntryValues(R.array.pref_notification_timeout_values);
                prefBanner.addPreference(timeoutPref);
            }

            setPreferenceSummary("pref_banner_timeout3");
        } else {
            final Preference timeoutPref = findPreference("pref_banner_timeout3");
            if (timeoutPref != null) {
                prefBanner.removePreference(timeoutPref);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // setHasOptionsMenu makes onCreateOptionsMenu run, which adds the ad menu item.
        View result = super.onCreateView(inflater, container, savedInstanceState);

        setHasOptionsMenu(true);

        //Show FAB
        FloatingActionButton fab = (FloatingActionButton) result.findViewById(R.id.button_floating_action);
        fab.setVisibility(View.VISIBLE);

        // The button is hidden while banners are off, and the banner listener in onCreate toggles
        // it afterwards.
        if (!PreferenceHelper.getBoolean2(context, "pref_banner_enable")) {
            fab.setVisibility(View.GONE);
        }

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking first hides this fragment's info bar, then broadcasts the
                // test-notification action for a receiver to handle.
                InfoBarUtils.hideInfoBar(NotificationPreferencesFragment.this, "infobar_fragment_notification_preferences");

                //Display test notification
                final Intent intent = new Intent("action_handle_test_notification");
                context.sendBroadcast(intent);

            }
        });

        return result;
    }

	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onResume()
	{
		// Dependent settings are resynced on every resume, so the screen matches values that may
		// have changed while it was hidden.
		super.onResume();

		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.section_notifications));

		updateGroupPreferences();
		updateBannerPreferences();

        if (hasPreference("pref_banner_background_color")) {
            // Same enabled state as the auto-color listener, but taken from the stored value.
            if (PreferenceHelper.getBoolean2(context, "pref_banner_color_auto")) {
                findPreference("pref_banner_background_color").setEnabled(false);
            } else {
                findPreference("pref_banner_background_color").setEnabled(true);
            }
        }
	}

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        AdMenu.addMenuItem(getActivity(), menu);
    }
}
