/*
 * Draws the image either normally or clipped to the largest circle centred in the view, as
 * switched by setShowAsCircle.
 */
package com.tallatix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that can show its picture clipped to a circle (contact photos in banners).
 */
public class CircleImageView extends ImageView {

    private boolean showAsCircle = false;
    private final Path circle = new Path();

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setShowAsCircle(boolean showAsCircle) {
        this.showAsCircle = showAsCircle;
        // Redraws right away so the new shape shows.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!showAsCircle) {
            super.onDraw(canvas);
            return;
        }
        // The path is rewound and rebuilt on each draw so it follows the current size; a 100x60
        // view gives a circle at (50, 30) with radius 30.
        circle.rewind();
        circle.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        // Saving and restoring keeps the clip from affecting anything drawn on the canvas
        // afterwards.
        int saved = canvas.save();
        canvas.clipPath(circle);
        super.onDraw(canvas);
        canvas.restoreToCount(saved);
    }
}
