/*
 * Posts notifications to the listener service and checks what the user gets. That covers the
 * banner window and its queue, sound and vibration per package, the history list, waking the
 * screen, the proximity check, repeated alerts, quick replies, swipes and banner styling. `setUp`
 * clears the history singleton, grants overlay access, runs AsyncTasks inline, and creates the
 * background service before the listener, which every test posts to. `post` registers the sending
 * package, adds the notification as active in the listener's shadow, delivers it and idles the
 * looper. Tests then read the newest window through `window` and its visible text through `texts`,
 * and check `getActiveNotifications` to see whether the system notification was cleared.
 */
package com.tallatix.service;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.tallatix.BackgroundService;
import com.tallatix.NotificationData;
import com.tallatix.R;
import com.tallatix.history.HistoryDataSource;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.view.BannerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Notifications posted to the listener service the system binds, as far as the user sees them. */
@RunWith(RobolectricTestRunner.class)
public class NotificationIntakeTest {

    /**
     * Three sending packages; SPAM's text is the one the filter test blocks.
     */
    private static final String CHAT = "com.example.chat", MAIL = "com.example.mail", SPAM = "com.example.spam";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The listener every test posts to; its shadow's active notifications show whether a banner
     * action cleared the system notification.
     */
    private NotificationListenerKitKat listener;

    @Before
    public void setUp() throws Exception {
        // The history singleton would keep the database of an earlier test's application
        ReflectionHelpers.setStaticField(com.tallatix.history.HistoryDataSource.class, "instance", null);
        // Banners are windows, so overlay access must be granted before the services start.
        ShadowSettings.setCanDrawOverlays(true);
        // AsyncTasks run inline, so their work is done when the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.buildService(BackgroundService.class).create();
        // Created after the background service.
        listener = Robolectric.buildService(NotificationListenerKitKat.class).create().get();
    }

    /**
     * Posts a plain notification with only a title and text.
     */
    private StatusBarNotification post(String pkg, int id, String title, String text) {
        return post(pkg, id, new Notification.Builder(app).setContentTitle(title).setContentText(text));
    }

    /**
     * The package is installed in the package manager shadow first, so lookups of the sending
     * package find it.
     */
    private StatusBarNotification post(String pkg, int id, Notification.Builder builder) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        // The content intent's action is the package name and its request code the id, so a tap
        // can be traced to its notification.
        Notification n = builder.setSmallIcon(R.drawable.ic_actionbar)
                .setContentIntent(PendingIntent.getActivity(app, id, new Intent(pkg), PendingIntent.FLAG_IMMUTABLE)).build();
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, id, null, Process.myUid(), 0, n,
                UserHandle.getUserHandleForUid(Process.myUid()), null, System.currentTimeMillis());
        // Marked active first, so dismissals can be checked by `getActiveNotifications` dropping
        // to zero.
        shadowOf(listener).addActiveNotification(sbn);
        listener.onNotificationPosted(sbn);
        // Runs the work the listener posted, such as adding the banner window.
        shadowOf(Looper.getMainLooper()).idle();
        return sbn;
    }

    /**
     * The most recently added window. At least one must exist, otherwise `get(-1)` throws an
     * IndexOutOfBoundsException.
     */
    private View window() {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        return views.get(views.size() - 1);
    }

    /**
     * Visible TextView texts in depth-first order, each followed by "|". A title "Anna" over
     * "Lunch at noon?" gives "Anna|Lunch at noon?|..."; any view that is not VISIBLE adds nothing,
     * nor do its children, so a hidden window gives "".
     */
    private static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder s = new StringBuilder();
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) s.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    @Test
    public void twoNotificationsReachBannerAlertAndHistoryAndAFilteredOneShowsNothing() {
        // Vibration on notification is switched on for every package.
        PreferenceHelper.setBoolean(app, "pref_sound_vibrate_notification", true);
        // MAIL gets its own pattern; CHAT has none, so it uses the default checked below.
        PreferenceHelper.setScopedString(app, MAIL, "pref_spec_sound_vibrate_pattern", "100,200");
        PreferenceHelper.setScopedInt(app, CHAT, "pref_spec_sound_notification", 1);
        Uri chatSound = Uri.parse("file:///sdcard/chat.ogg");
        PreferenceHelper.setScopedString(app, CHAT, "pref_spec_sound_ringtone_uri", chatSound.toString());
        // Registers the chat sound with Robolectric's media player shadow as 1000 ms long with no
        // preparation delay, so playing it can start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, chatSound), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of every media player created, to count and inspect them.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The filter word is lowercase, while the SPAM text has "Lottery", so matching ignores
        // case.
        PreferenceHelper.setString(app, "pref_notification_filter", "lottery");
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

        post(CHAT, 1, "Anna", "Lunch at noon?");
        View window = window();
        // Exactly 480 wide with at most 800 in height, so the banner takes its own wrapped height.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        assertTrue(texts(window), texts(window).startsWith("Anna|") && texts(window).contains("Lunch at noon?|"));
        assertTrue("banner height " + window.getMeasuredHeight(), window.getMeasuredHeight() > 0 && window.getMeasuredHeight() < 200);
        // The default pattern, used since CHAT sets none.
        assertArrayEquals(new long[]{0, 400}, shadowOf(vibrator).getPattern());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
        assertEquals(DataSource.toDataSource(app, chatSound), players.get(players.size() - 1).getDataSource());

        // MAIL vibrates at once with its own pattern, while its banner waits behind Anna's.
        post(MAIL, 2, "Bob", "Invoice attached");
        assertArrayEquals(new long[]{100, 200}, shadowOf(vibrator).getPattern());
        assertTrue(texts(window).startsWith("Anna|"));
        // After six seconds the first banner has timed out and the queued one is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(texts(window), texts(window).startsWith("Bob|") && texts(window).contains("Invoice attached|"));
        // MAIL plays no sound, so no second player is created.
        assertEquals(1, players.size());

        post(SPAM, 3, "Win now", "You won the Lottery");
        // The filtered notification does not vibrate: the last pattern is still MAIL's, and its
        // banner never replaces Bob's.
        assertArrayEquals(new long[]{100, 200}, shadowOf(vibrator).getPattern());
        assertTrue(texts(window).startsWith("Bob|"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Once Bob's banner times out, nothing is left to show, not even the filtered one.
        assertEquals("", texts(window));
        // The chat sound's player has been released.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        HistoryDataSource history = HistoryDataSource.getInstance(app);
        history.open();
        List<NotificationData> stored = history.getAllNotifications();
        history.close();
        // The history holds the two shown notifications, newest first; the filtered one is not
        // stored.
        assertEquals(2, stored.size());
        assertEquals("Bob", stored.get(0).titleText.toString());
        assertEquals(CHAT, stored.get(1).packageName);
    }

    @Test
    public void aCustomVibrationPatternIsReadWithSpacesAndAnUnreadableOneDoesNotVibrate() {
        PreferenceHelper.setBoolean(app, "pref_sound_vibrate_notification", true);
        // Selecting "custom" makes the pattern come from the following key.
        PreferenceHelper.setString(app, "pref_sound_vibrate_patern", "custom");
        PreferenceHelper.setString(app, "pref_sound_vibrate_patern_custom", "0, 300, 200, 300");
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        post(CHAT, 1, "Anna", "Lunch at noon?");
        // Spaces after the commas are accepted.
        assertArrayEquals(new long[]{0, 300, 200, 300}, shadowOf(vibrator).getPattern());

        PreferenceHelper.setString(app, "pref_sound_vibrate_patern_custom", "0,300,200,300");
        // The helper called directly with "default" gives the same pattern from the form without
        // spaces.
        com.tallatix.sound.VibrationHelper.vibrate(app, "default");
        assertArrayEquals(new long[]{0, 300, 200, 300}, shadowOf(vibrator).getPattern());

        PreferenceHelper.setString(app, "pref_sound_vibrate_patern_custom", "0,300,long");
        post(MAIL, 2, "Bob", "Invoice attached");
        // A non-number in the pattern means no vibration, so the last recorded pattern is still
        // the earlier one.
        assertArrayEquals(new long[]{0, 300, 200, 300}, shadowOf(vibrator).getPattern());
    }

    @Test
    public void bannerTapOpensTheNotificationAndAnActionSendsItsIntentBothClearingItInTheSystem() {
        post(CHAT, 1, "Anna", "Lunch at noon?");
        // Tapping the banner fires the content intent, whose action is the package name.
        window().findViewById(R.id.banner_content).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CHAT, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(View.GONE, window().getVisibility());
        // Opening the notification also cancels it in the system.
        assertEquals(0, listener.getActiveNotifications().length);

        // Action buttons are tested with the pro flag set, as `replyFromTheBanner` does too.
        PreferenceHelper.setBoolean(app, "pro", true);
        post(MAIL, 2, new Notification.Builder(app).setContentTitle("Bob").setContentText("Invoice attached")
                .addAction(0, "Archive", PendingIntent.getBroadcast(app, 0, new Intent("archive"), PendingIntent.FLAG_IMMUTABLE)));
        // Matched ignoring case; the button is the label's parent view.
        View archive = findText(window(), "Archive");
        ((View) archive.getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The action's broadcast is the latest sent intent.
        assertEquals("archive", shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
        assertEquals(View.GONE, window().getVisibility());
        assertEquals(0, listener.getActiveNotifications().length);
    }

    @Test
    public void screenEventsSwapTheTimeoutAndANotificationWhileOffWakesTheScreenForTenSeconds() {
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_SETTINGS);
        // Writing SCREEN_OFF_TIMEOUT needs the WRITE_SETTINGS permission granted above; 30000 is
        // the user's value the test expects back.
        android.provider.Settings.System.putInt(app.getContentResolver(), android.provider.Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        // The background service is created again now that the permission and timeout are set.
        Robolectric.buildService(BackgroundService.class).create();
        PreferenceHelper.setInt(app, "pref_lockscreen_display", 2);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // While the screen is off, the timeout is swapped for 10001 ms.
        assertEquals(10001, android.provider.Settings.System.getInt(app.getContentResolver(), android.provider.Settings.System.SCREEN_OFF_TIMEOUT, 0));

        post(CHAT, 1, "Anna", "Lunch at noon?");
        android.os.PowerManager.WakeLock wakeLock = org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock();
        // A notification arriving while the screen is off takes a wake lock.
        assertTrue(wakeLock.isHeld());
        android.app.AlarmManager alarms = (android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm clear = null;
        // Finds the alarm whose intent targets WakeLockClearReceiver; this is the release
        // scheduled for the wake lock.
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms())
            if (shadowOf(a.operation).getSavedIntent().getComponent() != null && shadowOf(a.operation).getSavedIntent()
                    .getComponent().getClassName().equals(com.tallatix.system.WakeLockClearReceiver.class.getName())) clear = a;
        // Scheduled ten seconds ahead, with one second of tolerance.
        assertEquals(System.currentTimeMillis() + 10000, clear.triggerAtTime, 1000);
        try {
            // Sends the alarm's operation directly, as if it went off; a cancelled operation fails
            // the test.
            clear.operation.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!wakeLock.isHeld());

        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        // Unlocking puts the user's 30000 ms timeout back and hides the banner.
        assertEquals(30000, android.provider.Settings.System.getInt(app.getContentResolver(), android.provider.Settings.System.SCREEN_OFF_TIMEOUT, 0));
        assertEquals(View.GONE, window().getVisibility());
    }

    @Test
    public void inAPocketTheScreenStaysOff() {
        // The proximity sensor is only consulted when the device reports the feature and a sensor
        // is registered.
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_SENSOR_PROXIMITY, true);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensors).addSensor(proximity);
        PreferenceHelper.setInt(app, "pref_lockscreen_display", 2);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        post(CHAT, 1, "Anna", "Lunch at noon?");
        // A reading of 0 means something covers the sensor, so after six seconds no wake lock has
        // been taken.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{0f}).build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(ShadowPowerManager.getLatestWakeLock());

        post(MAIL, 2, "Bob", "Invoice attached");
        // A reading of 5 means nothing is near, and the screen is woken within a second.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{5f}).build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void historySectionListsHandledNotificationsNewestFirstButNotTests() {
        // A test notification sent to the background receiver under its permission; it must not
        // appear in the history.
        app.sendBroadcast(new Intent("action_handle_test_notification"), app.getPackageName() + ".BACKGROUND_RECEIVER");
        post(CHAT, 1, "Anna", "Lunch at noon?");
        // Advancing the clock by a second gives Bob a later post time, which decides the order
        // below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        post(MAIL, 2, "Bob", "Invoice attached");

        com.tallatix.MainActivity activity = Robolectric.buildActivity(com.tallatix.MainActivity.class).setup().get();
        activity.openSection("history", false);
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.ListView list = (android.widget.ListView) activity.findViewById(android.R.id.list);
        // Only the two real notifications are listed, Bob first as the newest.
        assertEquals(2, list.getCount());
        assertEquals("Bob", ((NotificationData) list.getItemAtPosition(0)).titleText.toString());
        assertEquals(CHAT, ((NotificationData) list.getItemAtPosition(1)).packageName);
    }

    @Test
    public void anUnreadNotificationRepeatsItsAlertUntilOpened() {
        // Repeating is enabled for CHAT only, and it uses the reminder vibration pattern.
        PreferenceHelper.setScopedBoolean(app, CHAT, "pref_spec_repeat_enable", true);
        PreferenceHelper.setBoolean(app, "pref_reminder_vibrate", true);
        PreferenceHelper.setString(app, "pref_reminder_vibrate_pattern", "50,50");
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        post(CHAT, 1, "Anna", "Lunch at noon?");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // After 61 seconds the unread notification has alerted again with the reminder pattern.
        assertArrayEquals(new long[]{50, 50}, shadowOf(vibrator).getPattern());

        // Opening the banner stops the repeats. The pattern is changed to 70,70 so that any
        // further repeat would show up as that array.
        window().findViewById(R.id.banner_content).performClick();
        PreferenceHelper.setString(app, "pref_reminder_vibrate_pattern", "70,70");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertTrue(!java.util.Arrays.equals(new long[]{70, 70}, shadowOf(vibrator).getPattern()));
    }

    /** Posts a notification with a reply action on the given intent, and types and sends a reply from its banner. */
    private void replyFromTheBanner(PendingIntent replyIntent) {
        PreferenceHelper.setBoolean(app, "pro", true);
        // The reply action carries a RemoteInput under the key "text", which the sent intent is
        // read back with.
        Notification.Action reply = new Notification.Action.Builder(null, "Respond", replyIntent)
                .addRemoteInput(new android.app.RemoteInput.Builder("text").build()).build();
        // The action is added both directly and through the wearable extender.
        post(CHAT, 1, new Notification.Builder(app).setContentTitle("Anna").setContentText("Lunch at noon?").addAction(reply)
                .extend(new Notification.WearableExtender().addAction(reply)));
        ((View) findText(window(), "Reply").getParent()).performClick();
        // The reply field opens as a new window, which is now the newest one.
        View overlay = window();
        ((TextView) overlay.findViewById(R.id.quick_reply_field)).setText("Yes, at noon");
        overlay.findViewById(R.id.quick_reply_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void quickReplyFromTheBannerSendsTheTypedTextThroughTheReplyAction() {
        // The PendingIntent is mutable so the typed text can be filled into the intent when it is
        // sent.
        replyFromTheBanner(PendingIntent.getBroadcast(app, 0, new Intent("reply"), PendingIntent.FLAG_MUTABLE));
        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("reply", sent.getAction());
        // The typed text arrives as the RemoteInput result under "text", and the banner and system
        // notification are cleared.
        assertEquals("Yes, at noon", android.app.RemoteInput.getResultsFromIntent(sent).getCharSequence("text").toString());
        assertEquals(View.GONE, window().getVisibility());
        assertEquals(0, listener.getActiveNotifications().length);
    }

    @Test
    public void aReplyTheAppNoLongerTakesIsReportedAndKeepsTheNotification() {
        PendingIntent replyIntent = PendingIntent.getBroadcast(app, 0, new Intent("reply"), PendingIntent.FLAG_MUTABLE);
        // Cancelled before the post, so sending the reply fails.
        replyIntent.cancel();
        replyFromTheBanner(replyIntent);
        assertEquals(app.getString(R.string.quick_reply_send_error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // A failed send shows the error toast and leaves the notification active.
        assertEquals(1, listener.getActiveNotifications().length);
    }

    @Test
    public void swipingTheBannerAwayDismissesItAndTheNotificationInTheSystem() {
        post(CHAT, 1, "Anna", "Lunch at noon?");
        View window = window();
        swipeAway(window);
        // The swipe hides the banner and cancels the notification in the system.
        assertEquals(View.GONE, window.getVisibility());
        assertEquals(0, listener.getActiveNotifications().length);
    }

    @Test
    public void swipingABannerAwayShowsTheQueuedOne() {
        post(CHAT, 1, "Anna", "Lunch at noon?");
        post(MAIL, 2, "Bob", "Invoice attached");
        swipeAway(window());
        // The queued banner appears right after the swipe, without waiting for a timeout.
        assertTrue(texts(window()), texts(window()).startsWith("Bob|"));
    }

    @Test
    public void theFirstBannerAfterOverlayAccessIsGrantedTimesOutAndMakesWayForTheNext() {
        // The service is created while overlay access is still missing, then the access is granted
        // before the posts.
        ShadowSettings.setCanDrawOverlays(false);
        Robolectric.buildService(BackgroundService.class).create();
        ShadowSettings.setCanDrawOverlays(true);
        post(CHAT, 1, "Anna", "Lunch at noon?");
        post(MAIL, 2, "Bob", "Invoice attached");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // The first banner still times out after six seconds and Bob's follows.
        assertTrue(texts(window()), texts(window()).startsWith("Bob|"));
    }

    @Test
    public void hiddenAndClickableTextsOfACustomLayoutAreNotTakenAsText() {
        // A custom layout reusing the app's history row, whose title, text and info fields serve
        // as the notification's views.
        android.widget.RemoteViews layout = new android.widget.RemoteViews(app.getPackageName(), R.layout.item_history);
        layout.setTextViewText(R.id.history_item_title, "Anna");
        layout.setTextViewText(R.id.history_item_text, "Answer");
        // The text view is made clickable, so it counts as a button rather than message text.
        layout.setOnClickPendingIntent(R.id.history_item_text, PendingIntent.getBroadcast(app, 0, new Intent("answer"), PendingIntent.FLAG_IMMUTABLE));
        layout.setTextViewText(R.id.history_item_info, "Draft saved");
        // The info text is hidden, so it is ignored too.
        layout.setViewVisibility(R.id.history_item_info, View.GONE);
        NotificationData data = new NotificationData(app.getPackageName(),
                new Notification.Builder(app).setSmallIcon(R.drawable.ic_actionbar).setContent(layout).build()).load(app);
        assertEquals("Anna", data.titleText.toString());
        // Only the title is taken; with both other texts excluded, no message lines are found.
        assertNull(data.messageTextLines);
    }

    /** A finger drags the banner leftwards, and a second of frames runs. */
    private static void swipeAway(View window) {
        // The banner needs a size and layout so the touch coordinates below land on it.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        window.layout(0, 0, 480, window.getMeasuredHeight());
        // All events share this down time; each event's time grows as x falls.
        long t = android.os.SystemClock.uptimeMillis();
        for (int x = 460; x >= 60; x -= 50) // a finger drags the banner leftwards
            window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 460 - x, x == 460 ? 0 : x == 60 ? 1 : 2, x, 30, 0));
        for (int i = 0; i < 10; i++) { // frames: the device's renderer scrolls the pager even while the banner fades out
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Each frame runs the pager's computeScroll so its scroller advances, as a renderer
            // would.
            window.findViewById(R.id.banner_pager).computeScroll();
        }
    }

    @Test
    public void theBannerLayoutSettersReshapeTheShownBanner() {
        post(CHAT, 1, "Anna", "Lunch at noon?");
        BannerView banner = (BannerView) window().findViewById(R.id.banner);
        // Switching to "big" applies the big title dimension to the shown title, within half a
        // pixel.
        banner.setSize("big");
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.banner_title_size_big),
                ((TextView) banner.findViewById(R.id.banner_title)).getTextSize(), 0.5f);
        banner.setLockscreen(false);
        banner.setHideIcon(true);
        // With the lock screen style off and the icon hidden, the icon's layout is GONE.
        assertEquals(View.GONE, banner.findViewById(R.id.banner_icon_layout).getVisibility());
    }

    @Test
    public void theBannerBackgroundTakesItsTransparencyAlsoForTheNextNotification() {
        post(CHAT, 1, "Anna", "Lunch at noon?");
        BannerView banner = (BannerView) window().findViewById(R.id.banner);
        // The alpha the background starts with, which the next check halves.
        int shown = banner.findViewById(R.id.banner_background).getBackground().getAlpha();
        banner.setBackgroundAlpha(50); // half as opaque
        // Within 1 for rounding: a starting alpha of 255 becomes 127.5, so 127 or 128 both pass
        // against 255/2 = 127.
        assertEquals(shown / 2, banner.findViewById(R.id.banner_background).getBackground().getAlpha(), 1);
        post(MAIL, 2, "Bob", "Invoice attached");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(texts(window()), texts(window()).startsWith("Bob|"));
        // The next notification shown in the same banner keeps the changed alpha.
        assertEquals(shown / 2, banner.findViewById(R.id.banner_background).getBackground().getAlpha(), 1);
    }

    /**
     * Returns the first TextView, depth-first, whose text equals `text` ignoring case, or null
     * when none matches; callers that take the parent of the result fail with a
     * NullPointerException if the text is missing.
     */
    private static View findText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equalsIgnoreCase(text)) return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = findText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
