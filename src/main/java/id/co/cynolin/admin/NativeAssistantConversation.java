/*
 * Turns a list of chat messages into a bounded history object, builds a page context from the
 * host's workspace, and joins both with a prompt into a request payload. capture filters, cleans
 * and trims messages into turns, then runs validate, which enforces the shape that later steps
 * rely on. withoutOldest and payload reuse validate, so each shrink step works on a checked
 * object. chatContext passes every free text through safe or screen, and on private pages swaps
 * task, result and attachment for their empty shapes before fingerprinting. payload only ever
 * drops history to fit MAX_REQUEST, so the prompt and context must fit on their own.
 */
package id.co.cynolin.admin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds and checks the conversation history and chat context sent with an assistant request.
 * Every text is cleaned with NativeAssistantOnline.prompt and cut to fixed limits, and the outputs
 * are kept under MAX_BYTES and MAX_REQUEST bytes.
 */
final class NativeAssistantConversation {
    /**
     * Upper bound on turns, used by capture's sliding window and by validate.
     */
    static final int MAX_TURNS = 8;
    /**
     * Char limit for each turn's text, also used for the task instruction in activeTask.
     */
    static final int MAX_TEXT = 600;
    /**
     * Byte limit for the encoded conversation object. scopeHash also reuses it as a char limit on
     * the scope string.
     */
    static final int MAX_BYTES = 4096;
    /**
     * Byte limit for the whole payload, 20 × 1024 = 20,480.
     */
    static final int MAX_REQUEST = 20_480;
    /**
     * validate compares both the key count and membership against this set, so any extra or
     * missing key fails.
     */
    private static final Set<String> KEYS = Set.of(
            "schema", "scopeHash", "turns", "truncated");

    private NativeAssistantConversation() {
    }

    private static JSONObject obj(Object... values) {
        return NativeSupply.obj(values);
    }

    private static void need(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Counts the UTF-8 bytes of the compact toString form, so a char such as "é" counts as two
     * bytes.
     */
    static int bytes(JSONObject value) {
        return value.toString().getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * Cuts by UTF-16 chars, not bytes. For example, limit 5 on "abcdefg" gives "abcde". Input at
     * or under the limit is returned as is, untrimmed.
     */
    private static String prefix(String value, int limit) {
        if (value.length() <= limit) {
            return value;
        }
        int end = limit;
        // A cut between a surrogate pair would leave half a character, so the cut moves back one
        // char. The trim can make the result shorter than the limit.
        if (end > 0 && Character.isHighSurrogate(value.charAt(end - 1))) {
            end--;
        }
        // The trim runs only when a cut happened, so a cut that ends in spaces comes back shorter
        // than the limit.
        return value.substring(0, end).trim();
    }

    /**
     * Returns "" for null or blank input, and also when prompt rejects the text. Callers therefore
     * drop such a value instead of failing.
     */
    static String safe(String value, int limit) {
        if (value == null || value.isBlank()) {
            return "";
        }
        try {
            // prompt runs before the cut, so the limit applies to the cleaned text, not the raw
            // input.
            return prefix(NativeAssistantOnline.prompt(value), limit);
        } catch (IllegalArgumentException ignored) {
            return "";
        }
    }

    static String scopeHash(String scope) {
        // The scope length is counted in chars against MAX_BYTES, not in UTF-8 bytes.
        need(scope != null && !scope.isBlank() && scope.length() <= MAX_BYTES,
                "Ruang percakapan belum dapat dipastikan.");
        // The hash covers a one-key object wrapping scope. validate later requires it to be 64
        // lowercase hex chars, so capture fails if the fingerprint has any other form.
        return NativeJson.fingerprint(obj("scope", scope));
    }

    /**
     * With no current prompt, the last user message is always kept as history.
     */
    static JSONObject capture(
            String scope,
            List<NativeAssistantOverlay.Message> messages) {
        return capture(scope, messages, null);
    }

    /**
     * Returns a validated conversation object. scopeHash runs after the loop, so a bad scope
     * throws even when no messages qualify.
     */
    static JSONObject capture(
            String scope,
            List<NativeAssistantOverlay.Message> messages,
            String currentUserPrompt) {
        List<NativeAssistantOverlay.Message> source =
                messages == null ? List.of() : new ArrayList<>(messages);
        int end = source.size();
        // Buang pesan pengguna terakhir yang sama dengan prompt saat ini;
        // prompt yang sama sebelumnya tetap menjadi riwayat.
        if (end > 0 && currentUserPrompt != null) {
            NativeAssistantOverlay.Message last = source.get(end - 1);
            if (last != null && "user".equals(last.role())
                    && last.text() != null
                    && last.text().trim().equals(currentUserPrompt.trim())) {
                // At most one trailing message is dropped, and surrounding spaces are ignored in
                // the comparison.
                end--;
            }
        }
        // Only the newest 128 messages are read. Anything older marks the history truncated.
        int start = Math.max(0, end - 128);
        ArrayList<JSONObject> turns = new ArrayList<>();
        // With 130 messages, start is 2 and truncated begins true because two are never read.
        boolean truncated = end > 128;
        for (int index = start; index < end; index++) {
            NativeAssistantOverlay.Message message = source.get(index);
            // Skipped messages also set truncated, so the flag means "something was left out", not
            // only "something was cut".
            if (message == null || message.documentResponse()
                    || message.role() == null
                    || !Set.of("user", "assistant").contains(message.role())) {
                truncated = true;
                continue;
            }
            String value = safe(message.text(), MAX_TEXT);
            if (value.isBlank()) {
                truncated = true;
                continue;
            }
            // Set when cleaning or cutting changed the text, for example a 700-char message kept
            // as 600 chars.
            truncated |= !value.equals(message.text());
            turns.add(obj("role", message.role(), "text", value));
            // Keeps a sliding window of the newest MAX_TURNS turns.
            if (turns.size() > MAX_TURNS) {
                // Turns are added oldest first, so index 0 is always the oldest one kept.
                turns.remove(0);
                truncated = true;
            }
        }
        JSONObject output = obj(
                "schema", 1,
                "scopeHash", scopeHash(scope),
                "turns", new JSONArray(turns),
                "truncated", truncated);
        // Drops the oldest turns until the JSON fits MAX_BYTES. If it still does not fit with no
        // turns left, validate throws.
        while (bytes(output) > MAX_BYTES && !turns.isEmpty()) {
            turns.remove(0);
            NativeJson.put(output, "turns", new JSONArray(turns));
            NativeJson.put(output, "truncated", true);
        }
        // The copy that validate returns is discarded. The object returned is output itself,
        // already checked.
        validate(output);
        return output;
    }

    /**
     * Accepts exactly the four KEYS, schema 1, a 64-char lowercase hex scopeHash and at most
     * MAX_TURNS turns. It returns a copy, so callers may change the result without touching the
     * input.
     */
    static JSONObject validate(JSONObject base) {
        // The checks short-circuit in order, so the pattern variables exist only after their
        // instanceof test passes. The byte check covers the whole object, turns included.
        boolean ok = base != null
                && base.length() == KEYS.size()
                && KEYS.stream().allMatch(base::has)
                && base.opt("schema") instanceof Number number
                && number.doubleValue() == 1D
                && base.opt("scopeHash") instanceof String scopeHash
                && scopeHash.matches("[a-f0-9]{64}")
                && base.opt("truncated") instanceof Boolean
                && bytes(base) <= MAX_BYTES;
        need(ok, "Riwayat percakapan belum sesuai ruang kerja aktif.");
        JSONArray turns = base.optJSONArray("turns");
        // A turns value that is not an array gives null here and fails.
        need(turns != null && turns.length() <= MAX_TURNS,
                "Riwayat percakapan terlalu panjang.");
        for (int index = 0; index < turns.length(); index++) {
            JSONObject turn = turns.optJSONObject(index);
            // Each turn needs exactly the two keys role and text, with a non-blank text of at most
            // MAX_TEXT chars.
            need(turn != null && turn.length() == 2
                            && turn.has("role") && turn.has("text")
                            && turn.opt("role") instanceof String role
                            && Set.of("user", "assistant").contains(role)
                            && turn.opt("text") instanceof String text
                            && !text.isBlank()
                            && text.length() <= MAX_TEXT,
                    "Potongan percakapan belum sah.");
            // The stored text must already be in cleaned form. Text that prompt would still change
            // is rejected, not cleaned here.
            need(turn.optString("text").equals(NativeAssistantOnline.prompt(turn.optString("text"))),
                    "Rincian pribadi tidak dikirim sebagai riwayat percakapan.");
        }
        return NativeJson.copy(base);
    }

    /**
     * Works on the validated copy. An empty history comes back with truncated unchanged.
     */
    static JSONObject withoutOldest(JSONObject base) {
        JSONObject output = validate(base);
        JSONArray turns = output.optJSONArray("turns");
        // optJSONArray returns the array stored in output, so removing from it changes output
        // without another put.
        if (turns.length() > 0) {
            turns.remove(0);
            NativeJson.put(output, "truncated", true);
        }
        return output;
    }

    /**
     * A null or inactive task still yields every key, with empty strings, so the context keeps one
     * shape.
     */
    static JSONObject activeTask(JSONObject task) {
        // A missing active key counts as inactive, and every other field is then left empty.
        boolean active = task != null && task.optBoolean("active");
        return obj(
                "active", active,
                "topic", active ? safe(task.optString("topic"), 40) : "",
                "tool", active ? safe(task.optString("tool"), 80) : "",
                "route", active && !task.optString("route").isBlank()
                        ? screen(task.optString("route")) : "",
                "state", active ? safe(task.optString("state"), 32) : "",
                "instruction", active
                        ? safe(NativeAssistantLanguage
                                .positiveText(task.optString("instruction")), MAX_TEXT)
                        : "");
    }

    /**
     * Unlike activeTask there is no active flag. A null result gives four empty strings.
     */
    static JSONObject lastResult(JSONObject result) {
        return obj(
                "topic", result == null ? "" : safe(result.optString("topic"), 40),
                "status", result == null ? "" : safe(result.optString("status"), 40),
                "route", result == null || result.optString("route").isBlank()
                        ? "" : screen(result.optString("route")),
                "label", result == null ? "" : safe(result.optString("label"), 400));
    }

    static JSONObject attachment(JSONObject attachment) {
        boolean selected = attachment != null && attachment.optBoolean("selected");
        // Keeps only the last path component for both separator styles, e.g. "C:\\docs\\a.pdf"
        // becomes "a.pdf".
        String name = attachment == null ? "" : attachment.optString("name").replace('\\', '/');
        // Fields are filled only when selected is true, even though the name is worked out in
        // every case.
        int slash = name.lastIndexOf('/');
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        return obj(
                "selected", selected,
                "name", selected ? safe(name, 160) : "",
                "kind", selected ? safe(attachment.optString("kind"), 16) : "",
                "coverage", selected ? safe(attachment.optString("coverage"), 240) : "");
    }

    /**
     * Null or blank gives "home". UUIDs become "selected", so
     * "edit:units:123e4567-e89b-12d3-a456-426614174000" gives "edit:units:selected". A result over
     * 120 chars or with other characters gives "active-page".
     */
    static String screen(String route) {
        // The UUID replacement runs before the length check, so a long route can shrink under 120
        // chars. For example, a 36-char UUID becomes the 8-char "selected".
        String value = route == null || route.isBlank() ? "home" : route
                .replaceAll(
                        "(?i)[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-"
                                + "[a-f0-9]{4}-[a-f0-9]{12}",
                        "selected");
        // Allowed chars are letters, digits, colon, underscore, dot, slash, space and hyphen. Any
        // other char, such as "?", gives active-page.
        return value.length() <= 120
                && value.matches("[A-Za-z0-9:_./ -]+")
                ? value : "active-page";
    }

    /**
     * Matching is case-insensitive, so "Settings" and "user-settings" both count, while "account:"
     * and "backup:" count only as prefixes. It reads the raw screen argument, not the screen()
     * result.
     */
    private static boolean privatePage(String screen) {
        String value = screen == null
                ? "" : screen.toLowerCase(Locale.ROOT);
        return value.startsWith("account:")
                || value.startsWith("backup:")
                || value.contains("login")
                || value.contains("settings")
                || value.contains("server-config");
    }

    static JSONObject chatContext(NativeFeatureHost host, String screen,
                                  JSONObject activeTask, JSONObject lastResult,
                                  JSONObject attachment) {
        need(host != null && host.store() != null,
                "Ruang kerja percakapan belum tersedia.");
        // On a private page the route is hidden, and task, result and attachment are reset to
        // their empty inactive shapes.
        boolean privatePage = privatePage(screen);
        // A blank site label falls back to a fixed placeholder text.
        String label = safe(NativeSites.label(host.store(), host.site()), 80);
        JSONObject base = obj(
                "schema", 1,
                "appVersion", "0.16.2",
                "site", label.isBlank() ? "Lokasi aktif" : label,
                "workJob", safe(host.jobDesk(), 40),
                "registeredJob", safe(host.authorizationJobDesk(), 40),
                "manager", host.manager(),
                "readOnly", host.summaryReadOnly(),
                "screen", privatePage ? "private-page" : screen(screen),
                "today", NativeRules.today(),
                "activeTask", activeTask(privatePage ? null : activeTask),
                "lastResult", lastResult(privatePage ? null : lastResult),
                "attachment", attachment(privatePage ? null : attachment));
        // The fingerprint is taken before contextHash is added, so the hash never covers itself.
        NativeJson.put(base, "contextHash", NativeJson.fingerprint(base));
        return base;
    }

    /**
     * Default context: the home screen with no task, result or attachment.
     */
    static JSONObject chatContext(NativeFeatureHost host) {
        return chatContext(host, "home", null, null, null);
    }

    /**
     * Only screen, activeTask, lastResult and attachment are taken from base. Every other field is
     * rebuilt from host.
     */
    static JSONObject normalizeChatContext(NativeFeatureHost host,
                                           JSONObject base) {
        // A null base gives the default context rather than failing.
        if (base == null) {
            return chatContext(host);
        }
        return chatContext(host,
                base.optString("screen"),
                base.optJSONObject("activeTask"),
                base.optJSONObject("lastResult"),
                base.optJSONObject("attachment"));
    }

    /**
     * Throws for a mode other than chat or apkAgent, a requestId that fails the accountId check, a
     * null context, or history that fails validate.
     */
    static JSONObject payload(String mode, String requestId, String prompt,
                              JSONObject conversation, JSONObject context) {
        need(Set.of("chat", "apkAgent").contains(mode)
                        && NativeAccountStorage.accountId(requestId)
                        && context != null,
                "Permintaan percakapan belum sah.");
        // Unlike safe, a rejection from prompt propagates here instead of becoming an empty
        // string.
        String cleanPrompt = NativeAssistantOnline.prompt(prompt);
        JSONObject current = validate(conversation);
        JSONObject output = obj(
                "schema", 4,
                "mode", mode,
                "requestId", requestId,
                "appVersion", "0.16.2",
                "prompt", cleanPrompt,
                "conversation", current,
                "context", NativeJson.copy(context));
        // Only history is given up to fit MAX_REQUEST. Prompt and context are never shortened, so
        // an oversized pair fails below.
        while (bytes(output) > MAX_REQUEST && current.optJSONArray("turns").length() > 0) {
            // Each pass drops one turn and validates again, so the loop runs at most MAX_TURNS
            // times.
            current = withoutOldest(current);
            NativeJson.put(output, "conversation", current);
        }
        need(bytes(output) <= MAX_REQUEST,
                "Pesan dan keadaan halaman terlalu panjang. Buka satu pekerjaan dahulu.");
        return output;
    }

    /**
     * Appends the active task instruction on its own line when there is one.
     */
    static String userEvidence(String prompt, JSONObject context) {
        // The prompt is made positive and then cleaned. The appended instruction is made positive
        // but not passed through prompt.
        String value = NativeAssistantOnline.prompt(
                NativeAssistantLanguage.positiveText(prompt));
        JSONObject task = context == null ? null : context.optJSONObject("activeTask");
        return task != null && task.optBoolean("active")
                && !task.optString("instruction").isBlank()
                ? value + "\n"
                + NativeAssistantLanguage.positiveText(
                        task.optString("instruction"))
                : value;
    }
}
