/*
 * Checks that validateEngineSelection tests membership before API keys, so an unpaid DeepL choice
 * is PRO_ONLY whatever its key, and that null means the choice is allowed.
 */
package org.telegram.messenger.translate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.translate.TranslationEngineUi.SelectionBlock;
import org.telegram.testing.Members;
import org.telegram.testing.Screens;

@RunWith(RobolectricTestRunner.class)
public class TranslationEngineUiTest {

    @Before
    public void setUp() {
        Screens.reset();
    }

    @Test
    public void validateEngineSelectionChecksMembershipBeforeKeys() {
        TranslationPrefs prefs = TranslationPrefs.getInstance();
        assertEquals(SelectionBlock.PRO_ONLY, TranslationEngineUi.validateEngineSelection(TranslationEngine.DEEPL));
        // Bing needs neither membership nor a key.
        assertNull(TranslationEngineUi.validateEngineSelection(TranslationEngine.BING));

        Members.makePro();
        // A key made only of spaces counts as no key.
        prefs.setDeeplApiKey("   ");
        assertEquals(SelectionBlock.DEEPL_KEY_REQUIRED, TranslationEngineUi.validateEngineSelection(TranslationEngine.DEEPL));
        assertEquals(SelectionBlock.CHATGPT_KEY_REQUIRED, TranslationEngineUi.validateEngineSelection(TranslationEngine.CHATGPT));
        prefs.setOpenaiCustomApiUrl("http://127.0.0.1:1/v1");
        prefs.setOpenaiCustomApiKey("sk-test");
        // A URL and key alone still leave the custom OpenAI configuration incomplete, since no
        // model is set.
        assertEquals(SelectionBlock.OPENAI_CUSTOM_CONFIG_REQUIRED, TranslationEngineUi.validateEngineSelection(TranslationEngine.OPENAI_CUSTOM));
        assertEquals(SelectionBlock.DEEPSEEK_CUSTOM_KEY_REQUIRED, TranslationEngineUi.validateEngineSelection(TranslationEngine.DEEPSEEK_CUSTOM));
        prefs.setDeepseekCustomApiKey("sk-test");
        // The DeepSeek custom engine needs only its key.
        assertNull(TranslationEngineUi.validateEngineSelection(TranslationEngine.DEEPSEEK_CUSTOM));
    }
}
