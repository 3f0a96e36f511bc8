/*
 * Answers an assistant chat message by running it through a fixed order of checks and returning
 * reply text, up to four action JSON objects and a mode label. respond first handles the length
 * limit, greetings, explicit commands for entries in the passed form state, and refusals. It then
 * tries site figures from a snapshot and job-desk guides, and finally ranks the static intent
 * table by whole-word matching and, off the main thread, by embedding similarity. The embedding
 * model sits in static fields shared by all callers and guarded by one lock; close() releases it
 * and lets a failed load be tried again. The code only builds action objects that name a route to
 * open, or a form entry id and value; it changes no form or record itself.
 */
package id.co.cynolin.admin;

import android.content.Context;
import android.os.Looper;
import android.text.InputType;

import java.math.BigDecimal;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Local query router that keeps page guidance and site facts separate. */
final class NativeAssistantBrain {
    /**
     * Reply returned to the caller. Every Result is built through result(), so text is at most
     * 2,000 characters and actions holds at most four entries; mode is one of the three labels
     * below.
     */
    record Result(String text, List<JSONObject> actions, String mode) {}

    /**
     * Lowest cosine score at which the top semantic intent is followed directly, and only with
     * MIN_MARGIN over the runner-up. For example 0.70 against 0.61 leaves a gap of 0.09 and
     * passes, while 0.66 against 0.62 leaves only 0.04 and falls to the clarify band, which starts
     * at 0.45.
     */
    private static final double MIN_SIMILARITY = 0.62;
    /**
     * Gap the best semantic score must keep over the second, so that two close intents are offered
     * as a choice instead of one being picked.
     */
    private static final double MIN_MARGIN = 0.07;
    /**
     * Mode labels returned with each reply: GUIDE for rule-based and lexical answers, FACTS for
     * snapshot figures, SEMANTIC for answers chosen by embedding similarity.
     */
    private static final String GUIDE = "Panduan offline";
    private static final String FACTS = "Data perangkat";
    private static final String SEMANTIC = "Pemahaman lokal";
    /**
     * Guards model, modelFailed and modelOwner. These fields are static, so every thread and
     * context that calls semantic, close or modelReady shares them.
     */
    private static final Object MODEL_LOCK = new Object();
    /**
     * Loaded lazily by semantic() and kept between calls; null before first use, after close(), or
     * after a failure.
     */
    private static NativeMiniLm model;
    /**
     * Set after any throwable during loading or embedding. semantic() then returns an empty list
     * without retrying until the files directory changes or close() runs.
     */
    private static boolean modelFailed;
    /**
     * Canonical files-directory path of the context that loaded the model; a different path makes
     * semantic() close the model and load it again.
     */
    private static String modelOwner = "";

    /**
     * Keys name proposals in NativeAssistantSemanticTasks and break ranking ties. Titles and
     * examples feed both lexical matching and the embedding text, so editing an example changes
     * both rankings.
     */
    private static final List<Intent> INTENTS = List.of(
            intent("plan", "Rencana pekerjaan", "planning:menu", "buka rencana", "rencana kerja", "rencana bulanan mingguan harian", "buat jadwal target jalan"),
            intent("new-plan", "Buat rencana pekerjaan", "planning:new:plan", "buat rencana", "tambah rencana", "rencanakan pekerjaan baru"),
            intent("progress", "Catat progres fisik", "planning:new:physical", "catat progres", "lapor progres jalan", "laporkan panjang timbunan", "realisasi pekerjaan", "hasil timbunan hari ini"),
            intent("assignment", "Tugas harian unit", "planning:daily", "tugas harian unit", "bagi tugas alat", "penugasan alat", "atur pekerjaan unit"),
            intent("trip", "Ritase Driver", "planning:new:retase", "catat ritase", "catat retase", "rit angkutan", "laporan angkut tanah", "perjalanan dump truck mengantar material"),
            intent("operation", "Pekerjaan dan jam alat", "pick-unit:operation", "catat kerja alat", "laporan operator", "timesheet", "jam kerja alat", "meter hm", "operasional unit"),
            intent("unit-new", NativeModules.UNIT.title(), "edit:unit", "daftarkan alat", "tambah unit", "daftar alat baru", "tambahkan alat berat", "masukkan nomor lambung"),
            intent("unit-list", "Daftar unit", "list:unit", "buka daftar alat", "daftar unit", "lihat alat", "identitas alat"),
            intent("unit-profile", "Penempatan dan kondisi unit", "field:profile", "kondisi unit", "penempatan alat", "status alat berat", "alat sedang rusak atau bekerja"),
            intent("fuel", "Catatan BBM unit", "list:fuel", "buka bbm", "data bbm", "catatan solar", "lihat pengisian solar"),
            intent("fuel-new", "Catat BBM unit", "pick-unit:fuel", "catat pengisian bbm", "isi bbm unit", "pengisian solar ke alat", "pemakaian bbm terukur"),
            intent("stock-new", NativeModules.STOCK.title(), "edit:stock", "daftarkan barang", "tambah barang", "barang baru", "daftarkan sparepart", "tambahkan suku cadang"),
            intent("stock", "Barang dan suku cadang", "list:stock", "buka barang", "daftar barang", "stok barang", "sparepart", "sperpart", "suku cadang"),
            intent("movement", "Barang masuk dan keluar", "list:movement", "barang masuk keluar", "stok awal", "pengeluaran barang", "penerimaan stok", "pergerakan stok"),
            intent("search", "Cari barang", "search:stock", "cari barang", "temukan suku cadang", "pencarian barang", "cari part number"),
            intent("request", "Permintaan barang", "supply:requests", "permintaan barang", "minta barang", "permintaan suku cadang", "kebutuhan pengadaan"),
            intent("delivery", "DO dan penerimaan", "supply:transfers", "buka do", "delivery order", "surat jalan", "penerimaan do", "pengiriman barang", "barang dari karangan"),
            intent("stocktake", "Hitung fisik gudang", "supply:counts", "hitung stok", "stok opname gudang", "hitung fisik barang", "selisih barang di rak"),
            intent("maintenance", "Perawatan unit", "list:maintenance", "buka perawatan", "perbaikan alat", "keluhan alat", "tiket kerusakan", "perawatan mekanik"),
            intent("service", "Pengingat servis", "field:service", "jadwal servis", "pengingat servis", "batas servis", "servis berkala"),
            intent("attendance", "Absensi dan shift", "attendance:home", "absen", "absen masuk", "absen pulang", "presensi", "kehadiran", "jadwal shift"),
            intent("attendance-review", "Persetujuan absensi", "attendance:review", "persetujuan absensi", "periksa absen petugas", "setujui absensi"),
            intent("attendance-recap", "Rekap kehadiran", "attendance:recap", "rekap absensi", "rekap kehadiran", "daftar karyawan hadir"),
            intent("qc", "Temuan dan pengukuran mutu", "field:qc", "pemeriksaan mutu", "catat qc", "temuan mutu", "pengujian kualitas pekerjaan"),
            intent("opname", "Opname pekerjaan", "field:opname", "opname pekerjaan", "ukur opname", "penerimaan hasil pekerjaan", "hasil ukur lapangan"),
            intent("constraint", "Kendala dan tindak lanjut", "field:constraint", "lapor kendala", "kendala lapangan", "hambatan pekerjaan", "tindak lanjut masalah"),
            intent("job", "Pekerjaan pendukung", "field:job", "pekerjaan pendukung", "daftar pekerjaan pendukung", "item pekerjaan tambahan"),
            intent("material", "Material lapangan", "field:material", "penerimaan material", "pemakaian material", "material datang", "bahan pekerjaan"),
            intent("maps", "Peta dan GeoPDF", "maps", "buka peta", "impor peta", "import geopdf", "digitasi jalur", "gambar jalur", "titik quarry"),
            intent("pdf", "Laporan harian PDF", "reports:home", "siapkan laporan", "buat laporan harian", "ekspor pdf", "export pdf", "laporan pdf", "buat pdf otomatis"),
            intent("review", "Periksa catatan harian", "field:daily", "periksa laporan hari ini", "pemeriksaan catatan harian", "cek laporan petugas"),
            intent("records", "Catatan lokasi", "records", "buka catatan", "laporan tersimpan", "edit catatan", "riwayat catatan"),
            intent("summary", "Ringkasan lokasi", "site-overview", "buka ringkasan", "ringkasan lokasi", "lihat progres dan stok", "dashboard pekerjaan"),
            intent("profile", "Profil dan akun", "workspace", "buka profil", "profil akun", "nama pencatat", "jabatan akun", "pendaftaran akun"),
            intent("roles", "Lokasi dan tugas lapangan", "work:roles", "ganti tugas", "ganti jobdesk", "pilih jobdesk", "pilih lokasi", "ganti lokasi"),
            intent("backup", "Cadangan lokal", "backup:home", "buat cadangan", "cadangkan data", "backup data", "salinan data"),
            intent("fuel-receipt", "BBM datang ke tangki", "list:fuel", "solar baru datang ke tangki", "truk tangki mengantar solar ke gudang", "terima pasokan bahan bakar", "stok solar masuk lagi"),
            intent("fuel-allocation", "Pengeluaran buku BBM dari pengisian unit", "pick-fuel:issue", "alokasikan pengeluaran dari pengisian unit yang tersimpan", "kurangi buku solar sesuai bukti pengisian alat", "hubungkan pengisian unit dengan pengeluaran stok"),
            intent("stock-receipt", "Catat barang masuk", "edit:movement", "barang datang tambah persediaan", "catat penerimaan filter dari pemasok", "barang yang sudah terdaftar masuk gudang lagi"),
            intent("stock-issue", "Catat barang keluar", "edit:movement", "suku cadang diambil dari gudang", "catat pengeluaran barang untuk perbaikan alat", "stok barang berkurang karena dipakai"),
            intent("stock-opening", "Catat stok awal barang", "edit:movement", "masukkan saldo pembukaan barang", "catat stok awal hasil pendataan gudang", "jumlah persediaan sebelum transaksi pertama"),
            intent("request-ready", "Siapkan permintaan barang tersimpan", "supply:requests", "permintaan sudah diperiksa siap diminta", "nyatakan permintaan barang siap diajukan", "lanjutkan draf permintaan barang untuk gudang"),
            intent("delivery-new", "Buat DO baru", "supply:transfer-edit:new", "buat dokumen surat jalan baru", "siapkan delivery order dari gudang", "buat daftar barang yang akan dikirim"),
            intent("delivery-receive", "Terima barang dari DO", "supply:transfers", "barang surat jalan sudah diterima", "catat jumlah yang benar-benar sampai sesuai DO", "periksa penerimaan kiriman dari karangan"),
            intent("delivery-event", "Catat perjalanan dan serah terima DO", "supply:transfers", "catat DO sedang di perjalanan", "kiriman sedang dibawa ke lokasi", "perbarui kabar perjalanan pengiriman"),
            intent("stock-reconcile", "Keputusan selisih hasil hitung stok", "supply:reviews", "tentukan hasil rekonsiliasi selisih stok", "putuskan selisih hitung fisik gudang", "periksa dan catat keputusan penyesuaian buku stok"),
            intent("attendance-in", "Absen masuk dengan selfie", "attendance:home", "mulai bekerja ingin absen masuk", "saya baru datang mau presensi masuk", "check in sebelum mulai shift"),
            intent("attendance-out", "Absen pulang dengan selfie", "attendance:home", "saya sudah selesai kerja mau absen pulang", "check out setelah shift selesai", "presensi pulang sebelum meninggalkan lokasi"),
            intent("attendance-shift", "Atur jadwal shift", "attendance:shift", "buat jadwal giliran kerja karyawan", "susun shift karyawan", "atur jadwal masuk pulang petugas"),
            intent("support", "Catat hasil pekerjaan pendukung", "field:edit:support:", "catat hasil drainase yang dikerjakan", "laporkan penyelesaian gorong-gorong tambahan", "progres pekerjaan pendukung lapangan"),
            intent("material-stock", "Daftarkan jenis material", "field:edit:materialStock:", "daftarkan jenis material timbunan", "tambahkan katalog bahan pekerjaan jalan", "buat jenis material lapangan"),
            intent("material-receipt", "Catat penerimaan material dari ritase", "field:edit:material:", "terima material yang diangkut dump truck", "catat material datang sesuai tiket ritase terukur", "material timbunan sudah diterima di area pekerjaan"),
            intent("material-use", "Catat pemakaian material", "field:edit:material:", "catat material yang dipakai untuk pekerjaan jalan", "jumlah material timbunan yang digunakan", "pemakaian bahan pada area pekerjaan"),
            intent("legacy-constraint-new", "Catat kendala umum", "edit:constraint", "catat kendala umum", "rekam hambatan pada catatan kendala lama", "tambahkan kendala umum proyek"),
            intent("legacy-constraint-edit", "Ubah kendala umum", "list:constraint", "ubah kendala umum", "perbaiki isi catatan kendala lama", "revisi kendala umum yang tersimpan"),
            intent("movement-edit", "Koreksi barang masuk atau keluar", "list:movement", "ubah pergerakan barang", "perbaiki catatan penerimaan stok", "revisi jumlah barang keluar yang sudah dicatat"),
            intent("report-brief", "Lengkapi ringkasan harian", "reports:brief", "lengkapi ringkasan harian", "isi cuaca dan arahan kerja hari ini", "catat kondisi keselamatan dan rencana besok"),
            intent("context-choose", "Ganti lokasi dan tugas lapangan", "work:roles", "pindah lokasi kerja", "pilih site dan jobdesk kerja saya", "ubah tugas saya ke lokasi lain"),
            intent("record-history", "Baca riwayat catatan", "records", "lihat riwayat catatan", "periksa versi sebelumnya dari laporan", "tampilkan sejarah perubahan catatan"),
            intent("working-discard", "Buang perubahan sementara", "records", "buang perubahan sementara catatan", "hapus revisi sementara pada catatan", "buang salinan kerja yang belum selesai"),
            intent("app-update-check", "Periksa pembaruan aplikasi", "status", "periksa pembaruan aplikasi", "cek apakah ada versi apk terbaru", "lihat ketersediaan update aplikasi"),
            intent("plan-delete", "Hapus rencana dari daftar", "planning:list:plan", "hapus rencana pekerjaan", "singkirkan rencana kerja dari daftar", "buang baseline yang sudah tidak dipakai"),
            intent("route-delete", "Hapus jalur tersimpan", "maps", "hapus jalur tersimpan", "buang rute peta yang tersimpan", "singkirkan jalur lama dari daftar"),
            intent("unit-delete", "Hapus unit dari daftar", "list:unit", "hapus unit", "singkirkan alat terdaftar dari daftar", "buang unit yang salah didaftarkan"),
            intent("stock-delete", "Hapus barang dari daftar", "list:stock", "hapus barang", "singkirkan sparepart yang salah didaftarkan", "buang barang terdaftar dari inventaris"),
            intent("fuel-delete", "Hapus catatan pengisian BBM", "list:fuel", "hapus catatan BBM", "buang catatan pengisian solar yang salah", "singkirkan catatan penggunaan bahan bakar dari daftar"),
            intent("project-clear", "Bersihkan data satu lokasi", "project:home", "kosongkan semua data proyek", "bersihkan seluruh data proyek pada lokasi ini", "reset semua data site ini"),
            intent("site-add", "Tambah lokasi kerja", "sites:home", "tambah lokasi kerja", "daftarkan site baru perusahaan", "buat lokasi tugas baru"),
            intent("site-delete", "Hapus lokasi kerja", "sites:home", "hapus lokasi kerja", "nonaktifkan lokasi kerja perusahaan", "buang site dari daftar lokasi"),
            intent("delivery-edit", "Ubah DO tersimpan", "supply:transfers", "ubah DO", "revisi dokumen surat jalan tersimpan", "koreksi delivery order yang masih draf"),
            intent("request-edit", "Ubah permintaan barang", "supply:requests", "ubah permintaan barang", "revisi kebutuhan barang pada draf permintaan", "koreksi permintaan sparepart yang belum diajukan"),
            intent("request-delivery", "Buat DO dari permintaan", "supply:transfer-edit:new", "buat DO dari permintaan barang", "siapkan surat jalan berdasarkan permintaan asli", "buat pengiriman DO mengacu permintaan site"),
            intent("delivery-cancel", "Batalkan DO sebelum penyerahan", "supply:transfers", "batalkan DO", "urungkan dokumen surat jalan sebelum diserahkan", "batalin delivery order yang masih draf"),
            intent("reconcile-cancel", "Batalkan keputusan stok", "supply:reviews", "batalkan keputusan stok", "urungkan penyesuaian stok yang disetujui", "batalin keputusan rekonsiliasi persediaan"),
            intent("attendance-roster", "Ambil daftar pekerja untuk offline", "attendance:roster", "ambil daftar pekerja", "perbarui daftar karyawan dan penempatan", "unduh daftar tenaga kerja agar tersedia offline"),
            intent("attendance-sync", "Kirim antrean absensi", "attendance:sync", "kirim absensi", "sinkronkan catatan kehadiran ke kantor", "unggah antrean presensi yang belum terkirim"),
            intent("attendance-server-recap", "Baca rekap absensi server", "attendance:recap", "baca rekap absensi", "lihat rekap kehadiran tim dari kantor", "tampilkan laporan kehadiran seluruh petugas"),
            intent("office-connect", "Periksa sambungan kantor", "office:home", "periksa sambungan kantor", "cek koneksi layanan perusahaan", "pastikan server kantor sudah terhubung"),
            intent("office-send", "Kirim laporan ke kantor", "office:home", "kirim laporan ke kantor", "teruskan laporan pekerjaan ke pusat", "unggah laporan yang belum terkirim ke kantor"),
            intent("office-receipt", "Periksa tanda terima laporan", "office:home", "periksa tanda terima laporan", "cek bukti penerimaan laporan di kantor", "pastikan status pengiriman laporan sudah masuk"),
            intent("office-resume-preview", "Lihat catatan akun di server", "office:home", "lihat catatan di server", "pratinjau pekerjaan akun dari kantor", "baca data akun pada layanan dulu"),
            intent("office-resume-apply", "Ambil catatan akun ke perangkat", "office:home", "ambil catatan dari server", "unduh pekerjaan akun dari kantor", "kembalikan catatan akun dari layanan ke perangkat"),
            intent("office-conflict-submit", "Ajukan perbedaan ke pengelola", "office:home", "ajukan konflik laporan ke pengelola", "minta admin memeriksa perbedaan versi laporan", "serahkan konflik catatan kepada pengelola"),
            intent("office-conflict-align", "Ikuti keputusan pengelola", "office:home", "ikuti keputusan pengelola", "selaraskan catatan dengan pilihan admin", "terapkan keputusan pengelola agar dapat lanjut edit"),
            intent("sources-references", "Perbarui acuan pekerjaan", "references:home", "perbarui acuan pekerjaan", "unduh referensi bersama kantor", "segarkan acuan pekerjaan untuk site ini"),
            intent("sources-operational", "Ambil sumber pekerjaan tim", "operational:home", "ambil sumber operasional tim", "perbarui bukti pekerjaan yang diterima", "unduh sumber progres dan ritase dari tim"),
            intent("sources-resource-book", "Perbarui buku persediaan", "resources:home", "perbarui buku persediaan", "segarkan buku stok seluruh site", "ambil saldo persediaan seluruh petugas"),
            intent("help", "Bantuan halaman", "", "bantuan halaman ini", "jelaskan halaman ini", "cara mengisi halaman ini"));

    /**
     * Holds only static members; no instances are created.
     */
    private NativeAssistantBrain() {}

    /**
     * Wraps the varargs examples in an immutable list. List.of rejects null elements, so a null
     * example in INTENTS would fail class initialisation.
     */
    private static Intent intent(String key, String title, String route, String... examples) {
        return new Intent(key, title, route, List.of(examples));
    }

    /**
     * Runs the checks in a fixed order and returns at the first one that gives a reply, so moving
     * a step changes which queries it sees. For example facts() runs before jobGuide(), so 'berapa
     * unit' gets snapshot figures rather than a job guide. Null text, route, site and form become
     * empty values, while snapshot stays null and facts() handles that case. A null context skips
     * the semantic ranking.
     */
    static Result respond(Context context, String raw, String route, String site, String role, JSONObject form, JSONObject snapshot) {
        // The trimmed raw text is used for the length check and for parsing form commands. q is
        // the normalized form (lower case, accents removed, punctuation turned into spaces) that
        // every keyword and regex test reads.
        String text = raw == null ? "" : raw.trim();
        String q = normalize(text);
        String currentRoute = route == null ? "" : route;
        String activeSite = site == null ? "" : site;
        JSONObject state = form == null ? new JSONObject() : form;
        // The length limit is checked on the trimmed text before any matching, and this reply
        // carries no actions.
        if (text.length() > 6000) return result("Pesannya terlalu panjang. Sebutkan satu pekerjaan atau satu kolom yang ingin dibantu.", List.of(), GUIDE);
        // A blank normalized query, such as one made only of punctuation, or exactly one of these
        // greetings gets the welcome text. 'halo bro' is not in the set and continues to the later
        // checks.
        if (q.isBlank() || Set.of("halo", "hai", "test", "tes", "bro", "apa kabar").contains(q)) return welcome(role, activeSite);
        // Explicit field commands come first, so 'isi ...', 'pilih ...', 'centang ...' or 'tekan
        // ...' are not ranked as intents. A null result means the text was not such a command.
        Result command = fieldCommand(text, currentRoute, state);
        if (command != null) return command;
        // 'isi formulir' starts with isi, so fieldCommand already answered it if the form had
        // entries. With no entries it reaches this line, and firstEmpty asks the user to open a
        // form first.
        if (q.matches(".*\\b(bantu isi|bantu mengisi|isi formulir|lanjut isi|kolom berikutnya)\\b.*"))
            return firstEmpty(state, currentRoute);
        // Free-text requests to delete, reset, approve, send or save are only explained, never
        // turned into actions. Queries that mention laporan, absensi or cadangan, or that
        // NativeAssistantSemanticTasks.reviewedPurpose accepts, continue to the matchers.
        if (q.matches(".*\\b(hapus|kosongkan|reset|pulihkan|setujui|kirim|simpan)\\b.*")
                && !q.contains("laporan") && !q.contains("absensi") && !q.contains("cadangan")
                && !NativeAssistantSemanticTasks.reviewedPurpose(text))
            return result("Untuk tindakan ini, periksa rinciannya lalu gunakan tombol aplikasi sendiri. Saya dapat menjelaskan langkahnya tanpa mengubah data.",
                    List.of(action("help", "Baca bantuan halaman", currentRoute, "", "", false)), GUIDE);
        // A declined text is refused unless permittedPrompt accepts it. The same call decides on
        // the next line whether task proposals may be offered.
        if (NativeAssistantLanguage.declined(text)
                && !NativeAssistantSemanticTasks.permittedPrompt(text))
            return result("Baik, perintah itu tidak saya jalankan.", List.of(), GUIDE);
        // When true, ranked intents are first offered as task proposals through taskMeaning, and
        // plain guidance is used only if that returns null.
        boolean operationalMeaning = NativeAssistantSemanticTasks.permittedPrompt(text);
        // Site figures take precedence over all intent ranking. facts returns null unless the
        // query both asks for an amount and names a topic it covers.
        Result factual = facts(q, activeSite, snapshot);
        if (factual != null) return factual;
        // Any query that mentions these words gets this fixed notice, even if it also contains an
        // intent phrase.
        if (q.contains("konstruksi") || q.contains("precast"))
            return result("Bagian Konstruksi & Precast masih dalam pengembangan. Panduan pekerjaan yang tersedia saat ini ada pada Infrastruktur.",
                    List.of(open("Pilih bidang pekerjaan", "work:fields")), GUIDE);
        // Job-desk guides are tried before the intent tables. jobGuide itself steps aside when the
        // query exactly equals an intent example.
        Result job = jobGuide(q, role, activeSite);
        if (job != null) return job;
        // These capability questions match as whole phrases anywhere in q and get the same welcome
        // as a greeting.
        if (q.matches(".*\\b(apa yang bisa|bisa apa|bisa bantu apa|cara pakai aplikasi|cara menggunakan aplikasi)\\b.*"))
            return welcome(role, activeSite);
        // Only these exact short requests get help for the current page. Longer text such as
        // 'bantuan halaman ini' reaches the help intent through lexical ranking.
        if (q.equals("bantuan") || q.equals("tolong") || q.equals("bantu saya") || q.equals("jelaskan") || q.equals("cara isi"))
            return pageHelp(currentRoute);

        // Lexical scores are 100, 92, or between about 86 and 93 (see lexical), so the thresholds
        // below separate exact phrases from contained ones.
        List<Ranked> lexical = lexical(q);
        Result meaning = null;
        // A confident lexical hit needs a score of at least 90 and a lead of 5 over the next
        // intent. For example 'tolong buka peta' simplifies to the maps example 'buka peta' and
        // scores 100; if another intent scored 87, the lead of 13 returns the maps guide.
        if (!lexical.isEmpty() && lexical.get(0).score() >= 90
                && (lexical.size() == 1 || lexical.get(0).score() - lexical.get(1).score() >= 5)) {
            // single=true asks taskMeaning for at most one proposal, matching the one confident
            // intent.
            if (operationalMeaning) meaning = taskMeaning(lexical, text, GUIDE, true);
            return meaning != null ? meaning : guide(lexical.get(0).intent(), currentRoute, GUIDE);
        }
        // Two or more lexical hits within 5 points, with the best at 75 or above, count as
        // ambiguous. For example scores of 87 and 86.5 differ by 0.5, so the user gets a choice
        // list instead of a guess.
        if (lexical.size() > 1 && lexical.get(0).score() >= 75
                && lexical.get(0).score() - lexical.get(1).score() < 5) {
            // single=false lets taskMeaning offer up to three proposals, one for each near-tied
            // intent.
            if (operationalMeaning) meaning = taskMeaning(lexical, text, GUIDE, false);
            return meaning != null ? meaning : clarify(lexical, GUIDE);
        }
        // Embedding runs only when a context is given and the thread is not the main looper,
        // because it loads a model and embeds every intent. A thread with no looper at all also
        // qualifies. On the main thread the query goes straight to the lexical fallback below.
        if (context != null && Looper.myLooper() != Looper.getMainLooper()) {
            List<Ranked> semantic = semantic(context, text);
            // Uses the same confidence rule as the lexical branch, but on cosine scores with
            // MIN_SIMILARITY and MIN_MARGIN.
            if (!semantic.isEmpty() && semantic.get(0).score() >= MIN_SIMILARITY
                    && (semantic.size() == 1 || semantic.get(0).score() - semantic.get(1).score() >= MIN_MARGIN)) {
                if (operationalMeaning) meaning = taskMeaning(semantic, text, SEMANTIC, true);
                return meaning != null ? meaning : guide(semantic.get(0).intent(), currentRoute, SEMANTIC);
            }
            // A best cosine score of at least 0.45 that failed the confidence test gives a
            // clarification built from the top semantic intents.
            if (!semantic.isEmpty() && semantic.get(0).score() >= 0.45) {
                if (operationalMeaning) meaning = taskMeaning(semantic, text, SEMANTIC, false);
                return meaning != null ? meaning : clarify(semantic, SEMANTIC);
            }
        }
        // Reached when the semantic ranking was skipped or too weak. By the branches above, the
        // only non-empty lexical case left is a single hit scoring below 90, such as a contained
        // phrase at 86, and it is offered as a one-item choice.
        if (!lexical.isEmpty() && lexical.get(0).score() >= 70) return clarify(lexical, GUIDE);
        // Fallback reply offering two fixed starting routes and help for the current page.
        return result("Saya belum yakin maksudmu. Sebutkan pekerjaan yang ingin dibantu, misalnya \u2018ubah DO\u2019, \u2018catat progres\u2019, \u2018baca riwayat\u2019, atau \u2018berapa stok BBM\u2019.",
                List.of(open("Rencana pekerjaan", "planning:menu"), open("Barang & suku cadang", "list:stock"), action("help", "Bantuan halaman ini", currentRoute, "", "", false)), GUIDE);
    }

    /**
     * Parses one explicit command about a visible form entry and turns it into a single action
     * proposal, or into a refusal or hint. It returns null when the text is not such a command, so
     * respond continues. Commands are matched on the raw text, so labels keep their case for
     * display, while entries are compared by normalized label.
     */
    private static Result fieldCommand(String text, String route, JSONObject state) {
        String q = normalize(text);
        // 'isi Nomor lambung: EX-01' gives the verb isi, the target 'Nomor lambung' and the value
        // 'EX-01'. The lazy target stops at the first ':' or '=', so the value may itself contain
        // those signs, and it may be empty, as in 'isi Catatan:'.
        Matcher fill = Pattern.compile("(?is)^\\s*(isi|isikan|ubah|pilih)\\s+(.+?)\\s*[:=]\\s*(.*?)\\s*$").matcher(text);
        // 'hapus centang' and 'jangan centang' are tried before plain 'centang' and propose
        // unchecking; only the plain verb proposes checking.
        Matcher check = Pattern.compile("(?is)^\\s*(hapus centang|jangan centang|centang)\\s+(.+?)\\s*$").matcher(text);
        // A tap command carries no value, and the resulting action stores no value key.
        Matcher tap = Pattern.compile("(?is)^\\s*(tekan|ketuk|klik)\\s+(.+?)\\s*$").matcher(text);
        String target;
        String kind;
        String value = "";
        boolean proposed = false;
        if (fill.matches()) {
            // 'pilih' needs an exact option match later on, while isi, isikan and ubah fill in
            // free text.
            kind = fill.group(1).equalsIgnoreCase("pilih") ? "choose_option" : "fill_text";
            target = fill.group(2).trim();
            value = fill.group(3).trim();
        } else if (check.matches()) {
            proposed = check.group(1).equalsIgnoreCase("centang");
            target = check.group(2).trim();
            kind = "set_checked";
        } else if (tap.matches()) {
            target = tap.group(2).trim();
            kind = "tap";
        } else if (q.matches("^(isi|isikan|ubah|pilih)\\b.*") && entries(state).length() > 0) {
            return result("Sebutkan nama kolom dan nilainya. Contoh: \u2018isi Nomor lambung: EX-01\u2019 atau \u2018pilih Jenis unit: Excavator\u2019. Saya hanya menawarkan isian pada kolom yang sedang terlihat.", List.of(), GUIDE);
        } else return null;

        // The form state carries the route it was read from. If that route differs from the
        // current one, the entries are stale and no proposal is made; a state without a route key
        // defaults to the current route and passes.
        if (!state.optString("route", route).equals(route))
            return result("Halaman sudah berubah. Baca kembali formulir yang sedang terbuka sebelum menyiapkan isian.", List.of(), GUIDE);
        // Checked on the typed target before matching, so a request naming a private field, a
        // save- or send-style button, or an attestation checkbox is refused even when no such
        // entry exists.
        if (privateLabel(target) || kind.equals("tap") && manualTap(target) || kind.equals("set_checked") && attestation(target))
            return result("Bagian ini harus kamu isi, periksa, atau tekan sendiri pada aplikasi. Nilai pribadi dan persetujuan tidak saya ambil alih.", List.of(), GUIDE);
        // Only enabled, visible, non-private entries of the same action type as the command are
        // considered.
        List<JSONObject> matches = matching(entries(state), target, kind);
        // Several matches are listed by label, at most four, so the user can repeat the command
        // with the full name. No match gets a message saying which parts stay manual.
        if (matches.size() != 1) {
            if (matches.size() > 1) {
                StringBuilder options = new StringBuilder("Ada beberapa kolom yang mirip. Sebutkan nama lengkapnya: ");
                for (int i = 0; i < Math.min(4, matches.size()); i++) {
                    if (i > 0) options.append("; ");
                    options.append(matches.get(i).optString("label"));
                }
                return result(options + ".", List.of(), GUIDE);
            }
            return result("Saya tidak menemukan kolom atau tombol \u2018" + shortText(target, 120) + "\u2019 yang dapat dibantu pada halaman ini. Buka formulirnya dahulu, lalu gunakan nama kolom yang tampil. Bagian simpan, kirim, persetujuan dan data pribadi tetap dikerjakan sendiri.",
                    List.of(), GUIDE);
        }
        JSONObject entry = matches.get(0);
        String type = entry.optString("type");
        String label = entry.optString("label");
        // Checked again on the matched label because a partial match can land on a blocked
        // control. For example 'tekan data' partially matches a button labelled 'Simpan data', and
        // that label trips manualTap.
        if (privateLabel(label) || kind.equals("tap") && manualTap(label) || kind.equals("set_checked") && attestation(label))
            return result("Bagian ini perlu kamu periksa dan kerjakan sendiri melalui aplikasi.", List.of(), GUIDE);
        // An entry without an id cannot be addressed by the action, so it is treated like a
        // disabled one.
        if (!entry.optBoolean("enabled", true) || entry.optString("id").isBlank())
            return result("Kolom tersebut belum aktif. Lengkapi pilihan sebelumnya atau gunakan formulir aplikasi.", List.of(), GUIDE);
        // resolved becomes the action's value: the exact option text for a choice, a boolean for a
        // checkbox, or the raw text for fill_text.
        Object resolved = value;
        if (kind.equals("choose_option")) {
            JSONArray options = entry.optJSONArray("options");
            List<String> exact = new ArrayList<>();
            for (int i = 0; options != null && i < options.length(); i++) {
                String option = options.optString(i);
                // Options are compared after normalization, so 'excavator' selects 'Excavator',
                // and the value proposed is the option as written in the list.
                if (normalize(option).equals(normalize(value))) exact.add(option);
            }
            // No match, or two options that normalize to the same text, is rejected, and up to
            // eight of the visible options are shown.
            if (exact.size() != 1) {
                StringBuilder actual = new StringBuilder();
                for (int i = 0; options != null && i < Math.min(8, options.length()); i++) {
                    if (i > 0) actual.append(", ");
                    actual.append(options.optString(i));
                }
                return result("Pilihan \u2018" + shortText(value, 80) + "\u2019 belum cocok tepat dengan daftar \u2018" + label + "\u2019. Pilihan yang terlihat: " + (actual.length() == 0 ? "gunakan daftar aplikasi" : actual) + ". Pilih satu nama yang sama dengan daftar.", List.of(), GUIDE);
            }
            resolved = exact.get(0);
        } else if (kind.equals("set_checked")) {
            // true for 'centang', false for 'hapus centang' and 'jangan centang'.
            resolved = proposed;
        } else if (kind.equals("fill_text")) {
            // Newlines and tabs are allowed. Any other control character, or more than 4096
            // characters, rejects the value.
            if (value.length() > 4096 || value.matches("(?s).*[\\p{Cntrl}&&[^\\n\\t]].*"))
                return result("Nilai terlalu panjang atau berisi karakter yang tidak dapat dipakai. Isi satu kolom dengan teks biasa.", List.of(), GUIDE);
            // inputType follows Android's InputType bit layout. A missing value reads as 0, whose
            // class is neither text nor number, so no type-specific check below applies.
            int inputType = entry.optInt("inputType", 0);
            int variation = inputType & InputType.TYPE_MASK_VARIATION;
            int classType = inputType & InputType.TYPE_MASK_CLASS;
            // Password variations of text and number fields are refused even when the label passed
            // privateLabel.
            if (classType == InputType.TYPE_CLASS_TEXT && Set.of(
                    InputType.TYPE_TEXT_VARIATION_PASSWORD,
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                    InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD).contains(variation)
                    || classType == InputType.TYPE_CLASS_NUMBER
                    && variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD)
                return result("Kolom pribadi ini harus diisi sendiri pada aplikasi.",
                        List.of(), GUIDE);
            // A number must be plain digits with an optional sign and at most one '.' or ','
            // separator. '125' and '12,5' pass, while '1.250,5' and '125 m' are refused.
            if (classType == InputType.TYPE_CLASS_NUMBER && !value.matches("[-+]?\\d+(?:[.,]\\d+)?"))
                return result("Kolom \u2018" + label + "\u2019 membutuhkan angka. Sebutkan nilainya tanpa satuan, misalnya \u2018isi " + label + ": 125\u2019.", List.of(), GUIDE);
        }
        // Only non-tap actions carry a value. The route is left empty because the action targets
        // an entry on the current page by its id.
        JSONObject action = action(type, (kind.equals("tap") ? "Buka " : "Terapkan ") + label,
                "", entry.optString("id"), resolved, !kind.equals("tap"));
        // Replaces the empty detail set by action() with a note that matches the kind of proposal.
        NativeJson.put(action, "detail", kind.equals("tap")
                ? "Tombol pada halaman yang sedang dibaca."
                : "Periksa usulan sebelum diterapkan. Formulir belum disimpan.");
        return result((kind.equals("tap") ? "Saya menemukan tombol \u2018" + label + "\u2019. Periksa usulan di bawah sebelum membukanya."
                : "Usulan untuk \u2018" + label + "\u2019 sudah siap. Periksa lalu terapkan; ini hanya mengubah isian formulir, belum menyimpan catatan."), List.of(action), GUIDE);
    }

    /**
     * Walks the readable entries in order and asks about the first text field left blank, or the
     * first choice still on its placeholder, so the user fills one field per turn. Entries of
     * other types, such as checkboxes and buttons, are skipped and never asked about.
     */
    private static Result firstEmpty(JSONObject state, String route) {
        JSONArray entries = entries(state);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry == null || !entry.optBoolean("enabled", true) || !entry.optBoolean("visible", true) || privateLabel(entry.optString("label"))) continue;
            String type = entry.optString("type");
            String value = entry.optString("value");
            if (type.equals("fill_text") && value.isBlank()) return result("Mulai dari \u2018" + entry.optString("label") + "\u2019. Apa isinya? Ketik \u2018isi " + entry.optString("label") + ": ...\u2019. Saya tidak mengisi angka atau kejadian yang belum kamu berikan.", List.of(), GUIDE);
            // A choice counts as empty when it is blank or its shown value starts with 'pilih ',
            // as with a 'Pilih unit' placeholder.
            if (type.equals("choose_option") && (value.isBlank() || normalize(value).startsWith("pilih "))) {
                JSONArray options = entry.optJSONArray("options");
                StringBuilder choices = new StringBuilder();
                // Up to six options are quoted as a hint.
                for (int option = 0; options != null && option < Math.min(6, options.length()); option++) {
                    if (option > 0) choices.append(", ");
                    choices.append(options.optString(option));
                }
                return result("Pilih \u2018" + entry.optString("label") + "\u2019 terlebih dahulu. " + (choices.length() == 0 ? "Gunakan daftar yang tampil." : "Pilihan: " + choices + ".") + " Ketik \u2018pilih " + entry.optString("label") + ": nama pilihan\u2019.", List.of(), GUIDE);
            }
        }
        // Entries that exist but are all filled lead to a final-check message; no entries at all
        // means no form is open.
        return entries.length() > 0
                ? result("Kolom yang dapat saya baca sudah terisi. Periksa kembali isinya dan lengkapi foto atau pemeriksaan yang diminta. Tekan Simpan sendiri setelah semuanya benar.", List.of(action("help", "Baca petunjuk halaman", route, "", "", false)), GUIDE)
                : result("Buka formulir pekerjaan yang ingin diisi dahulu. Saya dapat membantu kolom yang terlihat. Data pribadi, foto, tanggal khusus, penyimpanan dan persetujuan tetap diperiksa pada aplikasi.", List.of(action("help", "Bantuan halaman ini", route, "", "", false)), GUIDE);
    }

    /**
     * Answers amount questions from the device snapshot, but only for the active site. A blank
     * site, or a snapshot whose site differs, gets a notice instead of figures from another site.
     * Fuel questions return a fuel-only block; other topics add one line each, so 'berapa unit dan
     * barang' gets both the unit count and the item count.
     */
    private static Result facts(String q, String activeSite, JSONObject snapshot) {
        // Both a question word and a topic are required; 'stok barang' has no question word, so
        // facts returns null.
        boolean question = q.matches(".*\\b(berapa|jumlah|total|sisa|saldo|ringkas|ringkaskan)\\b.*");
        boolean relevant = has(q, "bbm", "solar", "bahan bakar") || has(q, "alat", "unit")
                || has(q, "barang", "sparepart", "sperpart", "suku cadang")
                || has(q, "rencana", "progres", "progress")
                || has(q, "ringkas", "ringkaskan", "catatan", "draf");
        if (!question || !relevant) return null;
        if (snapshot == null || activeSite.isBlank() || !activeSite.equals(snapshot.optString("site")))
            return result("Ringkasan untuk lokasi pilihan belum tersedia. Saya tidak memakai angka dari lokasi lain. Buka Ringkasan lokasi untuk memeriksanya.",
                    List.of(open("Ringkasan lokasi", "site-overview")), FACTS);
        // siteLabel is preferred for display and falls back to the site key.
        String scope = snapshot.optString("siteLabel", activeSite);
        String date = snapshot.optString("date");
        StringBuilder lines = new StringBuilder("Catatan perangkat \u00b7 " + scope + (date.isBlank() ? "" : " \u00b7 " + date) + "\n");
        // Fuel takes precedence over the other topics in the same query, and the method returns
        // inside this block.
        if (has(q, "bbm", "solar", "bahan bakar")) {
            // Measured consumption is not in the snapshot, so a consumption question gets this
            // notice plus the filling figures, never an estimate.
            if (has(q, "pemakaian", "konsumsi"))
                lines.append("Pemakaian terukur belum disertakan pada ringkasan ini.\n");
            lines.append("Saldo stok BBM: ").append(number(snapshot, "stockFuelL", " L", true))
                    .append("\nPengisian ke unit hari ini: ")
                    .append(number(snapshot, "fuelFillingTodayL", " L", false))
                    .append("\nKumulatif pengisian tercatat: ")
                    .append(number(snapshot, "fuelFillingCumulativeL", " L", false))
                    .append("\nRingkasan liter mencakup semua jenis BBM yang tercatat. Pengisian berbeda dari pemakaian terukur. Pemakaian tidak saya tebak dari jumlah pengisian.");
            var reasons = snapshot.optJSONObject("reasons");
            // When the stock figure is JSON null, the snapshot may supply a reason text explaining
            // why it is unknown, and that text is appended.
            if (snapshot.isNull("stockFuelL") && reasons != null
                    && !reasons.optString("stockFuelL").isBlank())
                lines.append("\n").append(reasons.optString("stockFuelL"));
            return result(lines.toString(), List.of(open("Periksa data BBM", "list:fuel")), FACTS);
        }
        // The count is worded so it is not read as a number of units currently working.
        if (has(q, "alat", "unit"))
            lines.append("Unit terdaftar: ").append(number(snapshot, "unitCount", " unit", false))
                    .append(". Jumlah ini tidak menyatakan semuanya sedang bekerja.\n");
        if (has(q, "barang", "sparepart", "sperpart", "suku cadang"))
            lines.append("Jenis barang terdaftar: ").append(number(snapshot, "stockItemCount", " item", false))
                    .append(". Jumlah ini mencakup katalog semua kategori, bukan saldo kuantitas setiap barang atau jumlah khusus suku cadang.\n");
        if (has(q, "rencana", "progres", "progress"))
            lines.append("Rencana tersimpan: ").append(number(snapshot, "planCount", " rencana", false))
                    .append(". Persentase progres belum disertakan pada ringkasan yang saya terima; periksa rencananya.\n");
        // Records and drafts are shown for summary words, or when no other topic was named. For
        // example 'jumlah catatan' lands only here, while 'berapa unit' skips it.
        if (has(q, "ringkas", "ringkaskan", "catatan", "draf") || (!has(q, "alat", "unit") && !has(q, "barang", "sparepart", "sperpart", "suku cadang") && !has(q, "rencana", "progres", "progress")))
            lines.append("Catatan tersimpan: ").append(number(snapshot, "savedRecordCount", " catatan", false))
                    .append("\nDraf: ").append(number(snapshot, "draftCount", " draf", false));
        return result(lines.toString().trim(), List.of(open("Ringkasan lokasi", "site-overview")), FACTS);
    }

    /**
     * Formats a snapshot figure without scientific notation. Missing, JSON null, non-numeric or
     * non-finite values read 'Belum diketahui', and so do negatives unless allowNegative is set;
     * allowed negatives get a warning suffix. For example a double 1.0E7 with unit ' L' becomes
     * '10000000 L', and 1250.50 becomes '1250.5 L'.
     */
    private static String number(JSONObject snapshot, String key, String unit, boolean allowNegative) {
        Object value = snapshot.opt(key);
        if (!(value instanceof Number number) || !Double.isFinite(number.doubleValue())
                || !allowNegative && number.doubleValue() < 0) return "Belum diketahui";
        // Converting through toString keeps the digits a double prints rather than its exact
        // binary expansion.
        BigDecimal decimal = number instanceof BigDecimal big ? big : new BigDecimal(number.toString());
        return decimal.stripTrailingZeros().toPlainString() + unit
                + (number.doubleValue() < 0 ? " (saldo negatif, perlu diperiksa)" : "");
    }

    /**
     * Builds a job-desk guide when the query names a job or asks about tasks, or returns null so
     * respond continues.
     */
    private static Result jobGuide(String q, String role, String site) {
        // Without one of these job words the guide is skipped entirely.
        if (!has(q, "tugas", "jobdesk", "jabatan", "pekerjaan", "pekerjaan mereka", "kerjaan", "laporan operator", "laporan driver", "laporan mekanik")) return null;
        // A query that equals an intent example is left to that intent's guide, unless it names a
        // worker's report.
        List<Ranked> exact = lexical(q);
        // For example 'tugas harian unit' equals an assignment example, scores 100 and is left to
        // that intent. 'laporan operator' also scores 100, but it names a worker's report and
        // still gets the operator guide.
        if (!exact.isEmpty() && exact.get(0).score() >= 100
                && !has(q, "laporan operator", "laporan driver", "laporan mekanik")) return null;
        // A listing request returns every job desk from NativeJobDesk.all().
        if (has(q, "semua jobdesk", "daftar jobdesk", "berapa jobdesk", "pekerjaan mereka")) {
            StringBuilder all = new StringBuilder("Pekerjaan yang tersedia:\n");
            for (NativeJobDesk desk : NativeJobDesk.all())
                all.append("\u2022 ").append(desk.title()).append(": ").append(desk.description()).append('\n');
            return result(all.toString(), List.of(open("Pilih lokasi & tugas", "work:roles")), GUIDE);
        }
        String requested = jobId(q);
        // A named job takes precedence. With none named, a phrase such as 'tugas saya' falls back
        // to the caller's role; otherwise the blank id is looked up, and if find gives null,
        // respond continues.
        NativeJobDesk desk = NativeJobDesk.find(requested.isBlank() && has(q, "tugas saya", "kerjaan saya", "jobdesk saya", "mulai kerja") ? role : requested);
        if (desk == null) return null;
        // The desk returned by atSite for the active site supplies the title, description and
        // actions below.
        desk = desk.atSite(site);
        StringBuilder answer = new StringBuilder(desk.title() + "\n" + desk.description() + "\n\nMulai dari:\n");
        List<JSONObject> actions = new ArrayList<>();
        int number = 0;
        // Every primary action is numbered in the text, but only the first three become buttons.
        for (NativeJobDesk.Action action : desk.primaryActions()) {
            answer.append(++number).append(". ").append(action.title()).append('\n');
            if (actions.size() < 3) actions.add(open(action.title(), action.route()));
        }
        // Operators get an extra line that separates their hour-meter records from driver trip
        // reports.
        if (desk.id().equals("operator"))
            answer.append("Operator mencatat kerja alat/HM dan jam kerja. Ritase angkutan merupakan laporan Driver.\n");
        answer.append("Pilih lokasi dan unit yang benar. Isi keadaan sebenarnya, tambahkan foto bila diminta, lalu periksa tinjauan sebelum menyimpan.");
        return result(answer.toString(), actions, GUIDE);
    }

    /**
     * Returns the id of the first row whose aliases appear as whole words, trying rows in table
     * order. For example 'pengawas' maps to pic and 'sopir' to driver, and a query naming both
     * gudang and driver gets warehouse because that row comes first.
     */
    private static String jobId(String q) {
        for (String[] item : new String[][]{
                {"fleet", "koordinator alat", "kordinator alat"}, {"warehouse", "gudang", "logistik"},
                {"operator", "operator", "oprator"}, {"driver", "driver", "sopir", "supir"},
                {"mechanic", "mekanik", "mechanic"}, {"procurement", "pengadaan", "procurement"},
                {"delivery", "pengiriman", "penerimaan"}, {"leadership", "pimpinan", "bos"},
                {"admin", "admin"}, {"pic", "pic", "pengawas"}, {"qc", "qc", "pemeriksa mutu"}})
            if (has(q, java.util.Arrays.copyOfRange(item, 1, item.length))) return item[0];
        // Blank means no job was named.
        return "";
    }

    /**
     * Greets with the active site and the caller's job title, or with generic wording when no site
     * is chosen or NativeJobDesk.find returns null for the role.
     */
    private static Result welcome(String role, String site) {
        NativeJobDesk desk = NativeJobDesk.find(role);
        String title = desk == null ? "tugas lapangan" : desk.title();
        return result("Sebutkan pekerjaanmu. Saya akan menanyakan data yang kurang dan menampilkan tinjauan sebelum menyimpan atau mengirim, sesuai hak akunmu.\n\nLokasi: "
                        + (site.isBlank() ? "belum dipilih" : site) + " \u00b7 " + title + ".\nCoba \u2018catat progres\u2019, \u2018ubah DO\u2019, \u2018baca riwayat\u2019, atau \u2018berapa stok BBM\u2019. Jalur dan koordinat tetap diisi manual pada peta.",
                List.of(open("Pilih pekerjaan", "work:roles"), open("Ringkasan lokasi", "site-overview")), GUIDE);
    }

    /**
     * Composes the page help from NativeHelp's use, prerequisite, steps and result texts for the
     * route.
     */
    private static Result pageHelp(String route) {
        NativeHelp.Info info = NativeHelp.info(route);
        return result(info.use() + "\n\nSiapkan: " + info.prerequisite() + "\n\nCaranya: " + info.steps() + "\n\n" + info.result(),
                List.of(action("help", "Bantuan lengkap halaman", route, "", "", false)), GUIDE);
    }

    /**
     * Builds the guide for one intent. An intent with a blank route, which in INTENTS is only
     * help, uses the current page's route, so its text describes the page the user is on.
     */
    private static Result guide(Intent intent, String currentRoute, String mode) {
        String route = intent.route().isBlank() ? currentRoute : intent.route();
        String text;
        // Registration intents list the module's required field labels so the user knows what to
        // prepare; every other intent uses the route's help text.
        if (intent.key().equals("unit-new") || intent.key().equals("stock-new")) {
            NativeModules.Module module = intent.key().equals("unit-new") ? NativeModules.UNIT : NativeModules.STOCK;
            StringBuilder required = new StringBuilder();
            for (NativeModules.Field field : module.fields()) if (field.required()) {
                if (required.length() > 0) required.append(", ");
                required.append(field.label());
            }
            text = "Daftarkan " + (intent.key().equals("unit-new") ? "unit" : "barang") + " pada lokasi yang benar.\n"
                    + "Kolom wajib: " + required + ".\n"
                    + "Setelah formulir terbuka, ketik \u2018bantu isi\u2019 untuk melanjutkan satu kolom setiap kali. Periksa katalog dahulu agar tidak mendaftarkan barang atau unit yang sama dua kali.";
        } else {
            NativeHelp.Info info = NativeHelp.info(route);
            text = intent.title() + "\n" + info.use() + "\n\n" + info.steps();
        }
        // The help intent offers a help action; every other intent offers to open its route.
        return result(text, List.of(intent.key().equals("help")
                ? action("help", "Buka bantuan", route, "", "", false) : open(intent.title(), route)), mode);
    }

    /**
     * Lists up to three intents as choices in ranked order, skipping any whose route is already
     * listed, since both would open the same page. For example attendance-in and attendance-out
     * share attendance:home, so only the higher-ranked one appears.
     */
    private static Result clarify(List<Ranked> ranked, String mode) {
        List<JSONObject> actions = new ArrayList<>();
        StringBuilder text = new StringBuilder("Maksudmu yang mana?\n");
        Set<String> routes = new HashSet<>();
        for (Ranked item : ranked) {
            if (!routes.add(item.intent().route())) continue;
            text.append("\u2022 ").append(item.intent().title()).append('\n');
            // A blank route can only come from the help intent, which becomes a help action
            // without a route.
            actions.add(item.intent().route().isBlank() ? action("help", item.intent().title(), "", "", "", false)
                    : open(item.intent().title(), item.intent().route()));
            if (actions.size() == 3) break;
        }
        text.append("Pilih salah satu atau sebutkan tujuan yang lebih jelas. Belum ada data yang diubah.");
        return result(text.toString(), actions, mode);
    }

    /** Offers task proposals for the ranked intents, or returns null when none applies. */
    private static Result taskMeaning(List<Ranked> ranked, String input, String mode, boolean single) {
        // Nothing is offered when the top intent has no proposal, or when a single answer is
        // wanted, the top intent needs today's date and the text points outside today.
        if (ranked.isEmpty()
                || NativeAssistantSemanticTasks.proposal(ranked.get(0).intent().key()) == null
                || single && NativeAssistantSemanticTasks.requiresCurrentDate(
                        ranked.get(0).intent().key())
                && NativeAssistantLanguage.outsideToday(input))
            return null;
        List<JSONObject> actions = new ArrayList<>();
        Set<String> commands = new HashSet<>();
        double best = ranked.get(0).score();
        // Intents within 0.10 of the best cosine score, or within 5 lexical points of the best,
        // may each add a proposal. For example with lexical scores 100, 96 and 92, only the first
        // two fall inside the band.
        double margin = mode.equals(SEMANTIC) ? 0.10 : 5.0;
        for (Ranked item : ranked) {
            // The list is sorted by descending score, so the first item below the band ends the
            // loop.
            if (item.score() < best - margin) break;
            JSONObject proposal = NativeAssistantSemanticTasks.proposal(item.intent().key());
            // Each candidate must have a proposal, pass the relevance check for the input, pass
            // the date check, and bring a command not yet offered; a repeated command is dropped.
            if (proposal == null
                    || !NativeAssistantSemanticTasks.relevant(item.intent().key(), input)
                    || NativeAssistantSemanticTasks.requiresCurrentDate(item.intent().key())
                            && NativeAssistantLanguage.outsideToday(input)
                    || !commands.add(proposal.optString("command"))) continue;
            actions.add(proposal);
            // single keeps only the first accepted proposal; otherwise at most three are
            // collected.
            if (single || actions.size() == 3) break;
        }
        // All candidates may be filtered out, and this non-null reply then stops respond from
        // falling back to the plain guide.
        if (actions.isEmpty())
            return result("Saya belum yakin pekerjaan yang dimaksud. Sebutkan tujuannya, misalnya mencatat hasil kerja, menerima barang, atau memeriksa catatan.",
                    List.of(), mode);
        // The single-proposal prompt quotes the proposal title in lower case.
        return result(actions.size() == 1
                ? "Maksudmu ingin \u201c" + actions.get(0).optString("title").toLowerCase(Locale.ROOT)
                + "\u201d? Pilih bantuan di bawah untuk melanjutkan."
                : "Maksudmu pekerjaan yang mana? Pilih satu, lalu saya tanyakan data yang kurang.",
                actions, mode);
    }

    /**
     * Scores each intent by its best example. An exact match with the query, or with the query
     * minus polite prefixes, scores 100. An example of seven or more characters found as whole
     * words scores 85 plus length/6, capped at 8. Stripping a leading buka, lihat or catat to
     * leave exactly the example scores 92. For example 'catat ritase' inside a longer query scores
     * 85 + 12/6 = 87.
     */
    private static List<Ranked> lexical(String q) {
        List<Ranked> result = new ArrayList<>();
        // Several leading phrases may be stripped in a row, so 'tolong saya mau catat ritase'
        // becomes 'catat ritase'.
        String simplified = q.replaceFirst("^(tolong |bro |saya mau |saya ingin |mau |ingin |bagaimana cara |cara |bagaimana |gimana |bantu saya )+", "").trim();
        for (Intent intent : INTENTS) {
            double best = 0;
            for (String example : intent.examples()) {
                String normalized = normalize(example);
                // The branches are tried in this order, and containment comes before prefix
                // stripping, so the 92 branch decides only for examples shorter than seven
                // characters. For example 'catat absen' reaches the example 'absen' there and
                // scores 92.
                if (q.equals(normalized) || simplified.equals(normalized)) best = Math.max(best, 100);
                else if (normalized.length() >= 7 && (" " + q + " ").contains(" " + normalized + " "))
                    best = Math.max(best, 85 + Math.min(8, normalized.length() / 6.0));
                else if (simplified.length() >= 5 && normalized.equals(simplified.replaceFirst("^(buka|lihat|catat) ", "")))
                    best = Math.max(best, 92);
            }
            // Intents with no matching example are left out, so an empty list means no lexical
            // match at all.
            if (best > 0) result.add(new Ranked(intent, best));
        }
        // Highest score first, and equal scores are ordered by intent key, so ties resolve the
        // same way on every call.
        result.sort(Comparator.comparingDouble(Ranked::score).reversed().thenComparing(item -> item.intent().key()));
        return result;
    }

    /**
     * Ranks every intent by cosine similarity between the query embedding and an embedding of the
     * intent's title joined with its examples. It returns an empty list when the model failed
     * before, the query vector is not 384 long, the thread is interrupted, or anything throws;
     * respond treats empty as no semantic answer.
     */
    private static List<Ranked> semantic(Context context, String text) {
        // The whole load-and-rank step runs under MODEL_LOCK, so concurrent callers wait, and
        // close() cannot release the model while another call is embedding with it.
        synchronized (MODEL_LOCK) {
            try {
                // The canonical files path identifies which context owns the loaded model.
                String files = context.getFilesDir().getCanonicalPath();
                // A new owner discards the old model and clears the failure flag, so loading is
                // tried again for that context.
                if (!files.equals(modelOwner)) {
                    if (model != null) model.close();
                    model = null;
                    modelFailed = false;
                    modelOwner = files;
                }
                if (modelFailed) return List.of();
                // The model is created and loaded on first use for this owner; a load failure is
                // caught below.
                if (model == null) { model = new NativeMiniLm(context); model.load(); }
                float[] query = model.embed(text);
                // A vector of any other length cannot be compared with the intent vectors, so no
                // ranking is given.
                if (query.length != 384) return List.of();
                List<Ranked> result = new ArrayList<>();
                for (Intent intent : INTENTS) {
                    // Checked before each intent, so an interrupted request stops early and
                    // returns nothing rather than a partial ranking.
                    if (Thread.currentThread().isInterrupted()) return List.of();
                    // Each call embeds every intent again, once per INTENTS entry, after embedding
                    // the query.
                    float[] vector = model.embed(intent.title() + ". " + String.join(". ", intent.examples()));
                    result.add(new Ranked(intent, NativeMiniLm.cosine(query, vector)));
                }
                result.sort(Comparator.comparingDouble(Ranked::score).reversed().thenComparing(item -> item.intent().key()));
                return result;
            } catch (Throwable error) {
                if (model != null) model.close();
                model = null;
                modelFailed = true;
                return List.of();
            }
        }
    }

    /**
     * Releases the model and resets the failure flag and the owner, so the next semantic call
     * loads the model again from scratch.
     */
    static void close() { synchronized (MODEL_LOCK) { if (model != null) model.close(); model = null; modelFailed = false; modelOwner = ""; } }
    /**
     * True only when a model exists and reports ready; this check never starts loading.
     */
    static boolean modelReady() { synchronized (MODEL_LOCK) { return model != null && model.ready(); } }

    /**
     * Returns the entries whose normalized label equals the target, or, only when there are none,
     * those that contain the target as whole words. Partial matching needs a target of at least
     * three characters. For example 'lambung' matches 'Nomor lambung' partially, but an entry
     * labelled exactly 'Lambung' would be returned alone.
     */
    private static List<JSONObject> matching(JSONArray entries, String label, String kind) {
        List<JSONObject> exact = new ArrayList<>(), partial = new ArrayList<>();
        String target = normalize(label);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry == null || !entry.optString("type").equals(kind) || !entry.optBoolean("enabled", true)
                    || !entry.optBoolean("visible", true) || privateLabel(entry.optString("label"))) continue;
            String current = normalize(entry.optString("label"));
            if (current.equals(target)) exact.add(entry);
            else if (target.length() >= 3 && (" " + current + " ").contains(" " + target + " ")) partial.add(entry);
        }
        return exact.isEmpty() ? partial : exact;
    }
    /**
     * Reads the form entries from 'entries', or from 'fields' when that key is absent, and returns
     * an empty array when neither exists, so callers always get an array.
     */
    private static JSONArray entries(JSONObject state) {
        JSONArray actual = state.optJSONArray("entries");
        if (actual == null) actual = state.optJSONArray("fields");
        return actual == null ? new JSONArray() : actual;
    }
    /**
     * Short sensitive words count only as whole words, so 'token' blocks 'Token akses' but 'nikel'
     * is not taken for 'nik'. Longer phrases are checked with has().
     */
    private static boolean privateLabel(String value) {
        String label = normalize(value);
        return label.matches(".*\\b(nik|otp|password|token|secret|sandi)\\b.*")
                || has(label, "kata sandi", "kode verifikasi", "nomor induk",
                "api key", "kunci pemulihan", "selfie profil");
    }
    /**
     * Buttons that save, send, delete, approve, sign in or out, upload or install are not offered
     * as tap proposals; labels are matched by whole words.
     */
    private static boolean manualTap(String label) {
        return has(normalize(label), "simpan", "kirim", "hapus", "kosongkan", "reset", "pulihkan",
                "setujui", "tolak", "nonaktifkan", "batalkan do", "catat penyerahan",
                "catat barang disiapkan", "periksa penerimaan", "siapkan pengiriman",
                "daftar akun", "masuk server", "keluar akun", "logout", "unggah", "upload",
                "pasang pembaruan", "ganti sandi");
    }
    /**
     * Checkbox labels that confirm, agree, or declare something read or checked count as
     * attestations, which the user must tick personally.
     */
    private static boolean attestation(String value) {
        String label = normalize(value);
        return has(label, "saya sudah", "saya memahami", "saya telah", "setuju", "konfirmasi",
                "telah diperiksa", "sudah memeriksa", "sudah membaca");
    }
    /**
     * True when any needle appears in source as whole words after both are normalized. 'unit'
     * matches 'berapa unit' but not 'units'.
     */
    private static boolean has(String source, String... needles) {
        String padded = " " + normalize(source) + " ";
        for (String needle : needles) if (padded.contains(" " + normalize(needle) + " ")) return true;
        return false;
    }
    /**
     * Decomposes accented letters and drops the marks, lower-cases with the root locale, and turns
     * every run of characters other than letters and digits into one space. 'Nomor-Lambung: EX-01'
     * becomes 'nomor lambung ex 01'.
     */
    private static String normalize(String source) {
        return Normalizer.normalize(source == null ? "" : source, Normalizer.Form.NFKD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ")
                .replaceAll("\\s+", " ").trim();
    }
    /**
     * An action that opens a route; it carries no id and no value.
     */
    private static JSONObject open(String title, String route) { return action("open_route", title, route, "", "", false); }
    /**
     * Builds an action with a type, a title cut to 120 characters and an empty detail. Route and
     * id are added only when non-blank, and value only when apply is true, so tap, help and route
     * actions have no value key.
     */
    private static JSONObject action(String type, String title, String route, String id, Object value, boolean apply) {
        JSONObject action = NativeSupply.obj("type", type, "title", shortText(title, 120), "detail", "");
        if (!route.isBlank()) NativeJson.put(action, "route", route);
        if (!id.isBlank()) NativeJson.put(action, "id", id);
        if (apply) NativeJson.put(action, "value", value);
        return action;
    }
    /**
     * Cuts the text to max characters including a trailing ellipsis; substring to max - 1 keeps
     * the total at exactly max.
     */
    private static String shortText(String value, int max) { return value.length() > max ? value.substring(0, max - 1) + "\u2026" : value; }
    /**
     * Every Result passes through here, which caps the text at 2,000 characters and keeps the
     * first four actions in an unmodifiable copy.
     */
    private static Result result(String text, List<JSONObject> actions, String mode) {
        return new Result(shortText(text, 2_000), List.copyOf(actions.size() > 4 ? actions.subList(0, 4) : actions), mode);
    }
    /**
     * A blank route marks the help intent: guide replaces it with the current page's route, and
     * clarify turns it into a help action.
     */
    private record Intent(String key, String title, String route, List<String> examples) {}
    /**
     * score is on the lexical point scale or the cosine scale, depending on which method built the
     * list, which is why taskMeaning chooses its margin from the mode.
     */
    private record Ranked(Intent intent, double score) {}
}
