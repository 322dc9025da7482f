package com.tallatix.reminder;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.heinrichreimersoftware.material_drawer.DrawerView;
import com.heinrichreimersoftware.material_drawer.a.b_2;
import com.tallatix.BackgroundService;
import com.tallatix.MainActivity;
import com.tallatix.R;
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
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void buyPro() {
        // Reminders are a pro feature: store the flag as the app does after a purchase.
        PreferenceHelper.setBoolean(context, "pro", true);
    }

    private static NotificationData chat() {
        Notification n = new Notification();
        n.when = 1000L;
        NotificationData data = new NotificationData("com.example.chat", n);
        data.titleText = "Anna";
        data.messageText = "Call me back";
        return data;
    }

    private static List<ReminderEntry> stored(Context context) {
        ReminderDataSource source = ReminderDataSource.getInstance(context);
        source.open();
        List<ReminderEntry> all = source.getAllReminders();
        source.close();
        return all;
    }

    static boolean shows(WindowManager wm, String text) {
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (contains(v, text)) return true;
        }
        return false;
    }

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
        ShadowSettings.setCanDrawOverlays(true);
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        Robolectric.buildService(BackgroundService.class).create();
        Intent intent = new Intent(context, TransparentReminderDialogActivity.class)
                .putExtra("notification", chat().serialize());
        Robolectric.buildActivity(TransparentReminderDialogActivity.class, intent).setup();
        ListView options = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(7, options.getAdapter().getCount());
        options.performItemClick(null, 3, 3); // in 30 minutes
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, stored(context).size());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertNotNull(alarm);
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + 29 * 60000L);

        Intent fire = shadowOf(alarm.operation).getSavedIntent();
        context.sendBroadcast(fire);
        shadowOf(Looper.getMainLooper()).idle();
        ReminderDataSource s = ReminderDataSource.getInstance(context); s.open();
        assertEquals(1, s.getByFired(true).size());
        s.close();
        assertTrue(shows(((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)), "Call me back"));
    }

    @Test
    public void drawerRemindersItemListsAReminderAndRemovesIt() {
        PreferenceHelper.setBoolean(context, "pref_history_disable", true);
        ReminderDataSource source = ReminderDataSource.getInstance(context);
        source.open();
        source.addTimedReminder(context, chat(), new Date(System.currentTimeMillis() + 3600000L));
        source.close();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DrawerView drawer = (DrawerView) main.findViewById(R.id.drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            b_2 item = (b_2) drawer.getAdapter().getItem(i);
            if (main.getString(R.string.reminders_title).equals(item.getTextPrimary())) item.getOnItemClickListener().a(item, i);
        }
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ReminderActivity.class.getName(), started.getComponent().getClassName());

        ReminderActivity list = Robolectric.buildActivity(ReminderActivity.class, started).setup().get();
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        assertEquals(1, rows.getAdapter().getCount());
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        assertTrue(contains(rows, "Call me back"));
        rows.performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rows.getAdapter().getCount());
        assertEquals(0, stored(context).size());
    }
}
