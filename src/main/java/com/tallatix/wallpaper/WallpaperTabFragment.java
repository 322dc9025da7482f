/*
 * Shows a grid of lock-screen wallpaper choices taken either from local storage or from the web,
 * chosen by a boolean argument, inside a parent WallpaperPickFragment that owns the tab bar.
 * Loading goes through WallpaperFetcher, whose callback replaces the wallpapers list and refreshes
 * the adapter; binding then reads preferences to mark the selected item. Tapping a local item
 * writes the choice into preferences and asks the parent to refresh, while tapping a web item
 * downloads its bitmap, writes it as PNG to a cache file, records its id on the parent and starts
 * a crop. The fragment must be built through newInstance and hosted by WallpaperPickFragment,
 * since the arguments are read and the parent is cast throughout.
 */
package com.tallatix.wallpaper;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.tallatix.R;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.util.ImageLoaderSetup;
import com.tallatix.view.HidingScrollListener;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WallpaperTabFragment extends Fragment {
    private static final String LOG_TAG = WallpaperTabFragment.class.getSimpleName();
    /**
     * Name of the single cache-directory file used for every web download; each download
     * overwrites it before the crop reads it, and beginCropWeb rebuilds the same path.
     */
    private static final String WALLPAPER_TEMP_FILE = "temp";

    private View rootView;
    private Context context;
    private RecyclerView recyclerView;

    /**
     * Set once in onCreate from the arguments; it switches the loading source, the delete button's
     * visibility and what a tap does.
     */
    private boolean localWallpapers = false;

    /**
     * Starts empty so getItemCount returns 0 until the first fetch completes; the fetch callbacks
     * replace the whole list rather than adding to it.
     */
    private List<WallpaperFetcher.Wallpaper> wallpapers = new ArrayList<>();

    /**
     * The flag goes into the arguments Bundle so it is still there when the system re-creates the
     * fragment through its no-argument constructor.
     */
    public static WallpaperTabFragment newInstance(boolean localWallpapers) {
        WallpaperTabFragment fragment = new WallpaperTabFragment();
        Bundle args = new Bundle();
        args.putBoolean("localWallpapers", localWallpapers);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();

        // Runs in onCreate, ahead of onCreateView, where the adapter first calls
        // ImageLoader.getInstance().
        ImageLoaderSetup.init(context);

        // Requires the arguments set by newInstance; a fragment created any other way has no
        // Bundle here.
        localWallpapers = getArguments().getBoolean("localWallpapers");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_wallpaper, null);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.grid);
        recyclerView.setAdapter(new WallpaperAdapter(R.layout.fragment_wallpaper_item));
        // Target column width of 100dp in pixels; at a density of 2.0 that is 200px, which the
        // layout manager divides into the grid's width to pick the column count.
        int wallpaperDimension = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100,
                getResources().getDisplayMetrics());
        recyclerView.setLayoutManager(new GridAutoFitLayoutManager(context, wallpaperDimension));

        // Called only after rootView and recyclerView are assigned, because both fetch methods and
        // their callbacks use them.
        load();

        return rootView;
    }

    /**
     * Also called after a local file is deleted, so the list is fetched again instead of edited in
     * place.
     */
    public void load() {
        if(localWallpapers)
            fetchLocal();
        else
            fetchWeb();
    }

    private void fetchLocal() {
        WallpaperFetcher wallpaperFetcher = new WallpaperFetcher();
        // The spinner stays visible until the callback hides it, on success or on failure.
        rootView.findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
        wallpaperFetcher.fetchLocal(context, new WallpaperFetcher.OnWallpapersFetchedListener() {
            @Override
            public void onWallpapersFetched(List<WallpaperFetcher.Wallpaper> wallpapers) {
                // A null list leaves the previous contents in place, but the spinner is still
                // hidden.
                if(wallpapers != null) {
                    WallpaperTabFragment.this.wallpapers = wallpapers;
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
                rootView.findViewById(R.id.progress_container).setVisibility(View.GONE);
            }

            @Override
            public void onFailed() {
                // The indefinite snackbar's retry action calls fetchLocal again, which shows the
                // spinner anew.
                Snackbar snackbar = Snackbar.make(rootView,
                        getString(R.string.wallpaper_load_list_failed),
                        Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(getString(R.string.wallpaper_load_failed_retry),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                fetchLocal();
                            }
                        });
                snackbar.show();
                rootView.findViewById(R.id.progress_container).setVisibility(View.GONE);
            }
        });
    }

    private void fetchWeb() {
        WallpaperFetcher wallpaperFetcher = new WallpaperFetcher();
        rootView.findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
        wallpaperFetcher.fetchWeb(new WallpaperFetcher.OnWallpapersFetchedListener() {
            @Override
            public void onWallpapersFetched(List<WallpaperFetcher.Wallpaper> wallpapers) {
                if(wallpapers != null) {
                    WallpaperTabFragment.this.wallpapers = wallpapers;
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
                rootView.findViewById(R.id.progress_container).setVisibility(View.GONE);
            }

            @Override
            public void onFailed() {
                // getString throws IllegalStateException once the fragment is detached from its
                // activity; a failure that arrives late is then logged to Crashlytics instead of
                // crashing, and the spinner is left as is.
                try {
                    Snackbar snackbar = Snackbar.make(rootView,
                            getString(R.string.wallpaper_load_list_failed),
                            Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction(getString(R.string.wallpaper_load_failed_retry),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    fetchWeb();
                                }
                            });
                    snackbar.show();
                    rootView.findViewById(R.id.progress_container).setVisibility(View.GONE);
                } catch(IllegalStateException e) {
                    com.crashlytics.android.Crashlytics.getInstance().core.logException(e);
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Margin for TabLayout
        final TabLayout tabLayout = ((WallpaperPickFragment)getParentFragment()).getTabLayout();
        final LinearLayout tabLayoutLayout = ((WallpaperPickFragment) getParentFragment()).
                getTabLayoutLayout();
        // Top padding equal to the tab bar's height keeps the first grid row from starting under
        // the tab bar that overlays the list.
        int tabLayoutHeight = context.getResources().getDimensionPixelSize(R.dimen.tab_layout_height);
        recyclerView.setPadding(recyclerView.getPaddingLeft(), tabLayoutHeight,
                recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
        recyclerView.addOnScrollListener(new HidingScrollListener() {
            // Tracks whether the bar is shown, so only a real change animates; repeated onHide or
            // onShow calls do nothing.
            private boolean visible = true;

            @Override
            public void onHide() {
                if(visible) {
                    // Within this branch visible is true, so the translation is always minus the
                    // bar's height, sliding it fully up, e.g. -56px for a 56px bar.
                    int translation = !visible ? 0 : -tabLayout.getHeight();
                    com.nineoldandroids.view.ViewPropertyAnimator.animate(tabLayoutLayout).setDuration(100).translationY(translation);
                    visible = false;
                }
            }
            @Override
            public void onShow() {
                if(!visible) {
                    // Within this branch visible is false, so the translation is 0, moving the bar
                    // back to where it started.
                    int translation = !visible ? 0 : -tabLayout.getHeight();
                    com.nineoldandroids.view.ViewPropertyAnimator.animate(tabLayoutLayout).setDuration(100).translationY(translation);
                    visible = true;
                }

            }
        });
    }

    /**
     * Reads the outer wallpapers field directly, so assigning a new list and calling
     * notifyDataSetChanged is all a reload needs.
     */
    private class WallpaperAdapter extends RecyclerView.Adapter<WallpaperAdapter.ViewHolder> {
        private int layoutId;

        public WallpaperAdapter(int layoutId) {
            this.layoutId = layoutId;
        }

        @Override
        public int getItemCount() {
            return wallpapers.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder vh, final int position) {
            final WallpaperFetcher.Wallpaper w = wallpapers.get(position);
            final String src = w.content.src;

            // The delete listener is attached on every bind whatever its visibility; the button is
            // shown only in the local tab for items that are not selected.
            vh.root.findViewById(R.id.wallpaper_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setMessage(getString(R.string.wallpaper_delete_confirm));
                    alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The file removed is the wallpaper directory plus "/" plus the
                            // photoId of the item at the bound position, and load() then fetches
                            // the list again.
                            File localFile = new File((WallpaperFetcher.getWallpapersLocalDir(context)).
                                    getPath() + "/" + wallpapers.get(position).photoId);
                            localFile.delete();
                            load();
                        }
                    });
                    alert.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alert.show();
                }
            });

            // An entry whose src is "home" stands for the system wallpaper: it shows
            // WallpaperManager's current drawable, cannot be deleted, and is ticked while the
            // custom lock-screen wallpaper preference is off.
            if(src.equals("home")) {
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
                vh.image.setImageDrawable(wallpaperManager.getDrawable());
                vh.root.findViewById(R.id.wallpaper_delete).setVisibility(View.INVISIBLE);

                if(!PreferenceHelper.getBoolean2(context,
                        "pref_lockscreen_wallpaper_enable"))
                    vh.root.findViewById(R.id.wallpaper_selected).setVisibility(View.VISIBLE);
                else
                    vh.root.findViewById(R.id.wallpaper_selected).setVisibility(View.INVISIBLE);
            } else {
                ImageLoader.getInstance().displayImage(w.content.src, vh.image);

                // An item is ticked only when the custom wallpaper is enabled and the stored id
                // string equals its photoId as text; photoId 42 matches a stored "42". A ticked
                // item hides its delete button.
                if (PreferenceHelper.getBoolean2(context,
                        "pref_lockscreen_wallpaper_enable") &&
                        PreferenceHelper.getString2(context,
                                "pref_lockscreen_wallpaper2").equals(String.valueOf(w.photoId))) {
                    vh.root.findViewById(R.id.wallpaper_selected).setVisibility(View.VISIBLE);
                    vh.root.findViewById(R.id.wallpaper_delete).setVisibility(View.INVISIBLE);
                } else {
                    vh.root.findViewById(R.id.wallpaper_selected).setVisibility(View.INVISIBLE);
                    // Deleting is offered only in the local tab; web items never show the button.
                    if(localWallpapers)
                        vh.root.findViewById(R.id.wallpaper_delete).setVisibility(View.VISIBLE);
                    else
                        vh.root.findViewById(R.id.wallpaper_delete).setVisibility(View.INVISIBLE);
                }
            }

            // Tag the item view with its wallpaper
            vh.itemView.setTag(w);
            vh.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In the local tab "home" turns the custom wallpaper off, and any other item
                    // turns it on, marks it local and stores its id; either way the parent is
                    // asked to refresh so the tick moves.
                    if(localWallpapers) {
                        if(src.equals("home")) {
                            PreferenceHelper.setBoolean(context,
                                    "pref_lockscreen_wallpaper_enable", false);
                            ((WallpaperPickFragment)getParentFragment()).notifyDataSetChanged();
                        } else {
                            PreferenceHelper.setBoolean(context,
                                    "pref_lockscreen_wallpaper_enable", true);
                            PreferenceHelper.setBoolean(context,
                                    "pref_lockscreen_wallpaper_local", true);
                            PreferenceHelper.setString(context,
                                    "pref_lockscreen_wallpaper2", String.valueOf(w.photoId));
                            ((WallpaperPickFragment)getParentFragment()).notifyDataSetChanged();
                        }
                    } else {
                        // In the web tab nothing is written yet; the image must first be
                        // downloaded and cropped.
                        loadWebWallpaperForCrop(wallpapers.get(position));
                    }
                }
            });
        }

        protected class ViewHolder extends RecyclerView.ViewHolder {
            private View root;
            private ImageView image;

            /**
             * The root is the item view itself, and the image view is looked up once here rather
             * than on every bind.
             */
            public ViewHolder(View itemView) {
                super(itemView);
                root = itemView;
                image = (ImageView)itemView.findViewById(R.id.wallpaper);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against the parent for its layout parameters but not attached, since
            // RecyclerView attaches item views itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            return new ViewHolder(view);
        }
    }

    /**
     * Downloads the full bitmap through ImageLoader; failure and cancellation both show a snackbar
     * whose retry repeats the download for the same wallpaper.
     */
    private void loadWebWallpaperForCrop(final WallpaperFetcher.Wallpaper w) {
        ImageLoader.getInstance().loadImage(w.content.src, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                Snackbar snackbar = Snackbar.make(rootView,
                        getString(R.string.wallpaper_load_failed),
                        Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(getString(R.string.wallpaper_load_failed_retry),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadWebWallpaperForCrop(w);
                            }
                        });
                snackbar.show();
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Uri wallpaperTempUri = Uri.
                        fromFile(new File(context.getCacheDir(), WALLPAPER_TEMP_FILE));

                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(wallpaperTempUri.getPath());
                    // PNG is lossless, so the quality value of 100 has no effect on the result.
                    loadedImage.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (Exception e) {
                    e.printStackTrace();
                    // No crop on a missing or partial file; the failure offers a retry instead.
                    onLoadingFailed(imageUri, view, null);
                    return;
                } finally {
                    // Runs even after the early return above, so the stream is closed on failure
                    // as well as on success.
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                ((WallpaperPickFragment)getParentFragment()).currentWallpaperId = w.photoId;
                // The id is stored on the parent first because beginCropWeb reads it back from
                // there to name the output file.
                beginCropWeb();
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                Snackbar snackbar = Snackbar.make(rootView,
                        getString(R.string.wallpaper_load_failed),
                        Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(getString(R.string.wallpaper_load_failed_retry),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadWebWallpaperForCrop(w);
                            }
                        });
                snackbar.show();
            }
        });
    }

    private void beginCropWeb() {
        try {
            Uri wallpaperTempUri = Uri.fromFile(new File(context.getCacheDir(),
                    WALLPAPER_TEMP_FILE));
            // The crop reads from the cache temp file and writes into the web wallpaper directory,
            // in a file named after the current wallpaper id.
            Uri wallpaperUri = Uri.fromFile(new File(WallpaperFetcher.getWallpapersWebDir(context),
                    String.valueOf(((WallpaperPickFragment)getParentFragment()).currentWallpaperId)));
            // The screen size sets both the aspect ratio and the maximum output size; a 1080x1920
            // screen gives a 9:16 crop no larger than 1080x1920.
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;
            ((WallpaperPickFragment)getParentFragment()).croppedIsLocal = false;
            // The parent's croppedIsLocal is set to false just before this, so whatever handles
            // the crop result, which is delivered to the activity, can tell it came from the web
            // tab.
            Crop.of(wallpaperTempUri, wallpaperUri).withAspect(width, height).withMaxSize(width, height).
                    start(getActivity());
        } catch (NullPointerException e) {
            // For example getActivity() returns null once the fragment is detached; the crash is
            // logged and no crop starts.
            com.crashlytics.android.Crashlytics.getInstance().core.logException(e);
            e.printStackTrace();
        }
    }

    // This is a custom LayoutManager which automatically fits
    // the columns in a grid.
    public class GridAutoFitLayoutManager extends GridLayoutManager {
        /**
         * Desired column width in pixels; the span count is worked out from it at layout time,
         * when the view's size is known.
         */
        private int mColumnWidth;
        /**
         * Starts true so the first layout pass computes a span count instead of keeping the
         * placeholder of 1.
         */
        private boolean mColumnWidthChanged = true;

        public GridAutoFitLayoutManager(Context context, int columnWidth) {
            /* Initially set spanCount to 1, will be changed automatically later. */
            super(context, 1);
            // Passes through checkedColumnWidth before setColumnWidth, because setColumnWidth
            // ignores values that are not positive.
            columnWidth = checkedColumnWidth(context, columnWidth);
            setColumnWidth(columnWidth);
        }

        public GridAutoFitLayoutManager(Context context, int columnWidth, int orientation, boolean reverseLayout) {
            /* Initially set spanCount to 1, will be changed automatically later. */
            super(context, 1, orientation, reverseLayout);
            columnWidth = checkedColumnWidth(context, columnWidth);
            setColumnWidth(columnWidth);
        }

        private int checkedColumnWidth(Context context, int columnWidth) {
            // Any width of zero or less is replaced by 48dp, e.g. 96px at a density of 2.0.
            if (columnWidth <= 0) {
                /* Fall back to a default column width of 48dp. */
                columnWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, context.getResources().getDisplayMetrics());
            }
            return columnWidth;
        }

        public void setColumnWidth(int newColumnWidth) {
            // Ignores widths that are not positive or are unchanged, so the span count is
            // recomputed only when it might differ.
            if (newColumnWidth > 0 && newColumnWidth != mColumnWidth) {
                mColumnWidth = newColumnWidth;
                mColumnWidthChanged = true;
            }
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            // Recomputes just once per width change, using the width for vertical grids or the
            // height for horizontal ones, less padding.
            if (mColumnWidthChanged && mColumnWidth > 0) {
                int totalSpace;
                if (getOrientation() == VERTICAL) {
                    totalSpace = getWidth() - getPaddingRight() - getPaddingLeft();
                } else {
                    totalSpace = getHeight() - getPaddingTop() - getPaddingBottom();
                }
                // Floor division: 1080px of space and a 200px column give 5 spans; space narrower
                // than one column gives 0, which max raises to 1.
                int spanCount = Math.max(1, totalSpace / mColumnWidth);
                setSpanCount(spanCount);
                mColumnWidthChanged = false;
            }
            super.onLayoutChildren(recycler, state);
        }
    }

    @Override
    public void onResume() {
        // Sets the action bar title each time the fragment becomes visible, skipping it when the
        // activity has no support action bar.
        super.onResume();
        // Update the actionbar title
        if(((AppCompatActivity)getActivity()).getSupportActionBar() != null)
            ((AppCompatActivity)getActivity()).getSupportActionBar().
                    setTitle(getString(R.string.pref_lockscreen_wallpaper_title));
    }

    /**
     * Lets the parent make every item bind again, so ticks and delete buttons follow preferences
     * that changed elsewhere.
     */
    public void notifyDataSetChanged() {
        recyclerView.getAdapter().notifyDataSetChanged();
    }
}
