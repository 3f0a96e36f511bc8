/*
 * Prepares, reviews and commits chat-requested edits to the current site's planning records of
 * kinds plan, retase, physical and assignment, and turns draft plans into saved ones. prepare
 * validates the arguments, builds a projection and stores it as a "prepared" receipt under a key
 * made from the family, the captured scope and the operationId. The projection holds form fields,
 * missing keys, blocking messages, the proposed body and a summary. review and commit first check
 * that the caller's action still equals that stored receipt. Under the site lease, commit rebuilds
 * the projection, writes a working change or a saved or draft revision inside a SQLite
 * transaction, and seals the receipt as committed. Replays are answered from the record, its
 * history or the sealed receipt instead of writing again, so prepare must run before review or
 * commit for the same operationId.
 */
package id.co.cynolin.admin;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members and has a private constructor, so it is never instantiated.
 */
final class NativeAssistantAgentPlanActions81 {
    /**
     * Key under which the operationId and reviewHash are stamped into a written body. semantic
     * strips it before comparisons, and markerMatches reads it to tie a stored row back to one
     * operation.
     */
    private static final String MARKER = "assistantPlanAction81";
    /**
     * Prefix passed to namespace, so receipt keys for these tools are kept apart from other tool
     * families.
     */
    private static final String FAMILY = "planact";
    /**
     * Accepted record kinds; clean rejects any other kind before label, editable or projection see
     * it.
     */
    private static final Set<String> KINDS = Set.of("plan", "retase", "physical",
            "assignment");

    private NativeAssistantAgentPlanActions81() {}

    /**
     * Both entry points gate on this check, clean when preparing and receipt when reviewing or
     * committing, so no other tool name reaches the store.
     */
    static boolean supported(String tool) {
        return Set.of("planning.edit", "planning.finalize")
                .contains(tool);
    }

    /**
     * Precondition helper whose message is the user-facing text; commit rewraps some of these
     * failures as Changed while the receipt is still only prepared.
     */
    private static void need(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }

    /**
     * Counts a key as blank when it is absent, JSON null, or a string of only whitespace. A
     * present non-string value such as 0 or false is not blank, so {"targetMode":"  "} is blank
     * but {"manualRouteReviewed":false} is not.
     */
    private static boolean blank(JSONObject body, String key) {
        Object value = body.opt(key);
        return !body.has(key) || body.isNull(key)
                || value instanceof String text && text.isBlank();
    }

    /**
     * Drops the marker and the bookkeeping keys createdAt, savedAt and version, so two bodies
     * compare equal when only those differ. It is used for the no-change check and in rowMatches.
     */
    private static JSONObject semantic(JSONObject source) {
        JSONObject value = NativeJson.copy(source);
        for (String key : List.of(MARKER, "createdAt", "savedAt", "version")) {
            value.remove(key);
        }
        return value;
    }

    /**
     * The default branch gives the assignment label, and it is also used for any unmatched kind.
     */
    private static String label(String kind) {
        return switch (kind) {
            case "plan" -> "rencana";
            case "retase" -> "ritase";
            case "physical" -> "progres fisik";
            default -> "tugas unit";
        };
    }

    private static String route(String kind) {
        return "planning:list:" + kind;
    }

    /**
     * Lists the fields chat may change for each kind, and the same list fixes the order of form
     * fields and summary lines. The default branch serves assignment.
     */
    private static List<String> editable(String kind) {
        return switch (kind) {
            case "plan" -> List.of("title", "workType", "startDate",
                    "endDate", "startM", "endM", "notes");
            case "retase" -> List.of("rit", "material", "quantity", "unit",
                    "measurement", "note");
            case "physical" -> List.of("date", "fromM", "toM", "note");
            default -> List.of("unitIds", "notes");
        };
    }

    /**
     * Builds one form-field descriptor. Its value comes from args when the key is present there,
     * else from current, else it is left out, so callers passing null for current show only
     * requested values. For example, with no "notes" in args and "notes":"x" in current, the value
     * is "x".
     */
    private static JSONObject field(String key, String label, String type,
                                    boolean required, JSONObject args,
                                    JSONObject current) {
        JSONObject field = NativeSupply.obj("key", key, "label", label, "type",
                type, "required", required);
        Object value = args.has(key) ? args.opt(key)
                : current != null && current.has(key) ? current.opt(key) : null;
        if (value != null) NativeJson.put(field, "value", value);
        return field;
    }

    /**
     * Collects the keys of required fields that still lack an answer, skipping optional fields.
     * Because && binds tighter than ||, a field is missing if its value is blank, or if it is
     * manualRouteReviewed and its value is not exactly Boolean true. So a review checkbox answered
     * false stays missing.
     */
    private static JSONArray missing(JSONArray fields) {
        JSONArray values = new JSONArray();
        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.optJSONObject(i);
            if (!field.optBoolean("required")) continue;
            if (blank(field, "value") || field.optString("key")
                    .equals("manualRouteReviewed")
                    && !Boolean.TRUE.equals(field.opt("value"))) {
                values.put(field.optString("key"));
            }
        }
        return values;
    }

    /**
     * Validates raw chat arguments before anything reads the store. The JSON text must be at most
     * 24,000 UTF-8 bytes, only allowed keys may appear, and each value must have the expected
     * type. It returns the normalized object that prepare stores as args.
     */
    private static JSONObject clean(String tool, JSONObject args) {
        need(supported(tool) && args != null, "Langkah perubahan belum dikenal.");
        need(args.toString().getBytes(StandardCharsets.UTF_8).length
                <= 24_000, "Rincian perubahan terlalu besar.");
        JSONObject value = NativeJson.copy(args);
        // Finalizing always works on plans, whatever kind the arguments name; edit takes the kind
        // from the arguments and must name one of KINDS.
        String kind = tool.equals("planning.finalize") ? "plan"
                : value.optString("kind");
        need(KINDS.contains(kind), "Pilih jenis catatan pekerjaan.");
        NativeJson.put(value, "kind", kind);
        // Only editable fields and a few control keys may come from chat.
        Set<String> allowed = new HashSet<>(editable(kind));
        // These control keys are allowed for every kind, and plans add three more. Any other key,
        // such as routeId or mapId, fails at the first occurrence.
        allowed.addAll(Set.of("kind", "recordId", "reason", "saveMode",
                "photos"));
        if (kind.equals("plan")) {
            allowed.addAll(Set.of("manualRouteReviewed", "targetMode",
                    "quarryId"));
        }
        Iterator<String> keys = value.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            need(allowed.contains(key),
                    "Koordinat, bentuk jalur, identitas dan acuan sumber tidak dapat diganti melalui chat.");
            Object item = value.opt(key);
            // unitIds must be an array of at most 200 entries, each a string; an empty array
            // passes.
            if (key.equals("unitIds")) {
                need(item instanceof JSONArray && ((JSONArray) item).length() <= 200,
                        "Pilih unit dari daftar yang sebenarnya.");
                JSONArray array = (JSONArray) item;
                for (int i = 0; i < array.length(); i++) {
                    need(array.opt(i) instanceof String,
                            "Identitas unit harus berasal dari pilihan tersimpan.");
                }
            } else if (key.equals("photos")) {
                need(item instanceof JSONArray,
                        "Foto harus berasal dari kamera atau galeri.");
            } else if (key.equals("manualRouteReviewed")) {
                need(item instanceof Boolean,
                        "Jawab pemeriksaan jalur dengan ya atau tidak.");
            } else need(item instanceof String
                            || Set.of("startM", "endM", "fromM", "toM", "rit",
                            "quantity").contains(key) && item instanceof Number,
                    "Isian perubahan harus berupa teks, angka atau pilihan yang sebenarnya.");
        }
        // Runs after the key check, so a saveMode sent with finalize is accepted but overwritten
        // with "saved".
        if (tool.equals("planning.finalize")) {
            NativeJson.put(value, "saveMode", "saved");
        }
        return value;
    }

    /**
     * Unknown keys, such as the singular "note" field, fall back to the same label as notes.
     */
    private static String fieldLabel(String key) {
        return switch (key) {
            case "title" -> "Nama rencana";
            case "workType" -> "Jenis pekerjaan";
            case "startDate" -> "Tanggal mulai";
            case "endDate" -> "Tanggal selesai";
            case "startM" -> "Batas awal area (meter)";
            case "endM" -> "Batas akhir area (meter)";
            case "notes" -> "Catatan";
            case "unitIds" -> "Unit yang ditugaskan";
            case "rit" -> "Jumlah rit";
            case "material" -> "Material";
            case "quantity" -> "Jumlah material terukur";
            case "unit" -> "Satuan material";
            case "measurement" -> "Dasar ukur atau tiket";
            case "date" -> "Tanggal hasil";
            case "fromM" -> "STA awal hasil (meter)";
            case "toM" -> "STA akhir hasil (meter)";
            default -> "Catatan";
        };
    }

    /**
     * Reads the store, builds the form, layers requested values onto the source body, checks plan
     * map and route state, and decides canCommit. prepare calls it once, and commit calls it twice
     * (before and inside the transaction). sameProjection then compares results, so for unchanged
     * data the output must come out the same each time.
     */
    private static JSONObject projection(NativeFeatureHost host, String tool,
                                         JSONObject requested) throws Exception {
        String kind = requested.optString("kind");
        // The caller must be allowed to create records of this kind; otherwise projection fails
        // before any listing.
        NativeAssistantAgentTools.requireRoute(host,
                "planning:new:" + kind, true);
        JSONArray fields = new JSONArray();
        JSONArray blocking = new JSONArray();
        // At most 2,000 rows are allowed, since every row goes into the choice list and into
        // context.
        JSONArray records = NativePlanning.list(host.store(), host.site(), kind);
        need(records.length() <= 2_000,
                "Daftar terlalu banyak. Persempit melalui halaman pekerjaan.");
        JSONObject source = null;
        JSONArray choices = new JSONArray();
        for (int i = 0; i < records.length(); i++) {
            JSONObject row = records.optJSONObject(i);
            // Void and conflicting rows are never offered or used as source, finalize offers
            // drafts only, and plans hidden by deletion are skipped. A recordId pointing at any of
            // these leaves source null, which later adds a blocking message.
            if (row.optString("status").equals("void") || row.optBoolean("_conflict")) {
                continue;
            }
            if (tool.equals("planning.finalize")
                    && !row.optString("status").equals("draft")) {
                continue;
            }
            if (kind.equals("plan") && NativePlanDeletion.hidden(host.store(),
                    host.site(), row.optString("id"))) continue;
            JSONObject body = row.optJSONObject("body");
            // Choice labels use name for plans and title for other kinds, falling back to
            // routeLabel and then the kind label. The date falls back to startDate, and the
            // revision comes last, as in "A · <startDate> · versi 3".
            choices.put(NativeSupply.obj("id", row.optString("id"), "label",
                    body.optString(kind.equals("plan") ? "name" : "title",
                            body.optString("routeLabel", label(kind)))
                            + " · " + body.optString("date",
                            body.optString("startDate")) + " · versi "
                            + row.optInt("revision")));
            if (requested.optString("recordId").equals(row.optString("id"))) {
                source = row;
            }
        }
        // The record choice takes its value only from the request, never from a stored body.
        JSONObject recordField = field("recordId", "Catatan yang diubah",
                "choice", true, requested, null);
        NativeJson.put(recordField, "choices", choices);
        fields.put(recordField);
        // The proposed body starts from the source's stored body, or is empty when no source
        // matched; requested edits are written over it below.
        JSONObject body = source == null ? new JSONObject()
                : NativeJson.copy(source.optJSONObject("body"));
        // context gathers everything the outcome depends on, and its fingerprint becomes
        // sourceHash. Any change to records, quarries, units, map or routes between prepare and
        // commit makes sameProjection fail.
        JSONObject context = NativeSupply.obj("records", records,
                "quarries", kind.equals("plan")
                        ? NativePlanning.quarries(host.store(), host.site())
                        : new JSONArray());
        // Without a requested saveMode the source's current status is kept, or "saved" when there
        // is no source. The result must be one of the three known modes.
        String defaultMode = source == null ? "saved" : source.optString("status");
        String saveMode = requested.optString("saveMode", defaultMode);
        need(Set.of("saved", "draft", "working").contains(saveMode),
                "Pilih cara menyimpan yang tersedia.");
        JSONObject saveField = field("saveMode", "Cara menyimpan", "choice",
                true, NativeSupply.obj("saveMode", saveMode), null);
        // The second choice is "working" for saved sources and "draft" otherwise. These choices
        // only advertise; invalid mode and status pairs are reported later as blocking messages.
        NativeJson.put(saveField, "choices", new JSONArray()
                .put(NativeSupply.obj("id", "saved", "label",
                        kind.equals("plan") ? "Tetapkan rencana" : "Simpan koreksi"))
                .put(NativeSupply.obj("id", source != null
                                && source.optString("status").equals("saved")
                                ? "working" : "draft", "label",
                        "Simpan perubahan sementara")));
        fields.put(saveField);
        // A reason is required only when changing an already saved record.
        fields.put(field("reason", "Alasan perubahan", "multiline",
                source != null && source.optString("status").equals("saved"),
                requested, null));
        for (String key : editable(kind)) {
            // Maps each key to an input type: startDate or endDate give future-date, date gives
            // date, the metre and quantity keys give number, rit gives integer, unitIds gives
            // multi_choice, and everything else gives text.
            String type = Set.of("startDate", "endDate").contains(key)
                    ? "future-date" : key.equals("date") ? "date"
                    : Set.of("startM", "endM", "fromM", "toM", "quantity")
                    .contains(key) ? "number"
                    : key.equals("rit") ? "integer" : key.equals("unitIds")
                            ? "multi_choice" : "text";
            // For a plan the title is stored under name, so its current value is read from name
            // and offered as title.
            JSONObject meta = field(key, fieldLabel(key), type, false,
                    requested, kind.equals("plan") && key.equals("title")
                            ? NativeSupply.obj("title", body.optString("name"))
                            : body);
            // Only saved, non-conflicting units become choices, labelled by code; the full unit
            // list still goes into context so unit changes alter sourceHash.
            if (key.equals("unitIds")) {
                JSONArray units = NativeWork.unitChoices(host.store(),
                        host.site(), body);
                JSONArray choicesValue = new JSONArray();
                for (int i = 0; i < units.length(); i++) {
                    JSONObject unit = units.optJSONObject(i);
                    if (unit.optString("status").equals("saved")
                            && !unit.optBoolean("_conflict")) {
                        choicesValue.put(NativeSupply.obj("id",
                                unit.optString("id"), "label",
                                unit.optJSONObject("body").optString("code")));
                    }
                }
                NativeJson.put(meta, "choices", choicesValue);
                NativeJson.put(context, "units", units);
            }
            fields.put(meta);
            // Applies the requested value onto the body, writing a plan's title back under name.
            if (requested.has(key)) {
                NativeJson.put(body, kind.equals("plan") && key.equals("title")
                        ? "name" : key, requested.opt(key));
            }
        }
        // photos must be an array of at most two entries; an empty array clears them without
        // validation, and otherwise validPhotos must accept them for this site.
        if (requested.has("photos")) {
            need(requested.opt("photos") instanceof JSONArray
                            && requested.optJSONArray("photos").length() <= 2
                            && (requested.optJSONArray("photos").length() == 0
                            || NativeEvidence.validPhotos(
                            requested.optJSONArray("photos"), host.site())),
                    "Pilih foto asli pada lokasi catatan ini.");
            NativeJson.put(body, "photos", requested.optJSONArray("photos"));
        }
        // For plans, the manual route check is required and counts as missing until answered true.
        if (kind.equals("plan")) {
            fields.put(field("manualRouteReviewed",
                    "Jalur dan koordinat sudah saya periksa secara manual",
                    "check", true, requested, null));
            JSONObject mode = field("targetMode", "Pembagian target", "choice",
                    false, requested, null);
            NativeJson.put(mode, "choices", new JSONArray()
                    .put(NativeSupply.obj("id", "keep", "label", "Pertahankan target tersimpan"))
                    .put(NativeSupply.obj("id", "even", "label", "Bagi merata sesuai periode")));
            fields.put(mode);
            // With "even", targets are spread over the area span from the edited body. For
            // example, startM "100" and endM "350" give distribute(body, 250); an end not above
            // the start fails.
            if (requested.optString("targetMode").equals("even")) {
                double start = NativeRules.quantity(body.optString("startM")).doubleValue();
                double end = NativeRules.quantity(body.optString("endM")).doubleValue();
                need(end > start, "Isi batas area yang bertambah.");
                NativePlanSchedule.distribute(body, end - start);
            } else need(blank(requested, "targetMode")
                            || requested.optString("targetMode").equals("keep"),
                    "Pilih pembagian target yang tersedia.");
            JSONArray quarries = context.optJSONArray("quarries");
            JSONArray quarryChoices = new JSONArray();
            JSONObject selectedQuarry = null;
            // Every quarry is offered, and the selected one is the entry whose id equals the
            // requested quarryId.
            for (int i = 0; i < quarries.length(); i++) {
                JSONObject item = quarries.optJSONObject(i);
                quarryChoices.put(NativeSupply.obj("id", item.optString("id"),
                        "label", item.optJSONObject("quarry").optString("name")));
                if (item.optString("id").equals(requested.optString("quarryId"))) {
                    selectedQuarry = item;
                }
            }
            // A quarry is required only while the body has no quarryPdfPoint yet.
            JSONObject quarryField = field("quarryId",
                    "Quarry yang sudah ditandai manual", "choice",
                    body.optJSONArray("quarryPdfPoint") == null, requested, null);
            NativeJson.put(quarryField, "choices", quarryChoices);
            fields.put(quarryField);
            // Choosing a quarry copies its map id, PDF point, name and marked time into the body;
            // an unknown id fails.
            if (!blank(requested, "quarryId")) {
                need(selectedQuarry != null,
                        "Pilih titik quarry manual yang tersedia.");
                NativeJson.put(body, "quarryMapId", selectedQuarry.optString("mapId"));
                NativeJson.put(body, "quarryPdfPoint", selectedQuarry.optJSONArray("pdfPoint"));
                NativeJson.put(body, "quarryName", selectedQuarry.optJSONObject("quarry").optString("name"));
                NativeJson.put(body, "quarryMarkedAt", selectedQuarry.optJSONObject("quarry").optString("markedAt"));
            }
            // For existing plans, each map, file, route or geometry problem throws instead of
            // adding a blocking entry, so prepare fails outright and shows no form.
            if (source != null) {
                // The stored map file and the manually digitised route must still be intact.
                JSONObject map = NativeMaps.get(host.store(), host.site(), body.optString("mapId"));
                need(map != null, "Peta rencana tidak tersedia.");
                File file = NativeMaps.file(host.store().context(), map);
                // The map's stored source id must equal "sha256:" followed by the current file
                // digest, so a replaced or altered file is rejected.
                need(file.isFile() && map.optJSONObject("source").optString("id").equals("sha256:" + NativeGeoPdf.sha(file)),
                        "Berkas peta berubah. Periksa ulang sumber dan digitasi manual.");
                JSONArray maps = NativeMaps.routes(host.store(), body.optString("mapId"));
                JSONObject route = null;
                // If several routes share the id, the last one in the list is used.
                for (int i = 0; i < maps.length(); i++) {
                    if (body.optString("routeId").equals(
                            maps.optJSONObject(i).optString("id"))) {
                        route = maps.optJSONObject(i);
                    }
                }
                need(route != null, "Lengkapi jalur secara manual pada peta sebelum memakai AI untuk mengubah atau menyimpan rencana.");
                JSONObject geometry = NativePlanning.routeGeometry(
                        map.optJSONObject("source"), route);
                need(geometry != null && NativePlanning.length(
                                geometry.optJSONArray("points")) > 0,
                        "Jalur manual belum memiliki geometri yang sah.");
                // Map and routes join context so that later changes to them change sourceHash.
                NativeJson.put(context, "map", map);
                NativeJson.put(context, "routes", maps);
            }
        }
        // Computed only after every field, including the plan-only ones, has been added.
        JSONArray missing = missing(fields);
        // A recordId that matched no usable row blocks the commit but still returns the form.
        if (!blank(requested, "recordId") && source == null) {
            blocking.put("Catatan tidak tersedia atau masih berkonflik.");
        }
        if (source != null) {
            // A pending working change on the source throws instead of blocking, so nothing is
            // prepared or committed on top of it.
            JSONObject working = NativePlanning.working(host.store(), host.site(),
                    source.optString("id"));
            need(working == null, "Masih ada perubahan sementara. Selesaikan melalui catatan asal terlebih dahulu.");
            // Allowed pairs are a saved source with saved or working, and a draft source with
            // draft or saved; the two other pairs add blocking messages.
            if (saveMode.equals("working")
                    && !source.optString("status").equals("saved")) {
                blocking.put("Perubahan sementara tersedia untuk catatan yang sudah tersimpan; draf tetap disimpan sebagai draf.");
            }
            if (source.optString("status").equals("saved")
                    && saveMode.equals("draft")) {
                blocking.put("Catatan tersimpan memakai perubahan sementara, bukan draf baru.");
            }
            // Normalization runs only once nothing is missing. Failures from preview or the unit
            // and baseline lookups become blocking messages, so the review is still returned. For
            // plans createdAt is removed from the normalized body.
            if (missing.length() == 0) try {
                JSONObject normalized = NativePlanning.preview(host.store(),
                        host.site(), source, body, saveMode.equals("draft"));
                if (kind.equals("plan")) normalized.remove("createdAt");
                body = normalized;
                NativeJson.put(context, "normalizedBody", body);
                // The resolved unit (retase) and reference plan (non-plan kinds) join context, so
                // changes to them also change sourceHash.
                if (kind.equals("retase")) {
                    JSONObject selectedUnit = NativeWork.resolvePreparedUnit(
                            host.store(), host.site(),
                            body.optString("unitId"), body, source.optJSONObject("body"));
                    NativeJson.put(context, "selectedUnit", selectedUnit);
                }
                if (!kind.equals("plan")) {
                    JSONObject baseline = NativePlanning.referencePlan(
                            host.store(), host.site(), body, source.optJSONObject("body"));
                    NativeJson.put(context, "baseline", baseline);
                }
            } catch (Exception error) {
                blocking.put(error.getMessage());
            }
            // Blocks a no-op: the bodies match after semantic and the mode equals the current
            // status. Turning a draft into saved with an unchanged body is not blocked, because
            // the mode differs.
            JSONObject current = semantic(body);
            JSONObject old = semantic(source.optJSONObject("body"));
            if (NativeJson.canonical(current).equals(NativeJson.canonical(old))
                    && saveMode.equals(source.optString("status")))
                blocking.put("Belum ada isian yang berubah. Pilih Ubah isian untuk memperbarui nilai yang benar.");
        }
        // The human-readable summary lists the source version and status, then every editable
        // field present in the body, the reason and the save mode.
        String summary = "Ubah " + label(kind) + " · "
                + NativeSites.label(host.store(), host.site())
                + "\n" + (source == null ? "Pilih catatan sumber."
                : "Versi sumber: " + source.optInt("revision")
                + " · " + source.optString("status"));
        for (String key : editable(kind)) {
            String source_key = kind.equals("plan") && key.equals("title") ? "name" : key;
            if (body.has(source_key))
                summary += "\n" + fieldLabel(key) + ": " + body.opt(source_key);
        }
        summary += kind.equals("plan")
                ? "\nBentuk jalur dan koordinat berasal dari digitasi manual tersimpan. Rencana lama tetap ada pada riwayat."
                : "";
        summary += "\nAlasan: " + requested.optString("reason") + "\nSimpan: " + saveMode;
        // The summary is cut to at most 1,900 characters.
        if (summary.length() > 1_900) summary = summary.substring(0, 1_900);
        // With no source, old is JSON null, so the stored review records that no record was
        // chosen.
        Object old = source == null ? JSONObject.NULL : source;
        String sourceHash = NativeJson.fingerprint(context);
        // Committing is possible only with a matched source, nothing missing and nothing blocking.
        boolean ready = source != null && missing.length() == 0 && blocking.length() == 0;
        return NativeSupply.obj("fields", fields, "missing", missing,
                "blocking", blocking, "body", body, "old", old,
            "sourceHash", sourceHash, "saveMode", saveMode,
            "summary", summary, "canCommit", ready);
    }

    /**
     * Validates the operationId, cleans the arguments and captures the scope, then works under the
     * site lease. A receipt already committing or committed is returned unchanged only if tool and
     * arguments match. A still-prepared receipt is rebuilt and overwritten, so re-preparing
     * replaces its review.
     */
    static JSONObject prepare(NativeFeatureHost host, String tool,
                              JSONObject args, String operationId) throws Exception {
        need(NativeAccountStorage.accountId(operationId),
                "Identitas langkah belum sah.");
        JSONObject cleanArgs = clean(tool, args);
        JSONObject scope = NativeAssistantAgentTools.captureScope(host);
        String key = NativeAssistantAgentTools.namespace(FAMILY, scope, operationId);
        // Locking on the site lease serializes prepare with commit on the same site.
        synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) {
            NativeAssistantAgentTools.requireScope(host, scope);
            JSONObject existing = NativeAccountSecure.read(host.store()
                    .context(), key);
            // A receipt still in state prepared falls through and is replaced with a fresh
            // projection.
            if (existing != null && !existing.optString("state")
                    .equals("prepared")) {
                JSONObject stored = existing.optJSONObject("prepared");
                need(stored != null && tool.equals(stored.optString("tool"))
                                && NativeJson.canonical(cleanArgs).equals(
                                NativeJson.canonical(stored.optJSONObject("args"))),
                        "Langkah yang sudah dimulai tidak boleh diganti.");
                NativeAssistantAgentTools.requireScope(host, stored.optJSONObject("scope"));
                return NativeJson.copy(stored);
            }
            JSONObject projection = projection(host, tool, cleanArgs);
            JSONObject prepared = NativeSupply.obj("schema", 1, "tool", tool,
                    "operationId", operationId, "scope", scope, "args",
                    cleanArgs, "title", tool.equals("planning.finalize")
                            ? "Tetapkan rencana" : "Simpan perubahan pekerjaan",
                    "date", NativeRules.today(), "summary", projection.optString("summary"),
                    "fields", projection.optJSONArray("fields"), "missing",
                    projection.optJSONArray("missing"), "blocking", projection.optJSONArray("blocking"),
                    "warnings", new JSONArray(), "canCommit", projection.optBoolean("canCommit"),
                    "sourceHash", projection.optString("sourceHash"), "body",
                    projection.optJSONObject("body"), "source",
                    projection.optJSONObject("old"), "saveMode",
                    projection.optString("saveMode"));
            // The hash is computed over the assembled review and stored in it; receipt later
            // recomputes it and compares.
            NativeJson.put(prepared, "reviewHash",
                    NativeAssistantAgentTools.reviewHash(prepared));
            // The whole review is capped at 256 KiB of UTF-8 JSON, checked before writing, so an
            // oversized review is never stored.
            need(prepared.toString().getBytes(StandardCharsets.UTF_8).length
                            <= 256L * 1_024L,
                    "Tinjauan terlalu besar. Gunakan halaman pekerjaan.");
            // The stored wrapper holds the state and the review; commit later adds result and
            // proof to it.
            NativeAccountSecure.write(host.store().context(), key,
                    NativeSupply.obj("state", "prepared", "prepared", prepared));
            return NativeJson.copy(prepared);
        }
    }

    /**
     * Verifies a caller-supplied action: the tool is supported, the reviewHash recomputes, the
     * scope and route permission still hold, and the action equals, canonically, the review stored
     * under its namespaced key. Any caller edit to body, fields or args fails. It returns the
     * stored wrapper with its current state.
     */
    private static JSONObject receipt(NativeFeatureHost host, JSONObject action)
            throws Exception {
        need(action != null && supported(action.optString("tool"))
                        && action.optString("reviewHash").equals(
                        NativeAssistantAgentTools.reviewHash(action)),
                "Rincian tinjauan berubah.");
        NativeAssistantAgentTools.requireScope(host, action.optJSONObject("scope"));
        NativeAssistantAgentTools.requireRoute(host, "planning:new:"
                + action.optJSONObject("args").optString("kind"), true);
        JSONObject stored = NativeAccountSecure.read(host.store().context(),
                NativeAssistantAgentTools.namespace(FAMILY,
                        action.optJSONObject("scope"),
                        action.optString("operationId")));
        need(stored != null && NativeJson.canonical(action).equals(NativeJson.canonical(
                        stored.optJSONObject("prepared"))),
                "Salinan tinjauan tidak ditemukan.");
        return stored;
    }

    /**
     * Only verifies; nothing is written or recomputed against current data.
     */
    static JSONObject review(NativeFeatureHost host, JSONObject action) throws Exception {
        receipt(host, action);
        return NativeJson.copy(action);
    }

    /**
     * Builds the body that commit writes: the reviewed body plus the marker naming this operation,
     * so the saved row can later be traced back to it.
     */
    private static JSONObject expectedBody(JSONObject action) {
        JSONObject body = NativeJson.copy(action.optJSONObject("body"));
        NativeJson.put(body, MARKER, NativeSupply.obj("operationId",
                action.optString("operationId"), "reviewHash",
                action.optString("reviewHash")));
        return body;
    }

    /**
     * True only when the body carries a marker whose operationId and reviewHash both equal the
     * action's.
     */
    private static boolean markerMatches(JSONObject body, JSONObject action) {
        JSONObject marker = body == null ? null : body.optJSONObject(MARKER);
        return marker != null && action.optString("operationId")
                .equals(marker.optString("operationId")) && action.optString("reviewHash")
                .equals(marker.optString("reviewHash"));
    }

    /**
     * Decides whether a stored row is this action's result. The id, site and kind must match, and
     * the revision must be exactly one above the source's, e.g. source 4 gives row 5. The status
     * must be draft for draft mode or saved otherwise, and the marker must match. The body must
     * then equal the reviewed body after semantic, and for plans the version must also match.
     */
    private static boolean rowMatches(JSONObject row, JSONObject action) {
        JSONObject source = action.optJSONObject("source");
        if (row == null || source == null || !row.optString("id")
                .equals(source.optString("id"))
                || !row.optString("site").equals(
                action.optJSONObject("scope").optString("site"))
                || !row.optString("kind").equals(
                action.optJSONObject("args").optString("kind"))
                || row.optInt("revision") != source.optInt("revision") + 1
                || !row.optString("status").equals(action.optString("saveMode")
                .equals("draft") ? "draft" : "saved") || !markerMatches(
                row.optJSONObject("body"), action)) return false;
        JSONObject body = row.optJSONObject("body");
        return NativeJson.canonical(semantic(body)).equals(NativeJson.canonical(
                        semantic(action.optJSONObject("body")))) && (!row.optString("kind").equals("plan")
                || body.optInt("version") == action.optJSONObject("body").optInt("version"));
    }

    /**
     * Checks the current row first and then each history snapshot, so an earlier write can still
     * be proven after later edits moved the row on; it returns null when none matches.
     */
    private static JSONObject rowProof(NativeFeatureHost host, JSONObject action) {
        String sourceId = action.optJSONObject("source").optString("id");
        JSONObject current = NativePlanning.get(host.store(), host.site(), sourceId);
        if (rowMatches(current, action)) return current;
        JSONArray history = NativePlanning.history(host.store(), host.site(), sourceId);
        for (int i = 0; i < history.length(); i++) {
            JSONObject snapshot = history.optJSONObject(i).optJSONObject("snapshot");
            if (rowMatches(snapshot, action)) return snapshot;
        }
        return null;
    }

    /**
     * A working change matches when it was built on the source revision, is at working revision 1,
     * holds exactly expectedBody with the marker, and carries the same reason.
     */
    private static boolean workingMatches(JSONObject working, JSONObject action) {
        return working != null && working.optInt("baseRevision")
                == action.optJSONObject("source").optInt("revision")
                && working.optInt("revision") == 1
                && NativeJson.canonical(working.optJSONObject("body")).equals(
                        NativeJson.canonical(expectedBody(action)))
                && working.optString("reason").equals(
                        action.optJSONObject("args").optString("reason"));
    }

    /**
     * Status follows the row: draft rows report draft_saved and the rest report saved; rowHash
     * fingerprints the row as found.
     */
    private static JSONObject result(JSONObject action, JSONObject row,
                                     boolean idempotent) {
        boolean draft = row.optString("status").equals("draft");
        return NativeSupply.obj("status", draft ? "draft_saved" : "saved",
                "tool", action.optString("tool"), "operationId", action.optString("operationId"),
                "recordId", row.optString("id"), "revision", row.optInt("revision"),
                "route", "planning:detail:" + row.optString("id"),
                "site", row.optString("site"), "rowHash", NativeJson.fingerprint(row),
                "idempotent", idempotent, "localOnly", true, "noUpload", true);
    }

    /**
     * A working save leaves the record itself unchanged, so revision reports the source revision
     * and the route opens the edit page.
     */
    private static JSONObject workingResult(NativeFeatureHost host,
                                            JSONObject action,
                                            JSONObject working,
                                            boolean idempotent) {
        return NativeSupply.obj("status", "working_saved",
                "tool", action.optString("tool"),
                "operationId", action.optString("operationId"),
                "recordId", action.optJSONObject("source").optString("id"),
                "revision", action.optJSONObject("source").optInt("revision"),
                "workingRevision", working.optInt("revision"),
                "workingBodyHash", NativeJson.fingerprint(
                        working.optJSONObject("body")),
                "route", "planning:edit:" + action.optJSONObject("source")
                        .optString("id"),
                "site", host.site(), "idempotent", idempotent,
                "localOnly", true, "noUpload", true);
    }

    /**
     * Marks the receipt committed and stores the result with a proof of what was written, either
     * the marked body or the working body and its revisions. The scope is checked again just
     * before writing, so a scope change leaves the receipt unsealed.
     */
    private static void seal(NativeFeatureHost host, JSONObject action,
                             JSONObject receipt, String key, JSONObject result,
                             JSONObject working)
            throws Exception {
        NativeJson.put(receipt, "state", "committed");
        NativeJson.put(receipt, "sqlCommitted", true);
        NativeJson.put(receipt, "result", result);
        NativeJson.put(receipt, "proof", NativeSupply.obj("kind",
                working == null ? "record" : "working", "recordId",
                action.optJSONObject("source").optString("id"),
                "reviewHash", action.optString("reviewHash"),
                "bodyHash", NativeJson.fingerprint(working == null
                        ? expectedBody(action) : working.optJSONObject("body")),
                "revision", result.optInt("revision"),
                "workingRevision", working == null ? 0
                        : working.optInt("revision")));
        NativeAssistantAgentTools.requireScope(host, action.optJSONObject("scope"));
        NativeAccountSecure.write(host.store().context(), key, receipt);
    }

    /**
     * Handles replays of a working save whose receipt is already committed. It returns null when
     * the mode is not working or the receipt is not sealed. The stored proof must agree with the
     * action at every point, or it throws instead of writing again. The result reports the current
     * state, and is flagged historical when the working change no longer matches, for example
     * after it was applied or discarded.
     */
    private static JSONObject historicalWorkingReceipt(NativeFeatureHost host,
                                                       JSONObject action,
                                                       JSONObject receipt) {
        if (!action.optString("saveMode").equals("working")
                || !receipt.optString("state").equals("committed")
                || !receipt.optBoolean("sqlCommitted")) return null;
        JSONObject proof = receipt.optJSONObject("proof");
        JSONObject stored = receipt.optJSONObject("result");
        need(proof != null && stored != null && proof.optString("kind")
                        .equals("working")
                        && proof.optString("recordId").equals(
                        action.optJSONObject("source").optString("id"))
                        && proof.optString("reviewHash").equals(
                        action.optString("reviewHash"))
                        && proof.optString("bodyHash").equals(
                        NativeJson.fingerprint(expectedBody(action)))
                        && proof.optInt("revision") == action.optJSONObject("source")
                        .optInt("revision") && proof.optInt("workingRevision") == 1
                        && stored.optString("status").equals("working_saved")
                        && stored.optString("operationId").equals(action.optString("operationId"))
                        && stored.optString("recordId").equals(proof.optString("recordId"))
                        && stored.optInt("workingRevision") == 1
                        && stored.optString("workingBodyHash").equals(proof.optString("bodyHash")),
                "Bukti perubahan sementara berbeda. Periksa catatan asli; jangan membuat ulang isian lama.");
        JSONObject row = NativePlanning.get(host.store(), host.site(),
                proof.optString("recordId"));
        need(row != null, "Catatan sumber sudah tidak tersedia. Perubahan sementara lama tidak dibuat ulang.");
        JSONObject working = NativePlanning.working(host.store(), host.site(),
                row.optString("id"));
        JSONObject current = NativeJson.copy(stored);
        NativeJson.put(current, "idempotent", true);
        NativeJson.put(current, "historical", !workingMatches(working, action));
        NativeJson.put(current, "currentRevision", row.optInt("revision"));
        NativeJson.put(current, "currentStatus", row.optString("status"));
        NativeJson.put(current, "currentWorkingRevision",
                working == null ? 0 : working.optInt("revision"));
        return current;
    }

    /**
     * A fresh projection counts as unchanged only if it can still commit and has the same
     * sourceHash, save mode and canonical body as the reviewed one.
     */
    private static boolean sameProjection(JSONObject prepared, JSONObject fresh) {
        return fresh.optBoolean("canCommit") && fresh.optString("sourceHash")
                .equals(prepared.optString("sourceHash")) && fresh.optString("saveMode")
                .equals(prepared.optString("saveMode")) && NativeJson.canonical(fresh.optJSONObject("body")).equals(
                NativeJson.canonical(prepared.optJSONObject("body")));
    }

    /**
     * Commits a reviewed action. The caller's reviewHash and canCommit are checked before locking;
     * under the lease the receipt is verified and replays are answered from proof. Otherwise the
     * projection is rebuilt twice, the write is made in one transaction, and the result is proven
     * and sealed.
     */
    static JSONObject commit(NativeFeatureHost host, JSONObject action, String reviewHash)
            throws Exception {
        need(action != null && action.optString("reviewHash").equals(reviewHash)
                && action.optBoolean("canCommit"),
                "Periksa dan lengkapi perubahan sebelum menyimpan.");
        synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) {
            JSONObject receipt = receipt(host, action);
            // Only the three known receipt states may proceed.
            need(Set.of("prepared", "committing", "committed").contains(
                            receipt.optString("state")), "Tahap tindakan belum sah.");
            String key = NativeAssistantAgentTools.namespace(FAMILY,
                    action.optJSONObject("scope"), action.optString("operationId"));
            String sourceId = action.optJSONObject("source").optString("id");
            JSONObject row = NativePlanning.get(host.store(), host.site(), sourceId);
            // Even a replay needs the source row to exist, so a deleted source is never recreated.
            need(row != null, "Catatan sumber tidak ditemukan; jangan membuat pengganti.");
            // Replays of an already applied operation return the earlier outcome.
            JSONObject historicalWorking = historicalWorkingReceipt(host,
                    action, receipt);
            if (historicalWorking != null) return historicalWorking;
            JSONObject working = NativePlanning.working(host.store(), host.site(), sourceId);
            // A matching working change already present means an earlier attempt wrote it, so the
            // receipt is sealed idempotently.
            if (action.optString("saveMode").equals("working")
                    && workingMatches(working, action)) {
                JSONObject result = workingResult(host, action, working, true);
                seal(host, action, receipt, key, result, working);
                return result;
            }
            // For saved or draft modes, a proof in the row or history returns the earlier outcome,
            // flagged historical when the row's revision has since moved past it.
            if (!action.optString("saveMode").equals("working")) {
                JSONObject proof = rowProof(host, action);
                if (proof != null) {
                    JSONObject result = result(action, proof, true);
                    NativeJson.put(result, "currentRevision", row.optInt("revision"));
                    NativeJson.put(result, "historical",
                            row.optInt("revision") != proof.optInt("revision"));
                    seal(host, action, receipt, key, result, null);
                    return result;
                }
            }
            // A committed receipt that the record, history and receipt checks above do not confirm
            // is refused instead of being written a second time.
            need(!receipt.optString("state").equals("committed"),
                    "Hasil operasi lama belum dapat dibuktikan dari catatan atau riwayat. Jangan simpan ulang.");
            JSONObject fresh;
            // While only prepared, a failed rebuild becomes Changed with the failure message or a
            // default one; in committing state the original exception is rethrown.
            try {
                fresh = projection(host, action.optString("tool"),
                        NativeJson.copy(action.optJSONObject("args")));
            } catch (Exception changed) {
                if (receipt.optString("state").equals("prepared")) {
                    throw new NativeAssistantAgentTools.Changed(action.optString("operationId"),
                            changed.getMessage() == null ? "Sumber berubah. Periksa ulang rincian terbaru." : changed.getMessage());
                }
                throw changed;
            }
            // A changed projection asks for a new review when the receipt is only prepared; in
            // committing state an earlier attempt may have written, so the caller is told to check
            // that first.
            if (!sameProjection(action, fresh)) {
                if (receipt.optString("state").equals("prepared")) {
                    throw new NativeAssistantAgentTools.Changed(action.optString("operationId"),
                            "Catatan, acuan atau peta berubah. Periksa ulang perubahan terbaru.");
                }
                throw new IllegalStateException("Periksa hasil langkah semula sebelum melanjutkan.");
            }
            // The committing state is saved before the transaction, so after an interrupted
            // attempt the next call sees it and goes through the proof checks first.
            NativeJson.put(receipt, "state", "committing");
            NativeAccountSecure.write(host.store().context(), key, receipt);
            SQLiteDatabase database = host.store().getWritableDatabase();
            database.beginTransaction();
            // Scope, data generation and the projection are checked again inside the transaction,
            // so they see the same database state as the write.
            try {
                NativeAssistantAgentTools.requireScope(host, action.optJSONObject("scope"));
                NativeSiteDataLifecycle.requireGeneration(host.store(), host.site(),
                        action.optJSONObject("scope").optLong("generation"));
                need(sameProjection(action, projection(host, action.optString("tool"),
                                NativeJson.copy(action.optJSONObject("args")))),
                        "Sumber berubah saat penyimpanan. Periksa operasi yang sama.");
                JSONObject args = action.optJSONObject("args");
                JSONObject before = action.optJSONObject("source");
                JSONObject body = expectedBody(action);
                String saveMode = action.optString("saveMode");
                if (saveMode.equals("working")) {
                    // The working save must report exactly one saved row, and the stored working
                    // change must match the review, or the transaction rolls back.
                    int saved = NativePlanning.saveWorking(host.store(), host.site(),
                            sourceId, before.optInt("revision"), 0, body,
                            args.optString("reason"));
                    JSONObject stored = NativePlanning.working(host.store(),
                            host.site(), sourceId);
                    need(saved == 1 && workingMatches(stored, action),
                            "Perubahan sementara belum sesuai tinjauan.");
                } else {
                    // Writes the next revision as draft or saved; the current row must then pass
                    // rowMatches, or the transaction rolls back.
                    NativePlanning.save(host.store(), host.site(),
                            args.optString("kind"), sourceId,
                            before.optInt("revision"), body,
                            saveMode.equals("draft"), args.optString("reason"), 0);
                    need(rowMatches(NativePlanning.get(host.store(), host.site(),
                                    sourceId), action),
                            "Hasil koreksi belum sesuai tinjauan.");
                }
                // A final scope check; a failure here throws before the transaction is marked
                // successful.
                NativeAssistantAgentTools.requireScope(host, action.optJSONObject("scope"));
                database.setTransactionSuccessful();
            } finally {
                // Ends the transaction, which commits only if marked successful and otherwise
                // rolls back.
                database.endTransaction();
            }
            // After the commit the working change is read back and proven before the receipt is
            // sealed.
            if (action.optString("saveMode").equals("working")) {
                JSONObject savedWorking = NativePlanning.working(host.store(),
                        host.site(), sourceId);
                need(workingMatches(savedWorking, action),
                        "Perubahan sementara belum dapat dibuktikan setelah penyimpanan. Periksa operasi yang sama.");
                JSONObject result = workingResult(host, action, savedWorking, false);
                seal(host, action, receipt, key, result, savedWorking);
                return result;
            }
            // The written revision must be provable from the row or history before the receipt is
            // sealed and the result returned.
            JSONObject proof = rowProof(host, action);
            need(proof != null, "Hasil koreksi belum dapat dibuktikan setelah penyimpanan. Periksa operasi yang sama.");
            JSONObject result = result(action, proof, false);
            seal(host, action, receipt, key, result, null);
            return result;
        }
    }
}
