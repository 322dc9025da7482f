package com.tallatix.view;

import android.view.View;
import android.widget.AbsListView;

/**
 * List scroll listener that calls hideTabs while the content moves up (scrolling down the list)
 * and showTabs while it moves down; it may call them repeatedly in the same direction.
 */
public abstract class ScrollListener implements AbsListView.OnScrollListener {

    private int lastFirstVisible = 0;
    private int lastTop = 0;

    public abstract void hideTabs();

    public abstract void showTabs();

    public abstract AbsListView getListView();

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Reads the first child from getListView(), not from the view argument.
        View first = getListView().getChildAt(0);
        // An empty list has not moved: it neither hides nor shows the tabs.
        if (first == null) {
            return;
        }
        int top = first.getTop();
        // A later first item, or the same item moved up, means the list is scrolling down.
        if (firstVisibleItem > lastFirstVisible || (firstVisibleItem == lastFirstVisible && top < lastTop)) {
            hideTabs();
        } else if (firstVisibleItem < lastFirstVisible || top > lastTop) {
            showTabs();
        }
        // Saved on every call, so each call compares against the previous scroll event.
        lastFirstVisible = firstVisibleItem;
        lastTop = top;
    }
}
