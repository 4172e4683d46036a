/* Stand-in for Google Play Billing's SkuDetailsParams: the product IDs and the type to query. */
package com.android.billingclient.api;

import java.util.List;

/**
 * build() checks nothing, so an unset type or list stays null, whereas Play Billing's builder
 * throws.
 */
public class SkuDetailsParams {
    private List<String> skusList;
    private String type;

    public static Builder newBuilder() {
        return new Builder();
    }

    List<String> getSkusList() {
        return skusList;
    }

    String getType() {
        return type;
    }

    public static final class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skusList) {
            params.skusList = skusList;
            return this;
        }

        public Builder setType(String type) {
            params.type = type;
            return this;
        }

        public SkuDetailsParams build() {
            return params;
        }
    }
}
