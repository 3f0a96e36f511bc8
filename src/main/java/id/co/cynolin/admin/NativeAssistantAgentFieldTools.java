/*
 * Turns an assistant agent's field.qc or field.opname request into a stored review and later into
 * one saved field record, and hands any other name that NativeAssistantAgentFieldWork81 accepts to
 * that class. prepare cleans the arguments and projects them against the site's plan versions or
 * saved physical reports. The projection yields form fields, missing keys, blocking messages,
 * warnings and a summary, which are hashed and written into an envelope in state "prepared".
 * review returns the display part of that stored review. commit checks the hash and stored copy,
 * reprojects twice to catch drift, moves the envelope from "committing" to "committed", and saves
 * inside a database transaction. Calls for one site are serialized on the site's lease object, and
 * the operation id ties together the envelope, the marker in the saved body and any retry.
 */
package id.co.cynolin.admin;

import android.database.sqlite.SQLiteDatabase;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Prepares, reviews and commits QC and opname records for the assistant agent. Names accepted by
 * NativeAssistantAgentFieldWork81 are handed to it before any check here.
 */
final class NativeAssistantAgentFieldTools {
    /**
     * The prepared review, including its hash, may be at most 256 * 1024 = 262144 bytes in UTF-8.
     */
    private static final int MAX_BYTES = 256 * 1024;
    /**
     * Used for plan choices, source reports, saved records and history. Going over it fails the
     * step rather than trimming the list, so a chosen row is never dropped unseen.
     */
    private static final int MAX_ROWS = 500;
    /**
     * Only these argument keys are accepted for field.qc. Any other key rejects the whole call.
     */
    private static final Set<String> QC = Set.of("planKey", "reportDate", "inspectionType", "fromM", "toM",
            "observation", "thicknessCm", "testNotes", "notes", "photos", "person");
    /**
     * Only these argument keys are accepted for field.opname.
     */
    private static final Set<String> OPNAME = Set.of("sourceReportId", "reportDate", "fromM", "toM",
            "widthM", "thicknessCm", "decision", "dimensionsCheck", "materialCheck", "compactionCheck",
            "method", "reference", "inspectionDate", "findings", "followUp", "pic", "targetDate",
            "acceptedBy", "acceptedDate", "acceptanceRef", "notes", "photos", "person", "inspector");

    /**
     * Only static helpers live here, so no instance is ever created.
     */
    private NativeAssistantAgentFieldTools() {}

    /**
     * This is the single failure path. A false condition throws IllegalStateException with the
     * user-facing message. Inside project's validation loop that exception is caught and becomes a
     * blocking entry, while everywhere else it ends the call.
     */
    private static void need(boolean ok, String message) { if (!ok) throw new IllegalStateException(message); }
    /**
     * Besides the two names handled here, any name NativeAssistantAgentFieldWork81 accepts counts
     * as supported, so receipt's schema gate also passes reviews whose tool is one of those names.
     */
    static boolean supported(String name) { return "field.qc".equals(name) || "field.opname".equals(name) || NativeAssistantAgentFieldWork81.supported(name); }
    /**
     * Any supported name other than field.qc maps to "opname".
     */
    private static String kind(String name) { need(supported(name), "Pekerjaan pemeriksaan belum dikenal."); return "field.qc".equals(name) ? "qc" : "opname"; }
    /**
     * requireRoute is checked against this prefix, for example "field:edit:qc:" for field.qc and
     * "field:edit:opname:" for field.opname.
     */
    private static String route(String name) { return "field:edit:" + kind(name) + ":"; }
    // Plan choice id: record id joined with its version.
    private static String key(JSONObject row) { return row.optString("id") + "@" + row.optInt("version"); }
    /**
     * Linear scan keeps each key in missing once, because a required field that also fails
     * validation is reported twice.
     */
    private static void addMissing(JSONArray missing, String key) { for (int i = 0; i < missing.length(); i++) if (key.equals(missing.optString(i))) return; missing.put(key); }
    /**
     * A null choices list leaves the field without choices, so the later validation skips the
     * choice match.
     */
    private static void choice(JSONArray fields, JSONArray missing, JSONObject body, String key, String label, boolean required, JSONArray choices) {
        // The value is always read from body. For the opname decision and checks, the caller
        // passes the result object, which already holds the defaulted "pending" and "unchecked"
        // values.
        JSONObject definition = NativeSupply.obj("key", key, "label", label, "type", "choice", "required", required, "value", body.optString(key));
        if (choices != null) NativeJson.put(definition, "choices", choices);
        // A blank required choice is missing even when choices exist. A filled value that is not
        // one of the choice ids is caught later by the choice match in project.
        fields.put(definition); if (required && body.optString(key).isBlank()) addMissing(missing, key);
    }
    /**
     * Works like choice but takes a free type such as date, future-date, number, text or
     * multiline. The type decides which per-value check project applies to a filled value.
     */
    private static void field(JSONArray fields, JSONArray missing, JSONObject body, String key, String label, String type, boolean required) {
        fields.put(NativeSupply.obj("key", key, "label", label, "type", type, "required", required, "value", body.optString(key)));
        if (required && body.optString(key).isBlank()) addMissing(missing, key);
    }
    /**
     * Turns a stored choice id into summary wording. An unknown id is shown as it is.
     */
    private static String status(String value) { return switch (value) {
        // For example, "repair" becomes "Perlu perbaikan". "pending" and "unchecked" get different
        // summary wording here although the form shows both with the same label.
        case "accepted" -> "Diterima sesuai bukti yang dicatat"; case "unchecked" -> "Belum diperiksa"; case "repair" -> "Perlu perbaikan"; case "pending" -> "Menunggu pemeriksaan"; case "ok" -> "Sesuai hasil pemeriksaan"; case "ready" -> "Siap untuk penerimaan"; default -> value; }; }
    /**
     * These labels are for the form and differ from the summary wording. "unchecked" and "pending"
     * share one label.
     */
    private static JSONArray choices(String... names) { JSONArray values = new JSONArray(); for (String name : names) {
        // Each entry is an id and label object. The id is what project matches a filled value
        // against, so only the names passed in one call are accepted for that field.
        String label = switch (name) {
            case "accepted" -> "Diterima dengan bukti penerimaan";
            case "unchecked", "pending" -> "Belum diperiksa";
            case "repair" -> "Perlu perbaikan";
            case "ok" -> "Sesuai pemeriksaan";
            case "ready" -> "Siap diperiksa penerima";
            default -> name;
        }; values.put(NativeSupply.obj("id", name, "label", label)); } return values; }

    /**
     * The raw size limit of 128 KiB is checked before copying. Photos must be an array of at most
     * two entries. Every other value must be text or a number, and is stored back as cleaned text
     * of at most 4000 characters with no control characters except newline and tab.
     */
    private static JSONObject checkedArgs(String name, JSONObject args) {
        // The size of args.toString() is measured before any copy is made. A null args fails this
        // same check and gets the same message, so it never reaches NativeJson.copy.
        need(supported(name) && args != null && args.toString().getBytes(StandardCharsets.UTF_8).length <= 128 * 1024,
                "Rincian pemeriksaan belum lengkap atau terlalu besar.");
        // The allowlist is picked by tool name, and every name other than field.qc gets OPNAME,
        // which is why the supported check has to come first.
        JSONObject safe = NativeJson.copy(args); Set<String> allowed = "field.qc".equals(name) ? QC : OPNAME;
        Iterator<String> keys = safe.keys(); while (keys.hasNext()) { String key = keys.next();
            // The refusal message names the offending key, and the first unknown key stops the
            // whole call, so no partial argument set is ever returned.
            need(allowed.contains(key), "Kolom ‘" + key + "’ tidak dikenal. Bukti sumber dipilih dari catatan asli.");
            Object value = safe.opt(key);
            // Only the count is checked here. The photo entries themselves are checked against the
            // site in project.
            if ("photos".equals(key)) need(value instanceof JSONArray array && array.length() <= 2,
                    "Maksimal dua foto asli dari perangkat.");
            else { need(value instanceof String || value instanceof Number,
                    "Isian pemeriksaan harus teks atau angka yang sebenarnya.");
                // A number is turned into text with String.valueOf before NativeRules.clean, so
                // 12.5 goes on as "12.5". Later code reads every value with optString.
                String clean = NativeRules.clean(String.valueOf(value));
                // (?s) lets the dot cross line breaks, so a forbidden control character after a
                // newline is still found. The length limit applies to the cleaned text, not the
                // raw value.
                need(clean.length() <= 4000 && !clean.matches("(?s).*[\\p{Cntrl}&&[^\\n\\t]].*"),
                        "Isian pemeriksaan terlalu panjang atau tidak sah.");
                // Writing the cleaned text back replaces the value under the same key, so the
                // projection and the review hash only ever see the cleaned form.
                NativeJson.put(safe, key, clean); }
        } return safe;
    }

    /**
     * Called once in prepare and twice in commit. Commit compares canCommit, sourceHash and the
     * canonical body across calls, so the same sources and arguments must give the same result.
     */
    private static JSONObject project(NativeFeatureHost host, String name, JSONObject args, String operationId) {
        // kind throws for an unsupported name, so project never builds a review for a tool outside
        // supported.
        NativeStore store = host.store(); String site = host.site(); String type = kind(name);
        // fields feeds both the form and the summary, and missing holds field keys. blocking holds
        // messages that stop commit. warnings are shown but never affect canCommit.
        JSONArray fields = new JSONArray(); JSONArray missing = new JSONArray(); JSONArray blocking = new JSONArray();
        // person and jobDesk always come from the host, and photos are copied into a fresh array.
        // A caller-supplied person therefore never reaches the body.
        JSONArray warnings = new JSONArray(); JSONObject body = NativeSupply.obj("person", host.person(),
                "jobDesk", host.jobDesk(), "photos", args.optJSONArray("photos") == null
                        ? new JSONArray() : NativeSupply.array(args.optJSONArray("photos")));
        // sources receives only the selected plan or physical row, and it is all that sourceHash
        // fingerprints. planText and sourceText become the summary's header line.
        JSONObject sources = new JSONObject(); String planText = "", sourceText = "";
        // Every other argument key, such as reportDate, decision, fromM or notes, is copied into
        // body as given. The plan enters body only through selectPlan, and for opname inspector is
        // later set from the host.
        Iterator<String> argumentKeys = args.keys(); while (argumentKeys.hasNext()) { String key = argumentKeys.next();
            if (!Set.of("planKey", "photos", "person", "inspector").contains(key)) { NativeJson.put(body, key, args.opt(key)); } }
        if (type.equals("qc")) {
            // Each plan row carries a plan object whose id and version form the choice id. For
            // example, id "p7" with version 3 gives "p7@3", which is what planKey must equal.
            JSONArray rows = NativePlanning.planChoices(store, site); JSONArray choices = new JSONArray();
            // Exceeding MAX_ROWS fails the whole preparation instead of truncating the plan list.
            need(rows.length() <= MAX_ROWS, "Daftar versi rencana terlalu besar. Pilih melalui formulir asli.");
            JSONObject selected = null;
            for (int i = 0; i < rows.length(); i++) { JSONObject row = rows.optJSONObject(i); JSONObject plan = row.optJSONObject("plan");
                // The version suffix keeps two versions of the same plan apart in the label shown
                // to the user.
                String label = NativePlanningScreen.planLabel(plan) + " · versi " + plan.optInt("version");
                // Every row becomes a choice, not just the selected one, so the form can offer all
                // plan versions of the site.
                choices.put(NativeSupply.obj("id", key(plan), "label", label, "version", plan.optInt("version")));
                // Two rows with the same id@version make the chosen plan ambiguous, so preparation
                // fails.
                if (args.optString("planKey").equals(key(plan))) { need(selected == null, "Versi rencana ganda. Periksa acuan pada perangkat."); selected = row; planText = label; }
            } choice(fields, missing, args, "planKey", "Rencana dan versi", true, choices);
            // A planKey that matches no row is flagged as both missing and blocking. A blank
            // planKey is only missing, via the required choice.
            if (selected != null) { NativePlanning.selectPlan(store, site, body, selected); NativeJson.put(sources, "plan", selected); }
            else if (!args.optString("planKey").isBlank()) { addMissing(missing, "planKey"); blocking.put("Rencana dan versi yang dipilih tidak tersedia pada lokasi ini."); }
            // An empty plan list is only a warning. A blank planKey is then missing and a filled
            // one is blocking, so canCommit is false either way.
            if (rows.length() == 0) warnings.put("Belum ada rencana acuan tersimpan. Tetapkan rencana pada lokasi ini terlebih dahulu.");
        } else {
            // The body passed here already holds the caller's fields.
            JSONArray rows = NativeField.operationalChoices(store, site, "physical", body); JSONArray choices = new JSONArray();
            // The limit counts rows before the status, site and conflict filter below, so many
            // unsaved or conflicted rows can still trip it.
            need(rows.length() <= MAX_ROWS, "Daftar realisasi terlalu besar. Pilih melalui formulir asli.");
            JSONObject selected = null;
            // Choice ids here are plain record ids, not id@version. The version attached to each
            // choice is the plan version stored in the report body.
            for (int i = 0; i < rows.length(); i++) { JSONObject row = rows.optJSONObject(i); JSONObject payload = row.optJSONObject("body");
                // Only saved, conflict-free reports of this site can be a source.
                if (!row.optString("status").equals("saved") || !site.equals(row.optString("site")) || row.optBoolean("_conflict") || payload.optBoolean("_conflict")) continue;
                // Example: workType "Lapis", fromM 0, toM 100 and planVersion 2 give a label
                // starting "Lapis · " and ending "· STA 0–100 m · versi rencana 2". A missing
                // workType falls back to "Realisasi pekerjaan".
                String label = payload.optString("workType", "Realisasi pekerjaan") + " · " + payload.optString("date") + " · STA " + payload.optString("fromM") + "–" + payload.optString("toM") + " m · versi rencana " + payload.optInt("planVersion");
                choices.put(NativeSupply.obj("id", row.optString("id"), "label", label, "version", payload.optInt("planVersion")));
                // Two rows with the same id make the source ambiguous, so preparation fails.
                if (args.optString("sourceReportId").equals(row.optString("id"))) { need(selected == null, "Sumber realisasi ganda. Pilih pada formulir asli."); selected = row; sourceText = label; }
            } choice(fields, missing, args, "sourceReportId", "Laporan realisasi sumber", true, choices);
            // planText is built after selectOperational, so it reads whatever planVersion body
            // holds after that call. The opname summary header uses sourceText instead.
            if (selected != null) { NativeField.selectOperational(store, site, body, "physical", selected); NativeJson.put(sources, "physical", selected); planText = "Versi rencana " + body.optInt("planVersion") + " · " + selected.optJSONObject("body").optString("workType"); }
            else if (!args.optString("sourceReportId").isBlank()) { addMissing(missing, "sourceReportId"); blocking.put("Laporan realisasi yang dipilih tidak tersedia atau belum tersimpan pada lokasi ini."); }
            // Counts the filtered choices, so the warning also appears when every stored row was
            // skipped.
            if (choices.length() == 0) warnings.put("Belum ada laporan realisasi sumber. Catat progres fisik sebelum membuat opname.");
        }
        // reportDate has type "date", so the validation loop refuses a value later than
        // NativeRules.today().
        field(fields, missing, args, "reportDate", "Tanggal laporan", "date", true);
        // inspectionType exists only on QC forms, and there it is required.
        if (type.equals("qc")) field(fields, missing, args, "inspectionType", "Jenis pemeriksaan", "text", true);
        // Both ends are measured in metres from the start of the plan.
        field(fields, missing, args, "fromM", "Awal bagian dari titik awal rencana (m)", "number", true);
        // Both ends are number fields, so a filled value must pass NativeRules.quantity in the
        // validation loop, or its key becomes missing and blocking.
        field(fields, missing, args, "toM", "Akhir bagian dari titik awal rencana (m)", "number", true);
        // The QC measurements below are optional. The fixed warning is added on every QC
        // projection, so a QC review always carries at least one warning.
        if (type.equals("qc")) {
            field(fields, missing, args, "observation", "Temuan lapangan", "multiline", false);
            field(fields, missing, args, "thicknessCm", "Ketebalan terukur (cm)", "number", false);
            field(fields, missing, args, "testNotes", "Hasil uji atau catatan ukur", "multiline", false);
            warnings.put("QC mencatat temuan. Mutu tetap Belum dapat dinilai karena acuan mutu belum ditetapkan; bukan bukti lulus atau persetujuan.");
        } else {
            // Width and thickness are optional numbers. If NativeRules.quantity throws for a
            // filled value, that key is added to missing and the message to blocking.
            field(fields, missing, args, "widthM", "Lebar terukur (m)", "number", false); field(fields, missing, args, "thicknessCm", "Tebal terukur (cm)", "number", false);
            // A blank decision defaults to "pending", so the required choice is never missing.
            // method, reference and inspectionDate become required for "ready" or "accepted". The
            // acceptance fields become required only for "accepted".
            if (args.optString("decision").isBlank()) NativeJson.put(body, "decision", "pending"); JSONObject result = NativeJson.copy(args); NativeJson.put(result, "decision", body.optString("decision")); boolean resultDetails = Set.of("ready", "accepted").contains(body.optString("decision")); boolean acceptance = body.optString("decision").equals("accepted"), repairVisible = body.optString("decision").equals("repair");
            // A blank check defaults to "unchecked". A "repair" check makes findings and followUp
            // required even when the decision is not "repair".
            for (String checked : List.of("dimensionsCheck", "materialCheck", "compactionCheck")) { if (args.optString(checked).isBlank()) NativeJson.put(body, checked, "unchecked"); if (body.optString(checked).equals("repair")) repairVisible = true; NativeJson.put(result, checked, body.optString(checked)); }
            // The choices read from result rather than args, so the defaulted decision is the
            // value shown, validated and summarized.
            choice(fields, missing, result, "decision", "Hasil pemeriksaan", true, choices("pending", "repair", "ready", "accepted"));
            // Each check offers only unchecked, ok and repair, so a check sent as "accepted" or
            // "ready" fails the choice match and blocks.
            for (String checked : List.of("dimensionsCheck", "materialCheck", "compactionCheck")) choice(fields, missing, result, checked, NativeField.label(checked), true, choices("unchecked", "ok", "repair"));
            // Example: decision "ready" makes method and reference required, while "pending" or
            // "repair" leaves them optional.
            for (String key : List.of("method", "reference")) field(fields, missing, args, key, NativeField.label(key), "text", resultDetails);
            // The inspector is always the host person, whatever the caller sent.
            field(fields, missing, args, "inspectionDate", "Tanggal pemeriksaan", "date", resultDetails); NativeJson.put(body, "inspector", host.person()); fields.put(NativeSupply.obj("key", "inspector", "label", "Nama pemeriksa", "type", "text", "required", false, "readonly", true, "value", host.person()));
            // targetDate uses "future-date", so unlike the other dates it may lie after today. It
            // must still pass validDate and may not start with "0000-".
            field(fields, missing, args, "findings", "Temuan pemeriksaan", "multiline", repairVisible); field(fields, missing, args, "followUp", "Tindak lanjut perbaikan", "multiline", repairVisible); field(fields, missing, args, "pic", "Penanggung jawab perbaikan", "text", false); field(fields, missing, args, "targetDate", "Target tindak lanjut", "future-date", false);
            // Only acceptedDate is a date field, and acceptedBy and acceptanceRef are text. All
            // three become required only when the decision is "accepted".
            for (String key : List.of("acceptedBy", "acceptedDate", "acceptanceRef")) field(fields, missing, args, key, NativeField.label(key), key.equals("acceptedDate") ? "date" : "text", acceptance);
            // This wording is added on every opname projection, whatever the decision, so the
            // review never presents a saved opname as an approval.
            warnings.put("Opname mencatat hasil ukur dan keputusan yang dinyatakan pemeriksa. Tersimpan bukan persetujuan PIC/server atau berita acara bertanda tangan.");
        }
        // notes is optional for both kinds and is validated only as free text.
        field(fields, missing, args, "notes", "Catatan tambahan", "multiline", false);
        // person is put into fields directly, bypassing field(), so it never enters missing even
        // though it is marked required. Its value is always the host person.
        fields.put(NativeSupply.obj("key", "person", "label", "Nama pencatat", "type", "text", "required", true, "readonly", true, "value", host.person()));
        // Validate every filled-in value against its field type and choices.
        for (int i = 0; i < fields.length(); i++) { JSONObject field = fields.optJSONObject(i); String key = field.optString("key"); String value = field.optString("value"); String fieldType = field.optString("type");
            // Blank values are skipped here. The date limit uses string compareTo, which orders
            // correctly only when both values share one fixed-width, year-first form.
            if (value.isBlank()) continue; try { if (fieldType.equals("number")) NativeRules.quantity(value); if (fieldType.equals("date") || fieldType.equals("future-date")) need(NativeRules.validDate(value) && !value.startsWith("0000-") && (!fieldType.equals("date") || value.compareTo(NativeRules.today()) <= 0), "Periksa " + field.optString("label") + "."); if (field.optJSONArray("choices") != null) { JSONArray options = field.optJSONArray("choices"); boolean matched = false; for (int optionIndex = 0; optionIndex < options.length(); optionIndex++) matched |= value.equals(options.optJSONObject(optionIndex).optString("id")); need(matched, "Periksa pilihan " + field.optString("label") + "."); } }
            catch (Exception error) { addMissing(missing, key); blocking.put(error.getMessage() == null ? "Periksa " + field.optString("label") + "." : error.getMessage()); } }
        // Photos are rechecked against the site on every projection, so a changed or removed
        // original blocks commit.
        if (body.optJSONArray("photos").length() > 0 && !NativeEvidence.validPhotos(body.optJSONArray("photos"), site)) blocking.put("Foto asli tidak tersedia atau berubah. Tambahkan ulang melalui kamera atau galeri.");
        // This marker inside the saved body is how existing() finds an earlier save of the same
        // operation.
        NativeJson.put(body, "assistantAgentOperation", NativeSupply.obj("schema", 1, "operationId", operationId, "tool", name));
        // Runs only when nothing is missing or blocking. Its returned body replaces the one built
        // here.
        if (missing.length() == 0 && blocking.length() == 0) try { body = NativeField.validate(store, site, type, "", body, null, false); } catch (Exception error) { blocking.put(error.getMessage() == null ? "Periksa rincian pada formulir asli." : error.getMessage()); }
        // The header holds the kind, the site label, the host person, and either the chosen plan
        // label for QC or the chosen source label for opname. With no selection that line stays
        // blank.
        StringBuilder summary = new StringBuilder((type.equals("qc") ? "Catat QC" : "Catat opname") + " · " + NativeSites.label(store, site) + "\nPencatat: " + host.person() + "\n" + (type.equals("qc") ? planText : sourceText));
        // Plan, source, person and inspector are left out because the header lines already show
        // them.
        for (int i = 0; i < fields.length(); i++) { JSONObject field = fields.optJSONObject(i); String key = field.optString("key"); String value = field.optString("value"); if (value.isBlank() || Set.of("planKey", "sourceReportId", "person", "inspector").contains(key)) continue;
            // Choice values go through status, so decision "ready" prints "Siap untuk penerimaan"
            // in the summary while the form shows "Siap diperiksa penerima".
            if (field.optJSONArray("choices") != null) value = status(value);
            // Values longer than 100 characters become 99 characters plus an ellipsis. The first
            // line that would push the summary past 1550 characters is replaced by a note, and the
            // loop stops.
            value = value.replaceAll("\\s+", " "); if (value.length() > 100) value = value.substring(0, 99) + "…"; String line = "\n" + field.optString("label") + ": " + value; if (summary.length() + line.length() > 1550) { summary.append("\nRincian tambahan dapat diperiksa pada formulir asli."); break; } summary.append(line); }
        // QC summaries always end with the not-assessable line. canCommit is derived last, after
        // NativeField.validate may have added a blocking message.
        if (type.equals("qc")) summary.append("\nPenilaian mutu: Belum dapat dinilai."); summary.append("\nDisimpan pada perangkat; tidak dikirim atau disetujui otomatis."); boolean canCommit = missing.length() == 0 && blocking.length() == 0;
        // sourceHash covers only the selected plan or source row. Commit compares it to detect
        // source changes.
        return NativeSupply.obj("body", body, "fields", fields, "missing", missing, "blocking", blocking, "warnings", warnings, "canCommit", canCommit,
                "sourceHash", NativeJson.fingerprint(sources), "title", type.equals("qc") ? "Pemeriksaan mutu" : "Opname pekerjaan", "summary", summary.toString());
    }

    /**
     * Finds the saved record of this kind whose marker carries the operation id. A second match,
     * or a marker from another tool, throws.
     */
    private static JSONObject existing(NativeFeatureHost host, JSONObject review) {
        // The limit covers every saved row of this kind on the site. With more than MAX_ROWS rows
        // the duplicate search stops outright, so a marker can never be missed by a partial scan.
        JSONArray rows = NativeField.list(host.store(), host.site(), kind(review.optString("tool"))); need(rows.length() <= MAX_ROWS, "Terlalu banyak sumber untuk memeriksa pengulangan aman."); JSONObject match = null;
        // A row with no assistantAgentOperation marker is skipped, so records made outside this
        // path never count as an earlier save.
        for (int i = 0; i < rows.length(); i++) { JSONObject in = rows.optJSONObject(i), mark = in.optJSONObject("body").optJSONObject("assistantAgentOperation");
            if (mark != null && review.optString("operationId").equals(mark.optString("operationId"))) { need(match == null && review.optString("tool").equals(mark.optString("tool")), "Ada penanda operasi berbeda atau ganda. Periksa hasil asli."); match = in; } } return match;
    }
    /**
     * Only the first revision counts. Once the record has been edited, proof must find the match
     * in its history.
     */
    private static boolean matches(JSONObject row, JSONObject review) { return row != null && row.optString("site").equals(review.optJSONObject("scope").optString("site")) && row.optString("kind").equals(kind(review.optString("tool"))) && row.optString("status").equals("saved") && row.optInt("revision") == 1 && NativeJson.canonical(row.optJSONObject("body")).equals(NativeJson.canonical(review.optJSONObject("body"))); }
    /**
     * Looks up the record id stored in an earlier result, otherwise searches by marker. Falls back
     * to history snapshots when the current row no longer matches.
     */
    private static JSONObject proof(NativeFeatureHost host, JSONObject review, JSONObject record) { JSONObject result = record.optJSONObject("result"), id = result == null ? existing(host, review) : NativeField.get(host.store(), host.site(), result.optString("recordId")); if (matches(id, review)) return id; if (id != null) { JSONArray history = NativeField.history(host.store(), host.site(), id.optString("id")); need(history.length() <= MAX_ROWS, "Riwayat hasil terlalu besar untuk diperiksa otomatis."); for (int i = 0; i < history.length(); i++) { JSONObject prior = history.optJSONObject(i).optJSONObject("snapshot"); if (matches(prior, review)) return prior; } } return null; }
    /**
     * The stored copy must equal the review canonically. A review that was changed and re-hashed
     * still fails this check.
     */
    private static JSONObject receipt(NativeFeatureHost host, JSONObject review) throws Exception { need(review != null && review.optInt("schema") == 1 && supported(review.optString("tool")) && review.optString("reviewHash").equals(NativeAssistantAgentTools.reviewHash(review)), "Rincian tinjauan berubah. Baca ulang pemeriksaan."); NativeAssistantAgentTools.requireScope(host, review.optJSONObject("scope")); JSONObject envelope = NativeAccountSecure.read(host.store().context(), NativeAssistantAgentTools.namespace("fields", review.optJSONObject("scope"), review.optString("operationId"))); need(envelope != null && NativeJson.canonical(review).equals(NativeJson.canonical(envelope.optJSONObject("prepared"))), "Salinan tinjauan tidak ditemukan atau berbeda."); return envelope; }

    /**
     * Returns the full prepared review, including body, args, scope and reviewHash, and stores
     * this same object under the envelope's prepared key.
     */
    static JSONObject prepare(NativeFeatureHost host, String name, JSONObject args, String operationId) throws Exception {
        // Delegated names skip everything below, including the argument allowlist, the route check
        // and the site lease.
        if (NativeAssistantAgentFieldWork81.supported(name)) return NativeAssistantAgentFieldWork81.prepare(host, name, args, operationId);
        // Arguments and the operation id are validated before any stored state is read.
        JSONObject safe = checkedArgs(name, args); need(NativeAccountStorage.accountId(operationId), "Identitas langkah belum sah."); JSONObject scope = NativeAssistantAgentTools.captureScope(host); NativeAssistantAgentTools.requireRoute(host, route(name), true);
        // A reused operation id returns the earlier review once the step has started.
        synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) { NativeAssistantAgentTools.requireScope(host, scope); String closure = NativeAssistantAgentTools.namespace("fields", scope, operationId); JSONObject old = NativeAccountSecure.read(host.store().context(), closure); if (old != null) { JSONObject preparedOld = old.optJSONObject("prepared"); need(preparedOld != null && preparedOld.optString("tool").equals(name), "Nomor langkah sudah digunakan untuk pekerjaan lain."); if (!old.optString("state").equals("prepared")) { need(NativeJson.canonical(preparedOld.optJSONObject("args")).equals(NativeJson.canonical(safe)), "Langkah sudah dimulai. Periksa hasil yang sama tanpa mengganti rincian."); return NativeJson.copy(preparedOld); } need(existing(host, preparedOld) == null, "Hasil operasi sudah ada. Periksa catatan asli tanpa membuat pengganti."); }
            // The review hash covers every key except reviewHash. Scope is rechecked just before
            // the envelope is written in state "prepared".
            JSONObject data = project(host, name, safe, operationId); JSONObject prepared = NativeSupply.obj("schema", 1, "tool", name, "operationId", operationId, "scope", scope, "args", safe); for (String key : List.of("body", "fields", "missing", "blocking", "warnings", "canCommit", "sourceHash", "title", "summary")) NativeJson.put(prepared, key, data.opt(key)); NativeJson.put(prepared, "reviewHash", NativeAssistantAgentTools.reviewHash(prepared)); need(prepared.toString().getBytes(StandardCharsets.UTF_8).length <= MAX_BYTES, "Bukti sumber terlalu besar. Gunakan formulir asli."); NativeAssistantAgentTools.requireScope(host, scope); NativeAccountSecure.write(host.store().context(), closure, NativeSupply.obj("schema", 1, "state", "prepared", "prepared", prepared)); return prepared; }
    }
    /**
     * Returns only display data. Body, args, scope and sourceHash stay in the stored envelope.
     */
    static JSONObject review(NativeFeatureHost host, JSONObject args) throws Exception { if (args != null && NativeAssistantAgentFieldWork81.supported(args.optString("tool"))) return NativeAssistantAgentFieldWork81.review(host, args); synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) { receipt(host, args); NativeAssistantAgentTools.requireRoute(host, route(args.optString("tool")), true); JSONObject data = NativeSupply.obj("schema", 1, "tool", args.optString("tool"), "operationId", args.optString("operationId"), "site", host.site(), "title", args.optString("title"), "summary", args.optString("summary"), "reviewHash", args.optString("reviewHash")); for (String key : List.of("fields", "missing", "blocking", "warnings", "canCommit")) NativeJson.put(data, key, args.opt(key)); return data; } }
    /**
     * Every result is local only, not uploaded, not received by a server and not approved.
     */
    private static JSONObject result(JSONObject review, JSONObject record, boolean already) { return NativeSupply.obj("schema", 1, "status", "saved", "tool", review.optString("tool"), "operationId", review.optString("operationId"), "recordId", record.optString("id"), "sourceId", record.optString("id"), "revision", record.optInt("revision"), "kind", record.optString("kind"), "site", record.optString("site"), "date", record.optJSONObject("body").optString("reportDate"), "route", "field:detail:" + record.optString("id"), "idempotent", already, "localOnly", true, "noUpload", true, "serverReceived", false, "approved", false); }
    /**
     * args must be the prepared review exactly as stored, and reviewHash is the hash the caller
     * confirmed. The result is a saved-record summary, or Changed is thrown when the sources
     * drifted before any write.
     */
    static JSONObject commit(NativeFeatureHost host, JSONObject args, String reviewHash) throws Exception {
        // As in prepare and review, delegated tools bypass the hash confirmation, the lease and
        // both reprojections here.
        if (args != null && NativeAssistantAgentFieldWork81.supported(args.optString("tool"))) return NativeAssistantAgentFieldWork81.commit(host, args, reviewHash);
        // The caller must confirm the same hash as the latest review.
        need(args != null && args.optString("reviewHash").equals(reviewHash), "Periksa dan setujui rincian tinjauan terbaru sebelum menyimpan.");
        // A record that matches while the envelope is still "prepared" was not made by this commit
        // path, so reuse is refused. Otherwise the earlier record is returned, with idempotent
        // set.
        synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) { JSONObject envelope = receipt(host, args); String closure = NativeAssistantAgentTools.namespace("fields", args.optJSONObject("scope"), args.optString("operationId")); NativeAssistantAgentTools.requireRoute(host, route(args.optString("tool")), true); JSONObject previous = proof(host, args, envelope); if (previous != null) { need(!envelope.optString("state").equals("prepared"), "Identitas langkah telah dipakai. Periksa hasil yang tersedia."); JSONObject data = result(args, previous, true); NativeAccountSecure.write(host.store().context(), closure, NativeSupply.obj("schema", 1, "state", "committed", "prepared", args, "result", data)); return data; }
            // A "committing" or "committed" state with no provable record refuses to save again.
            // The first reprojection rejects drift before anything is written.
            need(!Set.of("committed", "committing").contains(envelope.optString("state")), "Hasil langkah yang sudah dimulai belum ditemukan. Periksa sumber asli tanpa membuat catatan pengganti."); need(args.optBoolean("canCommit") && args.optJSONArray("missing").length() == 0 && args.optJSONArray("blocking").length() == 0, "Lengkapi kolom pemeriksaan yang diminta terlebih dahulu."); JSONObject final_ = project(host, args.optString("tool"), args.optJSONObject("args"), args.optString("operationId")); if (!final_.optBoolean("canCommit") || !final_.optString("sourceHash").equals(args.optString("sourceHash")) || !NativeJson.canonical(final_.optJSONObject("body")).equals(NativeJson.canonical(args.optJSONObject("body")))) throw new NativeAssistantAgentTools.Changed(args.optString("operationId"), "Sumber pemeriksaan berubah. Baca dan periksa ulang rincian sebelum menyimpan.");
            // Marked before the transaction, so a retry after an interrupted save goes through
            // proof instead of the plain save path.
            NativeAccountSecure.write(host.store().context(), closure, NativeSupply.obj("schema", 1, "state", "committing", "prepared", args));
            // Sources are projected again inside the transaction so the saved body is exactly the reviewed one.
            SQLiteDatabase database = host.store().getWritableDatabase(); String row; database.beginTransaction(); try { NativeAssistantAgentTools.requireScope(host, args.optJSONObject("scope")); JSONObject currentState = project(host, args.optString("tool"), args.optJSONObject("args"), args.optString("operationId")); need(currentState.optBoolean("canCommit") && currentState.optString("sourceHash").equals(args.optString("sourceHash")) && NativeJson.canonical(currentState.optJSONObject("body")).equals(NativeJson.canonical(args.optJSONObject("body"))), "Sumber berubah saat penyimpanan. Periksa hasil yang sama."); need(existing(host, args) == null, "Hasil langkah sudah tersedia; jangan menyimpan ulang."); row = NativeField.save(host.store(), host.site(), kind(args.optString("tool")), "", 0, 0, NativeJson.copy(args.optJSONObject("body")), false, ""); need(matches(NativeField.get(host.store(), host.site(), row), args), "Catatan belum cocok dengan tinjauan. Ulangi pemeriksaan hasil yang sama."); NativeAssistantAgentTools.requireScope(host, args.optJSONObject("scope")); database.setTransactionSuccessful(); } finally { database.endTransaction(); }
            // The record is read again after the transaction ends. The "committed" state is
            // written only after the read succeeds.
            JSONObject record = NativeField.get(host.store(), host.site(), row); need(matches(record, args), "Hasil penyimpanan belum dapat dibuktikan. Periksa langkah yang sama."); JSONObject data = result(args, record, false); NativeAssistantAgentTools.requireScope(host, args.optJSONObject("scope")); NativeAccountSecure.write(host.store().context(), closure, NativeSupply.obj("schema", 1, "state", "committed", "prepared", args, "result", data)); return data; }
    }
}
