/*
 * Defines the data-entry menus as modules, each a list of typed form fields, and builds the field
 * lists for stock movements and unit work at request time. Fixed modules are returned as they are.
 * Operation, fuel, maintenance and movement forms are put together from the record being edited:
 * the meter kind, the maintenance ticket status and whether a fuel compliance request is locked.
 * The group decides which modules a menu offers.
 */
package id.co.cynolin.admin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

final class NativeModules {
    /**
     * Fixed, ordered list of site names; List.of makes it immutable.
     */
    static final List<String> SITES = List.of(
            "SAA","KAM","BCPM","BCPA","BCPJ","BDLR","GUDANG KANTOR (KARANGAN)","KARANGAN",
            "KUARI KAM","KEBUN KAM","BREKER KARANGAN","WS","LCT","BREKER BCPA","BREKER SAA",
            "BREKER KAM","BREKER SAA 2","SAA 2","KEBUN"
    );
    /**
     * One form input: the key it is stored under, its visible label, a type string such as "text",
     * "choice", "number" or "date", whether it must be filled, and the allowed values for choice
     * inputs.
     */
    record Field(String key, String label, String type, boolean required, List<String> choices) {
        /**
         * Varargs form, so fields with no choices get an empty list; List.of rejects null
         * elements.
         */
        Field(String key, String label, String type, boolean required, String... choices) {
            this(key, label, type, required, List.of(choices));
        }
    }
    /**
     * A menu entry with its id and texts plus the ordered fields its form shows.
     */
    record Module(String id, String title, String description, List<Field> fields) {}

    static final Module UNIT = new Module("unit","Data unit","Nomor lambung, jenis alat dan meter.", List.of(
            new Field("code","Nomor lambung","text",true),
            new Field("type","Jenis unit","choice",true,"Dump truck","Excavator","Bulldozer","Motor grader","Vibro roller","Alat berat","Crusher & genset","Kendaraan operasional","Sepeda motor","Breaker"),
            new Field("meter","Jenis meter (HM/KM)","choice",true,"HM","KM","HM+KM","Tanpa meter"),
            new Field("operator","Operator / penanggung jawab","text",false),
            new Field("location","Penempatan","text",false),
            new Field("notes","Catatan","multiline",false)));
    static final Module STOCK = new Module("stock","Daftar barang","Nama barang dan tempat penyimpanan.", List.of(
            new Field("name","Nama barang","text",true),
            new Field("code","Kode barang / part number","text",false),
            new Field("category","Kategori","choice",true,"Sparepart","Perlengkapan","Material","BBM","Barang umum"),
            new Field("unit","Satuan","choice",true,"pcs","set","liter","kg","m","m²","m³","unit"),
            new Field("location","Lokasi penyimpanan","text",true),
            new Field("notes","Catatan","multiline",false),
            new Field("brand","Merek","text",false),
            new Field("model","Model / seri","text",false),
            new Field("aliases","Nama lain barang","text",false),
            new Field("partNumber","Part number pabrikan","text",false)));
    static final Module NOTE = new Module("note","Catatan tambahan di perangkat","Disimpan di perangkat; belum dapat dimasukkan ke laporan server.", List.of(
            new Field("title","Judul pekerjaan","text",true),
            new Field("date","Tanggal pekerjaan","date",true), new Field("person","Nama pencatat","text",true),
            new Field("notes","Uraian pekerjaan","multiline",true)));
    static final Module CONSTRAINT = new Module("constraint","Kendala tambahan di perangkat","Catatan lokal. Untuk laporan server, gunakan Kendala & tindak lanjut di Pekerjaan lapangan.", List.of(
            new Field("title","Judul kendala","text",true),
            new Field("date","Tanggal kejadian","date",true), new Field("person","Nama pelapor","text",true),
            new Field("notes","Kondisi / tindak lanjut","multiline",true)));
    /**
     * These four have empty field lists; their real fields come from form and movementForm, and
     * only the title and description are reused from here.
     */
    static final Module OPERATION = new Module("operation","Operasional unit","Kegiatan, HM dan KM yang benar-benar dicatat.", List.of());
    static final Module FUEL = new Module("fuel","BBM unit","Pengisian atau pemakaian terukur dalam liter.", List.of());
    static final Module MAINTENANCE = new Module("maintenance","Perawatan unit","Keluhan, penugasan mekanik dan hasil perbaikan.", List.of());
    static final Module MOVEMENT = new Module("movement","Pergerakan barang","Stok awal, penerimaan dan pengeluaran persediaan.", List.of());
    /**
     * True only for the three unit-work ids; form uses it to decide between building fields and
     * returning a fixed module.
     */
    static boolean unitWork(String id) { return List.of("operation","fuel","maintenance").contains(id); }
    /**
     * Any unknown id throws IllegalArgumentException; a null id throws NullPointerException, as a
     * switch on a null String does.
     */
    static Module get(String id) { return switch(id) {
        case "unit" -> UNIT; case "stock" -> STOCK; case "movement" -> MOVEMENT; case "operation" -> OPERATION; case "fuel" -> FUEL; case "maintenance" -> MAINTENANCE; case "note" -> NOTE; case "constraint" -> CONSTRAINT; default -> throw new IllegalArgumentException("Menu belum tersedia."); }; }

    /**
     * source must not be null, since its movementKind is read on every path; a missing kind reads
     * as "" and gets the plain form.
     */
    static Module movementForm(JSONObject source, boolean lockedComplianceRequest) {
        // Index 3 of this list is quantity, which the locked branch replaces in place.
        ArrayList<Field> fields = new ArrayList<>(List.of(
                new Field("stockId","Barang","stock",true),
                new Field("movementKind","Jenis pencatatan","movement-kind",true),
                new Field("date","Tanggal pergerakan","date",true),
                new Field("quantity","Jumlah","number",true),
                new Field("reference","Nomor / keterangan bukti","text",true),
                new Field("person","Nama pencatat / penerima","text",true)));
        // Locked "issue" gives 9 fields: quantity becomes "frozen-number", and a fuel source and a
        // confirmation check are added instead of a destination. An unlocked "issue" gives 8, with
        // a required destination. Any other kind gives 7.
        if (lockedComplianceRequest && source.optString("movementKind").equals("issue")) {
            fields.set(3, new Field("quantity", "Jumlah (liter)", "frozen-number", true));
            fields.add(new Field("sourceActivityId", "Pengisian BBM sumber", "fuel-source", true));
            fields.add(new Field("confirmed", "Saya sudah memeriksa pengisian BBM sumber", "check", true));
        } else if (source.optString("movementKind").equals("issue")) fields.add(new Field("destination","Tujuan pemakaian barang","text",true));
        fields.add(new Field("notes","Catatan tambahan","multiline",false));
        // List.copyOf returns an unmodifiable list, so callers cannot change the built form.
        return new Module("movement", MOVEMENT.title(), MOVEMENT.description(), List.copyOf(fields));
    }

    /**
     * Ids that are not unit work return the fixed module, so "movement" comes back with no fields
     * here. Unit-work forms start with unit, date and person and end with notes.
     */
    static Module form(String id, JSONObject office, String meterKind, boolean qaAuthoredConstraintCopy) {
        if (!unitWork(id)) return get(id);
        ArrayList<Field> fields = new ArrayList<>(List.of(new Field("unitId","Unit","unit",true),new Field("date","Tanggal laporan","date",true),new Field("person","Nama pencatat","text",true)));
        if (id.equals("operation")) {
            fields.add(new Field("kegiatan","Kegiatan hari ini","multiline",true));
            // "HM+KM" adds four keys, hmAwal, hmAkhir, kmAwal and kmAkhir, labelled "HM awal" and
            // so on. Locale.ROOT keeps the upper-casing independent of the device language.
            // meterKind must not be null for operations.
            if (meterKind.equals("HM+KM")) for (String metric:List.of("hm","km")) { String label=metric.toUpperCase(Locale.ROOT); fields.add(new Field(metric+"Awal",label+" awal","number",true)); fields.add(new Field(metric+"Akhir",label+" akhir","number",true)); }
            else if (List.of("HM","KM").contains(meterKind)) { fields.add(new Field("awal",meterKind+" awal","number",true)); fields.add(new Field("akhir",meterKind+" akhir","number",true)); }
            fields.add(new Field("jamKerja","Jam kerja","number",false)); fields.add(new Field("jamStandby","Waktu menunggu (jam)","number",false));
        } else if (id.equals("fuel")) {
            fields.add(new Field("jenisBbm","Jenis BBM","choice",true,"Solar / diesel","Bensin","Lainnya"));
            fields.add(new Field("aksi","Pencatatan","choice",true,"Pengisian","Pemakaian terukur"));
            fields.add(new Field("liter","Jumlah (liter)","number",true));
        } else {
            // An absent ticketStatus counts as "Dilaporkan"; this value, not the choice list, sets
            // which fields below are required.
            String status = office.optString("ticketStatus", "Dilaporkan");
            JSONObject parent = NativeOperationalSources.proof(office, "maintenance", office.optString("parentSourceId"));
            // With a parent found, the status accepted on the parent record's body becomes the
            // base for the allowed choices.
            String acceptedStatus = parent == null ? "" : parent.optJSONObject("record").optJSONObject("body").optString("ticketStatus");
            // A QA copy takes its choices from _ticketBase, falling back to the current status.
            // Without a parent the only choice is "Dilaporkan".
            List<String> choices = qaAuthoredConstraintCopy ? NativeWork.ticketChoices(office.optString("_ticketBase", status)) : parent == null ? List.of("Dilaporkan") : NativeWork.ticketChoices(acceptedStatus);
            fields.add(new Field("ticketStatus","Status perawatan","choice",true,choices)); fields.add(new Field("keluhan","Keluhan / kebutuhan perawatan","multiline",true));
            // Requirements grow with the status: "Ditugaskan" requires the mechanic, "Dikerjakan"
            // also requires the action, and "Selesai" also requires result, completedBy,
            // completedDate and completionRef.
            boolean assigned = List.of("Ditugaskan", "Dikerjakan", "Selesai").contains(status), working = List.of("Dikerjakan", "Selesai").contains(status), finished = status.equals("Selesai");
            fields.add(new Field("mechanic","Mekanik yang ditugaskan","text",assigned)); fields.add(new Field("targetDate","Target selesai","future-date",false));
            // reopenReason is required only when the status is exactly "Dibuka kembali".
            fields.add(new Field("action","Tindakan perbaikan","multiline",working)); fields.add(new Field("result","Hasil perbaikan","multiline",finished)); fields.add(new Field("completedBy","Pencatat penyelesaian","text",finished)); fields.add(new Field("completedDate","Tanggal selesai","date",finished)); fields.add(new Field("completionRef","Bukti penyelesaian","text",finished)); fields.add(new Field("reopenReason","Alasan dibuka kembali","multiline",status.equals("Dibuka kembali")));
        }
        fields.add(new Field("notes","Catatan tambahan","multiline",false));
        Module module = get(id); return new Module(id,module.title(),module.description(),List.copyOf(fields));
    }
    /**
     * Any group other than the two named, including an empty one, gets only NOTE and CONSTRAINT; a
     * null group throws NullPointerException.
     */
    static List<Module> available(String group) { return switch(group) { case "infrastructure" -> List.of(NOTE, UNIT, OPERATION, FUEL, MAINTENANCE, CONSTRAINT); case "logistics" -> List.of(STOCK, MOVEMENT, UNIT, OPERATION, FUEL, MAINTENANCE, NOTE, CONSTRAINT); default -> List.of(NOTE, CONSTRAINT); }; }
    /**
     * Explanations keyed by title; the second key equals NOTE's title. Map.of is immutable and
     * iterates in no fixed order.
     */
    static final Map<String,String> PENDING = Map.of(
            "Pemeriksaan layanan nyata", "Pengiriman server produksi dan bukti arsip belum diuji secara langsung pada versi ini.",
            "Catatan tambahan di perangkat", "Catatan bebas dan kendala format lama tetap lokal. Paket yang memuatnya ditahan dengan penjelasan; gunakan Rencana & progres atau Pekerjaan lapangan untuk laporan server.");
}
