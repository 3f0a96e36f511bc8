/*
 * Downloads, checks, stores and serves a snapshot of server reference records for offline use,
 * bound to one account, project and site. scope() derives a Scope whose hash key names the cache
 * file, the preference entries and the memory entry. refreshReviewed and preview fetch a snapshot
 * through the office, recheck scope and access lease around the download, and validate each
 * reference with verifyFrozenProof. refreshReviewed then commits it atomically under the site
 * lease. cached, list and resolve read it back only while no lock marker exists, and lockAccount
 * and invalidate set those markers.
 */
package id.co.cynolin.admin;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Cache read-only referensi server. */
final class NativeSharedReferences {
    static final String PATH = "/api/work/infrastructure-daily-reports/references";
    /**
     * Limits used by Collector and validate: at most 128 pages per download, 10,000 references, 4
     * MiB per page (4 * 1024 * 1024 = 4,194,304 bytes) and 16 MiB per stored snapshot. All of them
     * are measured as UTF-8 bytes of the JSON text.
     */
    static final int MAX_PAGES = 128, MAX_REFERENCES = 10_000, PAGE_BYTES = 4 * 1024 * 1024,
            MAX_CACHE_BYTES = 16 * 1024 * 1024;
    /**
     * Kinds accepted by verifyFrozenProof and list; verifyFrozenProof also ties each kind to the
     * row sourceType values it allows.
     */
    private static final Set<String> KINDS = Set.of("unit", "stock", "plan", "materialStock", "job");
    /**
     * Allowed top-level fields of one reference, all of them required; plan and job references may
     * also carry version.
     */
    private static final Set<String> REF_KEYS = Set.of("kind", "id", "row", "bodyHash", "source");
    /**
     * Allowed row fields; department and title are the only optional ones.
     */
    private static final Set<String> ROW_KEYS = Set.of(
            "id", "kind", "site", "status", "revision", "body", "updatedAt", "sourceType", "department", "title");
    /**
     * Receipt proof fields, every one of them required.
     */
    private static final Set<String> SOURCE_KEYS = Set.of("receiptId", "projectId", "packetId", "version",
            "date", "site", "canonicalSite", "contentHash", "acceptedAt", "acceptedBy", "isQA");
    /**
     * Snapshots in memory keyed by Scope.key(), at most four at a time through remember. This map
     * is also the monitor that guards LOCKED, REVOCATIONS and ACCOUNT_LOCKED.
     */
    private static final Map<String, JSONObject> MEMORY = new LinkedHashMap<>();
    /**
     * Scope keys blocked in this process until a successful refresh removes them.
     */
    private static final Set<String> LOCKED = new HashSet<>();
    /**
     * Per-account counter raised by lockAccount. refresh and preview capture it first and fail if
     * it moved while they worked.
     */
    private static final Map<String, Long> REVOCATIONS = new HashMap<>();
    /**
     * Accounts, by authorityKey, blocked in this process until a successful refresh.
     */
    private static final Set<String> ACCOUNT_LOCKED = new HashSet<>();
    private NativeSharedReferences() { }

    /**
     * Identifies an account compartment by its files directory path, which scope() requires to be
     * the active account's own directory.
     */
    private static String authorityKey(NativeStore store) {
        return store.context().getFilesDir().getAbsolutePath();
    }
    /**
     * Returns 0 for an account that lockAccount has never touched.
     */
    private static long revocation(NativeStore store) {
        synchronized (MEMORY) { return REVOCATIONS.getOrDefault(authorityKey(store), 0L); }
    }

    /**
     * Thrown by Collector when two copies of one reference version differ in body hash;
     * refreshReviewed then invalidates the scope.
     */
    static final class Conflict extends IllegalArgumentException {
        Conflict(String message) { super(message); }
    }
    /**
     * Signals that a downloaded snapshot no longer matches the fingerprint the user reviewed.
     */
    static final class ReviewedChanged extends IllegalStateException {
        ReviewedChanged(String message) { super(message); }
    }
    /**
     * Everything a snapshot is bound to. permission is a hash of the account's authorization
     * facts, so any change to them yields a different key, and a cache stored under the old key no
     * longer matches.
     */
    record Scope(String origin, String accountId, String actorId, String projectId,
                 String site, String permission, boolean localPreview) {
        JSONObject json() {
            return jsonObject("origin", origin, "accountId", accountId, "actorId", actorId,
                    "projectId", projectId, "site", site, "permission", permission,
                    "localPreview", localPreview);
        }
        /**
         * The hash with its sha256: prefix stripped, used as file name and preference key;
         * lockAccount only recognises cache files whose key is 64 lowercase hex characters.
         */
        String key() { return NativeOffice.hash(json()).substring("sha256:".length()); }
    }
    /**
     * Builds the Scope only after a chain of checks, each failing with IllegalArgumentException: a
     * scoped active account; a files directory that belongs to that account; an office, when
     * given, that is not denied and uses the same origin; a schema 1 profile cache for this origin
     * that is still usable; and an authorized identity covering the site that either manages or is
     * assigned to this project. A null office skips the office checks.
     */
    static Scope scope(NativeStore store, NativeOffice office, String site, String projectId) throws Exception {
        Context context = store.context();
        String account = NativeAccountStorage.activeAccountId(context);
        String origin = NativeAccountStorage.serviceOrigin(context);
        need(NativeAccountStorage.accountId(account) && NativeAccountStorage.scoped(context),
                "Masuk dengan akun yang memiliki penempatan aktif.");
        // Canonical paths are compared so that links or other forms of the same directory still
        // match.
        need(context.getFilesDir().getCanonicalFile().equals(
                        NativeAccountStorage.contextFor(context, account).getFilesDir().getCanonicalFile()),
                "Ruang kerja akun telah berubah.");
        if (office != null) need(!office.accountAuthorityDenied()
                        && origin.equals(office.referenceOrigin()),
                "Akses acuan perlu dikonfirmasi kembali oleh server.");
        JSONObject cache = NativeAccountSecure.read(NativeAccountStorage.base(context), "verified-profile");
        long checked = cache == null ? 0 : cache.optLong("checkedAt");
        need(cache != null && cache.optInt("schema") == 1 && cache.optString("origin").equals(origin)
                && NativeAccountPolicy.cacheUsable(checked, System.currentTimeMillis()),
                "Profil perlu diperiksa kembali sebelum memakai acuan offline.");
        JSONObject account2 = cache.optJSONObject("account");
        JSONObject actor2 = cache.optJSONObject("actor");
        JSONObject envelope = cache.optJSONObject("envelope");
        NativeAccountPolicy.Identity identity = NativeAccountPolicy.inspect(account2, actor2, envelope);
        need(identity.authorized() && identity.accountId().equals(account)
                        && identity.sites().contains(site)
                        && (identity.manager() || identity.projectId().equals(projectId)),
                "Acuan berbeda dari penempatan akun yang disahkan.");
        // When the office holds a live actor, its authorization fingerprint must equal the one
        // stored with the verified profile.
        String current = NativeOfficeAccess.authorizationFingerprint(actor2);
        JSONObject actor = office == null ? null : office.actor();
        if (actor != null) need(current.equals(NativeOfficeAccess.authorizationFingerprint(actor)),
                "Izin akun berubah. Periksa profil kembali.");
        JSONObject profileFacts = envelope.optJSONObject("profile");
        // Only these facts feed the permission hash, so a change in authorization, manager flag,
        // allowed sites or any listed profile field changes Scope.key(). A profile field that is
        // absent is passed as the null that opt returns.
        JSONObject permission = jsonObject("authorization", current,
                "manager", identity.manager(), "allowedSites", envelope.optJSONArray("allowedSites"));
        if (profileFacts != null) for (String key : List.of("revision", "status", "approvedJobDesk",
                "workerId", "assignmentId", "projectId", "site", "workerCode")) {
            NativeJson.put(permission, key, profileFacts.opt(key));
        }
        boolean qa = NativeQaBuild.current() && origin.matches("https://(?:localhost|127\\.0\\.0\\.1):[1-9][0-9]{0,4}");
        return new Scope(origin, account, identity.workUserId(), projectId, site,
                NativeOffice.hash(permission), qa);
    }
    /**
     * Identity of one reference version: a plan with id P1 and version 3 outside QA gives
     * plan:P1@v3:qa:false, and a unit with row revision 2 gives unit:U1@r2:qa:false. Callers pass
     * references that were already checked, so row and source are present.
     */
    private static String referenceIdentity(JSONObject ref) {
        JSONObject row = ref.optJSONObject("row");
        String version = ref.has("version") ? "v" + ref.optInt("version") : "r" + row.optInt("revision");
        return ref.optString("kind") + ":" + ref.optString("id") + "@" + version
                + ":qa:" + ref.optJSONObject("source").optBoolean("isQA");
    }
    /**
     * Maps one site spelling onto another so that both compare equal wherever sites are matched.
     */
    private static String canonicalSite(String site) { return site.equals("BDRL") ? "BDLR" : site; }
    /**
     * Checks a reference against the site, project and preview mode of a scope.
     */
    static JSONObject checkedReference(JSONObject ref, Scope scope) {
        return verifyFrozenProof(ref, scope.site(), scope.projectId(), scope.localPreview());
    }
    /**
     * Returns a copy of the reference only if every field passes. Any failure throws
     * IllegalArgumentException with a user-facing message, including a null ref or nested object,
     * because keys rejects null.
     */
    static JSONObject verifyFrozenProof(JSONObject ref, String expectedSite, String projectId, boolean localPreview) {
        Set<String> refKeys = new HashSet<>(REF_KEYS);
        // Only plan and job references may carry a version, and it is then compared with the
        // body's own version below.
        if (ref != null && List.of("plan", "job").contains(ref.optString("kind"))) refKeys.add("version");
        // Passing the same set as allowed and required means the reference must have exactly these
        // fields.
        keys(ref, refKeys, refKeys);
        String kind = text(ref, "kind", 30);
        String id = text(ref, "id", 160);
        need(KINDS.contains(kind), "Jenis acuan tidak didukung.");
        JSONObject row = ref.optJSONObject("row");
        // Department and title are allowed but not required.
        keys(row, ROW_KEYS, Set.of("id", "kind", "site", "status", "revision", "body", "updatedAt", "sourceType"));
        String site = text(row, "site", 80); String source = text(row, "sourceType", 20);
        // Sites are compared after canonicalSite, so the row and the expected site may use either
        // spelling; only rows with status saved pass.
        need(text(row, "id", 160).equals(id)
                && text(row, "kind", 30).equals(kind)
                && canonicalSite(site).equals(canonicalSite(expectedSite))
                && text(row, "status", 20).equals("saved"), "Identitas atau lokasi acuan berbeda.");
        // Unit and stock rows must come from record, plan rows from planning or record, and
        // materialStock and job rows from field.
        need(switch (kind) {
                    case "unit", "stock" -> source.equals("record");
                    case "plan" -> List.of("planning", "record").contains(source);
                    default -> source.equals("field");
                }, "Sumber acuan belum sesuai jenisnya.");
        positive(row, "revision"); stamp(row, "updatedAt");
        JSONObject body = row.optJSONObject("body");
        // Rejects bodies that embed personal documentation or photos, hold non-finite numbers or
        // nest too deep.
        need(body != null, "Isi acuan belum lengkap."); noDocumentation(body, 0);
        // The body must hash to exactly the server's bodyHash, so any change to the body after
        // hashing is rejected.
        need(hash(ref, "bodyHash").equals(NativeOffice.hash(body)), "Isi acuan berbeda dari sidik server.");
        // When present, the reference version must equal body.version; positive rejects zero,
        // negative and fractional values.
        if (ref.has("version")) need(positive(ref, "version") == positive(body, "version"),
                    "Versi acuan berbeda dari sumbernya.");
        JSONObject proof = ref.optJSONObject("source");
        keys(proof, SOURCE_KEYS, SOURCE_KEYS);
        // The receipt must belong to this project and carry the row's own site spelling, while
        // canonicalSite must be the canonical form of the expected site.
        need(NativeAccountStorage.accountId(text(proof, "receiptId", 36))
                        && NativeAccountStorage.accountId(text(proof, "packetId", 36))
                        && text(proof, "projectId", 100).equals(projectId)
                        && text(proof, "site", 80).equals(site)
                        && text(proof, "canonicalSite", 80).equals(canonicalSite(expectedSite)),
                "Tanda terima acuan berasal dari pekerjaan berbeda.");
        // The receipt version must be positive and its date valid; contentHash and acceptedAt are
        // only checked for format.
        positive(proof, "version"); need(NativeRules.validDate(text(proof, "date", 10)), "Tanggal tanda terima acuan belum sah.");
        hash(proof, "contentHash"); stamp(proof, "acceptedAt");
        // isQA must be a real boolean, and a QA receipt is accepted only in a local preview scope.
        need(proof.opt("isQA") instanceof Boolean && (localPreview || !proof.optBoolean("isQA")),
                "Mode uji acuan tidak sesuai layanan.");
        JSONObject accepted = proof.optJSONObject("acceptedBy");
        keys(accepted, Set.of("id", "displayName"), Set.of("id", "displayName"));
        text(accepted, "id", 200); text(accepted, "displayName", 240);
        // A copy is returned so callers cannot alter the checked input through it.
        return copy(ref);
    }

    /**
     * Gathers cursor-paged server responses for one scope and day. Call add for each page, using
     * the returned cursor to fetch the next, until it returns an empty string; then finish builds
     * the snapshot.
     */
    static final class Collector {
        private final Scope scope;
        private final String day;
        /**
         * Keyed by referenceIdentity in sorted order, so finish emits references in a stable order
         * whatever the page order.
         */
        private final TreeMap<String, JSONObject> refs = new TreeMap<>();
        /**
         * Cursors seen so far; a repeated cursor is rejected, which stops paging loops.
         */
        private final Set<String> cursors = new HashSet<>();
        private final JSONArray unavailable = new JSONArray();
        private int pages, bytes;
        private boolean complete;
        /**
         * Operational and QA revision counts taken from the first page that carries them; each
         * later page must repeat the same values.
         */
        private JSONObject committedResourceRevision;
        Collector(Scope scope, String day) {
            this.scope = scope; this.day = day;
            need(NativeRules.validDate(day), "Tanggal acuan belum sah.");
        }
        /**
         * Checks one page and merges its references. Returns the next cursor, or an empty string
         * once the page says there is no more.
         */
        String add(JSONObject page) {
            keys(page, Set.of("schema", "readOnly", "actorId", "projectId", "site", "asOf",
                            "references", "unavailable", "hasMore", "nextCursor", "localPreview", "resourceRevision"),
                    Set.of("schema", "readOnly", "actorId", "projectId", "site", "asOf",
                            "references", "unavailable", "hasMore", "nextCursor", "localPreview"));
            // Conditions run in order and stop at the first false one. A page after completion or
            // beyond the 128th fails, and because pages is raised inside this check, a page
            // rejected later still counts. schema must be numeric 1 and readOnly true, and actor,
            // project, site, day and preview flag must match this collector's scope.
            need(!complete && ++pages <= MAX_PAGES && page.opt("schema") instanceof Number n
                            && n.doubleValue() == 1 && page.opt("readOnly") instanceof Boolean
                            && page.optBoolean("readOnly") && text(page, "actorId", 200).equals(scope.actorId())
                            && text(page, "projectId", 100).equals(scope.projectId())
                            && text(page, "site", 80).equals(scope.site())
                            && text(page, "asOf", 10).equals(day)
                            && page.opt("localPreview") instanceof Boolean
                            && page.optBoolean("localPreview") == scope.localPreview(),
                    "Jawaban acuan berbeda dari akun, proyek, lokasi atau layanan ini.");
            // Size is measured on the page serialized again by org.json, not on the raw response.
            need(page.toString().getBytes(StandardCharsets.UTF_8).length <= PAGE_BYTES, "Halaman acuan terlalu besar.");
            if (page.has("resourceRevision")) {
                JSONObject revision = page.optJSONObject("resourceRevision");
                keys(revision, Set.of("operational", "qa"), Set.of("operational", "qa"));
                for (String key : List.of("operational", "qa")) {
                    Object value = revision.opt(key);
                    need(value instanceof Number number && number.doubleValue() == number.longValue()
                                    && number.longValue() >= 0,
                            "Versi buku site belum sah.");
                }
                // Canonical JSON comparison makes key order irrelevant; a revision change between
                // pages means the server data changed during the download.
                need(committedResourceRevision == null || NativeOffice.canonical(committedResourceRevision)
                                .equals(NativeOffice.canonical(revision)),
                        "Buku site berubah selama pembacaan. Perbarui acuan kembali.");
                committedResourceRevision = copy(revision);
            } else need(committedResourceRevision == null,
                    "Versi buku site hilang dari halaman lanjutan.");
            JSONArray rows = page.optJSONArray("references"), skipped = page.optJSONArray("unavailable");
            // Each page may list up to 10,000 references and 20 unavailable sources, and hasMore
            // must be a boolean.
            need(rows != null && rows.length() <= MAX_REFERENCES && skipped != null
                            && skipped.length() <= 20 && page.opt("hasMore") instanceof Boolean,
                    "Daftar acuan belum lengkap.");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject ref = checkedReference(rows.optJSONObject(i), scope);
                // A receipt dated after the requested day is rejected; the two date strings are
                // compared as plain strings.
                need(ref.optJSONObject("source").optString("date").compareTo(day) <= 0,
                        "Acuan melewati tanggal pilihan.");
                String identity = referenceIdentity(ref); JSONObject old = refs.get(identity);
                // The same identity seen twice must carry the same body hash, otherwise Conflict
                // is thrown.
                if (old != null) {
                    if (!old.optString("bodyHash").equals(ref.optString("bodyHash"))) {
                        throw new Conflict("Acuan " + ref.optString("id")
                                + " memiliki isi berbeda pada versi yang sama. Minta PIC memeriksa sumbernya.");
                    }
                    // Salinan yang diterima paling awal dipertahankan.
                    if (ref.optJSONObject("source").optString("acceptedAt")
                            .compareTo(old.optJSONObject("source").optString("acceptedAt")) >= 0) continue;
                } else {
                    // Only new identities add to the byte total; when a duplicate replaces the
                    // stored copy it is not counted again.
                    bytes += ref.toString().getBytes(StandardCharsets.UTF_8).length;
                    // The 16 KiB kept below the 16 MiB cap leaves room for what finish wraps
                    // around the references, which it checks against the full cap.
                    need(refs.size() < MAX_REFERENCES && bytes <= MAX_CACHE_BYTES - 16 * 1024,
                            "Acuan site terlalu besar; salinan lama tetap dipertahankan.");
                }
                // Reached for a new identity, or for a duplicate accepted earlier than the stored
                // copy, which it then replaces.
                refs.put(identity, ref);
            }
            // Unavailable entries are kept as copies, each needing a receipt id and the one known
            // reason; across all pages at most 20 * 128 = 2,560 are kept.
            for (int i = 0; i < skipped.length(); i++) {
                JSONObject item = skipped.optJSONObject(i);
                keys(item, Set.of("receiptId", "reason"), Set.of("receiptId", "reason"));
                need(NativeAccountStorage.accountId(text(item, "receiptId", 36))
                                && text(item, "reason", 60).equals("native_source_unavailable"),
                        "Status sumber acuan belum dikenali.");
                unavailable.put(copy(item));
                need(unavailable.length() <= 20 * MAX_PAGES, "Sumber acuan belum lengkap.");
            }
            // The last page must send nextCursor as null, and complete then blocks any further
            // add.
            if (!page.optBoolean("hasMore")) {
                need(page.isNull("nextCursor"), "Penanda akhir acuan belum sah.");
                complete = true; return "";
            }
            // Cursors are up to 500 characters and must be new to this collector.
            String token = text(page, "nextCursor", 500);
            need(cursors.add(token), "Halaman acuan berulang. Salinan lama tetap dipertahankan.");
            try {
                // A cursor is a JSON array, either six items starting with resource-index and the
                // two revision counts, or three items. In both forms the last three are a valid
                // date, an ISO instant and an id that accountId accepts; offset points at that
                // date.
                JSONArray cursor = new JSONArray(token); int offset = 0;
                if (cursor.length() == 6) {
                    // The resource-index form needs a committed resource revision, and its counts
                    // must equal it: for example [resource-index, 7, 0, ...] passes only with
                    // operational 7 and qa 0.
                    need(cursor.optString(0).equals("resource-index") && committedResourceRevision != null,
                            "Jenis halaman acuan belum sah.");
                    for (int index = 1; index <= 2; index++) {
                        Object value = cursor.opt(index);
                        need(value instanceof Number && ((Number) value).doubleValue() == ((Number) value).longValue()
                                        && ((Number) value).longValue() >= 0,
                                "Versi halaman acuan belum sah.");
                    }
                    need(cursor.optLong(1) == committedResourceRevision.optLong("operational")
                                    && cursor.optLong(2) == committedResourceRevision.optLong("qa"),
                            "Halaman acuan berbeda dari versi buku site.");
                    offset = 3;
                } else {
                    // The three-item form is only valid when no resource revision was committed.
                    need(cursor.length() == 3 && committedResourceRevision == null,
                            "Identitas halaman acuan belum sah.");
                }
                need(NativeRules.validDate(cursor.optString(offset))
                                && NativeAccountStorage.accountId(cursor.optString(offset + 2)),
                        "Identitas halaman acuan belum sah.");
                // Instant.parse throws DateTimeParseException for a malformed timestamp, which is
                // not a JSONException and so is not wrapped by the catch below.
                Instant.parse(cursor.optString(offset + 1));
            } catch (JSONException error) {
                throw new IllegalArgumentException("Halaman acuan belum sah.", error);
            }
            return token;
        }
        /**
         * Builds the snapshot document; only allowed after the final page.
         */
        JSONObject finish() {
            need(complete, "Daftar acuan server belum selesai dibaca.");
            JSONArray out = new JSONArray(); for (JSONObject each : refs.values()) out.put(each);
            // downloadedAt is the local time at which finish runs, not a value from the server.
            JSONObject base = jsonObject("schema", 1, "scope", scope.json(), "asOf", day,
                    "downloadedAt", Instant.now().toString(),
                    "references", out, "unavailable", unavailable);
            // cacheHash covers every other field, the same form that validate recomputes after
            // removing cacheHash.
            NativeJson.put(base, "cacheHash", NativeOffice.hash(base));
            need(base.toString().getBytes(StandardCharsets.UTF_8).length <= MAX_CACHE_BYTES,
                    "Salinan acuan terlalu besar.");
            return base;
        }
    }

    /**
     * Returns a scope's cache file, or its lock marker when locked is true. It creates the root
     * directory when needed and refuses a root that is a symbolic link.
     */
    private static File file(NativeStore store, Scope scope, boolean locked) throws Exception {
        File root = new File(store.context().getFilesDir(), "shared-references-v1");
        need(root.isDirectory() || root.mkdirs(), "Penyimpanan acuan belum tersedia.");
        need(!Files.isSymbolicLink(root.toPath()), "Penyimpanan acuan tidak sah.");
        return new File(root, scope.key() + (locked ? ".locked" : ".json"));
    }
    /**
     * Overwrites the file and forces it to storage with sync before closing, so a marker or
     * snapshot is durable once this returns.
     */
    private static void write(File file, String text) throws Exception {
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(text.getBytes(StandardCharsets.UTF_8));
            stream.getFD().sync();
        }
    }
    /**
     * Stores the snapshot in memory and evicts in insertion order until four remain. Putting an
     * existing key again keeps its old position in the LinkedHashMap.
     */
    private static void remember(Scope scope, JSONObject cache) {
        synchronized (MEMORY) {
            MEMORY.put(scope.key(), cache);
            while (MEMORY.size() > 4) MEMORY.remove(MEMORY.keySet().iterator().next());
        }
    }
    static long authorityRevision(NativeStore store) { return revocation(store); }
    /**
     * Blocks one scope, first in memory, then with a lock file on disk. If the lock file cannot be
     * written, the cache file is moved to .blocked-cache so that a later process finds no snapshot
     * to read.
     */
    static void invalidate(NativeStore store, Scope scope, String reason) {
        synchronized (MEMORY) { MEMORY.remove(scope.key()); LOCKED.add(scope.key()); }
        try { write(file(store, scope, true), reason == null ? "Akses perlu diperiksa kembali." : reason); }
        catch (Exception ignored) {
            try { File cached = file(store, scope, false);
                if (cached.exists()) Files.move(cached.toPath(), new File(cached.getParentFile(),
                        scope.key() + ".blocked-cache").toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ignoredAgain) { /* Kegagalan moving berkas tidak boleh melemahkan kunci memori. */ }
        }
    }
    /**
     * Blocks every snapshot of the current account. Raising the revocation counter makes in-flight
     * refreshes and previews fail their final check. It then tries to seal the directory with
     * authority.locked, and failing that renames the data directories aside, removing the verified
     * profile if any rename fails. Each stored snapshot then gets a lock marker or is moved to
     * .blocked-cache, and the memory cache is emptied.
     */
    static void lockAccount(NativeStore store) {
        String authority = authorityKey(store);
        synchronized (MEMORY) { REVOCATIONS.put(authority, REVOCATIONS.getOrDefault(authority, 0L) + 1L); ACCOUNT_LOCKED.add(authority); }
        NativeOwnCloudResume.lockAccount(store);
        File root = new File(store.context().getFilesDir(), "shared-references-v1");
        boolean sealed = false;
        try { if (root.isDirectory() || root.mkdirs()) {
                write(new File(root, "authority.locked"), "Akses akun perlu dikonfirmasi kembali ke server.");
                // Syncing the directory makes the new marker's directory entry durable, not only
                // its contents.
                new NativeEvidence.PhotoIo().syncDirectory(root); sealed = true; }
        } catch (Exception ignored) { }
        // Renamed directories get a random suffix so that repeated revocations never collide;
        // ATOMIC_MOVE means each directory is either moved whole or left in place.
        if (!sealed) { boolean revokedAll = true;
            for (String directoryName : List.of("shared-references-v1", "operational-sources-v1",
                    "accepted-resource-books-v1")) {
                File directory = new File(store.context().getFilesDir(), directoryName);
                if (!directory.exists()) continue;
                try { Files.move(directory.toPath(), new File(directory.getParentFile(),
                                directoryName + "-revoked-" + UUID.randomUUID()).toPath(),
                        StandardCopyOption.ATOMIC_MOVE);
                    new NativeEvidence.PhotoIo().syncDirectory(directory.getParentFile());
                } catch (Exception ignored) { revokedAll = false; }
            }
            // Without the verified profile, scope() fails its profile check, so no scope can be
            // built until the profile is checked again.
            if (!revokedAll) try { NativeAccountSecure.removeVerifiedForCompartment(store.context());
            } catch (Exception error) { throw new IllegalStateException(
                    "Izin offline belum dapat dikunci. Masuk ulang setelah penyimpanan perangkat tersedia.", error); }
        }
        File[] files = root.listFiles();
        if (files != null) for (File file : files) { String name = file.getName();
            // Only snapshot files named by a 64-hex key are handled; markers and temporary files
            // are skipped.
            if (!file.isFile() || !name.matches("[a-f0-9]{64}\\.json")) continue;
            String key = name.substring(0, 64);
            synchronized (MEMORY) { LOCKED.add(key); MEMORY.remove(key); }
            try { write(new File(root, key + ".locked"),
                        "Akses akun berubah; periksa acuan kembali ke server.");
            } catch (Exception ignored) {
                try { Files.move(file.toPath(), new File(root, key + ".blocked-cache").toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception unusedMoveFailure) { }
            }
        }
        synchronized (MEMORY) { MEMORY.clear(); }
    }
    /**
     * Throws if this process or the disk holds a lock for the account or the scope; both memory
     * sets and both marker files are consulted.
     */
    private static void retainedAuthority(NativeStore store, Scope scope) throws Exception {
        synchronized (MEMORY) { need(!ACCOUNT_LOCKED.contains(authorityKey(store))
                            && !LOCKED.contains(scope.key()),
                    "Acuan perlu diperiksa kembali ke server.");
        }
        need(!new File(file(store, scope, false).getParentFile(), "authority.locked").exists()
                        && !file(store, scope, true).exists(),
                "Acuan dikunci sampai akun dan sumber diperiksa kembali ke server.");
    }
    /**
     * True when the stored verified actor is missing or its authorization fingerprint differs from
     * the office's live actor. With no live actor it reports no change, and any error counts as a
     * change.
     */
    private static boolean checkedAuthorizationChanged(NativeStore store, NativeOffice office) {
        try { JSONObject current = office.actor();
            if (current == null) return false;
            JSONObject verified = NativeAccountSecure.read(NativeAccountStorage.base(store.context()),
                    "verified-profile");
            JSONObject memorized = verified == null ? null : verified.optJSONObject("actor");
            return memorized == null || !NativeOfficeAccess.authorizationFingerprint(memorized)
                    .equals(NativeOfficeAccess.authorizationFingerprint(current));
        } catch (Exception protectFreshServerAuthority) { return true; }
    }
    /**
     * Refresh without a reviewed fingerprint; a blank fingerprint skips that comparison.
     */
    static JSONObject refresh(NativeStore store, NativeOffice office, String site,
                              String projectId, String day) throws Exception {
        return refreshReviewed(store, office, site, projectId, day, "");
    }
    /**
     * Downloads, validates and replaces the stored snapshot, returning a copy. Scope, access lease
     * and revocation counter are checked after the download, again under the site lease before the
     * move, and once more after it. On failure the original error is rethrown, after locking the
     * account if revocation moved and after invalidating this scope on denial, conflict or an
     * authority change.
     */
    static JSONObject refreshReviewed(NativeStore store, NativeOffice office, String site,
                              String projectId, String day, String reviewedFingerprint) throws Exception {
        // Captured first so that requireGeneration can compare against it before the commit.
        long generation = NativeSiteDataLifecycle.generation(store, site);
        Scope expected = scope(store, office, site, projectId);
        long expectedRevocation = revocation(store);
        try {
            JSONObject response = office.sharedReferenceSnapshot(site, projectId, day);
            // accessLease is stripped because the stored snapshot's field set has no place for it;
            // it must still equal the office's permission context key.
            String accessLease = response.optString("accessLease"); JSONObject cache = copy(response);
            cache.remove("accessLease"); Scope current = scope(store, office, site, projectId);
            need(expected.equals(current) && accessLease.equals(office.permissionContextKey()),
                    "Akun atau izin berubah selama pembacaan acuan.");
            validate(cache, current);
            if (!reviewedFingerprint.isBlank()
                    && !reviewedFingerprint.equals(reviewFingerprint(cache)))
                throw new ReviewedChanged(
                        "Acuan kantor berubah sejak tinjauan. Periksa versi terbaru sebelum mengambil.");
            // A unique temporary name in the same directory lets ATOMIC_MOVE replace the cache in
            // one step without clashing with other writers.
            File target = file(store, current, false); File tmp = new File(target.getParentFile(),
                    current.key() + "-" + UUID.randomUUID() + ".tmp");
            try {
                write(tmp, cache.toString());
                // The site lease serialises this commit with selectMode and other holders of the
                // same lease.
                synchronized (NativeSiteDataLifecycle.lease(store, site)) {
                    NativeSiteDataLifecycle.requireGeneration(store, site, generation);
                    need(current.equals(scope(store, office, site, projectId))
                                    && accessLease.equals(office.permissionContextKey())
                                    && expectedRevocation == revocation(store),
                            "Akun berubah sebelum acuan disimpan.");
                    Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING);
                    // A successful store lifts the lock markers and memory locks of both this
                    // scope and the account.
                    Files.deleteIfExists(file(store, current, true).toPath());
                    Files.deleteIfExists(new File(target.getParentFile(), "authority.locked").toPath());
                    synchronized (MEMORY) {
                        LOCKED.remove(current.key());
                        ACCOUNT_LOCKED.remove(authorityKey(store));
                    }
                    remember(current, cache);
                    // Rechecked after the move so that a permission change racing the commit still
                    // fails the call; the catch below then invalidates or locks as needed.
                    need(current.equals(scope(store, office, site, projectId))
                                    && accessLease.equals(office.permissionContextKey())
                                    && expectedRevocation == revocation(store),
                            "Izin berubah saat acuan disimpan; periksa kembali ke server.");
                    rememberSelectedProject(store, current);
                    return copy(cache);
                }
            } finally { Files.deleteIfExists(tmp.toPath()); }
        } catch (Exception error) {
            // If the counter moved, lockAccount runs again, so a snapshot written during this call
            // is marked locked too.
            boolean changed = expectedRevocation != revocation(store);
            if (changed) lockAccount(store);
            if (error instanceof NativeOffice.AccountDenied || error instanceof Conflict
                    || office.accountAuthorityDenied()
                    || checkedAuthorizationChanged(store, office) || changed) {
                invalidate(store, expected, "Akses atau sumber acuan perlu diperiksa kembali.");
            }
            throw error;
        }
    }
    /**
     * Rechecks a stored or downloaded snapshot: exact field set, schema 1, the scope it was made
     * for, its own hash, the size limits, each reference through checkedReference, and no repeated
     * reference identity.
     */
    private static void validate(JSONObject cache, Scope scope) {
        keys(cache, Set.of("schema", "scope", "asOf", "downloadedAt", "references",
                        "unavailable", "cacheHash"),
                Set.of("schema", "scope", "asOf", "downloadedAt", "references",
                        "unavailable", "cacheHash"));
        need(cache.optInt("schema") == 1 && NativeOffice.canonical(cache.optJSONObject("scope"))
                        .equals(NativeOffice.canonical(scope.json()))
                        && NativeRules.validDate(cache.optString("asOf")),
                "Salinan acuan berasal dari akun atau pekerjaan berbeda.");
        // The hash is checked on a copy without cacheHash, matching how finish computed it.
        stamp(cache, "downloadedAt"); JSONObject withoutHash = copy(cache); withoutHash.remove("cacheHash");
        need(hash(cache, "cacheHash").equals(NativeOffice.hash(withoutHash)), "Salinan acuan berubah atau rusak.");
        JSONArray rows = cache.optJSONArray("references");
        need(rows != null && rows.length() <= MAX_REFERENCES && cache.toString().getBytes(StandardCharsets.UTF_8).length <= MAX_CACHE_BYTES,
                "Daftar salinan acuan belum lengkap."); Set<String> identities = new HashSet<>();
        // Each reference is rechecked against the given scope, so a snapshot stored under one site
        // or project is rejected under another.
        for (int i = 0; i < rows.length(); i++) need(identities.add(
                referenceIdentity(checkedReference(rows.optJSONObject(i), scope))), "Salinan acuan berisi versi ganda.");
    }
    /**
     * Hash of the snapshot without download time, own hash and access lease, so two downloads of
     * unchanged content give the same fingerprint.
     */
    static String reviewFingerprint(JSONObject cache) {
        JSONObject stable = copy(cache); stable.remove("downloadedAt"); stable.remove("cacheHash");
        stable.remove("accessLease");
        return NativeOffice.hash(stable);
    }
    /**
     * Downloads and validates a snapshot like refreshReviewed but stores nothing and returns the
     * validated object itself.
     */
    static JSONObject preview(NativeStore store, NativeOffice office, String site, String projectId,
                              String day) throws Exception {
        long generation = NativeSiteDataLifecycle.generation(store, site);
        long captured = authorityRevision(store);
        Scope expected = scope(store, office, site, projectId);
        JSONObject response = office.sharedReferenceSnapshot(site, projectId, day);
        String accessLease = response.optString("accessLease");
        JSONObject cache = copy(response); cache.remove("accessLease");
        need(expected.equals(scope(store, office, site, projectId))
                        && accessLease.equals(office.permissionContextKey())
                        && captured == authorityRevision(store),
                "Akun atau izin berubah selama pratinjau acuan.");
        validate(cache, expected);
        NativeSiteDataLifecycle.requireGeneration(store, site, generation);
        return cache;
    }
    /**
     * Returns a copy of the stored snapshot, or null when none is on disk. The memory copy is used
     * when present; otherwise the file is size-checked, parsed and validated, and the scope is
     * rebuilt to catch an account change during the read.
     */
    static JSONObject cached(NativeStore store, NativeOffice office, String site, String projectId) throws Exception {
        Scope scope = scope(store, office, site, projectId); retainedAuthority(store, scope);
        JSONObject cache; synchronized (MEMORY) { cache = MEMORY.get(scope.key()); }
        // A missing cache file, including one moved aside as .blocked-cache, yields null rather
        // than an error.
        if (cache == null) { File target = file(store, scope, false); if (!target.isFile()) return null;
            need(target.length() > 0 && target.length() <= MAX_CACHE_BYTES && !Files.isSymbolicLink(target.toPath()),
                    "Berkas acuan tidak sah.");
            cache = NativeOffice.parseResponse(new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
            validate(cache, scope);
            need(scope.equals(scope(store, office, site, projectId)), "Akun berubah selama pembacaan salinan acuan.");
        }
        return copy(cache);
    }
    /**
     * Reads the per-scope QA mode flag, false by default, and refuses a stored true outside a
     * local preview scope.
     */
    static boolean selectedMode(NativeStore store, String site, String projectId) throws Exception {
        Scope scope = scope(store, null, site, projectId);
        boolean qa = store.context().getSharedPreferences("shared-source-mode-v1", 0)
                .getBoolean(scope.key(), false);
        need(!qa || scope.localPreview(), "Mode simulasi hanya tersedia pada server uji.");
        return qa;
    }
    /**
     * Stores the flag with a synchronous commit under the site lease, then rebuilds the scope to
     * confirm the account did not change meanwhile.
     */
    static void selectMode(NativeStore store, NativeOffice office, String site, String projectId,
                           boolean qa) throws Exception {
        synchronized (NativeSiteDataLifecycle.lease(store, site)) {
            Scope scope = scope(store, office, site, projectId);
            need(!qa || scope.localPreview(), "Mode simulasi hanya tersedia pada server uji.");
            need(store.context().getSharedPreferences("shared-source-mode-v1", 0).edit()
                    .putBoolean(scope.key(), qa).commit(), "Pilihan mode sumber belum tersimpan.");
            need(scope.equals(scope(store, office, site, projectId)),
                    "Akun berubah selama pemilihan mode sumber.");
        }
    }
    /**
     * Returns copies of the cached references of one kind whose receipt QA flag equals the
     * selected mode; empty when nothing is cached.
     */
    static JSONArray list(NativeStore store, NativeOffice office, String site, String projectId,
                          String kind) throws Exception {
        // An unknown kind is rejected before any cache access.
        need(KINDS.contains(kind), "Jenis acuan tidak didukung.");
        JSONObject cache = cached(store, office, site, projectId);
        boolean qa = selectedMode(store, site, projectId); JSONArray out = new JSONArray();
        if (cache != null) { JSONArray rows = cache.optJSONArray("references");
            for (int i = 0; i < rows.length(); i++) {
                if (rows.optJSONObject(i).optString("kind").equals(kind)
                        && rows.optJSONObject(i).optJSONObject("source").optBoolean("isQA") == qa)
                    out.put(copy(rows.optJSONObject(i)));
            }
        }
        return out;
    }
    /**
     * Picks a reference by id: only that exact version when version is above zero, otherwise the
     * highest. The version comes from the version field, else the row revision; rows at revisions
     * 2 and 5 give 5 for version 0 and null for version 3.
     */
    static JSONObject resolve(NativeStore store, NativeOffice office, String site, String projectId,
                              String kind, String id, int version) throws Exception {
        JSONArray rows = list(store, office, site, projectId, kind); JSONObject best = null; int bestVersion = -1;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject each = rows.optJSONObject(i); if (!each.optString("id").equals(id)) continue;
            int rowVersion = each.has("version") ? each.optInt("version") : each.optJSONObject("row").optInt("revision");
            if (version > 0 && rowVersion != version) continue;
            if (rowVersion > bestVersion) { best = each; bestVersion = rowVersion; }
        }
        return best == null ? null : copy(best);
    }

    /**
     * Key of the remembered project choice, built from origin, active account and site only, so it
     * does not depend on project or permission.
     */
    private static String selectionKey(NativeStore store, String site) {
        return NativeOffice.hash(jsonObject("origin", NativeAccountStorage.serviceOrigin(store.context()),
                "account", NativeAccountStorage.activeAccountId(store.context()), "site", site));
    }
    /**
     * Saves the scope JSON; assignedProject later compares it with a freshly built scope.
     */
    private static void rememberSelectedProject(NativeStore store, Scope scope) {
        need(store.context().getSharedPreferences("accepted-shared-projects-v1", 0).edit()
                        .putString(selectionKey(store, scope.site()), scope.json().toString()).commit(),
                "Pilihan proyek belum tersimpan. Perbarui acuan kembali.");
    }
    /**
     * Remembers a reviewed project only when the office confirms it was checked, the scope still
     * matches and no lock applies. The scope is rebuilt afterward to catch an account change
     * during the save.
     */
    static void rememberReviewedProject(NativeStore store, NativeOffice office, Scope reviewed)
            throws Exception {
        need(office != null && reviewed != null
                        && office.projectChecked(reviewed.site(), reviewed.projectId())
                        && reviewed.equals(scope(store, office, reviewed.site(), reviewed.projectId())),
                "Proyek belum diperiksa untuk akun dan lokasi ini.");
        requireRetainedAuthority(store, reviewed);
        rememberSelectedProject(store, reviewed);
        need(reviewed.equals(scope(store, office, reviewed.site(), reviewed.projectId())),
                "Akun berubah saat menyimpan pilihan proyek.");
    }
    /**
     * Chooses the project for offline use. An approved profile assigned to this site supplies its
     * own project. Otherwise only an authorized manager with a usable profile cache may continue,
     * using the remembered selection, which must equal a scope rebuilt now. A permission change
     * alters the permission hash and so rejects an older selection. Lock checks apply last.
     */
    private static String assignedProject(NativeStore store, String site) throws Exception {
        JSONObject cache = NativeAccountSecure.read(NativeAccountStorage.base(store.context()), "verified-profile");
        JSONObject envelope = cache == null ? null : cache.optJSONObject("envelope");
        JSONObject profile = envelope == null ? null : envelope.optJSONObject("profile");
        // Sites are compared through canonicalSite, and a blank projectId falls through to the
        // manager path.
        if (profile != null && profile.optString("status").equals("approved")
                && canonicalSite(profile.optString("site")).equals(canonicalSite(site))
                && !profile.optString("projectId").isBlank()) return profile.optString("projectId");
        need(cache != null && NativeAccountPolicy.cacheUsable(cache.optLong("checkedAt"),
                        System.currentTimeMillis()), "Pilih proyek penempatan akun yang disahkan.");
        NativeAccountPolicy.Identity identity = NativeAccountPolicy.inspect(cache.optJSONObject("account"),
                cache.optJSONObject("actor"), envelope);
        need(identity.authorized() && identity.manager(), "Pilih proyek penempatan akun yang disahkan.");
        String stored = store.context().getSharedPreferences("accepted-shared-projects-v1", 0)
                .getString(selectionKey(store, site), "");
        // A manager must first have a project remembered by a refresh or by
        // rememberReviewedProject.
        need(!stored.isBlank(), "Pilih proyek pada Acuan pekerjaan lalu perbarui dari server.");
        JSONObject selection = new JSONObject(stored); String projectId = selection.optString("projectId");
        Scope current = scope(store, null, site, projectId);
        need(NativeOffice.canonical(selection).equals(NativeOffice.canonical(current.json())),
                "Pilihan proyek perlu diperiksa kembali sesuai izin akun.");
        retainedAuthority(store, current); return projectId;
    }
    /**
     * Lists using the assigned project with no office session, so only stored data is consulted.
     */
    static JSONArray listAssigned(NativeStore store, String site, String kind) throws Exception {
        return list(store, null, site, assignedProject(store, site), kind);
    }
    static JSONObject resolveAssigned(NativeStore store, String site, String kind, String id, int version)
            throws Exception {
        return resolve(store, null, site, assignedProject(store, site), kind, id, version);
    }
    /**
     * Rechecks an already stored reference against the assigned project's scope, provided no lock
     * applies.
     */
    static JSONObject verifyStoredProof(NativeStore store, String site, JSONObject reference) throws Exception {
        Scope scope = scope(store, null, site, assignedProject(store, site));
        retainedAuthority(store, scope);
        return checkedReference(reference, scope);
    }
    static void requireRetainedAuthority(NativeStore store, Scope scope) throws Exception {
        retainedAuthority(store, scope);
    }
    static String assignedProjectId(NativeStore store, String site) throws Exception {
        return assignedProject(store, site);
    }
    private static JSONObject jsonObject(Object... fields) { return NativeSupply.obj(fields); }
    private static JSONObject copy(JSONObject source) { return NativeJson.copy(source); }
    /**
     * Each validation failure in this class surfaces as IllegalArgumentException carrying a
     * user-facing message.
     */
    private static void need(boolean condition, String message) { if (!condition) throw new IllegalArgumentException(message); }
    /**
     * Checks a JSON object's field names. It must not be null, must hold no more fields than
     * allowed, must contain each required field and nothing unlisted.
     */
    private static void keys(JSONObject object, Set<String> allowed, Set<String> required) {
        need(object != null && object.length() <= allowed.size(), "Struktur acuan bersama belum dikenali.");
        for (String key : required) need(object.has(key), "Isian acuan bersama belum lengkap.");
        Iterator<String> names = object.keys(); while (names.hasNext()) need(allowed.contains(names.next()),
                "Kolom acuan bersama belum dikenali.");
    }
    /**
     * Accepts only a non-blank string up to max characters with no control characters; the (?s)
     * flag lets the pattern span lines, so newlines and tabs are rejected too.
     */
    private static String text(JSONObject object, String key, int max) {
        Object value = object.opt(key);
        need(value instanceof String text && !text.isBlank() && text.length() <= max
                        && !text.matches("(?s).*[\\p{Cntrl}].*"),
                "Isian teks acuan belum sah.");
        return (String) value;
    }
    /**
     * Accepts a finite number equal to its int value and above zero: 3 and 3.0 pass, while 2.5, 0
     * and 2147483648 fail, the last because intValue wraps it to a negative.
     */
    private static int positive(JSONObject object, String key) {
        Object value = object.opt(key);
        need(value instanceof Number n && Double.isFinite(n.doubleValue())
                        && n.doubleValue() == n.intValue() && n.intValue() > 0,
                "Versi acuan belum sah.");
        return ((Number) value).intValue();
    }
    /**
     * Accepts sha256: followed by 64 lowercase hex digits; the 71-character cap is 7 for the
     * prefix plus 64.
     */
    private static String hash(JSONObject object, String key) {
        String value = text(object, key, 71);
        need(value.matches("sha256:[a-f0-9]{64}"), "Sidik acuan belum sah.");
        return value;
    }
    /**
     * Accepts text of up to 64 characters that Instant.parse reads as an ISO-8601 instant; a bad
     * one throws DateTimeParseException rather than IllegalArgumentException.
     */
    private static String stamp(JSONObject object, String key) {
        String value = text(object, key, 64); Instant.parse(value); return value;
    }
    /**
     * Walks the body recursively, at most 35 levels deep. It rejects personal documentation keys
     * and any key ending in Photos, arrays longer than 2,000, strings holding data:image/ and
     * non-finite numbers.
     */
    private static void noDocumentation(Object value, int depth) {
        need(depth <= 35, "Susunan acuan terlalu dalam.");
        if (value instanceof JSONObject object) { Iterator<String> names = object.keys();
            while (names.hasNext()) { String key = names.next();
                need(!Set.of("history", "photos", "geoFix", "locationFix", "selfie").contains(key)
                                && !key.endsWith("Photos"),
                        "Dokumentasi pribadi tidak boleh menjadi acuan bersama.");
                noDocumentation(object.opt(key), depth + 1);
            }
        } else if (value instanceof JSONArray array) {
            need(array.length() <= 2000, "Rincian acuan terlalu panjang.");
            for (int i = 0; i < array.length(); i++) noDocumentation(array.opt(i), depth + 1);
        } else if (value instanceof String text) need(!text.contains("data:image/"),
                "Foto tidak boleh disisipkan pada acuan bersama.");
        else if (value instanceof Number number) need(Double.isFinite(number.doubleValue()),
                "Angka acuan tidak sah.");
    }
}
