/*
 * Gathers the messages just before a target message in the same dialog, so an LLM translation
 * engine can see who said what. collectBlocking runs the lookup on the account's storage queue,
 * which reads up to 40 earlier rows from the local messages table. It waits at most 3 seconds; on
 * timeout, interrupt or error it falls back to the target alone. collectFromDb picks a short run
 * ending at the target. buildUserPrompt turns the list into labeled lines, and cacheFingerprint
 * gives a cache key that changes with that context.
 */
package org.telegram.messenger.translate;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.telegram.SQLite.SQLiteCursor;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.NativeByteBuffer;
import org.telegram.tgnet.TLRPC;

/**
 * Collects preceding chat messages for ChatGPT / OpenAI-compatible LLM translation context.
 */
public abstract class ChatTranslateContextHelper {

    /**
     * Upper bound on the returned slice, target included.
     */
    private static final int MAX_CONTEXT_MESSAGES = 6;
    /**
     * Row limit for the query; only rows with non-empty text after mention stripping become
     * candidates.
     */
    private static final int DB_MAX_HISTORY = 40;
    private static final int COLLECT_TIMEOUT_SEC = 3;

    public static final class ContextMessage {
        public final String role;
        public final String text;

        public ContextMessage(String role, String text) {
            // A null role defaults to "them" and null text to an empty string, so readers never
            // see null fields.
            this.role = role != null ? role : "them";
            this.text = text != null ? text : "";
        }
    }

    /**
     * Keeps the message id so the target can be located in the timeline; ContextMessage drops it.
     */
    private static final class Holder {
        final String role;
        final String text;
        final int id;

        Holder(String role, String text, int id) {
            this.role = role;
            this.text = text;
            this.id = id;
        }
    }

    /**
     * Only these three engines take chat context; others translate the text alone.
     */
    public static boolean needsChatContext(TranslationEngine engine) {
        return engine == TranslationEngine.CHATGPT
                || engine == TranslationEngine.OPENAI_CUSTOM
                || engine == TranslationEngine.DEEPSEEK_CUSTOM;
    }

    public static List<ContextMessage> collectBlocking(MessageObject messageObject) {
        if (messageObject == null || messageObject.messageOwner == null) {
            return Collections.emptyList();
        }
        int account = UserConfig.selectedAccount;
        // The message's own account wins when it is non-negative; otherwise the selected account
        // is used.
        if (messageObject.currentAccount >= 0) {
            account = messageObject.currentAccount;
        }
        final int targetAccount = account;
        // The AtomicReference carries the result across threads, and the latch makes the caller
        // read it only after the worker finished or the wait expired.
        final AtomicReference<List<ContextMessage>> ref = new AtomicReference<>(Collections.emptyList());
        final CountDownLatch latch = new CountDownLatch(1);
        MessagesStorage.getInstance(targetAccount).getStorageQueue().postRunnable(() -> {
            try {
                ref.set(collectFromDb(targetAccount, messageObject));
            } catch (Exception e) {
                FileLog.e(e);
                ref.set(fallbackSolo(messageObject));
            } finally {
                latch.countDown();
            }
        });
        try {
            // On timeout the queued task still runs later and writes into ref, but that result is
            // no longer read.
            if (!latch.await(COLLECT_TIMEOUT_SEC, TimeUnit.SECONDS)) {
                return fallbackSolo(messageObject);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up still see the interruption.
            Thread.currentThread().interrupt();
            return fallbackSolo(messageObject);
        }
        List<ContextMessage> result = ref.get();
        return result != null ? result : fallbackSolo(messageObject);
    }

    private static List<ContextMessage> collectFromDb(int account, MessageObject target) {
        String targetText = extractTranslatableText(target);
        // A target without text yields an empty list and no query is run.
        if (TextUtils.isEmpty(targetText)) {
            return Collections.emptyList();
        }
        long dialogId = target.getDialogId();
        int targetDate = target.messageOwner.date;
        int targetId = target.getId();
        boolean targetOut = target.isOutOwner();

        ArrayList<Holder> holders = new ArrayList<>();
        SQLiteCursor cursor = null;
        try {
            // Returns rows newest first: those with an earlier date, or the same date and a
            // smaller mid. Locale.US keeps the formatted numbers in ASCII digits.
            cursor = MessagesStorage.getInstance(account).getDatabase().queryFinalized(
                    String.format(
                            Locale.US,
                            "SELECT data, mid, date, out FROM messages_v2 WHERE uid = %d AND ((date < %d) OR (date = %d AND mid < %d)) ORDER BY date DESC, mid DESC LIMIT %d",
                            dialogId,
                            targetDate,
                            targetDate,
                            targetId,
                            DB_MAX_HISTORY
                    )
            );
            ArrayList<Holder> desc = new ArrayList<>();
            while (cursor.next()) {
                NativeByteBuffer data = cursor.byteBufferValue(0);
                if (data == null) {
                    continue;
                }
                // Each stored blob is deserialized and its buffer returned with reuse; rows
                // without data or with an undecodable message are skipped.
                TLRPC.Message message = TLRPC.Message.TLdeserialize(data, data.readInt32(false), false);
                data.reuse();
                if (message == null) {
                    continue;
                }
                // Id, date and direction come from the row's columns, not from the blob.
                message.id = cursor.intValue(1);
                message.date = cursor.intValue(2);
                message.dialog_id = dialogId;
                message.out = cursor.intValue(3) == 1;
                String text = extractTranslatableText(message);
                if (TextUtils.isEmpty(text)) {
                    continue;
                }
                String role = message.out ? "me" : "them";
                desc.add(new Holder(role, text, message.id));
            }
            // Reverses the newest-first rows so holders runs oldest to newest.
            for (int i = desc.size() - 1; i >= 0; i--) {
                holders.add(desc.get(i));
            }
        } finally {
            if (cursor != null) {
                cursor.dispose();
            }
        }

        ArrayList<Holder> timeline = new ArrayList<>(holders);
        // The target goes last, so the timeline ends with it.
        timeline.add(new Holder(targetOut ? "me" : "them", targetText, targetId));

        int targetIndex = -1;
        // Searching from the end picks the newest entry carrying the target id.
        for (int i = timeline.size() - 1; i >= 0; i--) {
            if (timeline.get(i).id == targetId) {
                targetIndex = i;
                break;
            }
        }
        if (targetIndex < 0) {
            for (int i = timeline.size() - 1; i >= 0; i--) {
                Holder h = timeline.get(i);
                if (h.text.equals(targetText) || targetText.startsWith(h.text) || h.text.startsWith(targetText)) {
                    targetIndex = i;
                    break;
                }
            }
        }
        if (targetIndex < 0) {
            return Collections.singletonList(new ContextMessage(targetOut ? "me" : "them", targetText));
        }

        // Walks back over consecutive messages with the target's role, up to 5 including the
        // target. Then one preceding message of the other role is added. Example: them, me, me, me
        // with the target last: the run covers the three "me" entries and the "them" before them
        // is added, giving 4 messages. Seven "me" messages in a row stop at 5 and add nothing
        // more.
        String lastRole = timeline.get(targetIndex).role;
        int sliceStart = targetIndex;
        int sameCount = 1;
        for (int i = targetIndex - 1; i >= 0; i--) {
            Holder h = timeline.get(i);
            if (lastRole.equals(h.role) && sameCount < MAX_CONTEXT_MESSAGES - 1) {
                sameCount++;
                sliceStart = i;
                continue;
            }
            break;
        }
        if (sliceStart > 0 && !lastRole.equals(timeline.get(sliceStart - 1).role)) {
            sliceStart--;
        }

        ArrayList<ContextMessage> slice = new ArrayList<>();
        for (int i = sliceStart; i <= targetIndex; i++) {
            Holder h = timeline.get(i);
            slice.add(new ContextMessage(h.role, h.text));
        }
        while (slice.size() > MAX_CONTEXT_MESSAGES) {
            slice = new ArrayList<>(slice.subList(slice.size() - MAX_CONTEXT_MESSAGES, slice.size()));
        }
        boolean hasRoleGroup = false;
        for (ContextMessage m : slice) {
            if (lastRole.equals(m.role)) {
                hasRoleGroup = true;
                break;
            }
        }
        if (!hasRoleGroup) {
            return Collections.singletonList(new ContextMessage(lastRole, targetText));
        }
        return slice;
    }

    /**
     * Role is "me" only when the target is outgoing; a target without text gives an empty list.
     */
    private static List<ContextMessage> fallbackSolo(MessageObject target) {
        String text = extractTranslatableText(target);
        if (TextUtils.isEmpty(text)) {
            return Collections.emptyList();
        }
        String role = target != null && target.isOutOwner() ? "me" : "them";
        return Collections.singletonList(new ContextMessage(role, text));
    }

    public static String extractTranslatableText(MessageObject messageObject) {
        if (messageObject == null || messageObject.messageOwner == null) {
            return "";
        }
        // An open voice transcription with text takes precedence over the message text; mentions
        // are stripped and the result trimmed either way.
        if (messageObject.messageOwner.voiceTranscriptionOpen && !TextUtils.isEmpty(messageObject.messageOwner.voiceTranscription)) {
            return MentionTranslationHelper.stripMentions(messageObject.messageOwner.voiceTranscription).trim();
        }
        return extractTranslatableText(messageObject.messageOwner);
    }

    public static String extractTranslatableText(TLRPC.Message message) {
        if (message == null || TextUtils.isEmpty(message.message)) {
            return "";
        }
        return MentionTranslationHelper.stripMentions(message.message).trim();
    }

    /**
     * Produces a header line, one speaker-labeled line per context message oldest first, a blank
     * line, then a label and the target text. Null or blank entries are skipped. If none remain,
     * or the context is null or empty, only the label and target are sent. Context from
     * collectBlocking already ends with the target, so its text then appears twice.
     */
    public static String buildUserPrompt(String targetText, List<ContextMessage> context) {
        String target = targetText != null ? targetText.trim() : "";
        if (context == null || context.isEmpty()) {
            return "原文：\n" + target;
        }
        ArrayList<String> lines = new ArrayList<>();
        for (ContextMessage message : context) {
            if (message == null) {
                continue;
            }
            String text = message.text != null ? message.text.trim() : "";
            if (text.isEmpty()) {
                continue;
            }
            // Every role other than "me" gets the other-speaker label, including "them" and any
            // unknown value.
            String speaker = "me".equals(message.role) ? "我" : "对方";
            lines.add("[" + speaker + "]: " + text);
        }
        if (lines.isEmpty()) {
            return "原文：\n" + target;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("以下是相关聊天上下文（从早到晚）：\n");
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) {
                sb.append('\n');
            }
            sb.append(lines.get(i));
        }
        sb.append("\n\n原文：\n");
        sb.append(target);
        return sb.toString();
    }

    /**
     * Returns "0" for no context; otherwise it is the String.hashCode of "role:text" entries
     * joined by '|'. Equal lists give equal keys, but different lists can collide, and text is not
     * trimmed here.
     */
    public static String cacheFingerprint(List<ContextMessage> context) {
        if (context == null || context.isEmpty()) {
            return "0";
        }
        StringBuilder sb = new StringBuilder();
        for (ContextMessage m : context) {
            if (sb.length() > 0) {
                sb.append('|');
            }
            sb.append(m.role).append(':').append(m.text);
        }
        return Integer.toString(sb.toString().hashCode());
    }
}
