/*
 * Stores a JSON payload as numbered chunk records through NativeAccountSecure and reassembles it
 * with integrity checks. write turns the payload into UTF-8 bytes, stores Base64 chunks that each
 * carry their index and a fingerprint of the payload, and returns a reference holding the stem,
 * chunk count, byte length and that fingerprint. read needs that reference, validates it, reads
 * the chunks in index order and returns the parsed object only when the byte count and the
 * recomputed fingerprint both match.
 */
package id.co.cynolin.admin;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;

final class NativeAssistantOfficePrivate {
    /**
     * Payloads of up to 2 MiB are split into 192 KiB chunks, so the largest payload needs 11
     * chunks, which is the cap that read enforces.
     */
    private static final int MAX = 2097152, CHUNK = 196_608;

    private NativeAssistantOfficePrivate() {}

    static JSONObject write(Context context, String stem, JSONObject payload) throws Exception {
        byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
        // The limit is on UTF-8 bytes, so text with multibyte characters reaches it with fewer
        // characters than MAX.
        if (body.length < 1 || body.length > MAX) throw new IllegalStateException("Bukti terlalu besar. Persempit pilihan sebelum melanjutkan.");
        // Ceiling division: a 400000-byte body gives (400000 + 196607) / 196608 = 3 chunks, with
        // the last one holding 6784 bytes.
        int total = (body.length + CHUNK - 1) / CHUNK; String hash = NativeJson.fingerprint(payload);
        // Chunk i covers bytes from i*CHUNK up to the next boundary or the end of the body, and
        // each chunk is stored as its own record under the key stem-i.
        for (int i = 0; i < total; i++) NativeAccountSecure.write(context, stem + "-" + i, NativeSupply.obj("schema", 1, "index", i, "hash", hash, "data", Base64.encodeToString(
                Arrays.copyOfRange(body, i * CHUNK, Math.min(body.length, (i + 1) * CHUNK)), Base64.NO_WRAP)));
        return NativeSupply.obj("schema", 1, "stem", stem, "chunks", total, "bytes", body.length, "hash", hash);
    }

    static JSONObject read(Context context, JSONObject reference) throws Exception {
        // optInt gives 0 for a missing key, so a reference without schema, chunks or bytes fails
        // here before any chunk is read.
        if (reference == null || reference.optInt("schema") != 1 || !reference.optString("stem").matches("agent-ofpriv-[a-f0-9]{40}")
                || reference.optInt("chunks") < 1 || reference.optInt("chunks") > 11 || reference.optInt("bytes") < 1
                || reference.optInt("bytes") > MAX) throw new IllegalStateException("Bukti pribadi tidak lengkap.");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < reference.optInt("chunks"); i++) { JSONObject part = NativeAccountSecure.read(context, reference.optString("stem") + "-" + i);
            // Every chunk must carry its own index and the reference hash, so chunks left from a
            // different write are rejected.
            if (part == null || part.optInt("schema") != 1 || part.optInt("index") != i || !part.optString("hash").equals(reference.optString("hash")))
                throw new IllegalStateException("Bukti pribadi berubah."); byte[] bytes = Base64.decode(part.optString("data"), Base64.NO_WRAP);
            // The per-chunk and running caps are checked before appending, so oversized stored
            // data fails before the buffer grows past MAX.
            if (bytes.length > CHUNK || body.size() + bytes.length > MAX) throw new IllegalStateException("Bukti pribadi melampaui batas."); body.write(bytes); }
        if (body.size() != reference.optInt("bytes")) throw new IllegalStateException("Bukti pribadi belum lengkap.");
        JSONObject result = new JSONObject(body.toString(StandardCharsets.UTF_8.name()));
        // The fingerprint is recomputed over the parsed object, which catches content changes that
        // the byte count alone would miss.
        if (!NativeJson.fingerprint(result).equals(reference.optString("hash"))) throw new IllegalStateException("Isi bukti pribadi berubah."); return result;
    }
}
