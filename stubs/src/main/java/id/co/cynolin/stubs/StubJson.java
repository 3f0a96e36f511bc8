package id.co.cynolin.stubs;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

/**
 * Stand-in part of the company service (https://service.example): the JSON reading, writing and
 * canonical hashing that service does. Objects are LinkedHashMap, arrays ArrayList, numbers
 * BigDecimal (so a client's number text keeps its value), JSON null is {@link #NULL}. No org.json
 * here: the app's tests already have Android's org.json on their class path.
 */
final class StubJson {
    static final Object NULL = new Object() {
        @Override public String toString() { return "null"; }
    };

    private final String text;
    private int at;

    private StubJson(String text) { this.text = text; }

    static Object parse(String text) {
        StubJson reader = new StubJson(text);
        Object value = reader.value(0);
        reader.space();
        if (reader.at != text.length()) throw reader.bad();
        return value;
    }

    private IllegalArgumentException bad() {
        return new IllegalArgumentException("JSON tidak sah pada posisi " + at);
    }

    private void space() {
        while (at < text.length() && " \t\r\n".indexOf(text.charAt(at)) >= 0) at++;
    }

    private boolean take(char c) {
        space();
        if (at < text.length() && text.charAt(at) == c) { at++; return true; }
        return false;
    }

    private Object value(int depth) {
        if (depth > 64) throw bad();
        space();
        if (at >= text.length()) throw bad();
        char c = text.charAt(at);
        if (c == '{') {
            at++;
            Map<String, Object> object = new LinkedHashMap<>();
            if (take('}')) return object;
            do {
                space();
                if (at >= text.length() || text.charAt(at) != '"') throw bad();
                String key = string();
                if (!take(':') || object.put(key, value(depth + 1)) != null) throw bad();
            } while (take(','));
            if (!take('}')) throw bad();
            return object;
        }
        if (c == '[') {
            at++;
            List<Object> array = new ArrayList<>();
            if (take(']')) return array;
            do array.add(value(depth + 1)); while (take(','));
            if (!take(']')) throw bad();
            return array;
        }
        if (c == '"') return string();
        for (String word : new String[] {"true", "false", "null"}) {
            if (text.startsWith(word, at)) {
                at += word.length();
                return word.equals("null") ? NULL : Boolean.valueOf(word);
            }
        }
        int start = at;
        while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
        try {
            return new BigDecimal(text.substring(start, at));
        } catch (NumberFormatException error) {
            at = start;
            throw bad();
        }
    }

    private String string() {
        at++;
        StringBuilder result = new StringBuilder();
        while (true) {
            if (at >= text.length()) throw bad();
            char c = text.charAt(at++);
            if (c == '"') return result.toString();
            if (c < ' ') throw bad();
            if (c != '\\') { result.append(c); continue; }
            if (at >= text.length()) throw bad();
            char escape = text.charAt(at++);
            switch (escape) {
                case '"', '\\', '/' -> result.append(escape);
                case 'b' -> result.append('\b');
                case 'f' -> result.append('\f');
                case 'n' -> result.append('\n');
                case 'r' -> result.append('\r');
                case 't' -> result.append('\t');
                case 'u' -> {
                    if (at + 4 > text.length()) throw bad();
                    try {
                        result.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                    } catch (NumberFormatException error) {
                        throw bad();
                    }
                    at += 4;
                }
                default -> throw bad();
            }
        }
    }

    /** Plain JSON text for a reply (insertion order kept). */
    static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(value, out, false);
        return out.toString();
    }

    /**
     * The service's canonical form (protocol note §4.4, as the app's NativeOffice.canonical):
     * keys sorted by String order, no spaces, the app's string escapes, numbers normalised.
     */
    static String canonical(Object value) {
        StringBuilder out = new StringBuilder();
        write(value, out, true);
        return out.toString();
    }

    /** "sha256:" + lowercase hex of SHA-256 over the UTF-8 canonical text. */
    static String hash(Object value) {
        return sha256(canonical(value).getBytes(StandardCharsets.UTF_8));
    }

    /** "sha256:" + lowercase hex of SHA-256 over the bytes. */
    static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder("sha256:");
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    @SuppressWarnings("unchecked")
    private static void write(Object value, StringBuilder out, boolean canonical) {
        if (value instanceof Map<?, ?> map) {
            Iterable<String> keys = canonical ? new TreeSet<>((java.util.Set<String>) map.keySet())
                    : (java.util.Set<String>) map.keySet();
            out.append('{');
            boolean first = true;
            for (String key : keys) {
                if (!first) out.append(',');
                first = false;
                quote(key, out);
                out.append(':');
                write(map.get(key), out, canonical);
            }
            out.append('}');
        } else if (value instanceof List<?> list) {
            out.append('[');
            for (int index = 0; index < list.size(); index++) {
                if (index > 0) out.append(',');
                write(list.get(index), out, canonical);
            }
            out.append(']');
        } else if (value == null || value == NULL) {
            out.append("null");
        } else if (value instanceof String text) {
            quote(text, out);
        } else if (value instanceof Number number) {
            double decimal = number.doubleValue();
            if (!Double.isFinite(decimal)) throw new IllegalArgumentException("Angka tidak valid.");
            if (!canonical) { out.append(number); return; }
            if (decimal == 0d) { out.append('0'); return; }
            BigDecimal normalized = new BigDecimal(number.toString()).stripTrailingZeros();
            out.append(Math.abs(decimal) >= 1e-6 && Math.abs(decimal) < 1e21
                    ? normalized.toPlainString() : normalized.toString().replace("E", "e"));
        } else {
            out.append(value);
        }
    }

    private static void quote(String text, StringBuilder out) {
        out.append('"');
        for (int index = 0; index < text.length(); index++) {
            char c = text.charAt(index);
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> {
                    boolean pairedHigh = Character.isHighSurrogate(c) && index + 1 < text.length()
                            && Character.isLowSurrogate(text.charAt(index + 1));
                    boolean pairedLow = Character.isLowSurrogate(c) && index > 0
                            && Character.isHighSurrogate(text.charAt(index - 1));
                    if (c >= ' ' && (!Character.isSurrogate(c) || pairedHigh || pairedLow)) out.append(c);
                    else out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                }
            }
        }
        out.append('"');
    }
}
