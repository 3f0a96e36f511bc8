/*
 * Keeps delete and replace markers for saved map routes in a private SharedPreferences file,
 * without changing NativeMaps' route list. Readers such as visibleRoutes filter that list through
 * the markers. A marker applies only while its schema, ids and stored fingerprint still match the
 * route, so a route whose content has changed shows again. hide and replace first call checked
 * against the current stored route, then write the marker inside a transaction opened on the
 * store's writable database. Both are synchronized on the class, so their check-then-write steps
 * do not interleave.
 */
package id.co.cynolin.admin;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import java.time.Instant;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeRouteEdits {
    private NativeRouteEdits() {}

	    private static SharedPreferences preferences(NativeStore store) {
        return store.context().getSharedPreferences("route-edits-v1", Context.MODE_PRIVATE);
    }

	    /**
	     * The key is a fingerprint of the map and route id pair, so the same pair always maps to
	     * one marker slot, and a later write for that route overwrites the earlier one.
	     */
	    private static String key(String mapId, String routeId) {
	        return NativeJson.fingerprint(NativePlanning.obj("mapId", mapId, "routeId", routeId));
    }

	    static String fingerprint(JSONObject route) {
	        return NativeJson.fingerprint(route);
    }

    /**
     * Runs two passes. The first collects every route id on the map, so a replace marker can
     * confirm that its replacement still exists. The second keeps routes in their original order
     * unless a marker hides them.
     */
    static JSONArray visibleRoutes(NativeStore store, String mapId) {
        JSONArray all = NativeMaps.routes(store, mapId);
        JSONArray visible = new JSONArray();
        Set<String> ids = new HashSet<>();
        for (int index = 0; index < all.length(); index++) {
            JSONObject route = all.optJSONObject(index);
            if (route != null) {
                ids.add(route.optString("id"));
            }
        }
        for (int index = 0; index < all.length(); index++) {
            JSONObject route = all.optJSONObject(index);
            if (route != null && !hidden(store, mapId, route, ids)) {
                visible.put(route);
            }
        }
        return visible;
    }

    /**
     * Rebuilds the id set from NativeMaps on every call. visibleRoutes builds it once and reuses
     * it for the whole list.
     */
    static boolean hidden(NativeStore store, String mapId, JSONObject route) {
        Set<String> ids = new HashSet<>();
        JSONArray all = NativeMaps.routes(store, mapId);
        for (int index = 0; index < all.length(); index++) {
            JSONObject candidate = all.optJSONObject(index);
            if (candidate != null) {
                ids.add(candidate.optString("id"));
            }
        }
        return hidden(store, mapId, route, ids);
    }

    /**
     * Returns false, meaning visible, on missing ids, on no marker, on any mismatch in schema,
     * map, route or fingerprint, and on parse errors. A delete marker hides the route. A replace
     * marker hides it only when the replacement id differs from the route's own id and that
     * replacement is among the map's routes. So if the replacement disappears, the old route shows
     * again.
     */
    private static boolean hidden(
            NativeStore store,
            String mapId,
            JSONObject route,
	            Set<String> ids) {
	        if (route == null || mapId == null || mapId.isBlank() || route.optString("id").isBlank()) {
	            return false;
	        }
        try {
	            String value = preferences(store).getString(key(mapId, route.optString("id")), "");
	            if (value.isBlank()) {
	                return false;
	            }
	            JSONObject marker = new JSONObject(value);
	            if (marker.optInt("schema") != 1 || !mapId.equals(marker.optString("mapId"))
	                    || !route.optString("id").equals(marker.optString("routeId"))
	                    || !fingerprint(route).equals(marker.optString("fingerprint"))) {
	                return false;
	            }
            if (marker.optString("action").equals("delete")) {
                return true;
            }
            String replacementId = marker.optString("replacementId");
	            return marker.optString("action").equals("replace")
	                    && !replacementId.equals(route.optString("id"))
	                    && ids.contains(replacementId);
	        } catch (Exception ignored) {
	            return false;
	        }
    }

	    static synchronized void hide(NativeStore store, String site, String mapId, JSONObject route, String fingerprint)
	            throws Exception {
	        hide(store, site, mapId, route, fingerprint, "", "");
	    }

	    /**
	     * checked throws before anything is written when the route is stale or invalid. Any
	     * exception leaves the transaction without setTransactionSuccessful, so endTransaction
	     * rolls back the database work. The marker is handed to NativeReviewedMutation.write
	     * together with the optional item and change ids.
	     */
	    static synchronized void hide(NativeStore store, String site, String mapId, JSONObject route, String fingerprint,
	            String itemId, String changeId) throws Exception {
	        SQLiteDatabase db = store.getWritableDatabase();
	        db.beginTransaction();
	        try {
	            route = checked(store, site, mapId, route, fingerprint);
	            String markerValue = marker(site, mapId, route, "delete", "").toString();
	            store.getWritableDatabase();
	            NativeReviewedMutation.write(store, preferences(store), key(mapId, route.optString("id")),
	                    markerValue, itemId, changeId);
	            db.setTransactionSuccessful();
	        } finally {
	            db.endTransaction();
	        }
	    }

	    /**
	     * Rejects null points or label, checks the old route, and builds a preview from the map's
	     * source to compare against it. A save that keeps both the label and the canonical PDF
	     * points is refused. Otherwise a new route is saved, located again, and the old route is
	     * marked as replaced by the new id.
	     */
	    static synchronized JSONObject replace(NativeStore store, String site, String mapId, JSONObject old, String fingerprint,
		            JSONArray points, String label) throws Exception {
	        if (points == null || label == null) {
	            throw new IllegalArgumentException("Isi nama dan titik jalur sebelum menyimpan.");
	        }
	        SQLiteDatabase db = store.getWritableDatabase();
	        db.beginTransaction();
		        try {
		            old = checked(store, site, mapId, old, fingerprint);
	            JSONObject preview = NativeGeoPdf.path(
	                    NativeMaps.get(store, site, mapId).getJSONObject("source"), points, label);
	            // checked already guarantees that the old route has a source object. Both point
	            // arrays go through NativeJson.canonical, so the equality check compares their
	            // canonical forms.
	            if (old.optString("label").equals(preview.optString("label"))
	                    && NativeJson.canonical(old.optJSONObject("source").optJSONArray("pdfPoints"))
	                    .equals(NativeJson.canonical(preview.getJSONObject("source").getJSONArray("pdfPoints")))) {
	                throw new IllegalArgumentException("Belum ada perubahan pada jalur.");
	            }
	            String id = NativeMaps.saveRoute(store, site, mapId, points, label);
	            JSONObject replacement = find(store, mapId, id);
	            // If the new route cannot be found after saving, the exception leaves the
	            // transaction unsuccessful, and no marker is written.
	            if (replacement == null) {
	                throw new IllegalStateException("Perubahan jalur belum tersimpan.");
	            }
	            store.getWritableDatabase();
	            writeMarker(store, mapId, old, marker(site, mapId, old, "replace", id).toString());
	            db.setTransactionSuccessful();
	            return replacement;
        } finally {
            db.endTransaction();
        }
    }

	    /**
	     * Returns the stored copy of the route, not the caller's copy. It requires non-blank site,
	     * map id, route id and fingerprint, and an existing map. The fingerprint must equal both
	     * the caller's route and the stored route, which rejects edits made from an outdated list.
	     * The route's source mapId must match the map's source id, and the route must not already
	     * be deleted or replaced.
	     */
	    private static JSONObject checked(NativeStore store, String site, String mapId, JSONObject route, String fingerprint)
	            throws Exception {
	        if (site == null || site.isBlank() || mapId == null || mapId.isBlank()
	                || route == null || route.optString("id").isBlank()
	                || fingerprint == null || fingerprint.isBlank()) {
	            throw new IllegalArgumentException("Pilih jalur tersimpan terlebih dahulu.");
	        }
	        JSONObject gis = NativeMaps.get(store, site, mapId);
	        if (gis == null) {
	            throw new IllegalArgumentException("Peta tidak ditemukan pada lokasi kerja ini.");
	        }
	        JSONObject current = find(store, mapId, route.optString("id"));
	        if (current == null || !fingerprint.equals(fingerprint(route)) || !fingerprint.equals(fingerprint(current))) {
	            throw new IllegalArgumentException("Jalur sudah berubah. Buka kembali daftar jalur.");
	        }
	        JSONObject source = current.optJSONObject("source");
	        if (source == null || !gis.getJSONObject("source").optString("id").equals(source.optString("mapId"))) {
	            throw new IllegalArgumentException("Sumber jalur berbeda dari peta. Buka kembali jalur yang sesuai.");
	        }
	        if (hidden(store, mapId, current)) {
	            throw new IllegalArgumentException("Jalur ini sudah dihapus atau diganti. Buka kembali daftar jalur.");
	        }
	        return current;
	    }

	    /**
	     * Linear scan that returns the first route with this id, or null. routeId must be non-null
	     * because equals is called on it.
	     */
	    private static JSONObject find(NativeStore store, String mapId, String routeId) {
	        JSONArray routes = NativeMaps.routes(store, mapId);
	        for (int index = 0; index < routes.length(); index++) {
	            JSONObject route = routes.optJSONObject(index);
	            if (route != null && routeId.equals(route.optString("id"))) {
	                return route;
	            }
	        }
	        return null;
	    }

    /**
     * Every field that hidden checks is stored here. changedAt is an ISO-8601 UTC instant.
     */
    private static JSONObject marker(
            String site,
            String mapId,
	            JSONObject route,
            String action,
	            String replacementId
    ) {
        return NativePlanning.obj(
	                "schema", 1,
                "site", site,
	                "mapId", mapId,
	                "routeId", route.optString("id"),
	                "fingerprint", fingerprint(route),
                "action", action,
                "replacementId", replacementId,
                "changedAt", Instant.now().toString()
        );
	    }

	    /**
	     * Commits synchronously. If the commit fails, it tries to restore the previous value, or
	     * remove the key if there was none. It then throws, so replace's transaction is never
	     * marked successful.
	     */
	    private static void writeMarker(NativeStore store, String mapId, JSONObject route, String markerValue) {
	        SharedPreferences preferences = preferences(store);
	        String markerKey = key(mapId, route.optString("id"));
        String previous = preferences.getString(markerKey, null);
        if (preferences.edit().putString(markerKey, markerValue).commit()) {
            return;
        }
        SharedPreferences.Editor rollback = preferences.edit();
        if (previous == null) {
            rollback.remove(markerKey);
        } else {
            rollback.putString(markerKey, previous);
        }
        rollback.commit();
        throw new IllegalStateException("Perubahan jalur belum tersimpan. Coba kembali.");
    }
}
