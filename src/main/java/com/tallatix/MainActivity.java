/*
 * Main screen that shows one settings section at a time in a fragment container, with a navigation
 * drawer for moving between sections. onCreate starts the background service, runs billing or
 * license checks, shows one-time dialogs and opens the first section. onStart rebuilds the drawer
 * with DrawerLoadTask, whose onPostExecute installs the service profile, switch and toggle and
 * then highlights the current section. The field currentSection is shared state: replaceFragment
 * and drawer clicks write it, onSaveInstanceState keeps it, and selectDrawerItem and the click
 * handler read it. Turning the service off can need a pattern or PIN confirmation, which comes
 * back through onActivityResult.
 */
package com.tallatix;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.heinrichreimersoftware.material_drawer.DrawerView;
import com.heinrichreimersoftware.material_drawer.structure.DrawerHeaderItem;
import com.heinrichreimersoftware.material_drawer.structure.DrawerItem;
import com.heinrichreimersoftware.material_drawer.structure.DrawerProfile;
import com.tallatix.about.AboutActivity;
import com.tallatix.ads.RecommendedAppsActivity;
import com.tallatix.advanced.AdvancedFragment;
import com.tallatix.applist.AppsTabsFragment;
import com.tallatix.billing.InAppBilling;
import com.tallatix.billing.LicenseManager;
import com.tallatix.history.HistoryFragment;
import com.tallatix.lockscreen.LockscreenPreferenceFragment;
import com.tallatix.lockscreen.PINSetActivity;
import com.tallatix.lockscreen.PatternSetActivity;
import com.tallatix.notification.NotificationPreferencesFragment;
import com.tallatix.preference.ActionHelper;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.service.LocationService;
import com.tallatix.service.ServiceUtils;
import com.tallatix.sound.SoundPreferenceFragment;
import com.tallatix.system.DeviceHelper;
import com.tallatix.tutorial.PermissionsActivity;
import com.tallatix.tutorial.WelcomeActivity;
import com.tallatix.ticker.TickerPreferenceFragment;
import com.tallatix.util.Dialogs;
import com.tallatix.util.Logger;
import com.tallatix.view.ActionBarStyler;
import com.tallatix.view.ActivityStyler;
import com.tallatix.view.ProDialog;
import com.tallatix.view.RateDialog;
import com.tallatix.reminder.ReminderActivity;
import com.tallatix.wallpaper.WallpaperPickFragment;
import com.startapp.android.publish.StartAppSDK;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Tag of the section shown in the container, "apps" by default. Drawer clicks compare against
     * it so the same section is not reopened, and it is saved and restored when the activity is
     * recreated.
     */
    private String currentSection = "apps";

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null before the first
     * creation and after destruction.
     */
    protected static MainActivity instance = null;
    /**
     * Static, so the count lives as long as the process does and is not stored anywhere. A process
     * restart brings it back to zero.
     */
    private static int launchCount = 0;

    /**
     * Holds the activity itself rather than the application context, so the dialogs built from it
     * in the purchase callbacks belong to this activity.
     */
    private Context appContext;

    private DrawerLayout drawerLayout;
    private DrawerView drawerView;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * When true, the post-layout runnable in DrawerLoadTask skips the one-time automatic opening
     * of the drawer.
     */
    private boolean drawerOpenSuppressed;
    /**
     * Replaced on the UI thread by each DrawerLoadTask once its list is built; selectDrawerItem
     * reads it, so it is null until the first task has run.
     */
    private List<DrawerItem> drawerItems;

    /**
     * Null until onServiceConnected runs, and null again after the service disconnects.
     */
    IInAppBillingService billingService;

    ServiceConnection billingServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Wraps the raw binder in the generated interface proxy so billing calls can be made
            // on it.
            billingService = IInAppBillingService.Stub.asInterface(binder);
        }
    };

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;
        appContext = this;

        if (AppFlavor.isTrial(appContext)) {
            // Initialize Start App SDK
            StartAppSDK.init(this, getString(R.string.ad_startapp_account_id), getString(R.string.ad_startapp_app_id), false);
        }

        setContentView(R.layout.activity_main);

        // Uses the application context so the service is not tied to this activity. Calling
        // startService on a service that is already running only delivers another start command to
        // it.
        Intent service = new Intent(getApplicationContext(), BackgroundService.class);
        getApplicationContext().startService(service);

        // The start dialog is offered only to non-trial builds, and only when the flavour does not
        // suppress it and says it should be shown now.
        if (!AppFlavor.isStartDialogSuppressed(appContext)
                && !AppFlavor.isTrial(appContext)
                && AppFlavor.shouldShowStartDialog(appContext)) {
            Dialogs.showStartDialog(this);
        }

        RateDialog.maybeShowRateDialog(this);

        ActivityStyler.apply(this);

        // Show a dialog to purchase the paid version after X launches
        if (!AppFlavor.isLicensed(appContext) && !AppFlavor.isPurchaseDisabled(appContext)) {
            // Counts creations, not visits. For example, the first six creations only increment
            // the counter; on the seventh it reaches 7, is reset to 0, and the purchase flow is
            // offered.
            launchCount++;
            if (launchCount >= 7) {
                launchCount = 0;
                startPurchase();
            }
        }

        // Billing type 1 goes through InAppBilling and type 2 through LicenseManager; any other
        // type skips both checks.
        if (AppFlavor.getBillingType(appContext) == 1 && !AppFlavor.isLicensed(appContext)) {

            // Query the pro status
            InAppBilling.queryProStatus(appContext, new InAppBilling.ProStatusListener() {

                @Override
                public void onProStatusResult(boolean isPro) {
                    // Stores the result either way. A pro result also pushes the history section
                    // onto the back stack and rebuilds the drawer so it reflects the new state.
                    PreferenceHelper.setBoolean(appContext, "pro", isPro);
                    if (isPro) {
                        // Refresh drawer and lists if the pro version is owned
                        openSection("history", true);
                        new DrawerLoadTask().execute();
                    }
                }

                @Override
                public void onInventoryError() {
                }
            });

        } else if (AppFlavor.getBillingType(appContext) == 2 && !LicenseManager.isLicensed(appContext)) {
            // Check the license status
            LicenseManager.checkLicense(this);
        }

        // The result arrives in onRequestPermissionsResult with request code 2.
        requestLocationPermission();

        // Find drawer layout
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        AppFlavor.applyTaskDescription(this);

        // Set the toolbar as action bar
        Toolbar actionbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(actionbar);

        ActionBarStyler.apply(this);

        // Load the wallpapers section if requested, else the apps section. A recreated activity
        // keeps the section fragment it restored, with that fragment's saved state.
        if (savedInstanceState != null) {
            // The fragment manager restores the section fragment by itself, so only the tag is
            // read back. Calling openSection here would replace the restored fragment and lose its
            // saved state.
            currentSection = savedInstanceState.getString("currentSection");
        } else if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("wallpaper_pick")) {
            openSection("wallpapers", false);
        } else {
            openSection("apps", false);
        }

        if (!AppFlavor.hasRequiredPermissions(appContext)) {
            // The first launch (apps page not seen yet) is greeted by WelcomeActivity, which has no
            // won / wp7 handling; later launches and those flavours get PermissionsActivity.
            boolean welcome = !PreferenceHelper.getBooleanOr(appContext, "flag_apps_page_seen", false)
                    && !AppFlavor.isWon(appContext) && !AppFlavor.isWp7Notifications(appContext);
            startActivity(new Intent(appContext, welcome ? WelcomeActivity.class : PermissionsActivity.class));
        }

        // Special dialog for Ticker (show only once)
        if (DeviceHelper.isMarshmallowOrLater()
                && AppFlavor.isTicklr(appContext)
                && !PreferenceHelper.getBooleanOr(appContext, "flag_ticklr_m", false)) {
            // The flag is written right after the dialog is shown, so the dialog appears once even
            // if the user dismisses it without acting.
            Dialogs.showTickerUpdateDialog(this);
            PreferenceHelper.setBoolean(appContext, "flag_ticklr_m", true);
        }

        // Special dialog for Quick Reply setup (show only once)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && !ServiceUtils.isServiceEnabled(appContext)
                && !PreferenceHelper.getBooleanOr(appContext, "flag_quick_reply_setup", false)) {
            Dialogs.showQuickReplySetupDialog(this);
            PreferenceHelper.setBoolean(appContext, "flag_quick_reply_setup", true);
        }
    }

    /**
     * Asks only for the locker and slide-lock flavours, and only when location permission is
     * missing. The result handler does not check the request code 2 used here.
     */
    public void requestLocationPermission() {
        if (!LocationService.hasLocationPermission(appContext) && AppFlavor.isLockerOrSlideLock(appContext)) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 2);
        }
    }

    /**
     * The eight fragment sections go through replaceFragment, which updates currentSection. The
     * other tags start an activity or an action and leave currentSection unchanged, and an unknown
     * tag does nothing. "reminders" opens an activity, even though it takes the history slot in
     * the drawer.
     */
    public void openSection(String section, boolean addToBackstack) {
        if (section.equals("history")) {
            replaceFragment("history", new HistoryFragment(), addToBackstack);
        } else if (section.equals("lockscreen")) {
            replaceFragment("lockscreen", new LockscreenPreferenceFragment(), addToBackstack);
        } else if (section.equals("wallpapers")) {
            replaceFragment("wallpapers", new WallpaperPickFragment(), addToBackstack);
        } else if (section.equals("notifications")) {
            replaceFragment("notifications", new NotificationPreferencesFragment(), addToBackstack);
        } else if (section.equals("ticker")) {
            replaceFragment("ticker", new TickerPreferenceFragment(), addToBackstack);
        } else if (section.equals("sound")) {
            replaceFragment("sound", new SoundPreferenceFragment(), addToBackstack);
        } else if (section.equals("advanced")) {
            replaceFragment("advanced", new AdvancedFragment(), addToBackstack);
        } else if (section.equals("apps")) {
            replaceFragment("apps", new AppsTabsFragment(), addToBackstack);
        } else if (section.equals("reminders")) {
            startActivity(new Intent(this, ReminderActivity.class));
        } else if (section.equals("debug")) {
            ActionHelper.openDebugActivity(appContext);
        } else if (section.equals("about")) {
            startActivity(new Intent(this, AboutActivity.class));
        } else if (section.equals("morefreeapps")) {
            startActivity(new Intent(this, RecommendedAppsActivity.class));
        } else if (section.equals("buy")) {
            startPurchase();
        } else if (section.equals("ourapps")) {
            ActionHelper.openPublisherPage(appContext);
        } else if (section.equals("version")) {
            ActionHelper.showInfoDialog(this);
        }
    }

    // Replace the Fragment visible within the container
    private void replaceFragment(String tag, Fragment fragment, boolean addToBackstack) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // replace removes whatever fragment the container held before adding the new one.
        transaction.replace(R.id.fragment_container, fragment);
        if (addToBackstack) {
            transaction.addToBackStack(tag);
        }
        // Allows committing after onSaveInstanceState, for example from a billing callback,
        // without an IllegalStateException. The cost is that such a change can be lost if the
        // activity state is restored later.
        transaction.commitAllowingStateLoss();
        // Set at once, although the commit itself runs asynchronously on the main thread.
        currentSection = tag;
    }

    // Mark the drawer item of the given section as selected
    public void selectDrawerItem(String tag) {
        if (isDrawerSection(tag)) {
            DrawerItem currentItem = null;
            for (DrawerItem currentdrawerItem : drawerItems) {
                // Every item is cleared first. If several items carry the same tag, the last one
                // in the list ends up selected.
                currentdrawerItem.setSelected(false);
                if (currentdrawerItem.getTag() != null && currentdrawerItem.getTag().equals(tag)) {
                    currentItem = currentdrawerItem;
                }
            }
            if (currentItem != null) {
                currentItem.setSelected(true);
            }
            // Without this call the list would not redraw the new selection state.
            drawerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Returns false while the layout is not yet found or the drawer view is closed.
     */
    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(findViewById(R.id.drawer));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // if drawer is closed, clear menu
        if (!isDrawerOpen()) {
            // The drawer toggle invalidates the menu on every open and close, so this check runs
            // again each time the drawer changes state.
            menu.clear();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    // Create one item of the Drawer with an icon and title
    @SuppressLint("NewApi")
    private DrawerItem createDrawerItem(final String section, int icon, String title) {
        DrawerItem drawerItem = new DrawerItem(section);
        if (icon != 0) {
            Drawable icondrawable = getResources().getDrawable(icon);
            if (DeviceHelper.isLollipopOrLater()) {
                icondrawable.setTint(Color.parseColor("#606060"));
            }
            drawerItem.setImage(icondrawable);
        }
        drawerItem.setTextPrimary(title);
        drawerItem.setOnItemClickListener(new DrawerItem.OnItemClickListener() {
            @Override
            public void onClick(DrawerItem item, int position) {
                // Clicks on header items are ignored.
                if (!item.isHeader()) {
                    if (drawerLayout != null) {
                        drawerLayout.closeDrawers();
                    }
                    // Fragment sections are skipped when already shown. For example, tapping
                    // "apps" while currentSection is "apps" only closes the drawer. Other entries
                    // such as "about" run on every tap.
                    if (isDrawerSection(section)) {
                        if (!currentSection.equals(section)) {
                            // Set before openSection so the highlight moves at once;
                            // replaceFragment then writes the same value again.
                            currentSection = section;
                            selectDrawerItem(section);
                            openSection(section, false);
                        }
                    } else {
                        openSection(section, false);
                    }
                }
            }
        });
        return drawerItem;
    }

    // Create one item without icon
    private DrawerItem createDrawerItem(final String section, String title) {
        return createDrawerItem(section, 0, title);
    }

    // Switch on/off service from drawer
    private void toggleService() {
        if (!PreferenceHelper.getBooleanOr(appContext, "pref_service_enabled", true)) {
            PreferenceHelper.setBoolean(appContext, "pref_service_enabled", true);
            // The preference is written before the broadcast, so receivers that read it see the
            // new value.
            sendBroadcast(new Intent("action_service_enable"));
        } else {
            // If security is set, service only stops when confirmed
            if (PreferenceHelper.getString2(appContext, "pref_lockscreen_security").equals("none")) {
                PreferenceHelper.setBoolean(appContext, "pref_service_enabled", false);
                sendBroadcast(new Intent("action_service_disable"));
            } else if (PreferenceHelper.getString2(appContext, "pref_lockscreen_security").equals("pattern")) {
                Intent authorizeIntent = new Intent(appContext, PatternSetActivity.class);
                authorizeIntent.putExtra("confirm", true);
                startActivityForResult(authorizeIntent, 1);
            } else if (PreferenceHelper.getString2(appContext, "pref_lockscreen_security").equals("pin")) {
                Intent authorizeIntent = new Intent(appContext, PINSetActivity.class);
                authorizeIntent.putExtra("confirm", true);
                startActivityForResult(authorizeIntent, 1);
            }
        }
        refreshProfile(true);
    }

    // True if the menu item represents a Fragment
    private boolean isDrawerSection(String section) {
        // Only these eight tags are backed by fragments, and the list is rebuilt on each call.
        List<String> drawersections = new ArrayList<>();
        drawersections.add("history");
        drawersections.add("apps");
        drawersections.add("lockscreen");
        drawersections.add("wallpapers");
        drawersections.add("notifications");
        drawersections.add("ticker");
        drawersections.add("sound");
        drawersections.add("advanced");
        return drawersections.contains(section);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate when the activity is recreated.
        outState.putString("currentSection", currentSection);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Check version to display Changelog
        if (!TextUtils.isEmpty(AppFlavor.getPreferences(appContext).getString("changelog", ""))
                && !AppFlavor.getPreferences(appContext).getString("changelog", "").equals(AppFlavor.getVersionName(appContext))) {
            ActionHelper.showInfoDialog(this);
            PreferenceHelper.setString(appContext, "changelog", AppFlavor.getVersionName(appContext));
        }

        // Set flag if apps fragment was viewed once
        PreferenceHelper.setBoolean(appContext, "flag_apps_page_seen", true);

        // The drawer is rebuilt on every start, which also picks up flavour or preference changes
        // made while the activity was stopped.
        new DrawerLoadTask().execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        // Used only for the In-app purchase
        if (!InAppBilling.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Logger.verbose(MainActivity.class.getName(), "onActivityResult handled by IABUtil.");
        }

        // Request code 1 is the confirmation started by toggleService. A missing result intent, or
        // one without "confirmed" set to true, leaves the service running.
        if (requestCode == 1 && data != null) {
            if (data.getBooleanExtra("confirmed", false)) {
                PreferenceHelper.setBoolean(appContext, "pref_service_enabled", false);
                sendBroadcast(new Intent("action_service_disable"));
            }
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        // The result is then forwarded to whichever section fragment is currently in the
        // container.
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);

        // Pass on the activity result to the Fragments
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The request code is not checked, so any permission result that ends up fully granted
        // sends the weather start broadcast.
        boolean permissionsGranted = true;
        for (int result : grantResults) {
            // Any result other than PERMISSION_GRANTED counts as a denial; an empty result
            // array counts as granted.
            if (result != PackageManager.PERMISSION_GRANTED) {
                permissionsGranted = false;
            }
        }

        // Start weather service on permission grant
        if (permissionsGranted) {
            sendBroadcast(new Intent("action_weather_service_start"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static reference so getInstance no longer returns a destroyed activity.
        instance = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onActivityResult when returning from the pattern or PIN confirm screen, so
        // the profile shows the outcome of that confirmation.
        refreshProfile(false);
    }

    /**
     * Does nothing until DrawerLoadTask has set drawerView. The preference defaults to true, so a
     * missing value shows the service as enabled. withHaptic does not change what is shown.
     */
    private void refreshProfile(boolean withHaptic) {
        // Update the service state shown in the drawer profile
        if (drawerView != null) {
            DrawerProfile profile = drawerView.getProfile();
            if (PreferenceHelper.getBooleanOr(appContext, "pref_service_enabled", true)) {
                profile.setName(getString(R.string.drawer_service_enabled));
                profile.setDescription(getString(R.string.drawer_service_enabled_summary));
            } else {
                profile.setName(getString(R.string.drawer_service_disabled));
                profile.setDescription(getString(R.string.drawer_service_disabled_summary));
            }
            drawerView.setProfile(profile);
            drawerView.getSwitchView().setChecked(PreferenceHelper.getBooleanOr(appContext, "pref_service_enabled", true));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void startPurchase() {
        // A purchase is offered for billing type 1 when pro is not owned, or for type 2 while
        // running the trial. Any other case only shows the "Already bought" toast.
        if ((AppFlavor.getBillingType(appContext) == 1 && !InAppBilling.isPro(appContext))
                || (AppFlavor.getBillingType(appContext) == 2 && AppFlavor.isTrial(appContext))) {

            ProDialog proDialog = new ProDialog(this, 0, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Type 1 runs the in-app purchase. Any other type opens the store page of the
                    // paid package instead.
                    if (AppFlavor.getBillingType(appContext) == 1) {
                        InAppBilling.purchasePro(MainActivity.this, new InAppBilling.PurchaseListener() {

                            @Override
                            public void onProPurchased() {
                                // A purchase and an already-owned result both mark pro, push the
                                // history section onto the back stack and rebuild the drawer. Only
                                // a new purchase also shows ProDialog in mode 1.
                                PreferenceHelper.setBoolean(appContext, "pro", true);
                                openSection("history", true);
                                new DrawerLoadTask().execute();
                                new ProDialog(appContext, 1, null).show();
                            }

                            @Override
                            public void onPurchaseCancelled() {
                                // Show a warning dialog
                                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                                builder.setTitle(getString(R.string.purchase_canceled_title));
                                builder.setMessage(getString(R.string.purchase_canceled_text));
                                builder.setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.dismiss();
                                            }
                                        }
                                );
                                builder.show();
                            }

                            @Override
                            public void onPurchaseFailed() {
                                // Show a warning dialog
                                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                                builder.setTitle(getString(R.string.purchase_error_title));
                                builder.setMessage(getString(R.string.purchase_error_text));
                                builder.setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.dismiss();
                                            }
                                        }
                                );
                                builder.show();
                            }

                            @Override
                            public void onAlreadyOwned() {
                                PreferenceHelper.setBoolean(appContext, "pro", true);
                                openSection("history", true);
                                new DrawerLoadTask().execute();
                            }
                        });
                    } else {
                        String url = ActionHelper.buildMarketUrl(appContext, appContext.getString(R.string.app_package_paid));
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
                        // Opens the store in its own task rather than on top of this activity's
                        // task.
                        goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        appContext.startActivity(goToMarket);
                    }
                }
            });
            proDialog.show();

        } else {
            Toast.makeText(appContext, "Already bought", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The neutral button leads into startPurchase, which applies its own checks. The positive
     * button only closes the dialog.
     */
    public void showProRequiredDialog() {
        // Show a dialog to purchase pro status
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.create();
        dialog.setTitle(R.string.message_pro_title);
        dialog.setMessage(getString(R.string.message_pro_feature));
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.message_pro_purchase),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startPurchase();
                    }
                }
        );
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );
        dialog.show();
    }

    /**
     * Changes the tag without any fragment transaction. This affects which drawer taps are
     * skipped, which item selectDrawerItem highlights, and what is saved on recreation.
     */
    public void setCurrentSection(String currentSection) {
        this.currentSection = currentSection;
    }

    public void reloadDrawer() {
        // Each call starts a new task, and its result replaces the whole drawer list.
        new DrawerLoadTask().execute();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Load the Drawer as an AsyncTask
    private class DrawerLoadTask extends AsyncTask<Void, Void, List<DrawerItem>> {

        @Override
        protected List<DrawerItem> doInBackground(Void... params) {
            // Add all the selectable items to the drawer; built in a list of its own, which
            // replaces the shown one in onPostExecute
            List<DrawerItem> drawerItems = new ArrayList<>();
            // For the locker family, the first slot is history, or reminders when history is
            // disabled; both use the same icon.
            if (AppFlavor.isLockerFamily(appContext)) {
                if (PreferenceHelper.getBoolean2(appContext, "pref_history_disable")) {
                    drawerItems.add(createDrawerItem("reminders", R.drawable.ic_history_grey600_36dp, getString(R.string.reminders_title)));
                } else {
                    drawerItems.add(createDrawerItem("history", R.drawable.ic_history_grey600_36dp, getString(R.string.section_history)));
                }
            }
            // Items appear in the order they are added. For example, the Ticklr flavour gets
            // "ticker" instead of "notifications" and gets no "advanced" entry.
            drawerItems.add(createDrawerItem("apps", R.drawable.ic_apps_grey600_36dp, getString(R.string.section_apps)));
            if (AppFlavor.isLockerOrSlideLock(appContext) && !AppFlavor.isWallpaperSectionHidden(appContext) && !AppFlavor.isWallpaperUnsupported(appContext)) {
                drawerItems.add(createDrawerItem("wallpapers", R.drawable.ic_format_paint_grey600_36dp, getString(R.string.pref_lockscreen_wallpaper_title)));
            }
            if (AppFlavor.isLockerOrSlideLock(appContext)) {
                drawerItems.add(createDrawerItem("lockscreen", R.drawable.ic_lock_grey600_36dp, getString(R.string.section_lockscreen)));
            }
            if (AppFlavor.isTicklr(appContext)) {
                drawerItems.add(createDrawerItem("ticker", R.drawable.ic_sms_failed_grey600_36dp, getString(R.string.section_ticker)));
            } else {
                drawerItems.add(createDrawerItem("notifications", R.drawable.ic_sms_failed_grey600_36dp, getString(R.string.section_notifications)));
            }
            if (AppFlavor.isAnyNotifierApp(appContext)) {
                drawerItems.add(createDrawerItem("sound", R.drawable.ic_notifications_grey600_36dp, getString(R.string.section_sound)));
            }
            if (!AppFlavor.isTicklr(appContext)) {
                drawerItems.add(createDrawerItem("advanced", R.drawable.ic_extension_grey600_36dp, getString(R.string.section_advanced)));
            }
            // DrawerHeaderItem entries separate the section items from the info and store links.
            drawerItems.add(new DrawerHeaderItem());
            // Builds without a license get the "buy" entry, unless purchasing is disabled, and the
            // "morefreeapps" entry.
            if (!AppFlavor.isLicensed(appContext)) {
                if (!AppFlavor.isPurchaseDisabled(appContext)) {
                    drawerItems.add(createDrawerItem("buy", R.drawable.ic_star_outline, getString(R.string.drawer_pro)));
                }
                drawerItems.add(createDrawerItem("morefreeapps", getString(R.string.drawer_moreapps)));
            }
            drawerItems.add(createDrawerItem("about", getString(R.string.drawer_about)));
            drawerItems.add(createDrawerItem("ourapps", getString(R.string.drawer_ourapps)));
            drawerItems.add(new DrawerHeaderItem());
            // The version name serves as this item's title, and tapping it shows the info dialog
            // through openSection.
            drawerItems.add(createDrawerItem("version", AppFlavor.getVersionName(appContext)));
            return drawerItems;
        }

        @Override
        protected void onPostExecute(List<DrawerItem> result) {
            super.onPostExecute(result);
            // Assigned even when the activity is finishing, so selectDrawerItem always sees the
            // newest list.
            drawerItems = result;

            // Setup the drawer only if the activity is not finishing yet
            if (!isFinishing()) {
                // Get the DrawerView layout
                drawerView = (DrawerView) findViewById(R.id.drawer);

                // Add the service profile to the Drawer
                drawerView.findViewById(R.id.mdLayoutProfile).setVisibility(View.VISIBLE);
                // The launcher icon becomes the profile avatar. Tapping the avatar opens the
                // notification access settings, while tapping the rest of the profile toggles the
                // service.
                Drawable icon = getResources().getDrawable(R.drawable.ic_launcher);

                DrawerProfile profile = new DrawerProfile()
                        .setAvatar(icon)
                        .setBackground(new ColorDrawable(getResources().getColor(R.color.app_color_drawer)))
                        .setOnProfileClickListener(new DrawerProfile.OnProfileClickListener() {

                            @Override
                            public void onClick(DrawerProfile clickedProfile) {
                                // When the profile (service) elements are clicked, toggle on/off
                                toggleService();
                            }

                            @Override
                            public void onAvatarClick(DrawerProfile clickedProfile) {
                                ActionHelper.openNotificationAccessSettings(appContext);
                            }
                        });
                drawerView.setProfile(profile);

                // The switch shows the same preference as the profile and toggles the service
                // through the same path.
                drawerView.getSwitchView().setVisibility(View.VISIBLE);
                drawerView.getSwitchView().setChecked(PreferenceHelper.getBooleanOr(appContext, "pref_service_enabled", true));
                drawerView.getSwitchView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleService();
                    }
                });

                // Sets the profile's name and description from the current service state, which
                // the freshly built profile above does not yet carry.
                refreshProfile(false);

                // Cleared first so repeated runs, from onStart, purchases or reloadDrawer, do not
                // stack duplicate entries.
                drawerView.clearItems();

                // Add all the items to the drawer
                drawerView.addItems(drawerItems);

                // Set color of the status bar
                drawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.app_color_primary));

                drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

                // A new toggle is built on each run and replaces the previous listener through
                // setDrawerListener below. Both overrides invalidate the menu so
                // onCreateOptionsMenu can react to the drawer's state.
                drawerToggle = new ActionBarDrawerToggle(
                        MainActivity.this, drawerLayout,
                        (Toolbar) drawerLayout.findViewById(R.id.toolbar_actionbar),
                        R.string.drawer_open,
                        R.string.drawer_close) {

                    public void onDrawerClosed(View view) {
                        super.onDrawerClosed(view);
                        supportInvalidateOptionsMenu();
                    }

                    public void onDrawerOpened(View drawerView) {
                        super.onDrawerOpened(drawerView);
                        supportInvalidateOptionsMenu();
                    }
                };

                // Posted so syncState runs after layout, once the drawer's restored open or closed
                // state is known; the toolbar icon then matches it.
                drawerLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        drawerToggle.syncState();

                        // Open drawer automatically for first-launch to be picked up by the user
                        if (!PreferenceHelper.getBooleanOr(appContext, "navigation_drawer_learned", false)
                                && !drawerOpenSuppressed) {
                            drawerLayout.openDrawer(drawerView);
                            PreferenceHelper.setBoolean(appContext, "navigation_drawer_learned", true);
                        }
                    }

                });

                drawerLayout.setDrawerListener(drawerToggle);

                // The items are new objects on each run, so the highlight for the current section
                // has to be applied again.
                selectDrawerItem(currentSection);
            }
        }
    }

}
