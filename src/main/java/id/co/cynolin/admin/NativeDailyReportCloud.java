/*
 * Reads one site's server-accepted daily report for a project and date, and returns it as merged
 * records, warnings and index figures. `read` pages through the index endpoint, checking each
 * page's context and hash, keeping its revision, count and index hash steady, and collecting
 * receipts and sources; after the last page it checks the row count and that the hash of the
 * summary rows equals the index hash. Each source becomes a metadata-only record, and sources that
 * fall on the report day are replaced by native evidence from their receipt's packet, with photos
 * as data URLs. Attendance for each active project at the site is added, with failures turned into
 * warnings, and `current` rechecks account scope between stages so that a change aborts the read.
 */
package id.co.cynolin.admin;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Native core of the server accepted daily-report gateway. */
final class NativeDailyReportCloud {
  /**
   * Base path for both endpoints: index pages append "/index", and detail reads append "/" plus
   * the receipt id.
   */
  static final String PATH = "/api/work/infrastructure-daily-reports/admin";
  /**
   * Caps the index loop; if 128 pages pass without a page that has hasMore false, complete stays
   * false and the final check in read fails.
   */
  private static final int MAX_PAGES = 128;
  /**
   * Limits the stated sourceCount, the number of indexed rows, and the merged record list, each
   * checked separately.
   */
  private static final int MAX_ROWS = 10_000;
  /**
   * Budget for the running UTF-8 size of the serialized index pages and detail packets; attendance
   * pages are not counted toward it.
   */
  private static final int MAX_BYTES = 64 * 1024 * 1024;
  /**
   * Source types the index may list; "legacy" sources skip the recordMetadata check and are never
   * matched against native evidence.
   */
  private static final Set<String> TYPES =
      Set.of("record", "planning", "field", "supply", "legacy");
  private static final Set<String> MASTERS =
      Set.of("unit", "stock", "materialStock", "plan", "job", "profile");

  private NativeDailyReportCloud() {}

  /**
   * Every validation in this class goes through here, so each failure is an
   * IllegalArgumentException carrying the user-facing message; inside the attendance loop these
   * are caught and become warnings.
   */
  private static void need(boolean ok, String message) {
    if (!ok) throw new IllegalArgumentException(message);
  }

  private static JSONObject jsonOf(Object... v) {
    return NativeSupply.obj(v);
  }

  private static JSONObject copy(JSONObject value) {
    return NativeJson.copy(value);
  }

  /**
   * Form-encodes query values, so a space becomes "+"; UTF-8 is always supported, so the checked
   * exception is only rethrown to satisfy the compiler.
   */
  private static String enc(String value) {
    try {
      return URLEncoder.encode(value, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Maps "BDRL" to "BDLR" and leaves every other value unchanged; callers apply it to both sides
   * of a comparison so that either spelling matches.
   */
  private static String canonicalSite(String site) {
    return site.equals("BDRL") ? "BDLR" : site;
  }

  /**
   * Accepts only Number values with no fractional part and at least min: 3.0 with min 1 passes,
   * 2.5 fails, 0 fails for min 1, and the string "3" fails because it is not a Number.
   */
  private static boolean whole(Object value, long min) {
    if (value instanceof Number
        && ((Number) value).doubleValue() == ((Number) value).longValue()
        && ((Number) value).longValue() >= min) return true;
    return false;
  }

  /**
   * Requires the exact "sha256:" prefix followed by 64 lowercase hex digits; uppercase digits or a
   * missing value fail.
   */
  private static void hash(String value) {
    need(value.matches("sha256:[a-f0-9]{64}"), "Sidik laporan server belum lengkap.");
  }

  /**
   * Identity of a source, built from five fields joined by "|", with missing fields as empty
   * strings. Read uses it to reject duplicate index rows and as the records map key, so a native
   * record later replaces the metadata projection of the same source.
   */
  private static String key(JSONObject j) {
    return j.optString("sourceType") + "|" + j.optString("kind") + "|" + j.optString("id") + "|"
        + j.optString("versionKey") + "|" + j.optString("ownerPartition");
  }

  /**
   * Picks the fields whose hash must equal the index's sourceHash. Only keys present in the source
   * are copied, so an absent key is left out rather than written as null.
   */
  private static JSONObject core(JSONObject source) {
    JSONObject out = jsonOf();
    for (String k : List.of(
        "id", "kind", "site", "status", "revision", "body", "updatedAt", "department", "title"))
      if (source.has(k)) NativeJson.put(out, k, source.opt(k));
    return out;
  }

  /**
   * Recomputes the scope and compares it with the one captured at the start, together with the
   * permission key, the authority revision and thread interruption. Any difference throws and ends
   * the whole read. It runs after every index page, before every detail fetch, and before the
   * result is built.
   */
  private static void current(
      NativeStore store,
      NativeOffice office,
      NativeSharedReferences.Scope scope,
      String permissionKey,
      long authorityRevision)
      throws Exception {
    need(
        !Thread.currentThread().isInterrupted()
            && scope.equals(NativeSharedReferences.scope(store, office, scope.site(), scope.projectId()))
            && permissionKey.equals(office.permissionContextKey())
            && authorityRevision == NativeSharedReferences.authorityRevision(store),
        "Akun, penempatan atau izin berubah. Perbarui laporan harian kembali.");
  }

  /**
   * Checks that an index page belongs to this actor, site (compared exactly, not canonically),
   * date, QA mode and preview mode, and is a read-only accepted_source_index. complete only has to
   * be a Boolean here; read checks its value.
   */
  private static void context(
      JSONObject j, NativeSharedReferences.Scope scope, String date, boolean qa) {
    need(
        j != null
            && j.optInt("schema") == 1
            && Boolean.TRUE.equals(j.opt("readOnly"))
            && j.optString("actorId").equals(scope.actorId())
            && j.optString("site").equals(scope.site())
            && j.optString("date").equals(date)
            && j.opt("isQA") instanceof Boolean
            && j.optBoolean("isQA") == qa
            && j.opt("localPreview") instanceof Boolean
            && j.optBoolean("localPreview") == scope.localPreview()
            && j.optString("coverage").equals("accepted_source_index")
            && j.opt("complete") instanceof Boolean,
        "Jawaban laporan server berbeda akun, lokasi, tanggal atau mode.");
  }

  /**
   * Validates a receipt against the scope. Its site is compared canonically, while its
   * canonicalSite field must already be in canonical form. The hash format is checked, and
   * Instant.parse throws on a malformed acceptedAt.
   */
  private static void receipt(JSONObject j, NativeSharedReferences.Scope scope, boolean qa) {
    need(
        j != null
            && NativeAccountStorage.accountId(j.optString("id"))
            && NativeAccountStorage.accountId(j.optString("packetId"))
            && !j.optString("projectId").isBlank()
            && canonicalSite(j.optString("site")).equals(canonicalSite(scope.site()))
            && j.optString("canonicalSite").equals(canonicalSite(scope.site()))
            && NativeRules.validDate(j.optString("date"))
            && whole(j.opt("version"), 1)
            && j.opt("isQA") instanceof Boolean
            && j.optBoolean("isQA") == qa,
        "Tanda terima laporan berbeda lokasi atau mode.");
    hash(j.optString("contentHash"));
    Instant.parse(j.optString("acceptedAt"));
  }

  /**
   * Validates one index source. receipts must already hold the receipts of this page and earlier
   * ones, which is why read handles each page's receipts before its sources.
   */
  private static void source(
      JSONObject s,
      NativeSharedReferences.Scope scope,
      boolean qa,
      Map<String, JSONObject> receipts) {
    need(
        s != null
            && TYPES.contains(s.optString("sourceType"))
            && !s.optString("id").isBlank()
            && !s.optString("kind").isBlank()
            && canonicalSite(s.optString("site")).equals(canonicalSite(scope.site()))
            && s.opt("isQA") instanceof Boolean
            && s.optBoolean("isQA") == qa
            && whole(s.opt("revision"), 1)
            && s.optJSONObject("wireFacts") != null
            && s.opt("versionKey") instanceof String
            && s.opt("ownerPartition") instanceof String,
        "Identitas sumber laporan belum sah.");
    hash(s.optString("dataHash"));
    hash(s.optString("parentContentHash"));
    // Recomputes dataHash over sourceType, recordMetadata and wireFacts, so a change to any of
    // them after the server hashed them fails here.
    need(
        NativeOffice.hash(
                jsonOf(
                    "sourceType", s.optString("sourceType"),
                    "recordMetadata", s.opt("recordMetadata"),
                    "wireFacts", s.optJSONObject("wireFacts")))
            .equals(s.optString("dataHash")),
        "Metadata sumber laporan berubah dari server.");
    JSONObject provenance = s.optJSONObject("provenance");
    JSONObject accepted = receipts.get(s.optString("receiptId"));
    // Runs before provenance is dereferenced below: a null provenance fails its null check first
    // and throws.
    receipt(provenance, scope, qa);
    // The embedded provenance must equal, canonically, the receipt the index listed under
    // receiptId, and the source's project, packet, version, content hash and report date must
    // agree with it.
    need(
        accepted != null
            && NativeOffice.canonical(accepted).equals(NativeOffice.canonical(provenance))
            && provenance.optString("projectId").equals(s.optString("projectId"))
            && provenance.optString("packetId").equals(s.optString("packetId"))
            && provenance.optInt("version") == s.optInt("packetVersion")
            && provenance.optString("contentHash").equals(s.optString("parentContentHash"))
            && provenance.optString("date").equals(s.optString("reportDate")),
        "Sumber laporan tidak sesuai tanda terima penerimaannya.");
    JSONObject record = s.optJSONObject("recordMetadata");
    // Non-legacy sources must carry recordMetadata that repeats the source's id, kind, revision,
    // status and site and has an object body.
    if (!s.optString("sourceType").equals("legacy"))
      need(
          record != null
              && record.optString("id").equals(s.optString("id"))
              && record.optString("kind").equals(s.optString("kind"))
              && record.optInt("revision") == s.optInt("revision")
              && record.optString("status").equals(s.optString("status"))
              && record.optJSONObject("body") != null
              && canonicalSite(record.optString("site")).equals(canonicalSite(scope.site())),
          "Isi native sumber laporan berbeda identitasnya.");
  }

  /**
   * Returns the first valid date in priority order: body.date, body.reportDate, wireFacts.date,
   * wireFacts.data.reportDate, then the source's reportDate; it returns "" if none is valid. For
   * example, an invalid body.date falls through to a valid body.reportDate. wireFacts is non-null
   * because source already required it.
   */
  private static String date(JSONObject s) {
    JSONObject facts = s.optJSONObject("wireFacts");
    JSONObject data = facts.optJSONObject("data");
    JSONObject body = s.optJSONObject("recordMetadata") == null ? null : s.optJSONObject("recordMetadata").optJSONObject("body");
    for (String value :
        List.of(
            body == null ? "" : body.optString("date"),
            body == null ? "" : body.optString("reportDate"),
            facts.optString("date"),
            data == null ? "" : data.optString("reportDate"),
            s.optString("reportDate"))) if (NativeRules.validDate(value)) return value;
    return "";
  }

  /**
   * A source counts for the day if its chosen date matches; a "transfer" also counts when any row
   * in wireFacts events or receipts carries that date.
   */
  private static boolean onDay(JSONObject s, String date) {
    if (date(s).equals(date)) return true;
    if (s.optString("kind").equals("transfer")) {
      JSONObject facts = s.optJSONObject("wireFacts");
      for (String key : List.of("events", "receipts")) {
        JSONArray rows = facts.optJSONArray(key);
        for (int i = 0; rows != null && i < rows.length(); i++)
          if (rows.optJSONObject(i) != null && rows.optJSONObject(i).optString("date").equals(date))
            return true;
      }
    }
    return false;
  }

  /**
   * Builds the metadata-only record for a source. Without recordMetadata, the body is the
   * wireFacts data object (or all of wireFacts if data is absent), plus top-level facts keys it
   * lacks other than "data". For example, facts {data:{a:1}, a:9, b:2} give body {a:1, b:2}.
   */
  private static JSONObject projected(JSONObject s, String site) {
    JSONObject record = s.optJSONObject("recordMetadata");
    JSONObject out;
    if (record != null) out = copy(record);
    else {
      JSONObject facts = copy(s.optJSONObject("wireFacts"));
      JSONObject body = facts.optJSONObject("data") == null ? copy(facts) : copy(facts.optJSONObject("data"));
      for (Iterator<String> keys = facts.keys(); keys.hasNext(); ) {
        String k = keys.next();
        if (!k.equals("data") && !body.has(k)) NativeJson.put(body, k, facts.opt(k));
      }
      out =
          jsonOf(
              "id", s.optString("id"),
              "kind", s.optString("kind"),
              "status", s.optString("status"),
              "revision", s.optInt("revision"),
              "body", body,
              "updatedAt", s.optString("updatedAt"));
    }
    NativeJson.put(out, "sourceType", s.optString("sourceType"));
    NativeJson.put(out, "site", site);
    NativeJson.put(out, "_origin", "server");
    NativeJson.put(out, "_metadataOnly", true);
    NativeJson.put(out, "_serverSourceHash", s.opt("sourceHash"));
    NativeJson.put(out, "_serverReceipt", copy(s.optJSONObject("provenance")));
    return out;
  }

  /**
   * Walks a JSON tree in place, at most 40 levels deep. An object with file, sha256 and
   * acquisition is treated as a photo: it gets dataUrl only when a signed photo with the same id
   * has the same sha256, and the walk does not descend into it.
   */
  private static void attachPhotos(Object value, Map<String, JSONObject> photos, int depth) {
    need(depth <= 40, "Susunan dokumentasi laporan terlalu dalam.");
    if (value instanceof JSONObject) {
      JSONObject j = (JSONObject) value;
      if (j.has("file") && j.has("sha256") && j.has("acquisition")) {
        JSONObject signed = photos.get(j.optString("id"));
        if (signed != null && signed.optString("sha256").equals(j.optString("sha256")))
          NativeJson.put(j, "dataUrl", signed.optString("dataUrl"));
        return;
      }
      for (Iterator<String> keys = j.keys(); keys.hasNext(); ) attachPhotos(j.opt(keys.next()), photos, depth + 1);
      return;
    }
    if (value instanceof JSONArray) {
      JSONArray a = (JSONArray) value;
      for (int i = 0; i < a.length(); i++) attachPhotos(a.opt(i), photos, depth + 1);
    }
  }

  /**
   * Fetches the receipt's detail with a 20 MiB limit. The packet is returned only if the envelope
   * matches the actor and site, the returned receipt canonically equals the expected one, and the
   * packet's id, version, site, date and hash agree with that receipt.
   */
  private static JSONObject detail(
      NativeStore store,
      NativeOffice office,
      NativeSharedReferences.Scope scope,
      boolean qa,
      JSONObject expectedReceipt)
      throws Exception {
    JSONObject d =
        office.dailyReportRead(
            scope.site(),
            scope.projectId(),
            PATH + "/" + expectedReceipt.optString("id") + "?site=" + enc(scope.site()),
            20 * 1024 * 1024);
    need(
        d.optInt("schema") == 1
            && d.optString("actorId").equals(scope.actorId())
            && d.optString("site").equals(scope.site())
            && d.opt("localPreview") instanceof Boolean
            && d.optBoolean("localPreview") == scope.localPreview(),
        "Rincian laporan server berbeda akun atau lokasi.");
    JSONObject receipt = d.optJSONObject("receipt"), packet = d.optJSONObject("packet");
    // Runs before the canonical comparison so that a missing receipt fails with its own message.
    receipt(receipt, scope, qa);
    need(
        NativeOffice.canonical(receipt).equals(NativeOffice.canonical(expectedReceipt))
            && packet != null
            && packet.optString("id").equals(expectedReceipt.optString("packetId"))
            && packet.optInt("version") == expectedReceipt.optInt("version")
            && canonicalSite(packet.optString("site")).equals(canonicalSite(scope.site()))
            && packet.optString("date").equals(expectedReceipt.optString("date"))
            && NativeOffice.hash(packet).equals(expectedReceipt.optString("contentHash")),
        "Isi atau foto laporan berbeda dari tanda terima server.");
    return packet;
  }

  /**
   * Returns a JSON object with verified, complete, records, warnings and the index figures, or
   * throws on the first failed check.
   */
  static JSONObject read(
      NativeStore store,
      NativeOffice office,
      String site,
      String projectId,
      String date,
      boolean qa)
      throws Exception {
    // The date must be valid and not later than today, compared as strings with compareTo.
    need(NativeRules.validDate(date) && date.compareTo(NativeRules.today()) <= 0, "Pilih tanggal laporan hari ini atau sebelumnya.");
    office.checkSession();
    office.ensureProject(site, projectId);
    NativeSharedReferences.Scope scope =
        NativeSharedReferences.scope(store, office, site, projectId);
    // QA data is allowed only when the scope is a local preview.
    need(!qa || scope.localPreview(), "Data uji hanya tersedia pada layanan uji.");
    // These two values and scope are the baselines that current compares against throughout the
    // read.
    String permissionKey = office.permissionContextKey();
    long authority = NativeSharedReferences.authorityRevision(store);
    JSONArray indexed = new JSONArray(), receiptRows = new JSONArray(), warnings = new JSONArray();
    Map<String, JSONObject> receipts = new LinkedHashMap<>();
    Set<String> keys = new HashSet<>(), cursors = new HashSet<>();
    // The -1 values are placeholders until the first page sets revision and total.
    long revision = -1;
    int total = -1, bytes = 0;
    String digestSource = "", cursor = "";
    boolean complete = false;
    for (int page = 0; page < MAX_PAGES; page++) {
      // Index page request, limited to 4 MiB. The date is appended unencoded because it was
      // validated above.
      JSONObject d =
          office.dailyReportRead(
              site,
              projectId,
              PATH
                  + "/index"
                  + "?site="
                  + enc(site)
                  + "&date="
                  + date
                  + (qa ? "&isQA=1" : "")
                  + (cursor.isEmpty() ? "" : "&cursor=" + enc(cursor)),
              4 * 1024 * 1024);
      context(d, scope, date, qa);
      // An incomplete index on any page aborts the whole read rather than returning partial
      // sources.
      need(d.optBoolean("complete"), "Indeks penerimaan seluruh petugas belum lengkap. Laporan perangkat tetap dapat disimpan dengan cakupan terbatas.");
      // The page hash is computed over a copy without contentHash, since the hash cannot cover
      // itself; hash first checks the stated value's format.
      JSONObject withoutHash = copy(d);
      withoutHash.remove("contentHash");
      hash(d.optString("contentHash"));
      need(NativeOffice.hash(withoutHash).equals(d.optString("contentHash")), "Halaman laporan berubah dari jawaban server.");
      need(
          whole(d.opt("resourceRevision"), 0)
              && whole(d.opt("sourceCount"), 0)
              && d.optInt("sourceCount") <= MAX_ROWS
              && d.optJSONArray("sources") != null
              && d.optJSONArray("receipts") != null
              && d.opt("hasMore") instanceof Boolean,
          "Indeks laporan belum lengkap atau terlalu besar.");
      hash(d.optString("indexHash"));
      // The first page fixes revision, count and index hash, and every later page must repeat
      // them, so a change while paging aborts with a request to start over.
      if (page == 0) {
        revision = d.optLong("resourceRevision");
        total = d.optInt("sourceCount");
        digestSource = d.optString("indexHash");
      } else
        need(
            revision == d.optLong("resourceRevision")
                && total == d.optInt("sourceCount")
                && digestSource.equals(d.optString("indexHash")),
            "Sumber laporan berubah selama pembacaan. Perbarui dari awal.");
      // Receipts are stored before sources are checked, so a source may refer to a receipt on the
      // same page. A receipt id repeated across pages is accepted only if it is canonically
      // identical.
      JSONArray acceptedReceipts = d.optJSONArray("receipts");
      for (int i = 0; i < acceptedReceipts.length(); i++) {
        JSONObject r = acceptedReceipts.optJSONObject(i);
        receipt(r, scope, qa);
        JSONObject previous = receipts.putIfAbsent(r.optString("id"), copy(r));
        need(previous == null || NativeOffice.canonical(previous).equals(NativeOffice.canonical(r)), "Satu tanda terima laporan mempunyai isi berbeda.");
      }
      JSONArray sources = d.optJSONArray("sources");
      for (int i = 0; i < sources.length(); i++) {
        JSONObject s = sources.optJSONObject(i);
        source(s, scope, qa, receipts);
        // keys.add returns false for a duplicate identity, which is rejected together with
        // exceeding MAX_ROWS.
        need(keys.add(key(s)) && indexed.length() < MAX_ROWS, "Identitas sumber laporan berulang atau melebihi batas.");
        indexed.put(copy(s));
        JSONObject entry = jsonOf();
        // Ten summary fields per source; after paging, the hash of all these rows in order must
        // equal the index hash that every page stated.
        for (String k : List.of("sourceType", "kind", "id", "versionKey", "ownerPartition", "revision", "sourceHash", "dataHash", "receiptId", "parentContentHash")) NativeJson.put(entry, k, s.opt(k));
        receiptRows.put(entry);
      }
      // Counts the size of the page as re-serialized here, not the raw response.
      bytes += d.toString().getBytes(StandardCharsets.UTF_8).length;
      need(bytes <= MAX_BYTES, "Sumber laporan terlalu besar untuk satu pembacaan perangkat.");
      current(store, office, scope, permissionKey, authority);
      if (!d.optBoolean("hasMore")) {
        // The last page must have nextCursor missing or null.
        need(d.isNull("nextCursor"), "Penanda akhir laporan belum sah.");
        complete = true;
        break;
      }
      cursor = d.optString("nextCursor");
      // The next cursor must be non-blank, at most 1000 characters and unseen, so a server that
      // repeats a cursor cannot loop the reads.
      need(!cursor.isBlank() && cursor.length() <= 1_000 && cursors.add(cursor), "Halaman laporan berulang atau belum lengkap.");
    }
    // complete is false if the loop ran out of pages; the row count must match the first page's
    // sourceCount.
    need(complete && indexed.length() == total && NativeOffice.hash(receiptRows).equals(digestSource), "Seluruh halaman atau sidik indeks laporan belum cocok.");
    // Groups the day's sources by receiptId in index order, so each packet is fetched once for all
    // its sources.
    Map<String, List<JSONObject>> dayReceipts = new LinkedHashMap<>();
    Map<String, JSONObject> records = new LinkedHashMap<>();
    for (int i = 0; i < indexed.length(); i++) {
      JSONObject s = indexed.optJSONObject(i);
      // Every indexed source first gets a metadata-only record; day sources may later be replaced
      // under the same key.
      records.put(key(s), projected(s, site));
      if (onDay(s, date)) dayReceipts.computeIfAbsent(s.optString("receiptId"), k -> new ArrayList<>()).add(s);
    }
    for (Map.Entry<String, List<JSONObject>> selected : dayReceipts.entrySet()) {
      current(store, office, scope, permissionKey, authority);
      JSONObject packet = detail(store, office, scope, qa, receipts.get(selected.getKey()));
      bytes += packet.toString().getBytes(StandardCharsets.UTF_8).length;
      need(bytes <= MAX_BYTES, "Dokumentasi laporan terlalu besar untuk satu pembacaan perangkat.");
      // Without nativeRecovery the packet gives no evidence, so every non-legacy source of that
      // receipt then fails the check below.
      JSONObject own = packet.has("nativeRecovery") ? NativeRecovery.acceptedOwnSnapshot(packet) : null;
      JSONArray evidence = own == null ? null : own.optJSONArray("evidence");
      for (JSONObject s : selected.getValue()) {
        // Legacy sources keep their metadata projection and add a warning instead.
        if (s.optString("sourceType").equals("legacy")) {
          warnings.put("Sumber lama " + s.optString("kind") + " menggunakan fakta layanan; dokumentasi native tidak tersedia.");
          continue;
        }
        JSONObject found = null;
        // Evidence matches on sourceType, kind and id, and for plan or job also on body.version
        // equal to versionKey; a second match fails.
        for (int j = 0; evidence != null && j < evidence.length(); j++) {
          JSONObject e = evidence.optJSONObject(j);
          if (e != null
              && e.optString("sourceType").equals(s.optString("sourceType"))
              && e.optString("kind").equals(s.optString("kind"))
              && e.optString("id").equals(s.optString("id"))
              && (!Set.of("plan", "job").contains(s.optString("kind")) || String.valueOf(e.optJSONObject("body").optInt("version")).equals(s.optString("versionKey")))) {
            need(found == null, "Sumber native laporan berulang.");
            found = e;
          }
        }
        // The chosen evidence must hash, over its core fields, to the index's sourceHash.
        need(found != null && NativeOffice.hash(core(found)).equals(s.optString("sourceHash")), "Sumber native laporan berbeda dari indeks penerimaannya.");
        Map<String, JSONObject> signed = new HashMap<>();
        // Called with a one-item evidence wrapper. The callback turns each photo it receives into
        // a base64 JPEG data URL without line breaks and keys it by photo id for attachPhotos.
        NativeRecovery.acceptedOwnPhotos(store, jsonOf("evidence", new JSONArray().put(found)), packet, false, (photo, data, ignored) -> {
          JSONObject out = copy(photo);
          NativeJson.put(out, "dataUrl", "data:image/jpeg;base64," + Base64.encodeToString(data, Base64.NO_WRAP));
          signed.put(photo.optString("id"), out);
        });
        // Works on a copy so the packet's evidence is not changed by attachPhotos or the markers
        // below.
        JSONObject signedRecord = copy(found);
        attachPhotos(signedRecord, signed, 0);
        NativeJson.put(signedRecord, "site", site);
        NativeJson.put(signedRecord, "_origin", "server");
        // false marks a record that carries native content, unlike projected records.
        NativeJson.put(signedRecord, "_metadataOnly", false);
        NativeJson.put(signedRecord, "_serverSourceHash", s.opt("sourceHash"));
        NativeJson.put(signedRecord, "_serverReceipt", copy(s.optJSONObject("provenance")));
        records.put(key(s), signedRecord);
      }
    }
    // Active projects whose site matches canonically; the set drops duplicate ids.
    Set<String> projectIds = new LinkedHashSet<>();
    JSONArray projects = office.projects();
    for (int i = 0; i < projects.length(); i++) {
      JSONObject project = projects.optJSONObject(i);
      if (project != null
          && canonicalSite(project.optString("site")).equals(canonicalSite(site))
          && project.optString("status").equals("active")) projectIds.add(project.optString("id"));
    }
    need(!projectIds.isEmpty(), "Proyek aktif lokasi laporan belum tersedia.");
    boolean attendanceComplete = true;
    // Shifts are read before entries for each project, one page each, limited to 2 MiB.
    for (String active : projectIds)
      for (String attendanceKind : List.of("shift", "entry")) {
        try {
          JSONObject page =
              office.dailyReportRead(
                  site,
                  active,
                  "/api/work/attendance/"
                      + (attendanceKind.equals("shift") ? "shifts" : "entries")
                      + "?projectId="
                      + enc(active)
                      + "&dateFrom="
                      + date
                      + "&dateTo="
                      + date
                      + (qa ? "&isQA=1" : ""),
                  2 * 1024 * 1024);
          need(
              page.optInt("schema") == 1
                  && page.optString("actorId").equals(scope.actorId())
                  && page.optString("projectId").equals(active)
                  && page.optString("site").equals(site)
                  && page.opt("isQA") instanceof Boolean
                  && page.optBoolean("isQA") == qa
                  && page.optString("kind").equals(attendanceKind)
                  && page.optString("dateFrom").equals(date)
                  && page.optString("dateTo").equals(date)
                  && page.optJSONArray("items") != null
                  && page.optJSONArray("items").length() <= 200
                  && page.opt("hasMore") instanceof Boolean,
              "Rentang atau identitas absensi server berbeda dari tanggal laporan.");
          // Only one page is read, so hasMore adds a warning and marks attendance incomplete
          // instead of fetching more.
          if (page.optBoolean("hasMore")) {
            warnings.put("Absensi server melebihi batas 200 baris; cakupan absensi belum lengkap.");
            attendanceComplete = false;
          }
          JSONArray attendance = page.optJSONArray("items");
          for (int i = 0; i < attendance.length(); i++) {
            JSONObject row = attendance.optJSONObject(i);
            need(
                row != null
                    && NativeAccountStorage.accountId(row.optString("id"))
                    && row.optString("kind").equals(attendanceKind)
                    && row.optString("site").equals(site)
                    && row.optString("projectId").equals(active)
                    && row.opt("isQA") instanceof Boolean
                    && row.optBoolean("isQA") == qa
                    && whole(row.opt("revision"), 1)
                    && whole(row.opt("sourceVersion"), 1)
                    && row.optJSONObject("record") != null,
                "Identitas absensi server belum sah.");
            hash(row.optString("contentHash"));
            // Photos and location fixes are removed from the copied record, so they never reach
            // the output body.
            JSONObject safe = copy(row.optJSONObject("record"));
            safe.remove("photos");
            safe.remove("outPhotos");
            safe.remove("locationFix");
            safe.remove("outLocationFix");
            need(
                safe.optString("id").equals(row.optString("id"))
                    && safe.optString("workDate").equals(date)
                    && safe.optString("site").equals(site),
                "Tanggal atau lokasi absensi berbeda dari laporan.");
            // Keys start with "attendance", which is not in TYPES, so they cannot clash with index
            // keys; rows added before a later failure on the same page stay in records.
            records.put(
                "attendance|" + attendanceKind + "|" + row.optString("id"),
                jsonOf(
                    "id", row.optString("id"),
                    "kind", attendanceKind,
                    "sourceType", "attendance",
                    "site", site,
                    "status", safe.optString("status", "saved"),
                    "revision", row.optInt("revision"),
                    "body", safe,
                    "updatedAt", row.optString("submittedAt"),
                    "_origin", "server",
                    "_serverContentHash", row.optString("contentHash"),
                    "decision", row.opt("decision"),
                    "recordedMinutes", row.opt("recordedMinutes"),
                    "approvedMinutes", row.opt("approvedMinutes")));
          }
        } catch (NativeOffice.AccountDenied denied) {
          throw denied;
        } catch (Exception e) {
          warnings.put(
              "Absensi "
                  + (attendanceKind.equals("shift") ? "shift" : "kehadiran")
                  + " server belum terbaca: "
                  + safe(e));
          attendanceComplete = false;
        }
      }
    // A last scope check before anything is returned.
    current(store, office, scope, permissionKey, authority);
    JSONArray outRecords = new JSONArray();
    for (JSONObject value : records.values()) outRecords.put(value);
    need(outRecords.length() <= MAX_ROWS, "Jumlah sumber gabungan laporan melebihi batas perangkat.");
    // For past dates a warning notes that sources are their latest accepted versions.
    if (!date.equals(NativeRules.today())) warnings.put("Saldo historis server belum tersedia. Aktivitas tanggal laporan memakai versi sumber terbaru yang diterima server.");
    // complete reflects attendance only, since an incomplete index has already thrown.
    return jsonOf(
        "verified", true,
        "complete", attendanceComplete,
        "coverage", "Indeks penerimaan server seluruh jobdesk pada lokasi yang dipilih; absensi seluruh proyek aktif berizin, tanpa foto pribadi.",
        "records", outRecords,
        "warnings", warnings,
        "sourceCount", total,
        "resourceRevision", revision,
        "indexHash", digestSource,
        "site", site,
        "projectId", projectId,
        "date", date,
        "isQA", qa,
        "actorId", scope.actorId(),
        "origin", scope.origin());
  }

  /**
   * Turns an exception into warning text: a fallback when there is no message, otherwise at most
   * the first 250 characters.
   */
  private static String safe(Exception exception) {
    String value = exception.getMessage();
    if (value == null || value.isBlank()) return "Perbarui kembali saat layanan tersedia.";
    return value.length() > 250 ? value.substring(0, 250) : value;
  }
}
