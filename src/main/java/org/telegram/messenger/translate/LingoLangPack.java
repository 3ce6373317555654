/*
 * Loads per-language string packs from XML assets under lingo_langpacks and merges them into a
 * locale string map. loadForLocale maps the current LocaleInfo to a pack code through
 * resolvePackCode. It then tries that code, then the part before its first underscore, then "en".
 * loadPack stores each parsed pack by code in the shared CACHE, including an empty map for a
 * missing or unreadable file, so later lookups of that code skip the asset. readAssetXml collects
 * name/text pairs from string elements and undoes a few Android resource escapes.
 */
package org.telegram.messenger.translate;

import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Xml;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.xmlpull.v1.XmlPullParser;

public abstract class LingoLangPack {
    /**
     * Keyed by pack code, with HashMap values that are empty for codes with no usable asset; every
     * access synchronizes on this map. loadPack hands out the cached instances themselves, so a
     * caller that modifies a returned pack changes the cache.
     */
    private static final Map CACHE = new HashMap();

    /**
     * Pack entries overwrite entries in target that have the same key; a null target or an empty
     * pack leaves target untouched.
     */
    public static void mergeInto(HashMap target, LocaleController.LocaleInfo currentLocale) {
        if (target == null) {
            return;
        }
        HashMap pack = loadForLocale(currentLocale);
        if (pack != null && !pack.isEmpty()) {
            target.putAll(pack);
        }
    }

    public static HashMap loadForLocale(LocaleController.LocaleInfo currentLocale) {
        String code = resolvePackCode(currentLocale);
        if (TextUtils.isEmpty(code)) {
            code = "en";
        }
        // Fallback trace: "pt_br" with no pt_br.xml tries "pt", then "en". A code without an
        // underscore skips the middle step.
        HashMap pack = loadPack(code);
        if (pack == null || pack.isEmpty()) {
            String base = code.contains("_") ? code.substring(0, code.indexOf('_')) : code;
            if (!base.equals(code)) {
                pack = loadPack(base);
            }
        }
        if (pack == null || pack.isEmpty()) {
            pack = loadPack("en");
        }
        // loadPack never returns null for a non-empty code, so the result is never null; it is
        // empty only if en.xml is absent as well.
        return pack;
    }

    /**
     * Each field is normalized by safeCode (trimmed, lowercased, hyphens turned into underscores),
     * so "zh-Hant" and "ZH_HANT" compare the same. Traditional Chinese is tested before simplified
     * because both start with "zh": shortName "zh-TW" becomes "zh_tw" and returns "zh_tw", while
     * "zh-hans" returns "zh".
     */
    public static String resolvePackCode(LocaleController.LocaleInfo currentLocale) {
        if (currentLocale == null) {
            return "en";
        }
        String shortName = safeCode(currentLocale.shortName);
        String pluralLang = safeCode(currentLocale.pluralLangCode);
        String baseLang = safeCode(currentLocale.baseLangCode);
        String key = "";
        // Any exception from getKey leaves key empty instead of aborting resolution.
        try {
            key = safeCode(currentLocale.getKey());
        } catch (Throwable ignore) {
        }

        // Fields are joined with spaces so one substring test such as "taiwan" can find the marker
        // in any of the four fields.
        String combined = (shortName + " " + pluralLang + " " + baseLang + " " + key).trim();
        boolean traditional = isTraditionalChinese(shortName)
            || isTraditionalChinese(pluralLang)
            || isTraditionalChinese(baseLang)
            || isTraditionalChinese(key)
            || combined.contains("hant")
            || combined.contains("taiwan")
            || combined.contains("hongkong")
            || combined.contains("cantonese")
            || combined.contains("zh_hk")
            || combined.contains("zh_tw")
            || combined.contains("zh_mo");
        if (traditional) {
            return "zh_tw";
        }

        boolean simplifiedChinese = shortName.startsWith("zh")
            || pluralLang.startsWith("zh")
            || baseLang.startsWith("zh")
            || key.startsWith("zh");
        if (simplifiedChinese) {
            return "zh";
        }

        // For non-Chinese locales pluralLangCode wins over shortName. Legacy codes are remapped:
        // "iw" to "he", "in" to "id", "tl" to "fil", "no" and "nn" to "nb". Regional variants
        // collapse, for example "es_419" to "es" and "en_gb" to "en", except "pt_br", which keeps
        // its own pack. Any other code, such as "fr" or "de_ch", is returned unchanged.
        String code = !TextUtils.isEmpty(pluralLang) ? pluralLang : shortName;
        if (TextUtils.isEmpty(code)) {
            code = "en";
        }
        if (code.startsWith("pt_br") || code.equals("pt_br")) {
            return "pt_br";
        }
        if (code.startsWith("pt")) {
            return "pt";
        }
        if (code.equals("iw") || code.startsWith("he")) {
            return "he";
        }
        if (code.equals("in") || code.startsWith("id")) {
            return "id";
        }
        if (code.equals("fil") || code.equals("tl")) {
            return "fil";
        }
        if (code.equals("no") || code.startsWith("nb") || code.startsWith("nn")) {
            return "nb";
        }
        if (code.startsWith("es")) {
            return "es";
        }
        if (code.startsWith("en")) {
            return "en";
        }
        if (code.contains("_")) {
            return code;
        }
        return code;
    }

    private static String safeCode(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        return value.trim().toLowerCase(Locale.US).replace('-', '_');
    }

    private static boolean isTraditionalChinese(String code) {
        if (TextUtils.isEmpty(code)) {
            return false;
        }
        return code.startsWith("zh_hant")
            || code.startsWith("zh_tw")
            || code.equals("zh_hk")
            || code.equals("zh_mo")
            || code.equals("taiwan")
            || code.equals("hongkong")
            || code.equals("cantonese")
            || code.contains("hant");
    }

    /**
     * A null from readAssetXml is cached as an empty map, so a missing file is remembered and not
     * opened again. The lock is not held during the asset read, so reading does not block lookups
     * of other codes.
     */
    private static HashMap loadPack(String code) {
        if (TextUtils.isEmpty(code)) {
            return null;
        }
        synchronized (CACHE) {
            if (CACHE.containsKey(code)) {
                return (HashMap) CACHE.get(code);
            }
        }
        HashMap pack = readAssetXml(code + ".xml");
        synchronized (CACHE) {
            CACHE.put(code, pack == null ? new HashMap() : pack);
            return (HashMap) CACHE.get(code);
        }
    }

    private static HashMap readAssetXml(String fileName) {
        AssetManager assets = null;
        try {
            if (ApplicationLoader.applicationContext != null) {
                assets = ApplicationLoader.applicationContext.getAssets();
            }
        } catch (Exception ignore) {
            assets = null;
        }
        if (assets == null) {
            return null;
        }
        InputStream stream = null;
        try {
            // Only string elements are collected. Every text event between a string's start and
            // end tags is appended, so text inside nested child tags is kept and the tags
            // themselves are dropped.
            stream = assets.open("lingo_langpacks/" + fileName);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(stream, "UTF-8");
            HashMap map = new HashMap();
            String currentKey = null;
            StringBuilder currentValue = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && "string".equals(parser.getName())) {
                    // A string element without a name attribute is read but never stored.
                    currentKey = parser.getAttributeValue(null, "name");
                    currentValue = new StringBuilder();
                } else if (event == XmlPullParser.TEXT && currentValue != null) {
                    currentValue.append(parser.getText());
                } else if (event == XmlPullParser.END_TAG && "string".equals(parser.getName())) {
                    if (currentKey != null && currentValue != null) {
                        map.put(currentKey, unescapeAndroid(currentValue.toString()));
                    }
                    currentKey = null;
                    currentValue = null;
                }
                event = parser.next();
            }
            return map;
        } catch (Exception e) {
            // A missing file is an expected case and is not logged. Other failures, such as
            // malformed XML, are logged, and the whole pack is discarded.
            if (!(e instanceof FileNotFoundException)) {
                FileLog.e(e);
            }
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Handles only these five escapes, applied in this order; any other backslash sequence stays
     * as written. Example: Don\'t\nstop becomes "Don't", a real newline, then "stop".
     */
    private static String unescapeAndroid(String value) {
        if (value == null) {
            return "";
        }
        return value
            .replace("\\'", "'")
            .replace("\\\"", "\"")
            .replace("\\n", "\n")
            .replace("\\@", "@")
            .replace("\\u0020", " ");
    }
}
