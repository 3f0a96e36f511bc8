/*
 * Hides fuel records from this device's lists without touching the stored records, and lets them
 * be shown again later. Each hidden record is a JSON entry in a private SharedPreferences file,
 * keyed by a fingerprint of the site and id. That entry records the revision that was hidden.
 * removeFromList and restoreToList first check that the record exists for the site and is still at
 * the revision the caller saw. Removal also refuses when unsaved changes exist or when any stock
 * movement, its working copy or its history references the record. Both run inside a database
 * transaction and are synchronized on the class, so hide and restore calls never overlap within
 * the process.
 */
package id.co.cynolin.admin;

import org.json.JSONArray;
import org.json.JSONObject;

/** Device-only reversible hiding for fuel records. */
final class NativeFuelDeletion {
    private NativeFuelDeletion() { }

    private static android.content.SharedPreferences preferences(NativeStore store) {
        return store.context().getSharedPreferences("fuel-delete-v1", android.content.Context.MODE_PRIVATE);
    }

    /**
     * There is one key per site and id pair, so the same id at two sites is hidden independently.
     */
    private static String key(String site, String id) {
        return NativeJson.fingerprint(NativePlanning.obj("site", site, "id", id));
    }

    /**
     * Blank input, a missing entry, unreadable JSON and any mismatch in schema, site, id or a
     * positive revision all count as visible. A damaged entry therefore never hides a record.
     */
    static boolean hidden(NativeStore store, String site, String id) {
        if (site == null || site.isBlank() || id == null || id.isBlank()) return false;
        try {
            String text = preferences(store).getString(key(site, id), "");
            if (text.isBlank()) return false;
            JSONObject value = new JSONObject(text);
            return value.optInt("schema") == 1 && site.equals(value.optString("site"))
                    && id.equals(value.optString("id")) && value.optInt("revision") > 0;
        } catch (Exception error) {
            return false;
        }
    }

    static void requireVisible(NativeStore store, String site, String id) {
        if (hidden(store, site, id)) {
            throw new IllegalArgumentException("Catatan BBM sudah dihapus dari daftar perangkat."
                    + " Tampilkan kembali catatan asal sebelum memakainya.");
        }
    }

    static synchronized void removeFromList(NativeStore store, String site, String id,
            int revision) {
        // Delegates with an empty actor and an empty reason.
        removeFromList(store, site, id, revision, "", "");
    }

    static synchronized void removeFromList(NativeStore store, String site, String id,
            int revision, String actor, String reason) {
        android.database.sqlite.SQLiteDatabase database = store.getWritableDatabase();
        database.beginTransaction();
        try {
            // The revision check comes first, so a caller holding stale data fails before any
            // other rule is tested.
            checked(store, site, id, revision);
            requireVisible(store, site, id);
            // A pending working copy blocks hiding, so unsaved edits cannot disappear from the
            // list.
            if (store.workingCopy(id) != null) {
                throw new IllegalArgumentException("Masih ada perubahan sementara. Simpan atau buang"
                        + " perubahan tersebut sebelum menghapus catatan BBM.");
            }
            requireNoStockMovement(store, site, id);
            android.content.SharedPreferences preferences = preferences(store);
            String preferenceKey = key(site, id);
            preferences.getString(preferenceKey, null);
            // The revision stored here is the caller's revision, which checked has just confirmed
            // equals the record's current revision.
            JSONObject value = NativePlanning.obj("schema", 1, "site", site, "id", id, "revision", revision,
                    "deletedAt", java.time.Instant.now().toString());
            store.getWritableDatabase();
            NativeReviewedMutation.write(store, preferences, preferenceKey, value.toString(), actor, reason);
            // The transaction is marked successful only when the write returns without throwing.
            // Any exception above leaves it unmarked when it ends.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    static synchronized void restoreToList(NativeStore store, String site, String id,
            int revision) {
        android.database.sqlite.SQLiteDatabase database = store.getWritableDatabase();
        database.beginTransaction();
        try {
            checked(store, site, id, revision);
            if (!hidden(store, site, id)) {
                throw new IllegalArgumentException("Catatan BBM sudah tampil di daftar perangkat.");
            }
            android.content.SharedPreferences preferences = preferences(store);
            String preferenceKey = key(site, id), previous = preferences.getString(preferenceKey, null);
            store.getWritableDatabase();
            // When commit reports failure, rollback puts back the earlier entry, or removes it if
            // there was none, before the error is raised. The transaction then ends unmarked.
            if (!preferences.edit().remove(preferenceKey).commit()) {
                rollback(preferences, preferenceKey, previous);
                throw new IllegalStateException("Catatan BBM belum berhasil ditampilkan kembali."
                        + " Coba kembali.");
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * This check is a revision guard. For example, if the caller passes revision 3 while the
     * stored record is at 4, the call is rejected and the caller must reopen the record.
     */
    private static void checked(NativeStore store, String site, String id, int revision) {
        if (site == null || site.isBlank() || id == null || id.isBlank() || revision < 1) {
            throw new IllegalArgumentException("Pilih catatan BBM yang akan diubah.");
        }
        JSONObject record = store.get(id);
        if (record == null || !site.equals(record.optString("site")) || !record.optString("kind").equals("fuel")
                || !java.util.Set.of("draft", "saved").contains(record.optString("status"))) {
            throw new IllegalArgumentException("Catatan BBM tidak tersedia pada lokasi ini.");
        }
        if (record.optInt("revision") != revision) {
            throw new IllegalArgumentException("Catatan BBM sudah berubah. Buka kembali sebelum melanjutkan.");
        }
    }

    private static void requireNoStockMovement(NativeStore store, String site, String fuelId) {
        JSONArray movements = store.list("movement", site, "logistics");
        for (int index = 0; index < movements.length(); index++) {
            JSONObject movement = movements.optJSONObject(index);
            // An unreadable movement stops the whole removal instead of being skipped, so no link
            // to the fuel record can be missed.
            if (movement == null) {
                throw new IllegalArgumentException("Pergerakan stok belum dapat diperiksa. Catatan BBM"
                        + " tetap disimpan.");
            }
            JSONObject workingCopy = store.workingCopy(movement.optString("id"));
            boolean usesFuel = usesFuel(movement.optJSONObject("body"), fuelId)
                    | (workingCopy != null && usesFuel(workingCopy.optJSONObject("body"), fuelId));
            // History snapshots are scanned only when neither the current body nor the working
            // copy refers to the fuel record, and the scan stops at the first match.
            if (!usesFuel) {
                JSONArray history = store.history(movement.optString("id"));
                for (int item = 0; item < history.length(); item++) {
                    JSONObject entry = history.optJSONObject(item);
                    JSONObject snapshot = entry == null ? null : entry.optJSONObject("snapshot");
                    if (snapshot != null && usesFuel(snapshot.optJSONObject("body"), fuelId)) {
                        usesFuel = true;
                        break;
                    }
                }
            }
            if (usesFuel) {
                throw new IllegalArgumentException("Catatan BBM ini sudah dipakai pada pergerakan stok"
                        + " atau riwayatnya. Gunakan Edit catatan untuk memperbaikinya; stok tidak"
                        + " dibatalkan lewat Hapus BBM.");
            }
        }
    }

    private static boolean usesFuel(JSONObject body, String fuelId) {
        // A movement refers to a fuel record only through sourceActivityId.
        return body != null && fuelId.equals(body.optString("sourceActivityId"));
    }

    private static void rollback(android.content.SharedPreferences preferences, String key, String previous) {
        android.content.SharedPreferences.Editor editor = preferences.edit();
        if (previous == null) editor.remove(key); else editor.putString(key, previous);
        // The result of this commit is not checked, because the caller raises its own error right
        // after.
        editor.commit();
    }
}
