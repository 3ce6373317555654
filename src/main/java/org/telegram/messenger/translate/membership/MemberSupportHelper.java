/*
 * Opens the support chat by presenting SupportChatActivity on a fragment: the one given, or else
 * the last fragment LaunchActivity reports. showFromDialog lets a caller replace this with its own
 * action. shouldShowOnlineSupport hides the option for agent customers as reported by
 * MembershipPrefs.
 */
package org.telegram.messenger.translate.membership;

import android.app.Activity;

import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.member.SupportChatActivity;

/**
 * 专属客服：直接进入在线客服聊天页。
 */
public abstract class MemberSupportHelper {

    public static void show(Activity activity) {
        show(activity, null);
    }

    /**
     * A supplied fragment is used even if activity is null or finishing; without one, the activity
     * only serves as a liveness check and errors while presenting are swallowed.
     */
    public static void show(Activity activity, BaseFragment fragment) {
        if (fragment != null) {
            openOnlineChat(fragment);
            return;
        }
        if (activity == null || activity.isFinishing()) {
            return;
        }
        try {
            BaseFragment last = LaunchActivity.getLastFragment();
            if (last != null) {
                openOnlineChat(last);
            }
        } catch (Exception ignore) {
        }
    }

    public static void openOnlineChat(BaseFragment fragment) {
        if (fragment == null) {
            return;
        }
        fragment.presentFragment(new SupportChatActivity());
    }

    /**
     * 有回调时执行回调，否则按 show 打开客服聊天。
     */
    public static void showFromDialog(Activity activity, Runnable onOpenChat) {
        if (onOpenChat != null) {
            onOpenChat.run();
            return;
        }
        show(activity, null);
    }

    public static boolean shouldShowOnlineSupport() {
        return !MembershipPrefs.getInstance().isAgentCustomer();
    }
}
