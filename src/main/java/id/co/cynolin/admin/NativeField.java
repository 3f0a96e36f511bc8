/*
 * Keeps per-site field records for the kinds in KINDS in SQLite, checks them against kind-specific
 * rules, and builds daily views and versioned local packets from them. Writes (save, saveWorking,
 * discardWorking) run in a transaction, check the revision the caller last read, move the replaced
 * row into field_history and, on save, delete any working copy. Reads (get, list, history,
 * working) load each JSON body through NativeLargeText rather than from the selected columns.
 * validate copies and enriches a body with plans, jobs and operational sources; the summary
 * methods rebuild a day from current rows plus saved history snapshots. review fingerprints every
 * site source, and prepare freezes that review into a field_packets row whose version must follow
 * the one the caller saw.
 */
package id.co.cynolin.admin;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.Normalizer;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no fields besides the constant list; every method is static and is handed the store or
 * database it works on, so all state lives in the tables created below.
 */
final class NativeField {
    /**
     * save rejects any kind outside this list before it validates anything. validate's switch has
     * a branch for each listed kind and throws for any other value.
     */
    static final List<String> KINDS = List.of("qc", "opname", "constraint", "job", "support", "materialStock", "material", "profile");

    /**
     * Sets up the four tables. field_records holds the current revision of each id. field_history
     * keeps one snapshot per id and replaced revision. field_work holds at most one working copy
     * per id, because id is its primary key. field_packets stores packet versions, and
     * UNIQUE(site,day,version) stops two packets for one site and day from sharing a version
     * number. The field_scope index matches the site and kind filters and the updated_at ordering
     * used by list.
     */
    static void create(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE field_records(id TEXT PRIMARY KEY,site TEXT NOT NULL,kind TEXT NOT NULL,status TEXT NOT NULL,revision INTEGER NOT NULL,body TEXT NOT NULL,updated_at TEXT NOT NULL)");
        db.execSQL("CREATE INDEX field_scope ON field_records(site,kind,updated_at)");
        db.execSQL("CREATE TABLE field_history(id TEXT NOT NULL,revision INTEGER NOT NULL,snapshot TEXT NOT NULL,reason TEXT NOT NULL,changed_at TEXT NOT NULL,PRIMARY KEY(id,revision))");
        db.execSQL("CREATE TABLE field_work(id TEXT PRIMARY KEY,base_revision INTEGER NOT NULL,revision INTEGER NOT NULL,body TEXT NOT NULL,reason TEXT NOT NULL)");
        db.execSQL("CREATE TABLE field_packets(id TEXT NOT NULL,site TEXT NOT NULL,day TEXT NOT NULL,version INTEGER NOT NULL,body TEXT NOT NULL,PRIMARY KEY(id,version),UNIQUE(site,day,version))");
    }

    /**
     * Pairs arguments as key, value, key, value: j("a", 1, "b", 2) gives {"a":1,"b":2}. Keys pass
     * through String.valueOf, and values go through NativeJson.put. With an odd number of
     * arguments, values[i + 1] runs past the end of the array and throws
     * ArrayIndexOutOfBoundsException.
     */
    static JSONObject j(Object... values) {
        JSONObject object = new JSONObject();
        for (int i = 0; i < values.length; i += 2) NativeJson.put(object, String.valueOf(values[i]), values[i + 1]);
        return object;
    }

    /**
     * Loads a body stored as a NativeLargeText document, selected by the given where clause. A
     * null result means the document is not available locally, and the read stops with
     * IllegalStateException. Callers never receive a record with a missing body.
     */
    private static JSONObject fieldDocument(SQLiteDatabase database, NativeLargeText.Document document,
                                           String whereClause, String[] whereArgs) {
        String json = NativeLargeText.read(database, document, whereClause, whereArgs);
        // The message tells the user that the local source is incomplete while the record itself
        // stays stored.
        if (json == null) throw new IllegalStateException("Sumber lapangan lokal belum lengkap; catatan tetap disimpan.");
        return parse(json);
    }

    /**
     * Expects a cursor whose columns are, in order, id, site, kind, status, revision and
     * updated_at, as selected in get and list. The body is not one of those columns. It is fetched
     * as the FIELD_RECORD document keyed by that row's site and id, so each returned record costs
     * a second read. Reordering the SELECT columns would put wrong values under these keys.
     */
    private static JSONObject row(SQLiteDatabase database, Cursor cursor) {
        return j("id", cursor.getString(0), "site", cursor.getString(1), "kind", cursor.getString(2),
                "status", cursor.getString(3), "revision", cursor.getInt(4),
                "body", fieldDocument(database, NativeLargeText.Document.FIELD_RECORD,
                        "site=? AND id=?", new String[]{cursor.getString(1), cursor.getString(0)}),
                "updatedAt", cursor.getString(5));
    }

    /**
     * Any parse failure becomes an IllegalStateException that keeps the original cause, so every
     * caller sees a single exception type for an unreadable body.
     */
    private static JSONObject parse(String body) {
        try { return new JSONObject(body); } catch (Exception cause) { throw new IllegalStateException("Sumber lapangan tidak dapat dibaca.", cause); }
    }

    /**
     * Returns null when no row has both this site and this id. A record is therefore invisible
     * when it is looked up under another site, and many callers depend on that as their site
     * check.
     */
    static JSONObject get(NativeStore store, String site, String id) {
        var database = store.getReadableDatabase();
        return NativeLargeText.snapshot(database, () -> {
            // The query runs inside the callback passed to NativeLargeText.snapshot, so the row
            // and its body document are read within the same call.
            try (Cursor cursor = database.rawQuery("SELECT id,site,kind,status,revision,updated_at FROM field_records WHERE site=? AND id=?", new String[]{site, id})) {
                return cursor.moveToFirst() ? row(database, cursor) : null;
            }
        });
    }

    /**
     * An empty kind drops the kind filter and returns every kind at the site; sourceRows and
     * summary use it that way. Rows come newest first by the updated_at text, with id breaking
     * ties.
     */
    static JSONArray list(NativeStore store, String site, String kind) {
        var database = store.getReadableDatabase();
        return NativeLargeText.snapshot(database, () -> {
            JSONArray result = new JSONArray();
            // The SQL text and the argument array are built from the same kind.isEmpty() test, so
            // the number of ? placeholders always matches the number of arguments.
            try (Cursor cursor = database.rawQuery("SELECT id,site,kind,status,revision,updated_at FROM field_records WHERE site=?"
                            + (kind.isEmpty() ? "" : " AND kind=?") + " ORDER BY updated_at DESC,id",
                    kind.isEmpty() ? new String[]{site} : new String[]{site, kind})) {
                while (cursor.moveToNext()) result.put(row(database, cursor));
            }
            return result;
        });
    }

    /**
     * field_history is keyed only by id, so the record is first looked up through get to make sure
     * it belongs to this site. Without that check, a known id could expose another site's history.
     * Entries come newest revision first. Each snapshot is the whole record object as it stood
     * before that revision was replaced, with status, revision and body included.
     */
    static JSONArray history(NativeStore store, String site, String id) {
        var database = store.getReadableDatabase();
        return NativeLargeText.snapshot(database, () -> {
            if (get(store, site, id) == null) throw new IllegalArgumentException("Catatan tidak ditemukan pada site ini.");
            JSONArray result = new JSONArray();
            try (Cursor cursor = database.rawQuery("SELECT revision,reason,changed_at FROM field_history WHERE id=? ORDER BY revision DESC", new String[]{id})) {
                // Each snapshot body is its own FIELD_HISTORY document, read by id and the
                // revision number turned back into text.
                while (cursor.moveToNext()) result.put(j("snapshot", fieldDocument(database,
                                NativeLargeText.Document.FIELD_HISTORY,
                                "id=? AND revision=?", new String[]{id, String.valueOf(cursor.getInt(0))}),
                        "reason", cursor.getString(1), "changedAt", cursor.getString(2)));
            }
            return result;
        });
    }

    /**
     * Gives the pending working copy of a record, with baseRevision (the record revision it was
     * made from) and its own revision counter. Returns null when the record is not at this site or
     * when no working copy exists.
     */
    static JSONObject working(NativeStore store, String site, String id) {
        var database = store.getReadableDatabase();
        return NativeLargeText.snapshot(database, () -> {
            JSONObject source = get(store, site, id);
            if (source == null) return null;
            try (Cursor cursor = database.rawQuery("SELECT base_revision,revision,reason FROM field_work WHERE id=?", new String[]{id})) {
                if (!cursor.moveToFirst()) return null;
                return j("baseRevision", cursor.getInt(0), "revision", cursor.getInt(1),
                        "body", fieldDocument(database, NativeLargeText.Document.FIELD_WORKING,
                                "id=?", new String[]{id}),
                        "reason", cursor.getString(2));
            }
        });
    }

    /**
     * Checks the caller's working-copy revision against the stored one, where a missing copy
     * counts as 0. For example, passing 2 while the stored copy is at 3 throws. Any concurrent
     * edit of the working copy therefore has to be reloaded before another write.
     */
    private static void workVersion(NativeStore store, String site, String id, int workRevision) {
        JSONObject current = working(store, site, id);
        if ((current == null ? 0 : current.optInt("revision")) != workRevision) throw new IllegalStateException("Perubahan sementara berubah. Buka versi terbaru.");
    }

    /**
     * Stores an unsaved edit of a saved record without touching field_records. The body is
     * size-checked before the transaction, and the reason must be non-null and at most 4000
     * characters; an empty reason passes this check.
     */
    static void saveWorking(NativeStore store, String site, String id, int revision, int workRevision, JSONObject body, String reason) {
        NativeWork.bodyBudget(body);
        if (reason == null || reason.length() > 4000) throw new IllegalArgumentException("Alasan sementara terlalu besar atau belum sah.");
        var database = store.getWritableDatabase();
        database.beginTransaction();
        try {
            JSONObject source = get(store, site, id);
            // A working copy can only be based on a saved record at exactly the revision the
            // caller read. Draft records are edited directly through save instead.
            if (source == null || !source.optString("status").equals("saved") || source.optInt("revision") != revision)
                throw new IllegalStateException("Sumber berubah. Buka ulang catatan.");
            workVersion(store, site, id, workRevision);
            ContentValues values = new ContentValues();
            values.put("id", id); values.put("base_revision", revision);
            // The stored counter is one past the revision the caller read: a first save with
            // workRevision 0 stores 1, and a later save with 3 stores 4.
            values.put("revision", workRevision + 1);
            values.put("body", body.toString()); values.put("reason", reason);
            // workRevision 0 means no copy should exist yet, so the row is inserted, and a second
            // insert for the same id fails on the primary key. Otherwise the update is limited to
            // the expected revision, and any row count other than 1 means the copy changed in
            // between.
            if (workRevision == 0) database.insertOrThrow("field_work", null, values);
            else if (database.update("field_work", values, "id=? AND revision=?",
                    new String[]{id, workRevision + ""}) != 1) throw new IllegalStateException("Perubahan sementara berubah.");
            database.setTransactionSuccessful();
        } finally { database.endTransaction(); }
    }

    /**
     * Removes the working copy while checking both the record revision and the working-copy
     * revision the caller saw. Unlike saveWorking, it does not require the record to be in saved
     * status.
     */
    static void discardWorking(NativeStore store, String site, String id, int revision, int workRevision) {
        var database = store.getWritableDatabase();
        database.beginTransaction();
        try {
            JSONObject source = get(store, site, id);
            if (source == null || source.optInt("revision") != revision) throw new IllegalStateException("Sumber berubah.");
            workVersion(store, site, id, workRevision);
            database.delete("field_work", "id=?", new String[]{id});
            database.setTransactionSuccessful();
        } finally { database.endTransaction(); }
    }

    /**
     * Creates or replaces one record and returns its id. A new record must come with an empty
     * requestedId and revision 0. An existing record must match the given revision and keep its
     * kind. Saved records cannot return to draft, and changing them needs a reason plus the
     * current working-copy revision. After validation the old row is copied into field_history,
     * the new row gets revision + 1, and the working copy is deleted. All of this happens in one
     * transaction, so a failure leaves every table unchanged.
     */
    static String save(NativeStore store, String site, String kind, String requestedId, int revision, int workRevision, JSONObject input, boolean draft, String reason) {
        NativeRules.require(site, "Site");
        if (!KINDS.contains(kind)) throw new IllegalArgumentException("Jenis pekerjaan belum tersedia.");
        var database = store.getWritableDatabase();
        database.beginTransaction();
        try {
            // A new id is generated only when none is requested. Given the check below, a supplied
            // id that matches no record at this site is rejected.
            String id = requestedId.isEmpty() ? UUID.randomUUID().toString() : requestedId;
            JSONObject existing = get(store, site, id);
            // Only creating a new record asks NativeSites.newWorkAllowed; edits to existing
            // records at an inactive site are still accepted.
            if (existing == null && !NativeSites.newWorkAllowed(store, site))
                throw new IllegalArgumentException("Lokasi tidak aktif. Pilih lokasi aktif untuk pekerjaan baru.");
            // When the record is new, the condition fails if an id was supplied or the revision is
            // non-zero. When it exists, the condition fails if the stored revision differs from
            // the caller's. Both cases mean the caller is working from a stale view.
            if (existing == null ? !requestedId.isEmpty() || revision != 0 : existing.optInt("revision") != revision)
                throw new IllegalStateException("Versi sumber berubah. Buka ulang catatan.");
            if (existing != null && !existing.optString("kind").equals(kind))
                throw new IllegalArgumentException("Jenis catatan dipertahankan.");
            // Saved records stay saved. Editing one requires a non-empty reason, and workVersion
            // makes sure no one else has touched the working copy since the caller read it.
            if (existing != null && existing.optString("status").equals("saved")) {
                if (draft) throw new IllegalArgumentException("Catatan tersimpan tetap tersimpan. Gunakan perubahan sementara.");
                NativeRules.require(reason, "Alasan perubahan"); workVersion(store, site, id, workRevision);
            }
            // validate works on a copy of input and returns the enriched body that gets stored.
            // The caller's object itself is not changed here.
            JSONObject body = validate(store, site, kind, id, input, existing, draft);
            // person is required only for a final save; drafts may leave it empty.
            if (!draft) require(body, "person");
            // Resaving a saved record with a body canonically equal to the stored one is refused,
            // so history never gains an entry without a change in content.
            if (existing != null && existing.optString("status").equals("saved")
                    && NativeJson.canonical(body).equals(NativeJson.canonical(existing.optJSONObject("body"))))
                throw new IllegalArgumentException("Belum ada perubahan isi.");
            // A job's body version always equals the record revision it is stored as. For example,
            // saving over revision 2 stores revision 3 with version 3. jobVersion and the
            // supporting references match against that number.
            if (kind.equals("job")) NativeJson.put(body, "version", revision + 1);
            String now = Instant.now().toString();
            // The snapshot is the whole previous record object, stored under its old revision
            // number with the trimmed reason and the same timestamp as the new row.
            if (existing != null) {
                ContentValues history = new ContentValues();
                history.put("id", id); history.put("revision", revision);
                history.put("snapshot", existing.toString());
                history.put("reason", reason.trim()); history.put("changed_at", now);
                database.insertOrThrow("field_history", null, history);
            }
            ContentValues row = new ContentValues();
            row.put("id", id); row.put("site", site); row.put("kind", kind);
            row.put("status", draft ? "draft" : "saved"); row.put("revision", revision + 1);
            row.put("body", body.toString()); row.put("updated_at", now);
            // The update is guarded by id and the old revision, so a concurrent writer that
            // already bumped the revision makes it affect 0 rows and the save fails.
            if (existing == null) database.insertOrThrow("field_records", null, row);
            else if (database.update("field_records", row, "id=? AND revision=?",
                    new String[]{id, revision + ""}) != 1) throw new IllegalStateException("Catatan berubah.");
            // Any working copy is discarded after a successful save, because it was based on the
            // revision that has just been replaced.
            database.delete("field_work", "id=?", new String[]{id});
            database.setTransactionSuccessful(); return id;
        } finally { database.endTransaction(); }
    }

    /**
     * Each listed field must be non-empty according to NativeRules.require, and the error names
     * the field through label.
     */
    private static void require(JSONObject body, String... fields) {
        for (String field : fields) NativeRules.require(body.optString(field), label(field));
    }
    /**
     * Turns a body field key into the display label used in validation messages. Any key not
     * listed is returned unchanged, so new fields still give a readable, if raw, message.
     */
    static String label(String field) { return switch (field) {
        case "startDate" -> "Tanggal mulai"; case "thicknessCm" -> "Tebal terukur (cm)"; case "acceptedDate" -> "Tanggal penerimaan";
        case "sourceReportId" -> "Laporan realisasi sumber"; case "destinationNote" -> "Tujuan pemakaian"; case "description" -> "Kejadian";
        case "receiptConfirmed" -> "Penerimaan dikonfirmasi"; case "endDate" -> "Tanggal selesai rencana"; case "resolvedBy" -> "Diperiksa selesai oleh";
        case "cancelledBy" -> "Pencatat pembatalan"; case "latitude" -> "Lintang"; case "jobDesk" -> "Jobdesk";
        case "jobVersion" -> "Versi pekerjaan"; case "supportingJobVersion" -> "Versi pekerjaan pendukung"; case "quantity" -> "Jumlah";
        case "geoFix" -> "Posisi perangkat"; case "acceptedBy" -> "Pihak penerima pekerjaan"; case "testNotes" -> "Hasil uji / catatan pengukuran";
        case "impact" -> "Dampak pada pekerjaan"; case "materialCheck" -> "Pemeriksaan material"; case "method" -> "Metode pemeriksaan";
        case "caseStatus" -> "Status penanganan"; case "person" -> "Nama pencatat"; case "planId" -> "Rencana sumber";
        case "resolutionRef" -> "Bukti penyelesaian"; case "reference" -> "Acuan pemeriksaan"; case "condition" -> "Kondisi unit";
        case "unitId" -> "Unit"; case "widthM" -> "Lebar terukur (m)"; case "findings" -> "Temuan pemeriksaan";
        case "updatedDate" -> "Tanggal pembaruan"; case "supportingJobId" -> "Pekerjaan pendukung tujuan"; case "operator" -> "Operator / penanggung jawab";
        case "receiptCancelled" -> "Penerimaan dibatalkan"; case "unitCode" -> "Nomor lambung unit"; case "cancelledDate" -> "Tanggal pembatalan";
        case "compactionCheck" -> "Pemeriksaan kepadatan"; case "inspectionDate" -> "Tanggal pemeriksaan"; case "inspectionType" -> "Jenis pemeriksaan";
        case "movement" -> "Jenis catatan material"; case "inspector" -> "Nama pemeriksa"; case "pic" -> "Penanggung jawab";
        case "toM" -> "Akhir bagian (m)"; case "date" -> "Tanggal"; case "name" -> "Nama pekerjaan / material";
        case "note" -> "Catatan"; case "unit" -> "Satuan"; case "workType" -> "Jenis pekerjaan";
        case "category" -> "Jenis kendala"; case "fromM" -> "Awal bagian (m)"; case "jobId" -> "Pekerjaan sumber";
        case "observation" -> "Temuan lapangan"; case "longitude" -> "Bujur"; case "acceptanceRef" -> "Referensi penerimaan pekerjaan";
        case "receiptRef" -> "Bukti penerimaan"; case "receivedBy" -> "Penerima"; case "resolutionNote" -> "Hasil penyelesaian";
        case "followUp" -> "Tindak lanjut"; case "serviceDueHM" -> "Servis berikut pada HM"; case "serviceDueKM" -> "Servis berikut pada KM";
        case "version" -> "Versi"; case "resolvedDate" -> "Tanggal selesai"; case "targetDate" -> "Target selesai";
        case "decision" -> "Hasil pemeriksaan"; case "openingRef" -> "Dasar / acuan stok awal"; case "sourceMeterId" -> "Laporan meter sumber";
        case "targetQuantity" -> "Target"; case "sourceActivityId" -> "Retase sumber"; case "materialStockId" -> "Persediaan material";
        case "inspection" -> "Hasil pemeriksaan"; case "dimensionsCheck" -> "Pemeriksaan dimensi"; case "location" -> "Lokasi";
        case "reportDate" -> "Tanggal laporan"; case "planVersion" -> "Versi rencana"; case "assessment" -> "Penilaian";
        case "cancellationReason" -> "Alasan pembatalan";
        default -> field;
    }; }

    /**
     * Validates a date field. An empty value is accepted only when required is false. A non-empty
     * value must pass NativeRules.validDate, must not start with "0000-", and, unless
     * futureAllowed, must not be later than NativeRules.today() in text order. For example, with
     * today at 2024-05-10, "2024-05-11" fails for a report date but passes for a job startDate.
     */
    private static void date(JSONObject body, String field, boolean futureAllowed, boolean required) {
        String value = body.optString(field);
        if ((!value.isEmpty() || required) && (value.startsWith("0000-") || !NativeRules.validDate(value)
                || (!futureAllowed && value.compareTo(NativeRules.today()) > 0)))
            throw new IllegalArgumentException("Periksa " + label(field) + ".");
    }

    /**
     * Parses the field with NativeRules.quantity. With positive set, zero and negative values are
     * rejected, so "0" is a valid fromM but an invalid toM.
     */
    private static BigDecimal number(JSONObject body, String field, boolean positive) {
        BigDecimal value = NativeRules.quantity(body.optString(field));
        if (positive && value.signum() <= 0) throw new IllegalArgumentException(label(field) + " harus lebih dari nol.");
        return value;
    }

    /**
     * Checks the number only when the field is non-empty; an empty value is allowed.
     */
    private static void optionalNumber(JSONObject body, String field) {
        if (!body.optString(field).isEmpty()) number(body, field, false);
    }

    /**
     * Membership test on the field's text. An empty or missing field is rejected unless "" is one
     * of the accepted values.
     */
    private static void choice(JSONObject body, String field, String... accepted) {
        if (!Arrays.asList(accepted).contains(body.optString(field)))
            throw new IllegalArgumentException("Periksa pilihan " + label(field) + ".");
    }

    /**
     * Compares the saved body with the new one, field by field, on canonical forms. A field
     * missing from both sides matches, while a field that appears, disappears or changes fails. It
     * does nothing when there is no saved source.
     */
    private static void keep(JSONObject source, JSONObject body, String... fields) {
        if (source == null) return;
        JSONObject original = source.optJSONObject("body");
        for (String field : fields) if (!NativeJson.canonical(original.opt(field)).equals(NativeJson.canonical(body.opt(field))))
            throw new IllegalArgumentException("Identitas, tanggal dan versi sumber semula harus dipertahankan: "
                    + label(field) + ".");
    }

    /**
     * Finds the saved form of a job at a given body version. The current row is used when it is
     * saved and carries that version; otherwise history is searched newest first. Drafts and
     * records of other kinds never match. Returns null when that version was never saved at this
     * site.
     */
    static JSONObject jobVersion(NativeStore store, String site, String jobId, int version) {
        JSONObject record = get(store, site, jobId);
        if (record == null || !record.optString("kind").equals("job")) return null;
        if (record.optString("status").equals("saved")
                && record.optJSONObject("body").optInt("version") == version) return record;
        JSONArray history = history(store, site, jobId);
        for (int i = 0; i < history.length(); i++) {
            JSONObject snapshot = history.optJSONObject(i).optJSONObject("snapshot");
            if (snapshot.optString("status").equals("saved")
                    && snapshot.optJSONObject("body").optInt("version") == version) return snapshot;
        }
        return null;
    }

    /**
     * Resolves the job a body points to via supportingJobId and supportingJobVersion, returning
     * null when either is missing or the version is below 1. Sources are tried in order: a staged
     * reference proof in the body, the local record or its history, then the shared references
     * assigned to the site. A reference that was already saved but can no longer be found locally
     * is refused rather than re-resolved elsewhere.
     */
    static JSONObject referenceJob(NativeStore store, String site, JSONObject body, JSONObject existingBody) {
        String jobId = body.optString("supportingJobId");
        int version = body.optInt("supportingJobVersion");
        if (jobId.isBlank() || version < 1) return null;
        // References carried by the saved body are restored into the new body before the staged
        // proof is looked for.
        NativeWork.preserveReferences(store, site, body, existingBody);
        JSONObject stagedProof = NativeWork.referenceProof(body, "job", jobId);
        if (stagedProof != null) {
            // A staged proof must name exactly the requested version. Returning a proof for
            // another version would silently change which job the record counts toward.
            if (stagedProof.optInt("version") != version)
                throw new IllegalArgumentException("Versi pekerjaan pendukung berbeda dari acuan.");
            return NativeJson.copy(stagedProof.optJSONObject("row"));
        }
        JSONObject local = jobVersion(store, site, jobId, version);
        if (local != null) return local;
        // If the saved body already pointed to this same job id and version, the original source
        // has gone missing. Resolving it again from shared references could give a different row,
        // so this case stops with an error.
        if (existingBody != null && jobId.equals(existingBody.optString("supportingJobId"))
                && version == existingBody.optInt("supportingJobVersion"))
            throw new IllegalArgumentException("Acuan pekerjaan tersimpan belum tersedia. Pulihkan sumber aslinya tanpa mengganti versi.");
        try {
            JSONObject shared = NativeSharedReferences.resolveAssigned(store, site, "job", jobId, version);
            if (shared != null) {
                // A shared hit is recorded into the body through NativeWork.selectReference before
                // its row is returned as a copy.
                NativeWork.selectReference(store, site, body, shared);
                return NativeJson.copy(shared.optJSONObject("row"));
            }
        } catch (IllegalArgumentException cause) {
            throw cause;
        } catch (Exception cause) {
            throw new IllegalArgumentException("Perbarui acuan pekerjaan pendukung pada site ini.", cause);
        }
        return null;
    }

    /**
     * Builds the list of job versions that can be picked, keyed id@version, in insertion order.
     * Saved current rows go first, then saved history versions not already present, then shared
     * references tagged with _sharedReference, then the body's staged proof, which replaces any
     * earlier entry with the same key. Each result is a copy, so callers cannot change the stored
     * rows through it.
     */
    static JSONArray jobChoices(NativeStore store, String site, JSONObject body) {
        LinkedHashMap<String, JSONObject> choices = new LinkedHashMap<>();
        JSONArray active = list(store, site, "job");
        for (int i = 0; i < active.length(); i++) {
            JSONObject job = active.optJSONObject(i);
            if (job.optString("status").equals("saved"))
                choices.put(job.optString("id") + "@" + job.optJSONObject("body").optInt("version"), job);
            JSONArray history = history(store, site, job.optString("id"));
            for (int h = 0; h < history.length(); h++) {
                JSONObject snapshot = history.optJSONObject(h).optJSONObject("snapshot");
                if (snapshot.optString("status").equals("saved"))
                    choices.putIfAbsent(snapshot.optString("id") + "@"
                            + snapshot.optJSONObject("body").optInt("version"), snapshot);
            }
        }
        // A failure to list shared references is swallowed, so the local choices are still
        // offered.
        try {
            JSONArray shared = NativeSharedReferences.listAssigned(store, site, "job");
            for (int i = 0; i < shared.length(); i++) {
                JSONObject reference = shared.optJSONObject(i);
                JSONObject copy = NativeJson.copy(reference.optJSONObject("row"));
                NativeJson.put(copy, "_sharedReference", reference);
                choices.putIfAbsent(copy.optString("id") + "@" + reference.optInt("version"), copy);
            }
        } catch (Exception ignored) {}
        JSONObject staged = NativeWork.referenceProof(body, "job", body.optString("supportingJobId"));
        if (staged != null) {
            // The body is passed as its own saved body, so a staged job that is no longer
            // resolvable makes referenceJob throw instead of returning null.
            JSONObject copy = referenceJob(store, site, body, body);
            NativeJson.put(copy, "_sharedReference", staged);
            choices.put(copy.optString("id") + "@" + staged.optInt("version"), copy);
        }
        JSONArray result = new JSONArray();
        for (JSONObject value : choices.values()) result.put(NativeJson.copy(value));
        return result;
    }

    /**
     * Applies a picked job choice to the body. The job must be saved, at this site, of kind job
     * and with version 1 or higher. A shared choice must also match its proof in id, version and
     * canonical row. All changes are built on a copy and written back to body only after every
     * check passes, so a rejected choice leaves the body as it was.
     */
    static void selectJob(NativeStore store, String site, JSONObject body, JSONObject choice) {
        JSONObject draft = NativeJson.copy(body);
        JSONObject shared = choice.optJSONObject("_sharedReference");
        JSONObject job = NativeJson.copy(choice); job.remove("_sharedReference");
        String id = job.optString("id"); int version = job.optJSONObject("body").optInt("version");
        if (!job.optString("kind").equals("job") || !job.optString("site").equals(site)
                || !job.optString("status").equals("saved") || version < 1)
            throw new IllegalArgumentException("Pilih pekerjaan pendukung tersimpan pada site ini.");
        if (shared != null) {
            if (!shared.optString("kind").equals("job") || !id.equals(shared.optString("id"))
                    || version != shared.optInt("version")
                    || !NativeJson.canonical(job).equals(NativeJson.canonical(shared.optJSONObject("row"))))
                throw new IllegalArgumentException("Pilihan pekerjaan berbeda dari sumber diterima.");
            NativeWork.selectReference(store, site, draft, shared);
        }
        NativeJson.put(draft, "supportingJobId", id); NativeJson.put(draft, "supportingJobVersion", version);
        NativeJson.put(draft, "jobSnapshot", job);
        bindJobPlan(store, site, draft, job, null);
        // Only copies keys from the prepared draft into body; a key that exists in body but not in
        // draft is left untouched.
        for (Iterator<String> fields = draft.keys(); fields.hasNext();) {
            String field = fields.next(); NativeJson.put(body, field, draft.opt(field));
        }
    }

    /**
     * Checks that the plan named by a job can be resolved for the target. It works on copies of
     * the target (and of its saved version) with the job's planId and planVersion put in, so the
     * target keeps its own plan fields. The only change to the target is recording the plan's
     * reference proof, if one was staged. Jobs without a planId need nothing.
     */
    private static void bindJobPlan(NativeStore store, String site, JSONObject target, JSONObject job,
                                    JSONObject existingTarget) {
        JSONObject jobBody = job.optJSONObject("body");
        String planId = jobBody.optString("planId");
        if (planId.isBlank()) return;
        JSONObject request = NativeJson.copy(target);
        NativeJson.put(request, "planId", planId);
        NativeJson.put(request, "planVersion", jobBody.optInt("planVersion"));
        JSONObject existingRequest = null;
        if (existingTarget != null) {
            existingRequest = NativeJson.copy(existingTarget);
            NativeJson.put(existingRequest, "planId", planId);
            NativeJson.put(existingRequest, "planVersion", jobBody.optInt("planVersion"));
        }
        if (NativePlanning.referencePlan(store, site, request, existingRequest) == null)
            throw new IllegalArgumentException("Unduh rencana sumber pekerjaan pendukung terlebih dahulu.");
        JSONObject proof = NativeWork.referenceProof(request, "plan", planId);
        if (proof != null) NativeWork.selectReference(store, site, target, proof);
    }

    /**
     * Resolves a body's planId and planVersion into planSnapshot. With no planId, the call fails
     * only when a plan is required or when a planVersion is set without an id; otherwise any stale
     * planSnapshot is removed and null is returned.
     */
    private static JSONObject bindPlan(NativeStore store, String site, JSONObject body,
                                       JSONObject existingBody, boolean required) {
        if (body.optString("planId").isEmpty()) {
            if (required) throw new IllegalArgumentException("Pilih rencana dan versi tersimpan pada site ini.");
            if (body.optInt("planVersion") != 0) throw new IllegalArgumentException("Versi rencana tanpa sumber.");
            body.remove("planSnapshot"); return null;
        }
        JSONObject plan = NativePlanning.referencePlan(store, site, body, existingBody);
        if (plan == null) throw new IllegalArgumentException("Rencana dan versi sumber tidak ditemukan pada site ini.");
        NativeJson.put(body, "planSnapshot", plan); return plan;
    }

    /**
     * Returns null when the body carries no staged operational proof for that source. When it
     * does, the proof must verify against the store; any verification failure is rethrown as
     * IllegalArgumentException with the cause kept.
     */
    static JSONObject operationalProof(NativeStore store, String site, JSONObject body, String kind, String sourceId) {
        JSONObject staged = NativeOperationalSources.proof(body, kind, sourceId);
        if (staged == null) return null;
        try { return NativeOperationalSources.verifyStoredProof(store, site, staged); }
        catch (Exception cause) {
            throw new IllegalArgumentException("Bukti pekerjaan belum dapat diperiksa pada akun ini.", cause);
        }
    }

    /**
     * Finds an operational source: a verified proof's record when there is one, otherwise a local
     * row. Kind "operation" reads through store.get, and any other kind reads through
     * NativePlanning.get. A local row counts only when its site, kind and saved status all match,
     * so drafts and rows from other sites give null.
     */
    static JSONObject operationalSource(NativeStore store, String site, JSONObject body, String kind, String sourceId) {
        if (sourceId.isBlank()) return null;
        JSONObject proof = operationalProof(store, site, body, kind, sourceId);
        if (proof != null) return NativeJson.copy(proof.optJSONObject("record"));
        JSONObject local = kind.equals("operation") ? store.get(sourceId) : NativePlanning.get(store, site, sourceId);
        return local != null && local.optString("site").equals(site) && local.optString("kind").equals(kind)
                && local.optString("status").equals("saved") ? local : null;
    }

    /**
     * With a verified proof, the proof's own fingerprint is used; otherwise one is computed from
     * the source record, so both paths give a value that can be compared with
     * body.sourceFingerprint.
     */
    static String sourceFingerprint(NativeStore store, String site, JSONObject body, String kind, JSONObject source) {
        JSONObject proof = operationalProof(store, site, body, kind, source.optString("id"));
        return proof == null ? NativeJson.fingerprint(source) : proof.optString("fingerprint");
    }

    /**
     * Lists sources for a picker keyed by id. Saved local rows come first, then shared choices not
     * already present, then the body's verified staged proof, which overwrites a local entry with
     * the same id and carries _operationalProof. Failures from the shared list are ignored.
     */
    static JSONArray operationalChoices(NativeStore store, String site, String kind, JSONObject body) {
        JSONArray local = kind.equals("operation") ? store.list(kind, site, "infrastructure") : NativePlanning.list(store, site, kind);
        LinkedHashMap<String, JSONObject> choices = new LinkedHashMap<>();
        for (int i = 0; i < local.length(); i++) {
            JSONObject source = local.optJSONObject(i);
            if (source.optString("status").equals("saved")) choices.put(source.optString("id"), source);
        }
        try {
            JSONArray shared = NativeOperationalSources.choices(store, site, kind);
            for (int i = 0; i < shared.length(); i++) {
                JSONObject source = shared.optJSONObject(i);
                choices.putIfAbsent(source.optString("id"), source);
            }
        } catch (Exception ignored) {}
        // The body field holding the selected source depends on the kind: physical uses
        // sourceReportId, retase uses sourceActivityId, and every other kind uses sourceMeterId.
        String sourceId = body.optString(kind.equals("physical") ? "sourceReportId"
                : kind.equals("retase") ? "sourceActivityId" : "sourceMeterId");
        JSONObject staged = operationalProof(store, site, body, kind, sourceId);
        if (staged != null) {
            JSONObject source = NativeJson.copy(staged.optJSONObject("record"));
            NativeJson.put(source, "_operationalProof", staged);
            choices.put(source.optString("id"), source);
        }
        JSONArray result = new JSONArray();
        for (JSONObject value : choices.values()) result.put(NativeJson.copy(value));
        return result;
    }

    /**
     * Writes a picked operational source into the body. A proof attached to the choice is selected
     * first, and its failure message is passed on as IllegalArgumentException. After that the
     * source id is set and the fields that derive from it are copied.
     */
    static void selectOperational(NativeStore store, String site, JSONObject body, String kind, JSONObject choice) {
        JSONObject proof = choice.optJSONObject("_operationalProof");
        if (proof != null) {
            try { NativeOperationalSources.select(store, site, body, proof); }
            catch (Exception cause) { throw new IllegalArgumentException(cause.getMessage(), cause); }
        }
        NativeJson.put(body, kind.equals("physical") ? "sourceReportId"
                : kind.equals("retase") ? "sourceActivityId" : "sourceMeterId", choice.optString("id"));
        JSONObject source = choice.optJSONObject("body");
        // For operation sources, unitId is taken from the meter report, and any shared unit proof
        // for that unit is removed from sharedReferenceProofs. When nothing else is left in the
        // list, the key is removed entirely.
        if (kind.equals("operation")) {
            NativeJson.put(body, "unitId", source.optString("unitId"));
            JSONArray proofs = body.optJSONArray("sharedReferenceProofs");
            JSONArray kept = new JSONArray();
            for (int i = 0; proofs != null && i < proofs.length(); i++) {
                JSONObject item = proofs.optJSONObject(i);
                if (!item.optString("kind").equals("unit") || !item.optString("id").equals(source.optString("unitId")))
                    kept.put(item);
            }
            if (kept.length() != 0) NativeJson.put(body, "sharedReferenceProofs", kept);
            else body.remove("sharedReferenceProofs");
        } else if (!source.optString("planId").isBlank()) {
            NativeJson.put(body, "planId", source.optString("planId"));
            NativeJson.put(body, "planVersion", source.optInt("planVersion"));
            NativeJson.put(body, "planSnapshot", NativeJson.copy(source.optJSONObject("planSnapshot")));
            JSONArray proofs = body.optJSONArray("sharedReferenceProofs");
            JSONArray kept = new JSONArray();
            for (int i = 0; proofs != null && i < proofs.length(); i++) {
                JSONObject item = proofs.optJSONObject(i);
                if (!item.optString("kind").equals("plan") || !item.optString("id").equals(source.optString("planId")))
                    kept.put(item);
            }
            if (kept.length() != 0) NativeJson.put(body, "sharedReferenceProofs", kept);
            else body.remove("sharedReferenceProofs");
        }
        // physical and retase keep a snapshot of the choice with the proof marker removed, plus a
        // fingerprint: sourceFingerprint for physical, materialFingerprint for retase.
        // validateOpname and validateMaterial later compare against these. A retase pick also
        // copies its quantity and clears receiptConfirmed, so the receipt has to be confirmed
        // again.
        if (kind.equals("physical") || kind.equals("retase")) {
            JSONObject snapshot = NativeJson.copy(choice); snapshot.remove("_operationalProof");
            NativeJson.put(body, "sourceSnapshot", snapshot);
            NativeJson.put(body, "sourceFingerprint", kind.equals("physical")
                    ? sourceFingerprint(store, site, body, kind, snapshot) : materialFingerprint(snapshot));
            if (kind.equals("retase")) { NativeJson.put(body, "quantity", source.optString("quantity"));
                NativeJson.put(body, "receiptConfirmed", false); }
        }
    }

    /**
     * Returns the unit record a profile refers to. Without a staged meter proof, a named meter
     * report must be a saved local source for the same unit and not dated after the profile, and
     * the unit itself comes from NativeWork.resolveUnit. With a proof, the unit must appear in the
     * proof's dependencies for this site, and a unit record is built from it. A meter value of
     * "none" becomes the label "Tanpa meter".
     */
    static JSONObject profileUnit(NativeStore store, String site, JSONObject body, JSONObject existingBody) {
        JSONObject proof = operationalProof(store, site, body, "operation", body.optString("sourceMeterId"));
        if (proof == null) {
            if (!body.optString("sourceMeterId").isBlank()) {
                JSONObject source = operationalSource(store, site, body, "operation", body.optString("sourceMeterId"));
                // Dates are compared as text, so a profile dated 2024-03-01 is refused against a
                // meter report dated 2024-03-05.
                if (source == null || !source.optJSONObject("body").optString("unitId").equals(body.optString("unitId"))
                        || body.optString("date").compareTo(source.optJSONObject("body").optString("date")) < 0)
                    throw new IllegalArgumentException("Pilih laporan meter tersimpan yang sesuai unit dan tanggal penempatan.");
            }
            return NativeWork.resolveUnit(store, site, body.optString("unitId"), body, existingBody);
        }
        JSONObject meter = proof.optJSONObject("record").optJSONObject("body");
        if (!body.optString("date").isBlank() && body.optString("date").compareTo(meter.optString("date")) < 0)
            throw new IllegalArgumentException("Penempatan tidak boleh mendahului bacaan meter sumber.");
        if (!body.optString("unitId").equals(meter.optString("unitId")))
            throw new IllegalArgumentException("Unit penempatan berbeda dari laporan meter terpilih.");
        JSONArray units = proof.optJSONObject("dependencies").optJSONArray("units");
        for (int i = 0; i < units.length(); i++) {
            JSONObject unit = units.optJSONObject(i);
            if (unit.optString("id").equals(body.optString("unitId")) && unit.optString("site").equals(site))
                return j("id", unit.optString("id"), "kind", "unit", "site", site, "status", "saved",
                        "body", j("code", unit.optString("code"), "type", unit.optString("type"),
                                "meter", unit.optString("meter").equals("none") ? "Tanpa meter" : unit.optString("meter")));
        }
        throw new IllegalArgumentException("Identitas unit pada bukti operasional belum lengkap.");
    }

    /**
     * Returns a checked and enriched copy of the body; the source object is left as it is.
     * References from the existing body are restored first. Every string is then trimmed and
     * limited to 4000 characters, photos and geoFix are checked, the event date is tested, plans
     * are bound, and the kind branch applies its own rules and derived fields. The budget is
     * checked both before and after, because enrichment adds snapshots to the body.
     */
    static JSONObject validate(NativeStore store, String site, String kind, String id, JSONObject source, JSONObject existing, boolean draft) {
        NativeWork.bodyBudget(source);
        JSONObject body = NativeJson.copy(source);
        // Only a saved previous version locks fields through keep. Editing a draft may still
        // change dates, plans and references.
        JSONObject savedExisting = existing != null && existing.optString("status").equals("saved") ? existing : null;
        NativeWork.preserveReferences(store, site, body, existing == null ? null : existing.optJSONObject("body"));
        // Operational-source preservation errors are turned into IllegalArgumentException with the
        // same message, so callers handle them like other validation failures.
        try { NativeOperationalSources.preserve(store, site, body,
                existing == null ? null : existing.optJSONObject("body")); }
        catch (Exception cause) { throw new IllegalArgumentException(cause.getMessage(), cause); }
        for (Iterator<String> fields = body.keys(); fields.hasNext();) {
            String field = fields.next(); Object value = body.opt(field);
            if (value instanceof String text) {
                if (text.length() > 4000) throw new IllegalArgumentException("Isian terlalu panjang.");
                NativeJson.put(body, field, text.trim());
            }
        }
        // A listed photo field that is present must be a JSON array. An empty array passes, and a
        // non-empty one must pass NativeEvidence.validPhotos for this site.
        for (String field : List.of("photos", "resolutionPhotos", "cancellationPhotos")) {
            if (!body.has(field)) continue;
            JSONArray photos = body.optJSONArray(field);
            if (photos == null || photos.length() > 0 && !NativeEvidence.validPhotos(photos, site))
                throw new IllegalArgumentException("Periksa foto bukti pada site ini; maksimal 2 foto lokal masing-masing 512 KB.");
        }
        if (body.has("geoFix") && !NativeLocationCapture.valid(body.optJSONObject("geoFix")))
            throw new IllegalArgumentException("Bukti posisi perangkat belum sah; ambil kembali atau lepaskan dari isian.");
        // The date that places a record in time depends on the kind: startDate for job, date for
        // profile, none for materialStock, and reportDate for every other kind. Only job accepts
        // future dates, and drafts may leave the date empty.
        String eventDate = kind.equals("job") ? "startDate" : kind.equals("profile") ? "date" : kind.equals("materialStock") ? "" : "reportDate";
        if (!eventDate.isEmpty()) date(body, eventDate, kind.equals("job"), !draft);
        // After the first saved version, the event date of any kind except job is fixed; jobs may
        // move their startDate.
        if (!kind.equals("job") && savedExisting != null && !eventDate.isEmpty())
            keep(savedExisting, body, eventDate);
        // These five kinds may carry a plan. Once saved, their planId and planVersion stay fixed.
        // The plan is required only for final qc and opname saves.
        if (List.of("qc", "opname", "constraint", "job", "material").contains(kind)) {
            if (savedExisting != null) keep(savedExisting, body, "planId", "planVersion");
            bindPlan(store, site, body, existing == null ? null : existing.optJSONObject("body"),
                    List.of("qc", "opname").contains(kind) && !draft);
        }
        switch (kind) {
            // A final qc save needs an inspection type and a segment inside the plan: fromM at
            // least 0, toM greater than fromM, and toM at most the plan's lengthM. With lengthM
            // 100, a segment from 0 to 120 is refused. assessment and reference are always
            // overwritten, so any values the client sent are not kept.
            case "qc" -> { if (!draft) { require(body, "inspectionType");
                    JSONObject plan = body.optJSONObject("planSnapshot");
                    BigDecimal fromM = number(body, "fromM", false), toM = number(body, "toM", true);
                    if (toM.compareTo(fromM) <= 0 || toM.compareTo(new BigDecimal(plan.optString("lengthM"))) > 0)
                        throw new IllegalArgumentException("Bagian pemeriksaan harus berada dalam panjang rencana."); }
                if (!body.optString("thicknessCm").isEmpty()) number(body, "thicknessCm", true); NativeJson.put(body, "assessment", "Belum dapat dinilai"); NativeJson.put(body, "reference", JSONObject.NULL); }
            // A final job save needs name, location and pic, one of the listed work types and
            // units, and a positive targetQuantity. Coordinates are checked for drafts too, but
            // only when either one is filled in.
            case "job" -> { if (!draft) { require(body, "name", "location", "pic"); choice(body, "workType", "Drainase", "Gorong-gorong", "Jembatan"); choice(body, "unit", "m", "m\u00b2", "m\u00b3", "unit"); number(body, "targetQuantity", true); } coordinates(body); }
            case "support" -> {
                // Once saved, a support record keeps its job reference and plan. The job must
                // resolve; its unit, plan id and plan version are copied over the body's values,
                // and the plan is then bound as optional.
                if (savedExisting != null) keep(savedExisting, body, "supportingJobId", "supportingJobVersion", "planId", "planVersion");
                JSONObject job = referenceJob(store, site, body, savedExisting == null ? null : savedExisting.optJSONObject("body"));
                if (job == null) throw new IllegalArgumentException("Pilih pekerjaan pendukung dan versi terdaftar pada site ini.");
                JSONObject referenced = job.optJSONObject("body");
                NativeJson.put(body, "jobSnapshot", job); NativeJson.put(body, "unit", referenced.optString("unit"));
                NativeJson.put(body, "planId", referenced.optString("planId"));
                NativeJson.put(body, "planVersion", referenced.optInt("planVersion"));
                bindPlan(store, site, body, savedExisting == null ? null : savedExisting.optJSONObject("body"), false);
                // Text comparison of ISO dates: a result dated before the job's startDate is
                // refused.
                if (!body.optString("reportDate").isEmpty() && body.optString("reportDate").compareTo(referenced.optString("startDate")) < 0) throw new IllegalArgumentException("Hasil tidak boleh mendahului tanggal mulai pekerjaan.");
                // Drafts may leave quantity empty; a filled-in or final quantity must be greater
                // than zero.
                if (!draft || !body.optString("quantity").isEmpty()) number(body, "quantity", true);
                // A missing inspection becomes "not_checked". Any checked state needs inspector
                // details on a final save, and "needs_repair" also needs followUp.
                String inspection = body.optString("inspection", "not_checked"); NativeJson.put(body, "inspection", inspection);
                choice(body, "inspection", "not_checked", "needs_repair", "checked");
                if (!draft && !inspection.equals("not_checked")) {
                    require(body, "inspector", "inspectionNote", "inspectionRef", "inspectionDate");
                    if (inspection.equals("needs_repair")) require(body, "followUp");
                }
                // The inspection date may not be in the future and may not come before the report
                // date.
                date(body, "inspectionDate", false, false); if (!body.optString("inspectionDate").isEmpty() && body.optString("inspectionDate").compareTo(body.optString("reportDate")) < 0) throw new IllegalArgumentException("Pemeriksaan tidak boleh mendahului hasil.");
                // A final save may not duplicate another saved support record with the same job
                // id, job version and report date. The record being edited is skipped by id.
                if (!draft) for (int i = 0; i < list(store, site, "support").length(); i++) { JSONObject other = list(store, site, "support").optJSONObject(i), other2 = other.optJSONObject("body"); if (!other.optString("id").equals(id) && other.optString("status").equals("saved") && other2.optString("supportingJobId").equals(body.optString("supportingJobId")) && other2.optInt("supportingJobVersion") == body.optInt("supportingJobVersion") && other2.optString("reportDate").equals(body.optString("reportDate"))) throw new IllegalArgumentException("Hasil pekerjaan dan tanggal ini sudah tersimpan. Koreksi catatan yang sama."); } }
            // Once saved, name, unit and location stay fixed. A final save may not match another
            // saved stock on normalised name, exact unit and normalised location, so "Pasir  Urug"
            // and "pasir urug" at the same place collide.
            case "materialStock" -> { if (savedExisting != null) keep(savedExisting, body, "name", "unit", "location");
                if (!draft) { require(body, "name", "location"); choice(body, "unit", "m\u00b3", "ton", "kg", "unit"); } optionalNumber(body, "minQuantity"); JSONArray list = list(store, site, kind); if (!draft) for (int i = 0; i < list.length(); i++) { JSONObject other = list.optJSONObject(i), other2 = other.optJSONObject("body"); if (!other.optString("id").equals(id) && other.optString("status").equals("saved") && norm(other2.optString("name")).equals(norm(body.optString("name"))) && other2.optString("unit").equals(body.optString("unit")) && norm(other2.optString("location")).equals(norm(body.optString("location")))) throw new IllegalArgumentException("Material, satuan dan lokasi ini sudah terdaftar."); } }
            case "material" -> validateMaterial(store, site, id, body, savedExisting, draft);
            // caseStatus defaults to "open", and drafts cannot be "resolved". updatedDate is
            // required on final saves, and none of the handling dates may come before reportDate.
            // updatedDate cannot move back from the saved version. Non-open cases need followUp,
            // pic and targetDate; resolved cases also need resolution details, a resolutionRef or
            // valid resolutionPhotos, and a resolvedDate no later than updatedDate.
            case "constraint" -> { String status = body.optString("caseStatus", "open"); NativeJson.put(body, "caseStatus", status); choice(body, "caseStatus", "open","in_progress","resolved"); if (draft && status.equals("resolved")) throw new IllegalArgumentException("Draf belum dapat dinyatakan selesai."); if (!draft) require(body, "category", "description"); date(body, "updatedDate", false, !draft); date(body, "targetDate", true, false); date(body, "resolvedDate", false, false); for (String value : List.of("updatedDate","targetDate","resolvedDate")) if (!body.optString(value).isEmpty() && !body.optString("reportDate").isEmpty() && body.optString(value).compareTo(body.optString("reportDate")) < 0) throw new IllegalArgumentException("Tanggal penanganan tidak boleh mendahului kejadian."); if (savedExisting != null && body.optString("updatedDate").compareTo(savedExisting.optJSONObject("body").optString("updatedDate")) < 0) throw new IllegalArgumentException("Pembaruan tidak boleh mendahului versi sebelumnya."); if (!draft && !status.equals("open")) require(body,"followUp","pic","targetDate"); if (!draft && status.equals("resolved")) { require(body,"resolutionNote","resolvedBy","resolvedDate"); if (body.optString("resolutionRef").isEmpty() && !NativeEvidence.validPhotos(body.optJSONArray("resolutionPhotos"), site)) throw new IllegalArgumentException("Tambahkan foto penyelesaian atau referensi bukti penyelesaian."); if (body.optString("resolvedDate").compareTo(body.optString("updatedDate")) > 0) throw new IllegalArgumentException("Penyelesaian tidak boleh sesudah tanggal pembaruan."); } }
            case "opname" -> validateOpname(store, site, body, savedExisting, draft);
            case "profile" -> {
                // The unit is resolved before the keep checks run, so a source that cannot be
                // resolved is reported ahead of a changed identity.
                JSONObject unit = profileUnit(store, site, body, existing == null ? null : existing.optJSONObject("body"));
                if (savedExisting != null) keep(savedExisting, body, "sourceMeterId");
                if (savedExisting != null) keep(savedExisting, body, "unitId");
                // unitCode and meterType are always taken from the resolved unit, so any values
                // the client sent are replaced.
                NativeJson.put(body, "unitCode", unit.optJSONObject("body").optString("code"));
                NativeJson.put(body, "meterType", unit.optJSONObject("body").optString("meter"));
                if (!draft) { require(body, "location", "operator"); choice(body, "condition", "ready", "working", "standby", "broken", "service"); }
                // A service due value for HM or KM is allowed only when the unit's meter is that
                // type or "HM+KM". For example, setting serviceDueKM on an "HM" unit is refused.
                for (String meter : List.of("HM", "KM")) { String service = "serviceDue" + meter; if (!body.optString(service).isEmpty()) { number(body, service, false); if (!unit.optJSONObject("body").optString("meter").equals(meter) && !unit.optJSONObject("body").optString("meter").equals("HM+KM")) throw new IllegalArgumentException("Unit tidak memakai meter " + meter + "."); } }
            }
            default -> throw new IllegalArgumentException("Jenis catatan tidak dikenal.");
        }
        NativeWork.bodyBudget(body);
        return body;
    }

    /**
     * Checks a record from the opname branch. Once saved, its source report is fixed. decision
     * "accepted" is refused for drafts. Dates must be ordered inspection ≤ acceptance ≤
     * reportDate. Segments must lie inside both the plan and the source report's range. Final
     * saves need an unchanged source fingerprint and snapshot, plus the checks and people that
     * each decision requires.
     */
    private static void validateOpname(NativeStore store, String site, JSONObject body,
                                       JSONObject existing, boolean draft) {
        if (existing != null) keep(existing, body, "sourceReportId");
        choice(body, "decision", "pending", "repair", "ready", "accepted");
        if (draft && body.optString("decision").equals("accepted"))
            throw new IllegalArgumentException("Draf belum merupakan penerimaan pekerjaan.");
        // Only targetDate may be in the future; all three dates are optional at this step.
        for (String field : List.of("inspectionDate", "acceptedDate", "targetDate")) date(body, field, field.equals("targetDate"), false);
        for (String field : List.of("inspectionDate", "acceptedDate")) {
            if (!body.optString(field).isEmpty() && body.optString(field).compareTo(body.optString("reportDate")) > 0)
                throw new IllegalArgumentException("Pemeriksaan dan penerimaan tidak boleh sesudah tanggal laporan.");
        }
        if (!body.optString("acceptedDate").isEmpty() && !body.optString("inspectionDate").isEmpty()
                && body.optString("acceptedDate").compareTo(body.optString("inspectionDate")) < 0)
            throw new IllegalArgumentException("Penerimaan tidak boleh mendahului pemeriksaan.");
        // In a draft, an empty fromM or toM stays null and skips the range checks below; otherwise
        // fromM may be 0 and toM must be positive.
        BigDecimal fromM = draft && body.optString("fromM").isEmpty() ? null : number(body, "fromM", false);
        BigDecimal toM = draft && body.optString("toM").isEmpty() ? null : number(body, "toM", true);
        if (fromM != null && toM != null && toM.compareTo(fromM) <= 0) throw new IllegalArgumentException("Akhir bagian harus sesudah awal.");
        // planSnapshot was set by bindPlan earlier in validate. When it is absent, no plan-length
        // check applies here.
        JSONObject plan = body.optJSONObject("planSnapshot");
        if (plan != null) {
            BigDecimal length = new BigDecimal(plan.optString("lengthM"));
            if ((fromM != null && fromM.compareTo(length) > 0) || (toM != null && toM.compareTo(length) > 0))
                throw new IllegalArgumentException("Bagian opname melewati rencana.");
        }
        for (String field : List.of("widthM", "thicknessCm")) if (!body.optString(field).isEmpty()) number(body, field, true);
        // A final save always needs the physical source report, and a draft needs it only once it
        // names one. That report's plan and version must equal the body's.
        if (!draft || !body.optString("sourceReportId").isEmpty()) {
            JSONObject report = operationalSource(store, site, body, "physical", body.optString("sourceReportId"));
            if (report == null || !report.optString("kind").equals("physical") || !report.optString("status").equals("saved"))
                throw new IllegalArgumentException("Pilih satu laporan realisasi tersimpan pada site ini.");
            JSONObject reference = report.optJSONObject("body");
            if (plan == null || !reference.optString("planId").equals(body.optString("planId"))
                    || reference.optInt("planVersion") != body.optInt("planVersion"))
                throw new IllegalArgumentException("Laporan fisik dan opname harus mengikuti rencana dan versi yang sama.");
            if (body.optString("reportDate").compareTo(reference.optString("date")) < 0)
                throw new IllegalArgumentException("Opname tidak boleh mendahului laporan fisik.");
            // The report's fromM and toM are absolute chainages, while the opname segment is
            // measured from the plan's startM. With startM 1000 and a report from 1200 to 1000,
            // the allowed range is 0 to 200 either way round, so an opname from 50 to 250 is
            // refused.
            BigDecimal origin = new BigDecimal(plan.optString("startM"));
            BigDecimal referenceFrom = new BigDecimal(reference.optString("fromM"));
            BigDecimal referenceTo = new BigDecimal(reference.optString("toM"));
            BigDecimal minAllowed = referenceFrom.min(referenceTo).subtract(origin);
            BigDecimal maxAllowed = referenceFrom.max(referenceTo).subtract(origin);
            if ((fromM != null && fromM.compareTo(minAllowed) < 0)
                    || (toM != null && toM.compareTo(maxAllowed) > 0))
                throw new IllegalArgumentException("Bagian opname harus berada dalam rentang realisasi sumber.");
            // On a final save the report must still match both the fingerprint and the snapshot
            // stored when it was picked. Any change to the source after picking forces the check
            // to be redone.
            if (!draft && (!sourceFingerprint(store, site, body, "physical", report).equals(body.optString("sourceFingerprint"))
                    || body.optJSONObject("sourceSnapshot") == null || !NativeOffice.canonical(body.optJSONObject("sourceSnapshot"))
                        .equals(NativeOffice.canonical(report))))
                throw new IllegalStateException("Realisasi sumber berubah. Baca sumber terbaru dan lakukan pemeriksaan ulang.");
        }
        // All three check fields must be "unchecked", "ok" or "repair"; a "repair" in any of them
        // counts as a problem.
        boolean hasProblem = false;
        for (String field : List.of("dimensionsCheck", "materialCheck", "compactionCheck")) {
            choice(body, field, "unchecked", "ok", "repair");
            hasProblem |= body.optString(field).equals("repair");
        }
        // "ready" and "accepted" need inspector details and all three checks set to "ok".
        if (!draft && List.of("ready", "accepted").contains(body.optString("decision"))) {
            require(body, "inspector", "inspectionDate", "method", "reference");
            for (String field : List.of("dimensionsCheck", "materialCheck", "compactionCheck"))
                if (!body.optString(field).equals("ok"))
                    throw new IllegalArgumentException("Siap atau diterima memerlukan hasil ketiga pemeriksaan sesuai.");
        }
        // A problem or a "repair" decision needs findings and followUp, and acceptance needs who
        // accepted, when, and a reference.
        if (!draft && (hasProblem || body.optString("decision").equals("repair"))) require(body, "findings", "followUp");
        if (!draft && body.optString("decision").equals("accepted")) require(body, "acceptedBy", "acceptedDate", "acceptanceRef");
    }

    /**
     * Computes derived sizes, leaving any value that cannot be computed as JSON null. Length is
     * toM − fromM when positive, area is length × widthM, and volume is area × thicknessCm / 100.
     * For example, fromM 10, toM 60, width 4 and thickness 20 give 50 m, 200 m² and 40 m³. A
     * missing width leaves both area and volume null.
     */
    static JSONObject opnameMeasure(JSONObject body) {
        BigDecimal length = null, area = null, volume = null;
        try { BigDecimal fromM = number(body, "fromM", false), toM = number(body, "toM", true); if (toM.compareTo(fromM) > 0) length = toM.subtract(fromM); } catch (Exception unavailable) {}
        try { if (length != null) area = length.multiply(number(body, "widthM", true)); } catch (Exception unavailable) {}
        try { if (area != null) volume = area.multiply(number(body, "thicknessCm", true)).divide(new BigDecimal("100")); } catch (Exception unavailable) {}
        return j("lengthM", length == null ? JSONObject.NULL : length.toPlainString(),
                "areaM2", area == null ? JSONObject.NULL : area.toPlainString(),
                "volumeM3", volume == null ? JSONObject.NULL : volume.toPlainString());
    }

    /**
     * For each plan id@version, adds up the accepted opname length up to the date. Each saved
     * record that passes validate and has decision "accepted" adds its fromM–toM range.
     * Overlapping ranges are merged so metres are not counted twice. Records that fail validation
     * are kept out of the totals. Plans are visited in TreeMap key order.
     */
    static JSONArray opnameSummary(NativeStore store, String site, String date) {
        JSONArray opnames = list(store, site, "opname"), result = new JSONArray(), invalid = new JSONArray();
        Map<String, List<BigDecimal[]>> ranges = new TreeMap<>(); Map<String, JSONArray> ids = new TreeMap<>();
        for (int i = 0; i < opnames.length(); i++) {
            JSONObject record = opnames.optJSONObject(i), body = record.optJSONObject("body");
            if (!record.optString("status").equals("saved") || body.optString("reportDate").compareTo(date) > 0) continue;
            String plan = body.optString("planId") + "@" + body.optInt("planVersion");
            try {
                validate(store, site, "opname", record.optString("id"), body, record, false);
                if (body.optString("decision").equals("accepted")) {
                    ranges.computeIfAbsent(plan, value -> new ArrayList<>()).add(new BigDecimal[]{number(body, "fromM", false), number(body, "toM", true)});
                    ids.computeIfAbsent(plan, value -> new JSONArray()).put(record.optString("id"));
                }
            } catch (RuntimeException exception) { invalid.put(j("id", record.optString("id"), "message", exception.getMessage())); }
        }
        for (String plan : ranges.keySet()) {
            // After sorting by start, a range that starts at or before the current end extends it;
            // otherwise the finished span is added. Ranges [0,10], [5,15] and [20,30] give 15 + 10
            // = 25.
            List<BigDecimal[]> values = ranges.get(plan); values.sort(Comparator.comparing(value -> value[0]));
            BigDecimal total = BigDecimal.ZERO, start = null, end = null;
            for (BigDecimal[] range : values) {
                if (start == null) { start = range[0]; end = range[1]; }
                else if (range[0].compareTo(end) <= 0) end = end.max(range[1]);
                else { total = total.add(end.subtract(start)); start = range[0]; end = range[1]; }
            }
            if (start != null) total = total.add(end.subtract(start));
            result.put(j("planKey", plan, "acceptedLengthM", total.toPlainString(), "acceptedRecordIds", ids.get(plan)));
        }
        return j("rows", result, "invalid", invalid).optJSONArray("rows");
    }

    /**
     * Normalises for comparison: NFKC, trimmed, whitespace runs collapsed to one space, lower case
     * in the root locale, so "  Pasir   Urug " becomes "pasir urug".
     */
    private static String norm(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFKC).trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    /**
     * When either coordinate is filled in, both are needed, plus a coordinateSource. A decimal
     * comma is accepted ("-6,2" reads as -6.2). Values must be finite, within ±90 and ±180, and
     * the source, upper-cased, must mention WGS 84 or EPSG:4326. Every failure is reported with
     * the same message.
     */
    private static void coordinates(JSONObject body) {
        boolean any = !body.optString("latitude").isEmpty() || !body.optString("longitude").isEmpty();
        if (!any) return;
        require(body, "latitude", "longitude", "coordinateSource");
        try {
            double latitude = Double.parseDouble(body.optString("latitude").replace(',', '.')),
                    longitude = Double.parseDouble(body.optString("longitude").replace(',', '.'));
            if (!Double.isFinite(latitude) || !Double.isFinite(longitude) || Math.abs(latitude) > 90 || Math.abs(longitude) > 180
                    || !body.optString("coordinateSource").toUpperCase(Locale.ROOT)
                    .matches(".*(WGS\\s*84|EPSG\\s*:?\\s*4326).*")) throw new NumberFormatException();
        } catch (Exception invalid) { throw new IllegalArgumentException("Isi pasangan koordinat WGS84 yang valid beserta asalnya."); }
    }

    /**
     * Fingerprints only the listed record fields and body fields. material is normalised, and
     * quantity loses trailing zeros, so "5.0" and "5" give the same value. A change to any other
     * field does not change the fingerprint. A non-empty quantity that is not positive throws.
     */
    static String materialFingerprint(JSONObject record) {
        JSONObject body = record.optJSONObject("body");
        JSONObject relevant = j("id", record.optString("id"), "site", record.optString("site"),
                "kind", record.optString("kind"), "status", record.optString("status"),
                "unitId", body.optString("unitId"), "date", body.optString("date"),
                "material", norm(body.optString("material")),
                "quantity", body.optString("quantity").isEmpty() ? JSONObject.NULL
                        : number(body, "quantity", true).stripTrailingZeros().toPlainString(),
                "unit", body.optString("unit"), "origin", body.optString("origin"),
                "destination", body.optString("destination"),
                "measurement", body.optString("measurement"),
                "haulZoneSnapshot", body.optJSONObject("haulZoneSnapshot"),
                "photos", body.optJSONArray("photos") == null ? new JSONArray() : body.optJSONArray("photos"));
        return NativeJson.fingerprint(relevant);
    }

    /**
     * Checks one material movement. Once saved, its stock, movement, retase source and job
     * reference are fixed. The stock must be a saved materialStock, and its name, unit and
     * location are copied into the body. movement must be opening, receipt or use, where opening
     * allows a zero quantity. The rules against other saved movements and the receipt rules
     * follow.
     */
    private static void validateMaterial(NativeStore store, String site, String id, JSONObject body,
                                         JSONObject existing, boolean draft) {
        if (existing != null) keep(existing, body, "materialStockId", "movement", "sourceActivityId",
                "supportingJobId", "supportingJobVersion");
        JSONObject stock = NativeWork.resolveMaterialStock(store, site, body.optString("materialStockId"),
                body, existing == null ? null : existing.optJSONObject("body"));
        if (stock == null || !stock.optString("kind").equals("materialStock")
                || !stock.optString("status").equals("saved"))
            throw new IllegalArgumentException("Pilih material tersimpan pada site ini.");
        JSONObject stockBody = stock.optJSONObject("body");
        for (String field : List.of("name", "unit", "location"))
            NativeJson.put(body, field, stockBody.optString(field));
        choice(body, "movement", "opening", "receipt", "use");
        if (!draft && body.optString("movement").equals("opening")) require(body, "openingRef");
        BigDecimal quantity = draft && body.optString("quantity").isEmpty() ? null
                : number(body, "quantity", !body.optString("movement").equals("opening"));
        // Compared with every other saved material record at the site: one opening per stock, one
        // live receipt per retase, no movement dated before its stock's opening, and no opening
        // dated after an existing movement.
        JSONArray peers = list(store, site, "material");
        for (int i = 0; i < peers.length(); i++) {
            JSONObject peer = peers.optJSONObject(i), peerBody = peer.optJSONObject("body");
            if (peer.optString("id").equals(id) || !peer.optString("status").equals("saved")) continue;
            if (!draft && body.optString("movement").equals("opening")
                    && peerBody.optString("materialStockId").equals(stock.optString("id"))
                    && peerBody.optString("movement").equals("opening"))
                throw new IllegalArgumentException("Stok awal sudah ada. Koreksi sumber yang sama.");
            // Both receipts must be uncancelled to clash, so a new confirmation of a retase is
            // allowed once the previous one is cancelled.
            if (!draft && body.optString("movement").equals("receipt") && !body.optBoolean("receiptCancelled")
                    && peerBody.optString("movement").equals("receipt")
                    && !peerBody.optBoolean("receiptCancelled")
                    && peerBody.optString("sourceActivityId").equals(body.optString("sourceActivityId")))
                throw new IllegalArgumentException("Retase sudah dikonfirmasi pada penerimaan lain.");
            if (!body.optString("movement").equals("opening") && peerBody.optString("movement").equals("opening")
                    && peerBody.optString("materialStockId").equals(stock.optString("id"))
                    && body.optString("reportDate").compareTo(peerBody.optString("reportDate")) < 0)
                throw new IllegalArgumentException("Pergerakan tidak boleh mendahului stok awal.");
            if (body.optString("movement").equals("opening") && !peerBody.optString("movement").equals("opening")
                    && peerBody.optString("materialStockId").equals(stock.optString("id"))
                    && body.optString("reportDate").compareTo(peerBody.optString("reportDate")) > 0)
                throw new IllegalArgumentException("Stok awal tidak boleh sesudah pergerakan tersimpan.");
        }
        // A job target and a direct plan are exclusive. A job target must resolve, and its plan is
        // checked through bindJobPlan.
        if (!body.optString("supportingJobId").isEmpty()) {
            if (!body.optString("planId").isEmpty()) throw new IllegalArgumentException("Pilih satu pekerjaan tujuan.");
            JSONObject job = referenceJob(store, site, body, existing == null ? null : existing.optJSONObject("body"));
            if (job == null) throw new IllegalArgumentException("Versi pekerjaan tujuan tidak ditemukan.");
            NativeJson.put(body, "jobSnapshot", job);
            bindJobPlan(store, site, body, job, existing == null ? null : existing.optJSONObject("body"));
        }
        // A "use" that names neither a plan nor a job needs a free-text destinationNote on a final
        // save.
        if (body.optString("movement").equals("use") && !draft && body.optString("planId").isEmpty()
                && body.optString("supportingJobId").isEmpty()) require(body, "destinationNote");
        if (!body.optString("movement").equals("receipt")) return;
        // A cancelled receipt cannot be reopened; a new receipt record has to be made instead.
        if (existing != null && existing.optJSONObject("body").optBoolean("receiptCancelled")
                && !body.optBoolean("receiptCancelled"))
            throw new IllegalArgumentException("Penerimaan dibatalkan tetap diarsipkan. Buat konfirmasi baru.");
        // Only an already saved receipt can be cancelled. The cancellation date may not come
        // before reportDate, and the stored source snapshot and fingerprint are carried over
        // unchanged.
        if (body.optBoolean("receiptCancelled")) {
            if (existing == null || !existing.optJSONObject("body").optString("movement").equals("receipt"))
                throw new IllegalArgumentException("Pilih penerimaan tersimpan untuk dibatalkan.");
            if (!draft) { require(body, "cancellationReason", "cancelledBy", "cancelledDate");
                date(body, "cancelledDate", false, true);
                if (body.optString("cancelledDate").compareTo(body.optString("reportDate")) < 0)
                    throw new IllegalArgumentException("Pembatalan tidak boleh mendahului penerimaan."); }
            NativeJson.put(body, "receiptConfirmed", false);
            NativeJson.put(body, "sourceSnapshot", existing.optJSONObject("body").optJSONObject("sourceSnapshot"));
            NativeJson.put(body, "sourceFingerprint", existing.optJSONObject("body").optString("sourceFingerprint"));
            return;
        }
        // Drafts may leave out the retase; otherwise it must be a saved retase whose normalised
        // material and exact unit match the stock, because trip counts are not converted.
        if (draft && body.optString("sourceActivityId").isEmpty()) return;
        JSONObject act = operationalSource(store, site, body, "retase", body.optString("sourceActivityId"));
        if (act == null || !act.optString("kind").equals("retase") || !act.optString("status").equals("saved"))
            throw new IllegalArgumentException("Pilih laporan retase tersimpan pada site ini.");
        JSONObject activity = act.optJSONObject("body");
        if (!norm(activity.optString("material")).equals(norm(stockBody.optString("name")))
                || !activity.optString("unit").equals(stockBody.optString("unit")))
            throw new IllegalArgumentException("Nama dan satuan material harus sama dengan retase; rit tidak dikonversi.");
        BigDecimal activityQuantity = number(activity, "quantity", true);
        require(activity, "measurement");
        if (body.optString("reportDate").compareTo(activity.optString("date")) < 0)
            throw new IllegalArgumentException("Penerimaan tidak boleh mendahului retase.");
        String fingerprint = materialFingerprint(act);
        // A final receipt needs confirmation, the receiver and a reference. The retase fingerprint
        // must still equal the one stored at pick time, the quantity must equal the retase
        // quantity exactly (5.0 equals 5 under compareTo), and the stored snapshot must
        // fingerprint the same way.
        if (!draft) {
            if (!body.optBoolean("receiptConfirmed")) throw new IllegalArgumentException("Konfirmasikan bahwa material benar-benar diterima.");
            require(body, "receivedBy", "receiptRef");
            if (!fingerprint.equals(body.optString("sourceFingerprint")))
                throw new IllegalStateException("Retase berubah. Baca sumber terbaru dan konfirmasikan kembali.");
            if (quantity == null || quantity.compareTo(activityQuantity) != 0)
                throw new IllegalArgumentException("Jumlah penerimaan harus sama persis dengan kuantitas terukur retase.");
            JSONObject snapshot = body.optJSONObject("sourceSnapshot");
            if (snapshot == null || !materialFingerprint(snapshot).equals(fingerprint))
                throw new IllegalArgumentException("Salinan sumber penerimaan belum sesuai.");
        }
    }

    /**
     * Builds one stock's ledger as of a date: opening + incoming − used. Records for other stocks
     * or dated after the day are skipped, and drafts are listed separately. Each saved record is
     * validated again on a copy of its body, so the stored record in entries is not altered. Any
     * failure goes into issues and leaves balance null. For example, opening 100, receipts 30 and
     * uses 50 give 80.
     */
    static JSONObject materialLedger(NativeStore store, String site, String stockId, String date) {
        // The date goes through the same check as a required field that may lie in the future.
        date(j("date", date), "date", true, true);
        JSONObject stock = get(store, site, stockId);
        if (stock == null || !stock.optString("kind").equals("materialStock"))
            throw new IllegalArgumentException("Material tidak ditemukan.");
        BigDecimal opening = null, in = BigDecimal.ZERO, out = BigDecimal.ZERO, balance = null;
        JSONArray entries = new JSONArray(), drafts = new JSONArray(), issues = new JSONArray();
        JSONArray materials = list(store, site, "material");
        boolean invalid = false;
        for (int i = 0; i < materials.length(); i++) {
            JSONObject record = materials.optJSONObject(i), body = record.optJSONObject("body");
            if (!body.optString("materialStockId").equals(stockId) || body.optString("reportDate").compareTo(date) > 0) continue;
            if (!record.optString("status").equals("saved")) { drafts.put(record); continue; }
            try {
                validateMaterial(store, site, record.optString("id"), NativeJson.copy(body), record, false);
                BigDecimal quantity = number(body, "quantity", !body.optString("movement").equals("opening"));
                switch (body.optString("movement")) {
                    // A second opening for the same stock counts as an invalid record, so the
                    // balance cannot be computed.
                    case "opening" -> { if (opening != null) throw new IllegalArgumentException("Stok awal ganda."); opening = quantity; }
                    // A receipt counts only while receiptCancelled is false and it has no
                    // cancelledDate on or before the ledger date.
                    case "receipt" -> { if (!body.optBoolean("receiptCancelled")
                            && (body.optString("cancelledDate").isEmpty()
                            || body.optString("cancelledDate").compareTo(date) > 0))
                        in = in.add(quantity); }
                    case "use" -> out = out.add(quantity);
                    default -> {}
                }
                entries.put(record);
            } catch (RuntimeException exception) {
                invalid = true;
                issues.put(j("id", record.optString("id"), "message", exception.getMessage()));
            }
        }
        // The balance is computed only with an opening and no invalid records. Otherwise it stays
        // null rather than showing a partial figure.
        if (opening != null && !invalid) balance = opening.add(in).subtract(out);
        JSONObject result = j("stock", stock, "opening", opening == null ? JSONObject.NULL : opening.toPlainString(),
                "incoming", in.toPlainString(), "used", out.toPlainString(),
                "balance", balance == null ? JSONObject.NULL : balance.toPlainString(),
                "entries", entries, "drafts", drafts, "issues", issues);
        // low is added only when both a balance and a minimum exist; a balance equal to the
        // minimum counts as low.
        if (balance != null && !stock.optJSONObject("body").optString("minQuantity").isEmpty())
            NativeJson.put(result, "low", balance.compareTo(number(stock.optJSONObject("body"), "minQuantity", false)) <= 0);
        return result;
    }

    /**
     * For every version of every saved job that has started by the date, the current row and its
     * saved history snapshots give one row each. Each row totals the saved support quantities for
     * that exact job id and version up to the date, the quantities on the date itself, and the
     * percentage of targetQuantity. For example, 25 against a target of 80 gives 31.250000. A
     * version that appears more than once is counted once.
     */
    static JSONArray supportingSummary(NativeStore store, String site, String date) {
        JSONArray result = new JSONArray(), jobs = list(store, site, "job"), support = list(store, site, "support");
        for (int i = 0; i < jobs.length(); i++) {
            JSONObject jobRecord = jobs.optJSONObject(i);
            if (!jobRecord.optString("status").equals("saved")) continue;
            ArrayList<JSONObject> candidates = new ArrayList<>(); candidates.add(jobRecord);
            JSONArray history = history(store, site, jobRecord.optString("id"));
            for (int h = 0; h < history.length(); h++) {
                JSONObject value = history.optJSONObject(h).optJSONObject("snapshot");
                if (value.optString("status").equals("saved")) candidates.add(value);
            }
            HashSet<Integer> seen = new HashSet<>();
            for (JSONObject job : candidates) {
                int version = job.optJSONObject("body").optInt("version");
                // seen.add returns false for a version already processed, so the current row wins
                // over history snapshots that carry the same version.
                if (!seen.add(version) || job.optJSONObject("body").optString("startDate").compareTo(date) > 0) continue;
                BigDecimal total = BigDecimal.ZERO, today = BigDecimal.ZERO; int count = 0, todayCount = 0;
                JSONArray refs = new JSONArray();
                for (int s = 0; s < support.length(); s++) {
                    JSONObject record = support.optJSONObject(s), body = record.optJSONObject("body");
                    if (!record.optString("status").equals("saved") || !body.optString("supportingJobId").equals(jobRecord.optString("id"))
                            || body.optInt("supportingJobVersion") != version || body.optString("reportDate").compareTo(date) > 0) continue;
                    BigDecimal quantity = number(body, "quantity", true); total = total.add(quantity); count++; refs.put(record.optString("id"));
                    if (body.optString("reportDate").equals(date)) { today = today.add(quantity); todayCount++; }
                }
                // total, today and percent are JSON null when nothing was counted, so an empty job
                // shows no value instead of 0.
                result.put(j("job", job, "total", count == 0 ? JSONObject.NULL : total.toPlainString(),
                        "today", todayCount == 0 ? JSONObject.NULL : today.toPlainString(),
                        "percent", count == 0 ? JSONObject.NULL : total.multiply(new BigDecimal("100"))
                                .divide(number(job.optJSONObject("body"), "targetQuantity", true), 6, RoundingMode.HALF_UP).toPlainString(),
                        "reportIds", refs));
            }
        }
        return result;
    }

    /**
     * For each constraint, picks the newest saved version whose reportDate and updatedDate
     * (reportDate when updatedDate is missing) are not after the date, ordered by updatedAt.
     * overdue means not resolved with a targetDate before the date. A record that has no such
     * saved version but is a draft reported by the date is listed with overdue false.
     */
    static JSONArray constraints(NativeStore store, String site, String date) {
        JSONArray result = new JSONArray(), constraints = list(store, site, "constraint");
        for (int i = 0; i < constraints.length(); i++) {
            JSONObject record = constraints.optJSONObject(i);
            ArrayList<JSONObject> candidates = new ArrayList<>(); candidates.add(record);
            JSONArray history = history(store, site, record.optString("id"));
            for (int h = 0; h < history.length(); h++) candidates.add(history.optJSONObject(h).optJSONObject("snapshot"));
            candidates.sort((left, right) -> right.optString("updatedAt").compareTo(left.optString("updatedAt")));
            JSONObject version = null;
            for (JSONObject candidate : candidates) {
                JSONObject body = candidate.optJSONObject("body");
                if (!candidate.optString("status").equals("saved")) continue;
                if (body.optString("reportDate").compareTo(date) > 0 || body.optString("updatedDate", body.optString("reportDate")).compareTo(date) > 0) continue;
                version = candidate; break;
            }
            if (version != null) {
                JSONObject body = version.optJSONObject("body");
                result.put(j("record", version, "overdue", !body.optString("caseStatus").equals("resolved") && !body.optString("targetDate").isEmpty() && body.optString("targetDate").compareTo(date) < 0));
            } else if (record.optString("status").equals("draft") && record.optJSONObject("body").optString("reportDate").compareTo(date) <= 0)
                result.put(j("record", record, "overdue", false));
        }
        return result;
    }

    /**
     * Builds one row per saved unit and per meter type it carries. Units come from the logistics
     * list plus units first seen in profiles. For each unit, the latest saved profile and meter
     * report up to the date are chosen by compareDated. The row compares the profile's serviceDue
     * value with the meter's end reading. For example, due 500 at current 480 leaves 20
     * ("upcoming"), and current 510 leaves −10 ("due").
     */
    static JSONArray serviceReminders(NativeStore store, String site, String date) {
        JSONArray result = new JSONArray(), units = store.list("unit", site, "logistics"),
                profiles = list(store, site, "profile"), meters = store.list("operation", site, "logistics");
        HashSet<String> unitIds = new HashSet<>();
        for (int i = 0; i < units.length(); i++) unitIds.add(units.optJSONObject(i).optString("id"));
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject profileBody = profiles.optJSONObject(i).optJSONObject("body");
            String unitId = profileBody.optString("unitId");
            // unitIds.add is false for a unit already known, so each profile-only unit is added
            // once.
            if (!unitId.isBlank() && unitIds.add(unitId))
                units.put(profileUnit(store, site, NativeJson.copy(profileBody), profileBody));
        }
        for (int i = 0; i < units.length(); i++) {
            JSONObject unit = units.optJSONObject(i);
            if (!unit.optString("status").equals("saved")) continue;
            ArrayList<JSONObject> profileRevisions = new ArrayList<>(); for (int f = 0; f < profiles.length(); f++) { JSONObject record = profiles.optJSONObject(f); profileRevisions.add(record); JSONArray history = history(store, site, record.optString("id")); for (int h = 0; h < history.length(); h++) profileRevisions.add(history.optJSONObject(h).optJSONObject("snapshot")); }
            JSONObject profile = null;
            for (JSONObject value : profileRevisions) { JSONObject body = value.optJSONObject("body"); if (!value.optString("status").equals("saved") || !body.optString("unitId").equals(unit.optString("id")) || body.optString("date").compareTo(date) > 0) continue; if (profile == null || compareDated(value, profile) > 0) profile = value; }
            JSONObject meter = null;
            for (int m = 0; m < meters.length(); m++) { JSONObject value = meters.optJSONObject(m), body = value.optJSONObject("body"); if (!value.optString("status").equals("saved") || !body.optString("unitId").equals(unit.optString("id")) || body.optString("date").compareTo(date) > 0) continue; if (meter == null || compareDated(value, meter) > 0) meter = value; }
            // When the chosen profile is bound to a unit proof or a meter report, the unit is
            // resolved through profileUnit again, and that profile's meter report replaces the
            // latest one found above.
            if (profile != null && (NativeWork.referenceProof(profile.optJSONObject("body"), "unit", unit.optString("id")) != null
                    || !profile.optJSONObject("body").optString("sourceMeterId").isBlank())) {
                unit = profileUnit(store, site, NativeJson.copy(profile.optJSONObject("body")),
                        profile.optJSONObject("body"));
                if (!profile.optJSONObject("body").optString("sourceMeterId").isBlank())
                    meter = operationalSource(store, site, profile.optJSONObject("body"), "operation",
                            profile.optJSONObject("body").optString("sourceMeterId"));
            }
            String type = unit.optJSONObject("body").optString("meter");
            // "HM+KM" gives two rows, "HM" or "KM" gives one, and any other meter type gives none.
            List<String> meterTypes = type.equals("HM+KM") ? List.of("HM","KM") : type.equals("HM") || type.equals("KM") ? List.of(type) : List.of();
            for (String meterType : meterTypes) {
                String serviceValue = profile == null ? "" : profile.optJSONObject("body").optString("serviceDue" + meterType);
                BigDecimal due = serviceValue.isEmpty() ? null : NativeRules.quantity(serviceValue), current = null; JSONArray issues = new JSONArray();
                if (meter != null) {
                    JSONObject body = meter.optJSONObject("body");
                    try {
                        // Dual-meter reports keep separate start and end fields per meter, while
                        // single-meter reports use awal and akhir.
                        String startField = type.equals("HM+KM") ? meterType.equals("HM") ? "hmAwal" : "kmAwal" : "awal";
                        String endField = type.equals("HM+KM") ? meterType.equals("HM") ? "hmAkhir" : "kmAkhir" : "akhir";
                        BigDecimal start = number(body, startField, false), end = number(body, endField, false);
                        // A report for a different meter type, or one whose end is below its
                        // start, gives no current reading and an issue line instead.
                        if (!body.optString("meterType").equals(type) || end.compareTo(start) < 0) throw new IllegalArgumentException();
                        current = end;
                    } catch (Exception ignored) { issues.put("Bacaan meter terakhir perlu diperiksa."); }
                }
                BigDecimal remaining = due == null || current == null ? null : due.subtract(current);
                result.put(j("unitId", unit.optString("id"), "unitCode", unit.optJSONObject("body").optString("code"), "meter", meterType,
                        "condition", profile == null ? "unknown" : profile.optJSONObject("body").optString("condition"), "profileId", profile == null ? "" : profile.optString("id"),
                        "sourceId", meter == null ? "" : meter.optString("id"), "current", current == null ? JSONObject.NULL : current.toPlainString(),
                        "due", due == null ? JSONObject.NULL : due.toPlainString(), "remaining", remaining == null ? JSONObject.NULL : remaining.toPlainString(),
                        "status", due == null ? "not_configured" : current == null ? "unknown" : remaining.signum() <= 0 ? "due" : "upcoming",
                        "issues", issues));
            }
        }
        return result;
    }

    /**
     * Orders by the body's date text, then by updatedAt, so of two profiles on the same day the
     * later saved one wins.
     */
    private static int compareDated(JSONObject left, JSONObject right) {
        int value = left.optJSONObject("body").optString("date").compareTo(right.optJSONObject("body").optString("date"));
        return value != 0 ? value : left.optString("updatedAt").compareTo(right.optString("updatedAt"));
    }

    /**
     * Returns every record at the site whose date (reportDate, then date, then startDate) is not
     * after the given day. Records with none of these dates are always included.
     */
    static JSONArray sourceRows(NativeStore store, String site, String date) {
        JSONArray result = new JSONArray(), rows = list(store, site, "");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject record = rows.optJSONObject(i), body = record.optJSONObject("body");
            String value = body.optString("reportDate", body.optString("date", body.optString("startDate", "")));
            if (value.isEmpty() || value.compareTo(date) <= 0) result.put(record);
        }
        return result;
    }

    /**
     * Copies rows into the target tagged with sourceType. A supply row without a body is wrapped
     * so it has the record shape, with at becoming updatedAt and the whole row becoming its body.
     */
    private static void append(JSONArray target, JSONArray rows, String type) {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject value = NativeJson.copy(rows.optJSONObject(i));
            if (type.equals("supply") && value.optJSONObject("body") == null)
                value = j("id", value.optString("id"), "kind", value.optString("kind"), "site", value.optString("site"),
                        "status", value.optString("status"), "revision", value.optInt("revision"),
                        "updatedAt", value.optString("at"), "body", value);
            NativeJson.put(value, "sourceType", type);
            target.put(value);
        }
    }

    /**
     * A value counts as a draft when it is a record with kind and status "draft" or "prepared", or
     * when its record or snapshot child is such a record.
     */
    private static boolean draftNode(Object value) {
        if (value instanceof JSONObject object) {
            if (object.has("kind") && List.of("draft","prepared").contains(object.optString("status"))) return true;
            for (String field : List.of("record","snapshot")) {
                JSONObject nested = object.optJSONObject(field);
                if (nested != null && nested.has("kind") && List.of("draft","prepared").contains(nested.optString("status"))) return true;
            }
        }
        return false;
    }

    /**
     * Returns a deep copy with draft records removed at any depth, and with any key named drafts
     * removed from every object. Other values come back as they are.
     */
    private static Object noDrafts(Object value) {
        if (value instanceof JSONObject root) {
            JSONObject result = new JSONObject();
            for (Iterator<String> keys = root.keys(); keys.hasNext();) {
                String key = keys.next(); if (key.equals("drafts") || draftNode(root.opt(key))) continue;
                NativeJson.put(result, key, noDrafts(root.opt(key)));
            }
            return result;
        }
        if (value instanceof JSONArray array) {
            JSONArray result = new JSONArray();
            for (int i = 0; i < array.length(); i++) if (!draftNode(array.opt(i))) result.put(noDrafts(array.opt(i)));
            return result;
        }
        return value;
    }


    /**
     * Checks nested evidence as stored on the device, with dataUrl kept.
     */
    private static boolean validNestedPhotos(Object value) {
        return validNestedPhotos(value, false);
    }

    // Records taken from a verified frozen proof are checked without their embedded data URLs.
    private static boolean validNestedPhotos(Object value, boolean allowProofStorageUrl) {
        if (value instanceof JSONObject object) {
            // An object with recordHash, wireRecord and provenance is treated as a frozen proof.
            // Only the record returned by verifyFrozenProof is checked, and any verification
            // failure makes the whole value invalid.
            if (object.has("recordHash") && object.has("wireRecord")
                    && object.has("provenance")) {
                try {
                    return validNestedPhotos(NativeOperationalSources.verifyFrozenProof(object,
                            object.optJSONObject("record").optString("site"),
                            object.optJSONObject("provenance").optString("projectId"),
                            NativeQaBuild.current()).optJSONObject("record"), true);
                } catch (Exception ignored) {
                    return false;
                }
            }
            // A photo-like object with file plus sha256 or acquisition must pass
            // NativeEvidence.valid, with dataUrl removed first when proof storage applies.
            if (object.has("file") && (object.has("sha256") || object.has("acquisition"))) {
                JSONObject checked = object;
                if (allowProofStorageUrl && object.has("dataUrl")) {
                    checked = NativeJson.copy(object);
                    checked.remove("dataUrl");
                }
                if (!NativeEvidence.valid(checked)) return false;
            }
            for (Iterator<String> keys = object.keys(); keys.hasNext();) {
                String key = keys.next(); Object nested = object.opt(key);
                // The listed photo keys must hold an array; a non-empty array is checked as a
                // whole through validPhotos. Every other key is walked recursively, and the first
                // failure ends the walk.
                if (List.of("photos", "resolutionPhotos", "cancellationPhotos").contains(key)) {
                    if (!(nested instanceof JSONArray array)) return false;
                    JSONArray verified = allowProofStorageUrl ? new JSONArray() : array;
                    if (allowProofStorageUrl) for (int i = 0; i < array.length(); i++) {
                        JSONObject photo = array.optJSONObject(i);
                        if (photo == null) return false;
                        JSONObject stripped = NativeJson.copy(photo);
                        stripped.remove("dataUrl");
                        verified.put(stripped);
                    }
                    if (array.length() > 0 && !NativeEvidence.validPhotos(verified)) return false;
                } else if (!validNestedPhotos(nested, allowProofStorageUrl)) return false;
            }
        } else if (value instanceof JSONArray array)
            for (int i = 0; i < array.length(); i++) if (!validNestedPhotos(array.opt(i), allowProofStorageUrl)) return false;
        return true;
    }

    /**
     * Counts for a day's dashboard. savedCount counts every non-draft record. qc and opname count
     * reports dated that day, and jobs count when started by then. Each draft record and each
     * saved record that has a working copy adds to draftCount. Constraint, service-due and
     * unit-condition counts come from the other summaries.
     */
    static JSONObject summary(NativeStore store, String site, String date) {
        JSONArray fields = list(store, site, "");
        JSONArray constraints = constraints(store, site, date), service = serviceReminders(store, site, date);
        int sent = 0, drafts = 0, qc = 0, opname = 0, supporting = 0, active = 0, overdue = 0, due = 0;
        for (int i = 0; i < fields.length(); i++) {
            JSONObject record = fields.optJSONObject(i), body = record.optJSONObject("body");
            if (!record.optString("status").equals("draft")) {
                sent++;
                if (record.optString("kind").equals("qc") && body.optString("reportDate").equals(date)) qc++;
                if (record.optString("kind").equals("opname") && body.optString("reportDate").equals(date)) opname++;
                if (record.optString("kind").equals("job") && body.optString("startDate").compareTo(date) <= 0) supporting++;
                // A saved record without a working copy stops here, so only those with pending
                // edits reach drafts++ below.
                if (working(store, site, record.optString("id")) == null) continue;
            }
            drafts++;
        }
        for (int i = 0; i < constraints.length(); i++) {
            JSONObject entry = constraints.optJSONObject(i), record = entry.optJSONObject("record");
            if (!record.optString("status").equals("saved") || record.optJSONObject("body").optString("caseStatus").equals("resolved")) continue;
            active++;
            if (entry.optBoolean("overdue")) overdue++;
        }
        for (int i = 0; i < service.length(); i++) if (service.optJSONObject(i).optString("status").equals("due")) due++;
        JSONObject units = j("ready", 0, "working", 0, "standby", 0, "broken", 0, "service", 0, "unknown", 0);
        JSONArray meters = store.list("unit", site, "logistics");
        for (int i = 0; i < meters.length(); i++) {
            JSONObject unit = meters.optJSONObject(i); if (!unit.optString("status").equals("saved")) continue;
            JSONObject profile = unitProfileAt(store, site, unit.optString("id"), date);
            String condition = profile == null ? "unknown" : profile.optJSONObject("body").optString("condition", "unknown");
            // A condition not among the six preset keys still gets its own counter, because optInt
            // returns 0 for a missing key.
            NativeJson.put(units, condition, units.optInt(condition) + 1);
        }
        return j("savedCount", sent, "draftCount", drafts, "qcCount", qc, "opnameCount", opname,
                "supportingJobCount", supporting, "activeConstraints", active, "overdueConstraints", overdue,
                "serviceDueCount", due, "service", service, "unitConditions", units);
    }

    /**
     * Scans profile rows at every site, loading each through get, and reports whether any profile
     * body names this unit id.
     */
    static boolean referencesUnit(NativeStore store, String unitId) {
        var database = store.getReadableDatabase();
        return NativeLargeText.snapshot(database, () -> {
            try (Cursor cursor = database.rawQuery("SELECT id,site FROM field_records WHERE kind='profile'", null)) {
                while (cursor.moveToNext()) {
                    JSONObject record = get(store, cursor.getString(1), cursor.getString(0));
                    if (record != null && record.optJSONObject("body").optString("unitId").equals(unitId))
                        return true;
                }
            }
            return false;
        });
    }

    /**
     * Returns the latest saved version of any profile for the unit dated on or before the date,
     * looking through current rows and history and ordering with compareDated. Returns null when
     * there is none.
     */
    static JSONObject unitProfileAt(NativeStore store, String site, String unitId, String date) {
        JSONArray profiles = list(store, site, "profile"); JSONObject selected = null;
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject record = profiles.optJSONObject(i); ArrayList<JSONObject> values = new ArrayList<>(); values.add(record);
            JSONArray history = history(store, site, record.optString("id"));
            for (int h = 0; h < history.length(); h++) values.add(history.optJSONObject(h).optJSONObject("snapshot"));
            for (JSONObject value : values) {
                JSONObject body = value.optJSONObject("body");
                if (!value.optString("status").equals("saved") || !body.optString("unitId").equals(unitId)
                        || body.optString("date").compareTo(date) > 0) continue;
                if (selected == null || compareDated(value, selected) > 0) selected = value;
            }
        }
        return selected;
    }

    /**
     * Runs reviewSources inside NativeReconciliation.withDeliveryRead.
     */
    static JSONObject review(NativeStore store, String site, String date) {
        return NativeReconciliation.withDeliveryRead(store, () -> reviewSources(store, site, date));
    }

    /**
     * Collects every source for a site and day (general records, field records, planning rows and
     * supply rows) in a fixed sourceType:id order. Each is classified as draft, evidence or
     * published and checked again. Blocking, warning and info issues are gathered. A fingerprint
     * is built over sources, working copies and issues, and canPrepare is false when any issue is
     * a block.
     */
    private static JSONObject reviewSources(NativeStore store, String site, String date) {
        try {
            NativeRules.require(site, "Site"); date(j("date", date), "date", true, true);
            JSONArray sources = new JSONArray();
            append(sources, store.allAtSite(site), "record"); append(sources, sourceRows(store, site, date), "field");
            append(sources, NativePlanning.list(store, site, ""), "planning");
            append(sources, NativeSupply.sourceRows(store, site, date), "supply");
            ArrayList<JSONObject> ordered = new ArrayList<>();
            for (int i = 0; i < sources.length(); i++) ordered.add(sources.optJSONObject(i));
            // Sorting makes the reviewed array, and therefore the fingerprint, independent of the
            // order the sources were listed in.
            ordered.sort(Comparator.comparing(value -> value.optString("sourceType") + ":" + value.optString("id")));
            JSONArray evidence = new JSONArray(), reviewed = new JSONArray(), drafts = new JSONArray(),
                    published = new JSONArray(), issues = new JSONArray(), workingCopies = new JSONArray();
            HashSet<String> seen = new HashSet<>();
            // A day still in the future gets a blocking issue, so it can never be prepared.
            if (date.compareTo(NativeRules.today()) > 0) issues.put(j("severity", "block", "id", "future",
                    "message", "Tanggal laporan belum berlangsung."));
            for (JSONObject source : ordered) {
                JSONObject body = source.optJSONObject("body"); String type = source.optString("kind"), sourceType = source.optString("sourceType"),
                        id = source.optString("id");
                String at = body == null ? ""
                        : body.optString("reportDate", body.optString("date", body.optString("startDate", "")));
                boolean validAt = NativeRules.validDate(at), scheduled = List.of("unit", "stock", "plan", "job", "materialStock", "profile").contains(type);
                // Sources with a valid date after the day are left out. Sources with no valid date
                // stay in and may get a warning further down.
                if (validAt && at.compareTo(date) > 0) continue;
                if (sourceType.equals("record") && NativeDailyBrief.localSupplement(source)) {
                    issues.put(j("severity", "info", "id", "pdf-context:" + id, "message",
                            "Konteks cuaca/K3/rencana berikutnya tetap di PDF dan cadangan perangkat; tidak menjadi sumber pengiriman pekerjaan ke server."));
                    continue;
                }
                // The same sourceType:id appearing twice blocks the review.
                String markerId = sourceType + ":" + id; if (!seen.add(markerId)) {
                    issues.put(j("severity", "block", "id", markerId, "message", "Identitas sumber ganda.")); continue;
                }
                JSONObject delivery = null;
                // Delivery history and any working copy are attached per source type. A working
                // copy lists the source among the drafts, even when the saved version itself also
                // counts as evidence.
                if (sourceType.equals("record")) {
                    NativeJson.put(source, "history", NativeReconciliation.deliveryHistory(store, "record", id, store.history(id)));
                    delivery = store.workingCopy(id);
                } else if (sourceType.equals("field")) {
                    NativeJson.put(source, "history", NativeReconciliation.deliveryHistory(store, "field", id, history(store, site, id)));
                    delivery = working(store, site, id);
                } else if (sourceType.equals("planning")) {
                    NativeJson.put(source, "history", NativeReconciliation.deliveryHistory(store, "planning", id, NativePlanning.history(store, site, id)));
                    delivery = NativePlanning.working(store, site, id);
                }
                if (delivery != null) {
                    workingCopies.put(j("sourceType", sourceType, "id", id, "working", delivery));
                    drafts.put(j("id", id, "kind", type, "sourceType", sourceType, "working", true));
                }
                if (sourceType.equals("supply") && type.equals("transfer")) NativeJson.put(source, "site", site);
                reviewed.put(source);
                // Drafts and prepared items are reviewed and listed but never become evidence.
                if (List.of("draft", "prepared").contains(source.optString("status"))) {
                    drafts.put(j("id", id, "kind", type, "sourceType", sourceType));
                    continue;
                }
                // Supply requests, and transfers not yet dispatched, stay out of the evidence and
                // only produce an info issue.
                if (sourceType.equals("supply") && (type.equals("request") || type.equals("transfer")
                        && !source.optString("status").equals("dispatched"))) {
                    issues.put(j("severity", "info", "id", "separate:" + markerId, "message",
                            type.equals("request")
                                    ? "Permintaan disimpan pada antrean permintaan tersendiri. Statusnya tetap lokal sampai layanan permintaan menerima bukti."
                                    : "DO yang belum diserahkan tidak menjadi bukti pergerakan persediaan harian."));
                    continue;
                }
                evidence.put(source);
                // Local note and constraint records from the general store block packet
                // preparation, and the issue points the user to the record's detail view.
                if (sourceType.equals("record") && List.of("note", "constraint").contains(type)) {
                    String title = body.optString("title", source.optString("title", id));
                    if (title.isBlank()) title = id;
                    String route = type.equals("constraint") ? "Kendala & tindak lanjut" : "Rencana & progres, lalu catat realisasi sesuai pekerjaan";
                    issues.put(j("severity", "block", "id", "local-only:" + markerId, "sourceType", sourceType,
                            "sourceId", id, "route", "detail:" + id, "message",
                            (type.equals("constraint") ? "Kendala lokal" : "Catatan pekerjaan lokal") + " \u201c" + title
                                    + "\u201d belum didukung pengiriman laporan. Catatan, foto dan riwayat tetap tersimpan di perangkat serta dapat dicadangkan. Buka Catatan untuk meninjaunya. Untuk pekerjaan baru, gunakan "
                                    + route + ". Catatan lama belum dipindahkan; penyiapan paket lokasi ini ditahan agar tidak gagal saat dikirim."));
                }
                // Void sources are evidence but never published. A transfer from this site is
                // published when its latest event or receipt falls on the day. A transfer from
                // another site publishes each receipt dated that day. Other sources publish when
                // their valid date equals the day and they are not one of the scheduled
                // master-data kinds.
                if (!source.optString("status").equals("void")) {
                    if (sourceType.equals("supply") && type.equals("transfer")) {
                        if (site.equals(body.optString("site"))) {
                            String latest = "";
                            for (String field : List.of("events", "receipts")) { JSONArray rows = body.optJSONArray(field);
                                for (int i = 0; rows != null && i < rows.length(); i++) if (rows.optJSONObject(i).optString("date").compareTo(latest) > 0) latest = rows.optJSONObject(i).optString("date"); }
                            if (latest.equals(date))
                                published.put(j("id", id, "kind", type, "sourceType", sourceType));
                        } else {
                            JSONArray receipts = body.optJSONArray("receipts");
                            for (int i = 0; receipts != null && i < receipts.length(); i++) {
                                JSONObject receipt = receipts.optJSONObject(i);
                                if (receipt.optString("date").equals(date))
                                    published.put(j("id", receipt.optString("id"), "kind", type, "sourceType", sourceType));
                            }
                        }
                    } else if (validAt && at.equals(date) && !scheduled) {
                        published.put(j("id", id, "kind", type, "sourceType", sourceType));
                    }
                }
                if (!scheduled && !validAt) issues.put(j("severity", "warn", "id", "date:" + markerId,
                        "message", "Tanggal sumber belum dapat dipastikan; tidak dianggap kegiatan hari ini."));
                // Saved field records are run through validate again, and saved general records
                // through their own prepare step. Any failure becomes a blocking issue instead of
                // stopping the review.
                try {
                    if (sourceType.equals("field") && source.optString("status").equals("saved")) {
                        validate(store, site, type, id, body, source, false);
                    }
                    if (sourceType.equals("record") && source.optString("status").equals("saved")) {
                        if (NativeModules.unitWork(type)) NativeWork.prepare(store, type, site, body, source, false);
                        if (type.equals("movement")) NativeStock.prepare(store, site, id, body, source, false);
                    }
                } catch (RuntimeException exception) {
                    issues.put(j("severity", "block", "id", "invalid:" + markerId, "message", exception.getMessage()));
                }
            }
            SQLiteDatabase database = store.getReadableDatabase();
            try (Cursor cursor = database.rawQuery("SELECT id,revision FROM supply_working WHERE site=? ORDER BY id", new String[]{site})) {
                while (cursor.moveToNext()) {
                    String rawId = cursor.getString(0);
                    String routeId = rawId.substring(rawId.indexOf('\u001f') + 1);
                    String working = NativeLargeText.read(database,
                            NativeLargeText.Document.SUPPLY_WORKING,
                            "id=? AND site=?", new String[]{rawId, site});
                    // A missing supply working document stops the whole review instead of being
                    // skipped.
                    if (working == null)
                        throw new IllegalStateException("Perubahan sementara logistik tidak lengkap; sumber tetap disimpan.");
                    JSONObject workingCopy = j("id", rawId, "route", routeId,
                            "revision", cursor.getInt(1), "data", parse(working));
                    workingCopies.put(j("sourceType", "supply", "working", workingCopy));
                    drafts.put(j("id", rawId, "route", routeId, "kind", "supply",
                            "sourceType", "supply", "working", true));
                }
            }
            JSONArray dailyIssues = NativeSupply.dailyIssues(store, site, date);
            for (int i = 0; i < dailyIssues.length(); i++) { JSONObject issue = NativeJson.copy(dailyIssues.optJSONObject(i));
                // Supply issues marked "blocked" are renamed to "block", so the readiness loop
                // below counts them.
                String severity = issue.optString("severity"); if (severity.equals("blocked")) NativeJson.put(issue, "severity", "block"); issues.put(issue); }
            JSONArray planningIssues = NativePlanning.dailyIssues(store, site, date);
            for (int i = 0; i < planningIssues.length(); i++) issues.put(planningIssues.optJSONObject(i));
            JSONArray constraints = constraints(store, site, date);
            int activeConstraints = 0, overdueConstraints = 0;
            for (int i = 0; i < constraints.length(); i++) { JSONObject entry = constraints.optJSONObject(i), record = entry.optJSONObject("record");
                if (!record.optString("status").equals("saved") || record.optJSONObject("body").optString("caseStatus").equals("resolved")) continue;
                activeConstraints++; if (entry.optBoolean("overdue")) overdueConstraints++;
                issues.put(j("severity", "warn", "id", "constraint:" + record.optString("id"),
                        "message", entry.optBoolean("overdue") ? "Kendala melewati target tindak lanjut." : "Kendala masih terbuka."));
            }
            JSONArray stocks = list(store, site, "materialStock"), stockSummary = new JSONArray();
            for (int i = 0; i < stocks.length(); i++) {
                JSONObject stock = stocks.optJSONObject(i);
                if (!stock.optString("status").equals("saved")) continue;
                JSONObject ledger = materialLedger(store, site, stock.optString("id"), date);
                stockSummary.put(ledger);
                // A ledger with no balance blocks when it has invalid records and only warns when
                // the opening is missing. A negative balance only warns.
                if (ledger.isNull("balance")) issues.put(j("severity", ledger.optJSONArray("issues").length() > 0 ? "block" : "warn", "id", "material:" + stock.optString("id"), "message", "Sisa material belum dapat dihitung; periksa stok awal dan sumber penerimaan."));
                else if (new BigDecimal(ledger.optString("balance")).signum() < 0) issues.put(j("severity", "warn", "id", "negative:" + stock.optString("id"), "message", "Sisa material negatif; periksa sumber."));
            }
            // A day with nothing published gets a warning, so an empty day is not taken as zero
            // activity.
            if (published.length() == 0) issues.put(j("severity", "warn", "id", "empty", "message", "Belum ada kegiatan tercatat pada tanggal ini. Tidak dianggap nol atau selesai."));
            // Evidence is stripped of drafts before the photo check and before being frozen into
            // the snapshot.
            Object eventList = noDrafts(evidence);
            if (!validNestedPhotos(eventList))
                issues.put(j("severity", "block", "id", "evidence-photos",
                        "message", "Foto sumber atau riwayat berubah / tidak tersedia. Periksa bukti asli sebelum menyiapkan paket."));
            boolean ready = true; for (int i = 0; i < issues.length(); i++) if (issues.optJSONObject(i).optString("severity").equals("block")) ready = false;
            JSONObject summary = j("recordedCount", published.length(), "draftCount", drafts.length(), "activeConstraints", activeConstraints,
                    "overdueConstraints", overdueConstraints, "supporting", supportingSummary(store, site, date),
                    "material", stockSummary, "service", serviceReminders(store, site, date),
                    "opname", opnameSummary(store, site, date),
                    "planning", NativePlanning.summary(store, site, date));
            // The fingerprint covers reviewed sources, working copies and issues, not the summary.
            // Any change in those between review and prepare makes prepare refuse.
            JSONObject hashed = j("schema", 1, "site", site, "date", date, "sources", reviewed, "working", workingCopies, "issues", issues);
            JSONObject snapshot = j("schema", 1, "site", site, "date", date, "summary", noDrafts(summary),
                    "published", published, "evidence", eventList);
            return j("site", site, "date", date, "fingerprint", NativeJson.fingerprint(hashed), "issues", issues,
                    "drafts", drafts, "published", published, "canPrepare", ready, "summary", summary, "snapshot", snapshot);
        } catch (Throwable thrown) {
            // rethrow rethrows the original throwable unchanged. Its RuntimeException return type
            // only lets this line be written as a throw.
            throw rethrow(thrown);
        }
    }

    /**
     * sha256 must equal the fingerprint of the packet without sha256, and snapshotHash must equal
     * the fingerprint of the snapshot. This mirrors prepare, which sets snapshotHash first and
     * then sha256 over everything else.
     */
    private static JSONObject checkedPacket(String value) {
        JSONObject packet = parse(value), body = NativeJson.copy(packet); String hash = body.optString("sha256");
        body.remove("sha256");
        if (!hash.equals(NativeJson.fingerprint(body)) || !packet.optString("snapshotHash").equals(NativeJson.fingerprint(packet.optJSONObject("snapshot"))))
            throw new IllegalStateException("Paket lokal berubah atau rusak. Sumber asli dan versi sebelumnya tetap tersimpan.");
        return packet;
    }

    /**
     * Returns null when no document exists for that site, day and version; an existing document
     * must pass checkedPacket.
     */
    private static JSONObject storedPacket(SQLiteDatabase database, String site, String date,
                                          int version) {
        String json = NativeLargeText.read(database, NativeLargeText.Document.FIELD_PACKET,
                "site=? AND day=? AND version=?", new String[]{site, date, String.valueOf(version)});
        return json == null ? null : checkedPacket(json);
    }

    /**
     * Returns the highest version for the site and day, or null when none exists.
     */
    static JSONObject packet(NativeStore store, String site, String date) {
        var database = store.getReadableDatabase();
        return NativeLargeText.snapshot(database, () -> {
            int version;
            try (Cursor cursor = database.rawQuery("SELECT version FROM field_packets WHERE site=? AND day=? ORDER BY version DESC LIMIT 1", new String[]{site, date})) {
                if (!cursor.moveToFirst()) return null;
                version = cursor.getInt(0);
            }
            return storedPacket(database, site, date, version);
        });
    }

    /**
     * Returns every version, newest first. A version row whose document cannot be read stops the
     * call instead of leaving a gap.
     */
    static JSONArray packets(NativeStore store, String site, String date) {
        var database = store.getReadableDatabase();
        return NativeLargeText.snapshot(database, () -> {
            ArrayList<Integer> versions = new ArrayList<>();
            try (Cursor cursor = database.rawQuery("SELECT version FROM field_packets WHERE site=? AND day=? ORDER BY version DESC", new String[]{site, date})) {
                while (cursor.moveToNext()) versions.add(cursor.getInt(0));
            }
            JSONArray result = new JSONArray();
            for (int version : versions) {
                JSONObject packet = storedPacket(database, site, date, version);
                if (packet == null) throw new IllegalStateException("Versi paket lokal belum lengkap; sumber tetap disimpan.");
                result.put(packet);
            }
            return result;
        });
    }

    /**
     * Exports a copy of one version after its snapshot photos have been checked again, so a packet
     * whose evidence changed after preparation is not exported.
     */
    static JSONObject exportPacket(NativeStore store, String site, String date, int version) {
        var database = store.getReadableDatabase();
        return NativeLargeText.snapshot(database, () -> {
            JSONObject packet = storedPacket(database, site, date, version);
            if (packet == null)
                throw new IllegalArgumentException("Versi paket lokal tidak ditemukan pada site dan tanggal ini.");
            if (!validNestedPhotos(packet.optJSONObject("snapshot")))
                throw new IllegalStateException("Foto paket tidak tersedia atau berubah. Ekspor dihentikan; paket lama tetap tersimpan.");
            return NativeJson.copy(packet);
        });
    }

    /**
     * Writes or reloads the child packets of a batch and must run inside the caller's transaction.
     * The stored parent must still carry the sha256 the caller holds. A parent that already
     * records nativeBatch is bound to its projectId, and its children are reloaded from
     * consecutive versions after firstVersion and verified. Otherwise new children are built above
     * both minimumReceiptVersion and the highest stored version, verified, and inserted.
     */
    static JSONArray prepareBatchChildren(NativeStore store, JSONObject parent,
                                          JSONArray groups, String targetId,
                                          int minimumReceiptVersion) throws Exception {
        SQLiteDatabase database = store.getWritableDatabase();
        if (!database.inTransaction()) throw new IllegalStateException("Pembekuan kelompok harus berada dalam transaksi antrean.");
        String site = parent.optString("site"), date = parent.optString("date");
        JSONObject packet = storedPacket(database, site, date, parent.optInt("version"));
        if (packet == null || !packet.optString("sha256").equals(parent.optString("sha256")))
            throw new IllegalStateException("Paket induk berubah; siapkan ulang pemeriksaan.");
        JSONObject saved = parent.optJSONObject("nativeBatch");
        JSONArray result = new JSONArray();
        if (saved != null) {
            if (!targetId.equals(saved.optString("projectId")))
                throw new IllegalArgumentException("Kelompok ini terikat pada proyek asal; jangan mengirimnya ke proyek lain.");
            int count = saved.optInt("batchCount"), firstVersion = saved.optInt("firstVersion");
            // A saved batch needs between 1 and 1000 children, with firstVersion above the
            // parent's version. For example, parentVersion 3 with firstVersion 4 and batchCount 2
            // reloads versions 4 and 5.
            if (count < 1 || count > 1_000 || firstVersion <= saved.optInt("parentVersion"))
                throw new IllegalStateException("Kelompok tersimpan belum lengkap.");
            for (int i = 0; i < count; i++) {
                JSONObject child = storedPacket(database, site, date, firstVersion + i);
                if (child == null) throw new IllegalStateException("Ada bagian kelompok yang belum tersedia. Semua catatan tetap disimpan.");
                result.put(child);
            }
            NativePacketBatch.verifyGroup(result, NativeOffice::adapt);
            return result;
        }
        int highest;
        // COALESCE makes an empty day give 0, so the first children are numbered from
        // max(minimumReceiptVersion, 0).
        try (Cursor cursor = database.rawQuery("SELECT COALESCE(MAX(version),0) FROM field_packets WHERE site=? AND day=?", new String[]{site, date})) {
            cursor.moveToFirst();
            highest = cursor.getInt(0);
        }
        JSONArray staged = NativePacketBatch.build(parent, groups, targetId,
                Math.max(minimumReceiptVersion, highest), NativeOffice::adapt);
        if (staged.length() == 0) return staged;
        NativePacketBatch.verifyGroup(staged, NativeOffice::adapt);
        for (int i = 0; i < staged.length(); i++) {
            JSONObject child = staged.optJSONObject(i);
            ContentValues values = new ContentValues();
            values.put("id", child.optString("id"));
            values.put("site", site); values.put("day", date);
            values.put("version", child.optInt("version"));
            values.put("body", child.toString());
            // insertOrThrow fails on an id and version that already exist, or on a site, day and
            // version that already exist, which aborts the caller's transaction.
            database.insertOrThrow("field_packets", null, values);
        }
        return staged;
    }

    /**
     * The packet date is the latest valid reportDate (or date) among the exported bodies, compared
     * as text. With none, it stays empty and the summary uses that empty string.
     */
    static JSONObject legacyFrozen(JSONArray exports, JSONArray activities, JSONArray reports) throws Exception {
        String packetDate = "";
        for (int i = 0; i < exports.length(); i++) {
            JSONObject value = exports.optJSONObject(i).optJSONObject("body");
            if (value == null) continue;
            String at = value.optString("reportDate", value.optString("date"));
            if (NativeRules.validDate(at) && at.compareTo(packetDate) > 0) packetDate = at;
        }
        return legacyFrozen(exports, activities, reports, packetDate);
    }

    /**
     * Converts exports alone, with no retase activities or physical reports to look up.
     */
    static JSONObject legacyFrozen(JSONArray exports) throws Exception {
        return legacyFrozen(exports, new JSONArray(), new JSONArray());
    }

    /**
     * Converts exported field sources into the frozen service layout. Jobs are gathered from any
     * depth of the exports, keyed id@version. Saved stock records become material stocks. Opname
     * records map through legacyOpname. qc, constraint, support and material records map through
     * legacySupport, together with their saved history revisions. Any other saved field kind stops
     * the conversion. The result carries a summary built the same way for the packet date.
     */
    static JSONObject legacyFrozen(JSONArray exports, JSONArray activities, JSONArray reports, String packetDate) throws Exception {
        Map<String, JSONObject> activityById = new HashMap<>();
        Map<String, JSONObject> reportById = new HashMap<>();
        Map<String, JSONObject> jobs = new TreeMap<>();
        Map<String, JSONObject> materials = new TreeMap<>();
        for (int i = 0; i < activities.length(); i++) activityById.put(activities.optJSONObject(i).optString("id"), activities.optJSONObject(i));
        for (int i = 0; i < reports.length(); i++) reportById.put(reports.optJSONObject(i).optString("id"), reports.optJSONObject(i));
        JSONArray support = new JSONArray(), opname = new JSONArray(), supportRevisions = new JSONArray(),
                materialRevisions = new JSONArray(), constraintRevisions = new JSONArray();
        for (int i = 0; i < exports.length(); i++) collectLegacyJobs(exports.optJSONObject(i), jobs);
        for (int i = 0; i < exports.length(); i++) {
            JSONObject record = exports.optJSONObject(i);
            if (!record.optString("sourceType").equals("field") || !record.optString("status").equals("saved")) continue;
            String kind = record.optString("kind");
            // Jobs were already gathered by collectLegacyJobs, and profiles are not mapped.
            if (kind.equals("job") || kind.equals("profile")) continue;
            if (kind.equals("materialStock")) {
                JSONObject body = record.optJSONObject("body");
                JSONObject value = legacyPick(body, "name", "unit", "location", "minQuantity");
                for (String field : List.of("id", "site"))
                    NativeJson.put(value, field, record.optString(field));
                NativeJson.put(value, "at", record.optString("updatedAt"));
                NativeJson.put(value, "history", NativeOffice.history(record.optJSONArray("history")));
                NativeJson.put(value, "photos", NativeOffice.photos(body.optJSONArray("photos")));
                materials.put(record.optString("id"), value); continue;
            }
            if (kind.equals("opname")) { opname.put(legacyOpname(record, reportById)); continue; }
            if (List.of("qc", "constraint", "support", "material").contains(kind)) {
                support.put(legacySupport(record, activityById));
                JSONArray own = record.optJSONArray("history");
                for (int h = 0; own != null && h < own.length(); h++) {
                    JSONObject item = own.optJSONObject(h), snapshot = item.optJSONObject("snapshot");
                    if (snapshot == null || !snapshot.optString("status").equals("saved")) continue;
                    JSONObject packetRevision = j("at", item.optString("changedAt"),
                            "reason", item.optString("reason"), "record", legacySupport(snapshot, activityById));
                    // Only support, constraint and material revisions are collected; qc revisions
                    // are mapped but then dropped.
                    switch (kind) {
                        case "support" -> supportRevisions.put(packetRevision);
                        case "constraint" -> constraintRevisions.put(packetRevision);
                        case "material" -> materialRevisions.put(packetRevision);
                        default -> {}
                    }
                }
                continue;
            }
            throw new IllegalArgumentException("Jenis lapangan belum mempunyai pemetaan layanan: " + kind);
        }
        JSONArray packetJobs = new JSONArray(); for (JSONObject value : jobs.values()) packetJobs.put(value);
        JSONArray packetMaterials = new JSONArray(); for (JSONObject value : materials.values()) packetMaterials.put(value);
        return j("supportingJobs", packetJobs, "support", support, "materialStocks", packetMaterials,
                "opnames", opname, "supportingRevisions", supportRevisions,
                "materialRevisions", materialRevisions, "constraintRevisions", constraintRevisions,
                "summary", legacySummary(packetDate, packetJobs, packetMaterials, support, opname,
                        constraintRevisions));
    }

    /**
     * Copies only the listed fields that are present and not JSON null, so an explicit null
     * disappears from the result.
     */
    private static JSONObject legacyPick(JSONObject body, String... fields) {
        JSONObject result = new JSONObject();
        for (String field : fields) if (body.has(field) && body.opt(field) != JSONObject.NULL)
            NativeJson.put(result, field, body.opt(field));
        return result;
    }

    /**
     * Walks every nested object and array. Each saved job record found becomes a mapped job under
     * id@version. A later occurrence of the same key must match the first exactly, apart from
     * history, or the conversion stops.
     */
    private static void collectLegacyJobs(Object value, Map<String, JSONObject> target) throws Exception {
        if (value instanceof JSONObject object) {
            if (object.optString("kind").equals("job") && object.optString("status").equals("saved")
                    && object.optJSONObject("body") != null) {
                JSONObject body = object.optJSONObject("body");
                JSONObject job = legacyPick(body, "version", "workType", "name", "targetQuantity", "unit",
                        "location", "latitude", "longitude", "coordinateSource", "pic", "startDate",
                        "planId", "planVersion");
                NativeJson.put(job, "id", object.optString("id"));
                NativeJson.put(job, "site", object.optString("site"));
                NativeJson.put(job, "at", object.optString("updatedAt"));
                NativeJson.put(job, "history", NativeOffice.history(object.optJSONArray("history")));
                NativeJson.put(job, "photos", NativeOffice.photos(body.optJSONArray("photos")));
                // Jobs without a plan lose both plan keys, so an empty planId and a 0 version are
                // not sent.
                if (job.optString("planId").isEmpty()) { job.remove("planId"); job.remove("planVersion"); }
                String key = object.optString("id") + "@" + body.optInt("version");
                JSONObject previous = target.get(key);
                if (previous != null) {
                    JSONObject left = NativeJson.copy(previous), right = NativeJson.copy(job);
                    left.remove("history"); right.remove("history");
                    if (!NativeJson.canonical(left).equals(NativeJson.canonical(right)))
                        throw new IllegalArgumentException("Versi pekerjaan pendukung beku tidak konsisten.");
                } else target.put(key, job);
            }
            for (Iterator<String> keys = object.keys(); keys.hasNext();) collectLegacyJobs(object.opt(keys.next()), target);
        } else if (value instanceof JSONArray array)
            for (int i = 0; i < array.length(); i++) collectLegacyJobs(array.opt(i), target);
    }

    /**
     * Maps a qc, constraint, support or material record to its service kind with status "sent".
     * Device-only keys such as snapshots, geoFix and proofs are removed, empty plan and job
     * references are dropped, photos are converted, and material records rename name to material.
     * A receipt must bring along its retase copy and a fingerprint of it.
     */
    private static JSONObject legacySupport(JSONObject record, Map<String, JSONObject> activities) throws Exception {
        JSONObject body = NativeJson.copy(record.optJSONObject("body"));
        String kind = record.optString("kind");
        String targetKind = switch (kind) { case "qc" -> "mutu"; case "constraint" -> "kendala";
            case "support" -> "pendukung"; case "material" -> "material";
            default -> throw new IllegalArgumentException("Pemetaan laporan lapangan belum tersedia."); };
        for (String field : List.of("planSnapshot", "jobSnapshot", "geoFix", "sharedReferenceProofs",
                "sharedOperationalProofs", "nativeSourceSnapshot"))
            body.remove(field);
        if (body.optString("planId").isEmpty()) { body.remove("planId"); body.remove("planVersion"); }
        if (body.optString("supportingJobId").isEmpty()) { body.remove("supportingJobId"); body.remove("supportingJobVersion"); }
        for (String field : List.of("photos", "resolutionPhotos", "cancellationPhotos"))
            if (body.has(field)) NativeJson.put(body, field, NativeOffice.photos(body.optJSONArray(field)));
        if (kind.equals("material")) {
            NativeJson.put(body, "material", body.optString("name")); body.remove("name");
            // An opening without openingRef cannot be mapped and must be corrected at the source
            // first.
            if (body.optString("movement").equals("opening") && body.optString("openingRef").isBlank())
                throw new IllegalArgumentException("Dasar / acuan stok awal belum diisi pada catatan sumber. Lengkapi lewat koreksi sebelum memetakan paket.");
            if (body.optString("movement").equals("receipt")) {
                // The retase comes from the body's stored snapshot when there is one, otherwise
                // from the activities passed in. It must be a Retase activity with the same id as
                // sourceActivityId.
                JSONObject activity = body.optJSONObject("sourceSnapshot") == null
                        ? activities.get(body.optString("sourceActivityId")) : NativePlanningWire.activity(body.optJSONObject("sourceSnapshot"));
                if (activity == null) throw new IllegalArgumentException("Salinan retase penerimaan material belum tersedia.");
                if (!activity.optString("kind").equals("Retase") || !activity.optString("id").equals(body.optString("sourceActivityId")))
                    throw new IllegalArgumentException("Acuan retase penerimaan material tidak tepat.");
                NativeJson.put(body, "sourceSnapshot", NativeJson.copy(activity));
                NativeJson.put(body, "sourceFingerprint", legacyMaterialFingerprint(activity));
            }
        }
        JSONObject result = j("id", record.optString("id"), "site", record.optString("site"),
                "kind", targetKind, "data", body, "status", "sent", "at", record.optString("updatedAt"),
                "history", NativeOffice.history(record.optJSONArray("history")));
        if (!body.optString("planId").isEmpty()) NativeJson.put(result, "planId", body.optString("planId"));
        return result;
    }

    /**
     * Maps an opname record to the service layout. It needs the frozen plan snapshot and the
     * source physical report from the same packet. Road and work type come from the plan, the
     * three checks are grouped, the report version is pinned through legacyReportVersion, and each
     * photo's dataUrl moves to url.
     */
    private static JSONObject legacyOpname(JSONObject record, Map<String, JSONObject> reports) throws Exception {
        JSONObject body = record.optJSONObject("body");
        JSONObject residual = legacyPick(body, "planId", "planVersion", "sourceReportId", "fromM", "toM",
                "widthM", "thicknessCm", "method", "reference", "inspector", "inspectionDate", "decision",
                "findings", "followUp", "pic", "targetDate", "acceptedBy", "acceptedDate", "acceptanceRef");
        JSONObject plan = body.optJSONObject("planSnapshot");
        JSONObject source = reports.get(body.optString("sourceReportId"));
        if (plan == null || source == null) throw new IllegalArgumentException("Opname memerlukan laporan fisik dan versi rencana beku pada paket yang sama.");
        NativeJson.put(residual, "id", record.optString("id"));
        NativeJson.put(residual, "site", record.optString("site"));
        NativeJson.put(residual, "roadId", plan.optString("roadId"));
        NativeJson.put(residual, "workType", plan.optString("workType"));
        NativeJson.put(residual, "date", body.optString("reportDate"));
        NativeJson.put(residual, "sourceRevision", legacyReportVersion(source));
        NativeJson.put(residual, "checks", j("dimensions", body.optString("dimensionsCheck"),
                "material", body.optString("materialCheck"), "compaction", body.optString("compactionCheck")));
        NativeJson.put(residual, "status", "sent");
        NativeJson.put(residual, "at", record.optString("updatedAt"));
        NativeJson.put(residual, "history", NativeOffice.history(record.optJSONArray("history")));
        JSONArray photos = NativeOffice.photos(body.optJSONArray("photos"));
        for (int i = 0; i < photos.length(); i++) {
            JSONObject photo = photos.optJSONObject(i); NativeJson.put(photo, "url", photo.optString("dataUrl"));
            photo.remove("dataUrl");
        }
        NativeJson.put(residual, "photos", photos);
        return residual;
    }

    /**
     * Builds the ordered text that identifies one version of a physical report: selected fields,
     * its note, photo names and urls, geoFix fields, and the action and time of its last history
     * entry.
     */
    static String legacyReportVersion(JSONObject source) {
        JSONObject report = legacyPick(source, "id", "site", "planId", "planVersion", "roadId", "workType",
                "date", "fromM", "toM", "lengthM", "status");
        NativeJson.put(report, "note", source.optString("note"));
        JSONArray photos = new JSONArray(), sourcePhotos = source.optJSONArray("photos");
        for (int i = 0; sourcePhotos != null && i < sourcePhotos.length(); i++)
            photos.put(j("name", sourcePhotos.optJSONObject(i).optString("name"),
                    "url", sourcePhotos.optJSONObject(i).optString("url")));
        NativeJson.put(report, "photos", photos);
        JSONObject fix = source.optJSONObject("geoFix");
        if (fix != null) NativeJson.put(report, "geoFix", legacyPick(fix, "schemaVersion", "source",
                "crs", "latitude", "longitude", "accuracyM", "capturedAt"));
        JSONArray history = source.optJSONArray("history");
        JSONObject last = history == null || history.length() == 0 ? null : history.optJSONObject(history.length() - 1);
        NativeJson.put(report, "lastHistory", last == null ? JSONObject.NULL : legacyPick(last, "at", "action"));
        return NativeOffice.ordered(report);
    }

    /**
     * Fingerprints a retase activity in the service layout. Material is normalised, quantity is
     * parsed (and must be positive), and the text fields are trimmed. A haul zone stored as a JSON
     * string is parsed first so both forms give the same result, and photos keep only the listed
     * fields. The ordered form of the result is returned.
     */
    static String legacyMaterialFingerprint(JSONObject activity) {
        JSONObject data = activity.optJSONObject("data"), sourceData = j(
                "material", norm(data.optString("material")),
                "quantity", data.optString("quantity").isEmpty() ? JSONObject.NULL : number(data, "quantity", true),
                "unit", data.optString("unit").trim(), "asal", data.optString("asal").trim(),
                "tujuan", data.optString("tujuan").trim(), "measurement", data.optString("measurement").trim());
        if (data.has("haulZoneSnapshot")) {
            Object zone = data.opt("haulZoneSnapshot");
            if (zone instanceof String text) try { zone = new JSONObject(text); } catch (Exception ignore) {}
            NativeJson.put(sourceData, "haulZoneSnapshot", NativeOffice.canonical(zone));
        }
        JSONObject value = j("id", activity.optString("id"), "site", activity.optString("site"),
                "unitId", activity.optString("unitId"), "kind", activity.optString("kind"),
                "date", activity.optString("date"), "status", activity.optString("status"), "data", sourceData);
        JSONArray photos = activity.optJSONArray("photos");
        if (photos != null && photos.length() > 0) {
            JSONArray frozen = new JSONArray();
            for (int i = 0; i < photos.length(); i++) frozen.put(legacyPick(photos.optJSONObject(i),
                    "id", "name", "dataUrl", "url", "acquisition", "addedAt",
                    "originalBytes", "storedBytes", "timemark"));
            NativeJson.put(value, "photos", frozen);
        }
        return NativeOffice.ordered(value);
    }

    /**
     * Runs the legacy summary with no jobs, opnames or constraint revisions, and returns only its
     * material part.
     */
    static JSONObject frozenMaterialSummary(String date, JSONArray stocks, JSONArray materials) {
        return legacySummary(date, new JSONArray(), stocks, materials, new JSONArray(), new JSONArray()).optJSONObject("material");
    }

    /**
     * Rebuilds frozen summaries from mapped records up to the date. Each started job gets its
     * support totals and the inspection of its latest report, ordered by reportDate then at. Each
     * stock gets a ledger like materialLedger, but without revalidation. Opnames are grouped by
     * plan with accepted length from NativePlanning.unionLength. Constraints are counted from
     * their newest visible revision.
     */
    private static JSONObject legacySummary(String date, JSONArray jobs, JSONArray stocks,
                                            JSONArray support, JSONArray opname, JSONArray constraintRevisions) {
        JSONArray supportingRows = new JSONArray(), legacySupporting = new JSONArray(),
                invalidSupporting = new JSONArray(), mappedSupporting = new JSONArray(),
                materialRows = new JSONArray(), legacyMaterials = new JSONArray(),
                invalidMaterials = new JSONArray(), opnameRows = new JSONArray();
        for (int i = 0; i < jobs.length(); i++) {
            JSONObject job = jobs.optJSONObject(i);
            if (job.optString("startDate").compareTo(date) > 0) continue;
            JSONArray rows = new JSONArray(); BigDecimal total = BigDecimal.ZERO, today = BigDecimal.ZERO;
            String inspection = "not_checked", inspectionAt = "";
            int todayCount = 0;
            for (int s = 0; s < support.length(); s++) {
                JSONObject record = support.optJSONObject(s), body = record.optJSONObject("data");
                if (!record.optString("kind").equals("pendukung")
                        || !body.optString("supportingJobId").equals(job.optString("id"))
                        || body.optInt("supportingJobVersion") != job.optInt("version")
                        || body.optString("reportDate").compareTo(date) > 0) continue;
                BigDecimal quantity = number(body, "quantity", true);
                total = total.add(quantity);
                if (body.optString("reportDate").equals(date)) { today = today.add(quantity); todayCount++; }
                rows.put(record);
                String order = body.optString("reportDate") + record.optString("at");
                if (order.compareTo(inspectionAt) > 0) {
                    inspection = body.optString("inspection", "not_checked");
                    inspectionAt = order;
                }
            }
            supportingRows.put(j("job", job, "totalQuantity", rows.length() == 0 ? JSONObject.NULL : total,
                    "periodQuantity", todayCount == 0 ? JSONObject.NULL : today,
                    "percent", rows.length() == 0 ? JSONObject.NULL : total.doubleValue() / number(job, "targetQuantity", true).doubleValue() * 100,
                    "sent", rows, "drafts", new JSONArray(), "issues", new JSONObject(),
                    "inspection", inspection, "reportCount", rows.length()));
            if (!job.optString("latitude").isEmpty() && !job.optString("longitude").isEmpty())
                mappedSupporting.put(j("job", job,
                        "latitude", Double.parseDouble(job.optString("latitude").replace(',', '.')),
                        "longitude", Double.parseDouble(job.optString("longitude").replace(',', '.'))));
        }
        for (int i = 0; i < stocks.length(); i++) {
            JSONObject stock = stocks.optJSONObject(i);
            BigDecimal opening = null, in = BigDecimal.ZERO, out = BigDecimal.ZERO, balance = null,
                    dayIn = BigDecimal.ZERO, dayOut = BigDecimal.ZERO;
            JSONArray rows = new JSONArray();
            for (int u = 0; u < support.length(); u++) {
                JSONObject record = support.optJSONObject(u), body = record.optJSONObject("data");
                if (!record.optString("kind").equals("material")
                        || !body.optString("materialStockId").equals(stock.optString("id"))
                        || body.optString("reportDate").compareTo(date) > 0) continue;
                BigDecimal quantity = number(body, "quantity", !body.optString("movement").equals("opening"));
                rows.put(record);
                switch (body.optString("movement")) {
                    // A later opening overwrites an earlier one, so with two openings the last one
                    // wins, with no error as in materialLedger.
                    case "opening" -> opening = quantity;
                    case "receipt" -> { if (!body.optBoolean("receiptCancelled")) {
                            in = in.add(quantity);
                            if (body.optString("reportDate").equals(date)) dayIn = dayIn.add(quantity);
                        } }
                    case "use" -> { out = out.add(quantity); if (body.optString("reportDate").equals(date))
                            dayOut = dayOut.add(quantity); }
                    default -> {}
                }
            }
            if (opening != null) balance = opening.add(in).subtract(out);
            JSONObject issues = new JSONObject();
            if (opening == null) NativeJson.put(issues, "opening", "Stok awal belum dikonfirmasi; sisa material belum dapat dihitung.");
            if (balance != null && balance.signum() < 0) NativeJson.put(issues, "balance",
                    "Sisa tercatat negatif; periksa penerimaan dan pemakaian. Nilai tidak dibatasi menjadi nol.");
            materialRows.put(j("stock", stock, "opening", opening == null ? JSONObject.NULL : opening,
                    "incoming", in, "used", out, "balance", balance == null ? JSONObject.NULL : balance,
                    "low", balance == null || stock.optString("minQuantity").isEmpty()
                    ? JSONObject.NULL : balance.compareTo(number(stock, "minQuantity", false)) <= 0,
                    "periodIncoming", dayIn, "periodUsed", dayOut, "entries", rows,
                    "drafts", new JSONArray(), "issues", issues));
        }
        Map<String, List<JSONObject>> grouped = new TreeMap<>();
        for (int i = 0; i < opname.length(); i++) {
            JSONObject value = opname.optJSONObject(i);
            if (value.optString("date").compareTo(date) > 0) continue;
            grouped.computeIfAbsent(value.optString("planId") + "@" + value.optInt("planVersion"), ignore -> new ArrayList<>()).add(value);
        }
        for (List<JSONObject> rows : grouped.values()) {
            JSONObject first = rows.get(0), counts = j("pending", 0, "repair", 0,
                    "ready", 0, "accepted", 0, "draft", 0, "invalid", 0),
                    byDecision = j("pending", new JSONArray(), "repair", new JSONArray(),
                            "ready", new JSONArray(), "accepted", new JSONArray());
            JSONArray accepted = new JSONArray(); List<double[]> ranges = new ArrayList<>();
            for (JSONObject value : rows) {
                // A decision outside the four preset keys still gets a counter, but byDecision has
                // no array for it, so optJSONArray returns null and the put throws.
                String decision = value.optString("decision"); NativeJson.put(counts, decision, counts.optInt(decision) + 1);
                byDecision.optJSONArray(decision).put(value);
                if (!decision.equals("accepted")) continue;
                accepted.put(value.optString("id"));
                ranges.add(new double[]{number(value, "fromM", false).doubleValue(),
                        number(value, "toM", true).doubleValue()});
            }
            opnameRows.put(j("planId", first.optString("planId"), "planVersion", first.optInt("planVersion"),
                    "summary", j("acceptedLengthM", NativePlanning.unionLength(ranges),
                            "acceptedRecordIds", accepted, "counts", counts, "byDecision", byDecision,
                            "drafts", new JSONArray(), "invalid", new JSONArray())));
        }
        int activeConstraints = 0, overdueConstraints = 0;
        for (int i = 0; i < support.length(); i++) {
            JSONObject record = support.optJSONObject(i);
            if (!record.optString("kind").equals("kendala")) continue;
            ArrayList<JSONObject> revisions = new ArrayList<>(); revisions.add(record);
            for (int r = 0; r < constraintRevisions.length(); r++) if (constraintRevisions.optJSONObject(r).optJSONObject("record").optString("id").equals(record.optString("id")))
                revisions.add(constraintRevisions.optJSONObject(r).optJSONObject("record"));
            JSONObject chosen = null;
            for (JSONObject value : revisions) { JSONObject body = value.optJSONObject("data");
                if (body.optString("reportDate").compareTo(date) > 0 || body.optString("updatedDate", body.optString("reportDate")).compareTo(date) > 0) continue;
                // The newest revision by at whose reportDate and updatedDate are not after the
                // date is chosen; resolved cases and cases with no such revision are skipped.
                if (chosen == null || value.optString("at").compareTo(chosen.optString("at")) > 0) chosen = value; }
            if (chosen == null || chosen.optJSONObject("data").optString("caseStatus").equals("resolved")) continue;
            activeConstraints++;
            String target = chosen.optJSONObject("data").optString("targetDate");
            if (!target.isEmpty() && target.compareTo(date) < 0) overdueConstraints++;
        }
        return j("supporting", j("jobs", supportingRows, "legacy", legacySupporting,
                "invalid", invalidSupporting, "mappedJobs", mappedSupporting),
                "material", j("stocks", materialRows, "legacy", legacyMaterials, "invalid", invalidMaterials),
                "opnames", opnameRows, "activeConstraints", activeConstraints,
                "overdueConstraints", overdueConstraints);
    }

    /**
     * Prepares a packet with a no-op hook.
     */
    static JSONObject prepare(NativeStore store, String site, String date, String fingerprint,
                              int baseVersion, String reviewer, boolean summaryConfirmed,
                              boolean draftsExcluded, boolean warningsAcknowledged, String reason) {
        return prepare(store, site, date, fingerprint, baseVersion, reviewer,
                summaryConfirmed, draftsExcluded, warningsAcknowledged, reason, () -> {});
    }

    /**
     * Freezes the current review into a new packet version, in one transaction. The latest stored
     * version must equal baseVersion, the review fingerprint must equal the one the caller read,
     * and the review must allow preparation. The reviewer, the summary confirmation, the draft
     * exclusion and the warning acknowledgement are required as they apply. The hook runs before
     * the transaction, after it starts, and around the insert.
     */
    static JSONObject prepare(NativeStore store, String site, String date, String fingerprint,
                              int baseVersion, String reviewer, boolean summaryConfirmed,
                              boolean draftsExcluded, boolean warningsAcknowledged, String reason,
                              Runnable beforePacketIndex) {
        beforePacketIndex.run();
        var database = store.getWritableDatabase(); database.beginTransaction();
        try {
            beforePacketIndex.run();
            JSONObject current = review(store, site, date), existing = packet(store, site, date);
            int existingVersion = existing == null ? 0 : existing.optInt("version");
            if (existingVersion != baseVersion) throw new IllegalStateException("Paket berubah. Buka versi terbaru.");
            if (!current.optString("fingerprint").equals(fingerprint)) throw new IllegalStateException("Sumber berubah saat diperiksa. Baca pemeriksaan terbaru.");
            if (!current.optBoolean("canPrepare")) throw new IllegalArgumentException("Perbaiki sumber yang ditandai sebelum menyiapkan paket.");
            NativeRules.require(reviewer, "Nama pemeriksa"); if (!summaryConfirmed) throw new IllegalArgumentException("Baca dan setujui ringkasan terlebih dahulu.");
            if (current.optJSONArray("drafts").length() > 0 && !draftsExcluded) throw new IllegalArgumentException("Setujui pengecualian draf; draf tetap tersimpan.");
            JSONArray warnings = new JSONArray(); JSONArray issues = current.optJSONArray("issues");
            for (int i = 0; i < issues.length(); i++) if (issues.optJSONObject(i).optString("severity").equals("warn")) warnings.put(issues.optJSONObject(i).optString("id"));
            if (warnings.length() > 0 && !warningsAcknowledged) throw new IllegalArgumentException("Baca dan setujui catatan perhatian.");
            JSONObject resume = NativeOwnCloudResume.lineage(store, site, date);
            // When a recovered lineage exists, an existing packet must share its packet id;
            // otherwise the device history differs from the server's.
            if (resume != null && existing != null && !existing.optString("id").equals(resume.optString("packetId")))
                throw new IllegalStateException("Riwayat laporan perangkat berbeda dari asal catatan server. Periksa pengiriman sebelum menyiapkan laporan baru.");
            int nativeResumeFloor = NativeReconciliation.versionFloor(store, site, date);
            int recoveredFloor = resume == null ? 0 : resume.optJSONObject("headReceipt").optInt("version");
            // The new version is one above the highest of baseVersion, the reconciliation floor
            // and the recovered head receipt. For example, baseVersion 2 with floors 4 and 3 gives
            // version 5.
            int floor = Math.max(nativeResumeFloor, recoveredFloor), version = Math.max(baseVersion, floor) + 1;
            // An identical existing packet is returned as is when it is not below the floor and
            // not part of a retired batch, and, when there is a recovered lineage, it already
            // records a reason. No new version is written in that case.
            if (existing != null && existing.optString("fingerprint").equals(fingerprint)
                    && existing.optInt("version") >= floor && !NativeReconciliation.retiredBatch(store, existing)
                    && (resume == null || !existing.optString("reason").isBlank())) {
                beforePacketIndex.run();
                database.setTransactionSuccessful(); return existing;
            }
            // Any new version after an earlier packet or a recovered lineage needs a reason. A
            // first packet may go without one, but reason is still trimmed, so a null reason fails
            // there.
            if (existing != null || resume != null) NativeRules.require(reason, "Alasan perubahan laporan");
            // The packet id stays the same across versions: it is the existing packet's id, then
            // the recovered packetId, and a new UUID only for the first packet.
            JSONObject packet = j("id", existing != null ? existing.optString("id")
                    : resume != null ? resume.optString("packetId") : UUID.randomUUID().toString(),
                    "site", site, "date", date, "version", version,
                    "at", Instant.now().toString(), "reviewer", reviewer.trim(), "fingerprint", fingerprint,
                    "status", "prepared_local", "nativeRecoverySchema", 1,
                    "snapshot", current.optJSONObject("snapshot"), "excludedDrafts", current.optJSONArray("drafts"),
                    "acknowledgedWarnings", warnings, "reason", reason.trim());
            // snapshotHash is set before sha256, so the sha256 covers it. checkedPacket verifies
            // in the same order.
            NativeJson.put(packet, "snapshotHash", NativeJson.fingerprint(packet.optJSONObject("snapshot")));
            NativeJson.put(packet, "sha256", NativeJson.fingerprint(packet));
            ContentValues values = new ContentValues(); values.put("id", packet.optString("id"));
            values.put("site", site); values.put("day", date); values.put("version", version);
            values.put("body", packet.toString());
            beforePacketIndex.run();
            // The UNIQUE(site,day,version) constraint makes a concurrent prepare of the same
            // version fail here and roll back.
            database.insertOrThrow("field_packets", null, values);
            beforePacketIndex.run();
            database.setTransactionSuccessful(); return packet;
        } finally { database.endTransaction(); }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original throwable leaves unchanged; the declared
        // RuntimeException result is never produced.
        throw (T) thrown;
    }
}
