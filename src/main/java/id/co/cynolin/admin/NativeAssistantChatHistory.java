/*
 * Keeps the assistant chat shown on screen in one archive per account and server origin, stored
 * through NativeAccountSecure. capture builds a Scope snapshot of the live host. load, save and
 * clear each take the site lease and then the NativeAccountStorage.class lock, check the scope,
 * read and validate the archive, and then return, replace or remove the session whose key is the
 * fingerprint of the scope identity. Messages are filtered by sanitize before saving and rebuilt
 * by strict validation on loading. The archive is validated before every write, and sessions are
 * ordered oldest first and trimmed by count and by byte size.
 */
package id.co.cynolin.admin;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Account- and origin-bound assistant chat display history. */
final class NativeAssistantChatHistory {
    /**
     * Message limits count messages, UTF-16 characters and UTF-8 bytes separately. Session and
     * archive limits are UTF-8 bytes of the serialized JSON.
     */
    static final int MAX_MESSAGES = 40;
    /**
     * Cap on one message text in UTF-8 bytes, 24 * 1024 = 24576, checked in allowed alongside
     * MAX_TEXT.
     */
    static final int MAX_MESSAGE_BYTES = 24 * 1024;
    /**
     * Cap on one message text in UTF-16 chars, as returned by String.length().
     */
    static final int MAX_TEXT = 6000;
    /**
     * Enforced twice: save trims to this count, and validateArchive rejects an archive holding
     * more.
     */
    static final int MAX_SESSIONS = 24;
    /**
     * sanitize caps the messages array at 63488 bytes, leaving 64 * 1024 - 63488 = 2048 bytes for
     * the session key and scope.
     */
    static final int MAX_SESSION_BYTES = 64 * 1024;
    /**
     * Soft target for save's trimming loop, 448 * 1024 = 458752 bytes. It equals
     * MAX_ARCHIVE_BYTES, so trimming to it also satisfies validateArchive.
     */
    static final int MAX_ACCOUNT_BYTES = 448 * 1024;
    static final int MAX_ARCHIVE_BYTES = 448 * 1024;
    /**
     * Written into every new archive, and required verbatim when one is read back.
     */
    private static final String KIND = "assistant-display-history";
    /**
     * These key sets are exact: exact() rejects an object that lacks any listed key or carries an
     * extra one.
     */
    private static final Set<String> ARCHIVE_KEYS = Set.of(
            "schema", "kind", "accountId", "origin", "sessions");
    /**
     * The fields of identity(). Their fingerprint is the session key, so each one separates
     * sessions.
     */
    private static final Set<String> SCOPE_KEYS = Set.of("accountId", "origin", "site",
            "jobDesk", "registeredJob", "manager", "authorityHash", "generation");
    private static final Set<String> SESSION_KEYS = Set.of("key", "scope", "messages");
    private static final Set<String> MESSAGE_KEYS = Set.of("id", "role", "text", "presentation");

    private NativeAssistantChatHistory() {}

    /**
     * Snapshot of the host identity taken at open. The host is held weakly, so once it is
     * collected check fails and the scope can no longer be used against the live host.
     */
    static final class Scope {
        private final WeakReference<NativeFeatureHost> owner;
        /**
         * Compared by reference with host.store() in check, so a host that swapped its store no
         * longer matches.
         */
        private final NativeStore store;
        /**
         * Asked current(host) on every check, so a verification that no longer holds blocks reads
         * and writes.
         */
        private final NativeAssistantOnline.BoundScope verified;
        private final String account;
        private final String origin;
        private final String site;
        private final String job;
        private final String registered;
        private final boolean manager;
        /**
         * Site data generation at open. requireGeneration in check rejects the scope once the site
         * data has moved to another generation.
         */
        private final long generation;
        /**
         * Canonical paths recorded at open. checkCaptured compares them with the context it is
         * given.
         */
        private final String baseDirectory;
        private final String compartment;
        private final String packageName;
        private final String authorityHash;

        /**
         * The order matters here. The verified scope and profile are read first, the scope is
         * validated as it would be on reading back, and check runs last so a change during capture
         * is rejected.
         */
        private Scope(NativeFeatureHost candidate) throws Exception {
            owner = new WeakReference<>(candidate);
            store = candidate.store();
            // Captured before any other field, so check can compare the rest against a
            // verification that already existed.
            verified = NativeAssistantOnline.capture(candidate);
            Context context = store.context();
            account = candidate.accountId();
            origin = NativeAccountStorage.serviceOrigin(context);
            site = candidate.site();
            job = candidate.jobDesk();
            registered = candidate.authorizationJobDesk();
            manager = candidate.manager();
            generation = NativeSiteDataLifecycle.generation(store, site);
            // getCanonicalPath resolves the path to one absolute form, so later equals comparisons
            // are not fooled by different spellings of the same directory.
            baseDirectory = NativeAccountStorage.base(context)
                    .getNoBackupFilesDir().getCanonicalPath();
            compartment = context.getFilesDir().getCanonicalPath();
            packageName = context.getPackageName();
            JSONObject profile = NativeAccountSecure.read(context, "verified-profile");
            // Without a stored verified profile there is nothing to hash, and open fails before
            // any history is touched.
            need(profile != null, "Profil akun perlu diperiksa sebelum membuka riwayat chat.");
            // Account, actor and envelope of the verified profile are hashed, so a changed profile
            // moves the chat to a different session.
            authorityHash = NativeJson.fingerprint(obj(
                    "account", profile.optJSONObject("account"),
                    "actor", profile.opt("actor"),
                    "envelope", profile.optJSONObject("envelope")));
            // Applies the same rules read uses on stored scopes, so a scope that could never be
            // read back fails here (for example a site over 80 chars or a job outside
            // NativeAccountPolicy.JOBS).
            validateScope(identity());
            check(context);
        }

        /**
         * Plain display key joined with '|'. Unlike key(), it leaves out authorityHash.
         */
        String conversationKey() {
            // For example "origin|acct|site|job|reg|true|3". A re-verified profile therefore keeps
            // this key while key() changes.
            return origin + "|" + account + "|" + site + "|" + job + "|" + registered
                    + "|" + manager + "|" + generation;
        }

        /**
         * Host identity is compared by reference, and any failure reports false instead of
         * throwing.
         */
        boolean current(NativeFeatureHost candidate) {
            try {
                need(candidate == owner.get(), "Ruang riwayat chat berubah.");
                check(store.context());
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }

        /**
         * Stored as each session's "scope" and fingerprinted by key(). It must stay in step with
         * SCOPE_KEYS or validateScope rejects what save wrote.
         */
        private JSONObject identity() {
            return obj("accountId", account, "origin", origin, "site", site, "jobDesk", job,
                    "registeredJob", registered, "manager", manager,
                    "authorityHash", authorityHash, "generation", generation);
        }

        /**
         * A change to any scope field, including generation or authorityHash, selects a new
         * session. Older sessions stay in the archive until trimmed.
         */
        private String key() { return NativeJson.fingerprint(identity()); }

        /**
         * The file name depends only on account and origin, so every site and task of one account
         * on one server shares one archive. The fingerprint is 64 hex characters, of which the
         * first 40 are used.
         */
        private String archive() {
            return "assistant-chat-" + NativeJson.fingerprint(
                    obj("accountId", account, "origin", origin)).substring(0, 40);
        }

        /**
         * Compares only package and storage directories recorded at open. Host, site, task and
         * generation are not consulted.
         */
        private void checkCaptured(Context context) throws Exception {
            // Also requires NativeAccountStorage.scoped(context). A null context fails here rather
            // than throwing a NullPointerException.
            need(context != null && NativeAccountStorage.scoped(context)
                    && packageName.equals(context.getPackageName())
                    && baseDirectory.equals(NativeAccountStorage.base(context)
                    .getNoBackupFilesDir().getCanonicalPath())
                    && compartment.equals(context.getFilesDir().getCanonicalPath()),
                    "Salinan chat tidak sesuai ruang penyimpanan akun asal.");
        }

        /**
         * Checks host liveness and verification first, then the storage base, then each scope
         * field against the live host, and finally the site data generation.
         */
        private void check(Context context) throws Exception {
            // Null once the host has been collected, which fails the first check below.
            NativeFeatureHost host = owner.get();
            need(context != null && host != null && host.store() == store
                    && verified.current(host),
                    "Akun, lokasi, tugas, atau izin berubah. Buka chat pada ruang kerja yang aktif.");
            need(baseDirectory.equals(NativeAccountStorage.base(context)
                    .getNoBackupFilesDir().getCanonicalPath()),
                    "Penyimpanan akun riwayat chat berubah.");
            need(account.equals(host.accountId())
                    && origin.equals(NativeAccountStorage.serviceOrigin(context))
                    && site.equals(host.site())
                    && job.equals(host.jobDesk())
                    && registered.equals(host.authorizationJobDesk())
                    && manager == host.manager(), "Ruang riwayat chat berubah.");
            // Last, so the generation is compared only after every cheaper identity check has
            // passed.
            NativeSiteDataLifecycle.requireGeneration(store, site, generation);
        }
    }

    /**
     * Runtime exceptions pass through unchanged. Checked failures are wrapped with a user-facing
     * message.
     */
    static Scope capture(NativeFeatureHost host) {
        try {
            // A null host or missing store throws IllegalStateException. It is a RuntimeException,
            // so the first catch passes it on unchanged.
            need(host != null && host.store() != null, "Masuk akun sebelum membuka riwayat chat.");
            return new Scope(host);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(
                    "Riwayat chat belum dapat dibuka. Catatan pekerjaan tetap ada.", e);
        }
    }

    /**
     * Locks are taken as site lease first, then NativeAccountStorage.class. save and clear use the
     * same order, and it must stay that way to avoid deadlock.
     */
    static List<NativeAssistantOverlay.Message> load(Context context, Scope scope)
            throws Exception {
        need(scope != null, "Ruang riwayat chat belum tersedia.");
        // Serializes this account's history work with other site data work for the same store and
        // site.
        synchronized (NativeSiteDataLifecycle.lease(scope.store, scope.site)) {
            synchronized (NativeAccountStorage.class) {
                // Checked before reading, so an archive is never opened for a scope that has
                // already gone stale.
                scope.check(context);
                JSONObject archive = read(context, scope);
                // Checked again after reading, so history is never returned for a scope that
                // changed during the read.
                scope.check(context);
                // read always returns a validated archive or a fresh empty one, so sessions is
                // never null here.
                JSONArray sessions = archive.optJSONArray("sessions");
                for (int index = 0; index < sessions.length(); index++) {
                    JSONObject item = sessions.getJSONObject(index);
                    // validateArchive guarantees keys are unique, so the first match is the only
                    // one.
                    if (item.getString("key").equals(scope.key())) {
                        // The session was already checked by read, and messages rebuilds it as
                        // plain, unmodifiable entries.
                        return messages(item.getJSONArray("messages"));
                    }
                }
                // Returns an empty list when no archive exists or no session matches.
                return List.of();
            }
        }
    }

    static void save(Context context, Scope scope,
                     List<NativeAssistantOverlay.Message> messages) throws Exception {
        // Live form: the scope must still match the host, the verification and the generation.
        save(context, scope, messages, false);
    }

    /** Checks only the storage location captured at open, not the live host. */
    static void saveCaptured(Context context, Scope scope,
                             List<NativeAssistantOverlay.Message> messages) throws Exception {
        // Lets history be written for the storage location the scope was opened on, even after the
        // host has moved on.
        save(context, scope, messages, true);
    }

    /**
     * sanitize runs outside the locks because it sends every message through the prompt check.
     */
    private static void save(Context context, Scope scope,
                             List<NativeAssistantOverlay.Message> messages,
                             boolean capturedAccountScope) throws Exception {
        need(scope != null && messages != null, "Pesan riwayat chat belum tersedia.");
        // May return an empty array when every message is filtered out. That removes this key's
        // session below.
        JSONArray retained = sanitize(messages);
        synchronized (NativeSiteDataLifecycle.lease(scope.store, scope.site)) {
            synchronized (NativeAccountStorage.class) {
                if (capturedAccountScope) scope.checkCaptured(context);
                else scope.check(context);
                // If the stored archive fails validation, read throws here and save stops before
                // writing anything.
                JSONObject archive = read(context, scope);
                JSONArray old = archive.getJSONArray("sessions");
                JSONArray sessions = new JSONArray();
                for (int index = 0; index < old.length(); index++) {
                    JSONObject item = old.getJSONObject(index);
                    // The existing session for this key is dropped and re-added at the end, so
                    // index 0 is always the least recently saved session. An empty retained list
                    // just deletes the session.
                    if (!item.getString("key").equals(scope.key())) sessions.put(item);
                }
                if (retained.length() > 0) {
                    sessions.put(obj("key", scope.key(), "scope", scope.identity(),
                            "messages", retained));
                }
                while (sessions.length() > MAX_SESSIONS) sessions.remove(0);
                NativeJson.put(archive, "sessions", sessions);
                // Trimming keeps at least one session. A single session is already bounded by
                // sanitize.
                while (bytes(archive) > MAX_ACCOUNT_BYTES && sessions.length() > 1) {
                    sessions.remove(0);
                }
                // Validated before writing, so no archive is ever written that read would reject.
                validateArchive(archive, scope);
                if (capturedAccountScope) scope.checkCaptured(context);
                else scope.check(context);
                // The file name comes from account and origin only. The write replaces the whole
                // archive, including sessions of other keys.
                NativeAccountSecure.write(context, scope.archive(), archive);
                // A failure here is thrown after the write, and the written archive stays in
                // place.
                if (capturedAccountScope) scope.checkCaptured(context);
                else scope.check(context);
            }
        }
    }

    static void clear(Context context, Scope scope) throws Exception {
        clear(context, scope, false);
    }

    /** Checks only the storage location captured at open, not the live host. */
    static void clearCaptured(Context context, Scope scope) throws Exception {
        clear(context, scope, true);
    }

    private static void clear(Context context, Scope scope,
                              boolean capturedAccountScope) throws Exception {
        // Unlike save, clear needs no message list and never calls sanitize.
        need(scope != null, "Ruang riwayat chat belum tersedia.");
        synchronized (NativeSiteDataLifecycle.lease(scope.store, scope.site)) {
            synchronized (NativeAccountStorage.class) {
                if (capturedAccountScope) scope.checkCaptured(context);
                else scope.check(context);
                // A missing archive reads as empty, so clearing a scope with no history goes on to
                // remove a file that does not exist.
                JSONObject archive = read(context, scope);
                JSONArray sessions = archive.getJSONArray("sessions");
                // Iterates backwards so removing an element does not skip the next one.
                for (int index = sessions.length() - 1; index >= 0; index--) {
                    if (sessions.getJSONObject(index).getString("key").equals(scope.key())) {
                        sessions.remove(index);
                    }
                }
                // Validated after removal and before any write, so the same rules hold on every
                // path that writes.
                validateArchive(archive, scope);
                if (capturedAccountScope) scope.checkCaptured(context);
                else scope.check(context);
                // The file is removed rather than kept with an empty session list.
                if (sessions.length() == 0) {
                    NativeAccountSecure.remove(context, scope.archive());
                } else {
                    NativeAccountSecure.write(context, scope.archive(), archive);
                }
                if (capturedAccountScope) scope.checkCaptured(context);
                else scope.check(context);
            }
        }
    }

    /**
     * A missing archive yields a fresh empty one in memory without writing. Any read or validation
     * failure is wrapped and leaves the stored file untouched.
     */
    private static JSONObject read(Context context, Scope scope) throws Exception {
        try {
            JSONObject archive = NativeAccountSecure.read(context, scope.archive());
            // Null means no archive is stored yet for this account and origin.
            if (archive == null) {
                // Has the same shape validateArchive requires: schema 1, KIND, this scope's
                // account and origin, and no sessions.
                return obj("schema", 1, "kind", KIND,
                        "accountId", scope.account, "origin", scope.origin,
                        "sessions", new JSONArray());
            }
            validateArchive(archive, scope);
            return archive;
        } catch (Exception e) {
            throw new IllegalStateException(
                    "Riwayat chat belum dapat dibaca. Arsip lama dan catatan pekerjaan tidak diubah.", e);
        }
    }

    /**
     * Used both on read and before every write, so the two sides accept exactly the same archives.
     */
    private static void validateArchive(JSONObject archive, Scope scope) throws Exception {
        // Schema must be the whole number 1, and the account and origin must match this scope.
        need(exact(archive, ARCHIVE_KEYS) && whole(archive.opt("schema"))
                        && archive.optLong("schema") == 1L
                        && KIND.equals(archive.opt("kind"))
                        && scope.account.equals(archive.opt("accountId"))
                        && scope.origin.equals(archive.opt("origin"))
                        && bytes(archive) <= MAX_ARCHIVE_BYTES,
                "Arsip riwayat chat belum sah.");
        JSONArray sessions = archive.optJSONArray("sessions");
        // A missing or non-array "sessions" gives null here and fails this check.
        need(sessions != null && sessions.length() <= MAX_SESSIONS,
                "Jumlah ruang riwayat chat belum sah.");
        java.util.Set<String> keys = new java.util.HashSet<>();
        for (int index = 0; index < sessions.length(); index++) {
            // optJSONObject gives null for a non-object entry, and exact() then returns false.
            JSONObject session = sessions.optJSONObject(index);
            // Per-session cap of MAX_SESSION_BYTES, which sanitize's 63488-byte message limit is
            // sized to fit.
            need(exact(session, SESSION_KEYS) && bytes(session) <= MAX_SESSION_BYTES
                            && session.opt("key") instanceof String,
                    "Ruang arsip chat belum sah.");
            // A missing or non-object scope gives null, and validateScope then fails at exact().
            JSONObject identity = session.optJSONObject("scope");
            validateScope(identity);
            // Each session key must equal the fingerprint of its stored scope and appear only
            // once. This stops a session from being reached through a copied or renamed key.
            need(scope.account.equals(identity.optString("accountId"))
                            && scope.origin.equals(identity.optString("origin"))
                            && session.optString("key").equals(NativeJson.fingerprint(identity))
                            && keys.add(session.optString("key")),
                    "Ruang arsip chat tidak sesuai akun ini.");
            // Only validates. One stored message that fails the checks in messages makes the whole
            // archive unreadable.
            messages(session.optJSONArray("messages"));
        }
    }

    private static void validateScope(JSONObject scope) {
        // Each clause depends on the one before, so exact() failing stops the chain before any
        // optString call on a null object.
        need(exact(scope, SCOPE_KEYS)
                        && NativeAccountStorage.accountId(scope.optString("accountId"))
                        && scope.opt("manager") instanceof Boolean
                        && whole(scope.opt("generation"))
                        && scope.opt("authorityHash") instanceof String
                        && scope.optString("authorityHash").matches("[a-f0-9]{64}"),
                "Lingkup arsip chat belum sah.");
        // The six text fields must be real strings, because optString would turn a number or
        // boolean into text.
        for (String name : java.util.List.of("accountId", "origin", "site", "jobDesk",
                "registeredJob", "authorityHash")) {
            need(scope.opt(name) instanceof String, "Lingkup arsip chat belum sah.");
        }
        // origin must be 1 to 240 chars and site 1 to 80, both non-blank and free of control
        // characters.
        plain(scope.optString("origin"), 240);
        plain(scope.optString("site"), 80);
        // Both tasks must be members of NativeAccountPolicy.JOBS, so an archived session cannot
        // name an unknown task.
        need(NativeAccountPolicy.JOBS.contains(scope.optString("jobDesk"))
                && NativeAccountPolicy.JOBS.contains(scope.optString("registeredJob")),
                "Tugas arsip chat belum sah.");
    }

    /**
     * All four fields must be strings and ids must be unique. Every loaded message is rebuilt as a
     * non-document plain message, and the returned list is unmodifiable.
     */
    private static List<NativeAssistantOverlay.Message> messages(JSONArray source)
            throws Exception {
        // At most MAX_MESSAGES (40) entries. A missing array also fails here.
        need(source != null && source.length() <= MAX_MESSAGES,
                "Daftar pesan chat belum sah.");
        ArrayList<NativeAssistantOverlay.Message> messages = new ArrayList<>();
        java.util.Set<String> ids = new java.util.HashSet<>();
        for (int index = 0; index < source.length(); index++) {
            JSONObject item = source.optJSONObject(index);
            need(exact(item, MESSAGE_KEYS), "Pesan arsip chat belum sah.");
            // Iterates the keys exact() has just confirmed, so every message carries all four
            // fields as strings.
            for (String key : MESSAGE_KEYS) {
                need(item.opt(key) instanceof String, "Isian pesan arsip chat belum sah.");
            }
            String id = item.optString("id");
            String role = item.optString("role");
            String text = item.optString("text");
            // The id must be 1 to 80 chars from letters, digits and "._:-", and ids.add returns
            // false on a repeat. Text goes through the same allowed check sanitize applies.
            need(id.matches("[A-Za-z0-9._:-]{1,80}") && ids.add(id)
                            && java.util.Set.of("user", "assistant").contains(role)
                            && "message".equals(item.optString("presentation"))
                            && allowed(text), "Pesan pribadi atau status tindakan tidak dimuat sebagai riwayat chat.");
            // Loaded messages are never document responses and are always shown with the "message"
            // presentation.
            messages.add(new NativeAssistantOverlay.Message(id, role, text, false, "message"));
        }
        return List.copyOf(messages);
    }

    private static boolean allowed(String text) {
        // The cheap length and byte limits run before the per-char scan and the normalization.
        if (text == null || text.isBlank() || text.length() > MAX_TEXT
                || text.getBytes(StandardCharsets.UTF_8).length > MAX_MESSAGE_BYTES) return false;
        for (int index = 0; index < text.length(); index++) {
            char value = text.charAt(index);
            // A high surrogate must be followed by a low one, and a lone low surrogate is
            // rejected.
            if (Character.isHighSurrogate(value)) {
                // Advances past the pair's low half, so a valid pair is checked once and the loop
                // never lands on its second char.
                index++;
                if (index >= text.length()
                        || !Character.isLowSurrogate(text.charAt(index))) return false;
            } else if (Character.isLowSurrogate(value)) return false;
        }
        // NFKC can lengthen the text, so the normalized form may exceed MAX_TEXT.
        String normalized = Normalizer.normalize(text, Normalizer.Form.NFKC)
                .replaceAll("[\\p{Cf}]", "");
        if (normalized.isBlank()) return false;
        try {
            // Overlapping chunks are each passed through the prompt check.
            for (int index = 0; index < normalized.length(); index += 3488) {
                // Each chunk is at most 4000 chars, and starts step by 3488, so neighbours overlap
                // by 512. Example: 0 to 3999, then 3488 to 7487.
                String part = normalized.substring(index,
                        Math.min(normalized.length(), index + 4000));
                // A rejected chunk throws IllegalArgumentException, which becomes false. Any other
                // exception propagates to the caller.
                if (!part.isBlank()) NativeAssistantOnline.prompt(part);
            }
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Runs without locks and never throws on bad messages. It returns the newest acceptable ones
     * as JSON, oldest first.
     */
    private static JSONArray sanitize(List<NativeAssistantOverlay.Message> source) {
        ArrayList<JSONObject> result = new ArrayList<>();
        java.util.Set<String> ids = new java.util.HashSet<>();
        // Only the last 256 messages are considered. Unacceptable ones are skipped silently.
        for (int index = Math.max(0, source.size() - 256); index < source.size(); index++) {
            NativeAssistantOverlay.Message message = source.get(index);
            // Skips document responses, roles other than user and assistant, non-"message"
            // presentations and text that allowed refuses.
            if (message == null || message.documentResponse()
                    || message.role() == null
                    || !java.util.Set.of("user", "assistant").contains(message.role())
                    || !"message".equals(message.presentation())
                    || !allowed(message.text())) continue;
            String id = message.id();
            // Invalid or duplicate ids are replaced with a random UUID rather than dropping the
            // message.
            if (id == null || !id.matches("[A-Za-z0-9._:-]{1,80}") || !ids.add(id)) {
                // A random UUID string is 36 chars of hex and hyphens, so it matches the id
                // pattern that messages checks on load.
                id = UUID.randomUUID().toString();
                ids.add(id);
            }
            // The text is stored as given. The normalized form used by allowed is only for
            // checking.
            result.add(obj("id", id, "role", message.role(),
                    "text", message.text(), "presentation", "message"));
            // Keeps the newest 40 by dropping the oldest once 41 are held.
            if (result.size() > MAX_MESSAGES) result.remove(0);
        }
        JSONArray output = new JSONArray(result);
        // The oldest messages are dropped until the array is at most 63488 bytes, keeping each
        // session within MAX_SESSION_BYTES.
        while (output.toString().getBytes(StandardCharsets.UTF_8).length
                > 63488 && output.length() > 0) {
            output.remove(0);
        }
        return output;
    }

    /**
     * Callers pass alternating keys and values.
     */
    private static JSONObject obj(Object... values) { return NativeSupply.obj(values); }
    /**
     * Throws IllegalStateException, which capture passes on unchanged and read wraps with its own
     * message.
     */
    private static void need(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }
    /**
     * Serialized again on each call, so the trimming loop in save pays one full serialization per
     * pass.
     */
    private static int bytes(JSONObject value) {
        return value.toString().getBytes(StandardCharsets.UTF_8).length;
    }
    /**
     * The same size and every allowed key present means exactly these keys, with no extras.
     */
    private static boolean exact(JSONObject value, Set<String> allowed) {
        // Length equality plus has() for every allowed key rules out both missing and extra keys.
        return value != null && value.length() == allowed.size()
                && allowed.stream().allMatch(value::has);
    }
    /**
     * Accepts non-negative, finite, integral numbers, e.g. 1.0 passes and 1.5 or -1 fails.
     */
    private static boolean whole(Object value) {
        // Comparing doubleValue with longValue rejects fractions. Values beyond long range also
        // fail, because the conversion clamps.
        return value instanceof Number number && Double.isFinite(number.doubleValue())
                && number.doubleValue() == number.longValue() && number.longValue() >= 0;
    }
    /**
     * Requires non-blank text within the length cap and no control characters.
     */
    private static void plain(String value, int maximum) {
        // With (?s) a control character anywhere, including a newline, fails the match. Without
        // Unicode classes, \p{Cntrl} covers the ASCII controls.
        need(value != null && !value.isBlank() && value.length() <= maximum
                        && !value.matches("(?s).*[\\p{Cntrl}].*"),
                "Ruang riwayat chat belum sah.");
    }
}
