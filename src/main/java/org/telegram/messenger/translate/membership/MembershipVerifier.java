/*
 * Checks on a background thread whether the text membership has lapsed, then shows or removes a
 * renewal dialog on the UI thread. Each verify syncs server time (passing 2000 ms), reconciles the
 * cached flags against that time, and decides expiry from the later parsed end date or, lacking
 * dates, from the cached flags. The verifying flag drops overlapping calls, and every exit of the
 * worker clears it on the UI thread. A failure, or no available server time, dismisses the dialog
 * rather than showing it.
 */
package org.telegram.messenger.translate.membership;

import android.app.Activity;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.BaseFragment;

/**
 * 同步服务器时间并校验会员有效期，过期则弹出续费弹窗。
 */
public final class MembershipVerifier {

    private final BaseFragment fragment;
    private MembershipRenewDialog renewDialog;
    /**
     * Set on the calling thread and cleared on the UI thread; volatile so each thread sees the
     * other's write.
     */
    private volatile boolean verifying;

    public MembershipVerifier(BaseFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * 若已过期 / 缺少有效期等，弹出续费弹窗（文本会话）。
     * 若暂未成功同步到服务器时间，不会盲目弹窗。
     *
     * @param forceRefreshServerTime 为 true 时先清除缓存再同步
     */
    public void verify(boolean forceRefreshServerTime) {
        MembershipPrefs membershipPrefs = MembershipPrefs.getInstance();
        // Once logged out, any renewal dialog still open is closed.
        if (!membershipPrefs.isLoggedIn()) {
            dismiss();
            return;
        }
        // Without an attached Activity and view there is nothing to show, so verification is not
        // started and verifying stays false.
        if (fragment == null || fragment.getParentActivity() == null || fragment.getFragmentView() == null) {
            return;
        }
        if (verifying) {
            return;
        }
        verifying = true;
        new Thread(() -> {
            try {
                if (forceRefreshServerTime) {
                    NetworkTimeService.clearCache();
                }
                NetworkTimeService.forceSyncServerTime(2000L);
                long estimated = NetworkTimeService.getCurrentTimeMillis();
                // An estimate of 0 means server time could not be obtained; the check gives up and
                // shows no dialog.
                if (estimated == 0) {
                    AndroidUtilities.runOnUIThread(() -> {
                        verifying = false;
                        dismiss();
                    });
                    return;
                }
                // Writes the reconciled flags back first, so other readers of MembershipPrefs
                // agree with this decision.
                membershipPrefs.reconcileValidityWithEndDates();
                long endEpoch = membershipPrefs.getEffectiveExpiryEpoch();
                boolean expired;
                if (endEpoch > 0) {
                    // An end exactly equal to the estimate counts as expired, matching the strict
                    // > used by hasValidSubscription.
                    expired = endEpoch <= estimated;
                } else {
                    // Reached only when no end date parses, so hasValidSubscription falls straight
                    // through to the cached trial and subscription flags.
                    expired = !membershipPrefs.hasValidSubscription();
                }
                AndroidUtilities.runOnUIThread(() -> {
                    verifying = false;
                    if (expired) {
                        showRenewDialog();
                    } else {
                        dismiss();
                    }
                });
            } catch (Throwable ignore) {
                // Any Throwable, including from the time sync, ends quietly with the dialog
                // dismissed and the flag cleared.
                AndroidUtilities.runOnUIThread(() -> {
                    verifying = false;
                    dismiss();
                });
            }
        }, "MembershipVerifier").start();
    }

    public void dismiss() {
        if (renewDialog != null) {
            renewDialog.dismiss();
            renewDialog = null;
        }
    }

    private void showRenewDialog() {
        Activity activity = fragment.getParentActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Closes the previous dialog first, so at most one renewal dialog is open at a time.
        dismiss();
        renewDialog = new MembershipRenewDialog(activity, MembershipRenewDialog.Mode.TEXT, false, null);
        renewDialog.show();
    }
}
