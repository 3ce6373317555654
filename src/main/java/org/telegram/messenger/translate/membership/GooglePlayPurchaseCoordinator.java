/*
 * Buys a subscription through PlayBillingHelper, has the server verify the purchase, then
 * acknowledges it and stores the returned end date in MembershipPrefs. The steps run in that order
 * on the calling thread. A failure in purchase or verification propagates as an exception, while
 * acknowledge and the final status refresh may fail without affecting the result.
 */
package org.telegram.messenger.translate.membership;

import android.app.Activity;

import com.android.billingclient.api.Purchase;

import org.json.JSONObject;

/**
 * Google Play 内购共用流程：launch → 服务端 verify → 本地写入。
 * 校验失败抛 IllegalStateException。
 */
public abstract class GooglePlayPurchaseCoordinator {

    public static JSONObject purchaseAndVerify(Activity activity,
                                               MembershipPrefs prefs,
                                               PlayBillingHelper billing,
                                               String productId) throws Exception {
        if (prefs == null || !prefs.isLoggedIn()) {
            throw new IllegalStateException("not logged in");
        }
        Purchase purchase = billing.launchSubscriptionPurchase(activity, productId);
        JSONObject data = MembershipApi.verifyGooglePlayPurchase(
                purchase.getPurchaseToken(),
                productId,
                purchase.getOrderId(),
                activity.getPackageName()
        );
        // A null response or success other than true throws with the server's message, or "verify
        // failed"; the purchase is then not acknowledged here.
        if (data == null || !data.optBoolean("success", false)) {
            String msg = data != null ? data.optString("message", "verify failed") : "verify failed";
            throw new IllegalStateException(msg);
        }
        try {
            billing.acknowledge(purchase);
        } catch (Exception ignore) {
        }
        // With is_voice false the date goes to the main subscription only; with is_voice true it
        // goes to voice only when subscription_type starts with voice_, otherwise to both. No end
        // date leaves prefs untouched.
        String expiredAt = data.optString("subscription_end_at", null);
        if (expiredAt != null && !expiredAt.trim().isEmpty()) {
            String subscriptionType = data.optString("subscription_type", "");
            if (!data.optBoolean("is_voice", false) || !subscriptionType.startsWith("voice_")) {
                prefs.setSubscriptionEndDate(expiredAt);
                prefs.setSubscriptionValid(true);
            }
            if (data.optBoolean("is_voice", false)) {
                prefs.setVoiceSubscriptionEndDate(expiredAt);
                prefs.setVoiceSubscriptionValid(true);
            }
        }
        try {
            // The returned status is ignored, and a failure here does not fail the purchase.
            MembershipApi.getUserStatus();
        } catch (Exception ignore) {
        }
        return data;
    }
}
