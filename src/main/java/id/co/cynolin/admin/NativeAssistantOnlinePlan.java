/*
 * Builds a size-limited, filtered snapshot of the visible page and form, sends it with the user's
 * message to the assistant service, and accepts a returned plan only if it matches that snapshot.
 * capture or capture115 build a Context holding the wire JSON, its contextHash, the catalog
 * commands and the account scope. ask and ask115 must run off the main looper. They check scope
 * and cancellation, fit the request body to size, post it, and hand the reply to validate or
 * validate115. Every exception in ask and ask115 becomes a PlanResponse with an empty command and
 * a state naming the cause.
 */
package id.co.cynolin.admin;

import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only static members and a private constructor, so the class is never instantiated. Contexts and
 * responses are its only outputs.
 */
final class NativeAssistantOnlinePlan {
    /**
     * Limit in UTF-8 bytes for the whole request body (20 × 1024 = 20480). ask115 trims
     * conversation turns and then the context to fit under it. ask only checks it.
     */
    private static final int MAX_REQUEST = 20 * 1024;
    /**
     * Limit in UTF-8 bytes for the captured wire. capture trims to 14_400 before adding
     * contextHash. capture115 measures the wire without activeTask, lastResult and attachment.
     */
    private static final int MAX_CONTEXT = 14_500;
    /**
     * Passed to transport.request as the reply size limit for both ask paths.
     */
    private static final int MAX_REPLY = 64 * 1024;
    private static final String UUID_TEXT = "(?i).*\\b[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}\\b.*";
    /**
     * The exact key set that validate requires on a plain reply. exact() rejects any extra or
     * missing key.
     */
    private static final Set<String> PLAN = Set.of(
            "schema", "state", "summary", "command", "fieldActions", "question", "contextHash");
    /**
     * The 115 key set: the same seven keys plus intent. validate115 requires exactly these eight.
     */
    private static final Set<String> PLAN_WITH_INTENT = Set.of(
            "schema", "state", "summary", "command", "fieldActions", "question", "contextHash", "intent");

    /**
     * The result handed back by validate, validate115 and no(). fieldActions holds the model's
     * actions only after every check has passed. For failures it is an empty array.
     */
    record PlanResponse(int schema, String state, String summary, String command,
                        JSONArray fieldActions, String question, String contextHash,
                        String intent) {

        /**
         * Responses built without an intent get continue_task.
         */
        PlanResponse(int schema, String state, String summary, String command,
                     JSONArray fieldActions, String question, String contextHash) {
            this(schema, state, summary, command, fieldActions, question, contextHash, "continue_task");
        }

        /**
         * Validated responses carry plan, clarify or answer. Responses from no() carry failure
         * states such as cancelled or unavailable, so both methods return false for those.
         */
        boolean planned() { return state.equals("plan"); }
        boolean answered() { return state.equals("answer"); }
        /**
         * Omits intent; json115 adds it.
         */
        JSONObject json() {
            // The key order passed here is the order given to NativeSupply.obj. The result never
            // contains intent, so the plain protocol keeps its seven-key shape.
            return jsonOf("schema", schema, "state", state, "summary", summary,
                    "command", command, "fieldActions", NativeSupply.array(fieldActions),
                    "question", question, "contextHash", contextHash);
        }

        /**
         * Starts from json() and adds intent, giving the eight keys of PLAN_WITH_INTENT.
         */
        JSONObject json115() {
            JSONObject out = json();
            put(out, "intent", intent);
            return out;
        }

        /**
         * These accessors return the components as stored. fieldActions() hands out the same
         * JSONArray object the record holds.
         */
        public String command() { return command; }
        public String contextHash() { return contextHash; }
        public JSONArray fieldActions() { return fieldActions; }
        public String intent() { return intent; }
        public String question() { return question; }
        public int schema() { return schema; }
        public String state() { return state; }
        public String summary() { return summary; }
    }



    /**
     * A snapshot of one capture. The outer class reads wire and commands directly. Those reads
     * skip the copy that wire() makes, so the validators must not modify what they read.
     */
    static final class Context {
        /**
         * Checked through current(host) before sending and again after the reply. If the account
         * or site changed in between, the reply is rejected.
         */
        private final NativeAssistantOnline.BoundScope scope;
        /**
         * The exact JSON sent as "context". validate and validate115 read form, activeTask and
         * attachment from it.
         */
        private final JSONObject wire;
        /**
         * The focus text used at capture time. validate rebuilds the catalog with it when it
         * rechecks a navigate command.
         */
        private final String originalFocus;
        /**
         * Duplicate commands collapse here. ask115 rebuilds the Context from the trimmed wire, so
         * this set then holds only the commands that were actually sent.
         */
        private final Set<String> commands;

        /**
         * Keeps its own copy of the wire. Expects a catalog array, which both capture paths always
         * put. commands holds every catalog command for membership checks.
         */
        private Context(NativeAssistantOnline.BoundScope scope, JSONObject wire,
                        String originalFocus) {
            this.scope = scope; this.wire = NativeJson.copy(wire);
            this.originalFocus = originalFocus == null ? "" : originalFocus;
            this.commands = new HashSet<>();
            JSONArray catalog = wire.optJSONArray("catalog");
            for (int i = 0; i < catalog.length(); i++) {
                // A catalog entry without a command adds "" to the set.
                commands.add(catalog.optJSONObject(i).optString("command"));
            }
        }

        /**
         * Returns a copy so callers cannot change the held context or its fingerprint.
         */
        JSONObject wire() { return NativeJson.copy(wire); }
        /**
         * Returns "" when the wire has no contextHash key. Replies must echo this value exactly.
         */
        String fingerprint() { return wire.optString("contextHash"); }
        /**
         * Empty for navigate contexts and for geometry or private pages, because capture then
         * stores "". Every field action must carry this id.
         */
        String captureId() { return wire.optJSONObject("form").optString("captureId"); }
        /**
         * Either "fill_form" (the form had fields) or "navigate" (it had none). capture sets it,
         * and capture115 keeps it from the base capture.
         */
        String phase() { return wire.optString("phase"); }
        /**
         * Delegates entirely to the scope captured when the Context was built.
         */
        boolean current(NativeFeatureHost host) {
            return scope.current(host);
        }
    }

    private NativeAssistantOnlinePlan() { }

    /**
     * Every JSON object in this class is built from alternating key and value arguments through
     * NativeSupply.obj.
     */
    private static JSONObject jsonOf(Object... parts) { return NativeSupply.obj(parts); }
    private static void put(JSONObject out, String key, Object value) {
        NativeJson.put(out, key, value);
    }
    /**
     * Every rule in this class fails through here. The thrown IllegalStateException carries a
     * user-facing message. ask and ask115 catch it and map it to a state, so the message itself is
     * not returned from those paths.
     */
    private static void need(boolean valid, String message) {
        if (!valid) throw new IllegalStateException(message);
    }
    /**
     * Counts encoded bytes, not characters. For example, "é" counts as 2, so text that is not
     * ASCII uses the budgets faster.
     */
    private static int bytes(JSONObject value) {
        return value.toString().getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * Case-sensitive, unlike privatePage. A null page is not a geometry page.
     */
    private static boolean geometry(String page) {
        // For example, "maps", "map:pit" and "quarry:12" match. "Maps" does not match, because the
        // comparison is case-sensitive. Any page containing "digit" matches.
        return page != null && (page.equals("maps") || page.startsWith("map:")
                || page.startsWith("quarry:") || page.contains("digit"));
    }

    /**
     * A null page counts as not private.
     */
    private static boolean privatePage(String page) {
        // Lowercased first. For example, "Account:profile" and "user-settings" are both private.
        String key = page == null ? "" : page.toLowerCase(Locale.ROOT);
        return key.startsWith("account:") || key.startsWith("backup:") || key.contains("login")
                || key.contains("settings") || key.contains("server-config");
    }

    /**
     * Single words match only as whole words; phrases match anywhere in the label.
     */
    private static boolean privateLabel(String label) {
        // label always comes from safe(), so it is never null here. The whole-word group is
        // matched with \b. For example, "Token akses" matches but "tokenizer" does not. The phrase
        // list matches as substrings, so "konfirmasi" also catches "konfirmasikan".
        String key = label.toLowerCase(Locale.ROOT);
        return key.matches("(?s).*\\b(nik|otp|password|passwd|token|secret|selfie|latitude|longitude"
                + "|easting|northing|koordinat|digitasi)\\b.*")
                || List.of("kata sandi", "nomor induk", "kode verifikasi", "kunci akses",
                "api key", "kunci pemulihan", "titik quarry", "titik jalur",
                "pdfpoint", "geometri", "saya sudah", "saya telah", "saya memahami",
                "konfirmasi", "setujui", "sudah diperiksa", "sudah membaca",
                "manualroute", "confirmed", "attestation").stream()
                .anyMatch(key::contains);
    }

    /**
     * A "Pilih catatan: " label with text after it is a record selection and never a mutation,
     * even when that text holds a keyword such as "kirim". The short answers must match the whole
     * label; the other keywords match anywhere in it.
     */
    private static boolean mutationTap(String label) {
        // Checked on the original label, case included. For example, "pilih catatan: kirim" is not
        // exempt, because the prefix differs in case.
        if (label.startsWith("Pilih catatan: ") && !label.substring(
                "Pilih catatan: ".length()).isBlank()) return false;
        String key = label.toLowerCase(Locale.ROOT);
        // For example, "Ya" matches the short list. "Ya, simpan" does not match the short list but
        // is caught by "simpan". "Lanjutkan" does not match either list.
        return key.matches("^(ya|tidak|setuju|siap|selesai|batal|batalkan|lanjut)$")
                || List.of("simpan", "kirim", "hapus", "kosongkan", "reset", "pulihkan",
                "setujui", "nonaktifkan", "unggah", "upload",
                "tetapkan", "catat penyerahan", "catat barang", "periksa penerimaan",
                "siapkan pengiriman", "terima barang", "serahkan", "approve", "reject")
                .stream().anyMatch(key::contains);
    }

    /**
     * Returns "" when raw is null, longer than limit, blank, contains a UUID, or when prompt
     * throws. Length is checked on the raw text, before prompt.
     */
    private static String safe(String raw, int limit) {
        if (raw == null || raw.length() > limit
                || raw.matches("(?s)(?i).*\\b[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}\\b.*")) return "";
        try {
            // The blank test is inside the try but runs before prompt, so a blank string never
            // reaches prompt.
            if (raw.isBlank()) return "";
            // The caller receives prompt's output rather than raw. Later comparisons, such as
            // option matching, use this sanitized form.
            return NativeAssistantOnline.prompt(raw);
        } catch (Exception unsafe) {
            return "";
        }
    }

    /**
     * rawLabel here is already the sanitized label from safe(). Only tap entries can qualify.
     */
    private static boolean isUserHelp(String type, String rawLabel) {
        if (!"tap".equals(type)) return false;
        String label = rawLabel.toLowerCase(Locale.ROOT);
        // Prefix tests for the first two labels, an exact match for the last. For example,
        // "Bantuan lokasi" matches but "Buka bantuan" does not.
        return label.startsWith("bantuan") || label.startsWith("asisten delta") || label.equals("hentikan ai");
    }

    /**
     * A blank page becomes "home" and a UUID becomes "selected", so "order:<uuid>" gives
     * "order:selected". Anything over 120 characters or with other characters is sent as
     * "active-page".
     */
    private static String screen(String value) {
        String result = value == null || value.isBlank() ? "home" : value.replaceAll(
                "(?i)[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}", "selected");
        // For example, "order:selected" passes. "order?id=1" becomes "active-page" because "?" and
        // "=" are outside the allowed set.
        return result.length() <= 120 && result.matches("[A-Za-z0-9:_./ -]+") ? result : "active-page";
    }

    /**
     * Keeps only available items whose command is non-blank, at most 160 characters, and parses to
     * exactly one step that passes validatePlan. Any exception drops just that item. Duplicate
     * commands keep the first title, and at most 100 distinct entries are kept.
     */
    private static JSONArray catalog(NativeFeatureHost host, String focus) {
        // Insertion order is kept, so the output follows the source order and each command keeps
        // its first-seen entry.
        LinkedHashMap<String, JSONObject> entries = new LinkedHashMap<>();
        JSONArray safe = NativeAssistantPlanningCatalog.entries(host, focus);
        for (int i = 0; i < safe.length(); i++) {
            JSONObject item = safe.optJSONObject(i);
            // optBoolean returns false when "available" is missing, so an entry without that flag
            // is skipped.
            if (!item.optBoolean("available")) continue;
            String command = NativeAssistantCommands.example(item);
            if (command.isBlank() || command.length() > 160) continue;
            try {
                // Parsed against today's date from NativeRules, the same date that capture sends
                // as "today".
                JSONObject plan = NativeAssistantAgentPlan.parse(
                            command, LocalDate.parse(NativeRules.today()));
                    // Both a null plan and a plan with any other step count skip the entry, before
                    // validatePlan runs.
                    if (plan == null || plan.optJSONArray("steps").length() != 1) continue;
                // Rejection here is a thrown exception, which the catch below turns into dropping
                // this one entry.
                NativeAssistantAgentSession.validatePlan(plan);
                // manualGeometry marks map.* items and work-plan commands.
                boolean advanced = item.optString("id")
                        .startsWith("map.") || command.contains("rencana pekerjaan");
                entries.putIfAbsent(command, jsonOf("command", command,
                        "title", item.optString("title"), "manualGeometry", advanced));
            } catch (Exception ignored) { }
            // The size is checked after every source item, skipped ones included. Scanning stops
            // as soon as the 100th distinct command is stored.
            if (entries.size() == 100) break;
        }
        return new JSONArray(entries.values());
    }

    static Context capture(NativeFeatureHost host, String page, JSONObject formCapture) {
        // The empty focus means focusedOptions finds no mentioned option, so option lists over 12
        // keep the current value and then source order.
        return capture(host, page, formCapture, "");
    }

    /**
     * Whole-word match of the lowercased option in a prompt the caller has already lowercased. For
     * example, option "Pit 2" is found in "isi pit 2" but not in "isi pit 21".
     */
    private static boolean isChoiceMentioned(String rawPrompt, String rawOption) {
        // Both arguments must be non-null, because isBlank is called on them directly.
        if (rawPrompt.isBlank() || rawOption.isBlank()) return false;
        // Lookarounds on \p{L}\p{N} are used instead of \b, so letters outside ASCII count as word
        // characters. Pattern.quote makes characters such as "(" or "." in an option literal.
        return Pattern.compile("(?<![\\p{L}\\p{N}])"
                + Pattern.quote(rawOption.toLowerCase(Locale.ROOT))
                + "(?![\\p{L}\\p{N}])").matcher(rawPrompt).find();
    }

    /**
     * Up to 12 options are sent unchanged, in source order. Beyond 12, the priority is: options
     * mentioned in the focus text, then the current value if it is one of the options, then the
     * rest in source order until 12.
     */
    private static JSONArray focusedOptions(JSONArray options, String selected,
                                            String rawFocus) {
        List<String> source = new ArrayList<>();
        for (int option = 0; options != null && option < options.length(); option++) {
            // Each option passes through safe() with a 160 limit. Options that are longer, blank
            // or contain a UUID are dropped before counting.
            String safeOption = safe(options.optString(option), 160);
            if (!safeOption.isBlank()) source.add(safeOption);
        }
        // For example, 9 usable options return all 9 in order, and the focus is never read.
        if (source.size() <= 12) return new JSONArray(source);
        String focus = "";
        // A focus rejected by prompt leaves focus empty, so no option counts as mentioned.
        try { focus = NativeAssistantOnline.prompt(rawFocus).toLowerCase(Locale.ROOT); }
        catch (IllegalArgumentException ignoredPrivateOldFocus) { }
        List<String> selectedOptions = new ArrayList<>();
        // Mentioned options are collected in source order and capped at 12, even if more are
        // mentioned.
        for (String option : source) if (selectedOptions.size() < 12
                && isChoiceMentioned(focus, option)) selectedOptions.add(option);
        // The current value goes through safe() with the 512 limit used for field values. Only an
        // exact match to a listed option counts.
        String currentSelection = safe(selected, 512);
        if (selectedOptions.size() < 12 && !currentSelection.isBlank()
                && source.contains(currentSelection) && !selectedOptions.contains(currentSelection)) {
            selectedOptions.add(currentSelection);
        }
        // The remaining slots are filled from the start of the list. For example, with 20 options,
        // two mentioned and a current value, the last 9 slots take the first 9 options not already
        // chosen.
        for (String option : source) {
            if (selectedOptions.size() >= 12) break;
            if (!selectedOptions.contains(option)) selectedOptions.add(option);
        }
        return new JSONArray(selectedOptions);
    }

    static Context capture(NativeFeatureHost host, String page, JSONObject formCapture,
                           String rawFocus) {
        // The scope is taken first, so the Context is tied to the account and site as they were
        // when capture began.
        NativeAssistantOnline.BoundScope scope = NativeAssistantOnline.capture(host);
        JSONArray fields = new JSONArray();
        // Geometry and private pages send no form entries at all, and their captureId stays empty.
        boolean manualGeometry = geometry(page) || privatePage(page);
        // truncated starts from the form's own flag and is only ever raised in this method, never
        // cleared.
        boolean truncated = false;
        String captureId = "";
        JSONArray entries = formCapture == null || manualGeometry ? null
                : formCapture.optJSONArray("entries");
        if (formCapture != null && !manualGeometry) {
            captureId = formCapture.optString("captureId");
            truncated = formCapture.optBoolean("truncated");
            // Tracks accepted ids. A second entry with the same id fails ids.add and is counted as
            // rejected.
            Set<String> ids = new HashSet<>();
            for (int index = 0; entries != null && index < entries.length(); index++) {
                JSONObject entry = entries.optJSONObject(index);
                // Disabled entries and types other than the three listed are skipped without
                // marking truncation.
                if (entry == null || !entry.optBoolean("enabled")
                        || !Set.of("fill_text", "choose_option", "tap")
                        .contains(entry.optString("type"))) continue;
                // The label passes through safe() with a 180 limit, so a longer label or one with
                // a UUID becomes blank and is rejected below.
                String label = safe(entry.optString("label"), 180);
                String id = entry.optString("id");
                // A help control is skipped before the other checks, so it neither becomes a field
                // nor sets truncated.
                if (isUserHelp(entry.optString("type"), label)) continue;
                // Rejected entries set truncated so the receiver knows the field list is
                // incomplete. Help taps above are dropped without setting that flag. Ids must be
                // "ui-", 8 hex digits, "-" and a number from 1 to 999 with no leading zero.
                if (label.isBlank() || privateLabel(label)
                        || (entry.optString("type").equals("tap") && mutationTap(label))
                        || !id.matches("ui-[a-f0-9]{8}-[1-9][0-9]{0,2}")
                        || !ids.add(id)) {
                    truncated = true;
                    continue;
                }
                JSONArray options = new JSONArray();
                JSONArray sourceOptions = entry.optJSONArray("options");
                // Options are sent in focused form: at most 12, chosen by focus mention, current
                // value, then source order.
                JSONArray focusedOptions = focusedOptions(
                        sourceOptions, entry.optString("value"), rawFocus);
                // optionCount, when present, takes precedence over the options array length. Any
                // count above the number of options sent marks the capture truncated.
                int availableOptions = entry.optInt("optionCount",
                        sourceOptions == null ? 0 : sourceOptions.length());
                if (availableOptions > focusedOptions.length()) truncated = true;
                // The value is sanitized with a 512 limit, so a longer value or one containing a
                // UUID is sent as "".
                fields.put(jsonOf("id", id, "type", entry.optString("type"),
                    "label", label,
                    "value", safe(entry.optString("value"), 512),
                    "options", focusedOptions));
                // At most 32 fields are kept.
                if (fields.length() == 32) {
                    truncated = true;
                    break;
                }
            }
        }
        // A capture with fields must carry a captureId that passes accountId. With no fields,
        // nothing is checked.
        need(fields.length() <= 0 || NativeAccountStorage.accountId(captureId),
                "Formulir berubah. Buka kembali halaman pekerjaan.");
        // With fields, the phase is fill_form and the catalog is empty. Without fields, the phase
        // is navigate and the page gets a catalog.
        JSONObject wire = jsonOf("schema", 1,
                "phase", fields.length() > 0 ? "fill_form" : "navigate",
                "appVersion", "0.16.2",
                "site", safe(NativeSites.label(host.store(), host.site()), 80),
                "workJob", host.jobDesk(),
                "registeredJob", host.authorizationJobDesk(),
                "manager", host.manager(), "readOnly", host.summaryReadOnly(),
                "screen", screen(page), "today", NativeRules.today(),
                "catalog", fields.length() > 0 ? new JSONArray() : catalog(host, rawFocus),
                "form", jsonOf("captureId", fields.length() > 0 ? captureId : "",
                        "fields", fields, "manualGeometry", manualGeometry,
                        "truncated", truncated));
        // safe() returns "" for a site label over 80 characters or containing a UUID, so a generic
        // label is sent instead.
        if (wire.optString("site").isBlank()) put(wire, "site", "Lokasi aktif");
        // The budget here is 14_400, 100 below MAX_CONTEXT, to leave room for the contextHash key
        // added after trimming. Only one of these two loops can remove anything: the catalog is
        // empty whenever there are fields, and otherwise there are no fields.
        while (bytes(wire) > 14_400 && fields.length() > 0) {
            // Fields are removed from the end, so earlier fields on the form survive. Each removal
            // marks the form truncated.
            fields.remove(fields.length() - 1);
            put(wire.optJSONObject("form"), "truncated", true);
        }
        while (bytes(wire) > 14_400 && wire.optJSONArray("catalog").length() > 0) {
            // Catalog entries are also removed from the end, keeping the earlier, higher-priority
            // source entries. This loop leaves truncated unchanged.
            wire.optJSONArray("catalog").remove(wire.optJSONArray("catalog").length() - 1);
        }
        // The fingerprint is taken after trimming and before the contextHash key exists, so it
        // covers exactly the content that is sent.
        put(wire, "contextHash", NativeJson.fingerprint(wire));
        // If trimming emptied the arrays and the wire is still over 14_500 with its hash, capture
        // throws instead of returning a context.
        need(bytes(wire) <= MAX_CONTEXT, "Konteks halaman terlalu besar. Buka satu pekerjaan dahulu.");
        // The Context constructor copies the wire and collects catalog commands from the trimmed
        // catalog.
        return new Context(scope, wire, rawFocus);
    }

    /**
     * Builds a response with no command and no field actions. It carries the context's
     * fingerprint, or "" when there is no context.
     */
    private static PlanResponse no(String state, String message, Context context) {
        // Failure responses always use schema 1 and the default intent continue_task, with empty
        // command, question and field actions.
        return new PlanResponse(1, state, message, "", new JSONArray(), "",
                context == null ? "" : context.fingerprint());
    }

    /**
     * True only when source has exactly the allowed keys: the same count and every allowed key
     * present. Null gives false.
     */
    private static boolean exact(JSONObject source, Set<String> allowed) {
        // Key names are compared only. Value types are checked separately by each validator.
        if (source == null || source.length() != allowed.size()) return false;
        for (String key : allowed) if (!source.has(key)) return false;
        return true;
    }
    /**
     * On private pages, the catalog is empty and task, result and attachment are passed as null.
     * Elsewhere the catalog is always rebuilt, even when the form has fields.
     */
    static Context capture115(NativeFeatureHost host, String page,
                              JSONObject formCapture, String rawFocus,
                              JSONObject activeTask, JSONObject lastResult,
                              JSONObject attachment) {
        // The cleaned focus is used for the base capture, for the catalog and as the stored
        // originalFocus, so all three agree.
        String cleanFocus = NativeAssistantLanguage.positiveText(rawFocus == null ? "" : rawFocus);
        // The base capture trims and hashes on its own. The copy below is then extended and hashed
        // again.
        Context base = capture(host, page, formCapture, cleanFocus);
        JSONObject wire = base.wire();
        boolean privatePage = privatePage(page);
        // The catalog is replaced even in the fill_form phase, so a 115 context can carry both
        // fields and catalog entries. trimForBudget is built to shrink both.
        put(wire, "catalog", privatePage ? new JSONArray() : catalog(host, cleanFocus));
        // A private page passes null to each conversation helper instead of the caller's object.
        // What is stored is whatever those helpers return.
        put(wire, "activeTask", NativeAssistantConversation.activeTask(privatePage ? null : activeTask));
        put(wire, "lastResult", NativeAssistantConversation.lastResult(privatePage ? null : lastResult));
        put(wire, "attachment", NativeAssistantConversation.attachment(privatePage ? null : attachment));
        // Rehash before each size check so contextHash always covers what was just added or
        // trimmed. The budget leaves out activeTask, lastResult and attachment. The loop stops
        // when trimForBudget has nothing left to remove, and the need below then fails.
        do rehash(wire); while (baseBytesWithoutTasks(wire) > MAX_CONTEXT && trimForBudget(wire));
        // Reached after the loop ends. It fails only when trimming ran out of entries while the
        // wire was still over MAX_CONTEXT.
        need(baseBytesWithoutTasks(wire) <= MAX_CONTEXT, "Konteks halaman terlalu besar. Buka satu pekerjaan dahulu.");
        // Only the scope is taken from the base capture. Commands are collected again from the
        // replaced catalog.
        return new Context(base.scope, wire, cleanFocus);
    }
    /**
     * Works on a copy, so the caller's wire keeps its task keys. contextHash remains in the
     * counted size.
     */
    private static int baseBytesWithoutTasks(JSONObject wire) {
        JSONObject base = NativeJson.copy(wire); base.remove("activeTask"); base.remove("lastResult"); base.remove("attachment");
        return bytes(base);
    }
    /**
     * The old hash is removed before fingerprinting, so the new hash never covers a previous hash.
     */
    private static void rehash(JSONObject wire) { wire.remove("contextHash"); put(wire, "contextHash", NativeJson.fingerprint(wire)); }
    /**
     * Removes one entry per call, in a fixed order: catalog down to 8 entries, then fields down to
     * 1, then catalog down to 1. The last field and the last catalog entry are never removed.
     * Returns false once nothing may go, which ends the callers' loops. Every removal marks the
     * form truncated, catalog removals included.
     */
    private static boolean trimForBudget(JSONObject wire) {
        JSONArray fields = wire.optJSONObject("form").optJSONArray("fields");
        JSONArray catalog = wire.optJSONArray("catalog");
        // For example, with 10 catalog entries and 3 fields, successive calls remove 2 catalog
        // entries, then 2 fields, then 7 catalog entries, and the 12th call returns false.
        if (catalog.length() > 8) { catalog.remove(catalog.length() - 1); put(wire.optJSONObject("form"), "truncated", true); return true; }
        if (fields.length() > 1) { fields.remove(fields.length() - 1); put(wire.optJSONObject("form"), "truncated", true); return true; }
        if (catalog.length() > 1) { catalog.remove(catalog.length() - 1); put(wire.optJSONObject("form"), "truncated", true); return true; }
        return false;
    }
    // Finds the value in the user's text as a whole word, after NFKC normalization.
    private static boolean containsLiteral(String userText, String value) {
        // Both sides are normalized the same way. For example, a full-width "１２" in the user's
        // text matches "12".
        String userTextNormal = Normalizer.normalize(userText, Normalizer.Form.NFKC);
        String valueNormal = Normalizer.normalize(value, Normalizer.Form.NFKC);
        // After a match fails the boundary test, the search resumes one past it (index = found,
        // then index++). A boundary is only required where the value itself starts or ends with a
        // letter or digit. For example, "12" in "tambah 123" is rejected because '3' follows it,
        // but "12" in "12 rit" matches. The value must be non-empty.
        for (int index = 0; index <= userTextNormal.length() - valueNormal.length(); index++) {
            // indexOf starts at index, so each pass finds the next occurrence. Returning false on
            // a miss ends the search early.
            int found = userTextNormal.indexOf(valueNormal, index); if (found < 0) return false;
            int end = found + valueNormal.length();
            boolean beginBoundary = found == 0 || !Character.isLetterOrDigit(valueNormal.codePointAt(0))
                    || !Character.isLetterOrDigit(userTextNormal.codePointBefore(found));
            boolean endBoundary = end == userTextNormal.length()
                    || !Character.isLetterOrDigit(valueNormal.codePointBefore(valueNormal.length()))
                    || !Character.isLetterOrDigit(userTextNormal.codePointAt(end));
            if (beginBoundary && endBoundary) return true;
            // Combined with the loop's increment, the next search starts one character after this
            // occurrence, so overlapping occurrences are still tried.
            index = found;
        }
        return false;
    }

    /**
     * Checks a reply under the 115 protocol. It throws IllegalStateException on the first failed
     * rule and otherwise returns a response carrying the context's fingerprint and the reply's
     * intent.
     */
    static PlanResponse validate115(NativeFeatureHost host, Context context, String userText,
            JSONObject value) {
        // exact() demands exactly these eight keys and no more. Schema is compared as a number, so
        // both 1 and 1.0 pass. Only contexts from capture115 have activeTask, so contexts from
        // plain capture fail here.
        need(context != null && context.current(host) && context.wire.optJSONObject("activeTask") != null
                && exact(value, PLAN_WITH_INTENT) && value.opt("schema") instanceof Number
                && ((Number) value.opt("schema")).doubleValue() == 1.0
                && context.fingerprint().equals(value.optString("contextHash")),
                "Rencana berasal dari halaman atau akun yang sudah berubah.");
        // opt returns the raw value, so a number, null or nested object in any of these keys fails
        // the instanceof String test.
        for (String key : List.of("state", "summary", "question", "command", "contextHash", "intent")) {
            // command is capped at 160, the same limit catalog() applies to commands.
            need(value.opt(key) instanceof String && value.optString(key).length()
                    <= (key.equals("command") ? 160 : 1_000), "Rincian rencana belum sesuai.");
        }
        String state = value.optString("state"), intent = value.optString("intent"), command = value.optString("command");
        JSONArray fields = value.optJSONArray("fieldActions");
        // The 12_000 limit applies to the whole reply object as UTF-8, on top of the per-key
        // limits above.
        need(Set.of("plan", "clarify", "answer").contains(state)
                && Set.of("new_task", "continue_task", "document", "chat").contains(intent)
                && fields != null && fields.length() <= 12 && bytes(value) <= 12_000,
                "Rencana formulir belum sesuai.");
        // chat and document replies may only talk. They may not use the plan state, a command or
        // any field action.
        if (intent.equals("chat") || intent.equals("document")) {
            need(!state.equals("plan") && command.isBlank() && fields.length() == 0
                    && (state.equals("clarify") ? !value.optString("question").isBlank()
                    : !value.optString("summary").isBlank()), "Penjelasan tidak boleh menjalankan aplikasi.");
            // The attachment object comes from capture115. On private pages it was built from
            // null.
            need(!intent.equals("document") || context.wire.optJSONObject("attachment").optBoolean("selected"),
                    "Pilih berkas sebelum meminta penjelasan tentang dokumen.");
            // An answer to a quantity question (berapa, stok, saldo and so on) may not contain any
            // digit. For example, "berapa stok solar" answered with "sisa 40 liter" throws, so
            // counts come only from app records.
            if (state.equals("answer") && userText.toLowerCase(Locale.ROOT).matches(
                    "(?s).*(berapa|jumlah|sisa|saldo|stok|progres|progress|absensi|kehadiran|ritase|retase).*")
                    && value.optString("summary").matches("(?s).*[0-9].*")) {
                throw new IllegalStateException("Angka pekerjaan harus dibaca dari catatan asli aplikasi.");
            }
        } else {
            // A focus that positiveText reduces to blank is treated as no actionable request.
            String focus = NativeAssistantLanguage.positiveText(userText);
            need(state.equals("plan") && !focus.isBlank()
                    && !NativeAssistantLanguage.declined(userText) && !NativeAssistantLanguage.cancel(userText)
                    && !value.optString("summary").isBlank() && value.optString("question").isBlank(),
                    "Perintah yang dibatalkan tidak dijalankan.");
            // new_task replies may only navigate. They may not carry field actions.
            if (intent.equals("new_task")) {
                // The command must be in the captured catalog. It must also be in a catalog
                // rebuilt now from the user's text, because account rights or site may have
                // changed since capture.
                need(fields.length() == 0 && context.commands.contains(command),
                        "AI memilih menu yang tidak tersedia pada akun ini.");
                // The catalog is rebuilt from the user's current text. validate instead uses the
                // focus stored at capture.
                JSONArray catalog = catalog(host, focus);
                boolean found = false;
                // Scans the whole catalog instead of stopping at the first match. The result is
                // the same.
                for (int index = 0; index < catalog.length(); index++) found |=
                        catalog.optJSONObject(index).optString("command").equals(command);
                need(found, "Hak akun atau lokasi berubah. Pilih kembali pekerjaan yang tersedia.");
            } else {
                JSONObject active = context.wire.optJSONObject("activeTask");
                JSONObject form = context.wire.optJSONObject("form");
                // An active chat-workflow task is the only case where a continue_task plan may
                // carry no field actions.
                boolean model = active.optBoolean("active") && active.optString("tool").equals("chat-workflow");
                // Read-only hosts and manual-geometry forms never accept field actions.
                need(active.optBoolean("active") && command.isBlank() && !host.summaryReadOnly()
                        && !form.optBoolean("manualGeometry"), "Isi hanya pekerjaan aktif pada formulir yang sedang terlihat; koordinat tetap manual.");
                // With no field actions, only the chat-workflow case passes.
                if (fields.length() == 0) {
                    need(model, "Belum ada pekerjaan aktif atau kolom yang dapat diisi.");
                } else {
                    // A navigate context carries no fields, so field actions against it are
                    // refused here before any per-field check.
                    need(context.phase().equals("fill_form"), "Buka formulir asli sebelum mengisi pekerjaan.");
                    JSONArray allowedFields = form.optJSONArray("fields"); Set<String> seen = new HashSet<>();
                    // fill_text values are checked against this evidence rather than against
                    // userText directly. Its content comes from userEvidence and the captured
                    // wire.
                    String evidence = NativeAssistantConversation.userEvidence(userText, context.wire); int selected = 0;
                    for (int index = 0; index < fields.length(); index++) {
                        JSONObject field = fields.optJSONObject(index); boolean valid;
                        // Tap actions carry no value key. Other types must carry exactly type, id,
                        // value and captureId. captureId must equal the captured form's, and a
                        // repeated id fails seen.add.
                        if (field != null && exact(field, field.optString("type").equals("tap")
                                ? Set.of("type", "id", "captureId") : Set.of("type", "id", "value", "captureId"))
                                && field.opt("id") instanceof String
                                && field.opt("captureId") instanceof String
                                && field.optString("captureId").equals(context.captureId())
                                && seen.add(field.optString("id"))) {
                            valid = true;
                        } else {
                            valid = false;
                        }
                        // The first invalid action fails the whole plan. No partial set of actions
                        // is returned.
                        need(valid, "Kolom rencana tidak cocok dengan halaman aktif.");
                        // Capture deduplicates field ids, so at most one entry matches.
                        JSONObject allowed = null; for (int item = 0; item < allowedFields.length(); item++) if
                                (allowedFields.optJSONObject(item).optString("id").equals(field.optString("id")))
                                allowed = allowedFields.optJSONObject(item);
                        // The model must name a captured field by id, and the action type must
                        // equal the captured type. For example, a fill_text action on a
                        // choose_option field fails.
                        need(allowed != null && allowed.optString("type").equals(field.optString("type")),
                                "AI tidak boleh membuat kolom atau identitas sumber sendiri.");
                        String kind = field.optString("type");
                        if (kind.equals("tap")) {
                            selected++;
                            // The captured label is tested, not anything the model sent, so a tap
                            // on a label such as "Simpan" is refused.
                            need(!mutationTap(allowed.optString("label")), "Pilih satu sumber lalu baca ulang halaman.");
                        } else {
                            // The raw value must be a non-blank string of at most 1_200 characters
                            // before it is sanitized.
                            need(field.opt("value") instanceof String && !field.optString("value").isBlank()
                                    && field.optString("value").length() <= 1_200, "Nilai kolom belum sesuai.");
                            // prompt may throw IllegalArgumentException, which ask115 reports as
                            // input_rejected.
                            String plainValue = NativeAssistantOnline.prompt(field.optString("value"));
                            // A value may not contain a UUID, so the model cannot name a record by
                            // its raw id.
                            need(!plainValue.matches("(?s)(?i).*\\b[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}\\b.*"),
                                    "Identitas sumber harus berasal dari pilihan asli.");
                            if (kind.equals("choose_option")) {
                                selected++; JSONArray options = allowed.optJSONArray("options"); boolean matched = false;
                                // Exact equality against the at most 12 options sent in the
                                // context. An option left out by focusedOptions cannot be chosen.
                                for (int option = 0; option < options.length(); option++) matched |= options.optString(option).equals(plainValue);
                                // The comparison is against the sanitized value, with case kept.
                                need(matched, "Pilihan tidak ditemukan. Pilih sumber asli pada formulir.");
                            } else {
                                // fill_text values must appear as whole words in the user
                                // evidence.
                                need(kind.equals("fill_text") && containsLiteral(evidence, plainValue),
                                        "Isian harus berasal dari pesan pengguna, bukan perkiraan AI.");
                            }
                        }
                    }
                    // A plan may hold one tap or one choose_option as its only action, or any
                    // number of fill_text actions and nothing else. A tap or choice needs a page
                    // re-read before further actions.
                    need(selected == 0 || (selected == 1 && fields.length() == 1),
                            "Pilih satu sumber atau pilihan dahulu, lalu baca ulang formulir sebelum mengisi kolom.");
                }
            }
        }
        // Summary and question may not claim the work was already recorded or sent, since a plan
        // is not proof of saving.
        for (String key : List.of("summary", "question")) need(!value.optString(key).matches(
                "(?is).*\\bsaya\\s+(sudah|telah)\\s+(mencatat|menyimpan|mengirim|menghapus|mengubah|menyetujui|mengunggah|memperbarui)\\b.*"),
                "Rencana bukan bukti pekerjaan sudah disimpan.");
        // summary and question pass through plainText before being returned. fieldActions are the
        // model's actions, already checked one by one above.
        return new PlanResponse(1, state, NativeAssistantOnline.plainText(value.optString("summary")), command,
                NativeSupply.array(fields), NativeAssistantOnline.plainText(value.optString("question")), context.fingerprint(), intent);
    }
    static PlanResponse ask115(NativeFeatureHost host, NativeAssistantOnline.BoundScope boundScope,
        String userText, Context context, JSONObject planningContext,
        NativeAssistantOnline.Cancellation externalCancellation) {
        // Builds the default HTTPS transport from the host's store context and otherwise behaves
        // like the full overload.
        return ask115(host, boundScope, userText, context, planningContext,
            externalCancellation, new NativeOffice.Https(host.store().context()));
    }

    static PlanResponse ask115(NativeFeatureHost host, NativeAssistantOnline.BoundScope boundScope,
                               String userText, Context context, JSONObject planningContext,
                               NativeAssistantOnline.Cancellation externalCancellation,
                               NativeOffice.Transport suppliedTransport) {
        // With no external cancellation, a fresh one is used, which nothing else can cancel.
        NativeAssistantOnline.Cancellation cancellation = externalCancellation == null
                ? new NativeAssistantOnline.Cancellation() : externalCancellation;
        // A new random request id per call. approvedEnvelope later checks the reply against it, so
        // a reply meant for another request is refused.
        String requestId = UUID.randomUUID().toString(); NativeOffice.Transport transport = suppliedTransport;
        try {
            // Network work must not run on the main looper.
            need(transport != null && Looper.myLooper() != Looper.getMainLooper(),
                    "Rencana online harus disiapkan di latar.");
            // prompt may throw IllegalArgumentException. The catch reports that as input_rejected,
            // unless the task was cancelled or the context changed.
            String prompt = NativeAssistantOnline.prompt(userText);
            // A caller-supplied scope is used as given. Otherwise the scope is captured now.
            NativeAssistantOnline.BoundScope scope = boundScope == null
                    ? NativeAssistantOnline.capture(host) : boundScope;
            need(scope.current(host) && context != null && context.current(host),
                    "Halaman atau akun berubah. Sebutkan lagi pekerjaan pada halaman aktif.");
            // Checked before the request is built, so a cancelled task sends nothing.
            if (cancellation.cancelled()) return no("cancelled", "Tugas dibatalkan.", context);
            // The planning context is validated before any size work. Its turns array is what the
            // loop below shortens.
            JSONObject conversation = NativeAssistantConversation.validate(planningContext);
            // wireContext is a copy, so trimming it leaves the caller's Context untouched until it
            // is replaced below.
            JSONObject wireContext = context.wire(); JSONObject body = jsonOf("schema", 4, "mode",
                    "apkAgent", "requestId", requestId, "appVersion", "0.16.2",
                    "prompt", prompt, "conversation", conversation, "context", wireContext);
            // Oldest conversation turns are dropped first. Page context is trimmed only after all
            // turns are gone and the body is still too large.
            while (bytes(body) > MAX_REQUEST && conversation.optJSONArray("turns").length() > 0) {
                // Dropping turns does not touch the page context, so contextHash stays valid
                // during this loop.
                conversation = NativeAssistantConversation.withoutOldest(conversation); put(body, "conversation", conversation);
            }
            while (bytes(body) > MAX_REQUEST && trimForBudget(wireContext)) {
                // Each trim is followed by a rehash, so the hash sent always matches the trimmed
                // context.
                rehash(wireContext); put(body, "context", wireContext);
            }
            // If both loops run out of material and the body is still over 20480 bytes, this
            // throws and the catch reports invalid_reply.
            need(bytes(body) <= MAX_REQUEST, "Pesan dan konteks terlalu panjang. Sebutkan satu pekerjaan dahulu.");
            // Rebuild the context from the trimmed wire so its fingerprint and command set match
            // what is sent. validate115 compares the reply's contextHash with this fingerprint.
            context = new Context(context.scope, wireContext, context.originalFocus);
            need(scope.current(host) && context.current(host),
                    "Akun atau lokasi berubah. Rencana lama tidak dikirim.");
            // Binding lets cancellation abort the request in flight. The finally block releases
            // and closes the transport on every path, early returns included.
            cancellation.bind(transport);
            // The request origin is read from account storage at send time, not from the captured
            // context.
            String origin = NativeAccountStorage.serviceOrigin(host.store().context());
            NativeOffice.Reply reply = transport.request(origin, "POST",
                    "/api/company/assistant/question", body, Map.of(), MAX_REPLY);
            // Checked again after the reply, so a plan for an account or site that changed while
            // waiting is not returned.
            if (cancellation.cancelled()) return no("cancelled", "Tugas dibatalkan.", context);
            need(scope.current(host) && context.current(host),
                    "Akun atau lokasi berubah. Rencana lama tidak dijalankan.");
            // Status mapping: 401 and 403 map to auth_required, 429 to quota_exceeded, 400 and 413
            // to input_rejected, and any other non-200 status (for example 500) to
            // service_unavailable.
            if (reply == null) return no("service_unavailable", "Belum ada jawaban. Coba lagi pesan ini.", context);
            if (reply.status == 401 || reply.status == 403) return no("auth_required",
                    "Masuk kembali untuk memakai AI online. Catatan perangkat tetap tersimpan.", context);
            if (reply.status == 429) return no("quota_exceeded",
                    "AI sedang mencapai batas penggunaan. Coba kembali nanti.", context);
            if (reply.status == 400 || reply.status == 413) return no("input_rejected",
                    "Pesan dan halaman belum dapat diproses. Sebutkan satu pekerjaan dengan lebih singkat.", context);
            if (reply.status != 200) return no("service_unavailable",
                    "Layanan AI belum tersedia. Coba lagi pesan ini.", context);
            JSONObject envelope = reply.body;
            // Only an approved envelope for this request id with state "answer" is accepted. Its
            // text must parse as a JSON object, or the parse error falls to invalid_reply.
            need(NativeAssistantOnline.approvedEnvelope(envelope, requestId, true)
                    && envelope.optString("state").equals("answer"),
                    "Jawaban rencana belum sesuai layanan perusahaan.");
            // Validation uses the sanitized prompt, the same text that was sent, not the raw user
            // text. The plan arrives as a JSON string in the envelope's text.
            return validate115(host, context, prompt, new JSONObject(envelope.optString("text")));
        } catch (Exception problem) {
            // Order matters. Cancellation wins over every other cause, then a changed scope, then
            // network errors. IllegalArgumentException means the prompt could not be sent.
            // Everything else, failed need checks included, is an invalid reply.
            return cancellation.cancelled() ? no("cancelled", "Tugas dibatalkan.", context)
                    : context != null && !context.current(host) ? no("state_changed",
                    "Akun, lokasi atau tugas berubah. Kirim pesan pada halaman yang aktif.", context)
                    : problem instanceof IOException ? no("network_error",
                    "Sambungan terputus. Coba lagi pesan ini; isian tetap tersedia.", context)
                    : problem instanceof IllegalArgumentException ? no("input_rejected",
                    "Pesan ini perlu diisi langsung pada aplikasi; rincian pribadi tidak dikirim online.", context)
                    : no("invalid_reply", "Jawaban AI belum sesuai dengan halaman ini. Perjelas pekerjaan yang dimaksud.", context);
        } finally {
            // The transport is released from the cancellation before closing, and both steps are
            // skipped when no transport was supplied.
            if (transport != null) { cancellation.release(transport); transport.close(); }
        }
    }
    /**
     * Checks a reply under the plain protocol against a context from capture. It throws on the
     * first failed rule, and the response it returns gets intent continue_task.
     */
    static PlanResponse validate(NativeFeatureHost host, Context context, String userText, JSONObject value) {
        need(context != null && context.current(host) && exact(value, PLAN)
                && value.opt("schema") instanceof Number && ((Number) value.opt("schema")).doubleValue() == 1.0
                && Set.of("plan", "clarify", "answer").contains(value.optString("state"))
                && context.fingerprint().equals(value.optString("contextHash")),
                "Rencana berasal dari halaman atau akun yang sudah berubah.");
        // state and contextHash are not type-checked here. state must already be one of the three
        // allowed values, and contextHash must equal the fingerprint.
        for (String key : List.of("summary", "question", "command")) {
            need(value.opt(key) instanceof String && value.optString(key).length() <= (key.equals("command") ? 160 : 1_000),
                    "Rincian rencana belum sesuai.");
        }
        String state = value.optString("state"), command = value.optString("command");
        JSONArray fields = value.optJSONArray("fieldActions");
        // Up to 20 field actions here, compared with 12 in validate115.
        need(fields != null && fields.length() <= 20 && bytes(value) <= 12_000, "Rencana formulir terlalu besar.");
        // This quantity rule runs before the state branch. It affects only answer replies, which
        // the non-plan branch also allows.
        if (state.equals("answer") && userText.toLowerCase(Locale.ROOT).matches(
                "(?s).*(berapa|jumlah|sisa|saldo|stok|progres|progress|absensi|kehadiran|ritase|retase).*")
                && value.optString("summary").matches("(?s).*[0-9].*")) {
            throw new IllegalStateException("Angka pekerjaan harus dibaca dari catatan asli aplikasi.");
        }
        // clarify and answer replies must be pure text: no command and no fields, with a question
        // for clarify and a summary for answer.
        if (!state.equals("plan")) {
            need(command.isBlank() && fields.length() == 0 && (state.equals("clarify")
                    ? !value.optString("question").isBlank() : !value.optString("summary").isBlank()),
                    "Penjelasan tidak boleh menjalankan aplikasi.");
        } else {
            // Unlike validate115, this branch does not check positiveText on the user's text.
            need(!NativeAssistantLanguage.declined(userText)
                    && !NativeAssistantLanguage.cancel(userText)
                    && !value.optString("summary").isBlank()
                    && value.optString("question").isBlank(),
                    "Perintah yang dibatalkan tidak dijalankan.");
            // The capture's phase, not the reply, decides whether the plan navigates or fills
            // fields.
            if (context.phase().equals("navigate")) {
                need(fields.length() == 0 && context.commands.contains(command),
                        "AI memilih menu yang tidak tersedia pada akun ini.");
                // The catalog is rebuilt with the focus stored when the context was captured.
                JSONArray catalog = catalog(host, context.originalFocus);
                boolean found = false;
                for (int index = 0; index < catalog.length(); index++) found |=
                        catalog.optJSONObject(index).optString("command").equals(command);
                need(found, "Hak akun atau lokasi berubah. Pilih kembali pekerjaan yang tersedia.");
            } else {
                // The fill branch needs at least one field action, a blank command, a writable
                // host and a form that is not manualGeometry.
                need(command.isBlank() && !host.summaryReadOnly()
                        && !context.wire.optJSONObject("form").optBoolean("manualGeometry")
                        && fields.length() > 0,
                        "Isi hanya formulir yang sedang terlihat; koordinat tetap manual.");
                JSONArray allowedFields = context.wire.optJSONObject("form").optJSONArray("fields");
                // The user's text is normalized once, then every fill_text value is checked
                // against it.
                Set<String> seen = new HashSet<>(); int selected = 0; String normalized = Normalizer.normalize(
                        userText, Normalizer.Form.NFKC);
                for (int index = 0; index < fields.length(); index++) {
                    JSONObject field = fields.optJSONObject(index); boolean exactShape;
                    if (field != null && exact(field, field.optString("type").equals("tap")
                            ? Set.of("type", "id", "captureId") : Set.of("type", "id", "value", "captureId"))
                            && field.optString("captureId").equals(context.captureId())
                            && seen.add(field.optString("id"))) {
                        exactShape = true;
                    } else {
                        exactShape = false;
                    }
                    need(exactShape, "Kolom rencana tidak cocok dengan halaman aktif.");
                    JSONObject allowed = null;
                    for (int item = 0; item < allowedFields.length(); item++) if
                            (allowedFields.optJSONObject(item).optString("id").equals(field.optString("id")))
                            allowed = allowedFields.optJSONObject(item);
                    // The same id-and-type match as in validate115: actions may only target
                    // captured fields.
                    need(allowed != null && allowed.optString("type").equals(field.optString("type")),
                            "AI tidak boleh membuat kolom atau identitas sumber sendiri.");
                    if (field.optString("type").equals("tap")) {
                        selected++;
                        // At most one tap or choose_option per plan here. Unlike validate115, it
                        // may be combined with fill_text actions.
                        need(selected <= 1 && !mutationTap(allowed.optString("label")),
                                "Pilih satu sumber lalu baca ulang halaman.");
                        continue;
                    }
                    need(field.opt("value") instanceof String && field.optString("value").length() > 0
                            && field.optString("value").length() <= 1_200, "Nilai kolom belum sesuai.");
                    // prompt may throw IllegalArgumentException here. ask maps that to unavailable
                    // with the private-details message.
                    String plainValue = NativeAssistantOnline.prompt(field.optString("value"));
                    need(!plainValue.matches("(?s)(?i).*\\b[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}"
                            + "-[a-f0-9]{4}-[a-f0-9]{12}\\b.*"),
                            "Identitas sumber harus berasal dari pilihan asli.");
                    if (field.optString("type").equals("choose_option")) {
                        selected++; need(selected <= 1, "Pilih satu sumber atau pilihan lalu baca ulang halaman.");
                        JSONArray options = allowed.optJSONArray("options");
                        boolean matched = false;
                        // Exact equality against the at most 12 options sent. The last assignment
                        // wins, but any match sets matched.
                        for (int option = 0; option < options.length(); option++)
                            matched |= options.optString(option).equals(plainValue);
                        need(matched, "Pilihan tidak ditemukan. Pilih sumber asli pada formulir.");
                    } else {
                        // Plain substring test after NFKC, with no word boundaries, so "12" passes
                        // when the user wrote "123".
                        need(normalized.contains(Normalizer.normalize(plainValue, Normalizer.Form.NFKC)),
                                "Isian harus berasal dari pesan pengguna, bukan perkiraan AI.");
                    }
                }
            }
        }
        // Applied to both text keys whatever the state, so even a clarify question cannot claim
        // the work was saved.
        for (String key : List.of("summary", "question")) {
            need(!value.optString(key).matches("(?is).*\\bsaya\\s+(sudah|telah)\\s+(mencatat|menyimpan|mengirim"
                    + "|menghapus|mengubah|menyetujui|mengunggah|memperbarui)\\b.*"),
                    "Rencana bukan bukti pekerjaan sudah disimpan.");
        }
        // The seven-argument constructor supplies continue_task as the intent.
        return new PlanResponse(1, state, NativeAssistantOnline.plainText(value.optString("summary")), command,
                NativeSupply.array(fields), NativeAssistantOnline.plainText(value.optString("question")), context.fingerprint());
    }

    static PlanResponse ask(NativeFeatureHost host, NativeAssistantOnline.BoundScope boundScope,
                            String userText, Context context,
                            NativeAssistantOnline.Cancellation externalCancellation) {
        // Builds the default HTTPS transport from the host's store context and otherwise behaves
        // like the full overload.
        return ask(host, boundScope, userText, context, externalCancellation,
                new NativeOffice.Https(host.store().context()));
    }

    static PlanResponse ask(NativeFeatureHost host, NativeAssistantOnline.BoundScope boundScope,
                            String userText, Context context,
                            NativeAssistantOnline.Cancellation externalCancellation,
                            NativeOffice.Transport suppliedTransport) {
        NativeAssistantOnline.Cancellation cancellation = externalCancellation == null
                ? new NativeAssistantOnline.Cancellation() : externalCancellation;
        // The random id ties the reply envelope to this request, through approvedEnvelope.
        String requestId = UUID.randomUUID().toString();
        NativeOffice.Transport transport = suppliedTransport;
        try {
            need(Looper.myLooper() != Looper.getMainLooper(), "Rencana online harus disiapkan di latar.");
            // Sanitized before the scope check. The sanitized text is both sent and used by
            // validate.
            String prompt = NativeAssistantOnline.prompt(userText);
            NativeAssistantOnline.BoundScope scope = boundScope == null
                    ? NativeAssistantOnline.capture(host) : boundScope;
            need(scope.current(host) && context != null && context.current(host),
                    "Halaman atau akun berubah. Sebutkan lagi pekerjaan pada halaman aktif.");
            // Checked before the body is built and the transport is bound, so a cancelled call
            // sends nothing.
            if (cancellation.cancelled()) return no("cancelled", "Tugas dibatalkan.", context);
            // No trimming on this path, so an oversized body fails the size check below.
            JSONObject body = jsonOf("schema", 2, "mode", "apkPlan", "requestId", requestId,
                    "prompt", prompt, "context", context.wire());
            need(bytes(body) <= MAX_REQUEST, "Pesan dan konteks terlalu panjang. Sebutkan satu pekerjaan dahulu.");
            // Bound only after every pre-send check passes, so earlier failures never involve the
            // transport.
            cancellation.bind(transport);
            String origin = NativeAccountStorage.serviceOrigin(host.store().context());
            NativeOffice.Reply reply = transport.request(origin, "POST",
                    "/api/company/assistant/question", body, Map.of(), MAX_REPLY);
            if (cancellation.cancelled()) return no("cancelled", "Tugas dibatalkan.", context);
            // Checked after the cancellation test, so a cancelled call reports cancelled even if
            // the scope also changed.
            need(scope.current(host) && context.current(host),
                    "Akun atau lokasi berubah. Rencana lama tidak dijalankan.");
            // Status mapping: 429 gives quota_exceeded, and every other non-200 status, including
            // 401, 403 and null replies, gives unavailable with its own message.
            if (reply == null) return no("unavailable", "Belum ada jawaban. Bantuan di perangkat tetap tersedia.", context);
            if (reply.status == 401 || reply.status == 403) return no("unavailable",
                    "Masuk kembali untuk memakai AI online. Catatan perangkat tetap tersimpan.", context);
            if (reply.status == 429) return no("quota_exceeded",
                    "AI online sedang mencapai batas penggunaan. Bantuan di perangkat tetap tersedia.", context);
            if (reply.status != 200) return no("unavailable",
                    "Sambungan AI belum siap untuk mengatur langkah aplikasi. Bantuan di perangkat tetap tersedia.", context);
            JSONObject envelope = reply.body;
            // As in ask115, the envelope must be approved for this request id and carry state
            // "answer" before its text is parsed as a plan.
            need(NativeAssistantOnline.approvedEnvelope(envelope, requestId, true)
                    && envelope.optString("state").equals("answer"),
                    "Jawaban rencana belum sesuai layanan perusahaan.");
            // The sanitized prompt is the text that validate uses for quantity, decline and
            // fill_text checks.
            return validate(host, context, prompt, new JSONObject(envelope.optString("text")));
        } catch (Exception unavailable) {
            // Every failure here becomes unavailable; only the message differs.
            return no("unavailable", unavailable instanceof IllegalArgumentException
                    ? "Pesan ini perlu diisi langsung pada aplikasi; rincian pribadi tidak dikirim online."
                    : "Rencana belum dapat dipastikan. Buka pekerjaan lewat bantuan perangkat atau coba lagi.", context);
        } finally {
            // Runs on every exit path, including the early cancelled returns, so a supplied
            // transport is always released and closed.
            if (transport != null) {
                cancellation.release(transport);
                transport.close();
            }
        }
    }
}
