/*
 * Builds a membership purchase dialog in code and loads the offered plans on a background thread.
 * The user picks a plan, a monthly or yearly period and, where allowed, a seat count, then pays
 * through Google Play, Alipay or the other-methods overlay, or forces a status refresh. render()
 * copies the state fields into the views after each change, and each worker thread hands its
 * outcome to the UI thread. A null dialog field means the dialog is closed, so late results are
 * dropped. startBusy sets busy and finished clears it; while it is set, the selection and payment
 * controls ignore taps.
 */
package org.telegram.messenger.translate.membership;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.translate.membership.MembershipPaymentHelper.PlanItem;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/**
 * 续费 / 购买会员弹窗：选择套餐、月付或年付、设备数，经 Google Play 或支付宝（及其他支付方式二维码）付款，
 * 或「我已支付」刷新状态。会员（VOICE 为呼叫翻译会员）生效后执行 onActivated 并关闭。
 */
public final class MembershipRenewDialog {

    /** TEXT: text plans 1–3 and the text membership; VOICE: standalone voice plans and the voice membership. */
    public enum Mode { TEXT, VOICE }

    /**
     * Upper bound for the seat count; setSeats clamps every change into the range 2 to MAX_SEATS.
     */
    private static final int MAX_SEATS = 20;

    private final Activity activity;
    private final Mode mode;
    /** False only for the automatic expiry check: the user cannot close the dialog then. */
    private final boolean cancelable;
    /**
     * Runs after the dialog has closed on a successful activation; may be null.
     */
    private final Runnable onActivated;
    /**
     * Compared against plan ids once the plans load; null means no preselection.
     */
    private final Integer preselectPlanId;
    /**
     * Read once from the stored payment mode. It decides the pay button label, whether other
     * methods are offered, where the price text comes from and whether seats can be chosen.
     */
    private final boolean googlePlay;

    /**
     * Null before show() and again after dismissal; background callbacks check it to learn whether
     * the dialog is still open.
     */
    private Dialog dialog;
    /**
     * Created on first use by billing() and ended in the dismiss listener.
     */
    private PlayBillingHelper billing;
    /**
     * Empty until loadPlans posts its result, then replaced whole on the UI thread.
     */
    private List<PlanItem> plans = new ArrayList<>();
    /**
     * Matched by identity in render; stays null when nothing is offered.
     */
    private PlanItem selected;
    /**
     * Lets render tell the loading state apart from an empty result.
     */
    private boolean loaded;
    private boolean yearly;
    /**
     * Starts at the stored device limit as it is; the 2 to MAX_SEATS clamp applies from the first
     * plus or minus tap.
     */
    private int seats;
    private boolean busy;

    private LinearLayout planList;
    private LinearLayout periodRow;
    private TextView monthlyButton;
    private TextView yearlyButton;
    private LinearLayout seatsRow;
    private TextView seatsText;
    private TextView priceText;
    private TextView statusText;
    private TextView payButton;
    private TextView otherButton;
    private TextView refreshButton;

    public MembershipRenewDialog(Activity activity, Mode mode, boolean cancelable, Runnable onActivated) {
        this(activity, mode, cancelable, onActivated, null);
    }

    /** @param preselectPlanId plan to select first; null or absent selects the default plan. */
    public MembershipRenewDialog(Activity activity, Mode mode, boolean cancelable, Runnable onActivated, Integer preselectPlanId) {
        this.activity = activity;
        // A null mode falls back to TEXT, so later mode checks need no null test.
        this.mode = mode != null ? mode : Mode.TEXT;
        this.cancelable = cancelable;
        this.onActivated = onActivated;
        this.preselectPlanId = preselectPlanId;
        MembershipPrefs prefs = MembershipPrefs.getInstance();
        this.googlePlay = MembershipPaymentMode.useGooglePlay(prefs);
        this.seats = prefs.getDeviceLimit();
    }

    public void show() {
        // A second call while the dialog is open, or a call on a finishing activity, does nothing.
        if (dialog != null || activity == null || activity.isFinishing()) {
            return;
        }
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(16), dp(16), dp(16));
        card.setBackground(Theme.createRoundRectDrawable(dp(14), Theme.getColor(Theme.key_windowBackgroundWhite)));

        TextView title = text(LocaleController.getString(R.string.LingoRenewMembership), 18, Theme.key_windowBackgroundWhiteBlackText);
        title.setTypeface(AndroidUtilities.bold());
        card.addView(title, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0f, 0f, 0f, 12f));

        planList = new LinearLayout(activity);
        planList.setOrientation(LinearLayout.VERTICAL);
        card.addView(planList, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        periodRow = new LinearLayout(activity);
        monthlyButton = button(LocaleController.getString(R.string.LingoMonthly), false);
        yearlyButton = button(LocaleController.getString(R.string.LingoYearly), false);
        monthlyButton.setOnClickListener(v -> setYearly(false));
        yearlyButton.setOnClickListener(v -> setYearly(true));
        // Both toggles share the row equally by weight.
        periodRow.addView(monthlyButton, LayoutHelper.createLinear(0, 40, 1f, 0f, 0f, 8f, 0f));
        periodRow.addView(yearlyButton, LayoutHelper.createLinear(0, 40, 1f));
        card.addView(periodRow, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0f, 4f, 0f, 8f));

        seatsRow = new LinearLayout(activity);
        seatsRow.setGravity(Gravity.CENTER_VERTICAL);
        seatsText = text("", 14, Theme.key_windowBackgroundWhiteBlackText);
        TextView minus = button("\u2212", false);
        TextView plus = button("+", false);
        // The taps pass the raw neighbouring value; setSeats does the clamping and the busy check.
        minus.setOnClickListener(v -> setSeats(seats - 1));
        plus.setOnClickListener(v -> setSeats(seats + 1));
        seatsRow.addView(seatsText, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f));
        seatsRow.addView(minus, LayoutHelper.createLinear(48, 36, 0f, 0f, 8f, 0f));
        seatsRow.addView(plus, LayoutHelper.createLinear(48, 36));
        card.addView(seatsRow, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0f, 0f, 0f, 8f));

        priceText = text("", 20, Theme.key_windowBackgroundWhiteBlueText4);
        priceText.setTypeface(AndroidUtilities.bold());
        card.addView(priceText);
        statusText = text("", 13, Theme.key_windowBackgroundWhiteGrayText2);
        card.addView(statusText, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0f, 4f, 0f, 8f));

        payButton = button(LocaleController.getString(googlePlay ? R.string.LingoGooglePlaySubscribe : R.string.LingoSubscribeNow), true);
        payButton.setOnClickListener(v -> pay());
        card.addView(payButton, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 44, 0f, 0f, 0f, 8f));
        // Google Play users pay in the store only; the QR methods are for the other channel.
        otherButton = button(LocaleController.getString(R.string.LingoOtherPayMethods), false);
        otherButton.setOnClickListener(v -> showOtherMethods());
        otherButton.setVisibility(googlePlay ? View.GONE : View.VISIBLE);
        card.addView(otherButton, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 44, 0f, 0f, 0f, 8f));
        refreshButton = button(LocaleController.getString(R.string.LingoRefreshStatus), false);
        refreshButton.setOnClickListener(v -> refreshStatus());
        card.addView(refreshButton, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 44));
        if (cancelable) {
            TextView cancel = text(LocaleController.getString(R.string.LingoCancel), 14, Theme.key_windowBackgroundWhiteGrayText2);
            cancel.setGravity(Gravity.CENTER);
            cancel.setPadding(0, dp(12), 0, dp(4));
            cancel.setOnClickListener(v -> dismiss());
            card.addView(cancel, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        }

        dialog = new Dialog(activity);
        dialog.setContentView(card);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // The window takes 92% of the screen width, truncated to whole pixels: 1080 px gives
            // 993.
            dialog.getWindow().setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.92f), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Also runs on back or an outside touch; late results of the worker threads see the null
        // field and are dropped.
        final Dialog shown = dialog;
        dialog.setOnDismissListener(d -> {
            // Clears the field and ends billing only when the dialog being dismissed is still the
            // one stored.
            if (dialog == shown) {
                dialog = null;
                if (billing != null) {
                    billing.endConnection();
                    billing = null;
                }
            }
        });
        // render before show gives the loading row and a disabled pay button; loadPlans comes last
        // because its callback drops results while dialog is null.
        render();
        dialog.show();
        loadPlans();
    }

    /** Safe to call when already closed. */
    public void dismiss() {
        // Reads the field once and swallows any Throwable from dismiss; the dismiss listener does
        // the clean-up.
        Dialog d = dialog;
        if (d != null) {
            try {
                d.dismiss();
            } catch (Throwable ignored) {
            }
        }
    }

    private void loadPlans() {
        new Thread(() -> {
            List<PlanItem> offered;
            String error = null;
            try {
                // The list is narrowed to this mode's plans on the worker thread, before it is
                // posted.
                offered = plansForMode(MembershipPaymentHelper.loadPlans());
            } catch (Exception e) {
                offered = new ArrayList<>();
                // On failure the dialog shows no plans and the localized error as its status.
                error = MembershipPaymentHelper.localizePaymentError(e.getMessage(), null);
            }
            final List<PlanItem> result = offered;
            final String message = error;
            AndroidUtilities.runOnUIThread(() -> {
                // A dialog dismissed before loading finished ignores the result.
                if (dialog == null) {
                    return;
                }
                loaded = true;
                plans = result;
                // A preselected plan that is not offered in this mode falls back to the default.
                selected = find(preselectPlanId != null ? preselectPlanId : -1);
                if (selected == null) {
                    // Without a usable preselection the helper's default is looked up; selected
                    // stays null if plans is empty or that id is absent.
                    selected = find(MembershipPaymentHelper.defaultSelectedPlanId(plans));
                }
                status(message);
                // planSelected checks the period, renders and fetches the store price.
                planSelected();
            });
        }, "renew-plans").start();
    }

    /** TEXT: plans 1–3; VOICE: the standalone voice plans (voice-only, not part of a text plan). */
    private List<PlanItem> plansForMode(List<PlanItem> all) {
        if (mode == Mode.TEXT) {
            return MembershipPaymentHelper.filterTextPlans(all);
        }
        List<PlanItem> out = new ArrayList<>();
        for (PlanItem plan : all) {
            // Voice plans that come included with a text plan are left out, so only voice-only
            // ones remain.
            if (plan.isVoice && !plan.includesVoice) {
                out.add(plan);
            }
        }
        return out;
    }

    /**
     * Linear search that returns the first plan with the id, or null.
     */
    private PlanItem find(int planId) {
        for (PlanItem plan : plans) {
            if (plan.id == planId) {
                return plan;
            }
        }
        return null;
    }

    private void planSelected() {
        // A plan switch can drop the yearly option: if yearly was chosen on one plan and the new
        // plan has no yearly price, the period falls back to monthly.
        if (yearly && !hasYearly(selected)) {
            yearly = false;
        }
        render();
        loadPlayPrice();
    }

    private void setYearly(boolean value) {
        // Choosing the current period again does nothing, so the store price is not fetched again.
        if (busy || yearly == value) {
            return;
        }
        yearly = value;
        render();
        loadPlayPrice();
    }

    private void setSeats(int value) {
        if (busy) {
            return;
        }
        // Seats 2 and minus gives 1, which is stored as 2; seats 20 and plus gives 21, which is
        // stored as 20.
        seats = Math.max(2, Math.min(MAX_SEATS, value));
        render();
    }

    private boolean hasYearly(PlanItem plan) {
        if (plan == null) {
            return false;
        }
        // On Google Play a yearly product id decides; otherwise a non-empty value in either yearly
        // price field does.
        return googlePlay ? PlayProductIds.hasYearly(plan) : !TextUtils.isEmpty(plan.yearlyPriceText) || !TextUtils.isEmpty(plan.yearlyPrice);
    }

    /** Seats are bought only through the membership server's orders; a store product has a fixed price. */
    private boolean seatPricing() {
        return !googlePlay && selected != null && selected.supportsSeatPricing();
    }

    private String period() {
        return yearly ? "yearly" : "monthly";
    }

    private void render() {
        // The plan rows are rebuilt on every call, so each row's listener captures its own plan.
        planList.removeAllViews();
        // Shows the loading text before the result arrives, and the no-plans text once an empty
        // list has arrived.
        if (!loaded || plans.isEmpty()) {
            planList.addView(text(LocaleController.getString(loaded ? R.string.LingoNoPlansContact : R.string.LingoLoadingPlans), 14, Theme.key_windowBackgroundWhiteGrayText2));
        }
        for (PlanItem plan : plans) {
            TextView row = text(TextUtils.isEmpty(plan.name) ? LocaleController.getString(R.string.LingoPlan) : plan.name, 15, Theme.key_windowBackgroundWhiteBlackText);
            row.setPadding(dp(12), dp(12), dp(12), dp(12));
            boolean on = plan == selected;
            row.setSelected(on);
            row.setTypeface(on ? AndroidUtilities.bold() : null);
            row.setBackground(Theme.createRoundRectDrawable(dp(10), on
                    ? Theme.multAlpha(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText4), 0.15f)
                    : Theme.getColor(Theme.key_windowBackgroundGray)));
            row.setOnClickListener(v -> {
                // Taps on the selected row, or any tap while busy, are ignored.
                if (!busy && selected != plan) {
                    selected = plan;
                    planSelected();
                }
            });
            planList.addView(row, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0f, 0f, 0f, 8f));
        }
        periodRow.setVisibility(hasYearly(selected) ? View.VISIBLE : View.GONE);
        monthlyButton.setSelected(!yearly);
        yearlyButton.setSelected(yearly);
        String yearlyLabel = LocaleController.getString(R.string.LingoYearly);
        // A positive yearly saving is appended to the label: 15 gives the yearly label followed by
        // -15%.
        yearlyButton.setText(selected != null && selected.yearlySavePercent > 0 ? yearlyLabel + " -" + selected.yearlySavePercent + "%" : yearlyLabel);
        styleToggle(monthlyButton);
        styleToggle(yearlyButton);
        seatsRow.setVisibility(seatPricing() ? View.VISIBLE : View.GONE);
        seatsText.setText(LocaleController.formatString(R.string.LingoSeats, seats));
        // With Google Play the price text is set by loadPlayPrice, so render leaves it alone.
        if (!googlePlay) {
            // The server price, scaled for the chosen period and seat count.
            priceText.setText(selected != null ? MembershipPaymentHelper.scaledPriceText(selected, period(), seats) : "");
        }
        priceText.setVisibility(selected != null ? View.VISIBLE : View.GONE);
        payButton.setEnabled(!busy && selected != null);
        otherButton.setEnabled(!busy);
        refreshButton.setEnabled(!busy);
        // Dimmed to half opacity whenever it is disabled, either by busy or by having no
        // selection.
        payButton.setAlpha(payButton.isEnabled() ? 1f : 0.5f);
    }

    /** The store's own price of the selected product, shown once known. */
    private void loadPlayPrice() {
        if (!googlePlay || selected == null) {
            return;
        }
        // Clears the previous product's price so it is not shown while the new one loads; a plan
        // with no product id leaves the text blank.
        priceText.setText("");
        final String productId = PlayProductIds.forPlan(selected, period());
        if (productId == null) {
            return;
        }
        // The helper is fetched on the UI thread and handed to the worker, so billing() is not
        // called from the worker.
        final PlayBillingHelper helper = billing();
        new Thread(() -> {
            String price = null;
            try {
                // Any query failure leaves price null, and the text stays blank.
                price = PlayBillingHelper.formattedPrice(helper.querySubscriptionDetails(productId));
            } catch (Exception ignored) {
            }
            final String shown = price;
            AndroidUtilities.runOnUIThread(() -> {
                // Applied only while the dialog is open and the current plan and period still map
                // to this product, so a price that arrives after a quick toggle is not shown for
                // the wrong product.
                if (dialog != null && shown != null && productId.equals(PlayProductIds.forPlan(selected, period()))) {
                    priceText.setText(shown);
                }
            });
        }, "renew-play-price").start();
    }

    /**
     * Creates the helper lazily, and the dismiss listener later ends it; later calls reuse the
     * same instance.
     */
    private PlayBillingHelper billing() {
        if (billing == null) {
            billing = new PlayBillingHelper(activity);
        }
        return billing;
    }

    private void pay() {
        if (busy || selected == null) {
            return;
        }
        // The plan is captured so a later selection cannot change the request that is already
        // running.
        final PlanItem plan = selected;
        final boolean requireVoice = mode == Mode.VOICE;
        if (googlePlay) {
            // A product id is looked up only for plans that support Google Play; without one the
            // user sees an unavailable status and nothing starts.
            final String productId = PlayProductIds.supportsGooglePlay(plan) ? PlayProductIds.forPlan(plan, period()) : null;
            if (productId == null) {
                status(LocaleController.getString(R.string.LingoGooglePlayUnavailable));
                return;
            }
            startBusy(R.string.LingoSubmitting);
            final PlayBillingHelper helper = billing();
            new Thread(() -> {
                boolean activated = false;
                String message;
                try {
                    // Blocks until the store purchase is verified. isValid then reads the stored
                    // validity, so a purchase that was accepted but is not yet active gives the
                    // pending message.
                    GooglePlayPurchaseCoordinator.purchaseAndVerify(activity, MembershipPrefs.getInstance(), helper, productId);
                    activated = isValid();
                    message = LocaleController.getString(activated ? R.string.LingoPaySuccessActivated : R.string.LingoPayAcceptedPending);
                } catch (PlayBillingHelper.PurchaseCancelledException e) {
                    message = LocaleController.getString(R.string.LingoPayCancelled);
                } catch (MembershipApi.SessionInvalidException e) {
                    // A lost session is handed to the session coordinator, and the reason it gives
                    // becomes the status message.
                    MembershipSessionCoordinator.handleSessionInvalid(e);
                    message = MembershipSessionCoordinator.messageFor(MembershipSessionCoordinator.reasonFrom(e));
                } catch (Exception e) {
                    // Any other failure is shown as a localized payment error.
                    message = MembershipPaymentHelper.localizePaymentError(e.getMessage(), null);
                }
                final boolean ok = activated;
                final String text = message;
                AndroidUtilities.runOnUIThread(() -> finished(ok, text));
            }, "renew-play").start();
            return;
        }
        // Outside Google Play the plan must allow Alipay; otherwise a not-available status is
        // shown and nothing starts.
        if (!plan.supportsAlipay) {
            status(LocaleController.getString(R.string.LingoNotAvailable));
            return;
        }
        startBusy(R.string.LingoSubmitting);
        // A seat count is sent only when the plan prices by seats, and null otherwise.
        final Integer quantity = seatPricing() ? seats : null;
        final String period = period();
        // Blocks for the payment and the server's confirmation; payWithAlipay handles app and web
        // payment and a lost session, and posts the outcome to the UI thread.
        new Thread(() -> MembershipPaymentHelper.payWithAlipay(activity, plan.id, quantity, period, requireVoice, false,
                new MembershipPaymentHelper.ProgressCallback() {
                    @Override
                    public void onConfirming(boolean longWait) {
                        // Progress can arrive after dismissal, so the status is set only while the
                        // dialog is open.
                        if (dialog != null) {
                            status(LocaleController.getString(R.string.LingoAlipayReturning));
                        }
                    }

                    @Override
                    public void onFinished(boolean activated, String message) {
                        finished(activated, message);
                    }
                }), "renew-alipay").start();
    }

    private void showOtherMethods() {
        if (busy) {
            return;
        }
        // The overlay receives every loaded plan and whether a voice membership is wanted.
        WechatPayQrOverlay.showForPlans(activity, plans, mode == Mode.VOICE, new WechatPayQrOverlay.Callback() {
            @Override
            public void onContactSupport() {
                // The dialog closes before the support screen opens, and only when online support
                // is offered.
                if (MemberSupportHelper.shouldShowOnlineSupport()) {
                    dismiss();
                    MemberSupportHelper.showFromDialog(activity, null);
                }
            }

            @Override
            public boolean onRefresh() {
                try {
                    return refreshValid();
                } catch (MembershipApi.SessionInvalidException e) {
                    MembershipSessionCoordinator.handleSessionInvalid(e);
                    AndroidUtilities.runOnUIThread(MembershipRenewDialog.this::dismiss);
                    return false;
                }
            }

            // finished(true, null) skips the toast, closes the dialog and runs onActivated.
            @Override
            public void onUnlocked() {
                // The overlay has shown its own "activated" toast.
                finished(true, null);
            }
        });
    }

    /** The "I've paid" path: a forced status refresh, then the validity check. */
    private void refreshStatus() {
        if (busy) {
            return;
        }
        // Disables the controls while the forced refresh runs.
        startBusy(R.string.LingoRefreshing);
        new Thread(() -> {
            boolean activated = false;
            String message;
            try {
                activated = refreshValid();
                // The message reports activation or asks the user to renew, depending on what
                // refreshValid returned.
                message = LocaleController.getString(activated ? R.string.LingoMemberActivated : R.string.LingoMemberInvalidRenew);
            } catch (MembershipApi.SessionInvalidException e) {
                MembershipSessionCoordinator.handleSessionInvalid(e);
                message = MembershipSessionCoordinator.messageFor(MembershipSessionCoordinator.reasonFrom(e));
            }
            final boolean ok = activated;
            final String text = message;
            AndroidUtilities.runOnUIThread(() -> finished(ok, text));
        }, "renew-refresh").start();
    }

    /** Worker thread only. Other refresh failures count as not (yet) valid. */
    private boolean refreshValid() throws MembershipApi.SessionInvalidException {
        try {
            // true forces the refresh; only a lost session is rethrown, and other errors fall
            // through to the local check.
            MembershipStatusSync.refreshIfNeeded(true);
        } catch (MembershipApi.SessionInvalidException e) {
            throw e;
        } catch (Exception ignored) {
        }
        // Runs even when the refresh failed, so isValid always reads the reconciled stored state.
        MembershipPrefs.getInstance().reconcileValidityWithEndDates();
        return isValid();
    }

    private boolean isValid() {
        MembershipPrefs prefs = MembershipPrefs.getInstance();
        // VOICE checks the voice subscription, and TEXT checks the text subscription.
        return mode == Mode.VOICE ? prefs.hasValidVoiceSubscription() : prefs.hasValidSubscription();
    }

    /** UI thread: the end of a payment or refresh. */
    private void finished(boolean activated, String message) {
        // busy is cleared before the open check, so it resets even when the dialog is already
        // gone.
        busy = false;
        if (dialog == null) {
            return;
        }
        // On success a toast is shown if there is a message, then the dialog closes, and
        // onActivated runs after it is gone.
        if (activated) {
            if (!TextUtils.isEmpty(message)) {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
            dismiss();
            if (onActivated != null) {
                onActivated.run();
            }
            return;
        }
        // A lost session has routed to the login screen, which this dialog must not cover.
        if (!MembershipPrefs.getInstance().isLoggedIn()) {
            dismiss();
            return;
        }
        // Otherwise the message stays visible, and render enables the controls again.
        status(message);
        render();
    }

    private void startBusy(int messageRes) {
        // busy is set before render, which then disables pay, other methods and refresh.
        busy = true;
        status(LocaleController.getString(messageRes));
        render();
    }

    private void status(String message) {
        // A null or empty message hides the status line so that it takes no space.
        statusText.setText(message != null ? message : "");
        statusText.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }

    private TextView text(String value, int sizeDp, int colorKey) {
        TextView tv = new TextView(activity);
        tv.setText(value);
        // Sizes are given in dp, so the text does not follow the user's font scale.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp);
        tv.setTextColor(Theme.getColor(colorKey));
        return tv;
    }

    private TextView button(String label, boolean primary) {
        TextView tv = text(label, 15, Theme.key_windowBackgroundWhiteBlueText4);
        tv.setGravity(Gravity.CENTER);
        tv.setTypeface(AndroidUtilities.bold());
        // Primary buttons get the filled accent background with contrasting text; the others get a
        // grey background with a pressed-state selector.
        if (primary) {
            tv.setTextColor(Theme.getColor(Theme.key_featuredStickers_buttonText));
            tv.setBackground(Theme.createSimpleSelectorRoundRectDrawable(dp(10),
                    Theme.getColor(Theme.key_featuredStickers_addButton),
                    Theme.getColor(Theme.key_featuredStickers_addButtonPressed)));
        } else {
            tv.setBackground(Theme.createSimpleSelectorRoundRectDrawable(dp(10),
                    Theme.getColor(Theme.key_windowBackgroundGray), Theme.getColor(Theme.key_listSelector)));
        }
        return tv;
    }

    private void styleToggle(TextView toggle) {
        int blue = Theme.getColor(Theme.key_windowBackgroundWhiteBlueText4);
        // The selected state, set by render just before this call, picks a tinted or a grey
        // background.
        toggle.setBackground(Theme.createRoundRectDrawable(dp(10),
                toggle.isSelected() ? Theme.multAlpha(blue, 0.15f) : Theme.getColor(Theme.key_windowBackgroundGray)));
    }
}
