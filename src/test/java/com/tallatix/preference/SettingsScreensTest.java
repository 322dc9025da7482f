/*
 * Works the settings screens the way a user would, then checks what the rest of the app reads
 * back. Screens are opened through MainActivity sections or through their own activities. shown()
 * waits for the fragment, row() builds a preference's list row, and tap() and choose() click that
 * row and pick from its dialog. Each step idles the main looper so that dialogs, fragment changes
 * and writes finish before any assertion. Results are read back through PreferenceHelper,
 * NotificationFilterUtils, NotificationViewTheme, DeviceHelper and HistoryDataSource. Fake
 * packages, launcher activities and icon-pack resources are registered on the shadow package
 * manager.
 */
package com.tallatix.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.Xml;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.doomonafireball.betterpickers.radialtimepicker.RadialPickerLayout;
import com.doomonafireball.betterpickers.radialtimepicker.RadialTimePickerDialog;
import com.tallatix.MainActivity;
import com.tallatix.NotificationData;
import com.tallatix.R;
import com.tallatix.about.AboutActivity;
import com.tallatix.history.HistoryDataSource;
import com.tallatix.notification.NotificationFilterUtils;
import com.tallatix.specific.SpecificPreferenceActivity;
import com.tallatix.system.DeviceHelper;
import com.tallatix.util.DowntimeUtils;
import com.tallatix.view.NotificationViewTheme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so that a pending fragment transaction is committed; the fragment in the
     * container must be a BasePreferenceFragment or the cast fails.
     */
    private static BasePreferenceFragment shown(AppCompatActivity activity) {
        idle();
        return (BasePreferenceFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Builds MainActivity fully and opens the named section; started activities are then cleared
     * so that a later getNextStartedActivity returns only what the test caused.
     */
    private static MainActivity section(String name) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.openSection(name, false);
        idle();
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    /** The row of the preference in the screen's list, as the user sees it. */
    private static View row(Fragment fragment, String key) {
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        // Looks for the adapter item whose key matches; null after the loop means the key is not
        // on screen, which the tests use to check that a preference is hidden.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // The adapter builds a fresh row with no view to reuse, so it is not a child of
                // the list; its position goes into the R.id.grid tag for tap().
                View row = list.getAdapter().getView(i, null, list);
                row.setTag(R.id.grid, i);
                return row;
            }
        }
        return null;
    }

    private static void tap(Fragment fragment, String key) {
        View row = row(fragment, key);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        // The key must be on screen, because the row's tagged position is read here; the click
        // goes through the list with id 0, and idling lets any dialog or screen change finish.
        list.performItemClick(row, (Integer) row.getTag(R.id.grid), 0);
        idle();
    }

    /** Taps a list preference and picks the entry with this text in its dialog. */
    private static void choose(Fragment fragment, String key, String entry) {
        tap(fragment, key);
        // Entries are compared by their display text, so the label passed in must match the dialog
        // exactly; an unknown label fails with an AssertionError.
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            if (entry.equals(choices.getAdapter().getItem(i).toString())) {
                shadowOf(choices).performItemClick(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    /**
     * Registers a package whose label is the given text and returns the shadow, so callers can add
     * activities to it.
     */
    private ShadowPackageManager install(String pkg, String label) {
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        return pm;
    }

    /**
     * The main and launcher pair that marks an activity as launchable.
     */
    private static IntentFilter launcher() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        return filter;
    }

    /**
     * A notification from pkg with the fixed text "text"; only the title varies.
     */
    private NotificationData notification(String pkg, String title) {
        return new NotificationData(pkg, new Notification.Builder(context).setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title).setContentText("text").build());
    }

    @Test
    public void notificationScreenStoresWhatTheBannerCodeReads() {
        // an installed icon pack (a launcher theme) is offered by its label
        ShadowPackageManager pm = install("com.example.icons", "Round icons");
        ComponentName theme = new ComponentName("com.example.icons", "com.example.icons.Theme");
        pm.addActivityIfNotPresent(theme);
        // An activity that answers this themes intent action is what makes the package appear as
        // an icon pack.
        pm.addIntentFilterForActivity(theme, new IntentFilter("org.adw.launcher.THEMES"));

        MainActivity activity = section("notifications");
        BasePreferenceFragment screen = shown(activity);
        // Nothing is stored yet, so the summary shows the default choice.
        assertEquals("Always", screen.findPreference("pref_banner_display").getSummary().toString());

        // test button: asks the app for a test notification
        screen.getView().findViewById(R.id.button_floating_action).performClick();
        // The floating button only sends a broadcast; the check is that one with this action was
        // sent.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "action_handle_test_notification".equals(i.getAction())));

        // a list choice: lower priorities are dropped
        choose(screen, "pref_notification_priority", "Urgent only");
        assertEquals("Urgent only", screen.findPreference("pref_notification_priority").getSummary().toString());
        // "Urgent only" drops a notification of default priority, and "All" keeps it again.
        assertTrue(NotificationFilterUtils.shouldSkipNotification(context, notification("com.example.mail", "Hi")));
        choose(screen, "pref_notification_priority", "All");
        assertFalse(NotificationFilterUtils.shouldSkipNotification(context, notification("com.example.mail", "Hi")));

        // the banner colour rows are wp7notifications' alone (BannerListRouteTest)
        assertNull(row(screen, "pref_banner_color_auto"));
        assertNull(row(screen, "pref_banner_background_color"));

        // a seek bar value, taken when the finger lifts
        SeekBar seekBar = (SeekBar) row(screen, "pref_banner_maxheight").findViewById(R.id.seekbar);
        // setProgress alone stores nothing; the value is written when tracking stops, so the
        // listener's onStopTrackingTouch is called by hand.
        seekBar.setProgress(40);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(40, PreferenceHelper.getInt2(context, "pref_banner_maxheight"));

        // filter words: a notification holding one is dropped
        tap(screen, "pref_notification_filter");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_filter_input)).setText("secret");
        // The word is first added with the dialog's own button and then saved with the positive
        // button; the stored form ends each word with a comma, which gives "secret,".
        dialog.findViewById(R.id.dialog_filter_button).performClick();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("secret,", PreferenceHelper.getString2(context, "pref_notification_filter"));
        // The saved word now drops a notification whose title contains it.
        assertTrue(NotificationFilterUtils.shouldSkipNotification(context, notification("com.example.mail", "A secret plan")));

        // the theme: the banner theme and the lock screen theme follow
        choose(screen, "pref_theme2", "Light");
        // Picking Light changes the title colour loaded for banners and also writes "light" as the
        // lock-screen theme.
        assertEquals(0xDE000000, NotificationViewTheme.loadTheme(context).titleColor);
        assertEquals("light", PreferenceHelper.getString2(context, "pref_lockscreen_theme"));

        choose(screen, "pref_notification_icon_pack", "Round icons");
        // The pack is stored by its package name and summarised by its label.
        assertEquals("com.example.icons", PreferenceHelper.getString2(context, "pref_notification_icon_pack"));
        assertEquals("Round icons", screen.findPreference("pref_notification_icon_pack").getSummary().toString());
        // the pack's appfilter names its drawable for the mail app's launcher activity, which then stands for the app's icon
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Inbox");
        pm.addActivityIfNotPresent(mail);
        pm.addIntentFilterForActivity(mail, launcher());
        Resources own = context.getResources();
        // resources is Robolectric's static map from package name to Resources. The pack's entry
        // answers 1 for the appfilter name and resolves every other name against this app's own
        // package, so the drawable named in the filter becomes this app's ic_camera_app.
        ShadowPackageManager.resources.put("com.example.icons", new Resources(own.getAssets(), own.getDisplayMetrics(), own.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String pkg) {
                return name.equals("appfilter") ? 1 : own.getIdentifier(name, type, context.getPackageName());
            }

            @Override
            public XmlResourceParser getXml(int id) {
                XmlPullParser xml = Xml.newPullParser();
                try {
                    // The parser reads an inline appfilter whose one item names the mail activity;
                    // ComponentName's toString gives the ComponentInfo{package/class} form that is
                    // written into the component attribute.
                    xml.setInput(new StringReader("<resources><item component=\"" + mail + "\" drawable=\"ic_camera_app\"/></resources>"));
                } catch (XmlPullParserException e) {
                    throw new AssertionError(e);
                }
                // getXml must return an XmlResourceParser, so a proxy hands each call to the
                // XmlPullParser method with the same name and parameter types; only methods that
                // XmlPullParser declares can be answered.
                return (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{XmlResourceParser.class},
                        (proxy, m, args) -> XmlPullParser.class.getMethod(m.getName(), m.getParameterTypes()).invoke(xml, args));
            }
        });
        // The mail app's icon now comes from the pack: the drawable was created from
        // ic_camera_app.
        assertEquals(R.drawable.ic_camera_app, shadowOf(DeviceHelper.getAppIcon(context, "com.example.mail")).getCreatedFromResId());

        // a boolean: banners off, and their timeout leaves the screen
        tap(screen, "pref_banner_enable");
        // The switch started on, so one tap stores false, and the banner timeout preference is
        // removed from the screen.
        assertFalse(PreferenceHelper.getBoolean2(context, "pref_banner_enable"));
        assertNull(screen.findPreference("pref_banner_timeout3"));

        // the lock screen appearance opens the banner screen of slot 1
        tap(screen, "pref_notification_appearance_lockscreen");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The lock-screen appearance row starts BannerPreferenceActivity with mode 1 for slot 1,
        // and that activity is built from the same intent.
        assertEquals(1, intent.getIntExtra("mode", -1));
        BasePreferenceFragment banner = shown(Robolectric.buildActivity(BannerPreferenceActivity.class, intent).setup().get());
        tap(banner, "pref_display_actions");
        choose(banner, "pref_notification_maxlines", "2");
        // Changes made on the slot 1 screen are stored for slot 1 only; slot 0 keeps false and its
        // default of 5 lines.
        assertTrue(PreferenceHelper.getSlotBoolean(context, 1, "pref_display_actions"));
        assertFalse(PreferenceHelper.getSlotBoolean(context, 0, "pref_display_actions"));
        assertEquals(2, PreferenceHelper.getSlotInt(context, 1, "pref_notification_maxlines"));
        assertEquals(5, PreferenceHelper.getSlotInt(context, 0, "pref_notification_maxlines"));
    }

    private BasePreferenceFragment appSettings(String pkg) {
        // The per-app screen takes the package to edit from the packageName extra.
        Intent intent = new Intent(context, SpecificPreferenceActivity.class).putExtra("packageName", pkg);
        return shown(Robolectric.buildActivity(SpecificPreferenceActivity.class, intent).setup().get());
    }

    @Test
    public void perAppValuesStayWithTheirPackage() {
        BasePreferenceFragment mail = appSettings("com.example.mail");
        // An unset per-app sound shows the default summary, and the ringtone row stays disabled
        // until sound is turned on.
        assertEquals("Default (No)", mail.findPreference("pref_spec_sound_notification").getSummary().toString());
        assertFalse(mail.findPreference("pref_spec_sound_ringtone_uri").isEnabled());
        choose(mail, "pref_spec_sound_notification", "On");
        assertTrue(mail.findPreference("pref_spec_sound_ringtone_uri").isEnabled());
        choose(mail, "pref_spec_display_privacy", "Hide the content");

        BasePreferenceFragment chat = appSettings("com.example.chat");
        // A second package starts at Default, so the choice made for mail did not carry over.
        assertEquals("Default", chat.findPreference("pref_spec_display_privacy").getSummary().toString());
        choose(chat, "pref_spec_display_privacy", "Hide the title");

        // Each package reads back its own choice; a package that was never configured gets
        // showall.
        assertTrue(PreferenceHelper.isSoundNotification(context, "com.example.mail"));
        assertFalse(PreferenceHelper.isSoundNotification(context, "com.example.chat"));
        assertEquals("hidecontent", PreferenceHelper.getDisplayPrivacy(context, "com.example.mail"));
        assertEquals("hidetitle", PreferenceHelper.getDisplayPrivacy(context, "com.example.chat"));
        assertEquals("showall", PreferenceHelper.getDisplayPrivacy(context, "com.example.other"));
    }

    @Test
    public void soundTickerAdvancedLockScreenAndAboutScreens() {
        MainActivity activity = section("sound");
        BasePreferenceFragment sound = shown(activity);
        // Tapping the global sound switch opens a dialog and already turns sound on for a package
        // that has no per-app setting.
        tap(sound, "pref_sound_notification");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(PreferenceHelper.isSoundNotification(context, "com.example.mail"));

        activity.openSection("ticker", false);
        choose(shown(activity), "pref_ticker_speed", "Slow");
        // "Slow" is stored as the int 4000.
        assertEquals(4000, PreferenceHelper.getInt2(context, "pref_ticker_speed"));

        activity.openSection("lockscreen", false);
        choose(shown(activity), "pref_lockscreen_battery", "Always");
        assertEquals("Always", shown(activity).findPreference("pref_lockscreen_battery").getSummary().toString());
        // The summary shows the label "Always", while the stored value is "on".
        assertEquals("on", PreferenceHelper.getString2(context, "pref_lockscreen_battery"));

        // the camera shortcut offers the camera, then the launchable apps by label; this flavour keeps the camera
        for (String[] app : new String[][]{{"com.example.zoom", "zoom"}, {"com.example.album", "Album"}}) {
            ComponentName main = new ComponentName(app[0], app[0] + ".Main");
            install(app[0], app[1]).addActivityIfNotPresent(main);
            // Each app gets a main activity with the launcher filter, so that it appears among the
            // launchable apps.
            shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, launcher());
        }
        tap(shown(activity), "pref_lockscreen_camera");
        AlertDialog apps = ShadowAlertDialog.getLatestAlertDialog();
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < apps.getListView().getAdapter().getCount(); i++)
            labels.append(((TextView) apps.getListView().getAdapter().getView(i, null, apps.getListView()).findViewById(R.id.title)).getText()).append('|');
        // Camera comes first, then the installed apps; each label is read from a freshly built
        // adapter row.
        assertEquals("Camera|Album|zoom|", labels.toString());
        // Row 1 is Album; clicking its selectable view closes the dialog.
        apps.getListView().getAdapter().getView(1, null, apps.getListView()).findViewById(R.id.selectable).performClick();
        assertFalse(apps.isShowing());
        assertEquals("camera", PreferenceHelper.getString2(context, "pref_lockscreen_camera"));

        // the downtime start is picked on the time picker
        activity.openSection("advanced", false);
        BasePreferenceFragment advanced = shown(activity);
        tap(advanced, "pref_downtime_start");
        // The time picker is a fragment added under the tag "start"; the time is set on its layout
        // and confirmed with the done button.
        RadialTimePickerDialog picker = (RadialTimePickerDialog) activity.getSupportFragmentManager().findFragmentByTag("start");
        ((RadialPickerLayout) picker.getView().findViewById(com.doomonafireball.betterpickers.R.id.time_picker)).setTime(21, 30);
        picker.getView().findViewById(com.doomonafireball.betterpickers.R.id.done_button).performClick();
        idle();
        // The time is stored as 24-hour text and shown in the summary in 12-hour form.
        assertEquals("21:30", PreferenceHelper.getString2(context, "pref_downtime_start"));
        assertEquals("9:30 PM", advanced.findPreference("pref_downtime_start").getSummary().toString());
        // turning history off deletes what it holds
        HistoryDataSource history = HistoryDataSource.getInstance(context);
        history.open();
        history.addNotification(notification("com.example.mail", "Hi"));
        // One entry added directly shows the store works before history is turned off.
        assertEquals(1, history.getAllNotifications().size());
        tap(advanced, "pref_history_disable");
        // The source is opened again after the tap before it is read; the entry is gone.
        history.open();
        assertEquals(0, history.getAllNotifications().size());
        history.close();

        // about: tips come back, feedback offers its choices
        activity.openSection("about", false);
        // Opening the about section starts AboutActivity, and that screen is built from the
        // started intent.
        BasePreferenceFragment about = shown(Robolectric.buildActivity(AboutActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get());
        PreferenceHelper.setBoolean(context, "infobar_fragment_sound", true);
        tap(about, "about_resettutorials");
        // getBooleanOr falls back to true, so false here means resetting the tutorials stored
        // false for the tip flag.
        assertFalse(PreferenceHelper.getBooleanOr(context, "infobar_fragment_sound", true));
        assertTrue(row(about, "about_plusone").findViewById(R.id.plus_one_button) != null);
        tap(about, "about_feedback");
        // The feedback dialog lists four choices.
        assertEquals(4, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
    }
}
