// Stand-in for material-drawer's DrawerProfile (navigation drawer widget, not served; the library's names as the code calls them): the drawer's header.
package com.heinrichreimersoftware.material_drawer.structure;

import android.graphics.drawable.Drawable;

public class DrawerProfile {

    /** onClick() for a click on the texts, onAvatarClick() for a click on the avatar. */
    public interface OnProfileClickListener {
        void onClick(DrawerProfile profile);

        void onAvatarClick(DrawerProfile profile);
    }

    private Drawable avatar;
    private Drawable background;
    private String name;
    private String description;
    private OnProfileClickListener onProfileClickListener;

    public DrawerProfile setAvatar(Drawable avatar) {
        this.avatar = avatar;
        return this;
    }

    public DrawerProfile setBackground(Drawable background) {
        this.background = background;
        return this;
    }

    public DrawerProfile setName(String name) {
        this.name = name;
        return this;
    }

    public DrawerProfile setDescription(String description) {
        this.description = description;
        return this;
    }

    public DrawerProfile setOnProfileClickListener(OnProfileClickListener listener) {
        this.onProfileClickListener = listener;
        return this;
    }

    public Drawable getAvatar() {
        return avatar;
    }

    public Drawable getBackground() {
        return background;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public OnProfileClickListener getOnProfileClickListener() {
        return onProfileClickListener;
    }
}
