package id.co.cynolin.admin;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeAssistantController implements AutoCloseable, NativeAssistantOverlay.Host {
    interface Host {
        NativeFeatureHost feature();
        Activity activity();
        String route();
        long screenRevision();
        boolean ready();
        View content();
        default void requestDocument110() {
            throw new IllegalStateException("Pemilih berkas belum tersedia.");
        }
        default boolean documentsAvailable110() { return false; }
        default void previewPdf(File file, String title) throws Exception {
            throw new IllegalStateException("Pratinjau PDF belum tersedia pada halaman ini.");
        }
    }

    /**
     * One thread for all history work, so tasks run in the order they were submitted. An empty
     * task that has finished proves that everything queued before it has also finished.
     */
    private static final ExecutorService HISTORY_LANE124 = Executors.newSingleThreadExecutor();

    private final NativeAssistantWorkflows workflows;
    private NativeAssistantAgentController agent;
    private final NativeAssistantOverlay overlay;

    private boolean busy;
    private boolean closed;
    private boolean wizard;
    private boolean adviceView;
    private boolean historyClearBusy124;
    private boolean historyLoaded124;
    private boolean historyLoading124;
    private JSONObject lastResult115;
    private NativeAssistantDocuments110 document110;
    private Retry122 retry122;
    private final Set<String> fillStates87 = new LinkedHashSet<>();
    private String executionPrompt84 = "";
    private Binding executionBinding84;
    private int fillRounds84;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final List<NativeAssistantOverlay.Message> transcript = new ArrayList<>();
    private final Map<String, Pending> pending = new LinkedHashMap<>();
    private String awaitedLabel = "";
    private final Host host;

    /**
     * This is for QA builds only and must be called off the main thread, because it blocks while
     * the main thread runs the flush. It makes up to five rounds of up to 10 seconds per wait. It
     * throws if history is still loading or clearing after that.
     */
    void flushHistory124ForQa() throws Exception {
        if (!NativeQaBuild.current() || Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Flush uji dijalankan dari utas pengujian.");
        }
        for (int attempt = 0; attempt < 5; attempt++) {
            var task = new FutureTask<Boolean>(() -> {
                if (!closed) {
                    rememberHistory124();
                    flushHistoryNow124();
                }
                // && binds tighter than ||, so this is settled when closed, or when history is
                // loaded and neither a load nor a clear is in progress.
                return closed || historyLoaded124 && !historyLoading124 && !historyClearBusy124;
            });
            ui.post(task);
            boolean settled = task.get(10L, TimeUnit.SECONDS);
            // Wait until the history lane has drained whatever the flush queued.
            HISTORY_LANE124.submit(() -> {}).get(10L, TimeUnit.SECONDS);
            if (settled) return;
        }
        throw new IllegalStateException("Riwayat masih diproses.");
    }

    /**
     * This only clears the document-response flag. It acts only when the last message is the
     * user's own prompt and already carries the flag. The presentation is kept.
     */
    private void markOrdinaryTurn124(String prompt) {
        if (transcript.isEmpty()) return;
        int last = transcript.size() - 1;
        var message = transcript.get(last);
        if (message.role().equals("user") && message.text().equals(prompt) && message.documentResponse()) {
            transcript.set(last, new NativeAssistantOverlay.Message(message.id(), message.role(), message.text(),
                    false, message.presentation()));
            trim();
        }
    }

    /**
     * This does nothing on an empty transcript or when the last message is not this user prompt.
     */
    private void markDocumentTurn115(String prompt) {
        if (transcript.isEmpty()) return;
        int last = transcript.size() - 1;
        var message = transcript.get(last);
        if (message.role().equals("user") && message.text().equals(prompt)) {
            transcript.set(last, new NativeAssistantOverlay.Message(message.id(), message.role(), message.text(),
                    true));
        }
    }

    private JSONObject attachmentContext115() {
        return NativeAssistantConversation115.attachment(document110 == null ? null : NativeSupply.obj(
                "selected", true, "name", document110.name, "kind", document110.kind,
                "coverage", document110.label().substring(Math.min(document110.label().length(),
                        document110.name.length() + 3))));
    }

    /**
     * The order of precedence is an active workflow, then the current agent step, then any visible
     * editable form field. Otherwise the task is empty.
     */
    private JSONObject activeTask115(String prompt, NativeAssistantUiBridge.Capture capture,
                                     NativeAssistantAgentController.StepContext86 step) {
        if (workflows.active()) return workflows.context115(host.route());
        if (step != null) {
            // A blank tool name falls back to the step kind.
            return NativeSupply.obj("active", true, "topic", step.topic(),
                    "tool", step.tool().isBlank() ? step.kind() : step.tool(), "route", host.route(),
                    "state", step.state(), "instruction", step.instruction());
        }
        JSONArray entries = capture == null ? null : capture.publicState().optJSONArray("entries");
        for (int index = 0; entries != null && index < entries.length(); index++) {
            if (Set.of("fill_text", "choose_option").contains(entries.optJSONObject(index).optString("type"))) {
                return NativeSupply.obj("active", true, "topic", "form", "tool", "visible-form",
                        "route", host.route(), "state", "editing",
                        "instruction", NativeAssistantLanguage82.positiveText(prompt));
            }
        }
        return NativeAssistantConversation115.activeTask(null);
    }

    private JSONObject lastResultContext115() {
        var result = lastResult115;
        if (result != null) return NativeAssistantConversation115.lastResult(result);
        // Progress is read only from an agent that has stopped. The completed > 0 check keeps a
        // 0-of-0 plan from counting as a finished result.
        var progress = agent == null || agent.active() ? null : agent.progress86();
        if (progress != null && progress.optInt("completed") > 0
                && progress.optInt("completed") == progress.optInt("total")
                && Set.of("done", "completed").contains(progress.optString("status"))) {
            return NativeAssistantConversation115.lastResult(NativeSupply.obj(
                    "topic", "task", "status", progress.optString("status"),
                    "route", host.route(), "label", progress.optString("title")));
        }
        return NativeAssistantConversation115.lastResult(null);
    }

    private void rememberResult115(String topic, JSONObject result) {
        if (result == null) return;
        // The label falls back from message to summary, then to a status-based phrase.
        var label = result.optString("message", result.optString("summary"));
        if (label.isBlank()) {
            label = result.optBoolean("isDraft") ? "Draf tersimpan"
                    : Set.of("done", "saved", "received", "completed").contains(result.optString("status"))
                    ? "Catatan tersimpan" : "Hasil pekerjaan tersedia";
        }
        lastResult115 = NativeAssistantConversation115.lastResult(NativeSupply.obj(
                "topic", topic, "status", result.optString("status", result.optString("state")),
                "route", result.optString("route"), "label", label));
    }

    private boolean taskCurrent115(NativeAssistantAgentController.StepContext86 step,
                                   String workflowId, String workflowState) {
        // With a captured step, the agent must still be on that exact step. Without one, no agent
        // task may have started since.
        if (step != null ? agent == null || !agent.currentStep86(step) : agent != null && agent.active()) return false;
        return workflowId.equals(workflows.taskId())
                && workflowState.equals(workflows.context115(host.route()).optString("state"));
    }

    private boolean releaseTask115() {
        var step = agent == null ? null : agent.currentStep86();
        var workflowState = workflows.context115(host.route()).optString("state");
        // Nothing is cancelled while a save is in flight, so the same record is not written twice.
        if (workflows.busy() || workflowState.equals("committing") || (agent != null && agent.busy())
                || (step != null && step.state().equals("executing") && !workflows.active())) {
            say("Pekerjaan sebelumnya masih diproses. Periksa hasilnya dahulu agar catatan tidak dibuat dua kali.");
            overlay.refresh();
            return false;
        }
        if (workflows.active()) workflows.text("batal");
        if (agent != null && agent.active()) agent.text("batal");
        // Both sides are checked again after "batal", because a cancel may leave work open. State
        // is reset only when both are idle.
        if (!workflows.active() && (agent == null || !agent.active())) {
            reviewingNative84();
            clearLanguageQuestion();
            pending.clear();
            wizard = false;
            awaitedLabel = "";
            return true;
        }
        say("Periksa pekerjaan yang masih terbuka sebelum memulai tugas baru.");
        overlay.refresh();
        return false;
    }

    /**
     * True means the prompt was handled here, even when it was refused. False passes it on to the
     * other handlers.
     */
    private boolean knownMulti123(String prompt) {
        if (NativeAssistantLanguage82.help(prompt) || NativeAssistantLanguage82.cancel(prompt)
                || NativeAssistantLanguage82.declined(prompt)) return false;
        var positive = NativeAssistantLanguage82.positiveText(prompt);
        var decision = NativeAssistantGoal86.analyze(positive,
                LocalDate.parse(NativeRules.today()),
                feature().site());
        // An invalid_goal falls through to the other handlers instead of being answered as a
        // clarification.
        if (decision.needsClarification() && !decision.reason().equals("invalid_goal")) {
            transcript.add(new NativeAssistantOverlay.Message(
                    UUID.randomUUID().toString(), "user", prompt, document110 != null));
            trim();
            say(NativeAssistantGoal86.manualGeometryRequested(positive)
                    ? "Rangkaian belum dimulai. Jalur, titik quarry dan koordinat harus diisi manual pada peta dahulu."
                    : decision.message());
            overlay.refresh();
            return true;
        }
        if (!decision.canRunMulti()) return false;
        transcript.add(new NativeAssistantOverlay.Message(
                UUID.randomUUID().toString(), "user", prompt, document110 != null));
        trim();
        // The prompt is recorded before the release check, so the transcript still shows it when
        // the release is refused.
        if (!releaseTask115()) return true;
        markOrdinaryTurn124(prompt);
        clearDocumentState110();
        executionPrompt84 = positive;
        executionBinding84 = binding();
        fillRounds84 = 0;
        fillStates87.clear();
        if (prepareWorkIntent90(positive)) return true;
        var plannedSteps = decision.plan().optJSONArray("steps");
        // Every planned route is checked before anything starts, so a plan with one forbidden step
        // runs none of its steps. The step number shown is 1-based.
        for (int index = 0; index < plannedSteps.length(); index++) {
            var route = plannedSteps.optJSONObject(index).optString("route");
            if (!NativeJobAccess.workRoute(feature().jobDesk(),
                    feature().authorizationJobDesk(), feature().manager(),
                    route, feature().store(), feature().site())) {
                say("Langkah " + (index + 1) + " belum tersedia pada tugas dan lokasi ini. "
                        + "Pilih tugas yang sesuai dahulu; rangkaian belum dimulai.");
                overlay.refresh();
                return true;
            }
        }
        adviceView = false;
        pending.clear();
        wizard = false;
        awaitedLabel = "";
        if (agent != null && agent.text(positive)) {
            if (agent.busy()) control84("Menyiapkan urutan pekerjaan");
            return true;
        }
        say("Rangkaian belum dapat dimulai. Sebutkan pekerjaan yang ingin dikerjakan dahulu.");
        overlay.refresh();
        return true;
    }

    @Override
    public boolean taskCompleted120() {
        var progress = agent == null || agent.active() ? null : agent.progress86();
        // hasTask and total > 0 keep an empty plan from counting as completed.
        return progress != null && progress.optBoolean("hasTask") && progress.optInt("total") > 0
                && progress.optInt("completed") == progress.optInt("total")
                && Set.of("done", "completed").contains(progress.optString("status"));
    }

    private void retainRetry122(String raw, boolean chat, boolean fill, Binding binding, String failure) {
        // The earlier retry is dropped on every new failure, even one that will not be retained.
        retry122 = null;
        // Only transient failures are worth offering a retry for.
        if (!Set.of("network_error", "service_unavailable", "empty_reply").contains(failure)) return;
        var step = agent != null ? agent.currentStep86() : null;
        var workflowState = workflows.context115(host.route()).optString("state");
        // A failure during a commit or an executing step is not kept, so a retry cannot repeat a
        // save.
        if ((agent == null || !agent.busy()) && !workflows.busy() && !workflowState.equals("committing")
                && (step == null || !step.state().equals("executing") || workflows.active())) {
            retry122 = new Retry122(raw, chat, fill, binding, step, workflows.taskId(), workflowState, document110);
        }
    }

    @Override
    public boolean canRetry122() {
        var retry = retry122;
        if (retry != null && !closed && available() && !busy()) {
            // The retry stays valid only while the workspace, route, task state and attachment are
            // unchanged. The attachment must be the same object. Otherwise the retry is discarded
            // for good.
            if (sameWorkspace(retry.binding()) && host.route().equals(retry.binding().route())
                    && taskCurrent115(retry.step(), retry.workflowId(), retry.workflowState())
                    && retry.document() == document110) {
                return true;
            }
            retry122 = null;
        }
        return false;
    }

    @Override
    public String retryLabel122() {
        return "Coba lagi";
    }

    @Override
    public void retry122() {
        if (!canRetry122()) return;
        var retry = retry122;
        // The retry is cleared before replay, so one retry can run only once.
        retry122 = null;
        if (retry.chat()) {
            specialQuestion(retry.raw());
        } else {
            planOnline115(retry.raw(), retry.fill());
        }
        overlay.refresh();
    }

    private boolean offlineDetour115(String prompt) {
        // This applies only when the modern path is offline, the prompt is not a control phrase,
        // and an attachment, agent task or workflow is open.
        if (!modern115() || online84Ready() || nativeControl115(prompt)
                || NativeAssistantLanguage82.help(prompt) || NativeAssistantLanguage82.declined(prompt)
                || (document110 == null && !(agent != null && agent.active()) && !workflows.active())) return false;
        var safe = NativeAssistantLanguage82.positiveText(prompt);
        // The \b boundaries require whole-word verbs, so longer words that merely contain one of
        // them do not match.
        if (!normal(safe).matches("(?s).*\\b(buka|catat|mencatat|tambah|menambahkan|daftar|daftarkan|mendaftarkan|"
                + "periksa|lihat|melihat|absen|buat|bikin)\\b.*")) return false;
        var plan = parseLocal115(safe);
        var steps = plan == null ? null : plan.optJSONArray("steps");
        // Only a single-step plan of an inspect, observe, tool, form or workflow kind can divert
        // the current task.
        if (steps == null || steps.length() != 1) return false;
        var step = steps.optJSONObject(0);
        if (step == null || !Set.of("inspect", "observe", "tool", "form", "workflow").contains(step.optString("kind"))) {
            return false;
        }
        var active = agent == null ? null : agent.currentStep86();
        var activeTopic = workflows.active() ? workflows.context115(host.route()).optString("topic")
                : active == null ? "" : active.topic();
        // Without an attachment, only a switch to a different topic is a detour.
        if (document110 == null && (activeTopic.isBlank() || activeTopic.equals(step.optString("topic")))) return false;
        transcript.add(new NativeAssistantOverlay.Message(
                UUID.randomUUID().toString(), "user", prompt, document110 != null));
        trim();
        newTask115(prompt, safe, "Saya buka pekerjaan yang baru diminta.");
        return true;
    }

    private boolean nativeControl115(String prompt) {
        // Factual questions are handled natively only when nothing is open.
        if (document110 == null && !(agent != null && agent.active()) && !workflows.active()
                && NativeAssistantFactualQuery100.matches(prompt)) return true;
        if (NativeAssistantLanguage82.cancel(prompt)
                || document110 == null && NativeAssistantLanguage82.confirmation(prompt)
                || NativeAssistantLanguage82.declined(prompt) && !NativeAssistantLanguage82.help(prompt)
                || NativeAssistantAuthorization83.question(prompt) && !prompt.contains(":")
                || NativeAssistantCommands81.requested(prompt)
                || Set.of("status tugas", "lihat tugas", "rencana tugas", "tugas saya", "tugasku")
                .contains(normal(prompt))) return true;
        var memory = NativeAssistantDialogue.classify(prompt).kind();
        return memory == NativeAssistantDialogue.Kind.REMEMBER || memory == NativeAssistantDialogue.Kind.RECALL
                || memory == NativeAssistantDialogue.Kind.FORGET;
    }

    private void newTask115(String prompt, String safe, String statement) {
        var task = NativeAssistantLanguage82.positiveText(prompt);
        // Blank, declined or cancelling prompts stop here, before any open work is released.
        if (task.isBlank() || NativeAssistantLanguage82.declined(prompt)
                || NativeAssistantLanguage82.cancel(prompt)) {
            say("Baik, perintah itu tidak dijalankan.");
            overlay.refresh();
            return;
        }
        if (!releaseTask115()) return;
        markOrdinaryTurn124(prompt);
        // The execution state is reset only after the release succeeds, so a refused release
        // leaves the current task unchanged.
        clearDocumentState110();
        executionPrompt84 = task;
        executionBinding84 = binding();
        fillRounds84 = 0;
        fillStates87.clear();
        if (prepareWorkIntent90(task, safe)) return;
        sayProgress120(statement);
        startLocal84(safe);
    }

}
