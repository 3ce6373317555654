/*
 * Builds the one-line hint shown in the message composer for outgoing translation. The hint is a
 * login message or a feature-off message when translation can't run, and a same-language message
 * when source and target share a base language. Otherwise it is the engine label followed by
 * "source→target" language labels. buildHintForDialog reads the per-chat preference and resolves
 * the engine and the target language before it delegates to buildHint. resolveOutgoingTargetLang
 * takes an explicit language first, then one derived from the chat user's phone through
 * ContactLocaleResolver, then "en".
 */
package org.telegram.messenger.translate;

import android.text.TextUtils;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.translate.membership.MembershipPrefs;
import org.telegram.tgnet.TLRPC;

/**
 * Outgoing translate line used as composer input hint.
 */
public abstract class ComposerHintHelper {

    /**
     * The checks run in a fixed order: subscription first, then the inline-translate switch, so a
     * user without a subscription sees the login hint even when translation is off. Passing 0 as
     * the dialog id means a target of "auto" or empty always becomes "en" here, because the phone
     * lookup needs a dialog; buildHintForDialog does that lookup before calling.
     */
    public static String buildHint(TranslationPrefs prefs, String targetLang, TranslationEngine engine) {
        if (prefs == null) {
            prefs = TranslationPrefs.getInstance();
        }
        MembershipPrefs membership = MembershipPrefs.getInstance();
        if (!membership.hasValidSubscription()) {
            return LocaleController.getString(R.string.LingoLoginToUseTranslateShort);
        }
        if (!prefs.isInlineTranslateEnabled()) {
            return LocaleController.getString(R.string.LingoInlineTranslateOff);
        }

        // An explicit engine wins unless it is null or AUTO, in which case the global preference
        // decides; resolveAllowedEngine may then substitute a different engine.
        TranslationEngine eng = engine != null ? engine : TranslationEngine.fromPreference(prefs.getGlobalTranslationEngine());
        if (eng == TranslationEngine.AUTO) {
            eng = TranslationEngine.fromPreference(prefs.getGlobalTranslationEngine());
        }
        eng = TranslationLanguageHelper.resolveAllowedEngine(eng);

        // Language labels are in English unless the UI locale is Chinese.
        boolean english = !isChineseUi();
        String src = prefs.getUserLanguage();
        String tgt = resolveOutgoingTargetLang(0, targetLang);
        String srcLabel = shortenLangLabel(LanguageLabelsLoader.labelForCode(src, english));
        // An empty label falls back to the raw code, so an unknown code such as "xx" is shown as
        // "xx".
        if (srcLabel == null || srcLabel.isEmpty()) {
            srcLabel = src;
        }
        String tgtLabel = shortenLangLabel(LanguageLabelsLoader.labelForCode(tgt, english));
        if (tgtLabel == null || tgtLabel.isEmpty()) {
            tgtLabel = tgt;
        }

        // For example, source "zh-CN" and target "zh-TW" both normalize to "zh", so the
        // same-language hint is returned and no engine is shown.
        if (isSameLanguageFamily(src, tgt)) {
            return LocaleController.formatString(R.string.LingoSameLanguageSend, tgtLabel);
        }

        // For example, an engine label "Alpha - fast" with labels "English" and "Japanese" gives
        // "Alpha English→Japanese".
        String engLabel = shortenEngineLabel(TranslationEngineUi.label(eng));
        return engLabel + " " + srcLabel + "\u2192" + tgtLabel;
    }

    /**
     * True only when the current locale's short name starts with "zh" in any case; a missing
     * locale or any exception counts as non-Chinese.
     */
    private static boolean isChineseUi() {
        try {
            LocaleController.LocaleInfo li = LocaleController.getInstance().getCurrentLocaleInfo();
            return li != null && li.shortName != null && li.shortName.toLowerCase().startsWith("zh");
        } catch (Exception e) {
            return false;
        }
    }

    public static String buildHintForDialog(long dialogId) {
        TranslationPrefs prefs = TranslationPrefs.getInstance();
        TranslationPreferenceStore store = TranslationPreferenceStore.getInstance();
        TranslationPreferenceStore.Preference pref = store.getPreference(dialogId);
        // With no stored preference the target is "auto", so the recipient's phone decides the
        // language.
        String target = pref != null ? pref.language : "auto";
        TranslationEngine engine = pref != null && pref.engine != null ? pref.engine : TranslationEngine.AUTO;
        if (engine == TranslationEngine.AUTO) {
            engine = TranslationEngine.fromPreference(prefs.getGlobalTranslationEngine());
        }
        // Resolved here with the real dialog id so the phone lookup can run; buildHint then
        // receives an explicit code and only trims it.
        String resolved = resolveOutgoingTargetLang(dialogId, target);
        return buildHint(prefs, resolved, engine);
    }

    /**
     * Recipient locale for outgoing hints: explicit language, else phone country, else English.
     */
    public static String resolveOutgoingTargetLang(long dialogId, String explicitTarget) {
        // "auto" in any case, and with surrounding spaces, counts as unset; an explicit value is
        // trimmed, so " ja " becomes "ja".
        if (!TextUtils.isEmpty(explicitTarget) && !"auto".equalsIgnoreCase(explicitTarget.trim())) {
            return explicitTarget.trim();
        }
        // The dialog id is looked up as a user; a missing user, an empty phone or a country
        // without a language code all fall through to "en".
        if (dialogId != 0) {
            try {
                TLRPC.User user = MessagesController.getInstance(UserConfig.selectedAccount).getUser(dialogId);
                if (user != null && !TextUtils.isEmpty(user.phone)) {
                    ContactLocaleResolver.CountryInfo info = ContactLocaleResolver.resolveCountryInfoFromPhone(
                            ApplicationLoader.applicationContext, user.phone);
                    if (info != null && !TextUtils.isEmpty(info.languageCode)) {
                        return info.languageCode;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return "en";
    }

    /**
     * Returns false when either side is empty, null or "auto", so an unknown language never counts
     * as the same family.
     */
    public static boolean isSameLanguageFamily(String srcLang, String tgtLang) {
        String src = normalizeFamily(srcLang);
        String tgt = normalizeFamily(tgtLang);
        if (src.isEmpty() || tgt.isEmpty()) {
            return false;
        }
        return src.equals(tgt);
    }

    /**
     * Keeps the part before the first dash, lowercased: "pt-BR" gives "pt" and "EN" gives "en";
     * every tag starting with "zh" collapses to "zh". Underscores are not split, so "pt_BR" stays
     * "pt_br".
     */
    private static String normalizeFamily(String lang) {
        if (lang == null || lang.trim().isEmpty() || "auto".equalsIgnoreCase(lang)) {
            return "";
        }
        String base = lang.trim().toLowerCase();
        if (base.startsWith("zh")) {
            return "zh";
        }
        int dash = base.indexOf('-');
        if (dash > 0) {
            return base.substring(0, dash);
        }
        return base;
    }

    /**
     * Keeps the text before the first dash when the dash is not the first character and that head
     * is not blank: "Alpha - Pro" gives "Alpha", while "-x" stays "-x".
     */
    private static String shortenEngineLabel(String label) {
        if (label == null) {
            return "";
        }
        String t = label.trim();
        if (t.isEmpty()) {
            return t;
        }
        int dash = t.indexOf('-');
        if (dash > 0) {
            String head = t.substring(0, dash).trim();
            if (!head.isEmpty()) {
                return head;
            }
        }
        return t;
    }

    /** Short composer labels: drop parenthesized hints. */
    private static String shortenLangLabel(String label) {
        if (label == null) {
            return "";
        }
        String t = label.trim();
        if (t.isEmpty()) {
            return t;
        }
        // One exact label is replaced by its alternate wording before the parentheses are
        // stripped.
        if ("英文".equals(t)) {
            t = "英语";
        }
        // Removes parenthesized parts in ASCII or full-width brackets together with the spaces
        // around them, so "Chinese (Simplified)" becomes "Chinese"; if nothing is left, as with
        // "(x)", the trimmed original label is returned.
        t = t.replaceAll("\\s*[（(][^）)]*[）)]\\s*", "").trim();
        return t.isEmpty() ? label.trim() : t;
    }
}
