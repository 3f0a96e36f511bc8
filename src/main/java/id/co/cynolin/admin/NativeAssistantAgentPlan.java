/*
 * Turns a free-text work instruction into a JSON plan of up to twelve steps, or returns null when
 * the text asks for nothing actionable. parse first rejects refusals, help requests, ambiguity,
 * stop or cancel wording, account actions and approvals outside attendance. It then splits the
 * text into clauses, or keeps a single continuation for a recognised continuous shift. Each clause
 * gets an operation (inspect, open, edit or create) and a topic from ordered keyword checks. step
 * maps that pair to a kind, route, title, tool and arguments, lets later rules override earlier
 * ones, and finally lets the local or office router replace the result. The plan id is random,
 * while step and operation ids are derived from it and the step index.
 */
package id.co.cynolin.admin;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeAssistantAgentPlan {
    /**
     * parse checks this limit before adding each step, so a thirteenth clause throws even if it
     * would have been blank.
     */
    static final int MAX_STEPS = 12;
    /**
     * Every kind that step can produce (clarify, inspect, form, workflow, tool) is in this set.
     */
    static final Set<String> KINDS = Set.of("inspect","form","workflow","tool","clarify");
    /**
     * Each topic that topic() can return is listed here, plus "unknown", which step uses when it
     * has no topic.
     */
    static final Set<String> TOPICS = Set.of("unit","operation","retase","qc","opname","constraint","job",
        "support","fuel","stock","spare","plan","progress","assignment","report","do","maintenance","attendance",
        "diagnostics","map","materialStock","material","profile","note","unknown");
    /**
     * Fixed tool identifiers; the tools step assigns directly, such as planning.draft,
     * record.create and supply.event, appear here.
     */
    static final Set<String> TOOLS = Set.of("planning.draft","planning.assignment","report.pdf",
        "record.create","record.edit","planning.progress","planning.retase","field.qc","field.opname","supply.do",
        "field.constraint","field.job","field.support","field.materialStock","field.material","field.profile",
        "field.edit","supply.request","inventory.fuel_issue","supply.request_ready","supply.event","supply.receive",
        "supply.stocktake","supply.reconcile","planning.edit","planning.finalize","attendance.shift",
        "attendance.shift_edit","attendance.correct_notes","attendance.correct_time","attendance.decision",
        "report.brief","context.choose","record.history","record.working.discard","app.update.check",
    "planning.delete","map.route.delete","inventory.unit_delete","inventory.stock_delete","inventory.fuel_delete",
    "project.clear","sites.add","sites.delete","attendance.roster","attendance.sync","attendance.recap",
    "office.connect","office.send","office.receipt","office.resume_preview","office.resume_apply",
    "office.conflict_submit","office.conflict_align","sources.references","sources.operational",
    "sources.resource_book","supply.do_edit","supply.request_edit","supply.from_request","supply.do_cancel",
    "supply.reconcile_cancel");
    /**
     * Fixed route identifiers; the routes step assigns directly, such as list:unit and
     * edit:movement, appear here.
     */
    static final Set<String> ROUTES = Set.of("list:unit","edit:unit","pick-unit:operation","list:operation",
        "planning:new:retase","planning:list:retase","field:qc","field:opname","field:constraint","field:job",
        "field:support","field:edit:qc:","field:edit:opname:","field:edit:constraint:","field:edit:job:",
        "field:edit:support:","list:fuel","list:stock","edit:stock","spareparts:home","planning:menu","planning:list:plan",
        "planning:new:plan","planning:list:physical","planning:new:physical","planning:list:assignment",
        "planning:new:assignment","reports:home","supply:transfers","supply:transfer-edit:new",
        "list:maintenance","edit:maintenance","attendance:home","attendance:in","attendance:out","maps","status",
        "field:materialStock","field:material","field:profile","field:edit:materialStock:","field:edit:material:","field:edit:profile:",
    "supply:requests","supply:counts","supply:reviews","pick-fuel:issue","edit:movement","list:movement","edit:note","list:note",
    "attendance:shift","attendance:review","reports:brief","work:roles","records","project:home","sites:home",
    "list:constraint","edit:constraint","office:home","attendance:roster","attendance:sync","attendance:recap",
    "references:home","operational:home","resources:home");

    private NativeAssistantAgentPlan() {}

    private static JSONObject pairsToJson(Object... entries) { return NativeSupply.obj(entries); }

    /**
     * Wraps the alternatives in one non-capturing group between word boundaries and matches the
     * whole string in DOTALL mode, so newlines are allowed. Each alternative must stand as whole
     * words: "stok" matches "cek stok hari ini" but not "stoknya".
     */
    private static boolean has(String value, String pattern) {
        return value.matches("(?s).*\\b(?:" + pattern + ")\\b.*");
    }

    /**
     * Anchored at the start: optional polite or wish words, then at least one action verb, then a
     * briefing subject. "tolong buat ringkasan harian" matches; "ringkasan harian" alone does not,
     * because a verb is required.
     */
    private static boolean explicitBrief(String value) {
        return value.matches("(?s)^(?:(?:tolong|bantu|mohon|saya|aku|ingin|mau)\\s+)*" +
            "(?:(?:buat|catat|isi|lengkapi|rekap|susun|lapor|laporkan|atur|ubah|edit|koreksi|perbarui)\\s+)+" +
            "(?:ringkasan(?:\\s+harian)?|konteks\\s+harian|cuaca|briefing|arahan\\s+kerja|k3|hse|" +
            "rencana(?:\\s+kerja)?\\s+besok|catatan\\s+tambahan)\\b.*");
    }

    /**
     * All keyword checks in parse and step run on this normalised form; date applies the same
     * normalisation again itself.
     */
    private static String normal(String value) {
        return NativeAssistantLanguage.command(value);
    }

    /**
     * Null input throws. The limit is compared with String.length() after the text has passed
     * through NativeAssistantOnline.prompt, so it counts UTF-16 chars of the processed text.
     */
    static String safeText(String value, int maxCodePoints) {
        if (value == null) throw new IllegalArgumentException("Rincian tugas belum diisi.");
        String safe = NativeAssistantOnline.prompt(value);
        if (safe.length() > maxCodePoints) throw new IllegalArgumentException(
            "Tugas terlalu panjang. Bagi menjadi beberapa pekerjaan.");
        return safe;
    }

    /**
     * Returns null for blank or non-actionable text and throws for text that is too long, too many
     * steps, a missing device date or an invalid explicit date.
     */
    static JSONObject parse(String value, LocalDate today) {
        if (value == null || value.isBlank()) return null;
        // Instructions longer than 2000 chars throw instead of being cut short.
        String raw = safeText(value, 2000);
        String source = NativeAssistantLanguage.positiveText(raw);
        String normalized = normal(source);
        if (source.isBlank()) return null;
        // This is computed before the gates, so a cancellation that the office router maps to a DO
        // or reconcile cancel tool is not rejected by the declined or "batalkan" checks.
        boolean targetedCancellation = targetedCancellation83(normalized);
        // Any match here means the text is not a task. "pulihkan" is allowed through only when the
        // office router recognises it as a route.
        if (NativeAssistantLanguage.declined(raw) && !targetedCancellation
            || NativeAssistantLanguage.help(raw)
            || NativeAssistantLanguage.ambiguity(raw) != null || has(normalized, "hentikan|stop|berhenti|batal") ||
            has(normalized, "batalkan") && !targetedCancellation ||
            normalized.matches(".*\\b(?:tidak|ga|gak|enggak) usah\\b.*") ||
            has(normalized, "restore|logout|login|masuk akun|keluar akun") ||
            has(normalized, "pulihkan") && NativeAssistantOfficePlan.route(normalized, new JSONObject(), today) == null) return null;
        // Approve or reject wording is accepted only for attendance; approvals of anything else
        // return null.
        if (has(normalized, "setujui|approve|tolak") && !has(normalized, "absen|absensi|kehadiran")) return null;
        // The date check comes after the gates, so text that is not a task still returns null when
        // no date is available.
        if (today == null) throw new IllegalArgumentException("Tanggal perangkat belum tersedia.");
        NativeAssistantWorkIntent.Result workIntent =
            NativeAssistantWorkIntent.resolve(source, NativeModules.SITES);
        // A recognised generic collection that is neither ambiguous nor explicitly multiple
        // becomes one step built from the work intent's continuation text.
        boolean continuousShift = workIntent.recognized() && workIntent.genericCollection()
            && !workIntent.ambiguous() && !workIntent.explicitMulti();
        String planId = UUID.randomUUID().toString();
        JSONArray steps = new JSONArray();
        String operation = "";
        boolean actionable = false;
        // In continuous-shift mode there is exactly one clause, and splitting by connectors is
        // skipped.
        List<String> clauseSource = continuousShift ? List.of(workIntent.continuation()) : clauses(source);
        for (String clause : clauseSource) {
            if (steps.length() >= MAX_STEPS) throw new IllegalArgumentException(
                "Maksimal %d langkah sekali jalan. Bagi pekerjaan ini menjadi dua tugas.".formatted(MAX_STEPS));
            // For a continuous shift the whole source text is kept as the instruction, while
            // classification uses the continuation.
            String stepSource = continuousShift ? source : NativeAssistantLanguage.positiveText(clause.trim());
            String clauseNormalized = normal(continuousShift ? workIntent.continuation() : stepSource);
            if (clauseNormalized.isBlank()) continue;
            String parsedOperation = operation(clauseNormalized);
            // A clause with no operation of its own reuses the last operation that produced a
            // non-clarify step. For example, in "buat retase lalu qc" the second clause "qc" is
            // classified as create when operation() finds no verb in it.
            if (parsedOperation.isBlank()) parsedOperation = operation;
            JSONObject step = step(planId, steps.length(), stepSource, clauseNormalized, parsedOperation, today);
            // Clarify steps are still added to the plan, but they neither carry their operation
            // forward nor make the plan actionable.
            if (!step.optString("kind").equals("clarify")) {
                operation = parsedOperation;
                actionable = true;
            }
            steps.put(step);
        }
        // A plan whose steps are all clarify is dropped as a whole.
        if (!actionable || steps.length() == 0) return null;
        // The plan starts in state "planned" at step 0 with an empty prompt; goal keeps the text
        // returned by safeText, not the positive-text version.
        return pairsToJson("schema",1,"id",planId,"goal",raw,"state","planned","current",0,"prompt","","steps",steps);
    }

    /**
     * Asks the office router without a date and is true only when it resolves to supply.do_cancel
     * or supply.reconcile_cancel.
     */
    private static boolean targetedCancellation83(String normalized) {
        JSONObject route = NativeAssistantOfficePlan.route(normalized, new JSONObject(), null);
        return route != null && Set.of("supply.do_cancel", "supply.reconcile_cancel")
            .contains(route.optString("tool"));
    }

    /**
     * Splits case-insensitively on semicolons, newlines and sequencing words, then splits a piece
     * on "dan" only when every part has its own topic. "catat retase dan qc" becomes two clauses;
     * "catat retase dan lainnya" stays one, because "lainnya" has no topic.
     */
    private static List<String> clauses(String value) {
        List<String> output = new ArrayList<>();
        for (String clause : value.split("(?i)\\s*(?:;|\\n|\\blalu\\b|\\bterus\\b|\\btrus\\b|\\bhabis itu\\b|\\babis itu\\b|\\bkemudian\\b|\\bselanjutnya\\b|\\bsetelah itu\\b)\\s*")) {
            String[] and = clause.split("(?i)\\s+dan\\s+");
            boolean allTopics = and.length != 1;
            for (String part : and) if (topic(normal(part)).isBlank()) { allTopics = false; break; }
            // Parts split on "dan" are added without trimming; parse trims each clause before use.
            if (allTopics) for (String part : and) output.add(part); else output.add(clause);
        }
        return output;
    }

    /**
     * The first matching rule wins; an empty result tells parse to reuse the previous operation.
     */
    private static String operation(String value) {
        // "daftar semua unit" is a listing and counts as inspect, but "daftar unit baru" fails the
        // exclusion and reaches the create rule through "daftar".
        if (value.matches("^(?:tolong )?daftar\\s+(?:semua |seluruh )?" +
            "(?:unit|alat|barang|stok|sparepart|spare part|suku cadang)\\b.*") &&
            !has(value, "baru|tambah|tambahkan|daftarkan")) return "inspect";
        // Edit verbs are checked before inspect verbs, so "lihat dan ubah unit" counts as an edit.
        if (has(value, "edit|ubah|perbarui|koreksi|ganti")) return "edit";
        if (has(value, "cek|periksa|lihat|tampilkan|baca|audit|sebutkan")) return "inspect";
        if (has(value, "buka|masuk menu")) return "open";
        if (has(value, "buat|buatkan|bikin|bikinkan|tambah|tambahkan|daftar|daftarkan|registrasi|catat|catatkan|lapor|laporkan|isi|ukur|siapkan|susun|atur|tugaskan|jadwalkan|rencanakan|cetak|ekspor|export|terima|serahkan|alokasikan|rekonsiliasi|tetapkan|nyatakan|setujui|approve|tolak")) return "create";
        // Quantity words count as inspect only when no create verb matched earlier; "catat total
        // solar" is a create.
        if (has(value, "berapa|jumlah|total|sisa|saldo|ringkasan")) return "inspect";
        // A recap is an inspection unless it names an opening balance or goods movement, in which
        // case the rule below makes it a create.
        if (has(value, "rekap") && !has(value, "penerimaan bbm|barang masuk|barang keluar|stok awal|saldo awal")) return "inspect";
        // These wordings imply recording even without a verb, for example "solar datang" or a bare
        // "absen".
        if (has(value, "barang masuk|barang keluar|stok awal|saldo awal|material masuk") ||
            has(value, "absen|absensi") ||
            has(value, "solar|bbm|bahan bakar") && has(value, "datang|diterima|masuk|terima|penerimaan")) return "create";
        // A general request phrase counts as a create only when the clause also has a topic.
        if (NativeAssistantLanguage.requested(value) && !topic(value).isBlank()) return "create";
        // Empty means no operation was recognised.
        return "";
    }

    // The first matching keyword group wins, so the order of the checks matters.
    private static String topic(String value) {
        if (has(value, "masalah aplikasi|kesehatan aplikasi|diagnostik|diagnosa|diagnosis|bug|error|eror")) return "diagnostics";
        if (has(value, "pdf|cetak laporan|ekspor laporan|export laporan")) return "report";
        // Maintenance wins here only when a verb chain at the very start leads straight to the
        // maintenance word. Otherwise maintenance is matched much later, after spare parts and
        // fuel, and "jadwal servis" becomes profile first.
        if (value.matches("^(?:(?:tolong|bantu|mohon|saya|aku|ingin|mau)\\s+)*" +
            "(?:(?:ubah|edit|koreksi|perbarui|catat|catatkan|buat|buatkan|isi|periksa|cek|lihat|buka)\\s+)+" +
            "(?:perawatan|servis|service|keluhan alat|perbaikan alat)\\b.*"))
            return "maintenance";
        // Registering a new unit is placed before the material, stock and operation checks that
        // could also match the same text.
        if (has(value, "(?:daftarkan|registrasi|tambah|buat|daftar baru) (?:unit|alat)(?: baru)?")) return "unit";
        if (has(value, "stok awal material|saldo awal material|pemakaian material|material keluar|material masuk|penerimaan material|terima material")) return "material";
        if (has(value, "retase|ritase|rit angkutan|jumlah rit|angkut tanah")) return "retase";
        if (has(value, "qc|mutu|kualitas pekerjaan|pengujian kualitas")) return "qc";
        // Stock opname and requests are matched before the plain "opname" check, so "stok opname"
        // is stock and a bare "opname" is field opname.
        if (has(value, "stok opname|stock opname|hitung fisik|selisih stok|rekonsiliasi stok|permintaan barang|permintaan sparepart|permintaan suku cadang")) return "stock";
        if (has(value, "opname|hasil ukur lapangan|penerimaan hasil pekerjaan")) return "opname";
        if (has(value, "stok material|persediaan material|daftar material")) return "materialStock";
        if (has(value, "material masuk|penerimaan material|terima material")) return "material";
        if (has(value, "profil alat|profil unit|jadwal servis|batas servis|kondisi alat|kondisi unit")) return "profile";
        if (has(value, "catatan harian|catatan umum")) return "note";
        if (has(value, "kendala|hambatan|tindak lanjut masalah")) return "constraint";
        if (has(value, "hasil pekerjaan pendukung|progres pekerjaan pendukung|laporan pekerjaan pendukung|hasil pendukung")) return "support";
        if (has(value, "pekerjaan pendukung|pekerjaan tambahan|item pekerjaan tambahan")) return "job";
        // A plan with a planning verb is matched before attendance and operation, so "buat rencana
        // shift" is a plan; plain "rencana" is matched only after assignment.
        if (has(value, "buat rencana|buatkan rencana|bikin rencana|susun rencana|rencanakan")) return "plan";
        if (has(value, "absen|absensi|kehadiran|shift")) return "attendance";
        if (has(value, "kerja alat|jam kerja|timesheet|hm|km|operasional|laporan operator")) return "operation";
        if (has(value, "progres|realisasi|hasil timbunan|hasil pekerjaan")) return "progress";
        if (has(value, "penugasan|tugas harian|tugaskan|jadwalkan unit|jadwal unit|atur unit")) return "assignment";
        if (has(value, "rencana|rencanakan|baseline|target pekerjaan")) return "plan";
        if (has(value, "progres|realisasi|hasil timbunan|hasil pekerjaan")) return "progress";
        if (has(value, "absen|absensi|kehadiran|selfie absen")) return "attendance";
        // Matched as a whole word, so "do" inside a longer word does not match.
        if (has(value, "do|delivery order|surat jalan|pengiriman")) return "do";
        // Parsed as A or (B and not C): sparepart words always give spare, while a stock word
        // followed by a part name, such as "stok filter", counts only when no fuel-consumption
        // word is present.
        if (has(value, "sparepart|spare part|suku cadang") ||
            has(value, "(?:stok|saldo|persediaan|inventaris|barang)(?:\\s+(?:semua|seluruh|sisa|akhir|awal))?\\s+(?:filter|saringan|bearing|seal|baut|mur|busi|ban|aki|v-belt)") &&
            !has(value, "pengisian|konsumsi|pemakaian|isi|diisi|terbakar")) return "spare";
        if (has(value, "bbm|solar|bahan bakar|biosolar|pertalite|pertamax|bensin|dexlite")) return "fuel";
        if (has(value, "perawatan|servis|service|keluhan alat|perbaikan alat")) return "maintenance";
        // Generic equipment words come late, so more specific topics that mention a unit win
        // first.
        if (has(value, "unit|alat|excavator|dozer|grader|roller|dump truck")) return "unit";
        if (has(value, "barang|inventaris|inventory|stok|persediaan")) return "stock";
        if (has(value, "peta|geopdf|jalur")) return "map";
        if (has(value, "laporan|pdf")) return "report";
        // An empty topic leaves step as a clarify step and stops clauses from splitting on "dan".
        return "";
    }

    /**
     * Builds a base kind, route and title from topic and operation, then applies override blocks
     * in order, where a later block replaces tool, args and sometimes route. The local or office
     * router has the last word.
     */
    private static JSONObject step(String planId, int index, String instruction, String normalized,
                                   String operation, LocalDate today) {
        String topic = topic(normalized); JSONObject args = new JSONObject();
        // The extracted date is placed in args by default; later blocks often rebuild args and set
        // the date under another key.
        String date = date(normalized, today); if (!date.isBlank()) NativeJson.put(args, "date", date);
        String kind="clarify"; String tool=""; String route=""; String title="Perjelas langkah";
        // Inspect and open both produce a read-only inspect step.
        boolean readOnly = operation.equals("inspect") || operation.equals("open");
        // Needs both a topic and a recognised operation; a blank operation, possible for the first
        // clause, keeps the step as clarify.
        if (!topic.isBlank() && (readOnly || operation.equals("edit") || operation.equals("create"))) {
            kind = readOnly ? "inspect" : "form";
            switch(topic) {
                case "unit" -> { route=operation.equals("create")?"edit:unit":"list:unit"; title=readOnly?"Periksa unit":operation.equals("edit")?"Pilih unit yang diedit":"Tambah unit"; }
                case "operation" -> { route=operation.equals("create")?"pick-unit:operation":"list:operation"; title=readOnly?"Periksa kerja dan jam alat":operation.equals("edit")?"Pilih catatan kerja yang diedit":"Catat kerja dan jam alat"; }
                case "retase" -> { route=operation.equals("create")?"planning:new:retase":"planning:list:retase"; title=readOnly?"Periksa ritase":operation.equals("edit")?"Pilih ritase yang diedit":"Catat ritase angkutan"; }
                // Fuel keeps the list route in every case; only receiving wording on a create
                // turns it into a workflow, which is later handled by the fuel-receipt rule.
                case "fuel" -> { route="list:fuel"; if (operation.equals("create") && has(normalized,"datang|diterima|masuk|terima|penerimaan")) { kind="workflow"; title="Catat BBM masuk"; } else title=readOnly?"Periksa stok BBM":"Data BBM"; }
                case "stock" -> { route=operation.equals("create")?"edit:stock":"list:stock"; title=readOnly?"Periksa barang":operation.equals("edit")?"Pilih barang yang diedit":"Tambah barang"; }
                case "spare" -> { route=operation.equals("create")?"edit:stock":"spareparts:home"; title=readOnly?"Periksa suku cadang":operation.equals("edit")?"Pilih suku cadang yang diedit":"Tambah suku cadang"; }
                case "opname" -> { route=operation.equals("create")?"field:edit:opname:":"field:opname"; title=readOnly?"Periksa opname":operation.equals("edit")?"Pilih catatan opname yang diedit":"Catat opname"; }
                case "profile" -> { route=operation.equals("create")?"field:edit:profile:":"field:profile"; title=readOnly?"Periksa kondisi dan servis unit":operation.equals("edit")?"Pilih catatan kondisi dan servis unit yang diedit":"Catat kondisi dan servis unit"; }
                // Creating a plan becomes the planning.draft tool with a date range in place of a
                // single date.
                case "plan" -> {
                    route=operation.equals("create")?"planning:new:plan":"planning:list:plan"; title=readOnly?"Periksa rencana":operation.equals("edit")?"Pilih rencana yang diedit":"Siapkan draf rencana";
                    if (operation.equals("create")) {
                        // A plan covers a date range instead of a single date.
                        args.remove("date");
                        if (!date.isBlank()) {
                            NativeJson.put(args, "startDate", date);
                            // A single-day plan unless span wording appears: "buat rencana besok"
                            // sets startDate and endDate to today plus one, while "buat rencana
                            // mingguan besok" sets only startDate.
                            if (!has(normalized, "minggu|mingguan|bulan|bulanan|selama|sampai|hingga")) NativeJson.put(args, "endDate", date);
                        }
                        // date() returns empty for two different explicit dates, so a range such
                        // as "dari A sampai B" is read here directly.
                        if (has(normalized, "sampai|hingga")) {
                            Matcher matcher = Pattern.compile("\\b(20[0-9]{2}-[0-9]{2}-[0-9]{2})\\b").matcher(normalized);
                            List<String> range = new ArrayList<>();
                            while (matcher.find()) range.add(LocalDate.parse(matcher.group(1)).toString());
                            // Exactly two ISO dates form a range; an end before the start throws
                            // and an equal pair is accepted. Comparing the strings works because
                            // both are fixed-width year-month-day text.
                            if (range.size() == 2) {
                                if (range.get(1).compareTo(range.get(0)) < 0) throw new IllegalArgumentException("Tanggal selesai mendahului tanggal mulai.");
                                NativeJson.put(args, "startDate", range.get(0));
                                NativeJson.put(args, "endDate", range.get(1));
                            }
                        }
                        // Only the first work-type word found is stored.
                        Matcher workType = Pattern.compile("\\b(timbunan|galian|pemadatan|perkerasan|drainase|pembukaan jalan)\\b").matcher(normalized);
                        if (workType.find()) NativeJson.put(args, "workType", workType.group(1));
                        kind = "tool"; tool = "planning.draft";
                    }
                }
                case "assignment" -> { route=operation.equals("create")?"planning:new:assignment":"planning:list:assignment"; title=readOnly?"Periksa tugas unit":operation.equals("edit")?"Pilih penugasan yang diedit":"Siapkan tugas unit"; if (operation.equals("create")) { kind="tool"; tool="planning.assignment"; } }
                // Only a create becomes report.pdf; inspecting or editing reports stays on the
                // reports home route.
                case "report" -> { route="reports:home"; title=readOnly?"Periksa laporan":"Siapkan laporan PDF"; if (operation.equals("create")) { kind="tool"; tool="report.pdf"; } }
                case "materialStock" -> { route=operation.equals("create")?"field:edit:materialStock:":"field:materialStock"; title=readOnly?"Periksa persediaan material":operation.equals("edit")?"Pilih catatan persediaan material yang diedit":"Catat persediaan material"; }
                case "material" -> { route=operation.equals("create")?"field:edit:material:":"field:material"; title=readOnly?"Periksa penerimaan material":operation.equals("edit")?"Pilih catatan penerimaan material yang diedit":"Catat penerimaan material"; }
                case "do" -> { route=operation.equals("create")?"supply:transfer-edit:new":"supply:transfers"; title=readOnly?"Periksa DO":operation.equals("edit")?"Pilih DO yang diedit":"Siapkan DO"; }
                case "maintenance" -> { route=operation.equals("create")?"edit:maintenance":"list:maintenance"; title=readOnly?"Periksa perawatan":operation.equals("edit")?"Pilih perawatan yang diedit":"Catat perawatan"; }
                // A new attendance entry is a workflow; edits are resolved by the attendance block
                // further down.
                case "attendance" -> { route = "attendance:home"; title = readOnly ? "Periksa absensi"
                    : "Catat absensi"; if(operation.equals("create")) kind="workflow"; }
                case "job" -> { route=operation.equals("create")?"field:edit:job:":"field:job"; title=readOnly?"Periksa pekerjaan pendukung":operation.equals("edit")?"Pilih catatan pekerjaan pendukung yang diedit":"Catat pekerjaan pendukung"; }
                case "support" -> { route=operation.equals("create")?"field:edit:support:":"field:support"; title=readOnly?"Periksa hasil pekerjaan pendukung":operation.equals("edit")?"Pilih catatan hasil pekerjaan pendukung yang diedit":"Catat hasil pekerjaan pendukung"; }
                case "note" -> { route=operation.equals("create")?"edit:note":"list:note"; title=readOnly?"Periksa catatan harian":operation.equals("edit")?"Ubah catatan harian":"Catat kegiatan harian"; }
                case "progress" -> { route=operation.equals("create")?"planning:new:physical":"planning:list:physical"; title=readOnly?"Periksa progres":operation.equals("edit")?"Pilih progres yang diedit":"Catat progres"; }
                case "qc" -> { route=operation.equals("create")?"field:edit:qc:":"field:qc"; title=readOnly?"Periksa pemeriksaan mutu":operation.equals("edit")?"Pilih catatan pemeriksaan mutu yang diedit":"Catat pemeriksaan mutu"; }
                case "constraint" -> { route=operation.equals("create")?"field:edit:constraint:":"field:constraint"; title=readOnly?"Periksa kendala":operation.equals("edit")?"Pilih catatan kendala yang diedit":"Catat kendala"; }
                // Diagnostics and map are always read-only inspections, whatever operation was
                // recognised.
                case "diagnostics" -> { kind="inspect"; route="status"; title="Periksa masalah aplikasi"; }
                case "map" -> { kind="inspect"; route="maps"; title="Buka peta pekerjaan"; }
                default -> {}
            }
        }
        // These five topics use dedicated tools on create, with fresh args; qc and opname carry
        // the date as reportDate and the others as date.
        if ((operation.equals("create")) && kind.equals("form") && Set.of("progress","retase","qc","opname","do").contains(topic)) {
            tool = switch (topic) {
                case "progress" -> "planning.progress"; case "retase" -> "planning.retase"; case "qc" -> "field.qc";
                case "opname" -> "field.opname"; default -> "supply.do";
            }; args = new JSONObject();
            if (!date.isBlank()) NativeJson.put(args, topic.equals("qc") || topic.equals("opname") ? "reportDate" : "date", date);
            kind="tool";
        }
        // Record topics map to the generic record tools; stock and spare share the "stock" record
        // type, and only operation, fuel and maintenance bodies get a date. A fuel receipt is a
        // workflow here and skips this block.
        if (kind.equals("form") && Set.of("unit","operation","stock","spare","maintenance","fuel").contains(topic)) {
            tool = operation.equals("edit") ? "record.edit" : "record.create";
            JSONObject body = new JSONObject(); String type = topic.equals("spare") || topic.equals("stock") ? "stock" : topic;
            if (!date.isBlank() && Set.of("operation","fuel","maintenance").contains(type)) NativeJson.put(body, "date", date);
            if (topic.equals("spare")) NativeJson.put(body, "category", "Sparepart");
            args = pairsToJson("kind", type, "body", body); kind="tool";
        }
        // Field topics use field.<topic> on create and field.edit on edit, which also names the
        // kind. The date key depends on the topic: startDate for job, date for profile, reportDate
        // for the rest, and none for materialStock.
        if ((operation.equals("create") || operation.equals("edit")) &&
            Set.of("qc","opname","constraint","job","support","materialStock","material","profile").contains(topic)) {
            tool = operation.equals("edit") ? "field.edit" : "field." + topic; args = new JSONObject();
            if (operation.equals("edit")) NativeJson.put(args, "kind", topic);
            if (!date.isBlank()) {
                String field = topic.equals("job")?"startDate":topic.equals("profile")?"date":"reportDate";
                if (!topic.equals("materialStock")) NativeJson.put(args, field, date);
            }
            kind="tool";
        }
        // Material movement direction follows the wording.
        if (operation.equals("create") && topic.equals("material")) {
            // Opening-balance wording takes precedence over outgoing, which takes precedence over
            // incoming; "catat material keluar" gives movement "use".
            if (has(normalized, "stok awal|saldo awal")) NativeJson.put(args, "movement", "opening");
            else if (has(normalized, "pemakaian|keluar")) NativeJson.put(args, "movement", "use");
            else if (has(normalized, "masuk|penerimaan|terima")) NativeJson.put(args, "movement", "receipt");
        }
        // Planning edits share one tool; the progress topic is sent as kind "physical", matching
        // its planning:list:physical route.
        if (operation.equals("edit") && Set.of("plan","progress","retase","assignment").contains(topic)) {
            args = pairsToJson("kind", topic.equals("progress") ? "physical" : topic);
            tool = "planning.edit"; kind = "tool";
        }
        // "tetapkan" is also a create verb, so a finalising plan first becomes planning.draft and
        // is replaced here with empty args.
        if (operation.equals("create") && topic.equals("plan") && has(normalized, "tetapkan|finalkan|sahkan")) {
            args = new JSONObject(); tool = "planning.finalize"; kind = "tool";
        }
        if ((operation.equals("create") || operation.equals("edit")) && topic.equals("note")) {
            tool = operation.equals("edit") ? "record.edit" : "record.create";
            args = pairsToJson("kind", "note", "body", new JSONObject());
            if (!date.isBlank()) NativeJson.put(args.optJSONObject("body"), "date", date);
            kind = "tool";
        }
        // Opening, incoming and outgoing stock movements go to the movement record.
        if (operation.equals("create") && Set.of("stock", "spare", "fuel").contains(topic)
            && has(normalized, "barang masuk|barang keluar|stok awal|saldo awal|penerimaan barang|pengeluaran barang|pergerakan stok")) {
            JSONObject body = new JSONObject();
            if (!date.isBlank()) NativeJson.put(body, "date", date);
            NativeJson.put(body, "movementKind", has(normalized, "stok awal|saldo awal")
                ? "opening" : has(normalized, "keluar|pengeluaran") ? "issue" : "receipt");
            args = pairsToJson("kind", "movement", "body", body);
            tool = "record.create"; kind = "tool"; route = "edit:movement";
        }
        // Requests usually have topic stock, so this replaces the record tool set earlier; an edit
        // clears the tool and falls back to a form on the requests route.
        if ((operation.equals("create") || operation.equals("edit")) &&
            has(normalized, "permintaan barang|permintaan sparepart|permintaan suku cadang")) {
            if (operation.equals("create")) {
                // Ready or dispatch wording selects supply.request_ready, which gets no date.
                tool = has(normalized, "siap|dikirim|siapkan") ? "supply.request_ready" : "supply.request";
                args = new JSONObject();
                if (tool.equals("supply.request") && !date.isBlank()) NativeJson.put(args, "date", date);
                route = "supply:requests"; kind = "tool";
            } else {
                tool = ""; kind = "form"; route = "supply:requests";
            }
        }
        // Stocktake and reconcile come after the request block and override it when their wording
        // is also present.
        if (operation.equals("create") && has(normalized, "stok opname|stock opname|hitung fisik")) {
            args = new JSONObject(); if (!date.isBlank()) NativeJson.put(args, "date", date);
            tool = "supply.stocktake"; route = "supply:counts"; kind = "tool";
        }
        if (operation.equals("create") && has(normalized, "selisih stok|rekonsiliasi stok")) {
            args = new JSONObject(); if (!date.isBlank()) NativeJson.put(args, "date", date);
            tool = "supply.reconcile"; route = "supply:reviews"; kind = "tool";
        }
        // Outgoing fuel goes to the fuel-issue tool; "barang keluar" wording has already been
        // handled by the movement block above, which this replaces.
        if (operation.equals("create") && topic.equals("fuel")
            && has(normalized, "alokasikan|keluar|pengeluaran|dari pengisian")) {
            args = new JSONObject(); if (!date.isBlank()) NativeJson.put(args, "date", date);
            tool = "inventory.fuel_issue"; route = "pick-fuel:issue"; kind = "tool";
        }
        // Receiving wording wins over delivery events; a create or an edit can become a receipt,
        // but delivery events only come from a create.
        if ((operation.equals("create") || operation.equals("edit"))
            && topic.equals("do") && has(normalized, "terima|penerimaan|diterima")) {
            args = new JSONObject(); if (!date.isBlank()) NativeJson.put(args, "date", date);
            tool = "supply.receive"; route = "supply:transfers"; kind = "tool";
        } else if (operation.equals("create") && topic.equals("do")
            && has(normalized, "serah|serahkan|penyerahan|disiapkan|perjalanan|tiba|sampai tujuan")) {
            args = new JSONObject(); if (!date.isBlank()) NativeJson.put(args, "date", date);
            // Status precedence is handed_over, then arrived, then in_transit; "prepared" is
            // reached only through "disiapkan", the one trigger word not covered by the other
            // three.
            NativeJson.put(args, "status", has(normalized, "serah|serahkan|penyerahan") ? "handed_over"
                : has(normalized, "tiba|sampai tujuan") ? "arrived"
                : has(normalized, "perjalanan") ? "in_transit" : "prepared");
            tool = "supply.event"; route = "supply:transfers"; kind = "tool";
        }

        if ((operation.equals("create") || operation.equals("edit")) && topic.equals("attendance")) {
            // Shift wording is checked first, then approval, then edit corrections split by time
            // wording; a plain create yields no tool and the step stays a workflow.
            String attendanceTool = has(normalized, "shift|jadwal kerja karyawan")
                ? (operation.equals("edit") ? "attendance.shift_edit" : "attendance.shift")
                : has(normalized, "setujui|approve|tolak|persetujuan") ? "attendance.decision"
                : operation.equals("edit")
                    ? (has(normalized, "waktu|jam masuk|jam pulang")
                        ? "attendance.correct_time" : "attendance.correct_notes")
                    : "";
            if (!attendanceTool.isBlank()) {
                args = new JSONObject(); if (attendanceTool.equals("attendance.shift") && !date.isBlank())
                    NativeJson.put(args, "workDate", date);
                // "persetujuan" alone selects the decision tool without setting a decision;
                // "tolak" gives rejected and other approval words give approved.
                if (attendanceTool.equals("attendance.decision")) {
                    if (has(normalized, "setujui|approve|tolak"))
                        NativeJson.put(args, "decision", has(normalized, "tolak") ? "rejected" : "approved");
                }
                route = attendanceTool.startsWith("attendance.shift") ? "attendance:shift"
                    : attendanceTool.equals("attendance.decision") ? "attendance:review" : "attendance:home";
                tool = attendanceTool; kind = "tool";
            }
        }
        // today is non-null here because parse checks it before any step is built.
        if (kind.equals("workflow") && topic.equals("fuel") && !date.isBlank() && !date.equals(today.toString())) {
            // A fuel receipt dated other than today is recorded as a stock movement.
            args = pairsToJson("kind", "movement", "body", pairsToJson("movementKind", "receipt", "date", date));
            route = "edit:movement"; tool = "record.create"; kind = "tool"; title = "Catat penerimaan BBM";
        }
        // A new attendance entry records the current time; other dates need a correction.
        if (kind.equals("workflow") && topic.equals("attendance") && !date.isBlank() && !date.equals(today.toString())) {
            // The question replaces all args, and the tool is cleared so the step asks instead of
            // acting.
            kind = "clarify"; title = "Periksa tanggal absensi";
            args = pairsToJson("question", "Absen baru mencatat waktu sekarang. Untuk waktu lain, pilih koreksi catatan yang sudah ada.");
            tool = "";
        }
        // Dedicated tools get fixed titles.
        if (Set.of("attendance.shift", "attendance.decision", "attendance.shift_edit", "planning.finalize", "supply.request_ready")
            .contains(tool)) title = switch (tool) {
            case "attendance.shift" -> "Buat jadwal shift";
            case "attendance.decision" -> "Periksa persetujuan absensi";
            case "attendance.shift_edit" -> "Ubah jadwal shift";
            case "planning.finalize" -> "Tetapkan rencana pekerjaan";
            case "supply.request_ready" -> "Siapkan permintaan barang";
            default -> title;
        };
        // Correction tools get titles that follow the kind of correction.
        if (Set.of("attendance.correct_notes","attendance.correct_time").contains(tool)) title =
            tool.equals("attendance.correct_time") ? "Koreksi waktu absensi" : "Koreksi catatan absensi";
        // Receipt titles differ for an edit, which corrects an existing receipt.
        if (tool.equals("supply.receive")) title = operation.equals("edit") ? "Koreksi penerimaan barang"
            : "Terima barang dari DO";
        if (Set.of("supply.stocktake","supply.reconcile","supply.request","supply.event","inventory.fuel_issue").contains(tool))
            title = switch (tool) {
                case "supply.stocktake" -> "Catat hitung fisik gudang";
                case "supply.reconcile" -> "Periksa selisih stok";
                case "supply.request" -> "Buat permintaan barang";
                case "supply.event" -> "Catat perjalanan dan serah terima DO";
                case "inventory.fuel_issue" -> "Catat pengeluaran BBM ke unit";
                default -> title;
            };
        // Record writes get a title naming the movement or fuel entry.
        if ((tool.equals("record.create") || tool.equals("record.edit")) && args.optString("kind").equals("movement")) {
            title = operation.equals("edit") ? "Koreksi pergerakan barang"
                : switch (args.optJSONObject("body").optString("movementKind")) {
                    case "opening" -> "Catat stok awal";
                    case "issue" -> "Catat barang keluar";
                    default -> "Catat barang masuk";
                };
        }
        if ((tool.equals("record.create") || tool.equals("record.edit"))
            && args.optString("kind").equals("fuel")) {
            title = operation.equals("edit") ? "Koreksi catatan BBM unit"
                : "Catat pengisian BBM ke unit";
        }

        // The local and office routers can replace the step with their own tool.
        JSONObject planningDefaults = new JSONObject();
        // The routers receive only the date as defaults; other args chosen above are not passed
        // on.
        if (!date.isBlank()) NativeJson.put(planningDefaults, "date", date);
        // The office router is always called, but its result is used only when the local router
        // returns null.
        JSONObject supplemental = NativeAssistantLocalPlan.route(normalized, planningDefaults, today);
        JSONObject officeRoute = NativeAssistantOfficePlan.route(normalized, planningDefaults, today);
        if (supplemental == null) supplemental = officeRoute;
        if (supplemental != null && supplemental.optString("tool").equals("report.brief") && !tool.isBlank()
            && !topic.equals("report") && !explicitBrief(normalized)) {
            // A briefing route does not replace another tool unless the wording explicitly asks for a briefing.
            supplemental = null;
        }
        // A router result replaces tool, title, route, topic and args entirely. A clause with no
        // operation then becomes edit for deletion wording and create otherwise, so it can make
        // the plan actionable.
        if (supplemental != null) {
            tool = supplemental.optString("tool"); title = supplemental.optString("title");
            route = supplemental.optString("route"); topic = supplemental.optString("topic");
            args = supplemental.optJSONObject("args"); kind = "tool";
            if (operation.isBlank()) operation = has(normalized, "hapus|buang|reset|kosongkan|batalkan|batalin") ? "edit" : "create";
        } else if (has(normalized, "hapus|buang|reset|kosongkan|batalkan|batalin|cancel|urungkan")) {
            kind = "clarify"; title = "Perjelas tindakan";
            args = pairsToJson("question", "Sebutkan catatan yang dimaksud. Penghapusan hanya dilakukan setelah sumber dan dampaknya diperiksa.");
            tool = ""; route = ""; topic = "unknown";
        }
        String safeTopic = topic.isBlank() ? "unknown" : topic;
        // Every step starts pending with a JSON null result; its date is the extracted date or an
        // empty string.
        JSONObject step = pairsToJson("id",stepId(planId,index),"operationId",operationId(planId,index),
            "kind",kind,"topic",safeTopic,"operation",operation,"route",route,"title",title,
            "instruction",instruction,"date",date,"args",args,
            "state","pending","result",JSONObject.NULL);
        // Clarify and plain form or inspect steps carry no tool key at all.
        if (!tool.isBlank()) NativeJson.put(step, "tool", tool);
        return step;
    }

    /**
     * A name-based UUID from the plan id and index, so the same plan and position always give the
     * same step id; the different prefix keeps it apart from the operation id.
     */
    static String stepId(String planId, int index) {
        return UUID.nameUUIDFromBytes((planId + "/step/" + index).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Derived the same way as stepId but with its own prefix, so a step and its operation share
     * the index yet have different ids.
     */
    static String operationId(String planId, int index) {
        return UUID.nameUUIDFromBytes((planId + "/operation/" + index).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * An explicit ISO date with a 20xx year wins over relative words. One that matches the pattern
     * but is not a real date, such as month 13, throws. today must be non-null when a relative
     * word is present.
     */
    static String date(String raw, LocalDate today) {
        String value = NativeAssistantLanguage.command(raw);
        Matcher matcher = Pattern.compile("\\b(20[0-9]{2}-[0-9]{2}-[0-9]{2})\\b").matcher(value);
        String explicit = "";
        int explicitCount = 0;
        while (matcher.find()) {
            try {
                LocalDate parsed = LocalDate.parse(matcher.group(1));
                // Counts changes between consecutive dates, so repeating one date counts once,
                // while two different dates count two and return empty.
                if (!explicit.equals(parsed.toString())) explicitCount++;
                explicit = parsed.toString();
            } catch (Exception error) {
                throw new IllegalArgumentException("Tanggal tugas belum sah. Gunakan tanggal yang benar.");
            }
        }
        // Several different explicit dates are too ambiguous to pick one.
        if (explicitCount > 1) return "";
        if (!explicit.isBlank()) return explicit;
        // Two or more different relative words, such as "besok" and "kemarin", are contradictory
        // and give no date.
        int relativeCount = (has(value,"lusa")?1:0)+(has(value,"besok")?1:0)+(has(value,"kemarin")?1:0)+(has(value,"hari ini")?1:0);
        if (relativeCount > 1) return "";
        // lusa is today plus two days, besok plus one, kemarin minus one, and "hari ini" is today.
        if (has(value, "lusa")) return today.plusDays(2).toString();
        if (has(value, "besok")) return today.plusDays(1).toString();
        if (has(value, "kemarin")) return today.minusDays(1).toString();
        if (has(value, "hari ini")) return today.toString();
        // Empty means no date, and callers then leave all date keys out.
        return "";
    }
}
