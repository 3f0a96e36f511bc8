/*
 * Keeps at most one pending assistant task, either a fuel receipt or an attendance check-in, per
 * account, origin, site and job in a JSON journal stored through NativeAccountSecure, along with
 * short-lived receipts for tasks already closed. Each package-level operation takes the site lease
 * lock, re-checks the captured Scope, then reads and fully validates the journal. It checks the
 * stored revision against the one this session last saw, changes the journal and writes it back
 * with the revision raised by one. A task moves through editing states to committing and then
 * done; once committing, its prepared operation is frozen and can only be rewound by the two retry
 * methods after the record is shown to be unwritten. Closing a task leaves a receipt so the same
 * task id cannot be started again while the receipt lives.
 */
package id.co.cynolin.admin;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance is tied to the host it was built from; every operation fails once that host's
 * account, site, job, store or storage generation changes.
 */
final class NativeAssistantTaskSession {
    /**
     * The serialized journal may hold at most 458,752 UTF-8 bytes; read and write both enforce
     * this.
     */
    private static final int MAX_BYTES = 448 * 1024;     private static final int MAX_RECEIPTS = 64;
    /**
     * A prepared operation may take up to 393,216 bytes, and a whole task up to 20,000 bytes more
     * than that (413,216).
     */
    private static final int MAX_PREPARED = 384 * 1024;     private static final long DAY = 86_400_000L;
    /**
     * Receipts live 604,800,000 ms, seven days, after the moment they are recorded.
     */
    private static final long RECEIPT_TTL = 7 * DAY;
    /**
     * Fuel tasks may only use item, stock and quantity among the editing states, and attendance
     * tasks only selfie and ready; committing and done are shared by both kinds.
     */
    private static final Set<String> STATES = Set.of(
        "item", "stock", "quantity", "selfie", "ready", "committing", "done");
    private static final Set<String> TASK_KEYS = Set.of(
                "id", "kind", "state", "stockId", "quantity", "attendanceMode",
                "sourceId", "openedAt", "photo", "prepared", "result");
        private static final Set<String> ATTENDANCE_KEYS = Set.of(
                "schema", "kind", "operationId", "scope", "mode", "entryId",
                "expectedRevision", "shiftId", "shiftFingerprint", "inspectionFingerprint",
                "openedAt", "preparedAt", "requestMode");
        private static final Set<String> FUEL_KEYS = Set.of(
                "schema", "type", "operationId", "recordId", "scope", "stockId",
                "stockName", "stockLocation", "stockFingerprint", "ledgerFingerprint",
                "beforeL", "quantityL", "afterL", "body", "summary", "preparedHash");
        /**
         * scan lower-cases every object key at any depth before checking it against this set, so
         * "ApiKey" or "NIK" is rejected as well.
         */
        private static final Set<String> FORBIDDEN = Set.of(
                "nik", "otp", "password", "passwd", "sandi", "token", "secret", "apikey",
                "api_key", "credentials", "authorization", "cookie", "dataurl", "base64",
                "privatekey", "selfiebytes");
    /**
     * Captured once in the constructor; everything later is compared against this snapshot and
     * never re-captured.
     */
    private final Scope scope;
    /**
     * -1 until the first journal read; after that it must equal the stored revision, so a write by
     * another session makes later calls here fail instead of overwriting its changes.
     */
    private long revision = -1L;

    /**
     * Throws at once when the host has no store or its scope fails Scope.check.
     */
    NativeAssistantTaskSession(NativeFeatureHost host) {
        scope = capture(host);
    }

    private static JSONObject jsonOf(Object... values) { return NativeSupply.obj(values); }
    /**
     * Every rule broken here and below surfaces as IllegalStateException carrying a message meant
     * for the user.
     */
    private static void need(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }
    /**
     * Rejects any key outside the allowed set; it does not require any key to be present, so
     * callers check length or presence separately.
     */
    private static void keys(JSONObject json, Set<String> allowed) {
        for (Iterator<String> it = json.keys(); it.hasNext();)
            need(allowed.contains(it.next()), "Tugas memuat kolom yang belum didukung.");
    }
    /**
     * Hashes the canonical form so that key order does not change the result, and writes each byte
     * as two lowercase hex digits; masking with 255 keeps a byte of -1 as "ff" instead of a
     * sign-extended value, giving 64 characters in all.
     */
    private static String hash(JSONObject json) throws Exception {
        byte[] value = MessageDigest.getInstance("SHA-256").digest(
                NativeJson.canonical(json).getBytes(StandardCharsets.UTF_8));
        StringBuilder text = new StringBuilder();
        for (byte item : value) text.append(String.format(Locale.ROOT, "%02x", item & 255));
        return text.toString();
    }
    /**
     * Accepts only a finite whole number within [min, max] and returns it; 3.5 becomes 3 as a
     * long, 3.5 != 3, so it is rejected.
     */
    private static long integer(JSONObject json, String name, long min, long max) {
        Object raw = json.opt(name);
        need(raw instanceof Number, "Angka tugas belum lengkap.");
        double value = ((Number) raw).doubleValue();
        long integerValue = ((Number) raw).longValue();
        need(Double.isFinite(value) && value == integerValue
                && integerValue >= min && integerValue <= max,
            "Angka tugas belum sah."); return integerValue;
    }
    /**
     * Limit counts UTF-16 characters; any control character except newline and tab rejects the
     * value.
     */
    private static String string(JSONObject json, String name, int limit, boolean blankAllowed) {
        Object raw = json.opt(name);
        need(raw instanceof String, "Rincian tugas belum lengkap: " + name);
        String value = (String) raw;
        need(value.length() <= limit && (blankAllowed || !value.isBlank())
            && !value.matches("(?s).*[\\p{Cntrl}&&[^\\n\\t]].*"),
            "Rincian tugas terlalu panjang atau belum sah."); return value;
    }
    /**
     * A non-blank identifier starts with a letter or digit and runs to 160 characters at most;
     * blank passes only when blankAllowed is set.
     */
    private static void identifier(JSONObject json, String name, boolean blankAllowed) {
        String value = string(json, name, 160, blankAllowed);
            need((blankAllowed && value.isBlank()) || value.matches("[A-Za-z0-9][A-Za-z0-9._:@~/-]{0,159}"),
                "Identitas sumber tugas belum sah.");
    }
    /**
     * Runtime exceptions pass through unchanged; checked exceptions from building the Scope are
     * wrapped so callers only see IllegalStateException.
     */
    static Scope capture(NativeFeatureHost host) {
        try {
            need(host != null && host.store() != null,
                "Masuk akun dan pilih lokasi sebelum memulai tugas.");
            return new Scope(host);
        } catch (RuntimeException failure) {
            throw failure;
        } catch (Exception failure) {
            throw new IllegalStateException("Ruang tugas asisten belum tersedia.", failure);
        }
    }

    /**
     * Journal used when nothing is stored or the stored generation is stale; it exists only in
     * memory until the next write.
     */
    private JSONObject empty() {
        return jsonOf("schema", 1, "kind", "assistant-workflow-session",
                "scope", scope.identity(), "generation", scope.generation,
                "revision", 0, "pending", JSONObject.NULL, "receipts", new JSONArray());
    }
    /**
     * Returns the stored journal after validating all of it, or an empty journal; a storage
     * failure throws instead of returning empty, so a caller cannot start a duplicate task over an
     * unreadable one.
     */
    private JSONObject read() throws Exception {
        scope.check();
        JSONObject root;
        try { root = NativeAccountSecure.read(scope.store.context(), scope.key()); }
        catch (Exception failure) {
            throw new IllegalStateException("Tugas asisten belum dapat dibaca. Jangan membuat "
                + "catatan pengganti sebelum hasil lama diperiksa.", failure);
        }
        if (root == null) return empty();
        keys(root, Set.of("schema", "kind", "scope", "generation", "revision", "pending", "receipts"));
        // Exactly seven keys, and the stored scope must match this session's identity in canonical
        // form, so a journal is never taken over from another account, site or job.
        need(root.length() == 7 && root.optInt("schema") == 1
            && root.optString("kind").equals("assistant-workflow-session")
            && root.optJSONObject("scope") != null && NativeJson.canonical(root.optJSONObject("scope"))
                .equals(NativeJson.canonical(scope.identity())),
            "Tugas berasal dari ruang akun atau format yang berbeda.");
        // The upper bound leaves room for write to add one without overflow.
        integer(root, "revision", 0, Long.MAX_VALUE - 1);
        // A journal from another storage generation is treated as empty and is replaced at the
        // next write.
        if (integer(root, "generation", 0, Long.MAX_VALUE) != scope.generation) return empty();
        need(root.optJSONArray("receipts") != null && root.optJSONArray("receipts").length()
            <= MAX_RECEIPTS, "Jejak tugas belum sah.");
        JSONArray receipts = root.optJSONArray("receipts");
        for (int i = 0; i < receipts.length(); i++) validateReceipt(receipts.optJSONObject(i));
        if (!root.isNull("pending")) {
            JSONObject envelope = root.optJSONObject("pending");
            need(envelope != null, "Tugas tertunda belum sah.");
            keys(envelope, Set.of("task", "createdAt", "updatedAt", "expiresAt"));
            need(envelope.length() == 4 && envelope.optJSONObject("task") != null,
                "Tugas tertunda belum lengkap.");
            // createdAt is capped at Long.MAX_VALUE - DAY so that created + DAY below cannot
            // overflow.
            long created = integer(envelope, "createdAt", 1, Long.MAX_VALUE - DAY);
            long updated = integer(envelope, "updatedAt", created, Long.MAX_VALUE);
            // expiresAt must be exactly one day after creation, and updatedAt may sit at most
            // 120,000 ms (two minutes) ahead of the clock to allow for clock skew.
            need(integer(envelope, "expiresAt", 1, Long.MAX_VALUE) == created + DAY
                && updated <= System.currentTimeMillis() + 120_000L,
                "Waktu penyimpanan tugas belum sah."); validateTask(envelope.optJSONObject("task"));
        }
            need(root.toString().getBytes(StandardCharsets.UTF_8).length <= MAX_BYTES,
                "Jurnal tugas terlalu besar.");
        return root;
    }
    /**
     * The first call adopts the stored revision; later calls fail if another writer has moved it.
     */
    private void admitRevision(JSONObject root) {
        long observed = root.optLong("revision");
        need(revision < 0 || revision == observed,
            "Tugas sudah diperbarui. Buka kembali langkah yang tersimpan.");
        revision = observed;
    }
    private void write(JSONObject root) throws Exception {
        // Checks the scope before writing and again afterwards, and records the new revision only
        // once the write has returned.
        scope.check(); long next = root.optLong("revision") + 1L;
        NativeJson.put(root, "revision", next);
        // The size is checked after the revision is raised, so the bytes measured are exactly the
        // bytes stored.
        need(root.toString().getBytes(StandardCharsets.UTF_8).length <= MAX_BYTES,
            "Rincian tugas terlalu besar. Lanjutkan melalui formulir aplikasi.");
        NativeAccountSecure.write(scope.store.context(), scope.key(), root);
        scope.check(); revision = next;
    }
    /**
     * Returns null both when pending is JSON null and when the journal is fresh.
     */
    private JSONObject pending(JSONObject root) {
        JSONObject envelope = root.optJSONObject("pending");
        return envelope == null ? null : envelope.optJSONObject("task");
    }

    /**
     * Returns a copy of the pending task, or null when there is none. A done task, or a
     * non-committing task past its expiry, is moved to the receipts and cleared first; committing
     * tasks never expire here, so their operation id is not lost.
     */
    JSONObject load() throws Exception {
        synchronized (NativeSiteDataLifecycle.lease(scope.store, scope.site)) {
            scope.check(); JSONObject root = read(); admitRevision(root);
            JSONObject task = pending(root); if (task == null) return null;
            String state = task.optString("state");
            if (state.equals("done") || (!state.equals("committing")
                    && root.optJSONObject("pending").optLong("expiresAt")
                    < System.currentTimeMillis())) {
                terminal(root, task, state.equals("done") ? "done" : "expired");
                NativeJson.put(root, "pending", JSONObject.NULL); write(root); return null;
            }
            return NativeJson.copy(task);
        }
    }
    /**
     * Validates a copy before taking the lock, so later changes to the caller's object have no
     * effect and a bad task never touches storage.
     */
    void save(JSONObject task) throws Exception {
        need(task != null, "Rincian tugas belum tersedia.");
        JSONObject next = NativeJson.copy(task); validateTask(next);
        synchronized (NativeSiteDataLifecycle.lease(scope.store, scope.site)) {
            scope.check(); JSONObject root = read(); admitRevision(root);
            JSONObject current = pending(root); long created;
            long now = System.currentTimeMillis();
            if (current != null) {
                need(current.optString("id").equals(next.optString("id"))
                    && current.optString("kind").equals(next.optString("kind")),
                    "Tutup tugas sebelumnya sebelum memulai tugas lain.");                created = root.optJSONObject("pending").optLong("createdAt");
                // Committing and done tasks may still be saved after the one-day expiry, so a
                // started operation can always be finished.
                need(current.optString("state").equals("committing")
                    || current.optString("state").equals("done")
                    || root.optJSONObject("pending").optLong("expiresAt") >= now,
                    "Tugas sudah kedaluwarsa. Buka kembali pekerjaan yang aktif.");                if (current.optString("state").equals("committing")
                    || current.optString("state").equals("done")) {
                    // Once committing, a task can neither go back to an editing state nor change
                    // anything commitIdentity covers; only state, sourceId and result may change.
                    need(Set.of("committing", "done").contains(next.optString("state")),
                        "Hasil penyimpanan harus diperiksa dahulu; nomor operasi tidak boleh dibuang.");
                    need(commitIdentity(current).equals(commitIdentity(next)),
                        "Rincian operasi yang sudah dimulai tidak dapat diubah.");
                    // A done task may be saved again only as done and with the same sourceId.
                    if (current.optString("state").equals("done")) need(next.optString("state")
                        .equals("done") && current.optString("sourceId").equals(next.optString("sourceId")),
                        "Hasil tugas yang selesai tidak dapat diubah.");
                }
            } else {
                // A new task cannot begin already committing or done, and cannot reuse an id that
                // a live receipt has closed.
                need(!Set.of("committing", "done").contains(next.optString("state")),
                    "Mulai dan simpan tugas sebelum menjalankan penyimpanan.");
                need(findReceipt(root, next.optString("id")) == null,
                    "Nomor tugas ini sudah ditutup. Gunakan hasil tersimpan, bukan pencatatan ulang.");
                created = now;
            }
            // Reaching done also records a done receipt now, but the task stays pending until load
            // or clear removes it.
            if (next.optString("state").equals("done")) {
                need(current != null && Set.of("committing", "done")
                    .contains(current.optString("state")),
                    "Hasil belum dapat ditandai selesai sebelum penyimpanan diperiksa.");                terminal(root, next, "done");
            }
            NativeJson.put(root, "pending", jsonOf("task", next, "createdAt", created,
                "updatedAt", now, "expiresAt", created + DAY)); write(root);
        }
    }
    /**
     * Closes the pending task into a cancelled receipt, or a done receipt if it had finished; a
     * committing task cannot be cleared because its result is still unknown.
     */
    void clear() throws Exception {
        synchronized (NativeSiteDataLifecycle.lease(scope.store, scope.site)) {
            scope.check(); JSONObject root = read(); admitRevision(root); JSONObject task = pending(root);
            if (task == null) return;
            need(!task.optString("state").equals("committing"),
                "Penyimpanan sudah dimulai. Periksa hasil dengan nomor operasi yang sama sebelum membatalkan.");
            terminal(root, task, task.optString("state").equals("done") ? "done" : "cancelled");
            NativeJson.put(root, "pending", JSONObject.NULL); write(root);
        }
    }
    /**
     * The id format is checked before the lock is taken; only receipts still inside their
     * seven-day window are returned.
     */
    JSONObject receipt(String id) throws Exception {
        need(NativeAccountStorage.accountId(id), "Nomor tugas belum sah.");
        synchronized (NativeSiteDataLifecycle.lease(scope.store, scope.site)) {
            scope.check(); JSONObject root = read(); admitRevision(root);
            JSONObject receipt = findReceipt(root, id);
            return receipt == null ? null : NativeJson.copy(receipt);
        }
    }

    /**
     * Rewinds a committing fuel task to the quantity step, but only after the store shows no
     * record under the prepared recordId. The task keeps its id, and with it the same derived
     * recordId, so a second attempt cannot create a different receipt; its createdAt and expiry
     * also stay as they were.
     */
    JSONObject retryUnwrittenFuel() throws Exception {
        synchronized (NativeSiteDataLifecycle.lease(scope.store, scope.site)) {
            scope.check(); JSONObject root = read(); admitRevision(root); JSONObject current = pending(root);
            need(current != null && current.optString("kind").equals("fuel")
                && current.optString("state").equals("committing"),
                "Tidak ada penerimaan BBM tertunda untuk diperiksa.");                JSONObject prepared = current.optJSONObject("prepared");
            validatePrepared(current, prepared);
            need(scope.store.get(prepared.optString("recordId")) == null,
                "Penerimaan dengan nomor ini sudah ada. Periksa hasil yang sama; jangan mengubah jumlahnya.");
            // Drops everything tied to the failed attempt (prepared operation, quantity, sourceId
            // and result) so the user enters the quantity again.
            JSONObject next = NativeJson.copy(current); next.remove("prepared");
            next.remove("quantity"); next.remove("sourceId"); next.remove("result");
            NativeJson.put(next, "state", "quantity"); validateTask(next);
            NativeJson.put(root.optJSONObject("pending"), "task", next);
            NativeJson.put(root.optJSONObject("pending"), "updatedAt", System.currentTimeMillis());
            write(root); return NativeJson.copy(next);
        }
    }

        /**
         * Rewinds a committing attendance task to the selfie step once
         * NativeAssistantAttendanceTask.requireUnwritten accepts the prepared operation. The
         * photo, sourceId and result are dropped; the prepared operation, openedAt and mode are
         * kept.
         */
        JSONObject retryUnwrittenAttendance(String captureRole) throws Exception {
                need("selfie".equals(captureRole), "Ulangi absensi melalui pengambilan selfie.");
                synchronized (NativeSiteDataLifecycle.lease(scope.store, scope.site)) {
                        scope.check(); JSONObject root = read(); admitRevision(root);
                        JSONObject current = pending(root); need(current != null
                                && current.optString("kind").equals("attendance")
                                && current.optString("state").equals("committing"),
                                "Tidak ada penyimpanan absensi tertunda untuk diperiksa.");
                        JSONObject prepared = current.optJSONObject("prepared"); validatePrepared(current, prepared);
                        NativeAssistantAttendanceTask.requireUnwritten(scope.owner.get(), prepared);                    JSONObject next = NativeJson.copy(current); next.remove("photo"); next.remove("sourceId");
                        next.remove("result"); NativeJson.put(next, "state", "selfie"); validateTask(next);
                        NativeJson.put(root.optJSONObject("pending"), "task", next);
                        NativeJson.put(root.optJSONObject("pending"), "updatedAt", System.currentTimeMillis());
                        write(root); return NativeJson.copy(next);
                }
        }

    /**
     * Canonical text of the task without the fields that may change between committing and done,
     * so comparing two of these strings detects any other edit.
     */
    private static String commitIdentity(JSONObject task) {
        JSONObject minimal = NativeJson.copy(task);
        minimal.remove("state"); minimal.remove("sourceId"); minimal.remove("result");
        return NativeJson.canonical(minimal);
    }
    /**
     * Searches newest first and skips receipts whose expiry has passed.
     */
    private JSONObject findReceipt(JSONObject root, String id) {
        JSONArray receipts = root.optJSONArray("receipts");
        for (int i = receipts.length() - 1; i >= 0; i--) {
            JSONObject item = receipts.optJSONObject(i);
            if (item.optString("id").equals(id)
                && item.optLong("expiresAt") >= System.currentTimeMillis()) return item;
        }
        return null;
    }
    /**
     * Rebuilds the receipt list from live entries only, drops any older receipt with the same id,
     * and appends the new one last.
     */
    private void terminal(JSONObject root, JSONObject task, String state) {
        JSONArray source = root.optJSONArray("receipts");
        JSONArray next = new JSONArray(); long now = System.currentTimeMillis();
        // Keeps at most the 63 newest old entries, so the list never exceeds MAX_RECEIPTS after
        // the append; with 64 stored, copying starts at index 1.
        for (int i = Math.max(0, source.length() - (MAX_RECEIPTS - 1)); i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i); if (item.optLong("expiresAt") >= now
                && !item.optString("id").equals(task.optString("id"))) next.put(item);
        }
        next.put(jsonOf("id", task.optString("id"), "kind", task.optString("kind"),
            "state", state, "sourceId", task.optString("sourceId"), "at", now,
            "expiresAt", now + RECEIPT_TTL));
        NativeJson.put(root, "receipts", next);
    }
    /**
     * sourceId may be blank here, because cancelled and expired tasks may never have had one.
     */
    private static void validateReceipt(JSONObject receipt) {
        need(receipt != null, "Jejak tugas belum sah.");
        keys(receipt, Set.of("id", "kind", "state", "sourceId", "at", "expiresAt"));
        need(receipt.length() == 6 && NativeAccountStorage.accountId(receipt.optString("id"))
            && Set.of("attendance", "fuel").contains(receipt.optString("kind"))
            && Set.of("done", "cancelled", "expired").contains(receipt.optString("state")),
            "Jejak tugas belum dikenal."); identifier(receipt, "sourceId", true);
        // at is capped so that at + RECEIPT_TTL cannot overflow, and expiresAt must equal exactly
        // that sum.
        long at = integer(receipt, "at", 1, Long.MAX_VALUE - RECEIPT_TTL);
        need(integer(receipt, "expiresAt", 1, Long.MAX_VALUE) == at + RECEIPT_TTL,
            "Waktu jejak tugas belum sah.");
    }
    /**
     * Checks one task against the kind rules, the state rules and the prepared operation; called
     * on every save, on every read, and after each retry rewrite.
     */
    private void validateTask(JSONObject task) throws Exception {
        keys(task, TASK_KEYS); need(NativeAccountStorage.accountId(task.optString("id"))
            && Set.of("fuel", "attendance").contains(task.optString("kind"))
            && STATES.contains(task.optString("state")),
            "Nomor, jenis atau tahap tugas belum sah.");
        String kind = task.optString("kind"); String state = task.optString("state");
        if (task.has("stockId")) identifier(task, "stockId", false);
        if (task.has("sourceId")) identifier(task, "sourceId", false);
        // Quantity is a decimal string of up to twelve integer digits and six decimals that must
        // be above zero: "0.5" passes, while "0" and "01" fail.
        if (task.has("quantity")) {
            String value = string(task, "quantity", 32, false);
            need(value.matches("(?:0|[1-9][0-9]{0,11})(?:\\.[0-9]{1,6})?")
                && new BigDecimal(value).signum() > 0, "Jumlah penerimaan belum sah.");
        }
        // openedAt may be at most two minutes in the future.
        if (task.has("openedAt")) integer(task, "openedAt", 1, System.currentTimeMillis() + 120_000L);
        if (task.has("attendanceMode")) need(task.opt("attendanceMode") instanceof String
            && Set.of("auto", "in", "out").contains(task.optString("attendanceMode")),
            "Jenis absensi belum sah."); 
                boolean fuel = kind.equals("fuel");
        // Fields and states of the other kind are rejected, so a fuel task carries no selfie data
        // and an attendance task no stock data.
        need(fuel ? !task.has("photo") && !task.has("attendanceMode")
                && !task.has("openedAt") && !Set.of("selfie", "ready").contains(state)
            : !task.has("stockId") && !task.has("quantity")
                && !Set.of("item", "stock", "quantity").contains(state),
            fuel ? "Penerimaan BBM tidak memakai data selfie." : "Tugas absensi tidak memakai data persediaan.");
        // The photo reference must be small, belong to this site, pass NativeEvidence.valid, and
        // come from the front camera as a selfie capture.
        if (task.has("photo")) {
            JSONObject photo = task.optJSONObject("photo");
            need(photo != null && photo.toString().getBytes(StandardCharsets.UTF_8).length <= 16_000
                && scope.site.equals(photo.optString("site"))
                && NativeEvidence.valid(scope.store.context(), photo)
                && photo.optString("captureRole").equals("selfie")
                && photo.optString("cameraFacing").equals("front")
                && photo.optString("acquisition").equals("camera"),
                "Selfie asli belum dapat diperiksa. Pertahankan tugas dan ambil foto melalui kamera depan.");
        }
        if (task.has("prepared")) validatePrepared(task, task.optJSONObject("prepared"));
        // Committing and done need the prepared operation plus the inputs it was built from for
        // that kind.
        if (Set.of("committing", "done").contains(state))
            need(task.optJSONObject("prepared") != null && ((fuel
                && task.has("stockId") && task.has("quantity")) || (!fuel
                && task.has("photo") && task.has("openedAt") && task.has("attendanceMode"))),
            "Rincian tugas belum lengkap untuk menyimpan.");
        if (state.equals("done")) {
            need(task.has("sourceId"), "Identitas hasil tersimpan belum tersedia.");
            // The sourceId of a done task is not free: for fuel it must equal the prepared
            // recordId, and for attendance whatever completedRecordId derives from the prepared
            // operation.
            String expected = fuel ? task.optJSONObject("prepared").optString("recordId")
                : NativeAssistantAttendanceTask.completedRecordId(scope.owner.get(),
                    task.optJSONObject("prepared"));
            need(!expected.isBlank() && expected.equals(task.optString("sourceId")),
                "Identitas hasil berbeda dari nomor operasi semula.");
        }
        // result may only hold the listed keys with flat scalar values; nested objects and arrays
        // are refused.
        if (task.has("result")) {
            JSONObject result = task.optJSONObject("result"); need(result != null,
                "Hasil ringkas tugas belum sah.");
            keys(result, Set.of("id", "recordId", "entryId", "operationId",
                "sourceId", "site", "date", "state", "status", "kind",
                "idempotent", "local", "queued"));
            for (Iterator<String> it = result.keys(); it.hasNext();) {
                Object value = result.opt(it.next());
                need(value instanceof String || value instanceof Boolean
                    || value instanceof Number || value == JSONObject.NULL,
                    "Hasil tugas hanya memakai rincian ringkas.");
            } scan(result, 0, new int[] { 0 });
        }
        // Same limit as a prepared operation plus 20,000 bytes, so a task holding a full prepared
        // operation still fits.
        need(task.toString().getBytes(StandardCharsets.UTF_8).length <= MAX_PREPARED + 20_000,
            "Rincian tugas terlalu besar. Gunakan formulir biasa.");
    }
    /**
     * Checks that the prepared operation belongs to this task and scope and, for fuel, that it has
     * not been edited since it was prepared.
     */
    private void validatePrepared(JSONObject task, JSONObject prepared) throws Exception {
        need(prepared != null && prepared.toString().getBytes(StandardCharsets.UTF_8).length
            <= MAX_PREPARED, "Rincian operasi terlalu besar atau belum tersedia.");
        String kind = task.optString("kind");
        keys(prepared, kind.equals("fuel") ? FUEL_KEYS : ATTENDANCE_KEYS);
        need(prepared.optInt("schema") == 1
            && task.optString("id").equals(prepared.optString("operationId")),
            "Rincian operasi berbeda dari tugas asal."); JSONObject scopeJson = prepared.optJSONObject("scope");
        // Every scope field must match the captured one, including generation, the canonical files
        // directory and the store's database name, so an operation prepared under another account,
        // site or storage is refused.
        need(scopeJson != null && scope.account.equals(scopeJson.optString("accountId"))
            && scope.origin.equals(scopeJson.optString("origin"))
            && scope.site.equals(scopeJson.optString("site"))
            && scope.job.equals(scopeJson.optString("jobDesk"))
            && integer(scopeJson, "generation", 0, Long.MAX_VALUE) == scope.generation
            && scope.compartment.equals(scopeJson.optString("compartment"))
            && scope.store.getDatabaseName().equals(scopeJson.optString("database")),
            "Rincian operasi berasal dari akun, lokasi atau tugas berbeda.");
        scan(prepared, 0, new int[] { 0 });
        if (kind.equals("fuel")) {
            need(prepared.optString("type").equals("fuel-receipt-v1")
                && scope.store.getDatabaseName().equals(scopeJson.optString("database")),
                "Jenis atau ruang penerimaan belum sah.");
            // The recordId must be the name-based (MD5) UUID of a fixed prefix, the account and
            // the task id, so the same task always maps to the same record.
            String derived = UUID.nameUUIDFromBytes((
                "delta-assistant-fuel-receipt-v1:" + scope.account + ":"
                    + task.optString("id")).getBytes(StandardCharsets.UTF_8)).toString();
            need(derived.equals(prepared.optString("recordId")),
                "Nomor penerimaan berbeda dari operasi asal.");
            // The fingerprint is taken without preparedHash itself, then compared with it.
            JSONObject hashObject = NativeJson.copy(prepared); hashObject.remove("preparedHash");
            need(NativeJson.fingerprint(hashObject).equals(prepared.optString("preparedHash")),
                "Rincian penerimaan berubah setelah disiapkan.");
            JSONObject body = prepared.optJSONObject("body");
            // The body must carry no photos and must be a receipt movement, and the stock id must
            // agree across task, prepared operation and body. Quantities compare by numeric value,
            // so "5" and "5.000" count as equal.
            need(body != null && body.optJSONArray("photos") != null
                && body.optJSONArray("photos").length() == 0
                && body.optString("movementKind").equals("receipt")
                && prepared.optString("stockId").equals(body.optString("stockId"))
                && task.optString("stockId").equals(prepared.optString("stockId")) && new BigDecimal(task.optString("quantity"))
                .compareTo(new BigDecimal(prepared.optString("quantityL"))) == 0,
                "Rincian jumlah atau persediaan tidak sesuai tugas.");
        } else {
            need(prepared.optString("kind").equals("assistant-attendance")
                && Set.of("in", "out").contains(prepared.optString("mode")),
                "Rincian absensi belum sah.");            String originalEntry = string(prepared, "entryId", 36, true);
            // Checking in needs a blank entryId; checking out needs the account-format id of the
            // entry it closes.
            need(prepared.optString("mode").equals("in")
                ? originalEntry.isBlank() : NativeAccountStorage.accountId(originalEntry),
                "Identitas absen asal belum sah.");
            // expectedRevision must fit in a positive int; openedAt is allowed the same two
            // minutes of clock skew as elsewhere.
            integer(prepared, "expectedRevision", 0, 2147483647);            integer(prepared, "openedAt", 1, System.currentTimeMillis() + 120_000L);
            // Instant.parse needs an ISO-8601 instant and throws its own runtime parse exception,
            // not IllegalStateException, when the text does not parse.
            Instant.parse(string(prepared, "preparedAt", 80, false));
            // When the task has these fields they must match the prepared operation exactly.
            if (task.has("openedAt")) need(task.optLong("openedAt") == prepared.optLong("openedAt"),
                "Waktu pembukaan kamera berbeda dari tugas asal.");
            if (task.has("attendanceMode")) need(task.optString("attendanceMode")
                .equals(prepared.optString("mode")), "Jenis absensi berbeda dari tugas asal.");
        }
    }

    /**
     * Walks any JSON value; nodes is a single-cell counter shared by every recursive call, so the
     * 16,000 limit covers the whole tree, not each branch.
     */
    private static void scan(Object value, int depth, int[] nodes) {
        // Depth is at most 14 levels below the starting value.
        need(depth <= 14 && ++nodes[0] <= 16_000, "Rincian operasi terlalu rumit.");
        if (value == null || value == JSONObject.NULL || value instanceof Boolean) return;
        if (value instanceof Number) { need(Double.isFinite(((Number) value).doubleValue()),
            "Angka operasi belum sah."); return; }
        // Strings are capped at 32,000 characters, may not begin with a "data:" prefix in any
        // letter case, and may not hold control characters other than newline and tab.
        if (value instanceof String) {
            String text = (String) value; need(text.length() <= 32_000
                && !text.toLowerCase(Locale.ROOT).startsWith("data:")
                && !text.matches("(?s).*[\\p{Cntrl}&&[^\\n\\t]].*"),
                "Media mentah atau teks pribadi tidak boleh disimpan sebagai tugas."); return;
        } if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value; need(array.length() <= 2_000,
                "Daftar operasi terlalu besar.");
            for (int i = 0; i < array.length(); i++) scan(array.opt(i), depth + 1, nodes); return;
        }
        // Anything that is not a JSON scalar, array or object is rejected.
        need(value instanceof JSONObject, "Jenis rincian operasi belum sah.");
        JSONObject object = (JSONObject) value;
        for (Iterator<String> it = object.keys(); it.hasNext();) { String name = it.next();
            need(!FORBIDDEN.contains(name.toLowerCase(Locale.ROOT)),
                "Kredensial, NIK dan isi media mentah tidak boleh disimpan dalam tugas.");
            scan(object.opt(name), depth + 1, nodes);
        }
    }

    /**
     * Snapshot of who and where the session works, compared against the live host before each
     * operation.
     */
    static final class Scope {
        /**
         * Held weakly so the session does not keep the host alive; once the host is collected,
         * check fails.
         */
        private final WeakReference<NativeFeatureHost> owner;
        private final NativeStore store;
        private final String account; private final String origin; private final String site;
        private final String job; private final String compartment; private final long generation;

        /**
         * Ends with check() so a snapshot that is already inconsistent fails at construction.
         */
        private Scope(NativeFeatureHost host) throws Exception {
            owner = new WeakReference<>(host); store = host.store();
            account = host.accountId(); origin = NativeAccountStorage.serviceOrigin(store.context());
            site = host.site(); job = host.jobDesk(); compartment = store.context().getFilesDir()
                    .getCanonicalPath(); generation = NativeSiteDataLifecycle.generation(store, site);
            check();
        }
        /**
         * Excludes generation and compartment, so the storage key and the stored scope stay the
         * same across generations; read compares generation separately.
         */
        private JSONObject identity() { return jsonOf("accountId", account, "origin", origin,
            "site", site, "jobDesk", job); }
        /**
         * Rejects work when the host is gone or has changed account, site, job or store instance,
         * when another account is active, when the origin or storage compartment differ, or when
         * the page is closing.
         */
        private void check() throws Exception {
            NativeFeatureHost host = owner.get();
            // The store is compared by reference, so a new store object for the same data also
            // counts as a change.
            need(host != null && host.store() == store && account.equals(host.accountId())
                && site.equals(host.site()) && job.equals(host.jobDesk()),
                "Akun, lokasi atau tugas berubah. Buka pekerjaan asisten pada ruang asalnya.");
            need(NativeAccountStorage.accountId(account)
                && account.equals(NativeAccountStorage.activeAccountId(store.context()))
                && origin.equals(NativeAccountStorage.serviceOrigin(store.context())),
                "Masuk pada akun asal sebelum melanjutkan tugas.");
            // The compartment is the canonical files path of the active account's storage context.
            need(NativeAccountStorage.scoped(store.context()) && compartment.equals(NativeAccountStorage
                .contextFor(store.context(), account).getFilesDir().getCanonicalPath()),
                "Ruang penyimpanan tugas berbeda dari akun aktif.");
            // Site must be non-blank, at most 80 characters and free of control characters; the
            // job must be listed in NativeAccountPolicy.JOBS.
            need(!site.isBlank() && site.length() <= 80 && !site.matches("(?s).*[\\p{Cntrl}].*")
                && NativeAccountPolicy.JOBS.contains(job), "Pilih lokasi dan tugas yang sah.");
            // The activity check runs only when the host has an activity attached.
            if (host.activity() != null) need(!host.activity().isFinishing()
                && !host.activity().isDestroyed(), "Halaman tugas sudah ditutup.");
            // Fails when the site data generation has moved on since capture.
            NativeSiteDataLifecycle.requireGeneration(store, site, generation);
        }
        /**
         * The key uses the first 40 hex characters (160 bits) of the identity hash, so each
         * account, origin, site and job pair gets its own journal.
         */
        private String key() throws Exception { return "assistant-task-" + hash(identity()).substring(0, 40); }
    }
}
