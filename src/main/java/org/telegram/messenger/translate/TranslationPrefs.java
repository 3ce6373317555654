/*
 * Keeps the translation feature's settings in one private SharedPreferences file, reached through
 * a lazily created process-wide singleton. Getters supply defaults and clean up what they read,
 * and many setters trim input or turn blanks into a default or null before writing. Setters for
 * settings that change how translated text looks (color, font size, dual mode) raise an in-memory
 * style version and queue one global notification on the UI thread, so readers can tell when their
 * styling is stale. The constructor runs one-time migrations, each guarded by its own boolean flag
 * in the same file.
 */
package org.telegram.messenger.translate;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.translate.membership.MembershipPrefs;

public class TranslationPrefs {
    public static final String[] TRANSLATION_COLOR_PRESETS = {
            "#0A84FF",
            "#007AFF",
            "#5AC8FA",
            "#64D2FF",
            "#30B0C7",
            "#32ADE6",
            "#00C7BE",
            "#34C759",
            "#30D158",
            "#FFD60A",
            "#FF9F0A",
            "#FF9500",
            "#FF453A",
            "#FF3B30",
            "#FF375F",
            "#FF2D55",
            "#BF5AF2",
            "#AF52DE",
            "#5856D6",
            "#8E8E93",
            "#636366",
            "#000000",
            "#3A3A3C",
            "#FFFFFF",
            "#F2F2F7"
    };

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a
     * half-built object.
     */
    private static volatile TranslationPrefs instance;
    private final SharedPreferences prefs;
    /**
     * Kept only in memory and never saved, so it starts at 1 in each process; consumers compare it
     * against the value they last saw rather than reading it as a count.
     */
    private int translationStyleVersion = 1;
    /**
     * Holds the pending UI-thread notification so the next bump can cancel it before queuing a new
     * one.
     */
    private Runnable notifyStyleChangedRunnable;

    /**
     * Uses the application context so the singleton does not hold on to an Activity; both
     * migrations run before the instance is published.
     */
    private TranslationPrefs(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("watrans_translation_prefs", Context.MODE_PRIVATE);
        migrateLegacyFontSizeDefault();
        migrateAbsoluteSizeSpanPixels();
    }

    /**
     * Runs once, then its flag keeps it from rerunning and overwriting a size the user later
     * chose.
     */
    private void migrateLegacyFontSizeDefault() {
        if (prefs.getBoolean("migration_font_size_match_original_v1", false)) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        // An absent size or a stored 13 becomes 0, meaning "follow original"; a stored 16 is left
        // as it is.
        if (!prefs.contains("translation_text_font_size") || prefs.getInt("translation_text_font_size", 13) == 13) {
            editor.putInt("translation_text_font_size", 0);
        }
        editor.putBoolean("migration_font_size_match_original_v1", true);
        editor.apply();
    }

    /**
     * Changes no setting; it only raises the style version and queues one change notification on
     * the first launch after the flag is added.
     */
    private void migrateAbsoluteSizeSpanPixels() {
        if (prefs.getBoolean("migration_abs_size_span_px_v1", false)) {
            return;
        }
        // The flag is written before the bump, so a failure inside the bump cannot make the
        // migration repeat.
        prefs.edit().putBoolean("migration_abs_size_span_px_v1", true).apply();
        bumpTranslationStyleVersion();
    }

    /**
     * The local copy limits reads of the volatile field to one on the fast path. Requires
     * ApplicationLoader.applicationContext to be set before the first call.
     */
    public static TranslationPrefs getInstance() {
        TranslationPrefs result = instance;
        if (result == null) {
            synchronized (TranslationPrefs.class) {
                result = instance;
                if (result == null) {
                    result = new TranslationPrefs(ApplicationLoader.applicationContext);
                    instance = result;
                }
            }
        }
        return result;
    }

    // 用户默认目标语言，不使用自动检测。
    public String getUserLanguage() {
        // A blank or "auto" value falls back to "zh-CN"; otherwise the trimmed value is returned,
        // so " en " comes back as "en".
        String value = prefs.getString("user_language", "zh-CN");
        if (value == null || value.trim().isEmpty() || "auto".equalsIgnoreCase(value.trim())) {
            return "zh-CN";
        }
        return value.trim();
    }

    /**
     * True as soon as any value was written, including the "zh-CN" that setUserLanguage stores
     * when given blank or "auto" input.
     */
    public boolean hasUserLanguageConfigured() {
        return prefs.contains("user_language");
    }

    /**
     * Returns true only when it actually wrote a value. An existing key, even one set by the user,
     * is never replaced, and blank or "auto" input writes nothing.
     */
    public boolean seedUserLanguageIfUnset(String systemLanguageCode) {
        if (prefs.contains("user_language")) {
            return false;
        }
        if (systemLanguageCode == null || systemLanguageCode.trim().isEmpty() || "auto".equalsIgnoreCase(systemLanguageCode.trim())) {
            return false;
        }
        setUserLanguage(systemLanguageCode);
        return true;
    }

    public void setUserLanguage(String value) {
        String target = value == null ? "" : value.trim();
        if (target.isEmpty() || "auto".equalsIgnoreCase(target)) {
            target = "zh-CN";
        }
        prefs.edit().putString("user_language", target).apply();
    }

    // 全局翻译引擎，默认 google_web。
    public String getGlobalTranslationEngine() {
        return prefs.getString("global_translation_engine", "google_web");
    }

    public void setGlobalTranslationEngine(String value) {
        // Only null is swapped for "google_web"; an empty string is stored as given.
        prefs.edit().putString("global_translation_engine", value == null ? "google_web" : value).apply();
    }

    // 聊天记录翻译引擎。
    // 首次读取（从未保存过该 key）时按全局引擎推导默认值，保存并返回。
    public String getChatHistoryTranslationEngine() {
        // Lazily seeds from the current global engine and saves the result, so later changes to
        // the global engine no longer affect it. For example, global "qwen" seeds and stores
        // "google_web".
        String saved = prefs.getString("chat_history_translation_engine", null);
        if (saved != null && !saved.trim().isEmpty()) {
            return saved;
        }
        String seeded = seedChatHistoryEngineFromGlobal(getGlobalTranslationEngine());
        prefs.edit().putString("chat_history_translation_engine", seeded).apply();
        return seeded;
    }

    public void setChatHistoryTranslationEngine(String value) {
        String target = value == null || value.trim().isEmpty() ? "google_web" : value.trim();
        prefs.edit().putString("chat_history_translation_engine", target).apply();
    }

    // 按全局引擎推导默认引擎：
    //   - deepseek / volc_deepseek / qwen / hunyuan / glm / auto / 未设置 → google_web
    //   - 其余引擎 → 沿用原值
    public static String seedChatHistoryEngineFromGlobal(String globalEngine) {
        // Lower case is used only for the comparison; any other engine keeps its original casing,
        // so "DeepL" comes back as "DeepL", while "GLM" maps to "google_web".
        String e = globalEngine == null ? "" : globalEngine.trim();
        String low = e.toLowerCase();
        if ("deepseek".equals(low) || "volc_deepseek".equals(low)
                || "qwen".equals(low) || "hunyuan".equals(low) || "glm".equals(low)
                || "auto".equals(low)) {
            return "google_web";
        }
        if (e.isEmpty()) {
            return "google_web";
        }
        return e;
    }

    public String getTranslationTextColor() {
        // An empty stored string falls back to the default color, just like a missing key.
        String value = prefs.getString("translation_text_color", "#0A84FF");
        return value == null || value.isEmpty() ? "#0A84FF" : value;
    }

    /**
     * The previous value is read before the write. Both values are normalized for the comparison,
     * so changing "0a84ff" to "#0A84FF" does not count as a style change.
     */
    public void setTranslationTextColor(String value) {
        String safeValue = value == null ? "#0A84FF" : value;
        String previous = getTranslationTextColor();
        prefs.edit().putString("translation_text_color", safeValue).apply();
        if (!normalizeColor(previous).equals(normalizeColor(safeValue))) {
            bumpTranslationStyleVersion();
        }
    }

    // 翻译文本字号 (sp)，限制在 10–22；≤0 表示跟随原文字号。
    public int getTranslationTextFontSize() {
        // Stored values are clamped when read as well, so a value written elsewhere, such as 5,
        // reads as 10 and 30 reads as 22; 0 or a negative value means follow the original size.
        int value = prefs.getInt("translation_text_font_size", 0);
        if (value <= 0) {
            return 0;
        }
        if (value < 10) {
            return 10;
        }
        if (value > 22) {
            return 22;
        }
        return value;
    }

    /**
     * Clamps the same way the getter does, so the stored value always equals what the getter will
     * return. Setting 25 stores 22 and causes no bump if 22 was already in effect.
     */
    public void setTranslationTextFontSize(int sizeSp) {
        int value = sizeSp;
        if (value <= 0) {
            value = 0;
        } else if (value < 10) {
            value = 10;
        } else if (value > 22) {
            value = 22;
        }
        int previous = getTranslationTextFontSize();
        prefs.edit().putInt("translation_text_font_size", value).apply();
        if (previous != value) {
            bumpTranslationStyleVersion();
        }
    }

    /**
     * Zero or a negative size shows the localized "follow original" label; any other value shows,
     * for example, "14 sp".
     */
    public static String formatTranslationFontSizeLabel(int sizeSp) {
        if (sizeSp <= 0) {
            return LocaleController.getString(R.string.LingoFollowOriginal);
        }
        return sizeSp + " sp";
    }

    public int getTranslationStyleVersion() {
        return translationStyleVersion;
    }

    /**
     * The version rises at once, on the calling thread, but the notification is delayed and any
     * pending one is cancelled first. Setting the color and then the font size back to back raises
     * the version by 2 and posts one notification.
     */
    private void bumpTranslationStyleVersion() {
        translationStyleVersion++;
        if (notifyStyleChangedRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(notifyStyleChangedRunnable);
        }
        notifyStyleChangedRunnable = () -> NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.translationStyleChanged);
        AndroidUtilities.runOnUIThread(notifyStyleChangedRunnable, 80);
    }

    /**
     * Makes color strings comparable by trimming, adding a missing "#", and upper-casing, so "
     * 0a84ff" becomes "#0A84FF"; null maps to the default color.
     */
    private static String normalizeColor(String value) {
        if (value == null) {
            return "#0A84FF".toUpperCase();
        }
        String color = value.trim();
        if (!color.startsWith("#")) {
            color = "#" + color;
        }
        return color.toUpperCase();
    }

    // 发送时自动翻译。
    public boolean isAutoSendTranslation() {
        return prefs.getBoolean("auto_send_translation", true);
    }

    public void setAutoSendTranslation(boolean value) {
        prefs.edit().putBoolean("auto_send_translation", value).apply();
    }

    // 消息自动翻译。
    public boolean isAutoTranslateMessages() {
        return prefs.getBoolean("auto_translate_messages", true);
    }

    public void setAutoTranslateMessages(boolean value) {
        prefs.edit().putBoolean("auto_translate_messages", value).apply();
    }

    // 内联翻译开关，默认开启。
    public boolean isInlineTranslateEnabled() {
        return prefs.getBoolean("inline_translate_enabled", true);
    }

    public void setInlineTranslateEnabled(boolean value) {
        prefs.edit().putBoolean("inline_translate_enabled", value).apply();
    }

    // 双语显示模式，默认开启；切换时刷新翻译样式。
    public boolean isDualTranslationMode() {
        return prefs.getBoolean("dual_translation_mode", true);
    }

    /**
     * The style version is raised only when the value really changes; setting the current value
     * again posts nothing.
     */
    public void setDualTranslationMode(boolean value) {
        boolean previous = isDualTranslationMode();
        prefs.edit().putBoolean("dual_translation_mode", value).apply();
        if (previous != value) {
            bumpTranslationStyleVersion();
        }
    }

    public String getDeeplApiKey() {
        // Stored exactly as given, with no trimming or blank-to-null step, unlike the ChatGPT key.
        return prefs.getString("deepl_api_key", null);
    }

    public void setDeeplApiKey(String value) {
        prefs.edit().putString("deepl_api_key", value).apply();
    }

    // OpenAI (ChatGPT) API Key；空串按 null 保存。
    public String getChatgptApiKey() {
        return prefs.getString("chatgpt_api_key", null);
    }

    /**
     * Putting null in SharedPreferences removes the key, so a blank input makes the getter return
     * null afterwards.
     */
    public void setChatgptApiKey(String value) {
        String target = value == null ? null : value.trim();
        if (target != null && target.isEmpty()) {
            target = null;
        }
        prefs.edit().putString("chatgpt_api_key", target).apply();
    }

    public String getChatgptModel() {
        // The model name passes through ChatgptModels.normalize both when stored and when read, so
        // values saved under older rules are still normalized on their way out.
        return ChatgptModels.normalize(prefs.getString("chatgpt_model", "gpt-5.6-luna"));
    }

    public void setChatgptModel(String value) {
        prefs.edit().putString("chatgpt_model", ChatgptModels.normalize(value)).apply();
    }

    // OpenAI 兼容自定义通道：接口地址 / 模型 / Key。
    public String getOpenaiCustomApiUrl() {
        return prefs.getString("openai_custom_api_url", null);
    }

    /**
     * Same trim and blank-to-null rule as the ChatGPT key, for each of the three custom-channel
     * fields below.
     */
    public void setOpenaiCustomApiUrl(String value) {
        String target = value == null ? null : value.trim();
        if (target != null && target.isEmpty()) {
            target = null;
        }
        prefs.edit().putString("openai_custom_api_url", target).apply();
    }

    public String getOpenaiCustomModel() {
        return prefs.getString("openai_custom_model", null);
    }

    public void setOpenaiCustomModel(String value) {
        String target = value == null ? null : value.trim();
        if (target != null && target.isEmpty()) {
            target = null;
        }
        prefs.edit().putString("openai_custom_model", target).apply();
    }

    public String getOpenaiCustomApiKey() {
        return prefs.getString("openai_custom_api_key", null);
    }

    public void setOpenaiCustomApiKey(String value) {
        String target = value == null ? null : value.trim();
        if (target != null && target.isEmpty()) {
            target = null;
        }
        prefs.edit().putString("openai_custom_api_key", target).apply();
    }

    /**
     * All three of URL, model and key must be non-blank for the custom OpenAI channel to count as
     * configured.
     */
    public boolean hasOpenaiCustomConfigured() {
        String url = getOpenaiCustomApiUrl();
        String model = getOpenaiCustomModel();
        String key = getOpenaiCustomApiKey();
        return url != null && !url.trim().isEmpty()
                && model != null && !model.trim().isEmpty()
                && key != null && !key.trim().isEmpty();
    }

    // DeepSeek 自定义通道：接口地址 / 模型 / Key。
    public String getDeepseekCustomApiUrl() {
        return prefs.getString("deepseek_custom_api_url", null);
    }

    public void setDeepseekCustomApiUrl(String value) {
        String target = value == null ? null : value.trim();
        if (target != null && target.isEmpty()) {
            target = null;
        }
        prefs.edit().putString("deepseek_custom_api_url", target).apply();
    }

    public String getDeepseekCustomModel() {
        return prefs.getString("deepseek_custom_model", null);
    }

    public void setDeepseekCustomModel(String value) {
        String target = value == null ? null : value.trim();
        if (target != null && target.isEmpty()) {
            target = null;
        }
        prefs.edit().putString("deepseek_custom_model", target).apply();
    }

    public String getDeepseekCustomApiKey() {
        return prefs.getString("deepseek_custom_api_key", null);
    }

    public void setDeepseekCustomApiKey(String value) {
        String target = value == null ? null : value.trim();
        if (target != null && target.isEmpty()) {
            target = null;
        }
        prefs.edit().putString("deepseek_custom_api_key", target).apply();
    }

    /**
     * Only the key is checked here; the DeepSeek URL and model may be unset and still count as
     * configured.
     */
    public boolean hasDeepseekCustomConfigured() {
        String key = getDeepseekCustomApiKey();
        return key != null && !key.trim().isEmpty();
    }

    // 旧代理地址会被替换为当前默认地址并保存。
    public String getVendorProxyBaseUrl() {
        // A blank stored value returns the default without writing it. A stored URL containing the
        // legacy host marker is replaced with the default, and that default is saved so the swap
        // happens only once.
        String value = prefs.getString("vendor_proxy_base_url", "https://www.vendor-proxy.example/api/proxy");
        if (value == null || value.trim().isEmpty()) {
            return "https://www.vendor-proxy.example/api/proxy";
        }
        String url = value.trim();
        if (url.contains("legacy-serial.example")) {
            prefs.edit().putString("vendor_proxy_base_url", "https://www.vendor-proxy.example/api/proxy").apply();
            return "https://www.vendor-proxy.example/api/proxy";
        }
        return url;
    }

    public String getVendorProxyToken() {
        return prefs.getString("vendor_proxy_token", null);
    }

    /**
     * Stored as given; VendorProxyClient trims it before use and treats blank as "no token".
     */
    public void setVendorProxyToken(String value) {
        prefs.edit().putString("vendor_proxy_token", value).apply();
    }

    /**
     * Created lazily as a random UUID and saved, so later calls return the same id until the
     * stored value is cleared.
     */
    public String getDeviceId() {
        String value = prefs.getString("device_id", null);
        if (value == null || value.trim().isEmpty()) {
            value = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", value).apply();
        }
        return value;
    }

    // AI 系统提示词。
    public String getAiSystemPrompt() {
        return prefs.getString("ai_system_prompt", null);
    }

    public void setAiSystemPrompt(String value) {
        prefs.edit().putString("ai_system_prompt", value).apply();
    }

    // Pro 功能随会员状态解锁。
    public boolean isProFeaturesUnlocked() {
        // Reads live membership state each time instead of storing a flag of its own.
        return MembershipPrefs.getInstance().isProPlanMember();
    }

    // ===== 语音实时翻译 =====
    // 通话翻译开关。
    public void setCallTranslationEnabled(boolean value) {
        prefs.edit().putBoolean("call_translation_enabled", value).apply();
    }

    // 我方说话的源语言。
    public String getCallMySourceLang() {
        // Defaults mirror each other: my speech goes "zh" to "en" and the other side's goes "en"
        // to "zh".
        return prefs.getString("call_my_source_lang", "zh");
    }

    public void setCallMySourceLang(String value) {
        prefs.edit().putString("call_my_source_lang", value).apply();
    }

    // 我方语音译成的目标语言。
    public String getCallMyTargetLang() {
        return prefs.getString("call_my_target_lang", "en");
    }

    public void setCallMyTargetLang(String value) {
        prefs.edit().putString("call_my_target_lang", value).apply();
    }

    // 对方说话的源语言。
    public String getCallOtherSourceLang() {
        return prefs.getString("call_other_source_lang", "en");
    }

    public void setCallOtherSourceLang(String value) {
        prefs.edit().putString("call_other_source_lang", value).apply();
    }

    // 对方语音译成的目标语言。
    public String getCallOtherTargetLang() {
        return prefs.getString("call_other_target_lang", "zh");
    }

    public void setCallOtherTargetLang(String value) {
        prefs.edit().putString("call_other_target_lang", value).apply();
    }

    // 火山 AST 凭据。
    public String getVolcAstAppKey() {
        return prefs.getString("volc_ast_app_key", null);
    }

    public void setVolcAstAppKey(String value) {
        prefs.edit().putString("volc_ast_app_key", value).apply();
    }

    public String getVolcAstAccessKey() {
        return prefs.getString("volc_ast_access_key", null);
    }

    public void setVolcAstAccessKey(String value) {
        prefs.edit().putString("volc_ast_access_key", value).apply();
    }

    // MiniMax API Key。
    public String getMinimaxApiKey() {
        return prefs.getString("minimax_api_key", null);
    }

    public void setMinimaxApiKey(String value) {
        prefs.edit().putString("minimax_api_key", value).apply();
    }

    // 通义 Qwen-MT API Key。
    public String getQwenMtApiKey() {
        return prefs.getString("qwen_mt_api_key", null);
    }

    public void setQwenMtApiKey(String value) {
        prefs.edit().putString("qwen_mt_api_key", value).apply();
    }

    // 双方各自的复刻 voice_id。
    public String getCallMyVoiceId() {
        return prefs.getString("call_my_voice_id", null);
    }

    public void setCallMyVoiceId(String value) {
        prefs.edit().putString("call_my_voice_id", value).apply();
    }

    public String getCallOtherVoiceId() {
        return prefs.getString("call_other_voice_id", null);
    }

    public void setCallOtherVoiceId(String value) {
        prefs.edit().putString("call_other_voice_id", value).apply();
    }

    // 火山 AST 复刻 speaker。
    public String getVolcAstSpeakerId() {
        return prefs.getString("volc_ast_speaker_id", null);
    }

    public void setVolcAstSpeakerId(String value) {
        prefs.edit().putString("volc_ast_speaker_id", value).apply();
    }

    // 对方路的火山 AST 复刻 speaker。
    public String getCallOtherAstSpeakerId() {
        return prefs.getString("call_other_ast_speaker_id", null);
    }

    public void setCallOtherAstSpeakerId(String value) {
        prefs.edit().putString("call_other_ast_speaker_id", value).apply();
    }
}
