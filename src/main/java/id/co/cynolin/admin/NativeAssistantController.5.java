package id.co.cynolin.admin;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeAssistantController implements AutoCloseable, NativeAssistantOverlay.Host {
    private final Runnable historySave124 = this::flushHistoryNow124;
    private final NativeAssistantHistorySheet125 historySheet125;
    /**
     * A single static lane is shared by every controller. Loads, saves and clears therefore run
     * one at a time in the order they were submitted.
     */
    private static final java.util.concurrent.ExecutorService HISTORY_LANE124 =
            java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * The defaults refuse document picking and PDF preview, so hosts without them fail with a
     * user-facing message.
     */
    interface Host {
        Activity activity();
        View content();
        NativeFeatureHost feature();
        boolean ready();
        String route();
        long screenRevision();

        default boolean documentsAvailable110() { return false; }
        default void requestDocument110() {
            throw new IllegalStateException("Pemilih berkas belum tersedia.");
        }

        default void previewPdf(File file, String name) throws Exception {
            throw new IllegalStateException("Pratinjau PDF belum tersedia pada halaman ini.");
        }
    }

    /**
     * An action waiting for confirmation. It holds a copy of the action JSON and a random
     * identifier that serves as its key in pending.
     */
    private static final class Pending {
        final String identifier = UUID.randomUUID().toString();
        final JSONObject action;
        final Binding binding;
        final NativeAssistantUiBridge.Capture capture;
        final String title;
        final String detail;
        boolean reviewed;
        Pending(JSONObject action, Binding binding,
                NativeAssistantUiBridge.Capture capture) {
            this.action = NativeJson.copy(action);
            this.binding = binding;
            this.capture = capture;
            this.title = action.optString("title", "Bantuan pekerjaan");
            this.detail = describe(action);
        }
    }

    private final Host host;
    private final NativeAssistantOverlay overlay;
    private NativeAssistantAgentController agent;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    private final List<NativeAssistantOverlay.Message> transcript = new ArrayList<>();
    private final Map<String, Pending> pending = new LinkedHashMap<>();
    private Retry122 retry122;
    private long historyLoadSerial124;
    private long historyClearSerial124;
    private NativeAssistantChatHistory124.Scope historyScope124;
    private HistorySnapshot124 historyPending124;
    private DeferredHistory124 historyDeferred124;
    private boolean historyLoading124;
    private boolean historyLoaded124;
    private boolean historyClearBusy124;
    private boolean historyBlocked124;
    private int historyLoadRetries124;
    private String historyIssue124 = "";
    private final Set<String> historyRestoredIds124 = new java.util.LinkedHashSet<>();
    private String historyGreeting124 = "";
    private String conversation = "";
    private String mode = "Panduan offline";
    private String awaitedLabel = "";
    private Future<?> request;
    private NativeAssistantOnline.Cancellation onlineRequest;
    private boolean wizard;
    private boolean busy;
    private boolean adviceView;
    private long generation;
    private String reading = "";
    private boolean closed;


    /**
     * Returns false only when the text is neither a diagnostic request, a local knowledge answer
     * nor a general question, so the caller handles it. Diagnostic text skips the knowledge
     * lookup.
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
        // A direct knowledge answer is shown at once, without background work.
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
        // If the online scope cannot be captured, an offline notice is shown and true is still
        // returned, so the caller does not process the text again.
        if (generative) {
            try { boundScope = NativeAssistantOnline.capture(feature); }
            catch (Exception ex) {
                mode = "Panduan offline";
                say("Pertanyaan online belum dapat dikirim. Periksa akun dan lokasi kerja; panduan offline tetap tersedia.");
                overlay.refresh();
                return true;
            }
        }
        JSONObject conversationContext = generative && modern115()
                ? NativeAssistantConversation115.capture(
                conversationScope(), transcript, text) : null;
        JSONObject chatContext = null;
        if (generative && modern115()) {
            NativeAssistantAgentController agentReference = agent;
            chatContext = NativeAssistantConversation115.chatContext(
                    feature, binding.route(), activeTask115(text, capture,
                            agentReference == null ? null
                                    : agentReference.currentStep86()),
                    lastResultContext115(), attachmentContext115());
        }
        // Each question takes a new generation number. A result whose serial no longer matches, or
        // one that arrives after close, is dropped in the posted callback, so only the newest
        // request can change the transcript.
        final long serial = ++generation;
        busy = true;
        reading = diagnostic ? "diagnostics" : "online";
        mode = diagnostic ? "Pemeriksaan perangkat" : "AI online";
        final NativeAssistantOnline.BoundScope boundScopeCopy = boundScope;
        final JSONObject conversationCopy = conversationContext;
        final JSONObject chatContextCopy = chatContext;
        // Only online questions get a cancellation handle. Diagnostics run without one.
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
                    response = modern115()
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
                // Stale or post-close results return here before busy, reading and request are
                // reset, because the newer request now owns those fields.
                if (closed || serial != generation) return;
                busy = false;
                reading = "";
                request = null;
                onlineRequest = null;
                // The binding was captured before the background work began. If account, location
                // or page changed while it ran, the answer and any route suggestions are thrown
                // away rather than applied to the new workspace.
                if (!current(binding)) {
                    pending.clear();
                    say("Lokasi, akun atau halaman berubah. Tanyakan kembali agar hasil memakai ruang kerja terbaru.");
                    overlay.refresh(); return;
                }
                if (diagnostic && finalDiagnostics != null) {
                    mode = "Pemeriksaan perangkat";
                    say(NativeAssistantDiagnostics.answer(finalDiagnostics));
                    JSONArray findings = finalDiagnostics.optJSONArray("findings");
                    java.util.Set<String> seenRoutes = new java.util.LinkedHashSet<>();
                    // At most four route suggestions are offered. Blank routes, the route already
                    // open and repeated routes are skipped, so each suggestion opens a different
                    // page.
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
                        // A suggestion that fails validation is dropped without a message. The
                        // ones that pass are marked reviewed before they are added, so they need
                        // no further review step.
                        try {
                            validate(routePending);
                            routePending.reviewed = true;
                            pending.put(routePending.identifier, routePending);
                        } catch (Exception ignored) { }
                    }
                } else if (onlineResponse != null) {
                    mode = onlineResponse.answered() ? onlineResponse.source()
                            : "Panduan offline";
                    // An unanswered online reply stores a retry with its code before the reply
                    // text is shown.
                    if (!onlineResponse.answered())
                        retainRetry122(text, false, true,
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
     * Plan text that the parser rejects gives null instead of an exception.
     */
    private static JSONObject parseLocal115(String text) {
        try {
            return NativeAssistantAgentPlan.parse(text,
                    LocalDate.parse(NativeRules.today()));
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }


    private void welcomeHistory124() {
        String name = feature().person() == null ? "" :
                feature().person().trim();
        NativeAssistantOverlay.Message greeting =
                new NativeAssistantOverlay.Message(
                        java.util.UUID.randomUUID().toString(), "assistant",
                        "Halo" + (name.isBlank() ? "" : ", " + name)
                                + ". Sebutkan pekerjaan yang ingin dibantu. "
                                + "Kamu juga bisa memberi beberapa tugas sekaligus.");
        // The greeting id is kept so that merging with loaded history can drop this greeting.
        historyGreeting124 = greeting.id();
        transcript.add(greeting);
        trim();
    }

    /**
     * Blank input is ignored, and anything over 4000 characters is rejected. A cancel phrase drops
     * the deferred input. Only user input is kept, and only the latest, tagged with the
     * conversation it was typed in.
     */
    private void deferHistoryInput124(String raw, boolean user, String display) {
        String clean = raw == null ? "" : raw.trim();
        if (clean.isBlank()) return;
        if (clean.length() > 4000)
            throw new IllegalArgumentException("Pesan maksimal 4.000 karakter.");
        if (user && NativeAssistantLanguage82.cancel(clean)) {
            historyDeferred124 = null;
            return;
        }
        if (user) historyDeferred124 = new DeferredHistory124(
                clean, true, display, conversation);
    }

    private void startHistoryLoad124(String expectedConversation) {
        // A load is not started after close or before the host is ready. The loading flags stay as
        // they were.
        if (closed || !host.ready()) return;
        long serial = ++historyLoadSerial124;
        historyLoading124 = true;
        historyLoaded124 = false;
        historyBlocked124 = false;
        historyIssue124 = "";
        NativeFeatureHost feature = feature();
        android.content.Context context = feature.store().context();
        HISTORY_LANE124.execute(() -> {
            NativeAssistantChatHistory124.Scope captured = null;
            List<NativeAssistantOverlay.Message> loaded = List.of();
            String issue = "";
            try {
                captured = NativeAssistantChatHistory124.capture(feature);
                // A conversation key mismatch is treated like a load failure, which leaves history
                // blocked with the generic issue text.
                if (!captured.conversationKey().equals(expectedConversation))
                    throw new IllegalStateException("Ruang percakapan berubah.");
                loaded = NativeAssistantChatHistory124.load(context, captured);
            } catch (Exception ex) {
                issue = "Riwayat belum dapat dibuka atau disimpan. Arsip lama, laporan dan foto tetap dipertahankan.";
            }
            NativeAssistantChatHistory124.Scope finalCaptured = captured;
            String finalIssue = issue; List<NativeAssistantOverlay.Message> finalLoaded = loaded;
            ui.post(() -> {
                // A load result is ignored if a newer load started or the conversation moved on
                // while it ran.
                if (closed || serial != historyLoadSerial124
                        || !conversation.equals(expectedConversation)) return;
                // If the captured scope went out of date during the load, it is retried once. The
                // counter is reset only in history125, so later stale results block history
                // instead of looping.
                if (finalCaptured != null && !finalCaptured.current(feature())
                        && historyLoadRetries124++ < 1) {
                    historyLoading124 = false;
                    startHistoryLoad124(expectedConversation);
                    return;
                }
                historyLoading124 = false;
                historyLoaded124 = true;
                historyScope124 = finalCaptured;
                historyBlocked124 = !finalIssue.isBlank() || finalCaptured == null
                        || !finalCaptured.current(feature());
                if (historyBlocked124) {
                    historyIssue124 = finalIssue.isBlank()
                            ? "Ruang riwayat berubah. Buka kembali Riwayat percakapan."
                            : finalIssue;
                } else historyIssue124 = "";
                // Loaded messages come first, followed by this session's messages. Entries are
                // keyed by id: a duplicate keeps the loaded position but takes the session's copy.
                // The greeting is left out, so a restored chat does not gain an extra hello.
                if (!historyBlocked124 && !finalLoaded.isEmpty()) {
                    LinkedHashMap<String, NativeAssistantOverlay.Message> ordered =
                            new LinkedHashMap<>();
                    for (NativeAssistantOverlay.Message message : finalLoaded) {
                        ordered.put(message.id(), message);
                        historyRestoredIds124.add(message.id());
                    }
                    for (NativeAssistantOverlay.Message message : transcript)
                        if (!message.id().equals(historyGreeting124))
                            ordered.put(message.id(), message);
                    transcript.clear(); transcript.addAll(ordered.values());
                }
                trim(); overlay.refresh(); historySheet125.refresh();
                // Input typed while history was loading is replayed only if it belongs to the same
                // conversation and the assistant is still available.
                DeferredHistory124 deferred = historyDeferred124;
                historyDeferred124 = null;
                if (deferred != null && deferred.scope().equals(conversation)
                        && available()) {
                    try { request(deferred.raw(), deferred.user(), deferred.display()); }
                    catch (RuntimeException ex) { say(human(ex)); overlay.refresh(); }
                }
            });
        });
    }

    private void rememberHistory124() {
        // Nothing is saved until history has loaded without a block or a running clear. This keeps
        // a partial transcript from overwriting the stored one.
        if (closed || !historyLoaded124 || historyLoading124
                || historyClearBusy124
                || historyBlocked124 || historyScope124 == null) return;
        try {
            if (!conversation.equals(historyScope124.conversationKey())
                    || !conversationScope().equals(conversation)) return;
            historyPending124 = new HistorySnapshot124(
                    feature().store().context(), historyScope124,
                    java.util.List.copyOf(transcript));
            // Saving is debounced by 300 ms. Several quick messages lead to one write of the
            // latest snapshot.
            ui.removeCallbacks(historySave124);
            ui.postDelayed(historySave124, 300L);
        } catch (RuntimeException ex) {
            historyIssue124 = "Riwayat belum tersimpan. Catatan pekerjaan tetap tersedia.";
        }
    }

    private void flushHistoryNow124() {
        ui.removeCallbacks(historySave124);
        HistorySnapshot124 snapshot = historyPending124;
        historyPending124 = null;
        if (snapshot == null) return;
        HISTORY_LANE124.execute(() -> {
            String issue;
            try {
                NativeAssistantChatHistory124.saveCaptured(
                        snapshot.context(), snapshot.scope(), snapshot.messages());
                issue = "";
            } catch (Exception ex) {
                issue = "Riwayat belum tersimpan. Arsip lama, laporan dan foto tidak dihapus.";
            }
            String finalIssue = issue;
            ui.post(() -> {
                // The scope is compared by identity. A failure from a save under an older scope
                // does not block the current one.
                if (closed || historyScope124 != snapshot.scope()) return;
                if (!finalIssue.isBlank()) {
                    historyBlocked124 = true;
                    historyIssue124 = finalIssue;
                    historySheet125.refresh();
                }
            });
        });
    }


    @Override public boolean restoredConversation125() {
        return !historyRestoredIds124.isEmpty();
    }

    @Override public void history125() {
        if (!available()) return;
        refreshScope();
        overlay.dismiss();
        // Opening the history sheet retries a blocked load once more with a fresh retry allowance.
        // It does nothing while a load is already running.
        if (!historyLoading124 && historyBlocked124) {
            historyLoadRetries124 = 0;
            startHistoryLoad124(conversation);
        }
        historySheet125.show();
    }

    /**
     * Clearing needs a loaded, unblocked and still-current scope, no running load, clear or
     * request, and a non-empty transcript.
     */
    @Override public boolean canClearConversation125() {
        return available() && historyLoaded124 && !historyBlocked124
                && !historyLoading124 && !historyClearBusy124 && !busy()
                && historyScope124 != null
                && historyScope124.current(feature())
                && !transcript.isEmpty();
    }

    @Override public void clearConversation125() {
        if (!canClearConversation125()) return;
        // Pending saves go onto the lane first, so the clear queued after them runs last. A
        // snapshot saved just before cannot bring back the cleared messages.
        flushHistoryNow124();
        NativeAssistantChatHistory124.Scope scope = historyScope124;
        android.content.Context context = feature().store().context();
        String expected = conversation;
        long serial = ++historyClearSerial124;
        historyClearBusy124 = true;
        ui.removeCallbacks(historySave124);
        historyPending124 = null;
        overlay.refresh();
        HISTORY_LANE124.execute(() -> {
            String issue;
            try {
                NativeAssistantChatHistory124.clearCaptured(context, scope); issue = "";
            } catch (Exception ex) { issue = "Percakapan belum dibersihkan. Arsip lama dan catatan pekerjaan tetap ada."; }
            String finalIssue = issue;
            ui.post(() -> {
                // A clear result is ignored if another clear started, the conversation changed, or
                // the history scope was replaced. The busy flag is then left to the newer state.
                if (closed || serial != historyClearSerial124
                        || !conversation.equals(expected) || historyScope124 != scope) return;
                historyClearBusy124 = false;
                if (!finalIssue.isBlank()) {
                    historyIssue124 = finalIssue;
                    feature().message(finalIssue);
                    overlay.refresh();
                    return;
                }
                // After a successful clear, the restored ids, any deferred input, the retry and
                // pending actions are reset. A fresh greeting is then added, so the transcript is
                // never left empty.
                transcript.clear(); historyRestoredIds124.clear();
                historyDeferred124 = null;
                retry122 = null; pending.clear(); clearLanguageQuestion();
                historyIssue124 = ""; welcomeHistory124();
                overlay.refresh(); historySheet125.refresh();
                feature().message("Percakapan dibersihkan. Laporan, foto dan tugas tetap tersedia.");
            });
        });
    }

    /**
     * Callable only in the QA build. Elsewhere it throws.
     */
    boolean historyLoaded124ForQa() {
        if (!NativeQaBuild.current())
            throw new IllegalStateException("Pemeriksaan hanya tersedia pada aplikasi uji.");
        return historyLoaded124 && !historyLoading124;
    }

    String historyIssue124ForQa() {
        if (!NativeQaBuild.current())
            throw new IllegalStateException("Pemeriksaan hanya tersedia pada aplikasi uji.");
        return historyIssue124;
    }
}
