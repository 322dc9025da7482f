/*
 * Maps the positions of a looping pager onto a wrapped adapter that holds the real pages, adding
 * one extra position before them and one after. Every call that carries a position goes through
 * toRealPosition before it reaches the wrapped adapter, and calls without a position are passed on
 * unchanged. With caching on, destroyItem keeps the objects at the first and last real pager
 * positions instead of destroying them. instantiateItem then hands each kept object back once and
 * removes it.
 */
package com.tallatix.view;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wraps the adapter of a LoopViewPager: pager position 0 repeats the last real page and pager
 * position realCount + 1 repeats the first, so the pager can scroll past either end and then jump
 * to the real page. With boundary caching, the pages at pager positions 1 and realCount are kept
 * when destroyed and handed back when they are instantiated again.
 */
public class LoopAdapter extends PagerAdapter {

    private final PagerAdapter adapter;
    /**
     * Keyed by pager position; it only holds positions 1 and getRealCount(), and only while
     * caching is on.
     */
    private final SparseArray<Object> boundaryItems = new SparseArray<>();
    private boolean boundaryCaching = false;

    public LoopAdapter(PagerAdapter adapter) {
        this.adapter = adapter;
    }

    public void setBoundaryCaching(boolean flag) {
        boundaryCaching = flag;
    }

    public PagerAdapter getWrappedAdapter() {
        return adapter;
    }

    public int getRealCount() {
        return adapter.getCount();
    }

    @Override
    public int getCount() {
        // With an empty wrapped adapter this is still 2.
        return getRealCount() + 2;
    }

    public int toRealPosition(int position) {
        int realCount = getRealCount();
        if (realCount == 0) return 0;
        // With 3 real pages, pager position 0 gives -1 % 3 = -1, which is raised to 2, the last
        // page. Position 4 gives 0, the first page, and position 2 gives 1. Java's % keeps the
        // sign of the left operand, so the negative case needs this correction.
        int realPosition = (position - 1) % realCount;
        return realPosition < 0 ? realPosition + realCount : realPosition;
    }

    public int toPagerPosition(int realPosition) {
        return realPosition + 1;
    }

    @Override
    public void notifyDataSetChanged() {
        // Kept boundary objects belong to the old data, so they are dropped before the pager
        // refreshes.
        boundaryItems.clear();
        super.notifyDataSetChanged();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (boundaryCaching) {
            Object cached = boundaryItems.get(position);
            if (cached != null) {
                boundaryItems.remove(position);
                return cached;
            }
        }
        return adapter.instantiateItem(container, toRealPosition(position));
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (boundaryCaching && (position == 1 || position == getRealCount())) {
            boundaryItems.put(position, object);
        } else {
            adapter.destroyItem(container, toRealPosition(position), object);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return adapter.isViewFromObject(view, object);
    }

    @Override
    public void startUpdate(ViewGroup container) {
        adapter.startUpdate(container);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        adapter.finishUpdate(container);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        adapter.setPrimaryItem(container, toRealPosition(position), object);
    }

    @Override
    public Parcelable saveState() {
        return adapter.saveState();
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        adapter.restoreState(state, loader);
    }
}
