/*
 * Stand-in for the app's server (MyPref "server_url"), which is not available. A small HTTP server
 * on the JDK's com.sun.net.httpserver: GET /data serves the news lists, map markers and figures
 * from server-data.json beside this class (or a file given on the command line); POST /report and
 * POST /event keep each body received, so a run can read them back (GET /reports, GET /events,
 * or reports() and events() in code).
 * Start: java org.evlato.virus.server.AppServer [port] [data.json]
 */
package org.evlato.virus.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppServer {

    private final HttpServer server;
    private final byte[] data;
    private final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public AppServer(int port, byte[] data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/data", ex -> reply(ex, 200, this.data));
        server.createContext("/report", ex -> keep(ex, reports));
        server.createContext("/event", ex -> keep(ex, events));
        server.createContext("/reports", ex -> reply(ex, 200, list(reports)));
        server.createContext("/events", ex -> reply(ex, 200, list(events)));
    }

    /** The data file shipped beside this class. */
    public static byte[] defaultData() throws IOException {
        try (InputStream in = AppServer.class.getResourceAsStream("server-data.json")) {
            if (in != null) return in.readAllBytes();
        }
        return Files.readAllBytes(Paths.get("stubs/org/evlato/virus/server/server-data.json"));
    }

    public AppServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Base URL to put under MyPref "server_url". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<String> reports() {
        synchronized (reports) { return new ArrayList<>(reports); }
    }

    public List<String> events() {
        synchronized (events) { return new ArrayList<>(events); }
    }

    private static byte[] list(List<String> items) {
        synchronized (items) {
            return ("[" + String.join(",", items) + "]").getBytes(StandardCharsets.UTF_8);
        }
    }

    private static void keep(HttpExchange ex, List<String> into) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            reply(ex, 405, new byte[0]);
            return;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(body);
        }
        into.add(body.toString(StandardCharsets.UTF_8));
        reply(ex, 200, "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        byte[] data = args.length > 1 ? Files.readAllBytes(Paths.get(args[1])) : defaultData();
        AppServer s = new AppServer(port, data).start();
        System.out.println("App server stand-in at " + s.url());
    }
}
