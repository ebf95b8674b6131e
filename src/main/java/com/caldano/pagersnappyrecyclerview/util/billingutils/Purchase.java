/*
 * Holds only the SKU of a bought product, fixed at construction.
 */
package com.caldano.pagersnappyrecyclerview.util.billingutils;

/** One bought product. */
public class Purchase {
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
