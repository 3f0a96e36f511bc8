package id.co.cynolin.admin;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeOffice {
    static final String DAILY = "/api/work/infrastructure-daily-reports";
    static final String DAILY_CONFLICTS = "/api/work/infrastructure-daily-conflicts";
    private final NativeStore store;
    private final Transport transport;
    /**
     * These fields are volatile because actor(), projects() and accessEpoch() read them without
     * taking the lock.
     */
    private volatile String base = "";
    private volatile JSONObject actor;
    private volatile String catalogActor = "";
    private volatile String actorAuthorization = "";
    private volatile String projectsAuthorization = "";
    private volatile JSONArray projects = new JSONArray();
    private volatile Set<String> cacheEligibility = Set.of();
    private volatile boolean accountAuthorityDenied;
    private volatile boolean closed;
    /**
     * Only ever incremented, so an equal value means no invalidation happened in between.
     */
    private final AtomicLong accessRevision = new AtomicLong();

    interface Transport {
        Reply request(String base, String method, String endpoint, JSONObject body,
                      Map<String, String> headers, int cap) throws Exception;
        default void commitAccount(String access) throws Exception {}
        void clear();
        default void close() { clear(); }
    }

    static final class Reply {
        final int status;
        final JSONObject body;
        Reply(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    /**
     * Kept distinct from the IllegalArgumentException thrown by require, so callers can tell a
     * denied session from a failed rule.
     */
    static final class AccountDenied extends IllegalStateException {
        AccountDenied(String message) { super(message); }
    }

    static void create(SQLiteDatabase database) {
        // CHECK(id=1) keeps at most one settings row.
        database.execSQL("CREATE TABLE IF NOT EXISTS office_settings(id INTEGER PRIMARY KEY CHECK(id=1),origin TEXT NOT NULL)");
        database.execSQL("CREATE TABLE IF NOT EXISTS office_queue(id TEXT PRIMARY KEY,origin TEXT NOT NULL,site TEXT NOT NULL,date TEXT NOT NULL,revision INTEGER NOT NULL,data TEXT NOT NULL)");
        database.execSQL("CREATE TABLE IF NOT EXISTS office_request_outbox(id TEXT PRIMARY KEY,origin TEXT NOT NULL,site TEXT NOT NULL,revision INTEGER NOT NULL,data TEXT NOT NULL)");
        database.execSQL("CREATE TABLE IF NOT EXISTS office_exchange(id TEXT PRIMARY KEY,origin TEXT NOT NULL,project TEXT NOT NULL,site TEXT NOT NULL,kind TEXT NOT NULL,revision INTEGER NOT NULL,data TEXT NOT NULL)");
    }

    NativeOffice(NativeStore store, Transport transport) {
        this.store = store;
        this.transport = transport;
        base = savedOrigin();
    }

    /**
     * closed is set first so any call that returns from the transport afterwards fails in
     * active().
     */
    void close() {
        closed = true;
        invalidatePermissions();
        transport.close();
    }

    long accessEpoch() { return accessRevision.get(); }

    boolean accountAuthorityDenied() { return accountAuthorityDenied; }

    String permissionContextKey() { return base + "|" + accessEpoch(); }

    String referenceOrigin() { active(); return base; }

    /**
     * Bumps accessRevision, which changes permissionContextKey and makes raw() refuse replies to
     * requests started before this call. Neither base nor the transport session is touched.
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
     * Like invalidatePermissions, but keeps the verified actor and its authorization fingerprint.
     */
    private void invalidateProjects() {
        catalogActor = "";
        projectsAuthorization = "";
        projects = new JSONArray();
        cacheEligibility = Set.of();
        accessRevision.incrementAndGet();
    }

    private void active() {
        require(!closed, "Pemeriksaan dibatalkan karena halaman ditutup. Antrean tetap tersedia untuk diperiksa kembali.");
    }

    static JSONObject o(Object... values) {
        // Delegates to NativeSupply's JSON object builder.
        return NativeSupply.obj(values);
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }

    /**
     * Scans the raw text before parsing so deeply nested or container-heavy replies are rejected
     * early. Nesting may reach 35 and the total count of opened objects and arrays may reach
     * 100000. Brackets inside quoted strings are ignored. For example, {"a":[{}]} reaches depth 3
     * with 3 containers.
     */
    static JSONObject parseResponse(String body) throws JSONException {
        int depth = 0, containers = 0;
        boolean quoted = false, escaped = false;
        for (int index = 0; index < body.length(); index++) {
            char character = body.charAt(index);
            if (quoted) {
                // The escaped character is consumed so that \" inside a string does not end the
                // quoted state.
                if (escaped) { escaped = false; continue; }
                if (character == '\\') escaped = true; else if (character == '"') quoted = false;
                continue;
            }
            if (character == '"') { quoted = true; continue; }
            if (character == '{' || character == '[') {
                depth++;
                containers++;
                require(depth <= 35 && containers <= 100000, "Susunan jawaban layanan terlalu besar.");
            } else if (character == '}' || character == ']') {
                // Closing brackets only lower the depth, so containers keeps counting every object
                // or array opened anywhere in the body.
                depth--;
            }
        }
        return new JSONObject(body);
    }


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
     * The first insert uses CONFLICT_IGNORE and then rereads the row. If another writer stored a
     * different origin first, the check fails instead of overwriting it.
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
            store.getWritableDatabase().insertWithOnConflict(
                    "office_settings", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            require(savedOrigin().equals(expected), "Alamat layanan akun berubah. Periksa kembali.");
        } else if (NativeQaBuild.current() && !saved.equals(expected)) {
            // Hanya build QA yang boleh mengganti alamat tersimpan.
            ContentValues values = new ContentValues();
            values.put("origin", expected);
            // The update is conditioned on the old value, so a concurrent change leaves the row
            // untouched and the reread check fails.
            store.getWritableDatabase().update("office_settings", values,
                    "id=1 AND origin=?", new String[] {saved});
            require(savedOrigin().equals(expected),
                    "Alamat simulasi berubah bersamaan.");
        } else {
            require(saved.equals(expected),
                    "Akun memakai alamat layanan perusahaan yang ditetapkan.");
        }
        // A session already bound to another origin is refused outside QA builds.
        require(base.isBlank() || base.equals(expected) || NativeQaBuild.current(),
                "Alamat sesi berbeda dari ruang kerja akun.");
        base = expected;
    }

    /**
     * Compares canonical file paths, so a different NativeStore instance over the same database
     * file is accepted. A path that cannot be resolved becomes IllegalStateException.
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

    String savedOrigin(NativeStore readerStore) {
        sameReadStore(readerStore);
        try (Cursor cursor = readerStore.getReadableDatabase().rawQuery(
                "SELECT origin FROM office_settings WHERE id=1", null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }

    /**
     * The session and permissions are dropped only when the normalized origin differs. The row is
     * rewritten with REPLACE in every case.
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
        ContentValues values = new ContentValues();
        values.put("id", 1);
        values.put("origin", selected);
        store.getWritableDatabase().insertWithOnConflict("office_settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns null once closed or before a session has been verified.
     */
    JSONObject actor() {
        JSONObject current = actor;
        return closed || current == null ? null : NativeJson.copy(current);
    }

    /**
     * Any 401 or 403 becomes AccountDenied. Other non-2xx statuses use the server's message. The
     * cap passed here is 524288 (512 * 1024).
     */
    private JSONObject accountCall(String method, String endpoint, JSONObject body)
            throws Exception {
        if (base.isBlank()) {
            base = "https://workspace.company.example";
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
     * Failures throw AccountDenied rather than IllegalArgumentException, so a malformed account is
     * handled like a denied session. Both pending and approved accounts pass here.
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

    synchronized JSONObject accountSession() throws Exception {
        JSONObject data = accountCall("GET", "/api/company-auth/me", null);
        checkedAccount(data);
        // Cleared only after the account passed checkedAccount.
        accountAuthorityDenied = false;
        return data;
    }

    synchronized void accountCommitSession(String access) throws Exception {
        active();
        transport.commitAccount(access);
        accountAuthorityDenied = false;
    }

    /**
     * The password must be 1 to 128 characters. The array is zeroed only after that check passes.
     */
    synchronized JSONObject accountLogin(String email, char[] passwordCharacters)
            throws Exception {
        require(passwordCharacters != null && passwordCharacters.length >= 1
                && passwordCharacters.length <= 128, "Isi kata sandi akun perusahaan.");
        // Opening another company-account gate must not snapshot or reuse the
        // previous gate's authority or project list.
        invalidatePermissions();
        transport.clear();
        String password = new String(passwordCharacters);
        Arrays.fill(passwordCharacters, '\0');
        try {
            JSONObject data = accountCall("POST", "/api/company-auth/login",
                    o("email", email.trim(), "password", password));
            JSONObject account = checkedAccount(data);
            // The returned email must canonicalize to the entered one. A non-Gmail address makes
            // canonicalCompanyAccount throw.
            require(canonicalCompanyAccount(account.optString("email"))
                            .equals(canonicalCompanyAccount(email)),
                    "Akun jawaban berbeda dari akun yang dimasukkan.");
            return data;
        } catch (Exception error) {
            invalidatePermissions();
            transport.clear();
            throw error;
        }
    }

    synchronized JSONObject accountRequestCode(String email, String displayName)
            throws Exception {
        require(displayName.trim().length() >= 2 && displayName.trim().length() <= 100,
                "Isi nama lengkap 2\u2013100 karakter.");
        return accountCall("POST", "/api/company-auth/request",
                o("email", email.trim(), "displayName", displayName.trim()));
    }

    synchronized JSONObject accountVerifyCode(String challengeId, String code,
                                              char[] passwordCharacters) throws Exception {
        // Registration requires at least 12 characters, stricter than the login minimum of 1.
        require(passwordCharacters != null && passwordCharacters.length >= 12
                && passwordCharacters.length <= 128, "Gunakan kata sandi 12\u2013128 karakter.");
        String password = new String(passwordCharacters);
        Arrays.fill(passwordCharacters, '\0');
        try {
            JSONObject data = accountCall("POST", "/api/company-auth/verify", o(
                    "challengeId", challengeId, "code", code, "password", password));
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

    synchronized void accountForget() {
        // Does nothing after close, leaving the shared references as they are.
        if (closed) return;
        NativeSharedReferences.lockAccount(store);
        transport.clear();
        invalidatePermissions();
    }

    JSONArray projects() {
        String currentAuthorization = actorAuthorization;
        // Returns an empty list unless an actor is loaded and the projects were loaded under the
        // current authorization fingerprint.
        return closed || actor == null || currentAuthorization.isBlank()
                || !currentAuthorization.equals(projectsAuthorization)
                ? new JSONArray() : NativeSupply.array(projects);
    }

    /**
     * Snapshots the origin and access epoch before the request. If close, a login, a forget or an
     * origin change happens while the request runs, the epoch or base differs afterwards and the
     * reply is refused.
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
                // An existing UncertainResponse is rethrown unwrapped so its reason is kept.
                throw failure instanceof UncertainResponse
                        ? failure : new UncertainResponse("network", failure.getMessage(), failure);
            }
            throw failure;
        }
        // Checked again because close() is not synchronized and may have run while the request was
        // in flight.
        active();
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
     * Prefers "error", then "message", then the fallback. Control characters other than newline
     * and tab are stripped, and the result is cut to 500 characters.
     */
    private static String message(JSONObject data, String fallback) {
        String value = data.optString("error", data.optString("message", fallback)).trim()
                .replaceAll("[\\p{Cntrl}&&[^\\n\\t]]", "");
        return value.length() > 500 ? value.substring(0, 500) : value;
    }

    /**
     * Rules: companyVerified must be true, shared false and isOwner a boolean. The email must
     * match canonically, and the role is admin for owners and pic otherwise. portals.workspace
     * must be true. There can be at most 1000 scopes, at least one for pic, and each scope needs a
     * non-blank category and site. A non-Gmail email throws instead of returning false.
     */
    private static boolean validCompanyUser(JSONObject user, String email) {
        if (user == null || !user.optBoolean("companyVerified") || user.optBoolean("shared")
                || !(user.opt("isOwner") instanceof Boolean)
                || !canonicalCompanyAccount(user.optString("email"))
                        .equals(canonicalCompanyAccount(email))
                || !user.optString("role").equals(user.optBoolean("isOwner") ? "admin" : "pic")
                || user.optJSONObject("portals") == null
                || !user.optJSONObject("portals").optBoolean("workspace")) return false;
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
        if (email.equals("info@company.example")) return email;
        String[] parts = email.split("@", -1);
        require(parts.length == 2 && List.of("gmail.com", "googlemail.com").contains(parts[1]),
                "Gunakan email akun perusahaan yang terdaftar.");
        // The -1 limit keeps empty parts, and only the text before the first "+" is kept.
        return parts[0].split("\\+", -1)[0].replace(".", "") + "@gmail.com";
    }

    /**
     * Supports the company, named, pic and admin types. Any other type is rejected after the
     * previous session has already been cleared.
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
                // Unregistered addresses are refused before any request is sent.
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
                require(type.equals("admin"), "Pilih jenis akses server yang tersedia.");
                endpoint = "/api/admin/login";
                body = o("password", password);
            }
            JSONObject loginData = call("POST", endpoint, body, 256 * 1024);
            if (type.equals("company")) {
                JSONObject account = loginData.optJSONObject("account");
                // The id is any 36 characters of lowercase hex and hyphens. Unlike checkedAccount,
                // only approved accounts pass.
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
            // The server's /api/work/me view must confirm the session that the login reply
            // describes.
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
     * When the authorization fingerprint differs from the cached one, shared references are locked
     * only if a previous fingerprint existed, so a first check does not lock. Any runtime failure
     * clears permissions.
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
            // Rechecked so a close during the request cannot repopulate the actor.
            active();
            actor = NativeJson.copy(verified);
            actorAuthorization = authorization;
            return actor();
        } catch (RuntimeException error) {
            invalidatePermissions();
            throw error;
        }
    }

    /**
     * Extends IOException so callers handle it alongside network errors. reason records the cause
     * category, such as "network".
     */
    static final class UncertainResponse extends IOException {
        final String reason;
        UncertainResponse(String reason, String message, Throwable cause) {
            super(message, cause);
            this.reason = reason;
        }
    }

    /**
     * Walks the whole cause chain. An interrupted thread or any TLS, certificate, security or
     * interrupt cause means the failure is not treated as a plain network failure.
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

    synchronized JSONArray refreshProjects(String category) throws Exception {
        // The project list is loaded only after the session has been rechecked, so it matches the
        // current authorization.
        checkSession();
        return loadProjectsForCheckedActor(category);
    }

    private static final String CONFIRMATION = "receiptConfirmation";
    private static final String CONFIRMATION_PENDING = "receiptConfirmationPending";
    private static final String CONFIRMATION_MESSAGE = "Konfirmasi server belum terbaca lengkap. Laporan, foto, dan antrean tetap tersimpan. Aplikasi akan memeriksa status versi yang sama; tidak membuat laporan baru.";
    /**
     * Lowercase 8-4-4-4-12 hex layout with fixed hyphen positions.
     */
    private static final String RECEIPT_UUID = "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}";
    private static final Pattern QA_MARKER = Pattern.compile("(?:\\bQA\\b|\\bfixture\\b|\\bdummy\\b|\\bsimulasi\\b|\\bcontoh\\b|uji lokal)", Pattern.CASE_INSENSITIVE);
    private static final Set<String> PHOTO_FIELDS = Set.of("photos", "quarryPhotos", "resolutionPhotos", "progressPhotos", "reopenPhotos", "cancellationPhotos");

}
