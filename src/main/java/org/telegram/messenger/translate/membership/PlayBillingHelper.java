/*
 * Wraps the callback-based Google Play BillingClient in blocking methods. Each method posts its
 * BillingClient call through AndroidUtilities.runOnUIThread and waits on a CountDownLatch until
 * the callback fires. ensureConnected starts the connection when the client is not ready.
 * querySubscriptionDetails loads one subscription's ProductDetails. launchSubscriptionPurchase
 * chains both, opens the purchase flow, then waits for onPurchasesUpdated to fill the
 * PurchaseWaiter it has published. acknowledge confirms a returned purchase. The helper is itself
 * the client's purchases listener, so purchase updates that arrive with no waiter pending are
 * dropped.
 */
package org.telegram.messenger.translate.membership;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.UnfetchedProduct;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.telegram.messenger.AndroidUtilities;

/**
 * Encapsulates the blocking {@link com.android.billingclient.api.BillingFlowParams} flow.
 * BillingClient requests are posted to the main thread.
 */
public final class PlayBillingHelper implements PurchasesUpdatedListener {

  /**
   * Signals that the user closed the purchase flow, so callers can tell a cancel apart from a
   * billing failure.
   */
  public static final class PurchaseCancelledException extends Exception {

    public PurchaseCancelledException() {
      super("USER_CANCELED");
    }
  }

  /**
   * Created once per purchase attempt. onPurchasesUpdated sets exactly one of result or error
   * before counting down the latch. The completed flag stops a second delivery from overwriting
   * them.
   */
  private static final class PurchaseWaiter {

    final CountDownLatch latch = new CountDownLatch(1);
    final AtomicReference<Purchase> result = new AtomicReference<>();
    final AtomicReference<Exception> error = new AtomicReference<>();
    volatile boolean completed;
  }

  private final Context appContext;
  private final BillingClient billingClient;
  /**
   * Serialises launchSubscriptionPurchase, so at most one waiter is pending at a time. It is held
   * for the whole flow, including the wait of up to five minutes.
   */
  private final Object purchaseLock = new Object();
  // Guards handing the pending waiter to onPurchasesUpdated; separate from purchaseLock,
  // which stays held while a purchase is waiting for its result.
  private final Object waiterLock = new Object();
  /**
   * Written by the purchasing thread and taken by the listener callback. It is volatile so each
   * side sees the other's write.
   */
  private volatile PurchaseWaiter purchaseWaiter;

  public PlayBillingHelper(@NonNull Context context) {
    // Keeps the application context, not the caller's context, so the client does not hold on to
    // an Activity.
    this.appContext = context.getApplicationContext();
    this.billingClient = BillingClient.newBuilder(appContext)
      .setListener(this)
      .enablePendingPurchases(
        PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
      .enableAutoServiceReconnection()
      .build();
  }

  @Override
  public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
    PurchaseWaiter waiter;
    // Taking and clearing the waiter under waiterLock means only one callback can claim it. Later
    // updates see null and return without effect.
    synchronized (waiterLock) {
      waiter = purchaseWaiter;
      purchaseWaiter = null;
    }
    if (waiter == null || waiter.completed) {
      return;
    }
    waiter.completed = true;

    // Picks the first entry in PURCHASED state. A list that holds only pending purchases ends in
    // the "No purchased item" error.
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
      Purchase chosen = null;
      if (purchases != null) {
        for (Purchase p : purchases) {
          if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            chosen = p;
            break;
          }
        }
      }
      if (chosen != null) {
        waiter.result.set(chosen);
      } else {
        waiter.error.set(new IllegalStateException("No purchased item"));
      }
    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
      waiter.error.set(new PurchaseCancelledException());
    } else {
      waiter.error.set(new IllegalStateException(
        "Billing error " + billingResult.getResponseCode() + ": " + billingResult.getDebugMessage()));
    }
    // Counted down only after result or error is set, so the awaiting thread reads a settled
    // outcome.
    waiter.latch.countDown();
  }

  public boolean ensureConnected() throws InterruptedException {
    if (billingClient.isReady()) {
      return true;
    }
    CountDownLatch latch = new CountDownLatch(1);
    AtomicReference<Boolean> ok = new AtomicReference<>(false);
    // onBillingServiceDisconnected only logs. Only onBillingSetupFinished releases the latch and
    // sets the success flag.
    AndroidUtilities.runOnUIThread(() -> billingClient.startConnection(
      new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
          ok.set(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);
          latch.countDown();
        }

        @Override
        public void onBillingServiceDisconnected() {
          Log.w("PlayBillingHelper", "billing service disconnected");
        }
      }));
    // The await result is ignored. If setup does not finish within 30 s, ok is still false and the
    // method returns false.
    latch.await(30, TimeUnit.SECONDS);
    return Boolean.TRUE.equals(ok.get());
  }

  public ProductDetails querySubscriptionDetails(@NonNull String productId) throws Exception {
    if (!ensureConnected()) {
      throw new IllegalStateException("Billing client not connected");
    }
    CountDownLatch latch = new CountDownLatch(1);
    AtomicReference<ProductDetails> productDetailsRef = new AtomicReference<>();
    AtomicReference<Exception> errorRef = new AtomicReference<>();
    QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
      .setProductList(Collections.singletonList(
        QueryProductDetailsParams.Product.newBuilder()
          .setProductId(productId)
          .setProductType(BillingClient.ProductType.SUBS)
          .build()))
      .build();
    // The callback releases the latch on each of its exit paths: an error code, an empty list, or
    // success.
    AndroidUtilities.runOnUIThread(() -> billingClient.queryProductDetailsAsync(params,
      (billingResult, productDetailsResult) -> {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
          errorRef.set(new IllegalStateException(
            "queryProductDetails code=" + billingResult.getResponseCode() + " " + billingResult.getDebugMessage()));
          latch.countDown();
          return;
        }
        List<ProductDetails> list = productDetailsResult.getProductDetailsList();
        // When nothing came back, the code looks for an unfetched entry matching productId, else
        // uses the first one, and turns its status code into reason text. Codes other than the
        // three handled are reported as numbers. "not found" is used when no unfetched entry
        // exists.
        if (list == null || list.isEmpty()) {
          List<UnfetchedProduct> unfetched = productDetailsResult.getUnfetchedProductList();
          UnfetchedProduct match = null;
          if (unfetched != null) {
            for (UnfetchedProduct item : unfetched) {
              if (productId.equals(item.getProductId())) {
                match = item;
                break;
              }
            }
            if (match == null && !unfetched.isEmpty()) {
              match = unfetched.get(0);
            }
          }
          String reason;
          if (match != null) {
            int status = match.getStatusCode();
            if (status == 3) {
              reason = "PRODUCT_NOT_FOUND";
            } else if (status == 4) {
              reason = "NO_ELIGIBLE_OFFER";
            } else if (status == 2) {
              reason = "INVALID_PRODUCT_ID_FORMAT";
            } else {
              reason = "unfetched status=" + status;
            }
          } else {
            reason = "not found";
          }
          errorRef.set(new IllegalStateException("Product not found: " + productId + " (" + reason + ")"));
          latch.countDown();
          return;
        }
        // Only one product was requested, so the first entry is the result.
        productDetailsRef.set(list.get(0));
        latch.countDown();
      }));
    if (!latch.await(30, TimeUnit.SECONDS)) {
      throw new IllegalStateException("queryProductDetails timeout");
    }
    // A callback error is thrown as it is. It takes precedence over the null-details check below.
    if (errorRef.get() != null) {
      throw errorRef.get();
    }
    ProductDetails details = productDetailsRef.get();
    if (details == null) {
      throw new IllegalStateException("Product not found: " + productId);
    }
    return details;
  }

  @Nullable
  public static String formattedPrice(@Nullable ProductDetails details) {
    // Reads the first offer's first pricing phase. Null is returned if the offer list, the phases
    // or the phase list is missing or empty.
    if (details == null || details.getSubscriptionOfferDetails() == null
      || details.getSubscriptionOfferDetails().isEmpty()) {
      return null;
    }
    ProductDetails.SubscriptionOfferDetails offer = details.getSubscriptionOfferDetails().get(0);
    if (offer.getPricingPhases() == null || offer.getPricingPhases().getPricingPhaseList() == null
      || offer.getPricingPhases().getPricingPhaseList().isEmpty()) {
      return null;
    }
    ProductDetails.PricingPhase phase = offer.getPricingPhases().getPricingPhaseList().get(0);
    return phase.getFormattedPrice();
  }

  @NonNull
  public Purchase launchSubscriptionPurchase(
    @NonNull Activity activity,
    @NonNull String productId) throws Exception {
    // Calls made while another flow is running block here until it finishes.
    synchronized (purchaseLock) {
      if (!ensureConnected()) {
        throw new IllegalStateException("Billing client not connected");
      }
      // querySubscriptionDetails calls ensureConnected again; that returns at once when the client
      // is ready.
      ProductDetails productDetails = querySubscriptionDetails(productId);
      if (productDetails.getSubscriptionOfferDetails() == null
        || productDetails.getSubscriptionOfferDetails().isEmpty()) {
        throw new IllegalStateException("No offer for: " + productId);
      }
      // Only the first offer's token is used.
      ProductDetails.SubscriptionOfferDetails offer = productDetails.getSubscriptionOfferDetails().get(0);
      String offerToken = offer.getOfferToken();

      PurchaseWaiter waiter = new PurchaseWaiter();
      // The waiter is published before the flow launches, so a callback that arrives quickly still
      // finds it.
      purchaseWaiter = waiter;

      BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
        .setProductDetailsParamsList(Collections.singletonList(
          BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(productDetails)
            .setOfferToken(offerToken)
            .build()))
        .build();

      CountDownLatch launchLatch = new CountDownLatch(1);
      AtomicReference<BillingResult> launchResult = new AtomicReference<>();
      AndroidUtilities.runOnUIThread(() -> {
        BillingResult br = billingClient.launchBillingFlow(activity, billingFlowParams);
        launchResult.set(br);
        launchLatch.countDown();
      });
      // If the posted launch has not run within 10 s, launchResult stays null and the error
      // reports code -1.
      launchLatch.await(10, TimeUnit.SECONDS);
      BillingResult br = launchResult.get();
      if (br == null || br.getResponseCode() != BillingClient.BillingResponseCode.OK) {
        purchaseWaiter = null;
        throw new IllegalStateException("launchBillingFlow " + (br != null ? br.getResponseCode() : -1) + ": "
          + (br != null ? br.getDebugMessage() : "null"));
      }

      // Gives the user up to five minutes to finish. On timeout the waiter is unpublished, so a
      // late callback is ignored.
      if (!waiter.latch.await(5, TimeUnit.MINUTES)) {
        purchaseWaiter = null;
        throw new IllegalStateException("Purchase timeout");
      }
      // Rethrows the stored error: PurchaseCancelledException, "No purchased item", or a billing
      // error with its code.
      if (waiter.error.get() != null) {
        throw waiter.error.get();
      }
      Purchase p = waiter.result.get();
      if (p == null) {
        throw new IllegalStateException("Purchase missing");
      }
      return p;
    }
  }

  public boolean acknowledge(@NonNull Purchase purchase) throws InterruptedException {
    // An already acknowledged purchase returns true without connecting.
    if (purchase.isAcknowledged()) {
      return true;
    }
    if (!ensureConnected()) {
      return false;
    }
    CountDownLatch latch = new CountDownLatch(1);
    AtomicReference<Boolean> ok = new AtomicReference<>(false);
    AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
      .setPurchaseToken(purchase.getPurchaseToken())
      .build();
    AndroidUtilities.runOnUIThread(() -> billingClient.acknowledgePurchase(params, billingResult -> {
      ok.set(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);
      latch.countDown();
    }));
    // A callback that does not arrive within 30 s leaves ok false, so the method returns false.
    latch.await(30, TimeUnit.SECONDS);
    return Boolean.TRUE.equals(ok.get());
  }

  public void endConnection() {
    try {
      // Any exception from endConnection is swallowed, so this method never throws.
      billingClient.endConnection();
    } catch (Exception e) {
      // ignore
    }
  }
}
