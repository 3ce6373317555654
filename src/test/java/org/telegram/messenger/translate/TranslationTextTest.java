/*
 * Tests the text built around translations. It covers chat context collected from stored messages
 * for AI engines, the prompt and cache fingerprint built from it, system-prompt templating,
 * endpoint and model normalization, the two-line dual display, and leading @mentions. Context is
 * read from MessagesStorage of account 0, and the dual-text test sets colour and size through
 * TranslationPrefs before building.
 */
package org.telegram.messenger.translate;

import static org.junit.Assert.assertEquals;

import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.R;
import org.telegram.messenger.translate.ChatTranslateContextHelper.ContextMessage;
import org.telegram.testing.Screens;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;
import java.util.List;

/** Chat context for AI engines, prompts, endpoints and the texts built around a translation. */
@RunWith(RobolectricTestRunner.class)
public class TranslationTextTest {

    @Before
    public void setUp() {
        Screens.reset();
    }

    /**
     * Builds a bare message in which only the dialog, id, date, direction and text are set.
     */
    private static TLRPC.Message message(long dialogId, int id, int date, boolean out, String text) {
        TLRPC.Message m = new TLRPC.Message();
        m.dialog_id = dialogId;
        m.id = id;
        m.date = date;
        m.out = out;
        m.message = text;
        return m;
    }

    @Test
    public void contextIsTargetRunWithOneEarlierReplyFromStoredChat() {
        long dialog = 911_201;
        MessagesStorage storage = MessagesStorage.getInstance(0);
        // Six messages go into the dialog, and one into the next dialog; only the target's own
        // dialog may contribute.
        storage.putMessage(dialog, message(dialog, 1, 100, false, "first"));
        storage.putMessage(dialog, message(dialog, 2, 101, true, "@bob hello there"));
        storage.putMessage(dialog, message(dialog, 3, 102, false, "@alice"));
        storage.putMessage(dialog, message(dialog, 4, 103, false, "how are you"));
        storage.putMessage(dialog, message(dialog, 5, 105, false, "fine?"));
        // Same date as the target but a higher id, so it counts as later and is left out.
        storage.putMessage(dialog, message(dialog, 7, 105, false, "later, same second"));
        // Reuses id 5 in another dialog, which must not be picked up.
        storage.putMessage(dialog + 1, message(dialog + 1, 5, 104, false, "other chat"));

        // The target is id 6. Its run of incoming messages (ids 3–5) is kept back to the latest
        // outgoing one (id 2) and no further, so "first" is left out, and id 3 drops because it is
        // only a mention.
        List<ContextMessage> context = ChatTranslateContextHelper.collectBlocking(
                new MessageObject(0, message(dialog, 6, 105, false, "ok @bob")));
        StringBuilder joined = new StringBuilder();
        for (ContextMessage m : context) {
            joined.append(joined.length() > 0 ? "|" : "").append(m.role).append(':').append(m.text);
        }
        // Outgoing messages get role me, incoming get them, and leading mentions are removed from
        // the text.
        assertEquals("me:hello there|them:how are you|them:fine?|them:ok", joined.toString());
        // The prompt lists the context oldest first and ends with the trimmed original text.
        assertEquals("以下是相关聊天上下文（从早到晚）：\n[我]: hello there\n[对方]: how are you\n[对方]: fine?\n[对方]: ok"
                + "\n\n原文：\nok", ChatTranslateContextHelper.buildUserPrompt(" ok ", context));
        // The fingerprint is the String.hashCode of the role:text entries joined with |, and "0"
        // for an empty list.
        assertEquals(Integer.toString(joined.toString().hashCode()), ChatTranslateContextHelper.cacheFingerprint(context));
        assertEquals("0", ChatTranslateContextHelper.cacheFingerprint(new ArrayList<>()));
    }

    @Test
    public void systemPromptFillsLanguagesAndStoresDefaultAsEmpty() {
        // A blank saved prompt displays the built-in default.
        String standard = AiSystemPromptHelper.getDisplayPrompt(" ");
        // Text equal to the default after trimming is saved as an empty string.
        assertEquals("", AiSystemPromptHelper.normalizeForSave("\n" + standard + " "));
        // An empty saved prompt builds from the default with ${toCode} replaced by the target
        // code.
        assertEquals(standard.replace("${toCode}", "ja"), AiSystemPromptHelper.buildTranslationSystemPrompt("", "en", "ja"));
        // Custom templates are trimmed, AUTO in any case becomes the auto-detect label, and a null
        // target becomes zh-CN.
        assertEquals("Translate " + LocaleController.getString(R.string.LingoAutoDetectLang) + " to zh-CN",
                AiSystemPromptHelper.buildTranslationSystemPrompt(" Translate {from} to {to}", "AUTO", null));
    }

    @Test
    public void endpointsAndModelsNormalize() {
        // Trailing slashes are dropped and /chat/completions is appended; a URL already ending in
        // that path, in any case, keeps its own case.
        assertEquals("https://llm.example/v1/chat/completions", OpenAiCompatibleHelper.normalizeChatCompletionsUrl("https://llm.example/v1//"));
        assertEquals("https://llm.example/Chat/Completions", OpenAiCompatibleHelper.normalizeChatCompletionsUrl(" https://llm.example/Chat/Completions/"));
        // Blank or null custom URLs fall back to the public OpenAI and DeepSeek endpoints.
        assertEquals("https://api.openai.com/v1/chat/completions", OpenAiCompatibleHelper.resolveOpenaiCustomEndpoint(" "));
        assertEquals("https://api.deepseek.com/chat/completions", OpenAiCompatibleHelper.resolveDeepseekCustomEndpoint(null));
        // An empty model falls back to the default model name.
        assertEquals("gpt-5.6-luna", OpenAiCompatibleHelper.resolveOpenaiCustomModel(""));
        // A known model name is trimmed and kept, but "GPT-5" in upper case is replaced by the
        // default.
        assertEquals("gpt-5", ChatgptModels.normalize(" gpt-5 "));
        assertEquals("gpt-5.6-luna", ChatgptModels.normalize("GPT-5"));
    }

    @Test
    public void dualTextAddsColouredSizedLineInOriginalDirection() {
        TranslationPrefs.getInstance().setTranslationTextColor("#FF453A");
        TranslationPrefs.getInstance().setTranslationTextFontSize(16);
        // The translation follows the original on a new line, prefixed with U+200F, the
        // right-to-left mark, matching the Arabic original.
        SpannableStringBuilder text = (SpannableStringBuilder) DualTranslationHelper.buildDualText("مرحبا", "Hello");
        assertEquals("مرحبا\n\u200FHello", text.toString());
        ForegroundColorSpan color = text.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
        AbsoluteSizeSpan size = text.getSpans(0, text.length(), AbsoluteSizeSpan.class)[0];
        assertEquals(0xFFFF453A, color.getForegroundColor());
        // The colour span starts at 6, right after the five-letter original and the newline, so it
        // covers the mark and the translation; the size span runs to the end.
        assertEquals(6, text.getSpanStart(color));
        assertEquals(text.length(), text.getSpanEnd(size));
        // The configured size of 16 is converted to pixels with dp.
        assertEquals(AndroidUtilities.dp(16), size.getSize());
    }

    @Test
    public void leadingMentionsStayOutOfTranslation() {
        // Only the mentions at the start go into the prefix; the body keeps the later @carl.
        MentionTranslationHelper.Split split = MentionTranslationHelper.splitLeadingMentions("@ann @bob_2 hi @carl there");
        // stripMentions removes the remaining mention and leaves single spacing.
        assertEquals("hi there", MentionTranslationHelper.stripMentions(split.body));
        // reattach trims the translation and joins it to the prefix with one space.
        assertEquals("@ann @bob_2 salut", MentionTranslationHelper.reattach(split.prefix, " salut "));
        assertEquals("@ann salut", MentionTranslationHelper.reattach("@ann", "salut"));
    }
}
