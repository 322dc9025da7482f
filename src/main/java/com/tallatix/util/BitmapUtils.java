/*
 * Static helpers with no state: they turn a drawable into a bitmap, find a bitmap's dominant
 * colour, check a bitmap before use and load a drawable from another installed package's
 * resources.
 */
package com.tallatix.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;

public class BitmapUtils {

    /**
     * Returns null for a null drawable; a drawable without intrinsic size is drawn at 1x1.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // A BitmapDrawable is returned as its own bitmap without drawing; one whose bitmap is null
        // falls through and is drawn like any other drawable.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1),
                Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds must cover the whole canvas, or the drawable would draw into whatever bounds
        // it had before.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static Bitmap toBitmap(Drawable drawable) {
        return drawableToBitmap(drawable);
    }

    /**
     * The most frequent colour among the mostly opaque pixels (grouped 4 bits per channel), or 0
     * when the bitmap has none.
     */
    public static int getDominantColor(Bitmap bitmap) {
        // Scaling to 32x32 without filtering caps the work at 1024 pixels, whatever the bitmap's
        // size.
        Bitmap small = Bitmap.createScaledBitmap(bitmap, 32, 32, false);
        SparseIntArray counts = new SparseIntArray();
        int dominant = 0;
        int best = 0;
        for (int x = 0; x < small.getWidth(); x++) {
            for (int y = 0; y < small.getHeight(); y++) {
                int pixel = small.getPixel(x, y);
                if (Color.alpha(pixel) < 128) {
                    continue;
                }
                // Dropping the low 4 bits of each channel groups near colours; for example pixel
                // 0xFF3A7BC4 becomes key 0xFF3070C0. SparseIntArray.get gives 0 for a new key, so
                // the first count of a colour is 1.
                int key = 0xFF000000 | (pixel & 0xF0F0F0);
                int count = counts.get(key) + 1;
                counts.put(key, count);
                // Only a strictly higher count replaces the leader, so on a tie the colour that
                // reached that count first, scanning column by column, wins.
                if (count > best) {
                    best = count;
                    dominant = key;
                }
            }
        }
        return dominant;
    }

    public static Drawable createColorDrawable(int color) {
        return new ColorDrawable(color);
    }

    public static boolean isValidBitmap(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() > 0 && bitmap.getHeight() > 0;
    }

    /**
     * Loads a drawable from another package's resources, or null when it cannot be found.
     */
    public static Drawable loadDrawable(Context context, String packageName, int resId) {
        try {
            return context.getPackageManager().getResourcesForApplication(packageName).getDrawable(resId);
        } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
            Logger.warn("BitmapUtils", "Unable to load drawable " + resId + " of " + packageName, e);
            return null;
        }
    }
}
