/*
 * Answers only plain questions about today's stock balance, working as a chain of cheap word
 * filters followed by one plan check. The one-argument matches takes today's date from NativeRules
 * and delegates to the two-argument form. That form rejects help, decline, cancel and ambiguous
 * input, then wording that writes data, chains several requests, asks about hypotheticals or
 * money, touches maps or names a date. Only then does it parse an agent plan from the raw text and
 * accept exactly one tool-less inspect step. Any exception inside the check yields false.
 */
package id.co.cynolin.admin;

import java.time.LocalDate;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Decides whether free text is a plain, read-only stock balance question for today that the local
 * facts can answer.
 */
final class NativeAssistantFactualQuery {
  private NativeAssistantFactualQuery(){}

  /**
   * String.matches must cover the whole string, hence the leading and trailing ".*", and "(?s)"
   * lets them span line breaks. The pattern is spliced in unescaped, so callers pass literal words
   * joined by "|".
   */
  private static boolean has(String text, String pattern) {
    // \b stops words from matching inside longer words. Multi-word alternatives such as "hitung
    // fisik" must appear as that exact phrase.
    return text.matches("(?s).*\\b(?:"+pattern+")\\b.*");
  }

  static boolean matches(String value) {
    // The date is parsed outside the try block, so a today() value that is not an ISO date throws
    // instead of returning false.
    return matches(value, LocalDate.parse(NativeRules.today()));
  }

  static boolean matches(String value, LocalDate today) {
    // Null, blank or overlong input, and a missing date, never match.
    if (value == null || value.isBlank() || value.length() > 2_000 || today == null) return false;
    try {
      // The word checks run on the normalised command. The plan below is parsed from the raw
      // value.
      String command = NativeAssistantLanguage.command(value);
      if (NativeAssistantLanguage.help(value) || NativeAssistantLanguage.declined(value)
              || NativeAssistantLanguage.cancel(value) || NativeAssistantLanguage.ambiguity(value) != null)
        return false;
      // Both a stock word and a quantity word are required. "saldo" satisfies both checks by
      // itself.
      if (!has(command, "stok|saldo|persediaan")
              || !has(command, "berapa|sisa|jumlah|saldo")) return false;
      // Any action verb rejects the question, because answering is read-only. For example, "berapa
      // stok masuk hari ini" fails on "masuk".
      if (has(command, "buat|tambah|tambahkan|daftar|daftarkan|registrasi|catat|lapor|laporkan|isi|"
              + "ubah|edit|koreksi|perbarui|ganti|hapus|hapuskan|simpan|terima|diterima|datang|masuk|"
              + "keluar|penerimaan|pengeluaran|alokasikan|rekonsiliasi|setujui|tolak|kirim|serahkan|"
              + "pesan|beli|hitung fisik|opname"))
        return false;
      // Conjunctions or line breaks suggest a compound request, which is not answered here.
      if (has(command, "dan|atau|lalu|terus|trus|kemudian|selanjutnya|setelah|habis|abis|sekalian")
              || command.matches("(?s).*[;\\r\\n].*")) return false;
      // Cost, hypothetical, requirement and consumption wording asks for more than a current
      // balance and is refused.
      if (has(command, "harga|biaya|rupiah|uang|nilai|modal|untung|rugi|andaikan|andaikata|kalau|"
              + "jika|seandainya|misalnya|ideal|sebaiknya|seharusnya|standar|minimal|minimum|"
              + "maksimal|kebutuhan|butuh|perlu|estimasi|perkiraan|prediksi|teori|contoh|bandingkan|"
              + "perbandingan|selisih|konsumsi|pemakaian|pengisian|dipakai|terpakai|terbakar"))
        return false;
      if (has(command, "jalur|koordinat|digitasi|quarry|titik|peta|geopdf")) return false;
      // Any date word or digit groups joined by "-" or "/" are rejected, since the summary covers
      // only today.
      if (has(command, "tanggal|kemarin|besok|lusa|minggu|mingguan|bulan|bulanan|tahun|tahunan|rentang|"
              + "periode|antara|sejak|mulai|sampai|hingga|dari")
              || command.matches(
              "(?s).*\\b[0-9]{1,4}[-/][0-9]{1,2}(?:[-/][0-9]{1,4})?\\b.*"))
        return false;
      // Plan parsing runs last, only after every cheap word filter has passed.
      JSONObject plan = NativeAssistantAgentPlan.parse(value, today);
      JSONArray steps = plan == null ? null : plan.optJSONArray("steps");
      // The plan must be a single inspect step on stock, spare or fuel with no tool.
      if (steps == null || steps.length() != 1) return false;
      JSONObject step = steps.optJSONObject(0);
      // optString yields "" for a missing key, so a step without "tool" passes the blank check,
      // while one without "kind" or "topic" fails.
      return step != null && step.optString("kind").equals("inspect")
              && Set.of("stock", "spare", "fuel").contains(step.optString("topic"))
              && step.optString("tool").isBlank();
    } catch (Exception ignored) {
      return false;
    }
  }
}
