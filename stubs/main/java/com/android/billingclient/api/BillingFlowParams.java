package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing Library's purchase-flow parameters (1.x API).
 */
public class BillingFlowParams {
    /**
     * Unlike the library's class, this one has no getters, so nothing reads these fields.
     */
    private String sku, skuType, oldSku;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSku(String sku) {
            params.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            params.skuType = type;
            return this;
        }

        public Builder setOldSku(String oldSku) {
            params.oldSku = oldSku;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
