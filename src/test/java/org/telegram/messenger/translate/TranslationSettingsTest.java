/*
 * Covers how engine choices are stored, parsed and checked against membership and keys. It also
 * covers how the chat-history engine is kept apart from the global one, how style changes are
 * clamped and batched into one notification, and how per-contact preferences are keyed and read
 * back. Several tests walk one TranslationPrefs instance through successive states, so the order
 * of setter calls inside a test matters.
 */
package org.telegram.messenger.translate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.telegram.messenger.translate.TranslationEngine.CHATGPT;
import static org.telegram.messenger.translate.TranslationEngine.DEEPL;
import static org.telegram.messenger.translate.TranslationEngine.GOOGLE_WEB;
import static org.telegram.messenger.translate.TranslationEngine.QWEN;

import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.NotificationCenter;
import org.telegram.testing.Members;
import org.telegram.testing.Screens;

import java.time.Duration;

/** Engine choice, its entitlement checks, and the stored translation settings. */
@RunWith(RobolectricTestRunner.class)
public class TranslationSettingsTest {

    /**
     * The same singleton for every step of a test, fetched after the reset.
     */
    private TranslationPrefs prefs;

    @Before
    public void setUp() {
        Screens.reset();
        prefs = TranslationPrefs.getInstance();
    }

    @Test
    public void storedEngineValuesParseCaseInsensitivelyNeverToAutoOrHostEngine() {
        for (TranslationEngine e : TranslationEngine.values()) {
            // AUTO and TELEGRAM are never returned for stored values and come back as GOOGLE_WEB;
            // every other engine round-trips from its upper-cased preference value.
            TranslationEngine expected = e == TranslationEngine.AUTO || e == TranslationEngine.TELEGRAM ? GOOGLE_WEB : e;
            assertEquals(expected, TranslationEngine.fromPreference(e.preferenceValue.toUpperCase()));
        }
        // Unknown and blank stored values fall back to GOOGLE_WEB.
        assertEquals(GOOGLE_WEB, TranslationEngine.fromPreference("ghtml"));
        assertEquals(GOOGLE_WEB, TranslationEngine.fromPreference(" "));
        // Contact-engine parsing, unlike global-engine parsing, keeps AUTO, here from mixed case.
        assertEquals(TranslationEngine.AUTO, TranslationEngine.parseContactEngine("Auto"));
    }

    @Test
    public void selectionCheckAndBackendFallbackAgree() {
        // The host engine is never allowed and resolves to GOOGLE_WEB.
        assertEquals(GOOGLE_WEB, TranslationLanguageHelper.resolveAllowedEngine(TranslationEngine.TELEGRAM));
        // State 0 is unpaid with no keys, state 1 is pro with no keys, and state 2 is pro with
        // every key plus the custom OpenAI URL and model; each state builds on the one before.
        for (int state = 0; state < 3; state++) {
            if (state == 1) {
                Members.makePro();
            } else if (state == 2) {
                prefs.setDeeplApiKey("k");
                prefs.setChatgptApiKey("k");
                prefs.setOpenaiCustomApiUrl("https://llm.example/v1");
                prefs.setOpenaiCustomModel("m");
                prefs.setOpenaiCustomApiKey("k");
                prefs.setDeepseekCustomApiKey("k");
            }
            // A choice the picker allows must be the engine that runs, and only such a choice.
            for (TranslationEngine e : TranslationEngine.values()) {
                if (e != TranslationEngine.AUTO && e != TranslationEngine.TELEGRAM) {
                    // validateEngineSelection returning null must coincide with
                    // resolveAllowedEngine returning the engine itself; on a mismatch the message
                    // names the state and engine.
                    assertEquals(state + " " + e, TranslationEngineUi.validateEngineSelection(e) == null,
                            TranslationLanguageHelper.resolveAllowedEngine(e) == e);
                }
            }
        }
        // After state 2, DeepL with membership and key "k" is allowed.
        assertNull(TranslationEngineUi.validateEngineSelection(DEEPL));
    }

    @Test
    public void chatMessagesKeepChatHistoryEnginesOnly() {
        Members.makePro();
        prefs.setChatgptApiKey("k");
        // First read seeds the chat-history engine from the global one, which it then keeps.
        prefs.setGlobalTranslationEngine("chatgpt");
        // The first resolve copies chatgpt into the chat-history setting.
        assertEquals(CHATGPT, TranslationLanguageHelper.resolveChatMessageEngine());
        prefs.setGlobalTranslationEngine("qwen");
        // Changing the global engine afterwards leaves the chat-history engine as it is.
        assertEquals(CHATGPT, TranslationLanguageHelper.resolveChatMessageEngine());
        prefs.setChatHistoryTranslationEngine("qwen");
        // qwen is not kept for chat history even when stored explicitly, so the resolver falls
        // back to GOOGLE_WEB.
        assertEquals(GOOGLE_WEB, TranslationLanguageHelper.resolveChatMessageEngine());

        // The overload taking an engine applies the same rule: CHATGPT passes and QWEN falls back.
        assertEquals(CHATGPT, TranslationLanguageHelper.resolveChatMessageEngine(CHATGPT));
        assertEquals(GOOGLE_WEB, TranslationLanguageHelper.resolveChatMessageEngine(QWEN));
    }

    @Test
    public void styleChangesClampAndNotifyOnceAfterBurst() {
        // The main looper is advanced 100 ms before the observer is added, so work already pending
        // runs uncounted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // A one-element array lets the lambda count posts.
        int[] posts = {0};
        NotificationCenter.NotificationCenterDelegate observer = (id, account, args) -> posts[0]++;
        NotificationCenter.getGlobalInstance().addObserver(observer, NotificationCenter.translationStyleChanged);
        try {
            int version = prefs.getTranslationStyleVersion();
            // Font size is clamped: 5 reads back as 10, and 40 reads back as 22.
            prefs.setTranslationTextFontSize(5);
            assertEquals(10, prefs.getTranslationTextFontSize());
            prefs.setTranslationTextFontSize(9);
            // The same colour is written twice, once bare in lower case and once with spaces, #
            // and upper case.
            prefs.setTranslationTextColor("ff453a");
            prefs.setTranslationTextColor(" #FF453A");
            prefs.setTranslationTextFontSize(40);
            assertEquals(22, prefs.getTranslationTextFontSize());
            prefs.setDualTranslationMode(true);
            // Six setter calls raise the version by only three, so not every call counts as a
            // change.
            assertEquals(version + 3, prefs.getTranslationStyleVersion());

            // Nothing is posted at 79 ms, and exactly one notification for the whole burst is
            // posted at 80 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(79));
            assertEquals(0, posts[0]);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            assertEquals(1, posts[0]);
        } finally {
            // Removed in finally so a failed assertion does not leave the observer registered.
            NotificationCenter.getGlobalInstance().removeObserver(observer, NotificationCenter.translationStyleChanged);
        }
    }

    @Test
    public void contactPreferencesShareTrimmedIdAndSurviveBadJson() {
        TranslationPreferenceStore store = TranslationPreferenceStore.getInstance();
        // The string id " 42 " is trimmed to the same key as the numeric 42, and a blank language
        // is stored as auto.
        store.savePreference(" 42 ", " ", DEEPL);
        TranslationPreferenceStore.Preference p = store.getPreference(42);
        assertEquals("auto", p.language);
        assertEquals(DEEPL, p.engine);

        Context context = ApplicationLoader.applicationContext;
        // Overwrites the stored JSON with a truncated document.
        context.getSharedPreferences("translation_contact_prefs", Context.MODE_PRIVATE).edit()
                .putString("translation_contact_prefs", "{\"42\":").commit();
        // A new store reading the corrupt data gives the default engine AUTO rather than throwing.
        assertEquals(TranslationEngine.AUTO, new TranslationPreferenceStore(context).getPreference(42).engine);
    }
}
