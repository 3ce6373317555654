// Plain stand-in for the host app's ShareAlert: keeps what it was made with; onSend is the hook
// subclasses override.
package org.telegram.ui.Components;

import android.content.Context;

import androidx.collection.LongSparseArray;

import java.util.ArrayList;

import org.telegram.messenger.MessageObject;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;

public class ShareAlert {

    protected final Context context;
    protected final ArrayList<MessageObject> sendingMessageObjects;
    protected final String sendingText;
    protected final Theme.ResourcesProvider resourcesProvider;
    protected int currentAccount = UserConfig.selectedAccount;

    public ShareAlert(Context context, ArrayList<MessageObject> messages, String text, boolean channel, String copyLink, boolean fullScreen, Theme.ResourcesProvider resourcesProvider) {
        this.context = context;
        this.sendingMessageObjects = messages;
        this.sendingText = text;
        this.resourcesProvider = resourcesProvider;
    }

    /** Called after sending to the picked dialogs. */
    protected void onSend(LongSparseArray<TLRPC.Dialog> dids, int count, TLRPC.TL_forumTopic topic, boolean showToast) {
    }
}
