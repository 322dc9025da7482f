/*
 * Sets app icons on image views without blocking the UI thread. loadIcon uses a cached icon at
 * once; otherwise it shows the system default icon and starts a LoadTask. In the background the
 * task checks the shared DrawableCache again, fetches the icon through DeviceHelper on a miss and
 * stores it. onPostExecute then sets the cached icon on the target view.
 */
package com.tallatix.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.tallatix.system.DeviceHelper;

/**
 * Loads app icons in the background into image views,
 * showing the default app icon until the icon is loaded
 */
public class DrawableLoader {

	private static DrawableLoader instance;
	
	private DrawableCache cache;
	private Context context;
	
	public static DrawableLoader getInstance(Context c) {
		if (instance == null) {
			instance = new DrawableLoader(c);
		}
		return instance;
	}
	
	public DrawableLoader(Context c) {
		// The most recently constructed loader becomes the one that getInstance returns.
		instance = this;		
		context = c;
		cache = new DrawableCache();		
	}	
	
	public void loadIcon(String packageName, ImageView target) {
		Drawable bmp = cache.get(packageName);		
		if (bmp == null) {
			target.setImageResource(android.R.drawable.sym_def_app_icon);
			LoadRequest request = new LoadRequest();
			request.packageName = packageName;
			request.target = target;
			new LoadTask().execute(request);
		} else {
			target.setImageDrawable(bmp);
		}
	}
	
	public void clearCache() {
		cache.clear();
	}
	
    private class LoadTask extends AsyncTask<LoadRequest, Void, LoadRequest> {
    	protected LoadRequest doInBackground(LoadRequest... req) {
    		return loadInBackground(req);
    	}
    	/** The system calls this to perform work in the UI thread and delivers
         * the result from doInBackground() */
    	protected void onPostExecute(LoadRequest req) {
			displayResult(req);
		}
    	
    	protected LoadRequest loadInBackground(final LoadRequest... req) {
    		LoadRequest request = req[0];
    		request.drawable = cache.get(request.packageName);
    		// A second lookup finds icons that another task cached after loadIcon ran.
    		if (request.drawable == null) {
    			request.drawable = DeviceHelper.getAppIcon(context, request.packageName);
    			cache.put(request.packageName, request.drawable);
    		}
			return request;
    	}
    	
    	protected void displayResult(LoadRequest req) {
    		// Reads the icon back from the cache by package name, not from req.drawable.
    		req.target.setImageDrawable(cache.get(req.packageName));
    	}
    }
    
    private class LoadRequest {
    	String packageName;
    	ImageView target;
    	Drawable drawable;
    }
}
