/*
 * Keeps a site's attendance data in SQLite: shift plans and clock-in/clock-out entries as
 * versioned JSON bodies, a history table of superseded rows, and an outbox of operations waiting
 * to be sent. The record edits (saveShift, clockIn, clockOut, correctNotes, correctTime) pass
 * through validate and then save. save checks the expected revision, archives the old row, writes
 * the new row and enqueues an outbox item in one transaction. Outbox items for the same source are
 * chained through previousOperationId, and previousReceipt walks that chain back to the nearest
 * server receipt. Server-confirmed shifts enter through adoptShift, remote decisions go straight
 * to the outbox, and validateBackup rechecks all three tables and their links.
 */
package id.co.cynolin.admin;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances only wrap the NativeStore, whose databases are opened per call; schema, validation and
 * backup helpers are static so they can run against any SQLiteDatabase handle.
 */
final class NativeAttendance {
    /**
     * Record kinds allowed in attendance_records, mirrored by that table's CHECK constraint;
     * outbox items may also have kind decision, which is never a record kind.
     */
    static final Set<String> KINDS = Set.of("shift", "entry");
    /**
     * Every body must name this zone in timeZone, and workDate is compared with the clock-in
     * instant converted to this zone.
     */
    static final String ZONE = "Asia/Makassar";
    /**
     * Lowercase-only UUID shape, the form produced by UUID.randomUUID().toString(); an id with
     * uppercase hex digits fails it.
     */
    static final String UUID_RX = "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}";
    private final NativeStore store;
    NativeAttendance(NativeStore store) {
        this.store = store;
    }

    /**
     * Builds the tables. server_ref holds the adopted server reference JSON, or the empty string
     * for none. History is keyed by (id, revision), so each superseded revision is archived once,
     * and insertOrThrow fails on a duplicate. The outbox mirrors selected item fields into columns
     * for querying while the full item lives in data; its kind column has no CHECK, so decision
     * items fit.
     */
    static void create(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE attendance_records(id TEXT PRIMARY KEY,site TEXT NOT NULL,kind TEXT NOT NULL CHECK(kind IN ('shift','entry')),revision INTEGER NOT NULL,body TEXT NOT NULL,server_ref TEXT NOT NULL DEFAULT '')");
        db.execSQL("CREATE INDEX attendance_records_site ON attendance_records(site,kind)");
        db.execSQL("CREATE TABLE attendance_history(id TEXT NOT NULL,revision INTEGER NOT NULL,snapshot TEXT NOT NULL,reason TEXT NOT NULL,changed_at TEXT NOT NULL,PRIMARY KEY(id,revision))");
        db.execSQL("CREATE TABLE attendance_outbox(id TEXT PRIMARY KEY,site TEXT NOT NULL,origin TEXT NOT NULL,"
                + "project_id TEXT NOT NULL,source_id TEXT NOT NULL,source_revision INTEGER NOT NULL,revision INTEGER NOT NULL,state TEXT NOT NULL,kind TEXT NOT NULL,worker_name TEXT NOT NULL,"
                + "message TEXT NOT NULL,data TEXT NOT NULL)");
        db.execSQL("CREATE INDEX attendance_outbox_source ON attendance_outbox(site,source_id,source_revision)");
    }

    static JSONObject obj(Object... p) {
        return NativeSupply.obj(p);
    }

    /**
     * Central guard: every rule failure in this class surfaces as an IllegalArgumentException
     * carrying the user-facing message.
     */
    static void need(boolean ok, String message) {
        if (!ok) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Used for stored JSON; any parse failure becomes an IllegalStateException with the cause
     * attached, a different exception type from the one need throws for bad input.
     */
    static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception error) {
            throw new IllegalStateException("Data absensi lokal belum dapat dibaca.", error);
        }
    }

    /**
     * Normalizes a worker code by trimming and uppercasing with Locale.ROOT, then requires 1–40
     * characters beginning with a letter or digit. For example ' ab-12 ' becomes 'AB-12', while
     * '-AB' fails on its first character.
     */
    static String code(String value) {
        String out = value.trim().toUpperCase(Locale.ROOT);
        need(out.matches("[A-Z0-9][A-Z0-9._/-]{0,39}"), "Isi kode pekerja maksimal 40 huruf/angka, titik, garis atau garis miring.");
        return out;
    }

    /**
     * Reads a required string field and returns it. The value must already be trimmed
     * (value.equals(raw) fails for ' x'), non-empty, at most max characters and free of every
     * control character; a missing key or a non-string value such as a number fails the instanceof
     * check.
     */
    private static String text(JSONObject body, String key, int max) {
        Object raw = body.opt(key);
        need(raw instanceof String, "Isian " + key + " belum lengkap.");
        String value = ((String) raw).trim();
        need(value.equals(raw) && !value.isEmpty() && value.length() <= max
                        && !Pattern.compile("[\\p{Cntrl}]").matcher(value).find(),
                "Periksa isian " + key + ".");
        return value;
    }

    /**
     * Rejects any key outside allowed; it does not require every allowed key to be present, so
     * presence of required fields is checked separately by the callers.
     */
    private static void keys(JSONObject value, Set<String> allowed) {
        Iterator<String> names = value.keys();
        while (names.hasNext())
            need(allowed.contains(names.next()), "Isian absensi memuat kolom yang belum didukung.");
    }

    /**
     * Checks a body of the given kind and throws on the first failing rule. Common rules cover id,
     * site, worker, job, date, zone and notes. Shift bodies then check times and break and return
     * early, while entry bodies go on to clock times, photos, location fixes, corrections, the
     * embedded shift reference and the work date. requireEvidence adds photo checks through
     * NativeEvidence; embedded shift records and backup checks pass false.
     */
    static void validate(String kind, JSONObject body, boolean requireEvidence) {
        // body != null is tested before any other access, and need throws at once, so later lines
        // never see a null body.
        need(KINDS.contains(kind) && body != null && body.optString("id").matches(UUID_RX),
                "Identitas absensi belum sah.");
        // The allowed key set depends on kind; any other key, including a misspelled one, fails
        // the whole body.
        keys(body, kind.equals("shift") ? Set.of("id", "site", "workerCode", "workerName", "jobDesk",
                "workDate", "name", "startTime", "endTime", "overnight", "breakMinutes", "timeZone", "notes")
                : Set.of("id", "site", "workerCode", "workerName", "jobDesk", "workDate", "timeZone",
                "clockInAt", "clockOutAt", "clockInElapsedMs", "clockOutElapsedMs", "clockSource", "shift",
                "photos", "outPhotos", "notes", "localShift", "locationFix", "outLocationFix", "correction"));
        text(body, "site", 80);
        // workerCode must already be in normalized form: code() output has to equal the stored
        // value, so 'ab1' fails while 'AB1' passes.
        need(code(body.optString("workerCode")).equals(body.optString("workerCode")),
                "Kode pekerja belum baku.");
        text(body, "workerName", 120);
        text(body, "jobDesk", 80);
        need(NativeRules.validDate(body.optString("workDate"))
                        && body.optString("timeZone").equals(ZONE),
                "Tanggal atau zona waktu absensi belum sah.");
        // Unlike fields read by text, notes may be empty and may contain newline, carriage return
        // and tab, but no other control character; it must still be a String and already trimmed.
        need(body.opt("notes") instanceof String && body.optString("notes").length() <= 1_000
                        && body.optString("notes").equals(body.optString("notes").trim())
                        && !Pattern.compile("[\\p{Cntrl}&&[^\\n\\r\\t]]").matcher(body.optString("notes")).find(),
                "Catatan maksimal 1.000 karakter tanpa karakter kontrol yang tidak dikenal.");
        if (kind.equals("shift")) {
            text(body, "name", 100);
            // Times are only shape-checked here; shiftMinutes parses them, so a well-shaped but
            // impossible value such as 25:00 fails there with its own message.
            need(body.optString("startTime").matches("\\d{2}:\\d{2}")
                            && body.optString("endTime").matches("\\d{2}:\\d{2}")
                            && body.opt("overnight") instanceof Boolean,
                    "Isi jam mulai/selesai HH:mm dan pilihan lintas hari.");
            // shiftMinutes also enforces 1–1440 minutes, so an invalid span fails before the break
            // rule is reached.
            int minutes = shiftMinutes(body);
            // Example: a 480-minute shift accepts breakMinutes 0 through 479; 480, a negative
            // value, or a fractional 30.5 fails.
            need(integer(body.opt("breakMinutes"), 0, 1_440)
                            && body.optInt("breakMinutes") < minutes,
                    "Istirahat harus lebih kecil dari lama shift.");
            return;
        }
        // clockOutAt, clockOutElapsedMs and shift must be present even when null; shift is null or
        // an object, and localShift and correction, when present, must be objects.
        need(body.has("clockOutAt") && body.has("clockOutElapsedMs") && body.has("shift")
                        && (body.isNull("shift") || body.opt("shift") instanceof JSONObject)
                        && (!body.has("localShift") || body.opt("localShift") instanceof JSONObject)
                        && (!body.has("correction") || body.opt("correction") instanceof JSONObject),
                "Acuan waktu/shift absensi belum lengkap.");
        need(body.optString("clockSource").equals("device"), "Asal waktu absensi belum diketahui.");
        // instant throws on a malformed or non-UTC clockInAt, so in is always a parsed instant
        // before it is compared below.
        Instant in = instant(body.optString("clockInAt"));
        need(integer(body.opt("clockInElapsedMs"), 0, Long.MAX_VALUE),
                "Acuan waktu perangkat belum sah.");
        JSONArray inPhotos = body.optJSONArray("photos");
        JSONArray outPhotos = body.optJSONArray("outPhotos");
        // Both arrays must exist; in and out photos together are capped at two, so one in plus one
        // out passes while two in plus one out fails.
        need(inPhotos != null && outPhotos != null && inPhotos.length() + outPhotos.length() <= 2,
                "Foto absensi maksimal dua untuk masuk dan pulang bersama.");
        // Empty arrays skip NativeEvidence.validPhotos, so an entry without photos still passes
        // when requireEvidence is true.
        if (requireEvidence)
            need((inPhotos.length() == 0 || NativeEvidence.validPhotos(inPhotos, body.optString("site")))
                            && (outPhotos.length() == 0 || NativeEvidence.validPhotos(outPhotos, body.optString("site"))),
                    "Foto absensi hilang, berubah atau bukan site ini.");
        // An open entry, with clockOutAt null, must carry no out evidence: clockOutElapsedMs null,
        // outPhotos empty and no outLocationFix key.
        if (body.isNull("clockOutAt")) {
            need(body.isNull("clockOutElapsedMs") && outPhotos.length() == 0
                            && !body.has("outLocationFix"),
                    "Absen yang belum pulang tidak boleh membawa bukti pulang.");
        } else {
            Instant out = instant(body.optString("clockOutAt"));
            // Example: in at 22:00Z and out at 06:00Z the next day is 8 hours and passes; an out
            // equal to in, or 25 hours later, fails. Exactly 24 hours is allowed.
            need(out.isAfter(in) && Duration.between(in, out).compareTo(Duration.ofHours(24)) <= 0,
                    "Jam pulang harus setelah masuk, dalam rentang 24 jam. Periksa jam perangkat.");
            need(integer(body.opt("clockOutElapsedMs"), 0, Long.MAX_VALUE),
                    "Acuan waktu pulang belum sah.");
        }
        // Location fixes are optional, but once a key is present its object must pass
        // NativeLocationCapture.valid.
        for (String location : List.of("locationFix", "outLocationFix"))
            if (body.has(location))
                need(NativeLocationCapture.valid(body.optJSONObject(location)),
                        "Bukti lokasi belum sah.");
        JSONObject correction = body.optJSONObject("correction");
        if (correction != null) {
            // With the length check, correction must hold exactly these four keys; reason needs at
            // least five characters after trimming and at most 1000 raw characters. The timestamps
            // must parse as UTC instants, and originalClockOutAt may be null for an entry
            // corrected while open.
            keys(correction, Set.of("reason", "correctedAt", "originalClockInAt", "originalClockOutAt"));
            need(correction.length() == 4 && correction.optString("reason").trim().length() >= 5
                            && correction.optString("reason").length() <= 1_000,
                    "Alasan koreksi waktu belum lengkap.");
            instant(correction.optString("correctedAt"));
            instant(correction.optString("originalClockInAt"));
            if (!correction.isNull("originalClockOutAt")) instant(correction.optString("originalClockOutAt"));
        }
        // localShift embeds a snapshot of the chosen shift: its id must be a UUID and
        // sourceVersion at least 1, and the embedded record is validated as a shift and must share
        // id, site, worker code and work date with this entry.
        JSONObject shiftRef = body.optJSONObject("localShift");
        if (shiftRef != null) {
            need(shiftRef.optString("id").matches(UUID_RX)
                            && integer(shiftRef.opt("sourceVersion"), 1, Integer.MAX_VALUE),
                    "Acuan shift belum lengkap.");
            JSONObject shift = shiftRef.optJSONObject("record");
            validate("shift", shift, false);
            need(shift.optString("id").equals(shiftRef.optString("id"))
                            && shift.optString("site").equals(body.optString("site"))
                            && shift.optString("workerCode").equals(body.optString("workerCode"))
                            && shift.optString("workDate").equals(body.optString("workDate")),
                    "Shift bukan untuk pekerja, site atau tanggal absensi ini.");
        }
        // Clock-in's calendar date in ZONE. The shift used for the overnight rule is
        // localShift.record when localShift exists, otherwise shift.record when shift is an
        // object, else none; the assignment inside the expression only serves that lookup.
        String in2Date = in.atZone(ZoneId.of(ZONE)).toLocalDate().toString();
        JSONObject shiftForDate = shiftRef == null ? body.optJSONObject("shift") == null
                ? null : ((shiftRef = body.optJSONObject("shift")) != null)
                ? shiftRef.optJSONObject("record") : null
                : shiftRef.optJSONObject("record");
        // workDate must equal the clock-in date or, for an overnight shift, the day before it.
        // Example: an overnight shift with workDate D allows a clock-in dated D or D+1 in ZONE;
        // without an overnight shift only D passes.
        need(in2Date.equals(body.optString("workDate"))
                        || shiftForDate != null && shiftForDate.optBoolean("overnight")
                        && LocalDate.parse(body.optString("workDate")).plusDays(1)
                        .toString().equals(in2Date),
                "Tanggal kerja harus mengikuti waktu masuk atau tanggal awal shift lintas malam.");
    }

    /**
     * True only for a Number with no fractional part inside [min, max]. The value's decimal text
     * is compared with its long value, so 5.0 passes as 5 and 5.5 fails. NaN or infinity fail
     * because BigDecimal rejects their text, and a double beyond the long range fails because its
     * long value is clamped. A non-Number such as the string '5' fails.
     */
    static boolean integer(Object value, long min, long max) {
        if (!(value instanceof Number n)) return false;
        try {
            return new BigDecimal(n.toString()).compareTo(BigDecimal.valueOf(n.longValue())) == 0
                    && n.longValue() >= min && n.longValue() <= max;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Accepts only ISO-8601 instants ending in Z. The need failure and any parse or null error are
     * all caught and replaced by one IllegalArgumentException, so callers see a single message.
     */
    static Instant instant(String value) {
        try {
            need(value.endsWith("Z"), "Waktu harus UTC.");
            return Instant.parse(value);
        } catch (Exception ignored) {
            throw new IllegalArgumentException("Acuan waktu perangkat belum sah.");
        }
    }

    /**
     * Length of the shift in minutes, from startTime on workDate to endTime on workDate, or on the
     * next day when overnight is true. Example: 22:00 to 06:00 with overnight gives 480; the same
     * times without overnight give -960 and fail; 08:00 to 08:00 overnight gives exactly 1440 and
     * passes. An unparseable date or time becomes an IllegalArgumentException.
     */
    static int shiftMinutes(JSONObject shift) {
        try {
            LocalDate date = LocalDate.parse(shift.optString("workDate"));
            Duration span = Duration.between(
                    date.atTime(LocalTime.parse(shift.optString("startTime"))),
                    date.plusDays(shift.optBoolean("overnight") ? 1 : 0)
                            .atTime(LocalTime.parse(shift.optString("endTime"))));
            long minutes = span.toMinutes();
            need(minutes > 0 && minutes <= 1_440,
                    "Shift harus lebih dari nol dan maksimal 24 jam. Pilih lintas hari bila selesai besok.");
            return (int) minutes;
        } catch (DateTimeException error) {
            throw new IllegalArgumentException("Isi jam shift HH:mm yang benar.");
        }
    }

    /**
     * Maps a row selected in the column order id, site, kind, revision, body, server_ref, so every
     * caller's SELECT must keep that order. A blank server_ref becomes JSONObject.NULL, so
     * optJSONObject("serverRef") returns null for records never adopted from the server.
     */
    private static JSONObject row(Cursor cursor) {
        return obj("id", cursor.getString(0), "site", cursor.getString(1), "kind", cursor.getString(2),
                "revision", cursor.getInt(3), "body", parse(cursor.getString(4)),
                "serverRef", cursor.getString(5).isBlank() ? JSONObject.NULL : parse(cursor.getString(5)));
    }

    /**
     * Looks a record up by id within one site only; a record with the same id in another site
     * yields null.
     */
    JSONObject get(String site, String id) {
        try (Cursor cursor = store.getReadableDatabase().rawQuery("SELECT id,site,kind,"
                        + "revision,body,server_ref FROM attendance_records WHERE id=? AND site=?",
                new String[]{id, site})) {
            return cursor.moveToFirst() ? row(cursor) : null;
        }
    }

    /**
     * An empty kind lists every kind; otherwise it must be shift or entry. Rows come
     * newest-inserted first by rowid, and an UPDATE keeps a row's rowid, so edits do not move a
     * record in the list.
     */
    JSONArray list(String site, String kind) {
        need(kind.isEmpty() || KINDS.contains(kind), "Jenis absensi belum tersedia.");
        JSONArray out = new JSONArray();
        try (Cursor cursor = store.getReadableDatabase().rawQuery("SELECT id,site,kind,revision,body,"
                        + "server_ref FROM attendance_records WHERE site=?"
                        + (kind.isEmpty() ? "" : " AND kind=?") + " ORDER BY rowid DESC",
                kind.isEmpty() ? new String[]{site} : new String[]{site, kind})) {
            while (cursor.moveToNext()) out.put(row(cursor));
        }
        return out;
    }

    /**
     * Checks that the record exists in this site before reading history, because
     * attendance_history has no site column. Each row holds a full archived record object, newest
     * revision first.
     */
    JSONArray history(String site, String id) {
        need(get(site, id) != null, "Sumber absensi tidak ditemukan pada site ini.");
        JSONArray out = new JSONArray();
        try (Cursor cursor = store.getReadableDatabase().rawQuery("SELECT revision,snapshot,"
                        + "reason,changed_at FROM attendance_history WHERE id=? ORDER BY revision DESC",
                new String[]{id})) {
            while (cursor.moveToNext()) out.put(obj("revision", cursor.getInt(0),
                    "snapshot", parse(cursor.getString(1)), "reason", cursor.getString(2),
                    "changedAt", cursor.getString(3)));
        }
        return out;
    }

    /**
     * Edits may not move a record to another id, site or worker. workDate may change only when the
     * new body carries a correction and no localShift, which matches correctTime recomputing the
     * date only for entries without a shift reference.
     */
    private void identityUnchanged(JSONObject current, JSONObject body) {
        for (String key : List.of("id", "site", "workerCode"))
            need(current.optString(key).equals(body.optString(key)),
                    "Identitas, site dan pekerja sumber tidak boleh dipindahkan.");
        if (!current.optString("workDate").equals(body.optString("workDate")))
            need(body.optJSONObject("correction") != null && body.optJSONObject("localShift") == null,
                    "Tanggal sumber tetap mengikuti shift yang dipilih.");
    }

    /**
     * Creates a shift (an empty id gets a new random UUID, and revision must then be 0) or edits
     * one. Text fields are trimmed and the worker code normalized before validation, so input with
     * stray spaces is accepted, while a missing text key is written as '' and then fails
     * validation. revision is the version the caller read and feeds save's optimistic check.
     */
    JSONObject saveShift(JSONObject input, String id, int revision, String reason) {
        JSONObject body = NativeJson.copy(input);
        NativeJson.put(body, "id", id.isEmpty() ? UUID.randomUUID().toString() : id);
        NativeJson.put(body, "workerCode", code(body.optString("workerCode")));
        for (String key : List.of("site", "workerName", "jobDesk", "workDate", "name",
                "startTime", "endTime", "timeZone", "notes"))
            NativeJson.put(body, key, body.optString(key).trim());
        validate("shift", body, false);
        return save("shift", body, revision, reason);
    }

    /**
     * Writes a record body under optimistic locking: expected must equal the stored revision, with
     * 0 meaning the record must not exist yet, and the new row gets expected + 1. On an edit the
     * whole previous row is archived in attendance_history under its old revision with a required
     * reason. Everything, the outbox item included, happens in one transaction, so a failing need
     * rolls all of it back.
     */
    private JSONObject save(String kind, JSONObject body, int expected, String reason) {
        // The site check reads the body's site and runs before the transaction starts.
        need(NativeSites.newWorkAllowed(store, body.optString("site")),
                "Lokasi tidak aktif untuk catatan baru.");
        SQLiteDatabase db = store.getWritableDatabase();
        db.beginTransaction();
        try {
            JSONObject current = get(body.optString("site"), body.optString("id"));
            // Example: a new record has currentRevision 0, so expected must be 0 and the row is
            // inserted at revision 1; a caller holding revision 2 while the store has 3 fails
            // here.
            int currentRevision = current == null ? 0 : current.optInt("revision");
            need(currentRevision == expected, "Catatan absensi sudah berubah. Buka ulang versi terbaru.");
            if (current != null) {
                need(current.optString("kind").equals(kind), "Jenis sumber berbeda.");
                identityUnchanged(current.optJSONObject("body"), body);
                // Only edits need a reason, checked by NativeRules.require; a new record's reason
                // is not checked.
                NativeRules.require(reason, "Alasan perubahan");
                ContentValues history = new ContentValues();
                history.put("id", current.optString("id"));
                history.put("revision", expected);
                history.put("snapshot", current.toString());
                history.put("reason", reason.trim());
                history.put("changed_at", Instant.now().toString());
                db.insertOrThrow("attendance_history", null, history);
            }
            // Entry rules against the worker's other entries at this site: of any two, at most one
            // may be open, and two entries on the same workDate must reference different shifts.
            // 'none' counts as a shift identity, so a second shiftless entry on the same date is
            // refused.
            if (kind.equals("entry")) {
                JSONArray entries = list(body.optString("site"), "entry");
                for (int index = 0; index < entries.length(); index++) {
                    JSONObject previous = entries.optJSONObject(index), old = previous.optJSONObject("body");
                    if (previous.optString("id").equals(body.optString("id"))
                            || !old.optString("workerCode").equals(body.optString("workerCode"))) continue;
                    need(!old.isNull("clockOutAt") || !body.isNull("clockOutAt"), "Pekerja ini masih mempunyai absen masuk yang belum ditutup.");
                    if (old.optString("workDate").equals(body.optString("workDate")))
                        need(!shiftIdentity(old).equals(shiftIdentity(body)),
                                "Absen pekerja dan shift pada tanggal ini sudah ada. Buka sumber yang sama.");
                }
            }
            // serverRef is carried over from the current row, so a local edit keeps its link to
            // the last adopted server version.
            JSONObject saved = obj("id", body.optString("id"), "site", body.optString("site"),
                    "kind", kind, "revision", expected + 1, "body", body,
                    "serverRef", current == null ? JSONObject.NULL : current.opt("serverRef"));
            ContentValues values = new ContentValues();
            values.put("id", saved.optString("id"));
            values.put("site", saved.optString("site"));
            values.put("kind", kind);
            values.put("revision", expected + 1);
            values.put("body", body.toString());
            values.put("server_ref", saved.optJSONObject("serverRef") == null ? "" : saved.optJSONObject("serverRef").toString());
            // The update also matches the old revision and must touch exactly one row, a second
            // guard inside the transaction.
            if (current == null) db.insertOrThrow("attendance_records", null, values);
            else need(db.update("attendance_records", values, "id=? AND revision=?",
                    new String[]{saved.optString("id"), String.valueOf(expected)}) == 1,
                    "Sumber absensi berubah.");
            // enqueue runs before setTransactionSuccessful, so the record change and its outbox
            // item commit or roll back together.
            enqueue(kind, saved, "", new JSONObject());
            db.setTransactionSuccessful();
            return saved;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Key used to compare entries' shift references: the localShift id, or 'none' when the entry
     * has no local shift.
     */
    private static String shiftIdentity(JSONObject body) {
        JSONObject shift = body.optJSONObject("localShift");
        return shift == null ? "none" : shift.optString("id");
    }

    /**
     * Creates an open entry at the current instant, optionally tied to a local shift. Without a
     * shift, workDate is today from NativeRules.today; with one it is the shift's workDate, which
     * must be today or, for an overnight shift, yesterday. The body is validated with evidence
     * required and saved as a new record at revision 0.
     */
    JSONObject clockIn(String site, String workerCode, String workerName, String jobDesk,
                       String shiftId, JSONArray evidence, JSONObject locationFix, String notes) {
        JSONObject selected = shiftId.isEmpty() ? null : get(site, shiftId);
        need(shiftId.isEmpty() || selected != null && selected.optString("kind")
                .equals("shift"), "Shift sumber tidak tersedia.");
        String today = NativeRules.today();
        String workDate = selected == null ? today : selected.optJSONObject("body")
                .optString("workDate");
        if (selected != null) {
            // A shift adopted from the server is refused while NativeBackup reports that its
            // record key still needs a server check; shifts without a serverRef skip this check.
            need(selected.optJSONObject("serverRef") == null || !NativeBackup
                            .requiresServerCheck(store, "attendance-record:" + shiftId),
                    "Jadwal server berasal dari pemulihan. Periksa dan gunakan ulang jadwal dari server, "
                            + "atau absen tanpa acuan shift dahulu.");
            JSONObject shift = selected.optJSONObject("body");
            need(shift.optString("workerCode").equals(code(workerCode)),
                    "Pilih shift untuk kode pekerja yang sama.");
            // Example: an overnight shift with workDate D can still be clocked into on D+1, while
            // a non-overnight shift only on D.
            need(workDate.equals(today) || shift.optBoolean("overnight")
                            && LocalDate.parse(workDate).plusDays(1)
                            .toString().equals(today),
                    "Shift bukan untuk hari ini atau lintas malam yang masih berlangsung.");
        }
        String now = Instant.now().toString();
        // elapsedRealtime is Android's monotonic time since boot, stored next to the wall-clock
        // instant; validate only requires it to be a non-negative integer.
        long elapsed = SystemClock.elapsedRealtime();
        JSONObject body = obj("id", UUID.randomUUID().toString(), "site", site,
                "workerCode", code(workerCode), "workerName", workerName.trim(),
                "jobDesk", jobDesk, "workDate", workDate, "timeZone", ZONE,
                "clockInAt", now, "clockOutAt", JSONObject.NULL, "clockInElapsedMs", elapsed,
                "clockOutElapsedMs", JSONObject.NULL, "clockSource", "device", "shift",
                JSONObject.NULL, "photos", evidence == null ? new JSONArray() : NativeSupply.array(evidence),
                "outPhotos", new JSONArray(), "notes", notes.trim());
        // localShift freezes the shift's id, revision, body and serverRef as they are at clock-in,
        // and validate checks that snapshot against the entry.
        if (selected != null)
            NativeJson.put(body, "localShift", obj("id", selected.optString("id"),
                    "sourceVersion", selected.optInt("revision"), "record", selected.optJSONObject("body"),
                    "serverRef", selected.opt("serverRef")));
        if (locationFix != null) NativeJson.put(body, "locationFix", locationFix);
        validate("entry", body, true);
        return save("entry", body, 0, "Absen masuk");
    }

    /**
     * Closes an open entry the caller read at revision: sets the out instant and elapsed time,
     * replaces outPhotos and notes, and adds outLocationFix when one is given. validate then
     * enforces out after in within 24 hours and the two-photo cap across in and out.
     */
    JSONObject clockOut(String site, String id, int revision, JSONArray evidence,
                        JSONObject locationFix, String notes) {
        JSONObject current = get(site, id);
        need(current != null && current.optString("kind").equals("entry")
                        && current.optInt("revision") == revision, "Sumber absen berubah. Buka ulang.");
        JSONObject body = NativeJson.copy(current.optJSONObject("body"));
        // A second clock-out on the same entry is refused here.
        need(body.isNull("clockOutAt"), "Absen pulang sudah tercatat pada sumber ini.");
        NativeJson.put(body, "clockOutAt", Instant.now().toString());
        NativeJson.put(body, "clockOutElapsedMs", SystemClock.elapsedRealtime());
        NativeJson.put(body, "outPhotos", evidence == null ? new JSONArray() : NativeSupply.array(evidence));
        NativeJson.put(body, "notes", notes.trim());
        if (locationFix != null) NativeJson.put(body, "outLocationFix", locationFix);
        validate("entry", body, true);
        return save("entry", body, revision, "Absen pulang");
    }

    /**
     * Changes only notes on an entry, saved under the caller's reason; validate runs with evidence
     * required, so existing photos are rechecked as well.
     */
    JSONObject correctNotes(String site, String id, int revision, String notes, String reason) {
        JSONObject current = get(site, id);
        need(current != null && current.optString("kind").equals("entry")
                        && current.optInt("revision") == revision, "Sumber absen berubah. Buka ulang.");
        JSONObject body = NativeJson.copy(current.optJSONObject("body"));
        NativeJson.put(body, "notes", notes.trim());
        validate("entry", body, true);
        return save("entry", body, revision, reason);
    }

    /**
     * Rewrites clock-in and, unless clockOutAt is blank, clock-out, recording a correction block
     * and saving under the trimmed reason. A blank clockOutAt reopens the entry and drops its out
     * evidence. Without a localShift, workDate follows the new clock-in date in ZONE.
     */
    JSONObject correctTime(String site, String id, int revision, String clockInAt, String clockOutAt,
                           String notes, String reason) {
        JSONObject current = get(site, id);
        need(current != null && current.optString("kind").equals("entry")
                        && current.optInt("revision") == revision, "Sumber absen berubah. Buka ulang.");
        need(reason.trim().length() >= 5 && reason.length() <= 1_000,
                "Isi alasan koreksi waktu 5–1.000 karakter.");
        JSONObject body = NativeJson.copy(current.optJSONObject("body"));
        // originalClockInAt and originalClockOutAt come from an earlier correction when one
        // exists, so after several corrections they still hold the times from before the first
        // one. The block is built before the clock fields are overwritten, which is why it reads
        // the pre-correction times.
        JSONObject previous = body.optJSONObject("correction");
        NativeJson.put(body, "correction", obj("reason", reason.trim(), "correctedAt",
                Instant.now().toString(), "originalClockInAt", previous == null
                        ? body.optString("clockInAt") : previous.optString("originalClockInAt"),
                "originalClockOutAt", previous == null ? body.opt("clockOutAt")
                        : previous.opt("originalClockOutAt")));
        // Inputs go through instant and are stored re-serialized by Instant.toString.
        Instant in = instant(clockInAt);
        NativeJson.put(body, "clockInAt", in.toString());
        NativeJson.put(body, "clockOutAt", clockOutAt.isBlank() ? JSONObject.NULL
                : instant(clockOutAt).toString());
        if (body.optJSONObject("localShift") == null)
            NativeJson.put(body, "workDate", in.atZone(ZoneId.of(ZONE)).toLocalDate().toString());
        // When closing a previously open entry, clockOutElapsedMs is taken now because validate
        // needs an integer for a closed entry; an existing value is kept.
        if (!clockOutAt.isBlank() && body.isNull("clockOutElapsedMs"))
            NativeJson.put(body, "clockOutElapsedMs", SystemClock.elapsedRealtime());
        // Reopening must clear out evidence, or validate's open-entry rule would fail.
        if (clockOutAt.isBlank()) {
            for (String key : List.of("clockOutElapsedMs", "outPhotos", "outLocationFix"))
                if (key.equals("clockOutElapsedMs")) NativeJson.put(body, key, JSONObject.NULL);
                else if (key.equals("outPhotos")) NativeJson.put(body, key, new JSONArray());
                else body.remove(key);
        }
        NativeJson.put(body, "notes", notes.trim());
        validate("entry", body, true);
        return save("entry", body, revision, reason.trim());
    }

    /**
     * Appends an outbox item for a saved record or a decision. The newest existing item for the
     * same site and source, by rowid, becomes previousOperationId, so all items of a source form
     * one chain; the predecessor argument is only the default used when none exists. Each item
     * starts at revision 1 in state queued_local with zero attempts, and holds the saved body as
     * sourceBody.
     */
    private void enqueue(String kind, JSONObject saved, String predecessor, JSONObject extra) {
        try (Cursor cursor = store.getReadableDatabase().rawQuery("SELECT id FROM attendance_outbox "
                        + "WHERE site=? AND source_id=? ORDER BY rowid DESC LIMIT 1",
                new String[]{saved.optString("site"), saved.optString("id")})) {
            if (cursor.moveToFirst()) predecessor = cursor.getString(0);
        }
        JSONObject item = obj("id", UUID.randomUUID().toString(), "site", saved.optString("site"),
                "kind", kind, "sourceId", saved.optString("id"), "sourceVersion", saved.optInt("revision"),
                "sourceBody", saved.optJSONObject("body"), "origin", "", "projectId", "",
                "revision", 1, "state", "queued_local", "previousOperationId", predecessor,
                "at", Instant.now().toString(), "attempts", 0, "extra", extra);
        // baseServerRef is attached only to the first item of a chain whose record already has a
        // serverRef.
        if (predecessor.isEmpty() && saved.optJSONObject("serverRef") != null)
            NativeJson.put(item, "baseServerRef", saved.optJSONObject("serverRef"));
        saveOutbox(null, item);
    }

    /**
     * Queues a local approve or reject decision for a closed entry at the revision the caller
     * read. The record itself is not changed and keeps its revision; the decision is chained after
     * the entry's earlier outbox items, and the source is returned as read.
     */
    JSONObject decision(String site, String id, int sourceVersion, String choice, String reason) {
        need(Set.of("approved", "rejected").contains(choice)
                        && reason.trim().length() >= 5 && reason.length() <= 1_000,
                "Pilih keputusan dan alasan 5–1.000 karakter.");
        SQLiteDatabase db = store.getWritableDatabase();
        db.beginTransaction();
        try {
            JSONObject source = get(site, id);
            need(source != null && source.optString("kind").equals("entry")
                            && source.optInt("revision") == sourceVersion
                            && !source.optJSONObject("body").isNull("clockOutAt"),
                    "Hanya absensi pulang dari versi yang dibaca yang dapat diajukan keputusan.");
            enqueue("decision", source, "", obj("decision", choice, "reason", reason.trim()));
            db.setTransactionSuccessful();
            return source;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Queues a decision about an entry known only from the server copy in accepted. The copy must
     * match site, project and QA flag, include evidence, be closed and hash to its contentHash.
     * The queued sourceBody is a copy without photos or location fixes, and the expected revision
     * and hash travel in extra. The item is unchained and marked remote, so validateBackup looks
     * for no local record.
     */
    void remoteDecision(String site, String project, boolean qa, String origin,
                        JSONObject accepted, String choice, String reason) {
        need(Set.of("approved", "rejected").contains(choice)
                        && reason.trim().length() >= 5 && reason.length() <= 1_000,
                "Pilih keputusan dan alasan 5–1.000 karakter.");
        JSONObject record = accepted == null ? null : accepted.optJSONObject("record");
        need(accepted != null && accepted.optString("kind").equals("entry")
                        && accepted.optString("site").equals(site)
                        && accepted.optString("projectId").equals(project)
                        && accepted.optBoolean("isQA") == qa
                        && accepted.optBoolean("evidenceIncluded")
                        && record != null && !record.isNull("clockOutAt")
                        && NativeAttendanceSync.hash(accepted.optInt("sourceVersion"), record)
                        .equals(accepted.optString("contentHash")),
                "Buka ulang bukti lengkap absensi server sebelum mencatat keputusan.");
        JSONObject frozen = NativeJson.copy(record);
        NativeJson.put(frozen, "photos", new JSONArray());
        NativeJson.put(frozen, "outPhotos", new JSONArray());
        frozen.remove("locationFix");
        frozen.remove("outLocationFix");
        JSONObject item = obj("id", UUID.randomUUID().toString(), "site", site, "kind", "decision",
                "sourceId", accepted.optString("id"), "sourceVersion", accepted.optInt("sourceVersion"),
                "sourceBody", frozen, "origin", NativeOffice.origin(origin), "projectId", project,
                "isQA", qa, "revision", 1, "state", "queued_local", "previousOperationId", "",
                "at", Instant.now().toString(), "attempts", 0, "remote", true,
                "extra", obj("decision", choice, "reason", reason.trim(),
                        "expectedRevision", accepted.optInt("revision"),
                        "expectedContentHash", accepted.optString("contentHash")));
        saveOutbox(null, item);
    }

    /**
     * Stores a server-confirmed shift. With no local record it inserts the server body at the
     * server's sourceVersion. If the local body and revision already equal the server's, only
     * server_ref is attached and the backup check is confirmed. Otherwise the local record must
     * still equal its previous server body, have a lower revision and no unfinished outbox item;
     * then the old row is archived and replaced.
     */
    JSONObject adoptShift(String site, JSONObject result) {
        JSONObject envelope = result.optJSONObject("envelope");
        JSONObject receipt = result.optJSONObject("receipt");
        JSONObject body = envelope == null ? null : envelope.optJSONObject("record");
        // These checks and validateReference run before the transaction starts, so a malformed
        // result never opens one.
        need(body != null && receipt != null && body.optString("site").equals(site)
                        && receipt.optString("kind").equals("shift")
                        && NativeAttendanceSync.hash(envelope.optInt("sourceVersion"), body)
                        .equals(receipt.optString("contentHash")),
                "Bukti jadwal server belum lengkap.");
        validate("shift", body, false);
        validateReference(result, site, body.optString("id"));
        SQLiteDatabase db = store.getWritableDatabase();
        db.beginTransaction();
        try {
            JSONObject current = get(site, body.optString("id"));
            if (current != null) {
                need(current.optString("kind").equals("shift"), "Identitas sumber lokal sudah digunakan.");
                if (NativeJson.canonical(current.optJSONObject("body"))
                        .equals(NativeJson.canonical(body))
                        && current.optInt("revision") == envelope.optInt("sourceVersion")) {
                    ContentValues update = new ContentValues();
                    update.put("server_ref", result.toString());
                    need(db.update("attendance_records", update, "id=? AND revision=?",
                            new String[]{current.optString("id"), String.valueOf(current.optInt("revision"))}) == 1,
                            "Jadwal lokal berubah.");
                    NativeBackup.confirmServerCheck(store, "attendance-record:" + current.optString("id"));
                    NativeJson.put(current, "serverRef", result);
                    db.setTransactionSuccessful();
                    return current;
                }
                JSONObject base = current.optJSONObject("serverRef");
                // Example: a local shift at revision 2 whose body equals its stored envelope
                // record can be replaced by server version 3; if it was edited locally since
                // adoption, or the server version is 2 or lower, adoption is refused.
                need(base != null && base.optJSONObject("envelope") != null
                                && NativeJson.canonical(base.optJSONObject("envelope").optJSONObject("record"))
                                .equals(NativeJson.canonical(current.optJSONObject("body")))
                                && current.optInt("revision") < envelope.optInt("sourceVersion"),
                        "Jadwal lokal berbeda atau sudah diedit. Riwayat tidak ditimpa; periksa bersama Admin.");
                // Any outbox item for this source id, in any site, not in state received blocks
                // replacement, so queued local changes are not overwritten.
                try (Cursor active = db.rawQuery("SELECT 1 FROM attendance_outbox WHERE source_id=? AND "
                                + "state<>'received' LIMIT 1", new String[]{current.optString("id")})) {
                    need(!active.moveToFirst(), "Jadwal memiliki antrean perubahan lokal yang belum selesai.");
                }
                ContentValues history = new ContentValues();
                history.put("id", current.optString("id"));
                history.put("revision", current.optInt("revision"));
                history.put("snapshot", current.toString());
                history.put("reason", "Menggunakan versi jadwal server yang diperiksa secara eksplisit");
                history.put("changed_at", Instant.now().toString());
                db.insertOrThrow("attendance_history", null, history);
            }
            ContentValues values = new ContentValues();
            values.put("id", body.optString("id"));
            values.put("site", site);
            values.put("kind", "shift");
            // The record revision jumps to the server's sourceVersion, which can skip several
            // local numbers.
            values.put("revision", envelope.optInt("sourceVersion"));
            values.put("body", body.toString());
            values.put("server_ref", result.toString());
            if (current == null) db.insertOrThrow("attendance_records", null, values);
            else need(db.update("attendance_records", values, "id=? AND revision=?",
                            new String[]{current.optString("id"), String.valueOf(current.optInt("revision"))}) == 1,
                    "Jadwal lokal berubah.");
            db.setTransactionSuccessful();
            return obj("id", body.optString("id"), "site", site, "kind", "shift",
                    "revision", envelope.optInt("sourceVersion"), "body", body, "serverRef", result);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Checks a server reference for a shift: allowed keys only, a non-blank project, a Boolean
     * isQA, an origin already in NativeOffice.origin's normalized form, an envelope matching
     * project, QA flag, source id and site, and a requestHash equal to NativeOffice.hash of the
     * envelope. The record is validated as a shift, then an operation built from the arguments
     * goes with receipt and envelope to NativeAttendanceSync.receipt.
     */
    static void validateReference(JSONObject reference, String site, String sourceId) {
        need(reference != null && !reference.optString("projectId").isBlank()
                        && reference.opt("isQA") instanceof Boolean
                        && NativeOffice.origin(reference.optString("origin"))
                        .equals(reference.optString("origin")),
                "Acuan jadwal server belum lengkap.");
        keys(reference, Set.of("origin", "projectId", "isQA", "envelope", "receipt", "requestHash"));
        JSONObject envelope = reference.optJSONObject("envelope"), receipt = reference.optJSONObject("receipt");
        need(envelope != null && receipt != null
                        && envelope.optString("projectId").equals(reference.optString("projectId"))
                        && envelope.optBoolean("isQA") == reference.optBoolean("isQA")
                        && envelope.optJSONObject("record") != null
                        && envelope.optJSONObject("record").optString("id").equals(sourceId)
                        && envelope.optJSONObject("record").optString("site").equals(site)
                        && reference.optString("requestHash").equals(NativeOffice.hash(envelope)),
                "Hash acuan jadwal server berbeda.");
        validate("shift", envelope.optJSONObject("record"), false);
        NativeAttendanceSync.receipt(obj("id", envelope.optString("operationId"), "kind", "shift",
                "sourceId", sourceId, "site", site, "projectId", reference.optString("projectId"),
                "sourceVersion", envelope.optInt("sourceVersion")), receipt, envelope);
    }

    /**
     * Full item JSON by outbox id, or null when no row has that id.
     */
    JSONObject outbox(String id) {
        try (Cursor cursor = store.getReadableDatabase().rawQuery("SELECT data FROM attendance_outbox WHERE id=?",
                new String[]{id})) {
            return cursor.moveToFirst() ? parse(cursor.getString(0)) : null;
        }
    }

    /**
     * Walks previousOperationId links backward from item and returns the receipt of the nearest
     * received predecessor, or null when the chain is empty or holds only skipped items. Each
     * predecessor must exist and match site, source, origin, project and a Boolean isQA;
     * revisiting an id or passing 1000 steps fails. Example: for C → B → A, with B invalid after a
     * 400 and A received, A's receipt is returned.
     */
    static JSONObject previousReceipt(
            SQLiteDatabase db,
            JSONObject item,
            boolean rejectBackupMark) {
        String previous = item.optString("previousOperationId");
        HashSet<String> seen = new HashSet<>();
        while (!previous.isEmpty()) {
            need(seen.add(previous) && seen.size() <= 1_000,
                    "Rantai antrean absensi tidak sah.");
            JSONObject prior;
            try (Cursor row = db.rawQuery("SELECT data FROM attendance_outbox WHERE id=?",
                    new String[]{previous})) {
                need(row.moveToFirst(), "Antrean sebelumnya tidak ditemukan.");
                prior = parse(row.getString(0));
            }
            need(prior.optString("site").equals(item.optString("site"))
                            && prior.optString("sourceId").equals(item.optString("sourceId"))
                            && prior.optString("origin").equals(item.optString("origin"))
                            && prior.optString("projectId").equals(item.optString("projectId"))
                            && prior.opt("isQA") instanceof Boolean
                            && item.opt("isQA") instanceof Boolean
                            && prior.optBoolean("isQA") == item.optBoolean("isQA"),
                    "Acuan antrean sebelumnya berbeda.");
            // With rejectBackupMark, a predecessor that has a restore mark keyed 'attendance:'
            // plus its id is refused even if it is received.
            if (rejectBackupMark)
                try (Cursor mark = db.rawQuery(
                        "SELECT 1 FROM backup_restore_marks WHERE queue_id=?",
                        new String[]{"attendance:" + previous})) {
                    need(!mark.moveToFirst(),
                            "Versi sebelumnya berasal dari cadangan dan belum diperiksa server.");
                }
            // Operations rejected by the server as invalid (HTTP 400) without a receipt are skipped.
            if (prior.optString("state").equals("invalid")
                    && prior.optInt("rejectedHttpStatus") == 400 && !prior.has("receipt")) {
                previous = prior.optString("previousOperationId");
                continue;
            }
            // Any other non-received predecessor stops the walk with an error instead of being
            // skipped; the first received one ends it once its receipt and envelope have gone
            // through NativeAttendanceSync.receipt.
            need(prior.optString("state").equals("received")
                            && prior.optJSONObject("receipt") != null
                            && prior.optJSONObject("envelope") != null,
                    "Versi sebelumnya belum dikonfirmasi. Antrean berikut tetap disimpan.");
            NativeAttendanceSync.receipt(prior, prior.optJSONObject("receipt"),
                    prior.optJSONObject("envelope"));
            return prior.optJSONObject("receipt");
        }
        return null;
    }

    /**
     * All items of a site in insertion order; enqueue links only to items already present, so
     * predecessors come before their followers.
     */
    JSONArray outboxes(String site) {
        JSONArray out = new JSONArray();
        try (Cursor cursor = store.getReadableDatabase().rawQuery(
                "SELECT data FROM attendance_outbox WHERE site=? ORDER BY rowid", new String[]{site})) {
            while (cursor.moveToNext()) out.put(parse(cursor.getString(0)));
        }
        return out;
    }

    /**
     * Summary view built from the mirrored columns without parsing data; a blank sourceId lists
     * the whole site.
     */
    JSONArray queueHeads(String site, String sourceId) {
        JSONArray out = new JSONArray();
        try (Cursor cursor = store.getReadableDatabase().rawQuery("SELECT id,source_id,"
                        + "source_revision,revision,state,kind,worker_name,message "
                        + "FROM attendance_outbox WHERE site=?"
                        + (sourceId.isBlank() ? "" : " AND source_id=?") + " ORDER BY rowid",
                sourceId.isBlank() ? new String[]{site} : new String[]{site, sourceId})) {
            while (cursor.moveToNext())
                out.put(obj("id", cursor.getString(0), "sourceId", cursor.getString(1),
                        "sourceVersion", cursor.getInt(2), "revision", cursor.getInt(3),
                        "state", cursor.getString(4), "kind", cursor.getString(5),
                        "workerName", cursor.getString(6), "message", cursor.getString(7)));
        }
        return out;
    }

    /**
     * Newest received shift item for exactly this site, source, source revision, origin and
     * project, or null.
     */
    JSONObject acceptedShiftQueue(String site, String id, int version, String origin, String project) {
        try (Cursor cursor = store.getReadableDatabase().rawQuery("SELECT data FROM attendance_outbox "
                        + "WHERE site=? AND source_id=? AND source_revision=? AND kind='shift' AND "
                        + "state='received' AND origin=? AND project_id=? ORDER BY rowid DESC LIMIT 1",
                new String[]{site, id, String.valueOf(version), origin, project})) {
            return cursor.moveToFirst() ? parse(cursor.getString(0)) : null;
        }
    }

    /**
     * Inserts item when previous is null; otherwise overwrites the row with previous's id only
     * while its stored revision still equals previous's revision, failing when it has changed.
     * Mirrored columns are refreshed from item each time, and item must carry a sourceBody object
     * for worker_name. Called from save or decision, it runs inside their open transaction.
     */
    void saveOutbox(JSONObject previous, JSONObject item) {
        ContentValues values = new ContentValues();
        values.put("id", item.optString("id"));
        values.put("site", item.optString("site"));
        values.put("origin", item.optString("origin"));
        values.put("project_id", item.optString("projectId"));
        values.put("source_id", item.optString("sourceId"));
        values.put("source_revision", item.optInt("sourceVersion"));
        values.put("revision", item.optInt("revision"));
        values.put("state", item.optString("state"));
        values.put("kind", item.optString("kind"));
        values.put("worker_name", item.optJSONObject("sourceBody").optString("workerName"));
        values.put("message", item.optString("message"));
        values.put("data", item.toString());
        SQLiteDatabase db = store.getWritableDatabase();
        if (previous == null) db.insertOrThrow("attendance_outbox", null, values);
        else need(db.update("attendance_outbox", values, "id=? AND revision=?",
                        new String[]{previous.optString("id"),
                                String.valueOf(previous.optInt("revision"))}) == 1,
                "Antrean absensi berubah. Buka status terbaru.");
    }

    /**
     * Counts one site's records whose workDate equals date: shifts, entries, and open versus
     * closed entries. pendingOperations counts every outbox item of the site not in state
     * received, whatever its date. Example: two entries on date, one still open, plus one queued
     * item gives total 2, open 1, closed 1, pendingOperations 1.
     */
    static JSONObject summary(NativeStore store, String site, String date) {
        NativeAttendance attendance = new NativeAttendance(store);
        JSONArray records = attendance.list(site, "");
        int entries = 0, closed = 0, open = 0, shifts = 0;
        for (int index = 0; index < records.length(); index++) {
            JSONObject record = records.optJSONObject(index), body = record.optJSONObject("body");
            if (!body.optString("workDate").equals(date)) continue;
            if (record.optString("kind").equals("shift")) shifts++;
            else {
                entries++;
                if (body.isNull("clockOutAt")) open++;
                else closed++;
            }
        }
        int pending = 0;
        try (Cursor cursor = store.getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM attendance_outbox WHERE site=? AND state<>'received'",
                new String[]{site})) {
            if (cursor.moveToFirst()) pending = cursor.getInt(0);
        }
        return obj("total", entries, "open", open, "closed", closed,
                "pendingOperations", pending, "shifts", shifts);
    }

    /**
     * Checks every row of the three tables in db and throws on the first inconsistency: records
     * with their server references, history snapshots against a live parent, and outbox items
     * against their mirrored columns, sources, envelopes and receipts. Finally it checks that
     * every previousOperationId chain ends without gaps or loops.
     */
    static void validateBackup(SQLiteDatabase db) {
        try (Cursor cursor = db.rawQuery("SELECT id,site,kind,revision,body,server_ref FROM attendance_records", null)) {
            while (cursor.moveToNext()) {
                JSONObject row = row(cursor);
                validate(row.optString("kind"), row.optJSONObject("body"), false);
                need(row.optInt("revision") >= 1 && row.optString("id").equals(row.optJSONObject("body").optString("id"))
                                && row.optString("site").equals(row.optJSONObject("body").optString("site")), "Identitas cadangan absensi berbeda.");
                if (row.optJSONObject("serverRef") != null)
                    validateReference(row.optJSONObject("serverRef"), row.optString("site"), row.optString("id"));
            }
        }
        // Each snapshot must carry its key's id and revision and belong to an existing record of
        // the same site and kind whose current revision is higher.
        try (Cursor cursor = db.rawQuery("SELECT id,revision,snapshot FROM attendance_history", null)) {
            while (cursor.moveToNext()) {
                JSONObject snapshot = parse(cursor.getString(2));
                need(snapshot.optString("id").equals(cursor.getString(0)) && snapshot.optInt("revision") == cursor.getInt(1), "Identitas riwayat absensi berbeda.");
                validate(snapshot.optString("kind"), snapshot.optJSONObject("body"), false);
                try (Cursor source = db.rawQuery("SELECT site,kind,revision FROM attendance_records WHERE id=?", new String[]{cursor.getString(0)})) {
                    need(source.moveToFirst() && source.getString(0).equals(snapshot.optString("site"))
                            && source.getString(1).equals(snapshot.optString("kind"))
                            && source.getInt(2) > snapshot.optInt("revision"), "Riwayat absensi tidak memiliki induk yang sesuai.");
                }
            }
        }
        HashMap<String, String> queues = new HashMap<>();
        // Mirrored columns must equal the item JSON field by field, so a changed column or data
        // blob fails here.
        try (Cursor cursor = db.rawQuery("SELECT id,site,source_id,source_revision,revision,data,state,kind,worker_name,message,origin,project_id FROM attendance_outbox", null)) {
            while (cursor.moveToNext()) {
                JSONObject item = parse(cursor.getString(5)), body = item.optJSONObject("sourceBody");
                need(cursor.getString(0).equals(item.optString("id")) && item.optString("id").matches(UUID_RX)
                                && cursor.getString(1).equals(item.optString("site"))
                                && cursor.getString(2).equals(item.optString("sourceId"))
                                && cursor.getInt(3) == item.optInt("sourceVersion")
                                && cursor.getInt(4) == item.optInt("revision")
                                && cursor.getString(6).equals(item.optString("state"))
                                && cursor.getString(7).equals(item.optString("kind"))
                                && cursor.getString(8).equals(body == null ? "" : body.optString("workerName"))
                                && cursor.getString(9).equals(item.optString("message"))
                                && cursor.getString(10).equals(item.optString("origin"))
                                && cursor.getString(11).equals(item.optString("projectId")),
                        "Antrean/metadata cadangan absensi berbeda.");
                need(Set.of("shift", "entry", "decision").contains(item.optString("kind"))
                                && item.optInt("sourceVersion") >= 1
                                && item.optInt("revision") >= 1
                                && Set.of("queued_local", "sending", "received", "auth_required",
                                "conflict", "invalid", "failed").contains(item.optString("state")),
                        "Jenis/status antrean cadangan absensi belum sah.");
                // Decision items carry an entry body, so anything but shift is validated as an
                // entry.
                String kind = item.optString("kind").equals("shift") ? "shift" : "entry";
                validate(kind, body, false);
                need(body.optString("id").equals(item.optString("sourceId"))
                                && body.optString("site").equals(item.optString("site")),
                        "Sumber antrean absensi berbeda.");
                // Remote decisions have no local record; they need a closed body, an origin, a
                // project and an extra whose expectedRevision is at least 1 and whose
                // expectedContentHash is 'sha256:' plus 64 lowercase hex digits.
                if (item.optBoolean("remote")) {
                    JSONObject extra = item.optJSONObject("extra");
                    need(item.optString("kind").equals("decision")
                                    && !body.isNull("clockOutAt") && !item.optString("origin").isBlank()
                                    && !item.optString("projectId").isBlank() && extra != null
                                    && integer(extra.opt("expectedRevision"), 1, Integer.MAX_VALUE)
                                    && extra.optString("expectedContentHash").matches("sha256:[a-f0-9]{64}"),
                            "Acuan rencana keputusan jarak jauh tidak lengkap.");
                } else try (Cursor source = db.rawQuery("SELECT revision,body FROM attendance_records "
                                    + "WHERE id=? AND site=? AND kind=?",
                            new String[]{item.optString("sourceId"), item.optString("site"), kind})) {
                    need(source.moveToFirst(), "Antrean tidak memiliki sumber lokal.");
                    // Local items must match the body at their sourceVersion: the current record
                    // when its revision equals it, otherwise the history snapshot archived at that
                    // revision.
                    JSONObject source2 = source.getInt(0) == item.optInt("sourceVersion")
                            ? parse(source.getString(1)) : null;
                    if (source2 == null) try (Cursor history = db.rawQuery("SELECT snapshot FROM attendance_history WHERE id=? AND revision=?",
                            new String[]{item.optString("sourceId"), String.valueOf(item.optInt("sourceVersion"))})) {
                        if (history.moveToFirst())
                            source2 = parse(history.getString(0)).optJSONObject("body");
                    }
                    need(source2 != null && NativeJson.canonical(source2)
                            .equals(NativeJson.canonical(body)), "Snapshot antrean berbeda dari sumber/riwayat lokal.");
                }
                // A predecessor is empty or a UUID other than the item's own id; links are
                // collected for the chain check at the end.
                String predecessor = item.optString("previousOperationId");
                need(predecessor.isEmpty() || predecessor.matches(UUID_RX)
                                && !predecessor.equals(item.optString("id")),
                        "Acuan antrean sebelumnya tidak sah.");
                queues.put(item.optString("id"), predecessor);
                JSONObject envelope = item.optJSONObject("envelope");
                if (envelope != null) {
                    // An envelope must name this item as its operation, match project and QA flag,
                    // use schema 1, fit in 1,536,000 UTF-8 bytes and hold an integer
                    // expectedRevision of at least 0, or at least 1 for decisions.
                    need(envelope.optString("operationId").equals(item.optString("id"))
                                    && envelope.optString("projectId").equals(item.optString("projectId"))
                                    && envelope.optInt("schema") == 1
                                    && envelope.optBoolean("isQA") == item.optBoolean("isQA")
                                    && integer(envelope.opt("expectedRevision"),
                                    item.optString("kind").equals("decision") ? 1 : 0, Integer.MAX_VALUE)
                                    && envelope.toString().getBytes(StandardCharsets.UTF_8).length <= 1_536_000,
                            "Envelope antrean absensi berubah.");
                    if (!item.optString("kind").equals("decision"))
                        need(envelope.optInt("sourceVersion") == item.optInt("sourceVersion")
                                        && envelope.optJSONObject("record") != null
                                        && envelope.optJSONObject("record").optString("id")
                                        .equals(item.optString("sourceId"))
                                        && envelope.optJSONObject("record").optString("site")
                                        .equals(item.optString("site")),
                                "Sumber envelope absensi berbeda.");
                    NativeAttendanceSync.validateFrozenSource(item);
                    // Local decisions must agree with the receipt found along their chain: the
                    // same sourceVersion, and expected revision and content hash equal to that
                    // receipt's.
                    if (item.optString("kind").equals("decision") && !item.optBoolean("remote")) {
                        JSONObject receipt = previousReceipt(db, item, false);
                        need(receipt != null
                                        && receipt.optInt("sourceVersion")
                                        == item.optInt("sourceVersion")
                                        && receipt.optInt("revision")
                                        == envelope.optInt("expectedRevision")
                                        && receipt.optString("contentHash")
                                        .equals(envelope.optString("expectedContentHash")),
                                "Keputusan beku berbeda dari bukti versi sumbernya.");
                    }
                    if (item.has("receipt"))
                        NativeAttendanceSync.receipt(item, item.optJSONObject("receipt"), envelope);
                } else {
                    // Without an envelope an item can neither hold a receipt nor be in state
                    // received.
                    need(!item.has("receipt") && !item.optString("state").equals("received"),
                            "Bukti absensi tidak mempunyai envelope asli.");
                }
            }
        }
        // Follows the chain from every item; a link to an id not in the table, or a revisit within
        // one walk, fails. Example: A → B → '' passes, A → B → A fails as a loop, and A → X with X
        // absent fails.
        for (String key : queues.keySet()) {
            HashSet<String> path = new HashSet<>();
            String at = key;
            while (!at.isEmpty()) {
                need(queues.containsKey(at) && path.add(at),
                        "Rantai antrean cadangan absensi hilang atau berputar.");
                at = queues.get(at);
            }
        }
    }
}
