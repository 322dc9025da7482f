/*
 * Keeps drawables by key in an access-ordered map and tracks an estimated total size, dropping the
 * least recently read entries once that estimate exceeds the limit. put corrects sizeBytes for a
 * replaced entry and then calls evict, while get counts as an access and moves the entry to the
 * most recent end. The limit is set to one eighth of the maximum heap.
 */
package com.tallatix.util;

import android.graphics.drawable.Drawable;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * In-memory cache for drawables which implements a least-recently used (LRU)
 * eviction policy.
 */
public class DrawableCache {

	/**
	 * The constructor argument true orders entries by access, so iteration in evict starts at the
	 * least recently used entry.
	 */
	private Map<String, Drawable> entries = Collections.synchronizedMap(new LinkedHashMap<String, Drawable>(10, 1.5f, true));
	/**
	 * Sum of sizeOf over all stored drawables, kept up to date by put, evict and clear.
	 */
	private long sizeBytes = 0;
	private long maxSize = 1000000;
    private boolean enabled = true;

	public DrawableCache() {
		long maxRuntimeMem = Runtime.getRuntime().maxMemory();
		// Replaces the 1000000 default; for example, a 256 MB heap gives a limit of 32 MB.
		setMaxSize(maxRuntimeMem / 8);
	}
	
	public void setMaxSize(long maxSizeBytes) {
		maxSize = maxSizeBytes;
	}

	public Drawable get(String url) {
        Drawable drawable = null;
        if (enabled) {
            try {
                // containsKey leaves the access order unchanged; the following get moves the
                // entry.
                if (!entries.containsKey(url)) return null;
                drawable = entries.get(url);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return drawable;
	}

	public void put(String url, Drawable drawable) {
        if (enabled) {
            try {
                if (entries.containsKey(url)) {
                    // Subtracts the replaced drawable first, so sizeBytes does not count the key
                    // twice.
                    sizeBytes = sizeBytes - sizeOf(entries.get(url));
                }
                entries.put(url, drawable);
                sizeBytes = sizeBytes + sizeOf(drawable);
                evict();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
	}
	
	private void evict() {
		// Evict drawables (LRU) until the cache size is within its limit.
		if (sizeBytes > maxSize) {
			Iterator<Entry<String, Drawable>> iterator = entries.entrySet().iterator();
			// Removes entries one at a time from the oldest end and stops as soon as the estimate
			// fits.
			while (iterator.hasNext()) {
				Entry<String, Drawable> entry = iterator.next();
				sizeBytes = sizeBytes - sizeOf(entry.getValue());
				iterator.remove();
				if (sizeBytes <= maxSize) break;
			}
		}
	}

	public void clear() {
        try {
            entries.clear();
            sizeBytes = 0;
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
	}

	/**
     * Approximates the in-memory size of a drawable.
     */
    long sizeOf(Drawable d) {
       if (d == null) return 0;
       // Counts two bytes per pixel of the minimum size, so a 48 x 48 icon counts as 4608 bytes.
       return d.getMinimumWidth() * d.getMinimumHeight() * 2;
   }
}
