package id.co.cynolin.admin;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns a prepared local packet into the office submission form and collects the source proofs
 * that the packet's records declare. Each step rejects the whole packet with a message instead of
 * dropping input.
 */
final class NativeOffice {

    /**
     * Collects the distinct shared proofs declared by every operational body in the evidence. All
     * proofs must come from one project and be dated no later than the report. Returns them in
     * first-seen order.
     */
    static JSONArray selectedOperationalProofs(JSONArray evidence, JSONObject planning,
            String site, String date) throws Exception {
        LinkedHashMap<String, JSONObject> proofs = new LinkedHashMap<>();
        String projectId = "";
        for (int index = 0; index < evidence.length(); index++) {
            for (JSONObject body : operationalBodies(evidence.optJSONObject(index))) {
                if (!body.has("sharedOperationalProofs")) continue;
                JSONArray declared = body.optJSONArray("sharedOperationalProofs");
                require(declared != null && declared.length() <= 10,
                        "Bukti sumber pekerjaan belum lengkap.");
                for (int candidateIndex = 0; candidateIndex < declared.length(); candidateIndex++) {
                    JSONObject candidate = declared.optJSONObject(candidateIndex);
                    JSONObject provenance = candidate == null ? null
                            : candidate.optJSONObject("provenance");
                    require(provenance != null, "Tanda terima sumber pekerjaan belum tersedia.");
                    // The first provenance seen fixes the project, and every later proof must
                    // carry the same projectId.
                    if (projectId.isBlank()) projectId = provenance.optString("projectId");
                    require(projectId.equals(provenance.optString("projectId")),
                            "Paket memakai sumber dari proyek berbeda.");
                    JSONObject proof = NativeOperationalSources.verifyFrozenProof(
                            candidate, site, projectId, NativeQaBuild.current());
                    // compareTo compares the strings character by character. It orders dates
                    // correctly only when both use the same fixed-width format.
                    require(provenance.optString("date").compareTo(date) <= 0,
                            "Sumber pekerjaan melewati tanggal laporan.");
                    // Field of the body that must point at the proof's record.
                    String sourceKey = switch (proof.optString("kind")) {
                        case "operation" -> "sourceMeterId";
                        case "retase", "fuel" -> "sourceActivityId";
                        case "maintenance" -> "parentSourceId";
                        case "physical" -> "sourceReportId";
                        case "assignment" -> "sourceAssignmentId";
                        case "stocktake" -> "stocktakeId";
                        default -> "";
                    };
                    // An unknown proof kind maps to an empty key and is rejected here. A proof is
                    // also rejected unless the body's own source field names the proof's id.
                    require(!sourceKey.isBlank() && proof.optString("id").equals(body.optString(sourceKey)),
                            "Bukti sumber tidak dipakai oleh catatan ini.");
                    // A proof may not name any record that is carried in this packet's own
                    // evidence.
                    for (int field = 0; field < evidence.length(); field++) {
                        require(!evidence.optJSONObject(field).optString("id")
                                        .equals(proof.optString("id")),
                                "Sumber petugas lain tidak boleh menjadi catatan milik akun ini.");
                    }
                    // The same kind, id and record hash may be declared by several bodies. The
                    // copies collapse to one entry, but only when their canonical forms are
                    // identical.
                    String key = proof.optString("kind") + ':' + proof.optString("id")
                            + ':' + proof.optString("recordHash");
                    JSONObject previous = proofs.putIfAbsent(key, proof);
                    require(previous == null || canonical(previous).equals(canonical(proof)),
                            "Tanda terima sumber yang sama berbeda; periksa sumber asli.");
                    // Checked after each insert, so the 11th distinct proof fails even if each
                    // body declares 10 or fewer.
                    require(proofs.size() <= 10,
                            "Satu pengiriman memuat lebih dari 10 sumber pekerjaan. Pisahkan pengiriman.");
                }
            }
        }
        JSONArray result = new JSONArray();
        for (JSONObject proof : proofs.values()) {
            JSONObject dependencies = proof.optJSONObject("dependencies");
            // Every plan and unit row a proof depends on must match the mapped planning exactly.
            // Physical proofs must also match their report record.
            for (String dependencyKey : List.of("plans", "units")) {
                JSONArray rows = dependencies.optJSONArray(dependencyKey);
                for (int row = 0; row < rows.length(); row++) {
                    exactDependency(planning, dependencyKey, rows.optJSONObject(row));
                }
            }
            if (proof.optString("kind").equals("physical")) {
                exactDependency(planning, "reports", proof.optJSONObject("wireRecord"));
            }
            result.put(proof);
        }
        // The serialized array is capped at 8388608 UTF-8 bytes, which is 8 × 1024 × 1024 (8 MiB).
        require(result.toString().getBytes(StandardCharsets.UTF_8).length <= 8388608,
                "Bukti sumber pekerjaan melebihi batas aman; sumber tetap lokal.");
        return result;
    }

    static JSONObject adaptBusiness(JSONObject packet) throws Exception {
        JSONObject clean = NativeJson.copy(packet);
        String packetHash = clean.optString("sha256");
        clean.remove("sha256");
        // The stored sha256 is removed from the copy before fingerprinting, because the hash
        // cannot cover itself. The snapshot is checked separately against snapshotHash.
        require(packetHash.equals(NativeJson.fingerprint(clean))
                        && packet.optString("snapshotHash")
                        .equals(NativeJson.fingerprint(packet.optJSONObject("snapshot"))),
                "Paket native berubah atau rusak.");
        require(packet.optString("status").equals("prepared_local"),
                "Siapkan paket lokal terlebih dahulu.");
        String site = packet.optString("site");
        String date = packet.optString("date");
        JSONObject source = packet.optJSONObject("snapshot");
        JSONObject target = new JSONObject();
        // Every section starts as an empty array, so the later optJSONArray(...).put calls never
        // see null.
        for (String operational : List.of("plans", "reports", "units", "activities", "support", "tasks", "opnames",
                "materialStocks", "supportingJobs", "revisions", "materialRevisions",
                "supportingRevisions", "constraintRevisions")) {
            NativeJson.put(target, operational, new JSONArray());
        }
        JSONObject targetLogistics = o("schema", 1, "profiles", new JSONArray(),
                "stocks", new JSONArray(), "movements", new JSONArray());
        // The warehouse site always carries a logistics block. Other sites get it only when a
        // logistics record appears. The same object is filled in later by the movement mapping and
        // NativeSupplyWire.
        if (site.equals("GUDANG KANTOR (KARANGAN)")) NativeJson.put(target, "logistics", targetLogistics);
        JSONArray sources = source.optJSONArray("evidence");
        JSONArray published = new JSONArray();
        require(sources != null, "Bukti native belum lengkap.");
        Map<String, JSONObject> nativePlans = new TreeMap<>();
        Map<String, JSONObject> activityById = new HashMap<>();
        List<JSONObject> nativeMovements = new ArrayList<>();
        JSONArray measuredRows = new JSONArray();
        JSONArray meterRows = new JSONArray();
        JSONArray fuel = new JSONArray();
        JSONArray meterPairs = new JSONArray();
        for (int index = 0; index < sources.length(); index++) {
            JSONObject record = sources.optJSONObject(index);
            JSONObject body = record == null ? null : record.optJSONObject("body");
            // Draft and prepared records, and records from another site, are refused outright
            // rather than filtered out.
            require(record != null && body != null && record.optString("site").equals(site)
                            && !List.of("draft", "prepared").contains(record.optString("status")),
                    "Paket berisi draf atau sumber site berbeda.");
            String kind = record.optString("kind");
            // Only physical reports can be sent voided; a void record of any other kind stops the
            // packet.
            require(!record.optString("status").equals("void")
                            || kind.equals("physical"),
                    "Pembatalan sumber " + kind + " belum mempunyai representasi layanan setara. "
                            + "Paket tetap lokal.");
            JSONObject plan = body.optJSONObject("planSnapshot");
            if (plan != null) {
                JSONObject mapped = plan(plan);
                nativePlans.put(mapped.optString("id") + '@' + mapped.optInt("version"), mapped);
            }
            switch (kind) {
                case "physical" -> {
                    JSONObject mapped = pick(body, "planId", "planVersion", "roadId", "workType",
                            "date", "fromM", "toM", "lengthM", "note");
                    NativeJson.put(mapped, "id", record.optString("id"));
                    NativeJson.put(mapped, "site", site);
                    // Any status other than void is sent as "sent".
                    NativeJson.put(mapped, "status", record.optString("status")
                            .equals("void") ? "void" : "sent");
                    NativeJson.put(mapped, "history", history(record.optJSONArray("history")));
                    JSONArray mappedPhotos = photos(body.optJSONArray("photos"));
                    for (int photo = 0; photo < mappedPhotos.length(); photo++) {
                        JSONObject item = mappedPhotos.optJSONObject(photo);
                        // The office form carries the photo data under "url" instead of "dataUrl".
                        NativeJson.put(item, "url", item.optString("dataUrl"));
                        item.remove("dataUrl");
                    }
                    NativeJson.put(mapped, "photos", mappedPhotos);
                    target.optJSONArray("reports").put(mapped);
                }
                case "unit" -> target.optJSONArray("units").put(unit(record));
                case "maintenance", "operation", "retase", "fuel" -> {
                    JSONObject activity = activity(record);
                    activityById.put(activity.optString("id"), activity);
                    target.optJSONArray("activities").put(activity);
                    JSONArray activityRevisions = new JSONArray();
                    JSONArray activityHistory = record.optJSONArray("history");
                    if (activityHistory != null) {
                        // History is read from the last entry to the first, and only snapshots
                        // whose status was "saved" become revisions. An entry may keep its old
                        // record under "snapshot" or, failing that, "record".
                        for (int snapshot = activityHistory.length() - 1; snapshot >= 0; snapshot--) {
                            JSONObject old = activityHistory.optJSONObject(snapshot);
                            JSONObject oldRecord = old.optJSONObject("snapshot");
                            if (oldRecord == null) oldRecord = old.optJSONObject("record");
                            if (oldRecord != null && oldRecord.optString("status").equals("saved")) {
                                activityRevisions.put(o("at", old.optString("changedAt"),
                                        "reason", old.optString("reason", "Perubahan catatan"),
                                        "record", activity(oldRecord)));
                            }
                        }
                    }
                    if (activityRevisions.length() > 0) NativeJson.put(activity, "revisions", activityRevisions);
                }
                case "profile" -> {
                    targetLogistics.optJSONArray("profiles").put(logisticsRevisions(record,
                            profile(record), false));
                    NativeJson.put(target, "logistics", targetLogistics);
                }
                case "stock" -> {
                    targetLogistics.optJSONArray("stocks").put(logisticsRevisions(record,
                            stock(record), true));
                    NativeJson.put(target, "logistics", targetLogistics);
                }
                case "movement" -> {
                    // Movements are mapped only after the exact planning has replaced the Retase
                    // activities, so movement() sees the final activityById.
                    nativeMovements.add(record);
                    NativeJson.put(target, "logistics", targetLogistics);
                }
                case "reconciliation", "stocktake", "transfer" -> {
                    require(record.optString("sourceType").equals("supply"),
                            "Sumber logistik belum mempunyai snapshot transaksi yang setara.");
                    NativeJson.put(target, "logistics", targetLogistics);
                }
                case "support", "materialStock", "opname", "constraint", "qc", "job", "material" -> {
                    require(record.optString("sourceType").equals("field"),
                            "Catatan lama " + kind + " belum mempunyai struktur laporan layanan. "
                                    + "Buka modul lapangan yang sesuai untuk pemeriksaan lengkap; "
                                    + "catatan asli tetap lokal.");
                }
                case "assignment" -> {
                    // Only assignments for the report date become tasks.
                    if (body.optString("date").equals(date)) {
                        JSONObject task = pick(body, "planId", "planVersion", "date", "unitIds");
                        NativeJson.put(task, "id", record.optString("id"));
                        NativeJson.put(task, "site", site);
                        NativeJson.put(task, "at", record.optString("updatedAt"));
                        target.optJSONArray("tasks").put(task);
                    }
                }
                case "plan" -> {
                    JSONObject mapped = plan(body);
                    nativePlans.put(mapped.optString("id") + '@' + mapped.optInt("version"), mapped);
                }
                // Documents are accepted but add nothing to the target.
                case "document" -> {
                }
                default -> {
                    // Unknown kinds stop the packet instead of being skipped.
                    throw new IllegalArgumentException("Sumber " + kind
                            + " belum mempunyai adapter layanan yang setara. Paket tetap lokal; "
                            + "tidak ada bukti yang dibuang untuk memaksa pengiriman.");
                }
            }
        }
        JSONObject exactPlanning = NativePlanningWire.map(sources, date);
        for (String key : List.of("plans", "reports", "tasks", "revisions")) {
            // The exact planning mapping overrides the plans, reports, tasks and revisions built
            // above, whenever it supplies them.
            if (exactPlanning.has(key)) NativeJson.put(target, key, exactPlanning.opt(key));
        }
        JSONArray exactRetase = exactPlanning.optJSONArray("activities");
        if (exactRetase != null) {
            JSONArray activities = new JSONArray();
            for (int index = 0; index < target.optJSONArray("activities").length(); index++) {
                JSONObject old = target.optJSONArray("activities").optJSONObject(index);
                // Retase activities built above are replaced wholesale by the exact ones.
                // activityById is updated so later lookups resolve to the replacements.
                if (!old.optString("kind").equals("Retase")) activities.put(old);
            }
            for (int index = 0; index < exactRetase.length(); index++) {
                JSONObject restored = exactRetase.optJSONObject(index);
                activities.put(restored);
                activityById.put(restored.optString("id"), restored);
            }
            NativeJson.put(target, "activities", activities);
        }
        // Counted after the exact planning has replaced the tasks.
        int assignedCount = target.optJSONArray("tasks").length();
        // Proof dependencies are checked against the mapped target, not the raw sources.
        JSONArray operationalProofs = selectedOperationalProofs(
                sources, target, site, date);
        JSONObject fieldFrozen = NativeField.legacyFrozen(
                sources, target.optJSONArray("activities"), target.optJSONArray("reports"), date);
        for (String legacy : List.of("supportingJobs", "support", "materialStocks", "opnames",
                "supportingRevisions", "materialRevisions", "constraintRevisions")) {
            // These legacy sections are always overwritten by the frozen field result.
            NativeJson.put(target, legacy, fieldFrozen.opt(legacy));
        }
        for (JSONObject record : nativeMovements) {
            JSONObject mapped = movement(record, activityById);
            JSONArray movementRevisions = new JSONArray();
            JSONArray movementHistory = record.optJSONArray("history");
            if (movementHistory != null) {
                for (int snapshot = movementHistory.length() - 1; snapshot >= 0; snapshot--) {
                    JSONObject old = movementHistory.optJSONObject(snapshot);
                    JSONObject oldRecord = old.optJSONObject("snapshot");
                    if (oldRecord == null) oldRecord = old.optJSONObject("record");
                    if (oldRecord != null && oldRecord.optString("status").equals("saved")) {
                        movementRevisions.put(o("at", old.optString("changedAt"),
                                "reason", old.optString("reason", "Perubahan transaksi"),
                                "record", movement(oldRecord, activityById)));
                    }
                }
            }
            if (movementRevisions.length() > 0) NativeJson.put(mapped, "revisions", movementRevisions);
            targetLogistics.optJSONArray("movements").put(mapped);
        }
        NativeSupplyWire.map(sources, targetLogistics, site, date);
        JSONArray sourcePublished = source.optJSONArray("published");
        if (sourcePublished != null) {
            for (int index = 0; index < sourcePublished.length(); index++) {
                JSONObject reference = sourcePublished.optJSONObject(index);
                String category = category(reference);
                // These categories are left out of the published list. Any other reference without
                // a category stops the packet.
                if (List.of("task", "plan", "unit", "stock", "supportingJob").contains(category)) continue;
                require(!category.isBlank(), "Acuan terbit belum mempunyai kategori layanan yang sesuai.");
                published.put(o("id", reference.optString("id"), "category", category,
                        "date", date, "label", "Catatan " + category));
            }
        }
        JSONArray excludedDrafts = new JSONArray();
        JSONArray legacyExcluded = packet.optJSONArray("excludedDrafts");
        if (legacyExcluded != null) {
            for (int index = 0; index < legacyExcluded.length(); index++) {
                JSONObject reference = legacyExcluded.optJSONObject(index);
                String category = category(reference);
                // An excluded draft with no category is listed as a task.
                if (category.isBlank()) category = "task";
                String id = reference.optString("id");
                // An id longer than 160 characters, or one containing control characters, is
                // replaced by "draft:" plus the hash with its "sha256:"-length prefix cut off.
                // This keeps the label bounded and printable.
                if (id.length() > 160 || id.chars().anyMatch(character -> character < 0x20 || character == 0x7f)) {
                    id = "draft:" + hash(id).substring("sha256:".length());
                }
                excludedDrafts.put(o("id", id, "category", category, "label", "Draf tidak dimasukkan"));
            }
        }
        // TreeMaps keep the fuel groups in key order, so the output order does not depend on the
        // order of the activities.
        Map<String, BigDecimal> groupedBbm = new TreeMap<>();
        Map<String, JSONArray> groupedReports = new TreeMap<>();
        long totalRit = 0;
        for (JSONObject activity : activityById.values()) {
            // Only activities dated on the report day enter the fuel and trip totals.
            if (!activity.optString("date").equals(date)) continue;
            JSONObject data = activity.optJSONObject("data");
            if (activity.optString("kind").equals("BBM")) {
                String groupKey = data.optString("jenisBbm") + '\u001f' + data.optString("aksi");
                groupedBbm.put(groupKey, groupedBbm.getOrDefault(groupKey, BigDecimal.ZERO)
                        .add(new BigDecimal(data.optString("liter").replace(',', '.'))));
                groupedReports.computeIfAbsent(groupKey, key -> new JSONArray()).put(activity.optString("id"));
            }
            if (activity.optString("kind").equals("Retase")) {
                // A non-numeric rit value throws NumberFormatException.
                totalRit += Long.parseLong(data.optString("rit"));
            }
        }
        for (String groupKey : groupedBbm.keySet()) {
            String[] parts = groupKey.split("\u001f");
            fuel.put(o("fuel", parts[0], "action", parts[1], "litres",
                    groupedBbm.get(groupKey), "reportIds", groupedReports.get(groupKey)));
        }
        JSONObject summary = o("recordedCount", published.length(),
                "draftCount", excludedDrafts.length(),
                "assignedCount", assignedCount,
                "activeConstraints", 0, "overdueConstraints", 0, "physical", measuredRows,
                "opnames", new JSONArray(), "retase", o("rit", totalRit, "measured", meterPairs),
                "bbm", o("groups", fuel, "missingCount", 0, "invalidCount", 0),
                "meters", o("rows", meterRows),
                "supporting", o("jobs", new JSONArray(), "legacy", new JSONArray(),
                        "invalid", new JSONArray(), "mappedJobs", new JSONArray()),
                "material", o("stocks", new JSONArray(), "legacy", new JSONArray(),
                        "invalid", new JSONArray()));
        completeMeasuredSummary(summary, target, date);
        JSONObject fieldSummary = fieldFrozen.optJSONObject("summary");
        for (String legacy : List.of("supporting", "material", "opnames",
                "activeConstraints", "overdueConstraints")) {
            // These summary parts are taken from the frozen field result, replacing the zero
            // placeholders above.
            NativeJson.put(summary, legacy, fieldSummary.opt(legacy));
        }
        JSONArray sharedReferences = selectedReferences(sources, target, site, date);
        for (int index = 0; index < sharedReferences.length(); index++) {
            if (sharedReferences.optJSONObject(index).optString("kind").equals("materialStock")) {
                // When any shared reference is a material stock, the material summary is rebuilt
                // from the final material and support sections.
                NativeJson.put(summary, "material", NativeField.frozenMaterialSummary(
                        date, target.optJSONArray("materialStocks"), target.optJSONArray("support")));
                break;
            }
        }
        // Shared references and operational proofs are both allowed only in packets that carry
        // recovery schema 1.
        require(sharedReferences.length() == 0 || packet.optInt("nativeRecoverySchema") == 1,
                "Acuan bersama memerlukan salinan pemulihan native lengkap.");
        // A warehouse packet may carry only logistics; any road-work section must be empty.
        require(!site.equals("GUDANG KANTOR (KARANGAN)") || target.optJSONArray("plans").length() == 0
                        && target.optJSONArray("reports").length() == 0
                        && target.optJSONArray("support").length() == 0
                        && target.optJSONArray("tasks").length() == 0
                        && target.optJSONArray("opnames").length() == 0
                        && target.optJSONArray("materialStocks").length() == 0
                        && target.optJSONArray("supportingJobs").length() == 0,
                "Paket Gudang Kantor memakai kontrak logistik; pekerjaan jalan harus pada site sumber yang sesuai.");
        // Runs after every section and the published list are final.
        validateReferences(target, published);
        JSONObject officeSnapshot = o("schema", 1, "site", site, "date", date,
                "summary", summary, "published", published,
                "sections", new JSONArray().put(o("id", "native-evidence",
                        "title", "Laporan pekerjaan", "rows", new JSONArray().put(o(
                                "label", "Catatan tersimpan", "value", String.valueOf(published.length()))))),
                "evidence", target);
        JSONObject office = o("id", packet.optString("id"),
                "site", site, "date", date, "version", packet.optInt("version"),
                "at", packet.optString("at"),
                "reviewer", packet.optString("reviewer"),
                "fingerprint", packet.optString("fingerprint"), "status", "ready",
                "snapshot", officeSnapshot, "excludedDrafts", excludedDrafts,
                "acknowledgedWarnings", packet.optJSONArray("acknowledgedWarnings"),
                "reason", packet.optString("reason"));
        if (sharedReferences.length() > 0) NativeJson.put(office, "sharedReferenceProofs", sharedReferences);
        if (operationalProofs.length() > 0) {
            require(packet.optInt("nativeRecoverySchema") == 1,
                    "Bukti sumber memerlukan salinan native lengkap.");
            if (sharedReferences.length() > 0) {
                // Each list holds a single project, so comparing the first entries is enough to
                // tie catalog references and work sources to the same project.
                require(sharedReferences.optJSONObject(0).optJSONObject("source")
                                .optString("projectId").equals(operationalProofs.optJSONObject(0)
                                .optJSONObject("provenance").optString("projectId")),
                        "Acuan katalog dan sumber pekerjaan berbeda proyek.");
            }
            NativeJson.put(office, "sharedOperationalProofs", operationalProofs);
        }
        return office;
    }

}
