// Stand-in for the maker's in-app billing helper: one owned purchase.
package com.zdn35.billing.util;

public class Purchase {
    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
