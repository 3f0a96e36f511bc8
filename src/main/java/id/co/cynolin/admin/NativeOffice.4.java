package id.co.cynolin.admin;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeOffice {

  /**
   * Maps one stored stock row into the service shape. The category must be in
   * NativeInventory.CATEGORIES and the unit one of liter, pcs, set or kg; otherwise the whole
   * export fails rather than sending an unmapped value.
   */
  private static JSONObject stock(JSONObject source) throws Exception {
    JSONObject body = source.optJSONObject("body");
    require(
        NativeInventory.CATEGORIES.contains(body.optString("category"))
            && List.of("liter", "pcs", "set", "kg").contains(body.optString("unit")),
        "Kategori / satuan persediaan " + body.optString("name") +
            " belum dapat dipetakan ke kontrak layanan (BBM/Sparepart/Barang umum; liter/pcs/set/kg).");
    JSONObject result = pick(body, "name", "unit", "location", "minQuantity");
    // Optional identifiers are written only when non-blank, so an empty code, part number or brand
    // is left out of the result.
    for (var k : List.of("code", "partNumber", "brand")) {
      if (!body.optString(k).isBlank()) NativeJson.put(result, k, body.optString(k));
    }
    var wire = body.optString("category");
    NativeJson.put(result, "id", source.optString("id"));
    NativeJson.put(result, "site", source.optString("site"));
    NativeJson.put(result, "category", NativeInventory.wireCategory(wire));
    NativeInventory.metadata(body, result);
    NativeJson.put(result, "at", source.optString("updatedAt"));
    NativeJson.put(result, "photos", photos(body.optJSONArray("photos")));
    return result;
  }

  /**
   * Same envelope layout as stock: fields come from "body", while id, site and timestamp come from
   * the outer record.
   */
  private static JSONObject profile(JSONObject source) throws Exception {
    JSONObject body = source.optJSONObject("body");
    JSONObject result = pick(
        body,
        "person",
        "jobDesk",
        "unitId",
        "date",
        "location",
        "operator",
        "condition",
        "serviceDueHM",
        "serviceDueKM");
    NativeJson.put(result, "id", source.optString("id"));
    NativeJson.put(result, "site", source.optString("site"));
    NativeJson.put(result, "at", source.optString("updatedAt"));
    NativeJson.put(result, "photos", photos(body.optJSONArray("photos")));
    return result;
  }

  private static JSONObject logisticsRevisions(
      JSONObject source, JSONObject result, boolean stockKind) throws Exception {
    var history = source.optJSONArray("history");
    var output = new JSONArray();
    // Walks history from the last entry to the first, so revisions come out in reverse of their
    // stored order. A missing history starts at -1 and adds nothing.
    for (var i = history == null ? -1 : history.length() - 1; i >= 0; i--) {
      var historyEntry = history.optJSONObject(i);
      var snapshot = historyEntry.optJSONObject("snapshot");
      // Older entries keep the row under "record" instead of "snapshot"; both are accepted.
      if (snapshot == null) snapshot = historyEntry.optJSONObject("record");
      // Only snapshots with status "saved" become revisions; every other entry is skipped without
      // error.
      if (snapshot == null || !snapshot.optString("status").equals("saved")) continue;
      // A revision must describe the same id, kind and site as its source. A mismatch stops the
      // export instead of attaching another record's history.
      require(
          snapshot.optString("id").equals(source.optString("id"))
              && snapshot.optString("kind").equals(source.optString("kind"))
              && snapshot.optString("site").equals(source.optString("site")),
          "Riwayat katalog berbeda dari identitas sumber; data lama tetap disimpan."
      );
      var reason = historyEntry.optString("reason");
      var changedAt = historyEntry.optString("changedAt");
      require(
          !reason.isBlank() && reason.length() <= 2000,
          "Alasan koreksi katalog melampaui kontrak layanan; riwayat tidak dipotong."
      );
      // Called only for validation: a blank or non-ISO-8601 instant throws, so each revision
      // carries a parseable time.
      Instant.parse(changedAt);
      output.put(o(
          "at", changedAt,
          "reason", reason,
          "record", stockKind ? stock(snapshot) : profile(snapshot)));
    }
    // The "revisions" key is added only when at least one saved entry passed.
    if (output.length() > 0) NativeJson.put(result, "revisions", output);
    return result;
  }

  static JSONObject movement(JSONObject source, Map<String, JSONObject> activities) throws Exception {
    var body = source.optJSONObject("body");
    var result = pick(body, "stockId", "date", "quantity", "reference", "person", "destination", "unitId");
    // Blank unitId or destination is dropped rather than sent as an empty string.
    for (var key : List.of("unitId", "destination"))
      if (result.optString(key).isBlank()) result.remove(key);
    NativeJson.put(result, "id", source.optString("id"));
    NativeJson.put(result, "site", source.optString("site"));
    NativeJson.put(result, "kind", body.optString("movementKind"));
    NativeJson.put(result, "status", "sent");
    NativeJson.put(result, "at", source.optString("updatedAt"));
    NativeJson.put(result, "photos", photos(body.optJSONArray("photos")));
    if (!body.optString("sourceActivityId").isBlank()) {
      // The frozen source may be stored as JSON text or as an object. When neither is present, the
      // activity passed in for sourceActivityId is used. With no source at all, a fuel issue
      // cannot be exported.
      var raw = body.opt("sourceSnapshot");
      JSONObject live = null;
      if (raw instanceof String text && !text.isBlank()) live = activity(new JSONObject(text));
      else if (raw instanceof JSONObject object) live = activity(object);
      if (live == null) live = activities.get(body.optString("sourceActivityId"));
      require(live != null, "Pengeluaran BBM belum memiliki sumber kegiatan beku dalam paket.");
      var frozen = NativeJson.copy(live);
      // Revisions are removed so the frozen snapshot holds only the current state.
      frozen.remove("revisions");
      NativeJson.put(result, "sourceActivityId", live.optString("id"));
      NativeJson.put(result, "sourceSnapshot", frozen);
      var fuel = live.optJSONObject("data");
      // The fingerprint covers only these normalised fields, plus photos when there are any.
      // Litres accept a decimal comma, so "12,5" becomes 12.5; a blank or non-numeric value
      // throws.
      var canonicalActivity = o(
          "id", live.optString("id"),
          "site", live.optString("site"),
          "unitId", live.optString("unitId"),
          "kind", "BBM",
          "date", live.optString("date"),
          "status", "sent",
          "data", o(
              "jenisBbm", NativeStock.norm(fuel.optString("jenisBbm")),
              "aksi", fuel.optString("aksi").trim(),
              "liter", new BigDecimal(fuel.optString("liter").replace(',', '.'))));
      if (live.optJSONArray("photos") != null && live.optJSONArray("photos").length() > 0)
        NativeJson.put(canonicalActivity, "photos", live.optJSONArray("photos"));
      NativeJson.put(result, "sourceFingerprint", canonical(canonicalActivity));
    }
    return result;
  }

  /**
   * Kinds not listed map to the empty string.
   */
  private static String category(JSONObject source) {
    return switch (source.optString("kind")) {
      case "support" -> "pendukung";
      case "materialStock" -> "stock";
      case "opname" -> "opname";
      case "physical" -> "physical";
      case "retase" -> "retase";
      case "constraint" -> "kendala";
      case "movement", "reconciliation", "stocktake", "transfer" -> "logistics";
      case "qc" -> "mutu";
      case "job" -> "supportingJob";
      case "fuel" -> "bbm";
      case "plan" -> "plan";
      case "unit" -> "unit";
      case "material" -> "material";
      case "maintenance" -> "perawatan";
      case "assignment" -> "task";
      case "operation" -> "operasional";
      default -> "";
    };
  }

    static JSONObject adapt(JSONObject source) throws Exception {
    var result = adaptBusiness(source);
    if (source.has("nativeRecoverySchema")) {
      // Only recovery schema 1 is accepted; any other value fails the export instead of writing an
      // unknown capsule.
      require(source.optInt("nativeRecoverySchema") == 1,
              "Versi data pemulihan paket belum didukung.");
      NativeJson.put(result, "nativeRecovery", NativeRecovery.exportCapsule(source, result));
    }
    NativePacketBatch.attach(source, result);
    return result;
  }

    private static List<JSONObject> referenceBodies(JSONObject envelope, String currentSite) {
    var body = envelope.optJSONObject("body");
    if (body == null) return List.of();
    // A transfer recorded at another site adds its receipts only when this site is the target.
    // Otherwise it adds no reference bodies.
    if (envelope.optString("sourceType").equals("supply")
        && envelope.optString("kind").equals("transfer")
        && !body.optString("site").equals(currentSite)) {
      var values = new ArrayList<JSONObject>();
      if (body.optString("targetSite").equals(currentSite)) {
        var receipts = body.optJSONArray("receipts");
        for (int i = 0; receipts != null && i < receipts.length(); i++)
          values.add(receipts.optJSONObject(i));
      }
      return values;
    }
    // An accepted reconciliation count is checked against both its own body and the snapshot it
    // was based on.
    if (envelope.optString("sourceType").equals("supply")
        && envelope.optString("kind").equals("reconciliation")
        && NativeSupplyWire.acceptedCountWire(body) != null) {
      return List.of(body, body.optJSONObject("sourceSnapshot"));
    }
    return List.of(body);
  }

  /**
   * Collects the frozen shared-reference proofs that the packet's sources point to, checks each
   * one, and merges the referenced rows into the packet catalogues. Keys keep first-seen order, so
   * output follows the order of sources and proofs.
   */
  static JSONArray selectedReferences(
      JSONArray sources, JSONObject packet, String site, String exportedDate)
      throws Exception {
    var result = new LinkedHashMap<String, JSONObject>();
    String selectedProjectId = "";
    for (int sourceIndex = 0; sourceIndex < sources.length(); sourceIndex++) {
      for (var record : referenceBodies(sources.optJSONObject(sourceIndex), site)) {
        if (record == null || !record.has("sharedReferenceProofs")) continue;
        var proofs = record.optJSONArray("sharedReferenceProofs");
        // At most 128 proofs per record; a present but non-array value fails as well.
        require(
            proofs != null && proofs.length() <= 128, "Bukti acuan bersama belum lengkap.");
        var counted = NativeWork.countedStockIds(record);
        for (int proofIndex = 0; proofIndex < proofs.length(); proofIndex++) {
          var proof = proofs.optJSONObject(proofIndex);
          var source = proof == null ? null : proof.optJSONObject("source");
          require(source != null, "Tanda terima acuan bersama belum lengkap.");
          // The first proof fixes the project for the whole packet. Every later proof must name
          // that same non-blank project.
          if (selectedProjectId.isEmpty()) selectedProjectId = source.optString("projectId");
          require(
              !selectedProjectId.isBlank() && selectedProjectId.equals(source.optString("projectId")),
              "Satu paket hanya memakai acuan dari pekerjaan yang sama.");
          var frozen =
              NativeSharedReferences.verifyFrozenProof(
                  proof, site, selectedProjectId, NativeQaBuild.current());
          var kind = frozen.optString("kind");
          var id = frozen.optString("id");
          require(
              Set.of("unit", "plan", "stock", "materialStock", "job").contains(kind)
                  && frozen.optJSONObject("row").optString("site").equals(site)
                  && source.optString("date").compareTo(exportedDate) <= 0,
              "Acuan harus sesuai jenis, lokasi dan tanggal laporan.");
          var allowed =
              (kind.equals("unit") && id.equals(record.optString("unitId")))
                  || (kind.equals("plan")
                      && id.equals(record.optString("planId"))
                      && frozen.optInt("version") == record.optInt("planVersion"))
                  || (kind.equals("stock") && id.equals(record.optString("stockId")))
                  || (kind.equals("materialStock")
                      && id.equals(record.optString("materialStockId")))
                  || (kind.equals("job")
                      && id.equals(record.optString("supportingJobId"))
                      && frozen.optInt("version") == record.optInt("supportingJobVersion"));
          // A plan not named directly may still be allowed through the job snapshot, if that job's
          // id and version match the record and the job names this plan and version.
          if (kind.equals("plan") && !allowed) {
            var stableJob = record.optJSONObject("jobSnapshot");
            var rowCopy = stableJob == null ? null : stableJob.optJSONObject("body");
            allowed = rowCopy != null
                && stableJob.optString("id").equals(record.optString("supportingJobId"))
                && rowCopy.optInt("version") == record.optInt("supportingJobVersion")
                && id.equals(rowCopy.optString("planId"))
                && frozen.optInt("version") == rowCopy.optInt("planVersion");
          }
          // A stock is also allowed when it is one of the counted stocks, or when an item names it
          // as stockId or sourceStockId.
          if (kind.equals("stock") && !allowed) {
            allowed = counted.contains(id);
          }
          var items = record.optJSONArray("items");
          for (int itemIndex = 0; kind.equals("stock") && !allowed && items != null && itemIndex < items.length(); itemIndex++) {
            var item = items.optJSONObject(itemIndex);
            allowed =
                id.equals(item.optString("stockId")) || id.equals(item.optString("sourceStockId"));
          }
          var unitIds = record.optJSONArray("unitIds");
          for (int unitIndex = 0;
              kind.equals("unit") && !allowed && unitIds != null && unitIndex < unitIds.length();
              unitIndex++) allowed = id.equals(unitIds.optString(unitIndex));
          require(allowed, "Bukti acuan hanya disertakan untuk sumber yang dipilih catatan ini.");
          // A reference may not have the same kind and id as any source in the packet, so one
          // record is never both owned and borrowed.
          for (int k = 0; k < sources.length(); k++)
            require(
                !kind.equals(sources.optJSONObject(k).optString("kind"))
                    || !id.equals(sources.optJSONObject(k).optString("id")),
                "Acuan bersama tidak boleh menjadi catatan milik petugas.");
          // Plans and jobs are keyed per version, e.g. "plan:P1@3", so two versions can coexist.
          // Other kinds are keyed by id alone.
          var key = kind + ":" + id + (List.of("plan", "job").contains(kind) ? "@" + frozen.optInt("version") : "");
          var old = result.get(key);
          // A repeated key is accepted only when its bodyHash matches, and it is stored once. The
          // limit applies to distinct keys only.
          require(
              old == null || old.optString("bodyHash").equals(frozen.optString("bodyHash")),
              "Dua versi acuan berbeda memakai identitas yang sama. Kirim dalam paket terpisah.");
          if (old == null) {
            require(result.size() < 2_000, "Bukti acuan paket terlalu banyak.");
            result.put(key, frozen);
          }
        }
      }
    }
    var output = new JSONArray();
    for (var frozen : result.values()) {
      var kind = frozen.optString("kind");
      var row = frozen.optJSONObject("row");
      var body = row.optJSONObject("body");
      String collection;
      JSONObject mapped =
          switch (kind) {
            case "unit" -> {
              collection = "units";
              yield unit(row);
            }
            case "plan" -> {
              collection = "plans";
              yield NativePlanningWire.plan(body, null);
            }
            case "stock" -> {
              collection = "stocks";
              yield stock(row);
            }
            case "materialStock" -> {
              collection = "materialStocks";
              var reference = pick(body, "name", "unit", "location", "minQuantity");
              NativeJson.put(reference, "id", row.optString("id"));
              NativeJson.put(reference, "site", row.optString("site"));
              NativeJson.put(reference, "at", row.optString("updatedAt"));
              NativeJson.put(reference, "photos", new JSONArray());
              NativeJson.put(reference, "history", new JSONArray());
              yield reference;
            }
            case "job" -> {
              collection = "supportingJobs";
              var reference =
                  pick(
                      body,
                      "version",
                      "workType",
                      "name",
                      "targetQuantity",
                      "unit",
                      "location",
                      "latitude",
                      "longitude",
                      "coordinateSource",
                      "pic",
                      "startDate",
                      "planId",
                      "planVersion");
              NativeJson.put(reference, "id", row.optString("id"));
              NativeJson.put(reference, "site", row.optString("site"));
              NativeJson.put(reference, "at", row.optString("updatedAt"));
              NativeJson.put(reference, "history", new JSONArray());
              NativeJson.put(reference, "photos", new JSONArray());
              if (reference.optString("planId").isBlank()) {
                reference.remove("planId");
                reference.remove("planVersion");
              }
              yield reference;
            }
            default -> throw new IllegalArgumentException("Jenis acuan belum dipetakan.");
          };
      // Stock rows go to the logistics catalogue, which is created with empty collections if the
      // packet has none. Every other kind needs its collection already at the packet root.
      var container =
          kind.equals("stock")
              ? packet.optJSONObject("logistics")
              : packet;
      if (container == null) {
        container =
            o(
                "schema", 1,
                "profiles", new JSONArray(),
                "stocks", new JSONArray(),
                "movements", new JSONArray(),
                "transfers", new JSONArray(),
                "stocktakes", new JSONArray(),
                "reconciliations", new JSONArray());
        NativeJson.put(packet, "logistics", container);
      }
      var group = container.optJSONArray(collection);
      require(group != null, "Katalog paket belum lengkap.");
      JSONObject copied = null;
      for (int i = 0; i < group.length(); i++) {
        var candidate = group.optJSONObject(i);
        if (candidate.optString("id").equals(frozen.optString("id"))
            && (!List.of("plan", "job").contains(kind)
                || candidate.optInt("version") == frozen.optInt("version"))) {
          require(copied == null, "Identitas katalog acuan ganda.");
          copied = candidate;
        }
      }
      // A row already in the packet must equal the mapped reference exactly. Only absent rows are
      // appended.
      require(
          copied == null ? true : NativeJson.canonical(copied).equals(NativeJson.canonical(mapped)),
          "Katalog paket berbeda dari versi acuan yang dipilih. Kirim sumber berbeda secara terpisah.");
      if (copied == null) group.put(mapped);
      output.put(frozen);
    }
    return output;
  }

  /**
   * Adds a row to a packet group, or confirms that an identical one is already there. Plans are
   * matched by id and version, other groups by id alone.
   */
  private static void exactDependency(JSONObject packet, String group, JSONObject source) {
    var values = packet.optJSONArray(group);
    require(values != null, "Kelompok acuan layanan belum lengkap.");
    JSONObject old = null;
    int index = -1;
    for (int i = 0; i < values.length(); i++) {
      var value = values.optJSONObject(i);
      if (value.optString("id").equals(source.optString("id"))
          && (!group.equals("plans")
              || value.optInt("version") == source.optInt("version"))) {
        require(old == null, "Acuan layanan ganda.");
        old = value;
        index = i;
      }
    }
    // A plan that differs only in history replaces the existing entry in place, but only when the
    // existing entry has an empty history.
    if (old != null && !canonical(old).equals(canonical(source)) && group.equals("plans")) {
      var left = NativeJson.copy(old); var right = NativeJson.copy(source);
      left.remove("history"); right.remove("history"); var history = old.optJSONArray("history");
      if ((history == null || history.length() == 0) && canonical(left).equals(canonical(right))) {
        try { values.put(index, NativeJson.copy(source)); return; }
        catch (Exception error) { throw new IllegalArgumentException("Riwayat acuan belum dapat dipertahankan.", error); }
      }
    }
    require(old == null || canonical(old).equals(canonical(source)),
        "Dua versi sumber memerlukan acuan berbeda. Pisahkan pengiriman tanpa mengubah sumber.");
    if (old == null) values.put(NativeJson.copy(source));
  }

  /**
   * Returns the body and, for supply reconciliations, each earlier decision record. Every decision
   * must match the body's id and site and have kind "reconciliation".
   */
  private static List<JSONObject> operationalBodies(JSONObject source) {
    var body = source.optJSONObject("body");
    if (body == null) return List.of();
    var values = new ArrayList<JSONObject>();
    values.add(body);
    if (source.optString("sourceType").equals("supply")
        && source.optString("kind").equals("reconciliation")) {
      var history = body.optJSONArray("history");
      for (int i = 0; history != null && i < history.length(); i++) {
        var decision = history.optJSONObject(i).optJSONObject("record");
        require(
            decision != null
                && decision.optString("id").equals(body.optString("id"))
                && decision.optString("kind").equals("reconciliation")
                && decision.optString("site").equals(body.optString("site")),
            "Riwayat keputusan berbeda dari sumber asal.");
        values.add(decision);
      }
    }
    return values;
  }

}
