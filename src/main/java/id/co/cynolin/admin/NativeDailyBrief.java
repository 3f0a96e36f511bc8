/*
 * Handles the daily context note for one site and date, stored as a record of kind "note" whose
 * body holds a dailyBrief object. validate turns caller input into a normalised brief. find
 * locates the single brief for a site and date. save checks its inputs, builds readable notes
 * text, and then, inside one transaction, calls find, checks the expected revision and writes. It
 * writes through store.save for new or unsaved records and through store.correct, which needs a
 * reason, for records already saved. identity derives the record id from site and date, so each
 * site and day maps to one id.
 */
package id.co.cynolin.admin;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeDailyBrief {
    /**
     * This order sets the order of sections in the notes text built by save.
     */
    static final List<String> FIELDS = List.of("weather", "briefing", "hse",
            "nextPlan", "notes");

    private NativeDailyBrief() { }

    /**
     * Null-safe check: a missing schema reads as 0 through optInt, so a brief without schema 1 is
     * not recognised.
     */
    static boolean isBrief(JSONObject record) {
        JSONObject body = record == null ? null : record.optJSONObject("body");
        JSONObject brief = body == null ? null : body.optJSONObject("dailyBrief");
        return record != null && record.optString("kind").equals("note")
                && brief != null && brief.optInt("schema") == 1;
    }

    /**
     * A saved brief counts as a local supplement only when its id is the
     * deterministic site/date identity, its title matches the date, it names
     * a recorder and its brief content validates.
     */
    static boolean localSupplement(JSONObject record) {
        if (!isBrief(record) || !record.optString("status").equals("saved")) return false;
        JSONObject body = record.optJSONObject("body");
        String date = body.optString("date");
        // A record stored under any id other than identity(site, date), for example one moved to
        // another site, is not a supplement.
        if (!NativeRules.validDate(date)
                || !record.optString("id").equals(identity(
                        record.optString("site"), date))) return false;
        if (!body.optString("title").equals("Konteks harian · " + date)
                || body.optString("person").isBlank()) return false;
        // Validation errors are swallowed so that an invalid brief simply yields false.
        try {
            validate(body.optJSONObject("dailyBrief"));
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * An unknown field name is returned as its own label.
     */
    static String label(String field) {
        return switch (field) {
            case "weather" -> "Cuaca dan dampaknya";
            case "briefing" -> "Briefing / arahan kerja";
            case "hse" -> "K3 / HSE dan kejadian lapangan";
            case "nextPlan" -> "Rencana kerja besok";
            case "notes" -> "Catatan tambahan";
            default -> field;
        };
    }

    /**
     * Holds schema 1 and every field as an empty string; validate starts its result from this.
     */
    static JSONObject empty() {
        JSONObject brief = NativeSupply.obj("schema", 1);
        for (String field : FIELDS) NativeJson.put(brief, field, "");
        return brief;
    }

    static JSONObject validate(JSONObject candidate) {
        if (candidate == null || candidate.optInt("schema") != 1)
            throw new IllegalArgumentException("Versi konteks harian belum dikenali.");
        // Only the five fields plus schema are allowed; any other key is rejected before field
        // checks run.
        Set<String> allowed = new HashSet<>(FIELDS);
        allowed.add("schema");
        for (Iterator<String> it = candidate.keys(); it.hasNext();) {
            if (!allowed.contains(it.next()))
                throw new IllegalArgumentException("Kolom konteks harian belum dikenali.");
        }
        JSONObject result = empty();
        boolean any = false;
        for (String field : FIELDS) {
            Object raw = candidate.opt(field);
            // A missing field reads as null here and fails, so all five fields must be present as
            // strings, even if empty.
            if (!(raw instanceof String))
                throw new IllegalArgumentException("Isian " + label(field) + " harus berupa teks.");
            String value = ((String) raw).trim();
            // Limits are checked after trimming: 200 characters for weather, 600 for briefing and
            // 900 for the rest.
            int budget = field.equals("weather") ? 200 : field.equals("briefing") ? 600 : 900;
            // Tab, line feed and carriage return are left out of the rejected ranges, so
            // multi-line text stays allowed.
            if (value.length() > budget || value.matches("(?s).*[\\x00-\\x08\\x0b\\x0c\\x0e-\\x1f\\x7f].*"))
                throw new IllegalArgumentException(label(field)
                        + " maksimal " + budget + " karakter tanpa karakter kontrol.");
            NativeJson.put(result, field, value);
            any |= !value.isBlank();
        }
        // For example, weather "  rain  " with every other field "" passes with weather "rain";
        // all five blank fails here.
        if (!any)
            throw new IllegalArgumentException("Isi sedikitnya satu keadaan atau rencana yang benar-benar diketahui.");
        return result;
    }

    static JSONObject find(NativeStore store, String site, String date) {
        SQLiteDatabase db = store.getReadableDatabase();
        // Scans every note for the site in id order and keeps the briefs whose body date matches.
        // Two different ids for the same site and date throw rather than pick one, while the same
        // id seen twice is accepted. It returns a copy of the match, or null if none is found.
        return NativeLargeText.snapshot(db, () -> {
            try (Cursor cursor = db.rawQuery("SELECT id FROM records WHERE site=? AND kind='note' ORDER BY id", new String[]{site})) {
                JSONObject match = null;
                while (cursor.moveToNext()) {
                    JSONObject record = store.get(cursor.getString(0));
                    if (!isBrief(record)) continue;
                    if (!record.optJSONObject("body").optString("date").equals(date)) continue;
                    if (match != null && !match.optString("id").equals(record.optString("id")))
                        throw new IllegalStateException("Ada dua konteks harian untuk site/tanggal ini. Periksa sumbernya; keduanya tetap disimpan.");
                    match = record;
                }
                return match == null ? null : NativeJson.copy(match);
            }
        });
    }

    /**
     * Produces a name-based UUID from a fixed prefix, site and date in UTF-8, so the same site and
     * date always give the same id.
     */
    static String identity(String site, String date) {
        return UUID.nameUUIDFromBytes(("delta-daily-brief-v1|" + site + "|" + date)
                .getBytes(StandardCharsets.UTF_8)).toString();
    }

    static JSONObject save(NativeStore store, String site, String date,
            String department, String person, String jobDesk, int expectedRevision,
            JSONObject brief, String reason) {
        NativeRules.require(site, "Site");
        NativeRules.require(person, "Nama pencatat");
        NativeRules.require(department, "Bidang");
        // Dates are compared to today as strings; year 0000 and future dates are refused.
        if (!NativeRules.validDate(date) || date.startsWith("0000-") || date.compareTo(NativeRules.today()) > 0)
            throw new IllegalArgumentException("Pilih tanggal konteks yang sah dan tidak mendatang.");
        if (!NativeAccountPolicy.JOBS.contains(jobDesk) && !jobDesk.equals("other"))
            throw new IllegalArgumentException("Pilih tugas pencatat yang sah.");
        JSONObject validBrief = validate(brief);
        // For example, weather "rain" and notes "x" produce "Cuaca dan dampaknya:\nrain\n\nCatatan
        // tambahan:\nx"; the 3,900 limit counts labels and separators as well.
        StringBuilder notes = new StringBuilder();
        for (String field : FIELDS) {
            String value = validBrief.optString(field);
            if (!value.isBlank()) {
                if (notes.length() > 0) notes.append("\n\n");
                notes.append(label(field)).append(":\n").append(value);
            }
        }
        if (notes.length() > 3900)
            throw new IllegalArgumentException("Jumlah konteks harian terlalu panjang; ringkas hingga maksimal 3.900 karakter.");
        SQLiteDatabase db = store.getWritableDatabase();
        // The lookup, revision check and write share one transaction; endTransaction in finally
        // rolls back if anything throws before setTransactionSuccessful.
        db.beginTransaction();
        try {
            JSONObject current = find(store, site, date);
            // With no existing record the caller must pass revision 0; a mismatch throws and
            // nothing is written.
            if ((current == null ? 0 : current.optInt("revision")) != expectedRevision)
                throw new IllegalStateException("Konteks harian sudah diperbarui. Buka ulang versi terbaru; isianmu belum ditimpa.");
            String title = "Konteks harian · " + date;
            // The existing body is copied, so keys other than those set here survive. person,
            // jobDesk and photos are written only when the record is first created, so later saves
            // keep the original recorder.
            JSONObject body = current == null ? new JSONObject() : NativeJson.copy(current.optJSONObject("body"));
            NativeJson.put(body, "date", date);
            NativeJson.put(body, "title", title);
            NativeJson.put(body, "notes", notes.toString());
            NativeJson.put(body, "dailyBrief", validBrief);
            if (current == null) {
                NativeJson.put(body, "person", person.trim());
                NativeJson.put(body, "jobDesk", jobDesk);
                NativeJson.put(body, "photos", new JSONArray());
            }
            String id;
            // A saved record can only change through correct, which needs a reason and no pending
            // working copy. Otherwise save writes under the identity id for a new record, or under
            // the existing id, keeping the existing department.
            if (current != null && current.optString("status").equals("saved")) {
                if (store.workingCopy(current.optString("id")) != null)
                    throw new IllegalStateException("Konteks ini memiliki perubahan sementara. Buka catatan asal dan selesaikan perubahan sementara sebelum mengoreksi.");
                NativeRules.require(reason, "Alasan perubahan");
                id = store.correct(current.optString("id"), expectedRevision, "note",
                        site, current.optString("department"), title, body, reason, 0);
            } else {
                id = store.save(current == null ? identity(site, date) : current.optString("id"),
                        expectedRevision, "note", site,
                        current == null ? department : current.optString("department"),
                        title, body, false);
            }
            // The stored record is read back by id before commit and returned to the caller.
            JSONObject saved = store.get(id);
            db.setTransactionSuccessful();
            return saved;
        } finally {
            db.endTransaction();
        }
    }
}
