// Stand-in for the SQLite project's Android bindings (org.sqlite.database, sqlite.org/android),
// which Maven Central does not serve. It hands the work on to Android's own
// android.database.sqlite.SQLiteDatabase.
package org.sqlite.database.sqlite;

public final class SQLiteDatabase {

    private final android.database.sqlite.SQLiteDatabase database;

    public SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    /** The Android database this one hands on to. */
    public android.database.sqlite.SQLiteDatabase unwrap() {
        return database;
    }
}
