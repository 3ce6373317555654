/*
 * Turns the end of a membership session (kicked by another device, expired token or user logout)
 * into a local logout followed by a move to the member login screen. The handlers wipe local state
 * on the calling thread, then post openMembershipLogin to the UI thread. openMembershipLogin
 * tries, in order: LaunchActivity's route change, presenting MemberLoginActivity on a fragment,
 * and finally storing the reason in pendingReason for consumePendingIfAny to replay later. A user
 * logout (reason 3) shows no toast.
 */
package org.telegram.messenger.translate.membership;

import android.app.Activity;
import android.widget.Toast;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.member.MemberLoginActivity;

/**
 * 处理会员 token 失效、被其他设备踢下线以及用户主动退出登录。
 * 用户主动登出也走登录入口路由，只是不弹 Toast。
 * <p>
 * reason：1 = 被其他设备踢下线，2 = 登录过期，3 = 用户主动登出。
 */
public abstract class MembershipSessionCoordinator {

    /**
     * 0 means nothing is pending; any other value is a reason waiting for consumePendingIfAny.
     */
    private static volatile int pendingReason = 0;

    /**
     * 根据异常得到登录页需要的 reason：被踢下线为 1，否则为 2（过期）。
     */
    public static int reasonFrom(MembershipApi.SessionInvalidException e) {
        // A null exception counts as expiry, reason 2.
        if (e != null && e.kicked) {
            return 1;
        }
        return 2;
    }

    /**
     * Reason 3 and any unknown value map to the generic invalid-session text; openMembershipLogin
     * never toasts it for reason 3.
     */
    public static String messageFor(int reason) {
        switch (reason) {
            case 1:
                return LocaleController.getString(R.string.LingoSessionOtherDevice);
            case 2:
                return LocaleController.getString(R.string.LingoSessionExpired);
            default:
                return LocaleController.getString(R.string.LingoSessionInvalid);
        }
    }

    public static void performLocalLogout() {
        MembershipStatusSync.clear();
        MembershipPrefs.getInstance().logout();
        NetworkTimeService.clearCache();
    }

    public static void handleSessionInvalid(MembershipApi.SessionInvalidException e) {
        handleSessionInvalid(null, e);
    }

    public static void handleSessionInvalid(BaseFragment fragment, MembershipApi.SessionInvalidException e) {
        final int reason = reasonFrom(e);
        performLocalLogout();
        // The reason is computed before the logout and captured, so the UI step does not depend on
        // state the logout has just removed.
        AndroidUtilities.runOnUIThread(() -> openMembershipLogin(fragment, reason));
    }

    public static void handleUserLogout(BaseFragment fragment) {
        performLocalLogout();
        AndroidUtilities.runOnUIThread(() -> openMembershipLogin(fragment, 3));
    }

    public static void consumePendingIfAny(BaseFragment fragment) {
        int reason = pendingReason;
        if (reason == 0) {
            return;
        }
        // Cleared before opening, so if every route fails again, openMembershipLogin stores the
        // reason afresh instead of the old one lingering.
        pendingReason = 0;
        openMembershipLogin(fragment, reason);
    }

    private static void openMembershipLogin(BaseFragment fragment, int reason) {
        final String message = messageFor(reason);
        final Activity parentActivity = resolveActivity(fragment);
        // No toast for a user logout, or when neither the fragment nor LaunchActivity provides an
        // Activity.
        if (parentActivity != null && reason != 3) {
            try {
                Toast.makeText(parentActivity, message, Toast.LENGTH_LONG).show();
            } catch (Throwable ignore) {
            }
        }

        LaunchActivity launchActivity = LaunchActivity.instance;
        if (launchActivity != null) {
            try {
                // Success returns at once; a Throwable falls through to presenting the login
                // screen directly.
                launchActivity.handleMembershipLaunchRouteChange(reason);
                return;
            } catch (Throwable ignore) {
            }
        }

        if (fragment == null) {
            try {
                fragment = LaunchActivity.getLastFragment();
            } catch (Throwable ignore) {
            }
        }
        if (fragment != null) {
            try {
                fragment.presentFragment(new MemberLoginActivity(reason));
                return;
            } catch (Throwable ignore) {
            }
        }
        // Last resort: the reason is kept for a later consumePendingIfAny call, and route
        // listeners are notified.
        pendingReason = reason;
        MembershipLaunchCoordinator.notifyRouteChanged();
    }

    private static Activity resolveActivity(BaseFragment fragment) {
        if (fragment != null && fragment.getParentActivity() != null) {
            return fragment.getParentActivity();
        }
        return LaunchActivity.instance;
    }
}
