/*
 * Wraps a JSON-over-HTTP membership service: public methods build a body or query path, attach
 * device and bearer headers, send at most one call through request, parse the reply with
 * parseJsonObject and turn a non-2xx code (or, on most endpoints, a false "success" flag) into an
 * IllegalStateException worded by friendlyMessage. Login and status calls store the returned token
 * and user snapshot in MembershipPrefs and copy provider settings into TranslationPrefs, and later
 * calls read that token back through requireToken, so login must succeed before any of them can
 * run. Session loss surfaces as SessionInvalidException, and a full device quota as
 * DeviceLimitException, whose manage token drives the challenge-based device calls. Checked I/O
 * and JSON errors can escape through rethrow even where a method does not declare them.
 */
package org.telegram.messenger.translate.membership;

import android.os.Build;
import android.text.TextUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.translate.TranslationPrefs;

/**
 * Minimal http client for membership endpoints.
 */
public abstract class MembershipApi {

    /**
     * Used only when the lingo.membership.base system property is unset; relative paths such as
     * "auth/login" are appended to it directly.
     */
    private static final String API_BASE = "https://api.service.example/api/";

    /**
     * Thrown only by login, for a 409 whose error_code is DEVICE_LIMIT_REACHED; it keeps the whole
     * response so the caller can list devices and pass the manage token to getDevicesByChallenge
     * and logoutDeviceByChallenge without a bearer token.
     */
    public static class DeviceLimitException extends Exception {
        public final JSONObject response;

        public DeviceLimitException(JSONObject response) {
            // Prefers the server's "message" and falls back to the fixed text when the response or
            // that field is missing, so a null response is accepted.
            super(response != null ? response.optString("message", "Device limit reached") : "Device limit reached");
            this.response = response;
        }

        /**
         * Returns null when the field is absent; passing that null on makes the challenge calls
         * fail with "No manage token" before any request.
         */
        public String getDeviceManageToken() {
            return response != null ? response.optString("device_manage_token", null) : null;
        }

        /**
         * Null when the response has no "devices" array, unlike getDevices, which substitutes an
         * empty array.
         */
        public JSONArray getDevices() {
            return response != null ? response.optJSONArray("devices") : null;
        }
    }

    /**
     * kicked separates a session ended by the server ("kicked" flag or status) from a plain need
     * to log in again; the 401 checks in the payment and trial calls always pass false.
     */
    public static class SessionInvalidException extends Exception {
        public final boolean kicked;

        public SessionInvalidException(boolean kicked) {
            super(kicked ? "Session kicked" : "Need login");
            this.kicked = kicked;
        }
    }

    /**
     * The body is normalised to "" so parseJsonObject turns an empty or missing reply into an
     * empty JSONObject instead of failing.
     */
    private static final class HttpResult {
        final int code;
        final String body;

        HttpResult(int code, String body) {
            this.code = code;
            this.body = body != null ? body : "";
        }
    }

    /**
     * Uses the device model as the device name and falls back to "Android" when the platform
     * reports none.
     */
    public static JSONObject login(String email, String password) throws java.net.MalformedURLException, java.net.ProtocolException, JSONException, DeviceLimitException {
        String deviceName = Build.MODEL;
        if (deviceName == null) {
            deviceName = "Android";
        }
        return login(email, password, deviceName);
    }

    /**
     * On success, writes login state, token, email and user snapshot to MembershipPrefs, marks the
     * status sync, then copies the token and user settings into TranslationPrefs; the response
     * JSON is returned unchanged.
     */
    public static JSONObject login(String email, String password, String deviceName) throws java.net.MalformedURLException, java.net.ProtocolException, JSONException, DeviceLimitException {
        MembershipPrefs prefs = MembershipPrefs.getInstance();

        JSONObject body = new JSONObject();
        body.put("email", email != null ? email.trim() : "");
        body.put("password", password != null ? password : "");
        body.put("device_name", deviceName != null ? deviceName : "Android");


        // No Accept or Authorization header here: the token does not exist yet, so only the device
        // id and type identify the caller.
        Map<String, String> headers = deviceHeaders(prefs.getDeviceId(), false);
        HttpResult res = request("POST", "auth/login", body.toString(), headers);
        JSONObject json = parseJsonObject(res.body);

        // Checked before the generic status test so a full device quota becomes its own exception;
        // any other 409 falls through to the IllegalStateException below.
        if (res.code == 409) {
            String errorCode = json.optString("error_code");
            if ("DEVICE_LIMIT_REACHED".equals(errorCode)) {
                throw new DeviceLimitException(json);
            }
        }

        // A 2xx reply is still a failure unless the body has success true; an empty body parses to
        // {} and so fails with "Login failed".
        if (res.code < 200 || res.code >= 300 || !json.optBoolean("success", false)) {
            throw new IllegalStateException(friendlyMessage(res.code, json.optString("message"), "Login failed"));
        }

        String token = json.optString("token", null);
        JSONObject user = json.optJSONObject("user");
        // Even a successful reply is rejected without both a non-empty token and a user object, so
        // prefs are never written half way.
        if (TextUtils.isEmpty(token) || user == null) {
            throw new IllegalStateException(friendlyMessage(res.code, json.optString("message"), "Login failed"));
        }

        prefs.setLoggedIn(true);
        prefs.setUserToken(token);
        if (!user.isNull("email")) {
            prefs.setUserEmail(user.optString("email"));
        } else {
            prefs.setUserEmail(email != null ? email.trim() : null);
        }
        // The snapshot is applied before markSuccess, so the sync record follows the data it
        // describes.
        prefs.applyUserSnapshot(user);
        MembershipStatusSync.markSuccess(prefs);
        syncVendorProxyToken(token);
        applyTranslationKeysFromUser(user);
        return json;
    }

    /**
     * Sends no headers and touches no prefs; a successful register does not log the user in, and
     * the server's message is returned, or "OK" when it sends none.
     */
    public static String register(String email, String password) throws java.net.MalformedURLException, java.net.ProtocolException, JSONException {
        JSONObject body = new JSONObject();
        body.put("email", email != null ? email.trim() : "");
        body.put("password", password != null ? password : "");

        HttpResult res = request("POST", "auth/register", body.toString(), null);
        JSONObject json = parseJsonObject(res.body);
        if (res.code < 200 || res.code >= 300 || !json.optBoolean("success", false)) {
            throw new IllegalStateException(friendlyMessage(res.code, json.optString("message"), "Register failed"));
        }
        String msg = json.optString("message", null);
        return !TextUtils.isEmpty(msg) ? msg : "OK";
    }

    /**
     * Returns the server message or a localised "sent" text; failures use the localised failure
     * text unless the server supplies a message.
     */
    public static String forgotPassword(String email) throws java.net.MalformedURLException, java.net.ProtocolException, JSONException {
        // Rejects locally, before any request, anything without an "@", using the localised hint
        // as the message; "a@" still passes and goes to the server.
        if (TextUtils.isEmpty(email) || !email.contains("@")) {
            throw new IllegalArgumentException(LocaleController.getString(R.string.LingoEmailHint));
        }
        JSONObject body = new JSONObject();
        body.put("email", email.trim());
        HttpResult res = request("POST", "auth/forgot", body.toString(), null);
        JSONObject json = parseJsonObject(res.body);
        if (res.code < 200 || res.code >= 300 || !json.optBoolean("success", false)) {
            throw new IllegalStateException(friendlyMessage(res.code, json.optString("message"), LocaleController.getString(R.string.LingoResetEmailFailed)));
        }
        String msg = json.optString("message", null);
        return !TextUtils.isEmpty(msg) ? msg : LocaleController.getString(R.string.LingoResetEmailSent);
    }

    public static JSONObject getUserStatus() throws SessionInvalidException {
        try {
            MembershipPrefs prefs = MembershipPrefs.getInstance();
            String token = requireToken(prefs);
            String email = prefs.getUserEmail();
            if (TextUtils.isEmpty(email)) {
                throw new IllegalStateException("No email");
            }
            String path = "user/status?email=" + URLEncoder.encode(email, "UTF-8");
            Map<String, String> headers = authHeaders(token, prefs.getDeviceId());
            HttpResult res = request("GET", path, null, headers);
            JSONObject json = parseJsonObject(res.body);

            // Either a boolean kicked flag or a status string equal to "kicked" in any case counts
            // as kicked.
            boolean kicked = json.optBoolean("kicked", false) || "kicked".equalsIgnoreCase(json.optString("status"));
            boolean needLogin = json.optBoolean("need_login", false);
            // Checked before the generic status test, so a 401 raises SessionInvalidException
            // rather than an "Unauthorized" IllegalStateException, and the body flags raise it
            // even on a 200 reply.
            if (res.code == 401 || kicked || needLogin) {
                throw new SessionInvalidException(kicked);
            }

            if (res.code < 200 || res.code >= 300 || !json.optBoolean("success", false)) {
                throw new IllegalStateException(friendlyMessage(res.code, json.optString("message"), "Failed to load status"));
            }

            JSONObject user = json.optJSONObject("user");
            if (user == null) {
                throw new IllegalStateException("Failed to load status");
            }
            // Same post-success sequence as login, minus the token and email writes, so the stored
            // session keeps the token it already had.
            prefs.applyUserSnapshot(user);
            MembershipStatusSync.markSuccess(prefs);
            syncVendorProxyToken(token);
            applyTranslationKeysFromUser(user);
            return json;
        } catch (Throwable e) {
            // SessionInvalidException (declared) and network errors leave this method through rethrow.
            throw rethrow(e);
        }
    }

    /**
     * Works without login: the bearer header is added only when a token is stored, and an absent
     * "plans" array yields an empty array rather than an error.
     */
    public static JSONArray getPlans() {
        try {
            MembershipPrefs prefs = MembershipPrefs.getInstance();
            String path = "subscriptions/plans?platform=android";
            String agentCode = prefs.getAgentCode();
            if (!TextUtils.isEmpty(agentCode)) {
                // Joined with "&" because the path already carries the platform query parameter.
                path += "&agent_code=" + URLEncoder.encode(agentCode, "UTF-8");
            }

            Map<String, String> headers = new HashMap<>();
            headers.put("X-Platform", "android");
            headers.put("Accept", "application/json");
            String token = prefs.getUserToken();
            if (!TextUtils.isEmpty(token)) {
                headers.put("Authorization", "Bearer " + token);
            }

            HttpResult res = request("GET", path, null, headers);
            JSONObject json = parseJsonObject(res.body);
            if (res.code < 200 || res.code >= 300 || !json.optBoolean("success", false)) {
                throw new IllegalStateException(friendlyMessage(res.code, json.optString("message"), "Failed to load plans"));
            }

            JSONArray plans = json.optJSONArray("plans");
            return plans != null ? plans : new JSONArray();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Only the HTTP code is checked here, not a success flag, and only Authorization and Accept
     * are sent, without the device headers.
     */
    public static JSONArray getDevices() throws java.net.MalformedURLException, java.net.ProtocolException {
        MembershipPrefs prefs = MembershipPrefs.getInstance();
        String token = requireToken(prefs);

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + token);
        headers.put("Accept", "application/json");

        HttpResult res = request("GET", "session/devices", null, headers);
        JSONObject json = parseJsonObject(res.body);
        if (res.code < 200 || res.code >= 300) {
            throw new IllegalStateException(friendlyMessage(res.code, json.optString("message"), "Failed to load devices"));
        }

        JSONArray devices = json.optJSONArray("devices");
        return devices != null ? devices : new JSONArray();
    }

    /**
     * A null deviceId is sent as "", so the request still goes out and the server decides the
     * result; hard_delete is always true.
     */
    public static void removeDevice(String deviceId) throws java.net.MalformedURLException, java.net.ProtocolException, JSONException {
        MembershipPrefs prefs = MembershipPrefs.getInstance();
        String token = requireToken(prefs);

        JSONObject body = new JSONObject();
        body.put("device_id", deviceId != null ? deviceId : "");
        body.put("hard_delete", true);

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + token);
        headers.put("Accept", "application/json");
        HttpResult res = request("POST", "session/logout_device", body.toString(), headers);
        JSONObject json = parseJsonObject(res.body);
        if (res.code < 200 || res.code >= 300) {
            throw new IllegalStateException(friendlyMessage(res.code, json.optString("message"), "Failed to logout device"));
        }
    }

    /**
     * The body carries only hard_delete and no device headers are sent, so the bearer token is the
     * only thing the server gets to identify the caller.
     */
    public static void logoutOtherDevices() throws java.net.MalformedURLException, java.net.ProtocolException, JSONException {
        MembershipPrefs prefs = MembershipPrefs.getInstance();
        String token = requireToken(prefs);

        JSONObject body = new JSONObject();
        body.put("hard_delete", true);

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + token);
        headers.put("Accept", "application/json");

        HttpResult res = request("POST", "session/logout_others", body.toString(), headers);
        JSONObject json = parseJsonObject(res.body);
        if (res.code < 200 || res.code >= 300) {
            throw new IllegalStateException(friendlyMessage(res.code, json.optString("message"), "Failed to logout other devices"));
        }
    }

    /**
     * Uses no bearer token, only the manage token from DeviceLimitException in the query, so it
     * runs before any login succeeds; only the HTTP code is checked.
     */
    public static JSONArray getDevicesByChallenge(String manageToken) throws UnsupportedEncodingException, java.net.MalformedURLException, java.net.ProtocolException {
        if (TextUtils.isEmpty(manageToken)) {
            throw new IllegalStateException("No manage token");
        }
        String path = "session/devices_by_challenge?token=" + URLEncoder.encode(manageToken, "UTF-8");
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");

        HttpResult res = request("GET", path, null, headers);
        JSONObject json = parseJsonObject(res.body);
        if (res.code < 200 || res.code >= 300) {
            throw new IllegalStateException(friendlyMessage(res.code, json.optString("message"), "Failed to load devices"));
        }
        JSONArray devices = json.optJSONArray("devices");
        return devices != null ? devices : new JSONArray();
    }

    /**
     * The manage token goes in a header instead of the query; each id is added only when
     * non-empty, so with both empty the body holds just hard_delete.
     */
    public static void logoutDeviceByChallenge(String manageToken, String deviceId, String deviceDbId) throws java.net.MalformedURLException, java.net.ProtocolException, JSONException {
        if (TextUtils.isEmpty(manageToken)) {
            throw new IllegalStateException("No manage token");
        }
        JSONObject body = new JSONObject();
        body.put("hard_delete", true);
        if (!TextUtils.isEmpty(deviceDbId)) {
            body.put("id", deviceDbId);
        }
        if (!TextUtils.isEmpty(deviceId)) {
            body.put("device_id", deviceId);
        }

        Map<String, String> headers = new HashMap<>();
        headers.put("X-Device-Manage-Token", manageToken);
        headers.put("Accept", "application/json");

        HttpResult res = request("POST", "session/logout_device_by_challenge", body.toString(), headers);
        JSONObject json = parseJsonObject(res.body);
        if (res.code < 200 || res.code >= 300) {
            throw new IllegalStateException(friendlyMessage(res.code, json.optString("message"), "Failed to sign out device"));
        }
    }

    /**
     * Nothing in prefs is changed on success; the stored token stays as it was, and the server
     * message or "OK" is returned.
     */
    public static String changePassword(String currentPassword, String newPassword) throws java.net.MalformedURLException, java.net.ProtocolException, JSONException {
        MembershipPrefs prefs = MembershipPrefs.getInstance();
        String token = requireToken(prefs);

        JSONObject body = new JSONObject();
        body.put("current_password", currentPassword != null ? currentPassword : "");
        body.put("new_password", newPassword != null ? newPassword : "");

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + token);
        headers.put("Accept", "application/json");

        HttpResult res = request("POST", "user/change_password", body.toString(), headers);
        JSONObject json = parseJsonObject(res.body);
        if (res.code < 200 || res.code >= 300 || !json.optBoolean("success", false)) {
            throw new IllegalStateException(friendlyMessage(res.code, json.optString("message"), "Failed to change password"));
        }
        String msg = json.optString("message", null);
        return !TextUtils.isEmpty(msg) ? msg : "OK";
    }

    /**
     * Without a valid subscription it returns the cached JSON from prefs and makes no request;
     * otherwise it fetches, caches the raw text with a fetch timestamp, and returns it.
     */
    public static String getCommonPhrases() throws java.net.MalformedURLException, java.net.ProtocolException, JSONException {
        MembershipPrefs prefs = MembershipPrefs.getInstance();
        if (!prefs.hasValidSubscription()) {
            return prefs.getCommonPhrasesJson();
        }
        String token = requireToken(prefs);
        Map<String, String> headers = authHeaders(token, prefs.getDeviceId());
        HttpResult res = request("GET", "user/common_phrases", null, headers);
        JSONObject json = parseJsonObject(res.body);
        if (res.code < 200 || res.code >= 300 || !json.optBoolean("success", false)) {
            throw new IllegalStateException(friendlyMessage(res.code, json.optString("message"), "Failed to load common phrases"));
        }

        // Reads "common_phrases" first, then "phrases"; for {"phrases":["hi"]} raw becomes ["hi"],
        // and when both are missing or null it is "[]".
        Object val = json.has("common_phrases") && !json.isNull("common_phrases") ? json.get("common_phrases") : null;
        if (val == null) {
            val = json.has("phrases") && !json.isNull("phrases") ? json.get("phrases") : null;
        }
        String raw = val != null ? val.toString() : "[]";
        prefs.setCommonPhrasesJson(raw);
        prefs.setCommonPhrasesFetchedAtMs(System.currentTimeMillis());
        return raw;
    }

    /**
     * Bundles the phrases and every translation setting from putTranslationKeys into one POST, so
     * a save also overwrites the server copy of those keys.
     */
    public static void saveCommonPhrases(String value) throws java.net.MalformedURLException, java.net.ProtocolException, org.json.JSONException {
        MembershipPrefs prefs = MembershipPrefs.getInstance();
        if (!prefs.hasValidSubscription()) {
            throw new IllegalStateException("Subscription required");
        }
        String token = requireToken(prefs);
        JSONObject body = new JSONObject();
        if (!TextUtils.isEmpty(value)) {
            String trimmed = value.trim();
            // Text that looks like JSON is parsed so the server gets structured JSON, not a quoted
            // string; malformed input such as "[oops" throws JSONException before any request.
            if (trimmed.startsWith("[")) {
                body.put("common_phrases", new JSONArray(trimmed));
            } else if (trimmed.startsWith("{")) {
                body.put("common_phrases", new JSONObject(trimmed));
            } else {
                // Any other text is sent as a plain string, untrimmed.
                body.put("common_phrases", value);
            }
        } else {
            // An empty or null value is sent as an empty array.
            body.put("common_phrases", new JSONArray());
        }
        putTranslationKeys(body);
        Map<String, String> headers = authHeaders(token, prefs.getDeviceId());
        HttpResult res = request("POST", "user/common_phrases", body.toString(), headers);
        JSONObject json = parseJsonObject(res.body);
        if (res.code < 200 || res.code >= 300 || !json.optBoolean("success", false)) {
            throw new IllegalStateException(friendlyMessage(res.code, json.optString("message"), "Failed to save common phrases"));
        }
        // Only a non-empty value is cached, and it is stored exactly as passed, untrimmed.
        if (!TextUtils.isEmpty(value)) {
            prefs.setCommonPhrasesJson(value);
            prefs.setCommonPhrasesFetchedAtMs(System.currentTimeMillis());
        }
    }

    /**
     * Uses the same endpoint as saveCommonPhrases, but the body has no common_phrases key, only
     * the translation settings.
     */
    public static void saveTranslationKeys() throws java.net.MalformedURLException, java.net.ProtocolException, org.json.JSONException {
        MembershipPrefs prefs = MembershipPrefs.getInstance();
        if (!prefs.hasValidSubscription()) {
            throw new IllegalStateException("Subscription required");
        }
        String token = requireToken(prefs);
        JSONObject body = new JSONObject();
        putTranslationKeys(body);
        Map<String, String> headers = authHeaders(token, prefs.getDeviceId());
        HttpResult res = request("POST", "user/common_phrases", body.toString(), headers);
        JSONObject json = parseJsonObject(res.body);
        if (res.code < 200 || res.code >= 300 || !json.optBoolean("success", false)) {
            throw new IllegalStateException(friendlyMessage(res.code, json.optString("message"), "Failed to save translation keys"));
        }
    }

    /**
     * Null string settings become "" so each of these keys is present in the body; the text color
     * and the chatgpt model are written as TranslationPrefs returns them.
     */
    private static void putTranslationKeys(JSONObject body) throws org.json.JSONException {
        TranslationPrefs tp = TranslationPrefs.getInstance();
        body.put("translated_text_color", tp.getTranslationTextColor());
        String deeplApiKey = tp.getDeeplApiKey();
        body.put("deepl_api_key", deeplApiKey != null ? deeplApiKey : "");
        String chatgptApiKey = tp.getChatgptApiKey();
        body.put("chatgpt_api_key", chatgptApiKey != null ? chatgptApiKey : "");
        body.put("chatgpt_model", tp.getChatgptModel());
        String openaiCustomApiUrl = tp.getOpenaiCustomApiUrl();
        body.put("openai_custom_api_url", openaiCustomApiUrl != null ? openaiCustomApiUrl : "");
        String openaiCustomModel = tp.getOpenaiCustomModel();
        body.put("openai_custom_model", openaiCustomModel != null ? openaiCustomModel : "");
        String openaiCustomApiKey = tp.getOpenaiCustomApiKey();
        body.put("openai_custom_api_key", openaiCustomApiKey != null ? openaiCustomApiKey : "");
        String deepseekCustomApiUrl = tp.getDeepseekCustomApiUrl();
        body.put("deepseek_custom_api_url", deepseekCustomApiUrl != null ? deepseekCustomApiUrl : "");
        String deepseekCustomModel = tp.getDeepseekCustomModel();
        body.put("deepseek_custom_model", deepseekCustomModel != null ? deepseekCustomModel : "");
        String deepseekCustomApiKey = tp.getDeepseekCustomApiKey();
        body.put("deepseek_custom_api_key", deepseekCustomApiKey != null ? deepseekCustomApiKey : "");
    }

    /**
     * The deviceLimit is sent only when positive and the billing period only when non-empty; the
     * stored email fills both email and account, and a missing email fails before any request.
     */
    public static JSONObject createAlipayOrder(int planId, Integer deviceLimit, String billingPeriod) throws java.net.MalformedURLException, java.net.ProtocolException, JSONException, SessionInvalidException {
        MembershipPrefs prefs = MembershipPrefs.getInstance();
        String token = requireToken(prefs);

        String email = prefs.getUserEmail();
        if (TextUtils.isEmpty(email)) {
            throw new IllegalStateException("No email");
        }

        JSONObject body = new JSONObject();
        body.put("plan_id", planId);
        body.put("device_id", prefs.getDeviceId());
        body.put("email", email);
        body.put("account", email);
        if (deviceLimit != null && deviceLimit > 0) {
            body.put("device_limit", deviceLimit);
        }
        if (!TextUtils.isEmpty(billingPeriod)) {
            body.put("billing_period", billingPeriod);
        }

        Map<String, String> headers = authHeaders(token, prefs.getDeviceId());
        headers.put("X-Platform", "android");

        HttpResult res = request("POST", "alipay/create-order", body.toString(), headers);
        JSONObject json = parseJsonObject(res.body);

        // A 401 is mapped to a need-login SessionInvalidException before the generic check, so the
        // caller can send the user back to login.
        if (res.code == 401) {
            throw new SessionInvalidException(false);
        }
        if (res.code < 200 || res.code >= 300 || !json.optBoolean("success", false)) {
            throw new IllegalStateException(friendlyMessage(res.code, json.optString("message"), "\u521b\u5efa order failed"));
        }

        // The trade number must be present whatever payment channel is used.
        String outTradeNo = json.optString("out_trade_no", null);
        if (TextUtils.isEmpty(outTradeNo)) {
            throw new IllegalStateException(friendlyMessage(res.code, json.optString("message"), "Empty out_trade_no"));
        }

        String orderString = json.optString("order_string", null);
        String payFormHtml = json.optString("pay_form_html", null);
        String payChannel = json.optString("pay_channel", null);
        // A web payment needs the HTML form; an app payment needs the order string.
        boolean hasWeb = !TextUtils.isEmpty(payFormHtml) || (payChannel != null && "web".equalsIgnoreCase(payChannel));
        // An app payment needs an order string: with order_string set and no web signs, the reply
        // passes.
        if (TextUtils.isEmpty(orderString) && !hasWeb) {
            throw new IllegalStateException(friendlyMessage(res.code, json.optString("message"), "Empty order string"));
        }
        // With pay_channel "web" but no pay_form_html this fails with "Empty pay form", even when
        // an order string is present.
        if (hasWeb && TextUtils.isEmpty(payFormHtml)) {
            throw new IllegalStateException(friendlyMessage(res.code, json.optString("message"), "Empty pay form"));
        }
        return json;
    }

    /**
     * Null token, product and package become "", while the order id and email are added only when
     * present; 401 maps to SessionInvalidException as in the order call.
     */
    public static JSONObject verifyGooglePlayPurchase(String purchaseToken, String productId, String orderId, String packageName) throws java.net.MalformedURLException, java.net.ProtocolException, JSONException, SessionInvalidException {
        MembershipPrefs prefs = MembershipPrefs.getInstance();
        String token = requireToken(prefs);
        String email = prefs.getUserEmail();

        JSONObject body = new JSONObject();
        body.put("purchase_token", purchaseToken != null ? purchaseToken : "");
        body.put("product_id", productId != null ? productId : "");
        if (!TextUtils.isEmpty(orderId)) {
            body.put("order_id", orderId);
        }
        body.put("package_name", packageName != null ? packageName : "");
        body.put("device_id", prefs.getDeviceId());
        if (!TextUtils.isEmpty(email)) {
            body.put("email", email);
            body.put("account", email);
        }

        Map<String, String> headers = authHeaders(token, prefs.getDeviceId());
        headers.put("X-Platform", "android");

        HttpResult res = request("POST", "google-play/verify-purchase", body.toString(), headers);
        JSONObject json = parseJsonObject(res.body);

        if (res.code == 401) {
            throw new SessionInvalidException(false);
        }
        if (res.code < 200 || res.code >= 300 || !json.optBoolean("success", false)) {
            throw new IllegalStateException(friendlyMessage(res.code, json.optString("message"), "Verify failed"));
        }
        return json;
    }

    /**
     * Only the HTTP code is checked, not success, so the caller must read the order state from the
     * returned JSON.
     */
    public static JSONObject queryAlipayOrder(String outTradeNo, String tradeNo) throws java.net.MalformedURLException, java.net.ProtocolException, JSONException, SessionInvalidException {
        MembershipPrefs prefs = MembershipPrefs.getInstance();
        String token = requireToken(prefs);
        String email = prefs.getUserEmail();

        JSONObject body = new JSONObject();
        body.put("out_trade_no", outTradeNo != null ? outTradeNo : "");
        if (!TextUtils.isEmpty(tradeNo)) {
            body.put("trade_no", tradeNo);
        }
        body.put("device_id", prefs.getDeviceId());
        if (!TextUtils.isEmpty(email)) {
            body.put("email", email);
            body.put("account", email);
        }

        Map<String, String> headers = authHeaders(token, prefs.getDeviceId());
        HttpResult res = request("POST", "alipay/query-order", body.toString(), headers);
        JSONObject json = parseJsonObject(res.body);

        if (res.code == 401) {
            throw new SessionInvalidException(false);
        }
        if (res.code < 200 || res.code >= 300) {
            throw new IllegalStateException(friendlyMessage(res.code, json.optString("message"), "Query order failed"));
        }
        return json;
    }

    /**
     * Returns false without a request when a voice subscription is already valid; otherwise it
     * returns the server's claimed flag on success and, on any other non-401 failure, the current
     * local voice state instead of throwing.
     */
    public static boolean claimVoiceTrial() throws java.net.MalformedURLException, java.net.ProtocolException, JSONException, SessionInvalidException {
        MembershipPrefs prefs = MembershipPrefs.getInstance();
        if (prefs.hasValidVoiceSubscription()) {
            return false;
        }
        String token = requireToken(prefs);

        JSONObject body = new JSONObject();
        body.put("device_type", "android");
        body.put("device_id", prefs.getDeviceId());

        Map<String, String> headers = authHeaders(token, prefs.getDeviceId());
        HttpResult res = request("POST", "voice/claim-trial", body.toString(), headers);
        JSONObject json = parseJsonObject(res.body);

        if (res.code == 401) {
            throw new SessionInvalidException(false);
        }
        if (res.code >= 200 && res.code < 300 && json.optBoolean("success", false)) {
            // Fields are applied from the top level first, then from "user" when present, so the
            // user object is applied second; validity is then reconciled with the stored end
            // dates.
            prefs.applyVoiceFieldsFromJson(json);
            if (json.has("user") && !json.isNull("user")) {
                prefs.applyVoiceFieldsFromJson(json.optJSONObject("user"));
            }
            prefs.reconcileValidityWithEndDates();
            return json.optBoolean("claimed", false);
        }
        return prefs.hasValidVoiceSubscription();
    }

    /**
     * Copies the membership token into TranslationPrefs; an empty token is skipped, so the
     * previous proxy token stays.
     */
    private static void syncVendorProxyToken(String userToken) {
        if (!TextUtils.isEmpty(userToken)) {
            TranslationPrefs.getInstance().setVendorProxyToken(userToken);
        }
    }

    /**
     * Only keys that are present and non-null overwrite local settings; an absent or null key
     * leaves the stored value alone, so a server cannot clear a setting by leaving it out.
     */
    private static void applyTranslationKeysFromUser(JSONObject user) {
        if (user == null) {
            return;
        }
        if (user.has("call_proxy_enabled") && !user.isNull("call_proxy_enabled")) {
            MembershipPrefs.getInstance().setCallProxyEnabled(user.optBoolean("call_proxy_enabled"));
        }
        TranslationPrefs tp = TranslationPrefs.getInstance();
        if (user.has("deepl_api_key") && !user.isNull("deepl_api_key")) {
            tp.setDeeplApiKey(user.optString("deepl_api_key", null));
        }
        if (user.has("chatgpt_api_key") && !user.isNull("chatgpt_api_key")) {
            tp.setChatgptApiKey(user.optString("chatgpt_api_key", null));
        }
        if (user.has("chatgpt_model") && !user.isNull("chatgpt_model")) {
            tp.setChatgptModel(user.optString("chatgpt_model", null));
        }
        if (user.has("openai_custom_api_url") && !user.isNull("openai_custom_api_url")) {
            tp.setOpenaiCustomApiUrl(user.optString("openai_custom_api_url", null));
        }
        if (user.has("openai_custom_model") && !user.isNull("openai_custom_model")) {
            tp.setOpenaiCustomModel(user.optString("openai_custom_model", null));
        }
        if (user.has("openai_custom_api_key") && !user.isNull("openai_custom_api_key")) {
            tp.setOpenaiCustomApiKey(user.optString("openai_custom_api_key", null));
        }
        if (user.has("deepseek_custom_api_url") && !user.isNull("deepseek_custom_api_url")) {
            tp.setDeepseekCustomApiUrl(user.optString("deepseek_custom_api_url", null));
        }
        if (user.has("deepseek_custom_model") && !user.isNull("deepseek_custom_model")) {
            tp.setDeepseekCustomModel(user.optString("deepseek_custom_model", null));
        }
        if (user.has("deepseek_custom_api_key") && !user.isNull("deepseek_custom_api_key")) {
            tp.setDeepseekCustomApiKey(user.optString("deepseek_custom_api_key", null));
        }
        // The first key found wins in the order volc_ast_app_key, volc_ast_app_id, volcAstAppKey;
        // a user with only volc_ast_app_id "x" gets app key "x".
        if (user.has("volc_ast_app_key") && !user.isNull("volc_ast_app_key")) {
            tp.setVolcAstAppKey(user.optString("volc_ast_app_key", null));
        } else if (user.has("volc_ast_app_id") && !user.isNull("volc_ast_app_id")) {
            tp.setVolcAstAppKey(user.optString("volc_ast_app_id", null));
        } else if (user.has("volcAstAppKey") && !user.isNull("volcAstAppKey")) {
            tp.setVolcAstAppKey(user.optString("volcAstAppKey", null));
        }
        if (user.has("volc_ast_access_key") && !user.isNull("volc_ast_access_key")) {
            tp.setVolcAstAccessKey(user.optString("volc_ast_access_key", null));
        } else if (user.has("volcAstAccessKey") && !user.isNull("volcAstAccessKey")) {
            tp.setVolcAstAccessKey(user.optString("volcAstAccessKey", null));
        }
        if (user.has("minimax_api_key") && !user.isNull("minimax_api_key")) {
            tp.setMinimaxApiKey(user.optString("minimax_api_key", null));
        } else if (user.has("minimaxApiKey") && !user.isNull("minimaxApiKey")) {
            tp.setMinimaxApiKey(user.optString("minimaxApiKey", null));
        }
        if (user.has("qwen_mt_api_key") && !user.isNull("qwen_mt_api_key")) {
            tp.setQwenMtApiKey(user.optString("qwen_mt_api_key", null));
        } else if (user.has("qwenMtApiKey") && !user.isNull("qwenMtApiKey")) {
            tp.setQwenMtApiKey(user.optString("qwenMtApiKey", null));
        }
        if (user.has("ai_system_prompt") && !user.isNull("ai_system_prompt")) {
            tp.setAiSystemPrompt(user.optString("ai_system_prompt", null));
        }
    }

    /**
     * Fails with IllegalStateException before any network call, which is how every authenticated
     * method refuses to run while logged out.
     */
    private static String requireToken(MembershipPrefs prefs) {
        String token = prefs.getUserToken();
        if (TextUtils.isEmpty(token)) {
            throw new IllegalStateException("No token");
        }
        return token;
    }

    /**
     * The device headers plus Accept and a bearer token; callers may add more, such as X-Platform,
     * to the returned map.
     */
    private static Map<String, String> authHeaders(String token, String deviceId) {
        Map<String, String> h = deviceHeaders(deviceId, true);
        h.put("Authorization", "Bearer " + token);
        return h;
    }

    /**
     * A null deviceId is stored here but skipped by request, so that header is then not sent at
     * all.
     */
    private static Map<String, String> deviceHeaders(String deviceId, boolean includeAccept) {
        Map<String, String> h = new HashMap<>();

        h.put("X-Device-Id", deviceId);
        h.put("X-Device-Type", "android");
        if (includeAccept) {
            h.put("Accept", "application/json");
        }
        return h;
    }

    /**
     * Order of preference: server message, then "Unauthorized" for 401/403, then "Server error"
     * for 5xx, then the fallback; a 503 with no message gives "Server error" even when a fallback
     * is passed, and "HTTP 404" appears only when the fallback is null.
     */
    private static String friendlyMessage(int code, String serverMessage, String fallbackMessage) {
        if (!TextUtils.isEmpty(serverMessage)) {
            return serverMessage;
        }
        if (code == 401 || code == 403) {
            return "Unauthorized";
        }
        if (code >= 500) {
            return "Server error";
        }
        if (fallbackMessage != null) {
            return fallbackMessage;
        }
        return "HTTP " + code;
    }

    /**
     * A non-JSON body, such as an HTML error page or a top-level array, throws JSONException
     * through rethrow even on error codes, so friendlyMessage never runs for it.
     */
    private static JSONObject parseJsonObject(String body) {
        try {
            if (TextUtils.isEmpty(body)) {
                return new JSONObject();
            }
            return new JSONObject(body);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Returns the status code and body for any reply, success or error; only transport or URL
     * failures throw, again through rethrow.
     */
    private static HttpResult request(String method, String path, String jsonBody, Map<String, String> headers) throws java.net.MalformedURLException, java.net.ProtocolException {
        try {
            // A leading slash is stripped because the base (API_BASE or lingo.membership.base)
            // already ends in one, so "/auth/login" and "auth/login" reach the same URL.
            String urlStr = System.getProperty("lingo.membership.base", API_BASE) + (path.startsWith("/") ? path.substring(1) : path);
            java.net.HttpURLConnection conn = null;
            try {
                conn = (java.net.HttpURLConnection) new java.net.URL(urlStr).openConnection();
                // Timeouts are 6 s to connect and 12 s to read; when either runs out, the I/O
                // exception escapes through rethrow.
                conn.setRequestMethod(method);
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(12000);
                conn.setDoInput(true);

                if (headers != null) {
                    for (Map.Entry<String, String> e : headers.entrySet()) {
                        // Null keys or values are skipped because setRequestProperty does not
                        // accept a null key, and this lets callers pass optional values such as a
                        // null device id.
                        if (e.getKey() == null || e.getValue() == null) {
                            continue;
                        }
                        conn.setRequestProperty(e.getKey(), e.getValue());
                    }
                }

                // Only POST and PUT send a body; GET ignores jsonBody.
                if ("POST".equals(method) || "PUT".equals(method)) {
                    conn.setDoOutput(true);
                    // Set after the caller's headers, so it replaces any Content-Type a caller
                    // supplied.
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    byte[] data = jsonBody != null ? jsonBody.getBytes(StandardCharsets.UTF_8) : new byte[0];
                    // The length is the UTF-8 byte count, not the character count; "é" takes two
                    // bytes, and a mismatch would make the fixed-length stream fail.
                    conn.setFixedLengthStreamingMode(data.length);
                    OutputStream os = conn.getOutputStream();
                    os.write(data);
                    os.flush();
                    os.close();
                }

                int code = conn.getResponseCode();
                // Error replies are read from the error stream, which may be null; the body then
                // becomes "" and parses to an empty object.
                InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
                String body = is != null ? org.telegram.messenger.translate.HttpUtil.readFully(is) : "";
                return new HttpResult(code, body);
            } finally {
                // Disconnect runs on success and failure alike, after the body has been read fully
                // into the result.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Throws any exception, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // The type parameter is inferred as RuntimeException at each call site, so checked
        // exceptions such as IOException or JSONException leave methods that never declare them.
        // A caller that must catch one of these has to catch Exception or Throwable, because the
        // compiler rejects a catch of a checked type the try body does not declare.
        throw (T) t;
    }
}
