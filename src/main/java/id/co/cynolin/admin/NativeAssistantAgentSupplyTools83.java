/*
 * Prepares, reviews and commits five supply actions: editing a DO or a draft request, creating a
 * DO from a ready request, and cancelling a DO or a recorded stock decision. prepare cleans the
 * arguments and runs project to build form fields, a preview body and a summary. It then stores
 * the review with its payload under a key made from the scope and the operation id. review and
 * commit accept a review only while its hash matches that stored copy. commit re-projects before
 * and inside a database transaction and refuses to write if anything drifted, while the marker
 * saved in each record lets a repeat of the same operation return the earlier result.
 */
package id.co.cynolin.admin;

import android.database.sqlite.SQLiteDatabase;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeAssistantAgentSupplyTools83 {
    /**
     * Tool names accepted by supported. kind, sourceKey and route map each one to a record kind,
     * to the argument naming its source document, and to the screen route whose access is
     * required.
     */
    private static final String EDIT_DO = "supply.do_edit";
    private static final String EDIT_REQUEST = "supply.request_edit";
    private static final String FROM_REQUEST = "supply.from_request";
    private static final String CANCEL_DO = "supply.do_cancel";
    private static final String CANCEL_REVIEW = "supply.reconcile_cancel";
    /**
     * Namespaces the stored review records, so prepare, review and commit all derive the same
     * storage key from the scope and the operation id.
     */
    private static final String FAMILY = "supedit";
    /**
     * Key under which a saved or cancelled record carries the tool, operation id and scope
     * fingerprint. committed and exact rely on it to recognise a record written by this operation.
     */
    private static final String MARKER = "assistantSupplyOperation83";
    /**
     * MAX_CHOICES caps each choice list shown to the user. MAX_ROWS rejects any listing over 2,000
     * rows outright instead of truncating it. MAX_BYTES caps the serialized review at 320 KiB.
     */
    private static final int MAX_CHOICES = 200;
    private static final int MAX_ROWS = 2_000;
    private static final int MAX_BYTES = 320 * 1024;
    private static final Set<String> TOOLS = Set.of(EDIT_DO, EDIT_REQUEST, FROM_REQUEST, CANCEL_DO, CANCEL_REVIEW);
    /**
     * Per-line request fields. keys allows suffixed copies of them for up to five lines, and
     * applyEditLines builds one form field per name for each edited line.
     */
    private static final List<String> REQUEST_LINE = List.of("name", "category", "unit", "quantity", "code", "partNumber", "brand");
    private NativeAssistantAgentSupplyTools83() {}
    static boolean supported(String tool) { return TOOLS.contains(tool); }
    private static JSONObject o(Object... value) { return NativeSupply.obj(value); }
    private static void p(JSONObject item, String key, Object value) { NativeJson.put(item, key, value); }
    /**
     * Every validation failure in this class surfaces as an IllegalStateException carrying the
     * user-facing message.
     */
    private static void need(boolean ok, String message) { if (!ok) throw new IllegalStateException(message); }
    private static String key(String name, int index) { return name + (index == 1 ? "" : index); }
    /**
     * Derives a name-based UUID from the operation id and a local name, so re-projecting the same
     * operation gives new lines the same ids. commit depends on this because it compares a freshly
     * projected body with the reviewed one.
     */
    private static String uuid(String operationId, String name) {
        return UUID.nameUUIDFromBytes(("example-supply83:" + operationId + ":" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }
    /**
     * Treats a missing key, a JSON null and a whitespace-only string as empty. A number or boolean
     * counts as present because its string form is not blank.
     */
    private static boolean empty(JSONObject source, String key) {
        return !source.has(key) || source.isNull(key) || source.optString(key).isBlank();
    }
    /**
     * FROM_REQUEST maps to transfer here even though its source is a request, so code that needs
     * the source kind tests for FROM_REQUEST separately.
     */
    private static String kind(String tool) {
        return EDIT_REQUEST.equals(tool) ? "request" : CANCEL_REVIEW.equals(tool) ? "reconciliation" : "transfer";
    }
    private static String sourceKey(String tool) {
        return EDIT_REQUEST.equals(tool) || FROM_REQUEST.equals(tool) ? "requestId"
            : CANCEL_REVIEW.equals(tool) ? "reconciliationId" : "transferId";
    }
    private static String route(String tool) {
        return EDIT_REQUEST.equals(tool) ? "supply:requests" : CANCEL_REVIEW.equals(tool) ? "supply:reviews" : "supply:transfers";
    }
    /**
     * Shared gate for prepare, project and receipt. Request edits accept the warehouse, pic,
     * admin, leadership and procurement job desks. All other tools must run at the central
     * warehouse site with one of the first four. Cancelling a stock decision also checks the
     * registered authorization job desk and the manager flag rather than the selected job desk.
     */
    private static void access(NativeFeatureHost host, String tool) {
        need(supported(tool), "Tindakan persediaan belum dikenal.");
        NativeAssistantAgentTools.requireRoute(host, route(tool), true);
        boolean warehouse = "GUDANG KANTOR (KARANGAN)".equals(host.site());
        boolean warehouseUser = Set.of("warehouse", "pic", "admin", "leadership").contains(host.jobDesk());
        if (EDIT_REQUEST.equals(tool)) {
            // Requests are edited from the requesting site, never from the central warehouse
            need(!warehouse && (warehouseUser || "procurement".equals(host.jobDesk())),
                "Ubah permintaan dari lokasi pemohon dengan tugas Gudang, Pengadaan, PIC atau Admin. Pilihan tugas tidak menambah hak pengelola.");
        } else {
            need(warehouse && warehouseUser,
                "Tindakan DO dan keputusan stok ini dilakukan pada Gudang Kantor (Karangan), dengan tugas Gudang atau pengawas. Pilih ruang kerja yang sesuai terlebih dahulu.");
        }
        if (CANCEL_REVIEW.equals(tool)) {
            need(NativeSupply.canReconcile(host.authorizationJobDesk(), host.manager()),
                "Akun terdaftar " + NativeJobDesk.displayLabel(host.authorizationJobDesk())
                    + " belum berhak membatalkan keputusan stok. Minta PIC, Admin atau pengelola yang memiliki izin pemeriksaan.");
        }
    }
    /**
     * Builds the whitelist of argument names for a tool. Both cancel tools accept only the source
     * id, reason and confirmation, and the stock-decision cancel also takes a date. The three edit
     * or create tools add header fields and up to five suffixed line fields, and only FROM_REQUEST
     * allows requestItemId per line.
     */
    private static Set<String> keys(String tool) {
        HashSet<String> out = new HashSet<>(Set.of(sourceKey(tool), "reason", "confirmed"));
        if (CANCEL_REVIEW.equals(tool)) out.add("date");
        if (Set.of(EDIT_DO, EDIT_REQUEST, FROM_REQUEST).contains(tool)) {
            out.addAll(Set.of("date", "reference", "notes", "photos", "itemCount", "changeField", "itemId"));
            if (EDIT_REQUEST.equals(tool)) {
                out.add("purpose");
                for (int i = 1; i <= 5; i++) for (String name : REQUEST_LINE) out.add(key(name, i));
            } else {
                out.addAll(Set.of("driver", "vehicle", "contact"));
                for (int i = 1; i <= 5; i++) {
                    out.add(key("sourceStockId", i)); out.add(key("quantity", i));
                    if (FROM_REQUEST.equals(tool)) out.add(key("requestItemId", i));
                }
            }
        }
        return out;
    }
    /**
     * Sanitises raw arguments into strings, except photos, which stay an array. Any of these
     * throws: input over 28,000 UTF-8 bytes, an unknown name, a nested value, a boolean on any key
     * but confirmed, or cleaned text over 2,000 characters or containing control characters other
     * than newline and tab. prepare stores and compares the result, so later steps see exactly
     * these values.
     */
    private static JSONObject args(String tool, JSONObject raw) {
        need(raw != null && raw.toString().getBytes(StandardCharsets.UTF_8).length <= 28_000,
            "Isian terlalu besar. Bagi perubahan menjadi beberapa percakapan.");
        JSONObject out = new JSONObject(); Set<String> allowed = keys(tool); Iterator<String> names = raw.keys();
        while (names.hasNext()) {
            String name = names.next(); need(allowed.contains(name), "Kolom ini tidak tersedia untuk tindakan persediaan. Koordinat dan identitas sumber tidak dapat dibuat lewat chat.");
            Object value = raw.opt(name); Object saved;
            // Photos must be a JSON array of at most two entries. Each entry is checked later, in
            // photos, against the site and the stored evidence.
            if ("photos".equals(name)) { need(value instanceof JSONArray && ((JSONArray) value).length() <= 2, "Maksimal dua foto asli."); saved = NativeSupply.array((JSONArray) value); }
            else { need(value instanceof String || value instanceof Number || ("confirmed".equals(name) && value instanceof Boolean), "Gunakan teks, angka atau pilihan yang sebenarnya."); String text = NativeRules.clean(String.valueOf(value)); need(text.length() <= 2_000 && !text.matches("(?s).*[\\p{Cntrl}&&[^\\n\\t]].*"), "Isian terlalu panjang atau tidak sah."); saved = text; }
            p(out, name, saved);
        }
        // A boolean true becomes the string "true" through String.valueOf, so only "", "true" and
        // "false" pass here. missing later requires exactly "true" for the check field.
        if (out.has("confirmed")) need(Set.of("", "true", "false").contains(out.optString("confirmed")), "Jawab konfirmasi dengan ya atau tidak.");
        // The date is compared with NativeRules.today() as a string, so a later date in the same
        // format is refused. Any date with year 0000 is refused too.
        if (!empty(out, "date")) need(NativeRules.validDate(out.optString("date")) && !out.optString("date").startsWith("0000-") && out.optString("date").compareTo(NativeRules.today()) <= 0, "Isi tanggal yang sah dan tidak mendatang.");
        if (!empty(out, "itemCount")) need(out.optString("itemCount").matches("[1-5]"), "Percakapan perubahan memuat satu sampai lima barang sekaligus. Barang lain pada dokumen lama tetap dipertahankan.");
        // Each supplied quantity is validated and rewritten in canonical form: "2.50" is stored as
        // "2.5" and "10.0" as "10". This keeps the stored arguments identical for equivalent
        // inputs when prepare compares them on a repeat.
        for (int i = 1; i <= 5; i++) if (!empty(out, key("quantity", i))) {
            BigDecimal amount = quantity(out.optString(key("quantity", i))); p(out, key("quantity", i), amount.stripTrailingZeros().toPlainString());
        }
        return out;
    }
    /**
     * The first pattern rejects a number that could be a thousands separator: a nonzero lead
     * digit, more digits, a dot or comma, then exactly three digits. So "1.250" and "3,000" throw,
     * while "0.125" and "1.25" pass. The second pattern allows at most twelve integer digits
     * without a leading zero and six decimals. The amount must then be positive, so "0" fails.
     */
    private static BigDecimal quantity(String text) {
        need(!text.matches("[1-9][0-9]*[.,][0-9]{3}"), "Jumlah ini bisa berarti ribuan atau desimal. Tulis tanpa pemisah ribuan, misalnya 1250.");
        need(text.matches("(?:0|[1-9][0-9]{0,11})(?:[.,][0-9]{1,6})?"), "Isi jumlah tanpa pemisah ribuan.");
        BigDecimal amount = NativeRules.quantity(text); need(amount.signum() > 0, "Jumlah harus lebih dari nol."); return amount;
    }
    /**
     * Takes photos from the arguments when given, else from the body, else none. Each photo must
     * be an object for the current site, pass NativeEvidence.valid and carry an id not already
     * seen in the list, so a repeated id throws.
     */
    private static JSONArray photos(NativeFeatureHost host, JSONObject args, JSONObject body) {
        JSONArray original = args.has("photos") ? args.optJSONArray("photos") : body == null ? new JSONArray() : NativeSupply.array(body.optJSONArray("photos"));
        if (original == null) original = new JSONArray(); HashSet<String> ids = new HashSet<>();
        for (int i = 0; i < original.length(); i++) {
            JSONObject photo = original.optJSONObject(i);
            need(photo != null && host.site().equals(photo.optString("site")) && NativeEvidence.valid(host.store().context(), photo) && ids.add(photo.optString("id")),
                "Foto asli tidak tersedia, berubah atau dipilih dua kali. Tambahkan dari kamera atau galeri perangkat.");
        }
        return NativeSupply.array(original);
    }
    /**
     * The field value comes from the arguments first, then from the fallback body, then the empty
     * string. Callers pass a per-line draft or countBody as that fallback, so existing values show
     * until an argument overrides them.
     */
    private static JSONObject input(JSONObject args, JSONObject body, String key, String label, String type, boolean required) {
        return o("key", key, "label", label, "type", type, "required", required, "value", args.has(key) ? args.opt(key) : body != null && body.has(key) ? body.opt(key) : "");
    }
    private static void input(JSONArray fields, JSONObject args, JSONObject body, String key, String label, String type, boolean required) { fields.put(input(args, body, key, label, type, required)); }
    private static void choice(JSONArray fields, JSONObject args, JSONObject body, String key, String label, boolean required, JSONArray choices) {
        JSONObject field = input(args, body, key, label, "choice", required); p(field, "choices", choices); fields.put(field);
    }
    /**
     * Each option uses the same text as id and label, so the stored answer is the displayed value
     * itself.
     */
    private static JSONArray options(List<String> values) {
        JSONArray out = new JSONArray();
        for (String value : values) out.put(o("id", value, "label", value));
        return out;
    }
    /**
     * Lists the keys of required fields still unanswered: an empty value, or a check field whose
     * value is anything but "true". Because && binds tighter than ||, non-required fields are
     * never listed.
     */
    private static JSONArray missing(JSONArray fields) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.optJSONObject(i);
            if (field.optBoolean("required") && (empty(field, "value") || "check".equals(field.optString("type")) && !"true".equals(field.optString("value")))) out.put(field.optString("key"));
        }
        return out;
    }
    /**
     * Linear search for the first object whose given property equals value. A null array and no
     * match both yield null.
     */
    private static JSONObject find(JSONArray values, String id, String value) {
        for (int i = 0; values != null && i < values.length(); i++) {
            JSONObject item = values.optJSONObject(i);
            if (item != null && value.equals(item.optString(id))) return item;
        }
        return null;
    }
    /**
     * Rejects a null or oversized listing instead of trimming it, so a list over 2,000 rows stops
     * the whole projection.
     */
    private static JSONArray bounded(JSONArray values) {
        need(values != null && values.length() <= MAX_ROWS, "Daftar terlalu besar. Persempit pilihan melalui halaman pekerjaan.");
        return values;
    }
    /**
     * Serializes a ledger for the envelope, turning an absent opening balance, computed balance or
     * book reference into JSON null. These values feed the envelope fingerprint, so a changed
     * balance changes sourceHash.
     */
    private static JSONObject ledger(NativeStock.Ledger balance) {
        return o("opening", balance.opening == null ? JSONObject.NULL : balance.opening.toPlainString(),
            "balance", balance.balance() == null ? JSONObject.NULL : balance.balance().toPlainString(),
            "incoming", balance.incoming.toPlainString(), "issued", balance.issued.toPlainString(),
            "adjustment", balance.adjustment.toPlainString(), "issue", balance.issue,
            "entries", balance.entries, "stockBook", balance.stockBook == null ? JSONObject.NULL : balance.stockBook,
            "acceptedBook", balance.acceptedBook == null ? JSONObject.NULL : balance.acceptedBook);
    }
    /**
     * Strips identity, revision and transport keys so exact can compare a stored record with the
     * reviewed body by content alone. The marker is kept, so a content match also needs the same
     * operation marker.
     */
    private static JSONObject normalized(JSONObject source) {
        JSONObject out = NativeJson.copy(source); for (String remove : List.of("id", "kind", "at", "revision", "serverReceipt", "origin", "_expected", "_countExpected")) out.remove(remove); return out;
    }
    /**
     * Also drops the marker and the change reason, so it tells whether an edit changed real
     * document content.
     */
    private static JSONObject comparable(JSONObject source) { JSONObject out = normalized(source); out.remove(MARKER); out.remove("assistantChangeReason"); return out; }
    /**
     * Fingerprints the captured scope, tying a saved record both to the operation id and to the
     * workspace scope it was prepared in.
     */
    private static JSONObject marker(JSONObject scope, String tool, String operationId) {
        return o("tool", tool, "operationId", operationId, "scopeHash", NativeJson.fingerprint(scope));
    }
    /**
     * Lists up to 200 candidate source documents. FROM_REQUEST offers requests with status
     * requested and no existing DO. Other tools offer rows of the current site in an editable
     * status: draft requests, recorded stock decisions, or draft and prepared DOs.
     */
    private static JSONArray sourceOptions(NativeFeatureHost host, String tool, NativeSupply supply) {
        JSONArray rows = bounded(supply.list(FROM_REQUEST.equals(tool) ? "request" : kind(tool), host.site())); JSONArray out = new JSONArray();
        for (int i = 0; i < rows.length() && out.length() < MAX_CHOICES; i++) {
            JSONObject row = rows.optJSONObject(i);
            // A request that already has a DO is keyed as "request-do:<request id>"
            boolean allowed = FROM_REQUEST.equals(tool)
                ? row.optString("status").equals("requested") && supply.get("request-do:" + row.optString("id")) == null
                : row.optString("site").equals(host.site()) && (EDIT_REQUEST.equals(tool)
                ? row.optString("status").equals("draft") : CANCEL_REVIEW.equals(tool) ? row.optString("status").equals("recorded")
                : Set.of("draft", "prepared").contains(row.optString("status")));
            if (allowed) out.put(o("id", row.optString("id"), "label", row.optString("reference", "Tanpa nomor") + " · " + row.optString("site") + " · " + row.optString("date") + " · versi " + row.optInt("revision")));
        }
        return out;
    }
    /**
     * Resolves and validates the chosen source, or returns null when none was given so project can
     * still show the choice list. The status rules of sourceOptions are checked again here, so a
     * typed id must meet them too. FROM_REQUEST also requires a request from another site that
     * targets the central warehouse. A document flagged _conflict is refused.
     */
    private static JSONObject selected(NativeFeatureHost host, String tool, JSONObject args, NativeSupply supply) {
        if (empty(args, sourceKey(tool))) return null;
        JSONObject source = supply.get(args.optString(sourceKey(tool)));
        need(source != null, "Dokumen sumber tidak ditemukan. Pilih catatan yang tersedia; AI tidak membuat pengganti.");
        need(source.optString("kind").equals(FROM_REQUEST.equals(tool) ? "request" : kind(tool)), "Jenis dokumen sumber tidak sesuai.");
        if (FROM_REQUEST.equals(tool)) {
            need(source.optString("status").equals("requested") && !source.optString("site").equals("GUDANG KANTOR (KARANGAN)")
                && source.optString("targetSite").equals("GUDANG KANTOR (KARANGAN)"), "Pilih permintaan lokasi yang sudah siap dan memang ditujukan ke Gudang Karangan.");
            need(supply.get("request-do:" + source.optString("id")) == null, "Permintaan ini sudah mempunyai DO. Buka DO yang ada agar tidak membuat ulang.");
        } else {
            need(source.optString("site").equals(host.site()), "Dokumen ini milik lokasi lain. Pilih ruang kerja sesuai sumber.");
            need(EDIT_REQUEST.equals(tool) ? source.optString("status").equals("draft")
                : CANCEL_REVIEW.equals(tool) ? source.optString("status").equals("recorded")
                : Set.of("draft", "prepared").contains(source.optString("status")),
                EDIT_REQUEST.equals(tool) ? "Permintaan yang sudah diajukan dipertahankan. Buat permintaan baru jika kebutuhan berubah."
                : CANCEL_REVIEW.equals(tool) ? "Hanya keputusan stok yang masih aktif dapat dibatalkan."
                : "DO yang sudah diserahkan tidak diedit atau dibatalkan. Retur barang terkirim belum tersedia.");
        }
        need(!source.optBoolean("_conflict"), "Dokumen sumber masih berkonflik. Selesaikan perbedaan datanya dahulu.");
        return source;
    }
    /**
     * Adds the header fields and copies any supplied header arguments into the body. Requests and
     * new DOs get an editable date. An edited DO shows its date read-only, and a date argument
     * differing from the source date throws. Request edits ask for purpose instead of driver,
     * vehicle and contact.
     */
    private static void header(NativeFeatureHost host, String tool, JSONObject args, JSONObject source, JSONObject body, JSONArray fields) {
        boolean request = EDIT_REQUEST.equals(tool), create = FROM_REQUEST.equals(tool);
        if (request || create) input(fields, args, body, "date", request ? "Tanggal permintaan" : "Tanggal DO", "date", true);
        else fields.put(o("key", "sourceDate", "label", "Tanggal mengikuti DO sumber", "readonly", true, "type", "text", "value", body.optString("date")));
        input(fields, args, body, "reference", "Nomor atau dasar dokumen", "text", true);
        if (request) input(fields, args, body, "purpose", "Kebutuhan barang", "multiline", true);
        else for (String name : List.of("driver", "vehicle", "contact")) input(fields, args, body, name, name.equals("driver") ? "Nama pembawa (bila ada)" : name.equals("vehicle") ? "Kendaraan (bila ada)" : "Kontak pembawa (bila ada)", "text", false);
        input(fields, args, body, "notes", "Keterangan tambahan", "multiline", false);
        for (String name : request ? List.of("date", "reference", "purpose", "notes") : create ? List.of("date", "reference", "driver", "vehicle", "contact", "notes") : List.of("reference", "driver", "vehicle", "contact", "notes")) if (args.has(name)) p(body, name, args.opt(name));
        if (!request && !create && args.has("date")) need(args.optString("date").equals(source.optString("date")), "Tanggal DO lama dipertahankan. Koreksi tanggal memerlukan dokumen baru.");
    }
    /**
     * Builds stock choices for a DO at the current site. Only saved stock records of this site
     * that have no conflict and are not hidden by spare-part deletion count. Each gets a ledger as
     * of the draft date, or today when the draft has no date. All of them go into the envelope
     * with their ledgers, but only the first 200 become choices.
     */
    private static JSONArray stockOptions(NativeFeatureHost host, JSONObject draft, JSONObject envelope, JSONArray issues) {
        JSONArray rows = bounded(NativeWork.stockChoices(host.store(), host.site(), draft)); JSONArray out = new JSONArray(), stocks = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject stock = rows.optJSONObject(i);
            if (stock.optString("kind").equals("stock") && stock.optString("status").equals("saved") && host.site().equals(stock.optString("site"))
                && !stock.optBoolean("_conflict") && !stock.optJSONObject("body").optBoolean("_conflict")
                && !NativeSparepartDeletion.hidden(host.store(), host.site(), stock.optString("id"))) {
                NativeStore store = host.store(); String balanceDate = empty(draft, "date") ? NativeRules.today() : draft.optString("date");
                NativeStock.Ledger balance = NativeStock.ledger(store, stock, balanceDate);
                stocks.put(o("stock", stock, "ledger", ledger(balance)));
                if (out.length() < MAX_CHOICES) out.put(o("id", stock.optString("id"), "label", stock.optJSONObject("body").optString("name") + " · " + (balance.balance() == null ? "saldo belum diketahui" : balance.balance().toPlainString() + " " + stock.optJSONObject("body").optString("unit"))));
            }
        }
        p(envelope, "stocks", stocks); if (rows.length() > MAX_CHOICES) issues.put("Daftar menampilkan maksimal 200 barang. Gunakan pencarian barang bila belum terlihat.");
        return out;
    }
    /**
     * Rebuilds the line items of an edited request or DO and adds their form fields. A source must
     * hold one to thirty lines. With at most five lines, itemCount can resize the list. The
     * returned countBody holds the effective item count shown in the itemCount field.
     */
    private static JSONObject applyEditLines(NativeFeatureHost host, String tool, JSONObject args, JSONObject source, JSONObject body, JSONArray fields, JSONObject envelope, JSONArray issues, String operationId) {
        boolean request = EDIT_REQUEST.equals(tool); JSONArray sourceItems = source.optJSONArray("items");
        need(sourceItems != null && sourceItems.length() > 0 && sourceItems.length() <= 30, "Dokumen sumber tidak berisi daftar barang yang dapat diperiksa.");
        // Documents with more than five lines are edited one selected line at a time
        boolean partial = sourceItems.length() > 5;
        // DO edits need stock choices, which also put the ledgers into the envelope. Request edits
        // skip them.
        JSONArray lines = NativeSupply.array(sourceItems); JSONArray stockChoices = request ? null : stockOptions(host, body, envelope, issues);
        JSONObject countBody = new JSONObject(); int count = sourceItems.length(), target = 0;
        // In partial mode itemCount is refused. itemId becomes required once any line field is
        // given or the draft still equals the source. An unknown itemId throws, and no itemId
        // gives zero line fields. A match sets target to that line's position, so exactly one line
        // is edited.
        if (partial) {
            need(empty(args, "itemCount"), "Jumlah baris dokumen lama dipertahankan; ubah satu barang yang dipilih agar baris lain tidak hilang.");
            JSONArray itemChoices = new JSONArray();
            for (int i = 0; i < count; i++) { JSONObject line = sourceItems.optJSONObject(i); itemChoices.put(o("id", line.optString("id"), "label", "Barang " + (i + 1) + " · " + (request ? line.optString("name") : line.optString("sourceStockId")))); }
            boolean unchanged = NativeJson.canonical(comparable(source)).equals(NativeJson.canonical(comparable(body)));
            // Only bare names are checked, because in partial mode the single edited line uses
            // index 1, whose keys have no suffix.
            boolean explicit = false; for (String name : request ? REQUEST_LINE : List.of("sourceStockId", "quantity")) explicit |= args.has(name);
            choice(fields, args, null, "itemId", "Barang yang ingin diubah (dokumen lama)", explicit || unchanged, itemChoices);
            JSONObject selected = find(sourceItems, "id", args.optString("itemId"));
            if (selected == null) { need(empty(args, "itemId"), "Barang pilihan tidak ada pada dokumen sumber."); count = 0; }
            else { for (int i = 0; i < count; i++) if (sourceItems.optJSONObject(i).optString("id").equals(selected.optString("id"))) target = i; count = 1; }
        } else {
            // Example: a three-line source with itemCount "2" drops the third line and builds
            // fields for two lines. With itemCount "4" all three lines stay, and the loop appends
            // a fourth line whose id comes from the operation id and "line4".
            int itemCount = empty(args, "itemCount") ? count : Integer.parseInt(args.optString("itemCount")); p(countBody, "itemCount", String.valueOf(itemCount)); input(fields, args, countBody, "itemCount", "Jumlah jenis barang", "integer", false);
            while (lines.length() > itemCount) lines.remove(lines.length() - 1);
            count = itemCount;
        }
        // For each edited line, draft holds the line's current values under the field keys, so
        // fields show existing values unless arguments override them. Supplied arguments are then
        // written onto the copied line. In partial mode the keys use index 1 while the label shows
        // the real line number.
        for (int i = 1; i <= count; i++) {
            int index = partial ? target : i - 1; JSONObject old = index < sourceItems.length() ? sourceItems.optJSONObject(index) : null;
            JSONObject line = old == null ? o("id", uuid(operationId, "line" + i)) : NativeJson.copy(old);
            JSONObject draft = new JSONObject(); for (String name : request ? REQUEST_LINE : List.of("sourceStockId", "quantity")) p(draft, key(name, i), line.optString(name));
            String label = "Barang " + (index + 1) + " · ";
            if (request) for (String name : REQUEST_LINE) {
                String fieldKey = key(name, i), type = name.equals("quantity") ? "number" : Set.of("category", "unit").contains(name) ? "choice" : "text", prompt = label + (name.equals("category") ? "kategori" : name.equals("unit") ? "satuan" : name.equals("name") ? "nama" : name.equals("quantity") ? "jumlah" : name);
                boolean required = Set.of("name", "category", "unit", "quantity").contains(name);
                if (name.equals("category")) choice(fields, args, draft, fieldKey, prompt, required, options(NativeInventory.CATEGORIES));
                else if (name.equals("unit")) choice(fields, args, draft, fieldKey, prompt, required, options(NativeInventory.UNITS));
                else input(fields, args, draft, fieldKey, prompt, type, required);
                if (args.has(fieldKey)) p(line, name, args.opt(fieldKey));
            } else {
                choice(fields, args, draft, key("sourceStockId", i), label + "persediaan gudang", true, stockChoices); input(fields, args, draft, key("quantity", i), label + "jumlah dikirim", "number", true);
                for (String name : List.of("sourceStockId", "quantity")) if (args.has(key(name, i))) p(line, name, args.opt(key(name, i)));
            }
            // JSONArray.put at an index replaces the line there, and its checked exception is
            // rethrown unchecked. An index past the end appends a new line.
            if (index < lines.length()) try { lines.put(index, line); } catch (Exception e) { throw new IllegalStateException(e); } else lines.put(line);
        }
        p(body, "items", lines);
        // For DOs, every line naming a stock must match a stock choice computed for the updated
        // body. NativeWork.selectStock is then applied to the body for that stock.
        if (!request) { JSONArray stocks = bounded(NativeWork.stockChoices(host.store(), host.site(), body)); for (int i = 0; i < lines.length(); i++) { JSONObject line = lines.optJSONObject(i); if (!line.optString("sourceStockId").isBlank()) { JSONObject stock = find(stocks, "id", line.optString("sourceStockId")); need(stock != null, "Persediaan pilihan tidak tersedia. Pilih barang asli yang sudah terdaftar."); NativeWork.selectStock(host.store(), host.site(), body, stock); } } }
        return countBody;
    }
    /**
     * Builds the full projection for one tool from the sanitised arguments: form fields, the
     * missing and blocking lists, warnings, the preview body, the summary and the metadata that
     * commit compares. prepare calls it once and commit calls it twice. commit requires the
     * results to agree through same, so any change to the inputs after prepare stops the write.
     */
    private static JSONObject project(NativeFeatureHost host, String tool, JSONObject args, JSONObject scope, String operationId) throws Exception {
        access(host, tool); NativeSupply supply = new NativeSupply(host.store()); JSONArray fields = new JSONArray(), blocking = new JSONArray(), warnings = new JSONArray();
        // The envelope gathers what the decision depends on: the site row, the source, any working
        // draft, stock ledgers, affected books and the request. Its fingerprint becomes
        // sourceHash.
        JSONObject source = selected(host, tool, args, supply), envelope = o("site", NativeSites.row(host.store(), host.site()), "source", source == null ? JSONObject.NULL : source);
        String field = sourceKey(tool), label = EDIT_REQUEST.equals(tool) ? "Permintaan draf yang diubah" : FROM_REQUEST.equals(tool) ? "Permintaan siap yang menjadi dasar DO" : CANCEL_REVIEW.equals(tool) ? "Keputusan stok yang dibatalkan" : "DO yang dipilih";
        choice(fields, args, null, field, label, true, sourceOptions(host, tool, supply));
        // recordId is the id the result will be stored under. proof and exact use it to find the
        // saved or created record, and a blank id makes proof report nothing.
        String recordId = source == null ? "" : FROM_REQUEST.equals(tool) ? "request-do:" + source.optString("id") : source.optString("id");
        String title = CANCEL_DO.equals(tool) ? "Batalkan DO" : CANCEL_REVIEW.equals(tool) ? "Batalkan keputusan stok" : EDIT_REQUEST.equals(tool) ? "Ubah permintaan barang" : FROM_REQUEST.equals(tool) ? "Buat DO dari permintaan" : "Ubah DO";
        JSONObject saved = null; JSONArray mappings = new JSONArray();
        if (source != null) {
            String prefix = EDIT_REQUEST.equals(tool) ? "supply:request-edit:" : FROM_REQUEST.equals(tool) ? "supply:request-do:" : CANCEL_REVIEW.equals(tool) ? "supply:review-edit:" : "supply:transfer-edit:";
            // A stock-decision cancel looks up working drafts by the source's stocktakeId, while
            // the other tools use the source id. Any working draft throws, so unsaved manual
            // changes must be finished or discarded first.
            JSONObject working = supply.working(host.site(), prefix + source.optString(CANCEL_REVIEW.equals(tool) ? "stocktakeId" : "id"));
            p(envelope, "working", working == null ? JSONObject.NULL : working);
            need(working == null, "Dokumen ini mempunyai perubahan sementara. Lanjutkan atau buang perubahan sementara itu sebelum mengubah sumber melalui AI.");
            // Cancelling keeps a full copy of the source with status cancelled and the operation
            // marker. No store preview runs for either cancel tool, so this copy is the body that
            // exact later compares.
            if (CANCEL_DO.equals(tool) || CANCEL_REVIEW.equals(tool)) {
                saved = NativeJson.copy(source); p(saved, "status", "cancelled"); p(saved, MARKER, marker(scope, tool, operationId));
                if (CANCEL_REVIEW.equals(tool)) {
                    // The effective date may equal the decision date but not precede it, compared
                    // as strings. Each decision item is matched by itemId to the source snapshot.
                    // The stock's ledger as of that date, or today before a date is given, is then
                    // added to the envelope.
                    input(fields, args, null, "date", "Tanggal mulai pembatalan keputusan", "date", true); if (!empty(args, "date")) need(args.optString("date").compareTo(source.optString("date")) >= 0, "Pembatalan tidak boleh mendahului keputusan stok.");
                    p(saved, "effectiveDate", args.optString("date")); p(saved, "cancellationReason", args.optString("reason"));
                    JSONArray affected = new JSONArray(), items = source.optJSONArray("items"), sourceItems = source.optJSONObject("sourceSnapshot") == null ? null : source.optJSONObject("sourceSnapshot").optJSONArray("items");
                    for (int i = 0; items != null && i < items.length(); i++) { JSONObject item = items.optJSONObject(i), old = find(sourceItems, "id", item.optString("itemId")); if (old != null) { JSONObject stock = supply.stockFor(old.optString("stockId"), host.site(), source); affected.put(o("stock", stock, "ledger", ledger(NativeStock.ledger(host.store(), stock, empty(args, "date") ? NativeRules.today() : args.optString("date"))))); } }
                    p(envelope, "affectedBooks", affected);
                }
                // Attribution uses the verified profile stored on the device. The job desk is then
                // restored from the source, or removed if the source had none, so the saved record
                // keeps the source's job desk.
                NativeSupply.attribute(saved, kind(tool), NativeAccountPolicy.inspect(NativeAccountSecure.read(NativeAccountStorage.base(host.store().context()), "verified-profile").optJSONObject("account"), NativeAccountSecure.read(NativeAccountStorage.base(host.store().context()), "verified-profile").optJSONObject("actor"), NativeAccountSecure.read(NativeAccountStorage.base(host.store().context()), "verified-profile").optJSONObject("envelope")));
                if (source.has("jobDesk")) p(saved, "jobDesk", source.opt("jobDesk")); else saved.remove("jobDesk");
            } else if (FROM_REQUEST.equals(tool)) {
                // The new DO starts from the arguments, the current person and job desk, the
                // validated photos and the marker. Blank header arguments become empty strings.
                JSONObject draft = o("date", args.optString("date"), "reference", args.optString("reference"), "person", host.person(), "jobDesk", host.jobDesk(), "driver", args.optString("driver"), "vehicle", args.optString("vehicle"), "contact", args.optString("contact"), "notes", args.optString("notes"), "photos", photos(host, args, null), MARKER, marker(scope, tool, operationId));
                header(host, tool, args, source, draft, fields); JSONArray sourceItems = source.optJSONArray("items"); JSONArray requestChoices = new JSONArray();
                need(sourceItems != null && sourceItems.length() > 0 && sourceItems.length() <= 30, "Permintaan sumber belum berisi barang yang dapat diperiksa.");
                for (int i = 0; i < sourceItems.length(); i++) { JSONObject row = sourceItems.optJSONObject(i); requestChoices.put(o("id", row.optString("id"), "label", row.optString("name") + " · diminta " + row.optString("quantity") + " " + row.optString("unit"))); }
                // A DO from a request defaults to one line. Integer.parseInt cannot fail because
                // args already limited itemCount to 1 to 5, and countBody holds either that value
                // or "1".
                JSONObject countBody = o("itemCount", empty(args, "itemCount") ? "1" : args.optString("itemCount"));
                input(fields, args, countBody, "itemCount", "Jumlah jenis barang yang dibuatkan DO (1 sampai 5)", "integer", false);
                int total = Integer.parseInt(countBody.optString("itemCount")); JSONArray stockChoices = stockOptions(host, draft, envelope, warnings);
                HashSet<String> usedRequest = new HashSet<>(), usedStock = new HashSet<>();
                // Each line pairs one request item with one warehouse stock and a quantity. Stock
                // choices are narrowed to stocks whose identity matches the picked request item,
                // or left whole while none is picked. Picking the same request item or stock twice
                // throws. The quantity may not exceed the requested one, so 3 against a request of
                // 2.5 is refused.
                for (int i = 1; i <= total; i++) {
                    String requestKey = key("requestItemId", i), stockKey = key("sourceStockId", i), quantityKey = key("quantity", i), prefixLabel = "Barang " + i + " dari permintaan asli";
                    choice(fields, args, null, requestKey, prefixLabel, true, requestChoices); JSONObject pick = find(sourceItems, "id", args.optString(requestKey));
                    JSONArray compatible = new JSONArray();
                    for (int j = 0; j < stockChoices.length(); j++) { JSONObject option = stockChoices.optJSONObject(j); JSONObject stock = supply.stockFor(option.optString("id"), host.site(), draft); if (pick == null || NativeSupply.matches(pick, NativeSupply.identity(stock))) compatible.put(option); }
                    choice(fields, args, null, stockKey, "Persediaan gudang untuk barang " + i, true, compatible);
                    input(fields, args, null, quantityKey, "Jumlah barang " + i + " yang benar-benar dibuatkan DO", "number", true);
                    if (!empty(args, requestKey)) need(pick != null && usedRequest.add(args.optString(requestKey)), "Pilih setiap barang permintaan hanya satu kali.");
                    if (!empty(args, stockKey)) {
                        need(usedStock.add(args.optString(stockKey)), "Pilih persediaan gudang hanya satu kali.");
                        JSONObject chosen = supply.stockFor(args.optString(stockKey), host.site(), draft);
                        need(pick == null || NativeSupply.matches(pick, NativeSupply.identity(chosen)), "Identitas persediaan tidak sama dengan barang permintaan.");
                        NativeWork.selectStock(host.store(), host.site(), draft, chosen);
                    }
                    if (pick != null && !empty(args, quantityKey)) need(quantity(args.optString(quantityKey)).compareTo(quantity(pick.optString("quantity"))) <= 0, "Jumlah DO tidak boleh melebihi permintaan asli.");
                    // A mapping is added for every line, even while its answers are blank.
                    // Mappings go into the payload, are compared by same, and are passed to the
                    // preview and creation calls.
                    mappings.put(o("requestItemId", args.optString(requestKey), "sourceStockId", args.optString(stockKey), "quantity", args.optString(quantityKey)));
                }
                p(envelope, "request", source);
                saved = draft;
            } else {
                // An edit starts from a copy of the source; photos, header and lines are then
                // applied to that draft in place.
                JSONObject draft = NativeJson.copy(source); p(draft, "photos", photos(host, args, source)); header(host, tool, args, source, draft, fields); applyEditLines(host, tool, args, source, draft, fields, envelope, warnings, operationId);
                // Nothing changed yet: ask which part of the document should change
                if (NativeJson.canonical(comparable(source)).equals(NativeJson.canonical(comparable(draft)))) {
                    // When nothing differs yet, every editable field except the source, the item
                    // count and the item choice becomes an option for changeField.
                    JSONArray changes = new JSONArray();
                    for (int i = 0; i < fields.length(); i++) {
                        JSONObject candidate = fields.optJSONObject(i);
                        if (!candidate.optBoolean("readonly") && !Set.of(sourceKey(tool), "itemCount", "itemId").contains(candidate.optString("key"))) changes.put(o("id", candidate.optString("key"), "label", candidate.optString("label")));
                    }
                    choice(fields, args, null, "changeField", "Bagian yang ingin diubah", true, changes);
                    // A chosen changeField must name a field that exists. If an argument for it
                    // was supplied, the value still equals the source, so a blocking message is
                    // added. Otherwise the field is made required and blanked, so missing reports
                    // it.
                    if (!empty(args, "changeField")) { JSONObject match = null; for (int i = 0; i < fields.length(); i++) if (fields.optJSONObject(i).optString("key").equals(args.optString("changeField"))) match = fields.optJSONObject(i); need(match != null, "Pilih bagian yang memang ada pada dokumen ini."); if (args.has(args.optString("changeField"))) blocking.put("Nilai baru masih sama dengan sumber. Isi nilai yang berbeda sesuai keadaan sebenarnya."); else { p(match, "required", true); p(match, "value", ""); } }
                }
                // Only request edits carry the change reason in the body, and comparable ignores
                // it when deciding whether content changed.
                p(draft, MARKER, marker(scope, tool, operationId)); if (EDIT_REQUEST.equals(tool)) p(draft, "assistantChangeReason", args.optString("reason"));
                saved = draft;
            }
        }
        // Every tool ends with a required reason and a confirmation check, so canCommit stays
        // false until the user confirms with "true".
        input(fields, args, null, "reason", Set.of(CANCEL_DO, CANCEL_REVIEW).contains(tool) ? "Alasan pembatalan" : "Alasan perubahan atau pemenuhan permintaan", "multiline", true);
        input(fields, args, null, "confirmed", Set.of(CANCEL_DO, CANCEL_REVIEW).contains(tool) ? "Saya sudah memeriksa dampak pembatalan ini" : "Saya sudah memeriksa isi dan sumber dokumen", "check", true);
        // Without a successful preview the unpreviewed draft is reported as the body
        JSONArray missingKeys = missing(fields); JSONObject body = saved;
        // The store preview runs only when no answer is missing and nothing blocks, and only for
        // the three editing tools. A preview exception becomes a blocking message, which turns
        // canCommit false instead of failing the projection.
        if (saved != null && missingKeys.length() == 0 && blocking.length() == 0) try {
            if (EDIT_DO.equals(tool)) body = supply.previewTransfer(host.site(), source.optString("id"), source.optInt("revision"), saved);
            else if (EDIT_REQUEST.equals(tool)) body = supply.previewRequest(host.site(), source.optString("id"), source.optInt("revision"), saved, false);
            else if (FROM_REQUEST.equals(tool)) body = supply.previewTransferFromRequest(host.site(), source.optString("id"), source.optInt("revision"), saved, mappings);
        } catch (Exception error) { blocking.put(error.getMessage() == null ? "Dokumen belum dapat disimpan. Periksa isian dan sumber." : error.getMessage()); }
        // The summary lists the source, the new header and each line, with its book balance for
        // DOs, plus any cancellation effects. A quantity above the balance, or an unknown balance,
        // only adds a warning; the DO stays a draft.
        StringBuilder summary = new StringBuilder(title + " · " + NativeSites.label(host.store(), host.site()));
        if (source != null) {
            summary.append("\nSumber: ").append(source.optString("reference")).append(" · versi ").append(source.optInt("revision")).append("\nLokasi: ").append(source.optString("site")).append(" → ").append(source.optString("targetSite"));
            if (body != null && !Set.of(CANCEL_DO, CANCEL_REVIEW).contains(tool)) {
                summary.append("\nNomor/dasar: ").append(body.optString("reference")).append("\nTanggal: ").append(body.optString("date"));
                JSONArray lines = body.optJSONArray("items");
                for (int i = 0; lines != null && i < lines.length(); i++) {
                    JSONObject line = lines.optJSONObject(i); String name = line.optString("name"); if (name.isBlank()) name = supply.stockFor(line.optString("sourceStockId"), "GUDANG KANTOR (KARANGAN)", body).optJSONObject("body").optString("name");
                    summary.append("\n").append(i + 1).append(". ").append(name).append(" — ").append(line.optString("quantity")).append(line.optString("unit").isBlank() ? "" : " " + line.optString("unit"));
                    if (!EDIT_REQUEST.equals(tool)) { JSONObject stock = supply.stockFor(line.optString("sourceStockId"), "GUDANG KANTOR (KARANGAN)", body); NativeStock.Ledger balance = NativeStock.ledger(host.store(), stock, body.optString("date")); summary.append("; saldo buku ").append(balance.balance() == null ? "belum diketahui" : balance.balance().toPlainString() + " " + stock.optJSONObject("body").optString("unit")); if (balance.balance() == null) warnings.put("Saldo " + name + " belum diketahui. DO masih draf; penyerahan memerlukan buku stok yang sah."); else if (!line.optString("quantity").isBlank() && quantity(line.optString("quantity")).compareTo(balance.balance()) > 0) warnings.put("Jumlah " + name + " pada draf melebihi saldo buku. Penyerahan belum dapat dilakukan."); }
                }
                summary.append("\n").append(body.optString("purpose", body.optString("notes")));
            }
            if (CANCEL_DO.equals(tool)) summary.append("\nDO dibatalkan sebelum penyerahan. Tidak mencatat retur atau penerimaan barang.");
            if (CANCEL_REVIEW.equals(tool)) summary.append("\nKeputusan dibatalkan mulai ").append(args.optString("date")).append(". Buku stok dihitung ulang dari bukti dan riwayat yang masih berlaku; sumber hitung tidak dihapus.");
            summary.append("\nAlasan: ").append(args.optString("reason")).append("\nPencatat: ").append(host.person()).append("\nPerubahan lokal setelah Anda menyetujui. Belum berarti diterima server.");
        } else summary.append("\nPilih dokumen asli yang akan diproses.");
        // The summary is cut to 2,300 characters, and the cut can fall in the middle of a line.
        if (summary.length() > 2_300) summary.setLength(2_300);
        // canCommit needs a body, no missing answers and no blocking messages. expectedRevision is
        // the source revision for edits and cancels and 0 for a new DO, so exact expects a saved
        // revision of 1 there.
        return o("body", body == null ? JSONObject.NULL : body, "mappings", mappings, "source", source == null ? JSONObject.NULL : source,
            "fields", fields, "missing", missingKeys, "blocking", blocking, "warnings", warnings, "canCommit",
            body != null && missingKeys.length() == 0 && blocking.length() == 0, "title", title, "summary", summary.toString(),
            "sourceHash", NativeJson.fingerprint(envelope), "recordId", recordId,
            "expectedRevision", !FROM_REQUEST.equals(tool) && source != null ? source.optInt("revision") : 0,
            "recordKind", kind(tool));
    }
    /**
     * Reports whether the source, or any record in its history, carries this tool's marker with
     * the same operation id. The history is capped at 10,000 entries to bound the scan.
     */
    private static boolean committed(NativeSupply supply, JSONObject source, String tool, String operationId) {
        if (source == null) return false;
        JSONObject body = source.optJSONObject(MARKER); if (body != null && body.optString("tool").equals(tool) && body.optString("operationId").equals(operationId)) return true;
        JSONArray history = supply.history(source.optString("id")); need(history.length() <= MAX_ROWS * 5, "Riwayat sumber terlalu panjang. Periksa catatan asli sebelum melanjutkan.");
        for (int i = 0; i < history.length(); i++) { JSONObject candidate = history.optJSONObject(i).optJSONObject("record"); JSONObject mark = candidate == null ? null : candidate.optJSONObject(MARKER); if (mark != null && mark.optString("tool").equals(tool) && mark.optString("operationId").equals(operationId)) return true; }
        return false;
    }
    /**
     * Runs when an operation is prepared anew and refuses if the source already shows this
     * operation as applied. FROM_REQUEST is skipped because its source is the request, not the DO
     * it creates.
     */
    private static void noForgottenOperation(NativeFeatureHost host, String tool, JSONObject args, String operationId) {
        if (FROM_REQUEST.equals(tool) || empty(args, sourceKey(tool))) return;
        NativeSupply supply = new NativeSupply(host.store());
        need(!committed(supply, supply.get(args.optString(sourceKey(tool))), tool, operationId),
            "Langkah ini sudah tercatat pada riwayat, tetapi bukti percakapannya tidak tersedia. Buka catatan dan riwayat asli; jangan mengulangi perubahan atau membuat pengganti.");
    }
    /**
     * Entry point for a new or repeated preparation. A stored record with this operation id must
     * belong to the same tool. Once it is past the prepared state, the same arguments return the
     * stored review and different ones throw, so a started commit cannot be redirected. A record
     * still prepared is projected again and overwritten.
     */
    static JSONObject prepare(NativeFeatureHost host, String tool, JSONObject rawArgs, String operationId) throws Exception {
        need(supported(tool) && NativeAccountStorage.accountId(operationId), "Jenis tindakan atau nomor operasi belum sah.");
        access(host, tool); JSONObject args = args(tool, rawArgs), scope = NativeAssistantAgentTools.captureScope(host); String key = NativeAssistantAgentTools.namespace(FAMILY, scope, operationId);
        // Stored reviews and supply records are read and written under the site data lease, which
        // review and commit also take. The scope is checked again just before the write.
        synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) {
            NativeAssistantAgentTools.requireScope(host, scope); JSONObject old = NativeAccountSecure.read(host.store().context(), key);
            if (old != null) { JSONObject prepared = old.optJSONObject("prepared"); need(prepared != null && tool.equals(prepared.optString("tool")), "Nomor operasi sudah dipakai untuk tindakan lain."); if (!old.optString("state").equals("prepared")) { need(NativeJson.canonical(args).equals(NativeJson.canonical(prepared.optJSONObject("args"))), "Tindakan yang sudah dimulai memakai isian dan nomor operasi yang sama."); return NativeJson.copy(prepared); } }
            noForgottenOperation(host, tool, args, operationId);
            // Only body, source and mappings are kept as payload. The returned review carries just
            // their fingerprint, and receipt and materialize join them again at commit time.
            JSONObject projected = project(host, tool, args, scope, operationId), stored = o("body", projected.opt("body"), "source", projected.opt("source"), "mappings", projected.opt("mappings"));
            JSONObject review = o("schema", 1, "tool", tool, "operationId", operationId, "scope", scope, "args", args, "payloadHash", NativeJson.fingerprint(stored));
            for (String name : List.of("fields", "missing", "blocking", "warnings", "canCommit", "title", "summary", "sourceHash", "recordId", "expectedRevision", "recordKind")) p(review, name, projected.opt(name));
            // The review hash covers every review field set so far. receipt recomputes it, so an
            // edited review handed back is detected.
            p(review, "reviewHash", NativeAssistantAgentTools.reviewHash(review));
            // The review may not exceed 320 KiB and the payload 1 MiB; the whole stored record is
            // limited to 512,000 bytes below.
            need(review.toString().getBytes(StandardCharsets.UTF_8).length <= MAX_BYTES && stored.toString().getBytes(StandardCharsets.UTF_8).length <= 1_024 * 1_024, "Tinjauan terlalu besar. Bagi perubahan menjadi beberapa langkah.");
            NativeAssistantAgentTools.requireScope(host, scope); JSONObject record = o("state", "prepared", "prepared", review, "payload", stored);
            need(record.toString().getBytes(StandardCharsets.UTF_8).length <= 512_000, "Bukti tinjauan terlalu besar untuk disimpan aman. Bagi perubahan menjadi beberapa langkah.");
            NativeAccountSecure.write(host.store().context(), key, record); return NativeJson.copy(review);
        }
    }
    /**
     * Validates a review handed back by the caller: schema 1, a supported tool, a matching
     * recomputed hash, the same scope and current access. The stored record must hold an identical
     * review and a payload whose fingerprint equals payloadHash. It then returns that record.
     */
    private static JSONObject receipt(NativeFeatureHost host, JSONObject review) throws Exception {
        need(review != null && review.optInt("schema") == 1 && supported(review.optString("tool")) && review.optString("reviewHash").equals(NativeAssistantAgentTools.reviewHash(review)), "Rincian tinjauan berubah. Periksa ulang sebelum menyimpan."); NativeAssistantAgentTools.requireScope(host, review.optJSONObject("scope")); access(host, review.optString("tool"));
        JSONObject record = NativeAccountSecure.read(host.store().context(), NativeAssistantAgentTools.namespace(FAMILY, review.optJSONObject("scope"), review.optString("operationId")));
        need(record != null && NativeJson.canonical(review).equals(NativeJson.canonical(record.optJSONObject("prepared"))) && record.optJSONObject("payload") != null && review.optString("payloadHash").equals(NativeJson.fingerprint(record.optJSONObject("payload"))), "Salinan tinjauan tidak ditemukan atau berbeda."); return record;
    }
    /**
     * Rebuilds the full projection by putting the stored payload back onto a copy of the review.
     */
    private static JSONObject materialize(JSONObject review, JSONObject record) {
        JSONObject out = NativeJson.copy(review), payload = record.optJSONObject("payload");
        for (String name : List.of("body", "source", "mappings")) p(out, name, payload.opt(name));
        return out;
    }
    /**
     * Returns a reduced view of a verified review for display, leaving out the arguments, scope
     * and payload.
     */
    static JSONObject review(NativeFeatureHost host, JSONObject review) throws Exception {
        synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) { receipt(host, review); JSONObject out = o("schema", 1, "tool", review.optString("tool"), "operationId", review.optString("operationId"), "site", host.site(), "reviewHash", review.optString("reviewHash")); for (String name : List.of("fields", "missing", "blocking", "warnings", "canCommit", "title", "summary")) p(out, name, review.opt(name)); return out; }
    }
    /**
     * Decides whether the reviewed source appears in the record's history. A new DO, with expected
     * revision 0, always qualifies. Otherwise an entry needs the expected revision, the expected
     * reason and a record identical to the reviewed source. Request edits match a fixed history
     * reason; other tools match the user's reason.
     */
    private static boolean historicalSource(JSONArray history, JSONObject review) {
        if (review.optInt("expectedRevision") == 0) return true;
        String reason = review.optString("tool").equals(EDIT_REQUEST) ? "Draf permintaan disimpan" : review.optJSONObject("args").optString("reason");
        for (int i = 0; i < history.length(); i++) {
            JSONObject entry = history.optJSONObject(i), record = entry.optJSONObject("record");
            if (record != null && record.optInt("revision") == review.optInt("expectedRevision") && reason.equals(entry.optString("reason"))
                && NativeJson.canonical(record).equals(NativeJson.canonical(review.optJSONObject("source")))) return true;
        }
        return false;
    }
    /**
     * Looks for the saved result of this operation. It returns null when there is no record id,
     * the record is still prepared, or the current record is missing. When the reviewed source is
     * in the history, the current record or any history record that matches the body exactly is
     * returned. A committed record, or one holding a result, with no match throws instead of
     * allowing a second write.
     */
    private static JSONObject proof(NativeFeatureHost host, JSONObject review, JSONObject record) {
        if (review.optString("recordId").isBlank() || record.optString("state").equals("prepared")) return null;
        NativeSupply supply = new NativeSupply(host.store());
        JSONObject current = supply.get(review.optString("recordId"));
        if (current == null) return null;
        JSONArray history = supply.history(current.optString("id"));
        if (historicalSource(history, review)) {
            if (exact(current, review)) return current;
            for (int i = 0; i < history.length(); i++) { JSONObject candidate = history.optJSONObject(i).optJSONObject("record"); if (exact(candidate, review)) return candidate; }
        }
        if (record.optString("state").equals("committed") || record.optJSONObject("result") != null) throw new IllegalStateException("Hasil lama tidak lagi cocok dengan bukti dan alasan yang ditinjau. Periksa riwayat; jangan membuat pengganti otomatis.");
        return null;
    }
    /**
     * Two projections agree when the new one can commit and both share sourceHash, record id,
     * expected revision, body and mappings. Arguments and fields are not compared.
     */
    private static boolean same(JSONObject previous, JSONObject current) {
        return current.optBoolean("canCommit") && previous.optString("sourceHash").equals(current.optString("sourceHash"))
            && previous.optString("recordId").equals(current.optString("recordId")) && previous.optInt("expectedRevision") == current.optInt("expectedRevision")
            && NativeJson.canonical(previous.optJSONObject("body")).equals(NativeJson.canonical(current.optJSONObject("body")))
            && NativeJson.canonical(previous.optJSONArray("mappings")).equals(NativeJson.canonical(current.optJSONArray("mappings")));
    }
    /**
     * Commits a reviewed operation, returning an earlier result found by proof, flagged
     * idempotent. Otherwise the operation is projected again. An error or a difference raises
     * Changed while the record is still prepared, so the caller can review again; in later states
     * it raises a plain error.
     */
    static JSONObject commit(NativeFeatureHost host, JSONObject review, String reviewHash) throws Exception {
        need(review != null && review.optBoolean("canCommit") && review.optString("reviewHash").equals(reviewHash), "Lengkapi dan tinjau seluruh perubahan sebelum menyimpan.");
        synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) {
            JSONObject record = receipt(host, review), materialized = materialize(review, record), scope = materialized.optJSONObject("scope");
            String key = NativeAssistantAgentTools.namespace(FAMILY, scope, materialized.optString("operationId")), tool = materialized.optString("tool");
            JSONObject existing = proof(host, materialized, record), result;
            if (existing != null) { result = result(host, materialized, existing, true); p(record, "state", "committed"); p(record, "result", result); NativeAccountSecure.write(host.store().context(), key, record); return result; }
            need(!record.optString("state").equals("committed"), "Hasil tindakan tidak ditemukan. Periksa sumber dan riwayat; jangan membuat ulang.");
            JSONObject fresh;
            try {
                if (record.optString("state").equals("prepared")) noForgottenOperation(host, tool, materialized.optJSONObject("args"), materialized.optString("operationId"));
                fresh = project(host, tool, materialized.optJSONObject("args"), scope, materialized.optString("operationId"));
            } catch (Exception stale) {
                if (record.optString("state").equals("prepared")) throw new NativeAssistantAgentTools.Changed(materialized.optString("operationId"), stale.getMessage());
                throw stale;
            }
            if (!same(materialized, fresh)) {
                if (record.optString("state").equals("prepared")) throw new NativeAssistantAgentTools.Changed(materialized.optString("operationId"), "Dokumen, saldo atau sumber berubah. Tindakan belum disimpan; periksa ulang rincian terbaru.");
                throw new IllegalStateException("Periksa hasil langkah yang sama sebelum mengubah isian.");
            }
            // Writing committing before the transaction means a repeated prepare returns this
            // review instead of re-projecting. A repeated commit then goes through proof instead
            // of writing again.
            p(record, "state", "committing"); NativeAccountSecure.write(host.store().context(), key, record);
            // Inside the transaction the projection is checked once more and the store call for
            // the tool is made. The saved record must match the reviewed body exactly before the
            // transaction is marked successful; any exception leaves it unmarked, and
            // endTransaction in finally rolls it back.
            SQLiteDatabase db = host.store().getWritableDatabase(); db.beginTransaction();
            try {
                NativeAssistantAgentTools.requireScope(host, scope); JSONObject check = project(host, tool, materialized.optJSONObject("args"), scope, materialized.optString("operationId"));
                need(same(materialized, check), "Sumber berubah saat penyimpanan. Periksa hasil langkah yang sama.");
                NativeSupply supply = new NativeSupply(host.store());
                JSONObject args = materialized.optJSONObject("args"), source = materialized.optJSONObject("source"), payload = NativeJson.copy(materialized.optJSONObject("body"));
                // The cancel calls pass the body's marker, and exact afterwards requires the saved
                // record to match the body with that marker included.
                switch (tool) {
                    case EDIT_DO -> supply.saveTransfer(host.site(), materialized.optString("recordId"), materialized.optInt("expectedRevision"), payload, args.optString("reason"));
                    case EDIT_REQUEST -> supply.saveRequest(host.site(), materialized.optString("recordId"), materialized.optInt("expectedRevision"), payload, false);
                    case FROM_REQUEST -> supply.createTransferFromRequest(host.site(), source.optString("id"), source.optInt("revision"), payload, materialized.optJSONArray("mappings"));
                    case CANCEL_DO -> supply.cancelTransfer(host.site(), materialized.optString("recordId"), materialized.optInt("expectedRevision"), args.optString("reason"), payload.optJSONObject(MARKER));
                    case CANCEL_REVIEW -> supply.cancelReconciliation(host.site(), materialized.optString("recordId"), materialized.optInt("expectedRevision"), args.optString("date"), args.optString("reason"), payload.optJSONObject(MARKER));
                    default -> throw new IllegalStateException("Tindakan tidak tersedia.");
                }
                JSONObject saved = supply.get(materialized.optString("recordId")); need(exact(saved, materialized), "Hasil tindakan belum sama dengan tinjauan. Periksa sumber; jangan membuat ulang."); NativeAssistantAgentTools.requireScope(host, scope); db.setTransactionSuccessful();
            } finally { db.endTransaction(); }
            // After the transaction the saved record is found again through proof, which now
            // searches because the state is no longer prepared. The result and the committed state
            // are then stored for later calls.
            JSONObject saved = proof(host, materialized, record);
            need(saved != null, "Hasil tindakan belum dapat dipastikan. Periksa nomor operasi yang sama."); result = result(host, materialized, saved, false); p(record, "state", "committed"); p(record, "result", result); NativeAccountSecure.write(host.store().context(), key, record); return result;
        }
    }
    /**
     * A candidate matches only with the reviewed record id and kind, a revision one above
     * expectedRevision, and content equal to the reviewed body after normalization. Example: an
     * edit reviewed at revision 4 matches only a saved revision 5.
     */
    private static boolean exact(JSONObject candidate, JSONObject record) {
        if (candidate == null || !candidate.optString("id").equals(record.optString("recordId")) || !candidate.optString("kind").equals(record.optString("recordKind")) || candidate.optInt("revision") != record.optInt("expectedRevision") + 1) return false;
        return NativeJson.canonical(normalized(candidate)).equals(NativeJson.canonical(normalized(record.optJSONObject("body"))));
    }
    /**
     * Builds the reply of a commit: a draft record reports draft_saved, and the route names the
     * request, transfer or review screen by kind. The flags mark the change as local and not yet
     * received by a server.
     */
    private static JSONObject result(NativeFeatureHost host, JSONObject review, JSONObject saved, boolean idempotent) {
        return o("status", saved.optString("status").equals("draft") ? "draft_saved" : "saved", "tool", review.optString("tool"), "operationId", review.optString("operationId"), "recordId", saved.optString("id"), "revision", saved.optInt("revision"), "kind", saved.optString("kind"), "currentStatus", saved.optString("status"), "site", host.site(), "route", "supply:" + (saved.optString("kind").equals("request") ? "request" : saved.optString("kind").equals("transfer") ? "transfer" : "review") + ":" + saved.optString("id"), "idempotent", idempotent, "localOnly", true, "noUpload", true, "serverReceived", false);
    }
}
