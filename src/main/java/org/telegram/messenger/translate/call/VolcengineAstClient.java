/*
 * Streams mono 16-bit PCM to a speech translation WebSocket and turns its decoded responses into
 * listener events. start() first tears down any previous session through stop(), then opens a new
 * socket whose callbacks are ignored once that socket is no longer the current one; onOpen sends
 * the start-session message and arms a timeout. Audio fed before the server reports the session
 * started is held in a capped list, then moved into an upload buffer and sent in fixed-size
 * chunks. Translated audio is accumulated and released at sentence or session boundaries, while
 * partial subtitles are merged per utterance key. One ReentrantLock guards the socket, session id
 * and buffers, and each start's callback fires at most once.
 */
package org.telegram.messenger.translate.call;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;

/**
 * Volcengine AST 流式语音翻译客户端。
 *
 * 使用方式：
 *   1. new VolcengineAstClient(appKey, accessKey)
 *   2. addListener(...)
 *   3. start(sourceLang, targetLang, speakerId, mode, callback)
 *   4. feedAudio(pcm) 反复调用；listener 收到 AstEvent
 *   5. stop() 关闭 WebSocket
 */
public final class VolcengineAstClient {

    private static final String ENDPOINT = "wss://openspeech.bytedance.com/api/v4/ast/v2/translate";
    private static final String RESOURCE_ID = "volc.service_type.10053";
    private static final int OUTPUT_SAMPLE_RATE = 16000;
    /**
     * Cap in bytes on audio held while the session is not ready; feedAudio drops the oldest whole
     * arrays to stay under it.
     */
    private static final int MAX_PENDING_UPLOAD_BYTES = 16000;
    /**
     * Size of each audio message sent; a remainder smaller than this waits in uploadBuffer for
     * more audio unless flushAll is set.
     */
    private static final int UPLOAD_CHUNK_BYTES = 2560;
    /**
     * Time after the start-session message is sent within which the server must report the session
     * started, or the start fails.
     */
    private static final long START_TIMEOUT_MS = 25000L;
    /**
     * Status codes from a failure event that get their own localized message when the server sends
     * no message text.
     */
    private static final int STATUS_INVALID_AUDIO_LEN = 45000002;
    private static final int STATUS_WAIT_PACKET_TIMEOUT = 45000081;

    private final String appKey;
    private final String accessKey;
    private final String endpoint;
    private final String resourceId;

    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * True only after the server's session-started event and until stop, failure or close; decides
     * whether feedAudio queues audio or sends it.
     */
    private final AtomicBoolean ready = new AtomicBoolean(false);

    /**
     * Set by start and cleared by stop and by session failure; emit drops every event and the
     * socket callbacks bail out while it is false.
     */
    private final AtomicBoolean active = new AtomicBoolean(false);
    /**
     * Generation counter: each scheduled timeout captures its value and acts only if it is
     * unchanged when the timer ends.
     */
    private final AtomicInteger startTimeoutGen = new AtomicInteger(0);
    /**
     * Current socket; socket callbacks compare themselves to it by identity so that a replaced
     * socket's events are ignored.
     */
    private SimpleWebSocket webSocket;
    private String sessionId;
    private StartCallback startCallback;
    private String sourceLang = "zh";
    private String targetLang = "en";
    private String speakerId = "";
    private String mode = "s2s";
    /**
     * Subtitle text per utterance key; an entry is removed when its final translation arrives.
     */
    private final LinkedHashMap<String, UtteranceEntry> utterances = new LinkedHashMap<>();
    private int utteranceSeq;
    /**
     * Key that later subtitles without a start time continue to use; null means the next one
     * allocates a fresh seq- key.
     */
    private String activeSeqKey;

    // 接收的翻译 PCM 缓冲
    private final ByteArrayOutputBuffer recvAudio = new ByteArrayOutputBuffer();
    /**
     * Copies of audio fed before the session was ready, moved into uploadBuffer when the start
     * event arrives.
     */
    private final ArrayList<byte[]> pendingUpload = new ArrayList<>();
    private final ByteArrayOutputBuffer uploadBuffer = new ByteArrayOutputBuffer();
    private String connectId;

    public VolcengineAstClient(String appKey, String accessKey) {
        this(appKey, accessKey, ENDPOINT, RESOURCE_ID);
    }

    /**
     * Null keys become empty strings and a null endpoint or resource id falls back to the
     * defaults, so header building never sees null.
     */
    public VolcengineAstClient(String appKey, String accessKey, String endpoint, String resourceId) {
        this.appKey = appKey == null ? "" : appKey;
        this.accessKey = accessKey == null ? "" : accessKey;
        this.endpoint = endpoint == null ? ENDPOINT : endpoint;
        this.resourceId = resourceId == null ? RESOURCE_ID : resourceId;
    }

    /**
     * Keys stay empty because, for the proxy endpoint, start() sends membership auth headers in
     * place of the key headers.
     */
    public static VolcengineAstClient forServerProxy() {
        return new VolcengineAstClient("", "", CallProxyEndpoints.astWebSocketUrl(),
                RESOURCE_ID);
    }

    /**
     * Proxy mode is detected only from a path fragment in the endpoint and decides which headers
     * start() sends.
     */
    private boolean useServerProxy() {
        return endpoint != null && endpoint.contains("/proxy/call/ast");
    }

    /**
     * Null is ignored; the copy-on-write list lets emit iterate while listeners are added from
     * other threads.
     */
    public void addListener(Listener listener) {
        if (listener != null) listeners.add(listener);
    }

    /**
     * 先停止当前会话，再建立新连接并发送 StartSession。
     */
    public void start(String sourceLang, String targetLang, String speakerId, String mode, StartCallback onComplete) {
        // stop runs this runnable synchronously after releasing the lock, so the new session is
        // built only after the old socket was sent its finish message and closed.
        stop(new Runnable() {
            @Override public void run() {
                lock.lock();
                try {
                    // Set before connecting so that the new socket's callbacks pass their active
                    // check.
                    active.set(true);
                    utterances.clear();
                    utteranceSeq = 0;
                    activeSeqKey = null;
                    recvAudio.clear();
                    pendingUpload.clear();
                    uploadBuffer.clear();
                    VolcengineAstClient.this.sourceLang = sourceLang;
                    VolcengineAstClient.this.targetLang = targetLang;
                    VolcengineAstClient.this.speakerId = speakerId == null ? "" : speakerId;
                    // Any mode other than a case-insensitive s2t, null included, becomes s2s.
                    VolcengineAstClient.this.mode = "s2t".equalsIgnoreCase(mode) ? "s2t" : "s2s";
                    VolcengineAstClient.this.sessionId = UUID.randomUUID().toString();
                    // 每次连接都新建一个 connectId
                    VolcengineAstClient.this.connectId = UUID.randomUUID().toString();
                    VolcengineAstClient.this.startCallback = onComplete;
                    // Kept false so audio fed until the server's start event goes to
                    // pendingUpload.
                    ready.set(false);

                    Map<String, String> headers = new HashMap<>();
                    headers.put("X-Api-Connect-Id", connectId);
                    // The proxy gets only the membership headers; otherwise the resource id is
                    // sent with a single X-Api-Key when accessKey is blank, or with the app key
                    // and access key pair.
                    if (useServerProxy()) {
                        headers.putAll(CallProxyEndpoints.membershipAuthHeaders());
                    } else {
                        headers.put("X-Api-Resource-Id", resourceId);
                        if (accessKey.trim().isEmpty()) {
                            headers.put("X-Api-Key", appKey);
                        } else {
                            headers.put("X-Api-App-Key", appKey);
                            headers.put("X-Api-Access-Key", accessKey);
                        }
                    }
                    // Captured into finals so onOpen encodes this start's values even if the
                    // fields change later.
                    final String currentSessionId = sessionId;
                    final String src = sourceLang, tgt = targetLang,
                            spk = VolcengineAstClient.this.speakerId,
                            modeName = VolcengineAstClient.this.mode;
                    // The listener checks its own socket against the field, so a replaced
                    // socket's late events leave the new session alone.
                    final SimpleWebSocket[] socket = new SimpleWebSocket[1];
                    // The one-element array lets the anonymous listener refer to the socket it is
                    // being passed to.
                    webSocket = socket[0] = new SimpleWebSocket(endpoint, headers, new SimpleWebSocket.Listener() {
                        @Override
                        public void onOpen() {
                            // The timeout is armed only after the start message was sent; an
                            // encode or send failure fails the start at once.
                            if (!active.get() || !isCurrentSocket(socket[0])) return;
                            try {
                                byte[] startPb = AstProtoCodec.encodeStartSession(
                                        currentSessionId, src, tgt, spk, modeName);
                                webSocket.sendBinary(startPb);
                                scheduleStartTimeout();
                            } catch (Throwable t) {
                                failStart(t);
                            }
                        }

                        @Override
                        public void onBinary(byte[] bytes) {
                            if (!active.get() || !isCurrentSocket(socket[0])) return;
                            handleResponse(bytes);
                        }

                        @Override
                        public void onText(String text) {
                            // 忽略文本帧。
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            // Falls back to a fixed message when the throwable or its message is
                            // null; the failure is logged even for a stale socket.
                            String msg = t != null && t.getMessage() != null ? t.getMessage()
                                    : "AST connection failed";
                            Log.w("VolcengineAstClient", "AST websocket failure: " + msg, t);
                            if (!active.get() || !isCurrentSocket(socket[0])) return;
                            ready.set(false);
                            emit(new AstEvent.Error(msg, t));
                            failStart(new IllegalStateException(msg, t));
                        }

                        @Override
                        public void onClosed(int code, String reason) {
                            if (!isCurrentSocket(socket[0])) return;
                            // getAndSet reports whether the session had started: a close after
                            // start becomes an Error event, a close before start fails the pending
                            // start.
                            boolean wasReady = ready.getAndSet(false);
                            String msg = "AST 连接关闭 (" + code + (reason == null || reason.isEmpty() ? "" : ": " + reason) + ")";
                            if (active.get() && wasReady) {
                                emit(new AstEvent.Error(msg, null));
                            }
                            if (active.get() && !wasReady && startCallback != null) {
                                failStart(new IllegalStateException(msg));
                            }
                        }
                    });
                    // Connecting while holding the lock means any callback that calls
                    // isCurrentSocket waits until webSocket has been assigned.
                    webSocket.connect();
                } finally {
                    lock.unlock();
                }
            }
        });
    }

    /** 送入一段 PCM 音频；会话就绪前先缓存。 */
    public void feedAudio(byte[] pcm16Mono) {
        // Null or empty audio, or audio fed while no session is active, is ignored.
        if (pcm16Mono == null || pcm16Mono.length == 0 || !active.get()) return;
        lock.lock();
        try {
            // Example: pending holds two 6000-byte arrays and 6000 more arrive; 18000 exceeds
            // 16000, so the first array is removed and 12000 remain. An array larger than the cap
            // empties the list but is still kept.
            if (!ready.get() || webSocket == null) {
                int bufferedBytes = 0;
                for (byte[] pending : pendingUpload) bufferedBytes += pending.length;
                while (bufferedBytes + pcm16Mono.length > MAX_PENDING_UPLOAD_BYTES && !pendingUpload.isEmpty()) {
                    bufferedBytes -= pendingUpload.remove(0).length;
                }
                // Copied so the caller may reuse its array after this returns.
                byte[] copy = new byte[pcm16Mono.length];
                System.arraycopy(pcm16Mono, 0, copy, 0, pcm16Mono.length);
                pendingUpload.add(copy);
                return;
            }
            // Once ready, audio joins the buffered remainder and only whole chunks are sent.
            uploadBuffer.write(pcm16Mono);
            flushUploadChunks(false);
        } finally {
            lock.unlock();
        }
    }

    public void stop() {
        stop(null);
    }

    public void stop(final Runnable onComplete) {
        // Cleared before taking the lock so emit and the socket callbacks stop delivering at once,
        // even while another thread holds the lock.
        active.set(false);
        lock.lock();
        SimpleWebSocket ws;
        String sid;
        try {
            ready.set(false);
            flushRecvAudioLocked();
            pendingUpload.clear();
            uploadBuffer.clear();
            ws = webSocket;
            webSocket = null;
            sid = sessionId;
            sessionId = null;
            // Finish and close are sent only if a session existed; their errors are swallowed so
            // teardown completes and onComplete still runs.
            if (ws != null && sid != null) {
                try { ws.sendBinary(AstProtoCodec.encodeFinishSession(sid)); } catch (Throwable ignored) {}
                try { ws.close(1000, "bye"); } catch (Throwable ignored) {}
            }
        } finally {
            lock.unlock();
        }
        // Runs outside the lock, so the runnable can take the lock itself.
        if (onComplete != null) onComplete.run();
    }

    private boolean isCurrentSocket(SimpleWebSocket socket) {
        lock.lock();
        try {
            return webSocket == socket;
        } finally {
            lock.unlock();
        }
    }

    /** 按固定大小分片上传；flushAll 时不足一片的尾部也一并发出。 */
    private void flushUploadChunks(boolean flushAll) {
        // Callers hold the lock. Example: with 6000 bytes buffered and flushAll false, two
        // 2560-byte chunks are sent and 880 remain; a failed send stops the loop and leaves the
        // rest buffered.
        SimpleWebSocket ws = webSocket;
        String sid = sessionId;
        if (ws == null || sid == null) return;
        while (uploadBuffer.size >= UPLOAD_CHUNK_BYTES
                || (flushAll && uploadBuffer.size > 0)) {
            int n = Math.min(UPLOAD_CHUNK_BYTES, uploadBuffer.size);
            byte[] chunk = uploadBuffer.take(n);
            try {
                ws.sendBinary(AstProtoCodec.encodeAudioTask(sid, chunk));
            } catch (Throwable t) {
                emit(new AstEvent.Error("AST upload failed: " + t.getMessage(), t));
                return;
            }
        }
    }

    /** 处理服务端返回的一帧数据。 */
    private void handleResponse(byte[] data) {
        AstProtoCodec.TranslateResponse resp;
        try {
            // A frame that cannot be decoded is reported as an Error event and otherwise dropped.
            resp = AstProtoCodec.decodeTranslateResponse(data);
        } catch (Throwable t) {
            emit(new AstEvent.Error("AST parse failed: " + t.getMessage(), t));
            return;
        }

        // 会话已开始
        if (resp.event == 150) {
            // Pending audio is moved ahead of anything fed later, under the lock, so upload order
            // matches feed order; the event and the success callback follow.
            lock.lock();
            try {
                ready.set(true);
                ArrayList<byte[]> pending = new ArrayList<>(pendingUpload);
                pendingUpload.clear();
                for (byte[] chunk : pending) uploadBuffer.write(chunk);
                flushUploadChunks(false);
            } finally {
                lock.unlock();
            }
            emit(new AstEvent.SessionStarted());
            completeStart(true, null);
            return;
        }

        // 会话失败
        if (resp.event == 153) {
            int code = resp.statusCode;
            String msg = resp.message;
            // The server's own message wins; only a blank one is replaced by a localized text
            // chosen by status code.
            if (msg == null || msg.trim().isEmpty()) {
                if (code == STATUS_WAIT_PACKET_TIMEOUT) {
                    msg = LocaleController.getString(R.string.LingoCallWaitPacketTimeout);
                } else if (code == STATUS_INVALID_AUDIO_LEN) {
                    msg = LocaleController.getString(R.string.LingoCallEmptyAudio);
                } else {
                    msg = LocaleController.getString(R.string.LingoCallSessionFailed);
                }
            }
            ready.set(false);
            emit(new AstEvent.SessionFailed(msg, code));
            // Cleared only after SessionFailed is emitted, because emit drops events once active
            // is false.
            active.set(false);
            completeStart(false, new IllegalStateException(msg));
            return;
        }

        if (resp.event == 154) {
            return;
        }

        if (resp.event == 250) {
            emit(new AstEvent.AudioMuted(resp.mutedDurationMs));
            return;
        }

        // 缓冲翻译音频 PCM
        if (!"s2t".equals(mode) && resp.data != null && resp.data.length > 0) {
            lock.lock();
            try { recvAudio.write(resp.data); } finally { lock.unlock(); }
        }

        // 会话结束
        if (resp.event == 152) {
            lock.lock();
            try {
                flushRecvAudioLocked();
            } finally {
                lock.unlock();
            }
            emit(new AstEvent.SessionFinished());
            return;
        }

        // 650–652：原文字幕；653–655：译文字幕
        if (resp.event == 650) {
            emitSubtitle("source", resp, false, true);
            return;
        }
        if (resp.event == 651) {
            emitSubtitle("source", resp, false, false);
            return;
        }
        if (resp.event == 652) {
            emitSubtitle("source", resp, true, false);
            return;
        }
        if (resp.event == 653) {
            emitSubtitle("translation", resp, false, true);
            return;
        }
        if (resp.event == 654) {
            emitSubtitle("translation", resp, false, false);
            return;
        }
        if (resp.event == 655) {
            emitSubtitle("translation", resp, true, false);
            return;
        }
        // Either event marks a sentence boundary: the audio buffered so far is released before
        // SentenceComplete.
        if (resp.event == 351
                || resp.event == 359) {
            lock.lock();
            try { flushRecvAudioLocked(); } finally { lock.unlock(); }
            emit(new AstEvent.SentenceComplete());
        }
    }

    private void emitSubtitle(String kind, AstProtoCodec.TranslateResponse resp,
                              boolean isFinal, boolean forceNew) {
        // Only a forced source subtitle allocates a new seq- key; everything else continues the
        // active one.
        String key = utteranceKey(resp, forceNew && "source".equals(kind));
        UtteranceEntry entry = utterances.get(key);
        if (entry == null) {
            entry = new UtteranceEntry();
            utterances.put(key, entry);
        }
        // A forced source start clears both texts; a forced translation start clears only the
        // translated text.
        if (forceNew) {
            if ("source".equals(kind)) {
                entry.original = "";
                entry.translated = "";
            } else {
                entry.translated = "";
            }
        }
        String text = resp.text == null ? "" : resp.text.trim();
        if (!text.isEmpty()) {
            if ("source".equals(kind)) {
                entry.original = mergeHypothesis(entry.original, text, isFinal);
            } else {
                entry.translated = mergeHypothesis(entry.translated, text, isFinal);
            }
        }
        // A non-final event that leaves the entry with no text emits nothing.
        if (entry.original.isEmpty() && entry.translated.isEmpty() && !isFinal) return;
        emit(new AstEvent.Subtitle(key, entry.original.trim(), entry.translated.trim(),
                isFinal, kind));
        // A final translation ends the utterance, so the next subtitle without a start time gets a
        // new seq- key.
        if (isFinal && "translation".equals(kind)) {
            utterances.remove(key);
            if (key.equals(activeSeqKey)) activeSeqKey = null;
        }
    }

    /**
     * A start time above zero gives the key t-<startTime> and makes it the active key. Otherwise
     * keys count up: the first untimed source gets seq-1, its partials reuse it, and after a final
     * translation the next one gets seq-2.
     */
    private String utteranceKey(AstProtoCodec.TranslateResponse resp, boolean forceNew) {
        if (resp.startTime > 0) {
            activeSeqKey = "t-" + resp.startTime;
            return activeSeqKey;
        }
        if (forceNew || activeSeqKey == null) {
            utteranceSeq += 1;
            activeSeqKey = "seq-" + utteranceSeq;
        }
        return activeSeqKey;
    }

    /**
     * 合并先前与新到的识别结果，避免重复前缀。
     */
    private String mergeHypothesis(String previous, String incoming, boolean isFinal) {
        // A final result or an empty previous text is taken as is. Otherwise both strings are
        // compared lowercased without whitespace: previous "Hello wor" and incoming "hello world"
        // gives "helloworld", which starts with "hellowor", so incoming replaces it.
        if (isFinal || previous == null || previous.isEmpty()) return incoming;
        String nextNorm = normalizeSubtitle(incoming);
        String prevNorm = normalizeSubtitle(previous);
        if (nextNorm.equals(prevNorm)) return preferReadable(previous, incoming);
        if (nextNorm.startsWith(prevNorm)) return incoming;
        if (prevNorm.startsWith(nextNorm)) return preferReadable(previous, incoming);
        // A fragment found inside previous and under half its length is treated as a repeat:
        // previous "abcdef" with incoming "cd" keeps "abcdef".
        if (prevNorm.contains(nextNorm) && nextNorm.length() * 2 < prevNorm.length()) {
            return previous;
        }
        if (nextNorm.contains(prevNorm)) return incoming;
        return appendSubtitleDelta(previous, incoming);
    }

    private static String normalizeSubtitle(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isWhitespace(c)) sb.append(Character.toLowerCase(c));
        }
        return sb.toString();
    }

    /**
     * The text with fewer whitespace characters wins; on a tie the longer one wins, and b when the
     * lengths are equal.
     */
    private static String preferReadable(String a, String b) {
        int spacesA = countWhitespace(a);
        int spacesB = countWhitespace(b);
        if (spacesA != spacesB) {
            return spacesA < spacesB ? a : b;
        }
        return b.length() >= a.length() ? b : a;
    }

    private static int countWhitespace(String text) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (Character.isWhitespace(text.charAt(i))) count++;
        }
        return count;
    }

    /**
     * Joins a new piece onto earlier text, adding a space only between a letter or digit on each
     * side that both sit below 0x2E80: "Hello" plus "world" becomes "Hello world".
     */
    private static String appendSubtitleDelta(String previous, String delta) {
        // A space already at the boundary is kept as is and no extra one is added.
        if (previous.endsWith(" ") || delta.startsWith(" ")) {
            return previous + delta;
        }
        if (previous.isEmpty()) return delta;
        if (delta.isEmpty()) return previous;
        char last = previous.charAt(previous.length() - 1);
        char first = delta.charAt(0);
        if (Character.isLetterOrDigit(last) && Character.isLetterOrDigit(first)
                && last < 0x2E80 && first < 0x2E80) {
            return previous + " " + delta;
        }
        return previous + delta;
    }

    /**
     * Callers hold the lock. In s2t mode received audio is discarded; otherwise the whole buffer
     * is taken, which resets its size, and emitted at the fixed output rate.
     */
    private void flushRecvAudioLocked() {
        if ("s2t".equals(mode)) {
            recvAudio.clear();
            return;
        }
        if (recvAudio.size == 0) return;
        byte[] out = recvAudio.take(recvAudio.size);
        emit(new AstEvent.TranslatedAudio(out, OUTPUT_SAMPLE_RATE));
    }

    private void scheduleStartTimeout() {
        // The new generation supersedes any earlier timer; completeStart bumps it again, which
        // cancels this one.
        final int gen = startTimeoutGen.incrementAndGet();
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(START_TIMEOUT_MS);
            } catch (InterruptedException e) {
                return;
            }
            // The timer acts only if no newer start or completion happened, the session is still
            // active and not ready, and the callback is still pending.
            if (gen != startTimeoutGen.get() || !active.get() || ready.get() || startCallback == null) {
                return;
            }
            // The start fails first, then the socket is closed.
            failStart(new IllegalStateException(LocaleController.getString(R.string.LingoCallAstTimeout)));
            try {
                SimpleWebSocket ws = webSocket;
                if (ws != null) ws.close(1000, "start timeout");
            } catch (Throwable ignored) {}
        }, "ast-start-timeout");
        // Daemon, so a sleeping timer does not keep the process alive; an interrupt ends it
        // silently.
        t.setDaemon(true);
        t.start();
    }

    private void failStart(Throwable error) {
        completeStart(false, error);
    }

    private void completeStart(boolean success, Throwable error) {
        // Bumping the generation cancels any pending start timeout. The callback is taken and
        // cleared under the lock before it is invoked, so of the start timeout and the server's
        // reply only one finds it and a later completeStart calls nothing.
        startTimeoutGen.incrementAndGet();
        StartCallback cb;
        lock.lock();
        try {
            cb = startCallback;
            startCallback = null;
        } finally {
            lock.unlock();
        }
        if (cb != null) cb.onComplete(success, error);
    }

    /**
     * A listener that throws is logged and skipped, so the remaining listeners still receive the
     * event.
     */
    private void emit(AstEvent event) {
        if (!active.get()) return;
        for (Listener l : listeners) {
            try { l.onEvent(event); } catch (Throwable t) {
                Log.w("VolcengineAstClient", "AST listener failed", t);
            }
        }
    }

    public interface Listener {
        void onEvent(AstEvent event);
    }

    public interface StartCallback {
        void onComplete(boolean success, Throwable error);
    }

    /**
     * Events passed to listeners; their constructors turn null strings into empty strings and a
     * null pcm into an empty array.
     */
    public static abstract class AstEvent {
        public static final class SessionStarted extends AstEvent {}
        public static final class SessionFinished extends AstEvent {}
        public static final class SessionFailed extends AstEvent {
            public final String message;
            public final int statusCode;
            public SessionFailed(String message, int statusCode) {
                this.message = message == null ? "" : message;
                this.statusCode = statusCode;
            }
        }
        public static final class AudioMuted extends AstEvent {
            public final int mutedDurationMs;
            public AudioMuted(int mutedDurationMs) {
                this.mutedDurationMs = mutedDurationMs;
            }
        }
        /**
         * pcm holds the translated audio released at a boundary; this client always reports
         * OUTPUT_SAMPLE_RATE.
         */
        public static final class TranslatedAudio extends AstEvent {
            public final byte[] pcm;
            public final int sampleRate;
            public TranslatedAudio(byte[] pcm, int sampleRate) {
                this.pcm = pcm == null ? new byte[0] : pcm;
                this.sampleRate = sampleRate;
            }
        }
        /**
         * utteranceId is a t- or seq- key; original and translated hold the merged text so far and
         * kind is "source" or "translation".
         */
        public static final class Subtitle extends AstEvent {
            public final String utteranceId;
            public final String original;
            public final String translated;
            public final boolean isFinal;
            public final String kind;
            public Subtitle(String utteranceId, String original, String translated,
                            boolean isFinal, String kind) {
                this.utteranceId = utteranceId;
                this.original = original == null ? "" : original;
                this.translated = translated == null ? "" : translated;
                this.isFinal = isFinal;
                this.kind = kind == null ? "" : kind;
            }
        }
        public static final class SentenceComplete extends AstEvent {}
        public static final class Error extends AstEvent {
            public final String message;
            public final Throwable cause;
            public Error(String message, Throwable cause) {
                this.message = message == null ? "" : message;
                this.cause = cause;
            }
        }
    }

    /**
     * Merged texts for one utterance; both start empty so the emptiness checks never see null.
     */
    private static final class UtteranceEntry {
        String original = "";
        String translated = "";
    }

    /** 轻量级动态 byte[] 缓冲。初始 8KB，不足时翻倍扩容。 */
    private static final class ByteArrayOutputBuffer {
        private byte[] buf = new byte[8 * 1024];
        /**
         * Count of valid bytes at the front of buf; bytes past it are stale.
         */
        int size;

        /**
         * Keeps the allocated array, so capacity is never released.
         */
        void clear() { size = 0; }

        void write(byte[] src) {
            ensure(size + src.length);
            System.arraycopy(src, 0, buf, size, src.length);
            size += src.length;
        }

        /**
         * n must not exceed size. The rest is shifted to the front: taking 2560 of 6000 moves 3440
         * bytes down.
         */
        byte[] take(int n) {
            byte[] out = new byte[n];
            System.arraycopy(buf, 0, out, 0, n);
            int remain = size - n;
            if (remain > 0) {
                System.arraycopy(buf, n, buf, 0, remain);
            }
            size = remain;
            return out;
        }

        /**
         * Capacity doubles until it fits: 8192 with 20000 needed grows to 16384, then 32768.
         */
        private void ensure(int needed) {
            if (needed <= buf.length) return;
            int cap = buf.length;
            while (cap < needed) cap *= 2;
            byte[] next = new byte[cap];
            System.arraycopy(buf, 0, next, 0, size);
            buf = next;
        }
    }
}
