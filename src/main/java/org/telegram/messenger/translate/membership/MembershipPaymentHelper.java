/*
 * Runs an Alipay purchase from order creation to local activation, and gives the membership
 * screens plan parsing, filtering and seat-scaled prices. payWithAlipay creates an order through
 * MembershipApi and hands it to AlipayWebPayHelper (HTML form) or AlipayHelper (app SDK). It then
 * polls the order query endpoint in waitForServerPaid, writes a paid response into MembershipPrefs
 * through applyQueryOrder, re-syncs membership status, and reports through ProgressCallback. The
 * polling and retries wait with Thread.sleep on the calling thread, while every callback is posted
 * through AndroidUtilities.runOnUIThread.
 */
package org.telegram.messenger.translate.membership;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;

/**
 * Shared alipay flow for renew & checkout:
 * pre-order → Alipay app or web pay → poll /query-order → refresh local state → activated.
 */
public abstract class MembershipPaymentHelper {
    /**
     * Delays in ms before each order query, where index 0 queries at once; this renew schedule
     * makes 15 attempts over 30 s of total waiting.
     */
    private static final long[] POLL_DELAYS_RENEW_MS = {0, 500, 800, 1200, 1500, 2000, 2000, 2000, 2500, 2500, 3000, 3000, 3000, 3000, 3000};
    /**
     * Shorter schedule chosen when longWaitOnMainThread is true: 10 attempts over 16.5 s of total
     * waiting.
     */
    private static final long[] POLL_DELAYS_CHECKOUT_MS = {0, 500, 800, 1200, 1500, 2000, 2000, 2500, 3000, 3000};

    /**
     * onConfirming fires with false when polling starts and with true at the fifth query attempt;
     * each exit from payWithAlipay ends with one onFinished.
     */
    public interface ProgressCallback {
        /** Called on UI thread while waiting for the server to confirm payment. */
        void onConfirming(boolean longWait);

        /** Called on UI thread when flow ends. */
        void onFinished(boolean activated, String message);
    }

    /**
     * Read-only view of one plan row; a missing key takes a default, and several defaults depend
     * on whether the id is 1, 2 or 3.
     */
    public static final class PlanItem {
        public final int id;
        public final String name;
        public final String priceText;
        public final boolean isActive;
        public final boolean isPremium;
        public final boolean includesVoice;
        public final boolean isVoice;
        public final boolean supportsAlipay;
        public final boolean supportsGooglePlay;
        public final String googleProductIdMonthly;
        public final String googleProductIdYearly;
        public final boolean seatPricing;
        public final String wechatQrUrl;
        public final String monthlyPrice;
        public final String yearlyPrice;
        public final String monthlyPriceText;
        public final String yearlyPriceText;
        public final int yearlySavePercent;

        public PlanItem(JSONObject row) {
            this.id = row.optInt("id", 0);
            this.name = row.optString("name", LocaleController.getString(R.string.LingoPlan));
            // optString without a fallback gives "" for a missing key, so this takes the first
            // non-blank of the three keys, trimmed, or "" when all are blank.
            this.priceText = firstNonEmpty(row.optString("price_text"), row.optString("monthly_price_text"), row.optString("price"));
            this.isActive = row.optBoolean("is_active", true);
            // Plan id 3 and any name containing the marker text count as premium even when
            // is_premium is false.
            this.isPremium = row.optBoolean("is_premium", false)
                    || this.id == 3
                    || (this.name != null && this.name.contains("尊享"));
            // Premium forces includesVoice to true and, on the next assignment, isVoice to false.
            this.includesVoice = row.optBoolean("includes_voice", false) || this.isPremium;
            // Premium includes voice quota: must not behave like standalone "语音续费".
            this.isVoice = row.optBoolean("is_voice", false) && !this.isPremium;
            // When supports_alipay is absent, only ids 1 to 3 default to true.
            this.supportsAlipay = row.optBoolean("supports_alipay", this.id == 1 || this.id == 2 || this.id == 3);
            this.supportsGooglePlay = row.optBoolean("supports_google_play", false);
            // A missing key returns the null fallback, and blankToNull also maps whitespace-only
            // values to null.
            this.googleProductIdMonthly = blankToNull(row.optString("google_product_id_monthly", null));
            this.googleProductIdYearly = blankToNull(row.optString("google_product_id_yearly", null));
            this.seatPricing = row.optBoolean("seat_pricing", this.id == 1 || this.id == 2 || this.id == 3);
            this.wechatQrUrl = blankToNull(row.optString("wechat_qr_url", null));
            this.monthlyPrice = blankToNull(row.optString("monthly_price", null));
            this.yearlyPrice = blankToNull(row.optString("yearly_price", null));
            // Falls back to priceText, so monthlyPriceText is never null, though it can be "";
            // yearlyPriceText can be null.
            this.monthlyPriceText = firstNonEmpty(row.optString("monthly_price_text"), this.priceText);
            this.yearlyPriceText = blankToNull(row.optString("yearly_price_text", null));
            this.yearlySavePercent = row.optInt("yearly_save_percent", 0);
        }

        /**
         * True for any non-voice plan with id 1 to 3 even if seat_pricing is explicitly false;
         * otherwise the flag decides.
         */
        public boolean supportsSeatPricing() {
            return seatPricing || ((id == 1 || id == 2 || id == 3) && !isVoice);
        }
    }

    /**
     * Uses a base of 2 seats.
     */
    public static String scaledPriceText(PlanItem plan, String period, int seats) {
        return scaledPriceText(plan, period, seats, 2);
    }

    /** Scale plan price to the seat count (linear base-seat model). */
    public static String scaledPriceText(PlanItem plan, String period, int seats, int baseSeats) {
        // A null plan gives "" rather than a price.
        if (plan == null) {
            return "";
        }
        // Any period other than "yearly" in any case, null included, is priced as monthly.
        boolean yearly = "yearly".equalsIgnoreCase(period);
        // The numeric price field is tried first; if it is missing or not positive, the display
        // text is parsed instead.
        Double unit = parseAmount(yearly ? plan.yearlyPrice : plan.monthlyPrice);
        if (unit == null || unit <= 0) {
            unit = parseAmount(yearly ? firstNonEmpty(plan.yearlyPriceText, plan.priceText) : firstNonEmpty(plan.monthlyPriceText, plan.priceText));
        }
        if (unit == null || unit <= 0) {
            // With no positive amount available, the display text is returned unscaled and without
            // the period suffix logic below.
            return yearly ? firstNonEmpty(plan.yearlyPriceText, plan.priceText) : firstNonEmpty(plan.monthlyPriceText, plan.priceText);
        }
        // Without seat pricing the plan is always priced at baseSeats, so the total equals the
        // unit price. With seat pricing, fewer seats than the base are raised to it: unit 30,
        // seats 5, base 2 gives 30*5/2 = 75 and "¥75/月", while seats 1 gives 30.
        int useSeats = plan.supportsSeatPricing() ? Math.max(baseSeats, seats) : baseSeats;
        double total = unit * useSeats / baseSeats;
        // Rounds to two decimals, e.g. unit 19.9 at 3 seats over base 2 is 29.85.
        total = Math.round(total * 100.0) / 100.0;
        // Totals within 0.001 of a whole number print without decimals. Others print through
        // Double.toString, so 12.5 shows as "¥12.5".
        String amount = Math.abs(total - Math.rint(total)) < 0.001 ? "¥" + (long) Math.rint(total) : "¥" + total;
        return amount + (yearly ? "/年" : "/月");
    }

    /**
     * Strips one leading half-width or full-width yen sign and everything from the first slash, so
     * "¥30/月" parses to 30.0. A slash at index 0 is kept and makes parsing fail, and any
     * unparseable text returns null.
     */
    private static Double parseAmount(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        String s = value.trim();
        if (s.startsWith("¥") || s.startsWith("￥")) {
            s = s.substring(1).trim();
        }
        int slash = s.indexOf('/');
        if (slash > 0) {
            s = s.substring(0, slash).trim();
        }
        try {
            return Double.parseDouble(s);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Keeps the server's order, skips non-object rows, and drops inactive plans and plans with id
     * 0 or below (a missing id defaults to 0); a null array yields an empty list.
     */
    public static List<PlanItem> loadPlans() {
        JSONArray arr = MembershipApi.getPlans();
        List<PlanItem> out = new ArrayList<>();
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject row = arr.optJSONObject(i);
                if (row == null) {
                    continue;
                }
                PlanItem plan = new PlanItem(row);
                if (plan.isActive && plan.id > 0) {
                    out.add(plan);
                }
            }
        }
        return out;
    }

    /** Plans 1–3 that are not voice-only. */
    public static List<PlanItem> filterTextPlans(List<PlanItem> plans) {
        // Keeps the input order; voice-only plans are dropped even when their id is 1 to 3.
        List<PlanItem> out = new ArrayList<>();
        for (PlanItem plan : plans) {
            if (plan.id != 1 && plan.id != 2 && plan.id != 3) {
                continue;
            }
            if (plan.isVoice) {
                continue;
            }
            out.add(plan);
        }
        return out;
    }

    /** Plans that include voice: premium, includes_voice, or id 3. */
    public static List<PlanItem> filterVoicePlans(List<PlanItem> plans) {
        List<PlanItem> out = new ArrayList<>();
        for (PlanItem plan : plans) {
            // Keeps the input order; premium plans pass through both isPremium and includesVoice.
            if (plan.isPremium || plan.includesVoice || plan.id == 3) {
                out.add(plan);
            }
        }
        return out;
    }

    /** Second plan when there are several, else the first; -1 when empty. */
    public static int defaultSelectedPlanId(List<PlanItem> plans) {
        // A null list is handled the same as an empty one.
        if (plans == null || plans.isEmpty()) {
            return -1;
        }
        if (plans.size() > 1) {
            return plans.get(1).id;
        }
        return plans.get(0).id;
    }

    /**
     * Looks in three places in order: the per-user agent URL stored in prefs, the first plan in
     * the given list with a URL, and then a fresh loadPlans call; it returns null when none has
     * one.
     */
    public static String resolveWechatQrUrl(List<PlanItem> plans) {
        String perUser = MembershipPrefs.getInstance().getAgentWechatQrUrl();
        if (perUser != null && !perUser.trim().isEmpty()) {
            return perUser.trim();
        }
        if (plans != null) {
            for (PlanItem plan : plans) {
                if (plan.wechatQrUrl != null && !plan.wechatQrUrl.isEmpty()) {
                    return plan.wechatQrUrl;
                }
            }
        }
        // The reload also runs when plans is null; any failure is only logged, so the method falls
        // through to null.
        try {
            List<PlanItem> reloaded = loadPlans();
            for (PlanItem plan : reloaded) {
                if (plan.wechatQrUrl != null && !plan.wechatQrUrl.isEmpty()) {
                    return plan.wechatQrUrl;
                }
            }
        } catch (Exception e) {
            Log.w("MembershipPayment", "resolveWechatQrUrl reload failed", e);
        }
        return null;
    }

    /**
     * @param billingPeriod pass null to send no billing period.
     */
    public static void payWithAlipay(
            Activity activity,
            int planId,
            Integer quantity,
            String billingPeriod,
            boolean requireVoice,
            boolean longWaitOnMainThread,
            ProgressCallback callback
    ) {
        try {
            // Any exception from here on, including a session error, is turned into an onFinished
            // failure by the catch blocks at the end.
            JSONObject order = MembershipApi.createAlipayOrder(planId, quantity, billingPeriod);
            String orderString = blankToNull(order.optString("order_string", null));
            String payFormHtml = blankToNull(order.optString("pay_form_html", null));
            String payChannel = blankToNull(order.optString("pay_channel", null));
            String returnUrl = blankToNull(order.optString("return_url", null));
            String outTradeNo = blankToNull(order.optString("out_trade_no", null));
            // Web pay is chosen when form HTML is present or the channel is "web". A "web" channel
            // without HTML is then reported as a failed order.
            boolean webPay = payFormHtml != null
                    || (payChannel != null && "web".equalsIgnoreCase(payChannel));

            // Polling needs out_trade_no, so without it the flow stops before any payment UI
            // opens.
            if (TextUtils.isEmpty(outTradeNo)) {
                notifyFinished(callback, false, LocaleController.getString(R.string.LingoCreateOrderFailed));
                return;
            }

            // longWaitOnMainThread picks the shorter schedule and also limits
            // refreshMembershipAfterPay to a single attempt.
            long[] pollDelays = longWaitOnMainThread ? POLL_DELAYS_CHECKOUT_MS : POLL_DELAYS_RENEW_MS;

            if (webPay) {
                if (payFormHtml == null) {
                    notifyFinished(callback, false, LocaleController.getString(R.string.LingoCreateOrderFailed));
                    return;
                }
                // The toast goes through runOnUIThread so it can be requested from whichever
                // thread runs this flow.
                AndroidUtilities.runOnUIThread(() -> Toast.makeText(
                        activity,
                        LocaleController.getString(R.string.LingoAlipayWebHint),
                        Toast.LENGTH_SHORT
                ).show());
                Log.i("MembershipPayment", "Alipay web pay start out_trade_no=" + outTradeNo
                        + " amount=" + order.optString("amount", ""));
                // Nothing is read back from the web page; confirmation comes only from polling,
                // with a null Alipay trade number.
                AlipayWebPayHelper.payWithFormHtml(activity, payFormHtml, returnUrl);
                notifyConfirming(callback, false);
                JSONObject confirmed = waitForServerPaid(outTradeNo, null, pollDelays, callback);
                boolean paid = confirmed != null && confirmed.optBoolean("paid", false);
                if (paid) {
                    applyQueryOrder(confirmed, requireVoice);
                }
                // The refresh runs even when polling never saw paid, with one attempt in that
                // case.
                boolean refreshed = refreshMembershipAfterPay(paid, requireVoice, longWaitOnMainThread);
                // Server time is re-synced only after a sync that completed, bounded by the 2000
                // ms argument.
                if (refreshed) {
                    NetworkTimeService.clearCache();
                    NetworkTimeService.forceSyncServerTime(2000L);
                }
                MembershipPrefs prefs = MembershipPrefs.getInstance();
                // Activation is judged from prefs after the refresh, not from the paid flag, and
                // is checked against the voice or the regular subscription.
                boolean activated = requireVoice
                        ? prefs.hasValidVoiceSubscription()
                        : prefs.hasValidSubscription();
                // A paid order that is not yet valid locally gets the pending message; an order
                // never seen as paid gets the web-not-detected message.
                notifyFinished(callback, activated,
                        activated
                                ? LocaleController.getString(R.string.LingoPaySuccessActivated)
                                : paid
                                ? LocaleController.getString(R.string.LingoPayAcceptedPending)
                                : LocaleController.getString(R.string.LingoAlipayWebNotDetected));
                return;
            }

            if (TextUtils.isEmpty(orderString)) {
                notifyFinished(callback, false, LocaleController.getString(R.string.LingoCreateOrderFailed));
                return;
            }

            // For the app SDK path, a null or empty result map is reported with the no-Alipay
            // failure message.
            Map<String, String> result = AlipayHelper.pay(activity, orderString);
            if (result == null || result.isEmpty()) {
                notifyFinished(callback, false, LocaleController.getString(R.string.LingoPayFailNoAlipay));
                return;
            }

            String resultStatus = result.get("resultStatus");
            if (resultStatus == null) {
                resultStatus = "";
            }
            // A status of 6001 ends as a cancellation without querying the server.
            if ("6001".equals(resultStatus)) {
                notifyFinished(callback, false, LocaleController.getString(R.string.LingoPayCancelled));
                return;
            }

            // Both 9000 and 8000 lead to polling, so the server's paid flag decides the outcome;
            // the trade number parsed from the SDK result goes into every query.
            if ("9000".equals(resultStatus) || "8000".equals(resultStatus)) {
                notifyConfirming(callback, false);
                String tradeNo = AlipayHelper.parseTradeNo(result);
                JSONObject confirmed = waitForServerPaid(outTradeNo, tradeNo, pollDelays, callback);
                boolean paid = confirmed != null && confirmed.optBoolean("paid", false);
                if (paid) {
                    applyQueryOrder(confirmed, requireVoice);
                }

                boolean refreshed = refreshMembershipAfterPay(paid, requireVoice, longWaitOnMainThread);
                if (refreshed) {
                    NetworkTimeService.clearCache();
                    NetworkTimeService.forceSyncServerTime(2000L);
                }

                MembershipPrefs prefs = MembershipPrefs.getInstance();
                boolean activated = requireVoice
                        ? prefs.hasValidVoiceSubscription()
                        : prefs.hasValidSubscription();

                // Unlike the web path, an order never seen as paid here reports the
                // still-confirming message.
                String msg = activated
                        ? LocaleController.getString(R.string.LingoPaySuccessActivated)
                        : paid
                        ? LocaleController.getString(R.string.LingoPayAcceptedPending)
                        : LocaleController.getString(R.string.LingoPayConfirming);
                notifyFinished(callback, activated, msg);
                return;
            }

            // Any other status fails. The memo is appended after a colon when present; otherwise
            // the status is shown in parentheses, e.g. " (4000)".
            String memo = result.get("memo");
            String err = LocaleController.formatString(
                    R.string.LingoPayFailed,
                    memo != null && !memo.isEmpty() ? ": " + memo : " (" + resultStatus + ")"
            );
            notifyFinished(callback, false, err);
        } catch (MembershipApi.SessionInvalidException sessionError) {
            // Session errors can come from order creation or from the refresh; polling swallows
            // its own session errors.
            MembershipSessionCoordinator.handleSessionInvalid(sessionError);
            notifyFinished(
                    callback,
                    false,
                    MembershipSessionCoordinator.messageFor(
                            MembershipSessionCoordinator.reasonFrom(sessionError)));
        } catch (Exception e) {
            Log.e("MembershipPayment", "payWithAlipay failed", e);
            // Other exceptions are mapped by their message alone, with no HTTP code.
            notifyFinished(callback, false, localizePaymentError(e.getMessage(), null));
        }
    }

    /** Re-fetch membership state from the API after payment; returns whether a refresh succeeded. */
    private static boolean refreshMembershipAfterPay(boolean paid, boolean requireVoice, boolean longWaitOnMainThread)
            throws MembershipApi.SessionInvalidException {
        // Without a stored email and token no sync is tried and false is returned, so the caller
        // skips the time resync.
        MembershipPrefs prefs = MembershipPrefs.getInstance();
        if (TextUtils.isEmpty(prefs.getUserEmail()) || TextUtils.isEmpty(prefs.getUserToken())) {
            return false;
        }
        // Retries up to 4 times, 600 ms apart, only for a paid order outside checkout mode, giving
        // the server time to reflect the purchase.
        int attempts = longWaitOnMainThread || !paid ? 1 : 4;
        boolean lastSyncOk = false;
        for (int i = 0; i < attempts; i++) {
            if (i > 0) {
                try {
                    Thread.sleep(600);
                } catch (InterruptedException ie) {
                    // An interrupt restores the flag and stops retrying; the result of earlier
                    // attempts is kept.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            try {
                MembershipStatusSync.refreshIfNeeded(true);
                lastSyncOk = true;
                boolean activated = requireVoice
                        ? prefs.hasValidVoiceSubscription()
                        : prefs.hasValidSubscription();
                // Stops early once the needed subscription is valid in prefs.
                if (activated) {
                    return true;
                }
            } catch (MembershipApi.SessionInvalidException sessionError) {
                // Rethrown so payWithAlipay hands it to MembershipSessionCoordinator; other
                // failures are logged, and the loop moves on to the next attempt.
                throw sessionError;
            } catch (Exception e) {
                FileLog.e(e);
            }
        }
        // True when any sync finished without throwing, even if the subscription is still not
        // valid.
        return lastSyncOk;
    }

    private static JSONObject waitForServerPaid(
            String outTradeNo,
            String alipayTradeNo,
            long[] pollDelays,
            ProgressCallback callback
    ) {
        // Returns the first paid response. Otherwise it returns the last response that came back,
        // unpaid, or null if every query failed.
        JSONObject last = null;
        for (int i = 0; i < pollDelays.length; i++) {
            long delay = pollDelays[i];
            if (delay > 0) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    // An interrupt keeps the interrupt flag and returns whatever was last
                    // received.
                    return last;
                }
            }
            // Index 4 comes after 4000 ms of combined delay in both schedules (500 + 800 + 1200 +
            // 1500), and there the UI is switched to the long-wait state.
            if (i == 4) {
                notifyConfirming(callback, true);
            }
            try {
                last = MembershipApi.queryAlipayOrder(outTradeNo, alipayTradeNo);
                boolean paid = last.optBoolean("paid", false);
                Log.d("MembershipPayment", "query-order attempt=" + (i + 1) + " paid=" + paid
                        + " sync=" + last.optString("sync_status") + " trade_status=" + last.optString("trade_status"));
                if (paid) {
                    return last;
                }
            } catch (MembershipApi.SessionInvalidException sessionError) {
                // A session error stops polling without rethrowing, so payWithAlipay still runs
                // its refresh, where a session error can surface.
                Log.w("MembershipPayment", "query-order unauthorized");
                return last;
            } catch (Exception e) {
                // Other failures are logged and polling continues, and last keeps the previous
                // response.
                Log.w("MembershipPayment", "query-order attempt " + (i + 1) + " failed", e);
            }
        }
        Log.w("MembershipPayment", "query-order gave up out_trade_no=" + outTradeNo + " trade_no=" + alipayTradeNo);
        return last;
    }

    /** Apply membership fields from a /query-order response to local prefs. */
    public static void applyQueryOrder(JSONObject order, boolean requireVoice) {
        // A null order is ignored without touching prefs.
        if (order == null) {
            return;
        }
        MembershipPrefs prefs = MembershipPrefs.getInstance();
        // The user snapshot is applied before the top-level fields, so those fields are written
        // after it.
        JSONObject user = order.optJSONObject("user");
        if (user != null) {
            prefs.applyUserSnapshot(user);
        }
        // The voice path writes only the voice fields and the trial flag, and leaves the regular
        // subscription fields as they are.
        if (requireVoice) {
            prefs.applyVoiceFieldsFromJson(order);
            if (order.has("is_trial_valid") && !order.isNull("is_trial_valid")) {
                prefs.setTrialValid(order.optBoolean("is_trial_valid"));
            }
        } else {
            // Flags are written only when the key is present and not JSON null, so absent keys
            // keep the stored values.
            if (order.has("is_subscription_valid") && !order.isNull("is_subscription_valid")) {
                prefs.setSubscriptionValid(order.optBoolean("is_subscription_valid"));
            }
            if (order.has("is_trial_valid") && !order.isNull("is_trial_valid")) {
                prefs.setTrialValid(order.optBoolean("is_trial_valid"));
            }
            if (order.has("plan_name") && !order.isNull("plan_name")) {
                prefs.setPlanName(order.optString("plan_name", null));
            }
            // End dates are stored trimmed, and only when non-blank.
            String subEnd = order.optString("subscription_end_date", null);
            if (subEnd != null && !subEnd.trim().isEmpty()) {
                prefs.setSubscriptionEndDate(subEnd.trim());
            }
            String trialEnd = order.optString("trial_end_date", null);
            if (trialEnd != null && !trialEnd.trim().isEmpty()) {
                prefs.setTrialEndDate(trialEnd.trim());
            }
            if (order.has("device_limit") && !order.isNull("device_limit")) {
                int limit = order.optInt("device_limit", 0);
                // A device limit below 2, such as 0 or 1, is ignored.
                if (limit >= 2) {
                    prefs.setDeviceLimit(limit);
                }
            }
        }
        // Runs on both paths after all fields are written.
        prefs.reconcileValidityWithEndDates();
    }

    public static String localizePaymentError(String raw, Integer httpCode) {
        // Cases are checked in order: invalid session (by text or HTTP 401), not configured
        // (case-insensitive English or the Chinese marker), missing SDK, then the raw text. The
        // "(code) " prefix is added in every case, so an empty message with code 500 becomes
        // "(500) " plus the generic request-failed text.
        String r = raw != null ? raw.trim() : "";
        String prefix = httpCode != null ? "(" + httpCode + ") " : "";
        if (r.contains("Invalid session") || r.contains("登录已失效")
                || (httpCode != null && httpCode == 401)) {
            return prefix + LocaleController.getString(R.string.LingoSessionInvalidRepay);
        }
        if (r.toLowerCase().contains("not configured") || r.contains("未配置")) {
            return prefix + LocaleController.getString(R.string.LingoAlipayNotConfigured);
        }
        if (r.contains("alipay-sdk-python") || r.contains("No module named 'alipay'")) {
            return prefix + LocaleController.getString(R.string.LingoAlipaySdkMissing);
        }
        if (r.isEmpty()) {
            r = LocaleController.getString(R.string.LingoRequestFailed);
        }
        return prefix + r;
    }

    private static void notifyConfirming(ProgressCallback callback, boolean longWait) {
        // A null callback is skipped silently; otherwise the call is posted through runOnUIThread.
        if (callback == null) {
            return;
        }
        AndroidUtilities.runOnUIThread(() -> callback.onConfirming(longWait));
    }

    private static void notifyFinished(ProgressCallback callback, boolean ok, String message) {
        // Same as notifyConfirming: a null callback is skipped, and delivery goes through
        // runOnUIThread.
        if (callback == null) {
            return;
        }
        AndroidUtilities.runOnUIThread(() -> callback.onFinished(ok, message));
    }

    /**
     * Returns the first non-blank value trimmed, or "" when there is none; it never returns null.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String v : values) {
            if (v != null && !v.trim().isEmpty()) {
                return v.trim();
            }
        }
        return "";
    }

    /**
     * Trims the value; a whitespace-only string becomes null.
     */
    private static String blankToNull(String v) {
        if (v == null) {
            return null;
        }
        String t = v.trim();
        return t.isEmpty() ? null : t;
    }
}
