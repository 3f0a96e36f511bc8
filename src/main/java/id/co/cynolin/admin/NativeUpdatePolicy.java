/*
 * Validates an update manifest before it is trusted. It decodes strict UTF-8 and reads one
 * non-lenient JSON object with an exact set of keys. It type-checks and bounds each value, then
 * checks package, channel, ranges, formats and the APK URL, and returns an immutable `Release`.
 * Any failed check throws, mostly as the same IOException.
 */
package id.co.cynolin.admin;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class NativeUpdatePolicy {
    static final String HOST = "www.updates.example";
    static final String MANIFEST = "https://" + HOST + "/apk/latest.json";
    /**
     * 64 * 1024 = 65,536 bytes.
     */
    static final int MAX_MANIFEST_BYTES = 64 * 1024;
    /**
     * 256 MiB = 268,435,456 bytes. The update provider enforces the same limit on served files.
     */
    static final long MAX_APK_BYTES = 256L * 1024L * 1024L;

    /**
     * A manifest must contain each of these twelve keys exactly once and no other key.
     */
    private static final Set<String> KEYS = Set.of(
            "schema", "packageName", "channel", "versionCode", "versionName", "minSdk",
            "apkUrl", "sizeBytes", "sha256", "signerSha256", "publishedAt", "notes");

    /**
     * Schema and channel are not carried because parsing only accepts one value for each.
     */
    record Release(String packageName, int versionCode, String versionName, int minSdk,
                   String apkUrl, long sizeBytes, String sha256, String signerSha256,
                   String publishedAt, List<String> notes) {}

    private static void need(boolean condition) throws IOException {
        if (!condition) throw new IOException("Daftar pembaruan belum cocok. Coba lagi nanti.");
    }

    static Release parse(byte[] bytes, String expectedPackage) throws Exception {
        need(bytes.length > 0 && bytes.length <= MAX_MANIFEST_BYTES);
        // A reporting decoder throws on malformed or unmappable bytes instead of substituting
        // replacement characters.
        String json = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(java.nio.ByteBuffer.wrap(bytes)).toString();
        Map<String, Object> value = new HashMap<>();
        try (JsonReader reader = new JsonReader(new StringReader(json))) {
            reader.setLenient(false);
            reader.beginObject();
            while (reader.hasNext()) {
                String field = reader.nextName();
                // Unknown and repeated fields are rejected here, since the reader itself accepts
                // duplicates.
                need(KEYS.contains(field) && !value.containsKey(field));
                if ("notes".equals(field)) {
                    need(reader.peek() == JsonToken.BEGIN_ARRAY);
                    reader.beginArray();
                    var notes = new ArrayList<String>();
                    int totalNoteChars = 0;
                    while (reader.hasNext()) {
                        // The count is checked before each read, so a 13th note fails.
                        need(notes.size() < 12 && reader.peek() == JsonToken.STRING);
                        String note = reader.nextString();
                        // Notes may contain newlines and tabs but no other control character. Each
                        // note is capped at 500 characters and all notes together at 4,096.
                        need(note.length() <= 500 && !note.matches("(?s).*[\\p{Cntrl}&&[^\\n\\t]].*"));
                        totalNoteChars += note.length();
                        need(totalNoteChars <= 4_096);
                        notes.add(note);
                    }
                    reader.endArray();
                    value.put(field, List.copyOf(notes));
                } else if (Set.of("schema", "versionCode", "minSdk", "sizeBytes").contains(field)) {
                    need(reader.peek() == JsonToken.NUMBER);
                    // The number is read as its literal text. The pattern allows 1 to 10 digits
                    // with no sign, leading zero, fraction or exponent, so "0", "01" and "1.0" all
                    // fail, and the largest value, 9,999,999,999, still fits a long.
                    String number = reader.nextString();
                    need(number.matches("[1-9][0-9]{0,9}"));
                    value.put(field, Long.parseLong(number));
                } else {
                    need(reader.peek() == JsonToken.STRING);
                    String text = reader.nextString();
                    // Plain strings reject every control character, newlines included, and are
                    // capped at 600 characters.
                    need(text.length() <= 600 && !text.matches("(?s).*[\\p{Cntrl}].*"));
                    value.put(field, text);
                }
            }
            reader.endObject();
            // Any content after the closing brace is rejected.
            need(reader.peek() == JsonToken.END_DOCUMENT);
        }
        need(value.keySet().equals(KEYS));
        need((long) value.get("schema") == 1L);
        String packageName = (String) value.get("packageName");
        String channel = (String) value.get("channel");
        String versionName = (String) value.get("versionName");
        long versionCode = (long) value.get("versionCode");
        long minSdk = (long) value.get("minSdk");
        long sizeBytes = (long) value.get("sizeBytes");
        // versionCode is range-checked here before the narrowing casts below. For example,
        // 3,000,000,000 passes the digit pattern but fails this check.
        need(packageName.equals(expectedPackage) && channel.equals("internal")
                && versionCode <= Integer.MAX_VALUE && minSdk <= 100 && sizeBytes <= MAX_APK_BYTES);
        // versionName must start with a digit and be at most 80 characters long.
        need(versionName.matches("[0-9][A-Za-z0-9.+_-]{0,79}"));
        String apkUrl = (String) value.get("apkUrl");
        String sha256 = (String) value.get("sha256");
        String signer = (String) value.get("signerSha256");
        String publishedAt = (String) value.get("publishedAt");
        // Both digests must be exactly 64 lowercase hex characters. Uppercase is rejected.
        need(sha256.matches("[a-f0-9]{64}") && signer.matches("[a-f0-9]{64}"));
        apkUrl(apkUrl, (int) versionCode);
        // An invalid timestamp throws a DateTimeParseException rather than the IOException used
        // elsewhere.
        Instant.parse(publishedAt);
        @SuppressWarnings("unchecked")
        List<String> releaseNotes = (List<String>) value.get("notes");
        return new Release(packageName, (int) versionCode, versionName, (int) minSdk, apkUrl, sizeBytes,
                sha256, signer, publishedAt, releaseNotes);
    }

    static void apkUrl(String value, int versionCode) throws Exception {
        URI uri = new URI(value);
        need("https".equals(uri.getScheme()) && HOST.equals(uri.getHost())
                && uri.getPort() == -1 && uri.getRawUserInfo() == null
                && uri.getRawQuery() == null && uri.getRawFragment() == null);
        need(uri.getRawPath().equals("/apk/releases/" + versionCode + "/Admin-App.apk")
                && uri.toASCIIString().equals(value));
    }

    private NativeUpdatePolicy() {}
}
