/*
 * Checks the slide-lock flavour by using LockscreenTest's helpers to switch the screen off and run
 * frames, then inspecting the SlidingLockscreenView the window manager holds. One test slides the
 * horizontal pager to its empty page to unlock; one pulls the clock down to open the control panel
 * and switches wifi off; one picks a camera app in the lock screen settings and then slides to the
 * opposite page, expecting that app to start. A before-hook clears the static lock screen view in
 * OverlayLockscreen so each test builds its own.
 */
package com.tallatix.flavours;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.tallatix.MainActivity;
import com.tallatix.R;
import com.tallatix.lockscreen.LockscreenHorizontalViewPager;
import com.tallatix.lockscreen.LockscreenTest;
import com.tallatix.lockscreen.OverlayLockscreen;
import com.tallatix.lockscreen.SlideLockClockView;
import com.tallatix.lockscreen.SlideLockUnlockView;
import com.tallatix.lockscreen.SlidingLockscreenView;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.view.ControlPanelView;
import com.tallatix.view.SlidingControlPanelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * slidelock: screen off shows the slide-lock screen; sliding the pager one way unlocks, the other way
 * unlocks and opens the camera shortcut's app chosen in the lock screen settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SlideLockRouteTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void noOverlayFromAnEarlierTest() {
        // The overlay's view lives in a static field that survives from one test to the next in
        // the same JVM; clearing it means what each test checks comes from its own screen-off.
        ReflectionHelpers.setStaticField(OverlayLockscreen.class, "lockscreenView", null);
    }

    /** Slides the pager to the page as a fling does; drawing frames drives its scroll, then the unlock fade runs. */
    private static void slideTo(SlidingLockscreenView view, int page) {
        LockscreenHorizontalViewPager pager = (LockscreenHorizontalViewPager) view.findViewById(R.id.lockscreen_pager_horizontal);
        // The pager must start on page 1, the middle, so pages 0 and 2 are each one step away in
        // opposite directions.
        assertEquals(1, pager.getCurrentItem());
        // A smooth scroll starts a settling animation instead of jumping, which is why frames must
        // be drawn afterwards to finish it.
        pager.setCurrentItem(page, true);
        LockscreenTest.drawFrames(view);
    }

    @Test
    public void screenOffShowsTheSlideLockAndSlidingRightUnlocks() {
        SlidingLockscreenView view = LockscreenTest.screenOff(app);
        assertTrue(OverlayLockscreen.isVisible());
        // Each container holds the flavour's view as its first child; the instanceof checks prove
        // that the slide-lock versions were inflated.
        View clock = ((ViewGroup) view.findViewById(R.id.lockscreen_clock)).getChildAt(0);
        assertTrue(clock instanceof SlideLockClockView && clock.isShown());
        View unlock = ((ViewGroup) view.findViewById(R.id.lockscreen_bottom)).getChildAt(0);
        assertTrue(unlock instanceof SlideLockUnlockView && unlock.isShown());
        assertTrue(((ShimmerFrameLayout) unlock.findViewById(R.id.shimmer_view_container)).isAnimationStarted());
        // the arrow points right: the finger drags the pager to page 0, the (empty) security page
        assertEquals(View.VISIBLE, unlock.findViewById(R.id.lockscreen_unlock_ios7_arrow).getVisibility());

        slideTo(view, 0);
        // drawFrames covers about a second, enough for both the scroll and the fade, so the
        // overlay is hidden and the view left INVISIBLE.
        assertFalse(OverlayLockscreen.isVisible());
        assertEquals(View.INVISIBLE, view.getVisibility());
    }

    @Test
    public void pullingDownOnTheClockOpensTheControlPanelWhereWifiTurnsOff() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wifi is on before the screen goes off, so the panel's tap has something to switch off.
        wifi.setWifiEnabled(true);
        SlidingLockscreenView view = LockscreenTest.screenOff(app);
        View clock = ((ViewGroup) view.findViewById(R.id.lockscreen_clock)).getChildAt(0);
        // A down at y 50 and an up at y 300 on the same x make a 250-pixel downward pull with no
        // moves in between.
        clock.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 50, 0));
        clock.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 300, 0));
        LockscreenTest.drawFrames(view);
        ControlPanelView panel = ((SlidingControlPanelView) view.findViewById(R.id.lockscreen_control_panel)).getControlPanelView();
        // getGlobalVisibleRect returns true only when some part of the panel is on screen, so this
        // checks that the panel slid into view.
        assertTrue(panel.getGlobalVisibleRect(new Rect()));
        panel.findViewById(R.id.control_panel_wifi_layout).performClick();
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void cameraShortcutOpensTheAppPickedInTheSettings() {
        // The album package gets a label, an icon and a launcher activity, so that it can appear
        // in the list of apps the camera setting offers.
        ComponentName album = new ComponentName("com.example.album", "com.example.album.Main");
        PackageInfo info = new PackageInfo();
        info.packageName = album.getPackageName();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = album.getPackageName();
        info.applicationInfo.nonLocalizedLabel = "Album";
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        pm.setApplicationIcon(album.getPackageName(), new ColorDrawable(Color.BLUE));
        pm.addActivityIfNotPresent(album);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(album, launcher);

        // setup() runs the activity through create, start and resume, so its views exist before a
        // section is opened.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.openSection("lockscreen", false);
        // Idling runs the pending fragment transaction, which puts the lock screen settings into
        // the container.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ListView list = (ListView) screen.getView().findViewById(android.R.id.list);
        Preference camera = null;
        // Scans the adapter for the camera key and clicks that row through the list itself; the
        // loop stops once the preference is found.
        for (int i = 0; i < list.getAdapter().getCount() && camera == null; i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && "pref_lockscreen_camera".equals(((Preference) item).getKey())) {
                camera = (Preference) item;
                list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Before any pick the summary shows the default label.
        assertEquals("Camera", camera.getSummary().toString());
        ListView apps = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Row 1 is read, so the album app must come second in the dialog's list.
        View row = apps.getAdapter().getView(1, null, apps);
        assertEquals("Album", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // Clicking the row's selectable view stores the package name under the camera key, and the
        // summary follows at once, without idling.
        row.findViewById(R.id.selectable).performClick();
        assertEquals("com.example.album", PreferenceHelper.getString2(app, "pref_lockscreen_camera"));
        assertEquals("Album", camera.getSummary().toString());

        // the other way, page 2, is the camera side: it unlocks and opens the picked app
        SlidingLockscreenView view = LockscreenTest.screenOff(app);
        // Starts left over from the settings activity are cleared, so the next started activity is
        // the one the slide causes.
        shadowOf(app).clearNextStartedActivities();
        slideTo(view, 2);
        assertFalse(OverlayLockscreen.isVisible());
        assertEquals(album, shadowOf(app).getNextStartedActivity().getComponent());
    }
}
