/*
 * Robolectric tests of the member login, forgot-password and account screens, and of the routing
 * that MembershipSessionCoordinator and MembershipStatusSync do when a session ends or the status
 * goes stale. They run against the MembershipServer from Members.server(). Screens are pushed over
 * LaunchActivity's top fragment or reached from the home's account button, and results are read
 * from toasts, the top fragment and MembershipPrefs. The resume tests rely on the refresh being
 * skipped while the last success is recent. lastStatusRefresh16MinutesAgo backdates that time so
 * the next resume refreshes.
 */
package org.telegram.ui.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.telegram.testing.Members.EMAIL;
import static org.telegram.testing.Members.PASSWORD;
import static org.telegram.testing.Screens.click;
import static org.telegram.testing.Screens.shows;
import static org.telegram.testing.Screens.str;
import static org.telegram.testing.Screens.toast;
import static org.telegram.testing.Screens.type;
import static org.telegram.testing.Screens.waitUntil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.translate.membership.MembershipApi;
import org.telegram.messenger.translate.membership.MembershipPrefs;
import org.telegram.messenger.translate.membership.MembershipSessionCoordinator;
import org.telegram.messenger.translate.membership.MembershipStatusSync;
import org.telegram.testing.Members;
import org.telegram.testing.Screens;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.MemberCenterActivity;
import standin.MembershipServer;

/** The in-app member screens, the account screen and the session routing, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MemberScreensTest {

    private MembershipServer server;

    @Before
    public void setUp() {
        Screens.reset();
        server = Members.server();
    }

    @Test
    public void memberLoginRegistersThenLogsIn() {
        Screens.launch();
        LaunchActivity.getLastFragment().presentFragment(new MemberLoginActivity());
        click(str(R.string.LingoNoAccountRegister));
        type(str(R.string.LingoEmailHint), EMAIL);
        // The password field's hint carries the minimum length, so the hint is formatted with 6 to
        // find the field.
        type(LocaleController.formatString(R.string.LingoPasswordMinHint, 6), PASSWORD);
        type(str(R.string.LingoEnterPasswordAgainHint), PASSWORD);
        click(str(R.string.LingoRegister));
        // startsWith lets the success toast carry more text after its opening words.
        waitUntil(() -> toast() != null && toast().startsWith("Registration successful"));

        // Back in login mode with the email kept.
        type(str(R.string.LingoPasswordHint), PASSWORD);
        click(str(R.string.LingoLogin));
        waitUntil(() -> LaunchActivity.getLastFragment() instanceof MemberCenterActivity);
    }

    @Test
    public void forgotPasswordChecksTheAddressThenShowsTheServersAnswer() {
        Members.signUp(EMAIL, PASSWORD);
        Screens.launch();
        // Opened with an incomplete address, which the screen puts in its email field; that is why
        // the field is later found by "ann@".
        LaunchActivity.getLastFragment().presentFragment(new MemberForgotPasswordActivity("ann@"));
        click(str(R.string.LingoSendResetEmail));
        // The incomplete address is refused on the device, with the email hint as the toast, and
        // no forgot request is sent.
        assertEquals(str(R.string.LingoEmailHint), toast());
        assertFalse(server.requests().contains("POST auth/forgot"));

        type("ann@", EMAIL);
        click(str(R.string.LingoSendResetEmail));
        // With a valid address, the server's answer is shown as a toast and the gate ends on top.
        waitUntil(() -> ("A password reset email has been sent to " + EMAIL).equals(toast()));
        assertTrue(LaunchActivity.getLastFragment() instanceof MembershipLaunchLoginActivity);
    }

    @Test
    public void changedPasswordIsTheOneThatLogsIn() throws Exception {
        Members.paidLoggedIn(server, "pro");
        Screens.launch();
        click(str(R.string.LingoAccountManage));
        type(str(R.string.LingoCurrentPassword), PASSWORD);
        type(str(R.string.LingoNewPasswordHint), "better-secret");
        click(str(R.string.LingoUpdatePassword));
        waitUntil(() -> str(R.string.LingoPasswordUpdated).equals(toast()));

        // Logs out only locally, then logs in with the new password straight through
        // MembershipApi; success shows the change reached the server.
        MembershipSessionCoordinator.performLocalLogout();
        MembershipApi.login(EMAIL, "better-secret");
        assertTrue(MembershipPrefs.getInstance().isLoggedIn());
    }

    @Test
    public void refreshStatusShowsAPaidMembership() {
        // Logged in on the Basic plan; makePaid after launch changes the account only on the
        // server, so only the refresh can bring the paid status into MembershipPrefs.
        Members.paidLoggedIn(server, "Basic");
        Screens.launch();
        Members.makePaid(server, EMAIL);
        click(str(R.string.LingoAccountManage));
        click(str(R.string.LingoRefreshMemberStatus));
        waitUntil(() -> str(R.string.LingoMemberValid).equals(toast()));
        assertTrue(MembershipPrefs.getInstance().isProPlanMember());
    }

    @Test
    public void resumingRefreshesTheStatusOnceItIsDue() throws Exception {
        Members.loggedIn();
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        // The home's status refresh on opening is answered; this call waits until it is through, then finds the status fresh.
        waitUntil(() -> server.requests().contains("GET user/status"));
        MembershipStatusSync.refreshIfNeeded(false);
        // The account is now paid on the server, but a resume while the status is still fresh must
        // not refresh, so the local status stays unpaid.
        Members.makePaid(server, EMAIL);
        launch.pause().resume();
        Screens.idle();
        assertFalse(MembershipPrefs.getInstance().hasValidSubscription());

        // Backdating the last success makes the next resume refresh and pick up the paid status.
        lastStatusRefresh16MinutesAgo();
        launch.pause().resume();
        waitUntil(() -> MembershipPrefs.getInstance().hasValidSubscription());
    }

    @Test
    public void userLogoutShowsTheGateWithoutBanner() {
        Members.loggedIn();
        Screens.launch();
        // A logout the user asked for clears the login and returns to the gate with neither the
        // expired banner nor the other-device banner.
        MembershipSessionCoordinator.handleUserLogout(LaunchActivity.getLastFragment());
        Screens.idle();
        assertTrue(LaunchActivity.getLastFragment() instanceof MembershipLaunchLoginActivity);
        assertFalse(MembershipPrefs.getInstance().isLoggedIn());
        assertFalse(shows(str(R.string.LingoSessionExpired)) || shows(str(R.string.LingoSessionOtherDevice)));
    }

    @Test
    public void expiredSessionFoundOnResumeShowsTheGateWithTheExpiredBanner() {
        Members.loggedIn();
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        // A token the server does not accept makes the resume's refresh fail as an expired
        // session, which routes to the gate with the expired banner.
        MembershipPrefs.getInstance().setUserToken("expired-token");
        lastStatusRefresh16MinutesAgo();
        launch.pause().resume();
        waitUntil(() -> LaunchActivity.getLastFragment() instanceof MembershipLaunchLoginActivity);
        assertTrue(shows(str(R.string.LingoSessionExpired)));
    }

    /**
     * Resets MembershipStatusSync and sets the last successful refresh to now minus 960,000 ms (16
     * × 60,000), so the next check treats the status as due.
     */
    private static void lastStatusRefresh16MinutesAgo() {
        MembershipStatusSync.clear();
        MembershipPrefs.getInstance().setStatusLastSuccessAtMs(System.currentTimeMillis() - 16 * 60_000L);
    }
}
