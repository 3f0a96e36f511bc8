/*
 * Turns an array of frozen source records into one service payload of plans, reports, activities,
 * tasks and revisions, and throws IllegalArgumentException through require on anything
 * inconsistent. map first walks the whole source with collectPlans, so every saved plan and every
 * embedded planSnapshot is gathered under an id@version key before any record is mapped. It then
 * maps each top-level record by kind. report, activity and task each check their record's
 * planSnapshot through baseline, and rebuild older saved states from the history array as
 * revisions.
 */
package id.co.cynolin.admin;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativePlanningWire {
  private NativePlanningWire() {}

  /**
   * Rule breaks found by this class surface as IllegalArgumentException carrying the given
   * message.
   */
  private static void require(boolean condition, String message) {
    if (!condition) throw new IllegalArgumentException(message);
  }

  /**
   * Copies only the listed keys that exist and are not JSONObject.NULL, so absent and
   * explicit-null fields both end up missing from the result rather than present as null.
   */
  private static JSONObject pick(JSONObject source, String... keys) {
    require(source != null, "Sumber rencana belum lengkap.");
    JSONObject result = new JSONObject();
    for (String key : keys) if (source.has(key) && source.opt(key) != JSONObject.NULL) NativeJson.put(result, key, source.opt(key));
    return result;
  }
  private static JSONObject jsonOf(Object... value) { return NativePlanning.obj(value); }
  /**
   * With report true, each photo from NativeOffice.photos has its dataUrl moved to url and its id
   * removed. With false, the list is returned as NativeOffice.photos built it.
   */
  private static JSONArray photos(JSONArray photos, boolean report) throws Exception {
    JSONArray result = NativeOffice.photos(photos);
    if (report) for (int i = 0; i < result.length(); i++) {
      JSONObject value = result.optJSONObject(i); NativeJson.put(value, "url", value.optString("dataUrl"));
      value.remove("dataUrl"); value.remove("id");
    }
    return result;
  }

  /**
   * Requires a positive version and a non-blank id and site, then keeps only the listed fields
   * plus the mapped history and photos. routeGeometry and quarry must survive the pick as objects.
   * The schedule check runs on the source plan against its own lengthM.
   */
  static JSONObject plan(JSONObject plan, JSONArray history) throws Exception {
    require(plan != null && plan.optInt("version") > 0 && !plan.optString("id").isBlank() && !plan.optString("site").isBlank(), "Versi rencana beku belum lengkap.");
    JSONObject value = pick(plan, "id", "site", "person", "jobDesk", "date", "roadId", "workType", "startM", "endM", "lengthM", "startDate", "endDate", "weekly", "dailyTargets", "version", "createdAt", "routeGeometry", "quarry");
    require(value.optJSONObject("routeGeometry") != null && value.optJSONObject("quarry") != null, "Rencana memerlukan geometri dan quarry sumber yang lengkap.");
    NativePlanning.haulZone(plan);
    NativePlanSchedule.validate(plan, plan.optDouble("lengthM"));
    NativeJson.put(value, "history", NativeOffice.history(history));
    NativeJson.put(value, "photos", photos(plan.optJSONArray("photos"), false)); NativeJson.put(value, "quarryPhotos", photos(plan.optJSONArray("quarryPhotos"), false));
    return value;
  }

  /**
   * Accepts only physical records that are saved or void; a saved status is published as sent, and
   * void stays void. Photos use the report form, with url instead of dataUrl. geoFix is checked
   * only when the body has that key.
   */
  static JSONObject report(JSONObject record) throws Exception {
    require(record != null && record.optString("kind").equals("physical") && List.of("saved", "void").contains(record.optString("status")), "Pemetaan progres memerlukan sumber fisik tersimpan atau dibatalkan.");
    JSONObject body = record.optJSONObject("body"); baseline(body, record.optString("site"));
    JSONObject value = pick(body, "person", "jobDesk", "planId", "planVersion", "roadId", "workType", "date", "fromM", "toM", "lengthM", "geoFix");
    NativeJson.put(value, "id", record.optString("id")); NativeJson.put(value, "site", record.optString("site")); NativeJson.put(value, "note", body.optString("note"));
    NativeJson.put(value, "status", !record.optString("status").equals("void") ? "sent" : "void"); NativeJson.put(value, "photos", photos(body.optJSONArray("photos"), true));
    NativeJson.put(value, "history", NativeOffice.history(record.optJSONArray("history")));
    if (body.has("geoFix")) require(NativeLocationCapture.valid(body.optJSONObject("geoFix")), "Lokasi fisik sumber belum sah.");
    return value;
  }

  /**
   * Only saved retase records are accepted. The stored haulZoneSnapshot must equal, in canonical
   * form, the zone NativePlanning.haulZone derives from the body's plan snapshot, so a record is
   * never rebound to a different zone.
   */
  static JSONObject activity(JSONObject record) throws Exception {
    require(record != null && record.optString("kind").equals("retase") && record.optString("status").equals("saved"), "Pemetaan retase memerlukan sumber tersimpan yang belum dibatalkan.");
    JSONObject body = record.optJSONObject("body"); JSONObject plan = baseline(body, record.optString("site"));
    JSONObject zone = body.optJSONObject("haulZoneSnapshot"); require(zone != null && NativeJson.canonical(zone).equals(NativeJson.canonical(NativePlanning.haulZone(plan))), "Snapshot zona retase berbeda dari versi sumber; paket tidak diikat ulang.");
    JSONObject value = pick(body, "rit", "material", "quantity", "unit", "measurement", "person", "jobDesk");
    NativeJson.put(value, "asal", body.optString("origin")); NativeJson.put(value, "tujuan", body.optString("destination"));
    if (!body.optString("note").isBlank()) NativeJson.put(value, "catatan", body.optString("note")); NativeJson.put(value, "haulZoneSnapshot", NativeOffice.canonical(zone));
    // Every field in data must be a String. Picked fields keep their source type, so a numeric
    // quantity, for example, fails here instead of being converted. Origin, destination and note
    // are read with optString and always pass.
    for (Iterator<String> it = value.keys(); it.hasNext();) require(value.opt(it.next()) instanceof String, "Data retase untuk layanan harus mempertahankan isian teks sumber.");
    return jsonOf("id", record.optString("id"), "site", record.optString("site"), "unitId", body.optString("unitId"), "kind", "Retase", "date", body.optString("date"), "data", value, "status", "sent", "at", record.optString("updatedAt"), "photos", photos(body.optJSONArray("photos"), false), "history", NativeOffice.history(record.optJSONArray("history")));
  }

  /**
   * Returns the single-state shape of an assignment. Void records throw, so both current records
   * and history snapshots passed here must be saved. photos appears only when the body has at
   * least one.
   */
  private static JSONObject taskRecord(JSONObject record) throws Exception {
    require(record.optString("status").equals("saved"), "Penugasan dibatalkan tidak mempunyai representasi penugasan aktif pada kontrak layanan.");
    JSONObject body = record.optJSONObject("body"); baseline(body, record.optString("site"));
    JSONObject value = pick(body, "planId", "planVersion", "date", "unitIds"); NativeJson.put(value, "id", record.optString("id")); NativeJson.put(value, "site", record.optString("site")); NativeJson.put(value, "at", record.optString("updatedAt"));
    JSONArray photos = body.optJSONArray("photos"); if (photos != null && photos.length() > 0) NativeJson.put(value, "photos", photos(photos, false)); return value;
  }

  /**
   * History is read from the last index down to the first, and only saved prior states become
   * revisions. Each must keep the record's id, the assignment kind and the site. Each also needs a
   * non-blank reason of at most 2000 characters and a changedAt that Instant.parse accepts;
   * malformed text makes it throw.
   */
  private static JSONObject task(JSONObject record) throws Exception {
    JSONObject value = taskRecord(record); JSONArray history = record.optJSONArray("history"); JSONArray revisions = new JSONArray();
    for (int i = history == null ? -1 : history.length() - 1; i >= 0; i--) { JSONObject entry = history.optJSONObject(i), prior = entry.optJSONObject("snapshot"); if (prior == null) prior = entry.optJSONObject("record"); if (prior != null && prior.optString("status").equals("saved")) { require(prior.optString("id").equals(record.optString("id")) && prior.optString("kind").equals("assignment") && prior.optString("site").equals(record.optString("site")), "Riwayat penugasan berbeda dari identitas sumber."); String reason = entry.optString("reason"), changedAt = entry.optString("changedAt");
      require(!reason.isBlank() && reason.length() <= 2000, "Alasan koreksi penugasan melampaui kontrak layanan; riwayat tidak dipotong."); Instant.parse(changedAt);
      revisions.put(jsonOf("at", changedAt, "reason", reason, "record", taskRecord(prior))); } }
    // When any revision exists, photos is always present, even if empty, and the mapped history
    // travels with the revisions.
    if (revisions.length() > 0) { if (!value.has("photos")) NativeJson.put(value, "photos", new JSONArray()); NativeJson.put(value, "history", NativeOffice.history(history)); NativeJson.put(value, "revisions", revisions); }
    return value;
  }

  /**
   * Returns the planSnapshot after checking its site, id and version against the record's site,
   * planId and planVersion. A planFingerprint, when present, must match NativeJson.fingerprint of
   * the snapshot.
   */
  private static JSONObject baseline(JSONObject record, String site) {
    require(record != null, "Sumber catatan belum lengkap."); JSONObject value = record.optJSONObject("planSnapshot");
    require(value != null && value.optString("site").equals(site) && value.optString("id").equals(record.optString("planId")) && value.optInt("version") == record.optInt("planVersion"), "Snapshot rencana harus mempertahankan site, identitas dan versi sumber.");
    if (record.has("planFingerprint")) require(record.optString("planFingerprint").equals(NativeJson.fingerprint(value)), "Sidik versi rencana beku berubah."); return value;
  }

  /**
   * Returns the state recorded by history entry index, taken from snapshot or else record, or null
   * when neither exists. If that state has no history of its own, it receives the entries after
   * index; for example, index 0 of three entries gets entries 1 and 2. The addition is made to the
   * result of NativeJson.copy.
   */
  private static JSONObject priorWithHistory(JSONObject current, JSONArray history, int index) {
    JSONObject entry = history.optJSONObject(index), prior = entry.optJSONObject("snapshot");
    if (prior == null) prior = entry.optJSONObject("record");
    if (prior == null) return null;
    prior = NativeJson.copy(prior);
    if (!prior.has("history")) { JSONArray earlier = new JSONArray(); for (int i = index + 1; i < history.length(); i++) earlier.put(history.opt(i)); NativeJson.put(prior, "history", earlier); }
    return prior;
  }

  static JSONObject map(JSONArray source) throws Exception { return map(source, null); }
  /**
   * With a null date, all assignments are mapped; otherwise only assignments whose body date
   * equals date as text. Plan output follows the TreeMap key string, so p@10 sorts before p@2.
   */
  static JSONObject map(JSONArray source, String date) throws Exception {
    require(source != null, "Daftar sumber beku belum tersedia.");
    // Plans are gathered from the entire source first, including snapshots nested inside other
    // records. The plans list can therefore hold versions that have no top-level plan record.
    TreeMap<String, JSONObject> plans = new TreeMap<>(); collectPlans(source, plans); JSONArray reports = new JSONArray(), activities = new JSONArray(), tasks = new JSONArray(), revisions = new JSONArray();
    HashSet<String> seen = new HashSet<>();
    for (int i = 0; i < source.length(); i++) {
      JSONObject record = source.optJSONObject(i); require(record != null, "Catatan sumber beku tidak sah."); String kind = record.optString("kind");
      // Records whose kind is outside NativePlanning.KINDS are skipped before the duplicate and
      // status checks.
      if (!NativePlanning.KINDS.contains(kind)) continue;
      // The same id may appear under two different kinds; only a repeated kind and id pair is
      // rejected.
      require(seen.add(kind + ":" + record.optString("id")), "Catatan rencana beku mempunyai identitas ganda."); require(List.of("saved", "void").contains(record.optString("status")), "Draf rencana tidak boleh dipetakan sebagai bukti tersimpan.");
      JSONArray history = record.optJSONArray("history");
      switch (kind) {
        // A plan already collected by collectPlans is added again here, and addPlan accepts the
        // repeat because it matches and its history is not longer.
        case "plan" -> { require(record.optString("status").equals("saved"), "Versi rencana acuan tidak boleh dibatalkan."); addPlan(plans, record.optJSONObject("body"), history); }
        // Walks history from the highest index down. Each saved prior state is mapped with report,
        // including its own history, and goes into the top-level revisions list rather than being
        // nested in the report.
        case "physical" -> { reports.put(report(record)); if (history != null) for (int j = history.length() - 1; j >= 0; j--) { JSONObject old = priorWithHistory(record, history, j), meta = history.optJSONObject(j); if (old != null && old.optString("status").equals("saved"))
          revisions.put(jsonOf("at", meta.optString("changedAt"), "reason", meta.optString("reason"), "record", report(old))); } }
        case "retase" -> { JSONObject value = activity(record); JSONArray subs = new JSONArray();
          // Retase revisions nest inside their activity and, unlike physical revisions, require a
          // non-blank reason of at most 2000 characters.
          if (history != null) for (int j = history.length() - 1; j >= 0; j--) { JSONObject old = priorWithHistory(record, history, j), meta = history.optJSONObject(j); if (old != null && old.optString("status").equals("saved")) { String reason = meta.optString("reason"); require(!reason.isBlank() && reason.length() <= 2000, "Alasan koreksi retase melampaui kontrak layanan; riwayat tidak dipotong."); subs.put(jsonOf("at", meta.optString("changedAt"), "reason", reason, "record", activity(old))); } }
          if (subs.length() > 0) NativeJson.put(value, "revisions", subs); activities.put(value); }
        case "assignment" -> { JSONObject assignmentBody = record.optJSONObject("body"); if (date == null || date.equals(assignmentBody.optString("date"))) tasks.put(task(record)); }
        default -> {} }
    }
    JSONArray planArray = new JSONArray(); for (JSONObject plan : plans.values()) planArray.put(plan);
    return jsonOf("plans", planArray, "reports", reports, "activities", activities, "tasks", tasks, "revisions", revisions);
  }

  /**
   * Breadth-first walk over every object and array in source. Every visited node counts, including
   * the root array, and the walk throws once more than 100000 nodes are visited or a node deeper
   * than 35 levels is reached. An object with a planSnapshot contributes that snapshot without
   * history, after its planFingerprint check when present. A saved plan record contributes its
   * body with its history.
   */
  private static void collectPlans(JSONArray source, TreeMap<String, JSONObject> plans) throws Exception { record Node(Object value, int depth) {}
    ArrayDeque<Node> queue = new ArrayDeque<>(); queue.add(new Node(source, 0)); int seen = 0;
    while (!queue.isEmpty()) { Node node = queue.removeFirst(); require(++seen <= 100000 && node.depth <= 35, "Susunan sumber rencana beku terlalu besar.");
      if (node.value instanceof JSONObject object) { JSONObject embedded = object.optJSONObject("planSnapshot"); if (embedded != null) { if (object.has("planFingerprint")) require(object.optString("planFingerprint").equals(NativeJson.fingerprint(embedded)), "Sidik acuan rencana bersarang berubah."); addPlan(plans, embedded, null); }
        if (object.optString("kind").equals("plan") && object.optString("status").equals("saved")) addPlan(plans, object.optJSONObject("body"), object.optJSONArray("history")); for (Iterator<String> keys = object.keys(); keys.hasNext();) { Object child = object.opt(keys.next()); if (child instanceof JSONObject || child instanceof JSONArray) queue.addLast(new Node(child, node.depth + 1)); } }
      else if (node.value instanceof JSONArray array) for (int i = 0; i < array.length(); i++) { Object child = array.opt(i); if (child instanceof JSONObject || child instanceof JSONArray) queue.addLast(new Node(child, node.depth + 1)); } }
  }

  /**
   * Plans are keyed by id@version. A second plan under the same key must equal the stored one in
   * canonical form once history is removed. The one with more history entries is kept, and the
   * stored one wins ties; for example, stored history of 2 and new history of 3 replaces the
   * entry.
   */
  private static void addPlan(TreeMap<String, JSONObject> plans, JSONObject source, JSONArray history) throws Exception {
    JSONObject value = plan(source, history), old = plans.get(value.optString("id") + "@" + value.optInt("version"));
    if (old != null) { JSONObject left = NativeJson.copy(old), right = NativeJson.copy(value); left.remove("history"); right.remove("history"); require(NativeJson.canonical(left).equals(NativeJson.canonical(right)), "Dua snapshot berbeda memakai identitas versi rencana yang sama."); if (old.optJSONArray("history").length() >= value.optJSONArray("history").length()) return; }
    plans.put(value.optString("id") + "@" + value.optInt("version"), value);
  }
}
