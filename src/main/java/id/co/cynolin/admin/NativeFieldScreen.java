/*
 * Drives the field-work feature for every "field:" route. The second segment of the route picks
 * the page: a record list, the edit form, detail, history, service reminders, the daily review or
 * prepared packets. The edit state (kind, record id, values, reason, baseline, expected revisions)
 * is filled by load, changed by form callbacks through set and written by save, and beforeLeave
 * compares the baseline to detect unsaved input. The daily review runs in two background steps
 * through host.runFieldWork, readDaily then prepareDaily. Each step captures a DailyContext and a
 * generation number and checks both again before and after its work, so a pause, hide, close, date
 * change or account or permission change makes the result stale. saveState and restoreState carry
 * the edit and review inputs across recreation.
 */
package id.co.cynolin.admin;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeFieldScreen implements NativeFeatureScreen {
    /**
     * Holds everything that defines the scope of one daily review: host, store, office, account,
     * service origin, site, day, route, placement ids, job desk, permission key and authority
     * revision. A record compares equal only when every component matches, so a change to any of
     * them makes a captured context differ from dailyContext; requireDaily and both completion
     * callbacks rely on that comparison.
     */
    private record DailyContext(NativeFeatureHost owner, NativeStore store, NativeOffice office, String account,
            String origin, String site, String day, String route, String project, String assignment, String worker,
            String job, String access, long authority) {}
    /**
     * The result of one background read. It keeps the authority hash that fieldAuthority returned
     * while the read ran, and prepareDaily requires the profile to still hash to the same value
     * before it builds a packet from this review.
     */
    private record DailyView(JSONObject review, JSONObject packet, boolean scopeHint, String authority) {}
    /**
     * Assigned on every render and null before the first one; adoptAssistant and resumeWork check
     * for null before using it.
     */
    private volatile NativeFeatureHost host;
    private NativeFeatureUi ui;
    /**
     * The route last handled by render. A different incoming route resets the edit and daily
     * state, and clearing it to "" makes the next render of the same route reload.
     */
    private String activeRoute = "";
    private String kind = "";
    private String recordId = "";
    private String reason = "";
    /**
     * Canonical JSON of values plus "|" plus reason, taken when a record is loaded or a draft is
     * saved; empty when nothing is being edited. render and beforeLeave compare it with the
     * current text to detect unsaved changes.
     */
    private String baseline = "";
    /**
     * Site and job desk that were current when the record was loaded. Photos, locations and saves
     * are accepted only while the host still reports both.
     */
    private String editingSite = "";
    private String editingJobDesk = "";
    private String day = NativeRules.today();
    /**
     * The form body being edited. load, sourcePicker, adoptAssistant and restoreState replace the
     * whole object, while the input callbacks change single keys through set.
     */
    private JSONObject values = new JSONObject();
    /**
     * Revision of the saved record when it was loaded, or 0 for a new record; it is passed to
     * NativeField as the expected revision of the saved record.
     */
    private int expected;
    /**
     * Revision of the working copy, or 0 when there is none. It is increased by one after each
     * draft save of a saved record and shown as a discard option when above zero.
     */
    private int expectedWork;
    /**
     * Version of the packet shown on the daily page, or 0 when no packet exists for that day.
     */
    private int packetVersion;
    private boolean editing;
    private String reviewer = "";
    private String packetReason = "";
    private String reviewFingerprint = "";
    /**
     * Acknowledgements given on the daily page. prepareDaily requires them, and they are cleared
     * when the day changes or a new view arrives, so consent always refers to the data on screen.
     */
    private boolean ack;
    private boolean ackDraft;
    private boolean ackWarn;
    /**
     * closed and resumed are read by requireDaily on the worker thread, and a running job fails
     * its check as soon as either one blocks.
     */
    private volatile boolean closed;
    private volatile boolean resumed = true;
    /**
     * Busy flags for the two background steps; while either one is set, neither readDaily nor
     * prepareDaily starts another job.
     */
    private volatile boolean reading;
    private volatile boolean preparing;
    /**
     * Raised by invalidateDaily and at the start of every read or prepare. A job remembers the
     * value it started with, and its result is used only while the two still match. Example: a
     * read starts at 5, the user changes the date, the field becomes 6, and the read's view is
     * discarded.
     */
    private volatile long dailyGeneration;
    /**
     * Generation of the job whose callback may still clear the busy flags; a callback holding any
     * other number returns at once.
     */
    private long pendingDaily;
    /**
     * The context the current daily page was built for; hideWork and close set it to null, so the
     * next daily render stores a fresh one.
     */
    private volatile DailyContext dailyContext;
    private DailyView dailyView;
    private String dailyError = "";

    /**
     * Offers the recorder line to the assistant only while a form is being edited; otherwise it
     * returns an empty string.
     */
    @Override public String assistantReviewText() {
        return editing ? "Pencatat: " + values.optString("person", "Belum tercatat") : "";
    }

    /**
     * Returns false without any change when no host is set or the request does not match the
     * active route. For an existing record, a prepared expectedRevision above zero must equal the
     * loaded revision: loaded 3 and prepared 2 throws, while 0 or an absent value skips the check.
     */
    @Override public boolean adoptAssistant(JSONObject request) throws Exception {
        NativeFeatureHost owner = host;
        if (owner == null || !NativeAssistantFormBridge.matches(request, activeRoute)) return false;
        // The scope check runs before values is touched, so a rejected scope throws with the form
        // unchanged.
        NativeAssistantAgentTools.requireScope(host, request.optJSONObject("scope"));
        JSONObject prepared = request.optJSONObject("prepared");
        int expectedRevision = prepared == null ? 0 : prepared.optInt("expectedRevision");
        if (!recordId.isBlank() && expectedRevision > 0 && expected != expectedRevision)
            throw new IllegalStateException("Catatan sumber berubah. Periksa versi terbaru sebelum menerapkan bantuan.");
        // Fields the assistant may fill: those already in the form plus those it prepared.
        Set<String> allowed = new HashSet<>();
        Iterator<String> keys = values.keys();
        while (keys.hasNext()) allowed.add(keys.next());
        JSONObject body = prepared == null ? null : prepared.optJSONObject("body");
        if (body != null) {
            Iterator<String> bodyKeys = body.keys();
            while (bodyKeys.hasNext()) allowed.add(bodyKeys.next());
        }
        // Only keys from the allowed set may be merged. The reason is replaced only when the
        // assistant supplies a non-blank one, so an empty reason keeps the user's text.
        values = NativeAssistantFormBridge.merge(values, request, allowed);
        String assistantReason = NativeAssistantFormBridge.reason(request);
        if (!assistantReason.isBlank()) reason = assistantReason;
        return true;
    }

    /**
     * Builds a new snapshot from the live host on each call. daily compares it with the stored
     * dailyContext to decide whether the old review still applies.
     */
    private DailyContext dailyContext() {
        NativeFeatureHost owner = host;
        NativeStore store = owner.store();
        NativeOffice office = owner.office();
        return new DailyContext(owner, store, office, owner.accountId(),
                NativeAccountStorage.serviceOrigin(store.context()), owner.site(), day, activeRoute,
                owner.projectId(), owner.assignmentId(), owner.workerId(), owner.authorizationJobDesk(),
                office.permissionContextKey(), NativeSharedReferences.authorityRevision(store));
    }

    /**
     * Raising the generation makes any running job stale. Clearing the view, error and fingerprint
     * makes the next daily render start a fresh read instead of showing old data.
     */
    private void invalidateDaily() {
        dailyGeneration++;
        dailyView = null;
        dailyError = "";
        reviewFingerprint = "";
    }

    /**
     * Runs on the worker thread around each read or prepare step. It throws unless the screen is
     * open and resumed, the generation is unchanged, the captured context still equals
     * dailyContext, and the live account id, service origin, permission key and authority revision
     * still match, with no account denial. When writable is true it then obtains the writable
     * database from the store.
     */
    private void requireDaily(DailyContext expected, long generation, boolean writable) {
        if (closed || !resumed || generation != dailyGeneration || !expected.equals(dailyContext)
                || !expected.account().equals(NativeAccountStorage.activeAccountId(expected.store().context()))
                || !expected.origin().equals(NativeAccountStorage.serviceOrigin(expected.store().context()))
                || !expected.access().equals(expected.office().permissionContextKey())
                || expected.authority() != NativeSharedReferences.authorityRevision(expected.store())
                || expected.office().accountAuthorityDenied()) {
            throw new IllegalStateException("Halaman, akun atau izin berubah. Periksa kembali laporan; catatan tetap disimpan.");
        }
        if (writable) expected.store().getWritableDatabase();
    }

    /**
     * Same check without requiring the site to be in the identity's site list; the read path uses
     * this form.
     */
    private String fieldAuthority(DailyContext expected) {
        return fieldAuthority(expected, false);
    }

    /**
     * Checks that storage is scoped to the expected account by comparing canonical files
     * directories, then reads the "verified-profile" entry and requires schema 1, the same origin
     * and a usable cache time. It inspects the identity and compares every placement field with
     * the context, and the site list only when requireActiveSite is true. It returns a hash of
     * identity, site, authorization fingerprint and envelope, so two calls return equal strings
     * only when none of these changed.
     */
    private String fieldAuthority(DailyContext expected, boolean requireActiveSite) {
        try {
            if (!NativeAccountStorage.scoped(expected.store().context())
                    || !expected.store().context().getFilesDir().getCanonicalFile().equals(
                    NativeAccountStorage.contextFor(expected.store().context(), expected.account())
                            .getFilesDir().getCanonicalFile()))
                throw new IllegalStateException("Ruang kerja akun berubah. Catatan tetap disimpan pada akun asal.");
            JSONObject profile = NativeAccountSecure.read(NativeAccountStorage.base(expected.store().context()), "verified-profile");
            if (profile == null || profile.optInt("schema") != 1
                    || !profile.optString("origin").equals(expected.origin())
                    || !NativeAccountPolicy.cacheUsable(profile.optLong("checkedAt"), System.currentTimeMillis()))
                throw new IllegalStateException("Profil perlu diperiksa kembali sebelum menyiapkan laporan.");
            NativeAccountPolicy.Identity identity = NativeAccountPolicy.inspect(
                    profile.optJSONObject("account"), profile.optJSONObject("actor"), profile.optJSONObject("envelope"));
            if (!identity.authorized()
                    || !identity.accountId().equals(expected.account())
                    || (requireActiveSite && !identity.sites().contains(expected.site()))
                    || !identity.jobDesk().equals(expected.job())
                    || !identity.workerId().equals(expected.worker())
                    || !identity.assignmentId().equals(expected.assignment())
                    || !identity.projectId().equals(expected.project()))
                throw new IllegalStateException("Penempatan atau izin akun berubah. Periksa kembali laporan.");
            JSONObject actor = expected.office().actor();
            String authorization = NativeOfficeAccess.authorizationFingerprint(profile.optJSONObject("actor"));
            // When the office already holds an actor, its authorization fingerprint must equal the
            // one stored in the verified profile; with no actor this check is skipped.
            if (actor != null
                    && !authorization.equals(NativeOfficeAccess.authorizationFingerprint(actor)))
                throw new IllegalStateException("Izin akun berubah. Periksa kembali profil.");
            return NativeOffice.hash(NativeSupply.obj(
                    "account", identity.accountId(), "worker", identity.workerId(),
                    "assignment", identity.assignmentId(), "project", identity.projectId(),
                    "job", identity.jobDesk(), "site", expected.site(),
                    "authorization", authorization,
                    "envelope", profile.optJSONObject("envelope")));
        } catch (RuntimeException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new IllegalStateException("Profil belum dapat diperiksa. Catatan tetap disimpan.", exception);
        }
    }

    /**
     * Checks the context, then the authority with the active site required, then the context
     * again, because the profile read may overlap a change. Only after all three pass is the
     * writable database obtained. The same sequence is handed to NativeField.prepare as a Runnable
     * so it can be run again during preparation.
     */
    private void requirePrepare(DailyContext expected, long generation, String authority) {
        requireDaily(expected, generation, false);
        if (!authority.equals(fieldAuthority(expected, true)))
            throw new IllegalStateException("Profil atau penempatan berubah selama pemeriksaan. Baca laporan kembali.");
        requireDaily(expected, generation, false);
        expected.store().getWritableDatabase();
    }

    /**
     * Main-thread check that the page a result belongs to is still on screen: same host, activity
     * neither finishing nor destroyed, same store, and the same account, site, day and route as
     * the captured context.
     */
    private boolean visibleDaily(DailyContext expected) {
        return !closed && resumed && host == expected.owner() && !host.activity().isFinishing()
                && !host.activity().isDestroyed() && host.store() == expected.store()
                && host.accountId().equals(expected.account()) && host.site().equals(expected.site())
                && day.equals(expected.day()) && activeRoute.equals(expected.route());
    }

    /**
     * Does nothing while another job runs or the screen is closed or paused. The new generation is
     * stored in pendingDaily before the work is scheduled. The worker writes into one-element
     * arrays because a lambda cannot assign local variables; the completion callback reads them
     * back.
     */
    private void readDaily(DailyContext expected) {
        if (reading || preparing || closed || !resumed) return;
        long generation = ++dailyGeneration;
        pendingDaily = generation;
        reading = true;
        DailyView[] view = new DailyView[1];
        String[] errorText = {""};
        if (!expected.owner().runFieldWork(() -> {
            try {
                requireDaily(expected, generation, false);
                // The authority is computed before and after the snapshot. If the profile changed
                // while the data was read, the two hashes differ and the read fails instead of
                // pairing old data with a new identity.
                String authority = fieldAuthority(expected);
                // Builds the review, the packet and the scope hint in one NativeLargeText.snapshot
                // call on the readable database, all for the captured site and day.
                view[0] = NativeLargeText.snapshot(
                        expected.store().getReadableDatabase(), () -> new DailyView(
                        NativeField.review(expected.store(), expected.site(), expected.day()),
                        NativeField.packet(expected.store(), expected.site(), expected.day()),
                        NativeOwnCloudResume.hasScopeHint(expected.store(), expected.site()), authority));
                requireDaily(expected, generation, false);
                if (!authority.equals(fieldAuthority(expected)))
                    throw new IllegalStateException("Profil berubah selama pemeriksaan. Baca laporan kembali.");
            } catch (Exception exception) {
                // Any failure leaves no view and keeps the exception message, or a generic one
                // when there is none, for the error card.
                view[0] = null;
                errorText[0] = exception.getMessage() == null
                        ? "Laporan belum dapat diperiksa. Catatan tetap disimpan." : exception.getMessage();
            }
        }, () -> {
            // Only the callback of the job recorded in pendingDaily may clear the busy flag, so a
            // callback for another job cannot release a flag it does not own.
            if (pendingDaily != generation) return;
            reading = false;
            pendingDaily = 0L;
            if (closed) return;
            // The flag is cleared even when the result is dropped. The view is stored only if no
            // invalidation happened and the page is still the same; otherwise the refresh below
            // makes daily start a new read for the current context.
            if (generation == dailyGeneration && expected.equals(dailyContext) && visibleDaily(expected)) {
                dailyView = view[0];
                // A missing view with no message gets a fallback text, so the page shows the retry
                // card and does not start reading again at once.
                dailyError = dailyView == null && errorText[0].isBlank()
                        ? "Pemeriksaan belum selesai. Tekan Periksa kembali laporan." : errorText[0];
                // A fresh view clears every acknowledgement, so the reviewer must confirm again
                // against the data now shown.
                if (dailyView != null) ack = ackDraft = ackWarn = false;
            }
            // Redraws only while a daily route is open and the screen is resumed; daily then shows
            // the view or error, or starts another read.
            if (resumed && activeRoute.startsWith("field:daily")) expected.owner().refresh();
        })) {
            // runFieldWork returned false, meaning the work was not scheduled, so the busy state
            // is undone at once and a try-again message is left for the page.
            reading = false;
            pendingDaily = 0L;
            dailyError = "Pemeriksaan sebelumnya sedang diselesaikan. Coba kembali sebentar lagi.";
        }
    }

    /**
     * Validates on the main thread before any background work. The review must allow preparing, a
     * reviewer name is required, and the summary must be acknowledged; drafts and warning issues
     * each need their own acknowledgement.
     */
    private void prepareDaily(DailyView view) {
        if (preparing || reading || closed || !resumed) return;
        // A site not assigned to the account blocks preparing, although records there remain
        // stored.
        if (!host.assignedWorkSite()) {
            host.message("Catatan lokasi pilihan tetap tersimpan. Penempatan akun perlu diselaraskan sebelum menyiapkan pengiriman.");
            return;
        }
        // The button must belong to the view currently shown. A button from an earlier render
        // whose view has since been replaced or cleared is refused.
        if (view != dailyView || dailyContext == null) {
            host.message("Periksa kembali laporan sebelum menyiapkan pengiriman.");
            return;
        }
        JSONObject review = view.review();
        JSONObject packet = view.packet();
        try {
            if (!review.optBoolean("canPrepare"))
                throw new IllegalArgumentException("Perbaiki sumber yang ditandai sebelum menyiapkan laporan.");
            NativeRules.require(reviewer, "Nama pemeriksa");
            if (!ack)
                throw new IllegalArgumentException("Baca dan setujui ringkasan terlebih dahulu.");
            if (review.optJSONArray("drafts").length() > 0 && !ackDraft)
                throw new IllegalArgumentException("Setujui pengecualian draf; draf tetap tersimpan.");
            JSONArray issues = review.optJSONArray("issues");
            for (int index = 0; index < issues.length(); index++)
                if (issues.optJSONObject(index).optString("severity").equals("warn") && !ackWarn)
                    throw new IllegalArgumentException("Baca dan setujui catatan perhatian.");
            // && binds tighter than ||, so a change reason is required when a packet exists and
            // its fingerprint differs from the review's, or when a scope hint exists and there is
            // no packet or the packet has a blank reason.
            if (packet != null && !packet.optString("fingerprint")
                    .equals(review.optString("fingerprint"))
                    || view.scopeHint() && (packet == null || packet.optString("reason").isBlank()))
                NativeRules.require(packetReason, "Alasan perubahan laporan");
        } catch (Exception exception) {
            ui.error(exception);
            return;
        }
        // Context, fingerprint, reviewer, reason, presented version and acknowledgements are
        // copied into locals, so edits made while the job runs cannot change what gets prepared.
        // The presented version is 0 when no packet was shown.
        DailyContext expected = dailyContext;
        long generation = ++dailyGeneration;
        pendingDaily = generation;
        preparing = true;
        String fingerprint = review.optString("fingerprint");
        String nominatedReviewer = reviewer;
        String nominatedReason = packetReason;
        int presentedVersion = packet == null ? 0 : packet.optInt("version");
        boolean acknowledgement = ack;
        boolean draftAcknowledgement = ackDraft;
        boolean warningAcknowledgement = ackWarn;
        JSONObject[] prepared = new JSONObject[1];
        String[] errorText = {""};
        // preparing is already true, so this refresh makes daily show only the waiting text and
        // hide the buttons while the job runs.
        expected.owner().refresh();
        if (!expected.owner().runFieldWork(() -> {
            try {
                requirePrepare(expected, generation, view.authority());
                // Passes the fingerprint and packet version the user saw, together with a Runnable
                // that repeats requirePrepare, so NativeField.prepare can check scope again during
                // its work.
                prepared[0] = NativeField.prepare(expected.store(), expected.site(), expected.day(),
                        fingerprint, presentedVersion, nominatedReviewer, acknowledgement,
                        draftAcknowledgement, warningAcknowledgement, nominatedReason,
                        () -> requirePrepare(expected, generation, view.authority()));
            } catch (Exception exception) {
                errorText[0] = exception.getMessage() == null
                        ? "Laporan belum selesai disiapkan. Periksa kembali catatan." : exception.getMessage();
            }
        }, () -> {
            // Same ownership rule as in readDaily. A result is used only when its generation,
            // context and visibility are all still current.
            if (pendingDaily != generation) return;
            preparing = false;
            pendingDaily = 0L;
            if (closed) return;
            boolean current = generation == dailyGeneration && expected.equals(dailyContext)
                    && visibleDaily(expected);
            // A stale or failed result clears the view. The error is shown only when the page is
            // still current, and the refresh then leads daily to read the review again.
            if (!current || prepared[0] == null) {
                dailyView = null;
                if (current) {
                    dailyError = errorText[0].isBlank()
                            ? "Penyiapan belum selesai. Periksa kembali laporan; versi sebelumnya tetap disimpan." : errorText[0];
                }
                if (resumed && activeRoute.startsWith("field:daily")) expected.owner().refresh();
                return;
            }
            // On success the packet page for the returned version is opened.
            expected.owner().message("Laporan siap dikirim. Belum diterima server.");
            expected.owner().open("field:packet:" + prepared[0].optInt("version"));
        })) {
            // The work was not scheduled, so the flag is reset and the page is redrawn with a
            // try-again message.
            preparing = false;
            pendingDaily = 0L;
            dailyError = "Pemeriksaan sebelumnya sedang diselesaikan. Coba kembali sebentar lagi.";
            expected.owner().refresh();
        }
    }

    /**
     * Lets callers check whether a prepare job is running.
     */
    boolean preparingWork() { return preparing; }
    /**
     * Drops any view and forgets the context, so the next daily render builds and stores a new
     * one.
     */
    void hideWork() {
        invalidateDaily();
        dailyContext = null;
    }

    /**
     * With resumed false, running jobs fail their next requireDaily and completion callbacks find
     * the page not visible.
     */
    void pauseWork() {
        resumed = false;
        invalidateDaily();
    }

    /**
     * A closed screen stays paused. When resumed on a daily route, the refresh lets daily start a
     * new read, since pauseWork cleared the view.
     */
    void resumeWork() {
        if (closed) return;
        resumed = true;
        if (host != null && activeRoute.startsWith("field:daily")) host.refresh();
    }

    /**
     * Marks the screen closed before invalidating, so both running jobs and their callbacks stop
     * using shared state.
     */
    @Override public void close() {
        closed = true;
        resumed = false;
        invalidateDaily();
        dailyContext = null;
    }


    /**
     * Maps a record kind to its page title; any other kind, including "", gets the general
     * field-work title.
     */
    private static String title(String kind) { return switch (kind) {
        case "job" -> "Daftar pekerjaan pendukung";
        case "qc" -> "Mutu & pemeriksaan";
        case "opname" -> "Opname & penerimaan pekerjaan";
        case "materialStock" -> "Persediaan material lapangan";
        case "material" -> "Stok awal, penerimaan & pemakaian material";
        case "profile" -> "Penempatan & kondisi unit";
        case "constraint" -> "Kendala & tindak lanjut";
        case "support" -> "Hasil pekerjaan pendukung";
        default -> "Pekerjaan lapangan";
    }; }

    /**
     * The edit and daily state is reset only when the route changes or the edit context no longer
     * matches. Input is not dropped silently: with a mismatched context and values or reason that
     * differ from the baseline it throws, and the edits stay in memory. A route that only redraws
     * keeps the current values.
     */
    @Override public void render(NativeFeatureHost owner, LinearLayout root, String value) throws Exception {
        host = owner;
        ui = new NativeFeatureUi(owner, root);
        if (!value.equals(activeRoute) || (editing && !editingContextMatches())) {
            if (editing && !editingContextMatches()
                    && !baseline.equals(NativeJson.canonical(values) + "|" + reason))
                throw new IllegalStateException("Lokasi atau tugas berubah. Kembali ke pilihan asal sebelum melanjutkan isian.");
            hideWork();
            activeRoute = value;
            editing = false;
            baseline = reason = "";
            // Splitting with limit -1 keeps trailing empty parts. "field:edit:job:" gives four
            // parts with "" last, which load treats as a new record; "field:edit:job" gives three
            // parts and also an empty id.
            String[] parts = value.split(":", -1);
            // Only "field:daily:<date>" with a valid date different from the current day changes
            // the day and clears the acknowledgements; plain "field:daily" keeps the current day.
            if (parts.length == 3 && parts[1].equals("daily") && NativeRules.validDate(parts[2]) && !day.equals(parts[2])) {
                day = parts[2];
                ack = ackDraft = ackWarn = false;
            }
            if (parts.length > 1 && parts[1].equals("edit")) {
                kind = parts[2];
                recordId = parts.length > 3 ? parts[3] : "";
                load();
            }
        }
        String[] parts = value.split(":", -1);
        String command = parts.length > 1 ? parts[1] : "home";
        switch (command) {
            case "home": home(); break;
            case "daily": daily(); break;
            case "service": service(); break;
            // The packet version must be numeric; Integer.parseInt throws for any other text, and
            // "field:packet" with no version shows all versions.
            case "packet": packet(parts.length > 2 ? Integer.parseInt(parts[2]) : 0); break;
            case "edit": form(); break;
            case "detail": detail(parts[2]); break;
            case "history": history(parts[2]); break;
            // A segment naming a known record kind opens that kind's list; any other command falls
            // back to home.
            default:
                if (NativeField.KINDS.contains(command)) list(command); else home();
                break;
        }
    }

    /**
     * Every navigation target is filtered through NativeJobAccess.workRoute with the host's job
     * desk, manager flag, store and site.
     */
    private boolean can(String route) {
        return NativeJobAccess.workRoute(host.jobDesk(), host.authorizationJobDesk(), host.manager(), route, host.store(), host.site());
    }

    /**
     * Gives null when the route is not permitted, and callers pass that as the card action.
     */
    private Runnable link(String route) { return can(route) ? () -> host.open(route) : null; }

    private void home() {
        ui.title("Pekerjaan lapangan", NativeSites.label(host.store(), host.site()));
        ui.card("Pemeriksaan harian", "Periksa laporan dan lanjutkan draf di lokasi ini.", () -> host.open("field:daily"));
        for (String item : NativeField.KINDS)
            if (can("field:" + item))
                ui.card(title(item), "Buka daftar dan catatan tersimpan", () -> host.open("field:" + item));
        if (can("field:service"))
            ui.card("Pengingat servis", "Meter terakhir dari operasional dan batas servis yang ditetapkan.",
                    () -> host.open("field:service"));
    }

    /**
     * The add button uses the new-record route ending in ":", which render splits into an empty
     * record id.
     */
    private void list(String item) {
        ui.title(title(item), NativeSites.label(host.store(), host.site()));
        if (can("field:edit:" + item + ":"))
            ui.button("Tambah catatan", true, () -> host.open("field:edit:" + item + ":"));
        JSONArray records = NativeField.list(host.store(), host.site(), item);
        if (records.length() == 0) ui.text("Belum ada catatan. Isi hanya pekerjaan yang memang dilakukan.");
        if (item.equals("material")) ui.note("Penerimaan memakai hasil ukur ritase dan konfirmasi penerima. Jumlah rit tidak otomatis menjadi stok.");
        for (int index = 0; index < records.length(); index++) {
            JSONObject record = records.optJSONObject(index);
            JSONObject body = record.optJSONObject("body");
            // The card title falls back from name to description to unitCode to the kind title,
            // and the date from reportDate to date to startDate, because different kinds fill
            // different keys.
            String name = body.optString("name", body.optString("description",
                    body.optString("unitCode", title(item))));
            String date = body.optString("reportDate", body.optString("date",
                    body.optString("startDate", "")));
            ui.card(name, (record.optString("status").equals("draft") ? "Draf" : "Tersimpan di perangkat")
                    + " · " + date + " · versi " + record.optInt("revision"),
                    () -> host.open("field:detail:" + record.optString("id")));
        }
    }

    /**
     * Records the site and job desk for later context checks. A record id that is not found on
     * this site throws. A working copy replaces the saved body and reason only when its
     * baseRevision equals the saved revision; a mismatch throws rather than editing on top of an
     * outdated base.
     */
    private void load() {
        editingSite = host.site();
        editingJobDesk = host.jobDesk();
        JSONObject saved = recordId.isEmpty() ? null
                : NativeField.get(host.store(), host.site(), recordId);
        if (!recordId.isEmpty() && saved == null) throw new IllegalArgumentException("Catatan tidak ditemukan pada site ini.");
        expected = saved == null ? 0 : saved.optInt("revision");
        expectedWork = 0;
        values = saved == null ? defaults(kind) : NativeJson.copy(saved.optJSONObject("body"));
        if (saved != null) {
            // For an existing record the stored kind overrides the kind taken from the route.
            kind = saved.optString("kind");
            JSONObject work = NativeField.working(host.store(), host.site(), recordId);
            if (work != null) {
                if (work.optInt("baseRevision") != expected)
                    throw new IllegalStateException("Acuan perubahan sementara sudah berbeda.");
                values = NativeJson.copy(work.optJSONObject("body"));
                reason = work.optString("reason");
                expectedWork = work.optInt("revision");
            }
        }
        editing = true;
        // The baseline is taken after a working copy is applied, so opening a record and leaving
        // with no edits does not prompt.
        baseline = NativeJson.canonical(values) + "|" + reason;
    }

    /**
     * False while no host is set; otherwise both the site and the job desk must equal the values
     * captured at load.
     */
    private boolean editingContextMatches() {
        return host != null && editingSite.equals(host.site())
                && editingJobDesk.equals(host.jobDesk());
    }

    private void requireEditingContext() {
        if (!editing || !editingContextMatches())
            throw new IllegalStateException("Lokasi atau tugas isian berubah. Kembali ke pilihan asal atau buka ulang catatan.");
    }

    /**
     * Applies only to new records; saved ones keep their original recorder. When the host has an
     * account it must still be the active one. The recorder is then set from the host's cleaned
     * person name, replacing any value already in the form, including one merged by the assistant.
     */
    private void registeredRecorder() {
        if (!recordId.isEmpty()) return;
        String account = host.accountId();
        if (!account.isBlank() && !account.equals(NativeAccountStorage.activeAccountId(host.store().context())))
            throw new IllegalStateException("Akun berubah. Buka ulang catatan pada akun yang benar.");
        String actor = NativeRules.clean(host.person());
        if (actor.isBlank())
            throw new IllegalStateException("Nama akun belum tersedia. Periksa profil sebelum mencatat.");
        set("person", actor);
    }

    /**
     * Every kind starts with the report date, recorder, job desk and an empty photo list, then
     * gets its own initial choices; an unknown kind keeps only those common fields.
     */
    private JSONObject defaults(String item) {
        JSONObject value = NativeField.j("reportDate", day, "person", host.person(),
                "jobDesk", host.jobDesk(), "photos", new JSONArray());
        switch (item) {
            case "profile" -> { put(value, "date", day); put(value, "condition", "ready"); }
            case "job" -> { put(value, "startDate", day); put(value, "workType", "Drainase"); put(value, "unit", "m"); }
            case "qc" -> { put(value, "inspectionType", "Pemeriksaan hamparan"); put(value, "assessment", "Belum dapat dinilai"); }
            case "opname" -> { put(value, "decision", "pending");
                for (String field : List.of("dimensionsCheck", "materialCheck", "compactionCheck")) put(value, field, "unchecked"); }
            case "materialStock" -> { put(value, "unit", "m³"); }
            case "material" -> { put(value, "movement", "opening"); }
            case "constraint" -> { put(value, "caseStatus", "open"); put(value, "updatedDate", day); }
            case "support" -> { put(value, "inspection", "not_checked"); }
            default -> { }
        }
        return value;
    }

    private void area(String field, String label) { ui.input(label, text(field), true, value -> set(field, value)); }

    private void date(String field, String label, boolean refresh) {
        ui.date(label, text(field), refresh, value -> set(field, value));
    }

    private void input(String field, String label) { ui.input(label, text(field), false, value -> set(field, value)); }

    private void number(String field, String label) { ui.number(label, text(field), value -> set(field, value)); }

    private void put(JSONObject target, String key, Object value) { NativeJson.put(target, key, value); }

    private void set(String key, Object value) { put(values, key, value); }

    private String text(String key) { return values.optString(key); }

    private static String displayChoice(String value) {
        return switch (value) {
            case "opening" -> "Stok awal";
            case "receipt" -> "Penerimaan";
            case "use" -> "Pemakaian";
            case "working" -> "Bekerja";
            case "standby" -> "Siaga";
            case "service" -> "Perawatan";
            case "broken" -> "Rusak";
            case "ready" -> "Siap";
            case "open" -> "Terbuka";
            case "in_progress" -> "Ditangani";
            case "resolved" -> "Selesai";
            case "pending" -> "Menunggu pemeriksaan";
            case "repair", "needs_repair" -> "Perlu perbaikan";
            case "accepted" -> "Diterima (dengan bukti)";
            case "unchecked", "not_checked" -> "Belum diperiksa";
            case "ok" -> "Sesuai hasil pemeriksaan";
            case "checked" -> "Pemeriksaan tercatat";
            default -> value;
        };
    }

    /**
     * Shows display names and maps a pick back to its id by index. This relies on the names within
     * one list being distinct, since indexOf returns the first match. A pick equal to the current
     * value writes nothing and skips the refresh.
     */
    private void choice(String field, String label, List<String> idValues, boolean refresh) {
        ArrayList<String> names = new ArrayList<>();
        for (String item : idValues) names.add(displayChoice(item));
        ui.choice(label, names, displayChoice(text(field)), picked -> {
            String value = idValues.get(names.indexOf(picked));
            if (!text(field).equals(value)) { set(field, value); if (refresh) host.refresh(); }
        });
    }

    /**
     * Reads the record from the store on every call, using the site captured at load. It is false
     * for a new record or a draft, so only records with status "saved" get a change reason and a
     * read-only picker.
     */
    private boolean saved() {
        JSONObject current = recordId.isEmpty() ? null
                : NativeField.get(host.store(), editingSite, recordId);
        return current != null && current.optString("status").equals("saved");
    }

    /**
     * Returns the first listed field whose trimmed text is non-empty and contains no UUID-shaped
     * token; otherwise it returns the fallback. Example: name "Pit 3" is returned, while a name
     * that holds an 8-4-4-4-12 hex id is skipped. The pattern is case-insensitive and spans line
     * breaks.
     */
    private static String sourceName87(JSONObject body, String fallback, String... fields) {
        for (String field : fields) {
            String value = body.optString(field).trim();
            if (!value.isEmpty() && !value.matches(
                    "(?is).*\\b[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}\\b.*"))
                return value;
        }
        return fallback;
    }

    /**
     * Builds the readable label for a source record. Plans use the planning label plus an
     * old-version mark; physical reports use the work type, date, station range and plan version;
     * all other kinds use a readable name, the date, the trip count for retase, and the body
     * version or else the record revision.
     */
    static String sourceLabel87(JSONObject record) {
        JSONObject body = record.optJSONObject("body");
        if (body == null) body = new JSONObject();
        String kind = record.optString("kind");
        if (kind.equals("plan"))
            return NativePlanningScreen.planLabel(body) + (record.optBoolean("historicalVersion")
                    ? " · versi lama" : "");
        JSONObject snapshot = body.optJSONObject("planSnapshot");
        // Nested fallback: the body's workType when readable, otherwise the plan snapshot's
        // workType, otherwise the fixed text.
        String planLabel = sourceName87(body, snapshot == null ? "Realisasi pekerjaan"
                        : sourceName87(snapshot, "Realisasi pekerjaan", "workType"),
                "workType");
        String day = body.optString("date", body.optString("reportDate"));
        if (kind.equals("physical"))
            return planLabel + " · " + day + " · STA " + body.optString("fromM") + "–"
                    + body.optString("toM") + " m · versi rencana " + body.optInt("planVersion");
        String label = sourceName87(body, kind.equals("retase") ? "Ritase angkutan"
                        : kind.equals("operation") ? "Kerja alat" : title(kind),
                "name", "code", "unitCode", "material", "workType");
        return label + (day.isBlank() ? "" : " · " + day)
                + (kind.equals("retase") ? " · " + body.optString("rit") + " rit" : "")
                + " · versi " + body.optInt("version", record.optInt("revision"));
    }

    /**
     * Entry 0 is a placeholder tied to a null record, and only records with status "saved" are
     * listed. Equal labels get a copy number: two records labelled "X" appear as "X" and "X ·
     * catatan 2". The current selection must match the stored id and, when a version field is
     * given, the stored version as well.
     */
    private void sourcePicker(String field, String versionField, String label,
            JSONArray choices, boolean required) {
        ArrayList<String> names = new ArrayList<>();
        ArrayList<JSONObject> records = new ArrayList<>();
        names.add(required ? "Pilih sumber" : "Tanpa sumber");
        records.add(null);
        int selection = 0;
        for (int index = 0; index < choices.length(); index++) {
            JSONObject record = choices.optJSONObject(index);
            if (!record.optString("status").equals("saved")) continue;
            int version = record.optJSONObject("body").optInt("version", record.optInt("revision"));
            String readable = sourceLabel87(record);
            String unique = readable;
            int copy = 2;
            while (names.contains(unique)) unique = readable + " · catatan " + copy++;
            names.add(unique);
            records.add(record);
            if (text(field).equals(record.optString("id"))
                    && (versionField.isEmpty() || values.optInt(versionField) == version))
                selection = names.size() - 1;
        }
        // A stored id with no matching choice shows an explanatory line and no picker, so the
        // stored id and version are kept rather than overwritten.
        if (!text(field).isEmpty() && selection == 0) {
            ui.text(label + ": Acuan tersimpan belum tersedia pada perangkat ini. Identitas dan versi tetap dipertahankan; periksa atau pulihkan sumber aslinya sebelum melanjutkan.");
            return;
        }
        // On a saved record a chosen source is shown as text only, so it cannot be changed.
        if (saved() && !text(field).isEmpty()) {
            ui.text(label + ": " + names.get(selection));
            return;
        }
        ui.choiceIndex(label, names, selection, picked -> {
            JSONObject item = records.get(picked);
            String id = item == null ? "" : item.optString("id");
            int version = item == null ? 0 : item.optJSONObject("body")
                    .optInt("version", item.optInt("revision"));
            if (text(field).equals(id) && (versionField.isEmpty()
                    || values.optInt(versionField) == version)) return;
            // Helpers fill derived fields into a copy. values is replaced only after every helper
            // succeeds, so a failing helper leaves the form unchanged.
            JSONObject chosen = NativeJson.copy(values);
            try {
                if (item != null && field.equals("supportingJobId"))
                    NativeField.selectJob(host.store(), host.site(), chosen, item);
                else if (item != null && item.optJSONObject("_sharedReference") != null)
                    NativeWork.selectReference(host.store(), host.site(), chosen,
                            item.optJSONObject("_sharedReference"));
                // This runs after the job or shared-reference step, and maps the field to its
                // operational kind: sourceReportId to physical, sourceActivityId to retase, and
                // sourceMeterId to operation.
                if (item != null && Set.of("sourceReportId", "sourceActivityId", "sourceMeterId")
                        .contains(field))
                    NativeField.selectOperational(host.store(), host.site(), chosen,
                            field.equals("sourceReportId") ? "physical"
                                    : field.equals("sourceActivityId") ? "retase" : "operation", item);
            } catch (Exception exception) { ui.error(exception); return; }
            put(chosen, field, id);
            if (!versionField.isEmpty()) put(chosen, versionField, version);
            values = chosen;
            host.refresh();
        }, required ? NativeFieldHelp.Need.REQUIRED : NativeFieldHelp.Need.OPTIONAL);
    }

    /**
     * Turns plan choices into record-shaped rows whose revision is the plan version, so
     * sourcePicker and sourceLabel87 can treat plans like records.
     */
    private JSONArray allPlanVersions() {
        JSONArray saved = NativePlanning.planChoices(host.store(), host.site());
        JSONArray result = new JSONArray();
        Set<String> known = new HashSet<>();
        for (int index = 0; index < saved.length(); index++) {
            JSONObject entry = saved.optJSONObject(index);
            JSONObject body = entry.optJSONObject("plan");
            JSONObject row = NativeField.j("id", body.optString("id"), "kind", "plan",
                    "site", host.site(), "status", "saved", "revision", body.optInt("version"), "body", body);
            JSONObject shared = entry.optJSONObject("sharedReference");
            if (shared != null) put(row, "_sharedReference", shared);
            result.put(row);
            known.add(body.optString("id") + "@" + body.optInt("version"));
        }
        // Plans are keyed as id@version. A plan and version already stored on the record but
        // missing from the current choices is appended when it can still be found, so the record
        // keeps a selectable entry for it.
        JSONObject shared = NativeWork.referenceProof(values, "plan", text("planId"));
        if (!text("planId").isBlank() && !known.contains(text("planId") + "@" + values.optInt("planVersion"))) {
            JSONObject snapshot = NativePlanning.referencePlan(host.store(), host.site(), values, values);
            if (snapshot != null) result.put(NativeField.j("id", snapshot.optString("id"), "kind", "plan", "site",
                    host.site(), "status", "saved", "revision", snapshot.optInt("version"),
                    "body", snapshot, "_sharedReference", shared));
        }
        return result;
    }

    /**
     * Gives the route used to resume a supply draft. A working item takes its route field, or else
     * the text after the first char 31 in its id; with no such char indexOf gives -1 and the whole
     * id is used. Any route not starting with "supply:" becomes the supply home.
     */
    private String supplyDraftRoute(JSONObject item) {
        String id = item.optString("id");
        String kind = item.optString("kind");
        if (item.optBoolean("working")) {
            // Working ids carry the route after a unit separator (char 31).
            String route = item.optString("route", id.substring(id.indexOf(31) + 1));
            return route.startsWith("supply:") ? route : "supply:home";
        }
        return switch (kind) {
            case "request" -> "supply:request-edit:" + id;
            case "stocktake" -> "supply:count-edit:" + id;
            case "transfer" -> "supply:transfer-edit:" + id;
            default -> "supply:home";
        };
    }

    private JSONArray allJobVersions() {
        return NativeField.jobChoices(host.store(), host.site(), values);
    }

    /**
     * Fails before drawing anything if the edit context changed. The date field depends on the
     * kind, and materialStock has none. The plan picker is shown for five kinds and is required
     * only for qc and opname.
     */
    private void form() {
        requireEditingContext();
        ui.title((recordId.isEmpty() ? "Tambah · " : "Edit · ") + title(kind), "");
        ui.workContext(editingSite, values.optString("jobDesk"), !recordId.isEmpty());
        if (saved()) ui.text("Isi alasan perubahan. Versi sebelumnya tetap tersimpan.").setTextSize(14);
        if (kind.equals("job")) date("startDate", "Tanggal mulai", true);
        else if (kind.equals("profile")) date("date", "Tanggal penempatan", false);
        else if (!kind.equals("materialStock")) date("reportDate", "Tanggal laporan", false);
        if (List.of("qc", "opname", "constraint", "job", "material").contains(kind))
            sourcePicker("planId", "planVersion", "Rencana & versi", allPlanVersions(),
                    List.of("qc", "opname").contains(kind));
        if (recordId.isEmpty()) {
            registeredRecorder();
            ui.attachment("Pencatat", values.optString("person"), NativeFieldHelp.Need.FIXED);
        } else {
            ui.attachment("Pencatat sumber", values.optString("person", "Belum tercatat"),
                    NativeFieldHelp.Need.FIXED);
        }
        ui.section("Rincian catatan", "");
        switch (kind) {
            case "profile" -> {
                sourcePicker("sourceMeterId", "", "Laporan meter operasional (bila tersedia)",
                        NativeField.operationalChoices(host.store(), host.site(), "operation", values), false);
                JSONArray units = NativeWork.unitChoices(host.store(), host.site(), values);
                // Once a meter report is chosen the unit comes from it, so the unit picker is
                // hidden.
                if (text("sourceMeterId").isBlank()) sourcePicker("unitId", "", "Unit", units, true);
                else ui.text("Unit mengikuti laporan meter terpilih.");
                input("location", "Lokasi / penempatan unit"); input("operator", "Operator / penanggung jawab");
                choice("condition", "Kondisi", List.of("ready", "working", "standby", "broken", "service"), false);
                JSONObject selected = text("unitId").isBlank() ? null
                        : NativeField.profileUnit(host.store(), host.site(), values, saved() ? values : null);
                // Service-due inputs appear only when the chosen unit's meter text contains HM or
                // KM; with no unit chosen, neither input appears.
                String cycle = selected == null ? "" : selected.optJSONObject("body").optString("meter");
                if (cycle.contains("HM")) number("serviceDueHM", "Servis berikut pada angka HM");
                if (cycle.contains("KM")) number("serviceDueKM", "Servis berikut pada angka KM");
                ui.note("Isi bacaan HM/KM saat servis berikutnya harus dilakukan. Batas ini tidak berubah otomatis setelah perawatan.");
            }
            case "job" -> {
                choice("workType", "Pekerjaan pendukung", List.of("Drainase", "Gorong-gorong", "Jembatan"), false);
                input("name", "Nama pekerjaan"); number("targetQuantity", "Target jumlah");
                choice("unit", "Satuan", List.of("m", "m²", "m³", "unit"), false);
                input("location", "Lokasi / blok"); input("pic", "Penanggung jawab");
                input("latitude", "Lintang WGS84 (bila tersedia)");
                input("longitude", "Bujur WGS84 (bila tersedia)");
                input("coordinateSource", "Asal koordinat dan WGS84 / EPSG:4326");
            }
            case "qc" -> {
                input("inspectionType", "Jenis pemeriksaan");
                number("fromM", "Awal bagian diperiksa (m dari titik awal)");
                number("toM", "Akhir bagian diperiksa (m)");
                area("observation", "Temuan lapangan"); number("thicknessCm", "Ketebalan terukur (cm, bila ada)");
                area("testNotes", "Hasil uji / catatan pengukuran");
                ui.note("Mutu belum dapat dinilai karena acuannya belum ditetapkan. Simpan temuan sesuai keadaan lapangan.");
            }
            case "opname" -> {
                sourcePicker("sourceReportId", "", "Laporan realisasi sumber",
                        NativeField.operationalChoices(host.store(), host.site(), "physical", values), true);
                JSONObject source = NativeField.operationalSource(host.store(), host.site(), values, "physical", text("sourceReportId"));
                // Stores the source body and its fingerprint as read at the moment of the press,
                // so the inspection records which version of the source it checked.
                if (source != null) ui.button("Baca sumber untuk pemeriksaan ulang", false, () -> {
                    set("sourceSnapshot", source);
                    set("sourceFingerprint", NativeField.sourceFingerprint(host.store(), host.site(), values, "physical", source));
                    host.refresh();
                });
                number("fromM", "Awal bagian diukur (m dari titik awal rencana)");
                number("toM", "Akhir bagian diukur (m)");
                number("widthM", "Lebar terukur (m, bila ada)"); number("thicknessCm", "Tebal terukur (cm, bila ada)");
                input("method", "Metode pemeriksaan"); input("reference", "Acuan pemeriksaan");
                input("inspector", "Nama pemeriksa"); date("inspectionDate", "Tanggal pemeriksaan", false);
                for (String field : List.of("dimensionsCheck", "materialCheck", "compactionCheck"))
                    choice(field, field.equals("dimensionsCheck") ? "Pemeriksaan dimensi"
                            : field.equals("materialCheck") ? "Pemeriksaan material" : "Pemeriksaan kepadatan",
                            List.of("unchecked", "ok", "repair"), false);
                choice("decision", "Hasil pemeriksaan", List.of("pending", "repair", "ready", "accepted"), true);
                area("findings", "Temuan pemeriksaan"); area("followUp", "Tindak lanjut perbaikan");
                input("pic", "Penanggung jawab perbaikan"); date("targetDate", "Target tindak lanjut", true);
                // Acceptance fields appear only for an accepted decision; the decision choice
                // refreshes so this block shows or hides at once.
                if (text("decision").equals("accepted")) {
                    input("acceptedBy", "Nama pihak penerima pekerjaan"); date("acceptedDate", "Tanggal penerimaan", false);
                    input("acceptanceRef", "Nomor / bukti penerimaan pekerjaan");
                }
                ui.note("Hasil pengukuran ini terpisah dari progres. Berita acara bertanda tangan dibuat terpisah.");
            }
            case "materialStock" -> {
                input("name", "Nama material"); choice("unit", "Satuan", List.of("m³", "ton", "kg", "unit"), false);
                input("location", "Lokasi penyimpanan"); number("minQuantity", "Batas minimum (bila ditetapkan)");
            }
            case "material" -> {
                sourcePicker("materialStockId", "", "Persediaan material",
                        NativeWork.materialChoices(host.store(), host.site(), values), true);
                // After saving, the movement type is shown as text and cannot be changed.
                if (saved()) ui.text("Jenis: " + displayChoice(text("movement")));
                else choice("movement", "Jenis catatan", List.of("opening", "receipt", "use"), true);
                if (text("movement").equals("receipt")) {
                    sourcePicker("sourceActivityId", "", "Retase sumber",
                            NativeField.operationalChoices(host.store(), host.site(), "retase", values), true);
                    JSONObject source = NativeField.operationalSource(
                            host.store(), host.site(), values, "retase", text("sourceActivityId"));
                    if (source != null) {
                        ui.text("Retase: " + source.optJSONObject("body").optString("material")
                                + " · " + source.optJSONObject("body").optString("quantity")
                                + " " + source.optJSONObject("body").optString("unit"));
                        // Reading the latest retase copies its quantity and clears the receipt
                        // confirmation, so the user must confirm again against the source just
                        // read.
                        ui.button("Baca sumber terbaru untuk dikonfirmasi", false, () -> {
                            set("sourceSnapshot", source);
                            set("sourceFingerprint", NativeField.materialFingerprint(source));
                            set("quantity", source.optJSONObject("body").optString("quantity"));
                            set("receiptConfirmed", false);
                            host.refresh();
                        });
                    }
                    ui.check("Material benar-benar diterima sesuai sumber yang dibaca",
                            values.optBoolean("receiptConfirmed"), value -> set("receiptConfirmed", value));
                    input("receivedBy", "Nama penerima"); input("receiptRef", "Bukti penerimaan / surat jalan");
                    // A receipt can be cancelled only after it is saved; ticking the box refreshes
                    // to show the cancellation fields.
                    if (saved()) {
                        ui.check("Batalkan penerimaan ini dengan jejak arsip",
                                values.optBoolean("receiptCancelled"), value -> {
                                    set("receiptCancelled", value);
                                    host.refresh();
                                });
                        if (values.optBoolean("receiptCancelled")) {
                            area("cancellationReason", "Alasan pembatalan");
                            input("cancelledBy", "Pencatat pembatalan");
                            date("cancelledDate", "Tanggal pembatalan", false);
                        }
                    }
                }
                if (text("movement").equals("opening")) input("openingRef", "Dasar / acuan stok awal (termasuk jika nol)");
                number("quantity", "Jumlah menurut satuan persediaan");
                if (text("movement").equals("use")) {
                    sourcePicker("supportingJobId", "supportingJobVersion", "Atau pekerjaan pendukung tujuan",
                            allJobVersions(), false);
                    area("destinationNote", "Tujuan pemakaian (wajib bila tanpa pekerjaan terpilih)");
                }
                area("note", "Catatan material");
            }
            case "constraint" -> {
                choice("category", "Jenis kendala", List.of("", "Cuaca", "Material", "Alat", "Akses", "Tenaga kerja", "Keselamatan", "Lainnya"), false);
                area("description", "Apa yang terjadi?"); area("impact", "Dampak pada pekerjaan");
                choice("caseStatus", "Status penanganan", List.of("open", "in_progress", "resolved"), true);
                date("updatedDate", "Tanggal pembaruan", false); area("followUp", "Tindak lanjut");
                input("pic", "Penanggung jawab tindak lanjut"); date("targetDate", "Target selesai", true);
                if (text("caseStatus").equals("resolved")) {
                    area("resolutionNote", "Hasil penyelesaian");
                    input("resolvedBy", "Diperiksa selesai oleh"); date("resolvedDate", "Tanggal selesai", false);
                    input("resolutionRef", "Bukti penyelesaian (nomor atau foto)");
                    photos("resolutionPhotos");
                }
            }
            case "support" -> {
                sourcePicker("supportingJobId", "supportingJobVersion", "Pekerjaan & versi",
                        allJobVersions(), true);
                JSONObject selected = NativeField.referenceJob(host.store(), host.site(), values,
                        saved() ? values : null);
                if (selected != null) ui.text("Target " + selected.optJSONObject("body").optString("targetQuantity")
                        + " " + selected.optJSONObject("body").optString("unit"));
                number("quantity", "Hasil tambahan hari ini (bukan total)");
                area("note", "Catatan hasil");
                choice("inspection", "Pemeriksaan", List.of("not_checked", "needs_repair", "checked"), true);
                if (!text("inspection").equals("not_checked")) {
                    input("inspector", "Nama pemeriksa"); date("inspectionDate", "Tanggal pemeriksaan", false);
                    area("inspectionNote", "Hasil pemeriksaan"); input("inspectionRef", "Nomor / bukti pemeriksaan");
                    if (text("inspection").equals("needs_repair")) area("followUp", "Tindak lanjut perbaikan");
                }
            }
            default -> { }
        }
        // Only profile and job records take a device position; for job records a position also
        // fills the coordinate fields in onLocation.
        if (List.of("profile", "job").contains(kind)) {
            JSONObject fix = values.optJSONObject("geoFix");
            if (fix != null) ui.text("Posisi perangkat: " + fix.optString("latitude") + ", "
                    + fix.optString("longitude") + " · akurasi " + fix.optString("accuracyM")
                    + " m · " + fix.optString("capturedAt"));
            ui.helpButton(kind.equals("job") ? "Isi koordinat dari posisi perangkat (opsional)"
                            : "Catat posisi perangkat (opsional)", false,
                    () -> host.requestLocation("field:" + kind), "Lokasi perangkat (opsional)",
                    NativeFieldHelp.Need.OPTIONAL);
            if (fix != null) ui.button("Lepaskan bukti posisi perangkat", false, () -> {
                values.remove("geoFix");
                host.refresh();
            });
        }
        ui.section("Foto & penyimpanan", ""); photos("photos");
        // A change reason is asked only for saved records; new records and drafts save without
        // one.
        if (saved()) ui.input("Alasan perubahan", reason, true, value -> reason = value);
        String saveText = saved() ? "Simpan perubahan" : "Simpan catatan";
        // When the host does not provide a primary action for the save, an inline button is drawn
        // instead.
        if (!host.primaryAction(saveText, () -> save(false, null)))
            ui.button(saveText, true, () -> save(false, null));
        ui.button(saved() ? "Simpan perubahan sementara" : "Simpan draf", false, () -> save(true, null));
        // Shown only when a working copy exists. A successful discard leaves editing and clears
        // the route, so the next render reloads the saved version.
        if (expectedWork > 0) ui.button("Buang perubahan sementara tersimpan", false, () ->
                new AlertDialog.Builder(host.activity()).setMessage("Buang perubahan sementara? Catatan sumber tetap tersimpan.")
                        .setNegativeButton("Kembali", null).setPositiveButton("Buang", (dialog, which) -> {
                            try { NativeField.discardWorking(host.store(), host.site(), recordId, expected, expectedWork);
                                editing = false; baseline = ""; activeRoute = ""; host.refresh(); }
                            catch (Exception exception) { ui.error(exception); }
                        }).show());
    }

    /**
     * Reads only the image bounds first, then doubles the sample size until the longest side
     * divided by it is at most 720. Example: 3000 by 2000 tries 1, 2 and 4, giving 3000, 1500 and
     * 750, all above 720, and stops at 8, which gives 375. Entries that fail NativeEvidence.valid
     * show a text line instead.
     */
    private void showPhotos(JSONArray photos) {
        if (photos == null) return;
        for (int index = 0; index < photos.length(); index++) {
            JSONObject value = photos.optJSONObject(index);
            if (!NativeEvidence.valid(value)) { ui.text("Berkas foto tidak tersedia atau berubah; periksa bukti asli."); continue; }
            android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            File source = NativeEvidence.file(host.activity(), value);
            android.graphics.BitmapFactory.decodeFile(source.getAbsolutePath(), bounds);
            android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
            options.inSampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 720) options.inSampleSize *= 2;
            ImageView image = new ImageView(host.activity());
            image.setImageBitmap(android.graphics.BitmapFactory.decodeFile(source.getAbsolutePath(), options));
            image.setAdjustViewBounds(true);
            image.setMaxHeight(ui.dp(220));
            image.setContentDescription("Foto bukti asli " + value.optString("name"));
            ui.add(image, 8);
        }
    }

    /**
     * Each photo field holds at most two photos: the add button disappears at two, and removal
     * always drops the last one.
     */
    private void photos(String field) {
        JSONArray photos = values.optJSONArray(field);
        if (photos == null) photos = new JSONArray();
        ui.attachment(field.equals("resolutionPhotos") ? "Foto penyelesaian" : "Foto dokumentasi",
                photos.length() + " / 2",
                field.equals("resolutionPhotos") ? NativeFieldHelp.Need.CONDITIONAL : NativeFieldHelp.Need.OPTIONAL);
        showPhotos(photos);
        if (photos.length() < 2) ui.button("Tambah foto " + (field.equals("resolutionPhotos") ? "penyelesaian" : "dokumentasi"),
                false, () -> host.requestPhoto(field));
        if (photos.length() > 0) ui.button("Lepaskan foto terakhir dari isian", false, () -> {
            JSONArray current = values.optJSONArray(field); JSONArray kept = new JSONArray();
            for (int index = 0; index < current.length() - 1; index++) kept.put(current.opt(index));
            set(field, kept); host.refresh();
        });
    }

    /**
     * Accepts a photo only while editing in the same context, when the evidence is valid, was
     * taken for the editing site and targets one of the two photo fields. A third photo is
     * ignored, though the page still refreshes.
     */
    @Override public void onPhoto(String field, JSONObject photo) {
        if (editing && editingContextMatches() && NativeEvidence.valid(photo)
                && photo.optString("site").equals(editingSite)
                && List.of("photos", "resolutionPhotos").contains(field)) {
            JSONArray photos = values.optJSONArray(field);
            if (photos == null) photos = new JSONArray();
            if (photos.length() < 2) { photos.put(photo); set(field, photos); }
            host.refresh();
        }
    }

    /**
     * The route must be the one requested from the form for the current kind, and only profile and
     * job kinds take a valid fix.
     */
    @Override public void onLocation(String route, JSONObject fix) {
        if (editing && editingContextMatches() && route.equals("field:" + kind) && List.of("profile", "job").contains(kind)
                && NativeLocationCapture.valid(fix)) {
            set("geoFix", fix);
            if (kind.equals("job")) {
                set("latitude", fix.optString("latitude"));
                set("longitude", fix.optString("longitude"));
                set("coordinateSource", "Posisi perangkat WGS84 / EPSG:4326, akurasi "
                        + fix.optString("accuracyM") + " m pada " + fix.optString("capturedAt"));
            }
            host.refresh();
        }
    }

    /**
     * Nothing is written when host.assistantMayWrite() is false. A draft of an already saved
     * record goes to the working copy, and the saved version stays unchanged. Every other save
     * writes the record and ends editing.
     */
    private void save(boolean asDraft, Runnable after) {
        // Returns without a message when writing is not allowed.
        if (!host.assistantMayWrite()) return;
        try {
            requireEditingContext();
            registeredRecorder();
            // A draft of a saved record goes to the working copy, and expectedWork is raised by
            // one and passed back as the expected working revision on the next call. The baseline
            // is reset so leaving right after does not prompt.
            if (asDraft && saved()) {
                NativeField.saveWorking(host.store(), host.site(), recordId, expected, expectedWork, values, reason);
                expectedWork++;
                baseline = NativeJson.canonical(values) + "|" + reason;
            } else {
                // Returns the record id, which for a new record is the one just assigned, so the
                // detail route below points at it.
                recordId = NativeField.save(host.store(), host.site(), kind, recordId, expected, expectedWork, values, asDraft, reason);
                editing = false; baseline = "";
            }
            host.message(asDraft ? "Isian tersimpan untuk dilanjutkan." : "Catatan tersimpan di perangkat.");
            // In the leave flow the route is cleared and the continuation runs; otherwise the host
            // completes to the record's detail page.
            if (after != null) { editing = false; activeRoute = ""; baseline = ""; after.run(); }
            else host.complete("field:detail:" + recordId);
        } catch (Exception exception) { ui.error(exception); }
    }

    /**
     * Turns a stored field into display text: null shows as not available, a job desk id shows its
     * title, booleans show as Ya or Tidak, and a position shows as coordinates with accuracy. Plan
     * and other "Id" fields are resolved to their source records; any other value goes through
     * displayChoice.
     */
    private String readableValue(JSONObject body, String field) {
        if (body.isNull(field)) return "Belum tersedia";
        String value = body.optString(field);
        if (field.equals("jobDesk")) {
            NativeJobDesk jobDesk = NativeJobDesk.find(value);
            return jobDesk == null ? value : jobDesk.title();
        }
        if (body.opt(field) instanceof Boolean)
            return body.optBoolean(field) ? "Ya" : "Tidak";
        if (field.equals("geoFix")) {
            JSONObject fix = body.optJSONObject(field);
            return fix == null ? "Belum ada posisi"
                    : fix.optString("latitude") + ", " + fix.optString("longitude")
                    + " · akurasi " + fix.optString("accuracyM") + " m";
        }
        if (field.equals("planId")) {
            JSONObject plan = NativePlanning.referencePlan(host.store(), host.site(),
                    NativeJson.copy(body), body);
            if (plan == null) return "Sumber tidak tersedia pada perangkat ini";
            JSONObject geometry = plan.optJSONObject("routeGeometry");
            return (geometry == null ? "Jalur rencana" : geometry.optString("label"))
                    + " · " + plan.optString("workType") + " · versi "
                    + body.optInt("planVersion");
        }
        // Each known id field is resolved through its own lookup, and any other field ending in
        // "Id" is looked up as a field record. A source missing on this device shows a fixed
        // notice.
        if (field.endsWith("Id")) {
            JSONObject source = field.equals("unitId")
                    ? NativeField.profileUnit(host.store(), host.site(), NativeJson.copy(body), body)
                    : field.equals("sourceReportId")
                    ? NativeField.operationalSource(host.store(), host.site(), body, "physical", value)
                    : field.equals("sourceActivityId")
                    ? NativeField.operationalSource(host.store(), host.site(), body, "retase", value)
                    : field.equals("sourceMeterId")
                    ? NativeField.operationalSource(host.store(), host.site(), body, "operation", value)
                    : field.equals("supportingJobId")
                    ? NativeField.referenceJob(host.store(), host.site(), NativeJson.copy(body), body)
                    : NativeField.get(host.store(), host.site(), value);
            JSONObject sourceBody = source == null ? null : source.optJSONObject("body");
            if (sourceBody == null) return "Sumber tidak tersedia pada perangkat ini";
            return sourceBody.optString("name", sourceBody.optString("code",
                    sourceBody.optString("unitCode", sourceBody.optString("material",
                            sourceBody.optString("workType", "Catatan sumber")))));
        }
        return displayChoice(value);
    }

    /**
     * Skips snapshot, fingerprint, proof and photo fields and empty values, then draws the photo
     * lists after the text lines.
     */
    private void bodyValues(JSONObject body) {
        Iterator<String> keys = body.keys();
        while (keys.hasNext()) {
            String field = keys.next();
            if (field.endsWith("Snapshot") || field.endsWith("Fingerprint") || field.equals("photos")
                    || field.equals("resolutionPhotos") || field.equals("sharedReferenceProofs")
                    || field.equals("sharedOperationalProofs") || body.optString(field).isEmpty())
                continue;
            ui.text((field.equals("meterType") ? "Jenis meter" : NativeField.label(field))
                    + ": " + readableValue(body, field));
        }
        showPhotos(body.optJSONArray("photos"));
        showPhotos(body.optJSONArray("resolutionPhotos"));
    }

    private void detail(String id) {
        JSONObject record = NativeField.get(host.store(), host.site(), id);
        if (record == null) throw new IllegalArgumentException("Catatan tidak tersedia pada site ini.");
        JSONObject body = record.optJSONObject("body");
        ui.title(title(record.optString("kind")), (record.optString("status").equals("draft")
                ? "Draf" : "Tersimpan di perangkat") + " · versi " + record.optInt("revision"));
        bodyValues(body);
        // Stock records also show a ledger balance up to the current day; a null balance shows as
        // unknown.
        if (record.optString("kind").equals("materialStock")) {
            JSONObject balance = NativeField.materialLedger(host.store(), host.site(), id, day);
            ui.card("Sisa material", balance.isNull("balance") ? "Belum diketahui"
                    : balance.optString("balance") + " " + body.optString("unit"), null);
            ui.text("Masuk " + balance.optString("incoming") + " · Terpakai " + balance.optString("used"));
            JSONArray issues = balance.optJSONArray("issues");
            for (int index = 0; index < issues.length(); index++) ui.text(issues.optJSONObject(index).optString("message"));
        }
        if (NativeField.working(host.store(), host.site(), id) != null)
            ui.text("Ada perubahan sementara; sumber tersimpan masih berlaku.");
        if (can("field:edit:" + record.optString("kind") + ":" + id))
            ui.button("Edit catatan", true, () -> host.open("field:edit:" + record.optString("kind") + ":" + id));
        ui.button("Riwayat perubahan", false, () -> host.open("field:history:" + id));
    }

    /**
     * Each history row shows the snapshot taken before a change, labelled with that snapshot's
     * revision, its time and its reason.
     */
    private void history(String id) {
        JSONObject record = NativeField.get(host.store(), host.site(), id);
        if (record == null) throw new IllegalArgumentException("Catatan tidak ditemukan.");
        ui.title("Riwayat perubahan", title(record.optString("kind")));
        JSONArray rows = NativeField.history(host.store(), host.site(), id);
        if (rows.length() == 0) ui.text("Belum ada perubahan.");
        for (int index = 0; index < rows.length(); index++) {
            JSONObject branch = rows.optJSONObject(index), before = branch.optJSONObject("snapshot");
            ui.card("Versi " + before.optInt("revision"), branch.optString("changedAt") + "\nAlasan: " + branch.optString("reason"), null);
            bodyValues(before.optJSONObject("body"));
        }
    }

    private void service() {
        ui.title("Pengingat servis", host.site() + " · " + day);
        // This date picker writes the same day field the daily page uses, so moving it here also
        // changes the daily review date.
        ui.date("Tanggal acuan", day, false, value -> { day = value; host.refresh(); });
        JSONArray rows = NativeField.serviceReminders(host.store(), host.site(), day);
        if (rows.length() == 0) ui.text("Belum ada unit dengan meter HM/KM yang terdaftar.");
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.optJSONObject(index);
            String status = row.optString("status");
            // Statuses other than due, upcoming and unknown show as having no service limit set.
            String text = switch (status) {
                case "due" -> "Batas servis tercapai";
                case "upcoming" -> "Menuju batas servis";
                case "unknown" -> "Bacaan terakhir belum tersedia";
                default -> "Batas servis belum ditetapkan";
            };
            ui.card(row.optString("unitCode") + " · " + row.optString("meter"),
                    text + "\nMeter terakhir: " + (row.isNull("current") ? "Belum diketahui"
                            : row.optString("current")) + " · batas: " + (row.isNull("due")
                            ? "Belum ditetapkan" : row.optString("due")),
                    link(row.optString("profileId").isEmpty() ? "field:profile"
                            : "field:detail:" + row.optString("profileId")));
        }
    }

    /**
     * Sorts unit keys with a TreeSet for a stable order and formats each value with the Indonesian
     * locale, allowing up to 340 fraction digits so BigDecimal values are not rounded. Example:
     * {"m³":"12.5","ton":"3"} gives the "m³" line first as "12,5 m³", then "3 ton". A blank unit
     * or an unparsable value replaces the whole text with a single notice.
     */
    private static String measuredQuantityText(JSONObject values) {
        if (values == null || values.length() == 0)
            return "Kuantitas terukur belum dicatat";
        java.text.NumberFormat format = java.text.NumberFormat
                .getNumberInstance(Locale.forLanguageTag("id-ID"));
        format.setMaximumFractionDigits(340);
        ArrayList<String> lines = new ArrayList<>();
        java.util.TreeSet<String> units = new java.util.TreeSet<>();
        Iterator<String> keys = values.keys();
        while (keys.hasNext()) units.add(keys.next());
        for (String unit : units) {
            try {
                String raw = values.optString(unit);
                if (unit.isBlank() || raw.isBlank())
                    throw new NumberFormatException();
                lines.add(format.format(new java.math.BigDecimal(raw)) + " " + unit);
            } catch (NumberFormatException ignored) {
                return "Kuantitas terukur belum dapat ditampilkan. Periksa catatan sumber.";
            }
        }
        return "Kuantitas terukur:\n" + String.join("\n", lines);
    }

    /**
     * Draws the plan progress, retase, supporting-job and material summaries from the review.
     * Every card's action goes through link, so routes the user may not open produce cards without
     * an action.
     */
    private void reviewSections(JSONObject review) {
        JSONObject summary = review.optJSONObject("summary");
        JSONObject plan = summary.optJSONObject("planning");
        JSONArray plans = plan.optJSONArray("plans");
        if (plans != null) {
            for (int index = 0; index < plans.length(); index++) {
                JSONObject entry = plans.optJSONObject(index);
                JSONObject body = entry.optJSONObject("plan");
                JSONObject progress = entry.optJSONObject("progress");
                JSONObject line = body.optJSONObject("routeGeometry");
                String title = (line == null ? body.optString("roadId") : line.optString("label"))
                        + " · " + body.optString("workType") + " · v" + body.optInt("version");
                ui.card(title, (progress.isNull("actualPercent") ? "Belum ada realisasi tercatat"
                        : progress.optString("actualM") + " / " + body.optString("lengthM") + " m tercatat")
                        + "\nRencana sampai tanggal ini: " + progress.optString("plannedM")
                        + " m. Penerimaan pekerjaan dicatat terpisah.",
                        link("planning:progress:" + body.optString("id") + ":"
                                + body.optInt("version")));
            }
        }
        if (plan.optInt("retaseCount") > 0)
            ui.card("Retase tanggal ini", plan.optString("rit") + " rit dari "
                    + plan.optInt("retaseCount") + " catatan. "
                    + measuredQuantityText(plan.optJSONObject("measuredQuantity")),
                    link("planning:list:retase"));
        JSONArray supporting = summary.optJSONArray("supporting");
        for (int index = 0; index < supporting.length(); index++) {
            JSONObject entry = supporting.optJSONObject(index), job = entry.optJSONObject("job"),
                    body = job.optJSONObject("body");
            ui.card(body.optString("name") + " · v" + body.optInt("version"),
                    (entry.isNull("today") ? "Belum ada hasil hari ini" : entry.optString("today")
                            + " " + body.optString("unit") + " hari ini") + "\nKumulatif: "
                            + (entry.isNull("total") ? "Belum ada laporan" : entry.optString("total")
                            + " / " + body.optString("targetQuantity") + " " + body.optString("unit")),
                    link("field:detail:" + job.optString("id")));
        }
        JSONArray materials = summary.optJSONArray("material");
        for (int index = 0; index < materials.length(); index++) {
            JSONObject entry = materials.optJSONObject(index), stock = entry.optJSONObject("stock"),
                    body = stock.optJSONObject("body");
            ui.card(body.optString("name") + " · " + body.optString("location"),
                    entry.isNull("balance") ? "Sisa belum diketahui"
                            : entry.optString("balance") + " " + body.optString("unit") + " sisa tercatat",
                    link("field:detail:" + stock.optString("id")));
        }
        JSONArray evidence = review.optJSONObject("snapshot").optJSONArray("evidence");
        for (int index = 0; index < evidence.length(); index++) {
            JSONObject record = evidence.optJSONObject(index);
            JSONObject body = record.optJSONObject("body");
            String date = body.optString("reportDate", body.optString("date"));
            String kind = record.optString("kind");
            String sourceType = record.optString("sourceType");
            // Evidence rows dated on any other day than the reviewed one are skipped; only
            // operational, fuel and maintenance records and qc or opname field records get cards.
            if (!date.equals(day)) continue;
            if (sourceType.equals("record") && List.of("operation", "fuel", "maintenance").contains(kind)) {
                String label = kind.equals("operation") ? "Operasional"
                        : kind.equals("fuel") ? "BBM" : "Perawatan";
                String detail = kind.equals("fuel") ? body.optString("aksi") + " · "
                        + body.optString("liter") + " liter · " + body.optString("jenisBbm")
                        : kind.equals("operation") ? body.optString("kegiatan")
                        : body.optString("ticketStatus") + " · " + body.optString("keluhan");
                ui.card(label + " · " + body.optString("unitCode"), detail,
                        link("detail:" + record.optString("id")));
            }
            if (sourceType.equals("field") && List.of("qc", "opname").contains(kind))
                ui.card(title(kind), body.optString("fromM") + "–" + body.optString("toM") + " m · "
                        + (kind.equals("qc") ? "Belum dapat dinilai" : displayChoice(body.optString("decision"))),
                        link("field:detail:" + record.optString("id")));
        }
    }

    /**
     * A new context replaces the stored one and clears the old view first, so a review is never
     * shown for another site, account or day.
     */
    private void daily() {
        ui.title("Pemeriksaan laporan harian", NativeSites.label(host.store(), host.site()));
        DailyContext expected = dailyContext();
        if (!expected.equals(dailyContext)) {
            invalidateDaily();
            dailyContext = expected;
        }
        // While a prepare job runs, only a waiting text is shown, so no second prepare or date
        // change can be started.
        if (preparing) {
            ui.text("Menyiapkan laporan… Catatan dan foto tetap disimpan. Tunggu proses selesai.");
            return;
        }
        if (host.assignedWorkSite())
            ui.button("Pengiriman & pemeriksaan", false, () -> host.open("office:day:" + day));
        // Changing the date clears the acknowledgements and the view; the refresh then starts a
        // read for the new day.
        ui.date("Tanggal laporan", day, false, value -> {
            if (day.equals(value)) return;
            day = value; ack = ackDraft = ackWarn = false;
            invalidateDaily();
            host.refresh();
        });
        DailyView displayed = dailyView;
        // With no view, either the error card with its retry button is shown, or a read is
        // started. Retry clears the error, so the following render reads again.
        if (displayed == null) {
            if (!dailyError.isBlank()) {
                ui.card("Pemeriksaan belum selesai", dailyError, null);
                ui.button("Periksa kembali laporan", true, () -> {
                    invalidateDaily();
                    host.refresh();
                });
                return;
            }
            ui.text("Memeriksa laporan… Anda tetap dapat menggulir atau kembali.");
            readDaily(expected);
            return;
        }
        JSONObject review = displayed.review();
        JSONObject packet = displayed.packet();
        // The fingerprint shown here is compared with the packet's fingerprint to mark whether the
        // packet still matches its sources.
        reviewFingerprint = review.optString("fingerprint");
        packetVersion = packet == null ? 0 : packet.optInt("version");
        JSONObject summary = review.optJSONObject("summary");
        ui.text(summary.optInt("recordedCount") + " catatan pada tanggal ini · "
                + summary.optInt("draftCount") + " draf dikecualikan\n"
                + summary.optInt("activeConstraints") + " kendala aktif · "
                + summary.optInt("overdueConstraints") + " melewati target");
        reviewSections(review);
        if (packet != null)
            ui.card("Paket lokal versi " + packetVersion, packet.optString("fingerprint")
                            .equals(reviewFingerprint) ? "Sesuai sumber terkini"
                            : "Sumber berubah setelah paket disiapkan",
                    () -> host.open("field:packet:" + packetVersion));
        JSONArray issues = review.optJSONArray("issues");
        for (int index = 0; index < issues.length(); index++) {
            JSONObject issue = issues.optJSONObject(index);
            ui.card(issue.optString("severity").equals("block") ? "Perlu diperbaiki" : "Perhatian",
                    issue.optString("message"), null);
        }
        JSONArray drafts = review.optJSONArray("drafts");
        for (int index = 0; index < drafts.length(); index++) {
            JSONObject item = drafts.optJSONObject(index);
            String type = item.optString("sourceType");
            String kind = item.optString("kind");
            String id = item.optString("id");
            // Field drafts reopen their edit form, planning drafts their planning detail, and
            // supply drafts the route from supplyDraftRoute; any other source type opens the
            // general detail route.
            String route = type.equals("field") ? "field:edit:" + kind + ":" + id
                    : type.equals("planning") ? "planning:detail:" + id
                    : type.equals("supply") ? supplyDraftRoute(item) : "detail:" + id;
            ui.card("Lanjutkan draf · " + title(kind), id, link(route));
        }
        // The reviewer name defaults to the host's person only while it is empty, so a typed name
        // survives redraws.
        if (reviewer.isEmpty()) reviewer = host.person();
        ui.input("Nama pemeriksa laporan", reviewer, false, value -> reviewer = value);
        ui.check("Saya sudah membaca ringkasan dan sumbernya", ack, value -> ack = value);
        if (drafts.length() > 0) ui.check("Saya memahami draf tetap tersimpan dan tidak masuk paket", ackDraft, value -> ackDraft = value);
        boolean warning = false;
        for (int index = 0; index < issues.length(); index++)
            if (issues.optJSONObject(index).optString("severity").equals("warn")) warning = true;
        if (warning) ui.check("Saya sudah membaca catatan perhatian", ackWarn, value -> ackWarn = value);
        // The change reason is asked when a packet already exists or a scope hint is present,
        // matching the condition prepareDaily checks.
        if (packet != null || displayed.scopeHint())
            ui.input("Alasan perubahan laporan", packetReason, true, value -> packetReason = value);
        if (host.assignedWorkSite()) {
            ui.button("Siapkan pengiriman", true, () -> prepareDaily(displayed));
            ui.text("Draf tetap tersimpan di perangkat. Laporan dan foto dikirim pada langkah berikutnya.");
        } else {
            ui.card("Catatan tersimpan di lokasi pilihan",
                    "Anda dapat melanjutkan catatan dan draf. Penempatan akun perlu diselaraskan sebelum pengiriman.", null);
        }
    }

    /**
     * Version 0 lists every packet for the day; a positive version shows only that one, with a
     * link back to all.
     */
    private void packet(int requested) {
        JSONArray packets = NativeField.packets(host.store(), host.site(), day);
        ui.title("Laporan siap kirim", host.site() + " · " + day);
        if (host.assignedWorkSite())
            ui.button("Kirim laporan ke server", true, () -> host.open("office:day:" + day));
        for (int index = 0; index < packets.length(); index++) {
            JSONObject item = packets.optJSONObject(index);
            if (requested > 0 && item.optInt("version") != requested) continue;
            ui.card("Laporan versi " + item.optInt("version"),
                    "Disiapkan oleh " + item.optString("reviewer"), null);
            JSONObject summary = item.optJSONObject("snapshot").optJSONObject("summary");
            ui.text(summary.optInt("recordedCount") + " catatan · "
                    + item.optJSONArray("excludedDrafts").length() + " draf tetap di perangkat");
            ui.button("Rincian arsip", false, () -> new AlertDialog.Builder(host.activity())
                    .setTitle("Rincian arsip laporan").setMessage("Disiapkan: "
                            + item.optString("at") + "\nAlasan: " + item.optString("reason")
                            + "\nSidik sumber: " + item.optString("fingerprint"))
                    .setPositiveButton("Tutup", null).show());
        }
        ui.text("Laporan tersimpan di perangkat. Status penerimaan server terlihat setelah dikirim.");
        if (requested > 0) ui.button("Lihat arsip sebelumnya", false, () -> host.open("field:packet:0"));
    }

    /**
     * Returning true keeps the user on the page. A running prepare blocks leaving, and the daily
     * state is dropped before anything else. With no unsaved edits it resets and allows leaving;
     * otherwise the dialog offers to keep editing, drop the changes and continue, or save a draft
     * and then continue through save's after callback.
     */
    @Override public boolean beforeLeave(Runnable continueLeaving) {
        if (preparing) {
            host.message("Tunggu penyiapan laporan selesai sebelum berpindah halaman.");
            return true;
        }
        hideWork();
        if (!editing || baseline.equals(NativeJson.canonical(values) + "|" + reason)) {
            editing = false;
            activeRoute = "";
            baseline = "";
            return false;
        }
        new AlertDialog.Builder(host.activity()).setTitle("Simpan isian sebelum berpindah?")
                .setMessage("Isian yang belum disimpan masih ada di halaman ini.")
                .setNegativeButton("Tetap mengisi", null)
                .setNeutralButton("Lewati perubahan", (dialog, which) -> {
                    editing = false; activeRoute = ""; baseline = ""; continueLeaving.run();
                })
                .setPositiveButton(saved() ? "Simpan sementara" : "Simpan draf",
                        (dialog, which) -> save(true, continueLeaving))
                .show();
        return true;
    }

    /**
     * Keeps the edit state and the daily review inputs; the daily view itself is not kept, so the
     * daily page reads it again after restore.
     */
    @Override public void saveState(Bundle state) {
        state.putString("field.route", activeRoute);
        state.putString("field.site", editingSite);
        state.putString("field.job", editingJobDesk);
        state.putString("field.kind", kind); state.putString("field.id", recordId);
        state.putString("field.reason", reason); state.putString("field.baseline", baseline);
        state.putString("field.values", values.toString()); state.putInt("field.expected", expected);
        state.putInt("field.expectedWork", expectedWork); state.putBoolean("field.editing", editing);
        state.putString("field.day", day); state.putString("field.reviewer", reviewer);
        state.putString("field.packetReason", packetReason);
        state.putBoolean("field.ack", ack); state.putBoolean("field.ackDraft", ackDraft);
        state.putBoolean("field.ackWarn", ackWarn);
    }

    /**
     * A null bundle changes nothing. The job desk falls back to a "jobDesk" entry, unreadable
     * values JSON becomes an empty object, and a missing day becomes today.
     */
    @Override public void restoreState(Bundle state) {
        if (state == null) return;
        activeRoute = state.getString("field.route", "");
        editingSite = state.getString("field.site", "");
        editingJobDesk = state.getString("field.job", state.getString("jobDesk", ""));
        kind = state.getString("field.kind", ""); recordId = state.getString("field.id", "");
        reason = state.getString("field.reason", ""); baseline = state.getString("field.baseline", "");
        try { values = new JSONObject(state.getString("field.values", "{}")); }
        catch (JSONException exception) { values = new JSONObject(); }
        expected = state.getInt("field.expected"); expectedWork = state.getInt("field.expectedWork");
        editing = state.getBoolean("field.editing"); day = state.getString("field.day", NativeRules.today());
        reviewer = state.getString("field.reviewer", ""); packetReason = state.getString("field.packetReason", "");
        ack = state.getBoolean("field.ack"); ackDraft = state.getBoolean("field.ackDraft");
        ackWarn = state.getBoolean("field.ackWarn");
    }
}
