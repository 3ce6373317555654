// Plain stand-in for com.android.billingclient.api.BillingClient of Google Play Billing 8.
// Play Billing cannot be reached here, so this client never takes a payment: it connects,
// answers product details with one offer, and every purchase flow ends as USER_CANCELED.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BillingClient {

    /** Response codes compared with {@link BillingResult#getResponseCode()}. */
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;

        private BillingResponseCode() {
        }
    }

    /** Product types of {@link QueryProductDetailsParams.Product}. */
    public static final class ProductType {
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /** The price every offer of this stand-in shows. */
    static final String FORMATTED_PRICE = "$4.99";
    /** Not one of the public codes: answered when a purchase token is acknowledged. */
    private static final int ITEM_NOT_OWNED = 8;

    // Callbacks that the library delivers asynchronously come on this background thread, in
    // order, so a caller that waits on a latch is released without the main looper running.
    private static final ExecutorService CALLBACKS = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "billing-standin");
        t.setDaemon(true);
        return t;
    });

    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        CALLBACKS.execute(() -> stateListener.onBillingSetupFinished(
                new BillingResult(BillingResponseCode.OK, "")));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        List<UnfetchedProduct> unfetched = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProducts()) {
            String id = product.getProductId();
            if (id == null || id.trim().isEmpty()) {
                // 2 = invalid product id format.
                unfetched.add(new UnfetchedProduct(id, 2));
            } else {
                details.add(new ProductDetails(id, Collections.singletonList(
                        new ProductDetails.SubscriptionOfferDetails("standin-offer-" + id,
                                new ProductDetails.PricingPhases(Collections.singletonList(
                                        new ProductDetails.PricingPhase(FORMATTED_PRICE)))))));
            }
        }
        QueryProductDetailsResult result = new QueryProductDetailsResult(details, unfetched);
        CALLBACKS.execute(() -> responseListener.onProductDetailsResponse(
                new BillingResult(BillingResponseCode.OK, ""), result));
    }

    /**
     * The flow "launches", then ends without payment: the listener gets USER_CANCELED and a null
     * purchase list, posted after this method has returned OK.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        PurchasesUpdatedListener l = listener;
        if (l != null) {
            CALLBACKS.execute(() -> l.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.USER_CANCELED,
                            "Purchase not completed (billing stand-in takes no payment)"),
                    null));
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /** Nothing is ever purchased here, so no token is owned and acknowledging fails. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener responseListener) {
        CALLBACKS.execute(() -> responseListener.onAcknowledgePurchaseResponse(
                new BillingResult(ITEM_NOT_OWNED, "Item not owned: " + params.getPurchaseToken())));
    }

    public void endConnection() {
        ready = false;
    }
}
