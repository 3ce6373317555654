// Plain stand-in for com.android.billingclient.api.PendingPurchasesParams of Google Play
// Billing 8. The stand-in client takes no payments, so the setting changes nothing.
package com.android.billingclient.api;

public final class PendingPurchasesParams {

    public static final class Builder {
        private boolean oneTimeProducts;

        private Builder() {
        }

        public Builder enableOneTimeProducts() {
            this.oneTimeProducts = true;
            return this;
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams(oneTimeProducts);
        }
    }

    private final boolean oneTimeProducts;

    private PendingPurchasesParams(boolean oneTimeProducts) {
        this.oneTimeProducts = oneTimeProducts;
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
