/*
 * Decides whether an account role may open a colon-separated navigation route such as
 * "planning:detail:P1" by matching the route's first segment branch by branch. Routes that name a
 * stored record resolve the id through a RouteData lookup, and the returned Target must carry the
 * same id and site. The store-backed route builds that lookup over NativeStore, NativePlanning,
 * NativeField and NativeSharedReferences, while the short route uses a lookup that finds nothing,
 * so record-bound routes are denied there. Leadership without full work access is first narrowed
 * to read routes, module gates record kinds per desk, and tasks filters a desk's actions through
 * the short check.
 */
package id.co.cynolin.admin;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * Route and record-kind access rules for the native job desks.
 */
final class NativeJobAccess {
    /**
     * The only kinds module accepts; any other kind is denied even for supervisory roles.
     */
    private static final Set<String> RECORD_KINDS = Set.of(
            "unit", "stock", "operation", "fuel", "maintenance", "movement",
            "note", "constraint", "document");
    /**
     * Kinds usable on planning list and new routes and by stored planning targets, further
     * narrowed per role by planningKind.
     */
    private static final Set<String> PLANNING_KINDS = Set.of("plan", "physical", "assignment", "retase");
    /**
     * Kinds usable on field routes, narrowed per role by fieldKind; "constraint" also appears in
     * RECORD_KINDS, but the two checks are separate.
     */
    private static final Set<String> FIELD_KINDS = Set.of(
            "qc", "opname", "constraint", "job", "support", "materialStock", "material", "profile");
    /**
     * Lookup behind every record-bound check: find returns null when nothing matches, and
     * planVersion defaults to false, so a lookup without plan data denies versioned planning
     * routes.
     */
    interface RouteData {
        Target find(String kind, String id);
        default boolean planVersion(String planId, int version) { return false; }
    }
    record Target(String id, String kind, String site) {}
    /**
     * Finds nothing, so any route that needs a stored record or plan version resolves to false.
     */
    private static final RouteData NO_DATA = (kind, id) -> null;

    private NativeJobAccess() {}

    /** Whether the account role has supervisory access. */
    static boolean supervisory(String role) {
        // The null check comes first because sets built by Set.of throw on contains(null).
        return role != null && Set.of("admin", "pic", "leadership").contains(role);
    }

    /**
     * Whether the role's desk may use the given record kind. Documents are open to every desk and
     * supervisory roles reach every record kind.
     */
    static boolean module(String role, String kind) {
        // An unknown desk or kind is always denied; "document" then needs only a known desk. For
        // example, a non-supervisory desk whose modules hold only "stock" gets false for "fuel".
        NativeJobDesk desk = NativeJobDesk.find(role);
        return desk != null
                && kind != null
                && RECORD_KINDS.contains(kind)
                && (kind.equals("document")
                || supervisory(role) || desk.modules().contains(kind));
    }

    /**
     * Route check without store access; routes that need a stored record do not resolve.
     */
    static boolean route(String role, boolean fullWorkAccess, String route) {
        // Passes a blank site, which makes target reject every id before any lookup.
        return route(role, fullWorkAccess, route, "", NO_DATA);
    }

    /**
     * Checks a work route with two roles: role is the account role used for the leadership gate,
     * project and attendance management, and deskRole decides everything else. Attendance
     * management parts need pic or admin, and "recap" also allows leadership, unless work access
     * is full. Both that role gate and the full route check under the account role must pass.
     */
    static boolean workRoute(
            String deskRole,
            String role,
            boolean fullWorkAccess,
            String route,
            NativeStore store,
            String site
    ) {
        if (!fullWorkAccess && "leadership".equals(role) && !leadershipReadRoute(route)) {
            return false;
        }
        if (route != null && route.startsWith("project:")) {
            return "project:home".equals(route)
                    && (fullWorkAccess || NativeSummaryAccess.canEditAccountRole(role));
        }
        if (route != null && route.startsWith("attendance:")) {
            // The split keeps empty parts and the prefix contains a colon, so index 1 always
            // exists; "attendance:" gives an empty part, which matches no listed action.
            String part = route.split(":", -1)[1];
            if (Set.of("review", "recap", "shift", "new-shift", "roster", "workers", "shift-edit")
                    .contains(part)) {
                // A null role becomes a blank permission so the set lookups below do not throw; a
                // blank permission matches none of the sets.
                String permission = role == null ? "" : role;
                return (fullWorkAccess
                        || (part.equals("recap")
                        ? Set.of("pic", "admin", "leadership").contains(permission)
                        : Set.of("pic", "admin").contains(permission)))
                        && route(permission, fullWorkAccess, route, store, site);
            }
        }
        // Every other route, including attendance routes outside the management list, is judged
        // with the desk role.
        return route(deskRole, fullWorkAccess, route, store, site);
    }

    static boolean route(
            String role,
            boolean fullWorkAccess,
            String route,
            NativeStore store,
            String site
    ) {
        // The anonymous lookup closes over store and site and turns every failure into null or
        // false, so a failing store denies the route instead of throwing.
        return route(role, fullWorkAccess, route, site, new RouteData() {
            @Override
            public Target find(String kind, String id) {
                if (store == null || site == null || site.isBlank()) return null;
                try {
                    // Shared references resolve to the assigned kind "unit" or "stock"; the Target
                    // takes the requested site, not a site read from the reference row.
                    if (Set.of("unit-reference", "stock-reference").contains(kind)) {
                        String assignedKind = kind.equals("unit-reference") ? "unit" : "stock";
                        JSONObject reference = NativeSharedReferences.resolveAssigned(
                                store,
                                site,
                                assignedKind,
                                id,
                                0);
                        return reference == null
                                ? null
                                : new Target(reference.optString("id"), assignedKind, site);
                    }
                    // Planning and field rows are read within the site, while "record" reads the
                    // store by id alone, so target later checks the row's site against the
                    // requested one.
                    JSONObject row = switch (kind) {
                        case "planning" -> NativePlanning.get(store, site, id);
                        case "field" -> NativeField.get(store, site, id);
                        case "record" -> store.get(id);
                        default -> null;
                    };
                    return row == null ? null : new Target(
                            row.optString("id"), row.optString("kind"), row.optString("site"));
                } catch (Exception exception) {
                    return null;
                }
            }
            @Override
            public boolean planVersion(String planId, int version) {
                try {
                    return store != null
                            && NativePlanning.planVersion(store, site, planId, version) != null;
                } catch (RuntimeException exception) {
                    return false;
                }
            }
        });
    }

    static boolean route(
            String role,
            boolean fullWorkAccess,
            String route,
            String site,
            RouteData routeData
    ) {
        // Null, blank and "jobdesks" routes are always refused, even with full work access.
        if (route == null || route.isBlank() || route.equals("jobdesks")) return false;
        if (!fullWorkAccess && "leadership".equals(role) && !leadershipReadRoute(route)) return false;
        if (routeData == null) routeData = NO_DATA;
        // The split limit -1 keeps trailing empty parts, so "edit:unit:" has three parts with an
        // empty id, which edit treats as a new record.
        String[] route_ = route.split(":", -1);
        // Desk-level rights: full work access or a supervisory role.
        boolean desk = fullWorkAccess || supervisory(role);
        if (route_[0].equals("project")) return route.equals("project:home")
                && (fullWorkAccess || NativeSummaryAccess.canEditAccountRole(role));
        // These routes and the account and summary routes below open for any role, even one
        // without a desk.
        if (route.equals("site-overview")) return true;
        if (route.equals("assistant:task")) return NativeJobDesk.find(role) != null;
        // Only "work:fields" and "work:roles" pass; extra segments are refused.
        if (route_[0].equals("work")) return route_.length == 2
                && Set.of("fields", "roles").contains(route_[1]);
        if (route.startsWith("account:")
                || Set.of("site-summary", "home", "workspace", "menu", "status", "records").contains(route)) {
            return true;
        }
        // Every route checked past this point needs a known desk.
        if (NativeJobDesk.find(role) == null) return false;
        if (route.equals("reports:home")
                || route.equals("reports:preview")
                || route.equals("reports:brief")) {
            return true;
        }
        if (route_.length == 4
                && route_[0].equals("reports") && route_[1].equals("brief")) {
            // A dated brief must name a sender and may not lie in the future.
            return !route_[2].isBlank() && NativeRules.validDate(route_[3]) && route_[3].compareTo(NativeRules.today()) <= 0;
        }
        if (route.equals("spareparts:home")) return module(role, "stock");
        if (route_[0].equals("references")) return route_.length == 2 && route_[1].equals("home");
        if (route_[0].equals("planning")) return planning(role, desk, route_, site, routeData);
        if (route_[0].equals("field")) return field(role, desk, route_, site, routeData);
        // Accepted shapes are "detail:<id>", "history:<id>" and "snapshot:<id>:<version>"; access
        // follows the stored record's kind, not anything in the route.
        if (Set.of("detail", "history", "snapshot").contains(route_[0])) {
            if (route_.length != (route_[0].equals("snapshot") ? 3 : 2)
                    || route_[0].equals("snapshot") && !snapshotVersion(route_[2])) return false;
            Target target = target(routeData, "record", site, route_[1]);
            return target != null && module(role, target.kind());
        }
        if (route_[0].equals("edit")) return edit(role, route_, site, routeData);
        if (route_[0].equals("pdf")) {
            // A pdf route needs exactly one id, and that id must resolve to a document record.
            Target target = route_.length == 2 ? target(routeData, "record", site, route_[1]) : null;
            return target != null && target.kind().equals("document") && module(role, "document");
        }
        // Site routes need full work access; a supervisory role alone is not enough.
        if (route.startsWith("sites:")) return fullWorkAccess;
        if (route.equals("references:home")
                || route.equals("operational:home")
                || route.equals("resources:home")) {
            return NativeJobDesk.find(role) != null;
        }
        // "list:<kind>" and "pick-unit:<kind>" are allowed when the desk may use that kind.
        if (route_[0].equals("list") || route_[0].equals("pick-unit")) {
            return route_.length == 2 && module(role, route_[1]);
        }
        // The first segment must equal "pick-fuel" exactly, so "pick-fuel-stock" falls through to
        // the stricter check below, which also needs the fuel module.
        if (route.equals("pick-stock") || route_[0].equals("pick-fuel"))
            return module(role, "stock") && module(role, "movement");
        if (route_[0].equals("pick-fuel-stock"))
            return module(role, "stock") && module(role, "movement") && module(role, "fuel");
        // Any route left unmatched so far is open to full-access or supervisory roles; the checks
        // below apply only to other desks.
        if (fullWorkAccess || supervisory(role)) return NativeJobDesk.find(role) != null;
        if (route.startsWith("backup:") || route.startsWith("office:")) return true;
        // Attendance management parts stay closed to non-supervisory desks; other attendance parts
        // are open.
        if (route.startsWith("attendance:")) {
            String part = route_[1];
            return !Set.of("review", "recap", "shift", "new-shift", "roster").contains(part);
        }
        if (route.equals("maps") || route.startsWith("map:") || route.equals("documents") || route.startsWith("pdf:")) return true;
        if (route_[0].equals("list") || route_[0].equals("pick-unit")) {
            return route_.length == 2 && module(role, route_[1]);
        }
        if (route.equals("pick-stock") || route.startsWith("pick-fuel")) {
            return Set.of("warehouse", "delivery").contains(role);
        }
        // Search and supply branches are limited to fixed role names rather than desk modules.
        if (route.startsWith("search:")) return Set.of("warehouse", "procurement", "delivery", "mechanic", "fleet").contains(role);
        if (route.startsWith("supply:")) return Set.of("warehouse", "procurement", "delivery").contains(role);
        // Unrecognised routes are denied by default.
        return false;
    }

    /**
     * Limits leadership to read-style routes. Edit, pick, site and project branches are refused,
     * planning refuses mutating actions, and field refuses edit. Supply, map and attendance allow
     * only listed actions, reports allow all but brief, and any other branch passes. For example,
     * "planning:detail:P1" passes but "planning:revise:P1" does not.
     */
    private static boolean leadershipReadRoute(String route) {
        if (route == null) return false;
        String[] parts = route.split(":", -1);
        String branch = parts[0];
        // A single-segment route gets a blank action, so bare "supply" or "attendance" is refused.
        String action = parts.length > 1 ? parts[1] : "";
        if (branch.equals("edit")
                || branch.startsWith("pick-")
                || branch.equals("sites")
                || branch.equals("project")) {
            return false;
        }
        if (branch.equals("planning")) {
            return !Set.of("new", "edit", "revise", "delete", "finalize").contains(action);
        }
        if (branch.equals("field")) return !action.equals("edit");
        if (branch.equals("supply")) {
            return Set.of("home", "transfers", "transfer", "requests", "request", "counts", "count",
                    "review", "history", "ledger").contains(action);
        }
        if (branch.equals("map")) return Set.of("view", "detail", "fullscreen").contains(action);
        if (branch.equals("reports")) return !action.equals("brief");
        return !branch.equals("attendance") || Set.of("home", "in", "out", "detail", "history",
                "correct", "sync", "recap", "shifts", "local", "server-detail").contains(action);
    }

    /**
     * Without desk rights, only a driver may use "retase" and only fleet may use "assignment".
     */
    private static boolean planningKind(String role, boolean desk, String kind) {
        return PLANNING_KINDS.contains(kind) && (desk
                || role.equals("driver") && kind.equals("retase")
                || role.equals("fleet") && kind.equals("assignment"));
    }

    /**
     * Without desk rights, "constraint" is open to any role, and qc, fleet and warehouse each get
     * their listed kinds.
     */
    private static boolean fieldKind(String role, boolean desk, String kind) {
        return FIELD_KINDS.contains(kind) && (desk
                || kind.equals("constraint")
                || role.equals("qc") && Set.of("qc", "opname").contains(kind)
                || role.equals("fleet") && kind.equals("profile")
                || role.equals("warehouse") && Set.of("materialStock", "material").contains(kind));
    }

    /**
     * Planning routes are "daily", "menu", "list:<kind>", "new:<kind>[:<planId>:<version>]",
     * "detail", "history" or "edit:<id>", and "progress" or "version:<planId>:<version>"; anything
     * else is denied.
     */
    private static boolean planning(
            String role,
            boolean desk,
            String[] parts,
            String site,
            RouteData data
    ) {
        if (parts.length < 2) return false;
        switch (parts[1]) {
            case "daily" -> {
                 return parts.length == 2 && (desk || role.equals("fleet"));
            }
            case "menu" -> {
                 return parts.length == 2 && desk;
            }
            case "list" -> {
                 return parts.length == 3 && planningKind(role, desk, parts[2]);
            }
            case "new" -> {
                // Five parts derive a new entry from an existing plan version; for example
                // "planning:new:plan:P7:2" needs P7 to be a stored plan whose version 2 exists.
                if (parts.length != 3 && parts.length != 5 || !planningKind(role, desk, parts[2])) return false;
                if (parts.length == 3) return true;
                Target target = target(data, "planning", site, parts[3]);
                return target != null && target.kind().equals("plan")
                        && positive(parts[4]) && version(data, parts[3], Integer.parseInt(parts[4]));
            }
            case "detail", "history", "edit" -> {
                Target target = parts.length == 3 ? target(data, "planning", site, parts[2]) : null;
                // The stored record's kind, not the route, decides the permission here.
                return target != null && planningKind(role, desk, target.kind());
            }
            case "progress", "version" -> {
                Target target = parts.length == 4 ? target(data, "planning", site, parts[2]) : null;
                // Progress and version views need desk rights and an existing plan version.
                return desk && target != null && target.kind().equals("plan")
                        && positive(parts[3]) && version(data, parts[2], Integer.parseInt(parts[3]));
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * Two-part field routes check a page or a kind. Longer ones check "daily:<date>",
     * "packet:<n>", "edit:<kind>[:<id>]" and "detail" or "history:<id>".
     */
    private static boolean field(String role, boolean desk, String[] parts, String site, RouteData data) {
        if (parts.length < 2) return false;
        if (parts.length == 2) {
            if (parts[1].equals("home")) return desk;
            if (Set.of("daily", "queue", "packet").contains(parts[1])) return true;
            if (parts[1].equals("service")) return desk || role.equals("fleet");
            return fieldKind(role, desk, parts[1]);
        }
        if (parts[1].equals("daily")) return parts.length == 3 && NativeRules.validDate(parts[2]);
        // The packet number is 0 or up to nine digits with no leading zero, so "007" is refused.
        if (parts[1].equals("packet"))
            return parts.length == 3 && parts[2].matches("0|[1-9][0-9]{0,8}");
        if (parts[1].equals("edit")) {
            if (parts.length != 3 && parts.length != 4 || !fieldKind(role, desk, parts[2])) return false;
            // A missing or empty id means a new entry, as in "field:edit:qc:".
            if (parts.length == 3 || parts[3].isEmpty()) return true;
            Target target = target(data, "field", site, parts[3]);
            // The stored record must be of the kind named in the route, so a qc id cannot be
            // edited under "opname".
            return target != null && target.kind().equals(parts[2]);
        }
        if (Set.of("detail", "history").contains(parts[1])) {
            Target target = parts.length == 3 ? target(data, "field", site, parts[2]) : null;
            return target != null && fieldKind(role, desk, target.kind());
        }
        return false;
    }

    private static boolean edit(String role, String[] parts, String site, RouteData data) {
        if (parts.length != 2 && parts.length != 3 || !module(role, parts[1]) || parts[1].equals("document")) return false;
        if (parts.length == 2 || parts[2].isEmpty()) return true;
        if (!parts[2].startsWith("@")) {
            Target target = target(data, "record", site, parts[2]);
            return target != null && target.kind().equals(parts[1]);
        }
        // "@" anchors: stock~type[~fuel] for movements, a single unit id for unit-bound records.
        String[] anchor = parts[2].substring(1).split("~", -1);
        // A movement anchor needs a stock id and one of opening, receipt or issue; a third part, a
        // fuel record, is valid only for issue, as in "@S1~issue~F9".
        if (parts[1].equals("movement")) {
            if (anchor.length != 2 && anchor.length != 3 || !Set.of("opening", "receipt", "issue").contains(anchor[1])) {
                return false;
            }
            Target stock = stockAnchor(data, site, anchor[0]);
            if (stock == null || !stock.kind().equals("stock") || !module(role, "stock")) return false;
            if (anchor.length == 2) return true;
            Target fuel = target(data, "record", site, anchor[2]);
            return anchor[1].equals("issue") && fuel != null && fuel.kind().equals("fuel") && module(role, "fuel");
        }
        // A unit anchor is a single id and applies only to operation, fuel and maintenance
        // records, and the desk must also hold the unit module.
        Target unit = anchor.length == 1 ? unitAnchor(data, site, anchor[0]) : null;
        return unit != null && Set.of("operation", "fuel", "maintenance").contains(parts[1]) && module(role, "unit");
    }

    /**
     * A stored record with this id decides the outcome: a wrong site or kind rejects it without
     * trying shared references. Only when no record exists is a unit reference consulted. Ids must
     * start with a letter or digit and be at most 160 characters.
     */
    private static Target unitAnchor(RouteData data, String site, String id) {
        if (site == null || site.isBlank() || id == null || !id.matches("[A-Za-z0-9][A-Za-z0-9._-]{0,159}")) return null;
        try {
            Target local = data.find("record", id);
            if (local != null) return id.equals(local.id()) && site.equals(local.site())
                    && "unit".equals(local.kind()) ? local : null;
            Target reference = target(data, "unit-reference", site, id);
            return reference == null || !reference.kind().equals("unit") ? null : reference;
        } catch (RuntimeException ignored) { return null; }
    }

    /**
     * Works like unitAnchor but for stock records and stock references.
     */
    private static Target stockAnchor(RouteData data, String site, String id) {
        if (site == null || site.isBlank() || id == null || !id.matches("[A-Za-z0-9][A-Za-z0-9._-]{0,159}")) return null;
        try {
            Target local = data.find("record", id);
            if (local != null) return id.equals(local.id()) && site.equals(local.site())
                    && "stock".equals(local.kind()) ? local : null;
            Target reference = target(data, "stock-reference", site, id);
            return reference == null || !reference.kind().equals("stock") ? null : reference;
        } catch (RuntimeException ignored) { return null; }
    }

    /**
     * Validates the id's shape, then accepts a Target only if its kind is non-blank and its id and
     * site equal the requested ones. A lookup that throws counts as not found.
     */
    private static Target target(RouteData data, String kind, String site, String id) {
        if (site == null || site.isBlank() || id == null || !id.matches("[A-Za-z0-9][A-Za-z0-9._-]{0,159}")) return null;
        try {
            Target target = data.find(kind, id);
            return target == null || target.kind() == null || target.kind().isBlank()
                    || !id.equals(target.id()) || !site.equals(target.site()) ? null : target;
        } catch (RuntimeException ignored) { return null; }
    }

    private static boolean version(RouteData data, String planId, int version) {
        // Lookup failures count as a missing version.
        try { return data.planVersion(planId, version); } catch (RuntimeException exception) { return false; }
    }

    private static boolean positive(String value) {
        // The pattern allows one to nine digits with a non-zero first digit, so "0" and "0012"
        // fail and parseInt never overflows.
        try { return value.matches("[1-9][0-9]{0,8}") && Integer.parseInt(value) > 0; }
        catch (RuntimeException ignored) { return false; }
    }

    private static boolean snapshotVersion(String value) {
        // Either a positive version number or a "cloud-" handle of 64 lowercase hex digits.
        return positive(value) || value.matches("cloud-[a-f0-9]{64}");
    }

    /**
     * The desk actions the role may open, leaving out attendance routes.
     */
    static List<NativeJobDesk.Action> tasks(String role) {
        // Uses the store-less route check without full work access, so actions whose routes need a
        // stored record are left out.
        NativeJobDesk desk = NativeJobDesk.find(role);
        if (desk == null) return List.of();
        return desk.actions().stream()
                .filter(action -> !action.route().startsWith("attendance:")
                        && route(role, false, action.route()))
                .collect(Collectors.toList());
    }
}
