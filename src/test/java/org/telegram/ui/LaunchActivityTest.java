/*
 * Checks the logged-out start. The activity opens on the membership login gate, whose texts read
 * from the brand name at the top, through an empty email field, to the login and register buttons.
 * The tests also cover the other-device banner after a route change, and a blank email being
 * refused before any request.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.testing.Screens;
import org.telegram.ui.member.MembershipLaunchLoginActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Before
    public void setUp() {
        Screens.reset();
    }

    @Test
    public void startShowsLoginGateWhenLoggedOut() {
        Screens.launch();
        assertTrue(LaunchActivity.getLastFragment() instanceof MembershipLaunchLoginActivity);
        List<String> texts = Screens.texts(Screens.root());
        assertEquals(LocaleController.getString(R.string.LingoAppBrandName), texts.get(0));
        // An empty EditText is listed as its hint in brackets, so this proves the email field is
        // empty.
        assertTrue(texts.toString(), texts.contains("[" + LocaleController.getString(R.string.LingoEmailAddressHint) + "]"));
        assertTrue(texts.contains(LocaleController.getString(R.string.LingoLoginButtonLabel)));
        assertTrue(texts.contains(LocaleController.getString(R.string.LingoRegisterNow)));
        assertTrue(texts.toString(), !Screens.shows(LocaleController.getString(R.string.LingoSessionOtherDevice)));
    }

    @Test
    public void routeChangeShowsGateAloneWithOtherDeviceBanner() {
        LaunchActivity activity = Screens.launch();
        // Route code 1 brings the gate back with the banner that the plain start does not show.
        activity.handleMembershipLaunchRouteChange(1);
        Screens.idle();
        assertTrue(Screens.shows(LocaleController.getString(R.string.LingoSessionOtherDevice)));
        assertTrue(LaunchActivity.getLastFragment() instanceof MembershipLaunchLoginActivity);
    }

    @Test
    public void emptyEmailShowsEnterEmailAndSendsNothing() {
        Screens.launch();
        // Whitespace alone counts as no email.
        Screens.type(LocaleController.getString(R.string.LingoEmailAddressHint), "  ");
        Screens.click(LocaleController.getString(R.string.LingoLoginButtonLabel));
        assertTrue(Screens.shows(LocaleController.getString(R.string.LingoEnterEmail)));
        // A request would disable the button while it runs.
        assertTrue(Screens.find(Screens.root(), LocaleController.getString(R.string.LingoLoginButtonLabel)).isEnabled());
    }
}
