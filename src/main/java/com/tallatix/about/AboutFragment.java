/*
 * Builds the about and support preference screen from pref_about and attaches a click action to
 * each entry by key. The actions cover a common-issues dialog, feedback, rating, sharing, external
 * links, resetting tutorials and saved Wi-Fi names, an open-source licence viewer and the version
 * info dialog. Some entries are removed for particular flavors. addClickListener ignores keys that
 * are absent from the screen, while the flavor removals and the version title assume their
 * preferences exist. Each listener returns true to mark the click as handled.
 */
package com.tallatix.about;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.tallatix.AppFlavor;
import com.tallatix.R;
import com.tallatix.lockscreen.ImmersiveActivity;
import com.tallatix.preference.ActionHelper;
import com.tallatix.preference.BasePreferenceFragment;
import com.tallatix.preference.PlusOnePreference;
import com.tallatix.preference.PreferenceHelper;

public class AboutFragment extends BasePreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPreferencesFromResource(R.xml.pref_about);
        getActivity().setTitle(getString(R.string.about_title));

        // Open the common issues dialog
        addClickListener("about_common_issues", new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                // Set click listener for fix buttons
                CharSequence[] items = new CharSequence[]{
                        getString(R.string.about_common_issues_double_lockscreen),
                        getString(R.string.about_common_issues_no_notification),
                        getString(R.string.about_common_issues_blue_message),
                };
                // The index passed as which follows the order of items: 0 for the double
                // lockscreen, 1 for no notification and 2 for the blue message. handleCommonIssue
                // branches on those same indices, so the two must stay in the same order.
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handleCommonIssue(context, which);
                    }
                });

                builder.show();

                return true;
            }
        });

        // Hide the common issues in Ticklr and Won builds
        if (AppFlavor.isTicklr(context) || AppFlavor.isWon(context)) {
            // This assumes pref_about defines a "support" category. The result is cast and used
            // without a null check.
            PreferenceCategory category = (PreferenceCategory) findPreferenceByKey("support");
            category.removePreference(findPreferenceByKey("about_common_issues"));
        }

        // Send feedback
        addClickListener("about_feedback", new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ActionHelper.showContactDialog(getActivity());
                return true;
            }
        });

        // Rate the app
        addClickListener("about_rate", new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ActionHelper.rateApp(getActivity());
                return true;
            }
        });

        // Share the app
        addClickListener("about_share", new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ActionHelper.shareApp(getActivity());
                return true;
            }
        });

        // Become a beta-tester
        addClickListener("about_beta", new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Besides opening the beta link, this sets the community dialog flag.
                Uri uri = Uri.parse(context.getString(R.string.about_beta_link));
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(browserIntent);

                // Set the community dialog flag
                PreferenceHelper.setBoolean(context, "pref_flag_community_dialog", true);
                return true;
            }
        });

        // Visit the web site
        addClickListener("about_website", new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Uri uri = Uri.parse(context.getString(R.string.about_site_link));
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(browserIntent);

                return true;
            }
        });

        // Help translation
        addClickListener("about_translate", new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Uri uri = Uri.parse(context.getString(R.string.about_helptranslate_link));
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(browserIntent);

                return true;
            }
        });

        // Follow on facebook
        addClickListener("about_facebook", new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Uri uri = Uri.parse(context.getString(R.string.about_facebook_link));
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(browserIntent);

                return true;
            }
        });

        // Google plus
        addClickListener("about_googleplus", new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Uri uri = Uri.parse(context.getString(R.string.about_googleplus_link));
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(browserIntent);

                return true;
            }
        });

        // Follow on Twitter
        addClickListener("about_twitter", new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Uri uri = Uri.parse(context.getString(R.string.about_twitter_link));
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(browserIntent);

                return true;
            }
        });

        // Resets tutorial messages
        addClickListener("about_resettutorials", new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                resetTutorials();

                return true;
            }
        });

        addClickListener("about_resetwifi", new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                resetWifi();

                return true;
            }
        });

        // Hide the reset SSIDs option for Ticklr, PopupNotifier and Won
        if (AppFlavor.isTicklr(context) || AppFlavor.isPopupNotifier(context) || AppFlavor.isWon(context)) {
            // The Wi-Fi reset entry sits under the "about_version" category, so it is removed from
            // that category, which must exist.
            PreferenceCategory category = (PreferenceCategory) findPreferenceByKey("about_version");
            category.removePreference(findPreferenceByKey("about_resetwifi"));
        }

        addClickListener("about_opensource", new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The licence page is loaded from the app's raw resources into a WebView shown
                // inside a dialog. Both OK and cancel dismiss the dialog.
                WebView view = new WebView(context);
                view.loadUrl("file:///android_res/raw/open_source.html");
                view.getSettings().setDefaultTextEncodingName("utf-8");

                new AlertDialog.Builder(context).setTitle(getString(R.string.about_opensource))
                        .setView(view).setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                }).create().show();

                return true;
            }
        });

        // set version name as preference title
        findPreferenceByKey("about_appversion").setTitle(AppFlavor.getVersionName(context));

        // Open the information dialog
        addClickListener("about_appversion", new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The version entry's title is set to the flavor's version name just before this
                // listener, and clicking it opens the info dialog.
                ActionHelper.showInfoDialog(getActivity());

                return true;
            }
        });
    }

    /**
     * Sets each listed tutorial flag, plus reminder_pro, back to false, then confirms with a long
     * toast.
     */
    private void resetTutorials() {
        PreferenceHelper.setBoolean(context, "infobar_fragment_app_grid", false);
        PreferenceHelper.setBoolean(context, "infobar_fragment_history", false);
        PreferenceHelper.setBoolean(context, "infobar_fragment_lockscreen_preferences", false);
        PreferenceHelper.setBoolean(context, "reminder_pro", false);
        PreferenceHelper.setBoolean(context, "infobar_view_sliding_lockscreen", false);
        PreferenceHelper.setBoolean(context, "infobar_fragment_notification_preferences", false);
        PreferenceHelper.setBoolean(context, "infobar_fragment_sound", false);
        PreferenceHelper.setBoolean(context, "infobar_fragment_specific", false);

        Toast.makeText(context, getString(R.string.about_resettutorials_message), Toast.LENGTH_LONG).show();
    }

    private void resetWifi() {
        // Empty strings replace the saved home and work SSIDs.
        PreferenceHelper.setString(context, "pref_reminder_location_home_ssid", "");
        PreferenceHelper.setString(context, "pref_reminder_location_work_ssid", "");
        Toast.makeText(context, getString(R.string.about_resetwifi_message), Toast.LENGTH_LONG).show();
    }

    private void addClickListener(String preferenceKey, Preference.OnPreferenceClickListener onPreferenceClickListener) {
        Preference pref = findPreferenceByKey(preferenceKey);
        // Keys missing from the loaded screen are skipped silently, so listeners can be registered
        // for entries a flavor does not include.
        if (pref != null) {
            pref.setOnPreferenceClickListener(onPreferenceClickListener);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 989 is the same request code passed to initialize below, so returning from that request
        // re-initializes the plus-one button with the Play Store URL. This assumes the
        // about_plusone preference exists.
        if (requestCode == 989) {
            ((PlusOnePreference) findPreferenceByKey("about_plusone")).getPlusOneButton().initialize(
                    ActionHelper.buildPlayStoreUrl(context, context.getString(R.string.app_package)), 989);
        }
    }

    /**
     * Index 0 opens the system set-password screen in a new task and shows a toast, and 1 opens
     * notification access settings with a toast. Index 2 starts ImmersiveActivity with the dismiss
     * extra set to true, and any other index does nothing.
     */
    private void handleCommonIssue(Context context, int which) {
        if (which == 0) {
            Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            Toast.makeText(context, context.getString(R.string.toast_system_lockscreen_disable), Toast.LENGTH_LONG).show();

        } else if (which == 1) {
            ActionHelper.openNotificationAccessSettings(context);
            Toast.makeText(context, context.getString(R.string.toast_service_switch_off_and_on), Toast.LENGTH_LONG).show();
        } else if (which == 2) {
            Intent intent = new Intent(context, ImmersiveActivity.class);
            intent.putExtra("dismiss", true);
            context.startActivity(intent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // The base layout includes a floating action button that this screen hides.
        FloatingActionButton floatingActionButton = (FloatingActionButton) v.findViewById(R.id.button_floating_action);
        floatingActionButton.setVisibility(View.GONE);

        // This enables onCreateOptionsMenu callbacks for the fragment.
        setHasOptionsMenu(true);
        return v;
    }
}
