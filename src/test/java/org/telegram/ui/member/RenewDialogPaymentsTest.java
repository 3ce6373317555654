/*
 * Robolectric tests of SubscriptionPlansActivity and of the renew dialog that opens over an unpaid
 * member's home, following each payment path until it ends without a payment. Some tests set the
 * default locale to simplified Chinese to reach the Alipay and WeChat options, and the saved
 * locale is put back after each test. The dialog is driven through its labelled buttons, and
 * results are read from on-screen text, toasts, the server's request log or the activity it
 * starts. The Alipay web test builds AlipayWebPayActivity from the started intent and plays
 * through the app link and the return. It then interrupts the polling thread.
 */
package org.telegram.ui.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telegram.testing.Members.EMAIL;
import static org.telegram.testing.Screens.click;
import static org.telegram.testing.Screens.clickNear;
import static org.telegram.testing.Screens.find;
import static org.telegram.testing.Screens.root;
import static org.telegram.testing.Screens.shows;
import static org.telegram.testing.Screens.str;
import static org.telegram.testing.Screens.toast;
import static org.telegram.testing.Screens.waitUntil;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import java.time.Duration;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.telegram.messenger.R;
import org.telegram.messenger.translate.membership.AlipayWebPayActivity;
import org.telegram.testing.Members;
import org.telegram.testing.Screens;
import org.telegram.ui.LaunchActivity;
import standin.MembershipServer;

/** The plans screen and the renew dialog's payment paths, against stand-ins that never take a payment. */
@RunWith(RobolectricTestRunner.class)
public class RenewDialogPaymentsTest {

    /**
     * The default locale as it was when the test object was built, put back by restoreLocale
     * because some tests switch it.
     */
    private final Locale locale = Locale.getDefault();
    private MembershipServer server;

    @Before
    public void setUp() {
        Screens.reset();
        server = Members.server();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void plansAreListedAndALoggedOutUserIsAskedToLogIn() {
        Screens.launch();
        openPlans();
        assertTrue(shows("Basic") && shows("Pro") && shows("Premium"));
        // A logged-out subscribe attempt stops at a login-first toast and opens no dialog.
        clickNear("Pro", str(R.string.LingoGooglePlaySubscribe));
        assertEquals(str(R.string.LingoLoginMemberFirst), toast());
        assertNull(Screens.dialog());
    }

    @Test
    public void subscribingOpensTheDialogOnThatPlan() {
        // The current plan is Basic; choosing Premium opens the dialog showing Basic, with Premium
        // already selected.
        Members.paidLoggedIn(server, "Basic");
        Screens.launch();
        openPlans();
        clickNear("Premium", str(R.string.LingoGooglePlaySubscribe));
        waitUntil(() -> shows(str(R.string.LingoRenewMembership)) && shows("Basic"));
        assertTrue(find(root(), "Premium").isSelected());
    }

    @Test
    public void alipayAppPaymentCreatesAnOrderAndEndsCancelled() {
        // Under simplified Chinese, the create-order request checked below shows that Subscribe
        // Now goes through Alipay.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        Members.loggedIn();
        Screens.launch();
        homeRenewDialog();
        click(str(R.string.LingoSubscribeNow));
        waitUntil(() -> shows(str(R.string.LingoPayCancelled)));
        assertTrue(server.requests().contains("POST alipay/create-order"));
    }

    @Test
    public void alipayWebPaymentOpensThePayPageOnTheOrdersForm() {
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        // Has the server answer the order with a web pay form, so the app starts
        // AlipayWebPayActivity instead.
        server.setAlipayWebPay(true);
        Members.loggedIn();
        LaunchActivity activity = Screens.launch();
        homeRenewDialog();
        click(str(R.string.LingoSubscribeNow));
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlipayWebPayActivity.class.getName(), started.getComponent().getClassName());
        // The form handed over must post back to the server's /pay/return URL.
        assertTrue(started.getStringExtra("pay_form_html").contains("action=\"" + server.url("/pay/return") + "\""));
        // The page falls back to the in-page form, which opens the Alipay app by its link; coming
        // back from the app closes the page, and the payment goes on to ask the server.
        ActivityController<AlipayWebPayActivity> page = Robolectric.buildActivity(AlipayWebPayActivity.class, started).setup();
        // Lets 3.5 s of main-looper time pass before the app link is fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        WebView web = page.get().findViewById(R.id.webPayView);
        // Feeds the page's client an alipays link, as if the form had navigated to the app.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "alipays://platformapi/startapp?appId=20000067");
        // Pausing and resuming stands for leaving to the app and coming back; 400 ms of looper
        // time then lets the page finish.
        page.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(page.get().isFinishing());
        waitUntil(() -> shows(str(R.string.LingoAlipayReturning)));
        // The payment then asks the server for up to 35 seconds: stop it here, so it ends unpaid now.
        Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("renew-alipay")).forEach(Thread::interrupt);
        // With the polling stopped, the dialog reports that no web payment was found.
        waitUntil(() -> shows(str(R.string.LingoAlipayWebNotDetected)));
    }

    @Test
    public void googlePlayPurchaseEndsUnpaid() {
        Members.loggedIn();
        Screens.launch();
        homeRenewDialog();
        // The Google Play purchase never completes, so the flow ends in the cancelled state.
        click(str(R.string.LingoGooglePlaySubscribe));
        waitUntil(() -> shows(str(R.string.LingoPayCancelled)));
    }

    @Test
    public void otherPaymentMethodsShowTheWechatQr() {
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        Members.loggedIn();
        Screens.launch();
        homeRenewDialog();
        // This path shows a QR image, detected by qrShown as any ImageView holding a
        // BitmapDrawable.
        click(str(R.string.LingoOtherPayMethods));
        waitUntil(() -> qrShown(root()));
    }

    @Test
    public void refreshAfterPaymentClosesTheDialog() {
        Members.loggedIn();
        Screens.launch();
        homeRenewDialog();
        // The account is made paid on the server after the dialog opened; refreshing picks that up
        // and dismisses the dialog.
        Members.makePaid(server, EMAIL);
        click(str(R.string.LingoRefreshStatus));
        waitUntil(() -> Screens.dialog() == null);
    }

    private static void openPlans() {
        // Waits for the last plan to be listed, so all three are on screen before any click.
        LaunchActivity.getLastFragment().presentFragment(new SubscriptionPlansActivity());
        waitUntil(() -> shows("Premium"));
    }

    /** The renew dialog that the start's expiry check opens over an unpaid account's home. */
    private static void homeRenewDialog() {
        // Waiting for both the title and a plan name means the dialog's plans have loaded.
        waitUntil(() -> shows(str(R.string.LingoRenewMembership)) && shows("Premium"));
    }

    /**
     * Depth-first search of the view tree that returns true at the first ImageView showing a
     * bitmap; the loop condition also ends at leaf views that are not ViewGroups.
     */
    private static boolean qrShown(View view) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (qrShown(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }
}
