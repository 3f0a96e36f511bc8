/*
 * Decides which single company site a chat message names as its work location, falling back to the
 * current working site when none is named. resolve builds a map from normalized site names, plus
 * fixed aliases, to the listed names and sorts the keys longest first. It then scans the message
 * for location prefixes. After each prefix that does not follow a delivery word there must be a
 * known site, a quoted site name, a word for the current site, or an ignorable noun. Colliding
 * keys, unknown names, two sites, hedging words or an inactive site all return the same uncertain
 * Result carrying the guidance text.
 */
package id.co.cynolin.admin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Resolves the explicit WORK location only; delivery destinations (`ke ...`, `tujuan ...`)
// are skipped and recorded separately.
final class NativeAssistantSourceSite {
  private static final String GUIDANCE = "Lokasi kerja belum pasti atau tidak aktif. Sebutkan satu lokasi dari daftar perusahaan; tujuan pengiriman tetap dicatat terpisah.";
  /**
   * Matches "di" or "pada", optionally followed by a site or lokasi word, or a bare "site",
   * "lokasi kerja" or "lokasi proyek", each ending in whitespace, so the match end is where the
   * site name starts.
   */
  private static final Pattern PREFIX = Pattern.compile("(?iu)\\b(?:(?:di|pada)\\s+(?:(?:site|lokasi(?:\\s+(?:kerja|proyek))?)\\s+)?|(?:site|lokasi kerja|lokasi proyek)\\s+)");

  private NativeAssistantSourceSite() {
  }

  private static String norm(String value) {
    return NativeAssistantDialogue.normalize(value);
  }

  /**
   * The alternatives are pasted into the regex as they are, so callers pass pipe-separated literal
   * words; the pattern is compiled on every call and matches whole words anywhere in the string.
   */
  private static boolean word(String normalized, String alternatives) {
    return Pattern.compile("(?iu)\\b(?:" + alternatives + ")\\b").matcher(normalized).find();
  }

  /** Explicit work-site resolution result; delivery intent is separate. */
  record Result(boolean explicit, boolean ambiguous, String targetSite, String guidance) {
  }

  /**
   * Every failure returns this same value, with explicit and ambiguous both true and an empty
   * target, so callers cannot tell which rule failed.
   */
  private static Result uncertain() {
    return new Result(true, true, "", GUIDANCE);
  }

  /**
   * True when the text before a prefix ends in a delivery word and optional spaces, such as "kirim
   * ke " before "lokasi X".
   */
  private static boolean destination(String before) {
    return before.matches("(?isu).*\\b(?:tujuan(?: pengiriman)?|kirim ke|dikirim ke|pengiriman ke|menuju|ke)\\s*$");
  }

  // Blanks quoted text unless it directly follows a location prefix.
  private static String locations(String text) {
    // Each match pairs an opening quote with the same closing character and contains neither quote
    // character. before is cut from the original text, so blanking earlier quotes does not change
    // this test.
    Matcher quoted = Pattern.compile("([\"'])([^\"']*)\\1").matcher(text);
    StringBuffer out = new StringBuffer();
    while (quoted.find()) {
      String before = text.substring(0, quoted.start());
      // The test repeats the PREFIX shape anchored at the end. Any other quoted span becomes a
      // single space, so quoted text elsewhere can never be read as a site name.
      quoted.appendReplacement(out, Matcher.quoteReplacement(before.matches(
          "(?isu).*\\b(?:(?:di|pada)\\s+(?:(?:site|lokasi(?:\\s+(?:kerja|proyek))?)\\s+)?|(?:site|lokasi kerja|lokasi proyek)\\s+)$")
              ? quoted.group() : " "));
    }
    quoted.appendTail(out);
    return norm(out.toString());
  }

  private record Match(String site, int length) {
  }

  /**
   * Returns the first key in list order that starts value and ends at a boundary; because the list
   * is sorted longest first, this is the longest such key. Returns null when no key fits.
   */
  private static Match at(String value, List<Map.Entry<String, String>> sites) {
    for (Map.Entry<String, String> site : sites) {
      String key = site.getKey();
      // The key must end at a word boundary: not followed by a letter, digit, '_' or '-'. A '.'
      // counts as a boundary only at the end of the text or before a non-alphanumeric, so "site
      // A.1" does not match "site A".
      if (value.startsWith(key) && (value.length() == key.length()
          || (!Character.isLetterOrDigit(value.charAt(key.length())) && value.charAt(key.length()) != '_'
              && value.charAt(key.length()) != '-'
              && (value.charAt(key.length()) != '.' || (value.length() == key.length() + 1
                  || !Character.isLetterOrDigit(value.charAt(key.length() + 1))))))) {
        return new Match(site.getValue(), key.length());
      }
    }
    return null;
  }

  static Result resolve(NativeStore store, String workingSite, String message) {
    return resolve(NativeSites.keys(store, true), NativeSites.keys(store, false), workingSite, message);
  }

  static Result resolve(Collection<String> companySites, Collection<String> activeSites, String workingSite, String message) {
    NativeAssistantAgentPlan.safeText(message, 2_000);
    // A null working site becomes empty, and vague references such as "ini" are then rejected.
    String target = workingSite == null ? "" : workingSite;
    String normalized = locations(message);
    // Maps each normalized key to its listed name. Insertion order is kept, so after the stable
    // length sort, keys of equal length stay in listing order.
    Map<String, String> bySafe = new LinkedHashMap<>();
    int inspected = 0;
    if (companySites != null) {
      for (String site : companySites) {
        // More than 512 listed sites, blank ones included, gives up as uncertain.
        if (++inspected > 512) {
          return uncertain();
        }
        // Skipped names still count toward the 512 limit above.
        if (site == null || site.isBlank() || site.length() > 100) {
          continue;
        }
        // Two different site names that normalize to the same key cannot be told apart, so the
        // result is uncertain.
        String previous = bySafe.putIfAbsent(norm(site), site);
        if (previous != null && !previous.equals(site)) {
          return uncertain();
        }
      }
    }
    // Aliases are added only when that exact site exists. An alias that collides with another
    // site's key makes the result uncertain.
    if (bySafe.containsValue("GUDANG KANTOR (KARANGAN)")) {
      for (String alias : List.of("gudang karangan", "gudang kantor karangan",
          "gudang kantor (karangan)", "gudang utama karangan", "gudang utama (karangan)",
          "gudang (karangan)", "kantor karangan")) {
        String previous = bySafe.putIfAbsent(norm(alias), "GUDANG KANTOR (KARANGAN)");
        if (previous != null && !previous.equals("GUDANG KANTOR (KARANGAN)")) {
          return uncertain();
        }
      }
    }
    List<Map.Entry<String, String>> sites = new ArrayList<>(bySafe.entrySet());
    // Longest keys come first, so a longer name such as "gudang kantor karangan" wins over a
    // shorter key that is its prefix.
    sites.sort(Comparator.comparingInt((Map.Entry<String, String> entry) -> entry.getKey().length()).reversed());
    Set<String> explicit = new LinkedHashSet<>();
    boolean sourceClause = false;
    Matcher prefix = PREFIX.matcher(normalized);
    // Checked before any prefix, so a phrase such as "gudang lain" makes the result uncertain even
    // when no location prefix appears.
    boolean normalizedMultiSite = word(normalized, "gudang lain|kantor lain|lokasi lain|site lain|beberapa lokasi|berbagai lokasi|beberapa site|berbagai site");
    if (normalizedMultiSite) {
      return uncertain();
    }
    // Prefixes are handled left to right; continue moves on to the next prefix without marking a
    // source clause.
    while (prefix.find()) {
      String before = normalized.substring(0, prefix.start());
      // A prefix right after a delivery word, such as "kirim ke lokasi X", names a destination and
      // is not a work site.
      if (destination(before)) {
        continue;
      }
      // value is the whole rest of the message, not just the rest of the clause, so at() and the
      // first-word checks look only at its start.
      String value = normalized.substring(prefix.end());
      if (value.isBlank()) {
        return uncertain();
      }
      boolean quoted = !value.isEmpty() && (value.charAt(0) == '"' || value.charAt(0) == '\'');
      Match local = quoted ? null : at(value, sites);
      if (quoted) {
        int end = value.indexOf(value.charAt(0), 1);
        if (end < 0) {
          return uncertain();
        }
        // An unknown quoted name leaves local null; since the vague and ignorable branches both
        // require an unquoted value, it ends in uncertain.
        String safe = bySafe.get(norm(value.substring(1, end)));
        // The length covers both quote characters: for "\"A\" dan", end is 2 and the length is 3.
        local = safe == null ? null : new Match(safe, end + 1);
      }
      // "ini", "aktif" or "sekarang" refers to the current working site, which is uncertain when
      // none is set.
      boolean vagueWork = !quoted && word(value.split("\\s+", 2)[0], "ini|aktif|sekarang");
      if (local == null && vagueWork) {
        if (target.isBlank()) {
          return uncertain();
        }
        explicit.add(target);
      } else if (local == null && !quoted && word(value.split("\\s+", 2)[0],
          "tanggal|hari|jam|pukul|alat|unit|kolom|baris|rencana|jalur|zona|sta|ruas|rak|lemari|bagian|kondisi|pekerjaan|penyimpanan|atas|bawah|lapangan|jalan|permukaan|sekitar|sepanjang")) {
        continue;
      } else if (local == null) {
        return uncertain();
      } else {
        explicit.add(local.site());
        // after is the text right after the matched site name, where a joined second site would
        // begin.
        String after = value.substring(local.length());
        // A second site joined by "dan", "serta", "&" or "/" is recorded, so the size check below
        // rejects two distinct sites.
        Matcher multi = Pattern.compile("(?iu)^\\s*(?:dan|serta|&|/)\\s+(?:(?:di|pada|site|lokasi kerja|lokasi proyek)\\s+)?").matcher(after);
        if (multi.find()) {
          value = after.substring(multi.end());
          // If no site follows the joiner but the next word is a site noun such as "gudang", the
          // name is unknown and the result is uncertain; any other word ends the check.
          Match second = at(value, sites);
          if (second != null) {
            // The set ignores duplicates, so naming the same site twice still leaves one entry.
            // For example, a prefix, key A, " dan ", then key B yields two entries and is rejected
            // below.
            explicit.add(second.site());
          } else if (word(value.split("\\s+", 2)[0], "gudang|kantor|site|lokasi")) {
            return uncertain();
          }
        }
      }
      // Set for every accepted clause, including ones that resolved to the working site through
      // "ini" or "sekarang".
      sourceClause = true;
    }
    // Any hedging word anywhere in the message makes an explicit site uncertain.
    if ((sourceClause && word(normalized, "atau|mungkin|barangkali")) || explicit.size() > 1) {
      return uncertain();
    }
    // With no explicit site, the working site stays the target and explicit is false.
    if (explicit.isEmpty()) {
      // Not explicit and not ambiguous; the target may still be empty when no working site was
      // given.
      return new Result(false, false, target, "");
    }
    // Exactly one site remains at this point.
    String site = explicit.iterator().next();
    // A resolved site must also be active.
    return activeSites != null && activeSites.contains(site)
        ? new Result(true, false, site, "")
        : uncertain();
  }
}
