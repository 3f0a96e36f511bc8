/*
 * Reads fuel data for one site out of the shared store and reduces it to JSON results for stock
 * lists and liter totals. stocks filters the generic stock choices down to saved BBM items counted
 * in liters. records gathers the site's draft and saved fuel records and, unless told otherwise,
 * drops those hidden on this device through NativeFuelDeletion. totals and cumulativeUsage both
 * start from that visible list. totals sums fillings and measured use for one date, while
 * cumulativeUsage sums measured use up to a cutoff date. Each reports its liters as null whenever
 * any counted record cannot be parsed.
 */
package id.co.cynolin.admin;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeFuelData {
    private NativeFuelData() {
    }

    /** Saved stock records of category BBM measured in liters. */
    static JSONArray stocks(NativeStore store, String site) {
        // A choice is kept only if every test passes, and ids.add runs last in the chain. A
        // rejected choice therefore does not claim its id, and among the accepted choices the
        // first one with a given id wins. Each kept entry is copied before it is added to the
        // result.
        JSONArray all = NativeWork.stockChoices(store, site), out = new JSONArray();
        java.util.Set<String> ids = new java.util.HashSet<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject choice = all.optJSONObject(i), body = choice == null ? null : choice.optJSONObject("body");
            if (body != null && site.equals(choice.optString("site")) && choice.optString("kind").equals("stock")
                    && choice.optString("status").equals("saved") && body.optString("category").equals("BBM")
                    && body.optString("unit").trim().equalsIgnoreCase("liter") && !choice.optString("id").isBlank()
                    && ids.add(choice.optString("id"))) out.put(NativeJson.copy(choice));
        }
        return out;
    }

    /** Draft and saved fuel records of the site with a body, deduplicated by id. */
    static JSONArray records(NativeStore store, String site, boolean includeHidden) {
        JSONArray all = store.list("fuel", site, "infrastructure"), out = new JSONArray();
        java.util.Set<String> ids = new java.util.HashSet<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject record = all.optJSONObject(i);
            // ids.add runs before the hidden check. A hidden record still claims its id, so any
            // later duplicate with the same id is also dropped, even when it is not hidden itself.
            if (record != null && record.optString("site").equals(site) && record.optString("kind").equals("fuel")
                    && java.util.Set.of("draft", "saved").contains(record.optString("status"))
                    && record.optJSONObject("body") != null && !record.optString("id").isBlank()
                    && ids.add(record.optString("id"))
                    && (includeHidden || !NativeFuelDeletion.hidden(store, site, record.optString("id")))) {
                out.put(NativeJson.copy(record));
            }
        }
        return out;
    }

    /** Filled and measured-use totals of the saved records on one date. */
    static JSONObject totals(NativeStore store, String site, String date) {
        if (!NativeRules.validDate(date)) throw new IllegalArgumentException("Pilih tanggal BBM yang benar.");
        BigDecimal filled = BigDecimal.ZERO, used = BigDecimal.ZERO;
        JSONArray records = records(store, site, false);
        int invalid = 0, filledRows = 0, drafts = 0, usedRows = 0;
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i), body = record.optJSONObject("body");
            // The body is never null here, because records only returns entries that have one.
            if (!date.equals(body.optString("date"))) continue;
            // Drafts on the date are counted but never summed, and they are left out of
            // reportCount.
            if (record.optString("status").equals("draft")) { drafts++; continue; }
            // A parse failure from NativeRules.quantity, a zero or negative amount and an unknown
            // aksi are all caught below, so each of them adds one to invalid and adds nothing to
            // the sums.
            try {
                BigDecimal liter = NativeRules.quantity(body.optString("liter"));
                if (liter.signum() <= 0) throw new IllegalArgumentException("Jumlah BBM harus lebih dari nol.");
                switch (body.optString("aksi")) {
                    case "Pengisian" -> { filled = filled.add(liter); filledRows++; }
                    case "Pemakaian terukur" -> { used = used.add(liter); usedRows++; }
                    default -> throw new IllegalArgumentException("Jenis pencatatan BBM belum dikenali.");
                }
            } catch (Exception error) { invalid++; }
        }
        String issue = invalid == 0 ? "" : "Ada " + invalid
                + " catatan BBM yang belum dapat dihitung. Periksa jenis pencatatan dan jumlah liternya.";
        // A single invalid row nulls both totals, even if the other rows are fine.
        // stripTrailingZeros followed by toPlainString keeps the text free of exponents. For
        // example, fillings of 10 and 5.50 give "15.5", and a sum of 100 gives "100" instead of
        // "1E+2".
        Object maximumFilled = filledRows == 0 || invalid > 0 ? JSONObject.NULL : filled.stripTrailingZeros().toPlainString();
        Object maximumUsed = usedRows == 0 || invalid > 0 ? JSONObject.NULL : used.stripTrailingZeros().toPlainString();
        return NativePlanning.obj("site", site, "date", date, "filledLiter", maximumFilled,
                "usedLiter", maximumUsed, "filledCount", filledRows, "usedCount", usedRows,
                "reportCount", filledRows + usedRows + invalid, "validReportCount", filledRows + usedRows,
                "draftCount", drafts, "invalidCount", invalid,
                "issue", issue, "basis", "visible-owned-saved-fuel-records");
    }

    /** Saved measured use through the supplied cutoff; fillings are excluded. */
    static JSONObject cumulativeUsage(NativeStore store, String site, String cutoff) {
        if (!NativeRules.validDate(cutoff)) throw new IllegalArgumentException("Pilih tanggal BBM yang benar.");
        BigDecimal used = BigDecimal.ZERO;
        JSONArray records = records(store, site, false);
        int invalid = 0, usageRows = 0;
        String first = "", last = "";
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i), body = record.optJSONObject("body");
            // Drafts and fillings are skipped before any check, so they are never counted as
            // invalid.
            if (!record.optString("status").equals("saved") || body.optString("aksi").equals("Pengisian")) continue;
            String date = body.optString("date");
            // A bad date counts as invalid even though its position relative to the cutoff is
            // unknown.
            if (!NativeRules.validDate(date)) { invalid++; continue; }
            // Dates are compared as text. Rows after the cutoff are skipped before their aksi or
            // amount is checked, so a broken row dated after the cutoff does not make the result
            // invalid.
            if (date.compareTo(cutoff) > 0) continue;
            try {
                if (!body.optString("aksi").equals("Pemakaian terukur")) throw new IllegalArgumentException();
                BigDecimal liter = NativeRules.quantity(body.optString("liter"));
                if (liter.signum() <= 0) throw new IllegalArgumentException();
                used = used.add(liter);
                usageRows++;
                // first and last follow only the rows that were actually summed. They stay blank,
                // and are reported as null, when no row qualifies.
                if (first.isBlank() || date.compareTo(first) < 0) first = date;
                if (last.isBlank() || date.compareTo(last) > 0) last = date;
            } catch (Exception error) {
                invalid++;
            }
        }
        String issue = invalid == 0 ? "" : "Ada " + invalid
                + " catatan yang belum dapat dihitung sebagai pemakaian kumulatif. Periksa tanggal, jenis pencatatan dan jumlah liternya.";
        Object amount = usageRows == 0 || invalid > 0 ? JSONObject.NULL : used.stripTrailingZeros().toPlainString();
        return NativePlanning.obj("site", site, "asOf", cutoff, "usedLiter", amount,
                "usedCount", usageRows, "invalidCount", invalid, "issue", issue,
                "firstDate", first.isBlank() ? JSONObject.NULL : first,
                "lastDate", last.isBlank() ? JSONObject.NULL : last,
                "basis", "visible-owned-saved-measured-usage-through-cutoff");
    }
}
