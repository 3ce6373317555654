/*
 * Streams text-to-speech over a WebSocket and hands decoded 16 kHz mono PCM chunks to
 * audioListener. connect stops any previous socket and opens a new one. The server's
 * connected_success triggers a task_start carrying voice, speed and emotion, and task_started
 * completes the pending ConnectCallback. synthesize sends each text as a task_continue on a ready
 * session, chains it behind a pending connect, or reconnects when voice, speed or emotion changed.
 * Caller threads, socket callbacks and a timeout thread share the readiness flags, the current
 * socket and the pending callback, and the lock guards swaps of socket and callback.
 */
package org.telegram.messenger.translate.call;

import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;

/**
 * MiniMax 流式 TTS WebSocket 客户端，输出 16kHz 单声道 PCM 音频。
 */
public final class MiniMaxTtsClient {
    private final String apiKey;
    private final String model;
    private final String endpoint;

    /**
     * Replaced on every connect and set to null by stop; socket listeners compare against it to
     * ignore events from sockets that were superseded.
     */
    private SimpleWebSocket webSocket;
    private String voiceId;
    private float speed = 1.0f;
    private String emotion = "";

    private final ReentrantLock lock = new ReentrantLock();
    /**
     * ready is set by connected_success and taskReady by task_started; isReady needs both, and
     * every failure, close or stop clears both together.
     */
    private final AtomicBoolean ready = new AtomicBoolean(false);
    private final AtomicBoolean taskReady = new AtomicBoolean(false);

    public interface AudioListener { void onAudio(byte[] pcmS16le16k, int sampleRateHz); }
    public interface ErrorListener { void onError(String message, Throwable error); }
    /**
     * Each use copies the listener into a local before the null check, so a concurrent
     * reassignment cannot clear it between the check and the call.
     */
    public volatile AudioListener audioListener;
    public volatile ErrorListener errorListener;

    /**
     * Null arguments fall back to defaults. Speed is stored as given here, while synthesize clamps
     * later changes into 0.5 to 2.0, and emotion is normalized so only the nine known tags
     * survive.
     */
    public MiniMaxTtsClient(String apiKey, String voiceId, float speed, String emotion, String model, String endpoint) {
        this.apiKey = apiKey == null ? "" : apiKey;
        this.voiceId = voiceId == null ? "male-qn-qingse" : voiceId;
        this.speed = speed;
        this.emotion = normalizeEmotion(emotion);
        this.model = model == null ? "speech-02-hd" : model;
        this.endpoint = endpoint == null ? "wss://api.minimaxi.com/ws/v1/t2a_v2" : endpoint;
    }

    public MiniMaxTtsClient(String apiKey, String voiceId) {
        this(apiKey, voiceId, 1.0f, "", "speech-02-hd", "wss://api.minimaxi.com/ws/v1/t2a_v2");
    }

    /**
     * No key is passed, so isConfigured succeeds only if the returned URL contains the proxy path
     * that useServerProxy looks for; membership headers then replace the bearer token.
     */
    public static MiniMaxTtsClient forServerProxy(String voiceId) {
        return new MiniMaxTtsClient(
                "",
                voiceId,
                1.0f,
                "",
                "speech-02-hd",
                CallProxyEndpoints.minimaxWebSocketUrl()
        );
    }

    /**
     * Proxy mode is inferred purely from the endpoint path, not from a separate flag.
     */
    private boolean useServerProxy() {
        return endpoint != null && endpoint.contains("/proxy/call/minimax");
    }

    public boolean isConfigured() {
        if (useServerProxy()) return true;
        return apiKey != null && !apiKey.trim().isEmpty();
    }

    public interface ConnectCallback { void onComplete(boolean success, Throwable error); }
    private ConnectCallback connectCallback;
    private final AtomicInteger connectTimeoutGen = new AtomicInteger(0);

    /**
     * Reports failure synchronously when no key is configured. Otherwise stop first tears down the
     * current socket and drops any pending callback without invoking it, then onComplete is
     * registered and a new socket opened. onComplete fires later from task_started, a failure, a
     * close or the 20-second timeout.
     */
    public void connect(ConnectCallback onComplete) {
        if (!isConfigured()) {
            if (onComplete != null) onComplete.onComplete(false, new IllegalStateException(LocaleController.getString(R.string.LingoCallMinimaxKeyMissing)));
            return;
        }
        stop(() -> {
            lock.lock();
            try {
                ready.set(false);
                taskReady.set(false);
                connectCallback = onComplete;
                Map<String, String> headers = new HashMap<>();
                if (useServerProxy()) {
                    headers.putAll(CallProxyEndpoints.membershipAuthHeaders());
                } else {
                    headers.put("Authorization", "Bearer " + apiKey);
                }
                // Events of a socket that a later connect or stop replaced leave this one alone.
                final SimpleWebSocket[] socket = new SimpleWebSocket[1];
                // The one-element array lets the anonymous listener refer to its own socket, whose
                // reference does not exist yet while the listener is being built.
                webSocket = socket[0] = new SimpleWebSocket(endpoint, headers, new SimpleWebSocket.Listener() {
                    @Override public void onOpen() {
                        // 注意：此时只是底层 WS 握手完成，并不代表 MiniMax 的 task_started 已到达
                        // 等收到 task_started 才算真正就绪
                        scheduleConnectTimeout();
                    }
                    @Override public void onText(String text) {
                        handleMessage(text);
                    }
                    @Override public void onBinary(byte[] bytes) {
                    }
                    @Override public void onFailure(Throwable t) {
                        Log.w("MiniMaxTtsClient", "MiniMax WS failure", t);
                        if (socket[0] != webSocket) return;
                        ready.set(false);
                        taskReady.set(false);
                        // Falls back to a fixed message when the throwable is null or its message
                        // is blank.
                        String msg = t != null && t.getMessage() != null && !t.getMessage().trim().isEmpty()
                                ? t.getMessage()
                                : "MiniMax 连接失败";
                        // Failing the pending connect lets a synthesize waiting on it report
                        // through its own callback; errorListener is then notified directly as
                        // well.
                        failConnect(new IllegalStateException(msg, t));
                        ErrorListener cb = errorListener;
                        if (cb != null) cb.onError(msg, t);
                    }
                    @Override public void onClosed(int code, String reason) {
                        if (socket[0] != webSocket) return;
                        ready.set(false);
                        taskReady.set(false);
                        // A close reports only while a connect is still pending; a close after
                        // task_started just clears the flags.
                        if (connectCallback != null) {
                         String closeMsg = "MiniMax 连接关闭 (" + code + (reason != null && !reason.isEmpty() ? ": " + reason : "") + ")";
                            failConnect(new IllegalStateException(closeMsg));
                        }
                    }
                });
                webSocket.connect();
            } finally {
                lock.unlock();
            }
        });
    }
    public void synthesize(String text, String voiceId, String languageBoost) {
        synthesize(text, voiceId, languageBoost, null, null);
    }

    /**
     * 将一段中文文本送往 MiniMax TTS 合成。
     * <p>
     * 任务已 ready、webSocket 有效且音色 / 语速 / 情绪未变化时，直接发 task_continue；
     * 否则先重新 connect 再发送。
     */
    public void synthesize(String rawText, String voiceId, String languageBoost,
                           Float speed, String emotion) {
        // Null or blank text returns before any voice, speed or emotion state is touched.
        final String text = (rawText == null) ? "" : rawText.trim();
        if (text.isEmpty()) return;
        // speakerDirty marks a change to a value sent only in task_start, which a running session
        // cannot pick up, so it forces a fresh connect.
        boolean speakerDirty = false;
        if (voiceId != null && !voiceId.trim().isEmpty() && !voiceId.equals(this.voiceId)) {
            this.voiceId = voiceId;
            speakerDirty = true;
        }
        if (speed != null && speed != this.speed) {
            // A new value is clamped, e.g. 3.0 is stored as 2.0 and 0.2 as 0.5.
            this.speed = Math.max(0.5f, Math.min(2.0f, speed));
            speakerDirty = true;
        }
        if (emotion != null) {
            String normalized = normalizeEmotion(emotion);
            if (!normalized.equals(this.emotion)) {
                this.emotion = normalized;
                speakerDirty = true;
            }
        }
        // Reads the socket when it runs rather than when it is built, so a deferred send goes to
        // whichever socket is current; with no socket the text is not sent.
        final Runnable sendContinue = () -> {
            try {
                JSONObject msg = new JSONObject().put("event", "task_continue").put("text", text);
                if (languageBoost != null && !languageBoost.trim().isEmpty()) {
                    msg.put("language_boost", languageBoost);
                }
                SimpleWebSocket ws = MiniMaxTtsClient.this.webSocket;
                if (ws != null) {
                    ws.sendText(msg.toString());
                }
            } catch (Throwable t) {
                ErrorListener cb = errorListener;
                if (cb != null) cb.onError("MiniMax synthesize failed: " + t.getMessage(), t);
            }
        };
        // Fast path: unchanged parameters on a session that has seen task_started need no
        // reconnect.
        if (!speakerDirty && isReady() && webSocket != null) {
            sendContinue.run();
            return;
        }
        // A connect still waiting for task_started sends this text after its own, instead of being
        // restarted and dropping the text it was started for.
        lock.lock();
        try {
            final ConnectCallback pending = connectCallback;
            // Wrapping keeps the original caller notified first and sends this text only on
            // success; several calls in a row chain, so their texts go out in call order.
            if (!speakerDirty && pending != null) {
                connectCallback = (ok, error) -> {
                    pending.onComplete(ok, error);
                    if (ok) sendContinue.run();
                };
                return;
            }
        } finally {
            lock.unlock();
        }
        // Reached on a parameter change or when no connect is pending. The new connect stops the
        // old session, which discards any sends chained on its callback.
        connect(new ConnectCallback() {
            @Override public void onComplete(boolean ok, Throwable error) {
                if (ok) {
                    sendContinue.run();
                } else {
                    ErrorListener cb = errorListener;
                    if (cb != null) {
                        String msg = (error != null && error.getMessage() != null)
                                ? error.getMessage() : "MiniMax 连接失败";
                        cb.onError(msg, error);
                    }
                }
            }
        });
    }

    public void stop() {
        stop(null);
    }

    /**
     * Clears the flags and the pending callback under the lock, so a waiting connect is abandoned
     * without being called. Sends task_finish and then a normal 1000 close, ignoring errors from
     * either, and runs onStopped after the lock is released.
     */
    public void stop(Runnable onStopped) {
        SimpleWebSocket ws;
        lock.lock();
        try {
            ready.set(false);
            taskReady.set(false);
            connectCallback = null;
            ws = webSocket;
            // With the field cleared, later onFailure or onClosed events from the old socket fail
            // the identity check and return early.
            webSocket = null;
            if (ws != null) {
                try { ws.sendText(new JSONObject().put("event", "task_finish").toString()); } catch (Throwable ignored) {}
                try { ws.close(1000, "bye"); } catch (Throwable ignored) {}
            }
        } finally {
            lock.unlock();
        }
        if (onStopped != null) onStopped.run();
    }

    /**
     * Order matters: handshake events are matched first, then any nonzero base_resp.status_code
     * counts as an error, and only then is data.audio decoded. Frames that are not valid JSON are
     * ignored.
     */
    private void handleMessage(String text) {
        JSONObject o;
        try { o = new JSONObject(text); } catch (Throwable t) { return; }
        String event = o.optString("event");
        // connected_success only means the server accepted the socket; the session still needs
        // task_start before text can be sent.
        if ("connected_success".equals(event)) {
            ready.set(true);
            startTask();
            return;
        }
        if ("task_started".equals(event)) {
            taskReady.set(true);
            completeConnect(true, null);
            return;
        }
        if ("task_failed".equals(event)) {
            JSONObject base = o.optJSONObject("base_resp");
            String msg = base != null ? base.optString("status_msg") : null;
            if (msg == null || msg.trim().isEmpty()) msg = "MiniMax task_failed";
            failConnect(new IllegalStateException(msg));
            ErrorListener cb = errorListener;
            if (cb != null) cb.onError(msg, null);
            return;
        }
        JSONObject base = o.optJSONObject("base_resp");
        // A missing status_code reads as 0, so only an explicit nonzero code fails.
        if (base != null && base.optInt("status_code", 0) != 0) {
            String msg = base.optString("status_msg");
            if (msg == null || msg.trim().isEmpty()) msg = "MiniMax error " + base.optInt("status_code");
            failConnect(new IllegalStateException(msg));
            ErrorListener cb = errorListener;
            if (cb != null) cb.onError(msg, null);
            return;
        }
        JSONObject data = o.optJSONObject("data");
        if (data == null) return;
        String hex = data.optString("audio");
        if (hex == null || hex.trim().isEmpty()) return;
        try {
            byte[] pcm = hexToBytes(hex);
            AudioListener listener = audioListener;
            if (pcm.length > 0 && listener != null) {
                // The rate reported is fixed at 16000, matching the sample_rate requested in
                // task_start.
                listener.onAudio(pcm, 16000);
            }
        } catch (Throwable t) {
            ErrorListener cb = errorListener;
            if (cb != null) cb.onError("MiniMax audio decode failed: " + t.getMessage(), t);
        }
    }

    /**
     * Uses the voice, speed and emotion current at this moment, which is why synthesize reconnects
     * after changing them. Emotion is left out when empty.
     */
    private void startTask() {
        SimpleWebSocket ws = webSocket;
        if (ws == null) return;
        try {
            JSONObject voiceSetting = new JSONObject()
                    .put("voice_id", voiceId)
                    .put("speed", speed)
                    .put("vol", 1)
                    .put("pitch", 0);
            if (emotion != null && !emotion.isEmpty()) {
                voiceSetting.put("emotion", emotion);
            }
            JSONObject msg = new JSONObject().put("event", "task_start")
                    .put("model", model)
                    .put("voice_setting", voiceSetting)
                    .put("audio_setting", new JSONObject()
                            .put("sample_rate", 16000)
                            .put("bitrate", 128000)
                            .put("format", "pcm")
                            .put("channel", 1));
            ws.sendText(msg.toString());
        } catch (Throwable t) {
            failConnect(t);
        }
    }

    /**
     * Each call bumps the generation, and completeConnect bumps it too, so a sleeper whose
     * generation no longer matches exits without acting. After 20 seconds it fails the connect
     * only if connected_success never arrived, then closes the socket.
     */
    private void scheduleConnectTimeout() {
        final int gen = connectTimeoutGen.incrementAndGet();
        Thread thread = new Thread(() -> {
            try { Thread.sleep(20000L); } catch (InterruptedException e) { return; }
            if (gen != connectTimeoutGen.get()) return;
            if (connectCallback != null && !ready.get()) {
                failConnect(new IllegalStateException("MiniMax 连接超时"));
                try {
                    SimpleWebSocket ws = webSocket;
                    if (ws != null) ws.close(1000, "connect timeout");
                } catch (Throwable ignored) {}
            }
        }, "minimax-connect-timeout");
        // A daemon thread does not keep the process alive while it sleeps.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Takes and clears the callback under the lock so each registration fires at most once when
     * task_started, failure and timeout race; the callback itself runs outside the lock.
     */
    private void completeConnect(boolean success, Throwable error) {
        connectTimeoutGen.incrementAndGet();
        ConnectCallback cb;
        lock.lock();
        try {
            cb = connectCallback;
            connectCallback = null;
        } finally {
            lock.unlock();
        }
        if (cb != null) cb.onComplete(success, error);
    }

    private void failConnect(Throwable error) {
        ready.set(false);
        taskReady.set(false);
        completeConnect(false, error);
    }

    /** WebSocket 已连接且会话任务已 task_started 时才可发 task_continue 合成。 */
    public boolean isReady() {
        return ready.get() && taskReady.get();
    }

    /**
     * 规范化情绪标签，仅允许 EMOTIONS 中的九种，其余（含 auto / default / none）返回空串。
     */
    private static final Set<String> EMOTIONS = new HashSet<>();
    static {
        EMOTIONS.add("happy");
        EMOTIONS.add("sad");
        EMOTIONS.add("angry");
        EMOTIONS.add("fearful");
        EMOTIONS.add("disgusted");
        EMOTIONS.add("surprised");
        EMOTIONS.add("calm");
        EMOTIONS.add("fluent");
        EMOTIONS.add("whisper");
    }

    /**
     * Example: " Happy " becomes "happy" and "excited" becomes "". Locale.US keeps lowercasing
     * independent of the device locale.
     */
    public static String normalizeEmotion(String raw) {
        if (raw == null) return "";
        String e = raw.trim().toLowerCase(Locale.US);
        if (e.isEmpty() || "auto".equals(e) || "default".equals(e) || "none".equals(e)) return "";
        return EMOTIONS.contains(e) ? e : "";
    }

    /**
     * Decodes pairs of hex digits, skipping one character at a time past an invalid one so later
     * pairs realign. Example: "a1zb2" yields 0xA1, skips z, then yields 0xB2. A trailing odd digit
     * is dropped, and the array is trimmed to the bytes actually written.
     */
    private static byte[] hexToBytes(String hex) {
        hex = hex.trim();
        int len = hex.length();
        byte[] out = new byte[len / 2];
        int outIdx = 0;
        int i = 0;
        while (i + 1 < len) {
            int hi = Character.digit(hex.charAt(i), 16);
            int lo = Character.digit(hex.charAt(i + 1), 16);
            if (hi < 0 || lo < 0) {
                // 非十六进制字符时只跳过一个字符重新对齐
                i++;
                continue;
            }
            // The cast keeps the low 8 bits, so "ff" becomes the byte -1.
            out[outIdx++] = (byte) ((hi << 4) + lo);
            i += 2;
        }
        if (outIdx == out.length) return out;
        byte[] trimmed = new byte[outIdx];
        System.arraycopy(out, 0, trimmed, 0, outIdx);
        return trimmed;
    }
}
