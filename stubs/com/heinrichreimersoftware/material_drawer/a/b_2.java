// Stand-in for material-drawer's DrawerItem (navigation drawer widget, not served; obfuscated names kept as the code calls them): one drawer entry.
package com.heinrichreimersoftware.material_drawer.a;

import android.graphics.drawable.Drawable;

public class b_2 {

    /** OnItemClickListener */
    public interface a_2 {
        void a(b_2 item, int position);
    }

    private final String tag;
    private Drawable image;
    private String textPrimary;
    private boolean selected;
    private a_2 onItemClickListener;

    public b_2(String tag) {
        this.tag = tag;
    }

    /** setImage(Drawable) */
    public b_2 a(Drawable image) {
        this.image = image;
        return this;
    }

    /** setTextPrimary(String) */
    public b_2 a(String textPrimary) {
        this.textPrimary = textPrimary;
        return this;
    }

    /** setOnItemClickListener(OnItemClickListener) */
    public b_2 a(a_2 listener) {
        this.onItemClickListener = listener;
        return this;
    }

    /** setSelected(boolean) */
    public b_2 b(boolean selected) {
        this.selected = selected;
        return this;
    }

    /** getTag(): the section this entry opens */
    public String l() {
        return tag;
    }

    /** isDivider(): a divider takes no clicks */
    public boolean m() {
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

    public a_2 getOnItemClickListener() {
        return onItemClickListener;
    }
}
