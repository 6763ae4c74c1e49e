package com.lorvivel.devicedata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lorvivel.android.database.BaseTableHandler;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.networkproxy.sync.SyncSource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores doze on/off changes with timestamps in epoch seconds, one row per distinct second and
 * mode.
 */
public class DeviceIdleTable extends BaseTableHandler {

    public final String tag = DeviceIdleTable.class.getSimpleName();

    public static DeviceIdleTable instance;

    public static DeviceIdleTable getInstance() {
        if (instance == null) {
            instance = new DeviceIdleTable();
        }
        return instance;
    }

    @Override
    public String getTableName() {
        return "device_idle";
    }

    @Override
    public Priority getPriority() {
        // MEDIUM priority, so deleteOldRecords always deletes here. Only HIGH_NEVER_ERASE skips
        // deletion.
        return Priority.MEDIUM;
    }

    @Override
    public void deleteOldRecords(Context context, int numDays) {

        if (getPriority() != Priority.HIGH_NEVER_ERASE) {
            // Works because timestamps are stored in seconds, matching strftime('%s'). With
            // numDays 7, rows at or before 7 days ago are removed.
            String selection = "timestamp <= strftime('%s', 'now', '-" + numDays + " day') ";
            String[] selectionArgs = null;
            DataCollectionUtils.deleteRows(context, getTableName(), selection, selectionArgs);
        }
    }

    public void insertDeviceIdle(final Context context, long timestamp, boolean deviceIdle) {

        DataTypeFilter dataTypeFilter = new DataTypeFilter(AppSettings.getInstance(context).getFilterConfig(), context);
        if (dataTypeFilter.isAllowed("idles")) {
            // Milliseconds to seconds, e.g. 1234567 ms becomes 1234 s. Two events in the same
            // second share a timestamp.
            timestamp = timestamp / 1000L;
            String deviceIdleStr = deviceIdle ? "1" : "0";
            // The same mode twice in one second is stored once. Two different modes in the same
            // second are both stored.
            String[] selectionArgs = new String[]{String.valueOf(timestamp), deviceIdleStr};
            final QueryParams.QueryBuilder queryBuilder = new QueryParams.QueryBuilder(getTableName());
            queryBuilder.setLimit(1);
            queryBuilder.selection = "timestamp = ? AND device_idle_mode = ?";
            queryBuilder.selectionArgs = selectionArgs;
            queryBuilder.orderBy = "timestamp DESC";
            Cursor cursor = DataCollectionUtils.queryTable(context, queryBuilder.build());

            // A null cursor means nothing is inserted.
            if (cursor != null) {
                try {
                    // insert only if the same record is not stored yet
                    if (cursor.getCount() == 0) {
                        final ContentValues cv = new ContentValues();
                        cv.put("timestamp", timestamp);
                        cv.put("device_idle_mode", deviceIdle);
                        DataCollectionUtils.insertRow(context, getTableName(), cv);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }
            }

        } else {
            Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.DEFAULT, tag
                    , "insert()", "Doesn't write data to " + getTableName() + " table exist in collector black list");

        }

    }

    @Override
    public JSONObject toJson(Cursor cursor, SyncSource dataSource) {
        JSONObject jsonRecord = new JSONObject();

        try {
            final long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
            final int deviceIdle = cursor.getInt(cursor.getColumnIndex("device_idle_mode"));

            jsonRecord.put("timestamp", timestamp);
            jsonRecord.put("device_idle_mode", deviceIdle != 0);
            if (dataSource != null) {
                jsonRecord.put("syncSource", dataSource);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonRecord;
    }
}
