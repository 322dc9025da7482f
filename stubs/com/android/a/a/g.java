// Stand-in for the in-app billing sample's Inventory (Play billing helper, not served; obfuscated name kept as the code calls it): the items owned.
package com.android.a.a;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class g {

    // Without a store nothing is ever bought: only a test's own ownForTest call fills this.
    static final Set<String> OWNED_FOR_TESTS = new LinkedHashSet<>();

    private final Map<String, h> purchases = new HashMap<>();

    g() {
        for (String sku : OWNED_FOR_TESTS) {
            purchases.put(sku, new h("inapp", sku));
        }
    }

    /**
     * For tests only: makes every later inventory hold a purchase of {@code sku} (until it is
     * consumed). The app never calls it, so outside tests the inventory stays empty (unpaid).
     */
    public static void ownForTest(String sku) {
        OWNED_FOR_TESTS.add(sku);
    }

    /** getPurchase(String) */
    public h a(String sku) {
        return purchases.get(sku);
    }

    /** hasPurchase(String) */
    public boolean b(String sku) {
        return purchases.containsKey(sku);
    }
}
