/*
 * Finds the lockscreen wallpaper image chosen in preferences, either decoding it into a Bitmap or
 * checking that its file exists. Both methods build the same path: the boolean
 * "pref_lockscreen_wallpaper_local" picks the local or web wallpaper directory from
 * WallpaperFetcher, and the string "pref_lockscreen_wallpaper2" is the file name added after "/".
 */
package com.tallatix.lockscreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tallatix.preference.PreferenceHelper;
import com.tallatix.wallpaper.WallpaperFetcher;

import java.io.File;

public class LockscreenWallpaper {

    /**
     * Returns null if BitmapFactory cannot decode the file, for example when it is missing. An
     * OutOfMemoryError from a very large image is caught, so callers also get null in that case.
     */
    public static Bitmap loadWallpaper(Context context) {
        Bitmap wallpaper = null;
        try {
            if(PreferenceHelper.getBoolean2(context, "pref_lockscreen_wallpaper_local")){
                wallpaper = BitmapFactory.decodeFile(WallpaperFetcher.getWallpapersLocalDir(context).getPath()
                        + "/" + PreferenceHelper.getString2(context, "pref_lockscreen_wallpaper2"));
            } else {
                wallpaper = BitmapFactory.decodeFile(WallpaperFetcher.getWallpapersWebDir(context).getPath()
                        + "/" + PreferenceHelper.getString2(context, "pref_lockscreen_wallpaper2"));
            }
        } catch (OutOfMemoryError e){
            e.printStackTrace();
        }
        return wallpaper;
    }

    /**
     * Uses the same path choice as loadWallpaper, so true means that file is present, though
     * decoding it can still fail.
     */
    public static boolean wallpaperExists(Context context){
        File wallpaper;
        if(PreferenceHelper.getBoolean2(context, "pref_lockscreen_wallpaper_local")){
            wallpaper = new File(WallpaperFetcher.getWallpapersLocalDir(context).getPath()
                    + "/" + PreferenceHelper.getString2(context, "pref_lockscreen_wallpaper2"));
        } else {
            wallpaper = new File(WallpaperFetcher.getWallpapersWebDir(context).getPath()
                    + "/" + PreferenceHelper.getString2(context, "pref_lockscreen_wallpaper2"));
        }

        return wallpaper.exists();
    }
}
