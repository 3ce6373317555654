// Plain stand-in for the host app's MessageObject: a message with its account.
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

public class MessageObject {

    public TLRPC.Message messageOwner;
    public int currentAccount;

    public MessageObject(int account, TLRPC.Message message) {
        currentAccount = account;
        messageOwner = message;
    }

    public long getDialogId() {
        // Only dialog_id is read here, and 0 is returned when there is no message. The host app's
        // version works the id out from the peer when dialog_id is 0.
        return messageOwner != null ? messageOwner.dialog_id : 0;
    }

    public int getId() {
        return messageOwner != null ? messageOwner.id : 0;
    }

    public boolean isOutOwner() {
        return messageOwner != null && messageOwner.out;
    }
}
