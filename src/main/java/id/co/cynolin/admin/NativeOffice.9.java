package id.co.cynolin.admin;

import android.content.ContentValues;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeOffice {

    /**
     * The receipt is copied so later edits to the caller's object do not change what the handler
     * stores.
     */
    private static final class AlignmentHeadChanged extends Exception {
        final JSONObject receipt;

        AlignmentHeadChanged(JSONObject receipt, String message) {
            super(message);
            this.receipt = NativeJson.copy(receipt);
        }
    }

    static final class AccountDenied extends IllegalStateException {
        AccountDenied(String message) {
            super(message);
        }
    }

    private final NativeStore store;
    private volatile String base = "";
    private volatile JSONObject actor;
    private volatile boolean closed;
    private volatile boolean accountAuthorityDenied;

    synchronized JSONObject applyReconciliation(String queueId, int revision, String fingerprint, BooleanSupplier current) throws Exception {
        alignmentActive(current);
        var queue = alignmentQueue(queueId, revision);
        var session = queue.optJSONObject("reconciliation");
        require(session != null && session.optString("previewId").equals(fingerprint), "Pratinjau berubah. Periksa kembali isi pilihan pengelola.");
        // Applying the same preview a second time returns the stored queue unchanged.
        if (session.optString("state").equals("applied")) return queue;
        require(session.optString("state").equals("preview"), "Periksa pilihan pengelola sampai pratinjau siap terlebih dahulu.");
        var user = checkSession();
        require(user.optString("id").equals(session.optString("actorId")), "Akun pemeriksa berubah. Ambil pratinjau baru sebelum menyamakan catatan.");
        selected(queue.optString("projectId"), queue.optString("site"));
        JSONObject fresh;
        try {
            fresh = selectedForAlignment(queue, user.optString("id"), session.optBoolean("historicalResult") ? session.optJSONObject("headReceipt") : null);
        } catch (AlignmentHeadChanged changed) {
            alignmentActive(current);
            var latest = get(queueId);
            require(latest != null && latest.optInt("revision") == revision, "Antrean berubah. Periksa kembali.");
            var changedSession = NativeJson.copy(latest);
            NativeJson.put(changedSession, "reconciliation", alignmentHeadState(latest, changed));
            NativeJson.put(changedSession, "currentReceipt", changed.receipt);
            NativeJson.put(changedSession, "revision", revision + 1);
            save(latest, changedSession);
            return changedSession;
        }
        // The receipt fetched now must equal the one the preview was built from, compared in
        // canonical form so key order does not matter.
        require(canonical(currentReceipt(fresh.optJSONObject("receipt"))).equals(canonical(currentReceipt(session.optJSONObject("selectedReceipt")))), "Versi pilihan pengelola berubah. Periksa kembali sebelum menyamakan catatan.");
        alignmentActive(current);

        var database = store.getWritableDatabase();
        JSONObject next;
        // The queue is read again inside the transaction and compared on both revision and
        // envelope. The apply, the save and confirmRestoredSelection then either all commit or all
        // roll back.
        database.beginTransaction();
        try {
            var latest = get(queueId);
            require(latest != null && latest.optInt("revision") == revision && canonical(latest.optJSONObject("envelope")).equals(canonical(queue.optJSONObject("envelope"))), "Antrean berubah selama pemeriksaan. Penyelarasan dibatalkan.");
            alignmentActive(current);
            var applied = NativeReconciliation.apply(store, latest, fingerprint);
            alignmentActive(current);
            var appliedSession = NativeJson.copy(session);
            NativeJson.put(appliedSession, "state", "applied");
            NativeJson.put(appliedSession, "appliedAt", applied.optString("appliedAt"));
            NativeJson.put(appliedSession, "proofHash", applied.optString("proofHash"));
            NativeJson.put(appliedSession, "message", "Catatan dan foto perangkat sudah mengikuti pilihan pengelola. Isi sebelumnya tetap tersimpan; Anda dapat melanjutkan edit dan menyiapkan paket baru.");
            next = NativeJson.copy(latest);
            NativeJson.put(next, "reconciliation", appliedSession);
            NativeJson.put(next, "revision", revision + 1);
            save(latest, next);
            confirmRestoredSelection(queue, fresh.optJSONObject("receipt"));
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return next;
    }

    private JSONObject stored(NativeLargeText.Document document, String id) {
        return stored(store, document, id);
    }

    private JSONObject stored(NativeStore owner, NativeLargeText.Document document, String id) {
        sameReadStore(owner);
        var database = owner.getReadableDatabase();
        // Null is returned only when no document exists. An existing document that is not valid
        // JSON throws so it is not treated as absent.
        return NativeLargeText.snapshot(database, () -> {
            var text = NativeLargeText.read(database, document, "id=?", new String[] {id});
            if (text == null) return null;
            try {
                return new JSONObject(text);
            } catch (JSONException failure) {
                throw new IllegalStateException("Dokumen kantor lokal tidak dapat dibaca; sumber tetap disimpan.", failure);
            }
        });
    }

    private JSONArray storedRows(NativeLargeText.Document document, String where, String[] args, String order) {
        return storedRows(store, document, where, args, order);
    }

    /**
     * All ids are collected first, then each document is read inside one snapshot. A listed id
     * whose document is missing fails the whole list rather than being skipped.
     */
    private JSONArray storedRows(NativeStore owner, NativeLargeText.Document document, String where, String[] args, String order) {
        sameReadStore(owner);
        var database = owner.getReadableDatabase();
        return NativeLargeText.snapshot(database, () -> {
            var ids = new java.util.ArrayList<String>();
            try (var cursor = database.rawQuery("SELECT id FROM " + document.table
                    + " WHERE " + where + " ORDER BY " + order, args)) {
                while (cursor.moveToNext()) ids.add(cursor.getString(0));
            }
            var output = new JSONArray();
            for (var id : ids) {
                var value = stored(owner, document, id);
                require(value != null, "Dokumen kantor lokal belum lengkap; sumber tetap disimpan.");
                output.put(value);
            }
            return output;
        });
    }

    JSONObject get(String id) {
        return stored(NativeLargeText.Document.OFFICE_QUEUE, id);
    }

    boolean requiresServerCheck(String id) {
        return NativeBackup.requiresServerCheck(store, id);
    }

    JSONArray list(String site) {
        return storedRows(NativeLargeText.Document.OFFICE_QUEUE, "site=?", new String[] {site}, "date DESC,id");
    }

    /**
     * The update matches only while the row still holds the caller's revision. For example, with
     * before at revision 4 and after at revision 5, a row another step already moved to 5 updates
     * zero rows and fails here instead of being overwritten. A null before always inserts, and a
     * duplicate id throws.
     */
    private void save(JSONObject before, JSONObject after) {
        active();
        ContentValues values = new ContentValues();
        values.put("id", after.optString("id"));
        values.put("origin", after.optString("origin"));
        values.put("site", after.optString("site"));
        values.put("date", after.optString("date"));
        values.put("revision", after.optInt("revision"));
        values.put("data", after.toString());
        var database = store.getWritableDatabase();
        if (before == null) database.insertOrThrow("office_queue", null, values);
        else require(database.update("office_queue", values, "id=? AND revision=?",
                new String[] {before.optString("id"), String.valueOf(before.optInt("revision"))}) == 1,
                "Antrean sudah berubah. Buka kembali status terbaru.");
    }

    /**
     * Any parse failure or missing field falls into the catch and counts as no match, never as an
     * error.
     */
    static boolean receiptMatches(JSONObject queue, JSONObject receipt) {
        try {
            var queueEnvelope = queue.optJSONObject("envelope");
            var packet = queueEnvelope.optJSONObject("packet");
            if (!currentReceiptMatches(queue, receipt)
                    || (packet.has("deltaMode") && !canonical(packet.optJSONObject("deltaMode")).equals(canonical(receipt.optJSONObject("deltaMode"))))
                    || !receipt.optString("packetId").equals(queue.optString("packetId"))
                    || receipt.optInt("version") != queue.optInt("version")
                    || !receipt.optString("contentHash").equals(queue.optString("contentHash")))
                return false;
            var acceptedAt = java.time.Instant.parse(receipt.getString("acceptedAt"));
            // A null or absent wallReadAt passes. A non-string value, or one earlier than
            // acceptedAt, rejects the receipt.
            if (!receipt.isNull("wallReadAt") && receipt.has("wallReadAt")
                    && (!(receipt.opt("wallReadAt") instanceof String)
                    || java.time.Instant.parse(receipt.getString("wallReadAt")).isBefore(acceptedAt))) return false;
            if (receipt.has("officeArchive") && receipt.opt("officeArchive") != JSONObject.NULL
                    && !(receipt.opt("officeArchive") instanceof JSONObject)) return false;
            var archive = receipt.optJSONObject("officeArchive");
            if (archive == null) return true;
            if (!(archive.opt("archivedAt") instanceof String)
                    || !(archive.opt("relativePath") instanceof String)
                    || !(archive.opt("contentHash") instanceof String)) return false;
            // This is parsed only to check its format; a bad timestamp throws and the method
            // returns false.
            java.time.Instant.parse(archive.getString("archivedAt"));
            var relativePath = archive.getString("relativePath");
            // The relative path must be non-blank, at most 600 characters, and free of colons,
            // backslashes and control characters. It must not start with "/". With split limit -1
            // trailing empties are kept, so "a/b/" and "a//b" both fail on an empty segment, as do
            // ".", ".." and segments with outer spaces.
            return archive.getString("contentHash").equals(receipt.getString("contentHash"))
                    && !relativePath.isBlank()
                    && relativePath.length() <= 600
                    && !relativePath.matches(".*[:\\\\\\p{Cntrl}].*")
                    && !relativePath.startsWith("/")
                    && !java.util.Arrays.stream(relativePath.split("/", -1)).anyMatch(segment ->
                    segment.isBlank() || segment.equals(".") || segment.equals("..")
                            || !segment.equals(segment.trim()));
        } catch (Exception ignored) {
            return false;
        }
    }

    private String confirmationAccount() {
        return NativeAccountStorage.activeAccountId(store.context());
    }

    /**
     * Cancellation is thrown rather than recorded, and every catch in the recovery path rethrows
     * it. A view or account change therefore never writes a failure state.
     */
    private static void recoveryActive(BooleanSupplier current) {
        if (Thread.currentThread().isInterrupted() || !current.getAsBoolean())
            throw new CancellationException("Pemeriksaan konfirmasi ditunda karena tampilan atau akun berubah.");
    }

    /**
     * The record matches only while every identity field, the QA flag and the envelope hash still
     * equal the queue. Any edit to the envelope after the intent was written makes it stale.
     */
    private static boolean confirmationMatches(JSONObject queue) {
        try {
            JSONObject confirmation = queue.optJSONObject("receiptConfirmation");
            if (confirmation == null || confirmation.optInt("schema") != 1) return false;
            if (!(confirmation.opt("pending") instanceof Boolean)
                    || !(queue.opt("receiptConfirmationPending") instanceof Boolean)
                    || confirmation.optBoolean("pending") != queue.optBoolean("receiptConfirmationPending")
                    || confirmation.optString("actorId").isBlank()
                    || !(confirmation.opt("accountId") instanceof String)
                    || !(confirmation.opt("isQA") instanceof Boolean)
                    || confirmation.optBoolean("isQA") != expectedQA(queue)
                    || !confirmation.optString("envelopeHash").equals(hash(queue.optJSONObject("envelope"))))
                return false;
            for (String key : List.of("origin", "projectId", "site", "date", "packetId", "contentHash"))
                if (!confirmation.optString(key).equals(queue.optString(key))) return false;
            return confirmation.optInt("version") == queue.optInt("version");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * This is used only for queues that have no receiptConfirmation record. It needs at least one
     * attempt. "sending" means a post may have reached the server. Auth, TLS and conflict messages
     * count as definite answers. Transport and EOF messages count as uncertain. For example,
     * "java.io.IOException: Connection reset by peer" is lower-cased, loses its prefix and matches
     * "connection reset".
     */
    private static boolean legacyUncertain(JSONObject queue) {
        if (queue.optInt("attempts") < 1) return false;
        if (queue.optString("state").equals("sending")) return true;
        if (!queue.optString("state").equals("failed")) return false;
        String message = queue.optString("message").trim()
                .toLowerCase(java.util.Locale.ROOT);
        // This check runs before the transport patterns, so a message naming both a timeout and
        // HTTP 403 is treated as definite.
        if (message.matches("(?s).*(?:ssl|tls|certificate|certpath|handshake|unauthori[sz]ed|forbidden|http\\s*(?:401|403|409)|conflict).*"))
            return false;
        if (message.matches("(?s)^(?:java\\.io\\.)?eofexception(?::.*)?$")) return true;
        String transportMessage = message.replaceFirst("^(?:java\\.io\\.)?ioexception:\\s*", "");
        return transportMessage.matches("(?s)^(?:unexpected end of stream\\b.*|end of input at character\\s*0\\b.*|end of file\\b.*|failed to connect\\b.*|connection (?:reset|refused|closed|timed out)\\b.*|read timed out\\b.*|timeout\\b.*)$");
    }

    /**
     * This returns false for null. Queues already marked conflict, auth_required or superseded are
     * never retried automatically.
     */
    static boolean receiptRecoveryPending(JSONObject queue) {
        return queue != null && queueMatches(queue) && !receiptMatches(queue, queue.optJSONObject("receipt"))
                && !Set.of("conflict", "auth_required", "superseded").contains(queue.optString("state"))
                && (queue.has("receiptConfirmation")
                ? confirmationMatches(queue) && queue.optBoolean("receiptConfirmationPending")
                : legacyUncertain(queue));
    }

    static String receiptRecoveryDiagnostic(JSONObject queue) {
        JSONObject confirmation = queue == null ? null : queue.optJSONObject("receiptConfirmation");
        return confirmation == null ? "" : confirmation.optString("technicalMessage");
    }

    /**
     * The intent records who sent, from which account space and for which exact envelope, so a
     * later lookup can refuse to confirm under a different account or content.
     */
    private JSONObject confirmationIntent(JSONObject queue) {
        require(actor != null && !actor.optString("id").isBlank(), "Periksa akun sebelum mengirim laporan.");
        String accountId = confirmationAccount();
        require(!NativeAccountStorage.scoped(store.context()) || NativeAccountStorage.accountId(accountId),
                "Ruang akun pengiriman belum dapat dikonfirmasi.");
        return o(
                "schema", 1,
                "pending", true,
                "origin", queue.optString("origin"),
                "accountId", accountId,
                "actorId", actor.optString("id"),
                "projectId", queue.optString("projectId"),
                "site", queue.optString("site"),
                "date", queue.optString("date"),
                "packetId", queue.optString("packetId"),
                "version", queue.optInt("version"),
                "contentHash", queue.optString("contentHash"),
                "envelopeHash", hash(queue.optJSONObject("envelope")),
                "isQA", expectedQA(queue),
                "outcome", "post_in_flight",
                "at", java.time.Instant.now().toString(),
                "lookupAttempts", 0
        );
    }

    /**
     * This does nothing when there is no confirmation record. The record is copied before editing,
     * and both the nested pending flag and the top-level receiptConfirmationPending are updated
     * together. A blank message keeps the earlier technicalMessage; longer ones are cut to 500
     * characters.
     */
    private static void confirmationState(JSONObject queue, boolean pending, String outcome, String technicalMessage, boolean lookup) {
        JSONObject confirmation = queue.optJSONObject("receiptConfirmation");
        if (confirmation == null) return;
        confirmation = NativeJson.copy(confirmation);
        NativeJson.put(confirmation, "pending", pending);
        NativeJson.put(confirmation, "outcome", outcome);
        NativeJson.put(confirmation, "at", java.time.Instant.now().toString());
        if (lookup) NativeJson.put(confirmation, "lookupAttempts", confirmation.optInt("lookupAttempts") + 1);
        if (technicalMessage != null && !technicalMessage.isBlank())
            NativeJson.put(confirmation, "technicalMessage", technicalMessage.length() > 500 ? technicalMessage.substring(0, 500) : technicalMessage);
        NativeJson.put(queue, "receiptConfirmation", confirmation);
        NativeJson.put(queue, "receiptConfirmationPending", pending);
    }

    /**
     * Queues are scanned in date,id order and the first pending one that can be checked
     * automatically is returned. Unreadable documents, foreign account spaces and queues needing a
     * direct check set blocked, which is returned even when a candidate is found. A blank
     * projectId means every project.
     */
    private ConfirmationCandidate confirmationCandidate(String site, String projectId, BooleanSupplier current) {
        recoveryActive(current);
        active();
        java.util.ArrayList<String> ids = new java.util.ArrayList<>();
        var database = store.getReadableDatabase();
        boolean blocked = false;
        try (var cursor = database.rawQuery("SELECT id FROM office_queue WHERE site=? AND origin=? ORDER BY date,id",
                new String[] {site, base})) { while (cursor.moveToNext()) ids.add(cursor.getString(0)); }
        for (String id : ids) {
            recoveryActive(current);
            active();
            JSONObject queue;
            try {
                queue = get(id);
            } catch (IllegalArgumentException | IllegalStateException ignored) {
                blocked = true;
                continue;
            }
            // The stored JSON is checked again because the document may disagree with the indexed
            // site and origin columns.
            if (queue == null || !queue.optString("origin").equals(base) || !queue.optString("site").equals(site)
                    || (!projectId.isBlank() && !queue.optString("projectId").equals(projectId))) continue;
            if (receiptRecoveryPending(queue)) {
                try {
                    confirmationOwner(queue);
                } catch (IllegalArgumentException ignored) {
                    blocked = true;
                    continue;
                }
                recoveryActive(current);
                if (!requiresServerCheck(id) && !NativeReconciliation.retiredGroup(store, queue))
                    return new ConfirmationCandidate(queue, blocked);
            } else if (!queue.optBoolean("receiptConfirmationPending") || receiptMatches(queue, queue.optJSONObject("receipt"))) {
                continue;
            }
            // Pending entries that cannot be checked automatically mark the result as blocked.
            blocked = true;
        }
        return new ConfirmationCandidate(null, blocked);
    }

    /**
     * A blank projectId is allowed and means any project, but a null one returns false.
     */
    synchronized boolean hasReceiptRecovery(String site, String projectId) {
        active();
        return site != null && !site.isBlank() && projectId != null && !base.isBlank()
                && confirmationCandidate(site, projectId, () -> !closed && !Thread.currentThread().isInterrupted()).queue() != null;
    }

    private void confirmationOwner(JSONObject queue) {
        require(queueMatches(queue) && queue.optString("origin").equals(base), "Asal atau isi antrean konfirmasi berbeda.");
        if (queue.has("receiptConfirmation")) {
            require(confirmationMatches(queue), "Acuan konfirmasi antrean berubah. Periksa versi tersimpan tanpa mengganti paket.");
            require(queue.optJSONObject("receiptConfirmation").optString("accountId").equals(confirmationAccount()), "Konfirmasi harus memakai ruang akun asal laporan.");
        }
    }

    /**
     * The queue is read again and must still be at the caller's revision. A queue without a
     * confirmation record is returned unchanged and not saved. Network failures keep pending true
     * so the same version is looked up again; any other failure clears pending.
     */
    private JSONObject confirmationFailure(JSONObject queue, Exception failure, BooleanSupplier current) {
        recoveryActive(current);
        active();
        confirmationOwner(queue);
        boolean network = networkFailure(failure);
        JSONObject latest = get(queue.optString("id"));
        require(latest != null && latest.optInt("revision") == queue.optInt("revision"),
                "Antrean berubah selama pemeriksaan konfirmasi.");
        JSONObject next = NativeJson.copy(latest);
        if (!next.has("receiptConfirmation")) return next;
        NativeJson.put(next, "state", failure instanceof AccountDenied || accountAuthorityDenied ? "auth_required" : "failed");
        confirmationState(next, network, "preflight_" + (network ? "unavailable" : "blocked"), String.valueOf(failure.getMessage()), false);
        NativeJson.put(next, "message", network
                ? "Konfirmasi server belum terbaca lengkap. Laporan, foto, dan antrean tetap tersimpan. Aplikasi akan memeriksa status versi yang sama; tidak membuat laporan baru."
                : "Konfirmasi ditahan. Periksa akun, izin atau sumber jawaban layanan; laporan dan foto tetap tersimpan.");
        NativeJson.put(next, "revision", latest.optInt("revision") + 1);
        recoveryActive(current);
        save(latest, next);
        return next;
    }

    /**
     * Backup-origin queues are refused unless canonical is true. A lookup across projects needs a
     * site owner or an account manager. Every failure except cancellation is recorded on the queue
     * and returned, not thrown.
     */
    private JSONObject confirmQueue(JSONObject queue, boolean canonical, boolean crossProjectLookup, BooleanSupplier current) throws Exception {
        recoveryActive(current);
        active();
        confirmationOwner(queue);
        if (accountAuthorityDenied) throw new AccountDenied("Masuk kembali sebelum memeriksa konfirmasi laporan.");
        require(canonical || !requiresServerCheck(queue.optString("id")),
                "Antrean berasal dari cadangan. Periksa status versi ini secara langsung terlebih dahulu.");
        require(!NativeReconciliation.retiredGroup(store, queue) && !queue.optString("state").equals("superseded"),
                "Kelompok lama sudah diganti; konfirmasi otomatis tidak mengirim atau mengganti arsipnya.");
        try {
            recoveryActive(current);
            JSONObject checked = checkSession();
            recoveryActive(current);
            confirmationOwner(queue);
            require(!crossProjectLookup || siteOwner(checked) || checked.optBoolean("canManageAccounts"),
                    "Pilih proyek penempatan yang tepat sebelum memeriksa konfirmasi.");
            if (queue.has("receiptConfirmation"))
                require(queue.optJSONObject("receiptConfirmation").optString("actorId").equals(checked.optString("id")),
                        "Akun server berbeda dari pencatat pengiriman asal.");
            recoveryActive(current);
            loadProjectsForCheckedActor(queue.optString("site"));
            recoveryActive(current);
            selected(queue.optString("projectId"), queue.optString("site"));
            confirmationOwner(queue);
            // The intent is saved before the lookup starts, so an interrupted lookup still leaves
            // a pending confirmation record for the next run.
            if (!queue.has("receiptConfirmation")) {
                JSONObject intended = NativeJson.copy(queue);
                NativeJson.put(intended, "receiptConfirmation", confirmationIntent(queue));
                NativeJson.put(intended, "receiptConfirmationPending", true);
                NativeJson.put(intended, "revision", queue.optInt("revision") + 1);
                recoveryActive(current);
                save(queue, intended);
                queue = intended;
            }
            recoveryActive(current);
            return deliveryWithContext(queue.optString("id"), queue.optInt("revision"), "lookup", current, true);
        } catch (Exception failure) {
            if (failure instanceof CancellationException) throw failure;
            return confirmationFailure(queue, failure, current);
        }
    }

    /**
     * Exactly one queue is handled per call. The result counts stay 0 or 1. "pending" tells the
     * caller whether another call is worthwhile.
     */
    synchronized JSONObject recoverReceipts(String site, String projectId, int limit, BooleanSupplier current) throws Exception {
        require(limit == 1 && site != null && !site.isBlank() && projectId != null && current != null,
                "Pemeriksaan konfirmasi dibatasi satu antrean pada lokasi aktif.");
        recoveryActive(current);
        active();
        ConfirmationCandidate candidate = confirmationCandidate(site, projectId, current);
        JSONObject queue = candidate.queue();
        if (queue == null) return o("checked", 0, "received", 0, "changed", false,
                "pending", false, "blocked", candidate.blocked(),
                "message", candidate.blocked() ? "Konfirmasi antrean memerlukan pemeriksaan langsung." : "");
        recoveryActive(current);
        int before = queue.optInt("revision");
        try {
            queue = confirmQueue(queue, false, projectId.isBlank(), current);
        } catch (Exception failure) {
            if (failure instanceof CancellationException) throw failure;
            return o("checked", 0, "received", 0, "changed", false,
                    "pending", false, "blocked", true,
                    "queueId", queue.optString("id"),
                    "message", failure.getMessage() == null ? "Konfirmasi memerlukan pemeriksaan langsung." : failure.getMessage());
        }
        recoveryActive(current);
        boolean stillPending = receiptRecoveryPending(queue);
        boolean received = receiptMatches(queue, queue.optJSONObject("receipt"));
        // A queue that is neither still pending, nor received, nor back in "pending" state needs
        // manual attention and stops further automatic checks.
        boolean blocked = !stillPending && !received
                && !queue.optString("state").equals("pending");
        recoveryActive(current);
        // This re-entrant call uses its own liveness check based on closed, not the caller's
        // supplier.
        boolean hasMore = !blocked && (stillPending || hasReceiptRecovery(site, projectId));
        return o("checked", 1, "received", received ? 1 : 0,
                "changed", queue.optInt("revision") != before,
                "pending", hasMore, "blocked", blocked,
                "queueId", queue.optString("id"),
                "message", queue.optString("message"));
    }

    /**
     * The supplier always returns true, so only interruption or closing stops this delivery. The
     * trailing false marks it as a normal delivery rather than a confirmation lookup.
     */
    JSONObject delivery(String queueId, int revision, String delivery) throws Exception {
        synchronized (this) {
            return deliveryWithContext(queueId, revision, delivery, () -> true, false);
        }
    }

}
