/*
 * Splits a sealed recovery packet into a numbered group of child packets. Each child holds some
 * changed sources plus every source they reach through reference fields, and must stay under a
 * safe request size. build checks the parent, picks the evidence whose state differs from the
 * active records, sorts it, and grows groups greedily. A group is halved when its encoded envelope
 * is too large. Each child gets a consecutive version and, at the end, a shared group hash. attach
 * turns a child's batch metadata into a deltaMode descriptor, and verifyGroup re-checks a finished
 * group end to end.
 */
package id.co.cynolin.admin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Splits a verified packet into versioned batches, each carrying the sources its changes refer to. */
final class NativePacketBatch {
    /**
     * Key of the batch metadata object. A packet carrying it is a child, so build refuses it as a
     * parent and attach acts only when it is present.
     */
    static final String META = "nativeBatch";
    /**
     * Upper bound on children per group. build also reserves this many versions below 1_000_000
     * and uses it as the provisional batchCount while sizing.
     */
    static final int MAX_BATCHES = 1000;
    /**
     * Cap on sources in one closure or one group, and on the evidence attach accepts.
     */
    static final int MAX_SOURCES = 200;
    /**
     * Hard limit of 14 MiB (14,680,064 bytes) on the measured envelope of an encoded child.
     */
    static final int SAFE_ENVELOPE_BYTES = 14 * 1024 * 1024;
    /**
     * Soft 11 MiB limit on the summed raw estimate, used only to stop growing a group; the encoded
     * size is then checked exactly against SAFE_ENVELOPE_BYTES.
     */
    private static final long ESTIMATE_BYTES = 11L * 1024 * 1024;

    /**
     * Produces the signed form of a child. build and verifyGroup read its deltaMode and measure
     * its envelope; a thrown exception makes build shrink the group unless only one change is
     * left.
     */
    interface Encoder { org.json.JSONObject encode(org.json.JSONObject packet) throws Exception; }

    private NativePacketBatch() {}

    /**
     * Every validation failure in this class surfaces as an IllegalArgumentException carrying the
     * given message.
     */
    private static void need(boolean value, String message) {
        if (!value) throw new IllegalArgumentException(message);
    }

    /**
     * Arguments alternate key, value; an odd count makes values[index + 1] read past the end.
     */
    private static org.json.JSONObject objectOf(Object... values) {
        org.json.JSONObject result = new org.json.JSONObject();
        for (int index = 0; index < values.length; index += 2)
            NativeJson.put(result, String.valueOf(values[index]), values[index + 1]);
        return result;
    }

    /**
     * Identity used by most maps here, "sourceType:id"; missing fields leave empty parts, so a
     * record with neither gives ":".
     */
    static String key(org.json.JSONObject record) {
        return record.optString("sourceType") + ":" + record.optString("id");
    }

    /**
     * Lets a receiver compare a source's content by revision and body hash without carrying the
     * body.
     */
    private static org.json.JSONObject descriptor(org.json.JSONObject record) {
        return objectOf("sourceType", record.optString("sourceType"), "id", record.optString("id"),
                "revision", record.optInt("revision"), "bodyHash", NativeOffice.hash(record.optJSONObject("body")));
    }

    /**
     * Two records count as the same state only when revision, status and body all hash alike;
     * build uses this to find changed sources.
     */
    private static String state(org.json.JSONObject record) {
        return NativeOffice.hash(objectOf("revision", record.optInt("revision"),
                "status", record.optString("status"), "body", record.optJSONObject("body")));
    }

    /**
     * Order matters: snapshotHash is set first so the outer fingerprint covers it, and the old
     * sha256 is removed so the fingerprint is not taken over itself. The packet is changed in
     * place and returned.
     */
    static org.json.JSONObject seal(org.json.JSONObject packet) {
        NativeJson.put(packet, "snapshotHash", NativeJson.fingerprint(packet.optJSONObject("snapshot")));
        packet.remove("sha256");
        NativeJson.put(packet, "sha256", NativeJson.fingerprint(packet));
        return packet;
    }

    /**
     * Inverse of seal: the check runs on a copy so the stored sha256 stays on the packet. Any edit
     * made after sealing, including to the snapshot, fails here.
     */
    private static void intact(org.json.JSONObject packet) {
        org.json.JSONObject body = NativeJson.copy(packet);
        String claimed = body.optString("sha256"); body.remove("sha256");
        need(claimed.equals(NativeJson.fingerprint(body))
                        && packet.optString("snapshotHash").equals(NativeJson.fingerprint(packet.optJSONObject(
                        "snapshot"))),
                "Paket sumber berubah; siapkan ulang tanpa menghapus catatan.");
    }

    /**
     * Rough byte size. Each object counts its full serialized text and then adds its nested
     * containers again, so deep content is counted once per enclosing level. Primitives add
     * nothing beyond their parent's text.
     */
    private static long estimate(Object value) {
        if (value instanceof org.json.JSONObject source) {
            long size = source.toString().getBytes(StandardCharsets.UTF_8).length;
            // File entries are sized by their base64-encoded content.
            if (source.has("file") && source.has("sha256"))
                return size + (source.optLong("storedBytes", source.optLong("bytes")) + 2) / 3 * 4 + 1024;
            java.util.Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
                Object child = source.opt(keys.next());
                if (child instanceof org.json.JSONObject || child instanceof org.json.JSONArray)
                    size += estimate(child);
            }
            return size;
        }
        if (value instanceof org.json.JSONArray source) {
            long size = 0; for (int index = 0; index < source.length(); index++) size += estimate(source.opt(index));
            return size;
        }
        return 0;
    }

    /**
     * Collects referenced ids into sink, grouped by source kind, at any depth. The field name
     * chooses the kind, blank string ids are skipped, and a field with no listed kind adds nothing
     * but is still descended into.
     */
    private static void references(Object value, java.util.Map<String, Set<String>> sink) {
        if (value instanceof org.json.JSONObject source) {
            java.util.Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
                String field = keys.next(); Object child = source.opt(field);
                Set<String> kinds = switch (field) {
                    case "unitId" -> Set.of("unit");
                    case "stockId", "sourceStockId" -> Set.of("stock");
                    case "sourceReportId" -> Set.of("physical");
                    case "jobId", "supportingJobId" -> Set.of("job");
                    case "planId" -> Set.of("plan");
                    // An activity id may belong to either kind, so both are recorded; closure
                    // keeps only the lookups that exist in the catalog.
                    case "sourceActivityId" -> Set.of("retase", "fuel");
                    case "materialStockId" -> Set.of("materialStock");
                    case "transferId" -> Set.of("transfer");
                    case "stocktakeId" -> Set.of("stocktake");
                    case "reconciliationId" -> Set.of("reconciliation");
                    default -> Set.<String>of();
                };
                if (child instanceof String id && !id.isBlank())
                    for (String kind : kinds)
                        sink.computeIfAbsent(kind, ignored -> new HashSet<>()).add(id);
                // Array of unit ids; each element is read with optString and added under "unit".
                if (field.equals("unitIds") && child instanceof org.json.JSONArray units) {
                    for (int index = 0; index < units.length(); index++)
                        sink.computeIfAbsent("unit", ignored -> new HashSet<>())
                                .add(units.optString(index));
                }
                // Ids found under these two fields do not pull their sources into a closure.
                if (!field.equals("sharedReferenceProofs") && !field.equals("history")
                        && (child instanceof org.json.JSONObject
                        || child instanceof org.json.JSONArray)) references(child, sink);
            }
        } else if (value instanceof org.json.JSONArray source) {
            for (int index = 0; index < source.length(); index++) references(source.opt(index), sink);
        }
    }

    /**
     * Finds sources named inside bookProof entries at any depth. Entry kinds map to source kinds:
     * supply receipts and issues to transfer, movement to movement, supply adjustments to
     * reconciliation. Other entry kinds leave a blank id and are skipped.
     */
    private static void bookReferences(Object value, java.util.Map<String, Set<String>> sink) {
        if (value instanceof org.json.JSONObject source) {
            java.util.Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
                String field = keys.next(); Object child = source.opt(field);
                // Shared proof subtrees are neither read nor descended into.
                if (field.equals("sharedReferenceProofs") || field.equals("sharedOperationalProofs")) continue;
                if (field.equals("bookProof") && child instanceof org.json.JSONObject proof) {
                    // Skips both the entries and the descent into this proof.
                    if (proof.optInt("schema") == 2) continue;
                    org.json.JSONArray entries = proof.optJSONArray("entries");
                    for (int index = 0; entries != null && index < entries.length(); index++) {
                        org.json.JSONObject entry = entries.optJSONObject(index);
                        if (entry == null) continue;
                        String kind; String id;
                        switch (entry.optString("kind")) {
                            case "supply-receipt", "supply-issue" -> { kind = "transfer"; id = entry.optString("transferId"); }
                            case "movement" -> { kind = "movement"; id = entry.optString("id"); }
                            case "supply-adjustment" -> {
                                kind = "reconciliation"; id = entry.optString("reconciliationId");
                            }
                            default -> { kind = ""; id = ""; }
                        }
                        if (!id.isBlank()) sink.computeIfAbsent(kind, ignored -> new HashSet<>()).add(id);
                    }
                }
                // A bookProof that was read is still descended into, so proofs nested inside it
                // are found too.
                if (child instanceof org.json.JSONObject || child instanceof org.json.JSONArray)
                    bookReferences(child, sink);
            }
        } else if (value instanceof org.json.JSONArray source) {
            for (int index = 0; index < source.length(); index++)
                bookReferences(source.opt(index), sink);
        }
    }

    /**
     * Breadth-first walk from seed through the reference fields of each body. references is keyed
     * "kind:id" as build's catalog is, while the result is keyed by key() in discovery order with
     * seed first. Ids with no catalog entry are dropped without error.
     */
    private static java.util.LinkedHashMap<String, org.json.JSONObject> closure(
            org.json.JSONObject seed, java.util.Map<String, org.json.JSONObject> references) {
        java.util.LinkedHashMap<String, org.json.JSONObject> result = new java.util.LinkedHashMap<>();
        ArrayDeque<org.json.JSONObject> pending = new ArrayDeque<>(); pending.add(seed);
        while (!pending.isEmpty()) {
            org.json.JSONObject current = pending.removeFirst();
            // A record can be queued twice before it is first processed; the later copy is skipped
            // here, which also ends cycles.
            if (result.putIfAbsent(key(current), current) != null) continue;
            // Checked after insertion, so exactly MAX_SOURCES sources pass and the next one fails.
            need(result.size() <= MAX_SOURCES, "Satu catatan memerlukan lebih dari " + MAX_SOURCES + " sumber. Catatan tetap lokal untuk ditinjau.");
            java.util.Map<String, Set<String>> ids = new java.util.HashMap<>();
            references(current.optJSONObject("body"), ids); bookReferences(current.optJSONObject("body"), ids);
            for (java.util.Map.Entry<String, Set<String>> related : ids.entrySet())
                for (String id : related.getValue()) {
                    org.json.JSONObject next = references.get(related.getKey() + ":" + id);
                    if (next != null && !result.containsKey(key(next))) pending.addLast(next);
                }
        }
        return result;
    }

    /**
     * Sort rank, lower first: master data 0, opening movements 10, assignments 15, receipt
     * movements 20, activity 25, unknown kinds 30, transfers 35, other movements 40, stocktakes
     * 50, reconciliations 60. Movements read body, which build has already required to exist.
     */
    private static int sourceOrder(org.json.JSONObject record) {
        String type = record.optString("kind");
        if (Set.of("unit", "stock", "materialStock", "plan", "job", "profile").contains(type)) return 0;
        if (type.equals("movement")) {
            String kind = record.optJSONObject("body").optString("movementKind");
            return switch (kind) { case "opening" -> 10; case "receipt" -> 20; default -> 40; };
        }
        return switch (type) {
            case "assignment" -> 15; case "retase", "fuel", "operation", "physical" -> 25;
            case "transfer" -> 35; case "stocktake" -> 50; case "reconciliation" -> 60; default -> 30;
        };
    }

    /**
     * True when every shared reference proof across records agrees. The same kind:id must always
     * carry the same bodyHash, and plan and job also key on version. For example, "plan:P@3" with
     * two hashes fails, while "plan:P@3" and "plan:P@4" are separate keys. A non-object proof
     * entry fails at once.
     */
    private static boolean compatible(Collection<org.json.JSONObject> records) {
        java.util.Map<String, String> expected = new java.util.HashMap<>();
        for (org.json.JSONObject record : records) {
            org.json.JSONArray proofs = record.optJSONObject("body").optJSONArray("sharedReferenceProofs");
            for (int index = 0; proofs != null && index < proofs.length(); index++) {
                org.json.JSONObject proof = proofs.optJSONObject(index);
                if (proof == null) return false;
                String key = proof.optString("kind") + ":" + proof.optString("id") + (List.of("plan", "job").
                        contains(proof.optString("kind")) ? "@" + proof.optInt("version") : "");
                String previous = expected.putIfAbsent(key, proof.optString("bodyHash"));
                if (previous != null && !previous.equals(proof.optString("bodyHash"))) return false;
            }
        }
        return true;
    }

    private static org.json.JSONArray array(Collection<org.json.JSONObject> records) {
        org.json.JSONArray output = new org.json.JSONArray();
        for (org.json.JSONObject record : records) output.put(NativeJson.copy(record));
        return output;
    }

    /**
     * Returns plain ids, not keys, of the included evidence plus the receipt ids inside included
     * transfers. child uses them to filter published facts by id alone.
     */
    private static Set<String> includedIds(org.json.JSONArray evidence, Set<String> include) {
        Set<String> result = new HashSet<>();
        for (int index = 0; index < evidence.length(); index++) {
            org.json.JSONObject source = evidence.optJSONObject(index);
            if (!include.contains(key(source))) continue;
            result.add(source.optString("id"));
            // A transfer also contributes the ids of its receipts.
            if (source.optString("kind").equals("transfer")) {
                org.json.JSONArray unitReceipts = source.optJSONObject("body").optJSONArray("receipts");
                for (int unit = 0; unitReceipts != null && unit < unitReceipts.length(); unit++)
                    result.add(unitReceipts.optJSONObject(unit).optString("id"));
            }
        }
        return result;
    }

    /**
     * Builds one child from the parent. Its snapshot evidence becomes the group's sources and
     * published keeps only facts whose id is requested. changedKeys lists the included keys in
     * evidence order; every other evidence entry is a dependency. firstVersion works back to batch
     * 1, e.g. version 13 at index 3 gives 11.
     */
    private static org.json.JSONObject child(org.json.JSONObject parent, org.json.JSONArray evidence,
            Set<String> include, String batchId, int batchIndex, int batchCount, int version,
            String groupHash, String projectId) {
        org.json.JSONObject output = NativeJson.copy(parent);
        org.json.JSONObject snapshot = NativeJson.copy(parent.optJSONObject("snapshot"));
        org.json.JSONArray facts = new org.json.JSONArray();
        org.json.JSONArray source = snapshot.optJSONArray("published");
        Set<String> requestedIds = includedIds(evidence, include);
        for (int index = 0; source != null && index < source.length(); index++)
            if (requestedIds.contains(source.optJSONObject(index).optString("id")))
                facts.put(NativeJson.copy(source.optJSONObject(index)));
        NativeJson.put(snapshot, "evidence", evidence); NativeJson.put(snapshot, "published", facts);
        NativeJson.put(snapshot, "summary", objectOf("scope", "selected_sources",
                "sourceCount", evidence.length(), "recordedCount", facts.length()));
        NativeJson.put(output, "snapshot", snapshot); NativeJson.put(output, "version", version);
        org.json.JSONArray changedSources = new org.json.JSONArray();
        for (int index = 0; index < evidence.length(); index++)
            if (include.contains(key(evidence.optJSONObject(index)))) changedSources.put(key(evidence.optJSONObject(index)));
        // groupHash is left empty here; build writes it once all children exist and then seals
        // again.
        NativeJson.put(output, META, objectOf("schema", 1, "batchId", batchId, "batchIndex", batchIndex,
                "batchCount", batchCount, "parentVersion", parent.optInt("version"),
                "parentSha256", parent.optString("sha256"), "firstVersion", version - batchIndex + 1,
                "projectId", projectId, "groupHash", groupHash, "changedKeys", changedSources));
        return seal(output);
    }

    /**
     * Size of the request body the packet would travel in, plus 4096 bytes of margin. The receipt
     * fields use wide values, such as version 1_000_000, the ceiling build checks against.
     */
    static int envelopeBytes(org.json.JSONObject packet, String projectId) {
        org.json.JSONObject zeroReceipt = objectOf("id", "ffffffff-ffff-4fff-8fff-ffffffffffff",
                "version", 1_000_000, "contentHash", "sha256:" + "f".repeat(64));
        org.json.JSONObject envelope = objectOf("projectId", projectId, "packet", packet,
                "baseReceipt", zeroReceipt, "isQA", true);
        return envelope.toString().getBytes(StandardCharsets.UTF_8).length + 4096;
    }

    /**
     * Returns the children in version order, or an empty array when no source differs from its
     * active record. Children are returned unencoded; the encoder is used only for sizing and for
     * the manifest.
     */
    static org.json.JSONArray build(org.json.JSONObject verifiedParent, org.json.JSONArray activeOwnerRecords,
            String projectId, int currentServerVersion, Encoder encoder) throws Exception {
        // A parent edited after sealing fails before any work is done.
        intact(verifiedParent);
        need(!verifiedParent.has(META) && verifiedParent.optInt("nativeRecoverySchema") == 1,
                "Pilih paket pemeriksaan lengkap sebelum membagi pengiriman.");
        org.json.JSONArray evidence = verifiedParent.optJSONObject("snapshot").optJSONArray("evidence");
        need(evidence != null && evidence.length() <= 2000,
                "Daftar sumber paket belum lengkap atau melebihi batas 2000.");
        // Latest revision per key wins; on a tie the later record replaces the earlier (>=).
        java.util.Map<String, org.json.JSONObject> active = new java.util.HashMap<>();
        for (int index = 0; index < activeOwnerRecords.length(); index++) {
            org.json.JSONObject source = activeOwnerRecords.optJSONObject(index);
            org.json.JSONObject previous = active.get(key(source));
            if (previous == null || source.optInt("revision") >= previous.optInt("revision"))
                active.put(key(source), source);
        }
        java.util.LinkedHashMap<String, org.json.JSONObject> pending = new java.util.LinkedHashMap<>();
        java.util.Map<String, org.json.JSONObject> catalog = new java.util.HashMap<>();
        // Site-scoped evidence, compared against the active records below.
        java.util.Map<String, org.json.JSONObject> historical = new java.util.HashMap<>();
        // Site-scoped copies are looked up by key. Scoping trims bodies only, so every evidence
        // entry has one.
        org.json.JSONArray fenced = NativeRecovery.scopedEvidence(evidence, verifiedParent.optString("site"));
        for (int index = 0; index < fenced.length(); index++)
            historical.put(key(fenced.optJSONObject(index)), fenced.optJSONObject(index));
        Set<String> evidenceKeys = new HashSet<>();
        for (int index = 0; index < evidence.length(); index++) {
            org.json.JSONObject source = evidence.optJSONObject(index);
            // Every evidence entry needs a body and a unique key().
            need(source != null && source.optJSONObject("body") != null && evidenceKeys.add(key(source)),
                    "Identitas sumber paket ganda atau belum lengkap.");
            // Also unique by kind:id, the key closure resolves references through.
            need(catalog.putIfAbsent(source.optString("kind") + ":" + source.optString("id"), source) == null,
                    "Identitas jenis sumber paket ganda.");
            org.json.JSONObject current = active.get(key(source));
            // Queue sources without an active record or whose state differs from the scoped evidence.
            if (current == null || !state(current).equals(state(historical.get(key(source)))))
                pending.put(key(source), source);
        }
        if (pending.isEmpty()) return new org.json.JSONArray();
        java.util.ArrayList<org.json.JSONObject> ordered = new java.util.ArrayList<>(pending.values());
        // Order: rank, then body date (reportDate when date is absent, compared as text), then
        // key() to break ties deterministically.
        ordered.sort(java.util.Comparator.comparingInt(NativePacketBatch::sourceOrder)
                .thenComparing(source -> source.optJSONObject("body").optString("date",
                        source.optJSONObject("body").optString("reportDate")))
                .thenComparing(NativePacketBatch::key));
        // Rebuilt in sorted order so the greedy fill below takes sources in that order.
        pending.clear(); for (org.json.JSONObject source : ordered) pending.put(key(source), source);
        // Kept for the final check that every change landed in exactly one batch.
        Set<String> allIds = Set.copyOf(pending.keySet());
        // Random, so two builds of the same parent yield different group hashes.
        String batchId = UUID.randomUUID().toString();
        java.util.List<org.json.JSONArray> groupedEvidence = new java.util.ArrayList<>();
        java.util.List<Set<String>> groupedKeys = new java.util.ArrayList<>();
        // Batch n gets base + n. This avoids reusing a version the parent or the server already
        // holds.
        int baseVersion = Math.max(verifiedParent.optInt("version"), currentServerVersion);
        // Leaves room for MAX_BATCHES versions: a base of 999,000 passes and 999,001 fails.
        need(baseVersion + MAX_BATCHES <= 1_000_000,
                "Versi pengiriman telah mendekati batas; minta pengelola meninjau riwayat.");
        // Each pass forms one batch and removes its changes from pending.
        while (!pending.isEmpty()) {
            need(!Thread.currentThread().isInterrupted(),
                    "Pembekuan dibatalkan. Sumber dan kelompok lama tetap disimpan.");
            java.util.LinkedHashMap<String, org.json.JSONObject> group = new java.util.LinkedHashMap<>();
            Set<String> include = new java.util.LinkedHashSet<>(); org.json.JSONArray groupEvidence;
            // Iterates over a copy because group contents change. Keys already pulled in by an
            // earlier closure are skipped.
            for (org.json.JSONObject candidate : new java.util.ArrayList<>(pending.values())) {
                if (include.contains(key(candidate))) continue;
                java.util.LinkedHashMap<String, org.json.JSONObject> attempt = new java.util.LinkedHashMap<>(group);
                // Another candidate's closure may contain pending keys; those become changes of
                // this batch too.
                attempt.putAll(closure(candidate, catalog));
                long bytes = 0;
                for (org.json.JSONObject source : attempt.values()) bytes += estimate(source);
                // Once the group is non-empty, the first breach stops growth entirely, and later
                // candidates wait for the next batch. A first candidate over the byte estimate is
                // still accepted, since the encoded size decides below.
                if (!group.isEmpty() && (attempt.size() > MAX_SOURCES || bytes > ESTIMATE_BYTES
                        || !compatible(attempt.values()))) break;
                // Reached with an empty group only when nothing was added yet, so a single closure
                // that is too large or self-conflicting throws.
                need(attempt.size() <= MAX_SOURCES && compatible(attempt.values()),
                        "Satu catatan mempunyai acuan yang bertentangan. Catatan dan fotonya tetap lokal.");
                // Only pending keys count as changes; other closure members ride along as
                // dependencies.
                for (String id : attempt.keySet()) if (pending.containsKey(id)) include.add(id);
                group = attempt;
            }
            need(!include.isEmpty(), "Belum ada perubahan yang dapat dibekukan.");
            groupEvidence = array(group.values());
            // The final batch count is unknown yet, so MAX_BATCHES stands in for it, a value at
            // least as wide as any real count. Version uses the same formula as the final pass.
            org.json.JSONObject built = child(verifiedParent, groupEvidence, include, batchId, groupedKeys.size() + 1,
                    MAX_BATCHES, groupedKeys.size() + baseVersion + 1, "", projectId); boolean accepted;
            while (true) {
                try { accepted = envelopeBytes(encoder.encode(built), projectId) <= SAFE_ENVELOPE_BYTES; }
                catch (Exception firstFailure) {
                    // Encoder failure is handled like an oversized batch, unless only one change
                    // remains, in which case it is rethrown.
                    if (include.size() == 1) throw firstFailure; accepted = false;
                }
                if (accepted) break;
                need(include.size() > 1, "Satu catatan beserta foto/riwayat/acuannya melebihi batas kirim aman. Sumber tetap tersimpan; minta pengelola meninjau.");
                int previousSize = include.size();
                // Keeps the first half of the included keys, at least one, and rebuilds the group
                // from their closures. With 9 changes, the first 4 are kept.
                java.util.List<String> oldest = new java.util.ArrayList<>(include);
                Set<String> smaller = new java.util.LinkedHashSet<>(oldest.subList(0,
                        Math.max(1, oldest.size() / 2)));
                group.clear(); for (String id : smaller) group.putAll(closure(pending.get(id), catalog));
                include = new java.util.LinkedHashSet<>();
                for (String id : group.keySet()) if (pending.containsKey(id)) include.add(id);
                // Those closures can pull later keys back in; if the change count did not drop,
                // halving cannot progress and the build fails.
                need(include.size() < previousSize, "Satu rantai sumber/foto terlalu besar untuk dikirim utuh. Sumber tetap lokal; minta pengelola meninjau.");
                groupEvidence = array(group.values());
                built = child(verifiedParent, groupEvidence, include, batchId, groupedKeys.size() + 1,
                        MAX_BATCHES, groupedKeys.size() + baseVersion + 1, "", projectId);
            }
            // Stores copies because include is rebuilt for the next batch.
            groupedEvidence.add(groupEvidence); groupedKeys.add(Set.copyOf(include));
            for (String id : include) pending.remove(id);
            need(groupedKeys.size() <= MAX_BATCHES,
                    "Pengiriman memerlukan lebih dari " + MAX_BATCHES + " bagian; sumber tetap tersimpan.");
        }
        // Second pass: each child is rebuilt with the real batch count and re-encoded. The
        // metadata changed, so its size is checked again, and each encoder deltaMode goes into the
        // manifest.
        org.json.JSONArray output = new org.json.JSONArray(); org.json.JSONArray manifest = new org.json.JSONArray();
        Set<String> covered = new HashSet<>();
        for (int batchIndex = 0; batchIndex < groupedEvidence.size(); batchIndex++) {
            org.json.JSONArray candidateEvidence = groupedEvidence.get(batchIndex); Set<String> include = groupedKeys.get(batchIndex);
            org.json.JSONObject candidate = child(verifiedParent, candidateEvidence, include, batchId, batchIndex + 1,
                    groupedKeys.size(), baseVersion + batchIndex + 1, "", projectId);
            org.json.JSONObject signed = encoder.encode(candidate);
            need(envelopeBytes(signed, projectId) <= SAFE_ENVELOPE_BYTES,
                    "Ukuran bagian berubah; kelompok belum dibekukan.");
            org.json.JSONObject delta = signed.optJSONObject("deltaMode");
            need(delta != null, "Manifest pengiriman belum terbentuk.");
            manifest.put(objectOf("version", candidate.optInt("version"), "deltaMode", delta));
            // Each change must appear in exactly one batch.
            for (String id : groupedKeys.get(batchIndex)) need(covered.add(id), "Perubahan berulang dalam kelompok.");
            output.put(candidate);
        }
        // The union of all batches must equal the changes found before grouping.
        need(covered.equals(allIds), "Ada perubahan yang belum tercakup; kelompok tidak disimpan.");
        // verifyGroup recomputes this digest from the same three inputs. Its manifest comes from
        // encoding the sealed children, which already hold groupHash. attach's deltaMode contains
        // no such field.
        String digest = NativeOffice.hash(objectOf("parentSha256", verifiedParent.optString("sha256"),
                "batchId", batchId, "batches", manifest));
        for (int index = 0; index < output.length(); index++) {
            org.json.JSONObject packet = output.optJSONObject(index);
            // groupHash sits inside META, which the fingerprint covers, so each child is sealed
            // again.
            NativeJson.put(packet.optJSONObject(META), "groupHash", digest); seal(packet);
        }
        return output;
    }

    /**
     * Builds the deltaMode descriptor for one encoded child. Packets without batch metadata are
     * left untouched. The batch id must pass NativeAccountStorage.accountId, and the index must
     * lie between 1 and batchCount, with batchCount at most MAX_BATCHES.
     */
    static void attach(org.json.JSONObject verifiedBatch, org.json.JSONObject signedParent) {
        org.json.JSONObject meta = verifiedBatch.optJSONObject(META);
        if (meta == null) return;
        need(meta.optInt("schema") == 1 && NativeAccountStorage.accountId(meta.optString("batchId"))
                && meta.optInt("batchIndex") >= 1 && meta.optInt("batchIndex") <= meta.optInt("batchCount")
                && meta.optInt("batchCount") <= MAX_BATCHES, "Kelompok pengiriman belum sah.");
        org.json.JSONObject recovery = signedParent.optJSONObject("nativeRecovery");
        org.json.JSONArray evidence = recovery == null ? null : recovery.optJSONObject("snapshot")
                .optJSONArray("evidence");
        org.json.JSONArray changed = meta.optJSONArray("changedKeys");
        // The signed copy must hold between 1 and MAX_SOURCES sources and at least one changed
        // key.
        need(evidence != null && evidence.length() > 0 && evidence.length() <= MAX_SOURCES
                        && changed != null && changed.length() > 0,
                "Sumber pengiriman bertahap belum lengkap.");
        java.util.Set<String> changedKeys = new java.util.HashSet<>(), included = new java.util.HashSet<>();
        for (int index = 0; index < changed.length(); index++)
            need(changedKeys.add(changed.optString(index)), "Perubahan sumber ganda.");
        org.json.JSONArray changedSources = new org.json.JSONArray(),
                dependencySources = new org.json.JSONArray();
        for (int index = 0; index < evidence.length(); index++) {
            org.json.JSONObject source = evidence.optJSONObject(index); String key = key(source);
            // Evidence keys must be unique too; each entry becomes a changed or a dependency
            // descriptor.
            need(included.add(key), "Sumber pengiriman ganda.");
            boolean isChanged = changedKeys.contains(key); org.json.JSONObject descriptor = descriptor(source);
            if (isChanged) changedSources.put(descriptor); else dependencySources.put(descriptor);
        }
        // Every changed key must name a source present in the signed copy.
        need(included.containsAll(changedKeys), "Perubahan tidak terdapat dalam salinan pengiriman.");
        // sourceHash covers the whole evidence array, while the descriptor lists give per-source
        // revision and body hash.
        NativeJson.put(signedParent, "deltaMode", objectOf("schema", 1,
                "batchId", meta.optString("batchId"), "batchIndex", meta.optInt("batchIndex"),
                "batchCount", meta.optInt("batchCount"), "sourceCount", evidence.length(),
                "sourceHash", NativeOffice.hash(evidence), "changedSources", changedSources,
                "dependencySources", dependencySources));
    }

    /**
     * Checks a finished group in order. It stops early if the thread is interrupted.
     */
    static void verifyGroup(org.json.JSONArray batches, Encoder encoder) throws Exception {
        need(batches != null && batches.length() > 0 && batches.length() <= MAX_BATCHES, "Kelompok pengiriman tidak lengkap.");
        org.json.JSONObject first = batches.optJSONObject(0), firstMeta = first.optJSONObject(META);
        // The first batch's declared count must equal the array length; every later batch must
        // then agree with the first.
        need(firstMeta != null && firstMeta.optInt("batchCount") == batches.length(), "Jumlah bagian pengiriman berubah.");
        org.json.JSONArray changes = new org.json.JSONArray(); Set<String> sources = new HashSet<>();
        for (int index = 0; index < batches.length(); index++) {
            need(!Thread.currentThread().isInterrupted(), "Pemeriksaan kelompok dibatalkan.");
            org.json.JSONObject batch = batches.optJSONObject(index), meta = batch.optJSONObject(META); intact(batch);
            // Shared identity and position: for example, with firstVersion 11 the batch at index 2
            // must carry version 13.
            need(meta != null && meta.optInt("batchIndex") == index + 1 && meta.optInt("batchCount") == batches.length()
                            && meta.optString("batchId").equals(firstMeta.optString("batchId"))
                            && meta.optString("parentSha256").equals(firstMeta.optString("parentSha256"))
                            && meta.optString("projectId").equals(firstMeta.optString("projectId"))
                            && meta.optString("groupHash").equals(firstMeta.optString("groupHash"))
                            && batch.optString("id").equals(first.optString("id"))
                            && batch.optString("site").equals(first.optString("site"))
                            && batch.optString("date").equals(first.optString("date"))
                            && batch.optInt("version") == firstMeta.optInt("firstVersion") + index,
                    "Identitas atau urutan bagian pengiriman berubah.");
            // Each batch is re-encoded, and its envelope must still fit the safe size.
            org.json.JSONObject signed = encoder.encode(batch); org.json.JSONObject delta = signed.optJSONObject("deltaMode");
            need(delta != null && envelopeBytes(signed, firstMeta.optString("projectId")) <= SAFE_ENVELOPE_BYTES, "Bagian pengiriman melebihi ukuran aman.");
            org.json.JSONArray batchChanges = delta.optJSONArray("changedSources");
            // A changed source's key may occur in only one batch across the whole group.
            for (int changedIndex = 0; changedIndex < batchChanges.length(); changedIndex++)
                need(sources.add(key(batchChanges.optJSONObject(changedIndex))), "Perubahan berulang pada kelompok pengiriman.");
            changes.put(objectOf("version", batch.optInt("version"), "deltaMode", delta));
        }
        // The recorded group hash must equal one rebuilt from the parent hash, batch id and this
        // manifest.
        need(firstMeta.optString("groupHash").equals(NativeOffice.hash(objectOf("parentSha256",
                        firstMeta.optString("parentSha256"), "batchId", firstMeta.optString("batchId"), "batches", changes))),
                "Sidik kelompok pengiriman berbeda. Semua sumber tetap disimpan.");
    }
}
