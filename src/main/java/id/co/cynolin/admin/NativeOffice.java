/*
 * Connects locally prepared field packets and logistics requests to the remote work service for
 * one selected HTTPS origin. Sessions are checked against /api/work/me, and the resulting
 * authorization fingerprint gates a per-actor project list. An access epoch counter lets most
 * reads discard replies that arrive after the session, origin or projects changed. Packets are
 * adapted into the service wire shape, hashed canonically and kept as revisioned office_queue
 * rows. Send, lookup, conflict review and reconciliation each save a new revision, call the
 * server, then save again only if the row revision is unchanged; the nested Https transport
 * carries the requests and per-account cookies.
 */
package id.co.cynolin.admin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.util.Base64;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one origin and one server-verified session at a time. Most public operations are
 * synchronized on this instance, while the volatile fields let unsynchronized readers such as
 * projects(), actor() and cacheRows() take a consistent snapshot. Every change of origin, login or
 * server authority goes through invalidatePermissions. That clears the actor and project list and
 * bumps accessRevision, so work started under the old access fails its later epoch comparison
 * instead of applying a stale reply.
 */
final class NativeOffice {
    /**
     * A POST to this path is the daily-report send. raw and Https.request both recognise it by
     * exact string, so a reply lost after sending is reported as UncertainResponse and later
     * confirmed by lookup instead of being resent as a new report.
     */
    static final String DAILY = "/api/work/infrastructure-daily-reports";
    static final String DAILY_CONFLICTS = "/api/work/infrastructure-daily-conflicts";
    private final NativeStore store;
    private final Transport transport;
    /**
     * Normalized origin of the selected service, or empty before one is chosen; raw refuses to
     * send while it is blank. Readers copy it into a local before a request and compare
     * afterwards, so a concurrent selectOrigin makes the reply unusable.
     */
    private volatile String base = "";
    /**
     * Copy of the user object from the last accepted /api/work/me reply. It is null after any
     * invalidation, which makes selected() and projects() refuse to work until checkSession runs
     * again.
     */
    private volatile JSONObject actor;
    /**
     * Authorization fingerprint under which the site catalog was last refreshed or changed.
     * mayManageSites requires it to equal actorAuthorization, so a new session must call
     * refreshSites before any site edit.
     */
    private volatile String catalogActor = "";
    /**
     * Fingerprint of the verified user's authority from NativeOfficeAccess; empty means no checked
     * session. It is compared with projectsAuthorization and with cache ids, which ties derived
     * data to exactly this authority.
     */
    private volatile String actorAuthorization = "";
    /**
     * Fingerprint that was current when projects was loaded; the project list counts as valid only
     * while this equals actorAuthorization.
     */
    private volatile String projectsAuthorization = "";
    /**
     * Projects visible to the actor for the placement passed at load time. The list is replaced as
     * a whole and not edited after assignment, so readers can iterate an old reference without
     * locking.
     */
    private volatile JSONArray projects = new JSONArray();
    /**
     * Exchange cache ids refreshed by checkExchange in the current access epoch. Both invalidation
     * helpers and every project load reset it to empty, and cacheRows returns nothing until at
     * least one id has been rechecked.
     */
    private volatile Set<String> cacheEligibility = Set.of();
    /**
     * Set when a server reply denies access or a company read is denied; cleared only by a
     * successful accountSession or accountCommitSession. confirmQueue refuses to run while it is
     * set.
     */
    private volatile boolean accountAuthorityDenied;
    /**
     * Once true the instance stays closed: calls that check active() fail and actor() returns
     * null.
     */
    private volatile boolean closed;
    /**
     * Monotonic access epoch. Both invalidation helpers and each project load increment it, so a
     * caller must take its epoch snapshot after ensureProject or loadProjectsForCheckedActor;
     * otherwise its own reload would make the later comparison fail.
     */
    private final AtomicLong accessRevision = new AtomicLong();

    /**
     * All network traffic of NativeOffice passes through this interface; Https below is the
     * implementation shown.
     */
    interface Transport {
        /**
         * Sends one request to base plus endpoint and returns the status with the parsed JSON
         * body. cap bounds the response size in bytes, and headers are added on top of the
         * transport's own.
         */
        Reply request(String base, String method, String endpoint, JSONObject body,
                      Map<String, String> headers, int cap) throws Exception;
        /**
         * Called after the server accepted a company login, to persist that session for the given
         * account id; transports without account storage keep this no-op.
         */
        default void commitAccount(String access) throws Exception {}
        /**
         * Drops session material such as cookies; callers invoke it before presenting new
         * credentials and after a rejected login.
         */
        void clear();
        default void close() { clear(); }
    }

    /**
     * Status code and parsed body of one response. Replies built by Https always carry a body,
     * including the synthetic 401/403 and 409 messages.
     */
    static final class Reply {
        final int status;
        final JSONObject body;

        Reply(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    /**
     * Unchecked denial (it extends IllegalStateException), so it passes through methods that do
     * not declare it. confirmationFailure maps it to the auth_required state, and the company
     * site-tour and site-map reads catch it to set accountAuthorityDenied.
     */
    static final class AccountDenied extends IllegalStateException {
        AccountDenied(String message) { super(message); }
    }

    /**
     * Creates the four office tables when absent. The CHECK on office_settings limits it to the
     * single row id=1, so one database holds one origin. The queue, request outbox and exchange
     * tables keep the whole JSON document in data, with revision as the optimistic-lock column
     * used by save, saveRequestDelivery and checkExchange.
     */
    static void create(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS office_settings(id INTEGER PRIMARY KEY CHECK(id=1),origin TEXT NOT NULL)");
        database.execSQL("CREATE TABLE IF NOT EXISTS office_queue(id TEXT PRIMARY KEY,origin TEXT NOT NULL,site TEXT NOT NULL,date TEXT NOT NULL,revision INTEGER NOT NULL,data TEXT NOT NULL)");
        database.execSQL("CREATE TABLE IF NOT EXISTS office_request_outbox(id TEXT PRIMARY KEY,origin TEXT NOT NULL,site TEXT NOT NULL,revision INTEGER NOT NULL,data TEXT NOT NULL)");
        database.execSQL("CREATE TABLE IF NOT EXISTS office_exchange(id TEXT PRIMARY KEY,origin TEXT NOT NULL,project TEXT NOT NULL,site TEXT NOT NULL,kind TEXT NOT NULL,revision INTEGER NOT NULL,data TEXT NOT NULL)");
    }

    NativeOffice(NativeStore store, Transport transport) {
        this.store = store;
        this.transport = transport;
        // Reads the persisted origin at construction, so the database and tables must already
        // exist. An empty result leaves the instance without a service until ensureCompanyOrigin
        // or selectOrigin runs.
        base = savedOrigin();
    }

    void close() {
        // The closed flag is set before clearing, so a request finishing concurrently fails
        // active() in raw rather than storing its result after the permissions were dropped.
        closed = true;
        invalidatePermissions();
        transport.close();
    }

    /**
     * Current access epoch. Callers snapshot it and compare later to detect any invalidation in
     * between.
     */
    long accessEpoch() { return accessRevision.get(); }

    boolean accountAuthorityDenied() { return accountAuthorityDenied; }

    /**
     * Lease string made of the origin, a bar and the epoch, for example an origin followed by |4.
     * It changes whenever access is invalidated, so a stored snapshot tagged with it can be
     * recognised as stale.
     */
    String permissionContextKey() { return base + "|" + accessEpoch(); }

    String referenceOrigin() { active(); return base; }

    /**
     * Full reset used on login, logout, origin change, server denial and malformed replies. It
     * forgets the verified actor and everything derived from it, then advances the epoch so
     * in-flight work cannot apply its reply.
     */
    private void invalidatePermissions() {
        actor = null;
        actorAuthorization = "";
        catalogActor = "";
        projectsAuthorization = "";
        projects = new JSONArray();
        cacheEligibility = Set.of();
        accessRevision.incrementAndGet();
    }

    /**
     * Narrower reset for a failed project load. The verified actor stays, but the project list,
     * catalog binding and cache eligibility go, and the epoch advances.
     */
    private void invalidateProjects() {
        catalogActor = "";
        projectsAuthorization = "";
        projects = new JSONArray();
        cacheEligibility = Set.of();
        accessRevision.incrementAndGet();
    }

    private void active() {
        // Guards against use after close. The message tells the user the queue stays available for
        // a later check.
        require(!closed, "Pemeriksaan dibatalkan karena halaman ditutup. Antrean tetap tersedia untuk diperiksa kembali.");
    }

    static JSONObject o(Object... values) {
        // Delegates to NativeSupply's JSON object builder.
        return NativeSupply.obj(values);
    }

    /**
     * Shared precondition helper. Most validation failures in this class surface through it as
     * IllegalArgumentException carrying the user-facing message.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }

    /**
     * Pre-scans the raw body before parsing. It tracks bracket depth outside string literals and
     * counts every opened object or array, rejecting more than 35 levels of nesting or more than
     * 100,000 containers; this bounds the work and recursion handed to the JSON parser. Bracket
     * balance itself is left to the parser. Example: [{"a":"]}"}] reaches depth 2 with 2
     * containers, because the brackets inside the string are skipped.
     */
    static JSONObject parseResponse(String body) throws JSONException {
        int depth = 0, containers = 0;
        boolean quoted = false, escaped = false;
        for (int index = 0; index < body.length(); index++) {
            char character = body.charAt(index);
            if (quoted) {
                // Inside a string a backslash escapes exactly the next character, so an escaped
                // quote does not end the literal.
                if (escaped) { escaped = false; continue; }
                if (character == '\\') escaped = true; else if (character == '"') quoted = false;
                continue;
            }
            if (character == '"') { quoted = true; continue; }
            if (character == '{' || character == '[') {
                // Objects and arrays both count toward depth and total. A closing bracket lowers
                // only the depth, so siblings add to the container count but not to the depth.
                depth++;
                containers++;
                require(depth <= 35 && containers <= 100000, "Susunan jawaban layanan terlalu besar.");
            } else if (character == '}' || character == ']') {
                depth--;
            }
        }
        return new JSONObject(body);
    }


    /**
     * Normalizes a user-entered service address to scheme, lowercase host and optional port. Only
     * https is accepted, with a host and with no user info, query, fragment or path beyond a
     * single slash; an explicit port 0 is refused. getPort() is -1 when no port is given, and the
     * rebuilt URI then omits it. An uppercase host with a trailing slash therefore comes back
     * lowercase with no slash.
     */
    static String origin(String value) {
        try {
            URI uri = new URI(value.trim());
            boolean valid = uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("https")
                    && uri.getHost() != null && uri.getRawUserInfo() == null && uri.getRawQuery() == null && uri.getRawFragment() == null
                    && (uri.getPath().isEmpty() || uri.getPath().equals("/")) && uri.getPort() != 0;
            require(valid, "Gunakan alamat HTTPS layanan resmi tanpa nama pengguna, sandi, halaman, query atau fragmen.");
            return new URI("https", null, uri.getHost().toLowerCase(Locale.ROOT), uri.getPort(), null, null, null).toString();
        } catch (URISyntaxException error) { throw new IllegalArgumentException("Periksa alamat HTTPS layanan resmi."); }
    }

    String savedOrigin() { return savedOrigin(store); }

    /**
     * Binds the stored origin to the account workspace's fixed service origin, and only scoped
     * account storage may call it. A blank setting is filled with the expected value, a QA build
     * may replace a differing value, and otherwise the stored value must already match. At the end
     * the in-memory base is set to the expected origin.
     */
    synchronized void ensureCompanyOrigin() {
        require(NativeAccountStorage.scoped(store.context()),
                "Alamat akun hanya disiapkan pada ruang kerja akun yang terpisah.");
        String saved = savedOrigin();
        String expected = NativeAccountStorage.serviceOrigin(store.context());
        if (saved.isBlank()) {
            ContentValues values = new ContentValues();
            values.put("id", 1);
            values.put("origin", expected);
            // CONFLICT_IGNORE keeps a row another writer inserted first. The re-read then rejects
            // the call if that row holds a different origin.
            store.getWritableDatabase().insertWithOnConflict(
                    "office_settings", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            require(savedOrigin().equals(expected), "Alamat layanan akun berubah. Periksa kembali.");
        } else if (NativeQaBuild.current() && !saved.equals(expected)) {
            // Hanya build QA yang boleh mengganti alamat tersimpan.
            ContentValues values = new ContentValues();
            values.put("origin", expected);
            // The update matches only while the row still holds the value read above, so it acts
            // as a compare-and-set. If another writer changed the row meanwhile, the re-read fails
            // the call rather than overwriting.
            store.getWritableDatabase().update("office_settings", values,
                    "id=1 AND origin=?", new String[] {saved});
            require(savedOrigin().equals(expected),
                    "Alamat simulasi berubah bersamaan.");
        } else {
            require(saved.equals(expected),
                    "Akun memakai alamat layanan perusahaan yang ditetapkan.");
        }
        // A live session pointed at a different origin is not moved to the account origin, except
        // in QA builds, where simulated origins are switched in place.
        require(base.isBlank() || base.equals(expected) || NativeQaBuild.current(),
                "Alamat sesi berbeda dari ruang kerja akun.");
        base = expected;
    }

    /**
     * Confirms that a store passed by a caller opens the same database file as this instance's
     * store. Canonical file paths are compared, so two NativeStore objects over one file pass. A
     * path that cannot be resolved becomes IllegalStateException.
     */
    private void sameReadStore(NativeStore secondary) {
        try {
            require(secondary != null && secondary.getDatabaseName() != null && store.getDatabaseName() != null
                    && secondary.context().getDatabasePath(secondary.getDatabaseName())
                    .getCanonicalFile()
                    .equals(store.context().getDatabasePath(store.getDatabaseName())
                            .getCanonicalFile()),
                    "Pembacaan kantor berasal dari penyimpanan berbeda.");
        } catch (IOException error) {
            throw new IllegalStateException("Lokasi penyimpanan kantor belum dapat diperiksa.", error);
        }
    }

    /**
     * Reads the settings row through the caller's store after checking it is the same database. It
     * returns an empty string when no origin has been saved.
     */
    String savedOrigin(NativeStore readerStore) {
        sameReadStore(readerStore);
        try (Cursor cursor = readerStore.getReadableDatabase().rawQuery(
                "SELECT origin FROM office_settings WHERE id=1", null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }

    /**
     * Validates and normalizes the address before anything changes, so an invalid entry leaves
     * both the session and the stored origin untouched.
     */
    synchronized void selectOrigin(String value) {
        String selected = origin(value);
        // A new origin drops the previous session and permissions before the
        // origin is stored.
        if (!selected.equals(base)) {
            transport.clear();
            invalidatePermissions();
            base = selected;
        }
        // The row is written even when the origin is unchanged; CONFLICT_REPLACE turns the insert
        // into an upsert of row id=1.
        ContentValues values = new ContentValues();
        values.put("id", 1);
        values.put("origin", selected);
        store.getWritableDatabase().insertWithOnConflict("office_settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns a defensive copy, so callers cannot alter the verified actor; null once closed or
     * before a session check.
     */
    JSONObject actor() {
        JSONObject current = actor;
        return closed || current == null ? null : NativeJson.copy(current);
    }

    /**
     * Runs an account-service call through raw with a 512 KiB reply cap, first filling a blank
     * base from the account workspace origin. A denial becomes AccountDenied after raw has already
     * locked shared references and invalidated permissions. Any other non-2xx reply raises the
     * server's own error text.
     */
    private JSONObject accountCall(String method, String endpoint, JSONObject body)
            throws Exception {
        if (base.isBlank()) {
            base = NativeAccountStorage.serviceOrigin(store.context());
        }
        Reply reply = raw(method, endpoint, body, Map.of(), 524288);
        if (reply.status == 401 || reply.status == 403) {
            throw new AccountDenied("Masuk kembali dengan akun perusahaan. Data akun sebelumnya tetap disimpan terpisah.");
        }
        require(reply.status >= 200 && reply.status < 300,
                message(reply.body, "Akun belum dapat diperiksa. Coba lagi."));
        return reply.body;
    }

    /**
     * Validates the account object in an account reply. It needs a well-formed id, status pending
     * or approved, a display name of 1–100 characters, an email matching the Gmail pattern or the
     * one fixed company address, a boolean isOwner and a portals object. Any mismatch raises
     * AccountDenied; on success a copy of the account is returned.
     */
    static JSONObject checkedAccount(JSONObject data) {
        JSONObject account = data.optJSONObject("account");
        boolean valid =
                account != null && NativeAccountStorage.accountId(account.optString("id"))
                        && List.of("pending", "approved").contains(
                                account.optString("status"))
                        && !account.optString("displayName").isBlank()
                        && account.optString("displayName").length() <= 100
                        && account.optString("email").matches(
                                "(?i)[a-z0-9][a-z0-9.+_-]{0,63}@(gmail|googlemail)\\.com|info@company\\.example")
                        && account.opt("isOwner") instanceof Boolean
                        && account.optJSONObject("portals") != null;
        if (!valid) {
            throw new AccountDenied("Akun perusahaan belum dapat dikonfirmasi. Masuk kembali.");
        }
        return NativeJson.copy(account);
    }

    /**
     * Reads the current account and validates it. Only a valid reply clears the denied flag, and
     * the full reply is returned rather than the checked copy.
     */
    synchronized JSONObject accountSession() throws Exception {
        JSONObject data = accountCall("GET", "/api/company-auth/me", null);
        checkedAccount(data);
        accountAuthorityDenied = false;
        return data;
    }

    /**
     * Asks the transport to persist the just-established session under the given account id, then
     * clears the denied flag.
     */
    synchronized void accountCommitSession(String access) throws Exception {
        active();
        transport.commitAccount(access);
        accountAuthorityDenied = false;
    }

    synchronized JSONObject accountLogin(String email, char[] passwordCharacters)
            throws Exception {
        require(passwordCharacters != null && passwordCharacters.length >= 1
                && passwordCharacters.length <= 128, "Isi kata sandi akun perusahaan.");
        // Opening another company-account gate must not snapshot or reuse the
        // previous gate's authority or project list.
        invalidatePermissions();
        transport.clear();
        // The password is copied into a String for the request body, and the caller's array is
        // zeroed before any network call.
        String password = new String(passwordCharacters);
        Arrays.fill(passwordCharacters, '\0');
        try {
            JSONObject data = accountCall("POST", "/api/company-auth/login",
                    o("email", email.trim(), "password", password));
            JSONObject account = checkedAccount(data);
            // Both sides are canonicalized, so a reply for another spelling of the same Gmail
            // mailbox passes while a different mailbox is rejected.
            require(canonicalCompanyAccount(account.optString("email"))
                            .equals(canonicalCompanyAccount(email)),
                    "Akun jawaban berbeda dari akun yang dimasukkan.");
            return data;
        } catch (Exception error) {
            // Any failure, including a denied or mismatched account, leaves no partial session:
            // permissions and transport cookies are cleared again before the exception is
            // rethrown.
            invalidatePermissions();
            transport.clear();
            throw error;
        }
    }

    /**
     * Starts account registration. The trimmed display name must be 2–100 characters before
     * anything is sent.
     */
    synchronized JSONObject accountRequestCode(String email, String displayName)
            throws Exception {
        require(displayName.trim().length() >= 2 && displayName.trim().length() <= 100,
                "Isi nama lengkap 2\u2013100 karakter.");
        return accountCall("POST", "/api/company-auth/request",
                o("email", email.trim(), "displayName", displayName.trim()));
    }

    synchronized JSONObject accountVerifyCode(String challengeId, String code,
                                              char[] passwordCharacters) throws Exception {
        // Registration requires a password of 12–128 characters, stricter than the 1–128 accepted
        // at login.
        require(passwordCharacters != null && passwordCharacters.length >= 12
                && passwordCharacters.length <= 128, "Gunakan kata sandi 12\u2013128 karakter.");
        String password = new String(passwordCharacters);
        Arrays.fill(passwordCharacters, '\0');
        try {
            JSONObject data = accountCall("POST", "/api/company-auth/verify", o(
                    "challengeId", challengeId, "code", code, "password", password));
            // The verify reply must carry a valid account object. The checked copy is discarded
            // and the raw reply returned.
            checkedAccount(data);
            return data;
        } finally {
            password = null;
        }
    }

    synchronized JSONObject accountProfile() throws Exception {
        return accountCall("GET", "/api/company-auth/profile", null);
    }

    synchronized JSONObject accountSubmitProfile(JSONObject profile) throws Exception {
        return accountCall("POST", "/api/company-auth/profile", profile);
    }

    /**
     * Forgets the signed-in account by locking shared references, clearing transport cookies and
     * dropping permissions. It does nothing after close.
     */
    synchronized void accountForget() {
        if (closed) return;
        NativeSharedReferences.lockAccount(store);
        transport.clear();
        invalidatePermissions();
    }

    /**
     * Returns a copy of the project list only while that list was loaded under the current
     * authorization; a stale list reads as empty rather than raising.
     */
    JSONArray projects() {
        String currentAuthorization = actorAuthorization;
        return closed || actor == null || currentAuthorization.isBlank()
                || !currentAuthorization.equals(projectsAuthorization)
                ? new JSONArray() : NativeSupply.array(projects);
    }

    /**
     * Gate for most server calls. It snapshots base and the epoch before the request and,
     * afterwards, rejects the reply if either changed or the instance closed, so a reply is never
     * applied under a different session. A 401 or 403 from any endpoint also sets the denied flag,
     * locks shared references and invalidates permissions before the reply is handed back for
     * interpretation.
     */
    private Reply raw(String method, String endpoint, JSONObject body, Map<String, String> headers, int cap) throws Exception {
        active();
        String target = base;
        long epoch = accessEpoch();
        require(!target.isBlank(), "Isi dan simpan alamat layanan resmi terlebih dahulu.");
        Reply reply;
        try {
            reply = transport.request(target, method, endpoint, body, headers, cap);
        } catch (JSONException malformed) {
            // A malformed body drops cached permissions but keeps the
            // transport session.
            if (epoch == accessEpoch() && target.equals(base)) invalidatePermissions();
            throw malformed;
        } catch (IOException failure) {
            // A network failure on a daily-report POST leaves the outcome
            // unknown, so it is reported as an uncertain response.
            if (method.equals("POST") && endpoint.equals(DAILY) && !closed
                    && epoch == accessEpoch() && target.equals(base)
                    && networkFailure(failure)) {
                // The conversion needs an open instance and unchanged access. TLS, certificate,
                // security and interruption causes are excluded by networkFailure and rethrown as
                // ordinary failures.
                throw failure instanceof UncertainResponse
                        ? failure : new UncertainResponse("network", failure.getMessage(), failure);
            }
            throw failure;
        }
        active();
        // Checked after active(), so a close is reported before an access change.
        require(epoch == accessEpoch() && target.equals(base), "Sesi atau alamat layanan berubah selama pemeriksaan. Jawaban lama tidak diterapkan.");
        // A runtime permission must not survive an explicit denial from the
        // protected server, even when no verified session user exists.
        if (reply.status == 401 || reply.status == 403) {
            accountAuthorityDenied = true;
            NativeSharedReferences.lockAccount(store);
            invalidatePermissions();
        }
        return reply;
    }

    /**
     * Like raw, but denial becomes AccountDenied and any non-2xx status an
     * IllegalArgumentException with the server message; only the body of a successful reply is
     * returned.
     */
    private JSONObject call(String method, String endpoint, JSONObject body, int cap) throws Exception {
        Reply reply = raw(method, endpoint, body, Map.of(), cap);
        active();
        if (reply.status == 401 || reply.status == 403) {
            throw new AccountDenied("Sesi atau cakupan server diperlukan. Masuk kembali; catatan offline tetap tersedia.");
        }
        require(reply.status >= 200 && reply.status < 300, message(reply.body, "Permintaan layanan belum berhasil."));
        return reply.body;
    }

    /**
     * Extracts a displayable error: the error field, else the message field, else the fallback.
     * Control characters other than newline and tab are removed and the text is cut to 500
     * characters.
     */
    private static String message(JSONObject data, String fallback) {
        String value = data.optString("error", data.optString("message", fallback)).trim()
                .replaceAll("[\\p{Cntrl}&&[^\\n\\t]]", "");
        return value.length() > 500 ? value.substring(0, 500) : value;
    }

    /**
     * Checks that a Gmail-verified session user matches the login. The user must be
     * company-verified and not shared, with a boolean isOwner whose value fixes the role (owner
     * means admin, otherwise pic), the same canonical mailbox, and workspace portal access.
     */
    private static boolean validCompanyUser(JSONObject user, String email) {
        if (user == null || !user.optBoolean("companyVerified") || user.optBoolean("shared")
                || !(user.opt("isOwner") instanceof Boolean)
                || !canonicalCompanyAccount(user.optString("email"))
                        .equals(canonicalCompanyAccount(email))
                || !user.optString("role").equals(user.optBoolean("isOwner") ? "admin" : "pic")
                || user.optJSONObject("portals") == null
                || !user.optJSONObject("portals").optBoolean("workspace")) return false;
        // At most 1000 scopes. A pic must have at least one, while an admin may have none, and
        // each scope needs a non-blank category and site.
        JSONArray scopes = user.optJSONArray("scopes");
        if (scopes == null || scopes.length() > 1000
                || (user.optString("role").equals("pic") && scopes.length() == 0)) return false;
        for (int index = 0; index < scopes.length(); index++) {
            JSONObject scope = scopes.optJSONObject(index);
            if (scope == null || scope.optString("category").isBlank()
                    || scope.optString("site").isBlank()) return false;
        }
        return true;
    }

    /** Treats dotted and plus-tag Gmail spellings as the same company account. */
    private static String canonicalCompanyAccount(String value) {
        String email = value.trim().toLowerCase(Locale.ROOT);
        // The fixed company address is compared only after trimming and lowercasing, and is exempt
        // from the Gmail domain rule below.
        if (email.equals("info@company.example")) return email;
        String[] parts = email.split("@", -1);
        require(parts.length == 2 && List.of("gmail.com", "googlemail.com").contains(parts[1]),
                "Gunakan email akun perusahaan yang terdaftar.");
        // The local part loses everything from the first plus sign and all dots, and the
        // googlemail domain is folded into gmail. Example: local part a.b+site on the googlemail
        // domain canonicalizes to local part ab on the gmail domain.
        return parts[0].split("\\+", -1)[0].replace(".", "") + "@gmail.com";
    }

    /**
     * Signs in with one of four access types, each with its own endpoint and body: company sends
     * email and password, named sends username and password, pic and admin send only the password.
     * A session check follows the login reply. Company logins must also prove that the login reply
     * and /api/work/me describe the same approved workspace user.
     */
    synchronized JSONObject login(String type, String username, char[] passwordCharacters) throws Exception {
        require(passwordCharacters != null && passwordCharacters.length > 0 && passwordCharacters.length <= 128, "Isi kata sandi untuk masuk.");
        // Never authorize an attempted login from the previous account's
        // access cache, even before the new credentials have been accepted.
        invalidatePermissions();
        // Discard session material from the previous connection before
        // presenting new credentials.
        transport.clear();
        String password = new String(passwordCharacters);
        Arrays.fill(passwordCharacters, '\0');
        try {
            String endpoint;
            JSONObject body;
            if (type.equals("company")) {
                // The email shape is checked locally before any request, using the same pattern as
                // checkedAccount.
                require(username.trim().equalsIgnoreCase("info@company.example") || username.trim().matches("(?i)[a-z0-9][a-z0-9.+_-]{0,63}@(gmail|googlemail)\\.com"), "Gunakan email akun perusahaan yang terdaftar.");
                endpoint = "/api/company-auth/login";
                body = o("email", username.trim(), "password", password);
            } else if (type.equals("named")) {
                endpoint = "/api/work/auth/login";
                body = o("username", username.trim(), "password", password);
            } else if (type.equals("pic")) {
                endpoint = "/api/work/auth/pic";
                body = o("password", password);
            } else {
                // Any other type must be admin; an unknown type fails here, after the previous
                // session was already cleared.
                require(type.equals("admin"), "Pilih jenis akses server yang tersedia.");
                endpoint = "/api/admin/login";
                body = o("password", password);
            }
            JSONObject loginData = call("POST", endpoint, body, 256 * 1024);
            if (type.equals("company")) {
                JSONObject account = loginData.optJSONObject("account");
                // Unlike checkedAccount, login requires status approved and workspace portal
                // access, and the id must be a 36-character string of hex digits and dashes.
                boolean accountOk = loginData.optBoolean("ok") && account != null
                        && account.optString("id").matches("[a-f0-9-]{36}")
                        && account.optString("status").equals("approved")
                        && account.opt("isOwner") instanceof Boolean
                        && canonicalCompanyAccount(account.optString("email"))
                                .equals(canonicalCompanyAccount(username))
                        && account.optJSONObject("portals") != null
                        && account.optJSONObject("portals").optBoolean("workspace");
                require(accountOk, "Akun belum disetujui untuk Workspace. Data offline tetap dapat dipakai.");
                require(validCompanyUser(loginData.optJSONObject("user"), username),
                        "Identitas Gmail hasil masuk belum dapat diperiksa.");
            }
            // checkSession stores the verified actor first; the remaining checks run afterwards,
            // and the catch below wipes that actor again if one fails.
            JSONObject checked = checkSession();
            if (!type.equals("company")) {
                // A still-active Gmail session must not carry over into
                // another access type.
                require(!checked.optBoolean("companyVerified"),
                        "Sesi Gmail masih aktif. Pilih akses Gmail atau keluar dari sesi yang lama dahulu.");
            }
            if (type.equals("company")) {
                // The server's own Gmail authority must still be the same user
                // and the same effective access represented by this login.
                require(validCompanyUser(checked, username)
                        && checked.optString("id").equals(
                                loginData.optJSONObject("user").optString("id"))
                        && checked.optBoolean("isOwner") == loginData.optJSONObject("account")
                                .optBoolean("isOwner"),
                        "Sesi Gmail berbeda atau belum mempunyai akses Workspace yang sah.");
            }
            return checked;
        } catch (Exception error) {
            // A failed replacement gate must not leave the previous account
            // usable.
            invalidatePermissions();
            transport.clear();
            throw error;
        } finally {
            password = null;
        }
    }

    /**
     * Confirms the server session through /api/work/me and records the verified user, who needs an
     * id, a display name and role pic or admin. If the server's authority fingerprint differs from
     * the stored one, everything derived from the old authority is dropped, and shared references
     * are locked when an earlier authority existed. Returns a copy of the stored actor.
     */
    synchronized JSONObject checkSession() throws Exception {
        JSONObject data = call("GET", "/api/work/me", null, 256 * 1024);
        JSONObject verified = data.optJSONObject("user");
        try {
            require(verified != null && !verified.optString("id").isBlank()
                    && !verified.optString("displayName").isBlank()
                    && List.of("pic", "admin").contains(verified.optString("role")),
                    "Sesi belum dapat dikonfirmasi oleh server. Masuk kembali.");
            String authorization = NativeOfficeAccess.authorizationFingerprint(verified);
            if (!authorization.equals(actorAuthorization)) {
                // An in-place change in server authority invalidates rights
                // loaded under the old user's protected UI state.
                if (!actorAuthorization.isBlank()) NativeSharedReferences.lockAccount(store);
                invalidatePermissions();
            }
            // Checked again after the network round trip, so a close during the call does not
            // install a new actor.
            active();
            actor = NativeJson.copy(verified);
            actorAuthorization = authorization;
            return actor();
        } catch (RuntimeException error) {
            // A malformed user, or a close during the check, leaves no actor behind.
            invalidatePermissions();
            throw error;
        }
    }

    /**
     * IOException subtype meaning the request may have reached the server but its reply could not
     * be read completely; reason is network, empty or truncated. Callers treat it as an unknown
     * outcome and confirm by lookup instead of sending again.
     */
    static final class UncertainResponse extends IOException {
        final String reason;
        UncertainResponse(String reason, String message, Throwable cause) {
            super(message, cause);
            this.reason = reason;
        }
    }

    /**
     * Classifies a failure as a plain connectivity problem. Only IOExceptions qualify, and not
     * while the thread is interrupted. The whole cause chain is walked, and any TLS, certificate,
     * security or interruption cause disqualifies it, so a handshake failure is never treated as a
     * lost reply.
     */
    private static boolean networkFailure(Throwable failure) {
        if (!(failure instanceof IOException) || Thread.currentThread().isInterrupted()) {
            return false;
        }
        for (Throwable cursor = failure; cursor != null; cursor = cursor.getCause()) {
            if (cursor instanceof SSLException
                    || cursor instanceof CertificateException
                    || cursor instanceof SecurityException
                    || cursor instanceof InterruptedException) return false;
        }
        return true;
    }

    /**
     * Re-verifies the session and reloads the projects, returning the filtered list for the given
     * placement.
     */
    synchronized JSONArray refreshProjects(String category) throws Exception {
        checkSession();
        return loadProjectsForCheckedActor(category);
    }

    private static final String CONFIRMATION = "receiptConfirmation";
    private static final String CONFIRMATION_PENDING = "receiptConfirmationPending";
    private static final String CONFIRMATION_MESSAGE = "Konfirmasi server belum terbaca lengkap. Laporan, foto, dan antrean tetap tersimpan. Aplikasi akan memeriksa status versi yang sama; tidak membuat laporan baru.";
    private static final String RECEIPT_UUID = "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}";
    /**
     * Text markers that flag test content in qaEvidence: the whole words QA, fixture, dummy,
     * simulasi or contoh, or the phrase uji lokal, matched case-insensitively.
     */
    private static final Pattern QA_MARKER = Pattern.compile("(?:\\bQA\\b|\\bfixture\\b|\\bdummy\\b|\\bsimulasi\\b|\\bcontoh\\b|uji lokal)", Pattern.CASE_INSENSITIVE);
    /**
     * Photo-bearing fields; qaEvidence skips the dataUrl and url values inside them.
     */
    private static final Set<String> PHOTO_FIELDS = Set.of("photos", "quarryPhotos", "resolutionPhotos", "progressPhotos", "reopenPhotos", "cancellationPhotos");

  /**
   * Loads /api/work/projects for the checked actor. At most 2000 rows are accepted, each with a
   * non-blank unique id and title, and only projects NativeOfficeAccess allows for this actor and
   * placement are kept. Storing the list binds it to the current authorization, clears cache
   * eligibility and advances the epoch. A validation failure drops the project state but keeps the
   * actor.
   */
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
      require(project != null && !project.optString("id").isBlank()
         && !project.optString("title").isBlank() && ids.add(project.optString("id")),
        "Identitas proyek server belum lengkap atau ganda.");
      if(NativeOfficeAccess.projectAllowed(actor, project, companyPlacement))
        visible.put(NativeJson.copy(project));
    }
    // A close during the request prevents the new list from being installed.
    active();
    projects = visible; projectsAuthorization = actorAuthorization; cacheEligibility = Set.of();
    accessRevision.incrementAndGet();
    return projects();
    } catch(RuntimeException ex) { invalidateProjects(); throw ex; }
  }
  /**
   * Answers, without any network call, whether the project is in the list loaded for this
   * authorization and allowed for the placement; false whenever that list is stale.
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
  /**
   * Makes sure the project is usable. It returns at once when the loaded list already allows the
   * project; otherwise it verifies the session if no actor is held, reloads the list, and throws
   * if the project is still not allowed. A reload advances the epoch.
   */
  synchronized void ensureProject(String companyPlacement, String projectId) throws Exception {
    active();
    require(companyPlacement != null && !companyPlacement.isBlank() && projectId != null && !projectId.isBlank(),
      "Penempatan proyek akun belum tersedia. Periksa profil akun.");
    if(projectChecked(companyPlacement, projectId)) return;
    if(actor == null || actorAuthorization.isBlank()) checkSession();
    loadProjectsForCheckedActor(companyPlacement); selected(projectId, companyPlacement);
  }
  /**
   * Reads own-resume data for one project. The path must be relative and be the manifest, check or
   * one receipt endpoint; receipt reads may fetch up to 20 MiB, others 512 KiB. Each query
   * parameter must be known and appear once, the project must equal the caller's, and isQA=1 is
   * accepted only in a QA build. The reply is discarded if access changed during the call.
   */
  synchronized JSONObject ownResumeRead(String companyPlacement, String projectId, String path,
                                        int maxBytes) throws Exception {
    URI requested = URI.create(path); String actualPath = requested.getRawPath();
    require(requested.getScheme() == null && requested.getRawAuthority() == null
       && requested.getRawFragment() == null && actualPath != null
       && actualPath.matches("/api/work/own-resume/(?:manifest|check"
          + "|receipts/[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12})"),
      "Alamat pengambilan catatan belum sesuai.");
    boolean receiptRead = actualPath.startsWith("/api/work/own-resume/receipts/");
    require(maxBytes > 0 && maxBytes <= (receiptRead ? 20_971_520 : 512 * 1024),
      "Batas pengambilan catatan belum sesuai.");
    String query = requested.getRawQuery();
    require(query != null && query.length() <= 8_192, "Pilihan pengambilan catatan belum lengkap.");
    Set<String> names = new HashSet<>(); String pathProjectId = "";
    for(String part : query.split("&", -1)) {
      String[] pair = part.split("=", 2);
      require(pair.length == 2, "Pilihan pengambilan catatan belum sesuai.");
      // Names and values are percent-decoded before checking, so an encoded duplicate name is
      // still caught.
      String name = URLDecoder.decode(pair[0], StandardCharsets.UTF_8.name());
      String value = URLDecoder.decode(pair[1], StandardCharsets.UTF_8.name());
      require(Set.of("projectId", "isQA", "cursor", "manifest").contains(name) && names.add(name),
        "Pilihan pengambilan catatan ganda atau belum dikenal.");
      if(name.equals("projectId")) pathProjectId = value;
      // Operator precedence reads this as 0, or 1 together with a QA build.
      if(name.equals("isQA"))
        require(value.equals("0") || value.equals("1") && NativeQaBuild.current(),
                "Data uji hanya tersedia pada aplikasi uji.");
    }
    // A missing projectId parameter leaves the empty string, which fails this comparison.
    require(pathProjectId.equals(projectId), "Proyek pengambilan catatan berubah.");
    checkSession(); ensureProject(companyPlacement, projectId); selected(projectId, companyPlacement);
    // The snapshot is taken after ensureProject, because a project reload advances the epoch.
    String readScope = base; String readActor = actorAuthorization; long readEpoch = accessEpoch();
    JSONObject body = call("GET", path, null, maxBytes);
    requireCurrentAccess(readScope, readActor, readEpoch);
    selected(projectId, companyPlacement); return body;
  }
  /**
   * Ends the session on the company, work and admin services in that order, then locks the account
   * and clears everything. If the company logout call fails, the exception propagates without
   * reaching the local clearing steps.
   */
  synchronized void logout() throws Exception {
    JSONObject oldActor = actor(); boolean company = oldActor != null && oldActor.optBoolean("companyVerified");
    boolean legacy = oldActor != null && oldActor.optString("id").equals("legacy-admin");
    call("POST", "/api/company-auth/logout", o(), 256 * 1024);
    // A failed later step still clears local account data for company accounts,
    // and for non-legacy accounts once the work logout has gone through.
    try { call("POST", "/api/work/auth/logout", o(), 256 * 1024); }
    catch(Throwable failure) { if(company) { NativeSharedReferences.lockAccount(store); transport.clear(); invalidatePermissions(); } throw failure; }
    try { call("POST", "/api/admin/logout", o(), 256 * 1024); }
    catch(Throwable failure) { if(company || !legacy) { NativeSharedReferences.lockAccount(store); transport.clear(); invalidatePermissions(); } throw failure; }
    NativeSharedReferences.lockAccount(store); transport.clear();
    invalidatePermissions();
  }
  /**
   * Site ownership needs a company-verified, non-shared owner whose role is admin and who has
   * workspace portal access; all five conditions must hold.
   */
  static boolean siteOwner(JSONObject actor) {
    return actor != null && actor.optBoolean("companyVerified") && actor.optBoolean("isOwner")
      && !actor.optBoolean("shared") && actor.optString("role").equals("admin")
      && actor.optJSONObject("portals") != null && actor.optJSONObject("portals").optBoolean("workspace");
  }
  /**
   * Site edits need an owner whose catalog was refreshed under the current authorization and whose
   * stored catalog belongs to the current origin.
   */
  synchronized boolean mayManageSites() {
    return !closed && siteOwner(actor) && !actorAuthorization.isBlank()
      && catalogActor.equals(actorAuthorization)
      && base.equals(NativeSites.state(store).optString("origin"));
  }
  /**
   * Refreshes the site catalog for a company workspace user. The server's canManage must be a
   * boolean equal to the locally computed siteOwner result, and actorId must be the verified user,
   * so a catalog granting more than the session is rejected. Accepting it binds the catalog to the
   * current authorization.
   */
  synchronized JSONObject refreshSites() throws Exception {
    JSONObject current = checkSession();
    require(current.optBoolean("companyVerified") && !current.optBoolean("shared")
      && current.optJSONObject("portals") != null && current.optJSONObject("portals").optBoolean("workspace"),
      "Gunakan akun perusahaan yang memiliki akses Workspace.");
    JSONObject body = call("GET", "/api/work/sites", null, 512 * 1024);
    require(body.optString("actorId").equals(current.optString("id"))
      && body.opt("canManage") instanceof Boolean
      && body.optBoolean("canManage") == siteOwner(current),
      "Izin daftar lokasi belum dapat dikonfirmasi.");
    NativeSites.accept(store, base, body); catalogActor = actorAuthorization;
    return body;
  }
  /**
   * Reserves and sends a site catalog change. create needs no record or one at revision 0; remove
   * needs an active record and restore an inactive one, which the equality of action==remove with
   * active expresses. The pending row is stored under a fresh operation id with the catalog
   * revision it expects before the request, so retrySite can resend the same body after a failure.
   */
  synchronized JSONObject changeSite(String action, String siteName) throws Exception {
    require(mayManageSites(), "Masuk sebagai pengelola server dan perbarui daftar lokasi terlebih dahulu.");
    require(List.of("create", "remove", "restore").contains(action), "Tindakan lokasi tidak tersedia.");
    String key = NativeSites.key(siteName); JSONObject record = NativeSites.row(store, key);
    require(action.equals("create") ? record == null || record.optInt("revision") == 0
        : record != null && record.optInt("revision") > 0 && action.equals("remove") == record.optBoolean("active"),
      "Lokasi sudah tersedia atau statusnya berubah. Perbarui daftar dan periksa kembali.");
    JSONObject body = o("operationId", UUID.randomUUID().toString(),
      "action", action, "expectedRevision", NativeSites.state(store).optLong("revision"));
    if(action.equals("create")) NativeJson.put(body, "name", siteName.trim()); else NativeJson.put(body, "key", key);
    ContentValues values = new ContentValues();
    values.put("id", body.optString("operationId")); values.put("origin", base); values.put("body", body.toString());
    store.getWritableDatabase().insertOrThrow("site_catalog_pending", null, values);
    return retrySite(body);
  }
  /**
   * Applies a reviewed site change under a caller-chosen operation id. If a pending row with that
   * id exists, its body must be canonically identical, so a retry replays the same change.
   * Otherwise the catalog revision and site status must still match the review, unless
   * allowExistingReservation skips that check, and the body is reserved before sending.
   */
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
  /**
   * Sends a reserved catalog change. The stored body for the operation id and origin must equal
   * the given one. The reply must name the same actor, still grant management and describe this
   * mutation with revision expectedRevision+1; only then is the catalog accepted and the
   * reservation deleted. Example: expectedRevision 7 requires a mutation revision of 8 and a
   * catalog revision of at least 8.
   */
  synchronized JSONObject retrySite(JSONObject body) throws Exception {
    JSONObject current = checkSession();
    require(siteOwner(current), "Hanya pengelola server yang boleh menambah atau menghapus lokasi.");
    String operationId = body.optString("operationId");
    try (Cursor cursor = store.getReadableDatabase().rawQuery(
        "SELECT body FROM site_catalog_pending WHERE id=? AND origin=?", new String[]{operationId, base})) {
      require(cursor.moveToFirst() && canonical(new JSONObject(cursor.getString(0))).equals(canonical(body)),
        "Pilih perubahan tertunda dari layanan yang sama.");
    }
    JSONObject reply = call("POST", "/api/work/sites", body, 512 * 1024);
    JSONObject mutation = reply.optJSONObject("mutation");
    // For create the key comes from the name, otherwise from the key field, matching how the body
    // was built.
    String key = NativeSites.key(body.optString(body.optString("action").equals("create") ? "name" : "key"));
    require(reply.optString("actorId").equals(current.optString("id"))
      && reply.optBoolean("canManage")
      && mutation != null && mutation.optString("id").equals(operationId)
      && mutation.optString("action").equals(body.optString("action"))
      && mutation.optString("key").equals(key)
      && mutation.optLong("revision") == body.optLong("expectedRevision") + 1L
      && reply.optLong("revision") >= mutation.optLong("revision"),
      "Bukti perubahan lokasi belum sesuai. Periksa daftar atau coba identitas perubahan yang sama.");
    NativeSites.accept(store, base, reply); catalogActor = actorAuthorization;
    store.getWritableDatabase().delete("site_catalog_pending", "id=? AND origin=?", new String[]{operationId, base});
    return reply;
  }
  /**
   * Pending catalog changes for the current origin.
   */
  JSONArray pendingSites() { return NativeSites.pending(store, base); }

  /**
   * Looks up a project in the loaded list for this authorization and placement, throwing when it
   * is absent. Many methods call it again after a network round trip to confirm the project is
   * still allowed.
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
  /**
   * Forwards an attendance GET or POST for a checked project and returns the raw Reply, so the
   * caller interprets the status. A POST body must name the same project and operation id, and a
   * non-blank operation id is sent as Idempotency-Key, so a retry carries the same key.
   */
  Reply attendanceRequest(String companyPlacement, String projectId, String method, String path, JSONObject body,
                          String operationId) throws Exception {
    synchronized(this) {
      require(List.of("GET", "POST").contains(method) && path.startsWith("/api/work/attendance/")
         && !path.contains("#") && !path.contains("\\"),
        "Alamat absensi layanan belum sah.");
      ensureProject(companyPlacement, projectId); selected(projectId, companyPlacement);
      if(body != null)
        require(body.optString("projectId").equals(projectId)
                && body.optString("operationId").equals(operationId),
          "Identitas tujuan absensi berbeda.");
      return raw(method, path, body, operationId.isBlank() ? Map.of()
                 : Map.of("Idempotency-Key", operationId), 2 * 1024 * 1024);
    }
  }
  /**
   * Builds a frozen snapshot of shared references for a project as of a date. Up to 128 pages are
   * fetched; after each, access, project and reference scope must be unchanged, and the collector
   * returns the next cursor. An empty cursor ends the run and the result is tagged with the access
   * lease; running out of pages throws.
   */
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
    for(int page = 0; page < 128; page++) {
      JSONObject body = call("GET", "/api/work/infrastructure-daily-reports/references?projectId="
                             + enc(projectId) + "&asOf=" + enc(asOf)
                             + (cursor.isEmpty() ? "" : "&cursor=" + enc(cursor)), null, 4 * 1024 * 1024);
      requireCurrentAccess(readBase, readActor, readEpoch); selected(projectId, companyPlacement);
      require(scope.equals(NativeSharedReferences.scope(
          store, this, companyPlacement, projectId)),
        "Akun atau penempatan berubah selama pembacaan acuan.");
      cursor = collector.add(body); if(cursor.isEmpty()) {
        JSONObject frozen = collector.finish(); NativeJson.put(frozen, "accessLease", permissionContextKey());
        return frozen;
      }
    }
    throw new IllegalArgumentException("Daftar acuan terlalu panjang. Salinan lama tetap tersedia; minta PIC membatasi sumbernya.");
  }
  /**
   * Reads operational handoff sources, either the list endpoint or one source by id. The list
   * accepts projectId, kind, asOf and cursor; a detail read accepts projectId, kind and sourceId.
   * Each parameter may appear once and the project must match. Backslashes and control characters
   * are rejected and the reply is capped at 16 MiB.
   */
  synchronized JSONObject operationalRead(String companyPlacement, String projectId, String path,
                                          int maxBytes) throws Exception {
    URI requested = URI.create(path); String actualPath = requested.getRawPath();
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
    Set<String> keys = detailRead ? Set.of("projectId", "kind", "sourceId")
        : Set.of("projectId", "kind", "asOf", "cursor");
    for(String pair : query.split("&", -1)) {
      String[] parts = pair.split("=", 2); require(parts.length == 2, "Filter sumber pekerjaan belum lengkap.");
      String key = URLDecoder.decode(parts[0], StandardCharsets.UTF_8.name());
      String value = URLDecoder.decode(parts[1], StandardCharsets.UTF_8.name());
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
  /**
   * Reads the site resource book for a project and date, up to 4 MiB. isQA may only be 1 and only
   * in a QA build, and includeProof may only be 1. The returned lease joins origin and read-time
   * epoch, so later use can be compared with permissionContextKey.
   */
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
    require(projectId.equals(values.get("projectId")) && NativeRules.validDate(values.getOrDefault("asOf", ""))
      && (!values.containsKey("isQA") || (NativeQaBuild.current() && values.get("isQA").equals("1")))
      && (!values.containsKey("includeProof") || values.get("includeProof").equals("1")),
      "Buku harus mengikuti proyek, tanggal dan mode layanan ini.");
    checkSession(); ensureProject(companyPlacement, projectId); selected(projectId, companyPlacement);
    String readBase = base; String readActor = actorAuthorization; long readEpoch = accessEpoch();
    JSONObject body = call("GET", path, null, maxBytes);
    requireCurrentAccess(readBase, readActor, readEpoch); selected(projectId, companyPlacement);
    return new ResourceRead(body, readBase + "|" + readEpoch);
  }
    private static final String SESSION_REJECTED =
            "Sesi laporan telah berakhir. Masuk kembali; catatan perangkat tetap tersimpan.";

    /**
     * Reads daily-report data for one of four targets: the admin index, one admin report by id,
     * the attendance roster or logistics requests. Each target has its own allowed filters; the
     * roster must cover a single day and logistics replies are validated like exchange responses.
     * The transport is called directly rather than through raw, so a 401 is handled here and a 403
     * is reported as an error without clearing the session.
     */
    synchronized JSONObject dailyReportRead(
            String site,
            String projectId,
            String target,
            int limit
    ) throws Exception {
        URI uri = URI.create(target);
        String path = uri.getRawPath();
        boolean index = "/api/work/infrastructure-daily-reports/admin/index".equals(path);
        boolean item = path != null && path.matches(
                Pattern.quote("/api/work/infrastructure-daily-reports/admin")
                        + "/[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}");
        boolean roster = path != null && java.util.Set.of(
                "/api/work/attendance/shifts", "/api/work/attendance/entries").contains(path);
        boolean logistics = "/api/office/logistics-requests".equals(path);
        require(!uri.isAbsolute() && uri.getRawAuthority() == null
                        && uri.getRawFragment() == null && (index || item || roster || logistics)
                        && !target.contains("\\") && !target.matches("(?s).*[\\p{Cntrl}].*")
                        && limit > 0 && limit <= 20 * 1024 * 1024,
                "Alamat pembacaan laporan harian belum sah.");
        Map<String, String> filters = new HashMap<>();
        String query = uri.getRawQuery();
        require(query != null && !query.isBlank(), "Lokasi laporan harian diperlukan.");
        // Filter sets by target: logistics takes projectId and isQA, the roster adds dateFrom and
        // dateTo, an item read takes only site, and the index takes site, date, isQA and cursor.
        java.util.Set<String> allowed = logistics ? java.util.Set.of("projectId", "isQA")
                : roster ? java.util.Set.of("projectId", "isQA", "dateFrom", "dateTo")
                : !index ? java.util.Set.of("site")
                : java.util.Set.of("site", "date", "isQA", "cursor");
        for (String pair : query.split("&", -1)) {
            String[] parts = pair.split("=", 2);
            require(parts.length == 2, "Filter laporan harian belum lengkap.");
            String key = java.net.URLDecoder.decode(parts[0], StandardCharsets.UTF_8);
            String value = java.net.URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
            require(allowed.contains(key) && filters.putIfAbsent(key, value) == null,
                    "Filter laporan harian ganda atau tidak didukung.");
        }
        // For the roster, dateFrom must be a valid date equal to dateTo, so range queries are
        // rejected. Report targets are scoped by site instead of project.
        boolean scope = logistics
                ? projectId.equals(filters.get("projectId"))
                : roster
                ? projectId.equals(filters.get("projectId"))
                && NativeRules.validDate(filters.getOrDefault("dateFrom", ""))
                && filters.get("dateFrom").equals(filters.get("dateTo"))
                : site.equals(filters.get("site"));
        require(scope
                        && (!index || NativeRules.validDate(filters.getOrDefault("date", "")))
                        && (!filters.containsKey("isQA") || (NativeQaBuild.current()
                        && filters.get("isQA").equals("1"))),
                "Laporan harus mengikuti lokasi, tanggal dan mode yang dipilih.");
        checkSession();
        ensureProject(site, projectId);
        selected(projectId, site);
        String currentBase = base;
        String currentAuthorization = actorAuthorization;
        // Snapshot taken after ensureProject and selected, whose reload would otherwise invalidate
        // it.
        long accessEpoch = accessEpoch();
        Reply reply = transport.request(
                currentBase, "GET", target, null, Map.of(), limit);
        active();
        requireCurrentAccess(currentBase, currentAuthorization, accessEpoch);
        selected(projectId, site);
        JSONObject response = reply.body;
        if (reply.status == 401) {
            accountAuthorityDenied = true;
            NativeSharedReferences.lockAccount(store);
            invalidatePermissions();
            throw new AccountDenied(SESSION_REJECTED);
        }
        require(reply.status != 403, message(response,
                "Izin membaca laporan seluruh petugas belum tersedia untuk akun ini."));
        require(reply.status >= 200 && reply.status < 300,
                message(response, "Laporan server belum dapat dibaca."));
        if (logistics) {
            validateExchangeResponse(response, site, projectId,
                    "requests", filters.containsKey("isQA"));
        }
        return response;
    }

    /**
     * Uploads a PDF manifest for a site day, using its operation id as Idempotency-Key so a retry
     * after an unclear outcome reuses the key. The manifest needs schema 1, the matching site, a
     * valid date, a lowercase UUID and a 64-digit hex SHA-256. Only company workspace users may
     * send, and the reply is rejected if origin, epoch or authorization changed meanwhile.
     */
    synchronized JSONObject dailyPdfUpload(String site, JSONObject manifest, int limit)
            throws Exception {
        require(manifest != null && manifest.optInt("schema") == 1
                        && manifest.optString("site").equals(site)
                        && NativeRules.validDate(manifest.optString("date"))
                        && manifest.optString("operationId").matches(
                        "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")
                        && manifest.optString("sha256").matches("[a-f0-9]{64}")
                        && limit > 0 && limit <= 16 * 1024 * 1024,
                "Identitas kiriman PDF belum sah.");
        checkSession();
        JSONObject currentActor = actor();
        require(currentActor != null && currentActor.optBoolean("companyVerified")
                        && !currentActor.optBoolean("shared")
                        && currentActor.optJSONObject("portals") != null
                        && currentActor.optJSONObject("portals").optBoolean("workspace"),
                "Masuk dengan akun perusahaan untuk mengirim PDF.");
        String currentBase = base;
        String currentAuthorization = actorAuthorization;
        long accessEpoch = accessEpoch();
        Reply reply = transport.request(currentBase, "POST",
                "/api/work/daily-pdf-reports", manifest,
                Map.of("Idempotency-Key", manifest.optString("operationId")), limit);
        active();
        // Unlike requireCurrentAccess, this does not require a loaded project list, since no
        // project is involved.
        require(accessEpoch == accessEpoch()
                        && currentBase.equals(base)
                        && currentAuthorization.equals(actorAuthorization),
                "Akun atau layanan berubah selama pengiriman PDF. "
                        + "Periksa kiriman asal pada akun yang sama.");
        if (reply.status == 401) {
            accountAuthorityDenied = true;
            NativeSharedReferences.lockAccount(store);
            invalidatePermissions();
            throw new AccountDenied("Sesi pengiriman PDF telah berakhir. "
                    + "Masuk kembali; PDF tetap tersimpan.");
        }
        require(reply.status >= 200 && reply.status < 300,
                message(reply.body,
                        "PDF belum diterima Admin. Berkas dan identitas pengiriman tetap tersimpan."));
        return reply.body;
    }

    /**
     * Reads the workforce directory for a project already in the loaded list; no reload is
     * attempted. Access is rechecked after the network call and again after NativeAttendanceRoster
     * validation, which receives the origin and actor captured before the call.
     */
    synchronized JSONObject workforceDirectory(String site, String projectId, boolean isQA)
            throws Exception {
        checkSession();
        selected(projectId, site);
        JSONObject currentActor = actor();
        require(currentActor.optBoolean("companyVerified") && !currentActor.optBoolean("shared")
                        && currentActor.optJSONObject("portals") != null
                        && currentActor.optJSONObject("portals").optBoolean("workspace"),
                "Daftar pekerja memerlukan akun perusahaan dengan akses proyek ini.");
        String currentBase = base, currentAuthorization = actorAuthorization;
        long accessEpoch = accessEpoch();
        JSONObject raw = call("GET", "/api/work/workforce/directory?projectId="
                + enc(projectId) + (isQA ? "&isQA=1" : ""), null, 8 * 1024 * 1024);
        requireCurrentAccess(currentBase, currentAuthorization, accessEpoch);
        selected(projectId, site);
        JSONObject response = NativeAttendanceRoster.checkedDirectory(
                raw, currentBase, projectId, site, isQA, currentActor);
        requireCurrentAccess(currentBase, currentAuthorization, accessEpoch);
        selected(projectId, site);
        return response;
    }


    /**
     * Reads a company site-tour summary for the active account and date. The account must equal
     * the storage's active account both before and after the call, and the origin must not change.
     * A denial sets the denied flag and drops permissions before rethrowing.
     */
    synchronized JSONObject companySiteTour(String accountId, String date) throws Exception {
        require(NativeAccountStorage.accountId(accountId) && NativeRules.validDate(date),
                "Akun atau tanggal ringkasan belum sah.");
        String currentBase = base;
        String currentActor = NativeAccountStorage.activeAccountId(store.context());
        require(accountId.equals(currentActor), "Akun ringkasan berubah. Buka akun yang sekarang.");
        try {
            JSONObject response = accountCall("GET",
                    "/api/company/site-tour?date=" + enc(date), null);
            // Rechecked after the call, so a reply for an account that was switched meanwhile is
            // not returned.
            require(base.equals(currentBase) && NativeAccountStorage.activeAccountId(store.context())
                    .equals(currentActor), "Sambungan atau akun ringkasan berubah.");
            return NativeCompanySiteTour.checked(response, accountId, date);
        } catch (AccountDenied denied) {
            accountAuthorityDenied = true;
            invalidatePermissions();
            throw denied;
        }
    }

    /**
     * Reads the site-tour map for one site name of at most 160 characters, non-blank and free of
     * control characters, with the same active-account and origin checks as the site tour.
     */
    synchronized JSONObject companySiteMap(String accountId, String site) throws Exception {
        require(NativeAccountStorage.accountId(accountId) && site != null && !site.isBlank()
                        && site.length() <= 160
                        && !site.codePoints().anyMatch(Character::isISOControl),
                "Akun atau site peta acuan belum sah.");
        String currentBase = base;
        String currentActor = NativeAccountStorage.activeAccountId(store.context());
        require(accountId.equals(currentActor), "Akun peta acuan berubah. Buka akun yang sekarang.");
        try {
            JSONObject response = accountCall("GET", "/api/company/site-tour-map?site="
                    + enc(site), null);
            require(base.equals(currentBase)
                            && NativeAccountStorage.activeAccountId(store.context()).equals(currentActor),
                    "Sambungan atau akun peta acuan berubah.");
            return NativeCompanySiteMap.checked(response, accountId, site);
        } catch (AccountDenied denied) {
            accountAuthorityDenied = true;
            invalidatePermissions();
            throw denied;
        }
    }
    /**
     * Reads the indexed site summary for a project and date with a 2 MiB cap, under the same
     * company workspace rule and double access check as the workforce directory.
     */
    synchronized JSONObject siteSummary(String site, String projectId, String date, boolean isQA)
            throws Exception {
        require(NativeRules.validDate(date), "Tanggal ringkasan belum sah.");
        checkSession();
        selected(projectId, site);
        JSONObject currentActor = actor();
        require(currentActor.optBoolean("companyVerified") && !currentActor.optBoolean("shared")
                        && currentActor.optJSONObject("portals") != null
                        && currentActor.optJSONObject("portals").optBoolean("workspace"),
                "Ringkasan memerlukan akun perusahaan dengan akses proyek ini.");
        String currentBase = base, authorization = actorAuthorization;
        long epoch = accessEpoch();
        JSONObject raw = call("GET", "/api/work/site-summary?projectId=" + enc(projectId)
                + "&sourceMode=indexed&date=" + enc(date) + (isQA ? "&isQA=1" : ""), null,
                2 * 1024 * 1024);
        requireCurrentAccess(currentBase, authorization, epoch);
        selected(projectId, site);
        JSONObject response = NativeSiteSummary.checked(raw, projectId, site, date, isQA, currentActor);
        requireCurrentAccess(currentBase, authorization, epoch);
        selected(projectId, site);
        return response;
    }

    // JSON string literal; control characters and unpaired surrogates become \\uXXXX escapes.
    private static String quote(String text) {
        StringBuilder result = new StringBuilder("\"");
        for (int index = 0; index < text.length(); index++) {
            char c = text.charAt(index);
            switch (c) {
                case '"' -> result.append("\\\"");
                case '\\' -> result.append("\\\\");
                case '\b' -> result.append("\\b");
                case '\f' -> result.append("\\f");
                case '\n' -> result.append("\\n");
                case '\r' -> result.append("\\r");
                case '\t' -> result.append("\\t");
                default -> {
                    boolean pairedHigh = Character.isHighSurrogate(c) && index + 1 < text.length()
                            && Character.isLowSurrogate(text.charAt(index + 1));
                    boolean pairedLow = Character.isLowSurrogate(c) && index > 0
                            && Character.isHighSurrogate(text.charAt(index - 1));
                    // Characters from space upward pass unescaped, DEL included, so only code
                    // units below 0x20 and unpaired surrogates use the numeric form.
                    if (c >= ' ' && (!Character.isSurrogate(c) || pairedHigh || pairedLow)) {
                        result.append(c);
                    } else {
                        result.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                    }
                }
            }
        }
        return result.append('"').toString();
    }

    /**
     * Produces a deterministic JSON text for hashing and comparison: object keys sorted, no
     * whitespace, strings quoted as above and numbers normalized so that 1, 1.0 and 1.00 agree.
     * Non-finite numbers are rejected. Other values, such as Boolean, print with String.valueOf.
     */
    static String canonical(Object value) {
        if (value instanceof JSONObject object) {
            TreeSet<String> keys = new TreeSet<>();
            object.keys().forEachRemaining(keys::add);
            java.util.List<String> items = new java.util.ArrayList<>();
            for (String key : keys) {
                items.add(quote(key) + ":" + canonical(object.opt(key)));
            }
            return "{" + String.join(",", items) + "}";
        }
        if (value instanceof JSONArray array) {
            java.util.List<String> items = new java.util.ArrayList<>();
            for (int index = 0; index < array.length(); index++) {
                items.add(canonical(array.opt(index)));
            }
            return "[" + String.join(",", items) + "]";
        }
        if (value == null || value == JSONObject.NULL) {
            return "null";
        }
        if (value instanceof Number number) {
            double decimal = number.doubleValue();
            require(Double.isFinite(decimal), "Angka paket tidak valid.");
            // Zero, including -0.0, prints as 0, so the sign of zero cannot change a hash.
            if (decimal == 0d) {
                return "0";
            }
            // Trailing zeros are stripped from the decimal text. Magnitudes in [1e-6, 1e21) print
            // in plain form, others in exponent form with a lowercase e. Example: 1.50 gives 1.5;
            // 100 gives 100 although stripping yields 1E+2; 0.0000001 gives 1e-7.
            java.math.BigDecimal normalized = new java.math.BigDecimal(number.toString())
                    .stripTrailingZeros();
            return Math.abs(decimal) >= 1e-6 && Math.abs(decimal) < 1e21
                    ? normalized.toPlainString()
                    : normalized.toString().replace("E", "e");
        }
        if (value instanceof String text) {
            return quote(text);
        }
        return String.valueOf(value);
    }

    /**
     * Serializes like canonical but keeps each object's own key iteration order instead of
     * sorting; leaf values still use canonical formatting.
     */
    static String ordered(Object value) {
        if (value instanceof JSONObject object) {
            java.util.List<String> items = new java.util.ArrayList<>();
            for (java.util.Iterator<String> iterator = object.keys(); iterator.hasNext();) {
                String key = iterator.next();
                items.add(quote(key) + ":" + ordered(object.opt(key)));
            }
            return "{" + String.join(",", items) + "}";
        }
        if (value instanceof JSONArray array) {
            java.util.List<String> items = new java.util.ArrayList<>();
            for (int index = 0; index < array.length(); index++) {
                items.add(ordered(array.opt(index)));
            }
            return "[" + String.join(",", items) + "]";
        }
        return canonical(value);
    }

    /**
     * Hashes the canonical text with SHA-256 and returns sha256: followed by 64 lowercase hex
     * digits, the shape baseShape, receiptShape and provenance check for. Because the canonical
     * form is hashed, key order and number spelling do not affect the result.
     */
    static String hash(Object value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(canonical(value).getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder("sha256:");
            for (byte item : digest) {
                // Masking with 0xff turns the signed byte into 0–255, so negative bytes also print
                // as two hex digits.
                result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            }
            return result.toString();
        } catch (Exception error) {
            throw new IllegalStateException("Hash paket belum dapat diperiksa.", error);
        }
    }

    /**
     * Copies only the named fields that are present and not JSON null; absent fields are omitted
     * rather than written as null.
     */
    private static JSONObject pick(JSONObject source, String... names) {
        JSONObject result = new JSONObject();
        for (String name : names) {
            if (source.has(name) && source.opt(name) != JSONObject.NULL) {
                NativeJson.put(result, name, source.opt(name));
            }
        }
        return result;
    }

    /**
     * Exports one stored photo into the wire shape with a fixed field list. The selfie role and
     * front camera markers are kept only when both are present together; otherwise neither is
     * sent.
     */
    static JSONObject photo(JSONObject source) throws Exception {
        JSONObject exported = NativeEvidence.export(source);
        JSONObject result = pick(exported, "id", "name", "dataUrl", "addedAt", "acquisition",
                "originalBytes", "storedBytes", "timemark");
        if (exported.optString("captureRole").equals("selfie")
                && exported.optString("cameraFacing").equals("front")) {
            NativeJson.put(result, "captureRole", "selfie");
            NativeJson.put(result, "cameraFacing", "front");
        }
        return result;
    }

    /**
     * A missing photo array maps to an empty array, not to null.
     */
    static JSONArray photos(JSONArray source) throws Exception {
        JSONArray result = new JSONArray();
        if (source != null) {
            for (int index = 0; index < source.length(); index++) {
                result.put(photo(source.optJSONObject(index)));
            }
        }
        return result;
    }

    private static JSONObject hist(JSONObject source) {
        return pick(source, "at", "action");
    }

    /**
     * Converts local history into at/action pairs, in reverse order of the source array. The time
     * comes from changedAt, then changed_at, then at; the action is the reason, or a default note
     * when reason is absent. Entries with a blank time, or with a present but blank reason, are
     * dropped.
     */
    static JSONArray history(JSONArray source) {
        JSONArray result = new JSONArray();
        if (source != null) {
            for (int index = source.length() - 1; index >= 0; index--) {
                JSONObject item = source.optJSONObject(index);
                String at = item.optString("changedAt", item.optString("changed_at",
                        item.optString("at")));
                String action = item.optString("reason", "Perubahan catatan");
                if (!at.isBlank() && !action.isBlank()) {
                    result.put(o("at", at, "action", action));
                }
            }
        }
        return result;
    }

    /**
     * Maps a plan to the wire shape. Its history is always sent empty, while plan photos and
     * quarry photos are exported.
     */
    private static JSONObject plan(JSONObject source) throws Exception {
        JSONObject result = pick(source, "id", "site", "roadId", "workType", "startM", "endM",
                "lengthM", "startDate", "endDate", "weekly", "dailyTargets", "version",
                "createdAt", "routeGeometry", "quarry");
        NativeJson.put(result, "history", new JSONArray());
        NativeJson.put(result, "photos", photos(source.optJSONArray("photos")));
        NativeJson.put(result, "quarryPhotos", photos(source.optJSONArray("quarryPhotos")));
        return result;
    }

    /**
     * Maps a unit row. The display value Tanpa meter becomes none, and photos are included only
     * when the body has a photos field.
     */
    private static JSONObject unit(JSONObject row) throws Exception {
        JSONObject body = row.optJSONObject("body");
        JSONObject result = o("id", row.optString("id"),
                "site", row.optString("site"), "code", body.optString("code"),
                "type", body.optString("type"), "meter",
                body.optString("meter").equals("Tanpa meter") ? "none" : body.optString("meter"));
        if (body.has("photos")) {
            NativeJson.put(result, "photos", photos(body.optJSONArray("photos")));
        }
        return result;
    }

    /**
     * Maps an activity row to a wire activity; the local kind selects the service label and
     * unknown kinds fail. Maintenance rows are marked ticket 1 when first or 2 on follow-ups, with
     * parent identifiers only on follow-ups, and their ticket status is translated. Retase rows
     * rename origin and destination and embed the haul zone snapshot as a canonical string, so a
     * missing snapshot becomes the text null.
     */
    private static JSONObject activity(JSONObject row) throws Exception {
        JSONObject body = row.optJSONObject("body");
        String kind = switch (row.optString("kind")) {
            case "fuel" -> "BBM";
            case "retase" -> "Retase";
            case "maintenance" -> "Perawatan";
            case "operation" -> "Operasional";
            default -> throw new IllegalArgumentException("Jenis kegiatan belum mempunyai pemetaan layanan.");
        };
        JSONObject data = pick(body, "kegiatan", "awal", "akhir", "hmAwal", "hmAkhir",
                "kmAwal", "kmAkhir", "jamKerja", "jamStandby", "jenisBbm", "aksi", "liter",
                "keluhan", "mechanic", "targetDate", "action", "result",
                "completedBy", "completedDate", "completionRef", "reopenReason", "person",
                "jobDesk", "notes", "rit", "material", "quantity", "unit", "measurement");
        if (body.has("meterType")) {
            NativeJson.put(data, "meterType", body.optString("meterType").equals("Tanpa meter") ? "none"
                    : body.optString("meterType"));
        }
        if (kind.equals("Perawatan")) {
            boolean first = body.optString("parentSourceId").isBlank();
            NativeJson.put(data, "logisticsTicket", first ? "1" : "2");
            if (!first) {
                for (String name : java.util.List.of("parentSourceId", "parentSourceHash", "rootTicketId")) {
                    NativeJson.put(data, name, body.optString(name));
                }
            }
            NativeJson.put(data, "ticketStatus", ticket(body.optString("ticketStatus")));
        }
        if (kind.equals("Retase")) {
            NativeJson.put(data, "asal", body.optString("origin"));
            NativeJson.put(data, "tujuan", body.optString("destination"));
            NativeJson.put(data, "haulZoneSnapshot",
                    canonical(body.optJSONObject("haulZoneSnapshot")));
        }
        return o("id", row.optString("id"), "site", row.optString("site"), "unitId", body.optString("unitId"),
                "kind", kind, "date", body.optString("date"), "data", data,
                "status", "sent", "at", row.optString("updatedAt"), "photos", photos(body.optJSONArray("photos")),
                "history", history(row.optJSONArray("history")));
    }

    /**
     * Translates the local ticket status to the wire value; unrecognized values pass through
     * unchanged.
     */
    private static String ticket(String value) {
        return switch (value) {
            case "Dilaporkan" -> "reported";
            case "Ditugaskan" -> "assigned";
            case "Dikerjakan" -> "repairing";
            case "Selesai" -> "completed";
            case "Dibuka kembali" -> "reopened";
            default -> value;
        };
    }

  /**
   * Maps a stock item. Its category must be known and its unit liter, pcs, set or kg. Optional
   * code, part number and brand are copied only when non-blank, and the category is converted with
   * NativeInventory.wireCategory before metadata is added.
   */
  private static JSONObject stock(JSONObject source) throws Exception {
    JSONObject body = source.optJSONObject("body");
    require(
        NativeInventory.CATEGORIES.contains(body.optString("category"))
            && List.of("liter", "pcs", "set", "kg").contains(body.optString("unit")),
        "Kategori / satuan persediaan " + body.optString("name") +
            " belum dapat dipetakan ke kontrak layanan (BBM/Sparepart/Barang umum; liter/pcs/set/kg).");
    JSONObject result = pick(body, "name", "unit", "location", "minQuantity");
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
   * Maps a logistics profile row to the wire shape with its identity, update time and photos.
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

  /**
   * Adds earlier saved versions of a stock or profile as revisions, reading the stored history
   * from its end. Each snapshot, or legacy record, must keep the source's id, kind and site and
   * carry a reason of 1–2000 characters and a parseable changedAt; otherwise the whole packet
   * fails rather than dropping history. Entries without a snapshot or not in saved status are
   * skipped.
   */
  private static JSONObject logisticsRevisions(
      JSONObject source, JSONObject result, boolean stockKind) throws Exception {
    var history = source.optJSONArray("history");
    var output = new JSONArray();
    for (var i = history == null ? -1 : history.length() - 1; i >= 0; i--) {
      var historyEntry = history.optJSONObject(i);
      var snapshot = historyEntry.optJSONObject("snapshot");
      if (snapshot == null) snapshot = historyEntry.optJSONObject("record");
      if (snapshot == null || !snapshot.optString("status").equals("saved")) continue;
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
      // Parsing only validates the time; an unparseable value throws and stops the export.
      Instant.parse(changedAt);
      output.put(o(
          "at", changedAt,
          "reason", reason,
          "record", stockKind ? stock(snapshot) : profile(snapshot)));
    }
    if (output.length() > 0) NativeJson.put(result, "revisions", output);
    return result;
  }

  /**
   * Maps a stock movement, removing a blank unitId or destination rather than sending it empty.
   * When a source activity is referenced, its frozen snapshot comes from the body as text or
   * object, or else from the packet's activities by id. A canonical fingerprint of its identity,
   * fuel fields and photos is added. Example: liter 12,50 is read as 12.50 and fingerprinted as
   * 12.5.
   */
  static JSONObject movement(JSONObject source, Map<String, JSONObject> activities) throws Exception {
    var body = source.optJSONObject("body");
    var result = pick(body, "stockId", "date", "quantity", "reference", "person", "destination", "unitId");
    for (var key : List.of("unitId", "destination"))
      if (result.optString(key).isBlank()) result.remove(key);
    NativeJson.put(result, "id", source.optString("id"));
    NativeJson.put(result, "site", source.optString("site"));
    NativeJson.put(result, "kind", body.optString("movementKind"));
    NativeJson.put(result, "status", "sent");
    NativeJson.put(result, "at", source.optString("updatedAt"));
    NativeJson.put(result, "photos", photos(body.optJSONArray("photos")));
    if (!body.optString("sourceActivityId").isBlank()) {
      var raw = body.opt("sourceSnapshot");
      JSONObject live = null;
      if (raw instanceof String text && !text.isBlank()) live = activity(new JSONObject(text));
      else if (raw instanceof JSONObject object) live = activity(object);
      if (live == null) live = activities.get(body.optString("sourceActivityId"));
      require(live != null, "Pengeluaran BBM belum memiliki sumber kegiatan beku dalam paket.");
      var frozen = NativeJson.copy(live);
      // Revisions of the source activity are not part of the frozen copy sent with the movement.
      frozen.remove("revisions");
      NativeJson.put(result, "sourceActivityId", live.optString("id"));
      NativeJson.put(result, "sourceSnapshot", frozen);
      var fuel = live.optJSONObject("data");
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
   * Maps a local record kind to the service category used in published references; unknown kinds
   * give an empty string, which callers treat as unmapped.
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

    /**
     * Full packet adaptation: business content first, then the optional recovery capsule (only
     * schema 1 is accepted) and the batch metadata, both derived from the source packet.
     */
    static JSONObject adapt(JSONObject source) throws Exception {
    var result = adaptBusiness(source);
    if (source.has("nativeRecoverySchema")) {
      require(source.optInt("nativeRecoverySchema") == 1,
              "Versi data pemulihan paket belum didukung.");
      NativeJson.put(result, "nativeRecovery", NativeRecovery.exportCapsule(source, result));
    }
    NativePacketBatch.attach(source, result);
    return result;
  }

    /**
     * Lists the bodies of one evidence envelope that may carry shared reference proofs. A supply
     * transfer from another site contributes only its receipts, and only when this site is the
     * target. A reconciliation with an accepted count contributes its body and its source
     * snapshot. Anything else contributes its body.
     */
    private static List<JSONObject> referenceBodies(JSONObject envelope, String currentSite) {
    var body = envelope.optJSONObject("body");
    if (body == null) return List.of();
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
    if (envelope.optString("sourceType").equals("supply")
        && envelope.optString("kind").equals("reconciliation")
        && NativeSupplyWire.acceptedCountWire(body) != null) {
      // The snapshot may be null; selectedReferences skips null bodies.
      return List.of(body, body.optJSONObject("sourceSnapshot"));
    }
    return List.of(body);
  }

  /**
   * Collects shared catalog references proven by the packet's records and copies their catalog
   * rows into the packet. Each proof must come from one project, verify as frozen, have an allowed
   * kind, this site and a date no later than the report, and be used by the record carrying it.
   * Duplicate identities must have equal body hashes. Each reference is then mapped into its
   * catalog collection; an existing entry must match exactly, otherwise the mapped row is
   * appended.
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
        require(
            proofs != null && proofs.length() <= 128, "Bukti acuan bersama belum lengkap.");
        var counted = NativeWork.countedStockIds(record);
        for (int proofIndex = 0; proofIndex < proofs.length(); proofIndex++) {
          var proof = proofs.optJSONObject(proofIndex);
          var source = proof == null ? null : proof.optJSONObject("source");
          require(source != null, "Tanda terima acuan bersama belum lengkap.");
          // The first proof fixes the project for the whole packet.
          if (selectedProjectId.isEmpty()) selectedProjectId = source.optString("projectId");
          require(
              !selectedProjectId.isBlank() && selectedProjectId.equals(source.optString("projectId")),
              "Satu paket hanya memakai acuan dari pekerjaan yang sama.");
          var frozen =
              NativeSharedReferences.verifyFrozenProof(
                  proof, site, selectedProjectId, NativeQaBuild.current());
          var kind = frozen.optString("kind");
          var id = frozen.optString("id");
          // Source dates are compared as text with the export date; a later date is rejected.
          require(
              Set.of("unit", "plan", "stock", "materialStock", "job").contains(kind)
                  && frozen.optJSONObject("row").optString("site").equals(site)
                  && source.optString("date").compareTo(exportedDate) <= 0,
              "Acuan harus sesuai jenis, lokasi dan tanggal laporan.");
          // A proof is allowed when the record field names it: unit, plan at the same version,
          // stock, material stock, or supporting job at the same version.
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
          // A plan can also be reached through the record's frozen job snapshot, when that job is
          // the one the record names at the same job version and the snapshot's plan id and
          // version match the proof.
          if (kind.equals("plan") && !allowed) {
            var stableJob = record.optJSONObject("jobSnapshot");
            var rowCopy = stableJob == null ? null : stableJob.optJSONObject("body");
            allowed = rowCopy != null
                && stableJob.optString("id").equals(record.optString("supportingJobId"))
                && rowCopy.optInt("version") == record.optInt("supportingJobVersion")
                && id.equals(rowCopy.optString("planId"))
                && frozen.optInt("version") == rowCopy.optInt("planVersion");
          }
          // A stock proof may instead match a counted stock id, or the stock or source stock id of
          // an item line.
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
          // A reference must not coincide with one of the officer's own records in this packet,
          // compared by kind and id.
          for (int k = 0; k < sources.length(); k++)
            require(
                !kind.equals(sources.optJSONObject(k).optString("kind"))
                    || !id.equals(sources.optJSONObject(k).optString("id")),
                "Acuan bersama tidak boleh menjadi catatan milik petugas.");
          // Plans and jobs are keyed with their version, other kinds by id alone. Example: plan p1
          // at version 3 gives plan:p1@3, and unit u9 gives unit:u9.
          var key = kind + ":" + id + (List.of("plan", "job").contains(kind) ? "@" + frozen.optInt("version") : "");
          var old = result.get(key);
          require(
              old == null || old.optString("bodyHash").equals(frozen.optString("bodyHash")),
              "Dua versi acuan berbeda memakai identitas yang sama. Kirim dalam paket terpisah.");
          if (old == null) {
            // At most 2000 distinct references per packet.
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
      // Stock references go into the logistics container, created with empty collections when
      // absent; other kinds go into the packet root.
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
      // A missing collection fails; root-level collections must already exist in the packet.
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
      // An entry already in the packet must match the reference exactly, so two versions of one
      // row cannot travel in one packet.
      require(
          copied == null ? true : NativeJson.canonical(copied).equals(NativeJson.canonical(mapped)),
          "Katalog paket berbeda dari versi acuan yang dipilih. Kirim sumber berbeda secara terpisah.");
      if (copied == null) group.put(mapped);
      output.put(frozen);
    }
    return output;
  }

  /**
   * Merges one dependency row into a packet group. Rows match by id, and plans also by version. An
   * existing plan that differs only in history and has no history of its own is replaced by the
   * source row; otherwise an existing row must be identical. A missing row is appended as a copy.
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
   * Lists a record's body plus, for supply reconciliations, each recorded decision snapshot, which
   * must keep the body's id and site and the reconciliation kind.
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


    /**
     * Collects operational source proofs referenced by the packet's records. Each body may declare
     * at most 10, and the packet may hold at most 10 distinct proofs, all from one project and
     * dated no later than the report. A proof must be the record pointed at by the body's
     * kind-specific field and must not share an id with any packet record. Dependencies of
     * accepted proofs are merged into the planning target, and the serialized result is capped at
     * 8 MiB.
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
                    if (projectId.isBlank()) projectId = provenance.optString("projectId");
                    require(projectId.equals(provenance.optString("projectId")),
                            "Paket memakai sumber dari proyek berbeda.");
                    JSONObject proof = NativeOperationalSources.verifyFrozenProof(
                            candidate, site, projectId, NativeQaBuild.current());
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
                    require(!sourceKey.isBlank() && proof.optString("id").equals(body.optString(sourceKey)),
                            "Bukti sumber tidak dipakai oleh catatan ini.");
                    for (int field = 0; field < evidence.length(); field++) {
                        require(!evidence.optJSONObject(field).optString("id")
                                        .equals(proof.optString("id")),
                                "Sumber petugas lain tidak boleh menjadi catatan milik akun ini.");
                    }
                    // The identity includes the record hash, so two proofs of one record with
                    // different content get separate keys and both count toward the limit.
                    String key = proof.optString("kind") + ':' + proof.optString("id")
                            + ':' + proof.optString("recordHash");
                    JSONObject previous = proofs.putIfAbsent(key, proof);
                    require(previous == null || canonical(previous).equals(canonical(proof)),
                            "Tanda terima sumber yang sama berbeda; periksa sumber asli.");
                    require(proofs.size() <= 10,
                            "Satu pengiriman memuat lebih dari 10 sumber pekerjaan. Pisahkan pengiriman.");
                }
            }
        }
        JSONArray result = new JSONArray();
        for (JSONObject proof : proofs.values()) {
            JSONObject dependencies = proof.optJSONObject("dependencies");
            for (String dependencyKey : List.of("plans", "units")) {
                JSONArray rows = dependencies.optJSONArray(dependencyKey);
                for (int row = 0; row < rows.length(); row++) {
                    exactDependency(planning, dependencyKey, rows.optJSONObject(row));
                }
            }
            if (proof.optString("kind").equals("physical")) {
                // A physical proof also contributes its wire record to the reports group.
                exactDependency(planning, "reports", proof.optJSONObject("wireRecord"));
            }
            result.put(proof);
        }
        require(result.toString().getBytes(StandardCharsets.UTF_8).length <= 8388608,
                "Bukti sumber pekerjaan melebihi batas aman; sumber tetap lokal.");
        return result;
    }

    /**
     * Turns a prepared local packet into the office wire packet. The stored sha256 must match the
     * packet without that field, the snapshot hash must match the snapshot, and the status must be
     * prepared_local. Evidence records are mapped by kind into target collections; exact planning
     * and retase data replace the approximate mappings, and frozen field and logistics data are
     * merged. Published references and excluded drafts are listed, and a summary is computed
     * before references are validated.
     */
    static JSONObject adaptBusiness(JSONObject packet) throws Exception {
        JSONObject clean = NativeJson.copy(packet);
        String packetHash = clean.optString("sha256");
        clean.remove("sha256");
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
        for (String operational : List.of("plans", "reports", "units", "activities", "support", "tasks", "opnames",
                "materialStocks", "supportingJobs", "revisions", "materialRevisions",
                "supportingRevisions", "constraintRevisions")) {
            NativeJson.put(target, operational, new JSONArray());
        }
        JSONObject targetLogistics = o("schema", 1, "profiles", new JSONArray(),
                "stocks", new JSONArray(), "movements", new JSONArray());
        // Only the warehouse site starts with a logistics container; other sites get one when a
        // logistics record appears.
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
            // Every record must belong to the packet's site and be past draft or prepared status.
            require(record != null && body != null && record.optString("site").equals(site)
                            && !List.of("draft", "prepared").contains(record.optString("status")),
                    "Paket berisi draf atau sumber site berbeda.");
            String kind = record.optString("kind");
            // Only physical reports can be sent as void; a voided record of another kind has no
            // wire form, so the packet stays local.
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
                    NativeJson.put(mapped, "status", record.optString("status")
                            .equals("void") ? "void" : "sent");
                    NativeJson.put(mapped, "history", history(record.optJSONArray("history")));
                    JSONArray mappedPhotos = photos(body.optJSONArray("photos"));
                    // Physical report photos carry their data under url instead of dataUrl.
                    for (int photo = 0; photo < mappedPhotos.length(); photo++) {
                        JSONObject item = mappedPhotos.optJSONObject(photo);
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
                        // Saved historical snapshots become revisions, reading the stored history
                        // from its end; a missing reason uses a default label.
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
                    nativeMovements.add(record);
                    NativeJson.put(target, "logistics", targetLogistics);
                }
                case "reconciliation", "stocktake", "transfer" -> {
                    require(record.optString("sourceType").equals("supply"),
                            "Sumber logistik belum mempunyai snapshot transaksi yang setara.");
                    NativeJson.put(target, "logistics", targetLogistics);
                }
                // These legacy kinds are accepted only as field-sourced records; their content
                // comes through NativeField.legacyFrozen below.
                case "support", "materialStock", "opname", "constraint", "qc", "job", "material" -> {
                    require(record.optString("sourceType").equals("field"),
                            "Catatan lama " + kind + " belum mempunyai struktur laporan layanan. "
                                    + "Buka modul lapangan yang sesuai untuk pemeriksaan lengkap; "
                                    + "catatan asli tetap lokal.");
                }
                case "assignment" -> {
                    // Assignments are included only for the packet's own date.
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
                // Documents carry no wire content and are skipped.
                case "document" -> {
                }
                default -> {
                    throw new IllegalArgumentException("Sumber " + kind
                            + " belum mempunyai adapter layanan yang setara. Paket tetap lokal; "
                            + "tidak ada bukti yang dibuang untuk memaksa pengiriman.");
                }
            }
        }
        // Exact planning output replaces plans, reports, tasks and revisions where present.
        JSONObject exactPlanning = NativePlanningWire.map(sources, date);
        for (String key : List.of("plans", "reports", "tasks", "revisions")) {
            if (exactPlanning.has(key)) NativeJson.put(target, key, exactPlanning.opt(key));
        }
        // When exact retase rows exist, all mapped Retase activities are replaced by them and the
        // id lookup is updated, so movements and the fuel summary refer to the exact rows.
        JSONArray exactRetase = exactPlanning.optJSONArray("activities");
        if (exactRetase != null) {
            JSONArray activities = new JSONArray();
            for (int index = 0; index < target.optJSONArray("activities").length(); index++) {
                JSONObject old = target.optJSONArray("activities").optJSONObject(index);
                if (!old.optString("kind").equals("Retase")) activities.put(old);
            }
            for (int index = 0; index < exactRetase.length(); index++) {
                JSONObject restored = exactRetase.optJSONObject(index);
                activities.put(restored);
                activityById.put(restored.optString("id"), restored);
            }
            NativeJson.put(target, "activities", activities);
        }
        // Counted after exact planning may have replaced the tasks.
        int assignedCount = target.optJSONArray("tasks").length();
        JSONArray operationalProofs = selectedOperationalProofs(
                sources, target, site, date);
        JSONObject fieldFrozen = NativeField.legacyFrozen(
                sources, target.optJSONArray("activities"), target.optJSONArray("reports"), date);
        for (String legacy : List.of("supportingJobs", "support", "materialStocks", "opnames",
                "supportingRevisions", "materialRevisions", "constraintRevisions")) {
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
                // Catalog and assignment categories are not listed as published evidence; any
                // other unmapped category fails.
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
                // An unmapped draft category falls back to task.
                if (category.isBlank()) category = "task";
                String id = reference.optString("id");
                // Ids over 160 characters or containing control characters are replaced by draft:
                // plus the hex part of their hash, so the list stays bounded and printable while
                // distinct ids stay distinct.
                if (id.length() > 160 || id.chars().anyMatch(character -> character < 0x20 || character == 0x7f)) {
                    id = "draft:" + hash(id).substring("sha256:".length());
                }
                excludedDrafts.put(o("id", id, "category", category, "label", "Draf tidak dimasukkan"));
            }
        }
        // Fuel totals are grouped by fuel type and action, joined with the unit separator
        // character, and summed as BigDecimal after decimal commas become dots. Example: two
        // reports of 10 and 5,5 litres for the same pair give 15.5 with both ids listed; the
        // TreeMap orders the groups.
        Map<String, BigDecimal> groupedBbm = new TreeMap<>();
        Map<String, JSONArray> groupedReports = new TreeMap<>();
        long totalRit = 0;
        for (JSONObject activity : activityById.values()) {
            if (!activity.optString("date").equals(date)) continue;
            JSONObject data = activity.optJSONObject("data");
            if (activity.optString("kind").equals("BBM")) {
                String groupKey = data.optString("jenisBbm") + '\u001f' + data.optString("aksi");
                groupedBbm.put(groupKey, groupedBbm.getOrDefault(groupKey, BigDecimal.ZERO)
                        .add(new BigDecimal(data.optString("liter").replace(',', '.'))));
                groupedReports.computeIfAbsent(groupKey, key -> new JSONArray()).put(activity.optString("id"));
            }
            if (activity.optString("kind").equals("Retase")) {
                // Retase rit values must be whole numbers; a non-numeric value throws and the
                // packet is not adapted.
                totalRit += Long.parseLong(data.optString("rit"));
            }
        }
        for (String groupKey : groupedBbm.keySet()) {
            String[] parts = groupKey.split("\u001f", -1);
            fuel.put(o("fuel", parts[0], "action", parts[1], "litres",
                    groupedBbm.get(groupKey), "reportIds", groupedReports.get(groupKey)));
        }
        // Initial summary. completeMeasuredSummary then replaces physical, meters and retase, and
        // the legacy field figures replace supporting, material, opnames and the constraint
        // counts.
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
            NativeJson.put(summary, legacy, fieldSummary.opt(legacy));
        }
        JSONArray sharedReferences = selectedReferences(sources, target, site, date);
        for (int index = 0; index < sharedReferences.length(); index++) {
            // A material stock reference recomputes the material summary from the frozen material
            // stocks and support rows.
            if (sharedReferences.optJSONObject(index).optString("kind").equals("materialStock")) {
                NativeJson.put(summary, "material", NativeField.frozenMaterialSummary(
                        date, target.optJSONArray("materialStocks"), target.optJSONArray("support")));
                break;
            }
        }
        // Shared references are accepted only when the packet carries a schema 1 recovery copy.
        require(sharedReferences.length() == 0 || packet.optInt("nativeRecoverySchema") == 1,
                "Acuan bersama memerlukan salinan pemulihan native lengkap.");
        // Reads as: not the warehouse, or all road-work collections empty, since && binds tighter
        // than ||.
        require(!site.equals("GUDANG KANTOR (KARANGAN)") || target.optJSONArray("plans").length() == 0
                        && target.optJSONArray("reports").length() == 0
                        && target.optJSONArray("support").length() == 0
                        && target.optJSONArray("tasks").length() == 0
                        && target.optJSONArray("opnames").length() == 0
                        && target.optJSONArray("materialStocks").length() == 0
                        && target.optJSONArray("supportingJobs").length() == 0,
                "Paket Gudang Kantor memakai kontrak logistik; pekerjaan jalan harus pada site sumber yang sesuai.");
        validateReferences(target, published);
        JSONObject officeSnapshot = o("schema", 1, "site", site, "date", date,
                "summary", summary, "published", published,
                "sections", new JSONArray().put(o("id", "native-evidence",
                        "title", "Laporan pekerjaan", "rows", new JSONArray().put(o(
                                "label", "Catatan tersimpan", "value", String.valueOf(published.length()))))),
                "evidence", target);
        // The output packet takes identity, version and review fields from the source and is
        // marked ready.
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
                // When both kinds of proof exist, the first of each must name the same project.
                require(sharedReferences.optJSONObject(0).optJSONObject("source")
                                .optString("projectId").equals(operationalProofs.optJSONObject(0)
                                .optJSONObject("provenance").optString("projectId")),
                        "Acuan katalog dan sumber pekerjaan berbeda proyek.");
            }
            NativeJson.put(office, "sharedOperationalProofs", operationalProofs);
        }
        return office;
    }

    /**
     * Builds, per service category, the ids that published references may point to: sent physical
     * reports, activities by their mapped kind, support rows by their own kind, opnames, and
     * logistics movements, stocktakes, reconciliations and transfers with their receipts. An
     * unknown activity or support kind fails.
     */
    private static void validateReferences(JSONObject context, JSONArray origins) {
        Map<String, Set<String>> refs = new HashMap<>();
        for (String kind : List.of("physical","retase","operasional","bbm","perawatan","mutu","kendala","material","pendukung","opname","logistics")) refs.put(kind, new HashSet<>());
        JSONArray reports = context.optJSONArray("reports"), activities = context.optJSONArray("activities"),
                support = context.optJSONArray("support"), opnames = context.optJSONArray("opnames");
        // Only sent reports count, so a void report cannot be a published reference.
        for (int i = 0; i < reports.length(); i++) if (reports.optJSONObject(i).optString("status").equals("sent")) refs.get("physical").add(reports.optJSONObject(i).optString("id"));
        for (int i = 0; i < activities.length(); i++) {
            JSONObject source = activities.optJSONObject(i); String kind = source.optString("kind");
            String mapped = switch (kind) { case "Retase" -> "retase"; case "Operasional" -> "operasional";
                case "BBM" -> "bbm"; case "Perawatan" -> "perawatan"; default -> ""; };
            require(refs.containsKey(mapped), "Jenis kegiatan wire tidak dikenal.");
            refs.get(mapped).add(source.optString("id"));
        }
        for (int i = 0; i < support.length(); i++) {
            JSONObject source = support.optJSONObject(i);
            require(refs.containsKey(source.optString("kind")), "Kategori sumber laporan belum tersedia.");
            refs.get(source.optString("kind")).add(source.optString("id"));
        }
        for (int i = 0; i < opnames.length(); i++) refs.get("opname").add(opnames.optJSONObject(i).optString("id"));
        JSONObject logistics = context.optJSONObject("logistics");
        if (logistics != null) for (String field : List.of("movements","stocktakes","reconciliations","transfers")) {
            JSONArray values = logistics.optJSONArray(field);
            if (values == null) continue;
            for (int i = 0; i < values.length(); i++) {
                JSONObject value = values.optJSONObject(i);
                refs.get("logistics").add(value.optString("id"));
                if (field.equals("transfers")) {
                    JSONArray receipts = value.optJSONArray("receipts");
                    if (receipts != null) for (int g = 0; g < receipts.length(); g++) refs.get("logistics").add(receipts.optJSONObject(g).optString("id"));
                }
            }
        }
        // Each reference must point to a known source, and no source may be referenced twice.
        Set<String> used = new HashSet<>();
        for (int i = 0; i < origins.length(); i++) {
            JSONObject origin = origins.optJSONObject(i);
            require(refs.containsKey(origin.optString("category")) && refs.get(origin.optString("category")).contains(origin.optString("id"))
                            && used.add(origin.optString("category") + "|" + origin.optString("id")),
                    "Acuan terbit belum menunjuk satu bukti yang setara dalam paket layanan.");
        }
    }

    /**
     * Recomputes the measured parts of the summary. For each plan version, sent reports up to the
     * selected date are clipped to the plan's chainage, and the cumulative, new and selected-day
     * measures are reported. Meter readings are merged per unit and meter, and retase trips and
     * quantities are totalled for the selected date.
     */
    private static void completeMeasuredSummary(JSONObject summary, JSONObject context, String selectedDate) {
        JSONArray plans=context.optJSONArray("plans"), reports=context.optJSONArray("reports"),
                activities=context.optJSONArray("activities"), units=context.optJSONArray("units");
        Map<String,Integer> latest=new HashMap<>();
        // Highest version per plan id, used to flag the latest plan and to skip older versions.
        for(int i=0;i<plans.length();i++){JSONObject p=plans.optJSONObject(i); latest.put(p.optString("id"), Math.max(latest.getOrDefault(p.optString("id"),0),p.optInt("version")));}
        JSONArray physical=new JSONArray();
        for(int i=0;i<plans.length();i++){JSONObject plan=plans.optJSONObject(i);
            List<double[]> cumulative=new ArrayList<>(), prior=new ArrayList<>(), selectedRanges=new ArrayList<>();
            JSONArray cumulativeIds=new JSONArray(), selectedIds=new JSONArray(); boolean selectedDraft=false;
            for(int r=0;r<reports.length();r++){JSONObject report=reports.optJSONObject(r);
                if(!report.optString("planId").equals(plan.optString("id"))||report.optInt("planVersion")!=plan.optInt("version")||report.optString("date").compareTo(selectedDate)>0) continue;
                if(report.optString("date").equals(selectedDate)) selectedDraft=true;
                if(!report.optString("status").equals("sent")) continue;
                // Each report range is clipped to the plan's start and end metres.
                double[] range={Math.max(plan.optDouble("startM"),report.optDouble("fromM")),Math.min(plan.optDouble("endM"),report.optDouble("toM"))};
                cumulative.add(range); cumulativeIds.put(report.optString("id"));
                if(report.optString("date").equals(selectedDate)){selectedRanges.add(range);selectedIds.put(report.optString("id"));}else prior.add(range);
            }
            // Older plan versions are only listed when they have a report on the selected date.
            if(latest.get(plan.optString("id"))!=plan.optInt("version")&&!selectedDraft) continue;
            // New coverage is the cumulative measure minus the measure of earlier days, floored at
            // zero. Example: cumulative 150 and prior 100 give new coverage 50.
            double total=NativePlanning.unionLength(cumulative), before=NativePlanning.unionLength(prior);
            physical.put(o("planId",plan.optString("id"),"planVersion",plan.optInt("version"),"roadId",plan.optString("roadId"),
                    "workType",plan.optString("workType"),"lengthM",plan.optDouble("lengthM"),
                    "isLatest",latest.get(plan.optString("id"))==plan.optInt("version"),"periodReportedM",NativePlanning.unionLength(selectedRanges),
                    "newCoverageM",Math.max(0,total-before),"cumulativeM",total,"plannedM",NativePlanning.plannedBy(plan,selectedDate),
                    "plannedLabel", plan.has("dailyTargets") ? "Target sesuai tanggal rencana" : "Rencana prorata harian dari target mingguan",
                    "sentReportIds",selectedIds,"draftReportIds",new JSONArray(),
                    "cumulativeReportIds",cumulativeIds)); }
        NativeJson.put(summary,"physical",physical);

        Map<String,JSONObject> meterRows=new TreeMap<>(); Map<String,JSONObject> retaseRows=new TreeMap<>();
        Map<String,List<double[]>> rangesByMeter=new TreeMap<>();
        long rit=0; int validRit=0, missingQuantity=0, invalidQuantity=0;
        for(int i=0;i<activities.length();i++){JSONObject activity=activities.optJSONObject(i),
                data=activity.optJSONObject("data"); if(!activity.optString("date").equals(selectedDate)) continue;
            // Each Retase activity on the date counts as a valid trip. Quantities are summed per
            // material and unit, and rows without a quantity are counted as missing.
            if(activity.optString("kind").equals("Retase")){rit+=Long.parseLong(data.optString("rit")); validRit++;
                if(data.optString("quantity").isBlank()) missingQuantity++; else {
                    String key=data.optString("material")+"|"+data.optString("unit");
                    JSONObject aggregate=retaseRows.get(key); if(aggregate==null) retaseRows.put(key,aggregate=o("material",
                            data.optString("material"),"unit",data.optString("unit"),"quantity",BigDecimal.ZERO,"reportIds",new JSONArray()));
                    NativeJson.put(aggregate,"quantity",new BigDecimal(aggregate.optString("quantity")).add(
                            new BigDecimal(data.optString("quantity").replace(',','.'))));
                    aggregate.optJSONArray("reportIds").put(activity.optString("id"));}
            }
            // Operational activities with a meter type contribute meter ranges. HM+KM rows split
            // into an HM and a KM reading using the hm- and km-prefixed fields, while a single
            // meter type uses awal and akhir. An end below the start fails the packet.
            if(activity.optString("kind").equals("Operasional") && !data.optString("meterType").equals("none")){
                String type=data.optString("meterType");
                for(String meter : type.equals("HM+KM")?List.of("HM","KM"):List.of(type)){
                    String prefix=type.equals("HM+KM")?(meter.equals("HM")?"hm":"km"):"";
                    String startKey=prefix.isBlank()?"awal":prefix+"Awal", endKey=prefix.isBlank()?"akhir":prefix+"Akhir";
                    String key=activity.optString("unitId")+"|"+meter; JSONObject row=meterRows.get(key);
                    // The unit code is looked up in the packet's units, falling back to the unit
                    // id.
                    if(row==null){String code=activity.optString("unitId"); for(int u=0;u<units.length();u++) if(units.optJSONObject(u).optString("id").equals(activity.optString("unitId"))) code=units.optJSONObject(u).optString("code");
                        meterRows.put(key,row=o("unitId",activity.optString("unitId"),"unitCode",code,"meter",meter,"delta",0,"validCount",0,"missingCount",0,"invalidCount",0,"reportIds",new JSONArray()));}
                    row.optJSONArray("reportIds").put(activity.optString("id"));
                    double start=new BigDecimal(data.optString(startKey).replace(',','.')).doubleValue();
                    double end=new BigDecimal(data.optString(endKey).replace(',','.')).doubleValue();
                    require(end>=start,"Rentang meter sumber beku tidak valid.");
                    rangesByMeter.computeIfAbsent(key,__->new ArrayList<>()).add(new double[]{start,end});
                    NativeJson.put(row,"validCount",row.optInt("validCount")+1);
                    // The delta is recomputed from all ranges so far for this unit and meter, not
                    // added incrementally.
                    NativeJson.put(row,"delta",NativePlanning.unionLength(rangesByMeter.get(key)));
                }
            }
        }
        JSONArray meters=new JSONArray();for(JSONObject row : meterRows.values())meters.put(row);
        JSONArray retases=new JSONArray();for(JSONObject row : retaseRows.values())retases.put(row);
        NativeJson.put(summary,"meters",o("rows",meters,"untypedCount",0));
        NativeJson.put(summary,"retase",o("rit",rit,"validRitCount",validRit,"invalidRitCount",0,"measured",retases,
                "missingQuantityCount",missingQuantity,"invalidQuantityCount",invalidQuantity));
    }

    /**
     * Queue ids for a site in date then id order, across all origins and projects.
     */
    private ArrayList<String> queueIds(String site) {
        ArrayList<String> ids = new ArrayList<>();
        try (Cursor cursor = store.getReadableDatabase().rawQuery(
                "SELECT id FROM office_queue WHERE site=? ORDER BY date,id", new String[]{site})) {
            while (cursor.moveToNext()) ids.add(cursor.getString(0));
        }
        return ids;
    }

    /**
     * Builds the set of sources the server has already accepted for this project and mode. A local
     * queue item counts only if it matches its own content, the current origin, project and QA
     * mode, needs no backup check and holds a matching receipt; its recovery snapshot sources are
     * keyed by NativePacketBatch.key. Cloud-resume sources at the same revision must hash
     * identically to the local copy. The result holds the cloud list followed by the local
     * sources.
     */
    private JSONArray acceptedSources(String site, String projectId, boolean expectedQa) throws Exception {
        Map<String,JSONObject> sources = new LinkedHashMap<>(); Map<String,String> proofVersion=new HashMap<>();
        for (String id : queueIds(site)) {
            JSONObject item = get(id);
            // Items that do not qualify are skipped, not rejected, so one unusable queue row does
            // not block preparation.
            if (!queueMatches(item) || !item.optString("origin").equals(base)
                    || !item.optString("projectId").equals(projectId)
                    || expectedQA(item) != expectedQa || requiresServerCheck(id)
                    || !receiptMatches(item, item.optJSONObject("receipt"))) continue;
            JSONObject recovery = item.optJSONObject("envelope").optJSONObject("packet")
                    .optJSONObject("nativeRecovery");
            JSONArray items = recovery == null ? null
                    : recovery.optJSONObject("snapshot").optJSONArray("evidence");
            if (items == null) continue;
            // Later acceptance (then higher queue version) wins for the same source key.
            String proofRevision=item.optJSONObject("receipt").optString("acceptedAt")+"|"+
                    String.format(Locale.ROOT,"%07d",item.optInt("version"));
            for (int i = 0; i < items.length(); i++){
                JSONObject source=items.optJSONObject(i);
                String key=NativePacketBatch.key(source);
                if(!proofVersion.containsKey(key)||proofRevision.compareTo(proofVersion.get(key))>=0){
                    sources.put(key,NativeJson.copy(source)); proofVersion.put(key,proofRevision);
                }
            }
        }
        JSONArray out = NativeOwnCloudResume.acceptedSources(store,base,site,projectId,expectedQa);
        for (int i = 0; i < out.length(); i++) {
            JSONObject item = out.optJSONObject(i), output = sources.get(NativePacketBatch.key(item));
            if (output == null || output.optInt("revision") != item.optInt("revision")) continue;
            String local = hash(o("revision", output.optInt("revision"),
                    "status", output.optString("status"), "body", output.optJSONObject("body")));
            String cloud = hash(o("revision", item.optInt("revision"),
                    "status", item.optString("status"), "body", item.optJSONObject("body")));
            require(local.equals(cloud), "Riwayat perangkat berbeda dari catatan server pada revisi yang sama. Periksa sumber sebelum mengirim.");
        }
        for (JSONObject source : sources.values()) out.put(source);
        return out;
    }

    /**
     * Queues the packet group and returns its first item; an empty group means every source has
     * already been accepted.
     */
    synchronized JSONObject queue(String site, String date, String projectId, int packetVersion, String fingerprint)
            throws Exception {
        JSONArray items = queueGroup(site, date, projectId, packetVersion, fingerprint);
        require(items.length() > 0, "Semua sumber paket ini sudah diterima. Belum ada perubahan baru untuk dikirim.");
        return items.optJSONObject(0);
    }

    /**
     * Prepares the queue items for a prepared packet in one database transaction. The packet and
     * its review must still have the given version and fingerprint and allow preparation. Already
     * accepted sources are passed to NativeField.prepareBatchChildren unless the export is itself
     * a batch, and children are numbered from the higher of the reconciliation and resume version
     * floors. Each child is queued with a link to the one before.
     */
    synchronized JSONArray queueGroup(String site, String date, String projectId, int packetVersion, String fingerprint)
            throws Exception {
        selected(projectId, site); String startBase = base, startAuthorization=actorAuthorization;
        long startEpoch=accessEpoch();
        SQLiteDatabase db = store.getWritableDatabase(); db.beginTransaction();
        try {
            JSONObject packet = NativeField.packet(store, site, date),
                    review = NativeField.review(store, site, date);
            // The review must still hold the same fingerprint and allow preparation, so edits made
            // after review force a new review.
            require(packet != null && packet.optInt("version") == packetVersion
                            && packet.optString("fingerprint").equals(fingerprint)
                            && review.optString("fingerprint").equals(fingerprint) && review.optBoolean("canPrepare"),
                    "Paket atau sumber berubah. Periksa dan siapkan ulang sebelum membuat antrean.");
            JSONObject snapshot = NativeField.exportPacket(store, site, date, packetVersion);
            JSONArray acceptedProof = snapshot.has("nativeBatch") ? new JSONArray()
                    : acceptedSources(site, projectId, qaEvidence(snapshot,false));
            JSONArray children = NativeField.prepareBatchChildren(store, snapshot, acceptedProof, projectId,
                    Math.max(NativeReconciliation.versionFloor(store, site, date),
                            NativeOwnCloudResume.versionFloor(store,site,date)));
            JSONArray queued = new JSONArray(); JSONObject previous = null;
            for (int i = 0; i < children.length(); i++) {
                // Each child records the previous item, so localBasis can tie later batch parts to
                // their predecessor.
                JSONObject item = queueFrozen(children.optJSONObject(i), projectId, previous);
                previous = item;
                queued.put(item);
            }
            // Access must not have changed while the group was being prepared.
            requireCurrentAccess(startBase,startAuthorization,startEpoch);
            selected(projectId,site);
            db.setTransactionSuccessful(); return queued;
        } finally { db.endTransaction(); }
    }

    /**
     * Freezes one adapted packet as a queue item. Re-queuing the same version finds the existing
     * row, which must match origin and content hash. A new item must keep its envelope within 14
     * MiB, starts pending with revision 1 and zero attempts, records its batch links, and attaches
     * a base receipt or waits for one as localBasis decides.
     */
    private JSONObject queueFrozen(JSONObject packet, String projectId, JSONObject previous) throws Exception {
        JSONObject adapted = adapt(packet);
        int version=packet.optInt("version"); String site=packet.optString("site"), date=packet.optString("date");
        // The id is the canonical JSON array of project, packet id and version. Example: project
        // p1, packet x and version 3 give ["p1","x",3].
        String id=canonical(new JSONArray().put(projectId).put(adapted.optString("id")).put(version));
        JSONObject existing=get(id); if(existing!=null){require(queueMatches(existing)&&
                existing.optString("origin").equals(base)&&existing.optString("contentHash").equals(hash(adapted)),
                "Antrean versi sama memiliki asal atau isi berbeda.");return existing;}
        // The 14 MiB limit stays below the 16 MiB body limit enforced by Https.
        require(NativePacketBatch.envelopeBytes(adapted,projectId)<=14*1024*1024,
                "Bagian paket melampaui batas kirim aman; kelompok belum diantrekan.");
        JSONObject item=o("id",id,"origin",base,"projectId",projectId,"packetId",adapted.optString("id"),
                "version",version,"site",site,"date",date,"packetAt",adapted.optString("at"),
                "fingerprint",packet.optString("fingerprint"),"nativeSha256",packet.optString("sha256"),
                "state","pending","revision",1,"attempts",0,"contentHash",hash(adapted),
                "envelope",o("projectId",projectId,"packet",adapted),"at",Instant.now().toString());
        JSONObject batch=packet.optJSONObject("nativeBatch");
        if(batch!=null){NativeJson.put(item,"batchParentSha256",batch.optString("parentSha256"));
            NativeJson.put(item,"batchParentVersion",batch.optInt("parentVersion"));}
        if(previous!=null)NativeJson.put(item,"batchPreviousQueueId",previous.optString("id"));
        JSONObject basis=localBasis(item); if(basis.has("baseReceipt"))NativeJson.put(item.optJSONObject("envelope"),"baseReceipt",basis.optJSONObject("baseReceipt"));
        if(basis.has("waitingFor")){NativeJson.put(item,"state","waiting_base");NativeJson.put(item,"message",basis.optString("message"));}
        save(null,item);return item;
    }

    /**
     * Delivers every part of a delta batch. All siblings with the same batch id must share origin,
     * project and batch count and have distinct indices, and the count must be complete. Parts
     * needing a backup check are looked up first, a conflict stops the run, and unconfirmed parts
     * are sent. The result reports how many parts in order were confirmed before any stop.
     */
    synchronized JSONObject deliverGroup(String id) throws Exception {
        JSONObject item=get(id); require(item!=null&&queueMatches(item),"Kelompok antrean tidak tersedia.");
        require(!NativeReconciliation.retiredGroup(store,item),"Kelompok lama sudah diganti setelah keputusan pengelola. Buka pemeriksaan laporan dan siapkan pengiriman baru.");
        JSONObject mode=item.optJSONObject("envelope").optJSONObject("packet").optJSONObject("deltaMode"); require(mode!=null,"Antrean ini bukan pengiriman bertahap.");
        String batchId=mode.optString("batchId");TreeMap<Integer,String> siblings=new TreeMap<>();
        for(String candidateId : queueIds(item.optString("site"))){JSONObject candidate=get(candidateId);JSONObject candidateMode=candidate.optJSONObject("envelope").optJSONObject("packet").optJSONObject("deltaMode");
            if(candidateMode==null||!candidateMode.optString("batchId").equals(batchId))continue;
            require(queueMatches(candidate)&&candidate.optString("origin").equals(item.optString("origin"))&&candidate.optString("projectId").equals(item.optString("projectId"))&&
                    candidateMode.optInt("batchCount")==mode.optInt("batchCount")&&siblings.put(candidateMode.optInt("batchIndex"),candidateId)==null,"Kelompok antrean berubah atau memiliki bagian ganda.");}
        // A missing part stops delivery before anything is sent.
        require(siblings.size()==mode.optInt("batchCount"),"Belum semua bagian kelompok tersedia. Sumber dan antrean tetap disimpan.");
        // Parts are delivered in batch order; the first unconfirmed part stops the run.
        int complete=0; String message="";
        for(int index=1;index<=siblings.size();index++){String childId=siblings.get(index);require(childId!=null,"Urutan kelompok tidak lengkap.");JSONObject child=get(childId);
            if(requiresServerCheck(childId))child=delivery(childId,child.optInt("revision"),"lookup");
            if(child.optString("state").equals("conflict")){message=child.optString("message","Periksa keputusan konflik bersama pengelola sebelum melanjutkan kelompok.");break;}
            if(!receiptMatches(child,child.optJSONObject("receipt")))child=delivery(childId,child.optInt("revision"),"send");
            if(receiptMatches(child,child.optJSONObject("receipt"))&&!requiresServerCheck(childId))complete++;
            else{message=child.optString("message","Bagian ini belum dikonfirmasi; lanjutkan kelompok yang sama setelah jaringan siap.");break;}
        }
        return o("batchId",batchId,"received",complete,"total",siblings.size(),"complete",complete==siblings.size(),"message",message);
    }


  /**
   * Accepts only Integer or Long values from 1 to 1,000,000; a floating-point 3.0 is rejected
   * although it is integral.
   */
  private static boolean versionNumber(Object value) {
    return (value instanceof Integer || value instanceof Long) && ((Number) value).longValue() > 0 && ((Number) value).longValue() <= 1_000_000;
  }

  /**
   * A base receipt has exactly the three keys id, version and contentHash, with a lowercase UUID,
   * a valid version and a sha256 digest.
   */
  private static boolean baseShape(JSONObject base) {
    if (base == null || base.length() != 3) return false;
    Object id = base.opt("id");
    Object hash = base.opt("contentHash");
    return id instanceof String text && text.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}") && versionNumber(base.opt("version"))
        && hash instanceof String digest && digest.matches("sha256:[a-f0-9]{64}");
  }

  /**
   * Searches a value recursively for test markers: marker words in any string, or an isQA or qa
   * key set to true. photoField is passed into photo collections so that their image payload
   * fields are not scanned.
   */
  private static boolean qaEvidence(Object value, boolean photoField) {
    if (value instanceof String text) return QA_MARKER.matcher(text).find();
    if (value instanceof JSONArray array) {
      for (int index = 0; index < array.length(); index++) if (qaEvidence(array.opt(index), photoField)) return true;
    } else if (value instanceof JSONObject object) {
      for (var keys = object.keys(); keys.hasNext();) {
        String key = keys.next();
        Object entry = object.opt(key);
        // Photo payload URLs are skipped so image data cannot trigger a QA marker.
        if (photoField && (key.equals("dataUrl") || key.equals("url"))) continue;
        if ((key.equals("isQA") || key.equals("qa")) && Boolean.TRUE.equals(entry)) return true;
        if (qaEvidence(entry, PHOTO_FIELDS.contains(key) || key.equals("productPhoto"))) return true;
      }
    }
    return false;
  }

  /**
   * A queue item is test data if its envelope says isQA true or a marker is found in its packet; a
   * non-boolean isQA fails.
   */
  static boolean expectedQA(JSONObject queue) {
    JSONObject envelope = queue.optJSONObject("envelope");
    require(envelope != null && (!envelope.has("isQA") || envelope.opt("isQA") instanceof Boolean), "Penanda pengujian antrean tidak valid.");
    return Boolean.TRUE.equals(envelope.opt("isQA")) || qaEvidence(envelope.optJSONObject("packet"), false);
  }

  /**
   * Verifies that a queue item is internally consistent: versions in range, an id derived from
   * project, packet id and version, envelope and packet matching the item's identity fields, and
   * the packet hashing to contentHash. A base receipt, if present, must be well-formed and for an
   * earlier version. Any exception reads as a mismatch.
   */
  static boolean queueMatches(JSONObject queue) {
    try {
      JSONObject envelope = queue.optJSONObject("envelope");
      JSONObject packet = envelope.optJSONObject("packet");
      expectedQA(queue);
      if (envelope.has("baseReceipt") && (!baseShape(envelope.optJSONObject("baseReceipt")) || envelope.optJSONObject("baseReceipt").optInt("version") >= queue.optInt("version"))) return false;
      return versionNumber(queue.opt("version")) && versionNumber(packet.opt("version"))
          && queue.optString("id").equals(canonical(new JSONArray().put(queue.optString("projectId")).put(queue.optString("packetId")).put(queue.optInt("version"))))
          && envelope.optString("projectId").equals(queue.optString("projectId")) && packet.optString("id").equals(queue.optString("packetId"))
          && packet.optInt("version") == queue.optInt("version") && packet.optString("site").equals(queue.optString("site"))
          && packet.optString("date").equals(queue.optString("date")) && packet.optString("at").equals(queue.optString("packetAt"))
          && packet.optString("fingerprint").equals(queue.optString("fingerprint")) && hash(packet).equals(queue.optString("contentHash"));
    } catch (Exception error) {
      return false;
    }
  }

  /**
   * Confirms that item is the directly preceding part of current's delta batch: the same identity
   * fields, the recorded predecessor id, the same batch id and count, a batch index one lower and
   * a queue version one lower.
   */
  static boolean batchPredecessorMatches(JSONObject current, JSONObject item) {
    try {
      JSONObject currentDelta = current.optJSONObject("envelope").optJSONObject("packet").optJSONObject("deltaMode");
      JSONObject itemDelta = item.optJSONObject("envelope").optJSONObject("packet").optJSONObject("deltaMode");
      if (currentDelta == null || itemDelta == null || !queueMatches(item)) return false;
      for (String field : List.of("origin", "projectId", "packetId", "site", "date")) if (!current.optString(field).equals(item.optString(field))) return false;
      return current.optString("batchPreviousQueueId").equals(item.optString("id"))
          && currentDelta.optString("batchId").equals(itemDelta.optString("batchId"))
          && currentDelta.optInt("batchCount") == itemDelta.optInt("batchCount")
          && itemDelta.optInt("batchIndex") == currentDelta.optInt("batchIndex") - 1
          && item.optInt("version") == current.optInt("version") - 1;
    } catch (Exception error) {
      return false;
    }
  }

  /**
   * Determines the server receipt a queue item should build on. It finds the latest earlier queue
   * item of the same packet, or the named batch predecessor, uses a reconciliation preview unless
   * a newer predecessor overrides it, and falls back to the cloud-resume basis. Without a matching
   * receipt on the predecessor the item must wait; with one, the predecessor's current local
   * content must still hash to its frozen content.
   */
  private JSONObject localBasis(JSONObject queue) throws Exception {
    String predecessorId = queue.optString("batchPreviousQueueId");
    JSONObject currentDelta = queue.optJSONObject("envelope").optJSONObject("packet").optJSONObject("deltaMode");
    // Parts after the first must name a predecessor, and the first must not.
    if (currentDelta != null) require(currentDelta.optInt("batchIndex") > 1 == !predecessorId.isBlank(), "Urutan dasar kelompok belum lengkap.");
    JSONObject predecessor = null;
    for (String id : predecessorId.isBlank() ? queueIds(queue.optString("site")) : new ArrayList<>(List.of(predecessorId))) {
      JSONObject item = get(id);
      if (item == null) throw new IllegalStateException("Antrean dasar kelompok belum tersedia; periksa hasil pemulihan.");
      // A superseded item is skipped only during a general scan and only when reconciliation
      // confirms the supersession; otherwise the call fails.
      if (item.optString("state").equals("superseded")) {
        require(predecessorId.isBlank() && NativeReconciliation.supersededQueue(store, item), "Dasar kelompok lama telah diganti; siapkan pengiriman baru.");
        continue;
      }
      if (!predecessorId.isBlank()) require(batchPredecessorMatches(queue, item), "Dasar kelompok bukan bagian sebelumnya yang sama; periksa antrean asal.");
      // An untouched pending parent of this batch is not a basis.
      else if (item.optInt("version") == queue.optInt("batchParentVersion") && item.optString("nativeSha256").equals(queue.optString("batchParentSha256"))
          && item.optInt("attempts") == 0 && item.optString("state").equals("pending") && !item.has("receipt")) continue;
      if (item.optString("origin").equals(queue.optString("origin")) && item.optString("projectId").equals(queue.optString("projectId"))
          && item.optString("packetId").equals(queue.optString("packetId")) && item.optString("date").equals(queue.optString("date"))
          && item.optInt("version") < queue.optInt("version") && (predecessor == null || item.optInt("version") > predecessor.optInt("version"))) predecessor = item;
    }
    JSONObject preview = NativeReconciliation.basis(store, queue.optString("origin"), queue.optString("projectId"), queue.optString("packetId"), queue.optString("site"), queue.optString("date"), queue.optInt("version"));
    // The preview wins when no predecessor exists, when the predecessor is the preview's own queue
    // item, or when its version is not above the preview's version floor.
    if (preview != null && (predecessor == null || predecessor.optString("id").equals(preview.optString("queueId")) || predecessor.optInt("version") <= preview.optInt("versionFloor"))) {
      if (requiresServerCheck(preview.optString("queueId"))) return restoredBasis(preview.optString("queueId"), true);
      JSONObject origin = get(preview.optString("queueId"));
      JSONObject reconciliation = origin == null ? null : origin.optJSONObject("reconciliation");
      require(reconciliation != null && reconciliation.optString("state").equals("applied") && reconciliation.optString("previewId").equals(preview.optString("id"))
          && reconciliation.optString("proofHash").equals(preview.optString("proofHash")), "Dasar penyelarasan belum terikat pada hasil antrean asal. Periksa kembali pilihan pengelola; catatan dan foto tetap disimpan.");
      JSONObject receipt = preview.optJSONObject("receipt");
      JSONObject currentPacket = NativeField.exportPacket(store, queue.optString("site"), queue.optString("date"), queue.optInt("version"));
      // The reconciled receipt must fit this item, and the packet must have been exported no
      // earlier than the reconciliation was applied.
      require(currentReceiptMatches(queue, receipt) && receipt.optString("packetId").equals(queue.optString("packetId")) && preview.optString("wireHash").equals(receipt.optString("contentHash"))
          && !Instant.parse(currentPacket.optString("at")).isBefore(Instant.parse(preview.optString("appliedAt"))),
          "Paket ini dibuat sebelum penyelarasan atau bukti penyelarasannya berbeda. Siapkan paket baru dari catatan yang sudah disamakan.");
      return o("baseReceipt", pick(receipt, "id", "version", "contentHash"));
    }
    if (predecessor == null) {
      JSONObject resumeBase = NativeOwnCloudResume.basis(store, queue);
      return resumeBase == null ? o() : o("baseReceipt", resumeBase);
    }
    require(queueMatches(predecessor), "Isi antrean sebelumnya berubah. Catatan dan foto tetap disimpan; periksa sumbernya.");
    if (requiresServerCheck(predecessor.optString("id"))) return restoredBasis(predecessor.optString("id"), false);
    // An unconfirmed predecessor is not guessed at: the item waits, with a message naming the
    // predecessor version.
    if (!receiptMatches(predecessor, predecessor.optJSONObject("receipt"))) {
      return o("waitingFor", predecessor.optString("id"), "message", "Periksa status atau selesaikan antrean versi " + predecessor.optInt("version")
          + " dahulu. Paket ini dan fotonya tetap tersimpan; basis koreksi tidak diubah otomatis.");
    }
    // Re-adapts the predecessor's version from current local data and compares it with the frozen
    // copy, so local history edits made after sending are detected.
    String currentHash = hash(adaptForFrozenVerification(NativeField.exportPacket(store, queue.optString("site"), queue.optString("date"), predecessor.optInt("version")), predecessor.optJSONObject("envelope").optJSONObject("packet")));
    require(currentHash.equals(predecessor.optString("contentHash")), "Riwayat sumber lokal berbeda dari versi server yang menjadi dasar. Periksa konflik; paket dan foto tetap tersedia.");
    return o("baseReceipt", o("id", predecessor.optJSONObject("receipt").optString("id"), "version", predecessor.optJSONObject("receipt").optInt("version"), "contentHash", predecessor.optJSONObject("receipt").optString("contentHash")));
  }

  /**
   * Rebuilds a packet like adapt, then drops fields the frozen copy lacks: photos, history and
   * revisions on tasks, revisions on stocks and profiles, and empty transfer, stocktake and
   * reconciliation arrays. A frozen copy without those fields can then hash equal to the current
   * export of the same data.
   */
  private static JSONObject adaptForFrozenVerification(JSONObject current, JSONObject frozen) throws Exception {
    JSONObject packet = adaptBusiness(current);
    JSONObject currentSnapshot = packet.optJSONObject("snapshot");
    JSONObject frozenSnapshot = frozen.optJSONObject("snapshot");
    JSONObject currentLogistics = currentSnapshot.optJSONObject("evidence").optJSONObject("logistics");
    JSONObject frozenLogistics = frozenSnapshot.optJSONObject("evidence").optJSONObject("logistics");
    JSONArray currentTasks = currentSnapshot.optJSONObject("evidence").optJSONArray("tasks");
    JSONArray frozenTasks = frozenSnapshot.optJSONObject("evidence").optJSONArray("tasks");
    for (int index = 0; currentTasks != null && frozenTasks != null && index < currentTasks.length(); index++) {
      JSONObject task = currentTasks.optJSONObject(index);
      for (int frozenIndex = 0; frozenIndex < frozenTasks.length(); frozenIndex++) {
        JSONObject frozenTask = frozenTasks.optJSONObject(frozenIndex);
        if (frozenTask.optString("id").equals(task.optString("id"))) for (String field : List.of("photos", "history", "revisions")) if (!frozenTask.has(field)) task.remove(field);
      }
    }
    if (currentLogistics != null && frozenLogistics != null) {
      for (String field : List.of("stocks", "profiles")) {
        JSONArray currentRows = currentLogistics.optJSONArray(field);
        JSONArray frozenRows = frozenLogistics.optJSONArray(field);
        for (int index = 0; currentRows != null && frozenRows != null && index < currentRows.length(); index++) {
          JSONObject row = currentRows.optJSONObject(index);
          for (int frozenIndex = 0; frozenIndex < frozenRows.length(); frozenIndex++) {
            JSONObject frozenRow = frozenRows.optJSONObject(frozenIndex);
            if (frozenRow.optString("id").equals(row.optString("id")) && !frozenRow.has("revisions")) row.remove("revisions");
          }
        }
      }
    }
    if (currentLogistics != null && frozenLogistics != null) {
      for (String field : List.of("transfers", "stocktakes", "reconciliations")) {
        JSONArray rows = currentLogistics.optJSONArray(field);
        if (!frozenLogistics.has(field) && rows != null && rows.length() == 0) currentLogistics.remove(field);
      }
    }
    if (current.has("nativeRecoverySchema")) {
      require(current.optInt("nativeRecoverySchema") == 1, "Versi data pemulihan paket belum didukung.");
      NativeJson.put(packet, "nativeRecovery", NativeRecovery.exportCapsule(current, packet));
    }
    NativePacketBatch.attach(current, packet);
    return packet;
  }

  /**
   * Basis used when the source receipt came from a backup: the item waits, with instructions to
   * check the origin queue against the server first.
   */
  private static JSONObject restoredBasis(String queueId, boolean preview) {
    return o("waitingFor", queueId, "message", preview
        ? "Dasar penyelarasan berasal dari cadangan. Buka antrean asal lalu periksa kembali pilihan pengelola ke server sebelum memakai dasar koreksi."
        : "Tanda terima sebelumnya berasal dari cadangan. Buka antrean asal lalu pilih Periksa status versi ini sebelum memakai dasar koreksi. Catatan dan foto tetap disimpan.");
  }

  /**
   * Recomputes the basis and requires the stored base receipt to equal it exactly, so a queued
   * correction cannot point at another server version than local history supports. Items without a
   * base receipt pass unchanged.
   */
  private void verifyAttachedBase(JSONObject queue) throws Exception {
    JSONObject envelope = queue.optJSONObject("envelope");
    if (!envelope.has("baseReceipt")) return;
    JSONObject expected = localBasis(queue);
    JSONObject actual = envelope.optJSONObject("baseReceipt");
    require(baseShape(actual) && expected.has("baseReceipt") && canonical(actual).equals(canonical(expected.optJSONObject("baseReceipt"))),
        "Acuan koreksi antrean berbeda dari tanda terima sumber lokal yang terverifikasi. Paket dan foto tetap disimpan; jangan mengganti basis dengan versi server terbaru.");
  }

  /**
   * Checks receipt structure: UUID ids, string project, site and date, a valid version, a sha256
   * digest, a parseable acceptedAt and a boolean isQA. A receipt flagged as a simulation is
   * rejected.
   */
  private static boolean receiptShape(JSONObject receipt) {
    try {
      Object id = receipt.opt("id");
      Object packetId = receipt.opt("packetId");
      Object hash = receipt.opt("contentHash");
      if (!(id instanceof String text) || !text.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")
          || !(packetId instanceof String packet) || !packet.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")
          || !(receipt.opt("projectId") instanceof String) || !(receipt.opt("site") instanceof String) || !(receipt.opt("date") instanceof String)
          || !versionNumber(receipt.opt("version")) || !(hash instanceof String digest) || !digest.matches("sha256:[a-f0-9]{64}")) return false;
      Object acceptedAt = receipt.opt("acceptedAt");
      // Instant.parse throws on a bad time and the catch turns that into false; the null
      // comparison never decides the result.
      if (!(acceptedAt instanceof String stamp) || Instant.parse(stamp) == null || !(receipt.opt("isQA") instanceof Boolean)) return false;
      if (receipt.has("isSimulation")) {
        if (!(receipt.opt("isSimulation") instanceof Boolean)) return false;
        if (receipt.optBoolean("isSimulation")) return false;
      }
      return true;
    } catch (Exception error) {
      return false;
    }
  }

  /**
   * The receipt fits this queue item's project, site, date and QA mode; callers compare packet,
   * version and hash separately.
   */
  private static boolean currentReceiptMatches(JSONObject queue, JSONObject receipt) {
    try {
      return receiptShape(receipt) && receipt.optString("projectId").equals(queue.optString("projectId"))
          && receipt.optString("site").equals(queue.optString("site")) && receipt.optString("date").equals(queue.optString("date"))
          && receipt.optBoolean("isQA") == expectedQA(queue);
    } catch (Exception error) {
      return false;
    }
  }

  /**
   * Comparable receipt core; extra server fields such as archive or wall-read data are ignored.
   */
  private static JSONObject currentReceipt(JSONObject receipt) {
    return pick(receipt, "id", "projectId", "packetId", "site", "date", "version", "contentHash", "acceptedAt", "isQA");
  }

  private static boolean sameCurrentReceipt(JSONObject left, JSONObject right) {
    return left != null && right != null && canonical(currentReceipt(left)).equals(canonical(currentReceipt(right)));
  }

  /**
   * Non-blank text within the length limit and free of every control character, newline included.
   */
  private static boolean boundedReviewText(Object value, int maximum) {
    return value instanceof String text && !text.isBlank() && text.length() <= maximum && !text.matches(".*[\\p{Cntrl}].*");
  }

  /**
   * Reasons may contain newlines and tabs but no other control characters, up to 2000 characters.
   */
  private static boolean boundedReviewReason(Object value) {
    return value instanceof String text && !text.isBlank() && text.length() <= 2000
        && !Pattern.compile("[\\p{Cntrl}&&[^\\n\\t]]").matcher(text).find();
  }

  private static boolean reviewStamp(Object value) {
    try {
      return value instanceof String text && text.length() <= 64 && Instant.parse(text) != null;
    } catch (Exception error) {
      return false;
    }
  }

  /**
   * Receipts quoted in a review must fit this queue item and packet and carry a valid acceptance
   * time.
   */
  private static JSONObject conflictReviewReceipt(JSONObject queue, JSONObject receipt) {
    require(currentReceiptMatches(queue, receipt) && receipt.optString("packetId").equals(queue.optString("packetId")) && reviewStamp(receipt.opt("acceptedAt")),
        "Acuan laporan pada pemeriksaan pengelola berbeda dari lokasi, tanggal atau identitas laporan ini.");
    return currentReceipt(receipt);
  }

  /**
   * Validates and normalizes a manager review reply. The conflict must describe this item's
   * candidate version and hash, its QA mode and the base receipt the item was sent on. A resolved
   * review needs a full decision with its result receipt; a pending one must carry an explicit
   * null resolution. When an earlier stored review is given, its id and submission must be
   * unchanged and an accepted decision may not change.
   */
  private static JSONObject conflictReviewCase(JSONObject queue, JSONObject response, JSONObject expected) {
    require(response != null && response.opt("schema") instanceof Integer && response.optInt("schema") == 1,
        "Jawaban pemeriksaan pengelola belum dikenali.");
    JSONObject conflict = response.optJSONObject("conflict");
    require(conflict != null && conflict.opt("id") instanceof String id && id.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")
        && conflict.optString("projectId").equals(queue.optString("projectId")) && conflict.optString("site").equals(queue.optString("site"))
        && conflict.optString("date").equals(queue.optString("date")) && conflict.optString("packetId").equals(queue.optString("packetId"))
        && versionNumber(conflict.opt("candidateVersion")) && conflict.optInt("candidateVersion") == queue.optInt("version")
        && conflict.opt("candidateHash") instanceof String candidateHash && candidateHash.equals(queue.optString("contentHash"))
        && conflict.opt("isQA") instanceof Boolean && conflict.optBoolean("isQA") == expectedQA(queue),
        "Hasil pemeriksaan pengelola belum cocok dengan versi dan foto laporan lokal ini.");
    require(boundedReviewText(conflict.opt("submittedBy"), 160) && boundedReviewText(conflict.opt("submittedName"), 240)
        && reviewStamp(conflict.opt("submittedAt")) && List.of("pending", "resolved").contains(conflict.optString("status")),
        "Identitas pengiriman pemeriksaan belum sah.");
    JSONObject queuedBase = queue.optJSONObject("envelope").optJSONObject("baseReceipt");
    JSONObject reviewedBase = conflictReviewReceipt(queue, conflict.optJSONObject("baseReceipt"));
    JSONObject reviewedCurrent = conflictReviewReceipt(queue, conflict.optJSONObject("currentReceipt"));
    require(baseShape(queuedBase) && reviewedBase.optString("id").equals(queuedBase.optString("id")) && reviewedBase.optInt("version") == queuedBase.optInt("version")
        && reviewedBase.optString("contentHash").equals(queuedBase.optString("contentHash")),
        "Dasar pemeriksaan berbeda dari dasar koreksi semula. Catatan dan foto tetap disimpan.");
    // BDRL is reviewed under its canonical code BDLR.
    require(conflict.opt("canonicalSite") instanceof String canonicalSite
        && canonicalSite.equals(queue.optString("site").equals("BDRL") ? "BDLR" : queue.optString("site")), "Kode lokasi pemeriksaan tidak cocok dengan lokasi laporan.");
    JSONObject normalized = pick(conflict, "id", "projectId", "site", "canonicalSite", "date", "packetId", "candidateVersion", "candidateHash", "status", "submittedBy", "submittedName", "submittedAt", "isQA");
    NativeJson.put(normalized, "baseReceipt", reviewedBase);
    NativeJson.put(normalized, "currentReceipt", reviewedCurrent);
    NativeJson.put(normalized, "resolution", JSONObject.NULL);
    if (conflict.optString("status").equals("resolved")) {
      JSONObject resolution = conflict.optJSONObject("resolution");
      require(resolution != null && List.of("keep_server", "use_candidate").contains(resolution.optString("decision"))
          && boundedReviewReason(resolution.opt("reason")) && boundedReviewText(resolution.opt("reviewedBy"), 160)
          && boundedReviewText(resolution.opt("reviewedName"), 240) && reviewStamp(resolution.opt("reviewedAt")),
          "Keputusan pemeriksaan pengelola belum lengkap atau belum sah.");
      JSONObject normalizedResolution = pick(resolution, "decision", "reason", "reviewedBy", "reviewedName", "reviewedAt");
      NativeJson.put(normalizedResolution, "resultReceipt", conflictReviewReceipt(queue, resolution.optJSONObject("resultReceipt")));
      NativeJson.put(normalized, "resolution", normalizedResolution);
    } else require(conflict.has("resolution") && conflict.isNull("resolution"), "Pemeriksaan yang masih menunggu belum boleh mempunyai keputusan.");
    if (expected != null) {
      require(expected.optString("id").equals(normalized.optString("id")) && expected.optString("submittedBy").equals(normalized.optString("submittedBy"))
          && expected.optString("submittedAt").equals(normalized.optString("submittedAt")), "Identitas pemeriksaan berubah. Bukti pemeriksaan semula tetap disimpan.");
      if (expected.optString("status").equals("resolved")) {
        require(normalized.optString("status").equals("resolved") && canonical(expected.optJSONObject("resolution")).equals(canonical(normalized.optJSONObject("resolution"))),
            "Keputusan yang sudah diterima berbeda dari jawaban terbaru. Bukti sebelumnya tetap disimpan.");
      }
    }
    return normalized;
  }

    /**
     * Raised when the server head moved past the manager's selected result; it carries a copy of
     * the new head receipt so callers can store it.
     */
    private static final class AlignmentHeadChanged extends Exception {
        final JSONObject receipt;

        AlignmentHeadChanged(JSONObject receipt, String message) {
            super(message);
            this.receipt = NativeJson.copy(receipt);
        }
    }

    /**
     * Submits a conflicted queue item for manager review, or looks up the result. The item is
     * first saved with a sending marker at a higher revision, the call runs with an idempotency
     * key derived from the queue id, and the outcome is saved only if the row revision and
     * envelope are still those written before the call. Request failures are recorded in the
     * marker rather than thrown.
     */
    synchronized JSONObject conflictReview(String id, int revision, String mode) throws Exception {
        require(List.of("submit", "lookup").contains(mode), "Pilih kirim untuk diperiksa atau periksa hasil pemeriksaan.");
        JSONObject item = get(id);
        // The caller's revision must match, so a stale screen cannot submit.
        require(item != null && item.optInt("revision") == revision && queueMatches(item), "Antrean laporan berubah. Buka kembali versi tersimpan sebelum memeriksa.");
        require(item.optString("origin").equals(base), "Gunakan alamat layanan asal laporan ini.");
        selected(item.optString("projectId"), item.optString("site"));
        require(!receiptMatches(item, item.optJSONObject("receipt")), "Versi ini sudah mempunyai tanda terima yang sesuai; gunakan pemeriksaan status laporan.");
        JSONObject envelope = item.optJSONObject("envelope");
        JSONObject review = item.optJSONObject("conflictReview");
        JSONObject conflict = review == null ? null : review.optJSONObject("conflict");
        String envelopeHash = hash(envelope);
        require(baseShape(envelope.optJSONObject("baseReceipt")), "Dasar koreksi lokal belum tersedia untuk diajukan. Periksa bersama pengelola; foto dan laporan tetap disimpan.");
        if (review != null) {
            // An existing review must belong to the same envelope and candidate hash, so a changed
            // report cannot reuse an old submission.
            require(review.optInt("schema") == 1 && review.opt("attempts") instanceof Integer a && a >= 0 && a < 1_000_000
                    && review.optString("envelopeHash").equals(envelopeHash) && review.optString("candidateHash").equals(item.optString("contentHash")), "Isi laporan berbeda dari pengajuan pemeriksaan semula. Pengajuan tidak diganti.");
        }
        if (mode.equals("submit")) {
            require(item.optString("state").equals("conflict"), "Periksa status laporan sampai perbedaan dengan server terkonfirmasi dahulu.");
            verifyAttachedBase(item);
        } else {
            require(conflict != null && conflict.optString("id").matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}"), "Belum ada bukti pengajuan pemeriksaan. Kirim laporan untuk diperiksa terlebih dahulu.");
        }
        JSONObject marker = review == null ? o("schema", 1, "attempts", 0, "candidateHash", item.optString("contentHash"), "envelopeHash", envelopeHash) : NativeJson.copy(review);
        NativeJson.put(marker, "state", "sending"); NativeJson.put(marker, "attempts", marker.optInt("attempts") + 1);
        NativeJson.put(marker, "lastAttemptAt", Instant.now().toString()); marker.remove("message");
        // The sending marker is saved before the request, so an interrupted submission leaves a
        // visible attempt count.
        JSONObject sending = NativeJson.copy(item); NativeJson.put(sending, "conflictReview", marker); NativeJson.put(sending, "revision", revision + 1); save(item, sending);
        String state = "failed"; String message; JSONObject updatedCase = null;
        try {
            // The lookup includes the candidate hash, so the server answers for this exact
            // content.
            String path = "/api/work/infrastructure-daily-conflicts" + (mode.equals("lookup") ? "/" + conflict.optString("id") + "?candidateHash=" + enc(item.optString("contentHash")) : "");
            Reply reply = raw(mode.equals("submit") ? "POST" : "GET", path, mode.equals("submit") ? NativeJson.copy(envelope) : null, mode.equals("submit") ? Map.of("Idempotency-Key", "daily-conflict:" + id) : Map.of(), 131_072);
            if (reply.status == 401 || reply.status == 403) { state = "auth_required"; message = "Masuk dengan akun yang mempunyai akses untuk mengirim atau membaca pemeriksaan ini."; }
            else if (reply.status < 200 || reply.status >= 300) { message = message(reply.body, "Hasil belum dapat dipastikan. Pengajuan, laporan dan foto tetap tersimpan; coba pemeriksaan yang sama kembali."); }
            else {
                JSONObject updated = conflictReviewCase(item, reply.body, conflict); updatedCase = updated;
                state = updated.optString("status").equals("resolved") ? "resolved" : "submitted";
                message = state.equals("resolved") ? "Hasil pemeriksaan pengelola diterima. Catatan perangkat tetap disimpan dan belum disamakan otomatis." : "Laporan dan fotonya sudah masuk antrean pemeriksaan pengelola. Laporan server belum diganti oleh pengajuan ini.";
            }
        } catch (Exception ex) { message = message(o("message", ex.getMessage()), "Hasil belum dapat dipastikan. Pengajuan, laporan dan foto tetap tersimpan; coba pemeriksaan yang sama kembali."); }
        active(); JSONObject latest = get(id);
        // If another writer advanced the row during the request, that write stands and this result
        // is dropped.
        require(latest != null && latest.optInt("revision") == sending.optInt("revision") && canonical(latest.optJSONObject("envelope")).equals(canonical(envelope)), "Antrean berubah saat hasil pemeriksaan tiba. Muat ulang; laporan dan foto tidak ditimpa.");
        JSONObject done = NativeJson.copy(latest); JSONObject markerDone = NativeJson.copy(marker);
        NativeJson.put(markerDone, "state", state); NativeJson.put(markerDone, "message", message); NativeJson.put(markerDone, "checkedAt", Instant.now().toString());
        if (updatedCase != null) NativeJson.put(markerDone, "conflict", updatedCase);
        NativeJson.put(done, "conflictReview", markerDone); NativeJson.put(done, "revision", latest.optInt("revision") + 1); save(latest, done);
        return done;
    }

    /**
     * Combines the close check with the caller's continuation check; a null supplier counts as
     * stop.
     */
    private void alignmentActive(BooleanSupplier shouldContinue) {
        active();
        require(shouldContinue != null && shouldContinue.getAsBoolean(), "Halaman pemeriksaan berubah. Periksa kembali pilihan pengelola sebelum menerapkan.");
    }

    /**
     * Loads a queue item for alignment, rechecking revision, integrity, origin and project, and
     * revalidates its stored resolved review against itself.
     */
    private JSONObject alignmentQueue(String id, int revision) {
        JSONObject item = get(id);
        require(item != null && item.optInt("revision") == revision && queueMatches(item), "Antrean atau isi laporan berubah. Buka kembali sebelum menyamakan catatan.");
        require(item.optString("origin").equals(base), "Gunakan alamat layanan asal laporan ini.");
        selected(item.optString("projectId"), item.optString("site"));
        JSONObject review = item.optJSONObject("conflictReview"); JSONObject conflict = review == null ? null : review.optJSONObject("conflict");
        require(conflict != null && conflict.optString("status").equals("resolved") && conflict.optJSONObject("resolution") != null, "Periksa hasil keputusan pengelola terlebih dahulu.");
        conflictReviewCase(item, o("schema", 1, "conflict", conflict), conflict);
        return item;
    }

    /**
     * Fetches the manager-selected packet for a resolved review. A 409 with ALIGNMENT_HEAD_CHANGED
     * becomes AlignmentHeadChanged carrying the server's current receipt. Otherwise the reply must
     * be for the current actor, the selected receipt must equal the decision's result receipt, the
     * head must match the review's current receipt, and the packet must be ready, within 16 MiB
     * and hash to the selected receipt.
     */
    private JSONObject selectedForAlignment(JSONObject item, String actorId, JSONObject headReceipt) throws Exception {
        JSONObject review = item.optJSONObject("conflictReview"); JSONObject conflict = review.optJSONObject("conflict"); JSONObject expected = conflict.optJSONObject("resolution").optJSONObject("resultReceipt");
        String path = "/api/work/infrastructure-daily-conflicts/" + conflict.optString("id") + "/selected?candidateHash=" + enc(item.optString("contentHash")) + "&resultReceiptId=" + enc(expected.optString("id")) + "&resultHash=" + enc(expected.optString("contentHash"));
        if (headReceipt != null) path += "&historicalResult=1&headReceiptId=" + enc(headReceipt.optString("id")) + "&headVersion=" + headReceipt.optInt("version") + "&headHash=" + enc(headReceipt.optString("contentHash"));
        Reply reply = raw("GET", path, null, Map.of(), android.R.raw.loaderror);
        if (reply.status == 401 || reply.status == 403) throw new IllegalStateException("Masuk kembali dengan akun yang berhak membaca keputusan ini. Catatan perangkat tetap disimpan.");
        if (reply.status == 409 && reply.body.optString("code").equals("ALIGNMENT_HEAD_CHANGED")) {
            JSONObject currentReceipt = reply.body.optJSONObject("currentReceipt"); require(currentReceiptMatches(item, currentReceipt) && currentReceipt.optString("packetId").equals(item.optString("packetId")), "Bukti perubahan server belum cocok. Catatan perangkat tetap disimpan.");
            throw new AlignmentHeadChanged(currentReceipt(currentReceipt), "Server sudah memiliki versi " + currentReceipt.optInt("version") + ". Pilihan pengelola versi " + expected.optInt("version") + " belum diterapkan; tinjau pilihan sebelumnya secara khusus bila hendak memakainya sebagai dasar koreksi.");
        }
        require(reply.status >= 200 && reply.status < 300, message(reply.body, "Pilihan pengelola belum dapat diambil. Tidak ada catatan perangkat yang diubah."));
        JSONObject response = reply.body; require(response.optString("actorId").equals(actorId) && actor != null && actor.optString("id").equals(actorId) && reviewStamp(response.opt("readAt")), "Akun atau bukti pemeriksaan berubah. Periksa kembali pilihan pengelola.");
        JSONObject updatedCase = conflictReviewCase(item, response, conflict); JSONObject selectedProof = response.optJSONObject("selected");
        JSONObject selectedReceipt = selectedProof == null ? null : selectedProof.optJSONObject("receipt"); JSONObject packet = selectedProof == null ? null : selectedProof.optJSONObject("packet"); JSONObject currentHead = response.optJSONObject("headReceipt");
        require(receiptShape(selectedReceipt) && currentReceiptMatches(item, selectedReceipt) && selectedReceipt.optString("packetId").equals(item.optString("packetId"))
                && canonical(pick(selectedReceipt, "id", "version", "contentHash")).equals(canonical(pick(expected, "id", "version", "contentHash"))) && currentReceiptMatches(item, currentHead) && currentHead.optString("packetId").equals(item.optString("packetId"))
                && canonical(currentReceipt(updatedCase.optJSONObject("currentReceipt"))).equals(canonical(currentReceipt(currentHead))), "Versi hasil keputusan berbeda atau bukti server berubah. Catatan perangkat belum diubah.");
        // The server changed since the decision when the head receipt differs from the selected
        // one; historicalResult must then be true and that head must have been acknowledged by the
        // caller.
        boolean serverChanged = !canonical(currentReceipt(currentHead)).equals(canonical(currentReceipt(selectedReceipt)));
        require(response.opt("historicalResult") instanceof Boolean historical && historical == serverChanged && (!serverChanged || headReceipt != null) && (headReceipt == null ? !serverChanged : canonical(currentReceipt(currentHead)).equals(canonical(currentReceipt(headReceipt)))), "Server berubah dari versi yang telah dikonfirmasi. Periksa kembali sebelum menyamakan catatan.");
        require(packet != null && packet.toString().getBytes(StandardCharsets.UTF_8).length <= 16 * 1024 * 1024 && packet.optString("id").equals(selectedReceipt.optString("packetId")) && packet.optInt("version") == selectedReceipt.optInt("version")
                && packet.optString("site").equals(selectedReceipt.optString("site")) && packet.optString("date").equals(selectedReceipt.optString("date")) && packet.optString("status").equals("ready")
                && hash(packet).equals(selectedReceipt.optString("contentHash")), "Isi atau foto pilihan pengelola belum cocok dengan bukti server. Tidak ada catatan yang diterapkan.");
        return o("receipt", currentReceipt(selectedReceipt), "packet", packet, "conflict", updatedCase, "actorId", actorId, "headReceipt", currentReceipt(currentHead), "historicalResult", serverChanged);
    }

    synchronized JSONObject prepareReconciliation(String id, int revision, BooleanSupplier shouldContinue) throws Exception {
        return prepareReconciliation(id, revision, shouldContinue, false);
    }

    synchronized JSONObject prepareHistoricalReconciliation(String id, int revision, BooleanSupplier shouldContinue) throws Exception {
        return prepareReconciliation(id, revision, shouldContinue, true);
    }

    /**
     * Prepares a reconciliation preview from the manager's choice. An applied reconciliation is
     * returned at once, after a backup recheck if required. A historical preparation needs a
     * previously recorded head receipt. The item is saved as checking, the selected packet is
     * fetched and previewed, and the result or failure marker is saved only if the row is
     * unchanged.
     */
    private JSONObject prepareReconciliation(String id, int revision, BooleanSupplier shouldContinue, boolean historicalAcknowledged) throws Exception {
        alignmentActive(shouldContinue); JSONObject item = alignmentQueue(id, revision);
        JSONObject existing = item.optJSONObject("reconciliation");
        if (existing != null && existing.optString("state").equals("applied")) {
            if (requiresServerCheck(id)) recheckRestoredAlignment(item, existing, shouldContinue);
            return item;
        }
        JSONObject allowedHead = historicalAcknowledged && existing != null ? existing.optJSONObject("headReceipt") : null;
        if (historicalAcknowledged) require(allowedHead != null && currentReceiptMatches(item, allowedHead) && allowedHead.optString("packetId").equals(item.optString("packetId"))
                && (existing.optString("state").equals("head_changed") || existing.optBoolean("historicalResult")), "Periksa perubahan server dahulu, lalu konfirmasi khusus pilihan pengelola sebelumnya.");
        JSONObject checking = NativeJson.copy(item); NativeJson.put(checking, "reconciliation", o("schema", 1, "state", "checking", "message", "Sedang memeriksa isi dan foto pilihan pengelola."));
        NativeJson.put(checking, "revision", revision + 1); save(item, checking);
        JSONObject marker;
        try {
            JSONObject session = checkSession(); selected(item.optString("projectId"), item.optString("site")); String actorId = session.optString("id");
            JSONObject proof = selectedForAlignment(checking, actorId, allowedHead); alignmentActive(shouldContinue);
            JSONObject preview = NativeReconciliation.prepare(store, checking, proof.optJSONObject("receipt"), proof.optJSONObject("packet")); alignmentActive(shouldContinue);
            String state = preview.optString("state"); require(List.of("preview", "blocked").contains(state), "Pratinjau penyelarasan belum dikenali.");
            marker = o("schema", 1, "state", state, "previewId", preview.optString("id"), "selectedReceipt", proof.optJSONObject("receipt"), "headReceipt", proof.optJSONObject("headReceipt"), "historicalResult", proof.optBoolean("historicalResult"), "actorId", actorId, "preview", preview.optJSONObject("preview"), "blockers", preview.optJSONArray("blockers"), "message", state.equals("preview") ? "Pilihan pengelola siap diperiksa. Catatan perangkat belum diubah." : preview.optString("message", "Ada catatan baru, draf atau sumber yang belum dapat disamakan dengan aman. Catatan dan foto perangkat tetap disimpan."));
        } catch (Exception ex) {
            alignmentActive(shouldContinue);
            // A moved server head is stored as head_changed with the new head receipt; any other
            // failure becomes a failed marker.
            marker = ex instanceof AlignmentHeadChanged changed ? alignmentHeadState(item, changed) : o("schema", 1, "state", "failed", "message", message(o("message", ex.getMessage()), "Pilihan pengelola belum dapat diperiksa. Catatan dan foto lama tetap tersimpan."));
        }
        alignmentActive(shouldContinue); JSONObject latest = get(id);
        // The result is saved only on top of the checking revision written above.
        require(latest != null && latest.optInt("revision") == checking.optInt("revision") && canonical(latest.optJSONObject("envelope")).equals(canonical(item.optJSONObject("envelope"))), "Antrean berubah selama pemeriksaan. Periksa kembali; sumber perangkat tidak ditimpa.");
        JSONObject done = NativeJson.copy(latest); NativeJson.put(done, "reconciliation", marker);
        if (marker.optJSONObject("headReceipt") != null) NativeJson.put(done, "currentReceipt", marker.optJSONObject("headReceipt"));
        NativeJson.put(done, "revision", latest.optInt("revision") + 1); save(latest, done); return done;
    }

    /**
     * For a reconciliation restored from backup, refetches the selection and requires the stored
     * applied proof to seal correctly and to match the server's packet hash and receipt before the
     * backup check is confirmed.
     */
    private void recheckRestoredAlignment(JSONObject item, JSONObject prepared, BooleanSupplier shouldContinue) throws Exception {
        JSONObject session = checkSession(); selected(item.optString("projectId"), item.optString("site")); String actorId = session.optString("id");
        boolean historical = prepared.optBoolean("historicalResult");
        JSONObject proof = selectedForAlignment(item, actorId, historical ? prepared.optJSONObject("headReceipt") : null);
        JSONObject preview = NativeReconciliation.get(store, prepared.optString("previewId")); JSONObject backupProof = preview == null ? null : preview.optJSONObject("proof");
        require(preview != null && preview.optString("state").equals("applied") && preview.optString("queueId").equals(item.optString("id")) && backupProof != null, "Riwayat penyelarasan cadangan belum lengkap. Catatan dan foto tidak diubah.");
        // The proof hash is computed over the proof without that field, so an altered proof fails
        // the comparison.
        JSONObject unsealed = NativeJson.copy(backupProof); unsealed.remove("proofHash");
        require(hash(unsealed).equals(backupProof.optString("proofHash")) && backupProof.optString("proofHash").equals(prepared.optString("proofHash")) && backupProof.optString("wireHash").equals(hash(proof.optJSONObject("packet"))) && sameCurrentReceipt(backupProof.optJSONObject("receipt"), proof.optJSONObject("receipt")) && sameCurrentReceipt(prepared.optJSONObject("selectedReceipt"), proof.optJSONObject("receipt")), "Bukti penyelarasan cadangan berbeda dari pilihan server. Riwayat asli tetap disimpan.");
        for (String field : List.of("origin", "projectId", "packetId", "site", "date")) require(backupProof.optString(field).equals(item.optString(field)), "Cakupan riwayat penyelarasan cadangan berbeda.");
        alignmentActive(shouldContinue); JSONObject latest = get(item.optString("id"));
        require(latest != null && latest.optInt("revision") == item.optInt("revision") && canonical(latest.optJSONObject("envelope")).equals(canonical(item.optJSONObject("envelope"))), "Antrean berubah selama pemeriksaan cadangan."); confirmRestoredSelection(item, proof.optJSONObject("receipt"));
    }

    /**
     * Clears the backup-check flag only when the selection fits this item and does not contradict
     * a receipt that already matches it.
     */
    private void confirmRestoredSelection(JSONObject item, JSONObject selectedReceipt) {
        if (!requiresServerCheck(item.optString("id"))) return;
        require(currentReceiptMatches(item, selectedReceipt) && selectedReceipt.optString("packetId").equals(item.optString("packetId")) && (!receiptMatches(item, item.optJSONObject("receipt")) || receiptMatches(item, selectedReceipt)), "Tanda terima kandidat dari cadangan berbeda dari hasil pilihan server. Pilih Periksa status versi ini terlebih dahulu; bukti lama tidak diambil alih.");
        NativeBackup.confirmServerCheck(store, item.optString("id"));
    }

    private static JSONObject alignmentHeadState(JSONObject item, AlignmentHeadChanged changed) {
        return o("schema", 1, "state", "head_changed", "selectedReceipt", item.optJSONObject("conflictReview").optJSONObject("conflict").optJSONObject("resolution").optJSONObject("resultReceipt"), "headReceipt", changed.receipt, "message", changed.getMessage());
    }

    /**
     * Applies a prepared preview. The preview id must match, the actor must be the one who
     * prepared it, and a fresh selection must still equal the previewed receipt; a moved head is
     * saved as head_changed instead. The local change, the applied marker and any backup-check
     * confirmation are written in one transaction after the row revision is rechecked.
     */
    synchronized JSONObject applyReconciliation(String queueId, int revision, String fingerprint, BooleanSupplier current) throws Exception {
        alignmentActive(current);
        var queue = alignmentQueue(queueId, revision);
        var session = queue.optJSONObject("reconciliation");
        require(session != null && session.optString("previewId").equals(fingerprint), "Pratinjau berubah. Periksa kembali isi pilihan pengelola.");
        if (session.optString("state").equals("applied")) return queue;
        require(session.optString("state").equals("preview"), "Periksa pilihan pengelola sampai pratinjau siap terlebih dahulu.");
        var user = checkSession();
        require(user.optString("id").equals(session.optString("actorId")), "Akun pemeriksa berubah. Ambil pratinjau baru sebelum menyamakan catatan.");
        selected(queue.optString("projectId"), queue.optString("site"));
        JSONObject fresh;
        try {
            fresh = selectedForAlignment(queue, user.optString("id"), session.optBoolean("historicalResult") ? session.optJSONObject("headReceipt") : null);
        } catch (AlignmentHeadChanged changed) {
            alignmentActive(current);
            var latest = get(queueId);
            require(latest != null && latest.optInt("revision") == revision, "Antrean berubah. Periksa kembali.");
            var changedSession = NativeJson.copy(latest);
            NativeJson.put(changedSession, "reconciliation", alignmentHeadState(latest, changed));
            NativeJson.put(changedSession, "currentReceipt", changed.receipt);
            NativeJson.put(changedSession, "revision", revision + 1);
            save(latest, changedSession);
            return changedSession;
        }
        require(canonical(currentReceipt(fresh.optJSONObject("receipt"))).equals(canonical(currentReceipt(session.optJSONObject("selectedReceipt")))), "Versi pilihan pengelola berubah. Periksa kembali sebelum menyamakan catatan.");
        alignmentActive(current);

        var database = store.getWritableDatabase();
        JSONObject next;
        database.beginTransaction();
        try {
            var latest = get(queueId);
            // Rechecked inside the transaction, so the apply runs on exactly the revision that was
            // previewed.
            require(latest != null && latest.optInt("revision") == revision && canonical(latest.optJSONObject("envelope")).equals(canonical(queue.optJSONObject("envelope"))), "Antrean berubah selama pemeriksaan. Penyelarasan dibatalkan.");
            alignmentActive(current);
            var applied = NativeReconciliation.apply(store, latest, fingerprint);
            alignmentActive(current);
            var appliedSession = NativeJson.copy(session);
            NativeJson.put(appliedSession, "state", "applied");
            NativeJson.put(appliedSession, "appliedAt", applied.optString("appliedAt"));
            NativeJson.put(appliedSession, "proofHash", applied.optString("proofHash"));
            NativeJson.put(appliedSession, "message", "Catatan dan foto perangkat sudah mengikuti pilihan pengelola. Isi sebelumnya tetap tersimpan; Anda dapat melanjutkan edit dan menyiapkan paket baru.");
            next = NativeJson.copy(latest);
            NativeJson.put(next, "reconciliation", appliedSession);
            NativeJson.put(next, "revision", revision + 1);
            save(latest, next);
            confirmRestoredSelection(queue, fresh.optJSONObject("receipt"));
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return next;
    }

    private JSONObject stored(NativeLargeText.Document document, String id) {
        return stored(store, document, id);
    }

    /**
     * Reads one large-text document from the same database inside a NativeLargeText snapshot; a
     * missing row gives null and unparseable JSON becomes IllegalStateException.
     */
    private JSONObject stored(NativeStore owner, NativeLargeText.Document document, String id) {
        sameReadStore(owner);
        var database = owner.getReadableDatabase();
        return NativeLargeText.snapshot(database, () -> {
            var text = NativeLargeText.read(database, document, "id=?", new String[] {id});
            if (text == null) return null;
            try {
                return new JSONObject(text);
            } catch (JSONException failure) {
                throw new IllegalStateException("Dokumen kantor lokal tidak dapat dibaca; sumber tetap disimpan.", failure);
            }
        });
    }

    private JSONArray storedRows(NativeLargeText.Document document, String where, String[] args, String order) {
        return storedRows(store, document, where, args, order);
    }

    /**
     * Lists ids matching the clause in the given order and reads each document within one
     * snapshot; a listed id whose document cannot be read fails the whole call. where and order
     * are placed into the SQL text, and callers in this class pass fixed strings for them while
     * values go through args.
     */
    private JSONArray storedRows(NativeStore owner, NativeLargeText.Document document, String where, String[] args, String order) {
        sameReadStore(owner);
        var database = owner.getReadableDatabase();
        return NativeLargeText.snapshot(database, () -> {
            var ids = new java.util.ArrayList<String>();
            try (var cursor = database.rawQuery("SELECT id FROM " + document.table
                    + " WHERE " + where + " ORDER BY " + order, args)) {
                while (cursor.moveToNext()) ids.add(cursor.getString(0));
            }
            var output = new JSONArray();
            for (var id : ids) {
                var value = stored(owner, document, id);
                require(value != null, "Dokumen kantor lokal belum lengkap; sumber tetap disimpan.");
                output.put(value);
            }
            return output;
        });
    }

    JSONObject get(String id) {
        return stored(NativeLargeText.Document.OFFICE_QUEUE, id);
    }

    boolean requiresServerCheck(String id) {
        return NativeBackup.requiresServerCheck(store, id);
    }

    /**
     * Newest date first, unlike queueIds.
     */
    JSONArray list(String site) {
        return storedRows(NativeLargeText.Document.OFFICE_QUEUE, "site=?", new String[] {site}, "date DESC,id");
    }

    /**
     * Writes a queue item. With no previous value it inserts and fails on an existing id;
     * otherwise the update succeeds only if the stored revision still equals the previous one, so
     * two writers cannot both save from the same revision.
     */
    private void save(JSONObject before, JSONObject after) {
        active();
        ContentValues values = new ContentValues();
        values.put("id", after.optString("id"));
        values.put("origin", after.optString("origin"));
        values.put("site", after.optString("site"));
        values.put("date", after.optString("date"));
        values.put("revision", after.optInt("revision"));
        values.put("data", after.toString());
        var database = store.getWritableDatabase();
        if (before == null) database.insertOrThrow("office_queue", null, values);
        else require(database.update("office_queue", values, "id=? AND revision=?",
                new String[] {before.optString("id"), String.valueOf(before.optInt("revision"))}) == 1,
                "Antrean sudah berubah. Buka kembali status terbaru.");
    }

    /**
     * Checks that a receipt confirms this exact queue item: it fits the item and repeats its delta
     * mode, packet id, version and content hash. An optional wall read time may not precede
     * acceptance. An optional office archive must repeat the hash and give a relative path of at
     * most 600 characters without colons, backslashes, control characters, or empty, dot or padded
     * segments. Example: a/b.pdf passes; ../b.pdf and a//b.pdf fail.
     */
    static boolean receiptMatches(JSONObject queue, JSONObject receipt) {
        try {
            var queueEnvelope = queue.optJSONObject("envelope");
            var packet = queueEnvelope.optJSONObject("packet");
            if (!currentReceiptMatches(queue, receipt)
                    || (packet.has("deltaMode") && !canonical(packet.optJSONObject("deltaMode")).equals(canonical(receipt.optJSONObject("deltaMode"))))
                    || !receipt.optString("packetId").equals(queue.optString("packetId"))
                    || receipt.optInt("version") != queue.optInt("version")
                    || !receipt.optString("contentHash").equals(queue.optString("contentHash")))
                return false;
            var acceptedAt = java.time.Instant.parse(receipt.getString("acceptedAt"));
            if (!receipt.isNull("wallReadAt") && receipt.has("wallReadAt")
                    && (!(receipt.opt("wallReadAt") instanceof String)
                    || java.time.Instant.parse(receipt.getString("wallReadAt")).isBefore(acceptedAt))) return false;
            if (receipt.has("officeArchive") && receipt.opt("officeArchive") != JSONObject.NULL
                    && !(receipt.opt("officeArchive") instanceof JSONObject)) return false;
            var archive = receipt.optJSONObject("officeArchive");
            if (archive == null) return true;
            if (!(archive.opt("archivedAt") instanceof String)
                    || !(archive.opt("relativePath") instanceof String)
                    || !(archive.opt("contentHash") instanceof String)) return false;
            java.time.Instant.parse(archive.getString("archivedAt"));
            var relativePath = archive.getString("relativePath");
            return archive.getString("contentHash").equals(receipt.getString("contentHash"))
                    && !relativePath.isBlank()
                    && relativePath.length() <= 600
                    && !relativePath.matches(".*[:\\\\\\p{Cntrl}].*")
                    && !relativePath.startsWith("/")
                    && !java.util.Arrays.stream(relativePath.split("/", -1)).anyMatch(segment ->
                    segment.isBlank() || segment.equals(".") || segment.equals("..")
                            || !segment.equals(segment.trim()));
        } catch (Exception ignored) {
            return false;
        }
    }

    private String confirmationAccount() {
        return NativeAccountStorage.activeAccountId(store.context());
    }

    /**
     * Cancels with CancellationException when the thread is interrupted or the caller reports that
     * the view or account changed; callers rethrow it rather than recording a failure.
     */
    private static void recoveryActive(BooleanSupplier current) {
        if (Thread.currentThread().isInterrupted() || !current.getAsBoolean())
            throw new CancellationException("Pemeriksaan konfirmasi ditunda karena tampilan atau akun berubah.");
    }

    /**
     * A confirmation record is valid only at schema 1, with its pending flag equal to the item's
     * mirror flag, a named actor, an account and QA mode, and an envelope hash and identity fields
     * that match the item exactly.
     */
    private static boolean confirmationMatches(JSONObject queue) {
        try {
            JSONObject confirmation = queue.optJSONObject("receiptConfirmation");
            if (confirmation == null || confirmation.optInt("schema") != 1) return false;
            if (!(confirmation.opt("pending") instanceof Boolean)
                    || !(queue.opt("receiptConfirmationPending") instanceof Boolean)
                    || confirmation.optBoolean("pending") != queue.optBoolean("receiptConfirmationPending")
                    || confirmation.optString("actorId").isBlank()
                    || !(confirmation.opt("accountId") instanceof String)
                    || !(confirmation.opt("isQA") instanceof Boolean)
                    || confirmation.optBoolean("isQA") != expectedQA(queue)
                    || !confirmation.optString("envelopeHash").equals(hash(queue.optJSONObject("envelope"))))
                return false;
            for (String key : List.of("origin", "projectId", "site", "date", "packetId", "contentHash"))
                if (!confirmation.optString(key).equals(queue.optString(key))) return false;
            return confirmation.optInt("version") == queue.optInt("version");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Decides, for items without a confirmation record, whether a send may have reached the
     * server. An item still marked sending after an attempt is uncertain. A failed item is
     * uncertain only when its message looks like end-of-stream, connect, reset or timeout text and
     * not like TLS, authorization or conflict text. Example: an IOException message about a
     * connection reset matches once its prefix is stripped.
     */
    private static boolean legacyUncertain(JSONObject queue) {
        if (queue.optInt("attempts") < 1) return false;
        if (queue.optString("state").equals("sending")) return true;
        if (!queue.optString("state").equals("failed")) return false;
        String message = queue.optString("message").trim()
                .toLowerCase(java.util.Locale.ROOT);
        if (message.matches("(?s).*(?:ssl|tls|certificate|certpath|handshake|unauthori[sz]ed|forbidden|http\\s*(?:401|403|409)|conflict).*"))
            return false;
        if (message.matches("(?s)^(?:java\\.io\\.)?eofexception(?::.*)?$")) return true;
        String transportMessage = message.replaceFirst("^(?:java\\.io\\.)?ioexception:\\s*", "");
        return transportMessage.matches("(?s)^(?:unexpected end of stream\\b.*|end of input at character\\s*0\\b.*|end of file\\b.*|failed to connect\\b.*|connection (?:reset|refused|closed|timed out)\\b.*|read timed out\\b.*|timeout\\b.*)$");
    }

    /**
     * An item needs receipt recovery when it is intact, lacks a matching receipt, is not in a
     * conflict, auth_required or superseded state, and either has a valid pending confirmation
     * record or, without one, the legacy rules find the send uncertain.
     */
    static boolean receiptRecoveryPending(JSONObject queue) {
        return queue != null && queueMatches(queue) && !receiptMatches(queue, queue.optJSONObject("receipt"))
                && !Set.of("conflict", "auth_required", "superseded").contains(queue.optString("state"))
                && (queue.has("receiptConfirmation")
                ? confirmationMatches(queue) && queue.optBoolean("receiptConfirmationPending")
                : legacyUncertain(queue));
    }

    static String receiptRecoveryDiagnostic(JSONObject queue) {
        JSONObject confirmation = queue == null ? null : queue.optJSONObject("receiptConfirmation");
        return confirmation == null ? "" : confirmation.optString("technicalMessage");
    }

    /**
     * Records which origin, account, actor and exact envelope a send is about to post, so a later
     * lookup confirms that same version for the same account instead of sending a new report. It
     * requires a verified actor and, in scoped storage, a valid account id.
     */
    private JSONObject confirmationIntent(JSONObject queue) {
        require(actor != null && !actor.optString("id").isBlank(), "Periksa akun sebelum mengirim laporan.");
        String accountId = confirmationAccount();
        require(!NativeAccountStorage.scoped(store.context()) || NativeAccountStorage.accountId(accountId),
                "Ruang akun pengiriman belum dapat dikonfirmasi.");
        return o(
                "schema", 1,
                "pending", true,
                "origin", queue.optString("origin"),
                "accountId", accountId,
                "actorId", actor.optString("id"),
                "projectId", queue.optString("projectId"),
                "site", queue.optString("site"),
                "date", queue.optString("date"),
                "packetId", queue.optString("packetId"),
                "version", queue.optInt("version"),
                "contentHash", queue.optString("contentHash"),
                "envelopeHash", hash(queue.optJSONObject("envelope")),
                "isQA", expectedQA(queue),
                "outcome", "post_in_flight",
                "at", java.time.Instant.now().toString(),
                "lookupAttempts", 0
        );
    }

    /**
     * Updates the confirmation record and its mirror flag on the given object in place; an item
     * without a record is left untouched. Lookups count attempts, and technical messages are cut
     * to 500 characters.
     */
    private static void confirmationState(JSONObject queue, boolean pending, String outcome, String technicalMessage, boolean lookup) {
        JSONObject confirmation = queue.optJSONObject("receiptConfirmation");
        if (confirmation == null) return;
        confirmation = NativeJson.copy(confirmation);
        NativeJson.put(confirmation, "pending", pending);
        NativeJson.put(confirmation, "outcome", outcome);
        NativeJson.put(confirmation, "at", java.time.Instant.now().toString());
        if (lookup) NativeJson.put(confirmation, "lookupAttempts", confirmation.optInt("lookupAttempts") + 1);
        if (technicalMessage != null && !technicalMessage.isBlank())
            NativeJson.put(confirmation, "technicalMessage", technicalMessage.length() > 500 ? technicalMessage.substring(0, 500) : technicalMessage);
        NativeJson.put(queue, "receiptConfirmation", confirmation);
        NativeJson.put(queue, "receiptConfirmationPending", pending);
    }

    /**
     * Finds the first queue item for this site and origin, in date then id order, that needs
     * receipt recovery and can be checked automatically. Unreadable items, items of another
     * account and pending items that cannot be checked automatically set blocked instead. A blank
     * project id matches all projects.
     */
    private ConfirmationCandidate confirmationCandidate(String site, String projectId, BooleanSupplier current) {
        recoveryActive(current);
        active();
        java.util.ArrayList<String> ids = new java.util.ArrayList<>();
        var database = store.getReadableDatabase();
        boolean blocked = false;
        try (var cursor = database.rawQuery("SELECT id FROM office_queue WHERE site=? AND origin=? ORDER BY date,id",
                new String[] {site, base})) { while (cursor.moveToNext()) ids.add(cursor.getString(0)); }
        for (String id : ids) {
            recoveryActive(current);
            active();
            JSONObject queue;
            try {
                queue = get(id);
            } catch (IllegalArgumentException | IllegalStateException ignored) {
                blocked = true;
                continue;
            }
            if (queue == null || !queue.optString("origin").equals(base) || !queue.optString("site").equals(site)
                    || (!projectId.isBlank() && !queue.optString("projectId").equals(projectId))) continue;
            if (receiptRecoveryPending(queue)) {
                try {
                    confirmationOwner(queue);
                } catch (IllegalArgumentException ignored) {
                    blocked = true;
                    continue;
                }
                recoveryActive(current);
                // Items needing a backup check or in a retired group fall through to the blocked
                // marking below.
                if (!requiresServerCheck(id) && !NativeReconciliation.retiredGroup(store, queue))
                    return new ConfirmationCandidate(queue, blocked);
            } else if (!queue.optBoolean("receiptConfirmationPending") || receiptMatches(queue, queue.optJSONObject("receipt"))) {
                continue;
            }
            // Pending entries that cannot be checked automatically mark the result as blocked.
            blocked = true;
        }
        return new ConfirmationCandidate(null, blocked);
    }

    /**
     * Cheap check for a recoverable item; the continuation stops on close or interruption.
     */
    synchronized boolean hasReceiptRecovery(String site, String projectId) {
        active();
        return site != null && !site.isBlank() && projectId != null && !base.isBlank()
                && confirmationCandidate(site, projectId, () -> !closed && !Thread.currentThread().isInterrupted()).queue() != null;
    }

    /**
     * Requires the item to be intact and from the current origin and, when it has a confirmation
     * record, that record to be valid and to belong to the active account.
     */
    private void confirmationOwner(JSONObject queue) {
        require(queueMatches(queue) && queue.optString("origin").equals(base), "Asal atau isi antrean konfirmasi berbeda.");
        if (queue.has("receiptConfirmation")) {
            require(confirmationMatches(queue), "Acuan konfirmasi antrean berubah. Periksa versi tersimpan tanpa mengganti paket.");
            require(queue.optJSONObject("receiptConfirmation").optString("accountId").equals(confirmationAccount()), "Konfirmasi harus memakai ruang akun asal laporan.");
        }
    }

    /**
     * Records a failed confirmation attempt on the latest row. Connectivity failures keep the
     * confirmation pending for another lookup; other failures mark it blocked, and a denial sets
     * auth_required. Items without a record are returned unchanged.
     */
    private JSONObject confirmationFailure(JSONObject queue, Exception failure, BooleanSupplier current) {
        recoveryActive(current);
        active();
        confirmationOwner(queue);
        boolean network = networkFailure(failure);
        JSONObject latest = get(queue.optString("id"));
        require(latest != null && latest.optInt("revision") == queue.optInt("revision"),
                "Antrean berubah selama pemeriksaan konfirmasi.");
        JSONObject next = NativeJson.copy(latest);
        if (!next.has("receiptConfirmation")) return next;
        NativeJson.put(next, "state", failure instanceof AccountDenied || accountAuthorityDenied ? "auth_required" : "failed");
        // The outcome label is preflight_unavailable or preflight_blocked according to the failure
        // class.
        confirmationState(next, network, "preflight_" + (network ? "unavailable" : "blocked"), String.valueOf(failure.getMessage()), false);
        NativeJson.put(next, "message", network
                ? "Konfirmasi server belum terbaca lengkap. Laporan, foto, dan antrean tetap tersimpan. Aplikasi akan memeriksa status versi yang sama; tidak membuat laporan baru."
                : "Konfirmasi ditahan. Periksa akun, izin atau sumber jawaban layanan; laporan dan foto tetap tersimpan.");
        NativeJson.put(next, "revision", latest.optInt("revision") + 1);
        recoveryActive(current);
        save(latest, next);
        return next;
    }

    /**
     * Confirms by lookup whether a possibly sent item reached the server. It rejects denied
     * sessions, backup items unless canonical, retired groups and superseded items, reverifies
     * session and actor, reloads projects, records a confirmation intent when missing, then runs
     * the lookup. Failures other than cancellation are stored through confirmationFailure.
     */
    private JSONObject confirmQueue(JSONObject queue, boolean canonical, boolean crossProjectLookup, BooleanSupplier current) throws Exception {
        recoveryActive(current);
        active();
        confirmationOwner(queue);
        if (accountAuthorityDenied) throw new AccountDenied("Masuk kembali sebelum memeriksa konfirmasi laporan.");
        require(canonical || !requiresServerCheck(queue.optString("id")),
                "Antrean berasal dari cadangan. Periksa status versi ini secara langsung terlebih dahulu.");
        require(!NativeReconciliation.retiredGroup(store, queue) && !queue.optString("state").equals("superseded"),
                "Kelompok lama sudah diganti; konfirmasi otomatis tidak mengirim atau mengganti arsipnya.");
        try {
            recoveryActive(current);
            JSONObject checked = checkSession();
            recoveryActive(current);
            confirmationOwner(queue);
            // A lookup without a project requires an owner or an account manager.
            require(!crossProjectLookup || siteOwner(checked) || checked.optBoolean("canManageAccounts"),
                    "Pilih proyek penempatan yang tepat sebelum memeriksa konfirmasi.");
            if (queue.has("receiptConfirmation"))
                require(queue.optJSONObject("receiptConfirmation").optString("actorId").equals(checked.optString("id")),
                        "Akun server berbeda dari pencatat pengiriman asal.");
            recoveryActive(current);
            loadProjectsForCheckedActor(queue.optString("site"));
            recoveryActive(current);
            selected(queue.optString("projectId"), queue.optString("site"));
            confirmationOwner(queue);
            if (!queue.has("receiptConfirmation")) {
                JSONObject intended = NativeJson.copy(queue);
                NativeJson.put(intended, "receiptConfirmation", confirmationIntent(queue));
                NativeJson.put(intended, "receiptConfirmationPending", true);
                NativeJson.put(intended, "revision", queue.optInt("revision") + 1);
                recoveryActive(current);
                save(queue, intended);
                queue = intended;
            }
            recoveryActive(current);
            return deliveryWithContext(queue.optString("id"), queue.optInt("revision"), "lookup", current, true);
        } catch (Exception failure) {
            // Cancellation is not recorded as a failed attempt.
            if (failure instanceof CancellationException) throw failure;
            return confirmationFailure(queue, failure, current);
        }
    }

    /**
     * Checks one recoverable queue item for the site and reports counts, whether anything changed,
     * whether more remain and whether manual checking is needed. Only a limit of 1 is accepted.
     */
    synchronized JSONObject recoverReceipts(String site, String projectId, int limit, BooleanSupplier current) throws Exception {
        require(limit == 1 && site != null && !site.isBlank() && projectId != null && current != null,
                "Pemeriksaan konfirmasi dibatasi satu antrean pada lokasi aktif.");
        recoveryActive(current);
        active();
        ConfirmationCandidate candidate = confirmationCandidate(site, projectId, current);
        JSONObject queue = candidate.queue();
        if (queue == null) return o("checked", 0, "received", 0, "changed", false,
                "pending", false, "blocked", candidate.blocked(),
                "message", candidate.blocked() ? "Konfirmasi antrean memerlukan pemeriksaan langsung." : "");
        recoveryActive(current);
        int before = queue.optInt("revision");
        try {
            queue = confirmQueue(queue, false, projectId.isBlank(), current);
        } catch (Exception failure) {
            if (failure instanceof CancellationException) throw failure;
            return o("checked", 0, "received", 0, "changed", false,
                    "pending", false, "blocked", true,
                    "queueId", queue.optString("id"),
                    "message", failure.getMessage() == null ? "Konfirmasi memerlukan pemeriksaan langsung." : failure.getMessage());
        }
        recoveryActive(current);
        boolean stillPending = receiptRecoveryPending(queue);
        boolean received = receiptMatches(queue, queue.optJSONObject("receipt"));
        // Blocked means neither still pending nor received and not back in the pending state.
        boolean blocked = !stillPending && !received
                && !queue.optString("state").equals("pending");
        recoveryActive(current);
        boolean hasMore = !blocked && (stillPending || hasReceiptRecovery(site, projectId));
        return o("checked", 1, "received", received ? 1 : 0,
                "changed", queue.optInt("revision") != before,
                "pending", hasMore, "blocked", blocked,
                "queueId", queue.optString("id"),
                "message", queue.optString("message"));
    }

    /**
     * Public entry for send, lookup, archive and latest, with a continuation that never cancels.
     */
    JSONObject delivery(String queueId, int revision, String delivery) throws Exception {
        synchronized (this) {
            return deliveryWithContext(queueId, revision, delivery, () -> true, false);
        }
    }
    /**
     * JSON failure tied to a known status; Https raises it for an unreadable 409 reply to a
     * daily-report POST, so the caller still treats it as a conflict.
     */
    private static final class KnownStatusJson extends JSONException {final int status; KnownStatusJson(int status, JSONException cause) {super(cause.getMessage()); this.status = status; initCause(cause);}}
    /**
     * Core delivery. After identity, origin, project, integrity and backup checks it may first
     * confirm an uncertain earlier send and may attach or wait for a base receipt. It then saves a
     * sending revision, runs the request with the queue id as Idempotency-Key for posts, and saves
     * the classified outcome in a transaction that requires the row unchanged. An uncertain send
     * is followed by one confirming lookup.
     */
    private JSONObject deliveryWithContext(String id, int expectedRevision, String action, BooleanSupplier active, boolean redirectSeen) throws Exception {
        recoveryActive(active);
        JSONObject queue = get(id);
        require(queue != null && queue.optInt("revision") == expectedRevision, "Antrean sudah berubah. Buka status terbaru.");
        require(!action.equals("send") || !NativeReconciliation.retiredGroup(store, queue),
            "Kelompok lama sudah diganti. Siapkan pengiriman baru; arsip dan foto tetap tersimpan.");
        require(!queue.optString("state").equals("superseded") || NativeReconciliation.supersededQueue(store, queue),
            "Bukti penggantian kelompok belum sah; antrean tidak dikirim.");
        require(queue.optString("origin").equals(base), "Alamat layanan antrean berbeda. Gunakan alamat asal yang sama.");
        // selected throws if the item's project is no longer allowed for this actor.
        selected(queue.optString("projectId"), queue.optString("site"));
        require(queueMatches(queue), "Isi atau identitas antrean berubah. Versi lama tidak dikirim.");
        require(List.of("send", "lookup", "archive", "latest").contains(action), "Pilih kirim, periksa status, versi terbaru atau arsip ulang.");
        boolean serverCheckRequired = requiresServerCheck(id);
        // Backup items may look up or fetch latest, and may send only while lacking a matching
        // receipt; archive waits for a server check.
        require(!serverCheckRequired || (!action.equals("archive") && (!action.equals("send") || !receiptMatches(queue, queue.optJSONObject("receipt")))),
            "Tanda terima ini berasal dari cadangan. Pilih Periksa status versi ini terlebih dahulu; kirim dan arsip belum memakai bukti historis.");
        if (queue.has("receiptConfirmation")) confirmationOwner(queue);
        // A conflicted item is not resent automatically.
        if (action.equals("send") && queue.optString("state").equals("conflict")) return queue;
        boolean deliveryTransportRetry = false;
        // A send whose earlier outcome is unknown is looked up first. Only a not_found result with
        // the item back in pending lets the send continue in the same call.
        if (action.equals("send") && !receiptMatches(queue, queue.optJSONObject("receipt")) && (receiptRecoveryPending(queue) || queue.has("receiptConfirmation"))) {
            queue = confirmQueue(queue, true, false, active);
            if (receiptMatches(queue, queue.optJSONObject("receipt")) || !queue.optString("state").equals("pending")
                || queue.optJSONObject("receiptConfirmation") == null
                || !queue.optJSONObject("receiptConfirmation").optString("outcome").equals("not_found")) return queue;
            expectedRevision = queue.optInt("revision");
            deliveryTransportRetry = true;
        }
        // A send of an item that already has a confirmation record rechecks that the session actor
        // is the recorded sender.
        if (action.equals("send") && queue.has("receiptConfirmation") && !deliveryTransportRetry && !receiptMatches(queue, queue.optJSONObject("receipt"))) {
            recoveryActive(active);
            JSONObject actor = checkSession();
            recoveryActive(active);
            confirmationOwner(queue);
            require(queue.optJSONObject("receiptConfirmation").optString("actorId").equals(actor.optString("id")), "Akun pengiriman berbeda. Periksa versi asal tanpa membuat laporan baru.");
            loadProjectsForCheckedActor(queue.optString("site"));
            recoveryActive(active);
            selected(queue.optString("projectId"), queue.optString("site"));
        }
        // The base receipt must still equal the computed basis before sending or archiving.
        if (action.equals("send") || action.equals("archive")) verifyAttachedBase(queue);
        if (action.equals("send") && receiptMatches(queue, queue.optJSONObject("receipt"))) return queue;
        // A stored receipt that no longer matches blocks send and archive; lookup and latest may
        // replace it.
        if (queue.has("receipt") && !action.equals("lookup") && !action.equals("latest"))
            require(receiptMatches(queue, queue.optJSONObject("receipt")), "Bukti penerimaan tersimpan belum cocok. Periksa status versi ini; paket tidak diganti.");
        if (action.equals("archive")) require(receiptMatches(queue, queue.optJSONObject("receipt")), "Arsip ulang memerlukan tanda terima yang valid.");
        // A first send without a base receipt waits for, or attaches, the local basis.
        if (action.equals("send") && !queue.optJSONObject("envelope").has("baseReceipt") && !queue.has("receiptConfirmation")) {
            JSONObject basis = localBasis(queue);
            if (basis.has("waitingFor")) {
                JSONObject waiting = NativeJson.copy(queue);
                NativeJson.put(waiting, "state", "waiting_base");
                NativeJson.put(waiting, "message", basis.optString("message"));
                NativeJson.put(waiting, "revision", expectedRevision + 1);
                save(queue, waiting);
                return waiting;
            }
            if (basis.has("baseReceipt")) {
                JSONObject based = NativeJson.copy(queue);
                NativeJson.put(based.optJSONObject("envelope"), "baseReceipt", basis.optJSONObject("baseReceipt"));
                NativeJson.put(based, "revision", ++expectedRevision);
                save(queue, based);
                queue = based;
            }
        }
        recoveryActive(active);
        JSONObject before = NativeJson.copy(queue);
        if (action.equals("send")) {
            // The intent is written before the POST, so a crash after sending leaves a pending
            // confirmation that recovery will look up.
            if (!before.has("receiptConfirmation")) NativeJson.put(before, "receiptConfirmation", confirmationIntent(queue));
            confirmationState(before, true, "post_in_flight", "", false);
        }
        NativeJson.put(before, "revision", ++expectedRevision);
        NativeJson.put(before, "state", "sending");
        // A confirming lookup after an uncertain send does not count as a new attempt.
        NativeJson.put(before, "attempts", queue.optInt("attempts") + (redirectSeen ? 0 : 1));
        NativeJson.put(before, "at", Instant.now().toString());
        save(queue, before);
        // Start-of-request identity snapshot, compared once the reply or failure is known.
        String startedBase = base;
        String startedAuthorization = actorAuthorization;
        String startedAccount = confirmationAccount();
        long startedEpoch = accessEpoch();
        JSONObject serverReceipt = null;
        JSONObject currentReceipt = null;
        String message;
        String state = "failed";
        int httpStatus = 0;
        String detail = "";
        boolean confirmed = false;
        boolean markConfirmedOnly = false;
        boolean confirmServerCheck = false;
        try {
            // Lookup and latest read the server copy; send and archive post the envelope.
            boolean lookupLike = action.equals("lookup") || action.equals("latest");
            String path = "/api/work/infrastructure-daily-reports";
            if (lookupLike) {
                // lookup asks for this packet and version; latest asks for the newest version of
                // the date.
                path = "/api/work/infrastructure-daily-reports?projectId=" + enc(queue.optString("projectId"))
                    + "&date=" + enc(queue.optString("date"))
                    + (action.equals("lookup")
                        ? "&packetId=" + enc(queue.optString("packetId")) + "&version=" + queue.optInt("version")
                        : "&version=latest");
            }
            recoveryActive(active);
            String method = lookupLike ? "GET" : "POST";
            JSONObject body = lookupLike ? null : queue.optJSONObject("envelope");
            Map<String, String> headers = lookupLike ? Map.of() : Map.of("Idempotency-Key", id);
            Reply reply = raw(method, path, body, headers, 131072);
            httpStatus = reply.status;
            recoveryActive(active);
            String fallback = "Status penerimaan belum dapat dipastikan. Periksa atau coba lagi dengan versi sama.";
            // Outcome mapping: 401/403 gives auth_required, 409 conflict with the server's current
            // receipt if it fits, 404 on a lookup pending, any other non-2xx failed, and a 2xx is
            // decided by the receipt.
            if (reply.status == 401 || reply.status == 403) {
                state = "auth_required";
            } else if (reply.status == 409) {
                state = "conflict";
                JSONObject current = reply.body.optJSONObject("currentReceipt");
                currentReceipt = currentReceiptMatches(queue, current) ? currentReceipt(current) : null;
            } else if (reply.status == 404 && lookupLike) {
                state = "pending";
            } else if (reply.status < 200 || reply.status >= 300) {
                state = "failed";
            } else {
                JSONObject receipt = reply.body.optJSONObject("receipt");
                JSONArray receipts = reply.body.optJSONArray("receipts");
                // A list reply is searched for the receipt matching this item; fitting receipts of
                // other versions are kept as the server's current receipt.
                if (receipt == null && receipts != null) {
                    for (int index = 0; index < receipts.length(); index++) {
                        JSONObject candidate = receipts.optJSONObject(index);
                        if (receiptMatches(queue, candidate)) {
                            receipt = candidate;
                            break;
                        }
                        if (currentReceiptMatches(queue, candidate)) currentReceipt = currentReceipt(candidate);
                    }
                }
                if (receiptMatches(queue, receipt)) {
                    JSONObject previous = receiptMatches(queue, queue.optJSONObject("receipt")) ? queue.optJSONObject("receipt") : null;
                    if (previous != null)
                        require(previous.optString("id").equals(receipt.optString("id"))
                            && previous.optString("acceptedAt").equals(receipt.optString("acceptedAt")),
                            "Tanda terima baru berbeda dari bukti yang sudah dikonfirmasi.");
                    serverReceipt = NativeJson.copy(receipt);
                    // Keep locally recorded archive and the later wall read from the confirmed receipt.
                    if (previous != null && !serverCheckRequired) {
                        if (previous.has("officeArchive") && !serverReceipt.has("officeArchive"))
                            NativeJson.put(serverReceipt, "officeArchive", previous.opt("officeArchive"));
                        if (!previous.isNull("wallReadAt") && previous.has("wallReadAt")
                            && (serverReceipt.isNull("wallReadAt") || !serverReceipt.has("wallReadAt")
                                || Instant.parse(serverReceipt.optString("wallReadAt")).isBefore(Instant.parse(previous.optString("wallReadAt")))))
                            NativeJson.put(serverReceipt, "wallReadAt", previous.opt("wallReadAt"));
                    }
                    JSONObject reconciliation = queue.optJSONObject("reconciliation");
                    // A lookup of a backup item confirms it, unless an applied reconciliation
                    // selected a different receipt.
                    confirmServerCheck = serverCheckRequired && action.equals("lookup")
                        && (reconciliation == null || !reconciliation.optString("state").equals("applied")
                            || sameCurrentReceipt(reconciliation.optJSONObject("selectedReceipt"), receipt));
                    state = "received";
                    fallback = "Laporan versi " + queue.optInt("version") + " diterima server dengan isi dan foto yang cocok. Riwayat versi sebelumnya tetap tersimpan.";
                } else if (currentReceipt != null) {
                    // Another version on the server is a conflict, except when this item already
                    // holds a matching receipt outside backup checking.
                    state = !serverCheckRequired && receiptMatches(queue, queue.optJSONObject("receipt")) ? "received" : "conflict";
                    fallback = "Server memiliki versi " + currentReceipt.optInt("version") + " dengan isi berbeda. Catatan, foto dan koreksi lokal tetap disimpan; periksa bersama pengelola sebelum menyiapkan koreksi berikutnya.";
                } else if (receipt == null && lookupLike) {
                    state = "pending";
                } else {
                    fallback = "Isi, hash, site atau versi tanda terima berbeda. Versi ini belum dinyatakan diterima.";
                    state = "conflict";
                }
            }
            message = message(reply.body, fallback);
        } catch (Exception cause) {
            if (cause instanceof CancellationException) throw cause;
            detail = message(o("message", cause.getMessage()), "Pemeriksaan konfirmasi belum selesai.");
            if (cause instanceof KnownStatusJson && ((KnownStatusJson) cause).status == 409) {
                state = "conflict";
                message = "Versi laporan berbeda dari server. Periksa konflik bersama pengelola; paket dan foto tetap disimpan.";
            } else if (networkFailure(cause) && startedBase.equals(base) && startedEpoch == accessEpoch() && startedAccount.equals(confirmationAccount())) {
                confirmed = action.equals("send") && cause instanceof UncertainResponse;
                markConfirmedOnly = true;
                message = "Konfirmasi server belum terbaca lengkap. Laporan, foto, dan antrean tetap tersimpan. Aplikasi akan memeriksa status versi yang sama; tidak membuat laporan baru.";
            } else if (cause instanceof JSONException || cause instanceof SSLException) {
                message = "Jawaban atau sambungan aman layanan belum dapat diperiksa. Masuk atau periksa layanan kembali; laporan dan foto tetap disimpan.";
            } else message = detail;
        }
        recoveryActive(active);
        active();
        // Results for a different origin or account are discarded; a new receipt also requires
        // unchanged authorization and projects.
        require(startedBase.equals(base) && startedAccount.equals(confirmationAccount()), "Akun atau alamat berubah. Jawaban lama tidak diterapkan.");
        if (serverReceipt != null) requireCurrentAccess(startedBase, startedAuthorization, startedEpoch);
        SQLiteDatabase db = store.getWritableDatabase(); JSONObject saved;
        db.beginTransaction();
        try {
            // Reread inside the transaction; the outcome is saved only on the sending revision
            // written before the request.
            JSONObject currentQueue = get(id);
            require(currentQueue != null && currentQueue.optInt("revision") == before.optInt("revision")
                && queueMatches(currentQueue) && canonical(currentQueue.optJSONObject("envelope")).equals(canonical(before.optJSONObject("envelope"))),
                "Status antrean diperbarui selama pemeriksaan. Buka kembali bukti terbaru.");
            saved = NativeJson.copy(currentQueue);
            if (serverReceipt != null) {
                // A different earlier receipt is kept as unverifiedReceipt rather than lost.
                if (saved.has("receipt")) {
                    if (receiptMatches(queue, saved.optJSONObject("receipt"))) {
                        if (serverCheckRequired && !canonical(saved.optJSONObject("receipt")).equals(canonical(serverReceipt)))
                            NativeJson.put(saved, "unverifiedReceipt", saved.optJSONObject("receipt"));
                    } else {
                        NativeJson.put(saved, "unverifiedReceipt", saved.optJSONObject("receipt"));
                    }
                }
                NativeJson.put(saved, "receipt", serverReceipt);
                saved.remove("currentReceipt");
            }
            if (currentReceipt != null) NativeJson.put(saved, "currentReceipt", currentReceipt);
            // A lookup that produced no receipt does not demote an item whose stored receipt
            // already matches.
            if (!serverCheckRequired && receiptMatches(queue, queue.optJSONObject("receipt")) && serverReceipt == null && !state.equals("conflict")) state = "received";
            NativeJson.put(saved, "state", state);
            NativeJson.put(saved, "message", message);
            NativeJson.put(saved, "revision", currentQueue.optInt("revision") + 1);
            NativeJson.put(saved, "at", Instant.now().toString());
            if (saved.has("receiptConfirmation")) {
                boolean receiptMatched = receiptMatches(saved, saved.optJSONObject("receipt"));
                // not_found needs an explicit miss: a 404, or a 2xx reply without this receipt.
                boolean notFound = action.equals("lookup") && state.equals("pending") && (httpStatus == 404 || httpStatus >= 200 && httpStatus < 300);
                // Uncertain covers an unconfirmed send that hit a connectivity failure and a
                // lookup that failed the same way; a matching receipt, a conflict or an auth
                // failure ends the uncertainty.
                boolean uncertain = !receiptMatched && !state.equals("conflict") && !state.equals("auth_required")
                    && (confirmed || action.equals("lookup") && markConfirmedOnly);
                confirmationState(saved, uncertain,
                    receiptMatched ? "confirmed" : notFound ? "not_found" : uncertain ? "uncertain" : "blocked", detail, action.equals("lookup"));
                if (uncertain) {
                    NativeJson.put(saved, "message", "Konfirmasi server belum terbaca lengkap. Laporan, foto, dan antrean tetap tersimpan. Aplikasi akan memeriksa status versi yang sama; tidak membuat laporan baru.");
                }
            }
            recoveryActive(active);
            save(currentQueue, saved);
            if (confirmServerCheck) NativeBackup.confirmServerCheck(store, id);
            recoveryActive(active);
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        // The confirming lookup cannot trigger another one, because confirmed requires a send.
        if (confirmed && !deliveryTransportRetry) {
            recoveryActive(active);
            return confirmQueue(saved, true, false, active);
        }
        return saved;
    }

    /**
     * Form-encodes a query value as UTF-8, so a space becomes + and reserved characters become
     * percent escapes.
     */
    private static String enc(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception ignored) {
            throw new IllegalArgumentException("Identitas alamat tidak valid.");
        }
    }

    synchronized JSONObject checkExchange(String site, String projectId, String kind)
        throws Exception {
        return checkExchange(site, projectId, kind, false);
    }

    /**
     * Fetches and caches logistics requests or DO dispatches for a project. The reply is validated
     * and access rechecked. The cache row for this origin, project, site, kind, authorization and
     * mode is then written in a transaction with an optimistic revision, keeping earlier replies
     * in history. For requests, restored backup entries the server confirms are marked checked,
     * and the cache id becomes eligible for cacheRows in this epoch.
     */
    synchronized JSONObject checkExchange(String site, String projectId, String kind, boolean qa)
            throws Exception {
        selected(projectId, site);
        require(List.of("requests", "transfers").contains(kind), "Pilih daftar permintaan atau DO.");
        checkSession();
        selected(projectId, site);
        JSONObject account = actor();
        String checkedOrigin = base, fingerprint = actorAuthorization;
        long checkedEvidenceEpoch = accessEpoch();
        JSONObject response = call("GET", "/api/office/logistics-" + kind + "?projectId=" + enc(projectId) +
            "&isQA=" + (qa ? "1" : "0"), null, 16_777_216);
        // Validated before access is rechecked and before any cache write.
        validateExchangeResponse(response, site, projectId, kind, qa);
        active();
        requireCurrentAccess(checkedOrigin, fingerprint, checkedEvidenceEpoch);
        selected(projectId, site);
        String id = NativeOfficeAccess.cacheId(checkedOrigin, projectId, site, kind, fingerprint, qa);
        SQLiteDatabase db = store.getWritableDatabase();
        db.beginTransaction();
        JSONObject cached;
        try {
            JSONObject previous = cache(id);
            // An existing row that does not validate for this account blocks the update instead of
            // being overwritten.
            require(previous == null || validOwnedCache(previous, account, checkedOrigin, projectId, site, kind, qa),
                "Cache bukti layanan akun ini belum dapat diperiksa. Data lama dipertahankan.");
            validateExchangeEvidence(response, previous, site, kind);
            cached = o("id", id, "origin", checkedOrigin, "projectId", projectId,
                "site", site, "kind", kind, "revision", previous == null ? 1 :
                previous.optInt("revision") + 1, "checkedAt", Instant.now().toString(),
                "accountBinding", NativeOfficeAccess.binding(checkedOrigin, projectId, site, kind,
                account, qa), "response", response, "sha256", hash(response),
                "history", cacheHistory(previous));
            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("origin", checkedOrigin);
            values.put("project", projectId);
            values.put("site", site);
            values.put("kind", kind);
            values.put("revision", cached.optInt("revision"));
            values.put("data", cached.toString());
            if (previous == null) db.insertOrThrow("office_exchange", null, values);
            else require(db.update("office_exchange", values, "id=? AND revision=?", new String[] {id,
                String.valueOf(previous.optInt("revision"))}) == 1, "Cache bukti layanan berubah selama pemeriksaan.");
            // Backup confirmation is applied in the same transaction as the cache write.
            if (kind.equals("requests")) confirmRestoredRequests(checkedOrigin, site, projectId,
                response.optJSONArray("requests"), qa);
            requireCurrentAccess(checkedOrigin, fingerprint, checkedEvidenceEpoch);
            selected(projectId, site);
            db.setTransactionSuccessful();
        } finally {db.endTransaction();}
        requireCurrentAccess(checkedOrigin, fingerprint, checkedEvidenceEpoch);
        selected(projectId, site);
        Set<String> ids = new HashSet<>(cacheEligibility);
        ids.add(id);
        // The eligibility set is replaced by an immutable copy, so unsynchronized readers see a
        // complete set.
        cacheEligibility = Set.copyOf(ids);
        return cached;
    }

    /**
     * Requires the same epoch, origin and authorization as at the start, and a project list loaded
     * under that authorization.
     */
    private void requireCurrentAccess(String checkedBase, String fingerprint, long evidenceEpoch) {
        active();
        require(evidenceEpoch == accessEpoch() && checkedBase.equals(base) && !fingerprint.isBlank() &&
                fingerprint.equals(actorAuthorization) && fingerprint.equals(projectsAuthorization),
            "Akun, izin atau proyek berubah selama pemeriksaan. Jawaban lama tidak diterapkan.");
    }

    /**
     * Structural check of an exchange reply: schema 1, this project and site, a boolean hasMore,
     * an isQA equal to the requested mode, and at most 200 rows and 200 receipts, receipts being
     * read only for transfers.
     */
    private static boolean exchangeEnvelope(JSONObject item, String exchangeSite,
            String exchangeProject, String exchangeKind, boolean exchangeQA) {
        JSONArray rows = item == null ? null : item.optJSONArray(exchangeKind.equals("requests")
            ? "requests" : "dispatches");
        JSONArray receipts = item == null ? null : exchangeKind.equals("transfers") ? item.optJSONArray("receipts") : new JSONArray();
        return item != null && item.opt("schema") instanceof Number schema &&
            schema.doubleValue() == 1 && item.optString("projectId").equals(exchangeProject)
            && item.optString("site").equals(exchangeSite)
            && item.opt("hasMore") instanceof Boolean && item.opt("isQA") instanceof Boolean
            && item.optBoolean("isQA") == exchangeQA && rows != null && rows.length() <= 200
            && receipts != null && receipts.length() <= 200;
    }

    /**
     * Validates content scope. Request rows must pair a request with its receipt, hash to the
     * receipt's content hash and target the warehouse, and outside the warehouse belong to this
     * site and project. Dispatch rows must run from the warehouse to this site with valid
     * provenance, and receipts are accepted only in the warehouse's view.
     */
    private static void validateExchangeResponse(JSONObject response, String exchangeSite,
            String exchangeProject, String exchangeKind, boolean exchangeQA) {
        require(exchangeEnvelope(response, exchangeSite, exchangeProject, exchangeKind, exchangeQA),
            "Mode atau cakupan jawaban layanan berbeda. Cache lama dipertahankan.");
        JSONArray rows = response.optJSONArray(exchangeKind.equals("requests") ? "requests" : "dispatches");
        if (exchangeKind.equals("requests")) for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i), request = row == null ? null : row.optJSONObject("request"),
                receipt = row == null ? null : row.optJSONObject("receipt");
            require(request != null && receipt != null && receipt.optString("requestId").equals(request.optString("id"))
                && receipt.optString("contentHash").equals(hash(requestContent(request)))
                && receipt.optString("site").equals(request.optString("site"))
                && request.optString("targetSite").equals("GUDANG KANTOR (KARANGAN)")
                && (exchangeSite.equals("GUDANG KANTOR (KARANGAN)") ||
                    request.optString("site").equals(exchangeSite) &&
                    receipt.optString("projectId").equals(exchangeProject)),
                "Hash atau cakupan permintaan layanan belum sesuai.");
        } else {
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i), proof = row == null ? null : row.optJSONObject("provenance"),
                    dispatch = row == null ? null : row.optJSONObject("transfer");
                require(proof != null && dispatch != null && dispatch.optString("targetSite") .equals(exchangeSite)
                    && dispatch.optString("site").equals(exchangeSite)
                    && dispatch.optString("sourceSite").equals("GUDANG KANTOR (KARANGAN)")
                    && provenance(proof), "Acuan DO layanan belum dapat dikonfirmasi.");
            }
            JSONArray receipts = response.optJSONArray("receipts");
            for (int i = 0; i < receipts.length(); i++) {
                JSONObject receipt = receipts.optJSONObject(i);
                require(receipt != null && exchangeSite.equals("GUDANG KANTOR (KARANGAN)")
                    && receipt.optString("sourceSite").equals(exchangeSite)
                    && provenance(receipt.optJSONObject("provenance")), "Bukti penerimaan layanan berbeda dari site gudang.");
            }
        }
    }

    /**
     * Revalidates a stored cache row for the exact account: id, identity fields, account binding,
     * reply structure and sha256 must match, the check time must parse, and the reply must pass
     * both content validations. Any exception reads as invalid.
     */
    private static boolean validOwnedCache(JSONObject cached, JSONObject exactAccount, String cacheOrigin,
            String cacheProject, String cacheSite, String cacheKind, boolean qa) {
        try {
            String fingerprint = NativeOfficeAccess.authorizationFingerprint(exactAccount);
            JSONObject response = cached.optJSONObject("response");
            if (cached.optString("id").equals(NativeOfficeAccess.cacheId(cacheOrigin,
                cacheProject, cacheSite, cacheKind, fingerprint, qa)) &&
                cached.optString("origin").equals(cacheOrigin) &&
                cached.optString("projectId").equals(cacheProject) &&
                cached.optString("site").equals(cacheSite) &&
                cached.optString("kind").equals(cacheKind) && cached.optInt("revision") >= 1 &&
                NativeOfficeAccess.matchesBinding(cached.optJSONObject("accountBinding"), cacheOrigin,
                    cacheProject, cacheSite, cacheKind, exactAccount, qa) &&
                exchangeEnvelope(response, cacheSite, cacheProject, cacheKind, qa) &&
                cached.optString("sha256").equals(hash(response))) {
                Instant.parse(cached.getString("checkedAt"));
                validateExchangeResponse(response, cacheSite, cacheProject, cacheKind, qa);
                validateExchangeEvidence(response, null, cacheSite, cacheKind);
                return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Outbox id: origin|requestId for operational requests, and a canonical array tagged
     * request-qa for test requests, so the two modes cannot share a row.
     */
    static String requestQueueId(String origin, String requestId, boolean qa) {
        return qa ? canonical(new JSONArray().put("request-qa").put(origin).put(requestId)) :
            origin + "|" + requestId;
    }
    /**
     * Idempotency key per request id, with a separate prefix in test mode.
     */
    static String requestIdempotencyKey(String requestId, boolean qa) {
        return (qa ? "logistics-request-qa:" : "logistics-request:") + requestId;
    }
    /**
     * Reads a request entry's QA mode from its envelope. A test entry must also carry isQA true
     * and an envelope hash at entry level, tying the mode to the stored envelope.
     */
    static boolean requestIsQA(JSONObject entry) {
        JSONObject envelope = entry == null ? null : entry.optJSONObject("envelope");
        require(envelope != null && (!envelope.has("isQA") || envelope.opt("isQA") instanceof Boolean),
            "Penanda mode permintaan belum sah.");
        boolean qa = Boolean.TRUE.equals(envelope.opt("isQA"));
        require(!entry.has("isQA") || entry.opt("isQA") instanceof Boolean &&
            entry.optBoolean("isQA") == qa, "Mode permintaan berbeda dari envelope tersimpan.");
        require(!qa || Boolean.TRUE.equals(entry.opt("isQA")) &&
            entry.opt("envelopeHash") instanceof String,
            "Mode SIMULASI belum terikat pada antrean asal.");
        return qa;
    }
    /**
     * The receipt matches an outbox entry's mode, request id, project, site and content hash, and
     * has a UUID id and a parseable acceptance time.
     */
    static boolean requestReceiptMatches(JSONObject entry, JSONObject receipt) {
        try {
            return receipt != null && receipt.opt("isQA") instanceof Boolean &&
                receipt.optBoolean("isQA") == requestIsQA(entry) &&
                receipt.optString("id").matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}") &&
                receipt.optString("requestId").equals(entry.optString("sourceId")) &&
                receipt.optString("projectId").equals(entry.optString("projectId")) &&
                receipt.optString("site").equals(entry.optString("site")) &&
                receipt.optString("contentHash").equals(entry.optString("contentHash")) &&
                Instant.parse(receipt.getString("acceptedAt")) != null;
        } catch (Exception ignored) {return false;}
    }
    /**
     * Outbox entry integrity: a schema 1 envelope, a normalized origin, an id derived from origin,
     * source id and mode, matching identity fields and request hash, and a valid envelope hash and
     * receipt where present.
     */
    static boolean requestQueueMatches(JSONObject entry) {
        try {
            boolean qa = requestIsQA(entry);
            JSONObject envelope = entry.optJSONObject("envelope"), request = envelope.optJSONObject("request");
            return request != null && envelope.opt("schema") instanceof Number schema && schema.doubleValue() == 1 &&
                !entry.optString("sourceId").isBlank() &&
                entry.optString("origin").equals(origin(entry.optString("origin"))) &&
                entry.optString("id").equals(requestQueueId(entry.optString("origin"), entry.optString("sourceId"), qa)) &&
                envelope.optString("projectId").equals(entry.optString("projectId")) &&
                request.optString("id").equals(entry.optString("sourceId")) &&
                request.optString("site").equals(entry.optString("site")) &&
                hash(request).equals(entry.optString("contentHash")) &&
                (!entry.has("envelopeHash") || hash(envelope).equals(entry.optString("envelopeHash"))) &&
                (!entry.has("receipt") || requestReceiptMatches(entry, entry.optJSONObject("receipt")));
        } catch (Exception ignored) {return false;}
    }
    static boolean requestMatchesCheckedMode(JSONObject entry, String checkedOrigin,
            String checkedSite, String checkedProject, boolean checkedQA) {
        try {
            return requestQueueMatches(entry) && entry.optString("origin").equals(checkedOrigin) &&
                entry.optString("site").equals(checkedSite) && entry.optString("projectId").equals(checkedProject) &&
                requestIsQA(entry) == checkedQA;
        } catch (Exception ignored) {return false;}
    }

    JSONObject sendRequest(String site, String id, int revision, String projectId) throws Exception {
        synchronized (this) {return sendRequest(site, id, revision, projectId, false);}
    }

    /**
     * Sends a logistics request from a requesting site. The local request must be at the given
     * revision and still requested; its content is reduced to wire fields with mapped categories.
     * A repeat must keep identical content and envelope and returns a received entry unchanged.
     * The outbox row is saved as sending before the POST, and the result is saved only if that row
     * did not change meanwhile.
     */
    synchronized JSONObject sendRequest(String site, String id, int revision, String projectId,
            boolean qa) throws Exception {
        require(!qa || NativeQaBuild.current(), "Permintaan SIMULASI hanya tersedia pada APK uji.");
        selected(projectId, site);
        // Warehouse requests are not sent from the warehouse itself.
        require(!site.equals("GUDANG KANTOR (KARANGAN)"), "Permintaan dikirim dari site pemohon.");
        JSONObject request = new NativeSupply(store).get(id);
        require(request != null && request.optString("site").equals(site) &&
            request.optInt("revision") == revision && request.optString("status").equals("requested"),
            "Permintaan siap berubah. Buka versi terbaru.");
        JSONObject content = pick(request, "id", "site", "targetSite", "date", "reference", "person", "purpose", "at", "status");
        JSONArray items = request.optJSONArray("items"), out = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            require(NativeInventory.CATEGORIES.contains(item.optString("category")) &&
                List.of("liter", "pcs", "set", "kg").contains(item.optString("unit")),
                "Kategori atau satuan permintaan belum sesuai kontrak layanan.");
            JSONObject line = pick(item, "id", "name", "unit", "quantity", "code", "partNumber", "brand", "note", "stockId");
            for (String key : List.of("code", "partNumber", "brand", "note", "stockId"))
                if (line.optString(key).isBlank()) line.remove(key);
            NativeJson.put(line, "category", NativeInventory.wireCategory(item.optString("category")));
            out.put(line);
        }
        NativeJson.put(content, "items", out);
        if (request.has("photos")) NativeJson.put(content, "photos", photos(request.optJSONArray("photos")));
        JSONObject envelope = o("schema", 1, "projectId", projectId, "request", content);
        if (qa) NativeJson.put(envelope, "isQA", true);
        // The envelope is capped at 6 MiB.
        require(envelope.toString().getBytes(StandardCharsets.UTF_8).length <= 6_291_456,
            "Permintaan melebihi batas layanan 6 MiB.");
        String queueId = requestQueueId(base, id, qa);
        String hash = hash(content);
        JSONObject previous = requestDelivery(queueId);
        if (previous != null) {
            // A stored entry for this request must keep the same mode, content, project and
            // envelope.
            require(requestQueueMatches(previous) && requestIsQA(previous) == qa &&
                previous.optString("contentHash").equals(hash) &&
                previous.optString("projectId").equals(projectId) && canonical(previous.optJSONObject("envelope"))
                .equals(canonical(envelope)),
                "Asal, mode atau isi antrean permintaan berbeda. Antrean lama tetap disimpan.");
            if (previous.has("receipt")) {
                require(!requestRequiresServerCheck(queueId),
                    "Tanda terima permintaan berasal dari cadangan. Periksa permintaan layanan dalam mode yang sama dahulu.");
                return previous;
            }
            // The stored envelope is reused, so a resend carries the same content as the first
            // attempt.
            envelope = NativeJson.copy(previous.optJSONObject("envelope"));
        }
        JSONObject snapshot = o("id", queueId, "sourceId", id, "origin", base, "site", site, "projectId", projectId,
            "sourceRevision", revision, "contentHash", hash, "state", "sending",
            "revision", previous == null ? 1 : previous.optInt("revision") + 1,
            "attempts", previous == null ? 1 : previous.optInt("attempts") + 1, "envelope", envelope,
            "at", Instant.now().toString());
        if (qa) {
            NativeJson.put(snapshot, "isQA", true);
            NativeJson.put(snapshot, "envelopeHash", hash(envelope));
        } else if (previous != null) for (String key : List.of("isQA", "envelopeHash"))
            if (previous.has(key)) NativeJson.put(snapshot, key, previous.opt(key));
        // The entry is revalidated before being written, so an inconsistent row does not reach the
        // outbox.
        require(requestQueueMatches(snapshot), "Antrean permintaan belum sesuai sumber dan mode tersimpan.");
        saveRequestDelivery(previous, snapshot);
        try {
            Reply reply = raw("POST", "/api/office/logistics-requests", envelope,
                Map.of("Idempotency-Key", requestIdempotencyKey(id, qa)), 8_388_608);
            JSONObject response = reply.body, cloudRequest = response.optJSONObject("request"),
                receipt = response.optJSONObject("receipt");
            // A success counts as received only when the reply echoes mode, site, project, the
            // same request content and a matching receipt; any other 2xx is recorded as failed.
            if (reply.status == 401 || reply.status == 403) NativeJson.put(snapshot, "state", "auth_required");
            else if (reply.status == 409) NativeJson.put(snapshot, "state", "conflict");
            else if (reply.status >= 200 && reply.status < 300 && response.optInt("schema") == 1 &&
                response.opt("isQA") instanceof Boolean responseQA &&
                responseQA == qa &&
                response.optString("site").equals(site) &&
                response.optString("projectId").equals(projectId) && cloudRequest != null &&
                canonical(requestContent(cloudRequest)).equals(canonical(content)) &&
                requestReceiptMatches(snapshot, receipt)) {
                NativeJson.put(snapshot, "state", "received");
                NativeJson.put(snapshot, "receipt", receipt);
            } else NativeJson.put(snapshot, "state", "failed");
            NativeJson.put(snapshot, "message", message(response,
                "Bukti penerimaan permintaan belum dapat dikonfirmasi; ulangi dengan identitas dan mode yang sama."));
        } catch (Exception error) {
            NativeJson.put(snapshot, "state", "failed");
            NativeJson.put(snapshot, "message", error.getMessage() == null ?
                "Layanan belum merespons; permintaan tetap tersimpan." : error.getMessage());
        }
        active();
        JSONObject latest = requestDelivery(queueId);
        // The result overwrites only the sending revision written above.
        require(latest.optInt("revision") == snapshot.optInt("revision") && canonical(latest.optJSONObject("envelope"))
            .equals(canonical(envelope)), "Status atau mode permintaan berubah selama pengiriman.");
        NativeJson.put(snapshot, "revision", snapshot.optInt("revision") + 1);
        saveRequestDelivery(latest, snapshot);
        return snapshot;
    }
    private JSONObject requestDelivery(String id) {return stored(NativeLargeText.Document.OFFICE_REQUEST, id);}

    boolean requestRequiresServerCheck(String id) {return requestRequiresServerCheck(store, id);}

    /**
     * Backup flag for a request outbox entry, kept under a request: prefix so it cannot collide
     * with queue ids.
     */
    boolean requestRequiresServerCheck(NativeStore source, String id) {
        sameReadStore(source);
        return NativeBackup.requiresServerCheck(source, "request:" + id);
    }

    /**
     * Marks restored outbox entries as checked when the server's request list holds the same
     * request with a matching receipt and content, and any restored receipt agrees on id, time,
     * hash and mode.
     */
    private void confirmRestoredRequests(String checkedOrigin, String checkedSite, String checkedProject,
            JSONArray cloudRequests, boolean qa) throws Exception {
        JSONArray currentRequests = requestDeliveries(checkedSite);
        for (int i = 0; i < currentRequests.length(); i++) {
            JSONObject current = currentRequests.optJSONObject(i);
            String id = current.optString("id");
            if (!requestRequiresServerCheck(id) || !requestMatchesCheckedMode(current, checkedOrigin,
                checkedSite, checkedProject, qa)) continue;
            JSONObject envelope = current.optJSONObject("envelope");
            JSONObject local = envelope == null ? null : envelope.optJSONObject("request");
            JSONObject remote = findRemote(cloudRequests, "request", current.optString("sourceId"));
            JSONObject remoteRequest = remote == null ? null : remote.optJSONObject("request");
            JSONObject remoteReceipt = remote == null ? null : remote.optJSONObject("receipt");
            JSONObject restoredReceipt = current.optJSONObject("receipt");
            if (local != null && remoteRequest != null && remoteReceipt != null &&
                requestReceiptMatches(current, remoteReceipt) &&
                (id.equals(requestQueueId(checkedOrigin, current.optString("sourceId"), qa)) &&
                    envelope.optString("projectId").equals(checkedProject) &&
                    local.optString("id").equals(current.optString("sourceId")) &&
                    local.optString("site").equals(checkedSite) &&
                    remoteReceipt.optString("projectId").equals(checkedProject) &&
                    remoteReceipt.optString("site").equals(checkedSite) &&
                    remoteReceipt.optString("contentHash")
            .equals(current.optString("contentHash")) && hash(local).equals(current.optString("contentHash")) &&
                canonical(requestContent(remoteRequest)).equals(canonical(local)) &&
                    !remoteReceipt.optString("id").isBlank() &&
                    (restoredReceipt == null || restoredReceipt.optString("id")
            .equals(remoteReceipt.optString("id")) && restoredReceipt.optString("acceptedAt")
            .equals(remoteReceipt.optString("acceptedAt")) && restoredReceipt.optString("contentHash")
                .equals(remoteReceipt.optString("contentHash")) && restoredReceipt.opt("isQA") instanceof Boolean &&
                restoredReceipt.optBoolean("isQA") == remoteReceipt.optBoolean("isQA"))))
                NativeBackup.confirmServerCheck(store, "request:" + id);
        }
    }

  /**
   * A resource book with the origin|epoch lease under which it was read.
   */
  record ResourceRead(JSONObject book, String accessLease) {}

  /**
   * Outbox counterpart of save: insert when new, otherwise update only at the previous revision.
   */
  private void saveRequestDelivery(JSONObject previous, JSONObject entry) {
    active();
    ContentValues values = new ContentValues();
    values.put("id", entry.optString("id"));
    values.put("origin", entry.optString("origin"));
    values.put("site", entry.optString("site"));
    values.put("revision", entry.optInt("revision"));
    values.put("data", entry.toString());
    SQLiteDatabase db = store.getWritableDatabase();
    if (previous == null) db.insertOrThrow("office_request_outbox", null, values);
    else require(db.update("office_request_outbox", values, "id=? AND revision=?",
      new String[] {entry.optString("id"), String.valueOf(previous.optInt("revision"))}) == 1,
      "Status permintaan berubah.");
  }

  JSONArray requestDeliveries(String site) { return requestDeliveries(store, site); }
  /**
   * Outbox entries for the site under the current origin, in id order.
   */
  JSONArray requestDeliveries(NativeStore local, String site) {
    return storedRows(local, NativeLargeText.Document.OFFICE_REQUEST, "site=? AND origin=?",
      new String[] {site, base}, "id");
  }

  private static <T extends Throwable> RuntimeException rethrow$(Throwable error) throws T { throw (T) error; }

  /**
   * Returns the row whose named sub-object has the given id, or null.
   */
  private static JSONObject findRemote(JSONArray rows, String name, String id) {
    if (rows == null) return null;
    for (int index = 0; index < rows.length(); index++) {
      JSONObject row = rows.optJSONObject(index);
      JSONObject record = row.optJSONObject(name);
      if (record != null && record.optString("id").equals(id)) return row;
    }
    return null;
  }

  /**
   * Checks 1 or 2 service photos. Each needs an id, a name and a bounded JPEG data URL that
   * decodes to at most 512,000 bytes, equals storedBytes when that is given and has readable image
   * bounds. A timemark, when present, must name the expected site and time zone and a parseable
   * capture time.
   */
  private static void remotePhotos(JSONArray photos, String site) {
    require(photos != null && photos.length() > 0 && photos.length() <= 2,
      "Dokumentasi layanan belum tersedia.");
    for (int index = 0; index < photos.length(); index++) {
      JSONObject photo = photos.optJSONObject(index);
      require(photo != null && !photo.optString("id").isBlank()
        && !photo.optString("name").isBlank() && NativePhotoContract.boundedJpeg(photo.optString("dataUrl")),
        "Foto layanan belum dapat dibaca.");
      byte[] bytes = Base64.decode(
        photo.optString("dataUrl").substring("data:image/jpeg;base64,".length()), Base64.DEFAULT);
      require(bytes.length > 0 && bytes.length <= 512_000
        && photo.optLong("storedBytes", bytes.length) == bytes.length, "Ukuran foto layanan tidak sesuai bukti.");
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      // Bounds-only decoding reads the image header without allocating pixels.
      BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
      require(options.outWidth > 0 && options.outHeight > 0,
        "Berkas bukti layanan bukan foto yang dapat dibaca.");
      JSONObject mark = photo.optJSONObject("timemark");
      if (mark != null) {
        require(mark.optString("site").equals(site)
          && mark.optString("timeZone").equals("Asia/Makassar"), "Site foto layanan berbeda dari sumber.");
        Instant.parse(mark.optString("capturedAt"));
      }
    }
  }

  /**
   * Builds the frozen identity of a dispatch: 1–30 lines with unique row and source stock ids,
   * each source pinned to the warehouse with a known category and unit, a non-blank name and
   * location, a fingerprint equal to the canonical source, and a positive quantity.
   */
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
      require(identity != null && rows.add(item.optString("id"))
        && stock.add(item.optString("sourceStockId")) && identity.optString("id").equals(item.optString("sourceStockId")),
        "Identitas baris DO layanan ganda atau berbeda.");
      JSONObject frozen = pick(identity, "id", "category", "name", "unit", "location", "code", "partNumber", "brand");
      NativeJson.put(frozen, "site", "GUDANG KANTOR (KARANGAN)");
      require(List.of("bbm", "sparepart", "general").contains(identity.optString("category"))
        && List.of("liter", "pcs", "set", "kg").contains(identity.optString("unit"))
        && !identity.optString("name").isBlank() && !identity.optString("location").isBlank()
        && item.optString("fingerprint").equals(canonical(frozen))
        && NativeRules.quantity(item.optString("quantity")).signum() > 0, "Sumber beku DO layanan tidak cocok dengan fingerprint barang.");
      if (item.has("productPhoto"))
        remotePhotos(new JSONArray().put(item.optJSONObject("productPhoto")), "GUDANG KANTOR (KARANGAN)");
      items.put(pick(item, "id", "sourceStockId", "quantity", "fingerprint", "productPhoto"));
    }
    JSONObject identity =
      pick(dispatch, "id", "sourceSite", "targetSite", "date", "reference", "person", "driver",
        "vehicle", "contact", "requestSource");
    NativeJson.put(identity, "items", items);
    return identity;
  }

  /**
   * Orders two provenance records of one item. One receipt id keeps one hash; for the same project
   * and date the version may not go back, nor may content change without a higher version;
   * acceptance time may not go back.
   */
  private static void orderedProof(JSONObject current, JSONObject previous) {
    require(provenance(current) && provenance(previous), "Acuan versi layanan tidak lengkap.");
    require(!current.optString("receiptId").equals(previous.optString("receiptId"))
      || current.optString("contentHash").equals(previous.optString("contentHash")), "Hash berubah pada identitas tanda terima yang sama.");
    require(!current.optString("projectId").equals(previous.optString("projectId"))
      || !current.optString("date").equals(previous.optString("date"))
      || current.optInt("version") >= previous.optInt("version"), "Versi layanan lebih lama; cache bukti lama dipertahankan.");
    require(!current.optString("projectId").equals(previous.optString("projectId"))
      || !current.optString("date").equals(previous.optString("date"))
      || current.optInt("version") != previous.optInt("version")
      || current.optString("contentHash").equals(previous.optString("contentHash")), "Isi berubah tanpa versi layanan baru.");
    require(!Instant.parse(current.optString("acceptedAt"))
      .isBefore(Instant.parse(previous.optString("acceptedAt"))), "Waktu bukti layanan lebih lama; cache lama dipertahankan.");
  }

  /**
   * Validates exchange content against the previously cached reply. Requests must still be
   * requested, match the reply's mode and keep their hash. Dispatches must come from the
   * warehouse, keep their frozen identity, move forward through prepared, handed_over, in_transit
   * and arrived, carry no private photos or location, and order their provenance. Receipts need a
   * checked item list and 1–2 photos.
   */
  private static void validateExchangeEvidence(JSONObject evidence, JSONObject screen, String site,
      String lane) {
    JSONObject remote = screen == null ? null : screen.optJSONObject("response");
    if (lane.equals("requests")) {
      JSONArray rows = evidence.optJSONArray("requests");
      for (int index = 0; index < rows.length(); index += 1) {
        JSONObject row = rows.optJSONObject(index);
        JSONObject request = row.optJSONObject("request");
        JSONObject receipt = row.optJSONObject("receipt");
        require(request.optString("status").equals("requested")
          && receipt.opt("isQA") instanceof Boolean
          && receipt.optBoolean("isQA") == evidence.optBoolean("isQA"), "Status atau penanda permintaan layanan tidak sesuai.");
        Instant.parse(receipt.optString("acceptedAt"));
        JSONObject before = findRemote(remote == null ? null : remote.optJSONArray("requests"),
          "request", request.optString("id"));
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
        // Statuses advance one step at a time or from handed_over straight to arrived, only
        // in_transit may repeat, and the first event must be prepared. Dates may not go back and
        // times must strictly increase. Example: prepared, handed_over, in_transit, in_transit,
        // arrived passes; prepared, in_transit fails.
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
      // The dispatch must have reached at least handed_over.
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
        // Matched lines need a positive quantity, other conditions need a note, and different
        // goods must have quantity 0.
        require(condition.equals("matched") ? quantity.signum() > 0
          : !entry.optString("note").isBlank(), "Jumlah atau catatan ketidaksesuaian layanan belum lengkap.");
        require(!condition.equals("different") || quantity.signum() == 0, "Barang berbeda tidak menambah stok pesanan.");
      }
      JSONObject before = findRemote(remote == null ? null : remote.optJSONArray("receipts"),
        "receipt", receipt.optString("id"));
      if (before != null) {
        orderedProof(proof, before.optJSONObject("provenance"));
        JSONObject earlier = before.optJSONObject("receipt");
        require(!Instant.parse(receipt.optString("at")).isBefore(Instant.parse(earlier.optString("at"))) && (!receipt.optString("at").equals(earlier.optString("at")) || canonical(receipt).equals(canonical(earlier))), "Koreksi penerimaan layanan lebih lama atau bertabrakan.");
      }
    }
  }

  /**
   * Provenance needs a receipt id, a sha256 hash, a project, a site, a valid date, a positive
   * version and a parseable acceptance time.
   */
  private static boolean provenance(JSONObject value) {
    try {
      Instant.parse(value.getString("acceptedAt"));
      return !value.optString("receiptId").isBlank()
        && value.optString("contentHash").matches("sha256:[a-f0-9]{64}")
        && !value.optString("projectId").isBlank()
        && !value.optString("site").isBlank() && NativeRules.validDate(value.optString("date"))
        && value.optInt("version") > 0;
    } catch (Exception failed) { return false; }
  }

  /**
   * History of earlier cached replies, extended by the one being replaced.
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
  /**
   * Returns cached exchange rows for the current account, only after they were rechecked in this
   * epoch and while the project is still allowed. The LIKE pattern selects ids ending with the
   * authorization token and mode; each row is revalidated and copied.
   */
  JSONArray cacheRows(NativeStore local, String site, boolean isQA) {
    sameReadStore(local);
    JSONObject actor = actor();
    String origin = base, token = actorAuthorization;
    long epoch = accessEpoch();
    JSONArray result = new JSONArray();
    // With no eligible cache in this epoch nothing is returned, even when rows exist on disk.
    if (closed || actor == null || token.isBlank() || !token.equals(projectsAuthorization)
      || cacheEligibility.isEmpty()) return result;
    JSONArray rows = storedRows(local, NativeLargeText.Document.OFFICE_EXCHANGE,
      "site=? AND origin=? AND id LIKE ?",
      new String[] {site, origin, "%|account:" + token + "|"
        + (isQA ? "qa" : "operational")}, "id");
    for (int index = 0; index < rows.length(); index += 1) {
      JSONObject cached = rows.optJSONObject(index);
      if (cached == null) continue;
      String project = cached.optString("projectId");
      String kind = cached.optString("kind");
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

  /**
   * Request fields compared between local and server copies.
   */
  static JSONObject requestContent(JSONObject request) {
    return pick(request, "id", "site", "targetSite", "date", "reference", "person", "purpose",
      "items", "status", "at", "photos", "locationFix");
  }

  /**
   * HTTPS transport with an in-memory cookie jar that accepts cookies only from the original
   * server. With an account context, cookies are restored from and saved to per-account storage;
   * cookieWriteLock guards the jar, account ownership and the uncommitted-login state.
   */
  static final class Https implements Transport {
    private final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    private final Object cookieWriteLock = new Object();
    private final Context accountContext;
    private final String accountServiceOrigin;
    /**
     * Origin whose stored cookies are loaded into the jar; empty means none.
     */
    private String restoredOrigin = "";
    /**
     * Account whose cookies this transport may save.
     */
    private String ownedAccount = "";
    /**
     * True between a company login or verify POST and commitAccount. Meanwhile stored cookies are
     * neither restored nor saved, so the new session cannot overwrite the previous account's
     * cookies before it is confirmed.
     */
    private boolean uncommittedCompanySession;
    /**
     * Connection in progress, disconnected by close to release a blocked request.
     */
    private volatile HttpsURLConnection active;
    private volatile boolean stopped;

    /**
     * Without a context, no cookies are persisted or restored.
     */
    Https() { accountContext = null; accountServiceOrigin = ""; }

    Https(Context context) {

      accountContext = NativeAccountStorage.base(context);
      accountServiceOrigin = NativeAccountStorage.serviceOrigin(accountContext);
      ownedAccount = NativeAccountStorage.activeAccountId(accountContext);

    }

    /**
     * Before each request, checks that the origin equals the one captured at construction and the
     * active account is the one this transport owns, and marks a company login or verify as
     * uncommitted. On a new origin it empties the jar and restores the account's cookies unless a
     * login is pending.
     */
    private void restoreAccount(String serviceOrigin, String method, String path) throws Exception {

      if (accountContext == null) return;
      synchronized (cookieWriteLock) {

        require(!stopped, "Pemeriksaan layanan sudah ditutup.");
        if (!serviceOrigin.equals(accountServiceOrigin)
            || !accountServiceOrigin.equals(NativeAccountStorage.serviceOrigin(accountContext))) {

          throw new AccountDenied("Alamat akun telah berubah. Buka kembali aplikasi.");

        }
        if (!ownedAccount.equals(NativeAccountStorage.activeAccountId(accountContext))) {

          throw new AccountDenied("Akun di perangkat telah berubah. Buka ruang kerja akun yang aktif.");

        }
        if (method.equals("POST")
            && (path.equals("/api/company-auth/login") || path.equals("/api/company-auth/verify"))) {

          uncommittedCompanySession = true;

        }
        if (!restoredOrigin.equals(serviceOrigin)) {

          cookies.getCookieStore().removeAll();
          if (!uncommittedCompanySession) {

            NativeAccountCookies.restore(accountContext, serviceOrigin, cookies);

          }
          restoredOrigin = serviceOrigin;

        }

      }

    }

    /**
     * Empties the jar and forgets the loaded origin and pending login. Stored cookies are cleared
     * only when no account is active or the active one is ours; with another account active, its
     * storage is left alone.
     */
    public void clear() {

      synchronized (cookieWriteLock) {

        cookies.getCookieStore().removeAll();
        restoredOrigin = "";
        uncommittedCompanySession = false;
        if (accountContext != null && !stopped) {

          String activeId = NativeAccountStorage.activeAccountId(accountContext);
          if (activeId.isEmpty() || activeId.equals(ownedAccount)) {

            NativeAccountCookies.clear(accountContext);
            ownedAccount = activeId;

          }

        }

      }

    }

    /**
     * Persists the jar for the confirmed account; allowed only for the active account, and only
     * when a login is pending or the account already owns this transport.
     */
    public void commitAccount(String accountId) throws Exception {

      if (accountContext == null) return;
      synchronized (cookieWriteLock) {

        require(
            !stopped
                && NativeAccountStorage.accountId(accountId)
                && accountId.equals(NativeAccountStorage.activeAccountId(accountContext))
                && (uncommittedCompanySession || ownedAccount.equals(accountId)),
            "Akun sesi berubah sebelum dikonfirmasi.");
        ownedAccount = accountId;

        NativeAccountCookies.save(accountContext, restoredOrigin, cookies, accountId);
        uncommittedCompanySession = false;

      }

    }

    /**
     * Stops new requests and empties the jar under the lock, then disconnects any running request
     * outside the lock, so the blocked reader is released without holding it.
     */
    public void close() {

      synchronized (cookieWriteLock) {

        stopped = true;
        cookies.getCookieStore().removeAll();

      }
      HttpsURLConnection current = active;
      if (current != null) current.disconnect();

    }

    /**
     * Performs one request. It refuses after close, restores account cookies, builds the URL from
     * the normalized origin, disables redirects and sets 20-second timeouts, and refuses bodies
     * above 16 MiB. Redirect statuses fail, 401/403 return a synthetic reply without storing
     * cookies, and responses above the cap fail. For the daily-report POST, empty, truncated or
     * interrupted successful replies become UncertainResponse, and unreadable 409 replies stay
     * conflicts.
     */
    public Reply request(

        String serviceOrigin,
        String method,
        String apiPath,
        JSONObject body,
        Map<String, String> headers,
        int maximumResponseBytes

    ) throws Exception {

      require(!stopped, "Pemeriksaan layanan sudah ditutup.");
      restoreAccount(serviceOrigin, method, apiPath);

      URI uri = URI.create(origin(serviceOrigin) + apiPath);
      // The path must be an API path without backslash or line breaks; the check runs after the
      // URI is built, so a malformed path can fail URI.create first.
      require(apiPath.startsWith("/api/") && !apiPath.contains("\\")
          && !apiPath.contains("\r") && !apiPath.contains("\n"), "Alamat layanan tidak sah.");
      HttpsURLConnection connection = (HttpsURLConnection) uri.toURL().openConnection();
      active = connection;
      // Rechecked after opening, in case close ran between the first check and this assignment.
      if (stopped) {

        connection.disconnect();
        throw new IOException("Pemeriksaan layanan dibatalkan.");

      }
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(20_000);
      connection.setReadTimeout(20_000);
      connection.setRequestMethod(method);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Cache-Control", "no-store");
      // Origin and fetch-site headers present the request as same-origin.
      connection.setRequestProperty("Origin", serviceOrigin);
      connection.setRequestProperty("Sec-Fetch-Site", "same-origin");
      for (Map.Entry<String, List<String>> cookie : cookies.get(uri, Map.of()).entrySet()) {

        for (String value : cookie.getValue()) connection.addRequestProperty(cookie.getKey(), value);

      }
      for (Map.Entry<String, String> header : headers.entrySet()) {

        connection.setRequestProperty(header.getKey(), header.getValue());

      }
      boolean idempotentMutation = "POST".equals(method)
          && apiPath.equals("/api/work/infrastructure-daily-reports");
      try {

        int status = -1;
        try {

          if (body != null) {

            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            require(bytes.length <= 16_777_216, "Paket melampaui batas layanan 16 MiB.");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }

          }
          status = connection.getResponseCode();
          require(!stopped, "Pemeriksaan layanan dibatalkan.");
          // A redirect response is never followed or treated as a result.
          require(status < 300 || status >= 400, "Layanan mengalihkan alamat. Periksa alamat resmi sebelum masuk lagi.");
          if (status == 401 || status == 403) {

            return new Reply(status, o("message",
                "Sesi atau cakupan layanan tidak berlaku. Masuk kembali; catatan offline tetap tersedia."));

          }
          cookies.put(uri, connection.getHeaderFields());
          // Version 0 makes CookieManager send each cookie as plain name=value.
          for (HttpCookie cookie : cookies.getCookieStore().getCookies()) cookie.setVersion(0);
          if (accountContext != null) {

            synchronized (cookieWriteLock) {

              require(!stopped, "Pemeriksaan layanan dibatalkan.");
              // Cookies are saved only for a committed account, never during a pending login.
              if (!uncommittedCompanySession && NativeAccountStorage.accountId(ownedAccount)) {

                NativeAccountCookies.save(accountContext, serviceOrigin, cookies, ownedAccount);

              }

            }

          }
          long advertisedLength = connection.getContentLengthLong();
          // A declared length above the cap fails before reading; -1 means unknown and is checked
          // while reading.
          require(advertisedLength <= maximumResponseBytes, "Jawaban layanan terlalu besar.");
          InputStream raw = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
          // A successful daily-report POST without a body stream is an unknown outcome, not a
          // success.
          if (raw == null && idempotentMutation && status >= 200 && status < 300) {

            throw new UncertainResponse("empty", "Jawaban pengiriman kosong.", null);

          }
          // A 409 daily-report POST without a body is still a conflict.
          if (raw == null && idempotentMutation && status == 409) {

            return new Reply(409, o("message",
                "Versi laporan berbeda dari server. Periksa konflik bersama pengelola."));

          }
          require(raw != null, "Layanan belum memberikan jawaban yang dapat dibaca.");
          ByteArrayOutputStream response = new ByteArrayOutputStream();
          try (InputStream input = raw) {

            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1;) {

              require(response.size() + count <= maximumResponseBytes, "Jawaban layanan terlalu besar.");
              response.write(buffer, 0, count);

            }

          }
          String raw_text = response.toString(StandardCharsets.UTF_8.name());
          if (idempotentMutation && status >= 200 && status < 300) {
            // A body shorter or longer than the declared length means the reply was cut, so the
            // send outcome is unknown.
            if (advertisedLength >= 0L && response.size() != advertisedLength) {

              throw new UncertainResponse("truncated", "Jawaban pengiriman terputus sebelum lengkap.", null);

            }
            if (raw_text.isBlank()) {

              throw new UncertainResponse("empty", "Jawaban pengiriman kosong.", null);

            }

          }
          try {

            return new Reply(status, parseResponse(raw_text));

          } catch (JSONException parseFailure) {

            if (idempotentMutation && status == 409) {

              throw new KnownStatusJson(409, parseFailure);

            }
            throw parseFailure;

          }

        } catch (IOException exception) {

          // A 409 whose body could not be read is still reported as a conflict, with the read
          // error as technical detail.
          if (idempotentMutation && status == 409) {

            return new Reply(409, o("message",
                "Versi laporan berbeda dari server. Periksa konflik bersama pengelola.",
                "technicalMessage", String.valueOf(exception.getMessage())));

          }
          // Successful or unanswered daily-report POSTs that hit a connectivity failure are
          // reported as uncertain, since the server may have stored them.
          if (idempotentMutation && (status < 0 || status >= 200 && status < 300) && !stopped && networkFailure(exception)) {

            throw exception instanceof UncertainResponse
                ? (UncertainResponse) exception
                : new UncertainResponse("network", exception.getMessage(), exception);

          }
          throw exception;

        } catch (RuntimeException invalidJson) {

          // Runtime failures while handling a 409 daily-report reply, such as the nesting guard,
          // are kept as a conflict.
          if (idempotentMutation && status == 409) {

            throw new KnownStatusJson(409, new JSONException(invalidJson.getMessage() == null
                ? "Jawaban konflik belum dapat dibaca." : invalidJson.getMessage()));

          }
          throw invalidJson;

        }

      } finally {

        // The active reference is cleared before disconnecting, so a later close does not
        // disconnect a finished connection.
        active = null;
        connection.disconnect();

      }

    }

  }

  /**
   * First recoverable item, or null, plus whether any item needed manual checking.
   */
  private record ConfirmationCandidate(JSONObject queue, boolean blocked) { }

}
