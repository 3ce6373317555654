/*
 * A plain stand-in for an OpenAI-compatible chat-completions server. Real translation can't be
 * had here, so the answer is computed from the request: the user message marked with the model
 * that was asked for. It listens on 127.0.0.1 only and takes any path ending in
 * /chat/completions, so one server can stand for the ChatGPT, OpenAI-custom and DeepSeek-custom
 * engines.
 */
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChatCompletionsServer {

    /** System property read by OpenAiCompatibleHelper for the default (ChatGPT) endpoint. */
    public static final String ENDPOINT_PROPERTY = "lingo.openai.endpoint";

    private final MockWebServer server = new MockWebServer();
    private final String apiKey;

    private ChatCompletionsServer(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * Starts on 127.0.0.1 and makes it the default endpoint. Requests must carry "Bearer apiKey";
     * with a null apiKey any non-blank key is taken.
     */
    public static ChatCompletionsServer start(String apiKey) throws IOException {
        ChatCompletionsServer chat = new ChatCompletionsServer(apiKey);
        chat.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return chat.handle(request);
            }
        });
        chat.server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty(ENDPOINT_PROPERTY, chat.url());
        return chat;
    }

    /** The full endpoint, also usable as a custom engine's API URL. */
    public String url() {
        return server.url("/v1/chat/completions").toString();
    }

    /** The next request received, for tests to read what the client sent. */
    public RecordedRequest takeRequest() throws InterruptedException {
        return server.takeRequest(5, TimeUnit.SECONDS);
    }

    public void shutdown() throws IOException {
        System.clearProperty(ENDPOINT_PROPERTY);
        server.shutdown();
    }

    private MockResponse handle(RecordedRequest request) {
        String auth = request.getHeader("Authorization");
        String sent = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        if (sent.isEmpty() || (apiKey != null && !apiKey.equals(sent))) {
            return error(401, "Incorrect API key provided");
        }
        if (!"POST".equals(request.getMethod())
                || !request.getRequestUrl().encodedPath().endsWith("/chat/completions")) {
            return error(404, "not found");
        }
        try {
            JSONObject body = new JSONObject(request.getBody().clone().readUtf8());
            String model = body.optString("model", "");
            JSONArray messages = body.optJSONArray("messages");
            String userText = "";
            for (int i = 0; messages != null && i < messages.length(); i++) {
                JSONObject message = messages.optJSONObject(i);
                if (message != null && "user".equals(message.optString("role"))) {
                    userText = message.optString("content", "");
                }
            }
            if (model.isEmpty() || userText.trim().isEmpty()) {
                return error(400, "model and a user message are required");
            }
            JSONObject reply = new JSONObject()
                    .put("model", model)
                    .put("choices", new JSONArray().put(new JSONObject()
                            .put("index", 0)
                            .put("message", new JSONObject()
                                    .put("role", "assistant")
                                    .put("content", "[" + model + "] " + userText))
                            .put("finish_reason", "stop")));
            return json(200, reply);
        } catch (JSONException e) {
            return error(400, "invalid json");
        }
    }

    private static MockResponse error(int code, String message) {
        try {
            return json(code, new JSONObject().put("error", new JSONObject().put("message", message)));
        } catch (JSONException e) {
            return new MockResponse().setResponseCode(code);
        }
    }

    private static MockResponse json(int code, JSONObject body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json")
                .setBody(body.toString());
    }
}
