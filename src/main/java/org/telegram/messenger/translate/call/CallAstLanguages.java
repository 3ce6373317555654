/*
 * Holds the table of call-translation languages and decides, for a language pair, whether a
 * session runs in S2S or S2T mode. normalize maps free-form codes onto the table and is applied
 * first by every public lookup. resolveRoute combines isZhOrEn, isInLang8 and the key flag into a
 * RouteResult, and label plus isChineseUi build the localized names used in its error messages.
 * The pseudo-code "zhen" survives normalize and counts as Chinese or English, but it is not a
 * LANG_8 member.
 */
package org.telegram.messenger.translate.call;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;

public abstract class CallAstLanguages {

    public static final class Lang {
        public final String code;
        public final String labelZh;
        public final String labelEn;

        public Lang(String code, String labelZh, String labelEn) {
            this.code = code;
            this.labelZh = labelZh;
            this.labelEn = labelEn;
        }
    }

    public enum AstMode {
        S2S,
        S2T
    }

    /**
     * On failure, error holds a localized message and the other fields carry the fixed defaults
     * S2S, "zh" and "en"; on success, error is null.
     */
    public static final class RouteResult {
        public final boolean ok;
        public final AstMode mode;
        public final String source;
        public final String target;
        public final boolean needsMinimax;
        public final String error;

        /**
         * A null mode, source or target is replaced by S2S, "zh" or "en" respectively.
         */
        public RouteResult(boolean ok, AstMode mode, String source, String target,
                           boolean needsMinimax, String error) {
            this.ok = ok;
            this.mode = mode != null ? mode : AstMode.S2S;
            this.source = source != null ? source : "zh";
            this.target = target != null ? target : "en";
            this.needsMinimax = needsMinimax;
            this.error = error;
        }

        public static RouteResult fail(String message) {
            return new RouteResult(false, AstMode.S2S, "zh", "en", false, message);
        }

        public static RouteResult ok(AstMode mode, String source, String target, boolean needsMinimax) {
            return new RouteResult(true, mode, source, target, needsMinimax, null);
        }
    }

    /**
     * All twenty entries in display order. The first eight match LANG_8_CODES, and index 0 ("zh")
     * is the fallback in label.
     */
    public static final List<Lang> ALL;

    public static final Set<String> LANG_8_CODES = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("zh", "en", "ja", "de", "fr", "es", "pt", "id")));

    /**
     * Built from ALL in the static block; normalize and resolveRoute test membership against it.
     */
    private static final Set<String> CODE_SET;

    static {
        List<Lang> all = new ArrayList<>();
        // LANG_8
        all.add(new Lang("zh", "\u4e2d\u6587", "Chinese"));
        all.add(new Lang("en", "\u82f1\u8bed", "English"));
        all.add(new Lang("ja", "\u65e5\u8bed", "Japanese"));
        all.add(new Lang("de", "\u5fb7\u8bed", "German"));
        all.add(new Lang("fr", "\u6cd5\u8bed", "French"));
        all.add(new Lang("es", "\u897f\u73ed\u7259\u8bed", "Spanish"));
        all.add(new Lang("pt", "\u8461\u8404\u7259\u8bed", "Portuguese"));
        all.add(new Lang("id", "\u5370\u5c3c\u8bed", "Indonesian"));
        // Extended languages (s2t with Minimax only)
        all.add(new Lang("ko", "\u97e9\u8bed", "Korean"));
        all.add(new Lang("ru", "\u4fc4\u8bed", "Russian"));
        all.add(new Lang("it", "\u610f\u5927\u5229\u8bed", "Italian"));
        all.add(new Lang("ar", "\u963f\u62c9\u4f2f\u8bed", "Arabic"));
        all.add(new Lang("tr", "\u571f\u8033\u5176\u8bed", "Turkish"));
        all.add(new Lang("vi", "\u8d8a\u5357\u8bed", "Vietnamese"));
        all.add(new Lang("th", "\u6cf0\u8bed", "Thai"));
        all.add(new Lang("ms", "\u9a6c\u6765\u8bed", "Malay"));
        all.add(new Lang("nl", "\u8377\u5170\u8bed", "Dutch"));
        all.add(new Lang("pl", "\u6ce2\u5170\u8bed", "Polish"));
        all.add(new Lang("ro", "\u7f57\u9a6c\u5c3c\u4e9a\u8bed", "Romanian"));
        all.add(new Lang("cs", "\u6377\u514b\u8bed", "Czech"));
        ALL = Collections.unmodifiableList(all);
        Set<String> codes = new HashSet<>();
        for (Lang lang : all) {
            codes.add(lang.code);
        }
        CODE_SET = Collections.unmodifiableSet(codes);
    }

    /**
     * Lowercasing with Locale.US keeps results independent of the device locale. An exact table
     * code or "zhen" is returned as is; otherwise a two-letter prefix decides, so "en-US" gives
     * "en" and "zh-Hant" gives "zh". Null, blank or unmatched input such as "xx" gives "zh". The
     * exact "zhen" check must come before the "zh" prefix test, or it would collapse to "zh".
     */
    public static String normalize(String code) {
        String lower = code == null ? "" : code.trim().toLowerCase(Locale.US);
        if (lower.isEmpty()) {
            return "zh";
        }
        if (CODE_SET.contains(lower)) {
            return lower;
        }
        if ("zhen".equals(lower)) return "zhen";
        if (lower.startsWith("zh")) return "zh";
        if (lower.startsWith("en")) return "en";
        if (lower.startsWith("ja")) return "ja";
        if (lower.startsWith("de")) return "de";
        if (lower.startsWith("fr")) return "fr";
        if (lower.startsWith("es")) return "es";
        if (lower.startsWith("pt")) return "pt";
        if (lower.startsWith("id")) return "id";
        if (lower.startsWith("ko")) return "ko";
        if (lower.startsWith("ru")) return "ru";
        if (lower.startsWith("it")) return "it";
        if (lower.startsWith("ar")) return "ar";
        if (lower.startsWith("tr")) return "tr";
        if (lower.startsWith("vi")) return "vi";
        if (lower.startsWith("th")) return "th";
        if (lower.startsWith("ms")) return "ms";
        if (lower.startsWith("nl")) return "nl";
        if (lower.startsWith("pl")) return "pl";
        if (lower.startsWith("ro")) return "ro";
        if (lower.startsWith("cs")) return "cs";
        return "zh";
    }

    /**
     * Returns true only when the current locale's short name starts with "zh"; a missing locale or
     * any exception during the lookup counts as not Chinese.
     */
    public static boolean isChineseUi() {
        try {
            LocaleController.LocaleInfo info = LocaleController.getInstance().getCurrentLocaleInfo();
            if (info != null && info.shortName != null) {
                return info.shortName.toLowerCase(Locale.US).startsWith("zh");
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * "zhen" has no table entry and uses its own resource string. Other codes are looked up after
     * normalizing, with the first entry kept as the fallback, and the flag picks the Chinese or
     * English label.
     */
    public static String label(String code, boolean chinese) {
        String normalized = normalize(code);
        if ("zhen".equals(normalized)) {
            return LocaleController.getString(R.string.LingoCallZhEn);
        }
        Lang found = ALL.get(0);
        for (Lang lang : ALL) {
            if (lang.code.equals(normalized)) {
                found = lang;
                break;
            }
        }
        return chinese ? found.labelZh : found.labelEn;
    }

    public static boolean isInLang8(String code) {
        return LANG_8_CODES.contains(normalize(code));
    }

    public static boolean isZhOrEn(String code) {
        String normalized = normalize(code);
        return "zh".equals(normalized) || "en".equals(normalized) || "zhen".equals(normalized);
    }

    /**
     * The checks run in this order: both codes known, at least one side Chinese or English, then
     * both in LANG_8. For example, ("zh", "ja", false) gives S2S without the key, and ("ko", "ja")
     * fails because neither side is zh or en. ("ko", "en", false) fails with a message naming
     * Korean, while ("ko", "en", true) gives S2T with needsMinimax set. Because "zhen" is outside
     * LANG_8, any pair that uses it needs the key.
     */
    public static RouteResult resolveRoute(String srcLang, String dstLang, boolean hasMinimaxKey) {
        String source = normalize(srcLang);
        String target = normalize(dstLang);

        if (!"zhen".equals(source) && !CODE_SET.contains(source)) {
            return RouteResult.fail(LocaleController.formatString(R.string.LingoCallUnsupportedLang, source));
        }
        if (!"zhen".equals(target) && !CODE_SET.contains(target)) {
            return RouteResult.fail(LocaleController.formatString(R.string.LingoCallUnsupportedLang, target));
        }
        if (!isZhOrEn(source) && !isZhOrEn(target)) {
            return RouteResult.fail(LocaleController.getString(R.string.LingoCallNeedZhOrEn));
        }

        if (isInLang8(source) && isInLang8(target)) {
            return RouteResult.ok(AstMode.S2S, source, target, false);
        }

        if (!hasMinimaxKey) {
            boolean chineseUi = isChineseUi();
            List<String> needed = new ArrayList<>();
            if (!isInLang8(source)) {
                needed.add(label(source, chineseUi));
            }
            // Skipping a target equal to the source keeps one language from being listed twice.
            if (!isInLang8(target) && !source.equals(target)) {
                needed.add(label(target, chineseUi));
            }
            // The separator follows the UI language, and the generic extended-languages string is
            // used when nothing was collected.
            String langs = needed.isEmpty()
                    ? LocaleController.getString(R.string.LingoCallExtendedLangs)
                    : join(needed, chineseUi ? "、" : ", ");
            return RouteResult.fail(LocaleController.formatString(R.string.LingoCallNeedS2tMinimax, langs));
        }

        return RouteResult.ok(AstMode.S2T, source, target, true);
    }

    /**
     * Every table code has its own case, so through normalize only "zhen" reaches "auto".
     */
    public static String minimaxLanguageBoost(String code) {
        switch (normalize(code)) {
            case "zh": return "Chinese";
            case "en": return "English";
            case "ja": return "Japanese";
            case "de": return "German";
            case "fr": return "French";
            case "es": return "Spanish";
            case "pt": return "Portuguese";
            case "id": return "Indonesian";
            case "ko": return "Korean";
            case "ru": return "Russian";
            case "it": return "Italian";
            case "ar": return "Arabic";
            case "tr": return "Turkish";
            case "vi": return "Vietnamese";
            case "th": return "Thai";
            case "ms": return "Malay";
            case "nl": return "Dutch";
            case "pl": return "Polish";
            case "ro": return "Romanian";
            case "cs": return "Czech";
            default: return "auto";
        }
    }

    /**
     * Places sep only between items, so a single item comes back unchanged and an empty list gives
     * "".
     */
    private static String join(List<String> parts, String sep) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                sb.append(sep);
            }
            sb.append(parts.get(i));
        }
        return sb.toString();
    }
}
