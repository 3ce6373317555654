/*
 * Translates Arabic text to Chinese with one blocking HTTP POST, either through the server proxy
 * with membership headers or directly with a bearer token. The reply is read as chat-completions
 * JSON first, then as an output.text shape. Blank input gives an empty string, and a missing key,
 * failure or empty reply gives back the trimmed input.
 */
package org.telegram.messenger.translate.call;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.telegram.messenger.translate.HttpUtil;

/**
 * 阿拉伯语 -> 中文 机器翻译。
 *
 * <p>通过 {@link org.telegram.messenger.translate.HttpUtil} 以 HTTP 调用 qwen-mt-flash，
 * source_lang 固定为 "ar"，target_lang 固定为 "zh"。
 */
public abstract class QwenMtClient {

    /**
     * 同步翻译阿拉伯语原文为中文。
     *
     * @param arabicText 对方阿拉伯语原文
     * @return 中文译文；空输入返回空串；未配置 key、请求失败或无译文时返回去除首尾空白的原文。
     */
    public static String translateArabicToChinese(String apiKey, String arabicText) {
        final String text = arabicText == null ? "" : arabicText.trim();
        if (text.isEmpty()) return "";
        // The proxy needs no key, so a blank key returns the input untranslated only outside proxy
        // mode.
        final boolean proxy = CallProxyEndpoints.useServerProxy();
        final String safeKey = apiKey == null ? "" : apiKey.trim();
        if (!proxy && safeKey.isEmpty()) return text;
        try {
            JSONObject payload = new JSONObject()
                    .put("model", "qwen-mt-flash")
                    .put("messages", new org.json.JSONArray()
                            .put(new JSONObject().put("role", "user").put("content", text)))
                    .put("translation_options", new JSONObject()
                            .put("source_lang", "ar")
                            .put("target_lang", "zh"))
                    .put("stream", false);
            Map<String, String> headers = new HashMap<>();
            String url;
            if (proxy) {
                url = CallProxyEndpoints.qwenMtHttpUrl();
                headers.putAll(CallProxyEndpoints.membershipAuthHeaders());
            } else {
                headers.put("Authorization", "Bearer " + safeKey);
                url = "https://dashscope.aliyuncs.com/compatible-mode/v1/chat/completions";
            }
            // Runs synchronously on the calling thread; any exception it throws lands in the outer
            // catch and returns the input.
            String resp = HttpUtil.httpPost(
                    url,
                    "application/json; charset=utf-8",
                    payload.toString(),
                    headers
            );
            org.json.JSONObject root;
            // A body that is not valid JSON becomes an empty object, so both lookups below find
            // nothing and the input is returned.
            try { root = new org.json.JSONObject(resp); }
            catch (Throwable t) { root = new org.json.JSONObject(); }
            org.json.JSONArray choices = root.optJSONArray("choices");
            String out = "";
            if (choices != null && choices.length() > 0) {
                org.json.JSONObject choice = choices.optJSONObject(0);
                if (choice != null) {
                    org.json.JSONObject msg = choice.optJSONObject("message");
                    if (msg != null) {
                        out = msg.optString("content", "").trim();
                    }
                }
            }
            // The second response shape is consulted only when the first yielded no text.
            if (out.isEmpty()) {
                org.json.JSONObject output = root.optJSONObject("output");
                if (output != null) {
                    out = output.optString("text", "").trim();
                }
            }
            // Example: a reply whose content is only spaces trims to empty, and the original text
            // is returned.
            return out.isEmpty() ? text : out;
        } catch (Throwable ignored) {
            return text;
        }
    }

}
