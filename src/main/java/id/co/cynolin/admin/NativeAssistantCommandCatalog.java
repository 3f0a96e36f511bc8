/*
 * Builds a fixed catalog of assistant operations as JSON rows and answers which rows a given host
 * and job desk may use. definitions() lists every operation as an Entry through add() and gui().
 * Registry.build() rejects duplicate ids and converts each entry once with json(), which resolves
 * the model tool, probes adapters and settles the published mode, the runtime mode and the
 * execution flags. all() then tags each cached row with the business-objective fields, and
 * entries() adds availability through allowed(). forJob() filters by desk, and summary() combines
 * mode counts, menuRoutes() and objectiveSummary(). Nothing is computed until the first call that
 * touches Registry.ROWS.
 */
package id.co.cynolin.admin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Katalog operasi asisten beserta mode, alat dan ketersediaannya per jobdesk. */
final class NativeAssistantCommandCatalog {
    /**
     * Reported as verifiedBaseline on every row and as verifiedVersion in the summary.
     */
    static final String VERIFIED_VERSION = "0.15.1";
    /**
     * The four mode values used by definitions(). json() publishes one of them as mode and
     * runtimeMode, and the count objects in summary() and objectiveSummary() start with one key
     * for each.
     */
    static final Set<String> MODES = Set.of("automated", "guided", "manual", "required-approval");

    /**
     * Maps catalog ids to model tool names. The keys are the requested menu actions counted in the
     * summary. They are exempt from the generic record filter, may get tailored reason text, and
     * are reported as targetedIn83. Map.ofEntries rejects duplicate keys at class initialization.
     */
    private static final Map<String, String> ACTIONS83 = Map.<String,String>ofEntries(
            Map.entry("planning.delete", "planning.delete"),
            Map.entry("map.route.delete", "map.route.delete"),
            Map.entry("record.unit.delete", "inventory.unit_delete"),
            Map.entry("record.stock.delete", "inventory.stock_delete"),
            Map.entry("record.fuel.delete", "inventory.fuel_delete"),
            Map.entry("project.clear", "project.clear"),
            Map.entry("sites.add", "sites.add"),
            Map.entry("sites.delete", "sites.delete"),
            Map.entry("supply.do.edit", "supply.do_edit"),
            Map.entry("supply.request.edit", "supply.request_edit"),
            Map.entry("supply.request.do", "supply.from_request"),
            Map.entry("supply.do.cancel", "supply.do_cancel"),
            Map.entry("supply.reconcile.cancel", "supply.reconcile_cancel"),
            Map.entry("attendance.roster", "attendance.roster"),
            Map.entry("attendance.sync", "attendance.sync"),
            Map.entry("attendance.recap", "attendance.recap"),
            Map.entry("office.connect", "office.connect"),
            Map.entry("office.send", "office.send"),
            Map.entry("office.receipt", "office.receipt"),
            Map.entry("office.resume.preview", "office.resume_preview"),
            Map.entry("office.resume.apply", "office.resume_apply"),
            Map.entry("office.conflict.submit", "office.conflict_submit"),
            Map.entry("office.conflict.align", "office.conflict_align"),
            Map.entry("sources.references", "sources.references"),
            Map.entry("sources.operational", "sources.operational"),
            Map.entry("sources.resourceBook", "sources.resource_book"),
            Map.entry("report.brief", "report.brief"),
            Map.entry("context.choose", "context.choose"),
            Map.entry("record.history", "record.history"),
            Map.entry("record.working.discard", "record.working.discard"),
            Map.entry("app.update.check", "app.update.check"),
            Map.entry("record.constraint.create", "record.create"),
            Map.entry("record.constraint.edit", "record.edit"),
            Map.entry("record.movement.edit", "record.edit"));

    /**
     * Tools outside this set, other than observe and workflow tools, can be reported as executable
     * but never as verified automation.
     */
    private static final Set<String> VERIFIED_TOOLS = Set.of(
            "planning.draft", "planning.assignment", "report.pdf",
            "record.create", "record.edit", "planning.progress",
            "planning.retase", "field.qc", "field.opname", "supply.do");

    /**
     * A topic gets an observe row only when it is listed here. registeredTool() checks this set
     * again, together with NativeAssistantAgentPlan.TOPICS, before it treats an observe tool as
     * registered.
     */
    private static final Set<String> VERIFIED_READS = Set.of(
            "unit", "operation", "retase", "qc", "opname", "constraint", "job",
            "support", "fuel", "stock", "spare", "plan", "progress",
            "assignment", "report", "do", "maintenance", "attendance",
            "diagnostics", "map");
    /**
     * Module ids whose record create and edit rows start in automated mode.
     */
    private static final Set<String> RECORD_CHAT = Set.of(
            "unit", "stock", "operation", "fuel", "maintenance");

    /**
     * The class holds only static members and is never instantiated.
     */
    private NativeAssistantCommandCatalog() {}

    /**
     * Builds every row and every count object in this class. Each call here passes alternating
     * keys and values.
     */
    private static JSONObject object(Object... values) {
        return NativeSupply.obj(values);
    }

    /**
     * Writes one key on an existing object. all(), entries(), forJob() and objectiveSummary() use
     * it to annotate rows and payloads in place.
     */
    private static void put(JSONObject target, String key, Object value) {
        NativeJson.put(target, key, value);
    }

    /**
     * One catalog operation before conversion. mode is the intended mode, which json() may
     * downgrade to guided.
     */
    private record Entry(String id, String title, String domain, String route, String tool, String mode,
            String writer, String note, String evidence, boolean writes, String siteRequirement) {
    }

    /**
     * Every row passes through here, so the order of calls in definitions() is the order of rows
     * in all(), entries(), forJob() and summary().
     */
    private static void add(List<Entry> out, String id, String title, String domain, String route,
            String tool, String mode, String writer, String note, String evidence, boolean writes) {
        // siteRequirement is always stored empty here.
        out.add(new Entry(id, title, domain, route, tool, mode, writer, note, evidence, writes, ""));
    }

    /**
     * gui rows take their tool from runtimeTool and always carry "native-screen" evidence, so
     * operatorVerified is false for them.
     */
    private static void gui(List<Entry> out, String id, String title, String domain, String route,
            String mode, String writer, String note, boolean writes) {
        // json() overrides the tool again with ACTIONS83. For gui rows this gives the same tool,
        // because runtimeTool() already returned the mapped value. For example, supply.do.edit
        // resolves to supply.do_edit at both steps.
        add(out, id, title, domain, route, runtimeTool(id), mode, writer, note, "native-screen", writes);
    }

    /**
     * Resolution runs in three tiers: the ACTIONS83 map, then the field edit prefix rule, then the
     * switch. For example, supply.handover is not mapped and does not start with "field.", so the
     * switch gives supply.event. media.capture matches no tier and gives "".
     */
    private static String runtimeTool(String id) {
        String action = ACTIONS83.get(id);
        // ACTIONS83 is consulted before the prefix rule and the switch, so a mapped id always gets
        // its mapped tool.
        if (action != null) return action;
        // Every field edit id shares one tool, e.g. field.qc.edit becomes field.edit.
        if (id.startsWith("field.") && id.endsWith(".edit")) return "field.edit";
        // Several ids share one tool here. Both supply.handover and supply.event resolve to
        // supply.event, and supply.receive and supply.receipt.edit both resolve to supply.receive,
        // so their rows report the same adapter state.
        return switch (id) {
            case "planning.finalize" -> "planning.finalize";
            case "planning.physical.edit", "planning.retase.edit", "planning.assignment.edit",
                 "planning.edit" -> "planning.edit";
            case "supply.request.create" -> "supply.request";
            case "supply.request.ready" -> "supply.request_ready";
            case "supply.handover", "supply.event" -> "supply.event";
            case "supply.receive", "supply.receipt.edit" -> "supply.receive";
            case "supply.stocktake" -> "supply.stocktake";
            case "supply.reconcile" -> "supply.reconcile";
            case "attendance.shift.create" -> "attendance.shift";
            case "attendance.shift.edit" -> "attendance.shift_edit";
            case "attendance.correct" -> "attendance.correct_notes";
            case "attendance.review" -> "attendance.decision";
            // An empty tool marks an entry with no assistant tool. json() reads it as no adapter.
            default -> "";
        };
    }

    /**
     * Turns a NativeField kind into the phrase used in field row titles. An unknown kind is
     * returned unchanged, so a new kind named "x" would be titled "Catat x" and "Ubah x".
     */
    private static String fieldTitle(String kind) {
        return switch (kind) {
            case "constraint" -> "kendala lapangan";
            case "profile" -> "penempatan dan kondisi unit";
            case "qc" -> "pemeriksaan mutu";
            case "opname" -> "opname pekerjaan";
            case "job" -> "rencana pekerjaan pendukung";
            case "support" -> "hasil pekerjaan pendukung";
            case "materialStock" -> "persediaan material";
            case "material" -> "penerimaan atau pemakaian material";
            default -> kind;
        };
    }

    /**
     * The returned route is stored on the observe row. json() uses it to find the job desks that
     * show the row, and allowed() uses it for the work-route check, so changing a route also
     * changes visibility.
     */
    private static String readRoute(String topic) {
        // Unknown topics fall back to "status". stock and spare share the list:stock route.
        return switch (topic) {
            case "unit" -> "list:unit";
            case "stock", "spare" -> "list:stock";
            case "operation" -> "list:operation";
            case "fuel" -> "list:fuel";
            case "maintenance" -> "list:maintenance";
            case "plan" -> "planning:list:plan";
            case "progress" -> "planning:list:physical";
            case "retase" -> "planning:list:retase";
            case "assignment" -> "planning:list:assignment";
            case "do" -> "supply:transfers";
            case "qc" -> "field:qc";
            case "opname" -> "field:opname";
            case "job" -> "field:job";
            case "constraint" -> "field:constraint";
            case "support" -> "field:support";
            case "attendance" -> "attendance:home";
            case "map" -> "maps";
            case "report" -> "reports:home";
            default -> "status";
        };
    }
    /**
     * stock and spare share one route but get different titles. "diagnostics" and any other
     * unlisted topic fall to the default title.
     */
    private static String readTitle(String topic) {
        return switch (topic) {
            case "unit" -> "Periksa unit terdaftar";
            case "stock" -> "Periksa barang";
            case "spare" -> "Periksa suku cadang";
            case "operation" -> "Periksa timesheet unit";
            case "fuel" -> "Periksa saldo BBM";
            case "maintenance" -> "Periksa perawatan";
            case "plan" -> "Periksa versi rencana";
            case "progress" -> "Periksa progres";
            case "retase" -> "Periksa ritase";
            case "assignment" -> "Periksa tugas unit";
            case "do" -> "Periksa DO";
            case "qc" -> "Periksa catatan QC";
            case "opname" -> "Periksa opname";
            case "job" -> "Periksa pekerjaan pendukung";
            case "constraint" -> "Periksa kendala";
            case "support" -> "Periksa hasil pekerjaan pendukung";
            case "attendance" -> "Periksa absensi lokal";
            case "map" -> "Periksa peta tersimpan";
            case "report" -> "Periksa sumber laporan";
            default -> "Periksa masalah perangkat";
        };
    }

    /**
     * Infrastructure modules come first. A module id offered by both groups keeps its first entry,
     * so its record ids are emitted once.
     */
    private static List<NativeModules.Module> modules() {
        // A LinkedHashMap keeps first-seen order, so the record rows follow module order:
        // infrastructure modules first, then logistics modules not already seen.
        LinkedHashMap<String, NativeModules.Module> unique = new LinkedHashMap<>();
        for (String group : List.of("infrastructure", "logistics"))
            for (NativeModules.Module m : NativeModules.available(group))
                unique.putIfAbsent(m.id(), m);
        // Returns a fresh list built from the map values, in insertion order.
        return new ArrayList<>(unique.values());
    }

    /**
     * Builds rows in a fixed order: observe reads, generic record rows, planning, field, supply,
     * attendance and fuel, reports, map, media, account and context, backup, office, sources, then
     * management and application. This order is the order of every published row list.
     */
    private static List<Entry> definitions() {
        ArrayList<Entry> out = new ArrayList<>();
        // Topics are sorted, so the observe rows keep one order whatever order TOPICS iterates in.
        for (String topic : NativeAssistantAgentPlan.TOPICS.stream().sorted().collect(Collectors.toList())) {
            // Topics outside VERIFIED_READS get no observe row. "diagnostics" has no case in
            // readRoute or readTitle, so it falls back to the "status" route and the default
            // title.
            if (!VERIFIED_READS.contains(topic)) continue;
            // Id, domain and tool all come from the topic, and the row never writes. For example,
            // topic "fuel" gives id observe.fuel, title "Periksa saldo BBM", route list:fuel and
            // tool observe.fuel.
            add(out, "observe." + topic, readTitle(topic), topic, readRoute(topic), "observe." + topic,
                    "automated", "NativeAssistantAgentObservations.inspect",
                    "Membaca sumber lokal yang tersedia; tidak mengklaim pemeriksaan server langsung.",
                    "observations-regression-37", false);
        }

        // For a module with id "stock" this yields record.stock.create with route edit:stock and
        // tool record.create, plus record.stock.edit with tool record.edit. Both start automated
        // because stock is in RECORD_CHAT.
        for (NativeModules.Module module : modules()) {
            // Each module yields a create row and an edit row. RECORD_CHAT modules start
            // automated; others start guided with native-form-only evidence. In json() these
            // generic rows are never executable unless their id is in ACTIONS83 or in the note,
            // movement and constraint list.
            for (String action : List.of("create", "edit")) add(out, "record." + module.id() + "." + action,
                    (action.equals("create") ? "Tambah " : "Ubah ") + module.title(), "record",
                    "edit:" + module.id(), "record." + action,
                    RECORD_CHAT.contains(module.id()) ? "automated" : "guided",
                    "NativeStore.save/correct + NativeWork/NativeStock",
                    "Jenis " + module.id() + ". " + (RECORD_CHAT.contains(module.id())
                    ? "Isian nyata ditinjau sebelum simpan; izin dan versi diperiksa ulang."
                            : "Writer ada, tetapi percakapan 0.15.1 belum menyediakan tujuan jenis ini secara lengkap. Gunakan formulir aslinya."),
                    RECORD_CHAT.contains(module.id()) ? "record-domain-regression-29" : "native-form-only", true);
        }

        // planning.draft is built with add() and names its tool directly. That tool is in
        // VERIFIED_TOOLS, so the row stays automated whenever registeredTool() accepts it.
        add(out, "planning.draft", "Simpan draf rencana", "planning", "planning:new:plan",
                "planning.draft", "automated", "NativePlanning.save(draft)",
                "Jalur manual dan konfirmasi pemeriksaan wajib. Draf belum menjadi acuan pekerjaan.",
                "native-tools-regression-33", true);
        // planning.finalize starts guided, and its tool is outside VERIFIED_TOOLS. If an adapter
        // registers it, json() marks it executable and sets runtimeMode to automated, while mode
        // stays guided.
        gui(out, "planning.finalize", "Tetapkan rencana menjadi acuan", "planning",
                "planning:new:plan", "guided", "NativePlanning.save(plan)",
                "Selesaikan pilihan peta, jalur dan titik quarry yang nyata pada formulir.", true);
        // Revisions go through the shared planning.edit tool, which the planning, physical, retase
        // and assignment edit ids also resolve to.
        gui(out, "planning.edit", "Revisi rencana tersimpan", "planning", "planning:list:plan",
                "guided", "NativePlanning.save(plan)",
                "Buka versi sumber dan jelaskan alasan perubahan; versi lama dipertahankan.", true);
        // A required-approval row keeps that mode in json() and always sets
        // requiresAuthorizedConfirmation. assistantCanCommit is always false for it, even when
        // implemented.
        gui(out, "planning.delete", "Hapus rencana dari daftar", "planning",
                "planning:list:plan", "required-approval",
                "NativePlanDeletion.removeFromList",
                "Memerlukan konfirmasi pengguna; acuan historis tetap dibedakan.", true);
        // Three planning tools share one builder. Only planning.assignment carries
        // native-tools-regression-33 evidence; the other two carry physical-operator-five-jobs.
        for (String tool : List.of("planning.progress", "planning.retase", "planning.assignment")) add(out, tool,
                switch (tool) {
                    case "planning.retase" -> "Catat ritase";
                    case "planning.assignment" -> "Simpan tugas harian unit";
                    default -> "Catat progres fisik";
                }, "planning", switch (tool) {
                    case "planning.retase" -> "planning:new:retase";
                    case "planning.assignment" -> "planning:daily";
                    default -> "planning:new:physical";
                }, tool, "automated", "NativePlanning.save",
                tool.equals("planning.retase") ? "Rit tidak otomatis menjadi volume atau progres."
                        : "Memakai rencana, versi dan sumber aktual, lalu tinjauan sebelum simpan.",
                tool.equals("planning.assignment") ? "native-tools-regression-33" : "physical-operator-five-jobs", true);
        // The edit ids planning.physical.edit, planning.retase.edit and planning.assignment.edit
        // all resolve to planning.edit through the switch in runtimeTool(). Their titles use the
        // raw kind, for example "Ubah physical", with route planning:list:physical.
        for (String kind : List.of("physical", "retase", "assignment")) gui(out, "planning." + kind + ".edit",
                "Ubah " + kind, "planning", "planning:list:" + kind, "guided",
                "NativePlanning.save/correct",
                "Percakapan pembuatan tersedia; koreksi jenis ini menggunakan formulir native.", true);

        // qc and opname start automated, and other kinds start guided with native-form-only
        // evidence. Every kind also gets an edit row that maps to field.edit.
        for (String kind : NativeField.KINDS) {
            // For kind "constraint" this gives id field.constraint, title "Catat kendala
            // lapangan", route "field:edit:constraint:" and tool field.constraint, starting
            // guided. Only field.qc and field.opname are in VERIFIED_TOOLS, so only those two can
            // keep automated.
            add(out, "field." + kind, "Catat " + fieldTitle(kind), "field", "field:edit:" + kind + ":",
                    "field." + kind, Set.of("qc", "opname").contains(kind) ? "automated"
                            : "guided", "NativeField.validate/save",
                    Set.of("qc", "opname").contains(kind) ? "QC belum menjadi kelulusan mutu; opname tersimpan belum menjadi persetujuan server."
                            : "Formulir native tersedia. Jalur percakapan baru tidak dihitung selesai sebelum lulus verifikasi.",
                    Set.of("qc", "opname").contains(kind) ? "physical-operator-five-jobs" : "native-form-only", true);
            // The edit id ends in ".edit" after a "field." prefix, so runtimeTool() returns
            // field.edit for every kind. The route "field:" plus kind differs from the creation
            // route.
            gui(out, "field." + kind + ".edit", "Ubah " + fieldTitle(kind), "field", "field:" + kind,
                    "guided", "NativeField.save",
                    "Pilih catatan dan alasan perubahan pada formulir aslinya.", true);
        }

        // supply.do is a verified tool, so this row can keep automated. allowed() offers it only
        // at the office warehouse site and to the warehouse, pic, admin and leadership desks.
        add(out, "supply.do", "Buat draf DO", "supply", "supply:transfers", "supply.do",
                "automated", "NativeSupply.saveTransfer",
                "Draf dapat memuat satu sampai lima barang pilihan nyata. Penyerahan dan penerimaan memakai tindakan terpisah.",
                "physical-operator-five-jobs", true);
        // The id is in ACTIONS83, so the tool becomes supply.do_edit and json() replaces the note
        // with the supply.do.edit reason text.
        gui(out, "supply.do.edit", "Ubah draf DO", "supply", "supply:transfers",
                "guided", "NativeSupply.saveTransfer",
                "Periksa daftar barang dan dokumen pada formulir DO.", true);
        // The three request rows are the reverse of the transfer rows in allowed(). They are
        // hidden at the office warehouse site, and procurement joins the desks that may use them.
        gui(out, "supply.request.create", "Buat permintaan barang", "supply", "supply:requests",
                "guided", "NativeSupply.saveRequest",
                "Gunakan kebutuhan dan jumlah barang yang benar-benar diminta.", true);
        gui(out, "supply.request.edit", "Ubah permintaan barang", "supply", "supply:requests",
                "guided", "NativeSupply.saveRequest",
                "Koreksi mengikuti sumber serta versi permintaan.", true);
        gui(out, "supply.request.ready", "Nyatakan permintaan siap dikirim", "supply",
                "supply:requests", "guided",
                "NativeSupply.saveRequest(ready)",
                "Status lokal siap kirim belum merupakan pengiriman server.", true);
        // This id maps to supply.from_request through ACTIONS83. allowed() treats it as a transfer
        // operation, offered only at the office warehouse site.
        gui(out, "supply.request.do", "Siapkan DO dari permintaan", "supply",
                "supply:transfers", "guided",
                "NativeSupply.createTransferFromRequest",
                "Pilih permintaan asli dan cocokkan barang gudang.", true);
        // Handover and the following event row share the supply.event tool. Handover is
        // required-approval, so it is never promoted to automated, even if the adapter is
        // registered.
        gui(out, "supply.handover", "Catat penyerahan barang", "supply",
                "supply:transfers", "required-approval",
                "NativeSupply.event",
                "Penyerahan barang nyata harus diperiksa dan dikonfirmasi; draf bukan bukti penyerahan.", true);
        gui(out, "supply.event", "Perbarui perjalanan pengiriman", "supply",
                "supply:transfers", "guided",
                "NativeSupply.event", "Perjalanan dicatat dari laporan aktual pembawa barang.", true);
        // Receive and receipt correction share supply.receive. allowed() adds the delivery desk to
        // the desks that may use them, and neither is restricted by site.
        gui(out, "supply.receive", "Periksa dan terima barang", "supply",
                "supply:transfers", "required-approval",
                "NativeSupply.receive",
                "Penerima mengonfirmasi jumlah dan kondisi fisik; asisten tidak boleh menebak penerimaan.", true);
        gui(out, "supply.receipt.edit", "Koreksi penerimaan barang", "supply",
                "supply:transfers", "required-approval",
                "NativeSupply.receive", "Periksa bukti penerimaan dan alasan koreksi.", true);
        gui(out, "supply.do.cancel", "Batalkan DO", "supply", "supply:transfers",
                "required-approval",
                "NativeSupply.cancelTransfer",
                "Pembatalan mengikuti status DO dan konfirmasi pengguna.", true);
        // Stocktake is offered only at the office warehouse site, to the same four desks as
        // transfers.
        gui(out, "supply.stocktake", "Catat hitung fisik gudang", "supply",
                "supply:counts", "guided",
                "NativeSupply.saveCount", "Jumlah berasal dari hitung fisik; buku tidak diubah otomatis.", true);
        // Reconciliation also needs NativeSupply.canReconcile for the authorization desk in
        // allowed(). Its cancel row maps to supply.reconcile_cancel through ACTIONS83.
        gui(out, "supply.reconcile", "Putuskan selisih stok", "supply",
                "supply:reviews", "required-approval",
                "NativeSupply.reconcile",
                "Keputusan memakai hak akun terdaftar serta bukti hitung asli.", true);
        gui(out, "supply.reconcile.cancel", "Batalkan keputusan stok", "supply",
                "supply:reviews", "required-approval",
                "NativeSupply.cancelReconciliation",
                "Periksa dampak terhadap buku dan alasan pembatalan.", true);

        // Both attendance.in and attendance.out use workflow.attendance. That tool is
        // baseline-verified by prefix and registered only when the intent parser maps the sample
        // phrase to "attendance". Workflow tools are never executable, so these rows count as
        // implemented only through verifiedAutomation.
        for (String direction : List.of("in", "out")) add(out, "attendance." + direction,
                direction.equals("in") ? "Absen masuk dengan selfie" : "Absen pulang dengan selfie",
                "attendance", "attendance:home", "workflow.attendance",
                "automated",
                "NativeAssistantAttendanceTask + NativeAttendance",
                "Memerlukan profil/shift sah dan selfie kamera baru; tidak membuat bukti kehadiran otomatis.",
                "native-attendance-workflow", true);
        // The fuel workflow row reuses the stock list route, so its visibility per desk follows
        // list:stock.
        add(out, "fuel.receipt", "Catat BBM masuk", "fuel", "list:stock", "workflow.fuel",
                "automated",
                "NativeAssistantFuelTask + NativeStock",
                "Memakai persediaan dengan saldo awal diketahui, jumlah eksplisit dan UUID anti-duplikasi.",
                "native-fuel-workflow", true);
        // The tool is given directly, is not in VERIFIED_TOOLS and does not start with "record.".
        // If registered, the row becomes executable and its runtimeMode automated while mode stays
        // guided.
        add(out, "inventory.fuel.issue", "Alokasikan pengeluaran BBM dari pengisian unit", "inventory",
                "pick-fuel:issue", "inventory.fuel_issue", "guided",
                "NativeStock.bindFuel/prepare + NativeStore.save",
                "Liter dan unit mengikuti pengisian asli; saldo serta sumber harus diperiksa. Adapter baru tetap menunggu verifikasi.",
                "native-form-only", true);
        gui(out, "attendance.shift.create", "Buat jadwal shift", "attendance",
                "attendance:shift", "guided",
                "NativeAttendance.saveShift", "Jadwal mengikuti pekerja dan lokasi yang sah.", true);
        gui(out, "attendance.shift.edit", "Ubah jadwal shift", "attendance",
                "attendance:shift", "guided",
                "NativeAttendance.saveShift", "Periksa perubahan terhadap penugasan yang sudah tercatat.", true);
        gui(out, "attendance.correct", "Koreksi waktu atau catatan absensi", "attendance",
                "attendance:home", "required-approval",
                "NativeAttendance.correctTime/correctNotes",
                "Koreksi manual memerlukan hak akun dan alasan; bukan rekaman waktu otomatis.", true);
        gui(out, "attendance.review", "Putuskan persetujuan PIC", "attendance",
                "attendance:review", "required-approval",
                "NativeAttendance.decision/remoteDecision",
                "Keputusan berlaku setelah pemeriksaan hak akun dan konfirmasi server.", true);
        // allowed() gates roster and recap on the manager flag or the admin, pic or leadership
        // authorization desk. Recap does not write, so it skips the newWorkAllowed check.
        gui(out, "attendance.roster", "Ambil daftar pekerja untuk offline", "attendance",
                "attendance:roster", "guided",
                "NativeAttendanceRoster",
                "Daftar pekerja diambil dari layanan perusahaan dan diperiksa pada layar.", true);
        gui(out, "attendance.sync", "Kirim dan periksa absensi", "attendance",
                "attendance:sync", "guided",
                "NativeAttendanceSync",
                "Pengiriman server belum menjadi alat percakapan otomatis versi 0.15.1.", true);
        gui(out, "attendance.recap", "Buka rekap tim dari server", "attendance",
                "attendance:recap", "guided",
                "NativeOffice attendance API",
                "Rekap server berbeda dari ringkasan absensi lokal.", false);

        // The PDF row is automated with a verified tool but does not write, so
        // requiresConfirmation is false for it.
        add(out, "report.pdf", "Buat PDF harian", "reports", "reports:home", "report.pdf",
                "automated",
                "NativeDailyReportData.collect + NativeDailyReportPdf.write",
                "Sumber tersimpan dirangkum tanpa input ulang; PDF masih perlu diperiksa sebelum disimpan atau dibagikan.",
                "native-tools-regression-33", false);
        // review, save and share match no tier in runtimeTool(), so their tool is "" and they are
        // never implemented. all() also excludes them from the business objective because their
        // mode is manual.
        gui(out, "report.review", "Periksa hasil PDF", "reports", "reports:preview",
                "manual", "NativeDailyReportScreen",
                "Pengguna memeriksa angka, peta, foto serta kelengkapan sumber.", false);
        gui(out, "report.save", "Simpan PDF ke folder pilihan", "reports", "reports:preview",
                "manual", "NativeDailyReportScreen + Android document picker",
                "Pilihan folder/izin berkas diselesaikan pada dialog Android setelah tinjauan PDF.", false);
        gui(out, "report.share", "Bagikan PDF tersimpan", "reports", "reports:home",
                "manual", "Android share sheet",
                "Pengguna memilih tujuan berbagi. Asisten tidak mengirim ke penerima sendiri.", false);
        // report.brief is a writing guided row in ACTIONS83. It keeps its own note, because the
        // reason switch in json() has no case for it.
        gui(out, "report.brief", "Lengkapi ringkasan harian", "reports", "reports:brief",
                "guided", "NativeDailyBrief.save",
                "Cuaca, keselamatan dan arahan harus berasal dari keterangan petugas.", true);

        // The map rows are manual except map.route.delete. map.quarry uses the planning route, so
        // its desks follow planning:new:plan rather than maps.
        gui(out, "map.import", "Pilih dan impor GeoPDF", "map", "maps",
                "manual", "NativeMaps.importStream",
                "Pengguna memilih berkas dan memberi akses melalui dialog perangkat.", true);
        gui(out, "map.digitize", "Gambar jalur pada peta", "map", "maps",
                "manual", "NativeMaps.saveRoute",
                "Titik jalur harus ditentukan pengguna pada sumber peta yang benar.", true);
        gui(out, "map.quarry", "Tandai quarry dan koordinat", "map", "planning:new:plan",
                "manual", "NativePlanning.markQuarry/saveQuarry",
                "Posisi tidak boleh dibuat atau ditebak dari percakapan.", true);
        gui(out, "map.route.edit", "Ubah jalur tersimpan", "map", "maps",
                "manual", "NativeRouteEdits",
                "Perubahan bentuk jalur mengikuti pilihan titik yang nyata.", true);
        gui(out, "map.route.delete", "Hapus jalur dari daftar", "map", "maps",
                "required-approval", "NativeRouteEdits",
                "Memerlukan konfirmasi dan memperhatikan acuan rencana yang memakai jalur.", true);

        // Media rows use the "home" route and never write, so read-only summaries do not hide
        // them.
        gui(out, "media.capture", "Ambil foto kamera", "media", "home",
                "manual", "NativePhotoCapture",
                "Pengguna mengarahkan kamera dan menyetujui foto asli.", false);
        gui(out, "media.library", "Pilih foto dokumentasi", "media", "home",
                "manual", "NativePhotoCapture library picker",
                "Pengguna memilih berkas; foto arsip tidak diklaim sebagai kamera baru.", false);
        gui(out, "media.location", "Ambil posisi perangkat", "media", "home",
                "manual", "NativeLocationCapture",
                "Izin dan hasil GPS berasal dari perangkat, bukan koordinat tebakan.", false);

        // All account routes start with "account:", so allowed() passes them before checking for
        // an account id. Domain "account" also excludes them from the business objective and makes
        // them relevant to every desk.
        gui(out, "account.signin", "Masuk akun", "account", "account:login",
                "manual", "NativeAccountScreen",
                "Sandi diisi pengguna pada formulir akun, tidak dibaca asisten.", false);
        gui(out, "account.signup", "Daftar dan verifikasi akun", "account", "account:login",
                "manual", "NativeAccountScreen",
                "Email, sandi dan kode verifikasi diselesaikan pengguna.", true);
        gui(out, "account.profile", "Daftar atau lengkapi profil pekerja", "account", "account:profile",
                "manual", "NativeAccountScreen",
                "NIK dan selfie profil merupakan isian pribadi, bukan data percakapan.", true);
        gui(out, "account.refresh", "Periksa profil dan status akun", "account", "account:profile",
                "guided", "NativeAccountScreen.refresh",
                "Memeriksa layanan tidak mengganti izin akun.", false);
        gui(out, "account.signout", "Keluar atau pindah akun", "account", "account:profile",
                "required-approval", "NativeAccountScreen.signOut",
                "Pengguna mengonfirmasi perpindahan akun; ruang data tetap terpisah.", true);
        // The context domain is exempt from the read-only block and from the newWorkAllowed check,
        // and forJob() treats it as relevant to every desk.
        gui(out, "context.choose", "Pilih lokasi dan tugas lapangan", "context",
                "work:roles", "guided",
                "NativeWorkContext.select",
                "Pilihan tugas tidak meningkatkan hak akun terdaftar.", true);

        // The backup domain is excluded from the business objective whatever the row mode,
        // including the required-approval restore row.
        gui(out, "backup.create", "Buat cadangan terenkripsi", "backup",
                "backup:home", "manual", "NativeBackup.prepareEncrypted",
                "Sandi pemulihan dan tujuan berkas diisi pengguna secara pribadi.", false);
        gui(out, "backup.inspect", "Pilih dan periksa cadangan", "backup",
                "backup:home", "manual", "NativeBackup.inspect",
                "Berkas serta sandi dipilih pengguna, kemudian hasil pemeriksaan ditinjau.", false);
        gui(out, "backup.restore", "Terapkan pemulihan cadangan", "backup",
                "backup:home", "required-approval", "NativeBackup.apply",
                "Pengguna memeriksa isi dan perbedaan sebelum pemulihan.", true);

        // Office rows are exempt from the newWorkAllowed check on writing rows. Every id here
        // except office.receipt.preview's neighbours is in ACTIONS83, so each resolves its tool
        // from that map.
        gui(out, "office.connect", "Periksa sambungan dan proyek kantor", "office",
                "office:home", "guided", "NativeOfficeScreen",
                "Koneksi dan daftar proyek dibaca dari layanan; belum menjadi alat agen.", false);
        gui(out, "office.send", "Kirim atau coba ulang laporan", "office",
                "office:home", "guided", "NativeOffice.delivery/deliverGroup",
                "Alur pengiriman native tersedia; agen 0.15.1 tidak melakukan sinkronisasi otomatis.", true);
        gui(out, "office.receipt", "Periksa tanda terima dan arsip server", "office",
                "office:home", "guided", "NativeOffice.delivery lookup/latest",
                "Status server hanya ditampilkan setelah tanggapan layanan yang sah.", false);
        gui(out, "office.resume.preview", "Periksa catatan milik akun di server", "office",
                "office:home", "guided",
                "NativeOwnCloudResume.download",
                "Pratinjau tidak langsung menimpa data perangkat.", false);
        gui(out, "office.resume.apply", "Ambil catatan server ke perangkat", "office",
                "office:home", "required-approval",
                "NativeOwnCloudResume.apply",
                "Periksa ringkasan, sumber dan foto terlebih dahulu.", true);
        gui(out, "office.conflict.submit", "Ajukan konflik kepada pengelola", "office",
                "office:home", "guided", "NativeOffice.conflictReview",
                "Tidak memilih pemenang konflik secara otomatis.", true);
        gui(out, "office.conflict.align", "Ikuti pilihan pengelola", "office",
                "office:home", "required-approval", "NativeReconciliation",
                "Keputusan pengelola dan perubahan lokal ditinjau sebelum penyelarasan.", true);
        // sources.resourceBook maps to sources.resource_book, which differs from the id's camel
        // case.
        gui(out, "sources.references", "Perbarui acuan pekerjaan", "sources",
                "references:home", "guided",
                "NativeSharedReferences",
                "Acuan dari server tetap dibedakan dari catatan lokal yang dapat diedit.", true);
        gui(out, "sources.operational", "Ambil sumber operasional tim", "sources",
                "operational:home", "guided",
                "NativeOperationalSources", "Bukti sumber diverifikasi sebelum dipakai pada laporan.", true);
        gui(out, "sources.resourceBook", "Perbarui buku persediaan tim", "sources",
                "resources:home", "guided",
                "NativeResourceBook", "Saldo yang belum tersedia tidak diisi nol.", true);

        // Each kind gives a delete row titled from the module's own title, with route list:kind.
        // For example, "fuel" gives record.fuel.delete, tool inventory.fuel_delete from ACTIONS83,
        // and writer NativeFuelDeletion.
        for (String kind : List.of("unit", "stock", "fuel")) {
            String route = "list:" + kind;
            gui(out, "record." + kind + ".delete",
                    "Hapus " + NativeModules.get(kind).title(), "management", route,
                    "required-approval",
                    kind.equals("unit") ? "NativeUnitDeletion"
                            : kind.equals("stock") ? "NativeSparepartDeletion" : "NativeFuelDeletion",
                    "Konfirmasi penghapusan sumber diperlukan; bukan usulan isian biasa.", true);
        }
        gui(out, "record.history", "Baca riwayat dan versi catatan", "history",
                "records", "guided",
                "NativeStore/NativePlanning/NativeField.history",
                "Versi sumber dibuka melalui menu catatan.", false);
        gui(out, "record.working.discard", "Buang perubahan sementara", "management",
                "records", "required-approval",
                "NativeStore/NativePlanning/NativeField.discardWorking",
                "Pengguna memilih perubahan yang dibuang; catatan sumber tetap dipertahankan.", true);
        // allowed() also requires the manager flag, or admin or pic as authorization desk, for
        // project.clear.
        gui(out, "project.clear", "Bersihkan seluruh data satu lokasi", "management",
                "project:home", "required-approval",
                "NativeSiteDataLifecycle.clear",
                "Hanya kewenangan akun terdaftar; konfirmasi lokasi dan jumlah data wajib.", true);
        // Site rows also need an office connection whose actor owns sites and may manage them.
        gui(out, "sites.add", "Tambah lokasi kerja perusahaan", "management",
                "sites:home", "required-approval",
                "NativeSitesScreen", "Memerlukan akun pengelola dan layanan perusahaan.", true);
        gui(out, "sites.delete", "Nonaktifkan atau hapus lokasi kerja", "management",
                "sites:home", "required-approval",
                "NativeSitesScreen", "Memerlukan kewenangan pengelola dan konfirmasi lokasi.", true);
        // The application domain uses the status route. update.check maps through ACTIONS83, while
        // update.install has no tool and stays manual.
        gui(out, "app.update.check", "Periksa pembaruan APK", "application", "status",
                "guided", "NativeUpdates.check",
                "Memeriksa paket pembaruan melalui halaman aplikasi.", false);
        gui(out, "app.update.install", "Pasang pembaruan APK", "application", "status",
                "manual", "Android package installer",
                "Izin pemasangan diselesaikan pada dialog Android.", false);
        // The returned list may hold repeated ids. Registry.build() turns a repeat into an
        // initialization failure.
        return out;
    }

    /**
     * Classes are probed in list order, and the first one whose supported method returns TRUE ends
     * the search. json() is reached only from Registry.build(), so these lookups run once per tool
     * during the catalog build.
     */
    private static boolean optionalAdapter(String tool) {
        // Adapter opsional dicari lewat refleksi; kelas atau metode yang tidak ada dilewati.
        for (String simple : List.of(
                "NativeAssistantAgentFieldWork81", "NativeAssistantAgentInventoryTools81",
                "NativeAssistantAgentSupplyActions81", "NativeAssistantAgentPlanActions81",
                "NativeAssistantAgentAttendanceTools81", "NativeAssistantAgentLocalTools83",
                "NativeAssistantAgentSupplyTools83", "NativeAssistantAgentOfficeTools83",
                "NativeAssistantAgentManagementTools83")) {
            try {
                // Adapters are looked up by simple name in this class's package. A renamed or
                // moved adapter is then treated as absent rather than failing.
                Class<?> c = Class.forName(NativeAssistantCommandCatalog.class.getPackage().getName() + "."
                        + simple);
                // supported must be declared on the adapter class itself and take a single String.
                // It must also be static, because it is invoked with a null receiver. Only
                // ReflectiveOperationException is caught; that includes InvocationTargetException,
                // so an exception thrown inside supported counts as unsupported.
                Method m = c.getDeclaredMethod("supported", String.class);
                // Allows the call when the declared method is not public.
                m.setAccessible(true);
                // Any result other than Boolean.TRUE, including null, moves on to the next class.
                if (Boolean.TRUE.equals(m.invoke(null, tool))) return true;
            } catch (ReflectiveOperationException ignored) {}
        }
        // Reached when no listed class exists or none claims the tool.
        return false;
    }

    /**
     * Any tool outside the observe and workflow cases must be a plan tool. A tool that every
     * adapter claims is still rejected when NativeAssistantAgentPlan.TOOLS does not list it.
     */
    private static boolean registeredTool(String tool) {
        // "observe." is eight characters long, so substring(8) turns "observe.fuel" into "fuel".
        // That topic must be both a plan topic and a verified read. Workflow tools count as
        // registered only when the intent parser classifies a fixed sample phrase into the
        // matching workflow. All other tools must be plan tools claimed by a built-in adapter, and
        // the reflective probe runs only when none of those adapters claims the tool.
        return tool.startsWith("observe.") ? NativeAssistantAgentPlan.TOPICS.contains(tool.substring(8)) && VERIFIED_READS.contains(tool.substring(8))
                : tool.equals("workflow.attendance") ? NativeAssistantWorkflows.intent("saya ingin absen").equals("attendance")
                : tool.equals("workflow.fuel") ? NativeAssistantWorkflows.intent("solar masuk").equals("fuel")
                : NativeAssistantAgentPlan.TOOLS.contains(tool) && (NativeAssistantAgentTools.supported(tool)
                || NativeAssistantAgentRecordTools.supported(tool)
                || NativeAssistantAgentPlanningTools.supported(tool)
                || NativeAssistantAgentFieldTools.supported(tool) || NativeAssistantAgentSupplyTools80.supported(tool) || optionalAdapter(tool));
    }

    private static boolean baselineVerified(String tool) {
        // Observe and workflow tools count as verified by prefix alone. Any other tool must appear
        // in VERIFIED_TOOLS.
        return tool.startsWith("observe.") || tool.startsWith("workflow.") || VERIFIED_TOOLS.contains(tool);
    }

    /**
     * For example, with a registered adapter, record.stock.create (automated, tool record.create)
     * gets verifiedAutomation true and keeps automated. proposeId is false because the generic
     * record id is not exempt, so executable is false, yet implemented is still true.
     */
    private static JSONObject json(Entry entry) {
        // ACTIONS83 takes precedence over the tool stored on the entry. For example,
        // record.movement.edit resolves to record.edit.
        String modelTool = ACTIONS83.getOrDefault(entry.id(), entry.tool());
        // A blank tool means no adapter. runtimeTool returns "" for ids it does not know, so such
        // rows are never verified, implemented or executable.
        boolean adapterAvailable = !modelTool.isBlank() && registeredTool(modelTool);
        // This check also requires automated mode, so guided rows never reach verifiedAutomation
        // even when their tool is in VERIFIED_TOOLS.
        boolean readyAutomation = baselineVerified(modelTool) && entry.mode().equals("automated");
        boolean verifiedAutomation = entry.mode().equals("automated") && adapterAvailable && readyAutomation;
        // A row keeps "automated" only when its tool is both baseline-verified and registered.
        // Otherwise it is published as "guided". Manual and required-approval modes are never
        // changed here.
        String mode = entry.mode().equals("automated") && !verifiedAutomation
                ? "guided" : entry.mode();

        // Alat record umum hanya dihitung bila operasinya ditargetkan di ACTIONS83 atau termasuk jenis yang dikecualikan.
        boolean proposeId = !(!ACTIONS83.containsKey(entry.id()) && modelTool.startsWith("record.")
                && !Set.of("record.note.create", "record.note.edit",
                "record.movement.create", "record.movement.edit",
                "record.constraint.create", "record.constraint.edit").contains(entry.id()));
        // Executable covers tools with a registered adapter that sit outside VERIFIED_TOOLS. It
        // also covers the note, movement and constraint record ids, even though record.create and
        // record.edit are verified tools. Observe and workflow tools are left out because they are
        // reported through verifiedAutomation instead.
        boolean executable = adapterAvailable && proposeId && !modelTool.isBlank()
                && (!VERIFIED_TOOLS.contains(modelTool) || Set.of(
                "record.note.create", "record.note.edit",
                "record.movement.create", "record.movement.edit",
                "record.constraint.create", "record.constraint.edit").contains(entry.id()))
                && !modelTool.startsWith("observe.") && !modelTool.startsWith("workflow.");
        // Only a guided entry is promoted. An automated entry that failed verification was already
        // downgraded to guided above, and it stays guided here even when executable.
        // Required-approval and manual entries never become automated.
        String runtimeMode = executable && entry.mode().equals("guided") ? "automated" : mode;
        // implemented feeds automationImplemented, assistantCanExecute and canExecuteAfterReview
        // alike.
        boolean implemented = verifiedAutomation || executable;
        // Collects the ids of every desk whose route check accepts the entry's route. forJob() and
        // summary() scan this array, and the account and context domains are added there
        // separately.
        JSONArray desks = new JSONArray();
        // The desk list is computed once with the catalog from the entry's route alone. It does
        // not depend on the current host.
        for (NativeJobDesk desk : NativeJobDesk.all()) if (NativeJobAccess.route(desk.id(), false, entry.route())) desks.put(desk.id());
        // requiresConfirmation mirrors writes, so every writing entry asks for confirmation
        // whatever its mode. assistantCanCommit additionally excludes observe tools and
        // required-approval entries. operatorVerified is true only for physical-operator-five-jobs
        // evidence.
        return object("id", entry.id(), "title", entry.title(), "domain", entry.domain(),
                "route", entry.route(), "tool", modelTool, "mode", mode,
                "runtimeMode", runtimeMode,
                "automationImplemented", implemented, "automationVerified", verifiedAutomation, "adapterAvailable", adapterAvailable,
                "verifiedBaseline", VERIFIED_VERSION, "evidence", entry.evidence(),
                "operatorVerified", entry.evidence().equals("physical-operator-five-jobs"), "reason", ACTIONS83.containsKey(entry.id()) ? switch (entry.id()) {
                // Only ACTIONS83 ids with their own case replace the note. Other ids, whether
                // mapped or not, fall to the default and keep the entry note.
                case "record.constraint.create", "record.constraint.edit" -> "Kendala umum versi lama dapat dicatat atau dikoreksi lewat chat. Pilih sumber dan tinjau isian sebelum menyimpan.";
                // The reason text goes into the "reason" key, while writer, writes and the flags
                // below come from the entry and the values computed above.
                case "record.movement.edit" -> "Koreksi pergerakan memakai sumber, stok, jenis dan tanggal asal serta alasan; saldo tidak dibuat dari perkiraan.";
                case "record.history" -> "Baca versi dan alasan perubahan dari catatan asli melalui chat; tidak membuat atau mengubah catatan.";
                case "office.connect" -> "Memeriksa sambungan layanan dan proyek yang tersedia; tidak mengganti identitas atau izin akun.";
                case "office.send", "attendance.sync" -> "Tinjau antrean asli sebelum dikirim. Keberhasilan hanya dinyatakan setelah ada bukti layanan yang sah.";
                case "office.resume.apply", "office.conflict.align" -> "Tinjau sumber, perbedaan dan keputusan yang sah sebelum menerapkan. Perubahan lokal tidak ditimpa tanpa pemeriksaan.";
                case "supply.request.edit", "supply.do.edit" -> "Pilih dokumen asli, ubah isian yang diperlukan, lalu tinjau. ID, versi dan riwayat sumber dipertahankan.";
                case "supply.do.cancel" -> "Hanya DO sebelum penyerahan yang dapat dibatalkan. Alasan serta tinjauan dampak wajib; ini bukan retur.";
                case "supply.reconcile.cancel" -> "Keputusan aktif, alasan dan tanggal diperiksa. Hak keputusan tetap mengikuti akun terdaftar; sumber hitung dipertahankan.";
                case "supply.request.do" -> "DO mengikuti permintaan siap yang nyata, identitas persediaan dan batas jumlahnya. Saldo yang belum diketahui tetap dijelaskan.";
                default -> entry.note();
            } : entry.note(), "nativeWriter", entry.writer(), "writes", entry.writes(),
                "requiresConfirmation", entry.writes(),
                "assistantCanExecute", implemented,
                "assistantCanCommit", implemented && !modelTool.startsWith("observe.")
                        && !entry.mode().equals("required-approval"),
                "requiresAuthorizedConfirmation", entry.mode().equals("required-approval"),
                "canExecuteAfterReview", implemented, "targetedIn83", ACTIONS83.containsKey(entry.id()),
                "jobDesks", desks);
    }

    /**
     * The first call triggers Registry initialization and the whole catalog build. Later calls
     * only rewrite the two objective fields from each row's published mode and domain.
     */
    static JSONArray all() {
        // Rows come from the cached catalog and are annotated in place with put.
        JSONArray out = NativeSupply.array(Registry.ROWS);
        for (int i = 0; i < out.length(); i++) {
            // Rows come from the same cache in the same order, so index i refers to the same
            // operation on every call.
            JSONObject row = out.optJSONObject(i);
            // Manual mode, or the account or backup domain, excludes a row from the business
            // target regardless of its mode. For example, guided account.refresh and
            // required-approval backup.restore are both excluded.
            boolean manual = row.optString("mode").equals("manual")
                    || Set.of("account", "backup").contains(row.optString("domain"));
            // Both fields are written on every row, and the exclusion reason is empty for rows
            // counted in the business objective.
            put(row, "businessAutomationObjective", !manual);
            put(row, "objectiveExclusionReason", manual
                    ? "Langkah masukan, izin atau pemeriksaan pengguna; bukan pekerjaan bisnis yang ditargetkan selesai otomatis."
                    : "");
        }
        return out;
    }

    /**
     * Checks run in order, and the first failing check returns false. For example, a host at site
     * SAA on the warehouse desk with an account id is refused supply.do by the site check.
     * supply.request.create passes the site and desk checks, so the work-route check decides.
     */
    private static boolean allowed(NativeFeatureHost host, String jobDesk, JSONObject row) {
        // The requested desk must equal the host's current desk. forJob for any other desk
        // therefore reports every row as unavailable.
        if (host == null || !jobDesk.equals(host.jobDesk())
                || !NativeWorkContext.roleAllowed(jobDesk,
                host.authorizationJobDesk(), host.manager())) return false;
        // optString returns "" for a missing key, so a row without a route or id passes the prefix
        // tests as non-account and matches none of the id sets.
        String route = row.optString("route");
        String id = row.optString("id");
        // Account routes pass before the account check, so sign-in and registration stay reachable
        // without an account.
        if (route.startsWith("account:")) return true;
        // Every other route needs a non-blank account id.
        if (host.accountId().isBlank()) return false;
        // A read-only summary blocks writing rows, except in the context domain, so the user can
        // still change location and task.
        if (row.optBoolean("writes") && host.summaryReadOnly()
                && !row.optString("domain").equals("context")) return false;
        // The site must match this exact literal. Any other value, including case or spacing
        // variants, counts as away from the office warehouse.
        boolean office = "GUDANG KANTOR (KARANGAN)".equals(host.site());
        // Transfer, count and reconciliation operations are offered only at the office warehouse
        // site.
        if (Set.of("supply.do", "supply.do.edit", "supply.request.do", "supply.handover", "supply.event",
                "supply.do.cancel", "supply.stocktake", "supply.reconcile", "supply.reconcile.cancel").contains(id)
                && !office) return false;
        // Requests are the reverse and are offered only away from the office warehouse.
        if (Set.of("supply.request.create", "supply.request.edit", "supply.request.ready").contains(id) && office) return false;
        // Reconciliation also needs canReconcile for the authorization desk and manager flag. This
        // is on top of the working-desk list below.
        if (Set.of("supply.reconcile", "supply.reconcile.cancel").contains(id)
                && !NativeSupply.canReconcile(host.authorizationJobDesk(), host.manager())) return false;
        // Clearing a site needs a manager, or admin or pic as authorization desk. The working desk
        // does not count here.
        if (id.equals("project.clear") && !host.manager()
                && !Set.of("admin", "pic").contains(host.authorizationJobDesk())) return false;
        // A missing office connection denies site management. An existing one also needs a
        // site-owning actor with manage permission.
        if (Set.of("sites.add", "sites.delete").contains(id) && (host.office() == null
                || !NativeOffice.siteOwner(host.office().actor()) || !host.office().mayManageSites())) return false;
        // These desk lists test the working job desk, unlike the authorization-desk checks above.
        if (Set.of("supply.do", "supply.do.edit", "supply.request.do", "supply.do.cancel",
                "supply.stocktake", "supply.reconcile", "supply.reconcile.cancel").contains(id)
                && !Set.of("warehouse", "pic", "admin", "leadership").contains(jobDesk)) return false;
        // Request rows add procurement to the desks that may use them.
        if (Set.of("supply.request.create", "supply.request.edit", "supply.request.ready").contains(id)
                && !Set.of("warehouse", "pic", "admin", "leadership", "procurement").contains(jobDesk)) return false;
        // Delivery is the extra desk for handover, event, receive and receipt correction rows.
        if (Set.of("supply.handover", "supply.event", "supply.receive", "supply.receipt.edit").contains(id)
                && !Set.of("warehouse", "pic", "admin", "leadership", "delivery").contains(jobDesk)) return false;
        // Roster and recap are gated on manager or authorization desk, not on the working desk.
        if (Set.of("attendance.roster", "attendance.recap").contains(id)
                && !host.manager() && !Set.of("admin", "pic", "leadership")
                .contains(host.authorizationJobDesk())) return false;
        // Last, the work route must be allowed. Writing rows outside the account, backup, context,
        // office and application domains also need newWorkAllowed for the current store and site.
        return NativeJobAccess.workRoute(jobDesk, host.authorizationJobDesk(), host.manager(), route,
                host.store(), host.site()) && (!row.optBoolean("writes")
                || Set.of("account", "backup", "context", "office", "application").contains(row.optString("domain"))
                || NativeSites.newWorkAllowed(host.store(), host.site()));
    }

    /**
     * Every call starts from all(), so the objective fields are rewritten before availability is
     * written for this host.
     */
    static JSONArray entries(NativeFeatureHost host) {
        JSONArray out = all();
        for (int i = 0; i < out.length(); i++) {
            JSONObject row = out.optJSONObject(i);
            // With a null host, every row is unavailable and the note asks for account, site and
            // task first. Availability is recomputed on each call.
            put(row, "available", allowed(host, host == null ? "" : host.jobDesk(), row));
            put(row, "availabilityNote", host == null ? "Pilih akun, lokasi dan tugas untuk memeriksa ketersediaan."
                    : "Katalog menjelaskan kemampuan; alat asli tetap memeriksa izin, sumber, tanggal dan versi sebelum bekerja.");
        }
        return out;
    }

    /**
     * The job desk is validated with NativeJobDesk.find before any rows are computed.
     */
    static JSONArray forJob(NativeFeatureHost host, String jobDesk) {
        JSONArray out = new JSONArray();
        // An unknown job desk yields an empty array rather than an error.
        if (NativeJobDesk.find(jobDesk) == null) return out;
        JSONArray source = entries(host);
        for (int i = 0; i < source.length(); i++) {
            JSONObject row = source.optJSONObject(i);
            // Account and context rows are relevant to every desk. This matches the per-desk
            // operation count in summary().
            boolean relevant = row.optString("domain").equals("account")
                    || row.optString("domain").equals("context");
            // json() always writes jobDesks, so this array is present on every row.
            JSONArray desks = row.optJSONArray("jobDesks");
            // The loop uses |= and does not stop early. One matching desk id makes the row
            // relevant.
            for (int k = 0; k < desks.length(); k++) relevant |= desks.optString(k).equals(jobDesk);
            if (relevant) {
                // Availability is recomputed for the requested desk, replacing the value entries()
                // set for the host's own desk.
                put(row, "available", allowed(host, jobDesk, row));
                // The same row object from the shared rows is added, with its available value
                // rewritten for the requested desk.
                out.put(row);
            }
        }
        return out;
    }

    /** Rute menu unik dari semua jobdesk pada kedua lokasi, beserta jobdesk yang memakainya. */
    static JSONArray menuRoutes() {
        // Rows are keyed by route in insertion order. The first site and desk showing a route fix
        // its title, and later occurrences only add their desk id, once.
        LinkedHashMap<String, JSONObject> target = new LinkedHashMap<>();
        // SAA is visited first, so its titles win for routes present at both sites.
        for (String site : List.of("SAA", "GUDANG KANTOR (KARANGAN)"))
            for (NativeJobDesk desk : NativeJobDesk.all())
                for (NativeJobDesk.Action action : desk.atSite(site).actions()) {
                    // Looks up an existing row for the route. Routes shown by several desks or at
                    // both sites share one row.
                    JSONObject row = target.get(action.route());
                    // A new row takes the title of the first action seen for its route, and starts
                    // with an empty desk list.
                    if (row == null) target.put(action.route(), row = object("route", action.route(),
                            "title", action.title(), "jobDesks", new JSONArray()));
                    JSONArray desks = row.optJSONArray("jobDesks");
                    boolean exists = false;
                    // Linear duplicate check. A desk that lists the same route several times, or
                    // at both sites, appears once.
                    for (int i = 0; i < desks.length(); i++) exists |= desk.id().equals(desks.optString(i));
                    if (!exists) desks.put(desk.id());
                }
        // Rows come out in first-seen route order. summary() uses only their count.
        return new JSONArray(target.values());
    }

    /**
     * Writes the objective and requested-action fields into payload and returns the same object.
     * summary() passes in its own payload together with the rows it counted.
     */
    private static JSONObject objectiveSummary(JSONObject payload, JSONArray rows) {
        // Keyed by the four modes. A mode outside them would be added as a new key, since optInt
        // returns 0 for a missing key.
        JSONObject counts = object("automated", 0, "guided", 0, "manual", 0,
                "required-approval", 0);
        int businessOperations = 0, humanSteps = 0;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            // Only business-objective rows are counted by mode. This is the published mode, so an
            // automated entry downgraded to guided counts as guided.
            if (row.optBoolean("businessAutomationObjective")) {
                businessOperations++;
                String mode = row.optString("mode");
                // Adds one to the existing count, for example turning automated from 3 to 4.
                put(counts, mode, counts.optInt(mode) + 1);
            } else humanSteps++;
        }
        put(payload, "businessObjectiveOperations", businessOperations);
        put(payload, "businessObjectiveCounts", counts);
        put(payload, "humanInputAndPermissionSteps", humanSteps);
        put(payload, "objectiveDefinition",
                "Target pekerjaan bisnis mengecualikan langkah manual perangkat, akun/keamanan dan cadangan. Persetujuan keputusan bisnis tetap tahap eksplisit, bukan persetujuan otomatis.");
        // Written as a constant true on every summary.
        put(payload, "manualGeometryMandatory", true);
        JSONArray incompleteActions = new JSONArray();
        int completedActions = 0;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            // Progress on requested actions is tracked only for ACTIONS83 ids.
            if (!ACTIONS83.containsKey(row.optString("id"))) continue;
            // An ACTIONS83 row is complete when automationImplemented is true, through either
            // verifiedAutomation or executable. Its id is otherwise listed as missing.
            if (row.optBoolean("automationImplemented")) completedActions++;
            else incompleteActions.put(row.optString("id"));
        }
        // The total is the map size, 34 ids, while implemented and missing count only rows that
        // exist. The three add up only when every ACTIONS83 id has a catalog row.
        // record.constraint.create, record.constraint.edit and record.movement.edit exist only
        // when modules() returns those module ids.
        put(payload, "requestedMenuActions", ACTIONS83.size());
        put(payload, "requestedMenuActionsImplemented", completedActions);
        put(payload, "requestedMenuActionsMissing", incompleteActions);
        put(payload, "requestedMenuActionsDefinition",
                "Tindakan dihitung terhubung bila parser mendaftarkan alat dan adapter native benar-benar tersedia. Bukti uji tetap ditampilkan terpisah.");
        return payload;
    }

    /**
     * Calls entries(host), so each summary recomputes availability and objective fields on the
     * cached rows before counting them.
     */
    static JSONObject summary(NativeFeatureHost host) {
        JSONArray rows = entries(host);
        JSONArray menus = menuRoutes();
        JSONObject counts = object("automated", 0, "guided", 0, "manual", 0,
                "required-approval", 0);
        JSONObject runtimeCounts = object("automated", 0, "guided", 0, "manual", 0,
                "required-approval", 0);
        JSONObject availableCounts = object("automated", 0, "guided", 0, "manual", 0,
                "required-approval", 0);
        JSONArray jobDesks = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            String mode = row.optString("mode");
            String runtimeMode = row.optString("runtimeMode");
            // counts uses the published mode and runtimeCounts uses runtimeMode. availableCounts
            // uses the published mode of rows available to this host.
            put(counts, mode, counts.optInt(mode) + 1);
            put(runtimeCounts, runtimeMode, runtimeCounts.optInt(runtimeMode) + 1);
            // A null host makes every row unavailable, so availableCounts then stays at zero for
            // every mode.
            if (row.optBoolean("available")) put(availableCounts, mode, availableCounts.optInt(mode) + 1);
        }
        // Counts rows per desk from the job desk list, independent of the host and of
        // availability.
        for (NativeJobDesk desk : NativeJobDesk.all()) {
            int count = 0;
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                // The per-desk operation count uses the same relevance rule as forJob, without
                // checking availability.
                boolean relevant = Set.of("account", "context").contains(row.optString("domain"));
                JSONArray desks = row.optJSONArray("jobDesks");
                for (int k = 0; k < desks.length(); k++) relevant |= desk.id().equals(desks.optString(k));
                count += relevant ? 1 : 0;
            }
            // The operations count for a desk equals the length forJob() would return for that
            // desk, since both use the same relevance rule.
            jobDesks.put(object("id", desk.id(), "title", desk.title(), "operations", count));
        }
        // The runtime version is reported apart from the verified baseline, so rows stay tied to
        // the older evidence.
        return objectiveSummary(object("schema", 1, "verifiedVersion", VERIFIED_VERSION, "runtimeVersion", "0.16.2",
                "definition", "Satu entri adalah satu operasi subjek+tindakan. Tombol berulang per jobdesk atau per baris tidak dihitung ulang.",
                "totalOperations", rows.length(), "counts", counts, "runtimeCounts", runtimeCounts,
                "availableCounts", availableCounts,
                "jobDeskCount", NativeJobDesk.all().size(), "uniqueJobMenuRoutes", menus.length(),
                "jobDesks", jobDesks, "allApkActionsAutomated", false,
                "futureAdaptersCountAsVerified", false,
                "note", "Bukti versi sebelumnya mengacu 0.15.1. Adapter yang baru tersambung ditampilkan terpisah dari bukti uji. Peta, koordinat, foto asli, kredensial dan keputusan memerlukan masukan atau persetujuan pengguna."), rows);
    }

    /**
     * ROWS is built once, the first time Registry is touched, under the JVM class-initialization
     * lock. Every adapter probe, reflective lookup and job-desk route check in json() therefore
     * runs once, and its result stays fixed for the life of the class. A failure here surfaces as
     * ExceptionInInitializerError on first use and as NoClassDefFoundError on every later use.
     */
    private static final class Registry {
        /**
         * Holds the converted rows in definitions() order. Every row list in this class is derived
         * from this array.
         */
        static final JSONArray ROWS = build();
        private static JSONArray build() {
            JSONArray out = new JSONArray();
            // Tracks ids already emitted, so add() returning false marks a repeated id.
            Set<String> seen = new LinkedHashSet<>();
            for (Entry entry : NativeAssistantCommandCatalog.definitions()) {
                // Catalog ids must be unique. A repeated id aborts initialization instead of
                // emitting two rows for one operation.
                if (!seen.add(entry.id())) throw new IllegalStateException("Operasi katalog ganda: " + entry.id());
                // Each entry is converted exactly once, so all adapter probes and route checks run
                // here during class initialization.
                out.put(NativeAssistantCommandCatalog.json(entry));
            }
            // Rows are returned in the order definitions() produced them.
            return out;
        }
    }

}
