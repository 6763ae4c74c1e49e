// Stand-in for the SQLite project's Android bindings (org.sqlite.database, sqlite.org/android),
// which Maven Central does not serve. It hands the work on to Android's own
// android.database.DatabaseUtils.
package org.sqlite.database;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class DatabaseUtils {

    public static long queryNumEntries(SQLiteDatabase db, String table) {
        return android.database.DatabaseUtils.queryNumEntries(db.unwrap(), table);
    }
}
