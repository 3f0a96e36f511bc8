package id.co.cynolin.admin;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;

final class NativeOffice {
    private final NativeStore store;

    private volatile String base = "";
    private volatile JSONObject actor;

    static final class Reply {

        final int status;
        final JSONObject body;

        Reply(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    private static final class AlignmentHeadChanged extends Exception {

        final JSONObject receipt;

        AlignmentHeadChanged(JSONObject receipt, String message) {
            super(message);
            this.receipt = NativeJson.copy(receipt);
        }
    }

    /**
     * Writes a "sending" marker before the network call and a final marker after it, so one
     * completed call advances the revision by two (for example 5 → 6 → 7).
     */
    synchronized JSONObject conflictReview(String id, int revision, String mode) throws Exception {
        require(List.of("submit", "lookup").contains(mode), "Pilih kirim untuk diperiksa atau periksa hasil pemeriksaan.");
        JSONObject item = get(id);
        require(item != null && item.optInt("revision") == revision && queueMatches(item), "Antrean laporan berubah. Buka kembali versi tersimpan sebelum memeriksa.");
        require(item.optString("origin").equals(base), "Gunakan alamat layanan asal laporan ini.");
        selected(item.optString("projectId"), item.optString("site"));
        // A version whose stored receipt already matches is not sent for review again; its status
        // is checked another way.
        require(!receiptMatches(item, item.optJSONObject("receipt")), "Versi ini sudah mempunyai tanda terima yang sesuai; gunakan pemeriksaan status laporan.");
        JSONObject envelope = item.optJSONObject("envelope");
        JSONObject review = item.optJSONObject("conflictReview");
        JSONObject conflict = review == null ? null : review.optJSONObject("conflict");
        String envelopeHash = hash(envelope);
        require(baseShape(envelope.optJSONObject("baseReceipt")), "Dasar koreksi lokal belum tersedia untuk diajukan. Periksa bersama pengelola; foto dan laporan tetap disimpan.");
        if (review != null) {
            // An existing review may only be resumed for the same envelope and candidate hash. A
            // changed report is rejected, not resubmitted over the earlier one.
            require(review.optInt("schema") == 1 && review.opt("attempts") instanceof Integer a && a >= 0 && a < 1_000_000
                    && review.optString("envelopeHash").equals(envelopeHash) && review.optString("candidateHash").equals(item.optString("contentHash")), "Isi laporan berbeda dari pengajuan pemeriksaan semula. Pengajuan tidak diganti.");
        }
        if (mode.equals("submit")) {
            require(item.optString("state").equals("conflict"), "Periksa status laporan sampai perbedaan dengan server terkonfirmasi dahulu.");
            verifyAttachedBase(item);
        } else {
            // A lookup needs the id returned by an earlier submit, in lowercase 8-4-4-4-12 hex
            // form.
            require(conflict != null && conflict.optString("id").matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}"), "Belum ada bukti pengajuan pemeriksaan. Kirim laporan untuk diperiksa terlebih dahulu.");
        }
        // The first attempt starts a schema-1 marker. Later attempts copy the stored one, so the
        // hashes and attempt count carry over.
        JSONObject marker = review == null ? o("schema", 1, "attempts", 0, "candidateHash", item.optString("contentHash"), "envelopeHash", envelopeHash) : NativeJson.copy(review);
        // The attempt count rises on every call, including lookups. A message from an earlier
        // attempt is dropped so it is not shown while sending.
        NativeJson.put(marker, "state", "sending"); NativeJson.put(marker, "attempts", marker.optInt("attempts") + 1);
        NativeJson.put(marker, "lastAttemptAt", Instant.now().toString()); marker.remove("message");
        // The marker is saved before the request, so an interrupted call still leaves a record
        // that an attempt was made.
        JSONObject sending = NativeJson.copy(item); NativeJson.put(sending, "conflictReview", marker); NativeJson.put(sending, "revision", revision + 1); save(item, sending);
        // Any non-2xx reply other than 401/403, and any thrown exception, ends in "failed" with a
        // message. The conflict case is kept only on success.
        String state = "failed"; String message; JSONObject updatedCase = null;
        try {
            String path = "/api/work/infrastructure-daily-conflicts" + (mode.equals("lookup") ? "/" + conflict.optString("id") + "?candidateHash=" + enc(item.optString("contentHash")) : "");
            // The idempotency key is derived only from the queue id, so retried submits of the
            // same item carry the same key.
            Reply reply = raw(mode.equals("submit") ? "POST" : "GET", path, mode.equals("submit") ? NativeJson.copy(envelope) : null, mode.equals("submit") ? Map.of("Idempotency-Key", "daily-conflict:" + id) : Map.of(), 131_072);
            if (reply.status == 401 || reply.status == 403) { state = "auth_required"; message = "Masuk dengan akun yang mempunyai akses untuk mengirim atau membaca pemeriksaan ini."; }
            else if (reply.status < 200 || reply.status >= 300) { message = message(reply.body, "Hasil belum dapat dipastikan. Pengajuan, laporan dan foto tetap tersimpan; coba pemeriksaan yang sama kembali."); }
            else {
                JSONObject updated = conflictReviewCase(item, reply.body, conflict); updatedCase = updated;
                state = updated.optString("status").equals("resolved") ? "resolved" : "submitted";
                message = state.equals("resolved") ? "Hasil pemeriksaan pengelola diterima. Catatan perangkat tetap disimpan dan belum disamakan otomatis." : "Laporan dan fotonya sudah masuk antrean pemeriksaan pengelola. Laporan server belum diganti oleh pengajuan ini.";
            }
        } catch (Exception ex) { message = message(o("message", ex.getMessage()), "Hasil belum dapat dipastikan. Pengajuan, laporan dan foto tetap tersimpan; coba pemeriksaan yang sama kembali."); }
        active(); JSONObject latest = get(id);
        // The outcome is written only if nothing changed the item since the "sending" save.
        // Otherwise it throws and leaves the stored item untouched.
        require(latest != null && latest.optInt("revision") == sending.optInt("revision") && canonical(latest.optJSONObject("envelope")).equals(canonical(envelope)), "Antrean berubah saat hasil pemeriksaan tiba. Muat ulang; laporan dan foto tidak ditimpa.");
        JSONObject done = NativeJson.copy(latest); JSONObject markerDone = NativeJson.copy(marker);
        NativeJson.put(markerDone, "state", state); NativeJson.put(markerDone, "message", message); NativeJson.put(markerDone, "checkedAt", Instant.now().toString());
        if (updatedCase != null) NativeJson.put(markerDone, "conflict", updatedCase);
        // Built from the re-read item, not the one read at the start, and saved against it.
        NativeJson.put(done, "conflictReview", markerDone); NativeJson.put(done, "revision", latest.optInt("revision") + 1); save(latest, done);
        return done;
    }

    private void alignmentActive(BooleanSupplier shouldContinue) {
        active();
        require(shouldContinue != null && shouldContinue.getAsBoolean(), "Halaman pemeriksaan berubah. Periksa kembali pilihan pengelola sebelum menerapkan.");
    }

    /**
     * Checks the stored item before alignment. It must be the expected revision with a resolved
     * conflict that has a resolution. Later steps read resolution fields without null checks
     * because of this.
     */
    private JSONObject alignmentQueue(String id, int revision) {
        JSONObject item = get(id);
        require(item != null && item.optInt("revision") == revision && queueMatches(item), "Antrean atau isi laporan berubah. Buka kembali sebelum menyamakan catatan.");
        require(item.optString("origin").equals(base), "Gunakan alamat layanan asal laporan ini.");
        selected(item.optString("projectId"), item.optString("site"));
        JSONObject review = item.optJSONObject("conflictReview"); JSONObject conflict = review == null ? null : review.optJSONObject("conflict");
        require(conflict != null && conflict.optString("status").equals("resolved") && conflict.optJSONObject("resolution") != null, "Periksa hasil keputusan pengelola terlebih dahulu.");
        // The return value is discarded; only the call's checks against the stored conflict matter
        // here.
        conflictReviewCase(item, o("schema", 1, "conflict", conflict), conflict);
        return item;
    }

    /**
     * Fetches the manager's selected packet. When headReceipt is given, the request asks for a
     * historical result against that confirmed head.
     */
    private JSONObject selectedForAlignment(JSONObject item, String actorId, JSONObject headReceipt) throws Exception {
        JSONObject review = item.optJSONObject("conflictReview"); JSONObject conflict = review.optJSONObject("conflict"); JSONObject expected = conflict.optJSONObject("resolution").optJSONObject("resultReceipt");
        String path = "/api/work/infrastructure-daily-conflicts/" + conflict.optString("id") + "/selected?candidateHash=" + enc(item.optString("contentHash")) + "&resultReceiptId=" + enc(expected.optString("id")) + "&resultHash=" + enc(expected.optString("contentHash"));
        if (headReceipt != null) path += "&historicalResult=1&headReceiptId=" + enc(headReceipt.optString("id")) + "&headVersion=" + headReceipt.optInt("version") + "&headHash=" + enc(headReceipt.optString("contentHash"));
        Reply reply = raw("GET", path, null, Map.of(), android.R.raw.loaderror);
        if (reply.status == 401 || reply.status == 403) throw new IllegalStateException("Masuk kembali dengan akun yang berhak membaca keputusan ini. Catatan perangkat tetap disimpan.");
        // A 409 with this code becomes AlignmentHeadChanged, but only after the reported receipt
        // is checked to belong to this packet.
        if (reply.status == 409 && reply.body.optString("code").equals("ALIGNMENT_HEAD_CHANGED")) {
            JSONObject currentReceipt = reply.body.optJSONObject("currentReceipt"); require(currentReceiptMatches(item, currentReceipt) && currentReceipt.optString("packetId").equals(item.optString("packetId")), "Bukti perubahan server belum cocok. Catatan perangkat tetap disimpan.");
            throw new AlignmentHeadChanged(currentReceipt(currentReceipt), "Server sudah memiliki versi " + currentReceipt.optInt("version") + ". Pilihan pengelola versi " + expected.optInt("version") + " belum diterapkan; tinjau pilihan sebelumnya secara khusus bila hendak memakainya sebagai dasar koreksi.");
        }
        require(reply.status >= 200 && reply.status < 300, message(reply.body, "Pilihan pengelola belum dapat diambil. Tidak ada catatan perangkat yang diubah."));
        // The responding actor must match both the session actor passed in and the cached actor.
        JSONObject response = reply.body; require(response.optString("actorId").equals(actorId) && actor != null && actor.optString("id").equals(actorId) && reviewStamp(response.opt("readAt")), "Akun atau bukti pemeriksaan berubah. Periksa kembali pilihan pengelola.");
        JSONObject updatedCase = conflictReviewCase(item, response, conflict); JSONObject selectedProof = response.optJSONObject("selected");
        JSONObject selectedReceipt = selectedProof == null ? null : selectedProof.optJSONObject("receipt"); JSONObject packet = selectedProof == null ? null : selectedProof.optJSONObject("packet"); JSONObject currentHead = response.optJSONObject("headReceipt");
        require(receiptShape(selectedReceipt) && currentReceiptMatches(item, selectedReceipt) && selectedReceipt.optString("packetId").equals(item.optString("packetId"))
                && canonical(pick(selectedReceipt, "id", "version", "contentHash")).equals(canonical(pick(expected, "id", "version", "contentHash"))) && currentReceiptMatches(item, currentHead) && currentHead.optString("packetId").equals(item.optString("packetId"))
                && canonical(currentReceipt(updatedCase.optJSONObject("currentReceipt"))).equals(canonical(currentReceipt(currentHead))), "Versi hasil keputusan berbeda atau bukti server berubah. Catatan perangkat belum diubah.");
        // The server has changed when the current head differs from the receipt the manager
        // selected.
        boolean serverChanged = !canonical(currentReceipt(currentHead)).equals(canonical(currentReceipt(selectedReceipt)));
        // The server's historicalResult flag must agree with the computed change. A changed head
        // is accepted only when the caller passed a confirmed head, and it must equal that head.
        require(response.opt("historicalResult") instanceof Boolean historical && historical == serverChanged && (!serverChanged || headReceipt != null) && (headReceipt == null ? !serverChanged : canonical(currentReceipt(currentHead)).equals(canonical(currentReceipt(headReceipt)))), "Server berubah dari versi yang telah dikonfirmasi. Periksa kembali sebelum menyamakan catatan.");
        // The packet is capped at 16 * 1024 * 1024 = 16,777,216 bytes of UTF-8 JSON text. It must
        // be "ready" and hash to the selected receipt's contentHash.
        require(packet != null && packet.toString().getBytes(StandardCharsets.UTF_8).length <= 16 * 1024 * 1024 && packet.optString("id").equals(selectedReceipt.optString("packetId")) && packet.optInt("version") == selectedReceipt.optInt("version")
                && packet.optString("site").equals(selectedReceipt.optString("site")) && packet.optString("date").equals(selectedReceipt.optString("date")) && packet.optString("status").equals("ready")
                && hash(packet).equals(selectedReceipt.optString("contentHash")), "Isi atau foto pilihan pengelola belum cocok dengan bukti server. Tidak ada catatan yang diterapkan.");
        return o("receipt", currentReceipt(selectedReceipt), "packet", packet, "conflict", updatedCase, "actorId", actorId, "headReceipt", currentReceipt(currentHead), "historicalResult", serverChanged);
    }

    synchronized JSONObject prepareReconciliation(String id, int revision, BooleanSupplier shouldContinue) throws Exception {
        return prepareReconciliation(id, revision, shouldContinue, false);
    }

    synchronized JSONObject prepareHistoricalReconciliation(String id, int revision, BooleanSupplier shouldContinue) throws Exception {
        return prepareReconciliation(id, revision, shouldContinue, true);
    }

    /**
     * The historical variant needs an earlier attempt that stored a head receipt with state
     * "head_changed" or a historical result. The user must take the normal path first.
     */
    private JSONObject prepareReconciliation(String id, int revision, BooleanSupplier shouldContinue, boolean historicalAcknowledged) throws Exception {
        alignmentActive(shouldContinue); JSONObject item = alignmentQueue(id, revision);
        JSONObject existing = item.optJSONObject("reconciliation");
        // An applied reconciliation is not prepared again. It is only re-verified when the item is
        // flagged as needing a server check.
        if (existing != null && existing.optString("state").equals("applied")) {
            if (requiresServerCheck(id)) recheckRestoredAlignment(item, existing, shouldContinue);
            return item;
        }
        JSONObject allowedHead = historicalAcknowledged && existing != null ? existing.optJSONObject("headReceipt") : null;
        if (historicalAcknowledged) require(allowedHead != null && currentReceiptMatches(item, allowedHead) && allowedHead.optString("packetId").equals(item.optString("packetId"))
                && (existing.optString("state").equals("head_changed") || existing.optBoolean("historicalResult")), "Periksa perubahan server dahulu, lalu konfirmasi khusus pilihan pengelola sebelumnya.");
        // The "checking" marker is saved first with revision + 1. The final marker then needs that
        // exact revision.
        JSONObject checking = NativeJson.copy(item); NativeJson.put(checking, "reconciliation", o("schema", 1, "state", "checking", "message", "Sedang memeriksa isi dan foto pilihan pengelola."));
        NativeJson.put(checking, "revision", revision + 1); save(item, checking);
        JSONObject marker;
        try {
            JSONObject session = checkSession(); selected(item.optString("projectId"), item.optString("site")); String actorId = session.optString("id");
            // The page is re-checked after each remote or preview step, so a page change stops the
            // work before anything more is written.
            JSONObject proof = selectedForAlignment(checking, actorId, allowedHead); alignmentActive(shouldContinue);
            JSONObject preview = NativeReconciliation.prepare(store, checking, proof.optJSONObject("receipt"), proof.optJSONObject("packet")); alignmentActive(shouldContinue);
            String state = preview.optString("state"); require(List.of("preview", "blocked").contains(state), "Pratinjau penyelarasan belum dikenali.");
            marker = o("schema", 1, "state", state, "previewId", preview.optString("id"), "selectedReceipt", proof.optJSONObject("receipt"), "headReceipt", proof.optJSONObject("headReceipt"), "historicalResult", proof.optBoolean("historicalResult"), "actorId", actorId, "preview", preview.optJSONObject("preview"), "blockers", preview.optJSONArray("blockers"), "message", state.equals("preview") ? "Pilihan pengelola siap diperiksa. Catatan perangkat belum diubah." : preview.optString("message", "Ada catatan baru, draf atau sumber yang belum dapat disamakan dengan aman. Catatan dan foto perangkat tetap disimpan."));
        } catch (Exception ex) {
            // This check also runs on failure. If the page changed, it throws and the "checking"
            // marker stays as the stored state.
            alignmentActive(shouldContinue);
            marker = ex instanceof AlignmentHeadChanged changed ? alignmentHeadState(item, changed) : o("schema", 1, "state", "failed", "message", message(o("message", ex.getMessage()), "Pilihan pengelola belum dapat diperiksa. Catatan dan foto lama tetap tersimpan."));
        }
        alignmentActive(shouldContinue); JSONObject latest = get(id);
        require(latest != null && latest.optInt("revision") == checking.optInt("revision") && canonical(latest.optJSONObject("envelope")).equals(canonical(item.optJSONObject("envelope"))), "Antrean berubah selama pemeriksaan. Periksa kembali; sumber perangkat tidak ditimpa.");
        JSONObject done = NativeJson.copy(latest); NativeJson.put(done, "reconciliation", marker);
        // A head receipt from the server, including one from a head change, also becomes the
        // item's currentReceipt.
        if (marker.optJSONObject("headReceipt") != null) NativeJson.put(done, "currentReceipt", marker.optJSONObject("headReceipt"));
        NativeJson.put(done, "revision", latest.optInt("revision") + 1); save(latest, done); return done;
    }

    /**
     * Re-verifies an applied reconciliation, for example one restored from a backup, against the
     * server without saving a new revision.
     */
    private void recheckRestoredAlignment(JSONObject item, JSONObject prepared, BooleanSupplier shouldContinue) throws Exception {
        JSONObject session = checkSession(); selected(item.optString("projectId"), item.optString("site")); String actorId = session.optString("id");
        boolean historical = prepared.optBoolean("historicalResult");
        JSONObject proof = selectedForAlignment(item, actorId, historical ? prepared.optJSONObject("headReceipt") : null);
        JSONObject preview = NativeReconciliation.get(store, prepared.optString("previewId")); JSONObject backupProof = preview == null ? null : preview.optJSONObject("proof");
        require(preview != null && preview.optString("state").equals("applied") && preview.optString("queueId").equals(item.optString("id")) && backupProof != null, "Riwayat penyelarasan cadangan belum lengkap. Catatan dan foto tidak diubah.");
        // The proof hash is computed over the proof without its own proofHash field, so that field
        // is removed before hashing.
        JSONObject unsealed = NativeJson.copy(backupProof); unsealed.remove("proofHash");
        require(hash(unsealed).equals(backupProof.optString("proofHash")) && backupProof.optString("proofHash").equals(prepared.optString("proofHash")) && backupProof.optString("wireHash").equals(hash(proof.optJSONObject("packet"))) && sameCurrentReceipt(backupProof.optJSONObject("receipt"), proof.optJSONObject("receipt")) && sameCurrentReceipt(prepared.optJSONObject("selectedReceipt"), proof.optJSONObject("receipt")), "Bukti penyelarasan cadangan berbeda dari pilihan server. Riwayat asli tetap disimpan.");
        for (String field : List.of("origin", "projectId", "packetId", "site", "date")) require(backupProof.optString(field).equals(item.optString(field)), "Cakupan riwayat penyelarasan cadangan berbeda.");
        alignmentActive(shouldContinue); JSONObject latest = get(item.optString("id"));
        // The revision must be unchanged, since this path saves nothing. The restored selection is
        // confirmed only after this check.
        require(latest != null && latest.optInt("revision") == item.optInt("revision") && canonical(latest.optJSONObject("envelope")).equals(canonical(item.optJSONObject("envelope"))), "Antrean berubah selama pemeriksaan cadangan."); confirmRestoredSelection(item, proof.optJSONObject("receipt"));
    }

    private void confirmRestoredSelection(JSONObject item, JSONObject selectedReceipt) {
        if (!requiresServerCheck(item.optString("id"))) return;
        // Accepted when the item's own receipt does not match it, or when the server-selected
        // receipt matches it as well.
        require(currentReceiptMatches(item, selectedReceipt) && selectedReceipt.optString("packetId").equals(item.optString("packetId")) && (!receiptMatches(item, item.optJSONObject("receipt")) || receiptMatches(item, selectedReceipt)), "Tanda terima kandidat dari cadangan berbeda dari hasil pilihan server. Pilih Periksa status versi ini terlebih dahulu; bukti lama tidak diambil alih.");
        NativeBackup.confirmServerCheck(store, item.optString("id"));
    }

    /**
     * Reads the resolution chain without null checks. Callers reach this only after alignmentQueue
     * has required a resolved conflict with a resolution.
     */
    private static JSONObject alignmentHeadState(JSONObject item, AlignmentHeadChanged changed) {
        return o("schema", 1, "state", "head_changed", "selectedReceipt", item.optJSONObject("conflictReview").optJSONObject("conflict").optJSONObject("resolution").optJSONObject("resultReceipt"), "headReceipt", changed.receipt, "message", changed.getMessage());
    }
}
