/*
 * Tests the lock screen overlay and its security screens, and provides static helpers that other
 * lock screen tests reuse: screenOff() creates the background service, sends the screen-off
 * broadcast and returns the SlidingLockscreenView from the window manager; idle() advances the
 * main looper in 16 ms frame steps; drawFrames() also draws the view each frame so pager scrolls
 * settle. Because the overlay view sits in a static field of OverlayLockscreen, a before-hook
 * clears it for each test, and the tests that change MusicPlayback or SDK_INT put them back in
 * finally blocks. The routes cover unlocking by swipe, PIN and pattern, opening a notification
 * behind a PIN, list updates from the listener service and keyguard handling below Jelly Bean.
 */
package com.tallatix.lockscreen;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.tallatix.BackgroundService;
import com.tallatix.NotificationData;
import com.tallatix.R;
import com.tallatix.media.MusicPlayback;
import com.tallatix.system.KeyguardHelper;
import com.tallatix.system.ScreenStateReceiver;
import com.tallatix.system.UnlockActivity;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.service.NotificationListenerKitKat;
import com.tallatix.view.PINView;
import com.tallatix.view.BannerRecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockscreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void noOverlayFromAnEarlierTest() {
        // The static view would otherwise carry over into the next test's screen-off.
        ReflectionHelpers.setStaticField(OverlayLockscreen.class, "lockscreenView", null);
    }

    /** One idleFor runs at most one frame (at its end), so the clock moves in frame steps for animations to run. */
    public static void idle(int ms) {
        // Rounds up to whole 16 ms frames: idle(100) runs 7 steps, 112 ms of clock, and idle(0)
        // runs none.
        for (int t = 0; t < ms; t += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** A second of frames that are also drawn: a drawn frame moves a pager's settling scroll on. */
    public static void drawFrames(View view) {
        // The bitmap takes the view's current size, so the view must already be laid out with a
        // non-zero width and height, because createBitmap rejects zero sizes.
        Canvas frame = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        // t runs 0, 16, ..., 992: 63 frames, about 1008 ms of clock.
        for (int t = 0; t < 1000; t += 16) {
            idle(16);
            view.draw(frame);
        }
    }

    /** Turns the screen off as the system does; returns the lock screen that shows. */
    public static SlidingLockscreenView screenOff(Application app) {
        // Granted here so the overlay window is accepted whichever test calls this.
        ShadowSettings.setCanDrawOverlays(true);
        // the system's sticky battery state, always present on a device
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        // Created before the broadcast, so the service is running when screen-off is sent.
        Robolectric.buildService(BackgroundService.class).create();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // frames only as the clock moves: the unlock hint pulses for ever
        ShadowChoreographer.setPaused(true);
        // A second of frames lets the overlay be added and laid out before the window list is
        // read.
        idle(1000);
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Returns null when no lock screen window was added, so a caller then fails on first use
        // of the result.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews())
            if (v instanceof SlidingLockscreenView) return (SlidingLockscreenView) v;
        return null;
    }

    /**
     * Clicks the ids in the order given; a missing id fails the test with a NullPointerException.
     */
    private static void tap(View root, int... ids) {
        for (int id : ids) root.findViewById(id).performClick();
    }

    @Test
    public void screenOffShowsTheLockscreenAndNotificationsOnIt() {
        // location allowed, so the weather updates run (Robolectric's AlarmManager, unlike a device
        // before targetSdk 24, refuses to cancel the updates that were never set up)
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        SlidingLockscreenView view = screenOff(app);
        assertTrue(OverlayLockscreen.isVisible());
        assertEquals(View.VISIBLE, view.getVisibility());
        assertNotNull(view.findViewById(R.id.lockscreen_unlock_text_lockerpro));
        // getNextStartedActivity takes the earliest recorded start, so the immersive activity must
        // be the first one screen-off launches.
        assertEquals(ImmersiveActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Built directly instead of through the listener, and handed to the overlay with
        // applyItem.
        NotificationData data = new NotificationData(app.getPackageName(), new NotificationCompat.Builder(app)
                .setSmallIcon(R.drawable.ic_actionbar).setContentTitle("Lunch?").build());
        OverlayLockscreen.applyItem(app, data);
        idle(100);
        BannerRecyclerView list = (BannerRecyclerView) view.findViewById(R.id.swipeableBannerList);
        assertEquals(1, list.getNotificationData().size());

        // an alarm clock that rings takes the lock screen away
        app.sendBroadcast(new Intent("com.android.deskclock.ALARM_ALERT"));
        idle(16);
        // isCreated rather than isVisible: the alarm must tear the overlay down, not just hide it.
        assertFalse(OverlayLockscreen.isCreated());
    }

    /** A finger dragged from the middle of the lock screen by dy, as a swipe. */
    private static void drag(View view, float dy) {
        // Starts at the centre and moves in ten equal steps 16 ms apart, ending at y + dy at 176
        // ms; a negative dy drags up.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(0, i * 16, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 176, MotionEvent.ACTION_UP, x, y + dy, 0));
        drawFrames(view);
    }

    @Test
    public void theHintedSwipeDownUnlocksAndASwipeUpSpringsBack() {
        SlidingLockscreenView view = screenOff(app);
        String hint = ((android.widget.TextView) view.findViewById(R.id.lockscreen_unlock_text_lockerpro)).getText().toString();
        assertTrue(hint, hint.startsWith("Swipe down"));
        // Half the height upward, against the hint, so the lock screen stays.
        drag(view, -view.getHeight() / 2f);
        assertTrue(OverlayLockscreen.isVisible());
        // no shortcut picked: back on the main page, the pager takes swipes again
        assertTrue(view.findViewById(R.id.lockscreen_pager_vertical).isEnabled());
        // Half the height downward, the hinted way, which unlocks.
        drag(view, view.getHeight() / 2f);
        assertUnlocked(view);
    }

    @Test
    public void pinUnlocksOnlyWithTheStoredCode() {
        PreferenceHelper.setString(app, "pref_lockscreen_security", "pin");
        PreferenceHelper.setString(app, "security_pin", "1234");
        SlidingLockscreenView view = screenOff(app);
        PINView pin = (PINView) view.findViewById(R.id.pinview);
        assertEquals(View.VISIBLE, pin.getVisibility());

        // A wrong code, 4321 against the stored 1234, starts the shake animation on the dot row at
        // once.
        tap(pin, R.id.pin_4, R.id.pin_3, R.id.pin_2, R.id.pin_1);
        assertNotNull(pin.findViewById(R.id.dot_layout).getAnimation());
        // 600 ms outlasts the shake, after which the entered digits are cleared.
        idle(600);
        // refused: the shake ends, clears the entry, the lock screen stays
        assertEquals("", ReflectionHelpers.getField(pin, "enteredPin"));
        assertTrue(OverlayLockscreen.isVisible());

        // the phone's own lock is secure too: it is dismissed behind ours
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // With the system keyguard reported secure, unlocking must start UnlockActivity; the start
        // list is cleared first so that start is the next one read.
        shadowOf(keyguard).setIsKeyguardSecure(true);
        shadowOf(app).clearNextStartedActivities();
        tap(pin, R.id.pin_1, R.id.pin_2, R.id.pin_3, R.id.pin_4);
        assertUnlocked(view);
        Intent unlock = shadowOf(app).getNextStartedActivity();
        assertEquals(UnlockActivity.class.getName(), unlock.getComponent().getClassName());
        // Restricted input mode off reports the keyguard gone, and AsyncTasks run in place, so
        // UnlockActivity can reach finishing within setup, which the assertion checks.
        shadowOf(keyguard).setInRestrictedInputMode(false);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        assertTrue(Robolectric.buildActivity(UnlockActivity.class, unlock).setup().get().isFinishing());
    }

    private static void assertUnlocked(SlidingLockscreenView view) {
        idle(300); // the 200 ms fade, then the overlay hides
        assertFalse(OverlayLockscreen.isVisible());
        assertEquals(View.INVISIBLE, view.getVisibility());
    }

    @Test
    public void openingANotificationAsksToUnlockThenOpensIt() {
        PreferenceHelper.setString(app, "pref_lockscreen_security", "pin");
        PreferenceHelper.setString(app, "security_pin", "1234");
        SlidingLockscreenView view = screenOff(app);
        OverlayLockscreen.applyItem(app, new NotificationData(app.getPackageName(), new NotificationCompat.Builder(app)
                .setSmallIcon(R.drawable.ic_actionbar).setContentTitle("Lunch?")
                .setContentIntent(PendingIntent.getBroadcast(app, 0, new Intent("com.example.OPEN_CHAT"), PendingIntent.FLAG_IMMUTABLE)).build()));
        idle(100);
        View banner = ((BannerRecyclerView) view.findViewById(R.id.swipeableBannerList)).getChildAt(0).findViewById(R.id.banner_content);
        banner.performClick(); // expands it
        banner.performClick(); // opens it
        idle(400);
        // not opened: the pager moves to the PIN page (page 0)
        assertFalse(opened());
        assertEquals(0, ((LockscreenVerticalViewPager) view.findViewById(R.id.lockscreen_pager_vertical)).getCurrentItem());
        tap(view.findViewById(R.id.pinview), R.id.pin_1, R.id.pin_2, R.id.pin_3, R.id.pin_4);
        assertUnlocked(view);
        // The content intent fires only after the PIN unlock, so opened() turns true only now.
        assertTrue(opened());
    }

    private boolean opened() {
        // Scans every broadcast sent so far for the content intent's action.
        for (Intent i : shadowOf(app).getBroadcastIntents()) if ("com.example.OPEN_CHAT".equals(i.getAction())) return true;
        return false;
    }

    @Test
    public void aNotificationRemovedInTheSystemLeavesTheList() {
        PreferenceHelper.setBoolean(app, "pref_group", false); // each handled notification is its own entry
        // The listener is marked enabled in secure settings before it is created.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + NotificationListenerKitKat.class.getName());
        // AsyncTasks run in place, so list loads complete without waiting on another thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        NotificationListenerKitKat service = Robolectric.buildService(NotificationListenerKitKat.class).create().get();
        StatusBarNotification sbn = new StatusBarNotification(app.getPackageName(), app.getPackageName(), 7, null, Process.myUid(), 0,
                new NotificationCompat.Builder(app).setSmallIcon(R.drawable.ic_actionbar).setContentTitle("Lunch?").build(),
                Process.myUserHandle(), null, System.currentTimeMillis());
        // Also made active in the listener's shadow, so anything that reads the active
        // notifications finds it until removal.
        shadowOf(service).addActiveNotification(sbn);
        SlidingLockscreenView view = screenOff(app);
        // Converted from the same record, so the later removal of that record can be matched to
        // the list entry.
        OverlayLockscreen.applyItem(app, NotificationData.fromStatusBarNotification(sbn));
        BannerRecyclerView list = (BannerRecyclerView) view.findViewById(R.id.swipeableBannerList);
        assertEquals(1, list.getNotificationData().size());
        // Called directly, as the system would on removal; within 100 ms of frames the entry must
        // leave the list.
        service.onNotificationRemoved(sbn);
        idle(100);
        assertEquals(0, list.getNotificationData().size());
    }

    @Test
    public void theListListensToTheServiceOnceAndLetsGoWhenTheLockscreenGoes() {
        NotificationListenerKitKat service = Robolectric.buildService(NotificationListenerKitKat.class).create().get();
        screenOff(app); // the list loads several times as the lock screen starts and shows
        // The listener's private list is read by reflection: one entry after several loads means
        // repeated loads don't register the list again.
        List<?> listeners = ReflectionHelpers.getField(service, "listeners");
        assertEquals(1, listeners.size());
        app.sendBroadcast(new Intent("com.android.deskclock.ALARM_ALERT")); // takes the lock screen away
        idle(16);
        // The same list object is read again, so the alarm's teardown must remove the registration
        // from it.
        assertEquals(0, listeners.size());
    }

    @Test
    public void clearingTheListHidesTheClearButton() {
        SlidingLockscreenView view = screenOff(app);
        OverlayLockscreen.applyItem(app, new NotificationData(app.getPackageName(), new NotificationCompat.Builder(app)
                .setSmallIcon(R.drawable.ic_actionbar).setContentTitle("Lunch?").build()));
        idle(100);
        View clear = view.findViewById(R.id.lockscreen_clock_lockerpro_clear_container);
        assertEquals(View.VISIBLE, clear.getVisibility());
        ((BannerRecyclerView) view.findViewById(R.id.swipeableBannerList)).dismissAll(true); // as "clear all" does
        // No idle between dismissAll and the check, so the clear button must hide synchronously.
        assertEquals(View.GONE, clear.getVisibility());
    }

    @Test
    public void theMusicRowShowsTheNewTrackAlsoWhenAppendedLast() {
        PreferenceHelper.setBoolean(app, "pref_group", false); // the list reloads from the recent apps
        RecentAppsCache.clear(); // none left by an earlier test
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + NotificationListenerKitKat.class.getName());
        Robolectric.buildService(NotificationListenerKitKat.class).create();
        // The playback state is static; it is set before screen-off so the list gains a music row,
        // and the finally block resets it for later tests.
        MusicPlayback.updatePlaybackState(PlaybackState.STATE_PLAYING, true, true);
        MusicPlayback.updateMetadata(new MusicPlayback.TrackMetadata("Song", "Singer", null));
        try {
            SlidingLockscreenView view = screenOff(app);
            OverlayLockscreen.applyItem(app, new NotificationData(app.getPackageName(), new NotificationCompat.Builder(app)
                    .setSmallIcon(R.drawable.ic_actionbar).setContentTitle("Lunch?").build()));
            BannerRecyclerView list = (BannerRecyclerView) view.findViewById(R.id.swipeableBannerList);
            list.setOrientation(LinearLayoutManager.HORIZONTAL); // new entries are appended
            list.loadNotifications();
            idle(100);
            // The music row must sit at index 1, after the notification.
            assertTrue(list.getNotificationData().get(1).notification.musicControl);
            // A new track with no reload: the row at position 1 must update in place.
            MusicPlayback.updateMetadata(new MusicPlayback.TrackMetadata("Next song", "Singer", null));
            idle(100);
            assertEquals("Next song", ((android.widget.TextView) list.getLayoutManager().findViewByPosition(1).findViewById(R.id.banner_title)).getText().toString());
        } finally {
            MusicPlayback.updatePlaybackState(PlaybackState.STATE_NONE, true, true);
        }
    }

    @Test
    public void pinSetNeedsAMatchingConfirmationThenTurnsPinSecurityOn() {
        // The set screen takes the code twice, first the new PIN, then its confirmation.
        PINSetActivity activity = Robolectric.buildActivity(PINSetActivity.class).setup().get();
        PINView pin = (PINView) activity.findViewById(R.id.pinview);
        tap(pin, R.id.pin_1, R.id.pin_2, R.id.pin_3, R.id.pin_4);
        // A confirmation that doesn't match, 5678 against 1234.
        tap(pin, R.id.pin_5, R.id.pin_6, R.id.pin_7, R.id.pin_8);
        idle(600); // refused: the shake clears the entry
        // Nothing is stored after a mismatch.
        assertEquals("", SecurityMode.getSecurityPin(app));
        // Stored right after this entry, so the refused confirmation kept the first code and this
        // entry confirms it.
        tap(pin, R.id.pin_1, R.id.pin_2, R.id.pin_3, R.id.pin_4);
        assertEquals("1234", SecurityMode.getSecurityPin(app));
        // the recovery mail dialog, then back from the mail app
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(16);
        // The positive button starts a chooser for a result; handing back 0, RESULT_CANCELED, with
        // no data still completes the setup.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, 0, null);
        assertEquals(SecurityMode.PIN, SecurityMode.getSecurityMode(app));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPlayingTracksAlbumArtIsTheWallpaper() {
        PreferenceHelper.setBoolean(app, "pref_lockscreen_fullscreen_album_art", true);
        Bitmap art = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        MusicPlayback.updatePlaybackState(PlaybackState.STATE_PLAYING, true, true);
        MusicPlayback.updateMetadata(new MusicPlayback.TrackMetadata("Blue Train", "John Coltrane", art));
        try {
            Drawable shown = ((ImageView) screenOff(app).findViewById(R.id.lockscreen_background)).getDrawable();
            // Identity, not equality: the background drawable must wrap this very bitmap instance.
            assertTrue(shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap() == art);
        } finally {
            MusicPlayback.updatePlaybackState(PlaybackState.STATE_NONE, true, true); // no track left for other tests
        }
    }

    @Test
    public void aClockLayoutWithoutBatteryViewsRefreshes() {
        // Built without a window; both battery views are taken out of their parents, giving a
        // layout that lacks them.
        LockscreenClockView clock = new SlideLockClockView(app);
        for (int id : new int[]{R.id.battery, R.id.battery_percentage}) {
            View battery = clock.findViewById(id);
            ((ViewGroup) battery.getParent()).removeView(battery);
        }
        // refresh() must still fill in the hours when the battery views are missing.
        clock.refresh();
        assertFalse(((android.widget.TextView) clock.findViewById(R.id.lockscreen_hours)).getText().toString().isEmpty());
    }

    /** The system keeps its keyguard off while any lock holds it off. */
    @Implements(KeyguardManager.KeyguardLock.class)
    public static class HeldKeyguardLocks {
        /**
         * Locks currently holding the keyguard off; static, so a test empties it before use.
         */
        static final Set<Object> held = new HashSet<>();
        /**
         * The KeyguardLock this shadow belongs to, so each lock instance is tracked on its own.
         */
        @RealObject private KeyguardManager.KeyguardLock lock;
        @Implementation protected void disableKeyguard() { held.add(lock); }
        @Implementation protected void reenableKeyguard() { held.remove(lock); }
    }

    @Test
    @Config(shadows = HeldKeyguardLocks.class)
    public void beforeJellyBeanTheKeyguardComesBackAfterTwoDisables() {
        HeldKeyguardLocks.held.clear();
        // Cleared so a KeyguardManager stored by an earlier test is not reused.
        ReflectionHelpers.setStaticField(KeyguardHelper.class, "keyguardManager", null);
        int sdk = Build.VERSION.SDK_INT;
        // SDK 15 is below Jelly Bean's 16; the global field is restored in finally.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 15);
        try {
            // Restricted input mode on reports the keyguard as showing.
            shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setInRestrictedInputMode(true);
            KeyguardHelper.disableKeyguard(app); // the lock screen, then a popup over it
            KeyguardHelper.disableKeyguard(app);
            // Two disables and a single re-enable must leave no lock held.
            KeyguardHelper.reenableKeyguard();
            assertTrue(HeldKeyguardLocks.held.isEmpty());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            // Reset so nothing these calls stored reaches later tests.
            ReflectionHelpers.setStaticField(ScreenStateReceiver.class, "screenOffTasks", null);
        }
    }

    @Test
    public void slideUnlockViewInflatesWithItsShimmer() {
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // Inflated with the activity's context and no parent.
        View unlock = android.view.LayoutInflater.from(activity).inflate(R.layout.lockscreen_unlock_slidelock, null);
        assertNotNull(unlock.findViewById(R.id.shimmer_view_container));
    }

    /**
     * Draws a pattern on a 300 by 300 grid of 100 px cells: digit d names cell d - 1, column index
     * % 3 and row index / 3, touched at the cell centre. For 1478 the events are down at (50,50),
     * moves to (50,150), (50,250) and (150,250), then up at (150,250) again, because the last
     * index is clamped to the final digit; cells must not be empty.
     */
    static void draw(LockPatternView grid, String cells) {
        grid.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 300, 300);
        for (int i = 0; i <= cells.length(); i++) {
            int cell = cells.charAt(Math.min(i, cells.length() - 1)) - '1';
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length() ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            grid.onTouchEvent(MotionEvent.obtain(0, 0, action, 50 + cell % 3 * 100, 50 + cell / 3 * 100, 0));
        }
    }

    @Test
    public void patternSetWithAMatchingConfirmationUnlocksTheLockscreen() {
        PatternSetActivity activity = Robolectric.buildActivity(PatternSetActivity.class).setup().get();
        LockPatternView grid = (LockPatternView) activity.findViewById(R.id.lockPatternView);
        draw(grid, "1478");
        draw(grid, "1236");
        // The second drawing differs from the first, so nothing is stored yet.
        assertEquals("", SecurityMode.getSecurityPattern(app));
        // The first pattern again: the refused confirmation kept the first pattern, and this
        // drawing confirms it.
        draw(grid, "1478");
        assertEquals("1478", SecurityMode.getSecurityPattern(app));

        PreferenceHelper.setString(app, "pref_lockscreen_security", "pattern");
        SlidingLockscreenView view = screenOff(app);
        LockPatternScreenView screen = (LockPatternScreenView) view.findViewById(R.id.lockpatternview);
        assertEquals(View.VISIBLE, screen.getVisibility());
        // A wrong pattern leaves the lock screen up after 300 ms.
        draw(screen.getLockPatternView(), "1236");
        idle(300);
        assertTrue(OverlayLockscreen.isVisible());
        // The stored pattern unlocks.
        draw(screen.getLockPatternView(), "1478");
        assertUnlocked(view);
    }
}
