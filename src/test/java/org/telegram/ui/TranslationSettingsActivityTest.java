/*
 * Opens the global translation settings screen over the launched start and edits one row of each
 * kind: list picks, a switch, a color, a size and text fields typed into editor dialogs. Reopening
 * a fresh screen proves the values were stored and not just shown, and TranslationPrefs is checked
 * directly. Further tests cover a refused pro engine, clearing an API key with blank input, and
 * trimming a custom prompt and filling it from a template. The last syncs a saved DeepL key to the
 * account once it is paid.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.translate.AiSystemPromptHelper;
import org.telegram.messenger.translate.TranslationPrefs;
import org.telegram.messenger.translate.membership.MembershipApi;
import org.telegram.testing.Members;
import org.telegram.testing.Screens;

import standin.MembershipServer;

@RunWith(RobolectricTestRunner.class)
public class TranslationSettingsActivityTest {

    /**
     * Hint of an empty editor field; type() finds the field by it.
     */
    private static final String NOT_SET = LocaleController.getString(R.string.LingoNotSet);

    @Before
    public void setUp() {
        Screens.reset();
        Screens.launch();
    }

    private static void open() {
        // Pushed over whatever the start showed, and idled so the screen is laid out before any
        // click.
        LaunchActivity.getLastFragment().presentFragment(new TranslationSettingsActivity());
        Screens.idle();
    }

    private static void reopen() {
        // Closes the screen and opens a new one, so the values shown must come from storage.
        LaunchActivity.getLastFragment().finishFragment();
        open();
    }

    private static String text(int res) {
        return LocaleController.getString(res);
    }

    @Test
    public void eachKindOfRowStoresAndShowsAfterReopen() {
        open();
        Screens.click(text(R.string.LingoTargetLanguage));
        Screens.click("German");
        // One click turns the switch off, as the check after reopening shows.
        Screens.click(text(R.string.LingoAutoSendTranslation));
        Screens.click(text(R.string.LingoTranslationColor));
        Screens.click("#FF9500");
        Screens.click(text(R.string.LingoTranslationSize));
        Screens.click("14 sp");
        Screens.click("OpenAI (custom) API URL");
        Screens.type(NOT_SET, "https://llm.example/v1");
        Screens.click(text(R.string.LingoSave));

        reopen();
        assertTrue(Screens.shows("German"));
        assertFalse(((Switch) Screens.find(Screens.root(), text(R.string.LingoAutoSendTranslation))).isChecked());
        assertTrue(Screens.shows("#FF9500"));
        assertTrue(Screens.shows("14 sp"));
        assertTrue(Screens.shows("https://llm.example/v1"));
        assertEquals("de", TranslationPrefs.getInstance().getUserLanguage());
    }

    @Test
    public void proEngineRefusedWhenUnpaid() {
        open();
        Screens.click(text(R.string.LingoTranslationEngine));
        Screens.click("ChatGPT");
        assertEquals(text(R.string.LingoProMemberRequired), Screens.toast());
        // No member is logged in here, so the refused pick leaves the default engine stored.
        assertEquals("google_web", TranslationPrefs.getInstance().getGlobalTranslationEngine());
    }

    @Test
    public void emptyChatgptKeyClearsIt() {
        TranslationPrefs.getInstance().setChatgptApiKey("sk-old-key-1234");
        open();
        // The row shows the key masked: its "sk-" prefix, an ellipsis and the last four
        // characters.
        assertTrue(Screens.shows("sk-…1234"));
        Screens.click("ChatGPT API key");
        // Blank input removes the key: it reads back as null rather than an empty string.
        Screens.type(NOT_SET, "  ");
        Screens.click(text(R.string.LingoSave));
        assertNull(TranslationPrefs.getInstance().getChatgptApiKey());
        assertFalse(Screens.shows("sk-…1234"));
    }

    @Test
    public void customPromptStoredNormalizedAndTemplateFillsIt() {
        open();
        String title = text(R.string.LingoAiSystemPrompt);
        Screens.click(title);
        Screens.type(NOT_SET, "  Translate {from} to {to} politely.  ");
        Screens.click(text(R.string.LingoSave));
        assertEquals("Translate {from} to {to} politely.", TranslationPrefs.getInstance().getAiSystemPrompt());

        Screens.click(title);
        // Picking the foreign-trade template and saving stores the template at index 1 of
        // industryTemplates().
        Screens.click(text(R.string.LingoTemplateForeignTrade));
        Screens.click(text(R.string.LingoSave));
        assertEquals(AiSystemPromptHelper.industryTemplates().get(1).prompt, TranslationPrefs.getInstance().getAiSystemPrompt());
    }

    @Test
    public void savedKeysReachTheAccountWhenPaidAndShowTheErrorWhenNot() throws Exception {
        MembershipServer server = Members.server();
        Members.loggedIn();
        open();
        saveDeeplKey("dl-unpaid-0001");
        // The save reaches the server in the background; while unpaid it answers "Subscription
        // required", yet the key stays stored locally.
        Screens.waitUntil(() -> "Subscription required".equals(Screens.toast()));
        assertEquals("dl-unpaid-0001", TranslationPrefs.getInstance().getDeeplApiKey());

        Members.makePaid(server, Members.EMAIL);
        // Fetches the status again, so the app knows the account is now paid before the next save.
        MembershipApi.getUserStatus();
        saveDeeplKey("dl-paid-0002");
        // Waits until the server's record holds the new key, then for the Saved toast.
        Screens.waitUntil(() -> "dl-paid-0002".equals(server.user(Members.EMAIL).optString("deepl_api_key")));
        Screens.waitUntil(() -> text(R.string.LingoSaved).equals(Screens.toast()));
    }

    private static void saveDeeplKey(String key) {
        Screens.click("DeepL API key");
        Screens.type(NOT_SET, key);
        Screens.click(text(R.string.LingoSave));
    }
}
