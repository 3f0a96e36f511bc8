package id.co.cynolin.admin;

import android.app.Activity;
import android.app.AlertDialog;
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
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callbacks the assistant uses to reach the screen it runs on. Document picking and PDF preview
 * are off by default: the default request and preview methods throw instead of doing nothing.
 */
final class NativeAssistantController implements AutoCloseable, NativeAssistantOverlay.Host {
    interface Host {
        Activity activity();
        View content();
        NativeFeatureHost feature();
        String route();
        boolean ready();
        long screenRevision();

        default boolean documentsAvailable110() { return false; }
        default void requestDocument110() { throw new IllegalStateException("Pemilih berkas belum tersedia."); }

        default void previewPdf(File file, String displayName) throws Exception {
            throw new IllegalStateException("Pratinjau PDF belum tersedia pada halaman ini.");
        }
    }

    private static final class Pending {
        final String identifier;
        final JSONObject action;
        final NativeAssistantUiBridge.Capture capture;
        final Binding binding;
        final String title;
        final String detail;
        boolean reviewed;
        /**
         * The action is copied, so later edits to the caller's JSON do not change a proposal that
         * is already listed. The random identifier is the key used in the pending map and by
         * action().
         */
        Pending(JSONObject action, Binding binding, NativeAssistantUiBridge.Capture capture) {
            this.identifier = UUID.randomUUID().toString();
            this.action = NativeJson.copy(action);
            this.binding = binding;
            this.capture = capture;
            this.title = action.optString("title", "Bantuan pekerjaan");
            this.detail = describe(action);
        }
    }

    private final Host host;
    private final NativeAssistantMotionOverlay85 motionOverlay85;
    private final NativeAssistantWorkflows workflows;
    private final NativeAssistantOverlay overlay;
    private final NativeAssistantVoice voice;

    private boolean closed;
    private boolean wizard;
    private boolean busy;
    private boolean adviceView;
    private long generation;
    private Future<?> request;
    private NativeAssistantOnline.Cancellation onlineRequest;
    private String reading = "";
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Map<String, Pending> pending = new LinkedHashMap<>();
    private final List<NativeAssistantOverlay.Choice> languageChoices = new ArrayList<>();
    private Binding languageBinding;
    private String languageQuestion = "";
    private final Set<String> skipped = new LinkedHashSet<>();
    private String awaitedLabel = "";
    private String wizardRoute = "";
    private NativeAssistantUiBridge.Motion85 motion85;
    private NativeAssistantAgentController agent;
    private NativeAssistantMemory.Scope memoryScope;
    private NativeAssistantMemory.Memory memoryData = NativeAssistantMemory.Memory.empty();
    private String memoryIssue = "";
    private NativeAssistantDocuments110 document110;
    private Binding executionBinding84;
    private int fillRounds84;
    private String executionPrompt84 = "";
    private boolean historyClearBusy124;
    private DeferredHistory124 historyDeferred124;
    private boolean historyLoading124;
    private Retry122 retry122;
    private int sourceWaitRounds87;
    private long sourceWaitSerial87;
    private String sourceWaitKey87 = "";
    private long workIntentSerial90;

    /**
     * A relative date found in the stored execution prompt is appended once, so a follow-up
     * utterance keeps the date of the original request. A date that cannot be parsed is only
     * reported; planning still goes ahead without it.
     */
    private void startLocal84(String utterance) {
        control84("Membuka halaman pekerjaan");
        String safeUtterance = utterance;
        if (!executionPrompt84.isBlank()) {
            try {
                String source = NativeAssistantLanguage82.command(executionPrompt84);
                String relative = NativeAssistantAgentPlan.date(source, LocalDate.parse(NativeRules.today()));
                if (!relative.isBlank() && !safeUtterance.contains(relative)) {
                    safeUtterance = safeUtterance + " " + relative;
                }
            } catch (Exception ignored) {
                say("Periksa tanggal yang diminta pada halaman pekerjaan.");
            }
        }
        // If the agent takes the text, any older proposals and wizard state are dropped and
        // nothing is sent to request(). Otherwise the utterance goes to request() with the date
        // already appended.
        org.json.JSONObject localPlan = parseLocal115(safeUtterance);
        org.json.JSONArray localSteps = localPlan == null ? null : localPlan.optJSONArray("steps");
        // Satu langkah lokal memulai eksekusi agen; selain itu teks diteruskan ke agen.
        if (agent != null && (localSteps != null && localSteps.length() == 1
                ? agent.begin86(safeUtterance,
                        executionPrompt84.isBlank() ? safeUtterance : executionPrompt84)
                : agent.text(safeUtterance))) {
            adviceView = false;
            pending.clear();
            wizard = false;
            awaitedLabel = "";
            overlay.refresh();
            return;
        }
        hideControl84();
        request(safeUtterance, false);
    }

    /**
     * Planning the visible page is capped at 48 rounds per execution prompt. The cap resets only
     * when cancel() clears the prompt. If the controller is not ready and not busy, the control is
     * hidden rather than left showing.
     */
    private void fillVisible84() {
        boolean executionReady = !closed && !busy && host.ready() && (agent == null || !agent.busy())
                && !executionPrompt84.isBlank()
                && executionBinding84 != null && sameWorkspace(executionBinding84)
                && online84Ready();
        if (executionReady && fillRounds84 < 48) {
            // Halaman yang tidak diterima eksekusi agen tidak direncanakan ulang.
            if (agent != null && agent.active() && agent.visibleExecution84()
                    && !agent.acceptsVisiblePage84(host.route())) {
                hideControl84();
            } else {
                planOnline84(executionPrompt84, true);
            }
        } else if (!busy) {
            hideControl84();
        }
    }

    /**
     * Returns the first text entry that is blank, or the first choice entry whose value is blank
     * or still the "pilih ..." placeholder. Labels in skipped are passed over. Returns null when
     * the form has no entries.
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
     * The deferred history and the retry are dropped before the closed check, so they are cleared
     * even after close. While history is loading or being cleared, only the voice stops.
     */
    @Override public void cancel() {
        historyDeferred124 = null;
        retry122 = null;
        if (closed) return;
        if (historyLoading124 || historyClearBusy124) {
            voice.stop();
            overlay.refresh();
            return;
        }
        // This is read before refreshScope(), so a document read that was in progress is still
        // seen as document planning.
        boolean documentPlanning110 = document110 != null || reading.startsWith("document-");
        if (available()) {
            refreshScope();
        }
        if (documentPlanning110) {
            cancelPendingRead(false);
            clearDocumentState110();
            overlay.refresh();
            return;
        }
        // Bumped before the branches below, so it moves even when a busy agent or workflow keeps
        // running.
        workIntentSerial90++;
        if (reading.equals("plan84") || reading.equals("fill84") || reading.equals("motion85")) {
            executionPrompt84 = "";
            executionBinding84 = null;
            fillRounds84 = 0;
            cancelPendingRead(true);
        }
        // A busy agent or workflow is never interrupted here; the user is told to wait.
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
     * sourceWaitSerial87 move forward on every call, even when nothing was pending.
     */
    private void cancelPendingRead(boolean announce) {
        retry122 = null;
        sourceWaitRounds87 = 0;
        sourceWaitKey87 = "";
        sourceWaitSerial87++;
        if (motion85 != null) {
            motion85.cancel();
            motion85 = null;
        }
        motionOverlay85.hide();
        hideControl84();
        if (announce) {
            clearLanguageQuestion();
        }
        generation++;
        busy = false;
        reading = "";
        // The online call and the worker future are both cancelled. The future is interrupted too,
        // so a read in progress does not keep running in the background.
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
     * The agent and then the workflows get the first chance to handle the identifier. Local
     * proposals are ignored while a read is busy.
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
        // A proposal made for another page or account is not applied. All proposals are dropped,
        // since they share that stale context.
        if (!current(item.binding)) {
            pending.clear();
            say("Usulan sudah kedaluwarsa karena halaman atau akun berubah. Baca kembali formulir sebelum melanjutkan.");
            overlay.refresh();
            return;
        }
        // Applying needs a prior review. An apply without review, or any other action type, falls
        // through to the throw at the end. The checks run again at apply because the page can
        // change after the review.
        if (actionType.equals("review")) {
            validate(item);
            item.reviewed = true;
            overlay.refresh();
        } else if (actionType.equals("apply") && item.reviewed) {
            validate(item);
            // Cleared before executing, so a proposal is applied at most once.
            pending.clear();
            String type = item.action.optString("type");
            if (Set.of("open_route", "diagnostic_route", "help", "tap").contains(type)) {
                overlay.dismiss();
            }
            if (type.equals("open_route") || type.equals("diagnostic_route")) {
                String route = item.action.optString("route");
                feature().assistantOpenRoute96(route);
                // Posted so the route check runs after the open request has been handled. Only
                // open_route, not diagnostic_route, is saved as the last opened menu.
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
                // In wizard mode, filling a field asks for the next field. This happens only if
                // the user is still on the wizard route when the posted task runs.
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
            throw new IllegalStateException("Tinjau rincian bantuan sebelum menjalankannya.");
        }
    }

    private void validate(Pending item) {
        if (!current(item.binding)) throw new IllegalStateException("Halaman bantuan sudah berubah.");
        String type = item.action.optString("type");
        if (type.equals("assistant_task")) {
            JSONObject task = item.action;
            if (!NativeAssistantSemanticTasks82.approved(task)) {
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
            // Diagnostic routes must be on this fixed list and also pass the job-access check.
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
            // Routes that are blank, longer than 240 characters, or contain CR, LF, '?' or '#' are
            // refused.
            if (route.isBlank() || route.length() > 240 || route.matches(".*[\\r\\n?#].*")) {
                throw new IllegalStateException("Menu bantuan belum dikenal.");
            }
            // && binds tighter than ||, so every backup: route except backup:home is refused.
            if (route.startsWith("account:") || route.startsWith("backup:") && !route.equals("backup:home")
                    || route.startsWith("project:") || route.startsWith("sites:") || route.startsWith("office:")) {
                throw new IllegalStateException("Buka menu akun, pengelolaan data atau pengiriman secara langsung dari aplikasi.");
            }
            if (!NativeJobAccess.workRoute(feature().jobDesk(), feature().authorizationJobDesk(), feature().manager(),
                    route, feature().store(), feature().site())) {
                throw new IllegalStateException("Menu ini tidak tersedia untuk tugas atau hak akunmu. Pilih lokasi dan jobdesk yang sesuai dahulu.");
            }
        } else if (!type.equals("help")) {
            // Help needs no checks. Any other type is checked by the capture against the same
            // payload that execute() later receives.
            item.capture.validate(widgetPayload(item.action));
        }
    }

    /**
     * Only these four keys are passed to the widget. Keys missing from the action stay missing
     * rather than being set to null.
     */
    private static JSONObject widgetPayload(JSONObject action) {
        JSONObject widget = new JSONObject();
        for (String name : List.of("type", "id", "value", "captureId")) {
            if (action.has(name)) NativeJson.put(widget, name, action.opt(name));
        }
        return widget;
    }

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

    private static String human(Exception error) {
        String message = error.getMessage();
        return message == null ? "Bantuan belum dapat dilanjutkan. Coba kembali dari halaman ini." : message;
    }

    /**
     * The cached memory and scope change only after the save succeeds. A failure is kept in
     * memoryIssue and shown by memoryText().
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

    @Override public void memory() {
        refreshScope();
        NativeAssistantMemory.Scope scope = null;
        try {
            scope = NativeAssistantMemory.capture(feature());
        } catch (Exception ignored) {
            // Tanpa lingkup ingatan, tombol hapus tidak ditampilkan.
        }
        // The scope is captured when the dialog opens, so "Lupakan ingatan" clears that scope even
        // if the workspace changes while the dialog is shown. The button appears only when capture
        // succeeded.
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

    /**
     * A scope that cannot be captured is reported to the user instead of being thrown.
     */
    private void forgetMemory() {
        try {
            forgetMemory(NativeAssistantMemory.capture(feature()));
        } catch (Exception error) {
            say(human(error));
            overlay.refresh();
        }
    }

}
