package id.co.cynolin.admin;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks that queued packets, their base receipts and conflict-review answers are consistent with
 * the local store before any of them is used.
 */
final class NativeOffice {
  /**
   * Matches QA, fixture, dummy, simulasi and contoh only as whole words, but "uji lokal" anywhere,
   * ignoring case.
   */
  private static final Pattern QA_MARKER = Pattern.compile("(?:\\bQA\\b|\\bfixture\\b|\\bdummy\\b|\\bsimulasi\\b|\\bcontoh\\b|uji lokal)", Pattern.CASE_INSENSITIVE);
  private static final Set<String> PHOTO_FIELDS = Set.of("photos", "quarryPhotos", "resolutionPhotos", "progressPhotos", "reopenPhotos", "cancellationPhotos");

  private final NativeStore store;

  /**
   * Only Integer or Long values from 1 to 1,000,000 count, so 3.0 or "3" is rejected.
   */
  private static boolean versionNumber(Object value) {
    return (value instanceof Integer || value instanceof Long) && ((Number) value).longValue() > 0 && ((Number) value).longValue() <= 1_000_000;
  }

  private static boolean baseShape(JSONObject base) {
    // Exactly three keys are allowed, and they must be a valid id, version and contentHash; any
    // extra key fails the shape.
    if (base == null || base.length() != 3) return false;
    Object id = base.opt("id");
    Object hash = base.opt("contentHash");
    return id instanceof String text && text.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}") && versionNumber(base.opt("version"))
        && hash instanceof String digest && digest.matches("sha256:[a-f0-9]{64}");
  }

  /**
   * The photo flag is passed through arrays unchanged but is recomputed from each object key. So
   * only dataUrl and url directly inside objects of a photo array are skipped, while bare strings
   * in that array are still scanned.
   */
  private static boolean qaEvidence(Object value, boolean photoField) {
    if (value instanceof String text) return QA_MARKER.matcher(text).find();
    if (value instanceof JSONArray array) {
      for (int index = 0; index < array.length(); index++) if (qaEvidence(array.opt(index), photoField)) return true;
    } else if (value instanceof JSONObject object) {
      for (var keys = object.keys(); keys.hasNext();) {
        String key = keys.next();
        Object entry = object.opt(key);
        // Photo payload URLs are skipped so image data cannot trigger a QA marker.
        if (photoField && (key.equals("dataUrl") || key.equals("url"))) continue;
        // Only a Boolean true counts; the string "true" is scanned as text instead.
        if ((key.equals("isQA") || key.equals("qa")) && Boolean.TRUE.equals(entry)) return true;
        if (qaEvidence(entry, PHOTO_FIELDS.contains(key) || key.equals("productPhoto"))) return true;
      }
    }
    return false;
  }

  /**
   * Throws if the envelope is missing or isQA is not a Boolean. Otherwise returns true for an
   * explicit flag or for any marker found in the packet.
   */
  static boolean expectedQA(JSONObject queue) {
    JSONObject envelope = queue.optJSONObject("envelope");
    require(envelope != null && (!envelope.has("isQA") || envelope.opt("isQA") instanceof Boolean), "Penanda pengujian antrean tidak valid.");
    return Boolean.TRUE.equals(envelope.opt("isQA")) || qaEvidence(envelope.optJSONObject("packet"), false);
  }

  static boolean queueMatches(JSONObject queue) {
    try {
      JSONObject envelope = queue.optJSONObject("envelope");
      JSONObject packet = envelope.optJSONObject("packet");
      // Called only for its validation; a throw here makes the whole match false.
      expectedQA(queue);
      // A base receipt must be strictly older than the queued version. A missing version reads as
      // 0 and fails the range check below.
      if (envelope.has("baseReceipt") && (!baseShape(envelope.optJSONObject("baseReceipt")) || envelope.optJSONObject("baseReceipt").optInt("version") >= queue.optInt("version"))) return false;
      return versionNumber(queue.opt("version")) && versionNumber(packet.opt("version"))
          && queue.optString("id").equals(canonical(new JSONArray().put(queue.optString("projectId")).put(queue.optString("packetId")).put(queue.optInt("version"))))
          && envelope.optString("projectId").equals(queue.optString("projectId")) && packet.optString("id").equals(queue.optString("packetId"))
          && packet.optInt("version") == queue.optInt("version") && packet.optString("site").equals(queue.optString("site"))
          && packet.optString("date").equals(queue.optString("date")) && packet.optString("at").equals(queue.optString("packetAt"))
          && packet.optString("fingerprint").equals(queue.optString("fingerprint")) && hash(packet).equals(queue.optString("contentHash"));
    } catch (Exception error) {
      return false;
    }
  }

  /**
   * A valid predecessor has the same batch and version numbers one lower, e.g. batchIndex 3 at
   * version 7 needs batchIndex 2 at version 6 with the same batchCount.
   */
  static boolean batchPredecessorMatches(JSONObject current, JSONObject item) {
    try {
      JSONObject currentDelta = current.optJSONObject("envelope").optJSONObject("packet").optJSONObject("deltaMode");
      JSONObject itemDelta = item.optJSONObject("envelope").optJSONObject("packet").optJSONObject("deltaMode");
      if (currentDelta == null || itemDelta == null || !queueMatches(item)) return false;
      for (String field : List.of("origin", "projectId", "packetId", "site", "date")) if (!current.optString(field).equals(item.optString(field))) return false;
      return current.optString("batchPreviousQueueId").equals(item.optString("id"))
          && currentDelta.optString("batchId").equals(itemDelta.optString("batchId"))
          && currentDelta.optInt("batchCount") == itemDelta.optInt("batchCount")
          && itemDelta.optInt("batchIndex") == currentDelta.optInt("batchIndex") - 1
          && item.optInt("version") == current.optInt("version") - 1;
    } catch (Exception error) {
      return false;
    }
  }

  /**
   * Returns a baseReceipt, a waitingFor entry with a message, or an empty object when no base
   * applies.
   */
  private JSONObject localBasis(JSONObject queue) throws Exception {
    String predecessorId = queue.optString("batchPreviousQueueId");
    JSONObject currentDelta = queue.optJSONObject("envelope").optJSONObject("packet").optJSONObject("deltaMode");
    // Index 1 must have no predecessor id, and every later index must have one. Packets without
    // deltaMode skip this check.
    if (currentDelta != null) require(currentDelta.optInt("batchIndex") > 1 == !predecessorId.isBlank(), "Urutan dasar kelompok belum lengkap.");
    JSONObject predecessor = null;
    // Without an explicit predecessor, the whole site's queue is scanned for the newest older
    // version. With one, only that entry is examined.
    for (String id : predecessorId.isBlank() ? queueIds(queue.optString("site")) : new ArrayList<>(List.of(predecessorId))) {
      JSONObject item = get(id);
      // A listed id that cannot be read aborts instead of being skipped, so no older base is
      // silently chosen.
      if (item == null) throw new IllegalStateException("Antrean dasar kelompok belum tersedia; periksa hasil pemulihan.");
      if (item.optString("state").equals("superseded")) {
        // A superseded entry is tolerated only while scanning and only if reconciliation confirms
        // it; an explicit batch predecessor must never be superseded.
        require(predecessorId.isBlank() && NativeReconciliation.supersededQueue(store, item), "Dasar kelompok lama telah diganti; siapkan pengiriman baru.");
        continue;
      }
      if (!predecessorId.isBlank()) require(batchPredecessorMatches(queue, item), "Dasar kelompok bukan bagian sebelumnya yang sama; periksa antrean asal.");
      // An untouched pending parent of this batch is not a basis.
      else if (item.optInt("version") == queue.optInt("batchParentVersion") && item.optString("nativeSha256").equals(queue.optString("batchParentSha256"))
          && item.optInt("attempts") == 0 && item.optString("state").equals("pending") && !item.has("receipt")) continue;
      // Keeps the highest version strictly below the current one for the same origin, project,
      // packet and date.
      if (item.optString("origin").equals(queue.optString("origin")) && item.optString("projectId").equals(queue.optString("projectId"))
          && item.optString("packetId").equals(queue.optString("packetId")) && item.optString("date").equals(queue.optString("date"))
          && item.optInt("version") < queue.optInt("version") && (predecessor == null || item.optInt("version") > predecessor.optInt("version"))) predecessor = item;
    }
    JSONObject preview = NativeReconciliation.basis(store, queue.optString("origin"), queue.optString("projectId"), queue.optString("packetId"), queue.optString("site"), queue.optString("date"), queue.optInt("version"));
    // The reconciliation preview wins when there is no local predecessor, when the predecessor is
    // the preview's own queue, or when it is at or below the preview's versionFloor.
    if (preview != null && (predecessor == null || predecessor.optString("id").equals(preview.optString("queueId")) || predecessor.optInt("version") <= preview.optInt("versionFloor"))) {
      if (requiresServerCheck(preview.optString("queueId"))) return restoredBasis(preview.optString("queueId"), true);
      JSONObject origin = get(preview.optString("queueId"));
      JSONObject reconciliation = origin == null ? null : origin.optJSONObject("reconciliation");
      // The origin queue must record this preview as applied, with the same preview id and proof
      // hash.
      require(reconciliation != null && reconciliation.optString("state").equals("applied") && reconciliation.optString("previewId").equals(preview.optString("id"))
          && reconciliation.optString("proofHash").equals(preview.optString("proofHash")), "Dasar penyelarasan belum terikat pada hasil antrean asal. Periksa kembali pilihan pengelola; catatan dan foto tetap disimpan.");
      JSONObject receipt = preview.optJSONObject("receipt");
      JSONObject currentPacket = NativeField.exportPacket(store, queue.optString("site"), queue.optString("date"), queue.optInt("version"));
      // A packet stamped exactly at appliedAt is accepted; only strictly earlier packets are
      // refused.
      require(currentReceiptMatches(queue, receipt) && receipt.optString("packetId").equals(queue.optString("packetId")) && preview.optString("wireHash").equals(receipt.optString("contentHash"))
          && !Instant.parse(currentPacket.optString("at")).isBefore(Instant.parse(preview.optString("appliedAt"))),
          "Paket ini dibuat sebelum penyelarasan atau bukti penyelarasannya berbeda. Siapkan paket baru dari catatan yang sudah disamakan.");
      // Only id, version and contentHash are carried, so the result passes baseShape's three-key
      // rule.
      return o("baseReceipt", pick(receipt, "id", "version", "contentHash"));
    }
    // With no predecessor and no preview, a resume basis is the last option; otherwise the packet
    // has no base.
    if (predecessor == null) {
      JSONObject resumeBase = NativeOwnCloudResume.basis(store, queue);
      return resumeBase == null ? o() : o("baseReceipt", resumeBase);
    }
    require(queueMatches(predecessor), "Isi antrean sebelumnya berubah. Catatan dan foto tetap disimpan; periksa sumbernya.");
    if (requiresServerCheck(predecessor.optString("id"))) return restoredBasis(predecessor.optString("id"), false);
    // An unconfirmed predecessor makes the packet wait instead of falling back to an older or
    // newer receipt.
    if (!receiptMatches(predecessor, predecessor.optJSONObject("receipt"))) {
      return o("waitingFor", predecessor.optString("id"), "message", "Periksa status atau selesaikan antrean versi " + predecessor.optInt("version")
          + " dahulu. Paket ini dan fotonya tetap tersimpan; basis koreksi tidak diubah otomatis.");
    }
    // Re-exports the predecessor version from local data, reshaped like the frozen packet, so the
    // hash comparison detects local history that changed after sending.
    String currentHash = hash(adaptForFrozenVerification(NativeField.exportPacket(store, queue.optString("site"), queue.optString("date"), predecessor.optInt("version")), predecessor.optJSONObject("envelope").optJSONObject("packet")));
    require(currentHash.equals(predecessor.optString("contentHash")), "Riwayat sumber lokal berbeda dari versi server yang menjadi dasar. Periksa konflik; paket dan foto tetap tersedia.");
    return o("baseReceipt", o("id", predecessor.optJSONObject("receipt").optString("id"), "version", predecessor.optJSONObject("receipt").optInt("version"), "contentHash", predecessor.optJSONObject("receipt").optString("contentHash")));
  }

  /**
   * Removes only fields the frozen packet lacked and never adds any, so a re-export hashes like
   * the older frozen form.
   */
  private static JSONObject adaptForFrozenVerification(JSONObject current, JSONObject frozen) throws Exception {
    JSONObject packet = adaptBusiness(current);
    JSONObject currentSnapshot = packet.optJSONObject("snapshot");
    JSONObject frozenSnapshot = frozen.optJSONObject("snapshot");
    JSONObject currentLogistics = currentSnapshot.optJSONObject("evidence").optJSONObject("logistics");
    JSONObject frozenLogistics = frozenSnapshot.optJSONObject("evidence").optJSONObject("logistics");
    JSONArray currentTasks = currentSnapshot.optJSONObject("evidence").optJSONArray("tasks");
    JSONArray frozenTasks = frozenSnapshot.optJSONObject("evidence").optJSONArray("tasks");
    // If either side has no task list, tasks are left as exported.
    for (int index = 0; currentTasks != null && frozenTasks != null && index < currentTasks.length(); index++) {
      JSONObject task = currentTasks.optJSONObject(index);
      for (int frozenIndex = 0; frozenIndex < frozenTasks.length(); frozenIndex++) {
        JSONObject frozenTask = frozenTasks.optJSONObject(frozenIndex);
        if (frozenTask.optString("id").equals(task.optString("id"))) for (String field : List.of("photos", "history", "revisions")) if (!frozenTask.has(field)) task.remove(field);
      }
    }
    if (currentLogistics != null && frozenLogistics != null) {
      for (String field : List.of("stocks", "profiles")) {
        JSONArray currentRows = currentLogistics.optJSONArray(field);
        JSONArray frozenRows = frozenLogistics.optJSONArray(field);
        for (int index = 0; currentRows != null && frozenRows != null && index < currentRows.length(); index++) {
          JSONObject row = currentRows.optJSONObject(index);
          for (int frozenIndex = 0; frozenIndex < frozenRows.length(); frozenIndex++) {
            JSONObject frozenRow = frozenRows.optJSONObject(frozenIndex);
            if (frozenRow.optString("id").equals(row.optString("id")) && !frozenRow.has("revisions")) row.remove("revisions");
          }
        }
      }
    }
    if (currentLogistics != null && frozenLogistics != null) {
      for (String field : List.of("transfers", "stocktakes", "reconciliations")) {
        JSONArray rows = currentLogistics.optJSONArray(field);
        // Only empty arrays are dropped; a non-empty array missing from the frozen packet stays
        // and changes the hash.
        if (!frozenLogistics.has(field) && rows != null && rows.length() == 0) currentLogistics.remove(field);
      }
    }
    if (current.has("nativeRecoverySchema")) {
      // Only recovery schema 1 is accepted, and a different schema aborts verification.
      require(current.optInt("nativeRecoverySchema") == 1, "Versi data pemulihan paket belum didukung.");
      NativeJson.put(packet, "nativeRecovery", NativeRecovery.exportCapsule(current, packet));
    }
    NativePacketBatch.attach(current, packet);
    return packet;
  }

  private static JSONObject restoredBasis(String queueId, boolean preview) {
    return o("waitingFor", queueId, "message", preview
        ? "Dasar penyelarasan berasal dari cadangan. Buka antrean asal lalu periksa kembali pilihan pengelola ke server sebelum memakai dasar koreksi."
        : "Tanda terima sebelumnya berasal dari cadangan. Buka antrean asal lalu pilih Periksa status versi ini sebelum memakai dasar koreksi. Catatan dan foto tetap disimpan.");
  }

  /**
   * Queues without a base are accepted as they are. Otherwise the base is recomputed, and a
   * waitingFor result also fails the comparison.
   */
  private void verifyAttachedBase(JSONObject queue) throws Exception {
    JSONObject envelope = queue.optJSONObject("envelope");
    if (!envelope.has("baseReceipt")) return;
    JSONObject expected = localBasis(queue);
    JSONObject actual = envelope.optJSONObject("baseReceipt");
    require(baseShape(actual) && expected.has("baseReceipt") && canonical(actual).equals(canonical(expected.optJSONObject("baseReceipt"))),
        "Acuan koreksi antrean berbeda dari tanda terima sumber lokal yang terverifikasi. Paket dan foto tetap disimpan; jangan mengganti basis dengan versi server terbaru.");
  }

  /**
   * Shape only: ids and hash format, version range, a parseable acceptedAt and a Boolean isQA.
   * isSimulation may be absent, but if present it must be false.
   */
  private static boolean receiptShape(JSONObject receipt) {
    try {
      Object id = receipt.opt("id");
      Object packetId = receipt.opt("packetId");
      Object hash = receipt.opt("contentHash");
      if (!(id instanceof String text) || !text.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")
          || !(packetId instanceof String packet) || !packet.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")
          || !(receipt.opt("projectId") instanceof String) || !(receipt.opt("site") instanceof String) || !(receipt.opt("date") instanceof String)
          || !versionNumber(receipt.opt("version")) || !(hash instanceof String digest) || !digest.matches("sha256:[a-f0-9]{64}")) return false;
      Object acceptedAt = receipt.opt("acceptedAt");
      if (!(acceptedAt instanceof String stamp) || Instant.parse(stamp) == null || !(receipt.opt("isQA") instanceof Boolean)) return false;
      if (receipt.has("isSimulation")) {
        if (!(receipt.opt("isSimulation") instanceof Boolean)) return false;
        if (receipt.optBoolean("isSimulation")) return false;
      }
      return true;
    } catch (Exception error) {
      return false;
    }
  }

  /**
   * The receipt's QA flag must equal the one derived from the queued packet. An invalid queue flag
   * yields false instead of throwing.
   */
  private static boolean currentReceiptMatches(JSONObject queue, JSONObject receipt) {
    try {
      return receiptShape(receipt) && receipt.optString("projectId").equals(queue.optString("projectId"))
          && receipt.optString("site").equals(queue.optString("site")) && receipt.optString("date").equals(queue.optString("date"))
          && receipt.optBoolean("isQA") == expectedQA(queue);
    } catch (Exception error) {
      return false;
    }
  }

  /**
   * Receipts are compared on these nine fields only; other keys never affect sameCurrentReceipt.
   */
  private static JSONObject currentReceipt(JSONObject receipt) {
    return pick(receipt, "id", "projectId", "packetId", "site", "date", "version", "contentHash", "acceptedAt", "isQA");
  }

  private static boolean sameCurrentReceipt(JSONObject left, JSONObject right) {
    return left != null && right != null && canonical(currentReceipt(left)).equals(canonical(currentReceipt(right)));
  }

  private static boolean boundedReviewText(Object value, int maximum) {
    return value instanceof String text && !text.isBlank() && text.length() <= maximum && !text.matches(".*[\\p{Cntrl}].*");
  }

  /**
   * Up to 2000 characters; newline and tab are allowed, and any other control character is
   * rejected.
   */
  private static boolean boundedReviewReason(Object value) {
    return value instanceof String text && !text.isBlank() && text.length() <= 2000
        && !Pattern.compile("[\\p{Cntrl}&&[^\\n\\t]]").matcher(text).find();
  }

  /**
   * A parse failure counts as invalid instead of propagating.
   */
  private static boolean reviewStamp(Object value) {
    try {
      return value instanceof String text && text.length() <= 64 && Instant.parse(text) != null;
    } catch (Exception error) {
      return false;
    }
  }

  /**
   * Also requires the same packetId and an acceptedAt of at most 64 characters.
   */
  private static JSONObject conflictReviewReceipt(JSONObject queue, JSONObject receipt) {
    require(currentReceiptMatches(queue, receipt) && receipt.optString("packetId").equals(queue.optString("packetId")) && reviewStamp(receipt.opt("acceptedAt")),
        "Acuan laporan pada pemeriksaan pengelola berbeda dari lokasi, tanggal atau identitas laporan ini.");
    return currentReceipt(receipt);
  }

  /**
   * Validates a review response against this queue and builds the normalized record. When expected
   * is a stored earlier review, its identity must persist and a resolved decision must not change.
   */
  private static JSONObject conflictReviewCase(JSONObject queue, JSONObject response, JSONObject expected) {
    require(response != null && response.opt("schema") instanceof Integer && response.optInt("schema") == 1,
        "Jawaban pemeriksaan pengelola belum dikenali.");
    JSONObject conflict = response.optJSONObject("conflict");
    // The conflict must name this exact candidate version and content hash, so a review of another
    // version is rejected.
    require(conflict != null && conflict.opt("id") instanceof String id && id.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")
        && conflict.optString("projectId").equals(queue.optString("projectId")) && conflict.optString("site").equals(queue.optString("site"))
        && conflict.optString("date").equals(queue.optString("date")) && conflict.optString("packetId").equals(queue.optString("packetId"))
        && versionNumber(conflict.opt("candidateVersion")) && conflict.optInt("candidateVersion") == queue.optInt("version")
        && conflict.opt("candidateHash") instanceof String candidateHash && candidateHash.equals(queue.optString("contentHash"))
        && conflict.opt("isQA") instanceof Boolean && conflict.optBoolean("isQA") == expectedQA(queue),
        "Hasil pemeriksaan pengelola belum cocok dengan versi dan foto laporan lokal ini.");
    require(boundedReviewText(conflict.opt("submittedBy"), 160) && boundedReviewText(conflict.opt("submittedName"), 240)
        && reviewStamp(conflict.opt("submittedAt")) && List.of("pending", "resolved").contains(conflict.optString("status")),
        "Identitas pengiriman pemeriksaan belum sah.");
    JSONObject queuedBase = queue.optJSONObject("envelope").optJSONObject("baseReceipt");
    JSONObject reviewedBase = conflictReviewReceipt(queue, conflict.optJSONObject("baseReceipt"));
    JSONObject reviewedCurrent = conflictReviewReceipt(queue, conflict.optJSONObject("currentReceipt"));
    // The reviewed base must be the same receipt the queue was built on.
    require(baseShape(queuedBase) && reviewedBase.optString("id").equals(queuedBase.optString("id")) && reviewedBase.optInt("version") == queuedBase.optInt("version")
        && reviewedBase.optString("contentHash").equals(queuedBase.optString("contentHash")),
        "Dasar pemeriksaan berbeda dari dasar koreksi semula. Catatan dan foto tetap disimpan.");
    // BDRL is reviewed under its canonical code BDLR.
    require(conflict.opt("canonicalSite") instanceof String canonicalSite
        && canonicalSite.equals(queue.optString("site").equals("BDRL") ? "BDLR" : queue.optString("site")), "Kode lokasi pemeriksaan tidak cocok dengan lokasi laporan.");
    JSONObject normalized = pick(conflict, "id", "projectId", "site", "canonicalSite", "date", "packetId", "candidateVersion", "candidateHash", "status", "submittedBy", "submittedName", "submittedAt", "isQA");
    NativeJson.put(normalized, "baseReceipt", reviewedBase);
    NativeJson.put(normalized, "currentReceipt", reviewedCurrent);
    // Stays JSON null until the status is resolved.
    NativeJson.put(normalized, "resolution", JSONObject.NULL);
    if (conflict.optString("status").equals("resolved")) {
      JSONObject resolution = conflict.optJSONObject("resolution");
      require(resolution != null && List.of("keep_server", "use_candidate").contains(resolution.optString("decision"))
          && boundedReviewReason(resolution.opt("reason")) && boundedReviewText(resolution.opt("reviewedBy"), 160)
          && boundedReviewText(resolution.opt("reviewedName"), 240) && reviewStamp(resolution.opt("reviewedAt")),
          "Keputusan pemeriksaan pengelola belum lengkap atau belum sah.");
      JSONObject normalizedResolution = pick(resolution, "decision", "reason", "reviewedBy", "reviewedName", "reviewedAt");
      NativeJson.put(normalizedResolution, "resultReceipt", conflictReviewReceipt(queue, resolution.optJSONObject("resultReceipt")));
      NativeJson.put(normalized, "resolution", normalizedResolution);
    } else require(conflict.has("resolution") && conflict.isNull("resolution"), "Pemeriksaan yang masih menunggu belum boleh mempunyai keputusan.");
    // A null expected means this is the first review seen, so there is nothing to compare.
    if (expected != null) {
      require(expected.optString("id").equals(normalized.optString("id")) && expected.optString("submittedBy").equals(normalized.optString("submittedBy"))
          && expected.optString("submittedAt").equals(normalized.optString("submittedAt")), "Identitas pemeriksaan berubah. Bukti pemeriksaan semula tetap disimpan.");
      // Once a resolution has been accepted, a later pending answer or a different decision is
      // rejected.
      if (expected.optString("status").equals("resolved")) {
        require(normalized.optString("status").equals("resolved") && canonical(expected.optJSONObject("resolution")).equals(canonical(normalized.optJSONObject("resolution"))),
            "Keputusan yang sudah diterima berbeda dari jawaban terbaru. Bukti sebelumnya tetap disimpan.");
      }
    }
    return normalized;
  }

}
