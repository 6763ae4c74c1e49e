// Stand-in for the Lorvivel SDK sync server (not available): a small local HTTP server on
// 127.0.0.1 that takes the SDK's JSON uploads (POST /sync/<TYPE>), keeps them so a run can read
// them back, and answers {"status":"ok","server_time":<seconds>,"config":{...},"filter":{...}}.
// A test can make it answer an HTTP error instead.
package com.lorvivel.server;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SyncServerStub {

    /** One upload as received. */
    public static class Upload {
        public final String path;
        public final String body;

        Upload(String path, String body) {
            this.path = path;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final List<Upload> uploads = new ArrayList<>();
    private volatile int errorCode;
    private volatile long serverTimeSeconds;
    private volatile String configJson = "{}";
    private volatile String filterJson = "{}";

    public SyncServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                body = out.toByteArray();
            }
            int code = errorCode;
            byte[] reply;
            if (code != 0) {
                reply = ("{\"status\":\"error\"}").getBytes(StandardCharsets.UTF_8);
            } else {
                synchronized (uploads) {
                    uploads.add(new Upload(exchange.getRequestURI().getPath(), new String(body, StandardCharsets.UTF_8)));
                }
                long time = serverTimeSeconds != 0 ? serverTimeSeconds : System.currentTimeMillis() / 1000L;
                reply = ("{\"status\":\"ok\",\"server_time\":" + time + ",\"config\":" + configJson + ",\"filter\":" + filterJson + "}")
                        .getBytes(StandardCharsets.UTF_8);
                code = 200;
            }
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, reply.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(reply);
            }
        });
        server.start();
    }

    /** Base URL to store as the SDK's server address. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<Upload> getUploads() {
        synchronized (uploads) {
            return new ArrayList<>(uploads);
        }
    }

    /** 0 answers normally; any other value is sent as the HTTP status with nothing kept. */
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setServerTimeSeconds(long serverTimeSeconds) {
        this.serverTimeSeconds = serverTimeSeconds;
    }

    public void setConfigJson(String configJson) {
        this.configJson = configJson;
    }

    public void setFilterJson(String filterJson) {
        this.filterJson = filterJson;
    }

    public void stop() {
        server.stop(0);
    }
}
