/*
 * Validates a site summary from the server against a fixed contract and returns a copy, throwing
 * IllegalArgumentException with a user-facing message at the first failed check. Checks run top
 * down: exact key sets, then schema, scope and coverage, then account, project, site, date and
 * mode matches. After that come timestamps and sha256 hashes, a recomputed content hash, the
 * source block and report heads, and finally cards, items and warnings. Coverage
 * "accepted_source_index" needs an index proof and no heads, while "accepted_server_only" needs
 * heads that match the report count. A null count marks a partial source and forces incomplete,
 * empty cards and complete=false.
 */
package id.co.cynolin.admin;

import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Strict validator for the server's site-summary contract. */
final class NativeSiteSummary {
  /**
   * Order matters: card i must carry id CARDS.get(i), so exactly these seven cards appear in this
   * order.
   */
  static final List<String> CARDS = List.of(
      "physical", "retase", "fuel", "work", "stock", "delivery", "attendance");
  static final Set<String> STATES = Set.of(
      "ready", "missing", "unknown", "conflict", "incomplete", "unsupported");
  private static final Set<String> WARNINGS = Set.of(
      "NO_ACCEPTED_REPORT", "NO_ACCEPTED_ATTENDANCE", "REPORT_LIMIT",
      "REPORT_BYTE_LIMIT", "ATTENDANCE_LIMIT", "CARD_ITEM_LIMIT",
      "REPORT_SOURCE_CONFLICT", "NUMERIC_UNKNOWN", "PROJECT_REPORT_UNSUPPORTED");

  private static void need(boolean ok, String message) {
    if (!ok) throw new IllegalArgumentException(message);
  }

  /**
   * Requires exact key-set equality, so both a missing key and an extra key fail.
   */
  private static void keys(JSONObject object, String... expected) {
    Set<String> actual = new HashSet<>(); object.keys().forEachRemaining(actual::add);
    need(actual.equals(Set.of(expected)), "Struktur ringkasan server berbeda dari kontrak.");
  }

  /**
   * Accepts a non-negative whole number up to maximum: 3.0 passes, while 3.5 fails because
   * doubleValue differs from longValue, and -1, NaN and strings fail too.
   */
  private static boolean integer(Object value, long maximum) {
    return value instanceof Number number && Double.isFinite(number.doubleValue()) &&
        number.doubleValue() >= 0 &&
        number.doubleValue() == number.longValue() && number.longValue() <= maximum;
  }

  /**
   * Any parse failure of the ISO-8601 instant is rethrown with the contract message.
   */
  private static void stamp(String value) {
    try { Instant.parse(value); } catch (Exception error) {
      throw new IllegalArgumentException("Waktu ringkasan server belum sah.");
    }
  }

  /**
   * Requires the prefix plus exactly 64 lowercase hex characters.
   */
  private static void hash(String value) {
    need(value.matches("sha256:[a-f0-9]{64}"), "Hash sumber ringkasan belum sah.");
  }

  static JSONObject checked(JSONObject summary, String projectId, String site, String date,
      boolean project, JSONObject account) {
    need(summary != null && account != null, "Periksa akun dan proyek kembali.");
    keys(summary, "schema", "actorId", "projectId", "projectTitle", "site", "date", "isQA",
        "generatedAt", "scope", "coverage", "complete", "source", "cards", "warnings", "contentHash");
    boolean index = summary.optString("coverage").equals("accepted_source_index");
    // integer(...,1) allows 0 or 1, and optInt then narrows this to 1; a string "1" fails because
    // it is not a Number.
    need(integer(summary.opt("schema"), 1) && summary.optInt("schema") == 1 &&
        summary.optString("scope").equals("project") &&
        (index || summary.optString("coverage").equals("accepted_server_only")),
        "Cakupan ringkasan server belum sesuai.");
    // A blank account id is rejected outright, so a blank actorId can never match it.
    need(!account.optString("id").isBlank() &&
        summary.optString("actorId").equals(account.optString("id")),
        "Akun ringkasan berbeda. Periksa kembali.");
    // isQA must be a real Boolean equal to the project flag.
    need(summary.optString("projectId").equals(projectId) &&
        summary.optString("site").equals(site) &&
        summary.optString("date").equals(date) &&
        summary.opt("isQA") instanceof Boolean &&
        summary.optBoolean("isQA") == project, "Proyek, lokasi, tanggal atau mode ringkasan berbeda.");
    stamp(summary.optString("generatedAt"));
    need(summary.opt("complete") instanceof Boolean, "Kelengkapan ringkasan belum diketahui.");
    hash(summary.optString("contentHash"));
    // The hash is recomputed over a copy without contentHash, so it covers every other field,
    // including source and cards.
    JSONObject payload = NativeJson.copy(summary); payload.remove("contentHash");
    need(NativeOffice.hash(payload).equals(summary.optString("contentHash")),
        "Isi ringkasan tidak cocok dengan hash server.");
    need(summary.optString("projectTitle").length() <= 240, "Nama proyek terlalu panjang.");
    JSONObject source = summary.optJSONObject("source");
    need(source != null, "Sumber laporan belum tersedia.");
    if (index) keys(source, "reportCount", "attendanceCount", "latestAcceptedAt",
        "reportHeads", "attendanceHash", "indexProof");
    else keys(source, "reportCount", "attendanceCount", "latestAcceptedAt",
        "reportHeads", "attendanceHash");
    // Each count is JSON null for a partial source or a whole number; reportCount may reach 10000
    // in index mode and 12 otherwise, and attendanceCount may reach 200.
    for (String name : List.of("reportCount", "attendanceCount")) {
      Object value = source.opt(name); boolean ok = value == JSONObject.NULL || integer(value,
          name.equals("reportCount") ? (index ? 10000 : 12) : 200); need(ok, "Jumlah sumber belum sah.");
    }
    if (source.opt("latestAcceptedAt") != JSONObject.NULL) stamp(source.optString("latestAcceptedAt"));
    if (source.opt("attendanceHash") != JSONObject.NULL) hash(source.optString("attendanceHash"));
    JSONArray heads = source.optJSONArray("reportHeads");
    need(heads != null && heads.length() <= 12, "Daftar sumber melebihi batas pemeriksaan.");
    if (index) {
      need(heads.length() == 0, "Sumber indeks memakai bukti cakupan, bukan paket gabungan buatan.");
      JSONObject proof = source.optJSONObject("indexProof");
      need(proof != null, "Bukti cakupan indeks belum tersedia.");
      keys(proof, "schema", "resourceRevision", "sourceCount", "indexHash", "receiptHash");
      need(integer(proof.opt("schema"), 1) && proof.optInt("schema") == 1 &&
          integer(proof.opt("resourceRevision"), Long.MAX_VALUE) &&
          integer(proof.opt("sourceCount"), 10000), "Versi atau jumlah sumber indeks belum sah.");
      hash(proof.optString("indexHash")); hash(proof.optString("receiptHash"));
    } else need(source.isNull("reportCount")
        ? heads.length() == 0 : source.optInt("reportCount") == heads.length(),
        "Jumlah dan daftar sumber tidak cocok.");
    // An attendanceHash is only allowed when attendanceCount is known.
    need(!source.isNull("attendanceCount") || source.isNull("attendanceHash"),
        "Hash absensi tidak boleh berasal dari daftar parsial.");
    // Report ids and packet ids must each be unique across heads, because Set.add returns false on
    // a duplicate.
    Set<String> reports = new HashSet<>(), packets = new HashSet<>();
    for (int i = 0; i < heads.length(); i++) {
      JSONObject head = heads.optJSONObject(i); need(head != null, "Identitas sumber belum tersedia.");
      keys(head, "id", "packetId", "version", "contentHash", "acceptedAt");
      need(head != null && !head.optString("id").isBlank() &&
          !head.optString("packetId").isBlank() && integer(head.opt("version"), Integer.MAX_VALUE) &&
          head.optInt("version") > 0 && reports.add(head.optString("id")) &&
          packets.add(head.optString("packetId")), "Identitas versi laporan belum sah.");
      hash(head.optString("contentHash")); stamp(head.optString("acceptedAt"));
    }
    JSONArray cards = summary.optJSONArray("cards"), warnings = summary.optJSONArray("warnings");
    // Exactly seven cards and at most 64 warnings are allowed.
    need(cards != null && cards.length() == CARDS.size() && warnings != null && warnings.length() <= 64,
        "Bagian ringkasan belum lengkap.");
    Set<String> cardIds = new HashSet<>();
    for (int i = 0; i < cards.length(); i++) {
      JSONObject card = cards.optJSONObject(i); need(card != null, "Bagian ringkasan belum tersedia.");
      keys(card, "id", "title", "state", "items", "issueCount", "hasMore");
      need(card != null && CARDS.get(i).equals(card.optString("id")) && cardIds.add(card.optString("id")) &&
          STATES.contains(card.optString("state")), "Identitas bagian ringkasan tidak sah.");
      boolean valid = !card.optString("title").isBlank() && card.optString("title").length() <= 80 &&
          integer(card.opt("issueCount"), Integer.MAX_VALUE) && card.opt("hasMore") instanceof Boolean;
      need(valid, "Keterangan bagian ringkasan tidak sah.");
      // hasMore true is allowed only on an incomplete card in a summary that is not complete.
      need(!card.optBoolean("hasMore") || card.optString("state").equals("incomplete") &&
          !summary.optBoolean("complete"), "Sumber parsial tidak boleh dinyatakan lengkap.");
      // A card may hold up to 32 items, and any state other than ready must carry none.
      JSONArray items = card.optJSONArray("items"); need(items != null && items.length() <= 32,
          "Rincian ringkasan terlalu banyak."); need(card.optString("state").equals("ready") ||
          items.length() == 0, "Sumber belum pasti tidak boleh menghasilkan angka.");
      // Item keys must be unique within a card but may repeat across cards.
      Set<String> itemKeys = new HashSet<>();
      for (int j = 0; j < items.length(); j++) {
        JSONObject item = items.optJSONObject(j); need(item != null, "Rincian belum tersedia.");
        keys(item, "key", "label", "value", "unit");
        need(item != null && !item.optString("key").isBlank() &&
            item.optString("key").length() <= 240 && itemKeys.add(item.optString("key")) &&
            !item.optString("label").isBlank() && item.optString("label").length() <= 240 &&
            item.optString("unit").length() <= 40, "Identitas rincian ringkasan belum sah.");
        // A value is either JSON null or a finite number.
        Object value = item.opt("value"); need(value == JSONObject.NULL || value instanceof Number number &&
            Double.isFinite(number.doubleValue()), "Angka ringkasan belum sah.");
      }
    }
    // The server must not claim completeness when a source list is partial.
    if (source.isNull("reportCount") || source.isNull("attendanceCount"))
      need(!summary.optBoolean("complete"), "Daftar parsial tidak boleh dinyatakan lengkap.");
    // The attendance card follows attendanceCount and every other card follows reportCount; a null
    // reportCount forces the other six cards to be incomplete with no items.
    for (int i = 0; i < cards.length(); i++) {
      JSONObject card = cards.optJSONObject(i);
      boolean partial = card.optString("id").equals("attendance")
          ? source.isNull("attendanceCount") : source.isNull("reportCount");
      if (partial) need(card.optString("state").equals("incomplete") &&
          card.optJSONArray("items").length() == 0, "Nilai dari kelompok sumber parsial harus ditahan.");
    }
    // Every warning must be a string from WARNINGS.
    for (int i = 0; i < warnings.length(); i++) need(warnings.opt(i) instanceof String value &&
        WARNINGS.contains(value), "Peringatan sumber belum sah.");
    return NativeJson.copy(summary);
  }
}
