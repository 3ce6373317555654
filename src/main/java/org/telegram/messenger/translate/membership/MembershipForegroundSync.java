package org.telegram.messenger.translate.membership;

import android.util.Log;

/**
 * Starts a background thread to refresh membership status when logged in, skipping calls while a
 * previous refresh is running. An invalid session goes to MembershipSessionCoordinator; other
 * errors are only logged.
 */
public abstract class MembershipForegroundSync {

    private static volatile boolean running;

    public static void syncOnForeground() {
        if (!MembershipPrefs.getInstance().isLoggedIn() || running) {
            return;
        }
        running = true;
        new Thread(() -> {
            try {
                MembershipStatusSync.refreshIfNeeded(false);
            } catch (MembershipApi.SessionInvalidException e) {
                Log.w("MembershipForegroundSync", "session invalid on foreground sync", e);
                MembershipSessionCoordinator.handleSessionInvalid(e);
            } catch (Exception e) {
                Log.w("MembershipForegroundSync", "foreground status sync failed", e);
            } finally {
                // Cleared on every outcome, so a failed refresh does not block later ones.
                running = false;
            }
        }, "membership-fg-sync").start();
    }
}
