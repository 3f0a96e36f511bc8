package id.co.cynolin.admin;

import android.content.ContentValues;
import android.database.Cursor;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeOffice {
  static final class Reply { final int status; final JSONObject body;
    Reply(int s, JSONObject b) { status=s; body=b; } }
  private final NativeStore store; private final Transport transport;
  private volatile String base = "", catalogActor = "";
  private volatile String actorAuthorization = "";
  private volatile String projectsAuthorization = "";
  private volatile JSONArray projects = new JSONArray();
  private volatile JSONObject actor;
  private volatile Set<String> cacheEligibility = Set.of();
  private final AtomicLong accessRevision = new AtomicLong();
  private volatile boolean closed;

  private JSONArray loadProjectsForCheckedActor(String companyPlacement) throws Exception {
    active();
    require(actor != null && !actorAuthorization.isBlank(), "Periksa akun server sebelum membaca proyek.");
    JSONObject response = call("GET", "/api/work/projects", null, 524_288);
    try {
    JSONArray rows = response.optJSONArray("projects");
    require(rows != null && rows.length() <= 2_000, "Daftar proyek server belum dapat diperiksa.");
    JSONArray visible = new JSONArray(); Set<String> ids = new HashSet<>();
    for(int i = 0; i < rows.length(); i++) {
      JSONObject project = rows.optJSONObject(i);
      // An id seen twice fails the whole load rather than keeping one copy.
      require(project != null && !project.optString("id").isBlank()
         && !project.optString("title").isBlank() && ids.add(project.optString("id")),
        "Identitas proyek server belum lengkap atau ganda.");
      if(NativeOfficeAccess.projectAllowed(actor, project, companyPlacement))
        visible.put(NativeJson.copy(project));
    }
    // The object may have been closed while the request ran, so this is checked again before any
    // state is replaced.
    active();
    // The list is tied to the authorization that loaded it. Cache eligibility is reset and the
    // revision is bumped so earlier access results no longer match.
    projects = visible; projectsAuthorization = actorAuthorization; cacheEligibility = Set.of();
    accessRevision.incrementAndGet();
    return projects();
    } catch(RuntimeException ex) { invalidateProjects(); throw ex; }
  }
  /**
   * This works from the cached list only. It answers false whenever that list was loaded under a
   * different authorization.
   */
  boolean projectChecked(String companyPlacement, String projectId) {
    synchronized(this) {
      if(closed || actor == null || actorAuthorization.isBlank()
         || !actorAuthorization.equals(projectsAuthorization)) return false;
      for(int i = 0; i < projects.length(); i++) {
        JSONObject project = projects.optJSONObject(i);
        if(project.optString("id").equals(projectId)
           && NativeOfficeAccess.projectAllowed(actor, project, companyPlacement)) return true;
      }
      return false;
    }
  }
  synchronized void ensureProject(String companyPlacement, String projectId) throws Exception {
    active();
    require(companyPlacement != null && !companyPlacement.isBlank() && projectId != null && !projectId.isBlank(),
      "Penempatan proyek akun belum tersedia. Periksa profil akun.");
    if(projectChecked(companyPlacement, projectId)) return;
    // The session is re-checked only when no actor or authorization is held. Otherwise the current
    // one is reused.
    if(actor == null || actorAuthorization.isBlank()) checkSession();
    loadProjectsForCheckedActor(companyPlacement); selected(projectId, companyPlacement);
  }
  synchronized JSONObject ownResumeRead(String companyPlacement, String projectId, String path,
                                        int maxBytes) throws Exception {
    URI requested = URI.create(path); String actualPath = requested.getRawPath();
    require(requested.getScheme() == null && requested.getRawAuthority() == null
       && requested.getRawFragment() == null && actualPath != null
       && actualPath.matches("/api/work/own-resume/(?:manifest|check"
          + "|receipts/[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12})"),
      "Alamat pengambilan catatan belum sesuai.");
    boolean receiptRead = actualPath.startsWith("/api/work/own-resume/receipts/");
    // Receipts may be up to 20 MiB (20 × 1024 × 1024 = 20,971,520 bytes). The manifest and check
    // reads are capped at 512 KiB.
    require(maxBytes > 0 && maxBytes <= (receiptRead ? 20_971_520 : 512 * 1024),
      "Batas pengambilan catatan belum sesuai.");
    String query = requested.getRawQuery();
    require(query != null && query.length() <= 8_192, "Pilihan pengambilan catatan belum lengkap.");
    Set<String> names = new HashSet<>(); String pathProjectId = "";
    // The limit of -1 keeps trailing empty parts, so "a=1&" fails the pair check. Names are
    // compared after decoding, so an encoded duplicate is still caught.
    for(String part : query.split("&", -1)) {
      String[] pair = part.split("=", 2);
      require(pair.length == 2, "Pilihan pengambilan catatan belum sesuai.");
      String name = URLDecoder.decode(pair[0], StandardCharsets.UTF_8.name());
      String value = URLDecoder.decode(pair[1], StandardCharsets.UTF_8.name());
      require(Set.of("projectId", "isQA", "cursor", "manifest").contains(name) && names.add(name),
        "Pilihan pengambilan catatan ganda atau belum dikenal.");
      if(name.equals("projectId")) pathProjectId = value;
      // Operator precedence makes this "0" or ("1" in a QA build), so isQA=1 is refused in any
      // other build.
      if(name.equals("isQA"))
        require(value.equals("0") || value.equals("1") && NativeQaBuild.current(),
                "Data uji hanya tersedia pada aplikasi uji.");
    }
    // If projectId is missing from the query, the empty default fails unless the caller's id is
    // also empty, and ensureProject refuses that.
    require(pathProjectId.equals(projectId), "Proyek pengambilan catatan berubah.");
    checkSession(); ensureProject(companyPlacement, projectId); selected(projectId, companyPlacement);
    // Scope, authorization and epoch are captured before the request. requireCurrentAccess then
    // rejects a body that arrives after any of them changed.
    String readScope = base; String readActor = actorAuthorization; long readEpoch = accessEpoch();
    JSONObject body = call("GET", path, null, maxBytes);
    requireCurrentAccess(readScope, readActor, readEpoch);
    // The project is checked again against the cached list in case access changed during the read.
    selected(projectId, companyPlacement); return body;
  }
  synchronized void logout() throws Exception {
    // The account is read before any logout call so the clean-up choice below uses the account
    // that was signed in.
    JSONObject oldActor = actor(); boolean company = oldActor != null && oldActor.optBoolean("companyVerified");
    boolean legacy = oldActor != null && oldActor.optString("id").equals("legacy-admin");
    // If this first call fails, nothing local is cleared.
    call("POST", "/api/company-auth/logout", o(), 256 * 1024);
    // A failed later step still clears local account data for company accounts,
    // and for non-legacy accounts once the work logout has gone through.
    try { call("POST", "/api/work/auth/logout", o(), 256 * 1024); }
    catch(Throwable failure) { if(company) { NativeSharedReferences.lockAccount(store); transport.clear(); invalidatePermissions(); } throw failure; }
    try { call("POST", "/api/admin/logout", o(), 256 * 1024); }
    catch(Throwable failure) { if(company || !legacy) { NativeSharedReferences.lockAccount(store); transport.clear(); invalidatePermissions(); } throw failure; }
    // Local data is locked and cleared only after all three logouts succeed.
    NativeSharedReferences.lockAccount(store); transport.clear();
    invalidatePermissions();
  }
  static boolean siteOwner(JSONObject actor) {
    return actor != null && actor.optBoolean("companyVerified") && actor.optBoolean("isOwner")
      && !actor.optBoolean("shared") && actor.optString("role").equals("admin")
      && actor.optJSONObject("portals") != null && actor.optJSONObject("portals").optBoolean("workspace");
  }
  synchronized boolean mayManageSites() {
    // Site changes need a catalog fetched under this same authorization, for the same origin as
    // the stored site state.
    return !closed && siteOwner(actor) && !actorAuthorization.isBlank()
      && catalogActor.equals(actorAuthorization)
      && base.equals(NativeSites.state(store).optString("origin"));
  }
  synchronized JSONObject refreshSites() throws Exception {
    JSONObject current = checkSession();
    require(current.optBoolean("companyVerified") && !current.optBoolean("shared")
      && current.optJSONObject("portals") != null && current.optJSONObject("portals").optBoolean("workspace"),
      "Gunakan akun perusahaan yang memiliki akses Workspace.");
    JSONObject body = call("GET", "/api/work/sites", null, 512 * 1024);
    // canManage must be a real boolean and must agree with the local siteOwner rule. A mismatch is
    // refused rather than trusted either way.
    require(body.optString("actorId").equals(current.optString("id"))
      && body.opt("canManage") instanceof Boolean
      && body.optBoolean("canManage") == siteOwner(current),
      "Izin daftar lokasi belum dapat dikonfirmasi.");
    NativeSites.accept(store, base, body); catalogActor = actorAuthorization;
    return body;
  }
  synchronized JSONObject changeSite(String action, String siteName) throws Exception {
    require(mayManageSites(), "Masuk sebagai pengelola server dan perbarui daftar lokasi terlebih dahulu.");
    require(List.of("create", "remove", "restore").contains(action), "Tindakan lokasi tidak tersedia.");
    String key = NativeSites.key(siteName); JSONObject record = NativeSites.row(store, key);
    // Create needs no row or revision 0. Remove needs an active row and restore an inactive one,
    // both with revision above 0.
    require(action.equals("create") ? record == null || record.optInt("revision") == 0
        : record != null && record.optInt("revision") > 0 && action.equals("remove") == record.optBoolean("active"),
      "Lokasi sudah tersedia atau statusnya berubah. Perbarui daftar dan periksa kembali.");
    JSONObject body = o("operationId", UUID.randomUUID().toString(),
      "action", action, "expectedRevision", NativeSites.state(store).optLong("revision"));
    if(action.equals("create")) NativeJson.put(body, "name", siteName.trim()); else NativeJson.put(body, "key", key);
    // The pending row is written before the request so the same operationId can be retried if the
    // reply is lost.
    ContentValues values = new ContentValues();
    values.put("id", body.optString("operationId")); values.put("origin", base); values.put("body", body.toString());
    store.getWritableDatabase().insertOrThrow("site_catalog_pending", null, values);
    return retrySite(body);
  }
  synchronized JSONObject changeSiteReviewed(String action, String siteName, String operationId,
                                             long expectedRevision, boolean allowExistingReservation)
      throws Exception {
    require(mayManageSites(), "Hanya pengelola server dengan daftar lokasi yang sudah diperiksa boleh mengubah lokasi.");
    require(List.of("create", "remove").contains(action) && NativeAccountStorage.accountId(operationId)
      && expectedRevision > 0L, "Tinjauan perubahan lokasi belum sah.");
    String key = NativeSites.key(siteName);
    JSONObject body = o("operationId", operationId, "action", action,
      "expectedRevision", expectedRevision);
    if(action.equals("create")) NativeJson.put(body, "name", siteName.trim());
    else NativeJson.put(body, "key", key);
    // An existing reservation with this id and origin is reused only if its canonical body is
    // identical. In that case the freshness checks below are skipped.
    boolean reserved = false;
    try (Cursor cursor = store.getReadableDatabase().rawQuery(
        "SELECT body FROM site_catalog_pending WHERE id=? AND origin=?",
        new String[]{operationId, base})) {
      if(cursor.moveToFirst()) {
        require(canonical(new JSONObject(cursor.getString(0))).equals(canonical(body)),
          "Identitas perubahan sudah dipakai untuk rincian lain.");
        reserved = true;
      }
    }
    if(!reserved) {
      // Without this flag a new reservation must still match the reviewed revision and the current
      // row state.
      if(!allowExistingReservation) {
        require(NativeSites.state(store).optLong("revision") == expectedRevision,
          "Daftar lokasi berubah. Tinjau ulang sebelum menyimpan.");
        JSONObject row = NativeSites.row(store, key);
        require(!(action.equals("create") ? row != null && row.optInt("revision") != 0
          : row == null || !row.optBoolean("active")),
          "Status lokasi berubah. Perbarui daftar dan tinjau ulang.");
      }
      ContentValues values = new ContentValues();
      values.put("id", operationId); values.put("origin", base); values.put("body", body.toString());
      store.getWritableDatabase().insertOrThrow("site_catalog_pending", null, values);
    }
    return retrySite(body);
  }
  synchronized JSONObject retrySite(JSONObject body) throws Exception {
    JSONObject current = checkSession();
    require(siteOwner(current), "Hanya pengelola server yang boleh menambah atau menghapus lokasi.");
    String operationId = body.optString("operationId");
    try (Cursor cursor = store.getReadableDatabase().rawQuery(
        "SELECT body FROM site_catalog_pending WHERE id=? AND origin=?", new String[]{operationId, base})) {
      // Only a reservation stored for the current origin with an identical body may be sent.
      require(cursor.moveToFirst() && canonical(new JSONObject(cursor.getString(0))).equals(canonical(body)),
        "Pilih perubahan tertunda dari layanan yang sama.");
    }
    JSONObject reply = call("POST", "/api/work/sites", body, 512 * 1024);
    JSONObject mutation = reply.optJSONObject("mutation");
    // Create carries a name and other actions carry a key. Both map to the same key form for the
    // comparison.
    String key = NativeSites.key(body.optString(body.optString("action").equals("create") ? "name" : "key"));
    // The mutation must advance exactly one revision past the expected one, e.g. expected 7 gives
    // mutation 8. The catalog revision must be at least 8.
    require(reply.optString("actorId").equals(current.optString("id"))
      && reply.optBoolean("canManage")
      && mutation != null && mutation.optString("id").equals(operationId)
      && mutation.optString("action").equals(body.optString("action"))
      && mutation.optString("key").equals(key)
      && mutation.optLong("revision") == body.optLong("expectedRevision") + 1L
      && reply.optLong("revision") >= mutation.optLong("revision"),
      "Bukti perubahan lokasi belum sesuai. Periksa daftar atau coba identitas perubahan yang sama.");
    NativeSites.accept(store, base, reply); catalogActor = actorAuthorization;
    // The reservation is removed only after the reply is accepted. Any earlier failure leaves it
    // in place for a retry with the same id.
    store.getWritableDatabase().delete("site_catalog_pending", "id=? AND origin=?", new String[]{operationId, base});
    return reply;
  }
  JSONArray pendingSites() { return NativeSites.pending(store, base); }

  /**
   * Lookup uses only the cached list checked under the current authorization. An id not in that
   * list throws.
   */
  private JSONObject selected(String id, String companyPlacement) {
    active();
    require(actor != null, "Masuk server dan periksa proyek terlebih dahulu. APK offline tetap dapat dipakai tanpa login.");
    require(!actorAuthorization.isBlank() && actorAuthorization.equals(projectsAuthorization),
      "Izin sesi berubah. Periksa proyek pada akun ini terlebih dahulu.");
    for(int i = 0; i < projects.length(); i++) {
      JSONObject project = projects.optJSONObject(i);
      if(project.optString("id").equals(id)
         && NativeOfficeAccess.projectAllowed(actor, project, companyPlacement)) return project;
    }
    throw new IllegalArgumentException("Pilih proyek aktif dari daftar server untuk site ini.");
  }
  Reply attendanceRequest(String companyPlacement, String projectId, String method, String path, JSONObject body,
                          String operationId) throws Exception {
    synchronized(this) {
      require(List.of("GET", "POST").contains(method) && path.startsWith("/api/work/attendance/")
         && !path.contains("#") && !path.contains("\\"),
        "Alamat absensi layanan belum sah.");
      ensureProject(companyPlacement, projectId); selected(projectId, companyPlacement);
      // The body must repeat the same project and operation id that the header and selection use.
      if(body != null)
        require(body.optString("projectId").equals(projectId)
                && body.optString("operationId").equals(operationId),
          "Identitas tujuan absensi berbeda.");
      // Idempotency-Key is sent only for a non-blank operationId.
      return raw(method, path, body, operationId.isBlank() ? Map.of()
                 : Map.of("Idempotency-Key", operationId), 2 * 1024 * 1024);
    }
  }
  synchronized JSONObject sharedReferenceSnapshot(String companyPlacement, String projectId, String asOf)
      throws Exception {
    require(NativeRules.validDate(asOf), "Tanggal acuan belum sah.");
    checkSession(); ensureProject(companyPlacement, projectId);
    selected(projectId, companyPlacement); JSONObject actor = actor();
    require(actor.optBoolean("companyVerified") && !actor.optBoolean("shared")
      && actor.optJSONObject("portals") != null && actor.optJSONObject("portals").optBoolean("workspace"),
      "Acuan memerlukan akun perusahaan dengan penempatan aktif.");
    String readBase = base; String readActor = actorAuthorization; long readEpoch = accessEpoch();
    NativeSharedReferences.Scope scope = NativeSharedReferences.scope(
        store, this, companyPlacement, projectId);
    require(scope.actorId().equals(actor.optString("id")),
      "Identitas akun acuan berbeda.");
    NativeSharedReferences.Collector collector = new NativeSharedReferences.Collector(scope, asOf);
    String cursor = "";
    // At most 128 pages are read. An empty cursor from the collector ends the loop and returns the
    // finished snapshot.
    for(int page = 0; page < 128; page++) {
      JSONObject body = call("GET", "/api/work/infrastructure-daily-reports/references?projectId="
                             + enc(projectId) + "&asOf=" + enc(asOf)
                             + (cursor.isEmpty() ? "" : "&cursor=" + enc(cursor)), null, 4 * 1024 * 1024);
      requireCurrentAccess(readBase, readActor, readEpoch); selected(projectId, companyPlacement);
      // The scope must stay equal to the one taken before the first page, or the partly collected
      // snapshot is dropped.
      require(scope.equals(NativeSharedReferences.scope(
          store, this, companyPlacement, projectId)),
        "Akun atau penempatan berubah selama pembacaan acuan.");
      cursor = collector.add(body); if(cursor.isEmpty()) {
        // The permission context key is attached so the snapshot can be matched to the access it
        // was read under.
        JSONObject frozen = collector.finish(); NativeJson.put(frozen, "accessLease", permissionContextKey());
        return frozen;
      }
    }
    throw new IllegalArgumentException("Daftar acuan terlalu panjang. Salinan lama tetap tersedia; minta PIC membatasi sumbernya.");
  }
  synchronized JSONObject operationalRead(String companyPlacement, String projectId, String path,
                                          int maxBytes) throws Exception {
    URI requested = URI.create(path); String actualPath = requested.getRawPath();
    // Pattern.quote makes the fixed prefix literal. Only a lowercase-hex UUID may follow it.
    boolean detailRead = actualPath != null && actualPath.matches(Pattern.quote(
        "/api/work/operational-handoff/sources")
      + "/[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}");
    require(!requested.isAbsolute() && requested.getRawAuthority() == null
       && requested.getRawFragment() == null
       && ("/api/work/operational-handoff/sources".equals(actualPath) || detailRead)
       && !path.contains("\\") && !path.matches("(?s).*[\\p{Cntrl}].*")
       && maxBytes > 0 && maxBytes <= 16 * 1024 * 1024,
      "Alamat pembacaan sumber pekerjaan belum sah.");
    Map<String, String> values = new HashMap<>(); String query = requested.getRawQuery();
    require(query != null && !query.isBlank(), "Filter pekerjaan diperlukan.");
    // Detail reads accept sourceId. List reads accept asOf and cursor instead.
    Set<String> keys = detailRead ? Set.of("projectId", "kind", "sourceId")
        : Set.of("projectId", "kind", "asOf", "cursor");
    for(String pair : query.split("&", -1)) {
      String[] parts = pair.split("=", 2); require(parts.length == 2, "Filter sumber pekerjaan belum lengkap.");
      String key = URLDecoder.decode(parts[0], StandardCharsets.UTF_8.name());
      String value = URLDecoder.decode(parts[1], StandardCharsets.UTF_8.name());
      // putIfAbsent turns a repeated key into a failure instead of letting the last value win.
      require(keys.contains(key) && values.putIfAbsent(key, value) == null,
        "Filter sumber pekerjaan ganda atau tidak didukung.");
    }
    require(projectId.equals(values.get("projectId")),
      "Sumber pekerjaan harus berasal dari proyek penempatan ini.");
    checkSession(); ensureProject(companyPlacement, projectId); selected(projectId, companyPlacement);
    String readBase = base; String readActor = actorAuthorization; long readEpoch = accessEpoch();
    JSONObject body = call("GET", path, null, maxBytes);
    requireCurrentAccess(readBase, readActor, readEpoch); selected(projectId, companyPlacement);
    return body;
  }
  synchronized ResourceRead resourceRead(String companyPlacement, String projectId, String path,
                                         int maxBytes) throws Exception {
    URI requested = URI.create(path);
    require(!requested.isAbsolute() && requested.getRawAuthority() == null
      && requested.getRawFragment() == null
      && "/api/work/operational-handoff/resources".equals(requested.getRawPath())
      && !path.contains("\\") && !path.matches("(?s).*[\\p{Cntrl}].*")
      && maxBytes > 0 && maxBytes <= 4 * 1024 * 1024, "Alamat pembacaan buku site belum sah.");
    Map<String, String> values = new HashMap<>();
    String query = requested.getRawQuery();
    require(query != null && !query.isBlank(), "Proyek dan tanggal buku diperlukan.");
    for(String pair : query.split("&", -1)) {
      String[] parts = pair.split("=", 2); require(parts.length == 2, "Filter buku site belum lengkap.");
      String key = URLDecoder.decode(parts[0], "UTF-8"); String value = URLDecoder.decode(parts[1], "UTF-8");
      require(Set.of("projectId", "asOf", "isQA", "includeProof").contains(key)
          && values.putIfAbsent(key, value) == null,
        "Filter buku site ganda atau tidak didukung.");
    }
    // isQA is accepted only as "1" in a QA build, and includeProof only as "1".
    require(projectId.equals(values.get("projectId")) && NativeRules.validDate(values.getOrDefault("asOf", ""))
      && (!values.containsKey("isQA") || (NativeQaBuild.current() && values.get("isQA").equals("1")))
      && (!values.containsKey("includeProof") || values.get("includeProof").equals("1")),
      "Buku harus mengikuti proyek, tanggal dan mode layanan ini.");
    checkSession(); ensureProject(companyPlacement, projectId); selected(projectId, companyPlacement);
    String readBase = base; String readActor = actorAuthorization; long readEpoch = accessEpoch();
    JSONObject body = call("GET", path, null, maxBytes);
    requireCurrentAccess(readBase, readActor, readEpoch); selected(projectId, companyPlacement);
    // The returned key joins origin and epoch, e.g. origin B at epoch 5 gives "B|5".
    return new ResourceRead(body, readBase + "|" + readEpoch);
  }
}
