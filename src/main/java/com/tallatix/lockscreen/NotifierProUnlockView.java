/*
 * Lockscreen unlock view that inflates its own layout and pulses the alpha of its unlock text
 * while resumed. onResume builds and starts a new animator, and onPause and onStop cancel
 * whichever animator was built last.
 */
package com.tallatix.lockscreen;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;

import com.tallatix.R;

@SuppressLint("NewApi")
public class NotifierProUnlockView extends LockscreenUnlockView {

    private ObjectAnimator animator;
    /**
     * Only stored; the interface declares no methods.
     */
    public ShortcutLongClickListener shortcutLongClickListener;


    public NotifierProUnlockView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateLayout(R.layout.lockscreen_unlock_notifierpro);
    }

    public NotifierProUnlockView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NotifierProUnlockView(Context context) {
        this(context, null, 0);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Null if onResume has not run yet.
        if (this.animator != null)
            animator.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();


        // Fades the text's alpha from 1 to 0.3 over 1000 ms and back again; REVERSE with INFINITE
        // repeats keeps it going until it is cancelled.
        animator = ObjectAnimator.ofFloat(findViewById(R.id.lockscreen_unlock_text_lockerpro), "alpha",
                1f, 0.3f);
        animator.setRepeatMode(ObjectAnimator.REVERSE);
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.setDuration(1000);
        animator.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.animator != null)
            animator.cancel();
    }

    public void setOnShortcutLongClickListener(ShortcutLongClickListener l) {
        this.shortcutLongClickListener = l;
    }

    public static interface ShortcutLongClickListener {

    }
}
