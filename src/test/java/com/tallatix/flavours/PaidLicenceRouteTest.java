/*
 * Starts the main screen of the paid package, where the licence check runs and the test
 * environment is expected to refuse it. The test reads the refusal dialog's title and message and
 * expects the stored licence state to be false. It then turns the screen off and expects no lock
 * screen to appear.
 */
package com.tallatix.flavours;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;

import com.tallatix.AppFlavor;
import com.tallatix.MainActivity;
import com.tallatix.R;
import com.tallatix.lockscreen.LockscreenTest;
import com.tallatix.lockscreen.OverlayLockscreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** lockerpro2paid: the paid package asks the licence server at its start; refused, it shows no lock screen. */
@RunWith(RobolectricTestRunner.class)
public class PaidLicenceRouteTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startMeetsTheLicenceRefusalAndTheLockScreenStaysAway() {
        // The looper is drained after setup so the licence answer and the dialog it triggers are
        // processed before anything is read.
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The latest AlertDialog is taken to be the refusal, so no other alert may open after it
        // during start-up.
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.toast_license_title), shadowOf(refusal).getTitle().toString());
        assertEquals(app.getString(R.string.toast_license_invalid_subtitle), shadowOf(refusal).getMessage().toString());
        assertFalse(AppFlavor.isLicensed(app));

        // unlicensed, the screen going off brings no lock screen
        assertNull(LockscreenTest.screenOff(app));
        assertFalse(OverlayLockscreen.isVisible());
    }
}
