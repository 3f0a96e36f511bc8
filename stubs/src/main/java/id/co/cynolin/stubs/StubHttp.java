package id.co.cynolin.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The JSON exchange the stand-ins beside CompanyServiceStub share: the request body as a JSON
 * object and the query as single-valued pairs in, one JSON object answer out, the way
 * CompanyServiceStub answers its own paths.
 */
final class StubHttp {
    record Reply(int status, Map<String, Object> body) {}

    interface Route {
        Reply answer(String call, Map<String, String> query, Map<String, Object> body, HttpExchange exchange);
    }

    private StubHttp() {}

    /** Answers one exchange; the route runs while holding lock (the company service's state). */
    @SuppressWarnings("unchecked")
    static void serve(HttpExchange exchange, Object lock, Route route) throws IOException {
        String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        Reply reply;
        try {
            byte[] raw = exchange.getRequestBody().readAllBytes();
            Object body = raw.length == 0 ? null : StubJson.parse(new String(raw, StandardCharsets.UTF_8));
            if (body != null && !(body instanceof Map)) throw new IllegalArgumentException("Isi permintaan harus objek JSON.");
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) for (String pair : rawQuery.split("&", -1)) {
                String[] parts = pair.split("=", 2);
                if (parts.length != 2 || query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(parts[1], StandardCharsets.UTF_8)) != null)
                    throw new IllegalArgumentException("Filter permintaan ganda atau belum lengkap.");
            }
            synchronized (lock) {
                reply = route.answer(call, query, body == null ? Map.of() : (Map<String, Object>) body, exchange);
            }
        } catch (IllegalArgumentException | ClassCastException invalid) {
            reply = fail(400, invalid.getMessage() == null ? "Isi permintaan belum sah." : invalid.getMessage());
        } catch (RuntimeException error) {
            reply = fail(500, "Layanan belum dapat memproses permintaan.");
            error.printStackTrace();
        }
        byte[] bytes = StubJson.write(reply.body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try {
            exchange.getResponseBody().write(bytes);
        } finally {
            exchange.close();
        }
        System.out.println("[company-service] " + call + " -> " + reply.status);
    }

    static Map<String, Object> object(Object... pairs) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int index = 0; index < pairs.length; index += 2) result.put((String) pairs[index], pairs[index + 1]);
        return result;
    }

    static Reply ok(Map<String, Object> body) { return new Reply(200, body); }

    static Reply fail(int status, String message) { return new Reply(status, object("error", message)); }

    static String text(Map<String, Object> body, String key) {
        if (!(body.get(key) instanceof String value)) throw new IllegalArgumentException("Isian " + key + " diperlukan.");
        return value;
    }

    /** The value of a whole JSON number not below min, else -1. */
    static long whole(Object value, long min) {
        if (!(value instanceof Number number)) return -1;
        try {
            long result = new java.math.BigDecimal(number.toString()).longValueExact();
            return result >= min ? result : -1;
        } catch (ArithmeticException | NumberFormatException invalid) {
            return -1;
        }
    }
}
