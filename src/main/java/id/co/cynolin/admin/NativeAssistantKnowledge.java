/*
 * Answers help questions in Indonesian from a fixed in-app guide, using keyword and regex rules.
 * Each entry point first runs the input through text(). It then drops blank input, input that
 * opens with a refusal word, and input that looks private. answer() tries its checks in a fixed
 * order and returns the first match: assistant capabilities, job-desk or location switching, role
 * lists or role descriptions, the caller's own role, then topic keywords mapped to NativeHelp
 * routes. A null result means the guide has no answer. generalIntent() reports a general-knowledge
 * question only when none of those rules produce an answer.
 */
package id.co.cynolin.admin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

final class NativeAssistantKnowledge {

    /**
     * The pair returned to the caller: text is the reply shown to the user, and source labels
     * where the reply came from.
     */
    record Answer(String text, String source) {

    }

    private NativeAssistantKnowledge() {

    }

    // Normalizes the input and unifies common spelling variants.
    private static String text(String value) {
        return NativeAssistantDialogue.normalize(value)
                .replace("kordinator", "koordinator")
                .replace("job desk", "jobdesk")
                .replace("sperpart", "sparepart")
                .replace("curva", "kurva");
    }

    private static boolean negated(String text) {
        // Only the start of the input counts, so "jangan cek stok" is negated but "cek stok
        // jangan" is not. The trailing \b stops longer words from matching, so "bukanya" is not
        // read as "bukan".
        return text.matches("^(tolong )?(jangan|ga usah|gak usah|tidak usah|tak usah|bukan|batalkan|batal|stop|hentikan)\\b.*");
    }

    // Oversized input, file or image references, credentials and long digit runs are never answered here.
    private static boolean privateInput(String text) {
        // The digit rule allows spaces, dots or hyphens after each digit, so "1234 5678 9012 3456"
        // counts as sixteen digits. The last rule needs a separator and a value, as in "pin:
        // 1234", so a bare mention of "pin" does not match.
        return text.length() > 2000
                || text.matches("(?s).*(?:data:image/|content://|file://|[a-z]:[/\\\\]).*")
                || text.matches("(?s).*\\b(otp|password|passwd|token|secret|apikey|api_key)\\b.*")
                || text.matches("(?s).*(?:[0-9][ .-]*){16}.*")
                || text.matches("(?s).*\\b(nik|sandi|pin|kode verifikasi)\\s*[:=]\\s*\\S+.*");
    }

    private static boolean help(String text) {
        // Any one of three forms counts as a help question: a leading question or instruction
        // word, a task or how-to word anywhere, or a trailing " itu apa", as in "pic itu apa".
        return text.matches("^(tolong )?(apa|apakah|ada berapa|bagaimana|gimana|gmn|cara|caranya|jelaskan|jelasin|tutorial|panduan|bantu jelaskan|ajari|ajarkan|sebutkan|beda|perbedaan|kira kira)\\b.*")
                || text.matches(".*\\b(tugasnya|kerjanya|fungsinya|kerjaan|pekerjaannya|caranya|tutorialnya|panduan|tutorial|ngapain)\\b.*")
                || text.endsWith(" itu apa");
    }

    // Questions about actual stored data cannot be answered from the built-in guide.
    private static boolean businessFacts(String text) {
        boolean asksFact = text.matches(".*\\b(stok|saldo|solar|bbm|bahan bakar|sparepart|suku cadang|barang|progres|progress|realisasi|ritase|retase|timesheet|absensi|kehadiran|unit|alat|laporan|do|persediaan|penerimaan|pengiriman)\\b.*");
        boolean quantity = text.matches(".*\\b(berapa|jumlah|total|sisa|tersisa|saldo|kumulatif|comulative|cumulative|capaian|persentase|persen)\\b.*");
        boolean privateContext = text.matches(".*\\b(hari ini|kemarin|tadi|sekarang|minggu ini|bulan ini|lokasi ini|site ini|proyek kita|proyek saya|data saya|catatan saya|laporan saya|tim saya|perangkat ini)\\b.*");
        boolean instruction = text.matches("^(tolong )?(cara|caranya|bagaimana cara|gimana cara|tutorial|panduan|ajari|ajarkan|jelaskan cara)\\b.*");
        // && binds tighter than ||, so this reads asksFact && (quantity || (privateContext &&
        // !instruction)). "berapa stok solar" returns true through quantity. "cara input solar
        // hari ini" returns false because the instruction cancels the private context, which
        // leaves it to the guide. "cara cek sisa stok" still returns true, because a quantity word
        // ignores the instruction test.
        return asksFact && (quantity || privateContext && !instruction);
    }

    /**
     * A problem word must appear together with a check word, unless the whole text equals one of
     * the fixed phrases. "kenapa aplikasi crash" matches on crash plus kenapa. Because "aplikasi"
     * alone counts as a check word, "aplikasi error" also matches.
     */
    static boolean diagnosticIntent(String rawText) {
        String text = text(rawText);
        if (text.isBlank() || negated(text) || privateInput(text)) return false;
        boolean problem = text.matches(".*\\b(error|eror|galat|bug|bugs|gagal|masalah|bermasalah|macet|crash|rusak|hilang|dobel|duplikat)\\b.*");
        boolean check = text.matches(".*\\b(cek|periksa|audit|cari|temukan|diagnosa|diagnosis|diagnostik)\\b.*")
                || text.matches("^(tolong )?(kenapa|mengapa|kok)\\b.*")
                || text.matches(".*\\b(apk|aplikasi|menu|formulir|kamera|sinkron|sinkronisasi)\\b.*");
        return problem && check || Set.of("cek kesehatan aplikasi","periksa aplikasi","diagnostik aplikasi","cek kondisi apk","cek masalah aplikasi").contains(text);
    }

    static boolean generalIntent(String rawText) {
        String text = text(rawText);
        // Calling answer() with route "home" and an empty role key means any question the built-in
        // guide can answer is never reported as a general question.
        if (text.isBlank() || negated(text) || privateInput(text) || diagnosticIntent(text)
                || businessFacts(text) || answer(rawText, "home", "") != null) return false;
        // Questions that name account secrets are refused even when they are phrased as general
        // questions.
        if (text.matches(".*\\b(kata sandi|nik|kode verifikasi|kunci pemulihan|pin akun)\\b.*")) return false;
        return text.matches("^(tolong )?(apa itu|apa yang dimaksud|apa perbedaan|perbedaan|beda|jelaskan|jelasin|bagaimana|gimana|mengapa|kenapa|siapa|sebutkan|apa fungsi|apa manfaat|contoh)\\b.*");
    }

    /**
     * Several spellings map to one job-desk key. The LinkedHashMap keeps insertion order, so
     * roles() returns desks in this map's order, not in the order they appear in the text. The map
     * is rebuilt on every call.
     */
    private static Map<String, String> aliases() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("pic", "pic"); m.put("pengawas", "pic"); m.put("admin", "admin");
        m.put("driver", "driver"); m.put("sopir", "driver"); m.put("supir", "driver");
        m.put("operator", "operator"); m.put("mekanik", "mechanic"); m.put("mechanic", "mechanic");
        m.put("gudang", "warehouse"); m.put("logistik", "warehouse"); m.put("warehouse", "warehouse");
        m.put("koordinator alat", "fleet"); m.put("koordinator unit", "fleet"); m.put("fleet", "fleet");
        m.put("pengadaan", "procurement"); m.put("procurement", "procurement");
        m.put("pengiriman", "delivery"); m.put("penerimaan", "delivery"); m.put("delivery", "delivery");
        m.put("qc", "qc"); m.put("pemeriksa", "qc"); m.put("pimpinan", "leadership"); m.put("bos", "leadership");
        return m;
    }

    private static List<NativeJobDesk> roles(String text) {
        List<NativeJobDesk> out = new ArrayList<>();
        Set<String> keys = new HashSet<>();
        for (Map.Entry<String, String> e : aliases().entrySet()) {
            // Pattern.quote keeps each alias literal, and \b restricts it to whole words. keys.add
            // returns false for a key already seen, so "sopir dan supir" adds the driver desk only
            // once.
            if (text.matches(".*\\b" + Pattern.quote(e.getKey()) + "\\b.*") && keys.add(e.getValue()))
                out.add(NativeJobDesk.find(e.getValue()));
        }
        return out;
    }

    private static Answer capabilities() {
        return new Answer("Saya bisa membantu pekerjaanmu dari awal sampai hasilnya diperiksa:\n• Membaca data unit, barang, BBM, rencana, progres, absensi dan catatan pekerjaan.\n• Mendaftarkan atau mengedit unit, barang, suku cadang, jam kerja, BBM dan perawatan melalui percakapan.\n• Menyiapkan draf rencana, tugas unit dan laporan PDF.\n• Mencatat penerimaan BBM dan absensi dengan selfie kamera.\n• Mencatat progres, ritase, QC, opname dan DO lewat chat sampai tersimpan setelah kamu meninjau rinciannya.\n\nKamu bisa memberi beberapa tugas sekaligus, misalnya: “Cek unit dan stok BBM lalu siapkan laporan PDF hari ini.” Saya meminta data yang kurang dan menampilkan ringkasan sebelum menyimpan.", "Panduan bawaan APK");
    }

    private static Answer roleList() {
        StringBuilder sb = new StringBuilder("Ada ").append(NativeJobDesk.all().size()).append(" jobdesk pada menu APK:\n");
        // Entries are numbered from 1, and the header uses the same all() size, so the count
        // matches the list. trim() removes the final newline.
        int no = 0; for (NativeJobDesk d : NativeJobDesk.all()) sb.append(++no).append(". ").append(d.title()).append(" — ").append(d.description()).append('\n');
        return new Answer(sb.toString().trim(), "Katalog jobdesk bawaan APK · NativeJobDesk");
    }

    private static Answer roleAnswer(List<NativeJobDesk> desks) {
        StringBuilder sb = new StringBuilder();
        for (NativeJobDesk d : desks) {
            // A blank line goes between desks but not before the first one. All primary actions
            // are listed.
            if (sb.length() > 0) sb.append("\n\n");
            sb.append(d.title()).append('\n').append(d.description()).append("\nMenu pekerjaan yang tersedia:");
            for (NativeJobDesk.Action a : d.primaryActions()) sb.append("\n• ").append(a.title());
            // At most three secondary actions, attendance actions excluded.
            int shown = 0; for (NativeJobDesk.Action a : d.secondaryActions()) { if (a.route().startsWith("attendance:")) continue; if (shown++ < 3) sb.append("\n• ").append(a.title()); }
        }
        return new Answer(sb.toString(), "Katalog jobdesk bawaan APK · NativeJobDesk");
    }

    private static Answer guide(String route) {
        NativeHelp.Info i = NativeHelp.info(route);
        // The source label ends with the title NativeHelp gives for the route.
        return new Answer(i.text(), "Panduan bawaan APK · " + i.title());
    }

    private static Answer overview() {
        return new Answer("Alur APK: pilih Infrastruktur, masuk akun dan lengkapi profil, pilih lokasi serta jobdesk, lalu buka pekerjaan dari Beranda. Konstruksi & Precast masih dalam pengembangan.\n\nFitur yang tersedia:\n• Rencana bulanan, mingguan, harian, tugas unit, dan progres fisik pekerjaan.\n• GeoPDF berkoordinat, jalur pekerjaan, serta peta ringkasan.\n• Identitas unit, operasional/HM/KM, BBM, keluhan dan perawatan.\n• Barang, suku cadang, stok awal, penerimaan, pengeluaran, permintaan, DO dan penerimaan di tujuan.\n• QC, opname, kendala serta tindak lanjut pekerjaan lapangan.\n• Absensi masuk/pulang dengan selfie, shift, pemeriksaan PIC dan rekap Admin sesuai izin akun.\n• Laporan harian PDF dari catatan tersimpan menurut lokasi/tanggal, dengan pratinjau sebelum disimpan.\n• Draf, riwayat perubahan, cadangan terenkripsi dan antrean lokal saat offline.\n\nGunakan tombol ? pada halaman atau kolom untuk petunjuk. Tersimpan di perangkat, diterima server, dan disetujui pemeriksa merupakan status yang berbeda. Asisten dapat mengerjakan beberapa tugas bertahap. Tanyakan “kamu bisa apa?” untuk contoh perintah.", "Panduan bawaan APK · katalog menu dan bantuan halaman");
    }

    static Answer answer(String rawText, String fallbackRoute, String roleKey) {
        String text = text(rawText);
        // Diagnostic and stored-data questions return null here so the caller can handle them
        // elsewhere.
        if (text.isBlank() || negated(text) || privateInput(text) || diagnosticIntent(text) || businessFacts(text)) return null;
        // Either an address word ("kamu", "asisten", "anda") plus an ability phrase, or one of the
        // exact phrases, selects the capability list. For example, "apa yang bisa kamu lakukan"
        // matches on kamu and on apa before bisa.
        if (text.matches(".*\\b(kamu|asisten|anda)\\b.*") && (text.contains("kemampuan") || text.matches(".*\\bbisa\\b.*\\bapa\\b.*") || text.matches(".*\\bapa\\b.*\\bbisa\\b.*") || text.matches(".*\\btugas\\b.*\\b(kamu|asisten|anda)\\b.*")) || Set.of("kamu bisa apa","bisa bantu apa","apa kemampuanmu","apa saja kemampuanmu","apa tugas asisten","fitur asisten").contains(text)) return capabilities();
        if (help(text) && text.matches(".*\\b(ganti jobdesk|mengganti jobdesk|pilih jobdesk|memilih jobdesk|ganti tugas|mengganti tugas|pilih tugas|memilih tugas|ganti lokasi|mengganti lokasi|pilih lokasi|memilih lokasi)\\b.*")) return guide("work:roles");
        List<NativeJobDesk> roles = roles(text);
        // Job-desk words used only for the definitional branch of describe. This list is separate
        // from aliases().
        boolean askRole = text.matches(".*\\b(pic|pengawas|admin|driver|sopir|supir|operator|mekanik|koordinator alat|koordinator unit|fleet|pengadaan|procurement|qc|pimpinan)\\b.*");
        boolean describe = help(text) && (text.matches(".*\\b(jobdesk|role|peran|jabatan|tugas|tugasnya|kerja|kerjanya|kerjaan|pekerjaan|pekerjaannya|mengerjakan|ngapain)\\b.*") || askRole && (text.matches("^(tolong )?(apa itu|jelaskan|jelasin|siapa|apa fungsi)\\b.*") || text.endsWith(" itu apa")));
        if (Set.of("jobdesk apa saja","sebutkan pekerjaan mereka","apa tugas masing masing").contains(text)) return roleList();
        // The full list is shown when a role-category word appears and the text either asks for
        // all or a count, or names no specific role. "ada berapa jobdesk" qualifies through "ada
        // berapa", "jobdesk" and "berapa".
        if (describe && (text.matches(".*\\b(masing masing|semua|seluruh|berapa|daftar|sebutkan)\\b.*") || roles(text).isEmpty()) && text.matches(".*\\b(jobdesk|role|peran|jabatan)\\b.*")) return roleList();
        if (!roles.isEmpty() && describe) return roleAnswer(roles);
        // If no desk is found for roleKey, for example the empty key that generalIntent passes,
        // the method falls through to the topic keywords.
        if (help(text) && text.matches(".*\\b(tugasku|pekerjaanku|tugas saya|pekerjaan saya)\\b.*")) { NativeJobDesk d = NativeJobDesk.find(roleKey); if (d != null) return roleAnswer(List.of(d)); }
        // Past this line only help-phrased text is matched to a topic.
        if (!help(text)) return null;
        // "This page" questions use the route the caller supplies, so the answer depends on the
        // screen the user is on.
        if (text.matches(".*\\b(halaman ini|halaman sekarang|formulir ini|menu ini|layar ini)\\b.*")) return guide(fallbackRoute);
        if (text.matches(".*\\b(semua fitur|seluruh fitur|fitur apk|fitur aplikasi|fungsi apk|fungsi aplikasi|aplikasi ini|apk ini|cara menggunakan apk|cara penggunaan apk|cara pakai apk|tutorial lengkap)\\b.*")) return overview();
        if (text.matches(".*\\b(konstruksi|precast|pilih bidang|bidang pekerjaan)\\b.*")) return guide("work:fields");
        if (text.matches(".*\\b(ganti jobdesk|pilih jobdesk|ganti tugas|pilih tugas|ganti lokasi|pilih lokasi)\\b.*")) return guide("work:roles");
        // Topic checks run in order and the first match wins. "cara cetak laporan ritase" goes to
        // the reports guide, because "cetak laporan" is checked before ritase.
        if (text.matches(".*\\b(pdf|ekspor|export|cetak laporan|laporan harian)\\b.*")) return guide("reports:home");
        if (text.matches(".*\\b(geopdf|peta|digitasi|jalur)\\b.*")) return guide("maps");
        if (text.matches(".*\\b(ritase|retase)\\b.*")) return guide("planning:new:retase");
        if (text.matches(".*\\b(rencana|progres|progress|kurva s|target harian|target mingguan|target bulanan)\\b.*")) return guide("planning:menu");
        if (text.matches(".*\\b(absen|absensi|selfie absen|shift|kehadiran)\\b.*")) return guide("attendance:home");
        // A selfie word selects the selfie camera guide. Other camera words select the document
        // camera guide.
        if (text.matches(".*\\b(kamera|foto|selfie|timemark)\\b.*")) return guide(text.matches(".*\\b(selfie)\\b.*") ? "camera:selfie" : "camera:document");
        if (text.matches(".*\\b(cadangan|backup|pemulihan|pulihkan)\\b.*")) return guide("backup:home");
        if (text.matches(".*\\b(offline|sinkron|sinkronisasi|antrean|kirim laporan|pengiriman laporan|sambungan server)\\b.*")) return guide("office:home");
        if (text.matches(".*\\b(persediaan tim|buku persediaan)\\b.*")) return guide("resources:home");
        if (text.matches(".*\\b(acuan|sumber dari tim)\\b.*")) return guide("references:home");
        // "do" must be a whole word, so it does not fire inside words such as "dokumen".
        if (text.matches(".*\\b(do|delivery order|permintaan barang|pengiriman barang|penerimaan barang|hitung stok)\\b.*")) return guide("supply:home");
        if (text.matches(".*\\b(qc|opname|mutu)\\b.*")) return guide("field:opname");
        if (text.matches(".*\\b(perawatan|servis|service|keluhan|perbaikan alat)\\b.*")) return guide("list:maintenance");
        // Fuel and unit words are checked before stock words. "cara catat stok solar" passes
        // businessFacts because it has no quantity or private-context word, and it then resolves
        // to the operation list, not the stock list.
        if (text.matches(".*\\b(bbm|solar|hm|km|timesheet|operasional|identitas unit)\\b.*")) return guide("list:operation");
        if (text.matches(".*\\b(barang|sparepart|suku cadang|stok|persediaan)\\b.*")) return guide("list:stock");
        if (text.matches(".*\\b(kendala|pekerjaan pendukung|material lapangan|kondisi unit)\\b.*")) return guide("field:home");
        if (text.matches(".*\\b(daftar akun|pendaftaran|profil|persetujuan akun|approval akun|jabatan)\\b.*")) return guide("account:profile");
        // Help-phrased text with no known topic returns null, the same result as a non-help
        // question.
        return null;
    }
}
