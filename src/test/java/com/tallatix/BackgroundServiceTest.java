/*
 * Runs BackgroundService under Robolectric. It checks that the main activity and the boot
 * broadcast start the service, and that creating it without wifi info clears
 * NetworkStateReceiver.connected. It also checks that the action receiver vibrates, shows a test
 * notification window and leaves the history empty. setUp runs before each test so history starts
 * fresh, overlays are allowed and async tasks finish inline.
 */
package com.tallatix;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.tallatix.history.HistoryDataSource;
import com.tallatix.network.NetworkStateReceiver;
import com.tallatix.preference.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The history singleton would keep the database of an earlier test's application
        ReflectionHelpers.setStaticField(com.tallatix.history.HistoryDataSource.class, "instance", null);
        // Reports overlay permission as granted, which the window checks below rely on.
        ShadowSettings.setCanDrawOverlays(true);
        // Async tasks then run at once on the calling thread, so their work is done before the
        // next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static boolean startedBackgroundService(Application app) {
        // Takes started-service intents off the queue until one names BackgroundService. Intents
        // before it are dropped, and those after it stay queued for the next call.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(BackgroundService.class.getName())) return true;
        return false;
    }

    @Test
    public void startsFromMainActivityAndAtBoot() {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(startedBackgroundService(app));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        // Broadcasts reach receivers through the main looper, so the looper is run until idle
        // before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(startedBackgroundService(app));
    }

    @Test
    public void startsOnADeviceWithoutWifi() {
        // Preset to true so the assertion shows that creating the service recomputed the flag from
        // the missing wifi info.
        NetworkStateReceiver.connected = true;
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        Robolectric.buildService(BackgroundService.class).create();
        assertFalse(NetworkStateReceiver.connected);
    }

    @Test
    public void actionReceiverRunsTestNotificationsAndAlerts() {
        Robolectric.buildService(BackgroundService.class).create();
        PreferenceHelper.setBoolean(app, "pref_sound_vibrate_notification", true);

        // The permission argument limits delivery to receivers that hold it.
        app.sendBroadcast(new Intent("action_test_sound_vibration"), app.getPackageName() + ".BACKGROUND_RECEIVER");
        shadowOf(Looper.getMainLooper()).idle();
        // With the sound-and-vibrate preference on, the expected pattern waits 0 ms and then
        // vibrates for 400 ms.
        assertArrayEquals(new long[]{0, 400}, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());

        app.sendBroadcast(new Intent("action_handle_test_notification"), app.getPackageName() + ".BACKGROUND_RECEIVER");
        shadowOf(Looper.getMainLooper()).idle();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        assertEquals(View.VISIBLE, windows.get(0).getVisibility());
        TextView title = firstText(windows.get(0));
        assertNotNull(title);
        // The window's first visible text is expected to be one of these sample titles.
        assertTrue(title.getText().toString(), Arrays.asList("Anna", "Tom", "Calendar", "Sarah").contains(title.getText().toString()));

        HistoryDataSource history = HistoryDataSource.getInstance(app);
        history.open();
        // The test notification leaves no entry in history.
        assertEquals(0, history.getAllNotifications().size());
        history.close();
    }

    private static TextView firstText(View v) {
        // Searches depth first in child order and returns the first visible TextView, or null when
        // there is none. A hidden ViewGroup is still searched.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) return (TextView) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                TextView t = firstText(((android.view.ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        return null;
    }
}
