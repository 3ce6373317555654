/*
 * Shows a scrollable list of membership plans fetched from the membership API, one card per plan,
 * each with an optional details link and a subscribe button. Loading goes through refresh, which
 * hands the network work to runBusy: a blocking spinner dialog, a background thread, and a
 * callback run back on the UI thread that rebuilds listContainer. Each card reads its plan JSON
 * with several fallback keys. The subscribe button opens a renew dialog in voice or text mode,
 * gated by login state, plan availability and the Google Play payment mode. An invalid session
 * during loading is passed to the session coordinator instead of being shown as an error.
 */
package org.telegram.ui.member;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.translate.membership.MembershipApi;
import org.telegram.messenger.translate.membership.MembershipPaymentMode;
import org.telegram.messenger.translate.membership.MembershipPrefs;
import org.telegram.messenger.translate.membership.MembershipRenewDialog;
import org.telegram.messenger.translate.membership.MembershipSessionCoordinator;
import org.telegram.messenger.translate.membership.MembershipStatusSync;
import org.telegram.messenger.translate.membership.PlayProductIds;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/**
 * 会员套餐列表。
 */
public class SubscriptionPlansActivity extends BaseFragment {

    /**
     * Created in createView and cleared and refilled by every refresh result, so refresh must not
     * run before createView has built it.
     */
    private LinearLayout listContainer;

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setAllowOverlayTitle(true);
        actionBar.setTitle(LocaleController.getString(R.string.LingoSubscriptionPlans));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // -1 is the back button; 1 matches the refresh item added to the menu below.
                if (id == -1) {
                    finishFragment();
                } else if (id == 1) {
                    refresh();
                }
            }
        });
        // Item id 1 ties this icon to the refresh branch of the click handler above.
        ActionBarMenuItem item = actionBar.createMenu().addItem(1, R.drawable.msg_retry);
        item.setContentDescription(LocaleController.getString(R.string.LingoRefresh));
        ActionBarMenuIconHelper.applyCompactRefreshIcon(item);

        FrameLayout root = new FrameLayout(context);
        fragmentView = root;
        root.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));

        ScrollView scroll = new ScrollView(context);
        // Stretches the content to the full scroll height even when there are few or no cards.
        scroll.setFillViewport(true);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(12), dp(16), dp(24));
        scroll.addView(content, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP));
        root.addView(scroll, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        TextView hint = new TextView(context);
        hint.setText(LocaleController.getString(R.string.LingoPlansHint));
        hint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        hint.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText3));
        hint.setPadding(dp(2), 0, dp(2), dp(14));
        content.addView(hint);

        listContainer = new LinearLayout(context);
        listContainer.setOrientation(LinearLayout.VERTICAL);
        content.addView(listContainer, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        // Starts the first load once the view tree exists; runBusy does nothing if there is no
        // parent activity yet.
        refresh();
        return fragmentView;
    }

    /**
     * The status sync is best effort: only SessionInvalidException is rethrown so runBusy can
     * route it to the session coordinator, and any other sync failure is ignored so the plans
     * still load. A failure in getPlans itself ends up as a toast.
     */
    private void refresh() {
        runBusy(LocaleController.getString(R.string.LingoLoadingPlans), () -> {
            try {
                MembershipStatusSync.refreshIfNeeded(true);
            } catch (MembershipApi.SessionInvalidException e) {
                throw e;
            } catch (Exception ignored) { }
            return MembershipApi.getPlans();
        }, (Utilities.Callback<JSONArray>) plans -> {
            // Cleared before the context check, so a fragment detached while the thread ran is
            // left with an empty list.
            listContainer.removeAllViews();
            Context ctx = getContext();
            if (ctx == null) return;
            if (plans == null || plans.length() == 0) {
                TextView empty = new TextView(ctx);
                empty.setText(LocaleController.getString(R.string.LingoNoPlansContact));
                empty.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                empty.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText3));
                empty.setPadding(dp(4), dp(8), dp(4), 0);
                listContainer.addView(empty);
                return;
            }
            // optJSONObject returns null for entries that are not objects, so those entries are
            // skipped rather than failing the whole list.
            for (int i = 0; i < plans.length(); i++) {
                JSONObject plan = plans.optJSONObject(i);
                if (plan == null) continue;
                // A 12dp bottom margin separates consecutive cards.
                listContainer.addView(createPlanCard(ctx, plan), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0f, 0f, 0f, 12f));
            }
        });
    }

    private View createPlanCard(Context context, JSONObject plan) {
        String name = plan.optString("name", plan.optString("plan_name",
                LocaleController.getString(R.string.LingoPlan)));
        // The first non-blank value wins, trimmed. For example, with price_text empty, no
        // monthly_price_text and price 30, the card shows "¥30".
        String price = firstNonEmpty(
                plan.optString("price_text"),
                plan.optString("monthly_price_text"),
                formatRawPrice(plan.opt("price")),
                formatRawPrice(plan.opt("amount")));
        // Used only when the plan has no features array, or an empty one.
        String desc = plan.optString("description", plan.optString("desc", ""));
        String url = firstNonEmpty(plan.optString("link"), plan.optString("url"), plan.optString("detail_url"));
        JSONArray features = plan.optJSONArray("features");
        // A missing is_active key means active. If the key is present but its value can't be read
        // as a boolean, optBoolean falls back to true. An explicit false disables the card.
        boolean isActive = !plan.has("is_active") || plan.optBoolean("is_active", true);

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(16), dp(16), dp(16));
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        cardBg.setCornerRadius(dp(12));
        cardBg.setStroke(dp(1), Theme.getColor(Theme.key_divider));
        card.setBackground(cardBg);

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(context);
        title.setText(name);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        title.setTypeface(AndroidUtilities.bold());
        title.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        // Width 0 with weight 1 lets the title take the remaining width, which keeps the badge at
        // the right edge.
        header.addView(title, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f));
        if (!isActive) {
            TextView na = new TextView(context);
            na.setText(LocaleController.getString(R.string.LingoNotAvailable));
            na.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            na.setTypeface(AndroidUtilities.bold());
            na.setTextColor(Theme.getColor(Theme.key_text_RedBold));
            na.setPadding(dp(10), dp(6), dp(10), dp(6));
            GradientDrawable naBg = new GradientDrawable();
            naBg.setColor(Theme.multAlpha(Theme.getColor(Theme.key_text_RedBold), 0.12f));
            naBg.setCornerRadius(dp(8));
            na.setBackground(naBg);
            header.addView(na, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
        }
        card.addView(header, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0f, 0f, 0f, 10f));

        if (!TextUtils.isEmpty(price)) {
            TextView p = new TextView(context);
            p.setText(price);
            p.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            p.setTypeface(AndroidUtilities.bold());
            p.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText4));
            p.setPadding(0, 0, 0, dp(10));
            card.addView(p);
        }

        // Each feature is trimmed, blank ones are skipped, and the rest are joined by newlines
        // with a bullet prefix. If every entry is blank, nothing is shown, and the description is
        // not used either, because it sits in the else branch.
        if (features != null && features.length() > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < features.length(); i++) {
                String f = features.optString(i, "").trim();
                if (f.isEmpty()) continue;
                if (sb.length() > 0) sb.append('\n');
                sb.append("\u2022 ").append(f);
            }
            if (sb.length() > 0) {
                TextView fv = new TextView(context);
                fv.setText(sb.toString());
                fv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                fv.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2));
                fv.setLineSpacing(dp(4), 1f);
                fv.setPadding(0, 0, 0, dp(12));
                card.addView(fv);
            }
        } else if (!TextUtils.isEmpty(desc)) {
            TextView d = new TextView(context);
            d.setText(desc);
            d.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            d.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2));
            d.setPadding(0, 0, 0, dp(12));
            card.addView(d);
        }

        LinearLayout actions = new LinearLayout(context);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        // Defaults to 0 when the plan has no id. Later checks treat 0 as having no known plan id.
        int planId = plan.optInt("id", 0);
        // All four conditions must hold. For example, is_voice true, is_premium and includes_voice
        // false, and id 5 gives VOICE mode, while the same flags with id 3 give TEXT mode.
        boolean voiceSubscribe = plan.optBoolean("is_voice", false)
                && !plan.optBoolean("is_premium", false)
                && !plan.optBoolean("includes_voice", false)
                && planId != 3; // 套餐 3 走文本续费弹层，不走仅语音入口
        // The details button appears only when some link field is non-blank, and its 8dp right
        // margin spaces it from the subscribe button.
        if (!TextUtils.isEmpty(url)) {
            actions.addView(outlineButton(context, LocaleController.getString(R.string.LingoViewDetails), v -> openUrl(url)),
                    LayoutHelper.createLinear(0, 48, 1f, Gravity.CENTER_VERTICAL, 0, 0, 8, 0));
        }
        MembershipPrefs prefs = MembershipPrefs.getInstance();
        // The payment mode is read once when the card is built, so a change takes effect on the
        // next refresh.
        boolean playFlow = MembershipPaymentMode.useGooglePlay(prefs);
        String subscribeLabel = isActive
                ? (playFlow
                ? LocaleController.getString(R.string.LingoGooglePlaySubscribe)
                : LocaleController.getString(R.string.LingoSubscribeNow))
                : LocaleController.getString(R.string.LingoNotAvailable);
        TextView subscribe = filledButton(context, subscribeLabel, v -> {
            // The disabled state below already blocks clicks; this guard repeats the availability
            // rule inside the listener.
            if (!isActive) return;
            if (getParentActivity() == null) return;
            if (!prefs.isLoggedIn()) {
                toast(LocaleController.getString(R.string.LingoLoginMemberFirst));
                return;
            }
            // The Play check applies only to plans with a positive id. Such a plan is blocked only
            // when it neither sets supports_google_play nor has a monthly product id from
            // PlayProductIds.
            if (playFlow && planId > 0
                    && !plan.optBoolean("supports_google_play", false)
                    && PlayProductIds.forPlanId(planId, "monthly") == null) {
                toast(LocaleController.getString(R.string.LingoGooglePlayUnavailable));
                return;
            }
            // Non-positive ids are passed to the dialog as null.
            Integer pid = planId > 0 ? Integer.valueOf(planId) : null;
            new MembershipRenewDialog(getParentActivity(),
                    voiceSubscribe ? MembershipRenewDialog.Mode.VOICE : MembershipRenewDialog.Mode.TEXT,
                    true, this::refresh, pid).show();
        });
        // Inactive plans get a disabled, half-transparent button whose label reads "not
        // available".
        subscribe.setEnabled(isActive);
        subscribe.setAlpha(isActive ? 1f : 0.5f);
        actions.addView(subscribe, LayoutHelper.createLinear(0, 48, 1f));
        card.addView(actions, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        return card;
    }

    /**
     * Builds a centered bold label on a 12dp rounded selector that uses the theme's add-button
     * normal and pressed colors.
     */
    private TextView filledButton(Context context, String label, View.OnClickListener l) {
        TextView b = new TextView(context);
        b.setText(label);
        b.setGravity(Gravity.CENTER);
        b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        b.setTypeface(AndroidUtilities.bold());
        b.setTextColor(Theme.getColor(Theme.key_featuredStickers_buttonText));
        b.setBackground(Theme.createSimpleSelectorRoundRectDrawable(dp(12),
                Theme.getColor(Theme.key_featuredStickers_addButton),
                Theme.getColor(Theme.key_featuredStickers_addButtonPressed)));
        b.setOnClickListener(l);
        return b;
    }

    /**
     * Builds a transparent button with a 1.5dp rounded outline in the blue text color, with the
     * same color used for the label.
     */
    private TextView outlineButton(Context context, String label, View.OnClickListener l) {
        TextView b = new TextView(context);
        b.setText(label);
        b.setGravity(Gravity.CENTER);
        b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        b.setTypeface(AndroidUtilities.bold());
        int stroke = Theme.getColor(Theme.key_windowBackgroundWhiteBlueText4);
        b.setTextColor(stroke);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(0x00000000);
        gd.setCornerRadius(dp(12));
        gd.setStroke(dp(1.5f), stroke);
        b.setBackground(Theme.createSelectorDrawable(Theme.multAlpha(stroke, 0.12f), 1));
        Drawable ripple = Theme.createSelectorDrawable(Theme.multAlpha(stroke, 0.12f), 2);
        // This layered background replaces the one set just before, so the ripple is drawn above
        // the outline shape.
        b.setBackground(new LayerDrawable(new Drawable[]{gd, ripple}));
        b.setOnClickListener(l);
        return b;
    }

    /** 字符串价格原样输出，仅裸数字补 ¥。 */
    private static String formatRawPrice(Object price) {
        // JSONObject.NULL covers a key that is present with an explicit JSON null.
        if (price == null || price == JSONObject.NULL) return "";
        if (price instanceof Number) {
            double v = ((Number) price).doubleValue();
            // Whole numbers drop the decimal part: 30.0 gives "¥30", while 29.9 gives "¥29.9".
            if (v == (long) v) return "\u00a5" + (long) v;
            return "\u00a5" + v;
        }
        // Non-numeric values are returned trimmed and unchanged, for example "$5" or "¥30/mo".
        String s = String.valueOf(price).trim();
        if (s.isEmpty()) return "";
        if (s.startsWith("\u00a5")) return s;
        if (s.startsWith("$")) return s;
        return s;
    }

    /**
     * Returns the first argument that is not null or blank, trimmed, or an empty string if there
     * is none.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) return "";
        for (String s : values) {
            if (s != null && !s.trim().isEmpty()) return s.trim();
        }
        return "";
    }

    /**
     * A parse or start failure, such as no app to handle the link, becomes a toast. If there is no
     * parent activity, the exception also lands in the catch, where toast returns without showing
     * anything.
     */
    private void openUrl(String url) {
        try {
            getParentActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            toast(LocaleController.getString(R.string.LingoCannotOpenLink));
        }
    }

    /**
     * Like Callable, this lets background work throw checked exceptions, which runBusy sorts into
     * outcomes.
     */
    private interface Worker {
        Object run() throws Exception;
    }

    /**
     * If there is no parent activity, it returns without showing a dialog or running the worker.
     * Otherwise the spinner cannot be cancelled, and every outcome dismisses it on the UI thread
     * before the result, session handling or error toast.
     */
    private void runBusy(String message, Worker worker, Utilities.Callback result) {
        Activity activity = getParentActivity();
        if (activity == null) return;
        AlertDialog dialog = new AlertDialog(activity, AlertDialog.ALERT_TYPE_SPINNER);
        dialog.setMessage(message);
        dialog.setCanCancel(false);
        showDialog(dialog);
        new Thread(() -> {
            try {
                Object data = worker.run();
                AndroidUtilities.runOnUIThread(() -> {
                    dialog.dismiss();
                    result.run(data);
                });
            } catch (MembershipApi.SessionInvalidException inv) {
                AndroidUtilities.runOnUIThread(() -> {
                    dialog.dismiss();
                    MembershipSessionCoordinator.handleSessionInvalid(SubscriptionPlansActivity.this, inv);
                });
            } catch (Exception e) {
                AndroidUtilities.runOnUIThread(() -> {
                    dialog.dismiss();
                    // Uses the exception's own message, or the generic failure text when the
                    // message is null.
                    toast(e.getMessage() != null ? e.getMessage() : LocaleController.getString(R.string.LingoRequestFailed));
                });
            }
        }, "plans").start();
    }

    /**
     * Does nothing when the fragment has no activity or the message is empty.
     */
    private void toast(String msg) {
        if (getParentActivity() == null || TextUtils.isEmpty(msg)) return;
        Toast.makeText(getParentActivity(), msg, Toast.LENGTH_SHORT).show();
    }
}
