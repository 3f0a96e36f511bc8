/*
 * Builds a read-only diagnostic report for the active account and site, and keeps a small
 * per-scope log of app error events. A Scope captures the host's account, origin, site, job desk
 * and storage identity, and re-verifies them before and after each piece of work. collect runs
 * under the site's lease, where the storage, site-reset and profile checks gate the record, queue
 * and photo scans, then adds the stored events. record appends one validated event to the same
 * secure store, and answer turns a report into user-facing text.
 */
package id.co.cynolin.admin;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Method;
import java.time.Instant;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Catatan kejadian aplikasi dan pemeriksaan lokal terbatas untuk akun/lokasi aktif. */
final class NativeAssistantDiagnostics {
    /**
     * Caps the number of distinct photo references validated in one records scan; later unique
     * references only increase the skipped count.
     */
    private static final int MAX_PHOTOS = 150;
    private static final int MAX_EVENTS = 20;
    /**
     * Shared row budget: records() and queues() each keep one counter across all their tables, so
     * if the first table uses 480 rows, the next table is read for at most 20.
     */
    private static final int MAX_ROWS = 500;
    /**
     * Per-cell limit of 1 MiB; any longer body is counted as unreadable rather than loaded.
     */
    private static final int MAX_TEXT = 1048576;
    /**
     * Cumulative 8 MiB text budget, kept separately by records() and queues(); a row that would
     * push the running total past it is counted unreadable and adds no bytes.
     */
    private static final long MAX_BYTES = 8L * 1024 * 1024;
    /**
     * Allowed event categories; both record() and events() reject anything outside this set.
     */
    private static final Set<String> CATEGORIES = Set.of("storage", "validation", "permission", "camera", "import", "export", "navigation", "unknown");

    private NativeAssistantDiagnostics() {}

    /**
     * Snapshot of the host's identity taken at construction; check() compares every captured value
     * with the host's current state, so a switch of account, site, job desk or storage while work
     * is running aborts with IllegalStateException.
     */
    private static final class Scope {
        final NativeFeatureHost host; final NativeStore store; final String account, origin, site, job, registered, compartment, database;
        /**
         * profileHash stays empty until profile() reads the verified profile; from then on,
         * check() also fails if that stored profile changes.
         */
        final boolean manager; final long generation; String profileHash = "";
        Scope(NativeFeatureHost host) throws Exception {
            need(host != null && host.store() != null); this.host = host; store = host.store(); account = host.accountId(); origin = NativeAccountStorage.serviceOrigin(store.context()); site = host.site(); job = host.jobDesk(); registered = host.authorizationJobDesk(); manager = host.manager();
            // The site must be non-blank, at most 80 characters and free of control characters,
            // because it is embedded in the event-log identity and used as a query parameter.
            compartment = store.context().getFilesDir().getCanonicalPath(); database = store.getDatabaseName(); need(site != null && !site.isBlank() && site.length() <= 80 && !site.matches("(?s).*[\\p{Cntrl}].*"));
            // The site's data generation is captured once, so requireGeneration in check() fails
            // if the site is reset during the scan.
            generation = NativeSiteDataLifecycle.generation(store, site); check();
        }
        JSONObject identity() { return obj("account", account, "origin", origin, "site", site, "job", job, "database", database); }
        /**
         * The secure-store key depends on every identity field, so each account, origin, site, job
         * and database combination gets its own event log; it uses the 32 hash characters from
         * index 7 to 38.
         */
        String key() { return "assistant-diagnostic-" + NativeOffice.hash(identity()).substring(7, 39); }
        void check() throws Exception {
            need(host.store() == store && account.equals(host.accountId()) && origin.equals(NativeAccountStorage.serviceOrigin(store.context())) && site.equals(host.site()) && job.equals(host.jobDesk()) && registered.equals(host.authorizationJobDesk()) && manager == host.manager());
            need(NativeAccountStorage.accountId(account) && account.equals(NativeAccountStorage.activeAccountId(store.context())) && NativeAccountStorage.scoped(store.context()) && NativeAccountPolicy.JOBS.contains(job));
            // The captured files directory must still be the canonical files directory of the
            // per-account context, so the store cannot have moved to another account's
            // compartment.
            need(compartment.equals(NativeAccountStorage.contextFor(store.context(), account).getFilesDir().getCanonicalPath()) && database.equals(store.getDatabaseName())); if (host.activity() != null) need(!host.activity().isFinishing() && !host.activity().isDestroyed());
            NativeSiteDataLifecycle.requireGeneration(store, site, generation);
            if (!profileHash.isEmpty()) need(profileHash.equals(NativeOffice.hash(NativeAccountSecure.read(store.context(), "verified-profile"))));
        }
        /**
         * Only routes in this fixed list that workRoute also allows are returned; anything else
         * becomes "menu", so "supply:home" maps to "menu" even when it is permitted. Set.of
         * rejects a null argument, which is why collect passes "menu" instead of null.
         */
        String route(String requested) { return Set.of("home", "menu", "records", "status", "account:login", "account:profile", "office:home", "attendance:home", "backup:home", "planning:menu", "maps", "reports:home", "field:home", "spareparts:home", "resources:home", "project:home", "list:fuel", "list:stock").contains(requested) && NativeJobAccess.workRoute(job, registered, manager, requested, store, site) ? requested : "menu"; }
    }

    private static JSONObject obj(Object... values) { return NativeSupply.obj(values); }
    private static void put(JSONObject object, String key, Object value) { NativeJson.put(object, key, value); }
    /**
     * Every scope or format violation raises this one exception; callers turn it into a
     * not_checked state, a SCOPE_UNAVAILABLE report or a false return.
     */
    private static void need(boolean value) { if (!value) throw new IllegalStateException("Ruang pemeriksaan berubah. Buka kembali bantuan pada akun dan lokasi aktif."); }
    private static void check(JSONArray checks, String code, String state, JSONObject counts) { checks.put(obj("code", code, "state", state, "counts", counts)); }
    /**
     * Appends to the report's findings array; the route passes through scope.route, so a finding
     * never points to a screen the user cannot open.
     */
    private static void finding(JSONObject report, Scope scope, String code, String severity, String message, JSONObject evidence, String route) { report.optJSONArray("findings").put(obj("code", code, "severity", severity, "message", message, "evidence", evidence, "route", scope.route(route))); }

    /**
     * Returns the identity only when the cached profile is still usable and approved for this
     * scope; null tells collect to skip the record, queue and photo scans.
     */
    private static NativeAccountPolicy.Identity profile(Scope scope, JSONObject report) {
        try {
            // The hash is stored before any validation, so later scope checks catch a change to
            // the profile even if this call ends in a finding.
            JSONObject profile = NativeAccountSecure.read(scope.store.context(), "verified-profile"); scope.profileHash = NativeOffice.hash(profile);
            // A missing profile, a schema other than 1 or a different service origin all count as
            // unverified, and no further profile fields are examined.
            if (profile == null || profile.optInt("schema") != 1 || !scope.origin.equals(profile.optString("origin"))) { check(report.optJSONArray("checks"), "profile", "checked", obj("cached", false, "approved", false, "workerReady", false)); finding(report, scope, "PROFILE_UNVERIFIED", "warning", "Profil akun belum dapat dikonfirmasi dari salinan perangkat. Masuk kembali sebelum mencatat pekerjaan.", obj("verifiedProfiles", 0), "account:login"); return null; }
            NativeAccountPolicy.Identity identity = NativeAccountPolicy.inspect(profile.optJSONObject("account"), profile.optJSONObject("actor"), profile.optJSONObject("envelope"));
            boolean cacheUsable = NativeAccountPolicy.cacheUsable(profile.optLong("checkedAt"), System.currentTimeMillis());
            // Approval requires the authorization plus an exact match of account, registered job
            // desk, manager flag and name against the host; the selected job desk alone is not
            // enough.
            boolean approved = identity.authorized() && identity.accountId().equals(scope.account) && identity.jobDesk().equals(scope.registered) && identity.manager() == scope.manager && identity.name().equals(scope.host.person());
            // Attendance readiness needs all four worker binding fields to be non-blank and equal
            // to the host's values; it only yields a finding and does not block the scans.
            boolean workerReady = !identity.workerId().isBlank() && !identity.workerCode().isBlank() && !identity.assignmentId().isBlank() && !identity.projectId().isBlank() && identity.workerId().equals(scope.host.workerId()) && identity.workerCode().equals(scope.host.workerCode()) && identity.assignmentId().equals(scope.host.assignmentId()) && identity.projectId().equals(scope.host.projectId());
            check(report.optJSONArray("checks"), "profile", "checked", obj("cached", true, "approved", approved, "cacheUsable", cacheUsable, "workerReady", workerReady));
            if (!cacheUsable) finding(report, scope, "PROFILE_EXPIRED", "warning", "Salinan izin akun sudah perlu diperiksa kembali. Hubungkan layanan dan masuk kembali; catatan lokal tidak dihapus.", obj("expiredProfiles", 1), "account:login");
            if (!approved) finding(report, scope, "PROFILE_NOT_APPROVED", "warning", "Profil atau penempatan belum disahkan untuk akun yang sedang dipakai. Pilihan jobdesk tidak menggantikan persetujuan akun.", obj("approvedProfiles", 0), "account:profile");
            if (approved && !workerReady) finding(report, scope, "ATTENDANCE_PROFILE_INCOMPLETE", "warning", "Akun dapat membuka pekerjaan, tetapi penempatan pekerja untuk absensi belum lengkap. Lengkapi profil sebelum absen.", obj("workerBindingsReady", 0), "account:profile");
            return cacheUsable && approved ? identity : null;
        } catch (Exception e) { check(report.optJSONArray("checks"), "profile", "not_checked", obj()); finding(report, scope, "PROFILE_UNREADABLE", "warning", "Salinan profil belum dapat dibaca. Masuk kembali; pemeriksaan ini tidak mengubah data akun.", obj("unreadableProfiles", 1), "account:login"); return null; }
    }

    private static boolean hidden(Scope scope, String table, String id, String kind, JSONObject body) {
        // For "records", only the kind-specific deletion marker counts (stock, fuel or unit; other
        // kinds are never hidden). For other tables, a row is hidden when it is itself a deleted
        // plan in planning_records, or when its body's planId names a deleted plan.
        return table.equals("records") ? switch (kind) { case "stock" -> NativeSparepartDeletion.hidden(scope.store, scope.site, id); case "fuel" -> NativeFuelDeletion.hidden(scope.store, scope.site, id); case "unit" -> NativeUnitDeletion.hidden(scope.store, scope.site, id); default -> false; } : table.equals("planning_records") && kind.equals("plan") && NativePlanDeletion.hidden(scope.store, scope.site, id) || body != null && !body.optString("planId").isBlank() && NativePlanDeletion.hidden(scope.store, scope.site, body.optString("planId"));
    }

    private static boolean visible(Scope scope, String table, String id, String kind, JSONObject body) {
        // Attendance rows are visible to team-attendance roles; otherwise only when the host's
        // non-blank worker code matches the row's workerCode, ignoring case.
        if (table.equals("attendance_records")) return NativeAttendanceScreen.teamAttendance(scope.registered, scope.manager) || body != null && !scope.host.workerCode().isBlank() && scope.host.workerCode().equalsIgnoreCase(body.optString("workerCode"));
        if (table.equals("supply_records")) return NativeJobAccess.workRoute(scope.job, scope.registered, scope.manager, "supply:home", scope.store, scope.site);
        // Other tables are checked as detail routes: for example id 42 in planning_records becomes
        // "planning:detail:42", and field_records uses the "field:detail:" prefix.
        String route = (table.equals("records") ? "detail:" : table.equals("planning_records") ? "planning:detail:" : "field:detail:") + id;
        // The resolver answers only for this row's id, so the access check cannot resolve any
        // other record.
        return NativeJobAccess.route(scope.job, scope.manager, route, scope.site, (route2, recordId) -> id.equals(recordId) ? new NativeJobAccess.Target(id, kind, scope.site) : null);
    }

    /**
     * Counters for one records scan; seen holds photo hashes across all rows and tables, so a
     * photo referenced twice is validated and counted once.
     */
    private static final class Scan { long total; int rows; long bytes; int unreadable; int excluded; int drafts; int saved; int working; int photos; int missing; int photoSkipped; int foreignPhotos; final Set<String> seen = new HashSet<>(); }

    /**
     * Walks a record body recursively, validating photo entries under the photos, outPhotos and
     * resolutionPhotos keys.
     */
    private static void photos(Scope scope, Object value, Scan scan, int depth) {
        // Nesting deeper than 12 levels is not descended into; it counts as a skipped photo
        // reference so the photo check reports partial.
        if (depth > 12) { scan.photoSkipped++; return; }
        if (value instanceof JSONObject json) { Iterator<String> keys = json.keys(); while (keys.hasNext()) { String key = keys.next();
            // Keys ending in "snapshot" or containing "proof" (in any case), keys starting with an
            // underscore, and localShift and source are skipped with their whole subtree.
            String lower = key.toLowerCase(Locale.ROOT); if (lower.endsWith("snapshot") || lower.contains("proof") || key.startsWith("_") || key.equals("localShift") || key.equals("source")) continue;
            Object child = json.opt(key);
            // Photos stamped with another site are counted apart and never validated. A non-object
            // entry gets a unique "bad:row:index" key, so each counts once and as missing. Once
            // MAX_PHOTOS unique references are checked, the rest are only counted as skipped.
            if (Set.of("photos", "outPhotos", "resolutionPhotos").contains(key) && child instanceof JSONArray photos) for (int i = 0; i < photos.length(); i++) { JSONObject photo = photos.optJSONObject(i); if (photo != null && !photo.optString("site").equals(scope.site)) { scan.foreignPhotos++; continue; } String hash = photo == null ? "bad:" + scan.rows + ":" + i : NativeOffice.hash(photo); if (!scan.seen.add(hash)) continue; if (scan.photos >= MAX_PHOTOS) scan.photoSkipped++; else { scan.photos++; if (photo == null || !NativeEvidence.valid(scope.store.context(), photo)) scan.missing++; } }
            else if (child instanceof JSONObject || child instanceof JSONArray) photos(scope, child, scan, depth + 1);
        } } else if (value instanceof JSONArray array) for (int i = 0; i < array.length(); i++) photos(scope, array.opt(i), scan, depth + 1);
    }

    /**
     * Returns SQL for the per-row count of pending working copies; field_work links on its own id
     * and not on record_id, and tables without working copies get a literal 0.
     */
    private static String workCount(String table) {
        return switch (table) {
            case "records" -> "(SELECT COUNT(*) FROM working_copies w WHERE w.record_id=r.id)";
            case "planning_records" -> "(SELECT COUNT(*) FROM planning_working w WHERE w.record_id=r.id)";
            case "field_records" -> "(SELECT COUNT(*) FROM field_work w WHERE w.id=r.id)";
            default -> "0";
        };
    }

    /**
     * Scans the five record tables for the site within the row and byte budgets, then derives the
     * record and photo checks and findings.
     */
    private static void records(Scope scope, JSONObject report) {
        SQLiteDatabase db = scope.store.getReadableDatabase(); Scan scan = new Scan();
        for (String table : List.of("records", "planning_records", "field_records", "attendance_records", "supply_records")) {
            // Supply rows store JSON in data, the others in body; attendance rows have no status
            // column, so the literal 'saved' makes them count as saved.
            String column = table.equals("supply_records") ? "data" : "body"; String status = table.equals("attendance_records") ? "'saved'" : "r.status";
            // The full site count, without a LIMIT, is what completeness is measured against.
            try (Cursor count = db.rawQuery("SELECT COUNT(*) FROM " + table + " WHERE site=?", new String[]{scope.site})) { count.moveToFirst(); scan.total += count.getLong(0); }
            try (Cursor cursor = db.rawQuery("SELECT r.rowid,r.id,r.kind," + status + ",length(CAST(r." + column + " AS BLOB))," + workCount(table) + " FROM " + table + " r WHERE r.site=? ORDER BY r.rowid LIMIT " + MAX_ROWS, new String[]{scope.site})) {
                // Each fetched row uses up one unit of the row budget, even if it is later found
                // unreadable or excluded. The cell is read by rowid and with the measured length,
                // and any parse failure counts as unreadable.
                while (cursor.moveToNext() && scan.rows < MAX_ROWS) { scan.rows++; long length = cursor.getLong(4); if (length > MAX_TEXT || length < 0 || scan.bytes + length > MAX_BYTES) { scan.unreadable++; continue; } scan.bytes += length; JSONObject body; try { body = new JSONObject(NativeLargeText.readUtf8Cell(db, table, column, cursor.getLong(0), length, MAX_TEXT)); } catch (Exception hostileRow) { scan.unreadable++; continue; }
                    // Hidden or not-visible rows are excluded before any counting. A status of
                    // "draft" counts as a draft, void and cancelled count as neither, and any
                    // other status counts as saved. Photos are only walked for rows that are
                    // counted.
                    if (hidden(scope, table, cursor.getString(1), cursor.getString(2), body) || !visible(scope, table, cursor.getString(1), cursor.getString(2), body)) { scan.excluded++; continue; } String rowStatus = cursor.getString(3); if (rowStatus.equals("draft")) scan.drafts++; else if (!Set.of("void", "cancelled").contains(rowStatus)) scan.saved++; scan.working += cursor.getInt(5); photos(scope, body, scan, 0); }
            }
        }
        // Supply working drafts are counted only for users allowed onto the supply route; this
        // query is outside the row budget.
        if (NativeJobAccess.workRoute(scope.job, scope.registered, scope.manager, "supply:home", scope.store, scope.site)) try (Cursor drafts = db.rawQuery("SELECT COUNT(*) FROM supply_working WHERE site=?", new String[]{scope.site})) { drafts.moveToFirst(); scan.working += drafts.getInt(0); }
        // The scan is complete only when every site row was examined and none were unreadable;
        // excluded rows still count as examined. For example, 620 site rows against 500 examined
        // is partial, so savedRecords and draftCount become JSON null while the *Known fields keep
        // the partial numbers.
        boolean complete = scan.rows >= scan.total && scan.unreadable == 0; JSONObject recordCounts = obj("siteRows", scan.total, "examinedRows", scan.rows, "excludedRows", scan.excluded, "savedKnown", scan.saved, "draftsKnown", scan.drafts + scan.working, "savedRecords", complete ? scan.saved : JSONObject.NULL, "draftCount", complete ? scan.drafts + scan.working : JSONObject.NULL);
        check(report.optJSONArray("checks"), "local_records", complete ? "checked" : "partial", recordCounts);
        // The photo check is "checked" only when the record scan was complete and no photo
        // reference was skipped.
        check(report.optJSONArray("checks"), "photos", complete && scan.photoSkipped == 0 ? "checked" : "partial", obj("referencesChecked", scan.photos, "missingOrChanged", scan.missing, "skipped", scan.photoSkipped, "excludedOtherSiteReferences", scan.foreignPhotos, "unreadableRows", scan.unreadable));
        if (scan.drafts + scan.working > 0) finding(report, scope, "UNFINISHED_DRAFTS", "info", "Masih ada draf atau perubahan sementara pada lokasi ini. Buka catatan dan lanjutkan isian bila diperlukan.", obj("draftsKnown", scan.drafts + scan.working), "records");
        if (scan.missing > 0) finding(report, scope, "PHOTO_MISSING_OR_CHANGED", "error", "Ada foto pada catatan yang tidak ditemukan atau tidak sesuai salinan aslinya. Periksa catatan asal; jangan menghapus data aplikasi.", obj("missingOrChanged", scan.missing, "referencesChecked", scan.photos), "records");
        // unexaminedRows is clamped at zero, since more rows can be examined than were counted if
        // rows are added between the two queries.
        if (!complete || scan.photoSkipped > 0) finding(report, scope, "LOCAL_SCAN_INCOMPLETE", "warning", "Sebagian catatan atau foto belum diperiksa karena batas pemeriksaan singkat atau sumber belum dapat dibaca. Hasil parsial tidak dianggap lengkap.", obj("unexaminedRows", Math.max(0, scan.total - scan.rows), "unreadableRows", scan.unreadable, "photoReferencesSkipped", scan.photoSkipped), "records");
    }

    /**
     * Classifies the site's outgoing operations by state under the same row and byte budgets as
     * records(), shared across the three queue tables.
     */
    private static void queues(Scope scope, JSONObject report) {
        SQLiteDatabase db = scope.store.getReadableDatabase(); int rows = 0, bad = 0, pending = 0, conflicts = 0, failed = 0, auth = 0, restoreCheck = 0, excluded = 0; long total = 0, bytes = 0;
        for (String table : List.of("office_queue", "office_request_outbox", "attendance_outbox")) {
            try (Cursor count = db.rawQuery("SELECT COUNT(*) FROM " + table + " WHERE site=?", new String[]{scope.site})) { count.moveToFirst(); total += count.getLong(0); }
            try (Cursor cursor = db.rawQuery("SELECT rowid,id,length(CAST(data AS BLOB)) FROM " + table + " WHERE site=? ORDER BY rowid LIMIT " + MAX_ROWS, new String[]{scope.site})) {
                // Antrean yang gagal dibaca atau diperiksa dihitung sebagai tidak terbaca.
                while (cursor.moveToNext() && rows < MAX_ROWS) { rows++; long length = cursor.getLong(2); if (length > MAX_TEXT || length < 0 || bytes + length > MAX_BYTES) { bad++; continue; } bytes += length; try { JSONObject item = new JSONObject(NativeLargeText.readUtf8Cell(db, table, "data", cursor.getLong(0), length, MAX_TEXT)); boolean ownAttendance = table.equals("attendance_outbox"); if (ownAttendance && !NativeAttendanceScreen.teamAttendance(scope.registered, scope.manager)) { JSONObject attendance = item.optJSONObject("sourceBody"); if (attendance == null) { bad++; continue; } if (scope.host.workerCode().isBlank() || !scope.host.workerCode().equalsIgnoreCase(attendance.optString("workerCode"))) { excluded++; continue; } }
                    // Any state outside this list counts as unreadable and not as pending.
                    String state = item.optString("state"); if (!Set.of("pending", "queued_local", "waiting_base", "sending", "received", "auth_required", "conflict", "invalid", "failed", "cancelled", "superseded").contains(state)) { bad++; continue; }
                    // Every state except received, cancelled and superseded counts as pending, so
                    // conflict, failed and auth_required items also appear in pending. Restore
                    // checks are counted whatever the state, with attendance ids prefixed by
                    // "attendance:".
                    if (!Set.of("received", "cancelled", "superseded").contains(state)) pending++; if (state.equals("conflict")) conflicts++; if (Set.of("failed", "invalid").contains(state)) failed++; if (state.equals("auth_required")) auth++; String operationId = table.equals("attendance_outbox") ? "attendance:" + cursor.getString(1) : cursor.getString(1); if (NativeBackup.requiresServerCheck(scope.store, operationId)) restoreCheck++;
                    } catch (Exception ignored) { bad++; }
                }
            }
        }
        // As with records, pendingCount is JSON null unless every site operation was examined and
        // readable.
        boolean complete = rows >= total && bad == 0; check(report.optJSONArray("checks"), "queues", complete ? "checked" : "partial", obj("siteOperations", total, "examinedOperations", rows, "excludedOperations", excluded, "pendingKnown", pending, "pendingCount", complete ? pending : JSONObject.NULL, "conflictsKnown", conflicts, "failedKnown", failed, "authRequiredKnown", auth, "restoreCheckKnown", restoreCheck, "unreadableOperations", bad));
        if (conflicts > 0) finding(report, scope, "QUEUE_CONFLICT", "warning", "Ada antrean dengan versi atau isi berbeda. Periksa konflik melalui halaman pengiriman; jangan membuat laporan pengganti.", obj("operations", conflicts), "office:home");
        if (auth > 0) finding(report, scope, "QUEUE_AUTH_REQUIRED", "warning", "Ada antrean yang memerlukan sesi atau izin akun diperiksa kembali. Data masih tersimpan di perangkat.", obj("operations", auth), "account:login");
        if (failed > 0) finding(report, scope, "QUEUE_FAILED", "warning", "Ada percobaan pengiriman yang belum berhasil atau isinya perlu diperiksa. Kegagalan kirim tidak otomatis berarti data lokal hilang.", obj("operations", failed), "office:home");
        if (restoreCheck > 0) finding(report, scope, "RESTORED_QUEUE_UNCONFIRMED", "warning", "Ada antrean hasil pemulihan yang masih perlu diperiksa ke layanan. Status tersimpan belum menjadi konfirmasi server baru.", obj("operations", restoreCheck), "office:home");
        if (pending > 0) finding(report, scope, "QUEUE_PENDING", "info", "Ada perubahan yang belum berstatus diterima pada antrean lokal. Pemeriksaan ini tidak mengirim data dan tidak mengecek jaringan.", obj("operationsKnown", pending), "office:home");
        if (!complete) finding(report, scope, "QUEUE_SCAN_INCOMPLETE", "warning", "Sebagian antrean belum dapat diperiksa. Jumlah yang belum diketahui tidak dianggap nol.", obj("unexaminedOperations", Math.max(0, total - rows), "unreadableOperations", bad), "office:home");
    }

    /**
     * A missing entry yields no events, and a generation mismatch drops a log from before a site
     * reset. A stored log with the wrong schema, key count, scope, size, event shape, category or
     * timestamp throws, so its events are never shown.
     */
    private static JSONArray events(Scope scope) throws Exception { JSONObject stored = NativeAccountSecure.read(scope.store.context(), scope.key()); if (stored == null) return new JSONArray(); need(stored.optInt("schema") == 1 && stored.length() == 4 && stored.optJSONObject("scope") != null && NativeJson.canonical(stored.optJSONObject("scope")).equals(NativeJson.canonical(scope.identity()))); if (stored.optLong("generation", -1) != scope.generation) return new JSONArray(); JSONArray items = stored.optJSONArray("events"); need(items != null && items.length() <= MAX_EVENTS); for (int i = 0; i < items.length(); i++) { JSONObject item = items.optJSONObject(i); need(item != null && item.length() == 4 && identifier(item.optString("component"), item.optString("method")) && CATEGORIES.contains(item.optString("category"))); Instant.parse(item.optString("at")); } return NativeSupply.array(items); }

    private static boolean identifier(String component, String method) {
        // Component must be MainActivity or "Native" plus 1 to 58 alphanumerics, and method an
        // identifier-like name of up to 61 characters. The class is then loaded without
        // initialising it, and the name must appear among its declared (not inherited) methods.
        // Any lookup failure returns false.
        try { if (component != null && method != null && component.matches("(?:Native[A-Za-z0-9]{1,58}|MainActivity)") && method.matches("[A-Za-z_$][A-Za-z0-9_$]{0,60}")) { for (Method candidate : Class.forName("id.co.cynolin.admin." + component, false, NativeAssistantDiagnostics.class.getClassLoader()).getDeclaredMethods()) if (candidate.getName().equals(method)) return true; } }
        catch (Exception ignored) {}
        return false;
    }

    /**
     * Appends one error event to the scope's log and returns true on success; any validation,
     * scope or storage failure returns false.
     */
    static boolean record(NativeFeatureHost host, String component, String method, String category) {
        if (!identifier(component, method) || category == null || !CATEGORIES.contains(category)) return false;
        try { Scope scope = new Scope(host);
            // Under the site lease, this keeps the newest MAX_EVENTS-1 events plus the new one:
            // with 20 stored, indexes 1 to 19 are kept, so the log holds 20. The four written keys
            // are exactly the ones events() requires. A log that fails validation throws before
            // the write, and nothing is stored.
            synchronized (NativeSiteDataLifecycle.lease(scope.store, scope.site)) { scope.check(); JSONArray previous = events(scope), kept = new JSONArray(); for (int i = Math.max(0, previous.length() - (MAX_EVENTS - 1)); i < previous.length(); i++) kept.put(previous.optJSONObject(i)); kept.put(obj("component", component, "method", method, "category", category, "at", Instant.now().toString())); NativeAccountSecure.write(scope.store.context(), scope.key(), obj("schema", 1, "scope", scope.identity(), "generation", scope.generation, "events", kept)); scope.check(); } return true; }
        catch (Exception ignored) { return false; }
    }

    /**
     * Builds the report skeleton before resolving the scope, so even a failed scope returns a
     * report with the same top-level shape.
     */
    static JSONObject collect(NativeFeatureHost host, String requestedRoute) {
        JSONObject report = obj("schema", 1, "site", host == null ? "" : host.site(), "date", NativeRules.today(), "source", "Pemeriksaan lokal pada perangkat", "scopeBound", false, "checks", new JSONArray(), "findings", new JSONArray(), "events", new JSONArray(), "limits", obj("maxRowsPerScan", MAX_ROWS, "maxTextBytesPerScan", MAX_BYTES, "maxPhotoReferences", MAX_PHOTOS, "maxRecordedEvents", MAX_EVENTS), "notChecked", new JSONArray().put("Kondisi server, jaringan, website dan Wallboard").put("Kamera/perangkat keras, seluruh navigasi, serta semua kemungkinan bug").put("Isian layar yang belum disimpan, arsip riwayat, foto cache dan lokasi lain"));
        // Under the site lease, the snapshot callback runs storage, site_reset and profile first;
        // without a usable profile, the three scans are marked not_checked. records and queues
        // each have their own try, so one failing does not stop the other. Events are read outside
        // the snapshot, and the final scope.check also compares the profile hash recorded by
        // profile().
        try { Scope scope = new Scope(host); synchronized (NativeSiteDataLifecycle.lease(scope.store, scope.site)) { scope.check(); put(report, "scopeBound", true); put(report, "route", scope.route(requestedRoute == null ? "menu" : requestedRoute)); put(report, "resetGeneration", scope.generation); NativeLargeText.snapshot(scope.store.getReadableDatabase(), () -> { try { try (Cursor version = scope.store.getReadableDatabase().rawQuery("PRAGMA user_version", null)) { need(version.moveToFirst()); check(report.optJSONArray("checks"), "storage", "checked", obj("readable", true, "schemaVersion", version.getInt(0))); } check(report.optJSONArray("checks"), "site_reset", "checked", obj("generation", scope.generation, "siteActive", NativeSites.newWorkAllowed(scope.store, scope.site))); NativeAccountPolicy.Identity account = profile(scope, report); if (account == null) { check(report.optJSONArray("checks"), "local_records", "not_checked", obj()); check(report.optJSONArray("checks"), "queues", "not_checked", obj()); check(report.optJSONArray("checks"), "photos", "not_checked", obj()); return null; } try { records(scope, report); } catch (Exception e) { check(report.optJSONArray("checks"), "local_records", "not_checked", obj()); finding(report, scope, "LOCAL_RECORDS_UNREADABLE", "error", "Sebagian sumber lokal belum dapat dibaca. Catatan tidak diubah atau dihapus oleh pemeriksaan ini.", obj(), "records"); } try { queues(scope, report); } catch (Exception e) { check(report.optJSONArray("checks"), "queues", "not_checked", obj()); finding(report, scope, "QUEUES_UNREADABLE", "error", "Antrean lokal belum dapat diperiksa. Pertahankan data aplikasi dan periksa sumber pengiriman.", obj(), "office:home"); } return null; } catch (Exception e) { throw new IllegalStateException(e); } }); try { JSONArray events = events(scope); put(report, "events", events); check(report.optJSONArray("checks"), "recorded_errors", "checked", obj("events", events.length())); if (events.length() > 0) finding(report, scope, "RECORDED_APP_ERRORS", "warning", "Ada kejadian aplikasi yang sempat dicatat. Catatan hanya memuat bagian aplikasi dan kategori; penyebabnya belum otomatis terbukti.", obj("events", events.length()), "status"); } catch (Exception e) { check(report.optJSONArray("checks"), "recorded_errors", "not_checked", obj()); finding(report, scope, "ERROR_LOG_UNREADABLE", "warning", "Catatan kejadian aplikasi belum dapat dibaca. Data akun dan pekerjaan tidak dihapus.", obj(), "status"); } scope.check(); } }
        catch (Exception e) { put(report, "scopeBound", false); put(report, "checks", new JSONArray().put(obj("code", "scope", "state", "not_checked", "counts", obj()))); put(report, "findings", new JSONArray().put(obj("code", "SCOPE_UNAVAILABLE", "severity", "warning", "message", "Akun, lokasi, izin, atau penyimpanan belum dapat dipastikan. Buka kembali ruang kerja sebelum memeriksa.", "evidence", obj(), "route", "menu"))); put(report, "events", new JSONArray()); report.remove("resetGeneration"); }
        // Only warning or error findings set hasProblems; info findings such as UNFINISHED_DRAFTS
        // or QUEUE_PENDING leave it false.
        boolean problems = false; JSONArray findings = report.optJSONArray("findings"); for (int i = 0; i < findings.length(); i++) if (Set.of("warning", "error").contains(findings.optJSONObject(i).optString("severity"))) problems = true; put(report, "hasProblems", problems); put(report, "claim", "Hasil pemeriksaan lokal terbatas; bukan bukti seluruh APK bebas bug atau data sudah diterima server."); return report;
    }

    /**
     * Turns a report into chat text. Without a schema-1 report it returns a retry hint, and
     * otherwise it never reads the checks, only the finding messages.
     */
    static String answer(JSONObject report) {
        if (report == null || report.optInt("schema") != 1) return "Pemeriksaan lokal belum tersedia. Buka lokasi kerja lalu coba kembali.";
        StringBuilder text = new StringBuilder("Saya memeriksa catatan lokal pada lokasi yang sedang dipilih. ");
        JSONArray findings = report.optJSONArray("findings");
        // Shows at most five finding messages in report order; with 7 findings, five bullets
        // appear, followed by one line pointing to the details.
        if (findings == null || findings.length() == 0) text.append("Belum ada masalah yang terdeteksi dalam bagian yang diperiksa."); else { for (int i = 0; i < Math.min(5, findings.length()); i++) text.append("\n• ").append(findings.optJSONObject(i).optString("message")); if (findings.length() > 5) text.append("\nAda temuan lain pada rincian pemeriksaan."); }
        // The limitation notice is always appended, whether or not anything was found.
        text.append("\n\nIni pemeriksaan terbatas pada perangkat. Server, jaringan, kamera, website, Wallboard, dan semua kemungkinan bug belum diperiksa; tidak ada data yang dikirim atau diperbaiki otomatis.");
        return text.toString();
    }
}
