// Plain stand-in for com.android.billingclient.api.PurchasesUpdatedListener of Google Play
// Billing 8.
package com.android.billingclient.api;

import androidx.annotation.Nullable;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases);
}
