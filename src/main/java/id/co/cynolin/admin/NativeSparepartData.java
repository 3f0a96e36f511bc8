/*
 * Builds per-site spare-part lists as sorted JSON arrays of copied stock records. stocks uses only
 * saved stock choices from NativeWork. catalogue starts from the stored logistics list, keeping
 * draft or saved records, and then adds saved stock choices whose ids that list lacks. Both keep
 * records that sparepart accepts, skip ids hidden by NativeSparepartDeletion unless catalogue is
 * asked to include them, and finish through ordered.
 */
package id.co.cynolin.admin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Spare-part catalogue derived from stock records. */
final class NativeSparepartData {
    private NativeSparepartData() {}

    /** Saved spare-part stock choices that are not hidden, sorted by name, code and id. */
    static JSONArray stocks(NativeStore store, String site) {
        JSONArray items = NativeWork.stockChoices(store, site);
        Map<String, JSONObject> active = new LinkedHashMap<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (sparepart(item, site) && item.optString("status").equals("saved")
                    && !NativeSparepartDeletion.hidden(store, site, item.optString("id"))) {
                // For duplicate ids the first matching choice wins.
                active.putIfAbsent(item.optString("id"), NativeJson.copy(item));
            }
        }
        return ordered(active.values());
    }

    /** Draft and saved logistics records plus saved stock choices missing from them. */
    static JSONArray catalogue(NativeStore store, String site, boolean includeHidden) {
        // ids gathers every non-blank id in the stored list, even records this method drops, so
        // the second loop cannot bring them back; an id stored with status archived is skipped by
        // both loops.
        JSONArray mirror = store.list("stock", site, "logistics"); Set<String> ids = new HashSet<>();
        Map<String, JSONObject> active = new LinkedHashMap<>();
        for (int i = 0; i < mirror.length(); i++) {
            JSONObject item = mirror.optJSONObject(i);
            if (item == null) continue;
            String id = item.optString("id");
            if (!id.isBlank()) ids.add(id);
            // A later record with the same id replaces an earlier one here; includeHidden true
            // keeps hidden records.
            if (sparepart(item, site) && Set.of("draft", "saved").contains(item.optString("status"))
                    && (includeHidden || !NativeSparepartDeletion.hidden(store, site, id)))
                active.put(id, NativeJson.copy(item));
        }
        JSONArray finals = NativeWork.stockChoices(store, site);
        for (int i = 0; i < finals.length(); i++) {
            JSONObject item = finals.optJSONObject(i);
            if (!sparepart(item, site)) continue;
            String id = item.optString("id");
            if (!ids.contains(id) && item.optString("status").equals("saved")
                    && (includeHidden || !NativeSparepartDeletion.hidden(store, site, id)))
                active.putIfAbsent(id, NativeJson.copy(item));
        }
        return ordered(active.values());
    }

    /**
     * True only for a record at the given site with kind stock, a non-blank id and a body whose
     * category is exactly Sparepart; a null site or item gives false.
     */
    private static boolean sparepart(JSONObject item, String site) {
        return item != null && site != null && site.equals(item.optString("site"))
                && item.optString("kind").equals("stock") && !item.optString("id").isBlank()
                && item.optJSONObject("body") != null && item.optJSONObject("body").optString("category")
                .equals("Sparepart");
    }

    private static JSONArray ordered(Collection<JSONObject> source) {
        // Sorts by body name, then body code, both ignoring case, then by id with case; body is
        // non-null because every entry passed sparepart, and bolt sorts before Nut.
        List<JSONObject> ordered = new ArrayList<>(source); ordered.sort(Comparator
                .comparing((JSONObject x) -> x.optJSONObject("body").optString("name"),
                        String.CASE_INSENSITIVE_ORDER)
                .thenComparing(x -> x.optJSONObject("body").optString("code"), String.CASE_INSENSITIVE_ORDER)
                .thenComparing(x -> x.optString("id")));
        JSONArray result = new JSONArray(); for (JSONObject item : ordered) result.put(item);
        return result;
    }
}
