/*
 * Builds the quick-prompt chips for the current host. It captures the scope, drops out for an
 * inactive site, filters the command catalog down to usable entries and ranks them by the job
 * desk's preference list followed by generic fallbacks. Entries with the same example prompt
 * collapse into one chip, and the list stops at MAX_CHIPS. A scope that changed while the catalog
 * was read makes requireScope throw, and the catch turns that into an empty list.
 */
package id.co.cynolin.admin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Picks up to MAX_CHIPS quick-prompt chips for a job desk from the command catalog.
 */
final class NativeAssistantSuggestions {
    /**
     * The cap counts chips actually added, so ids skipped as unavailable or as duplicate prompts
     * do not use it up.
     */
    static final int MAX_CHIPS = 6;

    private NativeAssistantSuggestions() {}

    /**
     * Any failure, an inactive site, or a scope change during selection yields no chips rather
     * than an error.
     */
    static List<NativeAssistantOverlay.Chip> chips(NativeFeatureHost host) {
        try {
            // Captured before the site check and the catalog read, so a store or site switch
            // during either is detected by requireScope below.
            JSONObject scope = NativeAssistantAgentTools.captureScope(host);
            if (!NativeSites.active(host.store(), host.site())) return List.of();
            List<NativeAssistantOverlay.Chip> chips = select(host.jobDesk(),
                    NativeAssistantCommandCatalog.entries(host));
            NativeAssistantAgentTools.requireScope(host, scope);
            return chips;
        } catch (Exception unavailable) {
            return List.of();
        }
    }

    /**
     * List order is priority order. An unrecognised role gets an empty list, and select then
     * returns no chips at all.
     */
    private static List<String> preferred(String role) {
        // Warehouse lists seven ids, one more than MAX_CHIPS. If all seven are available with
        // distinct prompts, the seventh, observe.stock, is cut off by the cap.
        return switch (role) {
            case "mechanic" -> List.of("record.maintenance.create", "observe.maintenance",
                    "observe.unit", "field.profile", "attendance.in", "report.pdf");
            case "qc" -> List.of("field.qc", "field.opname", "observe.progress",
                    "observe.qc", "attendance.in", "report.pdf");
            case "delivery" -> List.of("supply.event", "supply.receive", "observe.do",
                    "supply.handover", "attendance.in", "report.pdf");
            case "procurement" -> List.of("supply.request.create", "observe.stock",
                    "observe.do", "observe.spare", "report.pdf", "attendance.in");
            case "warehouse" -> List.of("record.stock.create", "record.movement.create",
                    "observe.spare", "fuel.receipt", "supply.do", "supply.request.create",
                    "observe.stock");
            case "driver" -> List.of("planning.retase", "record.operation.create",
                    "record.fuel.create", "record.maintenance.create", "observe.unit",
                    "attendance.in");
            case "operator" -> List.of("record.operation.create", "record.fuel.create",
                    "record.maintenance.create", "observe.unit", "attendance.in", "report.pdf");
            case "admin" -> List.of("report.pdf", "attendance.recap", "observe.stock",
                    "supply.do", "supply.request.create", "attendance.in");
            case "pic" -> List.of("planning.progress", "planning.assignment",
                    "observe.plan", "field.constraint", "report.pdf", "attendance.in");
            case "fleet" -> List.of("record.unit.create", "field.profile",
                    "planning.assignment", "observe.operation", "observe.maintenance",
                    "attendance.in");
            case "leadership" -> List.of("observe.progress", "observe.unit", "observe.fuel",
                    "observe.maintenance", "observe.attendance", "report.pdf");
            default -> List.of();
        };
    }

    /**
     * Known ids get short fixed labels. Any other id falls back to the entry's own title.
     */
    private static String label(JSONObject entry) {
        // Labels are looked up by the entry's id, which is also the key the ranking used.
        return switch (entry.optString("id")) {
            case "record.unit.create" -> "Daftarkan unit";
            case "planning.assignment" -> "Tugas unit";
            case "observe.operation" -> "Cek jam kerja";
            case "observe.unit" -> "Cek unit";
            case "field.profile" -> "Kondisi unit";
            case "record.movement.create" -> "Barang masuk";
            case "record.stock.create" -> "Daftarkan barang";
            case "observe.stock" -> "Cek persediaan";
            case "supply.do" -> "Buat DO";
            case "supply.receive" -> "Terima barang";
            case "supply.handover" -> "Serahkan barang";
            case "supply.event" -> "Perjalanan barang";
            case "record.fuel.create" -> "Isi BBM unit";
            case "fuel.receipt" -> "BBM masuk";
            case "observe.fuel" -> "Cek BBM";
            case "record.operation.create" -> "Jam kerja unit";
            case "record.maintenance.create" -> "Catat perawatan";
            case "observe.diagnostics" -> "Cek masalah";
            case "observe.maintenance" -> "Cek perawatan";
            case "observe.spare" -> "Cek sparepart";
            case "observe.do" -> "Cek pengiriman";
            case "field.constraint" -> "Catat kendala";
            case "planning.progress" -> "Catat progres";
            case "field.opname" -> "Catat opname";
            case "field.qc" -> "Pemeriksaan mutu";
            case "observe.qc" -> "Cek hasil mutu";
            case "observe.plan" -> "Cek rencana";
            case "observe.attendance" -> "Cek absensi";
            case "attendance.in" -> "Absen masuk";
            case "attendance.recap" -> "Rekap absensi";
            case "supply.request.create" -> "Minta barang";
            case "report.pdf" -> "Laporan PDF";
            case "planning.retase" -> "Catat ritase";
            case "observe.progress" -> "Cek progres";
            default -> entry.optString("title");
        };
    }

    /**
     * A null entries array leaves available empty, so the result is an empty list.
     */
    static List<NativeAssistantOverlay.Chip> select(String role, JSONArray entries) {
        Map<String, JSONObject> available = new LinkedHashMap<>();
        if (entries != null) for (int index = 0; index < entries.length(); index++) {
            JSONObject entry = entries.optJSONObject(index);
            // An entry qualifies only if it is available, automated, not manual, and has a
            // non-blank example prompt. If ids repeat, the later entry replaces the earlier one.
            if (entry != null && entry.optBoolean("available")
                    && entry.optBoolean("automationImplemented")
                    && !entry.optString("mode").equals("manual")
                    && !NativeAssistantCommands.example(entry).isBlank())
                available.put(entry.optString("id"), entry);
        }
        // The role list is copied into an ordered set, which keeps each id once at its highest
        // rank.
        LinkedHashSet<String> ranked = new LinkedHashSet<>(preferred(role));
        // This return comes before the fallbacks are added, so roles without a preference list
        // never receive the generic chips.
        if (ranked.isEmpty()) return List.of();
        // Generic fallbacks go after the role's own ids. Because LinkedHashSet keeps an id at its
        // first position, an id already ranked is not moved down.
        ranked.addAll(List.of("observe.unit", "observe.stock",
                "observe.maintenance", "attendance.in", "report.pdf",
                "observe.diagnostics"));
        List<NativeAssistantOverlay.Chip> chips = new ArrayList<>();
        LinkedHashSet<String> prompts = new LinkedHashSet<>();
        for (String id : ranked) {
            JSONObject entry = available.get(id);
            // Ranked ids that are missing from the catalog, or were filtered out above, are
            // skipped without using up a slot.
            if (entry == null) continue;
            // The example is fetched again for the entry that won the id, so it matches the prompt
            // that made the entry qualify.
            String example = NativeAssistantCommands.example(entry);
            // Entries sharing the same example prompt produce one chip, and the higher-ranked id
            // supplies the label.
            if (prompts.add(example))
                chips.add(new NativeAssistantOverlay.Chip(label(entry), example));
            // Checked after each id, so a run of duplicate prompts never adds a seventh chip.
            if (chips.size() >= MAX_CHIPS) break;
        }
        // The returned list is unmodifiable.
        return List.copyOf(chips);
    }
}
