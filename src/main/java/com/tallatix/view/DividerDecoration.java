/*
 * getItemOffsets reserves room after each item except the last, and onDraw paints the divider into
 * that room for each attached child: below it in a vertical list, to its right in a horizontal
 * one. The divider's intrinsic height or width sets both the gap and the drawn size.
 */
package com.tallatix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the divider drawable between the items of a linear RecyclerView. In a vertical list the
 * line is inset by horizontalPadding on the left and the right.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {

    private final int orientation;
    private final Drawable divider;
    private final int horizontalPadding;

    public DividerDecoration(Context context, int orientation, Drawable divider, int horizontalPadding) {
        this.orientation = orientation;
        this.divider = divider;
        this.horizontalPadding = horizontalPadding;
    }

    private boolean isLast(View view, RecyclerView parent, RecyclerView.State state) {
        // Compares the child's adapter position with the item count of the current layout, so the
        // final item gets neither a gap nor a divider.
        return parent.getChildAdapterPosition(view) == state.getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (isLast(view, parent, state)) {
            outRect.set(0, 0, 0, 0);
        } else if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (isLast(child, parent, state)) continue;
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == LinearLayoutManager.VERTICAL) {
                // Adding the bottom margin and the translation keeps the line under the item while
                // it moves; a child with bottom 200, margin 8 and no translation, over a 2 px
                // divider, gives bounds from 208 to 210.
                int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
                divider.setBounds(parent.getPaddingLeft() + horizontalPadding, top,
                        parent.getWidth() - parent.getPaddingRight() - horizontalPadding, top + divider.getIntrinsicHeight());
            } else {
                // The same as the vertical case along the x axis, with the line spanning the
                // parent's height inside its padding.
                int left = child.getRight() + params.rightMargin + Math.round(child.getTranslationX());
                divider.setBounds(left, parent.getPaddingTop(),
                        left + divider.getIntrinsicWidth(), parent.getHeight() - parent.getPaddingBottom());
            }
            divider.draw(c);
        }
    }
}
