/*
 * Hosts two wallpaper tabs in a ViewPager, web at position 0 and local at position 1, and runs the
 * pick-then-crop flow that adds a local wallpaper. The floating button, shown only on the local
 * tab, opens the image picker when the app is licensed. A successful pick starts a crop sized to
 * the screen into a file named by a random id. A successful crop stores that id in preferences and
 * reloads the local tab.
 */
package com.tallatix.wallpaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nineoldandroids.view.ViewPropertyAnimator;
import com.tallatix.AppFlavor;
import com.tallatix.MainActivity;
import com.tallatix.R;
import com.tallatix.preference.PreferenceHelper;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.Random;

public class WallpaperPickFragment extends Fragment {

    private static final String LOG_TAG = "WallpaperPickFragment";

    private FloatingActionButton fab;
    private ViewPager pager;
    private WallpaperTabFragment webWallpapersFragment;
    private WallpaperTabFragment localWallpapersFragment;
    private TabLayout tabLayout;
    private LinearLayout tabLayoutLayout;
    private View rootView;
    private Context context;

    /**
     * Chosen when a crop starts and used both as the destination file name and as the preference
     * value once the crop succeeds. It must stay unchanged between beginCrop and handleCrop, so
     * both are kept in the instance state while the crop screen is in front.
     */
    public long currentWallpaperId = 0;
    /**
     * Only beginCrop sets it, always to true, and onCreate restores it. It is written to
     * pref_lockscreen_wallpaper_local.
     */
    public boolean croppedIsLocal = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the dialog, the license check and the preference writes, which run after this
        // fragment is created.
        context = getActivity();
        if (savedInstanceState != null) {
            currentWallpaperId = savedInstanceState.getLong("currentWallpaperId");
            croppedIsLocal = savedInstanceState.getBoolean("croppedIsLocal");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("currentWallpaperId", currentWallpaperId);
        outState.putBoolean("croppedIsLocal", croppedIsLocal);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_wallpapers, null);

        // Fresh tab instances are the default. A restored fragment swaps them for the children the
        // manager already holds.
        webWallpapersFragment = WallpaperTabFragment.newInstance(false);
        localWallpapersFragment = WallpaperTabFragment.newInstance(true);
        // A restored fragment gets its tabs back from the child fragment manager, and the pager
        // shows those, so they are the ones to refresh.
        if (savedInstanceState != null && getChildFragmentManager().getFragments() != null) {
            for (Fragment tab : getChildFragmentManager().getFragments()) {
                // A child whose arguments have localWallpapers true becomes the local tab, and
                // every other non-null child becomes the web tab. Each child must carry arguments,
                // or getArguments().getBoolean throws.
                if (tab != null && tab.getArguments().getBoolean("localWallpapers")) {
                    localWallpapersFragment = (WallpaperTabFragment) tab;
                } else if (tab != null) {
                    webWallpapersFragment = (WallpaperTabFragment) tab;
                }
            }
        }

        pager = (ViewPager) rootView.findViewById(R.id.pager);
        pager.setAdapter(new WallpaperPagerAdapter(getChildFragmentManager()));
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The button is meaningful only on the local tab, since picked images are cropped
                // into the local folder.
                if (position == 1) { // Local wallpaper
                    fab.show();
                } else {
                    fab.hide();
                }

                // Moves the tab strip back to translationY 0 over 100 ms on every page change.
                ViewPropertyAnimator.animate(tabLayoutLayout).setDuration(100L).translationY(0.0F);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        tabLayoutLayout = (LinearLayout) rootView.findViewById(R.id.tabs_layout);
        tabLayout.setupWithViewPager(pager);

        fab = (FloatingActionButton) rootView.findViewById(R.id.button_floating_action);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlicensed users see the upgrade dialog instead of the picker.
                if (!AppFlavor.isLicensed(context)) {
                    showProVersionDialog();
                    return;
                }

                // The picker is started from the activity, so this fragment's onActivityResult
                // sees REQUEST_PICK only when the activity passes the result on.
                Crop.pickImage(getActivity());
            }
        });

        return rootView;
    }

    /**
     * The neutral button starts a purchase through the MainActivity singleton, skipped when no
     * instance exists. The positive button only dismisses the dialog.
     */
    private void showProVersionDialog() {
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(R.string.message_pro_title);
        alertDialog.setMessage(getString(R.string.message_pro_feature));
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.message_pro_purchase), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (MainActivity.getInstance() != null) {
                    MainActivity.getInstance().startPurchase();
                }
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Both tabs must already exist, which onCreateView ensures before any crop result can arrive.
     */
    public void notifyDataSetChanged() {
        webWallpapersFragment.notifyDataSetChanged();
        localWallpapersFragment.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // REQUEST_PICK starts a crop only for a successful pick. REQUEST_CROP goes to handleCrop
        // for any result code, so errors and cancels are handled there.
        if (requestCode == Crop.REQUEST_PICK && resultCode == Activity.RESULT_OK) {
            // The intent data is the URI of the chosen image, used as the crop source.
            beginCrop(result.getData());
        } else if (requestCode == Crop.REQUEST_CROP) {
            handleCrop(resultCode, result);
        }
    }

    private void beginCrop(Uri source) {
        // Any long is possible, including negatives. For example, -42 becomes the file name "-42",
        // which Long.valueOf in fetchLocal parses back to the same id.
        currentWallpaperId = new Random().nextLong();

        Uri destination = Uri.fromFile(new File(WallpaperFetcher.getWallpapersLocalDir(context), String.valueOf(currentWallpaperId)));
        // The screen size fixes both the crop ratio and the output limit. A 1080x1920 display
        // gives a 1080:1920 aspect and at most 1080x1920 pixels.
        Display defaultDisplay = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        defaultDisplay.getSize(size);
        int width = size.x;
        int height = size.y;

        // Set before the crop activity starts so the saved state already holds it if this fragment
        // is recreated meanwhile.
        croppedIsLocal = true;

        Crop.of(source, destination)
                .withAspect(width, height)
                .withMaxSize(width, height)
                .start(getActivity());
    }

    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
            // All three preferences are written only after the file exists, so the stored id
            // always names a finished crop.
            PreferenceHelper.setBoolean(context, "pref_lockscreen_wallpaper_enable", true);
            PreferenceHelper.setString(context, "pref_lockscreen_wallpaper2", String.valueOf(currentWallpaperId));
            PreferenceHelper.setBoolean(context, "pref_lockscreen_wallpaper_local", croppedIsLocal);

            // Reloads the local tab so it lists the newly written file.
            localWallpapersFragment.load();
        } else if (resultCode == Crop.RESULT_ERROR) {
            // Crop.getError reads the error from the result intent. A plain cancel shows nothing.
            Toast.makeText(getActivity(), Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }

        // Runs for every crop result, including cancels and errors.
        notifyDataSetChanged();
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    public LinearLayout getTabLayoutLayout() {
        return tabLayoutLayout;
    }

    /**
     * Hands out the two fragments set in onCreateView rather than building new ones, so
     * position 0 is always web and every other position is local.
     */
    private class WallpaperPagerAdapter extends FragmentStatePagerAdapter {

        public WallpaperPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return webWallpapersFragment;
            }

            return localWallpapersFragment;
        }

        @Override
        public int getCount() {
            // Fixed at two, matching the two fragments getItem returns.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                // Titles are fixed strings, not resources, so they are not translated.
                return "Recommended";
            }

            return "Local";
        }

    }
}
