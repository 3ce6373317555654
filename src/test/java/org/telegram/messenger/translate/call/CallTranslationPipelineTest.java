/*
 * Drives a CallTranslationPipeline for a member whose cached membership is set up as entitled,
 * against a local CallProxyStandIn. The tests check three things: both translation sockets open
 * and close, 48 kHz PCM fed through the shared CallPcmBridge comes back as final subtitles and
 * queued speech, and start errors reach the caller and the listener. Each test first calls start,
 * which blocks until the pipeline's start callback fires. Recorder is the pipeline's listener. It
 * collects subtitles and statuses, and it pushes synthesized speech back into the bridge, so later
 * pulls from the bridge return that speech. Two extra tests run the speech-translation client and
 * the speech synthesizer on their own against the same proxy.
 */
package org.telegram.messenger.translate.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.translate.call.CallTranslationPipeline.LangConfig;
import org.telegram.messenger.translate.call.CallTranslationPipeline.Speaker;
import org.telegram.messenger.translate.membership.MembershipPrefs;
import org.telegram.testing.Screens;

import standin.CallProxyStandIn;

/**
 * The call-translation pipeline of an entitled member, through the server proxy, against the
 * call-proxy stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTranslationPipelineTest {

    /**
     * Upper bound, in seconds, for every wait and poll in these tests.
     */
    private static final long WAIT_S = 10;

    private final Recorder rec = new Recorder();
    /**
     * The bridge is a process-wide singleton, so tearDown must stop it or the next test inherits
     * its attached pipeline and queued audio.
     */
    private final CallPcmBridge bridge = CallPcmBridge.getInstance();
    private CallProxyStandIn proxy;
    private CallTranslationPipeline pipeline;

    @Before
    public void setUp() throws Exception {
        Screens.reset();
        // A token, a plan name and a far-future subscription end are cached, so the pipeline
        // treats this device as a member allowed to translate calls.
        MembershipPrefs mp = MembershipPrefs.getInstance();
        mp.setUserToken("member-token");
        mp.setPlanName("Premium");
        mp.setSubscriptionEndDate("2099-12-31");
        proxy = CallProxyStandIn.start(0);
        // Only the listener is given; the eight other constructor arguments are null here.
        pipeline = new CallTranslationPipeline(null, null, null, null, null, null, null, null, rec);
    }

    @After
    public void tearDown() throws Exception {
        // Teardown order: the bridge is stopped first so it feeds no more frames, then the
        // pipeline is stopped, then the proxy is shut down under it. Clearing the property stops a
        // later test from reading this proxy's address.
        bridge.stop();
        pipeline.stop();
        proxy.shutdown();
        System.clearProperty(CallProxyStandIn.BASE_PROPERTY);
    }

    @Test
    public void startConnectsBothDirections() throws Exception {
        // My side speaks Chinese into English and the other side English into Chinese, so the
        // proxy must count one open socket per direction.
        assertNull(start("zh", "en", "en", "zh"));
        assertTrue(pipeline.isRunning());
        assertEquals(2, proxy.openSocketCount());
    }

    @Test
    public void bridgedPcmGivesSubtitlesAndQueuedSpeech() throws Exception {
        assertNull(start("zh", "en", "en", "zh"));
        bridge.attachPipeline(pipeline);
        // Each call feeds 400 ms, which is 20 frames: first into the microphone path, then into
        // the remote path.
        speak(true, 400);
        speak(false, 400);

        Sub me = rec.awaitFinalTranslation(Speaker.ME);
        Sub other = rec.awaitFinalTranslation(Speaker.OTHER);
        // The proxy marks a translation by prefixing the target code to the recognised text, so
        // these equalities prove each direction used its own target.
        assertEquals("[en] " + me.original, me.translated);
        assertEquals("[zh] " + other.original, other.translated);
        // Upserting every recorded final must leave two rows, one per utterance of each speaker,
        // even if several finals share an id.
        CallSubtitleAdapter adapter = new CallSubtitleAdapter();
        for (Sub s : rec.finals) {
            adapter.upsertFinal(new CallSubtitleAdapter.Item(s.id, s.speaker, s.original, s.translated, true, false));
        }
        assertEquals(2, adapter.getItemCount());

        assertTrue(rec.outboundTts.await(WAIT_S, TimeUnit.SECONDS));
        assertTrue(rec.inboundTts.await(WAIT_S, TimeUnit.SECONDS));
        // Both buffers start as all zeros. Once TTS has been enqueued, the bridge writes queued
        // speech into the buffers passed to these pulls, so any non-zero byte shows that speech
        // was played out.
        byte[] mic = new byte[1920];
        byte[] remote = new byte[1920];
        bridge.onMicPcm(mic, mic.length);
        bridge.onRemotePcm(remote, remote.length);
        assertTrue(hasSound(mic));
        assertTrue(hasSound(remote));
    }

    @Test
    public void mutingStopsTheOutboundFeed() throws Exception {
        assertNull(start("zh", "en", "en", "zh"));
        bridge.attachPipeline(pipeline);
        // The 1200 ms fed while muted must never reach the proxy. The first final translation for
        // ME must therefore describe the 400 ms fed after unmuting, numbered as speech 1.
        bridge.setLocalMuted(true);
        speak(true, 1200);
        bridge.setLocalMuted(false);
        speak(true, 400);

        Sub first = rec.awaitFinalTranslation(Speaker.ME);
        assertTrue(first.original, first.original.startsWith("speech 1: 400 ms"));
    }

    @Test
    public void stopClosesBothSockets() throws Exception {
        assertNull(start("zh", "en", "en", "zh"));
        pipeline.stop();
        assertFalse(pipeline.isRunning());
        long deadline = System.currentTimeMillis() + WAIT_S * 1000;
        // The proxy sees the sockets close only after the pipeline's stop returns, so the count is
        // polled until it reaches zero or WAIT_S runs out.
        while (proxy.openSocketCount() > 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(0, proxy.openSocketCount());
    }

    @Test
    public void unsupportedPairFailsStartWithItsMessage() throws Exception {
        // Neither Korean nor Japanese is Chinese or English, so routing rejects my side before any
        // socket opens, and the pipeline stays stopped.
        Throwable error = start("ko", "ja", "en", "zh");
        assertEquals("One side of the call must be Chinese or English.", error.getMessage());
        assertFalse(pipeline.isRunning());
    }

    @Test
    public void serverSessionFailureReachesListener() throws Exception {
        // The proxy recognises mixed Chinese-English speech but does not translate into it.
        Throwable error = start("en", "zhen", "en", "zh");
        // The server's rejection must arrive both as the start error and as a status line sent to
        // the listener.
        assertEquals("unsupported target language: zhen", error.getMessage());
        assertTrue(rec.statuses.toString(), rec.statuses.contains("unsupported target language: zhen"));
    }

    @Test
    public void arabicToChineseInboundGoesThroughQwenMt() throws Exception {
        // Only the other side's direction is exercised. Its Arabic source gets a translation
        // labelled "[ar->zh]" instead of the plain target prefix, which shows a different route
        // was taken.
        assertNull(start("zh", "en", "ar", "zh"));
        bridge.attachPipeline(pipeline);
        speak(false, 400);

        Sub other = rec.awaitFinalTranslation(Speaker.OTHER);
        assertEquals("[ar->zh] " + other.original, other.translated);
        assertTrue(rec.inboundTts.await(WAIT_S, TimeUnit.SECONDS));
    }

    @Test
    public void restartedAstClientKeepsItsNewSession() throws Exception {
        // The same client instance is started twice without a stop in between. Each start must
        // report success, so the second session must not be ended by the first.
        VolcengineAstClient client = VolcengineAstClient.forServerProxy();
        for (int i = 0; i < 2; i++) {
            BlockingQueue<Object> result = new LinkedBlockingQueue<>();
            client.start("zh", "en", "", "s2s", (ok, error) -> result.add(ok ? Boolean.TRUE : error));
            assertEquals(Boolean.TRUE, result.poll(WAIT_S, TimeUnit.SECONDS));
        }
        client.stop();
    }

    @Test
    public void synthesizerSpeaksEveryTextAcrossReconnects() throws Exception {
        MiniMaxTtsClient tts = MiniMaxTtsClient.forServerProxy("female-shaonv");
        AtomicInteger bytes = new AtomicInteger();
        List<String> errors = new CopyOnWriteArrayList<>();
        tts.audioListener = (pcm, rate) -> bytes.addAndGet(pcm.length);
        tts.errorListener = (msg, e) -> errors.add(msg);
        // The stand-in speaks 40 ms, 1280 bytes, a character. The second text comes before the
        // first connect is ready; the voice change then replaces the socket.
        tts.synthesize("ab", null, "English");
        tts.synthesize("cde", null, "English");
        // "ab" plus "cde" is 5 characters, so 5 × 1280 = 6400 bytes. After "fg" the total is 7 ×
        // 1280 = 8960. Each wait compares exactly, so a text spoken twice across the reconnect
        // would overshoot and fail.
        awaitBytes(bytes, 5 * 1280);
        tts.synthesize("fg", "male-qn-qingse", "English");
        awaitBytes(bytes, 7 * 1280);
        tts.stop();
        assertTrue(errors.toString(), errors.isEmpty());
    }

    /**
     * Polls until at least the expected count arrives or WAIT_S passes, then asserts equality, so
     * a shortfall and an excess both fail.
     */
    private static void awaitBytes(AtomicInteger bytes, int expected) throws InterruptedException {
        long deadline = System.currentTimeMillis() + WAIT_S * 1000;
        while (bytes.get() < expected && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(expected, bytes.get());
    }

    /** Returns null when both directions started, else the start error. */
    private Throwable start(String mySource, String myTarget, String otherSource, String otherTarget)
            throws InterruptedException {
        // The start callback puts either Boolean.TRUE or its error into the queue. An empty poll
        // after WAIT_S fails the test with "start did not complete".
        BlockingQueue<Object> result = new LinkedBlockingQueue<>();
        pipeline.start(new LangConfig(mySource, myTarget, otherSource, otherTarget),
                (connected, error) -> result.add(connected ? Boolean.TRUE : error));
        Object r = result.poll(WAIT_S, TimeUnit.SECONDS);
        assertNotNull("start did not complete", r);
        return r instanceof Throwable ? (Throwable) r : null;
    }

    /** Feeds a 300 Hz tone as 20 ms frames of 48 kHz mono PCM, as the call's audio path would. */
    private void speak(boolean mic, int ms) {
        // Each frame is 960 samples, 20 ms at 48 kHz. Each sample is written as a 16-bit
        // little-endian value of amplitude 8000, which makes 1920 bytes. The sample index f*960+i
        // runs on across frames, so the tone has no phase jump at frame edges. A duration below 20
        // ms feeds nothing.
        for (int f = 0; f < ms / 20; f++) {
            byte[] frame = new byte[1920];
            for (int i = 0; i < 960; i++) {
                short v = (short) (8000 * Math.sin(2 * Math.PI * 300 * (f * 960 + i) / 48000.0));
                frame[2 * i] = (byte) v;
                frame[2 * i + 1] = (byte) (v >> 8);
            }
            if (mic) {
                bridge.onMicPcm(frame, frame.length);
            } else {
                bridge.onRemotePcm(frame, frame.length);
            }
        }
    }

    /**
     * True as soon as any byte is non-zero; an all-zero or empty buffer counts as silence.
     */
    private static boolean hasSound(byte[] pcm) {
        for (byte b : pcm) {
            if (b != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * One final subtitle as reported to the listener. The kind field separates translations from
     * other finals, and awaitFinalTranslation filters on it.
     */
    private static final class Sub {
        final Speaker speaker;
        final String id;
        final String original;
        final String translated;
        final String kind;

        Sub(Speaker speaker, String id, String original, String translated, String kind) {
            this.speaker = speaker;
            this.id = id;
            this.original = original;
            this.translated = translated;
            this.kind = kind;
        }
    }

    /** Records what the pipeline reports and queues its speech for playback, as a call screen does. */
    private final class Recorder implements CallTranslationPipeline.Listener {
        /**
         * Every list and latch here is written from the pipeline's threads and read by the test
         * thread, hence copy-on-write lists and latches.
         */
        final List<Sub> finals = new CopyOnWriteArrayList<>();
        final List<String> statuses = new CopyOnWriteArrayList<>();
        final CountDownLatch outboundTts = new CountDownLatch(1);
        final CountDownLatch inboundTts = new CountDownLatch(1);

        @Override
        public void onSubtitle(Speaker speaker, String utteranceId, String original, String translated,
                               boolean isFinal, String kind) {
            // Partial subtitles are dropped, so finals holds only completed utterances in arrival
            // order.
            if (isFinal) {
                finals.add(new Sub(speaker, utteranceId, original, translated, kind));
            }
        }

        @Override
        public void onOutboundTts(byte[] pcm) {
            // Speech is queued into the bridge before the latch is released, so once a test's
            // await returns, the next pull from the bridge already has audio to play.
            bridge.enqueueOutboundTts(pcm);
            outboundTts.countDown();
        }

        @Override
        public void onInboundTts(byte[] pcm) {
            bridge.enqueueInboundTts(pcm);
            inboundTts.countDown();
        }

        @Override
        public void onStatus(String message) {
            statuses.add(message);
        }

        /**
         * Scans the finals for the first translation from this speaker, polling every 20 ms. On
         * timeout, the failure message includes the statuses gathered so far to show why no
         * translation came.
         */
        Sub awaitFinalTranslation(Speaker speaker) throws InterruptedException {
            long deadline = System.currentTimeMillis() + WAIT_S * 1000;
            while (System.currentTimeMillis() < deadline) {
                for (Sub s : finals) {
                    if (s.speaker == speaker && "translation".equals(s.kind)) {
                        return s;
                    }
                }
                Thread.sleep(20);
            }
            throw new AssertionError("no final translation from " + speaker + "; statuses " + statuses);
        }
    }
}
