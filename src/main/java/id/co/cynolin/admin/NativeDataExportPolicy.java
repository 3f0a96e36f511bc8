package id.co.cynolin.admin;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** Decides which tables go into a desktop export; Android-only tables are left out. */
final class NativeDataExportPolicy {
    /**
     * These tables exist on the device but are never exported. They are listed so they do not
     * count as unknown.
     */
    static final Set<String> EXCLUDED_TABLES = Set.of("office_exchange",
            "backup_restore_marks", "android_metadata", "native_site_data_resets",
            "assistant_local_receipts");

    private static final Set<String> DESKTOP_BUSINESS_TABLES = Set.of(
            "records", "history", "working_copies", "geo_maps", "geo_routes",
            "planning_records", "planning_history", "planning_baselines",
            "planning_working", "planning_quarries", "supply_records",
            "supply_history", "supply_working", "field_records", "field_history",
            "field_work", "field_packets", "office_settings", "office_queue",
            "office_request_outbox", "site_catalog", "site_catalog_state",
            "site_catalog_pending", "native_reconciliation", "native_reconciliation_data",
            "own_cloud_scopes", "own_cloud_receipts", "own_cloud_sources",
            "attendance_records", "attendance_history", "attendance_outbox",
            "attendance_roster_refs");

    private NativeDataExportPolicy() {}

    /** Returns the sorted desktop business tables; unknown or missing tables are rejected. */
    static List<String> desktopTables(Collection<String> physicalTables) {
        // The TreeSet sorts by name and collapses duplicate names.
        TreeSet<String> tables = new TreeSet<>();
        for (String table : physicalTables) {
            // Excluded tables are accepted here and dropped by retainAll below.
            if (DESKTOP_BUSINESS_TABLES.contains(table) || EXCLUDED_TABLES.contains(table)) {
                tables.add(table);
                continue;
            }
            // Failing here prevents an export from silently omitting unknown data.
            throw new IllegalStateException("Struktur data belum didukung untuk ekspor. "
                    + "Perbarui aplikasi sebelum menyalin data ke desktop.");
        }
        // A missing desktop table is refused as well.
        if (!tables.containsAll(DESKTOP_BUSINESS_TABLES)) {
            throw new IllegalStateException("Data ekspor belum lengkap. Periksa penyimpanan aplikasi "
                    + "sebelum menyalin ke desktop.");
        }
        // Only desktop business tables remain, in name order.
        tables.retainAll(DESKTOP_BUSINESS_TABLES);
        return List.copyOf(tables);
    }
}
