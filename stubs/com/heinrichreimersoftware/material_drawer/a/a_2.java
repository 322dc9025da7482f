// Stand-in for material-drawer's DrawerDividerItem (navigation drawer widget, not served; obfuscated name kept as the code calls it): a separating line.
package com.heinrichreimersoftware.material_drawer.a;

public class a_2 extends b_2 {

    public a_2() {
        super(null);
    }

    @Override
    public boolean m() {
        return true;
    }
}
