// Plain stand-in for com.android.billingclient.api.Purchase of Google Play Billing 8. The
// stand-in BillingClient never produces one: nothing is ever paid for here.
package com.android.billingclient.api;

public final class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;

        private PurchaseState() {
        }
    }

    private final int purchaseState;
    private final String purchaseToken;
    private final String orderId;
    private final boolean acknowledged;

    Purchase(int purchaseState, String purchaseToken, String orderId, boolean acknowledged) {
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
        this.acknowledged = acknowledged;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
