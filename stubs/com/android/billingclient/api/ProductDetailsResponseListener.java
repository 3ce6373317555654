// Plain stand-in for com.android.billingclient.api.ProductDetailsResponseListener of Google Play
// Billing 8 (the callback taking a QueryProductDetailsResult).
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult,
                                  QueryProductDetailsResult productDetailsResult);
}
