/*
 * Checks a service session's JSON and reduces its identity and permissions to one fingerprint
 * hash. It also decides whether a project may be used, and builds and checks the binding stored
 * with cached office data. Every failed check goes through require and throws
 * IllegalArgumentException. projectAllowed and matchesBinding turn any RuntimeException into
 * false. A binding matches only while the session still hashes to the same fingerprint, so any
 * change to role, scopes or portals makes stored bindings stop matching.
 */
package id.co.cynolin.admin;

import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeOfficeAccess {
    /**
     * Exactly the eight keys binding writes; matchesBinding rejects a stored object with more,
     * fewer or different keys.
     */
    private static final Set<String> BINDING_KEYS = Set.of("schema", "actorId", "authorizationFingerprint", "origin", "projectId", "site", "kind", "isQA");
    private NativeOfficeAccess() {}

    private static void require(boolean condition) {
        if (!condition) throw new IllegalArgumentException("Identitas atau izin sesi layanan belum lengkap. Periksa sesi dan proyek kembali.");
    }

    /**
     * A missing or JSON-null value yields "" only when optional. Non-strings are rejected, not
     * coerced. The text must fit the maximum, be non-blank when required, and contain no control
     * characters at all, newlines included; (?s) lets the scan run past line breaks.
     */
    private static String text(JSONObject source, String key, int maximum, boolean required) {
        Object value = source.opt(key);
        if (value == null || value == JSONObject.NULL) {
            require(!required);
            return "";
        }
        require(value instanceof String);
        String text = (String) value;
        require(text.length() <= maximum && (!required || !text.isBlank()) && !text.matches("(?s).*[\\p{Cntrl}].*"));
        return text;
    }

    /**
     * Absent means false; a non-Boolean value such as the string "true" fails.
     */
    private static boolean flag(JSONObject source, String key) {
        Object value = source.opt(key);
        require(value == null || value instanceof Boolean);
        return Boolean.TRUE.equals(value);
    }

    static String authorizationFingerprint(JSONObject session) {
        require(session != null);
        String id = text(session, "id", 200, true), role = text(session, "role", 30, true);
        require(role.equals("admin") || role.equals("pic"));
        boolean companyVerified = flag(session, "companyVerified"), shared = flag(session, "shared"), owner = flag(session, "isOwner");
        // A session cannot be both company-verified and shared.
        require(!companyVerified || !shared);
        JSONObject portals = new JSONObject();
        JSONObject source = session.optJSONObject("portals");
        // A portals key that is not an object fails, rather than being treated as absent.
        require(!session.has("portals") || source != null);
        if (source != null) {
            TreeSet<String> keys = new TreeSet<>();
            source.keys().forEachRemaining(keys::add);
            // At most 32 portal flags, each with a key of up to 60 characters and a Boolean value.
            require(keys.size() <= 32);
            for (String key : keys) {
                require(key.length() <= 60 && source.opt(key) instanceof Boolean);
                NativeJson.put(portals, key, source.optBoolean(key));
            }
        }
        // For company-verified sessions: isOwner must be an explicit Boolean, portals.workspace
        // must be true, and role must be "admin" for owners and "pic" otherwise. A non-owner with
        // role "admin" fails.
        require(!companyVerified || session.opt("isOwner") instanceof Boolean && source != null && source.optBoolean("workspace") && role.equals(owner ? "admin" : "pic"));

        // scopes is required but may be empty, and is capped at 1000 entries.
        JSONArray scopes = session.optJSONArray("scopes");
        require(scopes != null && scopes.length() <= 1000);
        // Each scope is reduced to category and site and canonicalized into a sorted set.
        // Duplicates collapse, and neither scope order nor extra scope keys change the hash.
        TreeSet<String> canonicalScopes = new TreeSet<>();
        for (int index = 0; index < scopes.length(); index += 1) {
            JSONObject scope = scopes.optJSONObject(index);
            require(scope != null);
            canonicalScopes.add(NativeOffice.canonical(NativeOffice.o(
                    "category", text(scope, "category", 100, true),
                    "site", text(scope, "site", 200, true))));
        }
        JSONArray scopeList = new JSONArray();
        for (String scope : canonicalScopes) try {
            scopeList.put(new JSONObject(scope));
        } catch (Exception error) {
            throw new IllegalArgumentException("Cakupan sesi layanan belum lengkap.");
        }
        // Absent username or email hash as "", the same as an empty string.
        return NativeOffice.hash(NativeOffice.o(
                "id", id,
                "username", text(session, "username", 200, false),
                "email", text(session, "email", 200, false),
                "role", role,
                "shared", shared,
                "companyVerified", companyVerified,
                "isOwner", owner,
                "canManageAccounts", flag(session, "canManageAccounts"),
                "portals", portals,
                "scopes", scopeList));
    }

    /**
     * The session is validated again first, so an invalid session gives false instead of throwing.
     */
    static boolean projectAllowed(JSONObject session, JSONObject project, String site) {
        try {
            authorizationFingerprint(session);
            if (project == null) return false;
            text(project, "id", 200, true);
            if (!text(project, "site", 200, true).equals(site) || !text(project, "status", 30, true).equals("active")) return false;
            String category = text(project, "category", 100, true);
            // The office warehouse site requires category "sparepart-mekanik"; every other site
            // requires "infrastruktur".
            String required = site.equals("GUDANG KANTOR (KARANGAN)") ? "sparepart-mekanik" : "infrastruktur";
            if (!category.equals(required)) return false;
            // Admins skip the scope check. A pic needs a scope with the same category and either
            // the same site or "*".
            if (session.optString("role").equals("admin")) return true;
            JSONArray scopes = session.optJSONArray("scopes");
            for (int index = 0; index < scopes.length(); index += 1) {
                JSONObject scope = scopes.optJSONObject(index);
                if (scope.optString("category").equals(category)
                        && (scope.optString("site").equals(site) || scope.optString("site").equals("*"))) return true;
            }
            return false;
        } catch (RuntimeException error) {
            return false;
        }
    }

    /**
     * Builds the key with qa false.
     */
    static String cacheId(String origin, String projectId, String site, String kind, String vault) {
        return cacheId(origin, projectId, site, kind, vault, false);
    }

    /**
     * origin must already equal its NativeOffice.origin form, kind must be "requests" or
     * "transfers", and vault must be "sha256:" plus 64 lowercase hex digits. The result has the
     * form origin|projectId|site|kind|account:vault|operational, ending in "qa" instead for QA.
     */
    static String cacheId(String origin, String projectId, String site, String kind, String vault, boolean qa) {
        require(origin != null && origin.equals(NativeOffice.origin(origin))
                && projectId != null && !projectId.isBlank() && projectId.length() <= 200
                && site != null && !site.isBlank() && site.length() <= 200
                && Set.of("requests", "transfers").contains(kind)
                && vault != null && vault.matches("sha256:[a-f0-9]{64}"));
        return origin + "|" + projectId + "|" + site + "|" + kind + "|account:" + vault
                + "|" + (qa ? "qa" : "operational");
    }

    static JSONObject binding(String origin, String projectId, String site, String kind, JSONObject session) {
        return binding(origin, projectId, site, kind, session, false);
    }

    static JSONObject binding(String origin, String projectId, String site, String kind, JSONObject session, boolean qa) {
        String identity = authorizationFingerprint(session);
        // Called only to validate: it throws if any part is out of range, including a fingerprint
        // not in sha256 form; its return value is not used.
        cacheId(origin, projectId, site, kind, identity, qa);
        return NativeOffice.o(
                "schema", 1,
                "actorId", session.optString("id"),
                "authorizationFingerprint", identity,
                "origin", origin,
                "projectId", projectId,
                "site", site,
                "kind", kind,
                "isQA", qa
        );
    }

    static boolean matchesBinding(JSONObject stored, String origin, String projectId, String site, String kind, JSONObject session) {
        return matchesBinding(stored, origin, projectId, site, kind, session, false);
    }

    static boolean matchesBinding(JSONObject stored, String origin, String projectId, String site, String kind, JSONObject session, boolean qa) {
        try {
            // Checks the stored object's shape first, meaning a numeric schema of 1 and a Boolean
            // isQA, before rebuilding a binding from the current session and comparing canonical
            // forms.
            if (stored == null || stored.length() != BINDING_KEYS.size() || !(stored.opt("schema") instanceof Number)
                    || stored.optInt("schema") != 1 || !(stored.opt("isQA") instanceof Boolean)) return false;
            for (String key : BINDING_KEYS) if (!stored.has(key)) return false;
            return NativeOffice.canonical(stored).equals(NativeOffice.canonical(binding(origin, projectId, site, kind, session, qa)));
        } catch (RuntimeException error) {
            return false;
        }
    }
}
