/*
 * Maps the app locale to a target language code and resolves which translation engine actually
 * runs. seedUserLanguageFromAppLocaleIfNeeded passes the locale through mapAppLocaleToUserLanguage
 * to mapAppLocaleCodeToUserLanguage. That method applies fixed aliases first and then matches
 * codes from LanguageLabelsLoader. resolveAllowedEngine is the last step of every engine resolver
 * here, replacing any engine the current TranslationPrefs cannot use with GOOGLE_WEB. Both chat
 * message resolvers first narrow the choice using TranslationEngineUi's chat history list.
 */
package org.telegram.messenger.translate;

import android.text.TextUtils;

import java.util.List;
import java.util.Locale;

import org.telegram.messenger.LocaleController;

/**
 * 翻译语言与引擎的解析规则。
 */
public abstract class TranslationLanguageHelper {

    /**
     * 仅在用户目标语言尚未配置时，将默认目标语言初始化为应用语言。
     */
    public static void seedUserLanguageFromAppLocaleIfNeeded(LocaleController.LocaleInfo currentLocaleInfo) {
        // Returns early once a user language is configured, so the app locale does not overwrite
        // it. A locale that maps to null leaves prefs untouched.
        TranslationPrefs prefs = TranslationPrefs.getInstance();
        if (prefs.hasUserLanguageConfigured()) {
            return;
        }
        String mapped = mapAppLocaleToUserLanguage(currentLocaleInfo);
        if (mapped != null) {
            prefs.seedUserLanguageIfUnset(mapped);
        }
    }

    public static String mapAppLocaleToUserLanguage(LocaleController.LocaleInfo locale) {
        if (locale == null) {
            return null;
        }
        // pluralLangCode is preferred when it is non-empty; otherwise shortName is used.
        String localeCode = !TextUtils.isEmpty(locale.pluralLangCode) ? locale.pluralLangCode : locale.shortName;
        return mapAppLocaleCodeToUserLanguage(localeCode);
    }

    public static String mapAppLocaleCodeToUserLanguage(String shortName) {
        if (shortName == null || shortName.trim().isEmpty()) {
            return null;
        }
        // Underscores become dashes, and the lowercase copy is used only for the alias checks. For
        // example "zh_Hant_TW" becomes lower "zh-hant-tw" and maps to "zh-TW".
        String normalized = shortName.trim().replace('_', '-');
        String lower = normalized.toLowerCase(Locale.ROOT);

        // Plain "zh", Hans scripts and the listed Simplified regions map to "zh-CN". Traditional
        // variants are checked next, and any other zh-prefixed code also falls back to "zh-CN".
        if (lower.equals("zh") || lower.startsWith("zh-hans")
                || lower.equals("zh-cn") || lower.equals("zh-sg") || lower.equals("zh-my")) {
            return "zh-CN";
        }
        if (lower.startsWith("zh-hant")
                || lower.equals("zh-tw") || lower.equals("zh-hk") || lower.equals("zh-mo")) {
            return "zh-TW";
        }
        if (lower.startsWith("zh")) {
            return "zh-CN";
        }

        // "pt" and "pt-br" share "pt", while "pt-pt" stays distinct as "pt-PT". The next checks
        // turn "he", "nb"/"nn" and "fil" into "iw", "no" and "tl".
        if (lower.equals("pt") || lower.equals("pt-br")) {
            return "pt";
        }
        if (lower.equals("pt-pt")) {
            return "pt-PT";
        }
        if (lower.equals("he")) {
            return "iw";
        }
        if (lower.equals("nb") || lower.equals("nn")) {
            return "no";
        }
        if (lower.equals("fil")) {
            return "tl";
        }

        // First tries the full code against the label list, then the part before the first dash.
        // For example "de-AT" tries "de-AT" and then "de". A leading dash (dash 0) skips the
        // second try.
        String labelMapped = findLabelCode(normalized);
        if (labelMapped != null) {
            return labelMapped;
        }

        int dash = normalized.indexOf('-');
        if (dash > 0) {
            labelMapped = findLabelCode(normalized.substring(0, dash));
            if (labelMapped != null) {
                return labelMapped;
            }
        }

        return null;
    }

    /**
     * Case-insensitive match that returns the label's own spelling of the code. The "auto" entry
     * is skipped so it can never become a target language.
     */
    private static String findLabelCode(String code) {
        if (code == null || code.isEmpty()) {
            return null;
        }
        for (LanguageLabelsLoader.LanguageLabel label : (List<LanguageLabelsLoader.LanguageLabel>) LanguageLabelsLoader.getLabels()) {
            if ("auto".equalsIgnoreCase(label.code)) {
                continue;
            }
            if (label.code.equalsIgnoreCase(code)) {
                return label.code;
            }
        }
        return null;
    }

    /** 耗资源的 AI 引擎。 */
    public static boolean isExpensiveAiEngine(TranslationEngine engine) {
        // Names eight engines. The chat message resolvers use it to drop such engines when they
        // are outside the chat history list, and shouldUseLimitedChatMessageFallback uses it on
        // the resolved engine.
        return engine == TranslationEngine.DEEPSEEK
                || engine == TranslationEngine.VOLC_DEEPSEEK
                || engine == TranslationEngine.CHATGPT
                || engine == TranslationEngine.OPENAI_CUSTOM
                || engine == TranslationEngine.DEEPSEEK_CUSTOM
                || engine == TranslationEngine.QWEN
                || engine == TranslationEngine.HUNYUAN
                || engine == TranslationEngine.GLM;
    }

    /**
     * 将引擎选择解析为当前权益下可用的后端，不可用时回退默认引擎。
     * AUTO / TELEGRAM 不直接作为后端使用，回落到默认展示引擎。
     */
    public static TranslationEngine resolveAllowedEngine(TranslationEngine engine) {
        // Never returns null: null, AUTO and TELEGRAM become GOOGLE_WEB first. Each later check
        // tests only the result so far, in the same order as
        // TranslationEngineUi.validateEngineSelection. For example, CHATGPT with a blank key ends
        // as GOOGLE_WEB, and a pro engine without pro unlock becomes GOOGLE_WEB before any key
        // check.
        TranslationPrefs prefs = TranslationPrefs.getInstance();
        TranslationEngine resolved = engine;
        if (resolved == null || resolved == TranslationEngine.AUTO || resolved == TranslationEngine.TELEGRAM) {
            resolved = TranslationEngine.GOOGLE_WEB;
        }
        if (!prefs.isProFeaturesUnlocked() && resolved.isProEngine()) {
            resolved = TranslationEngine.GOOGLE_WEB;
        }
        if (resolved == TranslationEngine.DEEPL) {
            String key = prefs.getDeeplApiKey();
            if (key == null || key.trim().isEmpty()) {
                resolved = TranslationEngine.GOOGLE_WEB;
            }
        }
        if (resolved == TranslationEngine.CHATGPT) {
            String key = prefs.getChatgptApiKey();
            if (key == null || key.trim().isEmpty()) {
                resolved = TranslationEngine.GOOGLE_WEB;
            }
        }
        if (resolved == TranslationEngine.OPENAI_CUSTOM && !prefs.hasOpenaiCustomConfigured()) {
            resolved = TranslationEngine.GOOGLE_WEB;
        }
        if (resolved == TranslationEngine.DEEPSEEK_CUSTOM && !prefs.hasDeepseekCustomConfigured()) {
            resolved = TranslationEngine.GOOGLE_WEB;
        }
        return resolved;
    }

    /**
     * 聊天消息翻译应使用的引擎；不属于聊天历史引擎时回退到默认展示引擎。
     */
    public static TranslationEngine resolveChatMessageEngine() {
        // The stored preference string is parsed into an engine. Anything outside the chat history
        // list, such as AUTO, TELEGRAM or QWEN, is replaced with GOOGLE_WEB before the pref-based
        // checks run.
        TranslationPrefs prefs = TranslationPrefs.getInstance();
        TranslationEngine stored = TranslationEngine.fromPreference(prefs.getChatHistoryTranslationEngine());
        if (!TranslationEngineUi.isChatHistoryEngine(stored)) {
            stored = TranslationEngine.GOOGLE_WEB;
        }
        return resolveAllowedEngine(stored);
    }

    /**
     * 为单条消息解析可用引擎；非聊天历史引擎中的 AUTO 与耗资源 AI 引擎回退到默认展示引擎。
     */
    public static TranslationEngine resolveChatMessageEngine(TranslationEngine engine) {
        // Chat history engines pass unchanged, including CHATGPT. An engine outside that list
        // falls back only if it is null, AUTO or expensive; for example QWEN becomes GOOGLE_WEB.
        // TELEGRAM stays here but is turned into GOOGLE_WEB by resolveAllowedEngine.
        TranslationEngine effective = engine;
        if (!TranslationEngineUi.isChatHistoryEngine(effective)
                && (effective == null || effective == TranslationEngine.AUTO || isExpensiveAiEngine(effective))) {
            effective = TranslationEngine.GOOGLE_WEB;
        }
        return resolveAllowedEngine(effective);
    }

    /**
     * 解析后的引擎是否为耗资源的 AI 引擎。
     */
    public static boolean shouldUseLimitedChatMessageFallback(TranslationEngine engine) {
        // Tests the engine that would actually run, not the requested one. For example, CHATGPT
        // with no key resolves to GOOGLE_WEB and gives false.
        return isExpensiveAiEngine(resolveAllowedEngine(engine));
    }
}
