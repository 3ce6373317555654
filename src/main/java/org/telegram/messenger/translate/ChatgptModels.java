/*
 * Lists the selectable model ids for the translation engine and maps any saved value onto one of
 * them, with gpt-5.6-luna as the default. OPTIONS is immutable, and optionArray gives callers an
 * array copy of it.
 */
package org.telegram.messenger.translate;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * ChatGPT 翻译模型选项。
 */
public abstract class ChatgptModels {

    /**
     * The order here is the order optionArray returns; the list is unmodifiable, so add or remove
     * throws UnsupportedOperationException.
     */
    public static final List<String> OPTIONS = Collections.unmodifiableList(Arrays.asList(
            "gpt-5.6",
            "gpt-5.6-sol",
            "gpt-5.6-terra",
            "gpt-5.6-luna",
            "gpt-5.5",
            "gpt-5.4",
            "gpt-5.4-mini",
            "gpt-5.4-nano",
            "gpt-5.4-pro",
            "gpt-5.3-codex",
            "gpt-5.2",
            "gpt-5.1",
            "gpt-5-chat-latest",
            "gpt-5",
            "gpt-5-mini",
            "gpt-5-nano",
            "gpt-4.1-mini",
            "gpt-4.1",
            "gpt-4.1-nano"
    ));

    private static final Pattern LUNA_ALIAS = Pattern.compile(
            "gpt-?5\\.6\\s*luna",
            Pattern.CASE_INSENSITIVE
    );

    /** Normalize saved model id; empty or unknown → default gpt-5.6-luna. */
    public static String normalize(String model) {
        if (model == null) {
            return "gpt-5.6-luna";
        }
        String trimmed = model.trim();
        if (trimmed.isEmpty()) {
            return "gpt-5.6-luna";
        }
        // The match is exact and case-sensitive after trimming: " gpt-5 " returns "gpt-5", while
        // "GPT-5" is not listed and ends at the default.
        if (OPTIONS.contains(trimmed)) {
            return trimmed;
        }
        if (LUNA_ALIAS.matcher(trimmed).find()
                || "GPT-5.6 Luna".equalsIgnoreCase(trimmed)) {
            return "gpt-5.6-luna";
        }
        return "gpt-5.6-luna";
    }

    /**
     * Returns a new array on each call, so changing it never affects OPTIONS.
     */
    public static String[] optionArray() {
        return OPTIONS.toArray(new String[0]);
    }
}
