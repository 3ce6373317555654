/*
 * Supplies translation system prompts: a built-in default, selectable industry templates, and
 * helpers that decide what to show, what to persist and the final prompt with language
 * placeholders filled in. The default is stored as an empty string on save and substituted back on
 * display or build. A saved value is therefore blank exactly when the user is on the default.
 */
package org.telegram.messenger.translate;

import java.util.ArrayList;
import java.util.List;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;

public abstract class AiSystemPromptHelper {

    /**
     * Uses only the ${toCode} placeholder, which buildTranslationSystemPrompt replaces; it has no
     * source-language placeholder.
     */
    private static final String DEFAULT_PROMPT =
            "You are a professional ${toCode} native translator who needs to fluently translate text into ${toCode}.\n\n" +
            "## Translation Rules\n" +
            "1. Output only the translated content, without explanations or additional content (such as \"Here's the translation:\" or \"Translation as follows:\")\n" +
            "2. The returned translation must maintain exactly the same number of paragraphs and format as the original text\n" +
            "3. For content that should not be translated (such as proper nouns, code, etc.), keep the original text.\n\n" +
            "## OUTPUT FORMAT:\n" +
            "Output translation directly";

    public static final class IndustryTemplate {
        public final String title;
        public final String prompt;

        public IndustryTemplate(String title, String prompt) {
            this.title = title;
            this.prompt = prompt;
        }
    }

    /**
     * Builds a new list on each call, with titles read from localized strings at that moment. The
     * first entry reuses DEFAULT_PROMPT, so picking it and saving stores an empty string.
     */
    public static List<IndustryTemplate> industryTemplates() {
        ArrayList<IndustryTemplate> items = new ArrayList<>();
        items.add(new IndustryTemplate(
                LocaleController.getString(R.string.LingoTemplateGeneral),
                DEFAULT_PROMPT
        ));
        items.add(new IndustryTemplate(
                LocaleController.getString(R.string.LingoTemplateForeignTrade),
                "You are a professional ${toCode} native translator specializing in foreign trade customer service who needs to fluently translate text into ${toCode}.\n\n" +
                "## Translation Rules\n" +
                "1. Output only the translated content, without explanations or additional content (such as \"Here's the translation:\" or \"Translation as follows:\")\n" +
                "2. Ensure all industry terminology is accurate; keep abbreviations, symbols, and proper nouns when appropriate\n" +
                "3. The returned translation must maintain exactly the same number of paragraphs and format as the original text\n" +
                "4. For content that should not be translated (such as proper nouns, code, etc.), keep the original text.\n\n" +
                "## OUTPUT FORMAT:\n" +
                "Output translation directly"
        ));
        return items;
    }

    /** Prompt shown when the user has not saved a custom prompt: the default prompt. */
    public static String getDisplayPrompt(String saved) {
        // Null and whitespace-only input both count as "not saved".
        String s = saved != null ? saved.trim() : "";
        return s.isEmpty() ? DEFAULT_PROMPT : s;
    }

    /**
     * Normalize prompt for persistence: blank or default-equal text stores as empty.
     */
    public static String normalizeForSave(String raw) {
        // The default check runs after trimming, so the default text pasted with surrounding
        // spaces or newlines is also stored as empty.
        String t = raw != null ? raw.trim() : "";
        if (t.isEmpty() || t.equals(DEFAULT_PROMPT)) {
            return "";
        }
        return t;
    }

    public static String buildTranslationSystemPrompt(String prompt, String sourceLanguage, String targetLanguage) {
        String base = prompt != null ? prompt.trim() : "";
        // A blank prompt falls back to the default here as well, so callers may pass the stored
        // empty string directly.
        if (base.isEmpty()) {
            base = DEFAULT_PROMPT;
        }
        String fromCode = sourceLanguage;
        // "auto" in any case becomes the localized auto-detect label. A null source becomes the
        // literal "auto" and never gets the label.
        if (fromCode != null && fromCode.equalsIgnoreCase("auto")) {
            fromCode = LocaleController.getString(R.string.LingoAutoDetectLang);
        } else if (fromCode == null) {
            fromCode = "auto";
        }
        // A null target language defaults to "zh-CN".
        String toCode = targetLanguage != null ? targetLanguage : "zh-CN";
        // Replaces that whole template-expression text literally; it is not evaluated, and it only
        // matches when the prompt contains exactly that string.
        base = base.replace("${fromCode === 'auto' ? '自动检测语言' : fromCode}", fromCode);
        base = base.replace("${toCode}", toCode);
        // Both ${toCode} and the shorter {from}/{to} forms are filled, so "Translate {from} to
        // {to}" with "auto" and "en" becomes "Translate <auto-detect label> to en".
        base = base.replace("{from}", fromCode);
        base = base.replace("{to}", toCode);
        return base;
    }
}
