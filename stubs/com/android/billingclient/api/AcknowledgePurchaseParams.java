// Plain stand-in for com.android.billingclient.api.AcknowledgePurchaseParams of Google Play
// Billing 8: the purchase token to acknowledge.
package com.android.billingclient.api;

/**
 * Carries the builder's token to acknowledgePurchase; getPurchaseToken is package-private here,
 * while the library exposes it publicly.
 */
public final class AcknowledgePurchaseParams {

    public static final class Builder {
        private String purchaseToken;

        private Builder() {
        }

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams(purchaseToken);
        }
    }

    private final String purchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String getPurchaseToken() {
        return purchaseToken;
    }
}
