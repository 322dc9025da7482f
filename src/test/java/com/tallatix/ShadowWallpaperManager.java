package com.tallatix;

import android.app.WallpaperManager;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's own WallpaperManager shadow names android.app.wallpaper classes that the sdk 35
 * runtime lacks, so loading it fails. This one stands in for it: a device with no wallpaper set.
 */
@Implements(WallpaperManager.class)
public class ShadowWallpaperManager {

    @Implementation
    protected Drawable getDrawable() {
        // null as on a device with no wallpaper set.
        return null;
    }

    @Implementation
    protected Drawable getBuiltInDrawable() {
        return null;
    }

    @Implementation
    protected boolean isWallpaperSupported() {
        // Wallpapers are supported; there is just none set.
        return true;
    }
}
