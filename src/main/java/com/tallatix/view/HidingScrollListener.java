package com.tallatix.view;

import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView scroll listener that calls onHide while scrolling down the content and onShow while
 * scrolling back up; it may call them repeatedly in the same direction.
 */
public abstract class HidingScrollListener extends RecyclerView.OnScrollListener {

    public abstract void onHide();

    public abstract void onShow();

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // A dy of 0 calls neither method.
        if (dy > 0) {
            onHide();
        } else if (dy < 0) {
            onShow();
        }
    }
}
