/*
 * Robolectric tests of the login gate that LaunchActivity shows while no member is logged in, run
 * against the MembershipServer from Members.server(). They drive the gate by typing into fields
 * found by their hint text and clicking labelled buttons. They then check the server's request log
 * and accounts, the email saved in MembershipPrefs, and which fragment ends on top. In the
 * device-limit test, two other devices log in first, so this device's login is refused with a
 * device chooser. One of them later signs this device out by challenge, which must send the app
 * back to the gate.
 */
package org.telegram.ui.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.telegram.testing.Members.EMAIL;
import static org.telegram.testing.Members.PASSWORD;
import static org.telegram.testing.Screens.click;
import static org.telegram.testing.Screens.clickNear;
import static org.telegram.testing.Screens.shows;
import static org.telegram.testing.Screens.str;
import static org.telegram.testing.Screens.type;
import static org.telegram.testing.Screens.waitUntil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.R;
import org.telegram.messenger.translate.membership.MembershipPrefs;
import org.telegram.testing.Members;
import org.telegram.testing.Screens;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.MemberCenterActivity;
import standin.MembershipServer;

/** The login gate LaunchActivity shows while logged out: register, log in, device limit. */
@RunWith(RobolectricTestRunner.class)
public class LoginGateTest {

    private MembershipServer server;

    @Before
    public void setUp() {
        Screens.reset();
        server = Members.server();
    }

    @Test
    public void registerChecksTheConfirmFieldThenCreatesTheAccount() {
        Screens.launch();
        // Switches the gate into its register mode.
        click(str(R.string.LingoRegisterNow));
        type(str(R.string.LingoEmailAddressHint), "new@example.com");
        type(str(R.string.LingoPasswordHint), "secret1");
        type(str(R.string.LingoConfirmPassword), "secret2");
        click(str(R.string.LingoRegister));
        assertTrue(shows(str(R.string.LingoPasswordMismatch)));
        // The mismatched confirm field is caught on the device, so no request reaches the server.
        assertTrue(server.requests().isEmpty());

        type(str(R.string.LingoConfirmPassword), "secret1");
        click(str(R.string.LingoRegister));
        // Only the confirm field was retyped; the email and password keep their earlier values.
        waitUntil(() -> shows("Registration successful"));
        assertNotNull(server.user("new@example.com"));
    }

    @Test
    public void loginShowsTheServersRefusalThenOpensTheHome() {
        Members.signUp(EMAIL, PASSWORD);
        Screens.launch();
        // A wrong password must show the server's refusal text, and the same gate then accepts the
        // right one.
        logIn("wrong-password");
        waitUntil(() -> shows("Incorrect email or password"));

        logIn(PASSWORD);
        waitUntil(() -> LaunchActivity.getLastFragment() instanceof MemberCenterActivity);
        assertEquals(EMAIL, MembershipPrefs.getInstance().getUserEmail());
    }

    @Test
    public void thirdDeviceSignsOneOutAndASignedOutDeviceReturnsToTheGate() {
        Members.signUp(EMAIL, PASSWORD);
        Members.makePaid(server, EMAIL);
        Members.loginAs("phone-a", EMAIL, PASSWORD);
        Members.loginAs("phone-b", EMAIL, PASSWORD);
        Screens.launch();
        logIn(PASSWORD);
        // With phone-a and phone-b already signed in, this login hits the device limit, and both
        // devices are listed so one can be signed out.
        waitUntil(() -> shows(str(R.string.LingoDeviceLimitReached)));
        assertTrue(shows("phone-a") && shows("phone-b"));
        // Signing phone-a out from the refusal lets this device's login go through to
        // MemberCenterActivity.
        clickNear("phone-a", str(R.string.LingoSignOutThisDevice));
        waitUntil(() -> LaunchActivity.getLastFragment() instanceof MemberCenterActivity);
        // The home's status refresh on opening is answered before this device is signed out.
        waitUntil(() -> server.requests().contains("GET user/status"));

        // phone-a comes back past the limit and signs this device out the same way.
        JSONObject refused = Members.loginAs("phone-a", EMAIL, PASSWORD);
        // The refused login's device_manage_token, sent as the X-Device-Manage-Token header,
        // authorises signing out a device named by id, here this device's id from MembershipPrefs.
        Members.call("session/logout_device_by_challenge",
                "{\"device_id\":\"" + MembershipPrefs.getInstance().getDeviceId() + "\"}",
                "X-Device-Manage-Token", refused.optString("device_manage_token"));
        click(str(R.string.LingoAccountManage));
        // The status refresh is what tells the app it was signed out, so the gate comes back with
        // the other-device banner.
        click(str(R.string.LingoRefreshMemberStatus));
        waitUntil(() -> LaunchActivity.getLastFragment() instanceof MembershipLaunchLoginActivity);
        assertTrue(shows(str(R.string.LingoSessionOtherDevice)));
    }

    /**
     * Fills the gate's email and password fields, found by their hints, and presses login.
     */
    private static void logIn(String password) {
        type(str(R.string.LingoEmailAddressHint), EMAIL);
        type(str(R.string.LingoPasswordHint), password);
        click(str(R.string.LingoLoginButtonLabel));
    }
}
