// Stand-in for material-drawer's DrawerItem (navigation drawer widget, not served; the library's names as the code calls them): one drawer entry.
package com.heinrichreimersoftware.material_drawer.structure;

import android.graphics.drawable.Drawable;

public class DrawerItem {

    public interface OnItemClickListener {
        void onClick(DrawerItem item, int position);
    }

    private final String tag;
    private Drawable image;
    private String textPrimary;
    private boolean selected;
    private OnItemClickListener onItemClickListener;

    public DrawerItem(String tag) {
        this.tag = tag;
    }

    public DrawerItem setImage(Drawable image) {
        this.image = image;
        return this;
    }

    public DrawerItem setTextPrimary(String textPrimary) {
        this.textPrimary = textPrimary;
        return this;
    }

    public DrawerItem setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
        return this;
    }

    public DrawerItem setSelected(boolean selected) {
        this.selected = selected;
        return this;
    }

    /** The section this entry opens. */
    public String getTag() {
        return tag;
    }

    /** A header (the separating line) takes no clicks. */
    public boolean isHeader() {
        return false;
    }

    public Drawable getImage() {
        return image;
    }

    public String getTextPrimary() {
        return textPrimary;
    }

    public boolean isSelected() {
        return selected;
    }

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }
}
