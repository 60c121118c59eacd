// Part of the stand-in server for the app's outside services (see StubServer): one HTTP request and its answer.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Call {
    final HttpExchange exchange;
    final String method, path;
    private final Map<String, String> params = new LinkedHashMap<>();
    private byte[] body;

    Call(HttpExchange exchange) {
        this.exchange = exchange;
        method = exchange.getRequestMethod();
        path = exchange.getRequestURI().getPath();
        parse(exchange.getRequestURI().getRawQuery());
    }

    private void parse(String encoded) {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.putIfAbsent(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    byte[] body() throws IOException {
        if (body == null) {
            body = exchange.getRequestBody().readAllBytes();
            String type = header("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) parse(text());
        }
        return body;
    }

    String text() throws IOException {
        return new String(body(), StandardCharsets.UTF_8);
    }

    JsonElement json() throws IOException {
        String text = text();
        return text.isBlank() ? JsonNull.INSTANCE : JsonParser.parseString(text);
    }

    /** A query parameter, or a field of a form-encoded body. */
    String param(String name) throws IOException {
        body();
        return params.get(name);
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** The credential of an "Authorization: <type> <credential>" header. */
    String bearer() {
        String header = header("Authorization");
        if (header == null || header.isBlank()) return null;
        return header.substring(header.trim().lastIndexOf(' ') + 1).trim();
    }

    void send(int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) exchange.getResponseBody().write(data);
    }

    void json(int status, Object value) throws IOException {
        String text = value instanceof JsonElement e ? StubServer.GSON.toJson(e) : StubServer.GSON.toJson(value);
        send(status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    void error(int status, String error, String message) throws IOException {
        json(status, StubServer.obj("error", error, "message", message));
    }

    /** A Milo 401: ErrorResponseHelper signs the app out for a listed reason_code with action "revoke". */
    void unauthorized(String reasonCode, String action, String message) throws IOException {
        json(401, StubServer.obj("error", "unauthorized", "message", message, "reason_code", reasonCode, "action", action));
    }

    static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    void redirect(String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        send(302, "text/html; charset=utf-8", ("<a href=\"" + esc(location) + "\">continue</a>").getBytes(StandardCharsets.UTF_8));
    }
}
