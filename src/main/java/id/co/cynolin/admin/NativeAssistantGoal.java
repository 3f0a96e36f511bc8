/*
 * Classifies a free-text instruction before anything runs, returning a Decision that either passes
 * the goal through unchanged, pauses it with an Indonesian message and a reason code, or approves
 * running its parsed plan step by step. analyze parses the whole instruction into a plan and
 * separately splits the text into clauses outside quotes. It then applies its checks in a fixed
 * order, and each failing check returns a pause at once. Decision carries the outcome together
 * with the plan, and currentInstruction reads the step that a plan's "current" index points at.
 * All members are static, and the regex patterns are compiled once and shared.
 */
package id.co.cynolin.admin;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Decides whether a free-text goal may run as an ordered multi-step plan, or must pause for
 * clarification before any step starts.
 */
final class NativeAssistantGoal {
    /**
     * Splits on ';', newlines and sequencing words. "dan" splits only when an action verb
     * (optionally after "tolong") follows, so "oli dan filter" stays one clause but "cek unit dan
     * buat laporan" becomes two.
     */
    private static final Pattern SEQUENCE = Pattern.compile(
            "(?iu)(?:;|\\n|\\b(?:lalu|terus|trus|kemudian|selanjutnya|habis itu|abis itu|setelah itu)\\b|"
                    + "\\bdan\\s+(?=(?:tolong\\s+)?(?:buat(?:kan)?|bikin(?:kan)?|catat(?:kan)?|buka|periksa|cek|"
                    + "tampilkan|lihat|siapkan|daftarkan|tambah(?:kan)?|ubah|edit|hapus|kirim(?:kan)?|nyalakan|"
                    + "matikan|pindah(?:kan)?|gambar(?:kan)?|digitasi|tandai|kosongkan|simpan|cetak|ekspor|"
                    + "export)\\b))");
    /**
     * Captures a quoted site name in group 1 or a bare name of 2 to 51 characters in group 2;
     * exactly one group is set per match.
     */
    private static final Pattern SCOPE = Pattern.compile(
            "(?iu)\\b(?:site|lokasi kerja|lokasi proyek)\\s+(?:[\"']([^\"']+)[\"']|([\\p{L}0-9][\\p{L}0-9_.()-]{1,50}))");
    /**
     * Matches a coordinate keyword followed by a number, or a decimal pair with at least four
     * fraction digits, such as "-0.5021, 117.1536".
     */
    private static final Pattern COORDINATE = Pattern.compile(
            "(?iu)(?:\\b(?:latitude|longitude|easting|northing|koordinat|lat|lon|epsg)\\s*[:=]?\\s*[-+]?[0-9]|"
                    + "[-+]?[0-9]{1,3}\\.[0-9]{4,}\\s*[,;]\\s*[-+]?[0-9]{1,3}\\.[0-9]{4,})");
    /**
     * Matches a verb, up to two modifiers, then a map target, such as "gambar ulang jalur" or
     * "geser titik quarry".
     */
    private static final Pattern GEOMETRY = Pattern.compile(
            "(?iu)\\b(?:gambar(?:kan)?|digitasi(?:kan)?|tandai|tentukan|geser|pindahkan|atur|ubah|edit|buat)\\s+"
                    + "(?:(?:bentuk|garis|titik|posisi|koordinat|nama|label|ulang|baru)\\s+){0,2}"
                    + "(?:jalur|rute|quarry|koordinat|latitude|longitude|easting|northing|titik)\\b");

    /**
     * Outcome of analyze, in one of three shapes: pass (neither flag set), pause (clarify set,
     * with a reason and a user message) or run (run set, reason "known_multi").
     */
    static final class Decision {
        private final boolean run;
        private final boolean clarify;
        private final String message;
        private final String reason;
        private final JSONObject plan;

        /**
         * Plan may be null; message is empty when the goal passes through.
         */
        private Decision(boolean run, boolean clarify, String message, String reason,
                         JSONObject plan) {
            this.run = run;
            this.clarify = clarify;
            this.message = message;
            this.reason = reason;
            // The plan goes through NativeJson.copy both when stored here and when handed out by
            // plan().
            this.plan = plan == null ? null : NativeJson.copy(plan);
        }

        boolean canRunMulti() { return run; }
        boolean needsClarification() { return clarify; }
        String message() { return message; }
        String reason() { return reason; }
        JSONObject plan() { return plan == null ? null : NativeJson.copy(plan); }
    }

    /**
     * Holds only static members and is never instantiated.
     */
    private NativeAssistantGoal() {
    }

    /**
     * Always uses the reason "single_or_unrecognized" and an empty message, and forwards the plan
     * when one was parsed.
     */
    private static Decision pass(JSONObject plan) {
        return new Decision(false, false, "", "single_or_unrecognized", plan);
    }

    /**
     * Every pause except invalid_goal keeps the parsed plan, so a caller can still inspect what
     * was understood.
     */
    private static Decision pause(String reason, String message, JSONObject plan) {
        return new Decision(false, true, message, reason, plan);
    }

    /**
     * True when any quoted span contains a separator or the word "dan", or when a quote is left
     * open at the end. An apostrophe also opens a quote, so an unmatched one makes this true.
     */
    private static boolean quotedBoundary(String raw) {
        StringBuilder outside = new StringBuilder();
        char quote = 0;
        boolean escaped = false;
        for (int index = 0; index < raw.length(); index++) {
            char current = raw.charAt(index);
            if (escaped) {
                // Escaped characters count as quoted text only inside quotes; outside they are
                // skipped.
                if (quote != 0) {
                    outside.append(current);
                }
                escaped = false;
                continue;
            }
            if (current == '\\') {
                escaped = true;
                continue;
            }
            if (quote != 0) {
                if (current == quote) {
                    String quoted = outside.toString();
                    // The extra "dan" test catches a "dan" that SEQUENCE alone would not split on,
                    // such as a quoted "oli dan filter".
                    if (SEQUENCE.matcher(quoted).find() || quoted.matches("(?is).*\\bdan\\b.*")) {
                        return true;
                    }
                    outside.setLength(0);
                    quote = 0;
                } else {
                    outside.append(current);
                }
            } else if (current == '"' || current == '\'') {
                // Opening a quote clears the buffer, so only the text inside the current quote is
                // tested.
                outside.setLength(0);
                quote = current;
            }
        }
        // An unclosed quote counts as a boundary. For example, `catat "oli` ends with quote still
        // set and returns true.
        return quote != 0;
    }

    /**
     * Menjaga isi yang diberi tanda kutip sebagai satu data. Koneksi seperti
     * "dan" hanya pemisah bila berada di luar tanda kutip.
     */
    private static List<String> visibleSequence(String raw) {
        List<String> out = new ArrayList<>();
        // Separator positions come from the whole string, but a split happens only when the
        // outside-quote scan lands exactly on a match start. Matches starting inside quotes are
        // ignored.
        Map<Integer, Integer> separatorEnds = new HashMap<>();
        // A match can start inside a quote. Such matches are recorded here but never reached by
        // the scan below, because index steps over quoted text.
        Matcher separator = SEQUENCE.matcher(raw);
        while (separator.find()) {
            separatorEnds.put(separator.start(), separator.end());
        }
        int segmentStart = 0;
        int index = 0;
        boolean escaped = false;
        char quote = 0;
        while (index < raw.length()) {
            char current = raw.charAt(index);
            // An escaped character outside quotes is skipped as a whole, so a separator starting
            // at that position never splits.
            if (escaped) {
                escaped = false;
                index++;
                continue;
            }
            if (current == '\\') {
                escaped = true;
                index++;
                continue;
            }
            if (quote != 0) {
                if (current == quote) {
                    quote = 0;
                }
                index++;
                continue;
            }
            if (current == '"' || current == '\'') {
                quote = current;
                index++;
                continue;
            }
            // Example: in "cek unit lalu buat laporan", "lalu" matches at 9 to 13. The part "cek
            // unit" is stored, scanning resumes at 13, and the tail becomes "buat laporan".
            Integer separatorEnd = separatorEnds.get(index);
            if (separatorEnd != null) {
                String part = raw.substring(segmentStart, index).trim();
                if (!part.isBlank()) out.add(part);
                segmentStart = separatorEnd;
                // Jumps past the whole separator so its words never become part of a clause.
                index = separatorEnd;
                continue;
            }
            index++;
        }
        // Blank segments, such as the empty text before a leading ";", are never added, so the
        // list can be empty for separator-only input.
        String tail = raw.substring(segmentStart).trim();
        if (!tail.isBlank()) out.add(tail);
        return out;
    }

    private static String shortClause(String value) {
        // Newlines and runs of spaces collapse to single spaces, so a quoted clause stays on one
        // line inside the message.
        String compact = value.replaceAll("\\s+", " ").trim();
        // Keeps 159 characters plus an ellipsis, so the result is never longer than 160.
        return compact.length() > 160 ? compact.substring(0, 159) + "…" : compact;
    }

    private static boolean manualAction(JSONObject step) {
        String text = NativeAssistantLanguage.command(step.optString("instruction"));
        // Both patterns run on the output of NativeAssistantLanguage.command, not on the raw
        // instruction text.
        boolean coordinate = COORDINATE.matcher(text).find();
        boolean geometry = GEOMETRY.matcher(text).find();
        // Form steps are exempt, even when they mention coordinates or map targets.
        return (coordinate || geometry) && !step.optString("kind").equals("form");
    }

    /**
     * A null input is treated as empty text and yields false.
     */
    static boolean manualGeometryRequested(String raw) {
        String text = NativeAssistantLanguage.command(raw == null ? "" : raw);
        return COORDINATE.matcher(text).find() || GEOMETRY.matcher(text).find();
    }

    /**
     * Returns "unit", "movement", "stock", or "" when the text does not start with a recognised
     * record verb. The result is compared against args.kind in analyze.
     */
    private static String explicitSubject(String instruction) {
        // Strips any number of leading politeness words before matching the action verb.
        String text = NativeAssistantLanguage.command(instruction)
                .replaceFirst("^(?:(?:tolong|bantu|bro|mohon)\\s+)*", "");
        // The pattern is compiled on every call. It only matches at the start of the text, after
        // the politeness words have been stripped.
        Matcher action = Pattern.compile("^(?:daftarkan|tambah|buat|catat)\\s+(unit|alat|barang|sparepart|stok)\\b")
                .matcher(text);
        // Empty means the instruction does not start with a recognised record action, so no
        // subject check applies.
        if (!action.find()) return "";
        String subject = action.group(1);
        if (subject.equals("unit") || subject.equals("alat")) return "unit";
        // The movement phrases are searched in the whole text, not only after the subject. For
        // example, "tambah stok awal oli" yields subject "stok" and returns "movement".
        if (text.matches("(?s).*(barang masuk|barang keluar|stok awal|saldo awal).*")) {
            return "movement";
        }
        return "stock";
    }

    /**
     * With an empty active workspace, any site named in a multi-step goal leads to a site_review
     * pause.
     */
    static Decision analyze(String instruction, LocalDate today) {
        return analyze(instruction, today, "");
    }

    /**
     * The order of checks matters: the first failing check picks the reason, and every pause
     * returns before anything runs.
     */
    static Decision analyze(String instruction, LocalDate today, String activeWorkspace) {
        // Blank input is passed without parsing, and its plan is null.
        if (instruction == null || instruction.isBlank()) return pass(null);
        JSONObject plan;
        try {
            // An exception from either parsing or validation pauses as invalid_goal. The
            // exception's message is shown when it has one, and no plan is attached.
            plan = NativeAssistantAgentPlan.parse(instruction, today);
            if (plan != null) NativeAssistantAgentSession.validatePlan(plan);
        } catch (Exception exception) {
            return pause("invalid_goal", "Tujuan belum dapat disiapkan. "
                    + (exception.getMessage() == null
                    ? "Sebutkan langkah dan data yang diperlukan dengan jelas."
                    : exception.getMessage()), null);
        }

        // steps is null when parsing returned no plan or the plan has no "steps" array.
        JSONArray steps = plan == null ? null : plan.optJSONArray("steps");
        List<String> clauses = visibleSequence(instruction);
        // && binds tighter than ||: the goal counts as multiple if the plan has more than one
        // step, or the text splits into more than one clause.
        boolean multiple = steps != null && steps.length() > 1 || clauses.size() > 1;
        // A single-step or unrecognised goal passes with its parsed plan, and none of the checks
        // below run.
        if (!multiple) return pass(plan);
        // A help or declined phrasing pauses, except a declined phrasing that is itself an
        // explicit cancel of a DO or stock decision.
        if (NativeAssistantLanguage.help(instruction)
                || NativeAssistantLanguage.declined(instruction)
                && !instruction.toLowerCase(Locale.ROOT)
                .matches("(?s).*\\bbatalkan\\s+(?:do|keputusan stok|penyesuaian stok).*")) {
            return pause("not_an_execution_request", "Ada pertanyaan, penundaan, atau larangan pada tujuan ini. "
                    + "Pastikan dahulu tindakan mana yang benar-benar ingin dijalankan; belum ada langkah yang dimulai.", plan);
        }
        // Runs before the clauses are parsed, because a quote holding a separator would make the
        // clauses differ from what the user meant.
        if (quotedBoundary(instruction)) {
            return pause("quoted_data_boundary", "Ada keterangan di dalam tanda kutip yang dapat terbaca sebagai tugas lain. "
                    + "Sebutkan tugasnya terpisah dari keterangan barang/catatan agar isi asli tidak berubah.", plan);
        }
        // Each clause must parse on its own into at least one step with no clarify step. The first
        // clause that fails is quoted back to the user.
        if (clauses.size() > 1) {
            // Each clause is parsed again on its own with the same date, independently of the
            // combined plan.
            for (String clause : clauses) {
                try {
                    JSONObject clausePlan = NativeAssistantAgentPlan.parse(clause, today);
                    JSONArray clauseSteps = clausePlan == null ? null : clausePlan.optJSONArray("steps");
                    if (clauseSteps == null || clauseSteps.length() == 0) {
                        return pause("unresolved_multi", "Bagian ini belum dapat dipastikan: “"
                                + shortClause(clause) + "”. Perjelas dahulu; langkah lain belum dijalankan.", plan);
                    }
                    for (int index = 0; index < clauseSteps.length(); index++) {
                        JSONObject step = clauseSteps.optJSONObject(index);
                        if (step == null || step.optString("kind").equals("clarify")) {
                            return pause("unresolved_multi", "Bagian ini belum dapat dipastikan: “"
                                    + shortClause(clause) + "”. Perjelas dahulu; langkah lain belum dijalankan.", plan);
                        }
                    }
                } catch (Exception exception) {
                    return pause("unresolved_multi", "Bagian ini belum dapat dipastikan: “"
                            + shortClause(clause) + "”. Perjelas dahulu; langkah lain belum dijalankan.", plan);
                }
            }
        }
        String unresolved = "";
        // The detailed checks and the run decision apply only when the combined plan itself has at
        // least two steps.
        if (plan != null && steps != null && steps.length() >= 2) {
            Set<String> scopes = new LinkedHashSet<>();
            Matcher scope = SCOPE.matcher(instruction);
            while (scope.find()) {
                // Exactly one group is set, so the quoted name is used when present and the bare
                // name otherwise.
                String value = scope.group(1) == null ? scope.group(2) : scope.group(1);
                // Drops filler words caught by the bare-name group, such as "site ini".
                if (!Set.of("kerja", "ini", "aktif", "yang", "saat", "hari").contains(value.toLowerCase(Locale.ROOT))) {
                    // Names are lowercased into a LinkedHashSet, so "site Tambang1" and "site
                    // tambang1" count as one scope. With active workspace " Tambang1 ", that scope
                    // matches and there is no pause.
                    scopes.add(value.toLowerCase(Locale.ROOT));
                }
            }
            // Pauses when a site is named but none is active, or when any named site differs from
            // the active one, compared without case.
            if (!scopes.isEmpty() && (activeWorkspace == null || activeWorkspace.isBlank()
                    || scopes.stream().anyMatch(value -> !value.equals(
                    activeWorkspace.trim().toLowerCase(Locale.ROOT))))) {
                return pause("site_review", "Tujuan ini menyebut lokasi pekerjaan. Pilih dan periksa lokasi itu dahulu "
                        + "supaya laporan tidak tersimpan pada lokasi yang salah; beberapa lokasi dikerjakan terpisah.", plan);
            }
            // Steps are checked in plan order, and the first step that fails decides the pause
            // reason and the step number shown.
            for (int index = 0; index < steps.length(); index++) {
                JSONObject step = steps.optJSONObject(index);
                if (step == null || step.optString("kind").equals("clarify")) {
                    // unresolved is still empty here, so a null step is shown with empty quotes.
                    return pause("unresolved_step", "Langkah " + (index + 1) + " belum jelas: “"
                            + shortClause(step == null ? unresolved : step.optString("instruction"))
                            + "”. Perjelas dahulu; tidak ada bagian tujuan yang dijalankan sendiri.", plan);
                }
                // Context switches and project clearing must never run inside a chain, because
                // later steps would act on a different workspace.
                if (Set.of("context.choose", "project.clear").contains(step.optString("tool"))) {
                    return pause("scope_transition", "Pergantian lokasi/tugas atau pengosongan data harus diselesaikan "
                            + "sebagai tugas tersendiri. Setelah itu tujuan dilanjutkan dari ruang kerja yang sudah diperiksa.", plan);
                }
                if (manualAction(step)) {
                    return pause("manual_geometry", "Menggambar atau mengubah jalur, titik quarry, dan koordinat harus "
                            + "dikerjakan manual pada peta. Selesaikan bagian peta dahulu; AI dapat melanjutkan langkah "
                            + "lainnya setelah sumbernya tersedia.", plan);
                }
                // An empty subject skips this check. The check also only applies to tools whose
                // name starts with "record.".
                String subject = explicitSubject(step.optString("instruction"));
                // Pauses when the leading verb names a record type that differs from args.kind of
                // a record.* step.
                if (!subject.isBlank()
                        && step.optString("tool").startsWith("record.")
                        && !subject.equals(step.optJSONObject("args").optString("kind"))) {
                    return pause("subject_conflict", "Nama atau keterangan data dapat terbaca sebagai jenis pekerjaan lain. "
                            + "Perjelas langkah " + (index + 1) + ": “" + shortClause(step.optString("instruction")) + "”.", plan);
                }
            }
            // This is the only path that returns run = true. It is reached only after every step
            // has passed all the checks above.
            return new Decision(true, false, "Saya kerjakan " + steps.length() + " langkah sesuai urutan. "
                    + "Setiap hasil diperiksa sebelum disimpan; langkah berikutnya memakai catatan dan ruang kerja yang benar-benar aktif.", "known_multi", plan);
        }
        // Reached when the combined plan has fewer than two steps but the text still split into
        // clauses. Finds the first clause that does not parse to exactly one non-clarify step.
        for (String clause : clauses) {
            try {
                JSONObject clausePlan = NativeAssistantAgentPlan.parse(clause, today);
                // A clause plan without a "steps" array makes length() throw here, so it lands in
                // the catch and is reported like any other unresolved clause.
                if (clausePlan == null || clausePlan.optJSONArray("steps").length() != 1
                        || clausePlan.optJSONArray("steps").optJSONObject(0).optString("kind").equals("clarify")) {
                    unresolved = shortClause(clause);
                    break;
                }
            } catch (Exception exception) {
                unresolved = shortClause(clause);
                break;
            }
        }
        // If every clause resolves on its own, unresolved stays empty and the message ends with a
        // plain period. That happens, for example, when two clauses each parse to one step while
        // the combined plan has only one.
        return pause("unresolved_multi", "Belum semua langkah dapat dipastikan"
                + (unresolved.isBlank() ? "." : ": “" + unresolved + "”.")
                + " Perjelas bagian tersebut dahulu; langkah lain belum dijalankan.", plan);
    }

    /**
     * Returns the instruction at index "current", or "" when the plan, steps or step are missing
     * or the index is out of range.
     */
    static String currentInstruction(JSONObject plan) {
        JSONArray steps = plan == null ? null : plan.optJSONArray("steps");
        // A missing "current" key reads as -1, which the range check below turns into "".
        int index = plan == null ? -1 : plan.optInt("current", -1);
        if (steps == null || index < 0 || index >= steps.length()) return "";
        JSONObject step = steps.optJSONObject(index);
        return step == null ? "" : step.optString("instruction");
    }
}
