/*
 * Maps a phone number to a CountryInfo holding country and language names in Chinese and English,
 * a currency, a time zone id and a language code, and formats a "country · language · time"
 * subtitle from it. The table comes from a bundled JSON asset keyed by dialing prefix.
 * ensureLoaded loads it once, lazily, together with a hard-coded set of Canadian area codes, and
 * both public lookups call ensureLoaded first. A lookup reduces the phone to "+digits", handles +1
 * and +7 numbers specially, and otherwise takes the longest matching prefix of up to six
 * characters. The maps are written only during that first synchronized load and are only read
 * after it.
 */
package org.telegram.messenger.translate;

import android.content.Context;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;
import org.telegram.messenger.ApplicationLoader;

/**
 * Resolves contact locale (country / language / currency) from phone using
 * the bundled area_code_to_country.json asset.
 */
public abstract class ContactLocaleResolver {

    /**
     * Immutable value: null names and currency become "", a null time zone becomes "UTC" and a
     * null language code becomes "en", so readers never see null fields.
     */
    public static final class CountryInfo {
        public final String countryZh;
        public final String countryEn;
        public final String languageZh;
        public final String languageEn;
        public final String currency;
        public final String timeZone;
        public final String languageCode;

        public CountryInfo(String countryZh, String countryEn, String languageZh, String languageEn,
                           String currency, String timeZone, String languageCode) {
            this.countryZh = safe(countryZh);
            this.countryEn = safe(countryEn);
            this.languageZh = safe(languageZh);
            this.languageEn = safe(languageEn);
            this.currency = safe(currency);
            this.timeZone = timeZone == null ? "UTC" : timeZone;
            this.languageCode = languageCode == null ? "en" : languageCode;
        }

        /**
         * true selects the English name and false the Chinese one; the same holds for
         * languageDisplay.
         */
        public String countryDisplay(boolean english) {
            return english ? countryEn : countryZh;
        }

        public String languageDisplay(boolean english) {
            return english ? languageEn : languageZh;
        }
    }

    /**
     * Lookups use substrings of a "+digits" string, so only JSON keys written in that same form,
     * with the leading "+", can ever match.
     */
    private static final Map<String, CountryInfo> areaCodeMap = new HashMap<>();
    /**
     * Three-digit area codes that follow "+1", each mapped to the Canada entry.
     */
    private static final Map<String, CountryInfo> nanpAreaMap = new HashMap<>();
    /**
     * Volatile so that the unsynchronized first check sees the maps only after they have been
     * fully filled inside the lock.
     */
    private static volatile boolean loaded;

    /**
     * Built-in fallbacks: usaInfo covers every +1 number whose area code is not Canadian, and
     * kazakhInfo covers +7 numbers followed by 6 or 7.
     */
    private static final CountryInfo usaInfo = countryEntry(
            "美国", "United States", "英语", "English", "USD", "America/New_York", "en");
    private static final CountryInfo canadaInfo = countryEntry(
            "加拿大", "Canada", "英语、法语", "English/French", "CAD", "America/Toronto", "en");
    private static final CountryInfo kazakhInfo = countryEntry(
            "哈萨克斯坦", "Kazakhstan", "哈萨克语俄语", "Kazakh/Russian", "KZT", "Asia/Almaty", "kk");

    /**
     * Double-checked locking; the second check stops a caller that waited on the lock from loading
     * again. loaded is set even when the context is null or the asset fails to parse, so no later
     * call retries and the prefix table stays empty for the life of the process.
     */
    public static void ensureLoaded(Context context) {
        if (loaded) {
            return;
        }
        synchronized (ContactLocaleResolver.class) {
            if (loaded) {
                return;
            }
            Context app = context != null ? context.getApplicationContext() : ApplicationLoader.applicationContext;
            loadAreaCodes(app);
            registerCanadaAreaCodes();
            loaded = true;
        }
    }

    /**
     * Returns null for an empty or digitless phone, or when no prefix matches.
     */
    public static CountryInfo resolveCountryInfoFromPhone(Context context, String phone) {
        ensureLoaded(context);
        String normalized = normalizePhone(phone);
        if (normalized == null) {
            return null;
        }
        return resolveInfo(normalized);
    }

    /**
     * Subtitle line: country · language · local time (bullet-separated).
     */
    public static String formatLocaleSubtitle(Context context, String phone, boolean english, String languageCode) {
        ensureLoaded(context);
        CountryInfo info = resolveCountryInfoFromPhone(context, phone);
        // An explicit language code takes priority over the country's own language name.
        String language = resolveLanguageDisplay(english, info, languageCode);
        String time = info != null ? formatTimeInZone(info.timeZone) : null;
        // Without a country entry the time is always null, so an unknown number with code "ja"
        // yields just the label for "ja", and null when no label exists.
        if (info == null) {
            if (TextUtils.isEmpty(language)) {
                return null;
            }
            return time != null ? language + " · " + time : language;
        }
        // For example, "Japan · Japanese · 14:05"; any empty part is left out together with its
        // separator.
        return buildLocaleLine(info.countryDisplay(english), language, time);
    }

    private static String resolveLanguageDisplay(boolean english, CountryInfo info, String languageCode) {
        // Empty or "auto" skips the label lookup; an empty label also falls back to the country's
        // language name, and an empty name becomes null.
        if (!TextUtils.isEmpty(languageCode) && !"auto".equalsIgnoreCase(languageCode.trim())) {
            String label = LanguageLabelsLoader.labelForCode(languageCode.trim(), english);
            if (!TextUtils.isEmpty(label)) {
                return label;
            }
        }
        if (info == null) {
            return null;
        }
        String display = info.languageDisplay(english);
        return TextUtils.isEmpty(display) ? null : display;
    }

    /**
     * Formats the current time as 24-hour HH:mm in the given zone; TimeZone.getTimeZone returns
     * GMT for an id it doesn't recognize, so an unknown id shows GMT time rather than null.
     */
    private static String formatTimeInZone(String timeZoneId) {
        try {
            DateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone(timeZoneId));
            return sdf.format(new Date());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null when all three parts are empty, so callers never get an empty subtitle.
     */
    private static String buildLocaleLine(String country, String language, String time) {
        StringBuilder sb = new StringBuilder();
        appendPart(sb, country);
        appendPart(sb, language);
        appendPart(sb, time);
        return sb.length() > 0 ? sb.toString() : null;
    }

    /**
     * The separator is added only between non-empty parts, so the line never starts with a bullet
     * or doubles one.
     */
    private static void appendPart(StringBuilder sb, String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        if (sb.length() > 0) {
            sb.append(" · ");
        }
        sb.append(value);
    }

    /**
     * Keeps only ASCII digits and drops the "+", spaces, dashes and brackets: "+44 (20) 79"
     * becomes "+442079". A phone with no digits gives null.
     */
    private static String normalizePhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return null;
        }
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < phone.length(); i++) {
            char c = phone.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
            }
        }
        if (digits.length() == 0) {
            return null;
        }
        return "+" + digits;
    }

    private static CountryInfo resolveInfo(String normalized) {
        if (normalized.length() < 2) {
            return null;
        }
        // "+14165550000" looks up "416", finds it in the Canada map and returns canadaInfo.
        // "+12125550000" misses and returns usaInfo, and so does a "+1" number with fewer than
        // three further digits; the prefix table is never consulted for +1.
        if (normalized.startsWith("+1")) {
            String nanp = normalized.substring(2);
            if (nanp.length() >= 3) {
                CountryInfo hit = nanpAreaMap.get(nanp.substring(0, 3));
                if (hit != null) {
                    return hit;
                }
            }
            return usaInfo;
        }
        // Only "+7" followed by 7 or 6 is Kazakhstan; any other +7 number goes on to the prefix
        // table.
        if (normalized.startsWith("+7")) {
            String rest = normalized.substring(2);
            if (rest.startsWith("7") || rest.startsWith("6")) {
                return kazakhInfo;
            }
        }
        // Longest prefix first, counting the "+": "+442079" tries "+44207", "+4420", "+442" and
        // "+44" and stops at the first hit; "+" on its own is never tried.
        int maxLen = Math.min(normalized.length(), 6);
        for (int len = maxLen; len >= 2; len--) {
            CountryInfo hit = areaCodeMap.get(normalized.substring(0, len));
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

    /**
     * Each entry's "language" value holds a country part and a language part, each shaped like
     * "Chinese(English)". "A(B)-C(D)" gives countryZh "A", countryEn "B", languageZh "C" and
     * languageEn "D". A missing currency becomes "", a missing timeZone "UTC" and a missing id
     * "en". An exception ends the loop but keeps the entries already stored.
     */
    private static void loadAreaCodes(Context context) {
        if (context == null) {
            return;
        }
        try {
            String json = HttpUtil.readFully(
                    context.getAssets().open("area_code_to_country.json"));
            JSONObject root = new JSONObject(json);
            Iterator<String> keys = root.keys();
            while (keys.hasNext()) {
                String prefix = keys.next();
                JSONObject o = root.optJSONObject(prefix);
                // Values that are not JSON objects are skipped.
                if (o == null) {
                    continue;
                }
                String langRaw = o.optString("language", "");
                // The limit of 2 splits only at the first dash, so "A-B-C" gives country "A" and
                // language "B-C".
                String[] langParts = langRaw.split("-", 2);
                String countryPart = langParts.length > 0 ? langParts[0].trim() : "";
                String langPart = langParts.length > 1 ? langParts[1].trim() : "";
                String[] cSplit = countryPart.split("\\(", 2);
                String[] lSplit = langPart.split("\\(", 2);
                String countryZh = cSplit.length > 0 ? cSplit[0].trim() : "";
                String countryEn = cSplit.length > 1 ? stripParen(cSplit[1]) : "";
                String languageZh = lSplit.length > 0 ? lSplit[0].trim() : "";
                String languageEn = lSplit.length > 1 ? stripParen(lSplit[1]) : "";
                CountryInfo info = new CountryInfo(countryZh, countryEn, languageZh, languageEn,
                        o.optString("currency", ""),
                        o.optString("timeZone", "UTC"),
                        o.optString("id", "en"));
                areaCodeMap.put(prefix, info);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The opening bracket was already consumed by the split, so only one trailing ")" is removed:
     * "English)" becomes "English".
     */
    private static String stripParen(String s) {
        if (s == null) {
            return "";
        }
        s = s.trim();
        if (s.endsWith(")")) {
            return s.substring(0, s.length() - 1).trim();
        }
        return s;
    }

    /**
     * These codes are registered whether or not the asset loaded, and because +1 numbers never
     * reach the prefix table they always decide between Canada and the United States.
     */
    private static void registerCanadaAreaCodes() {
        String[] codes = {
                "204", "226", "236", "249", "250", "257", "263", "273", "289",
                "306", "343", "354", "365", "367", "368", "382", "403", "416",
                "418", "428", "431", "437", "438", "450", "468", "474", "506",
                "514", "519", "548", "579", "581", "584", "587", "604", "613",
                "639", "647", "672", "683", "705", "709", "742", "753", "778",
                "780", "782", "807", "819", "825", "867", "873", "879", "902",
                "905", "942"
        };
        for (String code : codes) {
            nanpAreaMap.put(code, canadaInfo);
        }
    }

    private static CountryInfo countryEntry(String countryZh, String countryEn,
                                            String languageZh, String languageEn,
                                            String currency, String timeZone, String languageCode) {
        return new CountryInfo(countryZh, countryEn, languageZh, languageEn, currency, timeZone, languageCode);
    }

    private static String safe(String s) {
        return s == null ? "" : s;
    }
}
