/*
 * Keeps the app's local records in SQLite and guards every change with revision checks. Reads go
 * through NativeLargeText.snapshot, and row() builds each record's JSON, fetching the body
 * separately with NativeLargeText.read. save() and correct() both lead to commit(). commit()
 * checks the kind, storage scope, revision, context and per-kind rules, cleans the module fields,
 * and rejects duplicates. It then snapshots the prior row into history, raises the revision and
 * drops any working copy, all in one transaction. Working copies hold interim edits of saved
 * records under their own revision counter, and commit() must be given that counter. Once
 * revokeWrites() is called, every write path is refused.
 */
package id.co.cynolin.admin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.time.Instant;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Schema version 11 is passed to SQLiteOpenHelper, and onUpgrade treats 11 as its ceiling.
 */
final class NativeStore extends SQLiteOpenHelper {
    /**
     * The flag is volatile so a revoke from another thread is seen by later writes; nothing in
     * this class clears it again.
     */
    private volatile boolean writesRevoked;

    void revokeWrites() { writesRevoked = true; }

    /**
     * The write paths commit, saveWorkingCopy and discardWorkingCopy all open the database through
     * this override, so after a revoke they throw before any transaction starts.
     */
    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        if (writesRevoked)
            throw new IllegalStateException("Izin akun berubah. Masuk kembali sebelum menyimpan; isian dan catatan yang ada tetap dipertahankan.");
        return super.getWritableDatabase();
    }
    private final Context appContext;
    Context context() { return appContext; }

    NativeStore(Context context) { this(context, "delta-native-local.db"); }
    NativeStore(Context context, String name) {
        super(context, name, null, 11);
        // The application context is stored, not the one passed in, so context() hands out the
        // long-lived context.
        appContext = context.getApplicationContext();
        NativeEvidence.init(context);
    }

    /**
     * Maps a kind to the department column used for storage: unit and stock go to shared-assets,
     * unit-work kinds to shared-unit-work, movement to shared-stock-work, and any other kind keeps
     * the caller's department; e.g. ("note", "logistics") stays "logistics".
     */
    private String scope(String kind, String department) {
        if (kind.equals("unit") || kind.equals("stock")) return "shared-assets";
        if (NativeModules.unitWork(kind)) return "shared-unit-work";
        if (kind.equals("movement")) return "shared-stock-work";
        return department;
    }
    @Override public void onCreate(SQLiteDatabase db) { createSchema(db); }
    /**
     * Builds the complete current schema on a fresh database; onUpgrade creates the same pieces
     * step by step for older files.
     */
    static void createSchema(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE records(id TEXT PRIMARY KEY,kind TEXT NOT NULL,site TEXT NOT NULL,department TEXT NOT NULL,title TEXT NOT NULL,body TEXT NOT NULL,status TEXT NOT NULL CHECK(status IN ('draft','saved')),revision INTEGER NOT NULL,updated_at TEXT NOT NULL)");
        // The index columns match the filtered query in list(), which uses kind, site and
        // department and then sorts by updated_at.
        db.execSQL("CREATE INDEX record_scope ON records(kind,site,department,updated_at)");
        // The (record_id, revision) key allows one snapshot per replaced revision, so a repeated
        // history insert for the same revision fails.
        db.execSQL("CREATE TABLE history(record_id TEXT NOT NULL,revision INTEGER NOT NULL,snapshot TEXT NOT NULL,reason TEXT NOT NULL DEFAULT '',changed_at TEXT NOT NULL DEFAULT '',PRIMARY KEY(record_id,revision))");
        createWorkingCopies(db);
        NativeMaps.create(db);
        NativePlanning.create(db);
        NativeSupply.create(db);
        NativeField.create(db);
        NativeOffice.create(db);
        NativeSites.create(db);
        NativeReconciliation.create(db);
        NativeBackup.create(db);
        NativeAttendance.create(db);
        NativeAttendanceRoster.create(db);
        NativeOwnCloudResume.create(db);
    }
    private static void createWorkingCopies(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE working_copies(record_id TEXT PRIMARY KEY,base_revision INTEGER NOT NULL,revision INTEGER NOT NULL,body TEXT NOT NULL,reason TEXT NOT NULL,updated_at TEXT NOT NULL)");
    }
    /**
     * The steps are cumulative; e.g. upgrading from 4 runs the creates for versions 5 through 11
     * in order.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 1 || newVersion > 11)
            throw new IllegalStateException("Versi penyimpanan belum didukung.");
        if (oldVersion < 2) {
            // The empty defaults let existing history rows gain the new columns without values.
            db.execSQL("ALTER TABLE history ADD COLUMN reason TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE history ADD COLUMN changed_at TEXT NOT NULL DEFAULT ''");
            createWorkingCopies(db);
        }
        if (oldVersion < 3) NativeMaps.create(db);
        if (oldVersion < 4) {
            NativePlanning.create(db);
            NativeSupply.create(db);
            NativeField.create(db);
        }
        if (oldVersion < 5) NativeOffice.create(db);
        if (oldVersion < 6) NativeSites.create(db);
        if (oldVersion < 7) NativeReconciliation.create(db);
        if (oldVersion < 8) NativeBackup.create(db);
        if (oldVersion < 9) NativeAttendance.create(db);
        if (oldVersion < 10) NativeAttendanceRoster.create(db);
        if (oldVersion < 11) NativeOwnCloudResume.create(db);
    }

    /**
     * Expects the cursor columns in the order id, kind, site, department, title, status, revision,
     * updated_at; the body is not among them and is fetched by id instead.
     */
    private JSONObject row(SQLiteDatabase db, Cursor cursor) {
        try {
            String body = NativeLargeText.read(db, NativeLargeText.Document.RECORD_BODY,
                    "id=?", new String[]{ cursor.getString(0) });
            if (body == null) throw new IllegalStateException("Isi catatan berubah saat dibaca.");
            return new JSONObject().put("id", cursor.getString(0)).put("kind", cursor.getString(1))
                    .put("site", cursor.getString(2)).put("department", cursor.getString(3))
                    .put("title", cursor.getString(4)).put("body", new JSONObject(body))
                    .put("status", cursor.getString(5)).put("revision", cursor.getInt(6))
                    .put("updatedAt", cursor.getString(7));
        } catch (Exception error) {
            // Any failure, including malformed body JSON, is rethrown as one unchecked error with
            // the cause attached.
            throw new IllegalStateException("Catatan lokal tidak dapat dibaca.", error);
        }
    }
    /**
     * Returns null when no row has this id; commit() relies on that null to treat a record as new.
     */
    JSONObject get(String id) {
        var db = getReadableDatabase();
        return NativeLargeText.snapshot(db, () -> {
            try (Cursor cursor = db.rawQuery("SELECT id,kind,site,department,title,status,revision,updated_at FROM records WHERE id=?", new String[]{ id })) {
                return cursor.moveToFirst() ? row(db, cursor) : null;
            }
        });
    }
    JSONArray list(String kind, String site, String department) {
        // An empty kind lists every kind for the department together with the three shared
        // departments that scope() can produce.
        boolean all = kind.isEmpty();
        String where = all ? "site=? AND (department=? OR department IN ('shared-assets','shared-unit-work','shared-stock-work'))" : "site=? AND department=? AND kind=?";
        // For a specific kind the department goes through scope(); e.g. list("stock", site,
        // "logistics") actually queries department shared-assets.
        String[] args = all ? new String[]{site,department} : new String[]{site,scope(kind,department),kind};
        var db = getReadableDatabase();
        return NativeLargeText.snapshot(db, () -> {
            JSONArray output = new JSONArray();
            // Only the two fixed where strings are concatenated; all values are bound through
            // args. Rows come newest updated_at first, with ties ordered by id.
            try (Cursor cursor = db.rawQuery("SELECT id,kind,site,department,title,status,revision,updated_at FROM records WHERE " + where + " ORDER BY updated_at DESC,id", args)) {
                while (cursor.moveToNext()) output.put(row(db, cursor));
            }
            return output;
        });
    }
    /**
     * Unlike list(), no department filter applies, so every department at the site is returned.
     */
    JSONArray allAtSite(String site) {
        var db = getReadableDatabase();
        return NativeLargeText.snapshot(db, () -> {
            JSONArray output = new JSONArray();
            try (Cursor cursor = db.rawQuery("SELECT id,kind,site,department,title,status,revision,updated_at FROM records WHERE site=? ORDER BY updated_at DESC,id", new String[]{site})) {
                while (cursor.moveToNext()) output.put(row(db, cursor));
            }
            return output;
        });
    }
    /**
     * Uses the same department rule as list() with an empty kind, narrowed to one status; it
     * counts rows without reading any bodies.
     */
    int count(String site, String department, String status) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM records WHERE site=? AND (department=? OR department IN ('shared-assets','shared-unit-work','shared-stock-work')) AND status=?", new String[]{site,department,status})) {
            cursor.moveToFirst(); return cursor.getInt(0);
        }
    }

    /**
     * A plain save passes an empty reason and working revision 0, so it can create records or
     * update drafts but cannot replace a saved record.
     */
    String save(String id, int revision, String kind, String site, String department, String title, JSONObject body, boolean draft) {
        return commit(id, revision, kind, site, department, title, body, draft, "", 0);
    }
    /**
     * A correction always produces a saved record and needs a non-blank reason, which is stored
     * trimmed.
     */
    String correct(String id, int revision, String kind, String site, String department, String title, JSONObject body, String reason, int workingRevision) {
        NativeRules.require(reason, "Alasan perubahan");
        return commit(id, revision, kind, site, department, title, body, false, reason.trim(), workingRevision);
    }
    private String commit(String id, int revision, String kind, String site, String department, String title, JSONObject body, boolean draft, String reason, int workingRevision) {
        NativeRules.require(site, "site"); NativeRules.require(department, "bidang");
        // The body budget is checked before any database work starts.
        NativeWork.bodyBudget(body);
        if (!Set.of("unit","stock","note","constraint","document","operation","fuel","maintenance","movement").contains(kind))
            throw new IllegalArgumentException("Jenis catatan belum tersedia.");
        String storageDepartment = scope(kind, department);
        // Unit-work and movement titles are built later from their bodies, so only the other kinds
        // need a caller-supplied title, and only on a final save.
        if (!draft && !NativeModules.unitWork(kind) && !kind.equals("movement")) NativeRules.require(title, "nama atau judul");
        // Every check and write below runs inside this transaction; endTransaction in the finally
        // block rolls everything back unless setTransactionSuccessful was reached.
        var db = getWritableDatabase(); db.beginTransaction();
        try {
            // With an empty id a fresh UUID is generated, get() then returns null, and the
            // caller's revision must be 0.
            String recordId = id.isEmpty() ? UUID.randomUUID().toString() : id;
            JSONObject previous = get(recordId);
            // Only new records need a site that accepts new work; edits to existing records skip
            // this check.
            if (previous == null && !NativeSites.newWorkAllowed(this, site))
                throw new IllegalStateException("Lokasi tidak aktif. Pilih lokasi kerja aktif untuk catatan baru.");
            // A non-empty reason marks the correction path, which only applies to a record already
            // saved.
            if (!reason.isEmpty() && (previous == null || !previous.optString("status").equals("saved")))
                throw new IllegalArgumentException("Pilih catatan tersimpan yang hendak diubah.");
            // Optimistic locking: the caller passes the revision it last read. For example, if it
            // read 3 while another save moved the row to 4, this throws; new records must pass 0.
            if (previous == null && revision != 0 || previous != null && previous.optInt("revision") != revision)
                throw new IllegalStateException("Versi catatan berubah. Buka ulang catatan sebelum menyimpan.");
            // The stored department is compared with the scoped value, so a unit saved under
            // shared-assets still matches whatever department the caller sends. Kind and site can
            // never change.
            if (previous != null && (!previous.optString("site").equals(site) || !previous.optString("department").equals(storageDepartment) || !previous.optString("kind").equals(kind)))
                throw new IllegalStateException("Konteks catatan berubah.");
            // Replacing a saved record keeps it saved, requires a reason, never applies to
            // documents, and requires the working copy revision to match.
            if (previous != null && previous.optString("status").equals("saved")) {
                if (draft) throw new IllegalArgumentException("Catatan tersimpan tetap tersimpan. Gunakan perubahan sementara untuk melanjutkan nanti.");
                NativeRules.require(reason, "Alasan perubahan");
                if (kind.equals("document")) throw new IllegalArgumentException("Dokumen asli tidak dapat ditimpa. Pilih dokumen baru.");
                // A working revision of 0 asserts that no working copy exists.
                checkWorkingVersion(recordId, workingRevision);
                // Stock name, category, unit and location are fixed, compared trimmed and
                // case-insensitively; e.g. "Oli " against "oli" passes.
                if (kind.equals("stock")) for (String key : new String[]{"name","category","unit","location"}) if (!previous.getJSONObject("body").optString(key).trim().equalsIgnoreCase(body.optString(key).trim()))
                    throw new IllegalArgumentException("Nama, kategori, satuan dan lokasi barang dipertahankan. Tambahkan barang lain untuk identitas berbeda.");
                // Code, brand and part number may still be filled in while blank, but once set
                // they must stay exactly equal.
                if (kind.equals("stock")) for (String key : new String[]{"code","brand","partNumber"}) if (!previous.getJSONObject("body").optString(key).isBlank() && !previous.getJSONObject("body").optString(key).equals(body.optString(key)))
                    throw new IllegalArgumentException("Kode, merek dan part number yang sudah terisi dipertahankan agar acuan stok tidak berubah. Catatan, model dan foto masih dapat diperbarui.");
                // Unit code, type and meter are locked only when some plan, field entry or work
                // record already references this unit.
                if (kind.equals("unit") && hasUnitWork(recordId)) for (String key : new String[]{"code","type","meter"}) if (!previous.getJSONObject("body").optString(key).equals(body.optString(key)))
                    throw new IllegalArgumentException("Identitas dan meter unit sudah dipakai pada laporan. Yang dapat diperbarui adalah operator, penempatan dan catatan.");
            }
            if (NativeModules.unitWork(kind)) {
                // The prepared body replaces the caller's body, and the caller's title is
                // overwritten by the unit code joined to the module title.
                body = NativeWork.prepare(this, kind, site, body, previous, draft);
                title = body.optString("unitCode") + " · " + NativeModules.get(kind).title();
            }
            if (kind.equals("movement")) {
                // Movement bodies are prepared with the record id, and their title comes from the
                // movement kind's label and the stock name.
                body = NativeStock.prepare(this, site, recordId, body, previous, draft);
                title = NativeStock.actionLabel(body.optString("movementKind")) + " · " + body.optString("stockName");
            }
            // For every kind except document, each module field is cleaned and written back into
            // the body. It is then limited to 4000 characters and required only on a final save.
            // Choice values must be in the field's list, and dates must be valid and not later
            // than NativeRules.today() when compared as strings.
            if (!kind.equals("document")) for (NativeModules.Field field : NativeModules.get(kind).fields()) {
                String value = NativeRules.clean(body.optString(field.key()));
                NativeJson.put(body, field.key(), value);
                if (value.length() > 4000) throw new IllegalArgumentException(field.label() + " terlalu panjang.");
                if (!draft && field.required()) NativeRules.require(value, field.label());
                if (!value.isEmpty() && field.type().equals("choice") && !field.choices().contains(value)) throw new IllegalArgumentException("Periksa " + field.label() + ".");
                if (!value.isEmpty() && field.type().equals("date") && (!NativeRules.validDate(value) || value.compareTo(NativeRules.today()) > 0)) throw new IllegalArgumentException("Periksa tanggal laporan.");
            }
            // A final save of stock in category BBM must use the unit liter.
            if (!draft && kind.equals("stock") && body.optString("category").equals("BBM") && !body.optString("unit").equals("liter")) throw new IllegalArgumentException("BBM memakai satuan liter.");
            // Photos are checked against the site only on a final save, and only when the array is
            // non-empty.
            if (!draft && body.optJSONArray("photos") != null && body.optJSONArray("photos").length() > 0 && !NativeEvidence.validPhotos(body.optJSONArray("photos"), site)) throw new IllegalArgumentException("Periksa foto bukti yang asli pada site ini.");
            if (!draft && body.has("geoFix") && !NativeLocationCapture.valid(body.optJSONObject("geoFix"))) throw new IllegalArgumentException("Acuan lokasi perangkat belum sah. Ambil lokasi kembali.");
            // A saved record may only be replaced when its canonical body JSON actually differs
            // from the stored one.
            if (previous != null && previous.optString("status").equals("saved") && NativeJson.canonical(body).equals(NativeJson.canonical(previous.optJSONObject("body")))) throw new IllegalArgumentException("Belum ada isi yang berubah. Catatan tersimpan tetap dipertahankan.");
            if (kind.equals("stock") && !draft && NativeInventory.CATEGORIES.contains(body.optString("category"))) { NativeJson.put(body, "catalogSchema", 1); NativeInventory.metadata(body, new JSONObject()); }
            if (kind.equals("stock") && !draft) {
                // The "logistics" argument is mapped to shared-assets by scope(), so this covers
                // every stock item at the site. Drafts and the record itself are skipped, and a
                // match on all four normalized identity fields is rejected.
                JSONArray existing = list("stock", site, "logistics");
                for (int i = 0; i < existing.length(); i++) { JSONObject item = existing.optJSONObject(i);
                    if (!item.optString("id").equals(recordId) && item.optString("status").equals("saved")) {
                        JSONObject other = item.optJSONObject("body"); boolean same = true;
                        for (String key : List.of("name","category","unit","location")) if (!NativeStock.norm(other.optString(key)).equals(NativeStock.norm(body.optString(key)))) same = false;
                        // The message depends on whether the matching item was hidden by a
                        // deletion, which points the user to restore it.
                        if (same) throw new IllegalArgumentException(NativeSparepartDeletion.hidden(this, site, item.optString("id"))
                                ? "Suku cadang yang sama pernah dihapus dari daftar. Buka Data suku cadang lalu tampilkan kembali data yang dihapus."
                                : "Barang dengan nama, kategori, satuan dan lokasi yang sama sudah tersedia.");
                    }
                } }
            // Unit numbers must be unique among saved units at the same site and storage
            // department, compared trimmed and case-insensitively; a hidden match gets its own
            // message.
            if (!draft && kind.equals("unit")) try (Cursor duplicate = db.rawQuery("SELECT id FROM records WHERE kind='unit' AND site=? AND department=? AND status='saved' AND id<>?", new String[]{site,storageDepartment,recordId})) {
                while (duplicate.moveToNext()) { JSONObject item = get(duplicate.getString(0)); if (item == null) throw new IllegalStateException("Identitas unit berubah saat dibaca."); if (item.optJSONObject("body").optString("code").trim().equalsIgnoreCase(body.optString("code").trim())) throw new IllegalArgumentException(NativeUnitDeletion.hidden(this, site, item.optString("id"))
                        ? "Nomor lambung ini pernah dihapus dari daftar. Buka Data unit lalu Unit yang dihapus untuk menampilkannya kembali."
                        : "Nomor lambung sudah terdaftar pada lokasi ini."); }
            }
            // One timestamp serves both history.changed_at and records.updated_at.
            String now = Instant.now().toString();
            if (previous != null) {
                // The full previous record JSON is kept under its old revision; e.g. replacing
                // revision 3 writes history revision 3 and the record becomes 4.
                ContentValues item = new ContentValues(); item.put("record_id", recordId); item.put("revision", revision); item.put("snapshot", previous.toString()); item.put("reason", reason); item.put("changed_at", now); db.insertOrThrow("history", null, item);
            }
            // A blank title is stored as a placeholder text, and the revision always rises by
            // exactly one.
            ContentValues values = new ContentValues(); values.put("id", recordId); values.put("kind", kind); values.put("site", site); values.put("department", storageDepartment); values.put("title", title.trim().isEmpty() ? "Catatan belum diberi judul" : title.trim()); values.put("body", body.toString()); values.put("status", draft ? "draft" : "saved"); values.put("revision", revision + 1); values.put("updated_at", now);
            // The update repeats the revision check in its where clause, so a row changed since
            // get() matches nothing and the save fails.
            if (previous == null) db.insertOrThrow("records", null, values);
            else if (db.update("records", values, "id=? AND revision=?", new String[]{recordId,String.valueOf(revision)}) != 1) throw new IllegalStateException("Catatan sudah diperbarui.");
            // Any pending working copy is dropped whenever a commit succeeds, including draft
            // saves.
            db.delete("working_copies", "record_id=?", new String[]{recordId});
            db.setTransactionSuccessful(); return recordId;
        } catch (RuntimeException error) { throw error; } catch (Exception error) { throw new IllegalStateException("Catatan belum tersimpan.", error); }
        finally { db.endTransaction(); }
    }
    /**
     * Checks planning and field references first, then loads every operation, fuel and maintenance
     * record across all sites and compares body.unitId, so the cost grows with those records.
     */
    boolean hasUnitWork(String unitId) {
        if (NativePlanning.referencesUnit(this, unitId) || NativeField.referencesUnit(this, unitId)) return true;
        var db = getReadableDatabase();
        return NativeLargeText.snapshot(db, () -> {
            try (Cursor cursor = db.rawQuery("SELECT id FROM records WHERE kind IN ('operation','fuel','maintenance')", null)) {
                while (cursor.moveToNext()) { JSONObject row = get(cursor.getString(0)); if (row == null) throw new IllegalStateException("Acuan unit berubah saat dibaca."); if (row.optJSONObject("body").optString("unitId").equals(unitId)) return true; }
                return false;
            }
        });
    }

    /**
     * Returns null when the record has no working copy; the body is fetched through
     * NativeLargeText like record bodies.
     */
    JSONObject workingCopy(String recordId) {
        var db = getReadableDatabase();
        return NativeLargeText.snapshot(db, () -> {
            try (Cursor cursor = db.rawQuery("SELECT base_revision,revision,reason,updated_at FROM working_copies WHERE record_id=?", new String[]{recordId})) {
                if (!cursor.moveToFirst()) return null;
                String body = NativeLargeText.read(db, NativeLargeText.Document.RECORD_WORKING,
                        "record_id=?", new String[]{recordId});
                if (body == null) throw new IllegalStateException("Isian sementara berubah saat dibaca.");
                try {
                    return new JSONObject().put("baseRevision", cursor.getInt(0))
                            .put("revision", cursor.getInt(1)).put("body", new JSONObject(body))
                            .put("reason", cursor.getString(2)).put("updatedAt", cursor.getString(3));
                } catch (Exception error) { throw new IllegalStateException("Isian sementara belum dapat dibaca.", error); }
            }
        });
    }
    /**
     * A missing working copy counts as revision 0; e.g. an expected 2 against a stored 3 throws.
     */
    private void checkWorkingVersion(String recordId, int expected) {
        JSONObject current = workingCopy(recordId);
        if ((current == null ? 0 : current.optInt("revision")) != expected)
            throw new IllegalStateException("Perubahan sementara sudah diperbarui. Isian tetap tersedia; buka ulang versi terbaru.");
    }

    /**
     * Working copies exist only for saved, non-document records at the given base revision. The
     * first save passes 0, inserts revision 1 and returns 1; the next call passes 1 and gets 2.
     * The body gets only the budget check here; full validation happens at commit.
     */
    int saveWorkingCopy(String recordId, int baseRevision, int expectedRevision, JSONObject body, String reason) {
        NativeWork.bodyBudget(body);
        // The length limit applies to the reason before trimming.
        if (reason.length() > 4000) throw new IllegalArgumentException("Alasan perubahan terlalu panjang.");
        var db = getWritableDatabase(); db.beginTransaction();
        try {
            JSONObject saved = get(recordId);
            if (saved == null || !saved.optString("status").equals("saved") || saved.optInt("revision") != baseRevision) throw new IllegalStateException("Catatan sudah berubah. Buka ulang versi terbaru.");
            if (saved.optString("kind").equals("document")) throw new IllegalArgumentException("Dokumen asli tidak dapat ditimpa.");
            checkWorkingVersion(recordId, expectedRevision);
            ContentValues values = new ContentValues(); values.put("record_id", recordId); values.put("base_revision", baseRevision); values.put("revision", expectedRevision + 1); values.put("body", body.toString()); values.put("reason", reason.trim()); values.put("updated_at", Instant.now().toString());
            // The insert cannot collide, because checkWorkingVersion has already confirmed that no
            // copy exists when 0 is expected.
            if (expectedRevision == 0) db.insertOrThrow("working_copies", null, values);
            else if (db.update("working_copies", values, "record_id=? AND revision=?", new String[]{recordId,String.valueOf(expectedRevision)}) != 1) throw new IllegalStateException("Perubahan sementara sudah diperbarui.");
            db.setTransactionSuccessful(); return expectedRevision + 1;
        } finally { db.endTransaction(); }
    }

    /**
     * Unlike saveWorkingCopy, the record's status is not checked; it only needs the base revision
     * and the working revision to match.
     */
    void discardWorkingCopy(String recordId, int baseRevision, int expectedRevision) {
        var db = getWritableDatabase(); db.beginTransaction();
        try {
            JSONObject saved = get(recordId);
            if (saved == null || saved.optInt("revision") != baseRevision) throw new IllegalStateException("Catatan sudah berubah. Buka ulang versi terbaru.");
            checkWorkingVersion(recordId, expectedRevision);
            db.delete("working_copies", "record_id=?", new String[]{recordId});
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    JSONArray history(String recordId) {
        var db = getReadableDatabase();
        return NativeLargeText.snapshot(db, () -> {
            JSONArray output = new JSONArray();
            // Snapshots come newest revision first, each body fetched by record id and revision.
            try (Cursor cursor = db.rawQuery("SELECT revision,reason,changed_at FROM history WHERE record_id=? ORDER BY revision DESC", new String[]{recordId})) {
                while (cursor.moveToNext()) {
                    try {
                        String snapshot = NativeLargeText.read(db, NativeLargeText.Document.RECORD_HISTORY,
                                "record_id=? AND revision=?", new String[]{recordId, String.valueOf(cursor.getInt(0))});
                        if (snapshot == null) throw new IllegalStateException("Riwayat berubah saat dibaca.");
                        output.put(new JSONObject().put("revision", cursor.getInt(0))
                                .put("snapshot", new JSONObject(snapshot))
                                .put("reason", cursor.getString(1)).put("changedAt", cursor.getString(2)));
                    } catch (Exception error) {
                        throw new IllegalStateException("Riwayat belum dapat dibaca.", error);
                    }
                }
            }
            // The collected list is handed to NativeOwnCloudResume.history together with the
            // record id, and its return value is the result.
            return NativeOwnCloudResume.history(this, recordId, output);
        });
    }
}
