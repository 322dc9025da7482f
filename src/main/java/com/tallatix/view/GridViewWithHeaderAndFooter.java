/*
 * Header views are wrapped in FrameLayout rows that measure to the grid's full inner width. When
 * headers exist, setAdapter puts a HeaderAdapter in front of the given adapter. The HeaderAdapter
 * answers the header positions itself, forwards each later position to the wrapped adapter shifted
 * by the header cell count, and passes the wrapped adapter's data changes on to the grid.
 */
package com.tallatix.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * GridView that shows header views as full-width rows above its items. Headers must be added
 * before setAdapter, which wraps the adapter; each header then takes one row of grid positions
 * (the header cell plus empty cells), so grid positions count the headers.
 */
public class GridViewWithHeaderAndFooter extends GridView {

    private final ArrayList<FrameLayout> headers = new ArrayList<>();
    private HeaderAdapter headerAdapter;

    public GridViewWithHeaderAndFooter(Context context) {
        super(context);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addHeaderView(View view) {
        FrameLayout row = new FrameLayout(getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // The first cell of the row is measured over the width of the whole grid.
                GridView grid = GridViewWithHeaderAndFooter.this;
                // The width is the grid's measured width less its padding, never below zero; a 720
                // px grid with 16 px of padding on each side gives 688 px.
                int width = Math.max(0, grid.getMeasuredWidth() - grid.getPaddingLeft() - grid.getPaddingRight());
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
        };
        row.addView(view);
        headers.add(row);
    }

    public void removeHeaderView(View view) {
        for (int i = 0; i < headers.size(); i++) {
            // Matches by identity on the wrapped view; a view that was never added changes
            // nothing.
            if (headers.get(i).getChildAt(0) == view) {
                headers.remove(i).removeView(view);
                if (headerAdapter != null) headerAdapter.notifyDataSetChanged();
                return;
            }
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Without headers, or with a null adapter, the grid gets the adapter unchanged and no
        // wrapper is kept.
        headerAdapter = headers.isEmpty() || adapter == null ? null : new HeaderAdapter(adapter);
        super.setAdapter(headerAdapter != null ? headerAdapter : adapter);
    }

    private class HeaderAdapter extends BaseAdapter {
        private final ListAdapter adapter;

        HeaderAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        private int headerCells() {
            // At least one cell per header is counted even when getNumColumns is below one; with 2
            // headers and 3 columns, positions 0 to 5 are header cells and position 7 is wrapped
            // item 1.
            return headers.size() * Math.max(1, getNumColumns());
        }

        @Override
        public int getCount() {
            return headerCells() + adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return position < headerCells() ? null : adapter.getItem(position - headerCells());
        }

        @Override
        public long getItemId(int position) {
            return position < headerCells() ? -1 : adapter.getItemId(position - headerCells());
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Header cells and their empty neighbours cannot be clicked, which is also why
         * areAllItemsEnabled reports false.
         */
        @Override
        public boolean isEnabled(int position) {
            return position >= headerCells() && adapter.isEnabled(position - headerCells());
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            // Header cells use ITEM_VIEW_TYPE_IGNORE so the grid does not recycle them or pass
            // them as convertView to the wrapped adapter; the view type count can therefore stay
            // the wrapped adapter's own.
            return position < headerCells() ? ITEM_VIEW_TYPE_IGNORE : adapter.getItemViewType(position - headerCells());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= headerCells()) {
                return adapter.getView(position - headerCells(), convertView, parent);
            }
            int columns = Math.max(1, getNumColumns());
            // The header row is the position divided by the column count; with 3 columns, position
            // 4 lies in header 1 and, not being at the start of a row, gets an empty cell.
            final FrameLayout row = headers.get(position / columns);
            if (position % columns == 0) {
                return row;
            }
            // The other cells of a header row stay empty, as high as the header.
            return new View(getContext()) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // Takes the header row's measured height, so the empty cells line up with it.
                    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), row.getMeasuredHeight());
                }
            };
        }
    }
}
