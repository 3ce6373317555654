/*
 * Hosts the app's fragment stack and decides which screen sits at its root. On create it records
 * itself as the running instance, seeds the user language, subscribes to membership route changes
 * and calls route(). route() shows either the membership login gate alone, or the member center
 * alone with a MembershipVerifier attached, and it runs again on every route-change notification.
 * homeFragment and verifier are shared between route, handleMembershipLaunchRouteChange and
 * onResume, which re-syncs membership and re-verifies on each return to the foreground.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.translate.TranslationLanguageHelper;
import org.telegram.messenger.translate.membership.MembershipForegroundSync;
import org.telegram.messenger.translate.membership.MembershipLaunchCoordinator;
import org.telegram.messenger.translate.membership.MembershipSessionCoordinator;
import org.telegram.messenger.translate.membership.MembershipVerifier;
import org.telegram.messenger.translate.update.LingoAppUpdateChecker;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.member.MembershipLaunchLoginActivity;

/**
 * The start: shows the fragment stack, with the membership login gate while no member is logged
 * in and the home screen otherwise.
 */
public class LaunchActivity extends Activity implements NotificationCenter.NotificationCenterDelegate {

    /**
     * The running activity; onDestroy clears it only if it still points at that same activity.
     */
    public static LaunchActivity instance;

    private ActionBarLayout actionBarLayout;
    /** The home fragment last shown by route(), null while the gate is up. */
    private BaseFragment homeFragment;
    /** Checks the membership's expiry for the home and shows the renew dialog over it. */
    private MembershipVerifier verifier;

    /**
     * Returns null before the layout exists or when no activity is running.
     */
    public static BaseFragment getLastFragment() {
        LaunchActivity activity = instance;
        if (activity == null || activity.actionBarLayout == null) {
            return null;
        }
        return activity.actionBarLayout.getLastFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        AndroidUtilities.statusBarHeight = AndroidUtilities.getStatusBarHeight(this);
        // Runs before the first route(), using the locale the app currently shows.
        TranslationLanguageHelper.seedUserLanguageFromAppLocaleIfNeeded(LocaleController.getInstance().getCurrentLocaleInfo());

        actionBarLayout = new ActionBarLayout(this);
        setContentView(actionBarLayout);

        // Subscribed before route() and removed in onDestroy.
        NotificationCenter.getGlobalInstance().addObserver(this, NotificationCenter.lingoMembershipLaunchRouteDidChange);
        route();
        LingoAppUpdateChecker.scheduleCheckAndShow(this);
    }

    /** The login gate while membership blocks the app, else the home; a screen already right stays. */
    private void route() {
        if (MembershipLaunchCoordinator.blocksTelegramPresentation()) {
            // If the gate is already the only screen, it is kept as is, along with the banner
            // reason it was opened with.
            if (actionBarLayout.getFragmentStack().size() == 1 && getLastFragment() instanceof MembershipLaunchLoginActivity) {
                return;
            }
            // Reason 0 is used when routing itself decides the gate is needed.
            handleMembershipLaunchRouteChange(0);
        } else {
            // If the home is still anywhere in the stack, it stays, together with any screens
            // opened over it.
            if (homeFragment != null && actionBarLayout.getFragmentStack().contains(homeFragment)) {
                return;
            }
            // Each new home gets its own verifier, and the first check runs at once.
            homeFragment = new MemberCenterActivity();
            actionBarLayout.showFragmentAlone(homeFragment);
            verifier = new MembershipVerifier(homeFragment);
            verifier.verify(false);
        }
    }

    /** Shows the login gate alone, with the banner for the logout reason. */
    public void handleMembershipLaunchRouteChange(int reason) {
        // Clearing homeFragment makes onResume skip verification and makes the next route() build
        // a fresh home.
        homeFragment = null;
        // The verifier stays null until a home has been shown once.
        if (verifier != null) {
            // The renew dialog closes with the home.
            verifier.dismiss();
        }
        actionBarLayout.showFragmentAlone(new MembershipLaunchLoginActivity(reason));
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.lingoMembershipLaunchRouteDidChange) {
            route();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        actionBarLayout.onResume();
        MembershipForegroundSync.syncOnForeground();
        // The top fragment may be null here if nothing has been shown.
        MembershipSessionCoordinator.consumePendingIfAny(getLastFragment());
        if (homeFragment != null) {
            // route() always sets verifier together with homeFragment, so it is non-null here.
            verifier.verify(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        actionBarLayout.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the top fragment receives the result.
        BaseFragment top = actionBarLayout.getLastFragment();
        if (top != null) {
            top.onActivityResultFragment(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // The layout handles back first, for example by closing the top fragment; the activity
        // finishes only when the layout declines.
        if (!actionBarLayout.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing first stops a late notification from calling route() on a layout that has
        // been cleared.
        NotificationCenter.getGlobalInstance().removeObserver(this, NotificationCenter.lingoMembershipLaunchRouteDidChange);
        actionBarLayout.clear();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
