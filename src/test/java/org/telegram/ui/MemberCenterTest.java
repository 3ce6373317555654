/*
 * Drives the member center against the membership server from Members.server(), set up per test
 * after Screens.reset(). Each test sets the account state first (logged out, logged in unpaid, or
 * paid with a plan), then launches. The tests read the status card and rows by their texts and
 * open each row's screen. They test the action-bar refresh by holding the server's monitor, which
 * catches the icon mid-spin. Private state is read by reflection, and a spin is sensed by
 * advancing the main looper clock.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telegram.testing.Members.EMAIL;
import static org.telegram.testing.Members.PASSWORD;
import static org.telegram.testing.Screens.click;
import static org.telegram.testing.Screens.clickNear;
import static org.telegram.testing.Screens.find;
import static org.telegram.testing.Screens.root;
import static org.telegram.testing.Screens.shows;
import static org.telegram.testing.Screens.str;
import static org.telegram.testing.Screens.toast;
import static org.telegram.testing.Screens.waitUntil;

import android.os.Looper;
import android.view.View;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.R;
import org.telegram.messenger.translate.membership.MembershipApi;
import org.telegram.messenger.translate.membership.MembershipPrefs;
import org.telegram.testing.Members;
import org.telegram.testing.Screens;
import org.telegram.ui.member.AccountManageActivity;
import org.telegram.ui.member.CommonPhrasesActivity;
import org.telegram.ui.member.DevicesActivity;
import org.telegram.ui.member.MembershipLaunchLoginActivity;
import org.telegram.ui.member.SubscriptionPlansActivity;
import org.telegram.ui.member.SupportChatActivity;
import standin.HelpDeskServer;
import standin.MembershipServer;

/** The member center, the logged-in home: status card, rows, refresh and logout, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MemberCenterTest {

    private MembershipServer server;

    @Before
    public void setUp() {
        Screens.reset();
        server = Members.server();
    }

    @Test
    public void loggedOutShowsTheLoginCardWithLoginAndSupportRows() {
        Screens.launch();
        // Logged out, the start lands on the gate, so the center is pushed on top by hand.
        LaunchActivity.getLastFragment().presentFragment(new MemberCenterActivity());
        assertTrue(shows(str(R.string.LingoNotLoggedIn)) && shows(str(R.string.LingoLoginToUseTranslate)));
        assertTrue(shows(str(R.string.LingoLoginRegister)) && shows(str(R.string.LingoOnlineSupport)));
        // The features section is absent while logged out.
        assertFalse(shows(str(R.string.LingoFeatures)));
    }

    @Test
    public void unpaidAccountShowsTheExpiredCardWithTheRenewalHint() {
        Members.loggedIn();
        Screens.launch();
        // The card shows behind the renew dialog that the start's expiry check opens.
        waitUntil(() -> shows(str(R.string.LingoRenewMembership)));
        // The activity's own window, since root() would return the renew dialog in front of it.
        View home = LaunchActivity.instance.getWindow().getDecorView();
        assertTrue(find(home, str(R.string.LingoExpired)) != null && find(home, EMAIL) != null);
        assertEquals(str(R.string.LingoNotSubscribed) + "\n请续费后继续使用翻译功能。",
                find(home, str(R.string.LingoNotSubscribed)).getText().toString());
    }

    @Test
    public void paidAccountShowsTheActiveCardWithPlanAndDaysLeft() throws Exception {
        // Sign-up, payment and login all happen before launch, so the start reads a paid status.
        Members.signUp(EMAIL, PASSWORD);
        Members.makePaid(server, EMAIL);
        MembershipApi.login(EMAIL, PASSWORD);
        Screens.launch();
        assertTrue(shows(str(R.string.LingoSubActive)));
        // A year ahead, rounded up to whole days.
        String detail = find(root(), "days left").getText().toString();
        // The pattern accepts either 365 or 366 days, as the count is rounded up.
        assertTrue(detail, detail.matches("pro\nExpires \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d \\(36[56] days left\\)"));
    }

    @Test
    public void everyRowOpensItsScreen() throws Exception {
        // The support row's screen needs the help desk server, so it is started and reset first.
        HelpDeskServer.start().reset();
        Members.paidLoggedIn(server, "pro");
        Screens.launch();
        Object[][] rows = {
                {R.string.LingoTranslateSettings, TranslationSettingsActivity.class},
                {R.string.LingoCommonPhrases, CommonPhrasesActivity.class},
                {R.string.LingoDeviceManage, DevicesActivity.class},
                {R.string.LingoSubscriptionPlans, SubscriptionPlansActivity.class},
                {R.string.LingoOnlineSupport, SupportChatActivity.class},
                {R.string.LingoAccountManage, AccountManageActivity.class},
        };
        for (Object[] row : rows) {
            click(str((Integer) row[0]));
            assertEquals(row[1], LaunchActivity.getLastFragment().getClass());
            // Closing each screen and idling until the pop finishes puts the center back on top,
            // so the next row is clicked on the center.
            LaunchActivity.getLastFragment().finishFragment();
            Screens.idle();
            assertTrue(LaunchActivity.getLastFragment() instanceof MemberCenterActivity);
        }
    }

    @Test
    public void refreshSpinsAndRedrawsAndItsFailureShowsAToast() {
        Members.paidLoggedIn(server, "Basic");
        Screens.launch();
        MemberCenterActivity center = (MemberCenterActivity) LaunchActivity.getLastFragment();
        // Menu item 1 is the refresh action; its icon view turns while a refresh runs, and the
        // click is sent to the icon's parent.
        View icon = center.getActionBar().createMenu().getItem(1).getIconView();
        // The silent refresh on opening is done (its spin may not have shown yet).
        waitUntil(() -> !refreshing(center));
        // The plan changes on the server only now, so a redraw to pro can come only from the
        // manual refresh.
        Members.makePaid(server, EMAIL);
        // The stand-in answers only once the test lets go of it.
        synchronized (server) {
            ((View) icon.getParent()).performClick();
            assertTrue(spinning(icon));
            // Still Basic while the server is held: the card redraws only after the answer
            // arrives.
            assertTrue(plan().startsWith("Basic\n"));
        }
        waitUntil(() -> plan().startsWith("pro\n") && !spinning(icon));

        // Pointing the base URL at a path the server does not serve makes the next refresh fail
        // with "Not found".
        System.setProperty(MembershipServer.BASE_PROPERTY, server.url("/down/"));
        ((View) icon.getParent()).performClick();
        waitUntil(() -> "Not found".equals(toast()) && !spinning(icon));
        // The failed refresh keeps the last good plan on the card.
        assertTrue(plan().startsWith("pro\n"));
    }

    @Test
    public void logoutAsksThenReturnsToTheGate() {
        Members.paidLoggedIn(server, "pro");
        Screens.launch();
        click(str(R.string.LingoLogout));
        assertTrue(shows(str(R.string.LingoLogoutConfirmMsg)));
        // Scoped to the group holding Cancel, so the confirm dialog's action button is pressed
        // rather than another view with matching text.
        clickNear(str(R.string.LingoCancel), str(R.string.LingoLogoutAction));
        assertTrue(LaunchActivity.getLastFragment() instanceof MembershipLaunchLoginActivity);
        assertFalse(MembershipPrefs.getInstance().isLoggedIn());
        assertEquals(str(R.string.LingoLoggedOut), toast());
    }

    @Test
    public void agentCustomerSeesNoSupportRow() throws Exception {
        Members.paidLoggedIn(server, "pro");
        // The flag goes onto the server's record after login, so only the fetch on opening can
        // carry it.
        server.user(EMAIL).put("hide_online_support_menu", true);
        Screens.launch();
        // The row shows from the cached status until the refresh on opening brings the flag.
        waitUntil(() -> !shows(str(R.string.LingoOnlineSupport)));
        assertTrue(shows(str(R.string.LingoAccountManage)) && shows(str(R.string.LingoLogout)));
    }

    /** The status card's plan line. */
    private static String plan() {
        // Found through find's contains fallback on "days left"; its first line is the plan name.
        return find(root(), "days left").getText().toString();
    }

    /** Whether the icon turns while the main looper's clock moves on 100 ms. */
    private static boolean refreshing(MemberCenterActivity center) {
        // Reads the activity's private refreshing flag by reflection; a missing field fails the
        // test.
        try {
            Field field = MemberCenterActivity.class.getDeclaredField("refreshing");
            field.setAccessible(true);
            return field.getBoolean(center);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean spinning(View icon) {
        // Each call moves the main looper clock on by 100 ms and reports whether the rotation
        // changed, so an icon at rest reads false.
        float before = icon.getRotation();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return icon.getRotation() != before;
    }
}
