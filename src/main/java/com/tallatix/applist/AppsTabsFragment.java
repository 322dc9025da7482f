/*
 * Hosts the app grids as three swipeable tabs. A tap on any app opens its per-app settings screen,
 * or a service-required dialog when the service is off. onCreateView builds the pager with a
 * state-saving adapter and links the TabLayout to it. The child grids read the tab bar and its
 * container through the getters, to pad themselves and to slide the tabs away on scroll. When a
 * swipe settles, the current grid's search filter is cleared and the keyboard is hidden. onResume
 * installs a fresh pager adapter and sets the title and section on the hosting MainActivity.
 */
package com.tallatix.applist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.nineoldandroids.view.ViewPropertyAnimator;
import com.tallatix.MainActivity;
import com.tallatix.R;
import com.tallatix.service.ServiceUtils;
import com.tallatix.specific.SpecificPreferenceActivity;
import com.tallatix.util.Dialogs;

@SuppressLint("NewApi")
public class AppsTabsFragment extends Fragment {

	private TabLayout tabLayout;
    /**
     * The view that child grids slide on scroll and that onPageSelected slides back into place.
     */
    private LinearLayout tabsContainer;

	private ViewPager pager;

	/**
	 * Host activity, captured in onCreate and passed to the grid factories in getItem.
	 */
	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View mainView = inflater.inflate(R.layout.fragment_apps, container, false);

		// Setup view pager
		pager = (ViewPager) mainView.findViewById(R.id.app_list_pager);
		// Keeps one page on each side of the visible one alive.
		pager.setOffscreenPageLimit(1);
		pager.setAdapter(new TabsPagerAdapter(getChildFragmentManager()));

		// Setup fancy tabs
		tabLayout = (TabLayout) mainView.findViewById(R.id.tabs);
        tabsContainer = (LinearLayout) mainView.findViewById(R.id.tabs_layout);
		tabLayout.setupWithViewPager(pager);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Updated on selection so the idle handler knows which grid to reset; it starts at the
            // first tab.
            private int currentPage = 0;

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {

                this.currentPage = position;

                // Every page change slides the tabs back to 0, so a bar hidden by the previous
                // grid's scrolling reappears.
                ViewPropertyAnimator.animate(tabsContainer).setDuration(100L).translationY(0.0F);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

				// Stop filtering and redraw visible fragment.
				if (state == ViewPager.SCROLL_STATE_IDLE) {

					// instantiateItem hands back the page the pager already shows; its adapter
					// is null only until its view exists.
					AbstractAppGridFragment fragment =
							(AbstractAppGridFragment) ((TabsPagerAdapter) pager.getAdapter())
                                    .instantiateItem(pager, currentPage);

					if (fragment != null && fragment.getAdapter() != null) {
						// An empty query clears the search filter, so the page just reached shows
						// its full list.
						fragment.getAdapter().filter("");
                        fragment.getAdapter().notifyDataSetChanged();
					}

					// Hides any open keyboard after every settled swipe, using this fragment's
					// window token.
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
				}
			}

		});

		return mainView;
	}

	/**
	 * Creates a fresh grid for each position, all with the same tap handler. As a
	 * FragmentStatePagerAdapter, it can drop pages outside the offscreen limit and recreate them
	 * from saved state.
	 */
	private class TabsPagerAdapter extends FragmentStatePagerAdapter {

		public TabsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int index) {

			// Positions map 0 to the apps grid, 1 to the system apps grid and everything else to
			// all apps; getPageTitle must keep the same order.
			if (index == 0) {
				return AppsGridFragment.create(context, new AbstractAppGridFragment.OnAppClickListener() {
                    @Override
                    public void onAppClick(View view, String packageName) {
                        openSpecificPrefs(view, packageName);
                    }
                });
			} else if (index == 1) {
				return SystemAppsGridFragment.create(context, new AbstractAppGridFragment.OnAppClickListener() {
                    @Override
                    public void onAppClick(View view, String packageName) {
                        openSpecificPrefs(view, packageName);
                    }
                });
			} else {
				return AllAppsGridFragment.newInstance(context, new AbstractAppGridFragment.OnAppClickListener() {
		            @Override
		            public void onAppClick(View view, String packageName) {
		            	openSpecificPrefs(view, packageName);
		            }
		        });
			}
		}

		@Override
		public int getCount() {
			// Fixed at three. getItem and getPageTitle send any index above 1 to the all-apps
			// branch.
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			if (position == 0) {
				return getString(R.string.applist_apps);
			} else if (position == 1){
				return getString(R.string.applist_system);
			} else {
				return getString(R.string.applist_all);
			}
		}
	}

	/**
	 * Opens SpecificPreferenceActivity with the package under the packageName extra only when the
	 * service is enabled; otherwise it shows the dialog.
	 */
	public void openSpecificPrefs(View view, String packageName) {

		if (ServiceUtils.isServiceEnabled(getActivity())) {
			Intent intent = new Intent(getActivity(), SpecificPreferenceActivity.class);
			intent.putExtra("packageName", packageName);
			getActivity().startActivity(intent);
		} else {
			Dialogs.showServiceRequiredDialog(getActivity());
		}
	}

	/**
	 * Fills a context menu with the menu_context entries; item selection falls to the superclass.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.menu_context, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		return super.onContextItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Installs a new adapter on every resume, so the pager asks it for its pages again. The
		// casts below require MainActivity as the host.
		pager.setAdapter(new TabsPagerAdapter(getChildFragmentManager()));
		((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.section_apps));
		((MainActivity) getActivity()).setCurrentSection("apps");
	}

	/**
	 * Read by the child grids in onViewCreated; null before onCreateView.
	 */
	public TabLayout getTabLayout() { return tabLayout; }

    public LinearLayout getTabsContainer() { return tabsContainer; }
}
