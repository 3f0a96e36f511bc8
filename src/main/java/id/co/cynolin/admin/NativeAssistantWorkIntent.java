/*
 * Decides whether a free-text assistant command asks to register stock items and, if it does,
 * which site and job it goes to. resolve normalizes the text first. It rejects the text unless an
 * item word and a create verb are present and, for single-step requests, no edit or stock-movement
 * word appears. It then asks NativeAssistantSourceSite for the source site, and an ambiguous
 * source or an unstated office-warehouse mention becomes an ambiguous Result. Recognized requests
 * carry a continuation text, chosen by whether the request is generic or multi-step. The two
 * package entry points differ only in where the site key collections come from.
 */
package id.co.cynolin.admin;

import java.util.Collection;
import java.util.regex.Pattern;

final class NativeAssistantWorkIntent {
    /**
     * Matches an item word and the spare-part word joined by one of several conjunctions or "&",
     * in either order. An optional qualifier may follow the item word. The match is whole-word and
     * case-insensitive.
     */
    private static final Pattern GENERIC = Pattern.compile("(?iu)\\b(?:barang(?:\\s+umum)?\\s*(?:dan|serta|beserta|maupun|&)\\s*sparepart|sparepart\\s*(?:dan|serta|beserta|maupun|&)\\s*barang(?:\\s+umum)?)\\b");
    /**
     * Marks a request as multi-step when it has a semicolon, a newline or one of a fixed list of
     * connective words. It also matches "dan" followed by one of the listed action verbs,
     * optionally after a courtesy word; the lookahead leaves that verb unconsumed.
     */
    private static final Pattern EXPLICIT_MULTI = Pattern.compile("(?iu)(?:;|\\n|\\b(?:lalu|kemudian|selanjutnya|terus|trus|habis itu|abis itu|setelah itu)\\b|\\bdan\\s+(?=(?:(?:tolong|bantu|mohon)\\s+)?(?:buat(?:kan)?|bikin(?:kan)?|catat(?:kan)?|buka|periksa|cek|tampilkan|lihat|siapkan|daftarkan|mendaftarkan|tambah(?:kan)?|menambahkan|isi|laporkan|ubah|edit|hapus|kirim(?:kan)?|nyalakan|matikan|pindah(?:kan)?|gambar(?:kan)?|digitasi(?:kan)?|tandai|tentukan|atur|kosongkan|simpan|cetak|ekspor|export|pulihkan|batalkan|hentikan|setujui|tolak)\\b))");

    /**
     * One resolution outcome. original is the raw input, continuation is the text handed on for
     * the next step, and guidance is a message to show; the flags record how the request was
     * classified.
     */
    record Result(boolean recognized, boolean ambiguous, String targetSite, String targetJob,
                  String continuation, String original, boolean genericCollection,
                  boolean explicitMulti, String guidance) {
        /**
         * Ambiguous results carry the job but an empty site, so they are never actionable.
         */
        boolean actionable() { return recognized && !ambiguous && !targetSite.isBlank() && !targetJob.isBlank(); }
    }

    private NativeAssistantWorkIntent() { }

    /**
     * Wraps an alternation fragment in word boundaries with case-insensitive Unicode matching and
     * compiles it on every call, so callers pass raw regex pieces such as "a|b c".
     */
    private static boolean has(String normalized, String pattern) {
        return Pattern.compile("(?iu)\\b(?:" + pattern + ")\\b").matcher(normalized).find();
    }

    /**
     * After NativeAssistantLanguage.command, several alternate verb and noun forms are rewritten
     * to "tambah", so the single create-verb check in resolve also catches them.
     */
    private static String normalized(String text) {
        return NativeAssistantLanguage.command(text)
                .replaceAll("(?iu)\\b(?:menambahkan|mendata|pendataan|inventarisasi|menginventarisasi)\\b", "tambah");
    }

    private static Result none(String text) {
        return new Result(false, false, "", "", "", text, false, false, "");
    }

    static Result resolve(String text, Collection<String> knownSourceSites) {
        // Uses the same collection as both the full site list and the fixed source sites.
        return resolve(text, knownSourceSites, knownSourceSites);
    }

    static Result resolve(String text, NativeStore store) {
        return resolve(text, NativeSites.keys(store, true), NativeSites.keys(store, false));
    }

    private static Result resolve(String text, Collection<String> allSiteKeys,
                                  Collection<String> fixedSourceSites) {
        // Null or blank input yields an unrecognized result whose original is "".
        if (text == null || text.isBlank()) return none("");
        NativeAssistantAgentPlan.safeText(text, 2_000);
        String normalized = normalized(text);
        // Declined or help messages are tested on the raw text and end resolution with an
        // unrecognized result that still keeps the input.
        if (NativeAssistantLanguage.declined(text) || NativeAssistantLanguage.help(text)) return none(text);

        boolean itemWord = has(normalized, "barang|sparepart|inventaris|persediaan");
        // "catat" counts as a create verb only when an item word appears alongside it.
        boolean createVerb = has(normalized, "tambah|tambahkan|daftarkan|registrasi|mendaftarkan")
                || has(normalized, "catat") && has(normalized, "barang|sparepart|inventaris");
        // Matched against the original text rather than the normalized copy, so separators such as
        // ";" and newlines are checked as typed.
        boolean explicitMulti = EXPLICIT_MULTI.matcher(text).find();
        // && binds tighter than ||, so edit and stock-movement words reject only single-step
        // requests. An explicit multi-step request still passes when it also mentions those words.
        if (!itemWord || !createVerb || !explicitMulti
                && has(normalized, "hapus|ubah|edit|koreksi|barang masuk|barang keluar|penerimaan|pengeluaran|"
                + "stok awal|saldo awal|stok opname|hitung fisik|permintaan|surat jalan|pengiriman|datang")) {
            // Example: a single-step request with "tambah", "barang" and "hapus" stops here. The
            // same words with "lalu" between them pass, because explicitMulti is then true.
            return none(text);
        }
        // Only the ambiguity flag, the explicit flag, the target site and the guidance of this
        // source-site result are used below.
        NativeAssistantSourceSite.Result source = NativeAssistantSourceSite.resolve(
                allSiteKeys, fixedSourceSites, "", text
        );
        // An ambiguous source yields a recognized but ambiguous Result with an empty site and the
        // resolver's own guidance, which actionable() then rejects.
        if (source.ambiguous()) {
            return new Result(true, true, "", SOURCE_JOB, "", text, false, explicitMulti,
                    source.guidance());
        }
        // Quoted item names are blanked so they cannot be mistaken for a source location.
        String sourceWithoutQuotedNames = normalized(text.replaceAll("([\"'])([^\"']*)\\1", " "));
        // The question is asked only when the resolver reports no explicitly stated site. The
        // pattern tolerates optional qualifiers, spaces and parentheses around the place name.
        if (!source.explicit()
                && has(sourceWithoutQuotedNames, "gudang(?: (?:kantor|utama))? ?\\(?karangan\\)?|kantor karangan")) {
            return new Result(true, true, "", SOURCE_JOB, "", text, false, explicitMulti,
                    "Barang ini dicatat di Gudang Karangan? Sebutkan lokasi sumber dengan jelas, "
                            + "misalnya ‘daftarkan barang di Gudang Karangan’, agar tidak memakai lokasi sebelumnya.");
        }
        // The generic "barang dan sparepart" prompt applies only to single-step requests.
        boolean generic = !explicitMulti && GENERIC.matcher(normalized).find();
        // Generic requests restart from a fixed command, and multi-step ones keep the raw text for
        // later splitting. Other requests pass on the normalized form.
        String continuation = generic ? "tambah barang"
                : explicitMulti ? text : normalized;
        // The site here is the resolver's target, which can still be blank, and in that case
        // actionable() reports false. The guidance text differs between generic and other
        // requests.
        return new Result(true, false, source.targetSite(), SOURCE_JOB, continuation, text, generic,
                explicitMulti, generic
                ? "Saya bantu pendataan barang. Sebutkan nama barang pertama; nama, satuan, tempat penyimpanan, "
                + "foto, dan stok awal diisi dari data sebenarnya."
                : "Saya arahkan ke pekerjaan Gudang / Logistik. Rincian barang tetap mengikuti pesan dan formulir asli."
        );
    }

    /**
     * Job id of every recognized result; it equals the id of the warehouse desk in NativeJobDesk.
     */
    private static final String SOURCE_JOB = "warehouse";
}
