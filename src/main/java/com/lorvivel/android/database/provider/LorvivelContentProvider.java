/*
 * Serves the SDK's SQLite tables through the ContentProvider query, insert, delete and update
 * calls. Each call takes its table name from the Uri via DataCollectionUtils.parseQueryUri;
 * queries also take group-by, having and limit from it. All of them then run on the one
 * SQLiteOpenHelper built in onCreate. SQLite errors are logged and returned as null or -1 instead
 * of thrown. tableNames reads the live table list back from sqlite_master.
 */
package com.lorvivel.android.database.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.devicedata.DataCollectionUtils;
import com.lorvivel.devicedata.QueryParams;

import org.sqlite.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK database lorvivel_db.db behind content://authority/table, as DataCollectionUtils builds
 * and parses the Uri.
 */
public class LorvivelContentProvider extends ContentProvider {

    public static final String DATABASE_NAME = "lorvivel_db.db";
    private static final String TAG = "LorvivelContentProvider";

    /**
     * Every statement is CREATE TABLE IF NOT EXISTS, so replaying the list keeps existing tables
     * and their rows; that is what lets onUpgrade just rerun onCreate. A column added to one of
     * these statements does not reach a table that already exists.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE IF NOT EXISTS device_state (id INTEGER PRIMARY KEY AUTOINCREMENT, state_name TEXT,"
                    + " value TEXT, source TEXT, timestamp INTEGER)",
            "CREATE TABLE IF NOT EXISTS device_idle (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER,"
                    + " device_idle_mode INTEGER)",
            "CREATE TABLE IF NOT EXISTS lorvivel_user_attributes (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " param_name TEXT, value_type INTEGER, value_array TEXT, param_value TEXT)",
            "CREATE TABLE IF NOT EXISTS lorvivel_discovered_devices (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " nuid TEXT, timestamp INTEGER, mac TEXT, ip TEXT, state INTEGER)",
            "CREATE TABLE IF NOT EXISTS wifi_scan_results (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER,"
                    + " bssid TEXT, ssid TEXT, level INTEGER, frequency INTEGER)",
            "CREATE TABLE IF NOT EXISTS bluetooth_events (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER,"
                    + " address TEXT, name TEXT, rssi INTEGER, device_type TEXT)",
            "CREATE TABLE IF NOT EXISTS locations_log (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER,"
                    + " latitude REAL, longitude REAL, accuracy REAL, provider TEXT, source TEXT)",
            "CREATE TABLE IF NOT EXISTS engagements (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER,"
                    + " record_type INTEGER, type TEXT, status INTEGER, message TEXT, sdk_version TEXT,"
                    + " app_version TEXT, session_start INTEGER)",
            "CREATE TABLE IF NOT EXISTS system_monitor (id INTEGER PRIMARY KEY AUTOINCREMENT, action TEXT, type TEXT,"
                    + " infos TEXT, error_message TEXT, error_code INTEGER, start_time INTEGER, end_time INTEGER)",
    };

    /**
     * Assigned in onCreate and used by every CRUD call.
     */
    private SQLiteOpenHelper helper;

    public static String getAuthority(Context context) {
        // For a host package com.example.app this gives com.example.app.lorvivel.provider, so each
        // host app has its own authority.
        return context.getPackageName() + ".lorvivel.provider";
    }

    /** The tables lorvivel_db.db holds now. */
    public static List<String> tableNames(Context context) {
        // The list stays empty when queryTable returns no cursor.
        List<String> names = new ArrayList<>();
        Cursor cursor = DataCollectionUtils.queryTable(context, tableQuery());
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Index 0 is name, the only column projected.
                names.add(cursor.getString(0));
            }
            cursor.close();
        }
        return names;
    }

    private static QueryParams tableQuery() {
        QueryParams.QueryBuilder builder = new QueryParams.QueryBuilder("sqlite_master");
        builder.projection = new String[]{"name"};
        // Keeps only tables and drops SQLite's internal ones, such as sqlite_sequence, which
        // AUTOINCREMENT creates and which LIKE 'sqlite%' matches.
        builder.selection = "type = ? AND name NOT LIKE ?";
        builder.selectionArgs = new String[]{"table", "sqlite%"};
        return builder.build();
    }

    @Override
    public boolean onCreate() {
        // Version 1 with the default cursor factory. The helper opens the file, and runs onCreate
        // on a new database, only on the first getReadableDatabase or getWritableDatabase call,
        // not here.
        helper = new SQLiteOpenHelper(getContext(), DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                for (String statement : SCHEMA) {
                    db.execSQL(statement);
                }
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                // Because of IF NOT EXISTS, an upgrade only adds the tables that are not there
                // yet.
                onCreate(db);
            }
        };
        // true reports the provider as loaded even though the database itself has not been opened
        // yet.
        return true;
    }

    public SQLiteDatabase getDatabase() {
        // Each call builds a new org.sqlite SQLiteDatabase around the framework database opened
        // for writing.
        return new SQLiteDatabase(helper.getWritableDatabase());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Table, groupBy, having and limit come from the Uri; projection, selection, arguments and
        // sort order come from the caller.
        QueryParams params = DataCollectionUtils.parseQueryUri(uri);
        try {
            return helper.getReadableDatabase().query(params.tableName, projection, selection, selectionArgs,
                    params.groupBy, params.having, sortOrder, params.limit);
        } catch (SQLiteException e) {
            Logger.log(getContext(), Logger.Level.ERROR, Logger.Category.DATABASE, TAG, "query", e);
            // Callers of a failed query get a null cursor.
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = DataCollectionUtils.parseQueryUri(uri).tableName;
        try {
            long id = helper.getWritableDatabase().insert(table, null, values);
            return id == -1 ? null : ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
        } catch (SQLiteException e) {
            Logger.log(getContext(), Logger.Level.ERROR, Logger.Category.DATABASE, TAG, "insert", e);
            return null;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = DataCollectionUtils.parseQueryUri(uri).tableName;
        try {
            // Returns the number of rows deleted.
            return helper.getWritableDatabase().delete(table, selection, selectionArgs);
        } catch (SQLiteException e) {
            Logger.log(getContext(), Logger.Level.ERROR, Logger.Category.DATABASE, TAG, "delete", e);
            // -1 separates a failed delete from one that matched no rows, which returns 0.
            return -1;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = DataCollectionUtils.parseQueryUri(uri).tableName;
        try {
            // Returns the number of rows changed; a failure returns -1 below, as in delete.
            return helper.getWritableDatabase().update(table, values, selection, selectionArgs);
        } catch (SQLiteException e) {
            Logger.log(getContext(), Logger.Level.ERROR, Logger.Category.DATABASE, TAG, "update", e);
            return -1;
        }
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is declared for these Uris.
        return null;
    }
}
