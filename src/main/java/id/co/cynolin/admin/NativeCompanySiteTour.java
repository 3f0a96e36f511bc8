/*
 * Checks a site summary JSON from the server against a fixed contract and returns a copy only if
 * every check passes, throwing IllegalArgumentException through need at the first failure. It
 * walks summary, then sites, projects, cards and items in that order. At each level keys demands
 * an exact key set, text enforces string limits, and integer enforces whole-number limits. After
 * the structure passes, it recomputes the hash of the summary without its contentHash field and
 * compares it with the sealed value.
 */
package id.co.cynolin.admin;

import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeCompanySiteTour {
    /**
     * Each project must carry exactly these four cards in this order, because position c is
     * compared with CARDS.get(c).
     */
    static final List<String> CARDS = List.of("physical", "fuel", "equipment", "stock");
    private static final Set<String> STATES = Set.of("ready", "missing", "unknown", "conflict", "incomplete", "unsupported");

    private NativeCompanySiteTour() {}

    private static void need(boolean ok, String message) {
        if (!ok) throw new IllegalArgumentException(message);
    }

    /**
     * Requires the key set to match exactly, ignoring order: a missing key or an extra key both
     * fail.
     */
    private static void keys(JSONObject object, String... expected) {
        Set<String> actual = new HashSet<>();
        object.keys().forEachRemaining(actual::add);
        need(actual.equals(Set.of(expected)), "Struktur ringkasan site berbeda dari kontrak.");
    }

    /**
     * Rejects non-strings (including JSONObject.NULL and numbers), strings longer than max UTF-16
     * chars, blanks unless blankAllowed, and any ISO control character such as tab or newline; the
     * value is returned untrimmed.
     */
    private static String text(JSONObject object, String key, int max, boolean blankAllowed) {
        Object value = object.opt(key);
        need(value instanceof String, "Keterangan ringkasan site belum sah.");
        String raw = (String) value;
        need(raw.length() <= max && (blankAllowed || !raw.isBlank())
                && !raw.codePoints().anyMatch(Character::isISOControl), "Keterangan ringkasan site belum sah.");
        return raw;
    }

    /**
     * Accepts non-negative whole numbers up to max: 3.0 passes, but 3.5 fails because its double
     * and long values differ; NaN and infinities are excluded first, and Booleans are not Numbers.
     */
    private static boolean integer(Object value, long max) {
        return value instanceof Number n && Double.isFinite(n.doubleValue())
                && n.doubleValue() >= 0 && n.doubleValue() == n.longValue() && n.longValue() <= max;
    }

    static JSONObject checked(JSONObject summary, String account, String date) {
        need(summary != null && account != null && !account.isBlank() && NativeRules.validDate(date),
                "Akun atau tanggal ringkasan site belum tersedia.");
        keys(summary, "schema", "accountId", "date", "generatedAt", "contentHash", "sites");
        need(integer(summary.opt("schema"), 1) && summary.optInt("schema") == 1, "Versi ringkasan site belum didukung.");
        // Exact string equality with the caller's values, with no trimming or case folding.
        need(text(summary, "accountId", 160, false).equals(account)
                && text(summary, "date", 10, false).equals(date), "Akun atau tanggal ringkasan site berbeda. Periksa kembali.");
        try {
            // Any parse failure is rethrown as IllegalArgumentException, so callers only ever see
            // that one exception type from this method.
            Instant.parse(text(summary, "generatedAt", 64, false));
        } catch (Exception error) {
            throw new IllegalArgumentException("Waktu ringkasan site belum sah.");
        }
        String sealed = text(summary, "contentHash", 71, false);
        // The prefix is 7 characters and the digest is 64 lowercase hex characters, which gives
        // the limit of 71 used above.
        need(sealed.matches("sha256:[a-f0-9]{64}"), "Hash ringkasan site belum sah.");
        JSONArray sites = summary.optJSONArray("sites");
        need(sites != null && sites.length() <= 64, "Daftar site melebihi batas pemeriksaan.");
        // projectIds is shared across all sites, so the same projectId under two different sites
        // is rejected, not only within one site.
        Set<String> siteIds = new HashSet<>(), projectIds = new HashSet<>();
        for (int s = 0; s < sites.length(); s++) {
            JSONObject site = sites.optJSONObject(s);
            need(site != null, "Identitas site belum tersedia.");
            keys(site, "site", "label", "projects");
            need(siteIds.add(text(site, "site", 160, false)), "Site ringkasan berulang.");
            text(site, "label", 240, false);
            JSONArray projects = site.optJSONArray("projects");
            need(projects != null && projects.length() <= 32, "Daftar proyek site melebihi batas pemeriksaan.");
            for (int p = 0; p < projects.length(); p++) {
                JSONObject project = projects.optJSONObject(p);
                need(project != null, "Identitas proyek belum tersedia.");
                keys(project, "projectId", "title", "asOfDate", "cards");
                need(projectIds.add(text(project, "projectId", 160, false)), "Identitas proyek ringkasan berulang.");
                text(project, "title", 240, false);
                // asOfDate may be JSON null; a present value must be a valid date that is not
                // after the summary date, compared as strings.
                if (project.opt("asOfDate") != JSONObject.NULL) {
                    String asOf = text(project, "asOfDate", 10, false);
                    need(NativeRules.validDate(asOf) && asOf.compareTo(date) <= 0,
                            "Tanggal sumber proyek belum sah.");
                }
                JSONArray cards = project.optJSONArray("cards");
                need(cards != null && cards.length() == CARDS.size(), "Bagian ringkasan site belum lengkap.");
                for (int c = 0; c < cards.length(); c++) {
                    JSONObject card = cards.optJSONObject(c);
                    need(card != null, "Bagian ringkasan site belum tersedia.");
                    keys(card, "id", "title", "state", "items", "issueCount", "hasMore");
                    need(CARDS.get(c).equals(text(card, "id", 40, false)), "Identitas bagian ringkasan site berbeda.");
                    text(card, "title", 80, false);
                    String state = text(card, "state", 40, false);
                    need(STATES.contains(state), "Status ringkasan site belum sah.");
                    // issueCount must be a whole number from 0 to Integer.MAX_VALUE, and hasMore
                    // must be a real Boolean, not the string "true".
                    need(integer(card.opt("issueCount"), Integer.MAX_VALUE) && card.opt("hasMore") instanceof Boolean,
                            "Kelengkapan ringkasan site belum sah.");
                    // hasMore may only be true when state is "incomplete".
                    need(!card.optBoolean("hasMore") || state.equals("incomplete"),
                            "Rincian parsial tidak boleh dinyatakan lengkap.");
                    JSONArray items = card.optJSONArray("items");
                    need(items != null && items.length() <= 32, "Rincian ringkasan site melebihi batas pemeriksaan.");
                    // Only "ready" cards may list items; every other state, including
                    // "incomplete", must have an empty items array.
                    need(state.equals("ready") || items.length() == 0,
                            "Sumber belum pasti tidak boleh menghasilkan angka.");
                    // Item keys only need to be unique within one card; the set starts fresh for
                    // each card.
                    Set<String> keys = new HashSet<>();
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        need(item != null, "Rincian ringkasan site belum tersedia.");
                        keys(item, "key", "label", "value", "unit");
                        need(keys.add(text(item, "key", 240, false)), "Identitas rincian ringkasan site berulang.");
                        text(item, "label", 240, false);
                        text(item, "unit", 40, true);
                        Object value = item.opt("value");
                        // Because && binds tighter than ||, this accepts JSON null or a finite
                        // number.
                        need(value == JSONObject.NULL || value instanceof Number n
                                && Double.isFinite(n.doubleValue()), "Angka ringkasan site belum sah.");
                    }
                }
            }
        }
        // The hash is taken over a copy with contentHash removed, so the sealed value is not part
        // of its own input and summary itself is not edited.
        JSONObject unsigned = NativeJson.copy(summary);
        unsigned.remove("contentHash");
        need(NativeOffice.hash(unsigned).equals(sealed),
                "Isi ringkasan site tidak cocok dengan hash server.");
        return NativeJson.copy(summary);
    }
}
