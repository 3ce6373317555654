/*
 * Normalizes endpoint URLs and model names for chat-completions style services, filling in
 * defaults when the user leaves a setting blank.
 */
package org.telegram.messenger.translate;

public abstract class OpenAiCompatibleHelper {
    public static String normalizeChatCompletionsUrl(String raw) {
        if (raw == null) {
            return "";
        }
        String value = raw.trim().replaceAll("/+$", "");
        if (value.isEmpty()) {
            return "";
        }
        if (value.matches("(?i).*/chat/completions$")) {
            return value;
        }
        if (value.matches("(?i).*/v\\d+$")) {
            return value + "/chat/completions";
        }
        return value + "/chat/completions";
    }

    /**
     * A blank custom URL falls back to the public OpenAI endpoint (or lingo.openai.endpoint).
     */
    public static String resolveOpenaiCustomEndpoint(String customUrl) {
        String normalized = normalizeChatCompletionsUrl(customUrl);
        return normalized.isEmpty() ? System.getProperty("lingo.openai.endpoint", "https://api.openai.com/v1/chat/completions") : normalized;
    }

    public static String resolveDeepseekCustomEndpoint(String customUrl) {
        // The default base is used for blank input, and again when normalizing leaves nothing: "/"
        // strips to "", which falls back to the default.
        String input = customUrl == null || customUrl.trim().isEmpty() ? "https://api.deepseek.com" : customUrl.trim();
        String normalized = normalizeChatCompletionsUrl(input);
        return normalized.isEmpty() ? normalizeChatCompletionsUrl("https://api.deepseek.com") : normalized;
    }

    public static String resolveOpenaiCustomModel(String model) {
        // Null or blank input gives the default model name; anything else is trimmed.
        return model == null || model.trim().isEmpty() ? "gpt-5.6-luna" : model.trim();
    }

    public static String resolveDeepseekCustomModel(String model) {
        return model == null || model.trim().isEmpty() ? "deepseek-flash" : model.trim();
    }
}
