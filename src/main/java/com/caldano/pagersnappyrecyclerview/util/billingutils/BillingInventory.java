/*
 * Builds one Purchase per owned SKU at construction and answers lookups from that map, which never
 * changes afterwards. getPurchase returns null for a SKU not owned.
 */
package com.caldano.pagersnappyrecyclerview.util.billingutils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** The products the user owns, by SKU. */
public class BillingInventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    BillingInventory(Set<String> ownedSkus) {
        for (String sku : ownedSkus) purchases.put(sku, new Purchase(sku));
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
