/*
 * Shows a payment dialog with account and expiry lines, a QR image loaded from a resolved URL, and
 * contact-support and refresh buttons. show builds the view tree, wires the buttons, shows the
 * dialog and then starts loadQrAsync, which resolves the URL, downloads and decodes the image on a
 * background thread and posts it back only while the same dialog is still open. The refresh button
 * runs Callback.onRefresh off the UI thread, guarded by the refreshing flag; a true result
 * dismisses the dialog and calls onUnlocked. Static helpers bind the label box, build an overlay
 * from stored membership data, and load a QR into any ImageView without a dialog.
 */
package org.telegram.messenger.translate.membership;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/**
 * 会员中心统一「其他支付方式」二维码弹层。
 * 弹窗内展示账号/到期信息、二维码、提示文案，以及联系客服与刷新状态按钮。
 */
public final class WechatPayQrOverlay {

    /**
     * onRefresh is called on a background thread and any Throwable it throws counts as false;
     * onContactSupport and onUnlocked run on the UI thread after the dialog is dismissed.
     */
    public interface Callback {
        void onContactSupport();
        boolean onRefresh();
        void onUnlocked();
    }

    /**
     * resolve runs off the UI thread; a null or empty result, or a thrown error, leads to the
     * no-QR path.
     */
    public interface UrlResolver {
        String resolve();
    }

    private final Activity activity;
    private final Callback callback;
    private final UrlResolver resolveQrUrl;
    private final String title;
    private final String accountLabel;
    private final String expiryLabel;

    /**
     * Null whenever no dialog is showing: both dismiss and the dismiss listener clear it, and
     * loadQrAsync compares against it to drop stale results.
     */
    private Dialog dialog;
    /**
     * Keeps a second refresh thread from starting while one is running; set back to false on the
     * UI thread once the result arrives.
     */
    private final AtomicBoolean refreshing = new AtomicBoolean(false);

    public WechatPayQrOverlay(@NonNull Activity activity,
                              @Nullable String title,
                              @Nullable String accountLabel,
                              @Nullable String expiryLabel,
                              @Nullable UrlResolver resolveQrUrl,
                              @NonNull Callback callback) {
        this.activity = activity;
        this.title = title;
        this.accountLabel = accountLabel;
        this.expiryLabel = expiryLabel;
        this.resolveQrUrl = resolveQrUrl;
        this.callback = callback;
    }

    public void show() {
        // Nothing is built for a missing or finishing activity, so no dialog and no QR download
        // are started.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        FrameLayout overlay = new FrameLayout(activity);
        overlay.setPadding(dp(16), dp(16), dp(16), dp(16));

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(16), dp(16), dp(16));
        card.setBackground(Theme.createRoundRectDrawable(dp(14), Theme.getColor(Theme.key_windowBackgroundWhite)));
        overlay.addView(card, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER));

        TextView titleView = new TextView(activity);
        // An empty or null title falls back to the localized default.
        titleView.setText(TextUtils.isEmpty(title) ? LocaleController.getString(R.string.LingoOtherPayMethods) : title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        titleView.setTypeface(AndroidUtilities.bold());
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        card.addView(titleView);

        TextView hint = new TextView(activity);
        hint.setText(LocaleController.getString(R.string.LingoWechatPayHint));
        hint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        hint.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2));
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, dp(8), 0, dp(10));
        card.addView(hint);

        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(dp(12), dp(10), dp(12), dp(10));
        GradientDrawable boxBg = new GradientDrawable();
        boxBg.setColor(0xFFF1F3F5);
        boxBg.setCornerRadius(dp(10));
        box.setBackground(boxBg);
        TextView userLine = new TextView(activity);
        userLine.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        userLine.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2));
        userLine.setGravity(Gravity.CENTER);
        TextView expiryLine = new TextView(activity);
        expiryLine.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        expiryLine.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText3));
        expiryLine.setGravity(Gravity.CENTER);
        box.addView(userLine);
        box.addView(expiryLine);
        bindAccountExpiry(box, userLine, expiryLine, accountLabel, expiryLabel);
        // The box gets a 12dp bottom margin and is hidden by bindAccountExpiry when both labels
        // are blank.
        card.addView(box, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0.0f, 0.0f, 0.0f, 12.0f));

        ImageView qrView = new ImageView(activity);
        qrView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The QR side is 90% of the screen width minus 64dp, but at least 240dp; for a 1080px
        // screen at density 3 that is 972 - 192 = 780px, above the 720px floor.
        int screenWidth = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.90f);
        int qrSize = Math.max(dp(240), screenWidth - dp(64));
        LinearLayout.LayoutParams qrLp = new LinearLayout.LayoutParams(qrSize, qrSize);
        qrLp.gravity = Gravity.CENTER_HORIZONTAL;
        qrLp.bottomMargin = dp(12);
        card.addView(qrView, qrLp);

        ProgressBar progress = new ProgressBar(activity);
        // Shared by the QR load and the refresh button; whichever finishes first hides it, even if
        // the other is still running.
        card.addView(progress, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 0, 0, 0, 8));

        TextView supportBtn = outlineButton(LocaleController.getString(R.string.LingoContactSupport));
        TextView paidBtn = primaryButton(LocaleController.getString(R.string.LingoRefreshStatus));
        card.addView(supportBtn, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 44, 0.0f, 0.0f, 0.0f, 8.0f));
        card.addView(paidBtn, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 44));

        dialog = new Dialog(activity);
        dialog.setContentView(overlay);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // The window gets the same 90% width used for the QR size, with its height wrapping
            // the card.
            dialog.getWindow().setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.90f), LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        // Fires for back presses, outside taps and dismiss calls alike, so the field is cleared
        // however the dialog closes.
        dialog.setOnDismissListener(d -> dialog = null);

        supportBtn.setOnClickListener(v -> {
            dismiss();
            if (callback != null) {
                callback.onContactSupport();
            }
        });
        paidBtn.setOnClickListener(v -> {
            // A tap while a refresh is in flight returns here without side effects.
            if (!refreshing.compareAndSet(false, true)) {
                return;
            }
            paidBtn.setEnabled(false);
            progress.setVisibility(View.VISIBLE);
            new Thread(() -> {
                boolean ok = false;
                try {
                    if (callback != null) {
                        ok = callback.onRefresh();
                    }
                } catch (Throwable ignored) {
                }
                // Copied to a final local for the UI-thread lambda; false covers a null callback
                // and a thrown error.
                final boolean unlocked = ok;
                AndroidUtilities.runOnUIThread(() -> {
                    progress.setVisibility(View.GONE);
                    // The flag and button are reset on every result, so a failed refresh can be
                    // retried; only a true result dismisses and calls onUnlocked.
                    refreshing.set(false);
                    paidBtn.setEnabled(true);
                    if (unlocked) {
                        Toast.makeText(activity, LocaleController.getString(R.string.LingoMemberActivated), Toast.LENGTH_SHORT).show();
                        dismiss();
                        if (callback != null) {
                            callback.onUnlocked();
                        }
                    }
                });
            }, "wechat-refresh").start();
        });

        dialog.show();
        // The spinner is shown and the load started after show, so loadQrAsync snapshots the live
        // dialog.
        progress.setVisibility(View.VISIBLE);
        loadQrAsync(qrView, progress);
    }

    public void dismiss() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Throwable ignored) {
            }
            dialog = null;
        }
    }

    private void loadQrAsync(ImageView qrView, ProgressBar progress) {
        // Captured before the thread starts; the UI callback compares it by identity with the
        // field.
        final Dialog current = dialog;
        new Thread(() -> {
            String url = null;
            try {
                if (resolveQrUrl != null) {
                    url = resolveQrUrl.resolve();
                }
            } catch (Throwable ignored) {
            }
            Bitmap bmp = null;
            if (!TextUtils.isEmpty(url)) {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    // Connect and read each time out after 8000 ms, so a stalled server ends the
                    // thread with no image rather than blocking indefinitely.
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);
                    try (InputStream in = conn.getInputStream()) {
                        // decodeStream yields null for data that is not an image; that and any
                        // thrown error leave bmp null, which leads to the no-QR toast.
                        bmp = BitmapFactory.decodeStream(in);
                    }
                } catch (Throwable ignored) {
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
            final Bitmap finalBmp = bmp;
            AndroidUtilities.runOnUIThread(() -> {
                // 弹窗已关闭或被替换时不再更新
                if (this.dialog != current) {
                    return;
                }
                progress.setVisibility(View.GONE);
                if (finalBmp != null) {
                    qrView.setImageBitmap(finalBmp);
                } else {
                    qrView.setImageDrawable(null);
                    Toast.makeText(activity, LocaleController.getString(R.string.LingoNoPayQr), Toast.LENGTH_SHORT).show();
                }
            });
        }, "wechat-qr").start();
    }

    private TextView primaryButton(String text) {
        TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        tv.setTypeface(AndroidUtilities.bold());
        tv.setTextColor(0xFFFFFFFF);
        tv.setBackground(Theme.createSimpleSelectorRoundRectDrawable(dp(10), 0xFF1C7ED6, Theme.multAlpha(0xFF1C7ED6, 0.85f)));
        return tv;
    }

    private TextView outlineButton(String text) {
        TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        tv.setTypeface(AndroidUtilities.bold());
        tv.setTextColor(0xFF1C7ED6);
        GradientDrawable d = new GradientDrawable();
        d.setColor(Color.TRANSPARENT);
        d.setCornerRadius(dp(10));
        d.setStroke(dp(1.5f), 0xFF1C7ED6);
        tv.setBackground(d);
        return tv;
    }

    /**
     * Trims both labels and treats null as empty; each blank line is hidden, the expiry line gets
     * a 4dp top margin only when the account line is shown, and the whole box is hidden when both
     * are blank. For example, a null account with an expiry present gives a hidden account line, a
     * zero margin and a visible box.
     */
    public static void bindAccountExpiry(@NonNull LinearLayout accountBox,
                                         @NonNull TextView accountTv,
                                         @NonNull TextView expiryTv,
                                         @Nullable String accountLabel,
                                         @Nullable String expiryLabel) {
        final String account = accountLabel == null ? "" : accountLabel.trim();
        final String expiry = expiryLabel == null ? "" : expiryLabel.trim();
        if (!account.isEmpty()) {
            accountTv.setVisibility(View.VISIBLE);
            accountTv.setText(LocaleController.formatString(R.string.LingoAccountPrefix, account));
        } else {
            accountTv.setVisibility(View.GONE);
        }
        if (!expiry.isEmpty()) {
            expiryTv.setVisibility(View.VISIBLE);
            expiryTv.setText(LocaleController.formatString(R.string.LingoExpiryPrefix, expiry));
            // Layout params are absent when the view was never given any, so new wrap-content
            // params are created before setting the margin.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) expiryTv.getLayoutParams();
            if (lp == null) {
                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            }
            lp.topMargin = account.isEmpty() ? 0 : AndroidUtilities.dp(4);
            expiryTv.setLayoutParams(lp);
        } else {
            expiryTv.setVisibility(View.GONE);
        }
        accountBox.setVisibility(account.isEmpty() && expiry.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public static WechatPayQrOverlay showForPlans(@NonNull Activity activity,
                                                  @Nullable List plans,
                                                  boolean callTranslation,
                                                  @NonNull Callback callback) {
        final MembershipPrefs prefs = MembershipPrefs.getInstance();
        final String account = prefs.getUserEmail();
        // callTranslation picks the voice expiry; zero or a negative value omits the expiry line.
        long expMs = callTranslation ? prefs.getVoiceEffectiveExpiryEpoch() : prefs.getEffectiveExpiryEpoch();
        String expiry = expMs > 0 ? formatExpiry(expMs) : null;
        WechatPayQrOverlay overlay = new WechatPayQrOverlay(
                activity,
                LocaleController.getString(R.string.LingoOtherPayMethods),
                account,
                expiry,
                () -> MembershipPaymentHelper.resolveWechatQrUrl(plans),
                callback
        );
        overlay.show();
        return overlay;
    }

    /**
     * Works on any ImageView, with no dialog identity check: the view is shown with the image on
     * success, hidden on failure, and onNoQrClick then runs on the UI thread. A null qrView
     * returns before the spinner is touched.
     */
    public static void loadQrInto(@Nullable ImageView qrView,
                                  @Nullable ProgressBar progress,
                                  @Nullable UrlResolver resolveQrUrl,
                                  @Nullable Runnable onNoQrClick) {
        if (qrView == null) {
            return;
        }
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
        new Thread(() -> {
            String url = null;
            try {
                if (resolveQrUrl != null) {
                    url = resolveQrUrl.resolve();
                }
            } catch (Throwable ignored) {
            }
            Bitmap bmp = null;
            if (!TextUtils.isEmpty(url)) {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);
                    try (InputStream in = conn.getInputStream()) {
                        bmp = BitmapFactory.decodeStream(in);
                    }
                } catch (Throwable ignored) {
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
            final Bitmap finalBmp = bmp;
            AndroidUtilities.runOnUIThread(() -> {
                if (progress != null) {
                    progress.setVisibility(View.GONE);
                }
                if (finalBmp != null) {
                    qrView.setVisibility(View.VISIBLE);
                    qrView.setImageBitmap(finalBmp);
                } else {
                    qrView.setVisibility(View.GONE);
                    if (onNoQrClick != null) {
                        onNoQrClick.run();
                    }
                }
            });
        }, "agent-wechat-qr").start();
    }

    /**
     * Formats in a fixed yyyy-MM-dd HH:mm pattern and the Asia/Shanghai zone whatever the device
     * settings; on failure it returns an empty string, which bindAccountExpiry treats like no
     * expiry.
     */
    private static String formatExpiry(long epochMs) {
        try {
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            return sdf.format(new Date(epochMs));
        } catch (Throwable ignored) {
            return "";
        }
    }

    private int dp(float v) {
        return AndroidUtilities.dp(v);
    }
}
