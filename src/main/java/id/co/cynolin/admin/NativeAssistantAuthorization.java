/*
 * Builds Indonesian-language replies that explain what the signed-in account may do. question()
 * spots permission questions. explainQuery() maps the same normalized command to one route, or to
 * an empty route, and hands it to explain(). explain() builds the reply from the host's person and
 * job-desk labels and from NativeJobAccess.workRoute, choosing a fixed sentence for the sites,
 * project and attendance-management routes.
 */
package id.co.cynolin.admin;

import java.util.Set;

/** Answers workspace permission questions for the signed-in account. */
final class NativeAssistantAuthorization {
    private NativeAssistantAuthorization() {}

    /**
     * True when the normalized command reads as a question about account rights, who may approve,
     * or why something is refused.
     */
    static boolean question(String text) {
        // (?s) lets . match line breaks, and the leading and trailing .* make matches() act as a
        // search anywhere in the text. For example, a command containing "siapa yang berhak"
        // matches.
        return NativeAssistantLanguage.command(text).matches(
                "(?s).*(hak akun|izin akun|hak akses|siapa.*(berhak|boleh|bisa menyetujui)|izin.*siapa|"
                        + "bolehkah.*saya|apa.*saya.*(boleh|berhak)|"
                        + "kenapa.*(tidak boleh|gak boleh|ga boleh|izin|akses)).*");
    }

    static String explainQuery(NativeFeatureHost host, String text) {
        // Uses the same normalization as question(), so both methods see identical text.
        String command = NativeAssistantLanguage.command(text);
        // Clear or reset wording is tested first, so a request to clear location data maps to
        // project:home even though it names a location. Site actions come next, then attendance
        // words. Rekap wins over shift or jadwal, and anything else yields an empty route.
        String route = command.matches("(?s).*(kosongkan|reset|hapus semua).*"
                + "(proyek|project|ringkasan|data lokasi|data site).*")
                ? "project:home"
                : NativeAssistantSemanticTasks.siteAction(command, false)
                || NativeAssistantSemanticTasks.siteAction(command, true)
                || command.matches("(?s).*\\b(?:kelola|mengatur|atur)\\s+(?:lokasi|site)\\b.*")
                ? "sites:home"
                : command.matches("(?s).*(rekap|persetujuan|setuju|jadwal|shift|daftar pekerja).*")
                ? command.contains("rekap") ? "attendance:recap"
                : command.contains("shift") || command.contains("jadwal")
                ? "attendance:shift" : "attendance:review"
                : "";
        // For example, "daftar pekerja" or "persetujuan" gives attendance:review, and "jadwal
        // minggu ini" gives attendance:shift. Text that matches nothing passes an empty route,
        // which produces the reply asking which action to check.
        return explain(host, route);
    }

    static String explain(NativeFeatureHost host, String route) {
        // authority is the label of authorizationJobDesk, and taskJobDesk is the label of jobDesk.
        // The prefix names both.
        String authority = NativeJobDesk.displayLabel(host.authorizationJobDesk());
        String taskJobDesk = NativeJobDesk.displayLabel(host.jobDesk());
        String prefix = "Akun " + host.person() + " terdaftar sebagai " + authority
                + ". Tugas lapangan saat ini: " + taskJobDesk + ". ";
        // A null or blank route counts as not allowed, and workRoute is never called for it.
        boolean routeAllowed = route != null && !route.isBlank() && NativeJobAccess.workRoute(
                host.jobDesk(), host.authorizationJobDesk(), host.manager(), route,
                host.store(), host.site());
        // The status sentence is always computed, but only the office branch and the final reply
        // use it.
        String status = routeAllowed
                ? "Langkah ini tersedia pada tugas yang dipilih. "
                : "Langkah ini belum tersedia pada tugas atau izin akun saat ini. ";
        // The sites, project and attendance replies omit the status sentence, because those steps
        // depend on registered rights rather than the selected task.
        if (route != null && route.startsWith("sites:")) {
            return prefix + "Tambah dan hapus lokasi hanya untuk pemilik/pengelola server "
                    + "perusahaan dengan izin Workspace yang sudah diperiksa. Memilih "
                    + "jobdesk Admin tidak mengubah izin akun.";
        }
        if (route != null && route.startsWith("project:")) {
            return prefix + "Mengosongkan data lokasi memerlukan akun Admin, PIC, "
                    + "atau pengelola yang sah serta akses ke lokasi itu. Pilihan "
                    + "jobdesk lapangan tidak memberi izin ini.";
        }
        // The prefix guarantees an element after the colon, e.g. attendance:recap gives recap.
        // attendance:sync is not in this set and falls through to the office branch.
        if (route != null && route.startsWith("attendance:")
                && java.util.Set.of("roster", "shift", "new-shift", "shift-edit",
                "review", "recap").contains(route.split(":", -1)[1])) {
            return prefix + "Jadwal, daftar pekerja dan persetujuan absensi mengikuti "
                    + "hak PIC/Admin yang terdaftar. Rekap juga dapat dilihat Pimpinan "
                    + "sesuai akses server. Absensi sendiri tetap menggunakan identitas akun.";
        }
        // Office, sync and the three listed home routes include the status sentence before the
        // fixed text about office data.
        if (route != null && (route.startsWith("office:") || route.equals("attendance:sync")
                || java.util.Set.of("references:home", "operational:home", "resources:home")
                .contains(route))) {
            return prefix + status + "Data kantor hanya dibaca atau dikirim pada layanan, "
                    + "proyek, dan lokasi yang diizinkan server untuk akun ini. "
                    + "Sandi tidak diminta lewat chat. Bila izin atau sesi berubah, "
                    + "langkah dihentikan dan catatan perangkat tetap disimpan.";
        }
        // With no route, the reply asks which action to check instead of giving a status.
        String nextStep = route == null || route.isBlank()
                ? "Sebutkan tindakan yang ingin diperiksa."
                : status + (routeAllowed
                ? "Perubahan tetap diperiksa sebelum disimpan."
                : "Pilih tugas yang sesuai melalui Ganti lokasi dan tugas; "
                + "pilihan tugas tidak menambah izin pengelola.");
        // Reached for every other route, including attendance routes outside the set above such as
        // attendance:in, and for a null or blank route.
        return prefix + "Menu dan laporan lapangan mengikuti tugas yang dipilih. "
                + "Izin pengelola, penempatan pekerja, serta persetujuan kantor "
                + "tetap mengikuti akun dan pemeriksaan server. " + nextStep;
    }
}
