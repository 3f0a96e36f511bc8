/*
 * Validates the topic and book date, checks job access for the stock list, then reads under the
 * site's lease and inside a read transaction, and rechecks the captured store and site scope
 * before and after the read. readBound first checks that the site's stock, movement and supply
 * rows stay within the size limits. It then walks the stock choices, reads ledgers for at most
 * MAX_ITEMS matching items, and writes the summary text from the same items array that is
 * returned. Every rejection is an IllegalStateException from require, carrying a message meant for
 * the user.
 */
package id.co.cynolin.admin;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.math.BigDecimal;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds a short stock or spare-part summary for the current site as of a book date, returning
 * both display text and per-item JSON.
 */
final class NativeAssistantStockSummary {
    /**
     * Caps how many items get a ledger read and a line in the summary; items beyond it are only
     * counted.
     */
    static final int MAX_ITEMS = 12;
    /**
     * Limit on the whole choices array. Exceeding it rejects the request instead of truncating.
     */
    private static final int MAX_ROWS = 2_000;

    private NativeAssistantStockSummary() {}

    /**
     * Returns an object with schema, summary, items and counts, or throws through require. Topic
     * must be exactly "stock" or "spare".
     */
    static org.json.JSONObject read(NativeFeatureHost host, String topic, String date)
            throws Exception {
        require(host != null && Set.of("stock", "spare").contains(topic),
                "Pilih topik barang atau suku cadang.");
        // Rejects malformed dates, year zero and dates after today, compared as strings against
        // NativeRules.today().
        require(NativeRules.validDate(date) && !date.startsWith("0000-")
                        && date.compareTo(NativeRules.today()) <= 0,
                "Pilih tanggal buku yang sah dan tidak mendatang.");
        // Captured before the access check and the lease, so both later requireScope calls compare
        // against the scope the request started with.
        JSONObject scope = NativeAssistantAgentTools.captureScope(host);
        // Both topics are authorised through the same "list:stock" route.
        require(NativeJobAccess.workRoute(host.jobDesk(), host.authorizationJobDesk(),
                        host.manager(), "list:stock", host.store(), host.site()),
                "Daftar persediaan belum tersedia untuk tugas yang dipilih.");
        // The scope is rechecked under the site lease, so a store or site change between capture
        // and locking aborts before any read.
        synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) {
            NativeAssistantAgentTools.requireScope(host, scope);
            SQLiteDatabase db = host.store().getReadableDatabase();
            // The transaction is opened only when none is active; an enclosing caller's
            // transaction is left for that caller to finish.
            boolean owns = !db.inTransaction();
            if (owns) db.beginTransactionNonExclusive();
            try {
                JSONObject result = readBound(host, topic, date);
                // If the scope changed during the read, this throws before
                // setTransactionSuccessful, so nothing from the old scope is returned.
                NativeAssistantAgentTools.requireScope(host, scope);
                if (owns) db.setTransactionSuccessful();
                return result;
            } finally {
                // When setTransactionSuccessful was skipped because of an exception,
                // endTransaction rolls back. Only reads ran, so this just closes the transaction.
                if (owns) db.endTransaction();
            }
        }
    }

    /**
     * Relies on read already holding the site lease and a transaction, so the size checks and the
     * item reads see the same data.
     */
    private static JSONObject readBound(NativeFeatureHost host, String topic, String date) {
        long records;
        long bytes;
        SQLiteDatabase db = host.store().getReadableDatabase();
        // Size guard before any record is loaded. CAST AS BLOB makes length() count bytes rather
        // than characters.
        try (android.database.Cursor c = db.rawQuery(
                "SELECT COUNT(*),COALESCE(SUM(length(CAST(body AS BLOB))),0) "
                        + "FROM records WHERE site=? AND kind IN ('stock','movement')",
                new String[]{host.site()})) {
            // COUNT with no GROUP BY always yields exactly one row, so moveToFirst succeeds even
            // for an empty site, and COALESCE turns the empty SUM into 0.
            c.moveToFirst();
            records = c.getLong(0);
            bytes = c.getLong(1);
        }
        // A supply row is counted once when its site or its target_site matches, even when both
        // do.
        try (android.database.Cursor c = db.rawQuery(
                "SELECT COUNT(*),COALESCE(SUM(length(CAST(data AS BLOB))),0) "
                        + "FROM supply_records WHERE site=? OR target_site=?",
                new String[]{host.site(), host.site()})) {
            c.moveToFirst();
            records += c.getLong(0);
            bytes += c.getLong(1);
        }
        // Limits are 10,000 records and 64 MiB (64L << 20 = 67,108,864 bytes), summed across both
        // tables.
        require(records <= 10_000 && bytes <= 64L << 20,
                "Buku barang terlalu besar untuk ringkasan singkat. Buka rincian dan "
                        + "persempit pemeriksaan.");
        // A null result is caught by the require below before length is used.
        JSONArray choices = NativeWork.stockChoices(host.store(), host.site());
        JSONArray items = new JSONArray();
        require(choices != null && choices.length() <= MAX_ROWS,
                "Daftar barang terlalu banyak untuk ringkasan singkat. Buka daftar dan "
                        + "persempit pemeriksaan.");
        int total = 0;
        int conflicts = 0;
        int unknown = 0;
        int negative = 0;
        for (int index = 0; index < choices.length(); index++) {
            JSONObject record = choices.optJSONObject(index);
            // The item fields live in the record's "body" object, while kind, status, site and the
            // conflict flag are read from the outer record.
            JSONObject item = record == null ? null : record.optJSONObject("body");
            // Only saved stock records of this exact site count. Since && binds tighter than ||,
            // the last clause skips non-Sparepart items only for the spare topic.
            if (item == null || !record.optString("kind").equals("stock")
                    || !record.optString("status").equals("saved")
                    || !host.site().equals(record.optString("site"))
                    || topic.equals("spare")
                    && !item.optString("category").equals("Sparepart")) continue;
            // total and conflicts cover every matching item, including those past MAX_ITEMS.
            total++;
            // A conflict flag on either the outer record or the body marks the item.
            boolean conflict = record.optBoolean("_conflict")
                    || item.optBoolean("_conflict");
            if (conflict) conflicts++;
            // Ledgers are read only for the first MAX_ITEMS items; the rest are only counted.
            if (items.length() >= MAX_ITEMS) continue;
            BigDecimal balance = null;
            String reason = "Buku barang belum dapat diperiksa.";
            // The unit is sanitised before the blank check, so a unit made only of control
            // characters counts as missing.
            String unit = text(item.optString("unit"));
            // Conflicting or unitless items skip the ledger, so their balance stays null.
            if (conflict) reason = "Ada perbedaan data; saldo belum dapat dipastikan.";
            else if (unit.isBlank()) reason = "Satuan barang perlu diperiksa.";
            else try {
                // Builds the ledger up to the requested book date for this record.
                NativeStock.Ledger ledger = NativeStock.ledger(host.store(), record, date);
                balance = ledger.balance();
                // An empty reason marks a known balance. A blank ledger issue means the opening
                // stock is missing.
                reason = balance != null ? ""
                        : ledger.issue.isBlank() ? "Stok awal belum tercatat."
                        : "Buku belum lengkap; periksa acuan dan pergerakan barang.";
            } catch (Exception ignored) {
                // The default reason stays when the ledger cannot be read.
            }
            // unknown and negative count shown items only.
            if (balance == null) unknown++;
            else if (balance.signum() < 0) negative++;
            // Stores the balance with trailing zeros removed, so 5.000 is stored as 5.
            items.put(obj(
                    "name", text(item.optString("name")),
                    "location", text(item.optString("location")),
                    "unit", unit,
                    "balance", balance == null ? JSONObject.NULL : balance.stripTrailingZeros(),
                    "reason", reason));
        }
        // For example, 15 matching items with 12 shown gives truncated = true.
        boolean truncated = total > items.length();
        StringBuilder summary = new StringBuilder(topic.equals("spare")
                ? "Suku cadang" : "Barang").append(" terdaftar: ").append(total).append(" jenis.");
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            summary.append("\n• ").append(item.optString("name"));
            if (!item.optString("location").isBlank())
                summary.append(" · ").append(item.optString("location"));
            summary.append(": ");
            if (item.isNull("balance")) summary.append("saldo belum diketahui — ")
                    .append(item.optString("reason"));
            else {
                // Rebuilt from the stored value's string. For example, a balance of 10.00 is
                // stored as 1E+1, and toPlainString prints it as "10".
                BigDecimal balance = new BigDecimal(item.opt("balance").toString());
                summary.append(balance.stripTrailingZeros().toPlainString()).append(' ')
                        .append(item.optString("unit"));
                // Negative balances are still printed with their unit, followed by the warning.
                if (balance.signum() < 0) summary.append(" (negatif; perlu diperiksa)");
            }
        }
        // Conflicts are counted over all matching items, so this line can name items that do not
        // appear in the list.
        if (conflicts > 0) summary.append("\n").append(conflicts)
                .append(" jenis barang memiliki perbedaan data; saldonya belum boleh dianggap pasti.");
        if (truncated) summary.append("\nDitampilkan ").append(items.length())
                .append(" dari ").append(total).append(" jenis; saldo barang lainnya "
                        + "belum dibaca pada ringkasan ini.");
        summary.append("\nSaldo buku s.d. ").append(date)
                .append(". Tiap barang dan satuan ditampilkan terpisah; jumlah jenis bukan "
                        + "jumlah stok fisik.");
        // registeredItems and conflictingItems cover every matching item, while the unknown and
        // negative counts cover shown items only.
        return obj("schema", 1, "summary", summary.toString(), "items", items,
                "counts", obj("registeredItems", total, "shownItems", items.length(),
                        "conflictingItems", conflicts, "unknownShownBalances", unknown,
                        "negativeShownBalances", negative, "truncated", truncated));
    }

    /**
     * Example: "  A\tB " becomes "A B", because the tab turns into a space and trim removes the
     * outer spaces.
     */
    private static String text(String value) {
        // Control and format characters become spaces. The result is capped at 120 code points
        // plus an ellipsis, and offsetByCodePoints keeps surrogate pairs whole.
        String safe = value == null ? "" : value.replaceAll("[\\p{Cntrl}\\p{Cf}]", " ").trim();
        if (safe.codePointCount(0, safe.length()) > 120) safe = safe.substring(0,
                safe.offsetByCodePoints(0, 120)) + "…";
        return safe;
    }

    /**
     * Takes alternating keys and values, as every call in this class passes them.
     */
    private static JSONObject obj(Object... values) {
        return NativeSupply.obj(values);
    }

    /**
     * The message is Indonesian text meant to reach the user as is.
     */
    private static void require(boolean ok, String message) {
        // Callers in this class put the whole condition in one call, so the first failing check
        // sets the message.
        if (!ok) throw new IllegalStateException(message);
    }
}
