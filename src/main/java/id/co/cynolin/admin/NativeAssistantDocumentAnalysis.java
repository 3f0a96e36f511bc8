/*
 * Builds a size-capped request for one question about one read document, posts it over HTTPS from
 * a worker thread, and checks the reply before its text is used. ask checks the thread and account
 * scope, calls payload, binds the transport to the cancellation, then checks cancel and scope
 * again once the reply arrives. validate compares the reply with the exact request it answers: the
 * request id and state must match, and each citation's locator must equal one sent in the
 * documents array. The returned text is the trimmed answer plus the cited locators and up to three
 * limitation notes.
 */
package id.co.cynolin.admin;

import android.content.Context;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Sends a question about a read document to the assistant service and validates the reply. */
final class NativeAssistantDocumentAnalysis {
    /**
     * Relative path on the service origin that ask() posts every document question to.
     */
    static final String PATH = "/api/company/assistant/analyze";
    /**
     * Reply cap passed to the transport: 64 × 1024 = 65,536 bytes.
     */
    static final int MAX_REPLY = 64 * 1024;
    /**
     * Byte limit on the encoded request, checked at the end of payload.
     */
    static final int MAX_REQUEST = 8 * 1024 * 1024;

    private NativeAssistantDocumentAnalysis() {}

    private static void need(boolean ok, String message) {
        if (!ok) throw new IllegalArgumentException(message);
    }

    /**
     * Builds the request object for one question about one document, bound to the given
     * request id, and rejects it when the encoded form exceeds {@link #MAX_REQUEST}.
     */
    static JSONObject payload(String question, JSONObject document, String requestId) {
        // The request id must pass the same NativeAccountStorage.accountId predicate before
        // anything else is checked.
        need(NativeAccountStorage.accountId(requestId), "Identitas permintaan berkas belum sah.");
        // A null question becomes empty and then fails the blank check below.
        question = question == null ? "" : question.trim();
        // Length is checked after trimming and counts UTF-16 chars. Control characters are
        // rejected, but tab, line feed and carriage return (0x09, 0x0a, 0x0d) are allowed.
        need(!question.isBlank() && question.length() <= 2000
                        && !question.matches("(?s).*[\\x00-\\x08\\x0b\\x0c\\x0e-\\x1f].*"),
                "Tulis pertanyaan tentang berkas ini, maksimal 2.000 karakter.");
        // A document with no readable units is refused before anything is sent.
        need(document != null && document.optJSONArray("units") != null && document.optJSONArray("units").length() > 0,
                "Berkas belum selesai dibaca.");
        // The request holds a single-element documents array, which validate later reads back to
        // build the locator map.
        JSONObject out = NativeSupply.obj("schema", 1, "requestId", requestId,
                "appVersion", "0.16.2",
                "question", question, "documents", new JSONArray().put(NativeJson.copy(document)));
        // The limit applies to the UTF-8 bytes of the whole encoded request, not to characters. 8
        // × 1024 × 1024 = 8,388,608 bytes.
        need(out.toString().getBytes(StandardCharsets.UTF_8).length <= MAX_REQUEST,
                "Bagian berkas terlalu besar. Pilih halaman atau foto yang lebih kecil.");
        return out;
    }

    /** Validates schema 1, request binding, and every citation against supplied locators. */
    static String validate(JSONObject request, JSONObject response) {
        need(response != null, "Belum ada jawaban berkas.");
        // Any top-level key outside this set rejects the whole reply.
        final Set<String> keys = Set.of("schema", "requestId", "state", "answer", "citations", "limitations");
        Iterator<String> it = response.keys();
        while (it.hasNext()) need(keys.contains(it.next()), "Jawaban berkas memuat bagian yang tidak diizinkan.");
        // Accepting any Number lets both 1 and 1.0 pass. The requestId must be a real String equal
        // to the one sent, which ties the reply to this request.
        need(response.opt("schema") instanceof Number n && n.doubleValue() == 1d
                        && response.opt("requestId") instanceof String rid
                        && rid.equals(request.optString("requestId")),
                "Jawaban berkas belum dapat dipastikan. Coba kembali.");
        // For any state other than answer or clarify, the service's own answer text becomes the
        // error message.
        need(response.optString("state").equals("answer") || response.optString("state").equals("clarify"),
                response.optString("answer", "Pembacaan berkas belum tersedia. Coba kembali nanti."));
        // optString would coerce non-strings, so the real types are checked here.
        need(response.opt("answer") instanceof String && response.opt("state") instanceof String,
                "Isi jawaban berkas belum sah.");
        // The answer is trimmed before the 24,000-char cap and before it is used for the
        // limitation checks below.
        String answer = response.optString("answer").trim();
        need(!answer.isBlank() && answer.length() <= 24_000, "Jawaban berkas belum lengkap.");
        // Ordered set of the locators cited, used for the Acuan line.
        LinkedHashSet<String> locators = new LinkedHashSet<>();
        JSONArray docs = request.optJSONArray("documents");
        Map<String, String> evidence = new LinkedHashMap<>();
        // This relies on the request coming from payload(), which guarantees a documents array
        // whose units are non-empty. If two units share a documentId/unitId pair, the later
        // locator wins.
        for (int d = 0; d < docs.length(); ++d) {
            JSONObject doc = docs.optJSONObject(d);
            JSONArray units = doc.optJSONArray("units");
            for (int u = 0; u < units.length(); ++u) {
                JSONObject unit = units.optJSONObject(u);
                evidence.put(doc.optString("id") + "/" + unit.optString("id"),
                        unit.optString("locator"));
            }
        }
        // The citations array is required even when empty, and may hold up to 30 entries.
        JSONArray cites = response.optJSONArray("citations");
        need(cites != null && cites.length() <= 30, "Acuan jawaban belum dapat dibaca.");
        for (int i = 0; i < cites.length(); ++i) {
            JSONObject c = cites.optJSONObject(i);
            // A citation must have exactly these three string keys and nothing else.
            need(c != null && c.length() == 3 && c.opt("documentId") instanceof String
                            && c.opt("unitId") instanceof String && c.opt("locator") instanceof String,
                    "Acuan jawaban belum sah.");
            // Keys join the ids with a slash, so documentId "d1" and unitId "p3" look up "d1/p3".
            String expectedLocator = evidence.get(c.optString("documentId") + "/" + c.optString("unitId"));
            // A citation counts only if its locator equals the one that was sent for that unit.
            need(expectedLocator != null && expectedLocator.equals(c.optString("locator")),
                    "Acuan jawaban tidak cocok dengan bagian berkas yang dibaca.");
            // The set drops duplicates and keeps the order of first citation.
            locators.add(expectedLocator);
        }
        need(!response.has("command") && !response.has("actions") && !response.has("fieldActions"),
                "Pembacaan berkas tidak boleh menjalankan perintah aplikasi.");
        StringBuilder output = new StringBuilder(answer);
        // For example, answer "X" with locators p.1 and p.2 gives "X\n\nAcuan: p.1; p.2."
        if (!locators.isEmpty()) output.append("\n\nAcuan: ").append(String.join("; ", locators)).append('.');
        JSONArray limits = response.optJSONArray("limitations");
        // The limitations array is required even when empty. It may hold at most 20 strings of up
        // to 500 chars each.
        need(limits != null && limits.length() <= 20, "Batas pembacaan berkas belum sah.");
        for (int i = 0; i < limits.length(); ++i) {
            need(limits.opt(i) instanceof String && limits.optString(i).length() <= 500,
                    "Keterangan pembacaan berkas belum sah.");
        }
        // At most the first three notes are appended, skipping blank ones and any already quoted
        // in the answer.
        for (int i = 0; i < Math.min(3, limits.length()); ++i) {
            String limit = limits.optString(i).trim();
            if (!limit.isBlank() && !answer.contains(limit)) output.append('\n').append(limit);
        }
        return output.toString();
    }

    /**
     * Synchronous worker-only call. Posts the question with the document to the service
     * origin under a fresh request id and returns the validated answer text.
     */
    static String ask(
            NativeFeatureHost host,
            NativeAssistantDocuments document,
            String question,
            NativeAssistantOnline.BoundScope scope,
            NativeAssistantOnline.Cancellation cancellation
    ) throws Exception {
        // This is a blocking network call, so it is refused on the main thread.
        need(Looper.myLooper() != Looper.getMainLooper(), "Pembacaan berkas harus berjalan di latar.");
        need(scope != null && scope.current(host), "Akun atau tugas berubah. Pilih berkas pada akun yang aktif.");
        final Context context = host.store().context();
        // The origin is resolved from the app context on each call.
        final String origin = NativeAccountStorage.serviceOrigin(context);
        // Each call gets a fresh random id, so a retry never reuses the id of an earlier request.
        final JSONObject request = payload(question, document.wire(), UUID.randomUUID().toString());
        // The scope is checked again because the account or task may have changed while the
        // payload was built.
        need(scope.current(host), "Akun atau tugas berubah sebelum isi berkas dikirim.");
        // A new transport is made per call and always closed in finally.
        NativeOffice.Transport transport = new NativeOffice.Https(context);
        try {
            if (cancellation.cancelled()) {
                throw new IllegalStateException("Pembacaan dibatalkan.");
            }
            // Binding after the cancel check lets a later cancel reach the transport while request
            // blocks.
            cancellation.bind(transport);
            NativeOffice.Reply reply = transport.request(origin, "POST", PATH, request,
                    Map.of(), MAX_REPLY);
            // A reply that arrives after a cancel or a scope change is discarded.
            need(!cancellation.cancelled() && scope.current(host),
                    "Pembacaan dihentikan karena akun atau tugas berubah.");
            need(reply != null, "Belum ada jawaban. Berkas asli tetap tersedia.");
            // Auth and rate-limit statuses get fixed messages before the generic status check.
            if (reply.status == 401 || reply.status == 403) {
                throw new IllegalStateException("Masuk kembali untuk menganalisis berkas. Berkas asli tetap tersedia.");
            }
            if (reply.status == 429) {
                throw new IllegalStateException("AI sedang mencapai batas penggunaan. Coba kembali nanti; berkas tetap tersedia.");
            }
            // For other non-200 statuses, the body's message is preferred, then its answer, then a
            // fixed fallback.
            need(reply.status == 200, reply.body == null ? "Sambungan pembacaan berkas belum tersedia. Coba kembali nanti."
                    : reply.body.optString("message", reply.body.optString("answer",
                    "Sambungan pembacaan berkas belum tersedia. Coba kembali nanti.")));
            // validate gets the same request object that was sent, so the requestId and locators
            // match what went out.
            return validate(request, reply.body);
        } catch (IOException ex) {
            throw new IllegalStateException(
                    "Sambungan terputus. Berkas tetap ada. Tekan Kirim untuk mencoba kembali.", ex);
        } catch (JSONException ex) {
            throw new IllegalStateException(
                    "Jawaban belum dapat dibaca. Berkas tetap ada. Tekan Kirim untuk mencoba kembali.", ex);
        } finally {
            // This runs on every path, including the early cancel before bind(), so release() must
            // tolerate an unbound transport.
            cancellation.release(transport);
            transport.close();
        }
    }
}
