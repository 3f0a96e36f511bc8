package id.co.cynolin.admin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.json.JSONObject;

final class NativeAssistantController implements AutoCloseable, NativeAssistantOverlay.Host {
    interface Planner84 {
        boolean available(NativeFeatureHost feature);

        NativeAssistantOnlinePlan84.PlanResponse ask(
                NativeFeatureHost feature,
                NativeAssistantOnline.BoundScope scope,
                String question,
                NativeAssistantOnlinePlan84.Context context,
                NativeAssistantOnline.Cancellation cancellation
        );
    }

    interface Planner115 {
        boolean available(NativeFeatureHost feature);

        NativeAssistantOnlinePlan84.PlanResponse ask(
                NativeFeatureHost feature,
                NativeAssistantOnline.BoundScope scope,
                String question,
                NativeAssistantOnlinePlan84.Context context,
                JSONObject work,
                NativeAssistantOnline.Cancellation cancellation
        );
    }

    interface Host {
        Activity activity();
        View content();
        NativeFeatureHost feature();
        boolean ready();
        String route();
        long screenRevision();
        /**
         * Callers should check documentsAvailable110 first, because the default picker and PDF
         * preview throw IllegalStateException.
         */
        default boolean documentsAvailable110() { return false; }
        default void requestDocument110() { throw new IllegalStateException("Pemilih berkas belum tersedia."); }
        default void previewPdf(File file, String mode) throws Exception {
            throw new IllegalStateException("Pratinjau PDF belum tersedia pada halaman ini.");
        }
    }

    private static final int MAX_FILL_ROUNDS87 = 48;
    private static final long MIN_ONLINE_PLAN_START89 = 6_200L;
    /**
     * This is static, so every controller instance shares it and history tasks run one at a time.
     */
    private static final ExecutorService HISTORY_LANE124 = Executors.newSingleThreadExecutor();
    /**
     * Runnables posted here run on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * This is per instance and single-threaded, so background work for this controller never
     * overlaps.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    private final Host host; private final Planner84 planner84; private final NativeAssistantOverlay overlay; private final NativeAssistantExecutionBadge84 executionBadge84; private final NativeAssistantMotionOverlay85 motionOverlay85; private final NativeAssistantGoalPanel86 goalPanel86; private final NativeAssistantHistorySheet125 historySheet125; private final NativeAssistantVoice voice; private final NativeAssistantWorkflows workflows; private NativeAssistantAgentController agent;
    private Planner115 planner115;
    private final List<NativeAssistantOverlay.Message> transcript = new ArrayList<>();
    /**
     * Insertion order is kept.
     */
    private final Map<String, Pending> pending = new LinkedHashMap<>();
    private final List<NativeAssistantOverlay.Choice> languageChoices = new ArrayList<>();
    private String languageQuestion = "";
    /**
     * Insertion order is kept and duplicates are ignored.
     */
    private final Set<String> skipped = new LinkedHashSet<>();
    private String conversation = ""; private String mode = "Panduan offline";
    private String awaitedLabel = ""; private String awaitedType = ""; private String wizardRoute = "";
    private boolean wizard;
    private NativeAssistantMemory.Memory memoryData = NativeAssistantMemory.Memory.empty(); private String memoryIssue = ""; private NativeAssistantMemory.Scope memoryScope;
    private String reading = "";
    private Binding languageBinding; private Future<?> request; private NativeAssistantOnline.Cancellation onlineRequest; private long generation; private boolean closed; private boolean adviceView; private boolean busy; private int fillRounds84; private String panelScope86 = ""; private String preserveStep86 = "";
    private NativeAssistantAgentController.StepContext86 executionStep86; private Binding executionBinding84; private String executionPrompt84 = ""; private NativeAssistantUiBridge.Motion85 motion85; private String controlPhase84 = ""; private boolean requestedOpen; private NativeAssistantAgentController.StepContext86 panelStep86;
    private final Set<String> fillStates87 = new LinkedHashSet<>(); private String sourceWaitKey87 = ""; private int sourceWaitRounds87; private long sourceWaitSerial87;
    private Binding documentBinding110; private NativeAssistantDocuments110 document110; private JSONObject lastResult115;
    private volatile long lastOnlinePlanStart89; private long onlinePaceSerial89; private long workIntentSerial90;
    private Retry122 retry122;
    private final Runnable historySave124 = this::flushHistoryNow124; private final Set<String> historyRestoredIds124 = new LinkedHashSet<>(); private String historyIssue124 = ""; private String historyGreeting124 = "";
    private boolean historyBlocked124; private boolean historyClearBusy124; private long historyClearSerial124; private DeferredHistory124 historyDeferred124; private int historyLoadRetries124; private long historyLoadSerial124; private boolean historyLoaded124; private boolean historyLoading124; private HistorySnapshot124 historyPending124; private NativeAssistantChatHistory124.Scope historyScope124;
    NativeAssistantController(Host host) { this(host, null); }
    NativeAssistantController(Host host, Planner84 planner) {
        // An injected test planner is refused outside a QA build.
        if (planner != null && !NativeQaBuild.current()) throw new IllegalStateException("Planner pengujian hanya tersedia pada aplikasi uji.");
        planner84 = planner; this.host = host; overlay = new NativeAssistantOverlay(this);
        executionBadge84 = new NativeAssistantExecutionBadge84(host.activity(), this::stopControl84);
        motionOverlay85 = new NativeAssistantMotionOverlay85(host.activity());
        goalPanel86 = new NativeAssistantGoalPanel86(host.activity(), new NativeAssistantGoalPanel86.Driver() {
            @Override public JSONObject snapshot() { return goalSnapshot86(); }
            @Override public void resume() { resumePanel86(); }
        });
        historySheet125 = new NativeAssistantHistorySheet125(host.activity(), new NativeAssistantHistorySheet125.Driver() {
            // Including the load serial changes the sheet's scope on every history reload, for
            // example "abc|3" after the third.
            @Override public String scope() { return conversation + "|" + historyLoadSerial124; }
            @Override public String workspaceLabel() { return contextLabel(); }
            @Override public List<NativeAssistantOverlay.Message> messages() { return NativeAssistantController.this.messages(); }
            // A loading notice takes precedence over any stored history issue.
            @Override public String issue() { return historyLoading124 ? "Membuka riwayat percakapan…" : historyIssue124; }
            @Override public boolean canClear() { return canClearConversation125(); }
            @Override public void clearConversation() { clearConversation125(); }
            @Override public void tasks() { NativeAssistantController.this.tasks(); }
        });
        voice = new NativeAssistantVoice(host.activity(), () -> { if (!closed) overlay.refresh(); });
        workflows = new NativeAssistantWorkflows(new NativeAssistantWorkflows.Host() {
            @Override public NativeFeatureHost feature() { return host.feature(); }
            @Override public boolean ready() { return host.ready(); }
            @Override public void say(String message) { NativeAssistantController.this.say(message); }
            @Override public void changed() { overlay.refresh(); }
            // The overlay is dismissed before the camera is requested.
            @Override public void camera(String purpose) { overlay.dismiss(); feature().requestPhoto(purpose); }
            // This marks an open as requested and defers attach by 180 ms. attach presents the
            // overlay only if it is still available then.
            @Override public void present() { requestedOpen = true; ui.postDelayed(NativeAssistantController.this::attach, 180); }
            @Override public void completed(String runId, String kind, JSONObject payload) { rememberResult115(runId, payload); if (agent != null) agent.workflowCompleted(runId, kind, payload); }
        });
        agent = new NativeAssistantAgentController(new NativeAssistantAgentController.Host() {
            @Override public View content() { return host.content(); }
            @Override public NativeFeatureHost feature() { return NativeAssistantController.this.feature(); }
            @Override public boolean ready() { return host.ready(); }
            @Override public String route() { return host.route(); }
            @Override public void changed() {
                overlay.refresh();
                // panelStep86 follows the agent only while the goal panel is showing.
                if (goalPanel86.isShowing()) { panelStep86 = agent == null ? null : agent.currentStep86(); goalPanel86.refresh(); }
                // Hide the execution badge once the agent is idle and no longer drives the visible screen.
                if (agent != null && !agent.busy() && (!agent.active() || !agent.visibleExecution84())) hideControl84();
            }
            // Messages with this prefix go to sayProgress120 instead of say.
            @Override public void say(String message) { if (message.startsWith("Baik, saya bantu ")) sayProgress120(message); else NativeAssistantController.this.say(message); }
            @Override public void open(String route) { overlay.dismiss(); feature().assistantOpenRoute96(route); }
            @Override public void capturePhoto(String purpose) { overlay.dismiss(); feature().requestPhoto(purpose); }
            @Override public void present() {
                // While the agent drives the visible screen, the overlay is not reopened. Only the
                // task route is refreshed in place.
                if (agent != null && agent.visibleExecution84()) { requestedOpen = false; if (host.route().equals("assistant:task")) feature().refresh(); return; }
                requestedOpen = true; ui.postDelayed(NativeAssistantController.this::attach, 180);
            }
            // The attendance form and a quick item that feature accepts end automatic control
            // without filling. Otherwise the badge shows only while a prompt is pending, and
            // filling runs 280 ms later on the main thread.
            @Override public void openedForm84() { overlay.dismiss(); if (executionStep86 != null && executionStep86.topic().equals("attendance") && executionStep86.kind().equals("form")) { hideControl84(); return; } if (executionStep86 != null && executionStep86.tool().equals("record.create") && feature().assistantQuickItem90(executionStep86.instruction())) { hideControl84(); return; } if (!executionPrompt84.isBlank()) control84("Memeriksa halaman pekerjaan"); ui.postDelayed(NativeAssistantController.this::fillVisible84, 280); }
            @Override public void previewPdf(File file, String mode) throws Exception { overlay.dismiss(); host.previewPdf(file, mode); }
            @Override public boolean workflowActive() { return workflows.active(); }
            @Override public boolean workflowBusy() { return workflows.busy(); }
            @Override public String workflowId() { return workflows.taskId(); }
            @Override public boolean workflowText(String text) { return workflows.text(text); }
            @Override public JSONObject workflowResult(String kind, String taskId) throws Exception { return workflows.completedResult(kind, taskId); }
            @Override public boolean visibleExecution84() { return true; }
            // Pending reads and fill states of the previous step are dropped before the new step
            // is bound, so nothing carries across steps. The round count restarts at zero.
            @Override public void stepOpened86(NativeAssistantAgentController.StepContext86 step) {
                cancelPendingRead(false);
                fillStates87.clear();
                executionStep86 = step; executionPrompt84 = step.instruction(); executionBinding84 = binding(); fillRounds84 = 0;
            }
        });
    }
    /**
     * This is allowed only in a QA build, with a non-null planner, and when no Planner84 was
     * injected.
     */
    void planner115ForQa(Planner115 planner) {
        if (!NativeQaBuild.current() || planner84 != null || planner == null) throw new IllegalStateException("Planner pengujian hanya tersedia pada aplikasi uji.");
        planner115 = planner;
    }
    /**
     * This is true unless a test Planner84 was injected.
     */
    private boolean modern115() { return planner84 == null; }
    /**
     * After close this does nothing. The scope is refreshed only when the host is ready. An active
     * control phase re-shows its badge on reattach, and a requested open happens once, then the
     * flag is cleared.
     */
    void attach() {
        if (closed) return; if (host.ready()) refreshScope();
        overlay.attach(); if (!controlPhase84.isBlank()) executionBadge84.show(controlPhase84); if (requestedOpen && available()) { requestedOpen = false; overlay.present(); }
    }
    /**
     * The agent gets the photo first. Workflows see it only when the agent is null or returns
     * false.
     */
    boolean onPhoto(String purpose, JSONObject result) { if (closed) return false; if (available()) refreshScope(); return (agent != null && agent.photo(purpose, result)) || workflows.photo(purpose, result); }
    /**
     * Only purposes prefixed "agent:photo:" reach the agent. Every other purpose, including null,
     * goes to workflows.
     */
    void cameraCancelled(String purpose) { if (!closed) { if (purpose != null && purpose.startsWith("agent:photo:") && agent != null) agent.cameraCancelled(purpose); else workflows.cameraCancelled(purpose); } }
    boolean onBack() { return overlay.onBack(); }
    /**
     * History is flushed before the overlay and panels close. The execution step is cleared as in
     * reviewingNative84, but the fill round count is kept.
     */
    void pause() { flushHistoryNow124(); historySheet125.hide(); workIntentSerial90++; voice.stop(); overlay.dismiss(); goalPanel86.hide(); executionStep86 = null; executionPrompt84 = ""; executionBinding84 = null; cancelPendingRead(false); }
    /**
     * The step prefix appears only for multi-step goals. With index 1 of total 3 and phase
     * "Memeriksa halaman pekerjaan", this gives "Langkah 2 dari 3 · Memeriksa halaman pekerjaan".
     * The overlay bubble stays suppressed until hideControl84 runs.
     */
    private void control84(String phase) { NativeAssistantAgentController.StepContext86 step = executionStep86; controlPhase84 = step != null && step.total() > 1 ? "Langkah " + (step.index() + 1) + " dari " + step.total() + " · " + phase : phase; overlay.suppressBubble87(true); executionBadge84.show(controlPhase84); }
    private void hideControl84() { controlPhase84 = ""; executionBadge84.hide(); overlay.suppressBubble87(false); }
    boolean controlVisible84() { return executionBadge84.isShowing(); }
    void reviewingNative84() { executionStep86 = null; executionPrompt84 = ""; executionBinding84 = null; fillRounds84 = 0; cancelPendingRead(false); }
    /**
     * This does nothing after close. Otherwise it tells the user both in chat and through a
     * feature message.
     */
    private void stopControl84() { if (closed) return; workIntentSerial90++; reviewingNative84(); if (agent != null) agent.stopVisibleNavigation84(); say("Kendali otomatis dihentikan. Periksa isian yang sudah tampil pada halaman ini."); feature().message("AI berhenti. Kendali kembali kepadamu."); }
    void stopSource87() { stopControl84(); }
    /**
     * The conversation scope is recorded at open so the snapshot can reject a panel left open
     * across a scope change.
     */
    @Override public void tasks() { if (!available()) return; reviewingNative84(); overlay.dismiss(); panelScope86 = conversationScope(); panelStep86 = agent == null ? null : agent.currentStep86(); goalPanel86.show(); }
    /**
     * The panel's scope is compared only when it is non-blank; if it differs from the current
     * conversation scope, a fixed inactive snapshot is returned. Resume is offered only while the
     * step captured when the panel opened is still the agent's current step and nothing is busy.
     */
    private JSONObject goalSnapshot86() { if (closed || agent == null || !panelScope86.isBlank() && !panelScope86.equals(conversationScope())) return NativeSupply.obj("active", false, "title", "Buka kembali tugas pada akun dan lokasi yang aktif.", "canResume", false); JSONObject out = agent.progress86(); NativeAssistantAgentController.StepContext86 current = agent.currentStep86(); NativeJson.put(out, "busy", busy()); NativeJson.put(out, "canResume", panelStep86 != null && panelStep86.equals(current) && !busy()); NativeJson.put(out, "guidance", out.optBoolean("active") ? "Lanjutkan untuk membuka langkah yang tertunda. Isian yang sudah ada dipertahankan; periksa nilainya sebelum menyimpan." : out.optInt("total") > 0 ? "Buka halaman pekerjaan untuk melihat hasil langkah yang sudah diperiksa." : "Sebutkan tujuanmu melalui chat, misalnya catat barang masuk lalu periksa stok."); return out; }
    /**
     * Resume needs an exact scope match. It posts the step captured now, not whatever step is
     * current 180 ms later.
     */
    private void resumePanel86() { NativeAssistantAgentController.StepContext86 step = panelStep86; if (closed || step == null || !panelScope86.equals(conversationScope())) return; ui.postDelayed(() -> resumeGoal86(step), 180); }
    /**
     * Each pending action gets a random UUID id and starts unreviewed. Its title falls back to
     * "Bantuan pekerjaan".
     */
    private static final class Pending { final String id = UUID.randomUUID().toString(); final JSONObject action; final Binding binding; final NativeAssistantUiBridge.Capture capture; boolean reviewed;
        final String title; final String detail; Pending(JSONObject action, Binding binding, NativeAssistantUiBridge.Capture capture) {
            this.action = NativeJson.copy(action); this.binding = binding; this.capture = capture; title = action.optString("title", "Bantuan pekerjaan"); detail = describe(action);
    } }
}
