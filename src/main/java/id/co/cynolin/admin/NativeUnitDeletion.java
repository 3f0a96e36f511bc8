/*
 * Hides units from the device list without deleting their records, by storing one JSON marker per
 * site and unit pair in a private SharedPreferences file. `hidden` reads and checks a marker, and
 * `requireVisible` turns a hidden unit into an exception for callers starting new work.
 * `removeFromList` writes the marker and `restoreToList` removes it. Each checks the unit inside a
 * database transaction and marks it successful only after the preference change has gone through.
 * Both are class-synchronized, so hides and restores run one at a time.
 */
package id.co.cynolin.admin;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import java.time.Instant;
import java.util.Set;

import org.json.JSONObject;

final class NativeUnitDeletion {
    private NativeUnitDeletion() {}

    /**
     * Every marker lives in this one preferences file, separate from the unit records in the
     * database.
     */
    private static SharedPreferences preferences(NativeStore store) {
        return store.context().getSharedPreferences("unit-delete-v1", Context.MODE_PRIVATE);
    }

    /**
     * The key is built from an object holding both site and id, so a marker is tied to the pair
     * rather than to the unit id alone.
     */
    private static String key(String site, String unitId) {
        return NativeJson.fingerprint(NativePlanning.obj("site", site, "id", unitId));
    }

    /**
     * Any exception, such as a marker that is not valid JSON, yields false, so a damaged marker
     * leaves the unit visible.
     */
    static boolean hidden(NativeStore store, String site, String unitId) {
        try {
            if (site == null || site.isBlank() || unitId == null || unitId.isBlank()) return false;
            String raw = preferences(store).getString(key(site, unitId), "");
            if (raw.isBlank()) return false;
            JSONObject marker = new JSONObject(raw);
            // The site and id stored inside the marker must equal the ones asked for, so a marker
            // belonging to another pair under the same key does not count.
            return marker.optInt("schema") == 1
                    && site.equals(marker.optString("site"))
                    && unitId.equals(marker.optString("id"))
                    && marker.optInt("revision") > 0;
        } catch (Exception error) {
            return false;
        }
    }

    static void requireVisible(NativeStore store, String site, String unitId) {
        if (hidden(store, site, unitId)) {
            throw new IllegalArgumentException("Unit sudah dihapus dari daftar perangkat. Pilih unit lain untuk pekerjaan baru.");
        }
    }

    static synchronized void removeFromList(NativeStore store, String site, String unitId, int revision) {
        removeFromList(store, site, unitId, revision, "", "");
    }

    /**
     * Preconditions are a non-blank site and unit id and a revision of at least 1. Every failed
     * check throws before the marker is written.
     */
    static synchronized void removeFromList(
            NativeStore store,
            String site,
            String unitId,
            int revision,
            String operationToken,
            String requestFingerprint
    ) {
        if (site == null || site.isBlank() || unitId == null || unitId.isBlank() || revision < 1) {
            throw new IllegalArgumentException("Pilih unit yang akan dihapus.");
        }
        SQLiteDatabase db = store.getWritableDatabase();
        // The transaction stays open across the checks and the marker write. `endTransaction` in
        // `finally` rolls it back unless `setTransactionSuccessful` was reached.
        db.beginTransaction();
        try {
            JSONObject unit = store.get(unitId);
            // Only records of kind "unit" with status draft or saved at the given site can be
            // hidden.
            if (unit == null || !site.equals(unit.optString("site")) || !unit.optString("kind").equals("unit")
                    || !Set.of("draft", "saved").contains(unit.optString("status"))) {
                throw new IllegalArgumentException("Unit tidak tersedia untuk dihapus pada lokasi ini.");
            }
            // This is an optimistic check: a caller that read revision 3 while the store now holds
            // 4 is rejected and must reload.
            if (unit.optInt("revision") != revision) {
                throw new IllegalArgumentException("Data unit sudah berubah. Buka kembali sebelum menghapus.");
            }
            // Hiding a unit that is already hidden is rejected rather than overwriting its marker.
            requireVisible(store, site, unitId);
            if (store.workingCopy(unitId) != null) {
                throw new IllegalArgumentException("Masih ada perubahan sementara. Simpan atau buang perubahan tersebut sebelum menghapus unit.");
            }
            var preferences = preferences(store);
            String storageKey = key(site, unitId);
            preferences.getString(storageKey, null);
            // The marker carries schema 1 and a positive revision, which are exactly what `hidden`
            // demands. `deletedAt` is an ISO-8601 UTC instant.
            String marker = NativePlanning.obj(
                    "schema", 1,
                    "site", site,
                    "id", unitId,
                    "revision", revision,
                    "deletedAt", Instant.now().toString()
            ).toString();
            store.getWritableDatabase();
            // If this write throws, the success flag is never set and the transaction ends without
            // committing.
            NativeReviewedMutation.write(store, preferences, storageKey, marker, operationToken, requestFingerprint);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Removes the unit's hidden marker so it is listed again. */
    static synchronized void restoreToList(NativeStore store, String site, String unitId, int revision) {
        if (site == null || site.isBlank() || unitId == null || unitId.isBlank() || revision < 1) {
            throw new IllegalArgumentException("Pilih unit yang akan ditampilkan kembali.");
        }
        var db = store.getWritableDatabase();
        db.beginTransaction();
        try {
            // These are the same site, kind, status and revision rules as removal, so only a unit
            // that could have been hidden can be restored.
            var unit = store.get(unitId);
            if (unit == null || !site.equals(unit.optString("site")) || !unit.optString("kind").equals("unit")
                    || !java.util.Set.of("draft", "saved").contains(unit.optString("status"))) {
                throw new IllegalArgumentException("Unit tidak tersedia pada lokasi ini.");
            }
            if (unit.optInt("revision") != revision) {
                throw new IllegalArgumentException("Data unit sudah berubah. Buka kembali sebelum menampilkannya.");
            }
            if (!hidden(store, site, unitId)) throw new IllegalArgumentException("Unit sudah tampil di daftar perangkat.");
            var preferences = preferences(store);
            String storageKey = key(site, unitId);
            // The current value is captured before removal so that a failed commit can put it
            // back.
            String previous = preferences.getString(storageKey, null);
            store.getWritableDatabase();
            // `commit()` writes synchronously and returns false on failure. In that case the
            // recovery edit restores the previous value and the method throws, so the transaction
            // is not marked successful.
            if (!preferences.edit().remove(storageKey).commit()) {
                var recovery = preferences.edit();
                if (previous == null) recovery.remove(storageKey);
                else recovery.putString(storageKey, previous);
                recovery.commit();
                throw new IllegalStateException("Unit belum berhasil ditampilkan kembali. Coba kembali.");
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
