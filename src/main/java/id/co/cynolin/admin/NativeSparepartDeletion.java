/*
 * Hides stock records from device lists per site by keeping a JSON marker in a private
 * SharedPreferences file, keyed by a fingerprint of site and id; the stock records themselves stay
 * in the store. hidden reads and validates a marker, while the three synchronized mutators check
 * the stored record, then write or remove the marker inside a transaction on the store's writable
 * database. That transaction is marked successful only after the preference change succeeds, and
 * removeFromList and restoreToList put the previous marker back when commit reports failure.
 */
package id.co.cynolin.admin;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import java.time.Instant;
import java.util.Set;

import org.json.JSONObject;

/** Site-local spare-part list hiding; stored stock records are not erased here. */
final class NativeSparepartDeletion {
    private NativeSparepartDeletion() {}

    private static SharedPreferences preferences(NativeStore store) {
        return store.context().getSharedPreferences("sparepart-delete-v1", Context.MODE_PRIVATE);
    }

    /**
     * The key depends on both site and id, so the same id at another site has its own marker.
     */
    private static String key(String site, String id) { return NativeJson.fingerprint(NativePlanning.obj("site", site, "id", id)); }

    static boolean hidden(NativeStore store, String site, String id) {
        try {
            // A null or blank site or id is never hidden, and any parse failure below also gives
            // false.
            if (site == null || site.isBlank() || id == null || id.isBlank()) return false;
            String raw = preferences(store).getString(key(site, id), ""); if (raw.isBlank()) return false;
            JSONObject marker = new JSONObject(raw);
            // A marker counts only with schema 1, matching site and id, kind stock, one of the
            // five listed categories and a revision above 0.
            return marker.optInt("schema") == 1 && site.equals(marker.optString("site"))
                    && id.equals(marker.optString("id")) && marker.optString("kind").equals("stock")
                    && Set.of("Sparepart", "Perlengkapan", "Material", "Barang umum", "BBM").contains(marker.optString("category"))
                    && marker.optInt("revision") > 0;
        } catch (Exception ignored) { return false; }
    }

    static void requireVisible(NativeStore store, String site, String id) {
        if (hidden(store, site, id)) throw new IllegalArgumentException(
                "Suku cadang sudah dihapus dari daftar perangkat. Tampilkan kembali data asal sebelum memakainya untuk pekerjaan baru.");
    }

    /**
     * The transaction starts before the checks, so any exception skips setTransactionSuccessful
     * and endTransaction rolls it back.
     */
    static synchronized void removeFromList(NativeStore store, String site, String id, int revision) {
        SQLiteDatabase database = store.getWritableDatabase(); database.beginTransaction();
        try {
            // checked verifies the stored record and revision; requireVisible then refuses a part
            // that is already hidden.
            checked(store, site, id, revision); requireVisible(store, site, id);
            // Refuse while an unsaved working copy exists.
            if (store.workingCopy(id) != null) throw new IllegalArgumentException(
                    "Masih ada perubahan sementara. Simpan atau buang perubahan tersebut sebelum menghapus suku cadang.");
            SharedPreferences preferences = preferences(store); String key = key(site, id);
            // The earlier marker, or null when there was none, is kept so a failed commit can
            // restore it.
            String previous = preferences.getString(key, null);
            // Category is always Sparepart here, matching what checked accepts, and revision
            // records the version that was checked.
            String marker = NativePlanning.obj("schema", 1, "kind", "stock", "category", "Sparepart",
                    "site", site, "id", id, "revision", revision, "deletedAt", Instant.now().toString()).toString();
            // commit writes synchronously and returns false on failure, which triggers the
            // rollback and an exception.
            store.getWritableDatabase(); if (!preferences.edit().putString(key, marker).commit()) {
                rollback(preferences, key, previous); throw new IllegalStateException(
                        "Suku cadang belum berhasil dihapus dari daftar. Coba kembali.");
            }
            database.setTransactionSuccessful();
        } finally { database.endTransaction(); }
    }

    static synchronized void removeStockFromList(NativeStore store, String site, String id, int revision,
            String reviewId, String reviewDecidedAt) {
        SQLiteDatabase database = store.getWritableDatabase(); database.beginTransaction(); try {
            JSONObject current = store.get(id); JSONObject body = current == null ? null : current.optJSONObject("body");
            // This variant does its own check: any of five stock categories rather than only
            // Sparepart, draft or saved status, and the exact revision.
            if (current == null || !site.equals(current.optString("site")) || !current.optString("kind").equals("stock")
                    || body == null || !Set.of("Sparepart", "Perlengkapan", "Material", "Barang umum", "BBM")
                            .contains(body.optString("category"))
                    || !Set.of("draft", "saved").contains(current.optString("status"))
                    || current.optInt("revision") != revision)
                throw new IllegalArgumentException("Data barang berubah atau tidak tersedia. Pilih kembali barang asli.");
            requireVisible(store, site, id); if (store.workingCopy(id) != null) throw new IllegalArgumentException(
                    "Simpan atau buang perubahan sementara barang terlebih dahulu.");
            // The marker keeps the record's real category, which hidden accepts for all five
            // categories.
            String marker = NativePlanning.obj("schema", 1, "kind", "stock", "category", body.optString("category"),
                    "site", site, "id", id, "revision", revision, "deletedAt", Instant.now().toString()).toString();
            // Writing the marker together with the review id and decision time is left to
            // NativeReviewedMutation.write.
            NativeReviewedMutation.write(store, preferences(store), key(site, id), marker, reviewId, reviewDecidedAt);
            database.setTransactionSuccessful();
        } finally { database.endTransaction(); }
    }

    static synchronized void restoreToList(NativeStore store, String site, String id, int revision) {
        SQLiteDatabase database = store.getWritableDatabase(); database.beginTransaction();
        try {
            // Restoring requires a marker that hidden currently accepts.
            checked(store, site, id, revision); if (!hidden(store, site, id))
                throw new IllegalArgumentException("Suku cadang sudah tampil di daftar perangkat.");
            SharedPreferences preferences = preferences(store); String key = key(site, id);
            String previous = preferences.getString(key, null); store.getWritableDatabase();
            // On a failed removal the old marker is written back before the error is raised.
            if (!preferences.edit().remove(key).commit()) {
                rollback(preferences, key, previous); throw new IllegalStateException(
                        "Suku cadang belum berhasil ditampilkan kembali. Coba kembali.");
            }
            database.setTransactionSuccessful();
        } finally { database.endTransaction(); }
    }

    private static void checked(NativeStore store, String site, String id, int revision) {
        // A revision below 1 or a blank site or id is rejected before the store is read.
        if (site == null || site.isBlank() || id == null || id.isBlank() || revision < 1)
            throw new IllegalArgumentException("Pilih suku cadang yang akan diubah.");
        JSONObject current = store.get(id); JSONObject body = current == null ? null : current.optJSONObject("body");
        if (current == null || !site.equals(current.optString("site")) || !current.optString("kind").equals("stock")
                || body == null || !body.optString("category").equals("Sparepart")
                || !Set.of("draft", "saved").contains(current.optString("status")))
            throw new IllegalArgumentException("Suku cadang tidak tersedia pada lokasi ini.");
        // Revisions must match exactly; passing 3 when the stored record is at 4 reports that the
        // data has changed.
        if (current.optInt("revision") != revision)
            throw new IllegalArgumentException("Data suku cadang sudah berubah. Buka kembali sebelum melanjutkan.");
    }

    private static void rollback(SharedPreferences preferences, String key, String previous) {
        // Puts back the previous marker, or removes the key when there was none.
        SharedPreferences.Editor restore = preferences.edit(); if (previous == null) restore.remove(key);
        else restore.putString(key, previous); restore.commit();
    }
}
