/*
 * Sends a user's general question to the company's online assistant endpoint and returns the reply
 * as plain text, but only after checking the signed-in account, its verified profile and the
 * active workspace. A caller captures a BoundScope, which snapshots account, origin, site, job
 * desk, storage directory and a fingerprint of the verified profile. Each send re-checks that
 * snapshot before and after the network round trip. prompt() normalizes and screens the question,
 * the ask and ask115 overloads post a JSON payload through a NativeOffice.Transport on a worker
 * thread, and decode() accepts only an exact reply envelope. Most failures come back as an
 * "unavailable" Response with a short code and a reason rather than as exceptions, and a shared
 * Cancellation can close an in-flight transport from another thread.
 */
package id.co.cynolin.admin;

import android.content.Context;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Static-only holder; the private constructor blocks instances. State that must survive between
 * calls lives in BoundScope and Cancellation objects held by the caller.
 */
final class NativeAssistantOnline {
    static final String PATH = "/api/company/assistant/question";
    private static final String WIRE_SOURCE = "AI online gratis";
    static final String SOURCE = "AI online";
    /**
     * Cap in characters on the reply text shown to the user. Longer text is cut in plainText and
     * flagged as truncated in decode's metadata.
     */
    private static final int MAX_TEXT = 6000;
    /**
     * Byte limit passed to the transport for the reply body and also applied to the serialized
     * envelope in approvedEnvelope.
     */
    private static final int MAX_REPLY_BYTES = 64 * 1024;
    /**
     * Exact key set for a schema-1 reply envelope. exactKeys rejects any reply that has extra or
     * missing keys.
     */
    private static final Set<String> REPLY_KEYS = Set.of("schema", "state", "text", "source", "provider", "model", "freeOnly", "requestId");
    private static final Set<String> CREDIT_REPLY_KEYS = Set.of("schema", "state", "text", "source", "provider", "model", "costMode", "requestId");
    private NativeAssistantOnline() { }
    /**
     * Converts a failed condition into an IllegalStateException whose message is later shown to
     * the user through safeReason.
     */
    private static void need(boolean ok, String message) { if (!ok) throw new IllegalStateException(message); }
    // Only the company origin, or a local HTTPS origin in QA builds, may receive questions.
    private static boolean official(String origin) {
        return NativeAccountStorage.PRODUCTION_ORIGIN.equals(origin) || NativeQaBuild.current()
                && origin != null && origin.matches("https://(?:localhost|127\\.0\\.0\\.1):[1-9][0-9]{0,4}");
    }

    /**
     * Runs every account gate in order and returns a fingerprint of the stored verified profile.
     * BoundScope keeps that fingerprint and compares it with a fresh call, so any change to the
     * profile's account, actor or envelope invalidates the scope.
     */
    private static String verified(NativeFeatureHost host) throws Exception {
        need(host != null && host.store() != null, "Masuk akun perusahaan sebelum memakai AI online.");
        Context context = host.store().context();
        String account = host.accountId();
        String origin = NativeAccountStorage.serviceOrigin(context);
        need(NativeAccountStorage.accountId(account)
                        && account.equals(NativeAccountStorage.activeAccountId(context))
                        && official(origin),
                "AI online hanya tersedia melalui akun dan alamat perusahaan yang ditetapkan.");
        // The verified profile must have schema 1, match the current origin and pass the account
        // policy's cache-age check against the current clock.
        JSONObject verified = NativeAccountSecure.read(NativeAccountStorage.base(context), "verified-profile");
        need(verified != null && verified.optInt("schema") == 1
                        && origin.equals(verified.optString("origin"))
                        && NativeAccountPolicy.cacheUsable(verified.optLong("checkedAt"), System.currentTimeMillis()),
                "Profil akun perlu diperiksa kembali sebelum mengirim pertanyaan online.");
        // The profile's account, actor and envelope objects are inspected together. The resulting
        // identity must be authorized and agree with the host on account id, registered job desk
        // and manager flag.
        NativeAccountPolicy.Identity identity = NativeAccountPolicy.inspect(
                verified.optJSONObject("account"), verified.optJSONObject("actor"), verified.optJSONObject("envelope"));
        need(identity.authorized()
                        && account.equals(identity.accountId())
                        && identity.jobDesk().equals(host.authorizationJobDesk())
                        && identity.manager() == host.manager(),
                "Akun belum disetujui atau izinnya berubah. Panduan offline tetap tersedia.");
        // The site must be non-blank and at most 80 characters. The selected job desk must also be
        // one the verified role allows.
        need(host.site() != null && !host.site().isBlank() && host.site().length() <= 80
                        && NativeWorkContext.roleAllowed(
                        host.jobDesk(), identity.jobDesk(), identity.manager()),
                "Pilih lokasi serta tugas yang tersedia sebelum bertanya online.");
        return NativeJson.fingerprint(NativeSupply.obj("account", verified.optJSONObject("account"),
                "actor", verified.opt("actor"), "envelope", verified.optJSONObject("envelope")));
    }

    /**
     * Builds a BoundScope, whose constructor runs verified(). Runtime exceptions such as the
     * need() failures pass through with their own user-facing messages, while checked exceptions
     * (for example from canonical-path lookups) are wrapped in one generic message.
     */
    static BoundScope capture(NativeFeatureHost host) {
        try {
            need(host != null && host.store() != null, "Masuk akun perusahaan sebelum memakai AI online.");
            return new BoundScope(host);
        } catch (RuntimeException caught) {
            throw caught;
        } catch (Exception caught) {
            throw new IllegalStateException(
                    "Akun online belum dapat diperiksa. Panduan offline tetap tersedia.", caught);
        }
    }

    /**
     * Reports readiness without any network call; success only means capture() passed.
     * serverConfigured stays JSON null because the server is only checked when a question is sent.
     */
    static JSONObject availability(NativeFeatureHost host) {
        try {
            capture(host);
            return NativeSupply.obj("available", true, "authorized", true,
                    "serverConfigured", JSONObject.NULL, "source", SOURCE,
                    "reason", "Kesiapan layanan diperiksa ketika pertanyaan dikirim. Data pekerjaan tetap dikerjakan di perangkat.");
        } catch (Exception caught) {
            return NativeSupply.obj("available", false, "authorized", false,
                    "serverConfigured", JSONObject.NULL, "source", SOURCE,
                    "reason", safeReason(caught));
        }
    }

    /**
     * Returns the cleaned question or throws IllegalArgumentException. Callers map that exception
     * to the "not_sent" code, so nothing leaves the device.
     */
    static String prompt(String text) {
        if (text == null) throw new IllegalArgumentException("Tulis pertanyaan umum yang ingin ditanyakan.");
        // NFKC folds compatibility forms such as full-width letters into their plain forms, and
        // the \p{Cf} removal drops invisible format characters. After that step the secret
        // patterns below see ordinary text.
        String normalized = Normalizer.normalize(text, Normalizer.Form.NFKC)
                .replaceAll("[\\p{Cf}]", "").trim();
        if (normalized.isBlank() || normalized.length() > 4_000
                || normalized.getBytes(StandardCharsets.UTF_8).length > 16_000) {
            throw new IllegalArgumentException("Pertanyaan online memakai 1 sampai 4.000 karakter.");
        }
        // Control characters other than newline, carriage return and tab are refused rather than
        // silently stripped.
        if (normalized.matches("(?s).*[\\p{Cntrl}&&[^\\n\\r\\t]].*")) {
            throw new IllegalArgumentException("Pertanyaan berisi karakter yang belum dapat dikirim.");
        }
        // Reject questions that appear to carry secrets, card-like numbers or embedded images.
        String lowered = normalized.toLowerCase(Locale.ROOT);
        if (lowered.contains("data:image/") || lowered.contains("-----begin ")
                || lowered.matches("(?s).*\\bbearer\\s+[a-z0-9._~+/-]{8,}.*")
                || lowered.matches("(?s).*\\b(?:sk[-_][a-z0-9_-]{16,}|aiza[a-z0-9_-]{20,}).*")
                || lowered.matches("(?s).*aq\\.[a-z0-9_.-]{20,}.*")
                || lowered.matches("(?s).*(?:[0-9][ .-]*){16}.*")
                || lowered.matches("(?s).*\\b(?:nik|otp|pin|password|passwd|sandi|kata\\s+sandi|token|api[_ ]?key|kunci\\s+pemulihan|kode\\s+verifikasi)\\s*[:=]\\s*\\S+.*")
                || lowered.matches("(?s).*\\b(?:otp|pin|kode\\s+verifikasi)\\s*(?:(?:saya|aku|adalah)\\s*)*[:=]?\\s*[0-9](?:[ .-]*[0-9]){3,7}\\b.*")
                || lowered.matches("(?s).*\\b(?:password|passwd|sandi|token|api[_ ]?key)\\s+(?:saya|aku)\\s+(?:adalah\\s+)?\\S+.*")
                || lowered.matches("(?s).*\\b(?:password|passwd|sandi|token|api[_ ]?key)\\s+(?!(?:yang|untuk|dan|atau|dengan|kuat|aman|panjang|baru|lama|default|perusahaan|pribadi|anda|pengguna|akun|gratis|offline)\\b)[a-z0-9_./+=@!-]{6,}.*")) {
            throw new IllegalArgumentException("Sandi, kode verifikasi, NIK, kunci akses, dan foto pribadi tidak boleh dikirim ke AI online. Tanyakan cara atau langkahnya secara umum.");
        }
        return normalized;
    }

    /**
     * Turns markdown or HTML-like reply text into display text and returns "" for null. Links keep
     * only their label, images and tags are removed, and bare URLs are replaced so none stay
     * clickable.
     */
    static String plainText(String text) {
        if (text == null) return "";
        // The order of the replacements matters. Image syntax must be removed before the link
        // rule, or "![alt](x)" would leave "!alt". Runs of four or more newlines collapse to one
        // blank line.
        String plain = text.replaceAll("[\\p{Cntrl}&&[^\\n\\t]]", "")
                .replaceAll("[\\p{Cf}]", "")
                .replaceAll("(?s)!\\[[^\\]]*\\]\\([^)]*\\)", "")
                .replaceAll("\\[([^\\]]+)\\]\\([^)]*\\)", "$1")
                .replaceAll("(?s)<[^>]*>", "")
                .replaceAll("(?m)^\\s*```[^\\n]*$", "")
                .replace("**", "").replace("__", "").replace("`", "")
                .replaceAll("(?m)^\\s*#{1,6}\\s+", "")
                .replaceAll("https?://[^\\s<>]+", "[tautan tidak dibuka]")
                .replaceAll("\\n{4,}", "\n\n").trim();
        // Example: a 6,500-character result keeps its first 6,000 characters, trimmed, plus an
        // ellipsis, so the returned length can slightly exceed MAX_TEXT.
        return plain.length() > MAX_TEXT ? plain.substring(0, MAX_TEXT).trim() + "…" : plain;
    }

    /**
     * Exception messages are cut to 500 characters and passed through plainText, so a message
     * carrying markup or a URL is shown neutralized.
     */
    private static String safeReason(Exception caught) {
        String message = caught.getMessage();
        if (message == null || message.isBlank()) return "Layanan online belum dapat dipakai. Panduan offline tetap tersedia.";
        return plainText(message.length() > 500 ? message.substring(0, 500) : message);
    }

    /**
     * Builds the uniform failure Response, with empty provider and model and metadata telling the
     * UI to fall back to offline guidance with no actions.
     */
    private static Response unavailable(String code, String reason) {
        return new Response("unavailable", reason, SOURCE, "", "", code,
                NativeSupply.obj("fallback", "offline", "actionsAllowed", false, "localDataAttached", false));
    }

    /**
     * Equal key count plus every expected key present means the object has exactly those keys, no
     * more and no fewer.
     */
    private static boolean exactKeys(JSONObject object, Set<String> expected) {
        if (object == null || object.length() != expected.size()) return false;
        for (String key : expected) if (!object.has(key)) return false;
        return true;
    }

    /**
     * Checks the reply envelope's shape and echo before any field is used. The requestId must
     * equal the one this call generated, so a reply to a different question is refused.
     */
    static boolean approvedEnvelope(JSONObject envelope, String requestId, boolean freeHost) {
        if (envelope == null
                || envelope.toString().getBytes(StandardCharsets.UTF_8).length > MAX_REPLY_BYTES
                || !(envelope.opt("schema") instanceof Number)
                || requestId == null || !requestId.equals(envelope.optString("requestId"))) {
            return false;
        }
        // schema is read as a double so that 1 and 1.0 both select the schema-1 branch; any other
        // value falls through to false.
        double schema = ((Number) envelope.opt("schema")).doubleValue();
        if (schema == 1.0) {
            if (!exactKeys(envelope, REPLY_KEYS)
                    || !(envelope.opt("freeOnly") instanceof Boolean)
                    || !envelope.optBoolean("freeOnly")
                    || !WIRE_SOURCE.equals(envelope.optString("source"))
                    || !(envelope.opt("text") instanceof String)) return false;
            // With freeHost set, a schema-1 reply must also name one fixed provider and model.
            // decode passes false, so on that path only the key set, freeOnly, source and text
            // type are enforced here.
            return !freeHost || envelope.optString("provider").equals("google-gemini")
                    && envelope.optString("model").equals("gemini-3.5-flash-lite");
        }
        // Schema 2 is the credit mode. Every field except schema must be a string, and state must
        // be one of the three values decode understands.
        if (schema == 2.0 && exactKeys(envelope, CREDIT_REPLY_KEYS)) {
            for (String key : List.of("state", "text", "source", "provider", "model", "costMode", "requestId")) {
                if (!(envelope.opt(key) instanceof String)) return false;
            }
            // The requestId pattern is the 8-4-4-4-12 hex form that UUID.randomUUID().toString()
            // produces, so ids generated in ask always satisfy it.
            return Set.of("answer", "unavailable", "quota_exceeded").contains(envelope.optString("state"))
                    && envelope.optString("source").equals(SOURCE)
                    && envelope.optString("provider").equals("openai")
                    && envelope.optString("model").equals("gpt-5.6-sol")
                    && envelope.optString("costMode").equals("CREDIT_ONLY")
                    && requestId.matches("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}");
        }
        return false;
    }

    /**
     * True on any thread whose looper is not the main one, including threads with no looper.
     */
    private static boolean worker() { return Looper.getMainLooper() != Looper.myLooper(); }

    /**
     * Simplest entry point. The fresh Cancellation is held by nobody else, so this call can only
     * be stopped by interrupting its thread.
     */
    static Response ask(NativeFeatureHost host, String prompt) {
        return ask(host, null, prompt, new Cancellation());
    }

    /**
     * Validates the question and scope before creating the HTTPS transport, so invalid input
     * returns "not_sent" without opening a connection. The transport overload then repeats these
     * checks.
     */
    static Response ask(NativeFeatureHost host, BoundScope scope, String prompt, Cancellation cancellation) {
        if (!worker()) return unavailable("worker_required", "Pertanyaan online harus dijalankan di latar agar aplikasi tetap lancar.");
        String checked;
        BoundScope bound;
        try {
            checked = prompt(prompt);
            bound = scope != null ? scope : capture(host);
            bound.check(host);
        } catch (Exception caught) { return unavailable("not_sent", safeReason(caught)); }
        return ask(host, bound, checked, cancellation, new NativeOffice.Https(bound.store.context()));
    }

    /**
     * Core send path. A custom transport can be injected here, and the finally block always
     * releases the transport from the controller and closes it.
     */
    static Response ask(NativeFeatureHost host, BoundScope scope, String prompt,
                        Cancellation cancellation, NativeOffice.Transport transport) {
        Cancellation controller = cancellation == null ? new Cancellation() : cancellation;
        // A new id is made for each call and sent in the payload. decode requires the reply to
        // echo it.
        String requestId = UUID.randomUUID().toString();
        // Set once the request is about to be sent; earlier input errors are reported as "not_sent".
        boolean attempted = false;
        try {
            need(transport != null, "Sambungan pertanyaan belum tersedia.");
            if (!worker()) return unavailable("worker_required","Pertanyaan online harus dijalankan di latar agar aplikasi tetap lancar.");
            String checked = prompt(prompt); BoundScope bound = scope != null ? scope : capture(host)
            ;bound.check(host);if(controller.cancelled())return unavailable("cancelled", "Pertanyaan online dibatalkan. Pekerjaan di perangkat tidak diubah.");
            // Binding lets cancel() on another thread close this transport mid-request. If
            // cancellation already happened, bind closes the transport and throws, and the catch
            // block reports "cancelled".
            controller.bind(transport);NativeOffice.Reply reply;
            need("0.16.2".length()<=64&&"0.16.2".matches("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,4}(?:[-+][A-Za-z0-9][A-Za-z0-9.-]{0,39})?"),"Versi aplikasi belum sesuai untuk pertanyaan online.");
            var payload = NativeSupply.obj("schema",3,"requestId",requestId,"prompt",checked,"appVersion","0.16.2");
            // From here on an IllegalArgumentException no longer means nothing was sent, so the
            // catch block reports it as "service_unavailable" instead.
            attempted = true;
            reply = transport.request(bound.origin,"POST",PATH,payload,Map.of(),MAX_REPLY_BYTES);
                    // A reply that arrives after cancel() is discarded rather than shown.
                    if (controller.cancelled()) return unavailable("cancelled", "Pertanyaan online dibatalkan. Jawaban lama tidak ditampilkan.");
            // The scope is checked again after the network wait, so an answer is not shown if the
            // account, site or permissions changed meanwhile.
            bound.check(host);if(reply==null)return unavailable("empty_reply","Belum ada jawaban. Coba lagi sebentar.");
            if (reply.status == 401 || reply.status == 403) return unavailable("auth_required", "Sesi online sudah berakhir atau belum diizinkan. Masuk kembali bila ingin bertanya online; pekerjaan offline tetap tersedia.");
            // Only 200, 429 and 503 reach decode. decode then requires each status to pair with a
            // matching state field.
            if (reply.status != 200 && reply.status != 429 && reply.status != 503) return unavailable("service_unavailable", "Belum bisa terhubung. Periksa internet lalu coba kembali.");
            return decode(reply, requestId);
        } catch (Exception caught) {
            // Checked first, so a failure caused by cancel() closing the transport is reported as
            // "cancelled" rather than as a network problem.
            if (controller.cancelled()) return unavailable("cancelled", "Pertanyaan online dibatalkan. Pekerjaan di perangkat tidak diubah.");
            if (caught instanceof IllegalArgumentException && !attempted) return unavailable("not_sent", safeReason(caught));
            return unavailable("service_unavailable", "Belum bisa menjawab. Periksa internet lalu coba kembali.");
        } finally {
            if (transport != null) {
                controller.release(transport);
                transport.close();
            }
        }
    }

    static Response ask115(NativeFeatureHost host, BoundScope scope, String prompt,
                           JSONObject workspace, Cancellation cancellation) {
        return ask115(host, scope, prompt, workspace, null, cancellation);
    }

    /**
     * Conversation variant of ask. It validates before creating the HTTPS transport, so bad input
     * returns "not_sent" without a connection.
     */
    static Response ask115(NativeFeatureHost host, BoundScope scope, String prompt,
                           JSONObject workspace, JSONObject requestedContext,
                           Cancellation cancellation) {
        if (!worker()) return unavailable("worker_required", "Pertanyaan online harus dijalankan di latar agar aplikasi tetap lancar.");
        String checked;
        BoundScope bound;
        try {
            checked = prompt(prompt);
            bound = scope != null ? scope : capture(host);
            bound.check(host);
        } catch (Exception caught) { return unavailable("not_sent", safeReason(caught)); }
        return ask115(host, bound, checked, workspace, requestedContext,
                cancellation, new NativeOffice.Https(bound.store.context()));
    }

    /**
     * Same flow as the transport overload of ask. The payload additionally carries the workspace
     * and a chat context, and the result's metadata records that local data was attached.
     */
    static Response ask115(NativeFeatureHost host, BoundScope scope, String prompt,
                           JSONObject workspace, JSONObject requestedContext,
                           Cancellation cancellation, NativeOffice.Transport transport) {
        Cancellation controller = cancellation == null ? new Cancellation() : cancellation;
        String requestId = UUID.randomUUID().toString();
        boolean attempted = false;
        try {
            need(transport != null, "Sambungan pertanyaan belum tersedia.");
            if (!worker()) return unavailable("worker_required", "Pertanyaan online harus dijalankan di latar agar aplikasi tetap lancar.");
            String checked = prompt(prompt);
            BoundScope bound = scope != null ? scope : capture(host);
            bound.check(host);
            if (controller.cancelled()) return unavailable("cancelled", "Pertanyaan online dibatalkan. Pekerjaan di perangkat tidak diubah.");
            // The requested context is first normalized against the host and then wrapped with the
            // question and workspace in "chat" mode. The payload is built after the cancellation
            // check and before the transport is bound.
            JSONObject payload = NativeAssistantConversation.payload(
                    "chat", requestId, checked, workspace,
                    NativeAssistantConversation.normalizeChatContext(host, requestedContext));
            // The check is repeated after payload assembly, so a workspace change during that step
            // stops the send before anything is transmitted.
            bound.check(host);
            controller.bind(transport);
            attempted = true;
            NativeOffice.Reply reply = transport.request(bound.origin, "POST", PATH, payload, Map.of(), MAX_REPLY_BYTES);
            if (controller.cancelled()) return unavailable("cancelled", "Pertanyaan online dibatalkan. Jawaban lama tidak ditampilkan.");
            bound.check(host);
            if (reply == null) return unavailable("empty_reply", "Belum ada jawaban. Coba lagi sebentar.");
            if (reply.status == 401 || reply.status == 403) return unavailable("auth_required", "Sesi online sudah berakhir atau belum diizinkan. Masuk kembali bila ingin bertanya online; pekerjaan offline tetap tersedia.");
            if (reply.status != 200 && reply.status != 429 && reply.status != 503) return unavailable("service_unavailable", "Belum bisa terhubung. Periksa internet lalu coba kembali.");
            Response response = decode(reply, requestId);
            // decode's metadata is copied and then extended. These flags are added whatever state
            // decode returned, including failures, and scopeHash and truncated come from the
            // payload's conversation object.
            JSONObject metadata = NativeJson.copy(response.metadata());
            NativeJson.put(metadata, "localDataAttached", true);
            NativeJson.put(metadata, "conversationAttached", true);
            NativeJson.put(metadata, "scopeHash", payload.optJSONObject("conversation").optString("scopeHash"));
            NativeJson.put(metadata, "historyTruncated", payload.optJSONObject("conversation").optBoolean("truncated"));
            return new Response(response.state(), response.text(), response.source(),
                    response.provider(), response.model(), response.code(), metadata);
        } catch (Exception caught) {
            if (controller.cancelled()) return unavailable("cancelled", "Pertanyaan online dibatalkan. Pekerjaan di perangkat tidak diubah.");
            if (!attempted && caught instanceof IllegalArgumentException) return unavailable("not_sent", safeReason(caught));
            return unavailable("service_unavailable", "Belum bisa menjawab. Periksa internet lalu coba kembali.");
        } finally {
            if (transport != null) {
                controller.release(transport);
                transport.close();
            }
        }
    }

    /**
     * Turns an HTTP reply into a Response. Every failure inside, including thrown exceptions,
     * becomes "invalid_reply", so a malformed body never reaches the UI.
     */
    static Response decode(NativeOffice.Reply reply, String requestId) {
        try {
            JSONObject envelope = reply.body;
            need(approvedEnvelope(envelope, requestId, false), "Jawaban belum sesuai layanan atau berbeda dari pertanyaan.");
            // The schema-1 branch of approvedEnvelope does not type-check state, provider or
            // model, so they are verified here for both schemas.
            for (String key : List.of("state", "text", "provider", "model")) {
                need(envelope.opt(key) instanceof String, "Isian jawaban belum sah.");
            }
            String state = envelope.optString("state"), provider = envelope.optString("provider");
            String model = envelope.optString("model"), rawText = envelope.optString("text");
            // Empty provider and model strings pass these patterns. Only the answer branch
            // requires them to be non-blank.
            need(provider.length() <= 120 && model.length() <= 180 && provider.matches("[A-Za-z0-9@:/._ -]*")
                            && model.matches("[A-Za-z0-9@:/._ -]*") && rawText.length() <= 12_000,
                    "Jawaban terlalu besar atau metadata belum sah.");
            // approvedEnvelope already limited schema to 1 or 2, so false here means the free
            // schema 1.
            boolean credit = envelope.optInt("schema") == 2;
            String text = plainText(rawText);
            JSONObject metadata = NativeSupply.obj("requestId", requestId, "actionsAllowed", false,
                    "localDataAttached", false, "truncated", rawText.length() > MAX_TEXT);
            // Credit replies get costMode "CREDIT_ONLY" and free replies get freeOnly true, so the
            // metadata always carries exactly one of the two keys.
            NativeJson.put(metadata, credit ? "costMode" : "freeOnly",
                    credit ? "CREDIT_ONLY" : Boolean.TRUE);
            // State and status must agree. For example, state "answer" with status 503 matches
            // none of these branches and ends as "invalid_reply".
            if (state.equals("answer") && reply.status == 200) {
                need(!text.isBlank() && !provider.isBlank() && !model.isBlank(), "Jawaban atau sumber model belum lengkap.");
                return new Response("onlineAnswer", text, SOURCE, provider, model, "answer", metadata);
            }
            if (state.equals("quota_exceeded") && reply.status == 429) {
                return new Response(credit ? "quotaExceeded" : "freeQuotaExceeded",
                        "Batas pertanyaan sedang tercapai. Coba lagi nanti.",
                        SOURCE, provider, model, "quota_exceeded", metadata);
            }
            // For schema 2, provider and model are kept in the Response. For schema 1, the generic
            // unavailable() drops them.
            if (state.equals("unavailable") && reply.status == 503) {
                if (credit) return new Response("unavailable",
                        "Layanan jawaban sedang tidak tersedia. Coba lagi nanti.",
                        SOURCE, provider, model, "not_configured", metadata);
                return unavailable("not_configured", "Layanan jawaban sedang tidak tersedia. Coba lagi nanti.");
            }
            return unavailable("invalid_reply", "Jawaban online belum dapat dipastikan. Gunakan panduan offline dahulu.");
        } catch (Exception caught) {
            return unavailable("invalid_reply", "Jawaban belum dapat ditampilkan. Coba kembali.");
        }
    }

    /**
     * Immutable snapshot of who is asking and where, taken on capture. check() compares every
     * field with the live host and storage, so one scope can be reused for many sends only while
     * nothing changes.
     */
    static final class BoundScope {
        private final NativeStore store;
        private final String account;
        private final String origin;
        private final String site;
        private final String job;
        private final String registered;
        private final boolean manager;
        private final String compartment;
        private final long generation;
        private final long authorityEpoch;
        private final String authority;

        /**
         * The fields are read before verified() runs. The final check() then rejects construction
         * if the state already differs or the current files directory is not the account's own
         * compartment.
         */
        private BoundScope(NativeFeatureHost host) throws Exception {
            store=host.store();Context context=store.context();account=host.accountId();
            origin=NativeAccountStorage.serviceOrigin(context);site=host.site();job=host.jobDesk();
            registered=host.authorizationJobDesk();manager=host.manager();compartment=context.getFilesDir().getCanonicalPath();
            generation=NativeSiteDataLifecycle.generation(store,site);
            authorityEpoch=NativeSharedReferences.authorityRevision(store);
            authority=NativeAssistantOnline.verified(host);check(host);
        }

        /**
         * Throws with a user-facing message on the first mismatch. The order goes from host
         * fields, to account storage, to profile fingerprint and authority revision, to site data
         * generation, and finally to whether the page is still open.
         */
        private void check(NativeFeatureHost host) throws Exception {
            need(host != null && host.store() == store && account.equals(host.accountId())
                            && site.equals(host.site()) && job.equals(host.jobDesk())
                            && registered.equals(host.authorizationJobDesk())
                            && manager == host.manager(),
                    "Akun, lokasi, atau tugas berubah. Ajukan pertanyaan pada ruang kerja yang aktif.");
            Context context = store.context();
            // The canonical files path must equal the directory the storage layer resolves for
            // this account, which ties the scope to that account's storage compartment.
            need(account.equals(NativeAccountStorage.activeAccountId(context))
                            && origin.equals(NativeAccountStorage.serviceOrigin(context))
                            && NativeAccountStorage.scoped(context)
                            && compartment.equals(NativeAccountStorage.contextFor(context, account)
                            .getFilesDir().getCanonicalPath()),
                    "Ruang akun berubah. Pertanyaan lama tidak dikirim atau ditampilkan.");
            // verified() is re-run in full here, so a check also fails when the profile cache ages
            // past the policy limit.
            need(authority.equals(NativeAssistantOnline.verified(host))
                            && authorityEpoch == NativeSharedReferences.authorityRevision(store),
                    "Izin akun berubah. Masuk kembali bila diperlukan; pekerjaan offline tetap tersedia.");
            NativeSiteDataLifecycle.requireGeneration(store, site, generation);
            if (host.activity() != null) need(!(host.activity().isFinishing() || host.activity().isDestroyed()),
                    "Halaman telah ditutup. Pertanyaan online dibatalkan.");
        }

        /**
         * Non-throwing form of check for callers that only need a yes or no.
         */
        boolean current(NativeFeatureHost host) {
            try { check(host); return true; } catch (Exception ignored) { return false; }
        }
    }

    /**
     * Shared between the UI thread, which calls cancel(), and the worker that sends. Every field
     * access is synchronized on this object.
     */
    static final class Cancellation {
        private NativeOffice.Transport active;
        private boolean cancelled;
        /**
         * Also true when the calling thread is interrupted, so interrupting the worker acts as a
         * cancel.
         */
        synchronized boolean cancelled(){return cancelled||Thread.currentThread().isInterrupted();}
        synchronized void bind(NativeOffice.Transport transport){
            if(cancelled){transport.close();throw new IllegalStateException("Pertanyaan online dibatalkan.");}
            active=transport;
        }
        /**
         * Clears the binding only when it belongs to the given transport, so releasing one request
         * does not unbind a different transport bound later.
         */
        synchronized void release(NativeOffice.Transport transport){if(active==transport)active=null;}
        /**
         * The transport is closed outside the lock, so a slow close does not block the
         * synchronized methods on other threads.
         */
        void cancel(){NativeOffice.Transport closable;synchronized(this){cancelled=true;closable=active;active=null;}
            if(closable!=null)closable.close();}
    }

    /**
     * Result handed to the UI. state is "onlineAnswer", "quotaExceeded", "freeQuotaExceeded" or
     * "unavailable", code gives the machine-readable reason, and metadata carries the request id
     * and attachment flags.
     */
    record Response(String state, String text, String source, String provider, String model,
                    String code, JSONObject metadata) {
        /**
         * decode creates "onlineAnswer" only for state "answer" with status 200 and non-blank
         * text, provider and model.
         */
        boolean answered(){return state.equals("onlineAnswer");}
    }
}
