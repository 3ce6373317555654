// Plain stand-in for the host app's MessagesStorage: messages in an Android SQLite file
// (table messages_v2) and a storage queue with its own thread.
package org.telegram.messenger;

import android.content.ContentValues;
import android.content.Context;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

import org.telegram.SQLite.SQLiteDatabase;
import org.telegram.tgnet.NativeByteBuffer;
import org.telegram.tgnet.TLRPC;

public class MessagesStorage {

    private static final ConcurrentHashMap<Integer, MessagesStorage> instances = new ConcurrentHashMap<>();

    public final int currentAccount;
    private final DispatchQueue storageQueue;
    private android.database.sqlite.SQLiteDatabase androidDatabase;
    private SQLiteDatabase database;

    private MessagesStorage(int account) {
        currentAccount = account;
        storageQueue = new DispatchQueue("storageQueue_" + account);
    }

    public static MessagesStorage getInstance(int account) {
        return instances.computeIfAbsent(account, MessagesStorage::new);
    }

    public DispatchQueue getStorageQueue() {
        return storageQueue;
    }

    /** Opens (on first use) the file messages_<account>.db in the app's files dir. */
    public synchronized SQLiteDatabase getDatabase() {
        if (database == null) {
            Context context = ApplicationLoader.applicationContext;
            File file = new File(context.getFilesDir(), "messages_" + currentAccount + ".db");
            androidDatabase = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null);
            androidDatabase.execSQL("CREATE TABLE IF NOT EXISTS messages_v2(mid INTEGER, uid INTEGER, date INTEGER, out INTEGER, data BLOB, PRIMARY KEY(mid, uid))");
            androidDatabase.execSQL("CREATE INDEX IF NOT EXISTS uid_date_mid_idx_messages_v2 ON messages_v2(uid, date, mid)");
            database = new SQLiteDatabase(androidDatabase);
        }
        return database;
    }

    /** Stores (or replaces) a message of a dialog; id, date and out also go to their columns. */
    public void putMessage(long dialogId, TLRPC.Message message) {
        getDatabase();
        NativeByteBuffer data = new NativeByteBuffer(64);
        message.serializeToStream(data);
        ContentValues values = new ContentValues();
        values.put("mid", message.id);
        values.put("uid", dialogId);
        values.put("date", message.date);
        values.put("out", message.out ? 1 : 0);
        values.put("data", data.toByteArray());
        data.reuse();
        synchronized (this) {
            androidDatabase.insertWithOnConflict("messages_v2", null, values, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE);
        }
    }
}
