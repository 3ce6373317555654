/*
 * Talks to a help-desk chat service for one visitor: it registers the visitor over HTTP, loads and
 * sends messages, uploads images, and receives agent replies over a WebSocket. The visitor id,
 * visitor token and conversation id are held in fields mirrored to a private SharedPreferences
 * file. Every network method first calls ensureRegistered when the conversation or token is
 * missing, so callers need no setup step. Incoming JSON, from history or from socket frames, goes
 * through parseMessageObject into immutable Message values. Listener callbacks are always posted
 * to the UI thread, while ensureRegistered and its callers return only after parsing a response,
 * so they belong off the UI thread.
 */
package org.telegram.messenger.translate.membership;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.translate.HttpUtil;

public final class SupportChatClient {

    /**
     * The base URL comes from a JVM system property when one is set, otherwise from the built-in
     * default. Every REST path, static image URL and the socket URL are built from it.
     */
    private static final String API_BASE = System.getProperty("lingo.support.base", "https://helpdesk.example");
    /**
     * Only the leading scheme is swapped, so an https base becomes wss and an http base becomes
     * ws; the chat path is then appended.
     */
    private static final String WS_URL = API_BASE.replaceFirst("^http", "ws") + "/ws/chat";
    /**
     * Marks message text that is an uploaded image URL rather than prose. uploadImage produces it,
     * and Message.isImage and plainPreview test for it.
     */
    private static final String IMAGE_PREFIX = "__CHAT_IMAGE__:";
    /** Matches [[img:/static/...]] and [[link:url|label]] inline tokens. */
    public static final Pattern INLINE_TOKEN_PATTERN = Pattern.compile(
        "\\[\\[(?:img:(/static/[^\\]]+)|link:(https?://[^\\s\\]|]+)(?:\\|([^\\]]+))?)\\]\\]",
        Pattern.CASE_INSENSITIVE
    );

    /**
     * Receives chat events. The client posts every call to the UI thread and drops the call when
     * no listener is set.
     */
    public interface Listener {
        void onAgentMessage(Message message);
        void onStatus(String status);
        void onConversationId(int conversationId);
    }

    /**
     * Immutable chat entry. Text is never null, self is true for the visitor's own messages, and
     * serverId and replyToMessageId are 0 when the server gave none.
     */
    public static final class Message {
        public final String text;
        public final boolean self;
        public final long serverId;
        public final String quotedText;
        public final String quotedSender;
        public final long replyToMessageId;

        public Message(String text, boolean self, long serverId, String quotedText, String quotedSender, long replyToMessageId) {
            this.text = text != null ? text : "";
            this.self = self;
            this.serverId = serverId;
            this.quotedText = quotedText;
            this.quotedSender = quotedSender;
            this.replyToMessageId = replyToMessageId;
        }

        public boolean isImage() {
            return text.startsWith(IMAGE_PREFIX);
        }

        public boolean hasQuote() {
            return quotedText != null && !quotedText.trim().isEmpty();
        }

        /**
         * Image messages collapse to the image placeholder; other text has its inline tokens
         * flattened by plainPreview.
         */
        public String previewText() {
            if (isImage()) return "[图片]";
            return plainPreview(text, "[图片]");
        }
    }

    /** Strips [[img:...]] / [[link:...]] tokens so previews show readable text. */
    public static String plainPreview(String raw, String imagePlaceholder) {
        if (TextUtils.isEmpty(raw)) return "";
        if (raw.startsWith(IMAGE_PREFIX)) {
            return imagePlaceholder != null ? imagePlaceholder : "[图片]";
        }
        String img = imagePlaceholder != null ? imagePlaceholder : "[图片]";
        Matcher m = INLINE_TOKEN_PATTERN.matcher(raw);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String replacement;
            if (!TextUtils.isEmpty(m.group(1))) {
                replacement = img;
            } else if (!TextUtils.isEmpty(m.group(2))) {
                String label = m.group(3);
                replacement = TextUtils.isEmpty(label) ? m.group(2) : label.trim();
            } else {
                replacement = m.group();
            }
            // quoteReplacement keeps a dollar sign or backslash in a label or URL from being read
            // as a group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        // Newlines become spaces and runs of spaces or tabs collapse to one, so the preview fits
        // on a single line.
        return sb.toString().replace('\n', ' ').replaceAll("[ \\t]+", " ").trim();
    }

    /**
     * Absolute URLs pass through unchanged; the http check also covers https. Relative paths are
     * joined to the base with exactly one slash, so 'img/a.png' and '/img/a.png' both give the
     * base plus '/img/a.png'.
     */
    public static String resolveStaticImageUrl(String path) {
        if (TextUtils.isEmpty(path)) return null;
        String p = path.trim();
        if (p.startsWith("http")) return p;
        if (p.startsWith("/")) return API_BASE + p;
        return API_BASE + "/" + p;
    }

    private final OkHttpClient httpClient;
    private final SharedPreferences prefs;
    /**
     * Volatile because socket callbacks on OkHttp threads compare their socket against this field
     * to ignore sockets that have been replaced.
     */
    private volatile WebSocket webSocket;
    /**
     * Ensures that at most one reconnect is pending at a time.
     */
    private final AtomicBoolean reconnecting = new AtomicBoolean(false);

    private Listener listener;
    /**
     * A null value means no conversation yet.
     */
    private Integer conversationId;
    private String visitorId;
    private String visitorToken;

    private static final String CLIENT_SOURCE = "android-app";

    public SupportChatClient() {
        // The ping interval keeps the chat socket alive and lets OkHttp detect a dead connection,
        // which then reaches onFailure.
        httpClient = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .pingInterval(25, TimeUnit.SECONDS)
            .build();
        prefs = ApplicationLoader.applicationContext.getSharedPreferences("support_chat_prefs", Context.MODE_PRIVATE);
        // A saved visitor id is reused so the server sees the same visitor across launches.
        visitorId = prefs.getString("visitor_id", null);
        if (TextUtils.isEmpty(visitorId)) {
            String deviceId = MembershipPrefs.getInstance().getDeviceId();
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = UUID.randomUUID().toString();
            }
            // The id is the prefix plus the device id without hyphens, cut to 32 characters. A
            // random UUID gives 'android_' plus 32 hex digits, 40 characters in all, of which only
            // the first 24 hex digits survive.
            visitorId = ("android_" + deviceId.replace("-", "")).substring(0, Math.min(32, ("android_" + deviceId.replace("-", "")).length()));
            prefs.edit().putString("visitor_id", visitorId).apply();
        }
        // An empty token means the visitor is not yet registered; every network method checks for
        // it.
        visitorToken = prefs.getString("visitor_token", "");
        if (visitorToken == null) visitorToken = "";
        // The -1 default and the positive check make a missing or invalid saved id read as no
        // conversation.
        int saved = prefs.getInt("conversation_id", -1);
        conversationId = saved > 0 ? saved : null;
    }

    /**
     * Result of parseEmbeddedQuote: the quote's sender and text, plus the message body that
     * follows it.
     */
    private static final class ParsedQuote {
        final String sender;
        final String quotedText;
        final String body;

        ParsedQuote(String sender, String quotedText, String body) {
            this.sender = sender;
            this.quotedText = quotedText;
            this.body = body;
        }
    }

    /** Prefixes the text with an embedded quote in the form 「sender：quote」. */
    public static String formatOutgoingPayload(String text, String quotedSender, String quotedText) {
        // If any part is empty, the text is returned unchanged, so a quote block never goes out
        // without a body. The result is the shape parseEmbeddedQuote reads back.
        if (TextUtils.isEmpty(quotedSender) || TextUtils.isEmpty(quotedText) || TextUtils.isEmpty(text)) {
            return text;
        }
        return "「" + quotedSender + "：" + quotedText + "」\n" + text;
    }

    public static Message parseMessageObject(JSONObject item, String visitorId) {
        if (item == null) {
            return null;
        }
        // Takes the first non-blank of the four text fields, trimmed, because payloads name the
        // body differently. An item with no text at all returns null and is skipped.
        String text = firstNonEmpty(
            item.optString("message_original"),
            item.optString("message"),
            item.optString("content"),
            item.optString("text")
        );
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        String from = item.optString("sender", item.optString("from", ""));
        // Any one of these signals marks the message as the visitor's own, including a sender
        // equal to this visitor id.
        boolean self = item.optBoolean("is_visitor", false)
            || item.optBoolean("is_self", false)
            || "visitor".equalsIgnoreCase(item.optString("sender_type", ""))
            || "visitor".equalsIgnoreCase(item.optString("role", ""))
            || ("visitor".equalsIgnoreCase(from) || (visitorId != null && visitorId.equals(from)));
        // The id falls back to message_id, then to 0 when neither key is present.
        long serverId = item.optLong("id", item.optLong("message_id", 0));

        String quotedSender = null;
        String quotedText = null;
        long replyToMessageId = 0;
        JSONObject replyTo = item.optJSONObject("reply_to");
        // A structured reply_to object wins. Only without one is the text scanned for an embedded
        // quote, which is then cut from the body.
        if (replyTo != null) {
            quotedSender = blankToNull(replyTo.optString("sender", null));
            quotedText = blankToNull(replyTo.optString("preview", null));
            replyToMessageId = replyTo.optLong("message_id", 0);
        } else {
            ParsedQuote parsed = parseEmbeddedQuote(text);
            if (parsed != null) {
                quotedSender = parsed.sender;
                quotedText = parsed.quotedText;
                text = parsed.body;
            }
        }
        return new Message(text, self, serverId, quotedText, quotedSender, replyToMessageId);
    }

    private static ParsedQuote parseEmbeddedQuote(String text) {
        // Only text that starts with the opening corner bracket is a quote candidate.
        if (TextUtils.isEmpty(text) || !text.startsWith("「")) {
            return null;
        }
        // The first fullwidth colon and the first closing bracket are used. A colon at index 1 or
        // less would leave an empty sender, and the bracket must come after the colon.
        int colon = text.indexOf('：');
        int close = text.indexOf('」');
        if (colon <= 1 || close <= colon) {
            return null;
        }
        // For 「Ann：hi」 followed by a newline and 'ok', this yields sender Ann, quote hi and body
        // ok.
        String sender = text.substring(1, colon).trim();
        String quoted = text.substring(colon + 1, close).trim();
        String body = text.substring(close + 1).trim();
        if (body.startsWith("\n")) {
            body = body.substring(1);
        }
        // A quote with any empty part is rejected, and the caller keeps the whole text as the
        // body.
        if (TextUtils.isEmpty(sender) || TextUtils.isEmpty(quoted) || TextUtils.isEmpty(body)) {
            return null;
        }
        return new ParsedQuote(sender, quoted, body);
    }

    private static String blankToNull(String v) {
        if (v == null) return null;
        String t = v.trim();
        return t.isEmpty() ? null : t;
    }

    /**
     * Empty tokens are ignored, so a response without one never erases the stored token.
     */
    private void persistVisitorToken(String token) {
        if (TextUtils.isEmpty(token)) return;
        visitorToken = token.trim();
        prefs.edit().putString("visitor_token", visitorToken).apply();
    }

    /**
     * Returns null when there is no token, so the request goes without the header.
     */
    private Map<String, String> visitorAuthHeaders() {
        if (TextUtils.isEmpty(visitorToken)) return null;
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Visitor-Token", visitorToken);
        return headers;
    }

    /**
     * Drops only the conversation. The visitor id and token stay, so the next registration reuses
     * the same visitor.
     */
    private void clearConversationPrefs() {
        conversationId = null;
        prefs.edit().remove("conversation_id").apply();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public Integer getConversationId() {
        return conversationId;
    }

    /**
     * Posts the visitor profile, using the email as the display name when one is known. It then
     * absorbs whatever the server returns: a visitor id, a token and a conversation id. An empty
     * response leaves all state as it was.
     */
    public void ensureRegistered() throws IOException, JSONException {
        String email = MembershipPrefs.getInstance().getUserEmail();
        JSONObject body = new JSONObject();
        body.put("visitor_id", visitorId);
        body.put("name", !TextUtils.isEmpty(email) ? email : "Android User");
        if (!TextUtils.isEmpty(email)) {
            body.put("email", email);
        } else {
            body.put("email", JSONObject.NULL);
        }
        body.put("device", "mobile");
        body.put("browser", "AndroidApp");
        body.put("entry_source", CLIENT_SOURCE);
        body.put("geo", JSONObject.NULL);
        body.put("country", JSONObject.NULL);
        body.put("telephone", JSONObject.NULL);

        String response = HttpUtil.httpPost(API_BASE + "/api/visitor/register", "application/json; charset=utf-8", body.toString(), null);
        if (!TextUtils.isEmpty(response)) {
            JSONObject json = new JSONObject(response);
            String vid = json.optString("visitor_id", null);
            if (!TextUtils.isEmpty(vid)) {
                visitorId = vid;
                prefs.edit().putString("visitor_id", visitorId).apply();
            }
            String token = json.optString("visitor_token", null);
            if (!TextUtils.isEmpty(token)) {
                persistVisitorToken(token);
            }
            // The conversation id is looked up as conversation_id, then id, then conversation.id;
            // only a positive value is stored.
            int cid = json.optInt("conversation_id", json.optInt("id", -1));
            if (cid <= 0) {
                JSONObject conv = json.optJSONObject("conversation");
                if (conv != null) {
                    cid = conv.optInt("id", -1);
                }
            }
            if (cid > 0) {
                setConversationId(cid);
            }
        }
    }

    /**
     * Registers first when needed. If there is still no conversation or token, it returns an empty
     * list rather than throwing.
     */
    public List<Message> loadHistory(int limit) throws IOException, JSONException {
        if (conversationId == null || conversationId <= 0 || TextUtils.isEmpty(visitorToken)) {
            ensureRegistered();
        }
        if (conversationId == null || conversationId <= 0 || TextUtils.isEmpty(visitorToken)) {
            return new ArrayList<>();
        }
        // The limit is raised to at least 20, so a request for 5 asks for 20 and a request for 50
        // stays 50. The id and token are URL-encoded, and the token also goes in a header.
        String url = API_BASE + "/api/conversation/messages?conversation_id=" + conversationId + "&limit=" + Math.max(20, limit) + "&client=widget"
            + "&visitor_id=" + URLEncoder.encode(visitorId, "UTF-8")
            + "&visitor_token=" + URLEncoder.encode(visitorToken, "UTF-8");
        String response = HttpUtil.httpGet(url, visitorAuthHeaders());
        return parseMessages(response);
    }

    /**
     * Empty text is dropped without a request. A missing conversation after registering throws
     * with a localized message; a missing token throws with a fixed one.
     */
    public void sendMessage(String text, long replyToMessageId) throws IOException, JSONException {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (conversationId == null || conversationId <= 0 || TextUtils.isEmpty(visitorToken)) {
            ensureRegistered();
        }
        if (conversationId == null || conversationId <= 0) {
            throw new IllegalStateException(LocaleController.getString(R.string.LingoCannotCreateSupport));
        }
        if (TextUtils.isEmpty(visitorToken)) {
            throw new IllegalStateException("missing visitor token");
        }
        JSONObject body = new JSONObject();
        body.put("conversation_id", conversationId);
        body.put("visitor_id", visitorId);
        body.put("visitor_token", visitorToken);
        body.put("message", text.trim());
        if (replyToMessageId > 0) {
            body.put("reply_to_message_id", replyToMessageId);
        }
        String response = HttpUtil.httpPost(API_BASE + "/api/message/visitor-send", "application/json; charset=utf-8", body.toString(), visitorAuthHeaders());
        // An empty response is treated as success.
        if (TextUtils.isEmpty(response)) {
            return;
        }
        JSONObject result = new JSONObject(response);
        // A reply without an ok field counts as success; only an explicit false is examined.
        if (!result.optBoolean("ok", true)) {
            String err = result.optString("error", "").toLowerCase();
            // Stale session: re-register and retry once with the new conversation
            if (err.contains("token") || err.contains("forbidden") || err.contains("not found") || err.contains("closed")) {
                clearConversationPrefs();
                ensureRegistered();
                if (conversationId == null || conversationId <= 0 || TextUtils.isEmpty(visitorToken)) {
                    throw new IllegalStateException(LocaleController.getString(R.string.LingoCannotCreateSupport));
                }
                // The same body is reused, with only the conversation id and token replaced by the
                // values from the new registration.
                body.put("conversation_id", conversationId);
                body.put("visitor_token", visitorToken);
                HttpUtil.httpPost(API_BASE + "/api/message/visitor-send", "application/json; charset=utf-8", body.toString(), visitorAuthHeaders());
                return;
            }
            // Errors that match none of the stale-session words surface as an exception carrying
            // the server's text.
            throw new IllegalStateException(result.optString("error", "send failed"));
        }
    }

    /**
     * Uploads the bytes as a multipart form and returns the image-marker text, ready to pass to
     * sendMessage.
     */
    public String uploadImage(byte[] bytes, String filename) throws IOException, JSONException {
        if (bytes == null || bytes.length == 0) {
            throw new IllegalStateException("empty image");
        }
        if (conversationId == null || conversationId <= 0 || TextUtils.isEmpty(visitorToken)) {
            ensureRegistered();
        }
        if (conversationId == null || conversationId <= 0 || TextUtils.isEmpty(visitorToken)) {
            throw new IllegalStateException(LocaleController.getString(R.string.LingoCannotCreateSupport));
        }
        String name = TextUtils.isEmpty(filename) ? "image.jpg" : filename;
        RequestBody fileBody = RequestBody.create(bytes, MediaType.parse("image/*"));
        MultipartBody requestBody = new MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", name, fileBody)
            .addFormDataPart("visitor_id", visitorId)
            .addFormDataPart("conversation_id", String.valueOf(conversationId))
            .addFormDataPart("visitor_token", visitorToken)
            .build();
        Request.Builder requestBuilder = new Request.Builder()
            .url(API_BASE + "/api/message/upload-image?client=widget")
            .post(requestBody);
        if (!TextUtils.isEmpty(visitorToken)) {
            requestBuilder.header("X-Visitor-Token", visitorToken);
        }
        Request request = requestBuilder.build();
        // try-with-resources closes the response, and the body is read before the status check.
        try (Response response = httpClient.newCall(request).execute()) {
            String json = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful()) {
                throw new IllegalStateException("upload failed " + response.code());
            }
            JSONObject result = new JSONObject(json);
            // Here a missing ok field counts as failure, unlike in sendMessage.
            if (!result.optBoolean("ok", false)) {
                throw new IllegalStateException(result.optString("error", result.optString("message", "upload failed")));
            }
            String imageUrl = result.optString("url", "");
            if (TextUtils.isEmpty(imageUrl)) {
                throw new IllegalStateException("invalid upload response");
            }
            // A relative URL such as /static/a.jpg is joined to the base, and the prefix lets
            // Message.isImage recognize the result.
            String fullUrl = imageUrl.startsWith("http") ? imageUrl : API_BASE + imageUrl;
            return IMAGE_PREFIX + fullUrl;
        }
    }

    /**
     * Replaces any current socket. Disconnecting first makes the old socket's later callbacks find
     * they are no longer current. A registration failure is only logged, and the socket opens
     * anyway.
     */
    public void connectWebSocket() {
        disconnectWebSocket();
        notifyStatus(LocaleController.getString(R.string.LingoConnectingRealtime));
        if (TextUtils.isEmpty(visitorToken)) {
            try {
                ensureRegistered();
            } catch (Exception e) {
                FileLog.e(e);
            }
        }
        Request request = new Request.Builder().url(WS_URL).build();
        webSocket = httpClient.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                // A successful open ends the reconnect cycle.
                reconnecting.set(false);
                notifyStatus(LocaleController.formatString(R.string.LingoOnlineAgent, "小安"));
                try {
                    // The register frame binds this socket to the visitor; without a token the
                    // frame is skipped.
                    if (!TextUtils.isEmpty(visitorToken)) {
                        JSONObject register = new JSONObject();
                        register.put("type", "register");
                        register.put("visitor_id", visitorId);
                        register.put("session_id", visitorId);
                        register.put("visitor_token", visitorToken);
                        webSocket.send(register.toString());
                    }
                } catch (Exception e) {
                    FileLog.e(e);
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                handleWsMessage(text);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                // A socket that a later connect or disconnect cancelled asks for nothing.
                if (webSocket != SupportChatClient.this.webSocket) return;
                notifyStatus(LocaleController.getString(R.string.LingoRealtimeReconnect));
                scheduleReconnect();
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                if (webSocket != SupportChatClient.this.webSocket) return;
                notifyStatus(LocaleController.getString(R.string.LingoRealtimeClosed));
                scheduleReconnect();
            }
        });
    }

    public void disconnectWebSocket() {
        // Clearing the flag lets a later failure schedule a reconnect again.
        reconnecting.set(false);
        if (webSocket != null) {
            // The field is cleared first, so the cancelled socket's failure finds it no longer current.
            WebSocket old = webSocket;
            webSocket = null;
            try {
                old.cancel();
            } catch (Throwable ignored) {
            }
        }
    }

    private void scheduleReconnect() {
        // compareAndSet lets only the first of several failure or close events schedule a retry.
        if (!reconnecting.compareAndSet(false, true)) {
            return;
        }
        // Off the UI thread, since connectWebSocket may register over the network first.
        Utilities.globalQueue.postRunnable(() -> {
            // The flag is cleared before connecting, so the new socket's own failure can schedule
            // the next attempt after 1500 ms. A null listener stops the loop.
            reconnecting.set(false);
            if (listener != null) {
                connectWebSocket();
            }
        }, 1500);
    }

    private void handleWsMessage(String message) {
        try {
            JSONObject data = new JSONObject(message);
            // Any frame with a positive conversation_id updates the stored id, even when it is not
            // an agent message.
            int cid = data.optInt("conversation_id", -1);
            if (cid > 0) {
                setConversationId(cid);
            }
            String type = data.optString("type", "");
            // Only agent_message frames reach the listener.
            if (!"agent_message".equals(type)) {
                return;
            }
            Message msg = parseMessageObject(data, visitorId);
            Message agentMsg;
            if (msg != null && !TextUtils.isEmpty(msg.text)) {
                // The message is rebuilt with self set to false, because the frame type says it
                // comes from the agent even if a field marks it as the visitor's.
                agentMsg = new Message(msg.text, false, msg.serverId, msg.quotedText, msg.quotedSender, msg.replyToMessageId);
            } else {
                // Fallback for when the object parser returned nothing: reads the two text fields
                // directly and keeps any reply_to data.
                String text = data.optString("message_original", data.optString("message", ""));
                if (TextUtils.isEmpty(text)) {
                    return;
                }
                long serverId = data.optLong("id", data.optLong("message_id", 0));
                JSONObject replyTo = data.optJSONObject("reply_to");
                String quotedSender = replyTo != null ? blankToNull(replyTo.optString("sender", null)) : null;
                String quotedText = replyTo != null ? blankToNull(replyTo.optString("preview", null)) : null;
                long replyToMessageId = replyTo != null ? replyTo.optLong("message_id", 0) : 0;
                agentMsg = new Message(text, false, serverId, quotedText, quotedSender, replyToMessageId);
            }
            Message finalMsg = agentMsg;
            // Delivering a message also resets the status text to the online-agent line.
            AndroidUtilities.runOnUIThread(() -> {
                if (listener != null) {
                    listener.onAgentMessage(finalMsg);
                    listener.onStatus(LocaleController.formatString(R.string.LingoOnlineAgent, "小安"));
                }
            });
        } catch (Exception e) {
            // A malformed frame is logged and dropped, and the socket stays open.
            FileLog.e(e);
        }
    }

    /**
     * Saves the id in memory and in prefs, then tells the listener on the UI thread.
     */
    private void setConversationId(int id) {
        conversationId = id;
        prefs.edit().putInt("conversation_id", id).apply();
        AndroidUtilities.runOnUIThread(() -> {
            if (listener != null) {
                listener.onConversationId(id);
            }
        });
    }

    private void notifyStatus(String status) {
        AndroidUtilities.runOnUIThread(() -> {
            if (listener != null) {
                listener.onStatus(status);
            }
        });
    }

    /**
     * Accepts a bare array, or an object holding messages, data or conversation.messages, tried in
     * that order. Other shapes give an empty list, while text that is not JSON throws.
     */
    private List<Message> parseMessages(String response) throws JSONException {
        ArrayList<Message> result = new ArrayList<>();
        if (TextUtils.isEmpty(response)) {
            return result;
        }
        JSONArray direct = null;
        String trimmed = response.trim();
        if (trimmed.startsWith("[")) {
            direct = new JSONArray(trimmed);
        } else {
            JSONObject root = new JSONObject(trimmed);
            direct = root.optJSONArray("messages");
            if (direct == null) {
                direct = root.optJSONArray("data");
            }
            if (direct == null) {
                JSONObject conv = root.optJSONObject("conversation");
                if (conv != null) {
                    direct = conv.optJSONArray("messages");
                }
            }
        }
        if (direct == null) {
            return result;
        }
        appendFromArray(result, direct);
        return result;
    }

    /**
     * Entries that are not objects or have no text are skipped.
     */
    private void appendFromArray(List<Message> out, JSONArray arr) {
        for (int i = 0; i < arr.length(); i++) {
            Message msg = parseMessageObject(arr.optJSONObject(i), visitorId);
            if (msg != null) {
                out.add(msg);
            }
        }
    }

    /**
     * Returns the first value that is not blank, trimmed, or an empty string if there is none.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String v : values) {
            if (v != null && !v.trim().isEmpty()) {
                return v.trim();
            }
        }
        return "";
    }

    /**
     * Reads to end of stream in 8 KB chunks and then closes the stream; a null stream gives an
     * empty array.
     */
    public static byte[] readAll(InputStream stream) throws IOException {
        if (stream == null) return new byte[0];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = stream.read(buffer)) >= 0) {
            out.write(buffer, 0, len);
        }
        stream.close();
        return out.toByteArray();
    }
}
