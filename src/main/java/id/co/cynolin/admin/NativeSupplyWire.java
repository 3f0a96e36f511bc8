/*
 * Converts frozen supply rows for one site and cutoff date into the service's transfer, stocktake
 * and reconciliation wire records, and writes the three arrays into the target object. One
 * instance is built per call to map. Its constructor indexes every reconciliation version, and the
 * conversion methods then share that index, a cache of converted reconciliations and a set that
 * detects reconciliations that refer back to themselves. Stocktake and reconciliation lines carry
 * book proofs, which are rebuilt from ledger entries. Movement entries are resolved against the
 * target's existing movements, and adjustment entries are resolved back to the reconciliation line
 * behind them.
 */
package id.co.cynolin.admin;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only map and acceptedCountWire are reachable from outside, and map creates the single instance
 * used for one conversion.
 */
final class NativeSupplyWire {
    /**
     * The raw input rows, which movementProof scans again to find versions of a movement.
     */
    private final JSONArray rows;
    /**
     * Holds the same target object that map fills, so movementProof reads its movements array; the
     * target must already contain the service movements before map runs.
     */
    private final JSONObject logistics;
    /**
     * Every reconciliation version found in the rows, including nested history records, keyed
     * id@at; a later occurrence of the same key replaces an earlier one.
     */
    private final Map<String, JSONObject> reviews = new HashMap<>();
    /**
     * Reconciliation wire records already built, keyed id@at and stored before revisions are
     * added, so a cached entry can be reused whether or not revisions are wanted.
     */
    private final Map<String, JSONObject> converted = new HashMap<>();
    /**
     * Keys of reconciliations whose conversion is in progress; meeting one again means a
     * reconciliation leads back to itself through adjustment entries.
     */
    private final Set<String> visiting = new HashSet<>();
    private NativeSupplyWire(JSONArray rows, JSONObject logistics) {
        this.rows = rows; this.logistics = logistics;
        for (int i = 0; i < rows.length(); i++) { var row = rows.optJSONObject(i);
            // The index ignores site and cutoff, so adjustment entries can reach any
            // reconciliation version in the rows.
            if (row != null && row.optString("sourceType").equals("supply") && row.optString("kind").equals("reconciliation")) indexReview(row.optJSONObject("body")); }
    }

    /**
     * Works in two passes: the first maps each supply row dated on or before cutoff by its kind,
     * and the second adds the frozen stocktakes accepted by reconciliations; rows of other source
     * types are ignored.
     */
    static JSONObject map(JSONArray rows, JSONObject target, String site, String cutoff) throws Exception {
        var out = new NativeSupplyWire(rows, target);
        var transfers = new JSONArray(); var counts = new JSONArray(); var reviews = new JSONArray();
        for (int i = 0; i < rows.length(); i++) { var row = rows.optJSONObject(i);
            if (row == null || !row.optString("sourceType").equals("supply")) continue;
            // The body check comes before the cutoff filter, so a supply row without a body fails
            // the whole call even when it is later than the cutoff; it also guarantees a non-null
            // body in the second pass.
            var body = row.optJSONObject("body"); require(body != null, "Sumber logistik beku belum lengkap.");
            // Dates are compared as strings, so only character order decides whether a date is
            // after the cutoff; a missing date reads as empty and is never skipped.
            if (body.optString("date").compareTo(cutoff) > 0) continue;
            switch (row.optString("kind")) {
                // A request row aborts the whole mapping instead of being skipped.
                case "request" -> throw new IllegalArgumentException("Permintaan memakai antrean permintaan tersendiri; bukan sumber laporan harian.");
                case "transfer" -> {
                    var value = out.transfer(body, site, cutoff);
                    if (value != null) transfers.put(value);
                }
                case "stocktake" -> {
                    // Drafts are skipped here; any other status except recorded is rejected inside
                    // count.
                    if (body.optString("site").equals(site) && !body.optString("status").equals("draft")) counts.put(out.count(body, true));
                }
                case "reconciliation" -> {
                    if (body.optString("site").equals(site)) reviews.put(out.reconciliation(body, true));
                }
                default -> throw new IllegalArgumentException("Jenis logistik beku belum dikenal.");
            }
        }
        // Add each review's accepted frozen count to the stocktakes unless an identical one is already listed.
        for (int i = 0; i < rows.length(); i++) { var row = rows.optJSONObject(i);
            if (row == null || !row.optString("sourceType").equals("supply") || !row.optString("kind").equals("reconciliation")) continue;
            var body = row.optJSONObject("body");
            if (!body.optString("site").equals(site) || body.optString("date").compareTo(cutoff) > 0) continue;
            // Null when the review has no frozen stocktake proof, and such a review adds nothing.
            var accepted = acceptedCountWire(body);
            if (accepted == null) continue;
            JSONObject existing = null;
            for (int j = 0; j < counts.length(); j++)
                if (counts.optJSONObject(j).optString("id").equals(accepted.optString("id"))) existing = counts.optJSONObject(j);
            // Two counts with one id must be canonically identical; a stocktake from the first
            // pass that differs from the accepted frozen count in any field, such as one quantity,
            // stops the mapping.
            require(existing == null || NativeOffice.canonical(existing).equals(NativeOffice.canonical(accepted)),
                    "Dua versi hasil hitung memerlukan pengiriman terpisah.");
            if (existing == null) counts.put(accepted);
        }
        // Replaces any earlier transfers, stocktakes and reconciliations on the target and returns
        // that same object.
        NativeJson.put(target, "transfers", transfers); NativeJson.put(target, "stocktakes", counts); NativeJson.put(target, "reconciliations", reviews);
        return target;
    }
    private static JSONObject objectOf(Object... pairs) { return NativeField.j(pairs); }
    /**
     * Most validations go through here and throw IllegalArgumentException carrying the given
     * message.
     */
    private static void require(boolean condition, String message) { if (!condition) throw new IllegalArgumentException(message); }
    /**
     * Lets the loops treat a missing array as empty.
     */
    private static JSONArray arrayOrEmpty(JSONObject parent, String key) {
        var array = parent.optJSONArray(key);
        return array == null ? new JSONArray() : array;
    }
    /**
     * Only fields present in source are put, so absent fields stay absent instead of becoming
     * null.
     */
    private static JSONObject pick(JSONObject source, String... fields) {
        var out = new JSONObject();
        for (var field : fields) if (source.has(field)) NativeJson.put(out, field, source.opt(field));
        return out;
    }
    /**
     * Parses a JSON number or numeric text into a BigDecimal; a comma is read as the decimal
     * point, so "1,5" gives 1.5, and trailing zeros are stripped, so "2.500" gives 2.5.
     */
    private static BigDecimal number(Object value) {
        require(value != null && value != JSONObject.NULL, "Jumlah sumber belum diketahui.");
        BigDecimal decimal;
        try { var text = String.valueOf(value).replace(',', '.'); decimal = new BigDecimal(text);
        } catch (Exception failure) { throw new IllegalArgumentException("Jumlah sumber tidak valid."); }
        // Any magnitude above 9007199254740991, which is 2^53 − 1, is rejected.
        require(decimal.abs().compareTo(new BigDecimal("9007199254740991")) <= 0, "Jumlah sumber melampaui batas layanan.");
        return decimal.stripTrailingZeros();
    }
    /**
     * A missing field and an explicit null both become JSONObject.NULL, but a present value must
     * still parse.
     */
    private static Object nullable(JSONObject source, String field) {
        return !source.has(field) || source.isNull(field) ? JSONObject.NULL : number(source.opt(field));
    }
    /**
     * toPlainString avoids exponent form after stripping: 100 strips to 1E+2 but is still written
     * as "100".
     */
    private static String quantity(JSONObject source, String field) { return number(source.opt(field)).toPlainString(); }

    /**
     * Builds the service identity of a stock item: the category must be one of six accepted
     * spellings, the unit must be one of four, and NativeInventory.wireCategory rewrites the
     * category.
     */
    private static JSONObject identity(JSONObject stock) {
        require(stock != null, "Identitas barang beku belum tersedia."); var out = pick(stock, "id", "site", "name", "unit", "location");
        var category = stock.optString("category"); require(List.of("BBM","Sparepart","Barang umum","bbm","sparepart","general").contains(category)
                && List.of("liter","pcs","set","kg").contains(stock.optString("unit")), "Kategori atau satuan barang belum setara dengan layanan.");
        NativeJson.put(out, "category", NativeInventory.wireCategory(category));
        // Optional fields are copied only when non-blank, so empty strings never reach the wire.
        for (var optional : List.of("code", "partNumber", "brand")) if (!stock.optString(optional).isBlank()) NativeJson.put(out, optional, stock.opt(optional));
        return out;
    }
    /**
     * A geoFix is used only when locationFix is absent, and either one is written under
     * locationFix.
     */
    private static void evidence(JSONObject target, JSONObject source) throws Exception {
        if (source.has("photos")) NativeJson.put(target, "photos", NativeOffice.photos(source.optJSONArray("photos")));
        var fix = source.optJSONObject("locationFix"); if (fix == null) fix = source.optJSONObject("geoFix");
        if (fix != null) NativeJson.put(target, "locationFix", fix);
    }
    /**
     * Recurses through history[i].record, so every nested version is indexed under its own id@at
     * key.
     */
    private void indexReview(JSONObject review) {
        if (review == null) return; reviews.put(review.optString("id") + "@" + review.optString("at"), review);
        for (int i = 0; i < arrayOrEmpty(review, "history").length(); i++) indexReview(arrayOrEmpty(review, "history").optJSONObject(i).optJSONObject("record"));
    }

    /**
     * Returns null, which leaves the transfer out, unless it is dispatched, involves site as
     * sender or receiver, and has a handed_over event dated on or before cutoff.
     */
    private JSONObject transfer(JSONObject record, String site, String cutoff) throws Exception {
        if (!record.optString("status").equals("dispatched")) return null;
        // sender is true when site is the origin, and it decides which side's evidence and receipt
        // stock ids are exposed.
        var source = record.optString("site"); if (!site.equals(source) && !site.equals(record.optString("targetSite"))) return null; var sender = site.equals(source);
        var events = new JSONArray(); var receipts = new JSONArray(); var items = new JSONArray();
        boolean handedOver = false;
        // Events after the cutoff are dropped, so they can neither appear nor count as the
        // handover.
        for (int i = 0; i < arrayOrEmpty(record, "events").length(); i++) { var event = arrayOrEmpty(record, "events").optJSONObject(i); if (event.optString("date").compareTo(cutoff) > 0) continue;
            if (event.optString("status").equals("handed_over")) handedOver = true;
            // Evidence on events is attached only for the sending site.
            var visible = pick(event, "id", "status", "date", "at", "person", "location", "note"); if (sender) evidence(visible, event); events.put(visible);
        }
        if (!handedOver) return null;
        for (int i = 0; i < arrayOrEmpty(record, "items").length(); i++) { var item = arrayOrEmpty(record, "items").optJSONObject(i); var stock = identity(item.optJSONObject("dispatchSnapshot"));
            // Each dispatched item must come from the origin site and from the stock it names; its
            // fingerprint covers the identity including site, while the source object sent omits
            // site.
            require(stock.optString("site").equals(source) && stock.optString("id").equals(item.optString("sourceStockId")), "Barang beku DO berbeda dari sumber.");
            var sourceStock = NativeJson.copy(stock); sourceStock.remove("site");
            var wire = objectOf("id", item.optString("id"), "sourceStockId", item.optString("sourceStockId"), "quantity", quantity(item, "quantity"),
                    "source", sourceStock, "fingerprint", NativeOffice.canonical(stock));
            if (item.optJSONObject("productPhoto") != null) NativeJson.put(wire, "productPhoto", NativeOffice.photo(item.optJSONObject("productPhoto"))); items.put(wire);
        }
        for (int i = 0; i < arrayOrEmpty(record, "receipts").length(); i++) { var receipt = arrayOrEmpty(record, "receipts").optJSONObject(i); if (receipt.optString("date").compareTo(cutoff) > 0) continue;
            var out = pick(receipt, "id", "date", "at", "person", "reference", "confirmed"); var lines = new JSONArray();
            // Only the receiver sees the stock id that a receipt line was booked into, and receipt
            // evidence is attached only for the receiver.
            for (int j = 0; j < arrayOrEmpty(receipt, "items").length(); j++) { var line = arrayOrEmpty(receipt, "items").optJSONObject(j); var next = pick(line, "itemId", "checked", "condition", "note"); NativeJson.put(next, "quantity", quantity(line, "quantity")); if (!sender && !line.optString("stockId").isBlank()) NativeJson.put(next, "stockId", line.optString("stockId")); lines.put(next); }
            NativeJson.put(out, "items", lines); if (!sender) evidence(out, receipt); receipts.put(out);
        }
        // site is set to the mapped site and the record's own site moves to sourceSite, so for the
        // receiver the two differ.
        var out = pick(record, "id", "targetSite", "date", "reference", "person", "at", "status", "driver", "vehicle", "contact"); NativeJson.put(out, "site", site); NativeJson.put(out, "sourceSite", source); NativeJson.put(out, "items", items); NativeJson.put(out, "events", events); NativeJson.put(out, "receipts", receipts); if (sender) evidence(out, record);
        var requestSource = record.optJSONObject("requestSource"); if (requestSource != null) {
            // The request snapshot must hash to its stored fingerprint before any of its lines are
            // used.
            var request = requestSource.optJSONObject("snapshot"); require(request != null && NativeJson.fingerprint(request).equals(requestSource.optString("fingerprint")), "Acuan permintaan DO tidak tersedia.");
            // Request lines pass through identity with the request's site and an empty location,
            // so they must meet the same category and unit rules as stock.
            var items2 = new JSONArray(); for (int i = 0; i < arrayOrEmpty(requestSource, "items").length(); i++) { var entry = arrayOrEmpty(requestSource, "items").optJSONObject(i); var req = entry.optJSONObject("requested"); var stock = identity(objectOf("id", req.optString("id"), "site", request.optString("site"), "name", req.optString("name"), "category", req.optString("category"), "unit", req.optString("unit"), "location", "", "code", req.optString("code"), "partNumber", req.optString("partNumber"), "brand", req.optString("brand")));
                var n = pick(stock, "name", "category", "unit", "code", "partNumber", "brand"); NativeJson.put(n, "requestItemId", req.optString("id")); NativeJson.put(n, "transferItemId", entry.optString("itemId")); NativeJson.put(n, "quantity", quantity(req, "quantity")); items2.put(n); }
            NativeJson.put(out, "requestSource", objectOf("requestId", request.optString("id"), "sourceSite", request.optString("site"), "reference", request.optString("reference"), "date", request.optString("date"), "requestedAt", request.optString("at"), "items", items2));
        }
        return out;
    }

    /**
     * Builds a stocktake wire record; history versions and reconciliation snapshots call this with
     * withRevisions false, so revisions nest only one level deep.
     */
    private JSONObject count(JSONObject record, boolean withRevisions) throws Exception {
        require(record.optString("status").equals("recorded"), "Hasil hitung sumber masih draf.");
        // The wire status is always sent, because the source status was just checked to be
        // recorded.
        var out = pick(record, "id", "site", "date", "reference", "person", "at"); NativeJson.put(out, "status", "sent"); var items = new JSONArray();
        for (int i = 0; i < arrayOrEmpty(record, "items").length(); i++) { var line = arrayOrEmpty(record, "items").optJSONObject(i); var book = line.optJSONObject("bookProof");
            // Each line's book proof must hash to its stored fingerprint and must describe the
            // same stock as the line's snapshot.
            require(book != null && NativeJson.fingerprint(book).equals(line.optString("bookFingerprint")), "Sidik buku opname beku berbeda dari sumber.");
            require(NativeJson.canonical(book.optJSONObject("stock")).equals(NativeJson.canonical(line.optJSONObject("stockSnapshot"))), "Identitas barang opname berbeda dari acuan buku."); var proof = proof(book, record.optString("at"));
            var sentBook = NativeJson.copy(proof); var sentEntries = new JSONArray(); for (int j = 0; j < arrayOrEmpty(proof, "entries").length(); j++) { var e = arrayOrEmpty(proof, "entries").optJSONObject(j); sentEntries.put(pick(e, "id", "kind", "date", "quantity", "status", "at")); }
            // Older-schema entries are cut down to six fields for the wire, while schema 2 proofs
            // keep their entries as built by proof.
            if (proof.optInt("schema") != 2) NativeJson.put(sentBook, "entries", sentEntries);
            // bookFingerprint holds the canonical text of the sent book, not a hash, and
            // sourceFingerprint parses it back as JSON.
            var wireLine = pick(line, "id", "stockId", "note"); NativeJson.put(wireLine, "physicalQuantity", quantity(line, "physicalQuantity")); NativeJson.put(wireLine, "bookQuantity", nullable(line, "bookQuantity")); NativeJson.put(wireLine, "bookFingerprint", NativeOffice.canonical(sentBook)); NativeJson.put(wireLine, "stockSnapshot", identity(line.optJSONObject("stockSnapshot"))); items.put(wireLine); }
        NativeJson.put(out, "items", items); evidence(out, record); if (withRevisions) revisions(out, record, "stocktake"); return out;
    }
    /**
     * Converts non-draft history versions in reverse stored order into revisions, and writes the
     * history through NativeOffice.history whenever it is non-empty, even if every version was a
     * draft.
     */
    private void revisions(JSONObject out, JSONObject sourceRecord, String kind) throws Exception {
        var entries = new JSONArray(); var history = arrayOrEmpty(sourceRecord, "history"); for (int i = history.length() - 1; i >= 0; i--) { var revision = history.optJSONObject(i); var rev = revision.optJSONObject("record"); if (rev == null || rev.optString("status").equals("draft")) continue; var converted = kind.equals("stocktake") ? count(rev, false) : reconciliation(rev, false); entries.put(objectOf("at", revision.optString("changedAt"), "reason", revision.optString("reason"), "record", converted)); }
        if (entries.length() > 0) NativeJson.put(out, "revisions", entries);
        if (history.length() > 0) NativeJson.put(out, "history", NativeOffice.history(history));
    }

    /**
     * Returns the frozen service stocktake that a reconciliation accepted, or null when the review
     * has no stocktake proof under its stocktakeId.
     */
    static JSONObject acceptedCountWire(JSONObject reviewSource) {
        var proof = NativeOperationalSources.proof(reviewSource, "stocktake", reviewSource.optString("stocktakeId"));
        if (proof == null) return null;
        // The frozen proof is verified against the review's site, the project named in the proof's
        // own provenance and the current build.
        var frozen = NativeOperationalSources.verifyFrozenProof(proof, reviewSource.optString("site"), proof.optJSONObject("provenance").optString("projectId"), NativeQaBuild.current());
        var bodySnapshot = reviewSource.optJSONObject("sourceSnapshot");
        var frozenBody = frozen.optJSONObject("record").optJSONObject("body");
        // The review's snapshot must equal the frozen body canonically and hash to the review's
        // sourceFingerprint, which ties the accepted count to what the reviewer saw.
        require(bodySnapshot != null && NativeOffice.canonical(bodySnapshot).equals(NativeOffice.canonical(frozenBody))
                && NativeJson.fingerprint(bodySnapshot).equals(reviewSource.optString("sourceFingerprint")), "Hasil hitung beku berbeda dari bukti petugas asal.");
        return NativeJson.copy(frozen.optJSONObject("wireRecord"));
    }

    /**
     * Converts one reconciliation version with memoisation by id@at; a cache hit adds revisions
     * again when they are requested.
     */
    private JSONObject reconciliation(JSONObject sourceRecord, boolean withRevisions) throws Exception {
        var revisionKey = sourceRecord.optString("id") + "@" + sourceRecord.optString("at");
        if (converted.containsKey(revisionKey)) { var copy = NativeJson.copy(converted.get(revisionKey)); if (withRevisions) revisions(copy, sourceRecord, "reconciliation"); return copy; }
        // Guards the recursion from proof through a supply-adjustment back to reconciliation, so
        // re-entering a key still being built fails instead of looping; finally clears the key
        // even when conversion throws.
        require(visiting.add(revisionKey), "Acuan rekonsiliasi beku berputar.");
        // The count snapshot is the accepted frozen stocktake when one exists and otherwise the
        // review's own snapshot converted by count; its at becomes stocktakeAt, and
        // sourceFingerprint is recomputed from it instead of taken from the source.
        try { var stocktake = sourceRecord.optJSONObject("sourceSnapshot"); require(stocktake != null && NativeJson.fingerprint(stocktake).equals(sourceRecord.optString("sourceFingerprint")), "Hasil hitung beku pemeriksaan tidak tersedia atau sidiknya berbeda."); var countWire = acceptedCountWire(sourceRecord); if (countWire == null) countWire = count(stocktake, false); var out = pick(sourceRecord, "id", "site", "stocktakeId", "date", "reviewer", "reference", "reason", "confirmed", "status", "at"); NativeJson.put(out, "stocktakeAt", countWire.optString("at")); NativeJson.put(out, "sourceSnapshot", countWire); NativeJson.put(out, "sourceFingerprint", sourceFingerprint(countWire)); var items = new JSONArray(); for (int i = 0; i < arrayOrEmpty(sourceRecord, "items").length(); i++) { var item = arrayOrEmpty(sourceRecord, "items").optJSONObject(i); var next = pick(item, "itemId", "stockId", "decision", "reason"); NativeJson.put(next, "difference", nullable(item, "difference")); if (item.optJSONObject("bookProof") != null) NativeJson.put(next, "bookProof", proof(item.optJSONObject("bookProof"), sourceRecord.optString("at"))); items.put(next); }
        // A cancelled review also carries a cancellation object with the review time and
        // cancellationReason.
        NativeJson.put(out, "items", items); evidence(out, sourceRecord); if (sourceRecord.optString("status").equals("cancelled")) NativeJson.put(out, "cancellation", objectOf("at", sourceRecord.optString("at"), "reason", sourceRecord.optString("cancellationReason"))); converted.put(revisionKey, NativeJson.copy(out)); if (withRevisions) revisions(out, sourceRecord, "reconciliation"); return out; }
        finally { visiting.remove(revisionKey); }
    }

    /**
     * Rebuilds a book proof for the wire, and sendTime limits which movement versions may be
     * cited.
     */
    private JSONObject proof(JSONObject book, String sendTime) throws Exception {
        // A schema 2 proof must pass NativeSupply.validIndexedProof, and only its stock identity
        // is normalised.
        require(book != null, "Acuan buku beku belum tersedia."); if (book.optInt("schema") == 2) { require(NativeSupply.validIndexedProof(book), "Segel buku stok beku belum sah."); var out = NativeJson.copy(book); NativeJson.put(out, "stock", identity(book.optJSONObject("stock"))); return out; }
        // Older proofs that record an issue are refused, because no replacement proof can be
        // derived.
        require(book.optString("issue").isBlank(), "Buku sumber mempunyai kesalahan; pemetaan tidak dapat menebak bukti pengganti.");
        // A missing or null opening and a negative balance are reported in issues, so a balance of
        // -3 adds the balance message; incoming and issued are required, so null in either fails.
        var out = objectOf("date", book.optString("date"), "stock", identity(book.optJSONObject("stock")), "balance", nullable(book, "balance"), "opening", nullable(book, "opening"), "incoming", number(book.opt("incoming")), "issued", number(book.opt("issued"))); var movements = new JSONArray(); var transfers = new JSONArray(); var effects = new JSONArray(); var issues = new JSONObject(); if (book.isNull("opening")) NativeJson.put(issues, "opening", "Stok awal belum dikonfirmasi; saldo belum diketahui."); if (!book.isNull("balance") && number(book.opt("balance")).signum() < 0) NativeJson.put(issues, "balance", "Saldo tercatat negatif; periksa penerimaan dan pengeluaran."); NativeJson.put(out, "issues", issues);
        for (int i=0;i<arrayOrEmpty(book,"entries").length();i++) { var entry = arrayOrEmpty(book,"entries").optJSONObject(i);
            // Each entry kind goes to its own list: movements are resolved to service versions,
            // supply receipts and issues become transfer links, and adjustments are tied by
            // effectFingerprint to the reconciliation line that caused them; any other kind stops
            // the mapping.
            switch (entry.optString("kind")) { case "movement" -> movements.put(movementProof(entry, sendTime)); case "supply-receipt", "supply-issue" -> { var t = pick(entry, "transferId", "itemId", "receiptId", "site", "stockId", "date"); NativeJson.put(t, "kind", entry.optString("kind").equals("supply-issue") ? "issue" : "receipt"); NativeJson.put(t, "quantity", number(entry.opt("quantity"))); transfers.put(t); } case "supply-adjustment" -> { var review = reconciliation(reviewForEffect(entry), false); JSONObject item = null; for (int j=0;j<arrayOrEmpty(review,"items").length();j++) if (arrayOrEmpty(review,"items").optJSONObject(j).optString("itemId").equals(entry.optString("itemId"))) item = arrayOrEmpty(review,"items").optJSONObject(j); require(item != null, "Baris penyesuaian beku hilang."); var effect = pick(entry, "reconciliationId", "stocktakeId", "itemId", "site", "stockId", "date"); NativeJson.put(effect, "quantity", number(entry.opt("quantity"))); NativeJson.put(effect, "fingerprint", effectFingerprint(review, item)); effects.put(effect); } default -> throw new IllegalArgumentException("Jenis sumber buku beku belum dikenal.");} }
        // Sorting makes the output independent of entry order: movements sort by id and the other
        // lists by canonical text, and reconciliations appear only when present.
        NativeJson.put(out,"entries",sort(movements,"id")); NativeJson.put(out,"transfers",sort(transfers,null)); if (effects.length()>0) NativeJson.put(out,"reconciliations",sort(effects,null));
        return out;
    }
    /**
     * Searches every indexed version that has the entry's reconciliation id and recorded status
     * for a line whose fingerprint over source fingerprint, review time and line equals the
     * entry's; several matching versions are accepted only when canonically identical.
     */
    private JSONObject reviewForEffect(JSONObject entry) { JSONObject found = null; for (var review : reviews.values()) { if (!review.optString("id").equals(entry.optString("reconciliationId")) || !review.optString("status").equals("recorded")) continue; for (int i=0;i<arrayOrEmpty(review,"items").length();i++) { var item = arrayOrEmpty(review,"items").optJSONObject(i); if (!item.optString("itemId").equals(entry.optString("itemId"))) continue; var fp = NativeJson.fingerprint(objectOf("source", review.optString("sourceFingerprint"), "review", review.optString("at"), "line", item)); if (fp.equals(entry.optString("fingerprint"))) { require(found == null || NativeJson.canonical(found).equals(NativeJson.canonical(review)), "Acuan penyesuaian ganda."); found = review; } } }
        require(found != null, "Versi sumber penyesuaian beku tidak tersedia."); return found; }
    private JSONObject movementProof(JSONObject ledgerEntry, String sendTime) {
        // Find the latest saved version of the movement that matches the ledger entry and was not
        // updated after sendTime, then return the service movement record carrying that timestamp.
        String matchedAt = "";
        for (int i = 0; i < rows.length(); i++) {
            var row = rows.optJSONObject(i);
            if (row == null || !row.optString("id").equals(ledgerEntry.optString("id")) || !row.optString("kind").equals("movement")) continue;
            // A version is either the row itself or one of its history snapshots; status, site and
            // updatedAt are read from its top level and the movement fields from its body.
            var lineage = new ArrayList<JSONObject>(); lineage.add(row); for (int h = 0; h < arrayOrEmpty(row, "history").length(); h++) { var snapshot = arrayOrEmpty(row, "history").optJSONObject(h).optJSONObject("snapshot"); if (snapshot != null) lineage.add(snapshot); }
            for (var candidate : lineage) {
                var body = candidate.optJSONObject("body"); if (body == null || !candidate.optString("status").equals("saved")) continue;
                boolean same = candidate.optString("site").equals(ledgerEntry.optString("site"));
                for (var field : List.of("stockId", "movementKind", "date", "unitId", "sourceActivityId", "sourceFingerprint")) same &= body.optString(field).equals(ledgerEntry.optString(field));
                // Quantities compare numerically, so 5 and 5.00 match. With versions updated at
                // 10:00 and 12:00 and sendTime 11:00, only 10:00 qualifies. Timestamps must be
                // ISO-8601 instants, or Instant.parse throws.
                if (same && !Instant.parse(candidate.optString("updatedAt")).isAfter(Instant.parse(sendTime)) && number(body.opt("quantity")).compareTo(number(ledgerEntry.opt("quantity"))) == 0
                        && (matchedAt.isBlank() || Instant.parse(candidate.optString("updatedAt")).isAfter(Instant.parse(matchedAt)))) matchedAt = candidate.optString("updatedAt");
            }
        }
        // No qualifying version means the frozen package lacks the movement as it was booked.
        require(!matchedAt.isBlank(), "Versi asli pergerakan buku tidak tersedia dalam paket beku.");
        var movements = arrayOrEmpty(logistics, "movements"); JSONObject match = null;
        // Both the current service movement and its revisions are searched; when several carry the
        // matched time, the last one found wins.
        for (int i = 0; i < movements.length(); i++) { var row = movements.optJSONObject(i); if (!row.optString("id").equals(ledgerEntry.optString("id"))) continue;
            if (row.optString("at").equals(matchedAt)) match = row;
            for (int h = 0; h < arrayOrEmpty(row, "revisions").length(); h++) { var rev = arrayOrEmpty(row, "revisions").optJSONObject(h).optJSONObject("record"); if (rev != null && rev.optString("at").equals(matchedAt)) match = rev; }
        }
        require(match != null, "Waktu sumber pergerakan beku tidak cocok dengan versi layanan.");
        // Only the fields the book proof needs are returned.
        return pick(match, "id", "kind", "date", "quantity", "status", "at", "stockId", "unitId", "sourceActivityId", "sourceFingerprint");
    }
    /**
     * Returns a new array sorted by the key's string value, or by canonical text when key is null;
     * a missing key sorts as an empty string.
     */
    private static JSONArray sort(JSONArray source, String key) { var list = new ArrayList<JSONObject>(); for (int i=0;i<source.length();i++) list.add(source.optJSONObject(i)); list.sort(Comparator.comparing(row -> key == null ? NativeOffice.canonical(row) : row.optString(key))); var out = new JSONArray(); for (var row : list) out.put(row); return out; }
    /**
     * Reduces a book proof to the fields the fingerprints cover, and schema 2 proofs pass whole;
     * for reconciliation use the entry source references are dropped, and otherwise they are kept
     * when non-blank.
     */
    private static JSONObject normalized(JSONObject proof, boolean reconciliation) {
        if (proof.optInt("schema") == 2) return NativeJson.copy(proof);
        // Entry quantities go through number, so trailing zeros are stripped before hashing.
        var out = pick(proof, "date", "stock", "balance", "opening", "incoming", "issued", "issues"); var entries = new JSONArray(); for (int i=0;i<arrayOrEmpty(proof,"entries").length();i++) { var e = arrayOrEmpty(proof,"entries").optJSONObject(i); var n = pick(e,"id","kind","date","status"); NativeJson.put(n,"quantity",number(e.opt("quantity"))); if (!reconciliation) for (var field : List.of("stockId","unitId","sourceActivityId","sourceFingerprint")) if (!e.optString(field).isBlank()) NativeJson.put(n,field,e.opt(field)); entries.put(n); }
        NativeJson.put(out,"entries",sort(entries,"id")); NativeJson.put(out,"transfers",sort(arrayOrEmpty(proof,"transfers"),null)); if (arrayOrEmpty(proof,"reconciliations").length()>0) NativeJson.put(out,"reconciliations",sort(arrayOrEmpty(proof,"reconciliations"),null)); return out;
    }
    /**
     * Hashes a stocktake snapshot into the sourceFingerprint sent with a reconciliation, after
     * normalising each line's book and sorting the lines by id.
     */
    private static String sourceFingerprint(JSONObject snapshot) throws Exception {
        // bookFingerprint holds the canonical JSON text written by count, so it is parsed here; a
        // missing note is hashed as an empty string.
        var payload = pick(snapshot, "id","site","date","reference","person","status"); var items = new JSONArray(); for (int i=0;i<arrayOrEmpty(snapshot,"items").length();i++) { var item = arrayOrEmpty(snapshot,"items").optJSONObject(i); var line = pick(item,"id","stockId","bookQuantity","stockSnapshot"); NativeJson.put(line,"physicalQuantity",number(item.opt("physicalQuantity"))); NativeJson.put(line,"note",item.optString("note")); NativeJson.put(line,"bookFingerprint",normalized(new JSONObject(item.optString("bookFingerprint")),true)); items.put(line); }
        // Photos join the payload only when the list is non-empty, and locationFix joins whenever
        // it is present.
        NativeJson.put(payload,"items",sort(items,"id")); if (arrayOrEmpty(snapshot,"photos").length()>0) NativeJson.put(payload,"photos",arrayOrEmpty(snapshot,"photos")); if (snapshot.has("locationFix")) NativeJson.put(payload,"locationFix",snapshot.opt("locationFix")); return NativeOffice.hash(payload);
    }
    /**
     * Hashes a reconciliation line together with its review header and normalised book proof;
     * proof stores this hash on each adjustment so the effect names the exact reviewed line.
     */
    private static String effectFingerprint(JSONObject review, JSONObject item) {
        var payload = pick(review, "id", "site", "stocktakeId", "sourceFingerprint", "date");
        for (var field : List.of("itemId", "stockId", "decision", "difference")) NativeJson.put(payload, field, item.opt(field));
        if (item.optJSONObject("bookProof") != null) NativeJson.put(payload, "bookProof", normalized(item.optJSONObject("bookProof"), false));
        return NativeOffice.hash(payload);
    }
}
