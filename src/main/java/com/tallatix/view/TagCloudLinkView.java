/*
 * Keeps a list of tags and, on refresh, rebuilds one rounded label view per tag as children of
 * this group. A flow pass places the labels left to right and starts a new row when the next label
 * would pass the content width. Measuring runs the pass only to get the height, and layout runs it
 * again to place the children, so both passes use the same widths. A label's click removes its
 * tag, rebuilds the labels and only then notifies the listener.
 */
package com.tallatix.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows tags as small labels that flow in rows; tapping a label deletes its tag and tells the
 * OnTagDeleteListener. addTag and clearTags change the tag list only, refresh shows it.
 */
public class TagCloudLinkView extends ViewGroup {

    public interface OnTagDeleteListener {
        void onTagDelete(NamedItem tag, int position);
    }

    private final List<NamedItem> tags = new ArrayList<>();
    private OnTagDeleteListener deleteListener;
    /**
     * Gap in pixels between labels and between rows, equal to 6 dp; it is also the base for label
     * padding and corner radius.
     */
    private final int spacing;

    public TagCloudLinkView(Context context) {
        this(context, null);
    }

    public TagCloudLinkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacing = (int) (6 * getResources().getDisplayMetrics().density);
    }

    public void addTag(NamedItem tag) {
        tags.add(tag);
    }

    public void clearTags() {
        tags.clear();
    }

    public void setOnTagDeleteListener(OnTagDeleteListener listener) {
        deleteListener = listener;
    }

    public void refresh() {
        removeAllViews();
        for (final NamedItem tag : tags) {
            TextView label = new TextView(getContext());
            label.setText(tag.getTitle() + "  \u00d7");
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            label.setTextColor(0xde000000);
            label.setPadding(2 * spacing, spacing, 2 * spacing, spacing);
            GradientDrawable background = new GradientDrawable();
            background.setColor(0xffe0e0e0);
            background.setCornerRadius(3 * spacing);
            label.setBackground(background);
            label.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is looked up at click time because earlier deletions shift
                    // positions. With equal tags, the first equal entry is the one removed.
                    int position = tags.indexOf(tag);
                    tags.remove(position);
                    refresh();
                    if (deleteListener != null) deleteListener.onTagDelete(tag, position);
                }
            });
            addView(label);
        }
    }

    /** Places the labels left to right in rows; returns the height they take. */
    private int flow(int width, boolean layout) {
        int x = 0, y = 0, rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            // The x > 0 test puts a label wider than the row on a row of its own. Example with
            // width 100, spacing 6 and widths 40, 50, 30: the first two labels land at x 0 and 46,
            // and x becomes 102. Since 102 + 30 > 100, the third starts a new row at y = first row
            // height + 6.
            if (x > 0 && x + w > width) {
                x = 0;
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            if (layout) {
                child.layout(getPaddingLeft() + x, getPaddingTop() + y, getPaddingLeft() + x + w, getPaddingTop() + y + h);
            }
            x += w + spacing;
            rowHeight = Math.max(rowHeight, h);
        }
        return y + rowHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = flow(width - getPaddingLeft() - getPaddingRight(), false) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        flow(r - l - getPaddingLeft() - getPaddingRight(), true);
    }
}
