/*
 * Validates a site-map preview reply against a fixed contract before the app uses it. checked
 * first rejects any reply whose key set differs. It then checks schema, account and site against
 * the request, and checks the file name, both sides and the hash format. Last, it decodes the JPEG
 * through jpeg and compares its SHA-256 with the sealed value, and only then returns a result.
 * Every failure is an IllegalArgumentException carrying a user-facing message.
 */
package id.co.cynolin.admin;

import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Checks the company service's site map preview, the reply of GET /api/company/site-tour-map?site=…
 * Exactly these keys, nothing else:
 * <pre>
 * {
 *   "schema": 1,
 *   "accountId": "&lt;the requesting account id&gt;",
 *   "site": "&lt;the requested site, unchanged&gt;",
 *   "fileName": "&lt;source document name, 1-240 characters, no control characters&gt;",
 *   "width": &lt;whole number 1-1024, pixel width of the JPEG&gt;,
 *   "height": &lt;whole number 1-1024, pixel height of the JPEG&gt;,
 *   "sha256": "sha256:&lt;64 lowercase hex of SHA-256 over the JPEG bytes&gt;",
 *   "dataUrl": "data:image/jpeg;base64,&lt;canonical padded Base64 of 4-512000 JPEG bytes (FF D8 … FF D9)&gt;"
 * }
 * </pre>
 * The whole reply must fit the account call's 512 KiB cap.
 */
final class NativeCompanySiteMap {
    private NativeCompanySiteMap() {}

    private static void need(boolean ok, String message) {
        if (!ok) throw new IllegalArgumentException(message);
    }

    /**
     * Accepts only a non-blank String of at most max characters with no ISO control code point. A
     * number or other type under the key fails instead of being converted.
     */
    private static String text(JSONObject object, String key, int max) {
        Object value = object.opt(key);
        need(value instanceof String raw && !raw.isBlank() && raw.length() <= max
                && !raw.codePoints().anyMatch(Character::isISOControl), "Keterangan peta acuan belum sah.");
        return (String) value;
    }

    /**
     * Example: 640 and 640.0 pass, 640.5 fails because its double and long values differ, and 0 or
     * 1025 fail the range. The schema check reuses this before testing for 1.
     */
    private static boolean side(Object value) {
        return value instanceof Number n && Double.isFinite(n.doubleValue())
                && n.doubleValue() == n.longValue() && n.longValue() >= 1 && n.longValue() <= 1024;
    }

    static JSONObject checked(JSONObject reply, String accountId, String site) throws Exception {
        need(reply != null, "Peta acuan server belum tersedia.");
        Set<String> keys = new HashSet<>();
        reply.keys().forEachRemaining(keys::add);
        // Set equality, so a missing key and an extra key both fail.
        need(keys.equals(Set.of("schema", "accountId", "site", "fileName", "width", "height", "sha256", "dataUrl")),
                "Struktur peta acuan berbeda dari kontrak.");
        need(side(reply.opt("schema")) && reply.optInt("schema") == 1, "Versi peta acuan belum didukung.");
        need(text(reply, "accountId", 160).equals(accountId) && text(reply, "site", 160).equals(site),
                "Akun atau site peta acuan berbeda. Periksa kembali.");
        text(reply, "fileName", 240);
        need(side(reply.opt("width")) && side(reply.opt("height")), "Ukuran peta acuan belum sah.");
        // 71 is the length of "sha256:" (7 characters) plus 64 hex digits.
        String sealed = text(reply, "sha256", 71);
        need(sealed.matches("sha256:[a-f0-9]{64}"), "Hash peta acuan belum sah.");
        need(("sha256:" + NativeEvidence.sha(jpeg(reply))).equals(sealed), "Isi peta acuan tidak cocok dengan hash server.");
        return NativeJson.copy(reply);
    }

    /**
     * Only canonical Base64 of 4 to 512000 bytes that start with FF D8 and end with FF D9 passes.
     */
    static byte[] jpeg(JSONObject image) {
        String value = image.optString("dataUrl");
        need(NativePhotoContract.boundedJpeg(value), "Pratinjau peta acuan melampaui batas JPEG.");
        // Strips the data-URL prefix by its length only, after boundedJpeg has accepted the value.
        String encoded = value.substring(NativePhotoContract.JPEG_PREFIX.length());
        byte[] data = Base64.getDecoder().decode(encoded);
        // Re-encoding and comparing rejects non-canonical input. For example, the decoder also
        // accepts unpadded Base64, but the padded re-encoding then differs. Four bytes is the
        // smallest input that holds both the FF D8 start and the FF D9 end markers.
        need(data.length >= 4 && data.length <= 512000
                && Base64.getEncoder().encodeToString(data).equals(encoded)
                && (data[0] & 255) == 0xff && (data[1] & 255) == 0xd8
                && (data[data.length - 2] & 255) == 0xff && (data[data.length - 1] & 255) == 0xd9,
                "Byte pratinjau peta acuan belum sah.");
        return data;
    }
}
