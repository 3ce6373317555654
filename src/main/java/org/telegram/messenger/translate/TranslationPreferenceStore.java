/*
 * Keeps each contact's translation language and engine inside one JSON object, stored as a single
 * string in a private SharedPreferences file. The key for each entry is the trimmed contact id.
 * Every read parses that string afresh, and every save reads it, replaces one entry and writes it
 * back. A missing entry, a blank id or any parse failure yields Preference.defaults, meaning
 * "auto" and AUTO.
 */
package org.telegram.messenger.translate;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.telegram.messenger.ApplicationLoader;

public class TranslationPreferenceStore {

    private static final String PREF_NAME = "translation_contact_prefs";
    private static final String KEY = "translation_contact_prefs";

    private final SharedPreferences prefs;
    private static volatile TranslationPreferenceStore instance;

    /**
     * Double-checked locking on the volatile field creates one shared store.
     * ApplicationLoader.applicationContext must already be set on the first call.
     */
    public static TranslationPreferenceStore getInstance() {
        if (instance == null) {
            synchronized (TranslationPreferenceStore.class) {
                if (instance == null) {
                    instance = new TranslationPreferenceStore(ApplicationLoader.applicationContext);
                }
            }
        }
        return instance;
    }

    /**
     * Uses the application context, so the store does not keep a reference to the Context passed
     * in.
     */
    public TranslationPreferenceStore(Context context) {
        this.prefs = context.getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The id is turned into its decimal string, so the long and String overloads share entries.
     * For example 42 and " 42 " both reach key "42".
     */
    public Preference getPreference(long contactId) {
        return getPreference(String.valueOf(contactId));
    }

    public Preference getPreference(String contactId) {
        String key = buildKey(contactId);
        if (key.isEmpty()) {
            return Preference.defaults();
        }
        try {
            // "{}" stands for nothing saved yet. Any JSON error falls back to defaults instead of
            // propagating.
            String raw = prefs.getString(KEY, "{}");
            JSONObject container = new JSONObject(raw);
            JSONObject item = container.optJSONObject(key);
            if (item == null) {
                return Preference.defaults();
            }
            // Absent fields read as "auto", and parseContactEngine converts the stored engine
            // string.
            return new Preference(
                    item.optString("language", "auto"),
                    TranslationEngine.parseContactEngine(item.optString("engine", "auto")));
        } catch (Exception ignore) {
            return Preference.defaults();
        }
    }

    public void savePreference(long contactId, String language, TranslationEngine engine) {
        savePreference(String.valueOf(contactId), language, engine);
    }

    public void savePreference(String contactId, String language, TranslationEngine engine) {
        String key = buildKey(contactId);
        if (key.isEmpty()) {
            return;
        }
        try {
            // The whole container is rewritten, and this contact's entry is replaced wholesale.
            // Blank language is stored as "auto" and a null engine as AUTO's preferenceValue.
            // apply writes asynchronously, and any exception discards the save silently.
            String raw = prefs.getString(KEY, "{}");
            JSONObject container = new JSONObject(raw);
            JSONObject item = new JSONObject();
            item.put("language", language == null || language.trim().isEmpty() ? "auto" : language);
            item.put("engine", (engine == null ? TranslationEngine.AUTO : engine).preferenceValue);
            container.put(key, item);
            prefs.edit().putString(KEY, container.toString()).apply();
        } catch (Exception ignore) {
        }
    }

    /**
     * Returns an empty string for null or blank ids, which both callers treat as "skip".
     */
    private String buildKey(String contactId) {
        if (contactId == null) {
            return "";
        }
        String normalized = contactId.trim();
        return normalized.isEmpty() ? "" : normalized;
    }

    /**
     * Immutable pair read from the store; the constructor turns null language or engine into
     * "auto" and AUTO.
     */
    public static class Preference {
        public final String language;
        public final TranslationEngine engine;

        public Preference(String language, TranslationEngine engine) {
            this.language = language == null ? "auto" : language;
            this.engine = engine == null ? TranslationEngine.AUTO : engine;
        }

        public static Preference defaults() {
            return new Preference("auto", TranslationEngine.AUTO);
        }
    }
}
