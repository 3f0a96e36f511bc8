/*
 * Gives the server-resume recovery flow a check for each photo it downloads. Access keeps the
 * store, site scope, receipt, the listed receipts and the caller's recheck. inspect first confirms
 * that the receipt and photo belong to this scope and compares any photo already on the device.
 * Only when confirmed does it write an intent file and then publish the JPEG through
 * NativeEvidence. All failures reach the caller as exceptions.
 */
package id.co.cynolin.admin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Map;

import org.json.JSONObject;

/** Photo handling for "Ambil catatan dari server" (office:resume). */
final class NativeOwnCloudPhotos {
    private NativeOwnCloudPhotos() {
    }

    /** Folder of the intents that NativeSiteCacheReset reads to find downloaded photos of a site. */
    private static final String INTENTS = "own-cloud-photo-intents-v1";

    /** The caller's recheck of account, site generation and permission; it throws when they changed. */
    interface Check {
        void run() throws Exception;
    }

    /**
     * Checks each server photo against the device. Before confirmation nothing is written: an
     * existing photo with the same identity must be this photo. On confirmation a missing photo is
     * published, after an intent naming its scope and file is recorded, so a site reset can find
     * it even when the publication stops halfway. An existing photo is never overwritten.
     */
    static final class Access implements NativeRecovery.OwnPhotoAccess {
        private final NativeStore store;
        private final NativeSharedReferences.Scope scope;
        private final boolean qa;
        private final JSONObject receipt;
        /**
         * The listed receipts by id. The receipt passed in must equal its listed copy exactly.
         */
        private final Map<String, JSONObject> receiptsById;
        private final Check current;

        Access(NativeStore store, NativeSharedReferences.Scope scope, boolean qa, JSONObject receipt,
               Map<String, JSONObject> receiptsById, Check current) {
            this.store = store;
            this.scope = scope;
            this.qa = qa;
            this.receipt = receipt;
            this.receiptsById = receiptsById;
            this.current = current;
        }

        @Override
        public void inspect(JSONObject metadata, byte[] jpeg, boolean confirmed) throws Exception {
            // Running the recheck first means a changed account, site or permission stops the call
            // before any file is touched.
            current.run();
            JSONObject listed = receipt == null ? null : receiptsById.get(receipt.optString("id"));
            // Comparing canonical text ignores key order. A null receipt, an unlisted id or a
            // different site on either object fails here.
            need(listed != null && NativeJson.canonical(listed).equals(NativeJson.canonical(receipt))
                            && metadata.optString("site").equals(scope.site())
                            && receipt.optString("site").equals(scope.site()),
                    "Foto server bukan milik tanda terima penempatan ini.");
            File file = NativeEvidence.file(store.context(), metadata);
            File sidecar = new File(file.getAbsolutePath() + ".json");
            // Either file alone counts as an existing photo. It must match fully and pass
            // NativeEvidence.valid, and then the method returns without writing, so an existing
            // photo is only accepted, never republished.
            if (file.exists() || sidecar.exists()) {
                // The 16000-byte cap is checked before the whole sidecar is read into memory and
                // parsed.
                need(sidecar.isFile() && sidecar.length() <= 16000
                                && NativeJson.canonical(new JSONObject(new String(Files.readAllBytes(
                                sidecar.toPath()), StandardCharsets.UTF_8))).equals(NativeJson.canonical(metadata))
                                && NativeEvidence.valid(store.context(), metadata),
                        "Identitas foto sudah dipakai oleh foto yang berbeda. Foto perangkat tetap dipertahankan.");
                return;
            }
            // Without confirmation, a missing photo passes the checks and nothing is written.
            if (!confirmed) return;
            File folder = new File(store.context().getFilesDir(), INTENTS);
            if (!folder.isDirectory() && !folder.mkdirs())
                throw new java.io.IOException("Folder foto server belum tersedia.");
            JSONObject intent = NativeSupply.obj("schema", 1, "scope", scope.json(), "isQA", qa,
                    "receiptId", receipt.optString("id"), "metadata", NativeJson.copy(metadata),
                    "createdAt", Instant.now().toString());
            NativeEvidence.PhotoIo io = new NativeEvidence.PhotoIo();
            // The intent is written to a .pending file and then moved, so the target never holds a
            // partial intent. After a successful move the delete in finally finds no file.
            File target = new File(folder, metadata.optString("id") + ".json");
            File pending = new File(folder, metadata.optString("id") + ".json.pending");
            try {
                io.write(pending, intent.toString().getBytes(StandardCharsets.UTF_8));
                io.move(pending, target);
            } finally {
                pending.delete();
            }
            // The recheck runs again right before publishing. If it throws, the intent stays on
            // disk but no photo has been written.
            current.run();
            NativeEvidence.publish(store.context(), jpeg, metadata, io);
            // Publishing is followed by the same validity check used for existing photos.
            need(NativeEvidence.valid(store.context(), metadata), "Foto server belum tersimpan lengkap.");
        }
    }

    /**
     * Every failed check becomes an IllegalArgumentException carrying the user-facing message.
     */
    private static void need(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }
}
