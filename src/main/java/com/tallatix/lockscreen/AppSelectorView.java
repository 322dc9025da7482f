/*
 * Shows a scrollable list of launcher apps, built off the main thread, and reports which entry the
 * user taps. loadApps starts a LoadAppsTask that asks the package manager for launcher activities,
 * filters them by the view's mode, sorts them by label and, in mode 0, puts three fixed entries
 * first. Back on the UI thread the list is wrapped in an AppAdapter and set on this view, and then
 * the optional AppListCallback fires. Tapping a row hands that entry's second string, a package
 * name or one of the fixed keys, to the OnAppSelectedListener.
 */
package com.tallatix.lockscreen;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tallatix.R;
import com.tallatix.notification.TextPair;
import com.tallatix.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppSelectorView extends ListView {

    /**
     * Used for resources, strings and the package manager, both by the adapter and by the
     * background task.
     */
    private Context context;
    /**
     * Values other than 1 and 2 take the same filtering path as 0, but the three fixed entries are
     * added only when the value is exactly 0.
     */
    private int mode = 0; // 0 = Actions and apps, 1 = Camera apps, 2 = Call apps
    /**
     * Null until set; while it is null, taps do nothing.
     */
    private OnAppSelectedListener listener;

    /**
     * There is no public (Context, AttributeSet) constructor, so this view is created in code
     * through the (Context, int) constructor rather than from XML.
     */
    private AppSelectorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    private AppSelectorView(Context context) {
        this(context, null, 0);
    }

    /**
     * The mode is read when the background task runs, so it is in place before loadApps can be
     * called.
     */
    public AppSelectorView(Context context, int mode) {
        this(context);
        this.mode = mode;
    }

    /**
     * Each call starts a new task, and whichever task finishes last sets the adapter;
     * AsyncTask.execute is meant to be called on the main thread.
     */
    public void loadApps(AppListCallback callback) {
        new LoadAppsTask(this, callback).execute();
    }

    public void setOnAppSelectedListener(OnAppSelectedListener l) {
        this.listener = l;
    }

    /**
     * One row per TextPair: first is the label shown, second is a package name or the key camera,
     * dialer or delete. The list is held by reference, not copied.
     */
    private class AppAdapter extends BaseAdapter {
        private Context context;
        private List<TextPair> apps;

        public AppAdapter(Context context, List<TextPair> apps, PackageManager pm) {
            this.context = context;
            this.apps = apps;
        }

        @Override
        public int getCount() {
            return this.apps.size();
        }

        @Override
        public Object getItem(int i) {
            return this.apps.get(i);
        }

        /**
         * The position doubles as the id, so ids are not stable across reloads.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            final TextPair appInfo = this.apps.get(position);
            // ListView passes a recycled row when it has one, so every field set below is set
            // again for each position.
            View rowView = view;
            if (rowView == null)
                rowView = LayoutInflater.from(this.context).inflate(R.layout.view_app_list_item, null);

            ImageView top = (ImageView) rowView.findViewById(R.id.icon);
            TextView bottom = (TextView) rowView.findViewById(R.id.title);

            try {
                // The three built-in entries use fixed drawables; anything else is treated as a
                // package name, and if that package is gone the row shows the default app icon.
                if (appInfo.getSecond().equals("camera"))
                    top.setImageDrawable(AppSelectorView.this.context.getResources().getDrawable(R.drawable.ic_camera_alt_black_36dp));
                else if (appInfo.getSecond().equals("dialer"))
                    top.setImageDrawable(AppSelectorView.this.context.getResources().getDrawable(R.drawable.ic_call_black_36dp));
                else if (appInfo.getSecond().equals("delete"))
                    top.setImageDrawable(AppSelectorView.this.context.getResources().getDrawable(R.drawable.ic_close_black_36dp));
                else
                    top.setImageDrawable(AppSelectorView.this.context.getPackageManager().getApplicationIcon(appInfo.getSecond()));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                top.setImageDrawable(AppSelectorView.this.context.getPackageManager().getDefaultActivityIcon());
            }
            bottom.setText(appInfo.getFirst());

            // The listener is attached again on each bind, so a recycled row never reports the
            // entry it showed before; appInfo is captured per call.
            rowView.findViewById(R.id.selectable)
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // The listener is read at click time, so one set after loading still
                            // receives taps.
                            if (AppSelectorView.this.listener != null)
                                AppSelectorView.this.listener.onAppSelected(appInfo.getSecond());
                        }
                    });

            return rowView;
        }
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the UI thread, so views are
     * touched only in showApps.
     */
    private class LoadAppsTask extends AsyncTask<Void, Void, List<TextPair>> {

        /**
         * Always the enclosing AppSelectorView, as passed by loadApps.
         */
        private ListView listView;
        private AppListCallback callback;

        public LoadAppsTask(ListView listView, AppListCallback callback) {
            this.listView = listView;
            this.callback = callback;
        }

        @Override
        protected List<TextPair> doInBackground(Void... v) {
            return this.queryApps(v);
        }

        /**
         * Returns an empty or partly filled list on failure, never null, so showApps can always
         * build an adapter.
         */
        protected List<TextPair> queryApps(Void... v) {
            List<TextPair> listInfos = new ArrayList<TextPair>();
            try {

                // Create the Android Intent to be used to query the PackageManager
                // for applications, only applications that have the launcher category
                // will be returned by the PackageManager
                Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                // queryIntentActivities returns one ResolveInfo per matching activity, so a
                // package with two launcher activities yields two rows with the same package name.
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                // Retrieve all applications that have an activity that responds to
                // the Android Intent object built above.
                List<ResolveInfo> apps = AppSelectorView.this.context.getPackageManager().queryIntentActivities(
                        mainIntent, PackageManager.GET_META_DATA);

                // Filtered apps are sorted here on their own so that the fixed entries added later
                // stay ahead of them.
                List<TextPair> tempList = new ArrayList<TextPair>();

                // Loop through all applications and store the application name and
                // package
                // name in the lists declared above.
                for (int i = 0; i < apps.size(); i++) {
                    ResolveInfo info = apps.get(i);

                    // Get only apps with camera permission
                    if (mode == 1) {
                        try {
                            PackageInfo packageInfo = AppSelectorView.this.context.getPackageManager().
                                    getPackageInfo(info.activityInfo.packageName, PackageManager.GET_PERMISSIONS);
                            // A package that requests no permissions has a null array, hence the
                            // null check.
                            String[] requestedPermissions = packageInfo.requestedPermissions;
                            if (requestedPermissions != null && Arrays.asList(requestedPermissions).contains("android.permission.CAMERA"))
                                tempList.add(new TextPair(info.loadLabel(AppSelectorView.this.context.getPackageManager()).toString(),
                                        info.activityInfo.packageName));
                        } catch (PackageManager.NameNotFoundException e) {
                            // A package that disappears between the query and this lookup is
                            // skipped, and the loop goes on.
                            e.printStackTrace();
                        }

                        // Get only apps with call/dialer permission
                    } else if (mode == 2) {
                        try {
                            PackageInfo packageInfo = AppSelectorView.this.context.getPackageManager().
                                    getPackageInfo(info.activityInfo.packageName, PackageManager.GET_PERMISSIONS);
                            String[] requestedPermissions = packageInfo.requestedPermissions;
                            if (requestedPermissions != null && Arrays.asList(requestedPermissions).contains("android.permission.CALL_PHONE"))
                                tempList.add(new TextPair(info.loadLabel(AppSelectorView.this.context.getPackageManager()).toString(),
                                        info.activityInfo.packageName));
                        } catch (PackageManager.NameNotFoundException e) {
                            // As in the camera branch, a vanished package is skipped.
                            e.printStackTrace();
                        }

                        // Add all applications except this one
                    } else {
                        // The own-package check exists only in this branch; in modes 1 and 2 this
                        // app is listed if it requests the permission.
                        if (!info.activityInfo.packageName.equals(AppSelectorView.this.context.getPackageName()))
                            tempList.add(new TextPair(info.loadLabel(AppSelectorView.this.context.getPackageManager()).toString(),
                                    info.activityInfo.packageName));
                    }
                }

                // Case-insensitive by label: for example, Browser and camera compare as browser
                // and camera, so Browser comes first. Collections.sort is stable, so labels equal
                // when lower-cased keep the package manager's order.
                Collections.sort(tempList, new Comparator<TextPair>() {
                    @Override
                    public int compare(TextPair lhs, TextPair rhs) {
                        return compareByLabel(lhs, rhs);
                    }

                    public int compareByLabel(TextPair lhs, TextPair rhs) {
                        // toLowerCase uses the default locale, so the order can differ by device
                        // language.
                        String lname = lhs.getFirst().toLowerCase();
                        String rname = rhs.getFirst().toLowerCase();
                        return lname.compareTo(rname);
                    }
                });

                // The fixed entries go first, in the order camera, dialer, delete; getView matches
                // these keys for their icons, and they reach the listener unchanged.
                if (mode == 0) {
                    TextPair cameraEntry = new TextPair();
                    cameraEntry.setFirst(AppSelectorView.this.context.getString(R.string.lockscreen_camera));
                    cameraEntry.setSecond("camera");
                    listInfos.add(cameraEntry);

                    TextPair dialerEntry = new TextPair();
                    dialerEntry.setFirst(AppSelectorView.this.context.getString(R.string.lockscreen_dialer));
                    dialerEntry.setSecond("dialer");
                    listInfos.add(dialerEntry);

                    TextPair deleteEntry = new TextPair();
                    deleteEntry.setFirst(AppSelectorView.this.context.getString(R.string.delete));
                    deleteEntry.setSecond("delete");
                    listInfos.add(deleteEntry);
                }

                // Each pair is copied into a new TextPair after the fixed entries.
                for (TextPair pair : tempList) {
                    listInfos.add(new TextPair(pair.getFirst(), pair.getSecond()));
                }

            } catch (Throwable ex) {
                // Any Throwable is logged and whatever is in listInfos so far is returned; a
                // failure before the copy loop leaves it empty.
                Logger.error("AppSelectorView", "Error while loading app list", ex);
            }

            return listInfos;
        }

        @Override
        protected void onPostExecute(List<TextPair> list) {
            super.onPostExecute(list);
            // Runs on the UI thread, where it is safe to set the adapter.
            showApps(list);
        }

        protected void showApps(List<TextPair> apps) {
            AppAdapter adapter = new AppAdapter(AppSelectorView.this.context, apps,
                    AppSelectorView.this.context.getPackageManager());
            // Replaces any adapter set by an earlier load.
            this.listView.setAdapter(adapter);

            // The callback is optional and fires after the adapter is set, so the list already has
            // its rows.
            if (callback != null)
                this.callback.onLoaded();
        }
    }

    public interface OnAppSelectedListener {
        /**
         * Receives a package name or one of the keys camera, dialer or delete.
         */
        public void onAppSelected(String packageName);
    }

    public interface AppListCallback {
        public void onLoaded();
    }
}
