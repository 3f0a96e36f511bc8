/*
 * Ranks stock records, each a JSON object with a "body", against a free-text query that may mix
 * Indonesian and English part vocabulary. The query and item names are normalized, members of each
 * synonym group are rewritten to one canonical word, and code-like tokens such as sizes, part
 * numbers and bearing suffixes are pulled from both sides. identity compares those codes: an item
 * with a clashing code is dropped, and an item lacking a query code has its score capped. The
 * remaining items are scored from per-word fuzzy similarity, bigram overlap of the whole phrase,
 * exact-match floors and an optional semantic score keyed by item id, and rank returns them sorted
 * by score, name and id.
 */
package id.co.cynolin.admin;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeSearch {
    /**
     * Each array is one synonym group, and canonical rewrites any member to the group's first
     * entry, so "laher" and "lager" both become "bearing". codes also uses the single words of
     * these terms, so a group word followed by a number is not glued into a code.
     */
    private static final List<String[]> GROUPS = List.of(
        new String[]{"filter", "saringan", "strainer"}, new String[]{"bearing", "laher", "klaher", "lager", "laker"},
        new String[]{"seal", "sil", "oilseal", "oil seal"}, new String[]{"baut", "bolt", "bolts"},
        new String[]{"mur", "nut", "nuts"}, new String[]{"belt", "belting", "vbelt", "v belt", "fan belt", "tali kipas"},
        new String[]{"aki", "baterai", "battery", "accu", "accumulator"}, new String[]{"solar", "diesel", "biosolar", "biodiesel"},
        new String[]{"oli", "oil"}, new String[]{"gemuk", "grease", "stempet", "pelumas gemuk"},
        new String[]{"selang", "hose", "hos"}, new String[]{"oring", "o ring"},
        new String[]{"gasket", "packing", "paking"}, new String[]{"bushing", "busing", "bush", "bos"},
        new String[]{"rem", "brake"}, new String[]{"ban", "tire", "tyre"},
        new String[]{"hidrolik", "hidraulik", "hydraulic"}, new String[]{"washer", "ring baut"},
        new String[]{"soket", "socket"}, new String[]{"sekring", "sekering", "fuse"}, new String[]{"relay", "relai"},
        new String[]{"radiator", "radiateur"}, new String[]{"alternator", "dinamo cas", "dinamo ampere"},
        new String[]{"starter", "dinamo starter"}, new String[]{"pompaair", "pompa air", "water pump", "waterpump"},
        new String[]{"bucket", "buket"},
        new String[]{"gigibucket", "gigi bucket", "bucket tooth", "bucket teeth", "teeth bucket"}
    );
    /**
     * words() drops these, so they never count toward coverage or toward the query word count.
     */
    private static final Set<String> STOP = Set.of(
        "untuk", "dan", "di", "yang", "barang", "stok", "sparepart", "spare", "part", "suku", "cadang"
    );
    /**
     * Bearing-style suffixes are kept as codes even though they hold no digit, and identity treats
     * two different suffixes as a conflict.
     */
    private static final Set<String> SUFFIX = Set.of("zz", "z", "rs", "2rs", "2rsh", "du", "llu", "c3", "c4", "c5");

    /**
     * score is rounded to two decimals, numericUnverified is true when identity returned
     * "missing", and reasons holds Indonesian labels with the match reason first.
     */
    record Result(
        JSONObject stock,
        double score,
        boolean numericUnverified,
        boolean semanticUsed,
        List<String> reasons
    ) { }

    static String normalize(final String raw) {
        // The input is cut to 500 characters; NFKC then NFD plus mark stripping removes
        // diacritics. The chain then turns decimal commas into points, splits a part word from a
        // following digit, joins "m 12" into "m12", separates a four-digit number from a glued
        // suffix, attaches units to their number and splits a unit from a following digit. It
        // finally replaces other characters with spaces. Example: "6203ZZ" becomes "6203 zz", and
        // "Bearing 6203-2RS" becomes "bearing 6203 2rs".
        String value = Normalizer.normalize(Normalizer.normalize(raw == null ? "" : raw.substring(0, Math.min(500, raw.length())), Normalizer.Form.NFKC), Normalizer.Form.NFD)
            .replaceAll("\\p{M}", "")
            .toLowerCase(Locale.forLanguageTag("id-ID"))
            .replaceAll("(\\d),(\\d)", "$1.$2")
            .replaceAll("[×✕]", "x")
            .replaceAll("[“”\"]", " in ")
            .replaceAll("\\b(inch|inches|inci)\\b", "in")
            .replaceAll("\\b(volt|volts)\\b", "v")
            .replaceAll("\\b(amperehour|ampere hour)\\b", "ah")
            .replaceAll("\\b(filter|saringan|bearing|laher|klaher|baut|bolt|mur|nut|seal|sil|vbelt|belt|aki|baterai|solar|diesel|oring|gasket)(?=[a-z]?\\d)", "$1 ")
            .replaceAll("\\bm\\s+(\\d+(?:\\.\\d+)?)\\b", "m$1")
            .replaceAll("\\b(\\d{4})(2rsh|2rs|rs|zz|z|c[345])\\b", "$1 $2")
            .replaceAll("([a-z]?\\d+(?:\\.\\d+)?)\\s*x\\s*(?=\\d)", "$1 x ")
            .replaceAll("(\\d)\\s*(mm|cm|in|v|ah|kw|kg)\\b", "$1$2")
            .replaceAll("(\\d)(mm|cm|in|v|ah|kw|kg)(?=\\d)", "$1$2 ")
            .replaceAll("[^a-z0-9./\\s_-]", " ")
            .replaceAll("[_-]+", " ")
            .replaceAll("\\s+", " ")
            .trim();
        return value;
    }

    private static String canonical(final String value) {
        // Padding with spaces lets the lookarounds match a term only as a whole space-delimited
        // run, including at either end.
        String output = " " + normalize(value) + " ";
        List<String[]> replacements = new ArrayList<>();
        for (var group : GROUPS) {
            for (var term : group) replacements.add(new String[]{normalize(term), group[0]});
        }
        // Longest terms go first, so "oil seal" becomes "seal" before "oil" alone could turn it
        // into "oli seal". The list is rebuilt on every call.
        replacements.sort((a, b) -> b[0].length() - a[0].length());
        for (var replacement : replacements) {
            output = output.replaceAll("(?<=\\s)" + Pattern.quote(replacement[0]) + "(?=\\s)", replacement[1]);
        }
        return output.trim();
    }

    private static List<String> words(final String value) {
        // A lone "x" is dropped because normalize leaves it between dimensions such as "10 x 20".
        return Arrays.stream(value.split("\\s+"))
            .filter(token -> !token.isBlank() && !STOP.contains(token) && !token.equals("x"))
            .collect(Collectors.toList());
    }

    private static boolean pure(final String value) {
        // True for plain numbers, decimals or fractions such as "6203", "1.5" or "1/2"; any letter
        // makes it false.
        return value.matches("\\d+(?:\\.\\d+)?(?:/\\d+)?");
    }

    private static List<String> digits(final String value) {
        // Collects every numeric run, so "m12" gives ["12"] and "1/2in" gives ["1", "2"].
        List<String> values = new ArrayList<>();
        var matcher = Pattern.compile("\\d+(?:\\.\\d+)?").matcher(value);
        while (matcher.find()) values.add(matcher.group());
        return values;
    }

    private static String letters(final String value) {
        // Keeps only the non-numeric part, so "m12" gives "m".
        return value.replaceAll("[0-9./]", "");
    }

    private static Set<String> codes(final String raw) {
        // Shelf references such as "rak a 12" are blanked first so a storage location is not read
        // as a part code.
        String source = normalize(raw).replaceAll("\\brak\\s*[a-z]?\\s*\\d+\\b", " ");
        Set<String> output = new HashSet<>();
        Set<String> groupTerms = new HashSet<>();
        for (var group : GROUPS) for (var term : group) groupTerms.addAll(Arrays.asList(term.split(" ")));
        var token = Pattern.compile("[a-z0-9]+(?:[./][a-z0-9]+)*").matcher(source);
        while (token.find()) {
            String piece = token.group();
            // Fractions such as "1/2" or "1/2in" stay whole; any other slash separates
            // alternatives, so "6203/6204" yields two codes.
            String[] parts = piece.matches("\\d+/\\d+(?:in)?") ? new String[]{piece} : piece.split("/");
            for (var part : parts) {
                if (part.matches(".*\\d.*") || SUFFIX.contains(part)) output.add(part);
            }
        }
        // A one-to-four-letter prefix followed by a number is also added glued, so "m 12" adds
        // "m12". Prefixes that are group words or "rak" are skipped.
        var pair = Pattern.compile("\\b([a-z]{1,4})\\s+(\\d+[a-z0-9]*)\\b").matcher(source);
        while (pair.find()) if (!groupTerms.contains(pair.group(1)) && !pair.group(1).equals("rak")) output.add(pair.group(1) + pair.group(2));
        return output;
    }

    // A query code absent from the item is a conflict when the item has a different code of the same kind.
    private static String identity(final Set<String> query, final Set<String> item) {
        // Returns on the first conflict. A query with no codes is "matched". A pure number counts
        // as found when it is a numeric part of an item code, so query "12" is found in item code
        // "m12". Otherwise it conflicts with any other pure number, so "6203" clashes with "6204".
        // A suffix conflicts with another suffix, such as "2rs" against "zz". A mixed code
        // conflicts with one sharing its letters or a number, so "m12" clashes with "m10".
        boolean missing = false;
        for (var code : query) {
            if (item.contains(code)) continue;
            if (pure(code) && item.stream().anyMatch(other -> digits(other).contains(code))) continue;
            if (item.stream().anyMatch(other -> {
                if (pure(code)) return pure(other);
                if (SUFFIX.contains(code)) return SUFFIX.contains(other);
                if (pure(other)) return false;
                return letters(other).equals(letters(code)) || digits(other).stream().anyMatch(digits(code)::contains);
            })) return "conflict";
            missing = true;
        }
        return missing ? "missing" : "matched";
    }

    // Edit distance that also counts a swap of adjacent characters as one edit.
    private static int distance(final String a, final String b) {
        // d[i][j] holds the distance between the first i characters of a and the first j of b; the
        // first row and column are plain insertion and deletion counts. For example "laher"
        // against "lahre" gives 1 through the swap branch.
        int[][] d = new int[a.length() + 1][b.length() + 1];
        for (int i = 0; i <= a.length(); i++) d[i][0] = i;
        for (int j = 0; j <= b.length(); j++) d[0][j] = j;
        for (int i = 1; i <= a.length(); i++) for (int j = 1; j <= b.length(); j++) {
            d[i][j] = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1), d[i - 1][j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
            if (i > 1 && j > 1 && a.charAt(i - 1) == b.charAt(j - 2) && a.charAt(i - 2) == b.charAt(j - 1)) {
                d[i][j] = Math.min(d[i][j], d[i - 2][j - 2] + 1);
            }
        }
        return d[a.length()][b.length()];
    }

    private static double similarity(final String a, final String b) {
        // a is the query word and b the item word, so the prefix rules are asymmetric. "bear"
        // against "bearing" gives 0.92, while "bearing" against "bear" gives 0.80.
        if (a.equals(b)) return 1;
        if (a.length() >= 3 && b.startsWith(a)) return 0.92;
        if (b.length() >= 4 && a.startsWith(b)) return 0.80;
        // Words with digits only match exactly or by prefix, so codes never fuzzy-match one
        // another.
        if (a.matches(".*\\d.*") || b.matches(".*\\d.*") || a.length() > 64 || b.length() > 64) return 0;
        int length = Math.max(a.length(), b.length());
        // Example: "saringn" against "saringan" has length 8 and edit 1, so the score is 0.875,
        // within 2 edits and above 0.62. "oli" against "oil" has edit 1, but its score of 0.667 is
        // below 0.80 for short words, so it returns 0.
        int allowed = length <= 4 ? 1 : length <= 9 ? 2 : 3;
        int edit = distance(a, b);
        double score = Math.max(0, 1 - edit / (double) length);
        return edit <= allowed && score >= (length > 4 ? 0.62 : 0.80) ? score : 0;
    }

    private static Set<String> grams(final String value) {
        Set<String> output = new HashSet<>();
        // Bigrams are kept as a set and may include spaces; a string shorter than two characters
        // gives an empty set.
        for (int index = 0; index + 1 < value.length(); index += 1) output.add(value.substring(index, index + 2));
        return output;
    }

    private static double dice(final String a, final String b) {
        var first = grams(a);
        var second = grams(b);
        // Returns a ratio from 0 to 1. Example: "sea" against "seal" shares {se, ea}, giving
        // 2·2/(2+3) = 0.8.
        if (first.isEmpty() || second.isEmpty()) return 0;
        int shared = 0;
        for (var gram : first) if (second.contains(gram)) shared += 1;
        return (2.0 * shared) / (first.size() + second.size());
    }

    private static List<String> names(final JSONObject stock) {
        // Each stock object needs a "body" object. Fields are read in this fixed order and blanks
        // are skipped, and rank's SKU check skips the first entry of the result.
        JSONObject body = stock.optJSONObject("body");
        List<String> output = new ArrayList<>();
        for (var key : List.of("name", "sku", "code", "partNumber", "brand", "model")) {
            if (!body.optString(key).isBlank()) output.add(body.optString(key));
        }
        return output;
    }

    private static List<String> aliases(final JSONObject stock) {
        // Aliases may be a JSON array or one string split on commas and semicolons; any other type
        // gives an empty list. The pieces are left untrimmed because normalize trims them later.
        Object value = stock.optJSONObject("body").opt("aliases");
        List<String> output = new ArrayList<>();
        if (value instanceof JSONArray array) {
            for (int index = 0; index < array.length(); index += 1) output.add(array.optString(index));
        } else if (value instanceof String text) {
            output.addAll(Arrays.asList(text.split("[,;]")));
        }
        return output;
    }

    static String semanticText(final JSONObject stock) {
        List<String> values = new ArrayList<>(names(stock));
        values.addAll(aliases(stock));
        // Returns names followed by aliases joined with " · ", or an empty string when the item
        // has neither.
        return String.join(" · ", values);
    }

    static boolean eligible(final String query, final JSONObject stock) {
        Set<String> codes = new HashSet<>();
        for (var name : names(stock)) codes.addAll(codes(name));
        // Only a conflict excludes the item, so an item missing a query code still counts. Alias
        // text is not consulted.
        return !identity(codes(query), codes).equals("conflict");
    }

    static List<Result> rank(final JSONArray stock, final String rawQuery, final Map<String, Double> semantic) {
        String normalized = normalize(rawQuery);
        // A query shorter than two characters after normalization yields no results.
        if (normalized.length() < 2) return List.of();
        String phrase = canonical(normalized);
        // At most 24 words are scored, and this count is the divisor for coverage.
        List<String> queryWords = words(phrase).stream().limit(24).collect(Collectors.toList());
        if (queryWords.isEmpty()) return List.of();
        // Codes come from the normalized query, not the canonical one, so synonym rewriting cannot
        // change them.
        Set<String> queryCodes = codes(normalized);
        List<Result> results = new ArrayList<>();

        for (int index = 0; index < stock.length(); index += 1) {
            JSONObject item = stock.optJSONObject(index);
            JSONObject body = item.optJSONObject("body");
            List<String> names = names(item);
            List<String> alternativeNames = aliases(item);
            List<String> terms = new ArrayList<>();
            for (var name : names) terms.add(canonical(name));
            for (var alias : alternativeNames) terms.add(canonical(alias));
            Set<String> words = new HashSet<>();
            for (var term : terms) words.addAll(words(term));
            // Location words are weighted 0.9 in scoring. They raise coverage and strongWords but
            // never plausibleWords or fuzzy.
            List<String> location = words(canonical(item.optString("site") + " " + body.optString("location") + " " + body.optString("unit")));
            Set<String> itemCodes = new HashSet<>();
            for (var name : names) itemCodes.addAll(codes(name));
            // Compares the fields after the first entry with spaces removed, so query "6203 zz"
            // matches SKU "6203ZZ". Such a match skips the code check.
            boolean exactSku = names.stream().skip(1).anyMatch(sku -> normalize(sku).replace(" ", "").equals(normalized.replace(" ", "")));
            String code = exactSku ? "matched" : identity(queryCodes, itemCodes);
            if (code.equals("conflict")) continue;

            boolean exactName = normalize(body.optString("name")).equals(normalized);
            boolean exactAlias = alternativeNames.stream().anyMatch(alias -> normalize(alias).equals(normalized));
            boolean exactTerm = terms.contains(phrase);
            double coverageTotal = 0;
            int strongWords = 0;
            int plausibleWords = 0;
            boolean fuzzy = false;
            // Each query word takes its best similarity against all item words and, separately,
            // all location words.
            for (var word : queryWords) {
                double inventory = 0;
                for (var candidate : words) inventory = Math.max(inventory, similarity(word, candidate));
                double place = 0;
                for (var candidate : location) place = Math.max(place, similarity(word, candidate) * 0.9);
                double value = Math.max(inventory, place);
                coverageTotal += value;
                if (value >= 0.78) strongWords += 1;
                if (inventory >= 0.62) plausibleWords += 1;
                if (inventory > 0 && inventory < 0.90) fuzzy = true;
            }
            double coverage = coverageTotal / queryWords.size();
            double bestDice = 0;
            for (var term : terms) bestDice = Math.max(bestDice, dice(phrase, term));
            // The weights sum to 100. Example: with two exact words, a Dice score of 0.5, two
            // strong and two plausible words, the score is 65 + 10 + 10 + 5 = 90.
            double score = 65 * coverage + 20 * bestDice + 10 * (strongWords / (double) queryWords.size()) + 5 * Math.min(1, plausibleWords / (double) queryWords.size());
            // If the whole canonical phrase of three or more characters appears inside a term, the
            // score is raised to at least 86.
            if (phrase.length() >= 3 && terms.stream().anyMatch(term -> term.contains(phrase))) score = Math.max(score, 86);
            if (exactTerm) score = Math.max(score, 94);
            if (exactAlias) score = Math.max(score, 95);
            // An exact name or SKU overrides everything earlier with 100.
            if (exactName || exactSku) score = 100;

            Double semanticScore = semantic.get(item.optString("id"));
            boolean semanticUsed = semanticScore != null && Double.isFinite(semanticScore) && semanticScore >= 0.40 && semanticScore <= 1;
            // The semantic score can only raise the total. Example: a score of 40 with semantic
            // 0.8 gives max(26 + 28, 60), which is 60.
            if (semanticUsed) score = Math.max(score, Math.max(0.65 * score + 35 * semanticScore, 75 * semanticScore));
            if (plausibleWords == 0 && !semanticUsed && coverage == 0) continue;
            // This cap comes after the semantic boost, so a missing code holds even an exact name
            // to 48.
            if (code.equals("missing")) score = Math.min(score, 48);
            if (score < 18) continue;

            List<String> reasons = new ArrayList<>();
            // Only one match reason is listed, chosen in priority order from SKU down to a plain
            // similar name.
            reasons.add(exactSku ? "Kode/SKU sama" : exactName ? "Nama barang sama" : exactAlias ? "Nama lain cocok" : exactTerm ? "Padanan istilah cocok" : fuzzy ? "Ejaan nama mendekati" : "Nama mirip; periksa rincian");
            if (code.equals("missing")) reasons.add("Kode/ukuran belum lengkap");
            if (semanticUsed) reasons.add("Kemiripan makna model lokal");
            // Rounds to two decimals, so 87.456 becomes 87.46.
            results.add(new Result(item, Math.round(score * 100) / 100.0, code.equals("missing"), semanticUsed, reasons));
        }

        // Ties on score fall back to name and then id, so equal scores keep a fixed order.
        results.sort(Comparator.comparingDouble(Result::score).reversed()
            .thenComparing(value -> value.stock().optJSONObject("body").optString("name"))
            .thenComparing(value -> value.stock().optString("id")));
        // At most 200 results are returned; a longer list is cut to a subList view of the first
        // 200.
        return results.size() > 200 ? results.subList(0, 200) : results;
    }
}
