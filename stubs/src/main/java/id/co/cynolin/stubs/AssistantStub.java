/*
 * One handler is registered on the company server for the assistant paths. answer checks that the
 * session's work user is company-verified and that requestId has UUID form, then passes the body
 * to question or analyze. question returns either an echo of the prompt or, in the two plan modes,
 * the JSON plan that plan builds from the request's context. analyze cites document units that
 * share words with the question. plan, analyze and excerpt share the helpers named and words. The
 * quota flag is static and volatile, so it holds across requests and threads until a test clears
 * it.
 */
package id.co.cynolin.stubs;

import static id.co.cynolin.stubs.StubHttp.fail;
import static id.co.cynolin.stubs.StubHttp.object;
import static id.co.cynolin.stubs.StubHttp.ok;
import static id.co.cynolin.stubs.StubHttp.text;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import id.co.cynolin.stubs.StubHttp.Reply;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the company's online assistant (POST /api/company/assistant/question and
 * /analyze, beside CompanyServiceStub, on its server and sessions). No language model can be had
 * here, so it answers plainly from what it is sent, in the free reply the app accepts (schema 1,
 * the provider and model the app pins, the request id echoed). A question gets its own words back
 * with a note that this is a local stand-in. A planning request (mode apkPlan or apkAgent) gets a
 * plan as JSON text. On a visible form with its task active, a text field whose label the prompt
 * names is filled with the words that follow it, a choice field so named takes the option the
 * prompt names and a visible choice (tap) the prompt names is tapped (the text fields at once, else
 * one choice a plan, as the app checks); a field already holding the value gets nothing. Without
 * an action, a file chosen beside the message sends it to the document reader; else a named field
 * keeps the task with a question listing its options (the prompt names no value it takes) or a
 * short line that nothing is left; else it opens the catalog entry sharing most words with the
 * prompt, else asks which listed task is meant. A document question cites the read parts sharing words with
 * the question; the text of a page image (a PDF page) is read with Debian's tesseract-ocr.
 *
 * <p>Quota: after {@code AssistantStub.quotaExceeded(true)} (tests call it; false clears it) every
 * question and document answers 429 with the app's quota_exceeded reply.
 */
public final class AssistantStub {
    private static final String UUID_FORM = "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}";
    private static volatile boolean quotaExceeded;

    private AssistantStub() {}

    static void register(CompanyServiceStub service, HttpServer server) {
        server.createContext("/api/company/assistant/", exchange -> StubHttp.serve(exchange, service,
                (call, query, body, ignored) -> answer(service, call, body, exchange)));
    }

    /** While set, every question and document analysis is refused as over quota. */
    public static void quotaExceeded(boolean exceeded) { quotaExceeded = exceeded; }

    private static Reply answer(CompanyServiceStub service, String call, Map<String, Object> body, HttpExchange exchange) {
        Map<String, Object> user = service.workUser(exchange);
        if (user == null || !Boolean.TRUE.equals(user.get("companyVerified"))) return fail(401, "Masuk akun perusahaan.");
        String requestId = text(body, "requestId");
        if (!requestId.matches(UUID_FORM)) return fail(400, "Identitas permintaan belum sah.");
        return switch (call) {
            case "POST /api/company/assistant/question" -> question(body, requestId);
            case "POST /api/company/assistant/analyze" -> analyze(body, requestId);
            default -> fail(404, "Alamat layanan tidak dikenal.");
        };
    }

    private static Map<String, Object> reply(String requestId, String state, String text) {
        return object("schema", 1, "state", state, "text", text, "source", "AI online gratis",
                "provider", "google-gemini", "model", "gemini-3.5-flash-lite", "freeOnly", true, "requestId", requestId);
    }

    @SuppressWarnings("unchecked")
    private static Reply question(Map<String, Object> body, String requestId) {
        String prompt = text(body, "prompt").trim();
        if (prompt.isEmpty()) return fail(400, "Pertanyaan kosong.");
        if (quotaExceeded) return new Reply(429, reply(requestId, "quota_exceeded", "Batas pertanyaan sedang tercapai."));
        Object mode = body.get("mode");
        if ("apkPlan".equals(mode) || "apkAgent".equals(mode))
            return ok(reply(requestId, "answer", StubJson.write(plan(prompt, (Map<String, Object>) body.get("context"),
                    mode.equals("apkAgent")))));
        return ok(reply(requestId, "answer", "Layanan pengganti setempat (tanpa model bahasa) menerima pertanyaan ini:\n\n"
                + prompt + "\n\nJawaban umum belum tersedia di sini; gunakan panduan di perangkat untuk langkah pekerjaan."));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> plan(String prompt, Map<String, Object> context, boolean agent) {
        String lower = prompt.toLowerCase(Locale.ROOT);
        Map<String, Object> form = (Map<String, Object>) context.get("form");
        Object task = context.get("activeTask");
        List<Object> actions = new ArrayList<>(), choices = new ArrayList<>();
        List<String> filled = new ArrayList<>(), chosen = new ArrayList<>();
        String asked = "";
        boolean held = false;
        if ("fill_form".equals(context.get("phase")) && !Boolean.TRUE.equals(form.get("manualGeometry"))
                && (!agent || task instanceof Map && Boolean.TRUE.equals(((Map<?, ?>) task).get("active")))) {
            for (Object item : (List<Object>) form.get("fields")) {
                Map<String, Object> field = (Map<String, Object>) item;
                String type = (String) field.get("type"), label = (String) field.get("label");
                String name = label.toLowerCase(Locale.ROOT);
                int at = named(lower, name);
                if ("tap".equals(type)) { // a visible choice, named by its label or the label's first part
                    if (at >= 0 || named(lower, name.split("\\. ", 2)[0]) >= 0) {
                        choices.add(object("type", "tap", "id", field.get("id"), "captureId", form.get("captureId")));
                        chosen.add(label);
                    }
                    continue;
                }
                if (label.isBlank() || at < 0) continue;
                List<String> options = new ArrayList<>();
                for (Object option : (List<Object>) field.get("options")) // "Pilih …" is the empty choice
                    if (!((String) option).toLowerCase(Locale.ROOT).startsWith("pilih ")) options.add((String) option);
                String value = "";
                if ("fill_text".equals(type)) {
                    value = prompt.substring(Math.min(prompt.length(), at + name.length())).split("[,;\\n]", 2)[0]
                            .replaceFirst("^\\s*[:=]?\\s*", "").trim();
                } else { // the longest option the message names beside the label
                    String rest = lower.substring(0, at) + " " + lower.substring(at + name.length());
                    for (String option : options)
                        if (option.length() > value.length() && named(rest, option.toLowerCase(Locale.ROOT)) >= 0) value = option;
                }
                if (value.isEmpty()) {
                    if (asked.isEmpty()) asked = label + " belum diubah. " + (options.isEmpty() ? "Sebutkan isiannya."
                            : "Pilihannya: " + String.join(", ", options) + ".");
                } else if (value.equals(field.get("value"))) {
                    held = true;
                } else if ("fill_text".equals(type)) {
                    actions.add(object("type", "fill_text", "id", field.get("id"), "value", value,
                            "captureId", form.get("captureId")));
                    filled.add(label);
                } else {
                    choices.add(object("type", "choose_option", "id", field.get("id"), "value", value,
                            "captureId", form.get("captureId")));
                    chosen.add(label);
                }
            }
            if (actions.isEmpty() && !choices.isEmpty()) { // one choice a plan, and alone: the next round sees the rest
                actions.add(choices.get(0));
                filled.add(chosen.get(0));
            }
        }
        String state = "plan", summary = "", command = "", question = "", intent = "continue_task";
        if (!actions.isEmpty()) {
            summary = "Isi " + String.join(", ", filled) + " dari pesan ini, lalu tinjau sebelum disimpan.";
        } else if (agent && context.get("attachment") instanceof Map<?, ?> file && Boolean.TRUE.equals(file.get("selected"))) {
            state = "answer"; // a message beside a chosen file asks about that file
            intent = "document";
            summary = "Jawaban dibaca dari berkas yang dipilih.";
        } else if (!asked.isEmpty()) {
            state = "clarify";
            intent = "chat";
            question = asked;
        } else if (held) {
            state = "answer";
            intent = "chat";
            summary = "Kolom yang disebut sudah berisi nilai dari pesan ini. Tinjau isian sebelum disimpan.";
        } else {
            Set<String> words = words(prompt);
            List<Object> catalog = (List<Object>) context.get("catalog");
            Map<String, Object> best = null;
            long bestScore = 0;
            List<String> titles = new ArrayList<>();
            for (Object item : catalog) {
                Map<String, Object> entry = (Map<String, Object>) item;
                Set<String> shared = words(entry.get("title") + " " + entry.get("command"));
                shared.retainAll(words);
                if (shared.size() > bestScore) { best = entry; bestScore = shared.size(); }
                if (titles.size() < 3) titles.add((String) entry.get("title"));
            }
            if (best != null) {
                command = (String) best.get("command");
                summary = "Buka " + best.get("title") + ".";
                intent = "new_task";
            } else {
                state = "clarify";
                intent = "chat";
                question = titles.isEmpty() ? "Sebutkan pekerjaan dan kolom yang ingin diisi."
                        : "Pekerjaan mana yang dimaksud? Misalnya: " + String.join("; ", titles) + ".";
            }
        }
        Map<String, Object> plan = object("schema", 1, "state", state, "summary", summary, "command", command,
                "fieldActions", actions, "question", question, "contextHash", context.get("contextHash"));
        if (agent) plan.put("intent", intent);
        return plan;
    }

    @SuppressWarnings("unchecked")
    private static Reply analyze(Map<String, Object> body, String requestId) {
        String question = text(body, "question").trim();
        if (question.isEmpty() || !(body.get("documents") instanceof List<?> documents))
            return fail(400, "Pertanyaan atau berkas belum lengkap.");
        if (quotaExceeded) return new Reply(429, object("schema", 1, "requestId", requestId, "state", "quota_exceeded",
                "answer", "Batas pembacaan berkas sedang tercapai.", "citations", List.of(), "limitations", List.of()));
        Set<String> words = words(question);
        List<Object> citations = new ArrayList<>(), limitations = new ArrayList<>();
        StringBuilder answer = new StringBuilder();
        for (Object item : documents) {
            Map<String, Object> document = (Map<String, Object>) item;
            for (Object part : (List<Object>) document.get("units")) {
                Map<String, Object> unit = (Map<String, Object>) part;
                String content = text(unit, "text") + (unit.get("image") instanceof Map<?, ?> image ? " " + read(image) : "");
                String excerpt = excerpt(content, words);
                if (excerpt.isEmpty() || citations.size() == 30) continue;
                citations.add(object("documentId", document.get("id"), "unitId", unit.get("id"), "locator", unit.get("locator")));
                answer.append("\n").append(unit.get("locator")).append(": ").append(excerpt);
            }
            for (Object limit : (List<Object>) document.getOrDefault("limitations", List.of()))
                if (limitations.size() < 19 && limit instanceof String note && note.length() <= 500) limitations.add(note);
        }
        return ok(object("schema", 1, "requestId", requestId, "state", "answer", "answer", citations.isEmpty()
                        ? "Bagian berkas yang terbaca tidak memuat kata dari pertanyaan ini."
                        : "Kutipan berkas yang memuat kata dari pertanyaan:" + answer,
                "citations", citations, "limitations", limitations));
    }

    /** The text that tesseract finds in an image unit's JPEG. */
    private static String read(Map<?, ?> image) {
        try {
            Path file = Files.createTempFile("assistant-stub", ".jpg");
            try {
                Files.write(file, Base64.getDecoder().decode((String) image.get("dataBase64")));
                Process tesseract = new ProcessBuilder("tesseract", file.toString(), "stdout")
                        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                return new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            } finally {
                Files.delete(file);
            }
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    /** Up to 300 characters around the first question word the text holds, or "". */
    private static String excerpt(String text, Set<String> words) {
        String lower = text.toLowerCase(Locale.ROOT);
        int at = -1;
        for (String word : words) {
            int found = lower.indexOf(word);
            if (found >= 0 && (at < 0 || found < at)) at = found;
        }
        if (at < 0) return "";
        int start = Math.min(text.length(), Math.max(0, at - 150));
        return text.substring(start, Math.min(text.length(), start + 300)).replaceAll("\\s+", " ").trim();
    }

    /** Where the lowercase message names the lowercase text as whole words, or -1. */
    private static int named(String lower, String text) {
        if (text.isBlank()) return -1;
        Matcher found = Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(text) + "(?![\\p{L}\\p{N}])").matcher(lower);
        return found.find() ? found.start() : -1;
    }

    /** The lowercase words of three letters or more. */
    private static Set<String> words(String text) {
        Set<String> words = new LinkedHashSet<>();
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) if (word.length() >= 3) words.add(word);
        return words;
    }
}
