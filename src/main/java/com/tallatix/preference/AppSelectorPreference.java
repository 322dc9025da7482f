/*
 * A list preference whose dialog shows every launchable app except this one, sorted by label, with
 * an optional camera entry placed first. onPrepareDialogBuilder builds label/package pairs and
 * installs an adapter whose rows draw each app's icon and label. Tapping a row stores that row's
 * package name, or "camera", under pref_lockscreen_camera when the flavor is SlideLock. It then
 * closes the dialog and notifies the selection listener. The camera flag is read only while the
 * dialog is being prepared, so it must be set before the dialog opens.
 */
package com.tallatix.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallatix.AppFlavor;
import com.tallatix.R;
import com.tallatix.notification.TextPair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Custom preference for selecting an app from the installed apps
 */
public class AppSelectorPreference extends ListPreference {

    private SelectionListener selectionListener;
    private Context context;

    /**
     * Off by default; when true, the camera entry is added at the top of the list each time the
     * dialog is built.
     */
    private boolean showCameraOption = false;

    public AppSelectorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        ArrayList<TextPair> appList = new ArrayList<TextPair>();
        // Every launcher activity is returned, so an app with several launcher activities appears
        // once per activity.
        List<ResolveInfo> apps = this.context.getPackageManager().queryIntentActivities(mainIntent, 0);
        for (ResolveInfo app : apps) {
            // Leaves this app's own package out of the list.
            if (!app.activityInfo.packageName.equals(this.context.getPackageName())) {
                appList.add(new TextPair(app.loadLabel(this.context.getPackageManager()).toString(),
                        app.activityInfo.packageName));
            }
        }

        // Labels are compared after lowercasing in the default locale, so "apple" sorts before
        // "Banana" despite the capital B.
        Collections.sort(appList, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareByLabel((TextPair) o1, (TextPair) o2);
            }
            public int compareByLabel(TextPair app1, TextPair app2) {
                return app1.getFirst().toLowerCase(Locale.getDefault())
                        .compareTo(
                                app2.getFirst().toLowerCase(Locale.getDefault()));
            }
        });

        List<TextPair> items = new ArrayList<TextPair>();

        // The camera entry uses the fixed value "camera" in place of a package name, which getView
        // checks to pick a bundled icon.
        if (showCameraOption) {
            TextPair cameraOption = new TextPair();
            cameraOption.setFirst(context.getString(R.string.lockscreen_camera));
            cameraOption.setSecond("camera");
            items.add(cameraOption);
        }

        for (TextPair app : appList) {
            items.add(new TextPair(app.getFirst(), app.getSecond()));
        }

        builder.setAdapter(new AppListAdapter(this.context, items, this.context.getPackageManager()),this);
        super.onPrepareDialogBuilder(builder);
    }

    public void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }

    public void setShowCameraOption(boolean showCameraOption) {
        this.showCameraOption = showCameraOption;
    }

    public static interface SelectionListener {
        public void onSelected();
    }

    private class AppListAdapter extends BaseAdapter {

        private Context context;
        private List<TextPair> items;

        /**
         * The PackageManager argument is not stored, and icons are loaded through the outer
         * preference's context.
         */
        public AppListAdapter(Context context, List<TextPair> items, PackageManager pm) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final TextPair item = this.items.get(position);

            // A recycled row is reused, and the icon, title, color and click listener are all set
            // again below for the current item.
            if (convertView == null) {
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.view_app_list_item, null);
            }

            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            TextView title = (TextView) convertView.findViewById(R.id.title);
            title.setTextColor(Color.parseColor("#000000"));
            try {
                // Non-camera rows load the app icon by package name. If that package has been
                // uninstalled since the list was built, the exception is printed and the icon view
                // is left as it was.
                if (item.getSecond().equals("camera")) {
                    icon.setImageDrawable(AppSelectorPreference.this.context
                            .getResources().getDrawable(R.drawable.ic_camera_app));
                }
                else {
                    icon.setImageDrawable(AppSelectorPreference.this.context.getPackageManager()
                            .getApplicationIcon(item.getSecond()));
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            title.setText(item.getFirst());

            // Selection is handled by this listener on the row's selectable view, which captures
            // the row's item.
            convertView.findViewById(R.id.selectable).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The choice is saved only in the SlideLock flavor. In any other flavor, the
                    // dialog still closes and the listener still runs.
                    if (AppFlavor.isSlideLock(AppSelectorPreference.this.context)) {
                        PreferenceHelper.setString(AppSelectorPreference.this.context, "pref_lockscreen_camera", item.getSecond());
                    }
                    getDialog().dismiss();
                    if (selectionListener != null) {
                        selectionListener.onSelected();
                    }
                }
            });
            return convertView;
        }
    }
}
