package id.co.cynolin.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private final NativeRules.Navigation nav = new NativeRules.Navigation("work:fields");
    private NativeStore store; private LinearLayout body;
    private String department = "infrastructure", jobDesk = "", site = "SAA";
    private String assistantFormOperation84 = "";
    private String assistantFormAppliedRoute84 = "";
    private JSONObject assistantFormRequest84, assistantFormScope84;
    private String searchRoute = "", searchQuery = ""; private int recordFilter = 0;
    private JSONObject pendingStockChoice, pendingFuelChoice;
    private JSONObject chosenStock(String id) {
        JSONObject stock = new JSONObject(); NativeJson.put(stock, "stockId", id);
        // The pending choice is only applied when its id matches the stock being resolved;
        // otherwise it is ignored.
        if (pendingStockChoice != null && pendingStockChoice.optString("id").equals(id)) NativeWork.selectStock(store, site, stock, pendingStockChoice);
        return NativeWork.resolveStock(store, site, id, stock, null);
    }
    private void chooseSharedStockAction(JSONObject source) {
        String id = source.optString("id");
        new AlertDialog.Builder(this).setTitle(source.optJSONObject("body").optString("name", source.optString("title")))
            .setItems(new String[]{"Catat penerimaan", "Catat pengeluaran", "Catat stok awal", "Lihat buku seluruh tim"}, (di, option) -> {
                if (option == 3) { go("resources:home"); return; }
                // The option indices follow the order of the item array above; index 3 has already
                // been handled.
                String operation = option == 0 ? "receipt" : option == 1 ? "issue" : "opening";
                // Issuing fuel stock goes through choosing a fuel event first instead of opening
                // the movement form directly.
                if (operation.equals("issue") && NativeStock.fuel(source)) { go("pick-fuel:" + id); return; }
                go(movementRoute(id, operation, "")); })
            .setNegativeButton("Kembali", null).show();
    }
    private void pickFuel(String stockId) {
        JSONObject stock = chosenStock(stockId);
        heading("Pilih pengisian BBM", "Pengeluaran mengikuti jumlah pengisian yang benar-benar dipilih.");
        JSONArray fuelEvents = store.list("fuel", site, department);
        try {
            JSONArray shared = NativeOperationalSources.choices(store, site, "fuel");
            Set<String> localIds = new HashSet<>();
            for (int index = 0; index < fuelEvents.length(); index++) localIds.add(fuelEvents.optJSONObject(index).optString("id"));
            // Local events win on duplicate ids; shared events are only appended when no local
            // event has the same id.
            for (int index = 0; index < shared.length(); index++)
                if (!localIds.contains(shared.optJSONObject(index).optString("id"))) fuelEvents.put(shared.optJSONObject(index));
        } catch (Exception ignore) { }
        int visible = 0;
        for (int index = 0; index < fuelEvents.length(); index++) {
            JSONObject event = fuelEvents.optJSONObject(index);
            // Only events that are not hidden and that pass the eligibility check for this stock
            // count toward the empty message.
            if (NativeFuelDeletion.hidden(store, site, event.optString("id")) || !NativeStock.eligibleFuel(event, stock)) continue; visible++;
            JSONObject data = event.optJSONObject("body"); JSONArray records = store.list("movement", site, department);
            // A saved record wins and stops the scan; otherwise the last matching record found is
            // used, so a draft only shows when nothing for this event has been saved.
            String recordId = "", recordStatus = ""; for (int record = 0; record < records.length(); record++) {
                JSONObject existing = records.optJSONObject(record);
                if (existing.optJSONObject("body").optString("sourceActivityId").equals(event.optString("id"))) {
                    recordId = existing.optString("id"); recordStatus = existing.optString("status"); if (recordStatus.equals("saved")) break;
                }
            }
            // Copies into variables that are not reassigned so the click lambda below can capture
            // them.
            String routeId = recordId, status = recordStatus;
            String target = routeId.isEmpty() ? movementRoute(stockId, "issue", event.optString("id")) : (status.equals("draft") ? "edit:movement:" : "detail:") + routeId;
            String title = data.optString("unitCode") + " · " + data.optString("liter") + " liter";
            String subtitle = dateLabel(data.optString("date")) + (event.optJSONObject("_operationalProof") != null ? " · Sumber tim" : "") + (recordId.isEmpty() ? "" : " · sudah dicatat");
            // A team-sourced event that has no record yet is passed on as a copy in
            // pendingFuelChoice, and the route is opened without the event id; every other case
            // follows the target as computed.
            card(title, subtitle, () -> { if (event.optJSONObject("_operationalProof") != null && target.equals(movementRoute(stockId, "issue", event.optString("id")))) { pendingFuelChoice = NativeJson.copy(event); go(movementRoute(stockId, "issue", "")); } else go(target); });
        }
        if (visible == 0) card("Belum ada pengisian yang sesuai", "Pilih sumber BBM yang sudah dikirim petugas dan simpan acuannya dari Pekerjaan tim. Jenis BBM harus sama dengan nama persediaan.", null);
        add(button("Cari pengisian BBM dari tim", false, () -> go("operational:home")), 12);
    }
    private void searchableRows(JSONArray source) {
        // The query and filter reset only when the route changes, so redrawing the same list keeps
        // what the user typed and selected.
        if (!searchRoute.equals(nav.current())) { searchRoute = nav.current(); searchQuery = ""; recordFilter = 0; }
        boolean stockRegister = nav.current().equals("list:stock");
        String prompt = stockRegister ? "Cari nama barang, kode atau rak" : "Cari catatan";
        TextView searchLabel = NativeFieldHelp.label(this, body, prompt, NativeFieldHelp.Need.OPTIONAL);
        EditText search = (EditText) createField(new NativeModules.Field("search", prompt, "text", false, new String[0]), searchQuery);
        search.setId(View.generateViewId()); searchLabel.setLabelFor(search.getId());
        add(NativeFieldHelp.inside(this, search, prompt, NativeFieldHelp.Need.OPTIONAL), 4);
        Spinner filter = new Spinner(this); NativeUiTheme.styleSpinner(filter);
        ArrayAdapter<String> filterAdapter = new ArrayAdapter<>(this, R.layout.native_spinner_item, List.of(stockRegister ? "Semua barang" : "Semua catatan", stockRegister ? "Draf barang" : "Belum selesai", stockRegister ? "Tersimpan di perangkat" : "Sudah disimpan", "Perubahan belum selesai"));
        filterAdapter.setDropDownViewResource(R.layout.native_spinner_item); filter.setAdapter(filterAdapter);
        filter.setContentDescription(stockRegister ? "Saring status barang" : "Saring status catatan");
        filter.setSelection(recordFilter); filter.setId(View.generateViewId());
        NativeFieldHelp.label(this, body, stockRegister ? "Saring status barang" : "Saring status catatan", NativeFieldHelp.Need.OPTIONAL).setLabelFor(filter.getId());
        add(NativeFieldHelp.inside(this, filter, stockRegister ? "Saring status barang" : "Saring status catatan", NativeFieldHelp.Need.OPTIONAL), 4);
        LinearLayout resultRows = column(); add(resultRows, 4);
        // Lowercases with the Indonesian locale on both sides; an empty query matches every row
        // because every string contains "".
        Runnable update = () -> { resultRows.removeAllViews(); JSONArray visibleRows = new JSONArray(); String query = searchQuery.trim().toLowerCase(new Locale("id", "ID"));
            for (int index = 0; index < source.length(); index++) { JSONObject item = source.optJSONObject(index);
                if ((item.optString("kind").equals("unit") && NativeUnitDeletion.hidden(store, site, item.optString("id"))) || (item.optString("kind").equals("fuel") && NativeFuelDeletion.hidden(store, site, item.optString("id"))) || (item.optString("kind").equals("stock") && NativeSparepartDeletion.hidden(store, site, item.optString("id")))) continue;
                boolean done = item.optString("status").equals("saved"); boolean draft = store.workingCopy(item.optString("id")) != null;
                // Filter positions follow the adapter order: 1 keeps only unsaved items, 2 only
                // saved ones, 3 only items with a working copy, and 0 keeps everything.
                if ((recordFilter == 1 && done) || (recordFilter == 2 && !done) || (recordFilter == 3 && !draft)) continue;
                StringBuilder haystack = new StringBuilder(item.optString("title")); JSONObject data = item.optJSONObject("body");
                if (data != null) for (Iterator<String> names = data.keys(); names.hasNext();) {
                    String name = names.next(); Object value = data.opt(name);
                    // Only top-level scalar fields are searched; proof, snapshot and fingerprint
                    // fields are left out, and nested objects and arrays never match.
                    if (!Set.of("sourceSnapshot", "nativeSourceSnapshot", "sourceRevision", "sourceFingerprint", "sharedReferenceProofs", "sharedOperationalProofs", "bookProof", "bookFingerprint").contains(name) && (value instanceof String || value instanceof Number || value instanceof Boolean)) haystack.append(' ').append(value);
                }
                if (haystack.toString().toLowerCase(new Locale("id", "ID")).contains(query)) visibleRows.put(item); }
            // The no-results card is only for a filter that removed everything; an empty source
            // goes to renderRows, which shows its own empty message.
            if (visibleRows.length() == 0 && source.length() > 0) card(resultRows, "Tidak ada hasil", "Ubah kata pencarian atau pilihan status.", null); else renderRows(visibleRows, resultRows); };
        search.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence value, int start, int count, int after) {} public void onTextChanged(CharSequence value, int start, int before, int count) { searchQuery = value.toString(); update.run(); } public void afterTextChanged(Editable value) {} });
        filter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { recordFilter = position; update.run(); } public void onNothingSelected(AdapterView<?> parent) {} });
        update.run();
    }
    private void renderRows(JSONArray source) { renderRows(source, body); }
    /** Summarises a movement record's reference, quantity and date for its list row. */
    static String movementListEvidence89(JSONObject item) {
        JSONObject data = item == null ? null : item.optJSONObject("body");
        if (data == null || !item.optString("kind").equals("movement")) return "";
        List<String> parts = new ArrayList<>();
        // Collapses whitespace, e.g. "  PO   12 " becomes "Bukti: PO 12"; quantity "5" with unit
        // "liter" gives "Jumlah: 5 liter".
        String reference = data.optString("reference").replaceAll("\\s+", " ").trim();
        String quantity = data.optString("quantity").trim();
        String unit = data.optString("stockUnit").trim();
        String date = data.optString("date");
        if (!reference.isBlank()) parts.add("Bukti: " + reference);
        if (!quantity.isBlank()) parts.add("Jumlah: " + quantity + (unit.isBlank() ? "" : " " + unit));
        if (NativeRules.validDate(date)) parts.add("Tanggal: " + date);
        return String.join(" · ", parts);
    }
    private void renderRows(JSONArray source, LinearLayout target) {
        if (source.length() == 0) { boolean stockRegister = nav.current().equals("list:stock"); card(target, stockRegister ? "Belum ada barang" : "Belum ada catatan", stockRegister ? "Tambahkan barang dan foto aslinya. Kartu barang akan tampil di sini." : "Catatan yang disimpan akan tampil di sini.", null); return; }
        for (int index = 0; index < source.length(); index++) { JSONObject item = source.optJSONObject(index); if (item == null) continue; String kind = item.optString("kind");
            if (kind.equals("stock") && NativeSparepartDeletion.hidden(store, site, item.optString("id"))) continue;
            if (kind.equals("fuel") && NativeFuelDeletion.hidden(store, site, item.optString("id"))) continue;
            if (kind.equals("stock")) {
            JSONArray stockItems = new JSONArray();
            // Gathers the whole run of consecutive stock items into one group so they render
            // together as stock cards rather than one row each; hidden items inside the run are
            // dropped from the group.
            while (index < source.length() && source.optJSONObject(index) != null
                && source.optJSONObject(index).optString("kind").equals("stock")) {
                    JSONObject visibleStock = source.optJSONObject(index);
                    if (!NativeSparepartDeletion.hidden(store, site, visibleStock.optString("id"))) stockItems.put(visibleStock);
                    index++;
                }
                // Steps back one because the run stops on the first non-stock item, and the for
                // loop's own increment would otherwise skip that item.
                index--;
                Consumer<JSONObject> stockOpener = stock -> go((stock.optString("status").equals("draft") ? "edit:stock:" : "detail:") + stock.optString("id"));
                // While an assistant stock edit request is still unapplied on the stock list, the
                // stock group is shown as a picker instead of plain cards.
                if (assistantFormRequest84 != null && assistantFormAppliedRoute84.isBlank() && nav.current().equals("list:stock")
                    && assistantFormRequest84.optString("tool").equals("record.edit")
                    && assistantFormRequest84.optJSONObject("args").optString("kind").equals("stock")) {
                    NativeStockCards.renderPicker(this, store, stockItems, target, stockOpener);
                } else NativeStockCards.render(this, store, stockItems, target, stockOpener);
                // The group has been rendered, so the movement row and assistant marking below
                // must not run for stock items.
                continue;
            }
            String evidence = movementListEvidence89(item);
            // Draft status takes precedence over having a working copy when choosing the label.
            String status = item.optString("status").equals("draft") ? "Belum selesai" : store.workingCopy(item.optString("id")) != null ? "Perubahan belum selesai" : "Sudah disimpan";
            String detail = status + " · " + (kind.equals("document") ? "Dokumen" : NativeModules.get(kind).title()) + (evidence.isBlank() ? "" : "\n" + evidence);
            LinearLayout row = card(target, item.optString("title"), detail, () -> go((item.optString("status").equals("draft") ? "edit:" + kind + ":" : "detail:") + item.optString("id")));
            // Marks the row that an assistant-opened edit form was started from.
            if (assistantFormRequest84 != null && assistantFormAppliedRoute84.isBlank()
                && assistantFormRequest84.optString("tool").equals("record.edit")
                && assistantFormRequest84.optJSONObject("args").optString("kind").equals(kind)
                && nav.current().equals("list:" + kind)) {
                NativeAssistantSourceSurface87.markRecord(row, featureHost, assistantFormOperation84, nav.current(),
                    assistantFormScope84, evidence.isBlank() ? item.optString("title") : evidence + " · " + item.optString("title"));
            }
        }}
    /**
     * Throws when the record is missing, belongs to another site, or its kind is outside the
     * current job desk.
     */
    private JSONObject scoped(String id) { JSONObject item = store.get(id); if (item == null || !item.optString("site").equals(site) || !NativeJobAccess.module(jobDesk, item.optString("kind"))) throw new IllegalStateException("Catatan tidak termasuk lokasi dan tugas akun ini."); return item; }
}
