/*
 * Stand-in for the sync server that PrintNotificationService sends the live print status to; the
 * real one cannot be had here. Written from the service's calls alone. Start it with
 * `java stubs/SyncServer.java PORT` and point the app at it with
 * -Dcyderia.sync.url=http://127.0.0.1:PORT/api/sync/printer. It listens on 127.0.0.1 only.
 * POST /api/sync/printer with `Authorization: Bearer <key>` and a JSON object keeps that state as
 * the latest for the key and prints it; GET with the same key answers the stored state.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SyncServer {
    private static final Map<String, String> STATES = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/sync/printer", SyncServer::handle);
        server.start();
        System.out.println("SyncServer na http://127.0.0.1:" + port + "/api/sync/printer");
    }

    private static void handle(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String key = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        if (key.isEmpty()) {
            reply(ex, 401, "");
        } else if ("POST".equals(ex.getRequestMethod())) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (!body.startsWith("{") || new Json(body).value() != body.length()) {
                reply(ex, 400, "");
                return;
            }
            STATES.put(key, body);
            System.out.println(key + " " + body);
            reply(ex, 200, "");
        } else if ("GET".equals(ex.getRequestMethod())) {
            String state = STATES.get(key);
            reply(ex, state == null ? 404 : 200, state == null ? "" : state);
        } else {
            reply(ex, 405, "");
        }
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** Checks JSON syntax: value() returns where the value at the start ends, or -1. */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) { this.s = s; }

        int value() {
            skip();
            if (i >= s.length()) return -1;
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                char close = c == '{' ? '}' : ']';
                i++;
                skip();
                if (i < s.length() && s.charAt(i) == close) return ++i;
                while (true) {
                    if (c == '{') {
                        skip();
                        if (i >= s.length() || s.charAt(i) != '"' || string() < 0) return -1;
                        skip();
                        if (i >= s.length() || s.charAt(i++) != ':') return -1;
                    }
                    if (value() < 0) return -1;
                    skip();
                    if (i >= s.length()) return -1;
                    char n = s.charAt(i++);
                    if (n == close) return skipped();
                    if (n != ',') return -1;
                }
            }
            if (c == '"') return string() < 0 ? -1 : skipped();
            int start = i;
            while (i < s.length() && "+-.eE0123456789truefalsn".indexOf(s.charAt(i)) >= 0) i++;
            String word = s.substring(start, i);
            if (word.equals("true") || word.equals("false") || word.equals("null")
                    || word.matches("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?")) return skipped();
            return -1;
        }

        private int string() {
            for (i++; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '\\') i++;
                else if (c == '"') return ++i;
                else if (c < 0x20) return -1;
            }
            return -1;
        }

        private int skipped() {
            skip();
            return i;
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }
    }
}
