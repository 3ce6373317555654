// Plain stand-in for the call-translation proxy (speech translation, speech synthesis and Arabic
// machine translation). Real recognition, translation and synthesis can't be had here, so every
// answer is computed from the request: subtitles describe the length and level of the speech
// received, translations mark that text with the target language, translated speech is the
// received speech at half volume, and synthesized speech is one short tone per character.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

/**
 * Serves, on 127.0.0.1, the three call-proxy endpoints under /api/proxy/call/: the AST WebSocket
 * (protobuf binary frames), the MiniMax TTS WebSocket (JSON text frames) and Qwen-MT over HTTP
 * (chat-completions JSON). Every request needs a non-empty bearer token.
 */
public final class CallProxyStandIn {

    /** System property read by CallProxyEndpoints.httpApiBase(). */
    public static final String BASE_PROPERTY = "lingo.callproxy.base";

    /**
     * Router first requires a non-empty bearer token on every path, then gives WebSocket upgrades
     * on the /ast and /minimax paths a fresh AstSession or TtsSession and sends POSTs on /qwen-mt
     * to qwenMt, with a JSON error for anything else. Both session types extend CountedSocket,
     * which raises openSockets on each handshake and lowers it once on close or failure.
     * AstSession decodes binary frames with Proto, buffers PCM into 80 ms windows and ends an
     * utterance on silence, on its length cap or on FinishSession. start() points the client here
     * through a system property.
     */
    static final int STATUS_OK = 20000000;
    static final int STATUS_BAD_REQUEST = 45000001;
    static final int STATUS_EMPTY_AUDIO = 45000002;

    /** Audio analysis: 80 ms windows of 16 kHz s16le mono. */
    static final int WINDOW_BYTES = 2560;
    static final int WINDOW_MS = 80;
    /** A window whose RMS reaches this level counts as speech. */
    static final double SPEECH_RMS = 500;
    /** Three silent windows (240 ms) end an utterance; ten seconds of speech end it too. */
    static final int END_SILENCE_WINDOWS = 3;
    static final int MAX_UTTERANCE_WINDOWS = 125;

    static final Set<String> S2S_LANGS = new HashSet<>(Arrays.asList(
            "zh", "en", "ja", "de", "fr", "es", "pt", "id"));
    static final Set<String> S2T_LANGS = new HashSet<>(Arrays.asList(
            "zh", "en", "ja", "de", "fr", "es", "pt", "id",
            "ko", "ru", "it", "ar", "tr", "vi", "th", "ms", "nl", "pl", "ro", "cs"));
    /** Mixed Chinese-English speech can be recognised, but it is not a language to translate into. */
    static final String MIXED_SOURCE = "zhen";

    private final MockWebServer server = new MockWebServer();
    private final AtomicInteger openSockets = new AtomicInteger();
    private final AtomicInteger answerSeq = new AtomicInteger();

    private CallProxyStandIn() {
    }

    /**
     * Starts the stand-in on 127.0.0.1 (port 0 picks a free port) and points the client at it
     * through the {@link #BASE_PROPERTY} system property.
     */
    public static CallProxyStandIn start(int port) throws IOException {
        CallProxyStandIn standIn = new CallProxyStandIn();
        standIn.server.setDispatcher(standIn.new Router());
        standIn.server.start(InetAddress.getByName("127.0.0.1"), port);
        System.setProperty(BASE_PROPERTY, standIn.baseUrl());
        return standIn;
    }

    /** The HTTP API base, e.g. "http://127.0.0.1:8080/api/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getPort() + "/api/";
    }

    /** WebSockets whose handshake completed and that are not closed yet. */
    public int openSocketCount() {
        return openSockets.get();
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    private final class Router extends Dispatcher {
        @Override
        public MockResponse dispatch(RecordedRequest request) {
            String path = request.getPath() == null ? "" : request.getPath();
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            String auth = request.getHeader("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
                return error(401, "missing membership token");
            }
            boolean upgrade = "websocket".equalsIgnoreCase(request.getHeader("Upgrade"));
            switch (path) {
                case "/api/proxy/call/ast":
                    return upgrade ? new MockResponse().withWebSocketUpgrade(new AstSession())
                            : error(400, "websocket upgrade required");
                case "/api/proxy/call/minimax":
                    return upgrade ? new MockResponse().withWebSocketUpgrade(new TtsSession())
                            : error(400, "websocket upgrade required");
                case "/api/proxy/call/qwen-mt":
                    return "POST".equals(request.getMethod()) ? qwenMt(request.getBody().readUtf8())
                            : error(405, "POST required");
                default:
                    return error(404, "no such endpoint: " + path);
            }
        }
    }

    private static MockResponse json(int code, JSONObject body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body.toString());
    }

    private static MockResponse error(int code, String message) {
        try {
            return json(code, new JSONObject().put("error", new JSONObject().put("message", message)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- Qwen-MT

    /** Answers with the user's text marked "[source->target]". */
    private MockResponse qwenMt(String body) {
        try {
            JSONObject req = new JSONObject(body);
            JSONArray messages = req.optJSONArray("messages");
            JSONObject last = messages == null || messages.length() == 0 ? null
                    : messages.optJSONObject(messages.length() - 1);
            String content = last == null ? "" : last.optString("content", "").trim();
            if (content.isEmpty()) {
                return error(400, "messages must end with a non-empty user message");
            }
            JSONObject options = req.optJSONObject("translation_options");
            String source = options == null ? "auto" : options.optString("source_lang", "auto");
            String target = options == null ? "" : options.optString("target_lang", "");
            if (target.isEmpty()) {
                return error(400, "translation_options.target_lang is required");
            }
            JSONObject message = new JSONObject().put("role", "assistant")
                    .put("content", "[" + source + "->" + target + "] " + content);
            return json(200, new JSONObject()
                    .put("id", "chatcmpl-standin-" + answerSeq.incrementAndGet())
                    .put("object", "chat.completion")
                    .put("model", req.optString("model", ""))
                    .put("choices", new JSONArray().put(new JSONObject()
                            .put("index", 0)
                            .put("message", message)
                            .put("finish_reason", "stop"))));
        } catch (JSONException e) {
            return error(400, "invalid JSON: " + e.getMessage());
        }
    }

    // ---------------------------------------------------------------- sockets

    /** Counts open sockets and answers the client's close frame. */
    private abstract class CountedSocket extends WebSocketListener {
        private boolean counted;

        @Override
        public void onOpen(WebSocket ws, Response response) {
            synchronized (this) {
                counted = true;
            }
            openSockets.incrementAndGet();
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            ws.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket ws, int code, String reason) {
            uncount();
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            uncount();
        }

        private void uncount() {
            synchronized (this) {
                if (!counted) {
                    return;
                }
                counted = false;
            }
            openSockets.decrementAndGet();
        }
    }

    // ---------------------------------------------------------------- MiniMax TTS

    /**
     * connected_success on open; task_start → task_started; each task_continue → hex PCM frames,
     * 40 ms of tone per character; task_finish → task_finished and close. Errors are task_failed.
     */
    private final class TtsSession extends CountedSocket {
        private static final int SAMPLE_RATE = 16000;
        private static final int SAMPLES_PER_CHAR = SAMPLE_RATE * 40 / 1000;
        private static final int FRAME_BYTES = 32000;
        private boolean started;

        @Override
        public void onOpen(WebSocket ws, Response response) {
            super.onOpen(ws, response);
            send(ws, event("connected_success"));
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            try {
                JSONObject msg = new JSONObject(text);
                String event = msg.optString("event");
                if ("task_start".equals(event)) {
                    String problem = checkTaskStart(msg);
                    if (problem != null) {
                        fail(ws, 400, problem);
                    } else {
                        started = true;
                        send(ws, event("task_started"));
                    }
                } else if ("task_continue".equals(event)) {
                    String sentence = msg.optString("text", "").trim();
                    if (!started) {
                        fail(ws, 409, "task_continue before task_started");
                    } else if (sentence.isEmpty()) {
                        fail(ws, 400, "text is empty");
                    } else {
                        synthesize(ws, sentence);
                    }
                } else if ("task_finish".equals(event)) {
                    send(ws, event("task_finished"));
                    ws.close(1000, "task finished");
                } else {
                    fail(ws, 400, "unknown event: " + event);
                }
            } catch (JSONException e) {
                fail(ws, 400, "invalid JSON: " + e.getMessage());
            }
        }

        private String checkTaskStart(JSONObject msg) {
            if (started) {
                return "task already started";
            }
            JSONObject voice = msg.optJSONObject("voice_setting");
            if (msg.optString("model").isEmpty() || voice == null || voice.optString("voice_id").isEmpty()) {
                return "model and voice_setting.voice_id are required";
            }
            JSONObject audio = msg.optJSONObject("audio_setting");
            if (audio == null || !"pcm".equals(audio.optString("format"))
                    || audio.optInt("sample_rate") != SAMPLE_RATE || audio.optInt("channel") != 1) {
                return "audio_setting must be pcm, 16000 Hz, 1 channel";
            }
            return null;
        }

        /** One tone per character, its pitch taken from the character; whitespace is silence. */
        private void synthesize(WebSocket ws, String sentence) throws JSONException {
            int[] chars = sentence.codePoints().toArray();
            byte[] pcm = new byte[chars.length * SAMPLES_PER_CHAR * 2];
            for (int c = 0; c < chars.length; c++) {
                if (Character.isWhitespace(chars[c])) {
                    continue;
                }
                // The pitch comes from the code point, not from any voice: 'A' (65) gives 65 % 40
                // = 25 and 200 + 25 * 15 = 575 Hz, so tones run from 200 to 785 Hz, each 640
                // samples long.
                double hz = 200 + (chars[c] % 40) * 15;
                for (int i = 0; i < SAMPLES_PER_CHAR; i++) {
                    int v = (int) (6000 * Math.sin(2 * Math.PI * hz * i / SAMPLE_RATE));
                    int at = (c * SAMPLES_PER_CHAR + i) * 2;
                    pcm[at] = (byte) v;
                    pcm[at + 1] = (byte) (v >> 8);
                }
            }
            for (int off = 0; off < pcm.length; off += FRAME_BYTES) {
                byte[] part = Arrays.copyOfRange(pcm, off, Math.min(pcm.length, off + FRAME_BYTES));
                send(ws, ok(new JSONObject().put("data", new JSONObject()
                        .put("audio", ByteString.of(part).hex()).put("status", 1))));
            }
            send(ws, ok(new JSONObject().put("is_final", true)
                    .put("data", new JSONObject().put("audio", "").put("status", 2))));
        }

        private JSONObject event(String name) {
            try {
                return ok(new JSONObject().put("event", name));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        private JSONObject ok(JSONObject msg) throws JSONException {
            return msg.put("base_resp", new JSONObject().put("status_code", 0).put("status_msg", "success"));
        }

        private void fail(WebSocket ws, int status, String message) {
            try {
                send(ws, new JSONObject().put("event", "task_failed").put("base_resp",
                        new JSONObject().put("status_code", status).put("status_msg", message)));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        private void send(WebSocket ws, JSONObject msg) {
            ws.send(msg.toString());
        }
    }

    // ---------------------------------------------------------------- AST

    /**
     * One AST session: StartSession (100) → 150; audio (200) is cut into 80 ms windows, and each
     * utterance (speech windows ended by 240 ms of silence) gets source subtitles 650/652,
     * translation subtitles 653/655 and, in s2s mode, translated audio (350) closed by 351;
     * FinishSession (102) → 152. A bad request gets 153 and the socket is closed.
     */
    private final class AstSession extends CountedSocket {
        private String sessionId;
        private boolean s2s;
        private String target;
        private boolean failed;

        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        private long windows;
        private int utterances;
        private ByteArrayOutputStream speech;
        private long speechStartMs;
        private int speechWindows;
        private double rmsSum;
        private int silentWindows;

        @Override
        public void onMessage(WebSocket ws, ByteString bytes) {
            if (failed) {
                return;
            }
            try {
                handle(ws, Proto.read(bytes.toByteArray()));
            } catch (IllegalArgumentException e) {
                fail(ws, STATUS_BAD_REQUEST, "malformed frame: " + e.getMessage());
            }
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            if (!failed) {
                fail(ws, STATUS_BAD_REQUEST, "text frames are not part of the protocol");
            }
        }

        private void handle(WebSocket ws, Map<Integer, Object> req) {
            String sid = Proto.string(Proto.read(Proto.bytes(req, 1)), 6);
            int event = (int) Proto.number(req, 2);
            if (event == 100) {
                start(ws, sid, req);
            } else if (sessionId == null) {
                fail(ws, STATUS_BAD_REQUEST, "event " + event + " before StartSession");
            } else if (!sessionId.equals(sid)) {
                fail(ws, STATUS_BAD_REQUEST, "unknown session id " + sid);
            } else if (event == 200) {
                byte[] pcm = Proto.bytes(Proto.read(Proto.bytes(req, 4)), 14);
                if (pcm.length == 0) {
                    fail(ws, STATUS_EMPTY_AUDIO, "empty audio packet");
                } else {
                    analyse(ws, pcm);
                }
            } else if (event == 102) {
                if (speech != null) {
                    endUtterance(ws);
                }
                ws.send(response(152, null, null, 0, 0));
            } else {
                fail(ws, STATUS_BAD_REQUEST, "unknown event " + event);
            }
        }

        private void start(WebSocket ws, String sid, Map<Integer, Object> req) {
            Map<Integer, Object> audio = Proto.read(Proto.bytes(req, 4));
            Map<Integer, Object> params = Proto.read(Proto.bytes(req, 6));
            String mode = Proto.string(params, 1);
            String src = Proto.string(params, 2);
            String tgt = Proto.string(params, 3);
            String problem = null;
            if (sessionId != null) {
                problem = "session already started";
            } else if (sid.isEmpty()) {
                problem = "missing session id";
            } else if (!"s2s".equals(mode) && !"s2t".equals(mode)) {
                problem = "unsupported mode: " + mode;
            } else if (Proto.number(audio, 7) != 16000 || Proto.number(audio, 8) != 16
                    || Proto.number(audio, 9) != 1) {
                problem = "source audio must be 16000 Hz, 16 bit, mono";
            } else if (!S2T_LANGS.contains(src) && !MIXED_SOURCE.equals(src)) {
                problem = "unsupported source language: " + src;
            } else if (!S2T_LANGS.contains(tgt)) {
                problem = "unsupported target language: " + tgt;
            } else if ("s2s".equals(mode) && (!S2S_LANGS.contains(src) || !S2S_LANGS.contains(tgt))) {
                problem = "s2s does not support " + src + " -> " + tgt;
            }
            if (problem != null) {
                fail(ws, STATUS_BAD_REQUEST, problem);
                return;
            }
            sessionId = sid;
            s2s = "s2s".equals(mode);
            target = tgt;
            ws.send(response(150, null, null, 0, 0));
        }

        private void analyse(WebSocket ws, byte[] pcm) {
            pending.write(pcm, 0, pcm.length);
            if (pending.size() < WINDOW_BYTES) {
                return;
            }
            byte[] all = pending.toByteArray();
            int used = 0;
            for (; used + WINDOW_BYTES <= all.length; used += WINDOW_BYTES) {
                window(ws, Arrays.copyOfRange(all, used, used + WINDOW_BYTES));
            }
            pending.reset();
            pending.write(all, used, all.length - used);
        }

        private void window(WebSocket ws, byte[] window) {
            long startMs = windows++ * WINDOW_MS;
            double rms = rms(window);
            if (rms >= SPEECH_RMS) {
                if (speech == null) {
                    speech = new ByteArrayOutputStream();
                    speechStartMs = startMs;
                    speechWindows = 0;
                    rmsSum = 0;
                }
                speech.write(window, 0, window.length);
                speechWindows++;
                rmsSum += rms;
                silentWindows = 0;
                if (speechWindows >= MAX_UTTERANCE_WINDOWS) {
                    endUtterance(ws);
                }
            } else if (speech != null && ++silentWindows >= END_SILENCE_WINDOWS) {
                endUtterance(ws);
            }
        }

        /** Subtitles say how long and how loud the utterance was; its translation is marked. */
        private void endUtterance(WebSocket ws) {
            int n = ++utterances;
            int ms = speechWindows * WINDOW_MS;
            long level = Math.round(rmsSum / speechWindows);
            // Stands where recognised text would go: five speech windows whose RMS values sum to
            // 4062 give "speech 1: 400 ms, level 812", and the 655 subtitle is the same text after
            // "[en] " when the target is en.
            String text = "speech " + n + ": " + ms + " ms, level " + level;
            int start = (int) speechStartMs;
            int end = start + ms;
            ws.send(response(650, null, "", start, end));
            ws.send(response(652, null, text, start, end));
            ws.send(response(653, null, "", start, end));
            ws.send(response(655, null, "[" + target + "] " + text, start, end));
            if (s2s) {
                // Stands where translated speech would go: the utterance's own windows with each
                // sample halved toward zero, so 1000 becomes 500 and -1001 becomes -500, followed
                // by the 351 end marker.
                ws.send(response(350, halve(speech.toByteArray()), null, start, end));
                ws.send(response(351, null, null, start, end));
            }
            speech = null;
            silentWindows = 0;
        }

        private void fail(WebSocket ws, int status, String message) {
            failed = true;
            ByteArrayOutputStream meta = new ByteArrayOutputStream();
            Proto.writeVarint(meta, 3, status);
            Proto.writeBytes(meta, 4, message.getBytes(StandardCharsets.UTF_8));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Proto.writeBytes(out, 1, meta.toByteArray());
            Proto.writeVarint(out, 2, 153);
            ws.send(ByteString.of(out.toByteArray()));
            ws.close(1000, "session failed");
        }

        private ByteString response(int event, byte[] audio, String text, int startMs, int endMs) {
            ByteArrayOutputStream meta = new ByteArrayOutputStream();
            Proto.writeVarint(meta, 3, STATUS_OK);
            Proto.writeBytes(meta, 4, "ok".getBytes(StandardCharsets.UTF_8));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Proto.writeBytes(out, 1, meta.toByteArray());
            Proto.writeVarint(out, 2, event);
            if (audio != null) {
                Proto.writeBytes(out, 3, audio);
            }
            if (text != null) {
                Proto.writeBytes(out, 4, text.getBytes(StandardCharsets.UTF_8));
            }
            if (startMs > 0) {
                Proto.writeVarint(out, 5, startMs);
            }
            if (endMs > 0) {
                Proto.writeVarint(out, 6, endMs);
            }
            return ByteString.of(out.toByteArray());
        }
    }

    static double rms(byte[] pcm) {
        double sum = 0;
        int samples = pcm.length / 2;
        for (int i = 0; i < samples; i++) {
            short s = (short) ((pcm[i * 2] & 0xFF) | (pcm[i * 2 + 1] << 8));
            sum += (double) s * s;
        }
        return samples == 0 ? 0 : Math.sqrt(sum / samples);
    }

    static byte[] halve(byte[] pcm) {
        byte[] out = new byte[pcm.length];
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            short s = (short) (((short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8))) / 2);
            out[i] = (byte) s;
            out[i + 1] = (byte) (s >> 8);
        }
        return out;
    }

    /** Protobuf wire format, as much as the AST messages use. */
    static final class Proto {

        /**
         * Field number → value: a Long for varints, a byte[] for length-delimited fields; 64- and
         * 32-bit fields are skipped, groups and truncated input are errors. A later value wins.
         */
        static Map<Integer, Object> read(byte[] data) {
            Map<Integer, Object> fields = new HashMap<>();
            int[] pos = {0};
            while (pos[0] < data.length) {
                long tag = varint(data, pos);
                int field = (int) (tag >>> 3);
                switch ((int) (tag & 7)) {
                    case 0:
                        fields.put(field, varint(data, pos));
                        break;
                    case 1:
                        pos[0] += 8;
                        break;
                    case 2:
                        long len = varint(data, pos);
                        if (len > data.length - pos[0]) {
                            throw new IllegalArgumentException("field " + field + " runs past the end");
                        }
                        fields.put(field, Arrays.copyOfRange(data, pos[0], pos[0] + (int) len));
                        pos[0] += (int) len;
                        break;
                    case 5:
                        pos[0] += 4;
                        break;
                    default:
                        throw new IllegalArgumentException("wire type " + (tag & 7));
                }
            }
            if (pos[0] > data.length) {
                throw new IllegalArgumentException("fixed-size field runs past the end");
            }
            return fields;
        }

        static byte[] bytes(Map<Integer, Object> fields, int field) {
            Object v = fields.get(field);
            return v instanceof byte[] ? (byte[]) v : new byte[0];
        }

        static String string(Map<Integer, Object> fields, int field) {
            return new String(bytes(fields, field), StandardCharsets.UTF_8);
        }

        static long number(Map<Integer, Object> fields, int field) {
            Object v = fields.get(field);
            return v instanceof Long ? (Long) v : 0;
        }

        private static long varint(byte[] data, int[] pos) {
            long result = 0;
            for (int shift = 0; shift < 64; shift += 7) {
                if (pos[0] >= data.length) {
                    throw new IllegalArgumentException("truncated varint");
                }
                byte b = data[pos[0]++];
                result |= (long) (b & 0x7F) << shift;
                if ((b & 0x80) == 0) {
                    return result;
                }
            }
            throw new IllegalArgumentException("varint too long");
        }

        static void writeVarint(ByteArrayOutputStream out, int field, long value) {
            rawVarint(out, (long) field << 3);
            rawVarint(out, value);
        }

        static void writeBytes(ByteArrayOutputStream out, int field, byte[] value) {
            rawVarint(out, ((long) field << 3) | 2);
            rawVarint(out, value.length);
            out.write(value, 0, value.length);
        }

        private static void rawVarint(ByteArrayOutputStream out, long value) {
            while ((value & ~0x7FL) != 0) {
                out.write((int) ((value & 0x7F) | 0x80));
                value >>>= 7;
            }
            out.write((int) value);
        }
    }
}
