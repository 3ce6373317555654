/*
 * A plain stand-in for the vendor proxy: text translation and audio transcription. Real
 * translation and speech recognition can't be had here, so every answer is computed from the
 * request: a translation is the text marked with its target language, and a transcription
 * describes the audio bytes received (their count and CRC32). It listens on 127.0.0.1 only.
 */
package standin;

import android.content.Context;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.ApplicationLoader;

public final class VendorProxyServer {

    private static final String PATH = "/api/proxy";

    private final MockWebServer server = new MockWebServer();
    private final String token;
    private final Map<String, Long> slowEngines = new ConcurrentHashMap<>();
    private final Set<String> failingEngines = ConcurrentHashMap.newKeySet();
    /** Released on shutdown, so a slowed answer never holds the server open. */
    private final CountDownLatch closing = new CountDownLatch(1);

    private VendorProxyServer(String token) {
        this.token = token;
    }

    /**
     * Starts on 127.0.0.1 and stores its address as the client's vendor_proxy_base_url setting.
     * Requests must carry "Bearer token"; with a null token any non-blank bearer token is taken
     * (the client sends the member's token).
     */
    public static VendorProxyServer start(String token) throws IOException {
        VendorProxyServer proxy = new VendorProxyServer(token);
        proxy.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return proxy.handle(request);
            }
        });
        proxy.server.start(InetAddress.getByName("127.0.0.1"), 0);
        ApplicationLoader.applicationContext
                .getSharedPreferences("watrans_translation_prefs", Context.MODE_PRIVATE)
                .edit().putString("vendor_proxy_base_url", proxy.baseUrl()).commit();
        return proxy;
    }

    public String baseUrl() {
        return server.url(PATH).toString();
    }

    /** Answers for this engine (its preference value) only after delayMs. */
    public void slow(String engine, long delayMs) {
        slowEngines.put(engine, delayMs);
    }

    /** Answers for this engine (its preference value) with an error. */
    public void fail(String engine) {
        failingEngines.add(engine);
    }

    public void shutdown() throws IOException {
        closing.countDown();
        server.shutdown();
    }

    private MockResponse handle(RecordedRequest request) {
        try {
            String auth = request.getHeader("Authorization");
            String sent = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
            if (sent.isEmpty() || (token != null && !token.equals(sent))) {
                return error(401, "invalid token");
            }
            if (!"POST".equals(request.getMethod())) {
                return error(405, "method not allowed");
            }
            JSONObject body = new JSONObject(request.getBody().clone().readUtf8());
            String path = request.getRequestUrl().encodedPath();
            if (path.equals(PATH + "/translate")) {
                return translate(body);
            }
            if (path.equals(PATH + "/audio/transcribe")) {
                return transcribe(body);
            }
            return error(404, "not found");
        } catch (JSONException e) {
            return error(400, "invalid json");
        }
    }

    private MockResponse translate(JSONObject body) throws JSONException {
        String engine = body.optString("engine", "");
        String text = body.optString("text", "");
        String to = body.optString("to", "");
        if (engine.isEmpty() || text.trim().isEmpty() || to.isEmpty()) {
            return error(400, "engine, text and to are required");
        }
        Long delay = slowEngines.get(engine);
        if (delay != null) {
            try {
                closing.await(delay, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (failingEngines.contains(engine)) {
            return error(502, "engine " + engine + " unavailable");
        }
        return json(200, new JSONObject().put("result", new JSONObject().put("text", "[" + to + "] " + text)));
    }

    private MockResponse transcribe(JSONObject body) throws JSONException {
        byte[] audio;
        try {
            audio = Base64.getDecoder().decode(body.optString("audio", ""));
        } catch (IllegalArgumentException e) {
            return error(400, "audio is not base64");
        }
        if (audio.length == 0) {
            return error(400, "empty audio");
        }
        CRC32 crc = new CRC32();
        crc.update(audio);
        String text = audio.length + " bytes of audio, CRC32 " + Long.toHexString(crc.getValue());
        return json(200, new JSONObject().put("result", new JSONObject().put("text", text)));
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
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body.toString());
    }
}
