/*
 * Checks stock movements (opening, receipt, issue) before they are stored, and works out per-item
 * stock balances from them. prepare validates the target item, corrections, dates, quantities and
 * clashes with other saved movements of the site, and ties each fuel issue to one saved refill
 * record through a fingerprint and snapshot. ledger either builds on an accepted site book, adding
 * only the movements it has not yet accepted, or falls back to localLedger, which tallies saved
 * movements directly. Both paths run prepare again on the movements they count, so a movement that
 * no longer validates becomes the ledger's issue and blanks the balance. bindFuel copies a refill
 * into a draft issue.
 */
package id.co.cynolin.admin;

import java.math.BigDecimal;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeStock {

    /**
     * Applies NFKC, trims, collapses runs of whitespace to one space and lowercases with the
     * Indonesian locale, so "  Solar   Dex " and "solar dex" compare equal.
     */
    static String norm(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFKC).trim().replaceAll("\\s+", " ")
                .toLowerCase(new Locale("id", "ID"));
    }

    /**
     * An item counts as fuel only when its body category is exactly "BBM"; this test is
     * case-sensitive and does not normalize.
     */
    static boolean fuel(JSONObject stock) {
        return stock.optJSONObject("body").optString("category").equals("BBM");
    }

    /**
     * Any action other than the three known kinds gets the generic movement label.
     */
    static String actionLabel(String action) {
        return switch (action) {
            case "opening" -> "Stok awal";
            case "receipt" -> "Penerimaan";
            case "issue" -> "Pengeluaran";
            default -> "Pergerakan barang";
        };
    }

    /**
     * A null record or stock gives false rather than an exception. The record must be a saved fuel
     * record from the stock's site whose action is a refill ("Pengisian"), and its fuel type must
     * match the item name after norm.
     */
    static boolean eligibleFuel(JSONObject record, JSONObject stock) {
        return record != null && stock != null && record.optString("status").equals("saved")
                && record.optString("kind").equals("fuel") && record.optString("site").equals(stock.optString("site"))
                && record.optJSONObject("body").optString("aksi").equals("Pengisian")
                && norm(record.optJSONObject("body").optString("jenisBbm")).equals(norm(stock.optJSONObject("body").optString("name")));
    }

    /**
     * Returns a validated version of section with the item's name, unit and location added, or
     * throws IllegalArgumentException with a user-facing message on the first failed check.
     * existing is the stored version being edited, or null for a new movement. id is left out of
     * the clash scan. draft skips the required-field, quantity, clash and confirmation checks, but
     * not the fuel source identity checks.
     */
    static JSONObject prepare(
            final NativeStore store,
            final String site,
            final String id,
            final JSONObject section,
            final JSONObject existing,
            final boolean draft
    ) {
        final JSONObject b = NativeJson.copy(section);
        final JSONObject stock = NativeWork.resolveStock(
                store,
                site,
                b.optString("stockId"),
                b,
                existing == null ? null : existing.optJSONObject("body")
        );
        // An IllegalArgumentException from preserve keeps its own message. Any other exception is
        // wrapped, so callers only have to catch one type.
        try {
            NativeOperationalSources.preserve(store, site, b, existing == null ? null : existing.optJSONObject("body"));
        } catch (IllegalArgumentException right) {
            throw right;
        } catch (Exception wrong) {
            throw new IllegalArgumentException("Periksa profil dan sumber pengisian kembali.", wrong);
        }
        // The item must be a saved stock record of this same site; drafts and items from other
        // sites are refused.
        if (stock == null || !stock.optString("kind").equals("stock") || !stock.optString("site").equals(site)
                || !stock.optString("status").equals("saved")) {
            throw new IllegalArgumentException("Pilih barang tersimpan pada lokasi kerja ini.");
        }
        // Once a movement is saved, a correction may change things like quantity or reference but
        // not these five identity fields. An existing draft may still change them.
        if (existing != null && existing.optString("status").equals("saved")) {
            JSONObject old = existing.optJSONObject("body");
            for (final String field : List.of("stockId", "movementKind", "date", "unitId", "sourceActivityId")) {
                if (!old.optString(field).equals(b.optString(field))) {
                    throw new IllegalArgumentException(
                            "Koreksi mempertahankan barang, jenis, tanggal, unit dan sumber pengisian semula."
                    );
                }
            }
        }
        final String action = b.optString("movementKind");
        final String date = b.optString("date");
        if (!List.of("opening", "receipt", "issue").contains(action)) {
            throw new IllegalArgumentException("Pilih stok awal, penerimaan atau pengeluaran.");
        }
        // The date must be valid and not after NativeRules.today(). Dates are compared as strings
        // here and in the rest of this class.
        if (!NativeRules.validDate(date) || date.compareTo(NativeRules.today()) > 0) {
            throw new IllegalArgumentException("Periksa tanggal pergerakan barang.");
        }
        for (final String label : List.of("reference", "person")) {
            if (!draft) {
                NativeRules.require(
                        b.optString(label),
                        label.equals("reference") ? "Dasar pencatatan / nomor bukti" : "Nama pencatat"
                );
            }
        }
        // An empty quantity means "not given" (null). Any other text goes through
        // NativeRules.quantity.
        final BigDecimal qty = b.optString("quantity").isEmpty() ? null : NativeRules.quantity(b.optString("quantity"));
        // An opening accepts zero but it must be entered; a receipt or issue needs a positive
        // amount. For example, a quantity of "0" passes for an opening and fails for a receipt.
        if (!draft && (qty == null || (!action.equals("opening") && qty.signum() <= 0))) {
            throw new IllegalArgumentException(action.equals("opening")
                    ? "Isi stok awal secara eksplisit, termasuk nol."
                    : "Jumlah harus lebih dari nol.");
        }
        // Scans the site's logistics movements. The movement being edited (same id) and unsaved
        // rows are skipped.
        final JSONArray all = store.list("movement", site, "logistics");
        for (int i = 0; i < all.length(); i++) {
            final JSONObject item = all.optJSONObject(i);
            if (!item.optString("id").equals(id) && item.optString("status").equals("saved")) {
                final JSONObject body = item.optJSONObject("body");
                // Checks for the same item apply only on a final save.
                if (!draft && body.optString("stockId").equals(b.optString("stockId"))) {
                    if (action.equals("opening") && body.optString("movementKind").equals("opening")) {
                        throw new IllegalArgumentException(
                                "Stok awal sudah dicatat. Koreksi catatan stok awal yang sama."
                        );
                    }
                    // Covers both directions. With an opening dated day 10, a receipt dated day 9
                    // fails. A new opening dated day 12 also fails when a receipt dated day 11
                    // already exists.
                    if ((body.optString("movementKind").equals("opening") && date.compareTo(body.optString("date")) < 0)
                            || (action.equals("opening") && date.compareTo(body.optString("date")) > 0)) {
                        throw new IllegalArgumentException("Pergerakan tidak boleh mendahului tanggal stok awal.");
                    }
                }
                // A refill source may back only one saved movement, whichever item that movement
                // is for.
                if (!draft && !b.optString("sourceActivityId").isEmpty()
                        && b.optString("sourceActivityId").equals(body.optString("sourceActivityId"))) {
                    throw new IllegalArgumentException(
                            "Pengisian BBM ini sudah dialokasikan. Buka pengeluaran yang sama untuk koreksi."
                    );
                }
            }
        }
        if (action.equals("issue") && fuel(stock)) {
            // A null result (unknown, wrong kind or other site) is rejected by eligibleFuel just
            // below.
            final JSONObject source = resolveFuel(store, site, b);
            if (!eligibleFuel(source, stock)) {
                throw new IllegalArgumentException(
                        "Pilih pengisian BBM tersimpan dengan jenis BBM dan lokasi yang sama."
                );
            }
            final JSONObject sourceBody = source.optJSONObject("body");
            // This check runs even for drafts, so a draft fuel issue still needs a quantity.
            // compareTo ignores scale, so "20" and "20.0" liters match.
            if (!b.optString("unitId").equals(sourceBody.optString("unitId")) || qty == null
                    || qty.compareTo(NativeRules.quantity(sourceBody.optString("liter"))) != 0) {
                throw new IllegalArgumentException(
                        "Unit dan jumlah liter harus mengikuti pengisian BBM yang dipilih."
                );
            }
            if (date.compareTo(sourceBody.optString("date")) < 0) {
                throw new IllegalArgumentException("Pengeluaran tidak boleh mendahului pengisian BBM sumber.");
            }
            if (!draft) {
                if (!b.optString("confirmed").equals("true")) {
                    throw new IllegalArgumentException("Konfirmasikan pengisian BBM yang diperiksa.");
                }
                // The stored fingerprint was taken when the refill was bound. If the refill
                // changed after that, its current fingerprint differs and the user must bind it
                // again.
                if (!NativeJson.fingerprint(source).equals(b.optString("sourceFingerprint"))) {
                    throw new IllegalArgumentException(
                            "Pengisian BBM sudah berubah. Gunakan sumber terbaru, periksa dan konfirmasikan ulang."
                    );
                }
                // The stored snapshot must hash to that same fingerprint. An empty or unparseable
                // snapshot raises JSONException and gets the "not yet available" message. The
                // mismatch exception is not a JSONException, so it passes through with its own
                // text.
                try {
                    if (!NativeJson.fingerprint(new JSONObject(b.optString("sourceSnapshot")))
                            .equals(b.optString("sourceFingerprint"))) {
                        throw new IllegalArgumentException("Salinan pengisian BBM tidak sesuai.");
                    }
                } catch (JSONException wrong) {
                    throw new IllegalArgumentException("Salinan pengisian BBM belum tersedia.");
                }
            }
        } else {
            // Only fuel issues may carry a refill source. A non-fuel issue needs a destination
            // instead.
            if (!b.optString("sourceActivityId").isEmpty()) {
                throw new IllegalArgumentException("Sumber pengisian hanya untuk pengeluaran BBM.");
            }
            if (!draft && action.equals("issue")) {
                NativeRules.require(b.optString("destination"), "Tujuan pemakaian barang");
            }
        }
        // The item's current name, unit and location overwrite any values the section carried.
        NativeJson.put(b, "stockName", stock.optJSONObject("body").optString("name"));
        NativeJson.put(b, "stockUnit", stock.optJSONObject("body").optString("unit"));
        NativeJson.put(b, "stockLocation", stock.optJSONObject("body").optString("location"));
        return b;
    }

    /**
     * True when the accepted book lists a head matching all three of sourceType, kind and id. A
     * null book or a missing ownSourceHeads array gives false.
     */
    static boolean hasAcceptedHead(
            final JSONObject acceptedBook,
            final String sourceType,
            final String kind,
            final String id
    ) {
        final JSONArray heads = acceptedBook == null ? null : acceptedBook.optJSONArray("ownSourceHeads");
        for (int i = 0; heads != null && i < heads.length(); i++) {
            final JSONObject head = heads.optJSONObject(i);
            if (sourceType.equals(head.optString("sourceType")) && kind.equals(head.optString("kind"))
                    && id.equals(head.optString("id"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A missing key or JSON null gives null, so a missing figure is kept apart from zero. Numbers
     * and numeric strings both parse through String.valueOf.
     */
    private static BigDecimal bookNumber(final JSONObject book, final String key) {
        final Object value = book.opt(key);
        return value == null || value == JSONObject.NULL ? null : new BigDecimal(String.valueOf(value));
    }

    /**
     * Adds the movement's quantity times multiplier to the matching total. A multiplier of -1
     * reverses an earlier effect, for example taking 8 back off incoming for a receipt of 8. A
     * null opening is set to the amount rather than added to. An unknown kind throws.
     */
    private static void movementEffect(
            final Ledger target,
            final JSONObject source,
            final int multiplier
    ) {
        final JSONObject body = source.optJSONObject("body");
        final BigDecimal amount = NativeRules.quantity(body.optString("quantity")).multiply(BigDecimal.valueOf(multiplier));
        switch (body.optString("movementKind")) {
            case "opening" -> target.opening = target.opening == null ? amount : target.opening.add(amount);
            case "receipt" -> target.incoming = target.incoming.add(amount);
            case "issue" -> target.issued = target.issued.add(amount);
            default -> throw new IllegalArgumentException("Jenis sumber pergerakan belum dikenal.");
        }
    }

    /**
     * Starts from the accepted stock book's figures and adds every saved movement for stockId that
     * is dated on or before asOf and that the book has not yet accepted. If any book figure other
     * than opening is missing, it returns at once with an issue and no movements counted.
     */
    static Ledger acceptedLedger(
            final JSONObject acceptedBook,
            final JSONObject stockBook,
            final String stockId,
            final String asOf,
            final JSONArray movements,
            final Map<String, JSONObject> acceptedSources
    ) {
        final Ledger ledger = new Ledger();
        ledger.acceptedBook = acceptedBook;
        ledger.stockBook = NativeJson.copy(stockBook);
        // opening may stay null, which means the opening stock is unknown.
        ledger.opening = bookNumber(stockBook, "opening");
        final BigDecimal incoming = bookNumber(stockBook, "incoming");
        final BigDecimal issued = bookNumber(stockBook, "issued");
        final BigDecimal adjustment = bookNumber(stockBook, "adjustment");
        if (incoming == null || issued == null || adjustment == null) {
            ledger.issue = "Angka buku belum lengkap; perbarui buku site.";
            return ledger;
        }
        ledger.incoming = incoming;
        ledger.issued = issued;
        ledger.adjustment = adjustment;
        final JSONArray issues = stockBook.optJSONArray("issues");
        final JSONArray sourceIds = stockBook.optJSONArray("sourceIds");
        // The opening counts as merely unknown only when the book has no opening, an empty
        // sourceIds list and no issue other than RESOURCE_OPENING_UNKNOWN. Such an incomplete book
        // is still used, because a pending opening movement can fill the gap.
        boolean openingUnknown = ledger.opening == null && sourceIds != null && sourceIds.length() == 0;
        for (int i = 0; issues != null && i < issues.length(); i++) {
            if (!issues.optString(i).equals("RESOURCE_OPENING_UNKNOWN")) {
                openingUnknown = false;
            }
        }
        if (!stockBook.optBoolean("complete") && !openingUnknown) {
            ledger.issue = "Sumber buku barang belum lengkap; perbarui buku dan periksa catatan.";
            return ledger;
        }
        // Movements for other items are skipped. Drafts are only counted. Movements dated after
        // asOf or already accepted by the book are ignored. The rest are counted as pending and
        // listed in entries.
        for (int i = 0; i < movements.length(); i++) {
            final JSONObject section = movements.optJSONObject(i);
            final JSONObject body = section.optJSONObject("body");
            if (!stockId.equals(body.optString("stockId"))) {
                continue;
            }
            if (section.optString("status").equals("draft")) {
                ledger.draftCount++;
                continue;
            }
            if (body.optString("date").compareTo(asOf) > 0
                    || NativeResourceBook.accepted(acceptedBook, "record", section)) {
                continue;
            }
            ledger.pendingCount++;
            ledger.entries.put(section);
            // A failure is stored as the issue and the loop goes on, so a later failure replaces
            // an earlier message. Any issue makes balance() null.
            try {
                final JSONObject acceptedSource = acceptedSources.get(section.optString("id"));
                // When the book already holds an earlier accepted version of this movement, that
                // version is reversed before the current one is added. For example, an accepted
                // receipt of 10 corrected to 12 adds -10 then +12, a net +2 to incoming.
                if (hasAcceptedHead(acceptedBook, "record", "movement", section.optString("id"))) {
                    if (acceptedSource == null
                            || !NativeResourceBook.accepted(acceptedBook, "record", acceptedSource)) {
                        throw new IllegalArgumentException(
                                "Versi pergerakan yang sudah diterima belum tersedia; periksa riwayat sebelum memakai saldo."
                        );
                    }
                    movementEffect(ledger, acceptedSource, -1);
                } else if (body.optString("movementKind").equals("opening") && ledger.opening != null) {
                    throw new IllegalArgumentException("Stok awal sudah ada pada buku site; koreksi sumber semula.");
                }
                movementEffect(ledger, section, 1);
            } catch (Exception problem) {
                ledger.issue = problem.getMessage();
            }
        }
        return ledger;
    }

    /**
     * Chooses the stock balance source for asOf. Items with a shared-reference proof never fall
     * back to the local tally; when their book is unusable they get a Ledger that carries only an
     * issue. Other items fall back to localLedger when no book or no stock entry is found.
     */
    static Ledger ledger(NativeStore store, JSONObject stock, String asOf) {
        final String siteId = stock.optString("site");
        final JSONObject proof = stock.optJSONObject("_sharedReference");
        final boolean shared = proof != null;
        JSONObject acceptedBook;
        try {
            acceptedBook = NativeResourceBook.assigned(
                    store,
                    siteId,
                    shared
                            ? NativeSharedReferences.verifyStoredProof(store, siteId, proof)
                            .optJSONObject("source").optBoolean("isQA")
                            : NativeSharedReferences.selectedMode(
                            store,
                            siteId,
                            NativeSharedReferences.assignedProjectId(store, siteId)
                    )
            );
        } catch (Exception problem) {
            if (shared) {
                Ledger blocked = new Ledger();
                blocked.issue = "Perbarui buku site untuk melihat saldo persediaan bersama.";
                return blocked;
            }
            acceptedBook = null;
        }
        if (acceptedBook == null) {
            if (shared) {
                Ledger missing = new Ledger();
                missing.issue = "Buku lengkap site belum diunduh; saldo belum diketahui.";
                return missing;
            }
            return localLedger(store, stock, asOf);
        }
        // A book made for another date is never used; it must match asOf exactly.
        if (!acceptedBook.optString("asOf").equals(asOf)) {
            Ledger dateBlocked = new Ledger();
            dateBlocked.issue = "Perbarui buku untuk tanggal pencatatan ini; saldo tanggal lain tidak dipakai.";
            return dateBlocked;
        }
        JSONObject stockBook = null;
        final JSONArray stockBooks = acceptedBook.optJSONArray("stocks");
        // If several entries share the stock id, the last one wins.
        for (int i = 0; i < stockBooks.length(); i++) {
            if (stockBooks.optJSONObject(i).optString("stockId").equals(stock.optString("id"))) {
                stockBook = stockBooks.optJSONObject(i);
            }
        }
        if (stockBook == null) {
            if (shared) {
                Ledger missing = new Ledger();
                missing.issue = "Barang belum mempunyai dasar buku site.";
                return missing;
            }
            return localLedger(store, stock, asOf);
        }
        final JSONArray movements = store.list("movement", siteId, "logistics");
        final Map<String, JSONObject> acceptedSources = new HashMap<>();
        String sourceProblem = "";
        for (int i = 0; i < movements.length(); i++) {
            final JSONObject section = movements.optJSONObject(i);
            final JSONObject body = section.optJSONObject("body");
            // Same filter as the pending set in acceptedLedger, except that only saved rows are
            // kept.
            if (!body.optString("stockId").equals(stock.optString("id"))
                    || !section.optString("status").equals("saved")
                    || body.optString("date").compareTo(asOf) > 0
                    || NativeResourceBook.accepted(acceptedBook, "record", section)) {
                continue;
            }
            try {
                // Validates the movement again without skipping it. Only the last failure message
                // is kept, and below it replaces any issue from acceptedLedger.
                prepare(store, siteId, section.optString("id"), body, section, false);
            } catch (Exception problem) {
                sourceProblem = problem.getMessage();
            }
            // For movements the book already accepted in an earlier version, find that version so
            // acceptedLedger can reverse it: first the first accepted snapshot in the history,
            // otherwise a reconciliation baseline matched by the head's sourceHash.
            if (!hasAcceptedHead(acceptedBook, "record", "movement", section.optString("id"))) {
                continue;
            }
            final JSONArray history = store.history(section.optString("id"));
            for (int j = 0; j < history.length(); j++) {
                final JSONObject old = history.optJSONObject(j).optJSONObject("snapshot");
                if (old != null && NativeResourceBook.accepted(acceptedBook, "record", old)) {
                    acceptedSources.put(section.optString("id"), old);
                    break;
                }
            }
            if (!acceptedSources.containsKey(section.optString("id"))) {
                final JSONArray heads = acceptedBook.optJSONArray("ownSourceHeads");
                for (int j = 0; heads != null && j < heads.length(); j++) {
                    final JSONObject head = heads.optJSONObject(j);
                    if (head.optString("sourceType").equals("record")
                            && head.optString("kind").equals("movement")
                            && head.optString("id").equals(section.optString("id"))) {
                        final JSONObject baseline = NativeReconciliation.resourceBaseline(
                                store,
                                "record",
                                section.optString("id"),
                                head.optString("sourceHash")
                        );
                        if (baseline != null && NativeResourceBook.accepted(acceptedBook, "record", baseline)) {
                            acceptedSources.put(section.optString("id"), baseline);
                        }
                    }
                }
            }
        }
        final Ledger accepted = acceptedLedger(
                acceptedBook,
                stockBook,
                stock.optString("id"),
                asOf,
                movements,
                acceptedSources
        );
        if (!sourceProblem.isBlank()) {
            accepted.issue = sourceProblem;
        }
        // The supply extension runs last, after every local adjustment and issue has been applied.
        NativeSupply.extendAcceptedLedger(store, stock, asOf, accepted, acceptedBook);
        return accepted;
    }

    /**
     * Tallies every non-draft movement of the item dated on or before asOf, without a saved-status
     * check. Each row is validated first. A row that fails sets the issue and its quantity is not
     * added.
     */
    private static Ledger localLedger(NativeStore store, JSONObject stock, String asOf) {
        final Ledger ledger = new Ledger();
        final JSONArray rows = store.list("movement", stock.optString("site"), "logistics");
        int openingCount = 0;
        for (int i = 0; i < rows.length(); i++) {
            final JSONObject row = rows.optJSONObject(i);
            final JSONObject body = row.optJSONObject("body");
            if (!body.optString("stockId").equals(stock.optString("id"))) {
                continue;
            }
            if (row.optString("status").equals("draft")) {
                ledger.draftCount++;
                continue;
            }
            if (body.optString("date").compareTo(asOf) > 0) {
                continue;
            }
            ledger.entries.put(row);
            try {
                prepare(store, stock.optString("site"), row.optString("id"), body, row, false);
                final BigDecimal qty = NativeRules.quantity(body.optString("quantity"));
                switch (body.optString("movementKind")) {
                    // A later opening replaces an earlier one instead of adding to it. With
                    // openings of 5 and 7, opening ends as whichever came last, and the count
                    // below flags the conflict, so balance() is null.
                    case "opening" -> {
                        openingCount++;
                        ledger.opening = qty;
                    }
                    case "receipt" -> ledger.incoming = ledger.incoming.add(qty);
                    case "issue" -> ledger.issued = ledger.issued.add(qty);
                    default -> throw new IllegalArgumentException("Jenis pergerakan belum dikenali.");
                }
            } catch (Exception problem) {
                ledger.issue = problem.getMessage();
            }
        }
        if (openingCount > 1) {
            ledger.issue = "Ada beberapa stok awal. Periksa sumber.";
        }
        NativeSupply.extendLedger(store, stock, asOf, ledger);
        return ledger;
    }

    /**
     * Copies the refill's id, unit and liters into the draft, together with a fingerprint and a
     * text snapshot that prepare checks against each other later. confirmed is reset to "false",
     * so every new binding must be confirmed again.
     */
    static void bindFuel(final JSONObject draft, final JSONObject fuel) {
        final JSONObject body = fuel.optJSONObject("body");
        NativeJson.put(draft, "sourceActivityId", fuel.optString("id"));
        NativeJson.put(draft, "unitId", body.optString("unitId"));
        NativeJson.put(draft, "quantity", body.optString("liter"));
        NativeJson.put(draft, "sourceFingerprint", NativeJson.fingerprint(fuel));
        NativeJson.put(draft, "sourceSnapshot", fuel.toString());
        NativeJson.put(draft, "confirmed", "false");
    }

    /**
     * Uses the operational proof in the draft for this source id when there is one, and wraps any
     * verification failure. Otherwise it looks the id up locally and returns the record only if it
     * is a fuel record of this site, else null.
     */
    static JSONObject resolveFuel(
            final NativeStore store,
            final String site,
            final JSONObject draft
    ) {
        final JSONObject proof = NativeOperationalSources.proof(
                draft,
                "fuel",
                draft.optString("sourceActivityId")
        );
        if (proof != null) {
            try {
                return NativeOperationalSources.verifyStoredProof(store, site, proof).optJSONObject("record");
            } catch (Exception wrong) {
                throw new IllegalArgumentException("Sumber pengisian bersama perlu diperiksa kembali.", wrong);
            }
        }
        final JSONObject local = store.get(draft.optString("sourceActivityId"));
        return local == null || !local.optString("kind").equals("fuel") || !local.optString("site").equals(site)
                ? null
                : local;
    }

    /**
     * A refill that arrives with an operational proof is first registered through select and then
     * bound from the proof's record, not from the outer object. Any failure in that path is
     * wrapped in one message.
     */
    static void bindFuel(
            final NativeStore store,
            final String site,
            final JSONObject draft,
            final JSONObject fuel
    ) {
        JSONObject proof = fuel.optJSONObject("_operationalProof");
        if (proof != null) {
            try {
                NativeOperationalSources.select(store, site, draft, proof);
                bindFuel(draft, proof.optJSONObject("record"));
            } catch (Exception wrong) {
                throw new IllegalArgumentException("Sumber pengisian bersama belum dapat dipilih.", wrong);
            }
        } else {
            bindFuel(draft, fuel);
        }
    }

    /**
     * Mutable running totals for one item. A null opening means the opening is unknown, and a
     * non-empty issue means the figures must not be used.
     */
    static final class Ledger {
        BigDecimal opening;
        BigDecimal incoming = BigDecimal.ZERO;
        BigDecimal issued = BigDecimal.ZERO;
        BigDecimal adjustment = BigDecimal.ZERO;
        /**
         * pendingCount is raised only by acceptedLedger and counts the movements layered onto the
         * accepted book. draftCount counts drafts that were skipped.
         */
        int pendingCount;
        int draftCount;
        String issue = "";
        /**
         * Rows that were counted or tried, including ones whose validation failed.
         */
        final JSONArray entries = new JSONArray();
        JSONObject acceptedBook;
        JSONObject stockBook;

        /**
         * Computes opening + incoming − issued + adjustment, for example 10 + 5 − 3 + (−1) = 11.
         * The result is null whenever the opening is unknown or an issue is recorded.
         */
        BigDecimal balance() {
            return opening == null || !issue.isEmpty()
                    ? null
                    : opening.add(incoming).subtract(issued).add(adjustment);
        }
    }
}
