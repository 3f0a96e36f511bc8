/*
 * Hides a saved or draft plan from the device list without deleting its row, by storing a marker
 * in the "planning-delete-v1" preferences under a fingerprint of the site and id. removeFromList
 * checks the plan's kind, status and revision and that it has no working copy, then writes the
 * marker through NativeReviewedMutation. hidden and requireVisible read that same marker.
 */
package id.co.cynolin.admin;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import java.time.Instant;
import java.util.Set;

import org.json.JSONObject;

final class NativePlanDeletion {
  private NativePlanDeletion() {}

  private static SharedPreferences preferences(NativeStore store) {
    return store.context().getSharedPreferences("planning-delete-v1", Context.MODE_PRIVATE);
  }

  private static String key(String site, String id) {
    return NativeJson.fingerprint(NativePlanning.obj("site", site, "id", id));
  }

  /**
   * A blank id is never reported as hidden, and no preference lookup is made for it.
   */
  static boolean hidden(NativeStore store, String site, String id) {
    return !id.isBlank() && preferences(store).contains(key(site, id));
  }

  static void requireVisible(NativeStore store, String site, String id) {
    if (hidden(store, site, id)) throw new IllegalArgumentException("Rencana sudah dihapus dari daftar perangkat. Pilih rencana lain untuk pekerjaan baru.");
  }

  static synchronized void removeFromList(NativeStore store, String site, String id, int revision) {
    removeFromList(store, site, id, revision, "", "");
  }

  static synchronized void removeFromList(NativeStore store, String site, String id, int revision, String reviewer, String reason) {
    if (site.isBlank() || id.isBlank() || revision < 1) throw new IllegalArgumentException("Pilih rencana yang akan dihapus.");
    SQLiteDatabase db = store.getWritableDatabase();
    // The plan lookups and the marker write run inside one SQLite transaction, and endTransaction
    // in finally rolls it back if any check throws.
    db.beginTransaction();
    try {
      JSONObject plan = NativePlanning.get(store, site, id);
      if (plan == null || !plan.optString("kind").equals("plan") || !Set.of("draft", "saved").contains(plan.optString("status"))) throw new IllegalArgumentException("Rencana tidak tersedia untuk dihapus.");
      // The caller must pass the revision it last displayed, so a plan changed since then is
      // refused rather than hidden.
      if (plan.optInt("revision") != revision) throw new IllegalArgumentException("Rencana sudah berubah. Buka kembali sebelum menghapus.");
      requireVisible(store, site, id);
      if (NativePlanning.working(store, site, id) != null) throw new IllegalArgumentException("Masih ada perubahan sementara. Simpan atau buang perubahan tersebut sebelum menghapus rencana.");
      // The marker records schema 1, the revision that was hidden, and the deletion time as an
      // ISO-8601 instant.
      String value = NativePlanning.obj("schema", 1, "site", site, "id", id, "revision", revision, "deletedAt", Instant.now().toString()).toString();
      NativeReviewedMutation.write(store, preferences(store), key(site, id), value, reviewer, reason);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }
}
