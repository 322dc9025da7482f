/*
 * Configures the shared image loader singleton with default display options and cache settings; it
 * has to run before the loader displays images. Images fade in over 200 ms, decode as RGB_565 at
 * two bytes per pixel with integer subsampling, and show a grey placeholder while loading. They
 * are cached in memory and on disk. The weak memory cache lets the garbage collector reclaim
 * bitmaps, and only one size per image is kept in memory.
 */
package com.tallatix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class ImageLoaderSetup {

    public static void init(Context context) {
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(200))
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnLoading(new ColorDrawable(Color.parseColor("#666666")))
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(defaultOptions)
                .memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache())
                .threadPoolSize(5)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheExtraOptions(480, 320, null)
                .threadPriority(4)
                .imageDownloader(new com.nostra13.universalimageloader.core.download.BaseImageDownloader(context))
                .build();

        ImageLoader.getInstance().init(config);
    }



}
