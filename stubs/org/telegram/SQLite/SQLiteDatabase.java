// Plain stand-in for the host app's SQLiteDatabase: wraps an Android SQLite database.
package org.telegram.SQLite;

public class SQLiteDatabase {

    private final android.database.sqlite.SQLiteDatabase database;

    public SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    /** Runs a query; the arguments fill its ? placeholders. */
    public SQLiteCursor queryFinalized(String sql, Object... args) {
        String[] bind = null;
        if (args != null && args.length > 0) {
            bind = new String[args.length];
            for (int i = 0; i < args.length; i++) {
                bind[i] = String.valueOf(args[i]);
            }
        }
        return new SQLiteCursor(database.rawQuery(sql, bind));
    }
}
