/*
 * Builds a JSON body of the sync source, the row count, an optional fail reason and the payload,
 * then posts it to the request's URL. It reports back to request.task on the calling thread:
 * onResultSuccess with the parsed reply for a 2xx status, onResultError otherwise. Any exception,
 * including a reply that is not JSON, is logged and reported as an error. The connection is closed
 * in every case.
 */
package com.lorvivel.devicedata;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.networkproxy.sync.SyncSource;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts a sync chunk as JSON to the SDK's server and answers through the request's task, on the
 * calling thread.
 */
public class SyncExecutor {

    public static void execute(SyncRequest request, JSONObject data, String failReason, SyncSource source) {
        HttpURLConnection connection = null;
        try {
            JSONObject body = new JSONObject();
            // A null source is sent as NotDefined.
            body.put("syncSource", source == null ? SyncSource.NotDefined.name() : source.name());
            body.put("count", request.count);
            // failReason is left out of the body when null.
            if (failReason != null) {
                body.put("failReason", failReason);
            }
            body.put("payload", data);
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(request.url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Allows 15 seconds each for connecting and for reading the reply.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            int code = connection.getResponseCode();
            // A 404, for example, reports "HTTP 404" with the code as the error object, and no
            // reply body is read.
            if (code < 200 || code >= 300) {
                request.task.onResultError("HTTP " + code, code);
                return;
            }
            String reply = read(connection.getInputStream());
            // An empty reply counts as success with an empty object.
            request.task.onResultSuccess(reply.isEmpty() ? new JSONObject() : new JSONObject(reply));
        } catch (Exception e) {
            Logger.log(request.context, Logger.Level.ERROR, Logger.Category.SYNC_MANAGER, Logger.Type.SYNC,
                    "SyncExecutor", "execute()", String.valueOf(e));
            // getMessage may be null, and String.valueOf turns that into the text "null".
            request.task.onResultError(String.valueOf(e.getMessage()), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read blocks until at least one byte arrives and returns -1 at end of stream, so the
            // loop ends only at end of stream.
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
