/*
 * A plain stand-in for the help desk behind the support chat (visitor register, conversation
 * messages, visitor send, image upload, static files and the /ws/chat socket), so the client can be
 * run and tested on this machine. It listens on 127.0.0.1 and keeps everything in memory, built
 * from the requests it gets. The agent is the other person: only code using this class speaks for
 * the agent (addAgentMessage) or blocks a visitor (blockVisitor).
 */
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MultipartReader;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HelpDeskServer extends Dispatcher {

    /** System property read by SupportChatClient for its HTTP base; the socket URL follows it. */
    public static final String BASE_PROPERTY = "lingo.support.base";

    private static HelpDeskServer running;

    private static final class Visitor {
        final String id;
        final String token;
        Conversation conversation;
        String blockedReason;

        Visitor(String id) {
            this.id = id;
            this.token = UUID.randomUUID().toString().replace("-", "");
        }
    }

    private static final class Conversation {
        final int id;
        final Visitor visitor;
        final List<JSONObject> messages = new ArrayList<>();
        final List<WebSocket> sockets = new ArrayList<>();

        Conversation(int id, Visitor visitor) {
            this.id = id;
            this.visitor = visitor;
        }
    }

    private static final class StaticFile {
        final String contentType;
        final byte[] bytes;

        StaticFile(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private final MockWebServer server = new MockWebServer();
    private final Map<String, Visitor> visitors = new HashMap<>();
    private final Map<Integer, Conversation> conversations = new HashMap<>();
    private final Map<String, StaticFile> files = new HashMap<>();
    private Conversation latest;
    private int nextConversationId = 1;
    private long nextMessageId = 1;
    private int nextUpload = 1;
    private int socketRegistrations;

    private HelpDeskServer() {
    }

    /**
     * Starts the stand-in on loopback (once per JVM) and points SupportChatClient at it through the
     * system property lingo.support.base. SupportChatClient reads it when its class is loaded, so
     * call this before the first support chat is opened.
     */
    public static synchronized HelpDeskServer start() throws IOException {
        if (running == null) {
            HelpDeskServer s = new HelpDeskServer();
            s.server.setDispatcher(s);
            s.server.start(InetAddress.getByName("127.0.0.1"), 0);
            running = s;
        }
        System.setProperty(BASE_PROPERTY, running.url(""));
        return running;
    }

    /** Forgets all visitors, conversations and files; sockets still open stay with the old ones. */
    public synchronized void reset() {
        visitors.clear();
        conversations.clear();
        files.clear();
        latest = null;
        socketRegistrations = 0;
    }

    /**
     * The agent writes in the conversation registered last: the message is stored and pushed as an
     * agent_message frame to the sockets registered for it. Returns the message id.
     */
    public synchronized long addAgentMessage(String text) throws JSONException {
        if (latest == null) {
            throw new IllegalStateException("no conversation yet");
        }
        JSONObject message = store(latest, "agent", text, 0);
        JSONObject frame = new JSONObject(message.toString()).put("type", "agent_message");
        for (WebSocket socket : latest.sockets) {
            socket.send(frame.toString());
        }
        return message.getLong("id");
    }

    /** The agent blocks the visitor of the conversation registered last: their sends fail with reason. */
    public synchronized void blockVisitor(String reason) {
        if (latest == null) {
            throw new IllegalStateException("no conversation yet");
        }
        latest.visitor.blockedReason = reason;
    }

    /** The messages of the conversation registered last, oldest first (copies). */
    public synchronized List<JSONObject> messages() {
        List<JSONObject> out = new ArrayList<>();
        if (latest != null) {
            for (JSONObject m : latest.messages) {
                try {
                    out.add(new JSONObject(m.toString()));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return out;
    }

    /** Bytes served at an absolute or server-relative /static/ URL, or null. */
    public synchronized byte[] file(String url) {
        String path = url.startsWith("http") ? HttpUrl.get(url).encodedPath() : url;
        StaticFile f = files.get(path);
        return f != null ? f.bytes.clone() : null;
    }

    /** Register frames received on /ws/chat with a valid token since the last reset. */
    public synchronized int socketRegistrations() {
        return socketRegistrations;
    }

    /** Absolute URL of a path on this server, e.g. url("/static/a.png"). */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url != null ? url.encodedPath() : "";
        String method = request.getMethod();
        try {
            if (path.equals("/ws/chat") && "websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
                return new MockResponse().withWebSocketUpgrade(new ChatSocket());
            }
            if (path.equals("/api/visitor/register") && "POST".equals(method)) {
                return register(new JSONObject(request.getBody().readUtf8()));
            }
            if (path.equals("/api/conversation/messages") && "GET".equals(method)) {
                return history(url);
            }
            if (path.equals("/api/message/visitor-send") && "POST".equals(method)) {
                return visitorSend(new JSONObject(request.getBody().readUtf8()), request.getHeader("X-Visitor-Token"));
            }
            if (path.equals("/api/message/upload-image") && "POST".equals(method)) {
                return upload(request);
            }
            if (path.startsWith("/static/") && "GET".equals(method)) {
                StaticFile f = files.get(path);
                if (f == null) {
                    return new MockResponse().setResponseCode(404).setBody("not found");
                }
                return new MockResponse().setHeader("Content-Type", f.contentType).setBody(new Buffer().write(f.bytes));
            }
            return error(404, "not found");
        } catch (JSONException | IOException e) {
            return error(400, "bad request: " + e.getMessage());
        }
    }

    /** Known visitors keep their open conversation; new ones get a token and a new conversation. */
    private MockResponse register(JSONObject body) throws JSONException {
        String id = body.optString("visitor_id", "");
        if (id.isEmpty()) {
            id = "visitor_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        }
        Visitor visitor = visitors.get(id);
        if (visitor == null) {
            visitor = new Visitor(id);
            visitors.put(id, visitor);
        }
        if (visitor.conversation == null) {
            visitor.conversation = new Conversation(nextConversationId++, visitor);
            conversations.put(visitor.conversation.id, visitor.conversation);
        }
        latest = visitor.conversation;
        return json(200, new JSONObject()
                .put("ok", true)
                .put("visitor_id", visitor.id)
                .put("visitor_token", visitor.token)
                .put("conversation_id", visitor.conversation.id));
    }

    private MockResponse history(HttpUrl url) throws JSONException {
        Conversation c = conversations.get(parseInt(url.queryParameter("conversation_id")));
        if (c == null) {
            return error(404, "conversation not found");
        }
        if (!c.visitor.token.equals(url.queryParameter("visitor_token"))) {
            return error(403, "forbidden");
        }
        int limit = Math.max(1, parseInt(url.queryParameter("limit")));
        JSONArray out = new JSONArray();
        for (int i = Math.max(0, c.messages.size() - limit); i < c.messages.size(); i++) {
            out.put(c.messages.get(i));
        }
        return json(200, new JSONObject().put("ok", true).put("messages", out));
    }

    private MockResponse visitorSend(JSONObject body, String headerToken) throws JSONException {
        Conversation c = conversations.get(body.optInt("conversation_id", -1));
        if (c == null) {
            return json(200, new JSONObject().put("ok", false).put("error", "conversation not found"));
        }
        String token = body.optString("visitor_token", headerToken);
        if (!c.visitor.token.equals(token) || !c.visitor.id.equals(body.optString("visitor_id"))) {
            return json(200, new JSONObject().put("ok", false).put("error", "invalid visitor token"));
        }
        if (c.visitor.blockedReason != null) {
            return json(200, new JSONObject().put("ok", false).put("error", c.visitor.blockedReason));
        }
        String text = body.optString("message", "").trim();
        if (text.isEmpty()) {
            return json(200, new JSONObject().put("ok", false).put("error", "empty message"));
        }
        JSONObject message = store(c, "visitor", text, body.optLong("reply_to_message_id", 0));
        return json(200, new JSONObject().put("ok", true).put("message_id", message.getLong("id")));
    }

    private MockResponse upload(RecordedRequest request) throws IOException, JSONException {
        String contentType = request.getHeader("Content-Type");
        int b = contentType != null ? contentType.indexOf("boundary=") : -1;
        if (b < 0) {
            return error(400, "multipart body required");
        }
        Map<String, String> fields = new HashMap<>();
        byte[] bytes = null;
        String filename = null;
        String fileType = "application/octet-stream";
        try (MultipartReader reader = new MultipartReader(request.getBody(), contentType.substring(b + 9).replace("\"", ""))) {
            MultipartReader.Part part;
            while ((part = reader.nextPart()) != null) {
                Headers headers = part.headers();
                String disposition = headers.get("Content-Disposition");
                String name = param(disposition, "name");
                if ("file".equals(name)) {
                    filename = param(disposition, "filename");
                    if (headers.get("Content-Type") != null) {
                        fileType = headers.get("Content-Type");
                    }
                    bytes = part.body().readByteArray();
                } else if (name != null) {
                    fields.put(name, part.body().readUtf8());
                }
            }
        }
        Conversation c = conversations.get(parseInt(fields.get("conversation_id")));
        String token = request.getHeader("X-Visitor-Token") != null ? request.getHeader("X-Visitor-Token") : fields.get("visitor_token");
        if (c == null || !c.visitor.token.equals(token)) {
            return json(200, new JSONObject().put("ok", false).put("error", "invalid visitor token"));
        }
        if (bytes == null || bytes.length == 0) {
            return json(200, new JSONObject().put("ok", false).put("error", "empty file"));
        }
        String safeName = (filename == null || filename.isEmpty() ? "image" : filename).replaceAll("[^A-Za-z0-9._-]", "_");
        String path = "/static/uploads/" + (nextUpload++) + "-" + safeName;
        // A part sent as "image/*" is served with the type its name suggests.
        if (fileType.endsWith("/*")) {
            String lower = safeName.toLowerCase();
            fileType = lower.endsWith(".png") ? "image/png" : lower.endsWith(".gif") ? "image/gif" : "image/jpeg";
        }
        files.put(path, new StaticFile(fileType, bytes));
        return json(200, new JSONObject().put("ok", true).put("url", path));
    }

    private JSONObject store(Conversation c, String senderType, String text, long replyTo) throws JSONException {
        JSONObject message = new JSONObject()
                .put("id", nextMessageId++)
                .put("conversation_id", c.id)
                .put("sender_type", senderType)
                .put("sender", "visitor".equals(senderType) ? c.visitor.id : "agent")
                .put("message", text)
                .put("created_at", System.currentTimeMillis() / 1000);
        if (replyTo > 0) {
            message.put("reply_to_message_id", replyTo);
        }
        c.messages.add(message);
        return message;
    }

    /** One /ws/chat connection: a register frame with a valid token attaches it to the conversation. */
    private final class ChatSocket extends WebSocketListener {
        private Conversation attached;

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            synchronized (HelpDeskServer.this) {
                try {
                    JSONObject frame = new JSONObject(text);
                    if (!"register".equals(frame.optString("type"))) {
                        return;
                    }
                    Visitor visitor = visitors.get(frame.optString("visitor_id"));
                    if (visitor == null || visitor.conversation == null || !visitor.token.equals(frame.optString("visitor_token"))) {
                        webSocket.close(4001, "invalid visitor token");
                        return;
                    }
                    detach(webSocket);
                    attached = visitor.conversation;
                    attached.sockets.add(webSocket);
                    socketRegistrations++;
                } catch (JSONException e) {
                    webSocket.close(4000, "bad frame");
                }
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(code, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            synchronized (HelpDeskServer.this) {
                detach(webSocket);
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            synchronized (HelpDeskServer.this) {
                detach(webSocket);
            }
        }

        private void detach(WebSocket webSocket) {
            if (attached != null) {
                attached.sockets.remove(webSocket);
                attached = null;
            }
        }
    }

    private static String param(String header, String key) {
        if (header == null) {
            return null;
        }
        for (String piece : header.split(";")) {
            String p = piece.trim();
            if (p.startsWith(key + "=")) {
                return p.substring(key.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int parseInt(String value) {
        try {
            return value != null ? Integer.parseInt(value.trim()) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static MockResponse json(int code, JSONObject body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body.toString());
    }

    private static MockResponse error(int code, String message) {
        try {
            return json(code, new JSONObject().put("ok", false).put("error", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
