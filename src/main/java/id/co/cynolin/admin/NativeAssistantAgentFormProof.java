/*
 * Records a fingerprint of each source row of a form before an assistant-driven save, and later
 * checks the live rows against that snapshot. before() validates and hashes the rows, writes the
 * full snapshot to secure account storage, and returns a three-key handle. validateBinding84,
 * changedSince84 and completed87 each turn that handle back into the stored snapshot through
 * read(). validateBinding84 checks that the handle fits a topic and route. changedSince84 lists
 * rows that are new, changed or gone. completed87 confirms that one saved row is newer than its
 * snapshot. Attendance topics and routes are handed to NativeAssistantAttendanceProof; all other
 * paths run while holding the site's lease lock and recheck the captured scope.
 */
package id.co.cynolin.admin;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Captures a form's source rows before an assistant-driven save and compares them afterwards. */
final class NativeAssistantAgentFormProof {
    /**
     * Caps both the captured snapshot and the live list that is compared later; going over the cap
     * fails the operation rather than truncating the list.
     */
    private static final int MAX_ROWS = 500;
    /**
     * Limit on the UTF-8 size of the serialized snapshot: 480 * 1024 = 491,520 bytes.
     */
    private static final int MAX_BYTES = 480 * 1024;
    /**
     * Snapshot lifetime in milliseconds: 7 * 24 * 60 * 60 * 1000 = 604,800,000, which is seven
     * days.
     */
    private static final long TTL = 7L * 24 * 60 * 60 * 1000;

    private NativeAssistantAgentFormProof() {
    }

    /**
     * Builds a JSON object from alternating key and value arguments by delegating to
     * NativeSupply.obj.
     */
    private static JSONObject obj(Object... pairs) {
        return NativeSupply.obj(pairs);
    }

    /**
     * Each validation in this class goes through here, so a false condition aborts the whole
     * operation with the given user-facing message.
     */
    private static void need(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }

    /**
     * Maps an assistant topic to the kind stored on rows. Most topics map to themselves;
     * "progress" becomes "physical", "do" becomes "transfer" and "spare" becomes "stock". Unknown
     * topics give "", which supported() rejects. A null topic would fail in the switch, so callers
     * test for null first.
     */
    private static String kind(String topic) {
        return switch (topic) {
            case "support", "materialStock", "opname", "profile", "constraint", "qc", "job", "fuel",
                    "note", "unit", "stock", "material", "maintenance", "reconciliation", "stocktake",
                    "operation" -> topic;
            case "progress" -> "physical";
            case "retase", "movement", "plan", "assignment", "request" -> topic;
            case "do" -> "transfer";
            case "spare" -> "stock";
            default -> "";
        };
    }

    /**
     * Classifies a route by its prefix into the family whose store lists and fetches its rows.
     * Unmatched routes give "", which no family check accepts.
     */
    private static String family(String route) {
        if (route.startsWith("planning:")) return "planning";
        if (route.startsWith("field:")) return "field";
        if (route.startsWith("supply:")) return "supply";
        if (route.startsWith("edit:") || route.startsWith("list:") || route.equals("spareparts:home")
                || route.startsWith("pick-unit:") || route.equals("pick-stock")) return "record";
        return "";
    }

    /**
     * Only these family and kind pairs can carry a proof. For example, "supply" with "plan" is
     * false even though "plan" is a known kind.
     */
    private static boolean supported(String family, String kind) {
        return switch (family) {
            case "supply" -> Set.of("transfer", "request", "stocktake", "reconciliation").contains(kind);
            case "field" -> NativeField.KINDS.contains(kind);
            case "planning" -> Set.of("plan", "physical", "assignment", "retase").contains(kind);
            case "record" -> Set.of("unit", "stock", "operation", "fuel", "maintenance", "note",
                    "constraint", "movement").contains(kind);
            default -> false;
        };
    }

    /**
     * Lists the rows of one kind for the current site through the store that owns the family. The
     * record family is also filtered by the host's department.
     */
    private static JSONArray rows(NativeFeatureHost host, String family, String kind) {
        return switch (family) {
            case "supply" -> new NativeSupply(host.store()).list(kind, host.site());
            case "field" -> NativeField.list(host.store(), host.site(), kind);
            case "planning" -> NativePlanning.list(host.store(), host.site(), kind);
            case "record" -> host.store().list(kind, host.site(), host.department());
            default -> throw new IllegalArgumentException("Jenis formulir belum didukung.");
        };
    }

    /**
     * Fetches one row by id from the family's store. Unlike rows(), an unknown family gives null
     * instead of throwing.
     */
    private static JSONObject get(NativeFeatureHost host, String family, String id) {
        return switch (family) {
            case "supply" -> new NativeSupply(host.store()).get(id);
            case "field" -> NativeField.get(host.store(), host.site(), id);
            case "planning" -> NativePlanning.get(host.store(), host.site(), id);
            case "record" -> host.store().get(id);
            default -> null;
        };
    }

    /**
     * Accepts an optional "reconcile:" or "request-do:" prefix followed by 1 to 160 characters.
     * The first character must be a letter or digit, and the rest may also use dot, underscore or
     * hyphen.
     */
    private static boolean identifier(String id) {
        return id != null && id.matches("(?:(?:reconcile|request-do):)?[A-Za-z0-9][A-Za-z0-9._-]{0,159}");
    }

    /** Whether the topic can be bound to a proof for the given entry route. */
    static boolean supportsBinding84(String topic, String route) {
        // Attendance is checked before the null guard, so the attendance helper sees the raw
        // route.
        if ("attendance".equals(topic))
            return NativeAssistantAttendanceProof.supportsBinding(topic, route);
        if (topic == null || route == null) return false;
        String family = family(route), kind = kind(topic);
        if (!supported(family, kind)) return false;
        // The -1 limit keeps trailing empty segments, so "edit:" splits into two parts, the second
        // one empty.
        String[] parts = route.split(":", -1);
        if (family.equals("record")) {
            if (route.equals("pick-stock")) return kind.equals("movement");
            if (route.equals("spareparts:home")) return kind.equals("stock");
            // Generic record routes must name the kind as their second segment; for example,
            // "list:unit" binds to topic "unit" but not to "note".
            return parts.length >= 2 && parts[1].equals(kind);
        }
        // Planning "new" and "list" routes must name the kind in the third segment; other planning
        // route shapes fall through to the final true.
        if (family.equals("planning") && parts.length >= 3
                && Set.of("new", "list").contains(parts[1])) return parts[2].equals(kind);
        // Field routes bind either as "field:edit:<kind>" or as "field:<kind>"; shapes that match
        // neither fall through to true.
        if (family.equals("field")) {
            if (parts.length >= 3 && parts[1].equals("edit")) return parts[2].equals(kind);
            if (parts.length >= 2 && NativeField.KINDS.contains(parts[1])) return parts[1].equals(kind);
        }
        // Every supply route must match one of the sections below, otherwise binding is refused.
        if (family.equals("supply") && parts.length >= 2) {
            if (Set.of("request-edit", "requests", "request").contains(parts[1]))
                return kind.equals("request");
            if (Set.of("transfer-edit", "transfers", "transfer", "request-do",
                    "event", "receive").contains(parts[1])) return kind.equals("transfer");
            if (parts[1].equals("counts")) return Set.of("stocktake", "reconciliation").contains(kind);
            if (Set.of("count-edit", "count").contains(parts[1])) return kind.equals("stocktake");
            if (Set.of("review-edit", "review").contains(parts[1]))
                return kind.equals("reconciliation");
            return false;
        }
        // Reached only by planning and field routes that passed supported() but none of the shape
        // checks above.
        return true;
    }

    /**
     * Only a proofId and a fingerprint of the stored snapshot go back to the caller; the row data
     * itself stays in secure storage.
     */
    static JSONObject before(NativeFeatureHost host, String topic, String route) throws Exception {
        if ("attendance".equals(topic)) return NativeAssistantAttendanceProof.before(host, route);
        need(topic != null && route != null, "Pilih formulir pekerjaan yang hendak dibuka.");
        String family = family(route), kind = kind(topic);
        need(supportsBinding84(topic, route), "Bukti penyimpanan untuk formulir ini belum tersedia.");
        // The scope is captured before taking the lock and rechecked inside it and again just
        // before the write, so a scope change while waiting fails instead of storing the snapshot
        // under a stale scope.
        JSONObject scope = NativeAssistantAgentTools.captureScope(host);
        NativeAssistantAgentTools.requireRoute(host, route, false);
        // The proofId is random and also names the storage key, so each call writes a separate
        // snapshot.
        String proofId = UUID.randomUUID().toString();
        // Locks on the site's lease object so that capture, comparison and completion checks on
        // the same store and site do not overlap.
        synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) {
            NativeAssistantAgentTools.requireScope(host, scope);
            JSONArray source = rows(host, family, kind), stored = new JSONArray();
            need(source.length() <= MAX_ROWS, "Lebih dari 500 catatan pada formulir ini. Selesaikan melalui menu asli tanpa menandai langkah otomatis.");
            // Collects ids so that a duplicate anywhere in the source list fails the capture.
            Set ids = new HashSet<>();
            for (int index = 0; index < source.length(); index++) {
                JSONObject row = source.optJSONObject(index);
                // Every listed row is validated, including rows of other sites that are not
                // stored. One bad row aborts the whole capture.
                need(row != null && identifier(row.optString("id")) && ids.add(row.optString("id"))
                        && kind.equals(row.optString("kind")), "Daftar sumber formulir belum dapat diperiksa.");
                // Only rows of the current site are recorded in the proof.
                if (host.site().equals(row.optString("site")))
                    stored.put(obj("id", row.optString("id"), "hash", NativeJson.fingerprint(row),
                            "revision", row.optInt("revision"), "status", row.optString("status")));
            }
            // This stored shape is what read() later requires: schema 1, this type string, the
            // same proofId, createdAt and a rows array.
            JSONObject proof = obj("schema", 1, "type", "agent-form-before-v1", "proofId", proofId,
                    "scope", scope, "topic", topic, "family", family, "kind", kind, "entryRoute", route,
                    "createdAt", System.currentTimeMillis(), "rows", stored);
            // The size is measured on the serialized JSON after it is built, so the row cap alone
            // does not guarantee the snapshot fits.
            need(proof.toString().getBytes(StandardCharsets.UTF_8).length <= MAX_BYTES, "Daftar sumber terlalu besar untuk pemeriksaan otomatis.");
            NativeAssistantAgentTools.requireScope(host, scope);
            // The key combines "formproof", the captured scope and the proofId, so the snapshot
            // can only be found again from the same scope.
            NativeAccountSecure.write(host.store().context(), NativeAssistantAgentTools.namespace(
                    "formproof", scope, proofId), proof);
            // sourceHash covers the whole stored snapshot. If that stored JSON is altered later,
            // its fingerprint no longer matches and read() rejects the handle.
            return obj("schema", 1, "proofId", proofId, "sourceHash", NativeJson.fingerprint(proof));
        }
    }

    /**
     * Confirms that an existing handle was captured for exactly this topic and entry route, and
     * that the route is still permitted.
     */
    static void validateBinding84(NativeFeatureHost host, JSONObject proof, String topic,
            String route) throws Exception {
        if ("attendance".equals(topic)) {
            NativeAssistantAttendanceProof.validateBinding(host, proof, topic, route);
            return;
        }
        // Also rejects null topic or route before topic.equals below could fail.
        need(supportsBinding84(topic, route), "Formulir tujuan belum mempunyai bukti penyimpanan yang sesuai.");
        synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) {
            JSONObject binding = read(host, proof);
            // family and kind are recomputed from the given route and topic rather than trusted
            // from the snapshot, so all four values must agree.
            need(topic.equals(binding.optString("topic")) && route.equals(binding.optString("entryRoute"))
                    && family(route).equals(binding.optString("family"))
                    && kind(topic).equals(binding.optString("kind")),
                    "Bukti formulir berasal dari halaman atau pekerjaan lain.");
            NativeAssistantAgentTools.requireRoute(host, route, false);
        }
    }

    /**
     * Turns a three-key handle into its stored snapshot, checking handle shape, storage lookup,
     * fingerprint, scope, age and row cap in that order.
     */
    private static JSONObject read(NativeFeatureHost host, JSONObject proof) throws Exception {
        // The handle must have exactly three keys, schema 1, a proofId accepted by accountId, and
        // a sourceHash of 64 lowercase hex characters.
        need(proof != null && proof.length() == 3 && proof.optInt("schema") == 1
                && NativeAccountStorage.accountId(proof.optString("proofId"))
                && proof.optString("sourceHash").matches("[a-f0-9]{64}"), "Bukti asal formulir belum lengkap.");
        // Together with the length check, this pins the key set to exactly schema, proofId and
        // sourceHash.
        for (Iterator<String> keys = proof.keys(); keys.hasNext(); )
            need(Set.of("schema", "proofId", "sourceHash").contains(keys.next()), "Bukti asal formulir berubah.");
        // The lookup uses the current scope, so a handle made under another scope finds nothing
        // and fails the next check.
        JSONObject scope = NativeAssistantAgentTools.captureScope(host);
        JSONObject stored = NativeAccountSecure.read(host.store().context(), NativeAssistantAgentTools.namespace(
                "formproof", scope, proof.optString("proofId")));
        // Recomputes the fingerprint of the stored snapshot and compares it to the handle, so an
        // edited snapshot or a mismatched handle is refused.
        need(stored != null && stored.optInt("schema") == 1 && stored.optString("type").equals("agent-form-before-v1")
                && proof.optString("proofId").equals(stored.optString("proofId"))
                && proof.optString("sourceHash").equals(NativeJson.fingerprint(stored)),
                "Bukti asal tidak ditemukan pada ruang kerja ini. Periksa formulir melalui menu asli.");
        // The scope saved in the snapshot must still be the current one.
        NativeAssistantAgentTools.requireScope(host, stored.optJSONObject("scope"));
        long created = stored.optLong("createdAt"), now = System.currentTimeMillis();
        // Allows createdAt up to 300,000 ms (five minutes) in the future and at most seven days in
        // the past. A snapshot created eight days ago fails here.
        need(created > 0 && created <= now + 5 * 60 * 1000 && now - created <= TTL,
                "Bukti formulir sudah kedaluwarsa. Periksa hasil tersimpan melalui menu asli.");
        need(stored.optJSONArray("rows") != null && stored.optJSONArray("rows").length() <= MAX_ROWS,
                "Daftar bukti formulir belum sah.");
        return stored;
    }

    /**
     * Pulls the saved record id out of a target route, or returns "" when the route does not fit
     * the family, which makes completed87 return null.
     */
    private static String resultId(String family, String kind, String route) {
        if (family.equals("supply")) {
            String section = switch (kind) {
                case "request" -> "request";
                case "stocktake" -> "count";
                case "reconciliation" -> "review";
                default -> "transfer";
            };
            // Uses the same section names as supplySection. For kind "request",
            // "supply:request:abc" yields "abc"; the remainder may itself contain colons.
            String prefix = "supply:" + section + ":";
            if (!route.startsWith(prefix)) return "";
            String id = route.substring(prefix.length());
            // Reconciliation rows are stored with a "reconcile:" prefix that supply routes may
            // omit. For example, "supply:review:42" yields "reconcile:42". addChanged strips the
            // prefix again when it builds a route.
            if (kind.equals("reconciliation") && !id.startsWith("reconcile:"))
                id = "reconcile:" + id;
            return identifier(id) ? id : "";
        }
        String[] parts = route.split(":", -1);
        if (family.equals("record")) {
            // Record targets must be exactly "detail:<id>".
            return parts.length == 2 && parts[0].equals("detail") && identifier(parts[1]) ? parts[1] : "";
        }
        // Planning and field targets must be exactly "<family>:detail:<id>", for example
        // "planning:detail:p1".
        return parts.length == 3 && parts[0].equals(family) && parts[1].equals("detail") && identifier(parts[2])
                ? parts[2] : "";
    }

    /** The exact non-entry route families a callback for this opened row may legitimately use. */
    private static boolean callback(String family, String kind, String route, String id) {
        String[] parts = route.split(":", -1);
        return switch (family) {
            case "supply" -> supplyCallback(kind, route, id);
            // Field callbacks are "field:edit:<kind>", optionally with a fourth segment that is
            // blank or the opened id; "field:edit:fuel:" passes because the fourth segment is
            // empty.
            case "field" -> (parts.length == 3 || parts.length == 4)
                    && parts[0].equals("field") && parts[1].equals("edit") && parts[2].equals(kind)
                    && (parts.length == 3 || parts[3].isBlank() || parts[3].equals(id));
            // && binds tighter than ||, so this accepts either "planning:edit:<id>" or
            // "planning:new:<kind>" with three or five segments.
            case "planning" -> parts.length == 3 && parts[0].equals("planning")
                    && parts[1].equals("edit") && parts[2].equals(id)
                    || (parts.length == 3 || parts.length == 5) && parts[0].equals("planning")
                    && parts[1].equals("new") && parts[2].equals(kind);
            // Record callbacks are "edit:<kind>", optionally with a third segment that is blank,
            // starts with "@", or equals the opened id.
            case "record" -> (parts.length == 2 || parts.length == 3)
                    && parts[0].equals("edit") && parts[1].equals(kind)
                    && (parts.length == 2 || parts[2].isBlank() || parts[2].startsWith("@")
                    || parts[2].equals(id));
            default -> false;
        };
    }

    /** Supply callback routes accepted for a saved row; list routes are refused. */
    private static boolean supplyCallback(String kind, String route, String id) {
        // The limit of 3 keeps any further colons inside the third part, so prefixed ids such as
        // "request-do:x" stay whole.
        String[] parts = route.split(":", 3);
        if (parts.length != 3 || !parts[0].equals("supply")) return false;
        // Text after the first "~" is ignored; for example, "supply:transfer-edit:42~a" targets
        // "42".
        String target = parts[2].split("~", -1)[0];
        return switch (kind) {
            case "transfer" -> switch (parts[1]) {
                case "event", "receive" -> target.equals(id);
                case "transfer-edit" -> (target.equals("new") || target.equals(id));
                // request-do callbacks only need a well-formed identifier and are not tied to the
                // opened id.
                case "request-do" -> identifier(target);
                default -> false;
            };
            case "request" -> parts[1].equals("request-edit") && (target.equals("new") || target.equals(id));
            case "stocktake" -> parts[1].equals("count-edit") && (target.equals("new") || target.equals(id));
            // Accepts the reconciliation id either in full or without its "reconcile:" prefix.
            case "reconciliation" -> parts[1].equals("review-edit")
                    && (target.equals(id) || ("reconcile:" + target).equals(id));
            default -> false;
        };
    }

    /**
     * Supply requests may be draft or requested; other supply kinds follow the transfer and count
     * statuses; every other family accepts only saved or draft.
     */
    private static boolean statusAllowed(String family, String kind, String status) {
        if (family.equals("supply")) return (kind.equals("request") ? Set.of("draft", "requested")
                : Set.of("draft", "prepared", "dispatched", "arrived", "handed_over", "recorded")).contains(status);
        return Set.of("saved", "draft").contains(status);
    }

    /**
     * Gives the route section for a supply kind, matching the prefixes that resultId parses, so
     * routes built by addChanged can be read back there.
     */
    private static String supplySection(String kind) {
        return switch (kind) {
            case "request" -> "request";
            case "stocktake" -> "count";
            case "reconciliation" -> "review";
            default -> "transfer";
        };
    }

    /** Display title of a row, taken from its status and reference or its title fields. */
    private static String title(JSONObject row, String family, String kind) {
        JSONObject body = row.optJSONObject("body");
        if (family.equals("supply")) {
            String label = switch (kind) {
                case "request" -> "Permintaan";
                case "stocktake" -> "Pemeriksaan stok";
                case "reconciliation" -> "Penyesuaian stok";
                default -> "DO";
            };
            // Any status not listed, including "prepared" and "requested", falls to the default
            // label.
            String status = switch (row.optString("status")) {
                case "dispatched" -> "dikirim";
                case "recorded" -> "tercatat";
                case "arrived" -> "diterima";
                case "handed_over" -> "diserahkan";
                case "draft" -> "draf";
                default -> "disiapkan";
            };
            // A supply title is the kind label, the status label and the reference, separated by a
            // middle dot; the reference falls back to a fixed placeholder when missing.
            return label + " " + status + " \u00B7 " + row.optString("reference", "Tanpa nomor");
        }
        // Other rows use their own title, then the body's title, name, description or unitCode,
        // and finally the kind itself.
        if (!row.optString("title").isBlank()) return row.optString("title");
        if (body == null) return kind;
        return body.optString("title", body.optString("name", body.optString("description",
                body.optString("unitCode", kind))));
    }

    /**
     * Compares live rows with the snapshot and reports candidates, without writing any business
     * data.
     */
    static JSONObject changedSince84(NativeFeatureHost host, JSONObject proof) throws Exception {
        // Attendance handles are recognised by the attendance helper itself before any form
        // snapshot is read.
        if (NativeAssistantAttendanceProof.owns(host, proof))
            return NativeAssistantAttendanceProof.changedSince(host, proof);
        synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) {
            JSONObject binding = read(host, proof);
            String family = binding.optString("family"), kind = binding.optString("kind");
            NativeAssistantAgentTools.requireRoute(host, binding.optString("entryRoute"), false);
            JSONArray before = binding.optJSONArray("rows"), rows = rows(host, family, kind),
                    changed = new JSONArray();
            need(rows.length() <= MAX_ROWS, "Lebih dari 500 catatan perlu diperiksa. Buka daftar catatan asli sebelum mengulangi penyimpanan.");
            // Maps each snapshot id to its stored entry; insertion order keeps missing ids in
            // capture order.
            Map old = new LinkedHashMap<>();
            for (int index = 0; index < before.length(); index++) {
                JSONObject row = before.optJSONObject(index);
                // put returns the previous value, so a duplicate id inside the stored snapshot
                // fails here.
                need(row != null && identifier(row.optString("id")) && old.put(row.optString("id"), row) == null,
                        "Bukti daftar awal belum dapat diperiksa.");
            }
            Set seen = new HashSet(); int count = 0, checked = 0;
            for (int index = 0; index < rows.length(); index++) {
                JSONObject row = rows.optJSONObject(index);
                // Every live row is validated for id and kind before rows of other sites are
                // skipped.
                need(row != null && identifier(row.optString("id")) && kind.equals(row.optString("kind")),
                        "Daftar catatan asli belum dapat diperiksa.");
                if (!host.site().equals(row.optString("site"))) continue;
                String id = row.optString("id");
                // Only current-site ids are tracked, and a repeated one aborts the comparison.
                need(seen.add(id), "Identitas catatan sumber ganda.");
                checked++; JSONObject previous = (JSONObject) old.get(id);
                // A row counts as changed when it is absent from the snapshot or its hash or
                // revision differs. For example, snapshot revision 3 against live revision 4 is
                // "changed".
                if (previous == null || !previous.optString("hash").equals(NativeJson.fingerprint(row))
                        || previous.optInt("revision") != row.optInt("revision")) {
                    count++; addChanged(host, changed, row, family, kind, previous == null ? "new" : "changed");
                }
            }
            int missing = 0;
            // Snapshot ids no longer listed are counted both as changed and as missing. They
            // become candidates only if a direct fetch still finds them at this site with the same
            // kind.
            for (Object value : old.keySet()) {
                String id = (String) value;
                if (!seen.contains(id)) {
                    count++; missing++; JSONObject current = get(host, family, id);
                    if (current != null && host.site().equals(current.optString("site")) && kind.equals(
                            current.optString("kind"))) addChanged(host, changed, current, family, kind,
                            "no-longer-listed");
                }
            }
            // The snapshot's scope is checked again just before the result is returned.
            NativeAssistantAgentTools.requireScope(host, binding.optJSONObject("scope"));
            JSONObject result = obj("schema", 1, "status", "observed", "changedCount", count,
                    "missingCount", missing, "checkedRows", checked, "candidates", changed,
                    "completionClaimed", false, "noBusinessWrites", true);
            // Routes here are the list pages of each family, used when no single candidate can be
            // pointed at.
            if (count > 0) {
                String route = family.equals("record") ? "list:" + kind : family.equals("planning")
                        ? "planning:list:" + kind : family.equals("field") ? "field:" + kind
                        : kind.equals("request") ? "supply:requests"
                        : Set.of("stocktake", "reconciliation").contains(kind) ? "supply:counts" : "supply:transfers";
                // A single direct route is given only when the one change survived the access
                // filter in addChanged. count can exceed changed.length() because rows the user
                // may not open are dropped from candidates but still counted.
                if (count == 1 && changed.length() == 1 && missing == 0) {
                    // The candidate route has already passed the access check in addChanged.
                    String unique = changed.optJSONObject(0).optString("route");
                    NativeJson.put(result, "uniqueRoute", unique);
                    NativeJson.put(result, "route", unique);
                } else if (NativeJobAccess.workRoute(host.jobDesk(), host.authorizationJobDesk(),
                        host.manager(), route, host.store(), host.site()))
                    NativeJson.put(result, "route", route);
            }
            return result;
        }
    }

    /**
     * Appends a candidate with a detail route in the form resultId accepts; reconciliation ids
     * lose their "reconcile:" prefix in the route.
     */
    private static void addChanged(NativeFeatureHost host, JSONArray target, JSONObject row,
            String family, String kind, String change) {
        String route = family.equals("record") ? "detail:" + row.optString("id")
                : family.equals("supply") ? "supply:" + supplySection(kind) + ":"
                + (kind.equals("reconciliation") ? row.optString("id").replaceFirst("^reconcile:", "")
                : row.optString("id")) : family + ":detail:" + row.optString("id");
        // Rows whose detail route the user may not open are dropped silently, but the caller has
        // already counted them.
        if (!NativeJobAccess.workRoute(host.jobDesk(), host.authorizationJobDesk(), host.manager(),
                route, host.store(), host.site())) return;
        // Control characters become spaces; titles longer than 240 characters are cut to 240 and
        // end with an ellipsis.
        String title = title(row, family, kind).replaceAll("[\\p{Cntrl}]", " ").trim();
        if (title.length() > 240) title = title.substring(0, 240) + "\u2026";
        target.put(obj("id", row.optString("id"), "route", route, "title", title,
                "revision", row.optInt("revision"), "status", row.optString("status"), "change", change));
    }

    /** Completion check without a supply receipt or operation id. */
    static JSONObject completed(NativeFeatureHost host, JSONObject proof, String route,
            String targetRoute) throws Exception {
        // With no receipt, supplyReceipt accepts only routes that do not expect one, so supply
        // event, receive, count-edit and review-edit callbacks give null.
        return completed87(host, proof, route, targetRoute, null, "");
    }

    static JSONObject completed87(NativeFeatureHost host, JSONObject proof, String route,
            String targetRoute, JSONObject receipt, String operationId) throws Exception {
        // A null route or target gives null rather than an exception.
        if (route == null || targetRoute == null) return null;
        if (route.startsWith("attendance:"))
            return NativeAssistantAttendanceProof.completed(host, proof, route, targetRoute);
        synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) {
            JSONObject binding = read(host, proof);
            String family = binding.optString("family"), kind = binding.optString("kind");
            // The record id comes from the target route; the callback route must then be a
            // permitted edit or action route for that same id.
            String id = resultId(family, kind, targetRoute);
            if (id.isBlank() || !callback(family, kind, route, id)) return null;
            NativeAssistantAgentTools.requireRoute(host, route, false);
            NativeAssistantAgentTools.requireRoute(host, targetRoute, false);
            JSONObject row = get(host, family, id);
            // Receiving a transfer may happen at the destination, so a row whose targetSite is
            // this site is also accepted for "supply:receive:" routes.
            boolean receive = family.equals("supply") && kind.equals("transfer") && route.startsWith("supply:receive:");
            if (row == null || !id.equals(row.optString("id")) || !kind.equals(row.optString("kind"))
                    || !(host.site().equals(row.optString("site")) || receive && host.site().equals(row.optString("targetSite")))
                    || !statusAllowed(family, kind, row.optString("status"))) return null;
            // Supply rows also need a matching receipt, checked in supplyReceipt.
            if (family.equals("supply") && !supplyReceipt(host, row, route, receipt, operationId)) return null;
            JSONArray before = binding.optJSONArray("rows");
            JSONObject oldRow = null;
            // Looks up the snapshot entry for this id; if none is found, the row was created after
            // the capture.
            for (int index = 0; index < before.length(); index++) {
                JSONObject candidate = before.optJSONObject(index);
                if (id.equals(candidate.optString("id"))) { oldRow = candidate; break; }
            }
            String hash = NativeJson.fingerprint(row);
            // A known row must have both a new hash and a higher revision, and a new row needs
            // revision 1 or more. For example, snapshot revision 2 with hash A and live revision 3
            // with hash A gives null.
            if (oldRow != null && (oldRow.optString("hash").equals(hash) || row.optInt(
                    "revision") <= oldRow.optInt("revision")) || oldRow == null && row.optInt("revision") < 1) return null;
            NativeAssistantAgentTools.requireScope(host, binding.optJSONObject("scope"));
            // Flags mark the result as local only, with nothing uploaded or received by a server.
            return obj("schema", 1, "status", row.optString("status"),
                    "sourceStatus", row.optString("status"), "sourceId", id, "recordId", id,
                    "family", family, "kind", kind, "site", host.site(), "route", targetRoute,
                    "revision", row.optInt("revision"), "rowHash", hash,
                    "title", title(row, family, kind), "isDraft", row.optString("status").equals("draft"),
                    "localOnly", true, "noUpload", true, "serverReceived", false, "proofId", binding.optString("proofId"));
        }
    }

    /**
     * Ties a supply save to its operation receipt and, for events and receipts, to the exact child
     * entry recorded by this person and job desk.
     */
    private static boolean supplyReceipt(NativeFeatureHost host, JSONObject row, String route,
            JSONObject receipt, String operationId) {
        // These routes must come with a receipt, and other routes may go without one.
        boolean expected = route.startsWith("supply:event:") || route.startsWith("supply:receive:")
                || route.startsWith("supply:count-edit:") || route.startsWith("supply:review-edit:");
        if (receipt == null) return !expected;
        // The receipt must echo the operation id, schema 1, and the row's id, revision and
        // fingerprint.
        if (operationId.isBlank() || !operationId.equals(receipt.optString("operationId"))
                || receipt.optInt("schema") != 1 || !row.optString("id").equals(receipt.optString("recordId"))
                || row.optInt("revision") != receipt.optInt("revision")
                || !NativeJson.fingerprint(row).equals(receipt.optString("rowHash"))) return false;
        String action = receipt.optString("action");
        // Routes that expect a receipt fix its action, and other routes accept any action.
        String required = route.startsWith("supply:event:") ? "event"
                : route.startsWith("supply:receive:") ? "receive"
                : route.startsWith("supply:count-edit:") ? "stocktake"
                : route.startsWith("supply:review-edit:") ? "reconcile" : "";
        if (!required.isBlank() && !required.equals(action)) return false;
        // Only event and receive receipts point to a child entry that must be checked.
        if (!action.equals("event") && !action.equals("receive")) return true;
        String child = receipt.optString("childId");
        if (!NativeAccountStorage.accountId(child)) return false;
        // Event receipts look in the row's "events" array and receive receipts in its "receipts"
        // array.
        JSONArray items = row.optJSONArray(action.equals("event") ? "events" : "receipts");
        for (int index = 0; items != null && index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            // The first entry with the child id decides; its fingerprint, person and authorization
            // job desk must all match.
            if (item != null && child.equals(item.optString("id")))
                return NativeJson.fingerprint(item).equals(receipt.optString("childHash"))
                        && item.optString("person").equals(host.person())
                        && item.optString("jobDesk").equals(host.authorizationJobDesk());
        }
        // A missing array or child id means the receipt cannot be tied to the row.
        return false;
    }
}
