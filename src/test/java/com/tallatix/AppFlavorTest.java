/*
 * Checks that the flavour's app_code string and AppFlavor's flavour checks agree with the build,
 * and that a stored "pro" preference turns a trial build into a licensed one.
 */
package com.tallatix;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppFlavorTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void flavourComesFromTheBuild() {
        // The flavour is read from a system property so the same test fits each build; when the
        // property is absent, lockerpro2 is expected.
        String flavour = System.getProperty("flavour", "lockerpro2");
        assertEquals(flavour, context.getString(R.string.app_code));
        assertEquals(flavour.equals("lockerpro2"), AppFlavor.isLockerPro(context));
        assertEquals(flavour.equals("ticklr"), AppFlavor.isTicklr(context));
        assertEquals(flavour.equals("won"), AppFlavor.isWon(context));
        assertFalse(AppFlavor.isBeta(context));
    }

    @Test
    public void unpaidBuildIsTrialUntilProIsStored() {
        assertTrue(AppFlavor.isTrial(context));
        assertFalse(AppFlavor.isLicensed(context));

        // Storing this one preference is enough to flip both checks.
        com.tallatix.preference.PreferenceHelper.setBoolean(context, "pro", true);

        assertFalse(AppFlavor.isTrial(context));
        assertTrue(AppFlavor.isLicensed(context));
    }
}
