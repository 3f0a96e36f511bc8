/*
 * Answers Assistant questions about unit fuel fillings for one selected date and never writes.
 * read validates the date, rejects stock questions, checks job access and scope, then holds the
 * site lease and a read transaction around readBound. readBound screens the question's period
 * wording and enforces size limits. It merges own records and, when allowed, proof-verified shared
 * records into one id-keyed map through add, and resolves the unit and fuel scope with query. It
 * then totals daily and cumulative liters. Any ambiguity returns a clarify payload with null
 * liters; any record whose effect is uncertain turns the matching total to null in the result.
 */
package id.co.cynolin.admin;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Read-only fuel-log capability for the Assistant. Fuel filling is never a stock
 * balance request and never silently merges separate days or ignores a selected
 * unit/fuel scope.
 */
final class NativeAssistantFuelFacts {
    /**
     * One cap reused for the unit catalog, the SQL row count, own records, own plus shared records
     * and the merged map.
     */
    private static final int MAX_ROWS = 2_000;

    private NativeAssistantFuelFacts() {
    }

    /**
     * Every call passes alternating keys and values, so argument order matters and a missing value
     * shifts all later pairs.
     */
    private static JSONObject json(Object... fields) {
        return NativeSupply.obj(fields);
    }

    /**
     * Every failed check becomes an IllegalStateException carrying a user-facing message. Checks
     * inside try blocks below are therefore caught like any other failure.
     */
    private static void need(boolean ok, String message) {
        if (!ok) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * terms is inserted as a raw regex alternation, so callers may pass groups and multi-word
     * phrases. A null question is matched as "".
     */
    private static boolean has(String raw, String terms) {
        // The word boundaries sit outside the group, so every alternative must stand as whole
        // words in the command() form of the text. For example, "isi" matches "isi solar" but not
        // "isian". A new Pattern is compiled on each call.
        return Pattern.compile("(?iu)\\b(?:" + terms + ")\\b")
                .matcher(NativeAssistantLanguage.command(raw == null ? "" : raw)).find();
    }

    /**
     * Also used as the first test in mode, so these words override every other keyword.
     */
    static boolean stockRequest(String raw) {
        return has(raw, "stok|saldo|persediaan");
    }

    /**
     * Order decides the mode: stock words win over consumption words, which win over filling
     * words. Without any keyword, only driver, operator and fleet job desks default to filling.
     * Other job desks get "stock", which read rejects.
     */
    static String mode(NativeFeatureHost host, String question) {
        // Example: "stok solar yang dipakai" contains both "stok" and "dipakai"; this line returns
        // "stock" before consumption is tested.
        if (stockRequest(question)) return "stock";
        if (has(question, "pemakaian|konsumsi|terbakar|terpakai|dipakai|pemakaian terukur")) return "consumption";
        if (has(question, "pengisian|diisi|isikan|isi|mengisi")) return "filling";
        // The job desk is compared by exact, case-sensitive string equality.
        if (Set.of("driver", "operator", "fleet").contains(host.jobDesk())) return "filling";
        return "stock";
    }

    /**
     * Example: 12.500 prints as "12.5". 100.0 strips to 1E+2, and toPlainString prints that as
     * "100" rather than in exponent form.
     */
    private static String number(BigDecimal value) {
        return value.stripTrailingZeros().toPlainString();
    }

    private static String safe(String value) {
        // Control and format characters become spaces. The result is at most 100 characters, plus
        // an ellipsis when cut.
        String text = value == null ? "" : value.replaceAll("[\\p{Cntrl}\\p{Cf}]", " ").trim();
        return text.length() > 100 ? text.substring(0, 100) + "…" : text;
    }

    /**
     * All liter fields are JSON null and inspected is false, so no number can be read from a
     * clarification. The counts keys mirror those of readBound's result, which lets callers read
     * either shape the same way.
     */
    private static JSONObject clarify(String message) {
        return json("schema", 1, "status", "clarify", "inspected", false,
                "summary", message, "route", "list:fuel", "source", "native_scope_clarification",
                "items", new JSONArray(), "counts", json("mode", "clarification", "clarificationRequired", true,
                        "dailyFillingL", JSONObject.NULL, "cumulativeFillingL", JSONObject.NULL,
                        "recordedDailyFillingL", JSONObject.NULL, "recordedCumulativeFillingL", JSONObject.NULL,
                        "measuredConsumptionL", JSONObject.NULL));
    }

    /**
     * Returns "" only when the question fits the one selected date. Example: "2024-05-01 dan
     * 2024-05-02" holds two distinct ISO dates and asks for one; the same date repeated counts
     * once.
     */
    private static String periodIssue(String raw, String selectedDate) {
        // Checks run in a fixed order and the first match wins: period or time-of-day words, or "N
        // hari", such as "3 hari"; then several ISO dates, a bare "tgl 5", or range words; then a
        // parsed date that differs from the selection; then "hari ini" mixed with another relative
        // day.
        if (has(raw, "minggu|mingguan|bulan|bulanan|tahun|tahunan|shift|periode|rentang|senin|selasa|rabu|kamis|jumat|sabtu|pagi|siang|sore|malam|pukul|jam|menit")
                || Pattern.compile("(?iu)\\b[0-9]+\\s+hari\\b").matcher(raw).find()) {
            return "Rekap ini memakai satu tanggal penuh dan kumulatif s.d. tanggal itu. Untuk periode atau shift, sebutkan satu tanggal dahulu; saya belum menampilkan jumlah.";
        }
        // The set drops repeated dates, so the same date written twice still counts as one.
        Set<String> dates = new LinkedHashSet<>();
        Matcher date = Pattern.compile("\\b20[0-9]{2}-[0-9]{2}-[0-9]{2}\\b").matcher(raw);
        while (date.find()) dates.add(date.group());
        // "tanggal 12" with no ISO date counts as a request for a date other than the selected
        // one. Because the check needs dates.isEmpty(), it does not fire when a full ISO date is
        // present.
        if (dates.size() > 1 || (dates.isEmpty() && Pattern.compile("(?iu)\\b(?:tanggal|tgl)\\s+[0-9]").matcher(raw).find())
                || has(raw, "antara|sejak")) {
            return "Pilih satu tanggal, misalnya " + selectedDate
                    + ". Rekap rentang tanggal belum dihitung; saya tidak memakai angka hari ini sebagai pengganti.";
        }
        // Parsing runs on the command() form, while the regex checks above run on the raw text.
        String command = NativeAssistantLanguage.command(raw);
        // Relative words in the question resolve against today's date, not against the selected
        // date.
        String parsed = NativeAssistantAgentPlan.date(command, LocalDate.parse(NativeRules.today()));
        // A blank parse means no date was recognised, so the selected date stands.
        if (!parsed.isBlank() && !parsed.equals(selectedDate)) {
            return "Tanggal pertanyaan berbeda dari tanggal yang diperiksa. Pastikan satu tanggal dahulu sebelum jumlah ditampilkan.";
        }
        // Example: "hari ini dan kemarin" names two days; they are never summed together.
        if (has(raw, "hari ini") && has(raw, "kemarin|lusa|besok")) {
            return "Sebutkan satu tanggal pengisian dahulu; beberapa tanggal tidak digabung otomatis.";
        }
        return "";
    }

    /**
     * Keys are normalized names, so codes written differently that normalize alike share one key
     * and collect all their ids. The first spelling is kept as the label.
     */
    private static void unitName(Map<String, Set<String>> ids, Map<String, String> labels, String id, String name) {
        // Blank ids or names add nothing, so records without a unit code never become matchable
        // names.
        if (id.isBlank() || name.isBlank()) return;
        String key = NativeStock.norm(name);
        ids.computeIfAbsent(key, ignored -> new LinkedHashSet<>()).add(id);
        labels.putIfAbsent(key, name);
    }

    /**
     * True when the token lies wholly inside any matched unit-name occurrence. Example: spans
     * [5,10] and token [5,10] gives true; token [4,10] gives false.
     */
    private static boolean covered(List<int[]> spans, int start, int end) {
        for (int[] span : spans) if (start >= span[0] && end <= span[1]) return true;
        return false;
    }

    /**
     * Builds the fuel form with empty values and collects the jenisBbm choices. If the form has no
     * such field, the set is empty. Any mentioned fuel then fails the catalogue check, and every
     * record is counted as an unknown fuel type.
     */
    private static Set<String> fuelTypes() {
        Set<String> labels = new LinkedHashSet<>();
        for (NativeModules.Field field : NativeModules.form("fuel", new JSONObject(), "Tanpa meter", false).fields()) {
            if (field.key().equals("jenisBbm")) labels.addAll(field.choices());
        }
        return labels;
    }

    /**
     * A non-blank issue means the caller must ask for clarification. Blank unit or fuel fields
     * mean all units or all fuel types.
     */
    private record Query(String unitId, String unitCode, String fuelType, String issue) {}

    /**
     * Each check below returns at the first problem, so later checks assume the earlier ones
     * passed. Spans and regex matches use the normalized text in query, while has() calls use raw.
     */
    private static Query query(NativeFeatureHost host, Map<String, JSONObject> visible, String raw) {
        String query = NativeAssistantDialogue.normalize(raw);
        Map<String, Set<String>> unitIds = new LinkedHashMap<>();
        Map<String, String> unitLabels = new LinkedHashMap<>();
        // Names from fuel records are registered before catalog names, so a record's spelling
        // becomes the label when both normalize alike.
        for (JSONObject row : visible.values()) {
            JSONObject body = body(row);
            unitName(unitIds, unitLabels, body.optString("unitId"), body.optString("unitCode"));
        }
        try {
            JSONArray units = NativeWork.unitChoices(host.store(), host.site());
            // This check also throws into the catch below, so an oversized catalog is skipped just
            // like an unavailable one.
            need(units.length() <= MAX_ROWS, "Katalog unit terlalu besar.");
            for (int index = 0; index < units.length(); index++) {
                // A null unit gives a null body, and the && stops before unit.optString is
                // reached.
                JSONObject unit = units.optJSONObject(index);
                JSONObject body = body(unit);
                // Only saved units of the current site are added.
                if (body != null && host.site().equals(unit.optString("site"))
                        && unit.optString("status").equals("saved")) {
                    unitName(unitIds, unitLabels, unit.optString("id"), body.optString("code"));
                }
            }
        } catch (Exception ignored) {
            // The unit catalog is optional; names from the fuel records are still matched.
        }

        Set<String> matchedNames = new LinkedHashSet<>();
        // Holds the start and end of every occurrence of every matched name. These spans let later
        // code-like tokens be recognised as known units.
        List<int[]> spans = new ArrayList<>();
        for (String name : unitIds.keySet()) {
            // Lookarounds replace \b because codes contain dots and hyphens. For example, "DT-01"
            // is not matched inside "DT-012" or "XDT-01".
            Matcher matcher = Pattern.compile("(?iu)(?<![\\p{L}\\p{N}_.-])"
                    + Pattern.quote(name) + "(?![\\p{L}\\p{N}_.-])").matcher(query);
            while (matcher.find()) {
                matchedNames.add(name);
                spans.add(new int[]{matcher.start(), matcher.end()});
            }
        }
        // The match is ambiguous when two registered names appear, or when one normalized name
        // maps to more than one unit id.
        if (matchedNames.size() > 1 || (matchedNames.size() == 1 && unitIds.get(matchedNames.iterator().next()).size() != 1)) {
            return new Query("", "", "", "Ada beberapa unit yang cocok. Sebutkan satu nomor lambung yang terdaftar sebelum jumlah ditampilkan.");
        }
        // At this point zero or one name matched.
        String selected = matchedNames.isEmpty() ? "" : matchedNames.iterator().next();
        // A named unit plus "semua unit" asks for two scopes at once, so neither is chosen.
        if (!selected.isBlank() && has(raw, "semua unit|seluruh unit|semua alat|seluruh alat")) {
            return new Query("", "", "", "Pertanyaan menyebut semua unit sekaligus satu nomor lambung. Pilih semua unit atau satu nomor lambung dahulu.");
        }

        // A noun such as "unit" followed by a token outside every matched unit name means an
        // unregistered code, unless the token is one of the listed common words.
        Matcher declared = Pattern.compile("(?iu)\\b(?:unit|alat|kendaraan|truk|excavator|dozer)\\s+(?:(?:bernomor|kode|nomor lambung|lambung)\\s+)?[\"']?([\\p{L}0-9][\\p{L}0-9_.-]*)")
                .matcher(query);
        while (declared.find()) {
            if (!covered(spans, declared.start(1), declared.end(1))
                    && !Set.of("hari", "kemarin", "ini", "itu", "tersebut", "saya", "semua", "seluruh", "yang", "pada", "di", "untuk", "dan", "atau", "lapangan", "berat", "saat", "saja").contains(declared.group(1))) {
                return new Query("", "", "", "Nomor lambung yang dimaksud belum cocok dengan unit terdaftar. Sebutkan kode unit persis seperti pada daftar; saya belum menghitung semua unit sebagai penggantinya.");
            }
        }
        // This catches bare code-like tokens that no registered name covered, e.g. "DT-12" or
        // "EX_200".
        Matcher codes = Pattern.compile("(?iu)\\b[A-Z]{1,12}[-_]?[0-9]+(?:[-_][A-Z0-9]+)*\\b").matcher(query);
        while (codes.find()) {
            if (!covered(spans, codes.start(), codes.end())) {
                return new Query("", "", "", "Kode unit pada pertanyaan belum dapat dipastikan. Pilih satu nomor lambung dari daftar dahulu.");
            }
        }
        // Comparison or exclusion wording is refused before any fuel scope is resolved.
        if (has(raw, "kecuali|selain|bandingkan|perbandingan|versus|vs")) {
            return new Query("", "", "", "Untuk perbandingan atau pengecualian, periksa satu unit dan satu jenis BBM dahulu; saya belum menjumlahkan sumber lain.");
        }

        Set<String> catalogue = fuelTypes();
        Set<String> fuels = new LinkedHashSet<>();
        // Synonyms map onto catalogue labels. Example: "diesel" maps to "Solar / diesel", which
        // must be a jenisBbm choice.
        if (has(raw, "solar|diesel")) fuels.add("Solar / diesel");
        if (has(raw, "bensin")) fuels.add("Bensin");
        if (has(raw, "(?:pengisian|bbm|jenis(?: bbm)?) lainnya")) fuels.add("Lainnya");
        // Mentioned fuels must appear among the form's jenisBbm choices. Two or more, or one
        // missing from the catalogue, asks for clarification.
        if (fuels.size() > 1 || !catalogue.containsAll(fuels)) {
            return new Query("", "", "", "Sebutkan satu jenis BBM dari pilihan pada catatan: Solar / diesel, Bensin, atau Lainnya.");
        }
        // One named fuel together with "semua bbm" is contradictory, so neither scope is used.
        if (!fuels.isEmpty() && has(raw, "semua jenis|seluruh jenis|semua bbm|seluruh bbm")) {
            return new Query("", "", "", "Pilih semua jenis BBM atau satu jenis tertentu dahulu; kedua cakupan itu tidak dipakai bersamaan.");
        }
        // Grade names, or "jenis/tipe X" with no recognised fuel, are never mapped onto a
        // catalogue choice.
        if (has(raw, "pertamax|pertalite|premium|biosolar|bio solar|dexlite|pertamina dex")
                || (Pattern.compile("(?iu)\\b(?:jenis|tipe)\\s+(?:bbm\\s+)?([\\p{L}][\\p{L}0-9_-]*)")
                .matcher(query).find() && fuels.isEmpty() && !has(raw, "semua jenis|seluruh jenis"))) {
            return new Query("", "", "", "Nama jenis atau grade BBM itu belum dipastikan pada catatan. Pilih Solar / diesel, Bensin, atau Lainnya; saya tidak menganggap semua BBM sebagai jenis tersebut.");
        }
        // The zero-width lookahead lets overlapping phrases be found, so in "pengisian bbm X" both
        // "bbm" and "X" are checked. Any word after these nouns that is neither listed nor a unit
        // name asks for clarification.
        Matcher inferred = Pattern.compile("(?iu)(?=\\b(?:pengisian|bbm|bahan bakar)\\s+([\\p{L}][\\p{L}0-9_.-]*))").matcher(query);
        // This runs only when no fuel was recognised. Example: "pengisian avtur" captures "avtur",
        // which is neither listed nor a unit key, so it asks for clarification.
        while (fuels.isEmpty() && inferred.find()) {
            String word = inferred.group(1);
            if (!Set.of("bbm", "bahan", "bakar", "unit", "alat", "kendaraan", "truk", "ke", "di", "pada", "untuk",
                    "dari", "hari", "kemarin", "ini", "itu", "saat", "sekarang", "semua", "seluruh", "jenis",
                    "yang", "saja", "total", "kumulatif", "tercatat", "sampai", "hingga", "s.d", "terakhir",
                    "sudah", "dan").contains(word)
                    && !unitIds.containsKey(word)) {
                return new Query("", "", "", "Jenis BBM pada pertanyaan belum cocok dengan pilihan asli. Pilih Solar / diesel, Bensin, atau Lainnya sebelum jumlah ditampilkan.");
            }
        }
        // fuels now holds at most one label.
        String selectedFuel = fuels.isEmpty() ? "" : fuels.iterator().next();
        // The name was checked above to map to exactly one id.
        return new Query(selected.isBlank() ? "" : unitIds.get(selected).iterator().next(),
                selected.isBlank() ? "" : unitLabels.get(selected), selectedFuel, "");
    }

    /**
     * A null row yields null, so callers must test the body before reading it.
     */
    private static JSONObject body(JSONObject row) {
        return row == null ? null : row.optJSONObject("body");
    }

    /**
     * counts[0] tallies repeated ids. counts[1] tallies rows rejected for wrong kind, wrong site,
     * missing body or blank id. The first row per id is kept. A later copy only matters when its
     * revision, status or canonical body differs, which marks the kept row as a conflict.
     */
    private static void add(Map<String, JSONObject> rows, JSONObject row, String site, int[] counts) {
        // Rejections are checked before the id, so a wrong-kind row with a blank id is counted
        // once in counts[1].
        JSONObject body = body(row);
        if (row == null || body == null || !"fuel".equals(row.optString("kind"))
                || !site.equals(row.optString("site"))) {
            counts[1]++;
            return;
        }
        String id = row.optString("id");
        if (id.isBlank()) {
            counts[1]++;
            return;
        }
        JSONObject old = rows.get(id);
        if (old == null) {
            // Only the first occurrence is stored. Later duplicates change this stored entry
            // through conflict marks and date blanking, never by replacing it.
            rows.put(id, NativeJson.copy(row));
            return;
        }
        counts[0]++;
        // Example: the same id at revision 3 and revision 4 marks the kept row as a conflict.
        // Identical copies only raise counts[0].
        if (old.optInt("revision") != row.optInt("revision")
                || !old.optString("status").equals(row.optString("status"))
                || !NativeJson.canonical(body(old)).equals(NativeJson.canonical(body))) {
            NativeJson.put(old, "_conflict", true);
            // When duplicate rows disagree on date, the kept row's date is blanked so it cannot
            // count for either day. It then takes the invalid-date path and makes both the daily
            // and the cumulative totals uncertain.
            if (!body(old).optString("date").equals(body.optString("date"))) {
                NativeJson.put(body(old), "date", "");
            }
        }
    }

    /**
     * The order of steps is: validate the date, reject stock mode, capture scope, check route
     * access, take the lease, recheck scope inside the lock, then read.
     */
    static JSONObject read(NativeFeatureHost host, String anchorDate, String question) throws Exception {
        // Dates compare as yyyy-MM-dd strings, so lexical order is date order and a future date is
        // rejected.
        need(host != null && NativeRules.validDate(anchorDate) && !anchorDate.startsWith("0000-")
                && anchorDate.compareTo(NativeRules.today()) <= 0, "Pilih tanggal BBM yang sah dan tidak mendatang.");
        // Non-driver job desks with no fuel keyword also land in "stock" mode and fail here.
        need(!"stock".equals(mode(host, question)), "Pemeriksaan saldo memakai buku persediaan, bukan catatan pengisian unit.");
        // Scope is captured before the lock, so a scope change while waiting for the lease fails
        // the requireScope call inside the lock.
        JSONObject scope = NativeAssistantAgentTools.captureScope(host);
        need(NativeJobAccess.workRoute(host.jobDesk(), host.authorizationJobDesk(),
                host.manager(), "list:fuel", host.store(), host.site()), "Catatan BBM unit belum tersedia untuk tugas ini.");
        // Synchronizing on the site's lease object serializes this read with other code that locks
        // the same lease.
        Object lease = NativeSiteDataLifecycle.lease(host.store(), host.site());
        synchronized (lease) {
            NativeAssistantAgentTools.requireScope(host, scope);
            SQLiteDatabase database = host.store().getReadableDatabase();
            // A caller's open transaction is joined here, but is never committed or ended by this
            // method.
            boolean ownTransaction = !database.inTransaction();
            // The count query and the record lists in readBound then all run inside one
            // transaction.
            if (ownTransaction) database.beginTransactionNonExclusive();
            try {
                JSONObject result = readBound(host, anchorDate, question);
                // Scope is checked again after reading. If it changed, the exception leaves the
                // transaction unmarked, so it ends without success and no result is returned.
                NativeAssistantAgentTools.requireScope(host, scope);
                if (ownTransaction) database.setTransactionSuccessful();
                return result;
            } finally {
                // Only a transaction this method began is ended here; a joined caller transaction
                // is left open.
                if (ownTransaction) database.endTransaction();
            }
        }
    }

    private static JSONObject readBound(NativeFeatureHost host, String anchorDate, String question) throws Exception {
        String raw = question == null ? "" : question;
        // The length cap runs before any regex scanning of the question.
        need(raw.length() <= 2_000, "Pertanyaan BBM terlalu panjang.");
        // Period checks run before any database access, so a clarification never touches the
        // store.
        String period = periodIssue(raw, anchorDate);
        if (!period.isBlank()) return clarify(period);
        // Row count and total body size are checked before any record is loaded.
        try (Cursor cursor = host.store().getReadableDatabase().rawQuery(
                "SELECT COUNT(*),COALESCE(SUM(length(CAST(body AS BLOB))),0) FROM records WHERE kind='fuel' AND site=?",
                new String[]{host.site()})) {
            // COUNT always returns exactly one row, and COALESCE turns the sum for zero rows into
            // 0.
            cursor.moveToFirst();
            // At most 32 MiB of fuel record bodies per site.
            need(cursor.getLong(0) <= MAX_ROWS && cursor.getLong(1) <= 33_554_432L,
                    "Catatan BBM terlalu besar. Persempit tanggal atau buka rincian.");
        }
        Map<String, JSONObject> rows = new LinkedHashMap<>();
        int[] counts = new int[]{0, 0};
        // Own records are listed for the host's department. The cap fails the whole read, unlike
        // the shared cap below.
        JSONArray own = host.store().list("fuel", host.site(), host.department());
        need(own.length() <= MAX_ROWS, "Catatan BBM terlalu banyak.");
        // counts is shared by reference, so add tallies duplicates and rejections across own and
        // shared rows.
        for (int index = 0; index < own.length(); index++) add(rows, own.optJSONObject(index), host.site(), counts);
        boolean sharedRead = false;
        boolean sharedUnavailable = false;
        int sharedCount = 0;
        // Shared fuel sources are read only when the job desk's operational kinds include fuel.
        if (NativeOperationalSources.kindsFor(host.jobDesk(), host.manager()).contains("fuel")) {
            try {
                JSONArray shared = NativeOperationalSources.choices(host.store(), host.site(), "fuel");
                // This check sits inside the try, so too many shared rows is reported as an
                // unavailable shared source rather than failing the whole read.
                need(shared.length() + own.length() <= MAX_ROWS, "Sumber BBM terlalu banyak untuk satu ringkasan.");
                JSONArray proofs = new JSONArray();
                for (int index = 0; index < shared.length(); index++) {
                    JSONObject choice = shared.optJSONObject(index);
                    JSONObject proof = choice == null ? null : choice.optJSONObject("_operationalProof");
                    // One missing proof fails the whole shared read.
                    need(proof != null, "Bukti BBM belum tersedia.");
                    // The verified "record" is what gets merged, not the choice itself. A null
                    // record is later counted as rejected by add.
                    proofs.put(NativeOperationalSources.verifyStoredProof(host.store(), host.site(), proof)
                            .optJSONObject("record"));
                }
                // Records are added only after every proof has verified, so one failing proof
                // leaves no shared rows in the map while own rows stay.
                for (int index = 0; index < proofs.length(); index++) {
                    add(rows, proofs.optJSONObject(index), host.site(), counts);
                    // sharedCount counts every verified proof, including any that add then
                    // rejects.
                    sharedCount++;
                }
                sharedRead = true;
            } catch (Exception ignored) {
                // Shared sources are optional; own records stay and the gap is reported.
                sharedUnavailable = true;
            }
        }
        // A final cap on the merged map.
        need(rows.size() <= MAX_ROWS, "Sumber BBM terlalu banyak untuk satu ringkasan.");
        // Unit names are collected from the merged rows, so shared records also supply matchable
        // codes.
        Query query = query(host, rows, raw);
        if (!query.issue.isBlank()) return clarify(query.issue);

        Set<String> fuels = fuelTypes();
        BigDecimal daily = BigDecimal.ZERO;
        BigDecimal cumulative = BigDecimal.ZERO;
        BigDecimal measured = BigDecimal.ZERO;
        int count = 0;
        int cumulativeCount = 0;
        int measuredCount = 0;
        int drafts = 0;
        int conflicts = 0;
        // Rows rejected by add start the invalid tally.
        int invalid = counts[1];
        int futureCount = 0;
        // Rows rejected while merging have no trusted date, so each one makes both totals
        // uncertain from the start.
        int unknownDaily = invalid;
        int unknownCumulative = invalid;
        JSONArray items = new JSONArray();
        // Each kept record falls into exactly one outcome: skipped as out of scope, future, draft,
        // conflict, invalid, measured usage, or counted filling. The checks run in that order.
        for (JSONObject row : rows.values()) {
            JSONObject body = body(row);
            // With a unit selected, records lacking a unitId are not dropped. They might belong to
            // that unit, so they are counted invalid and make the totals uncertain.
            boolean missingUnit = !query.unitId.isBlank() && body.optString("unitId").isBlank();
            // Records of another unit are skipped without affecting certainty.
            if (!query.unitId.isBlank() && !body.optString("unitId").isBlank()
                    && !query.unitId.equals(body.optString("unitId"))) continue;
            // Records with an unlisted fuel type pass the fuel filter in the same way, and are
            // later counted invalid instead of being silently left out.
            boolean knownFuelType = fuels.contains(body.optString("jenisBbm"));
            // A record of another listed fuel type is skipped; an unlisted type falls through.
            if (!query.fuelType.isBlank() && knownFuelType
                    && !query.fuelType.equals(body.optString("jenisBbm"))) continue;
            String recordDate = body.optString("date");
            boolean validDate = NativeRules.validDate(recordDate) && !recordDate.startsWith("0000-");
            // Records dated after the anchor are excluded and counted separately. They never make
            // the anchor totals uncertain.
            if (validDate && recordDate.compareTo(anchorDate) > 0) {
                futureCount++;
                continue;
            }
            boolean onDate = validDate && recordDate.equals(anchorDate);
            // Future records were skipped above, so here this always equals validDate.
            boolean cumulativeDate = validDate && recordDate.compareTo(anchorDate) <= 0;
            boolean rowConflict = row.optBoolean("_conflict") || body.optBoolean("_conflict");
            // Drafts are tested before conflicts, so a conflicting draft counts only as a draft.
            if ("draft".equals(row.optString("status"))) {
                drafts++;
                // A record with an invalid date could belong to any day, so it counts against both
                // totals.
                if (onDate || !validDate) unknownDaily++;
                if (cumulativeDate || !validDate) unknownCumulative++;
                continue;
            }
            if (rowConflict) {
                conflicts++;
                if (onDate || !validDate) unknownDaily++;
                if (cumulativeDate || !validDate) unknownCumulative++;
                continue;
            }
            // Statuses other than draft or saved, a bad date, an unlisted fuel, or a missing unit
            // in a unit-scoped query all count as invalid here.
            if (!"saved".equals(row.optString("status")) || !validDate || !knownFuelType
                    || missingUnit) {
                invalid++;
                if (onDate || !validDate) unknownDaily++;
                if (cumulativeDate || !validDate) unknownCumulative++;
                continue;
            }
            BigDecimal liters;
            String action = body.optString("aksi");
            try {
                // A liter value that quantity rejects reaches the catch below.
                liters = NativeRules.quantity(body.optString("liter"));
                // Example: liter "0", action "Pemakaian", or a record with neither unitId nor
                // unitCode all fail here and count as invalid.
                need(liters.signum() > 0 && (Set.of("Pengisian", "Pemakaian terukur").contains(action))
                        && (!body.optString("unitId").isBlank() || !body.optString("unitCode").isBlank()),
                        "Angka atau jenis pencatatan BBM belum sah.");
            } catch (RuntimeException ignored) {
                // Reaching this catch means the date is valid and not after the anchor. The record
                // therefore always falls in the cumulative range, and it only affects the daily
                // total when it is on the anchor date.
                invalid++;
                if (onDate) unknownDaily++;
                unknownCumulative++;
                continue;
            }
            // Measured usage is reported only for the anchor date and never enters the filling
            // totals.
            if ("Pemakaian terukur".equals(action)) {
                if (onDate) {
                    measured = measured.add(liters);
                    measuredCount++;
                }
                continue;
            }
            // Every counted filling enters the cumulative total; anchor-date fillings also enter
            // the daily total.
            cumulativeCount++;
            cumulative = cumulative.add(liters);
            if (onDate) {
                daily = daily.add(liters);
                count++;
                // At most 8 sample items are listed; the totals still include every valid record.
                if (items.length() < 8) items.put(json("unit", safe(body.optString("unitCode", "Unit tercatat")),
                        "fuelType", safe(body.optString("jenisBbm", "Jenis belum tercatat")), "liter", number(liters), "date", recordDate));
            }
        }
        // Mode is recomputed from the question; in consumption mode the header states consumption
        // is unknown and still reports fillings.
        boolean consumptionRequest = "consumption".equals(mode(host, question));
        StringBuilder summary = new StringBuilder(consumptionRequest
                ? "KONSUMSI BBM: belum diketahui. Pengisian tidak membuktikan jumlah BBM yang terbakar.\n"
                : "PENGISIAN BBM UNIT\n");
        summary.append("Tanggal ").append(anchorDate).append(": ").append(count)
                .append(" catatan pengisian sah, ").append(number(daily)).append(" liter tercatat");
        // One uncertain record is enough to flag the daily total, even when its own liters are
        // unknown.
        if (unknownDaily > 0) summary.append("; total tanggal ini belum pasti karena ada sumber yang perlu diperiksa.");
        else summary.append(".");
        summary.append("\nKumulatif pengisian s.d. ").append(anchorDate).append(": ")
                .append(number(cumulative)).append(" liter dari ").append(cumulativeCount).append(" catatan sah");
        if (unknownCumulative > 0) summary.append("; total belum pasti.");
        else summary.append(".");
        // Zero valid fillings is reported as no record, not as zero use.
        if (count == 0) {
            summary.append("\nBelum ada catatan pengisian sah untuk tanggal ini; hal itu tidak membuktikan unit tidak memakai BBM.");
        }
        summary.append("\nCakupan: ").append(query.unitCode.isBlank() ? "semua unit" : query.unitCode)
                .append(" · ").append(query.fuelType.isBlank() ? "Semua jenis BBM" : query.fuelType)
                .append(". Ini catatan pengisian, bukan saldo persediaan.");
        if (measuredCount > 0) {
            summary.append("\nCatatan berlabel Pemakaian terukur tanggal ini: ").append(measuredCount)
                    .append(" catatan, ").append(number(measured))
                    .append(" liter. Ini hanya sumber terukur yang tercatat, bukan bukti total konsumsi seluruh unit.");
        }
        // The exclusion line appears only when at least one record was left out.
        if (drafts + conflicts + invalid + futureCount > 0) {
            summary.append("\nDikecualikan: ").append(drafts).append(" draf, ").append(conflicts)
                    .append(" konflik, ").append(invalid).append(" sumber belum sah, ")
                    .append(futureCount).append(" catatan setelah tanggal pilihan.");
        }
        // The source line depends only on whether the shared read fully succeeded.
        summary.append(sharedRead ? "\nSumber: catatan akun ini dan acuan BBM sah yang sudah tersimpan pada perangkat; tidak memeriksa server langsung."
                : "\nSumber: catatan tersimpan pada akun perangkat ini saja; belum mewakili seluruh site atau perangkat lain.");
        // Liter totals become null whenever their unknown count is positive, while the recorded*
        // fields always carry the summed numbers. measuredConsumptionL is always null, and
        // localCoverageOnly is always true.
        return json("schema", 1, "summary", summary.toString(), "route", "list:fuel",
                "source", sharedRead ? "own_and_retained_operational_records" : "own_saved_records_only",
                "items", items, "counts", json(
                        "mode", consumptionRequest ? "consumption" : "filling",
                        "selectedUnit", query.unitCode.isBlank() ? "all" : query.unitCode,
                        "selectedFuelType", query.fuelType.isBlank() ? "all" : query.fuelType,
                        "dailyFillingRecords", count, "cumulativeFillingRecords", cumulativeCount,
                        "dailyFillingL", unknownDaily > 0 ? JSONObject.NULL : number(daily),
                        "cumulativeFillingL", unknownCumulative > 0 ? JSONObject.NULL : number(cumulative),
                        "recordedDailyFillingL", number(daily), "recordedCumulativeFillingL", number(cumulative),
                        "measuredConsumptionL", JSONObject.NULL, "recordedMeasuredL", number(measured), "recordedMeasuredRecords", measuredCount,
                        "excludedDrafts", drafts, "conflictingRecords", conflicts, "invalidRecords", invalid,
                        "excludedFuture", futureCount, "unknownDailyRecords", unknownDaily,
                        "unknownCumulativeRecords", unknownCumulative, "deduplicatedRecords", counts[0],
                        "sharedSourcesRead", sharedCount, "sharedSourceUnavailable", sharedUnavailable,
                        "localCoverageOnly", true));
    }
}
