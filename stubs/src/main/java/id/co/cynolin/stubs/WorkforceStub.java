/*
 * Routes every attendance and directory call through answer, which needs a session user and a
 * visible project, checks the isQA flag, and builds one context map that each handler fills in and
 * returns as the reply body. A write passes through save or decide, then replay (a known operation
 * id), then checks on revision and content hash, and then accept, which stores the receipt under
 * the operation id. Records and operations are keyed by mode plus id, so the same id in QA and
 * live mode is two separate records. A POST must send its operationId again as the Idempotency-Key
 * header. The directory reply always says complete and never has more pages.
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

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the company service's attendance and workforce paths (beside CompanyServiceStub,
 * on its server and sessions): GET/POST /api/work/attendance/shifts and /entries, POST
 * /entries/ID/decision, GET /operations, and GET /api/work/workforce/directory. It keeps, for the
 * run, the current version of every accepted shift and entry in its project's site and mode
 * (isQA) with the operation that wrote it, hashed as the app does (contentHash =
 * hash({sourceVersion, record}), requestHash = hash(envelope)). Lists leave out photos and
 * location fixes; a read by id carries the whole record. The company owner and PIC or admin desks
 * manage shifts and decide entries. The directory lists the approved worker profiles the service
 * holds for the project.
 */
final class WorkforceStub {
    private static final String UUID_FORM = "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}";
    private static final String BASE = "/api/work/attendance/";
    private static final String DIRECTORY = "/api/work/workforce/directory";

    private record Operation(String projectId, Map<String, Object> operation, Map<String, Object> receipt) {}

    private final CompanyServiceStub service;
    /** The current version of each record, by mode and id (see key). */
    private final Map<String, Map<String, Object>> heads = new HashMap<>();
    private final Map<String, Operation> operations = new HashMap<>();

    private WorkforceStub(CompanyServiceStub service) { this.service = service; }

    static void register(CompanyServiceStub service, HttpServer server) {
        WorkforceStub stub = new WorkforceStub(service);
        server.createContext(BASE, exchange -> StubHttp.serve(exchange, service, stub::answer));
        server.createContext(DIRECTORY, exchange -> StubHttp.serve(exchange, service, stub::answer));
    }

    private Reply answer(String call, Map<String, String> query, Map<String, Object> body, HttpExchange exchange) {
        Map<String, Object> user = service.workUser(exchange);
        if (user == null) return fail(401, "Sesi belum masuk.");
        boolean get = call.startsWith("GET ");
        String path = call.substring(call.indexOf(' ') + 1);
        String projectId = get ? query.getOrDefault("projectId", "") : text(body, "projectId");
        Map<String, Object> project = service.project(user, projectId);
        if (project == null) return fail(403, "Proyek ini tidak tersedia untuk akun ini.");
        if (get ? !Set.of("0", "1").contains(query.getOrDefault("isQA", "0")) : !(body.get("isQA") instanceof Boolean))
            return fail(400, "Penanda mode belum sah.");
        boolean qa = get ? "1".equals(query.get("isQA")) : (Boolean) body.get("isQA");
        Map<String, Object> context = object("schema", 1, "actorId", user.get("id"), "projectId", projectId,
                "site", project.get("site"), "isQA", qa);
        if (call.equals("GET " + DIRECTORY)) return directory(context, Boolean.TRUE.equals(user.get("isOwner")));
        boolean manage = manages(user);
        context.put("capabilities", object("canManageShifts", manage, "canReview", manage, "canSync", true));
        String idempotency = exchange.getRequestHeaders().getFirst("Idempotency-Key");
        if (path.matches(BASE + "(shifts|entries)")) {
            String kind = path.endsWith("shifts") ? "shift" : "entry";
            if (!get) return save(kind, context, body, manage, idempotency);
            return query.containsKey("id") ? detail(kind, context, query.get("id")) : list(kind, context, query);
        }
        if (get && path.equals(BASE + "operations")) return operation(context, query.getOrDefault("operationId", ""));
        if (!get && path.matches(BASE + "entries/" + UUID_FORM + "/decision"))
            return decide(path.split("/")[5], context, body, manage, idempotency, user);
        return fail(404, "Alamat layanan tidak dikenal.");
    }

    /** The owner and the admin role, and a PIC or admin desk (a legacy login's role). */
    @SuppressWarnings("unchecked")
    private boolean manages(Map<String, Object> user) {
        if ("admin".equals(user.get("role"))) return true;
        if (!Boolean.TRUE.equals(user.get("companyVerified"))) return "pic".equals(user.get("role"));
        for (Map<String, Object> worker : service.workers()) {
            if (worker.get("userId").equals(user.get("id")))
                return Set.of("pic", "admin").contains(((Map<String, Object>) worker.get("profile")).get("approvedJobDesk"));
        }
        return false;
    }

    // ----- attendance -----

    private Reply list(String kind, Map<String, Object> context, Map<String, String> query) {
        String from = query.getOrDefault("dateFrom", ""), to = query.getOrDefault("dateTo", "");
        if (!date(from) || !date(to) || to.compareTo(from) < 0) return fail(400, "Rentang tanggal absensi belum sah.");
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> head : heads.values()) {
            String day = (String) record(head).get("workDate");
            if (head.get("kind").equals(kind) && head.get("projectId").equals(context.get("projectId"))
                    && head.get("isQA").equals(context.get("isQA")) && day.compareTo(from) >= 0 && day.compareTo(to) <= 0)
                found.add(head);
        }
        found.sort(Comparator.comparing((Map<String, Object> head) -> (String) record(head).get("workDate"))
                .thenComparing(head -> (String) head.get("id")));
        List<Object> items = new ArrayList<>();
        long open = 0, pending = 0, approved = 0, rejected = 0, recorded = 0, approvedMinutes = 0;
        for (Map<String, Object> head : found.subList(0, Math.min(200, found.size()))) {
            items.add(view(head, false));
            if (!kind.equals("entry")) continue;
            Object decision = head.get("decision");
            if (record(head).get("clockOutAt") == StubJson.NULL) open++;
            else if (decision == StubJson.NULL) pending++;
            else if ("approved".equals(((Map<?, ?>) decision).get("state"))) approved++;
            else rejected++;
            recorded += (Long) head.get("recordedMinutes");
            approvedMinutes += (Long) head.get("approvedMinutes");
        }
        context.putAll(object("kind", kind, "dateFrom", from, "dateTo", to, "items", items, "hasMore", found.size() > 200));
        if (kind.equals("entry")) context.put("summary", object("total", (long) items.size(), "open", open,
                "pending", pending, "approved", approved, "rejected", rejected, "recordedMinutes", recorded,
                "approvedMinutes", approvedMinutes));
        return ok(context);
    }

    private Reply detail(String kind, Map<String, Object> context, String id) {
        Map<String, Object> head = heads.get(key((Boolean) context.get("isQA"), id));
        if (head == null || !head.get("kind").equals(kind) || !head.get("projectId").equals(context.get("projectId")))
            return fail(404, "Absensi ini tidak ditemukan pada proyek dan mode ini.");
        context.put("record", view(head, true));
        return ok(context);
    }

    private Reply operation(Map<String, Object> context, String operationId) {
        Operation done = operations.get(key((Boolean) context.get("isQA"), operationId));
        if (done == null || !done.projectId.equals(context.get("projectId"))) {
            context.putAll(object("code", "ATTENDANCE_OPERATION_NOT_FOUND", "error", "Operasi absensi belum diterima server."));
            return new Reply(404, context);
        }
        context.putAll(object("operation", done.operation, "receipt", done.receipt));
        return ok(context);
    }

    /** A shift or entry version: the next revision of the record, or the first when expectedRevision is 0. */
    @SuppressWarnings("unchecked")
    private Reply save(String kind, Map<String, Object> context, Map<String, Object> envelope, boolean manage,
                       String idempotency) {
        String operationId = text(envelope, "operationId");
        long expected = whole(envelope.get("expectedRevision"), 0), version = whole(envelope.get("sourceVersion"), 1);
        if (whole(envelope.get("schema"), 1) != 1 || !operationId.matches(UUID_FORM) || !operationId.equals(idempotency)
                || expected < 0 || version < 1 || !(envelope.get("record") instanceof Map))
            return fail(400, "Kiriman absensi belum lengkap.");
        Map<String, Object> record = (Map<String, Object>) envelope.get("record");
        Reply replay = replay(context, operationId, envelope, text(record, "id"));
        if (replay != null) return replay;
        if (kind.equals("shift") && !manage) return fail(403, "Jadwal hanya dapat diubah PIC atau Admin.");
        String id = text(record, "id");
        if (!id.matches(UUID_FORM) || !context.get("site").equals(record.get("site"))
                || !(record.get("workDate") instanceof String day) || !date(day))
            return fail(400, "Identitas, lokasi atau tanggal absensi belum sah.");
        boolean qa = (Boolean) context.get("isQA");
        Map<String, Object> current = heads.get(key(qa, id));
        if (current != null && (!current.get("kind").equals(kind) || !current.get("projectId").equals(context.get("projectId"))))
            return conflict("Identitas absensi sudah dipakai untuk catatan lain.", current);
        long revision = current == null ? 0 : (Long) current.get("revision");
        if (expected != revision) return conflict("Absensi sudah berubah di server. Baca ulang sebelum mengirim.", current);
        String hash = StubJson.hash(object("sourceVersion", version, "record", record));
        Map<String, Object> head = object("id", id, "kind", kind, "site", context.get("site"),
                "projectId", context.get("projectId"), "isQA", qa, "revision", revision + 1, "sourceVersion", version,
                "contentHash", hash, "operationId", operationId, "submittedAt", Instant.now().toString(), "record", record);
        if (kind.equals("entry")) {
            // The same content again keeps its decision; changed content waits for a new one.
            head.put("decision", current != null && hash.equals(current.get("contentHash")) ? current.get("decision") : StubJson.NULL);
            minutes(head);
        }
        heads.put(key(qa, id), head);
        return accept(context, kind, operationId, StubJson.hash(envelope), head);
    }

    private Reply decide(String id, Map<String, Object> context, Map<String, Object> envelope, boolean manage,
                         String idempotency, Map<String, Object> user) {
        String operationId = text(envelope, "operationId"), decision = text(envelope, "decision"),
                reason = text(envelope, "reason");
        long expected = whole(envelope.get("expectedRevision"), 1);
        if (whole(envelope.get("schema"), 1) != 1 || !operationId.matches(UUID_FORM) || !operationId.equals(idempotency)
                || expected < 1 || !Set.of("approved", "rejected").contains(decision)
                || reason.trim().length() < 5 || reason.length() > 1000)
            return fail(400, "Keputusan absensi belum lengkap.");
        Reply replay = replay(context, operationId, envelope, id);
        if (replay != null) return replay;
        if (!manage) return fail(403, "Keputusan absensi hanya untuk PIC atau Admin.");
        Map<String, Object> head = heads.get(key((Boolean) context.get("isQA"), id));
        if (head == null || !head.get("kind").equals("entry") || !head.get("projectId").equals(context.get("projectId")))
            return fail(404, "Absensi ini tidak ditemukan pada proyek dan mode ini.");
        if (record(head).get("clockOutAt") == StubJson.NULL) return conflict("Absensi belum tercatat pulang.", head);
        if (expected != (Long) head.get("revision") || !head.get("contentHash").equals(envelope.get("expectedContentHash")))
            return conflict("Versi absensi sudah berubah. Baca ulang bukti sebelum memutuskan.", head);
        head.put("revision", expected + 1);
        head.put("decision", object("state", decision, "reason", reason, "decidedBy", user.get("id"),
                "decidedByName", user.get("displayName"), "decidedAt", Instant.now().toString()));
        minutes(head);
        return accept(context, "decision", operationId, StubJson.hash(envelope), head);
    }

    /** A repeated operation id: the stored receipt for the same request, else a conflict; null when new. */
    private Reply replay(Map<String, Object> context, String operationId, Map<String, Object> envelope, String recordId) {
        boolean qa = (Boolean) context.get("isQA");
        Operation done = operations.get(key(qa, operationId));
        if (done == null) return null;
        if (!done.projectId.equals(context.get("projectId")) || !done.operation.get("recordId").equals(recordId)
                || !done.operation.get("requestHash").equals(StubJson.hash(envelope)))
            return fail(409, "Identitas operasi sudah dipakai untuk kiriman lain.");
        context.putAll(object("receipt", done.receipt, "record", view(heads.get(key(qa, recordId)), true)));
        return ok(context);
    }

    private Reply accept(Map<String, Object> context, String kind, String operationId, String requestHash,
                         Map<String, Object> head) {
        Map<String, Object> receipt = object("id", UUID.randomUUID().toString(), "operationId", operationId,
                "kind", kind, "recordId", head.get("id"), "site", head.get("site"), "projectId", head.get("projectId"),
                "isQA", head.get("isQA"), "sourceVersion", head.get("sourceVersion"), "revision", head.get("revision"),
                "contentHash", head.get("contentHash"), "acceptedAt", Instant.now().toString());
        operations.put(key((Boolean) head.get("isQA"), operationId), new Operation((String) head.get("projectId"),
                object("id", operationId, "kind", kind, "recordId", head.get("id"), "requestHash", requestHash), receipt));
        context.putAll(object("receipt", receipt, "record", view(head, true)));
        return ok(context);
    }

    private static Reply conflict(String message, Map<String, Object> current) {
        Map<String, Object> body = object("error", message);
        if (current != null) body.put("current", object("id", current.get("id"), "revision", current.get("revision"),
                "sourceVersion", current.get("sourceVersion"), "contentHash", current.get("contentHash")));
        return new Reply(409, body);
    }

    private static void minutes(Map<String, Object> head) {
        Map<String, Object> record = record(head);
        long recorded = record.get("clockOutAt") instanceof String out && record.get("clockInAt") instanceof String in
                ? Duration.between(Instant.parse(in), Instant.parse(out)).toMinutes() : 0;
        head.put("recordedMinutes", recorded);
        head.put("approvedMinutes", head.get("decision") instanceof Map<?, ?> decision
                && "approved".equals(decision.get("state")) ? recorded : 0L);
    }

    /** A copy of the head; a list row leaves out the photos and location fixes. */
    private static Map<String, Object> view(Map<String, Object> head, boolean evidence) {
        Map<String, Object> view = new LinkedHashMap<>(head);
        view.put("evidenceIncluded", evidence);
        if (!evidence) {
            Map<String, Object> record = new LinkedHashMap<>(record(head));
            record.keySet().removeAll(List.of("photos", "outPhotos", "locationFix", "outLocationFix"));
            view.put("record", record);
        }
        return view;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> record(Map<String, Object> head) { return (Map<String, Object>) head.get("record"); }

    private static String key(boolean qa, String id) { return (qa ? "qa|" : "live|") + id; }

    private static boolean date(String value) {
        try {
            return value.matches("\\d{4}-\\d{2}-\\d{2}") && LocalDate.parse(value) != null;
        } catch (RuntimeException invalid) {
            return false;
        }
    }

    // ----- workforce directory -----

    /** Each approved profile of the project is one worker with one assignment to its approved desk. */
    @SuppressWarnings("unchecked")
    private Reply directory(Map<String, Object> context, boolean owner) {
        boolean qa = (Boolean) context.get("isQA");
        List<Object> workers = new ArrayList<>(), assignments = new ArrayList<>();
        for (Map<String, Object> worker : service.workers()) {
            Map<String, Object> profile = (Map<String, Object>) worker.get("profile");
            if (!context.get("projectId").equals(profile.get("projectId")) || !context.get("site").equals(profile.get("site")))
                continue;
            Map<String, Object> by = object("id", worker.get("userId"), "displayName", profile.get("fullName"));
            String from = LocalDate.ofInstant(Instant.parse((String) profile.get("submittedAt")),
                    ZoneId.of("Asia/Makassar")).toString();
            workers.add(rosterHead("worker", qa, object("id", profile.get("workerId"), "workerCode", profile.get("workerCode"),
                    "workerName", profile.get("fullName"), "status", "active", "notes", ""), profile, by, worker));
            assignments.add(rosterHead("assignment", qa, object("id", profile.get("assignmentId"),
                    "workerId", profile.get("workerId"), "projectId", context.get("projectId"), "site", context.get("site"),
                    "jobDesk", profile.get("approvedJobDesk"), "effectiveFrom", from, "effectiveTo", StubJson.NULL,
                    "status", "active", "notes", ""), profile, by, worker));
        }
        Map<String, Object> snapshot = new LinkedHashMap<>(context);
        snapshot.putAll(object("downloadedAt", Instant.now().toString(), "workers", workers, "assignments", assignments,
                "hasMore", false, "complete", true));
        Map<String, Object> reply = new LinkedHashMap<>(snapshot);
        reply.put("snapshotHash", StubJson.hash(snapshot));
        reply.put("capabilities", object("canManageWorkers", owner, "canManageAssignments", owner));
        return ok(reply);
    }

    private static Map<String, Object> rosterHead(String kind, boolean qa, Map<String, Object> record,
                                                  Map<String, Object> profile, Map<String, Object> by,
                                                  Map<String, Object> worker) {
        return object("id", record.get("id"), "kind", kind, "isQA", qa, "revision", profile.get("revision"),
                "contentHash", StubJson.hash(object("kind", kind, "isQA", qa, "record", record)), "record", record,
                "updatedBy", by, "updatedAt", profile.get("updatedAt"), "operationId", worker.get("operationId"));
    }
}
