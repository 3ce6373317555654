/*
 * Separates leading @mentions from message text so only the body is translated, then puts them
 * back. splitLeadingMentions yields the prefix and body, reattach joins the prefix to the
 * translated body, and stripMentions removes mentions anywhere in the text.
 */
package org.telegram.messenger.translate;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class MentionTranslationHelper {
    private static final Pattern LEADING_MENTIONS = Pattern.compile("^(?:@[\\p{L}\\p{N}_]+\\s*)+");
    private static final Pattern AT_TOKEN = Pattern.compile("@[\\p{L}\\p{N}_]+");

    public static final class Split {
        public final String prefix;
        public final String body;

        public Split(String prefix, String body) {
            this.prefix = prefix == null ? "" : prefix;
            this.body = body == null ? "" : body;
        }

        public boolean hasPrefix() {
            return !TextUtils.isEmpty(prefix);
        }
    }

    public static Split splitLeadingMentions(String text) {
        if (TextUtils.isEmpty(text)) {
            return new Split("", "");
        }
        Matcher matcher = LEADING_MENTIONS.matcher(text);
        if (!matcher.find()) {
            return new Split("", text);
        }
        String prefix = matcher.group();
        String body = text.substring(matcher.end());
        return new Split(prefix, body);
    }

    public static String stripMentions(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        String cleaned = AT_TOKEN.matcher(text).replaceAll(" ");
        return cleaned.replaceAll("\\s+", " ").trim();
    }

    public static String reattach(String prefix, String translatedBody) {
        String head = prefix == null ? "" : prefix;
        String body = translatedBody == null ? "" : translatedBody.trim();
        if (head.isEmpty()) {
            return body;
        }
        if (body.isEmpty()) {
            return head.trim();
        }
        if (head.endsWith(" ") || head.endsWith("\n")) {
            return head + body;
        }
        return head + " " + body;
    }
}
