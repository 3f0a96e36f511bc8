/*
 * Runs the account screen: signing in, registering with an emailed code, checking the session and
 * verified profile with the service, and submitting a worker profile with a front-camera selfie.
 * Main-thread callbacks start work through async. Async runs one Task at a time on a single-thread
 * executor, tags it with a WriteLease holding the current generation and expected active account,
 * and posts the result back only if that generation is still current. Background steps call
 * currentWrite before changing shared state, so a task outlived by close, sign-out or an account
 * switch throws instead of writing. The verified profile, a sign-in hint and a per-account profile
 * draft are kept in NativeAccountSecure and reloaded by the constructor and profileForm. Work
 * accessors such as sites and workerId return empty values unless permitsWork holds.
 */
package id.co.cynolin.admin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.InputType;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps UI and session state in plain fields that both the main thread and the worker read and
 * write. The synchronized methods and the generation check guard the writes that decide which
 * account and profile are current.
 */
final class NativeAccountScreen implements NativeFeatureScreen {
    /**
     * Work to run on the worker thread. A non-blank returned string is shown as a message once the
     * task's main-thread callback runs.
     */
    private interface Task { String run(NativeOffice office) throws Exception; }
    // Binds a background task to the generation and active account it was started with.
    private static final class WriteLease {
        /**
         * Generation value taken when the task started. Any later async start, close or
         * receiptAuthorityDenied raises generation, so the token stops matching.
         */
        final long token;
        /**
         * Mutable because advancedWrite moves it forward when the task itself activates an
         * account. Later currentWrite checks in the same task then expect the new id.
         */
        String expectedActive;
        WriteLease(long token, String expectedActive) {
            this.token = token;
            this.expectedActive = expectedActive;
        }
    }
    private final Context base;
    /**
     * Tasks run strictly one after another. close calls shutdownNow to interrupt the running one
     * and drop any queued ones.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    /**
     * Set only on the worker thread for the length of one task. On the main thread get returns
     * null, so currentWrite falls back to selectedAccount.
     */
    private final ThreadLocal<WriteLease> writeLease = new ThreadLocal<>();
    private NativeFeatureHost host;
    /**
     * mode is "login", "register", "verify" or "profile-edit". It chooses which branch render and
     * authentication draw.
     */
    private String mode = "login", email = "", name = "", challenge = "", code = "";
    private String password = "";
    /**
     * account is the checked account from the session, actor the session user, envelope the
     * admitted profile envelope, and draftPhoto the selfie not yet submitted.
     */
    private JSONObject account, actor, envelope, draftPhoto;
    private NativeAccountPolicy.Identity identity;
    /**
     * checkedAt is when a profile was last admitted or restored. sessionCheckedAt is when a
     * session was last accepted. Both are reset to 0 when authority is cleared.
     */
    private long checkedAt, sessionCheckedAt, lastAttempt;
    private boolean offline, busy, started, reauthenticationRequired;
    private boolean formLoaded, profileDraftDirty;
    private String nik = "", requested = "operator", operation = "", error = "";
    private String selectedAccount = "";
    /**
     * Volatile because the worker thread reads it while the main thread sets it in close.
     */
    private volatile boolean closed;
    /**
     * Raised by each async start, by receiptAuthorityDenied and by close. The UI callback and
     * currentWrite both compare their token with it.
     */
    private volatile long generation;

    /**
     * Order matters: base must exist before storage reads. The hint may set
     * reauthenticationRequired, which makes restore return without loading the stored profile.
     */
    NativeAccountScreen(Context context) {
        base = NativeAccountStorage.base(context);
        selectedAccount = NativeAccountStorage.activeAccountId(base);
        restoreSignInHint();
        restore();
    }

    /**
     * Needs an authorized identity, a profile check time the policy still accepts, and an identity
     * account that is still the active one in storage. Changing the active account elsewhere turns
     * this false at once.
     */
    boolean permitsWork() {
        return identity != null && identity.authorized()
                && NativeAccountPolicy.cacheUsable(checkedAt, System.currentTimeMillis())
                && identity.accountId().equals(NativeAccountStorage.activeAccountId(base));
    }
    /**
     * Uses the later of the profile and session check times. A freshly accepted session therefore
     * counts as signed in even before its profile has been admitted.
     */
    boolean signedIn() {
        return account != null && account.optString("id").equals(NativeAccountStorage.activeAccountId(base))
                && NativeAccountPolicy.cacheUsable(Math.max(checkedAt, sessionCheckedAt), System.currentTimeMillis());
    }
    /**
     * Offline is reported only while work is permitted, so a stale flag left on a revoked identity
     * is hidden.
     */
    boolean offline() { return permitsWork() && offline; }
    /**
     * Prefers the admitted identity, then the raw account id, and returns "" when neither is
     * present.
     */
    String accountId() { return identity != null ? identity.accountId() : account == null ? "" : account.optString("id"); }
    String workUserId() { return identity == null ? "" : identity.workUserId(); }
    String person() { return identity != null ? identity.name() : account == null ? "" : account.optString("displayName"); }
    String jobDesk() { return permitsWork() ? identity.jobDesk() : ""; }
    List<String> sites() { return permitsWork() ? identity.sites() : List.of(); }
    boolean isManager() { return permitsWork() && identity.manager(); }
    String workerId() { return permitsWork() ? identity.workerId() : ""; }
    String workerCode() { return permitsWork() ? identity.workerCode() : ""; }
    String assignmentId() { return permitsWork() ? identity.assignmentId() : ""; }
    String projectId() { return permitsWork() ? identity.projectId() : ""; }
    /**
     * Returns an empty object when there is no envelope or it has no profile, so callers can use
     * optString without null checks.
     */
    JSONObject profile() { return envelope != null && envelope.optJSONObject("profile") != null ? NativeJson.copy(envelope.optJSONObject("profile")) : new JSONObject(); }

    /**
     * Throws while no valid account id is known. The production origin uses a key with the plain
     * id, while other origins use a key built by directoryKey from the context and the id.
     */
    private String draftKey() {
        String id = accountId();
        if (!NativeAccountStorage.accountId(id)) throw new IllegalStateException("Masuk akun terlebih dahulu.");
        return NativeAccountStorage.serviceOrigin(base).equals(NativeAccountStorage.PRODUCTION_ORIGIN)
                ? "profile-draft-" + id
                : "pd-" + NativeAccountStorage.directoryKey(base, id);
    }

    /**
     * Skipped while busy; the running task then handles the denial through its own AccountDenied
     * catch. If clearAuthority fails, for example because currentWrite sees a changed active
     * account, identity is still dropped so permitsWork turns false.
     */
    void observeDenied(NativeOffice office) {
        if (closed || busy || office == null || !office.accountAuthorityDenied()) return;
        try {
            clearAuthority("denied");
            error = "Sesi atau izin server berubah. Masuk kembali untuk memeriksa profil dan penempatan.";
        } catch (Exception ignored) {
            error = "Sesi perlu diperiksa kembali.";
            identity = null;
        }
    }

    /**
     * Acts only when the denied account is both the selected and the active one, so a late receipt
     * for another account changes nothing. It clears fields directly instead of going through
     * currentWrite, which a running task's lease could block.
     */
    synchronized void receiptAuthorityDenied(NativeOffice office, String expectedAccount) {
        if (closed || office == null || !office.accountAuthorityDenied()
                || expectedAccount == null || expectedAccount.isBlank()
                || !expectedAccount.equals(selectedAccount)
                || !expectedAccount.equals(NativeAccountStorage.activeAccountId(base))) return;
        // Runs before account is cleared, because rememberSignInHint takes the email from account.
        rememberSignInHint("denied");
        // The new generation makes any running task fail its next currentWrite and drops its UI
        // callback. For that reason busy is reset here, since that callback will never reset it.
        generation++;
        busy = false;
        account = null;
        actor = null;
        envelope = null;
        identity = null;
        checkedAt = sessionCheckedAt = 0;
        offline = false;
        draftPhoto = null;
        nik = "";
        operation = "";
        formLoaded = profileDraftDirty = false;
        password = "";
        code = "";
        error = "Sesi atau izin server berubah. Isian tetap di layar; masuk kembali sebelum menyimpan atau mengirim.";
        try {
            // Deactivate first, then move selectedAccount to "" so later main-thread checks expect
            // the empty active account.
            NativeAccountStorage.activate(base, "");
            advancedWrite("");
        } catch (Exception e) {
            error = "Izin akun ditahan. Masuk kembali sebelum menyimpan atau mengirim.";
        }
        // Kept in its own try so the stored profile is still removed when deactivation failed.
        try { NativeAccountSecure.remove(base, "verified-profile"); }
        catch (Exception e) {
            error = "Izin akun ditahan. Profil perlu diperiksa kembali sebelum melanjutkan.";
        }
    }

    /**
     * NativeSignInHint.inspect checks the stored fields, including the stored origin against the
     * current one, and a null result leaves the defaults. Any read failure is ignored, so a
     * damaged hint only loses the prefilled email and message.
     */
    private void restoreSignInHint() {
        try {
            JSONObject hint = NativeAccountSecure.read(base, "sign-in-hint");
            if (hint != null) {
                NativeSignInHint.Hint value = NativeSignInHint.inspect(
                        hint.opt("schema"), hint.opt("origin"), NativeAccountStorage.serviceOrigin(base),
                        hint.opt("email"), hint.opt("reason"));
                if (value != null) {
                    email = value.email();
                    reauthenticationRequired = value.requiresSignIn();
                    error = value.message();
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * An empty reason clears the sign-in requirement, and any other reason sets it. The flag is
     * set before inspect, so it holds in memory even if inspect rejects the values or the write
     * fails.
     */
    private void rememberSignInHint(String reason) {
        reauthenticationRequired = !reason.isEmpty();
        String sourceEmail = account == null ? email : account.optString("email", email);
        String origin = NativeAccountStorage.serviceOrigin(base);
        NativeSignInHint.Hint value = NativeSignInHint.inspect(1, origin, origin, sourceEmail, reason);
        if (value == null) return;
        email = value.email();
        try {
            NativeAccountSecure.write(base, "sign-in-hint", NativeSupply.obj(
                    "schema", 1, "origin", origin, "email", value.email(), "reason", value.reason()));
        } catch (Exception ignored) {}
    }

    /**
     * Loads the last verified profile at start-up without contacting the service. It needs schema
     * 1, the current origin, and an account id matching the active account; any mismatch leaves
     * the screen signed out.
     */
    private void restore() {
        if (reauthenticationRequired) return;
        try {
            JSONObject stored = NativeAccountSecure.read(base, "verified-profile");
            if (stored == null || stored.optInt("schema") != 1
                    || !stored.optString("origin").equals(NativeAccountStorage.serviceOrigin(base))) return;
            long savedAt = stored.optLong("checkedAt");
            JSONObject savedAccount = stored.optJSONObject("account");
            JSONObject savedActor = stored.optJSONObject("actor");
            JSONObject savedEnvelope = stored.optJSONObject("envelope");
            // May throw on an unacceptable snapshot; the catch below turns that into the reopen
            // message.
            NativeAccountPolicy.Identity inspected = NativeAccountPolicy.inspect(savedAccount, savedActor, savedEnvelope);
            if (!inspected.accountId().equals(NativeAccountStorage.activeAccountId(base))) return;
            // A snapshot past the cache window only prefills the email. account stays null, so
            // render shows the sign-in form.
            if (!NativeAccountPolicy.cacheUsable(savedAt, System.currentTimeMillis())) {
                email = savedAccount.optString("email");
                error = "Profil perlu diperiksa kembali setelah tujuh hari. Hubungkan internet lalu masuk. Data pekerjaan akun tetap disimpan.";
                return;
            }
            account = NativeJson.copy(savedAccount);
            actor = savedActor == null ? null : NativeJson.copy(savedActor);
            envelope = NativeJson.copy(savedEnvelope);
            identity = inspected;
            checkedAt = savedAt;
            // Marked offline because this state came from storage, not from the service.
            offline = true;
        } catch (Exception e) {
            error = "Salinan profil belum dapat dibuka. Masuk kembali; data kerja sebelumnya tetap disimpan.";
        }
    }

    /**
     * Example: a task starts with generation 5 and the user closes the screen, raising it to 6.
     * The task's next currentWrite throws. The active account must also still equal the lease's
     * expected id, or selectedAccount when called outside a task.
     */
    private void currentWrite() {
        WriteLease lease = writeLease.get();
        if (closed || lease != null && lease.token != generation)
            throw new IllegalStateException("Halaman akun sudah ditutup atau diganti.");
        String expected = lease == null ? selectedAccount : lease.expectedActive;
        if (!NativeAccountStorage.activeAccountId(base).equals(expected))
            throw new IllegalStateException("Akun aktif telah berubah. Buka ruang kerja akun yang sekarang.");
    }

    /**
     * Updates both places so the task's own account activation is not mistaken for an outside
     * switch by later currentWrite checks.
     */
    private void advancedWrite(String activeAccount) {
        selectedAccount = activeAccount;
        WriteLease lease = writeLease.get();
        if (lease != null) lease.expectedActive = activeAccount;
    }

    /**
     * Removes the stored profile and resets every session and profile field. Email, mode and the
     * hint are kept so the sign-in form stays filled.
     */
    private synchronized void prepareSignIn() throws Exception {
        currentWrite();
        NativeAccountSecure.remove(base, "verified-profile");
        account = null;
        actor = null;
        envelope = null;
        identity = null;
        checkedAt = sessionCheckedAt = 0;
        offline = false;
        draftPhoto = null;
        nik = "";
        operation = "";
        formLoaded = false;
        profileDraftDirty = false;
    }

    /**
     * Order matters. The hint needs account's email before prepareSignIn clears it, and
     * prepareSignIn's currentWrite must still see the old active account. Activating "" first
     * would make that check throw.
     */
    private synchronized void clearAuthority(String reason) throws Exception {
        rememberSignInHint(reason);
        prepareSignIn();
        NativeAccountStorage.activate(base, "");
        advancedWrite("");
    }

    /**
     * Walks the cause chain up to 32 levels so a cyclic chain cannot loop forever. JSON and TLS
     * failures return at the first level where they appear, a timeout anywhere beats connection
     * errors, and otherwise the top message is used. Example: an IOException wrapping
     * SocketTimeoutException yields the timeout text.
     */
    private static String failureMessage(Exception error) {
        boolean timeout = false, reachable = false;
        Throwable value = error;
        for (int depth = 0; value != null && depth < 32; depth++, value = value.getCause()) {
            if (value instanceof JSONException)
                return "Jawaban layanan belum dapat dibaca. Coba lagi sebentar. Catatan dan foto tetap tersimpan.";
            if (value instanceof SSLException || value instanceof CertificateException
                    || value instanceof CertPathValidatorException)
                return "Sambungan aman ke server belum berhasil. Periksa alamat server serta tanggal dan waktu perangkat, lalu coba lagi. Data tetap tersimpan.";
            timeout |= value instanceof SocketTimeoutException;
            reachable |= value instanceof ConnectException
                         || value instanceof UnknownHostException
                         || value instanceof NoRouteToHostException;
        }
        if (timeout) return "Sambungan ke server terlalu lama. Coba lagi sebentar. Data tetap tersimpan.";
        if (reachable)
            return "Sambungan ke server belum tersedia. Periksa internet dan sambungan server, lalu coba lagi. Data tetap tersimpan.";
        return error.getMessage() == null
                ? "Pemeriksaan belum selesai. Coba lagi. Data tetap tersimpan."
                : error.getMessage();
    }

    /**
     * Drops the call when there is no host, the screen is closed, or a task is running, so
     * repeated taps start only one task. A dirty profile draft is saved first on the main thread;
     * if that fails, the error is shown and nothing starts.
     */
    private void async(Task task, boolean rebuild) {
        NativeFeatureHost host = this.host;
        if (host == null || busy || closed) return;
        if (formLoaded && profileDraftDirty && account != null) {
            try { saveDraft(); }
            catch (Exception e) {
                error = "Isian profil belum dapat disimpan sementara. Tetap di halaman ini dan coba lagi.";
                host.message(error);
                host.refresh();
                return;
            }
        }
        busy = true;
        error = "";
        // The new generation invalidates the UI callback of any earlier task.
        long token = ++generation;
        // The lease captures the account selected at start; currentWrite on the worker compares
        // against it.
        WriteLease lease = new WriteLease(token, selectedAccount);
        // The office is taken from the host on the main thread and handed to the worker.
        NativeOffice office = host.office();
        if (rebuild) host.refresh();
        work.execute(() -> {
            writeLease.set(lease);
            // Snapshot of everything that affects work access. It is compared with the one taken
            // after the task, so a background check with rebuild false still redraws when, for
            // example, sites change from [A] to [A, B].
            String old = accountId() + '|' + jobDesk() + '|' + sites() + '|' + permitsWork();
            String result = "";
            try { result = task.run(office); }
            catch (NativeOffice.AccountDenied denied) {
                // On denial, authority is cleared and the office forgets the account. Errors there
                // are swallowed so the denial message is still shown.
                try { clearAuthority("denied"); office.accountForget(); } catch (Exception ignored) {}
                error = denied.getMessage();
            } catch (Exception e) {
                // Other failures keep cached work access only if it is still valid, and mark it
                // offline.
                offline = permitsWork();
                error = failureMessage(e);
            }
            // Clears the lease from the worker thread once the task is done.
            writeLease.remove();
            String after = accountId() + '|' + jobDesk() + '|' + sites() + '|' + permitsWork();
            String message = result;
            host.activity().runOnUiThread(() -> {
                // Drops callbacks from tasks outlived by close or a later generation, and
                // callbacks for a finished activity.
                if (closed || token != generation || host.activity().isDestroyed() || host.activity().isFinishing()) return;
                busy = false;
                // Typed secrets are blanked after every task, whatever its result.
                password = "";
                code = "";
                if (!message.isBlank()) host.message(message);
                if (rebuild || !old.equals(after)) host.refresh();
            });
        });
    }

    /**
     * Only the first resume starts a background check, and only when no re-sign-in is pending and
     * an account is known. Rebuild is requested only when work is not yet permitted, so a valid
     * cached view is not replaced by the busy screen.
     */
    void resume(NativeFeatureHost value) {
        host = value;
        if (!started && !closed && !busy) {
            started = true;
            if (!reauthenticationRequired && (account != null || !selectedAccount.isBlank())) {
                lastAttempt = System.currentTimeMillis();
                async(office -> { refresh(office); return ""; }, !permitsWork());
            }
        }
    }

    /**
     * If the session names a different account than the one held, the profile state tied to the
     * old account is dropped before the new account is stored.
     */
    private void acceptSession(NativeOffice office, JSONObject session) throws Exception {
        JSONObject expected = NativeOffice.checkedAccount(session);
        JSONObject expectedActor = session.optJSONObject("user") == null
                ? null : NativeJson.copy(session.optJSONObject("user"));
        synchronized (this) {
            currentWrite();
            if (!accountId().equals(expected.optString("id"))) {
                envelope = null;
                identity = null;
                checkedAt = 0;
                draftPhoto = null;
                formLoaded = profileDraftDirty = false;
                nik = "";
                operation = "";
            }
            account = expected;
            actor = expectedActor;
            email = expected.optString("email", email);
            // Recording the session time lets signedIn hold before the profile is admitted.
            sessionCheckedAt = System.currentTimeMillis();
        }
        if (expectedActor != null && expected.optString("status").equals("approved")
                && expected.optJSONObject("portals").optBoolean("workspace")) {
            // The extra session check runs outside the lock and only for an approved account with
            // workspace access and a user. currentWrite is checked again before its result is
            // stored.
            JSONObject verified = office.checkSession();
            synchronized (this) {
                currentWrite();
                actor = verified;
            }
        }
    }

    /**
     * Admits the profile, then activates the account, moves the lease's expected id forward and
     * commits the session in the office, all under the lock. Without advancedWrite, the next
     * currentWrite in the same task would throw because the active account changed.
     */
    private void completeSession(NativeOffice office) throws Exception {
        acceptProfile(office.accountProfile());
        synchronized (this) {
            currentWrite();
            NativeAccountStorage.activate(base, account.optString("id"));
            advancedWrite(account.optString("id"));
            office.accountCommitSession(account.optString("id"));
        }
    }

    /**
     * Session first, because completeSession reads the account it stores.
     */
    private void refresh(NativeOffice office) throws Exception {
        acceptSession(office, office.accountSession());
        completeSession(office);
    }

    /**
     * Copies only the listed keys into the candidate envelope. NativeAccountPolicy.inspect must
     * accept it together with account and actor before anything is stored, so a rejected profile
     * leaves the previous state untouched.
     */
    private synchronized void acceptProfile(JSONObject value) throws Exception {
        currentWrite();
        JSONObject candidate = NativeSupply.obj(
                "schema", value.opt("schema"), "accountId", value.opt("accountId"),
                "accountStatus", value.opt("accountStatus"), "fullName", value.opt("fullName"),
                "manager", value.opt("manager"), "authorized", value.opt("authorized"),
                "workerAuthorized", value.opt("workerAuthorized"),
                "allowedSites", value.opt("allowedSites"), "profile", value.opt("profile"));
        NativeAccountPolicy.Identity admitted = NativeAccountPolicy.inspect(account, actor, candidate);
        long now = System.currentTimeMillis();
        NativeAccountSecure.write(base, "verified-profile", NativeSupply.obj(
                "schema", 1, "origin", NativeAccountStorage.serviceOrigin(base),
                "account", account, "actor", actor == null ? JSONObject.NULL : actor,
                "envelope", candidate, "checkedAt", now));
        // An empty reason clears the sign-in requirement now that the profile is verified.
        rememberSignInHint("");
        identity = admitted;
        envelope = candidate;
        checkedAt = now;
        offline = false;
        error = "";
    }

    /**
     * Branches in order: busy screen, error card, sign-in forms when there is no account, a
     * profile-check prompt when nothing has been admitted, then the work view or the profile flow.
     */
    @Override public void render(NativeFeatureHost value, LinearLayout root, String route) throws Exception {
        host = value;
        NativeFeatureUi ui = new NativeFeatureUi(value, root);
        if (busy) { ui.title("Memeriksa akun", "Tunggu sebentar. Data pekerjaan tetap disimpan."); return; }
        if (!error.isBlank()) ui.card("Periksa kembali", error, null);
        if (account == null) { authentication(ui); return; }
        if (envelope == null || identity == null) {
            ui.title("Profil belum diperiksa", person());
            ui.note(account.optString("email"));
            ui.card("Periksa profil akun", "Akun sudah masuk, tetapi pemeriksaan profil belum selesai. Periksa kembali untuk membuka nama, jabatan dan penempatan yang sudah tersimpan.", null);
            ui.button("Periksa profil", true, () -> async(office -> { refresh(office); return "Profil akun diperiksa kembali."; }, true));
            signOut(ui);
            return;
        }
        ui.title(permitsWork() ? "Akun saya" : "Lengkapi profil", person());
        ui.note(account.optString("email"));
        // profile-edit mode sends a permitted manager to the else branch, where the profile form
        // is shown.
        if (permitsWork() && !mode.equals("profile-edit")) {
            ui.card("Jabatan akun: " + NativeJobDesk.displayLabel(jobDesk()), isManager() ? "Pengelola perusahaan" : "Penempatan: " + String.join(", ", sites()), null);
            JSONObject profile = profile();
            if (!profile.optString("nik").isBlank()) ui.text("NIK: " + profile.optString("nik"));
            ui.note(offline ? "Profil tersimpan untuk bekerja tanpa internet. Laporan dapat dikirim saat tersambung." : "Nama dan hak akun mengikuti profil yang disetujui pengelola. Lokasi dan tugas hari ini dapat dipilih di Beranda.");
            if (profile.length() > 0) profileImage(ui, profile.optJSONObject("selfie"));
            if (isManager() && profile.length() == 0) ui.note("Akses pengelola sudah aktif. Lengkapi profil karyawan untuk absen.");
            // Resetting formLoaded makes profileForm reload the server profile and any saved
            // draft.
            if (isManager() && (profile.length() == 0 || profile.optString("status").equals("rejected"))) ui.button("Lengkapi profil pekerja", false, () -> { mode = "profile-edit"; formLoaded = false; host.refresh(); });
            if (isManager() && profile.optString("status").equals("pending")) ui.note("Profil karyawan menunggu persetujuan. Absensi terbuka setelah disetujui.");
            ui.button("Periksa status akun", false, () -> async(office -> { refresh(office); return "Status akun diperbarui."; }, true));
            ui.button("Pilih jobdesk", true, () -> value.open("work:roles"));
            ui.button("Lihat ringkasan lokasi", false, () -> value.open("site-summary"));
        } else {
            JSONObject profile = profile();
            // An authorized identity whose check time has expired only gets a refresh prompt, not
            // the form.
            if (identity != null && identity.authorized()
                    && !NativeAccountPolicy.cacheUsable(checkedAt, System.currentTimeMillis())) {
                ui.card("Periksa kembali akun", "Profil tersimpan lebih dari tujuh hari. Sambungkan internet untuk memperbarui status akun.", null);
                ui.button("Perbarui profil", true, () -> async(office -> { refresh(office); return "Profil diperiksa kembali."; }, true));
                signOut(ui);
                return;
            }
            // Pending and approved profiles both wait here, because reaching this branch means
            // work is not yet permitted.
            if (profile.optString("status").equals("pending") || profile.optString("status").equals("approved")) {
                ui.card("Menunggu persetujuan", "Jabatan yang diajukan: " + NativeJobDesk.displayLabel(profile.optString("requestedJobDesk")) + ". Pengelola perlu menyetujui akun dan penempatan sebelum Anda mulai bekerja.", null);
                profileImage(ui, profile.optJSONObject("selfie"));
                ui.button("Perbarui status", true, () -> async(office -> { refresh(office); return permitsWork() ? "Profil dan penempatan sudah disahkan." : "Status diperiksa. Menunggu pengelola."; }, true));
            } else {
                if (profile.optString("status").equals("rejected")) ui.card("Profil perlu diperbaiki", profile.optString("decisionReason"), null);
                profileForm(ui, profile);
            }
        }
        signOut(ui);
    }

    /**
     * Register requests a code, verify accepts the code plus a new password, and login signs in.
     * Mode changes made inside tasks take effect on the redraw from the task's callback.
     */
    private void authentication(NativeFeatureUi ui) {
        if (mode.equals("register")) {
            ui.title("Daftar akun Contoso", "Nama ini akan digunakan pada profil dan catatan pekerjaan.");
            ui.input("Nama lengkap", name, false, value -> name = value);
            emailField(ui);
            ui.button("Kirim kode ke email", true, () -> async(office -> {
                String id = office.accountRequestCode(email, name).optString("challengeId");
                // The challenge id must pass the account id check before the screen moves to
                // verify mode.
                if (!NativeAccountStorage.accountId(id)) throw new IllegalArgumentException("Permintaan kode belum dapat dikonfirmasi.");
                challenge = id;
                mode = "verify";
                return "Kode verifikasi dikirim ke email Anda.";
            }, true));
            ui.button("Sudah punya akun? Masuk", false, () -> { mode = "login"; password = ""; host.refresh(); });
        } else if (mode.equals("verify")) {
            ui.title("Verifikasi email", "Masukkan kode yang dikirim ke " + email + " lalu buat kata sandi.");
            EditText field = ui.input("Kode verifikasi 6 angka", code, false, value -> code = value);
            field.setInputType(InputType.TYPE_CLASS_NUMBER);
            field.setSaveEnabled(false);
            passwordField(ui, "Buat kata sandi (minimal 12 karakter)");
            // Code and password are copied on the main thread before the task starts, because the
            // task's callback blanks both fields.
            ui.button("Verifikasi & lanjut", true, () -> { String value = code; char[] secret = password.toCharArray();
                async(office -> {
                    acceptSession(office, office.accountVerifyCode(challenge, value, secret));
                    completeSession(office);
                    mode = "login";
                    return "Email terverifikasi. Lengkapi profil kerja.";
                }, true); });
            ui.button("Ganti email", false, () -> { mode = "register"; challenge = ""; password = ""; host.refresh(); });
        } else {
            ui.title("Masuk Contoso", "Gunakan akun Anda untuk membuka pekerjaan dan catatan.");
            emailField(ui); passwordField(ui, "Kata sandi");
            ui.button("Masuk", true, () -> { String value = email; char[] secret = password.toCharArray();
                async(office -> {
                    // The previous stored profile is cleared before contacting the service, so a
                    // failed login leaves no earlier account's profile loaded.
                    prepareSignIn();
                    acceptSession(office, office.accountLogin(value, secret));
                    completeSession(office);
                    return permitsWork() ? "Akun dan penempatan sudah diperiksa." : "Akun masuk. Lengkapi atau periksa status profil kerja.";
                }, true); });
            ui.button("Belum punya akun? Daftar", false, () -> { mode = "register"; password = ""; error = ""; host.refresh(); });
            if (NativeQaBuild.current()) {
                ui.text("APK uji · server: " + NativeAccountStorage.serviceOrigin(base));
                ui.button("Server pengujian", false, this::qaServerDialog);
            }
        }
    }

    /**
     * Only in QA builds. Origin changes are refused while any account is active, and the activity
     * is recreated so every part rereads the origin.
     */
    private void qaServerDialog() {
        if (!NativeQaBuild.current() || host == null) return;
        EditText field = new EditText(host.activity());
        NativeUiTheme.styleInput(field);
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        field.setContentDescription("Alamat HTTPS server uji");
        String current = NativeAccountStorage.serviceOrigin(base);
        field.setText(current.equals(NativeAccountStorage.PRODUCTION_ORIGIN)
                ? "https://localhost:62248" : current);
        AlertDialog dialog = new AlertDialog.Builder(host.activity()).setTitle("Pilih server APK uji")
                .setMessage("Masukkan alamat HTTPS localhost dari server simulasi yang sedang berjalan. " +
                        "Akun dan data pengujian terpisah dari perusahaan.")
                .setView(NativeFieldHelp.wrap(host.activity(), "Alamat HTTPS server uji",
                        NativeFieldHelp.Need.REQUIRED, field))
                .setPositiveButton("Gunakan simulasi lokal", null)
                .setNeutralButton("Server perusahaan", (clicked, which) -> {
                    try {
                        if (!NativeAccountStorage.activeAccountId(base).isBlank())
                            throw new IllegalStateException("Keluar dari akun terlebih dahulu.");
                        NativeAccountStorage.selectCompanyOrigin(base);
                        host.activity().recreate();
                    } catch (Exception failure) {
                        error = failure.getMessage();
                        host.refresh();
                    }
                })
                .setNegativeButton("Batal", null).create();
        // The positive click is attached after show so a rejected address keeps the dialog open
        // with the field error, instead of the builder's default dismiss.
        dialog.setOnShowListener(shown -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(clicked -> {
                    try {
                        if (!NativeAccountStorage.activeAccountId(base).isBlank())
                            throw new IllegalStateException("Keluar dari akun terlebih dahulu.");
                        NativeAccountStorage.selectQaOrigin(base, field.getText().toString().trim());
                        dialog.dismiss();
                        host.activity().recreate();
                    } catch (Exception failure) { field.setError(failure.getMessage()); }
                }));
        dialog.show();
    }

    /**
     * Save is disabled so the email is not restored from view state; it comes from the email field
     * instead.
     */
    private void emailField(NativeFeatureUi ui) {
        EditText field = ui.input("Email", email, false, value -> email = value);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        field.setSaveEnabled(false);
    }

    /**
     * Starts empty on every render and keeps no saved or frozen text, so the password exists only
     * in the password field until a task clears it.
     */
    private void passwordField(NativeFeatureUi ui, String label) {
        EditText field = ui.input(label, "", false, value -> password = value);
        field.setInputType(129);
        field.setSaveEnabled(false);
        field.setFreezesText(false);
    }

    /**
     * Loads field values once per formLoaded cycle: first from the server profile, then overridden
     * by a saved draft for the same account. A requested job desk outside JOBS falls back to
     * operator.
     */
    private void profileForm(NativeFeatureUi ui, JSONObject profile) {
        if (!formLoaded) {
            formLoaded = true;
            profileDraftDirty = false;
            nik = profile.optString("nik");
            requested = NativeAccountPolicy.JOBS.contains(profile.optString("requestedJobDesk"))
                    ? profile.optString("requestedJobDesk") : "operator";
            try {
                JSONObject prior = NativeAccountSecure.read(base, draftKey());
                if (prior != null && prior.optString("accountId").equals(accountId())) {
                    nik = prior.optString("nik");
                    requested = prior.optString("requestedJobDesk", "operator");
                    draftPhoto = prior.optJSONObject("photo");
                    operation = prior.optString("operationId");
                }
            } catch (Exception ignored) {}
        }
        ui.attachment("Nama terdaftar", person(), NativeFieldHelp.Need.FIXED);
        EditText nikField = ui.input("Nomor induk karyawan (NIK)", nik, false, value -> {
            // Any real change clears the operation id so the next submit gets a fresh one, and
            // marks the draft dirty.
            if (!nik.equals(value)) { nik = value; operation = ""; profileDraftDirty = true; } });
        nikField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        nikField.setSaveEnabled(false);
        List<NativeJobDesk> jobDesks = NativeJobDesk.all();
        List<String> jobLabels = new ArrayList<>();
        for (NativeJobDesk desk : jobDesks) jobLabels.add(desk.title());
        // Stays 0, the first desk, when requested matches no desk.
        int selected = 0;
        for (int index = 0; index < jobDesks.size(); index++)
            if (jobDesks.get(index).id().equals(requested)) selected = index;
        ui.choiceIndex("Posisi / jabatan yang diajukan", jobLabels, selected,
                index -> { String value = jobDesks.get(index).id(); if (!value.equals(requested)) { requested = value; operation = ""; profileDraftDirty = true; } });
        ui.note("Pengelola memeriksa jabatan dan penempatan yang diajukan. Tugas lapangan hari ini dapat dipilih setelah akun disetujui.");
        ui.fieldHelp("Selfie profil", NativeFieldHelp.Need.REQUIRED);
        if (draftPhoto != null && NativeEvidence.valid(draftPhoto)) {
            try {
                ImageView preview = new ImageView(host.activity());
                preview.setImageBitmap(BitmapFactory.decodeFile(NativeEvidence.file(host.activity(), draftPhoto).getAbsolutePath()));
                preview.setAdjustViewBounds(true);
                preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
                preview.setMaxHeight(ui.dp(240));
                NativeUiTheme.styleCard(preview);
                preview.setContentDescription("Selfie profil yang akan diajukan");
                ui.add(preview, 12);
            } catch (Exception ignored) {}
        }
        // The draft is saved before the camera opens so the form survives the photo round trip.
        ui.helpButton(draftPhoto == null ? "Ambil selfie profil" : "Ambil ulang selfie profil", false, () -> {
            try { saveDraft(); host.requestPhoto("account:profile"); }
            catch (Exception e) { error = e.getMessage(); host.refresh(); }
        }, "Selfie profil", NativeFieldHelp.Need.REQUIRED);
        ui.button("Ajukan profil ke pengelola", true, () -> async(office -> {
            // Example: " ab-12 " becomes "AB-12" and passes; "-AB" fails because the first
            // character must be a letter or digit. The pattern allows 1 + 39 = 40 characters at
            // most.
            String cleanNik = nik.trim().toUpperCase(Locale.ROOT);
            if (!cleanNik.matches("[A-Z0-9][A-Z0-9._/-]{0,39}"))
                throw new IllegalArgumentException("Isi NIK karyawan dengan huruf, angka atau tanda . _ / - (maksimal 40 karakter).");
            // Only a valid front-camera selfie taken with the camera is accepted.
            if (draftPhoto == null || !NativeEvidence.valid(draftPhoto)
                    || !draftPhoto.optString("acquisition").equals("camera")
                    || !draftPhoto.optString("captureRole").equals("selfie")
                    || !draftPhoto.optString("cameraFacing").equals("front"))
                throw new IllegalArgumentException("Ambil selfie profil dari kamera depan terlebih dahulu.");
            JSONObject exported = NativeEvidence.export(draftPhoto);
            JSONObject selfie = NativeSupply.obj(
                    "dataUrl", exported.optString("dataUrl"),
                    "capturedAt", draftPhoto.optString("takenAt"),
                    "acquisition", "camera",
                    "captureRole", "selfie",
                    "cameraFacing", "front");
            NativeAccountPolicy.selfie(selfie);
            // The operation id is reused while the draft is unchanged and saved before submitting.
            // A retry after a failed submit therefore sends the same id.
            if (operation.isBlank()) operation = UUID.randomUUID().toString();
            saveDraft();
            acceptProfile(office.accountSubmitProfile(NativeSupply.obj(
                    "schema", 1, "operationId", operation,
                    "expectedRevision", profile.optInt("revision"),
                    "nik", cleanNik,
                    "requestedJobDesk", requested, "selfie", selfie)));
            // Returns to the default mode so a manager is not left in profile-edit after
            // submitting.
            mode = "login";
            return "Profil diajukan. Menunggu pengelola menyetujui penempatan.";
        }, true));
        ui.button("Periksa status pengajuan", false, () -> async(office -> { refresh(office); return "Status pengajuan diperiksa."; }, true));
    }

    /**
     * currentWrite blocks a stale task, and draftKey throws without an account. The dirty flag
     * clears only after the write succeeds.
     */
    private synchronized void saveDraft() throws Exception {
        currentWrite();
        NativeAccountSecure.write(base, draftKey(), NativeSupply.obj(
                "accountId", accountId(), "nik", nik, "requestedJobDesk", requested,
                "photo", draftPhoto == null ? JSONObject.NULL : draftPhoto, "operationId", operation));
        profileDraftDirty = false;
    }

    /**
     * Called from outside the screen; it records a failure in error instead of throwing.
     */
    synchronized void saveState() {
        if (closed || !formLoaded || !profileDraftDirty || account == null) return;
        try { saveDraft(); }
        catch (Exception e) { error = "Isian profil belum dapat disimpan sementara. Tetap di halaman ini dan coba lagi."; }
    }

    /**
     * Shows only JPEG data URLs of at most 140,000 characters; 23 is the length of the prefix
     * skipped before decoding. Any decode failure leaves the image out.
     */
    private void profileImage(NativeFeatureUi ui, JSONObject selfie) {
        if (selfie == null) return;
        try {
            String url = selfie.optString("dataUrl");
            if (!url.startsWith("data:image/jpeg;base64,") || url.length() > 140_000) return;
            byte[] bytes = Base64.decode(url.substring(23), Base64.NO_WRAP);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) return;
            ImageView preview = new ImageView(host.activity());
            preview.setImageBitmap(bitmap);
            preview.setAdjustViewBounds(true);
            preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
            preview.setMaxHeight(ui.dp(240));
            NativeUiTheme.styleCard(preview);
            preview.setContentDescription("Selfie profil terdaftar");
            ui.add(preview, 12);
        } catch (Exception ignored) {}
    }

    /**
     * Local sign-out always proceeds after confirmation. A failed server logout only changes the
     * message, and the office forgets the account and authority is cleared either way.
     */
    private void signOut(NativeFeatureUi ui) {
        ui.button("Keluar / masuk akun lain", false, () -> new AlertDialog.Builder(host.activity())
                .setTitle("Keluar dari akun di perangkat ini?")
                .setMessage("Data setiap akun tetap tersimpan terpisah. Akun berikutnya membuka ruang kerjanya sendiri.")
                .setPositiveButton("Keluar", (dialog, which) -> async(office -> {
                    boolean loggedOut = false;
                    try { office.logout(); loggedOut = true; }
                    catch (Exception ignored) {}
                    office.accountForget();
                    clearAuthority("signed-out");
                    mode = "login";
                    return loggedOut ? "Keluar dari server dan perangkat."
                            : "Keluar dari perangkat. Pencabutan sesi server belum dikonfirmasi karena sambungan tidak tersedia.";
                }, true)).setNegativeButton("Batal", null).show());
    }

    /**
     * Ignored unless it answers this screen's selfie request and the active account is still the
     * one shown. A new photo clears the operation id and is saved at once.
     */
    @Override public void onPhoto(String requestId, JSONObject photo) {
        if (closed || !requestId.equals("account:profile")
                || !NativeAccountStorage.activeAccountId(base).equals(accountId())) return;
        try {
            if (!NativeEvidence.valid(photo) || !photo.optString("captureRole").equals("selfie")
                    || !photo.optString("cameraFacing").equals("front"))
                throw new IllegalArgumentException("Ambil selfie memakai kamera depan.");
            draftPhoto = NativeJson.copy(photo);
            operation = "";
            profileDraftDirty = true;
            saveDraft();
            if (host != null) host.refresh();
        } catch (Exception e) { error = e.getMessage(); if (host != null) host.refresh(); }
    }

    /**
     * Returning true keeps the user on this screen. Navigation is blocked while a task runs or
     * when a dirty draft cannot be saved.
     */
    @Override public boolean beforeLeave(Runnable continueNavigation) {
        if (busy) {
            if (host != null) host.message("Tunggu pemeriksaan akun selesai.");
            return true;
        }
        if (formLoaded && profileDraftDirty && account != null) {
            try { saveDraft(); }
            catch (Exception e) {
                error = "Isian profil belum dapat disimpan sementara. Tetap di halaman ini dan coba lagi.";
                if (host != null) host.message(error);
                return true;
            }
        }
        return false;
    }

    /**
     * Raising generation drops pending UI callbacks and makes a running task's next currentWrite
     * fail. shutdownNow then interrupts it.
     */
    @Override public synchronized void close() {
        closed = true;
        generation++;
        password = "";
        code = "";
        work.shutdownNow();
    }
}
