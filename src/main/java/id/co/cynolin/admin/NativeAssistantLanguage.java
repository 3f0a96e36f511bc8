/*
 * Turns free-text requests in Indonesian into command strings and reply classifications. Most
 * entry points first call positiveText(), which cuts the text into clauses at BOUNDARY matches and
 * drops clauses covered by an EXCLUSION negation. The result is then passed through base() to
 * unify slang negations. declined(), help(), denial(), cancel() and confirmation() label short
 * replies, and outsideToday() and requested() supply flags. command() rewrites synonyms and typos
 * into canonical words and appends routing tags. ambiguity() combines all of these to return a
 * two-choice JSON question.
 */
package id.co.cynolin.admin;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and precompiled patterns, so no state is carried from one call to the
 * next.
 */
final class NativeAssistantLanguage {
    /**
     * Query words such as "berapa" and "saldo" are included, so questions also count as commands.
     */
    private static final String ACTION =
        "(?:catat|mencatat|catet|catetin|catatin|catatkan|"
            + "rekam|tulis|masukin|masukkan|input|entri|"
            + "buat|membuat|bikin|bikinin|"
            + "tambah|menambahkan|daftar|daftarkan|mendaftarkan|"
            + "registrasi|" +
            "isi|mengisi|" +
            "ubah|mengubah|edit|koreksi|perbarui|lihat|melihat|"
            + "tampilkan|tunjukkan|periksa|cek|baca|buka|audit|sebutkan|"
            + "hapus|buang|reset|kosongkan|susun|atur|tugaskan|jadwalkan|"
            + "rencanakan|lapor|laporkan|terima|serahkan|alokasikan|ukur|"
            + "cetak|ekspor|export|absen|absensi|presensi|berapa|jumlah|"
            + "saldo|sisa|ringkasan)";
    /**
     * Lists the slang forms of "tidak". EXCLUSION and SAVE_VETO run on raw text before base()
     * rewrites slang, so every spelling must be spelled out here.
     */
    private static final String NO = "(?:tidak|tdk|nggak|ngga|enggak|engga|gak|ga|gk|gâk)";
    /**
     * Matches the first negation marker in a clause. It can be a bare prohibitive or "bukan",
     * "tidak usah/jadi/perlu", a pronoun followed by not-want, not-want followed by a listed verb,
     * or "belum mau/ingin". A bare "tidak" does not match, so "tidak benar" is not a negation
     * here. Its start and end offsets split a clause into prefix and suffix.
     */
    private static final Pattern EXCLUSION = Pattern.compile(
        "(?iu)\\b(?:jangan|jgn|jangn|bukan|bkn|"
            + NO + "\\s+(?:usah|jadi|perlu)|"
            + "(?:saya|aku|kami|kita)\\s+" + NO + "\\s+(?:mau|ingin)|"
            + NO + "\\s+(?:mau|ingin)\\s+(?:absen|catat|mencatat|buat|bikin|isi|ubah|simpan|tambah|daftar)|"
            + "belum\\s+(?:mau|ingin)"
            + ")\\b"
    );
    /**
     * A comma splits clauses unless it sits between two digits, so "2,5 liter" stays whole while
     * "2, 5" splits. A period splits only when followed by a space or the end, which keeps "1.5"
     * intact.
     */
    private static final Pattern BOUNDARY = Pattern.compile(
        "(?iu)(?:[;\\n]+|" +
            ",(?![0-9])|" +
            "(?<![0-9]),|" +
            "\\.(?=\\s|$)|" +
            "\\b(?:tapi|tetapi|melainkan|namun|" +
            "lalu|terus|trus|kemudian|selanjutnya|setelah itu|habis itu|abis itu)\\b)"
    );
    /**
     * Adverbs such as "langsung" may appear between the prohibitive and the verb, so both "jangan
     * simpan" and "jangan langsung sekarang simpan" match.
     */
    private static final Pattern SAVE_VETO = Pattern.compile(
        "(?iu)\\b(?:jangan|jgn|jangn|" +
            NO + "\\s+(?:usah|perlu))\\s+" +
            "(?:(?:langsung|otomatis|dulu|sekarang)\\s+)*" +
            "(?:simpan|menyimpan|disimpan|jalankan|eksekusi|lanjutkan)\\b"
    );

    private NativeAssistantLanguage() {
    }

    /**
     * Rewrites slang negations to "tidak", "jangan" and "bukan" so the later patterns need only
     * those spellings.
     */
    private static String base(String text) {
        // Text goes through NativeAssistantDialogue.normalize first, then a curly apostrophe
        // becomes a straight one. Each rewrite is whole-word, so "ga" inside "gaji" stays as it
        // is.
        return NativeAssistantDialogue.normalize(
            text
        ).replace('’', '\'')
            .replaceAll(
                "\\b(?:nggak|ngga|enggak|engga|gak|ga|gk|gâk)\\b",
                "tidak"
            ).replaceAll(
                "\\b(?:jgn|jangn)\\b",
                "jangan"
            ).replaceAll(
                "\\b(?:bkn)\\b",
                "bukan"
            ).replaceAll(
                "\\b(?:tdk)\\b",
                "tidak"
            );
    }

    /**
     * Wraps the pattern in word boundaries. "(?s)" lets a pattern span newlines.
     */
    private static boolean has(String text, String regex) {
        // Compiles a fresh pattern on every call. The group keeps the word boundaries around every
        // alternative, so has("catatan", ACTION) is false while has("catat solar", ACTION) is
        // true.
        return Pattern.compile("(?s)\\b(?:" + regex + ")\\b")
            .matcher(text)
            .find();
    }

    /**
     * Allows any run of polite or filler words before the action verb.
     */
    private static boolean startsAction(String text) {
        // matches() needs the whole string to fit. "tolong saya catat solar" passes, while "solar
        // catat" fails because the verb is not at the start after the fillers.
        return base(text).matches(
            "^(?:(?:tolong|bantu|mohon|saya|aku|kami|kita|ingin|mau|hendak|pengen|pingin|coba|sekarang|"
                + "baik|oke|ok|bro|silakan|dan|tetap|justru|sebenarnya|maksud saya)\\s+)*"
                + ACTION + "\\b.*"
        );
    }

    private static boolean contrast(String separator) {
        // Separators are raw BOUNDARY matches, so only a matched contrast word counts here. A
        // comma or a period is never a contrast.
        return base(separator).matches("tapi|tetapi|melainkan|namun");
    }

    private static boolean sequence(String separator) {
        // Comma and period separators are not sequences, so a clause after one of them is joined
        // with a plain space.
        return separator.contains(";")
            || separator.contains("\n")
            || base(separator).matches(
                "lalu|terus|trus|kemudian|selanjutnya|setelah itu|habis itu|abis itu"
            );
    }

    /**
     * True when something remains after removing politeness words, pronouns and punctuation.
     */
    private static boolean meaningful(String text) {
        // Example: "tolong ya, oke" reduces to "" and gives false, while "tolong catat" reduces to
        // "catat" and gives true.
        String value = base(text).replaceAll(
            "\\b(?:saya|aku|kami|kita|tolong|bantu|mohon|ingin|mau|coba|bro|ya|baik|oke|ok|untuk|itu|ini|dong|silakan)\\b",
            ""
        ).replaceAll("[\\s,;:.?!]+", "");
        return !value.isBlank();
    }

    private static void appendPositive(
        StringBuilder out,
        String part,
        String separator,
        boolean afterExclusion
    ) {
        String clean = part.trim();
        // Clauses made only of filler and punctuation, such as "tolong ya", are skipped.
        if (clean.isBlank() || !meaningful(clean)) {
            return;
        }
        // The first kept clause never gets a separator in front of it.
        if (out.length() > 0) {
            boolean commandAlreadyPresent = has(
                base(out.toString()),
                ACTION
            );
            // "; " starts a new command, but only once an action verb is already present and this
            // clause follows a sequence word or is a fresh action after a negation. Otherwise the
            // clause continues the previous phrase.
            out.append(
                commandAlreadyPresent
                    && (sequence(separator)
                        || afterExclusion && startsAction(clean))
                    ? "; "
                    : " "
            );
        }
        out.append(clean);
    }

    /**
     * Returns the text with negated clauses removed, or "" when the negation covers the whole
     * request. Null counts as "". Text with no negation comes back trimmed but otherwise
     * unchanged.
     */
    static String positiveText(String text) {
        // Null becomes "", and leading and trailing whitespace is removed before any matching.
        String source = text == null ? "" : text.trim();
        if (source.isBlank()) {
            return source;
        }
        // Example: "catat solar 200 liter" has no negation, so it comes back exactly as trimmed.
        if (!EXCLUSION.matcher(source).find()) {
            // Here a negation shows up only after base() rewrites the slang. The clause split
            // below uses offsets in the raw text, so the whole text is treated as negated instead.
            return EXCLUSION.matcher(base(source)).find() ? "" : source;
        }
        // A veto on saving or running, such as "jangan langsung simpan", cancels everything rather
        // than one clause.
        if (SAVE_VETO.matcher(source).find()) {
            return "";
        }
        // These two lists are parallel. Index i holds a clause and the separator that came before
        // it.
        ArrayList<String> parts = new ArrayList<>();
        ArrayList<String> separators = new ArrayList<>();
        Matcher boundary = BOUNDARY.matcher(source);
        int previous = 0;
        String previousSeparator = "";
        // Each part is stored with the separator that came before it. The first part gets "".
        while (boundary.find()) {
            // Two adjacent boundaries produce an empty part. The loop below skips it.
            parts.add(source.substring(previous, boundary.start()));
            separators.add(previousSeparator);
            previousSeparator = boundary.group();
            previous = boundary.end();
        }
        // The text after the last boundary is always added, so both lists have one more entry than
        // there were boundary matches.
        parts.add(source.substring(previous));
        separators.add(previousSeparator);
        StringBuilder out = new StringBuilder();
        // Set after a clause is cut at a negation, and cleared once the next clause is taken up.
        boolean excluded = false;
        for (int i = 0; i < parts.size(); i++) {
            String part = parts.get(i).trim();
            String separator = separators.get(i);
            if (part.isBlank()) {
                continue;
            }
            // A clause after a negated one is taken as part of the negation and dropped, unless a
            // contrast word introduces it or it starts with its own action. In "jangan catat
            // solar, 200 liter" the "200 liter" is dropped.
            if (excluded
                && !contrast(separator)
                && !startsAction(part)) {
                continue;
            }
            // The earlier state is passed to appendPositive, so a fresh action right after a
            // negation can open a new "; " command.
            boolean wasExcluded = excluded;
            excluded = false;
            // Only the first negation in a clause is used. Everything after it, including later
            // negations, falls into the discarded suffix.
            Matcher exclusion = EXCLUSION.matcher(part);
            if (!exclusion.find()) {
                appendPositive(out, part, separator, wasExcluded);
                continue;
            }
            String prefix = part.substring(
                0,
                exclusion.start()
            ).trim();
            String suffix = part.substring(
                exclusion.end()
            ).trim();
            // The matched marker with slang rewritten. A multi-word marker such as "tidak usah"
            // never equals the single words tested below. So "catat solar, tidak usah" keeps
            // "catat solar", because the empty prefix is skipped.
            String token = base(exclusion.group());
            // The text kept so far is included here, so a later negation can cancel an earlier
            // clause, e.g. "catat solar; jangan catat solar".
            String normalizedPrefix = base(out + " " + prefix);
            // Trailing fillers are removed first, so "jangan dulu ya" counts as a bare "jangan".
            String normalizedSuffix = base(suffix)
                .replaceAll(
                    "\\b(?:dulu|sekarang|lagi|saja|aja|ya|bro)\\b",
                    ""
                )
                .replaceAll("\\s+", " ")
                .trim();
            // A bare "jangan" or "bukan" with nothing after it rejects the whole request, as in
            // "catat solar, jangan".
            if ((token.equals("jangan")
                    || token.equals("bukan")
                    || token.equals("jgn")
                    || token.equals("jangn")
                    || token.equals("bkn"))
                && normalizedSuffix.isBlank()) {
                return "";
            }
            // The negated phrase repeats the request, or the start of it, so nothing positive
            // remains.
            if (!normalizedPrefix.isBlank()
                && !normalizedSuffix.isBlank()
                && (normalizedPrefix.equals(normalizedSuffix)
                    || normalizedPrefix.contains(normalizedSuffix)
                        && startsAction(normalizedSuffix))) {
                return "";
            }
            // "jangan" followed only by a generic verb or a pointer like "itu" or "semua" refers
            // back to the request itself.
            if (!normalizedPrefix.isBlank()
                && (token.equals("jangan")
                    || token.equals("jgn")
                    || token.equals("jangn"))
                && normalizedSuffix.matches(
                "(?:(?:di)?(?:catat|hapus|ubah|buat|tambah)|"
                    + "mencatat|menghapus|mengubah|membuat|menambahkan|"
                    + "apa pun|apapun|semua|semuanya|itu|yang tadi|"
                    + "tugas ini|proses ini|perintah ini)"
            )) {
                return "";
            }
            // Only the words before the negation are kept. The negated suffix is discarded, and
            // the flag drops the clauses that continue it. "buat laporan, bukan catat progres"
            // gives "buat laporan".
            appendPositive(out, prefix, separator, wasExcluded);
            excluded = true;
        }
        String positive = out.toString().trim();
        // Text left over only from filler gives "". For example, "tolong, jangan catat" keeps
        // nothing meaningful.
        return meaningful(positive) ? positive : "";
    }

    static boolean declined(String text) {
        // Negated clauses are removed first, so a cancel word inside a negated clause has no
        // effect on the second test below.
        String positive = positiveText(text);
        String normalized = base(positive);
        // Text is declined when stripping negations left nothing and the original holds a negation
        // in either raw or normalized form.
        if (positive.isBlank()
            && (EXCLUSION.matcher(text == null ? "" : text).find()
                || EXCLUSION.matcher(base(text)).find())) {
            return true;
        }
        // Otherwise cancel or postpone wording in the kept text declines. For example, "catat
        // solar nanti saja" stays whole and matches "nanti saja".
        return has(
                normalized,
                "batal|batalkan|batalin|stop|hentikan|berhenti"
            ) || has(
                normalized,
                "tidak (?:usah|jadi|perlu)|"
                    + "(?:saya|aku|kami|kita) tidak (?:mau|ingin)|"
                    + "tidak (?:mau|ingin) (?:absen|catat|mencatat|buat|bikin|isi|ubah|simpan|tambah|daftar)|"
                    + "belum (?:mau|ingin)|nanti saja|simpan nanti|catat nanti|"
                    + "tunda dulu|simpan dulu jangan"
            );
    }

    static boolean help(String text) {
        // The question-word test uses the whole normalized text, while the keyword tests use only
        // the kept positive text.
        String normalized = base(text);
        String positive = base(
            positiveText(text)
        );
        // A polite "bisa catat ..." is a request phrased as a question, not a help question.
        if (positive.matches(
            "^(?:apakah )?(?:(?:kamu|anda) )?(?:bisa|boleh|dapat)(?:kah)? "
                + "(?:tolong |bantu |saya |aku )*(?:catat|mencatat|buat|membuat|bikin|bikinin|"
                + "tambah|daftar|mendaftar|mendaftarkan|absen|"
                + "presensi|isi|ubah|periksa|cek|lihat|terima|rekam|susun|atur|ekspor|cetak)\\b.*"
        )) {
            return false;
        }
        // "berapa" is not one of the question words, so "berapa sisa solar" is not help. A
        // conditional word anywhere, as in "catat solar kalau sudah datang", does count as help.
        return has(
                positive,
                "cara|caranya|tutorial|ajari|ajarkan|jelaskan|jelasin|penjelasan"
            ) || normalized.matches(
                "^(?:tolong |bantu |bisa |boleh )*(?:apa(?:kah)?|bagaimana|gimana|kenapa|mengapa|"
                    + "siapa|dimana|di mana)\\b.*"
            ) || has(
                positive,
                "maksud (?:kolom|isian|ini|itu)|aturan (?:shift|absen|absensi)|"
                    + "fungsi (?:qc|opname|ritase)|kalau|jika|seandainya|misalnya"
            );
    }

    static boolean denial(String text) {
        // The result depends only on the whole string matching, with no search inside it.
        String normalized = base(text);
        // Matches only when the entire text is a negation plus fillers, e.g. "tidak benar bro". A
        // longer sentence is not a denial.
        return normalized.matches(
            "(?:tidak|belum|false|no|bukan)"
                + "(?: (?:benar|sesuai|selesai|saya periksa|diperiksa|bro|ya))*"
        );
    }

    static boolean cancel(String text) {
        // "batal aja ya" matches, while "batal catat solar" does not, because "catat" is not among
        // the trailing words.
        return base(text).matches(
            "(?:batal|batalkan|batalin|tidak jadi|sudah batal|hentikan tugas|stop)"
                + "(?: (?:aja|saja|dulu|bro|ya|tugas|semua))*"
        );
    }

    static boolean confirmation(String text) {
        // The declined and help checks receive the already normalized text, so base() runs on it a
        // second time inside them.
        String normalized = base(text);
        // Any hedge ("nanti", "mungkin", "tapi", "bisa") blocks confirmation, so "ya tapi nanti"
        // is false.
        if (declined(normalized)
            || help(normalized)
            || has(
            normalized,
            "nanti|belum|mungkin|barangkali|bisa|kayaknya|"
                + "sepertinya|tapi|cuma|hanya|apakah"
        )) {
            return false;
        }
        // The whole text must be a yes-word plus fillers. "ya simpan sekarang" matches, while "ya,
        // catat solar" does not.
        return normalized.matches(
            "(?:ya|iya|iyah|y|betul|benar|oke|ok|okay|baik|setuju|lanjut|lanjutkan|"
                + "simpan|catat|jalankan|gas)"
                + "(?: (?:sudah benar|sudah sesuai|benar|betul|sesuai|lanjut|lanjutkan|"
                + "simpan|catat|saja|sekarang|bro|dong|ya))*"
        );
    }

    /**
     * Uses only the positive text, so a date inside a negated clause is ignored.
     */
    static boolean outsideToday(String text) {
        // "hari ini" is not a relative day word, so it never triggers this check.
        String normalized = base(positiveText(text));
        if (has(
            normalized,
            "kemarin|kemaren|besok|bsk|lusa|"
                + "kemarin dulu|minggu lalu|bulan lalu|tadi malam"
        )) {
            return true;
        }
        // Only yyyy-mm-dd dates with a year from 2000 to 2099 are found. The pattern is compiled
        // again on every call.
        Matcher dates = Pattern.compile(
            "\\b(20[0-9]{2}-[0-9]{2}-[0-9]{2})\\b"
        ).matcher(normalized);
        // Any ISO date other than today returns true, whether it lies in the past or the future.
        while (dates.find()) {
            // ISO dates are compared as text with NativeRules.today(). Any other date shape is not
            // detected here.
            if (!dates.group(1).equals(
                NativeRules.today()
            )) {
                return true;
            }
        }
        return false;
    }

    static boolean requested(String text) {
        String normalized = base(positiveText(text));
        // Example: "tolong catat solar" is true. "tolong jelaskan cara absen" is false because
        // help() sees "jelaskan", and "tolong jangan catat" is false because it is declined.
        return has(
                normalized,
                "bantu|tolong|mohon|mau|ingin|hendak|pengen|pingin|"
                    + "butuh|minta"
            ) && !declined(text)
            && !help(text);
    }

    /**
     * Whole-word and case-insensitive. The phrase is used as a regex.
     */
    private static String replace(
        String text,
        String phrase,
        String replacement
    ) {
        // Both the phrase and the replacement are regex syntax. All replacements used in this
        // class are plain words.
        return text.replaceAll(
            "(?iu)\\b(?:" + phrase + ")\\b",
            replacement
        );
    }

    /**
     * Canonicalizes verbs and domain nouns, then appends routing keywords. Each tag check relies
     * on spellings unified earlier, e.g. "bahan bakar" becomes "bbm" and "dateng" becomes
     * "datang".
     */
    static String command(String text) {
        // Every rewrite below works on the negation-stripped, normalized text. Each step can only
        // match what the earlier steps produced.
        String value = base(
            positiveText(text)
        );
        // Check-in or check-out wording is left as is when a unit or vehicle is also named.
        // ambiguity() then asks whether attendance or a unit check is meant.
        value = replace(
            !has(value, "check[ -]?(?:in|out)|clock[ -]?(?:in|out)")
                || !has(
                value,
                "unit|truk|truck|alat|kendaraan"
            )
                ? replace(
                replace(value, "check[ -]?in|clock[ -]?in|clockin", "absen masuk"),
                "check[ -]?out|clock[ -]?out|clockout",
                "absen pulang"
            )
                : value,
            "absesn|absne|abssen|absenn|presensi|ngabsen",
            "absen"
        );
        // These run after the check-in rewrite, so both routes end in the same "absen masuk" or
        // "absen pulang" form.
        value = replace(value, "kehadiran masuk", "absen masuk");
        value = replace(
            value,
            "kehadiran pulang|absensi keluar|absen keluar",
            "absen pulang"
        );
        value = replace(
            value,
            "sperpart|spareparts|spare part|spare-part|suku cadang",
            "sparepart"
        );
        value = replace(value, "solarr|sollar", "solar");
        value = replace(
            value,
            "bahan bakar",
            "bbm"
        );
        value = replace(value, "dateng|dtg", "datang");
        value = replace(value, "kemaren", "kemarin");
        value = replace(value, "bsk", "besok");
        value = replace(
            value,
            "hr ini",
            "hari ini"
        );
        value = replace(value, "mengisi|isikan", "isi");
        value = replace(value, "mencatat|catetin|catetkan|catet|catatin|"
            + "catatkan|nyatet|rekam|merekam|tulis|nulis|tuliskan", "catat");
        value = replace(value, "membuat|buatkan|bikinin|bikinkan|bikin|membikin", "buat");
        value = replace(value, "mendaftarkan|daftarin|mendaftar|daftarkanlah", "daftarkan");
        // A bare "masuk" is not in this list, so "absen masuk" and "barang masuk" keep their
        // meaning.
        value = replace(value, "masukin|masukkan|masukan|memasukkan|inputkan|input|entri|entry", "catat");
        value = replace(value, "mengubah|memperbarui|perbaruin|benerin|"
            + "benarkan|betulin|revisi|ralat|koreksiin", "ubah");
        value = replace(value, "melaporkan|laporin|laporkanlah", "laporkan");
        value = replace(value, "menyusun|nyusun|susunkan", "susun");
        value = replace(value, "mengatur|ngatur|aturin", "atur");
        value = replace(value, "menjadwalkan|jadwalkanlah", "jadwalkan");
        value = replace(value, "menugaskan|tugasin", "tugaskan");
        value = replace(value, "menambah|menambahkan|nambah|nambahin|tambahin|tambahkanlah", "tambah");
        value = replace(value, "melihat|liat|liatin|lihatin|perlihatkan|tunjukin|tunjukkan|tampilin|pantau", "lihat");
        // "check" is rewritten here too, so a "check in" kept because a unit was named becomes
        // "periksa in". This is why ambiguity() tests the untranslated text.
        value = replace(value, "memeriksa|ngecek|cekin|cekkan|check|cari", "periksa");
        value = replace(value, "progress|progresnya|kemajuan|pencapaian", "progres");
        value = replace(value, "retasi|ritasi|ritas|rettase|rit angkutan|angkutan tanah", "ritase");
        value = replace(value, "timeshet|time sheet|time-sheet|jam operasional alat", "timesheet");
        value = replace(value, "rencna|rencan|rencana kerja", "rencana");
        value = replace(value, "pemeliharaan", "perawatan");
        // Multi-word phrases are folded into one canonical noun, and the tag tests below look for
        // that noun.
        value = replace(value, "penggunaan material|material terpakai", "pemakaian material");
        value = replace(value, "pengukuran hasil pekerjaan", "opname");
        value = replace(value, "masalah pekerjaan|masalah lapangan", "kendala");
        value = replace(value, "hasil pekerjaan tambahan", "hasil pekerjaan pendukung");
        // Both delivery-order phrasings become the word "do", which the deliveryOrder test matches
        // whole.
        value = replace(value, "dokumen pengiriman barang", "do");
        value = replace(value, "delivery order", "do");
        value = replace(value, "stock opname|hitung stok", "stok opname");
        value = replace(value, "jenis material timbunan", "stok material");
        value = replace(value, "jadwal kerja karyawan|shift karyawan|shift kerja", "jadwal shift");
        value = replace(value, "persediaan awal barang", "stok awal barang");
        // Example: "minta sparepart" gets " buat permintaan barang" appended.
        if (has(
            value,
            "(?:mengajukan|ajukan) kebutuhan barang|minta (?:barang|sparepart)"
        )) {
            value += " buat permintaan barang";
        }
        // The fuel words are read after the "bahan bakar" to "bbm" rewrite and the solar typo
        // fixes.
        boolean fuel = has(
            value,
            "solar|bbm|biosolar|bensin|pertamax|pertalite|dexlite"
        );
        boolean deliveryOrder = has(
            value,
            "do|surat jalan|pengiriman"
        );
        // Fuel counts as filled into a unit only with both a fill word and a unit target. Plain
        // "isi solar" stays ambiguous.
        boolean fuelFillUnit = has(
            value,
            "pengisian|diisi|isi"
        ) && has(
            value,
            "(?:ke|untuk|pada) (?:alat|unit)|pengisian (?:solar|bbm) unit"
        );
        // Fuel arrival is tagged only when it is not a delivery order and not a fill into a unit.
        if (fuel && !deliveryOrder && !fuelFillUnit && has(
            value,
            "menerima|kiriman|pasokan|penerimaan|datang|masuk|"
                + "baru tiba|baru sampai|baru nyampe"
        )) {
            value += " penerimaan bbm";
        }
        // The arrival tag above needs fuelFillUnit to be false, so a text never gets both fuel
        // tags. Example: "isi solar ke unit" gets " pengisian bbm ke unit".
        if (fuel && fuelFillUnit) {
            value += " pengisian bbm ke unit";
        }
        // Goods arrival is tagged only when neither fuel nor a delivery order is mentioned, so
        // fuel receipts are not counted as goods.
        if (!fuel && !deliveryOrder
            && has(
            value,
            "barang|stok barang"
        )
            && has(
            value,
            "datang|penerimaan|masuk|penerimaannya"
        )) {
            value += " barang masuk";
        }
        // Unlike goods arrival, this outgoing-goods tag is added even when fuel or a delivery
        // order is mentioned.
        if (has(value, "pengeluaran barang|stok barang keluar")) {
            value += " barang keluar";
        }
        // Unit scheduling or task wording gets the " penugasan" tag.
        if (has(
            value,
            "tugas harian alat|jadwal unit|tugaskan unit|jadwalkan unit"
        )) {
            value += " penugasan";
        }
        // A bare shift-schedule request with a request word but no verb is turned into "buat".
        if (has(value, "jadwal shift")
            && !has(
            value,
            "buat|ubah|atur|periksa|lihat|rekap"
        )
            && requested(value)) {
            value = "buat " + value;
        }
        // Collapses whitespace and trims, so the appended tags are separated by single spaces.
        return value.replaceAll(
            "\\s+",
            " "
        ).trim();
    }

    static String workflowPrompt(String text) {
        // Returns exactly what command() returns.
        return command(text);
    }

    /**
     * Returns a two-choice question for known ambiguous phrasings, or null. Declined and help
     * texts never get a question. The first matching rule wins.
     */
    static JSONObject ambiguity(String text) {
        // command() is computed before the decline check, so the rewrites run even when null is
        // returned.
        String prepared = command(text);
        if (declined(text) || help(text)) {
            return null;
        }
        // Normalized positive text without the command() rewrites or tags.
        String source = base(positiveText(text));
        // The raw positive text is checked here because command() kept the check-in wording
        // untranslated in this case.
        if (has(
            source,
            "check[ -]?(?:in|out)|clock[ -]?(?:in|out)"
        )
            && has(
            source,
            "unit|truk|truck|alat|kendaraan"
        )) {
            return question(
                "Ini untuk absensi Anda atau pemeriksaan unit?",
                "Absensi saya",
                has(
                    source,
                    "check[ -]?out|clock[ -]?out"
                ) ? "saya ingin absen pulang" : "saya ingin absen masuk",
                "Periksa unit",
                "periksa unit"
            );
        }
        // "absen keluar" was already rewritten to "absen pulang", but "keluar" is still accepted.
        if (has(prepared, "atau")
            && has(prepared, "absen")
            && has(prepared, "masuk")
            && has(prepared, "pulang|keluar")) {
            return question(
                "Mau absen masuk atau pulang?",
                "Absen masuk",
                "saya ingin absen masuk",
                "Absen pulang",
                "saya ingin absen pulang"
            );
        }
        // Corrections, recaps and shifts legitimately mention other days, so they skip this
        // question.
        if (has(prepared, "absen")
            && outsideToday(text)
            && !has(
            prepared,
            "koreksi|ubah|rekap|laporan|shift"
        )) {
            return question(
                "Absen baru mencatat waktu sekarang. Mau absen sekarang atau memperbaiki catatan lama?",
                "Absen sekarang",
                "saya ingin absen",
                "Koreksi catatan lama",
                "ubah waktu absensi"
            );
        }
        // Each choice's command contains "penerimaan" or "unit", which excludes this branch when
        // it is processed again.
        if (has(prepared, "solar|bbm")
            && has(
            prepared,
            "isi|catat|tambah"
        )
            && !has(
            prepared,
            "unit|alat|pengisian|masuk|datang|"
                + "penerimaan|awal|saldo awal|daftar|keluar"
        )) {
            return question(
                "BBM ini baru datang ke tangki atau diisikan ke unit?",
                "BBM datang ke tangki",
                "catat penerimaan bbm",
                "Pengisian ke unit",
                "catat pengisian bbm ke unit"
            );
        }
        // Only an exact "data barang" or "catat data barang" is asked about. Longer requests pass.
        if (prepared.matches(
            "(?:data|catat data) barang"
        )) {
            return question(
                "Mau melihat daftar barang atau mendaftarkan barang baru?",
                "Lihat daftar barang",
                "lihat daftar barang",
                "Daftarkan barang baru",
                "tambah barang baru"
            );
        }
        // The "atau" must stand between the two nouns with no other words in between.
        if (has(
            prepared,
            "alat atau barang|unit atau barang"
        )) {
            return question(
                "Yang ingin dicatat alat atau barang gudang?",
                "Daftarkan alat",
                "tambah unit baru",
                "Daftarkan barang",
                "tambah barang baru"
            );
        }
        // Only "laporan" followed by a pointer word matches, so "buat laporan harian" passes
        // without a question.
        if (prepared.matches(
            ".*\\b(?:buat|catat) laporan (?:itu|yang tadi)\\b.*"
        )) {
            return question(
                "Mau membuat PDF atau mencatat hasil pekerjaan?",
                "Buat PDF",
                "buat pdf laporan harian",
                "Catat progres",
                "catat progres"
            );
        }
        // "perbarui" is not rewritten by command(), so both spellings reach this test. Words such
        // as "salah" or "lama" imply a correction and skip the question.
        if (has(
            prepared,
            "update progres|perbarui progres"
        )
            && !has(
            prepared,
            "catatan|salah|tersimpan|lama"
        )) {
            return question(
                "Mau mencatat hasil baru atau mengoreksi progres yang tersimpan?",
                "Catat hasil baru",
                "catat progres",
                "Koreksi catatan lama",
                "ubah progres"
            );
        }
        // Returned when none of the known ambiguous patterns fit, so the prepared command can be
        // used as it is.
        return null;
    }

    /**
     * Always builds exactly two choices, each a label with a command.
     */
    private static JSONObject question(
        String text,
        String label1,
        String command1,
        String label2,
        String command2
    ) {
        // NativeSupply.obj receives alternating key and value arguments, both for the outer object
        // and for each choice.
        return NativeSupply.obj(
            "question",
            text,
            "choices",
            new JSONArray()
                .put(NativeSupply.obj(
                    "label",
                    label1,
                    "command",
                    command1
                ))
                .put(NativeSupply.obj(
                    "label",
                    label2,
                    "command",
                    command2
                ))
        );
    }
}
