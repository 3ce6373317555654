/*
 * Picks the payment channel: agent customers never use Google Play, and everyone else uses it
 * unless the UI language is Chinese.
 */
package org.telegram.messenger.translate.membership;

import org.telegram.messenger.LocaleController;

/** Decides whether payment goes through Google Play. */
public abstract class MembershipPaymentMode {
    public static boolean isAgentCustomer(MembershipPrefs prefs) {
        return prefs != null && prefs.isAgentCustomer();
    }

    public static boolean useGooglePlay(MembershipPrefs prefs) {
        if (isAgentCustomer(prefs)) {
            return false;
        }
        return !isChineseUi();
    }

    private static boolean isChineseUi() {
        try {
            LocaleController.LocaleInfo info = LocaleController.getInstance().getCurrentLocaleInfo();
            // A locale whose short name starts with "zh" in any case counts as Chinese; any
            // exception counts as non-Chinese and so selects Google Play.
            return info != null && info.shortName != null
                    && info.shortName.toLowerCase().startsWith("zh");
        } catch (Exception ignored) {
            return false;
        }
    }
}
