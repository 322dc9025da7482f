/*
 * Per-app notification settings screen. The package name comes from the launching intent, and
 * every setting is stored scoped to that package. Most list settings hold -1 to follow a global
 * boolean setting, 1 for a custom value, or another value for off. A shared rule then enables one
 * group of dependent preferences and disables another, and sets the summary, both when the screen
 * is built and whenever the value changes. A toolbar switch stores the per-app enabled flag and
 * shows or hides the banner. A floating button broadcasts a test notification for the package, and
 * ringtone picker results are stored as a scoped URI string.
 */
package com.tallatix.specific;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.tallatix.R;
import com.tallatix.ads.AdMenu;
import com.tallatix.preference.BasePreferenceFragment;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.sound.NotificationSoundHelper;
import com.tallatix.util.InfoBarUtils;
import com.tallatix.util.Logger;

import net.margaritov.preference.colorpicker.ColorPickerPreference;

public class SpecificPreferenceFragment extends BasePreferenceFragment {

    /**
     * Set once in onCreate from the intent extra. It is the scope for every scoped read and write,
     * the prefix of composed keys, and the payload of the test broadcast.
     */
    private String packageName;
    private View rootView;

    public SpecificPreferenceFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before any findPreference call, since every lookup below searches the hierarchy
        // loaded here.
        addPreferencesFromResource(R.xml.pref_spec);

        // Precondition: the launching intent carries extras with a "packageName" string. Every
        // scoped key on this screen depends on it.
        packageName = getActivity().getIntent().getExtras().getString("packageName");
        Logger.verbose(SpecificPreferenceFragment.class.getSimpleName(), "Displaying settings for : " + packageName);

        // Called after packageName is set because the title is looked up from that package.
        setActivityTitle();

        // bind ringtone setting with current sound preference
        bindListPreference(packageName, "pref_spec_sound_notification", "pref_sound_notification",
                new String[] {"pref_spec_sound_ringtone_uri", "pref_spec_sound_ringtone_reset"},
                new String[0]);
        bindRingtonePreference(packageName, "pref_spec_sound_ringtone_uri");
        // Attaches the reset click handler after the ringtone preference is bound, so the reset
        // can rewrite that preference's summary.
        setupRingtoneReset();

        // bind vibration pattern setting with current vibration preference
        bindListPreference(packageName, "pref_spec_sound_vibrate_notification", "pref_sound_vibrate_notification",
                new String[] {"pref_spec_sound_vibrate_pattern"},
                new String[0]);
        // The "default" entry is added before the scoped binding, so the binding sees the extended
        // entry list.
        addDefaultEntry("pref_spec_sound_vibrate_pattern");
        bindScopedListPreference(packageName, "pref_spec_sound_vibrate_pattern");

        // bind private display setting with current privacy preference
        addDefaultEntry("pref_spec_display_privacy");
        bindScopedListPreference(packageName, "pref_spec_display_privacy");


        // bind wake screen setting with current wake screen preference
        bindListPreference(packageName, "pref_spec_display_wake_screen", "pref_display_wake", new String[0], new String[0]);

        // bind ticker background setting with automatic ticker background preference
        bindListPreference(packageName, "pref_spec_ticker_background_auto", "pref_ticker_background_color_auto",
                new String[0],
                new String[]{"pref_spec_ticker_background", "pref_spec_ticker_background_custom"});
        // Passes no extra listener; the custom-background switch is only tied to the scoped value.
        bindScopedBooleanPreference(packageName, "pref_spec_ticker_background_custom", null);

        // bind ticker headsup preference for Android 5.x devices, remove this option on other versions
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            bindListPreference(packageName, "pref_spec_ticker_headsup_disable", "pref_ticker_headsup_disable", new String[] { }, new String[] { });
        } else {
            Preference headsupPreference = findPreference("pref_spec_ticker_headsup_disable");
            if(headsupPreference != null) {
                // The cast assumes "spec_behavior" exists and is a PreferenceCategory whenever the
                // headsup preference is found.
                PreferenceCategory prefCat = (PreferenceCategory) findPreference("spec_behavior");
                prefCat.removePreference(headsupPreference);
            }
        }

        ColorPickerPreference prefBackgroundColor = (ColorPickerPreference) findPreference("pref_spec_ticker_background");
        if(hasPreference("pref_spec_ticker_background")) {
            // The alpha slider lets the stored color carry transparency in its top byte.
            prefBackgroundColor.setAlphaSliderEnabled(true);
            prefBackgroundColor.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // ColorPickerPreference passes the color as an Integer, so toString gives
                    // signed decimal that parses back unchanged. For example, opaque black
                    // 0xFF000000 goes to "-16777216" and back to the same int.
                    PreferenceHelper.setScopedInt(context, packageName, "pref_spec_ticker_background",
                            Integer.parseInt(newValue.toString()));
                    return true;
                }
            });
        }

        // bind repeat notification setting with notification repeat preference
        bindScopedBooleanPreference(packageName, "pref_spec_repeat_enable", null);

    }

    /**
     * Recomputes whether the ringtone and reset preferences are enabled with the same three-way
     * rule as bindListPreference. It runs from onResume so the screen catches up with global sound
     * settings changed elsewhere. It assumes both ringtone preferences exist whenever the list
     * preference does.
     */
    private void updateSoundPreferences() {

        ListPreference notificationPreference = (ListPreference) findPreference("pref_spec_sound_notification");
        Preference prefRingtone = findPreference("pref_spec_sound_ringtone_uri");
        Preference prefRingtoneReset = findPreference("pref_spec_sound_ringtone_reset");

        if(notificationPreference != null) {
            // "-1" means follow the global "pref_sound_notification" flag, "1" means always
            // enabled, and any other value means disabled.
            if(notificationPreference.getValue().equals(String.valueOf(-1))) {
                // use global setting
                if(PreferenceHelper.getBoolean2(context, "pref_sound_notification")) {
                    prefRingtone.setEnabled(true);
                    prefRingtoneReset.setEnabled(true);
                } else {
                    prefRingtone.setEnabled(false);
                    prefRingtoneReset.setEnabled(false);
                }
            } else if(notificationPreference.getValue().equals(String.valueOf(1))) {
                // use custom setting
                prefRingtone.setEnabled(true);
                prefRingtoneReset.setEnabled(true);
            } else {
                prefRingtone.setEnabled(false);
                prefRingtoneReset.setEnabled(false);
            }
        }
    }


    /**
     * Loads the scoped int into the list, then applies the rule. For -1, the global boolean
     * decides: if true, enablePrefs are enabled, disablePrefs are disabled, and " (yes)" is
     * appended to the summary; if false, the reverse happens with " (no)". For 1, enablePrefs are
     * enabled and disablePrefs disabled; for any other value, the reverse. For example, -1 with
     * the global flag on enables the ringtone URI and reset preferences. Every key in enablePrefs
     * and disablePrefs must exist, or findPreference returns null.
     */
    public void bindListPreference(String preferenceScope, final String prefKey, final String globalPrefKey,
                                   final String[] enablePrefs, final String[] disablePrefs) {
        if(hasPreference(prefKey)) {

            ListPreference listPref = (ListPreference) findPreference(prefKey);

            if(listPref != null) {

                if(preferenceScope != null) {
                    // The stored int is written back as the string form of the list value, so the
                    // entry values in XML must be decimal ints such as "-1" and "1".
                    int value = PreferenceHelper.getScopedInt(context, preferenceScope, prefKey);
                    listPref.setValue(String.valueOf(value));
                    listPref.setSummary(getEntryForValue(listPref, String.valueOf(value)));
                } else {
                    // preferences without a scope show their current entry
                    listPref.setSummary(listPref.getEntry());
                }
                if(listPref.getValue().equals(String.valueOf(-1))) {
                    // use global setting
                    if(PreferenceHelper.getBoolean2(context, globalPrefKey)) {
                        // enable preferences
                        for(String pref : enablePrefs) {
                            findPreference(pref).setEnabled(true);
                        }
                        for(String pref : disablePrefs) {
                            findPreference(pref).setEnabled(false);
                        }
                        // Sets the summary again so the global state appears after the entry name,
                        // for example "Entry (yes)".
                        listPref.setSummary(getEntryForValue(listPref, listPref.getValue()) + " (" + getString(R.string.yes) + ")");
                    } else {
                        // disable preferences
                        for(String pref : enablePrefs) {
                            findPreference(pref).setEnabled(false);
                        }
                        for(String pref : disablePrefs) {
                            findPreference(pref).setEnabled(true);
                        }
                        listPref.setSummary(getEntryForValue(listPref, listPref.getValue()) + " (" + getString(R.string.no) + ")");
                    }
                } else if(listPref.getValue().equals(String.valueOf(1))) {
                    // use custom setting
                    // enable preferences
                    for(String pref : enablePrefs) {
                        findPreference(pref).setEnabled(true);
                    }
                    for(String pref : disablePrefs) {
                        findPreference(pref).setEnabled(false);
                    }
                } else {
                    // disable preferences
                    for(String pref : enablePrefs) {
                        findPreference(pref).setEnabled(false);
                    }
                    for(String pref : disablePrefs) {
                        findPreference(pref).setEnabled(true);
                    }
                }
                // Copied into a final local so the anonymous listener below can read it.
                final String scope = preferenceScope;

                listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        if(scope != null) {
                            // Stores the value under "scope:key", the same composed form this
                            // fragment passes to getRingtoneTitle. Unscoped preferences use the
                            // bare key.
                            PreferenceHelper.setInt(context,
                                    scope + ":" + prefKey, Integer.parseInt(newValue.toString()));
                        } else {
                            // preferences without a scope are stored under their plain key
                            PreferenceHelper.setInt(context, prefKey, Integer.parseInt(newValue.toString()));
                        }
                        // This plain summary stays only for values other than -1; the -1 branch
                        // replaces it with the yes/no form.
                        preference.setSummary(getEntryForValue((ListPreference) preference, newValue.toString()));

                        // The rule is checked against newValue, not getValue(), because the change
                        // callback runs before the ListPreference takes the new value.
                        if(newValue.toString().equals(String.valueOf(-1))) {
                            // use global setting
                            if(PreferenceHelper.getBoolean2(context, globalPrefKey)) {
                                // enable preferences
                                for(String pref : enablePrefs) {
                                    findPreference(pref).setEnabled(true);
                                }
                                for(String pref : disablePrefs) {
                                    findPreference(pref).setEnabled(false);
                                }
                                preference.setSummary(getEntryForValue((ListPreference) preference, newValue.toString()) + " (" + getString(R.string.yes) + ")");
                            } else {
                                // disable preferences
                                for(String pref : enablePrefs) {
                                    findPreference(pref).setEnabled(false);
                                }
                                for (String pref : disablePrefs) {
                                    findPreference(pref).setEnabled(true);
                                }
                                preference.setSummary(getEntryForValue((ListPreference) preference, newValue.toString()) + " (" + getString(R.string.no) + ")");
                            }
                        } else if(newValue.toString().equals(String.valueOf(1))) {
                            // use custom setting
                            // enable preferences
                            for(String pref : enablePrefs) {
                                findPreference(pref).setEnabled(true);
                            }
                            for (String pref : disablePrefs) {
                                findPreference(pref).setEnabled(false);
                            }
                        } else {
                            // disable preferences
                            for(String pref : enablePrefs) {
                                findPreference(pref).setEnabled(false);
                            }
                            for (String pref : disablePrefs) {
                                findPreference(pref).setEnabled(true);
                            }
                        }
                        // Returning true accepts the change, so the ListPreference then takes
                        // newValue as its own value.
                        return true;
                    }
                });
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Prepends a "default" option with the localized label. For example, entries [A, B] with
     * values [a, b] become [Default, A, B] with values ["default", a, b]. The entries and entry
     * values must have the same length, since one sizes the arrays and the other bounds the loop.
     * Calling this twice for the same key would add a second default.
     */
    private void addDefaultEntry(String preferenceKey) {
        ListPreference listPref = (ListPreference) findPreference(preferenceKey);
        if(listPref != null) {
            // make room for default option
            CharSequence[] prefEntries = new CharSequence[listPref.getEntries().length + 1];
            CharSequence[] prefEntryValues = new CharSequence[listPref.getEntries().length + 1];
            prefEntries[0] = context.getString(R.string.default_value);
            prefEntryValues[0] = "default";
            for(int i = 1; i < listPref.getEntryValues().length +1; i++) {
                prefEntries[i] = listPref.getEntries()[i-1];
                prefEntryValues[i] = listPref.getEntryValues()[i-1];
            }
            listPref.setEntries(prefEntries);
            listPref.setEntryValues(prefEntryValues);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not just the first, so enabled states follow global settings
        // changed while this screen was hidden.
        updateSoundPreferences();
    }

    /**
     * Wires the reset button to clear the per-app ringtone. Nothing is attached unless both the
     * reset and URI preferences exist.
     */
    private void setupRingtoneReset() {
        final Preference ringTone = findPreference("pref_spec_sound_ringtone_reset");
        final Preference uriPreference = findPreference("pref_spec_sound_ringtone_uri");

        if(ringTone != null && uriPreference != null) {

            ringTone.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The empty string is also what a null picker result stores, so both paths
                    // leave the same cleared value.
                    PreferenceHelper.setScopedString(context, packageName, "pref_spec_sound_ringtone_uri", "");
                    // The summary is recomputed from the stored value, not set directly, so it
                    // shows whatever title the sound helper gives an empty URI.
                    uriPreference.setSummary(NotificationSoundHelper.getRingtoneTitle(context, packageName + ":" + "pref_spec_sound_ringtone_uri"));
                    return true;
                }
            });
        }
    }

    /**
     * Uses the target app's label as the activity title. If the package is not installed, the
     * exception is printed and the title is left unchanged.
     */
    private void setActivityTitle() {

        // look up the application's label
        ApplicationInfo ai = null;
        try {
            ai = getActivity().getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if(ai != null) {
            getActivity().setTitle(ai.loadLabel(getActivity().getPackageManager()).toString());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The switch menu is inflated only on API 14 and up; the ad menu item below is added on
        // every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            inflater.inflate(R.menu.menu_preference_switcher, menu);

            if (menu.findItem(R.id.menu_switcher) != null) {

                MenuItem item = menu.findItem(R.id.menu_switcher);
                if (item != null) {
                    SwitchCompat switchPref = (SwitchCompat) item.getActionView();

                    if (switchPref != null) {

                        switchPref.setSwitchTextAppearance(getActivity(), R.style.Theme_Switch);

                        // The initial switch state comes from the scoped flag. The banner is shown
                        // only when both the per-app flag and the global "pref_banner_enable" are
                        // on, and hidden whenever the per-app flag is off.
                        if (PreferenceHelper.getScopedBoolean(context, packageName, "pref_spec_enabled")) {
                            switchPref.setChecked(true);
                            if (getBannerView() != null) {
                                if(PreferenceHelper.getBoolean2(context, "pref_banner_enable")) {
                                    getBannerView().setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            switchPref.setChecked(false);
                            if (getBannerView() != null) {
                                getBannerView().setVisibility(View.GONE);
                            }
                        }
                        // Toggling stores the flag first, then enables or disables the screen's
                        // preferences and shows or hides the banner to match (shown, as above, only
                        // while the global banner setting is on).
                        switchPref.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(
                                    CompoundButton buttonView, boolean isChecked) {

                                // Any toggle hides the screen's info bar, whichever direction it
                                // goes.
                                InfoBarUtils.hideInfoBar(SpecificPreferenceFragment.this, "infobar_fragment_specific");
                                if (isChecked) {
                                    PreferenceHelper.setScopedBoolean(context, packageName, "pref_spec_enabled", true);
                                    enablePreferences();
                                    if (getBannerView() != null && PreferenceHelper.getBoolean2(context, "pref_banner_enable")) {
                                        getBannerView().setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    PreferenceHelper.setScopedBoolean(context, packageName, "pref_spec_enabled", false);
                                    disablePreferences();
                                    if (getBannerView() != null) {
                                        getBannerView().setVisibility(View.GONE);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }

        AdMenu.addMenuItem(getActivity(), menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is never called, so the switch would not
        // appear.
        setHasOptionsMenu(true);

        // The layout returned by the base class must contain R.id.button_floating_action, since
        // the button is used without a null check.
        FloatingActionButton fabActionButton = (FloatingActionButton) rootView.findViewById(R.id.button_floating_action);

        // Whether to show the action button
        fabActionButton.setVisibility(View.VISIBLE);
        // Shown first and then hidden when the global banner setting is off, so the button's
        // visibility ends up following that one flag.
        if(!PreferenceHelper.getBoolean2(context, "pref_banner_enable")) {
            fabActionButton.setVisibility(View.GONE);
        }

        // Listener
        fabActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The broadcast carries only the package name, which tells the receiver which
                // app's settings to test.
                Intent intent = new Intent("action_handle_test_notification"); // action to send notification
                intent.putExtra("packageName", packageName);
                context.sendBroadcast(intent);

                InfoBarUtils.hideInfoBar(SpecificPreferenceFragment.this, "infobar_fragment_specific");
            }
        });

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(data != null && data.getExtras() != null) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            String ringtoneUri = "";
            if(uri != null) {
                ringtoneUri = uri.toString();
            }
            PreferenceHelper.setScopedString(context, packageName, "pref_spec_sound_ringtone_uri", ringtoneUri);

            Preference mRingtonePref = findPreference("pref_spec_sound_ringtone_uri");
            // The summary is read back through the composed "package:key" form, the same one the
            // scoped setter above writes to.
            mRingtonePref.setSummary(NotificationSoundHelper.getRingtoneTitle(context, packageName + ":" + "pref_spec_sound_ringtone_uri"));
            RingtoneManager ringtonePlayer = new RingtoneManager(context);
            ringtonePlayer.stopPreviousRingtone();
        }
    }

}
