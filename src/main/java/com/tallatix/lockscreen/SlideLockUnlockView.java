/*
 * Slide-lock unlock view that inflates its layout, starts out showing only the right-pointing
 * arrow, and runs a shimmer effect while it is attached to a window, starting it on attach and
 * stopping it on detach.
 */
package com.tallatix.lockscreen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.tallatix.R;

@SuppressLint("NewApi")
public class SlideLockUnlockView extends LockscreenUnlockView {
    private Context context;

    public SlideLockUnlockView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        inflateLayout(R.layout.lockscreen_unlock_slidelock);
        setShowArrows(0);
    }

    public SlideLockUnlockView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideLockUnlockView(Context context) {
        this(context, null, 0);
    }

    @Override
    protected void onAttachedToWindow() {
        // The shimmer cycle is set to 2000 ms before it starts, so each attach restarts it with
        // that duration.
        super.onAttachedToWindow();
        ((ShimmerFrameLayout) this.findViewById(R.id.shimmer_view_container)).setDuration(2000);
        ((ShimmerFrameLayout) this.findViewById(R.id.shimmer_view_container)).startShimmerAnimation();
    }

    /**
     * 0 shows only the right arrow, 1 only the left and 2 both; any other value leaves both as
     * they are. INVISIBLE keeps a hidden arrow's space in the layout.
     */
    public void setShowArrows(int mode) {
        switch (mode) {
            case 0: // Right
                this.findViewById(R.id.lockscreen_unlock_ios7_arrow_left).setVisibility(INVISIBLE);
                this.findViewById(R.id.lockscreen_unlock_ios7_arrow).setVisibility(VISIBLE);
                break;
            case 1: // Left
                this.findViewById(R.id.lockscreen_unlock_ios7_arrow_left).setVisibility(VISIBLE);
                this.findViewById(R.id.lockscreen_unlock_ios7_arrow).setVisibility(INVISIBLE);
                break;
            case 2: // both ways
                this.findViewById(R.id.lockscreen_unlock_ios7_arrow_left).setVisibility(VISIBLE);
                this.findViewById(R.id.lockscreen_unlock_ios7_arrow).setVisibility(VISIBLE);
                break;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the shimmer started in onAttachedToWindow once the view leaves the window.
        super.onDetachedFromWindow();
        ((ShimmerFrameLayout) this.findViewById(R.id.shimmer_view_container)).stopShimmerAnimation();
    }
}
