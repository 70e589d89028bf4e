// The backend replacement: the company's REST API and Google's web services in one small HTTP
// server on 127.0.0.1 (free port), with all state in memory. Started in-process by the start and
// by tests; the app reaches it through Vars.ServerUrl and Vars.GoogleApiUrl.
package stubs.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Runs one JDK HttpServer on the loopback address, on a port the system picks. While the server is
 * running, start only returns its URL; each real start builds a new Store and route table, so no
 * state survives stop. Every request goes through dispatch: the method plus the lower-cased raw
 * path selects a handler that one of the Api classes registered. The handler runs while holding
 * the Store's monitor, and any exception becomes a 500 reply whose Message is the exception text.
 * Call reads the whole body into memory and lower-cases query and form names, so q ignores case,
 * while qAll scans the raw query again to collect repeated names. An empty reply is sent with
 * length -1, which means no body.
 */
public final class Backend {

    private static HttpServer server;
    private static String baseUrl;
    private static Store store;
    private static final Map<String, Handler> routes = new HashMap<>();

    private Backend() {
    }

    /** Starts the server on 127.0.0.1 and a free port; returns its base URL. */
    public static synchronized String start() {
        if (server != null) {
            return baseUrl;
        }
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException("backend replacement cannot listen", e);
        }
        baseUrl = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
        store = new Store(baseUrl);
        routes.clear();
        AccountApi.register(store);
        RiderApi.register(store);
        RideApi.register(store);
        MapsApi.register(store);
        server.createContext("/", Backend::dispatch);
        server.start();
        return baseUrl;
    }

    /** The base URL while started, else null. */
    public static synchronized String baseUrl() {
        return baseUrl;
    }

    /** The bodies of the mails and SMS the backend sent to one address or phone number, oldest first. */
    public static synchronized List<String> messagesTo(String to) {
        List<String> bodies = new ArrayList<>();
        if (store != null) {
            synchronized (store) {
                for (JsonObject message : store.outbox) {
                    if (to.equals(Json.str(message, "To"))) {
                        bodies.add(Json.str(message, "Body"));
                    }
                }
            }
        }
        return bodies;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
        }
        server = null;
        baseUrl = null;
        store = null;
    }

    /* ------------------------------------------------------------------ */

    interface Handler {
        Reply handle(Call call) throws Exception;
    }

    /** Routes are matched on method and lower-cased path, as the API's paths are case-blind. */
    static void route(String method, String path, Handler handler) {
        routes.put(method + " " + path.toLowerCase(Locale.US), handler);
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Call call = new Call(exchange);
            Handler handler = routes.get(call.method + " " + call.path.toLowerCase(Locale.US));
            if (handler == null) {
                reply = Reply.error(404, "No resource matches " + call.method + " " + call.path);
            } else {
                Store current = store;
                synchronized (current) {
                    reply = handler.handle(call);
                }
            }
        } catch (Exception e) {
            reply = Reply.error(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.data.length == 0 ? -1 : reply.data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.data);
        }
    }

    /** One request: method, path, decoded query, body. */
    static final class Call {
        final String method;
        final String path;
        final Map<String, String> query;
        final String rawQuery;
        final byte[] body;
        final String authorization;

        Call(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod().toUpperCase(Locale.US);
            path = exchange.getRequestURI().getRawPath();
            rawQuery = exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery();
            query = parsePairs(rawQuery);
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;
                while ((n = in.read(chunk)) > 0) {
                    buffer.write(chunk, 0, n);
                }
                body = buffer.toByteArray();
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            authorization = auth == null ? "" : auth;
        }

        /** A query value ("" when absent); names are case-blind. */
        String q(String name) {
            String value = query.get(name.toLowerCase(Locale.US));
            return value == null ? "" : value;
        }

        /** Every value of a repeated query name (as "markers" of the static map). */
        List<String> qAll(String name) {
            List<String> values = new ArrayList<>();
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && decode(pair.substring(0, eq)).equalsIgnoreCase(name)) {
                    values.add(decode(pair.substring(eq + 1)));
                }
            }
            return values;
        }

        long qLong(String name) {
            return Json.toLong(q(name));
        }

        double qDouble(String name) {
            return Json.toDouble(q(name));
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The JSON body ({} when empty). */
        JsonObject json() {
            String text = text().trim();
            if (text.isEmpty()) {
                return new JsonObject();
            }
            JsonElement element = JsonParser.parseString(text);
            return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        }

        /** An urlencoded form body, names lower-cased. */
        Map<String, String> form() {
            return parsePairs(text());
        }

        String bearerToken() {
            return authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : "";
        }

        private static Map<String, String> parsePairs(String raw) {
            Map<String, String> pairs = new HashMap<>();
            if (raw == null || raw.isEmpty()) {
                return pairs;
            }
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                pairs.put(decode(name).toLowerCase(Locale.US), decode(value));
            }
            return pairs;
        }

        private static String decode(String text) {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        }
    }

    /** One answer: status, content type, bytes. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] data;

        Reply(int status, String type, byte[] data) {
            this.status = status;
            this.type = type;
            this.data = data;
        }

        static Reply json(JsonElement element) {
            return json(200, element);
        }

        static Reply json(int status, JsonElement element) {
            return new Reply(status, "application/json; charset=utf-8", element.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(String text) {
            return new Reply(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Reply png(byte[] png) {
            return new Reply(200, "image/png", png);
        }

        static Reply error(int status, String message) {
            JsonObject error = new JsonObject();
            error.addProperty("Message", message);
            return json(status, error);
        }
    }
}
