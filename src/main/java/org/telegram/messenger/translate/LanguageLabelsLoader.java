/*
 * Supplies translation language labels, each a code with Chinese and English names, read once from
 * the language_labels.json asset and kept for the life of the process. getLabels loads lazily with
 * double-checked locking on the volatile cachedLabels. loadLabels puts "auto" first and the other
 * codes after it in JSON iteration order. It falls back to a fixed built-in list when there is no
 * context, when the asset fails to read or parse, or when no entry is a JSON object. labelForCode
 * looks up a code case-insensitively and picks the name that suits the UI language.
 */
package org.telegram.messenger.translate;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.telegram.messenger.ApplicationLoader;

public abstract class LanguageLabelsLoader {
    /**
     * Volatile so the unlocked first check in getLabels sees a fully built list published by
     * another thread; once set it is never cleared.
     */
    private static volatile List cachedLabels;

    public static class LanguageLabel {
        public final String code;
        public final String zh;
        public final String en;

        /**
         * Null names become "" so labelForCode can test isEmpty without null checks; the code is
         * stored as given.
         */
        public LanguageLabel(String code, String zh, String en) {
            this.code = code;
            this.zh = zh == null ? "" : zh;
            this.en = en == null ? "" : en;
        }
    }

    public static List getLabels() {
        if (cachedLabels != null) {
            return cachedLabels;
        }
        synchronized (LanguageLabelsLoader.class) {
            // Second check under the lock keeps two threads that both saw null from loading the
            // asset twice.
            if (cachedLabels == null) {
                cachedLabels = loadLabels(ApplicationLoader.applicationContext);
            }
            return cachedLabels;
        }
    }

    private static List loadLabels(Context context) {
        if (context != null) {
            try {
                InputStream in = context.getAssets().open("language_labels.json");
                String json = HttpUtil.readFully(in);
                JSONObject root = new JSONObject(json);
                // All keys are collected first so "auto" can be placed at index 0 wherever it
                // appears in the file.
                ArrayList codes = new ArrayList();
                Iterator keys = root.keys();
                while (keys.hasNext()) {
                    codes.add(keys.next());
                }
                List labels = new ArrayList();
                if (root.has("auto")) {
                    LanguageLabel label = parseEntry(root, "auto");
                    if (label != null) {
                        labels.add(label);
                    }
                }
                for (Object object : codes) {
                    String code = (String) object;
                    if ("auto".equals(code)) {
                        continue;
                    }
                    LanguageLabel label = parseEntry(root, code);
                    if (label != null) {
                        labels.add(label);
                    }
                }
                // If every entry fails parseEntry, the list is empty and control falls through to
                // the built-in labels rather than caching an empty list.
                if (!labels.isEmpty()) {
                    return labels;
                }
            } catch (Exception ignore) {
            }
        }
        return hardcodedLabels();
    }

    private static LanguageLabel parseEntry(JSONObject root, String code) {
        // A value that is not a JSON object yields null and is skipped by the caller; a missing
        // "zh" or "en" becomes "".
        JSONObject value = root.optJSONObject(code);
        if (value == null) {
            return null;
        }
        return new LanguageLabel(code, value.optString("zh", ""), value.optString("en", ""));
    }

    /**
     * Same shape as the asset result, with "auto" first.
     */
    private static List hardcodedLabels() {
        List labels = new ArrayList();
        labels.add(new LanguageLabel("auto", "自动检测语言", "Auto Detect"));
        labels.add(new LanguageLabel("zh-CN", "中文（简体）", "Chinese Simplified"));
        labels.add(new LanguageLabel("en", "英语", "English"));
        labels.add(new LanguageLabel("ja", "日语", "Japanese"));
        labels.add(new LanguageLabel("ko", "韩语", "Korean"));
        labels.add(new LanguageLabel("ru", "俄语", "Russian"));
        labels.add(new LanguageLabel("es", "西班牙语", "Spanish"));
        labels.add(new LanguageLabel("fr", "法语", "French"));
        labels.add(new LanguageLabel("de", "德语", "German"));
        labels.add(new LanguageLabel("ar", "阿拉伯语", "Arabic"));
        labels.add(new LanguageLabel("pt", "葡萄牙语", "Portuguese"));
        labels.add(new LanguageLabel("th", "泰语", "Thai"));
        labels.add(new LanguageLabel("vi", "越南语", "Vietnamese"));
        labels.add(new LanguageLabel("id", "印尼语", "Indonesian"));
        labels.add(new LanguageLabel("it", "意大利语", "Italian"));
        labels.add(new LanguageLabel("tr", "土耳其语", "Turkish"));
        return labels;
    }

    /**
     * Returns null for a null or blank code, and the code unchanged when no label matches. For a
     * match, englishUi true tries en, then zh, then the code; false tries zh, then en, then the
     * code. With the built-in labels, "EN" matches "en", and englishUi false returns its Chinese
     * name.
     */
    public static String labelForCode(String code, boolean englishUi) {
        if (code == null || code.trim().isEmpty()) {
            return null;
        }
        for (LanguageLabel label : (List<LanguageLabel>) getLabels()) {
            if (label.code.equalsIgnoreCase(code)) {
                if (englishUi) {
                    if (!label.en.isEmpty()) return label.en;
                    if (!label.zh.isEmpty()) return label.zh;
                    return label.code;
                }
                if (!label.zh.isEmpty()) return label.zh;
                if (!label.en.isEmpty()) return label.en;
                return label.code;
            }
        }
        return code;
    }
}
