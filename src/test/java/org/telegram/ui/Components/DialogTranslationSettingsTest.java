/*
 * Opens the per-chat translation settings dialog for dialog id 42 over a launched activity and
 * drives it by its visible texts. It picks a language and an engine through search, saves, and
 * checks both the stored preference and the update callback. A pro-only engine is refused with a
 * toast and leaves the stored engine unchanged.
 */
package org.telegram.ui.Components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.translate.TranslationEngine;
import org.telegram.messenger.translate.TranslationPreferenceStore;
import org.telegram.testing.Screens;

@RunWith(RobolectricTestRunner.class)
public class DialogTranslationSettingsTest {

    /**
     * A one-slot array, so the lambda can set it; each test instance starts with it false.
     */
    private final boolean[] updated = new boolean[1];

    @Before
    public void setUp() {
        Screens.reset();
        DialogTranslationSettings.show(Screens.launch(), 42L, () -> updated[0] = true);
        Screens.idle();
    }

    @Test
    public void searchPickAndSaveLanguageAndEngine() {
        List<String> texts = Screens.texts(Screens.root());
        assertTrue(texts.toString(), texts.contains("Auto Detect"));
        assertTrue(texts.toString(), texts.contains("Follow global setting"));

        Screens.click("Auto Detect");
        // Search filters the list by name: "germ" keeps German and drops English.
        Screens.type(LocaleController.getString(R.string.LingoSearchHint), "germ");
        texts = Screens.texts(Screens.root());
        assertTrue(texts.toString(), texts.contains("German"));
        assertFalse(texts.toString(), texts.contains("English"));
        Screens.click("German");

        Screens.click("Follow global setting");
        Screens.type(LocaleController.getString(R.string.LingoSearchHint), "bing");
        Screens.click("Bing");
        Screens.click(LocaleController.getString(R.string.LingoSave));

        TranslationPreferenceStore.Preference saved = TranslationPreferenceStore.getInstance().getPreference(42L);
        assertEquals("de", saved.language);
        assertEquals(TranslationEngine.BING, saved.engine);
        assertTrue(updated[0]);
    }

    @Test
    public void blockedEngineShowsReasonAndIsNotSaved() {
        // No membership is set up in this test, so the save is refused: the stored engine remains
        // AUTO and the callback never runs.
        Screens.click("Follow global setting");
        Screens.click("ChatGPT");
        Screens.click(LocaleController.getString(R.string.LingoSave));

        assertEquals(LocaleController.getString(R.string.LingoProMemberRequired), Screens.toast());
        assertEquals(TranslationEngine.AUTO, TranslationPreferenceStore.getInstance().getPreference(42L).engine);
        assertFalse(updated[0]);
    }
}
