/*
 * Runs attendance clock-in and clock-out in three guarded steps. inspect checks the signed-in
 * account, verified profile, placement and site, then fingerprints the worker's open entries and
 * candidate shifts. prepare re-checks that fingerprint and stores a "prepared" journal entry in
 * NativeAccountSecure under a key built from the scope and operation id. commit validates a fresh
 * front-camera selfie, re-inspects inside a SQLite transaction, writes the entry and marks the
 * journal "written" with fingerprints of the record, queue item and photo. Each package-level
 * entry point synchronizes on the per-site lease object from NativeSiteDataLifecycle, so
 * inspecting and writing for one site never interleave.
 */
package id.co.cynolin.admin;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeAssistantAttendanceTask {
    private NativeAssistantAttendanceTask() {}

    /**
     * As used here, arguments alternate key and value, for example o("schema", 1, "mode", mode).
     */
    private static JSONObject o(Object... f) { return NativeSupply.obj(f); }
    private static void put(JSONObject j, String k, Object v) { NativeJson.put(j, k, v); }
    /**
     * Every precondition in this class fails through here, so the message becomes either a blocker
     * string in inspect or the message of a Retake or Changed exception.
     */
    private static void need(boolean ok, String m) { if (!ok) throw new IllegalStateException(m); }
    private static String mode(String m) { need(Set.of("auto", "in", "out").contains(m), "Pilih absen masuk atau pulang."); return m; }
    private static String hash(JSONObject j) { return NativeOffice.hash(j); }
    // Journal key derived from the step's scope and operation id.
    private static String key(JSONObject step) { return "assistant-attendance-" + hash(o("scope", step.optJSONObject("scope"), "id", step.optString("operationId"))).substring(7, 39); }
    /**
     * Builds the scope snapshot that later calls compare against, throwing at the first failed
     * precondition. The account must be the active, scoped one and the site must be non-blank, at
     * most 80 characters and free of control characters. The files directory must be the account's
     * own, and the verified profile must be schema 1, from the same origin and still cache-usable.
     * Every identity field must equal the host's values. The role check uses the route
     * "attendance:in" for both modes.
     */
    private static JSONObject scope(NativeFeatureHost host) throws Exception {
        need(host != null && host.store() != null, "Ruang kerja belum tersedia.");
        NativeStore store = host.store();
        Context c = store.context();
        String account = host.accountId(), site = host.site();
        need(NativeAccountStorage.accountId(account) && account.equals(NativeAccountStorage.activeAccountId(c))
                && NativeAccountStorage.scoped(c), "Masuk akun terlebih dahulu sebelum absen.");
        need(site != null && !site.isBlank() && site.length() <= 80
                && !site.matches("(?s).*[\\p{Cntrl}].*"), "Pilih lokasi kerja sebelum absen.");
        // Canonical paths are compared, so two spellings of the same directory still match. The
        // path is also stored in the scope, so a later storage switch makes sameScope fail.
        String files = c.getFilesDir().getCanonicalPath();
        need(files.equals(NativeAccountStorage.contextFor(c, account)
                .getFilesDir().getCanonicalPath()), "Ruang penyimpanan akun berubah. Buka kembali aplikasi.");
        JSONObject profile = NativeAccountSecure.read(c, "verified-profile");
        String origin = NativeAccountStorage.serviceOrigin(c);
        need(profile != null && profile.optInt("schema") == 1
                && profile.optString("origin").equals(origin) && NativeAccountPolicy.cacheUsable(
                profile.optLong("checkedAt"), System.currentTimeMillis()),
                "Profil perlu diperiksa kembali. Masuk akun sebelum absen.");
        NativeAccountPolicy.Identity id = NativeAccountPolicy.inspect(profile.optJSONObject("account"),
                profile.optJSONObject("actor"), profile.optJSONObject("envelope"));
        need(id.authorized() && id.accountId().equals(account) && !id.workerId().isBlank()
                && !id.workerCode().isBlank() && !id.assignmentId().isBlank()
                && !id.projectId().isBlank(), "Lengkapi profil dan tunggu penempatan pekerja disahkan pengelola sebelum absen.");
        need(id.workerId().equals(host.workerId()) && id.workerCode().equals(host.workerCode())
                && id.assignmentId().equals(host.assignmentId()) && id.projectId().equals(host.projectId())
                && id.name().equals(host.person()) && id.jobDesk().equals(host.authorizationJobDesk())
                && id.manager() == host.manager(), "Identitas akun atau penempatan berubah. Buka ulang absensi.");
        need(NativeWorkContext.roleAllowed(host.jobDesk(), id.jobDesk(), id.manager())
                && NativeJobAccess.workRoute(host.jobDesk(), id.jobDesk(), id.manager(),
                "attendance:in", store, site) && NativeSites.newWorkAllowed(store, site),
                "Lokasi atau tugas tidak aktif untuk absensi baru.");
        // A null activity skips this check, so hosts without a screen can still pass.
        if (host.activity() != null) need(!host.activity().isFinishing()
                && !host.activity().isDestroyed(), "Halaman sudah ditutup. Buka kembali absensi.");
        // Besides identity, the snapshot carries the site data generation, the storage
        // compartment, the database name and a hash of the raw profile parts. A change in any of
        // them, not only in names or ids, breaks sameScope.
        return o("accountId", account, "origin", origin, "site", site, "jobDesk", host.jobDesk(),
                "authorizationJobDesk", id.jobDesk(), "workerId", id.workerId(),
                "workerCode", id.workerCode(), "assignmentId", id.assignmentId(),
                "projectId", id.projectId(), "workerName", id.name(),
                "generation", NativeSiteDataLifecycle.generation(store, site),
                "compartment", files, "database", store.getDatabaseName(),
                "profileFingerprint", hash(o("account", profile.optJSONObject("account"),
                "actor", profile.opt("actor"), "envelope", profile.optJSONObject("envelope"))));
    }

    /**
     * Recomputes the full scope, which can throw with its own message, and compares canonical JSON
     * forms, so key order alone never causes a mismatch. A null expected scope always fails.
     */
    private static void sameScope(NativeFeatureHost host, JSONObject expected) throws Exception {
        need(expected != null && NativeJson.canonical(scope(host))
                .equals(NativeJson.canonical(expected)),
                "Akun, lokasi, tugas, atau penempatan berubah. Mulai kembali absensi pada ruang kerja yang aktif.");
    }

    /**
     * Caller must already hold the site lease. It loads every row for the site, rejects more than
     * 10,000, and collects this worker's open entries and shift rows. Worker codes are matched
     * case-insensitively. It returns a readiness report whose fingerprint detects any change
     * between inspection, prepare and commit.
     */
    private static JSONObject inspectLocked(NativeFeatureHost host, String requestedMode) throws Exception {
        JSONObject s = scope(host);
        String site = s.optString("site"), code = s.optString("workerCode");
        JSONArray rows = new NativeAttendance(host.store()).list(site, "");
        JSONArray open = new JSONArray(), shifts = new JSONArray(), blockers = new JSONArray();
        need(rows.length() <= 10_000, "Catatan absensi terlalu banyak untuk diperiksa sekaligus. Buka halaman Absensi.");
        String today = NativeRules.today();
        // Derived from the ISO date string, so the first of a month yields the last day of the
        // previous month.
        String yesterday = LocalDate.parse(today).minusDays(1).toString();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i), b = row.optJSONObject("body");
            if (b != null && b.optString("workerCode").equalsIgnoreCase(code)) {
                // isNull is true both for an explicit null and for a missing key, so an entry with
                // no clockOutAt field counts as open.
                if (row.optString("kind").equals("entry") && b.isNull("clockOutAt")) open.put(row);
                // A shift dated yesterday only qualifies when flagged overnight, so a night shift
                // that started before midnight is still offered after midnight.
                if (row.optString("kind").equals("shift") && (b.optString("workDate")
                        .equals(today) || b.optBoolean("overnight") && b.optString("workDate").equals(yesterday)))
                    shifts.put(row);
            }
        }
        // "auto" resolves to "out" when there is at least one open entry, otherwise "in". For
        // example, two open entries give "out" with entry null and the multiple-entry blocker.
        String mode = requestedMode.equals("auto") ? (open.length() > 0 ? "out" : "in") : requestedMode;
        JSONObject entry = open.length() == 1 ? open.optJSONObject(0) : null;
        if (open.length() > 1) blockers.put("Ada lebih dari satu absen masuk yang belum ditutup. Periksa bersama pengelola di halaman Absensi.");
        JSONObject shift = null;
        if (mode.equals("out")) {
            // The entry == null test adds nothing here, so this fires only when there are no open
            // entries. The multi-entry case is already blocked above.
            if (entry == null && open.length() == 0) blockers.put("Belum ada absen masuk pada lokasi ini. Absen masuk dahulu.");
            if (entry != null) {
                JSONObject b = entry.optJSONObject("body");
                JSONArray photos = b.optJSONArray("photos");
                // Blocked when the open entry has no photos array or already holds more than one
                // photo.
                if (photos == null || photos.length() > 1)
                    blockers.put("Batas foto catatan lama tidak cukup untuk selfie pulang. Periksa bersama pengelola.");
                try {
                    // Age is measured from the stored clockInAt to now. A negative age (clock-in
                    // in the future) or 86,400,000 ms or more (24 hours) blocks. A clockInAt that
                    // cannot be parsed becomes a blocker instead of an exception.
                    long age = Duration.between(NativeAttendance.instant(b.optString("clockInAt")),
                            Instant.now()).toMillis();
                    if (age < 0 || age >= 86_400_000L) blockers.put(
                            "Waktu masuk tidak sesuai atau sudah lebih dari 24 jam. Periksa jam dan koreksi lewat halaman Absensi.");
                } catch (Exception error) {
                    blockers.put("Waktu masuk belum dapat dibaca. Periksa sumber di halaman Absensi.");
                }
            }
        } else {
            if (open.length() > 0) blockers.put("Absen masuk sebelumnya belum ditutup. Selesaikan absen pulang dahulu.");
            // With several candidate shifts none is chosen, so shift stays null and the blocker
            // forces a manual choice.
            if (shifts.length() > 1) blockers.put("Ada beberapa jadwal yang mungkin berlaku. Pilih shift sendiri di halaman Absensi.");
            else if (shifts.length() == 1) shift = shifts.optJSONObject(0);
            String shiftId = shift == null ? "" : shift.optString("id");
            // For an overnight shift taken from yesterday this is yesterday's date, so the
            // duplicate check below looks at that day.
            String date = shift == null ? today : shift.optJSONObject("body").optString("workDate");
            // Only shifts carrying a serverRef are checked against NativeBackup for a pending
            // server check.
            if (shift != null && shift.optJSONObject("serverRef") != null
                    && NativeBackup.requiresServerCheck(host.store(), "attendance-record:" + shiftId))
                blockers.put("Jadwal hasil pemulihan perlu diperiksa melalui halaman Absensi sebelum dipakai.");
            // Blocks a second clock-in for the same worker, date and shift. With no shift, shiftId
            // is "" and any entry without a localShift id also has "", so a second shiftless
            // clock-in on the same day is blocked too.
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i), b = row.optJSONObject("body");
                if (!row.optString("kind").equals("entry") || b == null
                        || !b.optString("workerCode").equalsIgnoreCase(code)
                        || !b.optString("workDate").equals(date)) continue;
                JSONObject local = b.optJSONObject("localShift");
                if ((local == null ? "" : local.optString("id")).equals(shiftId))
                    blockers.put("Absensi untuk tanggal dan shift ini sudah tercatat. Buka sumber yang sama di halaman Absensi.");
            }
        }
        // Recomputed here because shift is always null in "out" mode, giving an empty shiftId and
        // shiftFingerprint.
        String shiftId = shift == null ? "" : shift.optString("id");
        String shiftLabel = shift == null ? "Tanpa shift terdaftar" : shift.optJSONObject("body").optString(
                "name") + " · " + shift.optJSONObject("body").optString("startTime") + "–" + shift.optJSONObject("body").optString("endTime");
        if (mode.equals("out")) shiftLabel = "Mengikuti catatan absen masuk";
        // ready is true only with zero blockers. date is always today, even when the chosen
        // shift's workDate is yesterday. entryId and expectedRevision are "" and 0 when there is
        // no single open entry.
        JSONObject result = o("schema", 1, "ready", blockers.length() == 0, "mode", mode,
                "requestMode", requestedMode, "site", site, "workerName", s.optString("workerName"),
                "jobDesk", s.optString("authorizationJobDesk"), "entryId", entry == null ? "" : entry.optString("id"),
                "expectedRevision", entry == null ? 0 : entry.optInt("revision"), "shiftId", shiftId,
                "shiftLabel", shiftLabel, "shiftFingerprint", shift == null ? "" : hash(shift),
                "blockers", blockers, "scope", s, "date", today, "localOnly", true);
        // The fingerprint covers the scope, both modes, the whole entry and shift rows, the date
        // and the blockers. A new revision of the entry or shift, a day rollover or any new
        // blocker changes it, and prepare and commit refuse to proceed on a mismatch.
        put(result, "fingerprint", hash(o("scope", s, "mode", mode, "requestMode", requestedMode,
                "entry", entry == null ? JSONObject.NULL : entry, "shift", shift == null ? JSONObject.NULL : shift,
                "date", today, "blockers", blockers)));
        return result;
    }

    /**
     * mode() runs before the try, so an unknown mode throws instead of returning a report. Inside,
     * inspectLocked runs under the site lease within NativeLargeText.snapshot on the readable
     * database. Checked exceptions are wrapped so the lambda can rethrow them.
     */
    static JSONObject inspect(NativeFeatureHost host, String requestedMode) {
        String mode = mode(requestedMode);
        try {
            synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) {
                SQLiteDatabase db = host.store().getReadableDatabase();
                return NativeLargeText.snapshot(db, () -> {
                    try { return inspectLocked(host, mode); } catch (Exception e) {
                        throw new IllegalStateException(e.getMessage(), e);
                    }
                });
            }
        } catch (Exception e) {
            // Any failure, including a null host, yields a not-ready report whose only blocker is
            // the exception message or a default text when the message is null. "auto" is reported
            // as "in" here.
            return o("schema", 1, "ready", false, "mode", mode.equals("out") ? "out" : "in",
                    "requestMode", mode, "site", host == null ? "" : host.site(),
                    "blockers", new JSONArray().put(e.getMessage() == null
                    ? "Absensi belum dapat dibuka. Periksa profil dan penempatan pekerja." : e.getMessage()));
        }
    }

    /**
     * The operation id must be a lowercase hex UUID, the inspection must be ready, and the camera
     * must have opened at most 60,000 ms ago and not in the future. Under the lease it re-checks
     * scope and fingerprint, then writes the journal. The returned step is the exact object the
     * later journal calls compare canonically, so callers must pass it back unchanged.
     */
    static JSONObject prepare(NativeFeatureHost host, JSONObject inspection,
                              String operationId, long openedAt) throws Exception {
        need(operationId != null && operationId.matches(
                "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}"),
                "Identitas langkah absensi belum sah.");
        need(inspection != null && inspection.optBoolean("ready"), "Selesaikan prasyarat absensi dahulu.");
        long now = System.currentTimeMillis();
        // For example, openedAt 30 s ago passes, while 61 s ago or a value later than now fails.
        need(openedAt > 0 && openedAt <= now && now - openedAt
                <= 60_000, "Buka ulang kamera agar waktu pengambilan sesuai.");
        synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) {
            sameScope(host, inspection.optJSONObject("scope"));
            // Reuses the original requestMode, so "auto" resolves again against current rows, and
            // any difference shows up in the fingerprint.
            JSONObject current = inspectLocked(host, mode(inspection.optString("requestMode")));
            need(current.optBoolean("ready") && current.optString("fingerprint").equals(
                    inspection.optString("fingerprint")),
                    "Absensi atau jadwal berubah sejak diperiksa. Periksa kembali sebelum membuka kamera.");
            JSONObject prepared = o("schema", 1, "kind", "assistant-attendance", "operationId",
                    operationId, "scope", current.optJSONObject("scope"), "mode", current.optString("mode"),
                    "requestMode", current.optString("requestMode"), "entryId", current.optString("entryId"),
                    "expectedRevision", current.optInt("expectedRevision"), "shiftId", current.optString("shiftId"),
                    "shiftFingerprint", current.optString("shiftFingerprint"),
                    "inspectionFingerprint", current.optString("fingerprint"), "openedAt", openedAt,
                    "preparedAt", Instant.now().toString());
            // key() reads only scope and operationId, both already in prepared, so this is the
            // same key journal, commit and cancel compute later.
            JSONObject old = NativeAccountSecure.read(host.store().context(), key(prepared));
            if (old != null) {
                JSONObject oldStep = old.optJSONObject("prepared");
                // An existing journal entry may only be replaced by the same operation, mode and
                // scope, by a camera opening no earlier than before, and while it is still
                // "prepared" without a result. Cancelled or written steps cannot be reused.
                need(oldStep != null && oldStep.optString("operationId").equals(operationId)
                        && oldStep.optString("mode").equals(prepared.optString("mode"))
                        && NativeJson.canonical(oldStep.optJSONObject("scope"))
                        .equals(NativeJson.canonical(prepared.optJSONObject("scope")))
                        && oldStep.optLong("openedAt") <= openedAt
                        && old.optString("state").equals("prepared") && old.optJSONObject("result") == null,
                        "Identitas langkah ini sudah dipakai untuk pengambilan lain atau telah dicatat. Periksa hasil dengan langkah semula.");
                // An identical retry returns the stored step with its original preparedAt. The
                // caller then holds the same object the journal compares against, instead of one
                // that differs only in timestamp.
                if (oldStep.optLong("openedAt") == openedAt && oldStep.optString("inspectionFingerprint")
                        .equals(prepared.optString("inspectionFingerprint"))) return NativeJson.copy(oldStep);
            }
            // A later openedAt or a changed inspection fingerprint overwrites the prepared step,
            // which invalidates any copy held from the earlier call.
            NativeAccountSecure.write(host.store().context(), key(prepared),
                    o("schema", 1, "state", "prepared", "prepared", prepared));
            // Checked again after the write, so a scope change during the write is reported rather
            // than returned as success.
            sameScope(host, prepared.optJSONObject("scope"));
            return NativeJson.copy(prepared);
        }
    }

    /**
     * Returns the stored journal entry for a prepared step after checking its shape and scope. The
     * stored step must equal the given one canonically. The entry must be either "prepared" with
     * exactly three keys and no result, or "written" with exactly four keys and a result. A
     * "cancelled" entry always fails.
     */
    private static JSONObject journal(NativeFeatureHost host, JSONObject prepared) throws Exception {
        need(prepared != null && prepared.optInt("schema") == 1
                && prepared.optString("kind").equals("assistant-attendance")
                && prepared.optString("operationId").matches(
                "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}"),
                "Langkah absensi belum sah. Mulai kembali.");
        sameScope(host, prepared.optJSONObject("scope"));
        JSONObject stored = NativeAccountSecure.read(host.store().context(), key(prepared));
        need(stored != null && stored.optInt("schema") == 1 && stored.optJSONObject("prepared") != null
                && NativeJson.canonical(stored.optJSONObject("prepared"))
                .equals(NativeJson.canonical(prepared)) && (stored.optString(
                "state").equals("prepared") && stored.length() == 3 && stored.optJSONObject("result") == null
                || stored.optString("state").equals("written") && stored.length() == 4
                && stored.optJSONObject("result") != null), "Langkah kamera tidak sesuai atau sudah dibatalkan. Mulai kembali absensi.");
        JSONObject result = stored.optJSONObject("result");
        // A written result must name the same operation, mode and site, carry UUID-shaped record
        // and queue ids, and have revision 1 or more before anyone trusts it.
        if (result != null) need(result.optString("operationId").equals(prepared.optString("operationId"))
                && result.optString("mode").equals(prepared.optString("mode"))
                && result.optString("site").equals(prepared.optJSONObject("scope").optString("site"))
                && result.optString("recordId").matches(
                "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")
                && result.optString("queueId").matches(
                "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")
                && result.optInt("revision") >= 1, "Bukti langkah absensi belum utuh. Periksa catatan; jangan membuat pengganti.");
        return stored;
    }

    /**
     * Throws an IllegalStateException that commit turns into Retake. The photo must belong to the
     * step's site, pass NativeEvidence.valid, be a front-camera selfie from the camera, and be at
     * most 102,400 bytes.
     */
    private static void selfie(NativeStore store, JSONObject prepared, JSONObject photo) {
        need(photo != null && photo.optString("site").equals(
                prepared.optJSONObject("scope").optString("site"))
                && NativeEvidence.valid(store.context(), photo)
                && photo.optString("captureRole").equals("selfie")
                && photo.optString("cameraFacing").equals("front")
                && photo.optString("acquisition").equals("camera")
                && photo.optLong("bytes") <= 102_400L,
                "Ambil satu selfie baru dengan kamera depan untuk absensi ini.");
        long captured;
        // A missing timemark or an unparsable capturedAt both end here, so every timestamp problem
        // gives the same retake message.
        try { captured = Instant.parse(photo.optJSONObject("timemark")
                .optString("capturedAt")).toEpochMilli(); } catch (Exception e) {
            throw new IllegalStateException("Waktu selfie belum sah. Ambil ulang selfie.");
        }
        // Freshness is judged by NativePhotoPolicy from the capture time, the camera opening time
        // and now.
        need(NativePhotoPolicy.freshSelfie(captured, prepared.optLong("openedAt"),
                System.currentTimeMillis()), "Selfie sudah terlalu lama atau diambil sebelum langkah ini. Ambil ulang selfie.");
    }

    /**
     * Rebuilds the outcome from the stored record and outbox item for a journal result. Null means
     * neither exists, which callers read as nothing was persisted. When only one exists, or kinds,
     * site, source id, version or body hash disagree, it throws.
     */
    private static JSONObject result(NativeAttendance attendance, JSONObject rec, boolean duplicate) throws Exception {
        JSONObject record = attendance.get(rec.optString("site"), rec.optString("recordId"));
        JSONObject queue = attendance.outbox(rec.optString("queueId"));
        if (record == null && queue == null) return null;
        need(record != null && queue != null && record.optString("kind").equals("entry")
                && queue.optString("kind").equals("entry") && queue.optString("site")
                .equals(rec.optString("site")) && record.optInt("revision") >= rec.optInt("revision")
                && queue.optString("sourceId").equals(rec.optString("recordId")) && queue.optInt(
                "sourceVersion") == rec.optInt("revision") && hash(queue.optJSONObject("sourceBody"))
                .equals(rec.optString("bodyFingerprint")),
                "Bukti langkah absensi berbeda. Buka sumber dan antreannya; absensi tidak dibuat ulang.");
        // The record may have moved past the recorded revision. In that case the body is taken
        // from history, and the last snapshot with the recorded revision wins.
        JSONObject body = null;
        if (record.optInt("revision") == rec.optInt("revision")) body = record.optJSONObject("body");
        else {
            JSONArray history = attendance.history(rec.optString("site"), record.optString("id"));
            for (int i = 0; i < history.length(); i++) {
                JSONObject old = history.optJSONObject(i);
                if (old.optInt("revision") == rec.optInt("revision"))
                    body = old.optJSONObject("snapshot").optJSONObject("body");
            }
        }
        // Fails when no body exists at the recorded revision or its hash differs from the one
        // stored at commit.
        need(body != null && hash(body).equals(rec.optString("bodyFingerprint")),
                "Versi absensi tersimpan belum dapat dipastikan. Periksa sumber; catatan tidak dibuat ulang.");
        // Server confirmation needs state "received" plus both a receipt and an envelope, which go
        // through NativeAttendanceSync.receipt before serverConfirmed is reported true.
        boolean server = queue.optString("state").equals("received")
                && queue.optJSONObject("receipt") != null && queue.optJSONObject("envelope") != null;
        if (server) NativeAttendanceSync.receipt(queue, queue.optJSONObject("receipt"), queue.optJSONObject("envelope"));
        // picApproved is always null here. idempotent echoes the duplicate flag, which is true
        // whenever the result comes from an earlier commit.
        return o("schema", 1, "operationId", rec.optString("operationId"), "mode", rec.optString("mode"),
                "site", rec.optString("site"), "recordId", rec.optString("recordId"),
                "revision", rec.optInt("revision"), "queueId", rec.optString("queueId"),
                "queueState", queue.optString("state"), "localSaved", true, "serverConfirmed", server,
                "picApproved", JSONObject.NULL, "idempotent", duplicate,
                "message", "Absen " + (rec.optString("mode").equals("in") ? "masuk" : "pulang")
                + " tersimpan di perangkat. " + (server ? "Penerimaan server terkonfirmasi; persetujuan PIC diperiksa terpisah."
                : "Masih dalam antrean; penerimaan server dan persetujuan PIC belum dikonfirmasi."));
    }

    @SuppressWarnings("deprecation")
    static JSONObject commit(NativeFeatureHost host, JSONObject prepared, JSONObject photo)
            throws Exception {
        // Whole commit runs under the site lease. First the journal is verified, and an
        // already-written step is resolved from what actually persisted. Then the selfie is
        // checked (Retake on failure) and prerequisites are re-inspected outside and inside the
        // transaction (Changed on mismatch). Finally the entry and its queue item are written and
        // the journal is marked "written" before the transaction succeeds.
        synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) {
            JSONObject step = journal(host, prepared);
            NativeAttendance attendance = new NativeAttendance(host.store());
            JSONObject recorded = step.optJSONObject("result");
            if (recorded != null) {
                JSONObject done = result(attendance, recorded, true);
                // Same photo means same id, same sha256 and same hash of the whole metadata
                // object, so edited metadata on an unchanged file still counts as different.
                boolean samePhoto = photo != null && photo.optString("id").equals(
                        recorded.optString("photoId")) && photo.optString("sha256").equals(
                        recorded.optString("photoFingerprint")) && hash(photo).equals(
                        recorded.optString("photoMetadataFingerprint"));
                // A persisted earlier result is returned only to a retry with the identical photo.
                if (done != null) {
                    need(samePhoto, "Langkah ini sudah memakai selfie lain atau rincian fotonya berubah. Buka catatan yang sudah tersimpan.");
                    return done;
                }
                // The journal says "written" but neither record nor queue exists, so the step is
                // reset to "prepared". A retry with the same photo continues below, while a
                // different photo must go back through the camera.
                NativeAccountSecure.write(host.store().context(), key(prepared),
                        o("schema", 1, "state", "prepared", "prepared", prepared));
                if (!samePhoto) throw new Retake(
                        "Pengambilan sebelumnya belum tersimpan. Ambil ulang selfie melalui tombol kamera.");
            }
            try {
                selfie(host.store(), prepared, photo);
            } catch (IllegalStateException e) {
                throw new Retake(e.getMessage());
            }
            // requestMode, not the stored mode, is inspected so "auto" re-resolves. The
            // fingerprint comparison then catches any change in the resolved mode.
            String mode = mode(prepared.optString("requestMode"));
            JSONObject current = inspectLocked(host, mode);
            // This pre-transaction check throws Changed, telling the user to re-check and take a
            // new selfie.
            if (!current.optBoolean("ready") || !current.optString("fingerprint")
                    .equals(prepared.optString("inspectionFingerprint")))
                throw new Changed("Absensi, tanggal, atau jadwal berubah saat kamera dibuka. Periksa kembali prasyarat, lalu ambil selfie baru; catatan belum disimpan.");
            Exception failure = null;
            SQLiteDatabase db = host.store().getWritableDatabase();
            db.beginTransaction();
            try {
                sameScope(host, prepared.optJSONObject("scope"));
                // Repeated inside the transaction so rows written between the first check and
                // beginTransaction are still caught.
                current = inspectLocked(host, mode);
                need(current.optBoolean("ready") && current.optString("fingerprint")
                        .equals(prepared.optString("inspectionFingerprint")), "Absensi berubah. Periksa sumber terbaru.");
                NativeEvidence.init(host.store().context());
                JSONObject scope = prepared.optJSONObject("scope");
                JSONArray files = new JSONArray().put(NativeJson.copy(photo));
                JSONObject entry;
                // Clock-in passes the prepared shiftId. Clock-out reloads the entry, compares
                // worker codes case-sensitively (inspect matched them case-insensitively), keeps
                // its existing notes and passes expectedRevision.
                if (prepared.optString("mode").equals("in")) entry =
                        attendance.clockIn(scope.optString("site"), scope.optString("workerCode"),
                        scope.optString("workerName"), scope.optString("authorizationJobDesk"),
                        prepared.optString("shiftId"), files, null, "");
                else {
                    JSONObject old = attendance.get(scope.optString("site"), prepared.optString("entryId"));
                    need(old != null && old.optJSONObject("body").optString("workerCode")
                            .equals(scope.optString("workerCode")), "Absen masuk bukan milik akun ini.");
                    entry = attendance.clockOut(scope.optString("site"), prepared.optString("entryId"),
                            prepared.optInt("expectedRevision"), files, null, old.optJSONObject("body").optString("notes"));
                }
                // Picks the outbox item for this entry id at exactly the new revision. If several
                // match, the last one wins, and none aborts the transaction.
                JSONArray queues = attendance.outboxes(scope.optString("site"));
                JSONObject queue = null;
                for (int i = 0; i < queues.length(); i++) {
                    JSONObject q = queues.optJSONObject(i);
                    if (q.optString("kind").equals("entry") && q.optString("sourceId")
                            .equals(entry.optString("id")) && q.optInt("sourceVersion") == entry.optInt("revision"))
                    queue = q;
                }
                need(queue != null, "Antrean absensi belum tersimpan. Catatan dibatalkan agar bisa dicoba kembali.");
                // These ids and fingerprints are what result() and the samePhoto check verify on
                // any later retry or recovery.
                recorded = o("operationId", prepared.optString("operationId"), "mode", prepared.optString("mode"),
                        "site", scope.optString("site"), "recordId", entry.optString("id"),
                        "revision", entry.optInt("revision"), "queueId", queue.optString("id"),
                        "bodyFingerprint", hash(entry.optJSONObject("body")), "photoId", photo.optString("id"),
                        "photoFingerprint", photo.optString("sha256"), "photoMetadataFingerprint", hash(photo));
                // The journal is marked "written" before setTransactionSuccessful. If a later step
                // throws, the database rolls back while the journal keeps the result, and the
                // failure path below handles that case.
                NativeAccountSecure.write(host.store().context(), key(prepared),
                        o("schema", 1, "state", "written", "prepared", prepared, "result", recorded));
                sameScope(host, prepared.optJSONObject("scope"));
                db.setTransactionSuccessful();
            } catch (Exception e) {
                failure = e;
            } finally {
                db.endTransaction();
            }
            // A persisted result found after a failure aborts with a warning not to create a
            // replacement. result() may also throw its own mismatch message. Otherwise the step is
            // reset to "prepared" and the original message is rethrown as Changed.
            if (failure != null) {
                sameScope(host, prepared.optJSONObject("scope"));
                JSONObject saved = NativeAccountSecure.read(host.store().context(), key(prepared));
                JSONObject unsaved = saved == null ? null : saved.optJSONObject("result");
                if (unsaved != null) need(result(attendance, unsaved, true) == null,
                        "Hasil absensi perlu diperiksa dengan langkah semula; jangan membuat catatan pengganti.");
                NativeAccountSecure.write(host.store().context(), key(prepared),
                        o("schema", 1, "state", "prepared", "prepared", prepared));
                throw new Changed(failure.getMessage() == null
                        ? "Absensi belum tersimpan. Periksa prasyarat dan ambil selfie kembali." : failure.getMessage());
            }
            // duplicate is false only on this first successful write.
            return result(attendance, recorded, false);
        }
    }

    /**
     * Refuses when the step's record or queue already exists. Otherwise it marks the journal
     * "cancelled", after which journal and prepare reject this operation id.
     */
    static void cancel(NativeFeatureHost host, JSONObject prepared) throws Exception {
        synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) {
            JSONObject step = journal(host, prepared);
            if (step.optJSONObject("result") != null) need(result(new NativeAttendance(host.store()),
                    step.optJSONObject("result"), true) == null, "Absensi sudah tersimpan. Pembatalan kamera tidak menghapus catatan.");
            NativeAccountSecure.write(host.store().context(), key(prepared),
                    o("schema", 1, "state", "cancelled", "prepared", prepared));
        }
    }

    /**
     * Both ids go through the same validator used for account ids. The scope is computed before
     * taking the lease and compared again inside, so a change while waiting fails. Returns null
     * when there is no journal entry, no written result, or nothing persisted.
     */
    static JSONObject completedResult(NativeFeatureHost host, String operationId,
                                      String expectedRecordId) throws Exception {
        need(NativeAccountStorage.accountId(operationId)
                && NativeAccountStorage.accountId(expectedRecordId), "Identitas hasil absensi belum sah.");
        JSONObject scope = scope(host);
        synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) {
            sameScope(host, scope);
            // The key is built from the live scope, which equals the prepared scope once sameScope
            // passes, so it finds the journal prepare wrote.
            JSONObject state = NativeAccountSecure.read(host.store().context(),
                    key(o("scope", scope, "operationId", operationId)));
            if (state == null) return null;
            JSONObject step = state.optJSONObject("prepared");
            need(step != null && operationId.equals(step.optString("operationId")),
                    "Nomor langkah absensi tidak sesuai.");
            JSONObject recorded = journal(host, step).optJSONObject("result");
            if (recorded == null) return null;
            need(expectedRecordId.equals(recorded.optString("recordId")),
                    "Catatan absensi berbeda dari hasil langkah semula.");
            JSONObject assistant = result(new NativeAttendance(host.store()), recorded, true);
            sameScope(host, scope);
            if (assistant == null) return null;
            // These flags mark the result as a recovered, device-only outcome on top of the fields
            // result() returns.
            put(assistant, "kind", "attendance");
            put(assistant, "localOnly", true);
            put(assistant, "noUpload", true);
            put(assistant, "recovered", true);
            return assistant;
        }
    }

    /**
     * Returns "" when the step has no written result or nothing from it persisted, otherwise the
     * verified record id.
     */
    static String completedRecordId(NativeFeatureHost host, JSONObject step) throws Exception {
        synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) {
            JSONObject recorded = journal(host, step).optJSONObject("result");
            if (recorded == null) return "";
            JSONObject result = result(new NativeAttendance(host.store()), recorded, true);
            return result == null ? "" : result.optString("recordId");
        }
    }

    /**
     * Throws when a written result for this step actually persisted. A result that was rolled
     * back, or no result at all, passes.
     */
    static void requireUnwritten(NativeFeatureHost host, JSONObject step) throws Exception {
        synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) {
            JSONObject recorded = journal(host, step).optJSONObject("result");
            need(recorded == null || result(new NativeAttendance(host.store()), recorded, true) == null,
                    "Absensi sudah tersimpan. Periksa hasil dengan langkah semula; jangan membuka pencatatan baru.");
        }
    }

    /**
     * Thrown when the selfie must be taken again. Changed is thrown when prerequisites changed or
     * the write failed. Both extend IllegalStateException, so generic handlers still catch them.
     */
    static final class Retake extends IllegalStateException {
        Retake(String message) { super(message); }
    }
    static final class Changed extends IllegalStateException {
        Changed(String message) { super(message); }
    }
}
