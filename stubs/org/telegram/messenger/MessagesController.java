// Plain stand-in for the host app's MessagesController: users and chats kept in maps.
package org.telegram.messenger;

import java.util.concurrent.ConcurrentHashMap;

import org.telegram.tgnet.TLRPC;

public class MessagesController {

    private static final ConcurrentHashMap<Integer, MessagesController> instances = new ConcurrentHashMap<>();

    public final int currentAccount;
    private final ConcurrentHashMap<Long, TLRPC.User> users = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, TLRPC.Chat> chats = new ConcurrentHashMap<>();

    private MessagesController(int account) {
        currentAccount = account;
    }

    public static MessagesController getInstance(int account) {
        return instances.computeIfAbsent(account, MessagesController::new);
    }

    public TLRPC.User getUser(long id) {
        return users.get(id);
    }

    public TLRPC.Chat getChat(long id) {
        return chats.get(id);
    }

    /** Stores a user under user.id. */
    public void putUser(TLRPC.User user) {
        if (user != null) {
            users.put(user.id, user);
        }
    }

    /** Stores a chat under chat.id (positive; dialogs use -id). */
    public void putChat(TLRPC.Chat chat) {
        if (chat != null) {
            chats.put(chat.id, chat);
        }
    }
}
