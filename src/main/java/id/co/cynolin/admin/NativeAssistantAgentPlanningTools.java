/*
 * Turns an assistant request for a planning progress (physical) or haulage (retase) record into a
 * prepare, review and commit flow. prepare() runs projection() to read plans, units, assignments
 * and earlier progress, build the record body and form fields, and collect blocking messages and a
 * sourceHash over everything read. It stores the result in an envelope written through
 * NativeAccountSecure. review() and commit() accept only a prepared object that matches that
 * stored copy, so prepare must come first. All three hold the same per-site lease object. The
 * envelope state moves from "prepared" to "committing" to "committed", and commit looks for an
 * existing saved row first, so a retry never writes twice.
 */
package id.co.cynolin.admin;

import android.database.sqlite.SQLiteDatabase;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Review-gated assistant tools that prepare, review and commit planning progress and haulage (retase) records. */
final class NativeAssistantAgentPlanningTools {
    /**
     * MAX_ROWS bounds every source list read. MAX_CHOICES bounds what is offered for choosing.
     */
    private static final String FAMILY = "planwork"; private static final int MAX_ROWS = 2000;
    /**
     * MAX_BYTES caps the UTF-8 size of a prepared step at 256 KiB.
     */
    private static final int MAX_CHOICES = 200; private static final int MAX_BYTES = 262144;
    /**
     * MARKER is the body key holding operationId, tool and argsHash that existing() uses to find
     * the saved row.
     */
    private static final String MARKER = "assistantPlanningOperation80";
    /**
     * Static members only; the class is never instantiated.
     */
    private NativeAssistantAgentPlanningTools() {}
    /**
     * Only these two tool names are accepted. Every other entry point checks a tool through this
     * method or through kind(), which throws for anything else.
     */
    static boolean supported(String tool) { return Set.of("planning.progress", "planning.retase").contains(tool); }
    /**
     * Builds a JSONObject from alternating key and value arguments, as every call here passes
     * them, for example o("id", "saved", "label", "Simpan catatan").
     */
    private static JSONObject o(Object... pairs) { return NativeSupply.obj(pairs); }
    /**
     * All writes into JSON objects in this class go through NativeJson.put rather than
     * JSONObject.put directly.
     */
    private static void p(JSONObject target, String key, Object value) { NativeJson.put(target, key, value); }
    /**
     * Throws IllegalStateException with a user-facing message. projection() catches these around
     * date, STA and quantity parsing and turns them into blocking entries. Elsewhere they abort
     * the whole call.
     */
    private static void need(boolean condition, String message) { if (!condition) throw new IllegalStateException(message); }
    /**
     * Unsupported tools throw here, so route() and existing() never receive an unknown kind.
     */
    private static String kind(String tool) { need(supported(tool), "Alat pekerjaan ini belum tersedia."); return tool.equals("planning.progress") ? "physical" : "retase"; }
    /**
     * Gives "planning:new:physical" or "planning:new:retase". prepare, review and commit each pass
     * it to requireRoute before doing any work.
     */
    private static String route(String tool) { return "planning:new:" + kind(tool); }
    /**
     * A null list fails the same check as an oversized one. A list of exactly 2000 rows passes,
     * and 2001 throws.
     */
    private static JSONArray bound(JSONArray records) { need(records != null && records.length() <= MAX_ROWS, "Sumber terlalu banyak untuk diperiksa sekaligus. Gunakan formulir asli."); return records; }
    /**
     * An absent key yields "" from optString, so optional text fields such as note and measurement
     * come back as an empty string rather than failing.
     */
    private static String text(JSONObject input, String key, int limit) {
        // An explicit JSON null fails this type check, although empty() treats it as blank. The
        // length limit applies after trimming, and control characters other than newline and tab
        // are rejected.
        Object raw = input.opt(key); need(raw == null || raw instanceof String, "Isi " + key + " dengan teks."); String value = input.optString(key).trim();
        // The (?s) flag lets "." span line breaks, so a forbidden character anywhere in a
        // multi-line note is found. A carriage return is a control character outside the allowed
        // pair, so "a\r\nb" is rejected while "a\nb" passes.
        need(value.length() <= limit && !value.matches("(?s).*[\\p{Cntrl}&&[^\\n\\t]].*"), "Isian " + key + " terlalu panjang atau tidak sah."); return value;
    }
    /**
     * A number is never empty, and neither is zero.
     */
    private static boolean empty(JSONObject input, String key) { Object raw = input.opt(key); return raw == null || raw == JSONObject.NULL || raw instanceof String text && text.isBlank(); }
    /**
     * A JSON null fails the type check below and throws, so every caller first tests empty()
     * before reading a quantity.
     */
    private static BigDecimal quantity(JSONObject input, String key) {
        // Booleans, arrays and nested objects are rejected here before any pattern is tried.
        Object raw = input.opt(key); need(raw instanceof String || raw instanceof Number, "Isi angka " + key + " yang sebenarnya.");
        // Up to 12 integer digits without leading zeros, an optional "." or "," and 1–6 decimals.
        // "12,5" passes, while "0012", "-1" and "1,000.5" fail. A Number is checked by its string
        // form, so 1.0E12 fails.
        String value = String.valueOf(raw).trim(); need(value.matches("(?:0|[1-9][0-9]{0,11})(?:[.,][0-9]{1,6})?"), "Angka " + key + " harus nol atau lebih, maksimal enam desimal, tanpa pemisah ribuan."); return NativeRules.quantity(value);
    }
    /**
     * toPlainString prevents exponent form after stripping. 100 would strip to 1E+2 but prints as
     * "100", and 12.500 prints as "12.5".
     */
    private static String decimalText(BigDecimal value) { return value.stripTrailingZeros().toPlainString(); }
    /**
     * Rounds half-up to two decimals and drops trailing zeros: 1234.567 gives "1234.57" and 100.0
     * gives "100".
     */
    private static String doubleText(double value) { return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString(); }
    /**
     * Text of 240 characters or fewer is returned unchanged. Longer text keeps its first 240
     * characters and gains a notice. It is used for the note and the measurement in the summary.
     */
    private static String preview(String text) { return text.length() > 240 ? text.substring(0, 240) + "… (rincian lengkap tetap pada kolom isian)" : text; }
    /**
     * The "not in the future" check compares strings, so both dates must share one fixed-width
     * form.
     */
    private static String day(JSONObject input) { String value = text(input, "date", 10); need(NativeRules.validDate(value) && !value.startsWith("0000-") && value.compareTo(NativeRules.today()) <= 0, "Tanggal pekerjaan harus sah dan tidak mendatang."); return value; }
    /**
     * Validates the raw input's shape and normalizes only saveMode and planVersion. Content rules
     * for dates, numbers and text are left to projection(), so most bad values show up as blocking
     * messages rather than exceptions.
     */
    private static JSONObject args(String tool, JSONObject input) {
        // Null input throws before copying. Defaults and conversions below are written to the copy
        // out, and input itself is never written to here.
        need(input != null, "Rincian pekerjaan belum tersedia."); JSONObject out = NativeJson.copy(input); Set<String> keys = tool.equals("planning.progress")
                ? Set.of("planId", "planVersion", "date", "fromM", "toM", "note", "photos", "geoFix", "saveMode")
                : Set.of("planId", "planVersion", "date", "unitId", "rit", "material", "quantity", "unit", "measurement", "sourceAssignmentId", "note", "photos", "saveMode");
        // Keys outside the tool's list are rejected, so site, recorder, quarry and zone can only
        // come from the host and stored sources. geoFix is accepted only for progress.
        for (Iterator<String> i = out.keys(); i.hasNext();) need(keys.contains(i.next()), "Ada isian yang tidak dikenali. Lokasi, pencatat, quarry, dan zona tidak dapat diganti lewat teks.");
        // A missing saveMode becomes "saved". Any value other than "saved" or "draft", such as
        // "submit", throws.
        if (!out.has("saveMode")) p(out, "saveMode", "saved"); need(Set.of("saved", "draft").contains(out.optString("saveMode")), "Pilih Simpan catatan atau Simpan draf.");
        // A version becomes an int only if it is 1–999999999, which always fits. 2.0 fails because
        // its text is "2.0".
        if (!empty(out, "planVersion")) { String value = String.valueOf(out.opt("planVersion")); need(value.matches("[1-9][0-9]{0,8}"), "Pilih nomor versi rencana yang sah."); p(out, "planVersion", Integer.parseInt(value)); }
        // The returned object is what prepare stores as args and what commit later fingerprints
        // and feeds back into projection().
        return out;
    }
    /**
     * The value is copied only when the key is present in input. A key that is present but null or
     * blank is still reported by missing() when the field is required.
     */
    private static JSONObject field(String key, String label, String type, boolean required, JSONObject input) { JSONObject field = o("key", key, "label", label, "type", type, "required", required); if (input.has(key)) p(field, "value", input.opt(key)); return field; }
    /**
     * Choices are attached only when a list is given. Plain date, number and text fields carry
     * none.
     */
    private static void add(JSONArray fields, JSONObject field, JSONArray choices) { if (choices != null) p(field, "choices", choices); fields.put(field); }
    /**
     * A required field counts as missing when it is absent, JSON null or blank.
     */
    private static JSONArray missing(JSONArray fields) { JSONArray out = new JSONArray(); for (int i = 0; i < fields.length(); i++) { JSONObject field = fields.optJSONObject(i); if (field.optBoolean("required") && empty(field, "value")) out.put(field.optString("key")); } return out; }
    /**
     * Used to keep conflicting or draft rows out of unit choices and to require that matching
     * earlier progress rows carry no conflict flag, on either the row or its body.
     */
    private static boolean safeRow(JSONObject row) { return row != null && row.optString("status").equals("saved") && !row.optBoolean("_conflict") && !row.optJSONObject("body").optBoolean("_conflict"); }
    /**
     * Plans pass both bounds: at most 2000 rows read, and at most 200 offered.
     */
    private static JSONArray plans(NativeFeatureHost host) { JSONArray all = bound(NativePlanning.planChoices(host.store(), host.site())); need(all.length() <= MAX_CHOICES, "Banyak versi rencana tersedia. Pilih melalui formulir asli."); return all; }
    /**
     * This fills planId and planVersion into the caller's object when only one choice fits. That
     * is why prepare keeps the pre-selection copy. A missing version reads as 0 in the match
     * below.
     */
    private static JSONObject selectPlan(NativeFeatureHost host, JSONObject input, JSONArray choices) {
        // Each entry in choices is one plan version, so auto-selection happens here only when the
        // site has exactly one plan version in total. With a single plan in two versions, nothing
        // is filled at this step.
        if (empty(input, "planId") && choices.length() == 1) { JSONObject plan = choices.optJSONObject(0).optJSONObject("plan"); p(input, "planId", plan.optString("id")); if (empty(input, "planVersion")) p(input, "planVersion", plan.optInt("version")); }
        // Collects every version of the requested plan id. With no planId this compares against
        // "", so a plan whose id reads as "" would also be collected.
        String id = input.optString("planId"); List<JSONObject> rows = new ArrayList<>(); for (int i = 0; i < choices.length(); i++) { JSONObject row = choices.optJSONObject(i); if (id.equals(row.optJSONObject("plan").optString("id"))) rows.add(row); }
        // A plan id with exactly one stored version gets that version filled in. With several
        // versions, planVersion stays empty and is later reported as a missing required field.
        if (!id.isBlank() && empty(input, "planVersion") && rows.size() == 1) p(input, "planVersion", rows.get(0).optJSONObject("plan").optInt("version"));
        // Two choices with the same id and version are treated as corrupt rather than picking one.
        // Null means nothing matched.
        JSONObject selected = null; for (JSONObject row : rows) if (row.optJSONObject("plan").optInt("version") == input.optInt("planVersion")) { need(selected == null, "Acuan rencana ganda. Periksa daftar asli."); selected = row; }
        // Returns the whole choice entry, whose "plan" member is the plan itself. The caller needs
        // both, because NativePlanning.selectPlan takes the entry.
        return selected;
    }
    /**
     * Returns the saved progress rows that count toward this plan's coverage up to the given date.
     * Their ranges feed the coverage figures, and the rows enter referenceView and thus
     * sourceHash.
     */
    private static JSONArray physical(NativeFeatureHost host, JSONObject plan, String date) {
        // Reading more than 2000 progress rows for the site throws rather than computing coverage
        // from a partial list.
        JSONArray out = new JSONArray(); JSONArray rows = bound(NativePlanning.list(host.store(), host.site(), "physical"));
        // Drafts are skipped, but a matching saved row with a conflict flag aborts the whole
        // preparation.
        for (int i = 0; i < rows.length(); i++) { JSONObject row = rows.optJSONObject(i); JSONObject body = row.optJSONObject("body"); if (body.optString("planId").equals(plan.optString("id")) && body.optInt("planVersion") == plan.optInt("version") && body.optString("roadId").equals(plan.optString("roadId")) && body.optString("workType").equals(plan.optString("workType")) && body.optString("date").compareTo(date) <= 0 && row.optString("status").equals("saved")) { need(safeRow(row), "Catatan progres sumber masih memiliki perbedaan data. Periksa melalui formulir asli."); out.put(row); } }
        // Rows with a later date, another plan version, road or work type, or draft status are
        // left out.
        return out;
    }
    /**
     * Collects each row body's fromM and toM as a pair for NativePlanning.unionLength. A missing
     * value reads as NaN through optDouble, which is why physical() keeps only saved rows.
     */
    private static double coverage(JSONArray rows) { List<double[]> ranges = new ArrayList<>(); for (int i = 0; i < rows.length(); i++) { JSONObject body = rows.optJSONObject(i).optJSONObject("body"); ranges.add(new double[] { body.optDouble("fromM"), body.optDouble("toM") }); } return NativePlanning.unionLength(ranges); }
    /**
     * Builds everything the review shows and everything commit compares. It runs in prepare and
     * again in commit on the stored args, so identical stored data must give an identical body and
     * sourceHash. It may fill planId and planVersion into arguments through selectPlan().
     */
    private static JSONObject projection(NativeFeatureHost host, String tool, JSONObject arguments) throws Exception {
        // In draft mode, the STA, rit and material fields become optional, and the summary omits
        // the coverage percentage.
        boolean draft = arguments.optString("saveMode").equals("draft"), progress = tool.equals("planning.progress"); JSONArray fields = new JSONArray(), blocking = new JSONArray(), warnings = new JSONArray();
        // plans() throws when more than 200 plan versions exist. selected is null when no plan is
        // chosen or the chosen id and version match nothing.
        JSONArray choices = plans(host); JSONObject selected = selectPlan(host, arguments, choices); JSONObject plan = selected == null ? null : selected.optJSONObject("plan");
        // Plan choices are de-duplicated by id. Versions are listed only for the plan currently
        // chosen.
        JSONArray planChoices = new JSONArray(), versionChoices = new JSONArray(); Set<String> ids = new HashSet<>(); for (int i = 0; i < choices.length(); i++) { JSONObject selection = choices.optJSONObject(i); JSONObject item = selection.optJSONObject("plan"); if (ids.add(item.optString("id"))) planChoices.put(o("id", item.optString("id"), "label", item.optString("routeLabel", item.optJSONObject("routeGeometry") == null ? "Rencana" : item.optJSONObject("routeGeometry").optString("label")) + " · " + item.optString("workType"))); if (arguments.optString("planId").equals(item.optString("id"))) versionChoices.put(o("id", item.optInt("version"), "label", "Versi " + item.optInt("version"))); }
        // The field order here is the order shown in review: plan, version, date, save mode, note,
        // then the tool's own fields.
        add(fields, field("planId", "Rencana pekerjaan", "choice", true, arguments), planChoices); add(fields, field("planVersion", "Versi rencana", "integer", true, arguments), versionChoices); fields.put(field("date", "Tanggal pekerjaan", "date", true, arguments));
        // The save-mode choices match the two values args() accepts, so a review can never offer a
        // mode that args() would reject.
        add(fields, field("saveMode", "Cara menyimpan", "choice", true, arguments), new JSONArray().put(o("id", "saved", "label", "Simpan catatan")).put(o("id", "draft", "label", "Simpan draf"))); fields.put(field("note", "Catatan (opsional)", "multiline", false, arguments));
        // If a plan id is given without a version and several versions exist, nothing blocks here.
        // The required version is reported as missing instead.
        if (choices.length() == 0) blocking.put("Belum ada acuan rencana tersimpan atau diterima pada lokasi ini. Buat atau ambil rencana terlebih dahulu."); else if (!empty(arguments, "planId") && !empty(arguments, "planVersion") && selected == null) blocking.put("Rencana atau versinya tidak tersedia pada lokasi ini.");
        // Recorder identity comes from the host, never from args.
        JSONObject body = o("person", host.person(), "jobDesk", host.jobDesk(), "department", host.department(), "photos", new JSONArray(), "note", text(arguments, "note", 4000));
        // Everything read as a source goes into referenceView, whose fingerprint becomes
        // sourceHash. A stored plan that changes after prepare therefore changes the hash through
        // currentOwnedPlan and blocks commit. The reference resolved from the body must equal the
        // chosen plan exactly, or the call throws.
        JSONObject referenceView = o("planChoices", choices); if (plan != null) { NativePlanning.selectPlan(host.store(), host.site(), body, selected); JSONObject reference = NativePlanning.referencePlan(host.store(), host.site(), body, null); need(reference != null && NativeJson.canonical(reference).equals(NativeJson.canonical(plan)), "Isi acuan rencana berubah."); p(body, "planSnapshot", NativeJson.copy(plan)); p(body, "planFingerprint", NativeJson.fingerprint(plan)); p(body, "roadId", plan.optString("roadId")); p(body, "workType", plan.optString("workType")); p(referenceView, "currentOwnedPlan", NativePlanning.get(host.store(), host.site(), plan.optString("id"))); }
        // Date errors become blocking messages so the review can still be shown. Invalid note,
        // material, unit or measurement text throws instead.
        if (!empty(arguments, "date")) try { p(body, "date", day(arguments)); } catch (Exception e) { blocking.put(e.getMessage()); }
        // More than two photos, or a non-array, throws. Photos that fail validation block the
        // commit but stay in the body for review.
        if (arguments.has("photos")) { need(arguments.opt("photos") instanceof JSONArray j && j.length() <= 2, "Gunakan maksimal dua foto dokumentasi asli."); JSONArray photos = NativeSupply.array(arguments.optJSONArray("photos")); if (photos.length() > 0 && !NativeEvidence.validPhotos(photos, host.site())) blocking.put("Foto asli tidak tersedia, berbeda lokasi, atau berubah. Ambil melalui kamera/galeri APK."); p(body, "photos", photos); }
        // The location is copied only after NativeLocationCapture.valid accepts it. Anything else
        // throws rather than blocking, because it cannot come from a valid device capture.
        if (arguments.has("geoFix")) { need(progress && arguments.opt("geoFix") instanceof JSONObject j && NativeLocationCapture.valid(j), "Lokasi perangkat harus berasal dari pengambilan lokasi APK yang sah."); p(body, "geoFix", NativeJson.copy(arguments.optJSONObject("geoFix"))); }
        // Holds the chosen unit row for retase and is used by the summary. It stays null for
        // progress.
        JSONObject unit = null;
        // Drafts may omit both STA values, and only the saved mode requires them.
        if (progress) { fields.put(field("fromM", "STA awal hasil pekerjaan (meter)", "number", !draft, arguments)); fields.put(field("toM", "STA akhir hasil pekerjaan (meter)", "number", !draft, arguments));
            // Each STA value passes through quantity() and is stored as a double. A malformed
            // value becomes a blocking message and is left out of the body, which also skips the
            // range checks below.
            for (String key : List.of("fromM", "toM")) if (!empty(arguments, key)) try { p(body, key, quantity(arguments, key).doubleValue()); } catch (Exception e) { blocking.put(e.getMessage()); }
            // The end must exceed the start. The plan area is checked with a 1e-7 m tolerance for
            // double rounding.
            if (body.has("fromM") && body.has("toM")) { BigDecimal from = new BigDecimal(body.optString("fromM")), to = new BigDecimal(body.optString("toM")); if (to.compareTo(from) <= 0) blocking.put("STA akhir harus lebih besar dari STA awal."); else if (plan != null && (from.doubleValue() < plan.optDouble("startM") - 1e-7 || to.doubleValue() > plan.optDouble("endM") + 1e-7)) blocking.put("Rentang hasil harus berada di dalam area rencana " + doubleText(plan.optDouble("startM")) + "–" + doubleText(plan.optDouble("endM")) + " meter."); }
        } else {
            // Only conflict-free units of this site are offered, and a unitId is matched only
            // among them.
            JSONArray units = bound(NativeWork.unitChoices(host.store(), host.site(), body)); JSONArray unitOptions = new JSONArray(); need(units.length() <= MAX_CHOICES, "Daftar unit terlalu besar. Gunakan pemilih unit asli."); for (int i = 0; i < units.length(); i++) { JSONObject row = units.optJSONObject(i); if (!safeRow(row) || !host.site().equals(row.optString("site"))) continue; unitOptions.put(o("id", row.optString("id"), "label", row.optJSONObject("body").optString("code") + " · " + row.optJSONObject("body").optString("type"))); if (arguments.optString("unitId").equals(row.optString("id"))) unit = row; }
            // The unit-of-measure field becomes required only when a quantity was given, so
            // entering a quantity without a unit shows up in missing.
            add(fields, field("unitId", "Unit pengangkut", "choice", true, arguments), unitOptions); fields.put(field("rit", "Jumlah rit (perjalanan utuh)", "integer", !draft, arguments)); fields.put(field("material", "Material yang diangkut", "text", !draft, arguments)); fields.put(field("quantity", "Jumlah material terukur (opsional)", "number", false, arguments)); add(fields, field("unit", "Satuan material terukur", "choice", !empty(arguments, "quantity"), arguments), new JSONArray().put(o("id", "m³", "label", "m³")).put(o("id", "ton", "label", "ton")).put(o("id", "kg", "label", "kg"))); fields.put(field("measurement", "Dasar ukur atau referensi tiket (opsional)", "text", false, arguments));
            // A unitId that names no offered unit blocks the commit rather than throwing. An
            // accepted unit row is added to referenceView, so a later change to that unit row
            // alters sourceHash and stops commit.
            if (!empty(arguments, "unitId")) { if (unit == null) blocking.put("Unit tidak tersedia, berbeda lokasi, dihapus, atau masih berkonflik."); else { NativeUnitDeletion.requireVisible(host.store(), host.site(), unit.optString("id")); p(body, "unitId", unit.optString("id")); NativeWork.selectUnit(host.store(), host.site(), body, unit); p(referenceView, "unit", unit); } }
            // Rit stays text and is capped at 9007199254740991 (2^53−1), the largest integer a
            // double holds exactly. A number such as 5.0 fails the pattern.
            if (!empty(arguments, "rit")) { String rit = String.valueOf(arguments.opt("rit")); if (rit.matches("[1-9][0-9]{0,15}") && new BigDecimal(rit).compareTo(new BigDecimal("9007199254740991")) <= 0) p(body, "rit", rit); else blocking.put("Jumlah rit harus bilangan bulat lebih dari nol dalam batas yang sah."); }
            // A quantity must be above zero and is stored stripped, "12.500" becoming "12.5". A
            // unit of measure without a quantity blocks the commit. Measurement is always set,
            // even if empty.
            if (!empty(arguments, "material")) p(body, "material", text(arguments, "material", 180)); if (!empty(arguments, "quantity")) try { BigDecimal q = quantity(arguments, "quantity"); need(q.signum() > 0, "Jumlah material terukur harus lebih dari nol."); p(body, "quantity", decimalText(q)); } catch (Exception e) { blocking.put(e.getMessage()); } String m = text(arguments, "unit", 20); if (!m.isBlank()) { if (!Set.of("m³", "ton", "kg").contains(m)) blocking.put("Satuan material terukur harus m³, ton, atau kg."); else if (empty(arguments, "quantity")) blocking.put("Satuan material hanya diisi bersama jumlah yang benar-benar diukur."); p(body, "unit", m); } p(body, "measurement", text(arguments, "measurement", 4000));
            // A failed assignment lookup is only a warning. The optional field then has no
            // choices, and no substitute is created.
            String assignmentId = text(arguments, "sourceAssignmentId", 160); JSONArray assignments = new JSONArray(), assignmentChoices = new JSONArray(); try { assignments = bound(NativeOperationalSources.listAssigned(host.store(), host.site(), "assignment")); } catch (Exception e) { warnings.put("Acuan penugasan PIC belum tersedia pada perangkat; tidak dibuat penugasan pengganti."); }
            // Only the first 200 assignments become choices. Each label is date, work type and id
            // joined by " · ".
            for (int i = 0; i < assignments.length() && i < MAX_CHOICES; i++) { JSONObject selection = assignments.optJSONObject(i); JSONObject assignment = selection.optJSONObject("record").optJSONObject("body"); assignmentChoices.put(o("id", selection.optString("id"), "label", assignment.optString("date") + " · " + assignment.optString("workType") + " · " + selection.optString("id"))); }
            // All assignments are searched, not just the first 200 shown. The choice must name
            // this unit and match date, plan and version as sent in args.
            JSONObject assignmentField = field("sourceAssignmentId", "Penugasan PIC yang diterima (opsional)", "choice", false, arguments); add(fields, assignmentField, assignmentChoices); if (!assignmentId.isBlank()) { JSONObject match = null; for (int i = 0; i < assignments.length(); i++) if (assignmentId.equals(assignments.optJSONObject(i).optString("id"))) { need(match == null, "Penugasan sumber ganda."); match = NativeOperationalSources.verifyStoredProof(host.store(), host.site(), assignments.optJSONObject(i)); } if (match == null) blocking.put("Penugasan PIC yang sudah diterima tidak tersedia. Gunakan pemilih sumber asli."); else { JSONObject assignment = match.optJSONObject("record").optJSONObject("body"); JSONArray unitIds = assignment.optJSONArray("unitIds"); boolean unitMatches = false; for (int j = 0; unitIds != null && j < unitIds.length(); j++) unitMatches |= arguments.optString("unitId").equals(unitIds.optString(j)); if (!unitMatches || !arguments.optString("date").equals(assignment.optString("date")) || !arguments.optString("planId").equals(assignment.optString("planId")) || arguments.optInt("planVersion") != assignment.optInt("planVersion")) blocking.put("Unit, tanggal, dan versi rencana harus sesuai penugasan PIC yang dipilih."); NativeOperationalSources.select(host.store(), host.site(), body, match); p(body, "sourceAssignmentId", assignmentId); p(referenceView, "assignment", match); } }
        }
        // The zone snapshot goes into the body, so a changed zone alters the body compared at
        // commit.
        JSONArray missingFields = missing(fields); JSONObject derived = new JSONObject(); if (plan != null) { p(derived, "plan", NativePlanningScreen.planLabel(plan)); p(derived, "areaStartM", plan.opt("startM")); p(derived, "areaEndM", plan.opt("endM")); p(derived, "road", plan.optJSONObject("routeGeometry") == null ? "" : plan.optJSONObject("routeGeometry").optString("label")); JSONObject quarry = plan.optJSONObject("quarry"); p(derived, "quarry", quarry == null ? "" : quarry.optString("name")); if (!progress) try { JSONObject zone = NativePlanning.haulZone(plan); p(derived, "zoneIndex", zone.optInt("zoneIndex")); p(derived, "distanceM", zone.opt("distanceM")); p(derived, "distanceBasis", "Garis lurus dari quarry ke tengah area rencana, interval100meter; bukan jarak tempuh jalan."); p(body, "haulZoneSnapshot", zone); } catch (Exception e) { blocking.put(e.getMessage()); } }
        // The summary begins with the save mode, the plan label or a not-chosen notice, and the
        // date. An absent date prints "belum diisi".
        String summary = (draft ? "Simpan sebagai draf. " : "Simpan catatan lokal. ") + (plan == null ? "Rencana belum dipilih." : NativePlanningScreen.planLabel(plan)) + "\nTanggal: " + arguments.optString("date", "belum diisi"); if (plan != null) summary += "\nJalur: " + derived.optString("road") + " · area " + doubleText(plan.optDouble("startM")) + "–" + doubleText(plan.optDouble("endM")) + " m · Quarry: " + derived.optString("quarry");
        // Coverage counts previous saved rows up to this date as a union plus the new range.
        // Example: previous 0–100 and new 50–150 give before 100, after 150 and new unique 50 m.
        // Against lengthM 1000 that is 15%. Previous rows also enter sourceHash, so another
        // progress record saved before commit blocks it.
        if (progress && body.has("fromM") && body.has("toM") && plan != null && blocking.length() == 0) { JSONArray previous = physical(host, plan, body.optString("date")); p(referenceView, "physical", previous); double before = coverage(previous); List<double[]> ranges = new ArrayList<>(); for (int i = 0; i < previous.length(); i++) { JSONObject item = previous.optJSONObject(i).optJSONObject("body"); ranges.add(new double[] { item.optDouble("fromM"), item.optDouble("toM") }); } ranges.add(new double[] { body.optDouble("fromM"), body.optDouble("toM") }); double after = NativePlanning.unionLength(ranges), planned = plan.optDouble("lengthM"); p(derived, "previousCoveredM", previous.length() == 0 ? JSONObject.NULL : before); p(derived, "newCoveredM", Math.max(0, after - before)); p(derived, "coveredAfterM", after); summary += "\nHasil: STA " + body.optString("fromM") + "–" + body.optString("toM") + " m. Rentang baru unik: " + doubleText(Math.max(0, after - before)) + " m."; if (!draft && planned > 0) summary += " Setelah disimpan, cakupan catatan " + doubleText(after) + " dari " + doubleText(planned) + " m (" + doubleText(after / planned * 100.0) + "%)."; }
        // The summary is capped: over 1900 characters it is cut to 1800 plus a notice.
        if (!progress) summary += "\nUnit: " + (unit == null ? "belum dipilih" : unit.optJSONObject("body").optString("code")) + " · Rit: " + body.optString("rit", "belum diisi") + " · Material: " + body.optString("material", "belum diisi"); if (!progress && body.has("quantity")) summary += "\nTerukur: " + body.optString("quantity") + " " + body.optString("unit") + " · Dasar ukur: " + preview(body.optString("measurement")); if (!progress && derived.has("zoneIndex")) summary += "\nZona " + derived.optInt("zoneIndex") + " · jarak lurus acuan " + doubleText(derived.optDouble("distanceM")) + " m. Ini bukan jarak tempuh jalan."; summary += "\nLokasi: " + NativeSites.label(host.store(), host.site()) + " · Pencatat: " + host.person() + " (" + NativeJobDesk.displayLabel(host.jobDesk()) + ").\nDokumentasi: " + body.optJSONArray("photos").length() + " foto asli terlampir."; if (!body.optString("note").isBlank()) summary += "\nCatatan: " + preview(body.optString("note")); if (summary.length() > 1900) summary = summary.substring(0, 1800) + "\nRingkasan dipersingkat; rincian lengkap tetap pada kolom tinjauan."; if (draft) warnings.put("Draf tidak masuk progres, ritase, atau angka laporan sampai dilengkapi dan disimpan melalui formulir asli."); warnings.put(progress ? "Rentang tumpang tindih dihitung sekali. Catatan ini adalah laporan petugas, bukan persetujuan hasil lapangan." : "Jumlah rit tidak diubah otomatis menjadi volume atau tonase, dan tidak otomatis menambah progres fisik."); warnings.put("Belum berarti diterima server; tidak mengunggah atau menyinkronkan data.");
        // The draft and tool flags choose one of four titles. The hash covers only referenceView,
        // meaning plan choices, the current stored plan, the unit, the assignment and earlier
        // progress, and not the body.
        String title = draft ? (progress ? "Draf progres fisik" : "Draf ritase") : (progress ? "Progres fisik" : "Ritase angkutan"); String hash = NativeJson.fingerprint(referenceView);
        // canCommit needs no missing required field and no blocking message. Warnings never block.
        return o("args", arguments, "body", body, "fields", fields, "missing", missingFields, "blocking", blocking, "warnings", warnings, "derived", derived, "summary", summary, "title", title, "sourceHash", hash, "canCommit", missingFields.length() == 0 && blocking.length() == 0);
    }
    /**
     * Entry point for the first step. It returns the prepared object that review and commit must
     * later receive unchanged, and it throws for an unknown tool, an invalid operationId,
     * out-of-scope access or invalid input shape.
     */
    static JSONObject prepare(NativeFeatureHost host, String tool, JSONObject input, String operationId) throws Exception {
        // args() runs before the lock, and its copy is kept before projection mutates arguments.
        // The scope is captured here and checked again inside the lock and after the projection.
        need(supported(tool) && NativeAccountStorage.accountId(operationId), "Alat atau identitas langkah belum sah."); JSONObject arguments = args(tool, input); JSONObject original = NativeJson.copy(arguments); JSONObject scope = NativeAssistantAgentTools.captureScope(host); NativeAssistantAgentTools.requireRoute(host, route(tool), true);
        // Prepare, review and commit for one site run under the same lease object, so they do not
        // interleave.
        synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) {
            // The scope is checked again because it may have changed while waiting for the lease.
            // The storage key combines FAMILY, the scope and operationId, so the same operationId
            // under another scope is a separate step.
            NativeAssistantAgentTools.requireScope(host, scope); String key = NativeAssistantAgentTools.namespace(FAMILY, scope, operationId); JSONObject previous = NativeAccountSecure.read(host.store().context(), key);
            // A reused operationId must belong to the same tool and scope. Once the step has left
            // "prepared", or its row already exists, the earlier preparation is returned
            // unchanged, and only for identical input, either normalized or as first sent. While
            // the step is still "prepared" with no row, it is rebuilt and overwritten, so the
            // input may change.
            if (previous != null) { JSONObject saved = previous.optJSONObject("prepared"); need(saved != null && saved.optString("tool").equals(tool), "Identitas langkah sudah dipakai untuk alat lain."); NativeAssistantAgentTools.requireScope(host, saved.optJSONObject("scope")); boolean sameInput = NativeJson.canonical(saved.optJSONObject("args")).equals(NativeJson.canonical(arguments)) || NativeJson.canonical(saved.optJSONObject("requestedArgs")).equals(NativeJson.canonical(arguments)); if (!previous.optString("state").equals("prepared") || proof(host, saved, previous) != null) { need(sameInput, "Langkah sudah dimulai; periksa hasil yang sama, jangan ganti isiannya."); return NativeJson.copy(saved); } }
            // All projection reads share one transaction. If the caller already holds one, it is
            // joined and never ended here.
            SQLiteDatabase db = host.store().getReadableDatabase(); boolean joined = db.inTransaction(); if (!joined) db.beginTransactionNonExclusive();
            // The marker goes into the body before reviewHash is computed, so the hash also covers
            // the operationId and argsHash that existing() later matches. requestedArgs keeps the
            // input as sent, before selectPlan filled in plan or version.
            JSONObject prepared; try { JSONObject reviewed = projection(host, tool, arguments); prepared = o("schema", 1, "tool", tool, "operationId", operationId, "scope", scope, "requestedArgs", original, "date", arguments.optString("date")); for (String field : List.of("args", "body", "fields", "missing", "blocking", "warnings", "derived", "summary", "title", "sourceHash", "canCommit")) p(prepared, field, reviewed.opt(field)); p(prepared.optJSONObject("body"), MARKER, o("operationId", operationId, "tool", tool, "argsHash", NativeJson.fingerprint(arguments))); p(prepared, "reviewHash", NativeAssistantAgentTools.reviewHash(prepared)); need(prepared.toString().getBytes(StandardCharsets.UTF_8).length <= MAX_BYTES, "Rincian terlalu besar untuk percakapan. Gunakan formulir asli."); NativeAssistantAgentTools.requireScope(host, scope); if (!joined) db.setTransactionSuccessful(); } finally { if (!joined) db.endTransaction(); }
            // The envelope is written after the read transaction has ended, and it replaces any
            // earlier "prepared" envelope under the same key. The caller gets a copy, so changes
            // to it do not reach the stored version.
            NativeAccountSecure.write(host.store().context(), key, o("schema", 1, "state", "prepared", "prepared", prepared)); return NativeJson.copy(prepared);
        }
    }
    /**
     * Recomputing reviewHash alone would accept a prepared object rebuilt by the caller. It must
     * also equal, canonically, the copy stored under the same scope and operationId.
     */
    private static JSONObject receipt(NativeFeatureHost host, JSONObject prepared) throws Exception { need(prepared != null && prepared.optInt("schema") == 1 && supported(prepared.optString("tool")) && prepared.optString("reviewHash").equals(NativeAssistantAgentTools.reviewHash(prepared)), "Rincian tinjauan berubah. Periksa ulang sebelum menyimpan."); NativeAssistantAgentTools.requireScope(host, prepared.optJSONObject("scope")); JSONObject envelope = NativeAccountSecure.read(host.store().context(), NativeAssistantAgentTools.namespace(FAMILY, prepared.optJSONObject("scope"), prepared.optString("operationId"))); need(envelope != null && NativeJson.canonical(prepared).equals(NativeJson.canonical(envelope.optJSONObject("prepared"))), "Salinan langkah tidak ditemukan atau berbeda."); return envelope; }
    /**
     * Review returns the display fields only. Body, args, scope and sourceHash stay in the stored
     * step.
     */
    static JSONObject review(NativeFeatureHost host, JSONObject prepared) throws Exception { synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) { receipt(host, prepared); NativeAssistantAgentTools.requireRoute(host, route(prepared.optString("tool")), true); JSONObject out = o("schema", 1, "tool", prepared.optString("tool"), "operationId", prepared.optString("operationId"), "site", host.site(), "date", prepared.optString("date"), "reviewHash", prepared.optString("reviewHash")); for (String key : List.of("title", "summary", "fields", "missing", "blocking", "warnings", "derived", "canCommit")) p(out, key, prepared.opt(key)); return out; } }
    /**
     * Finds the saved row that carries this step's MARKER. It is used by proof() when no result
     * has been recorded yet, both in prepare and in commit.
     */
    private static JSONObject existing(NativeFeatureHost host, JSONObject prepared) {
        // Only rows of this tool's kind are scanned. A second row with the same operationId, or a
        // marker naming another tool or different args, is an error rather than a choice.
        JSONArray rows = bound(NativePlanning.list(host.store(), host.site(), kind(prepared.optString("tool")))); JSONObject found = null; for (int i = 0; i < rows.length(); i++) { JSONObject row = rows.optJSONObject(i); JSONObject token = row.optJSONObject("body").optJSONObject(MARKER); if (token == null || !prepared.optString("operationId").equals(token.optString("operationId"))) continue; need(found == null && prepared.optString("tool").equals(token.optString("tool")) && NativeJson.fingerprint(prepared.optJSONObject("args")).equals(token.optString("argsHash")), "Penanda langkah ganda atau berbeda. Periksa catatan asli."); found = row; } return found;
    }
    /**
     * Every key of the reviewed body must match canonically. Extra keys on the stored row are
     * allowed.
     */
    private static boolean contains(JSONObject row, JSONObject prepared) { JSONObject body = row.optJSONObject("body"), source = prepared.optJSONObject("body"); for (Iterator<String> i = source.keys(); i.hasNext();) { String key = i.next(); if (!NativeJson.canonical(source.opt(key)).equals(NativeJson.canonical(body.opt(key)))) return false; } return true; }
    /**
     * With no stored result, the row is found by its marker and must carry every reviewed body
     * value. With a stored result, the current row proves the step if its fingerprint still equals
     * rowHash, and otherwise a matching history snapshot does, so later edits do not hide a
     * commit. It returns null when the record is gone or no snapshot matches.
     */
    private static JSONObject proof(NativeFeatureHost host, JSONObject prepared, JSONObject envelope) { JSONObject stored = envelope.optJSONObject("result"); if (stored == null) { JSONObject row = existing(host, prepared); need(row == null || contains(row, prepared), "Isi catatan dengan penanda langkah berbeda dari tinjauan."); return row; } JSONObject current = NativePlanning.get(host.store(), host.site(), stored.optString("recordId")); if (current == null) return null; if (NativeJson.fingerprint(current).equals(envelope.optString("rowHash"))) return current; JSONArray history = bound(NativePlanning.history(host.store(), host.site(), current.optString("id"))); for (int i = 0; i < history.length(); i++) { JSONObject snapshot = history.optJSONObject(i).optJSONObject("snapshot"); if (snapshot != null && NativeJson.fingerprint(snapshot).equals(envelope.optString("rowHash"))) return snapshot; } return null; }
    /**
     * A draft row reports "draft_saved" and any other status reports "saved". The route points to
     * the record's detail screen, and the flags state that the record is device-only and not
     * uploaded.
     */
    private static JSONObject result(JSONObject prepared, JSONObject row, boolean idempotent) { String status = row.optString("status").equals("draft") ? "draft_saved" : "saved"; return o("schema", 1, "status", status, "tool", prepared.optString("tool"), "operationId", prepared.optString("operationId"), "recordId", row.optString("id"), "revision", Integer.valueOf(row.optInt("revision")), "kind", row.optString("kind"), "site", row.optString("site"), "date", prepared.optString("date"), "route", "planning:detail:" + row.optString("id"), "idempotent", idempotent, "source", "Catatan perangkat", "localOnly", Boolean.TRUE, "serverReceived", Boolean.FALSE, "noUpload", Boolean.TRUE); }
    /**
     * Saves the reviewed record. It needs the prepared object exactly as stored and the reviewHash
     * the user approved. It returns the earlier result when the step was already saved, throws
     * Changed when the sources moved since prepare, and otherwise writes one new record inside a
     * single write transaction.
     */
    static JSONObject commit(NativeFeatureHost host, JSONObject prepared, String reviewed) throws Exception {
        // reviewed must be the exact reviewHash that was approved. These checks run before the
        // lock, and receipt() repeats the hash check inside it.
        need(prepared != null && prepared.optBoolean("canCommit") && prepared.optString("reviewHash").equals(reviewed), "Lengkapi dan setujui tinjauan yang sama sebelum menyimpan."); NativeAssistantAgentTools.requireRoute(host, route(prepared.optString("tool")), true);
        // The proof lookup runs before anything else, so a retried commit whose row already exists
        // returns the same record with idempotent set and records it as committed, without saving
        // again.
        synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) { JSONObject envelope = receipt(host, prepared); String key = NativeAssistantAgentTools.namespace(FAMILY, prepared.optJSONObject("scope"), prepared.optString("operationId")); SQLiteDatabase db = host.store().getWritableDatabase(); db.beginTransaction(); JSONObject result; try { NativeAssistantAgentTools.requireScope(host, prepared.optJSONObject("scope")); JSONObject proof = proof(host, prepared, envelope); if (proof != null) { result = result(prepared, proof, true); p(envelope, "state", "committed"); p(envelope, "result", result); p(envelope, "rowHash", NativeJson.fingerprint(proof)); NativeAccountSecure.write(host.store().context(), key, envelope); db.setTransactionSuccessful(); return result; }
                // A step already committed, or carrying a result whose row can no longer be
                // proved, must not produce a replacement record.
                need(!envelope.optString("state").equals("committed") && envelope.optJSONObject("result") == null, "Hasil langkah tidak ditemukan. Periksa riwayat; jangan membuat catatan pengganti.");
                // The projection is rebuilt from the stored normalized args and must still be
                // committable, with the same sourceHash and the same body apart from MARKER, which
                // projection() never adds. Changed is thrown only while the state is still
                // "prepared". After a "committing" attempt, the plain error asks for the same step
                // to be checked first.
                JSONObject now = projection(host, prepared.optString("tool"), NativeJson.copy(prepared.optJSONObject("args"))); JSONObject expectedBody = NativeJson.copy(prepared.optJSONObject("body")); expectedBody.remove(MARKER); if (!now.optBoolean("canCommit") || !now.optString("sourceHash").equals(prepared.optString("sourceHash")) || !NativeJson.canonical(now.optJSONObject("body")).equals(NativeJson.canonical(expectedBody))) { if (envelope.optString("state").equals("prepared")) throw new NativeAssistantAgentTools.Changed(prepared.optString("operationId"), "Sumber rencana, unit, atau progres berubah. Periksa ulang rincian terbaru sebelum disimpan."); throw new IllegalStateException("Periksa hasil langkah yang sama sebelum mengubah sumber."); }
                // The envelope is marked "committing" before the save, and the transaction is
                // marked successful only after the saved row is re-read, matched against the
                // reviewed body, scope-checked and recorded as "committed" with its fingerprint.
                // Any throw after the save rolls the row back, so a retry finds no marker row and
                // re-runs the checks rather than creating a second record.
                p(envelope, "state", "committing"); NativeAccountSecure.write(host.store().context(), key, envelope); String id = NativePlanning.save(host.store(), host.site(), kind(prepared.optString("tool")), "", 0, NativeJson.copy(prepared.optJSONObject("body")), prepared.optJSONObject("args").optString("saveMode").equals("draft"), "", 0); JSONObject saved = NativePlanning.get(host.store(), host.site(), id); need(saved != null && contains(saved, prepared), "Hasil catatan belum dapat diperiksa. Periksa langkah yang sama."); NativeAssistantAgentTools.requireScope(host, prepared.optJSONObject("scope")); result = result(prepared, saved, false); p(envelope, "state", "committed"); p(envelope, "result", result); p(envelope, "rowHash", NativeJson.fingerprint(saved)); NativeAccountSecure.write(host.store().context(), key, envelope); db.setTransactionSuccessful(); } finally { db.endTransaction(); } return result; }
    }
}
