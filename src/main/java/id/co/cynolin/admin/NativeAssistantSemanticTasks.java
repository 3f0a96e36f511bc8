/*
 * Builds assistant task proposals from a fixed catalogue that maps each task key to a title, a
 * command phrase and a route, and emits each as a JSON object that approved() can later check
 * field by field. Prompts are first screened by permittedPrompt and then tested against per-key
 * keyword rules in relevant(), which combine a few shared topic flags with required and excluded
 * word lists. reviewedPurpose runs those rules only for the KEYS83 subset. All state is immutable
 * static data, so the methods can be called in any order. The command text and the refusal and
 * help checks come from NativeAssistantLanguage.
 */
package id.co.cynolin.admin;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members. The final modifier and the private constructor together mean it is
 * never subclassed or instantiated.
 */
final class NativeAssistantSemanticTasks {
    /**
     * Part of every proposal and of the approved() comparison.
     */
    private static final String DETAIL = "Pilih jika ini maksudmu. Saya akan menanyakan data yang kurang dan menampilkan tinjauan sebelum menyimpan.";
    /**
     * Plain value carrier. proposal() copies all four components unchanged into the JSON it
     * builds, and approved() compares against all four.
     */
    private record Entry(String key, String title, String command, String route) {}
    /**
     * Keys are the identifiers used by find(), proposal() and approved(), and must stay unique
     * because find() returns the first match. Commands and routes repeat ("periksa barang" and
     * "catat profil alat" each appear twice), so a command cannot be mapped back to a single key.
     * all() returns entries in this order.
     */
    private static final List<Entry> ENTRIES = List.of(
            new Entry("plan", "Periksa rencana pekerjaan", "buka rencana pekerjaan", "planning:menu"),
            new Entry("new-plan", "Siapkan rencana pekerjaan", "buat rencana pekerjaan", "planning:new:plan"),
            new Entry("progress", "Catat progres pekerjaan", "catat progres", "planning:new:physical"),
            new Entry("assignment", "Atur tugas unit", "buat penugasan unit", "planning:new:assignment"),
            new Entry("trip", "Catat ritase angkutan", "catat ritase", "planning:new:retase"),
            new Entry("operation", "Catat pekerjaan dan jam alat", "catat timesheet", "pick-unit:operation"),
            new Entry("unit-new", "Daftarkan unit", "daftarkan unit", "edit:unit"),
            new Entry("unit-list", "Periksa unit terdaftar", "periksa unit", "list:unit"),
            new Entry("unit-profile", "Catat kondisi dan penempatan unit", "catat profil alat", "field:edit:profile:"),
            new Entry("fuel", "Periksa catatan BBM", "periksa BBM", "list:fuel"),
            new Entry("fuel-new", "Catat pengisian BBM ke unit", "catat pengisian BBM ke unit", "list:fuel"),
            new Entry("fuel-receipt", "Catat BBM yang baru datang", "solar datang", "list:fuel"),
            new Entry("fuel-allocation", "Alokasikan pengeluaran BBM dari pengisian", "alokasikan pengeluaran BBM dari pengisian", "pick-fuel:issue"),
            new Entry("stock-new", "Daftarkan barang", "daftarkan barang", "edit:stock"),
            new Entry("stock", "Periksa barang dan suku cadang", "periksa barang", "list:stock"),
            new Entry("movement", "Periksa barang yang tercatat", "periksa barang", "list:stock"),
            new Entry("stock-receipt", "Catat barang masuk", "catat barang masuk", "edit:movement"),
            new Entry("stock-issue", "Catat barang keluar", "catat barang keluar", "edit:movement"),
            new Entry("stock-opening", "Catat stok awal", "catat stok awal", "edit:movement"),
            new Entry("request", "Buat permintaan barang", "buat permintaan barang", "supply:requests"),
            new Entry("request-ready", "Siapkan permintaan barang", "nyatakan permintaan barang siap dikirim", "supply:requests"),
            new Entry("delivery", "Periksa DO dan pengiriman", "buka DO", "supply:transfers"),
            new Entry("delivery-new", "Siapkan DO", "buat DO", "supply:transfer-edit:new"),
            new Entry("delivery-receive", "Catat penerimaan barang dari DO", "catat penerimaan DO", "supply:transfers"),
            new Entry("delivery-event", "Catat perjalanan pengiriman", "catat DO dalam perjalanan", "supply:transfers"),
            new Entry("stocktake", "Catat hitung fisik gudang", "catat stok opname", "supply:counts"),
            new Entry("stock-reconcile", "Periksa keputusan selisih stok", "catat rekonsiliasi stok", "supply:reviews"),
            new Entry("maintenance", "Catat perawatan unit", "catat perawatan", "edit:maintenance"),
            new Entry("service", "Atur kondisi dan jadwal servis unit", "catat profil alat", "field:edit:profile:"),
            new Entry("attendance", "Periksa absensi", "buka absensi", "attendance:home"),
            new Entry("attendance-in", "Absen masuk dengan selfie", "saya ingin absen masuk", "attendance:home"),
            new Entry("attendance-out", "Absen pulang dengan selfie", "saya ingin absen pulang", "attendance:home"),
            new Entry("attendance-shift", "Atur jadwal shift", "buat jadwal shift", "attendance:shift"),
            new Entry("attendance-review", "Periksa persetujuan absensi", "catat persetujuan absensi", "attendance:review"),
            new Entry("attendance-recap", "Periksa absensi lokal", "periksa absensi", "attendance:home"),
            new Entry("qc", "Catat pemeriksaan mutu", "catat QC", "field:edit:qc:"),
            new Entry("opname", "Catat hasil ukur pekerjaan", "catat opname", "field:edit:opname:"),
            new Entry("constraint", "Catat kendala pekerjaan", "catat kendala", "field:edit:constraint:"),
            new Entry("job", "Daftarkan pekerjaan pendukung", "catat pekerjaan pendukung", "field:edit:job:"),
            new Entry("support", "Catat hasil pekerjaan pendukung", "catat hasil pekerjaan pendukung", "field:edit:support:"),
            new Entry("material", "Periksa catatan material", "periksa penerimaan material", "field:material"),
            new Entry("material-stock", "Daftarkan jenis material", "catat stok material", "field:edit:materialStock:"),
            new Entry("material-receipt", "Catat penerimaan material", "catat penerimaan material", "field:edit:material:"),
            new Entry("material-use", "Catat pemakaian material", "catat pemakaian material", "field:edit:material:"),
            new Entry("maps", "Buka peta pekerjaan", "buka peta", "maps"),
            new Entry("pdf", "Siapkan laporan PDF", "buat PDF laporan harian", "reports:home"),
            new Entry("review", "Periksa bahan laporan harian", "periksa laporan", "reports:home"),
            new Entry("legacy-constraint-new", "Catat kendala umum", "catat kendala umum", "edit:constraint"),
            new Entry("legacy-constraint-edit", "Ubah kendala umum", "ubah kendala umum", "list:constraint"),
            new Entry("movement-edit", "Koreksi barang masuk atau keluar", "ubah pergerakan barang", "list:movement"),
            new Entry("report-brief", "Lengkapi ringkasan harian", "lengkapi ringkasan harian", "reports:brief"),
            new Entry("context-choose", "Ganti lokasi dan tugas lapangan", "pindah lokasi kerja", "work:roles"),
            new Entry("record-history", "Baca riwayat catatan", "lihat riwayat catatan", "records"),
            new Entry("working-discard", "Buang perubahan sementara", "buang perubahan sementara catatan", "records"),
            new Entry("app-update-check", "Periksa pembaruan aplikasi", "periksa pembaruan aplikasi", "status"),
            new Entry("plan-delete", "Hapus rencana dari daftar", "hapus rencana pekerjaan", "planning:list:plan"),
            new Entry("route-delete", "Hapus jalur tersimpan", "hapus jalur tersimpan", "maps"),
            new Entry("unit-delete", "Hapus unit dari daftar", "hapus unit", "list:unit"),
            new Entry("stock-delete", "Hapus barang dari daftar", "hapus barang", "list:stock"),
            new Entry("fuel-delete", "Hapus catatan pengisian BBM", "hapus catatan BBM", "list:fuel"),
            new Entry("project-clear", "Bersihkan data satu lokasi", "kosongkan semua data proyek", "project:home"),
            new Entry("site-add", "Tambah lokasi kerja", "tambah lokasi kerja", "sites:home"),
            new Entry("site-delete", "Hapus lokasi kerja", "hapus lokasi kerja", "sites:home"),
            new Entry("delivery-edit", "Ubah DO tersimpan", "ubah DO", "supply:transfers"),
            new Entry("request-edit", "Ubah permintaan barang", "ubah permintaan barang", "supply:requests"),
            new Entry("request-delivery", "Buat DO dari permintaan", "buat DO dari permintaan barang", "supply:transfer-edit:new"),
            new Entry("delivery-cancel", "Batalkan DO sebelum penyerahan", "batalkan DO", "supply:transfers"),
            new Entry("reconcile-cancel", "Batalkan keputusan stok", "batalkan keputusan stok", "supply:reviews"),
            new Entry("attendance-roster", "Ambil daftar pekerja untuk offline", "ambil daftar pekerja", "attendance:roster"),
            new Entry("attendance-sync", "Kirim antrean absensi", "kirim absensi", "attendance:sync"),
            new Entry("attendance-server-recap", "Baca rekap absensi server", "baca rekap absensi", "attendance:recap"),
            new Entry("office-connect", "Periksa sambungan kantor", "periksa sambungan kantor", "office:home"),
            new Entry("office-send", "Kirim laporan ke kantor", "kirim laporan ke kantor", "office:home"),
            new Entry("office-receipt", "Periksa tanda terima laporan", "periksa tanda terima laporan", "office:home"),
            new Entry("office-resume-preview", "Lihat catatan akun di server", "lihat catatan di server", "office:home"),
            new Entry("office-resume-apply", "Ambil catatan akun ke perangkat", "ambil catatan dari server", "office:home"),
            new Entry("office-conflict-submit", "Ajukan perbedaan ke pengelola", "ajukan konflik laporan ke pengelola", "office:home"),
            new Entry("office-conflict-align", "Ikuti keputusan pengelola", "ikuti keputusan pengelola", "office:home"),
            new Entry("sources-references", "Perbarui acuan pekerjaan", "perbarui acuan pekerjaan", "references:home"),
            new Entry("sources-operational", "Ambil sumber pekerjaan tim", "ambil sumber operasional tim", "operational:home"),
            new Entry("sources-resource-book", "Perbarui buku persediaan", "perbarui buku persediaan", "resources:home"));

    /**
     * Prevents instantiation, because every member is static.
     */
    private NativeAssistantSemanticTasks() {}

    /**
     * Linear search returning the first entry with this key. Null means the key is unknown.
     */
    private static Entry find(String key) {
        // The key is the receiver of equals, so a null argument simply fails every comparison and
        // ends with null instead of throwing.
        for (Entry entry : ENTRIES) if (entry.key().equals(key)) return entry;
        return null;
    }

    /**
     * Returns an empty string for an unknown key, never null.
     */
    static String command(String key) {
        Entry entry = find(key);
        return entry == null ? "" : entry.command();
    }

    /**
     * Returns null for an unknown key. The six names built here are exactly the ones approved()
     * whitelists, so adding or dropping one means changing both.
     */
    static JSONObject proposal(String key) {
        Entry entry = find(key);
        // Passes six name/value pairs in a fixed order. The constant "assistant_task" type is part
        // of what approved() recomputes, so an object with any other type value fails the
        // comparison.
        return entry == null ? null : NativeSupply.obj(
                "type", "assistant_task", "intentKey", entry.key(), "title", entry.title(),
                "command", entry.command(), "route", entry.route(), "detail", DETAIL);
    }

    /**
     * Accepts only an object identical in content to what proposal() builds for its intentKey. The
     * length check plus the name whitelist means all six names are present and nothing else is.
     * The canonical comparison then rejects any edited title, command, route or detail. Since
     * DETAIL and every Entry field take part, changing any of them makes proposals issued earlier
     * fail here.
     */
    static boolean approved(JSONObject object) {
        // Checking the count first rejects objects with missing or extra members before any
        // iteration or lookup happens.
        if (object == null || object.length() != 6) return false;
        Iterator<String> names = object.keys();
        while (names.hasNext()) {
            // Any name outside the six, including one differing only in case, rejects at once.
            // Combined with the count of six and the fact that JSON object names are unique, this
            // guarantees each expected name appears exactly once.
            if (!Set.of("type", "intentKey", "title", "command", "route", "detail")
                    .contains(names.next())) return false;
        }
        // The key is read back from the candidate itself, so a forged object naming a real key
        // still has to reproduce that key's title, command, route and the shared DETAIL exactly.
        JSONObject expected = proposal(object.optString("intentKey"));
        // An unknown intentKey makes expected null and short-circuits to false, so canonical() is
        // never called with null.
        return expected != null && NativeJson.canonical(expected).equals(NativeJson.canonical(object));
    }

    /**
     * One proposal per entry, in ENTRIES order. None is null, because every key comes from
     * ENTRIES.
     */
    static JSONArray all() {
        JSONArray array = new JSONArray();
        // Each element is rebuilt by calling proposal(), so every returned object passes
        // approved() unchanged.
        for (Entry entry : ENTRIES) array.put(proposal(entry.key()));
        return array;
    }

    /**
     * A prompt is usable only when it is not a refusal (apart from a targeted cancellation) and
     * not a help request. It also must not contain conditional or example wording such as "kalau"
     * or "misalnya", so hypothetical phrasing never selects a task.
     */
    static boolean permittedPrompt(String prompt) {
        // The command text is derived once here and used only by the hypothetical-wording check.
        // The refusal and help checks receive the raw prompt.
        String command = NativeAssistantLanguage.command(prompt);
        // Example: a prompt whose command text is "kalau mau absen masuk gimana" fails because
        // "kalau" matches as a whole word, even if every later keyword rule would accept it.
        return (!NativeAssistantLanguage.declined(prompt) || targetedCancellation(prompt))
                && !NativeAssistantLanguage.help(prompt)
                && !command.matches("(?s).*\\b(kalau|jika|misalnya|seandainya|andaikan|andai|contohnya|contoh)\\b.*");
    }

    /**
     * The pattern is an alternation placed in a group between word boundaries, so "do" matches the
     * word "do" but not "dokumen". matches() needs the whole string, hence the leading and
     * trailing .*, and (?s) lets them cross line breaks. Matching is case-sensitive, so the
     * lowercase patterns only hit lowercase text.
     */
    private static boolean has(String text, String pattern) {
        // The pattern is concatenated into the regex unescaped, so callers pass real regex syntax,
        // for example "tambah(?:kan)?" or "\\s+" as siteAction does.
        return text.matches("(?s).*\\b(?:" + pattern + ")\\b.*");
    }

    /**
     * Lets a refusal-looking prompt through only when it cancels a DO or a stock decision. The
     * cancellation verbs are stripped before the refusal check, so a prompt like "batalkan DO" is
     * judged only by its other wording. Any other refusal wording still rejects it.
     */
    private static boolean targetedCancellation(String prompt) {
        // The command text is recomputed here rather than passed in, so each call to
        // permittedPrompt derives it twice when a refusal is detected.
        String command = NativeAssistantLanguage.command(prompt);
        // Without one of these verbs the prompt is not a cancellation at all, and the refusal seen
        // by permittedPrompt stands.
        if (!has(command, "batalkan|batalin|urungkan|cancel")) return false;
        // The stripped text can keep doubled spaces where a verb was removed. The delivery
        // alternatives here are narrower than relevant's delivery flag: a command like "batalkan
        // pengiriman" contains none of "do", "delivery order" or "surat jalan", so it never
        // qualifies through this route.
        return !NativeAssistantLanguage.declined(
                command.replaceAll("\\b(?:batalkan|batalin|urungkan|cancel)\\b", ""))
                && (has(command, "do|delivery order|surat jalan")
                || has(command, "keputusan stok|penyesuaian stok|rekonsiliasi"));
    }

    /**
     * True when the prompt passes permittedPrompt and matches at least one KEYS83 rule. The order
     * in which the set is walked does not matter, since any single match is enough.
     */
    static boolean reviewedPurpose(String prompt) {
        // A rejected prompt stops here before any rule runs. relevant() would reject it anyway,
        // since it repeats this check for every key.
        if (!permittedPrompt(prompt)) return false;
        // Each relevant call recomputes permittedPrompt, the command text and all four topic
        // flags, so the cost grows with the size of KEYS83.
        for (String key : KEYS83) if (relevant(key, prompt)) return true;
        return false;
    }

    /**
     * Every key here has its own case in relevant(). If one lost its case, the default branch
     * would return true and reviewedPurpose would accept any permitted prompt.
     */
    private static final Set<String> KEYS83 = Set.of("legacy-constraint-new", "legacy-constraint-edit",
            "movement-edit", "report-brief", "context-choose", "record-history", "working-discard",
            "app-update-check", "plan-delete", "route-delete", "unit-delete", "stock-delete",
            "fuel-delete", "project-clear", "site-add", "site-delete", "delivery-edit",
            "request-edit", "request-delivery", "delivery-cancel", "reconcile-cancel",
            "attendance-roster", "attendance-sync", "attendance-server-recap", "office-connect",
            "office-send", "office-receipt", "office-resume-preview", "office-resume-apply",
            "office-conflict-submit", "office-conflict-align", "sources-references",
            "sources-operational", "sources-resource-book");

    /**
     * The verb must directly precede "site" or "lokasi", separated only by whitespace. "tambahkan
     * lokasi baru" matches; "lokasi ini mau ditambah" does not.
     */
    static boolean siteAction(String text, boolean remove) {
        // Example: "buat lokasi" and "daftarkan site" match the add pattern, and "nonaktifkan
        // lokasi" matches the remove pattern. "tambah lokasi" matches because the optional "kan"
        // group may be empty.
        return has(text, remove ? "(?:hapus|buang|nonaktifkan)\\s+(?:site|lokasi)"
                : "(?:buat|tambah(?:kan)?|daftarkan)\\s+(?:site|lokasi)");
    }

    /** Known keys without a dedicated rule are always relevant. */
    static boolean relevant(String key, String prompt) {
        // Unknown keys and prompts rejected by permittedPrompt are never relevant, whatever the
        // case below says.
        if (find(key) == null || !permittedPrompt(prompt)) return false;
        // The switch also has rules for keys outside KEYS83, such as attendance-in, delivery-new
        // and fuel-receipt. Those rules apply when relevant is called directly with such a key,
        // because reviewedPurpose never consults them.
        String command = NativeAssistantLanguage.command(prompt);
        // These topic flags are computed once and shared by several cases below.
        boolean request = has(command, "permintaan|request|pengadaan|kebutuhan|minta barang|minta sparepart|minta suku cadang");
        // "absen" is a whole-word alternative, so "absensi" matches through its own alternative
        // rather than through "absen" as a prefix.
        boolean attendance = has(command, "absen|absensi|presensi|kehadiran|check in|check out");
        // The "do" alternative is bounded by \b, so it fires on the standalone word only. Prompts
        // mentioning "dokumen pengiriman" still match through that longer phrase.
        boolean delivery = has(command, "do|delivery order|surat jalan|dokumen pengiriman|pengiriman|kiriman|barang dikirim|serah terima");
        // Used both positively by the fuel tasks and negatively by stock-delete and unit-delete.
        boolean fuel = has(command, "bbm|solar|bahan bakar|biosolar|bensin|pertalite|pertamax|dexlite");
        // Many cases exclude words that belong to a neighbouring task so one prompt does not
        // select both. For example, attendance-in drops "pulang", and stock-delete and unit-delete
        // drop fuel wording. request-edit rejects delivery wording and delivery-edit rejects
        // request wording, so a prompt carrying both plus an edit verb matches neither.
        return switch (key) {
            // "check in" is in both the attendance flag and this start list, so "saya mau check
            // in" qualifies on its own.
            case "attendance-in" -> attendance && has(command,
                    "masuk|mulai|datang|check in|sebelum kerja|sebelum bekerja") && !has(command,
                    "pulang|check out");
            // Example: "absen pulang" gives attendance true through "absen" and an end word
            // "pulang", with no "absen masuk", so the result is true. The same text fails
            // attendance-in because "pulang" is excluded there.
            case "attendance-out" -> attendance && has(command,
                    "pulang|selesai|check out|akhir shift|mengakhiri shift") && !has(command,
                    "absen masuk|presensi masuk");
            // Example: "kirim absensi" is true here, while "kirim rekap absensi" fails because of
            // "rekap" and instead satisfies attendance-server-recap.
            case "attendance-sync" -> attendance && has(command,
                    "kirim|unggah|upload|sinkron|sinkronkan|sinkronisasi|singkronisasi") && !has(command,
                    "rekap|ringkasan");
            // Excluding approval verbs leaves "setujui rekap absensi" to attendance-review.
            case "attendance-server-recap" -> attendance && has(command,
                    "rekap|rekapan|ringkasan|laporan kehadiran|daftar kehadiran") && !has(command,
                    "setujui|tolak");
            // Does not use the attendance flag, so "ambil daftar pekerja" qualifies without any
            // attendance word.
            case "attendance-roster" -> has(command,
                    "daftar pekerja|daftar karyawan|daftar tenaga kerja|penempatan pekerja|penempatan karyawan")
                    && has(command, "ambil|perbarui|unduh|muat|baca|lihat|gunakan|impor");
            // Not in KEYS83, so only a direct relevant call reaches this rule.
            case "attendance-review" -> attendance && has(command,
                    "setujui|persetujuan|tolak|penolakan|approve|approval|verifikasi|validasi|keputusan");
            // Example: "kirim laporan ke kantor" is true, while "kirim laporan pdf" fails because
            // PDF and messaging wording are excluded.
            case "office-send" -> has(command, "laporan") && has(command,
                    "kirim|teruskan|unggah|serahkan|antarkan|upload") && !has(command,
                    "pdf|email|whatsapp|surel");
            // "hubungkan" is in both the noun list and the verb list, so "hubungkan ke server"
            // satisfies all three conditions by itself.
            case "office-connect" -> has(command, "kantor|server|layanan")
                    && has(command, "sambungan|koneksi|akses|terhubung|hubungkan")
                    && has(command, "cek|periksa|pastikan|hubungkan|sambungkan|pulihkan");
            // Requires a status phrase and a checking verb, so a bare "tanda terima" without a
            // verb such as "cek" is rejected.
            case "office-receipt" -> has(command, "tanda terima|bukti penerimaan laporan|status kiriman|status pengiriman laporan")
                    && has(command, "cek|periksa|lihat|baca|pastikan");
            // Excludes the fetch verbs so that a prompt like "ambil catatan dari server" goes to
            // office-resume-apply instead of this preview.
            case "office-resume-preview" -> has(command, "catatan|pekerjaan|data akun")
                    && has(command, "server|kantor|layanan")
                    && has(command, "pratinjau|preview|lihat|baca|periksa dulu")
                    && !has(command, "ambil|pulihkan|terapkan");
            // Needs a source phrase that includes a preposition. Example: "ambil catatan dari
            // server" passes through "catatan", "dari server" and "ambil", whereas "ambil catatan
            // server" lacks the prepositional phrase and fails.
            case "office-resume-apply" -> has(command, "catatan|pekerjaan|data akun")
                    && has(command, "dari server|dari kantor|di server|dari layanan")
                    && has(command, "ambil|pulihkan|unduh|download|kembalikan");
            // "kirim" is shared with office-send, but office-send needs the word "laporan". So
            // "kirim konflik laporan" can satisfy both, while "ajukan perbedaan versi" satisfies
            // only this rule.
            case "office-conflict-submit" -> has(command, "konflik|perbedaan versi|perbedaan laporan")
                    && has(command, "ajukan|kirim|serahkan|minta admin|minta pengelola");
            // The two-word phrases are required, so a bare "keputusan" or "pengelola" is not
            // enough.
            case "office-conflict-align" -> has(command, "keputusan pengelola|pilihan pengelola|keputusan admin|pilihan admin")
                    && has(command, "ikuti|selaraskan|samakan|sesuaikan|terapkan");
            // Example: "cek pembaruan aplikasi" is true, but "instal pembaruan aplikasi" has no
            // checking verb and also hits the install exclusion.
            case "app-update-check" -> has(command,
                    "versi apk|versi aplikasi|pembaruan aplikasi|pembaruan apk|update aplikasi|update apk")
                    && has(command, "periksa|cek|lihat|tampilkan") && !has(command, "pasang|instal|install");
            // Example: "hapus barang" is true, while "hapus barang masuk" fails because "masuk" is
            // excluded and is left to movement-edit wording.
            case "stock-delete" -> has(command, "barang|sparepart|suku cadang|inventaris")
                    && has(command, "hapus|buang|singkirkan") && !fuel
                    && !has(command, "pergerakan|masuk|keluar|penyesuaian|laporan");
            // Needs both a movement phrase and an edit verb. Example: "koreksi barang masuk" is
            // true.
            case "movement-edit" -> has(command, "pergerakan stok|pergerakan barang|barang masuk|barang keluar|stok awal|penerimaan stok|penerimaan barang|pengeluaran barang|pengeluaran bbm")
                    && has(command, "ubah|edit|koreksi|perbaiki|revisi");
            // "penyesuaian", "rekonsiliasi" and "reconcile" appear in both the second and the
            // third list, so "rekonsiliasi stok" satisfies all three conditions with just two
            // words.
            case "stock-reconcile" -> has(command, "stok|stock|persediaan|gudang|barang")
                    && has(command, "selisih|rekonsiliasi|reconcile|penyesuaian|adjustment")
                    && has(command, "putuskan|tentukan|keputusan|setujui|penyesuaian|sesuaikan|rekonsiliasi|reconcile");
            // Uses the same cancellation verbs and stock-decision phrases as targetedCancellation,
            // which is what lets such a prompt past permittedPrompt.
            case "reconcile-cancel" -> has(command, "keputusan stok|penyesuaian stok|rekonsiliasi") && has(command, "batalkan|batalin|urungkan|cancel");
            // The exclusions keep phrases like "siap catat permintaan" from counting as a request
            // being readied.
            case "request-ready" -> request && has(command, "siap|ready|ajukan|diajukan|pengajuan|siap diminta") && !has(command,
                    "siap catat|siap mencatat|siap buat|siap membuat");
            // Example: "ubah permintaan barang" is true, while "ubah do dari permintaan" fails
            // because the delivery flag is set.
            case "request-edit" -> request && has(command, "ubah|edit|koreksi|perbaiki|revisi") && !delivery;
            // Example: "buat do dari permintaan barang" sets both flags and has "dari" and "buat",
            // so it is true. The same text also satisfies delivery-new, whose rule does not
            // exclude request wording.
            case "request-delivery" -> request && delivery && has(command, "dari|berdasarkan|mengacu") && has(command, "buat|bikin|siapkan|susun|terbitkan");
            // "baru" alone counts as a creation word, so "do baru" is enough.
            case "delivery-new" -> delivery && has(command, "buat|buatkan|bikin|siapkan|susun|baru|cetak|akan kirim|mau kirim");
            // Also rejects receipt and cancellation wording, so "koreksi penerimaan do" and
            // "batalkan do" never count as edits.
            case "delivery-edit" -> delivery && has(command, "ubah|edit|koreksi|perbaiki|revisi") && !request
                    && !has(command, "penerimaan|batalkan|batalin|urungkan|cancel");
            // Not mutually exclusive with delivery-edit's verbs because that rule excludes the
            // cancel verbs itself. "cancel do" is therefore true here only.
            case "delivery-cancel" -> delivery && has(command, "batalkan|batalin|urungkan|cancel");
            // Arrival wording is excluded so a delivery that has already arrived is not recorded
            // as still travelling. "serah terima" is also in the delivery flag, so it both enables
            // delivery and blocks this case.
            case "delivery-event" -> delivery && has(command, "perjalanan|sedang dibawa|sedang dikirim|dalam pengantaran|berangkat|on the way|lagi jalan|lagi dikirim")
                    && !has(command, "sudah diterima|telah diterima|sudah tiba|telah tiba|sudah sampai|telah sampai|serah terima");
            // "terima" is bounded by \b, so it does not match inside "diterima"; that is why
            // "diterima" and the other derived forms are listed separately.
            case "delivery-receive" -> delivery && has(command, "terima|diterima|menerima|penerimaan|penerima");
            // The exclusions stop "hapus riwayat rencana" or "hapus jalur rencana" from reading as
            // deleting a plan.
            case "plan-delete" -> has(command, "rencana|baseline") && has(command, "hapus|buang|singkirkan") && !has(command, "progres|ritase|riwayat|jalur");
            // Drawing wording is excluded, so "hapus titik jalur" still matches, but "buat titik
            // lalu hapus jalur" does not.
            case "route-delete" -> has(command, "jalur|rute") && has(command, "hapus|buang|singkirkan")
                    && !has(command, "gambar|digitasi|buat titik");
            // An edit verb blocks this rule, so "ubah kendala umum" goes only to
            // legacy-constraint-edit.
            case "legacy-constraint-new" -> has(command, "kendala umum|kendala lama|kendala catatan|kendala versi lama")
                    && has(command, "catat|rekam|tambah|buat|lapor|laporkan") && !has(command, "ubah|edit|koreksi|perbaiki|revisi");
            // A creation verb does not block this rule, so "buat lalu ubah kendala umum" is still
            // true here.
            case "legacy-constraint-edit" -> has(command, "kendala umum|kendala lama|kendala catatan|kendala versi lama") && has(command, "ubah|edit|koreksi|perbaiki|revisi");
            // "rencana besok" is a topic phrase, so "catat rencana besok" is true. Any export
            // wording, such as "cetak", rejects the prompt.
            case "report-brief" -> has(command, "ringkasan harian|konteks harian|cuaca|briefing|arahan kerja|keselamatan|k3|hse|rencana besok")
                    && has(command, "isi|lengkapi|catat|rekam|tulis|ubah|buat") && !has(command, "pdf|cetak|ekspor|export");
            // Example: "solar datang" is true. "solar masuk ke unit" has an arrival word but fails
            // on "ke unit", which describes filling a unit instead.
            case "fuel-receipt" -> fuel && has(command, "datang|tiba|masuk|terima|diterima|pasokan|pengiriman|penerimaan|tangki mengantar")
                    && !has(command, "ke unit|ke alat|isi unit|isi alat|diisikan|pengisian unit|pengisian alat");
            // Needs a filling phrase and a linking phrase. Example: "alokasikan pengeluaran bbm
            // dari pengisian" satisfies both through "pengisian" and "alokasikan".
            case "fuel-allocation" -> fuel && has(command, "pengisian|bukti pengisian|isi unit|isi alat")
                    && has(command, "alokasi|alokasikan|hubungkan|pengeluaran|buku|ledger|sesuai bukti|dari pengisian");
            // Stock wording is excluded so inventory deletions are not read as fuel deletions.
            case "fuel-delete" -> fuel && has(command, "catatan|pengisian|penggunaan") && has(command, "hapus|buang|singkirkan")
                    && !has(command, "stok|persediaan|pergerakan");
            // "versi sebelumnya" counts as a history word, so "lihat versi sebelumnya" is true.
            case "record-history" -> has(command, "riwayat|sejarah|versi sebelumnya") && has(command, "lihat|periksa|cek|baca|tampilkan");
            // "urungkan" is accepted here too, and it is also one of targetedCancellation's verbs.
            case "working-discard" -> has(command, "perubahan sementara|revisi sementara|draf perubahan|salinan kerja|koreksi sementara") && has(command, "hapus|buang|urungkan");
            // All three conditions are required, so "hapus proyek" without "semua" or "seluruh" is
            // false.
            case "project-clear" -> has(command, "proyek|project|ringkasan|data site|data lokasi") && has(command, "semua|seluruh") && has(command, "kosongkan|bersihkan|reset|hapus");
            // Example: "hapus unit" is true, while "hapus catatan bbm unit" fails because the fuel
            // flag is set.
            case "unit-delete" -> has(command, "unit|alat") && has(command, "hapus|buang|singkirkan")
                    && !fuel && !has(command, "stok|barang|perawatan|laporan|jam kerja");
            // The three sources rules share the same verb list and differ only in their topic
            // phrases.
            case "sources-references" -> has(command, "acuan pekerjaan|acuan bersama|referensi bersama|referensi pekerjaan|referensi kantor")
                    && has(command, "perbarui|ambil|unduh|segarkan|muat|lihat|baca|periksa");
            // Topic phrases such as "sumber bbm" contain fuel words, but this rule does not
            // consult the fuel flag.
            case "sources-operational" -> has(command, "sumber pekerjaan|sumber operasional|bukti pekerjaan yang diterima|sumber progres|sumber ritase|sumber bbm|sumber perawatan")
                    && has(command, "perbarui|ambil|unduh|segarkan|muat|lihat|baca|periksa");
            // The verb list accepts read-only verbs like "lihat" as well as refresh verbs.
            case "sources-resource-book" -> has(command, "buku persediaan|buku stok|buku site|saldo persediaan|saldo seluruh petugas|stok seluruh site")
                    && has(command, "perbarui|ambil|unduh|segarkan|muat|lihat|baca|periksa");
            // Example: "tambah lokasi kerja" passes siteAction and has no excluded word, so it is
            // true. context-choose rejects the same text because "tambah" is not one of its verbs.
            case "site-add" -> siteAction(command, false)
                    && !has(command, "rencana|jalur|barang|laporan|alat");
            // Its exclusions differ from site-add's: "alat" and "laporan" do not block a deletion,
            // while "catatan" and "unit" do.
            case "site-delete" -> siteAction(command, true)
                    && !has(command, "catatan|rencana|jalur|barang|unit");
            // The bare "site" alternative means any site mention with a verb like "atur"
            // qualifies, so "ganti site" and "pindah lokasi kerja" are both true.
            case "context-choose" -> has(command, "lokasi kerja|lokasi tugas|site kerja|site|tugas saya|jobdesk|job desk|peran kerja|jabatan lapangan")
                    && has(command, "pilih|ganti|ubah|pindah|pindahkan|atur");
            // Reached by every known key without its own case, such as "plan" or "pdf", and also
            // by KEYS83 keys if their case is removed.
            default -> true;
        };
    }

    /**
     * Unknown keys return false.
     */
    static boolean requiresCurrentDate(String key) {
        // Matches the exact key string only. Keys differing in case or spacing return false.
        return Set.of("attendance-in", "attendance-out", "fuel-receipt", "pdf").contains(key);
    }
}
