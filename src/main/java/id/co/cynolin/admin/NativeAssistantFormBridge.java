/*
 * Connects assistant tool requests to the app's form screens through route strings. checked()
 * seals an incoming request: attendance is delegated, size, topic, scope, operation id and review
 * hash are verified, stock or unit ids that are not choices here are pruned from new records, and
 * entryRoute and proofTopic are stored on a copy. proofTopic and proofRoute map a tool plus args
 * to a topic and a ":"- and "~"-separated route, matches() tests a shown route against a sealed
 * request, and selectionRoute turns a picked detail route into an edit route. These three must
 * keep the same route formats. patch() and merge() then compute the values written into the opened
 * form, and reviewText() summarises the form before saving.
 */
package id.co.cynolin.admin;

import android.view.View;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Links assistant tool requests to form topics and entry routes, checks them, and builds the
 * values to apply to the opened form.
 */
final class NativeAssistantFormBridge {
    /**
     * Record kinds that recordKind may yield. A kind outside this set is not treated as a record
     * tool.
     */
    private static final Set<String> RECORDS = Set.of(
            "unit", "stock", "note", "constraint", "operation",
            "fuel", "maintenance", "movement");
    private static final Set<String> PLANNING = Set.of(
            "planning.draft", "planning.assignment", "planning.progress",
            "planning.retase", "planning.edit", "planning.finalize");
    /**
     * Field kinds accepted for field tools. fieldKind also uses this set to accept "field.<kind>"
     * tool names.
     */
    private static final Set<String> FIELD = Set.of(
            "qc", "opname", "constraint", "job",
            "support", "materialStock", "material", "profile");
    /**
     * Control and identity keys that are never copied from assistant input into a form.
     */
    private static final Set<String> FIXED = Set.of(
            "person", "completedBy", "jobDesk", "accountId",
            "workerId", "workerCode", "assignmentId", "projectId",
            "confirmed", "manualRouteReviewed", "acknowledgeDrafts",
            "acknowledgeWarnings", "historicalConfirmed", "id",
            "revision", "status", "schema");

    private NativeAssistantFormBridge() {
    }

    /**
     * Every validation failure in checked() surfaces as an IllegalStateException carrying the
     * given Indonesian text.
     */
    private static void need(boolean ok, String text) {
        if (!ok) throw new IllegalStateException(text);
    }

    private static JSONObject o(Object... values) {
        return NativeSupply.obj(values);
    }

    private static void put(JSONObject body, String key, Object value) {
        NativeJson.put(body, key, value);
    }

    /**
     * Matches on lowercase substrings, so any key containing "latitude", "geometry" and so on
     * counts, as does any key starting with "quarry". The listed ids must match whole.
     */
    static boolean geometry(String key) {
        // Locale.ROOT keeps the lowercasing independent of the device language.
        String lower = key.toLowerCase(Locale.ROOT);
        return lower.contains("latitude") || lower.contains("longitude") ||
                lower.contains("coordinate") || lower.contains("geofix") ||
                lower.contains("geometry") || lower.contains("pdfpoint") ||
                lower.contains("pendingroute") || lower.contains("pendingbounds") ||
                lower.contains("pendingquarry") ||
                lower.startsWith("quarry") ||
                Set.of("mapid", "routeid", "routelabel",
                        "routegeometry", "coordinateSource".toLowerCase(Locale.ROOT))
                        .contains(lower);
    }

    /**
     * A fuel issue is always a movement whatever its args say. For create and edit, the kind is
     * read as given, and callers check it against RECORDS.
     */
    private static String recordKind(String tool, JSONObject args) {
        if (tool.equals("inventory.fuel_issue")) return "movement";
        if (Set.of("record.create", "record.edit").contains(tool)) {
            return args.optString("kind");
        }
        return "";
    }

    /**
     * Fixed tools map to fixed kinds, while edit and finalize take any kind from args. proofTopic
     * and proofRoute then filter it against the four known kinds, but matches() only checks that
     * it is non-blank.
     */
    private static String planningKind(String tool, JSONObject args) {
        switch (tool) {
            case "planning.draft": return "plan";
            case "planning.assignment": return "assignment";
            case "planning.progress": return "physical";
            case "planning.retase": return "retase";
            case "planning.edit":
            case "planning.finalize": return args.optString("kind");
            default: return "";
        }
    }

    private static String fieldKind(String tool, JSONObject args) {
        if (tool.equals("field.qc")) return "qc";
        if (tool.equals("field.create") || tool.equals("field.edit")) {
            return args.optString("kind");
        }
        if (tool.equals("field.opname")) return "opname";
        // 6 is the length of "field.", so "field.support" yields "support" only because "support"
        // is in FIELD.
        if (tool.startsWith("field.") &&
                FIELD.contains(tool.substring(6))) {
            return tool.substring(6);
        }
        return "";
    }

    /**
     * Order matters: record kinds are tried before planning, field and supply. "constraint" is in
     * both RECORDS and FIELD, so the tool decides which branch claims it. Returns "" when nothing
     * matches.
     */
    static String proofTopic(String tool, JSONObject request) {
        // A null request is read as empty args, so only mappings that rely on the tool name alone
        // can succeed.
        JSONObject args = request == null ? new JSONObject() : request;
        String record = recordKind(tool, args);
        if (RECORDS.contains(record)) return record;
        String planning = planningKind(tool, args);
        // Progress tools report topic "progress" even though their route keeps "physical". For
        // example, planning.progress gives topic "progress" and route "planning:new:physical".
        if (Set.of("plan", "physical", "assignment", "retase")
                .contains(planning)) return planning.equals("physical")
                ? "progress" : planning;
        String field = fieldKind(tool, args);
        if (FIELD.contains(field)) return field;
        if (Set.of("supply.do", "supply.do_edit", "supply.from_request",
                "supply.event", "supply.receive").contains(tool)) {
            return "do";
        }
        if (Set.of("supply.request", "supply.request_edit",
                "supply.request_ready").contains(tool)) {
            return "request";
        }
        // Stocktake and reconcile are matched by tool name alone, with no args needed.
        if (tool.equals("supply.stocktake")) return "stocktake";
        if (tool.equals("supply.reconcile")) return "reconciliation";
        return "";
    }

    /**
     * False for a blank id or a missing host or store. Otherwise the id must appear among this
     * site's stock or unit choices.
     */
    private static boolean available(
            NativeFeatureHost host,
            String kind,
            String id) {
        if (id == null || id.isBlank() || host == null ||
                host.store() == null) return false;
        // Any kind other than "stock" is looked up among unit choices.
        JSONArray choices = kind.equals("stock")
                ? NativeWork.stockChoices(host.store(), host.site())
                : NativeWork.unitChoices(host.store(), host.site());
        // Linear scan over the site's choices, comparing each entry's "id" exactly.
        for (int i = 0; i < choices.length(); i++) {
            if (id.equals(choices.optJSONObject(i).optString("id"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the route that opens the editor for a tool. Every branch returns a route string and
     * never throws for missing ids. A missing id falls back to a list or picker route.
     */
    static String proofRoute(
            NativeFeatureHost host,
            String tool,
            JSONObject request) {
        JSONObject args = request == null ? new JSONObject() : request;
        String record = recordKind(tool, args);
        String recordId = args.optString("recordId");
        JSONObject draft = args.optJSONObject("body");
        // Without a "body" object, the args themselves are read as the draft.
        if (draft == null) draft = args;
        if (RECORDS.contains(record)) {
            // Record edit without a recordId goes to the list of that kind. With one, for example
            // kind "note" and id "N3", it gives "edit:note:N3".
            if (tool.equals("record.edit")) {
                return recordId.isBlank() ? "list:" + record :
                        "edit:" + record + ":" + recordId;
            }
            // Kinds accepted by NativeModules.unitWork open a form keyed by unit, with "@" marking
            // the unit id. For example, unit "U1" gives "edit:<kind>:@U1".
            if (NativeModules.unitWork(record)) {
                String unit = draft.optString("unitId");
                // A unit that is not a choice here is treated as absent, which sends the user to
                // the unit picker.
                if (!available(host, "unit", unit)) unit = "";
                return unit.isBlank() ? "pick-unit:" + record :
                        "edit:" + record + ":@" + unit;
            }
            if (record.equals("movement")) {
                String stock = draft.optString("stockId");
                String movementKind = tool.equals("inventory.fuel_issue")
                        ? "issue" : draft.optString("movementKind");
                String source = draft.optString("sourceActivityId");
                // An unusable stock or an unknown movement kind sends the user to the stock
                // picker. That route carries no record kind.
                if (!available(host, "stock", stock) ||
                        !Set.of("opening", "receipt", "issue")
                                .contains(movementKind)) {
                    return "pick-stock";
                }
                // Example: stock "S1", kind "issue", source "A7" gives
                // "edit:movement:@S1~issue~A7". Without a source the last "~" part is left out.
                return "edit:movement:@" + stock + "~" + movementKind +
                        (source.isBlank() ? "" : "~" + source);
            }
            // Other record kinds open a new, empty form of their kind.
            return "edit:" + record;
        }
        String planning = planningKind(tool, args);
        if (Set.of("plan", "physical", "assignment", "retase")
                .contains(planning)) {
            // Edit and finalize open the record when an id is given, otherwise the list of that
            // planning kind.
            if (Set.of("planning.edit", "planning.finalize").contains(tool)) {
                return recordId.isBlank()
                        ? "planning:list:" + planning
                        : "planning:edit:" + recordId;
            }
            // Non-edit planning tools always open a new form of their planning kind.
            return "planning:new:" + planning;
        }
        String field = fieldKind(tool, args);
        if (FIELD.contains(field)) {
            if (tool.equals("field.edit")) {
                return recordId.isBlank()
                        ? "field:" + field
                        : "field:edit:" + field + ":" + recordId;
            }
            // Field tools other than field.edit always open the id-less form of their kind.
            return "field:edit:" + field;
        }
        // Supply routes embed the ids from args and fall back to the matching list when an id is
        // missing. For example, transferId "T2" with status "dispatched" gives
        // "supply:event:T2~dispatched".
        switch (tool) {
            case "supply.request":
                return "supply:request-edit:new";
            case "supply.request_edit":
            case "supply.request_ready":
                return args.optString("requestId").isBlank()
                        ? "supply:requests"
                        : "supply:request-edit:" +
                        args.optString("requestId");
            case "supply.do":
                return "supply:transfer-edit:new";
            case "supply.do_edit":
                return args.optString("transferId").isBlank()
                        ? "supply:transfers"
                        : "supply:transfer-edit:" +
                        args.optString("transferId");
            case "supply.from_request":
                return args.optString("requestId").isBlank()
                        ? "supply:requests"
                        : "supply:request-do:" +
                        args.optString("requestId");
            case "supply.event":
                return args.optString("transferId").isBlank() ||
                        args.optString("status").isBlank()
                        ? "supply:transfers"
                        : "supply:event:" + args.optString("transferId") +
                        "~" + args.optString("status");
            case "supply.receive":
                return args.optString("transferId").isBlank()
                        ? "supply:transfers"
                        : "supply:receive:" +
                        args.optString("transferId") +
                        (args.optString("receiptId").isBlank()
                                ? "" : "~" + args.optString("receiptId"));
            case "supply.stocktake":
                return "supply:count-edit:new";
            case "supply.reconcile":
                return args.optString("countId").isBlank()
                        ? "supply:counts"
                        : "supply:review-edit:" +
                        args.optString("countId");
        }
        // Tools with no form route get "".
        return "";
    }

    /**
     * Validates a request and returns a sealed copy carrying normalised tool, args, scope,
     * operationId and prepared, plus the derived entryRoute and proofTopic. Steps run in order,
     * and any failing check throws before later steps run.
     */
    static JSONObject checked(
            NativeFeatureHost host,
            JSONObject request) throws Exception {
        // Attendance requests take their own path before the size limit and topic checks below.
        if (request != null &&
                request.optString("tool").equals("native.attendance")) {
            return NativeAssistantAttendanceProof.checkedRequest(
                    host, request);
        }
        // The limit is on the serialized JSON length: 400000 characters or more is rejected.
        need(request != null && request.toString().length() < 400000,
                "Rincian bantuan formulir belum sah.");
        // Only a deep copy is modified, so the caller's request object is left as it was.
        JSONObject copy = NativeJson.copy(request);
        JSONObject prepared = copy.optJSONObject("prepared");
        // A request without a "prepared" object acts as its own prepared data.
        if (prepared == null) prepared = copy;
        // Each of tool, args, scope and operationId is read from the top level first and from
        // "prepared" only when the top level lacks it.
        String tool = copy.optString("tool", prepared.optString("tool"));
        JSONObject args = copy.optJSONObject("args");
        if (args == null) args = prepared.optJSONObject("args");
        // A blank topic means the tool has no form editor, so the request is refused here.
        need(args != null && !proofTopic(tool, args).isBlank(),
                "Pekerjaan ini menggunakan halaman tindakan, bukan penyunting formulir.");
        JSONObject scope = copy.optJSONObject("scope");
        if (scope == null) scope = prepared.optJSONObject("scope");
        // The scope is passed on as found, possibly null, and
        // NativeAssistantAgentTools.requireScope decides whether it is acceptable.
        NativeAssistantAgentTools.requireScope(host, scope);
        String operation = copy.optString(
                "operationId", prepared.optString("operationId"));
        // The operation id must satisfy NativeAccountStorage.accountId, which is used here as a
        // yes-or-no check.
        need(NativeAccountStorage.accountId(operation),
                "Identitas bantuan formulir belum sah.");
        // The stored review hash must equal one recomputed from the prepared content. Any change
        // after review fails before the review runs again.
        if (prepared.has("reviewHash")) {
            need(prepared.optString("reviewHash").equals(
                    NativeAssistantAgentTools.reviewHash(prepared)),
                    "Tinjauan formulir berubah. Periksa ulang tugas.");
            // The review runs only when a reviewHash is present. A prepared object without one
            // skips both the hash comparison and the review.
            NativeAssistantAgentToolbox.review(host, prepared);
        }
        // Args are copied again because they may be the same object held inside prepared. Pruning
        // them must not alter the prepared copy stored below.
        JSONObject sealedArgs = NativeJson.copy(args);
        // For a new record, a stockId or unitId that is not a choice at this site is dropped. The
        // route then falls back to the picker instead of opening a form for an unusable item.
        if (tool.equals("record.create")) {
            JSONObject draft = sealedArgs.optJSONObject("body");
            if (draft != null) {
                if (draft.has("stockId") &&
                        !available(host, "stock",
                                draft.optString("stockId"))) {
                    draft.remove("stockId");
                }
                if (draft.has("unitId") &&
                        !available(host, "unit",
                                draft.optString("unitId"))) {
                    draft.remove("unitId");
                }
            }
        }
        // The resolved values are written back at the top level, so patch(), matches() and
        // selectionRoute() can read them without the prepared fallback.
        put(copy, "tool", tool);
        put(copy, "args", NativeJson.copy(sealedArgs));
        put(copy, "scope", NativeJson.copy(scope));
        put(copy, "operationId", operation);
        put(copy, "prepared", NativeJson.copy(prepared));
        // Route and topic are derived from the pruned args, so they agree with the args stored in
        // the result.
        put(copy, "entryRoute", proofRoute(host, tool, sealedArgs));
        put(copy, "proofTopic", proofTopic(tool, sealedArgs));
        return copy;
    }

    /**
     * Tells whether a screen route belongs to a sealed request. A request without args never
     * matches any route.
     */
    static boolean matches(JSONObject request, String route) {
        if (request == null || route == null) return false;
        String tool = request.optString("tool");
        JSONObject args = request.optJSONObject("args");
        if (args == null) return false;
        String record = recordKind(tool, args);
        String recordId = args.optString("recordId");
        if (RECORDS.contains(record)) {
            // The limit of 3 keeps any colons inside the record id in the third part.
            String[] parts = route.split(":", 3);
            if (parts.length < 2 || !parts[0].equals("edit") ||
                    !parts[1].equals(record)) return false;
            // With no recordId, any edit route of the same kind matches, including unit or stock
            // forms such as "edit:fuel:@U1".
            return recordId.isBlank() ||
                    parts.length == 3 && parts[2].equals(recordId);
        }
        String planning = planningKind(tool, args);
        // Any non-blank planning kind takes this branch, even one outside the four kinds
        // proofRoute accepts.
        if (!planning.isBlank()) {
            // A known planning id must match the edit route exactly. Without one, edit and
            // finalize accept any planning edit route and other tools only the new route of their
            // kind.
            if (!recordId.isBlank()) {
                return route.equals("planning:edit:" + recordId);
            }
            if (Set.of("planning.edit", "planning.finalize").contains(tool)) {
                return route.startsWith("planning:edit:");
            }
            return route.equals("planning:new:" + planning);
        }
        String field = fieldKind(tool, args);
        if (!field.isBlank()) {
            if (!recordId.isBlank()) {
                return route.equals(
                        "field:edit:" + field + ":" + recordId);
            }
            // Without a recordId, both the id-less form route and any id route of that field kind
            // match.
            return route.equals("field:edit:" + field) ||
                    route.startsWith("field:edit:" + field + ":");
        }
        String transfer = args.optString("transferId");
        String supplyRequest = args.optString("requestId");
        switch (tool) {
            case "supply.request":
                return route.equals("supply:request-edit:new");
            case "supply.request_edit":
            case "supply.request_ready":
                return route.startsWith("supply:request-edit:") &&
                        (supplyRequest.isBlank() ||
                                route.equals("supply:request-edit:" +
                                        supplyRequest));
            case "supply.do":
                return route.equals("supply:transfer-edit:new");
            case "supply.do_edit":
                return route.startsWith("supply:transfer-edit:") &&
                        (transfer.isBlank() ||
                                route.equals("supply:transfer-edit:" +
                                        transfer));
            case "supply.from_request":
                return route.startsWith("supply:request-do:") &&
                        (supplyRequest.isBlank() ||
                                route.equals("supply:request-do:" +
                                        supplyRequest));
            // The transfer id is compared against the part before "~", and the status as a suffix.
            // For example, "supply:event:T2~dispatched" matches transferId "T2" with status
            // "dispatched".
            case "supply.event":
                return route.startsWith("supply:event:") &&
                        (transfer.isBlank() ||
                                route.substring("supply:event:".length())
                                        .split("~", 2)[0].equals(transfer)) &&
                        (args.optString("status").isBlank() ||
                                route.endsWith("~" + args.optString("status")));
            // Same scheme as events, with the receipt id as the optional suffix after "~".
            case "supply.receive":
                return route.startsWith("supply:receive:") &&
                        (transfer.isBlank() ||
                                route.substring("supply:receive:".length())
                                        .split("~", 2)[0].equals(transfer)) &&
                        (args.optString("receiptId").isBlank() ||
                                route.endsWith("~" + args.optString("receiptId")));
            case "supply.stocktake":
                return route.equals("supply:count-edit:new");
            case "supply.reconcile":
                // Reconcile also accepts the review-source route, and the count id is matched as
                // the last ":" segment.
                return (route.startsWith("supply:review-edit:") ||
                        route.startsWith("supply:review-source:")) &&
                        (args.optString("countId").isBlank() ||
                                route.endsWith(":" + args.optString("countId")));
        }
        // Tools without a form route never match.
        return false;
    }

    /**
     * Turns a detail route picked from a list into the matching edit route, but only when the
     * stored item fits the tool, site, kind or status and any requested id. Otherwise the route is
     * returned unchanged.
     */
    static String selectionRoute(
            NativeFeatureHost host,
            JSONObject request,
            String route) {
        if (request == null || route == null) return route;
        String tool = request.optString("tool");
        JSONObject args = request.optJSONObject("args");
        if (args == null) return route;
        // host and its store are used without a null check, so a record-edit selection needs a
        // host with a store.
        if (tool.equals("record.edit") && route.startsWith("detail:")) {
            // 7 is the length of "detail:".
            String id = route.substring(7);
            JSONObject found = host.store().get(id);
            if (found != null && found.optString("site").equals(host.site()) &&
                    found.optString("kind").equals(args.optString("kind")) &&
                    (args.optString("recordId").isBlank() ||
                            args.optString("recordId").equals(id))) {
                // The route's kind comes from the stored record, which has already been checked to
                // equal the requested kind.
                return "edit:" + found.optString("kind") + ":" + id;
            }
        }
        if (Set.of("planning.edit", "planning.finalize").contains(tool) &&
                route.startsWith("planning:detail:")) {
            String id = route.substring("planning:detail:".length());
            // The planning lookup is scoped to this site by NativePlanning.get, so no separate
            // site comparison is made.
            JSONObject found = NativePlanning.get(
                    host.store(), host.site(), id);
            if (found != null &&
                    found.optString("kind").equals(
                            planningKind(tool, args)) &&
                    (args.optString("recordId").isBlank() ||
                            args.optString("recordId").equals(id))) {
                return "planning:edit:" + id;
            }
        }
        if (tool.equals("field.edit") &&
                route.startsWith("field:detail:")) {
            String id = route.substring("field:detail:".length());
            // As with planning, NativeField.get is given the site, and the stored kind must equal
            // the field kind requested.
            JSONObject found = NativeField.get(
                    host.store(), host.site(), id);
            if (found != null && found.optString("kind").equals(
                    fieldKind(tool, args)) &&
                    (args.optString("recordId").isBlank() ||
                            args.optString("recordId").equals(id))) {
                return "field:edit:" + found.optString("kind") + ":" + id;
            }
        }
        if (tool.equals("supply.do_edit") &&
                route.startsWith("supply:transfer:")) {
            String id = route.substring("supply:transfer:".length());
            JSONObject found = new NativeSupply(host.store()).get(id);
            // Only transfers at this site that are still in "draft" or "prepared" status open in
            // the editor.
            if (found != null && found.optString("site").equals(host.site()) &&
                    Set.of("draft", "prepared").contains(
                            found.optString("status")) &&
                    (args.optString("transferId").isBlank() ||
                            args.optString("transferId").equals(id))) {
                return "supply:transfer-edit:" + id;
            }
        }
        if (Set.of("supply.request_edit", "supply.from_request")
                .contains(tool) &&
                route.startsWith("supply:request:")) {
            String id = route.substring("supply:request:".length());
            JSONObject found = new NativeSupply(host.store()).get(id);
            if (found != null && (args.optString("requestId").isBlank() ||
                    args.optString("requestId").equals(id))) {
                if (tool.equals("supply.request_edit") &&
                        found.optString("site").equals(host.site()) &&
                        found.optString("status").equals("draft")) {
                    return "supply:request-edit:" + id;
                }
                // Unlike the draft edit branch above, this branch does not compare the request's
                // site with this host.
                if (tool.equals("supply.from_request") &&
                        found.optString("status").equals("requested")) {
                    return "supply:request-do:" + id;
                }
            }
        }
        if (tool.equals("supply.request_ready") &&
                route.startsWith("supply:request:")) {
            String id = route.substring("supply:request:".length());
            JSONObject found = new NativeSupply(host.store()).get(id);
            // Marking a request ready uses the same draft editor route as editing it.
            if (found != null && found.optString("site").equals(host.site()) &&
                    found.optString("status").equals("draft") &&
                    (args.optString("requestId").isBlank() ||
                            args.optString("requestId").equals(id))) {
                return "supply:request-edit:" + id;
            }
        }
        if (Set.of("supply.event", "supply.receive").contains(tool) &&
                route.startsWith("supply:transfer:")) {
            String id = route.substring("supply:transfer:".length());
            JSONObject found = new NativeSupply(host.store()).get(id);
            if (found != null && (args.optString("transferId").isBlank() ||
                    args.optString("transferId").equals(id))) {
                // Receiving is checked against the target site and needs status "dispatched".
                // Events are checked against the source site and need a status argument.
                if (tool.equals("supply.receive") &&
                        found.optString("targetSite").equals(host.site()) &&
                        found.optString("status").equals("dispatched")) {
                    return "supply:receive:" + id +
                            (args.optString("receiptId").isBlank()
                                    ? ""
                                    : "~" + args.optString("receiptId"));
                }
                if (tool.equals("supply.event") &&
                        found.optString("site").equals(host.site()) &&
                        !args.optString("status").isBlank()) {
                    return "supply:event:" + id + "~" +
                            args.optString("status");
                }
            }
        }
        if (tool.equals("supply.reconcile") &&
                route.startsWith("supply:count:")) {
            String id = route.substring("supply:count:".length());
            JSONObject found = new NativeSupply(host.store()).get(id);
            // Only counts at this site with status "recorded" move to the review editor.
            if (found != null && found.optString("site").equals(host.site()) &&
                    found.optString("status").equals("recorded") &&
                    (args.optString("countId").isBlank() ||
                            args.optString("countId").equals(id))) {
                return "supply:review-edit:" + id;
            }
        }
        // A route that fits none of the rules comes back unchanged, so the caller keeps showing
        // the selected detail.
        return route;
    }

    /**
     * FIXED keys are always read-only. Prepared fields marked readonly and every "check" field are
     * added, so checkboxes are never set from assistant input.
     */
    private static Set<String> readonly(JSONObject request) {
        // A prepared field without a key adds "" to the set, which blocks only an empty key.
        Set<String> out = new HashSet<>(FIXED);
        JSONObject prepared = request.optJSONObject("prepared");
        JSONArray fields = prepared == null
                ? null : prepared.optJSONArray("fields");
        for (int i = 0; fields != null && i < fields.length(); i++) {
            JSONObject field = fields.optJSONObject(i);
            if (field != null && (field.optBoolean("readonly") ||
                    field.optString("type").equals("check"))) {
                out.add(field.optString("key"));
            }
        }
        return out;
    }

    /**
     * Builds the field values to apply to a form: prepared-body values first, then string values
     * from args on top. Expects args to be present, as checked() guarantees.
     */
    static JSONObject patch(JSONObject request) {
        // Args must be present, otherwise reading the body below throws NullPointerException.
        JSONObject args = request.optJSONObject("args");
        JSONObject prepared = request.optJSONObject("prepared");
        JSONObject preparedBody = prepared == null
                ? null : prepared.optJSONObject("body");
        // Keys written later replace earlier ones, so string values from args override the
        // prepared body.
        JSONObject out = new JSONObject();
        Set<String> readonly = readonly(request);
        String tool = request.optString("tool");
        // Edit-style tools skip the prepared body, so their values start from the fresh record
        // passed to merge() and only explicit args change them.
        if (preparedBody != null && !Set.of(
                "record.edit", "field.edit", "planning.edit",
                "planning.finalize", "supply.do_edit",
                "supply.request_edit").contains(tool)) {
            Iterator<String> keys = preparedBody.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // FIXED, geometry, "assistant"-prefixed and "_"-prefixed keys never leave the
                // prepared body. Readonly prepared fields are not filtered at this step.
                if (!FIXED.contains(key) && !geometry(key) &&
                        !key.startsWith("assistant") &&
                        !key.startsWith("_")) {
                    put(out, key, preparedBody.opt(key));
                }
            }
        }
        JSONObject body = args.optJSONObject("body");
        // When args carry a body, only that body is read, so top-level keys such as recordId or
        // kind never reach the patch.
        if (body != null) args = body;
        // checked() may already have removed stockId or unitId from args when the id is not a
        // choice at this site. Dropping them here when args lack them or leave them blank keeps
        // the prepared body from putting the rejected id back.
        if (request.optString("tool").equals("record.create")) {
            // sourceActivityId is dropped the same way when args lack it or leave it blank.
            for (String stale : List.of(
                    "stockId", "unitId", "sourceActivityId")) {
                if (!args.has(stale) ||
                        args.optString(stale).isBlank()) {
                    out.remove(stale);
                }
            }
        }
        Iterator<String> keys = args.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Only String values from args are taken, so numbers, booleans and nested objects
            // never reach the form. Routing and control keys such as recordId or transferId are
            // also excluded.
            if (!readonly.contains(key) && !geometry(key) &&
                    !Set.of("recordId", "kind", "reason", "mode",
                            "itemCount", "transferId", "requestId",
                            "targetMode", "planKey", "jobKey",
                            "saveMode", "sourceReviewed").contains(key) &&
                    !key.startsWith("assistant") && !key.startsWith("_") &&
                    args.opt(key) instanceof String) {
                put(out, key, args.opt(key));
            }
        }
        for (String key : List.of(
                "sourceSnapshot", "sourceFingerprint",
                "unitSnapshot", "stockSnapshot",
                "sharedReferenceProofs", "operationalSourceProofs")) {
            // Snapshot and proof keys survive only if the prepared body carried them, so args
            // alone can never supply them, even as plain strings.
            if (preparedBody == null || !preparedBody.has(key)) {
                out.remove(key);
            }
        }
        return out;
    }

    /**
     * Starts from the fresh record and applies only patch keys that are in allowed, are not
     * geometry and are not read-only.
     */
    static JSONObject merge(
            JSONObject fresh,
            JSONObject request,
            Set<String> allowed) {
        JSONObject merged = NativeJson.copy(fresh);
        // The patch is computed once, and the loop only decides which of its keys to write.
        JSONObject patch = patch(request);
        Iterator<String> keys = patch.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (allowed.contains(key) && !geometry(key) &&
                    !readonly(request).contains(key)) {
                JSONObject args = request.optJSONObject("args");
                JSONObject body = args == null
                        ? null : args.optJSONObject("body");
                // Matching patch(), the body inside args is read when present, so "named in args"
                // means named in that body.
                if (body != null) args = body;
                Object value = patch.opt(key);
                // A blank string from the prepared body must not wipe a value the fresh record
                // already holds. Only a key named in args itself can clear a field to blank.
                if (value instanceof String &&
                        ((String) value).isBlank() &&
                        fresh.has(key) &&
                        (args == null || !args.has(key))) {
                    continue;
                }
                put(merged, key, value);
            }
        }
        return merged;
    }

    static String reason(JSONObject request) {
        // Requires an args object on the request.
        return request.optJSONObject("args").optString("reason");
    }

    /**
     * Case-insensitive match on labels starting with "simpan". A null label is false.
     */
    static boolean saveLabel(String text) {
        String label = text == null
                ? "" : text.toLowerCase(Locale.ROOT);
        return label.startsWith("simpan");
    }

    static String reviewText(View root, String topic) {
        // The entries are read from the UI snapshot of the current view for the given topic, not
        // from the request.
        JSONObject snapshot = NativeAssistantUiBridge
                .snapshot(root, topic).publicState();
        JSONArray entries = snapshot.optJSONArray("entries");
        StringBuilder out = new StringBuilder(
                "Periksa isian pada halaman ini sebelum disimpan.\n");
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            // Only fill, choose and checkbox entries are listed. Blank values are shown as not
            // filled.
            if (!Set.of("fill_text", "choose_option", "set_checked")
                    .contains(entry.optString("type"))) continue;
            String value = entry.optString("value");
            if (value.isBlank()) value = "Belum diisi";
            // Output stops before it would pass 128000 characters, and a note says the remaining
            // details are on the form.
            if (out.length() + value.length() > 128000) {
                out.append("\nRincian lain tetap terlihat pada formulir.");
                break;
            }
            out.append("\n").append(entry.optString("label"))
                    .append(": ").append(value);
        }
        // This closing note is always appended, including after the output has been cut short.
        out.append("\n\nLokasi, sumber, foto dan pilihan pada formulir tetap diperiksa oleh aplikasi saat menyimpan.");
        return out.toString();
    }
}
