/*
 * Builds a progress summary for one saved work plan as of a chosen day from stored physical
 * progress reports, and can attach the plan's GeoPDF map record. local checks that the plan
 * belongs to the site and is not hidden, loads the site's physical progress rows, runs project,
 * then passes the result to attachMap. project validates the plan's identity, station bounds and
 * schedule, keeps one row per source id, filters that evidence against the plan, and merges it
 * into Coverage intervals to get totals up to the day and before it, plus a per-day ledger. A
 * total is written as JSON null whenever a conflict date falls on or before the day it describes.
 * Bad plan input raises IllegalArgumentException, but attachMap turns map problems into a reason
 * string and a warning.
 */
package id.co.cynolin.admin;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeProgressData {

    /**
     * Upper bound on route geometry points accepted by project.
     */
    private static final int MAX_POINTS = 20000;
    /**
     * Upper bound on progress rows read in one projection.
     */
    private static final int MAX_ROWS = 10000;
    /**
     * Tolerance for comparing station positions; gaps or overlaps smaller than this are treated as
     * touching.
     */
    private static final double EPS = 1e-7;

    private NativeProgressData() {}

    /**
     * The report may be a wrapper holding a "body" or the plan itself; the unwrapped form is
     * checked here, and the original report is passed on so project can also check the wrapper's
     * status.
     */
    static JSONObject local(NativeStore store, String site, JSONObject report, String date) {
        JSONObject body = report == null ? null : report.optJSONObject("body");
        if (body == null) {
            body = report;
        }
        if (body == null || !site.equals(body.optString("site"))) {
            throw bad("Rencana berasal dari lokasi yang berbeda.");
        }
        if (NativePlanDeletion.hidden(store, site, body.optString("id"))) {
            throw bad("Rencana ini sudah dihapus dari ringkasan.");
        }
        JSONObject plan = project(report, NativePlanning.list(store, site, "physical"), date);
        return attachMap(store, site, body, plan);
    }

    /**
     * Mutates and returns the same plan object. Any earlier map or reason is removed first so a
     * stale value never survives. Every exception in the checks, including those from helper
     * calls, is caught, so the caller gets either a "map" copy or a "mapUnavailableReason" and
     * never an exception from this method.
     */
    static JSONObject attachMap(NativeStore store, String site, JSONObject report, JSONObject plan) {
        plan.remove("map");
        plan.remove("mapUnavailableReason");
        try {
            JSONObject body = body(report);
            JSONObject geometry = plan.optJSONObject("geometry");
            // The site must match on the report body, on the plan and on the given site argument.
            if (body == null || !site.equals(body.optString("site")) || !site.equals(plan.optString("site"))) {
                throw bad("Lokasi peta tidak sesuai rencana.");
            }
            JSONObject map = NativeMaps.get(store, site, body.optString("mapId"));
            if (map == null
                || !site.equals(map.optString("site"))
                || !map.optString("id").equals(body.optString("mapId"))) {
                throw bad("GeoPDF asli untuk rencana ini belum tersedia di perangkat.");
            }
            JSONObject source = map.optJSONObject("source");
            JSONObject stored = geometry == null ? null : geometry.optJSONObject("source");
            // The GeoPDF is accepted only if the canonical JSON of the source stored in the plan
            // geometry equals the evidence derived from the map's current source, and both use the
            // same crs.
            if (source == null || stored == null
                || !NativeJson.canonical(stored).equals(NativeJson.canonical(NativePlanning.sourceEvidence(source)))
                || !geometry.optString("crs").equals(source.optString("crs"))) {
                throw bad("Identitas GeoPDF berbeda dari acuan jalur tersimpan.");
            }
            File pdf = NativeMaps.file(store.context(), map);
            // Symbolic links are refused, the size must lie within fixed bounds, and the file's
            // SHA-256 must still match the id recorded on the map source.
            if (!pdf.isFile() || Files.isSymbolicLink(pdf.toPath()) || pdf.length() < 5 || pdf.length() > 31457280L
                || !source.optString("id").equals("sha256:" + NativeGeoPdf.sha(pdf))) {
                throw bad("Berkas GeoPDF asli belum tersedia atau sidiknya berubah.");
            }
            put(plan, "map", NativeJson.copy(map));
        } catch (Exception e) {
            // Falls back to a generic text when the exception has no usable message.
            String message = e.getMessage() == null || e.getMessage().isBlank()
                ? "GeoPDF asli belum dapat diperiksa." : e.getMessage();
            put(plan, "mapUnavailableReason", message);
            JSONArray warnings = plan.optJSONArray("warnings");
            if (warnings != null) warnings.put(message);
        }
        return plan;
    }

    /**
     * Throws IllegalArgumentException on any invalid plan, date or oversized input; bad progress
     * rows never throw and only add warnings and conflict dates.
     */
    static JSONObject project(JSONObject report, JSONArray progress, String date) {
        if (!NativeRules.validDate(date) || date.startsWith("0000-")) throw bad("Pilih tanggal progres yang sah.");
        JSONObject plan = body(report);
        if (plan == null) throw bad("Rencana pekerjaan belum tersedia.");
        // The saved-status rule applies only when the plan arrives wrapped; a bare plan body has
        // no status to check.
        if (report.has("body") && !report.optString("status").equals("saved")) {
            throw bad("Pilih rencana yang sudah disimpan.");
        }
        String site = plan.optString("site");
        String planId = plan.optString("id");
        String roadId = plan.optString("roadId");
        String workType = plan.optString("workType");
        int planVersion = plan.optInt("version");
        if (site.isBlank() || planId.isBlank() || roadId.isBlank() || workType.isBlank() || planVersion < 1) {
            throw bad("Identitas rencana belum lengkap.");
        }
        // A wrapper may leave its own site or id blank, but if it sets one it must match the body.
        if (report.has("body")
            && ((!report.optString("site").isBlank() && !report.optString("site").equals(site))
            || (!report.optString("id").isBlank() && !report.optString("id").equals(planId)))) {
            throw bad("Identitas salinan rencana tidak sama dengan sumbernya.");
        }
        double startM = plan.optDouble("startM", Double.NaN);
        double endM = plan.optDouble("endM", Double.NaN);
        double lengthM = plan.optDouble("lengthM", Double.NaN);
        JSONObject routeGeometry = plan.optJSONObject("routeGeometry");
        JSONArray geometryPoints = routeGeometry == null ? null : routeGeometry.optJSONArray("points");
        if (geometryPoints == null || geometryPoints.length() < 2 || geometryPoints.length() > MAX_POINTS) {
            throw bad("Jalur rencana belum tersedia atau terlalu besar.");
        }
        double geometryLength = NativePlanning.length(geometryPoints);
        // The span must match lengthM within 0.03 and fit on the drawn route. Example: startM 100
        // and endM 600 allow lengthM 500, but lengthM 499.9 fails because the difference of 0.1
        // exceeds 0.03.
        if (!Double.isFinite(startM) || !Double.isFinite(endM) || !Double.isFinite(lengthM)
            || startM < 0 || endM <= startM || lengthM <= 0 || Math.abs((endM - startM) - lengthM) > 0.03
            || endM > geometryLength + 0.03) {
            throw bad("Batas STA tidak sesuai jalur rencana.");
        }
        String planStart = plan.optString("startDate");
        String planEnd = plan.optString("endDate");
        if (!NativeRules.validDate(planStart) || !NativeRules.validDate(planEnd)
            || planStart.startsWith("0000-") || planEnd.startsWith("0000-")) {
            throw bad("Tanggal rencana belum sah.");
        }
        // The count includes both ends, so equal start and end dates give 1, and an end before the
        // start gives 0 or less, which is then rejected.
        long scheduledDays = ChronoUnit.DAYS.between(LocalDate.parse(planStart), LocalDate.parse(planEnd)) + 1;
        if (scheduledDays < 1 || scheduledDays > 364) throw bad("Jadwal rencana harus 1 sampai 364 hari.");
        JSONArray source = progress == null ? new JSONArray() : progress;
        if (source.length() > MAX_ROWS) throw bad("Sumber progres melebihi batas aman 10.000 catatan.");
        Set<String> warnings = new LinkedHashSet<>();
        List<Evidence> accepted = new ArrayList<>();
        TreeSet<String> conflictDates = new TreeSet<>();
        Map<String, JSONObject> latestRevisionBySource = new LinkedHashMap<>();
        // First pass keeps the highest revision per source id, with revision defaulting to 1.
        for (int i = 0; i < source.length(); i++) {
            JSONObject row = source.optJSONObject(i);
            if (row == null || !row.optString("kind").equals("physical")) continue;
            JSONObject body = body(row);
            if (body == null) continue;
            String rowSite = first(row, "site");
            if (rowSite.isBlank()) rowSite = body.optString("site");
            if (!rowSite.equals(site)) continue;
            String sourceId = row.optString("id");
            // The index-based key keeps rows without an id apart; those rows are later rejected
            // because their own id is blank.
            if (sourceId.isBlank()) sourceId = "missing-id-" + i;
            JSONObject current = latestRevisionBySource.get(sourceId);
            // Lower or equal revisions never replace the kept row. An equal revision that differs
            // in status or body, or that is already flagged, marks the kept copy as a conflict. A
            // strictly higher revision replaces the kept copy, which drops any earlier flag.
            if (current != null && row.optInt("revision", 1) <= current.optInt("revision", 1)) {
                if (row.optInt("revision", 1) == current.optInt("revision", 1)
                    && (!row.optString("status").equals(current.optString("status"))
                        || !NativeJson.canonical(body(current)).equals(NativeJson.canonical(body)))) {
                    put(current, "_conflict", true);
                } else if (row.optInt("revision", 1) == current.optInt("revision", 1) && row.optBoolean("_conflict")) {
                    put(current, "_conflict", true);
                }
                continue;
            }
            // A copy is stored so that setting _conflict never alters the caller's rows.
            latestRevisionBySource.put(sourceId, NativeJson.copy(row));
        }
        // Second pass: only saved rows for this exact plan id and version count as evidence.
        for (JSONObject row : latestRevisionBySource.values()) {
            if (!row.optString("status").equals("saved")) continue;
            JSONObject body = body(row);
            if (!body.optString("planId").equals(planId) || body.optInt("planVersion") != planVersion) continue;
            String reportDate = first(body, "reportDate", "date");
            if (!NativeRules.validDate(reportDate) || reportDate.startsWith("0000-")
                || (!body.optString("date").isBlank() && !body.optString("date").equals(reportDate))) {
                // The sentinel date is placed ahead of real days, and the exactness tests need the
                // earliest conflict date to come after the day. This makes every total unknown
                // instead of tying the problem to one day.
                conflictDates.add("0001-01-01");
                warnings.add("Ada tanggal bukti progres yang belum sah; angka pasti belum dapat dinyatakan.");
                continue;
            }
            // Reports dated after the chosen day are ignored, not treated as conflicts.
            if (reportDate.compareTo(date) > 0) continue;
            double from = body.optDouble("fromM", Double.NaN);
            double to = body.optDouble("toM", Double.NaN);
            // Conflicted rows, identity mismatches, invalid or empty ranges, ranges lying entirely
            // outside the plan's STA bounds, and rows without an id all become conflicts on their
            // own report date.
            if (row.optBoolean("_conflict") || body.optBoolean("_conflict")
                || !body.optString("roadId").equals(roadId) || !body.optString("workType").equals(workType)
                || (!body.optString("site").isBlank() && !body.optString("site").equals(site))
                || !Double.isFinite(from) || !Double.isFinite(to) || to <= from
                || to <= startM || from >= endM || row.optString("id").isBlank()) {
                conflictDates.add(reportDate);
                warnings.add(
                    "Ada bukti progres konflik atau tidak sesuai identitas, versi, jalur, maupun batas STA; total belum dinyatakan pasti."
                );
                continue;
            }
            // Evidence is clipped to the plan bounds; with a plan from 100 to 600, a report from
            // 50 to 150 counts as 100 to 150.
            accepted.add(new Evidence(reportDate, Math.max(startM, from), Math.min(endM, to)));
        }
        if (report.optBoolean("_conflict") || plan.optBoolean("_conflict")) {
            conflictDates.add("0001-01-01");
            warnings.add("Rencana memiliki konflik sumber; periksa sebelum memakai angka progres.");
        }
        // Sorting by date lets the ledger loop below consume evidence in one forward pass.
        accepted.sort(Comparator.comparing(Evidence::date).thenComparingDouble(Evidence::from));
        Coverage cumulative = new Coverage();
        Coverage previous = new Coverage();
        String previousDate = LocalDate.parse(date).minusDays(1).toString();
        // cumulative holds everything up to and including the day; previous holds only evidence
        // strictly before it.
        for (Evidence evidence : accepted) {
            cumulative.add(evidence.from, evidence.to);
            if (evidence.date.compareTo(date) < 0) previous.add(evidence.from, evidence.to);
        }
        boolean hasEvidence = !accepted.isEmpty();
        // A conflict on or before the day makes the totals up to that day unknown, while a
        // conflict only after it does not.
        boolean exactThrough = hasEvidence
            && (conflictDates.isEmpty() || conflictDates.first().compareTo(date) > 0);
        boolean exactPrevious = accepted.stream().anyMatch(item -> item.date.compareTo(date) < 0)
            && (conflictDates.isEmpty() || conflictDates.first().compareTo(previousDate) > 0);
        // todayM is the growth in merged coverage since the previous day, not the sum of today's
        // reports, so overlapping reports count once.
        JSONObject summary = obj(
            "schema", 1,
            "site", site,
            "day", date,
            "planId", planId,
            "planVersion", planVersion,
            "roadId", roadId,
            "workType", workType,
            "title", first(plan, "title", "name", "workType", "id"),
            "mapId", plan.optString("mapId"),
            "geometry", NativeJson.copy(routeGeometry),
            "startM", startM,
            "endM", endM,
            "lengthM", lengthM,
            "actualM", known(exactThrough, clean(cumulative.length)),
            "previousM", known(exactPrevious, clean(previous.length)),
            "todayM", known(exactThrough, clean(cumulative.length - previous.length)),
            "remainingM", known(exactThrough, clean(lengthM - cumulative.length)),
            "plannedM", NativePlanning.plannedBy(plan, date),
            "actualPercent", known(exactThrough, Math.min(100.0, cumulative.length / lengthM * 100.0)),
            "hasGaps", cumulative.gaps(startM),
            "contiguousEndM", cumulative.frontier(startM),
            "previousEndM", previous.frontier(startM),
            "hasEvidence", hasEvidence,
            "segments", obj(
                "cumulative", cumulative.array(),
                "previous", previous.array(),
                "today", subtract(cumulative.array(), previous.array()),
                "remaining", subtract(arrayOf(arrayOf(startM, endM)), cumulative.array())
            )
        );
        // Axis dates are every scheduled day up to the chosen day, plus each evidence date even
        // outside the schedule, dated conflicts up to the day, and the day itself; the TreeSet
        // keeps them sorted and unique.
        TreeSet<String> axisDates = new TreeSet<>();
        LocalDate dateCursor = LocalDate.parse(planStart);
        LocalDate dateEnd = LocalDate.parse(planEnd);
        while (!dateCursor.isAfter(dateEnd) && dateCursor.toString().compareTo(date) <= 0) {
            axisDates.add(dateCursor.toString());
            dateCursor = dateCursor.plusDays(1);
        }
        for (Evidence evidence : accepted) axisDates.add(evidence.date);
        for (String conflictDate : conflictDates) {
            if (!conflictDate.equals("0001-01-01") && conflictDate.compareTo(date) <= 0) axisDates.add(conflictDate);
        }
        axisDates.add(date);
        Coverage running = new Coverage();
        JSONArray dailyLedger = new JSONArray();
        int evidenceIndex = 0;
        double lastFrontier = 0.0;
        // running grows as the axis advances, and lastFrontier carries the running length from the
        // previous axis date, so dayM is the added merged length on each date.
        for (String axisDate : axisDates) {
            while (evidenceIndex < accepted.size() && accepted.get(evidenceIndex).date.compareTo(axisDate) <= 0) {
                Evidence evidence = accepted.get(evidenceIndex++);
                running.add(evidence.from, evidence.to);
            }
            // Applies the same exactness rule as the summary, but per axis date.
            boolean dayExact = evidenceIndex > 0
                && (conflictDates.isEmpty() || conflictDates.first().compareTo(axisDate) > 0);
            dailyLedger.put(obj(
                "date", axisDate,
                "dayM", known(dayExact, clean(running.length - lastFrontier)),
                "actualM", known(dayExact, clean(running.length)),
                "plannedM", NativePlanning.plannedBy(plan, axisDate),
                "actualPercent", known(dayExact, Math.min(100.0, running.length / lengthM * 100.0)),
                "hasEvidence", evidenceIndex > 0
            ));
            lastFrontier = running.length;
        }
        if (!hasEvidence) warnings.add("Belum ada bukti realisasi tersimpan untuk tanggal pilihan; nilai aktual belum diketahui.");
        // A gap means the contiguous end STA no longer equals start plus reported metres.
        if (cumulative.gaps(startM)) warnings.add("Ada bagian yang belum tersambung dari awal rencana. STA ujung berkesinambungan berbeda dari jumlah meter yang dilaporkan.");
        if (accepted.stream().anyMatch(item -> item.date.compareTo(planStart) < 0 || item.date.compareTo(planEnd) > 0)) {
            warnings.add("Ada bukti di luar tanggal jadwal; tetap ditampilkan pada tanggal aslinya, tanpa mengubah target rencana.");
        }
        put(summary, "ledger", dailyLedger);
        JSONArray messages = new JSONArray();
        for (String warning : warnings) messages.put(warning);
        put(summary, "warnings", messages);
        return summary;
    }

    /**
     * Both inputs must be sorted, non-overlapping [start, end] pairs, as Coverage.array gives,
     * because index i only moves forward across base ranges. Example: base [[0,10]] minus
     * [[2,4],[6,12]] first emits [0,2] and moves start to 4. It then emits [4,6] and moves start
     * to 12, which passes the end, so the result is [[0,2],[4,6]].
     */
    static JSONArray subtract(JSONArray base, JSONArray remove) {
        JSONArray output = new JSONArray();
        int i = 0;
        for (int b = 0; b < base.length(); b++) {
            JSONArray range = base.optJSONArray(b);
            double start = range.optDouble(0);
            double end = range.optDouble(1);
            while (i < remove.length() && remove.optJSONArray(i).optDouble(1) <= start + EPS) i++;
            for (int r = i; r < remove.length(); r++) {
                JSONArray cut = remove.optJSONArray(r);
                double cutStart = cut.optDouble(0);
                double cutEnd = cut.optDouble(1);
                if (cutStart >= end - EPS) break;
                if (cutStart > start + EPS) output.put(arrayOf(start, Math.min(cutStart, end)));
                // After a cut, the remaining piece begins where the cut ends.
                start = Math.max(start, cutEnd);
                if (start >= end - EPS) break;
            }
            if (start < end - EPS) output.put(arrayOf(start, end));
        }
        return output;
    }

    /**
     * A clipped span of accepted evidence with its report date, used for ordering and cumulative
     * sums.
     */
    private record Evidence(String date, double from, double to) {}

    // Merged, non-overlapping covered spans keyed by start STA, with their total length.
    private static final class Coverage {
        /**
         * Maps each span's start to its end; the spans never overlap and are separated by more
         * than EPS.
         */
        final TreeMap<Double, Double> spans = new TreeMap<>();
        /**
         * Running sum of span lengths, kept up to date by add, so reading it needs no scan.
         */
        double length = 0.0;

        /**
         * Absorbs the span that begins at or before from if it reaches from, then every span
         * starting before to. Example: with 0–10 and 20–30 stored, add(8,22) merges to 0–30, and
         * length goes from 20 to 30.
         */
        void add(double from, double to) {
            Map.Entry<Double, Double> floor = spans.floorEntry(from);
            if (floor != null && floor.getValue() + EPS >= from) {
                from = floor.getKey();
                to = Math.max(to, floor.getValue());
                length -= floor.getValue() - floor.getKey();
                spans.remove(floor.getKey());
            }
            // The search repeats from the merged start because each removal changes the map.
            Map.Entry<Double, Double> ceil = spans.ceilingEntry(from);
            while (ceil != null && ceil.getKey() <= to + EPS) {
                to = Math.max(to, ceil.getValue());
                length -= ceil.getValue() - ceil.getKey();
                spans.remove(ceil.getKey());
                ceil = spans.ceilingEntry(from);
            }
            spans.put(from, to);
            length += to - from;
        }

        JSONArray array() {
            JSONArray output = new JSONArray();
            for (var entry : spans.entrySet()) output.put(arrayOf(entry.getKey(), entry.getValue()));
            return output;
        }

        /**
         * Returns the end of the first span when it begins at startM within EPS, otherwise startM
         * itself, meaning no contiguous progress from the start.
         */
        double frontier(double startM) {
            var first = spans.firstEntry();
            return first != null && first.getKey() <= startM + EPS ? first.getValue() : startM;
        }

        /**
         * Empty coverage counts as no gaps; otherwise there is a gap if the first span starts
         * after startM or if the coverage is split into more than one span.
         */
        boolean gaps(double startM) {
            return !spans.isEmpty() && (spans.firstKey() > startM + EPS || spans.size() > 1);
        }
    }

    /**
     * Rows may wrap their data in "body"; unwrapped rows are returned as they are, and null stays
     * null.
     */
    private static JSONObject body(JSONObject row) {
        JSONObject body = row == null ? null : row.optJSONObject("body");
        return body == null ? row : body;
    }

    private static JSONObject obj(Object... values) {
        return NativeSupply.obj(values);
    }

    private static JSONArray arrayOf(Object... values) {
        JSONArray output = new JSONArray();
        for (Object value : values) output.put(value);
        return output;
    }

    private static void put(JSONObject target, String key, Object value) {
        NativeJson.put(target, key, value);
    }

    /**
     * Returns the first non-blank value among the keys in order, or an empty string.
     */
    private static String first(JSONObject object, String... keys) {
        for (String key : keys) {
            String value = object.optString(key);
            if (!value.isBlank()) return value;
        }
        return "";
    }

    private static IllegalArgumentException bad(String message) {
        return new IllegalArgumentException(message);
    }

    /**
     * Unknown values become JSON null rather than a misleading number.
     */
    private static Object known(boolean available, double value) {
        return available ? value : JSONObject.NULL;
    }

    /**
     * Snaps floating-point residue below EPS, such as a subtraction of equal totals, to exactly
     * zero.
     */
    private static double clean(double value) {
        return Math.abs(value) < EPS ? 0.0 : value;
    }

}
