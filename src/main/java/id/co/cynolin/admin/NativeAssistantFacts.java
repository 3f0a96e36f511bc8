/*
 * Builds a read-only JSON summary of one site's locally stored data: counts of units, stock items,
 * plans, and saved and draft records, plus fuel filling totals and liter fuel stock. collect
 * checks the site name and notes the active account and the site's data generation. It then runs
 * read inside a database snapshot and discards the result if either value changed meanwhile. read
 * calls preflight to cap the size, then walks records, plans, field work, supply lifecycle rows,
 * attendance and supply working copies in that order. Each fuel total is published only when its
 * paired reason text is empty; otherwise it is JSON null.
 */
package id.co.cynolin.admin;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeAssistantFacts {
  /**
   * Row cap for one site. preflight checks it across five tables, and read checks it again against
   * the lists it loads.
   */
  private static final int MAX_ROWS = 10_000;
  private NativeAssistantFacts() {}

  private static JSONObject keyValueObject(Object... values) { return NativeSupply.obj(values); }

  private static void put(JSONObject object, String key, Object value) { NativeJson.put(object, key, value); }

  /**
   * Null becomes JSONObject.NULL, so an unknown total appears as JSON null. Otherwise trailing
   * zeros are dropped, so 12.500 becomes 12.5.
   */
  private static Object number(BigDecimal value) {
    return value == null ? JSONObject.NULL : value.stripTrailingZeros();
  }


  /**
   * Only unit, stock and fuel records consult their deletion registry. Any other kind is never
   * treated as hidden here.
   */
  private static boolean hidden(NativeStore store, String site, JSONObject record) {
    return switch (record.optString("kind")) {
      case "unit" -> NativeUnitDeletion.hidden(store, site, record.optString("id"));
      case "stock" -> NativeSparepartDeletion.hidden(store, site, record.optString("id"));
      case "fuel" -> NativeFuelDeletion.hidden(store, site, record.optString("id"));
      default -> false;
    };
  }

  private static boolean validDate(String value) {
    // On top of NativeRules.validDate, rejects any value whose year part is 0000.
    return NativeRules.validDate(value) && !value.startsWith("0000-");
  }

  // Rejects sites whose stored rows or payload bytes are too large to summarise.
  private static void preflight(NativeStore store, String site) {
    SQLiteDatabase db = store.getReadableDatabase();
    long rows = 0, bytes = 0;
    // Supply rows keep their payload in data and belong to a site as either source or target. They
    // are matched on both columns, with the site bound twice.
    for (String table : List.of("records", "planning_records", "field_records", "attendance_records", "supply_records")) {
      boolean supply = table.equals("supply_records");
      String column = supply ? "data" : "body";
      String filter = supply ? "site=? OR target_site=?" : "site=?";
      // Casting to BLOB makes length count bytes rather than characters. COALESCE turns the NULL
      // sum of an empty match into 0.
      try (Cursor cursor = db.rawQuery(
              "SELECT COUNT(*),COALESCE(SUM(length(CAST(" + column + " AS BLOB))),0) FROM "
                      + table + " WHERE " + filter,
              supply
                      ? new String[] { site, site }
                      : new String[] { site })) {
        cursor.moveToFirst();
        rows += cursor.getLong(0);
        bytes += cursor.getLong(1);
      }
    }
    // The byte limit is 64 MiB, or 67,108,864 bytes, summed over all five tables. It is checked
    // alongside the combined row total.
    if (rows > MAX_ROWS || bytes > 64L * 1024 * 1024)
      throw new IllegalStateException("Catatan lokasi terlalu besar untuk ringkasan singkat. Buka halaman rincian aplikasi.");
  }

  static JSONObject collect(NativeStore store, String site) {
    // The (?s) flag lets .* span line breaks, so a control character anywhere in the name, newline
    // included, fails the check.
    if (store == null || site == null || site.isBlank() || site.length() > 80
            || site.matches("(?s).*[\\p{Cntrl}].*"))
      throw new IllegalArgumentException("Pilih lokasi yang benar sebelum membaca ringkasan.");
    String account = NativeAccountStorage.activeAccountId(store.context());
    String today = NativeRules.today();
    // Account and generation are read before the snapshot and compared after it. A switch of
    // account or a reset of the site's data during reading therefore throws instead of returning
    // mixed state.
    long generation = NativeSiteDataLifecycle.generation(store, site);
    JSONObject result = NativeLargeText.snapshot(store.getReadableDatabase(), () -> read(store, site, today));
    if (!account.equals(NativeAccountStorage.activeAccountId(store.context()))
            || generation != NativeSiteDataLifecycle.generation(store, site))
      throw new IllegalStateException("Akun atau data lokasi berubah. Baca ringkasan kembali.");
    return result;
  }

  private static JSONObject read(NativeStore store, String site, String today) {
    preflight(store, site);
    JSONArray records = store.allAtSite(site);
    JSONArray plans = NativePlanning.list(store, site, "");
    // Second size guard, on the lists actually loaded. The long cast keeps the sum from
    // overflowing int.
    JSONArray field = NativeField.list(store, site, ""); if ((long) records.length()+plans.length()+field.length()>MAX_ROWS) throw new IllegalStateException("Catatan lokasi terlalu banyak untuk ringkasan singkat. Buka halaman rincian aplikasi.");
    BigDecimal todayL = BigDecimal.ZERO, cumulativeL = BigDecimal.ZERO, stockFuelL = BigDecimal.ZERO;
    // Each unreliable flag later turns its matching total into null. The L suffix on the totals
    // marks liters.
    boolean fuelUnreliable = false, todayFuelUnreliable = false, stockFuelUnreliable = false;
    int units = 0, stockItems = 0, fuelUnits = 0, nonliterFuel = 0, plansCount = 0, savedReports = 0, draftReports = 0, fillings = 0, todayFillings = 0;
    JSONArray warnings = new JSONArray(), stockRows = new JSONArray();
    for (int index = 0; index < records.length(); index++) {
      JSONObject record = records.optJSONObject(index);
      // Rows from another site, or withdrawn through a deletion registry, count as neither saved
      // nor draft.
      if (record == null || !site.equals(record.optString("site")) || hidden(store, site, record)) continue;
      if (record.optString("status").equals("draft")) { draftReports++; continue; }
      // A saved record with a pending working copy counts once as saved and once more as a draft.
      if (!record.optString("status").equals("saved")) continue; savedReports++; if (store.workingCopy(record.optString("id")) != null) draftReports++;
      JSONObject body = record.optJSONObject("body");
      if (body == null) continue;
      String kind = record.optString("kind");
      if (kind.equals("unit")) units++;
      if (kind.equals("stock")) {
        stockItems++;
        if (body.optString("category").equals("BBM")) {
          // BBM stock in any unit other than liter still counts as a stock item. It is kept out of
          // the liter total and the item rows.
          if (!NativeStock.norm(body.optString("unit")).equals("liter")) { nonliterFuel++; continue; }
          fuelUnits++; BigDecimal balance = null; String issue = "";
          try {
            NativeStock.Ledger ledger = NativeStock.ledger(store, record, today);
            // A missing balance takes the ledger's own issue text, or a default when that text is
            // blank. Any thrown error gives a generic reason instead.
            balance = ledger.balance(); if (balance == null) issue = ledger.issue.isBlank() ? "Stok awal belum tercatat." : ledger.issue;
          } catch (Exception error) { issue = "Buku persediaan belum dapat diperiksa."; }
          // One item without a balance marks the liter stock total unknown. The other balances are
          // still summed, but the total is then published as null.
          if (balance == null) stockFuelUnreliable = true; else stockFuelL = stockFuelL.add(balance);
          // At most 20 item rows are listed. fuelStockItemsTruncated reports when fuelUnits
          // exceeds the number listed.
          if (stockRows.length() < 20) stockRows.put(keyValueObject("name", body.optString("name"), "unit", "liter", "balanceL", number(balance), "reason", issue));
        }
        continue;
      }
      // Only fuel records whose aksi is Pengisian count as fillings.
      if (!kind.equals("fuel") || !body.optString("aksi").equals("Pengisian")) continue;
      String date = body.optString("date");
      // An unusable date can't be placed relative to today, so it taints both the cumulative and
      // today's figures.
      if (!validDate(date)) { fuelUnreliable = true; todayFuelUnreliable = true; continue; }
      // Dates are compared as text, so a filling that sorts after today is skipped without marking
      // anything unreliable.
      if (date.compareTo(today) > 0) continue;
      try {
        // A conflict, a source that is not a saved unit of this site, or a failing liter parse all
        // land in the catch. The filling is then not counted and the cumulative total becomes
        // unreliable; today's flag is set only when the date is today.
        if (record.optBoolean("_conflict") || body.optBoolean("_conflict")) throw new IllegalArgumentException("Konflik sumber");
        JSONObject collectionSource = NativeWork.resolveUnit(store, site, body.optString("unitId"), NativeJson.copy(body), null);
        if (collectionSource == null || !collectionSource.optString("kind").equals("unit")
                || !collectionSource.optString("site").equals(site)
                || !collectionSource.optString("status").equals("saved")) throw new IllegalArgumentException("Unit sumber belum tersedia");
        BigDecimal liters = NativeRules.quantity(body.optString("liter"));
        cumulativeL = cumulativeL.add(liters); fillings++;
        if (date.equals(today)) { todayL = todayL.add(liters); todayFillings++; }
      } catch (Exception error) { fuelUnreliable = true; if (date.equals(today)) todayFuelUnreliable = true; }
    }
    for (int index = 0; index < plans.length(); index++) {
      JSONObject plan = plans.optJSONObject(index);
      JSONObject payload = plan == null ? null : plan.optJSONObject("body");
      // Besides rows from other sites, skips deleted plans and any entry whose body names a
      // deleted plan through planId.
      if (plan == null || !site.equals(plan.optString("site")) || plan.optString("kind").equals("plan") && NativePlanDeletion.hidden(store, site, plan.optString("id")) || payload != null && !payload.optString("planId").isBlank() && NativePlanDeletion.hidden(store, site, payload.optString("planId"))) continue;
      if (plan.optString("status").equals("draft")) { draftReports++; continue; }
      if (!plan.optString("status").equals("saved")) continue; savedReports++; if (NativePlanning.working(store, site, plan.optString("id")) != null) draftReports++;
      // Only entries of kind plan add to planCount. Other saved planning entries count just as
      // saved records.
      if (plan.optString("kind").equals("plan")) plansCount++;
    }
    // Field work follows the same draft and saved rules as plans, including the extra draft count
    // for a working copy. It adds no type-specific counter.
    for (int index = 0; index < field.length(); index++) { JSONObject item = field.optJSONObject(index); JSONObject payload = item == null ? null : item.optJSONObject("body"); if (item == null || !site.equals(item.optString("site")) || payload != null && !payload.optString("planId").isBlank() && NativePlanDeletion.hidden(store, site, payload.optString("planId"))) continue; if (item.optString("status").equals("draft")) draftReports++; else if (!item.optString("status").equals("saved")) continue; else { savedReports++; if (NativeField.working(store, site, item.optString("id")) != null) draftReports++; } }
    // Each supply kind is listed and size-checked in turn against the record, plan and field
    // counts. Statuses other than draft and the five saved-like ones add to neither total.
    NativeSupply supply = new NativeSupply(store); for (String lifecycleKind : List.of("request","transfer","stocktake","reconciliation")) { JSONArray rows = supply.list(lifecycleKind, site); if ((long) records.length()+plans.length()+field.length()+rows.length()>MAX_ROWS) throw new IllegalStateException("Ringkasan lokasi terlalu besar. Buka rincian aplikasi."); for (int index=0; index<rows.length(); index++) { JSONObject row=rows.optJSONObject(index); if (row==null||!site.equals(row.optString("site"))) continue; String status=row.optString("status"); if (status.equals("draft")) draftReports++; else if (Set.of("saved","requested","prepared","dispatched","recorded").contains(status)) savedReports++; } }
    // Every attendance row listed for the site counts as saved, with no status check.
    savedReports += new NativeAttendance(store).list(site, "").length();
    // Supply working copies are counted as drafts straight from the table, keyed only on site.
    try (Cursor cursor = store.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM supply_working WHERE site=?", new String[] { site })) { cursor.moveToFirst(); draftReports += cursor.getInt(0); }
    // A reason is empty only when the figure can be used. No fillings today also yields a reason,
    // so the output is null rather than 0.
    String fuelToday = todayFuelUnreliable ? "Ada catatan pengisian hari ini yang belum dapat dipastikan." : todayFillings == 0 ? "Belum ada catatan pengisian BBM hari ini; belum dianggap nol pemakaian." : "";
    String fuelCumulative = fuelUnreliable ? "Ada angka, tanggal, atau unit sumber pengisian yang belum dapat dipastikan." : fillings == 0 ? "Belum ada catatan pengisian BBM tersimpan sampai tanggal ini." : "";
    String fuelStock = fuelUnits == 0 ? "Belum ada persediaan BBM bersatuan liter." : stockFuelUnreliable ? "Saldo satu atau lebih barang BBM belum lengkap; total stok belum diketahui." : "";
    // The filling warning appears whenever either filling figure is unreliable. The non-liter
    // warning appears when any BBM item was excluded from the liter stock.
    if (fuelUnreliable || todayFuelUnreliable) warnings.put("Pengisian hanya dihitung dari catatan Pengisian yang memiliki angka dan unit sumber sah. Pemakaian terukur tidak ditambahkan.");
    if (nonliterFuel > 0) warnings.put("Ada barang BBM dengan satuan selain liter; tidak dikonversi atau dijumlahkan ke stok liter.");
    // A total is reported only when its reason text is empty.
    return keyValueObject(
              "schema", 1, "site", site, "siteLabel", NativeSites.label(store, site), "date", today,
              "unitCount", units, "stockItemCount", stockItems, "fuelFillingTodayL", number(fuelToday.isBlank() ? todayL : null),
              "fuelFillingCumulativeL", number(fuelCumulative.isBlank() ? cumulativeL : null), "stockFuelL", number(fuelStock.isBlank() ? stockFuelL : null),
              "planCount", plansCount, "savedRecordCount", savedReports, "draftCount", draftReports, "source", "Catatan perangkat",
              "scope", "Hanya catatan akun/perangkat pada lokasi ini. Hitungan catatan meliputi data operasional, rencana, pekerjaan lapangan, absensi, serta permintaan/DO milik lokasi; riwayat dan antrean tidak dihitung. Jumlah pengisian mencakup semua jenis BBM, terpisah dari stok. Stok memakai buku lokal/acuan tersimpan yang tersedia, bukan pemeriksaan server baru.",
              "reasons", keyValueObject("fuelFillingTodayL", fuelToday, "fuelFillingCumulativeL", fuelCumulative, "stockFuelL", fuelStock), "fuelStockItems", stockRows, "fuelStockItemsTruncated", fuelUnits > stockRows.length(), "warnings", warnings
      );
  }
}
