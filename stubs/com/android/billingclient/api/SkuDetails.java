/* Stand-in for Google Play Billing's SkuDetails: one product of the stand-in store's catalog. */
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String price;
    private final String priceCurrencyCode;
    private final String title;
    private final String description;

    /**
     * This takes the fields one by one, whereas Play Billing builds a SkuDetails from the
     * product's JSON.
     */
    SkuDetails(String sku, String price, String priceCurrencyCode, String title, String description) {
        this.sku = sku;
        this.price = price;
        this.priceCurrencyCode = priceCurrencyCode;
        this.title = title;
        this.description = description;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
