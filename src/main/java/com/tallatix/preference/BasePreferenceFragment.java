package com.tallatix.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.tallatix.AppFlavor;
import com.tallatix.R;
import com.tallatix.sound.NotificationSoundHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

/**
 * A support fragment showing an android.preference screen from res/xml in a list, with a floating
 * action button (hidden until a subclass shows it).
 *
 * Values live in the app's preferences (AppFlavor.getPreferences), read through PreferenceHelper:
 * on load every preference shows the stored value (or PreferenceHelper's resource default) and
 * each change is stored there, lists read with getInt2 as ints, before any listener hears of it.
 * The PreferenceManager keeps a file of its own ("<app_preferences>_screens"), which only mirrors
 * the widgets: a ListPreference attached to the app's file would read an int stored there as a
 * string and throw.
 */
public class BasePreferenceFragment extends Fragment {

	/**
	 * Request code of the sound picker that bindRingtonePreference opens.
	 */
	private static final int REQUEST_RINGTONE = 5;

	protected Context context;

	private PreferenceManager preferenceManager;
	private PreferenceScreen preferenceScreen;
	/**
	 * Null until onCreateView.
	 */
	private View bannerView;
	/** Keys declared by the loaded screen; they stay known when a preference is removed. */
	private final Set<String> keys = new HashSet<>();

	/**
	 * Gets a value change after it is stored; anonymous listeners override either name.
	 */
	public static abstract class OnValueChangeListener {
		/**
		 * bind calls this one; overriding it without calling super leaves onValueChanged unused.
		 */
		public void onValueChange(Object newValue) {
			onValueChanged(newValue);
		}

		public void onValueChanged(Object newValue) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity; the binding helpers need it, so they work from onCreate on.
		context = getActivity();
		try {
			// The (Activity, int) constructor is hidden, as it is for every PreferenceFragment backport.
			Constructor<PreferenceManager> constructor =
					PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
			constructor.setAccessible(true);
			preferenceManager = constructor.newInstance(getActivity(), 100);
		} catch (Exception e) {
			throw new IllegalStateException("Unable to create the preference manager", e);
		}
		// Set in onCreate, so the widgets of any screen a subclass loads after super.onCreate
		// write to this file.
		preferenceManager.setSharedPreferencesName(getString(R.string.app_preferences) + "_screens");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_preference, container, false);
		bannerView = view.findViewById(R.id.banner);
		// Only here is the screen tied to the list, so loadPreferences has to run before
		// onCreateView, usually in onCreate.
		if (preferenceScreen != null) {
			preferenceScreen.bind((ListView) view.findViewById(android.R.id.list));
		}
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Lets open preference dialogs close with the screen.
		invokeHidden("dispatchActivityDestroy");
	}

	private Object invokeHidden(String name, Object... args) {
		// Matches by name only: the first declared method of that name is called, so args must fit
		// it.
		for (Method method : PreferenceManager.class.getDeclaredMethods()) {
			if (method.getName().equals(name)) {
				try {
					method.setAccessible(true);
					return method.invoke(preferenceManager, args);
				} catch (Exception e) {
					throw new IllegalStateException("Unable to call PreferenceManager." + name, e);
				}
			}
		}
		throw new IllegalStateException("No PreferenceManager." + name);
	}

	/** Inflates the screen, remembers its keys and binds every preference to its stored value. */
	public void loadPreferences(int xmlResId) {
		// Passing the current screen merges the new file into it, so several loads build one
		// screen and keys add up.
		preferenceScreen = (PreferenceScreen) invokeHidden("inflateFromResource", getActivity(), xmlResId,
				preferenceScreen);
		// Preferences look their dependencies up through the manager's screen.
		invokeHidden("setPreferences", preferenceScreen);
		// On a later load, preferences already bound have a listener and are skipped.
		bindAll(preferenceScreen);
	}

	private void bindAll(Preference preference) {
		if (preference.getKey() != null) {
			// Groups count too, so a category's key also answers hasPreference.
			keys.add(preference.getKey());
		}
		if (preference instanceof PreferenceGroup) {
			PreferenceGroup group = (PreferenceGroup) preference;
			for (int i = 0; i < group.getPreferenceCount(); i++) {
				bindAll(group.getPreference(i));
			}
		} else if (preference.getKey() != null && preference.getOnPreferenceChangeListener() == null) {
			// Preferences that store their own value (IconPackPreference) keep their listener.
			bind(preference, false, false, null);
		}
	}

	public void addPreferencesFromResource(int xmlResId) { loadPreferences(xmlResId); }
	public void loadPreferencesFromResource(int xmlResId) { loadPreferences(xmlResId); }
	public void setPreferencesFromResource(int xmlResId) { loadPreferences(xmlResId); }

	public Preference findPreference(CharSequence key) {
		return preferenceScreen == null ? null : preferenceScreen.findPreference(key);
	}

	public Preference getPreference(String key) { return findPreference(key); }
	public Preference findPreferenceByKey(CharSequence key) { return findPreference(key); }

	/** True when the loaded screen declared the key, even if the preference was removed since. */
	public boolean hasPreference(String key) {
		return keys.contains(key);
	}

	/**
	 * Shows the stored value (a stored int keeps being stored as an int, asInt stores a list's
	 * value as an int), stores each change, then calls the listener; showSummary keeps the
	 * summary on the chosen entry (or text).
	 */
	private void bind(String key, boolean asInt, boolean showSummary, OnValueChangeListener listener) {
		Preference preference = findPreference(key);
		if (preference != null) {
			bind(preference, asInt, showSummary, listener);
		}
	}

	private void bind(Preference preference, boolean asInt, final boolean showSummary,
			final OnValueChangeListener listener) {
		// getAll keeps the stored type, which storeInt follows.
		Object stored = AppFlavor.getPreferences(context).getAll().get(preference.getKey());
		// With nothing stored, the resource default; when that is null too, a list or text keeps
		// its own value and a checkbox shows unchecked.
		String value = stored != null ? stored.toString() : PreferenceHelper.getStringDefault(context, preference.getKey());
		// A stored int 3 shows as "3", and choosing "5" then stores the int 5, not the string.
		final boolean storeInt = asInt || stored instanceof Integer;

		if (preference instanceof TwoStatePreference) {
			((TwoStatePreference) preference).setChecked(Boolean.parseBoolean(value));
		} else if (preference instanceof ListPreference && value != null) {
			((ListPreference) preference).setValue(value);
		} else if (preference instanceof EditTextPreference && value != null) {
			((EditTextPreference) preference).setText(value);
		}
		if (showSummary) {
			preference.setSummary(getSummary(preference, value));
		}

		preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String key = preference.getKey();
				// Checked in this order: booleans, then ints, then strings; with storeInt a
				// non-numeric value throws before anything is stored.
				if (newValue instanceof Boolean) {
					PreferenceHelper.setBoolean(context, key, (Boolean) newValue);
				} else if (storeInt || newValue instanceof Integer) {
					PreferenceHelper.setInt(context, key, Integer.parseInt(newValue.toString()));
				} else {
					PreferenceHelper.setString(context, key, newValue.toString());
				}
				if (showSummary) {
					preference.setSummary(getSummary(preference, newValue.toString()));
				}
				if (listener != null) {
					// Called after storing and after the summary update.
					listener.onValueChange(newValue);
				}
				// True lets the widget take the value and write it to the "_screens" file too.
				return true;
			}
		});
	}

	private CharSequence getSummary(Preference preference, String value) {
		return preference instanceof ListPreference ? getEntryForValue((ListPreference) preference, value) : value;
	}

	/** Binds a checkbox (or any preference) to its stored value. */
	public void bindCheckBoxPreference(String key) {
		bind(key, false, false, null);
	}

	public void refreshPreference(String key) { bindCheckBoxPreference(key); }
	public void setupPreference(String key) { bindCheckBoxPreference(key); }

	/** A list whose value the app reads with getInt2: stored as an int, its entry as summary. */
	public void setPreferenceSummary(String key) {
		bind(key, true, true, null);
	}

	public void bindPreferenceSummaryToValue(String key) { setPreferenceSummary(key); }
	public void setupCategory(String key) { setPreferenceSummary(key); }
	public void setupTimeoutPreference(String key) { setPreferenceSummary(key); }

	/** A list (or text) whose value the app reads as a string, its entry as summary. */
	public void refreshSummary(String key) {
		bind(key, false, true, null);
	}

	public void setPreferenceListSummary(String key) { refreshSummary(key); }

	/** The entry shown for a value, null when the list has no such value. */
	public CharSequence getEntryForValue(ListPreference preference, String value) {
		int index = preference.findIndexOfValue(value);
		// findIndexOfValue gives -1 for a missing or null value.
		return index >= 0 ? preference.getEntries()[index] : null;
	}

	public CharSequence getEntrySummary(ListPreference preference, String value) {
		return getEntryForValue(preference, value);
	}

	/** Binds the preference to its stored value; the listener hears each change once it is stored. */
	public void listenForValue(String key, OnValueChangeListener listener) {
		bind(key, false, false, listener);
	}

	public void setOnValueChangeListener(String key, OnValueChangeListener listener) { listenForValue(key, listener); }
	public void listenForValueChange(String key, OnValueChangeListener listener) { listenForValue(key, listener); }
	public void bindValueListener(String key, OnValueChangeListener listener) { listenForValue(key, listener); }

	/** Missing keys are skipped. */
	public void bindClickListener(String key, Preference.OnPreferenceClickListener listener) {
		Preference preference = findPreference(key);
		if (preference != null) {
			preference.setOnPreferenceClickListener(listener);
		}
	}

	public void setOnPreferenceClickListener(String key, Preference.OnPreferenceClickListener listener) {
		bindClickListener(key, listener);
	}

	/**
	 * Stores the value the list shows once added to the screen (its default) unless the app's
	 * preferences already hold a value for it.
	 */
	public void applyDefaultValue(Context context, ListPreference preference) {
		// Any stored type counts as present; a list without a value stores nothing.
		if (!AppFlavor.getPreferences(context).contains(preference.getKey()) && preference.getValue() != null) {
			PreferenceHelper.setString(context, preference.getKey(), preference.getValue());
		}
	}

	/**
	 * A checkbox whose first change shows the message once, like the disclaimers of the other
	 * screens; the flag "flag_<key>_disclaimer" is set as soon as it shows.
	 */
	public void bindDisclaimerPreference(final Activity activity, final String key, final String message) {
		listenForValue(key, new OnValueChangeListener() {
			@Override
			public void onValueChange(Object newValue) {
				// The flag is set right after show, so the message comes once, at the first change
				// in either direction, even if dismissed at once.
				if (!PreferenceHelper.getBooleanOr(context, "flag_" + key + "_disclaimer", false)) {
					new AlertDialog.Builder(activity).setTitle(android.R.string.dialog_alert_title)
							.setMessage(message).setPositiveButton(android.R.string.ok, null).show();
					PreferenceHelper.setBoolean(context, "flag_" + key + "_disclaimer", true);
				}
			}
		});
	}

	public void bindRingtonePreference(String key) {
		bindRingtonePreference(null, key);
	}

	/**
	 * A click opens the notification sound picker for the uri stored under "scope:key" (the key
	 * alone without scope); the subclass's onActivityResult stores the picked uri.
	 */
	public void bindRingtonePreference(String scope, String key) {
		// Scope "app" and key "pref_sound" store under "app:pref_sound".
		final String storedKey = scope == null ? key : scope + ":" + key;
		Preference preference = findPreference(key);
		if (preference == null) {
			return;
		}
		// The title is taken from the scoped key, while the preference is found by the bare key.
		preference.setSummary(NotificationSoundHelper.getRingtoneTitle(context, storedKey));
		preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				String uri = PreferenceHelper.getStringOr(context, storedKey, "");
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
				// An empty stored uri opens the picker with nothing selected.
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, TextUtils.isEmpty(uri) ? null : Uri.parse(uri));
				// The fragment's own call, so the result comes to this fragment's
				// onActivityResult.
				startActivityForResult(intent, REQUEST_RINGTONE);
				return true;
			}
		});
	}

	/** A list stored per app as a string under "scope:key", read with getScopedString. */
	public void bindScopedListPreference(final String scope, final String key) {
		// The key must name a ListPreference or the cast throws; a missing key just returns.
		final ListPreference preference = (ListPreference) findPreference(key);
		if (preference == null) {
			return;
		}
		// A value not among the list's values leaves the summary empty.
		preference.setValue(PreferenceHelper.getScopedString(context, scope, key));
		preference.setSummary(preference.getEntry());
		// Replaces the listener loadPreferences set, so the value is stored only under
		// "scope:key".
		preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				PreferenceHelper.setScopedString(context, scope, key, newValue.toString());
				pref.setSummary(getEntryForValue(preference, newValue.toString()));
				return true;
			}
		});
	}

	/**
	 * A checkbox stored per app under "scope:key", read with getScopedBoolean; the linked
	 * preferences (may be null) are enabled while it is checked.
	 */
	public void bindScopedBooleanPreference(final String scope, final String key, final String[] linked) {
		TwoStatePreference preference = (TwoStatePreference) findPreference(key);
		if (preference == null) {
			return;
		}
		preference.setChecked(PreferenceHelper.getScopedBoolean(context, scope, key));
		setEnabled(linked, preference.isChecked());
		// Replaces the listener loadPreferences set, so the value is stored only under
		// "scope:key".
		preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				PreferenceHelper.setScopedBoolean(context, scope, key, (Boolean) newValue);
				setEnabled(linked, (Boolean) newValue);
				return true;
			}
		});
	}

	private void setEnabled(String[] keys, boolean enabled) {
		if (keys != null) {
			for (String key : keys) {
				// Each linked key must be on the screen; for a missing one findPreference returns
				// null and this throws.
				findPreference(key).setEnabled(enabled);
			}
		}
	}

	public void enablePreferences() {
		setScreenEnabled(true);
	}

	public void disablePreferences() {
		setScreenEnabled(false);
	}

	/** Top-level entries only, so the enabled state each preference got inside them is kept. */
	private void setScreenEnabled(boolean enabled) {
		// With no screen loaded nothing happens.
		for (int i = 0; preferenceScreen != null && i < preferenceScreen.getPreferenceCount(); i++) {
			preferenceScreen.getPreference(i).setEnabled(enabled);
		}
	}

	/** The banner preview (R.id.banner) of the layout; null when the layout has none. */
	public View getBannerView() {
		return bannerView;
	}
}
