/*
 * Implements the two assistant tools that create or edit a local record in three stages. prepare
 * validates the arguments, projects the merged form and stores the step for its operation; review
 * returns the stored display parts; commit writes the record. The shared state is a secure
 * per-operation entry whose state moves from prepared to committing to committed, and each stage
 * takes the site's lease lock and rechecks the captured scope. project is the one place that
 * merges the caller's body into any existing record, builds the form fields and computes the
 * missing, blocking and warning lists plus a source hash over what it read. Commit runs that
 * projection once before and once inside the database transaction, and savedProof lets a repeated
 * commit recognise a save that already happened instead of writing again.
 */
package id.co.cynolin.admin;

import android.database.sqlite.SQLiteDatabase;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state; all methods are static and share state only through the store and the
 * secure account storage.
 */
final class NativeAssistantAgentRecordTools {
    /**
     * Upper bound on the UTF-8 length of the serialized arguments, 131072 bytes, checked before
     * any key is inspected.
     */
    private static final int MAX_ARGUMENT_BYTES = 128 * 1024;
    /**
     * Record kinds the tools accept; kind must be one of these exact strings, and permittedKeys
     * and project branch on several of them.
     */
    private static final Set<String> KINDS = Set.of(
            "unit", "stock", "note", "constraint", "operation", "fuel", "maintenance", "movement");
    /**
     * Body fields exempt from the scalar-value rule: photos must be a JSON array and geoFix a JSON
     * object, each validated separately in project.
     */
    private static final Set<String> EXTRA = Set.of("photos", "geoFix");

    private NativeAssistantAgentRecordTools() {}

    private static JSONObject objectOf(Object... entries) { return NativeSupply.obj(entries); }
    private static void put(JSONObject object, String key, Object value) { NativeJson.put(object, key, value); }
    /**
     * Every validation failure in this class goes through here, so the message becomes the
     * IllegalStateException message; project catches some of these and copies the message into its
     * blocking list.
     */
    private static void need(boolean ok, String message) { if (!ok) throw new IllegalStateException(message); }

    /**
     * Only these two tool names are handled; receipt also uses this to reject a stored step naming
     * any other tool.
     */
    static boolean supported(String name) {
        return "record.create".equals(name) || "record.edit".equals(name);
    }

    /**
     * Returns a validated copy of the arguments with a body object always present. prepare calls
     * it first, so project can rely on a known kind, permitted body keys and a recordId and reason
     * that are strings or absent.
     */
    static JSONObject checkedArgs(String name, JSONObject arguments) {
        need(supported(name) && arguments != null, "Pekerjaan catatan belum dikenal.");
        // Size is measured on the serialized form, so the limit counts JSON punctuation and
        // encoded multibyte characters; for example an é costs two bytes.
        need(arguments.toString().getBytes(StandardCharsets.UTF_8).length
                <= MAX_ARGUMENT_BYTES, "Rincian catatan terlalu besar. Gunakan formulir pekerjaan.");
        // Top-level keys are closed: anything besides kind, body, recordId and reason fails before
        // the copy is made.
        Iterator<String> keys = arguments.keys();
        while (keys.hasNext()) {
            need(Set.of("kind", "body", "recordId", "reason").contains(keys.next()),
                    "Ada rincian catatan yang tidak dikenal.");
        }
        JSONObject copy = NativeJson.copy(arguments);
        String kind = copy.optString("kind");
        // optString would accept a non-string value by its text form, so the value type is checked
        // as well as membership in KINDS.
        need(KINDS.contains(kind) && copy.opt("kind") instanceof String,
                "Pilih jenis catatan yang tersedia.");
        need(!copy.has("body") || copy.opt("body") instanceof JSONObject,
                "Isian catatan harus berupa kolom formulir.");
        // An absent body becomes an empty object so later code can read it without null checks; an
        // explicit JSON null is already rejected above, since it is not a JSONObject.
        if (!copy.has("body")) put(copy, "body", new JSONObject());
        Set<String> allowed = permittedKeys(kind);
        JSONObject body = copy.optJSONObject("body");
        Iterator<String> fields = body.keys();
        // Each body field must be a permitted key for the kind and, apart from photos and geoFix,
        // a string, number or boolean; nested objects and arrays are refused here before project
        // sees them.
        while (fields.hasNext()) {
            String field = fields.next();
            need(allowed.contains(field), "Kolom ‘" + field + "’ tidak didukung. Gunakan formulir asli untuk sumber atau bukti khusus.");
            Object value = body.opt(field);
            need(EXTRA.contains(field) || value instanceof String
                    || value instanceof Number || value instanceof Boolean,
                    "Isi kolom formulir dengan teks atau angka yang sebenarnya.");
        }
        // opt returns null for an absent key, which passes; an explicit JSON null or a number
        // fails, since neither is a String.
        for (String field : List.of("recordId", "reason")) {
            Object value = copy.opt(field);
            need(value == null || value instanceof String,
                    "Rincian " + field + " harus berupa teks.");
        }
        // optString yields an empty string when reason is absent, so only a present reason longer
        // than 4000 characters fails.
        need(copy.optString("reason").length() <= 4_000, "Alasan perubahan terlalu panjang.");
        // Create must leave recordId blank because prepare derives the id itself; edit accepts a
        // blank id or one of 1 to 160 characters from letters, digits, dot, underscore and hyphen,
        // starting with a letter or digit.
        if (name.equals("record.create")) {
            need(copy.optString("recordId").isBlank(),
                    "Catatan baru tidak menggantikan catatan lain.");
        } else {
            // A blank id is allowed here; the projection then asks which record to edit.
            need(copy.optString("recordId").isBlank()
                    || copy.optString("recordId").matches("[A-Za-z0-9][A-Za-z0-9._-]{0,159}"),
                    "Pilih identitas catatan yang sah.");
        }
        return copy;
    }

    /**
     * Name-based UUID from account, operation id and kind, so preparing the same operation again
     * yields the same record id and commit can find a record it already saved under it; a
     * different operation id changes the name and so the UUID.
     */
    private static String recordId(JSONObject scope, String operationId, String kind) {
        return UUID.nameUUIDFromBytes(("delta-agent-record-v1:" + scope.optString("accountId")
                + ":" + operationId + ":" + kind).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Route passed to requireRoute; both tools use the edit prefix, e.g. kind stock with recordId
     * abc gives edit:stock:abc, and a blank id gives edit:stock.
     */
    private static String route(JSONObject arguments) {
        return "edit:" + arguments.optString("kind")
                + (arguments.optString("recordId").isBlank() ? "" : ":" + arguments.optString("recordId"));
    }

    /**
     * Department used when correcting and expected by matches: unit and stock map to
     * shared-assets, unit-work kinds to shared-unit-work, movement to shared-stock-work, and any
     * other kind keeps the given department.
     */
    private static String normalizedDepartment(String kind, String department) {
        if (Set.of("unit", "stock").contains(kind)) return "shared-assets";
        if (NativeModules.unitWork(kind)) return "shared-unit-work";
        return kind.equals("movement") ? "shared-stock-work" : department;
    }

    /**
     * Delegates visibility checks for the three kinds that have deletion helpers; other kinds and
     * a blank id return without any check.
     */
    private static void visible(NativeFeatureHost host, String kind, String recordId) {
        if (recordId.isBlank()) return;
        if (kind.equals("unit")) NativeUnitDeletion.requireVisible(host.store(), host.site(), recordId);
        if (kind.equals("stock")) NativeSparepartDeletion.requireVisible(host.store(), host.site(), recordId);
        if (kind.equals("fuel")) NativeFuelDeletion.requireVisible(host.store(), host.site(), recordId);
    }

    /**
     * Finds the single choice whose id equals the given id; no match or a null list returns null,
     * and a second match fails instead of picking one, so an ambiguous id never selects a source.
     */
    private static JSONObject selected(JSONArray choices, String id) {
        JSONObject selected = null;
        for (int i = 0; choices != null && i < choices.length(); i++) {
            JSONObject item = choices.optJSONObject(i);
            if (item != null && id.equals(item.optString("id"))) {
                need(selected == null, "Identitas pilihan ganda. Pilih melalui formulir asli.");
                selected = item;
            }
        }
        return selected;
    }

    /**
     * Converts stored rows into id and label pairs, reading at most the first 200 entries; rows
     * without a body object are dropped, and the label falls back from title to body code to body
     * name.
     */
    private static JSONArray choiceRows(JSONArray source) {
        JSONArray out = new JSONArray();
        for (int i = 0; source != null && i < source.length() && i < 200; i++) {
            JSONObject item = source.optJSONObject(i);
            JSONObject body = item == null ? null : item.optJSONObject("body");
            if (body == null) continue;
            String label = item.optString("title");
            if (label.isBlank()) label = body.optString("code");
            if (label.isBlank()) label = body.optString("name");
            out.put(objectOf("id", item.optString("id"), "label", label));
        }
        return out;
    }

    /**
     * Plain choice lists use each value as both id and label.
     */
    private static JSONArray choices(List<String> values) {
        JSONArray out = new JSONArray();
        for (String value : values) out.put(objectOf("id", value, "label", value));
        return out;
    }

    /**
     * Treats absent, JSON null and whitespace-only text as empty; a number 0 or boolean false is
     * not empty because their text forms are non-blank.
     */
    private static boolean empty(JSONObject body, String field) {
        Object value = body.opt(field);
        return value == null || value == JSONObject.NULL
                || String.valueOf(value).isBlank();
    }

    /**
     * Appends a field name only if it is not already listed, so the missing list has no duplicates
     * even when a field is reported twice.
     */
    private static void missing(JSONArray values, String field) {
        for (int i = 0; i < values.length(); i++) {
            if (field.equals(values.optString(i))) return;
        }
        values.put(field);
    }

    /**
     * Builds the union of every key any form variant for this kind could show, so a key valid only
     * under some status, meter or movement action is still accepted. Unit-work kinds combine 4
     * meter types with 5 ticket statuses, 20 variants; movement combines 2 fuel flags with 3
     * actions, 6 variants, plus unitId. jobDesk and the EXTRA keys are always included.
     */
    private static Set<String> permittedKeys(String kind) {
        Set<String> out = new HashSet<>(EXTRA);
        out.add("jobDesk");
        for (NativeModules.Field field : NativeModules.get(kind).fields()) out.add(field.key());
        if (NativeModules.unitWork(kind)) {
            for (String unit : List.of("HM", "KM", "HM+KM", "Tanpa meter")) {
                for (String status : List.of("Dilaporkan", "Ditugaskan", "Dikerjakan",
                        "Selesai", "Dibuka kembali")) {
                    for (NativeModules.Field field : NativeModules.form(
                            kind, objectOf("ticketStatus", status), unit, false).fields()) {
                        out.add(field.key());
                    }
                }
            }
        }
        if (kind.equals("movement")) {
            for (boolean fuel : List.of(false, true)) {
                for (String action : List.of("opening", "receipt", "issue")) {
                    for (NativeModules.Field field : NativeModules.movementForm(
                            objectOf("movementKind", action), fuel).fields()) {
                        out.add(field.key());
                    }
                }
            }
            out.add("unitId");
        }
        return out;
    }

    /**
     * Computes the full projection without writing to the store: merged body, field descriptors,
     * missing, blocking and warnings lists, title, expected revision, source hash and canCommit.
     * Value problems are collected into blocking, while structural failures such as an unknown
     * field, bad photos or an unavailable record still throw. prepare and commit compare its
     * output, so with unchanged store contents it has to give the same body and hash.
     */
    private static JSONObject project(
            NativeFeatureHost host, String name, JSONObject arguments, String recordId) {
        NativeStore store = host.store();
        String site = host.site();
        String kind = arguments.optString("kind");
        boolean edit = name.equals("record.edit");
        JSONArray missing = new JSONArray();
        JSONArray warnings = new JSONArray();
        JSONArray blocking = new JSONArray();
        JSONArray fields = new JSONArray();
        JSONObject existing = null;
        // An edit without recordId is not an error: recordId is marked missing and a choice list
        // of editable records is added further down.
        if (edit) {
            if (arguments.optString("recordId").isBlank()) missing(missing, "recordId");
            else {
                // The record must belong to the host site and the requested kind and be saved or
                // draft; anything else stops the projection.
                existing = store.get(recordId);
                need(existing != null && site.equals(existing.optString("site"))
                        && kind.equals(existing.optString("kind")),
                        "Catatan tidak tersedia pada lokasi dan jenis ini.");
                need(Set.of("saved", "draft").contains(existing.optString("status")),
                        "Buka catatan aktif yang hendak diubah.");
                visible(host, kind, recordId);
                // A pending working copy blocks rather than fails, so the projection and its
                // fields are still returned.
                if (store.workingCopy(recordId) != null) {
                    blocking.put("Ada perubahan sementara pada catatan ini. Selesaikan "
                            + "atau periksa perubahan tersebut melalui formulir asli.");
                }
            }
        }
        // Only a saved record counts as a correction; a draft is treated like a new record
        // wherever saved is tested, though its stored body is still the starting point.
        boolean saved = existing != null && existing.optString("status").equals("saved");
        JSONObject body = existing == null
                ? new JSONObject() : NativeJson.copy(existing.optJSONObject("body"));
        // Supplied fields overwrite the existing body key by key; fields not supplied keep their
        // stored values.
        JSONObject supplied = arguments.optJSONObject("body");
        Set<String> allowed = permittedKeys(kind);
        Iterator<String> keys = supplied.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            need(allowed.contains(key), "Kolom ‘" + key + "’ tidak didukung. Gunakan formulir asli untuk sumber atau bukti khusus.");
            Object value = supplied.opt(key);
            // photos is limited to two entries and geoFix must pass NativeLocationCapture.valid;
            // any other value is cleaned and stored as text.
            if (key.equals("photos")) {
                need(value instanceof JSONArray photos && photos.length() <= 2, "Maksimal dua foto asli per catatan.");
                put(body, key, NativeSupply.array((JSONArray) value));
            } else if (key.equals("geoFix")) {
                need(value instanceof JSONObject fix && NativeLocationCapture.valid(fix),
                        "Lokasi perangkat harus berasal dari pengambilan lokasi yang sah.");
                put(body, key, NativeJson.copy((JSONObject) value));
            } else {
                need(value instanceof String || value instanceof Number
                        || value instanceof Boolean, "Isi kolom formulir dengan teks atau angka yang sebenarnya.");
                String clean = NativeRules.clean(String.valueOf(value));
                // The regex rejects any control character except newline and tab, so a carriage
                // return fails; the 4000-character limit applies to the cleaned text.
                need(clean.length() <= 4_000
                        && !clean.matches("(?s).*[\\p{Cntrl}&&[^\\n\\t]].*"),
                        "Isian terlalu panjang atau tidak sah.");
                put(body, key, clean);
            }
        }
        // jobDesk never comes from the caller: a new record takes the host's job desk, an existing
        // one keeps its stored value, and if it had none any supplied value is removed.
        if (existing == null) put(body, "jobDesk", host.jobDesk());
        else if (existing.optJSONObject("body").has("jobDesk")) {
            put(body, "jobDesk", existing.optJSONObject("body").optString("jobDesk"));
        } else {
            body.remove("jobDesk");
        }
        JSONObject dependencies = new JSONObject();
        JSONArray unitChoices = null;
        JSONArray stockChoices = null;
        JSONObject selectedUnit = null;
        JSONObject selectedStock = null;
        String meter = "";
        // For unit-work kinds the unit is resolved against the site's unit choices; a saved record
        // keeps its stored meterType, while a new or draft record takes the unit's meter, which
        // then selects the form variant.
        if (NativeModules.unitWork(kind)) {
            unitChoices = NativeWork.unitChoices(store, site, body);
            selectedUnit = selected(unitChoices, body.optString("unitId"));
            if (selectedUnit != null) {
                visible(host, "unit", selectedUnit.optString("id"));
                NativeWork.selectUnit(store, site, body, selectedUnit);
                meter = saved ? existing.optJSONObject("body").optString("meterType")
                        : selectedUnit.optJSONObject("body").optString("meter");
                put(dependencies, "unit", selectedUnit);
            } else if (!empty(body, "unitId")) {
                blocking.put("Unit pilihan tidak tersedia. Pilih unit atau acuan yang sudah tersimpan pada lokasi ini.");
            }
        }
        // For movements the stock is resolved from stockChoices; a saved movement whose stockId is
        // unchanged but absent from the list gets one more attempt through resolveStock, and a
        // resolved stock is appended to the choices so the form can show it.
        if (kind.equals("movement")) {
            stockChoices = NativeWork.stockChoices(store, site, body);
            String id = body.optString("stockId");
            selectedStock = selected(stockChoices, id);
            if (selectedStock == null && saved && id.equals(
                    existing.optJSONObject("body").optString("stockId")) && !id.isBlank()) {
                try {
                    selectedStock = NativeWork.resolveStock(
                            store, site, id, body, existing.optJSONObject("body"));
                    if (selectedStock != null) stockChoices.put(NativeJson.copy(selectedStock));
                } catch (IllegalArgumentException ignored) {
                    blocking.put("Barang asal catatan ini belum dapat diperiksa. Perbarui "
                            + "acuan barang pada " + NativeSites.label(store, site)
                            + "; sumber catatan lama tidak diganti dengan barang lain.");
                }
            }
            if (selectedStock != null) {
                // Visibility is checked only for new or draft movements, so a saved movement is
                // not rejected here when its stock is hidden.
                if (!saved) visible(host, "stock", selectedStock.optString("id"));
                NativeWork.selectStock(store, site, body, selectedStock);
                put(dependencies, "stock", selectedStock);
            } else if (!saved) {
                if (!id.isBlank()) {
                    warnings.put("Pilihan barang sebelumnya tidak berlaku pada "
                            + NativeSites.label(store, site) + ". Pilih barang dari daftar lokasi ini.");
                }
                for (String stale : List.of("stockId", "stockName", "stockUnit", "stockLocation")) {
                    body.remove(stale);
                }
                missing(missing, "stockId");
                if (stockChoices.length() == 0) {
                    blocking.put("Belum ada barang tersimpan yang bisa dipakai pada "
                            + NativeSites.label(store, site)
                            + ". Daftarkan barang di lokasi ini atau ambil acuan barang dari kantor terlebih dahulu.");
                }
            } else if (blocking.length() == 0) {
                blocking.put("Barang asal catatan ini tidak tersedia pada "
                        + NativeSites.label(store, site)
                        + ". Periksa atau pulihkan sumber aslinya; koreksi tidak memindahkan barang ke lokasi lain.");
            }
        }
        // fuelSource covers only a saved issue of fuel stock; its source must resolve, is added as
        // a dependency so a change to it alters the source hash, and confirmed defaults to the
        // text false unless the caller supplied it.
        boolean stockFuel = selectedStock != null && NativeStock.fuel(selectedStock);
        boolean fuelSource = saved && kind.equals("movement") && stockFuel
                && body.optString("movementKind").equals("issue");
        if (fuelSource) {
            JSONObject source = NativeStock.resolveFuel(store, site, body);
            need(source != null, "Sumber pengisian BBM tidak tersedia.");
            put(dependencies, "fuelSource", source);
            if (arguments.optJSONObject("body") == null
                    || !arguments.optJSONObject("body").has("confirmed")) {
                put(body, "confirmed", "false");
            }
        }
        // The form module is chosen after the merge because its fields depend on body values such
        // as the movement kind, ticket status and meter.
        NativeModules.Module module = kind.equals("movement")
                ? NativeModules.movementForm(body, stockFuel)
                : NativeModules.form(kind, body, meter, saved);
        // accounted marks a saved unit that already has unit work, which freezes its code, type
        // and meter.
        boolean accounted = saved && kind.equals("unit") && store.hasUnitWork(recordId);
        for (NativeModules.Field field : module.fields()) {
            String key = field.key();
            // person and completedBy are always readonly; so are a saved stock's identity fields
            // and any code, brand or partNumber already filled, an accounted unit's code, type and
            // meter, a saved movement's source fields, and for fuelSource also quantity. The same
            // identity rules are enforced again in the saved checks near the end.
            boolean readonly = Set.of("person", "completedBy").contains(key)
                    || (saved && kind.equals("stock") && (Set.of("name", "category", "unit",
                            "location").contains(key) || (Set.of("code", "brand", "partNumber")
                            .contains(key) && !existing.optJSONObject("body")
                            .optString(key).isBlank())))
                    || (accounted && Set.of("code", "type", "meter").contains(key))
                    || (saved && kind.equals("movement")
                            && Set.of("stockId", "movementKind", "date", "unitId",
                            "sourceActivityId").contains(key))
                    || (fuelSource && Set.of("stockId", "movementKind", "date", "unitId",
                            "sourceActivityId", "quantity").contains(key));
            // Every form field is rewritten into the body as cleaned text, so numbers and booleans
            // become strings and an absent field is written from an empty string.
            put(body, key, NativeRules.clean(body.optString(key)));
            // person is always stamped with the host's person; completedBy only when required or
            // already filled, so an optional blank completedBy stays blank.
            if (key.equals("person") || (key.equals("completedBy")
                    && (field.required() || !empty(body, key)))) {
                put(body, key, host.person());
            }
            List<String> choices = field.choices();
            // A new stock record offers the inventory categories and four units; existing stock
            // keeps the module's own choices.
            if (kind.equals("stock") && existing == null) {
                if (key.equals("category")) choices = NativeInventory.CATEGORIES;
                if (key.equals("unit")) choices = List.of("pcs", "set", "liter", "kg");
            }
            // ticketStatus choices depend on the host's job desk, manager flag and the current
            // status, which is the stored one for a saved record and Dilaporkan otherwise.
            if (kind.equals("maintenance") && key.equals("ticketStatus")) {
                String current = saved
                        ? existing.optJSONObject("body").optString("ticketStatus") : "Dilaporkan";
                choices = NativeWork.ticketChoicesFor(host.jobDesk(), host.manager(), current);
            }
            // unitId and stockId list the resolved sources and movementKind the three fixed
            // actions; these three are typed choice and always carry a choices array, even an
            // empty one.
            JSONArray rows = key.equals("unitId") ? choiceRows(unitChoices)
                    : key.equals("stockId") ? choiceRows(stockChoices)
                    : key.equals("movementKind")
                    ? new JSONArray().put(objectOf("id", "opening", "label", "Stok awal"))
                    .put(objectOf("id", "receipt", "label", "Penerimaan"))
                    .put(objectOf("id", "issue", "label", "Pengeluaran"))
                    : choices(choices);
            String type = Set.of("unitId", "stockId", "movementKind").contains(key)
                    ? "choice" : field.type();
            JSONObject fieldObject = objectOf("key", key, "label", field.label(), "type", type,
                    "required", field.required(), "readonly", readonly,
                    "value", body.optString(key));
            if (rows.length() > 0 || Set.of("unitId", "stockId", "movementKind").contains(key)) {
                put(fieldObject, "choices", rows);
            }
            fields.put(fieldObject);
            // Required empty fields go to missing; non-empty values are validated, and any
            // exception, including one from NativeRules.quantity, becomes a blocking message, with
            // a fallback text when it has none.
            if (field.required() && empty(body, key)) missing(missing, key);
            if (!empty(body, key)) {
                try {
                    String value = body.optString(key);
                    if (field.type().equals("number")) NativeRules.quantity(value);
                    // Dates must be valid and not in year 0000; the plain date type also may not
                    // be later than today, compared as text with compareTo, so the check relies on
                    // both values sharing one fixed-width format.
                    if (Set.of("date", "future-date").contains(field.type())) {
                        need(NativeRules.validDate(value) && !value.startsWith("0000-")
                                && (!field.type().equals("date")
                                || value.compareTo(NativeRules.today()) <= 0),
                                "Periksa " + field.label() + ".");
                    }
                    // A choice field is checked against the plain choices list computed above, not
                    // against the rows sent to the form.
                    if (field.type().equals("choice")) {
                        need(choices.contains(value), "Periksa pilihan " + field.label() + ".");
                    }
                } catch (Exception error) {
                    blocking.put(error.getMessage() == null ? "Periksa " + field.label() + "." : error.getMessage());
                }
            }
        }
        // For an edit without a record id, up to 200 saved or draft records of this kind that are
        // not hidden are offered, each labelled with its title and revision.
        if (edit && arguments.optString("recordId").isBlank()) {
            JSONArray rows = store.list(kind, site, host.department());
            JSONArray choices = new JSONArray();
            for (int i = 0; i < rows.length() && choices.length() < 200; i++) {
                JSONObject row = rows.optJSONObject(i);
                String availableId = row.optString("id");
                if (Set.of("saved", "draft").contains(row.optString("status"))
                        && (!kind.equals("unit") || !NativeUnitDeletion.hidden(store, site, availableId))
                        && (!kind.equals("stock") || !NativeSparepartDeletion.hidden(store, site, availableId))
                        && (!kind.equals("fuel") || !NativeFuelDeletion.hidden(store, site, availableId))) {
                    choices.put(objectOf("id", availableId, "label", row.optString("title")
                            + " · versi " + row.optInt("revision")));
                }
            }
            fields.put(objectOf("key", "recordId", "label", "Catatan yang akan diubah",
                    "type", "choice", "required", true, "value", "", "choices", choices));
            // Rebuilding the list puts recordId first while keeping the order and uniqueness of
            // the other entries.
            JSONArray withoutRecord = new JSONArray().put("recordId");
            for (int i = 0; i < missing.length(); i++) {
                if (!missing.optString(i).equals("recordId")) withoutRecord.put(missing.optString(i));
            }
            missing = withoutRecord;
            if (choices.length() == 0) blocking.put("Belum ada catatan jenis ini yang dapat diubah pada lokasi ini.");
        }
        // Correcting a saved record needs a non-blank reason, shown as a multiline field prefilled
        // from the arguments.
        if (saved) {
            fields.put(objectOf("key", "reason", "label", "Alasan perubahan",
                    "type", "multiline", "required", true, "value", arguments.optString("reason")));
            if (arguments.optString("reason").isBlank()) missing(missing, "reason");
        }
        // choiceRows shows at most 200 rows, so a longer source list triggers this warning; e.g.
        // 250 stock choices show only the first 200.
        if ((unitChoices != null && unitChoices.length() > 200)
                || (stockChoices != null && stockChoices.length() > 200)) {
            warnings.put("Pilihan menampilkan maksimal 200 sumber. Buka daftar asli bila sumber yang dicari belum terlihat.");
        }
        if (kind.equals("note") || kind.equals("constraint")) {
            warnings.put("Catatan tambahan ini tersimpan lokal. "
                    + "Untuk laporan server gunakan formulir Pekerjaan lapangan.");
        }
        // The stock ledger as of the body date, or today when the body has no date key, becomes a
        // dependency, so a ledger change alters the source hash. A fuel issue outside the saved
        // fuelSource path always blocks.
        if (kind.equals("movement") && selectedStock != null) {
            NativeStock.Ledger ledger = NativeStock.ledger(store, selectedStock, body.optString("date", NativeRules.today()));
            put(dependencies, "ledger", objectOf("opening", ledger.opening == null
                    ? JSONObject.NULL : ledger.opening.toPlainString(),
                    "incoming", ledger.incoming.toPlainString(), "issued",
                    ledger.issued.toPlainString(), "adjustment", ledger.adjustment.toPlainString(),
                    "issue", ledger.issue, "entries", ledger.entries,
                    "book", ledger.stockBook == null ? JSONObject.NULL : ledger.stockBook));
            if (ledger.balance() == null) {
                warnings.put("Saldo belum diketahui. Pencatatan ini tidak menyatakan saldo awal atau saldo akhir rekaan.");
            }
            if (!fuelSource && body.optString("movementKind").equals("issue") && stockFuel) {
                blocking.put("Pengeluaran BBM memerlukan pemeriksaan pengisian sumber pada formulir asli. Buka Pergerakan barang untuk melanjutkan.");
            }
        }
        // photos defaults to an empty array; a non-array value stops the projection, and a
        // non-empty list must pass NativeEvidence.validPhotos for this site or the step blocks.
        if (!body.has("photos")) put(body, "photos", new JSONArray());
        need(body.optJSONArray("photos") != null, "Daftar foto asli belum dapat dibaca. Buka formulir catatan.");
        if (body.optJSONArray("photos").length() > 0
                && !NativeEvidence.validPhotos(body.optJSONArray("photos"), site)) {
            blocking.put("Foto asli tidak tersedia atau berubah. Tambahkan kembali melalui kamera atau galeri.");
        }
        // The unit and stock identity lists serve only as dependencies, so a change to either
        // alters the source hash and stops a commit prepared against the older list.
        if (kind.equals("unit")) put(dependencies, "unitIdentities",
                store.list("unit", site, "infrastructure"));
        if (kind.equals("stock")) put(dependencies, "stockIdentities",
                store.list("stock", site, "logistics"));
        // Deeper checks run only when nothing is missing or blocking; the prepare calls get false
        // as their final flag, and any exception they or the checks throw becomes blocking instead
        // of escaping.
        if (missing.length() == 0 && blocking.length() == 0) {
            try {
                if (NativeModules.unitWork(kind)) body = NativeWork.prepare(store, kind, site, body, existing, false);
                if (kind.equals("movement")) body = NativeStock.prepare(store, site, recordId, body, existing, false);
                if (kind.equals("stock")) {
                    if (body.optString("category").equals("BBM")) {
                        need(body.optString("unit").equals("liter"), "BBM memakai satuan liter.");
                    }
                    if (NativeInventory.CATEGORIES.contains(body.optString("category"))) {
                        put(body, "catalogSchema", 1);
                        NativeInventory.metadata(body, new JSONObject());
                    }
                }
                // A correction must change the body canonically, keep stock name, category, unit
                // and location equal ignoring case and surrounding spaces, keep code, brand and
                // partNumber once filled, and for an accounted unit keep code, type and meter
                // exactly.
                if (saved) {
                    need(!NativeJson.canonical(body).equals(NativeJson.canonical(
                            existing.optJSONObject("body"))), "Belum ada isi yang berubah.");
                    if (kind.equals("stock")) {
                        for (String key : List.of("name", "category", "unit", "location")) {
                            need(existing.optJSONObject("body").optString(key).trim()
                                    .equalsIgnoreCase(body.optString(key).trim()),
                                    "Identitas barang tersimpan dipertahankan.");
                        }
                        for (String key : List.of("code", "brand", "partNumber")) {
                            need(existing.optJSONObject("body").optString(key).isBlank()
                                    || existing.optJSONObject("body").optString(key).equals(body.optString(key)),
                                    "Kode, merek dan part number yang sudah terisi dipertahankan.");
                        }
                    }
                    if (accounted) {
                        for (String key : List.of("code", "type", "meter")) {
                            need(existing.optJSONObject("body").optString(key).equals(
                                    body.optString(key)), "Identitas unit sudah dipakai pada laporan dan dipertahankan.");
                        }
                    }
                }
                NativeWork.bodyBudget(body);
            } catch (Exception error) {
                blocking.put(error.getMessage() == null ? "Isian belum dapat diperiksa. Buka formulir asli." : error.getMessage());
            }
        }
        // The title comes from the prepared body: unit code plus module title for unit work,
        // action label plus stock name for movements, else code, name or title by kind; matches
        // later requires the stored title to equal it.
        String title = NativeModules.unitWork(kind)
                ? body.optString("unitCode") + " · " + module.title()
                : kind.equals("movement") ? NativeStock.actionLabel(body.optString("movementKind"))
                + " · " + body.optString("stockName")
                : body.optString(kind.equals("unit") ? "code"
                : kind.equals("stock") ? "name" : "title");
        // expectedRevision is the revision the step was built on, 0 for a new record; the save is
        // expected to produce this plus one.
        int revision = existing == null ? 0 : existing.optInt("revision");
        // sourceHash fingerprints the previous record and every dependency gathered above, so
        // commit can detect a change in anything the projection relied on.
        String sourceHash = NativeJson.fingerprint(objectOf("previous", existing == null
                ? JSONObject.NULL : existing, "dependencies", dependencies));
        // canCommit is true only when both missing and blocking are empty.
        boolean ok = missing.length() == 0 && blocking.length() == 0;
        return objectOf("body", body, "fields", fields, "missing", missing, "blocking", blocking,
                "warnings", warnings, "title", title, "expectedRevision", revision,
                "sourceHash", sourceHash, "canCommit", ok);
    }

    /**
     * Builds the plain-text confirmation: a header with action, module title, site and recorder,
     * then required values before optional ones, skipping blank values and the person, completedBy
     * and recordId fields.
     */
    private static String summary(
            NativeFeatureHost host, String name, JSONObject arguments, JSONObject projection) {
        StringBuilder out = new StringBuilder((name.equals("record.edit")
                ? "Ubah " : "Tambah ") + NativeModules.get(arguments.optString("kind")).title()
                + " · " + NativeSites.label(host.store(), host.site())
                + "\nPencatat: " + host.person());
        JSONArray fields = projection.optJSONArray("fields");
        for (boolean firstPass : List.of(true, false)) {
            for (int i = 0; i < fields.length(); i++) {
                JSONObject field = fields.optJSONObject(i);
                String key = field.optString("key");
                String value = field.optString("value");
                if (field.optBoolean("required") != firstPass || value.isBlank()
                        || Set.of("person", "completedBy", "recordId").contains(key)) {
                    continue;
                }
                // A choice field shows the label of its stored id, or a placeholder when no choice
                // matches; source ids shown without choices also get a placeholder instead of the
                // raw id.
                JSONArray choices = field.optJSONArray("choices");
                if (choices != null && choices.length() > 0) {
                    value = "";
                    for (int j = 0; j < choices.length(); j++) {
                        JSONObject choice = choices.optJSONObject(j);
                        if (field.optString("value").equals(choice.optString("id"))) {
                            value = choice.optString("label");
                            break;
                        }
                    }
                    if (value.isBlank()) value = "Pilihan perlu diperiksa";
                } else if (Set.of("unitId", "stockId", "sourceActivityId").contains(key)) {
                    value = "Pilihan sumber perlu diperiksa";
                }
                // Whitespace runs collapse to one space, and values are cut to 120 characters in
                // the required pass or 70 in the optional pass, the last being an ellipsis; e.g. a
                // 150-character required value becomes 119 characters plus the ellipsis.
                value = value.replaceAll("\\s+", " ");
                int max = firstPass ? 120 : 70;
                if (value.length() > max) value = value.substring(0, max - 1) + "…";
                String label = field.optString("label", key);
                // quantity gains the stock unit in its label when the body has one.
                if (key.equals("quantity") && !projection.optJSONObject("body")
                        .optString("stockUnit").isBlank()) {
                    label += " (" + projection.optJSONObject("body").optString("stockUnit") + ")";
                }
                String line = "\n" + label + ": " + value;
                // When the next line would take the text past 1370 characters, a pointer to the
                // full form is appended and the current pass stops.
                if (out.length() + line.length() > 1370) {
                    out.append("\nRincian lainnya tersedia pada formulir asli.");
                    break;
                }
                out.append(line);
            }
        }
        return out.append("\nPeriksa isian ini, lalu pilih Simpan.").toString();
    }

    /**
     * Validates arguments and operation id, captures the scope and checks the route, then under
     * the site lease derives the record id, projects the step and stores it as prepared. A stored
     * step already past prepared is returned unchanged for the same tool and canonical arguments
     * and anything else fails, so a started commit cannot be re-prepared with new input; a step
     * still prepared is projected again and overwritten.
     */
    static JSONObject prepare(
            NativeFeatureHost host, String name, JSONObject arguments, String operationId) throws Exception {
        JSONObject checked = checkedArgs(name, arguments);
        need(NativeAccountStorage.accountId(operationId), "Identitas langkah belum sah.");
        JSONObject scope = NativeAssistantAgentTools.captureScope(host);
        String route = route(checked);
        NativeAssistantAgentTools.requireRoute(host, route, true);
        // The lease object for this store and site is also locked by review and commit, so the
        // projection and write run under the same lock as they do.
        synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) {
            NativeAssistantAgentTools.requireScope(host, scope);
            String recordId = name.equals("record.create")
                    ? recordId(scope, operationId, checked.optString("kind"))
                    : checked.optString("recordId");
            String namespace = NativeAssistantAgentTools.namespace("records", scope, operationId);
            JSONObject state = NativeAccountSecure.read(host.store().context(), namespace);
            if (state != null && !state.optString("state").equals("prepared")) {
                JSONObject prepared = state.optJSONObject("prepared");
                need(prepared != null && name.equals(prepared.optString("tool"))
                        && NativeJson.canonical(checked).equals(
                        NativeJson.canonical(prepared.optJSONObject("args"))),
                        "Langkah ini sudah dimulai. Periksa hasil yang sama sebelum membuat langkah lain.");
                return NativeJson.copy(prepared);
            }
            JSONObject projection = project(host, name, checked, recordId);
            // The step carries the operation, record id, scope and checked arguments plus every
            // projected value, so later stages can recompute and compare without the original
            // call.
            JSONObject prepared = objectOf("schema", 1, "tool", name, "operationId", operationId,
                    "recordId", recordId, "scope", scope, "args", checked,
                    "preparedAt", Instant.now().toString());
            for (String projected : List.of("body", "fields", "missing", "blocking", "warnings",
                    "title", "expectedRevision", "sourceHash", "canCommit")) {
                put(prepared, projected, projection.opt(projected));
            }
            put(prepared, "summary", summary(host, name, checked, projection));
            // reviewHash covers the finished step, summary included; receipt recomputes it on any
            // step handed back to detect a changed field.
            put(prepared, "reviewHash", NativeAssistantAgentTools.reviewHash(prepared));
            // Scope is checked again right before the write, so a scope change during projection
            // does not store a step for the old scope.
            NativeAssistantAgentTools.requireScope(host, scope);
            NativeAccountSecure.write(host.store().context(), namespace, objectOf("schema", 1,
                    "state", "prepared", "prepared", prepared));
            return prepared;
        }
    }

    /**
     * Returns the stored state for a step handed back by the caller after checking schema, tool,
     * reviewHash and scope and that the stored copy equals the step canonically; a changed or
     * unstored step fails.
     */
    private static JSONObject receipt(NativeFeatureHost host, JSONObject prepared) throws Exception {
        need(prepared != null && prepared.optInt("schema") == 1
                && supported(prepared.optString("tool"))
                && NativeAssistantAgentTools.reviewHash(prepared).equals(prepared.optString("reviewHash")),
                "Rincian tinjauan berubah. Susun kembali langkah ini.");
        NativeAssistantAgentTools.requireScope(host, prepared.optJSONObject("scope"));
        JSONObject state = NativeAccountSecure.read(host.store().context(), NativeAssistantAgentTools.namespace(
                "records", prepared.optJSONObject("scope"), prepared.optString("operationId")));
        need(state != null && NativeJson.canonical(prepared).equals(
                NativeJson.canonical(state.optJSONObject("prepared"))),
                "Salinan langkah berbeda atau tidak ditemukan.");
        return state;
    }

    /**
     * Returns only the display parts of a stored step, namely fields, lists, canCommit, title,
     * summary and reviewHash; body, arguments, scope and source hash stay out of it.
     */
    static JSONObject review(NativeFeatureHost host, JSONObject prepared) throws Exception {
        synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) {
            receipt(host, prepared);
            NativeAssistantAgentTools.requireRoute(host, route(prepared.optJSONObject("args")), true);
            JSONObject projection = objectOf("schema", 1, "tool", prepared.optString("tool"),
                    "operationId", prepared.optString("operationId"), "site", host.site(),
                    "title", prepared.optString("title"),
                    "summary", prepared.optString("summary"),
                    "reviewHash", prepared.optString("reviewHash"));
            for (String key : List.of("fields", "missing", "blocking", "warnings", "canCommit")) {
                put(projection, key, prepared.opt(key));
            }
            return projection;
        }
    }

    /**
     * True when a row is exactly the outcome this step would save: same id, site, kind, normalized
     * department, saved status, revision expectedRevision plus one, title and canonical body.
     */
    private static boolean matches(JSONObject row, JSONObject prepared) {
        return row != null
                && row.optString("id").equals(prepared.optString("recordId"))
                && row.optString("site").equals(prepared.optJSONObject("scope").optString("site"))
                && row.optString("kind").equals(prepared.optJSONObject("args").optString("kind"))
                && row.optString("department").equals(normalizedDepartment(
                prepared.optJSONObject("args").optString("kind"),
                prepared.optJSONObject("scope").optString("department")))
                && row.optString("status").equals("saved")
                && row.optInt("revision") == prepared.optInt("expectedRevision") + 1
                && row.optString("title").equals(prepared.optString("title"))
                && NativeJson.canonical(row.optJSONObject("body"))
                .equals(NativeJson.canonical(prepared.optJSONObject("body")));
    }

    /**
     * Finds evidence this step was already saved: the current row if it matches, otherwise, only
     * when the record has moved past the expected revision, a matching history snapshot. E.g. with
     * expectedRevision 2 the save gives revision 3; a record now at revision 5 has its history
     * searched, while one at revision 3 or lower does not.
     */
    private static JSONObject savedProof(NativeStore store, JSONObject prepared) {
        JSONObject current = store.get(prepared.optString("recordId"));
        if (matches(current, prepared)) return current;
        if (current == null || current.optInt("revision") <= prepared.optInt("expectedRevision") + 1) return null;
        JSONArray history = store.history(prepared.optString("recordId"));
        for (int i = 0; i < history.length(); i++) {
            JSONObject candidate = history.optJSONObject(i).optJSONObject("snapshot");
            if (matches(candidate, prepared)) return candidate;
        }
        return null;
    }

    /**
     * Result for the caller, pointing at the record's detail route and flagged as stored on the
     * device only; idempotent tells whether this call saved or found an earlier save.
     */
    private static JSONObject result(JSONObject prepared, JSONObject row, boolean idempotent) {
        return objectOf("schema", 1, "status", "saved", "tool", prepared.optString("tool"),
                "operationId", prepared.optString("operationId"), "recordId", row.optString("id"),
                "revision", row.optInt("revision"), "kind", row.optString("kind"),
                "site", row.optString("site"), "route", "detail:" + row.optString("id"),
                "idempotent", idempotent, "source", "Catatan perangkat",
                "serverReceived", false, "localOnly", true, "noUpload", true);
    }

    /**
     * Chooses the error when a fresh projection differs from the prepared one. changed means the
     * record itself moved: for create any record under the id, for edit a missing record or a
     * different revision, kind or site.
     */
    private static RuntimeException sourceChanged(
            NativeFeatureHost host, JSONObject prepared, JSONObject state) {
        JSONObject current = host.store().get(prepared.optString("recordId"));
        boolean changed = prepared.optString("tool").equals("record.create")
                ? current != null : current == null || current.optInt("revision")
                != prepared.optInt("expectedRevision") || !current.optString("kind")
                .equals(prepared.optJSONObject("args").optString("kind"))
                || !current.optString("site").equals(host.site());
        // Only a step whose record itself is unchanged can be prepared again.
        if (state.optString("state").equals("prepared") && !changed
                && savedProof(host.store(), prepared) == null) {
            return new NativeAssistantAgentTools.Changed(prepared.optString("operationId"),
                    "Sumber atau isian berubah. Periksa kembali rincian terbaru sebelum menyimpan.");
        }
        return new IllegalStateException("Sumber atau hasil langkah berubah. Periksa catatan asli; jangan membuat salinan baru.");
    }

    /**
     * Saves a reviewed step once. Under the site lease a committed state returns the stored result
     * marked idempotent after rechecking the saved row, and a committing state with a saved row is
     * finished without writing again. Otherwise the step is projected again, marked committing and
     * saved in a transaction that projects once more and verifies the row before the state becomes
     * committed.
     */
    static JSONObject commit(
            NativeFeatureHost host, JSONObject prepared, String hash) throws Exception {
        need(prepared != null && prepared.optString("reviewHash").equals(hash),
                "Tinjau rincian terbaru sebelum menyimpan.");
        synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) {
            JSONObject state = receipt(host, prepared);
            JSONObject arguments = prepared.optJSONObject("args");
            JSONObject scope = prepared.optJSONObject("scope");
            NativeAssistantAgentTools.requireRoute(host, route(arguments), true);
            String namespace = NativeAssistantAgentTools.namespace(
                    "records", scope, prepared.optString("operationId"));
            // A repeat after success only re-reads: the stored result must still agree with a
            // saved row on id and revision.
            if (state.optString("state").equals("committed")) {
                JSONObject recordedResult = state.optJSONObject("result");
                JSONObject recordedProof = savedProof(host.store(), prepared);
                need(recordedResult != null && recordedProof != null
                        && recordedResult.optString("recordId").equals(recordedProof.optString("id"))
                        && recordedResult.optInt("revision") == recordedProof.optInt("revision"),
                        "Hasil catatan tidak ditemukan atau berbeda. Periksa sumber asli; jangan membuat pengganti otomatis.");
                JSONObject recorded = NativeJson.copy(recordedResult);
                put(recorded, "idempotent", true);
                return recorded;
            }
            // These flags come from the copy that receipt matched against secure storage.
            need(prepared.optBoolean("canCommit") && prepared.optJSONArray("missing")
                    .length() == 0 && prepared.optJSONArray("blocking").length() == 0,
                    "Lengkapi atau perbaiki kolom yang diminta terlebih dahulu.");
            // A proof with the state still prepared is refused, since only a committing state
            // shows this step started the save; with committing, a save that finished before the
            // state was updated is recorded as committed.
            JSONObject proof = savedProof(host.store(), prepared);
            if (proof != null) {
                need(state.optString("state").equals("committing"),
                        "Identitas catatan sudah digunakan. Periksa catatan asli.");
                JSONObject recovered = result(prepared, proof, true);
                NativeAccountSecure.write(host.store().context(), namespace, objectOf("schema", 1,
                        "state", "committed", "prepared", prepared, "result", recovered));
                return recovered;
            }
            // Checked before the transaction: a different outcome, source hash or body throws
            // through sourceChanged before anything is written.
            JSONObject current = project(host, prepared.optString("tool"), arguments,
                    prepared.optString("recordId"));
            if (!current.optBoolean("canCommit")
                    || !current.optString("sourceHash").equals(prepared.optString("sourceHash"))
                    || !NativeJson.canonical(current.optJSONObject("body"))
                    .equals(NativeJson.canonical(prepared.optJSONObject("body")))) {
                throw sourceChanged(host, prepared, state);
            }
            // committing is written before the transaction, so a failure after the save but before
            // the committed write leaves a state that the proof branch above can finish on the
            // next call.
            NativeAccountSecure.write(host.store().context(), namespace, objectOf("schema", 1,
                    "state", "committing", "prepared", prepared));
            NativeStore store = host.store();
            SQLiteDatabase database = store.getWritableDatabase();
            database.beginTransaction();
            try {
                // Scope and site generation are rechecked inside the transaction, and the
                // projection repeats so the save rests on inputs read under that transaction.
                NativeAssistantAgentTools.requireScope(host, scope);
                NativeSiteDataLifecycle.requireGeneration(
                        store, host.site(), scope.optLong("generation"));
                JSONObject committedProjection = project(host, prepared.optString("tool"),
                        arguments, prepared.optString("recordId"));
                need(committedProjection.optBoolean("canCommit")
                        && committedProjection.optString("sourceHash").equals(
                        prepared.optString("sourceHash"))
                        && NativeJson.canonical(committedProjection.optJSONObject("body"))
                        .equals(NativeJson.canonical(prepared.optJSONObject("body"))),
                        "Sumber berubah saat penyimpanan. Periksa kembali langkah yang sama.");
                String kind = arguments.optString("kind");
                String department = scope.optString("department");
                String recordId = prepared.optString("recordId");
                JSONObject body = NativeJson.copy(prepared.optJSONObject("body"));
                int revision = prepared.optInt("expectedRevision");
                // A saved record is corrected with the normalized department and the reason; a
                // create or a draft edit goes through save with the scope department.
                if (prepared.optString("tool").equals("record.edit")
                        && store.get(recordId).optString("status").equals("saved")) {
                    store.correct(recordId, revision, kind, host.site(),
                            normalizedDepartment(kind, department), prepared.optString("title"),
                            body, arguments.optString("reason"), 0);
                } else {
                    store.save(recordId, revision, kind, host.site(), department,
                            prepared.optString("title"), body, false);
                }
                // The written row must match the step before the transaction is marked successful;
                // otherwise endTransaction rolls it back.
                need(matches(store.get(recordId), prepared),
                        "Catatan belum dapat diperiksa setelah disimpan. Ulangi pemeriksaan langkah yang sama.");
                NativeAssistantAgentTools.requireScope(host, scope);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            // After the transaction the saved row is looked up again and the result stored as
            // committed, with scope checked before and after that write.
            proof = savedProof(store, prepared);
            need(proof != null, "Hasil penyimpanan belum pasti. Periksa kembali langkah yang sama.");
            JSONObject recovered = result(prepared, proof, false);
            NativeAssistantAgentTools.requireScope(host, scope);
            NativeAccountSecure.write(store.context(), namespace, objectOf("schema", 1,
                    "state", "committed", "prepared", prepared, "result", recovered));
            NativeAssistantAgentTools.requireScope(host, scope);
            return recovered;
        }
    }
}
