/*
 * Keeps one persisted journal per captured account, origin, site, job desk and permission
 * snapshot. The journal holds an assistant's multi-step plan, the prepared operation and form
 * binding of its active step, and up to 64 receipts of closed plans. Each session method that
 * touches the journal takes the site lease from NativeSiteDataLifecycle and calls read, which
 * re-checks scope and authority and validates the stored root. It then calls admit, which refuses
 * a root whose revision differs from the one this instance last saw. Mutating calls change the
 * plan in place, mostly re-run validatePlan, and finish with write, which increments the revision
 * and re-checks scope after storing; steps typically go pending, awaiting or review, executing,
 * done, while plan.current advances one step at a time.
 */
package id.co.cynolin.admin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances are bound at construction to one host, store and identity. The journal key, the
 * authority fingerprint and the cached revision all derive from that snapshot, so a changed
 * account, site or permission makes later calls fail with Stale instead of touching another
 * scope's journal.
 */
final class NativeAssistantAgentSession {
    /**
     * Receipt lifetime in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000, which is seven
     * days. read requires every receipt's expiresAt to equal its at plus exactly this value.
     */
    private static final long TTL = 7L * 24 * 60 * 60 * 1000;
    /**
     * Upper bound in UTF-8 bytes (480 × 1024 = 491,520) for the whole serialized journal and for a
     * single plan. It is checked on read, on write and in validatePlan.
     */
    private static final int MAX_BYTES = 480 * 1024;
    /**
     * Byte limits per value as measured by size: step args and results get 8,192 bytes each, and a
     * prepared operation gets 393,216 (384 × 1024).
     */
    private static final int MAX_ARGS = 8_192;
    private static final int MAX_PREPARED = 384 * 1024;
    private static final int MAX_RESULT = 8_192;
    /**
     * Exact key allowlists. keys rejects any other key, and validatePlan also requires all seven
     * plan keys and twelve of the step keys, which leaves tool, prepared and visibleForm84
     * optional.
     */
    private static final Set<String> PLAN_KEYS = Set.of("schema", "id", "goal", "state", "current", "prompt", "steps");
    private static final Set<String> STEP_KEYS = Set.of("id", "operationId", "kind", "topic", "operation", "tool", "route", "title", "instruction", "date", "args", "state", "result", "prepared", "visibleForm84");
    private static final Set<String> STEP_STATES = Set.of("pending", "awaiting", "review", "executing", "blocked", "done");
    /**
     * Object keys refused anywhere in a scanned value. They are compared after lower-casing with
     * Locale.ROOT, so "ApiKey" and "APIKEY" both fail as "apikey".
     */
    private static final Set<String> FORBIDDEN = Set.of("nik", "otp", "password", "passwd", "sandi", "secret", "token", "apikey", "api_key", "credentials", "authorization", "cookie", "base64", "dataurl", "privatekey", "selfie", "selfiebytes", "profile", "verifiedprofile", "verified-profile", "actor", "account");

    /**
     * Thrown when the captured account, location, job desk, generation or authority no longer
     * matches the host or the stored journal. It extends IllegalStateException, so callers
     * catching that type also catch it.
     */
    static final class Stale extends IllegalStateException {
        Stale(String message) {
            super(message);
        }
    }

    /**
     * Marker that an execution error implements to carry the operationId it proves was not
     * persisted. retryUnwritten accepts only errors of this type whose operationId matches the
     * executing step.
     */
    interface UnwrittenProof {
        String operationId();
    }

    private final NativeFeatureHost host;
    private final NativeStore store;
    private final NativeAssistantMemory.Scope scope;
    private final NativeAssistantOnline.BoundScope authorityGuard;
    private final JSONObject identity;
    private final String authority;
    private final String key;
    /**
     * Last journal revision this instance read or wrote. The value -1 means none yet, so admit
     * accepts whatever the first read returns and afterwards demands an exact match.
     */
    private long revision = -1;

    /**
     * Snapshots the scope, authority guard and identity from the host, then derives the journal
     * key. It runs check once, so construction already fails when the site generation or authority
     * is not current.
     */
    NativeAssistantAgentSession(NativeFeatureHost host) throws Exception {
        need(host != null && host.store() != null, "Buka lokasi kerja dan akun sebelum memulai tugas.");
        this.host = host;
        store = host.store();
        scope = NativeAssistantMemory.capture(host);
        authorityGuard = NativeAssistantOnline.capture(host);
        identity = jsonOf(
            "accountId", scope.accountId(), "origin", scope.origin(),
            "site", scope.site(), "jobDesk", scope.jobDesk(),
            "authorizationJobDesk", host.authorizationJobDesk(),
            "manager", host.manager(), "department", host.department());
        authority = authorityFingerprint();
        // The key is the prefix plus the first 40 of the 64 hex digits of the identity hash.
        // Sessions with equal identity fields therefore share one journal, while any field
        // difference selects another key.
        key = "assistant-agent-" + hash(identity).substring(0, 40);
        check();
    }

    private static JSONObject jsonOf(Object... values) {
        return NativeSupply.obj(values);
    }

    private static void need(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    /**
     * Returns the SHA-256 of the canonical JSON form as 64 lower-case hex digits. The mask with
     * 0xff keeps negative bytes from formatting sign-extended, so byte -1 becomes "ff".
     */
    private static String hash(JSONObject root) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        StringBuilder output = new StringBuilder();
        for (byte value : digest.digest(NativeJson.canonical(root).getBytes(StandardCharsets.UTF_8))) output.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return output.toString();
    }

    /**
     * Fails on a null object or on the first key outside the allowlist. It does not check that
     * required keys are present, so callers pair it with a length or has check.
     */
    private static void keys(JSONObject object, Set<String> allowed) {
        need(object != null, "Rincian tugas belum tersedia.");
        Iterator<String> names = object.keys();
        while (names.hasNext()) need(allowed.contains(names.next()), "Ada rincian tugas yang belum didukung.");
    }

    /**
     * Accepts only a finite whole Number within 0..maxValue. For example, 3.0 passes as 3, while
     * 2.5 fails because intValue is 2. The value 3e9 fails because intValue saturates at
     * Integer.MAX_VALUE and no longer equals the double, and the string "3" fails because it is
     * not a Number.
     */
    private static int integer(JSONObject object, String key, int maxValue) {
        Object raw = object.opt(key);
        need(raw instanceof Number value && Double.isFinite(value.doubleValue()) && value.doubleValue() == value.intValue(), "Urutan tugas belum sah.");
        int result = ((Number) raw).intValue();
        need(result >= 0 && result <= maxValue, "Urutan tugas di luar batas.");
        return result;
    }

    private static void id(String value) {
        need(NativeAccountStorage.accountId(value), "Nomor tugas belum sah.");
    }

    /**
     * Requires an actual String with no conversion from numbers. The text must be at most
     * maxLength chars, non-blank unless allowEmpty is set, and free of control characters other
     * than newline and tab, so a carriage return fails.
     */
    private static String text(JSONObject object, String key, int maxLength, boolean allowEmpty) {
        Object raw = object.opt(key);
        need(raw instanceof String, "Rincian tugas belum lengkap.");
        String value = (String) raw;
        need(value.length() <= maxLength && (allowEmpty || !value.isBlank()) && !value.matches("(?s).*[\\p{Cntrl}&&[^\\n\\t]].*"), "Teks tugas belum sah.");
        return value;
    }

    /**
     * Hashes the account, actor and envelope proofs of the stored verified-profile record together
     * with the store's authority revision. Any change to those proofs, or a bumped authority
     * revision, yields a different fingerprint, which check and read treat as Stale.
     */
    private String authorityFingerprint() throws Exception {
        JSONObject verified = NativeAccountSecure.read(NativeAccountStorage.base(store.context()), "verified-profile");
        need(verified != null, "Profil akun perlu diperiksa sebelum melanjutkan tugas.");
        return hash(jsonOf("accountProof", verified.optJSONObject("account"),
            "actorProof", verified.optJSONObject("actor"),
            "profileProof", verified.optJSONObject("envelope"),
            "authorityEpoch", NativeSharedReferences.authorityRevision(store)));
    }

    /**
     * Runs before every read and write and again after every write. It compares the scope captured
     * at construction with a fresh capture and with the host's department, authorization job desk
     * and manager flag, and any difference throws Stale.
     */
    private void check() throws Exception {
        NativeAssistantMemory.Scope current = NativeAssistantMemory.capture(host);
        if (host.store() != store || !scope.accountId().equals(current.accountId())
            || !scope.origin().equals(current.origin()) || !scope.site().equals(current.site())
            || !scope.jobDesk().equals(current.jobDesk()) || scope.generation() != current.generation()
            || !identity.optString("department").equals(host.department())
            || !identity.optString("authorizationJobDesk").equals(host.authorizationJobDesk())
            || identity.optBoolean("manager") != host.manager())
            throw new Stale("Akun, lokasi atau tugas berubah. Lanjutkan pada ruang asalnya.");
        // Both the online authority guard and a freshly computed fingerprint must still match, so
        // a permission change between calls blocks further journal use.
        if (!authorityGuard.current(host) || !authority.equals(authorityFingerprint()))
            throw new Stale("Izin akun berubah. Periksa tugas yang tertunda sebelum memulai pencatatan lain.");
        // Last, the site data generation must still be the captured one; requireGeneration decides
        // what happens when it differs.
        NativeSiteDataLifecycle.requireGeneration(store, scope.site(), scope.generation());
    }

    /**
     * Fresh journal root with revision 0, no plan and no receipts. read returns it when nothing is
     * stored or the stored generation differs, and it is persisted only once a caller writes it.
     */
    private JSONObject empty() {
        return jsonOf("schema", 1, "kind", "assistant-agent-session",
            "scope", identity, "generation", scope.generation(), "authority", authority,
            "revision", 0, "plan", JSONObject.NULL, "receipts", new JSONArray());
    }

    /**
     * Loads the stored journal and validates it strictly. A journal bound to another identity is
     * an error, and one from a different site generation is replaced by empty(). One written under
     * another authority fingerprint throws Stale, so pending work is checked first.
     */
    private JSONObject read() throws Exception {
        check();
        JSONObject root;
        try { root = NativeAccountSecure.read(store.context(), key); }
        catch (Exception e) { throw new IllegalStateException("Tugas tersimpan belum dapat dibaca. Pertahankan data aplikasi dan periksa pekerjaan terakhir.", e); }
        if (root == null) return empty();
        keys(root, Set.of("schema", "kind", "scope", "generation", "authority", "revision", "plan", "receipts"));
        // Requires exactly the eight root keys, schema 1, and a scope whose canonical JSON equals
        // this session's identity. A record under this key with a differing identity is refused
        // rather than adopted.
        need(root.length() == 8 && root.optInt("schema") == 1 && root.optString("kind").equals("assistant-agent-session")
            && root.optJSONObject("scope") != null
            && NativeJson.canonical(root.optJSONObject("scope")).equals(NativeJson.canonical(identity)), "Jurnal bukan milik ruang kerja ini.");
        need(root.opt("generation") instanceof Number, "Versi lokasi belum tersedia.");
        // A generation mismatch means the stored plan and receipts are ignored by this read. The
        // next write then overwrites them under the current generation.
        if (root.optLong("generation") != scope.generation()) return empty();
        if (!authority.equals(root.optString("authority"))) throw new Stale("Izin tugas tersimpan berubah. Periksa hasil lama sebelum membuat operasi pengganti.");
        // The revision must be a whole number in 0..Integer.MAX_VALUE - 1. write caps the value it
        // increments at one less, so the stored value stays in this range.
        integer(root, "revision", Integer.MAX_VALUE - 1);
        JSONArray receipts = root.optJSONArray("receipts");
        // Allows at most 64 receipts. Each has exactly id, state, at and expiresAt, a completed or
        // cancelled state, a positive at and expiresAt = at + TTL. For example, at = 1,000
        // requires expiresAt = 604,801,000.
        need(receipts != null && receipts.length() <= 64, "Riwayat tugas belum sah.");
        for (int index = 0; index < receipts.length(); index++) {
            JSONObject receipt = receipts.optJSONObject(index);
            keys(receipt, Set.of("id", "state", "at", "expiresAt")); id(receipt.optString("id"));
            need(receipt.length() == 4 && Set.of("completed", "cancelled").contains(receipt.optString("state"))
                && receipt.opt("at") instanceof Number && receipt.opt("expiresAt") instanceof Number
                && receipt.optLong("at") > 0 && receipt.optLong("expiresAt") == receipt.optLong("at") + TTL,
                "Riwayat tugas belum sah.");
        }
        // A stored plan gets the full structural check first. Each of its form bindings is then
        // re-validated against the current host on every read.
        if (!root.isNull("plan")) {
            JSONObject restoredPlan = root.optJSONObject("plan");
            validatePlan(restoredPlan);
            validateVisibleBindings(restoredPlan);
        }
        need(size(root) <= MAX_BYTES, "Jurnal tugas terlalu besar.");
        return root;
    }

    /**
     * Optimistic concurrency check: the root just read must carry the revision this instance last
     * saw. If another session instance wrote in between, the revisions differ and the call fails,
     * asking the user to reopen the saved step.
     */
    private void admit(JSONObject root) {
        long next = root.optLong("revision");
        need(revision < 0 || revision == next, "Tugas telah diperbarui. Buka lagi langkah tersimpan.");
        revision = next;
    }

    /**
     * Persists root with its revision incremented by one. The cap of Integer.MAX_VALUE - 2 keeps
     * revision + 1 inside the range read accepts, and the size is measured after the increment.
     * check runs both before and after the store write, and the cached revision advances only when
     * the second check also passes.
     */
    private void write(JSONObject root) throws Exception {
        check(); integer(root, "revision", Integer.MAX_VALUE - 2);
        long next = root.optLong("revision") + 1; NativeJson.put(root, "revision", next);
        need(size(root) <= MAX_BYTES, "Rincian tugas terlalu besar. Lanjutkan melalui formulir.");
        NativeAccountSecure.write(store.context(), key, root); check(); revision = next;
    }

    /**
     * Completed and cancelled plans count as closed: current refuses them and load hides them.
     */
    private static boolean terminal(JSONObject plan) {
        return plan != null && Set.of("completed", "cancelled").contains(plan.optString("state"));
    }

    /**
     * Only tool steps must carry a prepared scope, which NativeAssistantAgentTools.requireScope
     * compares with the host. Other step kinds skip the check entirely.
     */
    private void requirePreparedScope(JSONObject step, JSONObject prepared) throws Exception {
        if (step.optString("kind").equals("tool")) {
            need(prepared.optJSONObject("scope") != null, "Ruang asal rincian operasi belum tersedia.");
            NativeAssistantAgentTools.requireScope(host, prepared.optJSONObject("scope"));
        }
    }

    /**
     * load returns only an open plan, while latest also returns a completed or cancelled one. Both
     * return null when no plan is stored.
     */
    JSONObject load() throws Exception { return readPlan(false); }
    JSONObject latest() throws Exception { return readPlan(true); }
    /**
     * Reads under the site lease and admits the revision, so even a plain read pins this instance
     * to the stored revision for later writes.
     */
    private JSONObject readPlan(boolean allowTerminal) throws Exception {
        synchronized (NativeSiteDataLifecycle.lease(store, scope.site())) {
            JSONObject root = read(); admit(root); JSONObject plan = root.optJSONObject("plan");
            // Parsed as plan == null || (terminal && !allowTerminal). The copy keeps callers from
            // mutating the validated journal object.
            return plan == null || terminal(plan) && !allowTerminal ? null : NativeJson.copy(plan);
        }
    }

    /**
     * Starts a new plan or returns the identical open one. The incoming plan must be planned at
     * step 0, with every step pending, without a result and without prepared or form data. An open
     * plan that differs canonically blocks the new goal, and a plan id still listed in receipts is
     * refused.
     */
    JSONObject begin(JSONObject plan) throws Exception {
        JSONObject safePlan = NativeJson.copy(plan); validatePlan(safePlan);
        need(safePlan.optString("state").equals("planned") && safePlan.optInt("current") == 0, "Mulai dari rencana langkah yang baru.");
        for (int index = 0; index < safePlan.optJSONArray("steps").length(); index++) {
            JSONObject step = safePlan.optJSONArray("steps").optJSONObject(index);
            need(step.optString("state").equals("pending") && step.isNull("result") && !step.has("prepared") && !step.has("visibleForm84"),
                "Tugas baru belum boleh memiliki hasil atau operasi berjalan.");
        }
        synchronized (NativeSiteDataLifecycle.lease(store, scope.site())) {
            JSONObject root = read(); admit(root); JSONObject active = root.optJSONObject("plan");
            // Calling begin twice with the same plan is idempotent: the stored copy is returned
            // without writing.
            if (active != null && !terminal(active)) {
                need(NativeJson.canonical(active).equals(NativeJson.canonical(safePlan)), "Selesaikan atau batalkan tugas lama sebelum memulai tujuan lain.");
                return NativeJson.copy(active);
            }
            // Receipts are checked only when no open plan exists. A closed plan id therefore
            // cannot be started again while its receipt remains in the journal.
            JSONArray receipts = root.optJSONArray("receipts");
            for (int index = 0; index < receipts.length(); index++)
                need(!receipts.optJSONObject(index).optString("id").equals(safePlan.optString("id")), "Nomor tugas ini sudah ditutup. Gunakan hasil sebelumnya.");
            NativeJson.put(root, "plan", safePlan); write(root);
            return NativeJson.copy(safePlan);
        }
    }

    /**
     * Resolves the step at plan.current and insists that it is the caller's stepId. It returns
     * {plan, step} as live objects inside root, so callers mutate them in place before write.
     */
    private JSONObject[] current(JSONObject root, String stepId) {
        JSONObject plan = root.optJSONObject("plan"); need(plan != null && !terminal(plan), "Tidak ada tugas aktif.");
        JSONArray steps = plan.optJSONArray("steps"); int index = plan.optInt("current");
        need(index < steps.length(), "Semua langkah sudah selesai."); JSONObject step = steps.optJSONObject(index);
        need(step.optString("id").equals(stepId), "Langkah lain sedang aktif. Lanjutkan urutan yang tersimpan.");
        return new JSONObject[]{plan, step};
    }

    JSONObject await(String stepId, String prompt) throws Exception { return waitAt(stepId, prompt, false); }
    JSONObject block(String stepId, String prompt) throws Exception { return waitAt(stepId, prompt, true); }

    /**
     * Shared by await and block. await refuses an executing step, while block accepts it but only
     * marks the plan blocked. Otherwise the step becomes awaiting or blocked and the plan active
     * or blocked, with the sanitized prompt stored on the plan.
     */
    private JSONObject waitAt(String stepId, String prompt, boolean blocked) throws Exception {
        String safePrompt = NativeAssistantAgentPlan.safeText(prompt, 2000);
        synchronized (NativeSiteDataLifecycle.lease(store, scope.site())) {
            JSONObject root = read(); admit(root); JSONObject[] current = current(root, stepId);
            String state = current[1].optString("state");
            need(blocked || !state.equals("executing"), "Operasi sudah dimulai. Periksa hasil yang sama terlebih dahulu.");
            // An executing step keeps its state; only the plan is marked.
            if (!state.equals("executing")) NativeJson.put(current[1], "state", blocked ? "blocked" : "awaiting");
            NativeJson.put(current[0], "state", blocked ? "blocked" : "active");
            NativeJson.put(current[0], "prompt", safePrompt);
            validatePlan(current[0]); write(root); return NativeJson.copy(current[0]);
        }
    }

    /**
     * Replaces the active step's args after an 8,192-byte size check and a content scan. The
     * prepared operation and form binding are removed because they no longer correspond to the new
     * args, so the step needs a new review.
     */
    JSONObject updateArgs(String stepId, JSONObject args) throws Exception {
        JSONObject rawArguments = NativeJson.copy(args); validateObject(rawArguments, MAX_ARGS);
        synchronized (NativeSiteDataLifecycle.lease(store, scope.site())) {
            JSONObject root = read(); admit(root); JSONObject[] current = current(root, stepId);
            need(!current[1].optString("state").equals("executing"), "Rincian operasi yang sudah dimulai tidak dapat diganti.");
            NativeJson.put(current[1], "args", rawArguments); current[1].remove("prepared");
            current[1].remove("visibleForm84");
            // The step goes back to awaiting and the plan's prompt is cleared, so an earlier
            // question no longer shows.
            NativeJson.put(current[1], "state", "awaiting"); NativeJson.put(current[0], "state", "active");
            NativeJson.put(current[0], "prompt", "");
            validatePlan(current[0]); write(root); return NativeJson.copy(current[0]);
        }
    }

    /**
     * Changes only the instruction text. State, args and any prepared operation stay as they are,
     * and executing steps are refused.
     */
    JSONObject updateInstruction(String stepId, String instruction) throws Exception {
        String safeInstruction = NativeAssistantAgentPlan.safeText(instruction, 2_000);
        synchronized (NativeSiteDataLifecycle.lease(store, scope.site())) {
            JSONObject root = read();
            admit(root);
            JSONObject[] current = current(root, stepId);
            need(!current[1].optString("state").equals("executing"),
                    "Langkah sudah dijalankan. Periksa hasilnya sebelum mengganti instruksi.");
            NativeJson.put(current[1], "instruction", safeInstruction);
            validatePlan(current[0]);
            write(root);
            return NativeJson.copy(current[0]);
        }
    }

    /**
     * Attaches a prepared operation to the active step and puts the step in review. The prepared
     * value must match the step's operationId and tool, and for tool steps it must carry a scope
     * matching the host. Any earlier form binding is dropped, since it belonged to the previous
     * review.
     */
    JSONObject review(String stepId, JSONObject prepared, String prompt) throws Exception {
        JSONObject safePrepared = NativeJson.copy(prepared); validatePrepared(safePrepared);
        // A prompt longer than 1,900 characters is replaced by a fixed instruction to check the
        // review card before it reaches safeText's 2,000-character limit.
        String safePrompt = prompt != null && prompt.length() > 1_900
            ? "Periksa seluruh rincian pada kartu tinjauan, lalu pilih Simpan bila sudah benar." : prompt;
        safePrompt = NativeAssistantAgentPlan.safeText(safePrompt, 2000);
        synchronized (NativeSiteDataLifecycle.lease(store, scope.site())) {
            JSONObject root = read(); admit(root); JSONObject[] current = current(root, stepId);
            need(!current[1].optString("state").equals("executing"), "Hasil operasi yang sudah dimulai harus diperiksa dahulu.");
            preparedFor(current[1], safePrepared);
            requirePreparedScope(current[1], safePrepared);
            current[1].remove("visibleForm84");
            NativeJson.put(current[1], "prepared", safePrepared); NativeJson.put(current[1], "state", "review");
            NativeJson.put(current[0], "state", "active"); NativeJson.put(current[0], "prompt", safePrompt);
            validatePlan(current[0]); write(root); return NativeJson.copy(current[0]);
        }
    }

    /**
     * Binds the active tool step to a visible form after review. The stored prepared value's
     * reviewHash must be 64 lower-case hex digits and equal a fresh
     * NativeAssistantAgentTools.reviewHash of that value, so any edit since review is detected.
     * The new binding is checked structurally and through NativeAssistantAgentFormProof before the
     * step returns to awaiting.
     */
    JSONObject awaitVisibleForm(
        String stepId, JSONObject proof, String route, String topic
    ) throws Exception {
        JSONObject safeProof = NativeJson.copy(proof);
        synchronized (NativeSiteDataLifecycle.lease(store, scope.site())) {
            JSONObject root = read();
            admit(root);
            JSONObject[] current = current(root, stepId);
            JSONObject step = current[1];
            JSONObject reviewed = step.optJSONObject("prepared");
            need(step.optString("kind").equals("tool") && reviewed != null
                    && Set.of("review", "awaiting").contains(step.optString("state")),
                "Baca rincian pekerjaan sebelum membuka formulir asli.");
            preparedFor(step, reviewed);
            requirePreparedScope(step, reviewed);
            need(reviewed.optString("reviewHash").matches("[a-f0-9]{64}")
                    && reviewed.optString("reviewHash").equals(
                        NativeAssistantAgentTools.reviewHash(reviewed)),
                "Rincian formulir berubah. Baca kembali pekerjaan yang aktif.");
            // The binding copies operationId and reviewHash from the step, so validateVisibleForm
            // can compare them back. Exactly these six keys are allowed.
            JSONObject form = jsonOf(
                "schema", 1, "proof", safeProof, "entryRoute", route, "topic", topic,
                "operationId", step.optString("operationId"),
                "reviewHash", reviewed.optString("reviewHash"));
            validateVisibleForm(step, form);
            NativeAssistantAgentFormProof.validateBinding84(
                    host, safeProof, topic, route);
            NativeJson.put(step, "visibleForm84", form);
            NativeJson.put(step, "state", "awaiting");
            NativeJson.put(current[0], "state", "active");
            NativeJson.put(current[0], "prompt",
                    "Periksa formulir yang sudah terbuka, lalu simpan melalui halaman tersebut.");
            validatePlan(current[0]);
            write(root);
            return NativeJson.copy(current[0]);
        }
    }

    /**
     * Called on each read for steps that hold visibleForm84. The prepared scope and the form proof
     * binding are re-checked against the current host, which the structural checks in validatePlan
     * cannot see.
     */
    private void validateVisibleBindings(JSONObject plan) throws Exception {
        JSONArray steps = plan.optJSONArray("steps");
        for (int index = 0; index < steps.length(); index++) {
            JSONObject step = steps.optJSONObject(index);
            JSONObject binding = step.optJSONObject("visibleForm84");
            if (binding == null) continue;
            JSONObject reviewed = step.optJSONObject("prepared");
            requirePreparedScope(step, reviewed);
            NativeAssistantAgentFormProof.validateBinding84(host,
                    binding.optJSONObject("proof"), binding.optString("topic"),
                    binding.optString("entryRoute"));
        }
    }

    /**
     * Structural check of a form binding against its step. It requires exactly six keys with
     * schema 1, a tool step with prepared data, a matching operationId and reviewHash, and a proof
     * holding exactly schema, proofId and a 64-hex sourceHash.
     */
    private static void validateVisibleForm(JSONObject step, JSONObject form) {
        keys(form, Set.of("schema", "proof", "entryRoute", "topic", "operationId", "reviewHash"));
        need(form.length() == 6 && form.opt("schema") instanceof Number number
                && number.doubleValue() == 1, "Tautan formulir belum sah.");
        JSONObject reviewed = step.optJSONObject("prepared");
        need(step.optString("kind").equals("tool") && reviewed != null,
                "Formulir hanya menunggu pekerjaan native yang sudah disiapkan.");
        id(form.optString("operationId"));
        need(step.optString("operationId").equals(form.optString("operationId"))
                && form.optString("reviewHash").matches("[a-f0-9]{64}")
                && form.optString("reviewHash").equals(reviewed.optString("reviewHash")),
            "Tautan formulir tidak cocok dengan tinjauan langkah ini.");
        JSONObject proof = form.optJSONObject("proof");
        keys(proof, Set.of("schema", "proofId", "sourceHash"));
        need(proof.length() == 3 && proof.opt("schema") instanceof Number schema
                && schema.doubleValue() == 1 && proof.optString("sourceHash")
                    .matches("[a-f0-9]{64}"),
                "Bukti asal formulir belum sah.");
        id(proof.optString("proofId"));
        String route = text(form, "entryRoute", 240, false);
        String topic = text(form, "topic", 40, false);
        // The route must be 1–240 characters from a URL-safe set and either start with one of six
        // prefixes or equal pick-stock. For example, "edit:item-7" passes, "edit item" fails on
        // the space and "view:x" fails on its prefix.
        need(route.matches("[A-Za-z0-9:@._~\\-]{1,240}")
                && (route.startsWith("edit:") || route.startsWith("planning:")
                    || route.startsWith("field:") || route.startsWith("supply:")
                    || route.startsWith("pick-unit:") || route.startsWith("list:")
                    || route.equals("pick-stock")),
                "Halaman formulir tidak dikenal.");
        // The topic must be known and supported for this route. It must also equal the proof topic
        // derived from both the reviewed args and the current step args, so args that diverged
        // after review are rejected.
        need((NativeAssistantAgentPlan.TOPICS.contains(topic)
                || Set.of("movement", "request", "stocktake", "reconciliation").contains(topic))
                && NativeAssistantAgentFormProof.supportsBinding84(topic, route)
                && topic.equals(NativeAssistantFormBridge.proofTopic(
                    step.optString("tool"), reviewed.optJSONObject("args")))
                && topic.equals(NativeAssistantFormBridge.proofTopic(
                    step.optString("tool"), step.optJSONObject("args"))),
                "Jenis bukti formulir tidak cocok dengan pekerjaan yang disiapkan.");
        // A final 4,096-byte size check and content scan over the whole binding.
        validateObject(form, 4_096);
    }

    JSONObject executing(String stepId) throws Exception { return executing(stepId, null); }
    /**
     * Moves the active step to executing, optionally supplying the prepared operation at the same
     * time. Clarify steps never execute. A supplied prepared value must match the step and equal
     * any value already reviewed, and tool steps need a prepared value either way.
     */
    JSONObject executing(String stepId, JSONObject prepared) throws Exception {
        JSONObject safePrepared = prepared == null ? null : NativeJson.copy(prepared);
        if (safePrepared != null) validatePrepared(safePrepared);
        synchronized (NativeSiteDataLifecycle.lease(store, scope.site())) {
            JSONObject root = read(); admit(root); JSONObject[] current = current(root, stepId);
            JSONObject step = current[1];
            need(!step.optString("kind").equals("clarify"), "Perjelas langkah ini sebelum menjalankan pekerjaan.");
            JSONObject reviewed = step.optJSONObject("prepared");
            if (safePrepared != null) {
                preparedFor(step, safePrepared);
                requirePreparedScope(step, safePrepared);
                need(reviewed == null || NativeJson.canonical(reviewed).equals(NativeJson.canonical(safePrepared)), "Rincian yang ditinjau berbeda. Tinjau ulang sebelum menjalankan.");
                NativeJson.put(step, "prepared", safePrepared);
            }
            // Repeating the call on an executing step returns the plan without writing. A supplied
            // prepared value must then equal the stored one, so when nothing is stored only a null
            // prepared passes.
            if (step.optString("state").equals("executing")) {
                need(safePrepared == null || reviewed != null && NativeJson.canonical(reviewed).equals(NativeJson.canonical(safePrepared)), "Operasi lama tetap memakai rincian yang sama.");
                return NativeJson.copy(current[0]);
            }
            if (step.optString("kind").equals("tool")) {
                need(step.optJSONObject("prepared") != null, "Tinjau rincian alat sebelum menjalankan operasi.");
                requirePreparedScope(step, step.optJSONObject("prepared"));
            }
            NativeJson.put(step, "state", "executing"); NativeJson.put(current[0], "state", "active");
            NativeJson.put(current[0], "prompt", "");
            validatePlan(current[0]); write(root); return NativeJson.copy(current[0]);
        }
    }

    /**
     * Returns an executing step to awaiting when the error proves its operation was never stored.
     * The proof's operationId must match the step's. Prepared data and the form binding are
     * dropped, so the step needs a fresh review before executing again.
     */
    JSONObject retryUnwritten(String stepId, Throwable error) throws Exception {
        need(error instanceof UnwrittenProof, "Belum ada bukti bahwa operasi ini belum tersimpan. Periksa hasil yang sama.");
        synchronized (NativeSiteDataLifecycle.lease(store, scope.site())) {
            JSONObject root = read(); admit(root); JSONObject[] current = current(root, stepId);
            need(current[1].optString("state").equals("executing") && current[1].optString("operationId").equals(((UnwrittenProof) error).operationId()), "Bukti tidak sesuai operasi yang tertunda.");
            current[1].remove("prepared");
            current[1].remove("visibleForm84");
            NativeJson.put(current[1], "state", "awaiting"); NativeJson.put(current[0], "state", "active");
            NativeJson.put(current[0], "prompt", "");
            write(root); return NativeJson.copy(current[0]);
        }
    }

    /**
     * Marks the executing active step done, stores its result and advances current. Completing an
     * already-done step is idempotent when the result is canonically identical, and fails
     * otherwise.
     */
    JSONObject complete(String stepId, JSONObject result) throws Exception {
        JSONObject safeResult = NativeJson.copy(result); validateObject(safeResult, MAX_RESULT);
        synchronized (NativeSiteDataLifecycle.lease(store, scope.site())) {
            JSONObject root = read(); admit(root); JSONObject plan = root.optJSONObject("plan"); need(plan != null, "Tidak ada tugas tersimpan.");
            JSONArray steps = plan.optJSONArray("steps");
            // This scan runs before current(), so a repeat call still succeeds after the final
            // step has closed the plan.
            for (int index = 0; index < steps.length(); index++) {
                JSONObject existing = steps.optJSONObject(index);
                if (existing.optString("id").equals(stepId) && existing.optString("state").equals("done")) {
                    need(NativeJson.canonical(existing.optJSONObject("result")).equals(NativeJson.canonical(safeResult)), "Hasil langkah yang selesai tidak dapat diganti.");
                    return NativeJson.copy(plan);
                }
            }
            JSONObject step = current(root, stepId)[1];
            need(step.optString("state").equals("executing"), "Jalankan dan periksa langkah ini sebelum menandainya selesai.");
            // For tool steps, or for any result that names an operationId, the result's
            // operationId must equal the step's. A non-tool result without one is accepted as is.
            if (safeResult.has("operationId") || step.optString("kind").equals("tool"))
                need(step.optString("operationId").equals(safeResult.optString("operationId")), "Hasil berasal dari operasi yang berbeda.");
            NativeJson.put(step, "state", "done"); NativeJson.put(step, "result", safeResult); step.remove("prepared");
            step.remove("visibleForm84");
            int next = plan.optInt("current") + 1;
            NativeJson.put(plan, "current", next); NativeJson.put(plan, "prompt", "");
            // The plan closes when current passes the last step. With three steps, completing
            // index 2 sets current to 3 and the state to completed; otherwise the plan returns to
            // planned for the next step.
            NativeJson.put(plan, "state", next == steps.length() ? "completed" : "planned");
            validatePlan(plan);
            // Closed plans get a receipt, so begin refuses their id while it remains stored.
            if (terminal(plan)) receipt(root, plan);
            write(root); return NativeJson.copy(plan);
        }
    }

    /**
     * Cancels the open plan. It returns null when there is no plan and the stored copy, without
     * writing, when the plan is already closed. It refuses while any step is executing.
     */
    JSONObject cancel() throws Exception {
        synchronized (NativeSiteDataLifecycle.lease(store, scope.site())) {
            JSONObject root = read(); admit(root); JSONObject plan = root.optJSONObject("plan");
            if (plan == null || terminal(plan)) return plan == null ? null : NativeJson.copy(plan);
            JSONArray steps = plan.optJSONArray("steps");
            for (int index = 0; index < steps.length(); index++)
                need(!steps.optJSONObject(index).optString("state").equals("executing"), "Operasi sudah dimulai. Periksa hasilnya sebelum membatalkan urutan tugas.");
            NativeJson.put(plan, "state", "cancelled"); NativeJson.put(plan, "prompt", "");
            for (int index = 0; index < steps.length(); index++) {
                JSONObject step = steps.optJSONObject(index); step.remove("prepared");
                step.remove("visibleForm84");
                // Review steps move to blocked because validatePlan requires a review step to hold
                // prepared data, and that data was just removed.
                if (step.optString("state").equals("review")) NativeJson.put(step, "state", "blocked");
            }
            validatePlan(plan); receipt(root, plan); write(root); return NativeJson.copy(plan);
        }
    }

    /**
     * Rebuilds the receipt list from at most the last 63 existing entries, keeping those not yet
     * expired and not for this plan id. It then appends this plan's receipt, so the list never
     * exceeds the 64 that read allows; with 64 stored, copying starts at index 1.
     */
    private void receipt(JSONObject root, JSONObject plan) {
        JSONArray previous = root.optJSONArray("receipts"); JSONArray next = new JSONArray();
        long now = System.currentTimeMillis();
        for (int index = Math.max(0, previous.length() - 63); index < previous.length(); index++) {
            JSONObject item = previous.optJSONObject(index);
            if (item.optLong("expiresAt") >= now && !item.optString("id").equals(plan.optString("id"))) next.put(item);
        }
        next.put(jsonOf("id", plan.optString("id"), "state", plan.optString("state"), "at", now, "expiresAt", now + TTL));
        NativeJson.put(root, "receipts", next);
    }

    /**
     * Length in UTF-8 bytes of the compact JSON text, so a character such as "é" counts as 2.
     */
    private static int size(JSONObject value) { return value.toString().getBytes(StandardCharsets.UTF_8).length; }
    /**
     * The prepared value must name the step's operationId and, when the step has a tool, the same
     * tool.
     */
    private static void preparedFor(JSONObject step, JSONObject prepared) {
        need(prepared.optString("operationId").equals(step.optString("operationId")), "Rincian operasi tidak sesuai langkah ini.");
        if (step.has("tool")) need(prepared.optString("tool").equals(step.optString("tool")), "Rincian memakai alat yang berbeda.");
    }
    private static void validatePrepared(JSONObject value) { validateObject(value, MAX_PREPARED); id(value.optString("operationId")); }
    /**
     * A null value fails. Otherwise this runs a byte-size check and then a recursive scan with a
     * fresh node budget.
     */
    private static void validateObject(JSONObject value, int limit) {
        need(value != null && size(value) <= limit, "Rincian langkah terlalu besar."); scan(value, 0, new int[]{0});
    }
    /**
     * Recursive content check over JSON values. depth counts nesting from the top value, and
     * budget[0] is a single counter shared across the whole walk, so a value is refused beyond 16
     * levels or 24,000 visited nodes in total.
     */
    private static void scan(Object value, int depth, int[] budget) {
        need(depth <= 16 && ++budget[0] <= 24_000, "Rincian langkah terlalu rumit.");
        if (value == null || value == JSONObject.NULL || value instanceof Boolean) return;
        if (value instanceof Number number) { need(Double.isFinite(number.doubleValue()), "Angka langkah belum sah."); return; }
        if (value instanceof String) {
            String text = (String) value;
            // Refuses strings over 32,000 chars, strings with control characters other than
            // newline and tab, and strings starting with data: in any case.
            need(text.length() <= 32_000 && !text.matches("(?s).*[\\p{Cntrl}&&[^\\n\\t]].*") && !text.toLowerCase(Locale.ROOT).startsWith("data:"), "Media mentah atau teks kontrol tidak disimpan sebagai rencana.");
            // Also refuses text matching credential-shaped patterns, case-insensitively, such as a
            // Bearer header followed by a token or a '-----BEGIN ' key marker.
            need(!text.matches("(?is).*(?:aq\\.[a-z0-9_.-]{20,}|aiza[a-z0-9_-]{20,}|sk[-_][a-z0-9_-]{16,}|bearer\\s+[a-z0-9._~+/-]{8,}|-----begin ).*"), "Kunci dan kredensial tidak boleh disimpan dalam jurnal tugas.");
            // Masks UUIDs and hashes, then passes overlapping chunks to NativeAssistantOnline.prompt.
            String safeReference = text.replaceAll("(?i)[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}", "[identitas]")
                .replaceAll("(?i)(?:sha256:)?[a-f0-9]{64}", "[sidik sumber]");
            // Offsets advance by 3,488 while chunks are up to 4,000 long, so neighbouring chunks
            // overlap by 512 characters. An 8,000-character string yields chunks 0–4,000,
            // 3,488–7,488 and 6,976–8,000, and blank chunks are skipped.
            for (int offset = 0; offset < safeReference.length(); offset += 3_488) {
                String chunk = safeReference.substring(offset, Math.min(safeReference.length(), offset + 4_000));
                if (!chunk.isBlank()) NativeAssistantOnline.prompt(chunk);
            }
            return;
        }
        if (value instanceof JSONArray array) {
            // Arrays hold at most 2,000 entries, and each element is one nesting level deeper.
            need(array.length() <= 2000, "Daftar langkah terlalu besar."); for (int index = 0; index < array.length(); index++) scan(array.opt(index), depth + 1, budget); return;
        }
        need(value instanceof JSONObject, "Format rincian belum didukung.");
        JSONObject object = (JSONObject) value; Iterator<String> keys = object.keys();
        // Each key is checked against FORBIDDEN before its value is scanned one level deeper.
        while (keys.hasNext()) { String key = keys.next(); need(!FORBIDDEN.contains(key.toLowerCase(Locale.ROOT)), "Kredensial, profil pribadi, NIK dan isi media tidak boleh disimpan dalam jurnal tugas."); scan(object.opt(key), depth + 1, budget); }
    }

    /**
     * Full structural check of a plan, used on incoming plans, before most writes and on every
     * read. Most failures throw IllegalStateException from need, while a malformed date throws
     * DateTimeParseException from LocalDate.parse.
     */
    static void validatePlan(JSONObject plan) {
        keys(plan, PLAN_KEYS); need(plan.length() == 7 && plan.optInt("schema") == 1, "Format rencana langkah belum dikenal."); id(plan.optString("id"));
        NativeAssistantAgentPlan.safeText(text(plan, "goal", 2000, false), 2000);
        need(Set.of("planned", "active", "blocked", "completed", "cancelled").contains(plan.optString("state")), "Status rencana belum sah."); String prompt = text(plan, "prompt", 2000, true);
        if (!prompt.isBlank()) NativeAssistantAgentPlan.safeText(prompt, 2000);
        JSONArray steps = plan.optJSONArray("steps"); need(steps != null && steps.length() > 0 && steps.length() <= 12, "Daftar langkah belum sah.");
        // current ranges from 0 to the step count. The last check in this method allows the count
        // itself only for a completed plan.
        int current = integer(plan, "current", steps.length()); Set<String> ids = new HashSet<>(); int prepared = 0;
        for (int index = 0; index < steps.length(); index++) {
            JSONObject step = steps.optJSONObject(index); keys(step, STEP_KEYS);
            for (String required : List.of("id", "operationId", "kind", "topic", "operation", "route", "title", "instruction", "date", "args", "state", "result")) need(step.has(required), "Langkah belum lengkap.");
            // Step ids must be unique and equal the ids NativeAssistantAgentPlan derives from the
            // plan id and position. Steps therefore cannot be reordered, inserted or renamed
            // without failing here.
            id(step.optString("id")); id(step.optString("operationId")); need(ids.add(step.optString("id")) && step.optString("id").equals(NativeAssistantAgentPlan.stepId(plan.optString("id"), index)) && step.optString("operationId").equals(NativeAssistantAgentPlan.operationId(plan.optString("id"), index)), "Nomor langkah atau operasi berubah.");
            need(NativeAssistantAgentPlan.KINDS.contains(step.optString("kind")) && NativeAssistantAgentPlan.TOPICS.contains(step.optString("topic")) && Set.of("", "inspect", "open", "edit", "create").contains(step.optString("operation")), "Jenis langkah belum dikenal.");
            // A blank route is accepted only for a clarify step, and every other route must be in
            // ROUTES. The expression reads (blank && clarify) || known.
            String route = text(step, "route", 120, true); need(route.isBlank() && step.optString("kind").equals("clarify") || NativeAssistantAgentPlan.ROUTES.contains(route), "Halaman langkah belum dikenal.");
            // tool appears exactly on tool-kind steps and must be one of TOOLS.
            if (step.has("tool")) {
                need(NativeAssistantAgentPlan.TOOLS.contains(step.optString("tool")) && step.optString("kind").equals("tool"), "Alat langkah belum dikenal.");
            }
            if (step.optString("kind").equals("tool"))
                need(step.has("tool"), "Pilih alat langkah yang sesuai.");
            // The title must be non-blank and at most 180 chars. The date is blank or parses with
            // LocalDate.parse in ISO year-month-day form, and args pass the 8,192-byte scan.
            text(step, "title", 180, false); NativeAssistantAgentPlan.safeText(text(step, "instruction", 2000, false), 2000); String date = text(step, "date", 10, true); if (!date.isBlank()) LocalDate.parse(date); validateObject(step.optJSONObject("args"), MAX_ARGS);
            need(STEP_STATES.contains(step.optString("state")), "Tahap langkah belum sah."); String state = step.optString("state");
            // Position rules: steps before current must be done and steps after it pending. With
            // three steps and current 1, step 0 is done, step 2 pending and step 1 may be in any
            // state.
            need(index >= current || state.equals("done"), "Langkah sebelumnya belum selesai."); need(index <= current || state.equals("pending"), "Langkah mendatang belum boleh dijalankan.");
            if (state.equals("done"))
                validateObject(step.optJSONObject("result"), MAX_RESULT);
            // Done steps carry a scanned result object and no prepared data. All other steps must
            // have a null or missing result.
            boolean state_ok = state.equals("done") ? !step.has("prepared") : step.isNull("result");
            need(state_ok, state.equals("done") ? "Langkah selesai tidak menyimpan rincian operasi pribadi lagi." : "Hasil belum boleh diisi sebelum langkah selesai.");
            // Prepared data may sit only on the active step, in review, executing, blocked or
            // awaiting state, and must match its operationId and tool.
            if (step.has("prepared")) { prepared++; validatePrepared(step.optJSONObject("prepared")); preparedFor(step, step.optJSONObject("prepared")); need(index == current && Set.of("review", "executing", "blocked", "awaiting").contains(state), "Rincian operasi hanya berada pada langkah aktif."); }
            // In the other direction, a review step or an executing tool step must have prepared
            // data.
            if (state.equals("review") || state.equals("executing") && step.optString("kind").equals("tool"))
                need(step.has("prepared"), "Rincian operasi belum tersedia.");
            // A form binding may exist only on the active step of an open plan while that step is
            // awaiting, blocked or executing.
            if (step.has("visibleForm84")) {
                need(index == current
                        && Set.of("awaiting", "blocked", "executing").contains(state)
                        && !terminal(plan), "Formulir hanya boleh menunggu pada langkah aktif.");
                validateVisibleForm(step, step.optJSONObject("visibleForm84"));
            }
        }
        // At most one step holds prepared data. A completed plan has current equal to the step
        // count, while any other state keeps current inside the list, and the plan must fit
        // MAX_BYTES.
        need(prepared <= 1, "Hanya satu operasi yang boleh ditinjau atau dijalankan."); need(plan.optString("state").equals("completed") ? current == steps.length() : current < steps.length(), "Posisi akhir rencana belum sesuai."); need(size(plan) <= MAX_BYTES, "Rencana terlalu besar.");
    }
}
