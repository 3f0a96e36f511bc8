package id.co.cynolin.admin;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeAssistantController implements AutoCloseable, NativeAssistantOverlay.Host {
    interface Host {
        Activity activity();

        View content();

        String route();

        boolean ready();

        long screenRevision();

        NativeFeatureHost feature();

        default boolean documentsAvailable110() { return false; }

        default void requestDocument110() {
            throw new IllegalStateException("Pemilih berkas belum tersedia.");
        }

        default void previewPdf(File file, String title) throws Exception {
            throw new IllegalStateException("Pratinjau PDF belum tersedia pada halaman ini.");
        }
    }

    interface Planner84 {
        boolean available(NativeFeatureHost feature);

        NativeAssistantOnlinePlan84.PlanResponse ask(
                NativeFeatureHost feature,
                NativeAssistantOnline.BoundScope scope,
                String prompt,
                NativeAssistantOnlinePlan84.Context context,
                NativeAssistantOnline.Cancellation cancellation);
    }

    private static final long ONLINE_PLAN_INTERVAL_MS = 6_200L;

    private final Host host;
    private final Planner84 planner84;
    private final NativeAssistantOverlay overlay;
    private NativeAssistantAgentController agent;
    private final NativeAssistantMotionOverlay85 motionOverlay85;
    private NativeAssistantUiBridge.Motion85 motion85;
    private String preserveStep86 = "";
    private final Set<String> fillStates87 = new LinkedHashSet<>();
    private String reading = "";
    private String executionPrompt84 = "";
    private Binding executionBinding84;
    private NativeAssistantAgentController.StepContext86 executionStep86;
    private int fillRounds84;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    private final Map<String, Pending> pending = new LinkedHashMap<>();
    private long generation;
    private boolean busy;
    private boolean closed;
    private String mode = "Panduan offline";
    private Future<?> request;
    private NativeAssistantOnline.Cancellation onlineRequest;
    private volatile long lastOnlinePlanStart89;
    private long onlinePaceSerial89;

    // Keeps online plan requests apart; returns true when a delayed retry was scheduled.
    private boolean waitForOnlinePace89(String prompt, boolean fillRequest) {
        // The wait counts from when the previous request actually started on the worker. With a
        // 6,200 ms interval and a start 2,000 ms ago, the retry is scheduled 4,200 ms later. A
        // start time of zero means no online request has started yet, so there is no wait.
        long wait = ONLINE_PLAN_INTERVAL_MS
                - (SystemClock.elapsedRealtime() - lastOnlinePlanStart89);
        if (lastOnlinePlanStart89 == 0L || wait <= 0L) return false;
        Binding waitingBinding = binding();
        NativeAssistantAgentController.StepContext86 waitingStep =
                fillRequest ? executionStep86 : null;
        long waitingGeneration = generation;
        // Each scheduled retry takes a new serial, so only the most recent one can run. Earlier
        // retries still in the queue see a newer serial and return.
        long serial = ++onlinePaceSerial89;
        reading = fillRequest ? "fill84" : "plan84";
        control84("Menunggu giliran AI");
        ui.postDelayed(() -> {
            // The page may change during the delay. The retry runs only if nothing else has
            // started since it was scheduled and the same page binding, and for fills the same
            // agent step, is still current.
            if (closed || serial != onlinePaceSerial89
                    || waitingGeneration != generation || busy
                    || !host.ready()
                    || !current(waitingBinding)) return;
            if (waitingStep != null && (agent == null
                    || !agent.currentStep86(waitingStep))) return;
            planOnline84(prompt, fillRequest);
        }, wait);
        return true;
    }

    private void planOnline84(String prompt, boolean fillRequest) {
        // Once modern115 holds, the whole request is handled by planOnline115.
        if (modern115()) { planOnline115(prompt, fillRequest); return; }
        // A fill request that arrives while another request is running is dropped, not queued.
        if (fillRequest && busy) return;
        if (fillRequest && !host.ready()) {
            overlay.dismiss();
            hideControl84();
            return;
        }
        if (fillRequest && agent != null && agent.busy()) {
            overlay.dismiss();
            hideControl84();
            return;
        }
        if (fillRequest && waitForSourceFocus87(prompt)) return;
        if (fillRequest && !feature().assistantCanControl84()) {
            overlay.dismiss();
            hideControl84();
            return;
        }
        if (waitForOnlinePace89(prompt, fillRequest)) return;
        NativeAssistantAgentController.StepContext86 step86 =
                fillRequest && agent != null && agent.active() ? executionStep86 : null;
        // A fill whose prompt differs from the active step's instruction belongs to another step
        // and is dropped without a message.
        if (fillRequest && step86 != null
                && !step86.instruction().equals(prompt)) return;
        if (fillRequest && agent != null && agent.active()
                && (step86 == null || !agent.currentStep86(step86))) {
            reviewingNative84();
            feature().message("Langkah tugas berubah. Buka Tugas saya untuk melanjutkan.");
            return;
        }
        Binding binding = binding();
        NativeAssistantUiBridge.Capture capture;
        NativeAssistantOnlinePlan84.Context context;
        NativeAssistantOnline.BoundScope scope;
        try {
            capture = fillRequest
                    ? NativeAssistantUiBridge.snapshot(host.content(), host.route())
                    : null;
            context = NativeAssistantOnlinePlan84.capture(
                    feature(),
                    host.route(),
                    capture == null ? null : capture.publicState(),
                    prompt);
            scope = NativeAssistantOnline.capture(feature());
        } catch (Exception ignored) {
            if (!fillRequest) {
                startLocal84(prompt);
                return;
            }
            hideControl84();
            feature().message("Buka dan lengkapi isian pada halaman pekerjaan ini.");
            return;
        }
        // Fills only proceed in the "fill_form" phase. Attendance routes get a camera-specific
        // hint instead.
        if (fillRequest && !context.phase().equals("fill_form")) {
            overlay.dismiss();
            hideControl84();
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
            // A repeated fingerprint of route and visible fields means the last round changed
            // nothing. Because the set is never cleared in this method, any earlier identical
            // state also stops the loop. When there are no entries, the fingerprint covers the
            // route and an empty field list.
            if (!fillStates87.add(stateHash)) {
                reviewingNative84();
                say("Pilihan atau isian belum berubah. Periksa sumber pada halaman ini, "
                        + "lalu lanjutkan dari Tugas saya.");
                feature().message("AI berhenti agar tidak mengulang pilihan yang sama.");
                return;
            }
        }
        control84(fillRequest ? "Membaca kolom dan pilihan yang tersedia"
                : "Memahami perintah dan menyiapkan langkah");
        // A new generation makes every earlier callback with an older ticket return without
        // touching state.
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
        NativeAssistantAgentController.StepContext86 capturedStep = step86;
        request = work.submit(() -> {
            // This is set on the worker thread when the request really begins, not when it was
            // queued, and it is read on the UI thread, hence the volatile field. The single-thread
            // executor also means plan requests never overlap.
            lastOnlinePlanStart89 = SystemClock.elapsedRealtime();
            NativeAssistantOnlinePlan84.PlanResponse response = planner84 == null
                    ? NativeAssistantOnlinePlan84.ask(
                    feature(), scope, prompt, context, cancellation)
                    : planner84.ask(
                    feature(), scope, prompt, context, cancellation);
            // The response is applied on the main looper, so all controller fields are only
            // changed on the UI thread.
            ui.post(() -> {
                // Results from a closed controller or from a superseded request are dropped here.
                if (closed || ticket != generation) return;
                busy = false;
                reading = "";
                request = null;
                onlineRequest = null;
                // The page, account scope or agent step may have moved on while the request ran.
                // In that case the old plan is discarded, but the fields already visible are left
                // as they are.
                if (!current(binding)
                        || !context.current(feature())
                        || (capturedStep != null && !agent.currentStep86(capturedStep))) {
                    hideControl84();
                    say("Halaman, akun atau langkah tugas berubah. "
                            + "Langkah lama dihentikan; isian yang terlihat tetap tersedia.");
                    overlay.refresh();
                    return;
                }
                if (!response.planned()) {
                    // Only plan requests try the local parser. Fill requests never fall back to
                    // local commands.
                    JSONObject local = fillRequest ? null
                            : parseLocal115(prompt);
                    if (local != null) {
                        executionPrompt84 = prompt;
                        executionBinding84 = binding;
                        fillRounds84 = 0;
                        startLocal84(prompt);
                        return;
                    }
                    // For a clarify state the model's question is shown; otherwise its summary is
                    // shown.
                    if (response.answered() || response.state().equals("clarify")) {
                        hideControl84();
                        String answer = response.state().equals("clarify")
                                ? response.question() : response.summary();
                        // For a fill, the host's form readiness message takes priority over the
                        // model's own answer.
                        if (fillRequest && response.answered()) {
                            answer = checkedFormAnswer89(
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
                    if (!fillRequest) { startLocal84(prompt); return; }
                    hideControl84();
                    say("AI online belum menyelesaikan pengisian. "
                            + "Formulir tetap terbuka dan belum disimpan.");
                    feature().message("AI online belum menyelesaikan pengisian. "
                            + "Formulir tetap terbuka dan belum disimpan.");
                    overlay.dismiss();
                    return;
                }
                if (!fillRequest) {
                    // A prompt that is already set is kept, so follow-up rounds still refer to the
                    // user's first request.
                    if (executionPrompt84.isBlank()) executionPrompt84 = prompt;
                    executionBinding84 = binding;
                    fillRounds84 = 0;
                    // When the work intent is prepared here, it takes over and the command is not
                    // run locally.
                    if (prepareWorkIntent90(executionPrompt84, response.command())) return;
                    say(response.summary());
                    startLocal84(response.command());
                    return;
                }
                try {
                    if (capturedPage == null
                            || !feature().assistantCanControl84()) {
                        throw new IllegalStateException(
                                "Selesaikan dialog pada halaman ini terlebih dahulu.");
                    }
                    JSONArray actions = response.fieldActions();
                    JSONArray taps = new JSONArray();
                    // If any tap is planned, only the first tap is carried out this round and all
                    // other actions are dropped. The next round sees the page after that tap.
                    for (int i = 0; i < actions.length(); i++) {
                        if (actions.optJSONObject(i).optString("type").equals("tap")) {
                            taps.put(actions.optJSONObject(i));
                            break;
                        }
                    }
                    if (taps.length() > 0) actions = taps;
                    actions = nativeChoices87(capturedPage, actions);
                    // Existing values are only protected for the step recorded in preserveStep86.
                    if (capturedStep != null && capturedStep.stepId().equals(preserveStep86)) {
                        actions = preserveExisting86(capturedPage, actions, capturedStep);
                    }
                    animateFill85(
                            capturedPage, actions, binding, context, response.summary(), capturedStep);
                } catch (Exception failure) {
                    hideControl84();
                    say(human(failure));
                    feature().message(
                            "Asisten berhenti di halaman ini. "
                                    + "Periksa sumber dan isian yang tersedia.");
                    overlay.dismiss();
                }
            });
        });
    }

    static String checkedFormAnswer89(
            NativeFeatureHost host,
            String operationId,
            String route,
            String modelAnswer) {
        try {
            String message = host.assistantFormReadiness89(operationId, route);
            // A null or blank readiness message keeps the model's answer. A failing check gives a
            // fixed warning to check items and quantities.
            return message == null || message.isBlank() ? modelAnswer : message;
        } catch (Exception ignored) {
            return "Periksa barang dan jumlah pada formulir sebelum menyimpan.";
        }
    }

    private JSONArray preserveExisting86(
            NativeAssistantUiBridge.Capture capture,
            JSONArray actions,
            NativeAssistantAgentController.StepContext86 context) {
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
            // Actions whose id matches no visible entry are dropped.
            if (entry == null) continue;
            String type = action.optString("type");
            String current = entry.optString("value");
            String value = current.trim();
            // Text and option actions only touch empty or placeholder values; other actions pass.
            boolean editable = (!type.equals("fill_text") || value.isBlank())
                    && (!type.equals("choose_option") || value.isBlank()
                    || normal(value).startsWith("pilih "));
            // A filled value may be overwritten only for record.edit tool steps, and only when the
            // host allows replacing that saved value.
            boolean replaceSaved = !editable
                    && context != null
                    && context.kind().equals("tool")
                    && context.tool().equals("record.edit")
                    && feature().assistantCanReplaceSavedValue89(
                    context.operationId(), entry.optString("label"), current);
            if (editable || replaceSaved) kept.put(action);
        }
        return kept;
    }

    private void animateFill85(
            NativeAssistantUiBridge.Capture capture,
            JSONArray actions,
            Binding binding,
            NativeAssistantOnlinePlan84.Context planContext,
            String summary,
            NativeAssistantAgentController.StepContext86 step) {
        // The motion gets its own ticket. A later plan or a close turns the guard false and makes
        // done and stopped ignore the result.
        long ticket = ++generation;
        busy = true;
        reading = "motion85";
        overlay.dismiss();
        control84("Mengisi halaman pekerjaan");
        try {
            // The guard repeats the conditions that held when the plan was made. It also yields
            // while the agent is busy or showing a page it does not accept.
            motion85 = capture.animateVisibleBatch85(
                actions,
                () -> !closed
                        && ticket == generation
                        && host.ready()
                        && current(binding)
                        && planContext.current(feature())
                        && feature().assistantCanControl84()
                        && (agent == null || !agent.busy())
                        && (step == null || agent.currentStepLocal86(step))
                        && (agent == null || !agent.active()
                        || !agent.visibleExecution84()
                        || agent.acceptsVisiblePage84(host.route())),
                new NativeAssistantUiBridge.Listener85() {
                    @Override
                    public void target(
                            View view,
                            String label,
                            boolean selection) {
                        motionOverlay85.showTargetOn87(
                                view, label, selection, host.route());
                        control84((selection ? "Memilih " : "Mengetik ")
                                + label);
                    }

                    @Override
                    public void done(int applied) {
                        if (closed || ticket != generation) return;
                        motion85 = null;
                        motionOverlay85.hide();
                        busy = false;
                        reading = "";
                        say(applied == 0
                                && step != null
                                && step.stepId().equals(preserveStep86)
                                ? "Isian yang sudah ada dipertahankan. Periksa nilainya "
                                + "sebelum menyimpan."
                                : summary);
                        // Another round follows only if something was applied. The counter is
                        // raised only in that case, and no further round is scheduled once it
                        // reaches 48. The 300 ms delay comes before the page is read again.
                        if (applied > 0 && ++fillRounds84 < 48
                                && executionBinding84 != null
                                && sameWorkspace(executionBinding84)) ui.postDelayed(
                                NativeAssistantController.this::fillVisible84, 300);
                        else hideControl84();
                    }

                    @Override
                    public void stopped(String reason) {
                        if (closed || ticket != generation) return;
                        motion85 = null;
                        motionOverlay85.hide();
                        busy = false;
                        reading = "";
                        // A stop clears the execution prompt and binding, so no follow-up round
                        // can continue the old task.
                        executionPrompt84 = "";
                        executionBinding84 = null;
                        fillRounds84 = 0;
                        hideControl84();
                        say(reason);
                        feature().message("AI berhenti. Periksa isian yang sudah terlihat.");
                    }
                });
        } catch (Exception failure) {
            busy = false;
            reading = "";
            motion85 = null;
            motionOverlay85.hide();
            hideControl84();
            throw failure;
        }
    }
}
