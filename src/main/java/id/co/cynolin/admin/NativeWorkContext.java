/*
 * Keeps the operator's chosen work site, job desk and optional assistant review in private shared
 * preferences, and decides which job desks a role may use. `load` repairs a stale stored choice
 * against the current sites and allowed jobs. `select` and `selectReviewed` validate and write a
 * new choice. `selectReviewed` can also refuse the write if the stored choice no longer matches a
 * hash taken earlier from `selectionHash`, so a change made in between is caught.
 */
package id.co.cynolin.admin;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

final class NativeWorkContext {
  /**
   * Job desk ids open to every role, in addition to the role's own id.
   */
  private static final Set<String> FIELD = Set.of(
      "pic", "driver", "operator", "mechanic", "warehouse", "fleet", "delivery", "qc");

  private NativeWorkContext() {
  }

  private static SharedPreferences preferences(NativeStore store) {
    return store.context().getSharedPreferences("work-context-v1", Context.MODE_PRIVATE);
  }

  /**
   * Missing keys read as empty strings, so an unset context still gives a stable fingerprint.
   */
  static synchronized JSONObject snapshot(NativeStore store) {
    SharedPreferences old = preferences(store);
    return NativeSupply.obj(
        "site", old.getString("site", ""),
        "jobDesk", old.getString("jobDesk", ""),
        "assistantOperation", old.getString("assistantOperation", ""),
        "assistantReviewHash", old.getString("assistantReviewHash", ""));
  }

  static synchronized String selectionHash(NativeStore store) {
    return NativeJson.fingerprint(snapshot(store));
  }

  /**
   * Super admins get every job desk; others get the field desks plus the one whose id equals their
   * role, in `NativeJobDesk.all()` order.
   */
  static List<NativeJobDesk> jobs(String role, boolean superAdmin) {
    List<NativeJobDesk> allowed = new ArrayList<>();
    for (NativeJobDesk candidate : NativeJobDesk.all()) {
      if (superAdmin || FIELD.contains(candidate.id()) || candidate.id().equals(role)) {
        allowed.add(candidate);
      }
    }
    return List.copyOf(allowed);
  }

  static boolean roleAllowed(String candidate, String role, boolean superAdmin) {
    for (NativeJobDesk job : jobs(role, superAdmin)) {
      if (job.id().equals(candidate)) {
        return true;
      }
    }
    return false;
  }

  /**
   * With no stored job desk, the role itself is tried first.
   */
  static Selection load(NativeStore store, String role, boolean superAdmin, List<String> roleSites) {
    SharedPreferences old = preferences(store);
    String job = old.getString("jobDesk", role);
    String site = old.getString("site", "");
    List<NativeJobDesk> allowed = jobs(role, superAdmin);
    if (!roleAllowed(job, role, superAdmin)) {
      // Falls back to the role's own desk if allowed, otherwise to the first allowed desk.
      job = roleAllowed(role, role, superAdmin) ? role : allowed.get(0).id();
    }
    List<String> locations = NativeSites.keys(store, false);
    // A stored site no longer among the keys is replaced by the first role site that is, else the
    // first key. It becomes "" only when there are no keys, e.g. roleSites [A, B] with keys [B, C]
    // gives B.
    if (!locations.contains(site)) {
      String next = "";
      for (String candidate : roleSites) {
        if (locations.contains(candidate)) {
          next = candidate;
          break;
        }
      }
      site = next.isBlank() && !locations.isEmpty() ? locations.get(0) : next;
    }
    return new Selection(site, job);
  }

  static final class SelectionChanged extends IllegalStateException {
    SelectionChanged() {
      super("Pilihan lokasi atau tugas sudah berubah. Periksa pilihan terbaru sebelum melanjutkan.");
    }
  }

  static synchronized void select(NativeStore store, String site, String jobDesk,
      String role, boolean superAdmin) {
    selectInternal(store, site, jobDesk, role, superAdmin, "", "", "");
  }

  static synchronized void selectReviewed(NativeStore store, String site, String jobDesk,
      String role, boolean superAdmin, String expectedHash, String operation, String reviewHash) {
    // Both hashes must be exactly 64 lowercase hex characters, and the operation must pass
    // `NativeAccountStorage.accountId`.
    if (!NativeAccountStorage.accountId(operation)
        || !reviewHash.matches("[a-f0-9]{64}")
        || !expectedHash.matches("[a-f0-9]{64}")) {
      throw new IllegalArgumentException("Tinjauan pilihan kerja belum sah.");
    }
    selectInternal(store, site, jobDesk, role, superAdmin, expectedHash, operation, reviewHash);
  }

  /**
   * Runs inside a database transaction so the hash check, site check and write happen as one step.
   * A blank expectedHash, as `select` passes, skips the changed-selection check.
   */
  private static void selectInternal(NativeStore store, String site, String jobDesk, String role,
      boolean superAdmin, String expectedHash, String operation, String reviewHash) {
    SQLiteDatabase database = store.getWritableDatabase();
    database.beginTransaction();
    try {
      if (!expectedHash.isBlank() && !expectedHash.equals(selectionHash(store))) {
        throw new SelectionChanged();
      }
      if (!NativeSites.active(store, site)) {
        throw new IllegalArgumentException("Lokasi sudah tidak aktif. Pilih lokasi lain.");
      }
      if (!roleAllowed(jobDesk, role, superAdmin)) {
        throw new IllegalArgumentException("Tugas ini tidak tersedia pada akun Anda.");
      }
      // Old values are read first, with null meaning absent, so a failed commit can restore
      // exactly what was there.
      SharedPreferences old = preferences(store);
      String previousSite = old.getString("site", null);
      String previousJob = old.getString("jobDesk", null);
      String previousOperation = old.getString("assistantOperation", null);
      String previousReviewHash = old.getString("assistantReviewHash", null);
      SharedPreferences.Editor editor = old.edit().putString("site", site)
          .putString("jobDesk", jobDesk);
      // A plain selection clears any earlier assistant review instead of leaving it attached to
      // the new choice.
      if (operation.isBlank()) {
        editor.remove("assistantOperation").remove("assistantReviewHash");
      } else {
        editor.putString("assistantOperation", operation)
            .putString("assistantReviewHash", reviewHash);
      }
      // If the write fails, the previous four values are put back and the caller sees an error.
      // The transaction is then ended without being marked successful.
      if (!editor.commit()) {
        SharedPreferences.Editor rollback = old.edit();
        if (previousSite == null) {
          rollback.remove("site");
        } else {
          rollback.putString("site", previousSite);
        }
        if (previousJob == null) {
          rollback.remove("jobDesk");
        } else {
          rollback.putString("jobDesk", previousJob);
        }
        if (previousOperation == null) {
          rollback.remove("assistantOperation");
        } else {
          rollback.putString("assistantOperation", previousOperation);
        }
        if (previousReviewHash == null) {
          rollback.remove("assistantReviewHash");
        } else {
          rollback.putString("assistantReviewHash", previousReviewHash);
        }
        rollback.commit();
        throw new IllegalStateException("Pilihan belum tersimpan. Coba kembali.");
      }
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  record Selection(String site, String jobDesk) {
  }
}
