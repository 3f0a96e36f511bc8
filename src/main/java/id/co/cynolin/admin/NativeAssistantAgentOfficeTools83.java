/*
 * Runs a guarded prepare, review and commit cycle for a set of office, attendance and source tools
 * used by the assistant. prepare checks access and arguments and builds form fields, a preview and
 * a summary. It also collects private evidence, such as selections, fingerprints and the office
 * actor, and stores the review plus that evidence in an encrypted journal keyed by scope and
 * operation id. review and result read that journal back. commit requires the journal copy, the
 * review hash and the private evidence fingerprint to still match. It then marks the journal
 * "committing" before any side effect, runs the tool, and records the outcome so a repeated commit
 * either returns the stored result or runs as a retry.
 */
package id.co.cynolin.admin;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no instance state. Everything that must survive between prepare, review and commit lives in
 * the journal read and written through NativeAccountSecure and NativeAssistantOfficePrivate.
 */
final class NativeAssistantAgentOfficeTools83 {
    private NativeAssistantAgentOfficeTools83() {
    }

    /**
     * These thirteen names are the only tools this class accepts. The switches in route, title,
     * allowed, prepare and commit are all keyed on these exact strings.
     */
    private static final Set<String> TOOLS = Set.of(
        "attendance.roster",
        "attendance.sync",
        "attendance.recap",
        "office.connect",
        "office.send",
        "office.receipt",
        "office.resume_preview",
        "office.resume_apply",
        "office.conflict_submit",
        "office.conflict_align",
        "sources.references",
        "sources.operational",
        "sources.resource_book"
    );

    /**
     * This is the first gate in prepare and in journal, so a journal naming an unknown tool is
     * rejected before any switch runs.
     */
    static boolean supported(String tool) {
        return TOOLS.contains(tool);
    }

    /**
     * Builds an object from the key and value pairs at the call sites. Being a method, it does not
     * hide the class, so new JSONObject() elsewhere still calls the org.json constructor.
     */
    private static JSONObject JSONObject(Object... values) {
        return NativeSupply.obj(values);
    }

    private static void put(JSONObject object, String key, Object value) {
        NativeJson.put(object, key, value);
    }

    /**
     * Every guard in the file goes through this method. A failed check throws at once with the
     * user-facing message, so no later step of the same call runs.
     */
    private static void need(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    // Masks keys, inline images and 16-digit numbers, drops control characters and caps the length.
    private static String safe(String value) {
        String clean = "";
        if (value != null) {
            // Keys and inline images are masked first, then runs of exactly sixteen digits not
            // bordered by another digit. A sixteen-digit number becomes "[nomor pribadi]", while a
            // seventeen-digit run is left unchanged. Control characters other than newline and tab
            // are removed last.
            clean = value
                .replaceAll("AIza[0-9A-Za-z_-]{20,}|sk-[0-9A-Za-z_-]{20,}|data:image/[^ ]+", "[bukti pribadi]")
                .replaceAll("(?<![0-9])[0-9]{16}(?![0-9])", "[nomor pribadi]")
                .replaceAll("[\\p{Cntrl}&&[^\\n\\t]]", "");
        }
        // Truncation comes after masking, so a key that crosses the 500-character boundary has
        // already been replaced. Null input yields an empty string.
        return clean.length() > 500 ? clean.substring(0, 500) : clean;
    }

    /**
     * This is the route name checked by requireRoute. Every office.* tool falls to the default and
     * shares one route.
     */
    private static String route(String tool) {
        return switch (tool) {
            case "attendance.roster" -> "attendance:roster";
            case "attendance.sync" -> "attendance:sync";
            case "attendance.recap" -> "attendance:recap";
            case "sources.references" -> "references:home";
            case "sources.operational" -> "operational:home";
            case "sources.resource_book" -> "resources:home";
            default -> "office:home";
        };
    }

    /**
     * Marks tools that change data, including attendance.roster because its commit adopts a roster
     * locally. The flag is passed to requireRoute and also makes confirm require a check box.
     */
    private static boolean writing(String tool) {
        return Set.of("attendance.sync", "office.send", "office.resume_apply",
            "office.conflict_submit", "office.conflict_align", "attendance.roster").contains(tool);
    }

    /**
     * The confirmation check box is required for every writing tool and every sources.* tool.
     * attendance.recap, office.connect, office.receipt and office.resume_preview therefore commit
     * without it.
     */
    private static boolean confirm(String tool) {
        return writing(tool) || tool.startsWith("sources.");
    }

    /**
     * Called by prepare, review, result and commit, so losing a route or role after preparing
     * blocks every later call. Only roster and recap add the role rule: the account must be a
     * manager, or have job desk admin, pic or leadership.
     */
    private static void access(NativeFeatureHost host, String tool) {
        NativeAssistantAgentTools.requireRoute(host, route(tool), writing(tool));
        if (Set.of("attendance.roster", "attendance.recap").contains(tool)) {
            need(host.manager() || Set.of("admin", "pic", "leadership")
                .contains(host.authorizationJobDesk()),
                "Langkah ini memerlukan izin PIC, Admin, atau petugas kepegawaian yang terdaftar. Mengganti pilihan tugas tidak menambah izin akun.");
        }
    }

    /**
     * Every supported tool has its own case, so the default is only reached for names outside
     * TOOLS.
     */
    private static String title(String tool) {
        return switch (tool) {
            case "attendance.roster" -> "Ambil daftar pekerja dan penempatan";
            case "attendance.sync" -> "Kirim antrean absensi";
            case "attendance.recap" -> "Baca rekap absensi";
            case "office.connect" -> "Periksa sambungan kantor";
            case "office.send" -> "Kirim laporan ke kantor";
            case "office.receipt" -> "Periksa tanda terima laporan";
            case "office.resume_preview" -> "Lihat catatan milik akun di server";
            case "office.resume_apply" -> "Ambil catatan akun ke perangkat";
            case "office.conflict_submit" -> "Ajukan perbedaan ke pengelola";
            case "office.conflict_align" -> "Ikuti keputusan pengelola";
            case "sources.references" -> "Perbarui acuan pekerjaan";
            case "sources.operational" -> "Ambil sumber pekerjaan yang sudah diterima";
            case "sources.resource_book" -> "Perbarui buku persediaan lokasi";
            default -> "Langkah kantor";
        };
    }

    /**
     * Returns a fresh whitelist on each call. projectId, isQA and confirmed are always allowed.
     * office.send allows eight keys in total. Tools without a case, such as attendance.sync or
     * office.resume_apply, accept only the three shared keys.
     */
    private static Set<String> allowed(String tool) {
        HashSet<String> fields = new HashSet<>(Set.of("projectId", "isQA", "confirmed"));
        switch (tool) {
            case "attendance.recap" -> fields.addAll(Set.of("dateFrom", "dateTo"));
            case "office.send" -> fields.addAll(Set.of("date", "queueId", "acknowledgeDrafts",
                "acknowledgeWarnings", "reason"));
            case "office.receipt", "office.conflict_submit" -> fields.add("queueId");
            case "office.conflict_align" -> {
                fields.add("queueId");
                fields.add("historicalConfirmed");
            }
            case "sources.references" -> fields.add("date");
            case "sources.operational" -> {
                fields.add("kind");
                fields.add("date");
                fields.add("sourceKey");
            }
            default -> {
            }
        }
        return fields;
    }

    private static void validateArgs(String tool, JSONObject args) {
        Set<String> allowedFields = allowed(tool);
        // Any key outside the tool's whitelist fails the whole call. A password or address field
        // is therefore rejected by name before its value is looked at.
        for (Iterator<String> keys = args.keys(); keys.hasNext(); ) {
            String key = keys.next();
            need(allowedFields.contains(key),
                "Isian ini tidak dikenali. Sandi, token, alamat layanan, serta koordinat tidak dapat dimasukkan melalui perintah ini.");
            Object value = args.opt(key);
            // The flags must be real JSON booleans. The string "true" fails here even though
            // optBoolean would read it as true later.
            if (Set.of("confirmed", "isQA", "acknowledgeDrafts", "acknowledgeWarnings",
                "historicalConfirmed").contains(key)) {
                need(value instanceof Boolean, "Pilihan persetujuan harus ya atau tidak.");
            } else {
                // Every other key must be a string without control characters, other than newline
                // and tab. The limits are 1,000 characters for queueId, 2,000 for reason and 500
                // for the rest, so numbers or nested objects are rejected.
                int limit = key.equals("queueId") ? 1_000 : key.equals("reason") ? 2_000 : 500;
                need(value instanceof String text && text.length() <= limit
                        && !text.matches("(?s).*[\\p{Cntrl}&&[^\\n\\t]].*"),
                    "Isian terlalu panjang atau tidak sah.");
            }
        }
        // The whole serialized argument object is scanned, so a key or an inline image hidden in
        // any value fails, not just in known fields.
        need(!args.toString().matches("(?s).*(?:AIza[0-9A-Za-z_-]{20,}|sk-[0-9A-Za-z_-]{20,}|data:image/).*"),
            "Foto mentah atau kunci tidak dapat dimasukkan ke tinjauan chat.");
        for (String field : List.of("reason")) {
            // Unlike safe, this pattern has no digit boundaries. Any text in reason with sixteen
            // digits in a row, including inside a longer run, is rejected.
            need(!args.optString(field).matches("(?s).*[0-9]{16}.*"),
                "Identitas pribadi tidak dapat dimasukkan ke tinjauan chat.");
        }
        // A blank or absent date is skipped, since prepare fills defaults later. A present date
        // must pass validDate and must not compare after NativeRules.today() as text.
        for (String field : List.of("date", "dateFrom", "dateTo")) {
            if (args.has(field) && !args.optString(field).isBlank()) {
                need(NativeRules.validDate(args.optString(field)) && args.optString(field)
                        .compareTo(NativeRules.today()) <= 0,
                    "Pilih tanggal yang sah dan tidak mendatang.");
            }
        }
        if (args.has("dateFrom") && args.has("dateTo")
            && !args.optString("dateFrom").isBlank() && !args.optString("dateTo").isBlank()) {
            // The dates were already checked by the loop above, so parse sees only values
            // validDate accepted. The difference is exclusive of the end day: the 1st to the 31st
            // gives 30 and passes, meaning 31 days inclusive, while the 1st to the 1st of the next
            // month in a 31-day month gives 31 and fails.
            long days = ChronoUnit.DAYS.between(LocalDate.parse(args.optString("dateFrom")),
                LocalDate.parse(args.optString("dateTo")));
            need(days >= 0 && days <= 30,
                "Rekap dapat dibaca untuk satu sampai 31 hari. Persempit tanggal agar lengkap.");
        }
        if (args.has("kind") && !args.optString("kind").isBlank()) {
            // A blank kind is allowed here. The kind choice field created in prepare is required,
            // so a blank value still shows up as missing.
            need(NativeOperationalSources.KINDS.contains(args.optString("kind")),
                "Pilih jenis sumber dari daftar yang tersedia.");
        }
        // isQA true is only accepted in a QA build. false or absent always passes.
        need(!args.optBoolean("isQA") || NativeQaBuild.current(),
            "Data simulasi hanya tersedia di aplikasi uji.");
    }

    private static JSONObject field(String key, String label, String type,
                                    boolean required, JSONObject args) {
        // value is set only when args has the key, so an absent argument leaves no value and
        // missing() reports the field if it is required.
        JSONObject value = JSONObject("key", key, "label", label, "type", type, "required", required);
        if (args.has(key)) put(value, "value", args.opt(key));
        return value;
    }

    private static JSONObject choiceField(String key, String label, JSONObject args,
                                          JSONArray choices) {
        // Choice fields are always required. A list with no choices still demands a value that
        // validateArgs and the later checks accept.
        JSONObject value = field(key, label, "choice", true, args);
        put(value, "choices", choices);
        return value;
    }

    /**
     * A required field counts as missing when its value is absent, JSON null or a blank string.
     * For type "check", it is missing unless the value is exactly Boolean.TRUE: confirmed=false is
     * missing and keeps canCommit false.
     */
    private static JSONArray missing(JSONArray fields) {
        JSONArray missing = new JSONArray();
        for (int index = 0; index < fields.length(); index++) {
            JSONObject field = fields.optJSONObject(index);
            Object value = field.opt("value");
            if (field.optBoolean("required") && (value == null
                || value == JSONObject.NULL || value instanceof String text && text.isBlank()
                || field.optString("type").equals("check") && !Boolean.TRUE.equals(value))) {
                missing.put(field.optString("key"));
            }
        }
        return missing;
    }

    private static JSONArray projectChoices(NativeOffice office, String site) throws Exception {
        // The cached project list is used first, and the server is asked only when it is empty.
        // The 200-project cap is checked after any refresh, so an oversized refreshed list fails
        // the whole prepare.
        JSONArray projects = office.projects();
        if (projects.length() == 0) projects = office.refreshProjects(site);
        JSONArray choices = new JSONArray();
        need(projects.length() <= 200, "Terlalu banyak proyek. Minta pengelola mempersempit penempatan akun.");
        for (int index = 0; index < projects.length(); index++) {
            JSONObject project = projects.optJSONObject(index);
            // Only projects that pass projectChecked for this site become choices. Titles are
            // masked because they are shown in chat.
            if (office.projectChecked(site, project.optString("id"))) {
                choices.put(JSONObject("id", project.optString("id"),
                    "value", project.optString("id"),
                    "label", safe(project.optString("title"))));
            }
        }
        return choices;
    }

    private static JSONArray queueChoices(NativeOffice office, String site, String projectId) {
        JSONArray queues = office.list(site);
        JSONArray choices = new JSONArray();
        // The total of 2,000 is checked before filtering, while the 200 cap applies only to
        // matching queues: the 201st matching queue fails the call instead of being dropped.
        need(queues.length() <= 2_000, "Antrean terlalu banyak untuk diperiksa sekaligus.");
        for (int index = 0; index < queues.length(); index++) {
            JSONObject queue = queues.optJSONObject(index);
            // A queue is offered only for the chosen project, the current saved origin and when
            // NativeOffice.queueMatches accepts it. These match the conditions checkedQueue
            // enforces again later.
            if (projectId.equals(queue.optString("projectId"))
                && office.savedOrigin().equals(queue.optString("origin"))
                && NativeOffice.queueMatches(queue)) {
                need(choices.length() < 200,
                    "Persempit antrean melalui Akses kantor.");
                choices.put(JSONObject("id", queue.optString("id"),
                    "value", queue.optString("id"),
                    "label", queue.optString("date") + " · versi " + queue.optInt("version")
                        + " · " + safe(queue.optString("state"))));
            }
        }
        return choices;
    }

    private static JSONObject checkedQueue(NativeOffice office, String queueId,
                                           String site, String projectId) {
        // Re-resolves a queue id from arguments or from the journal and requires site, project,
        // origin and queueMatches. Both prepare and commit use it, so an id cannot be pointed at a
        // queue outside the chosen scope.
        JSONObject queue = office.get(queueId);
        need(queue != null && site.equals(queue.optString("site"))
            && projectId.equals(queue.optString("projectId"))
            && office.savedOrigin().equals(queue.optString("origin"))
            && NativeOffice.queueMatches(queue),
            "Antrean tidak ditemukan pada akun, layanan, proyek, dan lokasi yang dipilih.");
        return queue;
    }

    private static String queueHash(JSONObject queue) {
        // Revision is deliberately absent. A revision bump alone leaves the hash unchanged, while
        // any change to packet, version or contentHash changes it. conflict_align checks revision
        // separately for that reason.
        return NativeJson.fingerprint(JSONObject(
            "id", queue.optString("id"),
            "origin", queue.optString("origin"),
            "projectId", queue.optString("projectId"),
            "site", queue.optString("site"),
            "date", queue.optString("date"),
            "packetId", queue.optString("packetId"),
            "version", queue.optInt("version"),
            "contentHash", queue.optString("contentHash")));
    }

    private static JSONArray attendanceSelection(NativeStore store, String site) {
        // The empty second argument is passed as is. Every head returned for the site is
        // considered, and heads in state received or invalid are skipped, so the selection is
        // fixed in returned order at review time.
        JSONArray heads = new NativeAttendance(store).queueHeads(site, "");
        JSONArray selected = new JSONArray();
        need(heads.length() <= 2_000, "Antrean absensi terlalu banyak. Persempit melalui halaman absensi.");
        for (int index = 0; index < heads.length(); index++) {
            JSONObject head = heads.optJSONObject(index);
            if (!Set.of("received", "invalid").contains(head.optString("state"))) {
                selected.put(head.optString("id"));
            }
        }
        return selected;
    }

    private static String attendanceHash(NativeStore store, String site, JSONArray selected) {
        JSONArray copies = new JSONArray();
        NativeAttendance attendance = new NativeAttendance(store);
        Set<String> ids = new HashSet<>();
        for (int index = 0; index < selected.length(); index++) {
            String id = selected.optString(index);
            JSONObject item = attendance.outbox(id);
            // Rejects a duplicate id, an outbox item that no longer exists, or one whose site
            // differs. At commit this makes a removed or moved item fail instead of being silently
            // skipped.
            need(ids.add(id) && item != null && site.equals(item.optString("site")),
                "Antrean absensi yang diperiksa tidak tersedia lagi.");
            JSONObject copy = new JSONObject();
            // Only these fields feed the hash, in selection order. A change to any of them between
            // review and commit alters the fingerprint, while a change to other fields of the item
            // does not.
            for (String field : List.of("id", "kind", "site", "sourceId", "sourceVersion",
                "sourceBody", "extra", "remote", "baseServerRef", "previousOperationId")) {
                if (item.has(field)) put(copy, field, item.opt(field));
            }
            copies.put(copy);
        }
        return NativeJson.fingerprint(JSONObject("rows", copies));
    }

    private static JSONArray safeRows(JSONArray rows, String... fields) {
        JSONArray list = new JSONArray();
        // Null input returns an empty array. More than 10,000 rows fails, and at most the first
        // 200 non-null rows are copied.
        need(rows == null || rows.length() <= 10_000, "Rincian terlalu banyak untuk ditinjau sekaligus.");
        for (int index = 0; rows != null && index < rows.length() && list.length() < 200; index++) {
            JSONObject row = rows.optJSONObject(index);
            if (row == null) continue;
            JSONObject safe = new JSONObject();
            for (String field : fields) {
                Object value = row.opt(field);
                // Strings are masked, numbers and booleans are copied, and anything else, such as
                // nested objects, arrays or JSON null, is dropped. A row {"label":"x","before":{}}
                // becomes {"label":"x"}.
                if (value instanceof String text) value = safe(text);
                else if (!(value instanceof Number) && !(value instanceof Boolean)) continue;
                put(safe, field, value);
            }
            list.put(safe);
        }
        return list;
    }

    private static String sourceKey(JSONObject metadata) {
        // The key joins id, record hash and provenance receipt id with "|". Any change to the
        // record or its receipt yields a new key, so an earlier choice stops matching and commit's
        // check fails.
        return metadata.optString("id") + "|" + metadata.optString("recordHash") + "|"
            + metadata.optJSONObject("provenance").optString("receiptId");
    }

    private static JSONObject safeResume(JSONObject summary) {
        JSONObject safe = new JSONObject();
        for (String field : List.of("stocks", "movements", "photos", "receipts", "lineages",
            "bytes", "existingRecords")) {
            // Missing counts become 0 through optInt, so the summary sentence in prepare always
            // has numbers.
            put(safe, field, summary.optInt(field));
        }
        put(safe, "rows", safeRows(summary.optJSONArray("rows"),
            "kind", "title", "revision", "historyCount"));
        return safe;
    }

    private static JSONObject privateData(NativeFeatureHost host, JSONObject journal) throws Exception {
        // A journal without a private part yields an empty payload. Its fingerprint then has to
        // match sourceHash just like a filled one.
        if (journal.optJSONObject("private") == null) return new JSONObject();
        return NativeAssistantOfficePrivate.read(host.store().context(),
            journal.optJSONObject("private"));
    }

    private static void savePrivate(NativeFeatureHost host, JSONObject prepared,
                                    JSONObject journal, JSONObject privatePayload) throws Exception {
        // The private payload lives under its own "ofpriv" namespace, built from the same scope
        // and operation id. Whatever write returns is stored under the journal's "private" key for
        // privateData to read.
        put(journal, "private", NativeAssistantOfficePrivate.write(host.store().context(),
            NativeAssistantAgentTools.namespace("ofpriv", prepared.optJSONObject("scope"),
                prepared.optString("operationId")), privatePayload));
    }

    private static String journalName(JSONObject value) {
        // Uses the same namespace inputs as prepare's lookup. The scope is taken from the prepared
        // object, not recaptured, so later calls reach the journal written at prepare time.
        return NativeAssistantAgentTools.namespace("office", value.optJSONObject("scope"),
            value.optString("operationId"));
    }

    private static void persist(NativeFeatureHost host, JSONObject prepared,
                                JSONObject body) throws Exception {
        // Overwrites the whole journal each time. Callers must pass the full current object,
        // including state and private, or those parts are lost.
        NativeAccountSecure.write(host.store().context(), journalName(prepared), body);
    }

    /**
     * Builds a fresh review each time while the journal is still in state "prepared", so the user
     * can change choices and call again. Once a commit has started, the same arguments return the
     * stored review unchanged.
     */
    static JSONObject prepare(NativeFeatureHost host, String tool, JSONObject rawArgs,
                              String operationId) throws Exception {
        // The operation id has to pass NativeAccountStorage.accountId, because it becomes part of
        // both journal namespaces.
        need(supported(tool) && rawArgs != null && NativeAccountStorage.accountId(operationId),
            "Langkah atau isian belum lengkap.");
        access(host, tool);
        validateArgs(tool, rawArgs);
        // Defaults are added to a copy, so the caller's object is not changed. Defaults are
        // applied after validateArgs, so they are never validated again.
        JSONObject args = NativeJson.copy(rawArgs);
        NativeOffice office = host.office();
        // The office link must point to the service origin saved for this account. Otherwise
        // prepare fails instead of switching service.
        need(office != null && office.savedOrigin().equals(NativeAccountStorage
            .serviceOrigin(host.store().context())), "Buka akses kantor pada layanan akun ini. Asisten tidak memasukkan sandi atau mengganti layanan.");
        // The host's current project is the default for every tool except office.connect, which
        // never lists projects as a field.
        if (!tool.equals("office.connect") && !args.has("projectId") && !host.projectId().isBlank()) {
            put(args, "projectId", host.projectId());
        }
        // Send and both reference tools default their work date to today, so a first call without
        // a date can already reach the evidence step.
        if (Set.of("office.send", "sources.references", "sources.operational").contains(tool)
            && !args.has("date")) put(args, "date", NativeRules.today());
        // A missing date defaults to the other one, giving a one-day recap. With neither given,
        // the recap covers today only.
        if (tool.equals("attendance.recap")) {
            if (!args.has("dateFrom")) put(args, "dateFrom", args.has("dateTo")
                && !args.optString("dateTo").isBlank() ? args.optString("dateTo") : NativeRules.today());
            if (!args.has("dateTo")) put(args, "dateTo", args.optString("dateFrom"));
        }
        JSONObject scope = NativeAssistantAgentTools.captureScope(host);
        // The same scope and operation id always map to the same journal, which is how repeated
        // prepare and commit calls find earlier work.
        String namespace = NativeAssistantAgentTools.namespace("office", scope, operationId);
        JSONObject encrypted = NativeAccountSecure.read(host.store().context(), namespace);
        if (encrypted != null) {
            JSONObject existing = encrypted.optJSONObject("prepared");
            // Reusing an operation id for a different tool is refused, and the stored scope must
            // still match the host.
            need(existing != null && tool.equals(existing.optString("tool")),
                "Identitas langkah sudah dipakai untuk pekerjaan lain.");
            NativeAssistantAgentTools.requireScope(host, existing.optJSONObject("scope"));
            // In state committing or committed the review is frozen. Identical canonical arguments
            // return the stored copy, and any difference fails instead of rebuilding under a
            // running step.
            if (!encrypted.optString("state").equals("prepared")) {
                need(NativeJson.canonical(args).equals(NativeJson.canonical(existing.optJSONObject("args"))),
                    "Langkah sudah berjalan. Gunakan hasil atau ulangi langkah yang sama.");
                return NativeJson.copy(existing);
            }
        }

        JSONArray fields = new JSONArray();
        JSONArray blocking = new JSONArray();
        JSONArray warnings = new JSONArray();
        JSONObject privatePayload = new JSONObject();
        JSONObject preview = new JSONObject();
        String project = args.optString("projectId");
        // Every tool except office.connect gets the project choice. A project given in arguments
        // must also pass projectChecked for this site, even though it may already appear in the
        // choices.
        if (!tool.equals("office.connect")) {
            fields.put(choiceField("projectId", "Proyek di lokasi ini", args,
                projectChoices(office, host.site())));
            if (!project.isBlank()) {
                need(office.projectChecked(host.site(), project),
                    "Proyek tidak tersedia sesuai izin akun di lokasi ini.");
            }
        }
        if (Set.of("office.send", "sources.references", "sources.operational").contains(tool)) {
            fields.put(field("date", "Tanggal pekerjaan", "date", true, args));
        }
        if (tool.equals("attendance.recap")) {
            fields.put(field("dateFrom", "Dari tanggal", "date", true, args));
            fields.put(field("dateTo", "Sampai tanggal", "date", true, args));
        }
        // The queue choice appears only once a project is set, because queueChoices filters by
        // project.
        if (Set.of("office.receipt", "office.conflict_submit", "office.conflict_align")
            .contains(tool) && !project.isBlank()) {
            fields.put(choiceField("queueId", "Laporan yang diperiksa", args,
                queueChoices(office, host.site(), project)));
        }
        if (tool.equals("sources.operational")) {
            JSONArray kinds = new JSONArray();
            // Sorting through a TreeSet keeps the choice order stable between calls. Any kind
            // without its own label falls to the stock-check label.
            for (String kind : new TreeSet<>(NativeOperationalSources.KINDS)) {
                kinds.put(JSONObject("id", kind, "value", kind, "label", switch (kind) {
                    case "retase" -> "Ritase";
                    case "fuel" -> "BBM";
                    case "maintenance" -> "Perawatan";
                    case "physical" -> "Progres pekerjaan";
                    case "assignment" -> "Tugas unit";
                    case "operation" -> "Jam kerja unit";
                    default -> "Pemeriksaan stok";
                }));
            }
            fields.put(choiceField("kind", "Jenis sumber", args, kinds));
        }

        // This placeholder remains, and the preview stays empty, until a project is chosen and no
        // field is missing.
        String summary = "Lengkapi pilihan untuk meninjau langkah ini. Belum ada data pekerjaan yang diubah.";
        // The confirmed check box and the extra send or align check boxes are added later. An
        // unticked confirmation therefore does not stop the evidence from being gathered for
        // display.
        if (!project.isBlank() && missing(fields).length() == 0) {
            office.ensureProject(host.site(), project);
            // The mode comes from the selected workspace. An explicit isQA argument must agree
            // with it, and the stored value is what commit uses.
            boolean isQA = NativeSharedReferences.selectedMode(host.store(), host.site(), project);
            need(!args.has("isQA") || args.optBoolean("isQA") == isQA,
                "Mode data berbeda dari ruang kerja yang dipilih. Asisten tidak mengubah mode secara diam-diam.");
            put(privatePayload, "isQA", isQA);
            put(privatePayload, "projectId", project);
            // The office actor's authorization fingerprint is kept privately, so commit can refuse
            // to run if the server permissions changed after review.
            put(privatePayload, "officeActor", NativeOfficeAccess
                .authorizationFingerprint(office.actor()));
            switch (tool) {
                case "attendance.sync" -> {
                    // The selection and its hash are frozen here. Items queued after review are
                    // not part of the commit, which re-hashes exactly these ids.
                    JSONArray selected = attendanceSelection(host.store(), host.site());
                    put(privatePayload, "selected", selected);
                    put(privatePayload, "sourceHash", attendanceHash(host.store(), host.site(), selected));
                    put(preview, "operations", selected.length());
                    summary = selected.length() + " antrean absensi yang ada saat ini akan dikirim memakai identitas aslinya. Antrean baru setelah tinjauan tidak disertakan.";
                }
                case "attendance.recap" -> {
                    summary = "Baca rekap absensi sesuai tanggal dan izin akun; tidak mengubah keputusan absensi.";
                }
                case "attendance.roster" -> {
                    // The full directory is kept only in the private payload. The preview shows
                    // counts, and commit adopts exactly this object.
                    JSONObject reference = office.workforceDirectory(host.site(), project, isQA);
                    put(privatePayload, "reference", reference);
                    put(preview, "workers", reference.optJSONArray("workers").length());
                    put(preview, "assignments", reference.optJSONArray("assignments").length());
                    summary = preview.optInt("workers") + " pekerja dan " + preview.optInt("assignments")
                        + " penempatan dari kantor akan menjadi pilihan pada formulir. Identitas pribadi tidak ditampilkan di chat.";
                }
                case "office.resume_preview", "office.resume_apply" -> {
                    // The downloaded plan is closed in finally even when summary building throws.
                    // Only its review identity is stored, and resume_apply downloads again at
                    // commit.
                    NativeOwnCloudResume.Plan plan = NativeOwnCloudResume.download(host.store(), office,
                        host.site(), project, isQA);
                    try {
                        put(privatePayload, "resumeIdentity", NativeOwnCloudResume.reviewIdentity(plan));
                        preview = safeResume(plan.summary);
                        summary = preview.optInt("stocks") + " barang, " + preview.optInt("movements")
                            + " pergerakan dan " + preview.optInt("photos") + " foto dari "
                            + preview.optInt("receipts") + " tanda terima akun ini. "
                            + (tool.endsWith("apply")
                                ? "Catatan dan draf perangkat tetap diperiksa sebelum pengambilan."
                                : "Pratinjau saja; catatan perangkat belum diubah.");
                    } finally {
                        plan.close();
                    }
                }
                case "office.send" -> {
                    // With a queueId the step resumes an existing queue and only its id and hash
                    // are stored. Without one it reviews the field data for the date and commit
                    // builds a packet.
                    if (!args.optString("queueId").isBlank()) {
                        JSONObject queue = checkedQueue(office, args.optString("queueId"), host.site(), project);
                        put(privatePayload, "queueId", queue.optString("id"));
                        put(privatePayload, "queueHash", queueHash(queue));
                        put(preview, "date", queue.optString("date"));
                        put(preview, "version", queue.optInt("version"));
                        summary = "Lanjutkan pengiriman laporan " + queue.optString("date")
                            + " versi " + queue.optInt("version") + " memakai antrean asli.";
                    } else {
                        JSONObject review = NativeField.review(host.store(), host.site(), args.optString("date"));
                        JSONObject packet = NativeField.packet(host.store(), host.site(), args.optString("date"));
                        // The review fingerprint and current packet version are recorded, with 0
                        // when there is no packet. Commit rebuilds only if the fingerprint is
                        // unchanged and uses the version to spot a packet created by an earlier
                        // attempt.
                        put(privatePayload, "fieldFingerprint", review.optString("fingerprint"));
                        put(privatePayload, "packetVersion", packet == null ? 0 : packet.optInt("version"));
                        put(preview, "sources", review.optJSONObject("snapshot").optJSONArray("evidence") == null
                            ? 0 : review.optJSONObject("snapshot").optJSONArray("evidence").length());
                        put(preview, "drafts", review.optJSONArray("drafts").length());
                        put(preview, "issues", safeRows(review.optJSONArray("issues"),
                            "severity", "message", "label", "id"));
                        // canPrepare false adds a blocking message, which makes canCommit false no
                        // matter how the fields are filled.
                        if (!review.optBoolean("canPrepare")) blocking.put("Perbaiki sumber laporan yang ditandai sebelum pengiriman.");
                        if (review.optJSONArray("drafts").length() > 0) {
                            // This check box is appended after the missing() check above. It
                            // therefore appears in the final missing list until ticked, and the
                            // drafts acknowledgement becomes mandatory whenever drafts exist.
                            fields.put(field("acknowledgeDrafts", "Saya setuju draf tidak dihitung dalam laporan", "check", true, args));
                        }
                        boolean warning = false;
                        // Any single issue with severity "warn" is enough to require the warnings
                        // acknowledgement. Other severities do not add the field.
                        for (int index = 0; index < review.optJSONArray("issues").length(); index++) {
                            if (review.optJSONArray("issues").optJSONObject(index)
                                .optString("severity").equals("warn")) warning = true;
                        }
                        if (warning) fields.put(field("acknowledgeWarnings", "Saya sudah membaca catatan perhatian", "check", true, args));
                        // An existing packet or a resume lineage for the date means a new version
                        // would be sent, so a written reason becomes required.
                        if (packet != null || NativeOwnCloudResume.lineage(host.store(), host.site(), args.optString("date")) != null) {
                            fields.put(field("reason", "Alasan mengirim versi laporan baru", "text", true, args));
                        }
                        summary = "Laporan " + args.optString("date") + ": " + preview.optInt("sources")
                            + " sumber tersimpan, " + preview.optInt("drafts")
                            + " draf dikecualikan. Paket dan tanda terima mengikuti layanan kantor yang sama.";
                    }
                }
                case "office.receipt", "office.conflict_submit", "office.conflict_align" -> {
                    JSONObject queue = checkedQueue(office, args.optString("queueId"), host.site(), project);
                    put(privatePayload, "queueId", queue.optString("id"));
                    put(privatePayload, "queueHash", queueHash(queue));
                    // The queue revision is stored for the receipt and conflict tools. For
                    // conflict_align it is replaced below by the revision returned with the
                    // reconciliation.
                    put(privatePayload, "queueRevision", queue.optInt("revision"));
                    put(preview, "date", queue.optString("date"));
                    put(preview, "version", queue.optInt("version"));
                    summary = "Laporan " + queue.optString("date") + " versi " + queue.optInt("version")
                        + ". " + (tool.equals("office.receipt")
                            ? "Periksa bukti penerimaan asli di kantor."
                            : tool.equals("office.conflict_submit")
                                ? "Ajukan perbedaan versi kepada pengelola; keputusan tidak dibuat oleh asisten."
                                : "Periksa perubahan dari keputusan pengelola sebelum diterapkan.");
                    if (tool.equals("office.conflict_align")) {
                        JSONObject review = queue.optJSONObject("conflictReview");
                        JSONObject serverConflict = review == null ? null : review.optJSONObject("conflict");
                        // An unresolved server conflict is looked up again first, and the
                        // refreshed object replaces queue, so the reconciliation is prepared
                        // against the latest revision.
                        if (serverConflict != null && !serverConflict.optString("status").equals("resolved")) {
                            queue = office.conflictReview(queue.optString("id"), queue.optInt("revision"), "lookup");
                        }
                        // The historical variant runs only after the user ticked
                        // historicalConfirmed. The active callback lets the office work stop once
                        // the scope changes or the thread is interrupted.
                        JSONObject result = args.optBoolean("historicalConfirmed")
                            ? office.prepareHistoricalReconciliation(queue.optString("id"),
                                queue.optInt("revision"), () -> active(host, scope))
                            : office.prepareReconciliation(queue.optString("id"), queue.optInt("revision"),
                                () -> active(host, scope));
                        JSONObject action = result.optJSONObject("reconciliation");
                        need(action != null, "Keputusan pengelola belum tersedia.");
                        put(privatePayload, "queueRevision", result.optInt("revision"));
                        put(privatePayload, "previewId", action.optString("previewId"));
                        // The whole reconciliation action is fingerprinted. Commit accepts it only
                        // if the previewId, revision and this hash are unchanged, unless the
                        // server already reports it applied.
                        put(privatePayload, "reconciliationHash", NativeJson.fingerprint(action));
                        JSONObject applyPreview = action.optJSONObject("preview");
                        if (applyPreview != null) {
                            put(preview, "rows", safeRows(applyPreview.optJSONArray("rows"),
                                "label", "before", "after"));
                            put(preview, "sourceCount", applyPreview.optInt("sourceCount"));
                            put(preview, "photoCount", applyPreview.optInt("photoCount"));
                            put(preview, "preservedDraftCount", applyPreview.optInt("preservedDraftCount"));
                        }
                        // A historical result or a changed head requires an explicit check box
                        // before the step can commit.
                        if (action.optBoolean("historicalResult")
                            || action.optString("state").equals("head_changed")) {
                            fields.put(field("historicalConfirmed", "Saya setuju mengikuti keputusan lama yang dipilih pengelola", "check", true, args));
                        }
                        // Any state other than preview or applied adds the server message, masked,
                        // as a blocking reason.
                        if (!Set.of("preview", "applied").contains(action.optString("state"))) {
                            blocking.put(safe(action.optString("message", "Pilihan pengelola belum dapat diterapkan.")));
                        }
                    }
                }
                case "sources.operational" -> {
                    JSONArray sources = NativeOperationalSources.fetchMetadata(host.store(), office,
                        host.site(), project, args.optString("kind"), args.optString("date"));
                    JSONArray choices = new JSONArray();
                    need(sources.length() <= 200, "Terlalu banyak sumber. Persempit tanggal sebelum mengambil.");
                    JSONObject selected = null;
                    for (int index = 0; index < sources.length(); index++) {
                        JSONObject item = sources.optJSONObject(index);
                        JSONObject meta = item.optJSONObject("summary");
                        String key = sourceKey(item);
                        // Without a summary the label falls back to kind and revision. Otherwise
                        // date, unit code and description are masked and joined.
                        String label = meta == null ? item.optString("kind") + " versi " + item.optInt("revision")
                            : safe(meta.optString("date")) + " · " + safe(meta.optString("unitCode"))
                                + " · " + safe(meta.optString("description"));
                        choices.put(JSONObject("id", key, "value", key, "label", label));
                        // The last source whose key equals the chosen sourceKey is kept as the
                        // selection. Its full metadata goes to the private payload for the
                        // download at commit.
                        if (args.optString("sourceKey").equals(key)) selected = item;
                    }
                    fields.put(choiceField("sourceKey", "Sumber yang sudah diterima kantor", args, choices));
                    if (selected != null) {
                        put(privatePayload, "metadata", selected);
                        summary = "Ambil sumber " + args.optString("kind") + " versi "
                            + selected.optInt("revision") + " beserta bukti penerimaannya. Sumber tetap menjadi acuan, bukan catatan baru.";
                    } else if (!args.optString("sourceKey").isBlank()) {
                        // A chosen key that no longer appears means the source changed, so prepare
                        // fails instead of silently dropping the choice.
                        need(false, "Sumber sudah berubah atau tidak tersedia. Pilih kembali sumber yang diperiksa.");
                    }
                }
                case "sources.references" -> {
                    JSONObject refs = NativeSharedReferences.preview(host.store(), office,
                        host.site(), project, args.optString("date"));
                    // Only the references fingerprint is stored privately. refreshReviewed
                    // compares against it at commit and throws ReviewedChanged if the office data
                    // moved.
                    put(privatePayload, "referencesFingerprint", NativeSharedReferences.reviewFingerprint(refs));
                    put(preview, "sources", refs.optJSONArray("references").length());
                    put(preview, "unavailable", refs.optJSONArray("unavailable").length());
                    summary = preview.optInt("sources") + " acuan pekerjaan sudah diperiksa dari kantor; "
                        + preview.optInt("unavailable") + " sumber belum tersedia. Versi ini akan diperiksa kembali sebelum disimpan sebagai acuan.";
                }
                case "sources.resource_book" -> {
                    JSONObject reference = NativeResourceBook.preview(host.store(), office,
                        host.site(), project, isQA);
                    put(privatePayload, "bookFingerprint", NativeResourceBook.reviewFingerprint(reference));
                    int stocks = 0;
                    int unknownBalances = 0;
                    // Both stock lists are counted, and a row is unknown when its balance is JSON
                    // null or complete is not true. Three stocks and two material stocks with one
                    // null balance give 5 saldo and 1 unknown.
                    for (String key : List.of("stocks", "materialStocks")) {
                        JSONArray rows = reference.optJSONArray(key);
                        stocks += rows.length();
                        for (int index = 0; index < rows.length(); index++) {
                            if (rows.optJSONObject(index).isNull("balance")
                                || !rows.optJSONObject(index).optBoolean("complete")) unknownBalances++;
                        }
                    }
                    put(preview, "stocks", stocks);
                    put(preview, "unknownBalances", unknownBalances);
                    put(preview, "resourceRevision", reference.optLong("resourceRevision"));
                    summary = "Buku persediaan versi " + reference.optLong("resourceRevision")
                        + ": " + stocks + " saldo, " + unknownBalances
                        + " belum dapat dipastikan. Periksa sebelum memperbarui acuan; saldo belum diketahui tidak dianggap nol.";
                }
                default -> summary = tool.equals("sources.references")
                    ? "Ambil acuan terbaru dari kantor untuk proyek dan tanggal ini. Catatan lapangan tidak ditimpa."
                    : "Ambil buku lengkap persediaan lokasi dari penerimaan yang sah. Saldo yang belum diketahui tetap ditandai belum diketahui.";
            }
        } else if (tool.equals("office.connect")) {
            summary = "Periksa sesi akun dan daftar proyek yang diizinkan pada layanan perusahaan. Sandi tetap diisi sendiri pada halaman Masuk bila sesi berakhir.";
        }
        // The confirmation check box is added last. It is counted in the final missing list but
        // never blocks evidence gathering.
        if (confirm(tool)) fields.put(field("confirmed", "Saya sudah memeriksa rincian dan setuju melanjutkan", "check", true, args));
        JSONArray missingFields = missing(fields);
        // The scope is checked again after the network calls above, so a review is not saved if
        // the user switched site, account or project meanwhile.
        NativeAssistantAgentTools.requireScope(host, scope);
        // canCommit needs no missing fields and no blocking reasons. sourceHash fingerprints the
        // private payload, so commit can detect that the stored private part differs without
        // exposing it in the review.
        JSONObject prepared = JSONObject(
            "schema", 1,
            "tool", tool,
            "operationId", operationId,
            "scope", scope,
            "args", args,
            "title", title(tool),
            "summary", summary,
            "preview", preview,
            "fields", fields,
            "missing", missingFields,
            "blocking", blocking,
            "warnings", warnings,
            "date", args.optString("date", args.optString("dateFrom")),
            "canCommit", missingFields.length() == 0 && blocking.length() == 0,
            "sourceHash", NativeJson.fingerprint(privatePayload));
        // The review hash is computed over the finished review before this key is added. journal
        // and commit compare against it, so any edit to the returned object is refused.
        put(prepared, "reviewHash", NativeAssistantAgentTools.reviewHash(prepared));
        // The serialized review must fit in 262,144 UTF-8 bytes, which is 256 KiB. A larger one
        // fails before anything is written.
        need(prepared.toString().getBytes(StandardCharsets.UTF_8).length <= 262_144,
            "Tinjauan terlalu besar. Persempit pilihan.");
        // A new journal in state "prepared" replaces any earlier prepared one for this operation
        // id, dropping older private data references.
        encrypted = JSONObject("schema", 1, "state", "prepared", "prepared", prepared);
        // The private part is written first and the scope is checked once more before the journal
        // itself is saved. A scope change in between leaves no journal pointing at the new private
        // data.
        savePrivate(host, prepared, encrypted, privatePayload);
        NativeAssistantAgentTools.requireScope(host, scope);
        persist(host, prepared, encrypted);
        return NativeJson.copy(prepared);
    }

    /**
     * Used as a cancellation callback. It never throws: a scope mismatch or an interrupted thread
     * simply reports false.
     */
    private static boolean active(NativeFeatureHost host, JSONObject scope) {
        try {
            NativeAssistantAgentTools.requireScope(host, scope);
            return !Thread.currentThread().isInterrupted();
        } catch (Exception ignored) {
            return false;
        }
    }

    private static JSONObject journal(NativeFeatureHost host, JSONObject prepared) throws Exception {
        // Schema, tool and review hash are checked before any storage read. The scope is checked
        // next, and only then is the stored copy compared canonically, so a review from another
        // account or site never reaches its journal.
        need(prepared != null && prepared.optInt("schema") == 1
                && supported(prepared.optString("tool"))
                && prepared.optString("reviewHash").equals(NativeAssistantAgentTools.reviewHash(prepared)),
            "Rincian tinjauan berubah. Susun ulang langkah.");
        NativeAssistantAgentTools.requireScope(host, prepared.optJSONObject("scope"));
        JSONObject encrypted = NativeAccountSecure.read(host.store().context(), journalName(prepared));
        need(encrypted != null && NativeJson.canonical(prepared)
                .equals(NativeJson.canonical(encrypted.optJSONObject("prepared"))),
            "Salinan tinjauan tidak ditemukan atau berbeda.");
        // Returns the full journal, including state, private reference and any send bookkeeping,
        // for commit to update.
        return encrypted;
    }

    static JSONObject review(NativeFeatureHost host, JSONObject prepared) throws Exception {
        // Only the review is validated. access runs again so a permission lost since prepare
        // blocks viewing as well.
        journal(host, prepared);
        access(host, prepared.optString("tool"));
        JSONObject summary = NativeJson.copy(prepared);
        // Scope, arguments and the private evidence fingerprint are removed from what is shown.
        // reviewHash stays so the caller can pass it back to commit.
        summary.remove("scope");
        summary.remove("args");
        summary.remove("sourceHash");
        return summary;
    }

    private static JSONObject out(JSONObject prepared, String status, String message) {
        // Every result has this envelope. The site comes from the review's scope, and the message
        // is masked because it is shown in chat.
        return JSONObject("schema", 1, "status", status,
            "tool", prepared.optString("tool"),
            "operationId", prepared.optString("operationId"),
            "site", prepared.optJSONObject("scope").optString("site"),
            "message", safe(message));
    }

    static JSONObject result(NativeFeatureHost host, String operationId) throws Exception {
        JSONObject scope = NativeAssistantAgentTools.captureScope(host);
        JSONObject encrypted = NativeAccountSecure.read(host.store().context(),
            NativeAssistantAgentTools.namespace("office", scope, operationId));
        // Only a committed journal with a result is returned. needs_attention outcomes are kept
        // under lastResult and do not count here.
        need(encrypted != null && encrypted.optString("state").equals("committed")
            && encrypted.optJSONObject("result") != null, "Rincian hasil belum tersedia.");
        JSONObject prepared = encrypted.optJSONObject("prepared");
        // Scope and access are checked against the stored review before the result is revealed.
        NativeAssistantAgentTools.requireScope(host, prepared.optJSONObject("scope"));
        access(host, prepared.optString("tool"));
        return NativeJson.copy(encrypted.optJSONObject("result"));
    }

    // On a first attempt the journal goes back to "prepared" so the step can be reviewed again;
    // on a retried commit the earlier attempt may already have written, so nothing is reset.
    private static IllegalStateException unwritten(NativeFeatureHost host, JSONObject prepared,
                                                   JSONObject encrypted,
                                                   boolean retryingCommit,
                                                   String message) throws Exception {
        if (retryingCommit) {
            // A retried commit keeps state "committing", so the next call is again treated as a
            // retry.
            return new IllegalStateException(message
                + " Hasil percobaan sebelumnya perlu diperiksa; jangan membuat catatan pengganti otomatis.");
        }
        // The state goes back to prepared and is persisted. The next prepare with the same
        // operation id then rebuilds the review instead of returning the frozen one.
        put(encrypted, "state", "prepared");
        persist(host, prepared, encrypted);
        return new NativeAssistantAgentTools.Changed(prepared.optString("operationId"), message);
    }

    static JSONObject commit(NativeFeatureHost host, JSONObject prepared,
                             String reviewHash) throws Exception {
        // canCommit and a matching review hash are checked on the caller's copy first. journal
        // then proves that copy equals the stored one.
        need(prepared != null && prepared.optBoolean("canCommit")
                && prepared.optString("reviewHash").equals(reviewHash),
            "Lengkapi dan setujui tinjauan sebelum langkah dijalankan.");
        String tool = prepared.optString("tool");
        access(host, tool);
        JSONObject encrypted = journal(host, prepared);
        // A committed journal returns its stored result marked idempotent, without running the
        // tool again.
        if (encrypted.optString("state").equals("committed")) {
            JSONObject duplicate = NativeJson.copy(encrypted.optJSONObject("result"));
            put(duplicate, "idempotent", true);
            return duplicate;
        }
        JSONObject payload = privateData(host, encrypted);
        JSONObject args = prepared.optJSONObject("args");
        // The private payload must still fingerprint to the value fixed in the review. A changed
        // or missing private part stops the commit before any side effect.
        need(NativeJson.fingerprint(payload).equals(prepared.optString("sourceHash")),
            "Bukti sumber berubah. Periksa ulang langkah.");
        NativeOffice office = host.office();
        // The office origin must equal the origin captured in the review scope, so a step reviewed
        // on one service cannot run on another.
        need(office.savedOrigin().equals(prepared.optJSONObject("scope").optString("origin")),
            "Layanan akun berubah. Susun ulang langkah pada layanan yang aktif.");
        // The project from the private payload wins, with arguments as fallback. This is the
        // project checked during evidence gathering.
        String project = payload.optString("projectId", args.optString("projectId"));
        boolean isQA = payload.optBoolean("isQA");
        if (!tool.equals("office.connect")) {
            office.ensureProject(host.site(), project);
            // The office actor's authorization fingerprint must still match the one stored at
            // review, otherwise the step has to be reviewed again.
            need(payload.optString("officeActor").equals(
                    NativeOfficeAccess.authorizationFingerprint(office.actor())),
                "Izin server berubah. Tinjau ulang langkah sesuai izin terbaru.");
        }
        NativeAssistantAgentTools.requireScope(host, prepared.optJSONObject("scope"));
        // State "committing" at this point means an earlier attempt started and did not finish.
        // Several tools use this flag to look for work it may already have done.
        boolean retry = encrypted.optString("state").equals("committing");
        // The state is saved before any side effect. A crash or exception from here on leaves
        // "committing", so the next call runs as a retry instead of as a fresh first attempt.
        put(encrypted, "state", "committing");
        persist(host, prepared, encrypted);
        JSONObject result;
        switch (tool) {
            case "attendance.sync" -> {
                JSONArray selected = payload.optJSONArray("selected");
                // The frozen selection is re-hashed against the current outbox. A deleted, moved
                // or edited item returns the step to review on a first attempt.
                if (!payload.optString("sourceHash").equals(attendanceHash(host.store(), host.site(), selected))) {
                    throw unwritten(host, prepared, encrypted, retry, "Isi absensi berubah sejak tinjauan. Tinjau ulang antrean sebelum dikirim.");
                }
                List<String> ids = new ArrayList<>();
                for (int index = 0; index < selected.length(); index++) ids.add(selected.optString(index));
                new NativeAttendanceSync(host.store(), office).syncSelected(host.site(),
                    project, isQA, ids);
                int confirmed = 0;
                NativeAttendance attendance = new NativeAttendance(host.store());
                // An id counts as confirmed only if its item is received, has an envelope, needs
                // no server check, and passes the frozen-source and receipt checks. Any exception
                // leaves it blocked. With 5 ids and 3 confirmed, blocked is 2 and the status is
                // needs_attention, while no ids gives inspected.
                for (String operationValue : ids) {
                    JSONObject item = attendance.outbox(operationValue);
                    JSONObject receipt = item == null ? null : item.optJSONObject("envelope");
                    if (item == null || !item.optString("state").equals("received")
                        || receipt == null
                        || NativeBackup.requiresServerCheck(host.store(),
                            "attendance:" + operationValue)) continue;
                    try {
                        NativeAttendanceSync.validateFrozenSource(item);
                        NativeAttendanceSync.receipt(item, item.optJSONObject("receipt"), receipt);
                        confirmed++;
                    } catch (Exception ignored) {
                    }
                }
                int blocked = ids.size() - confirmed;
                result = out(prepared, ids.isEmpty() ? "inspected"
                    : blocked == 0 ? "received" : "needs_attention",
                    ids.isEmpty() ? "Tidak ada antrean absensi yang perlu dikirim."
                        : confirmed + " operasi dikonfirmasi kantor · " + blocked
                            + " menunggu pemeriksaan. Tidak ada antrean yang dihapus.");
                put(result, "received", confirmed);
                put(result, "blocked", blocked);
            }
            case "attendance.roster" -> {
                JSONObject reference = payload.optJSONObject("reference");
                // The session is checked and the reference must still fit origin, project, site,
                // mode and actor before it is adopted.
                office.checkSession();
                NativeAttendanceRoster.requireContext(reference, office.savedOrigin(),
                    project, host.site(), isQA, office.actor());
                NativeAssistantAgentTools.requireScope(host, prepared.optJSONObject("scope"));
                NativeAttendanceRoster roster = new NativeAttendanceRoster(host.store());
                JSONObject stored = roster.adopt(reference);
                JSONObject value = new NativeAttendanceRoster(host.store()).get(stored.optString("id"),
                    office.savedOrigin(), project, host.site(), isQA, office.actor());
                // The roster is read back after adopting, and it must equal the reviewed reference
                // canonically. Otherwise the step fails with saved data left in place.
                need(NativeJson.canonical(value).equals(NativeJson.canonical(reference)),
                    "Salinan pekerja berbeda dari tinjauan.");
                result = out(prepared, "saved", value.optJSONArray("workers").length()
                    + " pekerja dan " + value.optJSONArray("assignments").length()
                    + " penempatan tersedia pada formulir. Tidak membuat akun atau pekerja ganda.");
                put(result, "workers", value.optJSONArray("workers").length());
                put(result, "assignments", value.optJSONArray("assignments").length());
            }
            case "attendance.recap" -> {
                JSONObject page = new NativeAttendanceSync(host.store(), office).read(host.site(),
                    project, "entry", args.optString("dateFrom"), args.optString("dateTo"), isQA);
                JSONArray items = page.optJSONArray("items");
                JSONArray rows = new JSONArray();
                int approved = 0;
                int rejected = 0;
                int pending = 0;
                for (int index = 0; index < items.length(); index++) {
                    JSONObject item = items.optJSONObject(index);
                    JSONObject value = item.optJSONObject("record");
                    String status = item.optString("decision");
                    // The decision may be a plain string or an object. For an object its
                    // "decision" field is used, falling back to "status". Anything not approved or
                    // rejected, including an empty value, counts as pending.
                    if (item.optJSONObject("decision") != null) {
                        status = item.optJSONObject("decision")
                            .optString("decision", item.optJSONObject("decision").optString("status"));
                    }
                    if (status.equals("approved")) approved++;
                    else if (status.equals("rejected")) rejected++;
                    else pending++;
                    // Row fields come from the nested record when present, otherwise from the item
                    // itself. Only the worker name is masked.
                    JSONObject type = value == null ? item : value;
                    rows.put(JSONObject(
                        "workerName", safe(type.optString("workerName")),
                        "workDate", type.optString("workDate"),
                        "clockInAt", type.optString("clockInAt"),
                        "clockOutAt", type.optString("clockOutAt"),
                        "decision", Set.of("approved", "rejected").contains(status)
                            ? status : "pending",
                        "revision", item.optInt("revision")));
                }
                result = out(prepared, "inspected", items.length()
                    + " absensi terbaca dari kantor: " + approved + " disetujui, "
                    + rejected + " ditolak, " + pending + " menunggu."
                    + (page.optBoolean("hasMore") ? " Daftar belum lengkap; persempit tanggal." : ""));
                put(result, "rows", rows);
                put(result, "count", items.length());
                put(result, "approved", approved);
                put(result, "rejected", rejected);
                put(result, "pending", pending);
                // complete is false whenever the server reports more pages, and the message then
                // asks for a narrower range.
                put(result, "complete", !page.optBoolean("hasMore"));
            }
            case "office.connect" -> {
                // Only reads the session and refreshes the project list. The role is masked before
                // it is returned.
                JSONObject session = office.checkSession();
                JSONArray projects = office.refreshProjects(host.site());
                result = out(prepared, "inspected", "Sambungan kantor berhasil diperiksa. "
                    + projects.length() + " proyek tersedia sesuai izin akun.");
                put(result, "projects", projects.length());
                put(result, "role", safe(session.optString("role")));
            }
            case "office.send" -> {
                // A queue from the review comes first, then a queue recorded by an earlier attempt
                // of this commit. Only when both are blank is a packet built from field data.
                String queueId = payload.optString("queueId");
                if (queueId.isBlank()) queueId = encrypted.optString("sendQueueId");
                if (queueId.isBlank()) {
                    // The field data must still fingerprint to the reviewed value. On a first
                    // attempt a mismatch sends the step back to review.
                    if (!NativeField.review(host.store(), host.site(), args.optString("date"))
                        .optString("fingerprint").equals(payload.optString("fieldFingerprint"))) {
                        throw unwritten(host, prepared, encrypted, retry, "Sumber laporan berubah sejak tinjauan. Tinjau ulang sebelum dikirim.");
                    }
                    JSONObject reusable = null;
                    if (retry) {
                        JSONObject found = NativeField.packet(host.store(), host.site(), args.optString("date"));
                        // On a retry, a packet newer than the reviewed version, with the same
                        // fingerprint, the same reviewer and a batch not retired, is taken as the
                        // earlier attempt's packet. Its hash or parent hash must match the one
                        // saved below, so no second packet is created.
                        if (found != null && found.optInt("version") > payload.optInt("packetVersion")
                            && found.optString("fingerprint").equals(payload.optString("fieldFingerprint"))
                            && found.optString("reviewer").equals(host.person())
                            && !NativeReconciliation.retiredBatch(host.store(), found)) {
                            String storedHash = encrypted.optString("sendPacketHash");
                            JSONObject batch = found.optJSONObject("nativeBatch");
                            need(storedHash.isBlank() || found.optString("sha256").equals(storedHash)
                                || batch != null && batch.optString("parentSha256").equals(storedHash),
                                "Paket tertunda berbeda dari bukti langkah asli. Jangan membuat pengganti otomatis.");
                            reusable = NativeField.exportPacket(host.store(), host.site(),
                                args.optString("date"), found.optInt("version"));
                        }
                    }
                    JSONObject packet = reusable == null ? NativeField.prepare(host.store(),
                        host.site(), args.optString("date"),
                        payload.optString("fieldFingerprint"), payload.optInt("packetVersion"), host.person(), true,
                        args.optBoolean("acknowledgeDrafts"), args.optBoolean("acknowledgeWarnings"), args.optString("reason")) : reusable;
                    // The packet hash and version are saved once and persisted before queueing, so
                    // a retry can recognise this packet even if the process stops right after.
                    if (encrypted.optString("sendPacketHash").isBlank()) {
                        put(encrypted, "sendPacketHash", packet.optString("sha256"));
                        put(encrypted, "sendPacketVersion", packet.optInt("version"));
                        persist(host, prepared, encrypted);
                    }
                    JSONArray groups = office.queueGroup(host.site(), args.optString("date"),
                        project, packet.optInt("version"), packet.optString("fingerprint"));
                    // No queue groups means every source already has a receipt. break skips
                    // delivery and the step is stored as received.
                    if (groups.length() == 0) {
                        result = out(prepared, "received",
                            "Semua sumber laporan sudah memiliki tanda terima. Tidak ada kiriman pengganti yang dibuat.");
                        break;
                    }
                    // The first group's id and hash are saved immediately, so a retry resumes this
                    // queue instead of building another.
                    queueId = groups.optJSONObject(0).optString("id");
                    put(encrypted, "sendQueueId", queueId);
                    put(encrypted, "sendQueueHash", queueHash(groups.optJSONObject(0)));
                    persist(host, prepared, encrypted);
                }
                JSONObject queue = checkedQueue(office, queueId, host.site(), project);
                // The queue must hash to the reviewed value or, on the build path, to the value
                // saved above. A changed queue is never sent.
                need(payload.optString("queueHash",
                        encrypted.optString("sendQueueHash")).equals(queueHash(queue)),
                    "Isi antrean berbeda dari versi yang ditinjau. Jangan membuat kiriman pengganti.");
                // Queues whose packet carries a deltaMode are delivered as a group with partial
                // counts. Others go through a single send, which is complete only when the receipt
                // matches and no server check is pending.
                if (queue.optJSONObject("envelope").optJSONObject("packet")
                    .optJSONObject("deltaMode") != null) {
                    JSONObject group = office.deliverGroup(queueId);
                    String status = group.optBoolean("complete") ? "received" : "needs_attention";
                    result = out(prepared, status, group.optBoolean("complete")
                        ? group.optInt("received") + " bagian laporan dikonfirmasi kantor sesuai isi dan versi."
                        : "Baru " + group.optInt("received") + " dari " + group.optInt("total")
                            + " bagian dikonfirmasi. Antrean asli tetap disimpan; lanjutkan langkah yang sama.");
                    put(result, "received", group.optInt("received"));
                    put(result, "total", group.optInt("total"));
                    put(result, "complete", group.optBoolean("complete"));
                } else {
                    JSONObject delivery = office.delivery(queueId, queue.optInt("revision"), "send");
                    boolean complete = NativeOffice.receiptMatches(delivery,
                        delivery.optJSONObject("receipt"))
                        && !office.requiresServerCheck(queueId);
                    result = out(prepared, complete ? "received" : "needs_attention",
                        complete ? "Laporan dikonfirmasi kantor sesuai isi dan versi."
                            : "Penerimaan belum terkonfirmasi. Antrean dan foto tetap disimpan; ulangi langkah yang sama.");
                    put(result, "complete", complete);
                }
                put(result, "queueId", queueId);
                JSONObject currentQueue = office.get(queueId);
                // A needs_attention result on a queue now in conflict is reported as conflict and
                // asks for manager review.
                if (result.optString("status").equals("needs_attention")
                    && currentQueue != null && currentQueue.optString("state").equals("conflict")) {
                    put(result, "status", "conflict");
                    put(result, "requiresManagerReview", true);
                    put(result, "message", "Kantor mempunyai versi berbeda. Laporan dan foto perangkat tetap disimpan. Ajukan perbedaan kepada pengelola sebelum menyamakan catatan.");
                }
            }
            case "office.receipt" -> {
                String queueId = payload.optString("queueId");
                JSONObject queue = checkedQueue(office, queueId, host.site(), project);
                need(queueHash(queue).equals(payload.optString("queueHash")),
                    "Isi antrean berubah. Pilih dan tinjau ulang laporan.");
                // Only looks up delivery with the stored revision. Confirmed requires a matching
                // receipt and no pending server check.
                JSONObject delivery = office.delivery(queueId,
                    queue.optInt("revision"), "lookup");
                boolean confirmed = NativeOffice.receiptMatches(delivery,
                    delivery.optJSONObject("receipt"))
                    && !office.requiresServerCheck(queueId);
                result = out(prepared, confirmed ? "received" : "needs_attention",
                    confirmed ? "Tanda terima kantor cocok dengan laporan, foto, dan versi yang dikirim."
                        : "Tanda terima yang cocok belum ditemukan. Laporan dan foto tetap disimpan.");
                put(result, "received", confirmed);
                put(result, "queueId", queueId);
            }
            case "office.conflict_submit" -> {
                String queueId = payload.optString("queueId");
                JSONObject queue = checkedQueue(office, queueId, host.site(), project);
                need(queueHash(queue).equals(payload.optString("queueHash")),
                    "Isi antrean berubah. Pilih dan tinjau ulang laporan.");
                JSONObject review = office.conflictReview(queueId,
                    queue.optInt("revision"), "submit").optJSONObject("conflictReview");
                // Both submitted and resolved count as success, provided the server returned a
                // conflict object. Anything else leaves the queue in place with needs_attention.
                boolean submitted = review != null
                    && Set.of("submitted", "resolved").contains(review.optString("state"))
                    && review.optJSONObject("conflict") != null;
                result = out(prepared, submitted ? "submitted" : "needs_attention",
                    submitted ? "Perbedaan laporan sudah tercatat untuk ditinjau pengelola. Belum berarti keputusan disetujui atau catatan perangkat sudah diselaraskan."
                        : "Pengajuan belum dikonfirmasi kantor. Antrean asli tetap disimpan.");
                put(result, "queueId", queueId);
            }
            case "office.conflict_align" -> {
                String queueId = payload.optString("queueId");
                JSONObject queue = checkedQueue(office, queueId, host.site(), project);
                need(queueHash(queue).equals(payload.optString("queueHash")),
                    "Isi antrean berubah. Pilih dan tinjau ulang laporan.");
                JSONObject action = queue.optJSONObject("reconciliation");
                // The preview id must match. Then either the server already applied it, which lets
                // a retry finish, or the revision and the action fingerprint must be unchanged
                // since review.
                need(action != null && action.optString("previewId")
                        .equals(payload.optString("previewId"))
                        && (action.optString("state").equals("applied")
                        || queue.optInt("revision") == payload.optInt("queueRevision")
                        && NativeJson.fingerprint(action)
                        .equals(payload.optString("reconciliationHash"))),
                    "Pratinjau keputusan berubah. Tinjau perubahan terbaru.");
                JSONObject applied = office.applyReconciliation(queueId,
                    queue.optInt("revision"), payload.optString("previewId"),
                    () -> active(host, prepared.optJSONObject("scope")))
                    .optJSONObject("reconciliation");
                // Success needs state applied and a proof hash of "sha256:" followed by 64
                // lowercase hex digits. Otherwise the outcome is needs_attention.
                boolean complete = applied != null && applied.optString("state").equals("applied")
                    && applied.optString("proofHash").matches("sha256:[a-f0-9]{64}");
                result = out(prepared, complete ? "saved" : "needs_attention", complete
                    ? "Catatan dan foto perangkat sudah mengikuti keputusan pengelola. Riwayat dan draf tetap tersedia; petugas dapat melanjutkan edit."
                    : "Keputusan berubah atau belum dapat diterapkan. Catatan perangkat tetap disimpan.");
                put(result, "queueId", queueId);
            }
            case "office.resume_preview" -> {
                // Nothing is written. The stored summary and preview are returned as the result,
                // and the journal becomes committed.
                result = out(prepared, "preview_ready", prepared.optString("summary"));
                put(result, "preview", prepared.optJSONObject("preview"));
                put(result, "noRecordsChanged", true);
            }
            case "office.resume_apply" -> {
                JSONObject identity = payload.optJSONObject("resumeIdentity");
                // A retry first asks whether this reviewed identity was already applied. If so it
                // reports the earlier outcome instead of applying twice.
                if (retry && NativeOwnCloudResume.reviewApplied(host.store(), office, identity)) {
                    result = out(prepared, "saved", "Catatan dari pratinjau yang sama sudah diambil. Bukti asli diperiksa; tidak membuat salinan baru.");
                    put(result, "recovered", true);
                    break;
                }
                NativeOwnCloudResume.Plan plan = NativeOwnCloudResume.download(host.store(), office,
                    host.site(), project, isQA);
                try {
                    JSONObject current = NativeOwnCloudResume.reviewIdentity(plan);
                    // The fresh download must have the same sources hash and local fingerprint as
                    // at review. A change on either side means a new preview is needed.
                    need(identity.optString("sourcesHash").equals(current.optString("sourcesHash"))
                        && identity.optString("localFingerprint")
                        .equals(current.optString("localFingerprint")),
                        "Sumber kantor atau catatan perangkat berubah sejak pratinjau. Ambil dan tinjau pratinjau baru.");
                    JSONObject value = NativeOwnCloudResume.apply(host.store(), office, plan);
                    result = out(prepared, "saved", value.optInt("addedRecords")
                        + " catatan ditambahkan, " + value.optInt("existingRecords")
                        + " sudah tersedia, " + value.optInt("photos")
                        + " foto diperiksa. Tidak ada catatan atau draf yang ditimpa.");
                    for (String field : List.of("addedRecords", "existingRecords", "photos", "receipts")) {
                        put(result, field, value.optInt(field));
                    }
                } finally {
                    plan.close();
                }
            }
            case "sources.operational" -> {
                JSONObject metadata = payload.optJSONObject("metadata");
                // The stored metadata must still produce the chosen key, so the download uses
                // exactly the reviewed source.
                need(metadata != null && sourceKey(metadata).equals(args.optString("sourceKey")),
                    "Pilih sumber asli yang akan diambil.");
                JSONObject value = NativeOperationalSources.download(host.store(), office,
                    host.site(), project, metadata);
                result = out(prepared, "saved", "Sumber pekerjaan versi "
                    + value.optInt("revision") + " dan bukti penerimaannya sudah tersedia sebagai acuan. Tidak membuat laporan ganda.");
                put(result, "kind", value.optString("kind"));
                put(result, "revision", value.optInt("revision"));
            }
            case "sources.references" -> {
                JSONObject value;
                try {
                    // refreshReviewed compares against the reviewed fingerprint. Its
                    // ReviewedChanged becomes a reset to review on a first attempt.
                    value = NativeSharedReferences.refreshReviewed(host.store(), office,
                        host.site(), project, args.optString("date"), payload.optString("referencesFingerprint"));
                } catch (NativeSharedReferences.ReviewedChanged changed) {
                    throw unwritten(host, prepared, encrypted, retry, changed.getMessage());
                }
                result = out(prepared, "saved", "Acuan pekerjaan dari kantor sudah diperbarui untuk lokasi dan proyek ini. Catatan lapangan tetap tersedia.");
                put(result, "sourceHash", NativeJson.fingerprint(value));
            }
            case "sources.resource_book" -> {
                JSONObject value;
                try {
                    value = NativeResourceBook.refreshReviewed(host.store(), office,
                        host.site(), project, isQA, payload.optString("bookFingerprint"));
                } catch (NativeSharedReferences.ReviewedChanged changed) {
                    throw unwritten(host, prepared, encrypted, retry, changed.getMessage());
                }
                int stocks = 0;
                int unknownBalances = 0;
                // Counted the same way as at review: null balances and rows not marked complete
                // are unknown and are never treated as zero.
                for (String key : List.of("stocks", "materialStocks")) {
                    JSONArray rows = value.optJSONArray(key);
                    stocks += rows.length();
                    for (int index = 0; index < rows.length(); index++) {
                        if (rows.optJSONObject(index).isNull("balance")
                            || !rows.optJSONObject(index).optBoolean("complete")) unknownBalances++;
                    }
                }
                result = out(prepared, "saved",
                    "Buku persediaan diperbarui: " + stocks + " saldo, " + unknownBalances
                        + " belum dapat dipastikan. Saldo belum diketahui tidak dianggap nol.");
                put(result, "stocks", stocks);
                put(result, "unknownBalances", unknownBalances);
                put(result, "resourceRevision", value.optLong("resourceRevision"));
            }
            // Every supported tool has a case, and journal already rejected any other name, so
            // this is only a last guard.
            default -> throw new IllegalStateException("Langkah belum tersedia.");
        }
        // A scope change during the work throws here. The journal then keeps "committing" and the
        // next call runs as a retry.
        NativeAssistantAgentTools.requireScope(host, prepared.optJSONObject("scope"));
        put(result, "idempotent", false);
        // needs_attention is stored as lastResult and leaves state "committing", so calling commit
        // again reruns the step as a retry. Every other status is stored as result and marks the
        // journal committed.
        String store = result.optString("status").equals("needs_attention")
            ? "lastResult" : "result";
        if (!result.optString("status").equals("needs_attention")) {
            put(encrypted, "state", "committed");
        }
        put(encrypted, store, result);
        persist(host, prepared, encrypted);
        return NativeJson.copy(result);
    }
}
