// Plain stand-in for the host app's SQLiteCursor: wraps an Android cursor.
package org.telegram.SQLite;

import android.database.Cursor;

import org.telegram.tgnet.NativeByteBuffer;

public class SQLiteCursor {

    private final Cursor cursor;

    public SQLiteCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    public boolean next() {
        return cursor.moveToNext();
    }

    public int intValue(int column) {
        return cursor.getInt(column);
    }

    /** The blob of a column as a buffer to read from, or null. */
    public NativeByteBuffer byteBufferValue(int column) {
        if (cursor.isNull(column)) {
            return null;
        }
        byte[] bytes = cursor.getBlob(column);
        return bytes != null ? new NativeByteBuffer(bytes) : null;
    }

    public void dispose() {
        cursor.close();
    }
}
