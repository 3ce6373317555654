/*
 * A plain stand-in for the membership server (sign-in, devices, status, common phrases, plans and
 * orders), so the client can be run and tested on this machine. It listens on 127.0.0.1 and keeps
 * everything in memory, computed from the requests it gets. Every account starts unpaid: nothing
 * here ever grants a valid subscription; only test code may edit an account's user object
 * (user(email)) to make it paid. It also answers the network time sources with a Date header,
 * and serves the plans' WeChat QR as a plain placeholder image.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MembershipServer extends Dispatcher {

    public static final String BASE_PROPERTY = "lingo.membership.base";
    public static final String TIME_PROPERTY = "lingo.time.sources";

    /** Keys the client uploads with its phrases and reads back from the user object. */
    private static final String[] TRANSLATION_KEYS = {
            "translated_text_color", "deepl_api_key", "chatgpt_api_key", "chatgpt_model",
            "openai_custom_api_url", "openai_custom_model", "openai_custom_api_key",
            "deepseek_custom_api_url", "deepseek_custom_model", "deepseek_custom_api_key"
    };

    private static MembershipServer running;

    private static final class Account {
        String password;
        final JSONObject user;
        JSONArray phrases = new JSONArray();
        final List<Device> devices = new ArrayList<>();

        Account(String email, String password) throws JSONException {
            this.password = password;
            user = new JSONObject()
                    .put("email", email)
                    .put("is_trial_valid", false)
                    .put("is_subscription_valid", false)
                    .put("plan_name", "")
                    .put("device_limit", 2)
                    .put("voice_is_valid", false)
                    .put("voice_is_subscription_valid", false)
                    .put("voice_is_trial_valid", false)
                    .put("voice_trial_available", false);
        }
    }

    private static final class Device {
        final int id;
        final String deviceId;
        final String name;
        String lastActive;
        String token;

        Device(int id, String deviceId, String name) {
            this.id = id;
            this.deviceId = deviceId;
            this.name = name;
        }
    }

    private final MockWebServer server = new MockWebServer();
    private final Map<String, Account> accounts = new HashMap<>();
    /** Token of a device that was signed out, mapped to its account: its next call is told "kicked". */
    private final Map<String, Account> signedOut = new HashMap<>();
    private final Map<String, Account> manageTokens = new HashMap<>();
    private final Map<String, Account> orders = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private int nextDeviceId = 1;
    private int nextOrder = 1;
    private boolean alipayWebPay;

    private MembershipServer() {
    }

    /**
     * Starts the stand-in on loopback (once per JVM) and points the client at it through the system
     * properties lingo.membership.base and lingo.time.sources.
     */
    public static synchronized MembershipServer start() throws IOException {
        if (running == null) {
            MembershipServer s = new MembershipServer();
            s.server.setDispatcher(s);
            s.server.start(InetAddress.getByName("127.0.0.1"), 0);
            running = s;
        }
        System.setProperty(BASE_PROPERTY, running.url("/api/"));
        System.setProperty(TIME_PROPERTY, running.url("/time"));
        return running;
    }

    /** Forgets all accounts, sessions, orders and recorded requests. */
    public synchronized void reset() {
        accounts.clear();
        signedOut.clear();
        manageTokens.clear();
        orders.clear();
        requests.clear();
        alipayWebPay = false;
    }

    /** The account's stored user object (live: edits show in the next replies), or null. */
    public synchronized JSONObject user(String email) {
        Account account = accounts.get(key(email));
        return account != null ? account.user : null;
    }

    /** "METHOD path" of every request since the last reset, path without the /api/ prefix or query. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** True: create-order answers with a web pay form instead of an app order string. */
    public synchronized void setAlipayWebPay(boolean web) {
        alipayWebPay = web;
    }

    /** Absolute URL of a path on this server, e.g. url("/api/"). */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url != null ? url.encodedPath() : "";
        if (path.equals("/time")) {
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            return new MockResponse().setHeader("Date", format.format(new Date()));
        }
        if (path.startsWith("/pay/wechat-qr/")) {
            return wechatQr();
        }
        String route = path.startsWith("/api/") ? path.substring(5) : path;
        requests.add(request.getMethod() + " " + route);
        try {
            JSONObject body = readBody(request);
            switch (request.getMethod() + " " + route) {
                case "POST auth/register":
                    return register(body);
                case "POST auth/login":
                    return login(request, body);
                case "POST auth/forgot":
                    return forgot(body);
                case "GET session/devices_by_challenge":
                    return devicesByChallenge(url.queryParameter("token"));
                case "POST session/logout_device_by_challenge":
                    return logoutByChallenge(request.getHeader("X-Device-Manage-Token"), body);
                case "GET subscriptions/plans":
                    return reply(200, ok().put("plans", loadPlans()));
                default:
                    return authorized(request, route, body);
            }
        } catch (JSONException | IOException e) {
            return reply(400, error("Bad request: " + e.getMessage()));
        }
    }

    private MockResponse register(JSONObject body) throws JSONException {
        String email = body.optString("email").trim();
        String password = body.optString("password");
        if (!email.contains("@") || password.length() < 6) {
            return reply(400, error("A valid email and a password of at least 6 characters are required"));
        }
        if (accounts.containsKey(key(email))) {
            return reply(409, error("This email is already registered"));
        }
        accounts.put(key(email), new Account(email, password));
        return reply(200, ok().put("message", "Registration successful, please log in"));
    }

    private MockResponse login(RecordedRequest request, JSONObject body) throws JSONException {
        Account account = accounts.get(key(body.optString("email")));
        // 400, not 401: the JVM's HttpURLConnection drops the body of a 401 to a streamed POST, and
        // the client shows this message.
        if (account == null || !account.password.equals(body.optString("password"))) {
            return reply(400, error("Incorrect email or password"));
        }
        String deviceId = request.getHeader("X-Device-Id");
        if (deviceId == null || deviceId.isEmpty()) {
            return reply(400, error("Missing device id"));
        }
        Device device = null;
        for (Device d : account.devices) {
            if (d.deviceId.equals(deviceId)) {
                device = d;
            }
        }
        if (device == null) {
            if (account.devices.size() >= account.user.optInt("device_limit", 2)) {
                String manageToken = UUID.randomUUID().toString();
                manageTokens.put(manageToken, account);
                return reply(409, new JSONObject()
                        .put("success", false)
                        .put("error_code", "DEVICE_LIMIT_REACHED")
                        .put("message", "Device limit reached")
                        .put("device_manage_token", manageToken)
                        .put("devices", devicesJson(account)));
            }
            device = new Device(nextDeviceId++, deviceId, body.optString("device_name", "Android"));
            account.devices.add(device);
        }
        device.token = UUID.randomUUID().toString();
        device.lastActive = now();
        return reply(200, ok().put("token", device.token).put("user", copy(account.user)));
    }

    private MockResponse forgot(JSONObject body) throws JSONException {
        String email = body.optString("email").trim();
        if (!accounts.containsKey(key(email))) {
            return reply(404, error("No account is registered with this email"));
        }
        return reply(200, ok().put("message", "A password reset email has been sent to " + email));
    }

    private MockResponse devicesByChallenge(String manageToken) throws JSONException {
        Account account = manageToken != null ? manageTokens.get(manageToken) : null;
        if (account == null) {
            return reply(404, error("Invalid or expired device management token"));
        }
        return reply(200, ok().put("devices", devicesJson(account)));
    }

    private MockResponse logoutByChallenge(String manageToken, JSONObject body) throws JSONException {
        Account account = manageToken != null ? manageTokens.get(manageToken) : null;
        if (account == null) {
            return reply(404, error("Invalid or expired device management token"));
        }
        return signOut(account, body);
    }

    /** The plans of stubs/standin/plans.json, with their QR paths made into URLs of this server. */
    private JSONArray loadPlans() throws JSONException, IOException {
        String text;
        try (InputStream in = MembershipServer.class.getResourceAsStream("plans.json")) {
            if (in == null) {
                throw new IOException("standin/plans.json missing");
            }
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JSONArray plans = new JSONObject(text).getJSONArray("plans");
        for (int i = 0; i < plans.length(); i++) {
            JSONObject plan = plans.getJSONObject(i);
            plan.put("wechat_qr_url", url(plan.optString("wechat_qr_url")));
        }
        return plans;
    }

    /** The plans' WeChat QR: one plain placeholder image (stubs/standin/wechat-qr.png) for every plan. */
    private static MockResponse wechatQr() {
        try (InputStream in = MembershipServer.class.getResourceAsStream("wechat-qr.png")) {
            if (in == null) {
                return new MockResponse().setResponseCode(404);
            }
            return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(in.readAllBytes()));
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500);
        }
    }

    /** Routes that need the bearer token of a signed-in device. */
    private MockResponse authorized(RecordedRequest request, String route, JSONObject body) throws JSONException, IOException {
        String auth = request.getHeader("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        if (signedOut.containsKey(token)) {
            return reply(401, error("This device was signed out from another device")
                    .put("kicked", true).put("status", "kicked"));
        }
        Account account = null;
        Device device = null;
        for (Account a : accounts.values()) {
            for (Device d : a.devices) {
                if (token.equals(d.token)) {
                    account = a;
                    device = d;
                }
            }
        }
        if (account == null) {
            return reply(401, error("Session expired, please log in again").put("need_login", true));
        }
        device.lastActive = now();
        switch (request.getMethod() + " " + route) {
            case "GET user/status":
                return reply(200, ok().put("user", copy(account.user)));
            case "GET session/devices":
                return reply(200, ok().put("devices", devicesJson(account)));
            case "POST session/logout_device":
                return signOut(account, body);
            case "POST session/logout_others":
                for (Iterator<Device> it = account.devices.iterator(); it.hasNext(); ) {
                    Device d = it.next();
                    if (d != device) {
                        signedOut.put(d.token, account);
                        it.remove();
                    }
                }
                return reply(200, ok());
            case "POST user/change_password":
                if (!account.password.equals(body.optString("current_password"))) {
                    return reply(400, error("Current password is incorrect"));
                }
                if (body.optString("new_password").length() < 6) {
                    return reply(400, error("The new password must have at least 6 characters"));
                }
                account.password = body.optString("new_password");
                return reply(200, ok().put("message", "Password changed"));
            case "GET user/common_phrases":
            case "POST user/common_phrases":
                return commonPhrases(request.getMethod(), account, body);
            case "POST alipay/create-order":
                return createOrder(account, body);
            case "POST alipay/query-order": {
                String outTradeNo = body.optString("out_trade_no");
                if (orders.get(outTradeNo) != account) {
                    return reply(404, error("Order not found"));
                }
                return reply(200, ok().put("out_trade_no", outTradeNo).put("paid", false)
                        .put("trade_status", "WAIT_BUYER_PAY").put("user", copy(account.user)));
            }
            case "POST google-play/verify-purchase":
                return reply(400, error("The purchase could not be verified"));
            case "POST voice/claim-trial":
                return reply(200, ok().put("claimed", false).put("message", "No voice trial is available"));
            default:
                return reply(404, error("Not found"));
        }
    }

    private MockResponse commonPhrases(String method, Account account, JSONObject body) throws JSONException {
        if (!account.user.optBoolean("is_subscription_valid") && !account.user.optBoolean("is_trial_valid")) {
            return reply(403, error("Subscription required"));
        }
        if (method.equals("POST")) {
            Object phrases = body.opt("common_phrases");
            if (phrases instanceof JSONArray) {
                account.phrases = (JSONArray) phrases;
            } else if (phrases != null) {
                account.phrases = new JSONArray().put(phrases);
            }
            for (String k : TRANSLATION_KEYS) {
                if (body.has(k)) {
                    account.user.put(k, body.get(k));
                }
            }
            return reply(200, ok());
        }
        JSONObject reply = ok().put("common_phrases", new JSONArray(account.phrases.toString()));
        for (String k : TRANSLATION_KEYS) {
            if (account.user.has(k)) {
                reply.put(k, account.user.get(k));
            }
        }
        return reply(200, reply);
    }

    private MockResponse createOrder(Account account, JSONObject body) throws JSONException, IOException {
        int planId = body.optInt("plan_id");
        boolean known = false;
        JSONArray plans = loadPlans();
        for (int i = 0; i < plans.length(); i++) {
            known |= plans.getJSONObject(i).optInt("id") == planId;
        }
        if (!known) {
            return reply(400, error("Unknown plan"));
        }
        String outTradeNo = "SO" + System.currentTimeMillis() + "-" + nextOrder++;
        orders.put(outTradeNo, account);
        JSONObject reply = ok().put("out_trade_no", outTradeNo);
        if (alipayWebPay) {
            String returnUrl = url("/pay/return");
            reply.put("pay_channel", "web")
                    .put("return_url", returnUrl)
                    .put("pay_form_html", "<html><body><form method=\"get\" action=\"" + returnUrl + "\">"
                            + "<input type=\"hidden\" name=\"out_trade_no\" value=\"" + outTradeNo + "\">"
                            + "<button type=\"submit\">Pay</button></form></body></html>");
        } else {
            reply.put("order_string", "app_id=standin&out_trade_no=" + outTradeNo + "&plan_id=" + planId);
        }
        return reply(200, reply);
    }

    /** Signs out (and forgets) the device named by "id" or "device_id" in the body. */
    private MockResponse signOut(Account account, JSONObject body) {
        String id = body.optString("id");
        String deviceId = body.optString("device_id");
        for (Iterator<Device> it = account.devices.iterator(); it.hasNext(); ) {
            Device d = it.next();
            if (String.valueOf(d.id).equals(id) || d.deviceId.equals(deviceId)) {
                signedOut.put(d.token, account);
                it.remove();
                return reply(200, ok());
            }
        }
        return reply(404, error("Device not found"));
    }

    private static JSONArray devicesJson(Account account) throws JSONException {
        JSONArray out = new JSONArray();
        for (Device d : account.devices) {
            out.put(new JSONObject()
                    .put("id", d.id)
                    .put("device_id", d.deviceId)
                    .put("device_name", d.name)
                    .put("last_active", d.lastActive)
                    .put("active", true)
                    .put("status", 1));
        }
        return out;
    }

    private static JSONObject readBody(RecordedRequest request) throws JSONException {
        String text = request.getBody().clone().readUtf8();
        return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }

    private static JSONObject ok() {
        return put(new JSONObject(), "success", true);
    }

    private static JSONObject error(String message) {
        return put(put(new JSONObject(), "success", false), "message", message);
    }

    private static JSONObject put(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static MockResponse reply(int code, JSONObject json) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(json.toString());
    }

    private static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return format.format(new Date());
    }
}
