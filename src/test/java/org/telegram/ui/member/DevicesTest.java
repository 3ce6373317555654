/*
 * Robolectric tests of DevicesActivity, the list of devices signed in to one account, run against
 * the MembershipServer from Members.server(). Members.loginAs creates the extra devices under
 * their own names, while the app logs in as this device; open() then launches LaunchActivity and
 * pushes the devices screen. The tests check row order and labels and the count line built from
 * LingoDeviceCount. They also sign out one device or all others through OK on a confirmation. A
 * failed load must leave the screen open with the server's message shown as a toast.
 */
package org.telegram.ui.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.telegram.testing.Members.EMAIL;
import static org.telegram.testing.Members.PASSWORD;
import static org.telegram.testing.Screens.click;
import static org.telegram.testing.Screens.clickNear;
import static org.telegram.testing.Screens.shows;
import static org.telegram.testing.Screens.str;
import static org.telegram.testing.Screens.toast;
import static org.telegram.testing.Screens.waitUntil;

import android.os.Build;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.translate.membership.MembershipApi;
import org.telegram.messenger.translate.membership.MembershipPrefs;
import org.telegram.testing.Members;
import org.telegram.testing.Screens;
import org.telegram.ui.LaunchActivity;
import standin.MembershipServer;

/** The devices screen: the account's devices listed, other devices signed out. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    private MembershipServer server;

    @Before
    public void setUp() {
        Screens.reset();
        server = Members.server();
    }

    @Test
    public void listShowsBothDevicesAndMarksThisOne() {
        Members.paidLoggedIn(server, "pro");
        Members.loginAs("phone-b", EMAIL, PASSWORD);
        open();
        waitUntil(() -> shows("phone-b"));
        List<String> texts = Screens.texts(Screens.root());
        // The this-device label must come directly after this device's model name, Build.MODEL, in
        // the visible texts, and exactly one sign-out button may appear, the one for phone-b.
        assertEquals(texts.toString(), texts.indexOf(Build.MODEL) + 1, texts.indexOf(str(R.string.LingoThisDevice)));
        assertEquals(1, Collections.frequency(texts, str(R.string.LingoSignOutThisDevice)));
        // count(2, 2): two devices out of a limit of two.
        assertTrue(shows(count(2, 2)));
    }

    @Test
    public void signingOutTheOtherDeviceRemovesItAndItsNextStatusIsKicked() {
        Members.paidLoggedIn(server, "pro");
        // The token phone-b got from its login is kept so the test can later act as that device.
        String otherToken = Members.loginAs("phone-b", EMAIL, PASSWORD).optString("token");
        open();
        waitUntil(() -> shows("phone-b"));
        clickNear("phone-b", str(R.string.LingoSignOutThisDevice));
        // Sign-out asks for confirmation first; OK sends it, and the count drops to one of two.
        click(str(R.string.OK));
        waitUntil(() -> shows(count(1, 2)));
        assertFalse(shows("phone-b"));

        // The app switched to phone-b: its next status call is told it was signed out.
        MembershipPrefs.getInstance().setUserToken(otherToken);
        // The status call made with phone-b's token must throw SessionInvalidException with kicked
        // set.
        assertTrue(assertThrows(MembershipApi.SessionInvalidException.class, MembershipApi::getUserStatus).kicked);
    }

    @Test
    public void signingOutAllOthersLeavesOnlyThisDevice() throws Exception {
        Members.signUp(EMAIL, PASSWORD);
        // The limit is raised to three before paying, so this device can log in as the third
        // alongside phone-a and phone-b.
        server.user(EMAIL).put("device_limit", 3);
        Members.makePaid(server, EMAIL);
        Members.loginAs("phone-a", EMAIL, PASSWORD);
        Members.loginAs("phone-b", EMAIL, PASSWORD);
        MembershipApi.login(EMAIL, PASSWORD);
        open();
        waitUntil(() -> shows("phone-b"));
        click(str(R.string.LingoSignOutOtherDevices));
        click(str(R.string.OK));
        // count(1, 3): only this device remains under the raised limit, and with no other devices
        // the sign-out-all button is gone.
        waitUntil(() -> shows(count(1, 3)));
        assertFalse(shows("phone-a") || shows("phone-b") || shows(str(R.string.LingoSignOutOtherDevices)));
        assertTrue(shows(str(R.string.LingoThisDevice)));
    }

    @Test
    public void failedLoadShowsTheServersMessage() {
        Members.loggedIn();
        Screens.launch();
        // Waits for the home's first status call, so it is served by the working base before the
        // base is moved.
        waitUntil(() -> server.requests().contains("GET user/status"));
        // A base the stand-in does not serve: every call answers 404 "Not found".
        System.setProperty(MembershipServer.BASE_PROPERTY, server.url("/down/"));
        LaunchActivity.getLastFragment().presentFragment(new DevicesActivity());
        waitUntil(() -> "Not found".equals(toast()));
        assertTrue(LaunchActivity.getLastFragment() instanceof DevicesActivity);
    }

    /**
     * LaunchActivity is launched before the push, so getLastFragment has a fragment to present
     * from.
     */
    private static void open() {
        Screens.launch();
        LaunchActivity.getLastFragment().presentFragment(new DevicesActivity());
    }

    /**
     * Formats the count line the same way the screen does; for example, count(1, 2) is
     * LingoDeviceCount filled with 1 and 2.
     */
    private static String count(int devices, int limit) {
        return LocaleController.formatString(R.string.LingoDeviceCount, devices, limit);
    }
}
