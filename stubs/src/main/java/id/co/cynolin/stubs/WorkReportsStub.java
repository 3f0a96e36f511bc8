/*
 * Every registered path goes through StubHttp.serve into answer, which checks the company account
 * or work session and dispatches on method and path to in-memory handlers. Accepted packets live
 * in one run-long list plus a head map keyed by project and packet id, and each read rebuilds its
 * reply from them through latest, which walks packets in arrival order so later copies overwrite
 * earlier ones under the handler's key. Replays, conflicts and candidate envelopes sit in further
 * maps; a use_candidate decision goes through accept, so it moves the head as a normal submission
 * does.
 */
package id.co.cynolin.stubs;

import static id.co.cynolin.stubs.StubHttp.fail;
import static id.co.cynolin.stubs.StubHttp.object;
import static id.co.cynolin.stubs.StubHttp.ok;
import static id.co.cynolin.stubs.StubHttp.text;
import static id.co.cynolin.stubs.StubHttp.whole;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import id.co.cynolin.stubs.StubHttp.Reply;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the company service's daily-report paths (beside CompanyServiceStub, on its server
 * and sessions). It keeps, for the run, every packet version it accepts (POST
 * /api/work/infrastructure-daily-reports) with a receipt whose contentHash is the app's hash of the
 * packet, and answers every read from those packets: the receipt lookup and latest head, the
 * officers' accepted-source index and its packets (…/admin/index, …/admin/ID), the shared
 * references, the operational sources and the site resource book, the officer's own resume
 * (/api/work/own-resume), the site summary, and the company site tour with its map preview (a JPEG
 * drawn here from the site's accepted work). Sources are the native rows of a packet's
 * nativeRecovery snapshot; the latest accepted copy of each wins. A packet whose baseReceipt is not
 * the current head of its lineage is refused with 409 and the head; the officer may then submit it
 * as a conflict (POST /api/work/infrastructure-daily-conflicts).
 *
 * <p>The manager's choice on a conflict is a plain stand-in step: the company owner (a signed-in
 * owner session, as for site changes) posts {@code {"decision":"keep_server"|"use_candidate",
 * "reason":"…"}} to {@code POST /api/work/infrastructure-daily-conflicts/ID/decision}. keep_server
 * keeps the current head as the result; use_candidate accepts the candidate packet as the new head.
 *
 * <p>A repeated Idempotency-Key gets the first accepted or conflicting answer again. POST
 * /api/work/daily-pdf-reports acknowledges a PDF manifest (NativeOffice.dailyPdfUpload, from the
 * outbox NativeDailyReportDelivery; CompanyServiceStub.failNextPdf refuses the next one once). The
 * site summary leaves attendance partial: WorkforceStub keeps it. All lists come in one page;
 * resource books carry no authorityProof.
 */
public final class WorkReportsStub {
    private static final String DAILY = "/api/work/infrastructure-daily-reports";
    private static final String CONFLICTS = "/api/work/infrastructure-daily-conflicts";
    private static final String SOURCES = "/api/work/operational-handoff/sources";
    private static final String RESUME = "/api/work/own-resume/";
    private static final String UUID_FORM = "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}";
    private static final Set<String> TYPES = Set.of("record", "planning", "field", "supply");
    private static final Set<String> CORE = Set.of("id", "kind", "site", "status", "revision", "body",
            "updatedAt", "department", "title");
    /** The app's QA marker rule (NativeOffice.expectedQA). */
    private static final Pattern QA_MARKER = Pattern.compile(
            "(?:\\bQA\\b|\\bfixture\\b|\\bdummy\\b|\\bsimulasi\\b|\\bcontoh\\b|uji lokal)", Pattern.CASE_INSENSITIVE);
    private static final Set<String> PHOTO_FIELDS = Set.of("photos", "quarryPhotos", "resolutionPhotos",
            "progressPhotos", "reopenPhotos", "cancellationPhotos", "productPhoto");

    /** One accepted packet version and the officer who sent it. */
    private record Accepted(Map<String, Object> receipt, Map<String, Object> packet, Map<String, Object> by) {
        String get(String key) { return String.valueOf(receipt.get(key)); }
        boolean qa() { return Boolean.TRUE.equals(receipt.get("isQA")); }
    }

    /** A native row of an accepted packet. */
    private record Source(Accepted from, Map<String, Object> row) {
        String get(String key) { return row.get(key) instanceof String value ? value : ""; }
        Map<String, Object> body() { return map(row.get("body")); }
    }

    private record Stored(String request, Reply reply) {}

    private static volatile boolean dropNext;

    private final CompanyServiceStub service;
    private final List<Accepted> accepted = new ArrayList<>();
    private final Map<String, Accepted> heads = new HashMap<>();
    private final Map<String, Map<String, Object>> conflicts = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> candidates = new HashMap<>();
    private final Map<String, Stored> replays = new HashMap<>();

    private WorkReportsStub(CompanyServiceStub service) { this.service = service; }

    static WorkReportsStub register(CompanyServiceStub service, HttpServer server) {
        WorkReportsStub stub = new WorkReportsStub(service);
        for (String path : List.of(DAILY, CONFLICTS, "/api/work/operational-handoff/", RESUME,
                "/api/work/daily-pdf-reports", "/api/work/site-summary", "/api/company/site-tour",
                "/api/company/site-tour-map"))
            server.createContext(path, exchange -> StubHttp.serve(cut(exchange), service, stub::answer));
        return stub;
    }

    /**
     * Test switch: the next daily-report POST is handled as usual, but its reply stops after half
     * its bytes, as a connection lost mid-reply leaves it.
     */
    public static void dropNextReply() { dropNext = true; }

    private static HttpExchange cut(HttpExchange exchange) {
        if (!dropNext || !exchange.getRequestMethod().equals("POST") || !exchange.getRequestURI().getPath().equals(DAILY))
            return exchange;
        dropNext = false;
        exchange.setStreams(null, new java.io.FilterOutputStream(exchange.getResponseBody()) {
            @Override public void write(byte[] bytes, int offset, int length) throws IOException {
                out.write(bytes, offset, length / 2);
                out.flush();
            }
        });
        return exchange;
    }

    /** The accepted packets of a site in one mode ({receipt, packet}), in the order they came. */
    List<Map<String, Object>> accepted(String site, boolean qa) {
        List<Map<String, Object>> packets = new ArrayList<>();
        for (Accepted done : accepted)
            if (done.qa() == qa && done.get("canonicalSite").equals(canonicalSite(site)))
                packets.add(object("receipt", done.receipt, "packet", done.packet));
        return packets;
    }

    private Reply answer(String call, Map<String, String> query, Map<String, Object> body, HttpExchange exchange) {
        String path = call.substring(call.indexOf(' ') + 1);
        if (path.startsWith("/api/company/")) {
            String account = service.accountId(exchange);
            if (account == null) return fail(401, "Masuk kembali.");
            return call.equals("GET /api/company/site-tour") ? tour(account, service.workUser(exchange), query)
                    : call.equals("GET /api/company/site-tour-map") ? map(account, service.workUser(exchange), query)
                    : fail(404, "Alamat layanan tidak dikenal.");
        }
        Map<String, Object> user = service.workUser(exchange);
        if (user == null) return fail(401, "Sesi belum masuk.");
        String origin = exchange.getRequestHeaders().getFirst("Origin");
        boolean preview = origin != null && origin.matches("https://(?:localhost|127\\.0\\.0\\.1):[1-9][0-9]{0,4}");
        String key = exchange.getRequestHeaders().getFirst("Idempotency-Key");
        if (call.equals("POST " + DAILY)) return replay(call, key, body, () -> send(user, body));
        if (call.equals("GET " + DAILY)) return lookup(user, query);
        if (call.equals("GET " + DAILY + "/admin/index")) return index(user, query, preview);
        String last = path.substring(path.lastIndexOf('/') + 1);
        if (call.matches("GET " + DAILY + "/admin/" + UUID_FORM)) return packet(user, last, query, preview);
        if (call.equals("GET " + DAILY + "/references")) return references(user, query, preview);
        if (call.equals("POST " + CONFLICTS)) return replay(call, key, body, () -> submitConflict(user, body));
        if (call.matches("GET " + CONFLICTS + "/" + UUID_FORM)) return conflict(user, last, query);
        if (call.matches("GET " + CONFLICTS + "/" + UUID_FORM + "/selected")) return selected(user, path.split("/")[4], query);
        if (call.matches("POST " + CONFLICTS + "/" + UUID_FORM + "/decision")) return decide(user, path.split("/")[4], body);
        if (call.equals("GET " + SOURCES)) return operational(user, query, preview, null);
        if (call.matches("GET " + SOURCES + "/" + UUID_FORM)) return operational(user, query, preview, last);
        if (call.equals("GET /api/work/operational-handoff/resources")) return book(user, query, preview);
        if (call.matches("GET " + RESUME + "(manifest|check|receipts/" + UUID_FORM + ")"))
            return resume(user, path.substring(RESUME.length()), query);
        if (call.equals("POST /api/work/daily-pdf-reports")) return replay(call, key, body, () -> pdf(user, body));
        if (call.equals("GET /api/work/site-summary")) return summary(user, query);
        return fail(404, "Alamat layanan tidak dikenal.");
    }

    /** An accepted or conflicting answer again under the same Idempotency-Key and request; another request is refused. */
    private Reply replay(String call, String key, Map<String, Object> body, java.util.function.Supplier<Reply> work) {
        if (key == null || key.isBlank()) return work.get();
        Stored done = replays.get(call + "\n" + key);
        if (done != null) return done.request.equals(StubJson.canonical(body)) ? done.reply
                : fail(422, "Idempotency-Key sudah dipakai untuk kiriman lain.");
        Reply reply = work.get();
        if (reply.status() < 300 || reply.status() == 409)
            replays.put(call + "\n" + key, new Stored(StubJson.canonical(body), reply));
        return reply;
    }

    // ----- daily reports -----

    private Reply send(Map<String, Object> user, Map<String, Object> envelope) {
        Map<String, Object> project = service.project(user, text(envelope, "projectId"));
        if (project == null) return fail(403, "Proyek ini tidak tersedia untuk akun ini.");
        String invalid = invalidPacket(envelope, project);
        if (invalid != null) return fail(400, invalid);
        Map<String, Object> packet = map(envelope.get("packet")), base = map(envelope.get("baseReceipt"));
        String hash = StubJson.hash(packet);
        long version = whole(packet.get("version"), 1);
        for (Accepted done : accepted) {
            if (done.get("projectId").equals(project.get("id")) && done.get("packetId").equals(packet.get("id"))
                    && whole(done.receipt.get("version"), 1) == version && done.get("contentHash").equals(hash))
                return ok(object("schema", 1, "receipt", done.receipt));
        }
        Accepted head = heads.get(project.get("id") + "|" + packet.get("id"));
        boolean onHead = head == null ? base == null : base != null && head.get("id").equals(base.get("id"))
                && head.get("contentHash").equals(base.get("contentHash"))
                && whole(head.receipt.get("version"), 1) == whole(base.get("version"), 1)
                && version > whole(head.receipt.get("version"), 1);
        if (!onHead) return new Reply(409, object("error", "Versi server sudah berubah dari dasar laporan ini.",
                "currentReceipt", head == null ? StubJson.NULL : head.receipt));
        return ok(object("schema", 1, "receipt", accept(envelope, user).receipt));
    }

    /** Null when the envelope carries a ready packet of the project's site; else why not. */
    private static String invalidPacket(Map<String, Object> envelope, Map<String, Object> project) {
        Map<String, Object> packet = map(envelope.get("packet")), base = map(envelope.get("baseReceipt"));
        if (packet == null || !str(packet, "id").matches(UUID_FORM) || whole(packet.get("version"), 1) < 1
                || whole(packet.get("version"), 1) > 1_000_000 || !date(str(packet, "date"))
                || !"ready".equals(packet.get("status"))
                || !canonicalSite(str(packet, "site")).equals(canonicalSite(str(project, "site"))))
            return "Paket laporan belum lengkap atau berbeda lokasi proyek.";
        if (envelope.containsKey("baseReceipt") && (base == null || !str(base, "id").matches(UUID_FORM)
                || whole(base.get("version"), 1) < 1 || !str(base, "contentHash").matches("sha256:[a-f0-9]{64}")))
            return "Dasar koreksi laporan belum sah.";
        if (envelope.containsKey("isQA") && !(envelope.get("isQA") instanceof Boolean)) return "Penanda uji belum sah.";
        return null;
    }

    private Accepted accept(Map<String, Object> envelope, Map<String, Object> user) {
        Map<String, Object> packet = map(envelope.get("packet"));
        Map<String, Object> receipt = object("id", UUID.randomUUID().toString(), "packetId", packet.get("id"),
                "projectId", envelope.get("projectId"), "site", packet.get("site"),
                "canonicalSite", canonicalSite(str(packet, "site")), "date", packet.get("date"),
                "version", packet.get("version"), "contentHash", StubJson.hash(packet),
                "acceptedAt", Instant.now().toString(),
                "isQA", Boolean.TRUE.equals(envelope.get("isQA")) || qaEvidence(packet, false));
        if (packet.containsKey("deltaMode")) receipt.put("deltaMode", packet.get("deltaMode"));
        Accepted done = new Accepted(receipt, packet, object("id", user.get("id"), "displayName", user.get("displayName")));
        accepted.add(done);
        heads.put(receipt.get("projectId") + "|" + packet.get("id"), done);
        return done;
    }

    private Reply lookup(Map<String, Object> user, Map<String, String> query) {
        String projectId = query.getOrDefault("projectId", ""), day = query.getOrDefault("date", "");
        if (service.project(user, projectId) == null) return fail(403, "Proyek ini tidak tersedia untuk akun ini.");
        List<Object> found = new ArrayList<>();
        boolean latest = "latest".equals(query.get("version"));
        for (Accepted done : latest ? heads.values() : accepted) {
            if (done.get("projectId").equals(projectId) && done.get("date").equals(day) && (latest
                    || done.get("packetId").equals(query.get("packetId")) && done.get("version").equals(query.get("version"))))
                found.add(done.receipt);
        }
        return found.isEmpty() ? fail(404, "Versi laporan ini belum diterima server.") : ok(object("receipts", found));
    }

    /** The accepted-source index of one site up to a date, as NativeDailyReportCloud reads it. */
    private Reply index(Map<String, Object> user, Map<String, String> query, boolean preview) {
        String site = query.getOrDefault("site", ""), day = query.getOrDefault("date", "");
        boolean qa = "1".equals(query.get("isQA"));
        if (!date(day)) return fail(400, "Tanggal laporan belum sah.");
        if (!siteAllowed(user, site)) return fail(403, "Izin membaca laporan seluruh petugas belum tersedia untuk akun ini.");
        Map<String, Source> latest = latest(done -> canonicalSite(done.get("site")).equals(canonicalSite(site))
                        && done.qa() == qa && done.get("date").compareTo(day) <= 0,
                row -> true, source -> source.get("sourceType") + "|" + source.get("kind") + "|" + source.get("id")
                        + "|" + versionKey(source) + "|" + source.from.by.get("id"));
        List<Object> sources = new ArrayList<>(), rows = new ArrayList<>();
        Map<String, Object> receipts = new LinkedHashMap<>();
        for (Source source : latest.values()) {
            Map<String, Object> core = core(source.row), facts = object("date", source.from.get("date"));
            Map<String, Object> item = object("sourceType", source.get("sourceType"), "kind", source.get("kind"),
                    "id", source.get("id"), "site", source.get("site"), "status", source.row.get("status"),
                    "revision", source.row.get("revision"), "updatedAt", source.get("updatedAt"), "isQA", qa,
                    "versionKey", versionKey(source), "ownerPartition", source.from.by.get("id"),
                    "recordMetadata", core, "wireFacts", facts,
                    "dataHash", StubJson.hash(object("sourceType", source.get("sourceType"), "recordMetadata", core,
                            "wireFacts", facts)),
                    "sourceHash", StubJson.hash(core), "receiptId", source.from.get("id"),
                    "projectId", source.from.get("projectId"), "packetId", source.from.get("packetId"),
                    "packetVersion", source.from.receipt.get("version"), "reportDate", source.from.get("date"),
                    "parentContentHash", source.from.get("contentHash"), "provenance", source.from.receipt);
            sources.add(item);
            Map<String, Object> entry = new LinkedHashMap<>();
            for (String field : List.of("sourceType", "kind", "id", "versionKey", "ownerPartition", "revision",
                    "sourceHash", "dataHash", "receiptId", "parentContentHash")) entry.put(field, item.get(field));
            rows.add(entry);
            receipts.put(source.from.get("id"), source.from.receipt);
        }
        return ok(sealed(object("schema", 1, "readOnly", true, "actorId", user.get("id"), "site", site, "date", day,
                "isQA", qa, "localPreview", preview, "coverage", "accepted_source_index", "complete", true,
                "resourceRevision", (long) accepted.size(), "sourceCount", (long) sources.size(),
                "indexHash", StubJson.hash(rows), "sources", sources, "receipts", new ArrayList<>(receipts.values()),
                "hasMore", false, "nextCursor", StubJson.NULL)));
    }

    private Reply packet(Map<String, Object> user, String receiptId, Map<String, String> query, boolean preview) {
        String site = query.getOrDefault("site", "");
        if (!siteAllowed(user, site)) return fail(403, "Izin membaca laporan seluruh petugas belum tersedia untuk akun ini.");
        for (Accepted done : accepted) {
            if (done.get("id").equals(receiptId) && canonicalSite(done.get("site")).equals(canonicalSite(site)))
                return ok(object("schema", 1, "actorId", user.get("id"), "site", site, "localPreview", preview,
                        "receipt", done.receipt, "packet", done.packet));
        }
        return fail(404, "Laporan ini tidak ditemukan pada lokasi ini.");
    }

    /** Catalog rows (units, stocks, plans, material stocks, jobs) accepted for a project up to a date. */
    private Reply references(Map<String, Object> user, Map<String, String> query, boolean preview) {
        String asOf = query.getOrDefault("asOf", "");
        Map<String, Object> project = service.project(user, query.getOrDefault("projectId", ""));
        if (project == null) return fail(403, "Proyek ini tidak tersedia untuk akun ini.");
        if (!date(asOf)) return fail(400, "Tanggal acuan belum sah.");
        Predicate<Accepted> which = done -> done.get("projectId").equals(project.get("id"))
                && done.get("date").compareTo(asOf) <= 0 && (preview || !done.qa());
        List<Object> unavailable = new ArrayList<>();
        for (Accepted done : accepted)
            if (which.test(done) && evidence(done.packet) == null && unavailable.size() < 20)
                unavailable.add(object("receiptId", done.get("id"), "reason", "native_source_unavailable"));
        Map<String, Source> latest = latest(which, row -> "saved".equals(row.get("status")) && stamp(row.get("updatedAt"))
                && switch (str(row, "kind")) {
                    case "unit", "stock" -> "record".equals(row.get("sourceType"));
                    case "plan" -> Set.of("planning", "record").contains(str(row, "sourceType"));
                    case "materialStock", "job" -> "field".equals(row.get("sourceType"));
                    default -> false;
                } && (!Set.of("plan", "job").contains(str(row, "kind")) || whole(map(row.get("body")).get("version"), 1) > 0),
                source -> source.get("kind") + ":" + source.get("id") + "@" + versionKey(source) + "r"
                        + source.row.get("revision") + ":" + source.from.qa());
        List<Object> references = new ArrayList<>();
        for (Source source : latest.values()) {
            Map<String, Object> row = core(source.row);
            row.put("body", shared(source.body()));
            row.put("sourceType", source.get("sourceType"));
            Map<String, Object> reference = object("kind", source.get("kind"), "id", source.get("id"), "row", row,
                    "bodyHash", StubJson.hash(row.get("body")), "source", provenance(source.from));
            if (Set.of("plan", "job").contains(source.get("kind"))) reference.put("version", source.body().get("version"));
            references.add(reference);
        }
        return ok(object("schema", 1, "readOnly", true, "actorId", user.get("id"), "projectId", project.get("id"),
                "site", project.get("site"), "asOf", asOf, "references", references, "unavailable", unavailable,
                "hasMore", false, "nextCursor", StubJson.NULL, "localPreview", preview));
    }

    // ----- conflicts -----

    private Reply submitConflict(Map<String, Object> user, Map<String, Object> envelope) {
        Map<String, Object> project = service.project(user, text(envelope, "projectId"));
        if (project == null) return fail(403, "Proyek ini tidak tersedia untuk akun ini.");
        String invalid = invalidPacket(envelope, project);
        if (invalid != null || !envelope.containsKey("baseReceipt"))
            return fail(400, invalid != null ? invalid : "Dasar koreksi laporan diperlukan.");
        Map<String, Object> packet = map(envelope.get("packet")), base = map(envelope.get("baseReceipt"));
        Accepted head = heads.get(project.get("id") + "|" + packet.get("id")), basis = null;
        for (Accepted done : accepted) if (done.get("id").equals(base.get("id"))) basis = done;
        if (basis == null || !basis.get("packetId").equals(packet.get("id"))
                || !basis.get("contentHash").equals(base.get("contentHash")))
            return fail(409, "Dasar koreksi tidak dikenal server.");
        if (head == basis) return fail(409, "Dasar koreksi masih versi server terbaru. Kirim laporan seperti biasa.");
        String id = UUID.randomUUID().toString();
        conflicts.put(id, object("id", id, "projectId", project.get("id"), "site", packet.get("site"),
                "canonicalSite", canonicalSite(str(packet, "site")), "date", packet.get("date"),
                "packetId", packet.get("id"), "candidateVersion", packet.get("version"),
                "candidateHash", StubJson.hash(packet),
                "isQA", Boolean.TRUE.equals(envelope.get("isQA")) || qaEvidence(packet, false),
                "submittedBy", user.get("id"), "submittedName", user.get("displayName"),
                "submittedAt", Instant.now().toString(), "status", "pending", "baseReceipt", basis.receipt,
                "resolution", StubJson.NULL));
        candidates.put(id, envelope);
        return ok(object("schema", 1, "conflict", view(id)));
    }

    /** The conflict as the service shows it, with the lineage's current head. */
    private Map<String, Object> view(String id) {
        Map<String, Object> conflict = new LinkedHashMap<>(conflicts.get(id));
        conflict.put("currentReceipt", heads.get(conflict.get("projectId") + "|" + conflict.get("packetId")).receipt);
        return conflict;
    }

    private Map<String, Object> ownConflict(Map<String, Object> user, String id, Map<String, String> query) {
        Map<String, Object> conflict = conflicts.get(id);
        return conflict == null || service.project(user, (String) conflict.get("projectId")) == null
                || !conflict.get("candidateHash").equals(query.get("candidateHash")) ? null : conflict;
    }

    private Reply conflict(Map<String, Object> user, String id, Map<String, String> query) {
        return ownConflict(user, id, query) == null ? fail(404, "Pemeriksaan ini tidak ditemukan untuk versi laporan ini.")
                : ok(object("schema", 1, "conflict", view(id)));
    }

    /** The manager's stand-in decision (see the class comment). */
    private Reply decide(Map<String, Object> user, String id, Map<String, Object> body) {
        Map<String, Object> conflict = conflicts.get(id);
        if (!Boolean.TRUE.equals(user.get("companyVerified")) || !Boolean.TRUE.equals(user.get("isOwner"))
                || !"admin".equals(user.get("role")) || Boolean.TRUE.equals(user.get("shared")))
            return fail(403, "Hanya pengelola perusahaan yang memutuskan pemeriksaan laporan.");
        String decision = text(body, "decision"), reason = text(body, "reason").trim();
        if (conflict == null) return fail(404, "Pemeriksaan ini tidak ditemukan.");
        if (!Set.of("keep_server", "use_candidate").contains(decision) || reason.isEmpty() || reason.length() > 2000)
            return fail(400, "Pilih keep_server atau use_candidate dengan alasan.");
        if (!"pending".equals(conflict.get("status"))) return fail(409, "Pemeriksaan ini sudah diputuskan.");
        Map<String, Object> result = decision.equals("keep_server")
                ? heads.get(conflict.get("projectId") + "|" + conflict.get("packetId")).receipt
                : accept(candidates.get(id), object("id", conflict.get("submittedBy"),
                        "displayName", conflict.get("submittedName"))).receipt;
        conflict.put("status", "resolved");
        conflict.put("resolution", object("decision", decision, "reason", reason, "reviewedBy", user.get("id"),
                "reviewedName", user.get("displayName"), "reviewedAt", Instant.now().toString(), "resultReceipt", result));
        return ok(object("schema", 1, "conflict", view(id)));
    }

    /** The packet the manager chose, while it is still the head (or the head the officer confirmed). */
    private Reply selected(Map<String, Object> user, String id, Map<String, String> query) {
        Map<String, Object> conflict = ownConflict(user, id, query);
        if (conflict == null || !"resolved".equals(conflict.get("status")))
            return fail(404, "Keputusan pengelola belum tersedia.");
        Map<String, Object> result = map(map(conflict.get("resolution")).get("resultReceipt"));
        if (!result.get("id").equals(query.get("resultReceiptId")) || !result.get("contentHash").equals(query.get("resultHash")))
            return fail(409, "Hasil keputusan berbeda dari yang diminta.");
        Map<String, Object> head = heads.get(conflict.get("projectId") + "|" + conflict.get("packetId")).receipt;
        boolean changed = head != result, historical = "1".equals(query.get("historicalResult"));
        if (changed && (!historical || !head.get("id").equals(query.get("headReceiptId"))
                || !head.get("contentHash").equals(query.get("headHash"))
                || !head.get("version").toString().equals(query.get("headVersion"))))
            return new Reply(409, object("code", "ALIGNMENT_HEAD_CHANGED", "error", "Server sudah memiliki versi lebih baru.",
                    "currentReceipt", head));
        Map<String, Object> packet = null;
        for (Accepted done : accepted) if (done.receipt == result) packet = done.packet;
        return ok(object("schema", 1, "actorId", user.get("id"), "readAt", Instant.now().toString(),
                "conflict", view(id), "selected", object("receipt", result, "packet", packet), "headReceipt", head,
                "historicalResult", changed));
    }

    // ----- operational sources and the resource book -----

    private Reply operational(Map<String, Object> user, Map<String, String> query, boolean preview, String receiptId) {
        String kind = query.getOrDefault("kind", ""), asOf = query.getOrDefault("asOf", "");
        Map<String, Object> project = service.project(user, query.getOrDefault("projectId", ""));
        if (project == null) return fail(403, "Proyek ini tidak tersedia untuk akun ini.");
        String type = switch (kind) {
            case "physical", "retase", "assignment" -> "planning";
            case "fuel", "maintenance", "operation" -> "record";
            case "stocktake" -> "supply";
            default -> null;
        };
        if (type == null || receiptId == null && !date(asOf)) return fail(400, "Pilih jenis dan tanggal sumber.");
        String site = (String) project.get("site");
        Map<String, Source> latest = latest(done -> done.get("projectId").equals(project.get("id"))
                        && done.get("site").equals(site) && (preview || !done.qa())
                        && (receiptId == null ? done.get("date").compareTo(asOf) <= 0 : done.get("id").equals(receiptId)),
                row -> type.equals(row.get("sourceType")) && kind.equals(row.get("kind")) && stamp(row.get("updatedAt"))
                        && (kind.equals("stocktake") ? "recorded" : "saved").equals(row.get("status"))
                        && (receiptId == null || row.get("id").equals(query.get("sourceId"))),
                source -> source.get("id"));
        Map<String, Object> reply = object("schema", 1, "readOnly", true, "actorId", user.get("id"),
                "projectId", project.get("id"), "site", site, "kind", kind, "localPreview", preview);
        if (receiptId == null) {
            List<Object> sources = new ArrayList<>();
            for (Source source : latest.values())
                sources.add(object("kind", kind, "id", source.get("id"), "revision", source.row.get("revision"),
                        "recordHash", StubJson.hash(core(source.row)), "provenance", provenance(source.from)));
            reply.putAll(object("asOf", asOf, "sources", sources, "hasMore", false, "nextCursor", StubJson.NULL));
            return ok(reply);
        }
        Source source = latest.isEmpty() ? null : latest.values().iterator().next();
        Map<String, Object> snapshot = source == null ? null : map(source.from.packet.get("snapshot"));
        Map<String, Object> evidence = snapshot == null ? null : map(snapshot.get("evidence"));
        Map<String, Object> wire = evidence == null ? null : wire(evidence, query.get("sourceId"));
        if (wire == null || !site.equals(wire.get("site"))) return fail(404, "Bukti layanan sumber ini tidak ditemukan.");
        Map<String, Object> record = core(source.row);
        String recordHash = StubJson.hash(record);
        List<Object> plans = new ArrayList<>(), units = new ArrayList<>();
        for (Object unit : list(evidence.get("units")))
            if (map(unit) != null && str(map(unit), "id").equals(str(wire, "unitId"))) units.add(unit);
        for (Object plan : list(evidence.get("plans")))
            if (map(plan) != null && str(map(plan), "id").equals(str(wire, "planId"))
                    && (!wire.containsKey("planVersion")
                        || String.valueOf(map(plan).get("version")).equals(String.valueOf(wire.get("planVersion")))))
                plans.add(plan);
        reply.put("source", object("kind", kind, "id", source.get("id"), "revision", source.row.get("revision"),
                "record", record, "recordHash", recordHash, "fingerprint", recordHash.substring(7), "wireRecord", wire,
                "dependencies", object("plans", plans, "units", units), "provenance", provenance(source.from)));
        return ok(sealed(reply));
    }

    /** The wire row with this id among the packet's service sections (logistics included). */
    private static Map<String, Object> wire(Map<String, Object> sections, String id) {
        for (Object section : sections.values()) {
            if (map(section) != null) {
                Map<String, Object> found = wire(map(section), id);
                if (found != null) return found;
            }
            for (Object row : list(section)) if (map(row) != null && id.equals(map(row).get("id"))) return map(row);
        }
        return null;
    }

    /** Stock balances from the accepted stock rows and movements of a project up to a date. */
    private Reply book(Map<String, Object> user, Map<String, String> query, boolean preview) {
        String asOf = query.getOrDefault("asOf", "");
        boolean qa = "1".equals(query.get("isQA"));
        Map<String, Object> project = service.project(user, query.getOrDefault("projectId", ""));
        if (project == null) return fail(403, "Proyek ini tidak tersedia untuk akun ini.");
        if (!date(asOf) || qa && !preview) return fail(400, "Buku harus mengikuti tanggal dan mode layanan ini.");
        String site = (String) project.get("site");
        Predicate<Accepted> which = done -> done.get("projectId").equals(project.get("id")) && done.qa() == qa
                && done.get("date").compareTo(asOf) <= 0;
        Map<String, Source> all = latest(which, row -> true, source -> source.get("sourceType") + "|" + source.get("kind")
                + "|" + source.get("id") + "|" + versionKey(source));
        List<Object> stocks = new ArrayList<>(), materials = new ArrayList<>(), own = new ArrayList<>();
        for (Source stock : all.values()) {
            if (!site.equals(stock.get("site"))) continue;
            if (stock.from.by.get("id").equals(user.get("id")))
                own.add(object("sourceType", stock.get("sourceType"), "kind", stock.get("kind"), "id", stock.get("id"),
                        "versionKey", versionKey(stock), "revision", stock.row.get("revision"), "status", stock.row.get("status"),
                        "sourceHash", StubJson.hash(core(stock.row))));
            if (stock.get("kind").equals("materialStock"))
                materials.add(object("stockId", stock.get("id"), "site", site, "isQA", qa, "complete", false,
                        "sourceIds", List.of(stock.get("id")),
                        "issues", List.of("Saldo material dihitung dari catatan lapangan perangkat."),
                        "opening", StubJson.NULL, "incoming", StubJson.NULL, "issued", StubJson.NULL,
                        "adjustment", StubJson.NULL, "balance", StubJson.NULL));
            if (!stock.get("sourceType").equals("record") || !stock.get("kind").equals("stock")) continue;
            BigDecimal[] amounts = {null, BigDecimal.ZERO, BigDecimal.ZERO};
            List<Object> ids = new ArrayList<>(List.of(stock.get("id")));
            for (Source movement : all.values()) {
                Map<String, Object> body = movement.body();
                if (!movement.get("kind").equals("movement") || !stock.get("id").equals(body.get("stockId"))
                        || str(body, "date").compareTo(asOf) > 0) continue;
                int slot = List.of("opening", "receipt", "issue").indexOf(str(body, "movementKind"));
                String amount = str(body, "quantity").replace(',', '.');
                if (slot < 0 || !amount.matches("\\d+(\\.\\d+)?")) continue;
                BigDecimal quantity = new BigDecimal(amount);
                amounts[slot] = amounts[slot] == null ? quantity : amounts[slot].add(quantity);
                ids.add(movement.get("id"));
            }
            stocks.add(object("stockId", stock.get("id"), "site", site, "unit", str(stock.body(), "unit"), "isQA", qa,
                    "complete", amounts[0] != null,
                    "sourceIds", ids, "issues", amounts[0] == null ? List.of("Stok awal belum diterima server.") : List.of(),
                    "opening", amounts[0] == null ? StubJson.NULL : amounts[0], "incoming", amounts[1], "issued", amounts[2],
                    "adjustment", BigDecimal.ZERO,
                    "balance", amounts[0] == null ? StubJson.NULL : amounts[0].add(amounts[1]).subtract(amounts[2])));
        }
        return ok(sealed(object("schema", 1, "readOnly", true, "actorId", user.get("id"), "projectId", project.get("id"),
                "site", site, "isQA", qa, "complete", true, "coverage", "accepted_source_index", "asOf", asOf,
                "generatedAt", Instant.now().toString(), "resourceRevision", (long) accepted.size(),
                "stocks", stocks, "materialStocks", materials, "ownSourceHeads", own)));
    }

    // ----- own resume -----

    /** The officer's own accepted lineages of a project, their sources and receipts. */
    @SuppressWarnings("unchecked")
    private Reply resume(Map<String, Object> user, String part, Map<String, String> query) {
        Map<String, Object> project = service.project(user, query.getOrDefault("projectId", ""));
        if (project == null) return fail(403, "Proyek ini tidak tersedia untuk akun ini.");
        if (!Set.of("0", "1").contains(query.getOrDefault("isQA", ""))) return fail(400, "Penanda mode belum sah.");
        boolean qa = query.get("isQA").equals("1");
        Predicate<Accepted> mine = done -> done.get("projectId").equals(project.get("id")) && done.qa() == qa
                && done.by.get("id").equals(user.get("id"));
        Map<String, Object> lineages = new LinkedHashMap<>(), receipts = new LinkedHashMap<>();
        for (Accepted done : accepted) {
            if (!mine.test(done)) continue;
            Map<String, Object> receipt = object("id", done.get("id"), "packetId", done.get("packetId"),
                    "projectId", done.get("projectId"), "site", done.get("site"), "date", done.get("date"),
                    "version", done.receipt.get("version"), "contentHash", done.get("contentHash"),
                    "acceptedAt", done.get("acceptedAt"), "isQA", qa, "ownerId", user.get("id"));
            receipts.put(done.get("id"), receipt);
            String lineage = done.get("date") + ":" + done.get("packetId");
            Accepted head = heads.get(done.get("projectId") + "|" + done.get("packetId"));
            if (!lineages.containsKey(lineage)) lineages.put(lineage, object("ownerId", user.get("id"),
                    "date", done.get("date"), "packetId", done.get("packetId"), "headReceipt", object("id", head.get("id"),
                            "version", head.receipt.get("version"), "contentHash", head.get("contentHash")),
                    "receiptIds", new ArrayList<>()));
            ((List<Object>) map(lineages.get(lineage)).get("receiptIds")).add(done.get("id"));
        }
        List<Object> sources = new ArrayList<>();
        for (Source source : latest(mine, row -> true, source -> source.get("sourceType") + ":" + source.get("id")).values())
            sources.add(object("receiptId", source.from.get("id"), "packetId", source.from.get("packetId"),
                    "date", source.from.get("date"), "sourceType", source.get("sourceType"), "id", source.get("id"),
                    "kind", source.get("kind"), "status", source.row.get("status"), "revision", source.row.get("revision"),
                    "bodyHash", StubJson.hash(source.body()), "sourceHash", StubJson.hash(core(source.row))));
        String digest = StubJson.hash(object("lineages", new ArrayList<>(lineages.values()), "sources", sources,
                "receipts", new ArrayList<>(receipts.values())));
        Map<String, Object> reply = object("schema", 1, "readOnly", true, "actorId", user.get("id"),
                "projectId", project.get("id"), "site", project.get("site"), "isQA", qa, "manifestDigest", digest);
        Instant now = Instant.now();
        if (part.equals("manifest")) {
            reply.putAll(object("manifest", digest, "readAt", now.toString(), "expiresAt", now.plusSeconds(900).toString(),
                    "lineages", new ArrayList<>(lineages.values()), "sources", sources,
                    "receipts", new ArrayList<>(receipts.values()), "hasMore", false, "nextCursor", StubJson.NULL));
            return ok(reply);
        }
        if (part.equals("check")) {
            reply.putAll(object("unchanged", digest.equals(query.get("manifest")), "readAt", now.toString()));
            return ok(reply);
        }
        if (!digest.equals(query.get("manifest"))) return fail(409, "Catatan server sudah berubah. Ambil pratinjau kembali.");
        String id = part.substring("receipts/".length());
        for (Accepted done : accepted) {
            if (mine.test(done) && done.get("id").equals(id)) {
                reply.putAll(object("receipt", receipts.get(id), "packet", done.packet));
                return ok(reply);
            }
        }
        return fail(404, "Tanda terima ini bukan milik akun ini.");
    }

    // ----- PDF upload -----

    private Reply pdf(Map<String, Object> user, Map<String, Object> manifest) {
        if (CompanyServiceStub.failNextPdf) {
            CompanyServiceStub.failNextPdf = false;
            return fail(503, "Layanan Kantor Pusat sedang sibuk. Coba lagi.");
        }
        String operation = text(manifest, "operationId"), site = text(manifest, "site");
        if (whole(manifest.get("schema"), 1) != 1 || !operation.matches(UUID_FORM) || !date(text(manifest, "date"))
                || !text(manifest, "sha256").matches("[a-f0-9]{64}")) return fail(400, "Identitas kiriman PDF belum sah.");
        if (!Boolean.TRUE.equals(user.get("companyVerified")) || !siteAllowed(user, site))
            return fail(403, "Kirim PDF dengan akun perusahaan lokasi ini.");
        return ok(object("schema", 1, "operationId", operation, "site", site, "date", manifest.get("date"),
                "sha256", manifest.get("sha256"), "receivedAt", Instant.now().toString(), "receivedBy", user.get("id")));
    }

    // ----- site summary, site tour and map -----

    private Reply summary(Map<String, Object> user, Map<String, String> query) {
        String day = query.getOrDefault("date", "");
        boolean qa = "1".equals(query.get("isQA"));
        Map<String, Object> project = service.project(user, query.getOrDefault("projectId", ""));
        if (project == null) return fail(403, "Proyek ini tidak tersedia untuk akun ini.");
        if (!date(day) || !"indexed".equals(query.get("sourceMode"))) return fail(400, "Tanggal ringkasan belum sah.");
        List<Object> reportHeads = new ArrayList<>();
        String latestAt = null;
        for (Accepted head : heads.values()) {
            if (!head.get("projectId").equals(project.get("id")) || !head.get("date").equals(day) || head.qa() != qa) continue;
            reportHeads.add(object("id", head.get("id"), "packetId", head.get("packetId"), "version", head.receipt.get("version"),
                    "contentHash", head.get("contentHash"), "acceptedAt", head.get("acceptedAt")));
            if (latestAt == null || head.get("acceptedAt").compareTo(latestAt) > 0) latestAt = head.get("acceptedAt");
        }
        boolean partial = reportHeads.size() > 12;
        Map<String, Source> rows = latest(done -> done.get("projectId").equals(project.get("id"))
                && done.get("date").equals(day) && done.qa() == qa, row -> true,
                source -> source.get("sourceType") + ":" + source.get("id"));
        List<Object> cards = new ArrayList<>();
        boolean have = !reportHeads.isEmpty();
        cards.add(card("physical", "Realisasi pekerjaan", have, partial, figures(rows, "planning", "physical", "lengthM", "m")));
        cards.add(card("retase", "Retase material", have, partial, figures(rows, "planning", "retase", "rit", "rit")));
        cards.add(card("fuel", "Pemakaian BBM", have, partial, figures(rows, "record", "fuel", "liter", "liter")));
        List<Map<String, Object>> work = figures(rows, "planning", "assignment", null, null);
        work.addAll(figures(rows, "field", "job", null, null));
        cards.add(card("work", "Penugasan & pekerjaan", have, partial, work));
        cards.add(card("stock", "Pergerakan stok", have, partial, figures(rows, "record", "movement", null, null)));
        cards.add(card("delivery", "Pengiriman barang", have, partial, figures(rows, "supply", "transfer", null, null)));
        // Attendance is kept beside this service (WorkforceStub), not in these reports: partial here.
        cards.add(card("attendance", "Kehadiran", true, true, List.of()));
        return ok(sealed(object("schema", 1, "actorId", user.get("id"), "projectId", project.get("id"),
                "projectTitle", project.get("title"), "site", project.get("site"), "date", day, "isQA", qa,
                "generatedAt", Instant.now().toString(), "scope", "project", "coverage", "accepted_server_only",
                "complete", false, "source", object("reportCount", partial ? StubJson.NULL : (long) reportHeads.size(),
                        "attendanceCount", StubJson.NULL, "latestAcceptedAt", latestAt == null ? StubJson.NULL : latestAt,
                        "reportHeads", partial ? List.of() : reportHeads, "attendanceHash", StubJson.NULL),
                "cards", cards,
                "warnings", partial ? List.of("REPORT_LIMIT") : have ? List.of() : List.of("NO_ACCEPTED_REPORT"))));
    }

    private Reply tour(String accountId, Map<String, Object> user, Map<String, String> query) {
        String day = query.getOrDefault("date", "");
        if (!date(day)) return fail(400, "Tanggal ringkasan belum sah.");
        List<Object> sites = new ArrayList<>();
        for (Map<String, Object> site : tourSites(user)) {
            List<Object> projects = new ArrayList<>();
            for (Map<String, Object> project : service.projectList()) {
                if (!site.get("key").equals(project.get("site")) || !"active".equals(project.get("status"))) continue;
                Map<String, Source> rows = latest(done -> done.get("projectId").equals(project.get("id")) && !done.qa()
                        && done.get("date").compareTo(day) <= 0, row -> true,
                        source -> source.get("sourceType") + ":" + source.get("id"));
                String asOf = null;
                for (Source row : rows.values())
                    if (asOf == null || row.from.get("date").compareTo(asOf) > 0) asOf = row.from.get("date");
                String last = asOf;
                rows.values().removeIf(row -> Set.of("physical", "fuel").contains(row.get("kind"))
                        && !row.from.get("date").equals(last));
                boolean have = asOf != null;
                List<Map<String, Object>> stock = figures(rows, "record", "stock", null, null);
                stock.addAll(figures(rows, "record", "movement", null, null));
                projects.add(object("projectId", project.get("id"), "title", project.get("title"),
                        "asOfDate", have ? asOf : StubJson.NULL, "cards", List.of(
                        card("physical", "Realisasi pekerjaan", have, false,
                                figures(rows, "planning", "physical", "lengthM", "m")),
                        card("fuel", "Pemakaian BBM", have, false, figures(rows, "record", "fuel", "liter", "liter")),
                        card("equipment", "Unit alat", have, false, figures(rows, "record", "unit", null, null)),
                        card("stock", "Stok gudang", have, false, stock))));
            }
            sites.add(object("site", site.get("key"), "label", site.get("label"), "projects", projects));
        }
        return ok(sealed(object("schema", 1, "accountId", accountId, "date", day, "generatedAt", Instant.now().toString(),
                "sites", sites)));
    }

    /** The active sites the account may tour: every site for the owner, else its placement's sites. */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> tourSites(Map<String, Object> user) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> site : service.siteList()) {
            boolean placed = false;
            for (Object scope : user == null ? List.of() : (List<Object>) user.get("scopes"))
                placed |= site.get("key").equals(((Map<String, Object>) scope).get("site"));
            if (Boolean.TRUE.equals(site.get("active")) && user != null && (Boolean.TRUE.equals(user.get("isOwner")) || placed))
                result.add(site);
        }
        return result;
    }

    /** A preview of the site's accepted road work: one band per road, the measured stretches filled. */
    private Reply map(String accountId, Map<String, Object> user, Map<String, String> query) {
        String key = query.getOrDefault("site", "");
        Map<String, Object> site = null;
        for (Map<String, Object> each : tourSites(user)) if (each.get("key").equals(key)) site = each;
        if (site == null) return fail(404, "Peta acuan site ini belum tersedia untuk akun ini.");
        List<Source> stretches = new ArrayList<>(latest(done -> done.get("site").equals(key) && !done.qa(),
                row -> "physical".equals(row.get("kind")), source -> source.get("id")).values());
        List<String> roads = new ArrayList<>();
        double length = 1;
        for (Source stretch : stretches) {
            if (!roads.contains(str(stretch.body(), "roadId"))) roads.add(str(stretch.body(), "roadId"));
            length = Math.max(length, number(stretch.body().get("toM")));
        }
        BufferedImage image = new BufferedImage(480, 320, BufferedImage.TYPE_INT_RGB);
        Graphics2D pen = image.createGraphics();
        pen.setColor(new Color(0xEEF1E6));
        pen.fillRect(0, 0, 480, 320);
        pen.setColor(new Color(0x2F5D50));
        pen.fillRect(0, 0, 480, 24);
        int band = roads.isEmpty() ? 0 : Math.min(48, 280 / roads.size());
        for (int index = 0; index < roads.size(); index++) {
            pen.setColor(new Color(0xB8B2A0));
            pen.fillRect(20, 32 + index * band, 440, band - 8);
        }
        pen.setColor(new Color(0xC8553D));
        for (Source stretch : stretches) {
            int row = roads.indexOf(str(stretch.body(), "roadId"));
            int from = (int) (440 * number(stretch.body().get("fromM")) / length);
            int to = (int) (440 * number(stretch.body().get("toM")) / length);
            pen.fillRect(20 + Math.min(from, to), 32 + row * band, Math.max(2, Math.abs(to - from)), band - 8);
        }
        pen.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", jpeg);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        byte[] bytes = jpeg.toByteArray();
        return ok(object("schema", 1, "accountId", accountId, "site", key,
                "fileName", "Peta " + site.get("label") + ".jpg", "width", 480L, "height", 320L,
                "sha256", StubJson.sha256(bytes), "dataUrl", "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(bytes)));
    }

    /** Count (and total of a numeric body field) of the rows of one kind. */
    private static List<Map<String, Object>> figures(Map<String, Source> rows, String type, String kind,
                                                     String field, String unit) {
        long count = 0;
        BigDecimal total = null;
        for (Source row : rows.values()) {
            if (!row.get("sourceType").equals(type) || !row.get("kind").equals(kind)) continue;
            count++;
            String value = field == null ? "" : String.valueOf(row.body().getOrDefault(field, "")).replace(',', '.');
            if (value.matches("-?\\d+(\\.\\d+)?")) total = (total == null ? BigDecimal.ZERO : total).add(new BigDecimal(value));
        }
        List<Map<String, Object>> items = new ArrayList<>();
        if (count == 0) return items;
        items.add(object("key", type + "." + kind + ".count", "label", "Jumlah catatan " + kind, "value", count,
                "unit", "catatan"));
        if (total != null) items.add(object("key", type + "." + kind + "." + field, "label", "Total " + field,
                "value", total, "unit", unit));
        return items;
    }

    private static Map<String, Object> card(String id, String title, boolean have, boolean partial,
                                            List<Map<String, Object>> items) {
        boolean more = items.size() > 32;
        String state = partial || more ? "incomplete" : have ? "ready" : "missing";
        return object("id", id, "title", title, "state", state, "items", state.equals("ready") ? items : List.of(),
                "issueCount", 0L, "hasMore", more);
    }

    // ----- helpers -----

    /** The latest accepted copy, by key, of each valid native row of the chosen packets. */
    private LinkedHashMap<String, Source> latest(Predicate<Accepted> which, Predicate<Map<String, Object>> rows,
                                                 java.util.function.Function<Source, String> key) {
        LinkedHashMap<String, Source> result = new LinkedHashMap<>();
        for (Accepted done : accepted) {
            if (!which.test(done)) continue;
            List<Map<String, Object>> evidence = evidence(done.packet);
            for (Map<String, Object> row : evidence == null ? List.<Map<String, Object>>of() : evidence) {
                if (TYPES.contains(str(row, "sourceType")) && !str(row, "id").isBlank() && !str(row, "kind").isBlank()
                        && whole(row.get("revision"), 1) > 0 && row.get("body") instanceof Map && rows.test(row)) {
                    Source source = new Source(done, row);
                    result.put(key.apply(source), source);
                }
            }
        }
        return result;
    }

    /** The rows of a packet's native snapshot, when its capsule is intact; else null. */
    private static List<Map<String, Object>> evidence(Map<String, Object> packet) {
        Map<String, Object> capsule = map(packet.get("nativeRecovery"));
        Map<String, Object> snapshot = capsule == null ? null : map(capsule.get("snapshot"));
        if (snapshot == null || !StubJson.hash(snapshot).equals(capsule.get("snapshotHash"))
                || !str(capsule, "packetId").equals(packet.get("id"))) return null;
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object row : list(snapshot.get("evidence"))) if (map(row) != null) rows.add(map(row));
        return rows;
    }

    private static Map<String, Object> core(Map<String, Object> row) {
        Map<String, Object> core = new LinkedHashMap<>();
        for (Map.Entry<String, Object> field : row.entrySet())
            if (CORE.contains(field.getKey())) core.put(field.getKey(), field.getValue());
        return core;
    }

    private static String versionKey(Source source) {
        return Set.of("plan", "job").contains(source.get("kind")) ? String.valueOf(whole(source.body().get("version"), 0)) : "";
    }

    private static Map<String, Object> provenance(Accepted done) {
        return object("receiptId", done.get("id"), "projectId", done.get("projectId"), "packetId", done.get("packetId"),
                "version", done.receipt.get("version"), "date", done.get("date"), "site", done.get("site"),
                "canonicalSite", done.get("canonicalSite"), "contentHash", done.get("contentHash"),
                "acceptedAt", done.get("acceptedAt"), "acceptedBy", done.by, "isQA", done.qa());
    }

    /** A copy without personal documentation (photos, locations, history), for shared references. */
    private static Object shared(Object value) {
        if (value instanceof Map<?, ?> fields) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> field : fields.entrySet()) {
                String key = (String) field.getKey();
                if (!Set.of("history", "photos", "geoFix", "locationFix", "selfie").contains(key) && !key.endsWith("Photos")
                        && !(field.getValue() instanceof String text && text.contains("data:image/")))
                    copy.put(key, shared(field.getValue()));
            }
            return copy;
        }
        if (value instanceof List<?> items) {
            List<Object> copy = new ArrayList<>();
            for (Object item : items) if (!(item instanceof String text && text.contains("data:image/"))) copy.add(shared(item));
            return copy;
        }
        return value;
    }

    /** Adds contentHash: the app's hash of everything else in the reply. */
    private static Map<String, Object> sealed(Map<String, Object> reply) {
        reply.put("contentHash", StubJson.hash(reply));
        return reply;
    }

    @SuppressWarnings("unchecked")
    private static boolean siteAllowed(Map<String, Object> user, String site) {
        if ("admin".equals(user.get("role"))) return true;
        for (Object scope : (List<Object>) user.getOrDefault("scopes", List.of())) {
            Object allowed = ((Map<String, Object>) scope).get("site");
            if ("*".equals(allowed) || canonicalSite(site).equals(canonicalSite(String.valueOf(allowed)))) return true;
        }
        return false;
    }

    private static boolean qaEvidence(Object value, boolean photoField) {
        if (value instanceof String text) return QA_MARKER.matcher(text).find();
        if (value instanceof List<?> items) {
            for (Object item : items) if (qaEvidence(item, photoField)) return true;
        } else if (value instanceof Map<?, ?> fields) {
            for (Map.Entry<?, ?> field : fields.entrySet()) {
                String key = (String) field.getKey();
                if (photoField && (key.equals("dataUrl") || key.equals("url"))) continue;
                if ((key.equals("isQA") || key.equals("qa")) && Boolean.TRUE.equals(field.getValue())) return true;
                if (qaEvidence(field.getValue(), PHOTO_FIELDS.contains(key))) return true;
            }
        }
        return false;
    }

    private static double number(Object value) {
        try {
            return Double.parseDouble(String.valueOf(value).replace(',', '.'));
        } catch (NumberFormatException invalid) {
            return 0;
        }
    }

    private static boolean date(String value) {
        try {
            return value.matches("\\d{4}-\\d{2}-\\d{2}") && LocalDate.parse(value).toString().equals(value);
        } catch (RuntimeException invalid) {
            return false;
        }
    }

    private static boolean stamp(Object value) {
        try {
            return value instanceof String text && text.length() <= 64 && Instant.parse(text) != null;
        } catch (RuntimeException invalid) {
            return false;
        }
    }

    private static String canonicalSite(String site) { return site.equals("BDRL") ? "BDLR" : site; }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) { return value instanceof Map ? (Map<String, Object>) value : null; }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object value) { return value instanceof List ? (List<Object>) value : List.of(); }

    private static String str(Map<String, Object> fields, String key) {
        return fields != null && fields.get(key) instanceof String value ? value : "";
    }
}
