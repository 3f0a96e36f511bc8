/*
 * Maps an already normalized Indonesian request to at most one assistant tool plan, returned as a
 * JSON object with tool, title, route, topic and an args object. route first rejects negated or
 * how-to phrasing, then computes keyword flags with has. A fixed if-else chain follows in which
 * the first matching branch picks the tool, with the supply and attendance branches tested before
 * the office and shared-source branches. Optional args supply a date that is copied into the plan
 * only for tools that accept one, and operational sources also get a kind taken from the text.
 */
package id.co.cynolin.admin;

import java.time.LocalDate;
import java.util.List;

import org.json.JSONObject;

/** Bounded Indonesian routes for supply, attendance, office reports and shared sources. */
final class NativeAssistantOfficePlan {
    /**
     * Only static routing is provided, so the class is never instantiated.
     */
    private NativeAssistantOfficePlan() {}

    /**
     * Words is a regex alternation matched as whole words, so "do" does not match "dokumen". (?s)
     * lets the match span line breaks.
     */
    private static boolean has(String text, String words) {
        // matches must cover the whole text, hence the leading and trailing .* around the group.
        // words is spliced in unescaped, so callers pass alternations of plain words or small
        // regex pieces, and a multi-word entry such as "surat jalan" matches only with a single
        // space between its words.
        return text.matches("(?s).*\\b(?:" + words + ")\\b.*");
    }

    /**
     * Returns null when no route applies. The order of the branches decides precedence, so cancel
     * plus DO wins over edit plus DO.
     */
    static JSONObject route(String normalized, JSONObject args, LocalDate today) {
        // Negations and how-to questions never route; "jangan kirim laporan" returns null.
        if (normalized == null
            || has(normalized, "jangan|tidak usah|ga usah|belum usah|cara|tutorial|panduan|jelaskan|apa itu|bagaimana cara")) return null;
        // Each flag is computed once here and reused by several branches below.
        boolean attendance = has(normalized, "absensi|kehadiran|absen");
        boolean cancel = has(normalized, "batalkan|batalin|cancel|urungkan");
        boolean edit = has(normalized, "ubah|edit|koreksi|perbaiki|revisi|ganti");
        // Fetch and refresh verbs that several branches accept as an alternative to a read verb.
        boolean write = has(normalized, "ambil|muat|perbarui|perbaharui|update|unduh|download|segarkan|refresh|sinkronkan|sinkronisasi|singkronkan|singkronisasi|sinkron|sambungkan");
        // do counts only as a whole word, so "batalkan do 12" sets both cancel and delivery and
        // routes to supply.do_cancel.
        boolean delivery = has(normalized, "do|delivery order|surat jalan");
        // The suffix group is optional, so "permintaan" alone already sets request.
        boolean request = has(normalized, "permintaan(?: barang| sparepart| suku cadang)?");
        String tool;
        String title;
        // Defaults shared by the supply branches; later branches override them as needed.
        String route = "supply:transfers";
        String topic = "do";
        if (cancel && delivery) {
            tool = "supply.do_cancel"; title = "Batalkan DO sebelum diserahkan";
        } else if (cancel && has(normalized, "rekonsiliasi|penyesuaian stok|keputusan stok|koreksi stok")) {
            tool = "supply.reconcile_cancel"; title = "Batalkan penyesuaian stok"; route = "supply:reviews"; topic = "stock";
        } else if (delivery && request && has(normalized, "dari|berdasarkan|mengacu")
            && has(normalized, "buat|buatkan|bikin|siapkan|susun|terbitkan")) {
            // Only the route changes here; topic keeps the default do.
            tool = "supply.from_request"; title = "Buat DO dari permintaan"; route = "supply:transfer-edit:new";
        } else if (delivery && edit) {
            tool = "supply.do_edit"; title = "Ubah DO yang tersimpan";
        } else if (request && edit) {
            tool = "supply.request_edit"; title = "Ubah permintaan barang"; route = "supply:requests"; topic = "stock";
        } else if (attendance && has(normalized, "rekap|rekapan|ringkasan|laporan kehadiran|daftar kehadiran")) {
            tool = "attendance.recap"; title = "Baca rekap absensi"; route = "attendance:recap"; topic = "attendance";
        } else if (attendance && (write || has(normalized, "kirim|kirimkan|unggah|upload|lanjutkan kiriman"))) {
            tool = "attendance.sync"; title = "Kirim antrean absensi"; route = "attendance:sync"; topic = "attendance";
        } else if (has(normalized, "daftar pekerja|daftar karyawan|daftar tenaga kerja|penempatan pekerja|penempatan karyawan")
            && (write || has(normalized, "baca|lihat|pakai|gunakan|impor|import"))) {
            tool = "attendance.roster"; title = "Ambil daftar pekerja dan penempatan"; route = "attendance:roster"; topic = "attendance";
        } else {
            // Office defaults. The sources branches may override route and topic, and ones that
            // don't keep "report".
            route = "office:home";
            topic = "report";
            // Alignment is tested before submission, so text that passes the tests of both
            // branches routes to office.conflict_align.
            if (has(normalized, "keputusan pengelola|pilihan pengelola|keputusan admin|pilihan admin")
                && has(normalized, "ikuti|samakan|sesuaikan|selaraskan|terapkan|lanjutkan edit")) {
                tool = "office.conflict_align"; title = "Ikuti keputusan pengelola";
            } else if (has(normalized, "konflik|perbedaan versi|perbedaan laporan|laporan berbeda")
                && has(normalized, "ajukan|kirim|kirimkan|minta pengelola|minta admin|serahkan")) {
                tool = "office.conflict_submit"; title = "Ajukan perbedaan ke pengelola";
            } else if (has(normalized, "tanda terima|bukti penerimaan laporan|status kiriman|status pengiriman laporan|laporan sudah masuk|laporan sudah diterima")
                && has(normalized, "cek|periksa|lihat|baca|pastikan|sudah")) {
                tool = "office.receipt"; title = "Periksa tanda terima laporan";
            } else if (has(normalized, "catatan|pekerjaan|data akun") && has(normalized, "server|kantor|layanan")
                && has(normalized, "pratinjau|preview|lihat|baca|periksa dulu")) {
                tool = "office.resume_preview"; title = "Lihat catatan akun di server";
            } else if (has(normalized, "catatan|pekerjaan|data akun") && has(normalized, "dari server|dari kantor|di server|dari layanan")
                && has(normalized, "ambil|pulihkan|lanjutkan|kembalikan|unduh|download")) {
                tool = "office.resume_apply"; title = "Ambil catatan akun ke perangkat";
            } else if (has(normalized, "buku persediaan|buku stok|buku site|buku lokasi|saldo seluruh petugas|stok seluruh site")
                && (write || has(normalized, "baca|lihat|cek|periksa"))) {
                tool = "sources.resource_book";
                title = "Perbarui buku persediaan lokasi";
                route = "resources:home";
                topic = "stock";
            } else if (has(normalized, "sumber pekerjaan|sumber operasional|bukti pekerjaan yang diterima|sumber progres|sumber ritase|sumber bbm|sumber perawatan|sumber jam kerja|sumber tugas unit|sumber stok opname")
                && (write || has(normalized, "pilih|lihat|baca|cek|periksa"))) {
                route = "operational:home";
                title = "Ambil sumber pekerjaan yang sudah diterima";
                tool = "sources.operational";
            } else if (has(normalized, "acuan bersama|acuan pekerjaan|acuan kantor|referensi pekerjaan|referensi bersama|referensi kantor")
                && (write || has(normalized, "baca|lihat|cek|periksa"))) {
                tool = "sources.references";
                title = "Perbarui acuan pekerjaan";
                route = "references:home";
            } else if (has(normalized, "laporan") && has(normalized, "kirim|kirimkan|unggah|upload|antarkan|serahkan|teruskan")
                && !has(normalized, "pdf|whatsapp|wa|email|surel")) {
                tool = "office.send"; title = "Kirim laporan ke kantor";
            } else if (has(normalized, "kantor|server|layanan") && has(normalized, "sambungan|koneksi|akses|hubungkan|sambungkan|terhubung")
                && has(normalized, "cek|periksa|uji|hubungkan|sambungkan|koneksikan|buka|pastikan|pulihkan")) {
                tool = "office.connect"; title = "Periksa sambungan kantor";
            } else {
                return null;
            }
        }
        // plan becomes the args entry of the result and holds only the keys set below.
        JSONObject plan = new JSONObject();
        // A missing args object or date key yields an empty date, and then no date is added.
        String targetDate = args == null ? "" : args.optString("date");
        // isBlank also drops a date that is only whitespace.
        if (!targetDate.isBlank()) {
            // A recap reads a single-day range. Only the tools listed below take a plain date; the
            // others ignore it.
            if (tool.equals("attendance.recap")) { NativeJson.put(plan, "dateFrom", targetDate); NativeJson.put(plan, "dateTo", targetDate); }
            else if (List.of("office.send", "sources.references", "sources.operational",
                "supply.from_request", "supply.request_edit", "supply.reconcile_cancel").contains(tool)) NativeJson.put(plan, "date", targetDate);
        }
        // Example: "ambil sumber progres" gives kind physical, and "ambil sumber pekerjaan solar"
        // gives fuel; text containing both progres and solar gets physical because progres is
        // tested first.
        if (tool.equals("sources.operational")) {
            // The first matching kind wins, checked in this order. With no match, the key is left
            // out.
            String kind = has(normalized, "progres|progress") ? "physical" : has(normalized, "ritase|retase") ? "retase"
                : has(normalized, "bbm|solar|bahan bakar") ? "fuel" : has(normalized, "perawatan|servis|service") ? "maintenance"
                : has(normalized, "jam kerja|timesheet|kerja alat") ? "operation" : has(normalized, "tugas unit|penugasan") ? "assignment"
                : has(normalized, "stok opname|stock opname") ? "stocktake" : "";
            if (!kind.isBlank()) NativeJson.put(plan, "kind", kind);
        }
        // The plan is always included, even when empty.
        return NativeSupply.obj("tool", tool, "title", title, "route", route, "topic", topic, "args", plan);
    }
}
