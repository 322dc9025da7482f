/*
 * Builds lists of wallpaper items from two sources and hands them to one listener. fetchWeb runs
 * an AsyncTask that downloads a JSON feed, parses it with Gson into the nested response classes
 * and fills each entry's photoId from its id string. fetchLocal works synchronously: it starts
 * with a placeholder item whose src is WALLPAPER_HOME, then adds one item per file in the local
 * wallpaper directory. Both methods store the listener in one shared field, so a later call
 * replaces the listener that a still-running web fetch will report to.
 */
package com.tallatix.wallpaper;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.StatusLine;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.gson.GsonBuilder;
import com.tallatix.util.Logger;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class WallpaperFetcher {

    public static final String WALLPAPER_HOME = "home";

    private static final String PICASA_API_URL = "https://picasaweb.google.com/data/feed/api/user/100000000000000000001/albumid/1000000000000000001?alt=json";
    private static final String LOG_TAG = "WallpaperFetcher";

    private OnWallpapersFetchedListener onWallpapersFetchedListener;

    private static final boolean DEBUG = true;

    /**
     * Takes the text between the last '/' and the last '?', so ".../photoid/123?alt=json" gives
     * 123. The string must contain a '?' after the last '/', and that segment must be numeric, or
     * substring or Long.valueOf throws.
     */
    public static long getWallpaperId(String uid) {
        return Long.valueOf(uid.substring(uid.lastIndexOf('/') + 1, uid.lastIndexOf('?')));
    }

    /**
     * Returns the wallpapersWeb folder inside the app's private files directory, creating it when
     * absent so callers can write into it.
     */
    public static File getWallpapersWebDir(Context context) {
        File dir = new File(context.getFilesDir() + "/wallpapersWeb");
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dir;
    }

    /**
     * Folder of cropped images, each named by its numeric id. beginCrop in the pick fragment
     * writes into it and fetchLocal reads it back.
     */
    public static File getWallpapersLocalDir(Context context) {
        File dir = new File(context.getFilesDir() + "/wallpapers");

        if (!dir.exists()) {
            dir.mkdir();
        }

        return dir;
    }

    /**
     * Returns at once. The list or the failure arrives later through the listener, from
     * onPostExecute on the main thread.
     */
    public void fetchWeb(OnWallpapersFetchedListener listener) {
        onWallpapersFetchedListener = listener;

        new FetchTask().execute();
    }

    /**
     * Unlike fetchWeb, delivers its list before returning, on the caller's thread.
     */
    public void fetchLocal(Context context, OnWallpapersFetchedListener listener) {
        onWallpapersFetchedListener = listener;

        List<Wallpaper> wallpapers = new ArrayList<Wallpaper>();
        Wallpaper localWallpaper;

        // First create a wallpaper item for the home wallpaper
        Wallpaper wallpaperHome = new Wallpaper();
        // The home item has no id and keeps photoId 0, so only its src equal to WALLPAPER_HOME
        // marks it.
        wallpaperHome.content = new WallpaperContent();
        wallpaperHome.content.src = WALLPAPER_HOME;
        wallpapers.add(wallpaperHome);

        // Turn each local wallpaper file into an item with a file uri
        String downloadedWallpapersPath = getWallpapersLocalDir(context).getPath();
        File[] fileArray = new File(downloadedWallpapersPath).listFiles();

        for (int i = 0; i < fileArray.length; i++) {
            // add each wallpaper file
            localWallpaper = new Wallpaper();
            // File names must be plain longs, as beginCrop writes them. Any other name makes
            // Long.valueOf throw and aborts the whole call.
            localWallpaper.photoId = Long.valueOf(fileArray[i].getName());
            localWallpaper.content = new WallpaperContent();
            // Uri.fromFile percent-encodes the path. Decoding turns it back into a readable file:
            // URI that is kept as src.
            String decodedUri = Uri.fromFile(fileArray[i]).toString();
            localWallpaper.content.src = Uri.decode(decodedUri);
            wallpapers.add(localWallpaper);
        }

        if (onWallpapersFetchedListener != null) {
            onWallpapersFetchedListener.onWallpapersFetched(wallpapers);
        }
    }

    public interface OnWallpapersFetchedListener {
        void onWallpapersFetched(List<Wallpaper> wallpapers);

        void onFailed();
    }

    /**
     * Collapses every failure into a null result, which deliverWallpapers maps to onFailed.
     */
    private class FetchTask extends AsyncTask<Void, Void, List<Wallpaper>> {
        protected List<Wallpaper> doInBackground(Void... voids) {
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                // The album feed is gone: the system property "wallpaper.feed.url" points at a
                // replacement (stubs/wallpaperfeed on this machine); without it the old address stays.
                HttpGet get = new HttpGet(System.getProperty("wallpaper.feed.url", PICASA_API_URL));
                HttpResponse response = httpClient.execute(get);
                StatusLine status = response.getStatusLine();

                // Only 200 is accepted. Any other code is logged and ends with null.
                if (status.getStatusCode() == 200) {
                    InputStream inputStream = response.getEntity().getContent();
                    try {
                        InputStreamReader streamReader = new InputStreamReader(inputStream);
                        WallpaperFetchResponse wallpaperResponse = new GsonBuilder().create().fromJson(streamReader, WallpaperFetchResponse.class);
                        // If the JSON has no feed or no entry, the dereference or loop throws
                        // here, and the inner catch turns that into a null result.
                        List<Wallpaper> wallpapers = wallpaperResponse.feed.entry;
                        // Add the photoId member to each wallpaper object
                        for (Wallpaper wallpaper : wallpapers) {
                            // Gson fills id.$t from the JSON key "$t" because the field carries
                            // the same name.
                            wallpaper.photoId = getWallpaperId(wallpaper.id.$t);
                        }
                        // Reached only on success; when parsing throws, the catch below closes it.
                        inputStream.close();

                        if (DEBUG) Logger.verbose(LOG_TAG, "Successfully fetched wallpapers : " + wallpapers.size());
                        return wallpapers;
                    } catch (Exception e) {
                        if (DEBUG) Logger.error(LOG_TAG, "Failed to parse JSON due to: " + e);
                        inputStream.close();
                    }
                } else {
                    if (DEBUG) Logger.error(LOG_TAG, "Server responded with status code: " + status.getStatusCode());
                }
            } catch (Exception e) {
                if (DEBUG) Logger.error(LOG_TAG, "Failed to send HTTP POST request due to: " + e);
            }
            return null;
        }

        protected void onPostExecute(List<Wallpaper> wallpapers) {
            super.onPostExecute(wallpapers);
            deliverWallpapers(wallpapers);
        }

        /**
         * Only null counts as failure. An empty parsed list still goes to onWallpapersFetched.
         */
        protected void deliverWallpapers(List<Wallpaper> wallpapers) {
            if (wallpapers == null) {
                if (WallpaperFetcher.this.onWallpapersFetchedListener != null) {
                    WallpaperFetcher.this.onWallpapersFetchedListener.onFailed();
                }
            } else {
                if (WallpaperFetcher.this.onWallpapersFetchedListener != null) {
                    WallpaperFetcher.this.onWallpapersFetchedListener.onWallpapersFetched(wallpapers);
                }
            }
        }
    }

    /**
     * Gson maps JSON keys onto these field names: feed.entry[].id.$t and content.src/type. photoId
     * is absent from the JSON and is filled in after parsing.
     */
    public class WallpaperFetchResponse {
        private WallpaperFeed feed;
    }

    public class WallpaperFeed {
        List<Wallpaper> entry;
    }

    public class WallpaperId {
        public String $t;
    }

    public class Wallpaper {
        public WallpaperId id;
        public WallpaperContent content;
        public long photoId;
    }

    public class WallpaperContent {
        public String src;
        public String type;
    }
}
