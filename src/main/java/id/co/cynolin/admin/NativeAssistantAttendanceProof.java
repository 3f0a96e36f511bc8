/*
 * Creates and checks a stored proof that ties an assistant-driven clock-in or clock-out to the
 * caller's attendance rows at one moment. resolve decides whether a clock-in or clock-out can
 * start, and before() records a snapshot through NativeAccountSecure and returns a small ref
 * holding its fingerprint. validateBinding, checkedRequest, completed and changedSince take that
 * ref later and pass it through read(), which rechecks the ref, the stored proof, the identity and
 * the proof's age. before() must therefore run first. Each caller holds the site lease from
 * NativeSiteDataLifecycle while it reads rows and the proof.
 */
package id.co.cynolin.admin;

import id.co.cynolin.admin.NativeAccountPolicy.Identity;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeAssistantAttendanceProof {
    /**
     * Used twice: rows() refuses more than this many owned rows, and read() refuses a stored proof
     * whose rows array is longer.
     */
    private static final int MAX_ROWS = 500;
    /**
     * 480 * 1024 = 491,520 bytes, measured on the UTF-8 form of the serialized proof.
     */
    private static final int MAX_BYTES = 480 * 1024;
    /**
     * Seven days in milliseconds: 7 * 24 * 60 * 60 * 1000 = 604,800,000.
     */
    private static final long TTL = 7L * 24L * 60L * 60L * 1000L;
    private NativeAssistantAttendanceProof() {}
    /**
     * Called throughout with alternating key and value arguments, for example obj("ready", false,
     * "mode", "out").
     */
    private static JSONObject obj(Object... v) { return NativeSupply.obj(v); }
    /**
     * Every validation failure becomes an IllegalStateException carrying the given message. owns()
     * turns any such failure into false.
     */
    private static void need(boolean ok, String message) { if (!ok) throw new IllegalStateException(message); }
    /**
     * Reads the "verified-profile" snapshot from secure storage, builds an Identity from its
     * account, actor and envelope parts, and fails unless that identity matches the host on every
     * field.
     */
    private static Identity identity(NativeFeatureHost host) throws Exception {
        NativeAssistantAgentTools.captureScope(host);
        var snapshot = NativeAccountSecure.read(NativeAccountStorage.base(host.store().context()), "verified-profile");
        // A missing profile fails here, so NativeAccountPolicy.inspect is never called without a
        // snapshot.
        need(snapshot != null, "Profil akun perlu diperiksa kembali.");
        Identity identity = NativeAccountPolicy.inspect(snapshot.optJSONObject("account"), snapshot.optJSONObject("actor"), snapshot.optJSONObject("envelope"));
        // Every id in the verified profile must be non-blank and match the host. Only workerCode
        // is compared ignoring case, and the host site must be one of the identity's assigned
        // sites.
        need(identity.authorized() && identity.accountId().equals(host.accountId())
                && !identity.workerId().isBlank() && !identity.assignmentId().isBlank()
                && !identity.projectId().isBlank() && !identity.workerCode().isBlank()
                && identity.workerId().equals(host.workerId()) && identity.assignmentId().equals(host.assignmentId())
                && identity.projectId().equals(host.projectId()) && identity.workerCode().equalsIgnoreCase(host.workerCode())
                && identity.sites().contains(host.site()) && host.assignedWorkSite(),
                "Lengkapi profil dan penempatan akun sebelum absen.");
        return identity;
    }
    /**
     * A row belongs to the caller only if it is an "entry" for the host's site and its body names
     * this identity's worker.
     */
    private static boolean own(JSONObject record, NativeFeatureHost host, Identity identity) {
        return record != null && "entry".equals(record.optString("kind")) && record.optString("site").equals(host.site())
                && record.optJSONObject("body") != null && NativeAssistantAgentObservations.ownWorker(record.optJSONObject("body"), identity);
    }
    /**
     * Lists the site's "entry" records and keeps only those own() accepts, in list order. For
     * example, 2,001 site rows fail even if only three belong to the caller, and 1,800 site rows
     * with 501 owned also fail.
     */
    private static JSONArray rows(NativeFeatureHost host, Identity identity) {
        JSONArray all = new NativeAttendance(host.store()).list(host.site(), "entry");
        JSONArray owned = new JSONArray();
        // The full site list is capped at 2,000 before filtering, and the account's own rows are
        // capped at MAX_ROWS after filtering.
        need(all.length() <= 2_000, "Daftar absensi terlalu besar. Buka halaman absensi untuk memeriksa sumber.");
        for (int index = 0; index < all.length(); index++) {
            // org.json's optJSONObject gives null for an element that is not an object, and own()
            // rejects null, so such elements are skipped.
            JSONObject record = all.optJSONObject(index);
            if (own(record, host, identity)) owned.put(record);
        }
        need(owned.length() <= MAX_ROWS, "Lebih dari 500 absensi akun ini perlu diperiksa melalui halaman asli.");
        return owned;
    }
    /**
     * Only "attendance:in" or "attendance:out:<id>" is accepted. "attendance:out:" is 15
     * characters, so substring(15) is the 36-character id, and that id must also pass the
     * account-id check.
     */
    static boolean supportsBinding(String formKind, String binding) {
        // matches() must cover the whole string, so "attendance:in" followed by anything else is
        // refused, as is a null binding or any formKind other than "attendance".
        return "attendance".equals(formKind) && binding != null
                && (binding.equals("attendance:in")
                || (binding.matches("attendance:out:[a-f0-9-]{36}") && NativeAccountStorage.accountId(binding.substring(15))));
    }
    /**
     * Works out whether a clock-in or clock-out can start now, the route to use, and the source
     * row and revision it depends on.
     */
    static JSONObject resolve(NativeFeatureHost host, boolean out) throws Exception {
        // The identity check runs first, so a profile that no longer matches the host throws
        // before any rows are read.
        JSONArray rows = rows(host, identity(host));
        JSONObject open = null;
        int openCount = 0;
        for (int index = 0; index < rows.length(); index++) {
            // Every row from rows() passed own(), which requires a non-null body, so the body
            // lookup below cannot return null.
            JSONObject row = rows.optJSONObject(index);
            // An open row is one with a null clockOutAt. When several are open, open keeps the
            // last one, but it is only used when the count is 1.
            if (row.optJSONObject("body").isNull("clockOutAt")) {
                openCount++;
                open = row;
            }
        }
        // Clocking out needs exactly one open row. With none or several, the caller is sent back
        // to the attendance home route instead.
        if (out && openCount != 1) return obj("ready", false, "mode", "out", "route", "attendance:home", "sourceId", "", "expectedRevision", 0,
                "reason", openCount == 0
                        ? "Belum ada absen masuk Anda yang perlu dicatat pulang."
                        : "Ada lebih dari satu sumber absen. Pilih catatan Anda pada halaman absensi.");
        // While any row is open, a new clock-in is refused. If exactly one row is open, the caller
        // is pointed at that row's detail route and revision.
        if (!out && openCount > 0) return obj("ready", false, "mode", "in", "route",
                    openCount == 1 ? "attendance:detail:" + open.optString("id") : "attendance:home",
                    "sourceId", openCount == 1 ? open.optString("id") : "",
                    "expectedRevision", openCount == 1 ? open.optInt("revision") : 0,
                    "reason", "Absen masuk Anda sudah ada. Periksa catatan itu sebelum membuat absen baru.");
        // open is non-null here because an out request returned early unless exactly one open row
        // exists. An in request only gets this far when there are none.
        String route = out ? "attendance:out:" + open.optString("id") : "attendance:in";
        // Only the ready path passes the route to requireRoute. The early returns above never
        // reach it.
        NativeAssistantAgentTools.requireRoute(host, route, false);
        // For example, an out request with one open row X at revision 3 gives route
        // attendance:out:X, sourceId X and expectedRevision 3. An in request with no open rows
        // gives attendance:in, an empty sourceId and 0.
        return obj("ready", true, "mode", out ? "out" : "in", "route", route, "sourceId", out ? open.optString("id") : "",
                "expectedRevision", out ? open.optInt("revision") : 0, "reason", "");
    }
    /**
     * Records a snapshot of the caller's rows and source under the site lease. It returns a
     * reference that later calls check against.
     */
    static JSONObject before(NativeFeatureHost host, String binding) throws Exception {
        // The binding's form is checked before the lease is taken, so a malformed binding fails
        // without locking.
        need(supportsBinding("attendance", binding), "Pilih formulir absen masuk atau pulang yang sah.");
        // The site lease serializes this snapshot against other attendance reads and checks on the
        // same site.
        synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) {
            Identity identity = identity(host);
            JSONObject scope = NativeAssistantAgentTools.captureScope(host);
            // The mode comes from the binding's prefix, so resolve is asked for the same kind of
            // route that the binding names.
            JSONObject resolved = resolve(host, binding.startsWith("attendance:out:"));
            // The binding must equal the route that resolve produces right now. An out binding
            // therefore has to name the single currently open record.
            need(resolved.optBoolean("ready") && resolved.optString("route").equals(binding),
                    resolved.optString("reason", "Sumber absensi berubah. Buka halaman absensi kembali."));
            // Rows are listed again here rather than reused from resolve. Both listings happen
            // while the lease is held.
            JSONArray all = rows(host, identity);
            JSONArray rowFacts = new JSONArray();
            // For an in proof sourceId is empty, so source normally stays null and is stored as
            // JSONObject.NULL.
            JSONObject source = null;
            for (int index = 0; index < all.length(); index++) {
                JSONObject row = all.optJSONObject(index);
                // Storing an id, hash and revision per row lets changedSince report rows that were
                // added, edited or removed after this point.
                rowFacts.put(obj("id", row.optString("id"), "hash", NativeJson.fingerprint(row), "revision", row.optInt("revision")));
                // The open row's body is captured so that completed() can check which fields
                // changed on clock-out.
                if (row.optString("id").equals(resolved.optString("sourceId"))) source = NativeJson.copy(row);
            }
            // The random UUID becomes both part of the storage key and the proofId that read()
            // later requires to pass NativeAccountStorage.accountId.
            String proofId = UUID.randomUUID().toString();
            // read() checks schema 1 and the type string literally. createdAt is the wall-clock
            // time that read() compares with TTL and that completed() uses as the lower bound for
            // selfie freshness.
            JSONObject proof = obj("schema", 1, "type", "native-attendance-before87", "proofId", proofId,
                    "scope", scope, "workerCode", identity.workerCode(), "workerId", identity.workerId(),
                    "assignmentId", identity.assignmentId(), "projectId", identity.projectId(), "entryRoute", binding,
                    "mode", resolved.optString("mode"), "sourceId", resolved.optString("sourceId"),
                    "expectedRevision", resolved.optInt("expectedRevision"), "source", source == null ? JSONObject.NULL : source,
                    "createdAt", System.currentTimeMillis(), "rows", rowFacts);
            // The size is counted on the UTF-8 bytes of the whole proof, so characters that take
            // several bytes count more than once. The check runs before anything is written.
            need(proof.toString().getBytes(StandardCharsets.UTF_8).length <= MAX_BYTES,
                    "Bukti absensi terlalu besar. Periksa melalui halaman asli.");
            // Scope was captured earlier in this lock and must still hold before the proof is
            // written.
            NativeAssistantAgentTools.requireScope(host, scope);
            // read() rebuilds this key from the ref's proofId and the scope it captures at that
            // time.
            NativeAccountSecure.write(host.store().context(), NativeAssistantAgentTools.namespace("attform", scope, proofId), proof);
            // The caller keeps only this fingerprint. read() later requires the stored proof to
            // match it exactly.
            return obj("schema", 1, "proofId", proofId, "sourceHash", NativeJson.fingerprint(proof));
        }
    }
    /**
     * Every later entry point calls this check. It runs in order: the ref's shape, loading the
     * proof, the hash match, the stored scope, the identity match, the age, and finally the stored
     * entry route.
     */
    private static JSONObject read(NativeFeatureHost host, JSONObject ref) throws Exception {
        // Together with the key check below, this makes the ref hold exactly schema, proofId and
        // sourceHash. The hash must be 64 lowercase hex characters.
        need(ref != null && ref.length() == 3 && ref.optInt("schema") == 1
                        && NativeAccountStorage.accountId(ref.optString("proofId"))
                        && ref.optString("sourceHash").matches("[a-f0-9]{64}"),
                "Bukti asal absensi belum lengkap.");
        for (var keys = ref.keys(); keys.hasNext();) need(Set.of("schema", "proofId", "sourceHash").contains(keys.next()), "Bukti asal absensi berubah.");
        Identity identity = identity(host);
        JSONObject scope = NativeAssistantAgentTools.captureScope(host);
        // NativeAccountSecure.read may return null when nothing is stored under this key. The
        // proof != null test below turns that into the same failure message.
        JSONObject proof = NativeAccountSecure.read(host.store().context(), NativeAssistantAgentTools.namespace("attform", scope, ref.optString("proofId")));
        // The stored proof must still fingerprint to the sourceHash that before() returned, so any
        // later change to it is rejected.
        need(proof != null && proof.optInt("schema") == 1 && "native-attendance-before87".equals(proof.optString("type"))
                        && proof.optString("proofId").equals(ref.optString("proofId"))
                        && NativeJson.fingerprint(proof).equals(ref.optString("sourceHash")),
                "Bukti absensi bukan milik ruang kerja ini.");
        // The scope stored in the proof must still be accepted by requireScope, in addition to the
        // scope used for the key lookup.
        NativeAssistantAgentTools.requireScope(host, proof.optJSONObject("scope"));
        need(identity.workerCode().equals(proof.optString("workerCode")) && identity.workerId().equals(proof.optString("workerId"))
                        && identity.assignmentId().equals(proof.optString("assignmentId"))
                        && identity.projectId().equals(proof.optString("projectId")),
                "Penempatan absensi berubah. Periksa profil kembali.");
        long now = System.currentTimeMillis();
        // For example, a createdAt of now - 604,800,001 is refused as expired, and a createdAt of
        // now + 299,999 is still accepted. A createdAt of 0 or a missing createdAt fails the when
        // > 0 test.
        long when = proof.optLong("createdAt");
        // createdAt may be up to 300,000 ms (5 minutes) ahead of this clock. The proof expires
        // once it is older than TTL.
        need(when > 0 && when <= now + 300_000L && now - when <= TTL
                        && proof.optJSONArray("rows") != null && proof.optJSONArray("rows").length() <= MAX_ROWS,
                "Bukti asal absensi sudah kedaluwarsa atau belum lengkap.");
        // supportsBinding also checks the id inside an out route, so a stored entry route is
        // checked as strictly as a new binding.
        need(supportsBinding("attendance", proof.optString("entryRoute")), "Halaman asal absensi tidak dikenal.");
        return proof;
    }
    /**
     * The proof must have been made for the same form route that is being validated now.
     */
    static void validateBinding(NativeFeatureHost host, JSONObject ref, String formKind, String binding) throws Exception {
        // Taking the lease before read() keeps the proof check and the route check inside one
        // locked section.
        synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) {
            JSONObject proof = read(host, ref);
            // formKind is passed through, so a form kind other than "attendance" fails even when
            // the routes are equal.
            need(supportsBinding(formKind, binding) && proof.optString("entryRoute").equals(binding),
                    "Bukti berasal dari formulir absensi yang berbeda.");
            NativeAssistantAgentTools.requireRoute(host, binding, false);
        }
    }
    /**
     * Every failure inside read is treated as not owned, and the exception is discarded.
     */
    static boolean owns(NativeFeatureHost host, JSONObject ref) { try { read(host, ref); return true; } catch (Exception ignored) { return false; } }
    /**
     * Validates an assistant tool request against the active session step and the stored proof. It
     * returns a copy in which entryRoute and proofTopic are set by this code. Checks run in order:
     * the request's shape, the scope, the session, the step match, a fresh resolve, then
     * validateBinding.
     */
    static JSONObject checkedRequest(NativeFeatureHost host, JSONObject safe) throws Exception {
        // operationId must pass the same NativeAccountStorage.accountId check that proofId and
        // record ids pass elsewhere in this class.
        need(safe != null && "native.attendance".equals(safe.optString("tool")) && NativeAccountStorage.accountId(safe.optString("operationId")),
                "Permintaan absensi belum sah.");
        // Any key outside this list rejects the request.
        for (var keys = safe.keys(); keys.hasNext();) need(Set.of("schema", "tool", "args", "scope", "operationId", "proof", "entryRoute", "proofTopic").contains(keys.next()),
                "Isian absensi harus dilengkapi pada halaman asli.");
        // proofTopic is optional. When present it must be exactly "attendance".
        need(!safe.has("proofTopic") || "attendance".equals(safe.optString("proofTopic")), "Bukti bukan untuk absensi.");
        JSONObject args = safe.optJSONObject("args");
        // args must contain mode and nothing else.
        need(args != null && args.length() == 1 && Set.of("in", "out").contains(args.optString("mode")),
                "Pilih absen masuk atau pulang.");
        NativeAssistantAgentTools.requireScope(host, safe.optJSONObject("scope"));
        // A session with no state, where optString returns an empty string, is not in the refused
        // set and passes this check.
        JSONObject session = new NativeAssistantAgentSession(host).load();
        need(session != null && !Set.of("completed", "cancelled").contains(session.optString("state")),
                "Tugas absensi sudah tidak aktif.");
        JSONArray steps = session.optJSONArray("steps");
        int current = session.optInt("current", -1);
        // An out-of-range or missing current index leaves step null, and the check below then
        // rejects the request.
        JSONObject step = steps != null && current >= 0 && current < steps.length() ? steps.optJSONObject(current) : null;
        JSONObject stepArgs = step == null ? null : step.optJSONObject("args");
        // The step's formProof must equal the request's proof in canonical form. The ref later
        // given to validateBinding is therefore the one recorded in this session step, and
        // attendanceMode87 must match the requested mode.
        need(step != null && "form".equals(step.optString("kind")) && "attendance".equals(step.optString("topic"))
                        && step.optString("operationId").equals(safe.optString("operationId"))
                        && stepArgs != null && stepArgs.optString("attendanceMode87").equals(args.optString("mode"))
                        && NativeJson.canonical(stepArgs.optJSONObject("formProof")).equals(NativeJson.canonical(safe.optJSONObject("proof"))),
                "Permintaan bukan langkah absensi aktif yang sama.");
        // The state is resolved again at request time. validateBinding then fails if the route
        // recorded in the proof no longer matches it.
        JSONObject resolved = resolve(host, "out".equals(args.optString("mode")));
        need(resolved.optBoolean("ready"), resolved.optString("reason"));
        String route = resolved.optString("route");
        validateBinding(host, safe.optJSONObject("proof"), "attendance", route);
        JSONObject checked = NativeJson.copy(safe);
        // entryRoute and proofTopic come from the server-side resolution, not from the request.
        NativeJson.put(checked, "entryRoute", route);
        NativeJson.put(checked, "proofTopic", "attendance");
        return checked;
    }
    /**
     * There must be exactly one selfie in the field. Any parse or missing-field error yields
     * false, and the record time may be at most 5 minutes ahead.
     */
    private static boolean freshPhoto(JSONObject body, String field, long beforeMs, String capturedField) {
        // beforeMs is the proof's createdAt, and capturedField names the clockInAt or clockOutAt
        // text in the record body.
        JSONArray photos = body.optJSONArray(field);
        // An empty list, or two photos, returns false before any time is parsed.
        if (photos == null || photos.length() != 1 || !NativeEvidence.selfie(photos.optJSONObject(0))) return false;
        try {
            // Instant.parse accepts only ISO-8601 instant text. Any other text throws, and a
            // missing timemark causes a NullPointerException. Both are caught below and give
            // false.
            long photoMs = Instant.parse(photos.optJSONObject(0).optJSONObject("timemark").optString("capturedAt")).toEpochMilli();
            long recordMs = Instant.parse(body.optString(capturedField)).toEpochMilli();
            // For example, a record time of now + 300,001 ms gives false even when freshSelfie
            // accepts the photo.
            return NativePhotoPolicy.freshSelfie(photoMs, beforeMs, recordMs)
                    && recordMs <= System.currentTimeMillis() + 300_000L;
        } catch (Exception ignored) { return false; }
    }
    /**
     * Looks for the queued outbox entry whose stored source snapshot equals the record's current
     * id, revision and body. It returns its id and state, or null.
     */
    private static JSONObject queueEvidence(NativeFeatureHost host, JSONObject record) {
        NativeAttendance attendance = new NativeAttendance(host.store());
        JSONArray heads = attendance.queueHeads(host.site(), record.optString("id"));
        // Heads are scanned from the end. The first one whose outbox row has the same record id,
        // revision and canonical body is returned.
        for (int index = heads.length() - 1; index >= 0; index--) {
            JSONObject head = heads.optJSONObject(index);
            // Heads of another kind or another source version are skipped without reading their
            // outbox row.
            if (!"entry".equals(head.optString("kind")) || head.optInt("sourceVersion") != record.optInt("revision")) continue;
            JSONObject row = attendance.outbox(head.optString("id"));
            if (row != null && row.optString("sourceId").equals(record.optString("id"))
                    && row.optInt("sourceVersion") == record.optInt("revision")
                    && NativeJson.canonical(row.optJSONObject("sourceBody")).equals(NativeJson.canonical(record.optJSONObject("body"))))
                return obj("id", head.optString("id"), "state", head.optString("state"));
        }
        // Reached when heads is empty or when no head matched.
        return null;
    }
    /**
     * Checks that the record shown on a detail route is the result of this proof's clock-in or
     * clock-out and has a matching queued outbox entry. It returns a saved summary, or null.
     */
    static JSONObject completed(NativeFeatureHost host, JSONObject ref, String requestedEntry, String route) throws Exception {
        // A null result means the route does not show a completed entry from this proof. Proof or
        // scope failures in read still throw.
        if (requestedEntry == null || route == null || !route.matches("attendance:detail:[a-f0-9-]{36}")) return null;
        // "attendance:detail:" is 18 characters long, so this keeps the 36-character id that the
        // pattern above already matched.
        String recordId = route.substring(18);
        // An id that fails the account-id check gives null rather than an exception.
        if (!NativeAccountStorage.accountId(recordId)) return null;
        synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) {
            JSONObject proof = read(host, ref);
            // A proof made for a different entry route gives null here, not an error.
            if (!requestedEntry.equals(proof.optString("entryRoute"))) return null;
            NativeAssistantAgentTools.requireRoute(host, requestedEntry, false);
            NativeAssistantAgentTools.requireRoute(host, route, false);
            Identity identity = identity(host);
            // If no record exists, own() receives null, returns false, and the method returns
            // null.
            JSONObject record = new NativeAttendance(host.store()).get(host.site(), recordId);
            if (!own(record, host, identity)) return null;
            JSONObject body = record.optJSONObject("body");
            NativeAttendance.validate("entry", body, true);
            boolean validPair;
            if ("in".equals(proof.optString("mode"))) {
                // Absen masuk harus berupa catatan baru yang belum ada saat bukti dibuat.
                for (int index = 0; index < proof.optJSONArray("rows").length(); index++)
                    if (proof.optJSONArray("rows").optJSONObject(index).optString("id").equals(recordId)) return null;
                // A new clock-in must still be on its first revision and still open. It must name
                // the host's person and authorized job desk, and carry a selfie taken after the
                // proof was created.
                validPair = record.optInt("revision") == 1 && body.isNull("clockOutAt")
                        && body.optString("workerName").equals(host.person())
                        && body.optString("jobDesk").equals(host.authorizationJobDesk())
                        && freshPhoto(body, "photos", proof.optLong("createdAt"), "clockInAt");
            } else {
                // An in proof stored JSONObject.NULL as its source, and optJSONObject returns null
                // for that. Such a proof cannot pass the out checks.
                JSONObject source = proof.optJSONObject("source");
                JSONObject sourceBody = source == null ? null : source.optJSONObject("body");
                // Clocking out must close the exact source row that was open when the proof was
                // made. It must raise the revision by exactly one, from expectedRevision to
                // expectedRevision + 1.
                validPair = source != null && sourceBody != null && recordId.equals(proof.optString("sourceId"))
                        && sourceBody.isNull("clockOutAt") && !body.isNull("clockOutAt")
                        && record.optInt("revision") == proof.optInt("expectedRevision") + 1
                        && freshPhoto(body, "outPhotos", proof.optLong("createdAt"), "clockOutAt");
                // clockOutAt, outPhotos and the revision are left out of this list, so only those
                // may differ from the snapshot. For example, a shift changed between the proof and
                // clock-out makes validPair false, and the method returns null.
                for (String field : List.of("id", "site", "workerCode", "workerName", "jobDesk", "workDate", "timeZone",
                        "clockInAt", "clockInElapsedMs", "clockSource", "shift", "localShift", "photos",
                        "locationFix", "correction")) {
                    // Each field is wrapped in a one-key object so that scalars, arrays and
                    // objects all compare by canonical form. If sourceBody is null, validPair is
                    // already false and the short-circuit skips sourceBody.opt.
                    validPair = validPair && NativeJson.canonical(obj("value", sourceBody.opt(field)))
                            .equals(NativeJson.canonical(obj("value", body.opt(field))));
                }
            }
            if (!validPair) return null;
            // The outbox lookup runs only after the record has passed the pair checks.
            JSONObject queue = queueEvidence(host, record);
            // A valid record with no matching queued outbox entry is not reported as completed.
            if (queue == null) return null;
            // The proof's scope is checked once more after all reads, just before the summary is
            // returned.
            NativeAssistantAgentTools.requireScope(host, proof.optJSONObject("scope"));
            // queuedLocal stays true until the queue state is "received".
            return obj("schema", 1, "status", "saved", "sourceStatus", "saved", "sourceId", recordId, "recordId", recordId,
                    "family", "attendance", "kind", "entry", "site", host.site(), "route", route,
                    "revision", record.optInt("revision"), "rowHash", NativeJson.fingerprint(record),
                    "title", "out".equals(proof.optString("mode")) ? "Absen pulang" : "Absen masuk",
                    "isDraft", false, "localOnly", true, "noUpload", true, "serverReceived", false,
                    "queuedLocal", !"received".equals(queue.optString("state")), "queueId", queue.optString("id"),
                    "queueState", queue.optString("state"), "proofId", proof.optString("proofId"));
        }
    }
    /**
     * Compares the current rows with the snapshot in the proof. It only reports differences and
     * writes nothing.
     */
    static JSONObject changedSince(NativeFeatureHost host, JSONObject ref) throws Exception {
        synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) {
            JSONObject proof = read(host, ref);
            // The stored entry route must still pass requireRoute before any comparison is made.
            NativeAssistantAgentTools.requireRoute(host, proof.optString("entryRoute"), false);
            JSONArray previous = proof.optJSONArray("rows");
            JSONArray current = rows(host, identity(host));
            JSONArray candidates = new JSONArray();
            // Maps each stored row id to its stored facts, so current rows can be matched by id.
            Map<String, JSONObject> old = new HashMap<>();
            for (int index = 0; index < previous.length(); index++) {
                JSONObject row = previous.optJSONObject(index);
                // Stored row ids must be valid and unique. A duplicate makes put return the
                // earlier row and fails the check.
                need(row != null && NativeAccountStorage.accountId(row.optString("id")) && old.put(row.optString("id"), row) == null,
                        "Daftar asal absensi berubah.");
            }
            // For example, with proof rows A at revision 1 and B at revision 2, and current rows A
            // unchanged, B at revision 3 and a new C, the result is changed 2 and missing 0, the
            // route is attendance:home and there is no unique route. If B had been removed and A
            // left unchanged, the result would be changed 1 and missing 1 with no candidates.
            int changed = 0, missing = 0;
            Set<String> checked = new HashSet<>();
            for (int index = 0; index < current.length(); index++) {
                JSONObject row = current.optJSONObject(index);
                // A current id that is absent from old, including an empty id, gets a null before
                // and is reported as new.
                JSONObject before = old.get(row.optString("id"));
                checked.add(row.optString("id"));
                // A row counts as changed when it is new, or when its revision or fingerprint
                // differs from the proof.
                if (before == null || before.optInt("revision") != row.optInt("revision")
                        || !before.optString("hash").equals(NativeJson.fingerprint(row))) {
                    changed++;
                    candidates.put(obj("id", row.optString("id"), "route", "attendance:detail:" + row.optString("id"),
                            "title", row.optJSONObject("body").isNull("clockOutAt") ? "Absen masuk" : "Absensi masuk dan pulang",
                            "revision", row.optInt("revision"), "status", "saved", "change", before == null ? "new" : "changed"));
                }
            }
            // Rows listed in the proof but absent now count as both changed and missing.
            for (String id : old.keySet()) if (!checked.contains(id)) { changed++; missing++; }
            NativeAssistantAgentTools.requireScope(host, proof.optJSONObject("scope"));
            JSONObject out = obj("schema", 1, "status", "observed", "changedCount", changed, "missingCount", missing,
                    "checkedRows", current.length(), "candidates", candidates, "completionClaimed", false, "noBusinessWrites", true);
            // When nothing changed, the result carries no route key at all.
            if (changed > 0) {
                NativeJson.put(out, "route", "attendance:home");
                // A unique route is offered only when exactly one row changed and none went
                // missing.
                if (changed == 1 && candidates.length() == 1 && missing == 0) {
                    // A single candidate's detail route must pass requireRoute before it is
                    // offered as both route and uniqueRoute.
                    String route = candidates.optJSONObject(0).optString("route");
                    NativeAssistantAgentTools.requireRoute(host, route, false);
                    NativeJson.put(out, "route", route);
                    NativeJson.put(out, "uniqueRoute", route);
                }
            }
            return out;
        }
    }
}
