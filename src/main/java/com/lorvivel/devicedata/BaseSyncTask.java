/*
 * Runs one sync type as a loop. Each pass queries up to 100 rows by ascending rowid, turns each
 * row into JSON and hands the chunk to SyncExecutor through a SyncRequest; it then deletes the
 * uploaded rows and queries again. Subclasses supply the type and table and may walk further
 * tables through nextTable. The error field links the loop and onResultError: run clears it at the
 * start and reads it after each upload. A run without error stores the last sync time, and every
 * run ends by logging and telling the listener.
 */
package com.lorvivel.devicedata;

import android.content.Context;
import android.database.Cursor;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uploads the rows of its table(s) to the SDK's server in chunks, deletes what the server took,
 * stores the last sync time of its type and applies the server time from the reply.
 */
public abstract class BaseSyncTask {
    public static final String KEY_SERVER_URL = "KEY_SYNC_SERVER_URL";
    /**
     * Rows per upload; a chunk shorter than this means the current table is drained.
     */
    static final int CHUNK_SIZE = 100;

    public String tag = "BaseSyncTask";
    public Context context;
    public boolean isForceSync;
    public SyncSource syncSource;
    /**
     * Reset to 0 by each run and sent as the chunk number.
     */
    public int chunkIndex;
    public Logger logger;
    protected final SyncTaskListener syncListener;
    /**
     * Null means no failure so far; set by exceptions caught in run or by onResultError.
     */
    private String error;

    public BaseSyncTask(Context context, boolean isForceSync, SyncSource source, SyncTaskListener syncListener) {
        this.context = context.getApplicationContext();
        this.isForceSync = isForceSync;
        this.syncSource = source;
        this.syncListener = syncListener;
        this.logger = Logger.getInstance(this.context);
    }

    public abstract SyncType getSyncType();

    /** The table whose rows this task uploads. */
    public abstract String getTableName();

    /** Moves getTableName on to a further table of this type, if there is one; none here. */
    public boolean nextTable() {
        return false;
    }

    /** One row as JSON; every column but the internal row id. */
    public JSONObject toJson(Cursor cursor) throws Exception {
        JSONObject json = new JSONObject();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String name = cursor.getColumnName(i);
            // _rid is the rowid alias run adds to the projection for the delete; it is not sent.
            if ("_rid".equals(name)) {
                continue;
            }
            // Integers go as long and floats as double; NULL columns are left out, and any other
            // type is sent as its string.
            int type = cursor.getType(i);
            if (type == Cursor.FIELD_TYPE_INTEGER) {
                json.put(name, cursor.getLong(i));
            } else if (type == Cursor.FIELD_TYPE_FLOAT) {
                json.put(name, cursor.getDouble(i));
            } else if (type != Cursor.FIELD_TYPE_NULL) {
                json.put(name, cursor.getString(i));
            }
        }
        json.put("syncSource", syncSource == null ? SyncSource.NotDefined.name() : syncSource.name());
        return json;
    }

    /** Interval between unforced syncs of this type, 15 minutes. */
    public long getAllowedSyncInterval() {
        return 900000L;
    }

    public boolean shouldSync() {
        // A disabled sync or an upgrade blocks even a forced run.
        if (isDbUpgrading() || !AppSettings.getInstance(context).isSyncEnabled()) {
            return false;
        }
        if (isForceSync) {
            return true;
        }
        long lastSyncTime = AppSettings.getInstance(context).getLastSyncTime(getSyncType().name());
        // With the last sync at 1,000,000 and now at 1,600,000 the gap is 600,000, below 900,000,
        // so an unforced run is refused.
        return LorvivelTimeStampUtil.getInstance().getTime(context) - lastSyncTime >= getAllowedSyncInterval();
    }

    /** No schema upgrade runs outside the provider's own open, so a sync never meets one. */
    public boolean isDbUpgrading() {
        return false;
    }

    public DataTypeFilter getDataTypeFilter() {
        return new DataTypeFilter(AppSettings.getInstance(context).getFilterConfig(), context);
    }

    public static String getServerUrl(Context context) {
        // Used when no server URL is stored under KEY_SERVER_URL.
        return AppSettings.getInstance(context).preferences.getString(KEY_SERVER_URL, "http://sync.example:8080");
    }

    /** Runs the whole task on the calling thread and tells the listener the result. */
    public void run() {
        // Reported to the listener as a failure; the last sync time is left unchanged.
        if (!shouldSync()) {
            finish(false, "sync not allowed");
            return;
        }
        error = null;
        chunkIndex = 0;
        String url = getServerUrl(context) + "/sync/" + getSyncType().name();
        // With collection off no rows go up, but an empty request still brings the server's config.
        boolean collecting = DataCollectionUtils.isDataCollectionEnabled(context);
        if (!collecting) {
            // Count 0 and an empty body; the loop is then skipped and, without an error, the run
            // still stores its sync time.
            scheduleSync(url, 0, new JSONObject(), null);
        }
        while (collecting) {
            // Each pass starts again from the lowest rowid, since the previous chunk's rows are
            // deleted by then.
            QueryParams.QueryBuilder builder = new QueryParams.QueryBuilder(getTableName());
            builder.setLimit(CHUNK_SIZE);
            QueryParams params = builder.build();
            params.projection = new String[]{"rowid AS _rid", "*"};
            params.sortOrder = "rowid ASC";
            JSONArray rows = new JSONArray();
            long lastRowId = -1;
            Cursor cursor = DataCollectionUtils.queryTable(context, params);
            // A null cursor ends the loop without setting error, so the run still counts as
            // successful.
            if (cursor == null) {
                break;
            }
            try {
                while (cursor.moveToNext()) {
                    // Rows come in ascending rowid, so after the loop this holds the largest id in
                    // the chunk.
                    lastRowId = cursor.getLong(cursor.getColumnIndexOrThrow("_rid"));
                    rows.put(toJson(cursor));
                }
            } catch (Exception e) {
                error = String.valueOf(e.getMessage());
            } finally {
                cursor.close();
            }
            // An empty table with a further table to go moves on without an upload.
            if (error == null && rows.length() == 0 && nextTable()) {
                continue;
            }
            // An error, or no rows in the last table, ends the run.
            if (error != null || rows.length() == 0) {
                break;
            }
            JSONObject data = new JSONObject();
            try {
                data.put("type", getSyncType().name());
                data.put("chunk", chunkIndex);
                data.put("rows", rows);
            } catch (Exception e) {
                error = String.valueOf(e.getMessage());
                break;
            }
            scheduleSync(url, rows.length(), data, null);
            // A failure reported through onResultError during the upload call stops here, before
            // any row is deleted.
            if (error != null) {
                break;
            }
            // Deletes only up to the last uploaded rowid, so rows with a higher rowid stay for the
            // next chunk.
            DataCollectionUtils.deleteRows(context, getTableName(), "rowid <= ?", new String[]{String.valueOf(lastRowId)});
            chunkIndex++;
            // A full chunk of 100 loops again; 37 rows means the table is drained, and the loop
            // continues only if nextTable finds another table.
            if (rows.length() < CHUNK_SIZE && !nextTable()) {
                break;
            }
        }
        if (error == null) {
            // Only a run without error moves the last sync time forward, so after a failure the
            // next unforced check passes again.
            AppSettings.getInstance(context).setLastSyncTime(getSyncType().name(),
                    LorvivelTimeStampUtil.getInstance().getTime(context));
        }
        finish(error == null, error);
    }

    private void finish(boolean success, String message) {
        Logger.log(context, Logger.Level.DEBUG, Logger.Category.SYNC_MANAGER, Logger.Type.SYNC, tag, "run()",
                "Type: " + getSyncType().name() + " success: " + success + (message == null ? "" : " " + message));
        if (syncListener != null) {
            syncListener.onSyncDone(getSyncType(), success, message);
        }
    }

    public void scheduleSync(String url, int count, JSONObject data, String failReason) {
        SyncExecutor.execute(new SyncRequest(context, url, count, this), data, failReason, syncSource);
    }

    /** The server took the chunk: apply its time and keep its remote config and filter. */
    public void onResultSuccess(JSONObject reply) {
        long serverTime = reply.optLong("server_time", 0L);
        // A missing or zero server_time leaves the local clock alone.
        if (serverTime > 0) {
            LorvivelTimeStampUtil.getInstance().setTime(context, serverTime, true);
        }
        JSONObject config = reply.optJSONObject("config");
        // An empty config object is ignored and the stored one stays, while any filter object,
        // even an empty one, replaces the stored filter.
        if (config != null && config.length() > 0) {
            AppSettings.getInstance(context).preferences.edit().putString(AppSettings.KEY_CONFIG, config.toString()).apply();
        }
        JSONObject filter = reply.optJSONObject("filter");
        if (filter != null) {
            AppSettings.getInstance(context).preferences.edit().putString(AppSettings.KEY_FILTERS, filter.toString()).apply();
        }
    }

    public void onResultError(String errorMessage, Object obj) {
        // A null message still marks the run as failed, with a default text.
        error = errorMessage == null ? "sync failed" : errorMessage;
        Logger.log(context, Logger.Level.ERROR, Logger.Category.SYNC_MANAGER, Logger.Type.SYNC, tag, "onResultError()",
                "Type: " + getSyncType().name() + " error: " + errorMessage);
    }
}
