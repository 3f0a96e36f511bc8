/*
 * Removes every locally stored row that belongs to one site, in a fixed set of tables, after a
 * preview step that the caller must confirm. inspect reads a snapshot inside a read transaction
 * and returns per-table counts, blockers and a fingerprint hash. clear rebuilds the same snapshot
 * under the same per-site lock and requires the fingerprint to match, the preview to have no
 * blockers and the authority to be unchanged. It then deletes the rows and writes a marker row
 * with the next generation number. generation and requireGeneration let other code detect a clear
 * that happened between its check and its write, and the static LEASES map is the lock state
 * shared by every entry point.
 */
package id.co.cynolin.admin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/// Account-scoped clearing of one site's local data, serialized per database
/// and site. The snapshot, the row removal and the reset marker share one
/// SQLite transaction; the prepared journal is finished afterwards and
/// retried from the committed markers by recoverCommitted.
final class NativeSiteDataLifecycle {
    /**
     * Marker table with one row per site (site is the primary key), overwritten on each clear of
     * that site.
     */
    private static final String MARKERS = "native_site_data_resets";
    /**
     * Byte budget for a whole snapshot, summed over every cell of every selected table; it is also
     * passed as the upper bound when a single text cell is read.
     */
    private static final long MAX_BYTES = 64L * 1024L * 1024L;
    /**
     * One monitor object per database path and site, so inspect, clear and recovery for the same
     * site never overlap; computeIfAbsent makes concurrent callers get the same object, and
     * entries are kept for the life of the process.
     */
    private static final Map<String, Object> LEASES =
        new ConcurrentHashMap<>();

    private NativeSiteDataLifecycle() {}

    private static JSONObject obj(Object... values) {
        return NativeSupply.obj(values);
    }

    private static void put(JSONObject object, String key, Object value) {
        NativeJson.put(object, key, value);
    }

    /**
     * Failures surface as IllegalStateException with a user-facing message; preview relies on this
     * to turn an authority failure message into a blocker instead of an error.
     */
    private static void need(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }

    /**
     * Accepts the active account only when storage is account-scoped, the id passes the account id
     * check, and this store's files directory is canonically the same as that account's own
     * context directory, so a store opened under a different account is refused.
     */
    private static String account(NativeStore store) throws Exception {
        Context context = store.context();
        String id = NativeAccountStorage.activeAccountId(context);
        need(NativeAccountStorage.scoped(context)
            && NativeAccountStorage.accountId(id)
            && context.getFilesDir().getCanonicalFile().equals(
                NativeAccountStorage.contextFor(context, id)
                    .getFilesDir().getCanonicalFile()),
            "Ruang akun berubah. Buka kembali aplikasi sebelum mengosongkan lokasi.");
        return id;
    }

    /**
     * A site must be non-blank, at most 80 characters and free of control characters; (?s) lets
     * the pattern span newlines, so a newline anywhere fails, which keeps the newline separator in
     * lease keys unambiguous.
     */
    private static void site(String value) {
        need(value != null && !value.isBlank() && value.length() <= 80
            && !value.matches("(?s).*[\\p{Cntrl}].*"),
            "Pilih lokasi yang benar.");
    }

    /**
     * The key is the absolute database file path, a newline, then the site, for example the path
     * of the store's database followed by "\nNorth"; two stores on the same file therefore share
     * the same lock.
     */
    static Object lease(NativeStore store, String site) {
        site(site);
        String key = store.context()
            .getDatabasePath(store.getDatabaseName()).getAbsolutePath()
            + "\n" + site;
        return LEASES.computeIfAbsent(key, ignored -> new Object());
    }

    /**
     * Reports whether a user table of that name exists; readers use it so that a database that has
     * never been cleared is not an error.
     */
    private static boolean table(SQLiteDatabase database, String name) {
        try (Cursor row = database.rawQuery(
            "SELECT 1 FROM sqlite_master WHERE type='table' AND name=?",
            new String[] {name})) {
            return row.moveToFirst();
        }
    }

    /**
     * Returns 0 when the marker table or the site's row is missing, so the first clear of a site
     * records generation 1.
     */
    static long generation(NativeStore store, String site) {
        site(site);
        SQLiteDatabase database = store.getReadableDatabase();
        if (!table(database, MARKERS)) return 0L;
        try (Cursor row = database.rawQuery(
            "SELECT generation FROM native_site_data_resets WHERE site=?",
            new String[] {site})) {
            return row.moveToFirst() ? row.getLong(0) : 0L;
        }
    }

    /**
     * Callers read the generation before a long operation and call this before applying its
     * result; any clear in between has raised the number and makes this throw.
     */
    static void requireGeneration(
        NativeStore store, String site, long expected
    ) {
        need(generation(store, site) == expected,
            "Data lokasi telah dikosongkan sejak pemeriksaan dimulai. "
                + "Buka kembali halaman; sumber lama tidak diterapkan.");
    }

    /**
     * Created lazily inside the clear transaction, so a rolled-back clear also rolls back the
     * table creation; IF NOT EXISTS makes later clears a no-op here.
     */
    private static void createMarkers(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS "
            + "native_site_data_resets(site TEXT PRIMARY KEY,"
            + "account_id TEXT NOT NULL,journal_id TEXT NOT NULL,"
            + "fingerprint TEXT NOT NULL,committed_at TEXT NOT NULL,"
            + "generation INTEGER NOT NULL)");
    }

    /// The stored verified profile must still be usable and belong to the
    /// active account; only managers, or Admin/PIC registered for the site,
    /// may clear it.
    private static NativeAccountPolicy.Identity authority(
        NativeStore store, String site
    ) throws Exception {
        String account = account(store);
        Context base = NativeAccountStorage.base(store.context());
        JSONObject profile = NativeAccountSecure.read(
            base, "verified-profile");
        // The cached profile is accepted only with schema 1, an origin equal to the configured
        // service origin, and a checkedAt time that cacheUsable still accepts at the current
        // clock.
        need(profile != null && profile.optInt("schema") == 1
            && profile.optString("origin").equals(
                NativeAccountStorage.serviceOrigin(base))
            && NativeAccountPolicy.cacheUsable(
                profile.optLong("checkedAt"), System.currentTimeMillis()),
            "Profil akun perlu diperiksa kembali sebelum mengosongkan lokasi.");
        NativeAccountPolicy.Identity identity =
            NativeAccountPolicy.inspect(
                profile.optJSONObject("account"),
                profile.optJSONObject("actor"),
                profile.optJSONObject("envelope"));
        // Managers pass for any site; everyone else needs a job desk of exactly "admin" or "pic"
        // and the site in their registered site list, and the profile's account must be the active
        // one.
        need(identity.authorized() && identity.accountId().equals(account)
            && (identity.manager()
                || java.util.Set.of("admin", "pic")
                    .contains(identity.jobDesk()))
            && (identity.manager() || identity.sites().contains(site)),
            "Hanya pengelola, Admin, atau PIC terdaftar untuk lokasi ini "
                + "yang boleh mengosongkan data.");
        return identity;
    }

    /// Per-table site selectors; dependent tables come before their parents.
    private static LinkedHashMap<String, String> selections() {
        // Insertion order matters because both the snapshot and the delete loop iterate it: child
        // selectors find rows through subqueries on the parent table, so deleting a parent first
        // would leave its children unmatched and kept. Every selector has exactly one placeholder,
        // bound to the site.
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        result.put("history",
            "record_id IN (SELECT id FROM records WHERE site=?)");
        result.put("working_copies",
            "record_id IN (SELECT id FROM records WHERE site=?)");
        result.put("records", "site=?");
        result.put("geo_routes",
            "map_id IN (SELECT id FROM geo_maps WHERE site=?)");
        result.put("geo_maps", "site=?");
        result.put("planning_history",
            "record_id IN (SELECT id FROM planning_records WHERE site=?)");
        result.put("planning_working",
            "record_id IN (SELECT id FROM planning_records WHERE site=?)");
        result.put("planning_baselines", "site=?");
        result.put("planning_quarries", "site=?");
        result.put("planning_records", "site=?");
        result.put("field_history",
            "id IN (SELECT id FROM field_records WHERE site=?)");
        result.put("field_work",
            "id IN (SELECT id FROM field_records WHERE site=?)");
        result.put("field_packets", "site=?");
        result.put("field_records", "site=?");
        result.put("attendance_history",
            "id IN (SELECT id FROM attendance_records WHERE site=?)");
        result.put("attendance_records", "site=?");
        result.put("attendance_outbox", "site=?");
        result.put("attendance_roster_refs", "site=?");
        result.put("supply_history",
            "record_id IN (SELECT id FROM supply_records WHERE site=?)");
        result.put("supply_working", "site=?");
        result.put("supply_records", "site=?");
        result.put("backup_restore_marks",
            "queue_id IN (SELECT id FROM office_queue WHERE site=?)");
        result.put("office_queue", "site=?");
        result.put("office_request_outbox", "site=?");
        result.put("office_exchange", "site=?");
        result.put("native_reconciliation_data",
            "id IN (SELECT id FROM native_reconciliation WHERE site=?)");
        result.put("native_reconciliation", "site=?");
        result.put("own_cloud_receipts",
            "scope_id IN (SELECT id FROM own_cloud_scopes WHERE site=?)");
        result.put("own_cloud_sources",
            "scope_id IN (SELECT id FROM own_cloud_scopes WHERE site=?)");
        result.put("own_cloud_scopes", "site=?");
        return result;
    }

    private static JSONArray readRows(
        SQLiteDatabase database,
        String table,
        String where,
        String site,
        Snapshot snapshot
    ) throws Exception {
        // Column names are read from the table itself and spliced into SQL, so each must be a
        // plain identifier or the read aborts.
        List<String> names = new ArrayList<>();
        try (Cursor info = database.rawQuery(
            "PRAGMA table_info(\"" + table + "\")", null)) {
            while (info.moveToNext()) {
                String name = info.getString(1);
                need(name.matches("[A-Za-z_][A-Za-z0-9_]*"),
                    "Kolom data lokasi belum dikenal.");
                names.add(name);
            }
        }
        // For columns id and site this builds SELECT rowid,typeof("id"),length(CAST("id" AS
        // BLOB)),typeof("site"),length(...) FROM ..., so in the cursor column k has its type at
        // index 1+2k and its byte length at 2+2k.
        StringBuilder query = new StringBuilder("SELECT rowid");
        for (String name : names) query.append(",typeof(\""
            + name + "\"),length(CAST(\"" + name + "\" AS BLOB))");
        query.append(" FROM \"").append(table)
            .append("\" WHERE ").append(where).append(" ORDER BY rowid");
        JSONArray rows = new JSONArray();
        try (Cursor cursor = database.rawQuery(
            query.toString(), new String[] {site})) {
            while (cursor.moveToNext()) {
                // The row counter lives on the shared Snapshot, so the 100,000 cap applies to all
                // selected tables together, not to each one.
                snapshot.rows += 1L;
                need(snapshot.rows <= 100_000L,
                    "Data lokasi terlalu besar untuk dikosongkan sekaligus "
                        + "dengan aman.");
                JSONObject row = new JSONObject();
                int field = 0;
                for (String name : names) {
                    String type = cursor.getString(1 + field * 2);
                    long length = cursor.getLong(2 + field * 2);
                    field += 1;
                    // Bytes are added from the SQL length before the value is fetched, so an
                    // oversized snapshot stops before the large cell is loaded.
                    snapshot.bytes += length;
                    need(snapshot.bytes <= MAX_BYTES,
                        "Salinan otomatis lokasi melebihi batas aman "
                            + "64 MiB. Data belum diubah.");
                    // Only the null, text, integer and real storage types are handled; any other
                    // type aborts the snapshot before anything is deleted.
                    if (type.equals("null")) put(row, name, JSONObject.NULL);
                    else if (type.equals("text"))
                        put(row, name,
                            NativeLargeText.readUtf8Cell(database,
                                table, name, cursor.getLong(0), length,
                                (int) MAX_BYTES));
                    else if (type.equals("integer") || type.equals("real")) {
                        // Numbers are fetched one cell at a time by rowid, so a table with many
                        // numeric columns costs one query per cell; a missing row means it changed
                        // during the read.
                        try (Cursor number = database.rawQuery(
                            "SELECT \"" + name + "\" FROM \"" + table
                                + "\" WHERE rowid=?", new String[] {
                                String.valueOf(cursor.getLong(0))})) {
                            need(number.moveToFirst(),
                                "Data berubah saat salinan dibaca.");
                            put(row, name, type.equals("integer")
                                ? Long.valueOf(number.getLong(0))
                                : Double.valueOf(number.getDouble(0)));
                        }
                    } else throw new IllegalStateException(
                        "Jenis data lokasi belum didukung; data belum diubah.");
                }
                // A row also counts as a draft when it has a status column equal to "draft", in
                // addition to the whole-table draft counts in snapshot.
                if (row.optString("status").equals("draft"))
                    snapshot.drafts += 1L;
                rows.put(row);
            }
        }
        return rows;
    }

    /**
     * Collects every non-blank string stored under a site, sourceSite or targetSite key at any
     * depth. For example, {"items":[{"targetSite":"B"}]} adds B at depth 2; nesting beyond depth
     * 30 throws instead of recursing further.
     */
    private static void references(
        Object value, Set<String> sites, int depth
    ) {
        need(depth <= 30, "Rincian antrean terlalu dalam untuk diperiksa.");
        if (value instanceof JSONObject object) {
            Iterator<String> names = object.keys();
            while (names.hasNext()) {
                String name = names.next();
                Object child = object.opt(name);
                if (java.util.Set.of("site", "sourceSite", "targetSite")
                    .contains(name) && child instanceof String text
                    && !text.isBlank()) sites.add(text);
                references(child, sites, depth + 1);
            }
        } else if (value instanceof JSONArray array) {
            for (int index = 0; index < array.length(); index++)
                references(array.opt(index), sites, depth + 1);
        }
    }

    private static Snapshot snapshot(NativeStore store, String site)
        throws Exception {
        SQLiteDatabase database = store.getReadableDatabase();
        // All non-internal table names are gathered and passed to the export policy before any
        // rows are read.
        TreeSet<String> names = new TreeSet<>();
        try (Cursor tables = database.rawQuery(
            "SELECT name FROM sqlite_master WHERE type='table' "
                + "AND name NOT LIKE 'sqlite_%'", null)) {
            while (tables.moveToNext()) names.add(tables.getString(0));
        }
        NativeDataExportPolicy.desktopTables(names);
        Snapshot snapshot = new Snapshot();
        // Each selection is read into tables and counts under its table name; these snapshot maps
        // feed both the fingerprint and the clear journal.
        for (Map.Entry<String, String> selection : selections().entrySet()) {
            JSONArray rows = readRows(database, selection.getKey(),
                selection.getValue(), site, snapshot);
            put(snapshot.tables, selection.getKey(), rows);
            put(snapshot.counts, selection.getKey(), rows.length());
            // Every row in planning_working, supply_working, working_copies and field_work counts
            // as a draft, on top of rows whose status is draft.
            if (selection.getKey().endsWith("working")
                || selection.getKey().equals("working_copies")
                || selection.getKey().equals("field_work"))
                snapshot.drafts += rows.length();
            if (java.util.Set.of("office_queue", "office_request_outbox",
                "attendance_outbox").contains(selection.getKey()))
                snapshot.queues += rows.length();
        }
        // Supply records owned by another site but targeting this site are listed only; the
        // selectors match site=?, so these rows are kept and reported as retained external
        // references.
        try (Cursor external = database.rawQuery(
            "SELECT id,site,target_site,kind FROM supply_records "
                + "WHERE site<>? AND target_site=? ORDER BY id",
            new String[] {site, site})) {
            while (external.moveToNext())
                snapshot.external.put(obj("table", "supply_records",
                    "id", external.getString(0), "sourceSite",
                    external.getString(1), "targetSite",
                    external.getString(2), "kind", external.getString(3)));
        }
        // Other sites' queue rows are read with a throwaway Snapshot so they do not count toward
        // this site's row, byte or draft totals, then this site's already captured rows are
        // appended for the same checks.
        for (String table : List.of("office_queue",
            "office_request_outbox", "attendance_outbox")) {
            JSONArray rows = readRows(database, table, "site<>?", site,
                new Snapshot());
            JSONArray scoped = snapshot.tables.optJSONArray(table);
            for (int index = 0; index < scoped.length(); index++)
                rows.put(scoped.optJSONObject(index));
            for (int index = 0; index < rows.length(); index++) {
                JSONObject row = rows.optJSONObject(index);
                try {
                    // The row's data column is parsed as JSON; if parsing fails, only this site's
                    // rows become a blocker, while another site's unreadable row is ignored.
                    JSONObject data = new JSONObject(
                        row.optString("data"));
                    Set<String> refs = new TreeSet<>();
                    references(data, refs, 0);
                    // The state inside data wins; the row's own state column is used only when
                    // data has none.
                    String state = data.optString("state",
                        row.optString("state"));
                    boolean terminal = java.util.Set.of(
                        "received", "acknowledged", "superseded",
                        "cancelled", "resolved", "failed", "error")
                        .contains(state);
                    // An own-site row blocks when its data names any other site, or when it is not
                    // in a terminal state and has attempts above zero or an in-flight state; for
                    // example, state "pending" with attempts 2 blocks.
                    if (row.optString("site").equals(site)) {
                        boolean businessRefs = refs.stream()
                            .anyMatch(other -> !other.equals(site));
                        boolean active = !terminal
                            && (data.optInt("attempts") > 0
                                || java.util.Set.of("sending",
                                    "uploading", "processing",
                                    "submitting").contains(state));
                        if (businessRefs || active) snapshot.blockers.put(
                            "Antrean " + row.optString("id")
                                + " sedang berjalan atau melibatkan lokasi "
                                + "lain. Selesaikan pemeriksaan antrean "
                                + "sebelum mengosongkan lokasi.");
                    } else if (!terminal && refs.contains(site))
                        snapshot.blockers.put("Antrean lokasi lain masih "
                            + "merujuk lokasi ini. Antrean tersebut "
                            + "dipertahankan; pemeriksaan diperlukan "
                            + "sebelum mengosongkan lokasi.");
                } catch (Exception e) {
                    if (row.optString("site").equals(site))
                        snapshot.blockers.put("Ada antrean lokasi yang "
                            + "belum dapat dibaca; data belum dapat "
                            + "dikosongkan dengan aman.");
                }
            }
        }
        return snapshot;
    }

    /**
     * Missing table names count as 0, so a label can list tables that were not selected.
     */
    private static long count(Snapshot snapshot, String... names) {
        long total = 0L;
        for (String name : names)
            total += snapshot.counts.optLong(name);
        return total;
    }

    private static JSONObject preview(
        NativeStore store, String site, Snapshot snapshot
    ) throws Exception {
        // The account is rechecked here and throws, while authority failures below are kept as
        // blocker messages so the preview can still be returned with canClear false.
        String account = account(store);
        JSONObject cache = NativeSiteCacheReset.inspect(store, site);
        JSONArray blockers = NativeJson.copy(
            obj("items", snapshot.blockers)).optJSONArray("items");
        String authorityHash = "";
        try {
            NativeAccountPolicy.Identity identity =
                authority(store, site);
            // The authority hash covers account, job desk, manager flag and site list; it stays
            // empty when authority fails.
            authorityHash = NativeOffice.hash(obj(
                "account", identity.accountId(),
                "job", identity.jobDesk(),
                "manager", identity.manager(),
                "sites", new JSONArray(identity.sites())));
        } catch (Exception e) {
            blockers.put(e.getMessage());
        }
        // Label groups are for display only; field tables are counted under the planning label,
        // and drafts and queue use the snapshot counters.
        JSONArray labels = new JSONArray();
        labels.put(obj("key", "maps", "label", "Peta dan jalur",
            "count", count(snapshot, "geo_maps", "geo_routes",
                "planning_quarries")));
        labels.put(obj("key", "planning", "label", "Rencana dan progres",
            "count", count(snapshot, "planning_records",
                "planning_history", "planning_working",
                "planning_baselines", "field_records",
                "field_history", "field_work", "field_packets")));
        labels.put(obj("key", "records", "label",
            "Unit, BBM, barang dan catatan", "count", count(snapshot,
                "records", "history", "working_copies")));
        labels.put(obj("key", "attendance", "label", "Absensi dan jadwal",
            "count", count(snapshot, "attendance_records",
                "attendance_history", "attendance_roster_refs")));
        labels.put(obj("key", "supply", "label",
            "Permintaan dan DO milik lokasi", "count", count(snapshot,
                "supply_records", "supply_history", "supply_working")));
        labels.put(obj("key", "drafts", "label",
            "Draf dan perubahan sementara", "count", snapshot.drafts));
        labels.put(obj("key", "queue", "label", "Antrean pengiriman",
            "count", snapshot.queues));
        JSONObject body = obj("schema", 1, "site", site,
            "accountId", account, "counts", snapshot.counts,
            "countLabels", labels, "totalRows", snapshot.rows,
            "draftCount", snapshot.drafts, "queueCount", snapshot.queues,
            "retainedExternalRefs", snapshot.external,
            "blockers", blockers, "cache", cache,
            "canClear", blockers.length() == 0,
            "generation", generation(store, site));
        // The fingerprint hashes every snapshotted row value, the external references, the cache
        // inspection, the generation, the authority hash and the blockers, so a change to any of
        // them gives clear a different value and it refuses.
        put(body, "fingerprint", NativeOffice.hash(obj(
            "accountId", account, "site", site,
            "tables", snapshot.tables,
            "retainedExternalRefs", snapshot.external,
            "cache", cache, "generation", generation(store, site),
            "authority", authorityHash,
            "blockers", blockers)));
        return body;
    }

    static JSONObject inspect(NativeStore store, String site)
        throws Exception {
        site(site);
        synchronized (lease(store, site)) {
            account(store);
            SQLiteDatabase database = store.getReadableDatabase();
            // A transaction is only begun and ended here when none is already open on this
            // connection; it is never marked successful, since nothing is written and it only
            // keeps the reads consistent.
            boolean nested = database.inTransaction();
            if (!nested) database.beginTransaction();
            try {
                return preview(store, site, snapshot(store, site));
            } finally {
                if (!nested) database.endTransaction();
            }
        }
    }

    static JSONObject clear(
        NativeStore store,
        String site,
        String expectedFingerprint,
        String expectedJobDesk,
        boolean expectedManager
    ) throws Exception {
        site(site);
        // Earlier committed clears are finished before taking this site's lock; recovery takes
        // each site's lease itself.
        recoverCommitted(store);
        synchronized (lease(store, site)) {
            NativeAccountPolicy.Identity identity =
                authority(store, site);
            // The caller's job desk and manager flag must equal the stored profile's, so a locally
            // chosen job desk cannot grant the right to delete.
            need(identity.jobDesk().equals(expectedJobDesk)
                && identity.manager() == expectedManager,
                "Izin terdaftar berubah. Pilihan jobdesk lapangan tidak "
                    + "memberi izin menghapus data.");
            SQLiteDatabase database = store.getWritableDatabase();
            // The deletions must commit in their own transaction; running inside another open
            // transaction would tie the commit to unrelated work.
            need(!database.inTransaction(),
                "Tunggu penyimpanan lain selesai sebelum mengosongkan lokasi.");
            database.beginTransaction();
            NativeSiteCacheReset.Prepared prepared = null;
            boolean recoveryPending = true;
            Snapshot snapshot;
            long generation;
            try {
                snapshot = snapshot(store, site);
                // The preview is rebuilt inside the write transaction, so the fingerprint is
                // compared against exactly the rows that are about to be deleted.
                JSONObject current = preview(store, site, snapshot);
                need(expectedFingerprint != null
                    && expectedFingerprint.equals(
                        current.optString("fingerprint")),
                    "Data berubah sejak pratinjau dibuka. "
                        + "Buka kembali daftar yang akan dikosongkan.");
                need(current.optBoolean("canClear"),
                    "Masih ada hal yang harus diperiksa sebelum "
                        + "mengosongkan lokasi.");
                // Identity is compared as a value, so any change in account, job desk, manager
                // flag or site list since the lock was taken rolls back.
                need(authority(store, site).equals(identity),
                    "Akun atau izin berubah selama pemeriksaan. "
                        + "Data belum diubah.");
                // Once prepare has returned, any later failure inside this block calls abort on
                // the prepared journal before the exception propagates.
                prepared = NativeSiteCacheReset.prepare(store, site,
                    obj("schema", 1, "site", site,
                        "accountId", identity.accountId(),
                        "tables", snapshot.tables,
                        "counts", snapshot.counts,
                        "fingerprint", expectedFingerprint));
                // The new generation is the stored value plus one, for example 0 to 1 on a site's
                // first clear.
                generation = generation(store, site) + 1L;
                createMarkers(database);
                for (Map.Entry<String, String> selection
                    : selections().entrySet()) {
                    database.delete(selection.getKey(),
                        selection.getValue(), new String[] {site});
                }
                // The marker commits together with the deletions.
                ContentValues marker = new ContentValues();
                marker.put("site", site);
                marker.put("account_id", identity.accountId());
                marker.put("journal_id", prepared.id());
                marker.put("fingerprint", expectedFingerprint);
                marker.put("committed_at", Instant.now().toString());
                marker.put("generation", generation);
                // CONFLICT_REPLACE overwrites the site's earlier marker, so the table always holds
                // the latest clear per site.
                database.insertWithOnConflict(MARKERS, null, marker,
                    SQLiteDatabase.CONFLICT_REPLACE);
                // Authority is checked once more after the writes; a failure here throws before
                // the transaction is marked successful, so nothing is kept.
                need(authority(store, site).equals(identity),
                    "Akun berubah sebelum perubahan disimpan. "
                        + "Seluruh perubahan dibatalkan.");
                database.setTransactionSuccessful();
            } catch (Exception error) {
                if (prepared != null) NativeSiteCacheReset.abort(prepared);
                throw error;
            } finally {
                // endTransaction commits only if setTransactionSuccessful was reached; otherwise
                // the deletions, the marker and the table creation are all rolled back.
                database.endTransaction();
            }
            JSONArray warnings = new JSONArray();
            JSONObject cache;
            // The rows are already committed at this point, so a failure while finishing is
            // returned as a warning with recoveryPending true and the prepared summary as the
            // cache result, not thrown.
            try {
                cache = NativeSiteCacheReset.finishCommitted(
                    store, prepared);
                recoveryPending = false;
            } catch (Exception e) {
                cache = prepared.summary();
                warnings.put("Data lokasi sudah dikosongkan. Penyelesaian "
                    + "arsip otomatis akan dilanjutkan saat aplikasi "
                    + "dibuka kembali.");
            }
            // serverChanged is always false; the result reports the snapshot totals that were
            // removed.
            return obj("status", "cleared", "site", site,
                "accountId", identity.accountId(),
                "removedRows", snapshot.rows,
                "counts", snapshot.counts,
                "journalId", prepared.id(),
                "generation", generation,
                "retainedExternalRefs", snapshot.external,
                "cache", cache, "warnings", warnings,
                "recoveryPending", recoveryPending,
                "serverChanged", false);
        }
    }

    /**
     * Unlike account(), an unscoped or invalid account makes this return quietly, so clear can
     * call it before any checks.
     */
    static void recoverCommitted(NativeStore store) throws Exception {
        Context context = store.context();
        String account = NativeAccountStorage.activeAccountId(context);
        if (!NativeAccountStorage.scoped(context)
            || !NativeAccountStorage.accountId(account)) return;
        SQLiteDatabase database = store.getReadableDatabase();
        if (!table(database, MARKERS)) return;
        // Markers are collected and the cursor closed before any site lock is taken or finishing
        // work runs.
        List<String[]> pending = new ArrayList<>();
        try (Cursor markers = database.rawQuery(
            "SELECT site,journal_id FROM native_site_data_resets "
                + "WHERE account_id=? ORDER BY site",
            new String[] {account})) {
            while (markers.moveToNext())
                pending.add(new String[] {markers.getString(0),
                    markers.getString(1)});
        }
        for (String[] row : pending) {
            // Each journal is finished under its own site's lease, so it cannot run alongside an
            // inspect or clear of that site.
            synchronized (lease(store, row[0])) {
                NativeSiteCacheReset.finishCommitted(store, row[1]);
            }
        }
    }

    /**
     * Holds one snapshot's data: tables holds row arrays keyed by table name, counts holds row
     * counts per table, and the long fields are totals shared across all tables read into it.
     */
    private static final class Snapshot {
        final JSONObject tables = new JSONObject();
        final JSONObject counts = new JSONObject();
        final JSONArray blockers = new JSONArray();
        final JSONArray external = new JSONArray();
        long rows;
        long bytes;
        long drafts;
        long queues;
    }
}
