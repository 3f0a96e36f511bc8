package id.co.cynolin.admin;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Coordinates the assistant overlay, local workflows and online planning. State is changed on the
 * main thread through ui. The single-thread executor runs online plan requests one at a time.
 */
final class NativeAssistantController implements AutoCloseable, NativeAssistantOverlay.Host {
	interface Planner84 {
		NativeAssistantOnlinePlan84.PlanResponse ask(NativeFeatureHost feature,
				NativeAssistantOnline.BoundScope scope, String command,
				NativeAssistantOnlinePlan84.Context context,
				NativeAssistantOnline.Cancellation cancellation);

		boolean available(NativeFeatureHost feature);
	}

	interface Planner115 {
		NativeAssistantOnlinePlan84.PlanResponse ask(NativeFeatureHost feature,
				NativeAssistantOnline.BoundScope scope, String command,
				NativeAssistantOnlinePlan84.Context context, JSONObject conversation,
				NativeAssistantOnline.Cancellation cancellation);

		boolean available(NativeFeatureHost feature);
	}

	interface Host {
		NativeFeatureHost feature();

		Activity activity();

		View content();

		boolean ready();

		long screenRevision();

		String route();

		/**
		 * By default, document picking is off and preview throws, so a host must override these to
		 * support them.
		 */
		default boolean documentsAvailable110() {
			return false;
		}

		default void requestDocument110() {
			throw new IllegalStateException("Pemilih berkas belum tersedia.");
		}

		default void previewPdf(File file, String name) throws Exception {
			throw new IllegalStateException("Pratinjau PDF belum tersedia pada halaman ini.");
		}
	}

	private final Host host;
	private final NativeAssistantOverlay overlay;
	private final NativeAssistantWorkflows workflows;
	private final Planner84 planner84;
	private NativeAssistantAgentController agent;
	private Planner115 planner115;
	private boolean adviceView;
	private boolean busy;
	private boolean closed;
	private NativeAssistantDocuments110 document110;
	private Binding documentBinding110;
	private Binding executionBinding84;
	private NativeAssistantAgentController.StepContext86 executionStep86;
	private int fillRounds84;
	private long generation;
	private volatile long lastOnlinePlanStart89;
	private NativeAssistantOnline.Cancellation onlineRequest;
	private Future<?> request;
	private String reading = "";
	private String executionPrompt84 = "";
	private String mode = "Panduan offline";
	private final Handler ui = new Handler(Looper.getMainLooper());
	private final ExecutorService work = Executors.newSingleThreadExecutor();
	private final List<NativeAssistantOverlay.Message> transcript = new ArrayList<>();
	private final Map<String, Pending> pending = new LinkedHashMap<>();
	private String sourceWaitKey87 = "";
	private int sourceWaitRounds87;
	private long sourceWaitSerial87;
	private String preserveStep86 = "";
	private final Set<String> fillStates87 = new LinkedHashSet<>();

	private void planOnline115(String command, boolean allowFill) {
		if (allowFill && busy)
			return;
		if (allowFill && !host.ready()) {
			overlay.dismiss();
			hideControl84();
			return;
		}
		if (allowFill && agent != null && agent.busy()) {
			overlay.dismiss();
			hideControl84();
			return;
		}
		if (allowFill && waitForSourceFocus87(command))
			return;
		if (allowFill && !feature().assistantCanControl84()) {
			overlay.dismiss();
			hideControl84();
			return;
		}
		if (waitForOnlinePace89(command, allowFill))
			return;
		NativeAssistantAgentController.StepContext86 step = agent == null ? null
				: agent.currentStep86();
		if ((agent != null && agent.active() && step == null)
				|| (allowFill && step != null && !step.instruction().equals(command))) {
			hideControl84();
			say("Langkah berubah. Periksa tugas yang sedang terbuka.");
			overlay.refresh();
			return;
		}
		Binding binding = binding();
		String task = workflows.taskId();
		String taskStatus = workflows.context115(host.route()).optString("state");
		NativeAssistantUiBridge.Capture capture;
		NativeAssistantOnlinePlan84.Context context;
		NativeAssistantOnline.BoundScope scope;
		JSONObject conversation;
		try {
			capture = NativeAssistantUiBridge.snapshot(host.content(), host.route());
			context = NativeAssistantOnlinePlan84.capture115(feature(), host.route(),
					capture.publicState(), command, activeTask115(command, capture, step),
					lastResultContext115(), attachmentContext115());
			scope = NativeAssistantOnline.capture(feature());
			conversation = NativeAssistantConversation115.capture(conversationScope(),
					transcript, command);
		} catch (Exception failure) {
			hideControl84();
			if (allowFill || (agent != null && agent.active()) || workflows.active()
					|| document110 != null) {
				say("Pesan belum dapat diproses. Isian dan berkas tetap tersedia; coba kirim kembali.");
			} else {
				request(NativeAssistantLanguage82.positiveText(command), false);
			}
			overlay.refresh();
			return;
		}
		// Filling only proceeds when the captured context is in the "fill_form" phase.
		if (allowFill && !context.phase().equals("fill_form")) {
			overlay.dismiss();
			hideControl84();
			feature().message(host.route().startsWith("attendance:")
					? "Gunakan kamera untuk selfie, lalu periksa dan simpan absensi."
					: "Lengkapi sumber pada halaman ini, lalu lanjutkan dari Tugas saya.");
			return;
		}
		if (allowFill) {
			JSONArray entries = capture.publicState().optJSONArray("entries");
			JSONArray reviewed = new JSONArray();
			for (int i = 0; entries != null && i < entries.length(); i++) {
				JSONObject entry = entries.optJSONObject(i);
				reviewed.put(NativeSupply.obj("type", entry.optString("type"), "label",
						entry.optString("label"), "value", entry.opt("value"), "options",
						entry.optJSONArray("options")));
			}
			// The fingerprint covers only the route and each field's type, label, value and
			// options. A fill round that sees the same fields twice stops here instead of asking
			// the planner again.
			if (!fillStates87.add(NativeJson.fingerprint(NativeSupply.obj("route",
					host.route(), "fields", reviewed)))) {
				reviewingNative84();
				say("Isian belum berubah. Periksa sumber pada halaman ini sebelum melanjutkan.");
				return;
			}
			control84("Membaca kolom dan pilihan yang tersedia");
		}
		// Each request gets a new epoch. A response from an older request, or one arriving after
		// close, is dropped on the main thread.
		long epoch = ++generation;
		busy = true;
		reading = allowFill ? "fill84" : "plan84";
		mode = "AI online";
		pending.clear();
		NativeAssistantOnline.Cancellation interrupt = new NativeAssistantOnline.Cancellation();
		onlineRequest = interrupt;
		overlay.refresh();
		request = work.submit(() -> {
			// Volatile because it is written on the worker thread.
			lastOnlinePlanStart89 = SystemClock.elapsedRealtime();
			NativeAssistantOnlinePlan84.PlanResponse raw;
			try {
				raw = planner115 == null
						? NativeAssistantOnlinePlan84.ask115(feature(), scope,
								command, context, conversation, interrupt)
						: planner115.ask(feature(), scope, command, context, conversation,
						interrupt);
				// Output from an injected planner is re-validated like the built-in one, but only
				// for the three states that carry a usable plan.
				if (planner115 != null
						&& raw != null
						&& Set.of("plan", "answer", "clarify").contains(raw.state())) {
					raw = NativeAssistantOnlinePlan84.validate115(feature(), context,
							command, raw.json115());
				}
			} catch (Exception ignored) {
				raw = null;
			}
			NativeAssistantOnlinePlan84.PlanResponse response = raw;
			ui.post(() -> {
				if (closed || epoch != generation)
					return;
				busy = false;
				reading = "";
				request = null;
				onlineRequest = null;
				// The page, account, context and task are checked again after the network round
				// trip, because the user may have moved on meanwhile.
				if (!current(binding) || !context.current(feature())
						|| !taskCurrent115(step, task, taskStatus)) {
					hideControl84();
					say("Halaman, akun atau tugas berubah. Pesan lama tidak dijalankan; kirim kembali pada halaman yang aktif.");
					overlay.refresh();
					return;
				}
				if (response == null
						|| !Set.of("plan", "answer", "clarify").contains(response.state())) {
					hideControl84();
					// The local parser and factual lookup are used only when nothing is in
					// progress: no fill, document, active agent or workflow.
					if (!allowFill && document110 == null
							&& ((agent == null || !agent.active()) && !workflows.active())) {
						String normalized = NativeAssistantLanguage82.positiveText(command);
						JSONObject valid = parseLocal115(normalized);
						if (valid != null) {
							executionPrompt84 = normalized;
							executionBinding84 = binding;
							fillRounds84 = 0;
							if (prepareWorkIntent90(normalized))
								return;
							startLocal84(normalized);
							return;
						}
						if (NativeAssistantFactualQuery100.matches(command)) {
							request(command, false);
							return;
						}
					}
					retainRetry122(command, allowFill, false, binding,
							response == null ? "service_unavailable" : response.state());
					say(response == null
							? "Layanan AI belum tersedia. Coba lagi pesan ini."
							: response.summary());
					overlay.refresh();
					return;
				}
				if (response.intent().equals("document")) {
					hideControl84();
					if (document110 == null || !sameWorkspace(documentBinding110)) {
						say("Pilih berkas dahulu agar saya dapat membacanya.");
						overlay.refresh();
						return;
					}
					markDocumentTurn115(command);
					analyzeDocument110(command);
					return;
				}
				if (response.intent().equals("chat") || !response.planned()) {
					hideControl84();
					adviceView = true;
					String message = response.state().equals("clarify")
							? response.question() : response.summary();
					say(message);
					if (allowFill) {
						feature().message(response.state().equals("clarify")
								? response.question()
								: checkedFormAnswer89(feature(),
										step == null ? "" : step.operationId(),
										host.route(), response.summary()));
						overlay.dismiss();
					} else {
						overlay.refresh();
					}
					return;
				}
				if (response.intent().equals("new_task")) {
					if (allowFill) {
						hideControl84();
						say("Tugas baru harus diminta melalui chat. Isian saat ini tetap tersedia untuk diperiksa.");
						overlay.refresh();
						return;
					}
					newTask115(command, response.command(), response.summary());
					return;
				}
				if (!response.intent().equals("continue_task")) {
					hideControl84();
					say("Maksud pesan belum jelas. Sebutkan pekerjaan yang ingin dibantu.");
					overlay.refresh();
					return;
				}
				String positive = NativeAssistantLanguage82.positiveText(command);
				// Refuses blank, declined or cancelled commands. It also refuses a command that
				// reads as a confirmation only after positiveText, so a save cannot be approved by
				// the stripped text alone.
				if (positive.isBlank() || NativeAssistantLanguage82.declined(command)
						|| NativeAssistantLanguage82.cancel(command)
						|| (NativeAssistantLanguage82.confirmation(positive)
								&& !NativeAssistantLanguage82.confirmation(command))) {
					hideControl84();
					say("Perintah itu belum dijalankan. Periksa isian sebelum menyetujui penyimpanan.");
					overlay.refresh();
					return;
				}
				// An active workflow with no field actions takes the text as its next input.
				if (workflows.active() && response.fieldActions().length() == 0) {
					hideControl84();
					adviceView = false;
					workflows.text(positive);
					overlay.refresh();
					return;
				}
				try {
					if (response.fieldActions().length() == 0
							|| !feature().assistantCanControl84()) {
						throw new IllegalStateException(
								"Buka formulir pekerjaan dan periksa langkah yang ingin dilanjutkan.");
					}
					NativeAssistantAgentController.StepContext86 target;
					// A chat message that is not a fill round amends the stored step. This needs
					// the agent's visible execution to accept the current route.
					if (!allowFill && step != null) {
						if (!agent.visibleExecution84()
								|| !agent.acceptsVisiblePage84(host.route())) {
							throw new IllegalStateException(
									"Buka Tugas saya untuk melanjutkan langkah yang tersimpan.");
						}
						target = agent.amendInstruction86(step, positive);
						if (target == null) {
							throw new IllegalStateException(
									"Langkah berubah. Periksa tugas yang sedang terbuka.");
						}
					} else {
						target = step;
					}
					// The binding is checked once more, because amendInstruction86 may have
					// changed state.
					if (!current(binding) || !context.current(feature())) {
						throw new IllegalStateException(
								"Halaman berubah. Baca kembali isian sebelum melanjutkan.");
					}
					executionStep86 = target;
					executionPrompt84 = target == null ? positive : target.instruction();
					executionBinding84 = binding;
					// A new chat request resets the round counter and fingerprints. Fill rounds
					// keep them so repeated pages are detected.
					if (!allowFill) {
						fillRounds84 = 0;
						fillStates87.clear();
					}
					JSONArray actions = nativeChoices87(capture, response.fieldActions());
					if (target != null && target.stepId().equals(preserveStep86)) {
						actions = preserveExisting86(capture, actions, target);
					}
					animateFill85(capture, actions, binding, context, response.summary(),
							target);
				} catch (Exception failure) {
					hideControl84();
					say(human(failure));
					feature().message("Asisten berhenti. Periksa sumber dan isian pada halaman ini.");
					overlay.dismiss();
				}
			});
		});
	}

	/**
	 * When a planner is injected, its own availability replaces the network check. Any exception
	 * counts as unavailable.
	 */
	private boolean online84Ready() {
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
	 * Rewrites each choose_option value to the exact option string shown on the page. The match
	 * uses NativeAssistantOnline.prompt keys, and exactly one option must match. Other actions are
	 * copied unchanged. If several entries share the id, the last one is used.
	 */
	private static JSONArray nativeChoices87(NativeAssistantUiBridge.Capture page,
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
						// Blank options, options over 160 characters, and options the key function
						// rejects never match.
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
				// Zero or several matches both fail, so an ambiguous choice is never applied.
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

	private boolean waitForSourceFocus87(String command) {
		if (!feature().assistantSourcePending87()) {
			sourceWaitRounds87 = 0;
			sourceWaitKey87 = "";
			// Bumping the serial makes any retry already posted by this method return without
			// acting.
			sourceWaitSerial87++;
			return false;
		}
		String key = host.route() + "\n" + command + "\n"
				+ (executionStep86 == null ? "" : executionStep86.operationId());
		// The key joins route, command and the step's operation id, so changing any of them
		// restarts the 20-round count.
		if (!key.equals(sourceWaitKey87)) {
			sourceWaitKey87 = key;
			sourceWaitRounds87 = 0;
		}
		// Post-increment lets calls with counts 0 through 19 schedule a retry, so about 20 × 150
		// ms = 3 s of waiting. The 21st call for the same key gives up.
		if (sourceWaitRounds87++ >= 20) {
			sourceWaitSerial87++;
			reading = "";
			hideControl84();
			say("Pilihan sumber belum siap. Periksa dialog pada halaman ini, lalu lanjutkan dari Tugas saya.");
			return true;
		}
		Binding binding = binding();
		NativeAssistantAgentController.StepContext86 capturedStep = executionStep86;
		long epoch = generation;
		long serial = ++sourceWaitSerial87;
		reading = "fill84";
		control84("Menunggu pilihan sumber");
		ui.postDelayed(() -> {
			// The retry runs only if no newer wait, plan or binding change happened since it was
			// scheduled.
			if (closed || serial != sourceWaitSerial87 || epoch != generation || busy
					|| !current(binding))
				return;
			if (capturedStep != null && (agent == null || !agent.currentStep86(capturedStep)))
				return;
			planOnline84(command, true);
		}, 150);
		return true;
	}
}
