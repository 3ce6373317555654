// Plain stand-in for com.android.billingclient.api.AcknowledgePurchaseResponseListener of Google
// Play Billing 8.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
