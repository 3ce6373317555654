package org.telegram.testing;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.translate.membership.MembershipApi;
import org.telegram.messenger.translate.membership.MembershipPrefs;

import standin.MembershipServer;

/**
 * Membership accounts on the server stand-in for tests: the stand-in started and emptied, accounts
 * made and other devices signed in by plain HTTP, and an account made paid (test code only).
 */
public final class Members {

    public static final String EMAIL = "ann@example.com";
    public static final String PASSWORD = "secret1";

    private Members() {
    }

    /** The stand-in, started on loopback with the settings pointing at it, and emptied. */
    public static MembershipServer server() {
        try {
            MembershipServer server = MembershipServer.start();
            server.reset();
            return server;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    public static void signUp(String email, String password) {
        call("auth/register", "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}");
    }

    /** Makes the account EMAIL/PASSWORD and logs this device in through the client's API. */
    public static void loggedIn() {
        signUp(EMAIL, PASSWORD);
        logIn();
    }

    /** As loggedIn, with the account made paid for the plan first, so the home shows no renew dialog. */
    public static void paidLoggedIn(MembershipServer server, String plan) {
        signUp(EMAIL, PASSWORD);
        makePaid(server, EMAIL, plan);
        logIn();
    }

    private static void logIn() {
        try {
            MembershipApi.login(EMAIL, PASSWORD);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Logs in as another device; returns the reply (token, or device_manage_token past the limit). */
    public static JSONObject loginAs(String deviceId, String email, String password) {
        return call("auth/login", "{\"email\":\"" + email + "\",\"password\":\"" + password
                + "\",\"device_name\":\"" + deviceId + "\"}", "X-Device-Id", deviceId);
    }

    /** Makes this device's cached membership a pro plan ending in the future, with no server. */
    public static void makePro() {
        MembershipPrefs membership = MembershipPrefs.getInstance();
        membership.setPlanName("pro");
        membership.setSubscriptionEndDate("2099-01-01T00:00:00Z");
    }

    /** Gives the account a valid pro subscription for a year, as a payment would. */
    public static void makePaid(MembershipServer server, String email) {
        makePaid(server, email, "pro");
    }

    /** Gives the account a valid subscription to the plan for a year, as a payment would. */
    public static void makePaid(MembershipServer server, String email, String plan) {
        try {
            server.user(email)
                    .put("is_subscription_valid", true)
                    .put("plan_name", plan)
                    .put("subscription_end_date", java.time.Instant.now().plusSeconds(365L * 86400).truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString());
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** POSTs JSON to the stand-in's API with the given header name/value pairs; returns the reply. */
    public static JSONObject call(String path, String body, String... headers) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty(MembershipServer.BASE_PROPERTY) + path).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            for (int i = 0; i + 1 < headers.length; i += 2) {
                conn.setRequestProperty(headers[i], headers[i + 1]);
            }
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            try (InputStream in = code < 300 ? conn.getInputStream() : conn.getErrorStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException e) {
            throw new AssertionError(e);
        }
    }
}
