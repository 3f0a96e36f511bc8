/*
 * Tallies locally stored records at one site for one day. Drafts are counted and otherwise
 * skipped; every other record counts as pending when a working copy exists and is then counted by
 * kind. Operation and fuel records count only when dated today, and stock records are classed by
 * their ledger balance.
 */
package id.co.cynolin.admin;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Site-local counts computed from locally stored records. */
final class NativeOverview {
  int operations;
  int units;
  int notes;
  int constraints;
  int stocks;
  int maintenance;
  int openMaintenance;
  int drafts;
  int pending;
  int negativeStocks;
  int unknownStocks;
  int invalidFuel;
  BigDecimal filling = BigDecimal.ZERO;
  BigDecimal measured = BigDecimal.ZERO;
  final Set<String> reportedUnits = new HashSet<>();

  /**
   * An invalid date throws before any record is read.
   */
  static NativeOverview read(NativeStore store, String site, String today) {
    if (!NativeRules.validDate(today)) {
      throw new IllegalArgumentException("Tanggal ringkasan belum valid.");
    }
    NativeOverview result = new NativeOverview();
    JSONArray records = store.allAtSite(site);
    for (int index = 0; index < records.length(); index++) {
      JSONObject record = records.optJSONObject(index);
      JSONObject body = record.optJSONObject("body");
      // Drafts are excluded from the pending count and from every per-kind tally.
      if (record.optString("status").equals("draft")) {
        result.drafts++; continue;
      }
      if (store.workingCopy(record.optString("id")) != null) result.pending++;
      switch (record.optString("kind")) {
        case "operation" -> {
          if (body.optString("date").equals(today)) {
            result.operations++;
            result.reportedUnits.add(body.optString("unitId"));
          }
        }
        case "unit" -> result.units++;
        case "note" -> result.notes++;
        case "constraint" -> result.constraints++;
        case "stock" -> {
          result.stocks++;
          NativeStock.Ledger ledger = NativeStock.ledger(store, record, today);
          // A null ledger balance is counted as unknown rather than negative.
          if (ledger.balance() == null) result.unknownStocks++;
          else if (ledger.balance().signum() < 0) result.negativeStocks++;
        }
        // Litres must parse and be positive, and aksi must be one of the two accepted actions. A
        // value of "0" or an unknown action only increments invalidFuel and adds nothing to the
        // totals.
        case "fuel" -> {
          if (body.optString("date").equals(today)) {
            try {
              BigDecimal liter = NativeRules.quantity(body.optString("liter"));
              if (liter.signum() <= 0) throw new IllegalArgumentException();
              if (body.optString("aksi").equals("Pengisian")) {
                result.filling = result.filling.add(liter);
              } else if (body.optString("aksi").equals("Pemakaian terukur")) {
                result.measured = result.measured.add(liter);
              } else {
                throw new IllegalArgumentException();
              }
            } catch (RuntimeException ignored) {
              result.invalidFuel++;
            }
          }
        }
        case "maintenance" -> {
          result.maintenance++;
          // Any ticket status other than "Selesai", including a missing one, counts as open.
          if (!body.optString("ticketStatus").equals("Selesai")) result.openMaintenance++;
        }
      }
    }
    return result;
  }
}
