/*
 * Shows a grid of up to 50 StartApp native ads as a recommended-apps wall. onCreateView inflates
 * the grid with an adapter backed by the nativeAds list, then requests ads, passing the last GPS
 * fix when AppFlavor reports coarse location permission. When ads arrive, the progress view is
 * hidden and ads outside the Personalization category are appended to nativeAds. Impressions are
 * then reported and the adapter redraws, and tapping a cell reports the click. If the load fails,
 * the host activity is closed and a toast shows the error.
 */
package com.tallatix.ads;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.tallatix.AppFlavor;
import com.tallatix.R;
import com.tallatix.util.ImageLoaderSetup;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.nativead.NativeAdDetails;
import com.startapp.android.publish.nativead.NativeAdPreferences;
import com.startapp.android.publish.nativead.StartAppNativeAd;

import java.util.ArrayList;

public class RecommendedAppsFragment extends Fragment {

    /**
     * Shared by the tap listener and AppWallAdapter. The grid has no header, so grid positions
     * index straight into this list. It is only appended to, by the load callback.
     */
    private ArrayList<NativeAdDetails> nativeAds = new ArrayList<NativeAdDetails>();
    private GridView gridView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets up the image loader that AppWallAdapter.getView later reaches through
        // ImageLoader.getInstance().
        ImageLoaderSetup.init(getActivity());
        getActivity().setTitle(getString(R.string.drawer_moreapps));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_app_wall, null);

        gridView = (GridView) view.findViewById(android.R.id.list);
        gridView.setAdapter(new AppWallAdapter());

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes nativeAds directly; sendClick reports the click to StartApp
                // with the activity as context.
                NativeAdDetails ad = nativeAds.get(position);
                ad.sendClick(getActivity());
            }
        });

        setHasOptionsMenu(true);

        final StartAppNativeAd nativeAd = new StartAppNativeAd(getActivity());
        NativeAdPreferences nativePrefs = new NativeAdPreferences();
        // Requests up to 50 ads. Personalization is excluded here and filtered again in
        // onReceiveAd, so an ad of that category that still comes back is dropped.
        nativePrefs.setAdsNumber(50);
        nativePrefs.setTestMode(false);
        nativePrefs.addCategoryExclude("Personalization");

        if (AppFlavor.hasCoarseLocationPermission(getActivity())) {

            LocationManager locationManager
                    = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

            // Only the cached GPS fix is read, and no update is requested. A null fix leaves
            // latitude and longitude unset, and the request goes out without them.
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null) {
                nativePrefs.setLatitude(location.getLatitude());
                nativePrefs.setLongitude(location.getLongitude());
            }

        }

        nativeAd.loadAd(nativePrefs, new AdEventListener() {
            @Override
            public void onReceiveAd(Ad ad) {

                // The outer view is captured as final so this callback can hide the spinner once
                // ads are in.
                view.findViewById(R.id.fragment_progress_container).setVisibility(View.GONE);
                // Add the received StartApp AppWall ads to your View as you want

                for (NativeAdDetails native_ad : nativeAd.getNativeAds()) {
                    if (!native_ad.getCategory().equals("Personalization")) {
                        nativeAds.add(native_ad);
                    }
                }

                // Impressions are sent for each ad kept in nativeAds, after filtering and before
                // the grid redraws.
                for (NativeAdDetails adDetails : nativeAds) {
                    adDetails.sendImpression(getActivity());
                }
                ((AppWallAdapter) gridView.getAdapter()).notifyDataSetChanged();

            }

            @Override
            public void onFailedToReceiveAd(Ad ad) {
                // Unable to receive an ad

                if (getActivity() != null) {
                    // The null check skips this when the fragment is already detached. The toast
                    // still shows after finish, because a toast is not tied to the activity
                    // window.
                    getActivity().finish();
                    Toast.makeText(getActivity(), getString(R.string.recommended_apps_error), Toast.LENGTH_LONG).show();
                }
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    // Custom adapter
    private class AppWallAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Follows nativeAds, which is empty until onReceiveAd, so the grid starts blank behind
            // the progress view.
            return nativeAds.size();
        }

        @Override
        public Object getItem(int position) {
            return nativeAds.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a fresh cell on each call without reusing convertView; the image is loaded into
         * banner_picture asynchronously. A rating of exactly 0.0 counts as no rating and is hidden
         * with INVISIBLE, which keeps its space in the cell.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater mLayoutInflater = LayoutInflater.from(getActivity());
            View view = mLayoutInflater.inflate(R.layout.view_app_wall_item_grid, null);

            NativeAdDetails ad = nativeAds.get(position);

            // Set the image
            ImageLoader.getInstance().displayImage(ad.getImageUrl(), (ImageView) view.findViewById(R.id.banner_picture));

            // Set the name
            ((TextView) view.findViewById(R.id.banner_title)).setText(ad.getTitle());

            // Set the rating
            if (ad.getRating() == 0.0f) {
                view.findViewById(R.id.rating).setVisibility(View.INVISIBLE);
            } else {
                ((RatingBar) view.findViewById(R.id.rating)).setRating(ad.getRating());
                view.findViewById(R.id.rating).setVisibility(View.VISIBLE);
            }

            return view;
        }

    }
}
