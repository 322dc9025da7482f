/*
 * Starts the main screen in a test environment where no ad is delivered and follows the ad entry
 * through to the recommended apps screen. First it checks that the apps grid carries no ad row.
 * Then it triggers the toolbar's ad item and expects an intent for the recommended apps activity.
 * It builds that activity separately, because starting it by intent does not create it here, and
 * expects the activity to finish itself after showing the error toast.
 */
package com.tallatix.ads;

import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListAdapter;

import com.tallatix.MainActivity;
import com.tallatix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Test
    public void adMenuOpensRecommendedAppsWhichFindNoAdAndClose() {
        // The main looper is drained after setup so that any ad request and grid refresh posted
        // during start-up has already run.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // the apps grid dropped its ad header: no ad came
        ListAdapter grid = ((android.widget.GridView) main.findViewById(R.id.grid)).getAdapter();
        // An item id of -1 is what the test treats as the ad header row, so every id being
        // something else means that row was dropped.
        for (int i = 0; i < grid.getCount(); i++) {
            assertNotEquals(-1, grid.getItemId(i));
        }

        // The item is found under R.menu.menu_ad, and performIdentifierAction below uses the same
        // id, so both lines address the same menu entry.
        MenuItem ad = ((Toolbar) main.findViewById(R.id.toolbar_actionbar)).getMenu().findItem(R.menu.menu_ad);
        assertEquals(main.getString(R.string.drawer_moreapps), ad.getTitle().toString());
        ((Toolbar) main.findViewById(R.id.toolbar_actionbar)).getMenu().performIdentifierAction(R.menu.menu_ad, 0);
        // Only the component class of the started intent is compared. Its extras are not checked.
        assertEquals(RecommendedAppsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        RecommendedAppsActivity apps = Robolectric.buildActivity(RecommendedAppsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // With no ad to show, the activity is expected to call finish during its own start, and
        // the error toast is the only trace left.
        assertTrue(apps.isFinishing());
        assertEquals(apps.getString(R.string.recommended_apps_error), ShadowToast.getTextOfLatestToast());
    }
}
