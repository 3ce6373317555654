/*
 * A ShareAlert that, after a send, shows a confirmation bulletin inside the owning AIEditorAlert's
 * bulletinContainer and plays a key-tap haptic there. onSend picks the message by destination. One
 * dialog equal to the current account's own user id gets the saved-messages bulletin, one negative
 * id is treated as a chat, and one positive id as a user named by first name. Several dialogs get
 * a plural count message. When showToast is false nothing is shown and no haptic plays.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.view.HapticFeedbackConstants;

import androidx.collection.LongSparseArray;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;

class AIEditorAlert$2 extends ShareAlert {
    private final AIEditorAlert editorAlert;

    /**
     * Passes every share argument straight to ShareAlert and keeps the editor alert, whose
     * bulletinContainer hosts the bulletins raised by onSend.
     */
    AIEditorAlert$2(AIEditorAlert alert, Context context, ArrayList messages, String text, boolean channel, String link, boolean fullScreen, Theme.ResourcesProvider provider) {
        super(context, messages, text, channel, link, fullScreen, provider);
        this.editorAlert = alert;
    }

    @Override
    protected void onSend(LongSparseArray<TLRPC.Dialog> dids, int count, TLRPC.TL_forumTopic topic, boolean showToast) {
        if (showToast) {
            BulletinFactory factory = BulletinFactory.of(this.editorAlert.bulletinContainer, this.resourcesProvider);
            if (factory != null) {
                // The keys of dids are dialog ids, so a single key means a single destination and
                // its id decides the wording.
                if (dids.size() == 1) {
                    long did = dids.keyAt(0);
                    // A send to the account's own user id is a send to Saved Messages, which gets
                    // its own icon and string with no name argument.
                    if (did == UserConfig.getInstance(this.currentAccount).clientUserId) {
                        factory.createSimpleBulletin(R.raw.saved_messages, AndroidUtilities.replaceTags(LocaleController.formatString(R.string.AIEditorStyleSharedToSavedMessages)), 5000).hideAfterBottomSheet(false).show();
                    } else if (did < 0L) {
                        // A negative dialog id denotes a chat, so negating it gives the chat id to
                        // look up, e.g. -123 looks up chat 123.
                        TLRPC.Chat chat = MessagesController.getInstance(this.currentAccount).getChat(-did);
                        String title;
                        // When the send went into a forum topic, the topic's title names the
                        // destination instead of the chat's.
                        if (topic != null) {
                            title = topic.title;
                        } else {
                            title = chat.title;
                        }

                        Bulletin bulletin = factory.createSimpleBulletin(R.raw.forward, AndroidUtilities.replaceTags(LocaleController.formatString(R.string.AIEditorStyleSharedTo, title)), 5000);
                        bulletin.hideAfterBottomSheet(false).show();
                    } else {
                        Bulletin bulletin = factory.createSimpleBulletin(R.raw.forward, AndroidUtilities.replaceTags(LocaleController.formatString(R.string.AIEditorStyleSharedTo, MessagesController.getInstance(this.currentAccount).getUser(did).first_name)), 5000);
                        bulletin.hideAfterBottomSheet(false).show();
                    }
                } else {
                    // The count is passed twice: once to choose the plural form and once as the
                    // value filled into the string. No duration is given here, unlike the
                    // single-destination cases.
                    Bulletin bulletin = factory.createSimpleBulletin(R.raw.forward, AndroidUtilities.replaceTags(LocaleController.formatPluralString("AIEditorStyleSharedToManyChats", dids.size(), dids.size())));
                    bulletin.hideAfterBottomSheet(false).show();
                }

                // Any exception from the haptic call is swallowed, so a device that cannot give
                // feedback still keeps the bulletin already shown.
                try {
                    this.editorAlert.bulletinContainer.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                } catch (Exception ignored) {
                }
            }
        }
    }
}
