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
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Drives the in-app assistant chat. All state here is changed on the main thread, and background
 * answers come back through ui.post, where they are checked against generation before being used.
 */
final class NativeAssistantController implements AutoCloseable, NativeAssistantOverlay.Host {
    /**
     * An action offered by an answer, kept with the binding and screen capture it was produced for
     * so it can be checked again before it is applied.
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
            // Falls back to a generic title when the action has none.
            this.title = action.optString("title", "Bantuan pekerjaan");
            this.detail = describe(action);
        }
    }

    /**
     * What the controller needs from the screen that hosts it. The document and PDF hooks default
     * to "not available" so hosts without them need no code.
     */
    interface Host {
        Activity activity();
        View content();
        String route();
        long screenRevision();
        boolean ready();
        NativeFeatureHost feature();
        default boolean documentsAvailable110() { return false; }
        default void requestDocument110() {
            throw new IllegalStateException("Pemilih berkas belum tersedia.");
        }
        default void previewPdf(File pdf, String title) throws Exception {
            throw new IllegalStateException("Pratinjau PDF belum tersedia pada halaman ini.");
        }
    }

    private String preserveStep86 = "";
    private final Set<String> fillStates87 = new LinkedHashSet<>();
    private String executionPrompt84 = "";
    private Binding executionBinding84;
    private NativeAssistantAgentController.StepContext86 executionStep86;
    private int fillRounds84;
    /**
     * Results from the worker thread are posted here so all fields are touched on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so at most one offline answer is computed at a time, in submission order.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    private final Host host;
    private final NativeAssistantOverlay overlay;
    private final List<NativeAssistantOverlay.Message> transcript = new ArrayList<>();
    private final Map<String, Pending> pending = new LinkedHashMap<>();
    private final List<NativeAssistantOverlay.Choice> languageChoices = new ArrayList<>();
    private String languageQuestion = "";
    private Binding languageBinding;
    private final Set<String> skipped = new LinkedHashSet<>();
    private final NativeAssistantWorkflows workflows;
    private Planner115 planner115;
    private Retry122 retry122;
    private long workIntentSerial90;
    private boolean historyLoading124;
    private String mode = "Panduan offline";
    private NativeAssistantAgentController agent;
    private NativeAssistantDocuments110 document110;
    /**
     * Bumped for every offline request; a result is used only while its id still equals this
     * value.
     */
    private long generation;
    private boolean closed;
    private boolean busy;
    private boolean wizard;
    private boolean adviceView;
    private String awaitedLabel = "";
    private String awaitedType = "";
    private String wizardRoute = "";
    private Future<?> request;

    // Routes one user message through the online planner, local handlers, workflows or the offline brain.
    private void request(String requested, boolean remember, String displayAs) {
        if (!available()) return;
        if (historyLoading124) { deferHistoryInput124(requested, remember, displayAs); return; }
        if (busy()) {
            if (remember && NativeAssistantLanguage82.cancel(requested)) cancel();
            return;
        }
        refreshScope();
        // Checked again because refreshScope() runs in between and the flag may be set by then.
        if (historyLoading124) { deferHistoryInput124(requested, remember, displayAs); return; }
        String prompt = requested == null ? "" : requested.trim();
        if (prompt.isBlank()) return;
        // The serial and retry are reset before the length check, so even a rejected over-long
        // message replaces earlier work intents.
        if (remember) { ++workIntentSerial90; retry122 = null; }
        // Throws instead of returning, so the caller has to show the error; the limit applies to
        // the trimmed text.
        if (prompt.length() > 4000) throw new IllegalArgumentException("Pesan maksimal 4.000 karakter.");
        if (remember && modern115() && languageChoices.isEmpty() && displayAs == null && knownMulti123(prompt)) return;
        if (remember && modern115() && languageChoices.isEmpty() && displayAs == null && !nativeControl115(prompt) && online84Ready()) {
            transcript.add(new NativeAssistantOverlay.Message(UUID.randomUUID().toString(), "user", prompt, document110 != null));
            trim();
            if (planner115 == null && document110 == null && (agent == null || !agent.active()) && !workflows.active() && NativeAssistantKnowledge.generalIntent(prompt) && parseLocal115(prompt) == null && specialQuestion(prompt)) return;
            planOnline115(prompt, false);
            return;
        }
        if (remember && offlineDetour115(prompt)) return;
        if (remember && document110 != null) {
            transcript.add(new NativeAssistantOverlay.Message(UUID.randomUUID().toString(), "user", prompt, true));
            trim();
            if (NativeAssistantLanguage82.cancel(prompt)) {
                clearDocument110();
                say("Berkas sudah dilepas dari chat. Berkas asli dan catatan pekerjaan tetap ada.");
                overlay.refresh();
                return;
            }
            analyzeDocument110(prompt);
            return;
        }
        if (remember && !languageChoices.isEmpty()) {
            NativeAssistantOverlay.Choice matched = null;
            // Matches by normalized label or by 1-based position, so "2" picks the second choice.
            // When several match, the last one wins.
            for (int index = 0; index < languageChoices.size(); index++) {
                NativeAssistantOverlay.Choice option = languageChoices.get(index);
                if (normal(prompt).equals(normal(option.label())) || prompt.equals(Integer.toString(index + 1))) matched = option;
            }
            if (matched != null) {
                // A choice made after the screen or account changed is dropped rather than run
                // against a different state.
                if (languageBinding == null || !current(languageBinding)) { clearLanguageQuestion(); say("Pilihan berubah. Sebutkan lagi pekerjaanmu."); overlay.refresh(); return; }
                // The transcript shows what the user typed, while the choice's command is what is
                // processed. A non-null displayAs also keeps the online paths and the
                // execution-prompt capture below from running.
                displayAs = prompt;
                prompt = matched.answer();
                clearLanguageQuestion();
            } else if (NativeAssistantLanguage82.cancel(prompt) || NativeAssistantLanguage82.declined(prompt)) {
                clearLanguageQuestion();
            } else if (NativeAssistantLanguage82.help(prompt) || parseLocal115(prompt) != null) {
                clearLanguageQuestion();
            } else {
                transcript.add(new NativeAssistantOverlay.Message(UUID.randomUUID().toString(), "user", prompt));
                say(languageQuestion + " Pilih salah satu agar saya tidak salah mencatat.");
                trim();
                overlay.refresh();
                return;
            }
        }
        if (remember) {
            transcript.add(new NativeAssistantOverlay.Message(UUID.randomUUID().toString(), "user", displayAs == null ? prompt : displayAs));
            trim();
        }
        // Counts as a refusal when declined() matches, or when positiveText() turns the message
        // into a confirmation that the raw text is not.
        if (remember && !NativeAssistantLanguage82.cancel(prompt) && !NativeAssistantLanguage82.help(prompt) && (NativeAssistantLanguage82.declined(prompt) || (NativeAssistantLanguage82.confirmation(NativeAssistantLanguage82.positiveText(prompt)) && !NativeAssistantLanguage82.confirmation(prompt)))) {
            reviewingNative84(); pending.clear(); say("Baik, perintah itu tidak dijalankan. Tugas dan isian yang sudah ada tetap tersedia."); overlay.refresh(); return;
        }
        // Messages containing ":" are left to other handlers, even if they read as an
        // authorization question.
        if (remember && NativeAssistantAuthorization83.question(prompt) && !prompt.contains(":")) {
            say(NativeAssistantAuthorization83.explainQuery(feature(), prompt)); overlay.refresh(); return;
        }
        if (remember && Set.of("status tugas", "lihat tugas", "rencana tugas", "tugas saya", "tugasku").contains(normal(prompt))) {
            tasks(); return;
        }
        if (remember && prepareWorkIntent90(prompt)) return;
        if (remember && agent != null && agent.active() && Set.of("lanjut", "lanjutkan", "lanjutkan tugas", "lanjut tugas", "periksa hasil", "coba lagi").contains(normal(prompt))) {
            // The step is read before the overlay is dismissed; the resume runs 180 ms later on
            // the main thread.
            NativeAssistantAgentController.StepContext86 step = agent.currentStep86();
            overlay.dismiss();
            ui.postDelayed(() -> resumeGoal86(step), 180L);
            return;
        }
        if (remember && agent != null && !agent.active() && !workflows.active() && Set.of("lanjutkan tugas", "lanjut tugas").contains(normal(prompt))) {
            JSONObject progress = agent.progress86();
            // The task counts as finished only when it is marked done or completed and every
            // counted step, at least one, is complete.
            if (progress.optBoolean("hasTask") && Set.of("done", "completed").contains(progress.optString("status")) && progress.optInt("total") > 0 && progress.optInt("completed") == progress.optInt("total")) {
                reviewingNative84();
                say("Semua langkah tugas sebelumnya sudah selesai dan tersimpan. Sebutkan pekerjaan baru bila ingin melanjutkan.");
                overlay.refresh();
                return;
            }
        }
        // Question detection only applies while an agent task is active, so a question does not
        // replace the running goal.
        boolean question = remember && (agent != null && agent.active()) && (NativeAssistantLanguage82.help(prompt) || prompt.contains("?") || prompt.contains("\uff1f") || normal(prompt).matches("^(apa|bagaimana|kenapa|mengapa|jelaskan|cara|gimana|berapa|kapan|siapa|dimana|di mana)\\b.*") || normal(prompt).matches(".*\\b(itu apa|berapa|yang mana|maksudnya apa|bagaimana caranya|gimana caranya)[.!]?$"));
        if (question) reviewingNative84();
        // Only typed, non-question, non-cancel messages become the execution prompt; choice
        // answers keep the previous one.
        if (remember && displayAs == null && !question && !NativeAssistantLanguage82.cancel(prompt)) {
            executionPrompt84 = NativeAssistantLanguage82.positiveText(prompt);
            executionBinding84 = binding();
            fillRounds84 = 0;
        }
        if (remember && NativeAssistantCommands81.requested(prompt)) {
            say(NativeAssistantCommands81.summary(feature()));
            overlay.refresh();
            NativeAssistantCommands81.show(activity(), feature(), this::send, route -> {
                overlay.dismiss();
                feature().assistantOpenRoute96(route);
            });
            return;
        }
        // Runs after the command list check, so the list still opens after a cancel word.
        if (remember && NativeAssistantLanguage82.cancel(prompt)) {
            executionPrompt84 = "";
            executionBinding84 = null;
            fillRounds84 = 0;
        }
        if (remember && NativeAssistantKnowledge.diagnosticIntent(prompt) && specialQuestion(prompt)) return;
        if (remember && (agent == null || !agent.active()) && !workflows.active() && !NativeAssistantLanguage82.cancel(prompt)) {
            NativeAssistantWorkIntent90.Result generic = collectionIntent90(prompt);
            if (generic.genericCollection() && NativeAssistantGoal86.manualGeometryRequested(prompt)) {
                reviewingNative84();
                say("Jalur, titik quarry dan koordinat harus diisi manual pada peta. Selesaikan bagian peta dahulu, lalu lanjutkan pendataan barang secara terpisah.");
                overlay.refresh();
                return;
            }
            // For a generic collection request only its continuation is analysed. LocalDate.parse
            // expects an ISO date such as 2024-03-05 and throws otherwise.
            NativeAssistantGoal86.Decision decision = NativeAssistantGoal86.analyze(generic.genericCollection() ? generic.continuation() : prompt, LocalDate.parse(NativeRules.today()), feature().site());
            if (decision.needsClarification()) {
                reviewingNative84();
                say(decision.message());
                overlay.refresh();
                return;
            }
            if (decision.canRunMulti() && agent != null) {
                executionStep86 = null;
                preserveStep86 = "";
                // If the agent does not take the text, handling falls through to the checks below.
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
            NativeAssistantWorkIntent90.Result generic = collectionIntent90(prompt);
            if (generic.genericCollection()) { startLocal84(generic.continuation()); return; }
        }
        if (remember && !question && (agent == null || !agent.active()) && !workflows.active() && NativeAssistantFactualQuery100.matches(prompt)) {
            startLocal84(prompt);
            return;
        }
        if (remember && !question && !NativeAssistantLanguage82.cancel(prompt) && !NativeAssistantLanguage82.declined(prompt) && !workflows.active() && online84Ready()) {
            if (agent == null || !agent.active()) {
                planOnline84(prompt, false);
                return;
            }
            if (agent.visibleExecution84()) {
                NativeAssistantAgentController.StepContext86 step = agent.currentStep86();
                if (step != null && agent.acceptsVisiblePage84(host.route())) {
                    NativeAssistantAgentController.StepContext86 amended = agent.amendInstruction86(step, prompt);
                    // Null means the step no longer matches the stored task.
                    if (amended == null) {
                        say("Langkah berubah. Periksa status tugas terbaru.");
                        overlay.refresh();
                        return;
                    }
                    executionStep86 = amended;
                    preserveStep86 = "";
                    executionPrompt84 = amended.instruction();
                    executionBinding84 = binding();
                    fillRounds84 = 0;
                    fillStates87.clear();
                    overlay.dismiss();
                    // Copied to a local so the delayed call uses this instruction even if the
                    // field changes within the 180 ms.
                    String instruction = executionPrompt84;
                    ui.postDelayed(() -> planOnline84(instruction, true), 180L);
                    return;
                }
                say("Buka Tugas saya untuk melanjutkan langkah yang tersimpan.");
                overlay.refresh();
                return;
            }
        }
        if (remember && (agent == null || !agent.active()) && !workflows.active()) {
            JSONObject localPlan = parseLocal115(prompt);
            JSONArray localSteps = localPlan == null ? null : localPlan.optJSONArray("steps");
            // A plan of exactly one attendance workflow step is handled locally.
            if (localSteps != null && localSteps.length() == 1 && localSteps.optJSONObject(0).optString("kind").equals("workflow") && localSteps.optJSONObject(0).optString("topic").equals("attendance")) { startLocal84(prompt); return; }
            if (NativeAssistantLanguage82.declined(prompt) && parseLocal115(prompt) == null) {
                pending.clear(); say("Baik, perintah itu tidak dijalankan."); overlay.refresh(); return;
            }
            JSONObject ambiguity = NativeAssistantLanguage82.ambiguity(prompt);
            if (ambiguity != null) {
                pending.clear();
                languageBinding = binding();
                languageQuestion = ambiguity.optString("question");
                // A fresh group id per question keeps choice ids such as "meaning:<group>:0" from
                // matching choices of an earlier question.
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
        if (remember && !question && agent != null && agent.text(NativeAssistantLanguage82.cancel(prompt) ? prompt : NativeAssistantLanguage82.positiveText(prompt))) {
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
        // Advice view needs a counting word first and a stock or report topic, e.g. "berapa stok
        // solar"; it stops the workflow from taking the message.
        adviceView = remember && (normal(prompt).matches("^(berapa|jumlah|total|ringkasan|sisa)\\b.*") && normal(prompt).matches(".*\\b(stok|solar|bbm|barang|unit|alat|progres|progress|catatan|laporan|draf|persediaan)\\b.*"));
        if (remember && !adviceView && workflows.text(workflows.active() ? (NativeAssistantLanguage82.help(prompt) || NativeAssistantLanguage82.cancel(prompt) ? prompt : NativeAssistantLanguage82.positiveText(prompt)) : NativeAssistantLanguage82.workflowPrompt(prompt))) {
            wizard = false; awaitedLabel = ""; pending.clear(); return;
        }
        if (remember && conversationTurn(NativeAssistantDialogue.classify(prompt))) return;
        String command = normal(prompt);
        if (Set.of("batal", "berhenti", "hentikan", "selesai", "stop").contains(command)) {
            wizard = false; awaitedLabel = ""; pending.clear();
            say("Panduan dihentikan. Isian yang sudah terlihat tetap ada di formulir; periksa dan simpan bila diperlukan.");
            overlay.refresh(); return;
        }
        Binding binding = binding();
        NativeAssistantUiBridge.Capture capture = NativeAssistantUiBridge.snapshot(host.content(), binding.route());
        JSONObject view = capture.publicState();
        // Moving to another route resets the fill guide and its skipped fields.
        if (!wizardRoute.equals(binding.route())) {
            wizard = false; awaitedLabel = ""; skipped.clear(); wizardRoute = binding.route();
        }
        boolean start = command.matches(".*\\b(bantu isi|lanjut isi|kolom berikutnya|panduan isi)\\b.*");
        if (start) { wizard = true; awaitedLabel = ""; }
        // "lewati" skips the awaited field and restarts the guide as "bantu isi" so the next empty
        // field is chosen.
        if (wizard && command.equals("lewati") && !awaitedLabel.isBlank()) {
            skipped.add(awaitedLabel); awaitedLabel = ""; prompt = "bantu isi"; start = true;
        }
        if (wizard && start) {
            JSONObject field = firstEmpty(view);
            if (field != null) {
                awaitedLabel = field.optString("label"); awaitedType = field.optString("type");
            } else { wizard = false; awaitedLabel = ""; }
        } else if (wizard && !awaitedLabel.isBlank() && !command.matches("^(isi |pilih |buka |bagaimana |berapa |jelaskan |cara |bantu |siapkan |daftarkan |catat ).*")) {
            // A bare reply becomes a field command. With awaited label "Jumlah" of a text type,
            // "12" becomes "isi Jumlah: 12"; for choose_option it becomes "pilih Jumlah: 12".
            prompt = (awaitedType.equals("choose_option") ? "pilih " : "isi ") + awaitedLabel + ": " + prompt;
        }
        JSONArray entries = view.optJSONArray("entries");
        // Skipped fields are removed from the view sent to the brain so it does not ask for them
        // again.
        if (entries != null && !skipped.isEmpty()) {
            JSONArray kept = new JSONArray();
            for (int i = 0; i < entries.length(); i++) {
                if (!skipped.contains(entries.optJSONObject(i).optString("label"))) kept.put(entries.optJSONObject(i));
            }
            NativeJson.put(view, "entries", kept);
        }
        String finalPrompt = NativeAssistantLanguage82.help(prompt) ? prompt : NativeAssistantLanguage82.positiveText(prompt);
        // Taken on the main thread before submitting; the callback compares it to reject stale
        // answers.
        long id = ++generation;
        busy = true;
        pending.clear();
        overlay.refresh();
        request = work.submit(() -> {
            NativeAssistantBrain.Result result;
            String problem;
            try {
                // Facts are collected only for a signed-in account and a counting or stock
                // question; otherwise the brain gets a placeholder marked as not available.
                JSONObject facts = !binding.account().isBlank() && finalPrompt.toLowerCase(Locale.ROOT).matches("(?s).*(berapa|jumlah|total|ringkasan|stok|sisa|kumulatif|cumulative).*")
                    ? NativeAssistantFacts.collect(binding.store(), binding.site())
                    : NativeSupply.obj("site", binding.site(), "available", false);
                // An interrupted task returns here without posting anything back.
                if (Thread.currentThread().isInterrupted()) return;
                result = NativeAssistantBrain.respond(binding.store().context(), finalPrompt, binding.route(), binding.site(), binding.job(), view, facts);
                problem = "";
            } catch (Exception caught) {
                result = null;
                // A null exception message is replaced with a generic retry text.
                problem = caught.getMessage() == null ? "Bantuan belum dapat dibaca. Coba kembali." : caught.getMessage();
            }
            // Effectively final copies so the posted lambda can capture them.
            NativeAssistantBrain.Result success = result;
            String message = problem;
            ui.post(() -> {
                // A newer request or a closed controller makes this answer stale.
                if (closed || id != generation) return;
                busy = false;
                request = null;
                // The answer was built for the binding taken at submit time; if the screen, site,
                // inputs or account changed it is discarded.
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
                // Assistant-task actions that fail validation are dropped; other actions are kept
                // unreviewed until the user acts on them.
                for (JSONObject item : success.actions()) {
                    Pending candidate = new Pending(item, binding, capture);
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
                // A single direct action is applied at once. It relies on pending keeping
                // insertion order, so the first entry is the one just added.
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
                // The guide hint is appended only while a field answer is awaited.
                say(success.text() + (wizard && !awaitedLabel.isBlank() ? "\n\nKamu bisa langsung menjawab nilainya. Tulis \u2018lewati\u2019 untuk kolom berikutnya atau \u2018berhenti\u2019 untuk mengakhiri panduan." : ""));
                overlay.refresh();
            });
        });
    }

}
