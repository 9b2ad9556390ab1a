// Stand-in for the app's own Discuz server: the JDK HTTP server, routing each request by the last segment of its path.
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves the stub data over HTTP. start reads stubs/server/data.json, relative to the working
 * directory, into a fresh Store and binds the JDK HttpServer to the loopback address. Every path
 * goes to handle, which parses the query and form parameters into a Call and picks a Store method
 * by the path's last segment. It then writes the reply JSON with the Call's status, and a
 * RuntimeException becomes a 500 reply with code -500. start and stop share the one static server
 * and are both synchronized.
 */
public class StubServer {

    private static HttpServer server;

    /** Starts on the loopback address (port 0 = any free port) and returns the base URL, e.g. http://127.0.0.1:PORT/. */
    public static synchronized String start(int port) {
        try {
            Store store = new Store(JsonParser.parseString(Files.readString(Path.of("stubs/server/data.json"))).getAsJsonObject());
            InetAddress loopback = InetAddress.getLoopbackAddress();
            // A backlog of 0 makes the JDK use its system default.
            HttpServer s = HttpServer.create(new InetSocketAddress(loopback, port), 0);
            s.createContext("/", ex -> handle(store, ex));
            s.start();
            server = s;
            // With port 0, getAddress() reports the port the system actually chose.
            return "http://" + loopback.getHostAddress() + ":" + s.getAddress().getPort() + "/";
        } catch (IOException e) {
            // A failure to read the data file or to bind the port reaches the caller unchecked.
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            // A delay of 0 stops at once, without waiting for exchanges in progress.
            server.stop(0);
            server = null;
        }
    }

    public static void main(String[] args) {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
    }

    private static void handle(Store store, HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            // For example, /x/forum.php gives forum.php and / gives "". The raw path is used, so a
            // percent-encoded name matches no route.
            String name = path.substring(path.lastIndexOf('/') + 1);
            // Parameters are parsed before the apk check, so a POST body is read even for an apk
            // download.
            Map<String, String> p = params(ex);
            Call call = new Call(ex, p);
            if (name.endsWith(".apk") && name.equals(store.apkFileName())) {
                send(ex, 200, "application/vnd.android.package-archive", store.apk);
                return;
            }
            JsonObject reply;
            switch (name) {
                case "elreto_wechat.php": reply = store.wechat(call); break;
                case "app_manager.php": reply = store.appManager(call); break;
                case "home.php": reply = store.home(call); break;
                case "forum.php": reply = store.forum(call); break;
                case "search.php": reply = store.search(call); break;
                case "member.php": reply = store.member(call); break;
                case "sign_params.php": reply = store.sign(call); break;
                case "userinfo": reply = store.wechatUserInfo(call); break;
                // The 404 still carries a JSON body; Store methods may also set call.status
                // themselves.
                default: reply = Store.error(-404, "not found: " + path); call.status = 404;
            }
            send(ex, call.status, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            JsonObject reply = Store.error(-500, String.valueOf(e));
            send(ex, 500, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            // Closing in finally ends the exchange on every path, including early return and
            // error.
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // In the JDK a length of 0 means chunked encoding, and -1 means no body, so an empty body
        // is sent chunked.
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    /** Query parameters, then the form body's (a form field wins over a query parameter of the same name). */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        // HashMap.put overwrites, so a repeated key keeps its last value, and form fields decoded
        // after the query win.
        Map<String, String> p = new HashMap<>();
        decode(ex.getRequestURI().getRawQuery(), p);
        // Only POST bodies are read, and they are decoded as a form whatever their Content-Type.
        if ("POST".equals(ex.getRequestMethod())) {
            decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void decode(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        // For example, "a=1&b" gives a=1 and b="". URLDecoder turns + into a space, and a bad %
        // escape throws IllegalArgumentException, which handle answers with 500.
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** One request: its parameters, its login session cookie, the base URL it reached, and the reply status. */
    static class Call {
        final HttpExchange ex;
        final Map<String, String> p;
        int status = 200;

        Call(HttpExchange ex, Map<String, String> p) {
            this.ex = ex;
            this.p = p;
        }

        String get(String key) {
            // A missing key gives "", never null, so callers can call equals or trim on the result
            // directly.
            return p.getOrDefault(key, "");
        }

        int getInt(String key, int fallback) {
            try {
                // A value is trimmed first, so " 3 " gives 3; "" or a non-number gives the
                // fallback.
                return Integer.parseInt(get(key).trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        String base() {
            return "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
        }

        String cookie(String name) {
            // Only the first Cookie header is read.
            String header = ex.getRequestHeaders().getFirst("Cookie");
            if (header == null) return null;
            for (String part : header.split(";")) {
                // The limit of 2 lets a value contain '='. The first matching name wins, and its
                // value is returned undecoded.
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) return kv[1];
            }
            return null;
        }

        void setCookie(String value) {
            // add rather than set, so several cookies can be set in one reply.
            ex.getResponseHeaders().add("Set-Cookie", value);
        }
    }
}
