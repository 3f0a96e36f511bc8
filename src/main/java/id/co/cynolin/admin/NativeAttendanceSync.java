/*
 * Sends locally queued attendance operations (shift schedules, clock entries and review decisions)
 * to the office server, and reads server attendance lists and records back. Replies it accepts are
 * checked against the selected site, project, signed-in actor and QA mode. syncSelected takes each
 * queued row through four steps: bind ties it once to the saved origin, project and mode;
 * restoreCheck reconciles rows flagged after a backup restore; freeze builds or re-validates the
 * request envelope; and a POST follows, whose receipt and record are checked by receipt and head.
 * Entries that name a local shift carry proof of that shift, taken from an accepted local shift
 * row or confirmed by verifiedReference. hash ties a sourceVersion and record to the contentHash
 * the server reports, and each saved state change passes saveOutbox the row as read and its
 * replacement, with the row revision raised by one.
 */
package id.co.cynolin.admin;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeAttendanceSync {
    /**
     * Prefix for every attendance endpoint. Reads append shifts, entries or operations plus a
     * query string, and posts append shifts, entries or entries/<sourceId>/decision.
     */
    private static final String BASE = "/api/work/attendance/";
    private final NativeStore store;
    /**
     * Outbox and queue access over the same store, used to read, bind and save queued rows.
     */
    private final NativeAttendance local;
    private final NativeOffice office;

    NativeAttendanceSync(NativeStore store, NativeOffice office) {
        this.store = store;
        this.local = new NativeAttendance(store);
        this.office = office;
    }

    /**
     * Every guard in this class routes its condition and user-facing message through
     * NativeAttendance.need.
     */
    private static void need(boolean condition, String message) {
        NativeAttendance.need(condition, message);
    }

    /**
     * Form-encodes a query value as UTF-8, where spaces become '+'. Every Java runtime must
     * support UTF-8, so the checked exception is only wrapped as unchecked.
     */
    private static String enc(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Prefers the server's message field, then its error field, then the fallback, and cuts the
     * result to 500 characters so stored row messages stay bounded; a 2,000-character message
     * keeps its first 500.
     */
    private static String error(JSONObject object, String fallback) {
        String value = object.optString("message", object.optString("error", fallback));
        return value.length() > 500 ? value.substring(0, 500) : value;
    }

    /**
     * Rejects a reply unless it echoes schema 1 and the actor id, project, site and QA flag the
     * request was made for. isQA must be a real boolean, so a missing flag fails instead of
     * reading as false; the three capability flags are only checked to be booleans.
     */
    private void context(JSONObject value, String site, String projectId, boolean isQA) {
        JSONObject actor = office.actor();
        need(actor != null && value.optInt("schema") == 1 &&
                value.optString("actorId").equals(actor.optString("id")) &&
                value.optString("projectId").equals(projectId) &&
                value.optString("site").equals(site) && value.opt("isQA") instanceof Boolean &&
                value.optBoolean("isQA") == isQA, "Jawaban absensi bukan untuk akun, proyek atau site yang dipilih.");
        JSONObject capabilities = value.optJSONObject("capabilities");
        need(capabilities != null && capabilities.opt("canManageShifts") instanceof Boolean &&
                capabilities.opt("canReview") instanceof Boolean && capabilities.opt("canSync") instanceof Boolean,
                "Izin absensi belum dapat diperiksa.");
    }

    /**
     * Lists shifts or entries for a date range. The reply must be 2xx, pass context, name the same
     * kind, hold at most 200 items and carry a boolean hasMore. Each item gets the header checks
     * but not the evidence and content-hash check that detail applies, and the whole body is
     * returned so the caller can see hasMore.
     */
    JSONObject read(String site, String projectId, String kind, String dateFrom, String dateTo, boolean isQA) throws Exception {
        need(Set.of("shift", "entry").contains(kind), "Jenis daftar absensi tidak sah.");
        String path = BASE + (kind.equals("shift") ? "shifts" : "entries") + "?projectId=" + enc(projectId) +
                "&dateFrom=" + enc(dateFrom) + "&dateTo=" + enc(dateTo) + (isQA ? "&isQA=1" : "");
        NativeOffice.Reply reply = office.attendanceRequest(site, projectId, "GET", path, null, "");
        need(reply.status >= 200 && reply.status < 300, error(reply.body, "Daftar absensi belum dapat diperiksa."));
        context(reply.body, site, projectId, isQA);
        JSONArray items = reply.body.optJSONArray("items");
        need(reply.body.optString("kind").equals(kind) && items != null && items.length() <= 200 &&
                reply.body.opt("hasMore") instanceof Boolean, "Daftar absensi belum lengkap.");
        for (int index = 0; index < items.length(); index++)
            head(items.optJSONObject(index), site, projectId, isQA, kind, false);
        return reply.body;
    }

    /**
     * Fetches one record by lowercase UUID. head runs with withRecord true, so the server must
     * include evidence and the record must hash to its contentHash.
     */
    JSONObject detail(String site, String projectId, String kind, String id, boolean isQA) throws Exception {
        need(Set.of("shift", "entry").contains(kind) && id.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}"),
                "Identitas sumber server tidak sah.");
        String path = BASE + (kind.equals("shift") ? "shifts" : "entries") + "?projectId=" + enc(projectId) +
                "&id=" + enc(id) + (isQA ? "&isQA=1" : "");
        NativeOffice.Reply reply = office.attendanceRequest(site, projectId, "GET", path, null, "");
        need(reply.status >= 200 && reply.status < 300, error(reply.body, "Rincian absensi belum dapat diperiksa."));
        context(reply.body, site, projectId, isQA);
        head(reply.body.optJSONObject("record"), site, projectId, isQA, kind, true);
        // head has already rejected a missing record, so this only catches a valid record returned
        // for a different id than the one asked for.
        need(reply.body.optJSONObject("record").optString("id").equals(id), "Identitas rincian server berbeda.");
        return reply.body;
    }

    /**
     * Proves the server's current shift record by rebuilding the envelope it was posted with and
     * matching that envelope's hash to the requestHash of the stored server operation.
     */
    JSONObject shiftProof(String site, String projectId, String shiftId, boolean isQA) throws Exception {
        JSONObject server = detail(site, projectId, "shift", shiftId, isQA).optJSONObject("record");
        String operationId = server.optString("operationId");
        // Without the operation id the stored operation cannot be fetched, so there is nothing to
        // prove against.
        need(operationId.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}"),
                "Identitas operasi jadwal belum tersedia. Periksa versi server terbaru.");
        // The field set mirrors the shift envelope freeze builds. receipt requires revision ==
        // expectedRevision + 1, so a record now at revision 3 was sent with expectedRevision 2.
        JSONObject envelope = NativeAttendance.obj(
                "schema", 1,
                "projectId", projectId,
                "isQA", isQA,
                "operationId", operationId,
                "expectedRevision", server.optInt("revision") - 1,
                "sourceVersion", server.optInt("sourceVersion"),
                "record", server.optJSONObject("record"));
        // The empty receipt is a placeholder: requestHash covers only the envelope, and the
        // server's receipt replaces the placeholder once the operation matches.
        JSONObject proof = NativeAttendance.obj(
                "origin", office.savedOrigin(),
                "projectId", projectId,
                "isQA", isQA,
                "envelope", envelope,
                "receipt", new JSONObject(),
                "requestHash", NativeOffice.hash(envelope));
        NativeOffice.Reply reply = operation(site, projectId, operationId, isQA);
        need(reply.status >= 200 && reply.status < 300, error(reply.body, "Bukti asli jadwal belum dapat diperiksa."));
        context(reply.body, site, projectId, isQA);
        JSONObject operation = reply.body.optJSONObject("operation");
        need(operation != null && operation.optString("id").equals(operationId) &&
                operation.optString("requestHash").equals(proof.optString("requestHash")),
                "Operasi jadwal tidak sesuai versi yang dibaca.");
        NativeJson.put(proof, "receipt", reply.body.optJSONObject("receipt"));
        // Final check of the assembled proof against the requested site and shift id before
        // callers store it as a server reference.
        NativeAttendance.validateReference(proof, site, shiftId);
        return proof;
    }

    /**
     * Reads the server's stored operation and receipt for one operation id; shiftProof,
     * verifiedReference and restoreCheck all rely on it.
     */
    private NativeOffice.Reply operation(String site, String projectId, String operationId, boolean isQA) throws Exception {
        return office.attendanceRequest(site, projectId, "GET", BASE + "operations?projectId=" + enc(projectId) +
                "&operationId=" + enc(operationId) + (isQA ? "&isQA=1" : ""), null, "");
    }

    /**
     * Confirms a stored shift reference against the server. It checks origin, project and mode
     * locally, then requires the server operation to have the same id and requestHash and a
     * canonically equal receipt. Only then is the server-check flag for that shift record cleared
     * and the stored receipt returned, which wire and freeze use as the base revision and
     * contentHash.
     */
    private JSONObject verifiedReference(JSONObject serverRef, String site, String projectId, boolean isQA) throws Exception {
        JSONObject envelope = serverRef.optJSONObject("envelope");
        NativeAttendance.validateReference(serverRef, site, envelope.optJSONObject("record").optString("id"));
        need(serverRef.optString("origin").equals(office.savedOrigin()) &&
                serverRef.optString("projectId").equals(projectId) &&
                serverRef.optBoolean("isQA") == isQA, "Jadwal terikat alamat/proyek/mode asal yang berbeda.");
        NativeOffice.Reply reply = operation(site, projectId, envelope.optString("operationId"), isQA);
        need(reply.status >= 200 && reply.status < 300, error(reply.body, "Acuan jadwal belum dikonfirmasi server."));
        context(reply.body, site, projectId, isQA);
        JSONObject operation = reply.body.optJSONObject("operation");
        need(operation != null && operation.optString("id").equals(envelope.optString("operationId")) &&
                operation.optString("requestHash").equals(serverRef.optString("requestHash")) &&
                NativeOffice.canonical(reply.body.optJSONObject("receipt")).equals(NativeOffice.canonical(serverRef.optJSONObject("receipt"))),
                "Bukti asli jadwal berbeda dari salinan lokal.");
        // Record that this shift record has now been checked against the server.
        NativeBackup.confirmServerCheck(store, "attendance-record:" + envelope.optJSONObject("record").optString("id"));
        return serverRef.optJSONObject("receipt");
    }

    /**
     * Header rules every server attendance record must meet: a lowercase UUID id, the requested
     * kind, site and project, a boolean isQA equal to the requested mode, revision and
     * sourceVersion within 1..Integer.MAX_VALUE, and a contentHash of "sha256:" followed by 64
     * lowercase hex digits.
     */
    private static void head(JSONObject value, String site, String projectId, boolean isQA, String kind, boolean withRecord) {
        need(value != null &&
                value.optString("id").matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}") &&
                value.optString("kind").equals(kind) && value.optString("site").equals(site) &&
                value.optString("projectId").equals(projectId) && value.opt("isQA") instanceof Boolean &&
                value.optBoolean("isQA") == isQA && NativeAttendance.integer(value.opt("revision"), 1, Integer.MAX_VALUE) &&
                NativeAttendance.integer(value.opt("sourceVersion"), 1, Integer.MAX_VALUE) &&
                value.optString("contentHash").matches("sha256:[a-f0-9]{64}"), "Acuan versi absensi server belum sah.");
        JSONObject record = value.optJSONObject("record");
        // The nested record must repeat the header's id and site, so a valid header cannot be
        // paired with another record's body.
        need(record != null && record.optString("id").equals(value.optString("id")) &&
                record.optString("site").equals(site), "Isi absensi server berbeda dari identitas sumber.");
        // With withRecord the body must also be complete (evidenceIncluded) and must hash, under
        // the header's sourceVersion, to the stated contentHash.
        if (withRecord) need(value.optBoolean("evidenceIncluded") &&
                hash(value.optInt("sourceVersion"), record).equals(value.optString("contentHash")),
                "Isi/foto absensi server belum sesuai hash.");
    }

    /**
     * Content hash in the server's form: NativeOffice.hash over {sourceVersion, record}, so the
     * same record under sourceVersion 2 and sourceVersion 3 gives different hashes. freeze, wire,
     * receipt and validateFrozenSource all compare against values made this way.
     */
    static String hash(int sourceVersion, JSONObject record) {
        return NativeOffice.hash(NativeAttendance.obj("sourceVersion", sourceVersion, "record", record));
    }

    /**
     * Copies only the named keys that are present. An absent key stays absent rather than becoming
     * null, which matters because results are compared canonically with envelope records.
     */
    private static JSONObject copyPick(JSONObject value, String... names) {
        JSONObject copy = new JSONObject();
        for (String name : names) if (value.has(name)) NativeJson.put(copy, name, value.opt(name));
        return copy;
    }

    /** Re-derives the exact server body from the bounded local source and rejects swapped/forged sources. */
    static void validateFrozenSource(JSONObject outbox) {
        JSONObject envelope = outbox.optJSONObject("envelope");
        // A row that was never frozen has no envelope to compare, so there is nothing to check.
        if (envelope == null) return;
        JSONObject source = outbox.optJSONObject("sourceBody");
        String kind = outbox.optString("kind");
        // A decision envelope must repeat the planned decision and reason exactly. The decision
        // must be approved or rejected, and the reason at least 5 non-blank characters and at most
        // 1,000; for example, "ok   " trims to 2 and fails.
        if (kind.equals("decision")) {
            JSONObject extra = outbox.optJSONObject("extra");
            need(extra != null && envelope.optString("decision").equals(extra.optString("decision")) &&
                    envelope.optString("reason").equals(extra.optString("reason")) &&
                    Set.of("approved", "rejected").contains(extra.optString("decision")) &&
                    extra.optString("reason").trim().length() >= 5 && extra.optString("reason").length() <= 1_000,
                    "Keputusan beku berbeda dari rencana lokal.");
            // Remote decisions were planned against a server version read earlier, so that version
            // reference must also be unchanged.
            if (outbox.optBoolean("remote"))
                need(envelope.optInt("expectedRevision") == extra.optInt("expectedRevision") &&
                        envelope.optString("expectedContentHash").equals(extra.optString("expectedContentHash")),
                        "Acuan keputusan jarak jauh berbeda.");
            return;
        }
        JSONObject record = envelope.optJSONObject("record");
        need(record != null, "Sumber envelope belum lengkap.");
        JSONObject derived;
        // These field lists match the ones wire uses, so the derived body is what wire would send
        // for this source today.
        if (kind.equals("shift")) {
            derived = copyPick(source, "id", "site", "workerCode", "workerName", "jobDesk", "workDate", "name",
                    "startTime", "endTime", "overnight", "breakMinutes", "timeZone", "notes");
        } else {
            derived = copyPick(source, "id", "site", "workerCode", "workerName", "jobDesk", "workDate", "timeZone",
                    "clockInAt", "clockOutAt", "clockInElapsedMs", "clockOutElapsedMs", "clockSource", "notes",
                    "locationFix", "outLocationFix", "correction");
            // Photos are checked one by one in order; both arrays must exist and have the same
            // length, so a reordered, dropped or added photo fails.
            for (String name : List.of("photos", "outPhotos")) {
                JSONArray local = source.optJSONArray(name);
                JSONArray remote = record.optJSONArray(name);
                need(local != null && remote != null && local.length() == remote.length(), "Jumlah foto envelope berbeda dari sumber asli.");
                for (int photoIndex = 0; photoIndex < local.length(); photoIndex++) {
                    JSONObject sourcePhoto = local.optJSONObject(photoIndex);
                    JSONObject sentPhoto = remote.optJSONObject(photoIndex);
                    need(sourcePhoto != null && sentPhoto != null, "Foto antrean tidak lengkap.");
                    // Descriptors compare everything except the image data: the sent photo minus
                    // dataUrl must equal the source's picked descriptor fields.
                    JSONObject sourceDescriptor = copyPick(sourcePhoto, "id", "name", "addedAt", "acquisition", "originalBytes", "storedBytes", "timemark");
                    JSONObject sentDescriptor = NativeJson.copy(sentPhoto);
                    sentDescriptor.remove("dataUrl");
                    need(NativeOffice.canonical(sourceDescriptor).equals(NativeOffice.canonical(sentDescriptor)),
                            "Metadata foto envelope berbeda dari descriptor asli.");
                    String dataUrl = sentPhoto.optString("dataUrl");
                    // The string limit allows the byte cap below: 512,000 bytes encode to 682,668
                    // base64 characters, plus the 23-character JPEG prefix, which stays under
                    // 700,000.
                    need(dataUrl.startsWith("data:image/jpeg;base64,") && dataUrl.length() < 700_000,
                            "Isi foto antrean belum sah.");
                    try {
                        // Decodes everything after the first comma. The byte count must be
                        // 1..512,000 and equal the source's recorded size, and the SHA-256 hex
                        // digest must equal the recorded sha256, so swapped image bytes are caught
                        // even when the metadata matches.
                        byte[] bytes = Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT);
                        need(bytes.length >= 1 && bytes.length <= 500 * 1024 &&
                                bytes.length == sourcePhoto.optLong("bytes"), "Ukuran foto envelope berbeda.");
                        StringBuilder sha = new StringBuilder();
                        for (byte item : MessageDigest.getInstance("SHA-256").digest(bytes))
                            sha.append(String.format(Locale.ROOT, "%02x", item & 0xff));
                        need(sha.toString().equals(sourcePhoto.optString("sha256")), "Byte foto antrean berbeda dari sumber asli.");
                    } catch (NoSuchAlgorithmException error) {
                        throw new IllegalStateException(error);
                    }
                }
                // Sent photos join the derived body only after all of them pass, so the final
                // comparison covers them as well.
                NativeJson.put(derived, name, remote);
            }
            JSONObject sourceShift = source.optJSONObject("localShift");
            // With no local shift the entry must carry an explicit null shift, matching what wire
            // sends.
            if (sourceShift == null) NativeJson.put(derived, "shift", JSONObject.NULL);
            else {
                JSONObject sentShift = record.optJSONObject("shift");
                // A sent shift link must name the same shift, have a positive revision, carry a
                // canonically equal record and a contentHash recomputed from the local shift's
                // sourceVersion and record.
                need(sentShift != null && sentShift.optString("id").equals(sourceShift.optString("id")) &&
                        sentShift.optInt("revision") > 0 && NativeOffice.canonical(sentShift.optJSONObject("record"))
                                .equals(NativeOffice.canonical(sourceShift.optJSONObject("record"))) &&
                        sentShift.optString("contentHash").equals(hash(sourceShift.optInt("sourceVersion"),
                                sourceShift.optJSONObject("record"))), "Snapshot shift envelope berbeda dari sumber yang dipilih.");
                NativeJson.put(derived, "shift", sentShift);
            }
        }
        // Any field added to, dropped from or changed in the envelope record, beyond what the
        // source derives, fails this final canonical comparison.
        need(NativeOffice.canonical(derived).equals(NativeOffice.canonical(record)),
                "Isi envelope berbeda dari snapshot sumber/riwayat asli.");
    }

    /**
     * Builds the record to send from the row's source body after NativeAttendance.validate checks
     * it. Entries get photo payloads and a shift link that must be backed by a server receipt.
     */
    private JSONObject wire(JSONObject outbox) throws Exception {
        JSONObject source = outbox.optJSONObject("sourceBody");
        // Decision rows take the entry shape too, which is how freeze rehashes the entry a
        // decision refers to.
        String kind = outbox.optString("kind").equals("shift") ? "shift" : "entry";
        NativeAttendance.validate(kind, source, true);
        if (kind.equals("shift"))
            return copyPick(source, "id", "site", "workerCode", "workerName", "jobDesk", "workDate", "name",
                    "startTime", "endTime", "overnight", "breakMinutes", "timeZone", "notes");
        JSONObject entry = copyPick(source, "id", "site", "workerCode", "workerName", "jobDesk", "workDate",
                "timeZone", "clockInAt", "clockOutAt", "clockInElapsedMs", "clockOutElapsedMs", "clockSource",
                "notes", "locationFix", "outLocationFix", "correction");
        // Photo payloads are rebuilt from the local photo sources.
        NativeJson.put(entry, "photos", NativeOffice.photos(source.optJSONArray("photos")));
        NativeJson.put(entry, "outPhotos", NativeOffice.photos(source.optJSONArray("outPhotos")));
        // Default shift link is JSON null, kept when the source names no local shift.
        NativeJson.put(entry, "shift", JSONObject.NULL);
        JSONObject shift = source.optJSONObject("localShift");
        if (shift != null) {
            // Use an accepted local shift queue row if one is available; otherwise
            // the shift's server reference must be confirmed by the server.
            JSONObject accepted = local.acceptedShiftQueue(outbox.optString("site"), shift.optString("id"),
                    shift.optInt("sourceVersion"), outbox.optString("origin"), outbox.optString("projectId"));
            // An accepted row that still awaits its post-restore server check is not trusted, and
            // the server reference path is used instead.
            if (accepted != null && NativeBackup.requiresServerCheck(store, "attendance:" + accepted.optString("id")))
                accepted = null;
            JSONObject serverRef = shift.optJSONObject("serverRef");
            JSONObject receipt;
            JSONObject proofEnvelope;
            if (accepted != null) {
                receipt = accepted.optJSONObject("receipt");
                proofEnvelope = accepted.optJSONObject("envelope");
            } else {
                need(serverRef != null,
                        "Shift sumber belum dikonfirmasi server. Sinkronkan shift terlebih dahulu.");
                receipt = verifiedReference(serverRef, outbox.optString("site"), outbox.optString("projectId"), outbox.optBoolean("isQA"));
                proofEnvelope = serverRef.optJSONObject("envelope");
            }
            JSONObject proof = proofEnvelope.optJSONObject("record");
            // The receipt must vouch for exactly this local shift version; for example, a shift
            // edited locally to sourceVersion 3 while the receipt hashes version 2 is refused.
            need(receipt != null && hash(shift.optInt("sourceVersion"), shift.optJSONObject("record"))
                    .equals(receipt.optString("contentHash")), "Versi shift sumber berbeda dari bukti penerimaannya.");
            // The link takes revision and contentHash from the receipt and the record from the
            // envelope the receipt was issued for.
            NativeJson.put(entry, "shift", NativeAttendance.obj("id", shift.optString("id"),
                    "revision", receipt.optInt("revision"), "contentHash", receipt.optString("contentHash"),
                    "record", proof));
        }
        return entry;
    }

    /**
     * Returns the stored receipt that freeze treats as the base version (revision, sourceVersion,
     * contentHash) for this row's source, or null if none exists.
     */
    private JSONObject previous(JSONObject outbox) {
        return NativeAttendance.previousReceipt(store.getReadableDatabase(), outbox, true);
    }

    /**
     * Returns the envelope to post for a row. A row that already has one is re-validated and
     * returned unchanged; otherwise a new one is built from the base version and wire.
     */
    private JSONObject freeze(JSONObject outbox, boolean isQA) throws Exception {
        // Reusing the frozen envelope means a retry posts the identical body under the same
        // operation id, so its hash still matches any operation the server already stored.
        if (outbox.has("envelope")) {
            JSONObject envelope = outbox.optJSONObject("envelope");
            need(envelope != null && envelope.optString("operationId").equals(outbox.optString("id")) &&
                    envelope.optString("projectId").equals(outbox.optString("projectId")) &&
                    envelope.optBoolean("isQA") == isQA, "Antrean ini sudah terikat tujuan/mode yang berbeda.");
            validateFrozenSource(outbox);
            if (outbox.optString("kind").equals("decision")) {
                if (outbox.optBoolean("remote")) {
                    verifyRemoteDecision(outbox, envelope);
                    return envelope;
                }
                // A local decision is re-checked against the base receipt and against a fresh hash
                // of the entry it decides on, so a decision frozen on an older entry version
                // cannot be sent.
                JSONObject base = previous(outbox);
                need(base != null && base.optInt("sourceVersion") == outbox.optInt("sourceVersion") &&
                        base.optInt("revision") == envelope.optInt("expectedRevision") &&
                        base.optString("contentHash").equals(envelope.optString("expectedContentHash")) &&
                        hash(outbox.optInt("sourceVersion"), wire(outbox)).equals(envelope.optString("expectedContentHash")),
                        "Keputusan beku berbeda dari sumber/versi yang benar-benar dibaca. Periksa dan buat keputusan baru.");
            }
            return envelope;
        }
        // A remote decision has no local source history; it is built from the version reference in
        // extra and checked against the server's current record before use.
        if (outbox.optBoolean("remote")) {
            JSONObject extra = outbox.optJSONObject("extra");
            need(outbox.optString("kind").equals("decision") && extra != null &&
                    extra.optInt("expectedRevision") > 0 &&
                    extra.optString("expectedContentHash").matches("sha256:[a-f0-9]{64}"),
                    "Acuan keputusan server belum lengkap.");
            JSONObject envelope = NativeAttendance.obj("schema", 1, "projectId", outbox.optString("projectId"),
                    "isQA", isQA, "operationId", outbox.optString("id"),
                    "expectedRevision", extra.optInt("expectedRevision"),
                    "expectedContentHash", extra.optString("expectedContentHash"),
                    "decision", extra.optString("decision"), "reason", extra.optString("reason"));
            verifyRemoteDecision(outbox, envelope);
            return envelope;
        }
        JSONObject base = previous(outbox);
        // Without a local base receipt, a stored server reference for the base must be confirmed
        // by the server before it is used.
        if (base == null && outbox.optJSONObject("baseServerRef") != null)
            base = verifiedReference(outbox.optJSONObject("baseServerRef"), outbox.optString("site"), outbox.optString("projectId"), isQA);
        // Revision 0 means the row creates the server record; receipt then expects revision 1.
        int expectedRevision = base == null ? 0 : base.optInt("revision");
        // The server may be ahead of the base. A decision raises revision but keeps the content
        // hash (see receipt), so base revision 2 with the server at 4 and unchanged content gives
        // expectedRevision 4; changed content is refused.
        if (base != null && !outbox.optString("kind").equals("decision")) {
            JSONObject current = detail(outbox.optString("site"), outbox.optString("projectId"), outbox.optString("kind"),
                    outbox.optString("sourceId"), isQA).optJSONObject("record");
            need(current.optInt("sourceVersion") == base.optInt("sourceVersion") &&
                    current.optString("contentHash").equals(base.optString("contentHash")) &&
                    current.optInt("revision") >= expectedRevision,
                    "Isi sumber server berubah. Catatan lokal tetap disimpan; periksa bersama PIC sebelum koreksi.");
            expectedRevision = current.optInt("revision");
        }
        JSONObject source = wire(outbox);
        JSONObject envelope = NativeAttendance.obj("schema", 1, "projectId", outbox.optString("projectId"),
                "isQA", isQA, "operationId", outbox.optString("id"), "expectedRevision", expectedRevision);
        if (outbox.optString("kind").equals("decision")) {
            // A decision is accepted only if the entry it was made on hashes to the base's
            // contentHash, so it always refers to the version the reviewer saw.
            need(base != null && base.optInt("sourceVersion") == outbox.optInt("sourceVersion") &&
                    hash(outbox.optInt("sourceVersion"), source).equals(base.optString("contentHash")),
                    "Keputusan menunggu konfirmasi versi absensi yang sama.");
            JSONObject extra = outbox.optJSONObject("extra");
            NativeJson.put(envelope, "expectedContentHash", base.optString("contentHash"));
            NativeJson.put(envelope, "decision", extra.optString("decision"));
            NativeJson.put(envelope, "reason", extra.optString("reason"));
        } else {
            NativeJson.put(envelope, "sourceVersion", outbox.optInt("sourceVersion"));
            NativeJson.put(envelope, "record", source);
        }
        // Caps the UTF-8 size of the whole envelope, photos included, at 1,536,000 bytes; a row
        // over the cap is refused while its source is left in place.
        need(envelope.toString().getBytes(StandardCharsets.UTF_8).length <= 1_536_000,
                "Foto/isi absensi melebihi batas 1,5 MiB. Sumber tetap disimpan.");
        return envelope;
    }

    /**
     * Reads the server's current entry and requires it to still be at the sourceVersion, revision
     * and contentHash the decision was planned on. Its record, with empty photo arrays and no
     * location fixes, must then canonically equal the row's source body.
     */
    private void verifyRemoteDecision(JSONObject outbox, JSONObject envelope) throws Exception {
        JSONObject current = detail(outbox.optString("site"), outbox.optString("projectId"),
                "entry", outbox.optString("sourceId"), outbox.optBoolean("isQA")).optJSONObject("record");
        need(current.optInt("sourceVersion") == outbox.optInt("sourceVersion") &&
                current.optInt("revision") == envelope.optInt("expectedRevision") &&
                current.optString("contentHash").equals(envelope.optString("expectedContentHash")),
                "Versi absensi server berubah. Baca ulang bukti dan buat keputusan baru.");
        JSONObject sourceRecord = NativeJson.copy(current.optJSONObject("record"));
        NativeJson.put(sourceRecord, "photos", new JSONArray());
        NativeJson.put(sourceRecord, "outPhotos", new JSONArray());
        sourceRecord.remove("locationFix");
        sourceRecord.remove("outLocationFix");
        need(NativeOffice.canonical(sourceRecord).equals(NativeOffice.canonical(outbox.optJSONObject("sourceBody"))),
                "Sumber rencana keputusan berbeda dari bukti server yang dibaca.");
    }

    /**
     * Checks a server receipt against the row and envelope it answers. Its id must be a lowercase
     * UUID and it must repeat the row's operation id, kind, source id, site, project and the
     * envelope's QA flag. Its revision must be exactly expectedRevision + 1, so a receipt for an
     * older or later write fails.
     */
    static void receipt(JSONObject outbox, JSONObject receipt, JSONObject envelope) {
        need(receipt != null && receipt.optString("id").matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}") &&
                receipt.optString("operationId").equals(outbox.optString("id")) &&
                receipt.optString("kind").equals(outbox.optString("kind")) &&
                receipt.optString("recordId").equals(outbox.optString("sourceId")) &&
                receipt.optString("site").equals(outbox.optString("site")) &&
                receipt.optString("projectId").equals(outbox.optString("projectId")) &&
                receipt.opt("isQA") instanceof Boolean && receipt.optBoolean("isQA") == envelope.optBoolean("isQA") &&
                NativeAttendance.integer(receipt.opt("sourceVersion"), 1, Integer.MAX_VALUE) &&
                NativeAttendance.integer(receipt.opt("revision"), 1, Integer.MAX_VALUE) &&
                receipt.optInt("sourceVersion") == outbox.optInt("sourceVersion") &&
                receipt.optInt("revision") == envelope.optInt("expectedRevision") + 1,
                "Bukti penerimaan absensi belum sesuai identitas/versi tujuan.");
        // A decision does not change content, so its receipt must carry the content hash it was
        // made on; other kinds must carry the hash of the record that was sent.
        String expected = outbox.optString("kind").equals("decision") ? envelope.optString("expectedContentHash") :
                hash(envelope.optInt("sourceVersion"), envelope.optJSONObject("record"));
        need(receipt.optString("contentHash").equals(expected), "Hash bukti penerimaan absensi berbeda.");
        // acceptedAt is passed to NativeAttendance.instant to check it as a timestamp; the parsed
        // value itself is not kept.
        NativeAttendance.instant(receipt.optString("acceptedAt"));
    }

    /**
     * Ties a row to the saved origin, project and QA mode on first use and refuses any other
     * destination afterwards. A bound row is returned as is, and an unbound one is saved with the
     * binding.
     */
    private JSONObject bind(JSONObject outbox, String projectId, boolean isQA) {
        JSONObject copy = NativeJson.copy(outbox);
        String origin = office.savedOrigin();
        need(!origin.isBlank(), "Simpan alamat layanan resmi terlebih dahulu.");
        // An empty origin marks an unbound row; any shift reference or previous row it depends on
        // must already point at this same destination.
        if (outbox.optString("origin").isEmpty()) {
            JSONObject serverRef = outbox.optJSONObject("baseServerRef");
            JSONObject source = outbox.optJSONObject("sourceBody").optJSONObject("localShift");
            // The row's own base reference wins; otherwise the local shift's server reference is
            // checked.
            if (serverRef == null && source != null) serverRef = source.optJSONObject("serverRef");
            if (serverRef != null) {
                NativeAttendance.validateReference(serverRef, outbox.optString("site"),
                        serverRef.optJSONObject("envelope").optJSONObject("record").optString("id"));
                need(serverRef.optString("origin").equals(origin) && serverRef.optString("projectId").equals(projectId) &&
                        serverRef.opt("isQA") instanceof Boolean && serverRef.optBoolean("isQA") == isQA,
                        "Jadwal tetap terikat alamat, proyek dan mode asal. Pilih tujuan yang sama.");
            }
            String previousId = outbox.optString("previousOperationId");
            // A row that continues an earlier operation must continue one for the same site and
            // source.
            if (!previousId.isBlank()) {
                JSONObject previous = local.outbox(previousId);
                need(previous != null && previous.optString("site").equals(outbox.optString("site")) &&
                        previous.optString("sourceId").equals(outbox.optString("sourceId")),
                        "Acuan antrean sebelumnya berbeda.");
                // A previous row that is still unbound sets no destination constraint.
                if (!previous.optString("origin").isBlank())
                    need(previous.optString("origin").equals(origin) && previous.optString("projectId").equals(projectId) &&
                            previous.opt("isQA") instanceof Boolean && previous.optBoolean("isQA") == isQA,
                            "Versi sebelumnya terikat tujuan/mode yang berbeda. Pilih tujuan yang sama.");
            }
            NativeJson.put(copy, "origin", origin);
            NativeJson.put(copy, "projectId", projectId);
            NativeJson.put(copy, "isQA", isQA);
            NativeJson.put(copy, "revision", outbox.optInt("revision") + 1);
            // Saved before anything is sent, so the binding holds even if the rest of this attempt
            // fails.
            local.saveOutbox(outbox, copy);
            return copy;
        }
        need(outbox.optString("origin").equals(origin) && outbox.optString("projectId").equals(projectId) &&
                outbox.opt("isQA") instanceof Boolean && outbox.optBoolean("isQA") == isQA,
                "Antrean tetap terikat alamat, proyek dan mode asalnya. Gunakan tujuan yang sama.");
        return outbox;
    }

    /**
     * Handles rows flagged after a backup restore by asking the server what became of the
     * operation before anything is sent again. The flag is cleared only when the answer is
     * consistent.
     */
    private JSONObject restoreCheck(JSONObject outbox) throws Exception {
        String scope = "attendance:" + outbox.optString("id");
        if (!NativeBackup.requiresServerCheck(store, scope)) return outbox;
        JSONObject envelope = outbox.optJSONObject("envelope");
        // Without an envelope the row's request hash cannot be checked, so only rows showing no
        // sign of server acceptance may lack one.
        need(envelope != null || (!outbox.has("receipt") &&
                        !outbox.optString("state").equals("received") && !outbox.has("serverDecision")),
                "Bukti historis tidak mempunyai envelope asli. Penanda pemulihan tetap disimpan.");
        NativeOffice.Reply reply = operation(outbox.optString("site"), outbox.optString("projectId"),
                outbox.optString("id"), outbox.optBoolean("isQA"));
        // A missing operation is only accepted for a row holding no receipt, and never for a
        // decision, which must be re-read and made again.
        if (reply.status == 404) {
            context(reply.body, outbox.optString("site"), outbox.optString("projectId"), outbox.optBoolean("isQA"));
            need(reply.body.optString("code").equals("ATTENDANCE_OPERATION_NOT_FOUND") && !outbox.has("receipt"),
                    "Bukti lama belum ditemukan di server. Antrean historis dipertahankan; periksa bersama pengelola.");
            need(!outbox.optString("kind").equals("decision"), "Rencana keputusan dari cadangan belum diterima server. Baca bukti lengkap dan konfirmasi keputusan baru; perintah lama tetap disimpan tanpa dikirim.");
            // The flag is cleared and the row goes on to a normal send.
            NativeBackup.confirmServerCheck(store, scope);
            return outbox;
        }
        need(envelope != null, "Operasi server ditemukan tetapi envelope lokal asli hilang. Penanda pemulihan tetap disimpan.");
        need(reply.status >= 200 && reply.status < 300, error(reply.body, "Bukti absensi hasil pemulihan belum dapat diperiksa."));
        context(reply.body, outbox.optString("site"), outbox.optString("projectId"), envelope.optBoolean("isQA"));
        JSONObject operation = reply.body.optJSONObject("operation");
        // The server must hold this same operation with the hash of this row's envelope, and its
        // receipt must pass the same checks as a fresh send.
        need(operation != null && operation.optString("id").equals(outbox.optString("id")) &&
                operation.optString("requestHash").equals(NativeOffice.hash(envelope)),
                "Isi operasi server berbeda dari antrean hasil pemulihan.");
        JSONObject receipt = reply.body.optJSONObject("receipt");
        receipt(outbox, receipt, envelope);
        if (outbox.has("receipt"))
            need(NativeOffice.canonical(outbox.optJSONObject("receipt"))
                    .equals(NativeOffice.canonical(receipt)), "Bukti historis berbeda dari tanda terima server.");
        JSONObject next = NativeJson.copy(outbox);
        NativeJson.put(next, "receipt", receipt);
        NativeJson.put(next, "state", "received");
        NativeJson.put(next, "message", "Bukti hasil pemulihan telah diperiksa kembali ke server.");
        NativeJson.put(next, "revision", outbox.optInt("revision") + 1);
        // The row is saved before the flag is cleared, so a failed save leaves the flag set and
        // the check repeats on the next sync.
        local.saveOutbox(outbox, next);
        NativeBackup.confirmServerCheck(store, scope);
        return next;
    }

    /**
     * Syncs every queued row for the site.
     */
    JSONObject sync(String site, String projectId, boolean isQA) throws Exception {
        return syncSelected(site, projectId, isQA, null);
    }

    /**
     * Sends the site's queued rows, or only the listed operation ids. Each row is tried
     * independently and the counts of received and blocked rows are reported.
     */
    JSONObject syncSelected(String site, String projectId, boolean isQA, List<String> operationIds) throws Exception {
        office.ensureProject(site, projectId);
        need(office.actor() != null, "Masuk dan periksa proyek melalui Akses kantor terlebih dahulu. Absensi offline tetap tersimpan.");
        // queueHeads is asked for the site's rows; only those ids can be sent, even when selected.
        JSONArray queue = local.queueHeads(site, "");
        Set<String> selected = operationIds == null ? null : new HashSet<>(operationIds);
        if (selected != null) {
            // Duplicates are caught by size: ["a", "a"] gives a set of 1 against a list of 2 and
            // is refused. Unknown ids or ids from another site are also refused before anything is
            // sent.
            need(selected.size() == operationIds.size() && selected.size() <= 2_000,
                    "Pilihan antrean berulang atau terlalu banyak.");
            for (String operationId : selected) {
                JSONObject selectedOutbox = local.outbox(operationId);
                need(selectedOutbox != null && site.equals(selectedOutbox.optString("site")),
                        "Antrean yang diperiksa tidak tersedia di lokasi ini.");
            }
        }
        ArrayList<String> ids = new ArrayList<>();
        // Two passes put every shift ahead of entries and decisions, so shift rows sent in this
        // run come first, before the rows that may link to them.
        for (boolean wantShift : List.of(true, false))
            for (int index = 0; index < queue.length(); index++)
                if (queue.optJSONObject(index).optString("kind").equals("shift") == wantShift &&
                        (selected == null || selected.contains(queue.optJSONObject(index).optString("id")))) ids.add(queue.optJSONObject(index).optString("id"));
        int received = 0, blocked = 0;
        for (String id : ids) {
            JSONObject outbox = local.outbox(id);
            // Checked before each row; rows left after an interrupt are neither sent nor counted.
            if (Thread.currentThread().isInterrupted()) break;
            boolean attemptCanceled = false;
            // A row that cannot be bound to this destination is left unchanged.
            boolean bound = false;
            Exception failure = null;
            try {
                outbox = bind(outbox, projectId, isQA);
                bound = true;
                outbox = restoreCheck(outbox);
                // Received and invalid rows are skipped without being counted; conflict rows count
                // as blocked and are not resent.
                if (outbox.optString("state").equals("received") || outbox.optString("state").equals("invalid")) continue;
                if (outbox.optString("state").equals("conflict")) { blocked++; continue; }
                JSONObject envelope = freeze(outbox, isQA);
                // The frozen envelope is stored as "sending" with attempts raised before the POST,
                // so if the reply is lost the next run reuses the same envelope under the same
                // operation id.
                JSONObject sending = NativeJson.copy(outbox);
                NativeJson.put(sending, "envelope", envelope);
                NativeJson.put(sending, "state", "sending");
                NativeJson.put(sending, "attempts", outbox.optInt("attempts") + 1);
                NativeJson.put(sending, "revision", outbox.optInt("revision") + 1);
                local.saveOutbox(outbox, sending);
                // Kinds other than shift and entry are decisions, posted under the source entry's
                // path.
                String operationPath = sending.optString("kind").equals("shift") ? "shifts" :
                        sending.optString("kind").equals("entry") ? "entries" :
                        "entries/" + sending.optString("sourceId") + "/decision";
                NativeOffice.Reply reply = office.attendanceRequest(site, projectId, "POST", BASE + operationPath, envelope, id);
                JSONObject updated = NativeJson.copy(sending);
                NativeJson.put(updated, "revision", sending.optInt("revision") + 1);
                // Message defaults to the server's text or a prompt to retry with the same id; the
                // success branch overwrites it.
                NativeJson.put(updated, "message", error(reply.body, "Status belum dapat dikonfirmasi. Ulangi identitas yang sama."));
                if (reply.status >= 200 && reply.status < 300) {
                    context(reply.body, site, projectId, isQA);
                    JSONObject receipt = reply.body.optJSONObject("receipt");
                    JSONObject record = reply.body.optJSONObject("record");
                    receipt(sending, receipt, envelope);
                    // The returned record must pass the full header and evidence hash checks; a
                    // missing or mismatched record throws and the row ends up failed rather than
                    // received.
                    head(record, site, projectId, isQA, sending.optString("kind").equals("shift") ? "shift" : "entry", true);
                    NativeJson.put(updated, "state", "received");
                    NativeJson.put(updated, "receipt", receipt);
                    // serverDecision is copied only when the record is the same version the
                    // receipt confirms.
                    if (record.optString("contentHash").equals(receipt.optString("contentHash")) &&
                            record.optInt("sourceVersion") == sending.optInt("sourceVersion"))
                        NativeJson.put(updated, "serverDecision", record.opt("decision"));
                    NativeJson.put(updated, "message", sending.optString("kind").equals("decision") ?
                            "Keputusan dikonfirmasi server sesuai izin akun dan versi absensi." : "Absensi diterima server sesuai isi dan versi.");
                    received++;
                } else {
                    // 401 and 403 need sign-in, 409 is a conflict, 400 marks the row invalid, and
                    // any other status is retryable failed; for example, a 503 leaves the row
                    // failed with the server's message.
                    String state = reply.status == 401 || reply.status == 403 ? "auth_required" :
                            reply.status == 409 ? "conflict" : reply.status == 400 ? "invalid" : "failed";
                    NativeJson.put(updated, "state", state);
                    if (reply.status == 409) {
                        JSONObject current = reply.body.optJSONObject("current");
                        // Conflict details come from the server's current version if sent,
                        // otherwise from its error fields.
                        NativeJson.put(updated, "conflict", current == null ? copyPick(reply.body, "error", "message", "code") :
                                copyPick(current, "id", "revision", "sourceVersion", "contentHash"));
                    }
                    // A 400 leaves the row invalid; invalid rows are skipped by later syncs.
                    if (reply.status == 400) NativeJson.put(updated, "rejectedHttpStatus", 400);
                    blocked++;
                }
                local.saveOutbox(sending, updated);
                continue;
            } catch (Exception error) {
                failure = error;
                // Failures inside bind leave the row untouched; later failures mark it.
                attemptCanceled = bound;
            }
            // Re-read because the row may already have been saved as "sending" during this
            // attempt.
            JSONObject latest = local.outbox(id);
            if (attemptCanceled && latest != null && !latest.optString("state").equals("received")) {
                JSONObject failed = NativeJson.copy(latest);
                NativeJson.put(failed, "revision", latest.optInt("revision") + 1);
                NativeJson.put(failed, "message", failure.getMessage() == null ? "Layanan belum merespons; antrean tetap disimpan." : failure.getMessage());
                // A conflict state is kept rather than replaced by a generic failure.
                if (!latest.optString("state").equals("conflict")) NativeJson.put(failed, "state", "failed");
                local.saveOutbox(latest, failed);
            }
            // Every failed row counts as blocked, whether or not it was marked.
            blocked++;
        }
        // Rows are never deleted here; the result reports how many were received and how many
        // still wait.
        return NativeAttendance.obj("received", received, "blocked", blocked, "message",
                received + " operasi dikonfirmasi · " + blocked + " menunggu pemeriksaan. Tidak ada antrean yang dihapus.");
    }
}
