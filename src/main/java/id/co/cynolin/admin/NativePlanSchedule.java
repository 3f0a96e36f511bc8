/*
 * Keeps plan targets as whole hundredths of a metre so that splitting and summing stay exact, and
 * turns them back into metres only for output. range expands startDate..endDate into 1 to 364
 * consecutive days. values reads per-day amounts either from dailyTargets or by evenly splitting
 * each weekly total. days and groups present those amounts per day or per day, week or month
 * bucket. distribute and setTarget rewrite both dailyTargets and weekly together, validate checks
 * them against the plan area, and plannedBy gives the cumulative target up to a day.
 */
package id.co.cynolin.admin;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativePlanSchedule {
  /**
   * Upper bound on a single target in metres, checked before conversion to hundredths.
   */
  private static final BigDecimal MAX = new BigDecimal("1000000000000");
  private static final Locale INDONESIAN = Locale.forLanguageTag("id-ID");

  private NativePlanSchedule() {}
  private static IllegalArgumentException bad(String message) { return new IllegalArgumentException(message); }

  /**
   * The regex and the round-trip check accept only the exact yyyy-MM-dd form, so a year above
   * 9999, which LocalDate would print with a sign, is rejected.
   */
  private static LocalDate date(String value) {
    try {
      LocalDate parsed = LocalDate.parse(value);
      if (parsed.getYear() < 1 || !parsed.toString().equals(value) || !value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) throw bad("Periksa tanggal rencana.");
      return parsed;
    } catch (Exception cause) { throw bad("Periksa tanggal rencana."); }
  }

  private static List<LocalDate> range(JSONObject plan) {
    LocalDate start = date(plan.optString("startDate"));
    LocalDate end = date(plan.optString("endDate"));
    // The count is inclusive: equal start and end give 1, and an end before the start gives a
    // value below 1.
    long count = ChronoUnit.DAYS.between(start, end) + 1;
    if (count < 1 || count > 364) throw bad("Periode rencana harus 1 sampai 364 hari.");
    List<LocalDate> days = new ArrayList<>();
    for (long index = 0; index < count; index++) days.add(start.plusDays(index));
    return days;
  }

  /**
   * JSON numbers are always accepted, and strings only when textAllowed, in which case a comma
   * counts as the decimal point. For example, "12,5" becomes 12.5 and then 1250 hundredths, while
   * 1.005 fails the scale check.
   */
  private static long cents(Object value, boolean textAllowed) {
    if (value == null || value == JSONObject.NULL || !(value instanceof Number || textAllowed && value instanceof String)) throw bad("Isi target dengan angka nol atau lebih.");
    try {
      String text = String.valueOf(value).trim().replace(',', '.');
      if (text.length() > 22) throw bad("Angka target terlalu panjang.");
      if (textAllowed && !text.matches("[0-9]+(?:\\.[0-9]+)?")) throw bad("Isi target dengan angka nol atau lebih.");
      BigDecimal meters = new BigDecimal(text);
      if (meters.signum() < 0 || meters.compareTo(MAX) > 0 || meters.stripTrailingZeros().scale() > 2) throw bad("Target minimal nol dan maksimal dua angka desimal.");
      return meters.movePointRight(2).longValueExact();
    } catch (IllegalArgumentException cause) {
      throw bad("Target minimal nol dan maksimal dua angka desimal.");
    } catch (ArithmeticException cause) { throw bad("Angka target terlalu besar."); }
  }

  private static void put(JSONObject item, String key, Object value) {
    try { item.put(key, value); }
    catch (JSONException cause) { throw bad("Rincian target belum dapat disiapkan."); }
  }

  private static JSONObject day(LocalDate date, long cents) {
    JSONObject item = new JSONObject();
    put(item, "date", date.toString());
    put(item, "targetM", metres(cents));
    return item;
  }

  private static long add(long left, long right) {
    try { return Math.addExact(left, right); }
    catch (ArithmeticException cause) { throw bad("Jumlah target terlalu besar."); }
  }

  /**
   * Spreads the total as evenly as possible, with the first remainder days taking one extra unit.
   * For example, 10 over 3 days gives 4, 3, 3, and the parts always sum to the total.
   */
  private static long[] split(long total, int days) {
    long[] result = new long[days];
    long base = total / days;
    long remainder = total % days;
    for (int index = 0; index < days; index++) result[index] = base + (index < remainder ? 1 : 0);
    return result;
  }

  private static long[] values(JSONObject plan, List<LocalDate> days) {
    long[] result = new long[days.size()];
    // A dailyTargets key takes precedence over weekly, and each of its entries must hold exactly
    // date and targetM, in date order.
    if (plan.has("dailyTargets")) {
      JSONArray daily = plan.optJSONArray("dailyTargets");
      if (daily == null || daily.length() != days.size()) throw bad("Target harian harus mencakup seluruh tanggal rencana. Periksa tanggal atau bagi target kembali.");
      for (int index = 0; index < result.length; index++) {
        JSONObject item = daily.optJSONObject(index);
        if (item == null || item.length() != 2 || !days.get(index).toString().equals(item.optString("date"))) throw bad("Tanggal target harian harus berurutan tanpa tanggal ganda atau terlewat.");
        result[index] = cents(item.opt("targetM"), false);
      }
    } else {
      JSONArray weekly = plan.optJSONArray("weekly");
      // This is ceiling division, so 10 days give 2 weeks and the second week covers only 3 days.
      int weeks = (days.size() + 6) / 7;
      if (weekly == null || weekly.length() == 0) throw bad("Atur target terlebih dahulu.");
      if (weekly.length() != weeks) throw bad("Jumlah minggu berbeda dari tanggal rencana. Periksa tanggal atau bagi target kembali.");
      for (int week = 0; week < weeks; week++) {
        int first = week * 7;
        int count = Math.min(7, result.length - first);
        System.arraycopy(split(cents(weekly.opt(week), true), count), 0, result, first, count);
      }
    }
    return result;
  }

  static JSONArray days(JSONObject plan) {
    List<LocalDate> days = range(plan);
    long[] values = values(plan, days);
    JSONArray result = new JSONArray();
    for (int index = 0; index < values.length; index++) result.put(day(days.get(index), values[index]));
    return result;
  }

  /**
   * Weeks are counted in blocks of seven from the plan's start, not by calendar week, while months
   * follow calendar months.
   */
  private static String key(LocalDate day, int position, String view) {
    return switch (view) {
      case "day" -> day.toString();
      case "week" -> "week-" + (position / 7 + 1);
      case "month" -> YearMonth.from(day).toString();
      default -> throw bad("Pilih tampilan bulan, minggu atau hari.");
    };
  }

  private static String label(LocalDate day, int position, String view) {
    return switch (view) {
      case "day" -> day.format(DateTimeFormatter.ofPattern("d MMM yyyy", INDONESIAN));
      case "week" -> "Minggu " + (position / 7 + 1);
      case "month" -> day.format(DateTimeFormatter.ofPattern("MMMM yyyy", INDONESIAN));
      default -> throw bad("Pilih tampilan bulan, minggu atau hari.");
    };
  }

  static JSONArray groups(JSONObject plan, String view) {
    List<LocalDate> days = range(plan);
    long[] values = values(plan, days);
    JSONArray groups = new JSONArray();
    // Because the days are consecutive, each key forms one contiguous run, so this loop merges
    // every run into a single group and continues from its end.
    for (int start = 0; start < days.size(); ) {
      String key = key(days.get(start), start, view);
      int end = start;
      long total = 0;
      while (end < days.size() && key(days.get(end), end, view).equals(key)) total = add(total, values[end++]);
      JSONObject group = new JSONObject();
      put(group, "key", key);
      put(group, "label", label(days.get(start), start, view));
      put(group, "startDate", days.get(start).toString());
      put(group, "endDate", days.get(end - 1).toString());
      put(group, "targetM", metres(total));
      groups.put(group);
      start = end;
    }
    return groups;
  }

  /**
   * Both representations are rebuilt from the same daily amounts so they stay consistent, with
   * each weekly entry stored as the seven-day block sum in metres.
   */
  private static void write(JSONObject plan, List<LocalDate> days, long[] values) {
    JSONArray daily = new JSONArray();
    JSONArray weekly = new JSONArray();
    for (int index = 0; index < values.length; index++) daily.put(day(days.get(index), values[index]));
    for (int first = 0; first < values.length; first += 7) {
      long total = 0;
      for (int index = first; index < Math.min(first + 7, values.length); index++) total = add(total, values[index]);
      weekly.put(Double.valueOf(metres(total)));
    }
    put(plan, "dailyTargets", daily);
    put(plan, "weekly", weekly);
  }

  static void distribute(JSONObject plan, double totalM) {
    List<LocalDate> days = range(plan);
    // For example, 100 m over 3 days is 10000 hundredths split as 3334, 3333, 3333, giving 33.34,
    // 33.33 and 33.33.
    write(plan, days, split(cents(totalM, false), days.size()));
  }

  static void setTarget(JSONObject plan, String view, String key, String value) {
    List<LocalDate> days = range(plan);
    long[] values = values(plan, days);
    long target = cents(value, true);
    int first = -1;
    int count = 0;
    // The matching days form one contiguous block, so recording the first index and a count is
    // enough. Days outside the block keep their previous amounts.
    for (int index = 0; index < days.size(); index++) if (key(days.get(index), index, view).equals(key)) {
      if (first < 0) first = index;
      count++;
    }
    if (first < 0) throw bad("Kelompok target tidak tersedia pada tanggal rencana ini.");
    System.arraycopy(split(target, count), 0, values, first, count);
    write(plan, days, values);
  }

  static void validate(JSONObject plan, double areaM) {
    long[] values = values(plan, range(plan));
    long total = 0;
    for (long value : values) total = add(total, value);
    // Totals are compared in hundredths, so the area is converted through the same rules as the
    // targets.
    if (total != cents(areaM, false)) throw bad("Jumlah target harus sama dengan panjang area rencana.");
    JSONArray weekly = plan.optJSONArray("weekly");
    if (weekly == null || weekly.length() != (values.length + 6) / 7) throw bad("Target mingguan harus sesuai tanggal rencana.");
    for (int week = 0; week < weekly.length(); week++) {
      long sum = 0;
      for (int index = week * 7; index < Math.min(week * 7 + 7, values.length); index++) sum = add(sum, values[index]);
      if (sum != cents(weekly.opt(week), true)) throw bad("Target mingguan harus sama dengan jumlah target harian pada minggu tersebut.");
    }
  }

  /**
   * With daily targets, this sums exact hundredths for every day up to and including the given
   * day. Otherwise each weekly total is prorated by the share of its days already reached. For
   * example, 70 m over a full week with the day being the third gives 30 m, and the result is
   * rounded to two decimals.
   */
  static double plannedBy(JSONObject plan, String day) {
    LocalDate target = date(day);
    if (plan.has("dailyTargets")) {
      List<LocalDate> days = range(plan);
      long[] values = values(plan, days);
      long total = 0;
      for (int index = 0; index < values.length; index++) if (!days.get(index).isAfter(target)) total = add(total, values[index]);
      return metres(total);
    }
    LocalDate start = LocalDate.parse(plan.optString("startDate"));
    LocalDate end = LocalDate.parse(plan.optString("endDate"));
    JSONArray weekly = plan.optJSONArray("weekly");
    double total = 0;
    for (int week = 0; week < weekly.length(); week++) {
      LocalDate weekStart = start.plusDays(week * 7L);
      LocalDate weekEnd = weekStart.plusDays(6L);
      if (weekEnd.isAfter(end)) weekEnd = end;
      // Weeks that start after the given day contribute nothing, and weeks that ended before it
      // count in full.
      if (target.isBefore(weekStart)) continue;
      LocalDate cutoff = target.isBefore(weekEnd) ? target : weekEnd;
      total += weekly.optDouble(week) * (1.0 + ChronoUnit.DAYS.between(weekStart, cutoff)) / (1.0 + ChronoUnit.DAYS.between(weekStart, weekEnd));
    }
    return Math.round(total * 100.0) / 100.0;
  }

  private static double metres(long cents) { return cents / 100.0; }
}
