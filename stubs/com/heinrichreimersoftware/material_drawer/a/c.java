// Stand-in for material-drawer's DrawerProfile (navigation drawer widget, not served; obfuscated names kept as the code calls them): the drawer's header.
package com.heinrichreimersoftware.material_drawer.a;

import android.graphics.drawable.Drawable;

public class c {

    /** OnProfileClickListener: a() for a click on the texts, b() for a click on the avatar. */
    public interface a_2 {
        void a(c profile);

        void b(c profile);
    }

    private Drawable avatar;
    private Drawable background;
    private String name;
    private String description;
    private a_2 onProfileClickListener;

    /** setAvatar(Drawable) */
    public c a(Drawable avatar) {
        this.avatar = avatar;
        return this;
    }

    /** setBackground(Drawable) */
    public c b(Drawable background) {
        this.background = background;
        return this;
    }

    /** setName(String) */
    public c a(String name) {
        this.name = name;
        return this;
    }

    /** setDescription(String) */
    public c b(String description) {
        this.description = description;
        return this;
    }

    /** setOnProfileClickListener(OnProfileClickListener) */
    public c a(a_2 listener) {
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

    public a_2 getOnProfileClickListener() {
        return onProfileClickListener;
    }
}
