/*
 * Enumerates the selectable translation engines, each with the value stored in preferences and a
 * display label, plus two fixed orders for trying engines. fromPreference maps a stored value to
 * an engine and sends blank, unknown and several legacy values to GOOGLE_WEB. parseContactEngine
 * works the same way but keeps AUTO, so a per-contact setting can follow the global choice.
 */
package org.telegram.messenger.translate;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum TranslationEngine {
    AUTO("auto", "跟随全局"),
    TELEGRAM("telegram", "Telegram"),
    GOOGLE("google", "谷歌"),
    GOOGLE_WEB("google_web", "谷歌网页"),
    GOOGLE_CHROME("google_chrome", "谷歌Chrome"),
    BING("bing", "Bing"),
    BAIDU("baidu", "百度"),
    VOLC("volc", "火山"),
    YANDEX("yandex", "Yandex"),
    DEEPLX("deeplx", "DeepLX"),
    DEEPL("deepl", "DeepL"),
    CHATGPT("chatgpt", "ChatGPT"),
    OPENAI_CUSTOM("openai_custom", "OpenAI自定义"),
    DEEPSEEK_CUSTOM("deepseek_custom", "Deepseek自定义"),
    DEEPSEEK("deepseek", "Deepseek-V4"),
    VOLC_DEEPSEEK("volc_deepseek", "火山Deepseek-V4"),
    QWEN("qwen", "阿里Qwen2.5-7B-Instruct"),
    HUNYUAN("hunyuan", "腾讯Hunyuan-MT-7B"),
    GLM("glm", "智谱GLM-4-Flash");

    public final String preferenceValue;
    public final String displayName;

    TranslationEngine(String preferenceValue, String displayName) {
        this.preferenceValue = preferenceValue;
        this.displayName = displayName;
    }

    /**
     * Each listed case returns true; every other engine, including AUTO and TELEGRAM, returns
     * false.
     */
    public boolean isProEngine() {
        switch (this) {
            case VOLC_DEEPSEEK:
            case DEEPSEEK:
            case DEEPSEEK_CUSTOM:
            case OPENAI_CUSTOM:
            case CHATGPT:
            case DEEPL:
            case QWEN:
            case HUNYUAN:
            case GLM:
                return true;
            default:
                return false;
        }
    }

    /**
     * Matching against preferenceValue ignores case: "DeepL" gives DEEPL, while "foo" gives
     * GOOGLE_WEB. "auto", "ghtml" and "telegram" are caught before the loop, and the loop skips
     * TELEGRAM, so this method never returns AUTO or TELEGRAM.
     */
    public static TranslationEngine fromPreference(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return GOOGLE_WEB;
        }
        if (raw.equalsIgnoreCase("auto")) {
            return GOOGLE_WEB;
        }
        if (raw.equalsIgnoreCase("ghtml")) {
            return GOOGLE_WEB;
        }
        if (raw.equalsIgnoreCase("telegram")) {
            return GOOGLE_WEB;
        }
        for (TranslationEngine e : values()) {
            if (e == TELEGRAM) {
                continue;
            }
            if (e.preferenceValue.equalsIgnoreCase(raw)) {
                return e;
            }
        }
        return GOOGLE_WEB;
    }

    /**
     * Blank or "auto" gives AUTO. Anything else goes through fromPreference, so "telegram" still
     * becomes GOOGLE_WEB.
     */
    public static TranslationEngine parseContactEngine(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return AUTO;
        }
        if (raw.equalsIgnoreCase("auto")) {
            return AUTO;
        }
        return fromPreference(raw);
    }

    /**
     * Holds all 17 engines except AUTO and TELEGRAM: every engine for which isProEngine is false
     * comes first, starting with GOOGLE_WEB, followed by all the pro engines.
     */
    public static final List fallbackOrder = Collections.unmodifiableList(Arrays.asList(
        GOOGLE_WEB,
        GOOGLE,
        GOOGLE_CHROME,
        BING,
        VOLC,
        YANDEX,
        BAIDU,
        DEEPLX,
        DEEPL,
        DEEPSEEK,
        VOLC_DEEPSEEK,
        QWEN,
        HUNYUAN,
        GLM,
        CHATGPT,
        OPENAI_CUSTOM,
        DEEPSEEK_CUSTOM
    ));

    /**
     * Holds the same 17 engines in a different order, starting with VOLC_DEEPSEEK and ending with
     * the Google, Bing, Yandex and Baidu engines.
     */
    public static final List proRetranslateOrder = Collections.unmodifiableList(Arrays.asList(
        VOLC_DEEPSEEK,
        CHATGPT,
        OPENAI_CUSTOM,
        DEEPSEEK_CUSTOM,
        DEEPLX,
        DEEPSEEK,
        VOLC,
        DEEPL,
        QWEN,
        HUNYUAN,
        GLM,
        GOOGLE_WEB,
        GOOGLE,
        GOOGLE_CHROME,
        BING,
        YANDEX,
        BAIDU
    ));
}
