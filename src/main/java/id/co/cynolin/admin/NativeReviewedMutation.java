/*
 * Stores a marker string in SharedPreferences, optionally with a one-time proof of a reviewed
 * change, and reads such a proof back. write checks the id and hash, refuses a second proof for
 * the same id, stages marker and proof in one editor, opens the database, then commits. On a
 * failed commit it writes back the values it read beforehand and throws. proof looks in the
 * preferences file named by fileName, so a proof is found only when that is the file write was
 * given.
 */
package id.co.cynolin.admin;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

final class NativeReviewedMutation {
    private NativeReviewedMutation() {
    }

    /**
     * A proof is the JSON that write stored under "reviewed-" plus the id: operationId,
     * reviewHash, database name, markerKey and markerHash.
     */
    static JSONObject proof(NativeStore store, String fileName, String operationId) {
        try {
            // Any failure, including a stored value that is not valid JSON, becomes an
            // IllegalStateException. A blank or missing entry returns null, meaning no proof is
            // recorded.
            String value = store.context().getSharedPreferences(fileName, Context.MODE_PRIVATE)
                    .getString("reviewed-" + operationId, "");
            return value.isBlank() ? null : new JSONObject(value);
        } catch (Exception e) {
            throw new IllegalStateException("Bukti perubahan tidak dapat dibaca. Jangan mengulangi penghapusan.");
        }
    }

    static void write(
            NativeStore store, SharedPreferences preferences, String markerKey, String markerValue,
            String operationId, String reviewHash) {
        // A blank or null operationId means a plain marker write with no proof. Only reviewed
        // writes need an account-style id and a 64-character lowercase hex hash.
        boolean reviewed = operationId != null && !operationId.isBlank();
        if (reviewed && (!NativeAccountStorage.accountId(operationId)
                || reviewHash == null || !reviewHash.matches("[a-f0-9]{64}"))) {
            throw new IllegalArgumentException("Identitas tinjauan belum sah.");
        }
        // Used only when reviewed is true; for a plain write the key is built but never read or
        // written.
        String proofKey = "reviewed-" + operationId;
        // Both earlier values are read before editing so a failed commit can restore them.
        String markerBefore = preferences.getString(markerKey, null);
        String previousProof = reviewed ? preferences.getString(proofKey, null) : null;
        // A reviewed operation can be recorded only once. A second attempt fails before anything
        // is written.
        if (reviewed && previousProof != null) {
            throw new IllegalStateException(
                    "Perubahan ini sudah memiliki bukti. Periksa hasil asli; jangan hapus ulang.");
        }
        // The marker and the proof go into one editor, so a single commit stores both together.
        SharedPreferences.Editor editor = preferences.edit().putString(markerKey, markerValue);
        if (reviewed) {
            // markerHash is the fingerprint of {"marker": markerValue}, 64 hex characters that tie
            // the proof to this exact marker value.
            editor.putString(proofKey, NativePlanning.obj(
                    "operationId", operationId, "reviewHash", reviewHash,
                    "database", store.getDatabaseName(), "markerKey", markerKey,
                    "markerHash", NativeJson.fingerprint(NativePlanning.obj("marker", markerValue)))
                    .toString());
        }
        // The database is opened before the commit. If opening throws, neither the marker nor the
        // proof has been written.
        store.getWritableDatabase();
        // commit writes synchronously and returns false on failure; on that path execution falls
        // through to the rollback.
        if (editor.commit()) {
            return;
        }
        // Restores the marker and proof values read before the edit.
        SharedPreferences.Editor rollback = preferences.edit();
        if (markerBefore == null) {
            rollback.remove(markerKey);
        } else {
            rollback.putString(markerKey, markerBefore);
        }
        if (reviewed) {
            if (previousProof == null) {
                rollback.remove(proofKey);
            } else {
                rollback.putString(proofKey, previousProof);
            }
        }
        // The rollback's own result is not checked, and the exception below is thrown either way.
        rollback.commit();
        throw new IllegalStateException("Perubahan belum berhasil disimpan. Periksa kembali daftar.");
    }
}
