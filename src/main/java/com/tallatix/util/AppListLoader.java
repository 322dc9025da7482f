/*
 * Builds a list of apps as label and package name pairs on a background AsyncTask. The list is
 * sorted case-insensitively by label and handed to the subclass's onAppsLoaded on the UI thread.
 * Mode 0 lists launcher activities, mode 1 lists installed applications that have no launcher
 * activity, and any other mode lists every installed application. setMode returns this for
 * chaining and must be called before execute, because the task reads the mode when it runs.
 */
package com.tallatix.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.tallatix.R;
import com.tallatix.notification.TextPair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public abstract class AppListLoader {

	private Context context;	
	/**
	 * 0 means launcher activities, 1 means installed apps without a launcher entry, and any other
	 * value means all installed apps.
	 */
	private int mode = 0;
	
	/**
	 * While false, entries for this app's own package are skipped in every mode.
	 */
	private boolean includeSelf = false;
	
	public AppListLoader(Context context) {
		this.context = context;
	}
	
	public void execute() {
		// Each call starts a new task, and each task delivers its own result through onAppsLoaded.
		new AppListTask().execute();
	}
	
	public AppListLoader setMode(int mode) {
		this.mode = mode;
		return this;
	}
	
	public abstract void onAppsLoaded(List<TextPair> apps);
	
	private class AppListTask extends AsyncTask<Void, Void, List<TextPair>> {

		/**
		 * Set only after listing and sorting both complete; onPostExecute shows an error toast
		 * while it is false.
		 */
		private boolean success = false;

		@Override
		protected List<TextPair> doInBackground(Void... params) {
			PackageManager pm = context.getPackageManager();
            List<TextPair> names = new ArrayList<TextPair>();
            try {
				if (mode == 0) {
					// Get all applications with a launcher intent
					Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
					mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					List<ResolveInfo> list = pm.queryIntentActivities(mainIntent, 0);
					if (list != null) {
						// Adds one pair per launcher activity, so a package with two launcher
						// activities is listed twice.
						for(ResolveInfo info : list) {
							if (info.activityInfo.packageName != null && (includeSelf || !info.activityInfo.packageName.equals(context.getPackageName()))) {
								// Packages named in the packages_exclude array resource are
								// skipped in mode 0 only.
								if (Arrays.asList(context.getResources().getStringArray(R.array.packages_exclude)).contains(info.activityInfo.packageName)) {
									// Skip adding the item since it is found in the packages_exclude list
									continue;
								}
								String label = info.loadLabel(pm).toString();
								String packageName = info.activityInfo.packageName;
								names.add(new TextPair(label, packageName));
							}
						}
					}
				} else {
					// Stays empty for modes other than 1, so the loop below then keeps every
					// installed application.
					List<String> launcherPackages = new ArrayList<String>();
					if (mode == 1) {
						// Get all launcher applications
						Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
						mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
						List<ResolveInfo> launcherList = pm.queryIntentActivities(mainIntent, 0);
						if (launcherList != null) {
							for(ResolveInfo info : launcherList) {
								if (info.activityInfo.packageName != null && (includeSelf || !info.activityInfo.packageName.equals(context.getPackageName()))) {
									launcherPackages.add(info.activityInfo.packageName);
								}
							}
						}						
					}
					
					// Get all installed applications
					List<ApplicationInfo> packages = pm.getInstalledApplications(0);
					if (packages != null) {
					  for (ApplicationInfo packageInfo : packages) {
						  if (packageInfo.packageName != null && !launcherPackages.contains(packageInfo.packageName) && (includeSelf || !packageInfo.packageName.equals(context.getPackageName()))) {
							  String label = packageInfo.loadLabel(pm).toString();
							  String packageName = packageInfo.packageName;
							  names.add(new TextPair(label, packageName));
						  }
					  }
					}
				}
              
                // Labels are compared lower-cased in the default locale, so "alpha" sorts before
                // "Beta".
                Collections.sort(names, new Comparator<TextPair>() {
                    @Override
                    public int compare(TextPair lhsPair, TextPair rhsPair) {
                    	return lhsPair.getFirst().toLowerCase(Locale.getDefault())
                                .compareTo(rhsPair.getFirst().toLowerCase(Locale.getDefault()));
                    }
                });
                
                success = true;

            } catch(Exception ex) {
            	ex.printStackTrace();
				// On any failure, the pairs gathered so far are returned unsorted and success
				// stays false.
				Crashlytics.getInstance().core.logException(ex);
            }
            
            return names;
        }
		
		protected void onPostExecute(List<TextPair> result) {
            super.onPostExecute(result);
            
            // The subclass receives the list even after a failure, and the toast is shown
            // afterwards.
            onAppsLoaded(result);
            
            if (!success) {
            	 Toast.makeText(context, "Unable to retrieve app list", Toast.LENGTH_LONG).show();
            }
		}
	
	}
	
}
