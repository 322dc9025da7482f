/*
 * Shows the same layout, title and three permission banners as PermissionsActivity, but uses the
 * standard accent colour and has no flavor checks. onCreate sets up the layout and toolbar.
 * onStart configures the banners and plays the entrance animations once. onResume, called after
 * onStart, marks each banner granted or not, or finishes the activity when AppFlavor reports that
 * the required permissions are present. Returning from a settings screen repeats onStart and
 * onResume, so the states are refreshed after each visit.
 */
package com.tallatix.tutorial;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.tallatix.AppFlavor;
import com.tallatix.MainActivity;
import com.tallatix.R;
import com.tallatix.preference.ActionHelper;
import com.tallatix.service.ServiceUtils;
import com.tallatix.system.DeviceHelper;
import com.tallatix.view.ActionBarStyler;
import com.tallatix.view.ActivityStyler;
import com.tallatix.view.BannerView;
import com.tallatix.view.NotificationViewTheme;

public class WelcomeActivity extends AppCompatActivity {

    /**
     * Holds the activity itself, set in onCreate, for the click listeners that open the settings
     * screens.
     */
    private Context context;
    private BannerView notificationBanner;
    private BannerView overlayBanner;
    private BannerView settingsBanner;

    /**
     * Ensures the logo, text and banner animations run only on the first onStart of this instance,
     * not on each return to the screen.
     */
    private boolean animationsStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        // Launching API21 and above
        ActivityStyler.apply(this);

        // Set custom content view layour with custom action bar
        setContentView(R.layout.activity_permissions);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.permission_title));
        }
        ActionBarStyler.apply(this);

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get welcome banners view
        notificationBanner = (BannerView) findViewById(R.id.permissions_banner_1);
        overlayBanner = (BannerView) findViewById(R.id.permissions_banner_2);
        settingsBanner = (BannerView) findViewById(R.id.permissions_banner_3);

        //
        // BANNER 1 : notification access
        //
        notificationBanner.setTitle(getString(R.string.permission_notification_access_title));
        notificationBanner.setText(getString(R.string.permission_notification_access_text));
        notificationBanner.applyTheme(NotificationViewTheme.loadAltTheme(this), false);
        notificationBanner.setPicture(ContextCompat.getDrawable(context, R.drawable.ic_avatar_off));
        notificationBanner.setAccentColor(ContextCompat.getColor(context, R.color.app_color_accent));
        notificationBanner.setHideSmallIcon(true);
        notificationBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the system notification access screen; updateBannerStates drops this
                // listener once the service is enabled.
                ActionHelper.openNotificationAccessSettings(context);
            }
        });
        notificationBanner.setOnIconClickListener(null);

        // Banner is setup only for Android 6 onwards
        if (DeviceHelper.isMarshmallowOrLater()) {

            //
            //  BANNER 2 : draw over other apps
            //
            overlayBanner.setTitle(getString(R.string.permission_draw_over_other_apps_title));
            overlayBanner.setText(getString(R.string.permission_draw_over_other_apps_text));
            overlayBanner.applyTheme(NotificationViewTheme.loadAltTheme(this), false);
            overlayBanner.setPicture(ContextCompat.getDrawable(context, R.drawable.ic_avatar_off));
            overlayBanner.setAccentColor(ContextCompat.getColor(context, R.color.app_color_accent));
            overlayBanner.setHideSmallIcon(true);
            overlayBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActionHelper.openOverlaySettings(context);
                }
            });
            overlayBanner.setOnIconClickListener(null);

            //
            //  BANNER 3 : write settings
            //
            settingsBanner.setTitle(getString(R.string.permission_write_settings_title));
            settingsBanner.setText(getString(R.string.permission_write_settings_text));
            settingsBanner.applyTheme(NotificationViewTheme.loadAltTheme(this), false);
            settingsBanner.setPicture(ContextCompat.getDrawable(context, R.drawable.ic_avatar_off));
            settingsBanner.setAccentColor(ContextCompat.getColor(context, R.color.app_color_accent));
            settingsBanner.setHideSmallIcon(true);
            settingsBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActionHelper.openWriteSettings(context);
                }
            });
            settingsBanner.setOnIconClickListener(null);
        } else {
            // Hide both banners 2 and 3 on Android 5.x and below
            overlayBanner.setVisibility(View.GONE);
            settingsBanner.setVisibility(View.GONE);
        }

        // Animate the views
        if (!animationsStarted) {
            findViewById(R.id.welcome_logo).startAnimation(AnimationUtils.loadAnimation(context, R.anim.welcome_logo));
            findViewById(R.id.welcome_logo_text).startAnimation(AnimationUtils.loadAnimation(context, R.anim.welcome_logo_text));
            findViewById(R.id.permissions_text).startAnimation(AnimationUtils.loadAnimation(context, R.anim.welcome_text_fade_in));
            notificationBanner.startAnimation(AnimationUtils.loadAnimation(context, R.anim.welcome_banner_fade_in_1));
            overlayBanner.startAnimation(AnimationUtils.loadAnimation(context, R.anim.welcome_banner_fade_in_2));
            settingsBanner.startAnimation(AnimationUtils.loadAnimation(context, R.anim.welcome_banner_fade_in_3));
            animationsStarted = true;
        }
    }

    @Override
    public void onBackPressed() {

        // Kill the MainActivity if the activity is also alive
        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().finish();
        }

        // Close the welcome activity
        super.onBackPressed();
    }

    private void updateBannerStates() {

        // Finish the current activity if all permissions are granted
        if (AppFlavor.hasRequiredPermissions(context)) {
            finish();
            sendBroadcast(new Intent("action_handle_welcome_notification"));
            return;
        }

        // Update the notification access banner state
        if (ServiceUtils.isServiceEnabled(context)) {
            notificationBanner.setPicture(ContextCompat.getDrawable(context, R.drawable.ic_avatar));
            notificationBanner.setOnClickListener(null);
        } else {
            notificationBanner.setPicture(ContextCompat.getDrawable(context, R.drawable.ic_avatar_off));
            notificationBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActionHelper.openNotificationAccessSettings(context);
                }
            });
        }

        // Keeps Settings.canDrawOverlays and Settings.System.canWrite, which exist only from API
        // 23, off older systems, matching the Android 6 check in onStart.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Update the overlay banner state
            if (Settings.canDrawOverlays(context)) {
                overlayBanner.setPicture(ContextCompat.getDrawable(context, R.drawable.ic_avatar));
                overlayBanner.setOnClickListener(null);
            } else {
                overlayBanner.setPicture(ContextCompat.getDrawable(context, R.drawable.ic_avatar_off));
                overlayBanner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActionHelper.openOverlaySettings(context);
                    }
                });
            }

            // Update the write settings banner state
            if (Settings.System.canWrite(context)) {
                settingsBanner.setPicture(ContextCompat.getDrawable(context, R.drawable.ic_avatar));
                settingsBanner.setOnClickListener(null);
            } else {
                settingsBanner.setPicture(ContextCompat.getDrawable(context, R.drawable.ic_avatar_off));
                settingsBanner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActionHelper.openWriteSettings(context);
                    }
                });
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the banners on every resume, so a permission granted in a settings screen
        // takes effect as soon as the user returns.
        updateBannerStates();
    }
}
