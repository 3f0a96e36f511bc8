/*
 * Validates item catalog input and copies the accepted values into a target JSON object. It maps
 * category labels to wire codes and checks the optional detail fields (model, notes and aliases)
 * against length and control-character limits. metadata handles the detail fields and calls
 * aliases, which takes either a JSON array or a string. A string starting with a bracket is parsed
 * only after strictAliasArray accepts it; any other string is split on commas or semicolons.
 * Aliases are trimmed with a wide whitespace class and deduplicated by a normalized, lowercased
 * key.
 */
package id.co.cynolin.admin;

import java.text.Normalizer;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeInventory {
  /**
   * Covers tab through carriage return, the space, and the Unicode space separators plus the byte
   * order mark; used both for trimming and for collapsing inner runs.
   */
  private static final String ALIAS_SPACE = "[\\x09-\\x0d\\x20\\u00a0\\u1680\\u2000-\\u200a\\u2028\\u2029\\u202f\\u205f\\u3000\\ufeff]";

  static final List<String> CATEGORIES = List.of("Sparepart", "Barang umum", "BBM");
  static final List<String> UNITS = List.of("pcs", "set", "liter", "kg");

  private static void require(boolean condition, String message) {
    if (!condition) throw new IllegalArgumentException(message);
  }

  /**
   * Accepts the wire code or its exact display label, so "Barang umum" and "general" both give
   * "general"; any other spelling or casing throws.
   */
  static String wireCategory(String value) {
    switch (value) {
      case "sparepart","Sparepart": return "sparepart";
      case "general","Barang umum": return "general";
      case "bbm","BBM": return "bbm";
      default: throw new IllegalArgumentException("Kategori barang belum sesuai layanan. Data lama tetap tersimpan.");
    }
  }

  // Multiline text may keep tab, line feed and carriage return; other control characters are rejected.
  private static boolean safe(String value, boolean multiline) {
    return !Pattern.compile(multiline ? "[\\x00-\\x08\\x0b\\x0c\\x0e-\\x1f\\x7f]" : "[\\x00-\\x1f\\x7f]").matcher(value).find();
  }

  private static String aliasTrim(String value) {
    return value.replaceAll("^" + ALIAS_SPACE + "+|" + ALIAS_SPACE + "+$", "");
  }

  /**
   * Two aliases clash when their keys match, so "Oli  Mesin" and " oli mesin" count as the same
   * name.
   */
  private static String aliasKey(String value) {
    return Normalizer.normalize(aliasTrim(value), Normalizer.Form.NFKC).replaceAll(ALIAS_SPACE + "+", " ")
      .toLowerCase(Locale.forLanguageTag("id-ID"));
  }

  /**
   * Skips only the four whitespace characters JSON allows and returns the first other index, or
   * the length.
   */
  private static int jsonSpace(String source, int index) {
    while (index < source.length() && " \t\r\n".indexOf(source.charAt(index)) >= 0) index++;
    return index;
  }

  // Accepts only a strict JSON array whose elements are double-quoted strings.
  private static boolean strictAliasArray(String source) {
    int length = source.length();
    int index = jsonSpace(source, 0);
    // Rejects input over 4000 characters, input that is blank, and input whose first non-space
    // character is not an opening bracket.
    if (length > 4000 || index >= length || source.charAt(index++) != '[') return false;
    index = jsonSpace(source, index);
    // An empty array passes only if nothing but whitespace follows it.
    if (index < length && source.charAt(index) == ']') return jsonSpace(source, index + 1) == length;
    while (index < length) {
      if (source.charAt(index++) != '"') return false;
      boolean closed = false;
      while (index < length) {
        char current = source.charAt(index++);
        if (current == '"') { closed = true; break; }
        if (current < 32) return false;
        if (current == '\\') {
          if (index >= length) return false;
          char escape = source.charAt(index++);
          if (escape == 'u') {
            if (index + 4 > length) return false;
            for (int seen = 0; seen < 4; seen++) if ("0123456789abcdefABCDEF".indexOf(source.charAt(index++)) < 0) return false;
          } else if ("\"\\/bfnrt".indexOf(escape) < 0) return false;
        }
      }
      if (!closed) return false;
      index = jsonSpace(source, index);
      if (index >= length) return false;
      char delimiter = source.charAt(index++);
      // Text after the closing bracket, as in ["a"] x, is rejected.
      if (delimiter == ']') return jsonSpace(source, index) == length;
      if (delimiter != ',') return false;
      // A trailing comma fails on the next pass, because the closing bracket is not a quote.
      index = jsonSpace(source, index);
    }
    // Reached when input ends right after a comma.
    return false;
  }

  static JSONArray aliases(Object value) {
    JSONArray raw = new JSONArray();
    if (value == null || value == JSONObject.NULL) return raw;
    if (value instanceof JSONArray array) raw = NativeSupply.array(array);
    else if (value instanceof String text) {
      require(text.length() <= 4000, "Nama lain barang maksimal 4000 karakter.");
      // Leading spaces may precede the bracket. Otherwise "oli; pelumas" yields two names, and
      // blank parts are dropped.
      if (aliasTrim(text).startsWith("[")) {
        require(strictAliasArray(text), "Daftar nama lain barang harus berupa JSON sah dengan tanda petik ganda.");
        try { raw = new JSONArray(text); } catch (Exception ignored) { throw new IllegalArgumentException("Daftar nama lain barang belum dapat dibaca."); }
      } else
        for (String part : text.split("[,;]")) if (!aliasTrim(part).isEmpty()) raw.put(aliasTrim(part));
    } else throw new IllegalArgumentException("Nama lain barang harus berupa teks atau daftar nama.");
    // The limit of 20 counts raw entries, including ones that later prove to be duplicates.
    require(raw.length() <= 20, "Isi maksimal 20 nama lain barang.");
    Set<String> seen = new HashSet<>(); JSONArray accepted = new JSONArray();
    for (int i = 0; i < raw.length(); i++) {
      // Numbers and other non-strings are rejected instead of being turned into text by optString.
      require(raw.opt(i) instanceof String, "Nama lain barang harus berupa teks.");
      String text = aliasTrim(raw.optString(i));
      require(!text.isEmpty() && text.length() <= 160 && safe(text, false), "Nama lain barang maksimal 160 karakter tanpa baris baru.");
      require(seen.add(aliasKey(text)), "Nama lain barang tidak boleh berulang.");
      accepted.put(text);
    }
    return accepted;
  }

  static void metadata(JSONObject data, JSONObject target) {
    // Records without a schema skip all detail fields and write nothing. Only the exact "Barang
    // umum" label is refused.
    if (!data.has("catalogSchema")) {
      require(!data.optString("category").equals("Barang umum"), "Barang umum memerlukan rincian katalog versi terbaru.");
      return;
    }
    require(data.opt("catalogSchema") instanceof Number && NativeOffice.canonical(data.opt("catalogSchema")).equals("1"), "Versi rincian katalog barang belum didukung.");
    NativeJson.put(target, "catalogSchema", 1);
    for (String field : List.of("model","notes")) {
      Object value = data.opt(field);
      if (value == null || value == JSONObject.NULL) continue;
      require(value instanceof String, "Rincian barang harus berupa teks.");
      String text = (String) value;
      int limit = field.equals("model") ? 160 : 2000;
      require(text.length() <= limit && safe(text, field.equals("notes")), (field.equals("model") ? "Model / seri" : "Catatan barang") + " maksimal " + limit + " karakter.");
      // Text made only of spaces passes the checks but is not stored. Stored text keeps its
      // original padding.
      if (!aliasTrim(text).isEmpty()) NativeJson.put(target, field, text);
    }
    JSONArray aliases = aliases(data.opt("aliases"));
    // An empty alias list leaves the key out of the target.
    if (aliases.length() > 0) NativeJson.put(target, "aliases", aliases);
  }
}
