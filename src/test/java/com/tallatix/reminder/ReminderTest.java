/*
 * Drives the reminder feature end to end under Robolectric. Reminders are set from a floating
 * banner's icon, from the lock screen, from a custom date picked after unlocking and from Wi-Fi
 * network changes, and are listed and deleted through the main drawer. Every test reads the stored
 * reminders through the ReminderDataSource singleton with an open, query, close pair. It checks
 * the scheduled alarms through the AlarmManager shadow. Work the code posts only runs when a test
 * idles the main looper, so each action is followed by an idle before its result is asserted.
 * `buyPro` resets the shared state before each test: the pro flag, the reminder table, the overlay
 * lock screen's static fields and the receiver's connected flag.
 */
package com.tallatix.reminder;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.doomonafireball.betterpickers.radialtimepicker.RadialPickerLayout;
import com.doomonafireball.betterpickers.radialtimepicker.RadialTimePickerDialog;
import com.heinrichreimersoftware.material_drawer.DrawerView;
import com.heinrichreimersoftware.material_drawer.structure.DrawerItem;
import com.tallatix.BackgroundService;
import com.tallatix.MainActivity;
import com.tallatix.R;
import com.tallatix.lockscreen.LockscreenTest;
import com.tallatix.lockscreen.OverlayLockscreen;
import com.tallatix.network.NetworkStateReceiver;
import com.tallatix.service.NotificationListenerKitKat;
import com.tallatix.NotificationData;
import com.tallatix.preference.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    /**
     * The application Robolectric sets up for the running test; helpers and assertions all resolve
     * system services and preferences from it.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test, so no test depends on another's leftovers; the ringer is set to
     * silent here, and only the drawer test switches it to vibrate.
     */
    @Before
    public void buyPro() {
        // Reminders are a pro feature: store the flag as the app does after a purchase.
        PreferenceHelper.setBoolean(context, "pro", true);
        // The data source is a process-wide singleton: start each test with an empty table.
        ReminderDataSource source = ReminderDataSource.getInstance(context);
        // The table is only touched between open and close, the same pairing every read below
        // uses.
        source.open();
        source.deleteAll();
        source.close();
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // no lock screen or Wi-Fi state left from an earlier test
        ReflectionHelpers.setStaticField(OverlayLockscreen.class, "lockscreenView", null);
        // Together with the null view above, this makes the lock screen tests start with no
        // overlay showing.
        ReflectionHelpers.setStaticField(OverlayLockscreen.class, "visible", false);
        // Tests that send network changes start from a connected state, so a DISCONNECTED
        // broadcast is a real change.
        NetworkStateReceiver.connected = true;
    }

    /**
     * A fixed chat notification. Its `when` of 1000 is the value the Wi-Fi test overrides to tell
     * two otherwise equal notifications apart.
     */
    private static NotificationData chat() {
        Notification n = new Notification();
        n.when = 1000L;
        NotificationData data = new NotificationData("com.example.chat", n);
        data.titleText = "Anna";
        data.messageText = "Call me back";
        return data;
    }

    /**
     * Reads every stored reminder inside its own open/close pair; tests call it again after each
     * action instead of keeping an earlier result.
     */
    private static List<ReminderEntry> stored(Context context) {
        ReminderDataSource source = ReminderDataSource.getInstance(context);
        source.open();
        List<ReminderEntry> all = source.getAllReminders();
        source.close();
        return all;
    }

    /**
     * True if any view the window manager shadow has added, shown or not, holds a TextView with
     * exactly this text.
     */
    static boolean shows(WindowManager wm, String text) {
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (contains(v, text)) return true;
        }
        return false;
    }

    /**
     * Depth-first search of the view tree; `contentEquals` compares characters only, so styled
     * text matches as long as its characters are equal.
     */
    static boolean contains(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (contains(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void bannerIconSetsReminderThatFiresAndShowsAgain() {
        // Overlay permission is granted so banners can be added as windows.
        ShadowSettings.setCanDrawOverlays(true);
        // AsyncTasks run inline on the calling thread, so their results exist by the time the
        // looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.buildService(BackgroundService.class).create();
        // posted to the listener service; a tap on the banner's icon offers the reminders
        Notification posted = new Notification.Builder(context).setSmallIcon(R.drawable.ic_actionbar)
                .setContentTitle("Anna").setContentText("Call me back").build();
        // Arguments: package, op package, id 1, no tag, this process's uid, pid 0, the
        // notification, the user, no group key, post time 1000.
        Robolectric.buildService(NotificationListenerKitKat.class).create().get().onNotificationPosted(new StatusBarNotification(
                "com.example.chat", "com.example.chat", 1, null, Process.myUid(), 0, posted, Process.myUserHandle(), null, 1000L));
        // Lets the listener's posted work add the banner window.
        shadowOf(Looper.getMainLooper()).idle();
        // Clicks the icon of every added window that has one; the click starts the reminder dialog
        // activity.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews())
            if (v.findViewById(R.id.banner_icon_layout) != null) v.findViewById(R.id.banner_icon_layout).performClick();
        Intent intent = shadowOf(context).getNextStartedActivity();
        assertEquals(TransparentReminderDialogActivity.class.getName(), intent.getComponent().getClassName());
        // `setup` runs create, start and resume, which is when the dialog with the choices
        // appears.
        Robolectric.buildActivity(TransparentReminderDialogActivity.class, intent).setup();
        ListView options = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Seven choices are offered.
        assertEquals(7, options.getAdapter().getCount());
        options.performItemClick(null, 3, 3); // in 30 minutes
        shadowOf(Looper.getMainLooper()).idle();

        // Picking a choice both stores a reminder and schedules an alarm.
        assertEquals(1, stored(context).size());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertNotNull(alarm);
        // The reminder time is taken when the choice is clicked, which is earlier than `now` here,
        // so the bound is 29 minutes rather than 30. For example, if the click came 5 ms before
        // this line, the trigger is now + 1,799,995 ms, which is above now + 1,740,000.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + 29 * 60000L);

        // Sends the alarm's saved intent directly, which is what the alarm going off would
        // deliver.
        Intent fire = shadowOf(alarm.operation).getSavedIntent();
        context.sendBroadcast(fire);
        shadowOf(Looper.getMainLooper()).idle();
        ReminderDataSource s = ReminderDataSource.getInstance(context); s.open();
        // Firing marks the stored reminder as fired rather than removing it.
        assertEquals(1, s.getByFired(true).size());
        s.close();
        // The fired reminder shows the message again as a window.
        assertTrue(shows(((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)), "Call me back"));
    }

    /** The reminder choices a tap on a notification's icon opens on the lock screen. */
    private ListView lockscreenReminderOptions() {
        // Turns the screen off so the overlay lock screen is shown, then puts the chat
        // notification on it.
        View lockscreen = LockscreenTest.screenOff(context);
        OverlayLockscreen.applyItem(context, chat());
        LockscreenTest.idle(100);
        View list = lockscreen.findViewById(R.id.swipeableBannerList);
        // The list gets an exact 480 by 800 size and a layout so its banner rows exist and can be
        // clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewById(R.id.banner_icon_layout).performClick();
        // The options list is the first child of the first child of the dialog container the icon
        // tap fills.
        return (ListView) ((ViewGroup) ((ViewGroup) lockscreen.findViewById(R.id.lockscreen_dialog_container)).getChildAt(0)).getChildAt(0);
    }

    @Test
    public void lockscreenIconSetsAReminder() {
        ListView options = lockscreenReminderOptions();
        // Position 4 is "in an hour". The row view built by the adapter is clicked, not the list's
        // item click.
        options.getAdapter().getView(4, null, options).performClick(); // in an hour
        assertEquals(1, stored(context).size());
        // The one-minute slack covers the time between the click and this check.
        assertTrue(stored(context).get(0).getDate().getTime() > System.currentTimeMillis() + 59 * 60000L);
    }

    @Test
    public void customDateFromTheLockscreenIsPickedAfterTheUnlock() {
        ListView options = lockscreenReminderOptions();
        // Position 6 asks for a custom date, which is picked in an activity after the lock screen
        // closes.
        options.getAdapter().getView(6, null, options).performClick();
        LockscreenTest.idle(400); // the unlock fade, then the pickers open
        Intent custom = shadowOf(context).getNextStartedActivity();
        while (custom != null && !custom.getBooleanExtra("custom_date", false)) custom = shadowOf(context).getNextStartedActivity();
        TransparentReminderDialogActivity activity = Robolectric.buildActivity(TransparentReminderDialogActivity.class, custom).setup().get();
        LockscreenTest.idle(100);
        // The pickers are fragments found by tag; pressing Done on the date picker keeps its
        // preset day, which the assertion below expects to be tomorrow.
        CalendarDatePickerDialog date = (CalendarDatePickerDialog) activity.getSupportFragmentManager().findFragmentByTag("date_picker");
        date.getView().findViewById(com.doomonafireball.betterpickers.R.id.done).performClick();
        LockscreenTest.idle(100);
        RadialTimePickerDialog time = (RadialTimePickerDialog) activity.getSupportFragmentManager().findFragmentByTag("time_picker");
        ((RadialPickerLayout) time.getView().findViewById(com.doomonafireball.betterpickers.R.id.time_picker)).setTime(21, 30);
        // Confirming the time stores the reminder at the picked day and time.
        time.getView().findViewById(com.doomonafireball.betterpickers.R.id.done_button).performClick();
        LockscreenTest.idle(100);

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        // `%tF` prints year-month-day, the same shape as the `yyyy-MM-dd` pattern, so both sides
        // read as that day followed by " 21:30".
        assertEquals(String.format("%tF 21:30", tomorrow), new SimpleDateFormat("yyyy-MM-dd HH:mm").format(stored(context).get(0).getDate()));
    }

    @Test
    public void drawerRemindersItemListsAReminderAndRemovesIt() {
        PreferenceHelper.setBoolean(context, "pref_history_disable", true);
        ReminderDataSource source = ReminderDataSource.getInstance(context);
        source.open();
        // A reminder one hour (3,600,000 ms) ahead, which also schedules the alarm checked below.
        source.addTimedReminder(context, chat(), new Date(System.currentTimeMillis() + 3600000L));
        source.close();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DrawerView drawer = (DrawerView) main.findViewById(R.id.drawer);
        // Finds the drawer item whose primary text is the reminders title and calls its click
        // listener directly.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            DrawerItem item = (DrawerItem) drawer.getAdapter().getItem(i);
            if (main.getString(R.string.reminders_title).equals(item.getTextPrimary())) item.getOnItemClickListener().onClick(item, i);
        }
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ReminderActivity.class.getName(), started.getComponent().getClassName());

        ReminderActivity list = Robolectric.buildActivity(ReminderActivity.class, started).setup().get();
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        assertEquals(1, rows.getAdapter().getCount());
        // Measures with unspecified size on both axes, then lays out at 1000 by 1000 so the rows
        // are created and `contains` can find the text.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        assertTrue(contains(rows, "Call me back"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        assertNotNull(alarms.getNextScheduledAlarm());
        // Clicking a row asks for confirmation; the positive button deletes it.
        rows.performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting updates the shown list, the table and the alarm together.
        assertEquals(0, rows.getAdapter().getCount());
        assertEquals(0, stored(context).size());
        assertNull(alarms.getNextScheduledAlarm());

        // the reminder settings are one menu item away; their button plays a reminder's vibration
        PreferenceHelper.setBoolean(context, "pref_reminder_vibrate", true);
        // "50,50" is expected back as the array {50, 50} below.
        PreferenceHelper.setString(context, "pref_reminder_vibrate_pattern", "50,50");
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // The background service is created again after the ringer is switched to vibrate.
        Robolectric.buildService(BackgroundService.class).create();
        Menu menu = ((Toolbar) list.findViewById(R.id.toolbar_actionbar)).getMenu();
        // The first toolbar menu item opens the reminder settings.
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        // The settings intent is taken from the list activity's shadow, which recorded the start.
        ReminderPreferenceActivity settings = Robolectric.buildActivity(ReminderPreferenceActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The floating button plays the configured reminder vibration.
        settings.findViewById(R.id.button_floating_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new long[]{50, 50}, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
    }

    @Test
    public void aReminderRemovedAfterARestartLeavesNoAlarm() {
        ReminderDataSource source = ReminderDataSource.getInstance(context);
        source.open();
        // One hour ahead, so an alarm is pending when the restart is simulated.
        source.addTimedReminder(context, chat(), new Date(System.currentTimeMillis() + 3600000L));
        source.close();
        shadowOf(Looper.getMainLooper()).idle();
        // the process restarts: what the receiver kept in memory is gone, and the service re-arms
        // the stored reminders
        ReflectionHelpers.setStaticField(ReminderReceiver.class, "scheduledAlarms", new ArrayList<ReminderRequest>());
        // A newly created service re-arms the stored reminders from the table.
        Robolectric.buildService(BackgroundService.class).create();

        // Removal is asked for by broadcast, carrying the stored notification in serialized form
        // under the `notification` extra.
        context.sendBroadcast(new Intent("com.tallatix.REMINDER_REMOVED").putExtra("notification", stored(context).get(0).getNotification().serialize()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, stored(context).size());
        // The alarm re-armed after the restart is cancelled too, not only the one the cleared list
        // knew about.
        assertNull(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    /**
     * Opens the wallpaper reminder dialog for a notification and clicks the choice at `position`,
     * which uses the same number for the item's position and its id.
     */
    private void chooseOption(NotificationData notification, int position) {
        Robolectric.buildActivity(WallpaperReminderDialogActivity.class, new Intent(context, WallpaperReminderDialogActivity.class)
                .putExtra("notification", notification.serialize())).setup();
        ((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).performItemClick(null, position, position);
    }

    /**
     * Broadcasts a connectivity change carrying a Wi-Fi NetworkInfo that is available and in
     * `state`, then idles so the receivers run.
     */
    private void network(NetworkInfo.State state) {
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state));
        context.sendBroadcast(change);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wifiRemindersFireOnLeavingAndOnReachingTheirNetwork() {
        // home has no network yet: it is picked among the configured ones
        WifiConfiguration network = new WifiConfiguration();
        // Configured SSIDs are stored in quotes; the stored home preference is checked below
        // without them.
        network.SSID = "\"HomeNet\"";
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).addNetwork(network);
        NotificationData home = chat();
        NotificationData out = chat();
        // The second notification differs only in `when`, so the fired one can be identified.
        out.when = 2000L;
        // Choice 0 fires on reaching home. With no home network set yet, it opens a picker whose
        // positive button takes the configured network.
        chooseOption(home, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("HomeNet", PreferenceHelper.getString2(context, "pref_reminder_location_home_ssid"));
        // Choice 2 fires on leaving the network; two reminders are now stored.
        chooseOption(out, 2);
        assertEquals(2, stored(context).size());
        ReminderDataSource source = ReminderDataSource.getInstance(context);

        network(NetworkInfo.State.DISCONNECTED);
        source.open();
        // Losing the connection fires only the leaving reminder, identified by its `when` of 2000.
        assertEquals(out.when, source.getByFired(true).get(0).getNotification().when);
        assertEquals(1, source.getByFired(true).size());
        source.close();

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // Connecting while the Wi-Fi manager reports the home SSID fires the home reminder, so
        // both count as fired.
        network(NetworkInfo.State.CONNECTED);
        source.open();
        assertEquals(2, source.getByFired(true).size());
        source.close();
    }
}
