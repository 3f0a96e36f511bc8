package id.co.cynolin.admin;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;

final class NativeAssistantController implements AutoCloseable, NativeAssistantOverlay.Host {
    interface Host {
        Activity activity();
        View content();
        NativeFeatureHost feature();
        String route();
        long screenRevision();
        boolean ready();
        /**
         * By default documents are unavailable, and picking or previewing one throws, so hosts
         * must override these to support files.
         */
        default boolean documentsAvailable110() {
            return false;
        }
        default void requestDocument110() {
            throw new IllegalStateException("Pemilih berkas belum tersedia.");
        }
        default void previewPdf(File file, String name)
                throws Exception {
            throw new IllegalStateException("Pratinjau PDF belum tersedia pada halaman ini.");
        }
    }

    private final Host host;
    private final NativeAssistantOverlay overlay;
    private final NativeAssistantVoice voice;
    private final NativeAssistantWorkflows workflows;
    private final Set<String> historyRestoredIds124 = new LinkedHashSet<>();
    private boolean closed;
    private boolean busy;
    private Future<?> request;
    private String reading = "";
    private NativeAssistantAgentController agent;
    private boolean adviceView;
    private boolean wizard;
    private boolean requestedOpen;
    private boolean historyLoading124;
    private boolean historyClearBusy124;
    private NativeAssistantDocuments110 document110;
    private String executionPrompt84 = "";
    private Binding executionBinding84;
    private int fillRounds84;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final List<NativeAssistantOverlay.Message> transcript = new ArrayList<>();
    private final Map<String, Pending> pending = new LinkedHashMap<>();
    private final List<NativeAssistantOverlay.Choice> languageChoices = new ArrayList<>();
    private String conversation = "";
    private String awaitedLabel = "";
    private NativeAssistantMemory.Memory memoryData = NativeAssistantMemory.Memory.empty();

    /**
     * The checks run in priority order: history work, documents, language choice, agent, workflow,
     * request, then waiting states.
     */
    @Override public String presence() {
        if (historyLoading124) return "Membuka percakapan";
        if (historyClearBusy124) return "Membersihkan percakapan";
        // Only the analyze step has its own label. Any other document step reads as reading a
        // file.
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
     * When voice is switched on, the latest assistant message is spoken so the user hears where
     * things stand.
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

    @Override public String status() {
        // While a document is attached or being read, other statuses are hidden, and the result is
        // empty when idle.
        if (document110 != null || reading.startsWith("document-")) return busy
                ? "Membaca berkas…" : "";
        if (agent != null && agent.active()) return agent.status();
        if (!adviceView && !workflows.status().isBlank()) return workflows.status();
        if (busy) return reading.equals("diagnostics") ? "Memeriksa aplikasi…"
                : "Menyiapkan jawaban…";
        return wizard ? "Panduan isi aktif" : "";
    }

    @Override public boolean available() {
        return !closed && host.ready() && !activity().isFinishing() && !activity().isDestroyed();
    }

    private Binding binding() {
        NativeFeatureHost feature = feature();
        return new Binding(feature.store(), feature.accountId(),
                NativeAccountStorage.serviceOrigin(feature.store().context()),
                feature.site(), feature.jobDesk(), feature.authorizationJobDesk(),
                feature.manager(), host.route(), host.screenRevision(),
                NativeSiteDataLifecycle.generation(feature.store(), feature.site()));
    }

    /**
     * Store and manager are compared by identity, and the rest by value. Any exception while
     * reading the current workspace counts as a mismatch.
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
     * Unlike `sameWorkspace`, this also requires the same route and screen revision.
     */
    private boolean current(Binding expected) {
        return sameWorkspace(expected)
                && host.route().equals(expected.route())
                && host.screenRevision() == expected.screen();
    }

    private void sayDocument110(String text) {
        transcript.add(new NativeAssistantOverlay.Message(UUID.randomUUID().toString(),
                "assistant", text, true));
        trim();
        // Speech only happens while the overlay is open. The message is still kept in the
        // transcript.
        if (overlay.isOpen()) voice.speak(text);
    }

    private void sayProgress120(String text) {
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
     * The transcript is capped at 40 messages, with the oldest dropped first. Restored ids are
     * pruned to messages still present, and history is saved after every change.
     */
    private void trim() {
        while (transcript.size() > 40) transcript.remove(0);
        if (!historyRestoredIds124.isEmpty()) {
            Set<String> live = new LinkedHashSet<>();
            for (NativeAssistantOverlay.Message message : transcript) live.add(message.id());
            historyRestoredIds124.retainAll(live);
        }
        rememberHistory124();
    }

    /**
     * Runtime failures are shown as an assistant message instead of escaping to the overlay.
     */
    @Override public void send(String message) {
        try { request(message, true); }
        catch (RuntimeException problem) {
            say(human(problem));
            overlay.refresh();
        }
    }

    /**
     * Example: "  Buka   Gudang " becomes "buka gudang", so goal and message match regardless of
     * case or spacing.
     */
    private static String normal(String text) {
        return text.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    private long workIntentSerial90;

    /**
     * Six scope keys are compared with `optString`, so a key missing on both sides counts as
     * equal, because both read as empty.
     */
    private boolean sameAccountWork90(JSONObject scope) {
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

    private NativeAssistantWorkIntent90.Result collectionIntent90(String prompt) {
        String original = NativeAssistantLanguage82.positiveText(prompt);
        try {
            return NativeAssistantWorkIntent90.resolve(original, feature().store());
        } catch (RuntimeException unavailable) {
            // This fallback result is unrecognised, so callers treat the prompt as ordinary text.
            return new NativeAssistantWorkIntent90.Result(false, false, "", "", "", original, false, false, "");
        }
    }

    private boolean prepareWorkIntent90(String message) {
        return prepareWorkIntent90(message, null);
    }

    private boolean prepareWorkIntent90(String inputMessage, String continuationPrompt) {
        String message = NativeAssistantLanguage82.positiveText(inputMessage);
        if (message.isBlank()) return false;
        NativeAssistantWorkIntent90.Result intent;
        try {
            if (continuationPrompt != null) {
                intent = NativeAssistantJobIntent92.resolveCanonical(feature(), message, continuationPrompt);
            } else {
                intent = NativeAssistantWorkIntent90.resolve(message, feature().store());
                // The job resolver is tried when the work resolver did not recognise the message
                // or found more than one target.
                if (!intent.recognized() || intent.explicitMulti()) {
                    intent = NativeAssistantJobIntent92.resolve(feature(), message);
                }
            }
            // A clear intent with no site is bound to the current site and marked as not
            // ambiguous.
            if (intent.recognized() && !intent.ambiguous()
                    && intent.targetSite().isBlank()) {
                intent = new NativeAssistantWorkIntent90.Result(true, false,
                        feature().site(), intent.targetJob(), intent.continuation(),
                        intent.original(), intent.genericCollection(),
                        intent.explicitMulti(), intent.guidance());
            }
        } catch (Exception unavailable) {
            // Any failure while resolving means the message is not treated as a work switch.
            return false;
        }
        if (!intent.recognized()) return false;
        // True means the message was consumed, here by asking the user to be more specific.
        if (intent.ambiguous()) {
            say(intent.guidance());
            overlay.refresh();
            return true;
        }
        // Returning false passes the message on to normal handling. This happens when it is not
        // actionable or already targets the current site and job.
        if (!intent.actionable()
                || (intent.targetSite().equals(feature().site())
                && intent.targetJob().equals(feature().jobDesk()))) return false;
        try {
            NativeFeatureHost feature = feature();
            if (!feature.canChooseWorkContext()
                    || !NativeSites.active(feature.store(), intent.targetSite())
                    || !NativeWorkContext.roleAllowed(intent.targetJob(),
                    feature.authorizationJobDesk(), feature.manager())) {
                say("Lokasi atau tugas ini belum tersedia untuk pencatatan pada akun ini. Periksa pilihan lokasi dan tugas.");
                overlay.refresh();
                return true;
            }
            // An unfinished workflow blocks changing site or job.
            if (workflows.active()) {
                say("Masih ada pekerjaan yang belum selesai. Lanjutkan atau batalkan pekerjaan itu sebelum berpindah lokasi atau tugas.");
                overlay.refresh();
                return true;
            }
            if (agent != null && agent.active()) {
                NativeAssistantAgentController.StepContext86 step = agent.currentStep86();
                if (step == null || !normal(step.goal()).equals(normal(message))
                        || !agent.stopVisibleNavigation84()) {
                    say("Masih ada tugas yang perlu diperiksa. Lanjutkan atau batalkan tugas itu sebelum berpindah lokasi.");
                    overlay.refresh();
                    return true;
                }
            }
            // The serial is captured once per switch. Both callbacks compare it against the live
            // field, so if the field changes before they run, this switch is dropped without
            // acting.
            long intentSerial = workIntentSerial90;
            Binding intentBinding = binding();
            JSONObject scope = NativeAssistantAgentTools.captureScope(feature);
            String intentConversation = conversation;
            // The overlay is dismissed before the host is asked to switch.
            reviewingNative84();
            overlay.dismiss();
            String site = intent.targetSite();
            String job = intent.targetJob();
            NativeAssistantWorkIntent90.Result resolved = intent;
            BooleanSupplier appliesToIntent;
            Runnable afterApply;
            // This checks the workspace captured before the switch, not the route or screen, since
            // the host is expected to move pages while applying it.
            appliesToIntent = () -> !closed && intentSerial == workIntentSerial90
                    && sameWorkspace(intentBinding)
                    && sameAccountWork90(scope);
            // Runs once the host has switched to the requested site and job.
            afterApply = () -> {
                // Nothing happens unless the host really ended up on the requested site and job.
                if (closed || intentSerial != workIntentSerial90
                        || !sameAccountWork90(scope)) return;
                if (!resolved.targetSite().equals(feature().site())
                        || !resolved.targetJob().equals(feature().jobDesk())) return;
                refreshScope();
                Binding target = binding();
                // The remaining work runs on the main looper. Everything is checked again there,
                // because the account, site or screen can change between posting and running.
                // `target` is taken after `refreshScope`, so a route or screen revision change in
                // the meantime also cancels the work.
                ui.post(() -> {
                    if (closed || intentSerial != workIntentSerial90
                            || !current(target) || !sameAccountWork90(scope)
                            || !feature().canChooseWorkContext()
                            || !NativeSites.active(feature().store(), resolved.targetSite())) return;
                    if (agent != null && agent.active()) {
                        NativeAssistantAgentController.StepContext86 step =
                                agent.currentStep86();
                        // An active agent may only continue if its current step is this same
                        // request (compared after `normal`) and its visible navigation could be
                        // stopped. Otherwise the overlay is reopened with a notice.
                        if (step == null || !normal(step.goal()).equals(normal(resolved.original()))
                                || !agent.stopVisibleNavigation84()) {
                            say("Di lokasi ini masih ada tugas yang belum selesai. Periksa atau batalkan tugas itu dahulu.");
                            requestedOpen = true;
                            attach();
                            return;
                        }
                    }
                    feature().message(NativeSites.label(feature().store(), resolved.targetSite())
                            + " · " + NativeJobDesk.displayLabel(resolved.targetJob()));
                    // With no continuation, the original text goes through the full request path
                    // again, this time inside the new site and job.
                    if (continuationPrompt == null) request(resolved.original(), true);
                    else {
                        // If the conversation changed while switching, the user's text is added
                        // again so the new transcript still shows what is being carried out.
                        if (!intentConversation.equals(conversation)) {
                            transcript.add(new NativeAssistantOverlay.Message(
                                    UUID.randomUUID().toString(), "user", resolved.original()));
                            trim();
                        }
                        // The execution state is reset for the new workspace before the local run
                        // starts with the continuation prompt.
                        executionPrompt84 = resolved.original();
                        executionBinding84 = binding();
                        fillRounds84 = 0;
                        startLocal84(continuationPrompt);
                    }
                });
            };
            // A false result means the host refused the switch. The overlay is reopened so the
            // notice is seen.
            if (!feature.assistantWorkContext90(site, job, appliesToIntent, afterApply)) {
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

}
