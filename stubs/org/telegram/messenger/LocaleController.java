// Plain stand-in for the host app's LocaleController: app string resources, overridden by the
// language map that the project's LingoLangPack fills for the current locale.
package org.telegram.messenger;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;

import org.telegram.messenger.translate.LingoLangPack;

public class LocaleController {

    public static class LocaleInfo {
        /** Language code, with the region for Chinese and Portuguese: "en", "zh_cn", "zh_tw", "pt_br". */
        public String shortName;
        public String pluralLangCode;
        /** The bare language code, e.g. "zh". */
        public String baseLangCode;

        public String getKey() {
            return shortName;
        }
    }

    private static volatile LocaleController instance;

    private volatile HashMap<String, String> localeValues = new HashMap<>();
    private volatile Locale loadedLocale;
    private volatile LocaleInfo currentLocaleInfo;

    public static LocaleController getInstance() {
        LocaleController local = instance;
        if (local == null) {
            synchronized (LocaleController.class) {
                local = instance;
                if (local == null) {
                    instance = local = new LocaleController();
                }
            }
        }
        return local;
    }

    public LocaleInfo getCurrentLocaleInfo() {
        ensureLoaded();
        return currentLocaleInfo;
    }

    /**
     * Loads the language of Locale.getDefault() on first use and again whenever it has changed.
     * The map is only marked loaded once the app context exists (the pack reader needs it).
     */
    private void ensureLoaded() {
        Locale locale = Locale.getDefault();
        if (locale.equals(loadedLocale)) {
            return;
        }
        synchronized (this) {
            if (locale.equals(loadedLocale)) {
                return;
            }
            LocaleInfo info = createLocaleInfo(locale);
            currentLocaleInfo = info;
            if (ApplicationLoader.applicationContext == null) {
                return;
            }
            HashMap<String, String> values = new HashMap<>();
            try {
                LingoLangPack.mergeInto(values, info);
            } catch (Throwable e) {
                FileLog.e(e);
            }
            localeValues = values;
            loadedLocale = locale;
        }
    }

    private static LocaleInfo createLocaleInfo(Locale locale) {
        String language = locale.getLanguage().toLowerCase(Locale.US);
        String country = locale.getCountry().toLowerCase(Locale.US);
        String script = locale.getScript().toLowerCase(Locale.US);
        String shortName = language;
        if ("zh".equals(language)) {
            if ("hant".equals(script) && !"tw".equals(country) && !"hk".equals(country) && !"mo".equals(country)) {
                shortName = "zh_hant";
            } else if (!TextUtils.isEmpty(country)) {
                shortName = "zh_" + country;
            }
        } else if ("pt".equals(language) && !TextUtils.isEmpty(country)) {
            shortName = "pt_" + country;
        }
        if (TextUtils.isEmpty(shortName)) {
            shortName = "en";
            language = "en";
        }
        LocaleInfo info = new LocaleInfo();
        info.shortName = shortName;
        info.pluralLangCode = shortName;
        info.baseLangCode = language;
        return info;
    }

    public static String getString(int res) {
        return getInstance().getStringInternal(res);
    }

    private String getStringInternal(int res) {
        Context context = ApplicationLoader.applicationContext;
        if (context == null) {
            return "";
        }
        ensureLoaded();
        String key;
        try {
            key = context.getResources().getResourceEntryName(res);
        } catch (Exception e) {
            return "";
        }
        String value = localeValues.get(key);
        if (value != null) {
            return value;
        }
        try {
            return context.getString(res);
        } catch (Exception e) {
            return key;
        }
    }

    public static String formatString(int res, Object... args) {
        return format(getString(res), args);
    }

    /** Reads key + "_one" for a count of 1, otherwise key + "_other". */
    public static String formatPluralString(String key, int count, Object... args) {
        // Only the _one and _other forms are read here, while the host app's LocaleController
        // picks a form by per-language plural rules.
        return format(getInstance().getPluralString(key + (count == 1 ? "_one" : "_other")), args);
    }

    private String getPluralString(String name) {
        Context context = ApplicationLoader.applicationContext;
        if (context == null) {
            return name;
        }
        ensureLoaded();
        String value = localeValues.get(name);
        if (value != null) {
            return value;
        }
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        if (id == 0) {
            return name;
        }
        return context.getString(id);
    }

    private static String format(String value, Object... args) {
        try {
            return String.format(value, args);
        } catch (Exception e) {
            FileLog.e(e);
            return value;
        }
    }
}
