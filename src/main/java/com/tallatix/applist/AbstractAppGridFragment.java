/*
 * Base for the tabbed app grids. It loads the apps for the loader mode in appListType and shows
 * them through an AppListAdapter in a grid that can take a header. It handles taps, long-press
 * actions, search filtering, pull-to-refresh and a bulk enable toggle. loadApps runs an
 * AppListLoader whose onAppsLoaded refills the adapter and ends the loading state; refresh and
 * CheckAllTask both finish by calling loadApps again. In trial builds one StartApp native ad fills
 * a grid header, which is removed if no usable ad arrives. The parent must be an AppsTabsFragment:
 * the grid slides its tab bar on scroll and shows the info bar over its view.
 */
package com.tallatix.applist;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewPropertyAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tallatix.AppFlavor;
import com.tallatix.MainActivity;
import com.tallatix.R;
import com.tallatix.ads.AdMenu;
import com.tallatix.notification.TextPair;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.service.ServiceUtils;
import com.tallatix.system.DeviceHelper;
import com.tallatix.util.AppListLoader;
import com.tallatix.util.ImageLoaderSetup;
import com.tallatix.util.InfoBarUtils;
import com.tallatix.util.Logger;
import com.tallatix.view.GridViewWithHeaderAndFooter;
import com.tallatix.view.ScrollListener;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.nativead.NativeAdDetails;
import com.startapp.android.publish.nativead.NativeAdPreferences;
import com.startapp.android.publish.nativead.StartAppNativeAd;

import java.util.List;

public abstract class AbstractAppGridFragment extends Fragment {

    /**
     * Implemented by the parent to react to a tap on an app. packageName is the second value of
     * the tapped TextPair.
     */
    public interface OnAppClickListener {
        void onAppClick(View view, String packageName);
    }

    /**
     * Set by factories such as AllAppsGridFragment.newInstance, then replaced with the host
     * activity in onCreate.
     */
    protected Context context;

    /**
     * Loader mode passed to AppListLoader.setMode. Factories set it before onCreate
     * (AllAppsGridFragment uses 2); otherwise it stays 0.
     */
    protected int appListType = 0;

    private GridViewWithHeaderAndFooter gridView;
    private AppListAdapter adapter;

    private RelativeLayout progressContainer;
    private SwipeRefreshLayout refreshLayout;

    private SearchView searchView;

    /**
     * Header view for the trial ad. It is inflated only in trial builds and stays null otherwise;
     * showAd is called only in those same builds.
     */
    private View adView;

    /**
     * Dialog shown while CheckAllTask runs; kept so onPostExecute and onDestroy can dismiss it.
     */
    private ProgressDialog progressDialog;

    private OnAppClickListener listener;

    private boolean loaded = false;

    // Keep track of all enabled state for uncheckall
    private boolean allEnabled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From here on, context is the host activity, replacing any context a factory passed in.
        context = getActivity();

        // Load and display app data
        loadApps(appListType);

        ImageLoaderSetup.init(context);
    }

    /**
     * Runs an AppListLoader for the given mode. onAppsLoaded replaces the adapter's contents,
     * redraws, clears the loading state and sets loaded. It reads adapter, which onCreateView
     * creates.
     */
    public void loadApps(int type) {
        new AppListLoader(context) {

            @Override
            public void onAppsLoaded(List<TextPair> apps) {
                // Clearing first means a reload replaces the list instead of adding to it.
                adapter.clearApps();
                adapter.addApps(apps);
                adapter.notifyDataSetChanged();

                setLoading(false);
                loaded = true;

                Logger.verbose("AbstractAppGridFragment", "App data loaded");
            }
        }.setMode(type).execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mainView = inflater.inflate(R.layout.fragment_app_list, container, false);

        // Progressbar and refresh
        progressContainer = (RelativeLayout) mainView.findViewById(R.id.fragment_app_list_progress_container);

        // Grid view
        gridView = (GridViewWithHeaderAndFooter) mainView.findViewById(R.id.grid);
        // A new adapter is made each time the view is created; getAdapter returns null before
        // that.
        adapter = new AppListAdapter(context);

        // Add 'more apps to try' view
        if (AppFlavor.isTrial(context))
        {
            // Inflated without a parent so it can be added as the grid's header, ahead of the app
            // rows, before setAdapter.
            adView = LayoutInflater.from(context).inflate(R.layout.ad_app_list, null);
            gridView.addHeaderView(adView);
        }

        gridView.setAdapter(adapter);

        // When AppFlavor.isWon holds, no tap or long-press handlers are set, so app cells do
        // nothing when touched.
        if (!AppFlavor.isWon(context)) {
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                    // Dismiss infobar
                    InfoBarUtils.hideInfoBar(getParentFragment(), "infobar_fragment_app_grid");

                    // Reads the item through the grid rather than the adapter, so the trial ad
                    // header does not shift the index.
                    String packageName = ((TextPair) gridView.getItemAtPosition(position)).getSecond();

                    // listener stays null unless setListener was called, for example by a factory.
                    if (listener != null) {
                        listener.onAppClick(view, packageName);
                    }
                }
            });

            gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                    // The popup is anchored to the pressed cell and offers the entries from
                    // menu_context. position is final so the click callback can read it.
                    PopupMenu popup = new PopupMenu(getActivity(), view);

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            if (item.getItemId() == R.id.menu_open) {
                                // The grid's getItemAtPosition counts the header row.
                                DeviceHelper.launchApp(getActivity(), ((TextPair) gridView.getItemAtPosition(position)).getSecond());
                            } else if (item.getItemId() == R.id.menu_uninstall) {
                                DeviceHelper.uninstallApp(getActivity(), ((TextPair) gridView.getItemAtPosition(position)).getSecond());
                            } else if (item.getItemId() == R.id.menu_appinfo) {
                                DeviceHelper.openAppSettings(getActivity(), ((TextPair) gridView.getItemAtPosition(position)).getSecond());
                            }
                            return false;
                        }
                    });
                    popup.inflate(R.menu.menu_context);
                    popup.show();

                    // Returning true consumes the long press, so no ordinary item click follows
                    // it.
                    return true;
                }
            });
        }

        // Setup refresh
        setupRefresh(mainView);

        // Setup menu
        setHasOptionsMenu(true);

        // The header ad is requested only in trial builds, the same condition under which adView
        // was inflated.
        if (AppFlavor.isTrial(context)) {
            showAd();
        }

        return mainView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These casts require the parent to be an AppsTabsFragment. The grid uses its tab bar
        // height and slides its tabs container.
        final TabLayout tabLayout = ((AppsTabsFragment) getParentFragment()).getTabLayout();
        final LinearLayout tabsContainer = ((AppsTabsFragment) getParentFragment()).getTabsContainer();

        // Add top padding
        int topPadding = context.getResources().getDimensionPixelSize(R.dimen.tab_layout_height)
                + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f,
                context.getResources().getDisplayMetrics());

        // Top padding is the tab bar height plus 10dp in pixels, so the first row starts below the
        // tabs. For example, a 96px bar at density 2.0 gives 96 + 20 = 116px.
        gridView.setPadding(
                gridView.getPaddingLeft(), topPadding,
                gridView.getPaddingRight(), gridView.getPaddingBottom()
        );

        // visible tracks whether the tabs are shown, so each animation runs only when the state
        // actually changes.
        gridView.setOnScrollListener(new ScrollListener() {

            boolean visible = true;

            @Override
            public void hideTabs() {
                if (visible) {
                    // Inside this branch visible is true, so transY is always minus the tab
                    // layout's height. A 96px bar moves the container to -96.
                    int transY = !visible ? 0 : -tabLayout.getHeight();
                    ViewPropertyAnimator.animate(tabsContainer).setDuration(100L).translationY(transY);
                    visible = false;
                }
            }

            @Override
            public void showTabs() {
                if (!visible) {
                    // Inside this branch visible is false, so transY is 0 and the container slides
                    // back to rest.
                    int transY = !visible ? 0 : -tabLayout.getHeight();
                    ViewPropertyAnimator.animate(tabsContainer).setDuration(100L).translationY(transY);
                    visible = true;
                }
            }

            @Override
            public AbsListView getListView() {
                return gridView;
            }
        });
    }

    /**
     * Requests one native ad and fills adView with its icon, title and rating. If the ad is in the
     * Personalization category, or the load fails, the header is removed instead.
     */
    private void showAd() {

        final StartAppNativeAd nativeAd = new StartAppNativeAd(getActivity());
        NativeAdPreferences nativePrefs = new NativeAdPreferences();
        nativePrefs.setAdsNumber(1);
        nativePrefs.setTestMode(false);
        nativeAd.loadAd(nativePrefs, new AdEventListener() {
            @Override
            public void onReceiveAd(Ad ad) {

                // Takes the first returned ad, the only one requested.
                final NativeAdDetails adDetails = nativeAd.getNativeAds().get(0);

                if (!adDetails.getCategory().equals("Personalization")) {

                    // Set the image
                    ImageLoader.getInstance().displayImage(adDetails.getImageUrl(), (ImageView) adView.findViewById(R.id.app_list_item_icon));

                    // Set the name
                    ((TextView) adView.findViewById(R.id.app_list_item_title)).setText(adDetails.getTitle());

                    // Set the rating
                    if (adDetails.getRating() == 0.0f) {
                        // A rating of exactly 0.0 counts as none and is taken out of the layout
                        // with GONE.
                        adView.findViewById(R.id.rating).setVisibility(View.GONE);
                    } else {
                        ((RatingBar) adView.findViewById(R.id.rating)).setRating(adDetails.getRating());
                        adView.findViewById(R.id.rating).setVisibility(View.VISIBLE);
                    }

                    // The impression is reported only once the ad is filled in; after that, a tap
                    // anywhere on the header reports a click.
                    adDetails.sendImpression(context);

                    // Add click listener
                    adView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            adDetails.sendClick(context);
                        }
                    });
                } else {
                    // Once the header is removed, grid positions match adapter positions again.
                    gridView.removeHeaderView(adView);
                }

            }

            @Override
            public void onFailedToReceiveAd(Ad ad) {
                gridView.removeHeaderView(adView);

            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Both branches use the same info bar key over the parent's view, and only the message
        // differs. onItemClick hides the bar by that key.
        if (AppFlavor.isWon(context)) {

            InfoBarUtils.showInfoBar(getActivity(),
                    "infobar_fragment_app_grid",
                    getParentFragment().getView(),
                    getString(R.string.message_applist_summary_won)
            );

        } else {

            InfoBarUtils.showInfoBar(getActivity(),
                    "infobar_fragment_app_grid",
                    getParentFragment().getView(),
                    getString(R.string.message_applist_summary)
            );
        }
    }

    /**
     * The spinner's end offset is the tab bar height, so it appears below the tabs. A pull shows
     * the progress view and reloads the current mode.
     */
    private void setupRefresh(View view) {

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fragment_app_list_ptr);
        refreshLayout.setProgressViewOffset(false, 0,
                context.getResources().getDimensionPixelSize(R.dimen.tab_layout_height));

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                setLoading(true);
                loadApps(appListType);
            }
        });
    }

    /**
     * The grid is hidden with INVISIBLE, so it keeps its layout while loading. Ending a load also
     * stops the pull-to-refresh spinner when it exists.
     */
    private void setLoading(boolean isLoading) {

        if (isLoading) {
            gridView.setVisibility(View.INVISIBLE);
            progressContainer.setVisibility(View.VISIBLE);
        } else {
            gridView.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.GONE);

            if (refreshLayout != null)
                refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        // Set menu items if drawer is not opened
        if (!((MainActivity) getActivity()).isDrawerOpen()) {

            // searchView is assigned first, because setupSearch registers the query listener on
            // that field.
            menuInflater.inflate(R.menu.menu_app_grid, menu);

            searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
            setupSearch(menu.findItem(R.id.menu_search));
        }

        // Add ads menu
        AdMenu.addMenuItem(getActivity(), menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // Each tap flips allEnabled. The first tap sets it true, and CheckAllTask then writes
        // pref_spec_enabled=false for every app; the next tap writes true. The grid stays behind
        // the progress view until the reload started by the task finishes.
        if (menuItem.getItemId() == R.id.menu_uncheckall) {

            allEnabled = !allEnabled;

            setLoading(true);
            // Indeterminate dialog that stays up until CheckAllTask.onPostExecute dismisses it, or
            // onDestroy does with the fragment.
            progressDialog = ProgressDialog.show(
                    context, null, context.getString(R.string.dialog_checkall_text), true);
            new CheckAllTask().execute();
        }

        return super.onOptionsItemSelected(menuItem);
    }

    private void setupSearch(MenuItem searchItem) {
        // Set filter to adapter in searchview
        searchView.setIconifiedByDefault(true);
        // Both submit and each text change filter the adapter, so the grid narrows as the user
        // types. AppsTabsFragment clears the filter with an empty query after a swipe.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                adapter.filter(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                adapter.filter(newText);
                return true;
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();

        // Re-reads whether the service is enabled on every resume and redraws, so the cells
        // reflect the current state.
        adapter.setListenerEnabled(ServiceUtils.isServiceEnabled(context));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The check-all dialog goes with its activity; CheckAllTask's later dismiss then does nothing.
        if (progressDialog != null) progressDialog.dismiss();
    }

    /**
     * Null until onCreateView runs; AppsTabsFragment checks for that before filtering.
     */
    public AppListAdapter getAdapter() {
        return adapter;
    }

    public void setListener(OnAppClickListener listener) {
        this.listener = listener;
    }

    // Background task to (un)check all the apps
    private class CheckAllTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            for (TextPair pair : adapter.getApps()) {
                // The stored value is the inverse of allEnabled. After a toggle to true every app
                // is set to false, and after a toggle back every app is set to true.
                if (allEnabled) {
                    PreferenceHelper.setScopedBoolean(context,
                            pair.getSecond(), "pref_spec_enabled", false);
                } else {
                    PreferenceHelper.setScopedBoolean(context,
                            pair.getSecond(), "pref_spec_enabled", true);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread. The reload rebuilds the list, so the cells show the new
            // flags, and its setLoading(false) ends the progress state.
            progressDialog.dismiss();
            loadApps(appListType);
        }
    }
}
