/*
 * Installs three fake packages and runs the main screen's apps tab against them, with the
 * notification-listener setting switched on or off per test. Two of the packages have a launcher
 * activity and one does not. The helpers chain together as follows: start writes the secure
 * setting and builds MainActivity, appsTab finds the grid fragment, row forces a layout so rows
 * can be looked up by label, and dropped asks the real notification filter whether a package is
 * switched off. Each test then acts through views and menu items and checks the result where other
 * code reads it. AsyncTask work is run inline by default, so the check-all job completes within
 * the call that starts it.
 */
package com.tallatix.applist;

import android.app.Dialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallatix.MainActivity;
import com.tallatix.NotificationData;
import com.tallatix.R;
import com.tallatix.notification.NotificationFilterUtils;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.specific.SpecificPreferenceActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppsSectionTest {

    /**
     * The package manager shadow, the secure setting and the notification filter all share this
     * application context.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void installApps() {
        // Running every AsyncTask runnable on the calling thread makes background work
        // synchronous. The idle() calls that follow then deliver whatever it posts back to the
        // main thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        install("com.example.mail", "Mail", true);
        install("com.example.chat", "Chat", true);
        install("com.example.sync", "Sync", false);
    }

    /**
     * Installs one package with a plain label and an icon. When launcher is true, it also
     * registers an activity with a MAIN/LAUNCHER filter so that launcher queries return the
     * package.
     */
    private void install(String pkg, String label, boolean launcher) {
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        // A solid green drawable gives each app a non-null icon, which the icon assertion in the
        // first test relies on.
        pm.setApplicationIcon(pkg, new ColorDrawable(0xFF00FF00));
        if (launcher) {
            // The activity is named after the package, so "com.example.mail" gets
            // "com.example.mail.Main".
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            pm.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(main, filter);
        }
    }

    /**
     * Writes the enabled-listener setting before the activity is built, so the listener state is
     * already in place when the screen starts. An empty string stands for no enabled listener.
     */
    private MainActivity start(boolean serviceOn) {
        Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners",
                serviceOn ? "com.tallatix/com.tallatix.service.NotificationListenerService" : "");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Clears the intents queued during start-up so that each later getNextStartedActivity
        // returns only what the test itself triggered.
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    /**
     * The grid page is picked by type from the tabs fragment's children. Optional.get throws if no
     * AppsGridFragment has been added.
     */
    private static AbstractAppGridFragment appsTab(MainActivity activity) {
        AppsTabsFragment tabs = (AppsTabsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return (AbstractAppGridFragment) tabs.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof AppsGridFragment).findFirst().get();
    }

    /** The grid row showing the label; null when it is not shown. */
    private static View row(GridView grid, String label) {
        // An unlaid-out GridView has no child views. Measuring and laying it out at 480 x 2000 on
        // every call builds rows that reflect the adapter's current, possibly filtered, contents.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 2000);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView title = (TextView) grid.getChildAt(i).findViewById(R.id.app_list_item_title);
            // contentEquals compares against the title's CharSequence directly, and the first
            // matching row wins.
            if (title != null && label.contentEquals(title.getText())) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * A notification that appears to come from pkg is passed through the same filter that incoming
     * notifications use. The method returns true when the app is switched off for notifications.
     */
    private boolean dropped(String pkg) {
        Notification notification = new Notification.Builder(context).setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Hello").setContentText("from " + pkg).build();
        return NotificationFilterUtils.shouldSkipNotification(context, new NotificationData(pkg, notification));
    }

    @Test
    public void appsAreListedSwitchedSearchedAndOpened() {
        MainActivity activity = start(true);
        AbstractAppGridFragment apps = appsTab(activity);
        GridView grid = (GridView) apps.getView().findViewById(R.id.grid);

        // launcher apps with label and icon; the app without a launcher is on the other tab; the
        // ad stand-in brings no ad, so no ad row stays above them
        assertEquals(2, grid.getAdapter().getCount());
        View mail = row(grid, "Mail");
        assertNotNull(row(grid, "Chat"));
        assertNull(row(grid, "Sync"));
        assertNotNull(((ImageView) mail.findViewById(R.id.app_list_item_icon)).getDrawable());

        // tapping the checkbox switches the app off where the notification filter reads it
        assertFalse(dropped("com.example.mail"));
        // Clicking the checkbox itself, not the row, is what toggles the app. Chat is checked
        // right after to confirm that only the clicked package changed.
        mail.findViewById(R.id.app_list_item_checkbox).performClick();
        assertTrue(dropped("com.example.mail"));
        assertFalse(dropped("com.example.chat"));

        // the search of the menu narrows the grid
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar_actionbar);
        // The search field is the action view of the toolbar's search item, and setting a query
        // filters the grid's adapter.
        SearchView search = (SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.menu_search));
        search.setQuery("cha", false);
        // "cha" matches only "Chat", so the count drops from 2 to 1.
        assertEquals(1, apps.getAdapter().getCount());
        assertNull(row(grid, "Mail"));
        // a search that leaves nothing does not slide the tabs away
        search.setQuery("zzz", false);
        assertNull(row(grid, "Chat"));
        // One second of looper time is enough for any slide animation of the tab bar to run, yet
        // its translationY must stay at 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0f, ((AppsTabsFragment) apps.getParentFragment()).getTabsContainer().getTranslationY(), 0f);
        // The "cha" filter is restored so the Chat row can be found for the click that follows.
        search.setQuery("cha", false);

        // tapping an app opens its own settings, titled with its label
        View chat = row(grid, "Chat");
        // The position passed in comes from the row view itself, and the id argument of 0 is not
        // used by the assertions that follow.
        grid.performItemClick(chat, grid.getPositionForView(chat), 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SpecificPreferenceActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("com.example.chat", opened.getStringExtra("packageName"));
        // Building the settings activity from the captured intent shows that the package name
        // extra is enough for it to look up and show the app's label.
        assertEquals("Chat", Robolectric.buildActivity(SpecificPreferenceActivity.class, opened).setup().get().getTitle());

        // check-all switches every listed app off (the first call), then back on
        search.setQuery("", false);
        // The first check-all call switches every listed app off, and idle() delivers the results
        // of the inline background work to the main thread.
        toolbar.getMenu().performIdentifierAction(R.id.menu_uncheckall, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dropped("com.example.chat"));
        assertFalse(((CheckBox) row(grid, "Chat").findViewById(R.id.app_list_item_checkbox)).isChecked());
        // The second call reverses the first, so mail is let through again.
        toolbar.getMenu().performIdentifierAction(R.id.menu_uncheckall, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dropped("com.example.mail"));
    }

    @Test
    public void aSwipeBackShowsThePageUnfiltered() {
        MainActivity activity = start(true);
        AbstractAppGridFragment apps = appsTab(activity);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.app_list_pager);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar_actionbar);
        ((SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.menu_search))).setQuery("cha", false);
        assertEquals(1, apps.getAdapter().getCount());

        // swiped to the next page and back: the page shown again lists all its apps
        for (int page : new int[]{1, 0}) {
            pager.setCurrentItem(page, true);
            // Forty steps of 20 ms give 800 ms of looper time. computeScroll advances the pager's
            // scroller on each step, since no drawing pass does that here.
            for (int i = 0; i < 40; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                pager.computeScroll();
            }
        }
        // Back on the first page, the earlier "cha" filter no longer applies and both launcher
        // apps are listed.
        assertEquals(2, apps.getAdapter().getCount());
    }

    @Test
    public void theCheckAllDialogGoesWithTheActivity() {
        MainActivity activity = start(true);
        List<Runnable> running = new ArrayList<>();
        // Queued runnables are only collected here, so the check-all job stays pending and its
        // progress dialog stays open through the recreate.
        ShadowPausedAsyncTask.overrideExecutor(running::add);
        ((Toolbar) activity.findViewById(R.id.toolbar_actionbar)).getMenu().performIdentifierAction(R.id.menu_uncheckall, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // turned while the apps are switched off
        activity.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
        // The held work runs only after the old activity is gone, and its effect on the filter
        // must still land.
        running.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dropped("com.example.chat"));
    }

    @Test
    public void withoutTheServiceRowsAreLockedAndTheDialogAsksForIt() {
        // With no listener enabled, the rows' checkboxes are disabled and tapping a row asks for
        // the service instead of opening settings.
        MainActivity activity = start(false);
        GridView grid = (GridView) appsTab(activity).getView().findViewById(R.id.grid);
        View mail = row(grid, "Mail");
        assertFalse(mail.findViewById(R.id.app_list_item_checkbox).isEnabled());

        grid.performItemClick(mail, grid.getPositionForView(mail), 0);
        // A null here means the row tap started no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(context.getString(R.string.dialog_service_required_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void theSettingsButtonHidesWhenTheListScrollsDown() {
        MainActivity activity = start(true);
        // Switches to the notifications section, which holds the list and the floating button.
        activity.openSection("notifications", false);
        shadowOf(Looper.getMainLooper()).idle();
        View list = activity.findViewById(android.R.id.list);
        View fab = activity.findViewById(R.id.button_floating_action);
        assertEquals(View.VISIBLE, fab.getVisibility());

        // what the list does while the finger moves it
        assertTrue(list.startNestedScroll(View.SCROLL_AXIS_VERTICAL));
        // The arguments are dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed and offsetInWindow,
        // so this reports 40 px consumed downward, as a list scrolling down would.
        list.dispatchNestedScroll(0, 40, 0, 0, null);
        // The button hides through a delayed or animated step, so one second of looper time passes
        // before its visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, fab.getVisibility());
    }
}
