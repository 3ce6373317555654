/*
 * Supplies the engine lists, localized labels and selection checks used by engine menus.
 * displayEngines and displayEnginesForChatHistory build a new unmodifiable list on each call.
 * pickerEngines copies one of them into a mutable list, optionally led by AUTO, and
 * isChatHistoryEngine tests membership in the chat history list. validateEngineSelection reads
 * TranslationPrefs to report why an engine cannot be chosen, and blockMessage turns that reason
 * into a localized string. TranslationLanguageHelper.resolveAllowedEngine applies the same checks
 * but silently falls back to GOOGLE_WEB instead of reporting a reason.
 */
package org.telegram.messenger.translate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;

/**
 * 翻译引擎展示与校验逻辑。
 */
public abstract class TranslationEngineUi {

    /** 内置菜单展示的引擎顺序（不含 AUTO / TELEGRAM） */
    public static List<TranslationEngine> displayEngines() {
        // The list order is the menu order. Wrapping with unmodifiableList makes any add or remove
        // by a caller throw, so callers needing a mutable list go through pickerEngines.
        return Collections.unmodifiableList(Arrays.asList(
                TranslationEngine.GOOGLE_WEB,
                TranslationEngine.GOOGLE,
                TranslationEngine.GOOGLE_CHROME,
                TranslationEngine.BING,
                TranslationEngine.YANDEX,
                TranslationEngine.VOLC,
                TranslationEngine.DEEPLX,
                TranslationEngine.BAIDU,
                TranslationEngine.DEEPL,
                TranslationEngine.DEEPSEEK,
                TranslationEngine.VOLC_DEEPSEEK,
                TranslationEngine.QWEN,
                TranslationEngine.HUNYUAN,
                TranslationEngine.GLM,
                TranslationEngine.CHATGPT,
                TranslationEngine.OPENAI_CUSTOM,
                TranslationEngine.DEEPSEEK_CUSTOM));
    }

    /** 聊天历史翻译可选择的引擎（不含 AUTO / TELEGRAM）。 */
    public static List<TranslationEngine> displayEnginesForChatHistory() {
        // Same order as displayEngines but without DEEPSEEK, VOLC_DEEPSEEK, QWEN, HUNYUAN and GLM.
        // Of the engines isExpensiveAiEngine names, only CHATGPT, OPENAI_CUSTOM and
        // DEEPSEEK_CUSTOM remain here, and the chat message resolvers rely on this list to decide
        // which engines a message may use.
        return Collections.unmodifiableList(Arrays.asList(
                TranslationEngine.GOOGLE_WEB,
                TranslationEngine.GOOGLE,
                TranslationEngine.GOOGLE_CHROME,
                TranslationEngine.BING,
                TranslationEngine.YANDEX,
                TranslationEngine.VOLC,
                TranslationEngine.DEEPLX,
                TranslationEngine.BAIDU,
                TranslationEngine.DEEPL,
                TranslationEngine.CHATGPT,
                TranslationEngine.OPENAI_CUSTOM,
                TranslationEngine.DEEPSEEK_CUSTOM));
    }

    /**
     * Returns true only for members of the chat history list. Null and AUTO are rejected up front,
     * and TELEGRAM is not in the list, so all three give false.
     */
    public static boolean isChatHistoryEngine(TranslationEngine engine) {
        if (engine == null || engine == TranslationEngine.AUTO) {
            return false;
        }
        return displayEnginesForChatHistory().contains(engine);
    }

    /**
     * Engines with their own string resource get the localized text; null yields an empty string
     * rather than throwing.
     */
    public static String label(TranslationEngine engine) {
        if (engine == null) {
            return "";
        }
        switch (engine) {
            case AUTO:
                return LocaleController.getString(R.string.LingoEngineAuto);
            case GOOGLE:
                return LocaleController.getString(R.string.LingoEngineGoogle);
            case GOOGLE_WEB:
                return LocaleController.getString(R.string.LingoEngineGoogleWeb);
            case GOOGLE_CHROME:
                return LocaleController.getString(R.string.LingoEngineGoogleChrome);
            case BAIDU:
                return LocaleController.getString(R.string.LingoEngineBaidu);
            case VOLC:
                return LocaleController.getString(R.string.LingoEngineVolc);
            case VOLC_DEEPSEEK:
                return LocaleController.getString(R.string.LingoEngineVolcDeepseek);
            case QWEN:
                return LocaleController.getString(R.string.LingoEngineQwen);
            case HUNYUAN:
                return LocaleController.getString(R.string.LingoEngineHunyuan);
            case GLM:
                return LocaleController.getString(R.string.LingoEngineGlm);
            case DEEPLX:
                return LocaleController.getString(R.string.LingoEngineDeeplx);
            case CHATGPT:
                return LocaleController.getString(R.string.LingoEngineChatgpt);
            case OPENAI_CUSTOM:
                return LocaleController.getString(R.string.LingoEngineOpenaiCustom);
            case DEEPSEEK_CUSTOM:
                return LocaleController.getString(R.string.LingoEngineDeepseekCustom);
            default:
                // Reached by engines without a case above, such as BING, YANDEX, DEEPL, DEEPSEEK
                // and TELEGRAM. They show displayName, or preferenceValue when displayName is
                // null.
                return engine.displayName != null ? engine.displayName : engine.preferenceValue;
        }
    }

    /**
     * Reasons returned by validateEngineSelection; blockMessage maps each constant to its own
     * message.
     */
    public enum SelectionBlock {
        PRO_ONLY,
        DEEPL_KEY_REQUIRED,
        CHATGPT_KEY_REQUIRED,
        OPENAI_CUSTOM_CONFIG_REQUIRED,
        DEEPSEEK_CUSTOM_KEY_REQUIRED
    }

    /**
     * @return null 表示允许切换；否则返回阻止原因。
     */
    public static SelectionBlock validateEngineSelection(TranslationEngine engine) {
        // Null and AUTO are always accepted, so the caller can switch to them with no prefs
        // lookup.
        if (engine == null || engine == TranslationEngine.AUTO) {
            return null;
        }
        TranslationPrefs prefs = TranslationPrefs.getInstance();
        // The pro check runs before the key checks, so a locked pro engine reports PRO_ONLY even
        // if its key is also missing.
        if (!prefs.isProFeaturesUnlocked() && engine.isProEngine()) {
            return SelectionBlock.PRO_ONLY;
        }
        if (engine == TranslationEngine.DEEPL) {
            String key = prefs.getDeeplApiKey();
            // A key of only whitespace, for example "   ", counts as missing just like null.
            if (key == null || key.trim().isEmpty()) {
                return SelectionBlock.DEEPL_KEY_REQUIRED;
            }
        }
        if (engine == TranslationEngine.CHATGPT) {
            String key = prefs.getChatgptApiKey();
            if (key == null || key.trim().isEmpty()) {
                return SelectionBlock.CHATGPT_KEY_REQUIRED;
            }
        }
        // For the two custom engines, whether the configuration is complete is decided by
        // TranslationPrefs rather than by a key test here.
        if (engine == TranslationEngine.OPENAI_CUSTOM && !prefs.hasOpenaiCustomConfigured()) {
            return SelectionBlock.OPENAI_CUSTOM_CONFIG_REQUIRED;
        }
        if (engine == TranslationEngine.DEEPSEEK_CUSTOM && !prefs.hasDeepseekCustomConfigured()) {
            return SelectionBlock.DEEPSEEK_CUSTOM_KEY_REQUIRED;
        }
        return null;
    }

    /**
     * A null block, which validateEngineSelection returns when selection is allowed, gives an
     * empty message. Each of the five current constants has its own case, so the default branch
     * only serves constants added later.
     */
    public static String blockMessage(SelectionBlock block) {
        if (block == null) {
            return "";
        }
        switch (block) {
            case PRO_ONLY:
                return getProMemberRequiredMsg();
            case DEEPL_KEY_REQUIRED:
                return LocaleController.getString(R.string.LingoDeeplKeyRequired);
            case CHATGPT_KEY_REQUIRED:
                return LocaleController.getString(R.string.LingoChatgptKeyRequired);
            case OPENAI_CUSTOM_CONFIG_REQUIRED:
                return LocaleController.getString(R.string.LingoOpenaiCustomConfigRequired);
            case DEEPSEEK_CUSTOM_KEY_REQUIRED:
                return LocaleController.getString(R.string.LingoDeepseekCustomKeyRequired);
            default:
                return LocaleController.getString(R.string.LingoEngineUnavailable);
        }
    }

    public static String getProMemberRequiredMsg() {
        return LocaleController.getString(R.string.LingoProMemberRequired);
    }

    /**
     * Returns a new ArrayList the caller may change freely. For example, includeAuto true with
     * forChatHistory true gives 13 entries: AUTO followed by the 12 chat history engines, starting
     * with GOOGLE_WEB.
     */
    public static List<TranslationEngine> pickerEngines(boolean includeAuto, boolean forChatHistory) {
        List<TranslationEngine> list = new ArrayList<>();
        if (includeAuto) {
            list.add(TranslationEngine.AUTO);
        }
        list.addAll(forChatHistory ? displayEnginesForChatHistory() : displayEngines());
        return list;
    }
}
