/*
 * Validates a native recovery capsule carried in a service packet, turns it into per-source
 * updates for the local store, and writes them. exportCapsule builds the capsule from a stored row
 * and the packet, redacting transfers per site and proving each native photo has identical bytes
 * in the packet. prepare decodes the capsule through snapshot(), stages photos, checks the service
 * business view, renumbers conflicting plan baselines, builds update rows and a preview, then
 * trial-runs apply in a transaction it never marks successful. apply rechecks each source,
 * archives and rewrites changed rows under revision guards, and verifyApplied compares the result
 * with the stored projection.
 */
package id.co.cynolin.admin;

import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.File;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Validation, plan version aliasing, remapping, preview and apply for native recovery. */
final class NativeRecovery {
    /**
     * Holds only static members, so it is never instantiated.
     */
    private NativeRecovery() {}

    /**
     * Builds an object from alternating key and value arguments, with each key passed through
     * String.valueOf; for example j("id", "A", "revision", 2) yields {"id":"A","revision":2}. An
     * odd argument count reads past the array at pairs[i + 1] and throws.
     */
    private static JSONObject j(Object... pairs) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) NativeJson.put(o, String.valueOf(pairs[i]), pairs[i + 1]);
        return o;
    }

    /**
     * Every validation in this class goes through here, so a failed rule throws
     * IllegalArgumentException carrying the user-facing message, and that exception is what aborts
     * export, preview or apply as a whole.
     */
    private static void need(boolean value, String message) {
        if (!value) throw new IllegalArgumentException(message);
    }

    /**
     * Compares two JSON values by the text NativeJson.canonical produces for each, not by object
     * identity or JSONObject.equals; all the "unchanged" and "identical content" rules below
     * depend on this comparison.
     */
    private static boolean same(Object left, Object right) {
        return NativeJson.canonical(left).equals(NativeJson.canonical(right));
    }

    /**
     * Turns any parse failure of stored JSON text into IllegalArgumentException, so a corrupt
     * sidecar or stored body fails the same way as a rule checked with need.
     */
    private static JSONObject parse(String text) {
        try { return new JSONObject(text); }
        catch (Exception e) { throw new IllegalArgumentException("Arsip sumber native belum lengkap.", e); }
    }

    /**
     * Identity of a source as "sourceType:id"; for example a supply source with id T1 gives
     * "supply:T1". The index maps and the selected set passed to externalDependencies both use
     * this form.
     */
    private static String key(JSONObject source) {
        return source.optString("sourceType") + ":" + source.optString("id");
    }

    private static JSONObject copy(JSONObject value) { return NativeJson.copy(value); }

    /**
     * An object counts as a native photo record only when it carries file, sha256 and acquisition
     * together; the photo collectors stop descending once they reach such an object.
     */
    private static boolean photo(JSONObject value) {
        return value.has("file") && value.has("sha256") && value.has("acquisition");
    }

    /**
     * Returns the SHA-256 digest as lowercase hex, two characters per byte and 64 in all; masking
     * with 0xff keeps a negative byte such as -1 printing as "ff" instead of a sign-extended
     * value.
     */
    private static String sha(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data))
            hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return hex.toString();
    }

    /**
     * Removes the three private documentation keys from the given object in place; keys that are
     * absent are simply not there afterwards.
     */
    private static void stripDocumentation(JSONObject body) {
        body.remove("photos");
        body.remove("geoFix");
        body.remove("locationFix");
    }

    /**
     * Redacts a transfer in place for one site. When the site equals the transfer's own site
     * field, the top-level documentation and proofs stay and each receipt loses its documentation
     * and proofs; for any other site, the top-level documentation, proofs and each event's
     * documentation go. The request snapshot is redacted for every site, and each archived history
     * record gets the same treatment recursively.
     */
    private static void scopeTransfer(JSONObject transfer, String site) {
        boolean recipient = site.equals(transfer.optString("site"));
        if (!recipient) {
            stripDocumentation(transfer);
            transfer.remove("sharedReferenceProofs");
        }
        // Event documentation is stripped only on the branch where the site differs from the
        // transfer's site.
        JSONArray events = transfer.optJSONArray("events");
        if (!recipient && events != null) for (int i = 0; i < events.length(); i++) stripDocumentation(events.optJSONObject(i));
        JSONArray receipts = transfer.optJSONArray("receipts");
        // Receipts are stripped only on the branch where the site equals the transfer's site, the
        // mirror image of the events rule above.
        if (recipient && receipts != null) for (int i = 0; i < receipts.length(); i++) {
            stripDocumentation(receipts.optJSONObject(i));
            receipts.optJSONObject(i).remove("sharedReferenceProofs");
        }
        JSONObject request = transfer.optJSONObject("requestSource");
        // After the request snapshot loses its documentation, its fingerprint is recomputed from
        // the redacted snapshot, so the stored fingerprint still matches the content that remains.
        if (request != null && request.optJSONObject("snapshot") != null) {
            stripDocumentation(request.optJSONObject("snapshot"));
            NativeJson.put(request, "fingerprint", NativeJson.fingerprint(request.optJSONObject("snapshot")));
        }
        JSONArray history = transfer.optJSONArray("history");
        // Each history entry holds a full earlier transfer under record, so the same scoping runs
        // on every archived revision and no older copy keeps documentation the current one lost.
        if (history != null) for (int i = 0; i < history.length(); i++) {
            JSONObject record = history.optJSONObject(i).optJSONObject("record");
            if (record != null) scopeTransfer(record, site);
        }
    }

    /**
     * Requires an evidence array and redacts, in place, the body of every supply source of kind
     * transfer for the given receiver; sources of any other type or kind are left as they are.
     */
    private static void scopedSnapshot(JSONObject snapshot, String receiver) {
        JSONArray evidence = snapshot.optJSONArray("evidence");
        need(evidence != null, "Salinan sumber native belum lengkap.");
        for (int index = 0; index < evidence.length(); index++) {
            JSONObject source = evidence.optJSONObject(index);
            if (source.optString("sourceType").equals("supply") && source.optString("kind").equals("transfer")) {
                scopeTransfer(source.optJSONObject("body"), receiver);
            }
        }
    }

    /** Applies the transfer redaction of a snapshot to a copy of the evidence list. */
    static JSONArray scopedEvidence(JSONArray evidence, String receiver) {
        // Wrapping the array as the evidence member of an object lets scopedSnapshot, which works
        // on a snapshot object, do the redaction here.
        need(evidence != null, "Daftar sumber native belum lengkap.");
        JSONObject snapshot = copy(j("evidence", evidence));
        scopedSnapshot(snapshot, receiver);
        return snapshot.optJSONArray("evidence");
    }

    /**
     * Requires row schema 1, redacts a copy of the row snapshot for the row's own site, then
     * demands that every native photo in it is valid on the device and has a service photo with
     * the same identity and byte hash. The returned capsule records the hash of the redacted
     * snapshot and of the service snapshot; snapshot() later checks both against the packet it
     * arrives in.
     */
    static JSONObject exportCapsule(JSONObject row, JSONObject service) throws Exception {
        need(row.optInt("nativeRecoverySchema") == 1, "Versi salinan pemulihan native belum didukung.");
        JSONObject snapshot = copy(row.optJSONObject("snapshot"));
        scopedSnapshot(snapshot, row.optString("site"));
        // Keying by photo id in a TreeMap gives a fixed order by id and keeps one entry per id.
        java.util.Map<String, JSONObject> native_photos = new java.util.TreeMap<>();
        collectNativePhotos(snapshot, native_photos);
        java.util.List<JSONObject> service_photos = wirePhotos(service);
        for (JSONObject photo : native_photos.values()) {
            need(NativeEvidence.valid(photo), "Foto pemulihan native berubah atau tidak tersedia.");
            // The matching wire photo is not kept; the call is made only so that a photo without
            // identical bytes in the packet throws.
            matchingPhoto(photo, service_photos);
        }
        // site, date, packetId and nativeVersion are written from the row because snapshot()
        // compares them with the site, date and id of the outer packet.
        return j("schema", 1, "source", "delta-admin-native", "site", row.optString("site"),
                "date", row.optString("date"), "packetId", row.optString("id"),
                "nativeVersion", row.optInt("version"), "snapshot", snapshot,
                "snapshotHash", NativeOffice.hash(snapshot),
                "wireSnapshotHash", NativeOffice.hash(service.optJSONObject("snapshot")));
    }

    /**
     * Walks objects and arrays recursively, collecting each native photo record by id and not
     * descending below one. A photo met twice under the same id must have the same metadata both
     * times, otherwise the whole walk throws; for example two identical references to p1 produce
     * one entry, while two with different sha256 values fail.
     */
    private static void collectNativePhotos(Object value, java.util.Map<String, JSONObject> result) {
        if (value instanceof JSONObject) {
            JSONObject photo = (JSONObject) value;
            if (photo(photo)) {
                // Photo metadata is compared without the embedded data URL.
                if (photo.has("dataUrl")) {
                    // The data URL is removed from a copy, so the photo object inside the snapshot
                    // keeps it while the collected entry does not.
                    photo = copy(photo);
                    photo.remove("dataUrl");
                }
                JSONObject old = result.putIfAbsent(photo.optString("id"), photo);
                need(old == null || same(old, photo), "Identitas foto native dipakai dengan isi berbeda.");
                return;
            }
            java.util.Iterator<String> keys = photo.keys();
            while (keys.hasNext()) collectNativePhotos(photo.opt(keys.next()), result);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) collectNativePhotos(array.opt(i), result);
        }
    }

    /**
     * Returns the service photos in the order the walk meets them, which is the order
     * matchingPhoto tries them.
     */
    private static java.util.List<JSONObject> wirePhotos(Object service) {
        java.util.ArrayList<JSONObject> result = new java.util.ArrayList<>();
        collectWirePhotos(service, result);
        return result;
    }

    /**
     * An object is taken as a wire photo when its dataUrl, or its url when dataUrl is absent,
     * starts with an image data URL prefix; the walk stops below such an object and never enters a
     * nativeRecovery member, so the capsule carried in the packet is not searched for wire photos.
     */
    private static void collectWirePhotos(Object value, java.util.List<JSONObject> result) {
        if (value instanceof JSONObject) {
            JSONObject photo = (JSONObject) value;
            if (photo.optString("dataUrl", photo.optString("url")).startsWith("data:image/")) {
                result.add(photo);
                return;
            }
            java.util.Iterator<String> keys = photo.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!key.equals("nativeRecovery")) collectWirePhotos(photo.opt(key), result);
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) collectWirePhotos(array.opt(i), result);
        }
    }

    /**
     * Decodes a wire photo to JPEG bytes. The URL must pass NativePhotoContract.boundedJpeg,
     * decode to between 1 and 512000 bytes, and re-encode to exactly the same URL, which admits
     * only the unwrapped canonical Base64 form; a 512001-byte image or the same bytes with
     * inserted line breaks are both rejected.
     */
    private static byte[] bytes(JSONObject wire) throws Exception {
        String url = wire.optString("dataUrl", wire.optString("url"));
        need(NativePhotoContract.boundedJpeg(url), "Foto pemulihan bukan JPEG yang lengkap.");
        // The fixed JPEG data URL prefix is cut off by its length before decoding.
        byte[] data = Base64.decode(url.substring("data:image/jpeg;base64,".length()), Base64.NO_WRAP);
        need(data.length > 0 && data.length <= 512000
                && url.equals("data:image/jpeg;base64," + Base64.encodeToString(data, Base64.NO_WRAP)),
                "Byte foto pemulihan tidak sah.");
        return data;
    }

    /**
     * Returns the first wire photo whose id, when it has one, equals the expected id, whose six
     * metadata fields compare equal, and whose decoded bytes hash to the expected sha256. Bytes
     * are decoded only for candidates whose identity already matches, and a matching candidate
     * whose data URL fails bytes() throws at once instead of letting the loop try the next one.
     * With no match the method throws.
     */
    private static JSONObject matchingPhoto(JSONObject expected, java.util.List<JSONObject> photos) throws Exception {
        for (JSONObject wire : photos) {
            boolean sameIdentity = !wire.has("id") || wire.optString("id").equals(expected.optString("id"));
            for (String key : new String[]{"name", "addedAt", "acquisition", "originalBytes", "storedBytes", "timemark"})
                sameIdentity &= same(expected.opt(key), wire.opt(key));
            if (sameIdentity && expected.optString("sha256").equals(sha(bytes(wire)))) return wire;
        }
        throw new IllegalArgumentException("Foto native tidak mempunyai byte bukti yang sama pada paket layanan. "
                + "Dokumentasi privat lintas lokasi tidak ikut dipindahkan.");
    }

    /**
     * For each native photo in the snapshot, takes its bytes from the matching service photo and
     * requires the file name to be the id plus ".jpg" and both byte counts to equal the decoded
     * length. A photo with neither image nor sidecar on the device is published and then
     * validated; otherwise the existing sidecar must be at most 16000 bytes, hold the same
     * metadata and pass validation, so a local photo is never replaced.
     */
    private static void stagePhotos(NativeStore store, JSONObject snapshot, JSONObject service) throws Exception {
        java.util.Map<String, JSONObject> required = new java.util.TreeMap<>();
        collectNativePhotos(snapshot, required);
        java.util.List<JSONObject> service_photos = wirePhotos(service);
        for (JSONObject photo : required.values()) {
            byte[] data = bytes(matchingPhoto(photo, service_photos));
            need(photo.optString("file").equals(photo.optString("id") + ".jpg")
                    && photo.optLong("bytes") == data.length && photo.optLong("storedBytes") == data.length,
                    "Acuan foto native belum lengkap.");
            File file = NativeEvidence.file(store.context(), photo);
            // The sidecar path is the image path plus ".json"; for an image ending in a.jpg it
            // ends in a.jpg.json.
            File metadata = new File(file.getAbsolutePath() + ".json");
            // Publishing happens only when both files are missing; if just the image exists, the
            // else branch fails because metadata.isFile() is false.
            if (!file.exists() && !metadata.exists()) {
                NativeEvidence.publish(store.context(), data, photo, new NativeEvidence.PhotoIo());
                need(NativeEvidence.valid(store.context(), photo), "Foto pemulihan belum tersimpan lengkap.");
            } else {
                need(metadata.isFile() && metadata.length() <= 16000
                        && same(parse(new String(java.nio.file.Files.readAllBytes(metadata.toPath()),
                                java.nio.charset.StandardCharsets.UTF_8)), photo)
                        && NativeEvidence.valid(store.context(), photo),
                        "Foto lokal memakai identitas sama dengan isi berbeda. Foto asli tidak ditimpa.");
            }
        }
    }

    /**
     * The proof is verified for the site of the source's own record, and the verified object
     * serves as both snapshot and service, so its photos must find identical bytes inside that
     * same object.
     */
    static void stageAcceptedOperationalPhotos(NativeStore store, JSONObject source) throws Exception {
        JSONObject accepted = NativeOperationalSources.verifyStoredProof(store,
                source.optJSONObject("record").optString("site"), source);
        stagePhotos(store, accepted, accepted);
    }

    static void stageAcceptedOperationalPhotos(NativeStore store, JSONObject source,
                                               NativeSharedReferences.Scope scope) throws Exception {
        // Scope must equal a freshly computed one before any work starts, and it is compared again
        // after staging, so an account or project change while photos are fetched or written makes
        // the call throw.
        need(scope != null && scope.equals(NativeSharedReferences.scope(
                        store, null, scope.site(), scope.projectId())),
                "Akun atau proyek sumber berubah sebelum foto diambil.");
        NativeSharedReferences.requireRetainedAuthority(store, scope);
        JSONObject accepted = NativeOperationalSources.verifyFrozenProof(source,
                scope.site(), scope.projectId(), scope.localPreview());
        stagePhotos(store, accepted, accepted);
        need(scope.equals(NativeSharedReferences.scope(
                        store, null, scope.site(), scope.projectId())),
                "Akun atau proyek berubah saat memeriksa foto sumber.");
    }

    /**
     * Validates the capsule against the outer packet and returns a copy of its snapshot, using the
     * same checks prepare relies on.
     */
    static JSONObject acceptedOwnSnapshot(JSONObject service) {
        return snapshot(service);
    }

    /** Returns copies of the service photos matching the first two native photos. */
    static JSONArray acceptedOwnPreviewPhotos(JSONObject incoming, JSONObject service)
            throws Exception {
        // The TreeMap orders photos by id, so the first two are the two smallest ids; with five
        // photos only two samples are returned and the other three are never matched. Each sampled
        // photo still throws if the packet lacks identical bytes.
        java.util.Map<String, JSONObject> required = new java.util.TreeMap<>();
        collectNativePhotos(incoming, required);
        java.util.List<JSONObject> wire = wirePhotos(service);
        JSONArray samples = new JSONArray();
        for (JSONObject photo : required.values()) {
            samples.put(copy(matchingPhoto(photo, wire)));
            if (samples.length() == 2) break;
        }
        return samples;
    }

    /**
     * Callback used instead of the on-device file check: it receives the photo metadata, the
     * decoded JPEG bytes and the storeBytes flag as confirmed.
     */
    interface OwnPhotoAccess {
        void inspect(JSONObject authorizedMetadata, byte[] jpeg, boolean confirmed) throws Exception;
    }

    /** Checks the service photo bytes and metadata and that local photos with the same identity match. */
    static JSONArray acceptedOwnPhotos(NativeStore store, JSONObject incoming,
                                       JSONObject service, boolean storeBytes) throws Exception {
        // Passing no callback selects the on-device identity check and, when storeBytes is set,
        // local staging.
        return acceptedOwnPhotos(store, incoming, service, storeBytes, null);
    }

    static JSONArray acceptedOwnPhotos(NativeStore store, JSONObject incoming,
                                       JSONObject service, boolean storeBytes,
                                       OwnPhotoAccess server) throws Exception {
        // Every native photo must match a service photo whose decoded bytes agree with the
        // metadata on schema, account id, file name, site, byte counts and pixel size. Without a
        // callback, an existing local image or sidecar under the same identity must hold the same
        // metadata. Staging runs only after the loop, so a failure on any photo leaves no file
        // written by this call.
        java.util.Map<String, JSONObject> required = new java.util.TreeMap<>();
        collectNativePhotos(incoming, required);
        java.util.List<JSONObject> wire = wirePhotos(service);
        JSONArray authoritative = new JSONArray();
        for (JSONObject photo : required.values()) {
            JSONObject wireIdentity = matchingPhoto(photo, wire);
            byte[] data = bytes(wireIdentity);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only decoding reads the width and height without allocating a bitmap; when
            // the bytes cannot be decoded, Android leaves outWidth and outHeight at -1, which the
            // positive-size rule below rejects.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            need(photo.optInt("schemaVersion") == 1
                            && NativeAccountStorage.accountId(photo.optString("id"))
                            && photo.optString("file").equals(photo.optString("id") + ".jpg")
                            && photo.optString("site").equals(service.optString("site"))
                            && photo.optLong("bytes") == data.length
                            && photo.optLong("storedBytes") == data.length
                            && photo.optInt("width") == options.outWidth
                            && photo.optInt("height") == options.outHeight
                            && options.outWidth > 0 && options.outHeight > 0,
                    "Foto catatan server belum lengkap atau ukurannya berbeda.");
            if (server != null) {
                server.inspect(photo, data, storeBytes);
            } else {
                File file = NativeEvidence.file(store.context(), photo);
                File metadata = new File(file.getAbsolutePath() + ".json");
                // Missing local files are allowed here; only an identity already present on the
                // device must agree.
                if (file.exists() || metadata.exists()) {
                    need(metadata.isFile() && metadata.length() <= 16000
                                    && same(parse(new String(java.nio.file.Files.readAllBytes(
                                            metadata.toPath()), java.nio.charset.StandardCharsets.UTF_8)),
                                    photo)
                                    && NativeEvidence.valid(store.context(), photo),
                            "Identitas foto sudah dipakai oleh foto yang berbeda. Foto perangkat tetap dipertahankan.");
                }
            }
            // The returned list holds copies of the native metadata, not the wire objects.
            authoritative.put(copy(photo));
        }
        if (storeBytes && server == null) stagePhotos(store, incoming, service);
        return authoritative;
    }

    /**
     * Builds a local row whose snapshot is replaced by the decoded one. snapshotHash is recomputed
     * from that snapshot, and sha256 is removed before the row fingerprint is taken, so the new
     * sha256 covers the row without its previous value. NativeOffice.adaptBusiness consumes this
     * row.
     */
    private static JSONObject synthetic(JSONObject outer, JSONObject snapshot) {
        JSONObject local = copy(outer);
        NativeJson.put(local, "snapshot", snapshot);
        NativeJson.put(local, "snapshotHash", NativeJson.fingerprint(snapshot));
        local.remove("sha256");
        NativeJson.put(local, "sha256", NativeJson.fingerprint(local));
        return local;
    }

    private static JSONObject snapshot(JSONObject outer) {
        JSONObject wrap = outer.optJSONObject("nativeRecovery");
        // The capsule must name this packet: schema a number whose canonical text is "1", the
        // fixed source tag, and site, date and packetId equal to the outer site, date and id.
        // nativeVersion must be a number whose canonical text equals the decimal of its optInt
        // value, tying it to an integer, and lie in 1 to 1000000.
        need(wrap != null && wrap.opt("schema") instanceof Number
                        && NativeJson.canonical(wrap.opt("schema")).equals("1") && wrap.optString("source").equals("delta-admin-native")
                        && wrap.optString("site").equals(outer.optString("site"))
                        && wrap.optString("date").equals(outer.optString("date"))
                        && wrap.optString("packetId").equals(outer.optString("id"))
                        && wrap.opt("nativeVersion") instanceof Number
                        && NativeJson.canonical(wrap.opt("nativeVersion")).equals(String.valueOf(
                        wrap.optInt("nativeVersion")))
                        && wrap.optInt("nativeVersion") > 0 && wrap.optInt("nativeVersion") <= 1000000,
                "Salinan pemulihan bukan milik paket ini atau versinya belum didukung.");
        JSONObject snapshot = wrap.optJSONObject("snapshot");
        // The capsule snapshot must hash to its recorded snapshotHash, and the packet's current
        // snapshot must hash to wireSnapshotHash, so a capsule is accepted only alongside the
        // exact service snapshot it was exported with.
        need(snapshot != null
                        && NativeOffice.hash(snapshot).equals(wrap.optString("snapshotHash"))
                        && NativeOffice.hash(outer.optJSONObject("snapshot")).equals(wrap.optString("wireSnapshotHash")),
                "Checksum salinan native berbeda dari paket pilihan pengelola.");
        return copy(snapshot);
    }

    /**
     * Accepts only listed type and kind pairs and, per type, one status: record and field need
     * saved, planning needs saved or void for physical, supply transfer needs dispatched, and
     * stocktake or reconciliation need recorded. For example planning physical void passes and
     * planning plan void throws. Field constraints are also checked against their plan reference.
     */
    private static void supported(JSONObject source) {
        String type = source.optString("sourceType");
        String kind = source.optString("kind");
        String status = source.optString("status");
        need((type.equals("record") && List.of("unit", "stock", "movement", "operation", "fuel", "maintenance")
                .contains(kind))
                || (type.equals("planning") && NativePlanning.KINDS.contains(kind))
                || (type.equals("field") && NativeField.KINDS.contains(kind))
                || (type.equals("supply") && List.of("transfer", "stocktake", "reconciliation").contains(kind)),
                "Pemulihan lengkap sumber " + type + "/" + kind + " belum didukung. Seluruh paket dipertahankan; "
                        + "tidak ada impor sebagian.");
        // Since && binds tighter than ||, the first clause reads as record or field, combined with
        // status saved.
        need((type.equals("record") || type.equals("field")) && status.equals("saved")
                || (type.equals("planning") && (status.equals("saved")
                || (kind.equals("physical") && status.equals("void"))))
                || (type.equals("supply") && ((kind.equals("transfer") && status.equals("dispatched"))
                || (List.of("stocktake", "reconciliation").contains(kind) && status.equals("recorded")))),
                "Status sumber native belum mempunyai bukti layanan yang setara. "
                        + "Draf/pembatalan yang tidak didukung tidak mengganti sumber aktif.");
        if (type.equals("field") && kind.equals("constraint")) constraintReference(source);
    }

    /**
     * Reads a plan version of a constraint. A missing optional field gives 0; otherwise the value
     * must be a JSON number that is finite, whole and within 0 to Integer.MAX_VALUE. For example
     * 2.0 gives 2, while 2.5, -1 and the string "2" are rejected.
     */
    private static int constraintVersion(JSONObject body, String field, boolean optional) {
        if (optional && !body.has(field)) return 0;
        Object raw = body.opt(field);
        need(raw instanceof Number, "Versi rencana kendala harus berupa angka bulat yang sah.");
        double value = ((Number) raw).doubleValue();
        need(Double.isFinite(value) && value >= 0 && value <= Integer.MAX_VALUE
                && value == Math.rint(value), "Versi rencana kendala harus berupa angka bulat yang sah.");
        return (int) value;
    }

    /**
     * With a plan id, the constraint needs a planVersion above 0 and a planSnapshot whose own
     * version is a whole number above 0, whose id and version equal the reference, and whose site
     * is the source's site. Without a plan id, planVersion must be absent or 0 and no planSnapshot
     * may be present.
     */
    private static void constraintReference(JSONObject source) {
        JSONObject body = source.optJSONObject("body");
        need(body != null, "Salinan kendala belum lengkap.");
        String planId = body.optString("planId");
        int version = constraintVersion(body, "planVersion", planId.isBlank());
        JSONObject frozen = body.optJSONObject("planSnapshot");
        if (!planId.isBlank()) need(frozen != null && version > 0
                        && constraintVersion(frozen, "version", false) > 0
                        && frozen.optString("id").equals(planId) && frozen.optInt("version") == version
                        && frozen.optString("site").equals(source.optString("site")),
                "Acuan rencana kendala berbeda identitas, lokasi atau versi. Seluruh paket dipertahankan.");
        else need(version == 0 && frozen == null,
                "Kendala tanpa rencana tidak boleh membawa versi atau snapshot rencana lain.");
    }

    /**
     * Loads the current local source of a type in one uniform shape. A supply transfer is wrapped
     * with the given site, its status and revision, its at value as updatedAt, and the whole
     * transfer as body. Record lookup uses the id alone, and an unknown type gives null, which
     * callers reject through need.
     */
    static JSONObject get(NativeStore store, String type, String site, String id) {
        switch (type) {
            case "record":
                return store.get(id);
            case "supply": {
                JSONObject transfer = new NativeSupply(store).get(id);
                return transfer == null ? null : j("id", id, "kind", transfer.optString("kind"),
                        "site", site, "sourceType", "supply", "status", transfer.optString("status"),
                        "revision", transfer.optInt("revision"), "updatedAt", transfer.optString("at"),
                        "body", transfer);
            }
            case "field":
                return NativeField.get(store, site, id);
            case "planning":
                return NativePlanning.get(store, site, id);
            default:
                return null;
        }
    }

    /**
     * Returns the archived revisions of a source from the store matching its type; an unknown type
     * gives an empty array.
     */
    static JSONArray history(NativeStore store, String type, String site, String id) {
        switch (type) {
            case "record": return store.history(id);
            case "supply": return new NativeSupply(store).history(id);
            case "field": return NativeField.history(store, site, id);
            case "planning": return NativePlanning.history(store, site, id);
            default: return new JSONArray();
        }
    }

    /**
     * Copy of a row without sourceType and history; for supply rows the body's own history is
     * removed too, since supply keeps its history inside the body.
     */
    private static JSONObject normalizedRow(JSONObject row) {
        JSONObject copy = copy(row);
        copy.remove("sourceType");
        copy.remove("history");
        if (row.optString("sourceType").equals("supply")) copy.optJSONObject("body").remove("history");
        return copy;
    }

    /**
     * Runs supported() on every row and indexes it by "sourceType:id"; a repeated key throws. The
     * TreeMap makes later iteration follow key order, so for id x, "field:x" comes before
     * "planning:x".
     */
    private static java.util.Map<String, JSONObject> index(JSONArray rows) {
        java.util.Map<String, JSONObject> result = new java.util.TreeMap<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            supported(row);
            need(result.putIfAbsent(key(row), row) == null, "Salinan native mempunyai sumber ganda.");
        }
        return result;
    }

    /**
     * Copies each present documentation key from one object to another; a key the source lacks is
     * left untouched on the target, not removed.
     */
    private static void copyPrivate(JSONObject from, JSONObject to) {
        for (String key : new String[]{"photos", "geoFix", "locationFix"}) {
            if (from.has(key)) NativeJson.put(to, key, from.opt(key));
        }
    }

    /**
     * Linear search returning the first row with the id, or null when the array is null or no row
     * matches.
     */
    private static JSONObject byId(JSONArray rows, String id) {
        if (rows == null) return null;
        for (int i = 0; i < rows.length(); i++)
            if (rows.optJSONObject(i).optString("id").equals(id)) return rows.optJSONObject(i);
        return null;
    }

    /**
     * Collects child ids; a null row, blank id or repeated id throws, and a null array yields an
     * empty set, so a missing list and an empty list count as equal.
     */
    private static java.util.Set<String> childIds(JSONArray rows) {
        java.util.Set<String> result = new java.util.HashSet<>();
        if (rows != null) for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            need(row != null && !row.optString("id").isBlank() && result.add(row.optString("id")),
                    "Identitas rincian DO tidak lengkap atau ganda.");
        }
        return result;
    }

    /** Blocks changes to the other site's part of a transfer and keeps its private documentation from the local source. */
    private static void preserveTransfer(JSONObject body, JSONObject current, String site) {
        // Id, site, targetSite and date must stay as stored locally; any difference stops the
        // recovery before other checks.
        need(body.optString("id").equals(current.optString("id"))
                && body.optString("site").equals(current.optString("site"))
                && body.optString("targetSite").equals(current.optString("targetSite"))
                && body.optString("date").equals(current.optString("date")),
                "Identitas, asal, tujuan atau tanggal DO berubah.");
        // The flag is true when the preparing site equals the transfer's site field and chooses
        // which side's part is protected below.
        boolean recipient = site.equals(body.optString("site"));
        // Items, events and receipts must carry exactly the same id sets on both sides, so neither
        // an added nor a removed child passes.
        for (String field : new String[]{"items", "events", "receipts"})
            need(childIds(body.optJSONArray(field)).equals(childIds(current.optJSONArray(field))),
                    "Identitas barang, perjalanan atau penerimaan DO berbeda. "
                            + "Rincian tambahan tidak dibuang; periksa seluruh DO bersama.");
        // For a site other than the transfer's own, both copies drop receipts, history, revision
        // and at and are redacted for the site before comparison, so every other field must be
        // identical. The local private documentation is then copied onto the candidate body and
        // onto each event matched by id.
        if (!recipient) {
            JSONObject bodyWithoutSlot = copy(body), currentWithoutSlot = copy(current);
            for (String slot : new String[]{"receipts", "history", "revision", "at"}) {
                bodyWithoutSlot.remove(slot);
                currentWithoutSlot.remove(slot);
            }
            scopeTransfer(bodyWithoutSlot, site);
            scopeTransfer(currentWithoutSlot, site);
            need(same(bodyWithoutSlot, currentWithoutSlot),
                    "DO penerima tidak boleh mengganti penyerahan/barang milik gudang. "
                            + "Acuan asal berbeda; periksa DO bersama.");
            copyPrivate(current, body);
            JSONArray events = body.optJSONArray("events");
            if (events != null) for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.optJSONObject(i);
                JSONObject source = byId(current.optJSONArray("events"), event.optString("id"));
                need(source != null, "Acuan tindakan DO privat tidak tersedia.");
                copyPrivate(source, event);
            }
        } else {
            // On the transfer's own site, each incoming receipt must equal the local receipt with
            // the same id once documentation and proofs are removed from both; local documentation
            // is then copied back, so receipt values cannot change through recovery. Other body
            // fields on this branch are checked only through the id sets above.
            JSONArray receipts = body.optJSONArray("receipts");
            if (receipts != null) for (int i = 0; i < receipts.length(); i++) {
                JSONObject receipt = receipts.optJSONObject(i);
                JSONObject source = byId(current.optJSONArray("receipts"), receipt.optString("id"));
                need(source != null, "Dokumentasi penerima DO tidak tersedia pada sumber lokal yang sama.");
                JSONObject candidate = copy(receipt), protectedReceipt = copy(source);
                for (JSONObject value : new JSONObject[]{candidate, protectedReceipt}) {
                    value.remove("photos");
                    value.remove("geoFix");
                    value.remove("locationFix");
                    value.remove("sharedReferenceProofs");
                }
                need(same(candidate, protectedReceipt),
                        "Nilai pemeriksaan milik penerima berubah. Dokumentasi privat penerima tidak "
                                + "dipasangkan ke nilai lain; periksa melalui lokasi penerima.");
                copyPrivate(source, receipt);
            }
        }
        // When the candidate carries a request source, the local one must exist with the same id
        // and an equal snapshot apart from documentation; local documentation is copied in and the
        // fingerprint recomputed. A candidate with no request source skips this check.
        JSONObject request = body.optJSONObject("requestSource"),
                protectedRequest = current.optJSONObject("requestSource");
        if (request != null) {
            need(protectedRequest != null && request.optString("id").equals(protectedRequest.optString("id")),
                    "Acuan permintaan DO berbeda.");
            JSONObject candidate = copy(request.optJSONObject("snapshot")),
                    protectedSnapshot = copy(protectedRequest.optJSONObject("snapshot"));
            candidate.remove("photos");
            candidate.remove("geoFix");
            candidate.remove("locationFix");
            protectedSnapshot.remove("photos");
            protectedSnapshot.remove("geoFix");
            protectedSnapshot.remove("locationFix");
            need(same(candidate, protectedSnapshot), "Snapshot permintaan DO berbeda dari sumber asli.");
            copyPrivate(protectedRequest.optJSONObject("snapshot"), request.optJSONObject("snapshot"));
            NativeJson.put(request, "fingerprint",
                    NativeJson.fingerprint(request.optJSONObject("snapshot")));
        }
    }

    /**
     * A proof object has one of two shapes: bodyHash with row and source objects, or recordHash
     * with record, provenance and wireRecord objects. Since && binds tighter than ||, each shape
     * must be complete on its own.
     */
    private static boolean immutableProof(JSONObject value) {
        return value.has("bodyHash") && value.optJSONObject("row") != null && value.optJSONObject("source") != null
                || value.has("recordHash") && value.optJSONObject("record") != null
                && value.optJSONObject("provenance") != null && value.optJSONObject("wireRecord") != null;
    }

    /**
     * A plan reference counts as frozen when planId is set, planVersion is at least 1, and a proof
     * pins that exact pair: either a reference proof of kind plan with that id and version, or an
     * operational proof whose record body has that planId and planVersion. For example planId P
     * with planVersion 2 and a proof {kind: plan, id: P, version: 2} is frozen.
     */
    private static boolean frozenPlan(JSONObject value) {
        String id = value.optString("planId");
        int version = value.optInt("planVersion");
        if (id.isBlank() || version < 1) return false;
        JSONArray proofs = value.optJSONArray("sharedReferenceProofs");
        for (int i = 0; proofs != null && i < proofs.length(); i++) {
            JSONObject proof = proofs.optJSONObject(i);
            if (proof != null && proof.optString("kind").equals("plan")
                    && proof.optString("id").equals(id) && proof.optInt("version") == version) return true;
        }
        JSONArray operational = value.optJSONArray("sharedOperationalProofs");
        for (int i = 0; operational != null && i < operational.length(); i++) {
            JSONObject proof = operational.optJSONObject(i);
            JSONObject record = proof == null ? null : proof.optJSONObject("record");
            JSONObject body = record == null ? null : record.optJSONObject("body");
            if (body != null && body.optString("planId").equals(id)
                    && body.optInt("planVersion") == version) return true;
        }
        return false;
    }

    /** Children holding proofs or frozen plan snapshots are skipped when collecting and remapping plans. */
    private static boolean immutableChild(JSONObject parent, String key) {
        // Proof arrays are always skipped, planSnapshot only when its parent is frozen, and
        // sourceSnapshot or nativeSourceSnapshot only when the parent has a
        // sharedOperationalProofs array.
        return key.equals("sharedReferenceProofs") || key.equals("sharedOperationalProofs")
                || key.equals("planSnapshot") && frozenPlan(parent)
                || java.util.List.of("sourceSnapshot", "nativeSourceSnapshot").contains(key)
                && parent.optJSONArray("sharedOperationalProofs") != null;
    }

    /**
     * Collects plan versions from the planSnapshot of every non-frozen reference and from every
     * plan-kind source body, skipping proof objects entirely and the immutable children named
     * above. A snapshot collected here is also walked by the recursion, and addPlan accepts the
     * repeat because the content is the same.
     */
    private static void collectPlans(Object value, java.util.Map<String, JSONObject> result) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            if (immutableProof(object)) return;
            JSONObject reference = object.optJSONObject("planSnapshot");
            if (reference != null && !frozenPlan(object)) addPlan(reference, result);
            if (object.optString("kind").equals("plan") && object.optJSONObject("body") != null) {
                addPlan(object.optJSONObject("body"), result);
            }
            java.util.Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!immutableChild(object, key)) collectPlans(object.opt(key), result);
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) collectPlans(array.opt(i), result);
        }
    }

    /**
     * Keys a plan as "id@version", for example P@3; the version must be above 0 and the id
     * non-blank, and a second plan under the same key must be identical.
     */
    private static void addPlan(JSONObject plan, java.util.Map<String, JSONObject> result) {
        String key = plan.optString("id") + "@" + plan.optInt("version");
        need(plan.optInt("version") > 0 && !plan.optString("id").isBlank(),
                "Versi baseline native belum lengkap.");
        JSONObject previous = result.putIfAbsent(key, plan);
        need(previous == null || same(previous, plan), "Dua isi berbeda memakai versi baseline pilihan yang sama.");
    }

    /**
     * Maps each collected "id@version" to the version it will be stored as. A version keeps its
     * number unless a different local plan already holds it, or it is chosen by a plan source
     * while a higher local or already generated version exists. It then takes one more than the
     * highest of the local maximum, versions generated so far and capsule versions for that id;
     * for example P@3, stored differently on the device, with local maximum 3 becomes P@4.
     */
    private static JSONObject aliases(NativeStore store, String site, JSONObject decoded) {
        java.util.Map<String, JSONObject> available = new java.util.TreeMap<>();
        collectPlans(decoded, available);
        java.util.Set<String> versioned = new java.util.HashSet<>();
        JSONArray evidence = decoded.optJSONArray("evidence");
        for (int i = 0; i < evidence.length(); i++) {
            JSONObject source = evidence.optJSONObject(i);
            if (source.optString("sourceType").equals("planning") && source.optString("kind").equals("plan"))
                versioned.add(source.optString("id") + "@" + source.optJSONObject("body").optInt("version"));
        }
        // Per plan id, loose baselines come before versions selected by plan sources, then by version.
        java.util.List<java.util.Map.Entry<String, JSONObject>> ordered =
                new java.util.ArrayList<>(available.entrySet());
        // Loose baselines are numbered first, so a selected version handled later sees their
        // generated numbers and is moved above them; for example a selected P@2 with a local P@2
        // equal to it but a local maximum of 5 still becomes P@6.
        ordered.sort(java.util.Comparator
                .comparing((java.util.Map.Entry<String, JSONObject> e) -> e.getValue().optString("id"))
                .thenComparingInt(e -> versioned.contains(e.getKey()) ? 1 : 0)
                .thenComparingInt(e -> e.getValue().optInt("version")));
        JSONObject result = new JSONObject();
        java.util.Map<String, Integer> generated = new java.util.HashMap<>();
        for (java.util.Map.Entry<String, JSONObject> item : ordered) {
            JSONObject plan = item.getValue();
            need(plan.optString("site").equals(site), "Baseline rencana berbeda lokasi.");
            int selected = plan.optInt("version");
            int localMax;
            // COALESCE turns the missing maximum of a plan with no stored baseline into 0.
            try (android.database.Cursor cursor = store.getReadableDatabase().rawQuery(
                    "SELECT COALESCE(MAX(version),0) FROM planning_baselines WHERE plan_id=?",
                    new String[]{plan.optString("id")})) {
                cursor.moveToFirst();
                localMax = cursor.getInt(0);
            }
            // A stored plan at the same version that differs from the capsule content forces a new
            // number, so the stored baseline is never overwritten.
            JSONObject local = NativePlanning.planVersion(store, site, plan.optString("id"), selected);
            if ((local != null && !same(local, plan)) || (versioned.contains(item.getKey())
                    && Math.max(localMax, generated.getOrDefault(plan.optString("id"), 0)) > selected)) {
                selected = Math.max(generated.getOrDefault(plan.optString("id"), 0), localMax);
                for (JSONObject candidate : available.values()) if (candidate.optString("id").equals(plan.optString("id")))
                    selected = Math.max(selected, candidate.optInt("version"));
                selected++;
                generated.put(plan.optString("id"), selected);
            }
            // Every collected key gets an entry, including those that keep their own version.
            NativeJson.put(result, item.getKey(), selected);
        }
        return result;
    }

    /**
     * Rewrites plan versions through the alias map in place, children first, so a nested
     * planSnapshot already has its new version when the parent copies it into planVersion and
     * recomputes planFingerprint and haulZoneSnapshot, where those keys exist. Plan bodies are
     * recognised by routeGeometry, weekly and version together; bare planId and planVersion pairs
     * without a snapshot are mapped directly.
     */
    private static void remap(Object value, JSONObject aliases) {
        if (value instanceof JSONObject) {
            JSONObject item = (JSONObject) value;
            // Proof objects keep their original plan versions.
            if (immutableProof(item)) return;
            // Frozen status is decided before children are rewritten, on the object's values as
            // received.
            boolean immutablePlanReference = frozenPlan(item);
            java.util.Iterator<String> keys = item.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (immutableChild(item, key)) continue;
                remap(item.opt(key), aliases);
            }
            JSONObject snapshot = item.optJSONObject("planSnapshot");
            if (snapshot != null && !immutablePlanReference) {
                NativeJson.put(item, "planVersion", snapshot.optInt("version"));
                if (item.has("planFingerprint"))
                    NativeJson.put(item, "planFingerprint", NativeJson.fingerprint(snapshot));
                if (item.has("haulZoneSnapshot"))
                    NativeJson.put(item, "haulZoneSnapshot", NativePlanning.haulZone(snapshot));
            }
            if (item.has("routeGeometry") && item.has("weekly") && item.has("version")) {
                String key = item.optString("id") + "@" + item.optInt("version");
                if (aliases.has(key)) NativeJson.put(item, "version", aliases.optInt(key));
            }
            if (item.has("planId") && item.has("planVersion") && snapshot == null
                    && !immutablePlanReference) {
                String key = item.optString("planId") + "@" + item.optInt("planVersion");
                if (aliases.has(key)) NativeJson.put(item, "planVersion", aliases.optInt(key));
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) remap(array.opt(i), aliases);
        }
    }

    /**
     * Lists the collected plans in key order for insertion as baselines; string order puts P@10
     * before P@2. prepare calls this after remap, so the rows carry the renumbered versions.
     */
    private static JSONArray baselines(JSONObject decoded) {
        java.util.Map<String, JSONObject> values = new java.util.TreeMap<>();
        collectPlans(decoded, values);
        JSONArray groups = new JSONArray();
        for (JSONObject value : values.values()) groups.put(value);
        return groups;
    }

    /**
     * Returns a deep copy without history, revision, timestamp and nativeRecovery keys at any
     * depth; non-container values are returned as they are.
     */
    private static Object business(Object value) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value, result = new JSONObject();
            java.util.Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (java.util.List.of("nativeRecovery", "history", "revisions", "materialRevisions",
                        "supportingRevisions", "constraintRevisions", "at", "createdAt").contains(key)) continue;
                NativeJson.put(result, key, business(object.opt(key)));
            }
            return result;
        }
        if (value instanceof JSONArray) {
            JSONArray source = (JSONArray) value, result = new JSONArray();
            for (int i = 0; i < source.length(); i++) result.put(business(source.opt(i)));
            return result;
        }
        return value;
    }

    /**
     * The business view of a row: its snapshot without sections and without the keys business()
     * drops, used both as expectedProjection and by verifyApplied.
     */
    static JSONObject projection(JSONObject snapshot) {
        JSONObject copy = copy(snapshot.optJSONObject("snapshot"));
        copy.remove("sections");
        return (JSONObject) business(copy);
    }

    /**
     * Picks archived revisions from the body for supply and from the source otherwise. Each entry
     * holding a snapshot or record is copied with revision 0 on both the entry and its value and
     * flagged as selected service history; entries holding neither are dropped.
     */
    private static JSONArray chosenHistory(JSONObject source) {
        JSONObject holder = source.optString("sourceType").equals("supply")
                ? source.optJSONObject("body") : source;
        JSONArray history = holder.optJSONArray("history"), result = new JSONArray();
        if (history == null) return result;
        for (int i = 0; i < history.length(); i++) {
            JSONObject row = copy(history.optJSONObject(i));
            JSONObject value = row.optJSONObject("snapshot");
            if (value == null) value = row.optJSONObject("record");
            if (value != null) {
                NativeJson.put(value, "revision", 0);
                NativeJson.put(row, "revision", 0);
                NativeJson.put(row, "selectedServerHistory", true);
                result.put(row);
            }
        }
        return result;
    }

    /**
     * Runs all checks, builds the update plan and preview, and proves the plan by applying it
     * inside a transaction that is rolled back. Any failed rule throws before a result is
     * returned.
     */
    static JSONObject prepare(NativeStore store, JSONObject inner, JSONObject outer, JSONObject local, JSONObject preview)
            throws Exception {
        // Preserved drafts are taken before anything runs so the trial apply can be shown to leave
        // them unchanged.
        JSONObject drafts = NativeReconciliation.preservedDrafts(store, local, preview);
        JSONObject decoded = snapshot(outer);
        // Photo staging happens before the database transaction below is opened.
        stagePhotos(store, decoded, outer);
        // The service snapshot must equal the business projection of the native snapshot.
        need(same(NativeOffice.adaptBusiness(synthetic(local, decoded)).optJSONObject("snapshot"),
                        outer.optJSONObject("snapshot")),
                "Salinan native tidak menghasilkan seluruh bukti/riwayat layanan yang sama. "
                        + "Tidak ada sumber yang diubah.");
        // Both sides are indexed, so every source on each side must be supported and unique, and
        // the two key sets must then be equal.
        java.util.Map<String, JSONObject> server = index(preview.optJSONObject("snapshot").optJSONArray("evidence"));
        java.util.Map<String, JSONObject> decoded_sources = index(decoded.optJSONArray("evidence"));
        need(server.keySet().equals(decoded_sources.keySet()),
                "Daftar identitas sumber native berbeda. Pekerjaan tambahan tidak dibuang; seluruh pemulihan diblokir.");
        // Aliases are computed for the packet site and applied in place, so bodies, baselines and
        // expectedProjection built below all use the renumbered plan versions, while the business
        // check above used the capsule as received.
        JSONObject aliasMap = aliases(store, inner.optString("site"), decoded);
        remap(decoded, aliasMap);
        JSONArray rows = new JSONArray(), preview_rows = new JSONArray(), nativePhotos = new JSONArray();
        JSONObject history = new JSONObject();
        java.util.Set<String> selectedIds = new java.util.HashSet<>();
        java.util.Map<String, JSONObject> photoMap = new java.util.TreeMap<>();
        // Photos are collected from the remapped snapshot and listed in id order for the preview.
        collectNativePhotos(decoded, photoMap);
        for (JSONObject photo : photoMap.values()) nativePhotos.put(photo);
        for (String key : decoded_sources.keySet()) {
            JSONObject source = decoded_sources.get(key), remoteSource = server.get(key);
            String type = source.optString("sourceType"), id = source.optString("id");
            // Type and kind must agree between capsule and preview, and both must belong to the
            // packet site.
            need(type.equals(remoteSource.optString("sourceType")) && source.optString("kind").equals(remoteSource.optString("kind"))
                    && source.optString("site").equals(inner.optString("site"))
                    && remoteSource.optString("site").equals(inner.optString("site")), "Jenis atau lokasi sumber asli berubah.");
            // The local source must exist and still have the revision the preview was built from;
            // otherwise a local edit happened in between.
            JSONObject localSource = get(store, type, inner.optString("site"), id);
            need(localSource != null && localSource.optInt("revision") == remoteSource.optInt("revision"),
                    "Sumber aktif berubah selama membuat pratinjau.");
            JSONObject body = copy(source.optJSONObject("body"));
            // Transfers go through preserveTransfer; stocktakes and reconciliations must keep id,
            // kind, site, date and, for reconciliations, their stocktake reference. Body history
            // is removed because archived revisions live in the history table.
            if (type.equals("supply")) {
                if (source.optString("kind").equals("transfer")) {
                    preserveTransfer(body, localSource.optJSONObject("body"), inner.optString("site"));
                } else {
                    JSONObject currentBody = localSource.optJSONObject("body");
                    for (String field : new String[]{"id", "kind", "site", "date"})
                        need(body.optString(field).equals(currentBody.optString(field)),
                                "Identitas atau tanggal opname persediaan berubah.");
                    if (source.optString("kind").equals("reconciliation"))
                        need(body.optString("stocktakeId").equals(currentBody.optString("stocktakeId")),
                                "Acuan opname penyesuaian berubah.");
                }
                body.remove("history");
            } else {
                // Sources other than supply must keep their date, taken from date, else
                // reportDate, else startDate on both sides.
                need(body.optString("date", body.optString("reportDate", body.optString("startDate")))
                                .equals(localSource.optJSONObject("body")
                                        .optString("date", localSource.optJSONObject("body")
                                                .optString("reportDate", localSource.optJSONObject("body")
                                                        .optString("startDate")))),
                        "Tanggal sumber pilihan berbeda; identitas lama dipertahankan.");
            }
            // Unit code, type and meter cannot change through recovery.
            if (type.equals("record") && source.optString("kind").equals("unit"))
                for (String field : new String[]{"code", "type", "meter"}) {
                    need(body.optString(field).equals(localSource.optJSONObject("body").optString(field)),
                            "Identitas/meter unit yang telah dipakai laporan tidak diganti oleh pemulihan.");
                }
            // Stock name, category, unit, location and code cannot change through recovery.
            if (type.equals("record") && source.optString("kind").equals("stock"))
                for (String field : new String[]{"name", "category", "unit", "location", "code"}) {
                    need(body.optString(field).equals(localSource.optJSONObject("body").optString(field)),
                            "Identitas persediaan yang telah dipakai DO tidak diganti oleh pemulihan.");
                }
            // A source counts as changed when its body or status differs from the local one.
            boolean changed = !same(body, localSource.optJSONObject("body"))
                    || !source.optString("status").equals(localSource.optString("status"));
            // Movements derived from a fuel activity are always rewritten.
            if (type.equals("record") && source.optString("kind").equals("movement")
                    && !body.optString("sourceActivityId").isBlank()) changed = true;
            if (changed) selectedIds.add(id);
            NativeJson.put(history, key, chosenHistory(source));
            // Each update row carries the full local source as before, the candidate body and
            // status, the change flag and the capsule source as selected; apply and
            // externalDependencies read these fields.
            rows.put(j("id", id, "sourceType", type, "before", localSource, "body", body,
                    "status", source.optString("status"), "changed", changed, "selected", source));
            // One summary row per source, then one row per differing field, constraint detail and
            // receipt item.
            preview_rows.put(j("label", label(source), "before", description(localSource),
                    "after", description(j("kind", source.optString("kind"), "body", body)),
                    "route", route(source), "changed", changed));
            previewFields(preview_rows, localSource.optJSONObject("body"), body, route(source));
            if (type.equals("field") && source.optString("kind").equals("constraint"))
                previewConstraint(preview_rows, localSource.optJSONObject("body"), body, route(source));
        }
        // Sources outside the package that reference a changed source stop the preview here,
        // before any trial write.
        externalDependencies(store, inner.optString("site"), inner.optString("date"), server.keySet(), rows);
        java.util.Iterator<String> aliasKeys = aliasMap.keys();
        while (aliasKeys.hasNext()) {
            String key = aliasKeys.next();
            // The original version is read after the last @ of the key, so P@3 mapped to 4 adds a
            // preview row naming both numbers.
            int original = Integer.parseInt(key.substring(key.lastIndexOf('@') + 1));
            int mapped = aliasMap.optInt(key);
            if (mapped != original) preview_rows.put(j("label", "Acuan rencana pilihan",
                    "before", "Versi rencana pilihan " + original,
                    "after", "Disimpan sebagai versi rencana lokal " + mapped
                            + " agar versi lokal " + original + " yang lama tetap utuh.", "changed", true));
        }
        // newerLocalChanges is set when the preview fingerprint no longer equals the local
        // fingerprint.
        JSONObject summary = j("rows", preview_rows, "photos", nativePhotos, "photoCount", nativePhotos.length(),
                "sourceCount", rows.length(), "changeCount", selectedIds.size(),
                "newerLocalChanges", !preview.optString("fingerprint").equals(local.optString("fingerprint")),
                "preserveNote", "Seluruh versi lokal dan foto tetap diarsipkan. Acuan rencana pilihan yang "
                        + "bertabrakan disimpan sebagai versi lokal baru sesuai ringkasan di atas; sumber "
                        + "terikat ikut disamakan dalam satu transaksi.");
        JSONObject result = j("recoverySchema", 1, "recoverySnapshot", decoded, "aliases", aliasMap,
                "baselines", baselines(decoded), "updates", rows, "selectedHistory", history,
                "preview", summary);
        NativeJson.put(result, "expectedProjection", projection(NativeOffice.adaptBusiness(synthetic(local, decoded))));
        android.database.sqlite.SQLiteDatabase database = store.getWritableDatabase();
        database.beginTransaction();
        try {
            // Trial apply: the transaction is never marked successful, so it is rolled back after the checks.
            apply(store, j("site", inner.optString("site"), "date", inner.optString("date")), result,
                    java.time.Instant.now().toString());
            // The review of the site and date runs against the trial state, and drafts must match
            // those taken before; the first blocking issue message, empty when none blocks, goes
            // into the error raised when canPrepare is false.
            JSONObject review = NativeField.review(store, inner.optString("site"), inner.optString("date"));
            need(same(drafts, NativeReconciliation.preservedDrafts(store, local, review)),
                    "Draf berubah selama pratinjau; seluruh perubahan dibatalkan.");
            String firstBlock = "";
            org.json.JSONArray issues = review.optJSONArray("issues");
            for (int i = 0; i < issues.length(); i++)
                if (issues.optJSONObject(i).optString("severity").equals("block")) {
                    firstBlock = issues.optJSONObject(i).optString("message");
                    break;
                }
            need(review.optBoolean("canPrepare"), "Acuan hasil pemulihan belum sah: " + firstBlock
                    + ". Semua sumber lokal tetap dipertahankan.");
            // The result is returned from inside the try, so endTransaction in finally still runs
            // and discards the trial writes.
            return result;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Preview label by kind, with the title or kind as fallback for kinds not listed.
     */
    private static String label(JSONObject source) {
        String kind = source.optString("kind");
        switch (kind) {
            case "retase": return "Retase · " + source.optJSONObject("body").optString("unitCode");
            case "plan": return "Rencana · " + source.optJSONObject("body").optString("workType");
            case "physical": return "Progres fisik";
            case "constraint": return "Kendala · " + source.optJSONObject("body").optString("category");
            case "transfer": return "DO · " + source.optJSONObject("body").optString("reference");
            default: return source.optString("title", source.optString("kind"));
        }
    }

    /**
     * Shows a dash for a missing field, a display word for the three known caseStatus codes, and
     * the raw value otherwise.
     */
    private static String constraintValue(JSONObject body, String field) {
        if (!body.has(field)) return "—";
        String value = String.valueOf(body.opt(field));
        if (field.equals("caseStatus")) switch (value) {
            case "resolved": return "Selesai";
            case "in_progress": return "Ditangani";
            case "open": return "Terbuka";
            default: break;
        }
        return value;
    }

    /**
     * Adds one row for each of the fourteen constraint fields whose value differs between the
     * local and candidate bodies.
     */
    private static void previewConstraint(JSONArray rows, JSONObject localBody, JSONObject body, String route) {
        String[] fields = {"category", "description", "caseStatus", "impact", "followUp", "pic",
                "targetDate", "updatedDate", "resolutionNote", "resolvedBy", "resolvedDate",
                "resolutionRef", "planId", "planVersion"};
        for (String field : fields) if (!same(localBody.opt(field), body.opt(field))) rows.put(j(
                "label", NativeField.label(field),
                "before", constraintValue(localBody, field), "after", constraintValue(body, field),
                "route", route, "changed", true));
    }

    /**
     * Maps each date to its target in metres, sorted by date; a plan without dailyTargets gives an
     * empty map, and one with dailyTargets needs a finite lengthM and must pass schedule
     * validation.
     */
    private static java.util.SortedMap<String, Double> dailyPreviewValues(JSONObject value) {
        java.util.SortedMap<String, Double> values = new java.util.TreeMap<>();
        if (!value.has("dailyTargets")) return values;
        double length = value.optDouble("lengthM", Double.NaN);
        need(Double.isFinite(length), "Panjang rencana pada pratinjau target harian belum sah.");
        NativePlanSchedule.validate(value, length);
        JSONArray days = NativePlanSchedule.days(value);
        for (int i = 0; i < days.length(); i++) {
            JSONObject day = days.optJSONObject(i);
            values.put(day.optString("date"), day.optDouble("targetM"));
        }
        return values;
    }

    /**
     * Shows at most seven changed dates with their target, or the out-of-period text when this
     * plan has no value for the date. With ten changed dates the text lists seven and adds a line
     * for the other 3; with none it adds the note that only the daily setting changed.
     */
    private static String dailyPreviewText(JSONObject value,
                                           java.util.SortedMap<String, Double> values,
                                           java.util.List<String> changedDates) {
        if (!value.has("dailyTargets")) return "Belum diatur per tanggal; mengikuti target mingguan.";
        java.util.ArrayList<String> lines = new java.util.ArrayList<>();
        java.time.format.DateTimeFormatter label = java.time.format.DateTimeFormatter.ofPattern(
                "d MMM yyyy", java.util.Locale.forLanguageTag("id-ID"));
        for (int i = 0; i < Math.min(7, changedDates.size()); i++) {
            String date = changedDates.get(i);
            Double target = values.get(date);
            lines.add(java.time.LocalDate.parse(date).format(label) + ": "
                    + (target == null ? "di luar periode"
                    : String.format(java.util.Locale.forLanguageTag("id-ID"), "%,.2f m", target)));
        }
        if (changedDates.size() > 7) lines.add("Dan " + (changedDates.size() - 7)
                + " tanggal berubah lainnya. Rincian lengkap dapat dilihat pada versi rencana setelah pemulihan.");
        if (changedDates.isEmpty()) lines.add("Angka per tanggal tetap sama; pengaturan harian berubah.");
        return changedDates.size() + " tanggal berbeda\n" + String.join("\n", lines);
    }

    /** Compares the per-date targets of both plans. */
    private static void previewDailyTargets(JSONArray rows, JSONObject localBody,
                                            JSONObject body, String route) {
        // Equal dailyTargets add no row at all.
        if (same(localBody.opt("dailyTargets"), body.opt("dailyTargets"))) return;
        java.util.SortedMap<String, Double> before = dailyPreviewValues(localBody),
                after = dailyPreviewValues(body);
        // Dates come from both plans, so a date present on only one side counts as changed; for
        // example before {d1: 10} and after {d1: 10, d2: 5} give the single changed date d2.
        java.util.TreeSet<String> dates = new java.util.TreeSet<>();
        dates.addAll(before.keySet());
        dates.addAll(after.keySet());
        java.util.ArrayList<String> changedDates = new java.util.ArrayList<>();
        for (String date : dates) if (!java.util.Objects.equals(before.get(date), after.get(date))) changedDates.add(date);
        rows.put(j("label", "Target harian",
                "before", dailyPreviewText(localBody, before, changedDates),
                "after", dailyPreviewText(body, after, changedDates),
                "route", route, "changed", true));
    }

    /**
     * Describes the daily targets by date count when present, otherwise the weekly targets by week
     * count, with 0 when weekly is absent.
     */
    private static String planTargetDescription(JSONObject value) {
        if (value.has("dailyTargets"))
            return "target harian untuk " + dailyPreviewValues(value).size() + " tanggal";
        JSONArray weekly = value.optJSONArray("weekly");
        return "target mingguan untuk " + (weekly == null ? 0 : weekly.length()) + " minggu";
    }

    /**
     * Adds a row for each listed field that differs, with before and after as text or a dash when
     * absent; a field not named in the label chain receives its final label.
     */
    private static void previewFields(JSONArray rows, JSONObject localBody, JSONObject body, String route) {
        previewDailyTargets(rows, localBody, body, route);
        String[] fields = {"workType", "startM", "endM", "lengthM", "startDate", "endDate", "weekly",
                "quarryName", "fromM", "toM", "rit", "material", "quantity", "unit", "measurement",
                "note", "notes", "person", "jobDesk", "reference", "driver", "vehicle", "contact",
                "liter", "jenisBbm", "aksi"};
        for (String field : fields) if (!same(localBody.opt(field), body.opt(field)))
            rows.put(j("label", field.equals("workType") ? "Jenis pekerjaan"
                            : field.equals("startM") || field.equals("fromM") ? "Dari meter"
                            : field.equals("endM") || field.equals("toM") ? "Sampai meter"
                            : field.equals("lengthM") ? "Panjang"
                            : field.equals("startDate") ? "Tanggal mulai"
                            : field.equals("endDate") ? "Tanggal akhir"
                            : field.equals("weekly") ? "Target mingguan"
                            : field.equals("note") || field.equals("notes") ? "Catatan"
                            : field.equals("quantity") ? "Jumlah terukur"
                            : field.equals("unit") ? "Satuan"
                            : field.equals("measurement") ? "Dasar pengukuran"
                            : field.equals("person") ? "Pencatat"
                            : field.equals("jobDesk") ? "Jobdesk"
                            : field.equals("reference") ? "Nomor/acuan"
                            : field.equals("rit") ? "Jumlah rit"
                            : field.equals("quarryName") ? "Quarry"
                            : field.equals("driver") ? "Pembawa barang"
                            : field.equals("vehicle") ? "Kendaraan"
                            : field.equals("contact") ? "Kontak"
                            : field.equals("liter") ? "Jumlah BBM"
                            : field.equals("jenisBbm") ? "Jenis BBM" : "Tindakan",
                    "before", localBody.has(field) ? String.valueOf(localBody.opt(field)) : "—",
                    "after", body.has(field) ? String.valueOf(body.opt(field)) : "—",
                    "route", route, "changed", true));
        // Receipt items are compared by itemId only for receipts that also exist locally; the last
        // local item with that itemId is used, and new receipts or items add no row.
        JSONArray receipts = body.optJSONArray("receipts");
        if (receipts != null) for (int receiptIndex = 0; receiptIndex < receipts.length(); receiptIndex++) {
            JSONObject receipt = receipts.optJSONObject(receiptIndex);
            JSONObject currentReceipt = byId(localBody.optJSONArray("receipts"), receipt.optString("id"));
            JSONArray items = receipt.optJSONArray("items");
            if (currentReceipt == null || items == null) continue;
            JSONArray currentItems = currentReceipt.optJSONArray("items");
            for (int itemIndex = 0; itemIndex < items.length(); itemIndex++) {
                JSONObject item = items.optJSONObject(itemIndex), currentItem = null;
                for (int left = 0; currentItems != null && left < currentItems.length(); left++)
                    if (currentItems.optJSONObject(left).optString("itemId")
                            .equals(item.optString("itemId"))) currentItem = currentItems.optJSONObject(left);
                if (currentItem == null || same(currentItem, item)) continue;
                rows.put(j("label", "Pemeriksaan penerimaan · " + receipt.optString("reference"),
                        "before", currentItem.optString("quantity") + " · " + currentItem.optString("condition")
                                + " · " + currentItem.optString("note"),
                        "after", item.optString("quantity") + " · " + item.optString("condition")
                                + " · " + item.optString("note"), "route", route, "changed", true));
            }
        }
    }

    /**
     * Short text of a source by kind; for a transfer it joins the quantities of every receipt item
     * across all receipts, followed by the target site.
     */
    private static String description(JSONObject value) {
        JSONObject body = value.optJSONObject("body");
        switch (value.optString("kind")) {
            case "plan": return "Versi " + body.optInt("version") + " · " + body.optString("lengthM") + " m · "
                    + planTargetDescription(body);
            case "retase": return body.optString("rit") + " rit · " + body.optString("quantity") + " " + body.optString("unit");
            case "physical": return body.optString("fromM") + "–" + body.optString("toM") + " m · " + body.optString("note");
            case "stock": return body.optString("name") + " · " + body.optString("unit");
            case "movement": return body.optString("quantity") + " · " + body.optString("movementKind");
            case "constraint": return constraintValue(body, "caseStatus") + " · " + body.optString("description");
            case "fuel": return body.optString("liter") + " liter";
            case "transfer":
                JSONArray r = body.optJSONArray("receipts");
                java.util.ArrayList<String> quantities = new java.util.ArrayList<>();
                if (r != null) {
                    for (int i = 0; i < r.length(); i++) {
                        JSONArray items = r.optJSONObject(i).optJSONArray("items");
                        if (items != null) {
                            for (int j = 0; j < items.length(); j++) quantities.add(items.optJSONObject(j).optString("quantity"));
                        }
                    }
                }
                return "Penerimaan: " + String.join(", ", quantities) + " · " + body.optString("targetSite");
            default: return body.optString("code", body.optString("notes", body.optString("person")));
        }
    }

    /**
     * Navigation route built from the type and id; a supply transfer T1 gives "supply:transfer:T1"
     * and a record R gives "detail:R".
     */
    private static String route(JSONObject source) {
        String type = source.optString("sourceType");
        return (type.equals("field") ? "field:detail:" : type.equals("planning") ? "planning:detail:"
                : type.equals("supply") ? "supply:" + source.optString("kind") + ":" : "detail:")
                + source.optString("id");
    }

    /** Also looks for quoted ids inside JSON text stored in strings. */
    private static boolean references(Object value, java.util.Set<String> ids) {
        // A string matches when it equals an id; a string starting with { or [ also matches when
        // it contains the id in JSON quotes, so id A1 matches text holding "A1" but not "A10".
        // Objects and arrays match when any value does.
        if (value instanceof String) {
            String text = (String) value;
            if (ids.contains(text)) return true;
            if (text.startsWith("{") || text.startsWith("[")) for (String id : ids)
                if (text.contains(JSONObject.quote(id))) return true;
        } else if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            java.util.Iterator<String> keys = object.keys();
            while (keys.hasNext()) if (references(object.opt(keys.next()), ids)) return true;
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) if (references(array.opt(i), ids)) return true;
        }
        return false;
    }

    /**
     * Body keys a movement may have and still count as plain documentation of a restored stock
     * item.
     */
    private static final java.util.Set<String> DIRECT_MOVEMENT_KEYS = java.util.Set.of("stockId",
            "movementKind", "date", "quantity", "reference", "person", "destination", "notes",
            "jobDesk", "photos", "geoFix", "locationFix", "stockName", "stockUnit", "stockLocation",
            "unitId", "sourceActivityId", "sourceSnapshot", "sourceFingerprint", "confirmed");

    /** Whether a changed stock record differs from the local one only in its notes and photos. */
    static boolean stockDocumentationOnly(JSONObject plan, String site) {
        // Holds only for a changed saved record at one fixed site. Both before and selected must
        // be saved stock of that site in shared-assets, with the same id, and the candidate body
        // must equal the selected body. With notes a string and photos an array where present,
        // removing both must leave equal bodies; for example a change of notes alone gives true.
        if (plan == null || !site.equals("GUDANG KANTOR (KARANGAN)") || !plan.optBoolean("changed")
                || !plan.optString("sourceType").equals("record") || !plan.optString("status").equals("saved")) return false;
        JSONObject before = plan.optJSONObject("before"), selected = plan.optJSONObject("selected"),
                body = plan.optJSONObject("body");
        if (before == null || selected == null || body == null || !before.optString("id").equals(plan.optString("id"))
                || !selected.optString("id").equals(plan.optString("id"))
                || !before.optString("kind").equals("stock") || !selected.optString("kind").equals("stock")
                || !before.optString("site").equals(site) || !selected.optString("site").equals(site)
                || !before.optString("status").equals("saved") || !selected.optString("status").equals("saved")
                || !selected.optString("sourceType").equals("record")
                || !before.optString("department").equals("shared-assets")
                || !selected.optString("department").equals("shared-assets")
                || !same(body, selected.optJSONObject("body"))) return false;
        JSONObject current = before.optJSONObject("body");
        if (current == null) return false;
        for (JSONObject value : java.util.List.of(current, body)) {
            if (value.has("notes") && !(value.opt("notes") instanceof String)) return false;
            if (value.has("photos") && value.optJSONArray("photos") == null) return false;
        }
        JSONObject before_core = copy(current), selected_core = copy(body);
        for (String key : java.util.List.of("notes", "photos")) {
            before_core.remove(key);
            selected_core.remove(key);
        }
        return same(before_core, selected_core);
    }

    /**
     * Whether an outside movement row only documents a stock item restored in the same package
     * and stays unchanged when prepared again.
     */
    private static boolean directStockDocumentationUse(NativeStore store, String site, String packageDate,
                                                       JSONObject before, java.util.Map<String, JSONObject> restoredStock,
                                                       java.util.Set<String> changedIds) {
        // The outside row must be a saved shared-stock-work movement of the site, for a restored
        // stock item, dated validly and not after the package date when compared as strings.
        if (before == null || !before.optString("kind").equals("movement")
                || !before.optString("site").equals(site) || !before.optString("status").equals("saved")
                || !before.optString("department").equals("shared-stock-work")) return false;
        JSONObject body = before.optJSONObject("body");
        if (body == null || !restoredStock.containsKey(body.optString("stockId"))
                || !NativeRules.validDate(body.optString("date"))
                || body.optString("date").compareTo(packageDate) > 0) return false;
        // Any body key outside the allowed set disqualifies the row.
        java.util.Iterator<String> keys = body.keys();
        while (keys.hasNext()) if (!DIRECT_MOVEMENT_KEYS.contains(keys.next())) return false;
        for (String key : java.util.List.of("stockId", "movementKind", "date", "quantity", "reference", "person")) {
            if (!(body.opt(key) instanceof String)) return false;
        }
        // Rows tied to a unit or a source activity are not direct documentation.
        for (String key : java.util.List.of("unitId", "sourceActivityId", "sourceSnapshot", "sourceFingerprint")) {
            // Those link keys may appear only as blank strings.
            if (body.has(key) && (!(body.opt(key) instanceof String) || !body.optString(key).isBlank())) return false;
        }
        // Apart from its stockId, the row must not mention any changed id.
        JSONObject withoutDocument = copy(body);
        withoutDocument.remove("stockId");
        if (references(withoutDocument, changedIds)) return false;
        try {
            // Re-preparing the movement must reproduce its body exactly; any rejection, including
            // an IllegalArgumentException from need, counts as a dependency.
            return same(NativeStock.prepare(store, site, before.optString("id"), body, before, false), body);
        } catch (RuntimeException rejected) {
            return false;
        }
    }

    /**
     * Rejects the recovery when a source outside the package references a changed source,
     * except direct documentation movements of restored stock.
     */
    static void externalDependencies(NativeStore store, String site, String packageDate,
                                     java.util.Set<String> selected, JSONArray plans) {
        java.util.Set<String> changed = new java.util.HashSet<>();
        java.util.Map<String, Integer> counts = new java.util.HashMap<>();
        for (int i = 0; plans != null && i < plans.length(); i++) {
            JSONObject plan = plans.optJSONObject(i);
            if (plan.optBoolean("changed")) {
                String id = plan.optString("id");
                changed.add(id);
                // An id changed in more than one row is counted twice and is never exempt.
                counts.put(id, counts.getOrDefault(id, 0) + 1);
            }
        }
        if (changed.isEmpty()) return;
        android.database.sqlite.SQLiteDatabase database = store.getReadableDatabase();
        NativeLargeText.snapshot(database, () -> {
        java.util.Map<String, JSONObject> exemptStock = new java.util.HashMap<>();
        for (int i = 0; i < plans.length(); i++) {
            JSONObject plan = plans.optJSONObject(i);
            String id = plan.optString("id");
            if (counts.getOrDefault(id, 0) == 1 && stockDocumentationOnly(plan, site)) {
                // The exempt stock must still equal the before state recorded in the plan.
                JSONObject before = get(store, "record", site, id);
                need(before != null && same(before, plan.optJSONObject("before")),
                        "Sumber barang berubah setelah pemeriksaan. Periksa pilihan pengelola kembali.");
                exemptStock.put(id, plan);
            }
        }
        if (!exemptStock.isEmpty()) need(NativeRules.validDate(packageDate),
                "Tanggal pemeriksaan sumber belum sah.");
        for (String type : java.util.List.of("record", "planning", "field", "supply")) {
            String table = type.equals("record") ? "records" : type.equals("planning") ? "planning_records"
                    : type.equals("field") ? "field_records" : "supply_records";
            NativeLargeText.Document document = switch (type) {
                case "record" -> NativeLargeText.Document.RECORD_BODY;
                case "planning" -> NativeLargeText.Document.PLANNING_RECORD;
                case "field" -> NativeLargeText.Document.FIELD_RECORD;
                default -> NativeLargeText.Document.SUPPLY_RECORD;
            };
            try (android.database.Cursor cursor = database.rawQuery(
                    "SELECT id FROM " + table, null)) {
                while (cursor.moveToNext()) {
                    // Sources inside the package are skipped; every other stored body must be
                    // readable.
                    if (selected.contains(type + ":" + cursor.getString(0))) continue;
                    String body = NativeLargeText.read(database, document, "id=?",
                            new String[]{cursor.getString(0)});
                    need(body != null, "Isi acuan di luar paket belum lengkap.");
                    if (!references(parse(body), changed)) continue;
                    need(type.equals("record") && directStockDocumentationUse(store, site, packageDate,
                                    get(store, type, site, cursor.getString(0)), exemptStock, changed),
                            "Sumber pilihan sudah dipakai catatan lain di luar paket/tanggal ini. "
                            + "Acuan berantai harus diperiksa bersama; tidak ada impor sebagian.");
                }
            }
        }
        return null;
        });
    }

    /**
     * Inserts each baseline unless the same plan and version already exists, in which case the
     * stored one must be identical; sha256 is the row fingerprint and insertOrThrow throws on a
     * constraint failure.
     */
    private static void insertBaselines(NativeStore store, JSONArray baselines, String now) {
        android.database.sqlite.SQLiteDatabase database = store.getWritableDatabase();
        for (int i = 0; i < baselines.length(); i++) {
            JSONObject row = baselines.optJSONObject(i);
            JSONObject current = NativePlanning.planVersion(store, row.optString("site"), row.optString("id"),
                    row.optInt("version"));
            if (current != null) {
                need(same(current, row), "Versi baseline permanen berubah. Baseline asli tidak ditimpa.");
                continue;
            }
            android.content.ContentValues values = new android.content.ContentValues();
            values.put("plan_id", row.optString("id"));
            values.put("version", row.optInt("version"));
            values.put("site", row.optString("site"));
            values.put("body", row.toString());
            values.put("sha256", NativeJson.fingerprint(row));
            values.put("created_at", now);
            database.insertOrThrow("planning_baselines", null, values);
        }
    }

    /**
     * Writes a prepared plan. The dependency scan runs again, baselines are inserted, and each
     * source must still equal its before state. Changed sources are archived and written at the
     * next revision under a guard on the old one; unchanged sources keep their revision. Each row
     * yields its revision and body hash.
     */
    static JSONArray apply(NativeStore store, JSONObject inner, JSONObject preview, String now) {
        JSONArray rows = preview.optJSONArray("updates"), applied = new JSONArray();
        java.util.Set<String> sources = new java.util.HashSet<>();
        java.util.Set<String> changed = new java.util.HashSet<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject source = rows.optJSONObject(i);
            sources.add(source.optString("sourceType") + ":" + source.optString("id"));
            if (source.optBoolean("changed")) changed.add(source.optString("id"));
        }
        externalDependencies(store, inner.optString("site"), inner.optString("date"), sources, rows);
        insertBaselines(store, preview.optJSONArray("baselines"), now);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i), before = row.optJSONObject("before");
            String type = row.optString("sourceType"), id = row.optString("id");
            JSONObject current = get(store, type, inner.optString("site"), id);
            // Any difference from the before state recorded during preview aborts.
            need(current != null && same(current, before), "Sumber berubah setelah pratinjau. Semua perubahan dibatalkan.");
            JSONObject body = copy(row.optJSONObject("body"));
            // An unchanged row keeps this revision in its result entry.
            int next = current.optInt("revision");
            String status = row.optString("status");
            if (row.optBoolean("changed")) {
                // The current state is archived before the revision is raised, so the history row
                // keeps the old revision.
                appendHistory(store, type, current, now);
                next++;
                if (type.equals("supply")) {
                    NativeJson.put(body, "revision", next);
                    NativeJson.put(copy(row), "body", body);
                }
                write(store, type, id, current.optInt("revision"), next, body, status, now);
            }
            applied.put(j("sourceType", type, "id", id, "revision", next, "bodyHash", NativeJson.fingerprint(body)));
        }
        // Refresh the fuel source snapshot of movement rows that come from a fuel activity.
        for (int i = 0; i < rows.length(); i++) {
            // Only record rows that were movements are revisited; the revision guard is the
            // current one, and it is not raised.
            JSONObject row = rows.optJSONObject(i);
            if (!row.optString("sourceType").equals("record")
                    || !row.optJSONObject("before").optString("kind").equals("movement")) continue;
            JSONObject record = store.get(row.optString("id"));
            JSONObject body = record.optJSONObject("body");
            if (body.optString("sourceActivityId").isBlank()) continue;
            JSONObject source = NativeStock.resolveFuel(store, inner.optString("site"), body);
            need(source != null, "Sumber BBM tidak tersedia.");
            NativeJson.put(body, "sourceSnapshot", source.toString());
            NativeJson.put(body, "sourceFingerprint", NativeJson.fingerprint(source));
            android.content.ContentValues values = new android.content.ContentValues();
            values.put("body", body.toString());
            // Exactly one row must match id and revision, otherwise a concurrent change is
            // reported.
            need(store.getWritableDatabase().update("records", values, "id=? AND revision=?",
                    new String[]{record.optString("id"), String.valueOf(record.optInt("revision"))}) == 1,
                    "Acuan BBM berubah.");
            // The applied entry of the same record gets the hash of the refreshed body.
            for (int j = 0; j < applied.length(); j++) if (applied.optJSONObject(j).optString("sourceType")
                    .equals("record") && applied.optJSONObject(j).optString("id").equals(record.optString("id")))
                NativeJson.put(applied.optJSONObject(j), "bodyHash", NativeJson.fingerprint(body));
        }
        return applied;
    }

    /**
     * Picks the history table and id column by type; supply stores only its body in the data
     * column, other types store the whole source. The revision written is the one before the
     * update.
     */
    private static void appendHistory(NativeStore store, String type, JSONObject current, String at) {
        android.content.ContentValues values = new android.content.ContentValues();
        String table;
        String snapshotColumn = "snapshot";
        if (type.equals("record")) {
            values.put("record_id", current.optString("id"));
            table = "history";
        } else if (type.equals("planning")) {
            values.put("record_id", current.optString("id"));
            table = "planning_history";
        } else if (type.equals("field")) {
            values.put("id", current.optString("id"));
            table = "field_history";
        } else {
            values.put("record_id", current.optString("id"));
            table = "supply_history";
            snapshotColumn = "data";
        }
        values.put("revision", current.optInt("revision"));
        values.put(snapshotColumn, type.equals("supply") ? current.optJSONObject("body").toString() : current.toString());
        values.put("reason", "Disamakan secara eksplisit dengan pilihan pengelola; "
                + "sumber sebelumnya tetap diarsipkan.");
        values.put("changed_at", at);
        store.getWritableDatabase().insertOrThrow(table, null, values);
    }

    /**
     * Updates only where id and the expected revision match, and requires exactly one row. Supply
     * writes data, site, target site and date from the body without updated_at; other types write
     * body and updated_at.
     */
    private static void write(NativeStore store, String type, String id, int expected, int next,
                              JSONObject body, String status, String now) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("revision", next);
        values.put("status", status);
        String table;
        if (type.equals("supply")) {
            values.put("data", body.toString());
            values.put("site", body.optString("site"));
            values.put("target_site", body.optString("targetSite"));
            values.put("date", body.optString("date"));
            table = "supply_records";
        } else {
            values.put("body", body.toString());
            values.put("updated_at", now);
            table = type.equals("record") ? "records" : type.equals("planning") ? "planning_records" : "field_records";
        }
        need(store.getWritableDatabase().update(table, values, "id=? AND revision=?",
                new String[]{id, String.valueOf(expected)}) == 1, "Versi sumber berubah selama penyamaan.");
    }

    /** Checks that the applied state has the projection expected when the recovery was prepared. */
    static void verifyApplied(JSONObject decoded, JSONObject outer) {
        // The expectedProjection saved by prepare must equal the projection of the packet given
        // here.
        need(same(decoded.optJSONObject("expectedProjection"), projection(outer)),
                "Hasil pemulihan sumber berbeda dari pilihan lengkap pengelola. Seluruh perubahan dibatalkan.");
    }
}
