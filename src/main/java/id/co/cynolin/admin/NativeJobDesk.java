/*
 * Defines the fixed catalogue of job desks and their menus as immutable records. all and find look
 * desks up in ALL, and displayLabel turns an id into its title. atSite swaps in a variant from
 * OFFICE_WAREHOUSE when the site is the office warehouse. primaryActions and secondaryActions
 * split a desk's action list at PRIMARY for display. Nothing changes after class initialization,
 * so every caller sees the same lists and desks. The ids are the keys other code uses, for example
 * the "warehouse" job set by NativeAssistantWorkIntent.
 */
package id.co.cynolin.admin;

import java.util.List;

/**
 * A job desk: the work a person picks for the day, the record kinds it works with and the menu
 * routes it opens. Every route is still checked by NativeJobAccess before it is shown or opened.
 */
record NativeJobDesk(
    String id,
    String title,
    String description,
    List<String> modules,
    List<Action> actions,
    String icon) {

    /** One menu entry of a desk: the label shown and the route it opens. */
    record Action(String title, String route) {}

    /** The first actions are the desk's main work; the rest are listed as further work. */
    private static final int PRIMARY = 4;

    /**
     * The nine record kinds given to the broad desks (PIC, admin and leadership); every narrower
     * desk lists a subset of them.
     */
    private static final List<String> ALL_KINDS = List.of(
        "unit", "stock", "operation", "fuel", "maintenance", "movement", "note", "constraint", "document");

    /** The order is the order of the desk picker; the first desk is the fallback. */
    private static final List<NativeJobDesk> ALL = List.of(
        new NativeJobDesk("pic", "PIC / Pengawas",
            "Menyusun rencana, membagi tugas unit dan memeriksa pekerjaan lapangan.",
            ALL_KINDS, List.of(
                new Action("Rencana pekerjaan", "planning:menu"),
                new Action("Tugas harian unit", "planning:daily"),
                new Action("Periksa catatan harian", "field:daily"),
                new Action("Persetujuan absensi", "attendance:review"),
                new Action("Pekerjaan pendukung", "field:job"),
                new Action("Hasil pekerjaan pendukung", "field:support"),
                new Action("Kendala dan tindak lanjut", "field:constraint")),
            "ui_role_pic"),
        new NativeJobDesk("admin", "Admin",
            "Memeriksa catatan, kehadiran dan pengiriman laporan lokasi.",
            ALL_KINDS, List.of(
                new Action("Periksa catatan harian", "field:daily"),
                new Action("Persetujuan absensi", "attendance:review"),
                new Action("Rekap kehadiran", "attendance:recap"),
                new Action("Pengiriman laporan", "office:home"),
                new Action("Rencana pekerjaan", "planning:menu"),
                new Action("Persediaan & pengiriman", "supply:home")),
            "ui_role_admin"),
        new NativeJobDesk("driver", "Driver",
            "Mencatat ritase angkutan, kerja unit, BBM dan keluhan kendaraan.",
            List.of("unit", "operation", "fuel", "maintenance", "note", "constraint"), List.of(
                new Action("Catat ritase", "planning:new:retase"),
                new Action("Pekerjaan dan jam alat", "pick-unit:operation"),
                new Action("Catat BBM unit", "pick-unit:fuel"),
                new Action("Lapor keluhan unit", "pick-unit:maintenance"),
                new Action("Catatan kerja unit", "list:operation"),
                new Action("Kendala dan tindak lanjut", "field:constraint")),
            "ui_role_driver"),
        new NativeJobDesk("operator", "Operator",
            "Mencatat kerja alat, HM dan jam kerja, BBM serta keluhan unit.",
            List.of("unit", "operation", "fuel", "maintenance", "note", "constraint"), List.of(
                new Action("Pekerjaan dan jam alat", "pick-unit:operation"),
                new Action("Catatan kerja unit", "list:operation"),
                new Action("Lapor keluhan unit", "pick-unit:maintenance"),
                new Action("Catat BBM unit", "pick-unit:fuel"),
                new Action("Perawatan unit", "list:maintenance"),
                new Action("Kendala dan tindak lanjut", "field:constraint")),
            "ui_role_operator"),
        new NativeJobDesk("mechanic", "Mekanik",
            "Menangani keluhan unit, perbaikan dan hasil perawatan.",
            List.of("unit", "maintenance", "note", "constraint"), List.of(
                new Action("Perawatan unit", "list:maintenance"),
                new Action("Catat perawatan unit", "pick-unit:maintenance"),
                new Action("Cari suku cadang", "search:stock"),
                new Action("Daftar unit", "list:unit"),
                new Action("Kendala dan tindak lanjut", "field:constraint")),
            "ui_role_mechanic"),
        new NativeJobDesk("warehouse", "Gudang / Logistik",
            "Mengelola barang, suku cadang, material dan BBM serta permintaan dan penerimaan DO.",
            List.of("stock", "movement", "fuel", "note", "constraint"), List.of(
                new Action("Barang & suku cadang", "list:stock"),
                new Action("Barang masuk dan keluar", "list:movement"),
                new Action("Permintaan barang", "supply:requests"),
                new Action("DO & penerimaan barang", "supply:transfers"),
                new Action("Material lapangan", "field:material"),
                new Action("Persediaan material", "field:materialStock"),
                new Action("Cari barang", "search:stock"),
                new Action("Catatan BBM", "list:fuel")),
            "ui_role_warehouse"),
        new NativeJobDesk("fleet", "Koordinator Alat",
            "Mengatur unit, penempatan, tugas harian dan pengingat servis.",
            List.of("unit", "operation", "fuel", "maintenance", "note", "constraint"), List.of(
                new Action("Daftar unit", "list:unit"),
                new Action("Penempatan dan kondisi unit", "field:profile"),
                new Action("Tugas harian unit", "planning:daily"),
                new Action("Pengingat servis", "field:service"),
                new Action("Catatan kerja unit", "list:operation"),
                new Action("Catatan BBM unit", "list:fuel"),
                new Action("Perawatan unit", "list:maintenance")),
            "ui_role_fleet"),
        new NativeJobDesk("procurement", "Pengadaan",
            "Menyusun permintaan barang dan memantau penyediaannya.",
            List.of("stock", "note", "constraint"), List.of(
                new Action("Permintaan barang", "supply:requests"),
                new Action("Cari barang", "search:stock"),
                new Action("Barang & suku cadang", "list:stock"),
                new Action("Persediaan & pengiriman", "supply:home")),
            "ui_role_procurement"),
        new NativeJobDesk("delivery", "Pengiriman / Penerimaan",
            "Membawa DO, mencatat serah terima dan memeriksa barang yang diterima.",
            List.of("stock", "movement", "note", "constraint"), List.of(
                new Action("DO & penerimaan barang", "supply:transfers"),
                new Action("Persediaan & pengiriman", "supply:home"),
                new Action("Barang & suku cadang", "list:stock"),
                new Action("Barang masuk dan keluar", "list:movement"),
                new Action("Cari barang", "search:stock")),
            "ui_role_delivery"),
        new NativeJobDesk("qc", "QC / Pemeriksa Mutu",
            "Mencatat temuan mutu, pengukuran dan opname hasil pekerjaan.",
            List.of("note", "constraint"), List.of(
                new Action("Temuan dan pengukuran mutu", "field:qc"),
                new Action("Opname pekerjaan", "field:opname"),
                new Action("Periksa catatan harian", "field:daily"),
                new Action("Kendala dan tindak lanjut", "field:constraint")),
            "ui_role_qc"),
        new NativeJobDesk("leadership", "Pimpinan",
            "Memantau ringkasan, laporan, rencana dan kehadiran lokasi.",
            ALL_KINDS, List.of(
                new Action("Ringkasan lokasi", "site-overview"),
                new Action("Rencana pekerjaan", "planning:menu"),
                new Action("Periksa catatan harian", "field:daily"),
                new Action("Rekap kehadiran", "attendance:recap"),
                new Action("Persediaan & pengiriman", "supply:home"),
                new Action("Laporan harian PDF", "reports:home")),
            "ui_role_leadership"));

    /**
     * Desks that work differently at the office warehouse: DOs leave from there, stock is counted
     * there and requests arrive there from the work sites, and no field material is kept there.
     */
    private static final List<NativeJobDesk> OFFICE_WAREHOUSE = List.of(
        new NativeJobDesk("warehouse", "Gudang / Logistik",
            "Menyiapkan DO, menghitung stok gudang dan menanggapi permintaan lokasi kerja.",
            List.of("stock", "movement", "fuel", "note", "constraint"), List.of(
                new Action("Barang & suku cadang", "list:stock"),
                new Action("Barang masuk dan keluar", "list:movement"),
                new Action("DO & pengiriman", "supply:transfers"),
                new Action("Hitung stok gudang", "supply:counts"),
                new Action("Permintaan dari lokasi kerja", "supply:requests"),
                new Action("Cari barang", "search:stock"),
                new Action("Catatan BBM", "list:fuel")),
            "ui_role_warehouse"));

    /**
     * Compact constructor. List.copyOf throws NullPointerException for a null list or a null
     * element, so every desk has non-null modules and actions.
     */
    public NativeJobDesk {
        // Unmodifiable copies, so a desk cannot change after construction.
        modules = List.copyOf(modules);
        actions = List.copyOf(actions);
    }

    /**
     * Returns the shared immutable list in picker order; any attempt to modify it throws
     * UnsupportedOperationException.
     */
    static List<NativeJobDesk> all() { return ALL; }

    /**
     * Returns null when no desk has the id, including for a null id.
     */
    static NativeJobDesk find(String id) {
        // A linear, exact and case-sensitive scan. The first desk with the id wins, and because
        // every desk id is non-null, a null id matches nothing.
        for (NativeJobDesk d : ALL) if (d.id().equals(id)) return d;
        // Callers must handle null; displayLabel does so by falling back to the id.
        return null;
    }

    /** The desk's title, or the id itself when no desk has it. */
    static String displayLabel(String id) {
        // Example: "driver" gives "Driver", an unknown id such as "kasir" comes back unchanged,
        // and null stays null.
        NativeJobDesk desk = find(id);
        return desk == null ? id : desk.title();
    }

    /** The variant of this desk at the site; desks without one are the same everywhere. */
    NativeJobDesk atSite(String site) {
        // Only this exact, case-sensitive site key has variants; any other site, including null,
        // keeps the desk as it is.
        if ("GUDANG KANTOR (KARANGAN)".equals(site)) {
            // Only the warehouse desk has a variant. At this site it drops the two field-material
            // actions and adds a stock-count route, while keeping the same id, icon and modules.
            for (NativeJobDesk d : OFFICE_WAREHOUSE) if (d.id().equals(id)) return d;
        }
        // The receiver itself is returned, which is enough because a desk cannot change after
        // construction.
        return this;
    }

    /**
     * Returns a view backed by the desk's unmodifiable list, so it cannot be changed either.
     */
    List<Action> primaryActions() {
        // Math.min keeps subList in range for desks with fewer than four actions. Example:
        // mechanic has five actions, giving four primary and one secondary; qc has exactly four,
        // all of them primary.
        return actions.subList(0, Math.min(PRIMARY, actions.size()));
    }

    List<Action> secondaryActions() {
        // Starts where primaryActions ends, so the two lists never overlap and together hold every
        // action. qc and procurement get an empty list here.
        return actions.subList(Math.min(PRIMARY, actions.size()), actions.size());
    }
}
