/*
 * Robolectric tests of the onboarding flow: which screen MainActivity opens on a first and a later
 * launch, where a tap on the welcome screen's first banner leads, and how the permissions screen
 * sends each grant to its system settings page and then closes. Both tests share the application
 * object, so state written by one launch is seen by the next one in the same test. Results are
 * read from Robolectric's queue of started activities and sent broadcasts rather than from real
 * screens.
 */
package com.tallatix.tutorial;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.tallatix.AppFlavor;
import com.tallatix.MainActivity;
import com.tallatix.R;
import com.tallatix.service.NotificationListenerService;
import com.tallatix.view.BannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * getNextStartedActivity removes the oldest queued intent, so each call sees a new launch; it
     * throws if nothing was started or the intent has no explicit component.
     */
    private static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void firstLaunchWelcomesLaterLaunchesAskForPermissions() {
        // Under these two flavors the assertion below expects the permissions screen even on the
        // very first launch, with no welcome screen.
        boolean special = AppFlavor.isWon(app) || AppFlavor.isWp7Notifications(app);
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals((special ? PermissionsActivity.class : WelcomeActivity.class).getName(), started(first));
        // A second launch in the same test must open the permissions screen under every flavor, so
        // this depends on state kept by the first launch's setup.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(PermissionsActivity.class.getName(), started(second));

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(app.getString(R.string.permission_notification_access_title),
                ((BannerView) welcome.findViewById(R.id.permissions_banner_1)).getTitle());
        // a finger on the laid-out banner reaches it
        shadowOf(Looper.getMainLooper()).idle();
        View banner = welcome.findViewById(R.id.permissions_banner_1);
        int[] at = new int[2];
        banner.getLocationInWindow(at);
        // Centre of the banner in window coordinates; a banner at (0, 200) that is 1080 by 160
        // pixels gives x = 540 and y = 280.
        float x = at[0] + banner.getWidth() / 2f, y = at[1] + banner.getHeight() / 2f;
        View window = welcome.getWindow().getDecorView();
        // Sending the events through the decor view runs the real hit-testing, so the test fails
        // if another view covers the banner; down at 0 ms and up at 10 ms make a short tap.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        // View posts its click handling when the finger lifts, so the looper must run again before
        // the started intent can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(welcome).getNextStartedActivity().getAction());
    }

    @Test
    public void permissionsScreenShowsEachGrantAndClosesOnceAllAreGiven() {
        // Denying WRITE_SETTINGS starts the test with that grant missing; it is granted near the
        // end so the screen can close.
        shadowOf(app).denyPermissions("android.permission.WRITE_SETTINGS");
        ActivityController<PermissionsActivity> controller = Robolectric.buildActivity(PermissionsActivity.class).setup();
        PermissionsActivity activity = controller.get();
        View overlay = activity.findViewById(R.id.permissions_banner_2);
        // The won flavor hides the overlay banner, and the overlay and write-settings steps below
        // are skipped for it.
        assertEquals(AppFlavor.isWon(app) ? View.GONE : View.VISIBLE, overlay.getVisibility());

        // The click goes to the banner's banner_content child, the view the assertions expect to
        // react.
        activity.findViewById(R.id.permissions_banner_1).findViewById(R.id.banner_content).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        if (!AppFlavor.isWon(app)) {
            overlay.findViewById(R.id.banner_content).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
            // The package: URI points the overlay settings page at this app alone.
            assertEquals("package:" + app.getPackageName(), intent.getDataString());
            // a granted banner no longer responds
            activity.findViewById(R.id.permissions_banner_3).findViewById(R.id.banner_content).performClick();
            Intent write = shadowOf(activity).getNextStartedActivity();
            // If the system already reports write access, no intent may be started and null is
            // expected; otherwise the write-settings page must open.
            assertEquals(Settings.System.canWrite(app) ? null : Settings.ACTION_MANAGE_WRITE_SETTINGS, write == null ? null : write.getAction());
        }

        // back from the system screens with everything granted
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + NotificationListenerService.class.getName());
        // Pausing and resuming acts like a return from a settings page; the assertions after it
        // depend on the activity checking the grants again when it resumes.
        controller.pause();
        controller.resume();
        // won needs notification access only
        assertEquals(AppFlavor.isWon(app), activity.isFinishing());
        // These two grants complete the set for flavors other than won, so the second resume must
        // finish the activity under every flavor.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions("android.permission.WRITE_SETTINGS");
        controller.pause();
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // Only the last broadcast is checked, so any broadcasts sent earlier in the flow do not
        // matter.
        assertEquals("action_handle_welcome_notification",
                shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
    }
}
