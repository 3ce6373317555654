// Plain stand-in for com.android.billingclient.api.BillingClientStateListener of Google Play
// Billing 8.
package com.android.billingclient.api;

import androidx.annotation.NonNull;

public interface BillingClientStateListener {
    void onBillingSetupFinished(@NonNull BillingResult billingResult);

    void onBillingServiceDisconnected();
}
