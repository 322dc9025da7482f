/*
 * Opens the about screen and drives three of its preferences through their click listeners,
 * checking what each one leaves behind. The app version row must show the flavour's version name.
 * The rate row must start a market details intent for the app package and store the rate-dialog
 * flag. The feedback row must produce a mailto intent once the chooser item is picked, and
 * clicking the version row must open a dialog titled with the app name and version.
 */
package com.tallatix.about;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;

import com.tallatix.AppFlavor;
import com.tallatix.R;
import com.tallatix.preference.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    /**
     * The application context serves the resource strings, the version name and the shared
     * preference that the assertions compare against.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aboutShowsVersionAndItsActionsSendTheirIntents() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The preference screen is the fragment hosted in the activity's fragment container, and
        // the row lookups below go through it.
        AboutFragment about = (AboutFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals(AppFlavor.getVersionName(app), about.findPreferenceByKey("about_appversion").getTitle().toString());

        click(about, "about_rate");
        // getNextStartedActivity removes the intent it returns, so later reads of the
        // started-activity queue see only intents started after this point.
        assertEquals("market://details?id=" + app.getString(R.string.app_package), shadowOf(app).getNextStartedActivity().getDataString());
        // The rate action also has to record the rate-dialog flag. The false default makes the
        // assertion fail if the flag was never written.
        assertTrue(PreferenceHelper.getBooleanOr(app, "pref_flag_rate_dialog", false));

        click(about, "about_feedback");
        // The feedback click opens a list dialog, and index 2 picks its third item. The intent
        // started as a result carries the actual mail intent under EXTRA_INTENT.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // %5B and %5D are the percent-encoded square brackets, so the subject is expected to start
        // with "[BUG]" after the contact address.
        assertTrue(mail.getDataString().startsWith("mailto:" + app.getString(R.string.app_contact) + "?subject=%5BBUG%5D"));

        click(about, "about_appversion");
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.app_name) + " " + AppFlavor.getVersionName(app), shadowOf(info).getTitle().toString());
    }

    private static void click(AboutFragment about, String key) {
        Preference preference = about.findPreferenceByKey(key);
        // The preference's click listener is called directly, so nothing depends on the preference
        // being bound to a visible list row.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }
}
