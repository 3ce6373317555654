package org.telegram.messenger.translate.membership;

import org.telegram.messenger.NotificationCenter;

/**
 * Telegram screens are blocked while the membership user is not logged in; notifyRouteChanged
 * posts a global notification so listeners can recheck.
 */
public abstract class MembershipLaunchCoordinator {

    public static boolean blocksTelegramPresentation() {
        return !MembershipPrefs.getInstance().isLoggedIn();
    }

    public static void notifyRouteChanged() {
        NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.lingoMembershipLaunchRouteDidChange);
    }
}
