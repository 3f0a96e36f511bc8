/*
 * Checks, caches and attaches frozen proofs of operational source records that report entries
 * point to. fetchMetadata pages through the server's list of accepted sources, and download
 * fetches one of them. download checks the fetched proof against its listed metadata and then
 * atomically rewrites a per-scope JSON cache file sealed with a cacheHash. list, listAssigned,
 * resolve and choices read that cache back and verify every proof again. select, preserve, resolve
 * and unit keep or read proofs stored on an entry under "sharedOperationalProofs". Reads and
 * writes compare the account scope, permission key and authority revision, so a change of account
 * part-way through fails with an exception.
 */
package id.co.cynolin.admin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeOperationalSources {
  static final String PATH = "/api/work/operational-handoff/sources";
  /**
   * Upper bound in UTF-8 bytes for one serialized proof and for each server response read through
   * operationalRead.
   */
  static final int SOURCE_BYTES = 4 * 1024 * 1024;
  /**
   * Upper bound for the whole cache file; fetchMetadata allows its collected list at most half of
   * this.
   */
  static final int CACHE_BYTES = 16 * 1024 * 1024;
  static final Set<String> KINDS = Set.of("physical", "retase", "fuel", "maintenance", "operation", "assignment", "stocktake");
  /**
   * keys() uses PROOF_KEYS and PROVENANCE_KEYS as both the allowed and the required set, so a
   * proof or provenance object must carry exactly these keys.
   */
  private static final Set<String> PROOF_KEYS = Set.of("kind", "id", "revision", "record", "recordHash", "fingerprint", "wireRecord", "dependencies", "provenance");
  private static final Set<String> RECORD_KEYS = Set.of("id", "kind", "site", "status", "revision", "body", "updatedAt", "department", "title");
  private static final Set<String> PROVENANCE_KEYS = Set.of("receiptId", "projectId", "packetId", "version", "date", "site", "canonicalSite", "contentHash", "acceptedAt", "acceptedBy", "isQA");

  private NativeOperationalSources() {}

  private static JSONObject obj(Object... items) { return NativeSupply.obj(items); }
  private static void need(boolean ok, String message) { if (!ok) throw new IllegalArgumentException(message); }
  private static JSONObject copy(JSONObject source) { return NativeJson.copy(source); }

  /**
   * Fails on a null object, then on any missing required key, then on any key outside the allowed
   * set. For example, a record with "title" passes RECORD_KEYS, but one with an extra "notes" key
   * is rejected.
   */
  private static void keys(JSONObject source, Set<String> allowed, Set<String> required) {
    need(source != null, "Bukti pekerjaan belum lengkap.");
    for (String key : required) need(source.has(key), "Bukti pekerjaan belum lengkap.");
    Iterator<String> fields = source.keys();
    while (fields.hasNext()) {
      need(allowed.contains(fields.next()), "Kolom bukti pekerjaan belum dikenali.");
    }
  }

  /**
   * Accepts only a real String, so numbers and JSON null fail. The string must not be blank, must
   * have no leading or trailing whitespace, must fit within max and must contain no control
   * character. " A1" fails because trimming changes it.
   */
  private static String text(JSONObject source, String key, int max) {
    Object raw = source.opt(key);
    need(raw instanceof String, "Teks bukti pekerjaan belum sah.");
    String value = (String) raw;
    need(!value.isBlank() && value.equals(value.trim()) && value.length() <= max && !value.matches("(?s).*[\\p{Cntrl}].*"), "Teks bukti pekerjaan belum sah.");
    return value;
  }

  /**
   * Accepts only integer-valued numbers above zero. 3.0 returns 3, and 3.5 fails because 3.5
   * differs from its int value 3. A Long 3000000000 wraps to a negative int, so the double and int
   * values differ and it is rejected.
   */
  private static int positive(JSONObject source, String key) {
    Object raw = source.opt(key);
    need(raw instanceof Number && ((Number) raw).doubleValue() == ((Number) raw).intValue() && ((Number) raw).intValue() > 0, "Versi bukti pekerjaan belum sah.");
    return ((Number) raw).intValue();
  }

  private static String hash(JSONObject source, String key) {
    // The limit of 71 is the 7 characters of "sha256:" plus 64 lowercase hex digits; uppercase hex
    // fails the pattern.
    String value = text(source, key, 71);
    need(value.matches("sha256:[a-f0-9]{64}"), "Sidik bukti pekerjaan belum sah.");
    return value;
  }
  /**
   * The parsed Instant is discarded, so this only validates the timestamp. A bad value surfaces as
   * a DateTimeParseException, not through need().
   */
  private static void stamp(JSONObject source, String key) { Instant.parse(text(source, key, 64)); }
  /**
   * Only "BDRL" is rewritten; every other site is its own canonical form.
   */
  private static String canonicalSite(String site) { return site.equals("BDRL") ? "BDLR" : site; }

  /**
   * Managers get all seven kinds. Other roles get their switch list, and six roles also get
   * "stocktake". For example, "warehouse" yields [retase, fuel, stocktake], and an unknown action
   * yields an empty list.
   */
  static List<String> kindsFor(String action, boolean manager) {
    if (manager) return List.of("physical", "retase", "fuel", "maintenance", "operation", "assignment", "stocktake");
    List<String> result = switch (action) {
      case "operator" -> List.of("maintenance", "operation", "assignment");
      case "mechanic" -> List.of("maintenance", "assignment");
      case "warehouse" -> List.of("retase", "fuel");
      case "qc" -> List.of("physical", "retase");
      case "driver" -> List.of("assignment");
      case "fleet" -> List.of("fuel", "maintenance", "operation", "assignment");
      case "pic", "admin" -> List.of("physical", "retase", "fuel", "maintenance", "operation", "assignment");
      case "leadership" -> List.of("physical");
      default -> List.of();
    };
    // "procurement" and "delivery" have no switch case, so for them the result is only
    // [stocktake].
    if (Set.of("pic", "admin", "warehouse", "procurement", "delivery", "leadership").contains(action)) {
      result = new ArrayList<>(result);
      result.add("stocktake");
    }
    // List.copyOf returns an unmodifiable list, including after the ArrayList detour.
    return List.copyOf(result);
  }

  static String label(String kind) {
    return switch (kind) {
      case "physical" -> "Realisasi pekerjaan";
      case "retase" -> "Retase material";
      case "fuel" -> "Pemakaian BBM";
      case "maintenance" -> "Keluhan & perawatan";
      case "operation" -> "Operasional & meter unit";
      case "assignment" -> "Penugasan unit";
      case "stocktake" -> "Hasil hitung gudang";
      default -> "Pekerjaan";
    };
  }

  /**
   * Checks that a provenance object belongs to the given site and project. The receipt and packet
   * ids must pass the account-id format check, and the stored canonicalSite must equal
   * canonicalSite(site).
   */
  private static void provenance(JSONObject wire, String site, String project, boolean qa) {
    keys(wire, PROVENANCE_KEYS, PROVENANCE_KEYS);
    need(NativeAccountStorage.accountId(text(wire, "receiptId", 36))
        && NativeAccountStorage.accountId(text(wire, "packetId", 36))
        && text(wire, "projectId", 100).equals(project)
        && text(wire, "site", 80).equals(site)
        && text(wire, "canonicalSite", 80).equals(canonicalSite(site)),
        "Tanda terima berasal dari pekerjaan berbeda.");
    positive(wire, "version");
    need(NativeRules.validDate(text(wire, "date", 10)), "Tanggal sumber belum sah.");
    hash(wire, "contentHash");
    stamp(wire, "acceptedAt");
    // isQA must be an actual Boolean. A QA provenance is accepted only when qa is true, while a
    // non-QA provenance is accepted in either mode.
    need(wire.opt("isQA") instanceof Boolean && (qa || !wire.optBoolean("isQA")), "Mode uji sumber berbeda dari layanan.");
    JSONObject actor = wire.optJSONObject("acceptedBy");
    // acceptedBy must be an object holding exactly id and displayName, both valid text.
    keys(actor, Set.of("id", "displayName"), Set.of("id", "displayName"));
    text(actor, "id", 200);
    text(actor, "displayName", 240);
  }

  /**
   * Checks run in this order: shape, kind and id, revision, hash and fingerprint, record identity
   * and status, the stocktake body mirror, recomputation of the record hash, provenance,
   * dependencies, and last the total size. The first failed check throws IllegalArgumentException.
   * On success the result of NativeJson.copy on the input is returned.
   */
  static JSONObject verifyFrozenProof(JSONObject input, String site, String project, boolean qa) {
    keys(input, PROOF_KEYS, PROOF_KEYS);
    String kind = text(input, "kind", 30);
    String id = text(input, "id", 160);
    need(KINDS.contains(kind), "Jenis sumber belum didukung.");
    int revision = positive(input, "revision");
    String recordHash = hash(input, "recordHash");
    // The fingerprint is the hex part of recordHash alone. For recordHash "sha256:" followed by 64
    // hex digits, fingerprint must be exactly those 64 digits.
    need(text(input, "fingerprint", 64).equals(recordHash.substring("sha256:".length())), "Sidik asli sumber tidak cocok.");
    JSONObject record = input.optJSONObject("record");
    keys(record, RECORD_KEYS, Set.of("id", "kind", "site", "status", "revision", "body", "updatedAt"));
    need(text(record, "id", 160).equals(id) && text(record, "kind", 30).equals(kind)
        && text(record, "site", 80).equals(site)
        && text(record, "status", 20).equals(kind.equals("stocktake") ? "recorded" : "saved")
        && positive(record, "revision") == revision && record.optJSONObject("body") != null,
        "Identitas sumber berbeda dari isinya.");
    stamp(record, "updatedAt");
    // A stocktake body must repeat the record's id, kind, site, status and revision, and its "at"
    // must equal the record's updatedAt.
    if (kind.equals("stocktake")) {
      JSONObject body = record.optJSONObject("body");
      need(body.optString("id").equals(id) && body.optString("kind").equals(kind)
          && body.optString("site").equals(site) && body.optString("status").equals("recorded")
          && body.optInt("revision") == revision && body.optString("at").equals(record.optString("updatedAt")),
          "Hasil hitung berbeda dari sumber logistik asli.");
    }
    // The stored recordHash must equal a fresh NativeOffice.hash of the record. Any change to the
    // record, body included, makes this check fail.
    need(recordHash.equals(NativeOffice.hash(record)), "Isi atau foto sumber berbeda dari sidik server.");
    provenance(input.optJSONObject("provenance"), site, project, qa);
    JSONObject dependencies = input.optJSONObject("dependencies");
    JSONObject wireRecord = input.optJSONObject("wireRecord");
    // dependencies must hold exactly the plans and units arrays. Of wireRecord only the id and
    // site are compared here.
    keys(dependencies, Set.of("plans", "units"), Set.of("plans", "units"));
    need(dependencies.optJSONArray("plans") != null && dependencies.optJSONArray("units") != null
        && wireRecord != null && wireRecord.optString("id").equals(id) && wireRecord.optString("site").equals(site),
        "Acuan dan bukti layanan sumber belum lengkap.");
    // The size is measured on the whole input, wireRecord and dependencies included.
    need(input.toString().getBytes(StandardCharsets.UTF_8).length <= SOURCE_BYTES, "Satu sumber melebihi batas pembacaan aman.");
    return copy(input);
  }

  /**
   * Uses the project assigned to the site and a scope built with no office, and requires retained
   * authority before verifying. QA acceptance follows scope.localPreview().
   */
  static JSONObject verifyStoredProof(NativeStore store, String site, JSONObject input) throws Exception {
    String project = NativeSharedReferences.assignedProjectId(store, site);
    NativeSharedReferences.Scope scope = NativeSharedReferences.scope(store, null, site, project);
    NativeSharedReferences.requireRetainedAuthority(store, scope);
    return verifyFrozenProof(input, site, project, scope.localPreview());
  }

  /**
   * Identifies one accepted version: kind|id|recordHash|receiptId. The same record content
   * accepted under two receipts gives two keys. Assumes a provenance object is present, which
   * verifyFrozenProof guarantees.
   */
  private static String key(JSONObject source) {
    return source.optString("kind") + "|" + source.optString("id") + "|" + source.optString("recordHash") + "|" + source.optJSONObject("provenance").optString("receiptId");
  }

  /**
   * One cache file per scope key, placed in a fixed directory under the app files dir. The
   * directory is created on demand and must not be a symbolic link.
   */
  private static File file(NativeStore store, NativeSharedReferences.Scope scope) throws Exception {
    File directory = new File(store.context().getFilesDir(), "operational-sources-v1");
    need(directory.isDirectory() || directory.mkdirs(), "Penyimpanan sumber belum tersedia.");
    need(!Files.isSymbolicLink(directory.toPath()), "Penyimpanan sumber tidak sah.");
    return new File(directory, scope.key() + ".json");
  }

  /**
   * A missing file means an empty cache. An existing file must be a regular, non-symlinked,
   * non-empty file of at most CACHE_BYTES.
   */
  private static JSONArray cached(NativeStore store, NativeSharedReferences.Scope scope) throws Exception {
    NativeSharedReferences.requireRetainedAuthority(store, scope);
    File file = file(store, scope);
    if (!file.exists()) return new JSONArray();
    need(file.isFile() && !Files.isSymbolicLink(file.toPath()) && file.length() > 0 && file.length() <= CACHE_BYTES, "Salinan sumber tidak sah.");
    JSONObject wire = NativeOffice.parseResponse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    keys(wire, Set.of("schema", "scope", "sources", "cacheHash"), Set.of("schema", "scope", "sources", "cacheHash"));
    // cacheHash covers the object without itself, matching how download computes it before adding
    // the field.
    JSONObject unsigned = copy(wire);
    unsigned.remove("cacheHash");
    // The stored scope must canonically equal the current scope, so a file written under another
    // account or project is rejected.
    need(wire.optInt("schema") == 1 && NativeOffice.canonical(scope.json()).equals(NativeOffice.canonical(wire.optJSONObject("scope")))
        && hash(wire, "cacheHash").equals(NativeOffice.hash(unsigned)) && wire.optJSONArray("sources") != null,
        "Salinan sumber berubah atau berasal dari akun berbeda.");
    JSONArray sources = wire.optJSONArray("sources");
    need(sources.length() <= 10000, "Jumlah sumber terlalu besar.");
    Set<String> seen = new HashSet<>();
    for (int index = 0; index < sources.length(); index++) {
      // Every cached proof is verified again against the scope's site, project and preview mode.
      // Two entries with the same key fail the whole read.
      need(seen.add(key(verifyFrozenProof(sources.optJSONObject(index), scope.site(), scope.projectId(), scope.localPreview()))), "Salinan sumber berulang.");
    }
    // Returns the array as parsed from the file, not the verified copies.
    return sources;
  }

  /**
   * Reads through a scope built with no office, for the site's assigned project.
   */
  static JSONArray listAssigned(NativeStore store, String site, String kind) throws Exception {
    return list(store, null, site, NativeSharedReferences.assignedProjectId(store, site), kind);
  }

  /**
   * Returns proofs of one kind whose provenance isQA equals the selected mode. When several proofs
   * share an id, the latest one is kept.
   */
  static JSONArray list(NativeStore store, NativeOffice office, String site, String project, String kind) throws Exception {
    need(KINDS.contains(kind), "Jenis sumber belum didukung.");
    NativeSharedReferences.Scope scope = NativeSharedReferences.scope(store, office, site, project);
    boolean mode = NativeSharedReferences.selectedMode(store, site, project);
    JSONArray cache = cached(store, scope);
    JSONArray result = new JSONArray();
    Map<String, JSONObject> sources = new LinkedHashMap<>();
    for (int index = 0; index < cache.length(); index++) {
      JSONObject source = cache.optJSONObject(index);
      if (!source.optString("kind").equals(kind) || source.optJSONObject("provenance").optBoolean("isQA") != mode) continue;
      JSONObject previous = sources.get(source.optString("id"));
      // acceptedAt values are compared as strings, and the later string wins. On a tie the first
      // one seen stays, and the LinkedHashMap keeps each id in the position where it first
      // appeared.
      if (previous == null || source.optJSONObject("provenance").optString("acceptedAt").compareTo(previous.optJSONObject("provenance").optString("acceptedAt")) > 0) {
        sources.put(source.optString("id"), source);
      }
    }
    for (JSONObject source : sources.values()) result.put(copy(source));
    // The scope is built again after the read, so an account switch during it fails the call
    // instead of returning the other account's data.
    need(scope.equals(NativeSharedReferences.scope(store, office, site, project)), "Akun berubah saat membaca sumber.");
    return result;
  }

  /**
   * Finds the entry's proof with the given kind and id. Several matches are allowed only when they
   * share the same key. Returns null for a null entry or when nothing matches.
   */
  static JSONObject proof(JSONObject entry, String kind, String id) {
    JSONArray values = entry == null ? null : entry.optJSONArray("sharedOperationalProofs");
    JSONObject found = null;
    for (int index = 0; values != null && index < values.length(); index++) {
      JSONObject value = values.optJSONObject(index);
      if (value == null || !value.optString("kind").equals(kind) || !value.optString("id").equals(id)) continue;
      need(found == null || key(found).equals(key(value)), "Dua versi sumber dipilih untuk pekerjaan yang sama.");
      found = value;
    }
    return found == null ? null : copy(found);
  }

  /**
   * Tells whether the entry really points at the proof's id through the field that belongs to the
   * proof's kind. For example, a fuel proof counts only when its id equals sourceActivityId.
   */
  private static boolean used(JSONObject entry, JSONObject proof) {
    String value = proof.optString("id");
    return switch (proof.optString("kind")) {
      case "physical" -> value.equals(entry.optString("sourceReportId"));
      case "retase", "fuel" -> value.equals(entry.optString("sourceActivityId"));
      case "assignment" -> value.equals(entry.optString("sourceAssignmentId"));
      case "stocktake" -> value.equals(entry.optString("stocktakeId"));
      case "maintenance" -> value.equals(entry.optString("parentSourceId"));
      case "operation" -> value.equals(entry.optString("sourceMeterId"));
      default -> value.equals(entry.optString(""));
    };
  }

  /**
   * Rebuilds the entry's proof list from two passes. The first verifies each new proof that the
   * entry references and drops the ones it does not reference. The second carries referenced
   * proofs over from the previous entry and forbids swapping them for a different version.
   */
  static void preserve(NativeStore store, String site, JSONObject entry, JSONObject previous) throws Exception {
    Map<String, JSONObject> used = new LinkedHashMap<>();
    JSONArray updated = entry.optJSONArray("sharedOperationalProofs");
    JSONArray old = previous == null ? null : previous.optJSONArray("sharedOperationalProofs");
    // If the key is present it must hold an array; any other value type is rejected.
    need(!entry.has("sharedOperationalProofs") || updated != null, "Bukti sumber belum lengkap.");
    for (int index = 0; updated != null && index < updated.length(); index++) {
      JSONObject proof = updated.optJSONObject(index);
      need(proof != null, "Bukti sumber belum lengkap.");
      if (used(entry, proof)) {
        JSONObject verified = verifyStoredProof(store, site, proof);
        // Two proofs for the same kind|id are allowed only if they are the same version by key.
        need(used.putIfAbsent(proof.optString("kind") + "|" + proof.optString("id"), verified) == null || key(used.get(proof.optString("kind") + "|" + proof.optString("id"))).equals(key(verified)), "Satu pekerjaan memakai dua versi sumber berbeda.");
      }
    }
    for (int index = 0; old != null && index < old.length(); index++) {
      JSONObject proof = old.optJSONObject(index);
      if (proof == null || !used(entry, proof)) continue;
      String proofKey = proof.optString("kind") + "|" + proof.optString("id");
      JSONObject current = used.get(proofKey);
      // previous cannot be null here, because old is non-null only when previous is non-null. This
      // covers a cancelled reconciliation that comes back recorded against the same stocktakeId,
      // whose stocktake proof may then change version.
      boolean sourceOnlyStocktakeRevision = proof.optString("kind").equals("stocktake")
          && previous.optString("kind").equals("reconciliation") && previous.optString("status").equals("cancelled")
          && entry.optString("kind").equals("reconciliation") && entry.optString("status").equals("recorded")
          && proof.optString("id").equals(entry.optString("stocktakeId"));
      // Outside that case, a still-referenced old proof must canonically equal the new one. This
      // blocks a correction from silently switching source versions.
      need(current == null || NativeOffice.canonical(current).equals(NativeOffice.canonical(proof)) || sourceOnlyStocktakeRevision, "Koreksi mempertahankan bukti sumber semula. Batalkan keputusan lama sebelum memeriksa hasil hitung yang diperbarui.");
      // When the new entry lacks the proof, the old one is verified again and carried over. In the
      // stocktake case with a new proof present, the new version is kept.
      if (!sourceOnlyStocktakeRevision || current == null) used.put(proofKey, verifyStoredProof(store, site, proof));
    }
    JSONArray sources = new JSONArray();
    for (JSONObject proof : used.values()) sources.put(proof);
    // At most 10 proofs and 8 MiB of serialized JSON per entry.
    need(sources.length() <= 10 && sources.toString().getBytes(StandardCharsets.UTF_8).length <= 8 * 1024 * 1024, "Bukti sumber terlalu besar untuk satu laporan.");
    // An empty result removes the key instead of storing an empty array.
    if (sources.length() == 0) entry.remove("sharedOperationalProofs");
    else NativeJson.put(entry, "sharedOperationalProofs", sources);
  }

  /**
   * Verifies the input, removes any existing proof with the same kind and id, and appends the new
   * one at the end. It does not check whether the entry references the proof, while preserve drops
   * proofs the entry does not reference.
   */
  static void select(NativeStore store, String site, JSONObject entry, JSONObject input) throws Exception {
    JSONObject proof = verifyStoredProof(store, site, input);
    JSONArray old = entry.optJSONArray("sharedOperationalProofs");
    JSONArray sources = new JSONArray();
    for (int index = 0; old != null && index < old.length(); index++) {
      JSONObject source = old.optJSONObject(index);
      if (source == null || (source.optString("kind").equals(proof.optString("kind")) && source.optString("id").equals(proof.optString("id")))) continue;
      sources.put(copy(source));
    }
    sources.put(proof);
    need(sources.length() <= 10 && sources.toString().getBytes(StandardCharsets.UTF_8).length <= 8 * 1024 * 1024, "Acuan terpilih melebihi batas satu laporan. Pisahkan pekerjaan sebelum menyimpan.");
    NativeJson.put(entry, "sharedOperationalProofs", sources);
  }

  /**
   * A proof already stored on the entry takes precedence and is verified again. Otherwise the
   * cache of the assigned project is searched by id. Returns null when neither has it.
   */
  static JSONObject resolve(NativeStore store, String site, JSONObject entry, String kind, String id) throws Exception {
    JSONObject proof = proof(entry, kind, id);
    if (proof != null) return verifyStoredProof(store, site, proof);
    JSONArray sources = listAssigned(store, site, kind);
    for (int index = 0; index < sources.length(); index++) {
      JSONObject record = sources.optJSONObject(index);
      if (record.optString("id").equals(id)) return record;
    }
    return null;
  }

  /**
   * Looks up unitId only in dependencies.units of proofs the entry references. Each match must be
   * on the same site, and repeated matches must be canonically equal.
   */
  static JSONObject unit(NativeStore store, String site, JSONObject entry, String unitId) throws Exception {
    JSONArray proofs = entry == null ? null : entry.optJSONArray("sharedOperationalProofs");
    JSONObject result = null;
    for (int index = 0; proofs != null && index < proofs.length(); index++) {
      JSONObject wire = proofs.optJSONObject(index);
      if (wire == null || !used(entry, wire)) continue;
      JSONObject proof = verifyStoredProof(store, site, wire);
      JSONArray units = proof.optJSONObject("dependencies").optJSONArray("units");
      for (int unitIndex = 0; unitIndex < units.length(); unitIndex++) {
        JSONObject source = units.optJSONObject(unitIndex);
        if (source == null || !source.optString("id").equals(unitId)) continue;
        need(source.optString("site").equals(site), "Unit sumber berbeda lokasi.");
        if (result != null) need(NativeOffice.canonical(result).equals(NativeOffice.canonical(source)), "Sumber terpilih memakai versi unit berbeda. Pisahkan laporan sesuai penugasannya.");
        result = source;
      }
    }
    if (result == null) return null;
    String meter = result.optString("meter");
    // A meter value of "none" is shown as "Tanpa meter"; any other value outside the four allowed
    // labels is rejected.
    if (meter.equals("none")) meter = "Tanpa meter";
    need(List.of("HM", "KM", "HM+KM", "Tanpa meter").contains(meter) && !result.optString("code").isBlank() && !result.optString("type").isBlank(), "Identitas unit sumber belum lengkap.");
    // Builds a unit-shaped record with status "saved". The unit code serves as the title.
    return obj("id", unitId, "kind", "unit", "site", site, "status", "saved", "title", result.optString("code"),
        "body", obj("code", result.optString("code"), "type", result.optString("type"), "meter", meter));
  }

  /**
   * action is passed as the kind to listAssigned, so it must be one of KINDS or list throws. Each
   * choice is the record with its whole proof embedded under _operationalProof.
   */
  static JSONArray choices(NativeStore store, String site, String action) throws Exception {
    JSONArray assigned = listAssigned(store, site, action);
    JSONArray result = new JSONArray();
    for (int index = 0; index < assigned.length(); index++) {
      JSONObject source = assigned.optJSONObject(index);
      JSONObject record = copy(source.optJSONObject("record"));
      NativeJson.put(record, "_operationalProof", source);
      result.put(record);
    }
    return result;
  }

  private static String encode(String value) {
    // UTF-8 is always supported, so the catch only satisfies the checked exception. URLEncoder
    // uses form encoding, which turns a space into '+'.
    try { return URLEncoder.encode(value, "UTF-8"); } catch (UnsupportedEncodingException error) { throw new IllegalStateException(error); }
  }

  /**
   * The response envelope must echo the scope's actor, project and site and the requested kind.
   * readOnly must be Boolean true, and localPreview must equal the scope's flag.
   */
  private static void response(JSONObject wire, NativeSharedReferences.Scope scope, String kind) {
    need(wire.optInt("schema") == 1 && wire.opt("readOnly") instanceof Boolean && wire.optBoolean("readOnly")
        && wire.optString("actorId").equals(scope.actorId()) && wire.optString("projectId").equals(scope.projectId())
        && wire.optString("site").equals(scope.site()) && wire.optString("kind").equals(kind)
        && wire.opt("localPreview") instanceof Boolean && wire.optBoolean("localPreview") == scope.localPreview(),
        "Jawaban sumber berbeda dari akun, site atau layanan ini.");
  }

  /**
   * Requires a non-null office, because its permissionContextKey is read. Follows nextCursor for
   * at most 128 pages and collects validated metadata items of the selected QA mode.
   */
  static JSONArray fetchMetadata(NativeStore store, NativeOffice office, String site, String project, String kind, String asOf) throws Exception {
    long generation = NativeSiteDataLifecycle.generation(store, site);
    need(KINDS.contains(kind) && NativeRules.validDate(asOf), "Pilih jenis dan tanggal sumber.");
    NativeSharedReferences.Scope scope = NativeSharedReferences.scope(store, office, site, project);
    long revision = NativeSharedReferences.authorityRevision(store);
    boolean mode = NativeSharedReferences.selectedMode(store, site, project);
    String permissionKey = office.permissionContextKey();
    String cursor = "";
    Set<String> cursors = new HashSet<>();
    Set<String> keys = new HashSet<>();
    JSONArray result = new JSONArray();
    int bytes = 0;
    for (int page = 0; page < 128; page++) {
      // asOf goes into the query unencoded, after the NativeRules.validDate check.
      JSONObject wire = office.operationalRead(site, project, PATH + "?projectId=" + encode(project) + "&kind=" + encode(kind) + "&asOf=" + asOf + (cursor.isEmpty() ? "" : "&cursor=" + encode(cursor)), SOURCE_BYTES);
      response(wire, scope, kind);
      need(wire.optString("asOf").equals(asOf) && wire.optJSONArray("sources") != null && wire.opt("hasMore") instanceof Boolean, "Daftar sumber belum lengkap.");
      JSONArray items = wire.optJSONArray("sources");
      for (int index = 0; index < items.length(); index++) {
        JSONObject item = items.optJSONObject(index);
        // Each item needs kind, id, revision, recordHash and provenance. summary is optional, and
        // when present it may only hold the five listed string fields.
        keys(item, Set.of("kind", "id", "revision", "recordHash", "provenance", "summary"), Set.of("kind", "id", "revision", "recordHash", "provenance"));
        if (item.has("summary")) {
          JSONObject summary = item.optJSONObject("summary");
          keys(summary, Set.of("person", "unitCode", "description", "date", "state"), Set.of());
          Iterator<String> summaryKeys = summary.keys();
          while (summaryKeys.hasNext()) {
            String summaryKey = summaryKeys.next();
            Object value = summary.opt(summaryKey);
            need(value instanceof String && !((String) value).isBlank() && ((String) value).length() <= 240 && !((String) value).matches("(?s).*[\\p{Cntrl}].*"), "Ringkasan pekerjaan belum sah.");
            if (summaryKey.equals("date")) need(NativeRules.validDate((String) value), "Tanggal ringkasan belum sah.");
          }
        }
        need(item.optString("kind").equals(kind), "Jenis daftar sumber berbeda.");
        text(item, "id", 160);
        positive(item, "revision");
        hash(item, "recordHash");
        provenance(item.optJSONObject("provenance"), site, project, scope.localPreview());
        String identity = item.optString("id") + "|" + item.optString("recordHash") + "|" + item.optJSONObject("provenance").optString("receiptId");
        // Items of the other QA mode are still validated but not returned. An item repeated on a
        // later page with the same id, hash and receipt is skipped silently.
        if (item.optJSONObject("provenance").optBoolean("isQA") == mode && keys.add(identity)) {
          bytes += item.toString().getBytes(StandardCharsets.UTF_8).length;
          // The limits are 10000 items and half of CACHE_BYTES, about 8 MiB, of item JSON.
          need(result.length() < 10000 && bytes <= CACHE_BYTES / 2, "Daftar sumber terlalu besar; persempit tanggal.");
          result.put(copy(item));
        }
      }
      // Checked after every page, so a change of account, permission context or authority revision
      // during paging aborts the listing.
      boolean stable = scope.equals(NativeSharedReferences.scope(store, office, site, project))
          && permissionKey.equals(office.permissionContextKey()) && revision == NativeSharedReferences.authorityRevision(store);
      need(stable, "Akun berubah saat membaca daftar sumber.");
      if (!wire.optBoolean("hasMore")) {
        // On the last page nextCursor must be JSON null. The site data generation must also be
        // unchanged since the start.
        need(wire.isNull("nextCursor"), "Penanda akhir daftar belum sah.");
        NativeSiteDataLifecycle.requireGeneration(store, site, generation);
        return result;
      }
      cursor = text(wire, "nextCursor", 500);
      // A cursor seen earlier means the server is looping. For example, if page 2 returns the
      // cursor that page 1 returned, the call fails.
      need(cursors.add(cursor), "Daftar sumber berulang.");
    }
    // Reached only when 128 pages all report hasMore; the cache file is not touched.
    throw new IllegalArgumentException("Daftar sumber terlalu panjang. Salinan perangkat tetap dipertahankan.");
  }

  /**
   * Fetches the full proof for one listed item and checks it against the listing. Inside the site
   * lease it then replaces that version in the cache file.
   */
  static JSONObject download(NativeStore store, NativeOffice office, String site, String project, JSONObject listed) throws Exception {
    long generation = NativeSiteDataLifecycle.generation(store, site);
    String kind = listed.optString("kind");
    need(KINDS.contains(kind), "Jenis sumber belum didukung.");
    NativeSharedReferences.Scope scope = NativeSharedReferences.scope(store, office, site, project);
    long revision = NativeSharedReferences.authorityRevision(store);
    String permissionKey = office.permissionContextKey();
    // listed must carry a provenance object. Its receiptId is format-checked before it goes into
    // the URL path.
    String receipt = listed.optJSONObject("provenance").optString("receiptId");
    need(NativeAccountStorage.accountId(receipt), "Tanda terima sumber belum sah.");
    JSONObject wire = office.operationalRead(site, project, PATH + "/" + receipt + "?projectId=" + encode(project) + "&kind=" + encode(kind) + "&sourceId=" + encode(listed.optString("id")), SOURCE_BYTES);
    response(wire, scope, kind);
    // contentHash covers the envelope without itself.
    JSONObject unsigned = copy(wire);
    unsigned.remove("contentHash");
    need(hash(wire, "contentHash").equals(NativeOffice.hash(unsigned)), "Jawaban sumber berubah saat dibaca.");
    JSONObject proof = verifyFrozenProof(wire.optJSONObject("source"), site, project, scope.localPreview());
    // The downloaded proof must match the listed id, revision, recordHash and canonical
    // provenance. A source that changed between listing and download is therefore refused.
    need(proof.optString("id").equals(listed.optString("id")) && proof.optInt("revision") == listed.optInt("revision")
        && proof.optString("recordHash").equals(listed.optString("recordHash"))
        && NativeOffice.canonical(proof.optJSONObject("provenance")).equals(NativeOffice.canonical(listed.optJSONObject("provenance"))),
        "Sumber berubah sejak daftar dibaca. Perbarui daftar.");
    // Holding the site lease serializes this read-modify-write of the cache with other code that
    // locks the same lease object. Generation, scope, permission and revision are checked again
    // inside it.
    synchronized (NativeSiteDataLifecycle.lease(store, site)) {
      NativeSiteDataLifecycle.requireGeneration(store, site, generation);
      need(scope.equals(NativeSharedReferences.scope(store, office, site, project)) && permissionKey.equals(office.permissionContextKey())
          && revision == NativeSharedReferences.authorityRevision(store), "Akun berubah sebelum sumber disimpan.");
      // Accepted photos are staged before the cache is written.
      NativeRecovery.stageAcceptedOperationalPhotos(store, proof, scope);
      JSONArray cache = cached(store, scope);
      JSONArray result = new JSONArray();
      // Only an entry with the same key is replaced. Other versions of the same id stay, and list
      // later keeps the one with the latest acceptedAt.
      for (int index = 0; index < cache.length(); index++) if (!key(cache.optJSONObject(index)).equals(key(proof))) result.put(cache.optJSONObject(index));
      result.put(proof);
      JSONObject nextCache = obj("schema", 1, "scope", scope.json(), "sources", result);
      // The hash is taken before cacheHash is added, which is the form that cached() verifies.
      NativeJson.put(nextCache, "cacheHash", NativeOffice.hash(nextCache));
      byte[] serialized = nextCache.toString().getBytes(StandardCharsets.UTF_8);
      need(serialized.length <= CACHE_BYTES, "Penyimpanan acuan penuh. Catatan dan sumber lama tetap dipertahankan.");
      File destination = file(store, scope);
      // A unique temporary name in the same directory keeps the ATOMIC_MOVE within one file
      // system.
      File temporary = new File(destination.getParentFile(), scope.key() + "-" + UUID.randomUUID() + ".tmp");
      try {
        try (FileOutputStream output = new FileOutputStream(temporary)) {
          output.write(serialized);
          // The data is synced to disk before the rename, so the file that replaces the cache has
          // its full contents on storage.
          output.getFD().sync();
        }
        // Checked again after the slow write, so a lifecycle or account change while writing
        // leaves the old cache file in place.
        NativeSiteDataLifecycle.requireGeneration(store, site, generation);
        need(scope.equals(NativeSharedReferences.scope(store, office, site, project)) && permissionKey.equals(office.permissionContextKey())
            && revision == NativeSharedReferences.authorityRevision(store), "Akses berubah sebelum sumber disimpan.");
        Files.move(temporary.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        // Runs after the move, so a failure here reports the change while the new cache file stays
        // in place.
        need(revision == NativeSharedReferences.authorityRevision(store)
            && scope.equals(NativeSharedReferences.scope(store, office, site, project)), "Akses berubah; periksa sumber kembali.");
        // The project is recorded as reviewed only after the cache is stored.
        NativeSharedReferences.rememberReviewedProject(store, office, scope);
        return copy(proof);
      } finally {
        // After a successful move the temporary file no longer exists, so this only removes
        // leftovers from a failed write or check.
        Files.deleteIfExists(temporary.toPath());
      }
    }
  }
}
