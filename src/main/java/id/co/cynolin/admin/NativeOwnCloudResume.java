/*
 * Keeps a hash-sealed device copy of a worker's own report history, read from the server, and
 * answers later questions against that copy. download pages through the server manifest and
 * fetches each receipt's packet. It checks every piece against hashes and against the current
 * account, project, site and mode, then returns a Plan. apply writes that Plan into the records
 * table and the three archive tables. validateBackup re-proves the whole archive before lineage,
 * basis, versionFloor, acceptedSources and verifyStoredBaseline rely on it. lockAccount and the
 * static LOCKED set block stored scopes until verifyStoredBaseline or a fresh apply confirms them
 * with the server.
 */
package id.co.cynolin.admin;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only holder; the private constructor prevents instances. Persistent state lives in the
 * three archive tables named below, and in-process state lives in the LOCKED set.
 */
final class NativeOwnCloudResume {
    private NativeOwnCloudResume() {
    }

    /**
     * Archive tables created by create(): one row per scope, one per accepted receipt with its
     * packet, and one per active source row. Receipt and source row ids come from childId, so the
     * scope id is part of every child key.
     */
    static final String SCOPES = "own_cloud_scopes";
    static final String RECEIPTS = "own_cloud_receipts";
    static final String SOURCES = "own_cloud_sources";
    static final String PATH = "/api/work/own-resume";
    /**
     * Shared cap on rows listed by ids(), on first-page lineages and sources, on collected
     * receipts and on each record's history length. ids() throws on a 10,001st row rather than
     * truncating.
     */
    static final int MAX_ROWS = 10_000;
    /**
     * Limit for one stored JSON document: 20 MiB = 20,971,520 bytes. document() checks it against
     * the UTF-8 byte length, not the character count.
     */
    static final int MAX_DOCUMENT = 20 * 1024 * 1024;
    /**
     * Cumulative cap for one download or baseline check: 64 MiB = 67,108,864 bytes, summed from
     * the UTF-8 length of each response's toString(). download holds manifest pages alone to a
     * stricter 16 MiB.
     */
    static final int MAX_DOWNLOAD = 64 * 1024 * 1024;
    /**
     * Holds lockKey values for scopes whose archive must be rechecked with the server. lockAccount
     * adds entries, and retained() refuses a scope while its key is present. apply and
     * verifyStoredBaseline remove an entry only when the authority revision has not moved since
     * they started. The synchronized wrapper makes single add, remove and contains calls atomic.
     */
    private static final Set<String> LOCKED = Collections.synchronizedSet(new HashSet<>());

    private static JSONObject jsonOf(Object... pairs) {
        return NativeSupply.obj(pairs);
    }

    /**
     * Turns a false condition into IllegalArgumentException carrying the user-facing message. Most
     * rejections here therefore surface as IllegalArgumentException. The Instant.parse checks are
     * the exception and throw DateTimeParseException instead.
     */
    private static void need(boolean condition, String reason) {
        if (!condition) throw new IllegalArgumentException(reason);
    }

    /**
     * Compares JSON values by their NativeJson.canonical strings, because org.json's JSONObject
     * and JSONArray do not override equals for content.
     */
    private static boolean same(Object left, Object right) {
        return NativeJson.canonical(left).equals(NativeJson.canonical(right));
    }

    private static JSONObject copy(JSONObject value) {
        return NativeJson.copy(value);
    }

    /**
     * Wraps any org.json parse failure in IllegalStateException, so a corrupted stored document is
     * rejected with one message.
     */
    private static JSONObject parse(String value) {
        try {
            return new JSONObject(value);
        } catch (Exception e) {
            throw new IllegalStateException("Salinan catatan server belum dapat dibaca.", e);
        }
    }

    /**
     * Key used for source rows everywhere in this class: sourceType and id joined by a colon, so a
     * record with id r1 becomes record:r1. Missing fields become empty strings through optString,
     * so two rows lacking both share the key ":".
     */
    private static String sourceKey(JSONObject row) {
        need(row != null, "Sumber catatan server belum lengkap.");
        return row.optString("sourceType") + ":" + row.optString("id");
    }

    /**
     * Projects a row onto the fields that define its content, dropping history, sourceType and
     * anything else. Stored sourceHash values are hashes of this projection. checkLocal and
     * reviewApplied also compare it, so adding a field here would make existing sourceHash values
     * stop matching.
     */
    private static JSONObject core(JSONObject row) {
        JSONObject output = new JSONObject();
        for (String key : List.of(
                "id", "kind", "site", "status", "revision", "body",
                "updatedAt", "department", "title")) {
            // Keys absent from the row stay absent, so a row without department projects
            // differently from one with an empty department.
            if (row.has(key)) NativeJson.put(output, key, row.opt(key));
        }
        return output;
    }

    /**
     * Creates the three archive tables, each keeping the full JSON in data plus identity columns.
     * validateBackup requires the columns to mirror the JSON, so both must always be written
     * together. There is no IF NOT EXISTS, so execSQL throws if a table already exists.
     */
    static void create(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + SCOPES + "(id TEXT PRIMARY KEY," +
                "origin TEXT NOT NULL,account_id TEXT NOT NULL,actor_id TEXT NOT NULL," +
                "project_id TEXT NOT NULL,site TEXT NOT NULL,is_qa INTEGER NOT NULL," +
                "permission TEXT NOT NULL,state TEXT NOT NULL,data TEXT NOT NULL)");
        db.execSQL("CREATE TABLE " + RECEIPTS + "(id TEXT PRIMARY KEY," +
                "scope_id TEXT NOT NULL,packet_id TEXT NOT NULL,report_date TEXT NOT NULL," +
                "version INTEGER NOT NULL,content_hash TEXT NOT NULL,data TEXT NOT NULL)");
        db.execSQL("CREATE TABLE " + SOURCES + "(id TEXT PRIMARY KEY," +
                "scope_id TEXT NOT NULL,source_key TEXT NOT NULL,data TEXT NOT NULL)");
    }

    /**
     * Reads one data document by id, or returns null when no row has that id. The table name is
     * matched against the three archive tables before it is concatenated into SQL. The first query
     * returns the length in characters, which drives the chunk loop, and in bytes, which must not
     * exceed MAX_DOCUMENT. A zero-length document is rejected.
     */
    private static JSONObject document(SQLiteDatabase db, String table, String id) {
        need(Set.of(SCOPES, RECEIPTS, SOURCES).contains(table), "Jenis salinan server belum didukung.");
        long size;
        try (Cursor cursor = db.rawQuery("SELECT length(data),length(CAST(data AS BLOB)) " +
                "FROM " + table + " WHERE id=?", new String[]{id})) {
            if (!cursor.moveToFirst()) return null;
            size = cursor.getLong(0);
            need(size > 0 && cursor.getLong(1) <= MAX_DOCUMENT,
                    "Salinan server terlalu besar atau belum lengkap.");
        }
        // The stored JSON is read back in chunks of 32768 characters.
        StringBuilder builder = new StringBuilder();
        // SQLite substr is 1-based, so offsets run 1, 32769, 65537 and so on. A 70,000-character
        // document takes three reads, and the last read returns the remaining 4,464 characters.
        for (long offset = 1; offset <= size; offset += 32_768L) {
            try (Cursor cursor = db.rawQuery("SELECT substr(data,?,32768) FROM " + table +
                    " WHERE id=?", new String[]{Long.toString(offset), id})) {
                // If the row disappears between reads, the chunk query finds nothing and the call
                // fails instead of returning a truncated document.
                need(cursor.moveToFirst(), "Salinan berubah saat dibaca.");
                builder.append(cursor.getString(0));
            }
        }
        return parse(builder.toString());
    }

    /**
     * Lists ids from an archive table in ascending order, with an optional WHERE fragment and
     * bound args. An empty filter selects every row, and args may then be null.
     */
    private static List<String> ids(SQLiteDatabase db, String table, String filter, String[] args) {
        need(Set.of(SCOPES, RECEIPTS, SOURCES).contains(table), "Jenis salinan belum didukung.");
        ArrayList<String> output = new ArrayList<>();
        String where = filter.isEmpty() ? "" : " WHERE " + filter;
        try (Cursor cursor = db.rawQuery(
                "SELECT id FROM " + table + where + " ORDER BY id", args)) {
            while (cursor.moveToNext()) {
                need(output.size() < MAX_ROWS, "Jumlah salinan server melewati batas perangkat.");
                output.add(cursor.getString(0));
            }
        }
        return output;
    }

    /**
     * Returns true as soon as any archive table holds a row. Callers use it to skip validation and
     * lookups on devices that have never stored an archive.
     */
    private static boolean cloudPresent(SQLiteDatabase db) {
        for (String table : List.of(SCOPES, RECEIPTS, SOURCES)) {
            try (Cursor cursor = db.rawQuery("SELECT 1 FROM " + table + " LIMIT 1", null)) {
                if (cursor.moveToFirst()) return true;
            }
        }
        return false;
    }

    /**
     * Looks only at the site column, without validation, identity or lock checks. A true result
     * means only that some archive exists for the site, possibly for another account or mode.
     */
    static boolean hasScopeHint(NativeStore store, String site) {
        try (Cursor cursor = store.getReadableDatabase().rawQuery(
                "SELECT 1 FROM " + SCOPES + " WHERE site=? LIMIT 1",
                new String[]{site})) {
            return cursor.moveToFirst();
        }
    }

    /**
     * Derives a scope id from a hash of origin, account, actor, project, site and the QA flag.
     * Permission and localPreview are excluded, so a permission change keeps the same id.
     * substring(7) drops seven characters, the length of the sha256: prefix that hash() requires
     * on stored checksums.
     */
    private static String id(NativeSharedReferences.Scope scope, boolean qa) {
        return NativeOffice.hash(jsonOf(
                "origin", scope.origin(), "accountId", scope.accountId(),
                "actorId", scope.actorId(), "projectId", scope.projectId(),
                "site", scope.site(), "isQA", qa)).substring(7);
    }

    /**
     * Row id for receipt and source archive rows: a hash of the scope id and a suffix. The suffix
     * is the receipt id for receipts and the sourceKey, such as record:r1, for sources; history()
     * depends on that source form.
     */
    private static String childId(String scopeId, String suffix) {
        return NativeOffice.hash(new JSONArray().put(scopeId).put(suffix)).substring(7);
    }

    /**
     * Prefixes the scope id with the store's files-directory path, so LOCKED entries for stores in
     * different directories never match each other.
     */
    private static String lockKey(NativeStore store, String scopeId) {
        return store.context().getFilesDir().getAbsolutePath() + ":" + scopeId;
    }

    /**
     * Marks every archived scope as needing a server recheck; with no archived scopes nothing
     * happens. Keys go into LOCKED first, so the in-memory lock holds even if the database write
     * fails. Then one transaction writes a backup_restore_marks row per scope under
     * own-cloud:<scopeId>, the key retained() and localState() pass to
     * NativeBackup.requiresServerCheck.
     */
    static void lockAccount(NativeStore store) {
        List<String> scopes = ids(store.getReadableDatabase(), SCOPES, "", null);
        if (scopes.isEmpty()) return;
        for (String scopeId : scopes) LOCKED.add(lockKey(store, scopeId));
        try {
            SQLiteDatabase db = store.getWritableDatabase();
            db.beginTransaction();
            try {
                for (String scopeId : scopes) {
                    ContentValues values = new ContentValues();
                    values.put("queue_id", "own-cloud:" + scopeId);
                    values.put("archive_hash", "own-cloud-authority-revoked");
                    db.insertWithOnConflict("backup_restore_marks",
                            null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (RuntimeException locked) {
            try {
                NativeAccountSecure.removeVerifiedForCompartment(store.context());
            } catch (Exception destroy) {
                throw new IllegalStateException(
                        "Izin offline belum dapat dikunci. Masuk ulang setelah penyimpanan tersedia.",
                        destroy);
            }
        }
    }

    /**
     * Gate run before a stored scope archive is trusted. The document must be schema 1 with a
     * matching id. Its saved scope must equal the scope rebuilt now, with a null office, for the
     * same site and project, and recomputing id() must give the same scope id. The scope must also
     * be absent from LOCKED and not flagged by NativeBackup.requiresServerCheck.
     */
    private static void retained(NativeStore store, String scopeId, JSONObject document)
            throws Exception {
        need(document != null && document.optInt("schema") == 1 &&
                        document.optString("id").equals(scopeId),
                "Dasar catatan server belum lengkap.");
        JSONObject scopeJson = document.optJSONObject("scope");
        need(scopeJson != null, "Cakupan salinan server belum lengkap.");
        NativeSharedReferences.Scope scope = NativeSharedReferences.scope(
                store, null, scopeJson.optString("site"), scopeJson.optString("projectId"));
        need(same(scopeJson, scope.json()) &&
                        id(scope, document.optBoolean("isQA")).equals(scopeId),
                "Akun atau penempatan berubah. Periksa catatan server kembali sebelum melanjutkan.");
        need(!LOCKED.contains(lockKey(store, scopeId)) &&
                        !NativeBackup.requiresServerCheck(store, "own-cloud:" + scopeId),
                "Dasar catatan perlu diperiksa kembali setelah pemulihan atau perubahan akses akun. Buka Ambil catatan dari server lalu pilih Periksa kembali dasar catatan.");
    }

    /**
     * Blocks work at a site while any archive there belongs to another identity or mode. Every
     * scope archive at the site must have isQA equal to qa, and origin, accountId, actorId,
     * projectId, site and localPreview equal to the given scope. Permission is not compared. A
     * site with no archives passes, and archives stay in place when this throws.
     */
    static void requireScopeBinding(SQLiteDatabase db, NativeSharedReferences.Scope scope, boolean qa) {
        for (String id : ids(db, SCOPES, "site=?", new String[]{scope.site()})) {
            JSONObject document = document(db, SCOPES, id);
            JSONObject retained = document.optJSONObject("scope");
            need(retained != null && document.optBoolean("isQA") == qa,
                    "Catatan lokasi ini memakai mode layanan lain. Pilih ruang kerja asalnya sebelum menyiapkan kiriman.");
            for (String key : List.of("origin", "accountId", "actorId", "projectId", "site", "localPreview")) {
                need(same(retained.opt(key), scope.json().opt(key)),
                        "Catatan server pada lokasi ini berasal dari akun, proyek atau layanan lain. Pilih ruang kerja asalnya; catatan tetap disimpan.");
            }
        }
    }

    /**
     * Returns copies of the stored source rows for this account, site, project and mode. It
     * returns an empty array without validating when no archive exists anywhere. After
     * validateBackup over all archives, it also returns empty when the site has none or the
     * computed scope id has none. Failing binding, origin or retained() checks throw.
     */
    static JSONArray acceptedSources(NativeStore store, String origin, String site,
                                     String projectId, boolean qa) throws Exception {
        SQLiteDatabase db = store.getReadableDatabase();
        if (!cloudPresent(db)) return new JSONArray();
        validateBackup(db);
        if (ids(db, SCOPES, "site=?", new String[]{site}).isEmpty()) return new JSONArray();
        NativeSharedReferences.Scope scope = NativeSharedReferences.scope(store, null, site, projectId);
        requireScopeBinding(db, scope, qa);
        need(scope.origin().equals(origin), "Alamat dasar catatan server berbeda.");
        String scopeId = id(scope, qa);
        JSONObject snapshot = document(db, SCOPES, scopeId);
        if (snapshot == null) return new JSONArray();
        retained(store, scopeId, snapshot);
        JSONArray rows = new JSONArray();
        for (String rowId : ids(db, SOURCES, "scope_id=?", new String[]{scopeId})) {
            // Rows are returned in the order of their childId row ids, not in manifest order.
            rows.put(copy(document(db, SOURCES, rowId).optJSONObject("row")));
        }
        return rows;
    }

    /**
     * Finds the stored lineage for one date at a site and adds origin, projectId, actorId and isQA
     * from its scope. Returns null when no archive exists, the site has none or no lineage has
     * that date. The first scope by id supplies the project and mode. requireScopeBinding then
     * forces every scope at the site to share that identity.
     */
    static JSONObject lineage(NativeStore store, String site, String date) {
        try {
            SQLiteDatabase db = store.getReadableDatabase();
            if (!cloudPresent(db)) return null;
            validateBackup(db);
            List<String> ids = ids(db, SCOPES, "site=?", new String[]{site});
            if (ids.isEmpty()) return null;
            JSONObject first = document(db, SCOPES, ids.get(0));
            NativeSharedReferences.Scope scope = NativeSharedReferences.scope(
                    store, null, site, first.optJSONObject("scope").optString("projectId"));
            // A QA-mode archive is refused on builds where NativeQaBuild.current() is false.
            need(!first.optBoolean("isQA") || NativeQaBuild.current(),
                    "Catatan simulasi tidak menjadi dasar kiriman perusahaan.");
            requireScopeBinding(db, scope, first.optBoolean("isQA"));
            String origin = scope.origin();
            JSONObject result = null;
            for (String id : ids) {
                JSONObject document = document(db, SCOPES, id);
                JSONArray lineages = document.optJSONObject("manifest")
                        .optJSONArray("lineages");
                for (int i = 0; lineages != null && i < lineages.length(); i++) {
                    JSONObject selected = lineages.optJSONObject(i);
                    // retained() runs only for a scope that actually holds the date. A locked
                    // scope therefore makes lineage throw only when one of its own dates is
                    // requested; otherwise the call returns null.
                    if (!selected.optString("date").equals(date)) continue;
                    retained(store, id, document);
                    JSONObject value = copy(selected);
                    NativeJson.put(value, "origin", origin);
                    NativeJson.put(value, "projectId",
                            document.optJSONObject("scope").optString("projectId"));
                    NativeJson.put(value, "actorId",
                            document.optJSONObject("scope").optString("actorId"));
                    NativeJson.put(value, "isQA", document.optBoolean("isQA"));
                    // A second lineage for the date must be identical after decoration; two
                    // different bases for one date throw.
                    need(result == null || same(result, value),
                            "Tanggal ini mempunyai lebih dari satu dasar proyek. Periksa tujuan kiriman sebelum melanjutkan.");
                    result = value;
                }
            }
            return result;
        } catch (RuntimeException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new IllegalStateException("Dasar pekerjaan server perlu diperiksa kembali.", exception);
        }
    }

    /**
     * Lowest version a new packet must exceed for the date: the stored head receipt version, or 0
     * without a lineage. Head version 4 gives 4, so basis() accepts only packet versions from 5
     * upward.
     */
    static int versionFloor(NativeStore store, String site, String date) {
        JSONObject retained = lineage(store, site, date);
        return retained == null ? 0
                : retained.optJSONObject("headReceipt").optInt("version");
    }

    /**
     * Gives the head receipt a new packet builds on, or null when the date has no stored lineage.
     * The packet must agree with the lineage on origin, project, packet id and expected QA mode,
     * and its version must be strictly above the head. Head 3 with packet version 3 throws; packet
     * version 4 returns the head id, version 3 and contentHash.
     */
    static JSONObject basis(NativeStore store, JSONObject packet) {
        JSONObject retained = lineage(store, packet.optString("site"), packet.optString("date"));
        if (retained == null) return null;
        need(retained.optString("origin").equals(packet.optString("origin")) &&
                        retained.optString("projectId").equals(packet.optString("projectId")) &&
                        retained.optString("packetId").equals(packet.optString("packetId")) &&
                        retained.optBoolean("isQA") == NativeOffice.expectedQA(packet),
                "Antrean berbeda dari dasar catatan server yang diambil.");
        JSONObject head = retained.optJSONObject("headReceipt");
        need(head.optInt("version") < packet.optInt("version"),
                "Versi kiriman harus lebih baru dari dasar server.");
        return jsonOf(
                "id", head.optString("id"),
                "version", head.optInt("version"),
                "contentHash", head.optString("contentHash"));
    }

    /**
     * Merges a record's device history with history branches stored in any scope archive of the
     * active account and origin, across all sites. Every device entry is copied first, and their
     * canonical forms seed the seen set. Each scope then contributes its source row for
     * record:<recordId>. A branch identical to one already scanned is skipped whole, and entries
     * already seen are skipped one by one.
     */
    static JSONArray history(NativeStore store, String recordId, JSONArray deviceHistory) {
        SQLiteDatabase db = store.getReadableDatabase();
        JSONArray result = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < deviceHistory.length(); i++) {
            JSONObject entry = deviceHistory.optJSONObject(i);
            result.put(copy(entry));
            seen.add(NativeJson.canonical(entry));
        }
        // Without any archive, the copied device history is returned as is. This method does not
        // run validateBackup or retained().
        if (!cloudPresent(db)) return result;
        String accountId = NativeAccountStorage.activeAccountId(store.context());
        String origin = NativeAccountStorage.serviceOrigin(store.context());
        Set<String> scannedBranches = new HashSet<>();
        for (String scopeId : ids(db, SCOPES, "account_id=? AND origin=?",
                new String[]{accountId, origin})) {
            JSONObject source = document(db, SOURCES,
                    childId(scopeId, "record:" + recordId));
            if (source == null) continue;
            JSONArray branch = source.optJSONObject("row").optJSONArray("history");
            if (!scannedBranches.add(NativeJson.canonical(branch))) continue;
            for (int i = 0; branch != null && i < branch.length(); i++) {
                JSONObject entry = branch.optJSONObject(i);
                String key = NativeJson.canonical(entry);
                if (seen.contains(key)) continue;
                result.put(copy(entry));
                // Entries flagged selectedServerHistory are appended without being remembered, so
                // an identical flagged entry in a later, different branch is appended again.
                // Unflagged duplicates appear once.
                if (!entry.optBoolean("selectedServerHistory")) seen.add(key);
            }
        }
        return result;
    }

    /**
     * Validates one server source row and returns a copy. It must be a saved record of kind stock
     * or movement at the expected site, with an id NativeAccountStorage.accountId accepts and a
     * body object. Its revision must be a whole positive number: 2 or 2.0 pass, but 2.5 fails
     * because optInt truncates it to 2.
     */
    private static JSONObject checkedSource(JSONObject row, String site) {
        need(row != null && row.optString("sourceType").equals("record") &&
                        Set.of("stock", "movement").contains(row.optString("kind")) &&
                        row.optString("site").equals(site) &&
                        row.optString("status").equals("saved") &&
                        NativeAccountStorage.accountId(row.optString("id")) &&
                        row.opt("revision") instanceof Number number &&
                        number.doubleValue() == row.optInt("revision") &&
                        row.optInt("revision") > 0 &&
                        row.optJSONObject("body") != null,
                "Jenis, lokasi atau isi catatan server belum dapat dilanjutkan secara lengkap.");
        // Department is fixed by kind: stock rows must carry shared-assets and movement rows
        // shared-stock-work.
        String department = row.optString("kind").equals("stock")
                ? "shared-assets" : "shared-stock-work";
        need(row.optString("department").equals(department) &&
                        !row.optString("title").isBlank(),
                "Identitas catatan gudang belum lengkap.");
        // Parsed only to validate it; a non-ISO-8601 updatedAt throws DateTimeParseException.
        Instant.parse(row.optString("updatedAt"));
        JSONArray history = row.optJSONArray("history");
        // History must be present, may be empty, and may hold at most MAX_ROWS entries.
        need(history != null && history.length() <= MAX_ROWS,
                "Riwayat asli catatan server belum lengkap.");
        for (int i = 0; i < history.length(); i++) {
            JSONObject entry = history.optJSONObject(i);
            JSONObject snapshot = entry == null ? null : entry.optJSONObject("snapshot");
            // Each history snapshot must describe the same record id, kind and site, carry a body
            // object, and have a whole revision of zero or more.
            need(snapshot != null &&
                            snapshot.optString("id").equals(row.optString("id")) &&
                            snapshot.optString("kind").equals(row.optString("kind")) &&
                            snapshot.optString("site").equals(site) &&
                            snapshot.optJSONObject("body") != null &&
                            snapshot.opt("revision") instanceof Number number &&
                            number.doubleValue() == snapshot.optInt("revision") &&
                            snapshot.optInt("revision") >= 0,
                    "Riwayat catatan server berbeda identitas.");
            // A revision 0 snapshot is accepted only when its entry has selectedServerHistory set
            // to true.
            need(snapshot.optInt("revision") > 0 ||
                            entry.optBoolean("selectedServerHistory"),
                    "Riwayat tanpa versi perlu bukti pilihan pengelola.");
        }
        return copy(row);
    }

    /**
     * URL-encodes with UTF-8 form encoding, so a space becomes + and a projectId of a b is sent as
     * a+b.
     */
    private static String enc(String value) {
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            throw new IllegalArgumentException("Alamat pengambilan catatan belum sah.");
        }
    }

    /**
     * Query string shared by the manifest, check and receipt requests; project p1 in QA mode gives
     * ?projectId=p1&isQA=1.
     */
    private static String parameters(String projectId, boolean qa) {
        return "?projectId=" + enc(projectId) + "&isQA=" + (qa ? "1" : "0");
    }

    /**
     * Checks the common header of every server response and every stored manifest: schema 1,
     * readOnly exactly Boolean true, and actor, project, site and mode equal to the expected
     * scope. The instanceof test on isQA rejects the string "true", which optBoolean alone would
     * accept.
     */
    private static void envelope(JSONObject value, NativeSharedReferences.Scope scope, boolean qa) {
        need(value != null && value.optInt("schema") == 1 &&
                        Boolean.TRUE.equals(value.opt("readOnly")) &&
                        value.optString("actorId").equals(scope.actorId()) &&
                        value.optString("projectId").equals(scope.projectId()) &&
                        value.optString("site").equals(scope.site()) &&
                        value.opt("isQA") instanceof Boolean &&
                        value.optBoolean("isQA") == qa,
                "Jawaban server berbeda dari akun, proyek, lokasi atau mode yang dipilih.");
    }

    /**
     * Returns a required string field. It must be an actual String, not blank and at most max
     * characters; numbers and objects are rejected instead of converted.
     */
    private static String text(JSONObject value, String key, int max) {
        Object raw = value.opt(key);
        need(raw instanceof String current && !current.isBlank() && current.length() <= max,
                "Keterangan catatan server belum lengkap.");
        return (String) raw;
    }

    /**
     * The limit of 71 characters is exactly sha256: (7) plus 64 digits, and the pattern also
     * requires lowercase hex.
     */
    private static void hash(JSONObject value, String key) {
        need(text(value, key, 71).matches("sha256:[a-f0-9]{64}"), "Checksum catatan server belum sah.");
    }

    /**
     * Validates one manifest receipt entry before it is trusted. Both ids must pass
     * NativeAccountStorage.accountId and the date NativeRules.validDate. Site and owner must equal
     * the scope's site and actor, with the QA flag a real Boolean equal to qa. The version must
     * lie between 1 and 1,000,000, contentHash must be well formed and acceptedAt must parse as an
     * Instant.
     */
    private static void descriptor(JSONObject descriptor, NativeSharedReferences.Scope scope, boolean qa) {
        need(descriptor != null &&
                        NativeAccountStorage.accountId(descriptor.optString("id")) &&
                        NativeAccountStorage.accountId(descriptor.optString("packetId")) &&
                        NativeRules.validDate(descriptor.optString("date")) &&
                        descriptor.optString("site").equals(scope.site()) &&
                        descriptor.optString("ownerId").equals(scope.actorId()) &&
                        descriptor.opt("isQA") instanceof Boolean &&
                        descriptor.optBoolean("isQA") == qa &&
                        descriptor.optInt("version") > 0 &&
                        descriptor.optInt("version") <= 1_000_000,
                "Tanda terima catatan bukan milik penempatan ini.");
        hash(descriptor, "contentHash");
        Instant.parse(descriptor.optString("acceptedAt"));
    }

    /**
     * Confirms a Plan's context still holds: the site's reset generation, the open state, the
     * scope rebuilt through the office, the permission context key and the authority revision.
     * Callers run it around network calls and inside transactions, so a change in between aborts
     * the operation.
     */
    private static void current(NativeStore store, NativeOffice office, Plan plan)
            throws Exception {
        NativeSiteDataLifecycle.requireGeneration(
                store, plan.scope.site(), plan.resetGeneration);
        need(!plan.closed &&
                plan.scope.equals(NativeSharedReferences.scope(
                        store, office, plan.scope.site(), plan.scope.projectId())) &&
                plan.lease.equals(office.permissionContextKey()) &&
                plan.authority == NativeSharedReferences.authorityRevision(store),
                "Akun, penempatan atau halaman berubah. Ambil pratinjau catatan server kembali.");
    }

    /**
     * Folds all pages into one manifest: a copy of the first page with the full receipt list,
     * hasMore false and nextCursor null. validateBackup demands exactly this complete single-page
     * shape from every stored manifest.
     */
    private static JSONObject normalizedManifest(JSONObject first, JSONArray receipts) {
        JSONObject value = copy(first);
        NativeJson.put(value, "receipts", receipts);
        NativeJson.put(value, "hasMore", false);
        NativeJson.put(value, "nextCursor", JSONObject.NULL);
        return value;
    }

    /**
     * Asks the server whether the manifest token the plan was built from is still current. The
     * answer must pass envelope, report unchanged as exactly true and echo the plan's
     * manifestDigest. current() runs before and after the request, so an account change during the
     * round trip is caught.
     */
    private static void checkServer(NativeStore store, NativeOffice office, Plan plan)
            throws Exception {
        current(store, office, plan);
        JSONObject current = office.ownResumeRead(plan.scope.site(), plan.scope.projectId(),
                PATH + "/check" + parameters(plan.scope.projectId(), plan.qa) +
                        "&manifest=" + enc(plan.manifest.optString("manifest")), 512 * 1024);
        envelope(current, plan.scope, plan.qa);
        need(Boolean.TRUE.equals(current.opt("unchanged")) &&
                        current.optString("manifestDigest")
                                .equals(plan.manifest.optString("manifestDigest")),
                "Catatan server sudah berubah. Perbarui pratinjau sebelum mengambil catatan.");
        Instant.parse(current.optString("readAt"));
        current(store, office, plan);
    }

    /**
     * Describes everything at a site that this class must not overwrite, read inside
     * NativeLargeText.snapshot. It covers each record with history and working copy, and each
     * office queue with its restored flag. It also lists field packets, scope archive hashes and
     * flags, and counts rows in three other tables. download hashes it as the plan's fingerprint,
     * and apply compares against that.
     */
    private static JSONObject localState(NativeStore store, String site) {
        SQLiteDatabase db = store.getReadableDatabase();
        return NativeLargeText.snapshot(db, () -> {
            JSONArray records = new JSONArray();
            JSONArray rows = store.allAtSite(site);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                records.put(jsonOf(
                        "row", row,
                        "history", store.history(row.optString("id")),
                        "working", store.workingCopy(row.optString("id"))));
            }
            JSONArray queues = new JSONArray();
            try (Cursor cursor = db.rawQuery(
                    "SELECT id FROM office_queue WHERE site=? ORDER BY id",
                    new String[]{site})) {
                while (cursor.moveToNext()) {
                    String text = NativeLargeText.read(db,
                            NativeLargeText.Document.OFFICE_QUEUE,
                            "id=?", new String[]{cursor.getString(0)});
                    // A queue whose text cannot be read aborts, instead of being left out of the
                    // fingerprint.
                    need(text != null, "Antrean perangkat belum lengkap.");
                    queues.put(jsonOf("row", parse(text), "restored",
                            NativeBackup.requiresServerCheck(store, cursor.getString(0))));
                }
            }
            JSONArray packets = new JSONArray();
            try (Cursor cursor = db.rawQuery(
                    "SELECT id,day,version FROM field_packets WHERE site=? ORDER BY day",
                    new String[]{site})) {
                while (cursor.moveToNext()) {
                    packets.put(jsonOf(
                            "id", cursor.getString(0),
                            "date", cursor.getString(1),
                            "version", cursor.getInt(2)));
                }
            }
            // Including archive hashes means a scope archive written by another apply also changes
            // the fingerprint.
            JSONArray baselines = new JSONArray();
            for (String scopeId : ids(db, SCOPES, "site=?", new String[]{site})) {
                baselines.put(jsonOf(
                        "id", scopeId,
                        "dataHash", NativeOffice.hash(document(db, SCOPES, scopeId)),
                        "restored", NativeBackup.requiresServerCheck(
                                store, "own-cloud:" + scopeId)));
            }
            // Only the number of these rows is kept; checkLocal requires it to be zero.
            long others = 0;
            for (String table : List.of("planning_records", "field_records", "supply_records")) {
                try (Cursor cursor = db.rawQuery(
                        "SELECT COUNT(*) FROM " + table + " WHERE site=?",
                        new String[]{site})) {
                    need(cursor.moveToFirst(), "Penyimpanan perangkat belum dapat diperiksa.");
                    others += cursor.getLong(0);
                }
            }
            return jsonOf(
                    "records", records,
                    "queues", queues,
                    "packets", packets,
                    "baselines", baselines,
                    "otherRows", others);
        });
    }

    /**
     * Decides whether a site can receive server data. There must be no other work rows and no
     * field packets. Each local record must appear among the sources as record:<id>, with
     * identical core fields and history and no working copy; sources missing locally are inserted
     * by apply. Each office queue must be unrestored, in received state with a matching receipt,
     * and have no pending confirmation.
     */
    private static void checkLocal(JSONObject state, Map<String, JSONObject> sources) {
        need(state.optLong("otherRows") == 0,
                "Masih ada pekerjaan lain pada lokasi ini. Selesaikan atau cadangkan pekerjaan perangkat sebelum mengambil catatan server.");
        JSONArray records = state.optJSONArray("records");
        for (int i = 0; i < records.length(); i++) {
            JSONObject value = records.optJSONObject(i);
            JSONObject row = value.optJSONObject("row");
            JSONObject source = sources.get("record:" + row.optString("id"));
            need(source != null && same(core(row), core(source)) &&
                            same(value.optJSONArray("history"),
                                    source.optJSONArray("history")) &&
                            (value.isNull("working") || value.opt("working") == null),
                    "Ada catatan, draf atau perubahan perangkat yang berbeda. Isian perangkat tetap disimpan; pengambilan belum diterapkan.");
        }
        need(state.optJSONArray("packets").length() == 0,
                "Paket laporan sudah disiapkan pada perangkat ini. Periksa dan selesaikan kiriman perangkat dahulu.");
        JSONArray queues = state.optJSONArray("queues");
        for (int i = 0; i < queues.length(); i++) {
            JSONObject value = queues.optJSONObject(i);
            JSONObject row = value.optJSONObject("row");
            need(!value.optBoolean("restored") &&
                            NativeOffice.queueMatches(row) &&
                            row.optString("state").equals("received") &&
                            NativeOffice.receiptMatches(row, row.optJSONObject("receipt")) &&
                            !row.optBoolean("receiptConfirmationPending"),
                    "Masih ada antrean atau pemeriksaan laporan pada perangkat. Selesaikan dahulu sebelum mengambil catatan server.");
        }
    }

    /**
     * Checks a packet's deltaMode against its evidence and records batch progress across packets.
     * The evidence hash must equal sourceHash, and sourceCount must equal the evidence length of 1
     * to 200. batchIndex must lie between 1 and batchCount, which is at most 1000.
     */
    private static void delta(JSONObject packet, JSONArray evidence,
                              Map<String, JSONObject> batches) {
        JSONObject mode = packet.optJSONObject("deltaMode");
        need(mode != null && mode.optInt("schema") == 1 &&
                        NativeAccountStorage.accountId(mode.optString("batchId")) &&
                        mode.optInt("batchCount") >= 1 &&
                        mode.optInt("batchCount") <= 1000 &&
                        mode.optInt("batchIndex") >= 1 &&
                        mode.optInt("batchIndex") <= mode.optInt("batchCount") &&
                        mode.optInt("sourceCount") == evidence.length() &&
                        evidence.length() > 0 && evidence.length() <= 200 &&
                        NativeOffice.hash(evidence).equals(mode.optString("sourceHash")),
                "Kelompok sumber catatan server belum lengkap.");
        // A packet's evidence may not contain the same source key twice, so the later lookups by
        // key are unambiguous.
        Map<String, JSONObject> records = new HashMap<>();
        for (int i = 0; i < evidence.length(); i++) {
            JSONObject row = evidence.optJSONObject(i);
            need(records.put(sourceKey(row), row) == null, "Identitas sumber server ganda.");
        }
        Set<String> required = new HashSet<>();
        // Each entry of changedSources and dependencySources must name a distinct evidence row
        // with the same revision and body hash, and the two lists may not share a key.
        for (String name : List.of("changedSources", "dependencySources")) {
            JSONArray group = mode.optJSONArray(name);
            need(group != null, "Acuan perubahan server belum lengkap.");
            for (int i = 0; i < group.length(); i++) {
                JSONObject source = group.optJSONObject(i);
                JSONObject row = records.get(sourceKey(source));
                need(row != null && required.add(sourceKey(source)) &&
                                row.optInt("revision") == source.optInt("revision") &&
                                NativeOffice.hash(row.optJSONObject("body"))
                                        .equals(source.optString("bodyHash")),
                        "Perubahan server berbeda dari salinan aslinya.");
            }
        }
        // Together the lists must cover exactly the evidence keys, with at least one source marked
        // changed. For evidence A and B, A changed and B as a dependency passes, while leaving B
        // out fails.
        need(required.equals(records.keySet()) &&
                        mode.optJSONArray("changedSources").length() > 0,
                "Daftar perubahan server tidak mencakup seluruh sumber.");
        // Batches are tracked by packet id, date and batchId, so every version of one packet that
        // reuses a batchId counts toward the same batch.
        String key = packet.optString("id") + ":" + packet.optString("date") +
                ":" + mode.optString("batchId");
        JSONObject batch = batches.get(key);
        if (batch == null) {
            batch = jsonOf("count", mode.optInt("batchCount"),
                    "indexes", new JSONObject(), "changed", new JSONObject());
            batches.put(key, batch);
        }
        // All parts of a batch must agree on batchCount and use a fresh index; a second part
        // claiming index 2 of 3 throws.
        need(batch.optInt("count") == mode.optInt("batchCount") &&
                        !batch.optJSONObject("indexes")
                                .has(String.valueOf(mode.optInt("batchIndex"))),
                "Bagian kelompok server ganda atau berbeda jumlah.");
        NativeJson.put(batch.optJSONObject("indexes"),
                String.valueOf(mode.optInt("batchIndex")), true);
        // A source key may be marked changed in only one part of a batch.
        JSONArray changed = mode.optJSONArray("changedSources");
        for (int i = 0; i < changed.length(); i++) {
            String id = sourceKey(changed.optJSONObject(i));
            need(!batch.optJSONObject("changed").has(id),
                    "Perubahan sumber berulang dalam kelompok server.");
            NativeJson.put(batch.optJSONObject("changed"), id, true);
        }
    }

    /**
     * Builds a preview Plan in stages: manifest pages, lineage checks, one request per receipt
     * with packet, photo and source checks, batch completeness, active source selection, stock
     * movement rules, and a local-state comparison. Reset generation, scope, lease and authority
     * revision are captured first and rechecked after each page and during photo checks. download
     * inserts nothing; the Plan goes to apply or close().
     */
    static Plan download(NativeStore store, NativeOffice office, String site,
                         String projectId, boolean qa) throws Exception {
        long resetGeneration = NativeSiteDataLifecycle.generation(store, site);
        need(!qa || NativeQaBuild.current(),
                "Mode simulasi hanya tersedia pada aplikasi pengujian.");
        office.checkSession();
        office.ensureProject(site, projectId);
        NativeSharedReferences.Scope scope = NativeSharedReferences.scope(
                store, office, site, projectId);
        String lease = office.permissionContextKey();
        long authorityRevision = NativeSharedReferences.authorityRevision(store);
        // Existing archives are validated and bound before any network call, so a site holding
        // another account's archive fails without downloading anything.
        if (cloudPresent(store.getReadableDatabase())) {
            validateBackup(store.getReadableDatabase());
            requireScopeBinding(store.getReadableDatabase(), scope, qa);
        }
        JSONArray receipts = new JSONArray();
        Set<String> cursors = new HashSet<>();
        Set<String> receiptIds = new HashSet<>();
        String cursor = "";
        JSONObject baseJson = null;
        int downloaded = 0;
        // Pages are read until hasMore is false. Only the first page may carry lineages and
        // sources. Later pages add receipts only and must repeat the first page's manifest token
        // and digest, so a list that changes during paging is rejected.
        do {
            JSONObject response = office.ownResumeRead(site, projectId,
                    PATH + "/manifest" + parameters(projectId, qa) +
                            (cursor.isEmpty() ? "" : "&cursor=" + enc(cursor)), 512 * 1024);
            envelope(response, scope, qa);
            hash(response, "manifestDigest");
            need(response.opt("hasMore") instanceof Boolean,
                    "Penanda akhir daftar server belum lengkap.");
            String manifest = text(response, "manifest", 16_000);
            Instant.parse(text(response, "readAt", 64));
            Instant.parse(text(response, "expiresAt", 64));
            // A manifest already past expiresAt is refused here; apply checks the same expiry
            // again before writing.
            need(Instant.parse(response.optString("expiresAt")).isAfter(Instant.now()),
                    "Pratinjau server kedaluwarsa. Ambil kembali.");
            JSONArray lineages = response.optJSONArray("lineages");
            JSONArray sources = response.optJSONArray("sources");
            JSONArray pageReceipts = response.optJSONArray("receipts");
            need(lineages != null && sources != null && pageReceipts != null &&
                            pageReceipts.length() <= 200,
                    "Daftar sumber server belum lengkap.");
            if (baseJson == null) {
                baseJson = copy(response);
                need(lineages.length() <= MAX_ROWS && sources.length() <= MAX_ROWS,
                        "Daftar sumber terlalu besar untuk perangkat ini.");
            } else {
                need(response.optString("manifestDigest")
                                .equals(baseJson.optString("manifestDigest")) &&
                                manifest.equals(baseJson.optString("manifest")) &&
                                lineages.length() == 0 && sources.length() == 0,
                        "Daftar server berubah selama pengambilan.");
            }
            // Manifest pages may total at most 16 MiB, 16,777,216 bytes. The same counter
            // continues through the receipt downloads under MAX_DOWNLOAD.
            downloaded += response.toString().getBytes(StandardCharsets.UTF_8).length;
            need(downloaded <= 16 * 1024 * 1024,
                    "Rincian server terlalu besar. Gunakan cadangan terenkripsi untuk pemindahan data ini.");
            for (int i = 0; i < pageReceipts.length(); i++) {
                JSONObject receipt = pageReceipts.optJSONObject(i);
                descriptor(receipt, scope, qa);
                need(receiptIds.add(receipt.optString("id")) && receipts.length() < MAX_ROWS,
                        "Tanda terima berulang atau terlalu banyak.");
                receipts.put(copy(receipt));
            }
            // Each cursor must be new, or paging could loop, and at most 100 cursors are followed,
            // giving 101 pages. On the final page nextCursor must be JSON null.
            if (response.optBoolean("hasMore")) {
                cursor = text(response, "nextCursor", 16_000);
                need(cursors.add(cursor) && cursors.size() <= 100,
                        "Halaman server berulang atau terlalu banyak.");
            } else {
                need(response.isNull("nextCursor"),
                        "Penanda akhir daftar server belum sah.");
                cursor = "";
            }
            // Identity is rechecked after every page, so an account switch during paging aborts.
            NativeSiteDataLifecycle.requireGeneration(store, site, resetGeneration);
            need(scope.equals(NativeSharedReferences.scope(store, office, site, projectId)) &&
                            lease.equals(office.permissionContextKey()) &&
                            authorityRevision ==
                                    NativeSharedReferences.authorityRevision(store),
                    "Akun berubah selama pengambilan catatan.");
        } while (!cursor.isEmpty());
        // From here on baseJson is the complete manifest that apply later stores.
        baseJson = normalizedManifest(baseJson, receipts);
        // The LinkedHashMap keeps manifest order, which the receipt downloads below follow.
        Map<String, JSONObject> receiptsById = new LinkedHashMap<>();
        for (int i = 0; i < receipts.length(); i++) {
            JSONObject value = receipts.optJSONObject(i);
            receiptsById.put(value.optString("id"), value);
        }
        Set<String> used = new HashSet<>();
        Set<String> lineageKeys = new HashSet<>();
        Set<String> lineageDates = new HashSet<>();
        JSONArray lineages = baseJson.optJSONArray("lineages");
        // Each lineage is one packet's chain of receipts on one date. Dates must be unique, and
        // each listed receipt must exist, share the lineage's date and packet and appear in no
        // other lineage.
        for (int i = 0; i < lineages.length(); i++) {
            JSONObject lineage = lineages.optJSONObject(i);
            JSONObject head = lineage.optJSONObject("headReceipt");
            need(lineageDates.add(lineage.optString("date")),
                    "Ada beberapa riwayat paket pada tanggal yang sama. Minta pengelola memeriksa sumbernya sebelum mengambil catatan.");
            need(lineage.optString("ownerId").equals(scope.actorId()) &&
                            NativeRules.validDate(lineage.optString("date")) &&
                            NativeAccountStorage.accountId(lineage.optString("packetId")) &&
                            lineageKeys.add(lineage.optString("date") + ":" +
                                    lineage.optString("packetId")) &&
                            head != null,
                    "Garis riwayat pekerjaan server belum lengkap.");
            JSONArray ids = lineage.optJSONArray("receiptIds");
            need(ids != null && ids.length() > 0, "Riwayat penerimaan pekerjaan server kosong.");
            // The head must be the newest receipt. With versions 1, 2 and 3, the head entry and
            // the receipt it names must both show version 3 and the same content hash.
            int maxVersion = 0;
            for (int ii = 0; ii < ids.length(); ii++) {
                String receiptId = ids.optString(ii);
                JSONObject receipt = receiptsById.get(receiptId);
                need(receipt != null && used.add(receiptId) &&
                                receipt.optString("date").equals(lineage.optString("date")) &&
                                receipt.optString("packetId").equals(lineage.optString("packetId")),
                        "Tanda terima masuk ke riwayat pekerjaan yang berbeda.");
                maxVersion = Math.max(maxVersion, receipt.optInt("version"));
            }
            JSONObject headReceipt = receiptsById.get(head.optString("id"));
            need(headReceipt != null &&
                            head.optInt("version") == maxVersion &&
                            headReceipt.optInt("version") == maxVersion &&
                            head.optString("contentHash")
                                    .equals(headReceipt.optString("contentHash")),
                    "Versi dasar pekerjaan server belum lengkap.");
        }
        // Every downloaded receipt must belong to some lineage; a receipt outside all lineages
        // aborts.
        need(used.equals(receiptsById.keySet()),
                "Ada tanda terima di luar riwayat pekerjaan yang dipilih.");

        LinkedHashMap<String, JSONObject> receiptBodies = new LinkedHashMap<>();
        Map<String, JSONObject> evidenceByReceipt = new HashMap<>();
        Map<String, JSONObject> batches = new HashMap<>();
        Map<String, String> photoFingerprints = new HashMap<>();
        JSONArray photoPreviews = new JSONArray();
        Set<String> photoPreviewIds = new HashSet<>();
        // Each receipt is fetched with the manifest token. The echoed receipt must be identical to
        // the listed one, and the packet must match its id, version, date and site and hash to
        // contentHash.
        for (JSONObject receipt : receiptsById.values()) {
            JSONObject response = office.ownResumeRead(site, projectId,
                    PATH + "/receipts/" + receipt.optString("id") + parameters(projectId, qa) +
                            "&manifest=" + enc(baseJson.optString("manifest")), 20 * 1024 * 1024);
            envelope(response, scope, qa);
            need(response.optString("manifestDigest")
                            .equals(baseJson.optString("manifestDigest")) &&
                            same(response.optJSONObject("receipt"), receipt),
                    "Tanda terima berubah selama pengambilan.");
            JSONObject packet = response.optJSONObject("packet");
            need(packet != null &&
                            packet.optString("id").equals(receipt.optString("packetId")) &&
                            packet.optInt("version") == receipt.optInt("version") &&
                            packet.optString("date").equals(receipt.optString("date")) &&
                            packet.optString("site").equals(site) &&
                            NativeOffice.hash(packet).equals(receipt.optString("contentHash")),
                    "Isi paket berbeda dari tanda terima server.");
            downloaded += response.toString().getBytes(StandardCharsets.UTF_8).length;
            need(downloaded <= MAX_DOWNLOAD,
                    "Ukuran catatan dan foto melewati batas pengambilan perangkat. Gunakan cadangan terenkripsi untuk data ini.");
            // The snapshot's evidence array is validated by delta and then row by row with
            // checkedSource.
            JSONObject snapshot = NativeRecovery.acceptedOwnSnapshot(packet);
            JSONArray evidence = snapshot.optJSONArray("evidence");
            need(evidence != null && snapshot.optString("site").equals(site) &&
                            snapshot.optString("date").equals(receipt.optString("date")),
                    "Salinan asli pekerjaan belum lengkap.");
            delta(packet, evidence, batches);
            for (int i = 0; i < evidence.length(); i++) {
                JSONObject row = checkedSource(evidence.optJSONObject(i), site);
                // Evidence is keyed by receipt id plus sourceKey, so the active sources below can
                // pick the version held by one named receipt.
                evidenceByReceipt.put(receipt.optString("id") + ":" + sourceKey(row), row);
            }
            final long checkedGeneration = resetGeneration;
            final NativeSharedReferences.Scope checkedScope = scope;
            final String checkedLease = lease;
            final long checkedAuthority = authorityRevision;
            // The final flag is false here and true when apply repeats the call. The callback
            // repeats the generation, scope, lease and authority checks.
            JSONArray photos = NativeRecovery.acceptedOwnPhotos(store, snapshot, packet,
                    false, new NativeOwnCloudPhotos.Access(store, checkedScope, qa,
                            receipt, receiptsById, () -> {
                                NativeSiteDataLifecycle.requireGeneration(
                                        store, site, checkedGeneration);
                                need(checkedScope.equals(
                                        NativeSharedReferences.scope(
                                                store, office, site, projectId)) &&
                                                checkedLease.equals(
                                                        office.permissionContextKey()) &&
                                                checkedAuthority ==
                                                        NativeSharedReferences
                                                                .authorityRevision(store),
                                        "Akun berubah selama pemeriksaan foto server.");
                            }));
            // A photo id may appear in several receipts only with an identical description. The
            // number of distinct ids becomes the summary's photo count.
            for (int i = 0; i < photos.length(); i++) {
                JSONObject photo = photos.optJSONObject(i);
                String previous = photoFingerprints.putIfAbsent(
                        photo.optString("id"), NativeJson.canonical(photo));
                need(previous == null || previous.equals(NativeJson.canonical(photo)),
                        "Identitas foto yang sama mempunyai keterangan berbeda. Pengambilan dihentikan.");
            }
            JSONArray previews = NativeRecovery.acceptedOwnPreviewPhotos(snapshot, packet);
            // At most two distinct preview photos are kept across all receipts, taken in receipt
            // order.
            for (int i = 0; i < previews.length() && photoPreviews.length() < 2; i++) {
                JSONObject photo = previews.optJSONObject(i);
                if (photoPreviewIds.add(photo.optString("id")))
                    photoPreviews.put(photo);
            }
            receiptBodies.put(receipt.optString("id"), jsonOf(
                    "receipt", copy(receipt), "packet", copy(packet)));
        }
        // Every batch seen must be complete. With batchCount 3 and only parts 1 and 3 downloaded,
        // the index count of 2 fails.
        for (JSONObject batch : batches.values()) {
            int total = batch.optInt("count");
            need(batch.optJSONObject("indexes").length() == total,
                    "Sebagian kelompok kiriman belum ada di server. Selesaikan pengiriman pada perangkat asal atau gunakan cadangannya.");
            for (int i = 1; i <= total; i++) {
                need(batch.optJSONObject("indexes").has(String.valueOf(i)),
                        "Urutan kelompok kiriman server belum lengkap.");
            }
        }

        // Manifest source references choose each source's active version. Each must match the
        // evidence from its named receipt in kind, status, revision, body hash and core hash, and
        // no source key may be chosen twice.
        LinkedHashMap<String, JSONObject> sources = new LinkedHashMap<>();
        JSONArray references = baseJson.optJSONArray("sources");
        for (int i = 0; i < references.length(); i++) {
            JSONObject reference = references.optJSONObject(i);
            JSONObject selected = evidenceByReceipt.get(
                    reference.optString("receiptId") + ":" + sourceKey(reference));
            need(selected != null &&
                            selected.optString("kind").equals(reference.optString("kind")) &&
                            selected.optString("status").equals(reference.optString("status")) &&
                            selected.optInt("revision") == reference.optInt("revision") &&
                            NativeOffice.hash(selected.optJSONObject("body"))
                                    .equals(reference.optString("bodyHash")) &&
                            NativeOffice.hash(core(selected))
                                    .equals(reference.optString("sourceHash")) &&
                            sources.put(sourceKey(selected), selected) == null,
                    "Sumber aktif berbeda dari versi server yang disahkan.");
            // The named receipt must also carry the reference's packet id and date.
            JSONObject owner = receiptsById.get(reference.optString("receiptId"));
            need(owner != null &&
                            reference.optString("packetId").equals(owner.optString("packetId")) &&
                            reference.optString("date").equals(owner.optString("date")),
                    "Acuan sumber aktif berasal dari paket berbeda.");
        }
        // A movement must reference a stock in the same download and have kind opening, receipt or
        // issue. It must also have a blank sourceActivityId, a valid date and a quantity that
        // NativeRules.quantity accepts. Each stock may have at most one opening movement.
        Set<String> openingStocks = new HashSet<>();
        for (JSONObject row : sources.values()) {
            if (!row.optString("kind").equals("movement")) continue;
            JSONObject body = row.optJSONObject("body");
            JSONObject stock = sources.get("record:" + body.optString("stockId"));
            need(stock != null && stock.optString("kind").equals("stock") &&
                            Set.of("opening", "receipt", "issue").contains(
                                    body.optString("movementKind")) &&
                            body.optString("sourceActivityId").isBlank() &&
                            NativeRules.validDate(body.optString("date")),
                    "Pergerakan barang membutuhkan sumber lain yang belum dapat diambil lengkap.");
            NativeRules.quantity(body.optString("quantity"));
            if (body.optString("movementKind").equals("opening")) {
                need(openingStocks.add(body.optString("stockId")),
                        "Ada lebih dari satu stok awal pada barang yang sama.");
            }
        }
        // Local state is read after all server work, so the fingerprint reflects the device at the
        // end of the preview; checkLocal throws when the site is not ready.
        JSONObject local = localState(store, site);
        checkLocal(local, sources);
        JSONArray rowSummaries = new JSONArray();
        int stocks = 0;
        int movements = 0;
        // checkedSource admits only stock and movement, so every non-stock row is counted as a
        // movement.
        for (JSONObject row : sources.values()) {
            rowSummaries.put(jsonOf("id", row.optString("id"),
                    "kind", row.optString("kind"), "title", row.optString("title"),
                    "revision", row.optInt("revision"), "historyCount",
                    row.optJSONArray("history").length()));
            if (row.optString("kind").equals("stock")) stocks++;
            else movements++;
        }
        JSONObject summary = jsonOf("site", site, "stocks", stocks,
                "movements", movements, "photos", photoFingerprints.size(),
                "receipts", receiptsById.size(), "lineages", lineages.length(),
                "rows", rowSummaries, "bytes", downloaded,
                "existingRecords", local.optJSONArray("records").length());
        // The TreeSet orders the lineage dates as strings.
        TreeSet<String> dates = new TreeSet<>();
        for (int i = 0; i < lineages.length(); i++) {
            dates.add(lineages.optJSONObject(i).optString("date"));
        }
        NativeJson.put(summary, "dates", new JSONArray(dates));
        // The plan keeps the maps built above by reference, and close() empties them.
        Plan plan = new Plan(scope, qa, lease, authorityRevision, resetGeneration,
                baseJson, receiptBodies, sources, NativeOffice.hash(local), summary);
        plan.photoPreviews = photoPreviews;
        // A final server check confirms the manifest is still unchanged. If it fails, the plan is
        // closed before the exception propagates.
        try {
            checkServer(store, office, plan);
            return plan;
        } catch (Exception exception) {
            plan.close();
            throw exception;
        }
    }

    /**
     * Hashes what a baseline check must not see change: the local state, and the hash of every
     * archive row for each scope at the site. For each scope that means the scope, then its
     * receipts and sources in id order. Every field packet body is included too.
     */
    private static String verificationFingerprint(NativeStore store, String site) {
        SQLiteDatabase db = store.getReadableDatabase();
        return NativeLargeText.snapshot(db, () -> {
            JSONArray archives = new JSONArray();
            for (String scopeId : ids(db, SCOPES, "site=?", new String[]{site})) {
                archives.put(jsonOf("table", SCOPES, "id", scopeId,
                        "hash", NativeOffice.hash(document(db, SCOPES, scopeId))));
                for (String table : List.of(RECEIPTS, SOURCES)) {
                    for (String id : ids(db, table, "scope_id=?", new String[]{scopeId})) {
                        archives.put(jsonOf("table", table, "id", id,
                                "hash", NativeOffice.hash(document(db, table, id))));
                    }
                }
            }
            return NativeOffice.hash(jsonOf(
                    "state", localState(store, site),
                    "archives", archives,
                    "packetBodies", packetFingerprints(db, site)));
        });
    }

    /**
     * Lists every field packet at the site, ordered by id and then version, with the hash of its
     * stored body. A packet whose stored text is missing aborts instead of being skipped.
     */
    static JSONArray packetFingerprints(SQLiteDatabase db, String site) {
        return NativeLargeText.snapshot(db, () -> {
            JSONArray output = new JSONArray();
            try (Cursor cursor = db.rawQuery("SELECT id,version FROM field_packets " +
                            "WHERE site=? ORDER BY id,version",
                    new String[]{site})) {
                while (cursor.moveToNext()) {
                    String text = NativeLargeText.read(db,
                            NativeLargeText.Document.FIELD_PACKET,
                            "id=? AND version=?", new String[]{
                                    cursor.getString(0), cursor.getString(1)});
                    need(text != null, "Paket perangkat belum lengkap. Catatan tetap disimpan.");
                    output.put(jsonOf("id", cursor.getString(0),
                            "version", cursor.getInt(1), "bodyHash",
                            NativeOffice.hash(parse(text))));
                }
            }
            return output;
        });
    }

    /**
     * Rechecks a stored scope archive against the server. If every stored receipt and packet still
     * match, it confirms the scope through NativeBackup.confirmServerCheck and clears its LOCKED
     * entry. The confirmation is the only write and happens inside one transaction.
     */
    static JSONObject verifyStoredBaseline(NativeStore store, NativeOffice office, String site,
                                           String projectId, boolean qa) throws Exception {
        long resetGeneration = NativeSiteDataLifecycle.generation(store, site);
        need(!qa || NativeQaBuild.current(),
                "Mode simulasi hanya tersedia pada aplikasi pengujian.");
        SQLiteDatabase db = store.getReadableDatabase();
        validateBackup(db);
        office.checkSession();
        office.ensureProject(site, projectId);
        NativeSharedReferences.Scope scope = NativeSharedReferences.scope(
                store, office, site, projectId);
        String lease = office.permissionContextKey();
        long authorityRevision = NativeSharedReferences.authorityRevision(store);
        String scopeId = id(scope, qa);
        LinkedHashMap<String, JSONObject> receipts = new LinkedHashMap<>();
        String baselineFingerprint = NativeLargeText.snapshot(db, () -> {
            // The archive is validated, bound to the current identity and loaded inside the
            // snapshot, and the fingerprint is taken from that same view.
            validateBackup(db);
            requireScopeBinding(db, scope, qa);
            JSONObject scopeDocument = document(db, SCOPES, scopeId);
            need(scopeDocument != null &&
                    same(scopeDocument.optJSONObject("scope"), scope.json()) &&
                            scopeDocument.optBoolean("isQA") == qa,
                    "Akun, penempatan atau izin berbeda dari salinan ini. Catatan asli tetap disimpan; minta pengelola memeriksa aksesnya.");
            // Stored receipts are keyed by the receipt's own id, not the childId row id, so they
            // can be matched against the server list.
            for (String receiptId : ids(db, RECEIPTS, "scope_id=?", new String[]{scopeId})) {
                JSONObject stored = document(db, RECEIPTS, receiptId);
                receipts.put(stored.optJSONObject("receipt").optString("id"), stored);
            }
            need(!receipts.isEmpty(),
                    "Dasar catatan belum memiliki tanda terima asli untuk diperiksa.");
            return verificationFingerprint(store, site);
        });
        JSONObject manifest = office.ownResumeRead(site, projectId,
                PATH + "/manifest" + parameters(projectId, qa), 512 * 1024);
        envelope(manifest, scope, qa);
        hash(manifest, "manifestDigest");
        text(manifest, "manifest", 16_000);
        Instant.parse(text(manifest, "readAt", 64));
        // Only a single complete, unexpired page is accepted; this path follows no cursors.
        need(Instant.parse(text(manifest, "expiresAt", 64)).isAfter(Instant.now()) &&
                        Boolean.FALSE.equals(manifest.opt("hasMore")) &&
                        manifest.isNull("nextCursor"),
                "Daftar server belum lengkap atau kedaluwarsa. Ulangi pemeriksaan dasar catatan.");
        JSONArray serverReceipts = manifest.optJSONArray("receipts");
        need(serverReceipts != null && serverReceipts.length() <= 200,
                "Daftar tanda terima server belum lengkap.");
        Map<String, JSONObject> serverById = new HashMap<>();
        for (int i = 0; i < serverReceipts.length(); i++) {
            JSONObject receipt = serverReceipts.optJSONObject(i);
            descriptor(receipt, scope, qa);
            need(serverById.put(receipt.optString("id"), receipt) == null,
                    "Tanda terima server berulang.");
        }
        // A Plan with empty maps is built only so current() and checkServer can run against the
        // captured identity. Its localFingerprint holds the baseline fingerprint.
        Plan plan = new Plan(scope, qa, lease, authorityRevision, resetGeneration,
                manifest, new LinkedHashMap<>(), new LinkedHashMap<>(),
                baselineFingerprint, new JSONObject());
        try {
            current(store, office, plan);
            int bytes = 0;
            // Each stored receipt must be listed by the server with identical content. The
            // server's packet must equal the stored packet and hash to contentHash. Receipts
            // listed only by the server are not required.
            for (JSONObject local : receipts.values()) {
                JSONObject receipt = local.optJSONObject("receipt");
                need(same(receipt, serverById.get(receipt.optString("id"))),
                        "Tanda terima asli belum tersedia dengan identitas yang sama pada server. Dasar catatan tetap dikunci.");
                JSONObject response = office.ownResumeRead(site, projectId,
                        PATH + "/receipts/" + receipt.optString("id") +
                                parameters(projectId, qa) + "&manifest=" +
                                enc(manifest.optString("manifest")), 20 * 1024 * 1024);
                envelope(response, scope, qa);
                need(response.optString("manifestDigest")
                                .equals(manifest.optString("manifestDigest")) &&
                                same(response.optJSONObject("receipt"), receipt) &&
                                same(response.optJSONObject("packet"),
                                        local.optJSONObject("packet")) &&
                                NativeOffice.hash(response.optJSONObject("packet"))
                                        .equals(receipt.optString("contentHash")),
                        "Isi tanda terima asli berbeda. Catatan dan draf perangkat tetap disimpan.");
                bytes += response.toString().getBytes(StandardCharsets.UTF_8).length;
                need(bytes <= MAX_DOWNLOAD,
                        "Ukuran dasar catatan melewati batas pemeriksaan perangkat.");
                current(store, office, plan);
            }
            checkServer(store, office, plan);
            // Confirmation happens under the site's lease lock and inside a transaction. Identity,
            // backup and binding checks are repeated first, and the fingerprint must equal the one
            // taken at the start.
            synchronized (NativeSiteDataLifecycle.lease(store, site)) {
                current(store, office, plan);
                SQLiteDatabase writable = store.getWritableDatabase();
                writable.beginTransaction();
                try {
                    current(store, office, plan);
                    validateBackup(writable);
                    requireScopeBinding(writable, scope, qa);
                    need(baselineFingerprint.equals(verificationFingerprint(store, site)),
                            "Catatan perangkat berubah selama pemeriksaan. Ulangi pemeriksaan; perubahan tetap disimpan.");
                    NativeBackup.confirmServerCheck(store, "own-cloud:" + scopeId);
                    current(store, office, plan);
                    writable.setTransactionSuccessful();
                } finally {
                    writable.endTransaction();
                }
                // The in-memory lock is cleared only if the authority revision still matches the
                // starting value. Otherwise the scope stays locked although the confirmation was
                // committed.
                if (authorityRevision == NativeSharedReferences.authorityRevision(store)) {
                    LOCKED.remove(lockKey(store, scopeId));
                }
                return jsonOf("verifiedReceipts", receipts.size(),
                        "baselineUnchanged", true);
            }
        } finally {
            plan.close();
        }
    }

    /**
     * Returns the preview photos chosen during download, at most two; a null or closed plan is
     * refused.
     */
    static JSONArray previewPhotos(Plan plan) {
        need(plan != null && !plan.closed, "Pratinjau belum tersedia.");
        return NativeSupply.array(plan.photoPreviews);
    }

    /**
     * Describes a plan in a form reviewApplied can check later. It records scope, scopeId and
     * mode, and receipt ids with the hash of {receipt, packet}. It also lists source keys with the
     * hash of each row, both sorted. sourcesHash seals only the sources part; localFingerprint
     * travels alongside, unsealed.
     */
    static JSONObject reviewIdentity(Plan plan) {
        need(plan != null && !plan.closed, "Pratinjau belum tersedia.");
        JSONArray receipts = new JSONArray();
        for (String id : new TreeSet<>(plan.receipts.keySet())) {
            receipts.put(jsonOf("id", id, "hash",
                    NativeOffice.hash(plan.receipts.get(id))));
        }
        JSONArray rows = new JSONArray();
        for (String key : new TreeSet<>(plan.rows.keySet())) {
            rows.put(jsonOf("key", key, "hash",
                    NativeOffice.hash(plan.rows.get(key))));
        }
        JSONObject sources = jsonOf("scope", plan.scope.json(),
                "scopeId", plan.scopeId, "isQA", plan.qa,
                "receipts", receipts, "rows", rows);
        return jsonOf("schema", 1, "sources", sources,
                "sourcesHash", NativeOffice.hash(sources),
                "localFingerprint", plan.localFingerprint);
    }

    /**
     * Tells whether a saved reviewIdentity result is fully reflected on the device; it must be
     * self-consistent and match the current account and project. It returns false when an archive
     * is missing or hashes differently, a live record is missing or moved, or a photo fails
     * NativeEvidence.valid. A locked or invalid archive throws instead.
     */
    static boolean reviewApplied(NativeStore store, NativeOffice office, JSONObject review)
            throws Exception {
        need(review != null && review.optInt("schema") == 1 &&
                        NativeOffice.hash(review.optJSONObject("sources"))
                                .equals(review.optString("sourcesHash")),
                "Bukti pratinjau berbeda.");
        JSONObject sources = review.optJSONObject("sources");
        JSONObject savedScope = sources.optJSONObject("scope");
        NativeSharedReferences.Scope scope = NativeSharedReferences.scope(
                store, office, savedScope.optString("site"), savedScope.optString("projectId"));
        need(same(scope.json(), savedScope), "Akun atau proyek berubah sejak pratinjau.");
        String archiveScopeId = id(scope, sources.optBoolean("isQA"));
        need(archiveScopeId.equals(sources.optString("scopeId")), "Cakupan bukti berbeda.");
        SQLiteDatabase db = store.getReadableDatabase();
        JSONObject scopeArchive = document(db, SCOPES, archiveScopeId);
        if (scopeArchive == null) return false;
        validateBackup(db);
        retained(store, archiveScopeId, scopeArchive);
        JSONArray receipts = sources.optJSONArray("receipts");
        JSONArray rows = sources.optJSONArray("rows");
        for (int i = 0; i < receipts.length(); i++) {
            JSONObject expected = receipts.optJSONObject(i);
            JSONObject stored = document(db, RECEIPTS, childId(archiveScopeId,
                    expected.optString("id")));
            if (stored == null) return false;
            // The archive object is rebuilt with the same two keys reviewIdentity hashed, so an
            // unchanged receipt archive reproduces the expected hash.
            JSONObject archive = jsonOf("receipt", stored.optJSONObject("receipt"),
                    "packet", stored.optJSONObject("packet"));
            if (!NativeOffice.hash(archive).equals(expected.optString("hash"))) return false;
        }
        for (int i = 0; i < rows.length(); i++) {
            JSONObject expected = rows.optJSONObject(i);
            JSONObject stored = document(db, SOURCES, childId(archiveScopeId,
                    expected.optString("key")));
            if (stored == null || !NativeOffice.hash(stored.optJSONObject("row"))
                    .equals(expected.optString("hash"))) return false;
            JSONObject storedRow = stored.optJSONObject("row");
            // Later local edits are tolerated. Stored revision 2 with live revision 3 passes. Live
            // revision 1, or live revision 2 with different core fields, returns false.
            JSONObject raw = store.get(storedRow.optString("id"));
            if (raw == null || !raw.optString("site").equals(scope.site()) ||
                    !raw.optString("kind").equals(storedRow.optString("kind")) ||
                    raw.optInt("revision") < storedRow.optInt("revision") ||
                    (raw.optInt("revision") == storedRow.optInt("revision") &&
                            !same(core(raw), core(storedRow)))) {
                return false;
            }
            JSONArray photos = storedRow.optJSONObject("body").optJSONArray("photos");
            for (int p = 0; photos != null && p < photos.length(); p++) {
                if (!NativeEvidence.valid(store.context(), photos.optJSONObject(p)))
                    return false;
            }
        }
        return true;
    }

    /**
     * Writes a plan to the device. Before taking the site lease it rechecks identity, expiry, the
     * local fingerprint, checkLocal and the server manifest. Under the lease it imports photos per
     * receipt, then one transaction inserts missing records and archives. That transaction also
     * checks photos and movements and confirms the server check. validateBackup runs before
     * commit, and the plan is closed only on success.
     */
    static JSONObject apply(NativeStore store, NativeOffice office, Plan plan) throws Exception {
        current(store, office, plan);
        need(Instant.parse(plan.manifest.optString("expiresAt")).isAfter(Instant.now()),
                "Pratinjau kedaluwarsa. Ambil kembali catatan server.");
        JSONObject currentLocal = localState(store, plan.scope.site());
        need(plan.localFingerprint.equals(NativeOffice.hash(currentLocal)),
                "Catatan perangkat berubah sejak pratinjau. Ambil pratinjau baru; perubahan perangkat tetap disimpan.");
        checkLocal(currentLocal, plan.rows);
        checkServer(store, office, plan);
        synchronized (NativeSiteDataLifecycle.lease(store, plan.scope.site())) {
        current(store, office, plan);
        SQLiteDatabase db = store.getWritableDatabase();
        // Photos are handled before the transaction, once per receipt, with the final flag true.
        // Each call receives a map of every receipt in the plan, and the callback repeats
        // current().
        for (JSONObject saved : plan.receipts.values()) {
            JSONObject packet = saved.optJSONObject("packet");
            Map<String, JSONObject> receipts = new HashMap<>();
            for (JSONObject item : plan.receipts.values()) {
                receipts.put(item.optJSONObject("receipt").optString("id"),
                        item.optJSONObject("receipt"));
            }
            NativeRecovery.acceptedOwnPhotos(store,
                    NativeRecovery.acceptedOwnSnapshot(packet), packet, true,
                    new NativeOwnCloudPhotos.Access(store, plan.scope, plan.qa,
                            saved.optJSONObject("receipt"), receipts,
                            () -> current(store, office, plan)));
        }
        db.beginTransaction();
        int added = 0;
        try {
            current(store, office, plan);
            // Fingerprint and checkLocal are repeated inside the transaction, so changes made
            // after the first check but before the write are caught.
            JSONObject latestLocal = localState(store, plan.scope.site());
            need(plan.localFingerprint.equals(NativeOffice.hash(latestLocal)),
                    "Catatan berubah sebelum penyimpanan. Pengambilan belum diterapkan.");
            checkLocal(latestLocal, plan.rows);

            // Records already present were proven equal to their source by checkLocal, so only
            // missing ids are inserted; added counts them.
            for (JSONObject row : plan.rows.values()) {
                if (store.get(row.optString("id")) == null) {
                    ContentValues values = new ContentValues();
                    for (String key : List.of("id", "kind", "site", "department",
                            "title", "status")) {
                        values.put(key, row.optString(key));
                    }
                    values.put("revision", row.optInt("revision"));
                    values.put("body", row.optJSONObject("body").toString());
                    values.put("updated_at", row.optString("updatedAt"));
                    db.insertOrThrow("records", null, values);
                    added++;
                }
            }
            // archiveHash is computed over the document without itself and then added.
            // validateBackup removes it and recomputes the hash to detect edits.
            JSONObject scopeArchive = jsonOf("schema", 1, "id", plan.scopeId,
                    "scope", plan.scope.json(), "isQA", plan.qa,
                    "manifest", copy(plan.manifest),
                    "downloadedAt", Instant.now().toString());
            NativeJson.put(scopeArchive, "archiveHash", NativeOffice.hash(scopeArchive));
            ContentValues scopeValues = new ContentValues();
            scopeValues.put("id", plan.scopeId);
            scopeValues.put("origin", plan.scope.origin());
            scopeValues.put("account_id", plan.scope.accountId());
            scopeValues.put("actor_id", plan.scope.actorId());
            scopeValues.put("project_id", plan.scope.projectId());
            scopeValues.put("site", plan.scope.site());
            scopeValues.put("is_qa", plan.qa ? 1 : 0);
            scopeValues.put("permission", plan.scope.permission());
            scopeValues.put("state", "active");
            scopeValues.put("data", scopeArchive.toString());
            // The scope row is replaced on conflict, so a later download overwrites the stored
            // manifest. apply never overwrites receipt or source rows: an existing row must be
            // identical or the apply aborts. validateBackup then requires the new manifest to list
            // every receipt already stored for the scope.
            db.insertWithOnConflict(SCOPES, null, scopeValues,
                    SQLiteDatabase.CONFLICT_REPLACE);
            for (JSONObject saved : plan.receipts.values()) {
                JSONObject receipt = saved.optJSONObject("receipt");
                JSONObject document = jsonOf("schema", 1, "scopeId", plan.scopeId,
                        "receipt", copy(receipt), "packet", copy(saved.optJSONObject("packet")));
                String receiptRowId = childId(plan.scopeId, receipt.optString("id"));
                JSONObject stored = document(db, RECEIPTS, receiptRowId);
                need(stored == null || same(stored, document),
                        "Tanda terima yang sudah diambil mempunyai isi berbeda. Salinan asli tidak ditimpa.");
                if (stored != null) continue;
                ContentValues values = new ContentValues();
                values.put("id", receiptRowId);
                values.put("scope_id", plan.scopeId);
                values.put("packet_id", receipt.optString("packetId"));
                values.put("report_date", receipt.optString("date"));
                values.put("version", receipt.optInt("version"));
                values.put("content_hash", receipt.optString("contentHash"));
                values.put("data", document.toString());
                db.insertOrThrow(RECEIPTS, null, values);
            }
            // Source archives follow the manifest's references, storing each chosen row with its
            // receipt id and hashes under childId(scopeId, sourceKey).
            JSONArray references = plan.manifest.optJSONArray("sources");
            for (int i = 0; i < references.length(); i++) {
                JSONObject reference = references.optJSONObject(i);
                JSONObject row = plan.rows.get(sourceKey(reference));
                JSONObject document = jsonOf("schema", 1, "scopeId", plan.scopeId,
                        "receiptId", reference.optString("receiptId"),
                        "bodyHash", reference.optString("bodyHash"),
                        "sourceHash", reference.optString("sourceHash"),
                        "row", copy(row));
                String sourceRowId = childId(plan.scopeId, sourceKey(row));
                JSONObject stored = document(db, SOURCES, sourceRowId);
                need(stored == null || same(stored, document),
                        "Dasar catatan yang sudah diambil berbeda. Perubahan perangkat tetap dipertahankan.");
                if (stored != null) continue;
                ContentValues values = new ContentValues();
                values.put("id", sourceRowId);
                values.put("scope_id", plan.scopeId);
                values.put("source_key", sourceKey(row));
                values.put("data", document.toString());
                db.insertOrThrow(SOURCES, null, values);
            }
            // Every photo in a source body must pass NativeEvidence.valid and belong to the plan's
            // site. Every movement body must come back unchanged from NativeStock.prepare.
            for (JSONObject row : plan.rows.values()) {
                JSONArray photos = row.optJSONObject("body").optJSONArray("photos");
                for (int p = 0; photos != null && p < photos.length(); p++) {
                    need(NativeEvidence.valid(store.context(), photos.optJSONObject(p)) &&
                                    photos.optJSONObject(p).optString("site")
                                            .equals(plan.scope.site()),
                            "Foto catatan belum tersedia lengkap.");
                }
                if (row.optString("kind").equals("movement")) {
                    need(same(NativeStock.prepare(store, plan.scope.site(),
                                    row.optString("id"), row.optJSONObject("body"),
                                    store.get(row.optString("id")), false),
                                    row.optJSONObject("body")),
                            "Acuan pergerakan barang belum sesuai sumber aslinya.");
                }
            }
            // The server check is confirmed in the same transaction as the archive rows.
            // validateBackup then re-proves the whole archive, including the rows just written,
            // before commit.
            NativeBackup.confirmServerCheck(store, "own-cloud:" + plan.scopeId);
            validateBackup(db);
            current(store, office, plan);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // As in verifyStoredBaseline, the LOCKED entry is removed only when the authority revision
        // has not moved.
        if (plan.authority == NativeSharedReferences.authorityRevision(store)) {
            LOCKED.remove(lockKey(store, plan.scopeId));
        }
        // existingRecords counts plan rows that were already present locally.
        JSONObject response = jsonOf("addedRecords", added,
                "existingRecords", plan.rows.size() - added,
                "photos", plan.summary.optInt("photos"),
                "receipts", plan.receipts.size());
        plan.close();
        return response;
        }
    }

    /**
     * Re-proves every archive in the database, for all sites and accounts, and throws on the first
     * inconsistency; an empty database passes. Each scope document must be schema 1, recompute to
     * its own id, carry an intact archiveHash and hold a complete single-page manifest. Its
     * columns must match the JSON, with state active.
     */
    static void validateBackup(SQLiteDatabase db) {
        Set<String> scopes = new HashSet<>(ids(db, SCOPES, "", null));
        Map<String, JSONObject> scopeDocuments = new HashMap<>();
        for (String scopeId : scopes) {
            JSONObject document = document(db, SCOPES, scopeId);
            JSONObject scope = document == null ? null : document.optJSONObject("scope");
            need(scope != null && document.optInt("schema") == 1 &&
                            document.optString("id").equals(scopeId) &&
                            document.opt("isQA") instanceof Boolean,
                    "Dasar cloud cadangan belum lengkap.");
            need(NativeAccountStorage.accountId(scope.optString("accountId")) &&
                            !scope.optString("actorId").isBlank() &&
                            !scope.optString("site").isBlank() &&
                            !scope.optString("projectId").isBlank() &&
                            scope.opt("localPreview") instanceof Boolean,
                    "Identitas dasar cloud cadangan belum lengkap.");
            // The scope is rebuilt from the stored JSON with its origin passed through
            // NativeOffice.origin; the id recomputation and column comparison both use that
            // result.
            NativeSharedReferences.Scope parsed = new NativeSharedReferences.Scope(
                    NativeOffice.origin(scope.optString("origin")), scope.optString("accountId"),
                    scope.optString("actorId"), scope.optString("projectId"),
                    scope.optString("site"), scope.optString("permission"),
                    scope.optBoolean("localPreview"));
            need(scopeId.equals(id(parsed, document.optBoolean("isQA"))),
                    "Identitas cakupan cloud cadangan berubah.");
            // The seal covers every key except archiveHash itself, matching how apply computed it.
            JSONObject unsealed = copy(document);
            unsealed.remove("archiveHash");
            need(NativeOffice.hash(unsealed).equals(document.optString("archiveHash")),
                    "Riwayat pengambilan cloud cadangan berubah.");
            JSONObject manifest = document.optJSONObject("manifest");
            envelope(manifest, parsed, document.optBoolean("isQA"));
            hash(manifest, "manifestDigest");
            need(manifest.optJSONArray("receipts") != null &&
                            manifest.optJSONArray("lineages") != null &&
                            manifest.optJSONArray("sources") != null &&
                            !manifest.optBoolean("hasMore") &&
                            manifest.isNull("nextCursor"),
                    "Riwayat cloud cadangan belum lengkap.");
            try (Cursor cursor = db.rawQuery("SELECT origin,account_id,actor_id,project_id," +
                            "site,is_qa,permission,state FROM " + SCOPES + " WHERE id=?",
                    new String[]{scopeId})) {
                need(cursor.moveToFirst() &&
                                cursor.getString(0).equals(parsed.origin()) &&
                                cursor.getString(1).equals(parsed.accountId()) &&
                                cursor.getString(2).equals(parsed.actorId()) &&
                                cursor.getString(3).equals(parsed.projectId()) &&
                                cursor.getString(4).equals(parsed.site()) &&
                                cursor.getInt(5) == (document.optBoolean("isQA") ? 1 : 0) &&
                                cursor.getString(6).equals(parsed.permission()) &&
                                cursor.getString(7).equals("active"),
                        "Kolom cakupan cloud cadangan berbeda dari isinya.");
            }
            scopeDocuments.put(scopeId, document);
        }

        // Each receipt document must belong to a known scope, sit under childId(scopeId,
        // receiptId) and hold a packet hashing to contentHash with matching id, version and date.
        // It must share site, owner and mode with the scope and pass acceptedOwnSnapshot. Its
        // columns must mirror the JSON.
        Map<String, JSONObject> receiptDocuments = new HashMap<>();
        for (String id : ids(db, RECEIPTS, "", null)) {
            JSONObject document = document(db, RECEIPTS, id);
            JSONObject receipt = document.optJSONObject("receipt");
            JSONObject packet = document.optJSONObject("packet");
            String scopeId = document.optString("scopeId");
            need(scopes.contains(scopeId) && document.optInt("schema") == 1 &&
                            receipt != null && packet != null &&
                            id.equals(childId(scopeId, receipt.optString("id"))) &&
                            NativeOffice.hash(packet).equals(receipt.optString("contentHash")) &&
                            packet.optString("id").equals(receipt.optString("packetId")) &&
                            packet.optInt("version") == receipt.optInt("version") &&
                            packet.optString("date").equals(receipt.optString("date")),
                    "Paket cloud cadangan berbeda dari tanda terima aslinya.");
            JSONObject scope = scopeDocuments.get(scopeId).optJSONObject("scope");
            need(packet.optString("site").equals(scope.optString("site")) &&
                            receipt.optString("site").equals(scope.optString("site")) &&
                            receipt.optString("ownerId").equals(scope.optString("actorId")) &&
                            receipt.optBoolean("isQA") ==
                                    scopeDocuments.get(scopeId).optBoolean("isQA"),
                    "Pemilik paket cloud cadangan berbeda.");
            NativeRecovery.acceptedOwnSnapshot(packet);
            try (Cursor cursor = db.rawQuery("SELECT scope_id,packet_id,report_date,version," +
                            "content_hash FROM " + RECEIPTS + " WHERE id=?",
                    new String[]{id})) {
                need(cursor.moveToFirst() &&
                                cursor.getString(0).equals(scopeId) &&
                                cursor.getString(1).equals(receipt.optString("packetId")) &&
                                cursor.getString(2).equals(receipt.optString("date")) &&
                                cursor.getInt(3) == receipt.optInt("version") &&
                                cursor.getString(4).equals(receipt.optString("contentHash")),
                        "Kolom tanda terima cloud cadangan berbeda dari isinya.");
            }
            // Keyed by scope id and receipt id, so the source and manifest checks below find
            // receipts per scope.
            receiptDocuments.put(scopeId + ":" + receipt.optString("id"), document);
        }

        Map<String, Map<String, JSONObject>> sourceDocuments = new HashMap<>();
        // Each source document must pass checkedSource for its scope's site and sit under
        // childId(scopeId, sourceKey), with sourceHash and bodyHash matching the row. It must also
        // equal an evidence row of the same key in the packet of the receipt it names.
        for (String id : ids(db, SOURCES, "", null)) {
            JSONObject document = document(db, SOURCES, id);
            JSONObject scopeDocument = scopeDocuments.get(document.optString("scopeId"));
            need(scopeDocument != null && document.optInt("schema") == 1,
                    "Sumber cloud tidak mempunyai cakupan cadangan.");
            JSONObject row = checkedSource(document.optJSONObject("row"),
                    scopeDocument.optJSONObject("scope").optString("site"));
            String scopeId = document.optString("scopeId");
            String key = sourceKey(row);
            JSONObject receiptDocument = receiptDocuments.get(
                    scopeId + ":" + document.optString("receiptId"));
            need(id.equals(childId(scopeId, key)) &&
                            NativeOffice.hash(core(row)).equals(document.optString("sourceHash")) &&
                            NativeOffice.hash(row.optJSONObject("body"))
                                    .equals(document.optString("bodyHash")) &&
                            receiptDocument != null,
                    "Sumber cloud cadangan berbeda dari riwayat penerimaannya.");
            JSONArray packetEvidence = NativeRecovery.acceptedOwnSnapshot(
                    receiptDocument.optJSONObject("packet")).optJSONArray("evidence");
            boolean matched = false;
            for (int i = 0; packetEvidence != null && i < packetEvidence.length(); i++) {
                if (sourceKey(packetEvidence.optJSONObject(i)).equals(key) &&
                        same(packetEvidence.optJSONObject(i), row)) {
                    matched = true;
                }
            }
            need(matched, "Isi atau riwayat sumber cloud cadangan berbeda dari paket asli.");
            try (Cursor cursor = db.rawQuery("SELECT scope_id,source_key FROM " + SOURCES +
                            " WHERE id=?", new String[]{id})) {
                need(cursor.moveToFirst() && cursor.getString(0).equals(scopeId) &&
                                cursor.getString(1).equals(key),
                        "Kolom sumber cloud cadangan berbeda dari isinya.");
            }
            // A scope may hold only one source document per key.
            need(sourceDocuments.computeIfAbsent(scopeId, ignored -> new HashMap<>())
                            .put(key, document) == null,
                    "Sumber cloud cadangan ganda.");
        }

        // Each manifest must list exactly the stored receipts of its scope, each identical and
        // once, and exactly the stored sources with matching receipt id and hashes. A manifest
        // listing R1 and R2 while the scope also stores R3 fails the count check.
        for (String scopeId : scopes) {
            JSONObject manifest = scopeDocuments.get(scopeId).optJSONObject("manifest");
            JSONArray manifestReceipts = manifest.optJSONArray("receipts");
            JSONArray manifestSources = manifest.optJSONArray("sources");
            Set<String> seen = new HashSet<>();
            for (int i = 0; i < manifestReceipts.length(); i++) {
                JSONObject receipt = manifestReceipts.optJSONObject(i);
                JSONObject document = receiptDocuments.get(scopeId + ":" + receipt.optString("id"));
                need(document != null && same(document.optJSONObject("receipt"), receipt) &&
                                seen.add(receipt.optString("id")),
                        "Daftar tanda terima cloud cadangan belum lengkap.");
            }
            int retained = 0;
            // Counting keys that start with the scope id and a colon gives the number of stored
            // receipts for this scope.
            for (String key : receiptDocuments.keySet()) if (key.startsWith(scopeId + ":")) retained++;
            need(retained == seen.size(), "Ada tanda terima cloud di luar daftar cadangan.");
            Map<String, JSONObject> sources = sourceDocuments.getOrDefault(scopeId, Map.of());
            need(sources.size() == manifestSources.length(),
                    "Jumlah sumber cloud cadangan belum lengkap.");
            seen.clear();
            for (int i = 0; i < manifestSources.length(); i++) {
                JSONObject reference = manifestSources.optJSONObject(i);
                JSONObject document = sources.get(sourceKey(reference));
                need(document != null && seen.add(sourceKey(reference)) &&
                                reference.optString("receiptId").equals(document.optString("receiptId")) &&
                                reference.optString("sourceHash").equals(document.optString("sourceHash")) &&
                                reference.optString("bodyHash").equals(document.optString("bodyHash")),
                        "Dasar sumber cloud cadangan berbeda dari daftar aslinya.");
            }
        }
    }

    /**
     * One downloaded, checked but unapplied server copy, together with the identity it was checked
     * under. For download, receipts maps receipt id to {receipt, packet} and rows maps sourceKey
     * to row. verifyStoredBaseline uses empty maps only for identity checks. Once closed,
     * current() and previewPhotos refuse it.
     */
    static final class Plan implements AutoCloseable {
        private final NativeSharedReferences.Scope scope;
        private final boolean qa;
        /**
         * Computed from scope and qa in the constructor, so it always equals id(scope, qa).
         */
        private final String scopeId;
        /**
         * Lease, authority and resetGeneration are the values captured when the plan was built;
         * current() compares each with the live value.
         */
        private final String lease;
        private final long authority;
        private final long resetGeneration;
        private final JSONObject manifest;
        private final LinkedHashMap<String, JSONObject> receipts;
        private final LinkedHashMap<String, JSONObject> rows;
        /**
         * For download plans this is the hash of localState at preview time; for baseline checks
         * it is the verificationFingerprint.
         */
        final String localFingerprint;
        /**
         * Counts shown in the preview; apply reads its photo count for its response.
         */
        final JSONObject summary;
        private JSONArray photoPreviews = new JSONArray();
        private boolean closed;

        private Plan(NativeSharedReferences.Scope scope, boolean qa, String lease,
                     long authority, long resetGeneration, JSONObject manifest,
                     LinkedHashMap<String, JSONObject> receipts,
                     LinkedHashMap<String, JSONObject> rows, String localFingerprint,
                     JSONObject summary) {
            this.scope = scope;
            this.qa = qa;
            this.scopeId = id(scope, qa);
            this.lease = lease;
            this.authority = authority;
            this.resetGeneration = resetGeneration;
            this.manifest = manifest;
            this.receipts = receipts;
            this.rows = rows;
            this.localFingerprint = localFingerprint;
            this.summary = summary;
        }

        /**
         * Marks the plan closed and empties its maps and preview list, dropping the downloaded
         * packets. Calling it again has no further effect, and a closed plan cannot be reopened.
         */
        @Override
        public void close() {
            closed = true;
            receipts.clear();
            rows.clear();
            photoPreviews = new JSONArray();
        }
    }
}
