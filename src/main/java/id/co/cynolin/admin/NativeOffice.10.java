package id.co.cynolin.admin;
import android.database.sqlite.SQLiteDatabase;
import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeOffice {
    static final class Reply {final int status; final JSONObject body; Reply(int status, JSONObject body) {this.status = status; this.body = body;}}
    static final class UncertainResponse extends IOException {
        final String reason;
        UncertainResponse(String reason, String message, Throwable cause) {super(message, cause); this.reason = reason;}
    }
    private static final class KnownStatusJson extends JSONException {final int status; KnownStatusJson(int status, JSONException cause) {super(cause.getMessage()); this.status = status; initCause(cause);}}
    private final NativeStore store;
    private volatile String base = "";
    private volatile String actorAuthorization = "";
    /**
     * Runs one send, lookup, latest or archive attempt. The queue is checked against its revision,
     * origin and identity, stored as "sending" under a new revision before the request, and the
     * reply is applied in a transaction only if that revision is still current.
     */
    private JSONObject deliveryWithContext(String id, int expectedRevision, String action, BooleanSupplier active, boolean redirectSeen) throws Exception {
        recoveryActive(active);
        JSONObject queue = get(id);
        // Optimistic lock: a caller holding an older revision is rejected rather than overwriting
        // a newer state.
        require(queue != null && queue.optInt("revision") == expectedRevision, "Antrean sudah berubah. Buka status terbaru.");
        require(!action.equals("send") || !NativeReconciliation.retiredGroup(store, queue),
            "Kelompok lama sudah diganti. Siapkan pengiriman baru; arsip dan foto tetap tersimpan.");
        require(!queue.optString("state").equals("superseded") || NativeReconciliation.supersededQueue(store, queue),
            "Bukti penggantian kelompok belum sah; antrean tidak dikirim.");
        require(queue.optString("origin").equals(base), "Alamat layanan antrean berbeda. Gunakan alamat asal yang sama.");
        selected(queue.optString("projectId"), queue.optString("site"));
        require(queueMatches(queue), "Isi atau identitas antrean berubah. Versi lama tidak dikirim.");
        require(List.of("send", "lookup", "archive", "latest").contains(action), "Pilih kirim, periksa status, versi terbaru atau arsip ulang.");
        boolean serverCheckRequired = requiresServerCheck(id);
        require(!serverCheckRequired || (!action.equals("archive") && (!action.equals("send") || !receiptMatches(queue, queue.optJSONObject("receipt")))),
            "Tanda terima ini berasal dari cadangan. Pilih Periksa status versi ini terlebih dahulu; kirim dan arsip belum memakai bukti historis.");
        if (queue.has("receiptConfirmation")) confirmationOwner(queue);
        if (action.equals("send") && queue.optString("state").equals("conflict")) return queue;
        boolean deliveryTransportRetry = false;
        // A send with recovery pending or an earlier confirmation first asks the server. Only a
        // still-pending "not_found" outcome falls through to post again, and only once.
        if (action.equals("send") && !receiptMatches(queue, queue.optJSONObject("receipt")) && (receiptRecoveryPending(queue) || queue.has("receiptConfirmation"))) {
            queue = confirmQueue(queue, true, false, active);
            if (receiptMatches(queue, queue.optJSONObject("receipt")) || !queue.optString("state").equals("pending")
                || queue.optJSONObject("receiptConfirmation") == null
                || !queue.optJSONObject("receiptConfirmation").optString("outcome").equals("not_found")) return queue;
            // confirmQueue saved a new revision, so later revisions must count from it.
            expectedRevision = queue.optInt("revision");
            deliveryTransportRetry = true;
        }
        // On a repeat send, the signed-in actor must be the one recorded in the confirmation, and
        // projects are reloaded for that actor.
        if (action.equals("send") && queue.has("receiptConfirmation") && !deliveryTransportRetry && !receiptMatches(queue, queue.optJSONObject("receipt"))) {
            recoveryActive(active);
            JSONObject actor = checkSession();
            recoveryActive(active);
            confirmationOwner(queue);
            require(queue.optJSONObject("receiptConfirmation").optString("actorId").equals(actor.optString("id")), "Akun pengiriman berbeda. Periksa versi asal tanpa membuat laporan baru.");
            loadProjectsForCheckedActor(queue.optString("site"));
            recoveryActive(active);
            selected(queue.optString("projectId"), queue.optString("site"));
        }
        if (action.equals("send") || action.equals("archive")) verifyAttachedBase(queue);
        // A send that already holds a matching receipt returns without posting again.
        if (action.equals("send") && receiptMatches(queue, queue.optJSONObject("receipt"))) return queue;
        if (queue.has("receipt") && !action.equals("lookup") && !action.equals("latest"))
            require(receiptMatches(queue, queue.optJSONObject("receipt")), "Bukti penerimaan tersimpan belum cocok. Periksa status versi ini; paket tidak diganti.");
        if (action.equals("archive")) require(receiptMatches(queue, queue.optJSONObject("receipt")), "Arsip ulang memerlukan tanda terima yang valid.");
        // A first send without a base receipt waits for, or attaches, the local basis.
        if (action.equals("send") && !queue.optJSONObject("envelope").has("baseReceipt") && !queue.has("receiptConfirmation")) {
            JSONObject basis = localBasis(queue);
            if (basis.has("waitingFor")) {
                JSONObject waiting = NativeJson.copy(queue);
                NativeJson.put(waiting, "state", "waiting_base");
                NativeJson.put(waiting, "message", basis.optString("message"));
                // The revision is bumped only on the returned copy, because this path ends here.
                NativeJson.put(waiting, "revision", expectedRevision + 1);
                save(queue, waiting);
                return waiting;
            }
            if (basis.has("baseReceipt")) {
                JSONObject based = NativeJson.copy(queue);
                NativeJson.put(based.optJSONObject("envelope"), "baseReceipt", basis.optJSONObject("baseReceipt"));
                // Pre-increment, so the "sending" record below gets one more again. Example: 4
                // becomes 5 here and 6 below.
                NativeJson.put(based, "revision", ++expectedRevision);
                save(queue, based);
                queue = based;
            }
        }
        recoveryActive(active);
        // "sending" is persisted before the request, so an interrupted post leaves a
        // post_in_flight confirmation for recovery to check.
        JSONObject before = NativeJson.copy(queue);
        if (action.equals("send")) {
            if (!before.has("receiptConfirmation")) NativeJson.put(before, "receiptConfirmation", confirmationIntent(queue));
            confirmationState(before, true, "post_in_flight", "", false);
        }
        NativeJson.put(before, "revision", ++expectedRevision);
        NativeJson.put(before, "state", "sending");
        // A redirected retry does not count as another attempt.
        NativeJson.put(before, "attempts", queue.optInt("attempts") + (redirectSeen ? 0 : 1));
        NativeJson.put(before, "at", Instant.now().toString());
        save(queue, before);
        // Snapshot of base, authorization, account and access epoch, used to reject a reply that
        // arrives after any of them changed.
        String startedBase = base;
        String startedAuthorization = actorAuthorization;
        String startedAccount = confirmationAccount();
        long startedEpoch = accessEpoch();
        JSONObject serverReceipt = null;
        JSONObject currentReceipt = null;
        String message;
        String state = "failed";
        int httpStatus = 0;
        String detail = "";
        boolean confirmed = false;
        boolean markConfirmedOnly = false;
        boolean confirmServerCheck = false;
        try {
            // Lookup and latest read the server copy; send and archive post the envelope.
            boolean lookupLike = action.equals("lookup") || action.equals("latest");
            String path = "/api/work/infrastructure-daily-reports";
            if (lookupLike) {
                path = "/api/work/infrastructure-daily-reports?projectId=" + enc(queue.optString("projectId"))
                    + "&date=" + enc(queue.optString("date"))
                    + (action.equals("lookup")
                        ? "&packetId=" + enc(queue.optString("packetId")) + "&version=" + queue.optInt("version")
                        : "&version=latest");
            }
            recoveryActive(active);
            String method = lookupLike ? "GET" : "POST";
            JSONObject body = lookupLike ? null : queue.optJSONObject("envelope");
            // The queue id is the idempotency key, so every retry of this queue posts under the
            // same key.
            Map<String, String> headers = lookupLike ? Map.of() : Map.of("Idempotency-Key", id);
            Reply reply = raw(method, path, body, headers, 131072);
            httpStatus = reply.status;
            recoveryActive(active);
            String fallback = "Status penerimaan belum dapat dipastikan. Periksa atau coba lagi dengan versi sama.";
            if (reply.status == 401 || reply.status == 403) {
                state = "auth_required";
            } else if (reply.status == 409) {
                state = "conflict";
                JSONObject current = reply.body.optJSONObject("currentReceipt");
                // A current receipt from a 409 is kept only if it matches this queue; otherwise it
                // is dropped.
                currentReceipt = currentReceiptMatches(queue, current) ? currentReceipt(current) : null;
            } else if (reply.status == 404 && lookupLike) {
                state = "pending";
            } else if (reply.status < 200 || reply.status >= 300) {
                state = "failed";
            } else {
                JSONObject receipt = reply.body.optJSONObject("receipt");
                JSONArray receipts = reply.body.optJSONArray("receipts");
                if (receipt == null && receipts != null) {
                    // The first receipt that matches this version wins. Before that match, the
                    // last candidate that matches only as the current receipt is remembered.
                    for (int index = 0; index < receipts.length(); index++) {
                        JSONObject candidate = receipts.optJSONObject(index);
                        if (receiptMatches(queue, candidate)) {
                            receipt = candidate;
                            break;
                        }
                        if (currentReceiptMatches(queue, candidate)) currentReceipt = currentReceipt(candidate);
                    }
                }
                if (receiptMatches(queue, receipt)) {
                    JSONObject previous = receiptMatches(queue, queue.optJSONObject("receipt")) ? queue.optJSONObject("receipt") : null;
                    // Once confirmed, a receipt may not change its id or acceptedAt.
                    if (previous != null)
                        require(previous.optString("id").equals(receipt.optString("id"))
                            && previous.optString("acceptedAt").equals(receipt.optString("acceptedAt")),
                            "Tanda terima baru berbeda dari bukti yang sudah dikonfirmasi.");
                    serverReceipt = NativeJson.copy(receipt);
                    // Keep locally recorded archive and the later wall read from the confirmed receipt.
                    if (previous != null && !serverCheckRequired) {
                        if (previous.has("officeArchive") && !serverReceipt.has("officeArchive"))
                            NativeJson.put(serverReceipt, "officeArchive", previous.opt("officeArchive"));
                        if (!previous.isNull("wallReadAt") && previous.has("wallReadAt")
                            && (serverReceipt.isNull("wallReadAt") || !serverReceipt.has("wallReadAt")
                                || Instant.parse(serverReceipt.optString("wallReadAt")).isBefore(Instant.parse(previous.optString("wallReadAt")))))
                            NativeJson.put(serverReceipt, "wallReadAt", previous.opt("wallReadAt"));
                    }
                    JSONObject reconciliation = queue.optJSONObject("reconciliation");
                    // A backup-derived server check is confirmed only by a lookup. If a
                    // reconciliation was applied, the receipt must be the one it selected.
                    confirmServerCheck = serverCheckRequired && action.equals("lookup")
                        && (reconciliation == null || !reconciliation.optString("state").equals("applied")
                            || sameCurrentReceipt(reconciliation.optJSONObject("selectedReceipt"), receipt));
                    state = "received";
                    fallback = "Laporan versi " + queue.optInt("version") + " diterima server dengan isi dan foto yang cocok. Riwayat versi sebelumnya tetap tersimpan.";
                } else if (currentReceipt != null) {
                    // Without a server check, a locally matched receipt stays received even when
                    // the server reports another current version.
                    state = !serverCheckRequired && receiptMatches(queue, queue.optJSONObject("receipt")) ? "received" : "conflict";
                    fallback = "Server memiliki versi " + currentReceipt.optInt("version") + " dengan isi berbeda. Catatan, foto dan koreksi lokal tetap disimpan; periksa bersama pengelola sebelum menyiapkan koreksi berikutnya.";
                } else if (receipt == null && lookupLike) {
                    state = "pending";
                } else {
                    fallback = "Isi, hash, site atau versi tanda terima berbeda. Versi ini belum dinyatakan diterima.";
                    state = "conflict";
                }
            }
            message = message(reply.body, fallback);
        } catch (Exception cause) {
            // Cancellation propagates and leaves the "sending" record in place.
            if (cause instanceof CancellationException) throw cause;
            detail = message(o("message", cause.getMessage()), "Pemeriksaan konfirmasi belum selesai.");
            if (cause instanceof KnownStatusJson && ((KnownStatusJson) cause).status == 409) {
                state = "conflict";
                message = "Versi laporan berbeda dari server. Periksa konflik bersama pengelola; paket dan foto tetap disimpan.";
            } else if (networkFailure(cause) && startedBase.equals(base) && startedEpoch == accessEpoch() && startedAccount.equals(confirmationAccount())) {
                confirmed = action.equals("send") && cause instanceof UncertainResponse;
                markConfirmedOnly = true;
                message = "Konfirmasi server belum terbaca lengkap. Laporan, foto, dan antrean tetap tersimpan. Aplikasi akan memeriksa status versi yang sama; tidak membuat laporan baru.";
            } else if (cause instanceof JSONException || cause instanceof SSLException) {
                message = "Jawaban atau sambungan aman layanan belum dapat diperiksa. Masuk atau periksa layanan kembali; laporan dan foto tetap disimpan.";
            } else message = detail;
        }
        recoveryActive(active);
        active();
        // A reply received under another base or account is never applied.
        require(startedBase.equals(base) && startedAccount.equals(confirmationAccount()), "Akun atau alamat berubah. Jawaban lama tidak diterapkan.");
        // Storing a server receipt also requires unchanged authorization and epoch.
        if (serverReceipt != null) requireCurrentAccess(startedBase, startedAuthorization, startedEpoch);
        SQLiteDatabase db = store.getWritableDatabase(); JSONObject saved;
        db.beginTransaction();
        try {
            // Re-read inside the transaction. Any write since "sending" was saved aborts the
            // update.
            JSONObject currentQueue = get(id);
            require(currentQueue != null && currentQueue.optInt("revision") == before.optInt("revision")
                && queueMatches(currentQueue) && canonical(currentQueue.optJSONObject("envelope")).equals(canonical(before.optJSONObject("envelope"))),
                "Status antrean diperbarui selama pemeriksaan. Buka kembali bukti terbaru.");
            saved = NativeJson.copy(currentQueue);
            if (serverReceipt != null) {
                // A stored receipt that is replaced is kept as unverifiedReceipt when it does not
                // match, or differs from the server copy during a server check.
                if (saved.has("receipt")) {
                    if (receiptMatches(queue, saved.optJSONObject("receipt"))) {
                        if (serverCheckRequired && !canonical(saved.optJSONObject("receipt")).equals(canonical(serverReceipt)))
                            NativeJson.put(saved, "unverifiedReceipt", saved.optJSONObject("receipt"));
                    } else {
                        NativeJson.put(saved, "unverifiedReceipt", saved.optJSONObject("receipt"));
                    }
                }
                NativeJson.put(saved, "receipt", serverReceipt);
                saved.remove("currentReceipt");
            }
            if (currentReceipt != null) NativeJson.put(saved, "currentReceipt", currentReceipt);
            if (!serverCheckRequired && receiptMatches(queue, queue.optJSONObject("receipt")) && serverReceipt == null && !state.equals("conflict")) state = "received";
            NativeJson.put(saved, "state", state);
            NativeJson.put(saved, "message", message);
            NativeJson.put(saved, "revision", currentQueue.optInt("revision") + 1);
            NativeJson.put(saved, "at", Instant.now().toString());
            if (saved.has("receiptConfirmation")) {
                boolean receiptMatched = receiptMatches(saved, saved.optJSONObject("receipt"));
                // not_found applies only to a lookup that got 404 or a 2xx without a matching
                // receipt.
                boolean notFound = action.equals("lookup") && state.equals("pending") && (httpStatus == 404 || httpStatus >= 200 && httpStatus < 300);
                boolean uncertain = !receiptMatched && !state.equals("conflict") && !state.equals("auth_required")
                    && (confirmed || action.equals("lookup") && markConfirmedOnly);
                // Outcome precedence: confirmed, then not_found, then uncertain, then blocked.
                confirmationState(saved, uncertain,
                    receiptMatched ? "confirmed" : notFound ? "not_found" : uncertain ? "uncertain" : "blocked", detail, action.equals("lookup"));
                if (uncertain) {
                    NativeJson.put(saved, "message", "Konfirmasi server belum terbaca lengkap. Laporan, foto, dan antrean tetap tersimpan. Aplikasi akan memeriksa status versi yang sama; tidak membuat laporan baru.");
                }
            }
            recoveryActive(active);
            save(currentQueue, saved);
            // Runs in the same transaction, so the backup check is confirmed only if the queue
            // save commits.
            if (confirmServerCheck) NativeBackup.confirmServerCheck(store, id);
            recoveryActive(active);
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        // A retry that came from confirmQueue is not confirmed again, which prevents a loop.
        if (confirmed && !deliveryTransportRetry) {
            recoveryActive(active);
            return confirmQueue(saved, true, false, active);
        }
        return saved;
    }
}
