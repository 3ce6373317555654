/*
 * Runs one translation request on a daemon worker pool and waits no longer than the caller's
 * timeout. translateExact submits request, which chooses a route by engine. Three engines build an
 * OpenAI-style chat request and send it straight to their endpoint with the stored key, model and
 * system prompt. Every other engine posts a small JSON body to the vendor proxy. Each route
 * returns the trimmed translated text or throws, and translateExact turns a wait or socket timeout
 * into TimeoutException and other failures into unchecked exceptions.
 */
package org.telegram.messenger.translate;

import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Translates text with one given engine. The OpenAI-compatible engines call their chat-completions
 * endpoint with the user's key; every other engine goes through the vendor proxy.
 */
public final class TranslateService {

    /**
     * Created eagerly with the class, so getInstance needs no locking and every caller shares one
     * worker pool.
     */
    private static final TranslateService INSTANCE = new TranslateService();

    /**
     * Requests run here so the caller can stop waiting at its timeout. A request still running
     * after that ends on its own at the connection's read timeout.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        // Daemon threads keep a request that is still running from holding the process open; the
        // cached pool reuses idle threads and grows with concurrent calls.
        Thread thread = new Thread(runnable, "translate");
        thread.setDaemon(true);
        return thread;
    });

    private TranslateService() {
    }

    public static TranslateService getInstance() {
        return INSTANCE;
    }

    /**
     * Uses exactly the given engine, without falling back to another one. A connection that times
     * out counts as a timeout too; any other failure is thrown unchecked.
     */
    public TranslateResult translateExact(String text, String fromLang, String toLang,
                                          TranslationEngine engine, int timeoutMs) throws TimeoutException {
        // timeoutMs bounds the caller's wait below and is also passed on, so the proxy route can
        // apply it to its own connection.
        Future<String> future = executor.submit(() -> request(text, fromLang, toLang, engine, timeoutMs));
        try {
            // get blocks for at most timeoutMs; the result pairs the source text with the
            // translation and the engine's preference value.
            return new TranslateResult(text, future.get(timeoutMs, TimeUnit.MILLISECONDS), engine.preferenceValue);
        } catch (TimeoutException e) {
            // Cancelling with true interrupts the worker before the same TimeoutException is
            // rethrown.
            future.cancel(true);
            throw e;
        } catch (InterruptedException e) {
            future.cancel(true);
            // Restores the interrupt flag that get cleared, so code further up the caller's stack
            // can still see it.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted", e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // SocketTimeoutException is an InterruptedIOException, so a connect or read timeout
            // inside the worker reaches the caller as the same checked TimeoutException as an
            // expired wait.
            if (cause instanceof InterruptedIOException) {
                throw new TimeoutException(cause.getMessage());
            }
            // Unchecked failures, such as the IllegalStateException for an empty translation, pass
            // through unchanged; checked ones are wrapped below.
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException(cause);
        }
    }

    private static String request(String text, String fromLang, String toLang,
                                  TranslationEngine engine, int timeoutMs) throws Exception {
        TranslationPrefs prefs = TranslationPrefs.getInstance();
        // The three OpenAI-compatible routes get no timeout argument, so for them only the wait in
        // translateExact bounds the caller.
        switch (engine) {
            case CHATGPT:
                // CHATGPT goes through the custom-endpoint resolver without a stored URL and uses
                // its stored model as it is, while the two custom engines below have their models
                // resolved.
                return chatCompletion(OpenAiCompatibleHelper.resolveOpenaiCustomEndpoint(""),
                        prefs.getChatgptApiKey(), prefs.getChatgptModel(), text, fromLang, toLang);
            case OPENAI_CUSTOM:
                return chatCompletion(OpenAiCompatibleHelper.resolveOpenaiCustomEndpoint(prefs.getOpenaiCustomApiUrl()),
                        prefs.getOpenaiCustomApiKey(),
                        OpenAiCompatibleHelper.resolveOpenaiCustomModel(prefs.getOpenaiCustomModel()),
                        text, fromLang, toLang);
            case DEEPSEEK_CUSTOM:
                return chatCompletion(OpenAiCompatibleHelper.resolveDeepseekCustomEndpoint(prefs.getDeepseekCustomApiUrl()),
                        prefs.getDeepseekCustomApiKey(),
                        OpenAiCompatibleHelper.resolveDeepseekCustomModel(prefs.getDeepseekCustomModel()),
                        text, fromLang, toLang);
            default:
                return viaProxy(text, fromLang, toLang, engine, timeoutMs);
        }
    }

    /**
     * Same request and reply shape as QwenMtClient: the answer is choices[0].message.content, or
     * output.text when that is empty.
     */
    private static String chatCompletion(String url, String apiKey, String model, String text,
                                         String fromLang, String toLang) throws Exception {
        // The stored user prompt and both language codes are combined into the system message.
        String systemPrompt = AiSystemPromptHelper.buildTranslationSystemPrompt(
                TranslationPrefs.getInstance().getAiSystemPrompt(), fromLang, toLang);
        // The system message comes before the user's text, and stream false asks for one complete
        // JSON reply instead of chunks.
        JSONObject payload = new JSONObject()
                .put("model", model)
                .put("messages", new JSONArray()
                        .put(new JSONObject().put("role", "system").put("content", systemPrompt))
                        .put(new JSONObject().put("role", "user").put("content", text)))
                .put("stream", false);
        Map<String, String> headers = new HashMap<>();
        // A missing key still sends the header, as the Bearer prefix followed by nothing.
        headers.put("Authorization", "Bearer " + (apiKey == null ? "" : apiKey.trim()));
        // A body that is not a JSON object makes this constructor throw, and translateExact passes
        // that on.
        JSONObject root = new JSONObject(HttpUtil.httpPost(url, "application/json; charset=utf-8",
                payload.toString(), headers));
        String out = "";
        // Each opt call returns null for a missing or wrongly typed part, so any gap in
        // choices[0].message leaves out empty instead of throwing.
        JSONArray choices = root.optJSONArray("choices");
        JSONObject choice = choices != null ? choices.optJSONObject(0) : null;
        JSONObject message = choice != null ? choice.optJSONObject("message") : null;
        if (message != null) {
            out = message.optString("content", "").trim();
        }
        JSONObject output = root.optJSONObject("output");
        // The fallback is read only when the first answer is blank: content "  " with output.text
        // "Hola" returns "Hola".
        if (out.isEmpty() && output != null) {
            out = output.optString("text", "").trim();
        }
        if (out.isEmpty()) {
            throw new IllegalStateException("empty translation");
        }
        return out;
    }

    /**
     * The reply is read like AudioTranscriptionService reads its proxy's: result.text, then text,
     * and error.message when both are blank.
     */
    private static String viaProxy(String text, String fromLang, String toLang,
                                   TranslationEngine engine, int timeoutMs) throws Exception {
        JSONObject body = new JSONObject()
                .put("engine", engine.preferenceValue)
                .put("text", text)
                .put("from", fromLang)
                .put("to", toLang);
        // The proxy call gets the same timeoutMs as the caller's wait.
        String response = VendorProxyClient.postJson("translate", body, timeoutMs);
        // Checked before parsing, so a blank body fails with a clear message rather than a JSON
        // error.
        if (response == null || response.trim().isEmpty()) {
            throw new IllegalStateException("empty response");
        }
        JSONObject root = new JSONObject(response);
        JSONObject result = root.optJSONObject("result");
        String out = result != null ? result.optString("text", "").trim() : "";
        if (out.isEmpty()) {
            // The top-level text is a second chance when result.text is missing or blank.
            out = root.optString("text", "").trim();
        }
        if (!out.isEmpty()) {
            return out;
        }
        JSONObject error = root.optJSONObject("error");
        String errMsg = error != null ? error.optString("message", "").trim() : "";
        // A reply with no text and error.message "quota" gives "translate failed: quota"; with no
        // error message the text ends in "empty translation".
        throw new IllegalStateException("translate failed: " + (errMsg.isEmpty() ? "empty translation" : errMsg));
    }
}
