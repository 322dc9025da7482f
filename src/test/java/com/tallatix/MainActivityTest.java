/*
 * Drives MainActivity under Robolectric through its drawer: the sections it lists and opens, the
 * service switch with and without a lock screen, start-up and launch-count dialogs, and the pro
 * purchase flow. The static helpers start an activity, read the drawer items by tag and click
 * them. They run the main looper so posted work finishes before each check. Dialog and broadcast
 * counts cover everything shown or sent during the test, so each count includes every earlier
 * launch in the same test.
 */
package com.tallatix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.a.a.g;
import com.heinrichreimersoftware.material_drawer.DrawerView;
import com.heinrichreimersoftware.material_drawer.structure.DrawerItem;
import com.tallatix.about.AboutActivity;
import com.tallatix.ads.RecommendedAppsActivity;
import com.tallatix.billing.InAppBilling;
import com.tallatix.debug.DebugActivity;
import com.tallatix.lockscreen.PatternSetActivity;
import com.tallatix.history.HistoryFragment;
import com.tallatix.notification.NotificationPreferencesFragment;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.sound.SoundPreferenceFragment;
import com.tallatix.view.RateDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Work the activity starts in async tasks then runs at once on the calling thread and
        // finishes inside the call.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void consumeTestPurchase() {
        // The purchase is consumed and posted work is run, so a purchase made in one test does not
        // carry into the next.
        InAppBilling.consumeProPurchase(app);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // frames for the drawer's slide
        for (int i = 0; i < 40; i++) {
            // Forty steps of 20 ms advance the clock by 800 ms. Calling computeScroll after each
            // step lets the drawer layout move its slide on, so isDrawerOpen sees the final state.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            activity.findViewById(R.id.drawer_layout).computeScroll();
        }
        return activity;
    }

    static DrawerView drawer(MainActivity activity) {
        return (DrawerView) activity.findViewById(R.id.drawer);
    }

    static List<String> tags(MainActivity activity) {
        List<String> tags = new ArrayList<>();
        // Items without a tag add null, which prints as null in the expected strings.
        for (int i = 0; i < drawer(activity).getAdapter().getCount(); i++) {
            tags.add(((DrawerItem) drawer(activity).getAdapter().getItem(i)).getTag());
        }
        return tags;
    }

    static void click(MainActivity activity, String tag) {
        // The drawer's item list is its child at index 1. The click passes no view and uses the
        // position as the id, so the tag must be in the list.
        ListView list = (ListView) drawer(activity).getChildAt(1);
        int position = tags(activity).indexOf(tag);
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment section(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static boolean selected(MainActivity activity, String tag) {
        return ((DrawerItem) drawer(activity).getAdapter().getItem(tags(activity).indexOf(tag))).isSelected();
    }

    @Test
    public void drawerListsTheFlavourSectionsAndOpensThem() {
        MainActivity activity = start();

        assertTrue(activity.getSupportActionBar() != null);
        assertTrue(activity.isDrawerOpen());
        // Opening the drawer on the first launch stores this flag, which is why a later start
        // leaves the drawer closed.
        assertTrue(PreferenceHelper.getBooleanOr(app, "navigation_drawer_learned", false));
        assertEquals("[history, apps, lockscreen, notifications, sound, advanced, null, buy, morefreeapps, about, ourapps, null, version]",
                tags(activity).toString());

        click(activity, "history");
        assertTrue(section(activity) instanceof HistoryFragment);
        assertTrue(selected(activity, "history"));
        click(activity, "notifications");
        assertTrue(section(activity) instanceof NotificationPreferencesFragment);
        assertTrue(selected(activity, "notifications"));
        assertFalse(selected(activity, "history"));

        // With true, pressing back returns to the section shown before, as the checks below show.
        activity.openSection("sound", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(section(activity) instanceof SoundPreferenceFragment);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(section(activity) instanceof NotificationPreferencesFragment);

        click(activity, "about");
        // About opens a separate activity, not a fragment section.
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // the drawer opens by itself only on the first launch
        assertFalse(start().isDrawerOpen());
    }

    @Test
    public void aDrawerClickWhileTheDrawerReloadsMarksTheShownItem() {
        MainActivity activity = start();
        // the new list is built; the drawer shows the old one until the task posts it
        activity.reloadDrawer();
        ListView list = (ListView) drawer(activity).getChildAt(1);
        int position = tags(activity).indexOf("notifications");
        // The click lands while the old list is still shown; the checks require the clicked item
        // to end up selected and apps not.
        list.performItemClick(null, position, position);
        assertTrue(selected(activity, "notifications"));
        assertFalse(selected(activity, "apps"));
    }

    @Test
    public void serviceSwitchFlipsTheServiceBothWays() {
        // The receiver permission lets broadcasts sent with it reach the background receiver, and
        // WRITE_SETTINGS lets the screen timeout be changed.
        shadowOf(app).grantPermissions(app.getPackageName() + ".BACKGROUND_RECEIVER", "android.permission.WRITE_SETTINGS");
        // Set before the service is created, this is the timeout the service is expected to return
        // to.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        Robolectric.buildService(BackgroundService.class).create();
        MainActivity activity = start();
        DrawerView drawer = drawer(activity);
        // as the lock screen leaves it (its values end in 1, so the service does not store them)
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 10001);

        drawer.getSwitchView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PreferenceHelper.getBooleanOr(app, "pref_service_enabled", true));
        assertFalse(drawer.getSwitchView().isChecked());
        assertEquals(app.getString(R.string.drawer_service_disabled), drawer.getProfile().getName());
        // the service heard it and went back to the home screen's timeout
        assertEquals(30000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));

        drawer.getSwitchView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreferenceHelper.getBooleanOr(app, "pref_service_enabled", true));
        assertTrue(drawer.getSwitchView().isChecked());
        assertEquals(app.getString(R.string.drawer_service_enabled), drawer.getProfile().getName());
        // Turning the service back on is announced by a broadcast; only the last broadcast sent is
        // checked.
        assertEquals("action_service_enable", last(shadowOf(app).getBroadcastIntents()).getAction());
    }

    @Test
    public void withALockTheServiceStopsOnlyOnceConfirmed() {
        // With pattern security set, switching the service off must first confirm the pattern.
        PreferenceHelper.setString(app, "pref_lockscreen_security", "pattern");
        MainActivity activity = start();
        drawer(activity).getSwitchView().performClick();

        // The switch opens the pattern screen in confirm mode and leaves the service enabled until
        // a result arrives.
        Intent confirm = shadowOf(activity).getNextStartedActivity();
        assertEquals(PatternSetActivity.class.getName(), confirm.getComponent().getClassName());
        assertTrue(confirm.getBooleanExtra("confirm", false));
        assertTrue(PreferenceHelper.getBooleanOr(app, "pref_service_enabled", true));

        // Request code 1 with result 0 (RESULT_CANCELED) and confirmed false keeps the service on.
        // Result -1 (RESULT_OK) with confirmed true turns it off.
        activity.onActivityResult(1, 0, new Intent().putExtra("confirmed", false));
        assertTrue(PreferenceHelper.getBooleanOr(app, "pref_service_enabled", true));
        activity.onActivityResult(1, -1, new Intent().putExtra("confirmed", true));
        assertFalse(PreferenceHelper.getBooleanOr(app, "pref_service_enabled", true));
    }

    @Test
    public void startDialogsAppearOnceAndLocationIsAsked() {
        MainActivity activity = start();
        // notification access is missing: the quick reply setup is asked for once
        assertEquals(1, dialogsTitled(R.string.dialog_quick_reply_title));
        // This dialog appears once only when AppFlavor.isTicklr holds, and never otherwise.
        assertEquals(AppFlavor.isTicklr(app) ? 1 : 0, dialogsTitled(R.string.dialog_ticklr_m_title));
        // the community invitation never reaches ad (trial) users
        assertEquals(0, dialogsTitled(R.string.dialog_start_title));

        if (AppFlavor.isLockerOrSlideLock(app)) {
            // Only flavours for which isLockerOrSlideLock holds ask for permissions at start, with
            // request code 2.
            assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        } else {
            assertNull(shadowOf(activity).getLastRequestedPermission());
        }
        // Codes 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED, so the first result denies
        // one permission and the second grants both. Across both results exactly one weather start
        // broadcast is counted.
        activity.onRequestPermissionsResult(2, new String[]{"a", "b"}, new int[]{0, -1});
        activity.onRequestPermissionsResult(2, new String[]{"a", "b"}, new int[]{0, 0});
        assertEquals(1, broadcasts("action_weather_service_start"));

        // With pro stored, two more launches show the start dialog once and do not repeat the
        // quick reply dialog. The counts include the first launch above.
        PreferenceHelper.setBoolean(app, "pro", true);
        start();
        start();
        assertEquals(1, dialogsTitled(R.string.dialog_quick_reply_title));
        assertEquals(1, dialogsTitled(R.string.dialog_start_title));
    }

    @Test
    public void buyItemOffersProAndTheStandInRefuses() {
        MainActivity activity = start();
        click(activity, "buy");
        // The latest dialog is the pro offer, and its positive button starts the purchase.
        AlertDialog pro = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_pro_message), shadowOf(pro).getMessage().toString());
        pro.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Without an owned purchase, the flow ends in the error dialog, the build stays unlicensed
        // and the buy item remains.
        assertEquals(1, dialogsTitled(R.string.purchase_error_title));
        assertFalse(AppFlavor.isLicensed(app));
        assertTrue(tags(activity).contains("buy"));
    }

    @Test
    public void testOwnedPurchaseUnlocksPro() {
        MainActivity activity = start();
        g.ownForTest("pro");
        click(activity, "buy");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A successful purchase stores pro, returns to the history section and rebuilds the drawer
        // without buy and morefreeapps.
        assertTrue(PreferenceHelper.getBooleanOr(app, "pro", false));
        assertTrue(section(activity) instanceof HistoryFragment);
        assertFalse(tags(activity).contains("buy"));
        assertFalse(tags(activity).contains("morefreeapps"));
        assertFalse(AppFlavor.isTrial(app));
        // A second purchase attempt only shows a toast.
        activity.startPurchase();
        assertEquals("Already bought", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void seventhLaunchAsksForProAndARating() throws Exception {
        // launchCount is static in both classes, so both are zeroed to count only the launches in
        // this test.
        for (Class<?> counter : new Class<?>[]{MainActivity.class, RateDialog.class}) {
            Field field = counter.getDeclaredField("launchCount");
            field.setAccessible(true);
            field.setInt(null, 0);
        }
        // Six launches show neither dialog; the seventh shows each of them once.
        for (int i = 0; i < 6; i++) {
            start();
        }
        assertEquals(0, dialogsTitled(R.string.message_pro_title));
        assertEquals(0, dialogsTitled(R.string.about_rate_title));
        start();
        assertEquals(1, dialogsTitled(R.string.message_pro_title));
        assertEquals(1, dialogsTitled(R.string.about_rate_title));
    }

    @Test
    public void infoItemsStartTheirScreens() {
        MainActivity activity = start();
        click(activity, "version");
        // The version item shows the info dialog, titled with the app name and version.
        assertEquals(app.getString(R.string.app_name) + " " + AppFlavor.getVersionName(app),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        click(activity, "ourapps");
        // The ourapps item opens a market search whose query starts with pub:.
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("market://search?q=pub:"));
        click(activity, "morefreeapps");
        assertEquals(RecommendedAppsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.openSection("debug", false);
        Intent debug = shadowOf(app).getNextStartedActivity();
        assertEquals(DebugActivity.class.getName(), debug.getComponent().getClassName());
        // DebugActivity is built from the intent just started, and the first child of its first
        // content child must hold text.
        ViewGroup log = (ViewGroup) Robolectric.buildActivity(DebugActivity.class, debug).setup().get().findViewById(android.R.id.content);
        assertTrue(((TextView) ((ViewGroup) log.getChildAt(0)).getChildAt(0)).getText().length() > 0);
    }

    private int dialogsTitled(int title) {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a missing title into "null", so untitled dialogs never match;
            // dismissed dialogs are still counted.
            if (dialog instanceof AlertDialog && app.getString(title).equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                count++;
            }
        }
        return count;
    }

    private int broadcasts(String action) {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Comparing from the action side skips intents without an action instead of failing on
            // them.
            if (action.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    private static Intent last(List<Intent> intents) {
        // Throws on an empty list; callers expect at least one broadcast.
        return intents.get(intents.size() - 1);
    }
}
