/*
 * Gates a voice or call feature on a call-translation entitlement. requireAccess checks login on
 * the calling thread and sends logged-out users to a login screen. Otherwise a background thread
 * syncs server time, reconciles stored validity, tries a trial claim when no entitlement exists,
 * refreshes status and checks again. The result is posted to the UI thread: onSuccess when
 * entitled, a renew dialog otherwise, whose completion callback reopens it until the entitlement
 * is present.
 */
package org.telegram.messenger.translate.membership;

import android.app.Activity;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.member.MemberLoginActivity;

/**
 * 语音/呼叫：无有效「呼叫翻译」会员则不让用，并尝试自助领取24h 体验。
 */
public final class VoiceMembershipVerifier {

    private final Activity activity;
    private final BaseFragment fragment;
    /**
     * Set only by showBuyDialog and cleared by dismiss, so a new dialog replaces the previous one
     * instead of stacking on it.
     */
    private MembershipRenewDialog renewDialog;

    public VoiceMembershipVerifier(@NonNull Activity activity, @Nullable BaseFragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    /**
     * 在主线程调用；内部起线程做网络校验与体验领取，通过后回主线程执行 success。
     */
    public void requireAccess(@Nullable Runnable onSuccess) {
        final MembershipPrefs prefs = MembershipPrefs.getInstance();
        // Checked before any thread starts, so a logged-out user gets a toast and the login screen
        // but no network calls and no onSuccess.
        if (!prefs.isLoggedIn()) {
            Toast.makeText(activity, LocaleController.getString(R.string.LingoLoginMemberFirst), Toast.LENGTH_SHORT).show();
            openLogin();
            return;
        }

        new Thread(() -> {
            try {
                // Time sync and the first reconcile run before the entitlement check; an exception
                // from either jumps to the catch blocks, so no trial is claimed.
                NetworkTimeService.forceSyncServerTime(2000L);
                prefs.reconcileValidityWithEndDates();
                // 尚无呼叫翻译权益时自助领取体验档
                if (!prefs.hasCallTranslationEntitlement()) {
                    // A false result shows no toast and falls through to the refresh and the
                    // second check.
                    final boolean claimed = MembershipApi.claimVoiceTrial();
                    if (claimed) {
                        AndroidUtilities.runOnUIThread(() -> Toast.makeText(activity,
                                LocaleController.getString(R.string.LingoVoiceTrial24h),
                                Toast.LENGTH_SHORT).show());
                    }
                }
                try {
                    // Refresh failures are swallowed so the final check still runs on whatever
                    // state is stored.
                    MembershipStatusSync.refreshIfNeeded(true);
                } catch (Exception ignored) {
                }
                // Reconciled again so the final check sees any change made by the trial claim or
                // the refresh.
                prefs.reconcileValidityWithEndDates();
                if (prefs.hasCallTranslationEntitlement()) {
                    AndroidUtilities.runOnUIThread(() -> {
                        if (onSuccess != null) {
                            onSuccess.run();
                        }
                    });
                } else {
                    AndroidUtilities.runOnUIThread(() -> showBuyDialog(onSuccess));
                }
            } catch (MembershipApi.SessionInvalidException e) {
                // A session-invalid error goes to the coordinator instead of the buy dialog;
                // fragment may be null here.
                MembershipSessionCoordinator.handleSessionInvalid(fragment, e);
            } catch (Exception e) {
                AndroidUtilities.runOnUIThread(() -> {
                    final String msg = e.getMessage() != null
                            ? e.getMessage()
                            : LocaleController.getString(R.string.LingoVoiceVerifyFailed);
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                    // 校验失败：弹出购买对话框
                    showBuyDialog(onSuccess);
                });
            }
        }, "voice-member-gate").start();
    }

    public void dismiss() {
        if (renewDialog != null) {
            renewDialog.dismiss();
            renewDialog = null;
        }
    }

    private void showBuyDialog(@Nullable final Runnable onSuccess) {
        // Reached from UI-thread callbacks after background work, by which time the activity may
        // be finishing.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        dismiss();
        renewDialog = new MembershipRenewDialog(activity, MembershipRenewDialog.Mode.TEXT, true, () -> {
            // The dialog reports any valid plan as activated; only call-translation rights pass.
            if (!MembershipPrefs.getInstance().hasCallTranslationEntitlement()) {
                showBuyDialog(onSuccess);
            } else if (onSuccess != null) {
                onSuccess.run();
            }
        }, 3);
        renewDialog.show();
    }

    private void openLogin() {
        // With no fragment given, the launch activity's last fragment is tried; if none is found,
        // only the toast is shown.
        BaseFragment f = fragment;
        if (f == null) {
            try {
                f = LaunchActivity.getLastFragment();
            } catch (Throwable ignored) {
            }
        }
        if (f != null) {
            f.presentFragment(new MemberLoginActivity());
        }
    }
}
