/*
 * Implements the overlay host for one screen's assistant. In request it picks the handler for each
 * message: a fixed local reply, the offline answer engine, a workflow, the multi-step agent, a
 * document question or an online planner. Each is tried only after the earlier ones decline.
 * Online fills run as a loop: a planner returns field actions, animateFill plays them, and
 * fillVisible plans again until nothing applies, a form state repeats or 48 rounds pass. Chat
 * history is loaded, saved and cleared on a static lane shared by every instance. refreshScope
 * must run before user-driven work, because a workspace change resets the transcript, proposals,
 * memory and history.
 */
package id.co.cynolin.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Connects the assistant overlay to the current screen. Every background request captures a
 * generation token and a Binding, and its result is applied on the main thread only while both
 * still match.
 *
 * Drives the in-app assistant chat. All state here is changed on the main thread, and background
 * answers come back through ui.post, where they are checked against generation before being used.
 *
 * Coordinates the assistant overlay, local workflows and online planning. State is changed on the
 * main thread through ui. The single-thread executor runs online plan requests one at a time.
 */
final class NativeAssistantController implements AutoCloseable, NativeAssistantOverlay.Host {
    /**
     * Test planner given to the two-argument constructor, and only accepted in QA builds. While it
     * is set, modern() is false, so planOnline84 runs its own older request path and onlineReady
     * asks this planner whether it is available.
     */
    interface Planner84 {
        boolean available(NativeFeatureHost feature);

        NativeAssistantOnlinePlan.PlanResponse ask(
                NativeFeatureHost feature,
                NativeAssistantOnline.BoundScope scope,
                String question,
                NativeAssistantOnlinePlan.Context context,
                NativeAssistantOnline.Cancellation cancellation
        );
    }

    /**
     * Second test planner, installed by plannerForQa. planOnline115 calls it in place of
     * NativeAssistantOnlinePlan.ask115 and passes it the conversation capture as the extra work
     * object. Its plan, answer and clarify replies are then run through validate115 before use.
     */
    interface Planner115 {
        boolean available(NativeFeatureHost feature);

        NativeAssistantOnlinePlan.PlanResponse ask(
                NativeFeatureHost feature,
                NativeAssistantOnline.BoundScope scope,
                String question,
                NativeAssistantOnlinePlan.Context context,
                JSONObject work,
                NativeAssistantOnline.Cancellation cancellation
        );
    }

    /**
     * Screen that owns the assistant. route() and screenRevision() go into every Binding, and
     * current() treats a change in either as a different screen, so results captured before the
     * change are dropped. ready() gates scope refreshes, history loads and available().
     */
    interface Host {
        Activity activity();
        View content(); NativeFeatureHost feature();
        boolean ready(); String route();
        long screenRevision();
        /**
         * Hosts without a file picker report no document support, so canAttachDocument stays
         * false on those screens.
         */
        default boolean documentsAvailable(){return false;}
        /**
         * If this is reached anyway, attachDocument catches the exception and shows its message
         * in the transcript.
         */
        default void requestDocument(){throw new IllegalStateException("Pemilih berkas belum tersedia.");}
        /**
         * The agent's previewPdf callback dismisses the overlay and then calls this. On hosts that
         * keep the default, the exception goes back to the agent's caller, because that callback
         * also declares throws Exception.
         */
        default void previewPdf(File file,String title) throws Exception{throw new IllegalStateException("Pratinjau PDF belum tersedia pada halaman ini.");}
    }

    private static final int MAX_FILL_ROUNDS = 48;
    private static final long MIN_ONLINE_PLAN_START = 6_200L;
    /**
     * Minimum gap between the starts of two online plan requests, counted from
     * lastOnlinePlanStart. Example: a request started 2,000 ms ago gives waitForOnlinePace a delay
     * of 6,200 − 2,000 = 4,200 ms before the new one is retried.
     */
    private static final long ONLINE_PLAN_INTERVAL_MS = 6_200L;
    /**
     * Static, so every controller instance shares this one thread. History loads, saves and clears
     * run strictly in submission order, which lets clearConversation125 queue a final save ahead
     * of the clear. close shuts down only work, not this lane.
     */
    private static final ExecutorService HISTORY_LANE = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Per-instance lane for brain answers, document reads and analysis, diagnostics and online
     * plans, run one at a time. The latest Future is kept in request so cancelPendingRead can
     * interrupt it. close queues NativeAssistantBrain.close as the last task and then shuts the
     * lane down.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    /**
     * agent is assigned last in the constructor, while callbacks wired earlier already refer to
     * it, so the code checks agent for null before most uses.
     */
    private final Host host; private final Planner84 planner84; private final NativeAssistantOverlay overlay; private final NativeAssistantExecutionBadge executionBadge; private final NativeAssistantMotionOverlay motionOverlay; private final NativeAssistantGoalPanel goalPanel; private final NativeAssistantHistorySheet historySheet; private final NativeAssistantVoice voice; private final NativeAssistantWorkflows workflows; private NativeAssistantAgentController agent;
    private Planner115 planner115;
    /**
     * Visible chat, capped at 40 messages by trim. Every say, sayProgress and sayDocument call
     * goes through trim, which also schedules a history save.
     */
    private final List<NativeAssistantOverlay.Message> transcript = new ArrayList<>();
    /**
     * Proposals from the offline brain, diagnostics and memory-based resume, keyed by Pending.id.
     * The LinkedHashMap keeps arrival order, so actions() lists cards in the order they were
     * added. Most new turns clear it.
     */
    private final Map<String, Pending> pending = new LinkedHashMap<>();
    /**
     * Meaning options from NativeAssistantLanguage.ambiguity. While the list is not empty,
     * choices() and actions() show nothing else, and the next typed message is matched against
     * these options in request. languageBinding records the screen as it was when the question was
     * asked.
     */
    private final List<NativeAssistantOverlay.Choice> languageChoices = new ArrayList<>();
    private String languageQuestion = "";
    /**
     * Labels the user passed over with "lewati" in the fill wizard. firstEmpty ignores them, and
     * request removes them from the captured entries. The set is cleared when the wizard's route
     * changes.
     */
    private final Set<String> skipped = new LinkedHashSet<>();
    /**
     * conversation holds the conversationScope string the transcript belongs to. refreshScope
     * resets everything when the current scope differs. An empty value forces a reset on the next
     * refreshScope.
     */
    private String conversation = ""; private String mode = "Panduan offline";
    /**
     * Field the wizard is waiting on. A reply that does not start with a command verb is rewritten
     * into an "isi" or "pilih" command for this label. awaitedType picks which verb is used.
     */
    private String awaitedLabel = ""; private String awaitedType = ""; private String wizardRoute = "";
    private boolean wizard;
    private NativeAssistantMemory.Memory memoryData = NativeAssistantMemory.Memory.empty(); private String memoryIssue = ""; private NativeAssistantMemory.Scope memoryScope;
    /**
     * Tag for the in-flight job: "online", "diagnostics", "plan84", "fill84", "motion85" or a
     * "document-" prefix. presence, status, cancel and documentMode read it to choose text and to
     * decide what to cancel.
     */
    private String reading = "";
    /**
     * generation advances whenever work starts or is cancelled. Each background callback keeps the
     * value it started with and does nothing once the two differ. busy covers only this class's
     * own job, while busy() adds history, workflows and agent.
     */
    private Binding languageBinding; private Future<?> request; private NativeAssistantOnline.Cancellation onlineRequest; private long generation; private boolean closed; private boolean adviceView; private boolean busy; private int fillRounds; private String panelScope = ""; private String preserveStep = "";
    /**
     * A non-empty controlPhase means the execution badge is showing and the overlay bubble is
     * suppressed; attach shows the badge again. requestedOpen makes the next available attach
     * present the overlay once.
     */
    private NativeAssistantAgentController.StepContext executionStep; private Binding executionBinding; private String executionPrompt = ""; private NativeAssistantUiBridge.Motion motion85; private String controlPhase = ""; private boolean requestedOpen; private NativeAssistantAgentController.StepContext panelStep;
    /**
     * fillStates holds fingerprints of form states already sent during the current fill sequence,
     * and a repeat ends the loop. The sourceWait fields track polling in waitForSourceFocus.
     */
    private final Set<String> fillStates = new LinkedHashSet<>(); private String sourceWaitKey = ""; private int sourceWaitRounds; private long sourceWaitSerial;
    private Binding documentBinding; private NativeAssistantDocuments document110; private JSONObject lastResult115;
    /**
     * lastOnlinePlanStart is volatile because the work thread writes it and the main thread reads
     * it. onlinePaceSerial retires older pace retries. workIntentSerial advances on each
     * remembered message, pause, stop and cancel, which stops a workspace switch begun by
     * prepareWorkIntent from resubmitting its message.
     */
    private volatile long lastOnlinePlanStart; private long onlinePaceSerial; private long workIntentSerial;
    /**
     * Last transient online failure, offered to the user as a retry. It is cleared by every
     * remembered message, by cancelPendingRead, by clearing the conversation, and by canRetry once
     * the stored state no longer matches.
     */
    private Retry retry122;
    /**
     * historySave is posted 300 ms after each transcript change, and each new post replaces the
     * earlier one. historyRestoredIds keeps ids of loaded messages that are still in the
     * transcript. historyGreeting is the welcome message id, which is left out when loaded history
     * is merged in.
     */
    private final Runnable historySave = this::flushHistoryNow; private final Set<String> historyRestoredIds = new LinkedHashSet<>(); private String historyIssue = ""; private String historyGreeting = "";
    /**
     * historyLoadSerial and historyClearSerial let late lane results be ignored after a scope
     * change, a new load or close. historyBlocked stops all saving after a failed load or save,
     * until history125 starts a reload.
     */
    private boolean historyBlocked; private boolean historyClearBusy; private long historyClearSerial; private DeferredHistory historyDeferred; private int historyLoadRetries; private long historyLoadSerial; private boolean historyLoaded; private boolean historyLoading; private HistorySnapshot historyPending; private NativeAssistantChatHistory.Scope historyScope;
    /**
     * Production constructor: with no test planner, modern() is true.
     */
    NativeAssistantController(Host host) { this(host, null); }
    NativeAssistantController(Host host, Planner84 planner) {
        // Outside QA builds a planner is refused before any field is set, so those builds always
        // take the modern online path.
        if (planner != null && !NativeQaBuild.current()) throw new IllegalStateException("Planner pengujian hanya tersedia pada aplikasi uji.");
        planner84 = planner; this.host = host; overlay = new NativeAssistantOverlay(this);
        // The badge's stop control calls stopControl, which hands the screen back to the user.
        executionBadge = new NativeAssistantExecutionBadge(host.activity(), this::stopControl);
        motionOverlay = new NativeAssistantMotionOverlay(host.activity());
        goalPanel = new NativeAssistantGoalPanel(host.activity(), new NativeAssistantGoalPanel.Driver() {
            @Override public JSONObject snapshot() { return goalSnapshot(); }
            @Override public void resume() { resumePanel(); }
        });
        historySheet = new NativeAssistantHistorySheet(host.activity(), new NativeAssistantHistorySheet.Driver() {
            // Key the history sheet uses to tell conversations apart. Because it joins
            // conversation and historyLoadSerial, both a workspace change and a new load attempt
            // give a different key, for example "…|3" after the third load.
            @Override public String scope() { return conversation + "|" + historyLoadSerial; }
            @Override public String workspaceLabel() { return contextLabel(); }
            @Override public List<NativeAssistantOverlay.Message> messages() { return NativeAssistantController.this.messages(); }
            @Override public String issue() { return historyLoading ? "Membuka riwayat percakapan…" : historyIssue; }
            @Override public boolean canClear() { return canClearConversation(); }
            @Override public void clearConversation() { clearConversation125(); }
            @Override public void tasks() { NativeAssistantController.this.tasks(); }
        });
        voice = new NativeAssistantVoice(host.activity(), () -> { if (!closed) overlay.refresh(); });
        workflows = new NativeAssistantWorkflows(new NativeAssistantWorkflows.Host() {
            @Override public NativeFeatureHost feature() { return host.feature(); }
            @Override public boolean ready() { return host.ready(); }
            @Override public void say(String message) { NativeAssistantController.this.say(message); }
            @Override public void changed() { overlay.refresh(); }
            @Override public void camera(String purpose) { overlay.dismiss(); feature().requestPhoto(purpose); }
            // Opening is delayed 180 ms and goes through attach, so the overlay appears only if
            // the controller is still open and available by then.
            @Override public void present() { requestedOpen = true; ui.postDelayed(NativeAssistantController.this::attach, 180); }
            // The result is stored as lastResult115, which feeds later online context, and only
            // then is the agent told the workflow finished.
            @Override public void completed(String runId, String kind, JSONObject payload) { rememberResult(runId, payload); if (agent != null) agent.workflowCompleted(runId, kind, payload); }
        });
        agent = new NativeAssistantAgentController(new NativeAssistantAgentController.Host() {
            @Override public View content() { return host.content(); }
            @Override public NativeFeatureHost feature() { return NativeAssistantController.this.feature(); }
            @Override public boolean ready() { return host.ready(); }
            @Override public String route() { return host.route(); }
            @Override public void changed() {
                overlay.refresh();
                // panelStep follows the agent only while the goal panel is showing.
                if (goalPanel.isShowing()) { panelStep = agent == null ? null : agent.currentStep(); goalPanel.refresh(); }
                // Hide the execution badge once the agent is idle and no longer drives the visible screen.
                if (agent != null && !agent.busy() && (!agent.active() || !agent.visibleExecution())) hideControl();
            }
            // Messages with this prefix go to sayProgress instead of say.
            @Override public void say(String message) { if (message.startsWith("Baik, saya bantu ")) sayProgress(message); else NativeAssistantController.this.say(message); }
            @Override public void open(String route) { overlay.dismiss(); feature().assistantOpenRoute(route); }
            @Override public void capturePhoto(String purpose) { overlay.dismiss(); feature().requestPhoto(purpose); }
            @Override public void present() {
                // While the agent drives the visible screen, the overlay is not reopened; on the
                // task route the feature is refreshed instead. agent.visibleExecution() here is
                // the agent's own method, not this host's visibleExecution below.
                if (agent != null && agent.visibleExecution()) { requestedOpen = false; if (host.route().equals("assistant:task")) feature().refresh(); return; }
                requestedOpen = true; ui.postDelayed(NativeAssistantController.this::attach, 180);
            }
            // When a form opens, an attendance form step stops automation at once, and a
            // record.create step that the feature handles as a quick item also stops. Otherwise
            // the badge is shown if there is a prompt, and fillVisible runs 280 ms later to start
            // the online fill loop.
            @Override public void openedForm() { overlay.dismiss(); if (executionStep != null && executionStep.topic().equals("attendance") && executionStep.kind().equals("form")) { hideControl(); return; } if (executionStep != null && executionStep.tool().equals("record.create") && feature().assistantQuickItem(executionStep.instruction())) { hideControl(); return; } if (!executionPrompt.isBlank()) control84("Memeriksa halaman pekerjaan"); ui.postDelayed(NativeAssistantController.this::fillVisible, 280); }
            @Override public void previewPdf(File file, String mode) throws Exception { overlay.dismiss(); host.previewPdf(file, mode); }
            @Override public boolean workflowActive() { return workflows.active(); }
            @Override public boolean workflowBusy() { return workflows.busy(); }
            @Override public String workflowId() { return workflows.taskId(); }
            @Override public boolean workflowText(String text) { return workflows.text(text); }
            @Override public JSONObject workflowResult(String kind, String taskId) throws Exception { return workflows.completedResult(kind, taskId); }
            @Override public boolean visibleExecution() { return true; }
            // Each new step starts a fresh fill sequence: in-flight work is cancelled quietly, old
            // fingerprints are dropped, and the step's instruction and the current binding become
            // the fill target, with the round count back at 0.
            @Override public void stepOpened(NativeAssistantAgentController.StepContext step) {
                cancelPendingRead(false);
                fillStates.clear();
                executionStep = step; executionPrompt = step.instruction(); executionBinding = binding(); fillRounds = 0;
            }
        });
    }
    /**
     * Only allowed in QA builds when no Planner84 was given, so the two test planners never both
     * apply. A null planner is refused as well.
     */
    void plannerForQa(Planner115 planner) {
        if (!NativeQaBuild.current() || planner84 != null || planner == null) throw new IllegalStateException("Planner pengujian hanya tersedia pada aplikasi uji.");
        planner115 = planner;
    }
    /**
     * planner84 can only be non-null in QA builds, so modern() is false only there.
     */
    private boolean modern() { return planner84 == null; }
    /**
     * Scope is refreshed only when the host is ready. requestedOpen is used up only when
     * available() holds, so a request made while the screen is not ready waits for a later attach.
     */
    void attach() {
        if (closed) return; if (host.ready()) refreshScope();
        overlay.attach(); if (!controlPhase.isBlank()) executionBadge.show(controlPhase); if (requestedOpen && available()) { requestedOpen = false; overlay.present(); }
    }
    /**
     * The agent gets the photo first, and the workflows see it only when the agent declines. A
     * closed controller reports it as unhandled.
     */
    boolean onPhoto(String purpose, JSONObject result) { if (closed) return false; if (available()) refreshScope(); return (agent != null && agent.photo(purpose, result)) || workflows.photo(purpose, result); }
    /**
     * Purposes starting with "agent:photo:" go to the agent when one exists; every other
     * cancellation goes to the workflows.
     */
    void cameraCancelled(String purpose) { if (!closed) { if (purpose != null && purpose.startsWith("agent:photo:") && agent != null) agent.cameraCancelled(purpose); else workflows.cameraCancelled(purpose); } }
    boolean onBack() { return overlay.onBack(); }
    /**
     * History is flushed before the overlay and panels close. The execution step is cleared as in
     * reviewingNative, but the fill round count is kept.
     */
    void pause() { flushHistoryNow(); historySheet.hide(); workIntentSerial++; voice.stop(); overlay.dismiss(); goalPanel.hide(); executionStep = null; executionPrompt = ""; executionBinding = null; cancelPendingRead(false); }
    /**
     * The step prefix appears only for multi-step goals. With index 1 of total 3 and phase
     * "Memeriksa halaman pekerjaan", this gives "Langkah 2 dari 3 · Memeriksa halaman pekerjaan".
     * The overlay bubble stays suppressed until hideControl runs.
     */
    private void control84(String phase) { NativeAssistantAgentController.StepContext step = executionStep; controlPhase = step != null && step.total() > 1 ? "Langkah " + (step.index() + 1) + " dari " + step.total() + " · " + phase : phase; overlay.suppressBubble(true); executionBadge.show(controlPhase); }
    /**
     * Clearing controlPhase stops attach from showing the badge again, and the overlay bubble is
     * released.
     */
    private void hideControl() { controlPhase = ""; executionBadge.hide(); overlay.suppressBubble(false); }
    boolean controlVisible() { return executionBadge.isShowing(); }
    /**
     * Dropping the execution prompt and binding leaves fillVisible nothing to continue.
     * cancelPendingRead(false) advances generation, so results still in flight are discarded
     * without a message.
     */
    void reviewingNative() { executionStep = null; executionPrompt = ""; executionBinding = null; fillRounds = 0; cancelPendingRead(false); }
    /**
     * workIntentSerial is advanced first, so a pending workspace switch from prepareWorkIntent
     * will not resubmit its message after the user took control back.
     */
    private void stopControl() { if (closed) return; workIntentSerial++; reviewingNative(); if (agent != null) agent.stopVisibleNavigation(); say("Kendali otomatis dihentikan. Periksa isian yang sudah tampil pada halaman ini."); feature().message("AI berhenti. Kendali kembali kepadamu."); }
    void stopSource() { stopControl(); }
    /**
     * panelScope is captured when the panel opens. If the workspace changes while it is showing,
     * goalSnapshot shows a neutral state and resumePanel does nothing.
     */
    @Override public void tasks() { if (!available()) return; reviewingNative(); overlay.dismiss(); panelScope = conversationScope(); panelStep = agent == null ? null : agent.currentStep(); goalPanel.show(); }
    /**
     * When panelScope is set and no longer matches the current scope, a fixed inactive snapshot is
     * returned. Otherwise the agent's progress is extended with busy, canResume and guidance.
     * canResume holds only while the step seen when the panel opened is still the agent's current
     * step and nothing is busy.
     */
    private JSONObject goalSnapshot() { if (closed || agent == null || !panelScope.isBlank() && !panelScope.equals(conversationScope())) return NativeSupply.obj("active", false, "title", "Buka kembali tugas pada akun dan lokasi yang aktif.", "canResume", false); JSONObject out = agent.progress86(); NativeAssistantAgentController.StepContext current = agent.currentStep(); NativeJson.put(out, "busy", busy()); NativeJson.put(out, "canResume", panelStep != null && panelStep.equals(current) && !busy()); NativeJson.put(out, "guidance", out.optBoolean("active") ? "Lanjutkan untuk membuka langkah yang tertunda. Isian yang sudah ada dipertahankan; periksa nilainya sebelum menyimpan." : out.optInt("total") > 0 ? "Buka halaman pekerjaan untuk melihat hasil langkah yang sudah diperiksa." : "Sebutkan tujuanmu melalui chat, misalnya catat barang masuk lalu periksa stok."); return out; }
    /**
     * The step is captured now, and resumeGoal runs 180 ms later with it. resumeGoal checks again
     * that the agent still considers that step current.
     */
    private void resumePanel() { NativeAssistantAgentController.StepContext step = panelStep; if (closed || step == null || !panelScope.equals(conversationScope())) return; ui.postDelayed(() -> resumeGoal(step), 180); }
    /**
     * One proposal card. reviewed must be true before action() will apply it; proposals of a known
     * type are marked reviewed as soon as validate passes. binding and capture fix the screen it
     * was made for, and the widget actions run against that capture.
     */
    private static final class Pending {
        final String id = UUID.randomUUID().toString();
        final JSONObject action;
        final Binding binding;
        final NativeAssistantUiBridge.Capture capture;
        final String title;
        final String detail;
        boolean reviewed;

        Pending(JSONObject action, Binding binding, NativeAssistantUiBridge.Capture capture) {
            this.action = NativeJson.copy(action);
            this.binding = binding;
            this.capture = capture;
            this.title = action.optString("title", "Bantuan pekerjaan");
            this.detail = describe(action);
        }
    }

        /**
         * Refuses with a message if anything is busy or the step is no longer the agent's current
         * one. preserveStep is set to this step, so fills for it keep values already on the form.
         * If resume86 fails, the execution state set here is dropped again.
         */
        private void resumeGoal(NativeAssistantAgentController.StepContext step){
        if(closed||!available()||busy()||agent==null||!agent.currentStep(step)){feature().message("Tugas berubah. Buka Tugas saya untuk melihat langkah terbaru.");return;}
        overlay.dismiss();fillStates.clear();preserveStep=step.stepId();executionStep=step;executionPrompt=step.instruction();executionBinding=binding();fillRounds=0;
        if(!agent.resume86(step)){reviewingNative();feature().message("Periksa hasil langkah yang sama sebelum melanjutkan.");}
    }
    private NativeFeatureHost feature(){return host.feature();}
    @Override public Activity activity(){return host.activity();}
    /**
     * Joins the service origin and account id. Any exception, for example from a store without an
     * account, gives "signed-out" instead.
     */
    @Override public String accountScope(){try{return NativeAccountStorage.serviceOrigin(feature().store().context())+"|"+feature().accountId();}catch(Exception ignored){return "signed-out";}}
    /**
     * Scope string made of account, site, job desk, authorization job desk, manager flag and the
     * site's data generation, which is 0 when no site is chosen. A change in any part yields a new
     * string and makes refreshScope reset the conversation.
     */
    private String conversationScope(){String site=feature().site();long version=site.isBlank()?0L:NativeSiteDataLifecycle.generation(feature().store(),site);return accountScope()+"|"+site+"|"+feature().jobDesk()+"|"+feature().authorizationJobDesk()+"|"+feature().manager()+"|"+version;}

    /**
     * Called before most user-driven work. A document chosen in another workspace is dropped
     * first. A history scope that is no longer current blanks conversation, so the reset below
     * runs even when the scope string looks the same.
     */
    private void refreshScope(){
        if(document110!=null&&!sameWorkspace(documentBinding)){if(reading.startsWith("document-"))cancelPendingRead(false);clearDocumentState();}
        if(historyScope!=null&&!historyLoading&&!historyScope.current(feature()))conversation="";
        String next=conversationScope(); if(next.equals(conversation))return;
        // flushHistoryNow has to run before the fields are reset: it saves the old scope's pending
        // snapshot, and the following statements clear historyPending, which would otherwise lose
        // it. Both serials advance, so old loads and clears are ignored.
        flushHistoryNow();historySheet.hide();historyLoadSerial++;historyClearSerial++;historyScope=null;historyPending=null;historyDeferred=null;historyLoading=false;historyLoaded=false;historyBlocked=false;historyClearBusy=false;historyIssue="";historyGreeting="";historyRestoredIds.clear();historyLoadRetries=0;
        // Work started for the old workspace is cancelled without a message, so its results cannot
        // land in the new transcript.
        goalPanel.hide();fillStates.clear();executionStep=null;panelStep=null;panelScope="";preserveStep="";cancelPendingRead(false);
        // Memory is loaded only when the host is ready and an account id exists; a failure is kept
        // as memoryIssue. The greeting is added before startHistoryLoad, so the merge can
        // recognise its id and leave it out.
        clearLanguageQuestion();adviceView=false;conversation=next;transcript.clear();pending.clear();lastResult115=null;retry122=null;wizard=false;awaitedLabel="";skipped.clear();mode="Panduan offline";memoryScope=null;memoryData=NativeAssistantMemory.Memory.empty();memoryIssue="";voice.enable(false);if(host.ready()&&!feature().accountId().isBlank())try{memoryScope=NativeAssistantMemory.capture(feature());memoryData=NativeAssistantMemory.load(feature().store().context(),memoryScope);}catch(Exception e){memoryIssue=human(e);}welcomeHistory();workflows.reset();if(agent!=null)agent.reset();startHistoryLoad(next);
    }

    /**
     * If the site label cannot be looked up, the raw site value is shown.
     */
    @Override public String contextLabel(){String site=feature().site();try{site=NativeSites.label(feature().store(),site);}catch(Exception ignored){}return site+" \u00b7 "+NativeJobDesk.displayLabel(feature().jobDesk());}
    /**
     * busy() combines history load or clear, this class's own job, workflows and agent. choices()
     * returns nothing while a document is attached, then the language choices if there are any,
     * then the agent's choices.
     */
    @Override public List<NativeAssistantOverlay.Message> messages(){return List.copyOf(transcript);} @Override public boolean busy(){return historyLoading||historyClearBusy||busy||workflows.busy()||(agent!=null&&agent.busy());} @Override public List<NativeAssistantOverlay.Choice> choices(){if(document110!=null)return List.of();if(!languageChoices.isEmpty())return List.copyOf(languageChoices);return agent==null?List.of():agent.choices();}
    /**
     * A language choice is accepted only while the screen matches the one it was offered on. An
     * agent choice must still be in the agent's current list; any other choice is rejected with a
     * message.
     */
    @Override public void choose(NativeAssistantOverlay.Choice option){
        if(languageChoices.contains(option)){if(languageBinding==null||!current(languageBinding)){clearLanguageQuestion();say("Pilihan sudah berubah. Sebutkan kembali pekerjaanmu.");overlay.refresh();return;}clearLanguageQuestion();request(option.answer(),true,option.label());return;}
        if(agent!=null&&agent.choices().contains(option))request(option.answer(),true,option.label());else{say("Pilihan sudah berubah. Gunakan pilihan yang sedang tampil.");overlay.refresh();}
    }
    @Override public boolean canAttachPhoto(){return agent!=null&&agent.canAttachPhoto();}
    /**
     * Field editing is hidden while a document is attached or being read.
     */
    @Override public List<NativeAssistantOverlay.Choice> editFields(){return document110!=null||reading.startsWith("document-")?List.of():agent==null?List.of():agent.editFields();}
    @Override public void edit(NativeAssistantOverlay.Choice field){if(agent!=null)agent.edit(field);}
    /**
     * An attached document's preview image takes precedence over agent attachments. A document
     * without an image shows none.
     */
    @Override public List<NativeAssistantOverlay.Attachment> attachments(){if(document110!=null){File image=document110.previewImage();return image==null?List.of():List.of(new NativeAssistantOverlay.Attachment(document110.name,image));}return agent==null?List.of():agent.attachments();}
    @Override public void attachPhoto(){if(agent!=null)agent.attachPhoto();}
    @Override public boolean canAttachDocument(){return host.documentsAvailable()&&available()&&!busy();}
    @Override public boolean documentMode(){return document110!=null||reading.startsWith("document-");}
    @Override
    public String documentLabel110(){
        return document110 == null ? "" : document110.label();
    }
    @Override
    public void previewDocument() {
        if (document110 != null) {
            NativeHelp.showText(
                    activity(),
                    "Isi berkas",
                    document110.previewText(),
                    host.content()
            );
        }
    }
    @Override
    public boolean hasNextDocument() {
        return document110 != null
                && document110.hasNext();
    }
    /**
     * refreshScope runs before the picker opens, so the picked file is later checked against the
     * workspace as it is now. The default Host.requestDocument throws, and its message is shown in
     * the chat.
     */
    @Override public void attachDocument(){if(!canAttachDocument())return;try{refreshScope();clearLanguageQuestion();host.requestDocument();}catch(Exception error){say(human(error));overlay.refresh();}}
    @Override public void clearDocument(){if(reading.startsWith("document-"))cancelPendingRead(false);clearDocumentState();overlay.refresh();}
    /**
     * The field is cleared before the old document is closed, so no later call can reach a closed
     * document through document110.
     */
    private void clearDocumentState(){NativeAssistantDocuments old=document110;document110=null;documentBinding=null;if(old!=null)old.close();}
    /**
     * Returns false for a stale token. When the workspace changed, it also discards the document,
     * resets to the new scope and refreshes the overlay, so the caller only has to drop its
     * result.
     */
    private boolean documentReadCurrent(long token,Binding binding){if(closed||token!=generation)return false;if(!sameWorkspace(binding)){cancelPendingRead(false);clearDocumentState();if(available())refreshScope();overlay.refresh();return false;}return true;}
    /**
     * The scope JSON sent with the picker request must still match the feature; otherwise the user
     * is asked to pick again. Selection is refused while anything is busy.
     */
    void documentSelected(Uri uri,JSONObject scope){
        if(closed||!available())return;try{NativeAssistantAgentTools.requireScope(feature(),scope);}catch(Exception error){say("Akun atau tugas berubah. Pilih berkas kembali pada akun yang aktif.");overlay.refresh();return;}
        // Starting a read cancels any execution and language question, and advancing generation
        // retires earlier requests.
        if(busy()){say("Tunggu proses yang sedang berjalan, lalu pilih berkas kembali.");overlay.refresh();return;}refreshScope();clearDocumentState();clearLanguageQuestion();reviewingNative();Binding binding=binding();long token=++generation;Context context=feature().store().context();busy=true;reading="document-load110";overlay.refresh();
    // The file is read on the work lane. A stale result closes the loaded document so it is not
    // leaked. On success the document is attached, an advice view is shown, and the overlay is
    // asked to open.
    request=work.submit(()->{NativeAssistantDocuments loaded=null;String error="";try{loaded=NativeAssistantDocuments.read(context,uri);}catch(Exception fault){error=human(fault);}NativeAssistantDocuments result=loaded;String message=error;ui.post(()->{if(!documentReadCurrent(token,binding)){if(result!=null)result.close();return;}busy=false;reading="";request=null;if(result==null)say(message);else{document110=result;documentBinding=binding;adviceView=true;sayDocument("Berkas siap dibaca: "+result.label()+".\nTulis pertanyaanmu, lalu tekan Kirim. Isi bagian ini akan dikirim ke layanan AI.");}requestedOpen=true;attach();overlay.refresh();});});
}
    /**
     * Moves the same document to its next part on the work lane. A workspace change detaches the
     * document instead of advancing.
     */
    @Override public void nextDocument(){if(document110==null||busy()||!document110.hasNext())return;if(!sameWorkspace(documentBinding)){clearDocument();return;}NativeAssistantDocuments target=document110;Binding binding=documentBinding;long token=++generation;busy=true;reading="document-pages110";overlay.refresh();
        // The result is ignored when a newer request started or another document replaced this
        // one, since the part change concerns only this document.
        request=work.submit(()->{String error="";try{target.next();}catch(Exception fault){error=human(fault);}String message=error;ui.post(()->{if(closed||token!=generation||document110!=target||!documentReadCurrent(token,binding))return;busy=false;reading="";request=null;if(message.isBlank())sayDocument("Bagian siap dibaca: "+target.label()+". Tulis pertanyaan untuk bagian ini.");else say(message);overlay.refresh();});});}
    /**
     * The online scope is captured on the main thread before the request starts. The Cancellation
     * is kept in onlineRequest so cancelPendingRead can stop the remote call. Any error text is
     * shown as the answer, marked as a document reply.
     */
    private void analyzeDocument(String question){
        if(document110==null||!sameWorkspace(documentBinding)){clearDocumentState();say("Pilih kembali berkas pada akun yang aktif.");overlay.refresh();return;}NativeAssistantDocuments target=document110;Binding binding=binding();NativeAssistantOnline.BoundScope scope;try{scope=NativeAssistantOnline.capture(feature());}catch(Exception error){say(human(error));overlay.refresh();return;}reviewingNative();long token=++generation;NativeAssistantOnline.Cancellation cancellation=onlineRequest=new NativeAssistantOnline.Cancellation();adviceView=true;busy=true;reading="document-analyze110";overlay.refresh();
        request=work.submit(()->{String answer;try{answer=NativeAssistantDocumentAnalysis.ask(feature(),target,question,scope,cancellation);}catch(Exception error){answer=human(error);}String result=answer;ui.post(()->{if(closed||token!=generation||document110!=target||!documentReadCurrent(token,binding))return;busy=false;reading="";request=null;onlineRequest=null;sayDocument(result);overlay.refresh();});});}

    /**
     * "Lanjutkan tugas" comes first when a workflow is paused behind an advice view. Suggestions
     * fill up to 6 chips in all, and a single help chip is used when there are none.
     */
    @Override public List<NativeAssistantOverlay.Chip> chips(){
        List<NativeAssistantOverlay.Chip> chips=new ArrayList<>();
        if(workflows.active()&&adviceView)chips.add(new NativeAssistantOverlay.Chip("Lanjutkan tugas","lanjutkan tugas"));
        for(NativeAssistantOverlay.Chip chip:NativeAssistantSuggestions.chips(feature())){if(chips.size()>=6)break;chips.add(chip);}
        if(chips.isEmpty())chips.add(new NativeAssistantOverlay.Chip("Bantuan","Jelaskan halaman ini"));
        return List.copyOf(chips);
    }
    /**
     * Order of precedence: no actions while a document or language question is open, the
     * workflow's own actions when it is active and not behind an advice view, otherwise proposal
     * cards followed by agent actions.
     */
    @Override public List<NativeAssistantOverlay.Action> actions(){
        if(document110!=null)return List.of();if(!languageChoices.isEmpty())return List.of();if(workflows.active()&&!adviceView)return workflows.actions();List<NativeAssistantOverlay.Action> actions=new ArrayList<>();
        // A card is enabled only when nothing is running and its screen binding is still current.
        // The button label depends on the proposal type.
        for(Pending item:pending.values())actions.add(new NativeAssistantOverlay.Action(item.id,item.title,item.detail,item.reviewed,!busy&&current(item.binding),false,item.action.optString("type").equals("assistant_task")?"Ya, ini maksud saya":item.action.optString("type").equals("diagnostic_route")?"Buka halaman":"Jalankan"));
        // Agent actions are added when the agent is active, or when there are no proposal cards to
        // compete with them.
        if(agent!=null&&(agent.active()||pending.isEmpty()))actions.addAll(agent.actions());
        return actions;
    }

    /**
     * The first matching state decides the label: history work, then document work, then language
     * question, agent, workflow, then this class's own job by reading tag, and finally waiting or
     * ready.
     */
    @Override public String presence() {
        if (historyLoading) return "Membuka percakapan";
        if (historyClearBusy) return "Membersihkan percakapan";
        if (reading.startsWith("document-")) return reading.equals("document-analyze110")
                ? "Menganalisis berkas" : "Membaca berkas";
        if (document110 != null) return "Berkas siap dibaca";
        if (!languageChoices.isEmpty()) return "Menunggu pilihanmu";
        if (agent != null && (agent.active() || agent.busy())) return agent.presence();
        if (workflows.busy()) return "Mencatat pekerjaan";
        if (busy) return reading.equals("diagnostics") ? "Memeriksa aplikasi"
                : reading.equals("online") ? "Menjawab online"
                : reading.equals("plan84") ? "Menyusun langkah"
                : reading.equals("fill84") ? "Mengisi halaman" : "Memahami pesan";
        if (workflows.active() && !adviceView) return "Menunggu langkahmu";
        if (wizard && !awaitedLabel.isBlank()) return "Menunggu jawabanmu";
        return pending.isEmpty() ? "Siap membantu" : "Menunggu pilihanmu";
    }

    @Override public int memoryCount() { return memoryData.notes().size(); }

    @Override public boolean voiceEnabled() {
        return voice.enabled();
    }

    @Override public String voiceStatus() {
        return voice.status();
    }

    /**
     * When voice is switched on, the latest assistant message is spoken, found by scanning the
     * transcript from the end.
     */
    @Override public void toggleVoice() {
        boolean target = !voice.enabled();
        voice.enable(target);
        if (target && !transcript.isEmpty()) {
            for (int i = transcript.size() - 1; i >= 0; i--) {
                if (transcript.get(i).role().equals("assistant")) {
                    voice.speak(transcript.get(i).text());
                    break;
                }
            }
        }
        overlay.refresh();
    }

    @Override public void stopSpeaking() {
        voice.stop();
    }

    /**
     * Document mode shows only a busy text. Otherwise the active agent's status comes first, then
     * the workflow status unless an advice view covers it.
     */
    @Override public String status() {
        if (document110 != null || reading.startsWith("document-")) return busy
                ? "Membaca berkas…" : "";
        if (agent != null && agent.active()) return agent.status();
        if (!adviceView && !workflows.status().isBlank()) return workflows.status();
        if (busy) return reading.equals("diagnostics") ? "Memeriksa aplikasi…"
                : "Menyiapkan jawaban…";
        return wizard ? "Panduan isi aktif" : "";
    }

    /**
     * False after close, while the host is not ready, or once the activity is finishing or
     * destroyed.
     */
    @Override public boolean available() {
        return !closed && host.ready() && !activity().isFinishing() && !activity().isDestroyed();
    }

    /**
     * Snapshot of the workspace together with route, screen revision and the site's data
     * generation, taken when work starts and compared when its result arrives.
     */
    private Binding binding() {
        NativeFeatureHost feature = feature();
        return new Binding(feature.store(), feature.accountId(),
                NativeAccountStorage.serviceOrigin(feature.store().context()),
                feature.site(), feature.jobDesk(), feature.authorizationJobDesk(),
                feature.manager(), host.route(), host.screenRevision(),
                NativeSiteDataLifecycle.generation(feature.store(), feature.site()));
    }

    /**
     * Compares account, origin, site, job, authority, manager flag and data generation; the store
     * is compared by identity. Route and screen are not compared, so a document or plan survives
     * navigation within one workspace. Any exception counts as a mismatch.
     */
    private boolean sameWorkspace(Binding expected) {
        try {
            NativeFeatureHost feature = feature();
            return available()
                    && feature.store() == expected.store()
                    && feature.accountId().equals(expected.account())
                    && NativeAccountStorage.serviceOrigin(feature.store().context())
                    .equals(expected.origin())
                    && feature.site().equals(expected.site())
                    && feature.jobDesk().equals(expected.job())
                    && feature.authorizationJobDesk().equals(expected.authority())
                    && feature.manager() == expected.manager()
                    && NativeSiteDataLifecycle.generation(feature.store(), feature.site())
                    == expected.reset();
        } catch (Exception mismatched) {
            return false;
        }
    }

    /**
     * Stricter than sameWorkspace: the route and the screen revision must also be unchanged.
     */
    private boolean current(Binding expected) {
        return sameWorkspace(expected)
                && host.route().equals(expected.route())
                && host.screenRevision() == expected.screen();
    }

    /**
     * The fourth argument marks the message as a document reply. Like say, it speaks only while
     * the overlay is open.
     */
    private void sayDocument(String text) {
        transcript.add(new NativeAssistantOverlay.Message(UUID.randomUUID().toString(),
                "assistant", text, true));
        trim();
        if (overlay.isOpen()) voice.speak(text);
    }

    /**
     * Stored with the "progress" presentation and no document flag, so the overlay can show it
     * differently from ordinary replies.
     */
    private void sayProgress(String text) {
        transcript.add(new NativeAssistantOverlay.Message(UUID.randomUUID().toString(),
                "assistant", text, false, "progress"));
        trim();
        if (overlay.isOpen()) voice.speak(text);
    }

    private void say(String text) {
        transcript.add(new NativeAssistantOverlay.Message(UUID.randomUUID().toString(),
                "assistant", text));
        trim();
        if (overlay.isOpen()) voice.speak(text);
    }

    /**
     * Removes the oldest messages until 40 remain; with 41 messages, only index 0 goes. Restored
     * ids no longer present are pruned so restoredConversation stays accurate, and a debounced
     * history save is scheduled.
     */
    private void trim() {
        while (transcript.size() > 40) transcript.remove(0);
        if (!historyRestoredIds.isEmpty()) {
            Set<String> live = new LinkedHashSet<>();
            for (NativeAssistantOverlay.Message message : transcript) live.add(message.id());
            historyRestoredIds.retainAll(live);
        }
        rememberHistory();
    }

    /**
     * Turns exceptions from request, such as the 4,000-character limit, into an assistant message.
     */
    @Override public void send(String message) {
        try { request(message, true); }
        catch (RuntimeException problem) {
            say(human(problem));
            overlay.refresh();
        }
    }

    /**
     * Example: "  Lanjut   TUGAS " becomes "lanjut tugas", so fixed phrase sets can be matched
     * exactly.
     */
    private static String normal(String text) {
        return text.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    /**
     * Compares six keys of the stored scope with a fresh capture; a missing key reads as "" on
     * both sides. Any exception counts as a different account.
     */
    private boolean sameAccountWork(JSONObject scope) {
        try {
            JSONObject current = NativeAssistantAgentTools.captureScope(feature());
            for (String key : List.of("accountId", "origin", "compartment", "database",
                    "authority", "authorityRevision")) {
                if (!scope.optString(key).equals(current.optString(key))) return false;
            }
            return true;
        } catch (Exception mismatched) {
            return false;
        }
    }

    /**
     * If resolve throws, a result that is not recognised and not a generic collection is returned,
     * with the positive text as the original.
     */
    private NativeAssistantWorkIntent.Result collectionIntent(String prompt) {
        String original = NativeAssistantLanguage.positiveText(prompt);
        try {
            return NativeAssistantWorkIntent.resolve(original, feature().store());
        } catch (RuntimeException unavailable) {
            return new NativeAssistantWorkIntent.Result(false, false, "", "", "", original, false, false, "");
        }
    }

    private boolean prepareWorkIntent(String message) {
        return prepareWorkIntent(message, null);
    }

    /**
     * Returns true when it handled the message: it answered, refused, or started a site or job
     * switch. With false, request continues down its chain. A continuation prompt uses the
     * canonical resolver; otherwise the job resolver is tried when the work resolver does not
     * recognise the message or finds several tasks.
     */
    private boolean prepareWorkIntent(String inputMessage, String continuationPrompt) {
        String message = NativeAssistantLanguage.positiveText(inputMessage);
        if (message.isBlank()) return false;
        NativeAssistantWorkIntent.Result intent;
        try {
            if (continuationPrompt != null) {
                intent = NativeAssistantJobIntent.resolveCanonical(feature(), message, continuationPrompt);
            } else {
                intent = NativeAssistantWorkIntent.resolve(message, feature().store());
                if (!intent.recognized() || intent.explicitMulti()) {
                    intent = NativeAssistantJobIntent.resolve(feature(), message);
                }
            }
            // A recognised target with no site is given the current site, so the checks below
            // compare against where the user already is.
            if (intent.recognized() && !intent.ambiguous()
                    && intent.targetSite().isBlank()) {
                intent = new NativeAssistantWorkIntent.Result(true, false,
                        feature().site(), intent.targetJob(), intent.continuation(),
                        intent.original(), intent.genericCollection(),
                        intent.explicitMulti(), intent.guidance());
            }
        } catch (Exception unavailable) {
            return false;
        }
        if (!intent.recognized()) return false;
        // An ambiguous intent is answered with its guidance text and counts as handled.
        if (intent.ambiguous()) {
            say(intent.guidance());
            overlay.refresh();
            return true;
        }
        // No switch is needed when the intent cannot act, or when its target already equals the
        // current site and job; the caller then carries on.
        if (!intent.actionable()
                || (intent.targetSite().equals(feature().site())
                && intent.targetJob().equals(feature().jobDesk()))) return false;
        try {
            NativeFeatureHost feature = feature();
            // The switch is refused when the account cannot choose a work context, the target site
            // is not active, or the role does not allow the target job.
            if (!feature.canChooseWorkContext()
                    || !NativeSites.active(feature.store(), intent.targetSite())
                    || !NativeWorkContext.roleAllowed(intent.targetJob(),
                    feature.authorizationJobDesk(), feature.manager())) {
                say("Lokasi atau tugas ini belum tersedia untuk pencatatan pada akun ini. Periksa pilihan lokasi dan tugas.");
                overlay.refresh();
                return true;
            }
            if (workflows.active()) {
                say("Masih ada pekerjaan yang belum selesai. Lanjutkan atau batalkan pekerjaan itu sebelum berpindah lokasi atau tugas.");
                overlay.refresh();
                return true;
            }
            // An active agent task blocks the switch unless its goal equals this message word for
            // word after normal() and its navigation stops.
            if (agent != null && agent.active()) {
                NativeAssistantAgentController.StepContext step = agent.currentStep();
                if (step == null || !normal(step.goal()).equals(normal(message))
                        || !agent.stopVisibleNavigation()) {
                    say("Masih ada tugas yang perlu diperiksa. Lanjutkan atau batalkan tugas itu sebelum berpindah lokasi.");
                    overlay.refresh();
                    return true;
                }
            }
            // These values are captured so the callbacks below can tell whether a newer message, a
            // stop or an account change came after this request.
            long intentSerial = workIntentSerial;
            Binding intentBinding = binding();
            JSONObject scope = NativeAssistantAgentTools.captureScope(feature);
            String intentConversation = conversation;
            reviewingNative();
            overlay.dismiss();
            String site = intent.targetSite();
            String job = intent.targetJob();
            NativeAssistantWorkIntent.Result resolved = intent;
            BooleanSupplier appliesToIntent;
            Runnable afterApply;
            // Handed to the host so it can check, during the switch, that this intent still
            // applies.
            appliesToIntent = () -> !closed && intentSerial == workIntentSerial
                    && sameWorkspace(intentBinding)
                    && sameAccountWork(scope);
            // Runs once the host has switched to the requested site and job.
            afterApply = () -> {
                if (closed || intentSerial != workIntentSerial
                        || !sameAccountWork(scope)) return;
                if (!resolved.targetSite().equals(feature().site())
                        || !resolved.targetJob().equals(feature().jobDesk())) return;
                // The switch changes the scope, so refreshScope resets the transcript here. A
                // fresh binding is taken afterwards for the posted check.
                refreshScope();
                Binding target = binding();
                ui.post(() -> {
                    if (closed || intentSerial != workIntentSerial
                            || !current(target) || !sameAccountWork(scope)
                            || !feature().canChooseWorkContext()
                            || !NativeSites.active(feature().store(), resolved.targetSite())) return;
                    if (agent != null && agent.active()) {
                        NativeAssistantAgentController.StepContext step =
                                agent.currentStep();
                        if (step == null || !normal(step.goal()).equals(normal(resolved.original()))
                                || !agent.stopVisibleNavigation()) {
                            say("Di lokasi ini masih ada tugas yang belum selesai. Periksa atau batalkan tugas itu dahulu.");
                            requestedOpen = true;
                            attach();
                            return;
                        }
                    }
                    feature().message(NativeSites.label(feature().store(), resolved.targetSite())
                            + " · " + NativeJobDesk.displayLabel(resolved.targetJob()));
                    // Without a continuation, the original text is sent again as a new remembered
                    // turn in the new workspace. With one, the user's text is shown again only if
                    // the reset cleared it, and the continuation starts locally.
                    if (continuationPrompt == null) request(resolved.original(), true);
                    else {
                        if (!intentConversation.equals(conversation)) {
                            transcript.add(new NativeAssistantOverlay.Message(
                                    UUID.randomUUID().toString(), "user", resolved.original()));
                            trim();
                        }
                        executionPrompt = resolved.original();
                        executionBinding = binding();
                        fillRounds = 0;
                        startLocal(continuationPrompt);
                    }
                });
            };
            // A false return means the host did not start the switch, so the user is told and the
            // overlay reopens.
            if (!feature.assistantWorkContext(site, job, appliesToIntent, afterApply)) {
                say("Pilihan lokasi dan tugas belum bisa dibuka. Coba kembali dari halaman pekerjaan.");
                requestedOpen = true;
                attach();
            }
            return true;
        } catch (Exception problem) {
            say(human(problem));
            overlay.refresh();
            return true;
        }
    }

    private void request(String message, boolean addUser) {
        request(message, addUser, null);
    }

    // Routes one user message through the online planner, local handlers, workflows or the offline brain.
    private void request(String requested, boolean remember, String displayAs) {
        // Request stops here when unavailable. While history loads, the message is parked and
        // replayed once loading ends.
        if (!available()) return;
        if (historyLoading) { deferHistoryInput(requested, remember, displayAs); return; }
        // While busy, only a remembered cancel phrase has an effect; any other message is dropped.
        if (busy()) {
            if (remember && NativeAssistantLanguage.cancel(requested)) cancel();
            return;
        }
        refreshScope();
        // refreshScope may have just started a new history load, so the parking check is repeated.
        if (historyLoading) { deferHistoryInput(requested, remember, displayAs); return; }
        String prompt = requested == null ? "" : requested.trim();
        if (prompt.isBlank()) return;
        // A new remembered message retires any workspace switch still waiting and the stored
        // retry.
        if (remember) { ++workIntentSerial; retry122 = null; }
        // The limit applies to the trimmed text. A 4,001-character message throws, and send shows
        // the error message.
        if (prompt.length() > 4000) throw new IllegalArgumentException("Pesan maksimal 4.000 karakter.");
        // Multi-step goals are caught first on the modern path, except when a language question is
        // open or the text came from a choice.
        if (remember && modern() && languageChoices.isEmpty() && displayAs == null && knownMulti(prompt)) return;
        // The main online route: modern path, no open question, typed rather than chosen, not a
        // native control phrase, and online reachable. The user's message is recorded with the
        // document flag before planning.
        if (remember && modern() && languageChoices.isEmpty() && displayAs == null && !nativeControl(prompt) && onlineReady()) {
            transcript.add(new NativeAssistantOverlay.Message(UUID.randomUUID().toString(), "user", prompt, document110 != null));
            trim();
            // Without a QA planner, document or active task, a general question that has no local
            // plan is answered through specialQuestion, bypassing the online planner.
            if (planner115 == null && document110 == null && (agent == null || !agent.active()) && !workflows.active() && NativeAssistantKnowledge.generalIntent(prompt) && parseLocal(prompt) == null && specialQuestion(prompt)) return;
            planOnline115(prompt, false);
            return;
        }
        if (remember && offlineDetour(prompt)) return;
        // While a document is attached, messages become document questions, except a cancel
        // phrase, which detaches it.
        if (remember && document110 != null) {
            transcript.add(new NativeAssistantOverlay.Message(UUID.randomUUID().toString(), "user", prompt, true));
            trim();
            if (NativeAssistantLanguage.cancel(prompt)) {
                clearDocument();
                say("Berkas sudah dilepas dari chat. Berkas asli dan catatan pekerjaan tetap ada.");
                overlay.refresh();
                return;
            }
            analyzeDocument(prompt);
            return;
        }
        // Typed answers to a language question match an option's label after normal(), or its
        // 1-based number; "2" picks the second option. When several match, the last one wins.
        if (remember && !languageChoices.isEmpty()) {
            NativeAssistantOverlay.Choice matched = null;
            for (int index = 0; index < languageChoices.size(); index++) {
                NativeAssistantOverlay.Choice option = languageChoices.get(index);
                if (normal(prompt).equals(normal(option.label())) || prompt.equals(Integer.toString(index + 1))) matched = option;
            }
            if (matched != null) {
                if (languageBinding == null || !current(languageBinding)) { clearLanguageQuestion(); say("Pilihan berubah. Sebutkan lagi pekerjaanmu."); overlay.refresh(); return; }
                displayAs = prompt;
                prompt = matched.answer();
                clearLanguageQuestion();
            } else if (NativeAssistantLanguage.cancel(prompt) || NativeAssistantLanguage.declined(prompt)) {
                clearLanguageQuestion();
            } else if (NativeAssistantLanguage.help(prompt) || parseLocal(prompt) != null) {
                clearLanguageQuestion();
            } else {
                transcript.add(new NativeAssistantOverlay.Message(UUID.randomUUID().toString(), "user", prompt));
                say(languageQuestion + " Pilih salah satu agar saya tidak salah mencatat.");
                trim();
                overlay.refresh();
                return;
            }
        }
        // The chosen option's label is shown in place of its underlying command.
        if (remember) {
            transcript.add(new NativeAssistantOverlay.Message(UUID.randomUUID().toString(), "user", displayAs == null ? prompt : displayAs));
            trim();
        }
        // Refuses a message that declines, or one that reads as a confirmation only after
        // positiveText rewrites it, and drops the proposals. Cancel and help phrases are not
        // caught here.
        if (remember && !NativeAssistantLanguage.cancel(prompt) && !NativeAssistantLanguage.help(prompt) && (NativeAssistantLanguage.declined(prompt) || (NativeAssistantLanguage.confirmation(NativeAssistantLanguage.positiveText(prompt)) && !NativeAssistantLanguage.confirmation(prompt)))) {
            reviewingNative(); pending.clear(); say("Baik, perintah itu tidak dijalankan. Tugas dan isian yang sudah ada tetap tersedia."); overlay.refresh(); return;
        }
        // Authorization questions are answered locally; a colon in the text excludes them from
        // this branch.
        if (remember && NativeAssistantAuthorization.question(prompt) && !prompt.contains(":")) {
            say(NativeAssistantAuthorization.explainQuery(feature(), prompt)); overlay.refresh(); return;
        }
        if (remember && Set.of("status tugas", "lihat tugas", "rencana tugas", "tugas saya", "tugasku").contains(normal(prompt))) {
            tasks(); return;
        }
        if (remember && prepareWorkIntent(prompt)) return;
        // Continue phrases with an active agent resume the current step 180 ms after the overlay
        // is dismissed.
        if (remember && agent != null && agent.active() && Set.of("lanjut", "lanjutkan", "lanjutkan tugas", "lanjut tugas", "periksa hasil", "coba lagi").contains(normal(prompt))) {
            NativeAssistantAgentController.StepContext step = agent.currentStep();
            overlay.dismiss();
            ui.postDelayed(() -> resumeGoal(step), 180L);
            return;
        }
        // A continue phrase after a fully completed task gets a completion notice instead of a
        // restart.
        if (remember && agent != null && !agent.active() && !workflows.active() && Set.of("lanjutkan tugas", "lanjut tugas").contains(normal(prompt))) {
            JSONObject progress = agent.progress86();
            if (progress.optBoolean("hasTask") && Set.of("done", "completed").contains(progress.optString("status")) && progress.optInt("total") > 0 && progress.optInt("completed") == progress.optInt("total")) {
                reviewingNative();
                say("Semua langkah tugas sebelumnya sudah selesai dan tersimpan. Sebutkan pekerjaan baru bila ingin melanjutkan.");
                overlay.refresh();
                return;
            }
        }
        // A message counts as a question during an active agent task if it asks for help, contains
        // a question mark, starts with a question word or ends with a question phrase. Questions
        // drop the execution step rather than amending it.
        boolean question = remember && (agent != null && agent.active()) && (NativeAssistantLanguage.help(prompt) || prompt.contains("?") || prompt.contains("\uff1f") || normal(prompt).matches("^(apa|bagaimana|kenapa|mengapa|jelaskan|cara|gimana|berapa|kapan|siapa|dimana|di mana)\\b.*") || normal(prompt).matches(".*\\b(itu apa|berapa|yang mana|maksudnya apa|bagaimana caranya|gimana caranya)[.!]?$"));
        if (question) reviewingNative();
        // Ordinary remembered commands become the fill target and reset the round count.
        if (remember && displayAs == null && !question && !NativeAssistantLanguage.cancel(prompt)) {
            executionPrompt = NativeAssistantLanguage.positiveText(prompt);
            executionBinding = binding();
            fillRounds = 0;
        }
        if (remember && NativeAssistantCommands.requested(prompt)) {
            say(NativeAssistantCommands.summary(feature()));
            overlay.refresh();
            NativeAssistantCommands.show(activity(), feature(), this::send, route -> {
                overlay.dismiss();
                feature().assistantOpenRoute(route);
            });
            return;
        }
        if (remember && NativeAssistantLanguage.cancel(prompt)) {
            executionPrompt = "";
            executionBinding = null;
            fillRounds = 0;
        }
        if (remember && NativeAssistantKnowledge.diagnosticIntent(prompt) && specialQuestion(prompt)) return;
        // With nothing active, the goal analyser checks the request. A generic collection is
        // analysed by its continuation text, and a request that needs manual map geometry is
        // refused.
        if (remember && (agent == null || !agent.active()) && !workflows.active() && !NativeAssistantLanguage.cancel(prompt)) {
            NativeAssistantWorkIntent.Result generic = collectionIntent(prompt);
            if (generic.genericCollection() && NativeAssistantGoal.manualGeometryRequested(prompt)) {
                reviewingNative();
                say("Jalur, titik quarry dan koordinat harus diisi manual pada peta. Selesaikan bagian peta dahulu, lalu lanjutkan pendataan barang secara terpisah.");
                overlay.refresh();
                return;
            }
            NativeAssistantGoal.Decision decision = NativeAssistantGoal.analyze(generic.genericCollection() ? generic.continuation() : prompt, LocalDate.parse(NativeRules.today()), feature().site());
            if (decision.needsClarification()) {
                reviewingNative();
                say(decision.message());
                overlay.refresh();
                return;
            }
            // A goal that can run in several steps goes to the agent; the badge appears only if
            // the agent is busy planning.
            if (decision.canRunMulti() && agent != null) {
                executionStep = null;
                preserveStep = "";
                if (agent.text(prompt)) {
                    adviceView = false;
                    pending.clear();
                    wizard = false;
                    awaitedLabel = "";
                    if (agent.busy()) control84("Menyiapkan urutan pekerjaan");
                    return;
                }
            }
        }
        if (remember && !question && (agent == null || !agent.active()) && !workflows.active()) {
            NativeAssistantWorkIntent.Result generic = collectionIntent(prompt);
            if (generic.genericCollection()) { startLocal(generic.continuation()); return; }
        }
        if (remember && !question && (agent == null || !agent.active()) && !workflows.active() && NativeAssistantFactualQuery.matches(prompt)) {
            startLocal(prompt);
            return;
        }
        // Offline-path online planning. It applies only when nothing is running a workflow and the
        // message is not a question, cancel, decline or memory turn. With no active agent it plans
        // afresh; during visible execution it amends the current step.
        if (remember && !question && !NativeAssistantLanguage.cancel(prompt) && !NativeAssistantLanguage.declined(prompt) && !workflows.active() && !memoryTurn(prompt) && onlineReady()) {
            if (agent == null || !agent.active()) {
                planOnline84(prompt, false);
                return;
            }
            if (agent.visibleExecution()) {
                NativeAssistantAgentController.StepContext step = agent.currentStep();
                if (step != null && agent.acceptsVisiblePage(host.route())) {
                    // amendInstruction returns null when the step changed; the new instruction is
                    // planned 180 ms after dismissing the overlay.
                    NativeAssistantAgentController.StepContext amended = agent.amendInstruction(step, prompt);
                    if (amended == null) {
                        say("Langkah berubah. Periksa status tugas terbaru.");
                        overlay.refresh();
                        return;
                    }
                    executionStep = amended;
                    preserveStep = "";
                    executionPrompt = amended.instruction();
                    executionBinding = binding();
                    fillRounds = 0;
                    fillStates.clear();
                    overlay.dismiss();
                    String instruction = executionPrompt;
                    ui.postDelayed(() -> planOnline84(instruction, true), 180L);
                    return;
                }
                say("Buka Tugas saya untuk melanjutkan langkah yang tersimpan.");
                overlay.refresh();
                return;
            }
        }
        if (remember && (agent == null || !agent.active()) && !workflows.active()) {
            JSONObject localPlan = parseLocal(prompt);
            JSONArray localSteps = localPlan == null ? null : localPlan.optJSONArray("steps");
            // A local plan with exactly one attendance workflow step goes straight to startLocal.
            if (localSteps != null && localSteps.length() == 1 && localSteps.optJSONObject(0).optString("kind").equals("workflow") && localSteps.optJSONObject(0).optString("topic").equals("attendance")) { startLocal(prompt); return; }
            if (NativeAssistantLanguage.declined(prompt) && parseLocal(prompt) == null) {
                pending.clear(); say("Baik, perintah itu tidak dijalankan."); overlay.refresh(); return;
            }
            // An ambiguous command opens a language question. Each choice's id holds a random
            // group and its index, so choices from different questions never compare equal.
            JSONObject ambiguity = NativeAssistantLanguage.ambiguity(prompt);
            if (ambiguity != null) {
                pending.clear();
                languageBinding = binding();
                languageQuestion = ambiguity.optString("question");
                String group = UUID.randomUUID().toString();
                JSONArray choices = ambiguity.optJSONArray("choices");
                for (int index = 0; choices != null && index < choices.length(); index++) {
                    JSONObject choice = choices.optJSONObject(index);
                    languageChoices.add(new NativeAssistantOverlay.Choice(choice.optString("label"), choice.optString("command"), "meaning:" + group + ":" + index));
                }
                say(languageQuestion);
                overlay.refresh();
                return;
            }
        }
        // Cancel phrases reach the agent unchanged, while other text is first passed through
        // positiveText.
        if (remember && !question && agent != null && agent.text(NativeAssistantLanguage.cancel(prompt) ? prompt : NativeAssistantLanguage.positiveText(prompt))) {
            adviceView = false;
            pending.clear();
            wizard = false;
            awaitedLabel = "";
            if (agent.busy()) control84("Membuka halaman pekerjaan");
            return;
        }
        if (remember && adviceView && workflows.active() && Set.of("lanjut", "lanjutkan tugas", "lanjut tugas").contains(normal(prompt))) {
            adviceView = false;
            pending.clear();
            workflows.resume();
            overlay.refresh();
            return;
        }
        if (remember && specialQuestion(prompt)) return;
        // Advice view is set for count or summary questions about tracked items; "berapa stok
        // solar" matches both patterns. While it is set, workflow text handling is skipped.
        adviceView = remember && (normal(prompt).matches("^(berapa|jumlah|total|ringkasan|sisa)\\b.*") && normal(prompt).matches(".*\\b(stok|solar|bbm|barang|unit|alat|progres|progress|catatan|laporan|draf|persediaan)\\b.*"));
        // An active workflow gets help and cancel text unchanged and other text as positiveText;
        // otherwise the message is converted to a workflow prompt first.
        if (remember && !adviceView && workflows.text(workflows.active() ? (NativeAssistantLanguage.help(prompt) || NativeAssistantLanguage.cancel(prompt) ? prompt : NativeAssistantLanguage.positiveText(prompt)) : NativeAssistantLanguage.workflowPrompt(prompt))) {
            wizard = false; awaitedLabel = ""; pending.clear(); return;
        }
        if (remember && conversationTurn(NativeAssistantDialogue.classify(prompt))) return;
        String command = normal(prompt);
        if (Set.of("batal", "berhenti", "hentikan", "selesai", "stop").contains(command)) {
            wizard = false; awaitedLabel = ""; pending.clear();
            say("Panduan dihentikan. Isian yang sudah terlihat tetap ada di formulir; periksa dan simpan bila diperlukan.");
            overlay.refresh(); return;
        }
        // From here the offline answer engine handles the message, using a capture of the visible
        // form.
        Binding binding = binding();
        NativeAssistantUiBridge.Capture capture = NativeAssistantUiBridge.snapshot(host.content(), binding.route());
        JSONObject view = capture.publicState();
        // Moving to another route ends the wizard and forgets skipped fields.
        if (!wizardRoute.equals(binding.route())) {
            wizard = false; awaitedLabel = ""; skipped.clear(); wizardRoute = binding.route();
        }
        boolean start = command.matches(".*\\b(bantu isi|lanjut isi|kolom berikutnya|panduan isi)\\b.*");
        if (start) { wizard = true; awaitedLabel = ""; }
        // "lewati" skips the awaited field and restarts the wizard at the next empty one.
        if (wizard && command.equals("lewati") && !awaitedLabel.isBlank()) {
            skipped.add(awaitedLabel); awaitedLabel = ""; prompt = "bantu isi"; start = true;
        }
        // Starting the wizard waits on the first empty field; when none remains, the wizard ends.
        if (wizard && start) {
            JSONObject field = firstEmpty(view);
            if (field != null) {
                awaitedLabel = field.optString("label"); awaitedType = field.optString("type");
            } else { wizard = false; awaitedLabel = ""; }
        } else if (wizard && !awaitedLabel.isBlank() && !command.matches("^(isi |pilih |buka |bagaimana |berapa |jelaskan |cara |bantu |siapkan |daftarkan |catat ).*")) {
            // A plain reply fills the awaited field. With label "Jumlah" of type fill_text, the
            // reply "5" becomes "isi Jumlah: 5".
            prompt = (awaitedType.equals("choose_option") ? "pilih " : "isi ") + awaitedLabel + ": " + prompt;
        }
        JSONArray entries = view.optJSONArray("entries");
        if (entries != null && !skipped.isEmpty()) {
            JSONArray kept = new JSONArray();
            for (int i = 0; i < entries.length(); i++) {
                if (!skipped.contains(entries.optJSONObject(i).optString("label"))) kept.put(entries.optJSONObject(i));
            }
            NativeJson.put(view, "entries", kept);
        }
        // Help text stays unchanged; other prompts pass through positiveText.
        String finalPrompt = NativeAssistantLanguage.help(prompt) ? prompt : NativeAssistantLanguage.positiveText(prompt);
        long id = ++generation;
        busy = true;
        pending.clear();
        overlay.refresh();
        request = work.submit(() -> {
            NativeAssistantBrain.Result result;
            String problem;
            try {
                // Stored facts are collected only for a signed-in account and a prompt asking
                // about amounts; otherwise a stub marks facts as unavailable.
                JSONObject facts = !binding.account().isBlank() && finalPrompt.toLowerCase(Locale.ROOT).matches("(?s).*(berapa|jumlah|total|ringkasan|stok|sisa|kumulatif|cumulative).*")
                    ? NativeAssistantFacts.collect(binding.store(), binding.site())
                    : NativeSupply.obj("site", binding.site(), "available", false);
                // An interrupted task posts nothing. cancelPendingRead has already reset busy
                // before interrupting it.
                if (Thread.currentThread().isInterrupted()) return;
                result = NativeAssistantBrain.respond(binding.store().context(), finalPrompt, binding.route(), binding.site(), binding.job(), view, facts);
                problem = "";
            } catch (Exception caught) {
                result = null;
                problem = caught.getMessage() == null ? "Bantuan belum dapat dibaca. Coba kembali." : caught.getMessage();
            }
            NativeAssistantBrain.Result success = result;
            String message = problem;
            ui.post(() -> {
                // A newer request or a closed controller makes this answer stale.
                if (closed || id != generation) return;
                busy = false;
                request = null;
                // A result for a screen that changed is discarded with its proposals, and the user
                // is asked to send the message again.
                if (!current(binding)) {
                    pending.clear();
                    say("Halaman, lokasi, isian atau akun berubah. Kirim ulang pesan agar bantuan memakai keadaan terbaru.");
                    overlay.refresh();
                    return;
                }
                if (success == null) {
                    say(message.isBlank() ? "Proses dihentikan. Catatan pekerjaan tidak diubah." : message);
                    overlay.refresh();
                    return;
                }
                mode = success.mode();
                for (JSONObject item : success.actions()) {
                    Pending candidate = new Pending(item, binding, capture);
                    // assistant_task proposals are validated at once and marked reviewed; invalid
                    // ones are skipped without a message.
                    if (item.optString("type").equals("assistant_task")) {
                        try {
                            validate(candidate);
                            candidate.reviewed = true;
                        } catch (Exception ignored) {
                            continue;
                        }
                    }
                    pending.put(candidate.id, candidate);
                }
                // A single proposal that NativeAssistantDialogue.direct accepts is applied at
                // once, without showing a card. A validation failure clears it and shows the
                // reason.
                if (success.actions().size() == 1 && NativeAssistantDialogue.direct(finalPrompt, success.mode(), success.actions().get(0))) {
                    Pending candidate = pending.values().iterator().next();
                    try {
                        validate(candidate);
                        candidate.reviewed = true;
                        action(candidate.id, "apply");
                        overlay.refresh();
                        return;
                    } catch (Exception stale) {
                        pending.clear();
                        say(human(stale));
                        overlay.refresh();
                        return;
                    }
                }
                say(success.text() + (wizard && !awaitedLabel.isBlank() ? "\n\nKamu bisa langsung menjawab nilainya. Tulis \u2018lewati\u2019 untuk kolom berikutnya atau \u2018berhenti\u2019 untuk mengakhiri panduan." : ""));
                overlay.refresh();
            });
        });
    }


    /**
     * Handles three kinds of question: a diagnostic check, a direct knowledge answer, or a general
     * question for the online service. It returns false when none applies, so request can
     * continue.
     */
    private boolean specialQuestion(String text) {
        boolean diagnostic = NativeAssistantKnowledge.diagnosticIntent(text);
        NativeAssistantKnowledge.Answer direct = diagnostic ? null
                : NativeAssistantKnowledge.answer(text, host.route(), feature().jobDesk());
        boolean generative = !diagnostic && direct == null
                && NativeAssistantKnowledge.generalIntent(text);
        if (!diagnostic && direct == null && !generative) return false;
        adviceView = true;
        wizard = false;
        awaitedLabel = "";
        pending.clear();
        if (direct != null) {
            mode = direct.source();
            say(direct.text());
            overlay.refresh();
            return true;
        }
        Binding binding = binding();
        NativeFeatureHost feature = feature();
        NativeAssistantUiBridge.Capture capture = NativeAssistantUiBridge.snapshot(
                host.content(), host.route());
        NativeAssistantOnline.BoundScope boundScope = null;
        // Only general questions need the online scope; failing to capture it ends the turn with
        // an offline notice.
        if (generative) {
            try { boundScope = NativeAssistantOnline.capture(feature); }
            catch (Exception ex) {
                mode = "Panduan offline";
                say("Pertanyaan online belum dapat dikirim. Periksa akun dan lokasi kerja; panduan offline tetap tersedia.");
                overlay.refresh();
                return true;
            }
        }
        // Conversation and chat context are built only on the modern path; the older online call
        // takes the bare text.
        JSONObject conversationContext = generative && modern()
                ? NativeAssistantConversation.capture(
                conversationScope(), transcript, text) : null;
        JSONObject chatContext = null;
        if (generative && modern()) {
            NativeAssistantAgentController agentReference = agent;
            chatContext = NativeAssistantConversation.chatContext(
                    feature, binding.route(), activeTask115(text, capture,
                            agentReference == null ? null
                                    : agentReference.currentStep()),
                    lastResultContext(), attachmentContext());
        }
        final long serial = ++generation;
        busy = true;
        reading = diagnostic ? "diagnostics" : "online";
        mode = diagnostic ? "Pemeriksaan perangkat" : "AI online";
        final NativeAssistantOnline.BoundScope boundScopeCopy = boundScope;
        final JSONObject conversationCopy = conversationContext;
        final JSONObject chatContextCopy = chatContext;
        // Only general questions get a Cancellation, since diagnostics make no remote call.
        NativeAssistantOnline.Cancellation cancellation = generative
                ? new NativeAssistantOnline.Cancellation() : null;
        onlineRequest = cancellation;
        final NativeAssistantOnline.Cancellation cancellationCopy = cancellation;
        overlay.refresh();
        request = work.submit(() -> {
            String failure = "";
            NativeAssistantOnline.Response response = null;
            JSONObject diagnostics = null;
            try {
                if (diagnostic) {
                    diagnostics = NativeAssistantDiagnostics.collect(feature, binding.route());
                } else {
                    response = modern()
                            ? NativeAssistantOnline.ask115(feature, boundScopeCopy,
                            text, conversationCopy, chatContextCopy,
                            cancellationCopy)
                            : NativeAssistantOnline.ask(feature, boundScopeCopy, text,
                            cancellationCopy);
                }
            } catch (Exception ex) {
                failure = diagnostic
                        ? "Pemeriksaan belum selesai. Coba kembali."
                        : "Belum bisa menjawab. Coba lagi sebentar.";
            }
            final JSONObject finalDiagnostics = diagnostics;
            final NativeAssistantOnline.Response onlineResponse = response;
            final String finalFailure = failure;
            ui.post(() -> {
                if (closed || serial != generation) return;
                busy = false;
                reading = "";
                request = null;
                onlineRequest = null;
                if (!current(binding)) {
                    pending.clear();
                    say("Lokasi, akun atau halaman berubah. Tanyakan kembali agar hasil memakai ruang kerja terbaru.");
                    overlay.refresh(); return;
                }
                // Diagnostic findings become up to 4 pre-reviewed route proposals. Findings with a
                // blank route, the current route or a repeated route are skipped, and ones that
                // fail validation are dropped.
                if (diagnostic && finalDiagnostics != null) {
                    mode = "Pemeriksaan perangkat";
                    say(NativeAssistantDiagnostics.answer(finalDiagnostics));
                    JSONArray findings = finalDiagnostics.optJSONArray("findings");
                    java.util.Set<String> seenRoutes = new java.util.LinkedHashSet<>();
                    for (int i = 0; findings != null && i < findings.length()
                            && pending.size() < 4; i++) {
                        JSONObject finding = findings.optJSONObject(i);
                        if (finding == null) continue;
                        String route = finding.optString("route");
                        if (route.isBlank() || route.equals(host.route())
                                || !seenRoutes.add(route)) continue;
                        String title = route.startsWith("account:")
                                ? "Periksa profil akun"
                                : route.equals("office:home")
                                ? "Periksa pengiriman"
                                : route.equals("status")
                                ? "Status pekerjaan" : "Buka halaman terkait";
                        Pending routePending = new Pending(
                                NativeSupply.obj("type", "diagnostic_route", "route",
                                        route, "title", title, "detail",
                                        finding.optString("message")
                                                + "\nHalaman dibuka untuk diperiksa; data tidak dihapus atau diperbaiki otomatis."),
                                binding, capture);
                        try {
                            validate(routePending);
                            routePending.reviewed = true;
                            pending.put(routePending.id, routePending);
                        } catch (Exception ignored) { }
                    }
                } else if (onlineResponse != null) {
                    // For an unanswered reply, the retainRetry arguments false then true end up as
                    // Retry.fill false and Retry.chat true, so retry122 reruns specialQuestion.
                    mode = onlineResponse.answered() ? onlineResponse.source()
                            : "Panduan offline";
                    if (!onlineResponse.answered())
                        retainRetry(text, false, true,
                                binding,
                                onlineResponse.code());
                    say(onlineResponse.text());
                } else {
                    mode = "Panduan offline";
                    say(finalFailure.isBlank()
                            ? "Pemeriksaan dihentikan. Catatan pekerjaan tetap tersedia."
                            : finalFailure);
                }
                overlay.refresh();
            });
        });
        return true;
    }



    /**
     * Only IllegalArgumentException becomes null; any other exception from the parser propagates
     * to the caller.
     */
    private static JSONObject parseLocal(String text) {
        try {
            return NativeAssistantAgentPlan.parse(text,
                    LocalDate.parse(NativeRules.today()));
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }


    /**
     * The greeting's id is kept in historyGreeting so the history merge can leave it out.
     */
    private void welcomeHistory() {
        String name = feature().person() == null ? "" :
                feature().person().trim();
        NativeAssistantOverlay.Message greeting =
                new NativeAssistantOverlay.Message(
                        java.util.UUID.randomUUID().toString(), "assistant",
                        "Halo" + (name.isBlank() ? "" : ", " + name)
                                + ". Sebutkan pekerjaan yang ingin dibantu. "
                                + "Kamu juga bisa memberi beberapa tugas sekaligus.");
        historyGreeting = greeting.id();
        transcript.add(greeting);
        trim();
    }

    /**
     * Only user messages are parked, and a later one replaces an earlier one. A cancel phrase
     * clears the parked message. The conversation scope is stored so a message is not replayed in
     * another workspace.
     */
    private void deferHistoryInput(String raw, boolean user, String display) {
        String clean = raw == null ? "" : raw.trim();
        if (clean.isBlank()) return;
        if (clean.length() > 4000)
            throw new IllegalArgumentException("Pesan maksimal 4.000 karakter.");
        if (user && NativeAssistantLanguage.cancel(clean)) {
            historyDeferred = null;
            return;
        }
        if (user) historyDeferred = new DeferredHistory(
                clean, true, display, conversation);
    }

    /**
     * Loads history for the given conversation on the shared lane. A result is dropped after
     * close, a newer load or a scope change. If the captured history scope is no longer current,
     * one reload is tried before the history is treated as blocked.
     */
    private void startHistoryLoad(String expectedConversation) {
        if (closed || !host.ready()) return;
        long serial = ++historyLoadSerial;
        historyLoading = true;
        historyLoaded = false;
        historyBlocked = false;
        historyIssue = "";
        NativeFeatureHost feature = feature();
        android.content.Context context = feature.store().context();
        HISTORY_LANE.execute(() -> {
            NativeAssistantChatHistory.Scope captured = null;
            List<NativeAssistantOverlay.Message> loaded = List.of();
            String issue = "";
            try {
                captured = NativeAssistantChatHistory.capture(feature);
                if (!captured.conversationKey().equals(expectedConversation))
                    throw new IllegalStateException("Ruang percakapan berubah.");
                loaded = NativeAssistantChatHistory.load(context, captured);
            } catch (Exception ex) {
                issue = "Riwayat belum dapat dibuka atau disimpan. Arsip lama, laporan dan foto tetap dipertahankan.";
            }
            NativeAssistantChatHistory.Scope finalCaptured = captured;
            String finalIssue = issue; List<NativeAssistantOverlay.Message> finalLoaded = loaded;
            ui.post(() -> {
                if (closed || serial != historyLoadSerial
                        || !conversation.equals(expectedConversation)) return;
                // historyLoadRetries allows exactly one reload; refreshScope and history125 set it
                // back to 0.
                if (finalCaptured != null && !finalCaptured.current(feature())
                        && historyLoadRetries++ < 1) {
                    historyLoading = false;
                    startHistoryLoad(expectedConversation);
                    return;
                }
                historyLoading = false;
                historyLoaded = true;
                historyScope = finalCaptured;
                // Saving stays off after a load error, a missing scope or a scope that changed.
                historyBlocked = !finalIssue.isBlank() || finalCaptured == null
                        || !finalCaptured.current(feature());
                if (historyBlocked) {
                    historyIssue = finalIssue.isBlank()
                            ? "Ruang riwayat berubah. Buka kembali Riwayat percakapan."
                            : finalIssue;
                } else historyIssue = "";
                // Loaded messages come first, then the live transcript without the greeting. The
                // LinkedHashMap removes duplicate ids and keeps the first position.
                if (!historyBlocked && !finalLoaded.isEmpty()) {
                    LinkedHashMap<String, NativeAssistantOverlay.Message> ordered =
                            new LinkedHashMap<>();
                    for (NativeAssistantOverlay.Message message : finalLoaded) {
                        ordered.put(message.id(), message);
                        historyRestoredIds.add(message.id());
                    }
                    for (NativeAssistantOverlay.Message message : transcript)
                        if (!message.id().equals(historyGreeting))
                            ordered.put(message.id(), message);
                    transcript.clear(); transcript.addAll(ordered.values());
                }
                trim(); overlay.refresh(); historySheet.refresh();
                DeferredHistory deferred = historyDeferred;
                historyDeferred = null;
                // The parked message is replayed only if it was made in this same conversation.
                if (deferred != null && deferred.scope().equals(conversation)
                        && available()) {
                    try { request(deferred.raw(), deferred.user(), deferred.display()); }
                    catch (RuntimeException ex) { say(human(ex)); overlay.refresh(); }
                }
            });
        });
    }

    /**
     * Saves only after a successful load of the current scope, with no clear running. The snapshot
     * copies the transcript, and the 300 ms post replaces any earlier pending save.
     */
    private void rememberHistory() {
        if (closed || !historyLoaded || historyLoading
                || historyClearBusy
                || historyBlocked || historyScope == null) return;
        try {
            if (!conversation.equals(historyScope.conversationKey())
                    || !conversationScope().equals(conversation)) return;
            historyPending = new HistorySnapshot(
                    feature().store().context(), historyScope,
                    java.util.List.copyOf(transcript));
            ui.removeCallbacks(historySave);
            ui.postDelayed(historySave, 300L);
        } catch (RuntimeException ex) {
            historyIssue = "Riwayat belum tersimpan. Catatan pekerjaan tetap tersedia.";
        }
    }

    /**
     * Runs the pending save now, on the shared lane. A failure blocks further saving, but only if
     * the history scope is still the same object.
     */
    private void flushHistoryNow() {
        ui.removeCallbacks(historySave);
        HistorySnapshot snapshot = historyPending;
        historyPending = null;
        if (snapshot == null) return;
        HISTORY_LANE.execute(() -> {
            String issue;
            try {
                NativeAssistantChatHistory.saveCaptured(
                        snapshot.context(), snapshot.scope(), snapshot.messages());
                issue = "";
            } catch (Exception ex) {
                issue = "Riwayat belum tersimpan. Arsip lama, laporan dan foto tidak dihapus.";
            }
            String finalIssue = issue;
            ui.post(() -> {
                if (closed || historyScope != snapshot.scope()) return;
                if (!finalIssue.isBlank()) {
                    historyBlocked = true;
                    historyIssue = finalIssue;
                    historySheet.refresh();
                }
            });
        });
    }


    @Override public boolean restoredConversation() {
        return !historyRestoredIds.isEmpty();
    }

    /**
     * Opening the sheet after a failed load starts one fresh load with retries set back to 0.
     */
    @Override public void history125() {
        if (!available()) return;
        refreshScope();
        overlay.dismiss();
        if (!historyLoading && historyBlocked) {
            historyLoadRetries = 0;
            startHistoryLoad(conversation);
        }
        historySheet.show();
    }

    /**
     * Clearing needs a loaded, unblocked, current history scope, no work in progress, and a
     * non-empty transcript.
     */
    @Override public boolean canClearConversation() {
        return available() && historyLoaded && !historyBlocked
                && !historyLoading && !historyClearBusy && !busy()
                && historyScope != null
                && historyScope.current(feature())
                && !transcript.isEmpty();
    }

    /**
     * The pending save is queued before the clear on the single history lane, so it cannot run
     * after the clear. The transcript is reset only if the clear succeeded in the same
     * conversation and scope.
     */
    @Override public void clearConversation125() {
        if (!canClearConversation()) return;
        flushHistoryNow();
        NativeAssistantChatHistory.Scope scope = historyScope;
        android.content.Context context = feature().store().context();
        String expected = conversation;
        long serial = ++historyClearSerial;
        historyClearBusy = true;
        ui.removeCallbacks(historySave);
        historyPending = null;
        overlay.refresh();
        HISTORY_LANE.execute(() -> {
            String issue;
            try {
                NativeAssistantChatHistory.clearCaptured(context, scope); issue = "";
            } catch (Exception ex) { issue = "Percakapan belum dibersihkan. Arsip lama dan catatan pekerjaan tetap ada."; }
            String finalIssue = issue;
            ui.post(() -> {
                if (closed || serial != historyClearSerial
                        || !conversation.equals(expected) || historyScope != scope) return;
                historyClearBusy = false;
                if (!finalIssue.isBlank()) {
                    historyIssue = finalIssue;
                    feature().message(finalIssue);
                    overlay.refresh();
                    return;
                }
                transcript.clear(); historyRestoredIds.clear();
                historyDeferred = null;
                retry122 = null; pending.clear(); clearLanguageQuestion();
                historyIssue = ""; welcomeHistory();
                overlay.refresh(); historySheet.refresh();
                feature().message("Percakapan dibersihkan. Laporan, foto dan tugas tetap tersedia.");
            });
        });
    }

    boolean historyLoadedForQa() {
        if (!NativeQaBuild.current())
            throw new IllegalStateException("Pemeriksaan hanya tersedia pada aplikasi uji.");
        return historyLoaded && !historyLoading;
    }

    String historyIssueForQa() {
        if (!NativeQaBuild.current())
            throw new IllegalStateException("Pemeriksaan hanya tersedia pada aplikasi uji.");
        return historyIssue;
    }

    /**
     * Blocks on a task run on the main thread, so it must be called from another thread. Each of
     * up to 5 attempts waits up to 10 s for that task and then for the history lane to empty.
     */
    void flushHistoryForQa() throws Exception {
        if (!NativeQaBuild.current() || Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Flush uji dijalankan dari utas pengujian.");
        }
        for (int attempt = 0; attempt < 5; attempt++) {
            var task = new FutureTask<Boolean>(() -> {
                if (!closed) {
                    rememberHistory();
                    flushHistoryNow();
                }
                return closed || historyLoaded && !historyLoading && !historyClearBusy;
            });
            ui.post(task);
            boolean settled = task.get(10L, TimeUnit.SECONDS);
            // Wait until the history lane has drained whatever the flush queued.
            HISTORY_LANE.submit(() -> {}).get(10L, TimeUnit.SECONDS);
            if (settled) return;
        }
        throw new IllegalStateException("Riwayat masih diproses.");
    }

    /**
     * Removes the document flag from the last user message when it repeats this prompt, so a new
     * task is not recorded as a document question.
     */
    private void markOrdinaryTurn(String prompt) {
        if (transcript.isEmpty()) return;
        int last = transcript.size() - 1;
        var message = transcript.get(last);
        if (message.role().equals("user") && message.text().equals(prompt) && message.documentResponse()) {
            transcript.set(last, new NativeAssistantOverlay.Message(message.id(), message.role(), message.text(),
                    false, message.presentation()));
            trim();
        }
    }

    private void markDocumentTurn(String prompt) {
        if (transcript.isEmpty()) return;
        int last = transcript.size() - 1;
        var message = transcript.get(last);
        if (message.role().equals("user") && message.text().equals(prompt)) {
            transcript.set(last, new NativeAssistantOverlay.Message(message.id(), message.role(), message.text(),
                    true));
        }
    }

    /**
     * Coverage is the label with the document name and the next three characters removed. Math.min
     * makes it empty when the label is shorter than that.
     */
    private JSONObject attachmentContext() {
        return NativeAssistantConversation.attachment(document110 == null ? null : NativeSupply.obj(
                "selected", true, "name", document110.name, "kind", document110.kind,
                "coverage", document110.label().substring(Math.min(document110.label().length(),
                        document110.name.length() + 3))));
    }

    /**
     * Describes the active task in this order: workflow context, then the agent step, then any
     * visible text or option field treated as form editing, and otherwise no task.
     */
    private JSONObject activeTask115(String prompt, NativeAssistantUiBridge.Capture capture,
                                     NativeAssistantAgentController.StepContext step) {
        if (workflows.active()) return workflows.context115(host.route());
        if (step != null) {
            return NativeSupply.obj("active", true, "topic", step.topic(),
                    "tool", step.tool().isBlank() ? step.kind() : step.tool(), "route", host.route(),
                    "state", step.state(), "instruction", step.instruction());
        }
        JSONArray entries = capture == null ? null : capture.publicState().optJSONArray("entries");
        for (int index = 0; entries != null && index < entries.length(); index++) {
            if (Set.of("fill_text", "choose_option").contains(entries.optJSONObject(index).optString("type"))) {
                return NativeSupply.obj("active", true, "topic", "form", "tool", "visible-form",
                        "route", host.route(), "state", "editing",
                        "instruction", NativeAssistantLanguage.positiveText(prompt));
            }
        }
        return NativeAssistantConversation.activeTask(null);
    }

    /**
     * An explicit last result wins. Otherwise a fully completed agent task that is no longer
     * active is reported.
     */
    private JSONObject lastResultContext() {
        var result = lastResult115;
        if (result != null) return NativeAssistantConversation.lastResult(result);
        var progress = agent == null || agent.active() ? null : agent.progress86();
        if (progress != null && progress.optInt("completed") > 0
                && progress.optInt("completed") == progress.optInt("total")
                && Set.of("done", "completed").contains(progress.optString("status"))) {
            return NativeAssistantConversation.lastResult(NativeSupply.obj(
                    "topic", "task", "status", progress.optString("status"),
                    "route", host.route(), "label", progress.optString("title")));
        }
        return NativeAssistantConversation.lastResult(null);
    }

    /**
     * The label falls back from message to summary, then to a fixed text chosen by draft flag or
     * status.
     */
    private void rememberResult(String topic, JSONObject result) {
        if (result == null) return;
        var label = result.optString("message", result.optString("summary"));
        if (label.isBlank()) {
            label = result.optBoolean("isDraft") ? "Draf tersimpan"
                    : Set.of("done", "saved", "received", "completed").contains(result.optString("status"))
                    ? "Catatan tersimpan" : "Hasil pekerjaan tersedia";
        }
        lastResult115 = NativeAssistantConversation.lastResult(NativeSupply.obj(
                "topic", topic, "status", result.optString("status", result.optString("state")),
                "route", result.optString("route"), "label", label));
    }

    /**
     * With a step, the agent must still hold that step; without one, the agent must be idle. The
     * workflow id and state must also match what was captured.
     */
    private boolean taskCurrent(NativeAssistantAgentController.StepContext step,
                                   String workflowId, String workflowState) {
        if (step != null ? agent == null || !agent.currentStep(step) : agent != null && agent.active()) return false;
        return workflowId.equals(workflows.taskId())
                && workflowState.equals(workflows.context115(host.route()).optString("state"));
    }

    /**
     * Refuses while a workflow is committing or a step is executing, so nothing is recorded twice.
     * Otherwise it sends "batal" to the workflow and the agent, and succeeds only if both are
     * inactive afterwards.
     */
    private boolean releaseTask() {
        var step = agent == null ? null : agent.currentStep();
        var workflowState = workflows.context115(host.route()).optString("state");
        if (workflows.busy() || workflowState.equals("committing") || (agent != null && agent.busy())
                || (step != null && step.state().equals("executing") && !workflows.active())) {
            say("Pekerjaan sebelumnya masih diproses. Periksa hasilnya dahulu agar catatan tidak dibuat dua kali.");
            overlay.refresh();
            return false;
        }
        if (workflows.active()) workflows.text("batal");
        if (agent != null && agent.active()) agent.text("batal");
        if (!workflows.active() && (agent == null || !agent.active())) {
            reviewingNative();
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

    private boolean knownMulti(String prompt) {
        if (NativeAssistantLanguage.help(prompt) || NativeAssistantLanguage.cancel(prompt)
                || NativeAssistantLanguage.declined(prompt)) return false;
        var positive = NativeAssistantLanguage.positiveText(prompt);
        var decision = NativeAssistantGoal.analyze(positive,
                LocalDate.parse(NativeRules.today()),
                feature().site());
        // Clarification is asked for, except when the reason is invalid_goal; that case falls
        // through to ordinary handling.
        if (decision.needsClarification() && !decision.reason().equals("invalid_goal")) {
            transcript.add(new NativeAssistantOverlay.Message(
                    UUID.randomUUID().toString(), "user", prompt, document110 != null));
            trim();
            say(NativeAssistantGoal.manualGeometryRequested(positive)
                    ? "Rangkaian belum dimulai. Jalur, titik quarry dan koordinat harus diisi manual pada peta dahulu."
                    : decision.message());
            overlay.refresh();
            return true;
        }
        if (!decision.canRunMulti()) return false;
        transcript.add(new NativeAssistantOverlay.Message(
                UUID.randomUUID().toString(), "user", prompt, document110 != null));
        trim();
        if (!releaseTask()) return true;
        markOrdinaryTurn(prompt);
        clearDocumentState();
        executionPrompt = positive;
        executionBinding = binding();
        fillRounds = 0;
        fillStates.clear();
        // A site or job switch takes over when the goal targets another workspace.
        if (prepareWorkIntent(positive)) return true;
        var plannedSteps = decision.plan().optJSONArray("steps");
        // Every planned route must be allowed here. The first one that is not is reported by its
        // 1-based step number, and the sequence does not start.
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
    public boolean taskCompleted() {
        var progress = agent == null || agent.active() ? null : agent.progress86();
        return progress != null && progress.optBoolean("hasTask") && progress.optInt("total") > 0
                && progress.optInt("completed") == progress.optInt("total")
                && Set.of("done", "completed").contains(progress.optString("status"));
    }

    /**
     * Only the three transient failure codes keep a retry, and none is kept while a commit or
     * execution is running. The second argument is stored as Retry.fill and the third as
     * Retry.chat.
     */
    private void retainRetry(String raw, boolean chat, boolean fill, Binding binding, String failure) {
        retry122 = null;
        // Only transient failures are worth offering a retry for.
        if (!Set.of("network_error", "service_unavailable", "empty_reply").contains(failure)) return;
        var step = agent != null ? agent.currentStep() : null;
        var workflowState = workflows.context115(host.route()).optString("state");
        if ((agent == null || !agent.busy()) && !workflows.busy() && !workflowState.equals("committing")
                && (step == null || !step.state().equals("executing") || workflows.active())) {
            retry122 = new Retry(raw, chat, fill, binding, step, workflows.taskId(), workflowState, document110);
        }
    }

    /**
     * A stored retry is valid only while the workspace, route, task state and attached document
     * all match. Otherwise it is discarded.
     */
    @Override
    public boolean canRetry() {
        var retry = retry122;
        if (retry != null && !closed && available() && !busy()) {
            if (sameWorkspace(retry.binding()) && host.route().equals(retry.binding().route())
                    && taskCurrent(retry.step(), retry.workflowId(), retry.workflowState())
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
        if (!canRetry()) return;
        var retry = retry122;
        retry122 = null;
        if (retry.chat()) {
            specialQuestion(retry.raw());
        } else {
            planOnline115(retry.raw(), retry.fill());
        }
        overlay.refresh();
    }

    /**
     * Offline, with a document or active task, a short command whose local plan is one inspect,
     * observe, tool, form or workflow step starts that new task.
     */
    private boolean offlineDetour(String prompt) {
        if (!modern() || onlineReady() || nativeControl(prompt)
                || NativeAssistantLanguage.help(prompt) || NativeAssistantLanguage.declined(prompt)
                || (document110 == null && !(agent != null && agent.active()) && !workflows.active())) return false;
        var safe = NativeAssistantLanguage.positiveText(prompt);
        if (!normal(safe).matches("(?s).*\\b(buka|catat|mencatat|tambah|menambahkan|daftar|daftarkan|mendaftarkan|"
                + "periksa|lihat|melihat|absen|buat|bikin)\\b.*")) return false;
        var plan = parseLocal(safe);
        var steps = plan == null ? null : plan.optJSONArray("steps");
        if (steps == null || steps.length() != 1) return false;
        var step = steps.optJSONObject(0);
        if (step == null || !Set.of("inspect", "observe", "tool", "form", "workflow").contains(step.optString("kind"))) {
            return false;
        }
        var active = agent == null ? null : agent.currentStep();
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

    /**
     * Native control phrases are handled locally and never go to the online planner.
     */
    private boolean nativeControl(String prompt) {
        if (document110 == null && !(agent != null && agent.active()) && !workflows.active()
                && NativeAssistantFactualQuery.matches(prompt)) return true;
        if (NativeAssistantLanguage.cancel(prompt)
                || document110 == null && NativeAssistantLanguage.confirmation(prompt)
                || NativeAssistantLanguage.declined(prompt) && !NativeAssistantLanguage.help(prompt)
                || NativeAssistantAuthorization.question(prompt) && !prompt.contains(":")
                || NativeAssistantCommands.requested(prompt)
                || Set.of("status tugas", "lihat tugas", "rencana tugas", "tugas saya", "tugasku")
                .contains(normal(prompt))) return true;
        return memoryTurn(prompt);
    }

    /** Remembering, recalling or forgetting a note: the memory handler answers it, never the online planner. */
    private static boolean memoryTurn(String prompt) {
        var memory = NativeAssistantDialogue.classify(prompt).kind();
        return memory == NativeAssistantDialogue.Kind.REMEMBER || memory == NativeAssistantDialogue.Kind.RECALL
                || memory == NativeAssistantDialogue.Kind.FORGET;
    }

    /**
     * Declined, cancelled or empty requests stop here. Otherwise the current task is released, any
     * document detached, a workspace switch tried, and the request started locally after a
     * progress line.
     */
    private void newTask115(String prompt, String safe, String statement) {
        var task = NativeAssistantLanguage.positiveText(prompt);
        if (task.isBlank() || NativeAssistantLanguage.declined(prompt)
                || NativeAssistantLanguage.cancel(prompt)) {
            say("Baik, perintah itu tidak dijalankan.");
            overlay.refresh();
            return;
        }
        if (!releaseTask()) return;
        markOrdinaryTurn(prompt);
        clearDocumentState();
        executionPrompt = task;
        executionBinding = binding();
        fillRounds = 0;
        fillStates.clear();
        if (prepareWorkIntent(task, safe)) return;
        sayProgress(statement);
        startLocal(safe);
    }

	/**
	 * The modern online planner. With allowFill, it reads the visible form and returns field
	 * actions for the current step; without it, it decides the intent of a chat message. Fills
	 * back off when busy, the host is not ready, the agent is busy, a source dialog is pending or
	 * control is not allowed.
	 */
	private void planOnline115(String command, boolean allowFill) {
		if (allowFill && busy)
			return;
		if (allowFill && !host.ready()) {
			overlay.dismiss();
			hideControl();
			return;
		}
		if (allowFill && agent != null && agent.busy()) {
			overlay.dismiss();
			hideControl();
			return;
		}
		if (allowFill && waitForSourceFocus(command))
			return;
		if (allowFill && !feature().assistantCanControl()) {
			overlay.dismiss();
			hideControl();
			return;
		}
		if (waitForOnlinePace(command, allowFill))
			return;
		NativeAssistantAgentController.StepContext step = agent == null ? null
				: agent.currentStep();
		// Planning stops when the agent is active but has no step, or when a fill's instruction no
		// longer matches that step.
		if ((agent != null && agent.active() && step == null)
				|| (allowFill && step != null && !step.instruction().equals(command))) {
			hideControl();
			say("Langkah berubah. Periksa tugas yang sedang terbuka.");
			overlay.refresh();
			return;
		}
		// The task id and state are captured so taskCurrent can reject the answer if the task
		// moved on.
		Binding binding = binding();
		String task = workflows.taskId();
		String taskStatus = workflows.context115(host.route()).optString("state");
		NativeAssistantUiBridge.Capture capture;
		NativeAssistantOnlinePlan.Context context;
		NativeAssistantOnline.BoundScope scope;
		JSONObject conversation;
		try {
			capture = NativeAssistantUiBridge.snapshot(host.content(), host.route());
			context = NativeAssistantOnlinePlan.capture115(feature(), host.route(),
					capture.publicState(), command, activeTask115(command, capture, step),
					lastResultContext(), attachmentContext());
			scope = NativeAssistantOnline.capture(feature());
			conversation = NativeAssistantConversation.capture(conversationScope(),
					transcript, command);
		} catch (Exception failure) {
			hideControl();
			// If capture fails with nothing active, the message falls back to the offline path as
			// a non-remembered request.
			if (allowFill || (agent != null && agent.active()) || workflows.active()
					|| document110 != null) {
				say("Pesan belum dapat diproses. Isian dan berkas tetap tersedia; coba kirim kembali.");
			} else {
				request(NativeAssistantLanguage.positiveText(command), false);
			}
			overlay.refresh();
			return;
		}
		if (allowFill && !context.phase().equals("fill_form")) {
			overlay.dismiss();
			hideControl();
			feature().message(host.route().startsWith("attendance:")
					? "Gunakan kamera untuk selfie, lalu periksa dan simpan absensi."
					: "Lengkapi sumber pada halaman ini, lalu lanjutkan dari Tugas saya.");
			return;
		}
		// Each fill records a fingerprint of route and fields. A repeat ends the loop before
		// asking the planner again.
		if (allowFill) {
			JSONArray entries = capture.publicState().optJSONArray("entries");
			JSONArray reviewed = new JSONArray();
			for (int i = 0; entries != null && i < entries.length(); i++) {
				JSONObject entry = entries.optJSONObject(i);
				reviewed.put(NativeSupply.obj("type", entry.optString("type"), "label",
						entry.optString("label"), "value", entry.opt("value"), "options",
						entry.optJSONArray("options")));
			}
			if (!fillStates.add(NativeJson.fingerprint(NativeSupply.obj("route",
					host.route(), "fields", reviewed)))) {
				reviewingNative();
				say("Isian belum berubah. Periksa sumber pada halaman ini sebelum melanjutkan.");
				return;
			}
			control84("Membaca kolom dan pilihan yang tersedia");
		}
		long epoch = ++generation;
		busy = true;
		reading = allowFill ? "fill84" : "plan84";
		mode = "AI online";
		pending.clear();
		NativeAssistantOnline.Cancellation interrupt = new NativeAssistantOnline.Cancellation();
		onlineRequest = interrupt;
		overlay.refresh();
		request = work.submit(() -> {
			// The start time is stamped on the worker when the request actually begins, so pacing
			// counts from the real call.
			lastOnlinePlanStart = SystemClock.elapsedRealtime();
			NativeAssistantOnlinePlan.PlanResponse raw;
			try {
				raw = planner115 == null
						? NativeAssistantOnlinePlan.ask115(feature(), scope,
								command, context, conversation, interrupt)
						: planner115.ask(feature(), scope, command, context, conversation,
						interrupt);
				if (planner115 != null
						&& raw != null
						&& Set.of("plan", "answer", "clarify").contains(raw.state())) {
					raw = NativeAssistantOnlinePlan.validate115(feature(), context,
							command, raw.json115());
				}
			} catch (Exception ignored) {
				raw = null;
			}
			NativeAssistantOnlinePlan.PlanResponse response = raw;
			ui.post(() -> {
				if (closed || epoch != generation)
					return;
				busy = false;
				reading = "";
				request = null;
				onlineRequest = null;
				if (!current(binding) || !context.current(feature())
						|| !taskCurrent(step, task, taskStatus)) {
					hideControl();
					say("Halaman, akun atau tugas berubah. Pesan lama tidak dijalankan; kirim kembali pada halaman yang aktif.");
					overlay.refresh();
					return;
				}
				// A failed plan may still be handled locally when nothing is active: a parsable
				// command starts locally and a factual query goes to the offline path. Anything
				// else keeps a retry and shows the failure.
				if (response == null
						|| !Set.of("plan", "answer", "clarify").contains(response.state())) {
					hideControl();
					if (!allowFill && document110 == null
							&& ((agent == null || !agent.active()) && !workflows.active())) {
						String normalized = NativeAssistantLanguage.positiveText(command);
						JSONObject valid = parseLocal(normalized);
						if (valid != null) {
							executionPrompt = normalized;
							executionBinding = binding;
							fillRounds = 0;
							if (prepareWorkIntent(normalized))
								return;
							startLocal(normalized);
							return;
						}
						if (NativeAssistantFactualQuery.matches(command)) {
							request(command, false);
							return;
						}
					}
					retainRetry(command, allowFill, false, binding,
							response == null ? "service_unavailable" : response.state());
					say(response == null
							? "Layanan AI belum tersedia. Coba lagi pesan ini."
							: response.summary());
					overlay.refresh();
					return;
				}
				if (response.intent().equals("document")) {
					hideControl();
					if (document110 == null || !sameWorkspace(documentBinding)) {
						say("Pilih berkas dahulu agar saya dapat membacanya.");
						overlay.refresh();
						return;
					}
					markDocumentTurn(command);
					analyzeDocument(command);
					return;
				}
				// Chat answers and unplanned replies are shown. During a fill, the feature's own
				// readiness message is preferred over the model summary.
				if (response.intent().equals("chat") || !response.planned()) {
					hideControl();
					adviceView = true;
					String message = response.state().equals("clarify")
							? response.question() : response.summary();
					say(message);
					if (allowFill) {
						feature().message(response.state().equals("clarify")
								? response.question()
								: checkedFormAnswer(feature(),
										step == null ? "" : step.operationId(),
										host.route(), response.summary()));
						overlay.dismiss();
					} else {
						overlay.refresh();
					}
					return;
				}
				// New tasks are only accepted from chat, not from inside a fill.
				if (response.intent().equals("new_task")) {
					if (allowFill) {
						hideControl();
						say("Tugas baru harus diminta melalui chat. Isian saat ini tetap tersedia untuk diperiksa.");
						overlay.refresh();
						return;
					}
					newTask115(command, response.command(), response.summary());
					return;
				}
				if (!response.intent().equals("continue_task")) {
					hideControl();
					say("Maksud pesan belum jelas. Sebutkan pekerjaan yang ingin dibantu.");
					overlay.refresh();
					return;
				}
				String positive = NativeAssistantLanguage.positiveText(command);
				if (positive.isBlank() || NativeAssistantLanguage.declined(command)
						|| NativeAssistantLanguage.cancel(command)
						|| (NativeAssistantLanguage.confirmation(positive)
								&& !NativeAssistantLanguage.confirmation(command))) {
					hideControl();
					say("Perintah itu belum dijalankan. Periksa isian sebelum menyetujui penyimpanan.");
					overlay.refresh();
					return;
				}
				// A workflow continuation with no field actions is passed to the workflow as text.
				if (workflows.active() && response.fieldActions().length() == 0) {
					hideControl();
					adviceView = false;
					workflows.text(positive);
					overlay.refresh();
					return;
				}
				try {
					if (response.fieldActions().length() == 0
							|| !feature().assistantCanControl()) {
						throw new IllegalStateException(
								"Buka formulir pekerjaan dan periksa langkah yang ingin dilanjutkan.");
					}
					NativeAssistantAgentController.StepContext target;
					if (!allowFill && step != null) {
						if (!agent.visibleExecution()
								|| !agent.acceptsVisiblePage(host.route())) {
							throw new IllegalStateException(
									"Buka Tugas saya untuk melanjutkan langkah yang tersimpan.");
						}
						target = agent.amendInstruction(step, positive);
						if (target == null) {
							throw new IllegalStateException(
									"Langkah berubah. Periksa tugas yang sedang terbuka.");
						}
					} else {
						target = step;
					}
					// The binding is checked once more, because amendInstruction may have
					// changed state.
					if (!current(binding) || !context.current(feature())) {
						throw new IllegalStateException(
								"Halaman berubah. Baca kembali isian sebelum melanjutkan.");
					}
					executionStep = target;
					executionPrompt = target == null ? positive : target.instruction();
					executionBinding = binding;
					if (!allowFill) {
						fillRounds = 0;
						fillStates.clear();
					}
					JSONArray actions = nativeChoices(capture, response.fieldActions());
					// For a step being resumed, actions that would overwrite filled values are
					// removed.
					if (target != null && target.stepId().equals(preserveStep)) {
						actions = preserveExisting(capture, actions, target);
					}
					animateFill(capture, actions, binding, context, response.summary(),
							target);
				} catch (Exception failure) {
					hideControl();
					say(human(failure));
					feature().message("Asisten berhenti. Periksa sumber dan isian pada halaman ini.");
					overlay.dismiss();
				}
			});
		});
	}

	/**
	 * The service availability check comes first, then any test planner. Otherwise the active
	 * network must report internet capability. Any exception counts as offline.
	 */
	private boolean onlineReady() {
		try {
			if (!NativeAssistantOnline.availability(feature()).optBoolean("available"))
				return false;
			if (planner84 != null)
				return planner84.available(feature());
			if (planner115 != null)
				return planner115.available(feature());
			ConnectivityManager manager = (ConnectivityManager) activity()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkCapabilities capabilities = manager == null ? null : manager
					.getNetworkCapabilities(manager.getActiveNetwork());
			return capabilities != null
					&& capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		} catch (Exception ignored) {
			return false;
		}
	}

	/**
	 * Maps each choose_option action to exactly one option on the page, comparing
	 * NativeAssistantOnline.prompt keys. Options that are blank, over 160 characters or rejected
	 * are skipped. Zero or several matches throw, and a missing entry throws too.
	 */
	private static JSONArray nativeChoices(NativeAssistantUiBridge.Capture page,
			JSONArray source) {
		JSONArray output = new JSONArray();
		JSONArray entries = page.publicState().optJSONArray("entries");
		for (int index = 0; index < source.length(); index++) {
			JSONObject action = NativeJson.copy(source.optJSONObject(index));
			if (action.optString("type").equals("choose_option")) {
				JSONObject entry = null;
				for (int i = 0; entries != null && i < entries.length(); i++) {
					JSONObject candidate = entries.optJSONObject(i);
					if (candidate.optString("id").equals(action.optString("id"))
							&& candidate.optString("type").equals("choose_option"))
						entry = candidate;
				}
				if (entry == null) {
					throw new IllegalStateException(
							"Pilihan pada halaman berubah. Baca kembali sumber yang tersedia.");
				}
				JSONArray options = entry.optJSONArray("options");
				String matched = "";
				int count = 0;
				for (int i = 0; options != null && i < options.length(); i++) {
					String candidate = options.optString(i);
					String key;
					try {
						key = candidate.isBlank() || candidate.length() > 160 ? ""
								: NativeAssistantOnline.prompt(candidate);
					} catch (IllegalArgumentException ignored) {
						continue;
					}
					if (!key.isBlank()
							&& key.equals(NativeAssistantOnline.prompt(action
							.optString("value")))) {
						matched = candidate;
						count++;
					}
				}
				if (count != 1) {
					throw new IllegalStateException(
							"Pilihan belum jelas. Pilih satu sumber asli pada halaman ini.");
				}
				NativeJson.put(action, "value", matched);
			}
			output.put(action);
		}
		return output;
	}

	/**
	 * While a source dialog is pending, polls every 150 ms. The count restarts when the route,
	 * command or operation changes. The 21st check gives up, after about 20 × 150 ms = 3 s.
	 */
	private boolean waitForSourceFocus(String command) {
		if (!feature().assistantSourcePending()) {
			sourceWaitRounds = 0;
			sourceWaitKey = "";
			sourceWaitSerial++;
			return false;
		}
		String key = host.route() + "\n" + command + "\n"
				+ (executionStep == null ? "" : executionStep.operationId());
		if (!key.equals(sourceWaitKey)) {
			sourceWaitKey = key;
			sourceWaitRounds = 0;
		}
		if (sourceWaitRounds++ >= 20) {
			sourceWaitSerial++;
			reading = "";
			hideControl();
			say("Pilihan sumber belum siap. Periksa dialog pada halaman ini, lalu lanjutkan dari Tugas saya.");
			return true;
		}
		Binding binding = binding();
		NativeAssistantAgentController.StepContext capturedStep = executionStep;
		long epoch = generation;
		long serial = ++sourceWaitSerial;
		reading = "fill84";
		control84("Menunggu pilihan sumber");
		ui.postDelayed(() -> {
			if (closed || serial != sourceWaitSerial || epoch != generation || busy
					|| !current(binding))
				return;
			if (capturedStep != null && (agent == null || !agent.currentStep(capturedStep)))
				return;
			planOnline84(command, true);
		}, 150);
		return true;
	}

    // Keeps online plan requests apart; returns true when a delayed retry was scheduled.
    private boolean waitForOnlinePace(String prompt, boolean fillRequest) {
        // A value of zero means no plan has started yet, so nothing waits. A negative wait means
        // the interval has already passed.
        long wait = ONLINE_PLAN_INTERVAL_MS
                - (SystemClock.elapsedRealtime() - lastOnlinePlanStart);
        if (lastOnlinePlanStart == 0L || wait <= 0L) return false;
        Binding waitingBinding = binding();
        NativeAssistantAgentController.StepContext waitingStep =
                fillRequest ? executionStep : null;
        long waitingGeneration = generation;
        long serial = ++onlinePaceSerial;
        reading = fillRequest ? "fill84" : "plan84";
        control84("Menunggu giliran AI");
        ui.postDelayed(() -> {
            // The page may change during the delay. The retry runs only if nothing else has
            // started since it was scheduled and the same page binding, and for fills the same
            // agent step, is still current; otherwise it is dropped with its waiting notice.
            if (closed || serial != onlinePaceSerial
                    || waitingGeneration != generation || busy) return;
            if (!host.ready() || !current(waitingBinding) || waitingStep != null && (agent == null
                    || !agent.currentStep(waitingStep))) {
                reading = "";
                hideControl();
                return;
            }
            planOnline84(prompt, fillRequest);
        }, wait);
        return true;
    }

    /**
     * Older online planner used only when a QA Planner84 is set. It sends no conversation or chat
     * context, and for fills keeps only the first tap action.
     */
    private void planOnline84(String prompt, boolean fillRequest) {
        // Once modern holds, the whole request is handled by planOnline115.
        if (modern()) { planOnline115(prompt, fillRequest); return; }
        if (fillRequest && busy) return;
        if (fillRequest && !host.ready()) {
            overlay.dismiss();
            hideControl();
            return;
        }
        if (fillRequest && agent != null && agent.busy()) {
            overlay.dismiss();
            hideControl();
            return;
        }
        if (fillRequest && waitForSourceFocus(prompt)) return;
        if (fillRequest && !feature().assistantCanControl()) {
            overlay.dismiss();
            hideControl();
            return;
        }
        if (waitForOnlinePace(prompt, fillRequest)) return;
        NativeAssistantAgentController.StepContext step86 =
                fillRequest && agent != null && agent.active() ? executionStep : null;
        // A fill whose prompt differs from the step instruction returns without any message.
        if (fillRequest && step86 != null
                && !step86.instruction().equals(prompt)) return;
        if (fillRequest && agent != null && agent.active()
                && (step86 == null || !agent.currentStep(step86))) {
            reviewingNative();
            feature().message("Langkah tugas berubah. Buka Tugas saya untuk melanjutkan.");
            return;
        }
        Binding binding = binding();
        NativeAssistantUiBridge.Capture capture;
        NativeAssistantOnlinePlan.Context context;
        NativeAssistantOnline.BoundScope scope;
        try {
            capture = fillRequest
                    ? NativeAssistantUiBridge.snapshot(host.content(), host.route())
                    : null;
            context = NativeAssistantOnlinePlan.capture(
                    feature(),
                    host.route(),
                    capture == null ? null : capture.publicState(),
                    prompt);
            scope = NativeAssistantOnline.capture(feature());
        } catch (Exception ignored) {
            if (!fillRequest) {
                startLocal(prompt);
                return;
            }
            hideControl();
            feature().message("Buka dan lengkapi isian pada halaman pekerjaan ini.");
            return;
        }
        if (fillRequest && !context.phase().equals("fill_form")) {
            overlay.dismiss();
            hideControl();
            feature().message(host.route().startsWith("attendance:")
                    ? "Gunakan kamera pada halaman ini untuk selfie, lalu periksa dan simpan absensi."
                    : "Belum ada kolom atau sumber untuk dipilih pada halaman ini. "
                    + "Lengkapi data sumber pada lokasi yang aktif dahulu.");
            return;
        }
        if (fillRequest) {
            // Stop when the visible form state repeats, so the same choices are not retried.
            JSONArray entries = capture.publicState().optJSONArray("entries");
            JSONArray fields = new JSONArray();
            for (int i = 0; entries != null && i < entries.length(); i++) {
                fields.put(NativeSupply.obj(
                        "type", entries.optJSONObject(i).optString("type"),
                        "label", entries.optJSONObject(i).optString("label"),
                        "value", entries.optJSONObject(i).opt("value"),
                        "options",
                        entries.optJSONObject(i).optJSONArray("options")));
            }
            String stateHash = NativeJson.fingerprint(NativeSupply.obj(
                    "route", host.route(), "fields", fields));
            if (!fillStates.add(stateHash)) {
                reviewingNative();
                say("Pilihan atau isian belum berubah. Periksa sumber pada halaman ini, "
                        + "lalu lanjutkan dari Tugas saya.");
                feature().message("AI berhenti agar tidak mengulang pilihan yang sama.");
                return;
            }
        }
        control84(fillRequest ? "Membaca kolom dan pilihan yang tersedia"
                : "Memahami perintah dan menyiapkan langkah");
        long ticket = ++generation;
        busy = true;
        reading = fillRequest ? "fill84" : "plan84";
        mode = "AI online";
        pending.clear();
        NativeAssistantOnline.Cancellation cancellation =
                new NativeAssistantOnline.Cancellation();
        onlineRequest = cancellation;
        overlay.refresh();
        NativeAssistantUiBridge.Capture capturedPage = capture;
        NativeAssistantAgentController.StepContext capturedStep = step86;
        request = work.submit(() -> {
            lastOnlinePlanStart = SystemClock.elapsedRealtime();
            NativeAssistantOnlinePlan.PlanResponse response = planner84 == null
                    ? NativeAssistantOnlinePlan.ask(
                    feature(), scope, prompt, context, cancellation)
                    : planner84.ask(
                    feature(), scope, prompt, context, cancellation);
            ui.post(() -> {
                if (closed || ticket != generation) return;
                busy = false;
                reading = "";
                request = null;
                onlineRequest = null;
                if (!current(binding)
                        || !context.current(feature())
                        || (capturedStep != null && !agent.currentStep(capturedStep))) {
                    hideControl();
                    say("Halaman, akun atau langkah tugas berubah. "
                            + "Langkah lama dihentikan; isian yang terlihat tetap tersedia.");
                    overlay.refresh();
                    return;
                }
                // An unplanned chat reply first tries a local parse; an answer or question is
                // shown. A failed fill reports that the form was left unsaved.
                if (!response.planned()) {
                    JSONObject local = fillRequest ? null
                            : parseLocal(prompt);
                    if (local != null) {
                        executionPrompt = prompt;
                        executionBinding = binding;
                        fillRounds = 0;
                        startLocal(prompt);
                        return;
                    }
                    if (response.answered() || response.state().equals("clarify")) {
                        hideControl();
                        String answer = response.state().equals("clarify")
                                ? response.question() : response.summary();
                        if (fillRequest && response.answered()) {
                            answer = checkedFormAnswer(
                                    feature(),
                                    capturedStep == null ? "" : capturedStep.operationId(),
                                    host.route(),
                                    answer);
                        }
                        say(answer);
                        if (fillRequest) {
                            feature().message(answer);
                            overlay.dismiss();
                        } else overlay.refresh();
                        return;
                    }
                    if (!fillRequest) { startLocal(prompt); return; }
                    hideControl();
                    say("AI online belum menyelesaikan pengisian. "
                            + "Formulir tetap terbuka dan belum disimpan.");
                    feature().message("AI online belum menyelesaikan pengisian. "
                            + "Formulir tetap terbuka dan belum disimpan.");
                    overlay.dismiss();
                    return;
                }
                // A planned chat command may switch workspace; otherwise it is announced and
                // started locally.
                if (!fillRequest) {
                    if (executionPrompt.isBlank()) executionPrompt = prompt;
                    executionBinding = binding;
                    fillRounds = 0;
                    if (prepareWorkIntent(executionPrompt, response.command())) return;
                    say(response.summary());
                    startLocal(response.command());
                    return;
                }
                try {
                    if (capturedPage == null
                            || !feature().assistantCanControl()) {
                        throw new IllegalStateException(
                                "Selesaikan dialog pada halaman ini terlebih dahulu.");
                    }
                    // When a tap is present, only the first tap is played, and every other action
                    // is dropped.
                    JSONArray actions = response.fieldActions();
                    JSONArray taps = new JSONArray();
                    for (int i = 0; i < actions.length(); i++) {
                        if (actions.optJSONObject(i).optString("type").equals("tap")) {
                            taps.put(actions.optJSONObject(i));
                            break;
                        }
                    }
                    if (taps.length() > 0) actions = taps;
                    actions = nativeChoices(capturedPage, actions);
                    // Existing values are only protected for the step recorded in preserveStep.
                    if (capturedStep != null && capturedStep.stepId().equals(preserveStep)) {
                        actions = preserveExisting(capturedPage, actions, capturedStep);
                    }
                    animateFill(
                            capturedPage, actions, binding, context, response.summary(), capturedStep);
                } catch (Exception failure) {
                    hideControl();
                    say(human(failure));
                    feature().message(
                            "Asisten berhenti di halaman ini. "
                                    + "Periksa sumber dan isian yang tersedia.");
                    overlay.dismiss();
                }
            });
        });
    }

    /**
     * The feature's readiness message replaces the model answer when it is not blank; an exception
     * yields a fixed check reminder.
     */
    static String checkedFormAnswer(
            NativeFeatureHost host,
            String operationId,
            String route,
            String modelAnswer) {
        try {
            String message = host.assistantFormReadiness(operationId, route);
            return message == null || message.isBlank() ? modelAnswer : message;
        } catch (Exception ignored) {
            return "Periksa barang dan jumlah pada formulir sebelum menyimpan.";
        }
    }

    /**
     * Actions whose id is not on the page are dropped.
     */
    private JSONArray preserveExisting(
            NativeAssistantUiBridge.Capture capture,
            JSONArray actions,
            NativeAssistantAgentController.StepContext context) {
        JSONArray entries = capture.publicState().optJSONArray("entries");
        JSONArray kept = new JSONArray();
        for (int i = 0; i < actions.length(); i++) {
            JSONObject action = actions.optJSONObject(i);
            JSONObject entry = null;
            for (int j = 0; j < entries.length(); j++) {
                if (entries.optJSONObject(j).optString("id")
                        .equals(action.optString("id"))) {
                    entry = entries.optJSONObject(j);
                    break;
                }
            }
            if (entry == null) continue;
            String type = action.optString("type");
            String current = entry.optString("value");
            String value = current.trim();
            // Text and option actions only touch empty or placeholder values; other actions pass.
            boolean editable = (!type.equals("fill_text") || value.isBlank())
                    && (!type.equals("choose_option") || value.isBlank()
                    || normal(value).startsWith("pilih "));
            // Under a record.edit tool step, a filled value may still be replaced when the feature
            // permits replacing that saved value.
            boolean replaceSaved = !editable
                    && context != null
                    && context.kind().equals("tool")
                    && context.tool().equals("record.edit")
                    && feature().assistantCanReplaceSavedValue(
                    context.operationId(), entry.optString("label"), current);
            if (editable || replaceSaved) kept.put(action);
        }
        return kept;
    }

    /**
     * Plays actions on screen under a new generation. The guard is checked while the animation
     * runs, and stops it once the screen, task or control changes.
     */
    private void animateFill(
            NativeAssistantUiBridge.Capture capture,
            JSONArray actions,
            Binding binding,
            NativeAssistantOnlinePlan.Context planContext,
            String summary,
            NativeAssistantAgentController.StepContext step) {
        long ticket = ++generation;
        busy = true;
        reading = "motion85";
        overlay.dismiss();
        control84("Mengisi halaman pekerjaan");
        try {
            motion85 = capture.animateVisibleBatch(
                actions,
                () -> !closed
                        && ticket == generation
                        && host.ready()
                        && current(binding)
                        && planContext.current(feature())
                        && feature().assistantCanControl()
                        && (agent == null || !agent.busy())
                        && (step == null || agent.currentStepLocal(step))
                        && (agent == null || !agent.active()
                        || !agent.visibleExecution()
                        || agent.acceptsVisiblePage(host.route())),
                new NativeAssistantUiBridge.Listener85() {
                    @Override
                    public void target(
                            View view,
                            String label,
                            boolean selection) {
                        motionOverlay.showTargetOn(
                                view, label, selection, host.route());
                        control84((selection ? "Memilih " : "Mengetik ")
                                + label);
                    }

                    @Override
                    public void done(int applied) {
                        if (closed || ticket != generation) return;
                        motion85 = null;
                        motionOverlay.hide();
                        busy = false;
                        reading = "";
                        say(applied == 0
                                && step != null
                                && step.stepId().equals(preserveStep)
                                ? "Isian yang sudah ada dipertahankan. Periksa nilainya "
                                + "sebelum menyimpan."
                                : summary);
                        // The loop continues only if something was applied and the round count
                        // stays below 48; with rounds at 47, the next increment stops it.
                        if (applied > 0 && ++fillRounds < 48
                                && executionBinding != null
                                && sameWorkspace(executionBinding)) ui.postDelayed(
                                NativeAssistantController.this::fillVisible, 300);
                        else hideControl();
                    }

                    @Override
                    public void stopped(String reason) {
                        if (closed || ticket != generation) return;
                        motion85 = null;
                        motionOverlay.hide();
                        busy = false;
                        reading = "";
                        executionPrompt = "";
                        executionBinding = null;
                        fillRounds = 0;
                        hideControl();
                        say(reason);
                        feature().message("AI berhenti. Periksa isian yang sudah terlihat.");
                    }
                });
        } catch (Exception failure) {
            busy = false;
            reading = "";
            motion85 = null;
            motionOverlay.hide();
            hideControl();
            throw failure;
        }
    }

    /**
     * A relative date from executionPrompt is appended when missing from the utterance. If the
     * date cannot be read, the user is told to check it and the utterance is kept.
     */
    private void startLocal(String utterance) {
        control84("Membuka halaman pekerjaan");
        String safeUtterance = utterance;
        if (!executionPrompt.isBlank()) {
            try {
                String source = NativeAssistantLanguage.command(executionPrompt);
                String relative = NativeAssistantAgentPlan.date(source, LocalDate.parse(NativeRules.today()));
                if (!relative.isBlank() && !safeUtterance.contains(relative)) {
                    safeUtterance = safeUtterance + " " + relative;
                }
            } catch (Exception ignored) {
                say("Periksa tanggal yang diminta pada halaman pekerjaan.");
            }
        }
        org.json.JSONObject localPlan = parseLocal(safeUtterance);
        org.json.JSONArray localSteps = localPlan == null ? null : localPlan.optJSONArray("steps");
        // Satu langkah lokal memulai eksekusi agen; selain itu teks diteruskan ke agen.
        if (agent != null && (localSteps != null && localSteps.length() == 1
                ? agent.begin86(safeUtterance,
                        executionPrompt.isBlank() ? safeUtterance : executionPrompt)
                : agent.text(safeUtterance))) {
            // The agent accepted it: a one-step plan began execution, or the text was taken.
            adviceView = false;
            pending.clear();
            wizard = false;
            awaitedLabel = "";
            overlay.refresh();
            return;
        }
        hideControl();
        // If the agent declines, the utterance goes to the offline path without being recorded
        // again.
        request(safeUtterance, false);
    }

    /**
     * Plans the next fill round only if nothing is busy, a prompt and binding exist for this
     * workspace, and online is reachable.
     */
    private void fillVisible() {
        boolean executionReady = !closed && !busy && host.ready() && (agent == null || !agent.busy())
                && !executionPrompt.isBlank()
                && executionBinding != null && sameWorkspace(executionBinding)
                && onlineReady();
        if (executionReady && fillRounds < 48) {
            // Halaman yang tidak diterima eksekusi agen tidak direncanakan ulang.
            if (agent != null && agent.active() && agent.visibleExecution()
                    && !agent.acceptsVisiblePage(host.route())) {
                hideControl();
            } else {
                planOnline84(executionPrompt, true);
            }
        } else if (!busy) {
            hideControl();
        }
    }

    /**
     * Returns the first non-skipped empty text field, or a choice field whose value is blank or
     * still a "pilih" placeholder.
     */
    private JSONObject firstEmpty(JSONObject form) {
        JSONArray entries = form.optJSONArray("entries");
        if (entries == null) return null;
        for (int index = 0; index < entries.length(); index++) {
            JSONObject entry = entries.optJSONObject(index);
            if (entry == null || skipped.contains(entry.optString("label"))) continue;
            String type = entry.optString("type");
            String value = entry.optString("value").trim();
            boolean blankText = type.equals("fill_text") && value.isBlank();
            boolean placeholderChoice = type.equals("choose_option")
                    && (value.isBlank() || normal(value).startsWith("pilih "));
            if (blankText || placeholderChoice) return entry;
        }
        return null;
    }

    /**
     * During history work, cancel only stops speech. Document work is cancelled and detached.
     * Plan, fill or motion work is cancelled with a notice, and busy workflows or agents are left
     * to finish.
     */
    @Override public void cancel() {
        historyDeferred = null;
        retry122 = null;
        if (closed) return;
        if (historyLoading || historyClearBusy) {
            voice.stop();
            overlay.refresh();
            return;
        }
        boolean documentPlanning = document110 != null || reading.startsWith("document-");
        if (available()) {
            refreshScope();
        }
        if (documentPlanning) {
            cancelPendingRead(false);
            clearDocumentState();
            overlay.refresh();
            return;
        }
        workIntentSerial++;
        if (reading.equals("plan84") || reading.equals("fill84") || reading.equals("motion85")) {
            executionPrompt = "";
            executionBinding = null;
            fillRounds = 0;
            cancelPendingRead(true);
        }
        if (agent != null && agent.busy()) {
            say("Langkah sedang diselesaikan. Tunggu hasilnya.");
            overlay.refresh();
        } else if (workflows.busy()) {
            say("Pencatatan sedang diselesaikan. Tunggu hasil pemeriksaan; menutup percakapan tidak membatalkan catatan yang sedang disimpan.");
            overlay.refresh();
        } else if (workflows.active() && !adviceView) {
            workflows.text("batal");
        } else if (agent != null && agent.active()) {
            agent.text("batal");
        } else {
            cancelPendingRead(true);
        }
    }

    private void clearLanguageQuestion() {
        languageChoices.clear();
        languageBinding = null;
        languageQuestion = "";
    }

    /**
     * With announce false, the open language question is kept and nothing is said. generation and
     * sourceWaitSerial move forward on every call, even when nothing was pending.
     */
    private void cancelPendingRead(boolean announce) {
        retry122 = null;
        sourceWaitRounds = 0;
        sourceWaitKey = "";
        sourceWaitSerial++;
        // A running animation is stopped before generation advances, so its callbacks see a stale
        // ticket.
        if (motion85 != null) {
            motion85.cancel();
            motion85 = null;
        }
        motionOverlay.hide();
        hideControl();
        if (announce) {
            clearLanguageQuestion();
        }
        generation++;
        busy = false;
        reading = "";
        if (onlineRequest != null) {
            onlineRequest.cancel();
            onlineRequest = null;
        }
        if (request != null) {
            request.cancel(true);
            request = null;
        }
        pending.clear();
        if (announce) {
            voice.stop();
            say("Pemahaman pesan dihentikan. Tidak ada usulan yang dijalankan.");
            overlay.refresh();
        }
    }

    /**
     * The agent and the workflows get the action first. Own proposals act only when nothing is
     * busy.
     */
    @Override public void action(String pendingIdentifier, String actionType) {
        if ((agent != null && agent.action(pendingIdentifier, actionType))
                || workflows.action(pendingIdentifier, actionType)) return;
        Pending item = pending.get(pendingIdentifier);
        if (item == null || busy) return;
        if (actionType.equals("dismiss")) {
            pending.remove(pendingIdentifier);
            overlay.refresh();
            return;
        }
        if (!current(item.binding)) {
            pending.clear();
            say("Usulan sudah kedaluwarsa karena halaman atau akun berubah. Baca kembali formulir sebelum melanjutkan.");
            overlay.refresh();
            return;
        }
        if (actionType.equals("review")) {
            validate(item);
            item.reviewed = true;
            overlay.refresh();
        } else if (actionType.equals("apply") && item.reviewed) {
            validate(item);
            pending.clear();
            String type = item.action.optString("type");
            if (Set.of("open_route", "diagnostic_route", "help", "tap").contains(type)) {
                overlay.dismiss();
            }
            // After opening, the posted check reports whether the route was reached; a normal
            // route is also stored as the last one opened.
            if (type.equals("open_route") || type.equals("diagnostic_route")) {
                String route = item.action.optString("route");
                feature().assistantOpenRoute(route);
                ui.post(() -> {
                    if (closed || !sameWorkspace(item.binding)) return;
                    String message;
                    if (host.route().equals(route)) {
                        if (!type.equals("diagnostic_route")) rememberLast(route, item.title);
                        message = "Menu ‘" + item.title
                                + "’ sudah terbuka. Kamu bisa meminta ‘bantu isi’ untuk melanjutkan.";
                    } else {
                        message = "Periksa pilihan pada layar untuk melanjutkan pembukaan menu. Isian lama tetap mengikuti aturan aplikasi.";
                    }
                    say(message);
                    overlay.refresh();
                });
                return;
            } else if (type.equals("assistant_task")) {
                if ((agent != null && agent.active()) || workflows.active()) {
                    say("Selesaikan tugas yang terbuka dahulu, atau tulis batal.");
                    overlay.refresh();
                } else {
                    request(item.action.optString("command"), true, item.title);
                }
                return;
            } else if (type.equals("help")) {
                NativeHelp.showText(activity(), "Bantuan halaman", NativeHelp.info(host.route()).text(), host.content());
                return;
            } else {
                JSONObject apply = widgetPayload(item.action);
                item.capture.execute(apply);
                say("Bantuan ‘" + item.title + "’ sudah diterapkan pada formulir. Periksa isian yang tampil sebelum menyimpan.");
                // During the wizard, applying a field value moves on to the next empty field.
                if (wizard && !type.equals("tap")) {
                    awaitedLabel = "";
                    ui.post(() -> {
                        if (!closed && available() && host.route().equals(wizardRoute)) request("bantu isi", false);
                    });
                    return;
                }
                overlay.refresh();
            }
        } else {
            // Applying a card that has not been reviewed throws.
            throw new IllegalStateException("Tinjau rincian bantuan sebelum menjalankannya.");
        }
    }

    /**
     * Validation depends on the type: semantic approval and a parsable command, an allowlisted
     * diagnostic route, or a safe open route. Widget actions are checked against their capture.
     */
    private void validate(Pending item) {
        if (!current(item.binding)) throw new IllegalStateException("Halaman bantuan sudah berubah.");
        String type = item.action.optString("type");
        if (type.equals("assistant_task")) {
            JSONObject task = item.action;
            if (!NativeAssistantSemanticTasks.approved(task)) {
                throw new IllegalStateException("Pilihan maksud berubah. Sebutkan kembali pekerjaanmu.");
            }
            String route = task.optString("route");
            if (!NativeJobAccess.workRoute(feature().jobDesk(), feature().authorizationJobDesk(), feature().manager(), route,
                    feature().store(), feature().site())) {
                throw new IllegalStateException("Pekerjaan ini belum tersedia pada tugas atau lokasi aktif.");
            }
            String source = task.optString("command");
            if (NativeAssistantAgentPlan.parse(source, LocalDate.parse(NativeRules.today())) == null) {
                throw new IllegalStateException("Maksud pekerjaan belum dapat dipastikan.");
            }
        } else if (type.equals("diagnostic_route")) {
            String route = item.action.optString("route");
            if (!Set.of("home", "menu", "records", "status", "account:login", "account:profile",
                            "office:home", "attendance:home", "backup:home", "planning:menu", "maps",
                            "reports:home", "field:home", "spareparts:home", "resources:home",
                            "list:fuel", "list:stock").contains(route)
                    || !NativeJobAccess.workRoute(feature().jobDesk(), feature().authorizationJobDesk(),
                            feature().manager(), route, feature().store(), feature().site())) {
                throw new IllegalStateException("Halaman pemeriksaan ini tidak tersedia untuk hak akunmu.");
            }
        } else if (type.equals("open_route")) {
            String route = item.action.optString("route");
            // Routes that are blank, over 240 characters, or contain a line break, ? or # are
            // refused.
            if (route.isBlank() || route.length() > 240 || route.matches(".*[\\r\\n?#].*")) {
                throw new IllegalStateException("Menu bantuan belum dikenal.");
            }
            if (route.startsWith("account:") || route.startsWith("backup:") && !route.equals("backup:home")
                    || route.startsWith("project:") || route.startsWith("sites:") || route.startsWith("office:")) {
                throw new IllegalStateException("Buka menu akun, pengelolaan data atau pengiriman secara langsung dari aplikasi.");
            }
            if (!NativeJobAccess.workRoute(feature().jobDesk(), feature().authorizationJobDesk(), feature().manager(),
                    route, feature().store(), feature().site())) {
                throw new IllegalStateException("Menu ini tidak tersedia untuk tugas atau hak akunmu. Pilih lokasi dan jobdesk yang sesuai dahulu.");
            }
        } else if (!type.equals("help")) {
            item.capture.validate(widgetPayload(item.action));
        }
    }

    /**
     * Copies only type, id, value and captureId, so other fields of the proposal never reach the
     * widget.
     */
    private static JSONObject widgetPayload(JSONObject action) {
        JSONObject widget = new JSONObject();
        for (String name : List.of("type", "id", "value", "captureId")) {
            if (action.has(name)) NativeJson.put(widget, name, action.opt(name));
        }
        return widget;
    }

    /**
     * Builds the card text; widget actions show any suggested value and a reminder to save.
     */
    private static String describe(JSONObject action) {
        String type = action.optString("type");
        String detail = action.optString("detail");
        if (type.equals("assistant_task") || type.equals("diagnostic_route")) return detail;
        if (type.equals("open_route")) return "Buka menu ‘" + action.optString("title") + "’. Isian yang belum disimpan tetap diperiksa oleh aplikasi.";
        if (type.equals("help")) return "Baca petunjuk dari halaman aplikasi yang sedang terbuka.";
        return (detail.isBlank() ? "Bantuan pada kolom ‘" + action.optString("title") + "’. " : detail + "\n")
                + (action.has("value") ? "Nilai usulan: " + action.opt("value") + "\n" : "")
                + "Nilai diterapkan ke formulir untuk diperiksa. Tekan tombol Simpan pada aplikasi setelah semuanya benar.";
    }

    /**
     * Uses the exception's message, or a fixed text when it is null.
     */
    private static String human(Exception error) {
        String message = error.getMessage();
        return message == null ? "Bantuan belum dapat dilanjutkan. Coba kembali dari halaman ini." : message;
    }

    /**
     * Stores the last opened route in memory for CONTINUE turns. Any failure is kept as
     * memoryIssue.
     */
    private void rememberLast(String route, String title) {
        try {
            NativeAssistantMemory.Scope scope = NativeAssistantMemory.capture(feature());
            NativeAssistantMemory.Memory updated = NativeAssistantMemory.load(feature().store().context(), scope)
                    .withLast(route, title);
            NativeAssistantMemory.save(feature().store().context(), scope, updated);
            memoryScope = scope;
            memoryData = updated;
            memoryIssue = "";
        } catch (Exception error) {
            memoryIssue = human(error);
        }
    }

    /**
     * Lists numbered notes, the last opened title and any memory issue for the current site and
     * job.
     */
    private String memoryText() {
        StringBuilder builder = new StringBuilder(
                "Ingatan untuk " + feature().site() + " · "
                        + NativeJobDesk.displayLabel(feature().jobDesk()) + ".\n\n");
        if (memoryData.notes().isEmpty()) {
            builder.append("Belum ada catatan yang kamu minta untuk diingat.\n");
        } else {
            for (int i = 0; i < memoryData.notes().size(); i++) {
                builder.append(i + 1).append(". ").append(memoryData.notes().get(i)).append('\n');
            }
        }
        if (!memoryData.lastTitle().isBlank()) {
            builder.append("\nTerakhir dibuka: ").append(memoryData.lastTitle()).append('.');
        }
        if (!memoryIssue.isBlank()) builder.append("\n\n").append(memoryIssue);
        builder.append("\n\nTulis ‘ingat ...’ untuk menambah catatan atau ‘lupakan ingatan’ untuk menghapus ingatan ini. Catatan kerja di aplikasi tetap disimpan.");
        return builder.toString();
    }

    /**
     * The forget button is shown only when a memory scope could be captured.
     */
    @Override public void memory() {
        refreshScope();
        NativeAssistantMemory.Scope scope = null;
        try {
            scope = NativeAssistantMemory.capture(feature());
        } catch (Exception ignored) {
            // Tanpa lingkup ingatan, tombol hapus tidak ditampilkan.
        }
        NativeAssistantMemory.Scope eligible = scope;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity())
                .setTitle("Ingatan asisten")
                .setMessage(memoryText())
                .setPositiveButton("Tutup", null);
        if (eligible != null) {
            builder.setNeutralButton("Lupakan ingatan", (dialog, which) -> {
                if (available()) forgetMemory(eligible);
            });
        }
        builder.show();
    }

    private void forgetMemory() {
        try {
            forgetMemory(NativeAssistantMemory.capture(feature()));
        } catch (Exception error) {
            say(human(error));
            overlay.refresh();
        }
    }

    /**
     * reset holds the site data generation at capture time. manager is compared by value.
     */
    private record Binding(NativeStore store,
            String account,
            String origin,
            String site,
            String job,
            String authority,
            boolean manager,
            String route,
            long screen,
            long reset) {
    }

    /**
     * fill and chat are stored in the order retainRetry passes them.
     */
    private record Retry(String raw, boolean fill, boolean chat, Binding binding,
            NativeAssistantAgentController.StepContext step,
            String workflowId, String workflowState,
            NativeAssistantDocuments document) {
    }

    private record HistorySnapshot(Context context,
            NativeAssistantChatHistory.Scope scope,
            List<NativeAssistantOverlay.Message> messages) {
    }

    private record DeferredHistory(String raw, boolean user, String display,
            String scope) {
    }

    /**
     * Answers every conversational turn itself. Only NORMAL falls through to the offline answer
     * engine.
     */
    private boolean conversationTurn(NativeAssistantDialogue.Turn turn) {
        // Only ordinary input is left to the caller; every conversational turn is answered here.
        switch (turn.kind()) {
            case NORMAL -> {
                return false;
            }
            case GREETING -> {
                StringBuilder answer = new StringBuilder("Halo");
                String person = feature().person();
                if (!person.isBlank()) {
                    answer.append(", ").append(person);
                }
                answer.append(". Saya siap membantu di ")
                        .append(feature().site())
                        .append(". ");
                if (wizard && !awaitedLabel.isBlank()) {
                    answer.append("Kita sedang mengisi ‘")
                            .append(awaitedLabel).append("’. Apa nilainya?");
                } else if (!memoryData.lastTitle().isBlank()) {
                    answer.append("Terakhir kita membuka ‘")
                            .append(memoryData.lastTitle())
                            .append("’. Tulis ‘lanjut’ untuk membukanya lagi.");
                } else {
                    answer.append("Mau mendaftarkan alat, membuat rencana, "
                            + "atau memeriksa catatan pekerjaan?");
                }
                say(answer.toString());
            }
            case THANKS -> say("Sama-sama. Kamu bisa lanjut bekerja; panggil "
                    + "saya lagi lewat tombol mengambang saat memerlukan bantuan.");
            case IDENTITY -> say("Saya Asisten Delta, bantuan pekerjaan yang "
                    + "berjalan di perangkat ini. Saya mengenali perintah, "
                    + "memakai panduan aplikasi dan data yang tersedia, serta "
                    + "mengingat catatan yang kamu pilih.");
            case STATE -> {
                StringBuilder answer = new StringBuilder("Di aplikasi sedang "
                        + "terbuka ‘").append(
                        NativeHelp.info(host.route()).title())
                        .append("’. Lokasi kerja yang dipilih: ")
                        .append(feature().site()).append(" · ")
                        .append(NativeJobDesk.displayLabel(
                                feature().jobDesk()))
                        .append(". ");
                if (wizard && !awaitedLabel.isBlank()) {
                    answer.append("Kita sedang mengisi ‘")
                            .append(awaitedLabel)
                            .append("’ dan saya menunggu nilainya.");
                } else if (!pending.isEmpty()) {
                    answer.append("Ada usulan yang sedang menunggu "
                            + "pilihanmu.");
                } else {
                    answer.append("Saya siap membantu langkah berikutnya.");
                }
                say(answer.toString());
            }
            case AWARENESS -> say("Saya berjalan sebagai asisten perangkat "
                    + "lunak. Ingatan, suara, dan respons sesuai konteks "
                    + "adalah fungsi yang bisa diuji. Apakah AI dapat memiliki "
                    + "kesadaran subjektif masih diperdebatkan; fitur-fitur ini "
                    + "belum membuktikannya.");
            case REMEMBER -> {
                try {
                    NativeAssistantMemory.Scope scope =
                            NativeAssistantMemory.capture(feature());
                    NativeAssistantMemory.Memory next =
                            NativeAssistantMemory.load(
                                    feature().store().context(),
                                    scope).withNote(turn.value());
                    NativeAssistantMemory.save(feature().store().context(),
                            scope, next);
                    memoryScope = scope;
                    memoryData = next;
                    memoryIssue = "";
                    say("Saya simpan untuk " + feature().site() + " · "
                            + NativeJobDesk.displayLabel(feature().jobDesk())
                            + ":\n" + turn.value()
                            + "\n\nKamu bisa melihat atau melupakannya lewat "
                            + "tombol Ingatan.");
                } catch (Exception exception) {
                    say(human(exception));
                }
            }
            case RECALL -> say(memoryText());
            case FORGET -> {
                forgetMemory();
                return true;
            }
            // A single proposal is applied at once; several are left for the user to pick. The
            // wizard continues, or CONTINUE reopens the last remembered route.
            case APPLY, CONTINUE -> {
                if (pending.size() == 1) {
                    Pending only = pending.values().iterator().next();
                    try {
                        validate(only);
                        only.reviewed = true;
                        action(only.id, "apply");
                    } catch (Exception exception) {
                        pending.clear();
                        say(human(exception));
                    }
                } else if (pending.size() > 1) {
                    say("Ada beberapa pilihan. Pilih usulan yang ingin "
                            + "dijalankan pada kartu di bawah agar saya membuka "
                            + "yang tepat.");
                } else if (wizard && !awaitedLabel.isBlank()) {
                    request("bantu isi", false);
                    return true;
                } else if (turn.kind() == NativeAssistantDialogue.Kind.CONTINUE
                        && !memoryData.lastRoute().isBlank()) {
                    // Reopens the last remembered route as an immediately applied proposal.
                    try {
                        // Reopens the last route as an open_route proposal that is applied at
                        // once; a failure clears it.
                        String route = NativeAssistantDialogue.resumeRoute(
                                memoryData.lastRoute());
                        Binding binding = binding();
                        Pending resume = new Pending(NativeSupply.obj(
                                "type", "open_route", "route", route,
                                "title", memoryData.lastTitle(),
                                "detail", "Buka kembali daftar pekerjaan yang "
                                        + "terakhir dipakai."), binding,
                                NativeAssistantUiBridge.snapshot(
                                        host.content(), host.route()));
                        pending.put(resume.id, resume);
                        validate(resume);
                        resume.reviewed = true;
                        action(resume.id, "apply");
                    } catch (Exception exception) {
                        pending.clear();
                        say(human(exception));
                    }
                } else {
                    say("Sebutkan pekerjaan yang ingin dilanjutkan, misalnya "
                            + "‘buka rencana’ atau ‘daftarkan alat’.");
                }
            }
            default -> {
            }
        }
        overlay.refresh();
        return true;
    }

    /**
     * Forgetting memory also clears the transcript and proposals.
     */
    private void forgetMemory(NativeAssistantMemory.Scope scope) {
        try {
            NativeAssistantMemory.clear(feature().store().context(), scope);
            memoryScope = scope;
            memoryData = NativeAssistantMemory.Memory.empty();
            memoryIssue = "";
            transcript.clear();
            pending.clear();
            wizard = false;
            awaitedLabel = "";
            voice.stop();
            say("Ingatan asisten untuk lokasi dan tugas ini sudah "
                    + "dilupakan. Catatan pekerjaan di aplikasi tetap tersedia.");
        } catch (Exception exception) {
            say(human(exception));
        }
        overlay.refresh();
    }

    /**
     * History is flushed before the closed flag is set. Advancing historyLoadSerial drops late
     * loads. The brain is closed on the work lane after any queued task.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        flushHistoryNow();
        historySheet.close();
        historyLoadSerial++;
        closed = true;
        clearDocumentState();
        voice.close();
        workflows.close();
        if (agent != null) {
            agent.close();
        }
        cancelPendingRead(false);
        goalPanel.close();
        motionOverlay.close();
        executionBadge.close();
        overlay.close();
        transcript.clear();
        pending.clear();
        work.execute(NativeAssistantBrain::close);
        work.shutdown();
    }

    void nativeCompleted(String label, String route) {
        nativeCompleted87(label, route, null);
    }

    /**
     * Ends the execution step. With a payload, it is stored as the last result, using the label's
     * part before a colon as the topic.
     */
    void nativeCompleted87(String label, String route, JSONObject payload) {
        executionStep = null;
        preserveStep = "";
        executionPrompt = "";
        executionBinding = null;
        fillRounds = 0;
        cancelPendingRead(false);
        if (payload != null) {
            JSONObject completed = NativeJson.copy(payload);
            NativeJson.put(completed, "route", route);
            String host = label == null ? "record"
                    : label.split(":", 2)[0];
            rememberResult(host, completed);
        }
        if (agent != null) {
            agent.nativeCompleted87(label, route, payload);
        }
    }
}
