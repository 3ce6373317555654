/*
 * Robolectric tests of the common-phrases screen and its picker, run against the MembershipServer
 * that Members.server() returns. Each test runs setUp first, then either stays unpaid or calls
 * paidLoginWith, which signs up, marks the account paid, logs in and saves a JSON array of phrases
 * through MembershipApi before any screen opens. open() pushes CommonPhrasesActivity over
 * LaunchActivity's top fragment. The tests then edit rows, save, relaunch, and read the visible
 * texts to check order and removals. The server's request log shows whether the phrases were ever
 * fetched.
 */
package org.telegram.ui.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.telegram.testing.Members.EMAIL;
import static org.telegram.testing.Members.PASSWORD;
import static org.telegram.testing.Screens.click;
import static org.telegram.testing.Screens.clickNear;
import static org.telegram.testing.Screens.shows;
import static org.telegram.testing.Screens.str;
import static org.telegram.testing.Screens.toast;
import static org.telegram.testing.Screens.type;
import static org.telegram.testing.Screens.waitUntil;

import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.telegram.messenger.R;
import org.telegram.messenger.translate.membership.CommonPhrasesHelper;
import org.telegram.messenger.translate.membership.MembershipApi;
import org.telegram.testing.Members;
import org.telegram.testing.Screens;
import org.telegram.ui.LaunchActivity;
import standin.MembershipServer;

/** Common phrases: kept on the membership server for paying members, offered by the picker. */
@RunWith(RobolectricTestRunner.class)
public class CommonPhrasesTest {

    /**
     * Set in setUp; tests read its request log and account records through it.
     */
    private MembershipServer server;

    @Before
    public void setUp() {
        Screens.reset();
        server = Members.server();
    }

    @Test
    public void unpaidAccountIsToldASubscriptionIsNeeded() {
        // Logged in but unpaid: the screen must say a membership is needed and must never fetch
        // the phrases, which shows as no GET user/common_phrases in the request log.
        Members.loggedIn();
        Screens.launch();
        open();
        // Behind the renew dialog that the start's expiry check opens.
        assertNotNull(Screens.find(LaunchActivity.instance.getWindow().getDecorView(), str(R.string.LingoNeedMemberForPhrases)));
        assertFalse(server.requests().contains("GET user/common_phrases"));
    }

    @Test
    public void phrasesAreEditedSavedAndComeBackAfterARestart() throws Exception {
        // Two phrases are saved on the server before launch, and the activity gets its own
        // controller so it can be torn down later to act as a restart.
        paidLoginWith("[\"Hello\",\"Thanks\"]");
        ActivityController<LaunchActivity> first = Robolectric.buildActivity(LaunchActivity.class).setup();
        open();
        // Waiting for the last saved phrase means both loaded rows are present before any editing.
        waitUntil(() -> shows("Thanks"));
        type(str(R.string.LingoPhraseHint), "See you");
        click(str(R.string.LingoAdd));
        // With the new row appended after Thanks, one move up puts it between Hello and Thanks;
        // deleting Hello then leaves See you, Thanks, the order asserted after the restart.
        clickNear("See you", str(R.string.LingoMoveUp));
        clickNear("Hello", str(R.string.LingoDelete));
        click(str(R.string.LingoSaveSettings));
        waitUntil(() -> str(R.string.LingoSaved).equals(toast()));

        // Destroying the first activity and launching a fresh one means the list checked below
        // comes from a new screen, not the edited one.
        first.pause().stop().destroy();
        Screens.launch();
        open();
        waitUntil(() -> shows("Thanks"));
        List<String> texts = Screens.texts(Screens.root());
        assertFalse(texts.contains("Hello"));
        // indexOf returns -1 when a text is missing, so the >= 0 check stops a missing See you
        // from passing as coming first.
        assertTrue(texts.toString(), texts.indexOf("See you") >= 0 && texts.indexOf("See you") < texts.indexOf("Thanks"));
    }

    @Test
    public void rowActionsAfterAnEmptiedRowKeepTheOtherPhrases() throws Exception {
        // Four phrases, so that after one row is deleted and another emptied, two remain whose
        // order can be checked.
        paidLoginWith("[\"Hello\",\"Thanks\",\"See you\",\"Bye\"]");
        Screens.launch();
        open();
        waitUntil(() -> shows("Bye"));
        // Deleting an emptied row drops that row alone.
        TextView thanks = Screens.find(Screens.root(), "Thanks");
        // The text is cleared on the view itself, and Delete is looked up within that row's
        // parent, so the row is found by its view rather than by its text, which is now gone.
        thanks.setText("");
        Screens.find((View) thanks.getParent(), str(R.string.LingoDelete)).performClick();
        Screens.idle();
        // Moving the last row up after emptying the first moves it past its new neighbour.
        type("Hello", "");
        clickNear("Bye", str(R.string.LingoMoveUp));
        List<String> texts = Screens.texts(Screens.root());
        // The rows are now an emptied one, Bye and See you, so neither Hello nor Thanks may show,
        // and Bye must come before See you.
        assertFalse(texts.toString(), texts.contains("Hello") || texts.contains("Thanks"));
        assertTrue(texts.toString(), texts.indexOf("Bye") >= 0 && texts.indexOf("Bye") < texts.indexOf("See you"));
    }

    @Test
    public void pickerOffersTheSavedPhrasesAndHandsOverThePickedOne() throws Exception {
        paidLoginWith("[\"Hello\",\"Thanks\"]");
        Screens.launch();
        // A one-slot array lets the lambda record the chosen phrase; the picker is shown straight
        // from CommonPhrasesHelper, with no editing screen open.
        String[] picked = new String[1];
        CommonPhrasesHelper.showPicker(LaunchActivity.instance, phrase -> picked[0] = phrase);
        Screens.idle();
        assertTrue(shows("Hello"));
        click("Thanks");
        assertEquals("Thanks", picked[0]);
    }

    /** A paid account (made so by test code on the stand-in) logged in, with these phrases saved. */
    private void paidLoginWith(String phrases) throws Exception {
        // Sign-up comes first so makePaid finds the account; the phrases are saved after login,
        // sent as a raw JSON array string.
        Members.signUp(EMAIL, PASSWORD);
        Members.makePaid(server, EMAIL);
        MembershipApi.login(EMAIL, PASSWORD);
        MembershipApi.saveCommonPhrases(phrases);
    }

    private static void open() {
        // Pushes the screen over whatever fragment is on top, then lets queued UI work run before
        // the caller starts waiting.
        LaunchActivity.getLastFragment().presentFragment(new CommonPhrasesActivity());
        Screens.idle();
    }
}
