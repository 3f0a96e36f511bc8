/*
 * Runs a three-step assistant operation for local field records: prepare, review and commit.
 * prepare checks the arguments and projects them onto a record body. Alongside the body it builds
 * review fields, missing keys, blocking messages, warnings and hashes, then stores this envelope
 * through NativeAccountSecure under a key made from the family, the scope and the operationId.
 * review returns the displayable part of that stored envelope. commit checks the envelope against
 * the stored copy, projects it again and saves either a record or a working change of a saved
 * record. A marker written into the body lets repeated calls find an earlier result instead of
 * saving twice.
 */
package id.co.cynolin.admin;

import android.database.sqlite.SQLiteDatabase;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Field-work assistant steps: prepare a reviewed projection, show it for review
 * and commit it as a local field record or working change.
 */
final class NativeAssistantAgentFieldWork81 {
    /**
     * Family component of the secure-storage key. NativeAssistantAgentTools.namespace combines it
     * with the scope and the operationId, so each operation has one stored slot.
     */
    private static final String FAMILY = "fieldwork";
    /**
     * Body key for the operation marker object (schema, operationId, tool). project writes it into
     * every body, and marker() later matches saved rows against an envelope by operationId and
     * tool.
     */
    private static final String MARKER = "assistantAgentOperation";
    /**
     * Envelope size limit of 262144 UTF-8 bytes. normalize allows raw arguments only half of it
     * (131072 bytes), so the projected fields, summary and hashes still have room in the envelope.
     */
    private static final int MAX_BYTES = 256 * 1024;
    /**
     * Upper bound for every source list passed through bounded(). A list longer than 500 rows
     * stops the step instead of being truncated.
     */
    private static final int MAX_ROWS = 500;
    /**
     * Tools that create a new record. The kind is the text after "field.", so
     * "field.materialStock" gives "materialStock". The kinds qc and opname have no create tool
     * here and can only be reached through field.edit.
     */
    private static final Set<String> CREATE = Set.of(
            "field.constraint",
            "field.job",
            "field.support",
            "field.materialStock",
            "field.material",
            "field.profile");
    /**
     * Keys accepted for every kind. project does not copy these into the body: kind, recordId,
     * reason, saveMode, planKey, jobKey and sourceReviewed steer the projection. The three photo
     * keys are copied separately.
     */
    private static final Set<String> COMMON = Set.of("kind", "recordId", "reason",
            "saveMode", "planKey", "jobKey", "photos", "resolutionPhotos",
            "cancellationPhotos", "sourceReviewed");
    /**
     * Body keys allowed per kind. normalize unions the kind's set with COMMON. A blank field.edit
     * kind gets the union of all eight sets, because the kind is not chosen yet.
     */
    private static final Map<String, Set<String>> KEYS = Map.of(
            "constraint", Set.of("reportDate", "category", "description", "impact",
                    "caseStatus", "updatedDate", "followUp", "pic", "targetDate",
                    "resolutionNote", "resolvedBy", "resolvedDate",
                    "resolutionRef", "notes"),
            "job", Set.of("startDate", "workType", "name", "targetQuantity",
                    "unit", "location", "pic", "notes"),
            "support", Set.of("reportDate", "quantity", "note", "inspection",
                    "inspector", "inspectionDate", "inspectionNote", "inspectionRef",
                    "followUp", "notes"),
            "materialStock", Set.of("name", "unit", "location", "minQuantity", "notes"),
            "material", Set.of("reportDate", "materialStockId", "movement",
                    "sourceActivityId", "quantity", "receiptConfirmed", "receivedBy",
                    "receiptRef", "receiptCancelled", "cancellationReason",
                    "cancelledBy", "cancelledDate", "openingRef", "destinationNote",
                    "note", "notes"),
            "profile", Set.of("date", "unitId", "sourceMeterId", "location",
                    "operator", "condition", "serviceDueHM", "serviceDueKM", "notes"),
            "qc", Set.of("reportDate", "inspectionType", "fromM", "toM",
                    "observation", "thicknessCm", "testNotes", "notes"),
            "opname", Set.of("reportDate", "sourceReportId", "fromM", "toM",
                    "widthM", "thicknessCm", "decision", "dimensionsCheck",
                    "materialCheck", "compactionCheck", "method", "reference", "inspector",
                    "inspectionDate", "findings", "followUp", "pic", "targetDate",
                    "acceptedBy", "acceptedDate", "acceptanceRef", "notes"));

    private NativeAssistantAgentFieldWork81() {
    }

    /**
     * True for the six create tools and for field.edit. normalize and receipt both reject
     * envelopes for any other tool.
     */
    static boolean supported(String tool) {
        return CREATE.contains(tool) || "field.edit".equals(tool);
    }

    private static JSONObject obj(Object... v) { return NativeSupply.obj(v); }
    private static void put(JSONObject o, String key, Object v) { NativeJson.put(o, key, v); }
    /**
     * All rule failures surface as IllegalStateException with a user-facing message. project
     * catches some of them into its blocking list, and elsewhere they propagate to the caller.
     */
    private static void need(boolean ok, String m) { if (!ok) throw new IllegalStateException(m); }
    /**
     * Also rejects a null list, so a source that returns null stops the step rather than being
     * treated as empty.
     */
    private static JSONArray bounded(JSONArray a) {
        need(a != null && a.length() <= MAX_ROWS, "Daftar sumber terlalu besar. Pilih melalui formulir asli.");
        return a;
    }
    /**
     * Missing keys, JSON null and whitespace-only strings count as empty. Numbers and any boolean,
     * including false, do not, which is why field() adds an optBoolean test for "check" fields.
     */
    private static boolean empty(JSONObject b, String key) {
        Object v = b.opt(key); return v == null || v == JSONObject.NULL || v instanceof String s && s.isBlank();
    }

    private static String title(String kind) {
        return switch (kind) {
            case "qc" -> "Pemeriksaan mutu";
            case "opname" -> "Opname pekerjaan";
            case "constraint" -> "Kendala dan tindak lanjut";
            case "job" -> "Pekerjaan pendukung";
            case "support" -> "Hasil pekerjaan pendukung";
            case "materialStock" -> "Persediaan material";
            case "material" -> "Pergerakan material";
            case "profile" -> "Penempatan dan kondisi unit";
            default -> "Catatan lapangan";
        };
    }
    /**
     * For field.edit the kind is read from the arguments and may be blank. For create tools it is
     * the tool suffix, for example "field.job" gives "job".
     */
    private static String kind(String tool, JSONObject args) {
        if ("field.edit".equals(tool)) return args.optString("kind");
        return tool.substring("field.".length());
    }
    /**
     * Builds the screen route that requireRoute checks in prepare, review and commit. A blank kind
     * gives "field:daily". Otherwise the result is "field:edit:<kind>:<recordId>", with the
     * recordId only for field.edit, so "field.job" gives "field:edit:job:".
     */
    private static String route(String tool, JSONObject args) {
        String k = kind(tool, args);
        return k.isBlank() ? "field:daily"
                : "field:edit:" + k + ":"
                + ("field.edit".equals(tool) ? args.optString("recordId") : "");
    }

    /**
     * Checks and normalises raw tool arguments before projection. The result has only allowed
     * keys, every scalar turned into a cleaned string, photo lists limited in size, and a saveMode
     * of "saved" or "draft".
     */
    private static JSONObject normalize(String tool, JSONObject raw) {
        need(supported(tool) && raw != null
                        && raw.toString().getBytes(StandardCharsets.UTF_8).length <= MAX_BYTES / 2,
                "Rincian pekerjaan belum lengkap atau terlalu besar.");
        JSONObject a = NativeJson.copy(raw);
        String kind = kind(tool, a);
        // && binds tighter than ||. A blank kind passes only for field.edit; any other kind must
        // be one of the eight keys of KEYS.
        need(kind.isBlank() && "field.edit".equals(tool)
                        || KEYS.containsKey(kind), "Jenis laporan lapangan belum dikenal.");
        HashSet<String> allowed = new HashSet<>(COMMON);
        if (kind.isBlank()) for (Set<String> keys : KEYS.values()) allowed.addAll(keys);
        else allowed.addAll(KEYS.get(kind));
        // Each value is rewritten in place under its existing key. An unknown key stops the whole
        // step instead of being dropped silently.
        for (Iterator<String> keys = a.keys(); keys.hasNext();) {
            String key = keys.next();
            need(allowed.contains(key), "Kolom ‘" + key + "’ tidak diterima. Jalur, koordinat, identitas sumber, dan persetujuan akun tidak dibuat lewat percakapan.");
            Object value = a.opt(key);
            // The three photo lists must be JSON arrays of at most two entries and are kept as
            // they are. Their contents are checked later in project through
            // NativeEvidence.validPhotos.
            if (Set.of("photos", "resolutionPhotos", "cancellationPhotos").contains(key)) {
                need(value instanceof JSONArray x && x.length() <= 2,
                        "Gunakan maksimal dua foto asli untuk setiap bagian.");
                continue;
            }
            // Only scalars are accepted, so nested objects and arrays fail. Numbers and booleans
            // become strings here: true becomes "true" and 12.5 becomes "12.5". org.json
            // optBoolean still reads "true" as true later.
            need(value instanceof String || value instanceof Number || value instanceof Boolean,
                    "Isian harus berupa teks, angka, atau pilihan yang sah.");
            String text = NativeRules.clean(String.valueOf(value));
            // After NativeRules.clean, text must be at most 4000 characters. It must also contain
            // no control character other than newline and tab.
            need(text.length() <= 4000 && !text.matches("(?s).*[\\p{Cntrl}&&[^\\n\\t]].*"),
                    "Isian terlalu panjang atau tidak sah.");
            put(a, key, text);
        }
        // A missing saveMode defaults to "saved". Any other value than saved or draft fails the
        // next check.
        if (!a.has("saveMode")) put(a, "saveMode", "saved");
        need(Set.of("saved", "draft").contains(a.optString("saveMode")),
                "Pilih Simpan catatan atau Simpan draf.");
        // Create tools must not carry a recordId, so a create call can never address or replace an
        // existing record.
        if (!"field.edit".equals(tool)) {
            need(a.optString("recordId").isBlank(), "Catatan baru tidak menggantikan catatan lain.");
        }
        return a;
    }

    /**
     * Each value becomes an id/label pair. Kinds reuse title(), and ids without a case label
     * themselves, so "Drainase" or "m³" show unchanged.
     */
    private static JSONArray choices(String... values) {
        JSONArray out = new JSONArray();
        for (String value : values) out.put(obj("id", value, "label", switch (value) {
            case "not_checked", "pending", "unchecked" -> "Belum diperiksa";
            case "needs_repair", "repair" -> "Perlu perbaikan";
            case "checked", "ok" -> "Sudah diperiksa";
            case "open" -> "Baru dilaporkan";
            case "in_progress" -> "Sedang ditangani";
            case "resolved" -> "Selesai dengan bukti";
            case "saved" -> "Simpan catatan";
            case "draft" -> "Simpan draf / perubahan sementara";
            case "accepted" -> "Diterima sesuai bukti";
            case "ready" -> "Siap diperiksa penerima";
            case "opening" -> "Stok awal";
            case "receipt" -> "Penerimaan";
            case "use" -> "Pemakaian";
            case "ready_unit" -> "Siap";
            case "qc" -> title("qc"); case "opname" -> title("opname");
            case "constraint" -> title("constraint"); case "job" -> title("job");
            case "support" -> title("support"); case "materialStock" -> title("materialStock");
            case "material" -> title("material"); case "profile" -> title("profile");
            default -> value;
            }));
        return out;
    }

    /**
     * Appends a key to the missing list only once, using a linear scan, because several checks can
     * report the same key.
     */
    private static void missing(JSONArray missing, String key) {
        for (int i = 0; i < missing.length(); i++) if (key.equals(missing.optString(i))) return;
        missing.put(key);
    }
    /**
     * Appends one review field whose value is the body's value, or "" when the key is absent.
     * readonly is only a flag in the descriptor. A required field counts as missing when empty or,
     * for type "check", when optBoolean is false. So a confirmation stored as "false" is still
     * missing.
     */
    private static void field(JSONArray fields, JSONArray missing, JSONObject body,
                              String key, String label, String type, boolean required,
                              boolean readonly, JSONArray choices) {
        JSONObject field = obj("key", key, "label", label, "type", type,
                "required", required, "readonly", readonly,
                "value", body.opt(key) == null ? "" : body.opt(key));
        if (choices != null) put(field, "choices", choices);
        fields.put(field);
        if (required && (empty(body, key) || ("check".equals(type) && !body.optBoolean(key)))) missing(missing, key);
    }
    /**
     * Like field() but never readonly and without choices. It uses a few local labels and
     * NativeField.label for every other key.
     */
    private static void addLabeledField(JSONArray fields, JSONArray missing, JSONObject body,
                                        String key, String type, boolean required) {
        String label = switch (key) {
            case "inspectionNote" -> "Catatan hasil pemeriksaan";
            case "inspectionRef" -> "Nomor atau bukti pemeriksaan";
            case "minQuantity" -> "Batas minimum";
            case "notes" -> "Catatan tambahan";
            default -> NativeField.label(key);
        };
        field(fields, missing, body, key, label, type, required, false, null);
    }
    /**
     * bounded() applies to the full list before filtering. Only rows whose status is saved or
     * draft are returned, so other statuses cannot be chosen or matched by marker.
     */
    private static JSONArray rows(NativeStore store, String site, String kind) {
        JSONArray out = new JSONArray(); JSONArray all = bounded(NativeField.list(store, site, kind));
        for (int i = 0; i < all.length(); i++) {
            JSONObject r = all.optJSONObject(i);
            if (Set.of("saved", "draft").contains(r.optString("status"))) out.put(r);
        }
        return out;
    }
    /**
     * Labels use the first present of name, description and unitCode, and fall back to the kind's
     * title. They are cut to 100 characters plus an ellipsis, and the row id is appended, so rows
     * with equal names stay distinguishable.
     */
    private static JSONArray options(JSONArray rows) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i); JSONObject b = r.optJSONObject("body");
            String label = b.optString("name", b.optString("description", b.optString("unitCode", title(r.optString("kind")))));
            if (label.length() > 100) label = label.substring(0, 100) + "…";
            out.put(obj("id", r.optString("id"), "label", label + " · " + r.optString("id")));
        }
        return out;
    }
    /**
     * Returns null when no row has this id. Two rows with the same id throw, so an ambiguous
     * source is never picked by position.
     */
    private static JSONObject selected(JSONArray rows, String id) {
        JSONObject found = null;
        for (int i = 0; i < rows.length(); i++) if (id.equals(rows.optJSONObject(i).optString("id"))) {
            need(found == null, "Sumber ganda. Gunakan pemilih asli.");
            found = rows.optJSONObject(i);
        }
        return found;
    }

    /**
     * Plan reference as "id@version", for example plan p at version 3 gives "p@3". It is "" when
     * no planId is stored, and optInt gives version 0 when absent.
     */
    private static String planKey(JSONObject body) {
        return body.optString("planId").isBlank() ? "" : body.optString("planId") + "@" + body.optInt("planVersion");
    }
    private static String jobKey(JSONObject body) {
        return body.optString("supportingJobId").isBlank() ? "" : body.optString("supportingJobId") + "@" + body.optInt("supportingJobVersion");
    }
    /**
     * The chosen key comes from args.planKey when given, otherwise from the body's stored plan.
     * The field descriptor is built from a temporary object, so it shows that chosen key. A chosen
     * key not among the listed plans becomes a blocking message. A match is written into the body
     * by NativePlanning.selectPlan and recorded with the current plan in extra, so either one
     * changing alters the sourceHash.
     */
    private static void selectPlan(NativeFeatureHost host, JSONObject args, JSONObject body,
                                   JSONObject extra, JSONArray fields, JSONArray missing,
                                   JSONArray blocking, boolean required, boolean readonly) {
        JSONArray plans = bounded(NativePlanning.planChoices(host.store(), host.site()));
        JSONArray choices = new JSONArray(); String chosen = args.has("planKey") ? args.optString("planKey") : planKey(body); JSONObject selected = null;
        for (int i = 0; i < plans.length(); i++) {
            JSONObject row = plans.optJSONObject(i), p = row.optJSONObject("plan");
            String key = p.optString("id") + "@" + p.optInt("version");
            choices.put(obj("id", key, "label", NativePlanningScreen.planLabel(p)));
            if (chosen.equals(key)) selected = row;
        }
        field(fields, missing, obj("planKey", chosen), "planKey", "Rencana dan versi",
                "choice", required, readonly, choices);
        // For a saved record (readonly) an explicit planKey must equal the stored one, so the plan
        // of a saved record cannot be switched here.
        if (readonly && args.has("planKey")) need(chosen.equals(planKey(body)), "Rencana sumber tersimpan dipertahankan.");
        if (!chosen.isBlank()) {
            if (selected == null) blocking.put("Acuan rencana tidak tersedia pada lokasi ini.");
            else {
                NativePlanning.selectPlan(host.store(), host.site(), body, selected);
                put(extra, "plan", selected); put(extra, "currentPlan",
                        NativePlanning.get(host.store(), host.site(), selected.optJSONObject("plan").optString("id")));
            }
        }
    }
    /**
     * Same flow as selectPlan for supporting jobs. The version is taken from the job row's body,
     * so "j@2" names job j at body version 2.
     */
    private static void selectJob(NativeFeatureHost host, JSONObject args, JSONObject body,
                                  JSONObject extra, JSONArray fields, JSONArray missing,
                                  JSONArray blocking, boolean required, boolean readonly) {
        JSONArray jobs = bounded(NativeField.jobChoices(host.store(), host.site(), body));
        JSONArray choices = new JSONArray(); String chosen = args.has("jobKey") ? args.optString("jobKey") : jobKey(body); JSONObject selected = null;
        for (int i = 0; i < jobs.length(); i++) {
            JSONObject row = jobs.optJSONObject(i), b = row.optJSONObject("body");
            String key = row.optString("id") + "@" + b.optInt("version");
            choices.put(obj("id", key, "label", b.optString("name") + " · versi "
                    + b.optInt("version") + " · " + b.optString("targetQuantity") + " " + b.optString("unit")));
            if (chosen.equals(key)) selected = row;
        }
        field(fields, missing, obj("jobKey", chosen), "jobKey", "Pekerjaan pendukung dan versi",
                "choice", required, readonly, choices);
        if (readonly && args.has("jobKey")) need(chosen.equals(jobKey(body)), "Pekerjaan sumber tersimpan dipertahankan.");
        if (!chosen.isBlank()) {
            if (selected == null) blocking.put("Versi pekerjaan pendukung tidak tersedia pada lokasi ini.");
            else {
                NativeField.selectJob(host.store(), host.site(), body, selected);
                put(extra, "job", selected); put(extra, "currentJob",
                        NativeField.get(host.store(), host.site(), selected.optString("id")));
            }
        }
    }

    /**
     * Builds the review projection for one tool call. It assembles the body from the stored
     * record, or from host defaults, plus the arguments. It collects field descriptors, missing
     * keys, blocking messages and warnings, and records every source row it read in extra for the
     * sourceHash. It has no storage writes of its own. Any writes inside the NativePlanning,
     * NativeField and NativeWork calls it makes are not shown.
     */
    private static JSONObject project(NativeFeatureHost host, String tool, JSONObject args,
                                      String operationId) {
        String kind = kind(tool, args); boolean edit = "field.edit".equals(tool);
        boolean draft = "draft".equals(args.optString("saveMode"));
        JSONArray fields = new JSONArray(), missing = new JSONArray(),
                blocking = new JSONArray(), warnings = new JSONArray();
        JSONObject extra = new JSONObject(), body = new JSONObject();
        JSONObject selected = null; int base = 0, working = 0;
        // Edit flow asks for the kind first and then the record. Each early return leaves the
        // required key in missing, so canCommit stays false until both are chosen.
        if (edit) {
            field(fields, missing, args, "kind", "Jenis catatan lapangan", "choice", true, false,
                    choices("qc", "opname", "constraint", "job", "support", "materialStock", "material", "profile"));
            if (kind.isBlank()) return pack(host, tool, args, body, fields, missing, blocking,
                    warnings, extra, 0, 0, "Pilih jenis dan catatan yang akan diubah.");
            JSONArray rows = rows(host.store(), host.site(), kind);
            field(fields, missing, args, "recordId", "Catatan yang akan diubah", "choice",
                    true, false, options(rows));
            if (args.optString("recordId").isBlank()) return pack(host, tool, args, body, fields,
                    missing, blocking, warnings, extra, 0, 0,
                    "Pilih catatan tersimpan; tidak dibuat catatan pengganti.");
            selected = selected(rows, args.optString("recordId"));
            // The chosen row must also belong to the host's current site, not only match the id.
            need(selected != null && selected.optString("site").equals(host.site()),
                    "Catatan tidak tersedia pada lokasi dan jenis ini.");
            // base is the stored row's revision and working is the revision of a pending working
            // change, 0 when none. The body starts from the working body when one exists, so edits
            // continue that change.
            base = selected.optInt("revision");
            JSONObject w = NativeField.working(host.store(), host.site(), selected.optString("id"));
            working = w == null ? 0 : w.optInt("revision");
            body = NativeJson.copy(w == null ? selected.optJSONObject("body") : w.optJSONObject("body"));
            put(extra, "previous", selected); put(extra, "working", w);
        }
        // saved is true only when editing a row whose status is saved. It makes identity fields
        // readonly, requires a reason, and turns draft commits into working saves.
        boolean saved = selected != null && "saved".equals(selected.optString("status"));
        // A new record starts with the host's person and jobDesk and an empty photo list. An
        // edited record keeps its stored values.
        if (selected == null) { put(body, "person", host.person()); put(body, "jobDesk", host.jobDesk()); put(body, "photos", new JSONArray()); }
        // Copies every non-COMMON argument into the body. For a saved row, each listed date or
        // source-identity key already in the body must match canonically. For example, a different
        // reportDate for a saved record throws.
        for (Iterator<String> it = args.keys(); it.hasNext();) {
            String k = it.next();
            if (COMMON.contains(k)) continue;
            if (saved && Set.of("reportDate", "date", "unitId", "sourceMeterId", "materialStockId",
                    "movement", "sourceActivityId").contains(k) && body.has(k)) {
                need(NativeJson.canonical(body.opt(k)).equals(NativeJson.canonical(args.opt(k))),
                        "Tanggal dan identitas sumber tersimpan dipertahankan: " + NativeField.label(k));
            }
            put(body, k, args.opt(k));
        }
        // Photo lists are replaced only when the arguments carry them. Otherwise the stored lists
        // stay in the body.
        for (String key : List.of("photos", "resolutionPhotos", "cancellationPhotos")) {
            if (args.has(key)) put(body, key, NativeSupply.array(args.optJSONArray(key)));
        }
        if (!body.has("photos")) put(body, "photos", new JSONArray());
        // Picks the date key per kind: startDate for job (which may lie ahead), date for profile,
        // reportDate otherwise, and none for materialStock. It is required unless drafting and
        // readonly for saved records, except jobs.
        if (!"materialStock".equals(kind)) {
            String k = "job".equals(kind) ? "startDate" : "profile".equals(kind) ? "date" : "reportDate";
            field(fields, missing, body, k, NativeField.label(k), "job".equals(kind) ? "future-date" : "date",
                    !draft, saved && !"job".equals(kind), null);
        }
        // Plan selection is offered for five kinds but required only for qc and opname outside
        // drafts. It is locked for saved records.
        if (Set.of("constraint", "job", "qc", "opname", "material").contains(kind))
            selectPlan(host, args, body, extra, fields, missing, blocking,
                    (Set.of("qc", "opname").contains(kind)) && !draft, saved);
        switch (kind) {
            case "material" -> material(host, args, body, extra, fields, missing, blocking, warnings, saved, draft);
            case "profile" -> profile(host, args, body, extra, fields, missing, blocking, warnings, saved, draft);
            case "opname" -> opname(host, args, body, extra, fields, missing, blocking, warnings, saved, draft);
            case "support" -> {
                selectJob(host, args, body, extra, fields, missing, blocking, true, saved);
                addLabeledField(fields, missing, body, "quantity", "number", !draft); addLabeledField(fields, missing, body, "note", "multiline", false);
                // A support report defaults to not_checked. Once it is needs_repair or checked,
                // inspector, note, reference and date become required outside drafts, and
                // needs_repair also requires followUp.
                if (empty(body, "inspection")) put(body, "inspection", "not_checked");
                field(fields, missing, body, "inspection", "Status pemeriksaan", "choice", true, false,
                        choices("not_checked", "needs_repair", "checked"));
                boolean notChecked = "not_checked".equals(body.optString("inspection"));
                for (String key : List.of("inspector", "inspectionNote", "inspectionRef"))
                    addLabeledField(fields, missing, body, key,
                            "inspectionNote".equals(key) ? "multiline" : "text", !notChecked && !draft);
                addLabeledField(fields, missing, body, "inspectionDate", "date", !notChecked && !draft);
                if ("needs_repair".equals(body.optString("inspection")))
                    addLabeledField(fields, missing, body, "followUp", "multiline", !draft);
                // The site's support list goes into extra, so any change to it alters the
                // sourceHash and stops a later commit of this review.
                put(extra, "supportReports", bounded(NativeField.list(host.store(), host.site(), "support")));
                warnings.put("Jumlah adalah hasil tambahan tanggal pilihan, bukan total kumulatif. Pemeriksaan tidak diisi sebagai lulus secara otomatis.");
            }
            case "job" -> {
                field(fields, missing, body, "workType", "Jenis pekerjaan pendukung", "choice", !draft, false,
                        choices("Drainase", "Gorong-gorong", "Jembatan"));
                for (String key : List.of("name", "location", "pic")) addLabeledField(fields, missing, body, key, "text", !draft);
                addLabeledField(fields, missing, body, "targetQuantity", "number", !draft);
                field(fields, missing, body, "unit", "Satuan target", "choice", !draft, false,
                        choices("m", "m²", "m³", "unit"));
                // The job version is always the base revision plus one: a new job (base 0) gets
                // version 1, and an edit of revision 4 gets 5.
                put(body, "version", base + 1);
                warnings.put("Koordinat dan geometri tidak dibuat atau diubah lewat percakapan. Gunakan peta/formulir asli untuk masukan manual; lokasi teks tidak menjadi koordinat.");
            }
            case "constraint" -> {
                // A constraint defaults to open. in_progress and resolved require followUp, pic
                // and targetDate outside drafts. resolved also requires resolution note, person
                // and date, plus resolutionRef only when there are no resolution photos.
                if (empty(body, "caseStatus")) put(body, "caseStatus", "open");
                field(fields, missing, body, "category", "Jenis kendala", "choice", !draft, false,
                        choices("Cuaca", "Material", "Alat", "Akses", "Tenaga kerja", "Keselamatan", "Lainnya"));
                addLabeledField(fields, missing, body, "description", "multiline", !draft); addLabeledField(fields, missing, body, "impact", "multiline", false);
                field(fields, missing, body, "caseStatus", "Status penanganan", "choice", true, false,
                        choices("open", "in_progress", "resolved"));
                addLabeledField(fields, missing, body, "updatedDate", "date", !draft);
                boolean open = "open".equals(body.optString("caseStatus")), resolved = "resolved".equals(body.optString("caseStatus"));
                addLabeledField(fields, missing, body, "followUp", "multiline", !open && !draft);
                addLabeledField(fields, missing, body, "pic", "text", !open && !draft);
                addLabeledField(fields, missing, body, "targetDate", "future-date", !open && !draft);
                if (resolved) {
                    addLabeledField(fields, missing, body, "resolutionNote", "multiline", !draft);
                    addLabeledField(fields, missing, body, "resolvedBy", "text", !draft);
                    addLabeledField(fields, missing, body, "resolvedDate", "date", !draft);
                    addLabeledField(fields, missing, body, "resolutionRef", "text",
                            !draft && (body.optJSONArray("resolutionPhotos") == null || body.optJSONArray("resolutionPhotos").length() == 0));
                    warnings.put("Status selesai memerlukan hasil dan bukti penyelesaian yang dinyatakan petugas; bukan persetujuan server.");
                }
            }
            case "materialStock" -> {
                // Name, location and unit of a stock identity become readonly once saved.
                // minQuantity stays optional.
                for (String key : List.of("name", "location")) field(fields, missing, body, key, NativeField.label(key), "text", !draft, saved, null);
                field(fields, missing, body, "unit", "Satuan persediaan", "choice", !draft, saved, choices("m³", "ton", "kg", "unit"));
                addLabeledField(fields, missing, body, "minQuantity", "number", false);
                put(extra, "materialIdentities", bounded(NativeField.list(host.store(), host.site(), "materialStock")));
                warnings.put("Mendaftarkan jenis material tidak membuat stok awal atau saldo nol. Stok awal dicatat terpisah dengan dasar yang sebenarnya.");
            }
            case "qc" -> {
                addLabeledField(fields, missing, body, "inspectionType", "text", !draft);
                addLabeledField(fields, missing, body, "fromM", "number", !draft);
                addLabeledField(fields, missing, body, "toM", "number", !draft);
                for (String key : List.of("observation", "testNotes")) addLabeledField(fields, missing, body, key, "multiline", false);
                addLabeledField(fields, missing, body, "thicknessCm", "number", false);
                warnings.put("QC menyimpan temuan; mutu tetap Belum dapat dinilai tanpa acuan yang sah.");
            }
            // Only the eight listed kinds have a projection, and any other kind stops here.
            default -> throw new IllegalStateException("Jenis pekerjaan belum tersedia.");
        }
        addLabeledField(fields, missing, body, "notes", "multiline", false);
        // The recording person is always required and readonly, and comes from the body rather
        // than the arguments.
        field(fields, missing, body, "person", "Pencatat sumber", "text", true, true, null);
        // saveMode and reason are read from the arguments, not the body. A reason is required only
        // when changing a saved record.
        field(fields, missing, args, "saveMode", "Cara menyimpan", "choice", true, false,
                choices("saved", "draft"));
        if (edit && saved) field(fields, missing, args, "reason", "Alasan perubahan", "multiline", true, false, null);
        // Second pass over all non-blank values. Numbers must pass NativeRules.quantity. Dates
        // must be valid and not start with "0000-", and "date" values must not compare above
        // NativeRules.today() as strings. Choice values must equal a listed id. Any failure adds
        // the key to missing and its message to blocking.
        for (int i = 0; i < fields.length(); i++) {
            JSONObject key = fields.optJSONObject(i); String value = key.optString("value"), type = key.optString("type");
            if (value.isBlank()) continue;
            try {
                if ("number".equals(type)) NativeRules.quantity(value);
                if ("date".equals(type) || "future-date".equals(type)) {
                    need(NativeRules.validDate(value) && !value.startsWith("0000-")
                            && (!"date".equals(type) || value.compareTo(NativeRules.today()) <= 0),
                            "Periksa " + key.optString("label") + ".");
                }
                if (key.optJSONArray("choices") != null) {
                    boolean match = false; JSONArray choices = key.optJSONArray("choices");
                    for (int j = 0; j < choices.length(); j++) match |= value.equals(choices.optJSONObject(j).optString("id"));
                    need(match, "Periksa pilihan " + key.optString("label") + ".");
                }
            } catch (Exception e) {
                missing(missing, key.optString("key"));
                blocking.put(e.getMessage());
            }
        }
        // Non-empty photo lists must pass NativeEvidence.validPhotos for this site. Only an
        // unchanged old list in a working change of a saved record becomes a warning. Every other
        // failure blocks.
        for (String key : List.of("photos", "resolutionPhotos", "cancellationPhotos")) {
            JSONArray p = body.optJSONArray(key);
            if (p != null && p.length() > 0 && !NativeEvidence.validPhotos(p, host.site())) {
                if (saved && draft && !args.has(key)) {
                    warnings.put("Bukti lama belum tersedia pada perangkat; disimpan sebagai perubahan sementara, bukan bukti baru: " + key + ".");
                } else {
                    blocking.put("Foto bukti asli tidak tersedia, berbeda lokasi, atau berubah: " + key + ".");
                }
            }
        }
        // The marker goes into the body before validation, so it is part of the reviewed body
        // compared at commit and saved into the row.
        put(body, MARKER, obj("schema", 1, "operationId", operationId, "tool", tool));
        // Validation runs only when nothing is missing or blocking. A working change of a saved
        // record only gets NativeWork.bodyBudget. Every other body is replaced by
        // NativeField.validate's result, and a failure becomes a blocking message, with a generic
        // one when it has no message.
        if (missing.length() == 0 && blocking.length() == 0) {
            try {
                if (saved && draft) NativeWork.bodyBudget(body);
                else body = NativeField.validate(host.store(), host.site(), kind,
                        selected == null ? "" : selected.optString("id"), body, selected, draft);
            } catch (Exception e) { blocking.put(e.getMessage() == null ? "Periksa rincian melalui formulir asli." : e.getMessage()); }
        }
        // The summary states the action, kind, site and recorder, then whether this is a draft or
        // a local record.
        StringBuilder summary = new StringBuilder((edit ? "Ubah " : "Tambah ") + title(kind) + " · "
                + NativeSites.label(host.store(), host.site()) + "\nPencatat sumber: "
                + body.optString("person") + (draft ? "\nDraf/perubahan sementara; belum masuk hasil tersimpan."
                : "\nCatatan lokal; belum diterima atau disetujui server."));
        for (int i = 0; i < fields.length(); i++) {
            JSONObject f = fields.optJSONObject(i);
            // Skips blank values and fields already in the heading, and shows choice labels
            // instead of ids. Values are cut to 140 characters. A line that would take the summary
            // past 1700 characters, such as 200 characters at length 1600, ends it with a note
            // instead.
            if (f.optString("value").isBlank() || Set.of("recordId", "kind", "person", "saveMode").contains(f.optString("key"))) continue;
            String label = f.optString("value");
            JSONArray choices = f.optJSONArray("choices");
            for (int j = 0; choices != null && j < choices.length(); j++)
                if (label.equals(choices.optJSONObject(j).optString("id"))) label = choices.optJSONObject(j).optString("label");
            if (label.length() > 140) label = label.substring(0, 140) + "…";
            String line = "\n" + f.optString("label") + ": " + label;
            if (summary.length() + line.length() > 1700) {
                summary.append("\nRincian panjang tetap ada pada kolom tinjauan.");
                break;
            }
            summary.append(line);
        }
        return pack(host, tool, args, body, fields, missing, blocking, warnings, extra,
                base, working, summary.toString());
    }
    /**
     * Combines the projection parts into one object. canCommit holds only when missing and
     * blocking are both empty. sourceHash fingerprints extra, the source rows read, and the
     * expected revisions are those commit later passes to the store.
     */
    private static JSONObject pack(NativeFeatureHost host, String tool, JSONObject args,
                                   JSONObject body, JSONArray fields, JSONArray missing,
                                   JSONArray blocking, JSONArray warnings, JSONObject extra,
                                   int base, int working, String summary) {
        return obj("body", body, "fields", fields, "missing", missing, "blocking", blocking,
                "warnings", warnings, "canCommit", missing.length() == 0 && blocking.length() == 0,
                "sourceHash", NativeJson.fingerprint(extra), "expectedRevision", base,
                "expectedWorkRevision", working, "title", title(kind(tool, args)), "summary", summary);
    }

    /**
     * Projects a material movement against a stock item of this site. A receipt is tied to a
     * saved, conflict-free retase run and its measured quantity. Opening and use take a typed
     * quantity, and use may link a supporting job. When the stock and date allow, it adds the book
     * balance as a warning.
     */
    private static void material(NativeFeatureHost host, JSONObject args, JSONObject body,
                                 JSONObject extra, JSONArray fields, JSONArray missing,
                                 JSONArray blocking, JSONArray warnings, boolean saved, boolean draft) {
        JSONArray stocks = bounded(NativeWork.materialChoices(host.store(), host.site(), body));
        JSONObject stock = selected(stocks, body.optString("materialStockId"));
        field(fields, missing, body, "materialStockId", "Material pada lokasi ini", "choice",
                true, saved, options(stocks));
        // A chosen stock id that is not among this site's choices blocks instead of being dropped.
        if (stock != null) { NativeWork.selectStock(host.store(), host.site(), body, stock); put(extra, "stock", stock); }
        else if (!empty(body, "materialStockId")) blocking.put("Persediaan material sumber tidak tersedia pada lokasi ini.");
        field(fields, missing, body, "movement", "Jenis catatan material", "choice", true, saved,
                choices("opening", "receipt", "use"));
        String movement = body.optString("movement");
        // Only saved retase runs with no _conflict flag on the row or its body are offered. A
        // chosen id outside them is not matched and blocks.
        if ("receipt".equals(movement)) {
            JSONArray runs = bounded(NativeField.operationalChoices(host.store(), host.site(), "retase", body));
            JSONArray choices = new JSONArray(); JSONObject run = null;
            for (int i = 0; i < runs.length(); i++) {
                JSONObject row = runs.optJSONObject(i), b = row.optJSONObject("body");
                if (!"saved".equals(row.optString("status")) || row.optBoolean("_conflict") || b.optBoolean("_conflict")) continue;
                choices.put(obj("id", row.optString("id"), "label", b.optString("date") + " · "
                        + b.optString("material") + " · " + (b.optString("quantity").isBlank()
                        ? "jumlah terukur belum ada" : b.optString("quantity") + " " + b.optString("unit"))));
                if (row.optString("id").equals(body.optString("sourceActivityId"))) run = row;
            }
            field(fields, missing, body, "sourceActivityId", "Retase terukur sumber", "choice", !draft, saved, choices);
            if (run != null) {
                // receiptConfirmed keeps an earlier confirmation only when the arguments do not
                // set it and the source fingerprint is unchanged after reselection. Otherwise a
                // changed source requires confirming again.
                String oldFingerprint = body.optString("sourceFingerprint");
                boolean oldConfirmed = body.optBoolean("receiptConfirmed");
                NativeField.selectOperational(host.store(), host.site(), body, "retase", run);
                put(body, "receiptConfirmed", args.has("receiptConfirmed") ? args.optBoolean("receiptConfirmed")
                        : oldConfirmed && oldFingerprint.equals(body.optString("sourceFingerprint")));
                put(extra, "retase", run);
                JSONObject b = run.optJSONObject("body");
                // A run without quantity, unit or measurement basis blocks, because the receipt
                // quantity is taken from it.
                if (b.optString("quantity").isBlank() || b.optString("unit").isBlank()
                        || b.optString("measurement").isBlank())
                    blocking.put("Retase sumber belum memiliki jumlah, satuan, dan dasar ukur. Rit tidak dapat diubah menjadi kuantitas material secara otomatis.");
            } else if (!empty(body, "sourceActivityId")) blocking.put("Retase sumber tidak tersedia atau masih berkonflik.");
            // The receipt quantity comes from the selected run, so the field is readonly and not
            // required.
            field(fields, missing, body, "quantity", "Jumlah mengikuti hasil ukur retase", "number", false, true, null);
            field(fields, missing, body, "receiptConfirmed", "Material benar-benar diterima sesuai sumber yang ditampilkan",
                    "check", !draft && !body.optBoolean("receiptCancelled"), false, null);
            addLabeledField(fields, missing, body, "receivedBy", "text", !draft && !body.optBoolean("receiptCancelled"));
            addLabeledField(fields, missing, body, "receiptRef", "text", !draft && !body.optBoolean("receiptCancelled"));
            // Cancelling a receipt is offered only for saved records. Once ticked, reason, person
            // and date are required outside drafts, and confirmation, receiver and reference stop
            // being required.
            if (saved) {
                field(fields, missing, body, "receiptCancelled", "Arsipkan pembatalan penerimaan dengan bukti",
                        "check", false, false, null);
                if (body.optBoolean("receiptCancelled")) {
                    addLabeledField(fields, missing, body, "cancellationReason", "multiline", !draft);
                    addLabeledField(fields, missing, body, "cancelledBy", "text", !draft);
                    addLabeledField(fields, missing, body, "cancelledDate", "date", !draft);
                }
            }
        } else {
            // Opening and use take a typed quantity, and opening also needs a reference. For use,
            // destinationNote becomes required outside drafts only when neither a plan nor a
            // supporting job is linked.
            addLabeledField(fields, missing, body, "quantity", "number", !draft);
            if ("opening".equals(movement)) addLabeledField(fields, missing, body, "openingRef", "text", !draft);
            if ("use".equals(movement)) {
                selectJob(host, args, body, extra, fields, missing, blocking, false, saved);
                addLabeledField(fields, missing, body, "destinationNote", "multiline",
                        !draft && body.optString("planId").isBlank() && body.optString("supportingJobId").isBlank());
            }
        }
        addLabeledField(fields, missing, body, "note", "multiline", false);
        // The ledger is read only for a chosen stock and a valid reportDate. A null balance or a
        // read failure becomes a warning, never zero or a block. The ledger in extra ties the
        // commit to the balance seen at review.
        if (stock != null && NativeRules.validDate(body.optString("reportDate"))) {
            try { JSONObject ledger = NativeField.materialLedger(host.store(), host.site(),
                    stock.optString("id"), body.optString("reportDate")); put(extra, "ledger", ledger);
                warnings.put(ledger.isNull("balance")
                        ? "Saldo material belum dapat dipastikan dari stok awal dan sumber yang tersedia; tidak dianggap nol."
                        : "Saldo buku sebelum perubahan: " + ledger.optString("balance") + " "
                        + stock.optJSONObject("body").optString("unit") + ". Ini saldo catatan, bukan hasil hitung fisik.");
            } catch (Exception e) { warnings.put("Saldo material belum dapat dibaca. Rincian sumber perlu diperiksa melalui formulir asli."); }
        }
    }

    /**
     * Projects a unit placement and condition record. An optional saved meter reading may fix the
     * unit, and the unit choices follow the site's units. Service due fields depend on the unit's
     * meter type.
     */
    private static void profile(NativeFeatureHost host, JSONObject args, JSONObject body,
                                JSONObject extra, JSONArray fields, JSONArray missing,
                                JSONArray blocking, JSONArray warnings, boolean saved, boolean draft) {
        JSONArray readings = bounded(NativeField.operationalChoices(host.store(), host.site(), "operation", body));
        JSONArray choices = new JSONArray(); JSONObject reading = null;
        for (int i = 0; i < readings.length(); i++) {
            JSONObject row = readings.optJSONObject(i), b = row.optJSONObject("body");
            if (!"saved".equals(row.optString("status")) || row.optBoolean("_conflict") || b.optBoolean("_conflict")) continue;
            choices.put(obj("id", row.optString("id"), "label", b.optString("unitCode") + " · "
                    + b.optString("date") + " · " + b.optString("meterType")));
            if (row.optString("id").equals(body.optString("sourceMeterId"))) reading = row;
        }
        // The meter reading is optional, but a chosen reading must belong to the same unit as any
        // unit already in the body.
        field(fields, missing, body, "sourceMeterId", "Bacaan operasional sumber (opsional)", "choice", false, saved, choices);
        if (reading != null) {
            String selectedUnit = body.optString("unitId"), readingUnit = reading.optJSONObject("body").optString("unitId");
            if (!selectedUnit.isBlank() && !selectedUnit.equals(readingUnit)) blocking.put("Unit tidak sama dengan laporan meter yang dipilih.");
            NativeField.selectOperational(host.store(), host.site(), body, "operation", reading);
            put(extra, "meter", reading);
        } else if (!empty(body, "sourceMeterId")) blocking.put("Laporan meter sumber tidak tersedia pada lokasi ini.");
        // Choices leave out conflicting units, but selected() searches the full list, so a stored
        // conflicting unit id can still resolve.
        JSONArray units = bounded(NativeWork.unitChoices(host.store(), host.site(), body)), unitChoices = new JSONArray();
        JSONObject unit = selected(units, body.optString("unitId"));
        for (int i = 0; i < units.length(); i++) {
            JSONObject row = units.optJSONObject(i);
            if (!row.optBoolean("_conflict") && !row.optJSONObject("body").optBoolean("_conflict"))
                unitChoices.put(obj("id", row.optString("id"), "label", row.optJSONObject("body").optString("code") + " · " + row.optJSONObject("body").optString("type")));
        }
        // With a reading but no matching unit, NativeField.profileUnit derives the unit from the
        // reading. The unit is appended as a choice so the later choice check accepts it, and a
        // failure blocks.
        if (unit == null && reading != null) try { JSONObject source = NativeField.profileUnit(host.store(), host.site(), body, null);
            unit = source; unitChoices.put(obj("id", source.optString("id"), "label", source.optJSONObject("body").optString("code") + " · mengikuti bukti meter terpilih")); }
            catch (Exception e) { blocking.put(e.getMessage()); }
        // The unit is readonly for saved records and whenever a meter reading decides it.
        field(fields, missing, body, "unitId", "Unit yang ditempatkan", "choice", true, saved || reading != null, unitChoices);
        if (unit != null) { NativeWork.selectUnit(host.store(), host.site(), body, unit); put(extra, "unit", unit); }
        for (String key : List.of("location", "operator")) addLabeledField(fields, missing, body, key, "text", !draft);
        field(fields, missing, body, "condition", "Kondisi unit", "choice", !draft, false,
                new JSONArray().put(obj("id", "ready", "label", "Siap bekerja"))
                        .put(obj("id", "working", "label", "Sedang bekerja")).put(obj("id", "standby", "label", "Siaga"))
                        .put(obj("id", "broken", "label", "Rusak")).put(obj("id", "service", "label", "Perawatan")));
        // Service due fields follow the unit's meter text. "HM" shows serviceDueHM, "KM" shows
        // serviceDueKM, and a text containing both shows both.
        String meter = unit == null ? "" : unit.optJSONObject("body").optString("meter");
        if (meter.contains("HM")) addLabeledField(fields, missing, body, "serviceDueHM", "number", false);
        if (meter.contains("KM")) addLabeledField(fields, missing, body, "serviceDueKM", "number", false);
        put(extra, "profiles", bounded(NativeField.list(host.store(), host.site(), "profile")));
        warnings.put("Batas servis adalah nilai HM/KM absolut yang diisi petugas. Tidak ditambah atau dinyatakan selesai secara otomatis.");
    }

    /**
     * Projects a work acceptance check against a saved, conflict-free physical report. The
     * decision and three check choices decide which inspection, repair and acceptance fields are
     * required.
     */
    private static void opname(NativeFeatureHost host, JSONObject args, JSONObject body,
                               JSONObject extra, JSONArray fields, JSONArray missing,
                               JSONArray blocking, JSONArray warnings, boolean saved, boolean draft) {
        JSONArray reports = bounded(NativeField.operationalChoices(host.store(), host.site(), "physical", body));
        JSONArray choices = new JSONArray(); JSONObject report = null;
        for (int i = 0; i < reports.length(); i++) {
            JSONObject row = reports.optJSONObject(i), b = row.optJSONObject("body");
            if (!"saved".equals(row.optString("status")) || row.optBoolean("_conflict") || b.optBoolean("_conflict")) continue;
            choices.put(obj("id", row.optString("id"), "label", b.optString("date") + " · "
                    + b.optString("workType") + " · STA " + b.optString("fromM") + "–" + b.optString("toM")));
            if (row.optString("id").equals(body.optString("sourceReportId"))) report = row;
        }
        field(fields, missing, body, "sourceReportId", "Realisasi sumber", "choice", !draft, saved, choices);
        if (report != null) {
            String old = body.optString("sourceFingerprint");
            NativeField.selectOperational(host.store(), host.site(), body, "physical", report); put(extra, "physical", report);
            // When a saved ready or accepted record gets a different source fingerprint, a
            // sourceReviewed tick from the arguments becomes required. prepare resets that tick
            // whenever the fingerprint moves again.
            if (saved && !old.equals(body.optString("sourceFingerprint"))
                    && Set.of("ready", "accepted").contains(body.optString("decision")))
                field(fields, missing, args, "sourceReviewed",
                        "Saya sudah membaca dan memeriksa sumber realisasi terbaru", "check", true, false, null);
        } else if (!empty(body, "sourceReportId")) blocking.put("Realisasi sumber tidak tersedia pada lokasi ini.");
        for (String key : List.of("fromM", "toM")) addLabeledField(fields, missing, body, key, "number", !draft);
        for (String key : List.of("widthM", "thicknessCm")) addLabeledField(fields, missing, body, key, "number", false);
        // Decision and checks default to pending and unchecked, so the required choice fields
        // always hold a value.
        if (empty(body, "decision")) put(body, "decision", "pending");
        field(fields, missing, body, "decision", "Hasil pemeriksaan", "choice", true, false,
                choices("pending", "repair", "ready", "accepted"));
        // ready covers both ready and accepted. repair is also set when any of the three checks is
        // repair, making findings and followUp required outside drafts.
        boolean ready = Set.of("ready", "accepted").contains(body.optString("decision")),
                repair = "repair".equals(body.optString("decision")), accepted = "accepted".equals(body.optString("decision"));
        for (String key : List.of("dimensionsCheck", "materialCheck", "compactionCheck")) {
            if (empty(body, key)) put(body, key, "unchecked");
            field(fields, missing, body, key, NativeField.label(key), "choice", true, false,
                    choices("unchecked", "ok", "repair"));
            repair |= "repair".equals(body.optString(key));
        }
        for (String key : List.of("method", "reference", "inspector")) addLabeledField(fields, missing, body, key, "text", ready && !draft);
        addLabeledField(fields, missing, body, "inspectionDate", "date", ready && !draft);
        addLabeledField(fields, missing, body, "findings", "multiline", repair && !draft);
        addLabeledField(fields, missing, body, "followUp", "multiline", repair && !draft);
        addLabeledField(fields, missing, body, "pic", "text", false); addLabeledField(fields, missing, body, "targetDate", "future-date", false);
        for (String key : List.of("acceptedBy", "acceptedDate", "acceptanceRef"))
            addLabeledField(fields, missing, body, key, "acceptedDate".equals(key) ? "date" : "text", accepted && !draft);
        warnings.put("Penerimaan dan pemeriksaan adalah pernyataan petugas dengan bukti yang diisi, bukan persetujuan server atau berita acara bertanda tangan.");
    }

    /**
     * Checks that the envelope has schema 1, a supported tool and a reviewHash equal to one
     * recomputed from the envelope. It checks the scope, then loads the stored record for the
     * operation. The stored prepared envelope must equal the given one canonically. Returns the
     * stored record with its state, result and rowHash.
     */
    private static JSONObject receipt(NativeFeatureHost host, JSONObject envelope) throws Exception {
        need(envelope != null && envelope.optInt("schema") == 1 && supported(envelope.optString("tool"))
                && envelope.optString("reviewHash").equals(NativeAssistantAgentTools.reviewHash(envelope)),
                "Rincian tinjauan berubah.");
        NativeAssistantAgentTools.requireScope(host, envelope.optJSONObject("scope"));
        JSONObject stored = NativeAccountSecure.read(host.store().context(),
                NativeAssistantAgentTools.namespace(FAMILY, envelope.optJSONObject("scope"), envelope.optString("operationId")));
        need(stored != null && NativeJson.canonical(envelope).equals(NativeJson.canonical(stored.optJSONObject("prepared"))),
                "Salinan langkah tidak ditemukan atau berbeda.");
        return stored;
    }
    /**
     * True only when the row's body carries a marker with the envelope's operationId and tool. A
     * null row or body gives false.
     */
    private static boolean marker(JSONObject row, JSONObject envelope) {
        JSONObject body = row == null ? null : row.optJSONObject("body"),
                m = body == null ? null : body.optJSONObject(MARKER);
        return m != null && envelope.optString("operationId").equals(m.optString("operationId"))
                && envelope.optString("tool").equals(m.optString("tool"));
    }
    /**
     * Searches this site's saved and draft rows of the envelope's kind for the operation marker.
     * It returns null when none is found and throws when two rows carry it.
     */
    private static JSONObject existing(NativeFeatureHost host, JSONObject envelope) {
        String kind = kind(envelope.optString("tool"), envelope.optJSONObject("args"));
        JSONArray rows = rows(host.store(), host.site(), kind);
        JSONObject found = null;
        for (int i = 0; i < rows.length(); i++) if (marker(rows.optJSONObject(i), envelope)) {
            need(found == null, "Penanda operasi ganda. Periksa catatan asli.");
            found = rows.optJSONObject(i);
        }
        return found;
    }
    /**
     * Every key of the reviewed body must equal the stored body's value canonically. Extra keys in
     * the stored row are allowed, so values added by the store still match.
     */
    private static boolean contains(JSONObject row, JSONObject envelope) {
        if (row == null || !marker(row, envelope)) return false;
        JSONObject rows = envelope.optJSONObject("body"), stored = row.optJSONObject("body");
        for (Iterator<String> it = rows.keys(); it.hasNext();) {
            String key = it.next();
            if (!NativeJson.canonical(rows.opt(key)).equals(NativeJson.canonical(stored.opt(key)))) return false;
        }
        return true;
    }
    /**
     * Looks for the row that shows this operation was already applied, or returns null. A
     * working_saved result is accepted only if the current working row still has the stored
     * fingerprint. Without a result, it checks a draft edit's working row or a marked record,
     * which must contain the reviewed body. With a result, the record must match rowHash directly
     * or through a history snapshot.
     */
    private static JSONObject proof(NativeFeatureHost host, JSONObject envelope,
                                    JSONObject stored) {
        JSONObject result = stored.optJSONObject("result");
        if (result != null && "working_saved".equals(result.optString("status"))) {
            JSONObject row = NativeField.working(host.store(), host.site(), result.optString("recordId"));
            return row != null && NativeJson.fingerprint(row).equals(stored.optString("rowHash")) ? row : null;
        }
        if (result == null) {
            JSONObject args = envelope.optJSONObject("args");
            if ("field.edit".equals(envelope.optString("tool"))
                    && "draft".equals(args.optString("saveMode")) && !args.optString("recordId").isBlank()) {
                JSONObject working = NativeField.working(host.store(), host.site(), args.optString("recordId"));
                if (marker(working, envelope)) {
                    need(contains(working, envelope),
                            "Perubahan sementara berbeda dari tinjauan.");
                    return working;
                }
            }
            JSONObject row = existing(host, envelope);
            need(row == null || contains(row, envelope), "Catatan dengan penanda operasi berbeda dari tinjauan.");
            return row;
        }
        JSONObject row = NativeField.get(host.store(), host.site(), result.optString("recordId"));
        if (row == null) return null;
        if (NativeJson.fingerprint(row).equals(stored.optString("rowHash"))) return row;
        // The row changed since the commit; look for the committed state among its history snapshots.
        JSONArray history = bounded(NativeField.history(host.store(), host.site(), row.optString("id")));
        // Snapshots are scanned in list order, and the first one whose fingerprint equals rowHash
        // is returned as the proof.
        for (int i = 0; i < history.length(); i++) {
            JSONObject snapshot = history.optJSONObject(i).optJSONObject("snapshot");
            if (snapshot != null && NativeJson.fingerprint(snapshot)
                    .equals(stored.optString("rowHash"))) return snapshot;
        }
        return null;
    }
    /**
     * Validates and projects the arguments and stores the review envelope for this operation,
     * returning what prepare stored. Calling again with the same operationId re-prepares while the
     * step is only prepared. Once committed or proven applied, it returns the earlier envelope and
     * requires identical arguments.
     */
    static JSONObject prepare(NativeFeatureHost host, String tool, JSONObject rawArgs,
                              String operationId) throws Exception {
        need(NativeAccountStorage.accountId(operationId), "Identitas langkah belum sah.");
        JSONObject args = normalize(tool, rawArgs), scope = NativeAssistantAgentTools.captureScope(host);
        String screen = route(tool, args);
        NativeAssistantAgentTools.requireRoute(host, screen, true);
        // The site lease object is the lock shared by prepare, review and commit, so their reads
        // and writes of the same stored record do not interleave.
        synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) {
            NativeAssistantAgentTools.requireScope(host, scope);
            String acceptedKey = NativeAssistantAgentTools.namespace(FAMILY, scope, operationId);
            JSONObject last = NativeAccountSecure.read(host.store().context(), acceptedKey);
            // An operationId already used for another tool fails. Once the step is past prepared
            // or proof shows it applied, new arguments must equal the old ones canonically, and
            // the old envelope is returned unchanged.
            if (last != null) {
                JSONObject old = last.optJSONObject("prepared");
                need(old != null && old.optString("tool").equals(tool),
                        "Identitas langkah sudah dipakai untuk alat lain.");
                NativeAssistantAgentTools.requireScope(host, old.optJSONObject("scope"));
                if (!"prepared".equals(last.optString("state")) || proof(host, old, last) != null) {
                    need(NativeJson.canonical(args).equals(NativeJson.canonical(old.optJSONObject("args"))),
                            "Langkah sudah dimulai; periksa hasil yang sama sebelum mengganti isian.");
                    return NativeJson.copy(old);
                }
            }
            // Project inside the caller's transaction, or a non-exclusive one started here.
            SQLiteDatabase db = host.store().getReadableDatabase();
            // A transaction is begun and ended here only when the caller is not already in one. A
            // caller's transaction is left for the caller to finish.
            boolean owns = !db.inTransaction();
            if (owns) db.beginTransactionNonExclusive();
            JSONObject projected, envelope;
            try {
                projected = project(host, tool, args, operationId);
                if (last != null) {
                    JSONObject previous = last.optJSONObject("prepared").optJSONObject("body"),
                            next = projected.optJSONObject("body");
                    // On re-prepare, a changed source fingerprint clears a receiptConfirmed or
                    // sourceReviewed tick, setting it to "false", and projects again. A
                    // confirmation given for the earlier source then does not carry over. That
                    // makes up to three projections.
                    if (!previous.optString("sourceFingerprint").equals(next.optString("sourceFingerprint"))) {
                        if (args.optBoolean("receiptConfirmed")) {
                            put(args, "receiptConfirmed", "false");
                            projected = project(host, tool, args, operationId);
                        }
                        if (args.optBoolean("sourceReviewed")) {
                            put(args, "sourceReviewed", "false");
                            projected = project(host, tool, args, operationId);
                        }
                    }
                }
                // The envelope stores the arguments and scope used, plus the listed projection
                // keys. reviewHash is added last, over everything else, and receipt recomputes it
                // the same way.
                envelope = obj("schema", 1, "tool", tool, "operationId", operationId,
                        "scope", scope, "args", args);
                for (String key : List.of("body", "fields", "missing", "blocking", "warnings",
                        "canCommit", "sourceHash", "expectedRevision", "expectedWorkRevision",
                        "title", "summary")) put(envelope, key, projected.opt(key));
                put(envelope, "reviewHash", NativeAssistantAgentTools.reviewHash(envelope));
                // The finished envelope must fit in MAX_BYTES, so the prepare limit of half that
                // on raw arguments leaves room for the projection.
                need(envelope.toString().getBytes(StandardCharsets.UTF_8).length <= MAX_BYTES,
                        "Rincian terlalu besar. Lanjutkan melalui formulir asli.");
                NativeAssistantAgentTools.requireScope(host, scope);
                if (owns) db.setTransactionSuccessful();
            } finally {
                if (owns) db.endTransaction();
            }
            // Writing state prepared replaces any earlier record under this key, including an
            // older prepared envelope.
            NativeAccountSecure.write(host.store().context(), acceptedKey,
                    obj("schema", 1, "state", "prepared", "prepared", envelope));
            return NativeJson.copy(envelope);
        }
    }
    /**
     * Checks the envelope against its stored copy and route and returns only the display part.
     * Body, arguments, scope and source hash are not included.
     */
    static JSONObject review(NativeFeatureHost host, JSONObject envelope) throws Exception {
        synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) {
            receipt(host, envelope);
            NativeAssistantAgentTools.requireRoute(host, route(envelope.optString("tool"),
                    envelope.optJSONObject("args")), true);
            JSONObject review = obj("schema", 1, "tool", envelope.optString("tool"),
                    "operationId", envelope.optString("operationId"), "site", host.site(),
                    "reviewHash", envelope.optString("reviewHash"));
            for (String key : List.of("fields", "missing", "blocking", "warnings", "canCommit",
                    "title", "summary")) put(review, key, envelope.opt(key));
            return review;
        }
    }
    /**
     * Status is working_saved for a working change, draft_saved for a draft row, and saved
     * otherwise. The date is the first present of reportDate, date and startDate. The flags always
     * mark the result as local only, not received, not approved and not uploaded.
     */
    private static JSONObject result(JSONObject envelope, JSONObject row, String id,
                                     boolean idempotent, boolean working) {
        JSONObject body = row.optJSONObject("body");
        String kind = kind(envelope.optString("tool"), envelope.optJSONObject("args"));
        return obj("schema", 1, "status", working ? "working_saved"
                : "draft".equals(row.optString("status")) ? "draft_saved" : "saved",
                "tool", envelope.optString("tool"), "operationId", envelope.optString("operationId"),
                "recordId", id, "kind", kind, "site", envelope.optJSONObject("scope").optString("site"),
                "date", body.optString("reportDate", body.optString("date", body.optString("startDate"))),
                "revision", row.optInt("revision"), "route", "field:detail:" + id,
                "idempotent", idempotent, "localOnly", true, "serverReceived", false,
                "approved", false, "noUpload", true);
    }
    /**
     * Saves a prepared envelope after the user approved its reviewHash. It is idempotent: when
     * proof shows the operation already applied, it returns that result, marked idempotent,
     * instead of saving again.
     */
    static JSONObject commit(NativeFeatureHost host, JSONObject envelope, String hash) throws Exception {
        // The hash the user approved must equal the envelope's reviewHash, and the envelope must
        // have been committable when prepared.
        need(envelope != null && envelope.optBoolean("canCommit")
                && envelope.optString("reviewHash").equals(hash),
                "Lengkapi dan setujui rincian tinjauan yang sama sebelum menyimpan.");
        synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) {
            JSONObject last = receipt(host, envelope);
            JSONObject args = envelope.optJSONObject("args");
            NativeAssistantAgentTools.requireRoute(host, route(envelope.optString("tool"), args), true);
            String acceptedKey = NativeAssistantAgentTools.namespace(FAMILY, envelope.optJSONObject("scope"), envelope.optString("operationId"));
            SQLiteDatabase db = host.store().getWritableDatabase(); db.beginTransaction();
            try {
                NativeAssistantAgentTools.requireScope(host, envelope.optJSONObject("scope"));
                JSONObject proof = proof(host, envelope, last), result;
                if (proof != null) {
                    // A working row is recognised by having baseRevision and no kind. The stored
                    // result is reused when present, otherwise one is built from the proof row,
                    // and the state and rowHash are recorded.
                    boolean working = proof.has("baseRevision") && !proof.has("kind");
                    result = last.optJSONObject("result") == null
                            ? result(envelope, proof, proof.optString("id", args.optString("recordId")),
                            true, working) : NativeJson.copy(last.optJSONObject("result"));
                    put(result, "idempotent", true); put(last, "state", "committed");
                    put(last, "result", result); put(last, "rowHash", NativeJson.fingerprint(proof));
                    NativeAccountSecure.write(host.store().context(), acceptedKey, last);
                    db.setTransactionSuccessful(); return result;
                }
                // Without proof, a step already marked committed, or holding a result, cannot be
                // saved again, because its row was changed or is gone.
                need(!"committed".equals(last.optString("state")) && last.optJSONObject("result") == null,
                        "Hasil langkah tidak ditemukan. Periksa sumber asli; jangan membuat pengganti otomatis.");
                // The fresh projection must still be committable, with the same sourceHash and the
                // same body. If anything differs, a still-prepared step with no marked row throws
                // Changed so the caller can prepare again, and any other state throws
                // IllegalStateException.
                JSONObject fresh = project(host, envelope.optString("tool"), args, envelope.optString("operationId"));
                if (!fresh.optBoolean("canCommit") || !fresh.optString("sourceHash").equals(envelope.optString("sourceHash"))
                        || !NativeJson.canonical(fresh.optJSONObject("body")).equals(NativeJson.canonical(envelope.optJSONObject("body")))) {
                    if ("prepared".equals(last.optString("state")) && existing(host, envelope) == null) {
                        throw new NativeAssistantAgentTools.Changed(envelope.optString("operationId"),
                                "Sumber atau revisi catatan berubah. Periksa ulang sebelum menyimpan.");
                    }
                    throw new IllegalStateException("Periksa hasil langkah yang sama sebelum mengganti isian.");
                }
                // State committing is stored before the write. If a retry then finds no proof and
                // the projection differs, it gets IllegalStateException instead of Changed.
                put(last, "state", "committing"); NativeAccountSecure.write(host.store().context(), acceptedKey, last);
                String kind = kind(envelope.optString("tool"), args), id = args.optString("recordId");
                JSONObject old = id.isBlank() ? null : NativeField.get(host.store(), host.site(), id);
                // A draft edit of a saved record is stored as a working change beside it. Every
                // other case saves the record itself, as a new record, a draft or a revision.
                boolean workingSave = old != null && "saved".equals(old.optString("status"))
                        && "draft".equals(args.optString("saveMode"));
                JSONObject saved;
                // After saveWorking the working row must contain the reviewed body, sit on the
                // expected base revision and have the next work revision. For example,
                // expectedWorkRevision 0 must give revision 1.
                if (workingSave) {
                    NativeField.saveWorking(host.store(), host.site(), id, envelope.optInt("expectedRevision"),
                            envelope.optInt("expectedWorkRevision"), NativeJson.copy(envelope.optJSONObject("body")), args.optString("reason"));
                    saved = NativeField.working(host.store(), host.site(), id);
                    need(contains(saved, envelope)
                            && saved.optInt("baseRevision") == envelope.optInt("expectedRevision")
                            && saved.optInt("revision") == envelope.optInt("expectedWorkRevision") + 1,
                            "Perubahan sementara belum cocok dengan tinjauan dan revisinya.");
                } else {
                    // NativeField.save returns the record id, which is new for a create. The saved
                    // row must contain the reviewed body, marker included.
                    id = NativeField.save(host.store(), host.site(), kind, id, envelope.optInt("expectedRevision"),
                            envelope.optInt("expectedWorkRevision"), NativeJson.copy(envelope.optJSONObject("body")),
                            "draft".equals(args.optString("saveMode")), args.optString("reason"));
                    saved = NativeField.get(host.store(), host.site(), id);
                    need(contains(saved, envelope),
                            "Hasil catatan berbeda dari tinjauan. Periksa operasi yang sama.");
                }
                need(saved != null, "Hasil belum dapat dibaca.");
                NativeAssistantAgentTools.requireScope(host, envelope.optJSONObject("scope"));
                result = result(envelope, saved, id, false, workingSave);
                // The committed state, result and rowHash of the saved row are stored, so a later
                // proof() can recognise this exact row or its history snapshot.
                put(last, "state", "committed"); put(last, "result", result);
                put(last, "rowHash", NativeJson.fingerprint(saved));
                NativeAccountSecure.write(host.store().context(), acceptedKey, last);
                db.setTransactionSuccessful(); return result;
            } finally { db.endTransaction(); }
        }
    }
}
