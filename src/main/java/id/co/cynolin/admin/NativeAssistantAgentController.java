/*
 * Drives a stored multi-step plan: user text or a resume choice starts or moves the plan,
 * advance() dispatches the current step by kind, and each kind ends in finish(), which records a
 * trimmed result and posts the next advance. Long reads and writes go through work(), which runs
 * them as field work and hands the outcome back only while serial, closed and the current step
 * still match. Every session call returns the new plan, and it replaces the cached plan, so plan
 * mirrors the last journal write made here. Native forms, chat workflows, the camera and the task
 * screen Driver re-enter through nativeCompleted87, workflowCompleted, photo and the Driver
 * methods, and each of them checks the current step first.
 */
package id.co.cynolin.admin;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the assistant's multi-step tasks ("Tugas saya") one step at a time. The plan is kept in
 * NativeAssistantAgentSession and only its current step may act. Each step runs by its kind:
 * inspect reads the topic, form and form-backed tools open the native page with a before-proof,
 * other tools are reviewed on the task screen, workflows go through the chat workflows, and
 * clarify asks the user. State is changed on the UI thread; reads and writes of tools run as
 * field work.
 */
final class NativeAssistantAgentController {
    /**
     * Callbacks into the owning screen. The controller reads readiness, route and workflow state
     * from it and asks it to speak, navigate, open forms and redraw. changed() follows nearly
     * every state change so the overlay re-reads presence, status, choices and progress.
     */
    interface Host {
        View content();
        NativeFeatureHost feature();
        boolean ready();
        String route();
        void changed();
        void say(String message);
        void open(String route);
        void capturePhoto(String purpose);
        void present();
        void openedForm();
        void previewPdf(File file, String reportDay) throws Exception;
        boolean workflowActive();
        boolean workflowBusy();
        String workflowId();
        boolean workflowText(String text);
        /**
         * workflow() treats a null return as no receipt yet and a status of cancelled as a
         * workflow to start again.
         */
        JSONObject workflowResult(String operationId, String kind) throws Exception;
        boolean visibleExecution();
        void stepOpened(StepContext step);
    }

    /** The current step of the stored plan as the controller sees it. index is 0-based. */
    record StepContext(String stepId, String operationId, String goal, String instruction,
            String topic, String kind, String tool, String state, int index, int total) {
    }

    /**
     * Body handed to runFieldWork. Its inputs are captured into locals before the call, and its
     * outcome comes back through the one-slot arrays in work() rather than through fields.
     */
    private interface Job { JSONObject run() throws Exception; }

    /**
     * Receives the job's result or its error in work()'s completion callback, after scope and step
     * have been checked. An exception it throws is routed to fail() for that step.
     */
    private interface Done { void accept(JSONObject result, Exception error) throws Exception; }

    /**
     * Matched whole against the normalized text, so a longer phrase is caught only if
     * NativeAssistantLanguage.cancel accepts it.
     */
    private static final Set<String> CANCEL = Set.of("batal", "batalkan", "stop", "berhenti", "hentikan");
    /**
     * Whole-phrase matches that resume the current step through advance(). "periksa hasil" and
     * "coba lagi" land here as well, so after a blocked commit they run tool() again on the
     * executing step, which repeats the commit.
     */
    private static final Set<String> CONTINUE = Set.of("lanjut", "lanjutkan", "lanjutkan tugas",
            "lanjut tugas", "periksa hasil", "coba lagi");
    private final Host host;
    /**
     * Used only by finish() to post the next advance, so the callback that completed a step
     * returns before the next step starts.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Created lazily by session() and dropped on reset, so the next access binds to whatever
     * feature the host then reports.
     */
    private NativeAssistantAgentSession session;
    /**
     * The journal as returned by the last session call. It is null before reset or start and after
     * a failed load, and active() treats null as no task.
     */
    private JSONObject plan;
    /** "review" or "edit" for the task screen of the current tool step. */
    private String stage = "";
    /** Id of the plan finished in this scope whose result card is still shown. */
    private String resultPlan = "";
    /**
     * True from the start of work() until its completion callback runs in the same scope. While it
     * is set, text, advance, resume and the Driver refuse to act, so a step never has two jobs in
     * flight.
     */
    private boolean busy;
    /** True while the agent has opened a page, form or task screen for the current step. */
    private boolean visible;
    /**
     * Set only by close() and never cleared; the entry points check it directly or through
     * active().
     */
    private boolean closed;
    /** Raised on reset and close, so late field work of an older scope is dropped. */
    private long serial;

    NativeAssistantAgentController(Host host) {
        this.host = host;
    }

    private static JSONObject obj(Object... values) {
        return NativeSupply.obj(values);
    }

    /**
     * Falls back to a generic instruction to open Tugas saya when the exception carries no usable
     * text.
     */
    private static String message(Exception error) {
        return error.getMessage() == null || error.getMessage().isBlank()
                ? "Langkah tugas belum dapat dilanjutkan. Buka Tugas saya untuk memeriksanya."
                : error.getMessage();
    }

    /**
     * Building a session can throw, which is why every caller sits inside a try block.
     */
    private NativeAssistantAgentSession session() throws Exception {
        if (session == null) session = new NativeAssistantAgentSession(host.feature());
        return session;
    }

    /**
     * A null plan counts as terminal, so a missing plan and a completed or cancelled one all read
     * as no open task. Any other state, blocked included, stays active.
     */
    private static boolean terminal(JSONObject source) {
        return source == null || Set.of("completed", "cancelled").contains(source.optString("state"));
    }

    boolean active() {
        return !closed && !terminal(plan);
    }

    boolean busy() {
        return busy;
    }

    /** The current step of the cached plan, or null when no task is open. */
    private JSONObject step() {
        if (!active()) return null;
        JSONArray steps = plan.optJSONArray("steps");
        // current is the 0-based index into steps. An index past the end yields null, which
        // callers treat as nothing to run.
        return steps == null ? null : steps.optJSONObject(plan.optInt("current"));
    }

    /**
     * Guards the late paths: fail() and work()'s callback act only while this id is still the
     * cached current step.
     */
    private boolean current(String stepId) {
        JSONObject step = step();
        return step != null && step.optString("id").equals(stepId);
    }

    /**
     * Works on any plan object, cached or freshly loaded, so currentStep(StepContext) can compare
     * the journal's view with the caller's snapshot.
     */
    private static StepContext context(JSONObject source) {
        if (terminal(source)) return null;
        JSONArray steps = source.optJSONArray("steps");
        int index = source.optInt("current");
        JSONObject step = steps == null ? null : steps.optJSONObject(index);
        if (step == null) return null;
        return new StepContext(step.optString("id"), step.optString("operationId"),
                source.optString("goal"), step.optString("instruction"), step.optString("topic"),
                step.optString("kind"), step.optString("tool"), step.optString("state"), index,
                steps.length());
    }

    StepContext currentStep() {
        return closed ? null : context(plan);
    }

    /** Checks the stored journal, not the cache, so a step changed elsewhere is refused. */
    boolean currentStep(StepContext step) {
        // Both stepId and operationId must match, so the same step carrying a new operation counts
        // as a different step. A failed journal read refuses.
        if (closed || step == null) return false;
        try {
            StepContext stored = context(session().load());
            return stored != null && stored.stepId().equals(step.stepId())
                    && stored.operationId().equals(step.operationId());
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Same comparison as currentStep(StepContext), but against the cached plan, with no journal
     * read and no exception path.
     */
    boolean currentStepLocal(StepContext step) {
        StepContext now = currentStep();
        return step != null && now != null && now.stepId().equals(step.stepId())
                && now.operationId().equals(step.operationId());
    }

    /**
     * Combines the page flag with active(), so a closed controller or a terminal plan never
     * reports a visible execution.
     */
    boolean visibleExecution() {
        return visible && active();
    }

    /**
     * The bound entry route, the routes the host reports as this operation's form or source page,
     * the edit route the request matches after a picker, and the task screen of a reviewed tool.
     */
    boolean acceptsVisiblePage(String route) {
        JSONObject step = step();
        if (!visibleExecution() || step == null || route == null) return false;
        // visibleForm84 marks a tool step bound to a native form. When it is present, the form's
        // entryRoute and the tool's edit route are accepted.
        JSONObject bound = step.optJSONObject("visibleForm84");
        // The task screen belongs only to a tool step that is reviewed there. A tool step bound to
        // a native form must stay on that form.
        if (route.equals("assistant:task"))
            return step.optString("kind").equals("tool") && bound == null;
        String operation = step.optString("operationId");
        NativeFeatureHost feature = host.feature();
        if (feature.assistantFormReady(operation, route) || feature.assistantSourcePage(operation, route))
            return true;
        // Without a binding, only the step's own route is accepted, for example a form step whose
        // page was opened with host.open(route).
        if (bound == null) return route.equals(step.optString("route"));
        return route.equals(bound.optString("entryRoute")) || NativeAssistantFormBridge.matches(
                obj("tool", step.optString("tool"), "args", step.optJSONObject("args")), route);
    }

    /** The page stays as it is; the stored step and its binding are kept for a later resume. */
    boolean stopVisibleNavigation() {
        // Refused while a job runs, because its callback may still open a page. Otherwise only the
        // flag drops, so the agent stops claiming the page.
        if (busy) return false;
        visible = false;
        return true;
    }

    StepContext amendInstruction(StepContext step, String instruction) {
        // Checked against the journal, so an edit aimed at a step that has moved on returns null
        // instead of rewriting another step.
        if (busy || !currentStep(step)) return null;
        try {
            plan = session().updateInstruction(step.stepId(), instruction);
            // Returns the refreshed context rather than the argument, so the caller sees the
            // stored instruction.
            return currentStep();
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * The checks run in order: advance() runs only after the journal confirms that the caller's
     * step is still current.
     */
    boolean resume86(StepContext step) {
        return !busy && currentStep(step) && advance();
    }

    /** Starts a plan of exactly one local step; goal is the user's original request. */
    boolean begin86(String utterance, String goal) {
        if (closed || busy || utterance == null || utterance.isBlank()) return false;
        JSONObject parsed;
        try {
            parsed = NativeAssistantAgentPlan.parse(utterance, LocalDate.parse(NativeRules.today()));
            // Exactly one step is required. A parse into zero or several steps returns false, so
            // the caller handles the text elsewhere.
            if (parsed == null || parsed.optJSONArray("steps").length() != 1) return false;
            // The stored goal is the caller's wording when one is given, otherwise the utterance,
            // and safeText limits it to 2000.
            NativeJson.put(parsed, "goal", NativeAssistantAgentPlan.safeText(
                    goal == null || goal.isBlank() ? utterance : goal, 2000));
        } catch (IllegalArgumentException invalid) {
            // Text that cannot become a plan is left to the caller's other handlers.
            return false;
        }
        return start(parsed);
    }

    /**
     * While a task is open, takes "batal", continuation words and confirmations; help and text
     * for an open step page are left to the caller, and anything else is answered with the step. Without a task, a goal that
     * parses into steps starts one. Returns false when the text is not for the agent.
     */
    boolean text(String raw) {
        if (closed || raw == null || raw.isBlank()) return false;
        // Only the normalized form is compared with the word sets. The language helpers receive
        // the raw text.
        String value = NativeAssistantDialogue.normalize(raw);
        if (active()) {
            // While a job runs, any text is absorbed with a wait message, so nothing reaches the
            // other handlers mid-step.
            if (busy) {
                host.say("Langkah sedang diselesaikan. Tunggu hasilnya.");
            } else if (CANCEL.contains(value) || NativeAssistantLanguage.cancel(raw)) {
                cancel();
            } else if (NativeAssistantLanguage.help(raw) || visible) {
                // Help, and page commands while the step's page is open, go to the other handlers.
                return false;
            } else if (CONTINUE.contains(value) || NativeAssistantLanguage.confirmation(raw)) {
                advance();
            } else {
                // A step waiting on the user carries its prompt in the plan. Without one, the
                // fallback names the position: index 1 of 3 reads "Langkah 2 dari 3".
                String prompt = plan.optString("prompt");
                StepContext step = currentStep();
                host.say((prompt.isBlank() ? "Langkah " + (step.index() + 1) + " dari " + step.total()
                        + " masih terbuka." : prompt)
                        + " Tulis lanjutkan tugas untuk meneruskan, atau batal untuk menghentikannya.");
            }
            host.changed();
            return true;
        }
        // With no open task but a job still finishing, the text is left to other handlers rather
        // than starting a second plan.
        if (busy) return false;
        NativeAssistantGoal.Decision decision = NativeAssistantGoal.analyze(raw,
                LocalDate.parse(NativeRules.today()), host.feature().site());
        // An invalid goal is left to the caller's other handlers, like knownMulti does.
        if (decision.needsClarification() && !decision.reason().equals("invalid_goal")) {
            host.say(decision.message());
            host.changed();
            return true;
        }
        // Only a decision that needs no clarification yields a plan. A false return here also lets
        // the caller try its other handlers.
        JSONObject parsed = decision.needsClarification() ? null : decision.plan();
        return parsed != null && start(parsed);
    }

    /**
     * A journal refusal is reported and still returns true, because the text was meant for the
     * agent even though no plan began.
     */
    private boolean start(JSONObject parsed) {
        try {
            plan = session().begin(parsed);
        } catch (Exception error) {
            host.say(message(error));
            host.changed();
            return true;
        }
        // Per-plan UI state left from a previous task is cleared before the first step runs.
        resultPlan = "";
        stage = "";
        visible = false;
        JSONArray steps = plan.optJSONArray("steps");
        StringBuilder text = new StringBuilder("Baik, saya bantu ");
        if (steps.length() > 1) text.append(steps.length()).append(" langkah: ");
        for (int index = 0; index < steps.length(); index++) {
            // Joins titles as a list, with the first letter of each lowered. Titles A, B, C give
            // "Baik, saya bantu 3 langkah: a, b, lalu c."; a single step omits the count.
            if (index > 0) text.append(index == steps.length() - 1 ? ", lalu " : ", ");
            String title = steps.optJSONObject(index).optString("title");
            text.append(title.isEmpty() ? title : Character.toLowerCase(title.charAt(0)) + title.substring(1));
        }
        host.say(text.append('.').toString());
        // Called after the summary is said, so any message from the first step follows it.
        advance();
        host.changed();
        return true;
    }

    private void cancel() {
        try {
            // Reached only while no job runs, since both text() and the Driver refuse while busy.
            // Page and stage state are cleared only once the journal accepts the cancel.
            plan = session().cancel();
            visible = false;
            stage = "";
            host.say("Tugas dibatalkan. Langkah yang sudah selesai tetap tersimpan; langkah berikutnya tidak dijalankan.");
        } catch (Exception error) {
            host.say(message(error));
        }
        host.changed();
    }

    /** Runs the current step by its kind. False when nothing could be started. */
    private boolean advance() {
        JSONObject step = step();
        if (closed || busy || step == null) return false;
        // host.ready() gates every kind. The refusal leaves the step untouched and returns false,
        // so the user can simply retry.
        if (!host.ready()) {
            host.say("Halaman masih menyelesaikan pekerjaan lain. Pilih Lanjutkan tugas sebentar lagi.");
            return false;
        }
        try {
            // Unknown kinds fall through to tool(), so every step that is not clarify, inspect,
            // workflow or form is handled as a prepared tool.
            switch (step.optString("kind")) {
                case "clarify" -> clarify(step);
                case "inspect" -> inspect(step);
                case "workflow" -> workflow(step);
                case "form" -> form(step);
                default -> tool(step);
            }
            return true;
        } catch (Exception error) {
            // Only failures raised before or without field work land here. Failures inside a job
            // reach fail() through work()'s callback.
            fail(step.optString("id"), error);
            return false;
        }
    }

    /** Reports the error and marks the step as needing help, so the panel shows the reason. */
    private void fail(String stepId, Exception error) {
        host.say(message(error));
        // A step that has moved on is not blocked; only the message is said.
        if (!current(stepId)) return;
        try {
            // Blocking stores the reason in the plan, and progress86 then reports it as
            // blockedReason.
            plan = session().block(stepId, message(error));
        } catch (Exception ignored) {
            // The reason was already said; a journal that refuses it keeps the previous state.
        }
    }

    /**
     * Runs job as field work and hands its outcome to done on the UI thread, unless the scope was
     * reset, the agent closed or the step moved on meanwhile.
     */
    private void work(String stepId, Job job, Done done) {
        // The ticket copies serial now. reset() and close() raise serial, so a callback from an
        // older scope does nothing, not even clear busy, which reset already cleared.
        long ticket = serial;
        // One-slot arrays carry the job's outcome from the field-work runnable to the completion
        // runnable, because lambdas capture only effectively final locals.
        JSONObject[] result = new JSONObject[1];
        Exception[] error = new Exception[1];
        busy = true;
        host.changed();
        boolean started;
        try {
            // runFieldWork reports whether it took the job. A refusal and a thrown exception both
            // clear busy below, so the step can be retried.
            started = host.feature().runFieldWork(() -> {
                try { result[0] = job.run(); } catch (Exception failure) { error[0] = failure; }
            }, () -> {
                if (closed || ticket != serial) return;
                // Cleared before done runs, because done often reaches advance(), which refuses
                // while busy is set.
                busy = false;
                // If the step moved on meanwhile, the outcome is dropped and nothing is recorded.
                if (current(stepId)) {
                    try { done.accept(result[0], error[0]); } catch (Exception failure) { fail(stepId, failure); }
                }
                host.changed();
            });
        } catch (Exception refused) {
            started = false;
        }
        if (!started) {
            busy = false;
            host.say("Aplikasi masih menyelesaikan pekerjaan lain. Pilih Lanjutkan tugas sebentar lagi.");
            host.changed();
        }
    }

    private void clarify(JSONObject step) throws Exception {
        // The question comes from args with a default. Once the step is awaiting, the only way on
        // is to cancel and restate the goal, and choices() offers only cancel for clarify steps.
        String question = step.optJSONObject("args").optString("question", "Perjelas langkah ini.");
        plan = session().await(step.optString("id"), question);
        host.say(question + " Tulis batal, lalu sebutkan tujuan yang lebih jelas.");
        host.present();
    }

    private void inspect(JSONObject step) {
        NativeFeatureHost feature = host.feature();
        String topic = step.optString("topic"), instruction = step.optString("instruction");
        // A step without its own date inspects today.
        String date = step.optString("date").isBlank() ? NativeRules.today() : step.optString("date");
        String stepId = step.optString("id");
        work(stepId, () -> NativeAssistantAgentObservations.inspect(feature, topic, date, instruction), (result, error) -> {
            if (error != null) throw error;
            // A failed inspection throws its own summary, so fail() blocks the step with that
            // text.
            if (!result.optBoolean("inspected")) throw new IllegalStateException(result.optString("summary"));
            // Each path into finish() first marks the step executing: here, in the workflow
            // receipt paths and in nativeCompleted87.
            plan = session().executing(stepId);
            host.say(result.optString("summary"));
            // An inspect step whose operation is "open" also navigates to its route after the
            // summary.
            if (step.optString("operation").equals("open")) host.open(step.optString("route"));
            finish(step, result);
        });
    }

    /**
     * Hands the instruction to the chat workflows and keeps the workflow's id in the step, so the
     * finished or recovered receipt can be matched to this step.
     */
    private void workflow(JSONObject step) throws Exception {
        JSONObject args = step.optJSONObject("args");
        String started = args.optString("workflowId"), stepId = step.optString("id");
        if (!started.isBlank()) {
            // A workflowId already in args means the workflow was started on an earlier run. Its
            // receipt is looked up first, so a resume finishes the step instead of starting a
            // second workflow.
            JSONObject result = host.workflowResult(started, step.optString("topic"));
            // A cancelled receipt falls through and starts a fresh workflow.
            if (result != null && !result.optString("status").equals("cancelled")) {
                plan = session().executing(stepId);
                finish(step, result);
                return;
            }
            // No receipt yet and the same workflow still open: the user is pointed back to the
            // chat and nothing new starts.
            if (result == null && host.workflowActive() && host.workflowId().equals(started)) {
                host.say("Lanjutkan pekerjaan ini pada percakapan.");
                host.present();
                return;
            }
        }
        // An open chat workflow is never overridden. The exception makes advance() block the step
        // with this reason.
        if (host.workflowActive() || host.workflowBusy())
            throw new IllegalStateException("Selesaikan pekerjaan percakapan yang masih terbuka dahulu.");
        // workflowActive is checked again after sending, because an accepted text alone does not
        // show that a workflow started.
        if (!host.workflowText(NativeAssistantLanguage.workflowPrompt(step.optString("instruction")))
                || !host.workflowActive())
            throw new IllegalStateException("Langkah ini belum dapat dimulai lewat percakapan. Periksa pesan di atas, lalu pilih Lanjutkan tugas.");
        // The new workflow id is written into a copy of args so that workflowCompleted can match
        // its receipt to this step.
        JSONObject next = NativeJson.copy(args);
        NativeJson.put(next, "workflowId", host.workflowId());
        plan = session().updateArgs(stepId, next);
        host.present();
    }

    /**
     * A native page without a prepared tool. The proof of the page's rows is taken first and kept
     * in the step's args; attendance pages are opened through the host's checked form request.
     */
    private void form(JSONObject step) throws Exception {
        NativeFeatureHost feature = host.feature();
        JSONObject args = step.optJSONObject("args");
        String stepId = step.optString("id"), topic = step.optString("topic");
        // A stored proof means the before-snapshot was taken on an earlier run. The page reopens
        // without a new snapshot, so the comparison still starts from the original rows.
        if (args.optJSONObject("formProof") != null) {
            openPage(step);
            return;
        }
        // The mode is "out" when the command contains pulang or keluar as whole words ("absen
        // pulang" gives out, "absen masuk" gives in). It is used only for attendance.
        String mode = NativeAssistantLanguage.command(step.optString("instruction"))
                .matches(".*\\b(pulang|keluar)\\b.*") ? "out" : "in";
        JSONObject resolved = topic.equals("attendance")
                ? NativeAssistantAttendanceProof.resolve(feature, mode.equals("out")) : null;
        // An attendance proof that is not ready stops the step with its reason before any page
        // opens.
        if (resolved != null && !resolved.optBoolean("ready"))
            throw new IllegalStateException(resolved.optString("reason"));
        String route = resolved != null ? resolved.optString("route") : step.optString("route");
        // A page whose save cannot be checked against a proof is opened for manual work, and the
        // step is blocked with that explanation.
        if (!NativeAssistantAgentFormProof.supportsBinding84(topic, route)) {
            host.open(step.optString("route"));
            throw new IllegalStateException("Halaman ini diselesaikan manual; hasilnya belum dapat diperiksa otomatis. Batalkan tugas bila langkah ini sudah selesai.");
        }
        // The before-proof is taken as field work, and the page opens only after it is stored, so
        // any save seen later is compared with rows that existed before.
        work(stepId, () -> NativeAssistantAgentFormProof.before(feature, topic, route), (proof, error) -> {
            if (error != null) throw error;
            JSONObject next = NativeJson.copy(args);
            NativeJson.put(next, "formProof", proof);
            if (topic.equals("attendance")) NativeJson.put(next, "attendanceMode87", mode);
            plan = session().updateArgs(stepId, next);
            // step() is read again because updateArgs replaced the plan, and the earlier step
            // object lacks the new proof.
            openPage(step());
        });
    }

    private void openPage(JSONObject step) throws Exception {
        JSONObject args = step.optJSONObject("args");
        // The flag and stepOpened come before navigation, so acceptsVisiblePage already allows the
        // route the host is about to show.
        visible = true;
        host.stepOpened(currentStep());
        if (step.optString("topic").equals("attendance")) {
            NativeFeatureHost feature = host.feature();
            // Attendance opens through the host's form request, carrying the stored mode, scope,
            // operation and proof. A refusal clears visible and blocks the step.
            if (!feature.assistantForm(obj("tool", "native.attendance",
                    "args", obj("mode", args.optString("attendanceMode87")),
                    "scope", NativeAssistantAgentTools.captureScope(feature),
                    "operationId", step.optString("operationId"), "proof", args.optJSONObject("formProof")))) {
                visible = false;
                throw new IllegalStateException("Halaman absensi belum dapat dibuka. Pilih Lanjutkan tugas untuk mencoba lagi.");
            }
        } else {
            host.open(step.optString("route"));
        }
        host.openedForm();
    }

    /**
     * Prepares the tool, records the review, then opens either the native form bound to a
     * before-proof (when the tool has a form editor) or the task screen.
     */
    private void tool(JSONObject step) throws Exception {
        JSONObject prepared = step.optJSONObject("prepared"), bound = step.optJSONObject("visibleForm84");
        // An executing step is a resumed commit. Only an unbound step with a prepared review is
        // written again; a form-bound one was saved through its form and must be checked there.
        if (step.optString("state").equals("executing")) {
            if (bound != null || prepared == null)
                throw new IllegalStateException("Penyimpanan langkah ini sudah dimulai. Periksa catatannya pada halaman pekerjaan.");
            commit(step.optString("id"));
            return;
        }
        // A bound step with a prepared review reopens its form with the stored proof instead of
        // preparing again.
        if (bound != null && prepared != null) {
            openForm(step, prepared, bound.optJSONObject("proof"));
            return;
        }
        NativeFeatureHost feature = host.feature();
        String stepId = step.optString("id"), tool = step.optString("tool"), operation = step.optString("operationId");
        JSONObject args = NativeJson.copy(step.optJSONObject("args"));
        // Read before the job, so the choice between native form and task screen is fixed when the
        // step starts.
        boolean nativeForm = host.visibleExecution();
        String[] form = new String[2];
        JSONObject[] proof = new JSONObject[1];
        work(stepId, () -> {
            JSONObject made = NativeAssistantAgentToolbox.prepare(feature, tool, args, operation);
            // Prepared args override the step's args when present, and they decide the proof topic
            // and route.
            JSONObject used = made.optJSONObject("args") == null ? args : made.optJSONObject("args");
            String topic = NativeAssistantFormBridge.proofTopic(tool, used);
            String route = topic.isBlank() ? "" : NativeAssistantFormBridge.proofRoute(feature, tool, used);
            // A before-proof is taken only when the host drives the page visibly and the topic and
            // route support binding. Otherwise the review goes to the task screen.
            if (nativeForm && NativeAssistantAgentFormProof.supportsBinding84(topic, route)) {
                form[0] = topic;
                form[1] = route;
                proof[0] = NativeAssistantAgentFormProof.before(feature, topic, route);
            }
            return made;
        }, (made, error) -> {
            if (error != null) throw error;
            // The review is recorded first, so even a step that goes to a form keeps its prepared
            // content in the journal.
            plan = session().review(stepId, made, "Periksa rincian langkah ini sebelum disimpan.");
            if (proof[0] != null) {
                // Proof, route and topic reach the journal before the form opens, and step() is
                // read again so that openForm sees the updated step.
                plan = session().awaitVisibleForm(stepId, proof[0], form[1], form[0]);
                openForm(step(), made, proof[0]);
                return;
            }
            // canCommit sets the screen's stage: a complete review opens ready to save, and an
            // incomplete one opens for editing.
            stage = made.optBoolean("canCommit") ? "review" : "edit";
            openTask(stepId);
            host.say(stage.equals("review") ? "Rincian siap ditinjau pada halaman Tugas asisten."
                    : "Lengkapi isian langkah ini pada halaman Tugas asisten.");
        });
    }

    /** Re-renders the task screen when it is already showing this task, instead of stacking it. */
    private void openTask(String stepId) {
        // Both the flag and the current route are required, so a task screen the user has left is
        // opened again rather than refreshed.
        boolean onScreen = visible && host.route().equals("assistant:task");
        visible = true;
        if (onScreen) host.feature().refresh();
        else if (!host.feature().assistantTask(new Driver(stepId))) {
            visible = false;
            throw new IllegalStateException("Halaman tinjauan tugas belum dapat dibuka.");
        }
    }

    private void openForm(JSONObject step, JSONObject prepared, JSONObject proof) {
        JSONObject args = prepared.optJSONObject("args") == null ? step.optJSONObject("args") : prepared.optJSONObject("args");
        visible = true;
        host.stepOpened(currentStep());
        // The request bundles tool, args, scope, operation, the prepared review and the proof, so
        // the host can tie the form to this step.
        if (!host.feature().assistantForm(obj("tool", step.optString("tool"), "args", args,
                "scope", prepared.optJSONObject("scope"), "operationId", step.optString("operationId"),
                "prepared", prepared, "proof", proof))) {
            visible = false;
            throw new IllegalStateException("Formulir pekerjaan belum dapat dibuka. Pilih Lanjutkan tugas untuk mencoba lagi.");
        }
        host.openedForm();
        host.say("Membuka formulir " + step.optString("title") + ". Periksa isian, lalu simpan melalui formulir.");
    }

    /**
     * Writes the reviewed tool step. An error proving nothing was written returns the step for a
     * fresh review; any other error keeps the operation, so "Periksa hasil" repeats the same one.
     */
    private void commit(String stepId) throws Exception {
        JSONObject step = step();
        JSONObject prepared = step == null ? null : step.optJSONObject("prepared");
        // A step that has moved on, or a review that cannot be saved, sends the screen back to
        // edit instead of writing.
        if (!current(stepId) || prepared == null || !prepared.optBoolean("canCommit")) {
            stage = "edit";
            host.feature().refresh();
            return;
        }
        // The step is marked executing with its prepared content before the write starts, so a
        // later resume finds that state and tool() repeats the commit.
        plan = session().executing(stepId, prepared);
        NativeFeatureHost feature = host.feature();
        work(stepId, () -> NativeAssistantAgentToolbox.commit(feature, prepared), (result, error) -> {
            // UnwrittenProof means nothing was saved. The step goes back for review, and advance()
            // prepares it again.
            if (error instanceof NativeAssistantAgentSession.UnwrittenProof) {
                plan = session().retryUnwritten(stepId, error);
                host.say(message(error));
                advance();
                return;
            }
            if (error != null) {
                host.say("Penyimpanan belum dapat dipastikan: " + message(error));
                // Any other failure leaves the outcome unknown. The step is blocked with an
                // instruction, and "Periksa hasil" later runs tool() on the executing step, which
                // commits the same prepared operation.
                plan = session().block(stepId, "Pilih Periksa hasil; operasi yang sama dilanjutkan tanpa catatan ganda.");
                return;
            }
            finish(step(), result);
        });
        // Refreshes at once so the task screen shows busy while the write runs.
        host.feature().refresh();
    }

    /** Keeps only the plain facts of a result, so the journal stores no private content. */
    private static JSONObject compact(JSONObject result, String operationId, boolean texts) {
        JSONObject kept = new JSONObject();
        // Only these keys are copied, and only String or Boolean values, so numbers and nested
        // objects are dropped. Texts longer than 600 characters are cut to 600 plus an ellipsis.
        for (String key : List.of("status", "recordId", "route", "date", "isDraft", "summary", "message")) {
            Object value = result == null ? null : result.opt(key);
            // With texts false, summary and message are skipped; finish() uses this when the
            // journal rejects the fuller result.
            if (!texts && Set.of("summary", "message").contains(key)) continue;
            if (value instanceof String text)
                NativeJson.put(kept, key, text.length() > 600 ? text.substring(0, 600) + "…" : text);
            else if (value instanceof Boolean) NativeJson.put(kept, key, value);
        }
        // A result without status, including a null result, is stored as done.
        if (!kept.has("status")) NativeJson.put(kept, "status", "done");
        NativeJson.put(kept, "operationId", operationId);
        return kept;
    }

    /** Completes the executing step and moves on; a report PDF is previewed first. */
    private void finish(JSONObject step, JSONObject result) throws Exception {
        String stepId = step.optString("id"), operation = step.optString("operationId");
        try {
            // If the journal refuses with IllegalArgumentException, the step is completed again
            // without summary and message, so the facts still get recorded.
            plan = session().complete(stepId, compact(result, operation, true));
        } catch (IllegalArgumentException rejected) {
            plan = session().complete(stepId, compact(result, operation, false));
        }
        visible = false;
        stage = "";
        boolean pdf = false;
        // report.pdf steps preview their artifact. A preview failure is only reported, and the
        // step stays completed.
        if (step.optString("tool").equals("report.pdf")) {
            try {
                host.previewPdf(NativeAssistantAgentTools.artifact(host.feature(), operation), result.optString("date"));
                pdf = true;
            } catch (Exception error) {
                host.say(message(error));
            }
        }
        // After the last step the result card is remembered by plan id, and the overlay is
        // presented unless the PDF preview already took the screen.
        if (!active()) {
            resultPlan = plan.optString("id");
            host.say(detail());
            if (!pdf) host.present();
        } else if (pdf) {
            host.say("PDF siap diperiksa. Pilih Lanjutkan tugas untuk langkah berikutnya.");
        } else {
            // Otherwise the next step is posted rather than run inline, so this callback unwinds
            // first. The ticket drops the post if the scope was reset or closed in between.
            long ticket = serial;
            ui.post(() -> {
                if (closed || ticket != serial) return;
                advance();
                host.changed();
            });
        }
    }

    /** Accepts a native save only when the step's before-proof confirms the saved row. */
    void nativeCompleted87(String formRoute, String targetRoute, JSONObject receipt) {
        JSONObject step = step();
        if (closed || step == null || formRoute == null || targetRoute == null) return;
        JSONObject bound = step.optJSONObject("visibleForm84");
        // A bound tool step keeps its proof in visibleForm84, a form step keeps it in args as
        // formProof, and without either there is nothing to check against.
        JSONObject proof = bound != null ? bound.optJSONObject("proof")
                : step.optJSONObject("args").optJSONObject("formProof");
        if (proof == null) return;
        try {
            // A null result means the receipt does not prove this step's save. Any other result
            // completes the step.
            JSONObject result = NativeAssistantAgentFormProof.completed87(host.feature(), proof, formRoute,
                    targetRoute, receipt, step.optString("operationId"));
            // Saves elsewhere while the agent is not driving this step's page pass silently.
            if (result == null) {
                if (visible) host.say("Penyimpanan ini belum terbukti sebagai hasil langkah "
                        + step.optString("title") + ". Periksa catatannya, lalu lanjutkan tugas.");
            } else {
                plan = session().executing(step.optString("id"));
                finish(step, result);
            }
        } catch (Exception error) {
            host.say(message(error));
        }
        host.changed();
    }

    /** kind and operationId come from the workflow's own receipt. */
    void workflowCompleted(String kind, String operationId, JSONObject result) {
        JSONObject step = step();
        // The receipt must match on both fields: kind against the step's topic and operationId
        // against the workflowId stored in args. A receipt from any other chat workflow is
        // ignored.
        if (closed || step == null || result == null || !step.optString("kind").equals("workflow")
                || !step.optString("topic").equals(kind)
                || !step.optJSONObject("args").optString("workflowId").equals(operationId)) return;
        try {
            // A cancelled workflow leaves the step awaiting. A resume then starts a new workflow,
            // because workflow() skips cancelled receipts.
            if (result.optString("status").equals("cancelled")) {
                plan = session().await(step.optString("id"),
                        "Pekerjaan percakapan dibatalkan. Pilih Lanjutkan tugas untuk mengulang langkah ini, atau tulis batal.");
            } else {
                plan = session().executing(step.optString("id"));
                finish(step, result);
            }
        } catch (Exception error) {
            host.say(message(error));
        }
        host.changed();
    }

    JSONObject progress86() {
        // Reads the cached plan even when it is terminal, so a finished or cancelled plan still
        // reports its rows with active false.
        JSONObject source = plan;
        JSONArray steps = source == null ? null : source.optJSONArray("steps");
        JSONArray rows = new JSONArray();
        int done = 0;
        for (int index = 0; steps != null && index < steps.length(); index++) {
            JSONObject step = steps.optJSONObject(index);
            if (step.optString("state").equals("done")) done++;
            rows.put(obj("title", step.optString("title"), "status", step.optString("state")));
        }
        String title = source == null ? "" : source.optString("goal");
        // current is 1-based and capped at total: index 2 of 3 steps gives 3, and an index past
        // the end still reads as 3. A goal over 160 characters becomes 159 plus an ellipsis.
        JSONObject out = obj("hasTask", source != null, "active", active(),
                "title", title.length() > 160 ? title.substring(0, 159) + "…" : title,
                "status", source == null ? "" : source.optString("state"),
                "total", rows.length(), "completed", done,
                "current", source == null ? 0 : Math.min(rows.length(), source.optInt("current") + 1),
                "steps", rows);
        if (source != null && source.optString("state").equals("blocked"))
            NativeJson.put(out, "blockedReason", source.optString("prompt"));
        JSONObject step = step();
        // reviewRequired marks a step bound to a native form, whose save is checked against its
        // proof.
        if (step != null && step.has("visibleForm84")) NativeJson.put(out, "reviewRequired", true);
        return out;
    }

    String presence() {
        JSONObject step = step();
        // Precedence is busy first, then no task, then a blocked plan, then the step's own state.
        if (busy) return "Mengerjakan langkah";
        if (step == null) return "Siap membantu";
        if (plan.optString("state").equals("blocked")) return "Perlu dibantu";
        return switch (step.optString("state")) {
            // visible separates waiting on a page the agent opened from waiting in chat.
            case "review", "awaiting" -> visible ? "Menunggu tinjauanmu" : "Menunggu langkahmu";
            case "executing" -> "Memeriksa hasil";
            default -> "Menyiapkan langkah";
        };
    }

    String status() {
        StepContext step = currentStep();
        JSONObject current = step();
        return step == null ? "" : "Tugas · Langkah " + (step.index() + 1) + " dari " + step.total()
                + " · " + current.optString("title");
    }

    /** Offered while the task waits for the user in chat rather than on a page. */
    List<NativeAssistantOverlay.Choice> choices() {
        JSONObject step = step();
        // No chat choices while a job runs or a page is open, since that page drives the step.
        if (busy || visible || step == null) return List.of();
        // Ids carry the step id, so for step s1 the resume id is "agent:s1:resume", and a choice
        // from an older step can be told apart.
        String id = "agent:" + step.optString("id") + ":";
        NativeAssistantOverlay.Choice cancel = new NativeAssistantOverlay.Choice("Batalkan tugas", "batal", id + "cancel");
        // A clarify step offers only cancel; resuming would ask the same question again.
        if (step.optString("kind").equals("clarify")) return List.of(cancel);
        return List.of(new NativeAssistantOverlay.Choice("Lanjutkan tugas", "lanjutkan tugas", id + "resume"), cancel);
    }

    /** The prepared review of a tool step that is checked on the task screen, or null. */
    private JSONObject review() {
        JSONObject step = step();
        // Null for form-bound steps, for kinds other than tool and while busy, which also hides
        // edit fields and photo actions in those cases.
        return step == null || busy || step.has("visibleForm84") || !step.optString("kind").equals("tool")
                ? null : step.optJSONObject("prepared");
    }

    List<NativeAssistantOverlay.Choice> editFields() {
        JSONObject review = review();
        JSONArray fields = review == null ? null : review.optJSONArray("fields");
        List<NativeAssistantOverlay.Choice> out = new ArrayList<>();
        for (int index = 0; fields != null && index < fields.length(); index++) {
            JSONObject field = fields.optJSONObject(index);
            // Read-only fields and the photos field are not offered as edits; photos are added
            // through attachPhoto.
            if (field == null || field.optBoolean("readonly") || field.optString("type").equals("photos")) continue;
            // The label falls back to the key, and the id ties the field to the review's
            // operation.
            out.add(new NativeAssistantOverlay.Choice(field.optString("label", field.optString("key")),
                    field.optString("key"), "agent:" + review.optString("operationId") + ":field:" + field.optString("key")));
        }
        return out;
    }

    void edit(NativeAssistantOverlay.Choice field) {
        JSONObject step = step();
        // Only a field found by equality in a freshly built list is accepted, so a stale choice
        // from an earlier review is ignored.
        if (step == null || !editFields().contains(field)) return;
        stage = "edit";
        try {
            openTask(step.optString("id"));
        } catch (IllegalStateException error) {
            host.say(message(error));
        }
        host.changed();
    }

    /** The photos field of the tool step reviewed on the task screen, or null. */
    private JSONObject photoField() {
        JSONObject review = review();
        JSONArray fields = review == null ? null : review.optJSONArray("fields");
        for (int index = 0; fields != null && index < fields.length(); index++) {
            JSONObject field = fields.optJSONObject(index);
            if (field != null && field.optString("type").equals("photos")) return field;
        }
        return null;
    }

    /** Args of record-style tools keep their values in "body"; other tools keep them at the top. */
    private static JSONObject target(JSONObject args, String key) {
        // A key already at the top level wins; otherwise a body object receives it. Args
        // {"body":{}} with key photos resolve to body, while {"photos":[]} stays at the top level.
        JSONObject body = args.optJSONObject("body");
        return body != null && !args.has(key) ? body : args;
    }

    private JSONArray photos(String key) {
        JSONObject args = step().optJSONObject("args");
        JSONArray photos = target(args, key).optJSONArray(key);
        return photos == null ? new JSONArray() : photos;
    }

    boolean canAttachPhoto() {
        JSONObject field = photoField();
        // At most two photos per step, so a third capture is not offered.
        return field != null && photos(field.optString("key")).length() < 2;
    }

    void attachPhoto() {
        if (!canAttachPhoto()) return;
        // The purpose encodes the operation and the field, so photo() can reject a capture that
        // returns after the step changed.
        host.capturePhoto("agent:photo:" + step().optString("operationId") + ":" + photoField().optString("key"));
    }

    List<NativeAssistantOverlay.Attachment> attachments() {
        JSONObject field = photoField();
        if (field == null) return List.of();
        JSONArray photos = photos(field.optString("key"));
        List<NativeAssistantOverlay.Attachment> out = new ArrayList<>();
        for (int index = 0; index < photos.length(); index++) {
            try {
                // Each stored photo record resolves to its file, and labels count from 1, such as
                // "Foto 1" and "Foto 2".
                out.add(new NativeAssistantOverlay.Attachment(field.optString("label", "Foto") + " " + (index + 1),
                        NativeEvidence.file(host.feature().store().context(), photos.optJSONObject(index))));
            } catch (Exception ignored) {
                // A photo without a valid file name is left out of the list.
            }
        }
        return out;
    }

    /** Purposes are "agent:photo:<operationId>:<field key>"; any such photo is consumed. */
    boolean photo(String purpose, JSONObject result) {
        if (purpose == null || !purpose.startsWith("agent:photo:")) return false;
        JSONObject step = step(), field = photoField();
        // Any mismatch deletes the captured file and still returns true, because the prefix marks
        // the photo as the agent's and no other handler should keep it.
        if (closed || step == null || field == null || result == null || !purpose.equals(
                "agent:photo:" + step.optString("operationId") + ":" + field.optString("key"))) {
            if (result != null) NativeEvidence.delete(host.feature().store().context(), result);
            host.say("Foto tidak lagi cocok dengan langkah tugas. Tambahkan ulang dari halaman Tugas asisten.");
            host.changed();
            return true;
        }
        String key = field.optString("key");
        // The photo is appended to a copy of args, which is written back through the session;
        // advance() then prepares the tool again with the photo included.
        JSONObject args = NativeJson.copy(step.optJSONObject("args"));
        JSONArray photos = target(args, key).optJSONArray(key) == null ? new JSONArray() : target(args, key).optJSONArray(key);
        photos.put(result);
        NativeJson.put(target(args, key), key, photos);
        try {
            plan = session().updateArgs(step.optString("id"), args);
            advance();
        } catch (Exception error) {
            host.say(message(error));
        }
        host.changed();
        return true;
    }

    /**
     * Only reports; the step and its args stay unchanged, so the photo can be taken again.
     */
    void cameraCancelled(String purpose) {
        host.say("Kamera ditutup. Foto belum ditambahkan pada langkah tugas.");
        host.changed();
    }

    /** One line per step with the stored result; also the detail of the result card. */
    private String detail() {
        StringBuilder out = new StringBuilder("Tugas selesai.");
        JSONArray steps = plan.optJSONArray("steps");
        for (int index = 0; index < steps.length(); index++) {
            JSONObject step = steps.optJSONObject(index), result = step.optJSONObject("result");
            // message is preferred over summary. A draft with neither text is described as a saved
            // draft.
            String text = result == null ? "" : result.optString("message", result.optString("summary"));
            out.append("\n✓ ").append(step.optString("title"));
            if (!text.isBlank()) out.append(": ").append(text);
            else if (result != null && result.optBoolean("isDraft")) out.append(": tersimpan sebagai draf");
        }
        return out.toString();
    }

    /** The route of the last step result that names one, or "". */
    private String resultRoute() {
        JSONArray steps = plan.optJSONArray("steps");
        // Searched from the last step back, so the latest step that names a route wins.
        for (int index = steps.length() - 1; index >= 0; index--) {
            JSONObject result = steps.optJSONObject(index).optJSONObject("result");
            if (result != null && !result.optString("route").isBlank()) return result.optString("route");
        }
        return "";
    }

    private boolean showingResult() {
        // The card shows only for the plan that finished in this scope and only while it stays
        // completed. reset() and start() clear resultPlan.
        return !closed && plan != null && !resultPlan.isBlank()
                && resultPlan.equals(plan.optString("id")) && plan.optString("state").equals("completed");
    }

    List<NativeAssistantOverlay.Action> actions() {
        if (!showingResult()) return List.of();
        return List.of(new NativeAssistantOverlay.Action("agent:" + resultPlan + ":result", "Hasil tugas",
                detail(), true, !busy, false, resultRoute().isBlank() ? "Lihat rincian" : "Buka hasil"));
    }

    boolean action(String id, String decision) {
        if (id == null || !id.startsWith("agent:")) return false;
        // Ids with the agent prefix are always consumed, even when stale or busy, so no other
        // handler acts on them.
        if (busy || !showingResult() || !id.equals("agent:" + resultPlan + ":result")) return true;
        // dismiss hides the card. apply opens the result route, or repeats the detail text when
        // there is none.
        if (decision.equals("dismiss")) resultPlan = "";
        else if (decision.equals("apply")) {
            if (resultRoute().isBlank()) host.say(detail());
            else host.open(resultRoute());
        }
        host.changed();
        return true;
    }

    /** Loads the journal of the new account, site and job; an unfinished task is announced. */
    void reset() {
        // serial rises first, so every pending callback and posted advance from the old scope is
        // dropped.
        serial++;
        busy = false;
        visible = false;
        stage = "";
        resultPlan = "";
        plan = null;
        // session is cleared so that session() builds a new one from the host's current feature.
        session = null;
        try {
            plan = session().latest();
        } catch (Exception error) {
            // A failed load leaves plan null and no session, so the next use tries to build one
            // again.
            session = null;
        }
        if (active()) host.say("Ada tugas yang belum selesai: " + plan.optString("goal")
                + "\nTulis lanjutkan tugas atau buka Tugas saya.");
    }

    void close() {
        // closed is permanent, and raising serial also voids callbacks that are already queued.
        closed = true;
        serial++;
    }

    /** Renders a tool's preview object as lines for the task screen; lists show up to 20 rows. */
    static String previewText84(JSONObject preview) {
        StringBuilder out = new StringBuilder("Pratinjau:");
        // Keys follow the object's iteration order. A list shows its length, then at most 20 rows,
        // so 23 rows show 20 followed by "… 3 lainnya".
        for (Iterator<String> keys = preview.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = preview.opt(key);
            if (value instanceof JSONArray rows) {
                out.append('\n').append(key).append(": ").append(rows.length());
                for (int index = 0; index < rows.length() && index < 20; index++)
                    out.append("\n• ").append(line(rows.opt(index)));
                if (rows.length() > 20) out.append("\n… ").append(rows.length() - 20).append(" lainnya");
            } else {
                out.append('\n').append(key).append(": ").append(line(value));
            }
        }
        return out.toString();
    }

    private static String line(Object value) {
        // Booleans read as ya or tidak. Objects join their values with " · " and arrays with ", ",
        // recursively, and null or JSON null becomes "-".
        if (value instanceof Boolean flag) return flag ? "ya" : "tidak";
        if (value instanceof JSONObject row) {
            List<String> parts = new ArrayList<>();
            for (Iterator<String> keys = row.keys(); keys.hasNext(); ) parts.add(line(row.opt(keys.next())));
            return String.join(" · ", parts);
        }
        if (value instanceof JSONArray list) {
            List<String> parts = new ArrayList<>();
            for (int index = 0; index < list.length(); index++) parts.add(line(list.opt(index)));
            return String.join(", ", parts);
        }
        return value == null || value == JSONObject.NULL ? "-" : String.valueOf(value);
    }

    /** The task screen of one tool step. It stays bound to that step after it finishes. */
    private final class Driver implements NativeAssistantTaskScreen.Driver {
        private final String stepId;

        Driver(String stepId) {
            this.stepId = stepId;
        }

        private JSONObject bound() {
            // Looks the step up by id in the cached plan whether or not it is current, so a
            // finished step can still show its result.
            JSONArray steps = plan == null ? null : plan.optJSONArray("steps");
            for (int index = 0; steps != null && index < steps.length(); index++)
                if (steps.optJSONObject(index).optString("id").equals(stepId)) return steps.optJSONObject(index);
            return null;
        }

        @Override public boolean active() {
            // Checks the current step, not the plan state: a finished step's screen stays readable
            // but takes no action.
            return !closed && current(stepId);
        }

        @Override public JSONObject snapshot() {
            JSONObject out = obj("title", "Asisten pekerjaan", "busy", busy, "stage", stage);
            JSONObject step = bound();
            if (step == null) return out;
            NativeJson.put(out, "title", step.optString("title"));
            // A done step shows its stored result, the current step shows the prepared review and
            // the plan prompt, and any other step shows only its title.
            if (step.optString("state").equals("done")) {
                NativeJson.put(out, "result", NativeJson.copy(step.optJSONObject("result")));
                NativeJson.put(out, "resultTitle", step.optString("title"));
            } else if (active()) {
                NativeJson.put(out, "review", NativeJson.copy(step.optJSONObject("prepared")));
                NativeJson.put(out, "message", plan.optString("prompt"));
            }
            return out;
        }

        @Override public void prepare(JSONObject values) {
            JSONObject step = step();
            // step is read before the guard but used only after active() confirms it is this
            // driver's current step.
            if (busy || !active() || values == null) return;
            JSONObject args = NativeJson.copy(step.optJSONObject("args"));
            for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // The screen sends every field; a blank one the step never held stays out.
                if (values.opt(key) instanceof String text && text.isBlank() && !target(args, key).has(key)) continue;
                // Values go where target() places them, so record-style tools receive them inside
                // body.
                NativeJson.put(target(args, key), key, values.opt(key));
            }
            try {
                plan = session().updateArgs(stepId, args);
                // advance() prepares the tool again with the new args, which produces a fresh
                // review and stage.
                advance();
            } catch (Exception error) {
                host.say(message(error));
            }
            host.changed();
            host.feature().refresh();
        }

        @Override public void attachPhoto() {
            NativeAssistantAgentController.this.attachPhoto();
        }

        @Override public void edit() {
            // Only switches the screen to edit; nothing is written.
            stage = "edit";
            host.feature().refresh();
        }

        @Override public void commit() {
            // Committing needs the review stage, which tool() sets only when the prepared review
            // reports canCommit.
            if (busy || !active() || !stage.equals("review")) return;
            try {
                NativeAssistantAgentController.this.commit(stepId);
            } catch (Exception error) {
                host.say(message(error));
                host.feature().refresh();
            }
            host.changed();
        }

        @Override public void cancel() {
            if (busy || !active()) return;
            NativeAssistantAgentController.this.cancel();
            host.feature().refresh();
        }

        @Override public void showOriginal() {
            JSONObject step = bound();
            if (step == null) return;
            JSONObject result = step.optJSONObject("result");
            // Prefers the stored result's route, else the step's own route; nothing opens when
            // both are blank.
            String route = result != null && !result.optString("route").isBlank()
                    ? result.optString("route") : step.optString("route");
            if (!route.isBlank()) host.open(route);
        }
    }
}
