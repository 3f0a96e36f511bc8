/*
 * Empties one site's locally stored data for the active account in two stages, guarded by a
 * journal on disk. plan gathers the site's files (map images, document PDFs, evidence photos,
 * cache entries, outbox items, photo intents, report previews, screen state) with sizes and
 * SHA-256 hashes, plus matching preference entries and shared-reference scopes; inspect reports
 * that plan with a fingerprint. prepare stores a database snapshot, the journal and a verified
 * copy of every planned file in a fresh no-backup folder and marks it PREPARED, while abort marks
 * an uncommitted journal ABORTED. finishCommitted, taking the Prepared handle or a journal id once
 * no transaction is open, invalidates the scopes and marks the journal COMMITTED. It then removes
 * unchanged preferences and quarantines unchanged files, keeping media that remaining data still
 * names or hashes, and marks the journal DONE.
 */
package id.co.cynolin.admin;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.cos.COSInputStream;
import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDDocumentNameDictionary;
import com.tom_roush.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import com.tom_roush.pdfbox.pdmodel.common.PDNameTreeNode;
import com.tom_roush.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import com.tom_roush.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
final class NativeSiteCacheReset {
    private NativeSiteCacheReset() {}

    /**
     * Folder name under the no-backup directory; each prepare call creates one random UUID
     * subfolder inside it per reset.
     */
    private static final String JOURNALS = "site-reset-journals-v1";
    /**
     * Upper bound, 64 MiB, for any file that text reads whole into memory; a larger file fails its
     * need check.
     */
    private static final long MAX_JSON = 64 * 1024 * 1024;
    /**
     * The long literal matters: 2 * 1024^3 = 2147483648 is one more than Integer.MAX_VALUE, so int
     * arithmetic would overflow.
     */
    private static final long MAX_SNAPSHOT = 2L * 1024 * 1024 * 1024;
    /**
     * Folders under the files directory whose JSON entries carry a "scope" object; plan collects
     * this site's entries and references scans the entries left behind.
     */
    private static final List<String> CACHE_FAMILIES = List.of(
            "shared-references-v1", "operational-sources-v1", "accepted-resource-books-v1");
    /**
     * Preference families whose String values are JSON markers; plan picks the ones tied to the
     * site (or, for route-edits-v1, to one of its maps) and references scans the rest.
     */
    private static final List<String> MARKER_PREFS = List.of(
            "unit-delete-v1", "fuel-delete-v1", "sparepart-delete-v1",
            "planning-delete-v1", "route-edits-v1",
            "accepted-shared-projects-v1");
    /**
     * Finds a UUID-shaped name ending in .jpg or .pdf, in any case, not followed by a letter or
     * digit. For "X.jpg.pending" it yields "X.jpg"; for "X.jpgx" it yields nothing.
     */
    private static final Pattern ASSET = Pattern.compile(
            "(?i)([a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-"
                    + "[a-f0-9]{12}\\.(?:jpg|pdf))(?![A-Za-z0-9])");
    /**
     * Matches a run of exactly 64 hex characters, the length of a hex SHA-256; a 65-character hex
     * run produces no match at all.
     */
    private static final Pattern HASH = Pattern.compile("(?i)(?<![a-f0-9])[a-f0-9]{64}(?![a-f0-9])");

    /**
     * Read-only preview: it builds the plan with no database snapshot and reports what a reset
     * would remove, without writing anything.
     */
    static JSONObject inspect(NativeStore store, String site) throws Exception {
        Context context = scope(store, site);
        var plan = plan(store, site, null);
        JSONObject result = jsonObject("schema", 1, "site", site,
                "accountId", NativeAccountStorage.activeAccountId(context),
                "files", new JSONArray(plan.files.values()),
                "preferenceEntries", plan.prefs.size(),
                "scopeCount", plan.scopes.size(),
                "warnings", plan.warnings,
                "serverChanged", false, "otherAccountsChanged", false,
                "profilePreserved", true, "backupsPreserved", true);
        // Only a hash of each encoded preference value is exposed, so the preview reveals keys but
        // not their values.
        put(result, "preferenceFingerprints", preferenceFingerprints(plan));
        put(result, "bytes", totalFiles(plan));
        // The fingerprint covers everything reported above.
        put(result, "fingerprint", NativeOffice.hash(result));
        return result;
    }

    /**
     * Requires a valid site, a matching account compartment and a non-null database JSON, which is
     * stored verbatim. The steps run in a fixed order: snapshot, journal in PREPARING, verified
     * copies, then journal in PREPARED. A failure at any step leaves the journal short of
     * PREPARED, and finish refuses that phase.
     */
    static Prepared prepare(NativeStore store, String site, JSONObject database) throws Exception {
        Context context = scope(store, site);
        need(database != null, "Salinan data lokasi belum tersedia.");
        var plan = plan(store, site, database);
        // Creates the journals root if needed, then a new random subfolder; both pass through
        // safePath, so a symbolic link on the way fails.
        File directory = safeDirectory(safeDirectory(context.getNoBackupFilesDir(), JOURNALS, true),
                UUID.randomUUID().toString(), true);
        JSONObject document = jsonObject("schema", 1, "kind", "account-site-reset-rollback",
                "id", directory.getName(), "site", site,
                "accountId", NativeAccountStorage.activeAccountId(context),
                "origin", NativeAccountStorage.serviceOrigin(context),
                "compartment", context.getFilesDir().getCanonicalPath(),
                "phase", "PREPARING", "createdAt", Instant.now().toString(),
                "files", new JSONArray(plan.files.values()), "scopes",
                new JSONArray(plan.scopes.values()), "warnings", plan.warnings,
                "preferences", new JSONArray());
        // Totals the sizes recorded at planning time, not sizes read again now.
        long fileBytes = 0;
        for (JSONObject file : plan.files.values()) fileBytes += file.optLong("bytes");
        byte[] snapshot = database.toString().getBytes(StandardCharsets.UTF_8);
        long total = fileBytes + snapshot.length;
        // For example, a 100 MiB total needs more than 116 MiB usable, since 16 MiB is kept as a
        // margin. Nothing has been written yet when this fails.
        need(total <= MAX_SNAPSHOT && directory.getUsableSpace() > total + 16L * 1024 * 1024,
                "Ruang cadangan otomatis belum cukup. Data lokasi belum dihapus.");
        JSONArray preferences = document.optJSONArray("preferences");
        // Each planned preference is stored with a typed encoding so that finish can later compare
        // the live value exactly.
        for (Pref item : plan.prefs)
            preferences.put(jsonObject("family", item.family(), "key", item.key(),
                    "value", encodePref(item.value())));
        // The snapshot is written and hashed before the journal exists, so the first journal
        // already records its SHA-256.
        atomic(new File(directory, "database-snapshot.json"), snapshot);
        put(document, "databaseSnapshotSha256", NativeGeoPdf.sha(new File(directory, "database-snapshot.json")));
        // First journal write, with phase PREPARING; if any copy below fails, the journal stays in
        // this phase.
        atomic(new File(directory, "journal.json"), document.toString().getBytes(StandardCharsets.UTF_8));
        for (JSONObject item : plan.files.values()) {
            File file = at(context, item.optString("root"), item.optString("path"));
            // Checks again that the source still has the planned size and hash; a change between
            // planning and copying stops the reset.
            need(matches(file, item), "Berkas berubah saat membuat salinan. Data lokasi belum dihapus.");
            // The copy lands at saved/<root>/<path> inside the journal folder, mirroring where the
            // original lives.
            File saved = journalAsset(directory, "saved", item.optString("root"), item.optString("path"), true);
            // Files.copy without REPLACE_EXISTING throws if the target already exists; the folder
            // is freshly created, so targets start absent.
            java.nio.file.Files.copy(file.toPath(), saved.toPath());
            // Flushes the copy and its directory to disk before the copy is checked against the
            // plan.
            sync(saved);
            need(matches(saved, item), "Salinan berkas belum utuh. Data lokasi belum dihapus.");
        }
        // PREPARED is written only after every planned file has a verified copy; snapshotBytes
        // records files plus snapshot.
        put(document, "phase", "PREPARED");
        put(document, "snapshotBytes", total);
        atomic(new File(directory, "journal.json"), document.toString().getBytes(StandardCharsets.UTF_8));
        return new Prepared(context, directory, document);
    }

    /**
     * Checks the site again through scope, requires that the writable database has no transaction
     * open on this thread, and requires that the account files directory still equals the one
     * captured at prepare time.
     */
    static JSONObject finishCommitted(NativeStore store, Prepared prepared) throws Exception {
        need(prepared != null, "Salinan otomatis belum tersedia.");
        scope(store, prepared.document.optString("site"));
        need(!store.getWritableDatabase().inTransaction(),
                "Pembersihan berkas dilakukan setelah transaksi selesai.");
        need(prepared.context.getFilesDir().getCanonicalFile()
                .equals(store.context().getFilesDir().getCanonicalFile()),
                "Ruang akun berubah; pembersihan ditahan.");
        return finish(store, prepared);
    }

    /**
     * Resumes from a journal id, for example after a restart. The id must pass the account id
     * format check, and the folder is opened without being created. The journal must name this id,
     * the active account, the service origin and the current files directory.
     */
    static JSONObject finishCommitted(NativeStore store, String id) throws Exception {
        need(NativeAccountStorage.accountId(id), "Identitas cadangan otomatis belum sah.");
        Context context = store.context();
        File directory = safeDirectory(safeDirectory(context.getNoBackupFilesDir(), JOURNALS, false),
                id, false);
        JSONObject document = read(new File(directory, "journal.json"));
        need(document.optString("id").equals(id)
                && document.optString("accountId").equals(NativeAccountStorage.activeAccountId(context))
                && document.optString("origin").equals(NativeAccountStorage.serviceOrigin(context))
                && document.optString("compartment").equals(context.getFilesDir().getCanonicalPath()),
                "Cadangan otomatis berasal dari ruang akun lain.");
        return finishCommitted(store, new Prepared(context, directory, document));
    }

    /**
     * A null handle is ignored. After COMMITTED or DONE it refuses. Otherwise it only rewrites the
     * journal as ABORTED, and the copies stay on disk. finish rejects ABORTED because that phase
     * is not in its allowed set.
     */
    static void abort(Prepared prepared) throws Exception {
        if (prepared == null) return;
        String phase = prepared.document.optString("phase");
        need(!phase.equals("COMMITTED") && !phase.equals("DONE"),
                "Reset sudah disimpan; gunakan pemulihan terarah.");
        put(prepared.document, "phase", "ABORTED");
        atomic(new File(prepared.directory, "journal.json"),
                prepared.document.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * DONE returns the summary without doing any work, so a repeated call does nothing; PREPARED
     * and COMMITTED both run the full sequence, which lets an interrupted run resume.
     */
    private static JSONObject finish(NativeStore store, Prepared prepared) throws Exception {
        JSONObject document = prepared.document;
        String phase = document.optString("phase");
        need(Set.of("PREPARED", "COMMITTED", "DONE").contains(phase), "Salinan reset belum lengkap.");
        if (phase.equals("DONE")) return publicSummary(document);
        Context context = store.context();
        JSONArray files = document.optJSONArray("files");
        JSONArray preferences = document.optJSONArray("preferences");
        JSONArray scopes = document.optJSONArray("scopes");
        JSONArray outcome = new JSONArray();
        Set<String> preserve = new HashSet<>();
        // Scopes are invalidated before COMMITTED is written, so a run resumed from COMMITTED
        // invalidates them again.
        for (int i = 0; i < scopes.length(); i++) {
            NativeSharedReferences.invalidate(store, asScope(scopes.optJSONObject(i)),
                    "Lokasi ini telah dikosongkan pada perangkat. Perbarui sumber secara sengaja bila diperlukan.");
        }
        // From here on, abort refuses this journal.
        put(document, "phase", "COMMITTED");
        atomic(new File(prepared.directory, "journal.json"), document.toString().getBytes(StandardCharsets.UTF_8));
        // Collects root/path keys of non-media files being removed; references skips those files,
        // so their own contents never count as references.
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.optJSONObject(i);
            if (!file.optString("category").equals("media")) {
                preserve.add(file.optString("root") + "/" + file.optString("path"));
            }
        }
        // Media still referenced by remaining data is kept in place.
        References references = references(store, preserve, preferences);
        // A media file whose hash still appears also protects its base asset name, so its
        // companions stay too. For example, if "u.jpg" is hashed elsewhere, "u.jpg.json" is also
        // kept, because baseAsset gives "u.jpg".
        for (int i = 0; i < files.length(); i++) {
            JSONObject item = files.optJSONObject(i);
            if (item.optString("category").equals("media")
                    && references.hashes.contains(item.optString("sha256"))) {
                references.names.add(baseAsset(item.optString("path")));
            }
        }
        // Verification pass before any preference or file is touched. Each file that still exists
        // must match the plan, and so must its saved copy. Files already gone are skipped.
        for (int i = 0; i < files.length(); i++) {
            JSONObject item = files.optJSONObject(i);
            File current = at(context, item.optString("root"), item.optString("path"));
            if (!current.exists()) continue;
            need(matches(current, item), "Berkas berubah setelah salinan. Pembersihan lanjutan ditahan.");
            need(matches(journalAsset(prepared.directory, "saved", item.optString("root"),
                    item.optString("path"), false), item),
                    "Salinan otomatis berubah; berkas asli tetap dipertahankan.");
        }
        // A preference is removed only if its live value equals the saved encoding. An absent key
        // is left alone, and a changed value throws. Keys removed before such a throw read as
        // absent on a rerun, so resuming skips them.
        for (int i = 0; i < preferences.length(); i++) {
            JSONObject item = preferences.optJSONObject(i);
            SharedPreferences preferenceStore = context.getSharedPreferences(item.optString("family"), 0);
            Object current = preferenceStore.getAll().get(item.optString("key"));
            // commit() reports whether the write reached storage; a false result stops the run.
            if (equalPref(current, item.optJSONObject("value"))) {
                need(preferenceStore.edit().remove(item.optString("key")).commit(),
                        "Pilihan lokasi belum berhasil dibersihkan.");
            } else if (current != null) {
                throw new IOException("Pilihan lokasi berubah setelah salinan; pembersihan ditahan agar data baru tetap aman.");
            }
        }
        // Final pass: each planned file gets one state, and that state goes into the outcome list.
        for (int i = 0; i < files.length(); i++) {
            JSONObject item = files.optJSONObject(i);
            String root = item.optString("root"), path = item.optString("path");
            File current = at(context, root, path);
            String state;
            // Shared media stays in place when any remaining data names it or carries its hash.
            if (item.optString("category").equals("media") && (references.names.contains(baseAsset(path))
                    || references.hashes.contains(item.optString("sha256")))) {
                state = "preserved-shared-reference";
            } else if (!current.exists()) {
                state = "already-absent";
            } else {
                // Checked again right before the move, because time has passed since the
                // verification pass.
                need(matches(current, item), "Ada berkas baru/berubah setelah reset. Berkas tidak dihapus; periksa salinan otomatis.");
                need(matches(journalAsset(prepared.directory, "saved", root, path, false), item),
                        "Salinan otomatis berubah; berkas asli tetap dipertahankan.");
                // If a quarantine copy already exists from an interrupted run, it must match; the
                // original is then deleted, not moved over it.
                File quarantine = journalAsset(prepared.directory, "quarantine", root, path, true);
                if (quarantine.exists()) {
                    need(matches(quarantine, item), "Berkas karantina berbeda; berkas asli dipertahankan.");
                }
                if (!quarantine.exists()) {
                    // ATOMIC_MOVE throws rather than falling back to copy-and-delete when the
                    // rename cannot be atomic.
                    java.nio.file.Files.move(current.toPath(), quarantine.toPath(), StandardCopyOption.ATOMIC_MOVE);
                } else {
                    java.nio.file.Files.delete(current.toPath());
                }
                // Syncs the parent directory so the removal of the original survives a crash.
                new NativeEvidence.PhotoIo().syncDirectory(current.getParentFile());
                state = "quarantined";
            }
            outcome.put(jsonObject("root", root, "path", path, "state", state));
        }
        // The outcome, the DONE phase and finishedAt go into one last atomic journal write.
        put(document, "outcome", outcome);
        put(document, "phase", "DONE");
        put(document, "finishedAt", Instant.now().toString());
        atomic(new File(prepared.directory, "journal.json"), document.toString().getBytes(StandardCharsets.UTF_8));
        return publicSummary(document);
    }

    /**
     * Builds the candidate list only; files, scopes and preferences are collected in a
     * deterministic order because directory listings are sorted and preference keys come from a
     * TreeMap.
     */
    private static Plan plan(NativeStore store, String site, JSONObject database) throws Exception {
        Context context = store.context();
        var plan = new Plan();
        var references = new References();
        SQLiteDatabase db = store.getReadableDatabase();
        // Each map row adds its file and a ".png" companion; the map ids are kept so that
        // route-edit markers can be matched later.
        try (Cursor maps = db.rawQuery(
                "SELECT id,file FROM geo_maps WHERE site=? ORDER BY id", new String[]{site})) {
            while (maps.moveToNext()) {
                plan.mapIds.add(maps.getString(0));
                // add skips files that do not exist, so a missing companion is simply not listed.
                add(plan, context, "files", "maps/" + maps.getString(1), "media");
                add(plan, context, "files", "maps/" + maps.getString(1) + ".png", "media");
            }
        }
        // Document bodies are read inside NativeLargeText.snapshot; only a "file" value shaped
        // like a 36-character UUID name with .pdf counts, and anything else adds a warning and
        // leaves that document's file alone.
        NativeLargeText.snapshot(db, () -> {
            try (Cursor rows = db.rawQuery("SELECT id FROM records WHERE site=? AND kind='document' ORDER BY id",
                    new String[]{site})) {
                while (rows.moveToNext()) {
                    JSONObject data = parse(NativeLargeText.read(db,
                            NativeLargeText.Document.RECORD_BODY, "id=?", new String[]{rows.getString(0)}));
                    String file = data == null ? "" : data.optString("file");
                    if (file.matches("[a-f0-9-]{36}\\.pdf")) references.names.add(file);
                    else warn(plan, "Sebagian dokumen lama belum memiliki acuan berkas yang pasti dan tetap disimpan.");
                }
            }
            return null;
        });
        for (String name : references.names) if (name.endsWith(".pdf"))
            add(plan, context, "files", "documents/" + name, "media");
        // Evidence is found through "X.jpg.json" metadata whose site matches; removing the five
        // characters ".json" gives "X.jpg", and then the image, its metadata and its three pending
        // variants are added.
        for (File file : children(new File(context.getFilesDir(), "evidence"))) {
            if (file.getName().endsWith(".jpg.json")) {
                JSONObject metadata = tryRead(file, plan);
                if (metadata != null && site.equals(metadata.optString("site"))) {
                    String base = file.getName().substring(0, file.getName().length() - 5);
                    for (String suffix : List.of("", ".json", ".pending", ".pending-image", ".pending-metadata")) {
                        add(plan, context, "files", "evidence/" + base + suffix, "media");
                    }
                }
            }
        }
        String accountId = NativeAccountStorage.activeAccountId(context);
        // An entry matches when its scope names this site and the active account. The scope is
        // kept by its key, and sibling files whose names start with that key are added too, except
        // ".locked" files.
        for (String family : CACHE_FAMILIES) {
            for (File file : children(new File(context.getFilesDir(), family))) {
                if (!file.getName().endsWith(".json")) continue;
                JSONObject data = tryRead(file, plan);
                JSONObject scope = data == null ? null : data.optJSONObject("scope");
                if (scope != null && site.equals(scope.optString("site"))
                        && accountId.equals(scope.optString("accountId"))) {
                    String key = asScope(scope).key();
                    plan.scopes.put(key, scope);
                    add(plan, context, "files", family + "/" + file.getName(), "cache");
                    for (File sibling : children(file.getParentFile())) {
                        if (sibling.getName().startsWith(key) && !sibling.getName().endsWith(".locked")) {
                            add(plan, context, "files", family + "/" + sibling.getName(), "cache");
                        }
                    }
                }
            }
        }
        // Outbox entries need a UUID-shaped name ending in .json or .json.pending. A matching
        // entry still in "sending" status stops the whole plan. Its operationId must pass the
        // account id format check, and four files derived from it are listed.
        for (File file : children(new File(context.getFilesDir(), "daily-report-outbox-v1"))) {
            if (!file.getName().matches("[a-f0-9-]{36}\\.json(?:\\.pending)?")) {
                continue;
            }
            JSONObject item = tryRead(file, plan);
            if (item == null || !site.equals(item.optString("site"))
                    || !accountId.equals(item.optString("accountId"))) {
                continue;
            }
            need(!item.optString("status").equals("sending"),
                    "Tunggu pengiriman PDF selesai sebelum mengosongkan lokasi.");
            String id = item.optString("operationId");
            need(NativeAccountStorage.accountId(id), "Identitas antrean PDF belum sah.");
            for (String suffix : List.of(".json", ".json.pending", ".pdf", ".pdf.pending")) {
                add(plan, context, "files", "daily-report-outbox-v1/" + id + suffix, "outbox");
            }
        }
        // Photo intents for this site and account are removed, and so is the evidence photo set
        // named in their metadata, when that name is UUID-shaped.
        for (File file : children(new File(context.getFilesDir(), "own-cloud-photo-intents-v1"))) {
            if (!file.getName().endsWith(".json")) continue;
            JSONObject data = tryRead(file, plan);
            JSONObject scope = data == null ? null : data.optJSONObject("scope");
            if (scope != null && site.equals(scope.optString("site"))
                    && accountId.equals(scope.optString("accountId"))) {
                add(plan, context, "files", "own-cloud-photo-intents-v1/" + file.getName(), "cache");
                JSONObject metadata = data.optJSONObject("metadata");
                if (metadata != null && site.equals(metadata.optString("site"))
                        && metadata.optString("file").matches("[a-f0-9-]{36}\\.jpg")) {
                    for (String suffix : List.of("", ".json", ".pending", ".pending-image", ".pending-metadata")) {
                        add(plan, context, "files", "evidence/" + metadata.optString("file") + suffix, "media");
                    }
                }
            }
        }
        // Generated report PDFs in the cache directory are claimed only when their embedded data
        // names this site; an unreadable PDF returns "" and stays.
        for (File file : children(new File(context.getCacheDir(), "daily-reports"))) {
            if (!file.getName().matches("[a-f0-9-]{36}\\.pdf")) continue;
            if (site.equals(pdfSite(context, file, plan))) {
                add(plan, context, "cache", "daily-reports/" + file.getName(), "generated-report");
            }
        }
        // Screen-state files count only when entries.site.value equals the site; the captured
        // photo is added as well unless it belongs to the profile slot or to another account or
        // site.
        for (File file : children(new File(context.getNoBackupFilesDir(), "screen-state-v1"))) {
            JSONObject entries = tryRead(file, plan);
            // site0 is null when the file is unreadable or lacks "entries" or its "site" entry.
            JSONObject site0 = entries == null ? null : entries.optJSONObject("entries") == null ? null
                    : entries.optJSONObject("entries").optJSONObject("site");
            if (site0 == null || !site.equals(site0.optString("value"))) continue;
            add(plan, context, "noBackup", "screen-state-v1/" + file.getName(), "screen-state");
            JSONObject e = entries.optJSONObject("entries");
            String captureSite = stateText(e, "captureSite");
            String captureFile = stateText(e, "captureFile");
            String captureAccount = stateText(e, "captureAccount");
            String captureSlot = stateText(e, "captureSlot");
            if (site.equals(captureSite) && accountId.equals(captureAccount)
                    && !captureSlot.equals("account:profile")
                    && captureFile.matches("[a-f0-9-]{36}\\.jpg")) {
                add(plan, context, "cache", "captures/" + captureFile, "media");
            }
        }
        for (String family : MARKER_PREFS) {
            // Sorting the keys through a TreeMap keeps the order of prefs stable, so the inspect
            // fingerprint is the same for unchanged data.
            for (var entry : new TreeMap<>(context.getSharedPreferences(family, 0).getAll()).entrySet()) {
                // Only String values can hold JSON markers; other types are skipped.
                if (!(entry.getValue() instanceof String encoded)) continue;
                JSONObject marker = parse(encoded);
                if (marker == null) continue;
                // A marker naming a different account is skipped; a marker with no accountId can
                // still match by site.
                if (marker.has("accountId") && !accountId.equals(marker.optString("accountId"))) continue;
                // Route edits also match through a map id of this site, even when their own site
                // field differs.
                boolean route = family.equals("route-edits-v1")
                        && plan.mapIds.contains(marker.optString("mapId"));
                if (!site.equals(marker.optString("site")) && !route) continue;
                plan.prefs.add(new Pref(family, entry.getKey(), entry.getValue()));
                // Accepted shared projects for this account also contribute a scope, which is
                // invalidated during finish.
                if (family.equals("accepted-shared-projects-v1")
                        && accountId.equals(marker.optString("accountId"))) {
                    plan.scopes.put(asScope(marker).key(), marker);
                }
            }
        }
        // For each collected scope key, its entry in shared-source-mode-v1 is removed as well.
        for (String key : plan.scopes.keySet()) {
            SharedPreferences mode = context.getSharedPreferences("shared-source-mode-v1", 0);
            if (mode.contains(key)) {
                plan.prefs.add(new Pref("shared-source-mode-v1", key, mode.getAll().get(key)));
            }
        }
        // Added on every plan, so warnings is never empty.
        warn(plan, "Cadangan lama, akun, profil, berkas eksternal dan lokasi lain tetap disimpan.");
        return plan;
    }

    /**
     * Before parsing, the PDF must be a regular, unlinked file of at most 128 MiB. Any failure,
     * including a parse error, becomes a warning and "", so the PDF is kept.
     */
    private static String pdfSite(Context context, File file, Plan plan) {
        try {
            need(file.isFile() && !java.nio.file.Files.isSymbolicLink(file.toPath())
                            && file.length() <= 128L * 1024 * 1024,
                    "PDF pratinjau belum sah.");
            // PDFBox on Android needs its resource loader initialised before any document is
            // loaded.
            PDFBoxResourceLoader.init(context.getApplicationContext());
            // Temp-file-only buffering keeps large PDFs out of the heap; try-with-resources closes
            // the document.
            try (PDDocument document = PDDocument.load(file, MemoryUsageSetting.setupTempFileOnly())) {
                var catalog = document.getDocumentCatalog();
                PDDocumentNameDictionary names = catalog.getNames();
                if (names == null || names.getEmbeddedFiles() == null) return "";
                return attachmentSite(names.getEmbeddedFiles(), 0);
            }
        } catch (Exception unreadable) {
            warn(plan, "Sebagian pratinjau PDF lama belum memiliki lokasi yang pasti dan tetap disimpan.");
            return "";
        }
    }

    /**
     * Walks the embedded-files name tree to a depth of 8 (nine levels, 0 to 8). At each node it
     * looks for the named JSON attachment and returns its "site" field; otherwise it returns the
     * first non-blank result from the child nodes, or "".
     */
    private static String attachmentSite(PDEmbeddedFilesNameTreeNode node, int depth) throws Exception {
        need(depth <= 8, "Lampiran PDF terlalu dalam.");
        var names = node.getNames();
        if (names != null) {
            PDComplexFileSpecification specification =
                    names.get("Delta-Mahakam-Data-Laporan.json");
            if (specification != null) {
                // Prefers the Unicode embedded-file entry and falls back to the plain one.
                PDEmbeddedFile file = specification.getEmbeddedFileUnicode();
                if (file == null) file = specification.getEmbeddedFile();
                if (file != null) {
                    try (COSInputStream input = file.createInputStream();
                         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[32 * 1024];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            // The check runs before the write: with 64 MiB minus 10 KiB buffered,
                            // a further 32 KiB read exceeds the limit and throws.
                            need(output.size() + read <= 64L * 1024 * 1024,
                                    "Lampiran data PDF terlalu besar.");
                            output.write(buffer, 0, read);
                        }
                        // Invalid JSON throws here, and pdfSite turns that into a warning.
                        return new JSONObject(output.toString(StandardCharsets.UTF_8.name())).optString("site");
                    }
                }
            }
        }
        List<PDNameTreeNode<PDComplexFileSpecification>> kids = node.getKids();
        if (kids != null) {
            for (PDNameTreeNode<PDComplexFileSpecification> child : kids) {
                String site = attachmentSite((PDEmbeddedFilesNameTreeNode) child, depth + 1);
                if (!site.isBlank()) return site;
            }
        }
        return "";
    }

    /**
     * Builds the set of asset names and 64-hex hashes that are still mentioned after the reset. It
     * scans every text cell in every user table, the cache, intent and screen-state files not
     * being removed, the marker preferences not being removed, and the verified profile and its
     * draft.
     */
    private static References references(NativeStore store, Set<String> preserve, JSONArray removedPreferences) throws Exception {
        var references = new References();
        SQLiteDatabase database = store.getReadableDatabase();
        NativeLargeText.snapshot(database, () -> {
            try (Cursor tables = database.rawQuery(
                    "SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' ORDER BY name", null)) {
                while (tables.moveToNext()) {
                    String table = tables.getString(0);
                    // Table and column names are checked against strict patterns because they are
                    // concatenated into SQL; identifiers cannot be bound as parameters.
                    need(table.matches("[a-z_]+"), "Nama tabel referensi belum dikenal.");
                    List<String> columns = new ArrayList<>();
                    try (Cursor info = database.rawQuery("PRAGMA table_info(" + table + ")", null)) {
                        while (info.moveToNext()) {
                            String name = info.getString(1);
                            need(name.matches("[A-Za-z_][A-Za-z0-9_]*"),
                                    "Nama kolom referensi belum dikenal.");
                            columns.add(name);
                        }
                    }
                    // For each column the query selects a type and a byte length, so column i's
                    // type is at result index 1+2i and its length at 2+2i; three columns give
                    // seven result columns.
                    StringBuilder query = new StringBuilder("SELECT rowid");
                    for (String column : columns) {
                        query.append(",typeof(\"").append(column)
                                .append("\"),length(CAST(\"").append(column).append("\" AS BLOB))");
                    }
                    query.append(" FROM ").append(table);
                    try (Cursor rows = database.rawQuery(query.toString(), null)) {
                        int scanned = 0;
                        while (rows.moveToNext()) {
                            // The counter is declared per table, so the 500000-row limit applies
                            // to each table separately.
                            need(++scanned <= 500000,
                                    "Referensi lokasi terlalu banyak untuk diperiksa dengan aman.");
                            for (int i = 0; i < columns.size(); i++) {
                                int queryIndex = 1 + i * 2;
                                // Only text values are read; numbers, blobs and nulls cannot hold
                                // names or hex hashes here.
                                if (!rows.getString(queryIndex).equals("text")) continue;
                                String value;
                                try {
                                    // Reads the cell by rowid using the known byte length, with a
                                    // 64 MiB cap.
                                    value = NativeLargeText.readUtf8Cell(database, table,
                                            columns.get(i), rows.getLong(0),
                                            rows.getLong(queryIndex + 1), 64 * 1024 * 1024);
                                } catch (java.io.IOException unreadable) {
                                    // A read failure throws, so finish stops before it removes any
                                    // preference or file.
                                    throw new IllegalStateException(
                                            "Referensi berkas belum dapat diperiksa; media tetap dipertahankan.",
                                            unreadable);
                                }
                                references.add(value);
                            }
                        }
                    }
                }
            }
            return null;
        });
        for (String family : CACHE_FAMILIES)
            for (File file : children(new File(store.context().getFilesDir(), family)))
                if (file.getName().endsWith(".json") && !preserve.contains("files/" + family + "/" + file.getName()))
                    references.add(text(file));
        for (File file : children(new File(store.context().getFilesDir(), "own-cloud-photo-intents-v1")))
            if (file.getName().endsWith(".json") && !preserve.contains("files/own-cloud-photo-intents-v1/" + file.getName()))
                references.add(text(file));
        for (File file : children(new File(store.context().getNoBackupFilesDir(), "screen-state-v1")))
            if (!preserve.contains("noBackup/screen-state-v1/" + file.getName()))
                references.add(text(file));
        for (String family : MARKER_PREFS)
            for (var entry : store.context().getSharedPreferences(family, 0).getAll().entrySet())
                if (!removed(removedPreferences, family, entry.getKey())) references.add(String.valueOf(entry.getValue()));
        // The profile lives in the base context, not the account compartment. The draft key
        // depends on whether the service origin is the production one.
        Context base = NativeAccountStorage.base(store.context());
        JSONObject profile = NativeAccountSecure.read(base, "verified-profile");
        if (profile != null) references.add(profile.toString());
        String account = NativeAccountStorage.activeAccountId(base);
        String draftKey;
        if (NativeAccountStorage.serviceOrigin(base).equals(NativeAccountStorage.PRODUCTION_ORIGIN)) {
            draftKey = "profile-draft-" + account;
        } else {
            draftKey = "pd-" + NativeAccountStorage.directoryKey(base, account);
        }
        JSONObject draft = NativeAccountSecure.read(base, draftKey);
        if (draft != null) references.add(draft.toString());
        return references;
    }

    /**
     * Absent files are skipped, and present ones must be regular files and not links. A root/path
     * already planned keeps its first entry and category, so the evidence and intent scans never
     * duplicate a file.
     */
    private static void add(Plan plan, Context context, String root, String path, String category) throws Exception {
        File file = at(context, root, path);
        if (!file.exists()) return;
        need(java.nio.file.Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS),
                "Berkas lokasi bukan berkas biasa. Tidak ada berkas dihapus.");
        String key = root + "/" + path;
        if (!plan.files.containsKey(key))
            plan.files.put(key, jsonObject("root", root, "path", path,
                    "category", category, "bytes", file.length(), "sha256", NativeGeoPdf.sha(file)));
    }

    /**
     * The site must be 1 to 80 characters with no control characters. Storage must be scoped to a
     * well-formed active account whose files directory equals the current one.
     */
    private static Context scope(NativeStore store, String site) throws Exception {
        need(store != null && site != null && !site.isBlank() && site.length() <= 80
                && !site.matches("(?s).*[\\p{Cntrl}].*"), "Pilih lokasi yang benar.");
        Context context = store.context();
        String account = NativeAccountStorage.activeAccountId(context);
        need(NativeAccountStorage.scoped(context) && NativeAccountStorage.accountId(account)
                && context.getFilesDir().getCanonicalFile().equals(
                NativeAccountStorage.contextFor(context, account).getFilesDir().getCanonicalFile()),
                "Ruang akun berubah. Buka kembali aplikasi sebelum mengosongkan lokasi.");
        return context;
    }

    /**
     * site, a valid accountId, projectId and origin are required; actorId and permission may be
     * empty, and localPreview defaults to false.
     */
    private static NativeSharedReferences.Scope asScope(JSONObject value) {
        need(value != null && !value.optString("site").isBlank()
                        && NativeAccountStorage.accountId(value.optString("accountId"))
                        && !value.optString("projectId").isBlank() && !value.optString("origin").isBlank(),
                "Cakupan cache lokasi belum sah.");
        return new NativeSharedReferences.Scope(value.optString("origin"), value.optString("accountId"),
                value.optString("actorId"), value.optString("projectId"), value.optString("site"),
                value.optString("permission"), value.optBoolean("localPreview"));
    }

    /**
     * Only the three root tokens written by plan are accepted; any other value throws before a
     * path is built.
     */
    private static File at(Context context, String root, String path) throws Exception {
        File base = switch (root) {
            case "noBackup" -> context.getNoBackupFilesDir();
            case "files" -> context.getFilesDir();
            case "cache" -> context.getCacheDir();
            default -> throw new java.io.IOException("Akar berkas tidak dikenal.");
        };
        return safePath(base, path);
    }

    /**
     * Rejects absolute paths, backslashes, colons and ".." segments. The canonical result must lie
     * strictly inside base: with base /d/files, "/d/files2/a" fails because it lacks "/d/files/".
     * Every component from the candidate up to base must not be a symbolic link.
     */
    private static File safePath(File base, String path) throws Exception {
        need(path != null && !path.isBlank() && !path.startsWith("/") && !path.contains("\\")
                && !path.contains(":") && !List.of(path.split("/")).contains(".."), "Jalur berkas tidak sah.");
        File baseAbsolute = base.getAbsoluteFile();
        File baseCanonical = baseAbsolute.getCanonicalFile();
        File candidate = new File(baseAbsolute, path);
        need(!java.nio.file.Files.isSymbolicLink(baseAbsolute.toPath())
                && candidate.getCanonicalPath().startsWith(baseCanonical.getPath() + File.separator),
                "Berkas di luar ruang akun.");
        for (File current = candidate; current != null && !current.equals(baseAbsolute);
             current = current.getParentFile()) {
            need(!java.nio.file.Files.isSymbolicLink(current.toPath()), "Tautan berkas tidak boleh dihapus.");
        }
        return candidate;
    }

    /**
     * Creates the directory when asked, then requires it to be a directory either way.
     */
    private static File safeDirectory(File base, String path, boolean create) throws Exception {
        File result = safePath(base, path);
        if (create && !result.exists()) need(result.mkdirs(), "Folder salinan otomatis belum dapat dibuat.");
        need(result.isDirectory(), "Folder salinan otomatis belum tersedia.");
        return result;
    }

    /**
     * Layout inside a journal folder is <kind>/<root>/<path>, where kind is "saved" or
     * "quarantine"; parents are created only when create is true.
     */
    private static File journalAsset(File directory, String kind, String root, String path, boolean create)
            throws Exception {
        File asset = safePath(directory, kind + "/" + root + "/" + path);
        if (create && !asset.getParentFile().isDirectory()) {
            need(asset.getParentFile().mkdirs(), "Folder salinan berkas belum tersedia.");
        }
        return asset;
    }

    /**
     * A missing folder yields an empty list. A present one must be a real directory with at most
     * 20000 entries, sorted by name for a stable order.
     */
    private static List<File> children(File directory) throws Exception {
        if (!directory.exists()) return List.of();
        need(directory.isDirectory() && !java.nio.file.Files.isSymbolicLink(directory.toPath()),
                "Folder sumber lokasi tidak sah.");
        File[] values = directory.listFiles();
        need(values != null && values.length <= 20000, "Daftar berkas lokasi belum dapat diperiksa.");
        Arrays.sort(values, Comparator.comparing(File::getName));
        return List.of(values);
    }

    /**
     * Unreadable or invalid files become null plus a warning, so they stay out of the plan instead
     * of failing it.
     */
    private static JSONObject tryRead(File file, Plan plan) throws Exception {
        try {
            return read(file);
        } catch (Exception unreadable) {
            warn(plan, "Sebagian berkas lama belum dikenali dan tetap disimpan agar tidak kehilangan data.");
            return null;
        }
    }

    /**
     * Adds each distinct message only once.
     */
    private static void warn(Plan plan, String value) {
        for (int i = 0; i < plan.warnings.length(); i++) if (plan.warnings.optString(i).equals(value)) return;
        plan.warnings.put(value);
    }

    /**
     * Reads the whole file as UTF-8 after checking it is a regular, unlinked file within MAX_JSON.
     */
    private static String text(File file) throws Exception {
        need(file.isFile() && !java.nio.file.Files.isSymbolicLink(file.toPath())
                && file.length() <= MAX_JSON, "Berkas referensi belum sah atau terlalu besar.");
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static JSONObject read(File file) throws Exception {
        return new JSONObject(text(file));
    }

    /**
     * Unlike read, invalid JSON yields null instead of an exception.
     */
    private static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception unreadable) {
            return null;
        }
    }

    /**
     * Screen-state entries hold their text under a "value" field; a missing entry yields "".
     */
    private static String stateText(JSONObject entries, String key) {
        JSONObject value = entries.optJSONObject(key);
        return value == null ? "" : value.optString("value");
    }

    /**
     * A regular, unlinked file with the exact recorded size and SHA-256; because &&
     * short-circuits, a size mismatch skips hashing.
     */
    private static boolean matches(File file, JSONObject item) throws Exception {
        return file.isFile() && !java.nio.file.Files.isSymbolicLink(file.toPath())
                && file.length() == item.optLong("bytes")
                && NativeGeoPdf.sha(file).equals(item.optString("sha256"));
    }

    /**
     * Writes to a ".pending" sibling, syncs it, renames it over the target atomically, then syncs
     * the directory, so after a crash the target holds either the old or the new content.
     */
    private static void atomic(File file, byte[] content) throws Exception {
        File temporary = new File(file.getParentFile(), file.getName() + ".pending");
        need(!java.nio.file.Files.isSymbolicLink(temporary.toPath())
                && !java.nio.file.Files.isSymbolicLink(file.toPath()), "Salinan otomatis tidak sah.");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(content);
            output.getFD().sync();
        }
        java.nio.file.Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
        new NativeEvidence.PhotoIo().syncDirectory(file.getParentFile());
    }

    /**
     * Opening in append mode changes no bytes; it only provides a descriptor for sync.
     */
    private static void sync(File file) throws Exception {
        try (FileOutputStream output = new FileOutputStream(file, true)) {
            output.getFD().sync();
        }
        new NativeEvidence.PhotoIo().syncDirectory(file.getParentFile());
    }

    /**
     * Copies listed keys only, plus counts. File paths appear only through outcome, and preference
     * values never appear.
     */
    private static JSONObject publicSummary(JSONObject document) {
        JSONObject result = new JSONObject();
        for (String key : List.of("schema", "id", "site", "accountId", "phase", "createdAt", "finishedAt",
                "snapshotBytes", "warnings")) if (document.has(key)) put(result, key, document.opt(key));
        put(result, "fileCount", document.optJSONArray("files") == null ? 0 : document.optJSONArray("files").length());
        put(result, "preferenceCount", document.optJSONArray("preferences") == null ? 0 :
                document.optJSONArray("preferences").length());
        if (document.has("outcome")) put(result, "outcome", document.optJSONArray("outcome"));
        put(result, "serverChanged", false); put(result, "privateRollbackCopy", true);
        return result;
    }

    /**
     * Linear scan of the journal's preference list for a family and key pair.
     */
    private static boolean removed(JSONArray values, String family, String key) {
        for (int i = 0; i < values.length(); i++) {
            JSONObject item = values.optJSONObject(i);
            if (item.optString("family").equals(family) && item.optString("key").equals(key)) return true;
        }
        return false;
    }

    /**
     * Covers the value types SharedPreferences can hold; anything else throws, which stops prepare
     * or finish.
     */
    private static JSONObject encodePref(Object value) {
        if (value instanceof String s) return jsonObject("type", "string", "value", s);
        if (value instanceof Boolean b) return jsonObject("type", "boolean", "value", b);
        if (value instanceof Integer i) return jsonObject("type", "integer", "value", i);
        if (value instanceof Long l) return jsonObject("type", "long", "value", l);
        if (value instanceof Float f) return jsonObject("type", "float", "value", f);
        if (value instanceof Set<?> set) return jsonObject("type", "set", "value", new JSONArray(set));
        throw new IllegalArgumentException("Jenis pilihan lokasi belum dikenali.");
    }

    /**
     * A null live value never equals; otherwise both sides are compared as canonical JSON, so the
     * order of members does not matter.
     */
    private static boolean equalPref(Object value, JSONObject expected) {
        return value != null && NativeJson.canonical(encodePref(value)).equals(NativeJson.canonical(expected));
    }

    /**
     * Used only by inspect; prepare computes the same sum inline.
     */
    private static long totalFiles(Plan plan) {
        long total = 0;
        for (JSONObject item : plan.files.values()) total += item.optLong("bytes");
        return total;
    }

    /**
     * Each entry mirrors a planned preference, with its value replaced by a hash of its typed
     * encoding.
     */
    private static JSONArray preferenceFingerprints(Plan plan) {
        JSONArray result = new JSONArray();
        for (Pref item : plan.prefs) {
            result.put(jsonObject("family", item.family(), "key", item.key(),
                    "valueHash", NativeOffice.hash(encodePref(item.value()))));
        }
        return result;
    }

    /**
     * "evidence/ABC.jpg.json", with ABC a UUID, gives "abc.jpg"; a name without a UUID asset is
     * returned unchanged.
     */
    private static String baseAsset(String path) {
        String name = new File(path).getName();
        Matcher match = ASSET.matcher(name);
        return match.find() ? match.group(1).toLowerCase(Locale.ROOT) : name;
    }

    private static JSONObject jsonObject(Object... fields) { return NativeSupply.obj(fields); }
    private static void put(JSONObject target, String key, Object value) { NativeJson.put(target, key, value); }
    /**
     * Every validation failure here surfaces as IllegalArgumentException carrying the given
     * message.
     */
    private static void need(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }

    /**
     * Working state for one planning run: files are keyed by root/path in insertion order, scopes
     * by scope key, and mapIds feeds route-edit matching.
     */
    private static final class Plan {
        final Map<String, JSONObject> files = new LinkedHashMap<>();
        final List<Pref> prefs = new ArrayList<>();
        final Map<String, JSONObject> scopes = new LinkedHashMap<>();
        final JSONArray warnings = new JSONArray();
        final Set<String> mapIds = new HashSet<>();
    }

    private record Pref(String family, String key, Object value) {}

    /**
     * Collects every asset name and hex hash found in scanned text, lowercased so comparisons
     * ignore case.
     */
    private static final class References {
        final Set<String> names = new HashSet<>();
        final Set<String> hashes = new HashSet<>();
        void add(String value) {
            if (value == null) return;
            Matcher name = ASSET.matcher(value);
            while (name.find()) names.add(name.group(1).toLowerCase(Locale.ROOT));
            Matcher hash = HASH.matcher(value);
            while (hash.find()) hashes.add(hash.group().toLowerCase(Locale.ROOT));
        }
    }

    /**
     * Handle passed from prepare to finishCommitted; its constructor is private, so only this
     * class creates one.
     */
    static final class Prepared {
        private final Context context;
        private final File directory;
        private final JSONObject document;
        private Prepared(Context context, File directory, JSONObject document) {
            this.context = context; this.directory = directory; this.document = document;
        }
        String id() { return document.optString("id"); }
        JSONObject summary() { return publicSummary(document); }
    }
}
