/*
 * Checks a worker-and-assignment directory downloaded from the server and reduces it to a compact
 * roster reference. Stores that reference in SQLite under an id derived from its content hash,
 * then lists, loads and re-checks stored references within an origin, site, project, QA-mode and
 * actor scope. checkedDirectory is the only path from raw server input to a reference. adopt, get,
 * eligible and validateBackup all pass through validateReference, so the rules for the compact
 * form are enforced on every write and every read. Each check goes through need with a user-facing
 * message.
 */
package id.co.cynolin.admin;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeAttendanceRoster {

    /**
     * Shared by create, every query and validateBackup, so renaming it here renames it everywhere
     * in this class.
     */
    static final String TABLE = "attendance_roster_refs";

    /**
     * Applied separately to the workers array and to the assignments array by rows(); an empty
     * array passes.
     */
    private static final int MAX_ROWS = 500;
    /**
     * 1,048,576 bytes (1 MiB), compared in validateReference with the UTF-8 byte length of the
     * whole serialized reference, not its character count.
     */
    private static final int MAX_BYTES = 1_048_576;
    /**
     * A "sha256:" prefix plus 64 lowercase hex digits makes 71 characters, which is why hash()
     * caps text at 71. Uppercase hex fails.
     */
    private static final String HASH = "sha256:[a-f0-9]{64}";
    /**
     * keys() demands exactly this set, so a reference with an extra key such as notes or
     * capabilities is rejected, not ignored.
     */
    private static final Set<String> REFERENCE_KEYS = Set.of(
            "schema",
            "origin",
            "projectId",
            "site",
            "isQA",
            "sourceActorId",
            "sourceAuthorization",
            "downloadedAt",
            "snapshotHash",
            "workers",
            "assignments");

    private final NativeStore store;

    NativeAttendanceRoster(NativeStore store) {
        this.store = store;
    }

    /**
     * Each column duplicates a field of the JSON body, plus reference_hash; validateRow later
     * requires every column to agree with the body. The index lists the scope columns heads
     * filters on and ends with downloaded_at, the column heads sorts by.
     */
    static void create(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + "(id TEXT PRIMARY KEY,origin TEXT NOT NULL,"
                + "project_id TEXT NOT NULL,site TEXT NOT NULL,is_qa INTEGER NOT NULL,"
                + "source_actor_id TEXT NOT NULL,source_authorization TEXT NOT NULL,"
                + "downloaded_at TEXT NOT NULL,snapshot_hash TEXT NOT NULL,"
                + "reference_hash TEXT NOT NULL,body TEXT NOT NULL)");
        db.execSQL("CREATE INDEX attendance_roster_scope "
                + "ON " + TABLE + "(origin,site,project_id,is_qa,source_actor_id,downloaded_at)");
    }

    private static void need(boolean condition, String message) {
        NativeAttendance.need(condition, message);
    }

    private static JSONObject obj(Object... values) {
        return NativeAttendance.obj(values);
    }

    /**
     * Requires an exact key set. The size must equal expected.size() and every expected key must
     * be present, so both extra and missing keys fail. A null object, such as a missing nested
     * object, also fails.
     */
    private static void keys(JSONObject object, Set<String> expected) {
        need(object != null && object.length() == expected.size(), "Struktur daftar pekerja belum lengkap.");
        for (String key : expected) need(object.has(key), "Kolom daftar pekerja belum lengkap.");
    }

    /**
     * Accepts only a real JSON string, so numbers are not coerced. The string must be non-blank
     * and already trimmed, at most maximum UTF-16 chars, and free of any control character,
     * newlines included.
     */
    private static String text(JSONObject object, String key, int maximum) {
        Object value = object.opt(key);
        need(value instanceof String, "Isian daftar pekerja belum sah.");
        String result = (String) value;
        need(!result.isBlank()
                        && result.equals(result.trim())
                        && result.length() <= maximum
                        && !result.matches("(?s).*[\\p{Cntrl}].*"),
                "Isian daftar pekerja belum sah.");
        return result;
    }

    /**
     * Unlike text(), an empty string passes, and tab, newline and carriage return are allowed
     * inside the note. The note must still be trimmed, so a trailing newline fails. JSON null
     * fails the instanceof check. The value is only checked; nothing is returned or kept.
     */
    private static void note(JSONObject object, String key) {
        Object value = object.opt(key);
        String result;
        need(value instanceof String
                        && (result = (String) value).length() <= 1000
                        && value.equals(result.trim())
                        && !result.matches("(?s).*[\\p{Cntrl}&&[^\\n\\r\\t]].*"),
                "Catatan daftar pekerja belum sah.");
    }

    /**
     * Requires a genuine JSON boolean before reading it, because optBoolean alone would also
     * accept the string "true".
     */
    private static boolean flag(JSONObject object, String key) {
        need(object.opt(key) instanceof Boolean, "Penanda daftar pekerja belum sah.");
        return object.optBoolean(key);
    }

    /**
     * Accepts any integral number of at least 1, so 2.0 passes as 2 and 1.5 fails. A value outside
     * int range, such as 3e9, also fails because intValue() no longer equals doubleValue().
     */
    private static int revision(JSONObject object) {
        Object value = object.opt("revision");
        need(value instanceof Number number
                        && number.doubleValue() == number.intValue()
                        && number.intValue() >= 1,
                "Versi daftar pekerja belum sah.");
        return ((Number) value).intValue();
    }

    /**
     * Only schema 1 is supported; 1.0 also passes, since the comparison is numeric.
     */
    private static void schema(JSONObject object) {
        Object value = object.opt("schema");
        need(value instanceof Number number && number.doubleValue() == 1,
                "Versi struktur daftar pekerja belum didukung.");
    }

    /**
     * Lowercase canonical 8-4-4-4-12 form only, 36 characters; an uppercase or brace-wrapped UUID
     * is rejected.
     */
    private static String uuid(JSONObject object, String key) {
        String value = text(object, key, 36);
        need(value.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}"),
                "Identitas daftar pekerja belum sah.");
        return value;
    }

    private static String hash(JSONObject object, String key) {
        String value = text(object, key, 71);
        need(value.matches(HASH), "Sidik daftar pekerja belum sah.");
        return value;
    }

    /**
     * The string must end in Z and parse with Instant.parse, which throws DateTimeParseException
     * on bad input. The original string is returned unnormalized, and heads later sorts these
     * strings textually.
     */
    private static String at(JSONObject object, String key) {
        String value = text(object, key, 40);
        need(value.endsWith("Z"), "Waktu daftar pekerja harus UTC.");
        Instant.parse(value);
        return value;
    }

    /**
     * The cap of 8 is exactly the length of "archived"; only "active" and "archived" pass.
     */
    private static void status(JSONObject object) {
        need(Set.of("active", "archived").contains(text(object, "status", 8)),
                "Status pekerja/penempatan belum sah.");
    }

    /**
     * The effectiveTo key must exist but may be JSON null, meaning open-ended. isNull is checked
     * first because text() rejects null. Dates are compared as strings; for equal-length,
     * zero-padded, year-first dates that matches calendar order, so an end equal to the start is
     * allowed.
     */
    private static void dates(JSONObject object) {
        String start = text(object, "effectiveFrom", 10);
        need(NativeRules.validDate(start) && object.has("effectiveTo"),
                "Tanggal penempatan belum sah.");
        if (!object.isNull("effectiveTo")) {
            String end = text(object, "effectiveTo", 10);
            need(NativeRules.validDate(end) && end.compareTo(start) >= 0,
                    "Rentang tanggal penempatan belum sah.");
        }
    }

    /**
     * optJSONArray returns null for a missing key or a non-array value, and both fail here.
     */
    private static JSONArray rows(JSONObject object, String key) {
        JSONArray rows = object.optJSONArray(key);
        need(rows != null && rows.length() <= MAX_ROWS,
                "Daftar pekerja melampaui batas atau belum lengkap.");
        return rows;
    }

    /**
     * Validates a versioned envelope and returns its inner record. The record id must equal the
     * envelope id. contentHash must equal the hash of {kind, isQA, record}, so the same record
     * presented as the other kind or the other mode fails. updatedBy and operationId are checked
     * but not kept.
     */
    private static JSONObject fullHead(JSONObject object, String kind, boolean qa) {
        keys(object, Set.of(
                "id", "kind", "isQA", "revision", "contentHash", "record",
                "updatedBy", "updatedAt", "operationId"));
        String id = uuid(object, "id");
        need(text(object, "kind", 10).equals(kind) && flag(object, "isQA") == qa,
                "Jenis atau mode daftar pekerja berbeda.");
        revision(object);
        uuid(object, "operationId");
        at(object, "updatedAt");
        JSONObject by = object.optJSONObject("updatedBy");
        keys(by, Set.of("id", "displayName"));
        text(by, "id", 200);
        text(by, "displayName", 200);
        JSONObject record = object.optJSONObject("record");
        need(record != null
                        && uuid(record, "id").equals(id)
                        && hash(object, "contentHash").equals(NativeOffice.hash(obj(
                        "kind", kind,
                        "isQA", qa,
                        "record", record))),
                "Isi versi pekerja tidak cocok dengan sidiknya.");
        return record;
    }

    /**
     * Takes a full server download for the given context and signed-in actor (current) and returns
     * a compact reference. Checks run in order: exact keys and schema, context and actor match,
     * completeness, snapshot hash, then each worker and assignment. Workers are processed first
     * because assignments must point at them. The result passes validateReference before it is
     * returned.
     */
    static JSONObject checkedDirectory(
            JSONObject input,
            String origin,
            String projectId,
            String site,
            boolean qa,
            JSONObject current) {
        keys(input, Set.of(
                "schema", "actorId", "projectId", "site", "isQA",
                "downloadedAt", "workers", "assignments",
                "hasMore", "complete", "snapshotHash", "capabilities"));
        schema(input);
        need(current != null
                        && text(input, "actorId", 200).equals(current.optString("id"))
                        && text(input, "projectId", 200).equals(projectId)
                        && text(input, "site", 80).equals(site)
                        && flag(input, "isQA") == qa,
                "Akun, proyek, lokasi atau mode daftar pekerja berbeda.");
        // Any paged or incomplete download is refused outright instead of producing a reference.
        need(!flag(input, "hasMore") && flag(input, "complete"),
                "Daftar server belum lengkap. Salinan offline lama tetap dipertahankan; minta Admin mempersempit daftar.");
        at(input, "downloadedAt");
        JSONObject capabilities = input.optJSONObject("capabilities");
        keys(capabilities, Set.of("canManageWorkers", "canManageAssignments"));
        flag(capabilities, "canManageWorkers");
        flag(capabilities, "canManageAssignments");
        // The snapshot covers ten keys taken from the input. snapshotHash itself and capabilities
        // are left out, so capabilities is validated only for shape and then dropped.
        JSONObject snapshot = obj();
        for (String key : List.of(
                "schema", "actorId", "projectId", "site", "isQA",
                "downloadedAt", "workers", "assignments", "hasMore", "complete")) {
            NativeJson.put(snapshot, key, input.opt(key));
        }
        need(hash(input, "snapshotHash").equals(NativeOffice.hash(snapshot)),
                "Sidik salinan daftar pekerja berbeda.");

        JSONArray sourceWorkers = rows(input, "workers");
        JSONArray sourceAssignments = rows(input, "assignments");
        JSONArray workers = new JSONArray();
        JSONArray assignments = new JSONArray();
        Set<String> workerIds = new HashSet<>();
        Set<String> workerCodes = new HashSet<>();
        Set<String> assignmentIds = new HashSet<>();
        Set<String> placements = new HashSet<>();
        Set<String> referencedWorkers = new HashSet<>();
        // A worker id or code seen earlier in this loop makes Set.add return false and fails the
        // check. The code must also come back unchanged from NativeAttendance.code.
        for (int index = 0; index < sourceWorkers.length(); index += 1) {
            JSONObject head = sourceWorkers.optJSONObject(index);
            JSONObject worker = fullHead(head, "worker", qa);
            keys(worker, Set.of("id", "workerCode", "workerName", "status", "notes"));
            String id = uuid(worker, "id");
            String code = text(worker, "workerCode", 40);
            need(NativeAttendance.code(code).equals(code)
                            && workerIds.add(id)
                            && workerCodes.add(code),
                    "Identitas atau kode pekerja ganda.");
            text(worker, "workerName", 120);
            status(worker);
            note(worker, "notes");
            // Keeps only the fields the reference needs. notes, updatedBy and operationId are
            // dropped, while revision and contentHash come from the already validated envelope.
            workers.put(obj(
                    "id", id,
                    "workerCode", code,
                    "workerName", worker.optString("workerName"),
                    "status", worker.optString("status"),
                    "revision", head.optInt("revision"),
                    "contentHash", head.optString("contentHash")));
        }
        // workerIds is complete by now, so an assignment whose workerId is not in this same
        // payload is rejected. projectId and site must match the requested scope but are not
        // copied, since the reference holds them once at top level.
        for (int index = 0; index < sourceAssignments.length(); index += 1) {
            JSONObject head = sourceAssignments.optJSONObject(index);
            JSONObject assignment = fullHead(head, "assignment", qa);
            keys(assignment, Set.of(
                    "id", "workerId", "projectId", "site", "jobDesk",
                    "effectiveFrom", "effectiveTo", "status", "notes"));
            String id = uuid(assignment, "id");
            String worker = uuid(assignment, "workerId");
            String jobDesk = text(assignment, "jobDesk", 80);
            // The worker|jobDesk key allows a worker to hold a given job desk only once. For
            // example, two assignments of worker W as "Mandor" with different date ranges fail on
            // the second placements.add.
            need(assignmentIds.add(id)
                            && workerIds.contains(worker)
                            && text(assignment, "projectId", 200).equals(projectId)
                            && text(assignment, "site", 80).equals(site)
                            && placements.add(worker + "|" + jobDesk),
                    "Penempatan ganda, tidak berinduk atau berbeda proyek/lokasi.");
            referencedWorkers.add(worker);
            status(assignment);
            note(assignment, "notes");
            dates(assignment);
            assignments.put(obj(
                    "id", id,
                    "workerId", worker,
                    "jobDesk", jobDesk,
                    "effectiveFrom", assignment.optString("effectiveFrom"),
                    "effectiveTo", assignment.opt("effectiveTo"),
                    "status", assignment.optString("status"),
                    "revision", head.optInt("revision"),
                    "contentHash", head.optString("contentHash")));
        }
        // referencedWorkers can only hold ids already in workerIds, so equality means every worker
        // has at least one assignment. For example, three workers with assignments covering two of
        // them is rejected.
        need(workerIds.equals(referencedWorkers),
                "Daftar memuat pekerja di luar penempatan proyek ini.");
        // origin is stored in NativeOffice.origin form. sourceAuthorization records the actor's
        // authorization fingerprint at download time, which sameActor and the queries later
        // compare against.
        JSONObject reference = obj(
                "schema", 1,
                "origin", NativeOffice.origin(origin),
                "projectId", projectId,
                "site", site,
                "isQA", qa,
                "sourceActorId", current.optString("id"),
                "sourceAuthorization", NativeOfficeAccess.authorizationFingerprint(current),
                "downloadedAt", input.optString("downloadedAt"),
                "snapshotHash", input.optString("snapshotHash"),
                "workers", workers,
                "assignments", assignments);
        validateReference(reference);
        return reference;
    }

    /**
     * Re-checks the compact form from scratch; nothing here assumes the input came from
     * checkedDirectory. The origin must already be normalized, meaning NativeOffice.origin returns
     * it unchanged. The byte limit is checked before the rows are walked.
     */
    static void validateReference(JSONObject reference) {
        keys(reference, REFERENCE_KEYS);
        schema(reference);
        String origin = text(reference, "origin", 2048);
        need(NativeOffice.origin(origin).equals(origin), "Asal daftar pekerja belum baku.");
        text(reference, "projectId", 200);
        text(reference, "site", 80);
        flag(reference, "isQA");
        text(reference, "sourceActorId", 200);
        hash(reference, "sourceAuthorization");
        hash(reference, "snapshotHash");
        at(reference, "downloadedAt");
        need(reference.toString().getBytes(StandardCharsets.UTF_8).length <= MAX_BYTES,
                "Salinan daftar pekerja terlalu besar untuk disimpan dengan aman.");

        Set<String> workerIds = new HashSet<>();
        Set<String> workerCodes = new HashSet<>();
        Set<String> assignmentIds = new HashSet<>();
        Set<String> placements = new HashSet<>();
        Set<String> references = new HashSet<>();
        JSONArray workers = rows(reference, "workers");
        JSONArray assignments = rows(reference, "assignments");
        for (int index = 0; index < workers.length(); index += 1) {
            JSONObject worker = workers.optJSONObject(index);
            keys(worker, Set.of("id", "workerCode", "workerName", "status", "revision", "contentHash"));
            String id = uuid(worker, "id");
            String code = text(worker, "workerCode", 40);
            // Same uniqueness and code rules as in checkedDirectory, applied to the stored shape,
            // which has revision and contentHash instead of notes.
            need(workerIds.add(id)
                            && workerCodes.add(code)
                            && NativeAttendance.code(code).equals(code),
                    "Identitas pekerja dalam referensi ganda.");
            text(worker, "workerName", 120);
            status(worker);
            revision(worker);
            hash(worker, "contentHash");
        }
        for (int index = 0; index < assignments.length(); index += 1) {
            JSONObject assignment = assignments.optJSONObject(index);
            keys(assignment, Set.of(
                    "id", "workerId", "jobDesk", "effectiveFrom", "effectiveTo",
                    "status", "revision", "contentHash"));
            String id = uuid(assignment, "id");
            String worker = uuid(assignment, "workerId");
            String jobDesk = text(assignment, "jobDesk", 80);
            // Assignments here carry no projectId or site. Parentage and the worker|jobDesk
            // uniqueness rule are enforced exactly as on download.
            need(assignmentIds.add(id)
                            && workerIds.contains(worker)
                            && placements.add(worker + "|" + jobDesk),
                    "Penempatan referensi ganda atau tidak mempunyai pekerja.");
            references.add(worker);
            status(assignment);
            dates(assignment);
            revision(assignment);
            hash(assignment, "contentHash");
        }
        // Every worker must still be referenced by at least one assignment, matching the rule
        // applied on download.
        need(workerIds.equals(references),
                "Referensi pekerja tidak sesuai dengan penempatannya.");
    }

    /**
     * Strips the 7-character "sha256:" prefix that hashes matching HASH carry. Identical
     * references therefore always get the same id, which adopt relies on to make repeated adoption
     * a no-op.
     */
    private static String id(JSONObject reference) {
        return "roster:" + NativeOffice.hash(reference).substring(7);
    }

    /**
     * && binds tighter than ||, so this reads current == null || (same actor id && same
     * fingerprint). A null current accepts a reference from any actor.
     */
    private static boolean sameActor(JSONObject reference, JSONObject current) {
        return current == null || reference.optString("sourceActorId").equals(current.optString("id"))
                && reference.optString("sourceAuthorization")
                .equals(NativeOfficeAccess.authorizationFingerprint(current));
    }

    /**
     * The origin argument is compared verbatim with the stored, normalized origin, so callers must
     * pass the normalized form or the check fails.
     */
    static void requireContext(
            JSONObject reference,
            String origin,
            String projectId,
            String site,
            boolean qa,
            JSONObject current) {
        validateReference(reference);
        need(reference.optString("origin").equals(origin)
                        && reference.optString("projectId").equals(projectId)
                        && reference.optString("site").equals(site)
                        && reference.optBoolean("isQA") == qa
                        && sameActor(reference, current),
                "Salinan daftar berasal dari akun, layanan, proyek, lokasi atau mode lain. Pilih salinan yang sesuai atau isi manual.");
    }

    /**
     * Content-addressed insert inside one transaction. If a row with the same id exists, its body
     * must be canonically equal to the input, and the call returns it without writing. Otherwise
     * all columns are written from the input. If need or insertOrThrow fails, endTransaction runs
     * without setTransactionSuccessful and the transaction rolls back.
     */
    JSONObject adopt(JSONObject input) {
        validateReference(input);
        String id = id(input);
        SQLiteDatabase db = store.getWritableDatabase();
        db.beginTransaction();
        try {
            try (Cursor existing = db.rawQuery(
                    "SELECT body FROM " + TABLE + " WHERE id=?",
                    new String[]{id})) {
                if (existing.moveToFirst()) {
                    need(NativeJson.canonical(NativeAttendance.parse(existing.getString(0)))
                                    .equals(NativeJson.canonical(input)),
                            "Identitas referensi sudah berisi data berbeda.");
                    // Marked successful even though nothing was written, so endTransaction commits
                    // the read-only transaction instead of rolling it back.
                    db.setTransactionSuccessful();
                    return obj("id", id, "reference", NativeJson.copy(input));
                }
            }
            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("origin", input.optString("origin"));
            values.put("project_id", input.optString("projectId"));
            values.put("site", input.optString("site"));
            values.put("is_qa", input.optBoolean("isQA") ? 1 : 0);
            values.put("source_actor_id", input.optString("sourceActorId"));
            values.put("source_authorization", input.optString("sourceAuthorization"));
            values.put("downloaded_at", input.optString("downloadedAt"));
            values.put("snapshot_hash", input.optString("snapshotHash"));
            // Recomputed by validateRow on every read, so a body edited after storage no longer
            // matches this column.
            values.put("reference_hash", NativeOffice.hash(input));
            values.put("body", input.toString());
            db.insertOrThrow(TABLE, null, values);
            db.setTransactionSuccessful();
            return obj("id", id, "reference", NativeJson.copy(input));
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns up to 50 summaries, newest downloaded_at first, with id breaking ties. A blank
     * origin returns an empty array without querying. A blank projectId widens the list to every
     * project at the site, and a null current drops the actor filter. Rows are summarized, not
     * validated; get performs validation when one is loaded.
     */
    JSONArray heads(String origin, String site, String projectId, boolean qa, JSONObject current) {
        JSONArray result = new JSONArray();
        if (origin.isBlank()) return result;
        StringBuilder selection = new StringBuilder("origin=? AND site=? AND is_qa=?");
        ArrayList<String> arguments = new ArrayList<>(List.of(origin, site, qa ? "1" : "0"));
        if (!projectId.isBlank()) {
            selection.append(" AND project_id=?");
            arguments.add(projectId);
        }
        if (current != null) {
            selection.append(" AND source_actor_id=? AND source_authorization=?");
            arguments.add(current.optString("id"));
            arguments.add(NativeOfficeAccess.authorizationFingerprint(current));
        }
        try (Cursor cursor = store.getReadableDatabase().rawQuery(
                "SELECT id,project_id,downloaded_at,source_actor_id,snapshot_hash FROM " + TABLE
                        + " WHERE " + selection + " ORDER BY downloaded_at DESC,id LIMIT 50",
                arguments.toArray(new String[0]))) {
            while (cursor.moveToNext()) {
                result.put(obj(
                        "id", cursor.getString(0),
                        "projectId", cursor.getString(1),
                        "downloadedAt", cursor.getString(2),
                        "sourceActorId", cursor.getString(3),
                        "snapshotHash", cursor.getString(4)));
            }
        }
        return result;
    }

    /**
     * Looks up one row by id within the exact scope; id is the primary key, so at most one row
     * matches. The row is then re-checked twice: validateRow compares columns with the body and
     * its hashes, and requireContext compares the body with the requested context.
     */
    JSONObject get(
            String id,
            String origin,
            String projectId,
            String site,
            boolean qa,
            JSONObject current) {
        StringBuilder selection = new StringBuilder(
                "id=? AND origin=? AND project_id=? AND site=? AND is_qa=?");
        ArrayList<String> arguments = new ArrayList<>(List.of(
                id, origin, projectId, site, qa ? "1" : "0"));
        if (current != null) {
            selection.append(" AND source_actor_id=? AND source_authorization=?");
            arguments.add(current.optString("id"));
            arguments.add(NativeOfficeAccess.authorizationFingerprint(current));
        }
        try (Cursor cursor = store.getReadableDatabase().rawQuery(
                "SELECT * FROM " + TABLE + " WHERE " + selection,
                arguments.toArray(new String[0]))) {
            // No matching row, whether the id is absent or outside this scope or actor, fails here
            // with the same message.
            need(cursor.moveToFirst(), "Salinan pekerja tidak tersedia untuk konteks ini.");
            JSONObject reference = validateRow(cursor);
            requireContext(reference, origin, projectId, site, qa, current);
            return reference;
        }
    }

    /**
     * Lists the assignments usable on workDate. Both the assignment and its worker must be active,
     * and effectiveFrom ≤ workDate ≤ effectiveTo, with a null effectiveTo open-ended. Output
     * follows assignment order, so a worker with two job desks appears twice. For example, an
     * assignment starting before workDate with effectiveTo null is included.
     */
    static JSONArray eligible(JSONObject reference, String workDate) {
        validateReference(reference);
        need(NativeRules.validDate(workDate), "Tanggal kerja belum sah.");
        Map<String, JSONObject> workers = new HashMap<>();
        JSONArray references = reference.optJSONArray("workers");
        for (int index = 0; index < references.length(); index += 1) {
            JSONObject worker = references.optJSONObject(index);
            workers.put(worker.optString("id"), worker);
        }
        JSONArray result = new JSONArray();
        JSONArray assignments = reference.optJSONArray("assignments");
        for (int index = 0; index < assignments.length(); index += 1) {
            JSONObject assignment = assignments.optJSONObject(index);
            // Never null after validateReference, which guarantees every workerId names a worker
            // in the reference.
            JSONObject worker = workers.get(assignment.optString("workerId"));
            if (assignment.optString("status").equals("active")
                    && worker.optString("status").equals("active")
                    && assignment.optString("effectiveFrom").compareTo(workDate) <= 0
                    && (assignment.isNull("effectiveTo")
                    || assignment.optString("effectiveTo").compareTo(workDate) >= 0)) {
                result.put(obj(
                        "assignmentId", assignment.optString("id"),
                        "workerId", worker.optString("id"),
                        "workerCode", worker.optString("workerCode"),
                        "workerName", worker.optString("workerName"),
                        "jobDesk", assignment.optString("jobDesk")));
            }
        }
        return result;
    }

    /**
     * Parses and validates the stored body. Every metadata column must equal the matching body
     * field, the id must equal the id recomputed from the body, and reference_hash must equal the
     * recomputed hash. A column or body changed on its own fails here.
     */
    private static JSONObject validateRow(Cursor cursor) {
        JSONObject reference = NativeAttendance.parse(
                cursor.getString(cursor.getColumnIndexOrThrow("body")));
        validateReference(reference);
        need(cursor.getString(cursor.getColumnIndexOrThrow("id")).equals(id(reference))
                        && cursor.getString(cursor.getColumnIndexOrThrow("origin"))
                        .equals(reference.optString("origin"))
                        && cursor.getString(cursor.getColumnIndexOrThrow("project_id"))
                        .equals(reference.optString("projectId"))
                        && cursor.getString(cursor.getColumnIndexOrThrow("site"))
                        .equals(reference.optString("site"))
                        && cursor.getInt(cursor.getColumnIndexOrThrow("is_qa"))
                        == (reference.optBoolean("isQA") ? 1 : 0)
                        && cursor.getString(cursor.getColumnIndexOrThrow("source_actor_id"))
                        .equals(reference.optString("sourceActorId"))
                        && cursor.getString(cursor.getColumnIndexOrThrow("source_authorization"))
                        .equals(reference.optString("sourceAuthorization"))
                        && cursor.getString(cursor.getColumnIndexOrThrow("downloaded_at"))
                        .equals(reference.optString("downloadedAt"))
                        && cursor.getString(cursor.getColumnIndexOrThrow("snapshot_hash"))
                        .equals(reference.optString("snapshotHash"))
                        && cursor.getString(cursor.getColumnIndexOrThrow("reference_hash"))
                        .equals(NativeOffice.hash(reference)),
                "Metadata, isi atau sidik referensi pekerja berbeda.");
        return reference;
    }

    /**
     * Checks every row of the given database with validateRow, stopping at the first row that
     * fails.
     */
    static void validateBackup(SQLiteDatabase db) {
        try (Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE, null)) {
            while (cursor.moveToNext()) validateRow(cursor);
        }
    }
}
