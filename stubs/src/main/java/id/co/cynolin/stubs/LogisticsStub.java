package id.co.cynolin.stubs;

import static id.co.cynolin.stubs.StubHttp.fail;
import static id.co.cynolin.stubs.StubHttp.object;
import static id.co.cynolin.stubs.StubHttp.ok;
import static id.co.cynolin.stubs.StubHttp.text;
import static id.co.cynolin.stubs.StubHttp.whole;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import id.co.cynolin.stubs.StubHttp.Reply;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the company service's logistics exchange (beside CompanyServiceStub, on its
 * server and sessions): POST/GET /api/office/logistics-requests and GET
 * /api/office/logistics-transfers. It keeps, for the run, each accepted stock request per mode
 * (isQA) with its receipt (contentHash = hash(request)); a site's project sees the requests it
 * sent, the office warehouse sees every request. A site's dispatches are the dispatched delivery
 * orders to it in the warehouse's accepted daily reports (WorkReportsStub), the latest accepted
 * copy of each, as that site sees them: without the warehouse's photos and location fixes, with
 * the packet's receipt as provenance. The receipts the warehouse sees stay empty.
 */
final class LogisticsStub {
    private static final String WAREHOUSE = "GUDANG KANTOR (KARANGAN)";
    private static final String REQUESTS = "/api/office/logistics-requests";

    private final CompanyServiceStub service;
    private final WorkReportsStub reports;
    /** Accepted requests ({request, receipt}) by mode and request id, in the order they came. */
    private final Map<String, Map<String, Object>> requests = new LinkedHashMap<>();

    private LogisticsStub(CompanyServiceStub service, WorkReportsStub reports) {
        this.service = service;
        this.reports = reports;
    }

    static void register(CompanyServiceStub service, HttpServer server, WorkReportsStub reports) {
        LogisticsStub stub = new LogisticsStub(service, reports);
        server.createContext("/api/office/", exchange -> StubHttp.serve(exchange, service, stub::answer));
    }

    private Reply answer(String call, Map<String, String> query, Map<String, Object> body, HttpExchange exchange) {
        Map<String, Object> user = service.workUser(exchange);
        if (user == null) return fail(401, "Sesi belum masuk.");
        boolean post = call.equals("POST " + REQUESTS);
        if (!post && !call.equals("GET " + REQUESTS) && !call.equals("GET /api/office/logistics-transfers"))
            return fail(404, "Alamat layanan tidak dikenal.");
        String projectId = post ? text(body, "projectId") : query.getOrDefault("projectId", "");
        Map<String, Object> project = service.project(user, projectId);
        if (project == null) return fail(403, "Proyek ini tidak tersedia untuk akun ini.");
        if (post ? body.containsKey("isQA") && body.get("isQA") != Boolean.TRUE : !Set.of("0", "1").contains(query.get("isQA")))
            return fail(400, "Penanda mode belum sah.");
        boolean qa = post ? body.containsKey("isQA") : query.get("isQA").equals("1");
        String site = (String) project.get("site");
        Map<String, Object> reply = object("schema", 1, "isQA", qa, "site", site, "projectId", projectId);
        if (post) return send(reply, body, exchange.getRequestHeaders().getFirst("Idempotency-Key"));
        if (!call.equals("GET " + REQUESTS)) {
            reply.putAll(object("hasMore", false, "dispatches", dispatches(site, qa), "receipts", List.of()));
            return ok(reply);
        }
        // A site's project reads what it sent; the warehouse reads every request made to it.
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> row : requests.values()) {
            Map<?, ?> request = (Map<?, ?>) row.get("request"), receipt = (Map<?, ?>) row.get("receipt");
            if (receipt.get("isQA").equals(qa) && (site.equals(WAREHOUSE)
                    || site.equals(request.get("site")) && projectId.equals(receipt.get("projectId")))) rows.add(row);
        }
        reply.putAll(object("hasMore", rows.size() > 200,
                "requests", new ArrayList<>(rows.subList(Math.max(0, rows.size() - 200), rows.size()))));
        return ok(reply);
    }

    /** The warehouse's dispatched delivery orders to site, the latest accepted copy of each. */
    @SuppressWarnings("unchecked")
    private List<Object> dispatches(String site, boolean qa) {
        Map<Object, Object> latest = new LinkedHashMap<>();
        for (Map<String, Object> done : reports.accepted(WAREHOUSE, qa)) {
            Map<String, Object> receipt = (Map<String, Object>) done.get("receipt"),
                    snapshot = (Map<String, Object>) ((Map<?, ?>) done.get("packet")).get("snapshot"),
                    evidence = snapshot == null ? null : (Map<String, Object>) snapshot.get("evidence"),
                    logistics = evidence == null ? null : (Map<String, Object>) evidence.get("logistics");
            if (logistics == null) continue;
            for (Object item : (List<Object>) logistics.getOrDefault("transfers", List.of())) {
                Map<String, Object> transfer = new LinkedHashMap<>((Map<String, Object>) item);
                if (!site.equals(transfer.get("targetSite")) || !"dispatched".equals(transfer.get("status"))) continue;
                List<Object> events = new ArrayList<>();
                for (Object event : (List<Object>) transfer.get("events")) {
                    Map<String, Object> shown = new LinkedHashMap<>((Map<String, Object>) event);
                    shown.keySet().removeAll(Set.of("photos", "locationFix"));
                    events.add(shown);
                }
                transfer.keySet().removeAll(Set.of("photos", "locationFix"));
                transfer.put("events", events);
                transfer.put("site", site);
                latest.remove(transfer.get("id"));
                latest.put(transfer.get("id"), object("transfer", transfer, "provenance", object("receiptId", receipt.get("id"),
                        "contentHash", receipt.get("contentHash"), "projectId", receipt.get("projectId"), "site", WAREHOUSE,
                        "date", receipt.get("date"), "version", receipt.get("version"), "acceptedAt", receipt.get("acceptedAt"))));
            }
        }
        return new ArrayList<>(latest.values());
    }

    @SuppressWarnings("unchecked")
    private Reply send(Map<String, Object> reply, Map<String, Object> body, String idempotency) {
        if (whole(body.get("schema"), 1) != 1 || !(body.get("request") instanceof Map))
            return fail(400, "Permintaan belum lengkap.");
        Map<String, Object> request = (Map<String, Object>) body.get("request");
        String id = text(request, "id");
        boolean qa = (Boolean) reply.get("isQA");
        if (id.isBlank() || !((qa ? "logistics-request-qa:" : "logistics-request:") + id).equals(idempotency)
                || !reply.get("site").equals(request.get("site")) || WAREHOUSE.equals(request.get("site"))
                || !WAREHOUSE.equals(request.get("targetSite")) || !"requested".equals(request.get("status"))
                || !(request.get("items") instanceof List<?> items) || items.isEmpty())
            return fail(400, "Permintaan harus dikirim dari lokasi proyek ke " + WAREHOUSE + ".");
        String hash = StubJson.hash(request), key = (qa ? "qa|" : "live|") + id;
        Map<String, Object> row = requests.get(key);
        if (row != null && (!((Map<?, ?>) row.get("receipt")).get("contentHash").equals(hash)
                || !((Map<?, ?>) row.get("receipt")).get("projectId").equals(reply.get("projectId"))))
            return fail(409, "Identitas permintaan sudah dipakai untuk isi lain.");
        if (row == null) {
            row = object("request", request, "receipt", object("id", UUID.randomUUID().toString(), "requestId", id,
                    "projectId", reply.get("projectId"), "site", request.get("site"), "contentHash", hash,
                    "acceptedAt", Instant.now().toString(), "isQA", qa));
            requests.put(key, row);
        }
        reply.putAll(row);
        reply.put("message", "Permintaan diterima layanan.");
        return ok(reply);
    }
}
