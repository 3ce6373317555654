/*
 * Covers the rules the membership code builds on, all tied to MembershipPrefs and MembershipApi.
 * These are the date parsing for every server format, the way stored end dates decide whether a
 * subscription counts as valid, and the error texts a failed login turns into. The last test
 * temporarily points the membership base address at a MockWebServer, then restarts
 * MembershipServer so later tests see it again.
 */
package org.telegram.messenger.translate.membership;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.testing.Screens;
import standin.MembershipServer;

/** Rules the membership jobs rest on: server dates, validity from end dates, error texts. */
@RunWith(RobolectricTestRunner.class)
public class MembershipRulesTest {

    @Before
    public void setUp() {
        Screens.reset();
    }

    @Test
    public void serverDatesParseInEveryFormTheServerSends() {
        // t is the instant every parse below is measured against, in milliseconds since the epoch.
        long t = 1735787045000L; // 2025-01-02T03:04:05Z
        assertEquals(t + 678, MembershipPrefs.parseToEpoch("2025-01-02T03:04:05.678Z"));
        assertEquals(t, MembershipPrefs.parseToEpoch("2025-01-02T03:04:05Z"));
        // A zone-less date-time is read in Asia/Shanghai time, eight hours ahead of UTC, so
        // 11:04:05 local equals 03:04:05Z.
        assertEquals(t, MembershipPrefs.parseToEpoch("2025-01-02 11:04:05")); // Asia/Shanghai
        // A bare date is midnight UTC. 3 h 4 m 5 s is 11045 s, so the value is 11045000 ms before
        // t.
        assertEquals(t - 11045000L, MembershipPrefs.parseToEpoch("2025-01-02"));
        // A numeric string is seconds with a fraction, so ".5" adds 500 ms. Any text that cannot
        // be parsed gives 0.
        assertEquals(t + 500, MembershipPrefs.parseToEpoch("1735787045.5"));
        assertEquals(0L, MembershipPrefs.parseToEpoch("soon"));
    }

    @Test
    public void endDatesOverrideTheValidityFlags() throws Exception {
        MembershipPrefs prefs = MembershipPrefs.getInstance();
        // The server's valid flag is true, but the subscription end date has passed, and the date
        // wins, so both checks report invalid.
        prefs.applyUserSnapshot(new JSONObject().put("is_subscription_valid", true).put("subscription_end_date", "2020-01-01"));
        assertFalse(prefs.isSubscriptionValid());
        assertFalse(prefs.hasValidSubscription());

        // A later trial end counts; a blank date keeps the stored one.
        prefs.applyUserSnapshot(new JSONObject().put("trial_end_date", "2999-01-01T00:00:00Z").put("subscription_end_date", " "));
        assertTrue(prefs.hasValidSubscription());
        assertEquals("2020-01-01", prefs.getSubscriptionEndDate());
    }

    @Test
    public void failedRepliesBecomeTheServerMessageOrAStatusText() throws Exception {
        MockWebServer web = new MockWebServer();
        web.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty(MembershipServer.BASE_PROPERTY, "http://127.0.0.1:" + web.getPort() + "/api/");
        try {
            // The four replies are used in order by the four login attempts. A 409 with a JSON
            // message returns that message, a 503 gives "Server error", a 403 gives
            // "Unauthorized", and a 200 whose body holds only success:true gives "Login failed".
            web.enqueue(new MockResponse().setResponseCode(409).setBody("{\"error_code\":\"OTHER\",\"message\":\"Try later\"}"));
            web.enqueue(new MockResponse().setResponseCode(503));
            web.enqueue(new MockResponse().setResponseCode(403));
            web.enqueue(new MockResponse().setResponseCode(200).setBody("{\"success\":true}"));
            for (String expected : new String[]{"Try later", "Server error", "Unauthorized", "Login failed"}) {
                try {
                    MembershipApi.login("ann@example.com", "secret1");
                    fail("no error for " + expected);
                } catch (IllegalStateException e) {
                    assertEquals(expected, e.getMessage());
                }
            }
            // None of the failed attempts, including the one that got a 200, may leave the device
            // logged in.
            assertFalse(MembershipPrefs.getInstance().isLoggedIn());
        } finally {
            web.shutdown();
            // Starting MembershipServer again sets the base property back to its address, which
            // the test changed to the mock server.
            MembershipServer.start();
        }
    }
}
