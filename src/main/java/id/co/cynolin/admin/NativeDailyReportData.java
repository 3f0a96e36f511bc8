/*
 * Assembles the daily report for one site and date as a single JSON document from device records,
 * optionally merged with a verified server source set. collect validates the site and a non-future
 * date, then runs a Collector inside one database snapshot, and rejects the result if account
 * access changed during the read or the JSON exceeds the output cap. The Collector wraps every
 * source body into a record envelope and filters it by site, commitment and date. It deduplicates
 * by family, kind, id and, for plans and jobs, version, keeping the highest revision and flagging
 * same-revision content clashes. Maintenance tickets, constraints and unit profiles are swapped
 * for the versions valid on the report date before the server set is merged, and the final rows
 * then feed the sections, photo ledger, progress maps, dashboard, map and curve; each size limit
 * fails the whole report rather than producing part of it.
 */
package id.co.cynolin.admin;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeDailyReportData {
    /**
     * Upper bound on the summed byte length of the body/data columns across the five source tables
     * for the site. preflight enforces it before any record is parsed.
     */
    private static final long MAX_INPUT_BYTES = 64L * 1024 * 1024;
    /**
     * Used twice: preflight compares raw table row counts against it, and add throws once the
     * deduplicated rows map grows past it. So 10,000 distinct identities are allowed and the
     * 10,001st fails the report.
     */
    static final int MAX_RECORDS = 10000;
    /**
     * Cap on the UTF-8 length of the finished report JSON, checked in collect after the snapshot
     * read. A larger report fails as a whole instead of being cut short.
     */
    static final int MAX_OUTPUT_BYTES = 16 * 1024 * 1024;

    /**
     * Reference kinds that include keeps visible from their dated entry onward, not only on their
     * own day. details gives them their own appendix note, and dashboard passes over them when
     * counting the day's records.
     */
    private static final Set<String> MASTER = Set.of("unit", "stock", "plan", "job",
            "materialStock", "profile");

    private NativeDailyReportData() {}

    /**
     * Builds an object from name, value pairs through NativeSupply.obj. Sections, row envelopes,
     * KPI cards and the output object are all built through this helper.
     */
    private static JSONObject jsonOf(Object... values) {
        return NativeSupply.obj(values);
    }

    /**
     * Puts each argument in order. Column names passed as (Object[]) therefore become one element
     * per column rather than a single nested array.
     */
    private static JSONArray jsonArrayOf(Object... values) {
        JSONArray result = new JSONArray();
        for (Object value : values) {
            result.put(value);
        }
        return result;
    }

    /**
     * Every absent form collapses to the empty string: a null object, a missing key and JSON null
     * all give "". Numbers and booleans come back through String.valueOf, so a stored 12 reads as
     * "12". Callers use isBlank on this result to mean "not recorded".
     */
    private static String text(JSONObject object, String name) {
        Object value = object == null ? null : object.opt(name);
        return value == null || value == JSONObject.NULL ? "" : String.valueOf(value);
    }

    /**
     * Records either carry their content under body (the envelope) or are the content themselves.
     * Falling back to the record itself lets every field lookup work on both shapes.
     */
    private static JSONObject body(JSONObject record) {
        JSONObject inner = record.optJSONObject("body");
        return inner == null ? record : inner;
    }

    /**
     * Returns the first named field with non-blank text, in argument order, else "". For example,
     * with person blank and workerName filled, who() yields the workerName value.
     */
    private static String first(JSONObject source, String... names) {
        for (String name : names) {
            String value = text(source, name);
            if (!value.isBlank()) return value;
        }
        return "";
    }

    /**
     * The report date is read from the body, trying reportDate, workDate, date and startDate in
     * turn. A record with none of them gets "", which sorts before any date string and so compares
     * as earlier than the report day in every check.
     */
    private static String date(JSONObject record) {
        JSONObject inner = body(record);
        return first(inner, "reportDate", "workDate", "date", "startDate");
    }

    /**
     * Renders one table cell. Absent values become the unknown placeholder, and BigDecimals drop
     * trailing zeros without scientific notation, so 2.500 prints as 2.5 and 1E+2 as 100.
     * Everything else, JSON arrays included, goes through String.valueOf.
     */
    private static String value(Object value) {
        if (value == null || value == JSONObject.NULL) return "Belum diketahui";
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(value);
    }

    /**
     * The recorder is the first non-blank of six role fields, so a record holding both inspector
     * and operator shows the inspector. An empty result is left for callers to replace.
     */
    private static String who(JSONObject record) {
        return first(record, "person", "workerName", "reviewer", "inspector", "operator", "pic");
    }

    /**
     * A blank jobDesk gets a fixed placeholder. Any other stored id is turned into a label by
     * NativeJobDesk.displayLabel.
     */
    private static String job(JSONObject record) {
        String storedId = first(record, "jobDesk");
        if (storedId.isBlank()) return "Jobdesk tidak tercatat";
        return NativeJobDesk.displayLabel(storedId);
    }

    /**
     * Depends only on the _accepted flag that add sets. The flag is true for rows merged from the
     * server set or the assigned-source path.
     */
    private static String source(JSONObject record) {
        return record.optBoolean("_accepted")
                ? "Diterima server (salinan terverifikasi)"
                : "Tersimpan di perangkat";
    }

    /**
     * draft and void are rejected first, whatever else the record says. Because && binds tighter
     * than ||, the rest reads as three alternatives: an attendance entry or shift with any other
     * status, a supply record in prepared status, or any record in one of the five listed
     * statuses. So an attendance entry with an empty status passes, while a field record in
     * prepared status does not.
     */
    private static boolean committed(JSONObject rawRecord) {
        String status = rawRecord.optString("status");
        if (Set.of("draft", "void").contains(status)) return false;
        return rawRecord.optString("sourceType").equals("attendance")
                && Set.of("entry", "shift").contains(rawRecord.optString("kind"))
                || rawRecord.optString("sourceType").equals("supply") && status.equals("prepared")
                || Set.of("saved", "requested", "dispatched", "recorded", "cancelled")
                .contains(status);
    }

    /**
     * Builds the identity sourceType|kind|id, appending |v plus the body version only for plan and
     * job. A planning plan p1 at version 3 gives planning|plan|p1|v3, so each plan version is its
     * own row while every other kind keeps one row per id. A missing version reads as 0.
     */
    private static String key(JSONObject record) {
        String kind = record.optString("kind");
        return record.optString("sourceType") + "|" + kind + "|"
                + record.optString("id")
                + (Set.of("plan", "job").contains(kind)
                ? "|v" + body(record).optInt("version") : "");
    }

    /**
     * Produces a form for content comparison and hashing: objects and arrays are rebuilt
     * recursively and scalars are returned as they are. An object counts as an evidence attachment
     * only when it has file, sha256 and acquisition together, so a dataUrl on any other object is
     * still compared.
     */
    private static Object comparable(Object value) {
        if (value instanceof JSONObject) {
            JSONObject source = (JSONObject) value;
            JSONObject result = new JSONObject();
            boolean evidenceShape = source.has("file") && source.has("sha256")
                    && source.has("acquisition");
            Iterator<String> names = source.keys();
            while (names.hasNext()) {
                String name = names.next();
                // Evidence attachments are compared without their embedded data URL;
                // every other nested value is normalized recursively.
                if (evidenceShape && name.equals("dataUrl")) continue;
                NativeJson.put(result, name, comparable(source.opt(name)));
            }
            return result;
        }
        if (value instanceof JSONArray) {
            JSONArray source = (JSONArray) value;
            JSONArray result = new JSONArray();
            for (int index = 0; index < source.length(); index++) {
                result.put(comparable(source.opt(index)));
            }
            return result;
        }
        return value;
    }

    /**
     * Puts a body into the envelope that add expects and stamps its family. For supply, the
     * envelope takes id, site, kind, status and revision from the body and updatedAt from its at
     * field, with the whole body nested under body. Other families are already envelopes and only
     * pass through NativeJson.copy.
     */
    private static JSONObject wrap(JSONObject body, String sourceType) {
        JSONObject record = NativeJson.copy(body);
        if (sourceType.equals("supply")) {
            // Bare supply documents are wrapped in the record envelope before
            // content comparison.
            record = jsonOf("id", body.optString("id"), "site", body.optString("site"),
                    "kind", body.optString("kind"), "status", body.optString("status"),
                    "revision", body.optInt("revision"),
                    "updatedAt", body.optString("at"), "body", NativeJson.copy(body));
        }
        NativeJson.put(record, "sourceType", sourceType);
        return record;
    }

    /**
     * Overload without a server source set. The report then relies on device records and assigned
     * sources, and carries the device-only coverage warning.
     */
    static JSONObject collect(NativeStore store, String site, String date) throws Exception {
        return collect(store, site, date, null);
    }

    /**
     * Returns the day on which a maintenance record's current state took effect, trying three
     * sources in order. An explicit statusDate wins, but an invalid one or one before the report
     * date fails the whole report. Next, a ticket in status Selesai uses completedDate when it is
     * valid and not earlier. Then a revised record uses its updatedAt day. Otherwise the report
     * date itself is the state day.
     */
    static String maintenanceStateDay(JSONObject record) {
        JSONObject body = body(record);
        String reportDate = date(record);
        String explicit = body.optString("statusDate");
        if (!explicit.isBlank()) {
            if (!NativeRules.validDate(explicit)
                    || explicit.compareTo(reportDate) < 0) {
                throw new IllegalArgumentException("Tanggal perubahan status perawatan belum sah.");
            }
            return explicit;
        }
        String legacyDone = body.optString("completedDate");
        if (body.optString("ticketStatus").equals("Selesai")
                && NativeRules.validDate(legacyDone)
                && legacyDone.compareTo(reportDate) >= 0) {
            return legacyDone;
        }
        // revision defaults to 1, so an unrevised record never reaches the updatedAt path. An
        // updatedAt that falls before the report date is ignored and the report date is returned.
        if (record.optInt("revision", 1) > 1) {
            try {
                // The instant is converted to the local day in Asia/Makassar (UTC+8). An update at
                // 17:00 UTC therefore lands on the next calendar day, one day later than its UTC
                // date.
                String updated = Instant.parse(record.optString("updatedAt"))
                        .atZone(ZoneId.of("Asia/Makassar")).toLocalDate().toString();
                if (updated.compareTo(reportDate) >= 0) return updated;
            } catch (Exception ignored) {
                // Invalid later status metadata is fail-closed for historical
                // intervals, not allowed to silently rewrite an older state.
                return "9999-12-31";
            }
        }
        return reportDate;
    }

    /**
     * Decides whether a record counts as activity of the report day. Maintenance follows its state
     * day, so a ticket reported earlier but closed on the report day counts on that day. Every
     * other kind uses its report date.
     */
    private static String activityDate(JSONObject record) {
        return record.optString("kind").equals("maintenance")
                ? maintenanceStateDay(record) : date(record);
    }

    /**
     * Returns the maintenance state valid on day, or null when history cannot show one. If the
     * current record's state day is already on or before day, a copy of the current record is the
     * answer and history is not read.
     */
    static JSONObject maintenanceAt(
            NativeStore store, JSONObject current, String day) {
        if (maintenanceStateDay(current).compareTo(day) <= 0) return NativeJson.copy(current);
        // The history rows are counted before being loaded. A record with more than 1000 history
        // rows fails the report instead of being read in full.
        try (Cursor count = store.getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM history WHERE record_id=?",
                new String[]{current.optString("id")})) {
            if (count.moveToFirst() && count.getLong(0) > 1000) {
                throw new IllegalStateException("Riwayat perawatan terlalu besar untuk laporan historis yang aman.");
            }
        }
        JSONArray history = store.history(current.optString("id"));
        JSONObject candidate = null;
        // Among snapshots with the same id and site that are saved maintenance records, dated and
        // effective on or before day, the highest revision wins. With revisions 2 and 4 eligible
        // and revision 5 effective later, revision 4 is returned. On equal revisions the earlier
        // history entry is kept.
        for (int index = 0; index < history.length(); index++) {
            JSONObject snapshot = history.optJSONObject(index).optJSONObject("snapshot");
            if (snapshot == null
                    || !snapshot.optString("id").equals(current.optString("id"))
                    || !snapshot.optString("site").equals(current.optString("site"))
                    || !snapshot.optString("kind").equals("maintenance")
                    || !snapshot.optString("status").equals("saved")
                    || date(snapshot).compareTo(day) > 0
                    || maintenanceStateDay(snapshot).compareTo(day) > 0) continue;
            if (candidate == null
                    || snapshot.optInt("revision") > candidate.optInt("revision")) {
                candidate = snapshot;
            }
        }
        return candidate == null ? null : NativeJson.copy(candidate);
    }

    /**
     * Entry point. It validates inputs, runs one Collector inside a database snapshot, and checks
     * account access and output size before returning the report.
     */
    static JSONObject collect(NativeStore store, String site, String date, JSONObject cloud)
            throws Exception {
        NativeRules.require(site, "Lokasi");
        // Dates are compared as strings here, as everywhere in this class. The year 0000 is
        // refused even when NativeRules accepts it as valid.
        if (!NativeRules.validDate(date) || date.startsWith("0000-")
                || date.compareTo(NativeRules.today()) > 0) {
            throw new IllegalArgumentException("Pilih tanggal laporan yang sah dan tidak mendatang.");
        }
        SQLiteDatabase database = store.getReadableDatabase();
        // Read before the snapshot starts, so the comparison afterwards covers the whole read.
        long accessRevision = NativeSharedReferences.authorityRevision(store);
        // All sources are read under one database snapshot.
        JSONObject report = NativeLargeText.snapshot(database,
                () -> new Collector(store, site, date, cloud).run());
        // A report read while account access changed is discarded.
        if (accessRevision != NativeSharedReferences.authorityRevision(store)) {
            throw new IllegalStateException("Akses akun berubah saat laporan dibaca. Buat ulang laporan pada akun yang sedang aktif.");
        }
        // Measures the serialized report in UTF-8 bytes, so non-ASCII text counts at its encoded
        // length rather than its character count.
        int encoded = report.toString().getBytes(StandardCharsets.UTF_8).length;
        if (encoded > MAX_OUTPUT_BYTES) {
            throw new IllegalStateException("Laporan melampaui batas aman 16 MiB. PDF tidak dibuat sebagian; pilih site/tanggal dengan cakupan lebih kecil. Semua sumber tetap tersimpan.");
        }
        // Return a detached copy of the report.
        return NativeJson.copy(report);
    }

    /**
     * Uses the exception message when it has one, else a generic text. The result is embedded in
     * warnings and table cells, so exceptions with a null message still give a readable entry.
     */
    private static String safeError(Exception error) {
        String message = error.getMessage();
        if (message != null && !message.isBlank()) return message;
        return "Sumber belum dapat dibaca";
    }

    /**
     * Describes the source families that coverage lists. An unlisted family, such as legacy,
     * prints under its own name.
     */
    private static String typeLabel(String type) {
        switch (type) {
            case "record": return "Unit, timesheet, BBM, perawatan, catatan";
            case "supply": return "Permintaan, DO, penerimaan, opname gudang";
            case "field": return "QC, opname, pekerjaan pendukung, material, kendala";
            case "planning": return "Rencana, realisasi, penugasan dan ritase";
            case "attendance": return "Absensi dan jadwal kerja";
            default: return type;
        }
    }

    /**
     * Titles depend on kind alone. Only unlisted kinds fall back to the family description, a dash
     * and the raw kind.
     */
    private static String title(String type, String kind) {
        switch (kind) {
            case "plan": return "Rencana pekerjaan";
            case "physical": return "Realisasi fisik";
            case "support": return "Realisasi pekerjaan pendukung";
            case "opname": return "Opname dan penerimaan pekerjaan";
            case "qc": return "Quality control";
            case "retase": return "Ritase dan material angkutan";
            case "operation": return "Timesheet dan operasional unit";
            case "fuel": return "BBM unit";
            case "maintenance": return "Keluhan, perawatan dan perbaikan";
            case "unit": return "Data unit";
            case "profile": return "Kondisi dan pengingat servis unit";
            case "note": return "Catatan pekerjaan tambahan";
            case "entry": return "Absensi pekerja";
            case "shift": return "Jadwal kerja";
            case "stock": return "Data persediaan";
            case "materialStock": return "Data material lapangan";
            case "transfer": return "DO, perjalanan dan penerimaan barang";
            case "request": return "Permintaan barang";
            case "assignment": return "Penugasan harian";
            case "material": return "Penerimaan dan pemakaian material";
            case "stocktake": return "Hasil hitung fisik gudang";
            case "reconciliation": return "Pemeriksaan dan penyesuaian gudang";
            case "movement": return "Pergerakan persediaan";
            case "job": return "Pekerjaan pendukung";
            case "constraint": return "Kendala dan tindak lanjut";
            default: return typeLabel(type) + " - " + kind;
        }
    }

    /**
     * Labels used by detail and append for field names. Keys not listed here are passed on to
     * NativeField.label.
     */
    private static String label(String key) {
        switch (key) {
            case "startTime": return "Jam mulai";
            case "endTime": return "Jam selesai";
            case "breakMinutes": return "Istirahat (menit)";
            case "overnight": return "Lintas hari";
            case "clockInAt": return "Absen masuk (UTC)";
            case "clockOutAt": return "Absen pulang (UTC)";
            case "timeZone": return "Zona waktu";
            case "ticketStatus": return "Status perawatan";
            case "keluhan": return "Keluhan";
            case "mechanic": return "Mekanik";
            case "action": return "Tindakan";
            case "result": return "Hasil";
            case "kegiatan": return "Kegiatan";
            case "awal": return "Meter awal";
            case "akhir": return "Meter akhir";
            case "hmAwal": return "HM awal";
            case "hmAkhir": return "HM akhir";
            case "kmAwal": return "KM awal";
            case "kmAkhir": return "KM akhir";
            case "jamKerja": return "Jam kerja";
            case "jamStandby": return "Jam standby";
            case "rit": return "Rit";
            case "liter": return "BBM (liter)";
            case "quantity": return "Jumlah";
            case "measurement": return "Dasar pengukuran";
            case "stockId": return "Barang";
            case "sourceStockId": return "Barang sumber";
            case "physicalQuantity": return "Hasil hitung fisik";
            case "bookQuantity": return "Saldo buku saat hitung";
            case "movementKind": return "Jenis pergerakan";
            case "fuelSourceActivityId": return "Catatan pengisian BBM sumber";
            case "notes": return "Catatan";
            default: return NativeField.label(key);
        }
    }

    /**
     * Holds the state of one report build. The constructor only stores inputs and run does the
     * work, in an order that matters: rows must be complete before units and stocks are indexed,
     * and those before any section names a unit or stock. Counters and most collections are never
     * reset, so each Collector serves one run.
     */
    private static final class Collector {
        final NativeStore store;
        final String site;
        final String date;
        final JSONObject cloud;
        /**
         * Sections appear in the output in the order section() is called, so the call sequence in
         * run fixes the report layout.
         */
        final JSONArray sections = new JSONArray();
        final JSONArray photos = new JSONArray();
        final JSONArray warnings = new JSONArray();
        /**
         * warningSet removes repeats while the warnings array keeps first-seen order.
         */
        final Set<String> warningSet = new LinkedHashSet<>();
        /**
         * Keys of photos already in the ledger: record id, file and hash joined by |.
         */
        final Set<String> photoKeys = new HashSet<>();
        /**
         * Deduplicated source envelopes keyed by key(). Insertion order is kept, so later loops
         * and plans() see rows in the order they were first merged.
         */
        final Map<String, JSONObject> rows = new LinkedHashMap<>();
        /**
         * Unit envelopes by id. Both this map and stocks are filled in run only after all sources
         * are merged.
         */
        final Map<String, JSONObject> units = new HashMap<>();
        final Map<String, JSONObject> stocks = new HashMap<>();
        /**
         * Saved, non-hidden plans starting after the report day, keyed like rows. run recomputes
         * it from the final rows.
         */
        final Map<String, JSONObject> upcomingPlans = new LinkedHashMap<>();
        /**
         * Appendix sections by their appendix-family-kind id, created lazily in details.
         */
        final Map<String, JSONObject> sectionGroups = new LinkedHashMap<>();
        /**
         * Resource book from the assigned-source path. It is null when unavailable and is used
         * only when its asOf equals the report date.
         */
        JSONObject assignedBook;
        /**
         * Counted once over the final rows in run. drafts, by contrast, grows at every add of an
         * uncommitted draft or prepared record, including copies of the same id from different
         * sources.
         */
        int accepted;
        int drafts;
        int conflicts;

        Collector(NativeStore store, String site, String date, JSONObject cloud) {
            this.store = store;
            this.site = site;
            this.date = date;
            this.cloud = cloud;
        }

        /**
         * Null, blank and repeated messages are dropped, so the same text raised for many records
         * appears once.
         */
        void warn(String message) {
            if (message == null || message.isBlank() || !warningSet.add(message)) return;
            warnings.put(message);
        }

        /**
         * Creates a section with empty rows and appends it to the output at once. A section that
         * is created but never filled still prints with its columns and note.
         */
        JSONObject section(String id, String title, String summary, String... columns) {
            JSONObject item = jsonOf("id", id, "title", title, "columns", jsonArrayOf((Object[]) columns),
                    "rows", new JSONArray(), "note", summary);
            sections.put(item);
            return item;
        }

        /**
         * Each value is rendered through value(), so null cells print the unknown placeholder and
         * numbers lose trailing zeros. Cells are appended in argument order to match the section
         * columns.
         */
        void row(JSONObject section, Object... values) {
            JSONArray out = new JSONArray();
            for (Object value : values) out.put(value(value));
            section.optJSONArray("rows").put(out);
        }

        /**
         * Wraps each body with its family and merges it as a device source.
         */
        void read(JSONArray bodies, String type) {
            for (int index = 0; index < bodies.length(); index++) {
                JSONObject value = bodies.optJSONObject(index);
                // Saved maintenance records dated on or before the report day are replaced by
                // their state on that day, so a ticket closed later is shown as it stood then.
                // When history has no such state, the ticket is left out with a warning.
                if (type.equals("record") && value != null
                        && value.optString("kind").equals("maintenance")
                        && value.optString("status").equals("saved")
                        && date(value).compareTo(date) <= 0) {
                    JSONObject historical = maintenanceAt(store, value, date);
                    if (historical == null) {
                        warn("Status perawatan " + value.optString("id")
                                + " pada tanggal pilihan belum dapat dipastikan dari riwayat; status mendatang tidak ditampilkan.");
                        continue;
                    }
                    value = historical;
                }
                add(wrap(value, type), false);
            }
        }

        /**
         * Merges one envelope into rows after a chain of filters; each early return drops the
         * record silently unless it warns. Identity and site are checked first, then commitment
         * (counting drafts), then the date rules, and only then deduplication. A draft or future
         * copy therefore never displaces a stored one.
         */
        void add(JSONObject wrapped, boolean fromCloud) {
            if (wrapped == null || wrapped.optJSONObject("body") == null
                    || wrapped.optString("id").isBlank()) {
                throw new IllegalStateException("Identitas atau isi sumber laporan belum lengkap.");
            }
            JSONObject contentBody = body(wrapped);
            // Supply records addressed to this site count as in scope even when their own site
            // differs, so incoming transfers from other sites are kept.
            boolean siteForeign = wrapped.optString("sourceType").equals("supply")
                    && contentBody.optString("targetSite").equals(site);
            if (!wrapped.optString("site").equals(site) && !siteForeign) return;
            if (!committed(wrapped)) {
                // Only draft and prepared statuses are counted. Prepared supply records were
                // already accepted by committed, so this counts prepared records of other
                // families, while void and unrecognised statuses are dropped without being
                // counted.
                if (Set.of("draft", "prepared").contains(wrapped.optString("status"))) drafts++;
                return;
            }
            String recordDate = date(wrapped);
            // A blank date passes; a non-blank date that is not valid drops the record.
            if (!recordDate.isBlank() && !NativeRules.validDate(recordDate)) return;
            // Saved plans that start after the report day get past the next check despite their
            // future date, so they can be listed as upcoming references.
            boolean upcomingPlan = wrapped.optString("kind").equals("plan")
                    && wrapped.optString("status").equals("saved") && NativeRules.validDate(contentBody.optString("startDate"))
                            && contentBody.optString("startDate").compareTo(date) > 0;
            if (recordDate.compareTo(date) > 0 && !upcomingPlan) return;
            // updatedDate defaults to the record date, so a constraint without it is judged by its
            // report date alone.
            if (wrapped.optString("kind").equals("constraint") && contentBody.optString("updatedDate", recordDate).compareTo(date) > 0) {
                warn("Pembaruan kendala " + wrapped.optString("id") + " melewati tanggal pilihan; versi itu tidak dipakai untuk keadaan historis.");
                return;
            }
            if (wrapped.optString("kind").equals("maintenance")
                    && maintenanceStateDay(wrapped).compareTo(date) > 0) {
                warn("Status perawatan mendatang tidak dipakai untuk tanggal laporan: "
                        + wrapped.optString("id"));
                return;
            }
            // Server copies must carry revision 1 or more. The check sits after the scope filters,
            // so an out-of-scope server record is skipped rather than failing the report.
            if (fromCloud && wrapped.optInt("revision") < 1) {
                throw new IllegalStateException("Versi sumber server belum sah.");
            }
            // The flag is set on the incoming envelope. When a newer server copy replaces a device
            // row, the accepted flag arrives with it.
            NativeJson.put(wrapped, "_accepted", fromCloud);
            String identity = key(wrapped);
            JSONObject current = rows.get(identity);
            // An older incoming revision is dropped and a newer one falls through and replaces the
            // stored row. With revision 3 stored, an incoming 2 returns here and an incoming 4
            // overwrites it.
            if (current != null) {
                if (current.optInt("revision") != wrapped.optInt("revision")) {
                    if (current.optInt("revision") > wrapped.optInt("revision")) return;
                } else {
                    // At equal revision, a server copy whose _serverSourceHash is a well-formed
                    // sha256 tag equal to coreHash of the stored row counts as the same record
                    // without comparing bodies. Otherwise both bodies are compared in canonical
                    // form with evidence data URLs left out.
                    String wrappedHash = wrapped.optString("_serverSourceHash");
                    boolean sameCloudCopy = fromCloud && wrappedHash.matches("sha256:[a-f0-9]{64}")
                            && wrappedHash.equals(coreHash(current));
                    if (!sameCloudCopy && !NativeJson.canonical(comparable(body(current))).equals(NativeJson.canonical(comparable(contentBody)))) {
                        conflicts++;
                        warn("Dua isi berbeda memakai identitas/revisi yang sama: "
                                + wrapped.optString("kind") + " / " + wrapped.optString("id")
                                + ". Angka gabungan untuk sumber ini tidak dinyatakan pasti.");
                        // The stored row keeps its content but is marked _conflict, which later
                        // sections use to keep it out of totals and to label it. The incoming copy
                        // is discarded.
                        NativeJson.put(current, "_conflict", true);
                        return;
                    }
                    // A matching server copy only marks the stored row as accepted; the stored
                    // body stays in place.
                    if (fromCloud) NativeJson.put(current, "_accepted", true);
                    return;
                }
            }
            // Replacing an existing key does not grow the map, so only new identities count toward
            // the limit.
            rows.put(identity, NativeJson.copy(wrapped));
            if (rows.size() > MAX_RECORDS) {
                throw new IllegalStateException("Cakupan laporan melebihi 10.000 sumber. PDF tidak dibuat sebagian; sumber tetap tersimpan.");
            }
        }

        /**
         * Computes the value compared with a server copy's _serverSourceHash. Up to nine envelope
         * fields are taken from the scoped evidence projection, normalised by comparable, and
         * hashed by NativeOffice.hash. Any failure gives "", which never passes the format check
         * in add, so a failed hash never counts as a match.
         */
        String coreHash(JSONObject record) {
            try {
                JSONObject copy = NativeJson.copy(record);
                // Cross-site transfers are hashed under the report site.
                if (copy.optString("sourceType").equals("supply")
                        && copy.optString("kind").equals("transfer")) {
                    NativeJson.put(copy, "site", site);
                }
                // Hash only the scoped evidence projection of the record.
                JSONObject evidence = NativeRecovery.scopedEvidence(new JSONArray().put(copy), site).optJSONObject(0);
                JSONObject canonical = new JSONObject();
                for (String field : List.of("id", "kind", "site", "status", "revision", "body",
                        "updatedAt", "department", "title")) {
                    if (evidence.has(field)) NativeJson.put(canonical, field, comparable(evidence.opt(field)));
                }
                return NativeOffice.hash(canonical);
            } catch (Exception error) {
                return "";
            }
        }

        /**
         * Counts rows and body bytes for the site in every source table before anything is parsed.
         * CAST to BLOB makes length() count bytes rather than characters. Supply rows count when
         * either site or target_site equals the site.
         */
        void preflight() {
            SQLiteDatabase database = store.getReadableDatabase();
            long records = 0;
            long bytes = 0;
            for (String table : List.of("records", "planning_records", "field_records", "attendance_records", "supply_records")) {
                // Supply rows keep their JSON in data; the other four tables use body.
                String column = table.equals("supply_records") ? "data" : "body";
                try (Cursor cursor = database.rawQuery(
                        "SELECT COUNT(*),COALESCE(SUM(length(CAST(" + column + " AS BLOB))),0) FROM "
                                + table + " WHERE "
                                + (table.equals("supply_records") ? "site=? OR target_site=?" : "site=?"),
                        table.equals("supply_records") ? new String[]{site, site} : new String[]{site})) {
                    if (cursor.moveToFirst()) {
                        records += cursor.getLong(0);
                        bytes += cursor.getLong(1);
                    }
                }
            }
            // The limits apply to totals across all five tables. For example, 6,000 records plus
            // 5,000 planning rows fail even though each table alone is under 10,000.
            if (records > MAX_RECORDS || bytes > MAX_INPUT_BYTES) {
                throw new IllegalStateException("Sumber site melampaui batas pembacaan aman (10.000 catatan / 64 MiB). PDF tidak dibuat sebagian; semua catatan dan foto asli tetap tersimpan.");
            }
        }

        JSONObject run() {
            preflight();
            // Device sources are read family by family. When two copies share identity and
            // revision, the first one merged stays, so this read order decides which copy is kept.
            read(store.allAtSite(site), "record");
            read(NativePlanning.list(store, site, ""), "planning");
            JSONArray fieldBodies = NativeField.list(store, site, "");
            read(fieldBodies, "field");
            read(NativeSupply.sourceRows(store, site, date), "supply");
            read(new NativeAttendance(store).list(site, ""), "attendance");
            // Constraints are replaced by the version effective on the selected date.
            rows.entrySet().removeIf(entry -> entry.getValue().optString("sourceType").equals("field")
                    && entry.getValue().optString("kind").equals("constraint"));
            // Each entry's record field holds the constraint version effective on the report date,
            // and each goes through add like any other source.
            JSONArray dayConstraints = NativeField.constraints(store, site, date);
            for (int index = 0; index < dayConstraints.length(); index++) {
                add(wrap(dayConstraints.optJSONObject(index).optJSONObject("record"), "field"), false);
            }
            // Unit profiles are replaced by the latest profile dated on or before
            // the report day, once per unit.
            rows.entrySet().removeIf(entry -> entry.getValue().optString("sourceType").equals("field")
                    && entry.getValue().optString("kind").equals("profile"));
            // The historical profile is looked up once per unitId among the profile bodies.
            // Further profiles of the same unit are skipped, and a unit with no profile on or
            // before the date contributes none.
            Set<String> historicalUnits = new HashSet<>();
            for (int index = 0; index < fieldBodies.length(); index++) {
                JSONObject field = fieldBodies.optJSONObject(index);
                if (!field.optString("kind").equals("profile")) continue;
                String unitId = body(field).optString("unitId");
                if (!historicalUnits.add(unitId)) continue;
                JSONObject historical = NativeField.unitProfileAt(
                        store, site, unitId, date);
                if (historical != null) add(wrap(historical, "field"), false);
            }
            // Server and assigned sources are merged after all device reads and after the
            // constraint and profile replacement. They compete with device rows only through the
            // revision rules in add.
            cloud();
            // Saved plans starting after the report day are kept apart as
            // upcoming references.
            upcomingPlans.clear();
            // Recomputed from the final rows, excluding hidden plans. Upcoming plans also stay in
            // rows, and include admits them by their key.
            for (Map.Entry<String, JSONObject> construction : rows.entrySet()) {
                JSONObject raw = construction.getValue();
                JSONObject value = body(raw);
                if (raw.optString("kind").equals("plan") && raw.optString("status").equals("saved")
                        && !hidden(raw) && NativeRules.validDate(value.optString("startDate"))
                        && value.optString("startDate").compareTo(date) > 0) {
                    upcomingPlans.put(construction.getKey(), raw);
                }
            }
            if (drafts > 0) warn(drafts + " draf dikecualikan. Isian sementara tidak masuk ke angka maupun dokumentasi. DO disiapkan tetap ditandai disiapkan, belum diserahkan.");
            warn("Tanggal kegiatan mengikuti pilihan. Status perawatan, kendala dan penempatan memakai riwayat bertanggal yang tersedia; koreksi catatan lain memakai revisi terakhir yang tersimpan.");
            // units and stocks are indexed here from the final rows, before any section code calls
            // unitDisplay, unitName or stockName.
            for (JSONObject value : rows.values()) {
                if (value.optBoolean("_accepted")) accepted++;
                if (value.optString("kind").equals("unit")) units.put(value.optString("id"), value);
                if (value.optString("kind").equals("stock")) stocks.put(value.optString("id"), value);
            }
            coverage();
            dailyBrief();
            summaries();
            typedSections();
            details();
            stockLedgers();
            fieldSummaries();
            JSONObject map = map();
            JSONObject curve = curve();
            // sourceCount is the number of deduplicated rows, conflicted rows and upcoming plans
            // included, not the number of records read.
            JSONObject output = jsonOf(
                    "schema", 1,
                    "site", site,
                    "date", date,
                    "generatedAt", Instant.now().toString(),
                    "scope", "Semua jobdesk yang sumbernya tersedia untuk akun/site ini; kegiatan tanggal pilihan serta saldo dan kendala s.d. tanggal pilihan.",
                    "coverage", cloud == null ? "Parsial - perangkat dan salinan server terverifikasi yang sudah tersedia"
                            : "Perangkat + sumber server terverifikasi; " + cloud.optString("coverage", "cakupan server belum dinyatakan lengkap"),
                    "warnings", warnings,
                    "sections", sections,
                    "photos", photos,
                    "sourceCount", rows.size(),
                    "acceptedSourceCount", accepted,
                    "excludedDraftCount", drafts,
                    "conflictCount", conflicts);
            NativeJson.put(output, "progressMaps", progressMaps());
            NativeJson.put(output, "dashboard", dashboard());
            if (map != null) NativeJson.put(output, "map", map);
            if (curve != null) NativeJson.put(output, "curve", curve);
            return output;
        }

        /**
         * Merges the server source set, if given, then the assigned operational sources and the
         * resource book.
         */
        void cloud() {
            if (cloud != null) {
                JSONArray sources = cloud.optJSONArray("records");
                // A server set without records or without verified=true fails the report instead
                // of being ignored.
                if (sources == null || !cloud.optBoolean("verified")) {
                    throw new IllegalArgumentException("Sumber server untuk PDF harus diverifikasi sesuai akun, proyek, site, tanggal dan mode sebelum digabungkan.");
                }
                for (int index = 0; index < sources.length(); index++) {
                    JSONObject value = NativeJson.copy(sources.optJSONObject(index));
                    String type = value.optString("sourceType");
                    // Only the six known families are accepted, and any other fails the report.
                    // Records go to add as copies, so they must already be envelopes.
                    if (!Set.of("record", "planning", "field", "supply", "attendance", "legacy").contains(type)) {
                        throw new IllegalArgumentException("Kelompok sumber server belum dikenali.");
                    }
                    add(value, true);
                }
                JSONArray sourceWarnings = cloud.optJSONArray("warnings");
                for (int index = 0; sourceWarnings != null && index < sourceWarnings.length(); index++) {
                    warn(sourceWarnings.optString(index));
                }
            } else {
                warn("PDF memakai catatan akun/perangkat ini dan acuan sah yang sudah tersedia. Data perangkat lain belum ikut; bagian kosong tidak berarti tidak ada kegiatan.");
            }
            // Assigned operational sources and the resource book are read even
            // without a full server source.
            try {
                // Everything in this try runs as one unit: any exception, including one thrown by
                // add, becomes a single warning. Whatever was merged before it stays in rows.
                String project = NativeSharedReferences.assignedProjectId(
                        store, site);
                boolean livePilot = NativeSharedReferences.selectedMode(
                        store, site, project);
                // Each assigned kind is given the family its device copy would have: physical,
                // retase and assignment become planning, stocktake becomes supply, and the rest
                // become record.
                for (String kind : List.of("physical", "retase", "fuel", "maintenance", "operation", "assignment", "stocktake")) {
                    JSONArray assigned = NativeOperationalSources.listAssigned(
                            store, site, kind);
                    for (int index = 0; index < assigned.length(); index++) {
                        JSONObject selected = assigned.optJSONObject(index);
                        // Assigned records whose provenance date is after the report date are
                        // skipped.
                        if (selected.optJSONObject("provenance").optString("date").compareTo(date) > 0) continue;
                        JSONObject value = NativeJson.copy(selected.optJSONObject("record"));
                        String sourceType = Set.of("physical", "retase", "assignment").contains(kind) ? "planning"
                                : kind.equals("stocktake") ? "supply" : "record";
                        // Stocktake entries hold a bare supply document in record.body, so they
                        // are rebuilt through wrap. The other kinds are already envelopes and only
                        // get their family stamped.
                        if (kind.equals("stocktake")) {
                            value = wrap(value.optJSONObject("body"), sourceType);
                        } else {
                            NativeJson.put(value, "sourceType", sourceType);
                        }
                        add(value, true);
                    }
                }
                // livePilot is passed to NativeResourceBook.assigned. A book dated on another day
                // is kept but only warns, because stockLedgers uses it solely when asOf equals the
                // report date.
                assignedBook = NativeResourceBook.assigned(
                        store, site, livePilot);
                if (assignedBook == null) {
                    warn("Buku persediaan seluruh petugas belum tersedia. Saldo perangkat tidak dianggap saldo lengkap site.");
                } else if (!date.equals(assignedBook.optString("asOf"))) {
                    warn("Buku server bertanggal " + assignedBook.optString("asOf") + "; saldo buku itu tidak digunakan untuk tanggal " + date + ".");
                }
            } catch (Exception cause) {
                warn("Salinan server belum tersedia atau aksesnya tidak berlaku: " + safeError(cause) + ". Laporan hanya memakai sumber yang dapat dibaca secara sah.");
            }
        }

        /**
         * Builds two sections: row counts per family, split into device and server-accepted, and
         * activity counts per jobdesk.
         */
        void coverage() {
            JSONObject output = section("coverage", "Cakupan sumber dan kelengkapan",
                    "Setiap catatan dipilih sekali berdasarkan kelompok, jenis, ID dan revisi. Foto absensi, identitas pribadi, NIK dan data masuk akun dikecualikan.",
                    "Kelompok sumber", "Catatan tersedia", "Cakupan");
            // legacy is listed last and has no entry in typeLabel, so its row shows the raw name.
            // A family with no rows still prints with zero counts.
            for (String type : List.of("record", "planning", "field", "supply", "attendance", "legacy")) {
                int device = 0;
                int server = 0;
                for (JSONObject value : rows.values()) {
                    if (!value.optString("sourceType").equals(type)) continue;
                    if (value.optBoolean("_accepted")) server++;
                    else device++;
                }
                row(output, typeLabel(type), device + " perangkat; " + server + " diterima server",
                        "Sumber yang tersedia; kelengkapan seluruh petugas " + (cloud == null ? "belum diverifikasi" : "mengikuti catatan cakupan server"));
            }
            JSONObject desks = section("jobdesk-coverage", "Cakupan jobdesk",
                    "Jobdesk kosong menunjukkan tidak ada sumber tersedia untuk akun ini, bukan bukti bahwa petugas tidak bekerja.",
                    "Jobdesk", "Kegiatan hari ini", "Keterangan");
            // A row counts for a desk when its activity date is the report day and its body
            // jobDesk equals the desk id exactly. Conflicted and hidden rows are counted too.
            for (NativeJobDesk desk : NativeJobDesk.all()) {
                int count = 0;
                for (JSONObject value : rows.values()) {
                    if (date.equals(activityDate(value)) && desk.id().equals(body(value).optString("jobDesk"))) count++;
                }
                row(desks, desk.title(), count, count == 0 ? "Belum ada catatan tersedia" : "Tercatat pada sumber");
            }
        }

        void dailyBrief() {
            JSONObject section = section("daily-context", "Konteks lapangan dan rencana berikutnya",
                    "Konteks tambahan disimpan di perangkat. Isian kosong tetap belum tercatat; penerimaan server tidak menjadi persetujuan PIC/Admin.",
                    "Bagian", "Keterangan", "Pencatat / sumber");
            int count = 0;
            for (JSONObject value : rows.values()) {
                // Only briefs whose activity date is the report day are used. Each brief gets one
                // row per field, so two briefs produce two full sets of rows tagged with their id
                // and revision.
                if (!date.equals(activityDate(value)) || !NativeDailyBrief.isBrief(value)) continue;
                count++;
                JSONObject body = body(value);
                JSONObject data = body.optJSONObject("dailyBrief");
                for (String field : NativeDailyBrief.FIELDS) {
                    row(section, NativeDailyBrief.label(field), data.optString(field).isBlank()
                            ? "Belum tercatat" : data.optString(field),
                            who(body) + " · " + job(body) + "\nKonteks tambahan perangkat · "
                                    + value.optString("id") + " / rev " + value.optInt("revision"));
                }
            }
            // With no brief, placeholder rows are printed for every field and a warning is added.
            if (count == 0) {
                for (String field : NativeDailyBrief.FIELDS) {
                    row(section, NativeDailyBrief.label(field), "Belum tercatat",
                            "Isi melalui Konteks laporan harian bila ada data yang diketahui");
                }
                warn("Konteks cuaca, briefing, K3/HSE dan rencana besok belum tersedia untuk tanggal ini.");
            }
            if (count > 1) warn("Lebih dari satu konteks harian tersedia untuk tanggal ini; seluruhnya dicetak dengan ID sumber agar perbedaan dapat diperiksa.");
            // The approval row is added in every case as the last row of the section.
            row(section, "Pemeriksaan / persetujuan laporan",
                    "Belum ada keputusan PIC/Admin yang terverifikasi untuk PDF ini",
                    "Nama pencatat dan tanda terima server tidak dijadikan persetujuan");
        }

        void summaries() {
            JSONObject output = section("daily-summary", "Ringkasan kegiatan harian",
                    "Kuantitas terukur dikelompokkan per satuan asli; rit tidak dikonversi menjadi m³. Hasil QC/opname dan penerimaan barang tetap berbeda dari realisasi fisik.",
                    "Indikator", "Nilai", "Dasar");
            int physical = 0;
            int retase = 0;
            int operation = 0;
            int maintenance = 0;
            int opname = 0;
            int qc = 0;
            int attendance = 0;
            int openEntry = 0;
            Map<String, BigDecimal> materials = new TreeMap<>();
            BigDecimal ritTotal = BigDecimal.ZERO;
            int fuelIn = 0;
            int fuelOut = 0;
            BigDecimal liters = BigDecimal.ZERO;
            BigDecimal usedLiters = BigDecimal.ZERO;
            int operationHoursCount = 0;
            BigDecimal operationHoursTotal = BigDecimal.ZERO;
            for (JSONObject value : rows.values()) {
                // Only rows whose activity date is the report day and that are not conflicted are
                // tallied.
                if (!date.equals(activityDate(value)) || value.optBoolean("_conflict")) continue;
                JSONObject body = body(value);
                String kind = value.optString("kind");
                // A parse failure skips the rest of that record's tally with a warning, but
                // counters already incremented stay. A retase with an unreadable rit is still
                // counted as retase but adds nothing to ritTotal or materials.
                try {
                    switch (kind) {
                        case "physical": physical++; break;
                        case "retase":
                            retase++;
                            if (!text(body, "rit").isBlank()) ritTotal = ritTotal.add(NativeRules.quantity(text(body, "rit")));
                            if (!text(body, "quantity").isBlank() && !text(body, "unit").isBlank()) {
                                // Quantities are summed per unit name, never across units. Entries
                                // of 5 and 3 in m³ merge to 8, while one in ton gets its own row;
                                // the TreeMap orders those rows by unit name.
                                materials.merge(text(body, "unit"), NativeRules.quantity(text(body, "quantity")), BigDecimal::add);
                            }
                            break;
                        case "fuel":
                            // Only the two exact aksi values are tallied. Fuel records with any
                            // other action are neither counted nor summed here.
                            if (body.optString("aksi").equals("Pengisian")) { fuelIn++; liters = liters.add(NativeRules.quantity(text(body, "liter"))); }
                            else if (body.optString("aksi").equals("Pemakaian terukur")) { fuelOut++; usedLiters = usedLiters.add(NativeRules.quantity(text(body, "liter"))); }
                            break;
                        case "operation":
                            operation++;
                            if (!text(body, "jamKerja").isBlank()) {
                                operationHoursCount++;
                                operationHoursTotal = operationHoursTotal.add(NativeRules.quantity(text(body, "jamKerja")));
                            }
                            break;
                        case "maintenance": maintenance++; break;
                        case "opname": opname++; break;
                        case "qc": qc++; break;
                        case "entry":
                            attendance++;
                            // isNull is true for a missing key as well as JSON null, so an entry
                            // without clockOutAt counts as not yet clocked out.
                            if (body.isNull("clockOutAt")) openEntry++;
                            break;
                        default: break;
                    }
                } catch (Exception cause) {
                    warn("Angka sumber " + value.optString("id") + " belum sah; tidak dijumlahkan: " + safeError(cause));
                }
            }
            row(output, "Realisasi fisik", physical + " catatan", "Rentang per rencana pada tabel progres");
            // ritTotal is concatenated through BigDecimal.toString rather than value(), so
            // trailing zeros such as 2.0 are kept.
            row(output, "Ritase", retase == 0 ? "Belum ada catatan tersedia" : ritTotal + " rit", "Catatan angkutan hari ini");
            for (Map.Entry<String, BigDecimal> item : materials.entrySet()) {
                row(output, "Material terukur", value(item.getValue()) + " " + item.getKey(), "Satuan asli laporan ritase");
            }
            row(output, "Pengisian BBM", fuelIn == 0 ? "Belum ada catatan tersedia" : value(liters) + " liter", "Pengisian tersimpan; bukan otomatis pemakaian");
            row(output, "Pemakaian BBM terukur", fuelOut == 0 ? "Belum ada catatan tersedia" : value(usedLiters) + " liter", "Hanya aksi Pemakaian terukur");
            row(output, "Operasional / timesheet", operation + " catatan; " + (operationHoursCount == 0 ? "jam kerja belum diisi" : value(operationHoursTotal) + " jam tercatat"),
                    "Jam yang diisi; tidak mengganti jam kosong dengan selisih HM");
            row(output, "Perawatan", maintenance + " catatan", "Status dan hasil asli pada rincian");
            row(output, "QC / opname", qc + " QC; " + opname + " opname", "Keputusan tidak dibuat otomatis");
            row(output, "Absensi", attendance + " catatan; " + openEntry + " belum absen pulang", "Waktu perangkat; penerimaan server bukan persetujuan absensi");
        }

        /**
         * Decides whether a row belongs in the typed sections and the appendix for the report day.
         * The checks run in order: upcoming plans, reference kinds, field constraints, supply,
         * maintenance, and then every other kind only on its exact date.
         */
        boolean include(JSONObject value) {
            String kind = value.optString("kind");
            String day = date(value);
            if (kind.equals("plan") && upcomingPlans.containsKey(key(value))) {
                return true;
            }
            if (MASTER.contains(kind)) {
                // Master records stay relevant from their dated entry onward.
                return day.isBlank() || day.compareTo(date) <= 0;
            }
            if (kind.equals("constraint") && value.optString("sourceType").equals("field")) {
                // Only the version effective on the report day was added.
                return true;
            }
            if (value.optString("sourceType").equals("supply")) {
                // Dated supply events stay relevant after the day they occurred.
                return day.compareTo(date) <= 0;
            }
            if (kind.equals("maintenance")) {
                // Open tickets remain current status; closed tickets enter the
                // historical day on which the selected revision reached "Selesai".
                if (body(value).optString("ticketStatus").equals("Selesai")) {
                    // A ticket finished two days before the report day is left out, while one
                    // finished on the report day is shown. Unfinished tickets stay in on every
                    // later day.
                    return maintenanceStateDay(value).equals(date);
                }
                return day.compareTo(date) <= 0;
            }
            // Remaining kinds, such as physical, retase, fuel and operation records, appear only
            // on their own date.
            return day.equals(date);
        }

        /**
         * Uses the deletion registries: units and plans each have one, and a stock is hidden when
         * either the sparepart or the fuel registry lists it. Other kinds are never hidden.
         */
        boolean hidden(JSONObject value) {
            String kind = value.optString("kind");
            String id = value.optString("id");
            return (kind.equals("unit") && NativeUnitDeletion.hidden(store, site, id))
                    || (kind.equals("stock") && (NativeSparepartDeletion.hidden(store, site, id)
                    || NativeFuelDeletion.hidden(store, site, id)))
                    || (kind.equals("plan") && NativePlanDeletion.hidden(store, site, id));
        }

        /**
         * Blank fields print a not-recorded text instead of an empty cell.
         */
        String known(JSONObject body, String name) {
            String value = text(body, name);
            return value.isBlank() ? "Belum tercatat" : value;
        }

        /**
         * Resolves a unit id to its code or name from the units map, else to the body's unitCode.
         * A result that is blank or equal to the id counts as unreadable. A trailing " (id)" is
         * cut, so the code DT-01 (u7) for id u7 prints as DT-01.
         */
        String unitDisplay(JSONObject body) {
            String id = body.optString("unitId");
            JSONObject unit = units.get(id);
            String display = unit == null ? first(body, "unitCode")
                    : first(body(unit), "code", "name");
            if (display.isBlank() || display.equals(id)) {
                return id.isBlank() ? "Unit belum terbaca" : "Unit belum terbaca (" + id + ")";
            }
            String suffix = " (" + id + ")";
            return !id.isBlank() && display.endsWith(suffix)
                    ? display.substring(0, display.length() - suffix.length()) : display;
        }

        String recorded(JSONObject value) {
            return value.optBoolean("_conflict") ? "Konflik sumber" : source(value);
        }

        /**
         * Maps stored state codes to display text. unchecked and not_checked share one text, and
         * so do repair and needs_repair; unknown codes print as stored.
         */
        String displayState(String state) {
            switch (state) {
                case "accepted": return "Diterima (dengan bukti)";
                case "standby": return "Siaga";
                case "unchecked":
                case "not_checked": return "Belum diperiksa";
                case "broken": return "Rusak";
                case "repair":
                case "needs_repair": return "Perlu perbaikan";
                case "in_progress": return "Ditangani";
                case "pending": return "Menunggu pemeriksaan";
                case "resolved": return "Selesai";
                case "unknown":
                case "": return "Belum diketahui";
                case "ok": return "Sesuai hasil pemeriksaan";
                case "open": return "Terbuka";
                case "ready": return "Siap";
                case "checked": return "Pemeriksaan tercatat";
                case "working": return "Bekerja";
                case "service": return "Perawatan";
                default: return state;
            }
        }

        /**
         * Blank numeric fields print as "-" rather than the not-recorded text, keeping meter
         * columns short.
         */
        String metric(JSONObject body, String name) {
            return text(body, name).isBlank() ? "-" : text(body, name);
        }

        /**
         * Joins two readings with " / ", printing "-" for a blank side. With awal 100 and akhir
         * blank the cell is "100 / -"; when both are blank it is a single "-".
         */
        String span(JSONObject body, String start, String end) {
            return text(body, start).isBlank() && text(body, end).isBlank()
                    ? "-" : metric(body, start) + " / " + metric(body, end);
        }

        /**
         * Same as span but joined with " - ", used for chainage ranges such as fromM to toM.
         */
        String range(JSONObject body, String start, String end) {
            return text(body, start).isBlank() && text(body, end).isBlank()
                    ? "-" : metric(body, start) + " - " + metric(body, end);
        }

        /**
         * A blank clockOutAt means the worker has not clocked out; any other blank field means not
         * recorded. A UTC instant is shown as local time in Asia/Makassar, so 00:30 UTC prints as
         * 08:30.
         */
        String clock(JSONObject body, String name) {
            String value = text(body, name);
            if (value.isBlank()) return name.equals("clockOutAt") ? "Belum pulang" : "Belum tercatat";
            try {
                value = ZonedDateTime.ofInstant(Instant.parse(value),
                        ZoneId.of("Asia/Makassar"))
                        .format(DateTimeFormatter.ofPattern("HH:mm"));
            } catch (Exception ignored) {
                // Print the stored value when it is not a canonical UTC instant.
            }
            return value;
        }

        /**
         * Creates every typed section up front, so each appears even when empty. It then routes
         * each included, non-hidden, non-brief row to one section by kind.
         */
        void typedSections() {
            JSONObject unitRegister = section("unit-register", "Data dan kondisi unit",
                    "Identitas unit dari catatan tersimpan. Kondisi memakai profil bertanggal s.d. tanggal laporan; kondisi kosong tidak dianggap siap.",
                    "Unit", "Jenis", "Meter", "Operator / penanggung jawab", "Kondisi", "Penempatan");
            JSONObject operation = section("operations", "Timesheet operasional unit",
                    "HM dan KM mempertahankan bacaan asli. Jam kerja dan waktu tunggu hanya memakai isian petugas; selisih meter tidak diubah menjadi jam kerja atau produksi.",
                    "Unit / tanggal", "Kegiatan", "HM awal / akhir", "KM awal / akhir", "Jam kerja",
                    "Produksi tercatat", "Waktu tunggu (jam)", "Catatan");
            JSONObject haul = section("retase", "Ritase dan angkutan material",
                    "Rit dan kuantitas terukur adalah dua angka berbeda. Kuantitas tidak dikonversi dan belum berarti material diterima.",
                    "Unit / tanggal", "Rit", "Material", "Kuantitas / satuan", "Asal", "Tujuan",
                    "Dasar ukur");
            JSONObject fuel = section("fuel-activities", "Pengisian dan pemakaian BBM unit",
                    "Pengisian dipisahkan dari pemakaian terukur. Liter yang belum dicatat tidak diisi otomatis.",
                    "Unit / tanggal", "Jenis BBM", "Aksi", "Liter", "Pencatat", "Catatan");
            JSONObject fuelTotals = section("fuel-daily-totals", "Rekap BBM harian",
                    "Rekap per jenis BBM dan aksi asli. Pengisian dan pemakaian tidak dijumlahkan menjadi satu konsumsi.",
                    "Jenis BBM", "Aksi", "Jumlah (liter)", "Catatan sumber");
            JSONObject tickets = section("maintenance", "Perawatan dan perbaikan unit",
                    "Status, tanggal serta pelaksana berasal dari tiket tersimpan. Tiket terbuka terdahulu tetap ditampilkan; jam atau durasi yang tidak dicatat tidak diperkirakan.",
                    "Unit / tanggal", "Keluhan", "Status", "Mekanik", "Target / selesai", "Tindakan", "Hasil", "Pencatat");
            JSONObject attendance = section("attendance", "Rekap absensi pekerja",
                    "Jam ditampilkan dalam WITA (Asia/Makassar). Catatan perangkat dan tanda terima server tidak menjadi persetujuan PIC/Admin. Selfie dan NIK tidak dicetak.",
                    "Nama pekerja", "Jobdesk", "Tanggal", "Masuk (WITA)", "Pulang (WITA)", "Status catatan",
                    "Pemeriksaan");
            JSONObject shifts = section("shifts", "Jadwal kerja",
                    "Jadwal tidak dianggap bukti hadir; daftar hadir tetap memakai absen masuk/pulang yang dicatat.",
                    "Nama pekerja", "Jobdesk", "Tanggal", "Shift", "Mulai", "Selesai", "Istirahat (menit)");
            JSONObject deliveries = section("delivery-orders", "DO dan penerimaan barang",
                    "Dikirim hanya jika ada penyerahan nyata bertanggal s.d. laporan. Penerimaan dihitung dari pemeriksaan yang dikonfirmasi. Disiapkan dan tiba belum berarti barang diterima.",
                    "Nomor DO / tanggal", "Barang", "Satuan", "Dikirim", "Diterima", "Sisa DO",
                    "Tujuan", "Status");
            JSONObject events = section("delivery-events", "Perjalanan dan pemeriksaan DO",
                    "Tindakan manual berikut memakai tanggal dan pencatat asli, bukan status kirim otomatis.",
                    "Nomor DO", "Tanggal", "Tindakan", "Lokasi / acuan", "Pencatat", "Catatan");
            JSONObject qc = section("qc-inspection", "Pemeriksaan mutu / QC",
                    "Temuan dan penilaian dicetak sesuai sumber; tidak dibuat keputusan lulus otomatis.",
                    "Tanggal / rencana", "Bagian (m)", "Jenis pemeriksaan", "Temuan", "Hasil uji",
                    "Penilaian", "Pemeriksa");
            JSONObject opname = section("work-acceptance", "Opname dan penerimaan pekerjaan",
                    "Penerimaan pekerjaan dibedakan dari realisasi fisik. Keputusan, pihak penerima dan acuan harus tercatat pada sumber.",
                    "Tanggal / rencana", "Bagian (m)", "Dimensi", "Keputusan", "Temuan",
                    "Penerima / tanggal", "Acuan");
            JSONObject constraints = section("constraints", "Kendala dan tindak lanjut",
                    "Keadaan kendala memakai versi s.d. tanggal laporan. Penyelesaian tidak dianggap terjadi hanya karena ada catatan tindak lanjut.",
                    "Tanggal", "Kendala / dampak", "Status", "Penanggung jawab", "Tindak lanjut",
                    "Target", "Penyelesaian");
            Map<String, BigDecimal> fuelTotalValues = new TreeMap<>();
            Set<String> fuelConflicts = new HashSet<>();
            Map<String, Integer> fuelRecords = new HashMap<>();
            ArrayList<JSONObject> sorted = new ArrayList<>(rows.values());
            // Sorting by kind, date and id fixes row order within each section whatever order the
            // sources were read in. The key is a plain string, so dates compare as text.
            sorted.sort(Comparator.comparing((JSONObject item) -> item.optString("kind")
                    + "|" + date(item) + "|" + item.optString("id")));
            for (JSONObject wrapped : sorted) {
                if (!include(wrapped) || hidden(wrapped) || NativeDailyBrief.isBrief(wrapped)) continue;
                JSONObject value = body(wrapped);
                switch (wrapped.optString("kind")) {
                    case "unit": {
                        // Condition, operator and location come from the latest-dated profile row
                        // for this unit. The unit's own fields fill in when the profile lacks
                        // them, and without a profile the condition is unknown.
                        JSONObject profile = null;
                        for (JSONObject item : rows.values()) {
                            JSONObject candidate = body(item);
                            if (item.optString("kind").equals("profile")
                                    && candidate.optString("unitId").equals(wrapped.optString("id"))
                                    && (profile == null || date(item).compareTo(date(profile)) > 0)) {
                                profile = item;
                            }
                        }
                        String operator = profile == null ? "" : text(body(profile), "operator");
                        String location = profile == null ? "" : text(body(profile), "location");
                        // unitDisplay receives an object holding only unitId, so the shown name
                        // comes from the units map.
                        row(unitRegister, unitDisplay(jsonOf("unitId", wrapped.optString("id"))),
                                known(value, "type"), known(value, "meter"),
                                operator.isBlank() ? known(value, "operator") : operator,
                                profile == null ? "Belum diketahui" : displayState(text(body(profile), "condition")),
                                location.isBlank() ? known(value, "location") : location);
                        break;
                    }
                    case "operation": {
                        // The meter type comes from the record, else from the unit. For HM, the
                        // generic awal/akhir pair is the hour meter and hmAwal/hmAkhir are not
                        // read; for KM the same pair is the kilometre meter. A KM unit with awal
                        // 1200 and akhir 1250 shows 1200 / 1250 under KM, and its HM column reads
                        // hmAwal/hmAkhir.
                        String meter = first(value, "meterType");
                        JSONObject unit = units.get(value.optString("unitId"));
                        if (meter.isBlank() && unit != null) meter = body(unit).optString("meter");
                        String hourValues = meter.equals("HM")
                                ? span(value, "awal", "akhir") : span(value, "hmAwal", "hmAkhir");
                                String km = span(value,
                                        meter.equals("KM") ? "awal" : "kmAwal",
                                        meter.equals("KM") ? "akhir" : "kmAkhir");
                                // The production unit is appended only when a production value is
                                // present.
                                String production = first(value, "production", "productionQuantity", "hasilProduksi");
                                if (!production.isBlank() && !first(value, "productionUnit").isBlank()) {
                                    production = production + " " + first(value, "productionUnit");
                                }
                                row(operation, unitDisplay(value) + "\n" + date(wrapped),
                                        known(value, "kegiatan"), hourValues, km, metric(value, "jamKerja"),
                                        production.isBlank() ? "Belum dicatat" : production, metric(value, "jamStandby"),
                                        first(value, "notes", "note"));
                                break;
                    }
                    case "retase":
                        row(haul, unitDisplay(value) + "\n" + date(wrapped),
                                known(value, "rit"), known(value, "material"),
                                text(value, "quantity").isBlank() ? "Belum diukur" : text(value, "quantity") + " " + text(value, "unit"),
                                first(value, "asal", "origin"), first(value, "tujuan", "destination"),
                                known(value, "measurement"));
                        break;
                    case "fuel": {
                        row(fuel, unitDisplay(value) + "\n" + date(wrapped),
                                known(value, "jenisBbm"), known(value, "aksi"), known(value, "liter"),
                                who(value), first(value, "notes", "note"));
                        // Totals are keyed by fuel type and action joined with U+001F, which the
                        // final loop splits apart again.
                        String fuelKey = first(value, "jenisBbm") + "\u001F" + first(value, "aksi");
                        fuelRecords.put(fuelKey, fuelRecords.getOrDefault(fuelKey, 0) + 1);
                        try {
                            // A conflicted record or an unparsable liter value marks that fuel
                            // type and action pair as uncomputable. The record still counts in
                            // fuelRecords.
                            if (wrapped.optBoolean("_conflict")) throw new IllegalArgumentException();
                            fuelTotalValues.merge(fuelKey, NativeRules.quantity(text(value, "liter")), BigDecimal::add);
                        } catch (Exception cause) {
                            fuelConflicts.add(fuelKey);
                        }
                        break;
                    }
                    case "maintenance":
                        row(tickets, unitDisplay(value) + "\n" + date(wrapped),
                                known(value, "keluhan"), known(value, "ticketStatus"), known(value, "mechanic"),
                                "Target: " + known(value, "targetDate") + "\nSelesai: " + known(value, "completedDate"),
                                known(value, "action"), known(value, "result"), who(value));
                        break;
                    case "entry":
                        // entry and shift rows print here only for the attendance family; the same
                        // kinds from other families are left to the appendix.
                        if (wrapped.optString("sourceType").equals("attendance")) {
                            row(attendance, known(value, "workerName"), job(value), date(wrapped),
                                    clock(value, "clockInAt"), clock(value, "clockOutAt"), recorded(wrapped),
                                    "Belum ada keputusan terverifikasi");
                        }
                        break;
                    case "shift":
                        if (wrapped.optString("sourceType").equals("attendance")) {
                            row(shifts, known(value, "workerName"), job(value), date(wrapped),
                                    known(value, "name"), known(value, "startTime"),
                                    known(value, "endTime") + (value.optBoolean("overnight") ? " (+1 hari)" : ""),
                                    known(value, "breakMinutes"));
                        }
                        break;
                    case "constraint": {
                        String day = date(wrapped);
                        // The cause cell is description, notes or title, with the impact added on
                        // its own line when present.
                        StringBuilder cause = new StringBuilder().append(first(value, "description", "notes", "title"));
                        if (!text(value, "impact").isBlank()) {
                            cause.append("\nDampak: ").append(text(value, "impact"));
                        }
                        row(constraints, day, cause.toString(), displayState(text(value, "caseStatus")), first(value, "pic", "person"),
                                known(value, "followUp"), known(value, "targetDate"),
                                first(value, "resolutionNote", "resolvedDate"));
                        break;
                    }
                    case "transfer": {
                        JSONArray eventRows = value.optJSONArray("events");
                        JSONObject handedOver = null;
                        // Only events dated on or before the report day are printed. The last
                        // handed_over event among them marks the DO as handed over, so a handover
                        // dated later leaves the items undispatched.
                        for (int i = 0; eventRows != null && i < eventRows.length(); i++) {
                            JSONObject event = eventRows.optJSONObject(i);
                            if (event == null || event.optString("date").compareTo(date) > 0) continue;
                            if (event.optString("status").equals("handed_over")) handedOver = event;
                            row(events, known(value, "reference"), known(event, "date"),
                                    NativeSupply.label(event.optString("status")),
                                    first(event, "location", "reference"), who(event),
                                    first(event, "note", "notes"));
                        }
                        JSONArray orderRows = value.optJSONArray("items");
                        JSONArray receiptRows = value.optJSONArray("receipts");
                        for (int i = 0; orderRows != null && i < orderRows.length(); i++) {
                            JSONObject item = orderRows.optJSONObject(i);
                            // The snapshot taken at dispatch is preferred over the
                            // current stock record.
                            JSONObject dispatchSnapshot = item.optJSONObject("dispatchSnapshot");
                            // Name and unit come from the dispatch snapshot, else the stock
                            // snapshot, else the current stock row, else the item itself.
                            if (dispatchSnapshot == null) dispatchSnapshot = item.optJSONObject("stockSnapshot");
                            JSONObject stock = stocks.get(item.optString("sourceStockId"));
                            if (dispatchSnapshot == null && stock != null) dispatchSnapshot = body(stock);
                            String stockName = dispatchSnapshot == null
                                    ? first(item, "name", "sourceStockId")
                                    : first(dispatchSnapshot, "name", "code", "stockId");
                            String stockUnit = dispatchSnapshot == null
                                    ? text(item, "unit")
                                    : text(dispatchSnapshot, "unit");
                            BigDecimal dispatched = null;
                            BigDecimal received = BigDecimal.ZERO;
                            boolean uncertain = wrapped.optBoolean("_conflict");
                            boolean mismatch = false;
                            // The dispatched quantity is known only after handover, and an
                            // unparsable quantity makes the line uncertain.
                            if (handedOver != null) {
                                try { dispatched = NativeRules.quantity(text(item, "quantity")); }
                                catch (Exception cause) { uncertain = true; }
                            }
                            // Receipts up to the report day are summed per item id. An unconfirmed
                            // receipt or unchecked item makes the line uncertain instead of
                            // counting, and any condition other than matched flags a mismatch.
                            for (int receiptIndex = 0; receiptRows != null && receiptIndex < receiptRows.length(); receiptIndex++) {
                                JSONObject receipt = receiptRows.optJSONObject(receiptIndex);
                                if (receipt == null || receipt.optString("date").compareTo(date) > 0) continue;
                                JSONArray receiptItems = receipt.optJSONArray("items");
                                for (int itemIndex = 0; receiptItems != null && itemIndex < receiptItems.length(); itemIndex++) {
                                    JSONObject receiptItem = receiptItems.optJSONObject(itemIndex);
                                    if (!receiptItem.optString("itemId").equals(item.optString("id"))) continue;
                                    if (!receipt.optBoolean("confirmed") || !receiptItem.optBoolean("checked")) {
                                        uncertain = true;
                                        continue;
                                    }
                                    if (!receiptItem.optString("condition").equals("matched")) mismatch = true;
                                    try { received = received.add(NativeRules.quantity(text(receiptItem, "quantity"))); }
                                    catch (Exception cause) { uncertain = true; }
                                }
                            }
                            // Remaining is dispatched minus received only when both are certain.
                            // With 10 handed over and matched receipts of 4 and 2, remaining is 4
                            // and the status is partial receipt; 12 received gives -2 and the
                            // over-DO status.
                            BigDecimal remaining = dispatched == null || uncertain
                                    ? null : dispatched.subtract(received);
                            // The status checks run in order: not handed over, uncertain,
                            // mismatch, then received compared with dispatched.
                            String status = handedOver == null ? "Belum diserahkan"
                                    : uncertain ? "Perlu diperiksa"
                                            : mismatch ? "Kondisi perlu diperiksa"
                                                    : received.compareTo(dispatched) > 0 ? "Melebihi DO; periksa"
                                                            : received.compareTo(dispatched) == 0 ? "Jumlah diterima sesuai"
                                                                    : received.signum() > 0 ? "Diterima sebagian" : "Belum ada penerimaan";
                            row(deliveries, known(value, "reference") + "\n" + date(wrapped),
                                    stockName,
                                    stockUnit,
                                    dispatched == null ? "Belum diserahkan" : dispatched,
                                    uncertain ? "Perlu diperiksa" : received, remaining == null ? "Belum diketahui" : remaining,
                                    known(value, "targetSite"), status);
                        }
                        // Receipts are also listed in the events table, after that DO's events,
                        // with their own date and recorder.
                        for (int index = 0; receiptRows != null && index < receiptRows.length(); index++) {
                            JSONObject receipt = receiptRows.optJSONObject(index);
                            if (receipt == null || receipt.optString("date").compareTo(date) > 0) continue;
                            row(events, known(value, "reference"), known(receipt, "date"),
                                    "Pemeriksaan penerimaan", known(receipt, "reference"), who(receipt),
                                    first(receipt, "note", "notes"));
                        }
                        break;
                    }
                    case "qc":
                        row(qc, date(wrapped) + "\n" + first(value, "workType", "planId"),
                                range(value, "fromM", "toM"),
                                known(value, "inspectionType"), known(value, "observation"),
                                known(value, "testNotes"), known(value, "assessment"), first(value, "inspector", "person"));
                        break;
                    case "opname":
                        row(opname, date(wrapped) + "\n" + first(value, "workType", "planId"),
                                range(value, "fromM", "toM"),
                                "Lebar " + metric(value, "widthM") + " m; tebal " + metric(value, "thicknessCm") + " cm",
                                displayState(text(value, "decision")),
                                known(value, "findings"), known(value, "acceptedBy") + "\n" + known(value, "acceptedDate"),
                                known(value, "acceptanceRef"));
                        break;
                    default:
                        // Remaining records are printed in generic evidence
                        // sections with stable source IDs.
                        break;
                }
            }
            // Totals print in key order. split with limit -1 keeps an empty trailing part, so
            // parts[1] exists even when aksi was blank.
            for (String key : new TreeSet<>(fuelRecords.keySet())) {
                String[] parts = key.split("\u001F", -1);
                // A key can be missing from fuelTotalValues only when it is in fuelConflicts, and
                // those keys print the uncomputable text instead.
                row(fuelTotals, parts[0].isBlank() ? "Jenis belum tercatat" : parts[0],
                        parts[1].isBlank() ? "Aksi belum tercatat" : parts[1],
                        fuelConflicts.contains(key) ? "Belum dapat dihitung" : fuelTotalValues.get(key),
                        fuelRecords.get(key) + " catatan" + (fuelConflicts.contains(key) ? "; ada sumber konflik / angka tidak sah" : ""));
            }
        }

        /**
         * Rounds to two decimals half-up, drops trailing zeros and uses a decimal comma. 12.345
         * prints as 12,35 and 50.0 as 50.
         */
        String number(double value) {
            return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP)
                    .stripTrailingZeros().toPlainString().replace('.', ',');
        }

        /**
         * Builds the headline figures and KPI cards. Progress figures are derived only when
         * exactly one plan version is current; with several versions a record count is shown
         * instead, and with none the unknown placeholders remain.
         */
        JSONObject dashboard() {
            JSONArray kpis = new JSONArray();
            JSONArray overview = new JSONArray();
            List<JSONObject> planList = plans();
            int physicalRecords = 0;
            int unitTotal = 0;
            int attendanceRecords = 0;
            // unitTotal counts every non-hidden unit regardless of date. The physical and
            // attendance counts use the report date (not activityDate) and skip conflicted rows.
            for (JSONObject value : rows.values()) {
                if (value.optString("kind").equals("unit") && !hidden(value)) unitTotal++;
                if (!date(value).equals(date) || value.optBoolean("_conflict")) continue;
                if (value.optString("kind").equals("physical")) physicalRecords++;
                else if (MASTER.contains(value.optString("kind"))) {
                    // Current reference records.
                }
                else if (value.optString("kind").equals("entry")) attendanceRecords++;
            }
            String heroValue = "Belum diketahui";
            String heroLabel = "Progres dari bukti fisik tersimpan";
            String realized = "Belum diketahui";
            String realizedDetail = "Sumber realisasi harian belum cukup.";
            String target = "Belum diketahui";
            String targetDetail = "Target harian dan realisasi belum dapat dibandingkan.";
            String cumulativeValue = "Belum diketahui";
            String cumulativeDetail = "Jadwal dan bukti kumulatif belum cukup.";
            String deviationTone = "neutral";
            if (planList.size() == 1) {
                try {
                    JSONObject plan = planList.get(0);
                    // Yesterday's progress for the same plan separates today's gain from the
                    // cumulative value.
                    JSONObject current = progress(plan, date);
                    JSONObject previous = progress(plan, LocalDate.parse(date).minusDays(1).toString());
                    double length = plan.optDouble("lengthM");
                    double plannedToday = current.optDouble("planned");
                    double plannedYesterday = previous.optDouble("planned");
                    // Figures are filled only when today's actual is known and the plan length is
                    // a positive finite number. A missing actual for yesterday counts as 0, so on
                    // the first recorded day the whole cumulative length shows as gain.
                    if (!current.isNull("actual") && Double.isFinite(length) && length > 0) {
                        double actualToday = current.optDouble("actual");
                        double actualYesterday = previous.isNull("actual") ? 0 : previous.optDouble("actual");
                        double actualGain = actualToday - actualYesterday;
                        double plannedGain = plannedToday - plannedYesterday;
                        // With length 1000 m, actual 250 today and 200 yesterday, and planned 300
                        // and 240: the gain is 50 m and the target reached is 50 of 60 m = 83,33%.
                        // The cumulative value is 25%, and the deviation (250 − 300) / 1000 × 100
                        // = −5 shows as -5 poin in orange.
                        double actualCumulative = actualToday / length * 100;
                        double deviation = (actualToday - plannedToday) / length * 100;
                        heroValue = number(actualCumulative) + "%";
                        heroLabel = "Realisasi kumulatif tercatat - " + planLabel(plan);
                        realized = number(actualGain) + " m";
                        realizedDetail = "Tambahan cakupan fisik unik pada tanggal laporan.";
                        // The target percent stays unknown when the plan calls for no gain today,
                        // so there is no division by zero.
                        if (plannedGain > 0) {
                            target = number(actualGain / plannedGain * 100) + "%";
                            targetDetail = number(actualGain) + " m dari target harian " + number(plannedGain) + " m.";
                        }
                        cumulativeValue = (deviation > 0 ? "+" : "") + number(deviation) + " poin";
                        cumulativeDetail = "Aktual " + number(actualCumulative) + "% terhadap rencana " + number(plannedToday / length * 100) + "%.";
                        deviationTone = deviation < 0 ? "orange" : "green";
                    }
                } catch (Exception ignored) {
                    // Dashboard figures are derived and optional.
                }
            } else if (planList.size() > 1) {
                realized = physicalRecords + " catatan";
                heroLabel = planList.size() + " rencana / versi tersedia";
                realizedDetail = "Beberapa rencana/versi; panjang dan persen tidak digabung menjadi satu progres.";
            }
            kpis.put(jsonOf("value", realized, "label", "Realisasi harian",
                    "detail", realizedDetail, "tone", "green"));
            kpis.put(jsonOf("value", target, "label", "Target harian tercapai",
                    "detail", targetDetail, "tone", "blue"));
            kpis.put(jsonOf("value", cumulativeValue, "label", "Deviasi kumulatif",
                    "detail", cumulativeDetail, "tone", deviationTone));

            BigDecimal fillLitersValue = BigDecimal.ZERO;
            BigDecimal useLitersValue = BigDecimal.ZERO;
            BigDecimal ritDay = BigDecimal.ZERO;
            int spareparts = 0;
            int closedAttendance = 0;
            int openAttendance = 0;
            int fillRecords = 0;
            int useRecords = 0;
            int retaseRecords = 0;
            int activeConstraints = 0;
            int resolvedConstraints = 0;
            int indeterminateConstraints = 0;
            boolean fillConflict = false;
            boolean useConflict = false;
            boolean ritConflict = false;
            // Stock and constraint tallies ignore the day filter further down. Constraints count
            // only if include keeps them, split into resolved, indeterminate (blank status or
            // conflict) and active.
            for (JSONObject value : rows.values()) {
                JSONObject fields = body(value);
                String kind = value.optString("kind");
                if (kind.equals("stock") && !hidden(value) && fields.optString("category").equals("Sparepart")) spareparts++;
                if (kind.equals("constraint") && include(value)) {
                    String caseStatus = fields.optString("caseStatus");
                    if (caseStatus.equals("resolved")) resolvedConstraints++;
                    else if (caseStatus.isBlank() || value.optBoolean("_conflict")) indeterminateConstraints++;
                    else activeConstraints++;
                }
                // The remaining tallies use the activity date, unlike the first loop.
                if (!date.equals(activityDate(value))) continue;
                if (kind.equals("entry") && value.optString("sourceType").equals("attendance") && !value.optBoolean("_conflict")) {
                    if (fields.isNull("clockOutAt") || text(fields, "clockOutAt").isBlank()) openAttendance++;
                    else closedAttendance++;
                }
                if (kind.equals("retase")) {
                    retaseRecords++;
                    try {
                        // A conflicted or unparsable retase marks the rit total for review, while
                        // the record count still grows.
                        if (value.optBoolean("_conflict")) throw new IllegalArgumentException();
                        ritDay = ritDay.add(NativeRules.quantity(text(fields, "rit")));
                    } catch (Exception ignored) { ritConflict = true; }
                }
                if (kind.equals("fuel")) {
                    if (fields.optString("aksi").equals("Pengisian")) {
                        fillRecords++;
                        try {
                            if (value.optBoolean("_conflict")) throw new IllegalArgumentException();
                            fillLitersValue = fillLitersValue.add(NativeRules.quantity(text(fields, "liter")));
                        } catch (Exception ignored) { fillConflict = true; }
                    } else if (fields.optString("aksi").equals("Pemakaian terukur")) {
                        useRecords++;
                        try {
                            if (value.optBoolean("_conflict")) throw new IllegalArgumentException();
                            useLitersValue = useLitersValue.add(NativeRules.quantity(text(fields, "liter")));
                        } catch (Exception ignored) { useConflict = true; }
                    }
                }
            }
            String unitText = unitTotal == 0 ? "Unit belum diketahui" : unitTotal + " unit terdaftar";
            String ritText = retaseRecords == 0 ? "angkutan belum diketahui"
                    : ritConflict ? retaseRecords + " catatan angkutan; rit perlu diperiksa" : value(ritDay) + " rit tercatat";
            String fillText = fillRecords == 0 ? "Pengisian belum diketahui"
                    : fillConflict ? "Pengisian perlu diperiksa" : "Pengisian " + value(fillLitersValue) + " L";
            String useText = fillText + (useRecords == 0 ? "; pemakaian belum diketahui"
                    : useConflict ? "; pemakaian perlu diperiksa" : "; pemakaian " + value(useLitersValue) + " L");
            String sparepartText = spareparts == 0 ? "suku cadang belum diketahui" : spareparts + " item suku cadang";
            String attendanceText = attendanceRecords == 0 ? "Belum diketahui"
                    : attendanceRecords + " catatan absensi; " + closedAttendance
                    + " pulang; " + openAttendance + " belum pulang";
            String constraintText = (activeConstraints + resolvedConstraints + indeterminateConstraints) == 0
                    ? "Belum diketahui"
                    : activeConstraints + " aktif; " + resolvedConstraints + " selesai"
                            + (indeterminateConstraints > 0 ? "; " + indeterminateConstraints + " status belum tercatat" : "");
            overview.put(jsonOf("label", "Unit & angkutan", "value", unitText + "; " + ritText));
            overview.put(jsonOf("label", "BBM & suku cadang", "value", useText + "; " + sparepartText));
            overview.put(jsonOf("label", "Karyawan",
                    "value", attendanceText));
            overview.put(jsonOf("label", "Kendala",
                    "value", constraintText));

            // The hero title uses the single current plan, or, when no plan is current, the single
            // upcoming plan. Otherwise it falls back to a site title.
            JSONObject heroObject = planList.size() == 1 ? planList.get(0)
                    : planList.isEmpty() && upcomingPlans.size() == 1 ? body(upcomingPlans.values().iterator().next()) : null;
            String heroTitle = heroObject == null ? "" : first(heroObject, "name", "title", "workType");
            return jsonOf("heroTitle", heroTitle.isBlank() ? "Laporan Harian " + site : heroTitle,
                    "progressValue", heroValue, "progressLabel", heroLabel, "kpis", kpis,
                    "overview", overview);
        }

        /**
         * Lists every included row in a source register and prints the fields that no typed
         * section covers into appendix sections per family and kind.
         */
        void details() {
            JSONObject catalogue = section("appendix-source-register", "Daftar sumber laporan",
                    "Identitas dan revisi berikut menghubungkan tabel, foto dan catatan asli. Rincian tambahan yang belum masuk tabel utama dicetak sesudah daftar ini.",
                    "Jenis / tanggal", "Jobdesk / pencatat", "ID / revisi", "Asal");
            ArrayList<JSONObject> valuesList = new ArrayList<>(rows.values());
            // Sorting by family, kind, date and id means appendix sections are created, and
            // therefore ordered, by family and then kind.
            valuesList.sort(Comparator.comparing((JSONObject item) -> item.optString("sourceType")
                    + "|" + item.optString("kind") + "|" + date(item) + "|" + item.optString("id")));
            for (JSONObject wrapped : valuesList) {
                if (!include(wrapped) || hidden(wrapped) || NativeDailyBrief.isBrief(wrapped)) continue;
                String kind = wrapped.optString("kind");
                String type = wrapped.optString("sourceType");
                String sectionId = "appendix-" + type + "-" + kind;
                JSONObject section = sectionGroups.get(sectionId);
                JSONObject value = body(wrapped);
                row(catalogue, title(type, kind) + "\n" + date(wrapped),
                        job(value) + " / " + who(value), wrapped.optString("id") + " / rev " + wrapped.optInt("revision"),
                        recorded(wrapped));
                // Photos are collected before the detail check, so a row with no remaining detail
                // text still contributes its photos.
                if (type.equals("attendance")) {
                    // Attendance photos are never collected.
                } else collectPhotos(value, wrapped, "", 0);
                String detail = detail(wrapped);
                if (detail.isBlank()) continue;
                // An appendix section is made on the first row that has detail text. Its note
                // depends on whether the family is attendance, the kind is a reference kind, or
                // the family is supply.
                if (section == null) {
                    section = section(sectionId, title(type, kind),
                            type.equals("attendance")
                                    ? "Waktu yang tersimpan dari perangkat. Tanpa keputusan pemeriksa yang terverifikasi, status tidak disebut disetujui. Foto absensi dan kode pekerja tidak dicetak."
                                    : MASTER.contains(kind)
                                    ? "Data acuan tersimpan s.d. tanggal pilihan. Penghapusan dari daftar tidak menghapus bukti kegiatan historis."
                                    : type.equals("supply")
                                    ? "Dokumen/logistik s.d. tanggal pilihan; tindakan dan penerimaan diperlihatkan dengan tanggal aslinya. Disiapkan berbeda dari diserahkan dan diterima."
                                    : "Revisi tersimpan; isi draf dan perubahan sementara dikecualikan.",
                            "Tanggal", "Jobdesk / pencatat", "Rincian",
                            "Sumber / versi");
                    sectionGroups.put(sectionId, section);
                }
                JSONObject body = body(wrapped);
                row(section, date(wrapped).isBlank() ? "Tidak tercatat" : date(wrapped),
                        job(body) + "\n" + (who(body).isBlank() ? "Nama tidak tercatat" : who(body)),
                        detail,
                        source(wrapped) + "\n" + wrapped.optString("id") + " / rev "
                                + wrapped.optInt("revision") + (wrapped.optBoolean("_conflict") ? "\nKONFLIK ISI" : ""));
            }
        }

        /**
         * Fields that a typed section already prints for that kind; detail skips them so no value
         * prints twice. Unlisted kinds return an empty set and print every field.
         */
        Set<String> covered(String kind) {
            switch (kind) {
                case "opname": return Set.of("fromM", "toM", "widthM", "thicknessCm", "decision", "findings", "acceptedBy", "acceptedDate", "acceptanceRef");
                case "retase": return Set.of("unitCode", "unitId", "rit", "material", "quantity", "unit", "measurement", "asal", "tujuan", "destination");
                case "constraint": return Set.of("description", "impact", "caseStatus", "pic", "followUp", "targetDate", "resolutionNote");
                case "qc": return Set.of("fromM", "toM", "inspectionType", "observation", "testNotes", "assessment", "inspector");
                case "fuel": return Set.of("unitCode", "unitId", "jenisBbm", "aksi", "liter", "notes", "note");
                case "unit": return Set.of("code", "type", "meter", "operator", "location");
                case "maintenance": return Set.of("unitCode", "unitId", "keluhan", "ticketStatus", "mechanic", "targetDate", "completedDate", "action", "result");
                case "operation": return Set.of("unitCode", "unitId", "kegiatan", "awal", "akhir", "hmAwal", "hmAkhir", "kmAwal", "kmAkhir", "meterType", "jamKerja", "jamStandby", "notes", "note");
                default: return Set.of();
            }
        }

        String detail(JSONObject wrapped) {
            JSONObject body = body(wrapped);
            String kind = wrapped.optString("kind");
            List<String> lines = new ArrayList<>();
            // Attendance rows print only a fixed list of schedule and clock fields plus a fixed
            // review note, whatever else the body holds.
            if (wrapped.optString("sourceType").equals("attendance")) {
                for (String field : List.of("name", "startTime", "endTime", "overnight", "breakMinutes", "clockInAt", "clockOutAt", "timeZone", "notes")) {
                    append(lines, field, body.opt(field));
                }
                lines.add("Status pemeriksaan: belum disertakan sebagai keputusan terverifikasi");
                return String.join("\n", lines);
            }
            Set<String> exact = covered(kind);
            // The envelope title is printed only for kinds without a typed section.
            if (exact.isEmpty() && wrapped.has("title") && !wrapped.optString("title").isBlank()) {
                lines.add(wrapped.optString("title"));
            }
            for (String field : List.of("name", "title", "code", "type", "meter", "unitCode", "unitId", "unitIds", "planId", "planVersion", "roadId",
                    "workType", "fromM", "toM", "startM", "endM", "lengthM", "widthM", "thicknessCm", "kegiatan", "awal", "akhir", "hmAwal",
                    "hmAkhir", "kmAwal", "kmAkhir", "meterType", "jamKerja", "jamStandby", "material", "rit", "quantity", "unit",
                    "measurement", "asal", "tujuan", "jenisBbm", "aksi", "liter", "ticketStatus", "keluhan", "mechanic", "targetDate",
                    "action", "result", "completedBy", "completedDate", "completionRef", "reopenReason", "category", "location", "operator",
                    "condition", "serviceDueHM", "serviceDueKM", "targetQuantity", "minQuantity", "startDate", "endDate", "inspectionType",
                    "observation", "testNotes", "assessment", "method", "reference", "inspector", "inspectionDate", "dimensionsCheck", "materialCheck",
                    "compactionCheck", "decision", "findings", "acceptedBy", "acceptedDate", "acceptanceRef", "supportingJobId",
                    "supportingJobVersion", "inspection", "materialStockId", "movement", "stockId", "stockName", "stockUnit", "stockLocation",
                    "movementKind", "openingRef", "sourceActivityId", "receivedBy", "receiptRef", "receiptConfirmed",
                    "receiptCancelled", "cancellationReason", "cancelledBy", "cancelledDate", "destination",
                    "destinationNote", "description", "caseStatus", "updatedDate", "impact", "followUp", "resolvedDate", "resolutionNote",
                    "resolvedBy", "resolutionRef", "pic", "targetSite", "purpose", "driver", "note", "notes", "brand", "model", "partNumber")) {
                if (exact.contains(field)) continue;
                // For movement records, sourceActivityId takes the fuel source activity label;
                // every other field keeps its own label.
                append(lines, kind.equals("movement") && field.equals("sourceActivityId") ? "fuelSourceActivityId" : field, body.opt(field));
            }
            // The status line uses NativeSupply.label for every family, not only supply.
            if (body.has("status")) lines.add("Status sumber: " + NativeSupply.label(body.optString("status")));
            JSONArray items = body.optJSONArray("items");
            for (int index = 0; items != null && index < items.length(); index++) {
                JSONObject item = items.optJSONObject(index);
                if (item == null) continue;
                JSONObject snapshot = item.optJSONObject("dispatchSnapshot");
                if (snapshot == null) snapshot = item.optJSONObject("stockSnapshot");
                // Each item line starts with its 1-based index and, when a snapshot exists, its
                // name and unit, then each of the eleven listed fields the item has.
                StringBuilder line = new StringBuilder("Barang " + (index + 1) + ": ");
                if (snapshot != null) {
                    line.append(first(snapshot, "name", "stockId")).append(" [")
                            .append(text(snapshot, "unit")).append("] ");
                }
                for (String field : List.of("name", "stockId", "sourceStockId",
                        "quantity", "unit", "physicalQuantity", "bookQuantity",
                        "decision", "condition", "difference", "note")) {
                    if (item.has(field)) line.append(label(field)).append(": ")
                            .append(value(item.opt(field))).append("; ");
                }
                lines.add(line.toString());
            }
            // Events and receipts dated after the report day are left out, as in the typed tables.
            // Nested receipt items are indented below their receipt.
            for (String groupName : List.of("events", "receipts")) {
                JSONArray group = body.optJSONArray(groupName);
                for (int index = 0; group != null && index < group.length(); index++) {
                    JSONObject item = group.optJSONObject(index);
                    if (item == null || item.optString("date").compareTo(date) > 0) continue;
                    lines.add((groupName.equals("events") ? "Tindakan DO" : "Pemeriksaan penerimaan") + ": "
                            + text(item, "date") + " | " + NativeSupply.label(text(item, "status"))
                            + " | " + who(item) + " | " + first(item, "location", "reference")
                            + " | " + first(item, "note", "notes"));
                    JSONArray receiptItems = item.optJSONArray("items");
                    for (int receiptIndex = 0; receiptItems != null && receiptIndex < receiptItems.length(); receiptIndex++) {
                        JSONObject receiptItem = receiptItems.optJSONObject(receiptIndex);
                        lines.add("  Barang " + first(receiptItem, "itemId", "stockId") + ": "
                                + text(receiptItem, "quantity") + "; kondisi "
                                + text(receiptItem, "condition") + "; "
                                + text(receiptItem, "note"));
                    }
                }
            }
            return String.join("\n", lines);
        }

        /**
         * Adds one "label: value" line, skipping null values, nested objects and blank text.
         */
        void append(List<String> lines, String field, Object raw) {
            if (raw == null || raw instanceof JSONObject) return;
            String rendered;
            // Arrays print only their string entries, each resolved as a unit name, and an array
            // with no strings prints nothing. unitIds holding u7 and the number 3 prints only the
            // name for u7.
            if (raw instanceof JSONArray) {
                JSONArray array = (JSONArray) raw;
                List<String> units = new ArrayList<>();
                for (int index = 0; index < array.length(); index++) {
                    // String entries of an array are printed as unit names.
                    if (array.opt(index) instanceof String) units.add(unitName(array.optString(index)));
                }
                if (units.isEmpty()) return;
                rendered = String.join(", ", units);
                lines.add(label(field) + ": " + rendered);
                return;
            }
            rendered = value(raw);
            if (rendered.isBlank()) return;
            // Only unitId and stockId are resolved to names; movementKind goes through
            // NativeStock.actionLabel.
            if (field.equals("unitId")) rendered = unitName(rendered);
            if (field.equals("stockId")) rendered = stockName(rendered);
            if (field.equals("movementKind")) rendered = NativeStock.actionLabel(rendered);
            lines.add(label(field) + ": " + rendered);
        }

        /**
         * A known unit prints as code or name with the id in parentheses; an unknown id prints as
         * it is.
         */
        String unitName(String id) {
            JSONObject unit = units.get(id);
            return unit == null ? id
                    : first(body(unit), "code", "name") + " (" + id + ")";
        }

        /**
         * Same pattern as unitName, preferring the stock name over its code.
         */
        String stockName(String id) {
            JSONObject stock = stocks.get(id);
            return stock == null ? id
                    : first(body(stock), "name", "code") + " (" + id + ")";
        }

        /**
         * Adds photo attachments of a record, and of its events and receipts dated up to the
         * report day, to the photo ledger with caption context. Nested levels go deeper through
         * events and receipts, and recursion stops beyond depth 6.
         */
        void collectPhotos(JSONObject body, JSONObject wrapped, String fieldName, int depth) {
            if (depth > 6) return;
            // Selfie material is identity data and never enters the photo ledger.
            if (first(body, "captureRole").toLowerCase(Locale.ROOT).contains("selfie")) return;
            // Photos are read from three attachment lists on each object.
            for (String field : List.of("photos", "resolutionPhotos", "cancellationPhotos")) {
                JSONArray attachments = body.optJSONArray(field);
                for (int index = 0; attachments != null && index < attachments.length(); index++) {
                    JSONObject attachment = attachments.optJSONObject(index);
                    if (attachment == null) continue;
                    // Selfie attachments are skipped as well.
                    if (attachment.optString("captureRole").toLowerCase(Locale.ROOT)
                            .contains("selfie")) continue;
                    JSONObject attachmentCopy = NativeJson.copy(attachment);
                    // Embedded bytes are kept only for an accepted server copy;
                    // other evidence must verify instead of being substituted.
                    boolean acceptedEvidence = wrapped.optString("_origin").equals("server")
                            && wrapped.optBoolean("_accepted") && attachmentCopy.has("dataUrl");
                    // Other attachments lose dataUrl and must then pass NativeEvidence.valid on
                    // what remains, or they are skipped with a warning.
                    if (!acceptedEvidence) attachmentCopy.remove("dataUrl");
                    // Local paths are not portable evidence.
                    attachmentCopy.remove("url");
                    if (!acceptedEvidence && !NativeEvidence.valid(attachmentCopy)) {
                        warn("Foto sumber " + wrapped.optString("id") + " tidak tersedia atau sidiknya berubah; tidak diganti dengan gambar lain.");
                        continue;
                    }
                    // The same file and hash under one record id enters once, even when it appears
                    // in several lists or nested events. The same file under another record is a
                    // separate entry.
                    String key = wrapped.optString("id") + "|" + attachmentCopy.optString("file")
                            + "|" + attachmentCopy.optString("sha256");
                    if (!photoKeys.add(key)) continue;
                    // The limit is checked before adding, so the 2,001st distinct photo fails the
                    // report.
                    if (photos.length() >= 2_000) {
                        throw new IllegalStateException("Dokumentasi melebihi 2.000 foto; PDF tidak dibuat sebagian. Semua bukti asli tetap tersimpan.");
                    }
                    JSONObject recordBody = body(wrapped);
                    // Captions prefer the owning object (the event or receipt when nested) and
                    // fall back to the record body. Context names the nested list, or the record
                    // title at the top level.
                    photos.put(jsonOf("photo", attachmentCopy,
                            "job", (job(body).equals("Jobdesk tidak tercatat")
                                    ? job(recordBody) : job(body)),
                            "person", who(body).isBlank() ? who(recordBody) : who(body),
                            "date", first(body, "reportDate", "date").isBlank()
                                    ? date(wrapped) : first(body, "reportDate", "date"),
                            "location", first(body, "location").isBlank()
                                    ? first(recordBody, "location", "tujuan", "destination")
                                    : first(body, "location"),
                            "recordId", wrapped.optString("id"),
                            "origin", acceptedEvidence ? "server" : "local",
                            "context", fieldName.isBlank() ? title(wrapped.optString("sourceType"), wrapped.optString("kind"))
                                    : fieldName));
                }
            }
            for (String nested : List.of("events", "receipts")) {
                JSONArray array = body.optJSONArray(nested);
                for (int index = 0; array != null && index < array.length(); index++) {
                    JSONObject child = array.optJSONObject(index);
                    if (child != null && child.optString("date").compareTo(date) <= 0) {
                        collectPhotos(child, wrapped, nested, depth + 1);
                    }
                }
            }
        }

        /**
         * Creates the three stock sections up front in BBM, Sparepart and other order, so each
         * prints even when empty. It fills them from device ledgers and a same-day server book,
         * then builds the material sections.
         */
        void stockLedgers() {
            Map<String, JSONObject> groups = new LinkedHashMap<>();
            for (String type : List.of("BBM", "Sparepart", "Lainnya")) {
                groups.put(type, section(type.equals("BBM") ? "fuel-stock-as-of"
                                : type.equals("Sparepart") ? "spare-stock-as-of" : "other-stock-as-of",
                        (type.equals("BBM") ? "Persediaan BBM" : type.equals("Sparepart")
                                ? "Persediaan suku cadang" : "Persediaan lainnya") + " s.d. " + date,
                        "Saldo yang belum diketahui tidak dianggap nol. Buku server hanya dipakai bila tanggalnya sama. Satuan asli dan dasar saldo dipertahankan.",
                        "Barang / lokasi", "Satuan", "Awal", "Masuk", "Keluar / dipakai", "Penyesuaian", "Saldo", "Dasar / perhatian"));
            }
            // stocks is a HashMap, so row order within a stock section follows its iteration
            // order, not name or id.
            for (JSONObject stock : stocks.values()) {
                if (hidden(stock)) continue;
                String category = body(stock).optString("category");
                // Categories other than BBM and Sparepart, blank included, go to the other
                // section.
                JSONObject section = groups.get(Set.of("BBM", "Sparepart").contains(category) ? category : "Lainnya");
                try {
                    // A failing ledger still produces a row, with empty figures and the error
                    // text, and the remaining stocks continue.
                    NativeStock.Ledger ledger = NativeStock.ledger(store, stock, date);
                    row(section, first(body(stock), "name", "code") + " / "
                                    + text(body(stock), "location"), text(body(stock), "unit"),
                            ledger.opening, ledger.incoming, ledger.issued, ledger.adjustment,
                            ledger.balance(), (ledger.acceptedBook == null ? "Buku perangkat"
                                    : "Buku diterima server + revisi lokal belum diterima")
                                    + (ledger.issue.isBlank() ? "" : "; " + ledger.issue)
                                    + (ledger.opening == null ? "; stok awal belum diketahui" : ""));
                } catch (Exception cause) {
                    row(section, first(body(stock), "name", "code"), text(body(stock), "unit"),
                            null, null, null, null, null, safeError(cause));
                }
            }
            if (assignedBook != null && date.equals(assignedBook.optString("asOf"))) {
                JSONArray assignedStocks = assignedBook.optJSONArray("stocks");
                for (int index = 0; assignedStocks != null && index < assignedStocks.length(); index++) {
                    JSONObject value = assignedStocks.optJSONObject(index);
                    // Server book entries are added only for stocks not already listed from the
                    // device, and their balance shows only when marked complete.
                    if (stocks.containsKey(value.optString("stockId"))) continue;
                    String category = value.optString("category");
                    row(groups.get(Set.of("BBM", "Sparepart").contains(category) ? category : "Lainnya"),
                            first(value, "name", "stockName", "stockId") + " / " + text(value, "location"),
                            text(value, "unit"), value.opt("opening"), value.opt("incoming"),
                            value.opt("issued"), value.opt("adjustment"),
                            value.optBoolean("complete") ? value.opt("balance") : null,
                            "Buku seluruh petugas diterima server; " + value(value.optJSONArray("issues")));
                }
            }
            JSONObject material = section("material-as-of", "Persediaan material lapangan s.d. " + date,
                    "Penerimaan material memerlukan konfirmasi sumber retase. Rit dan satuan volume tetap terpisah.",
                    "Material / lokasi", "Satuan", "Awal", "Diterima", "Dipakai", "Saldo", "Perhatian");
            // Material stocks are read from NativeField rather than from rows, and only saved ones
            // are listed.
            JSONArray materials = NativeField.list(store, site, "materialStock");
            for (int index = 0; index < materials.length(); index++) {
                JSONObject value = materials.optJSONObject(index);
                if (!value.optString("status").equals("saved")) continue;
                try {
                    JSONObject ledger = NativeField.materialLedger(store, site, value.optString("id"), date);
                    row(material, first(body(value), "name") + " / " + text(body(value), "location"),
                            text(body(value), "unit"), ledger.opt("opening"), ledger.opt("incoming"),
                            ledger.opt("used"), ledger.opt("balance"), ledger.optJSONArray("issues"));
                } catch (Exception cause) {
                    row(material, first(body(value), "name"), text(body(value), "unit"), null, null, null, null, safeError(cause));
                }
            }
            if (assignedBook != null && date.equals(assignedBook.optString("asOf"))) {
                // The server material book gets its own section, built only when its date matches
                // the report date.
                JSONObject accepted = section("accepted-material-as-of", "Buku material seluruh petugas s.d. " + date,
                        "Dasar diterima server dicetak terpisah dari buku perangkat; kedua tabel tidak dijumlahkan. Catatan lokal yang belum diterima dapat belum masuk buku ini.",
                        "Material / ID", "Satuan", "Awal", "Masuk", "Dipakai", "Penyesuaian", "Saldo", "Perhatian");
                JSONArray values = assignedBook.optJSONArray("materialStocks");
                for (int index = 0; values != null && index < values.length(); index++) {
                    JSONObject value = values.optJSONObject(index);
                    row(accepted, first(value, "name", "stockName", "stockId"), text(value, "unit"),
                            value.opt("opening"), value.opt("incoming"), value.opt("issued"),
                            value.opt("adjustment"), value.optBoolean("complete") ? value.opt("balance") : null,
                            value.optJSONArray("issues"));
                }
            }
        }

        void fieldSummaries() {
            if (!upcomingPlans.isEmpty()) {
                JSONObject upcoming = section("upcoming-plans", "Acuan rencana mendatang",
                        "Rencana berikut belum dimulai pada tanggal laporan. Rencana tidak dihitung sebagai realisasi dan tidak membuat progres dianggap nol.",
                        "Rencana / versi", "Mulai", "Selesai", "Panjang rencana (m)", "Status");
                for (JSONObject wrapped : upcomingPlans.values()) {
                    JSONObject value = body(wrapped);
                    row(upcoming, planLabel(value), value.opt("startDate"), value.opt("endDate"), value.opt("lengthM"),
                            wrapped.optBoolean("_conflict") ? "Konflik sumber; perlu diperiksa" : "Acuan mendatang; realisasi belum diketahui");
                }
            }
            JSONObject support = section("supporting-progress", "Progres pekerjaan pendukung s.d. " + date,
                    "Kuantitas hanya dijumlahkan pada ID dan versi pekerjaan yang sama; keputusan pemeriksaan dicetak terpisah dari jumlah realisasi.",
                    "Pekerjaan / versi", "Satuan", "Hari ini", "Kumulatif", "Target", "Persen");
            try {
                // A failure anywhere in the supporting summary drops all of its rows and leaves a
                // warning; the section header still prints.
                JSONArray summary = NativeField.supportingSummary(store, site, date);
                for (int index = 0; index < summary.length(); index++) {
                    JSONObject item = summary.optJSONObject(index);
                    JSONObject job = body(item.optJSONObject("job"));
                    row(support, text(job, "name") + " / v" + job.optInt("version"), text(job, "unit"),
                            item.opt("today"), item.opt("total"), job.opt("targetQuantity"), item.opt("percent"));
                }
            } catch (Exception cause) {
                warn("Ringkasan pekerjaan pendukung belum dapat dihitung: " + safeError(cause));
            }
            JSONObject physical = section("physical-progress", "Progres fisik per rencana / versi",
                    "Rentang tumpang tindih dihitung sekali. Persen merupakan realisasi catatan, bukan penerimaan QC. Target berasal dari jadwal tersimpan; tanpa sumber realisasi, nilai aktual belum diketahui.",
                    "Rencana / versi", "Target (m)", "Rencana s.d. tanggal (m)", "Realisasi (m)",
                    "Aktual (%)", "Catatan");
            // Actual percent is actual × 100 / lengthM, so 250 m on a 1000 m plan gives 25.0. An
            // unknown actual leaves the cell null.
            for (JSONObject plan : plans()) {
                try {
                    JSONObject current = progress(plan, date);
                    row(physical, planLabel(plan), plan.opt("lengthM"), current.opt("planned"),
                            current.opt("actual"), current.isNull("actual") ? null
                                    : current.optDouble("actual") * 100 / plan.optDouble("lengthM"),
                            "Rentang tersimpan dengan identitas/versi sama");
                } catch (Exception cause) {
                    row(physical, planLabel(plan), plan.opt("lengthM"), null, null, null, safeError(cause));
                }
            }
        }

        /**
         * Collects plan versions current on the report day, keyed id@version. Stored plans use put
         * and snapshots use putIfAbsent, so a stored plan wins over a snapshot of the same key in
         * either order. A blank startDate sorts before any date and counts as started.
         */
        List<JSONObject> plans() {
            Map<String, JSONObject> result = new LinkedHashMap<>();
            for (JSONObject wrapped : rows.values()) {
                JSONObject value = body(wrapped);
                // Plans started by the report day, plus plan snapshots carried by
                // records dated on or before it.
                if (wrapped.optString("kind").equals("plan") && !hidden(wrapped)
                        && value.optString("startDate").compareTo(date) <= 0) {
                    result.put(value.optString("id", wrapped.optString("id")) + "@"
                            + value.optInt("version"), value);
                }
                JSONObject snapshot = value.optJSONObject("planSnapshot");
                if (snapshot != null && date(wrapped).compareTo(date) <= 0) {
                    result.putIfAbsent(snapshot.optString("id") + "@" + snapshot.optInt("version"), snapshot);
                }
            }
            return new ArrayList<>(result.values());
        }

        /**
         * Label is title, name, workType or id followed by the version; title "Jalan A" at version
         * 2 gives "Jalan A / v2".
         */
        String planLabel(JSONObject plan) {
            return first(plan, "title", "name", "workType", "id") + " / v" + plan.optInt("version");
        }

        /**
         * Builds one progress model per current or upcoming plan version.
         */
        JSONArray progressMaps() {
            JSONArray physicalRecords = new JSONArray();
            JSONArray output = new JSONArray();
            for (JSONObject wrapped : rows.values()) {
                // Every physical row is passed whatever its date or plan;
                // NativeProgressData.project receives the report date alongside them.
                if (wrapped.optString("kind").equals("physical")) {
                    physicalRecords.put(NativeJson.copy(wrapped));
                }
            }
            Map<String, JSONObject> renderedPlans = new LinkedHashMap<>();
            for (JSONObject plan : plans()) {
                renderedPlans.put(plan.optString("id") + "@" + plan.optInt("version"),
                        NativeJson.copy(plan));
            }
            // Upcoming plans are added only when the same id and version is not already rendered.
            for (JSONObject wrapped : upcomingPlans.values()) {
                JSONObject plan = body(wrapped);
                renderedPlans.putIfAbsent(plan.optString("id") + "@"
                        + plan.optInt("version"), NativeJson.copy(plan));
            }
            for (JSONObject plan : renderedPlans.values()) {
                // A plan copy is marked _conflict when a stored plan row with the same id and
                // version is conflicted. Snapshot-only plans have no such row and stay unmarked.
                for (JSONObject wrapped : rows.values()) {
                    if (wrapped.optString("kind").equals("plan")
                            && body(wrapped).optString("id", wrapped.optString("id"))
                            .equals(plan.optString("id"))
                            && body(wrapped).optInt("version") == plan.optInt("version")
                            && wrapped.optBoolean("_conflict")) {
                        NativeJson.put(plan, "_conflict", true);
                    }
                }
                // A failing plan only adds a warning and is left out of the maps. Warnings from
                // each model are prefixed with the plan label.
                try {
                    JSONObject model = NativeProgressData.project(plan, physicalRecords, date);
                    NativeProgressData.attachMap(store, site, plan, model);
                    output.put(model);
                    JSONArray sourceWarnings = model.optJSONArray("warnings");
                    for (int index = 0; sourceWarnings != null && index < sourceWarnings.length(); index++) {
                        warn(planLabel(plan) + ": " + sourceWarnings.optString(index));
                    }
                } catch (Exception cause) {
                    warn("Peta progres " + planLabel(plan) + " belum dapat dibuat: " + safeError(cause));
                }
            }
            return output;
        }

        /**
         * Computes planned and actual metres for one plan version up to untilDate. Only physical
         * rows with matching planId and planVersion are considered, and later-dated ones are
         * ignored. A matching row that is conflicted, on another road or work type, or with a bad
         * range makes the actual unknown rather than being skipped.
         */
        JSONObject progress(JSONObject plan, String untilDate) {
            ArrayList<double[]> intervals = new ArrayList<>();
            boolean unknown = false;
            for (JSONObject wrapped : rows.values()) {
                JSONObject value = body(wrapped);
                if (!wrapped.optString("kind").equals("physical")) continue;
                if (!value.optString("planId").equals(plan.optString("id"))
                        || value.optInt("planVersion") != plan.optInt("version")) continue;
                // Physical rows are dated by the body's date field, not through date().
                if (value.optString("date").compareTo(untilDate) > 0) continue;
                if (wrapped.optBoolean("_conflict")
                        || !value.optString("roadId").equals(plan.optString("roadId"))
                        || !value.optString("workType").equals(plan.optString("workType"))) {
                    unknown = true;
                    continue;
                }
                double start = value.optDouble("fromM", Double.NaN);
                double end = value.optDouble("toM", Double.NaN);
                if (!Double.isFinite(start) || !Double.isFinite(end) || end <= start) {
                    unknown = true;
                    continue;
                }
                // Ranges are clipped to the plan's startM to endM and then unioned. For a plan
                // over 0–1000, records 100–300 and 200–400 give 300 m.
                double low = Math.max(plan.optDouble("startM"), start);
                double high = Math.min(plan.optDouble("endM"), end);
                // A range falling outside the plan makes the actual value unknown.
                if (!(high <= low)) intervals.add(new double[]{low, high});
                else unknown = true;
            }
            // actual is JSON null when anything was unknown or no valid range exists, so a day
            // without evidence reads as unknown rather than zero.
            return jsonOf("planned", NativePlanning.plannedBy(plan, untilDate),
                    "actual", unknown || intervals.isEmpty()
                            ? JSONObject.NULL : Double.valueOf(NativePlanning.unionLength(intervals)));
        }

        /**
         * Builds a schematic map from the route geometry of current plans, or falls back to an
         * imported GeoPDF when no route is usable.
         */
        JSONObject map() {
            JSONArray routes = new JSONArray();
            JSONArray quarries = new JSONArray();
            Set<String> crs = new HashSet<>();
            Set<String> mapIds = new LinkedHashSet<>();
            int points = 0;
            for (JSONObject plan : plans()) {
                JSONObject geometry = plan.optJSONObject("routeGeometry");
                if (geometry == null) continue;
                JSONArray route = geometry.optJSONArray("points");
                if (route == null || route.length() < 2) continue;
                crs.add(geometry.optString("crs"));
                if (!plan.optString("mapId").isBlank()) mapIds.add(plan.optString("mapId"));
                // Points are counted across all plans, and going past 20,000 abandons the whole
                // map.
                int nextPoints = points + route.length();
                if (nextPoints > 20_000) {
                    warn("Peta skematis tidak dibuat karena geometri melebihi 20.000 titik; rincian rencana tetap tercantum.");
                    return null;
                }
                points = nextPoints;
                routes.put(jsonOf("label", planLabel(plan), "points", NativeSupply.array(route)));
                JSONObject quarry = plan.optJSONObject("quarry");
                // A quarry point is drawn only when its CRS equals the route's and it has a point
                // array; x and y are its first two entries.
                if (quarry != null && quarry.optString("crs").equals(geometry.optString("crs"))
                        && quarry.optJSONArray("point") != null) {
                    quarries.put(jsonOf("label", "Quarry - " + planLabel(plan), "x", quarry.optJSONArray("point").opt(0),
                            "y", quarry.optJSONArray("point").opt(1)));
                }
            }
            // Routes are merged only when they all share one non-blank CRS. With no routes the set
            // is empty and this branch is still taken.
            if (crs.size() <= 1 && !crs.contains("")) {
                JSONObject output = jsonOf("title", "Peta kegiatan dari rencana tersimpan",
                        "note", "Skema jalur pada CRS sumber; periksa sumber GeoPDF dan kondisi lapangan. Lokasi foto/absensi tidak diterka.",
                        "crs", crs.isEmpty() ? "" : crs.iterator().next(), "lines", routes,
                        "points", quarries);
                // The stored map record is attached only when exactly one distinct mapId appears
                // among plans with routes.
                if (mapIds.size() == 1) {
                    JSONObject record = NativeMaps.get(store, site, mapIds.iterator().next());
                    if (record != null) {
                        NativeJson.put(output, "file", record.optString("file"));
                        NativeJson.put(output, "source", NativeJson.copy(record.optJSONObject("source")));
                        NativeJson.put(output, "id", record.optString("id"));
                        NativeJson.put(output, "site", site);
                    }
                }
                // With no usable route an imported GeoPDF is tried, and if none verifies the map
                // is left out with a warning.
                if (routes.length() == 0) {
                    JSONObject importedMap = importedMap();
                    if (importedMap != null) return importedMap;
                    warn("Peta kegiatan belum tersedia: belum ada GeoPDF impor yang dapat diverifikasi atau geometri rencana tersimpan yang dapat dipakai.");
                    return null;
                }
                return output;
            }
            warn("Peta tidak digabung karena CRS rencana berbeda atau belum diketahui. Koordinat tidak diterka.");
            return null;
        }

        /**
         * Returns the first imported GeoPDF that passes the file checks. Maps referenced by
         * upcoming plans are tried first, then the rest in list order.
         */
        JSONObject importedMap() {
            JSONArray maps = NativeMaps.list(store, site);
            Set<String> priority = new LinkedHashSet<>();
            for (JSONObject value : upcomingPlans.values()) {
                if (!body(value).optString("mapId").isBlank()) priority.add(body(value).optString("mapId"));
            }
            ArrayList<JSONObject> ordered = new ArrayList<>();
            for (int index = 0; index < maps.length(); index++) if (priority.contains(maps.optJSONObject(index).optString("id"))) ordered.add(maps.optJSONObject(index));
            for (int index = 0; index < maps.length(); index++) if (!priority.contains(maps.optJSONObject(index).optString("id"))) ordered.add(maps.optJSONObject(index));
            for (JSONObject record : ordered) {
                try {
                    File source = NativeMaps.file(store.context(), record);
                    JSONObject meta = record.optJSONObject("source");
                    // A map is used only if its metadata exists, the file is a regular non-symlink
                    // file of 5 bytes to 30 MiB, and its SHA-256 matches the recorded id. A
                    // failing map only warns, and the next one is tried.
                    if (meta == null || !source.isFile() || Files.isSymbolicLink(source.toPath())
                            || source.length() < 5 || source.length() > 30L * 1024 * 1024
                            || !meta.optString("id").equals("sha256:" + NativeGeoPdf.sha(source))) {
                        throw new IllegalArgumentException("Berkas atau sidik peta impor berbeda.");
                    }
                    return jsonOf("title", "GeoPDF lokasi yang sudah diimpor",
                            "note", "Peta sumber tersimpan untuk lokasi ini; file dan sidiknya diperiksa. Rencana mendatang ditampilkan sebagai acuan terpisah. Realisasi pekerjaan tetap mengikuti bukti kegiatan yang tersedia.",
                            "file", record.optString("file"), "source", NativeJson.copy(meta),
                            "id", record.optString("id"), "site", site, "crs",
                            meta.optString("crs"), "lines", new JSONArray(),
                            "points", new JSONArray());
                } catch (Exception cause) {
                    warn("GeoPDF impor " + record.optString("id") + " belum dapat dipakai: " + safeError(cause));
                }
            }
            return null;
        }

        /**
         * Builds daily planned and actual series per current plan, for plotting from plan start to
         * the report day.
         */
        JSONObject curve() {
            JSONArray series = new JSONArray();
            int omitted = 0;
            for (JSONObject plan : plans()) {
                // At most 12 series are drawn. Only plans reached after 12 have been drawn count
                // as omitted; skipped or failing plans do not use a slot.
                if (series.length() >= 12) { omitted++; continue; }
                try {
                    LocalDate start = LocalDate.parse(plan.optString("startDate"));
                    LocalDate end = LocalDate.parse(date);
                    long days = ChronoUnit.DAYS.between(start, end);
                    // Plans starting after the report day give negative days and are skipped
                    // without a warning.
                    if (days < 0) continue;
                    // Plans spanning more than 366 days are skipped rather than
                    // clamped, keeping the curve bounded.
                    if (days > 366) {
                        warn("Kurva " + planLabel(plan) + " tidak digambar karena periode melebihi 366 hari. Tabel progres tetap memuat nilai tanggal pilihan.");
                        continue;
                    }
                    JSONArray points = new JSONArray();
                    // One point per day from start to the report day inclusive, so a plan starting
                    // 10 days earlier gives 11 points. Each point rescans all rows through
                    // progress.
                    for (LocalDate day = start; !day.isAfter(end); day = day.plusDays(1)) {
                        JSONObject value = progress(plan, day.toString());
                        points.put(jsonOf("date", day.toString(), "planned", value.opt("planned"),
                                "actual", value.opt("actual")));
                    }
                    series.put(jsonOf("label", planLabel(plan), "points", points));
                } catch (Exception cause) {
                    warn("Kurva " + planLabel(plan) + " belum dapat dibuat: " + safeError(cause));
                }
            }
            if (omitted > 0) {
                warn(omitted + " seri rencana tidak digambar pada kurva karena batas 12 seri; seluruh rencana tetap ada pada tabel progres.");
            }
            if (series.length() == 0) {
                warn("Kurva belum tersedia: jadwal atau bukti realisasi belum memadai.");
                return null;
            }
            return jsonOf("title", "Kurva rencana dan realisasi per versi", "unit", "m",
                    "note", "Target dari jadwal tersimpan. Aktual memakai gabungan rentang bukti fisik; kosong berarti belum ada bukti, tanpa pemulusan atau perkiraan.",
                    "series", series);
        }
    }
}
