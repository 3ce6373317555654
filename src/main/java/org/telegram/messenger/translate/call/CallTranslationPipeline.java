/*
 * Runs two live speech-translation sessions during a call: outbound turns the local user's audio
 * from mySource into myTarget, and inbound turns the other party's audio from otherSource into
 * otherTarget. start() checks both language routes, builds one VolcengineAstClient per direction
 * (plus a MiniMaxTtsClient for each S2T direction), and merges both connect reports into one
 * StartCallback. Once running, feedOutbound/feedInbound push PCM into the clients. A keepalive
 * thread fills idle gaps with silence. handleEvent turns client events into subtitles, played
 * audio and status text through the Listener, and stop() tears everything down.
 */
package org.telegram.messenger.translate.call;

import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.translate.call.CallAstLanguages.AstMode;

/**
 * 两路翻译管线：
 * <ul>
 *     <li>outbound：我 [mySource] → [myTarget]。</li>
 *     <li>inbound：对端 [otherSource] → [otherTarget]。</li>
 * </ul>
 * S2T 模式下译文由 MiniMax 合成语音。
 */
public final class CallTranslationPipeline {

    /**
     * ME tags events from the outbound client, OTHER those from the inbound client.
     */
    public enum Speaker { ME, OTHER }

    /** 翻译方向配置：mySource→myTarget 是我说的话译给对方；otherSource→otherTarget 是对方说的话译给我。 */
    public static final class LangConfig {
        public String mySource = "zh";
        public String myTarget = "en";
        public String otherSource = "en";
        public String otherTarget = "zh";

        public LangConfig() {
        }

        public LangConfig(String mySource, String myTarget, String otherSource, String otherTarget) {
            this.mySource = mySource;
            this.myTarget = myTarget;
            this.otherSource = otherSource;
            this.otherTarget = otherTarget;
        }
    }

    /**
     * onOutboundTts and onInboundTts get PCM either straight from a client's TranslatedAudio event
     * or from a MiniMaxTtsClient that synthesized a final subtitle.
     */
    public interface Listener {
        void onSubtitle(Speaker speaker, String utteranceId, String original, String translated,
                        boolean isFinal, String kind);
        void onOutboundTts(byte[] pcm);
        void onInboundTts(byte[] pcm);
        void onStatus(String message);
    }

    public interface StartCallback {
        void onComplete(boolean connected, Throwable error);
    }

    private final String appKey;
    private final String accessKey;
    private final String mySpeakerId;
    private final String otherSpeakerId;
    private final String myMinimaxVoice;
    private final String otherMinimaxVoice;
    private final String minimaxApiKey;
    private final String qwenMtApiKey;
    private final Listener listener;

    /**
     * Both clients are null until start() and again after stopClients(); readers copy the field to
     * a local before using it.
     */
    private VolcengineAstClient outbound;
    private VolcengineAstClient inbound;
    private MiniMaxTtsClient outboundTts;
    private MiniMaxTtsClient inboundTts;

    /**
     * Set to true only after both directions report a successful connect, so feed calls before
     * that are dropped.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicBoolean localMuted = new AtomicBoolean(false);
    private volatile Thread keepaliveThread;

    /**
     * Wall-clock time of the last audio pushed into each direction; the keepalive thread compares
     * these with now to decide whether to inject silence.
     */
    private final AtomicLong lastOutboundFeedMs = new AtomicLong(0);
    private final AtomicLong lastInboundFeedMs = new AtomicLong(0);

    /**
     * Last final translation sent to TTS per speaker, so an identical final text arriving twice in
     * a row is synthesized only once.
     */
    private final ConcurrentHashMap<Speaker, String> lastSpokenUtterance = new ConcurrentHashMap<>();
    private LangConfig lang = new LangConfig();

    /**
     * Chosen per direction by start() from the route result; S2S takes audio from the client, S2T
     * sends subtitle text to a MiniMaxTtsClient.
     */
    private AstMode outboundMode = AstMode.S2S;
    private AstMode inboundMode = AstMode.S2S;

    public CallTranslationPipeline(String appKey, String accessKey,
                                   String mySpeakerId, String otherSpeakerId,
                                   String myMinimaxVoice, String otherMinimaxVoice,
                                   String minimaxApiKey, String qwenMtApiKey,
                                   Listener listener) {
        // Null arguments become empty strings, or default voice names for the two voices, so later
        // isEmpty() checks never see null.
        this.appKey = appKey == null ? "" : appKey;
        this.accessKey = accessKey == null ? "" : accessKey;
        this.mySpeakerId = mySpeakerId == null ? "" : mySpeakerId;
        this.otherSpeakerId = otherSpeakerId == null ? "" : otherSpeakerId;
        this.myMinimaxVoice = myMinimaxVoice == null ? "male-qn-qingse" : myMinimaxVoice;
        this.otherMinimaxVoice = otherMinimaxVoice == null ? "female-shaonv" : otherMinimaxVoice;
        this.minimaxApiKey = minimaxApiKey == null ? "" : minimaxApiKey;
        this.qwenMtApiKey = qwenMtApiKey == null ? "" : qwenMtApiKey;
        this.listener = listener;
    }

    public boolean isRunning() {
        return running.get();
    }

    /** 本机静音：仍喂 outbound 静音保活，不向对端发翻译音且不出本端 TTS。 */
    public void setLocalMuted(boolean muted) {
        // getAndSet returns the old value, so repeated calls with the same value, or any call
        // while stopped, change the flag but emit no status.
        boolean prev = localMuted.getAndSet(muted);
        if (prev == muted || !running.get()) {
            return;
        }
        if (muted) {
            listener.onStatus(LocaleController.getString(R.string.LingoCallMutedKeepalive));
        } else {
            // Stamps outbound as just fed, so keepalive waits a full 80 ms before it treats the
            // unmuted line as idle again.
            lastOutboundFeedMs.set(System.currentTimeMillis());
            listener.onStatus(LocaleController.getString(R.string.LingoCallUnmuted));
        }
    }

    public void start(final LangConfig cfg, final StartCallback callback) {
        final boolean serverProxy = CallProxyEndpoints.useServerProxy();
        // Without the server proxy the AST app key is required; with the proxy an empty key is
        // accepted.
        if (!serverProxy && appKey.isEmpty()) {
            if (callback != null) {
                callback.onComplete(false, new IllegalStateException(
                        LocaleController.getString(R.string.LingoCallMissingAstKey)));
            }
            return;
        }
        // Tears down any previous session first, so a second start() replaces the old clients
        // instead of running beside them.
        stop();
        lang = new LangConfig(
                CallAstLanguages.normalize(cfg.mySource),
                CallAstLanguages.normalize(cfg.myTarget),
                CallAstLanguages.normalize(cfg.otherSource),
                CallAstLanguages.normalize(cfg.otherTarget)
        );
        // TTS counts as available either through the proxy or with a local API key; resolveRoute
        // may then pick an S2T route that depends on it.
        boolean minimaxAvailable = serverProxy || !minimaxApiKey.isEmpty();
        CallAstLanguages.RouteResult out = CallAstLanguages.resolveRoute(lang.mySource, lang.myTarget, minimaxAvailable);
        CallAstLanguages.RouteResult in = CallAstLanguages.resolveRoute(lang.otherSource, lang.otherTarget, minimaxAvailable);
        if (!out.ok) {
            if (callback != null) {
                callback.onComplete(false, new IllegalStateException(
                        out.error != null ? out.error : LocaleController.getString(R.string.LingoCallLangInvalid)));
            }
            return;
        }
        if (!in.ok) {
            if (callback != null) {
                callback.onComplete(false, new IllegalStateException(
                        in.error != null ? in.error : LocaleController.getString(R.string.LingoCallLangInvalid)));
            }
            return;
        }
        // The modes must be stored before prepareMinimaxClients, which reads them to decide which
        // TTS clients to build.
        outboundMode = out.mode;
        inboundMode = in.mode;
        localMuted.set(false);
        lastSpokenUtterance.clear();

        if (out.needsMinimax || in.needsMinimax) {
            prepareMinimaxClients(serverProxy);
        }

        // Two separate client instances are built even through the proxy, one per direction.
        VolcengineAstClient outboundClient = serverProxy ? VolcengineAstClient.forServerProxy()
                : new VolcengineAstClient(appKey, accessKey);
        VolcengineAstClient inboundClient = serverProxy ? VolcengineAstClient.forServerProxy()
                : new VolcengineAstClient(appKey, accessKey);
        // Assigned before startAst runs, because startAst picks the TTS client by comparing its
        // argument with outbound.
        outbound = outboundClient;
        inbound = inboundClient;
        outboundClient.addListener(e -> handleEvent(Speaker.ME, e));
        inboundClient.addListener(e -> handleEvent(Speaker.OTHER, e));

        listener.onStatus(LocaleController.getString(R.string.LingoCallConnecting));

        // Countdown shared by both direction callbacks under lock: each report decrements it, and
        // only the second one (remaining reaches 0) decides the outcome.
        final int[] remaining = {2};
        final Throwable[] failure = {null};
        final Object lock = new Object();

        // 两路都完成后汇总结果
        VolcengineAstClient.StartCallback mergedCallback = (connected, error) -> {
            synchronized (lock) {
                // Keeps only the first failure; if both fail, the later error is dropped.
                if (!connected && failure[0] == null) {
                    failure[0] = (error != null) ? error : new IllegalStateException("AST connect failed");
                }
                remaining[0]--;
                if (remaining[0] > 0) {
                    return;
                }
                // Reports that arrive after stop() or a newer start() replaced these clients leave
                // the pipeline as it is.
                if (outbound != outboundClient || inbound != inboundClient) {
                    return;
                }
                // Any single failure stops both clients and fails the whole start, even if the
                // other direction connected.
                if (failure[0] != null) {
                    running.set(false);
                    stopClients();
                    if (callback != null) {
                        callback.onComplete(false, failure[0]);
                    }
                    return;
                }
                // Both feed timestamps start at now, so keepalive does not inject silence on its
                // first tick.
                long now = System.currentTimeMillis();
                lastOutboundFeedMs.set(now);
                lastInboundFeedMs.set(now);
                running.set(true);
                startKeepalive();
                listener.onStatus(LocaleController.getString(R.string.LingoCallReady));
                if (callback != null) {
                    callback.onComplete(true, null);
                }
            }
        };

        startAst(outboundClient, lang.mySource, lang.myTarget, mySpeakerId, outboundMode, mergedCallback);
        startAst(inboundClient, lang.otherSource, lang.otherTarget, otherSpeakerId, inboundMode, mergedCallback);
    }

    private void startAst(VolcengineAstClient client, String source, String target, String speaker,
                          AstMode mode, VolcengineAstClient.StartCallback cb) {
        // S2T asks the AST service for text only; S2S asks for translated audio and passes the
        // speaker id, which S2T replaces with an empty string.
        String astMode = mode == AstMode.S2T ? "s2t" : "s2s";
        String astSpeaker = mode == AstMode.S2S ? speaker : "";
        MiniMaxTtsClient tts = (client == outbound) ? outboundTts : inboundTts;
        if (mode == AstMode.S2T) {
            // A missing TTS client is reported through cb as a failure, so it still counts toward
            // the merged countdown.
            if (tts == null) {
                cb.onComplete(false, new IllegalStateException("MiniMax 未就绪"));
                return;
            }
            // The AST session starts only after TTS has connected, so a TTS connect error fails
            // the direction without opening the AST session.
            tts.connect((ok, err) -> {
                if (!ok) {
                    cb.onComplete(false, err);
                    return;
                }
                client.start(source, target, astSpeaker, astMode, cb);
            });
        } else {
            client.start(source, target, astSpeaker, astMode, cb);
        }
    }

    public void feedOutbound(byte[] pcm) {
        // Muted outbound audio is discarded here; the keepalive thread feeds silence in its place.
        if (!running.get() || localMuted.get() || pcm == null) {
            return;
        }
        lastOutboundFeedMs.set(System.currentTimeMillis());
        VolcengineAstClient client = outbound;
        if (client != null) {
            client.feedAudio(pcm);
        }
    }

    public void feedInbound(byte[] pcm) {
        // Inbound audio ignores the local mute flag.
        if (!running.get() || pcm == null) {
            return;
        }
        lastInboundFeedMs.set(System.currentTimeMillis());
        VolcengineAstClient client = inbound;
        if (client != null) {
            client.feedAudio(pcm);
        }
    }

    public void stop() {
        // Clearing running makes the keepalive loop exit at its next check; the thread reference
        // is dropped rather than interrupted.
        running.set(false);
        localMuted.set(false);
        keepaliveThread = null;
        stopClients();
    }

    private void prepareMinimaxClients(boolean serverProxy) {
        // Drops any earlier TTS clients, then builds one only for each direction whose mode is
        // S2T.
        stopMinimax();
        if (outboundMode == AstMode.S2T) {
            outboundTts = serverProxy ? MiniMaxTtsClient.forServerProxy(myMinimaxVoice)
                    : new MiniMaxTtsClient(minimaxApiKey, myMinimaxVoice);
            outboundTts.audioListener = (pcm, seq) -> {
                // Synthesized outbound speech is dropped while muted; the client keeps running.
                if (!localMuted.get()) {
                    listener.onOutboundTts(pcm);
                }
            };
            outboundTts.errorListener = (msg, e) -> listener.onStatus(msg);
        }
        if (inboundMode == AstMode.S2T) {
            inboundTts = serverProxy ? MiniMaxTtsClient.forServerProxy(otherMinimaxVoice)
                    : new MiniMaxTtsClient(minimaxApiKey, otherMinimaxVoice);
            inboundTts.audioListener = (pcm, seq) -> listener.onInboundTts(pcm);
            inboundTts.errorListener = (msg, e) -> listener.onStatus(msg);
        }
    }

    /** 每 80ms 检查一次，某一路闲置时喂静音帧保活。 */
    private void startKeepalive() {
        keepaliveThread = new Thread(() -> {
            final long silenceMs = 80;
            // 16000 * 80 / 1000 = 1280 samples, times 2 bytes = 2560 zero bytes, one 80 ms chunk
            // of silence.
            final int bytesPerChunk = (16000 * 80 / 1000) * 2;
            byte[] silence = new byte[bytesPerChunk];
            // Deadline-based timing: each tick adds 80 ms to the previous deadline instead of
            // sleeping 80 ms after the work, so the loop's own time does not pile up.
            long deadline = System.nanoTime();
            while (running.get()) {
                long waitNs = deadline - System.nanoTime();
                if (waitNs > 0) {
                    try {
                        // Splits the remaining nanoseconds into milliseconds and a 0 to 999999
                        // nanosecond remainder, the range Thread.sleep accepts.
                        Thread.sleep(waitNs / 1_000_000L, (int) (waitNs % 1_000_000L));
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                deadline += silenceMs * 1_000_000L;
                long now = System.nanoTime();
                // If the loop has fallen more than 400 ms (5 ticks) behind, the schedule restarts
                // from now; otherwise, for example after a 1 s stall, about a dozen ticks would
                // run back to back with no sleep.
                if (now - deadline > silenceMs * 5 * 1_000_000L) {
                    deadline = now + silenceMs * 1_000_000L;
                }
                if (!running.get()) {
                    return;
                }
                long nowMs = System.currentTimeMillis();
                // While muted, outbound gets silence on every tick, because feedOutbound sends
                // nothing; unmuted, it gets silence only after 80 ms with no real audio.
                if (localMuted.get() || (nowMs - lastOutboundFeedMs.get()) >= silenceMs) {
                    VolcengineAstClient outClient = outbound;
                    if (outClient != null) {
                        outClient.feedAudio(silence);
                    }
                    lastOutboundFeedMs.set(nowMs);
                }
                if ((nowMs - lastInboundFeedMs.get()) >= silenceMs) {
                    VolcengineAstClient inClient = inbound;
                    if (inClient != null) {
                        inClient.feedAudio(silence);
                    }
                    lastInboundFeedMs.set(nowMs);
                }
            }
        }, "ast-keepalive");
        keepaliveThread.setDaemon(true);
        keepaliveThread.start();
    }

    private void handleEvent(Speaker speaker, VolcengineAstClient.AstEvent event) {
        if (event instanceof VolcengineAstClient.AstEvent.Subtitle) {
            VolcengineAstClient.AstEvent.Subtitle s = (VolcengineAstClient.AstEvent.Subtitle) event;
            String displayTr = s.translated;
            // For Arabic-to-Chinese inbound speech, when the proxy or a translation key is
            // present, the subtitle text is replaced by a QwenMtClient translation; an empty
            // result or any exception keeps the AST text.
            if (speaker == Speaker.OTHER && (CallProxyEndpoints.useServerProxy() || !qwenMtApiKey.isEmpty())
                    && "ar".equalsIgnoreCase(lang.otherSource)
                    && ("zh".equalsIgnoreCase(lang.otherTarget) || lang.otherTarget.toLowerCase().startsWith("zh"))) {
                try {
                    String ar2zh = QwenMtClient.translateArabicToChinese(qwenMtApiKey, s.original);
                    if (ar2zh != null && !ar2zh.isEmpty()) {
                        displayTr = ar2zh;
                    }
                } catch (Throwable ignore) {
                }
            }
            listener.onSubtitle(speaker, s.utteranceId, s.original, displayTr, s.isFinal, s.kind);
            if (s.isFinal && displayTr != null && !displayTr.isEmpty()) {
                // put returns the previous value, so the comparison and the update happen in one
                // map operation.
                String previous = lastSpokenUtterance.put(speaker, displayTr);
                if (!displayTr.equals(previous)) {
                    AstMode mode = (speaker == Speaker.ME) ? outboundMode : inboundMode;
                    if (mode == AstMode.S2T) {
                        MiniMaxTtsClient tts = (speaker == Speaker.ME) ? outboundTts : inboundTts;
                        if (tts != null) {
                            String targetLang = (speaker == Speaker.ME) ? lang.myTarget : lang.otherTarget;
                            String voice = (speaker == Speaker.ME) ? myMinimaxVoice : otherMinimaxVoice;
                            // Uses the same text as the subtitle, so speech matches what is shown,
                            // with a language hint derived from the direction's target language.
                            tts.synthesize(displayTr, voice, CallAstLanguages.minimaxLanguageBoost(targetLang));
                        }
                    }
                }
            }
        } else if (event instanceof VolcengineAstClient.AstEvent.TranslatedAudio) {
            VolcengineAstClient.AstEvent.TranslatedAudio a = (VolcengineAstClient.AstEvent.TranslatedAudio) event;
            // Inbound translated audio is always forwarded; outbound audio is withheld while
            // muted, the same as TTS output.
            if (speaker != Speaker.ME) {
                listener.onInboundTts(a.pcm);
            } else if (!localMuted.get()) {
                listener.onOutboundTts(a.pcm);
            }
        } else if (event instanceof VolcengineAstClient.AstEvent.SessionFailed) {
            VolcengineAstClient.AstEvent.SessionFailed f = (VolcengineAstClient.AstEvent.SessionFailed) event;
            // A failed session is logged and shown as status only; running stays true and the
            // other direction keeps working.
            Log.w("CallTranslationPipeline", "session failed " + speaker + ": " + f.message);
            listener.onStatus(f.message);
        }
    }

    private void stopMinimax() {
        // Each stop is wrapped so that an exception from one client still lets the other be
        // stopped and both fields be cleared.
        MiniMaxTtsClient outTts = outboundTts;
        if (outTts != null) {
            try {
                outTts.stop();
            } catch (Throwable ignore) {
            }
            outboundTts = null;
        }
        MiniMaxTtsClient inTts = inboundTts;
        if (inTts != null) {
            try {
                inTts.stop();
            } catch (Throwable ignore) {
            }
            inboundTts = null;
        }
    }

    private void stopClients() {
        // TTS clients are stopped before the AST clients.
        stopMinimax();
        VolcengineAstClient outClient = outbound;
        if (outClient != null) {
            try {
                outClient.stop();
            } catch (Throwable ignore) {
            }
            outbound = null;
        }
        VolcengineAstClient inClient = inbound;
        if (inClient != null) {
            try {
                inClient.stop();
            } catch (Throwable ignore) {
            }
            inbound = null;
        }
    }
}
