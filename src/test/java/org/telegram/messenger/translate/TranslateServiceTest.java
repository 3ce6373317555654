/*
 * Exercises the network side of translation against local HTTP servers. It covers the latency
 * probe's per-engine status, an OpenAI-compatible request built from custom settings, and voice
 * transcription gated by membership. Each test starts a vendor proxy that accepts member-token and
 * a chat-completions server that accepts sk-test, saves the same proxy token in TranslationPrefs,
 * and shuts both servers down afterwards. Members.makePro() is called partway through tests, so
 * the assertions before and after it check the unpaid and paid paths.
 */
package org.telegram.messenger.translate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.translate.EngineLatencyProbe.Kind;
import org.telegram.messenger.translate.EngineLatencyProbe.Status;
import org.telegram.testing.Members;
import org.telegram.testing.Screens;

import standin.ChatCompletionsServer;
import standin.VendorProxyServer;

@RunWith(RobolectricTestRunner.class)
public class TranslateServiceTest {

    /**
     * Proxy the vendor engines are expected to reach; per-engine delays and failures are set on
     * it.
     */
    private VendorProxyServer proxy;
    /**
     * Local chat-completions endpoint that records requests so their headers and body can be read
     * back.
     */
    private ChatCompletionsServer chat;

    @Before
    public void setUp() throws Exception {
        Screens.reset();
        // The server's accepted token and the token saved in prefs are the same string, so proxy
        // calls are expected to authenticate.
        proxy = VendorProxyServer.start("member-token");
        chat = ChatCompletionsServer.start("sk-test");
        TranslationPrefs.getInstance().setVendorProxyToken("member-token");
    }

    @After
    public void tearDown() throws Exception {
        proxy.shutdown();
        chat.shutdown();
    }

    @Test
    public void probeAllReportsEachEngineState() throws Exception {
        // qwen is delayed by 30 000 ms and glm is made to fail, which show up once paid as TIMEOUT
        // and FAIL.
        proxy.slow("qwen", 30_000);
        proxy.fail("glm");
        // Only a ChatGPT key is set, which is why DeepL and custom OpenAI report NEED_KEY once
        // paid.
        TranslationPrefs.getInstance().setChatgptApiKey("sk-test");

        Map<TranslationEngine, Status> unpaid = probeAll();
        for (TranslationEngine engine : TranslationEngineUi.displayEngines()) {
            // Before membership, every displayed pro engine reports SKIP_PRO and every other
            // displayed engine reports OK.
            assertEquals(engine.name(), engine.isProEngine() ? Kind.SKIP_PRO : Kind.OK, unpaid.get(engine).kind);
        }
        // An OK status also carries its measured milliseconds.
        assertNotNull(unpaid.get(TranslationEngine.BING).ms);

        Members.makePro();
        // The same forced probe after makePro reports each engine's own cause instead of SKIP_PRO.
        Map<TranslationEngine, Status> paid = probeAll();
        assertEquals(Kind.NEED_KEY, paid.get(TranslationEngine.DEEPL).kind);
        assertEquals(Kind.NEED_KEY, paid.get(TranslationEngine.OPENAI_CUSTOM).kind);
        assertEquals(Kind.OK, paid.get(TranslationEngine.CHATGPT).kind);
        assertEquals(Kind.OK, paid.get(TranslationEngine.DEEPSEEK).kind);
        assertEquals(Kind.TIMEOUT, paid.get(TranslationEngine.QWEN).kind);
        assertEquals(Kind.FAIL, paid.get(TranslationEngine.GLM).kind);
    }

    @Test
    public void openAiCustomSendsModelKeyAndSystemPrompt() throws Exception {
        TranslationPrefs prefs = TranslationPrefs.getInstance();
        // The base URL is saved without /chat/completions; the endpoint helper appends that path
        // when the engine calls it.
        prefs.setOpenaiCustomApiUrl(chat.url().replace("/chat/completions", ""));
        prefs.setOpenaiCustomModel("my-model");
        prefs.setOpenaiCustomApiKey("sk-test");
        // {from} and {to} are filled per request: auto becomes the auto-detect label, while en
        // stays a code.
        prefs.setAiSystemPrompt("Translate {from} into {to}.");

        // The limit is 5000 ms; the local server's reply prefixes the model name, giving
        // "[my-model] bonjour".
        TranslateResult result = TranslateService.getInstance().translateExact(
                "bonjour", "auto", "en", TranslationEngine.OPENAI_CUSTOM, 5000);

        assertEquals("[my-model] bonjour", result.translated);
        assertEquals("openai_custom", result.engine);
        RecordedRequest request = chat.takeRequest();
        assertEquals("Bearer sk-test", request.getHeader("Authorization"));
        JSONObject system = new JSONObject(request.getBody().readUtf8()).getJSONArray("messages").getJSONObject(0);
        assertEquals("system", system.getString("role"));
        // The saved template, filled in, is sent as the first message with role system.
        assertEquals("Translate Auto-detect language into en.", system.getString("content"));
    }

    @Test
    public void transcribeFileNeedsProAndAudio() throws Exception {
        // A non-empty file of 5 bytes; the reply is expected to begin with that byte count.
        File audio = File.createTempFile("voice", ".ogg");
        Files.write(audio.toPath(), new byte[]{1, 2, 3, 4, 5});
        // Without membership the pro check refuses first, with its own message.
        assertRefused(audio, "missing pro membership");

        Members.makePro();
        String text = AudioTranscriptionService.transcribeFile(audio);
        assertTrue(text, text.startsWith("5 bytes of audio"));
        // A freshly created temp file exists but is empty, and it is still refused as "audio file
        // not found".
        assertRefused(File.createTempFile("empty", ".ogg"), "audio file not found");
    }

    /**
     * Passes only if transcribeFile throws IllegalStateException with exactly this message; a
     * normal return fails, and other exception types propagate.
     */
    private static void assertRefused(File file, String message) throws Exception {
        try {
            AudioTranscriptionService.transcribeFile(file);
            fail("transcribed " + file);
        } catch (IllegalStateException e) {
            assertEquals(message, e.getMessage());
        }
    }

    /** Runs a forced probe and returns the statuses of its last report. */
    private static Map<TranslationEngine, Status> probeAll() {
        EngineLatencyProbe probe = EngineLatencyProbe.getInstance();
        AtomicBoolean started = new AtomicBoolean();
        AtomicReference<Map<TranslationEngine, Status>> done = new AtomicReference<>();
        // started is set only after addListener, so a report delivered during registration is
        // ignored; only a finished report (probing false) is kept.
        EngineLatencyProbe.Listener listener = (statuses, probing) -> {
            if (started.get() && !probing) {
                done.set(statuses);
            }
        };
        probe.addListener(listener);
        started.set(true);
        probe.probeAll(true);
        // Waits up to 25 000 ms for the finished report; if none comes, done stays null and null
        // is returned.
        Screens.waitUntil(() -> done.get() != null, 25_000);
        // Removed so probes in later tests do not overwrite this run's reference.
        probe.removeListener(listener);
        return done.get();
    }
}
