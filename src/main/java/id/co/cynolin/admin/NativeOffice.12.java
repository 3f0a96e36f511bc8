package id.co.cynolin.admin;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeOffice {
  interface Transport {
    Reply request(String origin, String path, String accessToken, JSONObject body, Map<String, String> headers, int limit)
        throws Exception;
    default void commitAccount(String accountId) throws Exception {}
    void clear();
    /**
     * Closing defaults to clearing transport state.
     */
    default void close() { clear(); }
  }

  /**
   * reason holds a short code alongside the human-readable message.
   */
  static final class UncertainResponse extends IOException {
    final String reason;

    UncertainResponse(String reason, String message, Throwable cause) {
      super(message, cause);
      this.reason = reason;
    }
  }

  static final class Reply {
    final int status;
    final JSONObject body;

    Reply(int status, JSONObject body) {
      this.status = status;
      this.body = body;
    }
  }

  record ResourceRead(JSONObject book, String accessLease) {}

  /**
   * Carries the HTTP status with a JSON parse failure, keeping the original message and cause.
   */
  private static final class KnownStatusJson extends JSONException {
    final int status;

    KnownStatusJson(int status, JSONException cause) {
      super(cause.getMessage());
      this.status = status;
      initCause(cause);
    }
  }

  private final NativeStore store;
  private volatile JSONObject actor;
  private volatile String base = "";
  private volatile String actorAuthorization = "";
  private volatile String projectsAuthorization = "";
  private volatile JSONArray projects = new JSONArray();
  private volatile Set<String> cacheEligibility = Set.of();
  private volatile boolean closed;

  private void saveRequestDelivery(JSONObject previous, JSONObject entry) {
    active();
    ContentValues values = new ContentValues();
    values.put("id", entry.optString("id"));
    values.put("origin", entry.optString("origin"));
    values.put("site", entry.optString("site"));
    values.put("revision", entry.optInt("revision"));
    values.put("data", entry.toString());
    SQLiteDatabase db = store.getWritableDatabase();
    // With no previous entry a new row is inserted, and an existing id makes it throw. Otherwise
    // the update is conditional on the stored revision still equalling the previous one. Zero
    // changed rows means another writer got there first.
    if (previous == null) db.insertOrThrow("office_request_outbox", null, values);
    else require(db.update("office_request_outbox", values, "id=? AND revision=?",
      new String[] {entry.optString("id"), String.valueOf(previous.optInt("revision"))}) == 1,
      "Status permintaan berubah.");
  }

  JSONArray requestDeliveries(String site) { return requestDeliveries(store, site); }
  JSONArray requestDeliveries(NativeStore local, String site) {
    // Rows are limited to the current origin, so deliveries from another server are not returned.
    return storedRows(local, NativeLargeText.Document.OFFICE_REQUEST, "site=? AND origin=?",
      new String[] {site, base}, "id");
  }

  /**
   * Generic erasure lets a checked exception be thrown without being declared.
   */
  private static <T extends Throwable> RuntimeException rethrow$(Throwable error) throws T { throw (T) error; }

  private static JSONObject findRemote(JSONArray rows, String name, String id) {
    if (rows == null) return null;
    for (int index = 0; index < rows.length(); index++) {
      JSONObject row = rows.optJSONObject(index);
      JSONObject record = row.optJSONObject(name);
      if (record != null && record.optString("id").equals(id)) return row;
    }
    return null;
  }

  private static void remotePhotos(JSONArray photos, String site) {
    require(photos != null && photos.length() > 0 && photos.length() <= 2,
      "Dokumentasi layanan belum tersedia.");
    for (int index = 0; index < photos.length(); index++) {
      JSONObject photo = photos.optJSONObject(index);
      require(photo != null && !photo.optString("id").isBlank()
        && !photo.optString("name").isBlank() && NativePhotoContract.boundedJpeg(photo.optString("dataUrl")),
        "Foto layanan belum dapat dibaca.");
      // Stripping the prefix relies on boundedJpeg having accepted the data URL just above.
      byte[] bytes = Base64.decode(
        photo.optString("dataUrl").substring("data:image/jpeg;base64,".length()), Base64.DEFAULT);
      // The decoded size is capped at 512,000 bytes. storedBytes is optional; when absent it
      // defaults to the decoded length and always matches.
      require(bytes.length > 0 && bytes.length <= 512_000
        && photo.optLong("storedBytes", bytes.length) == bytes.length, "Ukuran foto layanan tidak sesuai bukti.");
      BitmapFactory.Options options = new BitmapFactory.Options();
      // Only the bounds are decoded, so no pixel memory is allocated. Unreadable data leaves a
      // non-positive width or height.
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
      require(options.outWidth > 0 && options.outHeight > 0,
        "Berkas bukti layanan bukan foto yang dapat dibaca.");
      JSONObject mark = photo.optJSONObject("timemark");
      if (mark != null) {
        require(mark.optString("site").equals(site)
          && mark.optString("timeZone").equals("Asia/Makassar"), "Site foto layanan berbeda dari sumber.");
        // This is parsed only to validate it. A malformed timestamp throws and aborts validation.
        Instant.parse(mark.optString("capturedAt"));
      }
    }
  }

  private static JSONObject remoteIdentity(JSONObject dispatch) {
    JSONArray source = dispatch.optJSONArray("items");
    JSONArray items = new JSONArray();
    require(source != null && source.length() > 0 && source.length() <= 30,
      "Rincian DO layanan tidak valid.");
    Set<String> rows = new HashSet<>();
    Set<String> stock = new HashSet<>();
    for (int index = 0; index < source.length(); index += 1) {
      JSONObject item = source.optJSONObject(index);
      JSONObject identity = item.optJSONObject("source");
      // Row ids and source stock ids must both be unique, and each frozen source id must equal its
      // sourceStockId.
      require(identity != null && rows.add(item.optString("id"))
        && stock.add(item.optString("sourceStockId")) && identity.optString("id").equals(item.optString("sourceStockId")),
        "Identitas baris DO layanan ganda atau berbeda.");
      // The fingerprint covers only these fields plus a fixed office-warehouse site, so the remote
      // site value never affects the match.
      JSONObject frozen = pick(identity, "id", "category", "name", "unit", "location", "code", "partNumber", "brand");
      NativeJson.put(frozen, "site", "GUDANG KANTOR (KARANGAN)");
      require(List.of("bbm", "sparepart", "general").contains(identity.optString("category"))
        && List.of("liter", "pcs", "set", "kg").contains(identity.optString("unit"))
        && !identity.optString("name").isBlank() && !identity.optString("location").isBlank()
        && item.optString("fingerprint").equals(canonical(frozen))
        && NativeRules.quantity(item.optString("quantity")).signum() > 0, "Sumber beku DO layanan tidak cocok dengan fingerprint barang.");
      if (item.has("productPhoto"))
        remotePhotos(new JSONArray().put(item.optJSONObject("productPhoto")), "GUDANG KANTOR (KARANGAN)");
      // Only these fields are kept, so identity comparisons ignore any extra or changed fields.
      items.put(pick(item, "id", "sourceStockId", "quantity", "fingerprint", "productPhoto"));
    }
    JSONObject identity =
      pick(dispatch, "id", "sourceSite", "targetSite", "date", "reference", "person", "driver",
        "vehicle", "contact", "requestSource");
    NativeJson.put(identity, "items", items);
    return identity;
  }

  private static void orderedProof(JSONObject current, JSONObject previous) {
    require(provenance(current) && provenance(previous), "Acuan versi layanan tidak lengkap.");
    // A repeated receiptId must carry the same contentHash.
    require(!current.optString("receiptId").equals(previous.optString("receiptId"))
      || current.optString("contentHash").equals(previous.optString("contentHash")), "Hash berubah pada identitas tanda terima yang sama.");
    // The version check applies only when projectId and date both match. Otherwise an older
    // version number is accepted.
    require(!current.optString("projectId").equals(previous.optString("projectId"))
      || !current.optString("date").equals(previous.optString("date"))
      || current.optInt("version") >= previous.optInt("version"), "Versi layanan lebih lama; cache bukti lama dipertahankan.");
    // Within the same project, date and version, the content hash may not change. New content
    // needs a higher version.
    require(!current.optString("projectId").equals(previous.optString("projectId"))
      || !current.optString("date").equals(previous.optString("date"))
      || current.optInt("version") != previous.optInt("version")
      || current.optString("contentHash").equals(previous.optString("contentHash")), "Isi berubah tanpa versi layanan baru.");
    // acceptedAt may equal the earlier proof's value but not precede it.
    require(!Instant.parse(current.optString("acceptedAt"))
      .isBefore(Instant.parse(previous.optString("acceptedAt"))), "Waktu bukti layanan lebih lama; cache lama dipertahankan.");
  }

  private static void validateExchangeEvidence(JSONObject evidence, JSONObject screen, String site,
      String lane) {
    JSONObject remote = screen == null ? null : screen.optJSONObject("response");
    if (lane.equals("requests")) {
      JSONArray rows = evidence.optJSONArray("requests");
      for (int index = 0; index < rows.length(); index += 1) {
        JSONObject row = rows.optJSONObject(index);
        JSONObject request = row.optJSONObject("request");
        JSONObject receipt = row.optJSONObject("receipt");
        // isQA must be an actual Boolean, not a string or number, and must equal the
        // evidence-level flag.
        require(request.optString("status").equals("requested")
          && receipt.opt("isQA") instanceof Boolean
          && receipt.optBoolean("isQA") == evidence.optBoolean("isQA"), "Status atau penanda permintaan layanan tidak sesuai.");
        Instant.parse(receipt.optString("acceptedAt"));
        JSONObject before = findRemote(remote == null ? null : remote.optJSONArray("requests"),
          "request", request.optString("id"));
        // A request already in the earlier response must keep its contentHash.
        if (before != null) require(before.optJSONObject("receipt").optString("contentHash")
          .equals(receipt.optString("contentHash")), "Permintaan beridentitas sama berubah; bukti sebelumnya dipertahankan.");
      }
      return;
    }
    JSONArray dispatches = evidence.optJSONArray("dispatches");
    for (int index = 0; index < dispatches.length(); index += 1) {
      JSONObject row = dispatches.optJSONObject(index);
      JSONObject transfer = row.optJSONObject("transfer");
      JSONObject proof = row.optJSONObject("provenance");
      require(transfer.optString("status").equals("dispatched")
        && proof.optString("site").equals("GUDANG KANTOR (KARANGAN)"), "Provenance penyerahan tidak berasal dari Gudang Kantor.");
      JSONObject identity = remoteIdentity(transfer);
      JSONArray events = transfer.optJSONArray("events");
      JSONArray receipts = transfer.optJSONArray("receipts");
      // At least two events are required before the order check runs.
      require(events != null && events.length() > 1 && receipts != null,
        "Riwayat DO layanan belum lengkap.");
      List<String> order = List.of("prepared", "handed_over", "in_transit", "arrived");
      String lastDate = transfer.optString("date");
      Instant last = null;
      int level = -1;
      for (int item = 0; item < events.length(); item += 1) {
        JSONObject event = events.optJSONObject(item);
        int next = order.indexOf(event.optString("status"));
        Instant at = Instant.parse(event.optString("at"));
        // Each event's status must be known and must not move backward. Only in_transit may
        // repeat. A step may advance by one, or jump from handed_over straight to arrived. For
        // example, prepared, handed_over, arrived passes, but prepared, in_transit fails. Dates
        // must not decrease and timestamps must strictly increase.
        require(next >= level && next >= 0 && (next != level || next == 2)
          && (next <= level + 1 || level == 1 && next == 3)
          && NativeRules.validDate(event.optString("date"))
          && event.optString("date").compareTo(lastDate) >= 0
          && (last == null || at.isAfter(last)) && !event.optString("person").isBlank()
          && !event.optString("location").isBlank() && !event.optString("note").isBlank()
          && !event.has("photos") && !event.has("locationFix"), "Urutan atau privasi perjalanan layanan tidak valid.");
        level = next;
        lastDate = event.optString("date");
        last = at;
      }
      // The trail must reach at least handed_over, so a transfer with only prepared events is
      // rejected.
      require(level >= 1
        && !transfer.has("photos") && !transfer.has("locationFix"), "DO tujuan tidak boleh membawa foto privat gudang.");
      JSONObject before = findRemote(remote == null ? null : remote.optJSONArray("dispatches"),
        "transfer", transfer.optString("id"));
      if (before != null) {
        require(canonical(remoteIdentity(before.optJSONObject("transfer")))
          .equals(canonical(identity)), "Identitas DO beku berubah; cache lama dipertahankan.");
        orderedProof(proof, before.optJSONObject("provenance"));
      }
    }
    JSONArray receipts = evidence.optJSONArray("receipts");
    for (int index = 0; index < receipts.length(); index += 1) {
      JSONObject row = receipts.optJSONObject(index);
      JSONObject receipt = row.optJSONObject("receipt");
      JSONObject proof = row.optJSONObject("provenance");
      require(receipt != null && receipt.optBoolean("confirmed")
        && row.optString("sourceSite").equals(site) && proof.optString("site").equals(row.optString("targetSite"))
        && !receipt.optString("person").isBlank() && !receipt.optString("reference").isBlank()
        && NativeRules.validDate(receipt.optString("date")), "Bukti penerimaan layanan belum lengkap.");
      Instant.parse(receipt.optString("at"));
      JSONArray checklist = receipt.optJSONArray("items");
      JSONArray photos = receipt.optJSONArray("photos");
      require(checklist != null && checklist.length() > 0
        && photos != null && photos.length() > 0 && photos.length() <= 2,
        "Penerimaan layanan memerlukan ceklis dan dokumentasi.");
      remotePhotos(photos, row.optString("targetSite"));
      Set<String> itemIds = new HashSet<>();
      for (int item = 0; item < checklist.length(); item += 1) {
        JSONObject entry = checklist.optJSONObject(item);
        String condition = entry.optString("condition");
        require(itemIds.add(entry.optString("itemId"))
          && !entry.has("stockId") && entry.optBoolean("checked")
          && List.of("matched", "short", "damaged", "different").contains(condition), "Penerimaan layanan tidak boleh membawa identitas persediaan privat tujuan.");
        BigDecimal quantity = NativeRules.quantity(entry.optString("quantity"));
        // A matched line needs a positive quantity, and any other condition needs a note.
        require(condition.equals("matched") ? quantity.signum() > 0
          : !entry.optString("note").isBlank(), "Jumlah atau catatan ketidaksesuaian layanan belum lengkap.");
        // A "different" line must have quantity zero, so it adds no stock.
        require(!condition.equals("different") || quantity.signum() == 0, "Barang berbeda tidak menambah stok pesanan.");
      }
      JSONObject before = findRemote(remote == null ? null : remote.optJSONArray("receipts"),
        "receipt", receipt.optString("id"));
      if (before != null) {
        orderedProof(proof, before.optJSONObject("provenance"));
        JSONObject earlier = before.optJSONObject("receipt");
        // A correction may not be dated before the earlier receipt. If its timestamp is identical,
        // its canonical content must also be identical.
        require(!Instant.parse(receipt.optString("at")).isBefore(Instant.parse(earlier.optString("at"))) && (!receipt.optString("at").equals(earlier.optString("at")) || canonical(receipt).equals(canonical(earlier))), "Koreksi penerimaan layanan lebih lama atau bertabrakan.");
      }
    }
  }

  private static boolean provenance(JSONObject value) {
    try {
      Instant.parse(value.getString("acceptedAt"));
      // The hash must be "sha256:" followed by 64 lowercase hex digits, and version must be at
      // least 1. Any exception, including a missing acceptedAt, yields false.
      return !value.optString("receiptId").isBlank()
        && value.optString("contentHash").matches("sha256:[a-f0-9]{64}")
        && !value.optString("projectId").isBlank()
        && !value.optString("site").isBlank() && NativeRules.validDate(value.optString("date"))
        && value.optInt("version") > 0;
    } catch (Exception failed) { return false; }
  }

  /**
   * The previous snapshot is appended to its own history. With no previous entry the history
   * starts empty.
   */
  private static JSONArray cacheHistory(JSONObject before) {
    JSONArray values = before == null ? new JSONArray()
      : NativeSupply.array(before.optJSONArray("history"));
    if (before != null) values.put(pick(before, "checkedAt", "sha256", "response"));
    return values;
  }

  private JSONObject cache(String id) {
    return stored(NativeLargeText.Document.OFFICE_EXCHANGE, id);
  }

  JSONArray cacheRows(String site) { return cacheRows(site, false); }
  JSONArray cacheRows(String site, boolean isQA) {
    return cacheRows(store, site, isQA);
  }
  JSONArray cacheRows(NativeStore local, String site, boolean isQA) {
    sameReadStore(local);
    JSONObject actor = actor();
    String origin = base, token = actorAuthorization;
    // The epoch is taken before any rows are read, so the check at the end can detect a session or
    // access change during the read.
    long epoch = accessEpoch();
    JSONArray result = new JSONArray();
    // Nothing is read unless the office is open, an actor exists, and the actor token is non-blank
    // and equal to the projects token. The eligibility set must also be non-empty.
    if (closed || actor == null || token.isBlank() || !token.equals(projectsAuthorization)
      || cacheEligibility.isEmpty()) return result;
    // Only rows whose id ends with this account token and lane suffix ("qa" or "operational") are
    // selected.
    JSONArray rows = storedRows(local, NativeLargeText.Document.OFFICE_EXCHANGE,
      "site=? AND origin=? AND id LIKE ?",
      new String[] {site, origin, "%|account:" + token + "|"
        + (isQA ? "qa" : "operational")}, "id");
    for (int index = 0; index < rows.length(); index += 1) {
      JSONObject cached = rows.optJSONObject(index);
      if (cached == null) continue;
      String project = cached.optString("projectId");
      String kind = cached.optString("kind");
      // Only the first project entry with a matching id that the actor may access is used. The
      // loop breaks after it whether or not the row is eligible.
      for (int item = 0; item < this.projects.length(); item += 1) {
        JSONObject entry = this.projects.optJSONObject(item);
        if (entry == null || !entry.optString("id").equals(project)
          || !NativeOfficeAccess.projectAllowed(actor, entry, site)) continue;
        if (cacheEligibility.contains(cached.optString("id")))
          if (validOwnedCache(cached, actor, origin, project, site, kind, isQA))
            result.put(NativeJson.copy(cached));
        break;
      }
    }
    // Drop the result if the session or access changed while the rows were read.
    if (epoch != accessEpoch() || !origin.equals(base) || !token.equals(actorAuthorization)
      || !token.equals(projectsAuthorization)) return new JSONArray();
    return result;
  }

  static JSONObject requestContent(JSONObject request) {
    return pick(request, "id", "site", "targetSite", "date", "reference", "person", "purpose",
      "items", "status", "at", "photos", "locationFix");
  }
}
