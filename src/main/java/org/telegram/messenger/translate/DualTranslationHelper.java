/*
 * Builds the two-line message text for dual translation mode: the original, a newline, then the
 * translation colored and sized from the translation prefs. If either side is empty, the other is
 * returned unstyled.
 */
package org.telegram.messenger.translate;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import org.telegram.messenger.AndroidUtilities;

/**
 * Dual-line translation: original then translated line.
 */
public abstract class DualTranslationHelper {

    public static CharSequence buildDualText(CharSequence original, CharSequence translated) {
        if (TextUtils.isEmpty(translated)) {
            return original;
        }
        if (TextUtils.isEmpty(original)) {
            return translated;
        }

        TranslationPrefs prefs = TranslationPrefs.getInstance();
        // Used when the stored color string can't be parsed by Color.parseColor.
        int color = 0xFF0A84FF;
        try {
            color = Color.parseColor(prefs.getTranslationTextColor());
        } catch (Exception ignored) {
        }
        int sizeSp = prefs.getTranslationTextFontSize();

        boolean originalRtl = AndroidUtilities.isRTL(original);

        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(original);
        builder.append("\n");
        // The spans start after the newline, so they cover the direction mark and the translation
        // but never the original text.
        int start = builder.length();
        // A right-to-left or left-to-right mark that matches the original's direction, so the
        // second line lays out in the same direction even when the translation starts with neutral
        // characters.
        builder.append(originalRtl ? '\u200F' : '\u200E');
        builder.append(translated);
        int end = builder.length();
        builder.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Zero or a negative size keeps the inherited text size; a positive value goes through dp,
        // and the false flag tells the span the value is already in pixels.
        if (sizeSp > 0) {
            builder.setSpan(new AbsoluteSizeSpan(AndroidUtilities.dp(sizeSp), false), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    public static boolean shouldUseDualMode() {
        return TranslationPrefs.getInstance().isDualTranslationMode();
    }
}
