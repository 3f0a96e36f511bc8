/*
 * Sorts an assistant chat prompt into one of a fixed set of intents, decides when an offline-guide
 * action may run without confirmation, and maps an interrupted route back to a screen it can
 * resume from. Classification and action checks both compare prompts after normalize, so case,
 * width variants, extra spaces and trailing punctuation do not change the outcome. Intents are
 * found by exact phrase sets or anchored patterns, tried in a fixed order.
 */
package id.co.cynolin.admin;

import java.text.Normalizer;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

final class NativeAssistantDialogue {
    private NativeAssistantDialogue() {
    }

    /**
     * Trailing punctuation is cut before trimming, so "halo! " keeps its "!" unless the caller
     * trims first, as classify does. A null value gives "".
     */
    static String normalize(String value) {
        String text = Normalizer
                .normalize(value == null ? "" : value, Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT);
        return text
                .replaceAll("[?!.,]+$", "")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * The first matching check wins, so the order is significant. For example, "lanjutkan" is
     * CONTINUE because it never reaches the later checks. Most intents need the whole normalized
     * prompt to equal a listed phrase.
     */
    static Turn classify(String prompt) {
        String text = prompt == null ? "" : prompt.trim();
        String value = normalize(text);
        if (Set.of("apa yang kamu ingat", "apa yang diingat", "lihat ingatan",
                "ingatan", "catatan ingatan", "ingat apa saja")
                .contains(value)) return new Turn(Kind.RECALL, "");
        // The pattern needs whitespace after the keyword or colon, so "ingat:rapat" is not a
        // REMEMBER turn. The stored value comes from the trimmed prompt with its original case
        // kept. For example, "Tolong ingat: Rapat jam 9" gives "Rapat jam 9".
        if (value.matches(
                "^(ingat|ingat bahwa|tolong ingat|tolong ingat bahwa|catat di ingatan)\\s*[:：]?\\s+.+")) {
            return new Turn(Kind.REMEMBER, text.replaceFirst(
                            "(?iu)^(tolong\\s+)?ingat(\\s+bahwa)?\\s*[:：]?\\s*|"
                                    + "^catat\\s+di\\s+ingatan\\s*[:：]?\\s*", "")
                    .trim());
        }
        if (Set.of("lupakan ingatan", "hapus ingatan", "hapus semua ingatan",
                "lupakan semua ingatan", "lupakan catatan ingatan")
                .contains(value)) return new Turn(Kind.FORGET, "");
        if (Set.of("lanjut", "lanjutkan", "lanjut yang tadi",
                "lanjutkan yang tadi", "lanjut pekerjaan tadi",
                "kembali ke pekerjaan tadi").contains(value)) {
            return new Turn(Kind.CONTINUE, "");
        }
        if (Set.of("jalankan", "jalankan usulan", "terapkan",
                "terapkan usulan").contains(value)) return new Turn(Kind.APPLY, "");
        if (value.matches(
                "^(halo|hai|hello|hei|selamat pagi|selamat siang|"
                        + "selamat sore|selamat malam|pagi|siang|sore|malam)"
                        + "( bro| asisten| delta)?$")
                || Set.of("apa kabar", "gimana kabarmu",
                "kamu ada").contains(value)) return new Turn(Kind.GREETING, "");
        if (Set.of("terima kasih", "terimakasih", "makasih", "terima kasih bro",
                "thanks", "thank you").contains(value)) {
            return new Turn(Kind.THANKS, "");
        }
        if (Set.of("siapa kamu", "kamu siapa", "siapa namamu", "apa namamu",
                "nama kamu siapa").contains(value)) {
            return new Turn(Kind.IDENTITY, "");
        }
        if (Set.of("kamu sedang apa", "apa yang sedang kamu kerjakan",
                "sedang di halaman apa", "halaman apa yang terbuka",
                "kita sedang di mana", "di mana kamu sekarang")
                .contains(value)) return new Turn(Kind.STATE, "");
        // Needs both an awareness word and a mention of the assistant. "ai" is a plain substring
        // test, so it also matches inside longer words.
        if (value.matches(".*\\b(kesadaran|sadar|perasaan|bernyawa|manusia|"
                + "benar benar hidup)\\b.*")
                && (value.contains("kamu")
                || value.contains("asisten") || value.contains("ai"))) {
            return new Turn(Kind.AWARENESS, "");
        }
        // Only NORMAL and REMEMBER turns carry a value. Every other kind returns "".
        return new Turn(Kind.NORMAL, text);
    }

    /**
     * Returns true only for actions from the "Panduan offline" source whose prompt starts with the
     * verb for that action type. The action's value must also have the expected JSON type: a
     * string for text and option actions, a boolean for checkboxes.
     */
    static boolean direct(String prompt, String sourceName, JSONObject action) {
        if (!"Panduan offline".equals(sourceName) || action == null) return false;
        String value = normalize(prompt);
        String type = action.optString("type");
        if (type.equals("fill_text")) {
            return value.startsWith("isi ") && action.opt("value") instanceof String;
        }
        if (type.equals("choose_option")) {
            return value.startsWith("pilih ") && action.opt("value") instanceof String;
        }
        if (type.equals("set_checked")) {
            return (value.startsWith("centang ")
                    || value.startsWith("hapus centang "))
                    && action.opt("value") instanceof Boolean;
        }
        // Route opening is refused for blank routes and for the account, backup, project, sites
        // and office areas, whatever the prompt says.
        if (!type.equals("open_route")) return false;
        String route = action.optString("route");
        if (route.isBlank() || route.startsWith("account:")
                || route.startsWith("backup:")
                || route.startsWith("project:")
                || route.startsWith("sites:")
                || route.startsWith("office:")) return false;
        return value.matches(
                "^(tolong )?(buka|daftarkan|tambah|tambahkan|catat|siapkan)\\s+.+");
    }

    /**
     * Examples: "edit:orders:7" gives "list:orders", "planning:new:abc" gives "planning:list:abc",
     * and "field:photo" gives "field:daily". Unknown routes come back unchanged. A null or blank
     * route, or an edit or planning route missing its segment, gives "".
     */
    static String resumeRoute(String route) {
        if (route == null || route.isBlank()) return "";
        if (route.startsWith("edit:")) {
            String[] parts = route.split(":");
            return parts.length >= 2 ? "list:" + parts[1] : "";
        }
        if (route.startsWith("pick-unit:")) {
            return "list:" + route.substring("pick-unit:".length());
        }
        if (route.startsWith("planning:new:")) {
            String[] parts = route.split(":");
            return parts.length >= 3 ? "planning:list:" + parts[2] : "";
        }
        if (route.startsWith("field:") && !Set.of(
                "field:home", "field:daily", "field:queue").contains(route)) {
            return "field:daily";
        }
        return route;
    }

    enum Kind {
        NORMAL, GREETING, THANKS, IDENTITY, STATE, AWARENESS, REMEMBER,
        RECALL, FORGET, CONTINUE, APPLY
    }

    record Turn(Kind kind, String value) {
    }
}
