/*
 * Wraps org.json puts so their checked JSONException becomes an IllegalStateException naming the
 * key. It deep-copies objects by walking their keys and recursing through nested objects and
 * arrays via copied. Canonical text and hashing are delegated to NativeOffice, so every
 * fingerprint follows the service's rules.
 */
package id.co.cynolin.admin;

import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** JSON helpers shared by the whole app: puts without checked exceptions, deep copies and hashes. */
final class NativeJson {
    private NativeJson() {
    }

    /** Same as JSONObject.put (a null value removes the key), with the failure unchecked. */
    static void put(JSONObject target, String key, Object value) {
        try {
            target.put(key, value);
        } catch (JSONException error) {
            throw new IllegalStateException("Data JSON tidak valid: " + key, error);
        }
    }

    /** A deep copy: later changes to either object never reach the other. Null gives null. */
    static JSONObject copy(JSONObject source) {
        if (source == null) return null;
        JSONObject result = new JSONObject();
        for (Iterator<String> keys = source.keys(); keys.hasNext();) {
            String key = keys.next();
            // copied recurses into nested objects and arrays, so no container is shared between
            // source and result.
            put(result, key, copied(source.opt(key)));
        }
        return result;
    }

    private static JSONArray copy(JSONArray source) {
        JSONArray result = new JSONArray();
        for (int index = 0; index < source.length(); index++) result.put(copied(source.opt(index)));
        return result;
    }

    /**
     * Only JSONObject and JSONArray are rebuilt. Any other value, such as a string, number,
     * boolean or JSONObject.NULL, is placed in the copy as the same reference.
     */
    private static Object copied(Object value) {
        if (value instanceof JSONObject object) return copy(object);
        if (value instanceof JSONArray array) return copy(array);
        return value;
    }

    /** The canonical text of a JSON value, by the same rules as the service hash. */
    static String canonical(Object value) {
        return NativeOffice.canonical(value);
    }

    /** 64 lowercase hex characters of SHA-256 over the canonical text (no "sha256:" prefix). */
    static String fingerprint(JSONObject value) {
        // The fixed-length prefix is cut by position, so this relies on NativeOffice.hash always
        // starting its result with exactly that prefix.
        return NativeOffice.hash(value).substring("sha256:".length());
    }
}
