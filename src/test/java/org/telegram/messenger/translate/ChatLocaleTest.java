/*
 * Checks chat-locale behaviour under Robolectric against the shipped assets. It covers the
 * composer hint that names the source and target languages for a dialog, and the country, language
 * and local-time subtitle derived from a phone number. It also checks language-pack lookup by the
 * default locale and the one-time seeding of the user's target language at launch. Tests switch
 * Locale.getDefault() and write to singletons such as TranslationPrefs and MessagesController, so
 * the default locale is put back after each test.
 */
package org.telegram.messenger.translate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.translate.membership.MembershipPrefs;
import org.telegram.testing.Screens;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.TranslationSettingsActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Composer hint, contact locale line, language pack and language seeding, against the shipped assets. */
@RunWith(RobolectricTestRunner.class)
public class ChatLocaleTest {

    /**
     * Captured when the test instance is built, before any test changes the default, so tearDown
     * can put back the locale the runner started with.
     */
    private final Locale savedLocale = Locale.getDefault();

    @Before
    public void setUp() {
        // Runs before each test, ahead of every preference write the test makes.
        Screens.reset();
    }

    @After
    public void tearDown() {
        // Without this, a test that switched to Chinese or German would leave locale-dependent
        // strings and time formats changed for later tests in the same JVM.
        Locale.setDefault(savedLocale);
    }

    @Test
    public void composerHintTargetsContactCountryUnlessDialogSetsLanguage() {
        // The subscription is marked valid before any hint is built, as in the seeding test.
        MembershipPrefs.getInstance().setSubscriptionValid(true);
        TranslationPrefs.getInstance().setUserLanguage("pt");
        TLRPC.User user = new TLRPC.User();
        user.id = 911001;
        // A "+7" number outside 76/77 comes from the country table.
        user.phone = "+7 916 123-45-67";
        // Registered so that buildHintForDialog(user.id) can reach the user's phone from the id
        // alone.
        MessagesController.getInstance(UserConfig.selectedAccount).putUser(user);
        // Expected form is the engine label, a space, then source→target: user language pt and a
        // Russian number give "<Google Web label> Portuguese→Russian".
        assertEquals(LocaleController.getString(R.string.LingoEngineGoogleWeb) + " Portuguese\u2192Russian",
                ComposerHintHelper.buildHintForDialog(user.id));

        // The dialog's own language wins over the phone, trimmed; the same family is sent as is.
        TranslationPreferenceStore.getInstance().savePreference(user.id, " PT ", TranslationEngine.AUTO);
        // The saved " PT " trims to pt, which equals the user's own language, so the hint becomes
        // the same-language-send string naming Portuguese.
        assertEquals(LocaleController.formatString(R.string.LingoSameLanguageSend, "Portuguese"),
                ComposerHintHelper.buildHintForDialog(user.id));
        // Regional or script variants of one base language count as one family, as the zh and pt
        // pairs show, while auto never matches, not even itself.
        assertTrue(ComposerHintHelper.isSameLanguageFamily("zh-CN", "zh-Hant")
                && ComposerHintHelper.isSameLanguageFamily("pt-BR", "pt")
                && !ComposerHintHelper.isSameLanguageFamily("auto", "auto"));
    }

    @Test
    public void localeSubtitleShowsCountryLanguageAndLocalTime() {
        Context context = ApplicationLoader.applicationContext;
        // The expected time is read before the call and again after it, so the check still passes
        // if the minute rolls over in between.
        String riyadh = time("Asia/Riyadh");
        // With a null language code, the language comes from the country of the +966 prefix, here
        // Arabic.
        String line = ContactLocaleResolver.formatLocaleSubtitle(context, "+966 50 123 4567", true, null);
        assertTrue(line, line.equals("Saudi Arabia · Arabic · " + riyadh)
                || line.equals("Saudi Arabia · Arabic · " + time("Asia/Riyadh")));

        // An explicit language code replaces the country's language.
        line = ContactLocaleResolver.formatLocaleSubtitle(context, "8613800000000", false, "ja");
        // A number without a plus sign still resolves to China, and the explicit ja replaces the
        // country's language; only the prefix is compared because the time varies.
        assertTrue(line, line.startsWith("中国 · 日语 · "));
    }

    @Test
    public void chineseUiShowsLanguagePackText() {
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        // A simplified-Chinese default locale selects the zh pack's text.
        assertEquals("会员中心", LocaleController.getString(R.string.LingoMemberCenter));
        // There is no zh_tw pack: traditional Chinese falls back to zh.
        Locale.setDefault(Locale.TRADITIONAL_CHINESE);
        assertEquals("会员中心", LocaleController.getString(R.string.LingoMemberCenter));
        // A US default locale gives the English string.
        Locale.setDefault(Locale.US);
        assertEquals("Member Center", LocaleController.getString(R.string.LingoMemberCenter));
    }

    @Test
    public void startSeedsTargetLanguageFromAppLocaleOnce() {
        // The locale is set before launch so the seeding done at start sees traditional Chinese
        // and stores zh-TW.
        Locale.setDefault(Locale.TRADITIONAL_CHINESE);
        Screens.launch();
        assertEquals("zh-TW", TranslationPrefs.getInstance().getUserLanguage());
        // The settings screen's picker lists the seeded language by name.
        LaunchActivity.getLastFragment().presentFragment(new TranslationSettingsActivity());
        // Idled after presenting the screen so the picker row can be clicked.
        Screens.idle();
        Screens.click(LocaleController.getString(R.string.LingoTargetLanguage));
        // The picker dialog's visible texts must include the traditional-Chinese display name for
        // zh-TW.
        assertTrue(Screens.texts(Screens.dialog().getWindow().getDecorView()).contains("中文（繁体）"));

        // Seeding again after a switch to German must keep zh-TW, because seeding happens only
        // once.
        Locale.setDefault(Locale.GERMANY);
        TranslationLanguageHelper.seedUserLanguageFromAppLocaleIfNeeded(LocaleController.getInstance().getCurrentLocaleInfo());
        assertEquals("zh-TW", TranslationPrefs.getInstance().getUserLanguage());
        // The composer hint names it too.
        MembershipPrefs.getInstance().setSubscriptionValid(true);
        // Dialog 911002 has no user record, so only its saved zh-TW is compared with the user
        // language, and the two match.
        TranslationPreferenceStore.getInstance().savePreference(911002, "zh-TW", TranslationEngine.AUTO);
        assertEquals(LocaleController.formatString(R.string.LingoSameLanguageSend, "Chinese Traditional"),
                ComposerHintHelper.buildHintForDialog(911002));
    }

    /**
     * Formats the current time in the given zone as HH:mm, the form the subtitle's last part is
     * compared against.
     */
    private static String time(String zone) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone(zone));
        return format.format(new Date());
    }
}
