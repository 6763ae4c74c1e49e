package com.lorvivel.devicedata;

import android.content.Context;

import com.lorvivel.android.database.provider.LorvivelContentProvider;

/**
 * Row counts of the SDK database.
 */
public class DatabaseStats {

    /** Total rows over every table of lorvivel_db.db. */
    public static long getRowCount(Context context) {
        long total = 0;
        for (String table : LorvivelContentProvider.tableNames(context)) {
            total += DataCollectionUtils.countTableRows(context, table);
        }
        return total;
    }
}
