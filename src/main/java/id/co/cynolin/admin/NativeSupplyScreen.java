/*
 * Runs the supply screens: goods requests, delivery orders (DOs) sent out from the warehouse site,
 * dispatch events, receipts, physical stock counts and count reconciliations, chosen by the route
 * passed to render. Each form route loads one working JSON form per key through begin. UI
 * callbacks then edit that object in place. Each save button runs beforeSave, then a NativeSupply
 * save method, then savedProof87, then done. adoptAssistant merges an assistant proposal into the
 * open form and records the operation, route and scope that assistantFormReadiness and
 * savedProof87 later check. Unsaved edits are detected by comparing a canonical JSON string with
 * baseline; beforeLeave, saveState and restoreState use that state to keep work across navigation
 * and activity recreation.
 */
package id.co.cynolin.admin;

import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds at most one open form at a time, identified by key. Nearly every method reads or replaces
 * the shared form, so a callback that outlives a re-render must check that key, form and work
 * context are still the ones it captured.
 */
final class NativeSupplyScreen implements NativeFeatureScreen {
    /**
     * Set on each render call; permission checks and stores read site, job desk and person from
     * it.
     */
    private NativeFeatureHost host;
    private NativeFeatureUi ui;
    private NativeSupply supply;
    /**
     * Route string of the open form, such as a transfer-edit route. It is blank when no form is
     * open, and photo and assistant bindings compare against it.
     */
    private String key = "";
    /**
     * Mutable working form. UI callbacks capture row objects inside it and write into them
     * directly, so replacing this reference makes those callbacks edit a detached copy.
     */
    private JSONObject form;
    /**
     * Canonical JSON of the form when it was loaded or last saved as a temporary draft; dirty
     * compares against it.
     */
    private String baseline = "";
    /** Lokasi dan tugas saat isian dibuat. */
    private String site = "";
    /**
     * Job desk captured with site in begin; formContextMatches requires both to still equal the
     * host's values.
     */
    private String formJobDesk = "";
    /**
     * True when the form comes from a stored record (it has a revision) or from a resumed working
     * draft. It changes the author field to read-only and is passed to workContext.
     */
    private boolean existingForm;
    /**
     * Revision of the temporary working draft in the supply store, or 0 when none exists.
     * saveWorking receives it and returns the new one, and discardWorking uses it to remove the
     * draft.
     */
    private int workingVersion;
    /**
     * Operation id of the last accepted assistant proposal. It is blank when none is bound, and
     * savedProof87 then produces no proof.
     */
    private String assistantOperation = "";
    /**
     * Revision the next save is expected to produce, computed in beforeSave and compared with the
     * stored record in savedProof87.
     */
    private int assistantExpectedRevision;
    /**
     * Proof of the last assistant-bound save. It is cleared at the start of every proposal and
     * every save, so it never outlives the operation that produced it.
     */
    private JSONObject lastSaveProof;

    /**
     * Request categories are shared with the inventory module, so both screens accept the same
     * list.
     */
    private static final List<String> REQUEST_CATEGORIES = NativeInventory.CATEGORIES;
    private static final List<String> REQUEST_UNITS = List.of("liter", "pcs", "set", "kg");
    /**
     * Built when the class is initialised. If the fuel form has no jenisBbm field,
     * requestFuelNames throws and class initialisation fails.
     */
    private static final List<String> REQUEST_FUEL_NAMES = requestFuelNames();

    /**
     * Builds the fuel form with empty data and no meter, then returns the choice list of its first
     * field keyed jenisBbm, so the fuel names for requests match the fuel form exactly.
     */
    private static List<String> requestFuelNames() {
        // Nama BBM diambil dari pilihan jenisBbm pada formulir BBM.
        for (NativeModules.Field field
                : NativeModules.form("fuel", new org.json.JSONObject(), "Tanpa meter", false).fields()) {
            if (field.key().equals("jenisBbm")) {
                return field.choices();
            }
        }
        // Reached only when no field in that form has the key jenisBbm.
        throw new IllegalStateException("Pilihan jenis BBM belum tersedia.");
    }

    /**
     * Menerapkan usulan bantuan ke isian yang sedang terbuka. Nilai lama yang tidak disebut
     * usulan tetap dipertahankan.
     */
    @Override
    public boolean adoptAssistant(JSONObject proposal) throws Exception {
        // Clears the proof and all assistant bindings before any check, so a rejected proposal
        // leaves nothing bound from an earlier one.
        lastSaveProof = null;
        assistantOperation = "";
        assistantRoute87 = "";
        assistantScope89 = null;
        // Returns false, with the form unchanged, when nothing is rendered, no form is open, or
        // the proposal was made for a different form key.
        if (host == null || form == null || !NativeAssistantFormBridge.matches(proposal, key)) return false;
        // Throws if the host's site or job desk has changed since begin loaded the form.
        requireFormContext();
        // The scope check can throw, and that exception propagates to the caller before any
        // binding is written.
        NativeAssistantAgentTools.requireScope(host, proposal.optJSONObject("scope"));
        // Operation, route and scope are set only after the scope check passes.
        // assistantFormReadiness and savedProof87 later compare against these values.
        assistantOperation = proposal.optString("operationId");
        assistantRoute87 = key;
        assistantScope89 = NativeJson.copy(proposal.optJSONObject("scope"));
        // args holds per-field values from the proposal; prepared.body, when present, is a
        // server-prepared patch used for item rows and stock lookups.
        JSONObject args = proposal.optJSONObject("args"), prepared = proposal.optJSONObject("prepared");
        JSONObject patch = prepared == null ? null : prepared.optJSONObject("body");
        String tool = proposal.optString("tool");
        // Optimistic revision guard. With form _expected 3 and prepared expectedRevision 4 it
        // throws; an expectedRevision of 0 or a missing one skips the check.
        if (prepared != null && prepared.optInt("expectedRevision") > 0
                && form.optInt("_expected") != prepared.optInt("expectedRevision")) {
            throw new IllegalStateException("Catatan pengiriman berubah. Periksa versi terbaru sebelum menerapkan bantuan.");
        }
        // Only these top-level keys may be taken from the proposal; items are handled separately
        // below.
        Set<String> fields = new HashSet<>(List.of("date", "reference", "purpose", "driver", "vehicle",
                "contact", "targetSite", "notes", "photos", "location", "note"));
        // next is the merged candidate. The form reference stays as it was until the end, so a
        // later exception leaves the visible form untouched.
        JSONObject next = NativeAssistantFormBridge.merge(form, proposal, fields);
        String reason = NativeAssistantFormBridge.reason(proposal);
        if (!reason.isBlank()) put(next, "reason", reason);
        // Undoes blanking by the merge. If notes was "ok" in the form, came back blank in next,
        // and args gave no notes value, "ok" is restored. An explicit non-blank arg wins.
        for (String field : fields) {
            if (!field.equals("photos") && next.optString(field).isBlank() && !form.optString(field).isBlank()
                    && args.optString(field).isBlank()) put(next, field, form.optString(field));
        }
        JSONArray nextPhotos = next.optJSONArray("photos"), formPhotos = form.optJSONArray("photos"),
                argPhotos = args.optJSONArray("photos");
        // Same rule for photos: existing photos come back when the merge left none and the
        // proposal did not send any.
        if ((nextPhotos == null || nextPhotos.length() == 0) && formPhotos != null && formPhotos.length() > 0
                && (argPhotos == null || argPhotos.length() == 0)) {
            put(next, "photos", NativeSupply.array(formPhotos));
        }
        // The four action tools (event, receive, count, reconcile) follow their own row rules in
        // adoptAction and return from there.
        if (Set.of("supply.event", "supply.receive", "supply.stocktake", "supply.reconcile")
                .contains(tool)) return adoptAction(tool, args, patch, next);
        // Request tools may create rows and set name, category and unit. Every other tool may set
        // only sourceStockId and quantity.
        boolean request = Set.of("supply.request", "supply.request_edit", "supply.request_ready").contains(tool);
        boolean fromRequest = tool.equals("supply.from_request");
        JSONArray items = next.optJSONArray("items");
        if (items == null) items = new JSONArray();
        // For non-edit tools, the prepared item list replaces the current rows. The list is
        // wrapped as rows of an object so it can pass through NativeJson.copy, then taken back
        // out.
        if (patch != null && patch.optJSONArray("items") != null
                && !Set.of("supply.do_edit", "supply.request_edit").contains(tool)) {
            items = NativeJson.copy(jsonOf("rows", patch.optJSONArray("items"))).optJSONArray("rows");
        }
        // Rows are addressed by suffix, so at most five rows fit: quantity, quantity2 through
        // quantity5.
        int count = args.optInt("itemCount", 0);
        if (count < 0 || count > 5) {
            throw new IllegalStateException("Bantuan formulir mendukung paling banyak lima baris yang dipilih. Baris asli tetap disimpan.");
        }
        String selectedItem = args.optString("itemId");
        // With six or more rows, an unaddressed positional edit would be ambiguous, so an itemId
        // is required unless rows come from the source request.
        if (items.length() > 5 && count > 0 && selectedItem.isBlank() && !fromRequest) {
            throw new IllegalStateException("Dokumen memiliki lebih dari lima barang. Pilih baris asli yang akan diubah terlebih dahulu.");
        }
        // A count smaller than the existing rows would leave some rows unmentioned. For example, 3
        // rows and count 2 throws instead of dropping a row.
        if (items.length() > 0 && count > 0 && count < items.length() && !fromRequest) {
            throw new IllegalStateException("Bantuan tidak membuang baris asli. Hapus baris yang tidak dipakai langsung pada formulir jika diperlukan.");
        }
        // A request with no rows and no count still gets one row, so the first-row args are
        // applied.
        if (count == 0 && items.length() == 0 && request) count = 1;
        // Iterates count times, or once when only itemId is given. With count 0 and itemId "a1",
        // it runs one pass, which targets row a1.
        for (int i = 0; i < Math.max(count, selectedItem.isBlank() ? 0 : 1); i++) {
            // Suffix for pass i: pass 0 reads quantity, pass 1 reads quantity2, pass 2 reads
            // quantity3.
            String suffix = i == 0 ? "" : Integer.toString(i + 1);
            JSONObject row = null;
            if (!selectedItem.isBlank()) {
                // Looks the row up by id. The last matching row wins, and no match throws so a
                // stale row is not edited.
                for (int j = 0; j < items.length(); j++) if (selectedItem.equals(items.optJSONObject(j).optString("id"))) row = items.optJSONObject(j);
                if (row == null) throw new IllegalStateException("Baris barang berubah. Pilih baris asli dari formulir.");
            } else if (fromRequest && !args.optString("requestItemId" + suffix).isBlank()) {
                // Matches a from_request row by its requestItemId, taken from the args with the
                // same suffix.
                for (int j = 0; j < items.length(); j++) if (args.optString("requestItemId" + suffix).equals(items.optJSONObject(j).optString("requestItemId"))) row = items.optJSONObject(j);
                if (row == null) throw new IllegalStateException("Barang permintaan tidak sesuai sumber yang dibuka.");
            } else if (i < items.length()) row = items.optJSONObject(i);
            if (row == null) {
                // DO tools create a row only when the arg names a source stock; otherwise a
                // missing row is skipped.
                if (!request && args.optString("sourceStockId" + suffix).isBlank()) continue;
                row = NativeSupply.obj("id", uid());
                items.put(row);
            }
            for (String field : request ? List.of("name", "category", "unit", "quantity", "code",
                    "partNumber", "brand") : List.of("sourceStockId", "quantity")) {
                String value = args.optString(field + suffix);
                if (!value.isBlank()) put(row, field, value);
            }
            // Any row with a source stock must resolve to stock at the warehouse site, checked
            // against next, before selectStock records it on next.
            if (!request && !row.optString("sourceStockId").isBlank()) {
                JSONObject stock = supply.stockFor(row.optString("sourceStockId"),
                        "GUDANG KANTOR (KARANGAN)", next);
                if (stock == null) throw new IllegalStateException("Pilih barang asli dari persediaan gudang terlebih dahulu.");
                NativeWork.selectStock(host.store(), "GUDANG KANTOR (KARANGAN)", next, stock);
            }
        }
        put(next, "items", items);
        // The form reference is replaced only after every row has passed its checks.
        form = next;
        return true;
    }

    /**
     * Applies the four action tools to next, the merged copy. Like adoptAssistant, it swaps the
     * form in only after the checks pass.
     */
    private boolean adoptAction(String tool, JSONObject args, JSONObject patch, JSONObject next) {
        // Confirmation is reset so the user must tick the check box again after assistant edits.
        put(next, "confirmed", false);
        if (tool.equals("supply.event")) {
            // An event proposal must name the same status as the open event form, for example
            // arrived against arrived; otherwise the stage has changed underneath it.
            if (!args.optString("status").isBlank()
                    && !args.optString("status").equals(form.optString("status"))) {
                throw new IllegalStateException("Tahap DO berubah. Buka ulang kejadian dari DO sumber.");
            }
            form = next;
            return true;
        }
        JSONArray items = next.optJSONArray("items");
        if (items == null) items = new JSONArray();
        if (tool.equals("supply.receive")) {
            // Every receipt row is unchecked. Saving keeps only checked rows, so the user must
            // tick each row again after assistant input.
            for (int j = 0; j < items.length(); j++) put(items.optJSONObject(j), "checked", false);
            String itemId = args.optString("itemId");
            JSONObject row = null;
            for (int j = 0; j < items.length(); j++) {
                // Receipt rows are matched on itemId, which links them to DO lines.
                if (!itemId.isBlank() && itemId.equals(items.optJSONObject(j).optString("itemId"))) {
                    row = items.optJSONObject(j);
                }
            }
            // With no itemId and exactly one row, that row is the target.
            if (itemId.isBlank() && items.length() == 1) row = items.optJSONObject(0);
            if (!itemId.isBlank() && row == null) {
                throw new IllegalStateException("Barang penerimaan bukan baris DO yang sedang dibuka.");
            }
            if (row != null) {
                for (String field : List.of("quantity", "condition", "note")) {
                    if (!args.optString(field).isBlank()) put(row, field, args.optString(field));
                }
                String stockId = args.optString("stockId");
                if (!stockId.isBlank()) {
                    // Looks up the stock in the prepared patch when one exists, otherwise in next.
                    JSONObject stock = supply.stockFor(stockId, host.site(), patch == null ? next : patch);
                    if (stock == null) {
                        throw new IllegalStateException("Pilih persediaan tujuan asli terlebih dahulu.");
                    }
                    // Takes the transfer id from the form key. For example, "supply:receive:T1~R9"
                    // gives "T1~R9", which splits to "T1".
                    JSONObject transfer = mustGet(key.substring("supply:receive:".length()).split("~", 2)[0]);
                    JSONObject source = find(transfer.optJSONArray("items"), "id", row.optString("itemId"));
                    // The chosen destination stock must match the identity in the dispatch
                    // snapshot of the DO line being received, otherwise the receipt could book a
                    // different item.
                    if (source == null || !NativeSupply.matches(
                            source.optJSONObject("dispatchSnapshot"), NativeSupply.identity(stock))) {
                        throw new IllegalStateException("Persediaan tujuan tidak sesuai barang DO.");
                    }
                    NativeWork.selectStock(host.store(), host.site(), next, stock);
                    put(row, "stockId", stockId);
                }
            }
        } else if (tool.equals("supply.stocktake")) {
            // The count tool uses the same five-row suffix scheme and the same no-drop rule as the
            // request rows in adoptAssistant.
            int count = args.optInt("itemCount", 0);
            if (count < 0 || count > 5) {
                throw new IllegalStateException("Pilih maksimal lima barang asli untuk bantuan hitung.");
            }
            if (items.length() > 0 && count > 0 && count < items.length()) {
                throw new IllegalStateException("Bantuan tidak membuang baris hasil hitung yang sudah ada.");
            }
            for (int i = 0; i < count; i++) {
                String suffix = i == 0 ? "" : Integer.toString(i + 1);
                JSONObject row = i < items.length() ? items.optJSONObject(i) : null;
                String stockId = args.optString("stockId" + suffix);
                if (row == null) {
                    // A missing row is created only when a stockId arg is given for that suffix.
                    if (stockId.isBlank()) continue;
                    row = NativeSupply.obj("id", uid());
                    items.put(row);
                }
                if (!stockId.isBlank()) {
                    JSONObject stock = supply.stockFor(stockId, host.site(),
                            patch == null ? next : patch);
                    if (stock == null) {
                        throw new IllegalStateException("Barang hitung tidak tersedia pada gudang ini.");
                    }
                    // A row that already has a stock may receive only that same stock id; a blank
                    // row accepts any.
                    if (!(row.optString("stockId").isBlank() || row.optString("stockId").equals(stockId))) {
                        throw new IllegalStateException("Bantuan tidak mengganti identitas baris hitung yang sudah dipilih.");
                    }
                    NativeWork.selectStock(host.store(), host.site(), next, stock);
                    put(row, "stockId", stockId);
                }
                for (String field : List.of("physicalQuantity", "note")) {
                    if (!args.optString(field + suffix).isBlank()) put(row, field, args.optString(field + suffix));
                }
            }
        } else {
            // For reconcile, the rows in the prepared patch serve as the reference for identity
            // checks.
            JSONArray source = patch == null ? null : patch.optJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject row = items.optJSONObject(i);
                JSONObject reference = source == null ? null
                        : find(source, "itemId", row.optString("itemId"));
                String suffix = i == 0 ? "" : Integer.toString(i + 1);
                // When the patch has a row with the same itemId, its stockId must equal the
                // current row's, so a decision cannot land on a different counted item.
                if (reference != null && !reference.optString("stockId")
                        .equals(row.optString("stockId"))) {
                    throw new IllegalStateException("Baris keputusan bukan sumber hasil hitung yang sama.");
                }
                // Decisions are read by row position. Row 0 reads decision, row 1 reads decision2.
                String decision = args.optString("decision" + suffix),
                        reason = args.optString("itemReason" + suffix);
                if (!decision.isBlank()) put(row, "decision", decision);
                if (!reason.isBlank()) put(row, "reason", reason);
            }
        }
        put(next, "items", items);
        form = next;
        return true;
    }

    /**
     * Returns an empty string when the bound DO form is ready to save, otherwise a user-facing
     * message. It returns empty for any route other than transfer-edit or request-do.
     */
    String assistantFormReadiness(String operationId, String boundKey) {
        if (boundKey == null || !(boundKey.startsWith("supply:transfer-edit:")
                || boundKey.startsWith("supply:request-do:"))) return "";
        try {
            // Readiness is reported only for the same operation, on the same route, that
            // adoptAssistant bound. Any drift returns the "page changed" message.
            if (operationId == null || operationId.isBlank()
                    || !operationId.equals(assistantOperation)
                    || !boundKey.equals(key) || !boundKey.equals(assistantRoute87)
                    || assistantScope89 == null) {
                // Returned when the operation, the route or the stored scope no longer matches
                // what adoptAssistant bound.
                return "Halaman tugas berubah. Buka kembali DO yang sedang dikerjakan.";
            }
            // These three checks throw on drift; the outer catch turns any exception into the same
            // page-changed message.
            requireFormContext();
            NativeAssistantAgentTools.requireScope(host, assistantScope89);
            NativeAssistantAgentTools.requireRoute(host, boundKey, false);
            // An empty item list gets its own message asking the user to pick warehouse stock.
            JSONArray items = form.optJSONArray("items");
            if (items == null || items.length() == 0) {
                return "Pilih barang dari persediaan gudang, lalu isi jumlah yang akan dikirim. "
                        + "DO belum lengkap dan belum disimpan.";
            }
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                // Every row needs a source stock id that still resolves at the warehouse site;
                // stockChoice returns null for blank, unknown or failing ids.
                if (item == null || item.optString("sourceStockId").isBlank()
                        || stockChoice(item.optString("sourceStockId"),
                        "GUDANG KANTOR (KARANGAN)", form) == null) {
                    return "Pilih barang tersimpan dari persediaan gudang untuk setiap baris DO. "
                            + "DO belum lengkap dan belum disimpan.";
                }
                try {
                    // Quantity must parse and be above zero. "0", "-2" and unparseable text all
                    // produce the same message.
                    if (NativeRules.quantity(item.optString("quantity")).signum() <= 0) {
                        return "Isi jumlah yang akan dikirim untuk setiap barang. "
                                + "Jumlah harus lebih dari nol; DO belum disimpan.";
                    }
                } catch (Exception quantityException) {
                    return "Isi jumlah yang akan dikirim untuk setiap barang. "
                            + "Jumlah harus lebih dari nol; DO belum disimpan.";
                }
            }
            return "";
        } catch (Exception invalidScope89) {
            return "Halaman tugas berubah. Buka kembali DO yang sedang dikerjakan.";
        }
    }

    @Override
    public JSONObject assistantSaveProof() {
        // Hands out a copy, so callers cannot change the stored proof.
        return lastSaveProof == null ? null : NativeJson.copy(lastSaveProof);
    }
    /**
     * Route key that adoptAssistant bound. Readiness checks and savedProof87 require it to equal
     * the current key.
     */
    private String assistantRoute87 = "";
    /**
     * Copy of the proposal scope, re-checked by assistantFormReadiness.
     */
    private JSONObject assistantScope89;

    /**
     * Must run before each save call. For example, a form with _expected 2 predicts revision 3,
     * and a form without _expected predicts -1 + 1 = 0.
     */
    private void beforeSave() {
        lastSaveProof = null;
        // DO baru dari permintaan selalu tersimpan sebagai revisi pertama.
        assistantExpectedRevision = key.startsWith("supply:request-do:")
                ? 1 : (form == null ? 0 : form.optInt("_expected", -1) + 1);
    }

    /**
     * Only produces a proof for an assistant operation on the route it was bound to. The saved
     * revision must equal the one predicted in beforeSave.
     */
    private void savedProof87(String action, String requestId, String childId) {
        // Starts cleared, so each early return below leaves no proof.
        lastSaveProof = null;
        // Bukti hanya dibuat untuk operasi bantuan pada rute yang sama.
        if (assistantOperation.isBlank() || !assistantRoute87.equals(key)) return;
        // Reads back the stored record to prove what was actually saved, rather than trusting the
        // form.
        JSONObject saved = supply.get(requestId);
        // Produces no proof when the record is missing, has a revision below 1, or was saved at a
        // revision other than the one beforeSave predicted, such as after a concurrent save.
        if (saved == null || saved.optInt("revision") < 1
                || saved.optInt("revision") != assistantExpectedRevision) return;
        // The proof ties the operation id to the record id, its revision and a fingerprint of the
        // stored record.
        JSONObject proof = NativeSupply.obj("schema", 1, "operationId", assistantOperation,
                "action", action, "recordId", requestId, "revision", saved.optInt("revision"),
                "rowHash", NativeJson.fingerprint(saved));
        // Event and receipt saves also prove the child entry; it is looked up by id in events or
        // receipts, and the whole proof is withheld if it cannot be found.
        if (action.equals("event") || action.equals("receive")) {
            JSONObject row = find(saved.optJSONArray(action.equals("event") ? "events" : "receipts"),
                    "id", childId);
            if (row == null || childId.isBlank()) return;
            put(proof, "childId", childId);
            put(proof, "childHash", NativeJson.fingerprint(row));
        }
        lastSaveProof = proof;
    }

    private static JSONObject jsonOf(Object... values) {
        return NativeSupply.obj(values);
    }

    private void put(JSONObject target, String key, Object value) {
        NativeJson.put(target, key, value);
    }

    /**
     * Binds a text input to a top-level form key; edits are written straight into the current
     * form.
     */
    private void field(String label, String key, boolean multiline) {
        ui.input(label, form.optString(key), multiline, value -> put(form, key, value));
    }
    /**
     * Binds a number input to a key of any object, usually a row inside the form.
     */
    private void number(JSONObject target, String label, String key) {
        ui.number(label, target.optString(key),
                value -> put(target, key, value));
    }

    /** Menamai baris rincian dari nama barangnya; identitas internal tidak ditampilkan. */
    private static String rowLabel(JSONObject source, int index, String field) {
        // Uses the body when the source wraps it, then prefers dispatchSnapshot, then
        // stockSnapshot, so the label shows the name saved at dispatch or count time.
        JSONObject linked = source != null && source.optJSONObject("body") != null
                ? source.optJSONObject("body") : source;
        if (linked != null && linked.optJSONObject("dispatchSnapshot") != null) {
            linked = linked.optJSONObject("dispatchSnapshot");
        }
        if (linked != null && linked.optJSONObject("stockSnapshot") != null) {
            linked = linked.optJSONObject("stockSnapshot");
        }
        // Control characters become spaces so a stored name cannot break the label layout.
        String name = linked == null ? "" : linked.optString("name").replaceAll("[\\p{Cntrl}]", " ").trim();
        // Caps names at 64 characters: a 70-character name keeps 63 characters plus an ellipsis.
        // For example, the row at index 1 named X labelled Jumlah becomes "Barang 2 · X — Jumlah".
        if (name.length() > 64) name = name.substring(0, 63) + "…";
        return "Barang " + (index + 1) + (name.isBlank() ? "" : " · " + name) + " — " + field;
    }

    private void date() {
        ui.date("Tanggal", form.optString("date"), false, value -> put(form, "date", value));
    }

    private static String uid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Malformed JSON gives an empty object instead of an exception; restoreState relies on this.
     */
    private static JSONObject parse(String value) {
        try {
            return new JSONObject(value);
        } catch (Exception exception) {
            return new JSONObject();
        }
    }

    /**
     * Attaches a new array when the form has none, so later calls return the same array that
     * callbacks added rows to.
     */
    private JSONArray items() {
        JSONArray existing = form.optJSONArray("items");
        if (existing != null) return existing;
        JSONArray created = new JSONArray();
        put(form, "items", created);
        return created;
    }

    /**
     * Roles that may do warehouse work; used with the site in the checks below.
     */
    private boolean warehouseTask() {
        return Set.of("warehouse", "pic", "admin", "leadership").contains(host.jobDesk());
    }

    private boolean canWarehouseWork() {
        // Warehouse work needs both the fixed warehouse site and a warehouse-type job desk.
        return host.site().equals("GUDANG KANTOR (KARANGAN)") && warehouseTask();
    }

    private boolean canRequest() {
        // Requests come only from sites other than the warehouse, which fulfils them. Procurement
        // is allowed here but not in warehouseTask.
        return !host.site().equals("GUDANG KANTOR (KARANGAN)")
                && Set.of("warehouse", "procurement", "pic", "admin", "leadership")
                .contains(host.jobDesk());
    }

    private boolean canReceive() {
        // Delivery staff may receive goods at any site, in addition to the warehouse roles.
        return warehouseTask() || host.jobDesk().equals("delivery");
    }

    private boolean canTripUpdate() {
        // Trip updates are recorded only from the warehouse site.
        return host.site().equals("GUDANG KANTOR (KARANGAN)") && canReceive();
    }

    private boolean canReview() {
        // Review also needs NativeSupply's reconcile permission for the authorization job desk and
        // the manager flag.
        return canWarehouseWork() && NativeSupply.canReconcile(
                host.authorizationJobDesk(), host.manager());
    }

    /**
     * False when no host is set, or when the host's site or job desk differs from the values
     * captured in begin.
     */
    private boolean formContextMatches() {
        return host != null && site.equals(host.site()) && formJobDesk.equals(host.jobDesk());
    }

    private void requireFormContext() {
        // Guards every save and stock selection, so a form loaded under one site or role is not
        // saved under another.
        if (form == null || key.isBlank() || !formContextMatches()) {
            throw new IllegalStateException("Lokasi atau tugas isian berubah. Kembali ke pilihan asal atau buka ulang catatan.");
        }
    }

    /**
     * Runs an action and shows any exception through ui.error instead of rethrowing, so a failed
     * save keeps the form open with its values.
     */
    private void act(Runnable action) {
        try {
            action.run();
        } catch (Exception exception) {
            ui.error(exception);
        }
    }

    @Override
    public void render(NativeFeatureHost host, LinearLayout root, String route) {
        // host, ui and supply are rebuilt on every render, while the form state in fields survives
        // between renders.
        this.host = host;
        ui = new NativeFeatureUi(host, root);
        supply = new NativeSupply(host.store());
        // Splits into at most three parts, so the identifier keeps any further colons. For
        // example, "supply:receive:T1~R9" gives action receive and identifier "T1~R9".
        String[] parts = route.split(":", 3);
        String action = parts.length > 1 ? parts[1] : "home";
        String identifier = parts.length > 2 ? parts[2] : "";
        boolean formRoute = List.of("request-edit", "transfer-edit", "request-do", "event", "receive",
                "count-edit", "review-edit", "review-source").contains(action);
        // Leaving to a non-form route drops the in-memory form only. A stored working draft stays
        // in the supply store.
        if (!formRoute) {
            key = "";
            form = null;
            baseline = "";
            workingVersion = 0;
        }
        // Each form route passes the full route as the key, so begin reloads when the target
        // record changes. Unknown actions show the home menu.
        switch (action) {
            case "requests" -> list("request");
            case "request" -> detail(identifier);
            case "request-edit" -> request(identifier, route);
            case "transfers" -> list("transfer");
            case "transfer" -> detail(identifier);
            case "transfer-edit" -> transfer(identifier, route);
            case "request-do" -> requestDo(identifier, route);
            case "event" -> event(identifier, route);
            case "receive" -> receive(identifier, route);
            case "counts" -> list("stocktake");
            case "count" -> detail(identifier);
            case "count-source" -> countSourceDetail(identifier, false);
            case "count-edit" -> count(identifier, route);
            case "reviews" -> list("reconciliation");
            case "review" -> detail(identifier);
            case "review-source" -> review(identifier, route, true);
            case "review-source-count" -> countSourceDetail(identifier, true);
            case "review-edit" -> review(identifier, route, false);
            case "history" -> history(identifier);
            default -> home();
        }
    }

    private void home() {
        ui.title("Persediaan & pengiriman", "");
        ui.workContext(host.site(), host.jobDesk(), false);
        // Driver hanya menjalankan DO; permintaan barang dibuat oleh lokasi pemohon.
        if (!host.jobDesk().equals("delivery")) {
            ui.button(host.site().equals("GUDANG KANTOR (KARANGAN)")
                            ? "Permintaan dari lokasi kerja" : "Permintaan barang",
                    true, () -> host.open("supply:requests"));
        }
        if (canReceive()) {
            String title = canWarehouseWork() ? "DO & pengiriman" : "DO & penerimaan barang";
            // The DO button is highlighted only for delivery staff, whose main task it is.
            ui.button(title, host.jobDesk().equals("delivery"),
                    () -> host.open("supply:transfers"));
        }
        if (canWarehouseWork()) ui.button("Hitung stok gudang", false,
                () -> host.open("supply:counts"));
        if (canReview()) {
            ui.button("Periksa selisih stok", false, () -> host.open("supply:reviews"));
        }
    }

    /**
     * Maps a record kind to a screen title; unknown kinds fall through as the raw kind.
     */
    private static String title(String kind) {
        return switch (kind) {
            case "request" -> "Permintaan barang";
            case "stocktake" -> "Hitung fisik gudang";
            case "reconciliation" -> "Pemeriksaan selisih";
            default -> kind.equals("transfer") ? "DO & penerimaan" : kind;
        };
    }
    private void list(String kind) {
        ui.title(title(kind), NativeSites.label(host.store(), host.site()));
        // At the warehouse site, draft requests from other sites are hidden because they are not
        // yet submitted.
        boolean warehouse = host.site().equals("GUDANG KANTOR (KARANGAN)");
        if (kind.equals("request") && canRequest()) {
            ui.button("Buat permintaan", true, () -> host.open("supply:request-edit:new"));
        }
        if (kind.equals("transfer") && canWarehouseWork()) {
            ui.button("Buat DO", true, () -> host.open("supply:transfer-edit:new"));
        }
        if (kind.equals("stocktake") && canWarehouseWork()) {
            ui.button("Mulai hitung fisik", true, () -> host.open("supply:count-edit:new"));
        }
        int visible = 0;
        JSONArray rows = supply.list(kind, host.site());
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (kind.equals("request") && warehouse && row.optString("status").equals("draft")) continue;
            visible++;
            // Transfers show derived delivery progress instead of the stored status.
            String status = kind.equals("transfer")
                    ? NativeSupply.progress(row) : row.optString("status");
            ui.card(row.optString("reference", "Tanpa nomor"),
                    NativeSupply.label(status) + " · " + row.optString("date") + "\n"
                            + row.optString("site") + (row.optString("targetSite")
                            .isBlank() ? "" : " → " + row.optString("targetSite")),
                    () -> host.open("supply:" + view(kind) + ":" + row.optString("id")));
        }
        if (kind.equals("stocktake") && canWarehouseWork()) {
            // Counts accepted by the server are listed as sources when no local record with the
            // same id exists, so the same count is not listed twice.
            JSONArray accepted = supply.acceptedCounts(host.site());
            if (accepted.length() > 0) ui.title("Hasil hitung dari tim",
                    "Acuan asli yang sudah diterima server");
            for (int i = 0; i < accepted.length(); i++) {
                JSONObject proof = accepted.optJSONObject(i);
                JSONObject count = proof.optJSONObject("record").optJSONObject("body");
                JSONObject current = supply.get(proof.optString("id"));
                if (current != null) continue;
                visible++;
                ui.card(count.optString("reference", "Hasil hitung gudang"),
                        count.optString("date") + " · " + count.optString("person") + "\n"
                                + count.optJSONArray("items").length()
                                + " barang · foto dan hasil hitung asli",
                        () -> host.open("supply:count-source:" + proof.optString("id")));
            }
            ui.button("Ambil hasil hitung dari tim", false,
                    () -> host.open("operational:home"));
        }
        // visible counts both record cards and accepted-count cards, so the empty message appears
        // only when neither list showed anything.
        if (visible == 0) ui.text("Belum ada catatan pada site ini.");
        if (kind.equals("reconciliation")) {
            ui.text("Buka hasil hitung fisik tersimpan untuk membuat keputusan pemeriksaan.");
        }
    }

    /**
     * Maps a record kind to its detail route segment; any other kind goes to review.
     */
    private static String view(String kind) {
        return switch (kind) {
            case "request" -> "request";
            case "transfer" -> "transfer";
            case "stocktake" -> "count";
            default -> "review";
        };
    }

    private JSONObject mustGet(String identifier) {
        JSONObject record = supply.get(identifier);
        // A record is reachable from its own site or its target site. Any other site, or a missing
        // record, throws.
        if (record == null || (!record.optString("site").equals(host.site())
                && !record.optString("targetSite").equals(host.site()))) {
            throw new IllegalArgumentException("Catatan tidak tersedia pada site ini.");
        }
        return record;
    }

    private void detail(String identifier) {
        act(() -> {
            JSONObject row = mustGet(identifier);
            String kind = row.optString("kind");
            ui.title(title(kind) + " · " + row.optString("reference", "Tanpa nomor"),
                    NativeSupply.label(kind.equals("transfer")
                            ? NativeSupply.progress(row) : row.optString("status")));
            ui.text(row.optString("date") + " · " + row.optString("site")
                    + (row.optString("targetSite").isBlank() ? "" : " → " + row.optString("targetSite")));
            ui.text("Pencatat: " + row.optString("person", row.optString("reviewer"))
                    + "\nVersi " + row.optInt("revision") + " · tersimpan lokal");
            jobDeskProvenance(row);
            if (kind.equals("request") || kind.equals("transfer")) showPhotos(row);
            if (kind.equals("request")) ui.text(row.optString("purpose"));
            if (kind.equals("transfer")) ui.text("Pembawa: " + row.optString("driver", "Belum diisi")
                    + " · Kendaraan: " + row.optString("vehicle", "Belum diisi"));
            JSONArray items = row.optJSONArray("items");
            if (items != null) for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                ui.text(lineSummary(kind, item, row));
                if (kind.equals("transfer")) {
                    JSONObject photo = item.optJSONObject("productPhoto");
                    if (photo != null) photo(photo);
                    // Shows how much of each DO line has already been received in acceptable
                    // condition.
                    ui.text("Sudah diterima layak: " + NativeSupply.received(row,
                            item.optString("id"), "").toPlainString());
                }
            }
            boolean warehouse = host.site().equals("GUDANG KANTOR (KARANGAN)");
            if (kind.equals("request")) {
                if (row.optString("status").equals("draft") && canRequest()) {
                    ui.button("Lanjutkan permintaan", true,
                            () -> host.open("supply:request-edit:" + identifier));
                }
                // Only a request in the requested state can become a DO, and only at the warehouse
                // with warehouse work rights.
                if (row.optString("status").equals("requested") && canWarehouseWork()) {
                    ui.text("Sumber permintaan lokal di perangkat ini. "
                            + "Bukti server diperiksa terpisah di Akses kantor.");
                    ui.button("Siapkan DO dari permintaan", true,
                            () -> host.open("supply:request-do:" + identifier));
                }
            }
            if (kind.equals("transfer")) {
                JSONArray events = row.optJSONArray("events");
                if (events != null) for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.optJSONObject(i);
                    ui.card(NativeSupply.label(event.optString("status")), event.optString("date") + " · "
                            + event.optString("person") + "\n" + event.optString("location")
                            + " · " + event.optString("note"), null);
                    showPhotos(event);
                }
                String status = row.optString("status");
                // Draft and prepared DOs can still be edited or cancelled. The next event is
                // prepared after draft and handed_over after prepared.
                if (canWarehouseWork() && List.of("draft", "prepared").contains(status)) {
                    ui.button("Edit DO", false,
                            () -> host.open("supply:transfer-edit:" + identifier));
                    ui.button(status.equals("draft") ? "Catat barang disiapkan"
                                    : "Catat penyerahan kepada pembawa", true,
                            () -> host.open("supply:event:" + identifier + "~"
                                    + (status.equals("draft") ? "prepared" : "handed_over")));
                    ui.button("Batalkan DO", false,
                            () -> reason("Alasan pembatalan DO", value -> act(() -> {
                                // Cancels against the revision shown on screen, so a record
                                // changed in the meantime is not cancelled blindly.
                                supply.cancelTransfer(host.site(), identifier, row.optInt("revision"), value);
                                host.refresh();
                            })));
                }
                if (status.equals("dispatched")) {
                    if (canTripUpdate() && !NativeSupply.progress(row).equals("received")) {
                        JSONObject prior = last(events);
                        // Trip and arrival buttons disappear once the last event is arrived.
                        if (prior == null || !prior.optString("status").equals("arrived")) {
                            ui.button("Perbarui perjalanan manual", false,
                                    () -> host.open("supply:event:" + identifier + "~in_transit"));
                            ui.button("Laporkan tiba", false,
                                    () -> host.open("supply:event:" + identifier + "~arrived"));
                        }
                    }
                    // Only the target site can record receipts.
                    if (canReceive() && host.site().equals(row.optString("targetSite"))) ui.button(
                            "Periksa penerimaan barang", true,
                            () -> host.open("supply:receive:" + identifier));
                }
                JSONArray receipts = row.optJSONArray("receipts");
                if (receipts != null) for (int i = 0; i < receipts.length(); i++) {
                    JSONObject receipt = receipts.optJSONObject(i);
                    ui.card("Penerimaan " + receipt.optString("reference"),
                            receipt.optString("date") + " · " + receipt.optString("person"), null);
                    JSONArray details = receipt.optJSONArray("items");
                    if (details != null) for (int j = 0; j < details.length(); j++) {
                        JSONObject detailRow = details.optJSONObject(j);
                        ui.text(receiptName(row, detailRow) + " · "
                                + conditionLabel(detailRow.optString("condition")) + " · layak "
                                + detailRow.optString("quantity") + "\n"
                                + detailRow.optString("note"));
                    }
                    showPhotos(receipt);
                    // The correction route appends the receipt id after "~", which receive uses to
                    // load that receipt.
                    if (canReceive() && host.site().equals(row.optString("targetSite"))) ui.button(
                            "Koreksi penerimaan " + receipt.optString("reference"), false,
                            () -> host.open("supply:receive:" + identifier + "~"
                                    + receipt.optString("id")));
                }
            }
            if (kind.equals("stocktake")) {
                showPhotos(row);
                if (canWarehouseWork()) {
                    ui.button(row.optString("status").equals("draft") ? "Lanjutkan hitung fisik"
                            : "Koreksi hasil hitung", false,
                            () -> host.open("supply:count-edit:" + identifier));
                    if (canReview() && row.optString("status").equals("recorded")) {
                        ui.button("Periksa selisih hasil hitung", true,
                                () -> host.open("supply:review-edit:" + identifier));
                    }
                }
                ui.text("Hasil hitung ini tidak mengubah saldo otomatis.");
            }
            if (kind.equals("reconciliation")) {
                ui.text("Dasar keputusan: " + row.optString("reason"));
                showPhotos(row);
                // Tanpa bukti server dibuka hasil hitung lokal; bila ada, dibuka sumber dari bukti itu.
                ui.button("Buka hasil hitung sumber", false,
                        () -> host.open(NativeOperationalSources.proof(row, "stocktake",
                                row.optString("stocktakeId")) == null
                                ? "supply:count:" + row.optString("stocktakeId")
                                : "supply:review-source-count:" + identifier));
                if (warehouse && canReview()
                        && row.optString("status").equals("recorded")) {
                    ui.button("Batalkan keputusan", false,
                            () -> reason("Alasan pembatalan keputusan", value -> act(() -> {
                                supply.cancelReconciliation(host.site(), identifier,
                                        row.optInt("revision"), NativeRules.today(), value);
                                host.refresh();
                            })));
                }
                // The replacement review uses the same proof rule to choose between the local and
                // the proof-backed edit route.
                if (warehouse && canReview()) ui.button(
                        "Periksa kembali / keputusan pengganti", false,
                        () -> host.open((NativeOperationalSources.proof(row, "stocktake",
                                row.optString("stocktakeId")) == null
                                ? "supply:review-edit:" : "supply:review-source:")
                                + row.optString("stocktakeId")));
            }
            ui.button("Riwayat perubahan", false,
                    () -> host.open("supply:history:" + identifier));
        });
    }

    private String receiptName(JSONObject transfer, JSONObject receiptItem) {
        // Names a receipt line from the dispatch snapshot of its DO line, falling back to a
        // generic label when the line is gone.
        JSONObject delivery = find(transfer.optJSONArray("items"), "id",
                receiptItem.optString("itemId"));
        JSONObject dispatch = delivery == null ? null : delivery.optJSONObject("dispatchSnapshot");
        return dispatch == null ? "Barang DO" : dispatch.optString("name")
                + " (" + dispatch.optString("unit") + ")";
    }

    /**
     * Returns null for a null or empty array.
     */
    private static JSONObject last(JSONArray rows) {
        return rows == null || rows.length() == 0 ? null : rows.optJSONObject(rows.length() - 1);
    }

    /** Memakai snapshot tersimpan bila ada; bila tidak, membaca persediaan aktif. */
    private String lineSummary(String kind, JSONObject item, JSONObject record) {
        // Request lines show their own fields; no stock lookup is involved.
        if (kind.equals("request")) return item.optString("name") + " · "
                + item.optString("quantity") + " " + item.optString("unit");
        if (kind.equals("stocktake")) {
            JSONObject snapshot = item.optJSONObject("stockSnapshot");
            // Counts without a saved snapshot fall back to the live stock at the record's site, or
            // an empty identity if it cannot be resolved.
            if (snapshot == null) {
                JSONObject live = stockChoice(item.optString("stockId"),
                        record.optString("site", host.site()), record);
                snapshot = live == null ? new JSONObject() : NativeSupply.identity(live);
            }
            // A missing or null book quantity shows as unknown rather than as zero.
            String book = item.isNull("bookQuantity") || !item.has("bookQuantity")
                    ? "Belum diketahui" : item.optString("bookQuantity");
            return snapshot.optString("name") + " · " + snapshot.optString("location")
                    + " · " + snapshot.optString("unit") + "\nBuku: " + book
                    + " · Fisik: " + item.optString("physicalQuantity") + "\n"
                    + item.optString("note");
        }
        if (kind.equals("reconciliation")) {
            // Reconciliation lines take the item name from the count snapshot saved on the record,
            // matched by itemId.
            JSONObject countSource = record.optJSONObject("sourceSnapshot");
            JSONObject countItem = countSource == null ? null : find(countSource.optJSONArray("items"),
                    "id", item.optString("itemId"));
            JSONObject stock = countItem == null ? null : countItem.optJSONObject("stockSnapshot");
            String barang = stock == null ? "Barang pada hasil hitung sumber"
                    : stock.optString("name") + " · " + stock.optString("location") + " · "
                    + stock.optString("unit");
            String difference = item.isNull("difference") ? "Belum diketahui"
                    : item.optString("difference");
            return barang + " · " + decisionLabel(item.optString("decision"))
                    + " · Selisih: " + difference + "\n" + item.optString("reason");
        }
        // Everything else is treated as a DO line, using the dispatch snapshot or, without one,
        // live warehouse stock.
        JSONObject snapshot = item.optJSONObject("dispatchSnapshot");
        if (snapshot == null) {
            JSONObject stock = stockChoice(item.optString("sourceStockId"),
                    "GUDANG KANTOR (KARANGAN)", record);
            snapshot = stock == null ? new JSONObject() : NativeSupply.identity(stock);
        }
        return snapshot.optString("name") + " · " + item.optString("quantity") + " "
                + snapshot.optString("unit") + " · " + snapshot.optString("location");
    }

    private void history(String id) {
        act(() -> {
            JSONObject record = mustGet(id);
            ui.title("Riwayat " + record.optString("reference"),
                    "Salinan versi terdahulu tetap tersedia; tidak mengubah catatan aktif.");
            // Lists earlier revisions kept by the store, each rendered like a record with its own
            // lines and photos.
            JSONArray versions = supply.history(id);
            if (versions.length() == 0) ui.text("Belum ada perubahan tersimpan.");
            for (int i = 0; i < versions.length(); i++) {
                JSONObject version = versions.optJSONObject(i);
                JSONObject row = version.optJSONObject("record");
                ui.card("Versi " + row.optInt("revision"),
                        version.optString("changedAt") + "\n"
                                + version.optString("reason"), null);
                ui.text(row.optString("date") + " · " + NativeSupply.label(row.optString("status")) + "\n"
                        + row.optString("person", row.optString("reviewer")));
                JSONArray rows = row.optJSONArray("items");
                if (rows != null) for (int j = 0; j < rows.length(); j++) {
                    ui.text(lineSummary(row.optString("kind"), rows.optJSONObject(j), row));
                }
                showPhotos(row);
            }
        });
    }

    /**
     * Default fields for a new record; every caller adds _expected, and some add ids or status.
     */
    private JSONObject base() {
        // Identitas pencatat mengikuti sesi sekarang.
        return jsonOf("date", NativeRules.today(), "person", host.person(),
                "jobDesk", host.jobDesk(), "items", new JSONArray(), "photos", new JSONArray());
    }

    private void jobDeskProvenance(JSONObject record) {
        // Records saved without a job desk get an explicit notice instead of an empty label.
        String source = record.optString("jobDesk");
        ui.text(source.isBlank()
                ? "Jobdesk pembuat belum tercatat pada catatan ini."
                : "Jabatan pencatat: " + NativeJobDesk.displayLabel(source));
    }

    private void begin(String identifier, JSONObject defaults) {
        // Treats defaults that carry a revision as an existing record.
        begin(identifier, defaults, defaults.has("revision"));
    }

    private void begin(String identifier, JSONObject defaults, boolean existingRecord) {
        // Reloads only when the key changes, no form is open, or the work context drifted;
        // re-renders of the same form keep the in-memory edits.
        if (!identifier.equals(key) || form == null || !formContextMatches()) {
            // With the same key but a changed context, unsaved edits block the reload instead of
            // being silently replaced.
            if (identifier.equals(key) && dirty()) {
                throw new IllegalStateException("Lokasi atau tugas berubah. Kembali ke pilihan asal sebelum melanjutkan isian.");
            }
            key = identifier;
            site = host.site();
            formJobDesk = host.jobDesk();
            // A stored working draft for this site and key takes priority over the record
            // defaults.
            JSONObject draft = supply.working(site, key);
            form = draft == null ? defaults : NativeJson.copy(draft.optJSONObject("data"));
            workingVersion = draft == null ? 0 : draft.optInt("revision");
            existingForm = existingRecord || draft != null;
            // The loaded state becomes the clean baseline, so a form is not dirty right after
            // opening.
            baseline = NativeJson.canonical(form);
            if (draft != null) ui.text("Draf dilanjutkan. Catatan sebelumnya tetap tersimpan.").setTextSize(14);
        }
    }

    private void formContext() {
        requireFormContext();
        // Shows the context captured in begin, with the job desk stored on the form rather than
        // the current one.
        ui.workContext(site, form.optString("jobDesk"), existingForm);
    }

    private boolean dirty() {
        // Any change to the form's canonical JSON, including a reordered or removed row, counts as
        // unsaved.
        return form != null && !NativeJson.canonical(form).equals(baseline);
    }

    private void done(String route) {
        // After a real save, the temporary working draft is removed and the in-memory form is
        // cleared before navigating.
        if (workingVersion > 0) supply.discardWorking(site, key, workingVersion);
        key = "";
        form = null;
        baseline = "";
        workingVersion = 0;
        host.complete(route);
    }

    /**
     * Drafts never yield a save proof, because beforeSave clears it and savedProof87 is not
     * called here. Moving the baseline marks the form clean.
     */
    private void savedDraft() {
        // Proof is cleared before the context check, so a failed draft save also leaves no proof.
        beforeSave();
        requireFormContext();
        // Saves against the previous working revision and keeps the returned one for the next save
        // or discard.
        workingVersion = supply.saveWorking(site, key, workingVersion, form);
        baseline = NativeJson.canonical(form);
        host.message("Perubahan sementara disimpan. Saldo dan catatan aktif belum berubah.");
    }

    private void working() {
        ui.button("Simpan sementara", false, () -> act(this::savedDraft));
    }

    private void author(String label, String key) {
        // Only a new form without a signed-in account lets the user type the author; otherwise the
        // stored value is shown read-only.
        if (host.accountId().isBlank() && !existingForm) {
            field(label, key, false);
            return;
        }
        ui.attachment(existingForm ? "Pencatat sumber" : label,
                form.optString(key, "Belum tercatat"), NativeFieldHelp.Need.FIXED);
    }

    private void header(boolean editing) {
        formContext();
        ui.section("Data catatan", "");
        date();
        field("Nomor / keterangan bukti", "reference", false);
        author("Nama pencatat / petugas", "person");
        // The reason-for-change field appears only when editing an existing record.
        if (editing)
            field("Alasan perubahan", "reason", true);
    }

    private int expected() {
        requireFormContext();
        // Expected revision of the stored record, checked by the supply save calls; 0 for new
        // records.
        return form.optInt("_expected");
    }

    private void requestChoice(String label, JSONObject row, String key, List<String> options) {
        String current = row.optString(key);
        String sourceKey = this.key;
        JSONObject sourceForm = form;
        // Captures render state. If the form is redrawn or replaced before the user picks, the
        // stale choice is dropped.
        long sourceRevision = requestRenderRevision;
        // Pilihan tersimpan yang tidak ada di daftar tetap ditampilkan sampai pengguna memilih ulang.
        List<String> values = new ArrayList<>();
        // Index 0 is the empty placeholder, and a saved value missing from the options is
        // appended. For options [liter, pcs], current "box" gives values ["", liter, pcs, box].
        values.add(""); values.addAll(options);
        if (!values.contains(current)) values.add(current);
        List<String> displays = new ArrayList<>();
        for (String value : values) {
            // The empty value shows as a prompt, and saved values outside the options are marked
            // as saved but unsupported.
            displays.add(value.isEmpty() ? "Pilih " + label.toLowerCase(Locale.ROOT)
                    : options.contains(value) ? value : value + " (tersimpan; belum didukung)");
        }
        ui.choiceIndex(label, displays, values.indexOf(current), index -> {
            if (requestRenderRevision != sourceRevision || form != sourceForm
                    || !this.key.equals(sourceKey) || !formContextMatches()) return;
            String selected = values.get(index);
            // Refreshes only on a real change, because category and unit decide which fields are
            // shown next.
            if (!selected.equals(row.optString(key))) {
                put(row, key, selected);
                host.refresh();
            }
        });
    }

    /** Pesan memakai istilah formulir aktif dan tidak mengubah nilai tersimpan. */
    private static String requestLineIssue(JSONObject row) {
        // Returns an empty string when the row is acceptable for a request, otherwise the first
        // problem found.
        if (row == null) return "Rincian barang belum lengkap.";
        String category = row.optString("category"), unit = row.optString("unit");
        if (!REQUEST_CATEGORIES.contains(category)) {
            return "Pilih BBM, Sparepart atau Barang umum untuk permintaan ke layanan. "
                    + "Kategori lama lain tetap tersimpan.";
        }
        if (!REQUEST_UNITS.contains(unit)) {
            return "Satuan permintaan ke layanan memakai liter, pcs, set atau kg.";
        }
        // A fuel row needs the unit liter and a name taken from the fuel form's choices.
        if (category.equals("BBM") && (!unit.equals("liter")
                || !REQUEST_FUEL_NAMES.contains(row.optString("name")))) {
            return "BBM memakai satuan liter dan jenis Solar / diesel, Bensin atau Lainnya. "
                    + "Pilih sesuai barang yang sebenarnya.";
        }
        return "";
    }

    private void requestDraft(String identifier) {
        beforeSave();
        // One invalid row turns the whole save into a temporary draft, so the stored request
        // record stays unchanged.
        for (int i = 0; i < items().length(); i++) {
            if (!requestLineIssue(items().optJSONObject(i)).isEmpty()) {
                // Ada barang yang belum layak diminta: seluruh isian hanya disimpan sebagai draf sementara.
                savedDraft();
                host.refresh();
                return;
            }
        }
        // Saved as a non-ready request; "new" becomes an empty id so the store assigns one.
        String saved = supply.saveRequest(host.site(),
                identifier.equals("new") ? "" : identifier, expected(), form, false);
        savedProof87("request", saved, "");
        done("supply:request:" + saved);
    }

    private void requestReady(String identifier) {
        beforeSave();
        for (int i = 0; i < items().length(); i++) {
            String issue = requestLineIssue(items().optJSONObject(i));
            if (!issue.isEmpty()) {
                // Ready requests reject any invalid row and name its 1-based position.
                throw new IllegalArgumentException("Barang " + (i + 1) + ": " + issue
                        + " Nilai tetap tersedia; simpan sebagai draf sementara bila belum selesai.");
            }
        }
        String saved = supply.saveRequest(host.site(), identifier.equals("new") ? "" : identifier,
                expected(), form, true);
        savedProof87("request_ready", saved, "");
        done("supply:request:" + saved);
    }

    // Naik setiap kali formulir permintaan digambar; pilihan dari tampilan lama diabaikan.
    private long requestRenderRevision;

    private void request(String identifier, String boundKey) {
        act(() -> {
            if (!canRequest()) throw new IllegalStateException("Pilih tugas Gudang, Pengadaan atau pengawas pada lokasi pemohon untuk membuat permintaan.");
            // Increments before any choice is drawn, so choices from the previous drawing are
            // ignored.
            requestRenderRevision++;
            JSONObject source = identifier.equals("new") ? null : mustGet(identifier);
            JSONObject defaults = source == null ? base() : NativeJson.copy(source);
            // _expected is the stored revision, or 0 for a new request, and is passed back on
            // save.
            put(defaults, "_expected", source == null ? 0 : source.optInt("revision")); begin(boundKey, defaults);
            ui.title("Permintaan barang", "");
            header(false);
            ui.text("Permintaan ke layanan: BBM, sparepart atau barang umum; satuan liter, pcs, set atau kg. Permintaan material lapangan belum tersedia di sini.");
            if (workingVersion > 0) ui.text("Draf sementara tersimpan. Catatan permintaan aktif belum berubah.");
            field("Tujuan kebutuhan", "purpose", true);
            for (int i = 0; i < items().length(); i++) {
                JSONObject row = items().optJSONObject(i);
                ui.section("Barang " + (i + 1), "");
                requestChoice("Kategori", row, "category", REQUEST_CATEGORIES);
                // BBM memakai pilihan jenis BBM; kategori lain memakai nama bebas.
                if (row.optString("category").equals("BBM")) {
                    requestChoice("Jenis BBM / nama barang", row, "name", REQUEST_FUEL_NAMES);
                } else {
                    ui.input("Nama barang", row.optString("name"), false,
                            value -> put(row, "name", value));
                }
                requestChoice("Satuan", row, "unit",
                        row.optString("category").equals("BBM") ? List.of("liter") : REQUEST_UNITS);
                String issue = requestLineIssue(row);
                if (!issue.isEmpty()) ui.card("Barang " + (i + 1) + " belum siap dikirim",
                        issue + " Nilai yang sudah diisi tetap ditampilkan sampai Anda menggantinya; "
                                + "simpan draf sementara bila belum selesai.", null);
                number(row, rowLabel(row, i, "Jumlah diminta"), "quantity");
                ui.input(rowLabel(row, i, "Kode barang / part number (bila ada)"),
                        row.optString("code"), false,
                        value -> put(row, "code", value));

                // The index is captured per row, and the remove runs against items() when the
                // button is pressed, then redraws.
                int removeIndex = i; ui.button("Hapus baris " + (i + 1), false,
                        () -> { items().remove(removeIndex); host.refresh(); });
            }
            ui.button("Tambah jenis barang", false,
                    () -> { items().put(jsonOf("id", uid(), "category", "Sparepart", "unit", "pcs")); host.refresh(); });
            photosEditor();
            ui.button("Simpan draf permintaan", false, () -> act(() -> requestDraft(identifier)));
            ui.button("Simpan permintaan siap kirim", true,
                    () -> act(() -> requestReady(identifier)));
            working();
        });
    }

    private JSONArray stockList(String site) {
        // Stock candidates for a site, computed with the current form.
        return NativeWork.stockChoices(host.store(), site, form);
    }

    private JSONObject stockChoice(String id, String site, JSONObject record) {
        // Returns null for a blank id and for any exception from the lookup, so rendering
        // continues when stock is missing.
        if (id.isBlank()) return null; try { return supply.stockFor(id, site, record); } catch (Exception exception) { return null; }
    }

    private String stockLabel(JSONObject stock) {
        // Reads the label fields from the stock entry's body object.
        JSONObject snapshot = stock.optJSONObject("body");
        return snapshot.optString("name") + " · " + snapshot.optString("location")
                + " · " + snapshot.optString("unit");
    }

    /**
     * The open stock picker, tracked so close can dismiss it.
     */
    private AlertDialog stockPicker;

    private void chooseStock(String site, JSONObject expected,
            Consumer<JSONObject> selected) {
        requireFormContext();
        String sourceKey = key;
        JSONObject sourceForm = form;
        // With expected set, only stock whose identity matches it is offered; otherwise all stock
        // at the site is offered.
        JSONArray matches = new JSONArray(); JSONArray stock = stockList(site);
        for (int i = 0; i < stock.length(); i++) {
            JSONObject candidate = stock.optJSONObject(i); if (expected == null || NativeSupply.matches(expected, NativeSupply.identity(candidate))) matches.put(candidate);
        }
        // An empty match list shows a message and opens no dialog.
        if (matches.length() == 0) { host.message("Belum ada barang yang sesuai pada " + site + ". Tambahkan barang atau perbarui acuan site."); return; }
        LinearLayout list = new LinearLayout(host.activity()); list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(host.activity()); scroll.addView(list);
        AlertDialog dialog = new AlertDialog.Builder(host.activity()).setTitle("Pilih barang · " + site)
                .setView(scroll).setNegativeButton("Kembali", null).create();
        // Clears the field only if this dialog is still the tracked one, so a newer picker is not
        // forgotten.
        stockPicker = dialog; dialog.setOnDismissListener(d -> { if (stockPicker == dialog) stockPicker = null; });
        NativeStockCards.renderPicker(host.activity(), host.store(), matches, list, stockEntry -> act(() -> {
            // Rejects a pick made after the form or key changed behind the open dialog.
            requireFormContext(); if (form != sourceForm || !key.equals(sourceKey))
                throw new IllegalStateException("Isian sudah berubah. Buka kembali pilihan barang.");
            // Records the selection on the form before the caller's consumer stores the id on its
            // row.
            NativeWork.selectStock(host.store(), site, form, stockEntry);
            selected.accept(stockEntry); dialog.dismiss(); host.refresh();
        }));
        // Registers the dialog with the host as an assistant source.
        dialog.show(); host.assistantSourceDialog(dialog, "Barang gudang", false);
    }

    @Override
    public void close() {
        // Dismisses any open stock picker when the screen closes.
        if (stockPicker != null) { AlertDialog open = stockPicker; stockPicker = null; open.dismiss(); }
    }

    private void transfer(String identifier, String boundKey) {
        act(() -> {
            if (!canWarehouseWork()) throw new IllegalStateException("DO dibuat dari Gudang Kantor (Karangan) dengan tugas Gudang atau pengawas.");
            JSONObject source = identifier.equals("new") ? null : mustGet(identifier);
            JSONObject defaults = source == null ? base() : NativeJson.copy(source);
            // A new DO starts without a target so the user must choose one.
            if (source == null) put(defaults, "targetSite", "");
            put(defaults, "_expected", source == null ? 0 : source.optInt("revision")); begin(boundKey, defaults);
            ui.title("DO dari Gudang Kantor", "Stok berkurang saat barang benar-benar diserahkan.");
            header(source != null);
            // The warehouse is removed from destinations, so a DO cannot target its own source
            // site.
            ArrayList<String> destinations = new ArrayList<>(NativeSites.keys(host.store(), false)); destinations.remove("GUDANG KANTOR (KARANGAN)");
            // Only new DOs choose a destination; the placeholder is saved as a blank target.
            if (source == null) { destinations.add(0, "Pilih lokasi tujuan"); ui.choice("Lokasi tujuan", destinations,
                    form.optString("targetSite").isBlank() ? "Pilih lokasi tujuan" : form.optString("targetSite"),
                    value -> put(form, "targetSite", value.equals("Pilih lokasi tujuan") ? "" : value)); }
            else ui.text("Tujuan: " + form.optString("targetSite"));
            field("Nama pembawa / pengemudi", "driver", false);
            field("Kendaraan", "vehicle", false);
            field("Kontak pembawa (bila ada)", "contact", false);
            for (int i = 0; i < items().length(); i++) {
                JSONObject row = items().optJSONObject(i);
                JSONObject stock = stockChoice(row.optString("sourceStockId"), "GUDANG KANTOR (KARANGAN)", form);
                ui.section("Barang " + (i + 1), stock == null ? "Persediaan tidak tersedia" : stockLabel(stock));
                number(row, rowLabel(stock, i, "Jumlah dikirim"), "quantity");
                // DOs created from a request keep their rows; only free DOs allow removing or
                // adding lines.
                if (form.optJSONObject("requestSource") == null) {
                    int removeIndex = i; ui.button("Hapus barang ini", false,
                            () -> { items().remove(removeIndex); host.refresh(); });
                }
            }
            if (form.optJSONObject("requestSource") == null) {
                ui.helpButton("Pilih barang dari persediaan gudang", false,
                        () -> chooseStock("GUDANG KANTOR (KARANGAN)", null, stock -> items().put(
                                jsonOf("id", uid(), "sourceStockId", stock.optString("id")))),
                        "Barang DO dari persediaan gudang", NativeFieldHelp.Need.REQUIRED);
            }
            photosEditor();
            ui.button("Simpan DO", true, () -> act(() -> {
                // beforeSave predicts the next revision before the store call. The reason is
                // passed separately because it explains the change.
                beforeSave();
                String saved = supply.saveTransfer(host.site(), identifier.equals("new")
                        ? "" : identifier, expected(), form, form.optString("reason"));
                savedProof87("transfer", saved, "");
                done("supply:transfer:" + saved);
            }));
            working();
        });
    }

    private void requestDo(String requestIdentifier, String boundKey) {
        act(() -> {
            if (!canWarehouseWork()) throw new IllegalStateException("DO dibuat dari Gudang Kantor (Karangan) dengan tugas Gudang atau pengawas.");
            JSONObject request = mustGet(requestIdentifier); JSONObject defaults = base();
            // A DO from a request expects the request's revision and starts with a blank
            // reference.
            put(defaults, "_expected", request.optInt("revision")); put(defaults, "reference", "");
            JSONArray source = request.optJSONArray("items");
            // Seeds one row per request line, linked by requestItemId and prefilled with the
            // requested quantity.
            for (int i = 0; i < source.length(); i++) itemsOf(defaults).put(jsonOf(
                    "requestItemId", source.optJSONObject(i).optString("id"),
                    "quantity", source.optJSONObject(i).optString("quantity")));
            begin(boundKey, defaults);
            ui.title("DO dari permintaan " + request.optString("reference"),
                    "Pilih barang gudang dan jumlah yang akan dikirim.");
            header(false); field("Nama pembawa / pengemudi", "driver", false);
            field("Kendaraan", "vehicle", false);
            for (int i = 0; i < items().length(); i++) {
                JSONObject row = items().optJSONObject(i);
                JSONObject requested = find(source, "id", row.optString("requestItemId"));
                // Rows whose request line no longer exists are skipped.
                if (requested == null) continue;
                ui.section("Barang " + (i + 1), requested.optString("name") + " · diminta "
                        + requested.optString("quantity") + " " + requested.optString("unit"));
                JSONObject stock = stockChoice(row.optString("sourceStockId"), "GUDANG KANTOR (KARANGAN)", form);
                // The picker offers only warehouse stock matching the requested item's identity.
                ui.helpButton(stock == null ? "Pilih persediaan gudang" : stockLabel(stock),
                        false, () -> chooseStock("GUDANG KANTOR (KARANGAN)", requested,
                                selected -> put(row, "sourceStockId", selected.optString("id"))),
                        "Persediaan barang DO", NativeFieldHelp.Need.REQUIRED);
                number(row, rowLabel(requested, i, "Jumlah DO"), "quantity");
            }
            ui.button("Simpan draf DO dari permintaan", true, () -> act(() -> {
                beforeSave();
                // Only rows with a chosen source stock are sent; unpicked lines stay out of the
                // DO.
                JSONArray selected = new JSONArray();
                for (int i = 0; i < items().length(); i++) {
                    if (!items().optJSONObject(i).optString("sourceStockId").isBlank()) {
                        selected.put(items().optJSONObject(i));
                    }
                }
                String saved = supply.createTransferFromRequest(host.site(), requestIdentifier,
                        expected(), form, selected);
                savedProof87("transfer", saved, "");
                done("supply:transfer:" + saved);
            }));
            working();
        });
    }

    /**
     * Static form of items() for defaults built before begin.
     */
    private static JSONArray itemsOf(JSONObject form) {
        JSONArray rows = form.optJSONArray("items");
        if (rows == null) { rows = new JSONArray(); NativeJson.put(form, "items", rows); }
        return rows;
    }

    private static JSONObject find(JSONArray array, String key, String value) {
        // Returns the first row whose key equals value, or null for a null array or no match.
        for (int index = 0; array != null && index < array.length(); index++)
            if (array.optJSONObject(index).optString(key).equals(value)) return array.optJSONObject(index); return null;
    }

    private void event(String transferIdentifier, String boundKey) {
        act(() -> {
            // The identifier carries the event status after "~". For example, "T1~arrived" gives
            // transfer T1 with status arrived, and a missing status defaults to in_transit.
            String[] parts = transferIdentifier.split("~", 2);
            JSONObject transfer = mustGet(parts[0]);
            JSONObject defaults = base();
            put(defaults, "id", uid());
            put(defaults, "status", parts.length > 1 ? parts[1] : "in_transit");
            // Every event needs trip rights. The prepared and handed_over events also need full
            // warehouse work rights.
            if (!canTripUpdate() || (List.of("prepared", "handed_over").contains(
                    defaults.optString("status")) && !canWarehouseWork())) {
                throw new IllegalStateException("Tugas dan lokasi pilihan belum sesuai untuk "
                        + "tindakan pengiriman ini.");
            }
            // The event is saved against the transfer's revision, not its own.
            put(defaults, "_expected", transfer.optInt("revision"));
            begin(boundKey, defaults);
            ui.title(switch (form.optString("status")) {
                case "prepared" -> "Barang disiapkan";
                case "handed_over" -> "Penyerahan kepada pembawa";
                case "arrived" -> "Dilaporkan tiba";
                default -> "Catatan perjalanan";
            }, "Catat kejadian sebenarnya. Barang tiba tetap perlu diperiksa penerima.");
            formContext();
            date();
            author("Nama pencatat tindakan", "person");
            field("Lokasi yang dilaporkan", "location", false);
            field("Keterangan tindakan / perjalanan", "note", true);
            photosEditor();
            ui.check("Saya telah memeriksa kejadian dan barang yang dicatat", form.optBoolean("confirmed"),
                    value -> put(form, "confirmed", value));
            ui.button("Simpan catatan pengiriman", true, () -> act(() -> {
                beforeSave();
                // Saving requires the user to have ticked the confirmation box.
                if (!form.optBoolean("confirmed")) throw new IllegalArgumentException("Centang pemeriksaan kejadian setelah Anda memeriksa langsung.");
                // The event row is stored without the internal _expected field, which is passed to
                // the store separately.
                JSONObject row = NativeJson.copy(form); row.remove("_expected");
                supply.event(host.site(), parts[0], expected(), row);
                // The event id serves as the child id in the proof.
                savedProof87("event", parts[0], row.optString("id"));
                done("supply:transfer:" + parts[0]);
            }));
            working();
        });
    }

    /**
     * Unknown conditions are shown as their raw value.
     */
    private static String conditionLabel(String condition) {
        return switch (condition) {
            case "matched" -> "Sesuai sisa DO";
            case "short" -> "Kurang / sebagian";
            case "damaged" -> "Rusak";
            case "different" -> "Barang berbeda";
            default -> condition;
        };
    }

    /**
     * Unknown decisions are shown as their raw value.
     */
    private static String decisionLabel(String decision) {
        return switch (decision) {
            case "adjust" -> "Setujui penyesuaian";
            case "explained" -> "Penjelasan tanpa penyesuaian";
            case "recount" -> "Hitung ulang";
            default -> decision;
        };
    }

    private void receive(String transferIdentifier, String boundKey) {
        act(() -> {
            if (!canReceive()) throw new IllegalStateException("Pilih tugas Pengiriman, Gudang atau pengawas untuk memeriksa penerimaan.");
            String[] parts = transferIdentifier.split("~", 2);
            JSONObject transfer = mustGet(parts[0]);
            // A receipt id after "~" opens that receipt for correction; otherwise a new receipt is
            // created.
            JSONObject existing = parts.length > 1 ? find(transfer.optJSONArray("receipts"), "id", parts[1]) : null;
            JSONObject defaults = existing == null ? base() : NativeJson.copy(existing);
            // New receipts get a fresh id, while corrections keep the existing one so the store
            // updates that receipt.
            put(defaults, "id", existing == null ? uid() : existing.optString("id"));
            put(defaults, "_expected", transfer.optInt("revision"));
            // A new receipt gets one row per DO line, marked matched and unchecked, with no stock
            // and no quantity.
            if (existing == null) for (int i = 0; i < transfer.optJSONArray("items").length(); i++) itemsOf(defaults).put(jsonOf("itemId",
                    transfer.optJSONArray("items").optJSONObject(i).optString("id"), "condition", "matched",
                    "checked", false, "stockId", "", "quantity", ""));
            // existingRecord follows the receipt rather than the transfer, so a new receipt on an
            // existing DO counts as new.
            begin(boundKey, defaults, existing != null);
            ui.title(existing == null ? "Periksa penerimaan DO" : "Koreksi penerimaan DO",
                    "Periksa barang, jumlah, kondisi dan foto sebelum menyimpan.");
            header(existing != null);
            for (int i = 0; i < items().length(); i++) {
                JSONObject row = items().optJSONObject(i);
                JSONObject delivery = find(transfer.optJSONArray("items"), "id", row.optString("itemId"));
                if (delivery == null) continue;
                ui.section("Barang " + (i + 1), lineSummary("transfer", delivery, transfer));
                JSONObject photo = delivery.optJSONObject("productPhoto");
                if (photo != null) photo(photo);
                // Remaining equals the DO quantity minus what other receipts already accepted.
                // Delivered 10 with 4 received elsewhere gives 6, and the receipt being corrected
                // is left out of the sum.
                BigDecimal remaining = new BigDecimal(delivery.optString("quantity")).subtract(NativeSupply.received(transfer,
                        delivery.optString("id"), existing == null ? "" : existing.optString("id")));
                ui.text("Sisa sebelum pemeriksaan ini: " + remaining.toPlainString());
                ui.check(rowLabel(delivery, i, "Saya telah memeriksa barang ini langsung"), row.optBoolean("checked"),
                        value -> put(row, "checked", value));
                List<String> keys = List.of("matched", "short", "damaged", "different");
                List<String> labels = new ArrayList<>(); for (String key : keys) labels.add(conditionLabel(key));
                // Labels map back to condition keys by list position.
                ui.choice(rowLabel(delivery, i, "Hasil pemeriksaan"), labels, conditionLabel(row.optString("condition")),
                        value -> put(row, "condition", keys.get(labels.indexOf(value))));
                number(row, rowLabel(delivery, i, "Jumlah layak masuk stok (nol harus ditulis)"), "quantity");
                JSONObject destination = stockChoice(row.optString("stockId"),
                        form.optString("site", host.site()), form);
                ui.helpButton(destination == null ? "Pilih persediaan tujuan" : stockLabel(destination),
                        false, () -> chooseStock(transfer.optString("targetSite"),
                                delivery.optJSONObject("dispatchSnapshot"),
                                selected -> put(row, "stockId", selected.optString("id"))),
                                "Persediaan tujuan penerimaan",
                                NativeFieldHelp.Need.CONDITIONAL);
                ui.button("Kosongkan persediaan tujuan (barang tidak diterima)", false, () -> {
                    // Clearing the stock marks the line as not entering stock.
                    put(row, "stockId", "");
                    host.refresh();
                });
                ui.input(rowLabel(delivery, i, "Keterangan (wajib bila kurang, rusak atau berbeda)"),
                        row.optString("note"), true, value -> put(row, "note", value));
            }
            photosEditor();
            ui.check("Saya mengonfirmasi hasil pemeriksaan barang dan jumlah layak masuk stok",
                    form.optBoolean("confirmed"), value -> put(form, "confirmed", value));
            ui.button("Simpan pemeriksaan penerimaan", true, () -> act(() -> {
                beforeSave();
                JSONObject saved = NativeJson.copy(form); JSONArray checked = new JSONArray();
                // Only rows the user ticked as checked are saved; unchecked lines are left out of
                // this receipt.
                for (int i = 0; i < items().length(); i++) if (items().optJSONObject(i).optBoolean("checked")) checked.put(items().optJSONObject(i));
                // The internal _expected field and the reason are removed from the stored receipt;
                // the reason goes to the store as a separate argument.
                put(saved, "items", checked); saved.remove("_expected"); saved.remove("reason");
                supply.receive(host.site(), parts[0], expected(), saved, form.optString("reason"));
                savedProof87("receive", parts[0], saved.optString("id"));
                done("supply:transfer:" + parts[0]);
            }));
            working();
        });
    }

    private void count(String identifier, String boundKey) {
        act(() -> {
            if (!canWarehouseWork()) throw new IllegalStateException("Hitung stok gudang dilakukan dari Gudang Kantor (Karangan) dengan tugas Gudang atau pengawas.");
            JSONObject source = identifier.equals("new") ? null : mustGet(identifier);
            JSONObject defaults = source == null ? base() : NativeJson.copy(source);
            put(defaults, "_expected", source == null ? 0 : source.optInt("revision")); begin(boundKey, defaults);
            ui.title("Hitung fisik gudang", "Isi jumlah yang benar-benar dihitung. Tulis 0 bila barang kosong.");
            // The reason field appears only when correcting a recorded count.
            header(source != null && source.optString("status").equals("recorded"));
            for (int i = 0; i < items().length(); i++) {
                JSONObject row = items().optJSONObject(i);
                JSONObject stock = stockChoice(row.optString("stockId"),
                        form.optString("site", host.site()), form);
                ui.section("Barang " + (i + 1), stock == null ? "Barang tidak tersedia" : stockLabel(stock));
                if (stock != null) {
                    // Shows the book balance as of the count date; a null balance is shown as
                    // unknown.
                    NativeStock.Ledger ledger = NativeStock.ledger(host.store(), stock, form.optString("date"));
                    ui.text("Buku terbaru tanggal hitung: " + (ledger.balance() == null
                            ? "Belum diketahui" : ledger.balance().toPlainString()));
                }
                number(row, rowLabel(stock, i, "Jumlah fisik hasil hitung"), "physicalQuantity");
                ui.input(rowLabel(stock, i, "Penjelasan selisih / buku tidak diketahui"), row.optString("note"), true,
                        value -> put(row, "note", value));
                // Rows can be removed or added only on new or draft counts; recorded counts keep
                // their lines.
                if (source == null || source.optString("status").equals("draft")) {
                    int removeIndex = i; ui.button("Hapus baris hitung", false,
                            () -> { items().remove(removeIndex); host.refresh(); });
                }
            }
            if (source == null || source.optString("status").equals("draft")) {
                ui.helpButton("Pilih barang untuk dihitung", false,
                        () -> chooseStock("GUDANG KANTOR (KARANGAN)", null, stock -> items().put(
                                jsonOf("id", uid(), "stockId", stock.optString("id")))),
                        "Barang yang dihitung", NativeFieldHelp.Need.REQUIRED);
            }
            photosEditor();
            // A draft count is saved without confirmation; the final save below requires it.
            if (source == null || source.optString("status").equals("draft")) ui.button("Simpan draf hitung", false,
                    () -> act(() -> {
                        beforeSave();
                        String saved = supply.saveCount(host.site(), identifier.equals("new")
                                ? "" : identifier, expected(), form, false, form.optString("reason"));
                        savedProof87("stocktake", saved, "");
                        done("supply:count:" + saved);
                    }));
            ui.check("Saya telah menghitung langsung jumlah barang dan memeriksa foto bukti",
                    form.optBoolean("confirmed"), value -> put(form, "confirmed", value));
            ui.button("Simpan hasil hitung dengan foto", true, () -> act(() -> {
                beforeSave();
                if (!form.optBoolean("confirmed")) throw new IllegalArgumentException("Centang pemeriksaan setelah jumlah barang dihitung langsung dan foto diperiksa.");
                // The true flag marks the count as recorded rather than draft.
                String saved = supply.saveCount(host.site(), identifier.equals("new")
                        ? "" : identifier, expected(), form, true, form.optString("reason"));
                savedProof87("stocktake", saved, "");
                done("supply:count:" + saved);
            }));
            working();
        });
    }

    private void countSourceDetail(String identifier, boolean sourceRoute) {
        act(() -> {
            JSONObject reconciliation = sourceRoute ? mustGet(identifier) : null;
            // On the source route the proof comes from the reconciliation; otherwise it is the
            // accepted count for this site.
            JSONObject proof = sourceRoute ? NativeOperationalSources.proof(reconciliation,
                    "stocktake", reconciliation.optString("stocktakeId"))
                    : supply.acceptedCount(host.site(), identifier);
            if (proof == null) throw new IllegalArgumentException("Acuan hasil hitung asli belum tersedia.");
            // The proof is wrapped as a shared-proofs object so countSource can resolve the count
            // from it.
            JSONObject shared = jsonOf("sharedOperationalProofs", new JSONArray().put(proof));
            JSONObject count = supply.countSource(host.site(), proof.optString("id"), shared);
            ui.title("Hasil hitung dari tim", count.optString("reference", "Hasil hitung gudang"));
            ui.text(count.optString("date") + " · " + count.optString("person")
                    + "\nDiterima server · sumber asli tidak diubah");
            JSONArray countItems = count.optJSONArray("items");
            for (int i = 0; i < countItems.length(); i++) {
                ui.text(lineSummary("stocktake", countItems.optJSONObject(i), count));
            }
            showPhotos(count);
            ui.text("Hasil hitung ini tidak mengubah saldo otomatis. Pemeriksaan dicatat dengan nama pemeriksa sendiri.");
            if (host.site().equals("GUDANG KANTOR (KARANGAN)") && canReview()) {
                ui.button("Periksa selisih hasil hitung", true,
                        () -> host.open("supply:review-source:" + proof.optString("id")));
            }
        });
    }

    private void review(String identifier, String boundKey, boolean sourceRoute) {
        act(() -> {
            if (!canReview()) throw new IllegalStateException("Keputusan pemeriksaan hanya dapat dibuat oleh petugas yang diberi hak pemeriksaan.");
            // identifier is the stocktake id, and any reconciliation of it is stored under the
            // reconcile-prefixed id.
            JSONObject reconciliation = supply.get("reconcile:" + identifier);
            JSONObject countProof = new JSONObject();
            if (sourceRoute) {
                JSONObject sourceProof = reconciliation == null ? null : NativeOperationalSources.proof(
                        reconciliation, "stocktake", identifier);
                // Uses the accepted server count when the reconciliation has no proof or was
                // cancelled. If that lookup throws, an earlier proof is kept, and only with none
                // does the error propagate.
                if (sourceProof == null || reconciliation.optString("status").equals("cancelled")) {
                    try {
                        sourceProof = supply.acceptedCount(host.site(), identifier);
                    } catch (IllegalArgumentException missingProof) {
                        // Bila daftar server tidak memuat bukti, bukti pada keputusan lama tetap dipakai.
                        if (sourceProof == null) throw missingProof;
                    }
                }
                // Writes the chosen proof into countProof, which then resolves the count.
                supply.selectCount(host.site(), countProof, sourceProof);
            }
            JSONObject count = sourceRoute ? supply.countSource(host.site(), identifier, countProof) : mustGet(identifier);
            // A replacement decision keeps the original reconciliation's job desk; _countExpected
            // records the count revision it was based on.
            JSONObject defaults = jsonOf("date", NativeRules.today(), "reviewer", host.person(), "jobDesk",
                    reconciliation == null ? host.jobDesk() : reconciliation.optString("jobDesk"), "items",
                    new JSONArray(), "photos", new JSONArray(), "_countExpected", count.optInt("revision"),
                    "_expected", reconciliation == null ? 0 : reconciliation.optInt("revision"));
            if (sourceRoute) {
                // Bukti sumber ikut tersimpan pada isian keputusan.
                supply.selectCount(host.site(), defaults, NativeOperationalSources.proof(
                        countProof, "stocktake", identifier));
            }
            JSONArray countItems = count.optJSONArray("items");
            for (int i = 0; i < countItems.length(); i++) {
                JSONObject countItem = countItems.optJSONObject(i);
                BigDecimal difference = NativeSupply.difference(countItem);
                // Lines with zero difference need no decision. Lines with an unknown (null)
                // difference are kept.
                if (difference != null && difference.signum() == 0) continue;
                itemsOf(defaults).put(jsonOf("itemId", countItem.optString("id"),
                        "stockId", countItem.optString("stockId"), "decision", ""));
            }
            begin(boundKey, defaults, reconciliation != null); JSONObject source = sourceRoute
                    ? supply.countSource(host.site(), identifier, form) : mustGet(identifier);
            if (source == null) throw new IllegalArgumentException("Acuan hasil hitung belum tersedia. Isian tetap disimpan.");
            JSONArray sourceItems = source.optJSONArray("items");
            ui.title("Pemeriksaan hasil hitung", "Periksa sumber dan bukti sebelum menetapkan keputusan.");
            formContext(); ui.text("Dihitung oleh " + source.optString("person") + " · " + source.optString("date")
                    + " · versi " + source.optInt("revision"));
            date(); author("Nama pemeriksa", "reviewer");
            field("Nomor / dasar pemeriksaan", "reference", false);
            field("Alasan keputusan pemeriksaan", "reason", true);
            for (int i = 0; i < items().length(); i++) {
                JSONObject row = items().optJSONObject(i);
                JSONObject counted = find(sourceItems, "id", row.optString("itemId"));
                if (counted != null) ui.section("Barang " + (i + 1), lineSummary("stocktake", counted, source));
                List<String> keys = List.of("", "adjust", "recount", "explained");
                List<String> labels = List.of("Pilih keputusan", "Setujui penyesuaian", "Hitung ulang", "Penjelasan tanpa penyesuaian");
                // An unknown or blank decision shows the placeholder, at index 0.
                ui.choice(rowLabel(counted, i, "Keputusan untuk barang ini"), labels,
                        labels.get(Math.max(0, keys.indexOf(row.optString("decision")))),
                        value -> put(row, "decision", keys.get(labels.indexOf(value))));
                ui.input(rowLabel(counted, i, "Alasan keputusan barang"), row.optString("reason"), true,
                        value -> put(row, "reason", value));
            }
            // With no differing lines, saving confirms the review without stock effects.
            if (items().length() == 0) ui.text("Semua hasil hitung sesuai buku. Konfirmasi pemeriksaan tanpa menambah efek stok.");
            photosEditor(); ui.check("Saya telah memeriksa hasil hitung, sumber buku dan bukti sebelum menetapkan keputusan",
                    form.optBoolean("confirmed"), value -> put(form, "confirmed", value));
            ui.button("Simpan keputusan pemeriksaan", true, () -> act(() -> {
                beforeSave();
                // Saves against both the count revision and the reconciliation revision.
                String saved = supply.reconcile(host.site(), identifier,
                        form.optInt("_countExpected"), expected(), form);
                savedProof87("reconcile", saved, "");
                done("supply:review:" + saved);
            }));
            working();
        });
    }

    private void reason(String title, Consumer<String> consumer) {
        EditText input = new EditText(host.activity());
        NativeUiTheme.styleInput(input);
        input.setHint(title);
        new AlertDialog.Builder(host.activity()).setTitle(title)
                .setView(NativeFieldHelp.wrap(host.activity(), title,
                        NativeFieldHelp.Need.REQUIRED, input))
                .setPositiveButton("Simpan", (dialog, which) -> consumer.accept(input.getText().toString()))
                .setNegativeButton("Kembali", null).show();
    }

    private void photosEditor() {
        JSONArray photos = form.optJSONArray("photos"); int count = photos == null ? 0 : photos.length();
        // Up to two photos. They are required for count forms and conditional elsewhere.
        ui.attachment("Dokumentasi foto", count + " / 2 foto",
                key.startsWith("supply:count-edit:") ? NativeFieldHelp.Need.REQUIRED
                        : NativeFieldHelp.Need.CONDITIONAL);
        if (photos != null) for (int i = 0; i < photos.length(); i++) {
            photo(photos.optJSONObject(i)); int removeIndex = i; ui.button("Hapus foto dokumentasi " + (i + 1), false,
                    () -> { form.optJSONArray("photos").remove(removeIndex); host.refresh(); });
        }
        // The photo request is bound to the current form key, which onPhoto checks when the result
        // arrives.
        if (count < 2) ui.button("Tambah foto dokumentasi", false, () -> host.requestPhoto("supply:" + key));
    }

    private void showPhotos(JSONObject record) {
        JSONArray photos = record.optJSONArray("photos");
        if (photos != null) for (int i = 0; i < photos.length(); i++) photo(photos.optJSONObject(i));
    }

    private void photo(JSONObject reference) {
        try {
            // Invalid references show a notice instead of an image.
            if (!NativeEvidence.valid(reference)) { ui.text("Foto acuan perlu diperiksa ulang."); return; }
            ImageView image = new ImageView(host.activity());
            // Decodes the stored evidence file; any failure is caught and shown as text.
            image.setImageBitmap(BitmapFactory.decodeFile(
                    NativeEvidence.file(host.activity(), reference).getAbsolutePath()));
            image.setAdjustViewBounds(true); image.setMaxHeight(ui.dp(240));
            image.setBackground(NativeUiTheme.glass(host.activity(), 18, true));
            image.setClipToOutline(true);
            image.setContentDescription("Foto dokumentasi tersimpan");
            ui.add(image, 8);
        } catch (Exception exception) { ui.text("Foto dokumentasi belum dapat ditampilkan."); }
    }

    @Override
    public void onPhoto(String boundKey, JSONObject reference) {
        // Ignores photos for another form, for a changed work context, or for invalid references.
        if (form == null || !formContextMatches() || !boundKey.equals("supply:" + key)
                || !NativeEvidence.valid(reference)) return;
        // A photo taken for another site is rejected.
        if (!reference.optString("site").equals(site)) return;
        JSONArray photos = form.optJSONArray("photos"); if (photos == null) { photos = new JSONArray(); put(form, "photos", photos); }
        // Extra photos beyond two are dropped silently.
        if (photos.length() < 2) { photos.put(reference); host.refresh(); }
    }

    @Override
    public boolean beforeLeave(Runnable navigate) {
        // Returns false when nothing is unsaved so the caller navigates itself; true means this
        // dialog takes over navigation.
        if (!dirty()) return false;
        new AlertDialog.Builder(host.activity()).setTitle("Isian belum disimpan")
                .setMessage("Simpan sementara agar isian dapat dilanjutkan. "
                        + "Catatan aktif dan saldo tidak berubah.")
                .setPositiveButton("Simpan sementara", (dialog, which) -> act(() -> {
                    // Saves a temporary draft, clears the form and then navigates; a failed save
                    // leaves the form open.
                    savedDraft(); key = ""; form = null; navigate.run(); }))
                .setNeutralButton("Buang isian", (dialog, which) -> act(() -> {
                    // Discarding removes any stored working draft and resets all form state before
                    // navigating.
                    if (workingVersion > 0) supply.discardWorking(site, key, workingVersion);
                    key = ""; form = null; baseline = ""; workingVersion = 0; navigate.run(); }))
                .setNegativeButton("Tetap mengisi", null).show();
        return true;
    }

    /**
     * Stores the form and its baseline as strings, so the dirty state survives recreation.
     */
    @Override public void saveState(Bundle state) { state.putString("supply.key", key); state.putString("supply.site", site); state.putString("supply.job", formJobDesk); state.putBoolean("supply.existing", existingForm); state.putString("supply.form", form == null ? "" : form.toString()); state.putString("supply.baseline", baseline); state.putInt("supply.workingVersion", workingVersion); }
    /**
     * Falls back to an older jobDesk entry for the job desk and treats the form as existing by
     * default; a blank form string restores no form.
     */
    @Override public void restoreState(Bundle state) { if (state == null) return; key = state.getString("supply.key", ""); site = state.getString("supply.site", ""); formJobDesk = state.getString("supply.job", state.getString("jobDesk", "")); existingForm = state.getBoolean("supply.existing", true); String storedForm = state.getString("supply.form", ""); form = storedForm.isBlank() ? null : parse(storedForm); baseline = state.getString("supply.baseline", ""); workingVersion = state.getInt("supply.workingVersion", 0); }
}
