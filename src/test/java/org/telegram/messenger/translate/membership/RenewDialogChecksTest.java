/*
 * Shows the renew dialogs in their places in the UI. An expired text membership gets a dialog on
 * the home screen that back cannot close, and logging out replaces it with the login screen.
 * VoiceMembershipVerifier guards call translation: it claims a trial, offers Premium, lets an
 * entitled user through, and keeps a Basic member's refresh from starting the call. Each test sets
 * up the account on MembershipServer before login or before the next requireAccess call, because
 * the client reads what the server holds at that moment.
 */
package org.telegram.messenger.translate.membership;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.telegram.testing.Members.EMAIL;
import static org.telegram.testing.Members.PASSWORD;
import static org.telegram.testing.Screens.find;
import static org.telegram.testing.Screens.root;
import static org.telegram.testing.Screens.shows;
import static org.telegram.testing.Screens.str;
import static org.telegram.testing.Screens.waitUntil;

import android.app.Dialog;
import android.widget.TextView;

import java.time.Instant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.R;
import org.telegram.testing.Members;
import org.telegram.testing.Screens;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.member.MembershipLaunchLoginActivity;
import standin.MembershipServer;

/** The checks that open the renew dialog: the text membership's expiry and the call-translation gate. */
@RunWith(RobolectricTestRunner.class)
public class RenewDialogChecksTest {

    private MembershipServer server;

    @Before
    public void setUp() {
        Screens.reset();
        server = Members.server();
    }

    @Test
    public void expiredAccountGetsTheNonClosableRenewDialogOnTheHomeUntilTheGateReplacesIt() throws Exception {
        Members.signUp(EMAIL, PASSWORD);
        // The past end date is written to the server record before login, so the snapshot the
        // device caches at login is already expired.
        server.user(EMAIL).put("subscription_end_date", "2020-01-01T00:00:00Z");
        MembershipApi.login(EMAIL, PASSWORD);
        Screens.launch();
        waitUntil(() -> shows(str(R.string.LingoRenewMembership)));
        Dialog renew = Screens.dialog();
        // Back is ignored; the dialog must stay showing.
        renew.onBackPressed();
        assertTrue(renew.isShowing());

        // Logging out from the current fragment must dismiss the renew dialog and leave the login
        // screen on top.
        MembershipSessionCoordinator.handleUserLogout(LaunchActivity.getLastFragment());
        Screens.idle();
        assertFalse(renew.isShowing());
        assertTrue(LaunchActivity.getLastFragment() instanceof MembershipLaunchLoginActivity);
    }

    @Test
    public void voiceGateClaimsATrialThenOffersPremiumAndLetsAnEntitledUserThrough() throws Exception {
        Members.loggedIn();
        Screens.launch();
        VoiceMembershipVerifier gate = new VoiceMembershipVerifier(LaunchActivity.instance, LaunchActivity.getLastFragment());
        boolean[] passed = {false};
        // The callback only sets a flag, so passed[0] records whether the gate let the call go
        // ahead.
        gate.requireAccess(() -> passed[0] = true);
        // The first attempt must claim a trial on the server and end on the offer with Premium
        // selected, without running the callback.
        waitUntil(() -> {
            TextView premium = find(root(), "Premium");
            return premium != null && premium.isSelected();
        });
        assertTrue(server.requests().contains("POST voice/claim-trial"));
        assertFalse(passed[0]);

        gate.dismiss();
        // The server grants a voice subscription 30 days long. The second requireAccess reads it
        // from the server and runs the callback.
        server.user(EMAIL).put("voice_is_subscription_valid", true)
                .put("voice_subscription_end_date", Instant.now().plusSeconds(30L * 86400).toString());
        gate.requireAccess(() -> passed[0] = true);
        waitUntil(() -> passed[0]);
    }

    @Test
    public void basicMembersPaidClaimInTheVoiceGatesDialogDoesNotStartTheCall() {
        // A paid Basic plan avoids the home renew dialog, so the dialog that follows comes from
        // the voice gate alone.
        Members.paidLoggedIn(server, "Basic");
        Screens.launch();
        VoiceMembershipVerifier gate = new VoiceMembershipVerifier(LaunchActivity.instance, LaunchActivity.getLastFragment());
        boolean[] passed = {false};
        gate.requireAccess(() -> passed[0] = true);
        waitUntil(() -> shows(str(R.string.LingoRefreshStatus)));
        Dialog first = Screens.dialog();

        // Pressing refresh closes the first dialog and opens another one that offers refresh
        // again. A Basic plan still does not entitle the user to the call, so the callback never
        // runs.
        Screens.click(str(R.string.LingoRefreshStatus));
        waitUntil(() -> !first.isShowing() && Screens.dialog() != null);
        assertTrue(shows(str(R.string.LingoRefreshStatus)));
        assertFalse(passed[0]);
    }
}
