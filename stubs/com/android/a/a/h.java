// Stand-in for the in-app billing sample's Purchase (Play billing helper, not served; obfuscated name kept as the code calls it): one owned item.
package com.android.a.a;

public class h {

    private final String itemType;
    private final String sku;

    /**
     * The sku is given directly here; the real class reads it from the purchase JSON.
     */
    public h(String itemType, String sku) {
        this.itemType = itemType;
        this.sku = sku;
    }

    /** getSku() */
    public String b() {
        return sku;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + sku;
    }
}
