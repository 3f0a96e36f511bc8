package id.co.cynolin.admin;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.json.JSONObject;

final class NativeAssistantController implements AutoCloseable,
        NativeAssistantOverlay.Host {

    interface Host {
        Activity activity();
        View content();
        String route();
        NativeFeatureHost feature();
        long screenRevision();
        boolean ready();
        /**
         * Pages without a file picker or PDF preview keep these defaults; requestDocument110 and
         * previewPdf throw there, so documentsAvailable110 should be checked first.
         */
        default boolean documentsAvailable110() { return false; }
        default void requestDocument110() {
            throw new IllegalStateException("Pemilih berkas belum tersedia.");
        }
        default void previewPdf(File file, String title) throws Exception {
            throw new IllegalStateException(
                    "Pratinjau PDF belum tersedia pada halaman ini.");
        }
    }

    private static final class Pending {
        /**
         * A fresh random id per proposal, used as its key in the pending map.
         */
        final String id = UUID.randomUUID().toString();
        final JSONObject action;
        final Binding binding;
        final NativeAssistantUiBridge.Capture capture;
        boolean reviewed;
        final String title;
        final String detail;

        Pending(JSONObject action,
                Binding binding,
                NativeAssistantUiBridge.Capture capture) {
            this.action = NativeJson.copy(action);
            this.binding = binding;
            this.capture = capture;
            // Falls back to a generic title when the action has none.
            title = action.optString("title", "Bantuan pekerjaan");
            detail = describe(action);
        }
    }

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

    private final Host host;
    private final NativeAssistantOverlay overlay;
    private final NativeAssistantExecutionBadge84 executionBadge84;
    private final NativeAssistantMotionOverlay85 motionOverlay85;
    private final NativeAssistantGoalPanel86 goalPanel86;
    private NativeAssistantAgentController.StepContext86 executionStep86;
    private String preserveStep86 = "";
    private String executionPrompt84 = "";
    private Binding executionBinding84;
    private int fillRounds84;
    private final NativeAssistantHistorySheet125 historySheet125;
    private final NativeAssistantVoice voice;
    private final NativeAssistantWorkflows workflows;
    /**
     * One worker thread, so submitted tasks run one at a time in submission order.
     */
    private final ExecutorService work =
            Executors.newSingleThreadExecutor();
    private final List<NativeAssistantOverlay.Message> transcript =
            new ArrayList<>();
    /**
     * Keyed by each proposal's random id and kept in insertion order; APPLY and CONTINUE act on
     * their own only when exactly one entry is present.
     */
    private final Map<String, Pending> pending = new LinkedHashMap<>();
    private Future<?> request;
    private NativeAssistantAgentController agent;
    private boolean wizard;
    private String awaitedLabel = "";
    private NativeAssistantMemory.Scope memoryScope;
    private NativeAssistantMemory.Memory memoryData =
            NativeAssistantMemory.Memory.empty();
    private String memoryIssue = "";
    private long historyLoadSerial124;
    private boolean closed;

    interface Planner84 {
        NativeAssistantOnlinePlan84.PlanResponse ask(
                NativeFeatureHost host,
                NativeAssistantOnline.BoundScope scope,
                String rawInput,
                NativeAssistantOnlinePlan84.Context context,
                NativeAssistantOnline.Cancellation cancellation);
        boolean available(NativeFeatureHost host);
    }

    interface Planner115 {
        NativeAssistantOnlinePlan84.PlanResponse ask(
                NativeFeatureHost host,
                NativeAssistantOnline.BoundScope scope,
                String rawInput,
                NativeAssistantOnlinePlan84.Context context,
                JSONObject payload,
                NativeAssistantOnline.Cancellation cancellation);
        boolean available(NativeFeatureHost host);
    }

    private record Retry122(String raw, boolean fill, boolean chat, Binding binding,
            NativeAssistantAgentController.StepContext86 step,
            String workflowId, String workflowState,
            NativeAssistantDocuments110 document) {
    }

    private record HistorySnapshot124(Context context,
            NativeAssistantChatHistory124.Scope scope,
            List<NativeAssistantOverlay.Message> messages) {
    }

    private record DeferredHistory124(String raw, boolean user, String display,
            String scope) {
    }

    private boolean conversationTurn(NativeAssistantDialogue.Turn turn) {
        // Only ordinary input is left to the caller; every conversational turn is answered here.
        switch (turn.kind()) {
            case NORMAL -> {
                return false;
            }
            case GREETING -> {
                StringBuilder answer = new StringBuilder("Halo");
                String person = feature().person();
                // A blank name gives just "Halo" before the site.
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
                    // Scope and memory are replaced only after the save succeeds; on an exception
                    // the previous memory stays in place.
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
                // Returns here without the shared refresh at the end of this method.
                forgetMemory();
                return true;
            }
            case APPLY, CONTINUE -> {
                // With exactly one proposal it is applied directly; with several, the user has to
                // pick one on its card.
                if (pending.size() == 1) {
                    Pending only = pending.values().iterator().next();
                    try {
                        // Validation runs before the proposal is marked reviewed, so a rejected
                        // proposal is never applied, and the failure discards all pending
                        // proposals, not just this one.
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
                    // Returns here without the shared refresh at the end of this method.
                    request("bantu isi", false);
                    return true;
                } else if (turn.kind() == NativeAssistantDialogue.Kind.CONTINUE
                        && !memoryData.lastRoute().isBlank()) {
                    // Reopens the last remembered route as an immediately applied proposal.
                    try {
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
                        // The proposal is put in the map before validation so action() can find it
                        // by id; a failure still removes it, since the catch clears every pending
                        // proposal.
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

    private void forgetMemory(NativeAssistantMemory.Scope scope) {
        try {
            NativeAssistantMemory.clear(feature().store().context(), scope);
            memoryScope = scope;
            memoryData = NativeAssistantMemory.Memory.empty();
            memoryIssue = "";
            // Clearing memory also ends the conversation: transcript, proposals, any field being
            // filled and speech are all dropped.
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

    @Override
    public void close() {
        // Repeat calls return here, so the shutdown below runs at most once.
        if (closed) {
            return;
        }
        // Pending history is written out before the history sheet closes and before the transcript
        // is cleared further down.
        flushHistoryNow124();
        historySheet125.close();
        // Bumping the serial makes any history load started before closing carry an older serial
        // than the current one.
        historyLoadSerial124++;
        closed = true;
        clearDocumentState110();
        voice.close();
        workflows.close();
        if (agent != null) {
            agent.close();
        }
        cancelPendingRead(false);
        goalPanel86.close();
        motionOverlay85.close();
        executionBadge84.close();
        overlay.close();
        transcript.clear();
        pending.clear();
        // Brain shutdown is queued on the single worker thread, so it runs after any task already
        // submitted and on the same thread; shutdown() still lets queued tasks finish.
        work.execute(NativeAssistantBrain::close);
        work.shutdown();
    }

    void nativeCompleted(String label, String route) {
        // With a null payload no result is remembered; only the agent is told.
        nativeCompleted87(label, route, null);
    }

    void nativeCompleted87(String label, String route, JSONObject payload) {
        // Clears all execution-step state before anything else, so the finished step is not
        // resumed even when no agent exists.
        executionStep86 = null;
        preserveStep86 = "";
        executionPrompt84 = "";
        executionBinding84 = null;
        fillRounds84 = 0;
        cancelPendingRead(false);
        if (payload != null) {
            JSONObject completed = NativeJson.copy(payload);
            NativeJson.put(completed, "route", route);
            // Keeps only the part before the first colon, e.g. "alat:42" gives "alat"; a null
            // label gives "record", and a label with no colon is used whole.
            String host = label == null ? "record"
                    : label.split(":", 2)[0];
            rememberResult115(host, completed);
        }
        if (agent != null) {
            agent.nativeCompleted87(label, route, payload);
        }
    }
}
