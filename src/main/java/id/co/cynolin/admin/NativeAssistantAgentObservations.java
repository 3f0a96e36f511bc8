/*
 * Builds a read-only summary of one work topic at the host's site for one date from records
 * already stored on the device, and returns it as a JSON object with a text summary, counts and a
 * navigation route. The first `inspect` overload checks the topic and date and captures the scope.
 * It then locks the site's lease, checks that the role may open the topic's route, and runs `read`
 * inside a database transaction. `read` sends each topic to one reader method, and every reader
 * wraps its answer through `result` or `blocked`. The fuel overload chooses a mode from the user's
 * input and may answer straight from `NativeAssistantFuelFacts`.
 */
package id.co.cynolin.admin;

import android.database.sqlite.SQLiteDatabase;

import java.math.BigInteger;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers; the private constructor stops instances from being created.
 */
final class NativeAssistantAgentObservations {
    /**
     * Upper limit enforced by `bound`: a list longer than this makes the whole inspection throw
     * instead of summarising only part of the rows.
     */
    private static final int MAX_ROWS = 2000;
    /**
     * Caps how many bullet lines a summary lists; counts are still computed over every matching
     * row, so a count can exceed the number of bullets shown.
     */
    private static final int MAX_LINES = 8;
    /**
     * Whitelist checked first in `inspect`. Each of its 24 names has a branch in `read`, so the
     * `read` default is reached only by names outside this set. `diagnostics` has no case in
     * `route` and therefore maps to the default `site-overview`.
     */
    private static final Set<String> TOPICS = Set.of(
        "unit", "operation", "retase", "qc", "opname", "constraint", "job", "support",
        "fuel", "stock", "spare", "plan", "progress", "assignment", "report", "do",
        "maintenance", "attendance", "diagnostics", "map", "materialStock", "material",
        "profile", "note");
    private NativeAssistantAgentObservations() {}
    /**
     * Call sites pass alternating keys and values, for example `"savedRecords", saved,
     * "excludedDrafts", drafts`.
     */
    private static JSONObject pairObject(Object... values) {
        return NativeSupply.obj(values);
    }
    private static void put(JSONObject object, String key, Object value) {
        NativeJson.put(object, key, value);
    }
    /**
     * Used as an assertion whose message is user-facing text; a false condition aborts the current
     * inspection with `IllegalStateException`.
     */
    private static void need(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }
    /**
     * A null array is treated the same as an oversized one and throws, so callers never need a
     * null check. An array of exactly 2000 rows passes and one of 2001 rows throws.
     */
    private static JSONArray bound(JSONArray rows) {
        if (rows == null || rows.length() > MAX_ROWS)
            throw new IllegalStateException("Catatan topik ini terlalu banyak untuk dibaca sekaligus. Buka daftar dan persempit pemeriksaan.");
        return rows;
    }
    /**
     * Rows may keep their payload under `body` or at top level; falling back to the row itself
     * lets field lookups work on both shapes.
     */
    private static JSONObject body(JSONObject row) {
        JSONObject value = row.optJSONObject("body");
        return value == null ? row : value;
    }
    /**
     * Returns the first non-blank value in key order. A body with a blank `reportDate` and a
     * filled `workDate` yields the `workDate`, and any later `date` key is ignored. Rows with none
     * of the keys give "", which can never equal a validated date.
     */
    private static String date(JSONObject row) {
        JSONObject body = body(row);
        for (String key : List.of("reportDate", "workDate", "date", "startDate")) {
            String text = body.optString(key);
            if (!text.isBlank()) return text;
        }
        return "";
    }
    /**
     * A row counts as saved only when its status is exactly `saved` and neither the row nor its
     * body carries a `_conflict` flag; a null row gives false.
     */
    private static boolean saved(JSONObject row) {
        return row != null && row.optString("status").equals("saved")
            && !row.optBoolean("_conflict") && !body(row).optBoolean("_conflict");
    }
    /**
     * Control characters become spaces before trimming, so one row cannot break the bullet layout.
     * Text longer than 120 characters is cut to 120 and gets an ellipsis, so a 121-character value
     * shows 120 characters plus "…". Null becomes "".
     */
    private static String shortText(String value) {
        String text = value == null ? "" : value.replaceAll("[\\p{Cntrl}]", " ").trim();
        return text.length() > 120 ? text.substring(0, 120) + "…" : text;
    }
    /**
     * Access depends on the host's job desk, authorization job desk, manager flag, store and site;
     * the same check guards the topic route and the extra `list:fuel`, `list:stock` and
     * `attendance:recap` routes.
     */
    private static boolean can(NativeFeatureHost host, String route) {
        return NativeJobAccess.workRoute(host.jobDesk(), host.authorizationJobDesk(),
            host.manager(), route, host.store(), host.site());
    }
    /**
     * One route serves both the permission check in `inspect` and the `route` field returned to
     * the caller. For example `fuel`, `stock` and `spare` all check against `list:stock`.
     */
    private static String route(String topic) {
        return switch (topic) {
            case "unit" -> "list:unit";
            case "operation" -> "list:operation";
            case "maintenance" -> "list:maintenance";
            case "retase" -> "planning:list:retase";
            case "job", "constraint", "qc", "opname", "support", "materialStock", "profile", "material" -> "field:" + topic;
            case "stock", "spare", "fuel" -> "list:stock";
            case "do" -> "supply:transfers";
            case "plan" -> "planning:list:plan";
            case "progress" -> "planning:list:physical";
            case "assignment" -> "planning:list:assignment";
            case "report" -> "reports:home";
            case "attendance" -> "attendance:home";
            case "map" -> "maps";
            case "note" -> "list:note";
            default -> "site-overview";
        };
    }
    /**
     * Success envelope shared by every reader. `route` is derived from the topic here, and the
     * fuel overload overwrites both `route` and `source` after calling this.
     */
    private static JSONObject result(NativeFeatureHost host, String topic, String date,
        String summary, JSONObject counts) {
        return pairObject("schema", 1, "status", "inspected", "inspected", true,
            "topic", topic, "site", host.site(), "siteLabel", NativeSites.label(host.store(), host.site()),
            "date", date, "summary", summary, "counts", counts,
            "source", "Catatan perangkat dan acuan sah yang sudah tersedia; bukan pemeriksaan langsung server",
            "route", route(topic), "localOnly", true);
    }
    /**
     * A blocked answer has `inspected` false and carries no counts, site label, source or route,
     * so the caller can tell it apart from an empty successful inspection.
     */
    private static JSONObject blocked(NativeFeatureHost host, String topic, String date, String summary) {
        return pairObject("schema", 1, "status", "blocked", "inspected", false,
            "topic", topic, "site", host.site(), "date", date, "summary", summary, "localOnly", true);
    }
    /**
     * Validation, scope capture, locking, the access check, the read and the scope recheck happen
     * in this order; results are returned only after the final `requireScope` call.
     */
    static JSONObject inspect(NativeFeatureHost host, String topic, String date) throws Exception {
        need(TOPICS.contains(topic), "Topik ini belum diperiksa oleh alat APK. Sebutkan menu pekerjaan yang ingin diperiksa.");
        // Besides `validDate`, a year of 0000 is rejected, and dates after `NativeRules.today()`
        // fail a plain string comparison against today's value.
        need(NativeRules.validDate(date) && !date.startsWith("0000-")
            && date.compareTo(NativeRules.today()) <= 0, "Pilih tanggal pemeriksaan yang sah dan tidak mendatang.");
        // Scope is captured before the lock and checked again inside it, after a blocked decision
        // and after reading. This ties the answer to the scope that was in force when the request
        // started.
        JSONObject scope = NativeAssistantAgentTools.captureScope(host);
        // Synchronising on the site's lease object makes this read wait for, and exclude, any
        // other code that locks the same lease for this store and site.
        synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) {
            NativeAssistantAgentTools.requireScope(host, scope);
            // Fuel's own route is `list:stock`, but access to `list:fuel` alone is also accepted
            // for that topic.
            if (!can(host, route(topic)) && !(topic.equals("fuel") && can(host, "list:fuel"))) {
                JSONObject blockedResult = blocked(host, topic, date,
                    "Menu topik ini tidak tersedia untuk tugas yang sedang dipilih. Belum ada data topik yang diperiksa.");
                NativeAssistantAgentTools.requireScope(host, scope);
                return blockedResult;
            }
            // When the caller already holds a transaction, the reads join it, and only the code
            // that began the transaction marks it successful and ends it. Otherwise a
            // non-exclusive transaction groups all reader queries.
            SQLiteDatabase database = host.store().getReadableDatabase();
            boolean outer = database.inTransaction();
            if (!outer) database.beginTransactionNonExclusive();
            try {
                JSONObject snapshot = read(host, topic, date);
                // If this scope check throws, `setTransactionSuccessful` is skipped and the
                // `finally` ends the transaction without marking it successful.
                NativeAssistantAgentTools.requireScope(host, scope);
                if (!outer) database.setTransactionSuccessful();
                // The snapshot is copied before it is returned.
                return NativeJson.copy(snapshot);
            } finally {
                if (!outer) database.endTransaction();
            }
        }
    }
    /**
     * Only `fuel` uses the extra input; every other topic goes straight to the three-argument
     * overload.
     */
    static JSONObject inspect(NativeFeatureHost host, String topic, String date, String input) throws Exception {
        if (!topic.equals("fuel")) return inspect(host, topic, date);
        String mode = NativeAssistantFuelFacts.mode(host, input);
        // Stock mode needs `list:stock` and then goes through the locked path, where `resources`
        // builds fuel balances from the inspection data.
        if (mode.equals("stock")) {
            if (!can(host, "list:stock"))
                return blocked(host, topic, date,
                    "Saldo persediaan memakai daftar barang. Pilih tugas Gudang / Logistik yang diizinkan; catatan pengisian unit tidak dipakai sebagai saldo.");
            return inspect(host, topic, date);
        }
        JSONObject fuel = NativeAssistantFuelFacts.read(host, date, input);
        // When the fuel facts report `clarificationRequired`, the answer reuses the blocked shape
        // but with status `clarify`, plus the facts' route and counts so the caller can ask a
        // follow-up.
        if (fuel.optJSONObject("counts") != null
            && fuel.optJSONObject("counts").optBoolean("clarificationRequired")) {
            JSONObject blockedResult = blocked(host, topic, date, fuel.optString("summary"));
            put(blockedResult, "status", "clarify");
            put(blockedResult, "route", fuel.optString("route"));
            put(blockedResult, "counts", fuel.optJSONObject("counts"));
            return blockedResult;
        }
        // Otherwise a normal success result, with route and source replaced by the values the fuel
        // facts supply.
        JSONObject result = result(host, topic, date, fuel.optString("summary"), fuel.optJSONObject("counts"));
        put(result, "route", fuel.optString("route"));
        put(result, "source", fuel.optString("source"));
        return result;
    }
    /**
     * Dispatch table: `unit`, `fuel`, `plan`, `stock` and `spare` go to `resources`, and the
     * remaining topics each have exactly one reader in the switch.
     */
    private static JSONObject read(NativeFeatureHost host, String topic, String date) throws Exception {
        if (Set.of("unit", "fuel", "plan", "stock", "spare").contains(topic))
            return resources(host, topic, date);
        return switch (topic) {
            case "operation", "maintenance", "note" -> records(host, topic, date);
            case "retase", "assignment", "progress" -> planning(host, topic, date);
            case "job", "constraint", "qc", "opname", "support", "materialStock", "profile", "material" -> field(host, topic, date);
            case "attendance" -> attendance(host, date);
            case "do" -> supply(host, date);
            case "report" -> report(host, date);
            case "map" -> maps(host, date);
            case "diagnostics" -> {
                // Diagnostics are always collected for the `site-overview` scope. Only the number
                // of findings goes into counts, and a missing `findings` array counts as 0.
                JSONObject diagnostics = NativeAssistantDiagnostics.collect(host, "site-overview");
                yield result(host, topic, date, NativeAssistantDiagnostics.answer(diagnostics),
                    pairObject("findings", diagnostics.optJSONArray("findings") == null ? 0
                        : diagnostics.optJSONArray("findings").length()));
            }
            default -> throw new IllegalStateException("Tidak ada pembaca untuk topik ini.");
        };
    }
    /**
     * `stock` and `spare` return early with the stock summary's own text and counts. `unit` and
     * `fuel` read from `NativeAssistantAgentTools.inspect`, while `plan` lists plan versions.
     */
    private static JSONObject resources(NativeFeatureHost host, String topic, String date) throws Exception {
        if (Set.of("stock", "spare").contains(topic)) {
            JSONObject stock = NativeAssistantStockSummary.read(host, topic, date);
            return result(host, topic, date, stock.optString("summary"), stock.optJSONObject("counts"));
        }
        // One call supplies both the `units` and `fuel` arrays used in the branches below.
        JSONObject inspection = NativeAssistantAgentTools.inspect(host, date);
        StringBuilder answer = new StringBuilder();
        JSONObject counts = new JSONObject();
        if (topic.equals("unit")) {
            JSONArray units = inspection.optJSONArray("units");
            // A truncated unit list adds "minimal" before the count, marking it as a lower bound.
            boolean truncated = inspection.optBoolean("unitsTruncated");
            int conflicts = 0;
            // Conflicts are counted over every unit, while bullets stop at `MAX_LINES`. With 10
            // units of which 2 conflict, counts show 10 and 2, the text lists 8 bullets, and a
            // closing line reports the 2.
            for (int index = 0; index < units.length(); index++)
                if (units.optJSONObject(index).optBoolean("conflict")) conflicts++;
            put(counts, "visibleUnits", units.length());
            put(counts, "conflictingUnits", conflicts);
            put(counts, "truncated", truncated);
            answer.append("Unit terdaftar pada lokasi ini: ").append(truncated ? "minimal " : "")
                .append(units.length()).append('.');
            for (int index = 0; index < Math.min(MAX_LINES, units.length()); index++) {
                JSONObject unit = units.optJSONObject(index);
                answer.append("\n• ").append(shortText(unit.optString("code"))).append(" · ")
                    .append(shortText(unit.optString("type")))
                    .append(unit.optBoolean("conflict") ? " · perlu diperiksa" : "");
            }
            if (conflicts > 0) answer.append("\n").append(conflicts)
                .append(" unit pada daftar yang dibaca memiliki perbedaan data.");
            answer.append("\nTerdaftar tidak otomatis berarti alat siap bekerja.");
        } else if (topic.equals("fuel")) {
            // Fuel stock items come already filtered by the inspection; each becomes a line
            // showing either its litre balance or the stated reason the balance is unknown.
            JSONArray stocks = inspection.optJSONArray("fuel");
            put(counts, "fuelStockItems", stocks.length());
            if (stocks.length() == 0) answer.append("Belum ada persediaan BBM bersatuan liter yang terdaftar pada lokasi ini.");
            int unknown = 0;
            for (int index = 0; index < stocks.length(); index++) {
                JSONObject value = stocks.optJSONObject(index);
                // `isNull` is true for both a missing key and JSON null, so either case counts as
                // an unknown balance, including items beyond the eighth that are not listed.
                if (value.isNull("balanceL")) unknown++;
                if (index < MAX_LINES) {
                    // A newline goes only between lines, so the first item does not start with a
                    // blank line.
                    if (answer.length() > 0) answer.append('\n');
                    answer.append(shortText(value.optString("name"))).append(": ")
                        .append(value.isNull("balanceL") ? "saldo belum diketahui — " + shortText(value.optString("reason"))
                        : value.opt("balanceL") + " liter");
                }
            }
            put(counts, "unknownBalances", unknown);
            // The closing note is appended even when the list is empty, so an empty answer still
            // ends with the as-of-date line.
            answer.append("\nSaldo s.d. ").append(date).append(". Ini saldo buku, bukan taksiran pemakaian alat.");
        } else if (topic.equals("plan")) {
            // The version list is bounded before counting. Each bullet shows the label
            // `NativePlanningScreen` builds from the nested `plan` object.
            JSONArray plans = bound(NativePlanning.planChoices(host.store(), host.site()));
            put(counts, "availablePlanVersions", plans.length());
            answer.append("Versi rencana acuan yang tersedia pada perangkat: ").append(plans.length()).append('.');
            for (int index = 0; index < Math.min(MAX_LINES, plans.length()); index++)
                answer.append("\n• ").append(shortText(NativePlanningScreen.planLabel(
                    plans.optJSONObject(index).optJSONObject("plan"))));
            answer.append("\nDaftar versi acuan berbeda dari jumlah proyek dan tidak menghitung draf sebagai progres.");
        } else {
            JSONArray rows = bound(NativeWork.stockChoices(host.store(), host.site()));
            int items = 0;
            int conflicts = 0;
            for (int index = 0; index < rows.length(); index++) {
                JSONObject row = rows.optJSONObject(index);
                JSONObject body = body(row);
                if (!row.optString("status").equals("saved") || !host.site().equals(row.optString("site"))
                    || (topic.equals("spare") && !body.optString("category").equals("Sparepart"))) continue;
                boolean conflict = row.optBoolean("_conflict") || body.optBoolean("_conflict");
                items++;
                if (conflict) conflicts++;
                if (items <= MAX_LINES) answer.append("\n• ").append(shortText(body.optString("name")))
                    .append(" · ").append(shortText(body.optString("location")))
                    .append(conflict ? " · data perlu diperiksa" : "");
            }
            put(counts, "registeredItems", items);
            put(counts, "conflictingItems", conflicts);
            answer.insert(0, (topic.equals("spare") ? "Suku cadang" : "Barang") + " terdaftar: " + items + ".");
            if (conflicts > 0) answer.append("\n").append(conflicts)
                .append(" jenis barang memiliki perbedaan data; saldonya belum boleh dianggap pasti.");
            answer.append("\nJumlah jenis barang bukan jumlah stok fisik; saldo tiap barang perlu dibaca dari bukunya.");
        }
        return result(host, topic, date, answer.toString(), counts);
    }
    /**
     * Reads every record at the site, so `bound` can throw on more than 2000 rows even when only a
     * few belong to this topic.
     */
    private static JSONObject records(NativeFeatureHost host, String topic, String date) {
        JSONArray rows = bound(host.store().allAtSite(host.site()));
        int saved = 0;
        int drafts = 0;
        int completed = 0;
        StringBuilder answer = new StringBuilder();
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.optJSONObject(index);
            // Rows of another kind or whose `site` differs from the host's site are ignored.
            if (!row.optString("kind").equals(topic) || !host.site().equals(row.optString("site"))) continue;
            // Drafts are counted only when dated on the requested day and are never summarised;
            // they skip the `saved` check completely.
            if (row.optString("status").equals("draft")) {
                if (date(row).equals(date)) drafts++;
                continue;
            }
            if (!saved(row)) continue;
            if (topic.equals("maintenance")) {
                // Maintenance rows are replaced by their state as of the requested date and kept
                // when saved, dated and not later than that date. The count is therefore
                // cumulative up to the date, while `operation` and `note` need an exact date
                // match.
                row = NativeDailyReportData.maintenanceAt(host.store(), row, date);
                if (row == null || !saved(row) || date(row).isBlank()
                    || date(row).compareTo(date) > 0) continue;
            } else if (!date(row).equals(date)) continue;
            saved++;
            JSONObject body = body(row);
            // Only maintenance has a real status; other topics get a fixed label that never equals
            // `Selesai`, so their `completed` count stays 0.
            String status = topic.equals("maintenance") ? body.optString("ticketStatus") : "timesheet tersimpan";
            if (status.equals("Selesai")) completed++;
            if (saved <= MAX_LINES) answer.append("\n• ").append(shortText(body.optString("unitCode", "Unit belum tercatat")))
                .append(" · ").append(shortText(status));
        }
        // For maintenance, the unfinished figure is `saved - completed`; 5 saved rows with 2
        // marked `Selesai` report 2 finished and 3 unfinished.
        String label = topic.equals("note") ? "Catatan harian tanggal " + date + ": " + saved
            + " catatan tersimpan; " + drafts + " draf dikecualikan."
            : topic.equals("operation") ? "Timesheet unit tanggal " + date + ": " + saved
            + " catatan tersimpan. " + drafts + " draf dikecualikan. Selisih HM/KM tidak otomatis dianggap jam produktif."
            : "Perawatan yang sudah dilaporkan s.d. " + date + ": " + saved + " catatan; "
                + completed + " berstatus selesai dan " + (saved - completed) + " belum selesai pada riwayat yang tersedia.";
        // `completed` is JSON null outside maintenance, so a 0 there is not mistaken for a real
        // count.
        return result(host, topic, date, label + answer, pairObject("savedRecords", saved,
            "excludedDrafts", drafts, "completed", topic.equals("maintenance") ? completed : JSONObject.NULL));
    }
    private static JSONObject planning(NativeFeatureHost host, String topic, String date) {
        if (topic.equals("progress")) {
            // Progress comes entirely from `NativePlanning.summary`. A null `actualPercent` gives
            // the no-evidence sentence and also reports `actualM` as null, even if the summary
            // holds a value.
            JSONObject summary = NativePlanning.summary(host.store(), host.site(), date);
            String answer = (summary.isNull("actualPercent") ? "Belum ada bukti progres yang dapat dihitung."
                    : "Progres tercatat: " + summary.opt("actualM") + " m dari "
                        + summary.opt("lengthM") + " m (" + summary.opt("actualPercent") + "%).")
                + "\nAcuan: " + summary.optInt("planCount") + " rencana; "
                + summary.optInt("reportCount") + " catatan rentang fisik. Ritase tidak otomatis menambah progres.";
            return result(host, topic, date, answer, pairObject("planCount", summary.optInt("planCount"),
                "physicalReportCount", summary.optInt("reportCount"), "actualM",
                summary.isNull("actualPercent") ? JSONObject.NULL : summary.opt("actualM"),
                "actualPercent", summary.opt("actualPercent"), "plannedM", summary.opt("plannedM")));
        }
        // `retase` and `assignment` rows are bounded, then filtered to an exact date match.
        JSONArray rows = bound(NativePlanning.list(host.store(), host.site(), topic));
        int saved = 0;
        int drafts = 0;
        BigInteger rit = BigInteger.ZERO;
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.optJSONObject(index);
            // The date filter comes before the draft check, so drafts from other days are not
            // counted as excluded.
            if (!date.equals(date(row))) continue;
            if (row.optString("status").equals("draft")) {
                drafts++;
                continue;
            }
            if (!saved(row)) continue;
            saved++;
            // Each saved `retase` row must hold a `rit` value of digits only. A blank, decimal or
            // signed value throws and aborts the whole inspection instead of being skipped. Values
            // are summed as `BigInteger` and returned as a string, so "4" and "12" give "16".
            if (topic.equals("retase")) {
                String text = body(row).optString("rit");
                need(text.matches("[0-9]+"), "Jumlah rit dalam catatan perlu diperiksa; tidak dibuat jumlah pengganti.");
                rit = rit.add(new BigInteger(text));
            }
        }
        String answer = topic.equals("retase")
            ? "Retase tanggal " + date + ": " + saved + " catatan, " + rit + " rit. "
                + drafts + " draf dikecualikan. Volume atau tonase tidak ditaksir dari jumlah rit."
            : "Tugas harian tanggal " + date + ": " + saved + " penugasan tersimpan; "
                + drafts + " draf dikecualikan. Penugasan belum berarti pekerjaan sudah dilaksanakan.";
        return result(host, topic, date, answer, pairObject("savedRecords", saved, "excludedDrafts", drafts,
            "rit", topic.equals("retase") ? rit.toString() : JSONObject.NULL));
    }
    private static JSONObject field(NativeFeatureHost host, String topic, String date) {
        // Constraints are read through a date-aware call whose entries wrap the row under `record`
        // and carry an `overdue` flag; the other topics read plain rows.
        JSONArray rows = bound(topic.equals("constraint")
            ? NativeField.constraints(host.store(), host.site(), date)
            : NativeField.list(host.store(), host.site(), topic));
        int saved = 0;
        int drafts = 0;
        int resolved = 0;
        int overdue = 0;
        for (int index = 0; index < rows.length(); index++) {
            JSONObject entry = rows.optJSONObject(index);
            JSONObject row = topic.equals("constraint") ? entry.optJSONObject("record") : entry;
            if (row == null) continue;
            // `job` rows count when their `startDate` is not blank and not after the date.
            // `constraint` and `materialStock` rows have no date filter here. All other field
            // topics need `date(row)` to equal the requested date.
            String relevant = topic.equals("job") ? body(row).optString("startDate") : date(row);
            if (topic.equals("job") ? relevant.isBlank() || relevant.compareTo(date) > 0
                : !Set.of("constraint", "materialStock").contains(topic) && !relevant.equals(date)) continue;
            // Drafts among the filtered rows are counted whatever their conflict flags; other rows
            // count only when `saved` accepts them.
            if (row.optString("status").equals("draft")) drafts++;
            else if (saved(row)) {
                saved++;
                if (topic.equals("constraint")) {
                    // Resolved and overdue figures cover saved constraint rows only, so `saved -
                    // resolved` below is the number still open.
                    if (body(row).optString("caseStatus").equals("resolved")) resolved++;
                    if (entry.optBoolean("overdue")) overdue++;
                }
            }
        }
        String label = switch (topic) {
            case "opname" -> "Opname";
            case "qc" -> "Pemeriksaan mutu";
            case "job" -> "Pekerjaan pendukung terdaftar";
            case "constraint" -> "Kendala";
            case "support" -> "Hasil pekerjaan pendukung";
            case "materialStock" -> "Jenis material terdaftar";
            case "material" -> "Penerimaan material";
            case "profile" -> "Kondisi dan jadwal servis unit";
            default -> "Kendala";
        };
        // `job` and `constraint` are phrased as cumulative up to the date, and the other topics as
        // on that date.
        String answer = label + " " + (Set.of("job", "constraint").contains(topic) ? "s.d. " : "tanggal ")
            + date + ": " + saved + " catatan tersimpan; " + drafts + " draf dikecualikan.";
        if (topic.equals("constraint"))
            answer += " " + (saved - resolved) + " belum selesai; " + overdue + " melewati target.";
        if (topic.equals("qc") || topic.equals("opname"))
            answer += " Tersimpan bukan pernyataan lulus atau disetujui.";
        return result(host, topic, date, answer, pairObject("savedRecords", saved, "excludedDrafts", drafts,
            "resolved", topic.equals("constraint") ? resolved : JSONObject.NULL,
            "overdue", topic.equals("constraint") ? overdue : JSONObject.NULL));
    }
    private static JSONObject attendance(NativeFeatureHost host, String date) throws Exception {
        // Team recap mode requires the `attendance:recap` route. Without it `need` throws rather
        // than returning a blocked result.
        if (NativeAttendanceScreen.teamAttendance(host.authorizationJobDesk(), host.manager())) {
            need(can(host, "attendance:recap"), "Izin rekap absensi tidak tersedia pada akun ini.");
            // Team figures come from `NativeAttendance.summary`. `pendingOperations` is reported
            // under a name marking it as covering all dates, not only the requested one.
            JSONObject local = NativeAttendance.summary(host.store(), host.site(), date);
            String answer = "Absensi lokal tanggal " + date + ": "
                + local.optInt("total") + " catatan masuk; "
                + local.optInt("closed") + " sudah memiliki catatan pulang dan "
                + local.optInt("open") + " belum pulang. Jadwal shift: "
                + local.optInt("shifts") + ". Ini catatan perangkat, bukan persetujuan PIC/server dan bukan daftar pekerja mangkir.";
            return result(host, "attendance", date, answer, pairObject("scope", "team_local",
                "entries", local.optInt("total"), "closed", local.optInt("closed"),
                "open", local.optInt("open"), "shifts", local.optInt("shifts"),
                "pendingOperationsAllDates", local.optInt("pendingOperations")));
        }
        // Personal mode identifies the worker from the stored verified profile's account, actor
        // and envelope.
        JSONObject profileRecord = NativeAccountSecure.read(
            NativeAccountStorage.base(host.store().context()), "verified-profile");
        NativeAccountPolicy.Identity identity = NativeAccountPolicy.inspect(
            profileRecord.optJSONObject("account"), profileRecord.optJSONObject("actor"),
            profileRecord.optJSONObject("envelope"));
        // Without worker, assignment and project ids there is no basis for matching rows, so a
        // blocked result is returned instead of any team data.
        if (identity.workerId().isBlank() || identity.assignmentId().isBlank()
            || identity.projectId().isBlank())
            return blocked(host, "attendance", date,
                "Belum ada identitas dan penempatan pekerja yang dapat dipakai untuk membaca absensi Anda. Rekap tim tidak dibuka.");
        // All attendance rows at the site are listed and bounded; the date and worker filtering
        // happens in the loop.
        JSONArray rows = bound(new NativeAttendance(host.store()).list(host.site(), ""));
        int entries = 0;
        int closed = 0;
        int open = 0;
        int shifts = 0;
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.optJSONObject(index);
            JSONObject data = body(row);
            // A row must have a `workDate` equal to the date and belong to this worker according
            // to `ownWorker`.
            if (!date.equals(data.optString("workDate")) || !ownWorker(data, identity)) continue;
            // `shift` rows count as schedules and `entry` rows as clock-ins; rows of any other
            // kind are ignored. A missing or null `clockOutAt` counts the entry as open.
            if (row.optString("kind").equals("shift")) shifts++;
            else if (row.optString("kind").equals("entry")) {
                entries++;
                if (data.isNull("clockOutAt")) open++;
                else closed++;
            }
        }
        return result(host, "attendance", date, "Absensi Anda tanggal " + date + ": "
            + entries + " catatan masuk, " + closed + " sudah pulang dan " + open
            + " belum pulang. Jadwal tersimpan: " + shifts
            + ". Rekap pekerja lain tidak dibaca ke hasil ini.",
            pairObject("scope", "own_local", "identityBasis", "verified-worker-code", "entries", entries,
                "closed", closed, "open", open, "shifts", shifts));
    }
    /**
     * All identity ids and the worker code must be non-blank, and the code must match the row's
     * trimmed `workerCode` ignoring case. Each id is then compared only when the row has that key,
     * so a row without `projectId` can still match on the code, `workerId` and `assignmentId`.
     */
    static boolean ownWorker(JSONObject row, NativeAccountPolicy.Identity identity) {
        if (row == null || identity == null || identity.workerId().isBlank()
            || identity.assignmentId().isBlank() || identity.projectId().isBlank()
            || identity.workerCode().isBlank() || !identity.workerCode()
            .equalsIgnoreCase(row.optString("workerCode").trim())) return false;
        for (String key : List.of("workerId", "assignmentId", "projectId")) {
            String expected = key.equals("workerId") ? identity.workerId()
                : key.equals("assignmentId") ? identity.assignmentId()
                : identity.projectId();
            if (row.has(key) && !expected.equals(row.optString(key))) return false;
        }
        return true;
    }
    private static JSONObject supply(NativeFeatureHost host, String date) {
        // Totals start with every accepted status set to zero; the `need` check below rejects any
        // status not seeded here, so the seeded keys also act as the list of known statuses.
        JSONArray rows = bound(NativeSupply.sourceRows(host.store(), host.site(), date));
        JSONObject totals = pairObject("total", 0, "prepared", 0, "in_transit", 0, "arrived", 0,
            "partial", 0, "received", 0, "cancelled", 0, "not_handed_over", 0, "drafts", 0);
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.optJSONObject(index);
            // Only `transfer` rows are counted.
            if (!row.optString("kind").equals("transfer")) continue;
            String status = NativeSupply.progress(row);
            // A dispatched transfer without a handover event is counted separately.
            if (row.optString("status").equals("dispatched")) {
                boolean handover = false;
                JSONArray events = row.optJSONArray("events");
                // A null events array means no handover; one `handed_over` event anywhere in the
                // list is enough.
                for (int event = 0; events != null && event < events.length(); event++)
                    if (events.optJSONObject(event).optString("status").equals("handed_over")) handover = true;
                if (!handover) status = "not_handed_over";
            }
            // Drafts are tallied separately and left out of `total`, so the status buckets add up
            // to `total`.
            if (status.equals("draft")) put(totals, "drafts", totals.optInt("drafts") + 1);
            else {
                need(totals.has(status), "Status DO belum dikenali; periksa daftar DO asli.");
                put(totals, "total", totals.optInt("total") + 1);
                put(totals, status, totals.optInt(status) + 1);
            }
        }
        String label = "DO terkait lokasi s.d. " + date + ": " + totals.optInt("total")
            + "; disiapkan " + totals.optInt("prepared") + ", perjalanan " + totals.optInt("in_transit")
            + ", tiba " + totals.optInt("arrived") + ", diterima sebagian " + totals.optInt("partial")
            + ", diterima " + totals.optInt("received") + ", dibatalkan " + totals.optInt("cancelled")
            + ". Belum ada bukti serah terima yang berlaku pada tanggal ini: "
            + totals.optInt("not_handed_over") + ". " + totals.optInt("drafts")
            + " draf dikecualikan. Disiapkan belum berarti dikirim.";
        // The totals object itself becomes the counts, with one key per status plus `total` and
        // `drafts`.
        return result(host, "do", date, label, totals);
    }
    private static JSONObject maps(NativeFeatureHost host, String date) {
        // Each map's routes are fetched and bounded separately, and the route total covers every
        // map, including those past the listed eight.
        JSONArray rows = bound(NativeMaps.list(host.store(), host.site()));
        int routes = 0;
        StringBuilder answer = new StringBuilder("Peta tersimpan pada lokasi ini: " + rows.length() + ".");
        for (int index = 0; index < rows.length(); index++) {
            JSONObject map = rows.optJSONObject(index);
            JSONArray mapRoutes = bound(NativeMaps.routes(host.store(), map.optString("id")));
            routes += mapRoutes.length();
            if (index < MAX_LINES) answer.append("\n• ").append(shortText(map.optJSONObject("source")
                .optString("fileName"))).append(" · ").append(mapRoutes.length()).append(" jalur");
        }
        answer.append("\nTotal jalur tersimpan: ").append(routes)
            .append(". Ini daftar sumber lokal, bukan validasi koordinat atau mutu survei.");
        return result(host, "map", date, answer.toString(), pairObject("maps", rows.length(), "routes", routes));
    }
    private static JSONObject report(NativeFeatureHost host, String date) throws Exception {
        // All figures come from the daily report collector; a missing `warnings` array counts as 0
        // both in the text and in counts.
        JSONObject data = NativeDailyReportData.collect(host.store(), host.site(), date);
        JSONArray warnings = data.optJSONArray("warnings");
        String answer = "Bahan laporan harian tanggal " + date + ": " + data.optInt("sourceCount")
            + " sumber; " + data.optInt("excludedDraftCount") + " draf dikecualikan; "
            + data.optInt("conflictCount") + " perbedaan sumber. "
            + (warnings == null ? 0 : warnings.length()) + " catatan kelengkapan. PDF belum dibuat oleh langkah pemeriksaan ini.";
        return result(host, "report", date, answer, pairObject("sourceCount", data.optInt("sourceCount"),
            "excludedDraftCount", data.optInt("excludedDraftCount"), "conflictCount", data.optInt("conflictCount"),
            "warnings", warnings == null ? 0 : warnings.length()));
    }
}
