// Stand-in for material-drawer's DrawerHeaderItem (navigation drawer widget, not served; the library's names as the code calls them): a separating line.
package com.heinrichreimersoftware.material_drawer.structure;

public class DrawerHeaderItem extends DrawerItem {

    public DrawerHeaderItem() {
        super(null);
    }

    @Override
    public boolean isHeader() {
        return true;
    }
}
