/*
 * Fetches, checks and keeps on the device a read-only inventory book built by the server for one
 * account, project and site. It then answers stock-row and source-acceptance questions from the
 * saved copy. refreshReviewed reads the book and runs validate. It then rechecks that the scope,
 * permission key and authority revision held steady, and swaps the book in through a temporary
 * file moved atomically under the site lease. An incomplete server answer leaves a ".locked"
 * marker instead, which cached refuses to read past until a complete refresh deletes it. preview
 * runs the same checks without writing anything.
 */
package id.co.cynolin.admin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeResourceBook {
    /**
     * Limits both the server response size passed to resourceRead and the serialized book in
     * validate; cached allows 16 KiB more on disk for the schema and scope wrapper around the
     * book.
     */
    private static final int MAX_BYTES = 4 * 1024 * 1024;
    static final String PATH = "/api/work/operational-handoff/resources";

    private NativeResourceBook() {}

    /**
     * Most rules in this class report failure through this helper, so callers mostly see
     * IllegalArgumentException carrying a user-facing message.
     */
    private static void need(boolean ok, String message) { if (!ok) throw new IllegalArgumentException(message); }
    /**
     * UTF-8 is a charset every Java platform must support, so the checked exception cannot occur
     * in practice and is rethrown unchecked.
     */
    private static String encode(String value) { try { return URLEncoder.encode(value, "UTF-8"); } catch (UnsupportedEncodingException e) { throw new IllegalStateException(e); } }

    /**
     * Builds "<scope key>-qa" or "<scope key>-real", ending in ".locked" for the incomplete-book
     * marker or ".json" for the saved book. The folder is created on first use, and a
     * symbolic-link folder is refused so book files are not written through a link.
     */
    private static File file(NativeStore store, NativeSharedReferences.Scope scope, boolean qa, boolean pending) throws Exception {
        File directory = new File(store.context().getFilesDir(), "accepted-resource-books-v1");
        need(directory.isDirectory() || directory.mkdirs(), "Penyimpanan buku site belum tersedia.");
        need(!Files.isSymbolicLink(directory.toPath()), "Folder buku site tidak sah.");
        return new File(directory, scope.key() + (qa ? "-qa" : "-real") + (pending ? ".locked" : ".json"));
    }

    /**
     * Throws on the first rule that fails. A QA book is accepted only when the scope is a local
     * preview, and every identity field must equal the scope exactly.
     */
    private static void validate(JSONObject book, NativeSharedReferences.Scope scope, boolean qa) {
        need(book != null && book.optInt("schema") == 1
                && book.opt("readOnly") instanceof Boolean && book.optBoolean("readOnly")
                && book.optString("actorId").equals(scope.actorId())
                && book.optString("projectId").equals(scope.projectId())
                && book.optString("site").equals(scope.site())
                && book.opt("isQA") instanceof Boolean && book.optBoolean("isQA") == qa
                && (!qa || scope.localPreview())
                && book.opt("complete") instanceof Boolean && book.optBoolean("complete")
                && book.optString("coverage").equals("accepted_source_index")
                && NativeRules.validDate(book.optString("asOf")),
                "Buku lengkap dari site dan akun ini belum tersedia. Data lama tetap disimpan.");
        need(book.toString().getBytes(StandardCharsets.UTF_8).length <= MAX_BYTES
                && book.optString("contentHash").matches("sha256:[a-f0-9]{64}"),
                "Buku site melampaui batas aman atau belum memiliki sidik.");
        // The content hash cannot cover itself, so it is recomputed over a copy with contentHash
        // removed and must equal the stored value.
        JSONObject copy = NativeJson.copy(book);
        copy.remove("contentHash");
        need(book.optString("contentHash").equals(NativeOffice.hash(copy)), "Isi buku site berubah dari sumber server.");
        // A missing generatedAt parses as an empty string and fails; this throws
        // DateTimeParseException rather than IllegalArgumentException.
        Instant.parse(book.optString("generatedAt"));
        Object revision = book.opt("resourceRevision");
        // Requires a whole, non-negative number: 3 and 3.0 pass, 3.5 fails because doubleValue 3.5
        // differs from longValue 3, and -1 fails.
        need(revision instanceof Number && ((Number) revision).doubleValue() == ((Number) revision).longValue()
                && ((Number) revision).longValue() >= 0, "Versi buku site belum sah.");
        // Both lists follow the same rules with at most 10000 rows each. The stockId set is
        // rebuilt per list, so an id must be unique within a list but may appear in both.
        for (String field : List.of("stocks", "materialStocks")) {
            JSONArray rows = book.optJSONArray(field);
            need(rows != null && rows.length() <= 10000, "Daftar saldo buku belum lengkap.");
            Set<String> stockIds = new HashSet<>();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                need(row != null && !row.optString("stockId").isBlank() && stockIds.add(row.optString("stockId"))
                        && row.optString("site").equals(scope.site())
                        && row.opt("isQA") instanceof Boolean && row.optBoolean("isQA") == qa
                        && row.opt("complete") instanceof Boolean && row.optJSONArray("sourceIds") != null
                        && row.optJSONArray("issues") != null, "Identitas saldo buku berbeda lokasi atau berulang.");
                for (String amount : List.of("opening", "incoming", "issued", "adjustment", "balance")) {
                    Object value = row.opt(amount);
                    // A missing amount fails because opt returns Java null, which is neither
                    // JSONObject.NULL nor a Number. JSON null means unknown, and NaN or infinite
                    // values are rejected.
                    need(value == JSONObject.NULL || value instanceof Number && Double.isFinite(((Number) value).doubleValue()),
                            "Angka saldo buku tidak sah.");
                }
                // isNull is also true for a missing key. This means a row marked complete must
                // carry both balance and opening, while an incomplete row may leave them unknown
                // instead of zero.
                need(!row.optBoolean("complete") || !row.isNull("balance") && !row.isNull("opening"),
                        "Saldo belum diketahui dan tidak dianggap nol.");
                // The proof is optional. When present, it must name this book's scope, asOf,
                // revision and row. Its stockRowHash must equal the hash of the row without the
                // proof, and the signature is checked only for its format here.
                if (row.has("authorityProof")) {
                    JSONObject proof = row.optJSONObject("authorityProof");
                    need(proof != null && proof.optInt("schema") == 1
                            && proof.optString("source").equals("accepted-resource-index")
                            && proof.optString("actorId").equals(scope.actorId())
                            && proof.optString("projectId").equals(scope.projectId())
                            && proof.optString("site").equals(scope.site())
                            && proof.opt("isQA") instanceof Boolean && proof.optBoolean("isQA") == qa
                            && proof.optString("asOf").equals(book.optString("asOf"))
                            && proof.optLong("resourceRevision") == book.optLong("resourceRevision")
                            && proof.optString("stockId").equals(row.optString("stockId"))
                            && proof.optString("signature").matches("hmac-sha256:[a-f0-9]{64}"), "Bukti saldo persediaan berbeda konteks.");
                    Instant.parse(proof.optString("generatedAt"));
                    JSONObject proofRow = NativeJson.copy(row);
                    proofRow.remove("authorityProof");
                    need(proof.optString("stockRowHash").equals(NativeOffice.hash(proofRow)), "Bukti saldo berbeda dari isi buku persediaan.");
                }
            }
        }
        // Each head is keyed by sourceType|kind|id|versionKey, and a repeated key fails. Because
        // && binds tighter than ||, only a legacy head may have a null sourceHash; any head may
        // carry a well-formed sha256 value instead.
        JSONArray heads = book.optJSONArray("ownSourceHeads");
        need(heads != null && heads.length() <= 10000, "Dasar penerimaan catatan akun belum lengkap.");
        Set<String> sourceKeys = new HashSet<>();
        for (int i = 0; i < heads.length(); i++) {
            JSONObject head = heads.optJSONObject(i);
            need(head != null && !head.optString("id").isBlank() && !head.optString("kind").isBlank()
                    && Set.of("record", "planning", "field", "supply", "legacy").contains(head.optString("sourceType"))
                    && head.optInt("revision") > 0 && head.has("versionKey") && head.has("status")
                    && (head.optString("sourceType").equals("legacy") && head.isNull("sourceHash")
                    || head.optString("sourceHash").matches("sha256:[a-f0-9]{64}"))
                    && sourceKeys.add(head.optString("sourceType") + "|" + head.optString("kind") + "|"
                    + head.optString("id") + "|" + head.optString("versionKey")), "Dasar versi catatan akun belum sah.");
        }
    }

    /**
     * An empty fingerprint makes refreshReviewed skip the reviewed-version comparison.
     */
    static JSONObject refresh(NativeStore store, NativeOffice office, String site, String projectId, boolean qa) throws Exception {
        return refreshReviewed(store, office, site, projectId, qa, "");
    }

    static JSONObject refreshReviewed(
            NativeStore store,
            NativeOffice office,
            String site,
            String projectId,
            boolean qa,
            String reviewedFingerprint) throws Exception {
        // Generation, scope and authority revision are captured before the network read, so the
        // later checks can detect account or site changes that happen while it runs.
        long dataGeneration = NativeSiteDataLifecycle.generation(store, site);
        NativeSharedReferences.Scope scope = NativeSharedReferences.scope(store, office, site, projectId);
        long authorityGeneration = NativeSharedReferences.authorityRevision(store);
        // asOf is always today and proofs are always requested; isQA=1 is added only in QA mode.
        NativeOffice.ResourceRead response = office.resourceRead(site, projectId,
                PATH + "?projectId=" + encode(projectId) + "&asOf=" + NativeRules.today()
                        + "&includeProof=1" + (qa ? "&isQA=1" : ""), MAX_BYTES);
        JSONObject book = response.book();
        String permissionKey = response.accessLease();
        // An incomplete book is not validated or saved. The marker is written under the site lease
        // only if the data generation is unchanged. The old ".json" stays on disk, but cached
        // refuses it while the marker exists.
        if (!book.optBoolean("complete")) {
            synchronized (NativeSiteDataLifecycle.lease(store, site)) {
                NativeSiteDataLifecycle.requireGeneration(store, site, dataGeneration);
                Files.write(file(store, scope, qa, true).toPath(), "Buku lengkap belum tersedia.".getBytes(StandardCharsets.UTF_8));
            }
            throw new IllegalArgumentException(
                    "Buku seluruh petugas belum lengkap. Pengelola perlu menyiapkan indeks penerimaan; saldo tidak dianggap nol.");
        }
        validate(book, scope, qa);
        // validate only checks that asOf is a valid date; a refreshed book must also be dated
        // today.
        need(book.optString("asOf").equals(NativeRules.today()), "Buku perlu diperbarui untuk hari ini.");
        // A non-blank fingerprint comes from an earlier review, and any change to the
        // fingerprinted content since then aborts the refresh.
        if (!reviewedFingerprint.isBlank() && !reviewedFingerprint.equals(reviewFingerprint(book))) {
            throw new NativeSharedReferences.ReviewedChanged(
                    "Buku persediaan berubah sejak tinjauan. Periksa versi terbaru sebelum mengambil.");
        }
        // This first recheck, outside the lock, fails early before any temporary file is written.
        need(scope.equals(NativeSharedReferences.scope(store, office, site, projectId))
                && permissionKey.equals(office.permissionContextKey())
                && authorityGeneration == NativeSharedReferences.authorityRevision(store),
                "Akun berubah selama pembacaan buku.");
        File destination = file(store, scope, qa, false);
        // The random suffix keeps concurrent refreshes of the same book from sharing one temporary
        // file.
        File temporary = new File(destination.getParentFile(), destination.getName() + "-" + UUID.randomUUID() + ".tmp");
        // The saved wrapper stores the scope next to the book so cached can confirm which account
        // and project it came from.
        byte[] bytes = NativeSupply.obj("schema", 1, "scope", scope.json(), "book", book).toString().getBytes(StandardCharsets.UTF_8);
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(bytes);
                // Syncing before the move puts the bytes on disk before the rename makes them
                // visible under the real name.
                output.getFD().sync();
            }
            // Holding the site lease, generation and access are checked again right before the
            // move. The move then replaces any previous book in one step and clears the incomplete
            // marker.
            synchronized (NativeSiteDataLifecycle.lease(store, site)) {
                NativeSiteDataLifecycle.requireGeneration(store, site, dataGeneration);
                need(scope.equals(NativeSharedReferences.scope(store, office, site, projectId))
                        && permissionKey.equals(office.permissionContextKey())
                        && authorityGeneration == NativeSharedReferences.authorityRevision(store),
                        "Akses berubah sebelum buku disimpan.");
                Files.move(temporary.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                Files.deleteIfExists(file(store, scope, qa, true).toPath());
                // Scope and authority are read once more after the move, and a change at this
                // point is reported to the caller as an error.
                need(scope.equals(NativeSharedReferences.scope(store, office, site, projectId))
                        && authorityGeneration == NativeSharedReferences.authorityRevision(store),
                        "Akses berubah; periksa buku kembali.");
            }
        } finally { Files.deleteIfExists(temporary.toPath()); }
        return NativeJson.copy(book);
    }

    /**
     * Hashes the book without generatedAt, contentHash and each proof's generatedAt and signature.
     * Two reads with identical rows, sources and revision therefore give the same fingerprint even
     * when timestamps and signatures differ. It assumes every row is an object, which validate
     * ensures.
     */
    static String reviewFingerprint(JSONObject book) {
        JSONObject copy = NativeJson.copy(book);
        copy.remove("generatedAt");
        copy.remove("contentHash");
        for (String field : List.of("stocks", "materialStocks")) {
            JSONArray rows = copy.optJSONArray(field);
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject proof = rows.optJSONObject(i).optJSONObject("authorityProof");
                if (proof != null) {
                    proof.remove("generatedAt");
                    proof.remove("signature");
                }
            }
        }
        return NativeOffice.hash(copy);
    }

    /**
     * Runs the same read and checks as a refresh but writes nothing. The data generation is
     * checked last, after validation.
     */
    static JSONObject preview(NativeStore store, NativeOffice office, String site, String projectId, boolean qa) throws Exception {
        long dataGeneration = NativeSiteDataLifecycle.generation(store, site);
        long authorityGeneration = NativeSharedReferences.authorityRevision(store);
        NativeSharedReferences.Scope scope = NativeSharedReferences.scope(store, office, site, projectId);
        NativeOffice.ResourceRead response = office.resourceRead(site, projectId,
                PATH + "?projectId=" + encode(projectId) + "&asOf=" + NativeRules.today()
                        + "&includeProof=1" + (qa ? "&isQA=1" : ""), MAX_BYTES);
        JSONObject book = response.book();
        validate(book, scope, qa);
        need(book.optString("asOf").equals(NativeRules.today())
                && scope.equals(NativeSharedReferences.scope(store, office, site, projectId))
                && response.accessLease().equals(office.permissionContextKey())
                && authorityGeneration == NativeSharedReferences.authorityRevision(store),
                "Akun atau buku berubah selama pratinjau.");
        NativeSiteDataLifecycle.requireGeneration(store, site, dataGeneration);
        return NativeJson.copy(book);
    }

    /**
     * Returns null when no book has been saved. It throws when the incomplete marker exists or
     * when the file, its wrapper scope or the book itself fails the checks, so a stale or foreign
     * file is never returned.
     */
    static JSONObject cached(NativeStore store, NativeOffice office, String site, String projectId, boolean qa) throws Exception {
        NativeSharedReferences.Scope scope = NativeSharedReferences.scope(store, office, site, projectId);
        NativeSharedReferences.requireRetainedAuthority(store, scope);
        need(!file(store, scope, qa, true).exists(), "Buku terakhir belum lengkap. Perbarui setelah pemeriksaan pengelola.");
        File current = file(store, scope, qa, false);
        if (!current.exists()) return null;
        // The length bound covers the book plus up to 16 KiB of wrapper; an empty file is
        // rejected.
        need(current.isFile() && !Files.isSymbolicLink(current.toPath())
                && current.length() > 0 && current.length() <= MAX_BYTES + 16 * 1024,
                "Salinan buku site tidak sah.");
        JSONObject saved = NativeOffice.parseResponse(new String(Files.readAllBytes(current.toPath()), StandardCharsets.UTF_8));
        // Both scopes are compared through NativeOffice.canonical, so the saved scope must match
        // the current one in that form.
        need(saved.optInt("schema") == 1 && NativeOffice.canonical(saved.optJSONObject("scope"))
                .equals(NativeOffice.canonical(scope.json())), "Salinan buku berasal dari akun atau proyek berbeda.");
        JSONObject book = saved.optJSONObject("book");
        // The saved book goes through the same validate as a fresh one, including the QA and
        // local-preview rule.
        validate(book, scope, qa);
        need(scope.equals(NativeSharedReferences.scope(store, office, site, projectId)), "Akun berubah selama pembacaan buku.");
        return NativeJson.copy(book);
    }

    /**
     * Reads the saved non-QA book for the site's assigned project; no office is passed to cached.
     */
    static JSONObject assigned(NativeStore store, String site) throws Exception {
        return assigned(store, site, false);
    }

    static JSONObject assigned(NativeStore store, String site, boolean qa) throws Exception {
        return cached(store, null, site, NativeSharedReferences.assignedProjectId(store, site), qa);
    }

    static JSONObject stock(NativeStore store, String site, String stockId, boolean material) throws Exception {
        return stock(store, site, stockId, material, false);
    }

    /**
     * Requires a saved book dated today. It searches materialStocks or stocks by stockId and
     * returns the first matching row, or null when none matches.
     */
    static JSONObject stock(NativeStore store, String site, String stockId, boolean material, boolean qa) throws Exception {
        JSONObject book = assigned(store, site, qa);
        need(book != null && book.optString("asOf").equals(NativeRules.today()),
                "Perbarui buku persediaan untuk hari ini sebelum memakai saldo server.");
        JSONArray rows = book.optJSONArray(material ? "materialStocks" : "stocks");
        for (int i = 0; i < rows.length(); i++) if (rows.optJSONObject(i).optString("stockId").equals(stockId)) return NativeJson.copy(rows.optJSONObject(i));
        return null;
    }

    /**
     * Tags a copy of the record with sourceType, builds its head through
     * NativeRecovery.scopedEvidence, and hashes a fixed subset of the head's fields. It is true
     * only when a matching ownSourceHeads entry has the same revision, status and hash.
     */
    static boolean accepted(JSONObject book, String sourceType, JSONObject record) {
        if (book == null || record == null) return false;
        JSONObject sourced = NativeJson.copy(record);
        NativeJson.put(sourced, "sourceType", sourceType);
        JSONObject head = NativeRecovery.scopedEvidence(new JSONArray().put(sourced), record.optString("site")).optJSONObject(0);
        JSONObject public0 = new JSONObject();
        for (String field : List.of("id", "kind", "site", "status", "revision", "body", "updatedAt", "department", "title")) {
            if (head.has(field)) NativeJson.put(public0, field, head.opt(field));
        }
        String hash = NativeOffice.hash(public0);
        // Only plan and job records carry a version key, taken from body.version; for example, a
        // plan with body version 2 gives "2", and every other kind gives "".
        String versionKey = List.of("plan", "job").contains(record.optString("kind"))
                ? String.valueOf(record.optJSONObject("body").optInt("version")) : "";
        JSONArray heads = book.optJSONArray("ownSourceHeads");
        // The first entry with the same type, kind, id and version key decides the answer, and
        // validate keeps those keys unique. With no matching entry the record counts as not
        // accepted.
        for (int i = 0; heads != null && i < heads.length(); i++) {
            JSONObject own = heads.optJSONObject(i);
            if (own.optString("sourceType").equals(sourceType) && own.optString("kind").equals(record.optString("kind"))
                    && own.optString("id").equals(record.optString("id")) && own.optString("versionKey").equals(versionKey)) {
                return own.optInt("revision") == record.optInt("revision")
                        && own.optString("status").equals(record.optString("status"))
                        && own.optString("sourceHash").equals(hash);
            }
        }
        return false;
    }
}
