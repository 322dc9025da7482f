/*
 * Animates a float from one value to another over a fixed duration by reposting a Runnable on a
 * Handler every millisecond. Each tick sets value from the wall-clock time elapsed since start and
 * notifies listeners. start fires onStart once, then onUpdate on each tick within the duration,
 * and onEnd on the first tick past it.
 */
package com.tallatix.lockscreen;

import android.os.Handler;

import java.util.List;

// Simple float animator driven by a Handler
public class ValueAnimator {

    private final float from;
    private final float to;
    private final long duration;
    private long startTime;
    private Handler handler;
    private float value;
    /**
     * Created on the first addListener; while it is null, the notify methods skip it.
     */
    private List<AnimatorListener> listeners;

    public ValueAnimator(float from, float to, long duration) {
        this.from = from;
        this.to = to;
        this.duration = duration;

        value = this.from;
    }

    public void addListener(AnimatorListener listener) {
        if (listeners == null) {
            listeners = ListUtils.newList();
        }
        listeners.add(listener);
    }

    public float getValue() {
        return value;
    }

    /**
     * Does nothing while running, because handler stays non-null until the end tick clears it,
     * after which start works again. new Handler() binds to the calling thread's Looper, so that
     * thread must have one.
     */
    public void start() {
        if (handler == null) {
            notifyStart();
            startTime = System.currentTimeMillis();
            handler = new Handler();
            handler.post(new Runnable() {
                public void run() {
                    Handler handler = ValueAnimator.this.handler;
                    if (handler != null) {
                        long time = System.currentTimeMillis() - startTime;
                        if (time > duration) {
                            // The last update came from a tick at or before the duration, so value
                            // can stop short of to.
                            ValueAnimator.this.handler = null;
                            notifyEnd();
                        } else {
                            // For example, from 0 to 100 over 200 ms, at 50 ms elapsed: fraction
                            // 0.25, value 25. A zero duration gives value equal to to on a tick at
                            // 0 ms.
                            float fraction = duration > 0 ? (float) time / duration : 1f;
                            float range = to - from;
                            value = from + (fraction * range);
                            notifyUpdate();
                            handler.postDelayed(this, 1);
                        }
                    }
                }
            });
        }
    }

    protected void notifyStart() {
        if (listeners != null) {
            for(AnimatorListener listener: listeners) {
                listener.onStart(this);
            }
        }
    }

    protected void notifyUpdate() {
        if (listeners != null) {
            for(AnimatorListener listener: listeners) {
                listener.onUpdate(this);
            }
        }
    }

    protected void notifyEnd() {
        if (listeners != null) {
            for(AnimatorListener listener: listeners) {
                listener.onEnd(this);
            }
        }
    }

    public static interface AnimatorListener {
        public void onStart(ValueAnimator animator);
        public void onUpdate(ValueAnimator animator);
        public void onEnd(ValueAnimator animator);
    }

    public static class NoOpAnimatorListener implements AnimatorListener {

        @Override
        public void onStart(ValueAnimator animator) {
        }

        @Override
        public void onUpdate(ValueAnimator animator) {
        }

        @Override
        public void onEnd(ValueAnimator animator) {
        }
    }
}
